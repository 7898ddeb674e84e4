/**
 * Equipment slot record holding a label, position and size, attack and defense, type, price,
 * quantity, owner and an equipped flag. reset restores every field except owner.
 */
public class Slot {
    String name = "未装备", description = "";

    int x = 0, y = 0, width = 0, height = 0, attack = 0, defense = 0, type = 0, price = 0, quantity = 0,
    owner = 0;
    int index;
    boolean equipped = false;

    public Slot() {
        x = 0;
        y = 0;
        width = 0;
        height = 0;
        quantity = 0;
        description = "";
    }

    public Slot(String name, int type, int attack, int defense, int price, int quantity, String description) {
        this.name = name;
        this.type = type;
        this.attack = attack;
        this.defense = defense;
        this.price = price;
        this.quantity = quantity;
        this.description = description;
    }

    public void reset() {
        name = "未装备";
        description = "";

        x = y = width = height = 0;
        attack = defense = type = price = quantity = 0;
        // index has no initializer, so 0 is also its starting value.
        index = 0;
        equipped = false;
    }

}

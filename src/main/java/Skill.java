/**
 * Skill holding stat bonuses (attackBonus, defenseBonus, magicAttackBonus, magicDefenseBonus), moveBonus and timing. id is -1 both by default and after
 * reset().
 */
public class Skill {
    String name = "未装备", description = "", detail = "", note = "";
    int defenseBonus = 0, magicAttackBonus = 0, attackBonus = 0, magicDefenseBonus = 0, cooldown = 0, timer = 0, targetIndex = 0, uses = 0,
            moveBonus = 0, shopPrice = 0, type = 0, id = -1;
    boolean usable = false;

    /**
     * Repeats the declared defaults. name keeps its declared default.
     */
    public Skill() {
        defenseBonus = 0;
        magicAttackBonus = 0;
        attackBonus = 0;
        magicDefenseBonus = 0;
        moveBonus = 0;
        description = "";
    }

    public Skill(String name, int attackBonus, int defenseBonus, int magicAttackBonus, int magicDefenseBonus, int moveBonus, int effect, String description, int shopPrice) {
        this.name = name;
        this.attackBonus = attackBonus;
        this.defenseBonus = defenseBonus;
        this.magicAttackBonus = magicAttackBonus;
        this.magicDefenseBonus = magicDefenseBonus;
        this.moveBonus = moveBonus;
        this.description = description;
        this.type = effect;
        this.shopPrice = shopPrice;
    }

    // reset item
    public void reset() {
        name = "未装备";
        description = "";
        // Also clears the runtime counters cooldown, timer and uses. detail, note and shopPrice keep
        // their values.
        defenseBonus = magicAttackBonus = attackBonus = magicDefenseBonus = cooldown = timer = targetIndex = uses = 0;
        moveBonus = 0;
        type = 0;
        usable = false;
        id = -1;
    }
}

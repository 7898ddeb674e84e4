public class Setting
{
    String label = null, description = null;
    /**
     * requiredLevel defaults to 101 and range (cast range) to 0.
     */
    int powerPercent = 0, manaCost = 0, requiredLevel = 101, range = 0, areaRadius = 0, price = 0;
    int effectType = 0;

    public Setting() {
    }

    /**
     * Mind the argument order: requiredLevel comes before castRange (stored in range).
     */
    public Setting(String name, String description, int powerPercent, int manaCost, int requiredLevel, int castRange, int areaRadius, int price, int effectType) {
        this.label = name;
        this.description = description;
        this.powerPercent = powerPercent;
        this.manaCost = manaCost;
        this.requiredLevel = requiredLevel;
        this.range = castRange;
        this.areaRadius = areaRadius;
        this.price = price;
        this.effectType = effectType;
    }
}

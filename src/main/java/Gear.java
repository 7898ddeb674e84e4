/**
 * Same shape as ItemData, but computeTotals gives each refine level 5 instead of 10.
 */
public class Gear {
    String name = "未装备", description = "", detail = "", note = "";
    int totalA = 0, totalB = 0, primaryBase = 0, secondaryBase = 0, primaryGrowth = 0,
            secondaryGrowth = 0, armorLevel = 1, armorRefineLevel = 0, armorExperience = 0, armorPrice = 0, type = 0;
    boolean usable = false;
    int index = -1;

    public Gear() {
    }

    public Gear(String name, int primaryBase, int secondaryBase, int primaryGrowth, int secondaryGrowth, int category, String description, String detail, String note, int armorPrice) {
        this.name = name;
        this.primaryBase = primaryBase;
        this.secondaryBase = secondaryBase;
        this.primaryGrowth = primaryGrowth;
        this.secondaryGrowth = secondaryGrowth;
        this.description = description;
        this.detail = detail;
        this.note = note;
        this.type = category;
        this.armorPrice = armorPrice;
    }

    // recompute items' effects: base + growth per level + 5 per refine level
    public void computeTotals() {
        // Example: base 5, growth 2, armorLevel 3, armorRefineLevel 1 gives 5 + 6 + 5 = 16. Call this again after
        // armorLevel or armorRefineLevel changes.
        totalA = primaryBase + primaryGrowth * armorLevel + armorRefineLevel * 5;
        totalB = secondaryBase + secondaryGrowth * armorLevel + armorRefineLevel * 5;
    }
    
    // reset item
    public void reset() {
        name = "未装备";
        description = "";
        detail = "";
        note = "";
        // reset() does not clear armorPrice, so it keeps its value.
        totalA = totalB = primaryBase = secondaryBase = primaryGrowth = secondaryGrowth = 0;
        armorLevel = 1;
        armorRefineLevel = armorExperience = type = 0;
        usable = false;
        index = -1;
    }  
}

/**
 * Same shape as ItemData, but computeTotals gives each bonus point 5 instead of 10.
 */
public class Gear {
    String name = "未装备", description = "", detail = "", note = "";
    int primaryTotal = 0, secondaryTotal = 0, primaryBase = 0, secondaryBase = 0, primaryGrowth = 0,
            secondaryGrowth = 0, level = 1, bonus = 0, amount = 0, kind = 0, category = 0;
    boolean equipped = false;
    int slotIndex = -1;

    public Gear() {
    }

    public Gear(String name, int primaryBase, int secondaryBase, int primaryGrowth, int secondaryGrowth, int category, String description, String detail, String note, int kind) {
        this.name = name;
        this.primaryBase = primaryBase;
        this.secondaryBase = secondaryBase;
        this.primaryGrowth = primaryGrowth;
        this.secondaryGrowth = secondaryGrowth;
        this.description = description;
        this.detail = detail;
        this.note = note;
        this.category = category;
        this.kind = kind;
    }

    // recompute items' effects: base + growth per level + 5 per bonus point
    public void computeTotals() {
        // Example: base 5, growth 2, level 3, bonus 1 gives 5 + 6 + 5 = 16. Call this again after
        // level or bonus changes.
        primaryTotal = primaryBase + primaryGrowth * level + bonus * 5;
        secondaryTotal = secondaryBase + secondaryGrowth * level + bonus * 5;
    }
    
    // reset item
    public void reset() {
        name = "未装备";
        description = "";
        detail = "";
        note = "";
        // reset() does not clear kind, so it keeps its value.
        primaryTotal = secondaryTotal = primaryBase = secondaryBase = primaryGrowth = secondaryGrowth = 0;
        level = 1;
        bonus = amount = category = 0;
        equipped = false;
        slotIndex = -1;
    }  
}

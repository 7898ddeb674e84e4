/**
 * Item record whose totals come from base values, growth per level and bonus points. Gear has the
 * same fields but gives each bonus point 5 instead of 10.
 */
public class ItemData {

    /**
     * reset() restores this same default name.
     */
    String name = "\u672a\u88c5\u5907", description = "", detail = "", note = "";
    int primaryBase = 0, secondaryBase = 0, primaryGrowth = 0, secondaryGrowth = 0, primaryTotal = 0, secondaryTotal = 0,
     level = 1, bonus = 0, amount = 0, kind = 0, category = 0,
     slotIndex = -1;
    boolean equipped = false;

    public ItemData() {

    }

    public ItemData(String name, int primaryBase, int secondaryBase, int primaryGrowth, int secondaryGrowth, int category, String description, String detail, String note, int kind) {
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

    // total = base + growth per level + 10 per bonus point
    public void computeTotals() {
         // Example: base 5, growth 2, level 3, bonus 1 gives 5 + 6 + 10 = 21. Call this again
         // after level or bonus changes, or the totals go stale.
         primaryTotal = primaryBase + primaryGrowth * level + bonus * 10;
         secondaryTotal = secondaryBase + secondaryGrowth * level + bonus * 10;
    }

    // reset item
    public void reset() {
       name = "\u672a\u88c5\u5907";
       description = "";
       detail = "";
       note = "";
       // reset() does not clear kind, so it keeps its value.
       primaryBase = secondaryBase = primaryGrowth = secondaryGrowth = primaryTotal = secondaryTotal = 0;
       level = 1;
       bonus = amount = category = 0;
       equipped = false;
       slotIndex = -1;
    }
}

/**
 * Item record whose totals come from base values, growth per level and refine levels. Gear has the
 * same shape but gives each refine level 5 instead of 10.
 */
public class ItemData {

    /**
     * reset() restores this same default label.
     */
    String label = "\u672a\u88c5\u5907", description = "", detail = "", note = "";
    int primaryBase = 0, secondaryBase = 0, primaryGrowth = 0, secondaryGrowth = 0, totalA = 0, totalB = 0,
     weaponLevel = 1, weaponRefineLevel = 0, weaponExperience = 0, weaponPrice = 0, type = 0,
     slot = -1;
    boolean usable = false;

    public ItemData() {

    }

    public ItemData(String name, int primaryBase, int secondaryBase, int primaryGrowth, int secondaryGrowth, int category, String description, String detail, String note, int weaponPrice) {
       this.label = name;
       this.primaryBase = primaryBase;
       this.secondaryBase = secondaryBase;
       this.primaryGrowth = primaryGrowth;
       this.secondaryGrowth = secondaryGrowth;
       this.description = description;
       this.detail = detail;
       this.note = note;
       this.type = category;
       this.weaponPrice = weaponPrice;
    }

    // total = base + growth per level + 10 per refine level
    public void computeTotals() {
         // Example: base 5, growth 2, weaponLevel 3, weaponRefineLevel 1 gives 5 + 6 + 10 = 21. Call this again
         // after weaponLevel or weaponRefineLevel changes, or the totals go stale.
         totalA = primaryBase + primaryGrowth * weaponLevel + weaponRefineLevel * 10;
         totalB = secondaryBase + secondaryGrowth * weaponLevel + weaponRefineLevel * 10;
    }

    // reset item
    public void reset() {
       label = "\u672a\u88c5\u5907";
       description = "";
       detail = "";
       note = "";
       // reset() does not clear weaponPrice, so it keeps its value.
       primaryBase = secondaryBase = primaryGrowth = secondaryGrowth = totalA = totalB = 0;
       weaponLevel = 1;
       weaponRefineLevel = weaponExperience = type = 0;
       usable = false;
       slot = -1;
    }
}

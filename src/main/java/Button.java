/**
 * Consumable item record holding a label, description, effect amount and kind, use range, buy price and stock count. catalogIndex starts at -1.
 */
public class Button {
    String label = "无", text = "", hint = "", caption = "";
    int effectAmount = 0, effectKind = 0, stockCount = 0, useRange = 0, buyPrice = 0, catalogIndex = -1;

    public Button(String label, String description, int effectAmount, int effectKind, int useRange, int buyPrice, int stockCount) {
        this.label = label;
        this.text = description;
        this.effectAmount = effectAmount;
        this.effectKind = effectKind;
        this.useRange = useRange;
        this.buyPrice = buyPrice;
        this.stockCount = stockCount;
    }

    /**
     * Every field keeps its declared default.
     */
    public Button() {
    }
}

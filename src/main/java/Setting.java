public class Setting
{
    String name = null, description = null;
    /**
     * maximum defaults to 101 and minimum to 0. Nothing here keeps value inside that range.
     */
    int type = 0, value = 0, maximum = 101, minimum = 0, step = 0, price = 0;
    int level = 0;

    public Setting() {
    }

    /**
     * Mind the argument order: maximum comes before minimum.
     */
    public Setting(String name, String description, int type, int value, int maximum, int minimum, int step, int price, int level) {
        this.name = name;
        this.description = description;
        this.type = type;
        this.value = value;
        this.maximum = maximum;
        this.minimum = minimum;
        this.step = step;
        this.price = price;
        this.level = level;
    }
}

/**
 * On-screen button holding a label, bounds and an action code. targetIndex starts at -1.
 */
public class Button {
    String label = "无", description = "", hint = "", caption = "";
    int x = 0, y = 0, action = 0, width = 0, height = 0, targetIndex = -1;

    public Button(String label, String description, int x, int y, int width, int height, int action) {
        this.label = label;
        this.description = description;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.action = action;
    }

    /**
     * Every field keeps its declared default.
     */
    public Button() {
    }
}

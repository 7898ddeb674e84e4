/**
 * Rectangle given by its top-left corner and size, used for the loading bar and the sound choice
 * buttons.
 */
public class Rect {
    int x;
    int y;
    int width;
    int height;

    Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}

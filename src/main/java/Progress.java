/**
 * done is set on its own and is never computed from tileColumn and tileRow (a map tile position).
 */
public class Progress {
    int tileColumn = 0, tileRow = 0;
    boolean done = false;
    public Progress() {
    }
}

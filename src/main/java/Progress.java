/**
 * finished is set on its own and is never computed from current and target.
 */
public class Progress {
    int current = 0, target = 0;
    boolean finished = false;
    public Progress() {
    }
}

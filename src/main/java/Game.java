import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point. The container calls startApp, pauseApp and destroyApp, and quit lets game
 * code end the app itself.
 */
public class Game extends MIDlet {
    Display display;					// 设备的显示的句柄
    BattleCanvas controller = null;   // 游戏逻辑控制器

    /** This is a constructor of the class.
     */
    public Game() {
        this.display = Display.getDisplay(this);
        this.controller = new BattleCanvas(this, this.display);
    }

    /** This is entry of the MIDlet.
     */
    public void startApp() throws MIDletStateChangeException {
        // startApp runs on first launch and again on each resume, so the controller is activated
        // only if it can render and has not been closed.
        if(this.controller.canRender && !this.controller.closed) {
            this.controller.activate();
        }
    }

    /** This method is called by the MIDlet Container to pause the MIDlet.
     */
    public void pauseApp() {
        // Game logic pauses before the container is told the app is paused.
        this.controller.pauseGame();
        super.notifyPaused();
    }

    /** Shut down the MIDlet. This is the anti-constructor of the MIDlet.
     */
    public void quit() {
        // destroyApp has to run first, because the container calls no lifecycle methods after
        // notifyDestroyed.
        this.destroyApp(true);
        super.notifyDestroyed();
    }

    /** The MIDlet is about to be shut down.
     * @param unconditional If true, then the MIDlet has to be unconditionally shut down
     */
    public void destroyApp(boolean unconditional) {
        // Clears the screen and drops the controller, which stays null from here on.
        this.display.setCurrent(null);
        this.controller = null;
    }
}

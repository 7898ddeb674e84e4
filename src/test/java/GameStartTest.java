import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/**
 * Starts the real MIDlet Game in MicroEmulator's headless host and follows GameThread from the logo
 * through the title screen to the main menu, pressing keys as a user does.
 */
public class GameStartTest extends GameHarness {

    @Test
    public void startsThroughTitleToMainMenu() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "Game"});

        BattleCanvas canvas = await("the title screen", new Condition() {
            public boolean holds(BattleCanvas c) { return c.screenMode == 0 && c.transitionStage == 0; }
        });
        assertTrue(canvas.isShown());
        // On the title screen the back (right soft) key turns the music off, the left soft key on.
        press(canvas, -7);
        await("music off", new Condition() {
            public boolean holds(BattleCanvas c) { return !c.gameThread.musicEnabled; }
        });
        press(canvas, -6);
        await("music on", new Condition() {
            public boolean holds(BattleCanvas c) { return c.gameThread.musicEnabled; }
        });

        await("the main menu", new Condition() {
            public boolean holds(BattleCanvas c) { return c.screenMode == 3 && c.transitionStage == 0; }
        });
        // No game is paused, so the cursor starts on entry 1 and continue (0) is stepped over.
        assertFalse(canvas.paused);
        assertEquals(1, canvas.mainMenuEntry);
        press(canvas, canvas.getKeyCode(Canvas.DOWN));
        await("the cursor on entry 3", new Condition() {
            public boolean holds(BattleCanvas c) { return c.mainMenuEntry == 3; }
        });
        press(canvas, canvas.getKeyCode(Canvas.UP));
        await("the cursor back on entry 1", new Condition() {
            public boolean holds(BattleCanvas c) { return c.mainMenuEntry == 1; }
        });
        press(canvas, canvas.getKeyCode(Canvas.UP));
        await("the cursor wrapped to entry 8", new Condition() {
            public boolean holds(BattleCanvas c) { return c.mainMenuEntry == 8; }
        });
        assertEquals(3, canvas.screenMode);
    }
}

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Test helper: starts the real MIDlet Game in MicroEmulator's headless host (one MIDlet per test JVM;
 * surefire gives each test class its own) and presses keys through its canvas as a user does.
 */
public class GameHarness {

    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int STAR = 42;

    interface Condition {
        boolean holds(BattleCanvas canvas);
    }

    static BattleCanvas canvas() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        return midlet instanceof Game ? ((Game) midlet).controller : null;
    }

    static BattleCanvas await(String what, Condition condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            BattleCanvas canvas = canvas();
            if (canvas != null && condition.holds(canvas)) {
                return canvas;
            }
        }
        fail("timed out waiting for " + what);
        return null;
    }

    /** One key press and release; the game loop reads it on its next frame. */
    static void press(BattleCanvas canvas, int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    static void press(BattleCanvas canvas, int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(canvas, keyCode);
            Thread.sleep(120);
        }
    }

    static void pressAction(BattleCanvas canvas, int gameAction) {
        press(canvas, canvas.getKeyCode(gameAction));
    }

    /**
     * Presses the key again (every 3 s) until the condition holds: a press that lands between the game loop's
     * read of the key flags and its clearInput is lost, which a busy machine makes likely.
     */
    static BattleCanvas pressUntil(BattleCanvas canvas, int keyCode, String what, Condition condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            press(canvas, keyCode);
            for (long next = System.currentTimeMillis() + 3000; System.currentTimeMillis() < next; Thread.sleep(10)) {
                if (condition.holds(canvas)) {
                    return canvas;
                }
            }
        }
        fail("timed out waiting for " + what);
        return null;
    }

    /** Starts the MIDlet and waits for the main menu, with the music turned off on the title screen. */
    static BattleCanvas startToMainMenu() throws InterruptedException {
        Headless.main(new String[] {"--appclassloader", "system", "Game"});
        BattleCanvas canvas = await("the title screen", new Condition() {
            public boolean holds(BattleCanvas c) { return c.facingMode == 0 && c.gameState2 == 0; }
        });
        press(canvas, SOFT_RIGHT);
        return await("the main menu", new Condition() {
            public boolean holds(BattleCanvas c) { return c.facingMode == 3 && c.gameState2 == 0; }
        });
    }

    /**
     * From the main menu, a new game as a user plays it: rules, difficulty 0, the class picked by
     * pressing RIGHT classSteps times (0 骑兵, 1 步兵, 2 军师), the stat screen confirmed as it stands,
     * the stage hint, stage 1's dialogue line by line, the banners, until the battle waits for input.
     */
    static BattleCanvas newGameToBattle(final int classSteps) throws InterruptedException {
        BattleCanvas canvas = canvas();
        int fire = canvas.getKeyCode(Canvas.FIRE);
        pressUntil(canvas, fire, "difficulty", new Condition() {
            public boolean holds(BattleCanvas c) { return c.facingMode == 1 && c.gameState2 == 0 && c.actionCount3 == 1; }
        });
        pressUntil(canvas, fire, "class", new Condition() {
            public boolean holds(BattleCanvas c) { return c.actionCount3 == 2; }
        });
        for (int i = 0; i < classSteps; i++) {
            pressAction(canvas, Canvas.RIGHT);
            Thread.sleep(120);
        }
        pressUntil(canvas, fire, "class text", new Condition() {
            public boolean holds(BattleCanvas c) { return c.actionCount3 == 3; }
        });
        pressUntil(canvas, fire, "stats", new Condition() {
            public boolean holds(BattleCanvas c) { return c.actionCount3 == 4; }
        });
        pressUntil(canvas, fire, "the stage hint", new Condition() {
            public boolean holds(BattleCanvas c) { return c.gameState == 3; }
        });
        return toBattleInput();
    }

    /** Presses confirm (slowly, as a reader does) through hints, dialogue and banners until the battle waits at actionState 0. */
    static BattleCanvas toBattleInput() throws InterruptedException {
        BattleCanvas canvas = canvas();
        for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; ) {
            if (canvas.facingMode == 1 && canvas.gameState2 == 0 && canvas.gameState == 1 && canvas.actionState == 0) {
                Thread.sleep(200);
                if (canvas.gameState2 == 0 && canvas.gameState == 1 && canvas.actionState == 0) {
                    return canvas;
                }
            }
            pressAction(canvas, Canvas.FIRE);
            Thread.sleep(300);
        }
        fail("the battle never waited for input");
        return null;
    }
}

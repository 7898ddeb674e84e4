import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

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
                // The frame that made the change is painted after it, and paint clears the one-shot
                // key flags: a key pressed before that paint would be lost.
                Thread.sleep(120);
                return canvas;
            }
        }
        fail("timed out waiting for " + what);
        return null;
    }

    /**
     * Waits for the game loop to start a new frame (it counts frameCounter, then sleeps 40 ms before
     * its logic), so a key pressed now is read by that frame and not cleared unread by the paint of
     * the frame that was running.
     */
    static void nextFrame(BattleCanvas canvas) throws InterruptedException {
        int frame = canvas.frameCounter;
        for (long end = System.currentTimeMillis() + 5000; canvas.frameCounter == frame && System.currentTimeMillis() < end; ) {
            Thread.sleep(1);
        }
    }

    /** One key press and release at the start of a frame; the game loop reads it in that frame. */
    static void press(BattleCanvas canvas, int keyCode) {
        try {
            nextFrame(canvas);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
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
     * Presses keyCode and waits for condition; presses again every two seconds while the game has not
     * reacted, since a frame's paint clears the one-shot key flags and can drop a key pressed just
     * before it (as a user presses again when nothing happens).
     */
    static BattleCanvas pressUntil(String what, int keyCode, Condition condition) throws InterruptedException {
        BattleCanvas canvas = canvas();
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            press(canvas, keyCode);
            for (int t = 0; t < 200; t++, Thread.sleep(10)) {
                if (condition.holds(canvas)) {
                    Thread.sleep(120);
                    return canvas;
                }
            }
        }
        fail("timed out waiting for " + what);
        return null;
    }

    static BattleCanvas pressActionUntil(String what, int gameAction, Condition condition) throws InterruptedException {
        return pressUntil(what, canvas().getKeyCode(gameAction), condition);
    }

    /**
     * Starts the MIDlet and waits for the main menu, with the music turned off on the title screen.
     * hostOptions go to MicroEmulator before the MIDlet's name.
     */
    static BattleCanvas startToMainMenu(String... hostOptions) throws InterruptedException {
        String[] args = new String[hostOptions.length + 3];
        System.arraycopy(hostOptions, 0, args, 0, hostOptions.length);
        args[hostOptions.length] = "--appclassloader";
        args[hostOptions.length + 1] = "system";
        args[hostOptions.length + 2] = "Game";
        Headless.main(args);
        BattleCanvas canvas = await("the title screen", new Condition() {
            public boolean holds(BattleCanvas c) { return c.screenMode == 0 && c.transitionStage == 0; }
        });
        press(canvas, SOFT_RIGHT);
        return await("the main menu", new Condition() {
            public boolean holds(BattleCanvas c) { return c.screenMode == 3 && c.transitionStage == 0; }
        });
    }

    /**
     * As startToMainMenu, but with MicroEmulator's file record stores (its --rms file option; Headless
     * defaults to memory ones), kept under user.home/.microemulator, so saves outlive a restart.
     */
    static BattleCanvas startWithFileRecordStores() throws InterruptedException {
        return startToMainMenu("--rms", "file");
    }

    /** Deletes the file record stores under user.home/.microemulator, for a test that starts from none. */
    static void clearRecordStores() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Restarts the game: runs mainClass's main in a second JVM (one MIDlet per JVM) with the same
     * classpath and user.home, so it finds the same file record stores. Returns the "AFTER key=value"
     * lines it printed; fails if it does not end with status 0 within 3 minutes.
     */
    static Map<String, String> runAfterRestart(Class<?> mainClass) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + System.getProperty("user.home"), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), mainClass.getName());
        builder.redirectErrorStream(true);
        final Process process = builder.start();
        Thread watchdog = new Thread() {
            public void run() {
                try {
                    Thread.sleep(180000);
                    process.destroy();
                } catch (InterruptedException e) {
                }
            }
        };
        watchdog.start();
        Map<String, String> after = new HashMap<String, String>();
        StringBuilder tail = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith("AFTER ") && line.indexOf('=') > 0) {
                    after.put(line.substring(6, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
                }
                tail.append(line).append('\n');
                if (tail.length() > 4000) {
                    tail.delete(0, tail.length() - 4000);
                }
            }
            if (process.waitFor() != 0) {
                fail("the restarted game failed:\n" + tail);
            }
        } finally {
            watchdog.interrupt();
            process.destroy();
        }
        return after;
    }

    /** For the main of a restarted game: prints one result for runAfterRestart. */
    static void after(String key, Object value) {
        System.out.println("AFTER " + key + "=" + value);
    }

    /**
     * From the main menu, a new game as a user plays it: rules, difficulty 0, the class picked by
     * pressing RIGHT classSteps times (0 骑兵, 1 步兵, 2 军师), the stat screen confirmed as it stands,
     * the stage hint, stage 1's dialogue line by line, the banners, until the battle waits for input.
     */
    static BattleCanvas newGameToBattle(final int classSteps) throws InterruptedException {
        BattleCanvas canvas = canvas();
        pressActionUntil("the new game", Canvas.FIRE, new Condition() {
            public boolean holds(BattleCanvas c) { return c.screenMode != 3 || c.transitionStage != 0; }
        });
        await("difficulty", new Condition() {
            public boolean holds(BattleCanvas c) { return c.screenMode == 1 && c.transitionStage == 0 && c.newGameStep == 1; }
        });
        pressActionUntil("class", Canvas.FIRE, new Condition() {
            public boolean holds(BattleCanvas c) { return c.newGameStep == 2; }
        });
        for (int i = 0; i < classSteps; i++) {
            pressAction(canvas, Canvas.RIGHT);
            Thread.sleep(120);
        }
        pressActionUntil("class text", Canvas.FIRE, new Condition() {
            public boolean holds(BattleCanvas c) { return c.newGameStep == 3; }
        });
        pressActionUntil("stats", Canvas.FIRE, new Condition() {
            public boolean holds(BattleCanvas c) { return c.newGameStep == 4; }
        });
        pressActionUntil("the stage hint", Canvas.FIRE, new Condition() {
            public boolean holds(BattleCanvas c) { return c.gameState == 3; }
        });
        return toBattleInput();
    }

    /** Presses confirm (slowly, as a reader does) through hints, dialogue and banners until the battle waits at actionState 0. */
    static BattleCanvas toBattleInput() throws InterruptedException {
        BattleCanvas canvas = canvas();
        for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; ) {
            if (canvas.screenMode == 1 && canvas.transitionStage == 0 && canvas.gameState == 1 && canvas.actionState == 0) {
                Thread.sleep(200);
                if (canvas.transitionStage == 0 && canvas.gameState == 1 && canvas.actionState == 0) {
                    return canvas;
                }
            }
            pressAction(canvas, Canvas.FIRE);
            Thread.sleep(300);
        }
        fail("the battle never waited for input");
        return null;
    }

    static Condition backCountIs(final int entry) {
        return new Condition() {
            public boolean holds(BattleCanvas c) { return c.listCursor == entry; }
        };
    }

    /** Key '*' (the game's own stage skip) wins the stage. */
    static void winWithStar() throws InterruptedException {
        pressUntil("the win", STAR, new Condition() {
            public boolean holds(BattleCanvas c) { return c.actionState == -4; }
        });
    }

    /** The text lines shown, joined. */
    static String text(BattleCanvas c) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < c.textLineCount; i++) {
            s.append(c.textLines[i]);
        }
        return s.toString();
    }

    /** In the town: 出征 (row 3), then 出发 (left soft key), up to the save prompt. */
    static void sortieToSavePrompt() throws InterruptedException {
        sortieToParty();
        pressUntil("the save prompt", SOFT_LEFT, new Condition() {
            public boolean holds(BattleCanvas c) { return c.dialogCode == 9200; }
        });
    }

    /** In the town: 出征 (row 3), up to the party screen. */
    static void sortieToParty() throws InterruptedException {
        for (int row = 1; row <= 2; row++) {
            final int r = row;
            pressActionUntil("town row " + row, Canvas.DOWN, new Condition() {
                public boolean holds(BattleCanvas c) { return c.commandRow == r; }
            });
        }
        pressActionUntil("出征", Canvas.FIRE, new Condition() {
            public boolean holds(BattleCanvas c) { return c.dialogCode == 2000; }
        });
    }

    /** At the save prompt: no, then confirm; the stage's hint shows. */
    static void noSaveToHint() throws InterruptedException {
        pressActionUntil("no", Canvas.RIGHT, new Condition() {
            public boolean holds(BattleCanvas c) { return c.confirmChoice == 1; }
        });
        pressActionUntil("the stage hint", Canvas.FIRE, new Condition() {
            public boolean holds(BattleCanvas c) { return c.gameState == 3; }
        });
    }
}

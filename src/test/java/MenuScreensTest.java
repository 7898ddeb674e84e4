import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/**
 * The main menu's help, music and save/load screens as a new user tries them, and last the exit
 * entry, which ends the MIDlet (so it closes this class's one run of the game).
 */
public class MenuScreensTest extends GameHarness {

    static final Condition MAIN_MENU = new Condition() {
        public boolean holds(BattleCanvas c) { return c.screenMode == 3 && c.transitionStage == 0; }
    };

    static Condition screen(final int expectedMode) {
        return new Condition() {
            public boolean holds(BattleCanvas c) { return c.screenMode == expectedMode && c.transitionStage == 0; }
        };
    }

    static Condition scrolledTo(final int offset) {
        return new Condition() {
            public boolean holds(BattleCanvas c) { return c.scrollOffset == offset; }
        };
    }

    static Condition layout(final int index) {
        return new Condition() {
            public boolean holds(BattleCanvas c) { return c.optionIndex == index; }
        };
    }

    /** From the main menu (cursor on entry 1), DOWN to the given entry and confirm it. */
    static BattleCanvas open(int downs, final int entry, int expectedMode) throws InterruptedException {
        BattleCanvas canvas = canvas();
        press(canvas, canvas.getKeyCode(Canvas.DOWN), downs);
        await("the cursor on entry " + entry, new Condition() {
            public boolean holds(BattleCanvas c) { return c.mainMenuEntry == entry; }
        });
        pressAction(canvas, Canvas.FIRE);
        return await("screen " + expectedMode, screen(expectedMode));
    }

    /** Every record store with its record count, and any record-store file under user.home. */
    static List<String> savedState() throws Exception {
        List<String> state = new ArrayList<String>();
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore store = RecordStore.openRecordStore(names[i], false);
            state.add(names[i] + ":" + store.getNumRecords());
            store.closeRecordStore();
        }
        addStoreFiles(new File(System.getProperty("user.home")), state);
        return state;
    }

    static void addStoreFiles(File dir, List<String> state) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                addStoreFiles(files[i], state);
            } else if (files[i].getName().endsWith(".rs")) {
                state.add(files[i].getPath());
            }
        }
    }

    @Test
    public void helpMusicSaveScreensAndExit() throws Exception {
        BattleCanvas canvas = startToMainMenu();
        final int up = canvas.getKeyCode(Canvas.UP);
        final int down = canvas.getKeyCode(Canvas.DOWN);

        // Help (entry 5, three DOWNs from entry 1): DOWN pages six lines on, and stops on the last page.
        open(3, 5, 8);
        assertEquals(0, canvas.scrollOffset);
        int lastPage = (canvas.textLineCount - 1) / 6 * 6;
        assertTrue("the help text runs over several pages", lastPage >= 12);
        for (int offset = 6; offset <= lastPage; offset += 6) {
            press(canvas, down);
            await("help page at line " + offset, scrolledTo(offset));
        }
        press(canvas, down, 2);
        assertEquals(lastPage, canvas.scrollOffset);
        // UP pages back and stops on the first page.
        for (int offset = lastPage - 6; offset >= 0; offset -= 6) {
            press(canvas, up);
            await("help page at line " + offset, scrolledTo(offset));
        }
        press(canvas, up, 2);
        assertEquals(0, canvas.scrollOffset);
        assertEquals(8, canvas.screenMode);
        press(canvas, SOFT_RIGHT);
        await("the main menu after help", MAIN_MENU);
        assertEquals(1, canvas.mainMenuEntry);

        // Music (entry 4): the title left it off, so the choice starts on "off" (1).
        assertFalse(canvas.gameThread.musicEnabled);
        open(2, 4, 10);
        assertEquals(1, canvas.optionIndex);
        pressAction(canvas, Canvas.LEFT);
        await("the choice on", layout(0));
        pressAction(canvas, Canvas.RIGHT);
        await("the choice off", layout(1));
        pressAction(canvas, Canvas.RIGHT);
        await("the choice on again", layout(0));
        assertFalse("the choice alone applies nothing", canvas.gameThread.musicEnabled);
        pressAction(canvas, Canvas.FIRE);
        await("the main menu after confirming music on", MAIN_MENU);
        assertTrue(canvas.gameThread.musicEnabled);
        // Back leaves without applying: music stays on, and the screen shows it on next time.
        open(2, 4, 10);
        assertEquals(0, canvas.optionIndex);
        pressAction(canvas, Canvas.LEFT);
        await("the choice off", layout(1));
        press(canvas, SOFT_RIGHT);
        await("the main menu after backing out of music", MAIN_MENU);
        assertTrue(canvas.gameThread.musicEnabled);

        // Save/load (entry 3) on a fresh record store: all three slots are empty.
        open(1, 3, 11);
        assertFalse(canvas.hasRecordA || canvas.hasRecordB || canvas.hasRecordC);
        assertEquals(0, canvas.listCursor);
        assertFalse(canvas.noticeShown);
        pressAction(canvas, Canvas.FIRE);
        await("无进度 shown", new Condition() {
            public boolean holds(BattleCanvas c) { return c.noticeShown; }
        });
        await("无进度 gone", new Condition() {
            public boolean holds(BattleCanvas c) { return !c.noticeShown; }
        });
        Thread.sleep(200);
        assertEquals("an empty slot keeps the save screen up", 11, canvas.screenMode);
        assertEquals(0, canvas.transitionStage);
        assertFalse("no game was loaded", canvas.paused);
        press(canvas, SOFT_RIGHT);
        await("the main menu after the save screen", MAIN_MENU);

        // Exit (entry 8, UP from entry 1 wraps to it): screenMode 99, then game.quit().
        Game game = (Game) MIDletBridge.getCurrentMIDlet();
        List<String> before = savedState();
        assertFalse(before.isEmpty());
        press(canvas, up);
        await("the cursor on exit", new Condition() {
            public boolean holds(BattleCanvas c) { return c.mainMenuEntry == 8; }
        });
        pressAction(canvas, Canvas.FIRE);
        // notifyDestroyed has the host drop the MIDlet's context once it is destroyed.
        for (long end = System.currentTimeMillis() + 10000; MIDletBridge.getMIDletContext(game) != null; Thread.sleep(10)) {
            assertTrue("the MIDlet was never destroyed", System.currentTimeMillis() < end);
        }
        assertEquals(99, canvas.screenMode);
        assertFalse("the game loop stopped", canvas.canRender);
        assertNull("destroyApp dropped the controller", game.controller);
        assertEquals("nothing was saved", before, savedState());
    }
}

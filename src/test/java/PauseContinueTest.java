import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/**
 * Stage 1's battle paused by the host (as MicroEmulator does when its window is iconified: pauseApp,
 * then startApp on deiconify) and resumed with the right soft key; then left for the main menu
 * with the left soft key and taken up again through continue (entry 0).
 */
public class PauseContinueTest extends GameHarness {

    /** Stage, round, the hero's HP and cell: what must come back unchanged. */
    static String battle(BattleCanvas c) {
        return "stage " + c.stageId + " round " + c.roundNumber + " " + c.partyHeroes[0].title
                + " HP " + c.partyHeroes[0].hitPoints + "/" + c.partyHeroes[0].maxHitPoints + " cell " + c.partyHeroes[0].gridX + "," + c.partyHeroes[0].gridY;
    }

    static String cursor(BattleCanvas c) {
        return c.cursorCol + "," + c.cursorRow;
    }

    static final Condition BATTLE_INPUT = new Condition() {
        public boolean holds(BattleCanvas c) {
            return c.screenMode == 1 && c.transitionStage == 0 && c.gameState == 1 && c.actionState == 0 && !c.pauseMenuShown;
        }
    };

    /**
     * One player turn, so the battle no longer looks as the stage starts it: '0' puts the cursor on
     * the hero, confirm, one cell right, confirm (the walk), then end the action (entry 4 of the
     * action menu), and yes to ending the turn; the enemy turn runs and round 2 waits for input.
     */
    static void playOneTurn(BattleCanvas canvas) throws InterruptedException {
        final int startCol = canvas.partyHeroes[0].gridX;
        press(canvas, '0');
        await("the cursor on the hero", new Condition() {
            public boolean holds(BattleCanvas c) { return c.activeUnit == 0 && c.cursorCol == startCol; }
        });
        pressAction(canvas, Canvas.FIRE);
        await("the move range", new Condition() {
            public boolean holds(BattleCanvas c) { return c.actionState == 1; }
        });
        pressAction(canvas, Canvas.RIGHT);
        await("the cursor one cell right", new Condition() {
            public boolean holds(BattleCanvas c) { return c.cursorCol == startCol + 1; }
        });
        pressAction(canvas, Canvas.FIRE);
        await("the walk done", new Condition() {
            public boolean holds(BattleCanvas c) {
                return c.actionState == 2 && c.pathIndex == 0 && c.partyHeroes[0].gridX == startCol + 1;
            }
        });
        press(canvas, canvas.getKeyCode(Canvas.DOWN), 4);
        await("end action chosen", new Condition() {
            public boolean holds(BattleCanvas c) { return c.listCursor == 4; }
        });
        pressAction(canvas, Canvas.FIRE);
        await("the end-turn question", new Condition() {
            public boolean holds(BattleCanvas c) { return c.actionState == 99; }
        });
        pressAction(canvas, Canvas.FIRE);
        await("round 2", new Condition() {
            public boolean holds(BattleCanvas c) { return c.roundNumber == 2 && c.actionState == 0 && c.activeUnit == 0; }
        });
    }

    @Test
    public void pauseResumeAndContinue() throws Exception {
        startToMainMenu();
        BattleCanvas canvas = newGameToBattle(0);
        playOneTurn(canvas);
        String battle = battle(canvas);
        String cursor = cursor(canvas);
        assertTrue(battle, canvas.partyHeroes[0].hitPoints > 0);
        MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());

        // The host pauses the MIDlet: the pause screen comes up over the battle.
        host.pauseApp();
        assertTrue("pauseApp brings up the pause screen", canvas.pauseMenuShown);
        // Keys other than the right soft key do nothing: not the menu key, confirm, a move, nor the '*' stage skip.
        press(canvas, SOFT_LEFT);
        Thread.sleep(200);
        pressAction(canvas, Canvas.RIGHT);
        Thread.sleep(200);
        pressAction(canvas, Canvas.FIRE);
        Thread.sleep(200);
        press(canvas, STAR);
        Thread.sleep(500);
        assertTrue("still paused", canvas.pauseMenuShown);
        assertEquals(1, canvas.screenMode);
        assertEquals(0, canvas.transitionStage);
        assertEquals(0, canvas.actionState);
        assertEquals(cursor, cursor(canvas));
        assertEquals(battle, battle(canvas));
        // The host resumes the MIDlet; the pause screen stays until the right soft key.
        host.startApp();
        Thread.sleep(300);
        assertTrue("startApp leaves the pause screen up", canvas.pauseMenuShown);
        assertSame(canvas, canvas.display.getCurrent());
        press(canvas, SOFT_RIGHT);
        await("the battle resumed", BATTLE_INPUT);
        assertEquals(battle, battle(canvas));
        assertEquals(cursor, cursor(canvas));
        // The battle takes keys again.
        final int col = canvas.cursorCol;
        pressAction(canvas, Canvas.RIGHT);
        await("the cursor moved right", new Condition() {
            public boolean holds(BattleCanvas c) { return c.cursorCol == col + 1; }
        });

        // The left soft key leaves the battle for the main menu, whose cursor starts on continue.
        press(canvas, SOFT_LEFT);
        await("the main menu", new Condition() {
            public boolean holds(BattleCanvas c) { return c.screenMode == 3 && c.transitionStage == 0; }
        });
        assertTrue(canvas.paused);
        assertEquals("the cursor starts on continue", 0, canvas.mainMenuEntry);
        pressAction(canvas, Canvas.FIRE);
        await("the battle continued", BATTLE_INPUT);
        assertEquals(battle, battle(canvas));
    }
}

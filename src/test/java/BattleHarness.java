import javax.microedition.lcdui.Canvas;

import static org.junit.Assert.assertEquals;

/**
 * Battle helpers shared by the battle test classes: keys pressed one per game frame, the map cursor
 * walked with the arrows, a hero moved and left waiting, and the camp passed to the next battle.
 */
public class BattleHarness extends GameHarness {

    /** Presses a key at the start of a frame and waits until the next two frames have run. */
    static void key(BattleCanvas c, int keyCode) throws InterruptedException {
        press(c, keyCode);
        nextFrame(c);
        nextFrame(c);
    }

    static void action(BattleCanvas c, int gameAction) throws InterruptedException {
        key(c, c.getKeyCode(gameAction));
    }

    /** Walks the map cursor with the arrow keys to column col, cursor row row (a unit's gridY + 1). */
    static void cursorTo(BattleCanvas c, int col, int row) throws InterruptedException {
        while (c.cursorCol != col || c.cursorRow != row) {
            int from = c.cursorCol * 100 + c.cursorRow;
            if (c.cursorCol != col) {
                action(c, c.cursorCol < col ? Canvas.RIGHT : Canvas.LEFT);
            } else {
                action(c, c.cursorRow < row ? Canvas.DOWN : Canvas.UP);
            }
            if (c.cursorCol * 100 + c.cursorRow == from) {
                break;
            }
        }
        assertEquals("cursor column", col, c.cursorCol);
        assertEquals("cursor row", row, c.cursorRow);
    }

    static BattleCanvas awaitState(final int actionState) throws InterruptedException {
        return await("actionState " + actionState, new Condition() {
            public boolean holds(BattleCanvas c) { return c.actionState == actionState; }
        });
    }

    /** Selects hero h, walks it to (col, row) and waits until the action menu (state 2) takes input. */
    static void moveTo(BattleCanvas c, int h, int col, int row) throws InterruptedException {
        cursorTo(c, c.partyHeroes[h].gridX, c.partyHeroes[h].gridY + 1);
        action(c, Canvas.FIRE);
        awaitState(1);
        cursorTo(c, col, row);
        action(c, Canvas.FIRE);
        await("the walk to end on the action menu", new Condition() {
            public boolean holds(BattleCanvas x) { return x.actionState == 2 && x.pathIndex == 0; }
        });
    }

    /** In the action menu, picks entry 0 attack, 1 skill, 2 item, 3 equip, 4 wait or 5 cancel. */
    static void menu(BattleCanvas c, int entry) throws InterruptedException {
        while (c.listCursor != entry) {
            action(c, Canvas.DOWN);
        }
        action(c, Canvas.FIRE);
    }

    /** Moves hero h to (col, row) and has it wait there. */
    static void moveAndWait(BattleCanvas c, int h, int col, int row) throws InterruptedException {
        moveTo(c, h, col, row);
        menu(c, 4);
    }

    /** Answers a yes/no prompt: LEFT picks yes, RIGHT no, then confirm. */
    static void answer(BattleCanvas c, boolean yes) throws InterruptedException {
        action(c, yes ? Canvas.LEFT : Canvas.RIGHT);
        action(c, Canvas.FIRE);
    }

    /** From the camp after a stage: the sortie entry (third row), the party as it stands, no save, the next battle. */
    static BattleCanvas campToNextBattle(BattleCanvas c) throws InterruptedException {
        await("the camp", new Condition() {
            public boolean holds(BattleCanvas x) { return x.gameState == 2 && x.transitionStage == 0 && x.dialogCode == 0; }
        });
        sortieToSavePrompt();
        noSaveToHint();
        return toBattleInput();
    }
}

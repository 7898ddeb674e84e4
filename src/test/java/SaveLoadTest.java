import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Saves and loads as a user does, with MicroEmulator's file record stores: key 9 in stage 1's battle
 * saves in slot 1 (after the hero has moved), the town's save prompt before stage 2 in slot 2; each
 * loads back from a battle, slot 3 (empty) shows 无进度 and loads nothing, and after a restart of
 * the MIDlet the battle save is read back from the main menu's 存档 screen.
 */
public class SaveLoadTest extends GameHarness {

    /** What a save must bring back: stage, gold, the roster's levels (maxUnits, the stage's roster size), the fielded heroes' cells. */
    static String progress(BattleCanvas c) {
        StringBuilder s = new StringBuilder("stage " + c.stageId + ", gold " + c.gold2 + ", levels");
        for (int i = 0; i < c.maxUnits; i++) {
            s.append(' ').append(c.sprites[i].maxPower);
        }
        s.append(", cells");
        for (int k = 0; k < c.unitCount2; k++) {
            s.append(" (").append(c.units2[k].gridX).append(',').append(c.units2[k].gridY).append(')');
        }
        return s.toString();
    }

    static void key(int keyCode) throws InterruptedException {
        press(canvas(), keyCode);
        Thread.sleep(150);
    }

    static void action(int gameAction) throws InterruptedException {
        pressAction(canvas(), gameAction);
        Thread.sleep(150);
    }

    static BattleCanvas awaitAction(final int state) throws InterruptedException {
        return await("actionState " + state, new Condition() {
            public boolean holds(BattleCanvas c) { return c.gameState2 == 0 && c.actionState == state; }
        });
    }

    /** In battle: key 9, then 读取进度 and the slot (0 to 2, the cursor starts on 0 and wraps), confirmed. */
    static void loadInBattle(int slotStepsDown) throws InterruptedException {
        key('9');
        awaitAction(9999);
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        awaitAction(20000);
        for (int i = 0; i < slotStepsDown; i++) {
            action(Canvas.DOWN);
        }
        action(Canvas.FIRE);
        awaitAction(20001);
        action(Canvas.FIRE);
    }

    @Test
    public void savesInTwoSlotsLoadsEachBackAndAfterARestart() throws Exception {
        clearRecordStores();
        startWithFileRecordStores();
        BattleCanvas c = newGameToBattle(0);

        // Key 0 puts the cursor on the hero; he moves one cell right and waits, and the offer to
        // end the turn is declined, so the battle is idle with the hero off his start cell.
        key('0');
        action(Canvas.FIRE);
        awaitAction(1);
        action(Canvas.RIGHT);
        action(Canvas.FIRE);
        await("the walk", new Condition() {
            public boolean holds(BattleCanvas c) { return c.actionState == 2 && c.pathIndex == 0; }
        });
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        awaitAction(99);
        action(Canvas.RIGHT);
        action(Canvas.FIRE);
        awaitAction(0);
        assertEquals(3, c.units2[0].gridX);

        // Key 9 in battle: 保存进度, slot 1, yes.
        key('9');
        awaitAction(9999);
        action(Canvas.FIRE);
        awaitAction(10000);
        action(Canvas.FIRE);
        awaitAction(10001);
        action(Canvas.FIRE);
        awaitAction(10002);
        awaitAction(0);
        String battleSave = progress(c);
        assertEquals("stage 1, gold 1000, levels 1, cells (3,3)", battleSave);

        // '*' wins stage 1; in the town, 出征 and its save prompt: yes, slot 2; stage 2 begins.
        key(STAR);
        await("the town", new Condition() {
            public boolean holds(BattleCanvas c) { return c.gameState == 2 && c.gameState2 == 0; }
        });
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        await("出征", new Condition() {
            public boolean holds(BattleCanvas c) { return c.dialogCode == 2000; }
        });
        key(SOFT_LEFT);
        await("the save prompt", new Condition() {
            public boolean holds(BattleCanvas c) { return c.dialogCode == 9200; }
        });
        action(Canvas.FIRE);
        await("the slots", new Condition() {
            public boolean holds(BattleCanvas c) { return c.dialogCode == 9201; }
        });
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        await("stage 2", new Condition() {
            public boolean holds(BattleCanvas c) { return c.gameState == 3; }
        });
        toBattleInput();
        String townSave = progress(c);
        assertEquals("stage 2, gold 21000, levels 60 20 20 20 20, cells (6,2) (2,2) (3,2) (4,2) (5,2)", townSave);
        assertTrue(c.hasRecordA && c.hasRecordB && !c.hasRecordC);

        // From stage 2's battle, slot 1 loads the stage 1 battle as it was saved.
        loadInBattle(0);
        await("stage 1 loaded", new Condition() {
            public boolean holds(BattleCanvas c) {
                return c.stageId == 1 && c.gameState == 1 && c.gameState2 == 0 && c.actionState == 0;
            }
        });
        assertEquals(battleSave, progress(c));

        // Slot 3 holds nothing: 无进度, and the game stays as it is.
        loadInBattle(2);
        awaitAction(80010);
        await("the battle again", new Condition() {
            public boolean holds(BattleCanvas c) { return c.actionState == 0 || c.actionState == 99; }
        });
        if (c.actionState == 99) {
            action(Canvas.RIGHT);
            action(Canvas.FIRE);
            awaitAction(0);
        }
        assertEquals(1, c.gameState);
        assertEquals(battleSave, progress(c));

        // Slot 2 loads the town save: the town before stage 2.
        loadInBattle(1);
        await("the town loaded", new Condition() {
            public boolean holds(BattleCanvas c) { return c.gameState == 2 && c.gameState2 == 0; }
        });
        assertEquals(townSave, progress(c));

        // After a restart the main menu's 存档 screen lists slots 1 and 2, and slot 1 loads.
        Map<String, String> after = runAfterRestart(SaveLoadTest.class);
        assertEquals("true true false", after.get("slots"));
        assertEquals("true", after.get("emptySlotShowsNoProgress"));
        assertEquals(battleSave, after.get("slot1"));
    }

    /** The game after the restart: 存档 on the main menu, slot 3 (empty), then slot 1. */
    public static void main(String[] args) {
        int status = 1;
        try {
            BattleCanvas c = startWithFileRecordStores();
            after("slots", c.hasRecordA + " " + c.hasRecordB + " " + c.hasRecordC);
            action(Canvas.DOWN);
            action(Canvas.FIRE);
            await("存档", new Condition() {
                public boolean holds(BattleCanvas c) { return c.facingMode == 11 && c.gameState2 == 0; }
            });
            action(Canvas.UP);
            press(c, c.getKeyCode(Canvas.FIRE));
            boolean shown = false;
            for (int i = 0; i < 50; i++, Thread.sleep(20)) {
                shown |= c.dirtyFlag;
            }
            after("emptySlotShowsNoProgress", shown && c.facingMode == 11 && c.gameState2 == 0 && !c.paused);
            action(Canvas.DOWN);
            action(Canvas.FIRE);
            await("stage 1 loaded", new Condition() {
                public boolean holds(BattleCanvas c) {
                    return c.facingMode == 1 && c.gameState == 1 && c.gameState2 == 0 && c.actionState == 0;
                }
            });
            after("slot1", progress(c));
            status = 0;
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        }
        System.exit(status);
    }
}

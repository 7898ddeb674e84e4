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
        StringBuilder s = new StringBuilder("stage " + c.stageId + ", gold " + c.funds + ", levels");
        for (int i = 0; i < c.maxUnits; i++) {
            s.append(' ').append(c.heroRoster[i].heroLevel);
        }
        s.append(", cells");
        for (int k = 0; k < c.partySize; k++) {
            s.append(" (").append(c.partyHeroes[k].gridX).append(',').append(c.partyHeroes[k].gridY).append(')');
        }
        return s.toString();
    }

    static Condition actionStateIs(final int state) {
        return new Condition() {
            public boolean holds(BattleCanvas c) { return c.transitionStage == 0 && c.actionState == state; }
        };
    }

    /** In battle: key 9, then 读取进度 and the slot (0 to 2), confirmed; the cursor starts on 0. */
    static void loadInBattle(int slot) throws InterruptedException {
        pressUntil("the save menu", '9', actionStateIs(9999));
        pressActionUntil("读取进度", Canvas.DOWN, backCountIs(1));
        pressActionUntil("the slots", Canvas.FIRE, actionStateIs(20000));
        if (slot > 0) {
            pressActionUntil("slot " + (slot + 1), slot == 1 ? Canvas.DOWN : Canvas.UP, backCountIs(slot));
        }
        pressActionUntil("是否读取进度", Canvas.FIRE, actionStateIs(20001));
        pressActionUntil("the load", Canvas.FIRE, new Condition() {
            public boolean holds(BattleCanvas c) { return c.actionState != 20001 || c.transitionStage != 0; }
        });
    }

    @Test
    public void savesInTwoSlotsLoadsEachBackAndAfterARestart() throws Exception {
        clearRecordStores();
        startWithFileRecordStores();
        final BattleCanvas c = newGameToBattle(0);

        // Key 0 puts the cursor on the hero; he moves one cell right and waits, and the offer to
        // end the turn is declined, so the battle is idle with the hero off his start cell.
        pressUntil("the cursor on the hero", '0', new Condition() {
            public boolean holds(BattleCanvas c) { return c.cursorCol == 2 && c.cursorRow == 4; }
        });
        pressActionUntil("the move", Canvas.FIRE, actionStateIs(1));
        pressActionUntil("the cell to the right", Canvas.RIGHT, new Condition() {
            public boolean holds(BattleCanvas c) { return c.cursorCol == 3; }
        });
        pressActionUntil("the walk", Canvas.FIRE, actionStateIs(2));
        await("the walk's end", new Condition() {
            public boolean holds(BattleCanvas c) { return c.pathIndex == 0; }
        });
        for (int entry = 1; entry <= 4; entry++) {
            pressActionUntil("action menu entry " + entry, Canvas.DOWN, backCountIs(entry));
        }
        pressActionUntil("the offer to end the turn", Canvas.FIRE, actionStateIs(99));
        pressActionUntil("no", Canvas.RIGHT, new Condition() {
            public boolean holds(BattleCanvas c) { return c.confirmChoice == 1; }
        });
        pressActionUntil("the idle battle", Canvas.FIRE, actionStateIs(0));
        assertEquals(3, c.partyHeroes[0].gridX);

        // Key 9 in battle: 保存进度, slot 1, yes.
        pressUntil("the save menu", '9', actionStateIs(9999));
        pressActionUntil("the slots", Canvas.FIRE, actionStateIs(10000));
        pressActionUntil("是否保存游戏", Canvas.FIRE, actionStateIs(10001));
        pressActionUntil("进度已保存", Canvas.FIRE, actionStateIs(10002));
        await("the battle", actionStateIs(0));
        String battleSave = progress(c);
        assertEquals("stage 1, gold 1000, levels 1, cells (3,3)", battleSave);

        // '*' wins stage 1; in the town, 出征 and its save prompt: yes, slot 2; stage 2 begins.
        winWithStar();
        await("the town", new Condition() {
            public boolean holds(BattleCanvas c) { return c.gameState == 2 && c.transitionStage == 0; }
        });
        sortieToSavePrompt();
        pressActionUntil("the slots", Canvas.FIRE, new Condition() {
            public boolean holds(BattleCanvas c) { return c.dialogCode == 9201; }
        });
        pressActionUntil("slot 2", Canvas.DOWN, backCountIs(1));
        pressActionUntil("stage 2", Canvas.FIRE, new Condition() {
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
                return c.stageId == 1 && c.gameState == 1 && c.transitionStage == 0 && c.actionState == 0;
            }
        });
        assertEquals(battleSave, progress(c));

        // Slot 3 holds nothing: 无进度, and the game stays as it is.
        loadInBattle(2);
        await("无进度", actionStateIs(80010));
        await("the battle again", new Condition() {
            public boolean holds(BattleCanvas c) { return c.actionState == 0 || c.actionState == 99; }
        });
        if (c.actionState == 99) {
            pressActionUntil("no", Canvas.RIGHT, new Condition() {
                public boolean holds(BattleCanvas c) { return c.confirmChoice == 1; }
            });
            pressActionUntil("the idle battle", Canvas.FIRE, actionStateIs(0));
        }
        assertEquals(1, c.gameState);
        assertEquals(battleSave, progress(c));

        // Slot 2 loads the town save: the town before stage 2.
        loadInBattle(1);
        await("the town loaded", new Condition() {
            public boolean holds(BattleCanvas c) { return c.gameState == 2 && c.transitionStage == 0; }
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
            final BattleCanvas c = startWithFileRecordStores();
            after("slots", c.hasRecordA + " " + c.hasRecordB + " " + c.hasRecordC);
            pressActionUntil("存档 on the menu", Canvas.DOWN, new Condition() {
                public boolean holds(BattleCanvas c) { return c.mainMenuEntry == 3; }
            });
            pressActionUntil("存档", Canvas.FIRE, new Condition() {
                public boolean holds(BattleCanvas c) { return c.transitionStage != 0; }
            });
            await("the slots", new Condition() {
                public boolean holds(BattleCanvas c) { return c.screenMode == 11 && c.transitionStage == 0; }
            });
            pressActionUntil("slot 3", Canvas.UP, backCountIs(2));
            pressActionUntil("无进度", Canvas.FIRE, new Condition() {
                public boolean holds(BattleCanvas c) { return c.noticeShown; }
            });
            Thread.sleep(500);
            after("emptySlotShowsNoProgress", c.screenMode == 11 && c.transitionStage == 0 && !c.paused);
            pressActionUntil("slot 1", Canvas.DOWN, backCountIs(0));
            pressActionUntil("the load", Canvas.FIRE, new Condition() {
                public boolean holds(BattleCanvas c) { return c.transitionStage != 0; }
            });
            await("stage 1 loaded", new Condition() {
                public boolean holds(BattleCanvas c) {
                    return c.screenMode == 1 && c.gameState == 1 && c.transitionStage == 0 && c.actionState == 0;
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

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The stage maps hold the units the stage texts name and the chests the stages open: stage 1's
 * opening dialogue names 左慈 on his lines (1.map puts him, code 110, on the goal), and on stage 2
 * a hero that ends his move on the chest (second-layer 73) and answers yes receives an item.
 */
public class StageMapTest extends GameHarness {

    @Test
    public void stageOneNamesZuociAndStageTwoChestGivesAnItem() throws Exception {
        final BattleCanvas canvas = startToMainMenu();
        final int fire = canvas.getKeyCode(Canvas.FIRE);
        // New game (rules, difficulty 0, 骑兵, its text, the stats), then stage 1's hint closes by itself.
        pressUntil("difficulty", fire, new Condition() {
            public boolean holds(BattleCanvas c) { return c.screenMode == 1 && c.transitionStage == 0 && c.newGameStep == 1; }
        });
        for (int step = 2; step <= 4; step++) {
            final int next = step;
            pressUntil("new game step " + step, fire, new Condition() {
                public boolean holds(BattleCanvas c) { return c.newGameStep == next; }
            });
        }
        pressUntil("the stage hint", fire, new Condition() {
            public boolean holds(BattleCanvas c) { return c.gameState == 3; }
        });
        int zuociLines = 0;
        for (int line = 0; line < 15; line++) {
            final int shown = line;
            await("stage 1 line " + line, new Condition() {
                public boolean holds(BattleCanvas c) { return c.gameState == 1 && c.actionState == 501 && c.scriptStep == shown; }
            });
            String speaker = canvas.stageScript.speakers[0][line];
            assertEquals("speaker of stage 1 line " + line, speaker, canvas.speakerName);
            if (speaker.equals("左  慈")) {
                zuociLines++;
            }
            pressUntil("the line after " + line, fire, new Condition() {
                public boolean holds(BattleCanvas c) { return c.scriptStep == shown + 1; }
            });
        }
        assertEquals(7, zuociLines);

        // The game's own '*' key ends stage 1 as a win; the town's sortie (third row) starts
        // stage 2 after its save prompt is declined.
        toBattleInput();
        pressUntil("the end of stage 1", STAR, new Condition() {
            public boolean holds(BattleCanvas c) { return c.actionState == -4 || c.actionState == -5 || c.stageId == 2; }
        });
        await("the town", new Condition() {
            public boolean holds(BattleCanvas c) { return c.stageId == 2 && c.gameState == 2 && c.transitionStage == 0; }
        });
        while (canvas.commandRow != 2) {
            pressAction(canvas, Canvas.DOWN);
            Thread.sleep(300);
        }
        pressUntil("the sortie screen", fire, new Condition() {
            public boolean holds(BattleCanvas c) { return c.dialogCode == 2000; }
        });
        pressUntil("the save prompt", SOFT_LEFT, new Condition() {
            public boolean holds(BattleCanvas c) { return c.dialogCode == 9200; }
        });
        while (canvas.confirmChoice != 1) {
            pressAction(canvas, Canvas.RIGHT);
            Thread.sleep(300);
        }
        pressUntil("stage 2's hint", fire, new Condition() {
            public boolean holds(BattleCanvas c) { return c.gameState == 3; }
        });
        toBattleInput();
        assertEquals(1, canvas.chestCount);
        final int chestCol = canvas.treasureChests[0].tileColumn;
        final int chestRow = canvas.treasureChests[0].tileRow;

        // 龙之子 (partyHeroes[0]) walks onto the chest and waits (action 4); the chest prompt answers 是.
        while (!(canvas.cursorCol == canvas.partyHeroes[0].gridX && canvas.cursorRow == canvas.partyHeroes[0].gridY + 1)) {
            press(canvas, '0');
            Thread.sleep(300);
        }
        pressUntil("the move range", fire, new Condition() {
            public boolean holds(BattleCanvas c) { return c.actionState == 1; }
        });
        while (canvas.cursorCol < chestCol) {
            pressAction(canvas, Canvas.RIGHT);
            Thread.sleep(150);
        }
        assertEquals(chestRow, canvas.cursorRow);
        pressUntil("the walk to the chest", fire, new Condition() {
            public boolean holds(BattleCanvas c) { return c.actionState == 2; }
        });
        await("the end of the walk", new Condition() {
            public boolean holds(BattleCanvas c) { return c.pathIndex == 0; }
        });
        while (canvas.listCursor != 4) {
            pressAction(canvas, Canvas.DOWN);
            Thread.sleep(200);
        }
        int before = itemsHeld(canvas);
        pressUntil("the chest prompt", fire, new Condition() {
            public boolean holds(BattleCanvas c) { return c.actionState == 301; }
        });
        while (canvas.confirmChoice != 0) {
            pressAction(canvas, Canvas.LEFT);
            Thread.sleep(200);
        }
        pressUntil("the item", fire, new Condition() {
            public boolean holds(BattleCanvas c) { return c.actionState == 302; }
        });
        assertTrue(canvas.treasureChests[0].done);
        assertEquals(before + 1, itemsHeld(canvas));
    }

    /** Items in the bag (with their stacks) plus the weapons, armours, helmets and accessories held. */
    private static int itemsHeld(BattleCanvas c) {
        int n = c.weaponCount + c.armorCount + c.helmetCount + c.accessoryCount;
        for (int i = 0; i < c.bagCount; i++) {
            n += c.bagItems[i].stockCount;
        }
        return n;
    }
}

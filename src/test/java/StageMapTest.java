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
        BattleCanvas canvas = startToMainMenu();
        // New game up to the stage hint, as newGameToBattle plays it, then the dialogue line by line.
        pressAction(canvas, Canvas.FIRE);
        await("difficulty", new Condition() {
            public boolean holds(BattleCanvas c) { return c.facingMode == 1 && c.gameState2 == 0 && c.actionCount3 == 1; }
        });
        for (int step = 2; step <= 4; step++) {
            pressAction(canvas, Canvas.FIRE);
            final int next = step;
            await("new game step " + step, new Condition() {
                public boolean holds(BattleCanvas c) { return c.actionCount3 == next; }
            });
        }
        pressAction(canvas, Canvas.FIRE);
        await("the stage hint", new Condition() {
            public boolean holds(BattleCanvas c) { return c.gameState == 3; }
        });
        while (canvas.gameState == 3) {
            pressAction(canvas, Canvas.FIRE);
            Thread.sleep(300);
        }
        int zuociLines = 0;
        for (int line = 0; line < 15; line++) {
            final int shown = line;
            await("stage 1 line " + line, new Condition() {
                public boolean holds(BattleCanvas c) { return c.gameState == 1 && c.actionState == 501 && c.experience == shown; }
            });
            String speaker = canvas.dialogs.speakers[0][line];
            assertEquals("speaker of stage 1 line " + line, speaker, canvas.speakerName);
            if (speaker.equals("左  慈")) {
                zuociLines++;
            }
            pressAction(canvas, Canvas.FIRE);
            Thread.sleep(200);
        }
        assertEquals(7, zuociLines);

        // The game's own '*' key ends stage 1 as a win; the town's sortie (row 3) starts stage 2,
        // declining the save prompt.
        toBattleInput();
        press(canvas, STAR);
        await("the town", new Condition() {
            public boolean holds(BattleCanvas c) { return c.stageId == 2 && c.gameState == 2 && c.gameState2 == 0; }
        });
        pressAction(canvas, Canvas.DOWN);
        Thread.sleep(200);
        pressAction(canvas, Canvas.DOWN);
        Thread.sleep(200);
        pressAction(canvas, Canvas.FIRE);
        await("the sortie screen", new Condition() {
            public boolean holds(BattleCanvas c) { return c.dialogCode == 2000; }
        });
        press(canvas, SOFT_LEFT);
        await("the save prompt", new Condition() {
            public boolean holds(BattleCanvas c) { return c.dialogCode == 9200; }
        });
        pressAction(canvas, Canvas.RIGHT);
        Thread.sleep(200);
        pressAction(canvas, Canvas.FIRE);
        await("stage 2's hint", new Condition() {
            public boolean holds(BattleCanvas c) { return c.gameState == 3; }
        });
        toBattleInput();
        assertEquals(1, canvas.flagCount);
        final int chestCol = canvas.flags[0].count;
        final int chestRow = canvas.flags[0].total;

        // 龙之子 (units2[0]) walks onto the chest and waits (action 4); the chest prompt answers yes.
        for (int i = 0; i < canvas.unitCount2 && !(canvas.cursorCol == canvas.units2[0].gridX && canvas.cursorRow == canvas.units2[0].gridY + 1); i++) {
            press(canvas, '0');
            Thread.sleep(300);
        }
        pressAction(canvas, Canvas.FIRE);
        await("the move range", new Condition() {
            public boolean holds(BattleCanvas c) { return c.actionState == 1; }
        });
        while (canvas.cursorCol < chestCol) {
            pressAction(canvas, Canvas.RIGHT);
            Thread.sleep(150);
        }
        assertEquals(chestRow, canvas.cursorRow);
        pressAction(canvas, Canvas.FIRE);
        await("the walk to the chest", new Condition() {
            public boolean holds(BattleCanvas c) { return c.actionState == 2 && c.pathIndex == 0; }
        });
        press(canvas, canvas.getKeyCode(Canvas.DOWN), 4);
        int before = itemsHeld(canvas);
        pressAction(canvas, Canvas.FIRE);
        await("the chest prompt", new Condition() {
            public boolean holds(BattleCanvas c) { return c.actionState == 301; }
        });
        pressAction(canvas, Canvas.LEFT);
        Thread.sleep(200);
        pressAction(canvas, Canvas.FIRE);
        await("the item", new Condition() {
            public boolean holds(BattleCanvas c) { return c.actionState == 302; }
        });
        assertTrue(canvas.flags[0].done);
        assertEquals(before + 1, itemsHeld(canvas));
    }

    /** Items in the bag (with their stacks) plus the weapons, armours, helmets and accessories held. */
    private static int itemsHeld(BattleCanvas c) {
        int n = c.mageCount + c.accessoryFreeSlot + c.accessorySellCount + c.helmetFreeSlot;
        for (int i = 0; i < c.bagCount; i++) {
            n += c.items2[i].width;
        }
        return n;
    }
}

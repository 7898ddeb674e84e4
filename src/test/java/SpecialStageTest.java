import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The special stages: from the town, 探险 (the lead hero above level 5) starts stage 100 with its
 * monster 魔牛 and its lines; finishing it (key '*') returns to the story stage it came from, and
 * the next 探险 starts stage 102.
 */
public class SpecialStageTest extends GameHarness {

    static BattleCanvas winToTown() throws InterruptedException {
        winWithStar();
        return await("the town", new Condition() {
            public boolean holds(BattleCanvas c) { return c.gameState == 2 && c.transitionStage == 0; }
        });
    }

    /** In the town: 探险 (row 2, column 2), 出发 (left soft key), no save; the stage's hint shows. */
    static void explore() throws InterruptedException {
        pressActionUntil("town row 2", Canvas.DOWN, new Condition() {
            public boolean holds(BattleCanvas c) { return c.commandRow == 1; }
        });
        pressActionUntil("town column 2", Canvas.RIGHT, new Condition() {
            public boolean holds(BattleCanvas c) { return c.commandColumn == 1; }
        });
        pressActionUntil("探险", Canvas.FIRE, new Condition() {
            public boolean holds(BattleCanvas c) { return c.dialogCode == 3000; }
        });
        pressUntil("the save prompt", SOFT_LEFT, new Condition() {
            public boolean holds(BattleCanvas c) { return c.dialogCode == 9200; }
        });
        noSaveToHint();
    }

    @Test
    public void exploreStartsStage100ThenReturnsAndNextStarts102() throws Exception {
        startToMainMenu();
        BattleCanvas c = newGameToBattle(0);
        winToTown();
        assertEquals(2, c.stageId);
        assertTrue(c.heroRoster[0].heroLevel > 5);

        explore();
        assertEquals(100, c.stageId);
        // Confirm through the opening until the battle waits, noting who speaks which line. The
        // battle shows state 0 for a frame before its opening starts, so the wait ends after a line.
        StringBuilder lines = new StringBuilder();
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            if (lines.length() > 0 && c.gameState == 1 && c.transitionStage == 0 && c.actionState == 0) {
                break;
            }
            if (c.actionState == 501) {
                String line = c.speakerName + ": " + text(c) + "\n";
                if (lines.indexOf(line) < 0) {
                    lines.append(line);
                }
            }
            pressAction(c, Canvas.FIRE);
            Thread.sleep(300);
        }
        assertTrue(lines.toString(), lines.indexOf("魔  牛: 卑微的人类，竟敢闯入我的巢穴......\n") >= 0);
        assertTrue(lines.toString(), lines.indexOf("龙之子: 好强的气息，大家小心......\n") >= 0);
        assertEquals(1, c.monsterNum);
        assertEquals("魔  牛", c.enemies[0].name);
        assertEquals(100, c.stageId);

        winToTown();
        assertEquals(2, c.stageId);

        explore();
        assertEquals(102, c.stageId);
    }
}

import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The ending: with the '*' key through stages 1 to 21 and no set pieces collected, the ending text,
 * then 游戏剧终, then the main menu without continue; 地狱 (difficulty 3), refused before, is open
 * in the next new game, and also after a restart of the MIDlet (file record stores).
 */
public class EndingTest extends GameHarness {

    /**
     * From the main menu: new game, then 地狱 (the third difficulty) confirmed; returns whether it was
     * taken. The creation steps (newGameStep) are never reset, so a second new game in one run opens
     * on the step where the last one ended; back steps to the difficulty, as a user would.
     */
    static boolean newGameTakesHell() throws InterruptedException {
        BattleCanvas c = canvas();
        pressActionUntil("the new game", Canvas.FIRE, new Condition() {
            public boolean holds(BattleCanvas c) { return c.screenMode != 3 || c.transitionStage != 0; }
        });
        await("the creation steps", new Condition() {
            public boolean holds(BattleCanvas c) { return c.screenMode == 1 && c.transitionStage == 0 && c.newGameStep >= 1; }
        });
        while (c.newGameStep > 1) {
            final int step = c.newGameStep;
            pressUntil("back from step " + step, SOFT_RIGHT, new Condition() {
                public boolean holds(BattleCanvas c) { return c.newGameStep == step - 1; }
            });
        }
        pressActionUntil("地狱", Canvas.UP, backCountIs(2));
        pressActionUntil("地狱 confirmed", Canvas.FIRE, new Condition() {
            public boolean holds(BattleCanvas c) { return c.difficulty == 2; }
        });
        Thread.sleep(300);
        boolean taken = c.newGameStep == 2;
        if (!taken) {
            pressActionUntil("简单", Canvas.DOWN, backCountIs(0));
        }
        return taken;
    }

    @Test
    public void starThroughStage21EndsTheGameAndOpensHell() throws Exception {
        clearRecordStores();
        BattleCanvas c = startWithFileRecordStores();
        assertFalse("地狱 is closed before the ending", newGameTakesHell());
        // Back to the main menu from the difficulty screen, then the new game as usual.
        pressUntil("the main menu", SOFT_RIGHT, new Condition() {
            public boolean holds(BattleCanvas c) { return c.transitionStage != 0; }
        });
        await("the main menu", new Condition() {
            public boolean holds(BattleCanvas c) { return c.screenMode == 3 && c.transitionStage == 0; }
        });
        newGameToBattle(0);

        for (int stage = 1; stage < 21; stage++) {
            winWithStar();
            await("the town after stage " + stage, new Condition() {
                public boolean holds(BattleCanvas c) { return c.gameState == 2 && c.transitionStage == 0; }
            });
            // 出征, 出发 (left soft key), no save.
            sortieToSavePrompt();
            noSaveToHint();
            pressActionUntil("the battle", Canvas.FIRE, new Condition() {
                public boolean holds(BattleCanvas c) { return c.gameState == 1 && c.transitionStage == 0; }
            });
            assertEquals(stage + 1, c.stageId);
        }
        assertEquals(0, c.specialChestsOpened);
        winWithStar();
        // The text is laid out again on every frame, so it is waited for, not read once.
        await("the ending text", new Condition() {
            public boolean holds(BattleCanvas c) { return c.gameState == 4 && c.stageScript.endingText.equals(text(c)); }
        });
        await("游戏剧终", new Condition() {
            public boolean holds(BattleCanvas c) { return c.gameState == 5; }
        });
        await("the main menu", new Condition() {
            public boolean holds(BattleCanvas c) { return c.screenMode == 3 && c.transitionStage == 0; }
        });
        assertFalse(c.paused);
        assertEquals("no continue: the cursor starts on 新游戏", 1, c.mainMenuEntry);
        assertTrue("地狱 is open in the next new game", newGameTakesHell());

        Map<String, String> after = runAfterRestart(EndingTest.class);
        assertEquals("地狱 is open after a restart", "true", after.get("hell"));
    }

    /** The game after the restart: a new game, 地狱. */
    public static void main(String[] args) {
        int status = 1;
        try {
            startWithFileRecordStores();
            after("hell", newGameTakesHell());
            status = 0;
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        }
        System.exit(status);
    }
}

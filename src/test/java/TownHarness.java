import javax.microedition.lcdui.Canvas;

import static org.junit.Assert.fail;

/** Keys pressed through BattleHarness.key and the way into a battle, for the town test classes. */
public class TownHarness extends BattleHarness {

    static void act(BattleCanvas c, int gameAction, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            key(c, c.getKeyCode(gameAction));
        }
    }

    static void act(BattleCanvas c, int gameAction) throws InterruptedException {
        act(c, gameAction, 1);
    }

    /**
     * Through the stage hint (it closes by itself), the dialogue (one confirm per line, pressed only
     * while a line waits) and the timed banners, until the battle waits for input.
     */
    static void toBattle(BattleCanvas c) throws Exception {
        int idleSince = -1;
        for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; ) {
            boolean idle = c.gameState == 1 && c.transitionStage == 0 && c.actionState == 0;
            if (!idle) {
                idleSince = -1;
            } else if (idleSince < 0) {
                idleSince = c.frameCounter;
            } else if (c.frameCounter - idleSince >= 10) {
                // Idle for 10 frames: not the frame or two before a stage's story starts.
                return;
            }
            if (c.gameState == 1 && c.transitionStage == 0 && c.actionState == 501) {
                key(c, c.getKeyCode(Canvas.FIRE));
            } else {
                Thread.sleep(5);
            }
        }
        fail("the battle never waited for input");
    }

    static void awaitDialog(final int code) throws InterruptedException {
        await("town dialog " + code, new Condition() {
            public boolean holds(BattleCanvas c) { return c.gameState == 2 && c.transitionStage == 0 && c.dialogCode == code; }
        });
    }
}

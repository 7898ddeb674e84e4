import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The battle reward of a stage past 5: the '*' key (starPressed) wins stages 1 to 7 at once and
 * makes the heroes strong; stage 8 is then won in play by defeating its two officers. The gold
 * the win adds (GameThread, state -4) must be the reward the panel shows (UiScreen.drawBattleReward,
 * state -5): rounds left x (stage / 5 * 100 + 200).
 */
public class StageRewardTest extends CampaignHarness {

    @Test
    public void stageEightWinPaysTheRewardShown() throws Exception {
        BattleCanvas c = newGameToStage(0, 8);
        assertEquals(8, c.stageId);

        // Every hero that can act goes for the nearest officer, turn after turn, until the win.
        for (int turn = 0; turn < 12 && playersTurn(c); turn++) {
            for (int i = 0; i < c.partySize && c.actionState == 0; i++) {
                Hero h = c.partyHeroes[i];
                int e = nearestOfficer(c, i);
                if (h.unitId != 0 && h.canAct && e >= 0) {
                    goFor(c, i, e);
                    settle(c);
                }
            }
            if (playersTurn(c)) {
                endTurn(c);
            }
        }
        int goldBefore = c.funds;
        assertEquals("stage 8 won (all officers down), its gold not yet added", -4, c.actionState);
        int roundsLeft = c.roundLimit - c.roundNumber;
        // The panel lays its text out again on every paint, so the line is taken once it is whole.
        final String[] line = new String[1];
        await("the reward panel", new Condition() {
            public boolean holds(BattleCanvas x) {
                line[0] = x.textLines[1];
                return x.actionState == -5 && line[0].matches("奖励\\d+金");
            }
        });
        String shown = line[0];
        int reward = Integer.parseInt(shown.substring(2, shown.length() - 1));
        assertEquals("the reward shown", roundsLeft * (8 / 5 * 100 + 200), reward);
        assertEquals("the gold added equals the reward shown", reward, c.funds - goldBefore);
    }
}

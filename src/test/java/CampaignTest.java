import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A new game played through stages 1 to 3 as a user plays it, one job after another:
 * stage 1 won by reaching the goal (its gold added, the town opened); on stage 2, the 军师 lead
 * casts 灼烧 from behind the wall each round (its experience rises with each cast) until the kill
 * that levels it up, 赵云 stands by the enemies below the wall (an enemy turn brings an attack: a
 * hero's HP falls, the counter lands, the turn comes back), and 刘备 walks to the goal, which he
 * enters once the lead has leveled up: the stage is won and stage 3 follows; there the level is
 * kept, 吕布 joins once a hero passes column 8, and the lead's fall is the defeat (back to the main
 * menu, nothing to continue).
 */
public class CampaignTest extends CampaignHarness {

    /** Notes any fall of a hero's or an officer's HP between two looks, 5 ms apart, until interrupted. */
    static class HpWatch extends Thread {
        final BattleCanvas c;
        volatile boolean heroHit, officerHit;

        HpWatch(BattleCanvas c) {
            this.c = c;
        }

        public void run() {
            int[] hero = new int[c.partySize], officer = new int[c.unitNum];
            for (boolean first = true; ; first = false) {
                for (int i = 0; i < hero.length; i++) {
                    heroHit |= !first && c.partyHeroes[i].hitPoints < hero[i];
                    hero[i] = c.partyHeroes[i].hitPoints;
                }
                for (int e = 0; e < officer.length; e++) {
                    officerHit |= !first && c.units[e].enemyHitPoints < officer[e];
                    officer[e] = c.units[e].enemyHitPoints;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** In the action menu: the first skill (灼烧, range 4) cast on the cell (col, row). */
    static void cast(BattleCanvas c, int col, int row) throws InterruptedException {
        menuOption(c, 1);
        pressUntil("the skill list", fire(c), state(60));
        pressUntil("the skill target", fire(c), state(201));
        cursorTo(c, col, row);
        pressUntil("the cast", fire(c), new Condition() {
            public boolean holds(BattleCanvas x) { return x.actionState != 201; }
        });
    }

    static final Condition TOWN = new Condition() {
        public boolean holds(BattleCanvas x) { return x.gameState == 2 && x.transitionStage == 0; }
    };

    @Test
    public void stagesOneToThree() throws Exception {
        startToMainMenu();
        BattleCanvas c = newGameToBattle(2);

        // Victory, stage 1: the lead walks to the goal ring; the stage script ends in the win.
        int goldBefore = c.funds;
        for (int turn = 0; turn < 6 && playersTurn(c); turn++) {
            moveHero(c, 0, 12, 3);
            endAction(c);
            settle(c);
            if (playersTurn(c)) {
                endTurn(c);
            }
        }
        assertTrue("stage 1 won", c.actionState == -4 || c.actionState == -5);
        int roundsLeft = c.roundLimit - c.roundNumber;
        await("the town", TOWN);
        assertEquals(2, c.stageId);
        assertEquals("stage 1's gold added", goldBefore + roundsLeft * 200, c.funds);
        campToNextBattle(c);

        // Stage 2: the enemies walk along the row below the wall (row 6); the heroes above it.
        Hero lead = c.partyHeroes[0];
        boolean enemyAttackSeen = false;
        for (int turn = 0; turn < 16 && playersTurn(c); turn++) {
            int target = -1;
            for (int e = 1; e < c.unitNum; e++) {
                if (c.units[e].enemyCode > 0 && (target < 0 || c.units[e].enemyHitPoints < c.units[target].enemyHitPoints)) {
                    target = e;
                }
            }
            if (lead.heroLevel == 1 && target > 0) {
                int col = c.units[target].tileX, row = c.units[target].tileY + 1;
                moveHero(c, 0, Math.min(col, 17), 4);
                if (Math.abs(lead.gridX - col) + Math.abs(lead.gridY + 1 - row) <= 4) {
                    int experience = lead.experiencePoints, maxHp = lead.maxHitPoints;
                    cast(c, col, row);
                    settle(c);
                    // A cast on an officer a level up gives 12, its kill 44 more.
                    int gain = 12 + (c.units[target].enemyDefeated ? 44 : 0);
                    if (lead.heroLevel == 1) {
                        assertEquals("the cast raised the lead's experience", experience + gain, lead.experiencePoints);
                    } else {
                        assertEquals("past 100 the level-up: the rest kept", experience + gain - 100, lead.experiencePoints);
                        assertEquals(2, lead.heroLevel);
                        assertTrue("maximum HP up with the level", lead.maxHitPoints > maxHp);
                    }
                } else {
                    endAction(c);
                    settle(c);
                }
            }
            int e = nearestOfficer(c, 4);
            if (e > 0 && c.actionState == 0) {
                goFor(c, 4, e, false);
                settle(c);
            }
            // 刘备 keeps to row 2 (clear of the chest on row 3), waits by the lower gap, then enters the goal.
            if (c.actionState == 0) {
                moveHero(c, 1, 19, lead.heroLevel > 1 ? 14 : c.partyHeroes[1].gridY < 4 ? 2 : 10);
                endAction(c);
                settle(c);
            }
            if (!playersTurn(c)) {
                break;
            }
            HpWatch watch = new HpWatch(c);
            watch.start();
            int round = c.roundNumber;
            endTurn(c);
            watch.interrupt();
            watch.join();
            assertEquals("the turn came back", 0, c.actionState);
            assertEquals("the turn came back", round + 1, c.roundNumber);
            enemyAttackSeen |= watch.heroHit && watch.officerHit;
        }
        assertTrue("an enemy attacked: a hero's HP fell and the counter landed", enemyAttackSeen);
        assertTrue("stage 2 won", c.actionState == -4 || c.actionState == -5);

        // Victory, stage 2, moves to stage 3, which raises every hero by 2 levels; the level-up stays.
        await("the town", TOWN);
        assertEquals(3, c.stageId);
        campToNextBattle(c);
        assertEquals("the level kept into stage 3", 2 + 2, lead.heroLevel);

        // Map event, stage 3: 吕布 joins once a hero passes column 8.
        final int officers = c.unitNum;
        for (int turn = 0; turn < 6 && c.unitNum == officers && playersTurn(c); turn++) {
            goFor(c, 0, 0, false);
            settle(c);
            if (playersTurn(c)) {
                endTurn(c);
            }
        }
        assertEquals("the reinforcement came", officers + 1, c.unitNum);
        assertEquals("吕  布", c.units[officers].name);

        // Defeat: the lead stands by 吕布 without striking until it falls.
        for (int turn = 0; turn < 12 && playersTurn(c); turn++) {
            if (c.units[officers].enemyCode > 0 && c.actionState == 0) {
                goFor(c, 0, officers, false);
                settle(c);
            }
            if (playersTurn(c)) {
                endTurn(c);
            }
        }
        assertEquals("the defeat", -6, c.actionState);
        assertEquals(c.heroRoster[0].title + "阵亡", c.msg);
        await("the main menu", new Condition() {
            public boolean holds(BattleCanvas x) { return x.screenMode == 3 && x.transitionStage == 0; }
        });
        assertFalse("nothing to continue", c.paused);
        assertEquals("the cursor skips continue", 1, c.mainMenuEntry);
    }
}

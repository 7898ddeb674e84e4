import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A new game played through stages 1 to 3 as a user plays it, one job after another:
 * stage 1 won by reaching the goal (its gold added, the town opened); on stage 2 the enemy turn
 * (enemies move toward the heroes, one in reach attacks, a hero's HP falls, the counter lands,
 * the turn comes back), experience from each exchange and the level-up past 100, the stage won
 * by defeating its officers; on stage 3 the level kept, the reinforcement (吕布) once a hero
 * passes its trigger, and the defeat when the lead hero dies (back to the main menu, nothing to
 * continue).
 */
public class CampaignTest extends CampaignHarness {

    /** Sum over the living officers of the steps (around walls) to the nearest hero. */
    static int officerDistance(BattleCanvas c) {
        int sum = 0;
        for (int e = 0; e < c.unitNum; e++) {
            if (c.units[e].round > 0) {
                int[][] d = stepsTo(c, c.units[e].atk, c.units[e].def + 1);
                int best = Integer.MAX_VALUE;
                for (int i = 0; i < c.unitCount2; i++) {
                    int v = d[c.units2[i].gridY + 1][c.units2[i].gridX];
                    if (c.units2[i].unitId > 0 && v >= 0 && v < best) {
                        best = v;
                    }
                }
                sum += best;
            }
        }
        return sum;
    }

    /** Notes any fall of a hero's or an officer's HP between two looks, 5 ms apart, until interrupted. */
    static class HpWatch extends Thread {
        final BattleCanvas c;
        volatile boolean heroHit, officerHit;

        HpWatch(BattleCanvas c) {
            this.c = c;
        }

        public void run() {
            int[] hero = new int[c.unitCount2], officer = new int[c.unitNum];
            for (boolean first = true; ; first = false) {
                for (int i = 0; i < hero.length; i++) {
                    heroHit |= !first && c.units2[i].gold < hero[i];
                    hero[i] = c.units2[i].gold;
                }
                for (int e = 0; e < officer.length; e++) {
                    officerHit |= !first && c.units[e].extra < officer[e];
                    officer[e] = c.units[e].extra;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    static String describe(BattleCanvas c) {
        String s = "";
        for (int i = 0; i < c.unitCount2; i++) s += " H" + i + "(" + c.units2[i].gridX + "," + c.units2[i].gridY + " hp" + c.units2[i].gold + ")";
        for (int e = 0; e < c.unitNum; e++) s += " E" + e + "(" + c.units[e].atk + "," + c.units[e].def + " hp" + c.units[e].extra + " r" + c.units[e].round + ")";
        return s;
    }

    /** Experience counted across level-ups: each level holds 100. */
    static int totalExp(Hero h) {
        return h.maxPower * 100 + h.heat;
    }

    /**
     * Checks every hero's level against the last one seen: a rise is one level with the maximum HP
     * up. Returns the index of a hero that rose, or -1.
     */
    static int levelUps(BattleCanvas c, int[] level, int[] maxHp) {
        int rose = -1;
        for (int i = 0; i < level.length; i++) {
            Hero h = c.units2[i];
            if (h.maxPower != level[i]) {
                assertEquals("hero " + i + ": level +1", level[i] + 1, h.maxPower);
                assertTrue("hero " + i + ": maximum HP up with the level", h.shots > maxHp[i]);
                rose = i;
            }
            level[i] = h.maxPower;
            maxHp[i] = h.shots;
        }
        return rose;
    }

    @Test
    public void stagesOneToThree() throws Exception {
        startToMainMenu();

        // The battle rolls (rollEnemyFlags, rollEnemyMarks) differ from run to run, and in some runs
        // the lead hero falls on stage 2 before it levels up: the defeat then leads to the main
        // menu and a new game is played again (three tries at most).
        BattleCanvas c = newGameToBattle(0);
        int levelUpHero = -1;
        boolean enemyAttackSeen = false;
        for (int attempt = 1; ; attempt++) {
            // Victory, stage 1: the lead hero walks to the goal ring; the stage script ends in the win.
            int goldBefore = c.gold2;
            for (int turn = 0; turn < 6 && playersTurn(c); turn++) {
                moveHero(c, 0, 12, 3);
                endAction(c);
                settle(c);
                if (playersTurn(c)) {
                    endTurn(c);
                }
            }
            int roundsLeft = c.turnTimeMax - c.roundNumber;
            assertTrue("stage 1 won", c.actionState == -4 || c.actionState == -5);
            assertEquals("rounds left read before the next stage", 1, c.stageId);
            await("the town", new Condition() {
                public boolean holds(BattleCanvas x) { return x.gameState == 2 && x.gameState2 == 0; }
            });
            assertEquals(2, c.stageId);
            assertEquals("stage 1's gold added", goldBefore + roundsLeft * 200, c.gold2);
            townToNextStage(c);
            assertEquals(2, c.stageId);

            // Enemy turn: the turn ended at once; the officers come toward the heroes, the turn comes back.
            int distance = officerDistance(c);
            endTurn(c);
            assertEquals(0, c.actionState);
            assertEquals(2, c.roundNumber);
            assertTrue("officers moved toward the heroes", officerDistance(c) < distance);

            // Stage 2 fought out: the heroes go for the officers. Every exchange a hero starts raises
            // its experience; each enemy turn is watched for an attack with its counter.
            enemyAttackSeen = false;
            int[] level = new int[c.unitCount2], maxHp = new int[c.unitCount2];
            for (int i = 0; i < level.length; i++) {
                level[i] = c.units2[i].maxPower;
                maxHp[i] = c.units2[i].shots;
            }
            levelUpHero = -1;
            for (int turn = 0; turn < 16 && playersTurn(c); turn++) {
                // The lead hero (level 1, the one who levels up soonest) acts last and strikes
                // whenever it can until it has leveled up (or is nearly dead), then draws back to
                // its start; the others act only while their officer has more than 120 HP, or once
                // the lead hero is done.
                for (int k = 1; k <= c.unitCount2 && c.actionState == 0; k++) {
                    int i = k % c.unitCount2;
                    Hero h = c.units2[i];
                    int e = nearestOfficer(c, i);
                    boolean leadDone = levelUpHero >= 0 || c.units2[0].gold < 25;
                    if (h.unitId == 0 || !h.canAct || e < 0 || i != 0 && c.units[e].extra <= 120 && !leadDone) {
                        continue;
                    }
                    if (i == 0 && leadDone) {
                        moveHero(c, 0, 2, 3);
                        endAction(c);
                        settle(c);
                        continue;
                    }
                    int exp = totalExp(h);
                    boolean attacked = goFor(c, i, e);
                    settle(c);
                    if (attacked) {
                        assertTrue("hero " + i + "'s experience rose in its exchange", totalExp(h) > exp);
                    }
                    levelUpHero = Math.max(levelUpHero, levelUps(c, level, maxHp));
                }
                if (!playersTurn(c)) {
                    break;
                }
                // Watched while the enemy turn runs: an officer's heal (曹操 heals on stage 2) can
                // cover the counter's damage by the turn's end.
                HpWatch watch = new HpWatch(c);
                watch.start();
                int round = c.roundNumber;
                endTurn(c);
                watch.interrupt();
                watch.join();
                if (playersTurn(c)) {
                    assertEquals("the turn came back", 0, c.actionState);
                    assertEquals("the turn came back", round + 1, c.roundNumber);
                }
                boolean heroHit = watch.heroHit, countered = watch.officerHit;
                System.out.println("DIAG round " + round + " heroHit " + heroHit + " countered " + countered + " units " + describe(c));
                enemyAttackSeen |= heroHit && countered;
                levelUpHero = Math.max(levelUpHero, levelUps(c, level, maxHp));
            }
            if (c.actionState != -6 || attempt == 3) {
                break;
            }
            await("the main menu after the defeat", new Condition() {
                public boolean holds(BattleCanvas x) { return x.facingMode == 3 && x.gameState2 == 0; }
            });
            c = newGameToBattle(0);
        }
        assertTrue("an enemy attacked: a hero's HP fell and the counter landed", enemyAttackSeen);
        assertTrue("a hero passed 100 experience and leveled up", levelUpHero >= 0);
        assertTrue("stage 2 won", c.actionState == -4 || c.actionState == -5);

        // Victory, stage 2, moves to stage 3; the new level is kept.
        Hero leveled = c.units2[levelUpHero];
        int levelUpTo = leveled.maxPower;
        await("the town", new Condition() {
            public boolean holds(BattleCanvas x) { return x.gameState == 2 && x.gameState2 == 0; }
        });
        assertEquals(3, c.stageId);
        townToNextStage(c);
        assertEquals(3, c.stageId);
        // Stage 3 raises every hero present by 2 levels (boostSummonSpeed); the level-up stays on top.
        assertEquals("the level kept into stage 3", levelUpTo + 2, leveled.maxPower);

        // Map event, stage 3: one officer until a hero passes column 8; then 吕布 joins.
        assertEquals(1, c.unitNum);
        for (int turn = 0; turn < 6 && c.unitNum == 1 && playersTurn(c); turn++) {
            goFor(c, 0, 0, false);
            settle(c);
            if (playersTurn(c)) {
                endTurn(c);
            }
        }
        assertEquals("the reinforcement came", 2, c.unitNum);
        assertEquals("吕  布", c.units[1].name);

        // Defeat: the lead hero stands by 吕布 without striking until he falls.
        for (int turn = 0; turn < 12 && playersTurn(c); turn++) {
            if (c.units[1].round > 0 && c.actionState == 0) {
                goFor(c, 0, 1, false);
                settle(c);
            }
            if (playersTurn(c)) {
                endTurn(c);
            }
        }
        assertEquals("the defeat", -6, c.actionState);
        assertEquals(c.sprites[0].title + "阵亡", c.msg);
        await("the main menu", new Condition() {
            public boolean holds(BattleCanvas x) { return x.facingMode == 3 && x.gameState2 == 0; }
        });
        assertFalse("nothing to continue", c.paused);
        assertEquals("the cursor skips continue", 1, c.pageIndex2);
    }
}

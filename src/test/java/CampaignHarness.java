import javax.microedition.lcdui.Canvas;

/**
 * Battle moves as a user plays them, for StageRewardTest, HealSkillTest and CampaignTest, on
 * BattleHarness's cursor and camp: a hero picked and moved with confirm, the action menu, the end-turn question.
 * Map rows of the cursor are the hero's gridY + 1 (an officer's tileY + 1).
 */
public class CampaignHarness extends BattleHarness {

    static int fire(BattleCanvas c) {
        return c.getKeyCode(Canvas.FIRE);
    }

    static Condition state(final int actionState) {
        return new Condition() {
            public boolean holds(BattleCanvas c) { return c.actionState == actionState; }
        };
    }

    /** Tiles no hero walks on, as markTerrainBlocked marks them. */
    static boolean wall(BattleCanvas c, int row, int col) {
        int v = c.cells[row][col].terrainType;
        return v >= 61 && v <= 72 && v != 63 || v >= 74 && v <= 78 || v >= 80 && v <= 82 || v >= 86 && v <= 87;
    }

    /** Steps from every map cell to (col, row) around the walls (units ignored); -1 where it cannot be reached. */
    static int[][] stepsTo(BattleCanvas c, int col, int row) {
        int[][] d = new int[c.mapRows][c.colCount];
        for (int[] line : d) {
            java.util.Arrays.fill(line, -1);
        }
        int[] queue = new int[c.mapRows * c.colCount];
        int head = 0, tail = 0;
        d[row][col] = 0;
        queue[tail++] = row * c.colCount + col;
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (head < tail) {
            int r = queue[head] / c.colCount, x = queue[head++] % c.colCount;
            for (int[] dir : dirs) {
                int nr = r + dir[0], nx = x + dir[1];
                if (nr >= 0 && nr < c.mapRows && nx >= 0 && nx < c.colCount && d[nr][nx] < 0 && !wall(c, nr, nx)) {
                    d[nr][nx] = d[r][x] + 1;
                    queue[tail++] = nr * c.colCount + nx;
                }
            }
        }
        return d;
    }

    /**
     * Picks hero i with the cursor and confirm, walks it to the reachable tile (as the move range
     * marks them) nearest to the cursor cell (col, row) and leaves the action menu open.
     */
    static void moveHero(BattleCanvas c, final int i, int col, int row) throws InterruptedException {
        cursorTo(c, c.partyHeroes[i].gridX, c.partyHeroes[i].gridY + 1);
        await("hero " + i + " under the cursor", new Condition() {
            public boolean holds(BattleCanvas x) { return x.activeUnit == i; }
        });
        pressUntil("the move range", fire(c), state(1));
        Thread.sleep(300);
        int[][] d = stepsTo(c, col, row);
        int best = -1, bestRow = 0, bestCol = 0;
        for (int r = 0; r < c.mapRows; r++) {
            for (int x = 0; x < c.colCount; x++) {
                if (c.cells[r][x].inMoveRange && d[r][x] >= 0 && (best < 0 || d[r][x] < best)) {
                    best = d[r][x];
                    bestRow = r;
                    bestCol = x;
                }
            }
        }
        cursorTo(c, bestCol, bestRow);
        pressUntil("the action menu", fire(c), state(2));
        await("the walk", new Condition() {
            public boolean holds(BattleCanvas x) { return x.actionState == 2 && x.pathIndex == 0; }
        });
    }

    /** In the action menu: option 4 ends the hero's action. */
    static void endAction(BattleCanvas c) throws InterruptedException {
        menuOption(c, 4);
        pressUntil("the action ended", fire(c), new Condition() {
            public boolean holds(BattleCanvas x) { return x.actionState != 2; }
        });
    }

    static void menuOption(BattleCanvas c, int option) throws InterruptedException {
        while (c.listCursor != option) {
            pressAction(c, Canvas.UP);
            Thread.sleep(100);
        }
    }

    /** Index of the living officer nearest (around walls) to hero i, or -1. */
    static int nearestOfficer(BattleCanvas c, int i) {
        int best = -1, found = -1;
        for (int e = 0; e < c.unitNum; e++) {
            if (c.units[e].enemyCode > 0) {
                int d = stepsTo(c, c.units[e].tileX, c.units[e].tileY + 1)[c.partyHeroes[i].gridY + 1][c.partyHeroes[i].gridX];
                if (d >= 0 && (best < 0 || d < best)) {
                    best = d;
                    found = e;
                }
            }
        }
        return found;
    }

    static boolean goFor(BattleCanvas c, int i, int e) throws InterruptedException {
        return goFor(c, i, e, true);
    }

    /**
     * Hero i goes for officer e: walks next to it and (if attack) attacks when it can reach it,
     * else walks toward it and ends its action. Returns whether it attacked.
     */
    static boolean goFor(BattleCanvas c, int i, int e, boolean attack) throws InterruptedException {
        final int col = c.units[e].tileX, row = c.units[e].tileY + 1;
        moveHero(c, i, col, row);
        if (!attack || Math.abs(c.partyHeroes[i].gridX - col) + Math.abs(c.partyHeroes[i].gridY + 1 - row) != c.partyHeroes[i].heroAttackRange) {
            endAction(c);
            return false;
        }
        menuOption(c, 0);
        pressUntil("the attack target", fire(c), state(3));
        cursorTo(c, col, row);
        pressUntil("the attack", fire(c), new Condition() {
            public boolean holds(BattleCanvas x) { return x.actionState != 3; }
        });
        return true;
    }

    /**
     * Ends the turn: the back key opens the end-turn question (or the question that comes by
     * itself once every hero has acted, state 99, is already open); yes; then the enemy turn runs
     * until the battle waits for input again.
     */
    static void endTurn(BattleCanvas c) throws InterruptedException {
        if (c.actionState == 0) {
            pressUntil("the end-turn question", SOFT_RIGHT, state(199));
        }
        for (int k = 0; k < 100 && (c.actionState == 99 || c.actionState == 199); k++) {
            pressAction(c, c.confirmChoice != 0 ? Canvas.LEFT : Canvas.FIRE);
            Thread.sleep(300);
        }
        settle(c);
    }

    /**
     * Waits until the battle waits for input again (idle, or the end-turn question that comes
     * once every hero has acted), or the stage is won or lost, or the battle is left; the stage
     * script's lines are confirmed as they come.
     */
    static void settle(BattleCanvas c) throws InterruptedException {
        for (int k = 0, still = 0; k < 3000; k++) {
            int as = c.actionState;
            if (as == 501 && c.transitionStage == 0) {
                pressAction(c, Canvas.FIRE);
                Thread.sleep(300);
                still = 0;
                continue;
            }
            if (as == 0 || as == 99 || as == -4 || as == -6 || c.gameState != 1) {
                if (++still > 5) {
                    return;
                }
            } else {
                still = 0;
            }
            Thread.sleep(100);
        }
    }

    /** The battle waits for the player: idle, or the end-turn question once every hero has acted. */
    static boolean playersTurn(BattleCanvas c) {
        return c.actionState == 0 || c.actionState == 99;
    }

    /** A new game (class as in newGameToBattle) won with '*' stage after stage, up to stage's battle. */
    static BattleCanvas newGameToStage(int classSteps, int stage) throws InterruptedException {
        startToMainMenu();
        BattleCanvas c = newGameToBattle(classSteps);
        while (c.stageId < stage) {
            starToNextStage(c);
        }
        return c;
    }

    /** The '*' key (starPressed) wins the stage at once; then through the town to the next stage's battle. */
    static BattleCanvas starToNextStage(BattleCanvas c) throws InterruptedException {
        final int stage = c.stageId;
        pressUntil("the win", STAR, new Condition() {
            public boolean holds(BattleCanvas x) { return x.actionState == -4 || x.stageId != stage; }
        });
        return campToNextBattle(c);
    }
}

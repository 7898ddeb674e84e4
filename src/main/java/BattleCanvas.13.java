import javax.microedition.lcdui.Canvas;

// This section of the BattleCanvas class holds the tile-reachability and targeting
// logic: it marks reachable cells, fills per-unit and per-block distance grids, and
// collects and orders candidate targets. Members declared in other sections and used here:
//   void collectNearbyBuildings(int maxDist, int col, int row)
//   void markTerrainBlocked()
//   void expandReach(int maxDist, int depth, int col, int row, int startCol, int startRow)
public class BattleCanvas extends Canvas {
    public static final int DEFAULT_SPEED = 3;

    Animation[][] cells;
    int mapRows, colCount;

    int originCol = 0;
    int cursorCol = 0;
    int cursorRow = 0;
    int originRow = 0;

    int activeUnit = -1;
    int activeHero = -1;
    int activeEnemy = -1;

    int unitCount = 0;
    int monsterCount = 0;
    int unitCount2 = 0;
    int pageIndex3 = 0;
    int attackerCount = 0;
    int attackerCount2 = 0;
    int effectIndex = 0;

    int[] blockIndices = new int[30];
    int[] cardIndices = new int[30];
    int[] enemyIds = new int[30];

    /**
     * Frontier capacity. A walk that queues more than 150 cells in one pass overflows these
     * arrays.
     */
    byte[] frontierRows = new byte[150];
    byte[] frontierCols = new byte[150];

    byte[] nextRows = new byte[150];
    byte[] mapData = new byte[150];

    byte[] bufferRows = new byte[15];
    byte[] bufferCols = new byte[15];

    int[] candidateIndices = new int[35];
    int candidateCount = 0;

    int cursorX2 = 0;
    int cursorY3 = 0;

    int primaryTargetIndex = -1;
    int magicTarget = -1;
    int lastIndex = -1;
    int activeIndex = -1;
    int lastTarget = -1;

    boolean enemyStatWait = false;

    int animCounter = 0;
    int count;

    int pageIndex = 1;
    int actionCount2 = 0;
    int comboCount = 0;
    int animTick = 0;
    int gold2 = 1000;
    /**
     * Side of each unit's distance window. Its centre is at index 5.
     */
    int gridSize = 11;

    BattleState[] units;
    Battle[] enemies;
    Hero[] units2;

    // Collects living heroes whose Manhattan distance to the cell is at most range.
    public void collectUnitsInRange(int range, int col, int row) {
        attackerCount2 = 0;
        for (int k = 0; k < unitCount2; k++) {
            // The two +1 terms cancel, so row is compared with gridY in unit coordinates, not in
            // cell rows.
            if (units2[k].unitId > 0
                    && Math.abs(units2[k].gridY + 1 - (row + 1)) + Math.abs(units2[k].gridX - col) <= range) {
                enemyIds[attackerCount2] = k;
                attackerCount2++;
            }
        }
    }

    // Collects living heroes whose Manhattan distance to the cell is exactly dist.
    public void collectUnitsAtDistance(int dist, int col, int row) {
        attackerCount2 = 0;
        for (int k = 0; k < unitCount2; k++) {
            if (units2[k].unitId > 0
                    && Math.abs(units2[k].gridY + 1 - (row + 1)) + Math.abs(units2[k].gridX - col) == dist) {
                enemyIds[attackerCount2] = k;
                attackerCount2++;
            }
        }
    }

    // Collects living enemies whose Manhattan distance to the cell is at most range.
    public void collectTowersInRange(int range, int col, int row) {
        attackerCount = 0;
        for (int k = 0; k < monsterCount; k++) {
            if (enemies[k].battleId > 0
                    && Math.abs(enemies[k].startY + 1 - (row + 1)) + Math.abs(enemies[k].startX - col) <= range) {
                cardIndices[attackerCount] = k;
                attackerCount++;
            }
        }
    }

    // Collects living enemies whose Manhattan distance to the cell is exactly dist.
    public void collectTowersAtDistance(int dist, int col, int row) {
        attackerCount = 0;
        for (int k = 0; k < monsterCount; k++) {
            if (enemies[k].battleId > 0
                    && Math.abs(enemies[k].startY + 1 - (row + 1)) + Math.abs(enemies[k].startX - col) == dist) {
                cardIndices[attackerCount] = k;
                attackerCount++;
            }
        }
    }

    /**
     * Resets every cell, marks the cells around nearby blockers and enemies, walks out maxDist
     * steps from the start, then removes occupied and forbidden terrain cells.
     */
    public void loadRmsData(int maxDist, int startCol, int startRow) {
        int i, j;

        int a = 0;
        int b = 0;

        for (i = 0; i < mapRows; i++)
            for (j = 0; j < colCount; j++) {
                cells[i][j].fired = false;
                cells[i][j].enabled = false;
                cells[i][j].ok = false;
                cells[i][j].busy = false;
                cells[i][j].hit = false;
                cells[i][j].skip = false;
                cells[i][j].initialized = false;
                cells[i][j].index = 0;
            }

        // These distance checks take startRow in unit coordinates, while expandReach below is
        // given startRow + 1, which is the cell row.
        collectUnitsInRange(maxDist, startCol, startRow);
        collectNearbyBuildings(maxDist, startCol, startRow);

        for (i = 0; i < pageIndex3; i++) {
            if (units[blockIndices[i]].round <= 0)
                continue;

            // Units are drawn in cell row def + 1. This marks the cell below, so it checks def + 2
            // against mapRows.
            if (units[blockIndices[i]].def + 1 + 1 < mapRows)
                cells[units[blockIndices[i]].def + 1 + 1][units[blockIndices[i]].atk].ok = true;

            System.out.println("error in loadRmsData--99999");

            if (units[blockIndices[i]].atk + 1 < colCount)
                cells[units[blockIndices[i]].def + 1][units[blockIndices[i]].atk + 1].ok = true;

            if (units[blockIndices[i]].def + 1 - 1 >= 0)
                cells[units[blockIndices[i]].def + 1 - 1][units[blockIndices[i]].atk].ok = true;

            if (units[blockIndices[i]].atk - 1 >= 0)
                cells[units[blockIndices[i]].def + 1][units[blockIndices[i]].atk - 1].ok = true;

            // The blocker's own cell is marked ok, so the walk never enters it, and it is made
            // unselectable.
            cells[units[blockIndices[i]].def + 1][units[blockIndices[i]].atk].ok = true;
            cells[units[blockIndices[i]].def + 1][units[blockIndices[i]].atk].enabled = false;
        }

        collectTowersInRange(maxDist, startCol, startRow);

        for (i = 0; i < attackerCount; i++) {
            if (enemies[cardIndices[i]].battleId <= 0)
                continue;

            if (enemies[cardIndices[i]].startY + 1 + 1 < mapRows)
                cells[enemies[cardIndices[i]].startY + 1 + 1][enemies[cardIndices[i]].startX].ok = true;

            if (enemies[cardIndices[i]].startX + 1 < colCount)
                cells[enemies[cardIndices[i]].startY + 1][enemies[cardIndices[i]].startX + 1].ok = true;

            if (enemies[cardIndices[i]].startY + 1 - 1 >= 0)
                cells[enemies[cardIndices[i]].startY + 1 - 1][enemies[cardIndices[i]].startX].ok = true;

            if (enemies[cardIndices[i]].startX - 1 >= 0)
                cells[enemies[cardIndices[i]].startY + 1][enemies[cardIndices[i]].startX - 1].ok = true;

            cells[enemies[cardIndices[i]].startY + 1][enemies[cardIndices[i]].startX].ok = true;
            cells[enemies[cardIndices[i]].startY + 1][enemies[cardIndices[i]].startX].enabled = false;
        }

        markTerrainBlocked();

        effectIndex = 0;
        expandReach(maxDist, 0, startCol, startRow + 1, startCol, startRow + 1);

        int enqueued = effectIndex;
        for (a = 0; a < maxDist; a++) {
            // This local count hides the field of the same name, so the field is left untouched.
            int count = effectIndex;
            effectIndex = 0;

            for (b = 0; b < count; b++) {
                // Snapshot the frontier before expanding it, because effectIndex is reset to 0 and
                // expandReach refills frontierRows and frontierCols while this pass still reads
                // them. The indexing shows frontierRows holds the column and frontierCols holds
                // the row.
                nextRows[b] = frontierRows[b];
                mapData[b] = frontierCols[b];
            }

            for (b = 0; b < count; b++) {
                // Cells marked ok around blockers and enemies stop the walk here. Only they, skip
                // and busy cells are excluded.
                if (cells[mapData[b]][nextRows[b]].skip
                        || cells[mapData[b]][nextRows[b]].ok
                        || cells[mapData[b]][nextRows[b]].busy)
                    continue;

                // The number of steps taken to reach the cell, from 1 to maxDist.
                cells[mapData[b]][nextRows[b]].index = a + 1;

                // The last pass records distances but enqueues nothing further, so no cell is ever
                // given an index above maxDist.
                if (a < maxDist - 1)
                    expandReach(maxDist, 0, nextRows[b], mapData[b], startCol, startRow);
            }

            // Reset after every pass so the mover's own cell is never shown as a reachable step.
            cells[units2[activeUnit].gridY + 1][units2[activeUnit].gridX].index = -1;
        }

        // Occupied cells can be passed through but never chosen as a destination, so fired is
        // cleared on them. The active hero's own cell is left alone.
        for (i = 0; i < attackerCount2; i++)
            if (enemyIds[i] != activeUnit)
                cells[units2[enemyIds[i]].gridY + 1][units2[enemyIds[i]].gridX].fired = false;

        for (i = 0; i < pageIndex3; i++)
            cells[units[blockIndices[i]].def + 1][units[blockIndices[i]].atk].fired = false;

        for (i = 0; i < attackerCount; i++)
            cells[enemies[cardIndices[i]].startY + 1][enemies[cardIndices[i]].startX].fired = false;

        // Runs last so that terrain rules override anything the walk set.
        applyTerrainRestrictions();
    }

    /**
     * Fills each hero's window with its distance to every cell within range and -1 elsewhere, and
     * sets wrap on the union of all heroes' ranges. Dead heroes get an all -1 window.
     */
    public void markUnitRanges(int range) {
        int startCol = 0;
        int i, j, k, r, c;
        byte d;
        for (i = 0; i < mapRows; i++)
            for (j = 0; j < colCount; j++) {
                cells[i][j].wrap = false;
            }

        for (k = 0; k < unitCount2; k++) {
            if (units2[k].unitId <= 0) {
                for (r = 0; r < gridSize; r++)
                    for (c = 0; c < gridSize; c++) {
                        units2[k].cells[r][c] = -1;
                    }
                continue;
            }
            for (r = 0; r < gridSize; r++)
                for (c = 0; c < gridSize; c++) {
                    units2[k].cells[r][c] = -1;
                }
            for (r = 0; r < mapRows; r++)
                for (c = 0; c < colCount; c++) {
                    d = (byte) (Math.abs(r - (units2[k].gridY + 1))
                            + Math.abs(c - units2[k].gridX));
                    if (d > range)
                        continue;
                    cells[r][c].wrap = true;
                    // Each unit keeps an 11 by 11 window centred on index 5, so a cell at offset
                    // (dr, dc) lands at [dr + 5][dc + 5]. A unit at gridY 2, gridX 3 sits in cell
                    // row 3, and cell (4, 1) lands at [6][3] with d = 3. A Manhattan distance of
                    // at most range keeps both offsets within 5 only while range is 5 or less.
                    units2[k].cells[r - units2[k].gridY - 1 + 5][c - units2[k].gridX + 5] = d;
                }

        }

    }

    /**
     * Like markUnitRanges, but keeps only the ring at exactly dist. All other cells stay -1.
     */
    public void markUnitRangeExact(int dist) {
        int startCol = 0;
        int i, j, k, r, c;
        byte d;
        for (i = 0; i < mapRows; i++)
            for (j = 0; j < colCount; j++) {
                cells[i][j].wrap = false;
            }

        for (k = 0; k < unitCount2; k++) {
            if (units2[k].unitId <= 0) {
                for (r = 0; r < gridSize; r++)
                    for (c = 0; c < gridSize; c++) {
                        units2[k].cells[r][c] = -1;
                    }
                continue;
            }
            for (r = 0; r < gridSize; r++)
                for (c = 0; c < gridSize; c++) {
                    units2[k].cells[r][c] = -1;
                }
            for (r = 0; r < mapRows; r++)
                for (c = 0; c < colCount; c++) {
                    d = (byte) (Math.abs(r - (units2[k].gridY + 1))
                            + Math.abs(c - units2[k].gridX));
                    if (d == dist) {
                        cells[r][c].wrap = true;
                        units2[k].cells[r - units2[k].gridY - 1 + 5][c - units2[k].gridX + 5] = d;
                    }
                }

        }

    }

    /**
     * Does the same for units in cells, using def + 1 as the row and atk as the column. It treats
     * round <= 0 as dead.
     */
    public void markBlockRanges(int range) {
        int startCol = 0;
        int i, j, k, r, c;
        byte d1;
        for (i = 0; i < mapRows; i++)
            for (j = 0; j < colCount; j++)
                cells[i][j].wrap = false;

        for (k = 0; k < unitCount; k++) {
            if (units[k].round <= 0) {
                for (r = 0; r < gridSize; r++)
                    for (c = 0; c < gridSize; c++)
                        units[k].grid[r][c] = -1;
                continue;
            }
            for (r = 0; r < gridSize; r++)
                for (c = 0; c < gridSize; c++)
                    units[k].grid[r][c] = -1;
            for (r = 0; r < mapRows; r++)
                for (c = 0; c < colCount; c++) {
                    d1 = (byte) (Math.abs(r - (units[k].def + 1)) + Math.abs(c - units[k].atk));
                    if (d1 > range)
                        continue;
                    cells[r][c].wrap = true;
                    units[k].grid[r - units[k].def - 1 + 5][c - units[k].atk + 5] = d1;
                }

        }

    }

    /**
     * Adds each living hero at most once, when any in-range cell of its window also has fired set.
     * The windows must already be filled by markUnitRanges with at least this range.
     */
    public void collectUnitsWithTargets(int range) {
        int startCol = 0;
        int startRow = 0;
        int k, r, c;
        byte d;
        boolean found;
        candidateCount = 0;
        for (k = 0; k < unitCount2; k++) {
            if (units2[k].unitId <= 0)
                continue;
            found = false;
            for (r = 0; r < mapRows; r++) {
                for (c = 0; c < colCount; c++) {
                    d = (byte) (Math.abs(r - (units2[k].gridY + 1)) + Math.abs(c - units2[k].gridX));
                    // The d > range test must come first. It is what keeps the window index in
                    // bounds.
                    if (d > range || units2[k].cells[r - units2[k].gridY - 1 + 5][c
                            - units2[k].gridX
                            + 5] < 0)
                        continue;
                    if (cells[r][c].fired) {
                        candidateIndices[candidateCount] = k;
                        candidateCount++;
                        found = true;
                        break;
                    }
                }

                if (found)
                    break;
            }

        }

    }

    public void collectBlocksWithTargets(int range) {
        int startCol = 0;
        int startRow = 0;
        int k, r, c;
        byte d;
        boolean found;
        candidateCount = 0;
        for (k = 0; k < unitCount; k++) {
            if (units[k].round <= 0)
                continue;
            found = false;
            for (r = 0; r < mapRows; r++) {
                for (c = 0; c < colCount; c++) {
                    d = (byte) (Math.abs(r - (units[k].def + 1)) + Math.abs(c - units[k].atk));
                    if (d > range
                            || units[k].grid[r - units[k].def - 1 + 5][c - units[k].atk + 5] < 0)
                        continue;
                    if (cells[r][c].fired) {
                        candidateIndices[candidateCount] = k;
                        candidateCount++;
                        found = true;
                        break;
                    }
                }

                if (found)
                    break;
            }

        }

    }

    /**
     * Here row is a cell row, unlike in collectUnitsInRange. actionCount2 becomes 2 only if some
     * hero covers the cell, and stays 0 otherwise.
     */
    public void collectAttackersOfCell(int range, int col, int row) {
        int startCol = 0;
        int startRow = 0;
        int k, r, c;
        byte d;
        boolean found;
        candidateCount = 0;
        actionCount2 = 0;
        for (k = 0; k < unitCount2; k++) {
            if (units2[k].unitId <= 0)
                continue;
            found = false;
            for (r = 0; r < mapRows; r++) {
                for (c = 0; c < colCount; c++) {
                    d = (byte) (Math.abs(r - (units2[k].gridY + 1)) + Math.abs(c - units2[k].gridX));
                    if (d > range || units2[k].cells[r - units2[k].gridY - 1 + 5][c
                            - units2[k].gridX
                            + 5] < 0)
                        continue;
                    if (r != row || c != col)
                        continue;
                    candidateIndices[candidateCount] = k;
                    candidateCount++;
                    found = true;
                    actionCount2 = 2;
                    break;
                }

                if (found)
                    break;
            }

        }

    }

    /**
     * Exchange sort by the active hero's per-candidate values, largest first. The order of equal
     * keys is not kept. It needs activeHero >= 0.
     */
    public void sortCandidatesByRange() {
        int startCol = 0;
        int i, j, k;
        for (i = 0; i < candidateCount - 1; i++)
            for (j = i + 1; j < candidateCount; j++)
                if (enemies[activeHero].cells[candidateIndices[i]] < enemies[activeHero].cells[candidateIndices[j]]) {
                    k = candidateIndices[i];
                    candidateIndices[i] = candidateIndices[j];
                    candidateIndices[j] = k;
                }

    }

    /**
     * Ascending by gold. The order of equal values is not kept.
     */
    public void sortCandidatesByUnitOrder() {
        int startCol = 0;
        int i, j, k;
        for (i = 0; i < candidateCount - 1; i++)
            for (j = i + 1; j < candidateCount; j++)
                if (units2[candidateIndices[i]].gold > units2[candidateIndices[j]].gold) {
                    k = candidateIndices[i];
                    candidateIndices[i] = candidateIndices[j];
                    candidateIndices[j] = k;
                }

    }

    /**
     * Ascending by extra. The order of equal values is not kept.
     */
    public void sortCandidatesByBlockOrder() {
        int startCol = 0;
        int i, j, k;
        for (i = 0; i < candidateCount - 1; i++)
            for (j = i + 1; j < candidateCount; j++)
                if (units[candidateIndices[i]].extra > units[candidateIndices[j]].extra) {
                    k = candidateIndices[i];
                    candidateIndices[i] = candidateIndices[j];
                    candidateIndices[j] = k;
                }

    }

    /**
     * Only the first candidate is used, so candidateCount must be at least 1. Distances are tried
     * from range down to 1, and the first fired cell in row-major order wins, so the farthest
     * reachable cell is chosen. Distance 0, the unit's own cell, is never picked.
     */
    public void findTargetForTower(int range) {
        int startMap = 0;
        int k, r, c;
        byte b;
        boolean found = false;
        for (k = range; k > 0; k--) {
            for (r = 0; r < mapRows; r++) {
                for (c = 0; c < colCount; c++) {
                    b = (byte) (Math.abs(r - (units2[candidateIndices[0]].gridY + 1))
                            + Math.abs(c - units2[candidateIndices[0]].gridX));
                    if (b > range || units2[candidateIndices[0]].cells[r
                            - units2[candidateIndices[0]].gridY - 1 + 5][c - units2[candidateIndices[0]].gridX
                            + 5] != k)
                        continue;
                    if (cells[r][c].fired) {
                        cursorX2 = c;
                        cursorY3 = r;
                        found = true;
                        break;
                    }
                }

                if (found)
                    break;
            }

            if (found)
                break;
        }

        // With no match the cursor stays where it was.
        if (!found) {
            cursorX2 = cursorCol;
            cursorY3 = cursorRow;
        }

    }

    public void findTargetForBlock(int range) {
        int startCol = 0;
        int r, c, l, k, m;
        boolean found = false;
        // The first non-negative index in this order is used. If all of them are negative, unit 0
        // is searched.
        k = 0;
        if (primaryTargetIndex >= 0)
            k = primaryTargetIndex;
        else if (magicTarget >= 0)
            k = magicTarget;
        else if (lastIndex >= 0)
            k = lastIndex;
        else if (activeIndex >= 0)
            k = activeIndex;
        else if (lastTarget >= 0)
            k = lastTarget;
        // Searches farthest first in the same way as findTargetForTower.
        for (m = range; m > 0; m--) {
            for (r = 0; r < mapRows; r++) {
                for (c = 0; c < colCount; c++) {
                    l = (byte) (Math.abs(r - (units[k].def + 1)) + Math.abs(c - units[k].atk));
                    if (l > range || units[k].grid[r - units[k].def - 1 + 5][c - units[k].atk + 5] != m)
                        continue;
                    if (cells[r][c].fired) {
                        cursorX2 = c;
                        cursorY3 = r;
                        found = true;
                        break;
                    }
                }

                if (found)
                    break;
            }

            if (found)
                break;
        }

        if (!found) {
            cursorX2 = cursorCol;
            cursorY3 = cursorRow;
        }

    }

    // method to set the flags for the movement
    public void applyTerrainRestrictions() {
        int i, j;

        for (i = 0; i < mapRows; i++)
            for (j = 0; j < colCount; j++) {
                if (activeUnit >= 0) {
                    if ((units2[activeUnit].zone != 1)
                            && ((cells[i][j].speed >= 62) && (cells[i][j].speed <= 72)
                                    && cells[i][j].speed != 63 ||
                                    (cells[i][j].speed >= 74) && (cells[i][j].speed <= 78)
                                    || (cells[i][j].speed >= 80) && (cells[i][j].speed <= 82)
                                    || (cells[i][j].speed >= 86) && (cells[i][j].speed <= 87))) {
                        cells[i][j].fired = false;
                        cells[i][j].enabled = false;
                    }
                    // Same as the rule above, but 61 is also excluded.
                    if (units2[activeUnit].zone == 1)
                        if ((cells[i][j].speed >= 61) && (cells[i][j].speed <= 72)
                                && cells[i][j].speed != 63 ||
                                (cells[i][j].speed >= 74) && (cells[i][j].speed <= 78)
                                || (cells[i][j].speed >= 80) && (cells[i][j].speed <= 82)
                                || (cells[i][j].speed >= 86) && (cells[i][j].speed <= 87)) {
                            cells[i][j].fired = false;
                            cells[i][j].enabled = false;
                        }
                }
                if (activeEnemy >= 0) {
                    if ((units[activeEnemy].quota != 1) && (units[activeEnemy].quota != 8) && ((cells[i][j].speed >= 62) && (cells[i][j].speed <= 72)
                            && cells[i][j].speed != 63 ||
                            (cells[i][j].speed >= 74) && (cells[i][j].speed <= 78)
                            || (cells[i][j].speed >= 80) && (cells[i][j].speed <= 82)
                            || (cells[i][j].speed >= 86) && (cells[i][j].speed <= 87))) {
                        cells[i][j].fired = false;
                        cells[i][j].enabled = false;
                    }
                    if ((units[activeEnemy].quota == 1))
                        if ((cells[i][j].speed >= 61) && (cells[i][j].speed <= 72)
                                && cells[i][j].speed != 63 ||
                                (cells[i][j].speed >= 74) && (cells[i][j].speed <= 78)
                                || (cells[i][j].speed >= 80) && (cells[i][j].speed <= 82)
                                || (cells[i][j].speed >= 86) && (cells[i][j].speed <= 87)) {
                            cells[i][j].fired = false;
                            cells[i][j].enabled = false;
                        }
                    // Differs from the general set only in that 78 is left passable.
                    if (units[activeEnemy].quota == 8)
                        if ((cells[i][j].speed >= 62) && (cells[i][j].speed <= 72)
                                && cells[i][j].speed != 63 ||
                                (cells[i][j].speed >= 74) && (cells[i][j].speed <= 77)
                                || (cells[i][j].speed >= 80) && (cells[i][j].speed <= 82)
                                || (cells[i][j].speed >= 86) && (cells[i][j].speed <= 87)) {
                            cells[i][j].fired = false;
                            cells[i][j].enabled = false;
                        }
                }
                if (activeHero >= 0) {
                    if ((enemies[activeHero].battleId == 12) || (enemies[activeHero].battleId == 15)
                            || (enemies[activeHero].battleId == 17))
                        if ((cells[i][j].speed >= 62) && (cells[i][j].speed <= 72)
                                && cells[i][j].speed != 63 ||
                                (cells[i][j].speed == 74) || (cells[i][j].speed == 78)
                                || (cells[i][j].speed >= 80) && (cells[i][j].speed <= 82)
                                || (cells[i][j].speed >= 86) && (cells[i][j].speed <= 87)) {
                            cells[i][j].fired = false;
                            cells[i][j].enabled = false;
                        }
                    if ((enemies[activeHero].battleId == 16))
                        if ((cells[i][j].speed >= 62) && (cells[i][j].speed <= 72)
                                && cells[i][j].speed != 63 ||
                                (cells[i][j].speed == 74) || (cells[i][j].speed == 76)
                                || (cells[i][j].speed == 77)
                                || (cells[i][j].speed == 78) || (cells[i][j].speed >= 80)
                                        && (cells[i][j].speed <= 82)
                                || (cells[i][j].speed >= 86) && (cells[i][j].speed <= 87)) {
                            cells[i][j].fired = false;
                            cells[i][j].enabled = false;
                        }
                    if ((enemies[activeHero].battleId == 14))
                        if ((cells[i][j].speed >= 62) && (cells[i][j].speed <= 72)
                                && cells[i][j].speed != 63 ||
                                (cells[i][j].speed == 74) || (cells[i][j].speed == 78)
                                || (cells[i][j].speed >= 80) && (cells[i][j].speed <= 82)) {
                            cells[i][j].fired = false;
                            cells[i][j].enabled = false;
                        }
                    // Only 74 and 78 are excluded here.
                    if ((enemies[activeHero].battleId == 11) || (enemies[activeHero].battleId == 13))
                        if ((cells[i][j].speed == 74) || (cells[i][j].speed == 78)) {
                            cells[i][j].fired = false;
                            cells[i][j].enabled = false;
                        }
                }
            }

    }
}

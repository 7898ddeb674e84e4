import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Battle map canvas. Cells are indexed [row][col], and a unit's stored row sits one above its
 * cell, so gridY, def or startY maps to cell row value + 1.
 */
public class BattleCanvas extends Canvas {
    public static final int DEFAULT_SPEED = 3;
    public static final int NO_SELECTION = -99;

    int downFlag = 0;
    int actionCount = 0;
    int holdUp = 0;
    int holdDown = 0;
    int fireHeld = 0;
    int aimFlag = 0;
    int downPressed = 0;
    int leftPressed = 0;
    int selectFlag = 0;
    int emptySlots = 0;
    int hoverIndex = 0;
    int lineHeight = font.getHeight();
    Image cursorImage5;
    int actionState = 0;
    int cursorCol = 0;
    int cursorRow = 0;
    /**
     * A value of -1 means no mover of that kind is selected. markTerrainBlocked and the reach
     * passes apply their per-mover rules only when the index is 0 or more.
     */
    int activeUnit = -1;
    int activeHero = -1;
    int activeEnemy = -1;
    Animation cells[][];
    int mapRows;
    int colCount;
    int monsterCount = 0;
    int pageIndex3 = 0;
    int attackerCount = 0;
    int attackerCount2 = 0;
    int effectIndex = 0;
    /**
     * Only the first pageIndex3, attackerCount and attackerCount2 entries of these three arrays
     * are read.
     */
    int blockIndices[] = new int[30];
    int cardIndices[] = new int[30];
    int enemyIds[] = new int[30];
    /**
     * frontierRows holds the column and frontierCols the row of each queued cell. Values are cast
     * to byte, so coordinates must stay within 0..127, and one pass can queue at most 150 cells.
     */
    byte frontierRows[] = new byte[150];
    byte frontierCols[] = new byte[150];
    byte nextRows[] = new byte[150];
    byte mapData[] = new byte[150];
    /**
     * Only the first targetCount entries are valid. At most 40 targets fit.
     */
    int targetCols[] = new int[40];
    int targetRows[] = new int[40];
    int targetCount = 0;
    int cursorX2 = 0;
    int cursorY3 = 0;
    int turnCounter = 0;
    boolean waiting = false;
    int counter = 0;
    Weapon weapons[] = null;
    Armor armors[] = null;
    Gear accessories[] = null;
    Gear charms[] = null;
    int menuState = 0;
    int dialogState = 0;
    int mode;
    int menuIndex = 1;
    int menuPage = 1;
    int actionCount2 = 0;
    int phase = 0;
    boolean paused = false;
    int tick = 0;
    int holdTicks = 0;
    Troop units[];
    Enemy enemies[];
    Unit units2[];

    /**
     * Sets busy on blocking terrain, then clears it again for tiles the active mover may cross.
     * The caller must have reset busy first, because this method never clears a tile it does not
     * reopen.
     */
    public void markTerrainBlocked() {
        // Tile types that block movement; some are then opened again for the moving unit's kind.
        for (int rowIdx = 0; rowIdx < mapRows; rowIdx++) {
            for (int colIdx = 0; colIdx < colCount; colIdx++) {
                // Tile codes 63, 73, 79 and 83..85 are never blocked here, and neither is anything
                // below 61 or above 87.
                if (cells[rowIdx][colIdx].speed >= 61 && cells[rowIdx][colIdx].speed <= 72 && cells[rowIdx][colIdx].speed != 63 || cells[rowIdx][colIdx].speed >= 74 && cells[rowIdx][colIdx].speed <= 78
                    || cells[rowIdx][colIdx].speed >= 80 && cells[rowIdx][colIdx].speed <= 82 || cells[rowIdx][colIdx].speed >= 86 && cells[rowIdx][colIdx].speed <= 87) {
                    cells[rowIdx][colIdx].busy = true;
                }
            }
        }
        // Each active index is checked on its own, so when several are set, the reopened tiles add
        // up.
        for (int rowIdx = 0; rowIdx < mapRows; rowIdx++) {
            for (int colIdx = 0; colIdx < colCount; colIdx++) {
                if (activeUnit >= 0) {
                    if (units2[activeUnit].zone != 1 && cells[rowIdx][colIdx].speed == 61) {
                        cells[rowIdx][colIdx].busy = false;
                    }
                    if (units2[activeUnit].zone == 8 && cells[rowIdx][colIdx].speed == 78) {
                        cells[rowIdx][colIdx].busy = false;
                    }
                }
                if (activeHero >= 0) {
                    if (enemies[activeHero].battleId == 14 && (cells[rowIdx][colIdx].speed == 61 || cells[rowIdx][colIdx].speed == 75 || cells[rowIdx][colIdx].speed == 76 || cells[rowIdx][colIdx].speed == 77 || cells[rowIdx][colIdx].speed == 86 || cells[rowIdx][colIdx].speed == 87)) {
                        cells[rowIdx][colIdx].busy = false;
                    }
                    if ((enemies[activeHero].battleId == 15 || enemies[activeHero].battleId == 17) && (cells[rowIdx][colIdx].speed == 75 || cells[rowIdx][colIdx].speed == 76 || cells[rowIdx][colIdx].speed == 77)) {
                        cells[rowIdx][colIdx].busy = false;
                    }
                    if (enemies[activeHero].battleId == 12 && (cells[rowIdx][colIdx].speed == 61 || cells[rowIdx][colIdx].speed == 75 || cells[rowIdx][colIdx].speed == 76 || cells[rowIdx][colIdx].speed == 77)) {
                        cells[rowIdx][colIdx].busy = false;
                    }
                    if ((enemies[activeHero].battleId == 11 || enemies[activeHero].battleId == 13) && (cells[rowIdx][colIdx].speed == 61 || cells[rowIdx][colIdx].speed == 75 || cells[rowIdx][colIdx].speed == 76 || cells[rowIdx][colIdx].speed == 77)) {
                        cells[rowIdx][colIdx].busy = false;
                    }
                }
                if (activeEnemy >= 0) {
                    if (units[activeEnemy].quota != 1 && cells[rowIdx][colIdx].speed == 61) {
                        cells[rowIdx][colIdx].busy = false;
                    }
                    if (units[activeEnemy].quota == 8 && cells[rowIdx][colIdx].speed == 78) {
                        cells[rowIdx][colIdx].busy = false;
                    }
                    if ((units[activeEnemy].quota == 9 || units[activeEnemy].quota == 10) && (cells[rowIdx][colIdx].speed == 76 || cells[rowIdx][colIdx].speed == 77)) {
                        cells[rowIdx][colIdx].busy = false;
                    }
                }
            }
        }
    }

    /**
     * Flood-fills movement reach from (col, row) for up to `iterations` steps. It leaves the step
     * count in each cell's index and fills targetCols/targetRows with free cells reached on the
     * last step. This variant leaves activeEnemy's own cell unoccupied.
     */
    public void computeReachOdd(int maxSteps, int iterations, int col, int row) {
        for (int rowIdx = 0; rowIdx < mapRows; rowIdx++) {
            for (int colIdx = 0; colIdx < colCount; colIdx++) {
                cells[rowIdx][colIdx].fired = false;
                cells[rowIdx][colIdx].enabled = false;
                cells[rowIdx][colIdx].ok = false;
                cells[rowIdx][colIdx].busy = false;
                cells[rowIdx][colIdx].hit = false;
                cells[rowIdx][colIdx].skip = false;
                cells[rowIdx][colIdx].scroll = false;
                cells[rowIdx][colIdx].initialized = false;
                cells[rowIdx][colIdx].index = 0;
                // Marks the four cells next to units2[turnCounter]. expandReach uses them to stop
                // on the last step.
                if (Math.abs(rowIdx - (units2[turnCounter].gridY + 1)) + Math.abs(colIdx - units2[turnCounter].gridX) == 1) {
                    cells[rowIdx][colIdx].scroll = true;
                }
            }
        }

        collectUnitsInRange(maxSteps + 1, col, row);
        collectNearbyBuildings(maxSteps + 1, col, row);
        collectTowersInRange(maxSteps + 1, col, row);
        // Each live units2 member blocks its own cell and its four neighbours (ok), so the flood
        // can neither enter nor pass next to it. Its own cell is also marked occupied.
        for (int idx = 0; idx < attackerCount2; idx++) {
            if (units2[enemyIds[idx]].unitId > 0) {
                if (units2[enemyIds[idx]].gridY + 1 + 1 < mapRows) {
                    cells[units2[enemyIds[idx]].gridY + 1 + 1][units2[enemyIds[idx]].gridX].ok = true;
                }
                if (units2[enemyIds[idx]].gridX + 1 < colCount) {
                    cells[units2[enemyIds[idx]].gridY + 1][units2[enemyIds[idx]].gridX + 1].ok = true;
                }
                if (units2[enemyIds[idx]].gridY + 1 - 1 >= 0) {
                    cells[units2[enemyIds[idx]].gridY + 1 - 1][units2[enemyIds[idx]].gridX].ok = true;
                }
                if (units2[enemyIds[idx]].gridX - 1 >= 0) {
                    cells[units2[enemyIds[idx]].gridY + 1][units2[enemyIds[idx]].gridX - 1].ok = true;
                }
                cells[units2[enemyIds[idx]].gridY + 1][units2[enemyIds[idx]].gridX].ok = true;
                cells[units2[enemyIds[idx]].gridY + 1][units2[enemyIds[idx]].gridX].enabled = false;
                cells[units2[enemyIds[idx]].gridY + 1][units2[enemyIds[idx]].gridX].initialized = true;
            }
        }
        // The mover's own cell is not marked occupied, so its start is not treated as taken.
        for (int idx = 0; idx < pageIndex3; idx++) {
            if (blockIndices[idx] != activeEnemy) {
                cells[units[blockIndices[idx]].def + 1][units[blockIndices[idx]].atk].initialized = true;
            }
        }
        for (int idx = 0; idx < attackerCount; idx++) {
            cells[enemies[cardIndices[idx]].startY + 1][enemies[cardIndices[idx]].startX].initialized = true;
        }

        // This must come after the reset above, which cleared busy on every cell.
        markTerrainBlocked();

        effectIndex = 0;
        actionCount2 = 0;
        // Seeds the frontier from the start cell. Before any step is taken, the start and its four
        // neighbours are queued.
        expandReach(maxSteps, 0, col, row + 1, col, row + 1);
        int savedEffectIndex = effectIndex;
        targetCount = 0;
        for (int iter = 0; iter < iterations; iter++) {
            int frontierSize = effectIndex;
            effectIndex = 0;
            // The frontier is copied out because expandReach rewrites frontierRows/frontierCols
            // from index 0 while this layer is still being read.
            for (int k = 0; k < frontierSize; k++) {
                nextRows[k] = frontierRows[k];
                mapData[k] = frontierCols[k];
            }
            for (int k = 0; k < frontierSize; k++) {
                // A cell already expanded (skip), next to a unit (ok) or on blocked terrain (busy)
                // gets no step count and is not expanded.
                if (!cells[mapData[k]][nextRows[k]].skip && !cells[mapData[k]][nextRows[k]].ok && !cells[mapData[k]][nextRows[k]].busy) {
                    cells[mapData[k]][nextRows[k]].index = iter + 1;
                    // Only cells reached on the final step become targets, and occupied cells are
                    // left out. For example, with iterations 3, a free cell first reached on step
                    // 3 is listed.
                    if (cells[mapData[k]][nextRows[k]].index == iterations && !cells[mapData[k]][nextRows[k]].initialized) {
                        targetCols[targetCount] = nextRows[k];
                        targetRows[targetCount] = mapData[k];
                        targetCount++;
                    }
                    // The last layer is only scored, not expanded, so the flood never goes past
                    // `iterations` steps.
                    if (iter < iterations - 1) {
                        expandReach(maxSteps, iter, nextRows[k], mapData[k], col, row);
                    }
                }
            }
            // When expandReach found a wrap tile (actionCount2 == 2), the flood stops one layer
            // before maxSteps.
            if (actionCount2 == 2 && iter == maxSteps - 2) {
                break;
            }
        }
        // The start cell gets index -1. This makes it sort ahead of every real step in
        // collectPathNeighbors.
        cells[row + 1][col].index = -1;
        for (int idx = 0; idx < pageIndex3; idx++) {
            if (blockIndices[idx] != activeEnemy) {
                cells[units[blockIndices[idx]].def + 1][units[blockIndices[idx]].atk].fired = false;
            }
        }
        for (int idx = 0; idx < attackerCount; idx++) {
            cells[enemies[cardIndices[idx]].startY + 1][enemies[cardIndices[idx]].startX].fired = false;
        }
        for (int idx = 0; idx < attackerCount2; idx++) {
            cells[units2[enemyIds[idx]].gridY + 1][units2[enemyIds[idx]].gridX].fired = false;
        }
        refreshReachMarks();
    }

    /**
     * Same flood as computeReachOdd, except that here activeHero's own cell among the enemies
     * stays unoccupied and every troop cell is marked occupied.
     */
    public void computeReachEven(int maxSteps, int iterations, int col, int row) {
        for (int rowIdx = 0; rowIdx < mapRows; rowIdx++) {
            for (int colIdx = 0; colIdx < colCount; colIdx++) {
                cells[rowIdx][colIdx].fired = false;
                cells[rowIdx][colIdx].enabled = false;
                cells[rowIdx][colIdx].busy = false;
                cells[rowIdx][colIdx].ok = false;
                cells[rowIdx][colIdx].hit = false;
                cells[rowIdx][colIdx].skip = false;
                cells[rowIdx][colIdx].scroll = false;
                cells[rowIdx][colIdx].initialized = false;
                cells[rowIdx][colIdx].index = 0;
                if (Math.abs(rowIdx - (units2[turnCounter].gridY + 1)) + Math.abs(colIdx - units2[turnCounter].gridX) == 1) {
                    cells[rowIdx][colIdx].scroll = true;
                }
            }
        }

        collectUnitsInRange(maxSteps + 1, col, row);
        collectNearbyBuildings(maxSteps + 1, col, row);
        collectTowersInRange(maxSteps + 1, col, row);
        for (int idx = 0; idx < attackerCount2; idx++) {
            if (units2[enemyIds[idx]].unitId > 0) {
                if (units2[enemyIds[idx]].gridY + 1 + 1 < mapRows) {
                    cells[units2[enemyIds[idx]].gridY + 1 + 1][units2[enemyIds[idx]].gridX].ok = true;
                }
                if (units2[enemyIds[idx]].gridX + 1 < colCount) {
                    cells[units2[enemyIds[idx]].gridY + 1][units2[enemyIds[idx]].gridX + 1].ok = true;
                }
                if (units2[enemyIds[idx]].gridY + 1 - 1 >= 0) {
                    cells[units2[enemyIds[idx]].gridY + 1 - 1][units2[enemyIds[idx]].gridX].ok = true;
                }
                if (units2[enemyIds[idx]].gridX - 1 >= 0) {
                    cells[units2[enemyIds[idx]].gridY + 1][units2[enemyIds[idx]].gridX - 1].ok = true;
                }
                cells[units2[enemyIds[idx]].gridY + 1][units2[enemyIds[idx]].gridX].ok = true;
                cells[units2[enemyIds[idx]].gridY + 1][units2[enemyIds[idx]].gridX].enabled = false;
                cells[units2[enemyIds[idx]].gridY + 1][units2[enemyIds[idx]].gridX].initialized = true;
            }
        }
        for (int idx = 0; idx < pageIndex3; idx++) {
            cells[units[blockIndices[idx]].def + 1][units[blockIndices[idx]].atk].initialized = true;
        }
        for (int idx = 0; idx < attackerCount; idx++) {
            if (cardIndices[idx] != activeHero) {
                cells[enemies[cardIndices[idx]].startY + 1][enemies[cardIndices[idx]].startX].initialized = true;
            }
        }

        markTerrainBlocked();

        effectIndex = 0;
        actionCount2 = 0;
        expandReach(maxSteps, 0, col, row + 1, col, row + 1);
        int savedEffectIndex = effectIndex;
        targetCount = 0;
        for (int iter = 0; iter < iterations; iter++) {
            int frontierSize = effectIndex;
            effectIndex = 0;
            for (int k = 0; k < frontierSize; k++) {
                nextRows[k] = frontierRows[k];
                mapData[k] = frontierCols[k];
            }
            for (int k = 0; k < frontierSize; k++) {
                if (!cells[mapData[k]][nextRows[k]].skip && !cells[mapData[k]][nextRows[k]].ok && !cells[mapData[k]][nextRows[k]].busy) {
                    cells[mapData[k]][nextRows[k]].index = iter + 1;
                    if (cells[mapData[k]][nextRows[k]].index == iterations && !cells[mapData[k]][nextRows[k]].initialized) {
                        targetCols[targetCount] = nextRows[k];
                        targetRows[targetCount] = mapData[k];
                        targetCount++;
                    }
                    if (iter < iterations - 1) {
                        expandReach(maxSteps, iter, nextRows[k], mapData[k], col, row);
                    }
                }
            }
            if (actionCount2 == 2 && iter == maxSteps - 2) {
                break;
            }
        }
        cells[row + 1][col].index = -1;
        for (int idx = 0; idx < pageIndex3; idx++) {
            cells[units[blockIndices[idx]].def + 1][units[blockIndices[idx]].atk].fired = false;
        }
        for (int idx = 0; idx < attackerCount2; idx++) {
            cells[units2[enemyIds[idx]].gridY + 1][units2[enemyIds[idx]].gridX].fired = false;
        }
        for (int idx = 0; idx < attackerCount; idx++) {
            if (cardIndices[idx] != activeHero) {
                cells[enemies[cardIndices[idx]].startY + 1][enemies[cardIndices[idx]].startX].fired = false;
            }
        }
        refreshReachMarks();
    }

    /**
     * Queues (srcCol, srcRow) and each orthogonal neighbour not yet fired, and marks them enabled
     * and hit. Note that the source itself lies at distance 0 and is queued too.
     */
    public void expandReach(int maxSteps, int step, int srcCol, int srcRow, int dstCol, int dstRow) {
        for (int rowIdx = 0; rowIdx < mapRows; rowIdx++) {
            for (int colIdx = 0; colIdx < colCount; colIdx++) {
                cells[srcRow][srcCol].skip = true;
                if (Math.abs(rowIdx - srcRow) + Math.abs(colIdx - srcCol) <= 1 && !cells[rowIdx][colIdx].fired) {
                    cells[rowIdx][colIdx].enabled = true;
                    cells[rowIdx][colIdx].hit = true;
                    frontierRows[effectIndex] = (byte)colIdx;
                    frontierCols[effectIndex] = (byte)rowIdx;
                    effectIndex++;

                    // Before the last step, queued cells are fired so they are not queued again,
                    // and an open, unoccupied wrap tile sets actionCount2 to 2. On the last step,
                    // the first open cell next to the turn unit sets actionCount2 to 1 and records
                    // it in cursorX2/cursorY3, unless a wrap tile was already found.
                    if (step < maxSteps - 1) {
                        cells[rowIdx][colIdx].fired = true;
                        if (cells[rowIdx][colIdx].wrap && !cells[rowIdx][colIdx].busy && !cells[rowIdx][colIdx].initialized) {
                            actionCount2 = 2;
                        }
                    } else if (actionCount2 != 2 && cells[rowIdx][colIdx].scroll && !cells[rowIdx][colIdx].busy && !cells[rowIdx][colIdx].initialized) {
                        actionCount2 = 1;
                        cursorX2 = colIdx;
                        cursorY3 = rowIdx;
                        break;
                    }
                }
            }
        }
    }

    public void onIdle() {
    }

    public void computeVisibleRange(int range, int col, int row, int width, int height) {
        int fromCol = 0;
        int toRow = 0;
        int fromRow = 0;
        int toCol = 0;
        if (cursorCol - 8 > 0) {
            int left = cursorCol - 8;
        } else {
            int left = 0;
        }
        if (cursorRow - 8 > 0) {
            int top = cursorRow - 8;
        } else {
            int top = 0;
        }
        int firstCol;
        if (cursorCol + 8 < colCount) {
            firstCol = cursorCol - 8;
        } else {
            firstCol = colCount;
        }
        int firstRow;
        if (cursorRow - 8 < mapRows) {
            firstRow = cursorRow - 8;
        } else {
            firstRow = mapRows;
        }
        // The loops have no body.
        for (int rowIdx = firstRow; rowIdx < toRow; rowIdx++) {
            for (int colIdx = firstCol; colIdx < toCol; colIdx++) {
            }
        }
    }

    /**
     * Gathers the reached orthogonal neighbours of (col, row) into the frontier arrays. Only cells
     * with a nonzero index count, which includes the start cell at -1. At most four cells are
     * gathered, so the exchange sort below stays cheap.
     */
    public void collectNeighbors(int col, int row) {
        effectIndex = 0;
        int found = 0;
        for (int rowIdx = 0; rowIdx < mapRows; rowIdx++) {
            for (int colIdx = 0; colIdx < colCount; colIdx++) {
                // The distance must be exactly 1, so the cell itself is never included.
                if (Math.abs(rowIdx - row) + Math.abs(colIdx - col) == 1 && cells[rowIdx][colIdx].enabled && cells[rowIdx][colIdx].index != 0) {
                    frontierRows[effectIndex] = (byte)colIdx;
                    frontierCols[effectIndex] = (byte)rowIdx;
                    effectIndex++;
                }
            }
        }
        int pass = 0;
        // Sort the neighbours by step count, nearest first.
        for (int first = 0; first < effectIndex - 1; first++) {
            for (int second = first + 1; second < effectIndex; second++) {
                if (cells[frontierCols[first]][frontierRows[first]].index > cells[frontierCols[second]][frontierRows[second]].index) {
                    byte swapCol = frontierRows[first];
                    frontierRows[first] = frontierRows[second];
                    frontierRows[second] = swapCol;
                    byte swapRow = frontierCols[first];
                    frontierCols[first] = frontierCols[second];
                    frontierCols[second] = swapRow;
                }
            }
        }
    }

    /**
     * Marks a diamond of Manhattan radius `range` around the unit's cell (row + 1), clipped to the
     * map.
     */
    public void markAttackRange(int range, int col, int row) {
        for (int rowIdx = 0; rowIdx < mapRows; rowIdx++) {
            for (int colIdx = 0; colIdx < colCount; colIdx++) {
                cells[rowIdx][colIdx].inRange = false;
                cells[rowIdx][colIdx].highlighted = false;
            }
        }
        for (int rowIdx = 0; rowIdx < mapRows; rowIdx++) {
            for (int colIdx = 0; colIdx < colCount; colIdx++) {
                // For example, range 2 away from the edges marks 1 + 4 + 8 = 13 cells.
                if (Math.abs(rowIdx - (row + 1)) + Math.abs(colIdx - col) <= range) {
                    cells[rowIdx][colIdx].inRange = true;
                }
            }
        }
    }

    /**
     * Sets usable for one weapon from job or level. A type outside 1..9 leaves usable as it was.
     */
    public void updateWeaponUsable(int index, int job, int level) {
        if (weapons[index].type == 1) {
            if (job == 1) {
                weapons[index].usable = true;
            } else {
                weapons[index].usable = false;
            }
        }
        if (weapons[index].type == 2) {
            if (job == 6) {
                weapons[index].usable = true;
            } else {
                weapons[index].usable = false;
            }
        }
        if (weapons[index].type == 3) {
            if (job != 2 && job != 8) {
                weapons[index].usable = false;
            } else {
                weapons[index].usable = true;
            }
        }
        if (weapons[index].type == 4) {
            if (job == 3) {
                weapons[index].usable = true;
            } else {
                weapons[index].usable = false;
            }
        }
        if (weapons[index].type == 5) {
            if (job != 4 && job != 5) {
                weapons[index].usable = false;
            } else {
                weapons[index].usable = true;
            }
        }
        if (weapons[index].type == 6) {
            if (job == 7) {
                weapons[index].usable = true;
            } else {
                weapons[index].usable = false;
            }
        }
        // Types 7..9 ignore job and allow only level 3 or lower.
        if (weapons[index].type == 7) {
            if (level <= 3) {
                weapons[index].usable = true;
            } else {
                weapons[index].usable = false;
            }
        }
        if (weapons[index].type == 8) {
            if (level <= 3) {
                weapons[index].usable = true;
            } else {
                weapons[index].usable = false;
            }
        }
        if (weapons[index].type == 9) {
            if (level <= 3) {
                weapons[index].usable = true;
            } else {
                weapons[index].usable = false;
            }
        }
    }

    /**
     * Armor types 1 and 2 depend on job, 3 and 4 on level 3 or lower, and any other type leaves
     * usable unchanged.
     */
    public void updateArmorUsable(int index, int job, int level) {
        if (armors[index].type == 1) {
            if (job != 1 && job != 2 && job != 6) {
                armors[index].usable = false;
            } else {
                armors[index].usable = true;
            }
        }
        if (armors[index].type == 2) {
            if (job != 3 && job != 4 && job != 5 && job != 7) {
                armors[index].usable = false;
            } else {
                armors[index].usable = true;
            }
        }
        if (armors[index].type == 3) {
            if (level <= 3) {
                armors[index].usable = true;
            } else {
                armors[index].usable = false;
            }
        }
        if (armors[index].type == 4) {
            if (level <= 3) {
                armors[index].usable = true;
            } else {
                armors[index].usable = false;
            }
        }
    }

    /**
     * Accessory types 1 and 2 need level 3 or lower, type 5 needs level exactly 7, and types 3 and
     * 4 depend on job. Other types are left unchanged.
     */
    public void updateAccessoryUsable(int index, int job, int level) {
        if (accessories[index].type == 1) {
            if (level <= 3) {
                accessories[index].usable = true;
            } else {
                accessories[index].usable = false;
            }
        }
        if (accessories[index].type == 2) {
            if (level <= 3) {
                accessories[index].usable = true;
            } else {
                accessories[index].usable = false;
            }
        }
        if (accessories[index].type == 5) {
            if (level == 7) {
                accessories[index].usable = true;
            } else {
                accessories[index].usable = false;
            }
        }
        if (accessories[index].type == 3) {
            if (job != 1 && job != 2 && job != 6 && job != 8) {
                accessories[index].usable = false;
            } else {
                accessories[index].usable = true;
            }
        }
        if (accessories[index].type == 4) {
            if (job != 3 && job != 4 && job != 5 && job != 7) {
                accessories[index].usable = false;
            } else {
                accessories[index].usable = true;
            }
        }
    }

    /**
     * Charm types 1..5 depend on job and 6..8 on level 3 or lower. Other types are left unchanged.
     */
    public void updateCharmUsable(int index, int job, int level) {
        if (charms[index].type == 1) {
            if (job == 1) {
                charms[index].usable = true;
            } else {
                charms[index].usable = false;
            }
        }
        if (charms[index].type == 2) {
            if (job == 7) {
                charms[index].usable = true;
            } else {
                charms[index].usable = false;
            }
        }
        if (charms[index].type == 3) {
            if (job != 3 && job != 4 && job != 5) {
                charms[index].usable = false;
            } else {
                charms[index].usable = true;
            }
        }
        if (charms[index].type == 4) {
            if (job == 2) {
                charms[index].usable = true;
            } else {
                charms[index].usable = false;
            }
        }
        if (charms[index].type == 5) {
            if (job != 6 && job != 1 && job != 7 && job != 8) {
                charms[index].usable = false;
            } else {
                charms[index].usable = true;
            }
        }
        if (charms[index].type == 6) {
            if (level <= 3) {
                charms[index].usable = true;
            } else {
                charms[index].usable = false;
            }
        }
        if (charms[index].type == 7) {
            if (level <= 3) {
                charms[index].usable = true;
            } else {
                charms[index].usable = false;
            }
        }
        if (charms[index].type == 8) {
            if (level <= 3) {
                charms[index].usable = true;
            } else {
                charms[index].usable = false;
            }
        }
    }

    public void updateCursor() {
        // A key held for more than two ticks keeps moving the cursor.
        if (holdUp != 1 && holdDown != 1 && downFlag != 1 && actionCount != 1) {
            holdTicks = 0;
        } else {
            holdTicks++;
        }
        // A press flag moves the cursor at once. A held key moves it from the third consecutive
        // held tick on, since holdTicks reaches 3 on that tick, and then moves it every tick after
        // that.
        if (aimFlag == 1 || holdUp == 1 && holdTicks > 2) {
            cursorRow--;
            if (cursorRow < 0) {
                cursorRow = 0;
            }
        }
        if (downPressed == 1 || holdDown == 1 && holdTicks > 2) {
            cursorRow++;
            if (cursorRow > mapRows - 1) {
                cursorRow = mapRows - 1;
            }
        }
        if (leftPressed == 1 || downFlag == 1 && holdTicks > 2) {
            cursorCol--;
            if (cursorCol < 0) {
                cursorCol = 0;
            }
        }
        if (selectFlag == 1 || actionCount == 1 && holdTicks > 2) {
            cursorCol++;
            if (cursorCol > colCount - 1) {
                cursorCol = colCount - 1;
            }
        }
        // Cursor info is refreshed only when no action, menu or dialog is open, but the view
        // always scrolls to the cursor.
        if (actionState == 0 && menuState == 0 && dialogState == 0) {
            updateCursorInfo();
        }
        scrollToCursor();
    }

    /**
     * Pressing up and down in the same tick cancels out.
     */
    public void scrollVertically(int pageCount, int first, int last) {
        if (aimFlag == 1) {
            menuIndex--;
        }
        if (downPressed == 1) {
            menuIndex++;
        }
        // Wrapping past either end of the list turns the page.
        if (menuIndex < first) {
            // The index wraps even on the first or last page. For example, with first 1 and last 5
            // on page 1, moving up from 1 goes to 5 and the page stays 1.
            menuIndex = last;
            if (menuPage > 1) {
                menuPage--;
            }
        }
        if (menuIndex > last) {
            menuIndex = first;
            if (menuPage < pageCount) {
                menuPage++;
            }
        }
    }

    /**
     * The index wraps within the page without turning it. Left and right turn the page, clamped to
     * 1..pageCount.
     */
    public void moveGridCursor(int pageCount, int first, int last) {
        if (aimFlag == 1) {
            menuIndex--;
        }
        if (downPressed == 1) {
            menuIndex++;
        }
        if (menuIndex < first) {
            menuIndex = last;
        }
        if (menuIndex > last) {
            menuIndex = first;
        }
        if (selectFlag == 1 && menuPage < pageCount) {
            menuPage++;
        }
        if (leftPressed == 1 && menuPage > 1) {
            menuPage--;
        }
    }

}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends Canvas {

    int screenWidth = 240;
    int screenHeight = 320;
    public static final int COMBAT_DELAY = 3;
    protected int facingMode = -3;
    UiScreen renderer;
    Image attackImage;
    Image highlightImage;
    MapCell[][] cells;
    int mapRows;
    int colCount;
    String introText = null;
    int selectedIndex = 0;
    int maxTurns = 6;
    /**
     * These are MIDP constants: FACE_PROPORTIONAL (32), STYLE_BOLD (1) and SIZE_SMALL (8).
     */
    Font font = Font.getFont(32, 1, 8);
    int actionState = 0;
    int cameraX = 0;
    int cameraY = 0;
    int cursorCol = 0;
    int cursorRow = 0;
    int menuCursor = 0;
    int cellSize = 22;
    int heroIndex = -1;
    int enemyIndex = -1;
    int allyIndex = -1;
    int subState = 0;
    int lineHeight = fontHeight + 1;
    int menuX = 0;
    int stepCounter = 0;
    int[] workValues = new int[30];
    // Stored movement path, walked from the end back to index 0
    byte[] pathCols = new byte[15];
    /**
     * These hold map rows, and a unit standing on entry i has row pathRows[i] - 1. Both arrays cap
     * a path at 15 entries.
     */
    byte[] pathRows = new byte[15];
    /**
     * The candidate arrays hold at most 40 cells. candidateCount says how many of them are in use.
     */
    int[] candidateCols = new int[40];
    int[] candidateRows = new int[40];
    int[] candidateDistances = new int[40];
    int candidateCount = 0;
    int nearestCol = 0;
    int nearestRow = 0;
    boolean searchDone = false;
    Item[] items = null;
    int pathIndex = 0;
    int listWidth;
    int listHeight;
    int selectedRow = 1;
    int pageIndex = 1;
    int pageCount = 0;
    int warpTick = 0;
    int stepsTaken = 0;
    int menuMode = 0;
    int resultValue = 0;
    int itemCategory = 0;
    int itemIndex = 0;
    boolean moveDone = false;
    boolean enemyArrived = false;
    int frameCounter = 0;
    int animFrame = 0;
    int animTimer = 0;
    int gold = 1000;
    int warpCol = 0;
    int warpRow = 0;
    int blinkTick = 0;
    Ally[] allies;
    Enemy[] enemies;
    Hero[] heroes;

    // Moves the active hero one step along the stored path and updates its facing
    public void stepHeroAlongPath() {
        // pathIndex only counts down, so the walk runs from the last stored entry toward index 0.
        // Once it reaches 0 it stays there and moveDone is set, so later calls keep the hero on
        // entry 0.
        if (pathIndex > 0) {
            pathIndex--;
            stepsTaken++;
        } else {
            stepsTaken = 0;
            moveDone = true;
        }
        heroes[heroIndex].col = pathCols[pathIndex];
        // Unit rows are one less than map rows. Path rows are map rows, so 1 is taken off here,
        // and the range helpers add it back with row + 1. For example, a path row of 5 puts the
        // hero at row 4.
        heroes[heroIndex].row = pathRows[pathIndex] - 1;
        // Facing compares against the entry just left (pathIndex + 1). The guard skips the first
        // step. Finishing resets stepsTaken to 0, so the final call never turns the unit, and a
        // column that does not change leaves facing as it was.
        if (stepsTaken > 1) {
            if (heroes[heroIndex].col < pathCols[pathIndex + 1]) {
                heroes[heroIndex].facing = 0;
            }
            if (heroes[heroIndex].col > pathCols[pathIndex + 1]) {
                heroes[heroIndex].facing = 1;
            }
        }
    }

    // Moves the active ally along the path, limited by its move range
    public void stepAllyAlongPath() {
        // The range check runs before the increment. With a moveRange of 3 the index can therefore
        // fall four times before the walk ends.
        if (pathIndex > 0 && stepsTaken <= allies[allyIndex].moveRange) {
            pathIndex--;
            stepsTaken++;
        } else {
            stepsTaken = 0;
            moveDone = true;
        }
        // The blocked lookup uses the path row directly as the map row. When the cell is blocked
        // the ally keeps its current cell, but the path index and step count still advance.
        if (!cells[pathRows[pathIndex]][pathCols[pathIndex]].blocked) {
            allies[allyIndex].col = pathCols[pathIndex];
            allies[allyIndex].row = pathRows[pathIndex] - 1;
        }
        if (stepsTaken > 1) {
            if (allies[allyIndex].col < pathCols[pathIndex + 1]) {
                allies[allyIndex].facing = 0;
            }
            if (allies[allyIndex].col > pathCols[pathIndex + 1]) {
                allies[allyIndex].facing = 1;
            }
        }
    }

    // Jumps the active enemy to the warp cell first, then to the cursor cell
    public void advanceEnemyWarp() {
        // Tick 1 places the enemy on the warp cell and tick 5 on the cursor cell. Ticks 2 to 4 and
        // everything after 5 change nothing. Nothing here resets warpTick, so another warp needs
        // it set back below 1 first.
        warpTick++;
        if (warpTick == 1) {
            enemies[enemyIndex].col = warpCol;
            enemies[enemyIndex].row = warpRow - 1;
        }
        if (warpTick == 5) {
            enemies[enemyIndex].col = cursorCol;
            enemies[enemyIndex].row = cursorRow - 1;
            stepsTaken = 0;
        }
    }

    // Moves the active enemy along the path, limited by its move range
    public void stepEnemyAlongPath() {
        if (pathIndex > 0 && stepsTaken <= enemies[enemyIndex].moveRange) {
            pathIndex--;
            stepsTaken++;
            // enemyArrived always equals moveDone for this step. It is false while steps remain
            // and true on the call that ends the walk.
            enemyArrived = false;
        } else {
            stepsTaken = 0;
            moveDone = true;
            enemyArrived = true;
        }
        // Only move types 15 and 10 follow the path on the map. Other types keep their cell while
        // the index and counters still advance.
        if (enemies[enemyIndex].moveType == 15 || enemies[enemyIndex].moveType == 10) {
            enemies[enemyIndex].col = pathCols[pathIndex];
            enemies[enemyIndex].row = pathRows[pathIndex] - 1;
        }
        if (stepsTaken > 1) {
            if (enemies[enemyIndex].col < pathCols[pathIndex + 1]) {
                enemies[enemyIndex].facing = 0;
            }
            if (enemies[enemyIndex].col > pathCols[pathIndex + 1]) {
                enemies[enemyIndex].facing = 1;
            }
        }
    }

    public void drawMarkers(Graphics graphics, int range, int col, int row) {
        for (int r = 0; r < mapRows; r++) {
            for (int c = 0; c < colCount; c++) {
                // Rows are still drawn up to cellSize + 10 pixels above the top edge, while
                // columns are cut as soon as they are a full cell off the left side.
                if (r * cellSize - cameraY >= -cellSize - 10 && r * cellSize - cameraY < screenHeight
                        && c * cellSize - cameraX > -cellSize && c * cellSize - cameraX < screenWidth
                        && cells[r][c].highlighted) {
                    // Anchor 20 is Graphics.TOP | LEFT (16 + 4), so every cell image is placed by
                    // its top-left corner.
                    graphics.drawImage(highlightImage, c * cellSize - cameraX, r * cellSize - cameraY, 20);
                }
            }
        }
    }

    // Draws the path search state: visited cells with their distance, path cells, candidates and the chosen path
    public void drawPathDebug(Graphics graphics, int range, int col, int row, int minRange, int color) {
        // Draw order matters. Visited cells come first, then path cells painted over them, then
        // candidates, then the nearest cell in black, then the remaining path in green.
        for (int r = 0; r < mapRows; r++) {
            for (int c = 0; c < colCount; c++) {
                if (r * cellSize - cameraY >= -cellSize - 10 && r * cellSize - cameraY < screenHeight
                        && c * cellSize - cameraX > -cellSize && c * cellSize - cameraX < screenWidth) {
                    if (cells[r][c].visited) {
                        graphics.setColor(255, 100, 0);
                        graphics.fillRect(c * cellSize - cameraX, r * cellSize - cameraY, cellSize, cellSize);
                        graphics.setColor(0, 0, 0);
                        graphics.drawString(new StringBuffer().append("").append(cells[r][c].distance).toString(),
                                c * cellSize - cameraX, r * cellSize - cameraY, 20);
                    }
                    if (cells[r][c].onPath) {
                        graphics.setColor(255, 100, 255);
                        graphics.fillRect(c * cellSize - cameraX, r * cellSize - cameraY, cellSize, cellSize);
                    }
                }
            }
        }
        for (int n = 0; n < candidateCount; n++) {
            graphics.setColor(255, 255, 0);
            graphics.fillRect(candidateCols[n] * cellSize - cameraX, candidateRows[n] * cellSize - cameraY, cellSize,
                    cellSize);
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(nearestCol * cellSize - cameraX, nearestRow * cellSize - cameraY, cellSize, cellSize);
        // Only entries below pathIndex are drawn, so the entry the unit is standing on is left
        // out.
        for (int n = 0; n < pathIndex; n++) {
            graphics.setColor(0, 100, 0);
            graphics.fillRect(pathCols[n] * cellSize - cameraX, pathRows[n] * cellSize - cameraY, cellSize, cellSize);
        }
    }

    // Sorts the candidate cells by distance to (col, row + 1) and keeps the nearest one
    public void pickNearestCandidate(int col, int row) {
        // This is the Manhattan distance to the unit's map cell. For example, with a candidate at
        // col 3, row 7 and a unit at col 5, row 4 (map row 5), the distance is 2 + 2 = 4.
        for (int n = 0; n < candidateCount; n++) {
            candidateDistances[n] = Math.abs(candidateRows[n] - (row + 1)) + Math.abs(candidateCols[n] - col);
        }
        // The swaps keep col, row and distance together and sort in ascending order. Equal
        // distances may change order, so among ties the nearest cell is not fixed.
        for (int first = 0; first < candidateCount - 1; first++) {
            for (int second = first + 1; second < candidateCount; second++) {
                if (candidateDistances[second] < candidateDistances[first]) {
                    int tempCol = candidateCols[second];
                    candidateCols[second] = candidateCols[first];
                    candidateCols[first] = tempCol;
                    int tempRow = candidateRows[second];
                    candidateRows[second] = candidateRows[first];
                    candidateRows[first] = tempRow;
                    int tempDistance = candidateDistances[second];
                    candidateDistances[second] = candidateDistances[first];
                    candidateDistances[first] = tempDistance;
                }
            }
        }
        // With candidateCount 0 nothing is written, so the nearest cell takes whatever index 0
        // holds from an earlier search.
        nearestCol = candidateCols[0];
        nearestRow = candidateRows[0];
    }

    // Fills the cells at exactly the given distance
    public void fillRangeRing(Graphics graphics, int range, int col, int row) {
        for (int r = 0; r < mapRows; r++) {
            for (int c = 0; c < colCount; c++) {
                // Exactly equal to range gives a diamond outline. Range 2 away from the map edges
                // gives 8 cells. Unlike the highlight pass, these loops do not skip off-screen
                // cells.
                if (Math.abs(r - (row + 1)) + Math.abs(c - col) == range) {
                    graphics.setColor(255, 255, 0);
                    graphics.fillRect(c * cellSize - cameraX, r * cellSize - cameraY, cellSize, cellSize);
                }
            }
        }
    }

    // Outlines the cells at exactly the given distance
    public void outlineDiamond(Graphics graphics, int range, int col, int row) {
        for (int r = 0; r < mapRows; r++) {
            for (int c = 0; c < colCount; c++) {
                if (Math.abs(r - (row + 1)) + Math.abs(c - col) == range) {
                    graphics.setColor(255, 255, 0);
                    graphics.drawRect(c * cellSize - cameraX, r * cellSize - cameraY, cellSize, cellSize);
                }
            }
        }
    }

    // Outlines all cells within the given distance
    public void outlineRangeArea(Graphics graphics, int range, int col, int row) {
        for (int r = 0; r < mapRows; r++) {
            for (int c = 0; c < colCount; c++) {
                // Less than or equal to range fills the whole diamond. Range 2 gives 13 cells away
                // from the map edges.
                if (Math.abs(r - (row + 1)) + Math.abs(c - col) <= range) {
                    graphics.setColor(255, 255, 0);
                    graphics.drawRect(c * cellSize - cameraX, r * cellSize - cameraY, cellSize, cellSize);
                }
            }
        }
    }

    public void drawImageDiamond(Graphics graphics, int range, int col, int row, int color) {
        for (int r = 0; r < mapRows; r++) {
            for (int c = 0; c < colCount; c++) {
                if (Math.abs(r - (row + 1)) + Math.abs(c - col) == range) {
                    graphics.drawImage(attackImage, c * cellSize - cameraX, r * cellSize - cameraY, 20);
                }
            }
        }
    }

    public void drawImageRange(Graphics graphics, int range, int col, int row, int color) {
        for (int r = 0; r < mapRows; r++) {
            for (int c = 0; c < colCount; c++) {
                if (Math.abs(r - (row + 1)) + Math.abs(c - col) <= range) {
                    graphics.drawImage(attackImage, c * cellSize - cameraX, r * cellSize - cameraY, 20);
                }
            }
        }
    }

    public void fillRangeColor(Graphics graphics, int range, int col, int row, int color) {
        for (int r = 0; r < mapRows; r++) {
            for (int c = 0; c < colCount; c++) {
                if (Math.abs(r - (row + 1)) + Math.abs(c - col) <= range) {
                    // The single-int setColor takes a packed 0xRRGGBB value.
                    graphics.setColor(color);
                    graphics.fillRect(c * cellSize - cameraX, r * cellSize - cameraY, cellSize, cellSize);
                }
            }
        }
    }

    // Blinking cursor around the selected cell
    public void drawCursorFrame(Graphics graphics) {
        blinkTick++;
        // 1000 is a multiple of 10, so wrapping here does not break the 5-frame large / 5-frame
        // small blink rhythm.
        if (blinkTick == 1000) {
            blinkTick = 0;
        }
        graphics.setColor(248, 224, 56);
        if (blinkTick % 10 < 5) {
            // The frame sizes 24, 22, 18 and 16 are fixed pixels and do not follow cellSize. With
            // the 22-pixel cells the large frame overhangs by 2.
            graphics.drawRoundRect(cursorCol * cellSize - cameraX, cursorRow * cellSize - cameraY, 24, 24, 5, 5);
            graphics.drawRoundRect(cursorCol * cellSize - cameraX + 1, cursorRow * cellSize - cameraY + 1, 22, 22, 5, 5);
        } else {
            graphics.drawRoundRect(cursorCol * cellSize + 2 - cameraX, cursorRow * cellSize + 2 - cameraY, 18, 18, 5, 5);
            graphics.drawRoundRect(cursorCol * cellSize + 3 - cameraX, cursorRow * cellSize + 3 - cameraY, 16, 16, 5, 5);
        }
    }

    // Frame of a two-column name/price list
    public void drawPriceListFrame(Graphics graphics, int itemCount) {
        int columnChars = 10;
        int rowCount = 5;
        int inset = 1;
        // Widths are counted in multiples of one sample glyph, so the columns line up with the
        // header text in any font.
        listWidth = columnChars * font.stringWidth("\u653b");
        // Five rows are one header plus four items, which is why every page holds four entries.
        listHeight = rowCount * lineHeight;
        renderer.fillPanel(graphics, (screenWidth - listWidth) / 2 - 2, (screenHeight - listHeight) / 2, listWidth + 4,
                listHeight);
        // selectedRow is a screen row and row 0 is the header, so the bar starts at 1.
        drawSelectionBar(graphics, (screenWidth - listWidth) / 2 - 2,
                (screenHeight - listHeight) / 2 + lineHeight * selectedRow, listWidth + 4, lineHeight);
        renderer.drawFrame(graphics, (screenWidth - listWidth) / 2 - 2, (screenHeight - listHeight) / 2, listWidth + 4,
                listHeight);
        for (int line = 1; line < rowCount; line++) {
            graphics.drawLine((screenWidth - listWidth) / 2 - 2, (screenHeight - listHeight) / 2 + line * lineHeight,
                    (screenWidth - listWidth) / 2 - 2 + 4 + listWidth,
                    (screenHeight - listHeight) / 2 + line * lineHeight);
        }
        graphics.drawLine((screenWidth - listWidth) / 2 - 2 + 4 + 6 * font.stringWidth("\u653b"),
                (screenHeight - listHeight) / 2,
                (screenWidth - listWidth) / 2 - 2 + 4 + 6 * font.stringWidth("\u653b"),
                (screenHeight - listHeight) / 2 + listHeight);
        graphics.setColor(224, 143, 113);
        graphics.drawString("\u540d  \u79f0", (screenWidth - listWidth) / 2 + inset,
                (screenHeight - listHeight) / 2 + inset, 20);
        graphics.drawString("\u4ef7  \u683c", (screenWidth - listWidth) / 2 + inset + 7 * font.stringWidth("\u653b"),
                (screenHeight - listHeight) / 2 + inset, 20);
        // This is a ceiling division by 4. For example, 9 items give 8 / 4 + 1 = 3 pages. An empty
        // list gives -1 / 4 = 0 in Java, plus 1, so still 1 page.
        pageCount = (itemCount - 1) / 4 + 1;
    }

    // One row of the name/stat/price table; four rows per page
    public void drawShopRow(Graphics graphics, String name, int stat, int price, int slot) {
        int inset = 1;
        graphics.setColor(255, 219, 162);
        // Positions come from renderer.panelWidth and renderer.panelHeight, not listWidth, so
        // these rows line up with the table drawn by renderer.drawShopTable.
        graphics.drawString(new StringBuffer().append("").append(name).toString(),
                (screenWidth - renderer.panelWidth) / 2 + inset,
                (screenHeight - renderer.panelHeight) / 2 + inset + (slot % 4 + 1) * lineHeight, 20);
        graphics.drawString(new StringBuffer().append("").append(stat).toString(),
                (screenWidth - renderer.panelWidth) / 2 + inset + 4 * font.stringWidth("\u653b") + 6,
                (screenHeight - renderer.panelHeight) / 2 + inset + (slot % 4 + 1) * lineHeight, 20);
        graphics.drawString(new StringBuffer().append("").append(price).toString(),
                (screenWidth - renderer.panelWidth) / 2 + inset + 7 * font.stringWidth("\u653b") + 2,
                (screenHeight - renderer.panelHeight) / 2 + inset + (slot % 4 + 1) * lineHeight, 20);
    }

    // One row of the name/price list; four rows per page
    public void drawPriceRow(Graphics graphics, String name, int price, int slot) {
        int inset = 1;
        graphics.setColor(255, 219, 162);
        graphics.drawString(new StringBuffer().append("").append(name).toString(),
                (screenWidth - listWidth) / 2 + inset,
                (screenHeight - listHeight) / 2 + inset + (slot % 4 + 1) * lineHeight, 20);
        graphics.drawString(new StringBuffer().append("").append(price).toString(),
                (screenWidth - listWidth) / 2 + inset + 7 * font.stringWidth("\u653b"),
                (screenHeight - listHeight) / 2 + inset + (slot % 4 + 1) * lineHeight, 20);
    }

    public void drawWeaponList(Graphics graphics, Weapon[] weapons, int count, int priceDivisor) {
        renderer.drawShopTable(graphics, count);
        graphics.setColor(255, 219, 162);
        // != compares references, so the loop stops only at an entry holding that same literal
        // instance. Every entry before it is drawn.
        for (int n = 0; n < count && weapons[n].name != "\u672a\u88c5\u5907"; n++) {
            // Pages are numbered from 1. Entry n is on page n / 4 + 1, so entries 4 to 7 show on
            // page 2.
            if (n / 4 + 1 == pageIndex) {
                // The integer division rounds down. A price of 250 with a divisor of 2 shows 125,
                // and a divisor of 0 throws ArithmeticException.
                drawShopRow(graphics, weapons[n].name, weapons[n].attack, weapons[n].price / priceDivisor, n);
            }
        }
        // This pads the rest of the last page with red placeholders. For example, with 6 entries
        // and 2 pages, slots 6 and 7 are padded. It reads pageCount as it was last set.
        for (int n = count; n < pageCount * 4; n++) {
            if (n / 4 + 1 == pageIndex) {
                graphics.setColor(250, 0, 0);
                graphics.drawString("\u7a7a", (screenWidth - renderer.panelWidth) / 2 + 1,
                        (screenHeight - renderer.panelHeight) / 2 + 1 + (n % 4 + 1) * lineHeight, 20);
            }
        }
    }

    public void drawEquipmentList(Graphics graphics, Armor[] armors, int count, int priceDivisor) {
        renderer.drawShopTable(graphics, count);
        graphics.setColor(255, 219, 162);
        for (int n = 0; n < count && armors[n].name != "\u672a\u88c5\u5907"; n++) {
            if (n / 4 + 1 == pageIndex) {
                drawShopRow(graphics, armors[n].name, armors[n].defense, armors[n].price / priceDivisor, n);
            }
        }
        for (int n = count; n < pageCount * 4; n++) {
            if (n / 4 + 1 == pageIndex) {
                graphics.setColor(250, 0, 0);
                graphics.drawString("\u7a7a", (screenWidth - renderer.panelWidth) / 2 + 1,
                        (screenHeight - renderer.panelHeight) / 2 + 1 + (n % 4 + 1) * lineHeight, 20);
            }
        }
    }

    public void drawSpellList(Graphics graphics, Accessory[] accessories, int count, int priceDivisor) {
        // drawPriceListFrame sets pageCount for this list, so it must run before the padding loop
        // below.
        drawPriceListFrame(graphics, count);
        graphics.setColor(255, 219, 162);
        for (int n = 0; n < count && accessories[n].name != "\u672a\u88c5\u5907"; n++) {
            if (n / 4 + 1 == pageIndex) {
                drawPriceRow(graphics, accessories[n].name, accessories[n].price / priceDivisor, n);
            }
        }
        for (int n = count; n < pageCount * 4; n++) {
            if (n / 4 + 1 == pageIndex) {
                graphics.setColor(250, 0, 0);
                graphics.drawString("\u7a7a", (screenWidth - listWidth) / 2 + 1,
                        (screenHeight - listHeight) / 2 + 1 + (n % 4 + 1) * lineHeight, 20);
            }
        }
    }

    public void drawSpellListPaged(Graphics graphics, Accessory[] accessories, int count, int priceDivisor) {
        drawPriceListFrame(graphics, count);
        graphics.setColor(255, 219, 162);
        for (int n = 0; n < count && accessories[n].name != "\u672a\u88c5\u5907"; n++) {
            if (n / 4 + 1 == pageIndex) {
                drawPriceRow(graphics, accessories[n].name, accessories[n].price / priceDivisor, n);
            }
        }
        for (int n = count; n < pageCount * 4; n++) {
            if (n / 4 + 1 == pageIndex) {
                graphics.setColor(250, 0, 0);
                graphics.drawString("\u7a7a", (screenWidth - listWidth) / 2 + 1,
                        (screenHeight - listHeight) / 2 + 1 + (n % 4 + 1) * lineHeight, 20);
            }
        }
    }

    public void drawItemList(Graphics graphics, Item[] itemList, int count, int priceDivisor) {
        drawPriceListFrame(graphics, count);
        graphics.setColor(255, 219, 162);
        for (int n = 0; n < count && itemList[n].name != "\u65e0"; n++) {
            if (n / 4 + 1 == pageIndex) {
                drawPriceRow(graphics, itemList[n].name, itemList[n].price / priceDivisor, n);
            }
        }
        for (int n = count; n < pageCount * 4; n++) {
            if (n / 4 + 1 == pageIndex) {
                graphics.setColor(250, 0, 0);
                graphics.drawString("\u7a7a", (screenWidth - listWidth) / 2 + 1,
                        (screenHeight - listHeight) / 2 + 1 + (n % 4 + 1) * lineHeight, 20);
            }
        }
    }

    // Same as the price list, with the held quantity after each name
    public void drawItemStockList(Graphics graphics, Item[] itemList, int count, int priceDivisor) {
        drawPriceListFrame(graphics, count);
        graphics.setColor(255, 219, 162);
        for (int n = 0; n < count && itemList[n].name != "\u65e0"; n++) {
            if (n / 4 + 1 == pageIndex) {
                drawPriceRow(graphics,
                        new StringBuffer().append(itemList[n].name).append("[x").append(itemList[n].quantity)
                                .append("]").toString(),
                        itemList[n].price / priceDivisor, n);
            }
        }
        for (int n = count; n < pageCount * 4; n++) {
            if (n / 4 + 1 == pageIndex) {
                graphics.setColor(250, 0, 0);
                graphics.drawString("\u7a7a", (screenWidth - listWidth) / 2 + 1,
                        (screenHeight - listHeight) / 2 + 1 + (n % 4 + 1) * lineHeight, 20);
            }
        }
    }

    // Battle command menu; the second entry depends on the hero's job
    public void drawCommandMenu(Graphics graphics, int y) {
        graphics.setColor(255, 219, 162);
        graphics.drawString("\u653b  \u51fb", menuX, y, 20);
        // Job 2 and jobs 3 to 5 each get their own second label. Every other job gets the same
        // label as 3 to 5, drawn in grey.
        if (heroes[heroIndex].job == 2) {
            graphics.drawString("\u6280  \u80fd", menuX, y + lineHeight * 1, 20);
        } else if (heroes[heroIndex].job >= 3 && heroes[heroIndex].job <= 5) {
            graphics.drawString("\u9b54  \u6cd5", menuX, y + lineHeight * 1, 20);
        } else {
            graphics.setColor(150, 150, 150);
            graphics.drawString("\u9b54  \u6cd5", menuX, y + lineHeight * 1, 20);
            // Setting white here has no effect on the text, because the colour is reset to the
            // menu colour straight after.
            graphics.setColor(255, 255, 255);
        }
        graphics.setColor(255, 219, 162);
        graphics.drawString("\u9053  \u5177", menuX, y + lineHeight * 2, 20);
        graphics.drawString("\u88c5  \u5907", menuX, y + lineHeight * 3, 20);
        graphics.drawString("\u5f85  \u547d", menuX, y + lineHeight * 4, 20);
        graphics.drawString("\u53d6  \u6d88", menuX, y + lineHeight * 5, 20);
    }

    public void drawThreeLines(Graphics graphics, String first, String second, String third, int y) {
        graphics.setColor(255, 219, 162);
        graphics.drawString(first, menuX, y, 20);
        graphics.drawString(second, menuX, y + lineHeight * 1, 20);
        graphics.drawString(third, menuX, y + lineHeight * 2, 20);
    }

    // Equipment category tabs; the item tab is hidden in states 22 to 25
    public void drawCategoryTabs(Graphics graphics, int y) {
        // Each tab step is one two-glyph label plus 3 pixels, so the fifth tab starts four steps
        // in.
        int tabWidth = font.stringWidth("\u6b66\u5668") + 3;
        graphics.setColor(255, 219, 162);
        graphics.drawString("\u6b66\u5668", menuX + 1, y, 20);
        graphics.drawString("\u8863\u670d", menuX + 1 + tabWidth, y, 20);
        graphics.drawString("\u9644\u4ef6", menuX + 1 + tabWidth * 2, y, 20);
        graphics.drawString("\u914d\u4ef6", menuX + 1 + tabWidth * 3, y, 20);
        // Leaving out the last tab for action states 22 to 25 keeps the other four tabs in place.
        if (actionState < 22 || actionState > 25) {
            graphics.drawString("\u9053\u5177", menuX + 1 + tabWidth * 4, y, 20);
        }
    }

    // Menu box sized to the widest text; in battle it moves away from the cursor's side of the screen
    public void drawTextBox(Graphics graphics, int lineCount, String widestText, int y) {
        int boxWidth = font.stringWidth(widestText) + 4;
        // facingMode starts at -3, so the menu is centred unless it is set to 1 in menuMode 1.
        // Then the box moves to the side opposite the cursor.
        if (menuMode == 1 && facingMode == 1) {
            if (cursorCol * cellSize - cameraX > screenWidth / 2) {
                menuX = 10;
            } else if (actionState != 9999) {
                menuX = screenWidth - 50;
            } else {
                // Action state 9999 sits further in from the right edge than other states.
                menuX = screenWidth - 90;
            }
        } else {
            menuX = (screenWidth - boxWidth) / 2;
        }
        // The panel starts 3 pixels left of and above the text and adds 4 pixels to the height.
        // The selection bar sits menuCursor rows down, 1 pixel above each line.
        renderer.fillPanel(graphics, menuX - 3, y - 3, boxWidth, lineHeight * lineCount + 4);
        drawSelectionBar(graphics, menuX - 3, menuCursor * lineHeight + y - 1, boxWidth, lineHeight);
        renderer.drawFrame(graphics, menuX - 3, y - 3, boxWidth, lineHeight * lineCount + 4);
    }

    public void drawUnitMarkers(Graphics graphics) {
        if (heroIndex >= 0) {}
        if (allyIndex >= 0) {}
        if (enemyIndex >= 0) {}
    }

    public void drawHeroMarker(Graphics graphics) {
        if (heroIndex >= 0) {}
    }

    public void drawHeroStatus(Graphics graphics) {
        if (heroIndex >= 0) {}
    }

    public void drawUnitShadows(Graphics graphics) {
        if (heroIndex >= 0) {}
        if (allyIndex >= 0) {}
        if (enemyIndex >= 0) {}
    }

    public void drawHeroEffects(Graphics graphics) {
        if (heroIndex >= 0) {}
    }

    public void drawUnitEffects(Graphics graphics) {
        if (heroIndex >= 0) {}
        if (allyIndex >= 0) {}
        if (enemyIndex >= 0) {}
    }

    public void drawHeroOverlay(Graphics graphics) {
        if (heroIndex >= 0) {}
    }

    public void drawUnitOverlays(Graphics graphics) {
        if (heroIndex >= 0) {}
        if (allyIndex >= 0) {}
        if (enemyIndex >= 0) {}
    }

    public void drawCannotUseMessage(Graphics graphics) {
        drawMessageBox(graphics, 60, "\u65e0\u6cd5\u4f7f\u7528");
    }

    // Message followed by the name of the selected entry of the current category
    public void drawItemDescription(Graphics graphics, String prefix) {
        // Category 0 reads the items field. Categories 1 to 4 read the renderer's arrays, and any
        // other value draws nothing. itemIndex must be valid for the chosen array.
        if (itemCategory == 0) {
            drawMessageBox(graphics, 100, new StringBuffer().append(prefix).append(items[itemIndex].name).toString());
        }
        if (itemCategory == 1) {
            drawMessageBox(graphics, 100,
                    new StringBuffer().append(prefix).append(renderer.weapons[itemIndex].name).toString());
        }
        if (itemCategory == 2) {
            drawMessageBox(graphics, 100,
                    new StringBuffer().append(prefix).append(renderer.armors[itemIndex].name).toString());
        }
        if (itemCategory == 3) {
            drawMessageBox(graphics, 100,
                    new StringBuffer().append(prefix).append(renderer.attachments[itemIndex].name).toString());
        }
        if (itemCategory == 4) {
            drawMessageBox(graphics, 100,
                    new StringBuffer().append(prefix).append(renderer.accessories[itemIndex].name).toString());
        }
    }
}

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * This canvas holds the battle map and the units on it. loadMap must run before placeCursors and
 * spawnUnits, which read cells, row and col.
 */
public class BattleCanvas extends Canvas {

    int screenHeight = 320;
    public static final int DEFAULT_SPEED = 3;
    Image sourceImages[] = new Image[35];
    Image brickImages[] = new Image[7];
    Image mapImage;
    Image body1VImage;
    Image body2VImage;
    Image menuImage;
    Animation cells[][];
    int row, col;
    int slectPos = 0;
    int stage = 1;
    int animDelay = 6;
    InputStream is;
    int cameraY = 0;
    int cursorX = 0;
    int cursorY = 0;
    /**
     * MAP_TILE_SIZE is the tile edge in pixels, used to measure the map against screenHeight.
     */
    int MAP_TILE_SIZE = 22;
    int currentId = -1;
    int currentA = -1;
    int unitNum = 0;
    int monsterNum = 0;
    int heroCount = 0;
    int flagCount = 0;
    int loadState = 0;
    int roundCount = 0;
    int actionCount = 0;
    int effectTiles[] = new int[10];
    int effectCount = 0;
    int selectedIndex = -1;
    int chapter = 1;
    int gameSpeed = 1;
    boolean flag = false;
    Marker markers[] = null;
    Marker markerBuffer[] = null;
    Progress posArray[] = null;
    Overlay overlays[] = null;
    Piece pieces[] = null;
    int difX;
    int difY;
    int dir = 0;
    int tableIndex = 0;
    boolean moving = false;
    int taskCount = 0;
    int tableX[] = new int[8];
    int tableY[] = new int[8];
    int statIndex = 0;
    int defaultStat = 75;
    boolean ready = false;
    public Bounds effects[];
    BattleState units[];
    Battle enemys[];
    Hero units2[];

    /**
     * Loads "/<level>.map" from the resources, so level 3 reads "/3.map". It resets posArray,
     * cells, effects and the unit counters before filling them.
     */
    public void loadMap(int level) {
        for (int i = 0; i < 5; i++) {
            posArray[i] = new Progress();
        }
        // These are cleared first so that, when the resource is missing, they stay null instead of
        // holding the previous level.
        effects = null;
        cells = null;
        try {
            is = this.getClass().getResourceAsStream("/" + level + ".map");
            if (is != null) {
                // The header holds row and then col as 4-byte big-endian integers, so bytes 00 00
                // 00 0F give 15. After it come row*col bytes of first-layer values, row*col bytes
                // of second-layer values, two more 4-byte integers, and count records of five
                // bytes each.
                row = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + (is.read() << 0);
                col = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + (is.read() << 0);
                // These counters are reset only here, when a map opens, and spawnUnits and the
                // type-73 scan append to them. spawnUnits must therefore run once per loaded map,
                // or units are added twice.
                unitNum = monsterNum = flagCount = 0;
                cells = new Animation[row][col];
                byte buffer[][] = new byte[row][col];
                for (int cy = 0; cy < row; cy++) {
                    for (int cx = 0; cx < col; cx++) {
                        cells[cy][cx] = new Animation();
                    }
                }
                for (int cy = 0; cy < row; cy++) {
                    is.read(buffer[cy]);
                }
                for (int cy = 0; cy < row; cy++) {
                    for (int cx = 0; cx < col; cx++) {
                        cells[cy][cx].timer = buffer[cy][cx];
                    }
                }
                // 负值图块编号映射到 127 以上
                for (int cy = 0; cy < row; cy++) {
                    for (int cx = 0; cx < col; cx++) {
                        if (cells[cy][cx].timer > 0) {
                            cells[cy][cx].timer = cells[cy][cx].timer;
                        }
                        if (cells[cy][cx].timer < 0) {
                            System.out.print("bbbb" + cells[cy][cx].timer);
                            // Worked values: -1 becomes 128, -7 becomes 134 and -128 becomes 255.
                            // Negative bytes therefore cover 128 to 255 without overlapping the
                            // positive range 1 to 127. Zero is left as it is.
                            cells[cy][cx].timer = 127 - cells[cy][cx].timer;
                        }

                    }
                }
                for (int cy = 0; cy < row; cy++) {
                    for (int cx = 0; cx < col; cx++) {
                        cells[cy][cx].speed = (byte) is.read();
                        // count keeps the byte as it was read, while speed may be overwritten by
                        // the 2x2 spreading pass below. That pass tests count, so a copied 83 or
                        // 87 never spreads again. If it tested speed instead, the value would be
                        // carried along the whole row and down the map.
                        cells[cy][cx].count = cells[cy][cx].speed;
                        // 类型 73 的图块记录为位置
                        if (cells[cy][cx].speed == 73) {
                            // Each type-73 tile takes the next posArray slot, with x stored in
                            // count and y in total. Only the first five slots are recreated above,
                            // so posArray must hold at least five entries and the map no more
                            // type-73 tiles than posArray has slots.
                            posArray[flagCount].count = cx;
                            posArray[flagCount].total = cy;
                            flagCount++;
                        }

                    }
                }
                for (int cy = 0; cy < row; cy++) {
                    for (int cx = 0; cx < col; cx++) {
                        // A tile of type 83 or 87 marks the top-left corner of a 2x2 block. Its
                        // type is copied right, down and diagonally, and each copy is dropped
                        // where it would fall past the last row or column.
                        if (cells[cy][cx].count == 83 || cells[cy][cx].count == 87) {
                            if ((cy + 1) < row) {
                                cells[cy + 1][cx].speed = cells[cy][cx].speed;
                            }
                            if (((cy + 1) < row) && ((cx + 1) < col)) {
                                cells[cy + 1][cx + 1].speed = cells[cy][cx].speed;
                            }

                            if ((cx + 1) < col) {
                                cells[cy][cx + 1].speed = cells[cy][cx].speed;
                            }
                        }
                    }
                }

                // visualCount must be read even though only count sizes the array, because these
                // four bytes sit between the tile layers and the records.
                int visualCount = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + (is.read() << 0);
                int count = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + (is.read() << 0);

                effects = new Bounds[count];
                for (int ci = 0; ci < count; ci++) {
                    effects[ci] = new Bounds();
                    int xHi = is.read();
                    int xLo = is.read();
                    // Each coordinate is an unsigned 16-bit big-endian value shifted back by 20,
                    // so bytes 01 2C give 300 - 20 = 280. Values below 20 come out negative.
                    effects[ci].posX = (short) ((xHi << 8) + (xLo << 0) - 20);

                    int yHi = is.read();
                    int yLo = is.read();
                    effects[ci].posY = (short) ((yHi << 8) + (yLo << 0) - 20);
                    int sizeByte = is.read();
                    effects[ci].sizeW = (byte) sizeByte;
                }


            }

            if (screenHeight > row * MAP_TILE_SIZE) {
                // This centres a map that is shorter than the screen. With 10 rows the map is 220
                // pixels tall, so cameraY = -(320 - 220) / 2 = -50. Taller maps keep the cameraY
                // they already had.
                cameraY = -(screenHeight - row * MAP_TILE_SIZE) / 2;
            }

            // These lines are reached only when no IOException is thrown. A read failure leaves
            // loadState at its earlier value.
            loadState = 1;
            currentId = 0;
            currentA = 0;
            is.close();
        } catch (IOException e) {

            e.printStackTrace();
        }
    }



    public void placeCursors() {

        int tx = 0;


        int dy = 0;
        // Start tiles are values 1 to 8, taken row by row from the top and left to right within a
        // row, and handed to units2 in that order. The scan stops once heroCount tiles are found.
        // tableX and tableY hold eight entries, so heroCount must not exceed 8. If there are fewer
        // tiles than heroCount, the remaining units keep their earlier positions.
        for (dy = 0; dy < row; dy++) {
            for (int dx = 0; dx < col; dx++) {

                if (cells[dy][dx].timer <= 8 && cells[dy][dx].timer > 0) {

                    units2[tx].posX = dx;
                    units2[tx].posY = dy;
                    tableX[tx] = dx;
                    tableY[tx] = dy;
                    tx++;
                    if (tx == heroCount) {
                        break;
                    }

                }

            }
            if (tx == heroCount) {
                break;
            }
        }
        // 第二关调整出场顺序
        if (chapter == 2) {
            // On chapter 2 the starting tiles are rotated: unit 0 takes the fifth tile found in
            // the scan, and units 1 to 4 take the first four. This needs at least five hero start
            // tiles and a heroCount of at least five. tableX and tableY keep the scan order and
            // are not changed by this rotation.
            units2[0].posX = tableX[4];
            units2[0].posY = tableY[4];

            units2[1].posX = tableX[0];
            units2[1].posY = tableY[0];

            units2[2].posX = tableX[1];
            units2[2].posY = tableY[1];

            units2[3].posX = tableX[2];
            units2[3].posY = tableY[2];

            units2[4].posX = tableX[3];
            units2[4].posY = tableY[3];

        }
        tx = 0;
        // The cursor starts on unit 0, after the chapter 2 rotation has been applied.
        cursorX = units2[tx].posX;
        cursorY = units2[tx].posY;


    }


    public void spawnUnits() {

        for (int yy = 0; yy < row; yy++) {
            for (int xx = 0; xx < col; xx++) {


                // Enemy values run from 9 to 17, but only 11 to 17 create an enemy; 9 and 10 pass
                // through without one. enemys must be large enough for every such tile.
                if (cells[yy][xx].timer >= 9 && cells[yy][xx].timer <= 17) {
                    if (cells[yy][xx].timer == 11) {
                        enemys[monsterNum] = new Battle(cells[yy][xx].timer, "青  龙", xx, yy, 160, 100, 170, 120, 7, 3);
                        enemys[monsterNum].value = 3000;
                        enemys[monsterNum].ifCount = 100;
                        enemys[monsterNum].tileCount = 1100;

                        enemys[monsterNum].xOffset = 110;
                        // These are derived from the byteCount already on the object. A byteCount
                        // of 5 gives unitLimit 3000 + 5 * 100 = 3500 and charCount 1100 + 5 * 110
                        // = 1650. The same formula repeats for every enemy type, so byteCount must
                        // be set before these lines run.
                        enemys[monsterNum].unitLimit = enemys[monsterNum].value + enemys[monsterNum].byteCount * enemys[monsterNum].ifCount;
                        enemys[monsterNum].charCount = enemys[monsterNum].tileCount + enemys[monsterNum].byteCount * enemys[monsterNum].xOffset;
                        enemys[monsterNum].speed = 20;
                        enemys[monsterNum].nodeCount = 16;
                        enemys[monsterNum].elapsed = 17;
                        enemys[monsterNum].fired = 17;
                        enemys[monsterNum].missCount = 1;
                        monsterNum++;
                    }

                    if (cells[yy][xx].timer == 12) {
                        enemys[monsterNum] = new Battle(cells[yy][xx].timer, "白  虎", xx, yy, 160, 100, 140, 100, 7, 3);
                        enemys[monsterNum].value = 3000;
                        enemys[monsterNum].ifCount = 100;
                        enemys[monsterNum].tileCount = 1100;

                        enemys[monsterNum].xOffset = 110;
                        enemys[monsterNum].unitLimit = enemys[monsterNum].value + enemys[monsterNum].byteCount * enemys[monsterNum].ifCount;
                        enemys[monsterNum].charCount = enemys[monsterNum].tileCount + enemys[monsterNum].byteCount * enemys[monsterNum].xOffset;
                        enemys[monsterNum].speed = 20;
                        enemys[monsterNum].nodeCount = 15;
                        enemys[monsterNum].elapsed = 14;
                        enemys[monsterNum].fired = 15;
                        enemys[monsterNum].missCount = 1;
                        monsterNum++;
                    }


                    if (cells[yy][xx].timer == 13) {
                        enemys[monsterNum] = new Battle(cells[yy][xx].timer, "朱  雀", xx, yy, 150, 80, 160, 110, 7, 3);
                        enemys[monsterNum].value = 2800;
                        enemys[monsterNum].ifCount = 90;
                        enemys[monsterNum].tileCount = 1100;

                        enemys[monsterNum].xOffset = 110;
                        enemys[monsterNum].unitLimit = enemys[monsterNum].value + enemys[monsterNum].byteCount * enemys[monsterNum].ifCount;
                        enemys[monsterNum].charCount = enemys[monsterNum].tileCount + enemys[monsterNum].byteCount * enemys[monsterNum].xOffset;
                        enemys[monsterNum].speed = 18;
                        enemys[monsterNum].nodeCount = 14;
                        enemys[monsterNum].elapsed = 16;
                        enemys[monsterNum].fired = 15;
                        enemys[monsterNum].missCount = 1;
                        monsterNum++;
                    }


                    if (cells[yy][xx].timer == 14) {
                        enemys[monsterNum] = new Battle(cells[yy][xx].timer, "玄  武", xx, yy, 150, 85, 140, 85, 4, 3);
                        enemys[monsterNum].value = 3200;
                        enemys[monsterNum].ifCount = 100;
                        enemys[monsterNum].tileCount = 1100;

                        enemys[monsterNum].xOffset = 110;
                        enemys[monsterNum].unitLimit = enemys[monsterNum].value + enemys[monsterNum].byteCount * enemys[monsterNum].ifCount;
                        enemys[monsterNum].charCount = enemys[monsterNum].tileCount + enemys[monsterNum].byteCount * enemys[monsterNum].xOffset;
                        enemys[monsterNum].speed = 17;
                        enemys[monsterNum].nodeCount = 16;
                        enemys[monsterNum].elapsed = 14;
                        enemys[monsterNum].fired = 16;
                        enemys[monsterNum].missCount = 2;
                        monsterNum++;
                    }


                    if (cells[yy][xx].timer == 15) {
                        enemys[monsterNum] = new Battle(cells[yy][xx].timer, "魔  牛", xx, yy, 140, 70, 140, 70, 7, 3);
                        enemys[monsterNum].value = 2600;
                        enemys[monsterNum].ifCount = 80;
                        enemys[monsterNum].tileCount = 1100;

                        enemys[monsterNum].xOffset = 110;
                        enemys[monsterNum].unitLimit = enemys[monsterNum].value + enemys[monsterNum].byteCount * enemys[monsterNum].ifCount;
                        enemys[monsterNum].charCount = enemys[monsterNum].tileCount + enemys[monsterNum].byteCount * enemys[monsterNum].xOffset;
                        enemys[monsterNum].speed = 17;
                        enemys[monsterNum].nodeCount = 15;
                        enemys[monsterNum].elapsed = 13;
                        enemys[monsterNum].fired = 15;
                        enemys[monsterNum].missCount = 2;
                        monsterNum++;
                    }


                    if (cells[yy][xx].timer == 16) {
                        enemys[monsterNum] = new Battle(cells[yy][xx].timer, "四不象", xx, yy, 140, 100, 140, 100, 7, 3);
                        enemys[monsterNum].value = 2700;
                        enemys[monsterNum].ifCount = 90;
                        enemys[monsterNum].tileCount = 1100;

                        enemys[monsterNum].xOffset = 110;
                        enemys[monsterNum].unitLimit = enemys[monsterNum].value + enemys[monsterNum].byteCount * enemys[monsterNum].ifCount;
                        enemys[monsterNum].charCount = enemys[monsterNum].tileCount + enemys[monsterNum].byteCount * enemys[monsterNum].xOffset;
                        enemys[monsterNum].speed = 17;
                        enemys[monsterNum].nodeCount = 10;
                        enemys[monsterNum].elapsed = 13;
                        enemys[monsterNum].fired = 11;
                        enemys[monsterNum].missCount = 2;
                        monsterNum++;
                    }


                    if (cells[yy][xx].timer == 17) {
                        enemys[monsterNum] = new Battle(cells[yy][xx].timer, "麒  麟", xx, yy, 150, 85, 145, 80, 7, 3);
                        enemys[monsterNum].value = 2800;
                        enemys[monsterNum].ifCount = 100;
                        enemys[monsterNum].tileCount = 1100;

                        enemys[monsterNum].xOffset = 110;
                        enemys[monsterNum].unitLimit = enemys[monsterNum].value + enemys[monsterNum].byteCount * enemys[monsterNum].ifCount;
                        enemys[monsterNum].charCount = enemys[monsterNum].tileCount + enemys[monsterNum].byteCount * enemys[monsterNum].xOffset;
                        enemys[monsterNum].speed = 18;
                        enemys[monsterNum].nodeCount = 15;
                        enemys[monsterNum].elapsed = 14;
                        enemys[monsterNum].fired = 15;
                        enemys[monsterNum].missCount = 2;
                        monsterNum++;
                    }

                }
            }
        }

        // This is called once every enemy on the map has been created, so monsterNum holds the
        // final count at this point.
        updateEnemyStats();

        for (int yy = 0; yy < row; yy++) {
            for (int xx = 0; xx < col; xx++) {
                // Named units run from 110 to 134. Values 128 to 134 exist only because loadMap
                // maps bytes -1 to -7 onto them. Each value creates one unit for every tile
                // carrying it.
                if (cells[yy][xx].timer == 110) {
                    units[unitNum] = new BattleState(cells[yy][xx].timer, "左  慈", xx, yy, 40, 80, 100, 7, 1);
                    units[unitNum].total = 27;
                    units[unitNum].quota = 11;
                    units[unitNum].stage = 99;
                    unitNum++;
                }
                if (cells[yy][xx].timer == 111) {
                    units[unitNum] = new BattleState(cells[yy][xx].timer, "夏侯恩", xx, yy, 80, 70, 70, 7, 1);

                    units[unitNum].total = 32;
                    units[unitNum].quota = 1;
                    unitNum++;
                }


                if (cells[yy][xx].timer == 112) {
                    units[unitNum] = new BattleState(cells[yy][xx].timer, "夏侯墩", xx, yy, 96, 80, 70, 7, 1);
                    units[unitNum].total = 32;
                    units[unitNum].quota = 1;
                    unitNum++;
                }


                if (cells[yy][xx].timer == 113) {
                    units[unitNum] = new BattleState(cells[yy][xx].timer, "曹  操", xx, yy, 85, 100, 95, 7, 1);
                    units[unitNum].total = 9;
                    units[unitNum].quota = 1;
                    unitNum++;
                }


                if (cells[yy][xx].timer == 114) {
                    units[unitNum] = new BattleState(cells[yy][xx].timer, "张  辽", xx, yy, 93, 95, 88, 7, 1);

                    units[unitNum].total = 31;
                    units[unitNum].quota = 2;
                    unitNum++;
                }


                if (cells[yy][xx].timer == 115) {
                    units[unitNum] = new BattleState(cells[yy][xx].timer, "\u8bb8  \u696e", xx, yy, 98, 75, 60, 7, 1);

                    units[unitNum].total = 32;
                    units[unitNum].quota = 1;
                    unitNum++;
                }


                if (cells[yy][xx].timer == 116) {
                    units[unitNum] = new BattleState(cells[yy][xx].timer, "张  合", xx, yy, 92, 80, 80, 7, 1);
                    units[unitNum].total = 30;
                    units[unitNum].quota = 6;
                    unitNum++;
                }


                if (cells[yy][xx].timer == 117) {
                    units[unitNum] = new BattleState(cells[yy][xx].timer, "夏侯渊", xx, yy, 92, 80, 70, 7, 1);

                    units[unitNum].total = 32;
                    units[unitNum].quota = 1;
                    unitNum++;
                }


                if (cells[yy][xx].timer == 118) {
                    units[unitNum] = new BattleState(cells[yy][xx].timer, "徐  晃", xx, yy, 90, 75, 75, 7, 1);
                    units[unitNum].total = 33;
                    units[unitNum].quota = 7;
                    unitNum++;
                }


                if (cells[yy][xx].timer == 119) {
                    units[unitNum] = new BattleState(cells[yy][xx].timer, "司马懿", xx, yy, 65, 93, 99, 7, 1);

                    units[unitNum].total = 27;
                    units[unitNum].quota = 3;
                    unitNum++;
                }


                if (cells[yy][xx].timer == 120) {
                    units[unitNum] = new BattleState(cells[yy][xx].timer, "司马师", xx, yy, 70, 85, 90, 7, 1);

                    units[unitNum].total = 29;
                    units[unitNum].quota = 5;
                    unitNum++;
                }


                if (cells[yy][xx].timer == 121) {
                    units[unitNum] = new BattleState(cells[yy][xx].timer, "司马昭", xx, yy, 75, 90, 92, 7, 1);

                    units[unitNum].total = 28;
                    units[unitNum].quota = 4;
                    unitNum++;
                }


                if (cells[yy][xx].timer == 122) {
                    units[unitNum] = new BattleState(cells[yy][xx].timer, "荀  攸", xx, yy, 60, 90, 93, 7, 1);
                    units[unitNum].total = 29;
                    units[unitNum].quota = 5;
                    unitNum++;
                }


                if (cells[yy][xx].timer == 123) {
                    units[unitNum] = new BattleState(cells[yy][xx].timer, "程  昱", xx, yy, 60, 90, 93, 7, 1);
                    units[unitNum].total = 28;
                    units[unitNum].quota = 4;
                    unitNum++;
                }


                if (cells[yy][xx].timer == 124) {
                    units[unitNum] = new BattleState(cells[yy][xx].timer, "满  宠", xx, yy, 60, 88, 90, 7, 1);
                    units[unitNum].total = 27;
                    units[unitNum].quota = 3;
                    unitNum++;
                }


                if (cells[yy][xx].timer == 125) {
                    units[unitNum] = new BattleState(cells[yy][xx].timer, "贾  诩", xx, yy, 65, 91, 96, 7, 1);
                    units[unitNum].total = 28;
                    units[unitNum].quota = 4;
                    unitNum++;
                }


                if (cells[yy][xx].timer == 126) {
                    units[unitNum] = new BattleState(cells[yy][xx].timer, "曹  丕", xx, yy, 85, 88, 84, 7, 1);
                    units[unitNum].total = 31;
                    units[unitNum].quota = 2;
                    unitNum++;
                }


                if (cells[yy][xx].timer == 127) {
                    units[unitNum] = new BattleState(cells[yy][xx].timer, "曹  彰", xx, yy, 94, 70, 65, 7, 1);
                    units[unitNum].total = 32;
                    units[unitNum].quota = 1;
                    unitNum++;
                }


                if (cells[yy][xx].timer == 128) {
                    units[unitNum] = new BattleState(cells[yy][xx].timer, "王  双", xx, yy, 92, 80, 80, 7, 1);
                    units[unitNum].total = 31;
                    units[unitNum].quota = 2;
                    unitNum++;
                }


                if (cells[yy][xx].timer == 129) {
                    units[unitNum] = new BattleState(cells[yy][xx].timer, "邓  艾", xx, yy, 85, 94, 90, 7, 1);
                    units[unitNum].total = 31;
                    units[unitNum].quota = 2;
                    unitNum++;
                }


                if (cells[yy][xx].timer == 130) {
                    units[unitNum] = new BattleState(cells[yy][xx].timer, "\u5730\u72f1\u5415\u5e03", xx, yy, 100, 100, 65, 7, 1);
                    units[unitNum].total = 10;
                    units[unitNum].quota = 12;
                    unitNum++;
                }


                if (cells[yy][xx].timer == 131) {
                    units[unitNum] = new BattleState(cells[yy][xx].timer, "周  喻", xx, yy, 70, 92, 98, 7, 1);
                    units[unitNum].total = 27;
                    units[unitNum].quota = 3;
                    unitNum++;
                }


                if (cells[yy][xx].timer == 132) {
                    units[unitNum] = new BattleState(cells[yy][xx].timer, "陆  逊", xx, yy, 72, 88, 96, 7, 1);
                    units[unitNum].total = 27;
                    units[unitNum].quota = 3;
                    unitNum++;
                }
                if (cells[yy][xx].timer == 133) {
                    System.out.print("bbbb11111111");
                    units[unitNum] = new BattleState(cells[yy][xx].timer, "甘  宁", xx, yy, 94, 80, 80, 7, 1);
                    units[unitNum].total = 32;
                    units[unitNum].quota = 1;
                    unitNum++;
                }
                if (cells[yy][xx].timer == 134) {
                    System.out.print("bbbb11111111");
                    units[unitNum] = new BattleState(cells[yy][xx].timer, "吕  蒙", xx, yy, 88, 94, 90, 7, 1);
                    units[unitNum].total = 31;
                    units[unitNum].quota = 2;
                    unitNum++;
                }


                // Generic units all use defaultStat for the three stats, and the three ranges
                // share one table of totals and quotas below.
                if ((cells[yy][xx].timer >= 25 && cells[yy][xx].timer <= 34) || (cells[yy][xx].timer >= 90 && cells[yy][xx].timer <= 99) || (cells[yy][xx].timer >= 100 && cells[yy][xx].timer <= 109)) {
                    if (cells[yy][xx].timer >= 25 && cells[yy][xx].timer <= 34) {
                        units[unitNum] = new BattleState(cells[yy][xx].timer, "敌  军", xx, yy, defaultStat, defaultStat, defaultStat, 7, 3);
                        units[unitNum].total = cells[yy][xx].timer;
                        if (units[unitNum].total == 25) {
                            units[unitNum].total = 34;
                        }
                    }

                    if (cells[yy][xx].timer >= 90 && cells[yy][xx].timer <= 99) {
                        units[unitNum] = new BattleState(cells[yy][xx].timer, "敌  军", xx, yy, defaultStat, defaultStat, defaultStat, 7, 3);

                        // Both upper ranges fold onto 25..34: 90 - 65 and 100 - 75 both give 25,
                        // and 99 and 109 both give 34. Any total of 25 is then raised to 34, so
                        // generic units end with totals from 26 to 34.
                        units[unitNum].total = cells[yy][xx].timer - 65;
                        if (units[unitNum].total == 25) {
                            units[unitNum].total = 34;
                        }
                    }
                    if (cells[yy][xx].timer >= 100 && cells[yy][xx].timer <= 109) {
                        units[unitNum] = new BattleState(cells[yy][xx].timer, "敌  军", xx, yy, defaultStat, defaultStat, defaultStat, 7, 3);

                        units[unitNum].total = cells[yy][xx].timer - 75;
                        if (units[unitNum].total == 25) {
                            units[unitNum].total = 34;
                        }
                    }
                    // quota depends only on the position within the range, which all three ranges
                    // share, so 32, 97 and 107 all get 1. Every value in the ranges is covered, so
                    // each generic unit gets a quota from 1 to 10.
                    if (cells[yy][xx].timer == 32 || cells[yy][xx].timer == 97 || cells[yy][xx].timer == 107) {
                        units[unitNum].quota = 1;
                    }

                    if (cells[yy][xx].timer == 31 || cells[yy][xx].timer == 96 || cells[yy][xx].timer == 106) {
                        units[unitNum].quota = 2;
                    }

                    if (cells[yy][xx].timer == 27 || cells[yy][xx].timer == 92 || cells[yy][xx].timer == 102) {
                        units[unitNum].quota = 3;
                    }

                    if (cells[yy][xx].timer == 28 || cells[yy][xx].timer == 93 || cells[yy][xx].timer == 103) {
                        units[unitNum].quota = 4;
                    }

                    if (cells[yy][xx].timer == 29 || cells[yy][xx].timer == 94 || cells[yy][xx].timer == 104) {
                        units[unitNum].quota = 5;
                    }
                    if (cells[yy][xx].timer == 30 || cells[yy][xx].timer == 95 || cells[yy][xx].timer == 105) {
                        units[unitNum].quota = 6;
                    }
                    if (cells[yy][xx].timer == 33 || cells[yy][xx].timer == 98 || cells[yy][xx].timer == 108) {
                        units[unitNum].quota = 7;
                    }
                    if (cells[yy][xx].timer == 26 || cells[yy][xx].timer == 91 || cells[yy][xx].timer == 101) {
                        units[unitNum].quota = 8;
                    }
                    if (cells[yy][xx].timer == 34 || cells[yy][xx].timer == 99 || cells[yy][xx].timer == 109) {
                        units[unitNum].quota = 9;
                    }
                    if (cells[yy][xx].timer == 25 || cells[yy][xx].timer == 90 || cells[yy][xx].timer == 100) {
                        units[unitNum].quota = 10;
                    }

                    unitNum++;
                }
            }
        }
    }

}

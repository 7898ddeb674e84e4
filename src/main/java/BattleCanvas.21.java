import java.io.ByteArrayInputStream;

import java.io.ByteArrayOutputStream;

import java.io.DataInputStream;

import java.io.DataOutputStream;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import javax.microedition.lcdui.Font;

import javax.microedition.lcdui.Graphics;

import javax.microedition.lcdui.Image;

import javax.microedition.rms.RecordEnumeration;

import javax.microedition.rms.RecordStore;

public class BattleCanvas extends Canvas {

    int screenWidth = 240;

    int screenHeight = 320;

    public static final int DEFAULT_SPEED = 3;

    protected int facingMode = -3;

    protected int gameState2 = 0;

    GameThread screenController;

    UiScreen renderer;

    Image background;

    Image backgroundImage;

    Image cursorImage5;

    Image[] frames = new Image[35];

    Image arrowBack;

    Image arrowFront;

    Image bigAttackImage1;

    Image bigAttackImage2;

    Image cursorImage3;

    DataInputStream dataStream;

    int menuIndex = 0;

    int downFlag = 0;

    int actionCount = 0;

    int holdUp = 0;

    int holdDown = 0;

    int backFlag = 0;

    int selectedIndex = 0;

    int digit1Flag = 0;

    int digit7Flag = 0;

    int digit9Flag = 0;

    int digit2Flag = 0;

    int digit3Flag = 0;

    int aimFlag = 0;

    int downPressed = 0;

    int leftPressed = 0;

    int selectFlag = 0;

    int actionMode = 0;

    int softLeftFlag = 0;

    int emptySlots = 0;

    int exitFlag2 = 0;

    int digit4Flag = 0;

    int digit5Flag = 0;

    int digit6Flag = 0;

    int digit8Flag = 0;

    int cancelPressed = 0;

    int phase2 = 1;

    protected boolean canRender = true;

    protected boolean exitFlag = false;

    Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

    boolean debugLog = false;

    int actionState = 0;

    int backCount = 0;

    int unitCount = 0;

    int monsterCount = 0;

    int unitCount2 = 0;

    int pageIndex3 = 0;

    int effectIndex = 0;

    int[] comboSlots = new int[10];

    int[] buffer = new int[10];

    int[] candidateIndices = new int[35];

    int turnCounter = 0;

    int[] eventQueue = new int[20];

    int lastIndex = -1;

    int activeIndex = -1;

    int stageId = 1;

    int level = 1;

    boolean animating = false;

    boolean battleEnded = false;

    boolean autoPlay = false;

    boolean heroSkillWait = false;

    int gold = 0;

    int heroLevelUpCount = 0;

    int animCounter = 0;

    Button[] items = null;

    Button[] items2 = null;

    Gear[] effects2 = null;

    Skill[] equipA = null;

    int actionCode = 0;

    int cursorX3 = 0;

    int cursorY = 0;

    int cellIndex;

    int count;

    int frameCounter2 = 0;

    int actionCount2 = 0;

    int baseDamage = 33;

    int gameState = 0;

    int battleState = 0;

    int attackValue = 80;

    int heroY = 80;

    int heroWidth = 80;

    int comboCount = 0;

    int chars = 0;

    boolean attackPending = false;

    boolean backDisabled = false;

    boolean forceEnd = false;

    boolean drawing = true;

    boolean recordFound = false;

    ItemData saveHandler = null;

    Skill equipSelB = null;

    int animTick = 0;

    int roundNumber = 1;

    int choiceIndexA = 0;

    int maxUnits = 16;

    int gold2 = 1000;

    int experience = 0;

    int damage = 0;

    int[] posX = new int[10];

    int[] posY = new int[10];

    int spawnCount = 0;

    int spawnTimer = 0;

    int bonus = 0;

    int focusIndex = 0;

    boolean extraFlag = false;

    int blinkTick = 0;

    int divisor = 3;

    int saveSet = 0;

    int cash = 0;

//下方是保存数据

    boolean hasRecordA = false;

    boolean hasRecordB = false;

    boolean hasRecordC = false;

    int recordA_byte = 0;

    int recordB_byte = 0;

    int recordC_byte = 0;

    int recordA_level = 0;

    int recordB_level = 0;

    int recordC_level = 0;

    int gridSize = 11;

    Random random;

    StageDialog dialogs;

    BattleState[] units;

    Battle[] enemies;

    Hero[] units2;

    Hero[] sprites;

    /**
     * Only spawnTimer is always reset. Stages other than 3, 10, 14 and 101 keep the previous
     * spawnCount and positions. posX and posY hold 10 entries, so spawnCount must stay at or below
     * 10.
     */
    public void resetSpawns() {

        spawnTimer = 0;

        if (stageId == 3) {

            spawnCount = 1;

            posX[0] = 8;

            posY[0] = 12;

        }

        if (stageId == 10) {

            spawnCount = 1;

            posX[0] = 20;

            posY[0] = 5;

        }

        if (stageId == 14) {

            spawnCount = 3;

            posX[0] = 11;

            posY[0] = 18;

            posX[1] = 12;

            posY[1] = 18;

            posX[2] = 13;

            posY[2] = 18;

        }

        if (stageId == 101) {

            spawnCount = 4;

            posX[0] = 6;

            posY[0] = 4;

            posX[1] = 7;

            posY[1] = 5;

            posX[2] = 10;

            posY[2] = 8;

            posX[3] = 9;

            posY[3] = 9;

        }

    }

    /**
     * Types below 110 get the generic enemy, and types 130 to 134 are built only on their matching
     * stage. A type of 110 or more that matches no case leaves units[index] as it was, and the
     * facing code below then uses that entry.
     */
    public void spawnEnemy(int type, int slot, int index) {

        if (type < 110) {

            units[index] = new BattleState(type, "敌  军", posX[slot], posY[slot], 70, 70, 80, 7, 3);

            units[index].total = type;

            // total was just set to type, so this remaps type 25 to 34.
            if (units[index].total == 25) {

                units[index].total = 34;

            }

            if (units[index].round == 25) {

                units[index].quota = 10;

            }

        }

        if (stageId == 3) {

            if (type == 130) {

                units[index] = new BattleState(type, "吕  布", posX[slot], posY[slot], 100, 85, 60, 6, 1);

                units[index].total = 10;

                units[index].quota = 1;

                units[index].grid = new byte[11][11];

            }

        }

        if (stageId == 10) {

            if (type == 130) {

                units[index] = new BattleState(type, "地狱吕布", posX[slot], posY[slot], 100, 100, 60, 6, 1);

                units[index].total = 10;

                units[index].quota = 12;

                units[index].grid = new byte[11][11];

            }

        }

        if (stageId == 14) {

            if (type == 132) {

                units[index] = new BattleState(type, "陆  逊", posX[slot], posY[slot], 72, 88, 96, 7, 1);

                units[index].total = 27;

                units[index].quota = 3;

                units[index].grid = new byte[11][11];

            }

            if (type == 133) {

                units[index] = new BattleState(type, "甘  宁", posX[slot], posY[slot], 94, 80, 80, 7, 1);

                units[index].total = 32;

                units[index].quota = 1;

                units[index].grid = new byte[11][11];

            }

            if (type == 134) {

                units[index] = new BattleState(type, "吕  蒙", posX[slot], posY[slot], 88, 94, 90, 7, 1);

                units[index].total = 31;

                units[index].quota = 2;

                units[index].grid = new byte[11][11];

            }

        }

        // 面向第一个主人公
        if (units[index].atk > units2[0].gridX) {

            // units2[0] must be set before any spawn. gen stays unchanged when atk equals
            // units2[0].gridX.
            units[index].gen = 0;

        }

        if (units[index].atk < units2[0].gridX) {

            units[index].gen = 1;

        }

    }

    /**
     * frameCounter2 is not reset here, so the target is stored only on the call that brings it to
     * 5. The counter is shared with finishAnimation, which clears it at 15.
     */
    public void setMonsterTarget(int x, int y) {

        frameCounter2++;

        if (frameCounter2 == 5) {

            enemies[0].startX = x;

            enemies[0].startY = y;

            actionState = -12;

        }

    }

    public void finishAnimation(int x, int y) {

        frameCounter2++;

        if (frameCounter2 == 15) {

            drawing = true; //动画完毕

            actionState = 0;

            checkTurnEnd();

            frameCounter2 = 0;

        }

    }

    // 敌方强者生成，分走母体的一部分数值

    public void spawnMonster(int x, int y, int parent, int type) {

        // Only types 15 and 17 build a new entry. Any other type runs the code below on whatever
        // already sits in enemies[monsterCount].
        if (type == 15) { //魔  牛

            enemies[monsterCount] = new Battle(type, "魔  牛", x, y, 110, 75, 100, 73, 7, 3);

            enemies[monsterCount].value = 2600;

            enemies[monsterCount].ifCount = 80;

            enemies[monsterCount].tileCount = 800;

            enemies[monsterCount].xOffset = 110;

            enemies[monsterCount].byteCount = enemies[parent].byteCount;

            enemies[monsterCount].speed = 13;

            enemies[monsterCount].nodeCount = 13;

            enemies[monsterCount].elapsed = 12;

            enemies[monsterCount].fired = 13;

            enemies[monsterCount].unitIdx = 1;

        }

        if (type == 17) {//麒  麟

            enemies[monsterCount] = new Battle(type, "麒  麟", x, y, 115, 80, 105, 80, 7, 3);

            enemies[monsterCount].value = 2800;

            enemies[monsterCount].ifCount = 100;

            enemies[monsterCount].tileCount = 1100;

            enemies[monsterCount].xOffset = 110;

            enemies[monsterCount].byteCount = enemies[parent].byteCount;

            enemies[monsterCount].speed = 16;

            enemies[monsterCount].nodeCount = 13;

            enemies[monsterCount].elapsed = 13;

            enemies[monsterCount].fired = 13;

            enemies[monsterCount].unitIdx = 1;

        }

        // Derived stats scale with the byteCount copied from the parent. For a type 15 spawn with
        // byteCount 5, unitLimit is 2600 + 5*80 = 3000 and charCount is 800 + 5*110 = 1350.
        enemies[monsterCount].unitLimit = enemies[monsterCount].value + enemies[monsterCount].byteCount * enemies[monsterCount].ifCount;

        enemies[monsterCount].charCount = enemies[monsterCount].tileCount + enemies[monsterCount].byteCount * enemies[monsterCount].xOffset;

        // The child's share is taken from the parent's values before those are reduced, so these
        // two lines must stay ahead of the parent updates. With integer division, a parent level
        // of 100 gives the child 33 and leaves the parent 66. An actor of 101 gives 50 and 50, so
        // one point is lost to rounding.
        enemies[monsterCount].level = enemies[parent].level / 3;

        enemies[monsterCount].actor = enemies[parent].actor / 2;

        enemies[parent].level = enemies[parent].level * 2 / 3;

        enemies[parent].actor = enemies[parent].actor / 2;

        focusIndex = monsterCount;

        enemies[monsterCount].queue = enemies[parent].unitCount;

        // monsterCount is advanced last, so every line above addresses the new entry.
        monsterCount++;

    }

    public void startStage() {

        gameState = 3;

        frameCounter2 = 0;

        dialogs.loadStage();

        setText("", 136);

    }

    public void paint(Graphics graphics) {

        if (debugLog) {

            System.out.println("paintStatus = " + facingMode);

        }

        graphics.setFont(font); //设置字体

        // In gameState2 3 the screen is not cleared, so earlier drawing stays under this frame.
        if (gameState2 != 3) {    //以白色为底

            graphics.setClip(0, 0, screenWidth, screenHeight);

            graphics.setColor(0x00ffffff);

            graphics.fillRect(0, 0, screenWidth, screenHeight);

        }

        if (facingMode == -3) {

            drawLogo(graphics);

        } else if (facingMode == -2) {

            drawSplash(graphics);

        } else if (facingMode == -1) {

            drawIntro(graphics);

        } else if (facingMode == 0) {

            drawStartMenu(graphics);

        } else if (facingMode == 3) {

            drawStatusBar(graphics);

        } else if ((facingMode == 8) ||

                (facingMode == 9)) {

            drawAvatarScene(graphics);

        } else if (facingMode == 6) {

            drawMenu(graphics);

        } else if (facingMode == 7) {

            drawGame(graphics);

        } else if (facingMode == 10) {

            drawResultScreen(graphics);

        } else if (facingMode == 11) {

            drawBackground(graphics);

            renderer.drawProgressMenu(graphics);

        } else if (facingMode == 1) {

            if (canRender) {

                if (actionState == 501) {

                    drawHeroTitle();

                }

            }

            // Game logic advances only from paint, and only while gameState2 is 0 and the pause
            // menu is not up.
            if ((gameState2 == 0) && !exitFlag) {

                update();

            }

            // One-shot key flags are cleared right after update has seen them, so each press acts
            // once. Held flags stay until keyReleased.
            clearInput();

            drawBattleField(graphics);

        }

        if (gameState2 != 0) {

            drawScene(graphics);

        }

        // Drawn last so the pause menu sits on top of the field and scene.
        if (exitFlag) {

            drawPauseMenu(graphics, 70);

        }

        if (debugLog) {

            System.out.println("paintEnd");

        }

    }

    /**
     * Most keys set a pair of flags. One is a one-shot flag that clearInput resets every battle
     * frame, and the other is a held flag that only keyReleased or showNotify resets. For UP,
     * aimFlag is one-shot and holdUp is held.
     */
    public void keyPressed(int keyCode) {

        menuIndex = 1;

        if (keyCode == -6) {

            softLeftFlag = 1;

        } else if (keyCode == -5) {

            actionMode = 1;

            backFlag = 1;

        } else if (keyCode == -7) {

            emptySlots = 1;

            // This key sets cancelPressed only in facingMode 1, while key '3' sets it in any mode.
            if (facingMode == 1) {

                cancelPressed = 1;

            }

        } else if (keyCode == 42) {

            exitFlag2 = 1;

        } else {

            int keyState = ((Canvas) this).getGameAction(keyCode);

            switch (keyState) {

                case Canvas.UP:

                    holdUp = 1;

                    aimFlag = 1;

                    break;

                case Canvas.LEFT:

                    downFlag = 1;

                    leftPressed = 1;

                    break;

                case Canvas.RIGHT:

                    actionCount = 1;

                    selectFlag = 1;

                    break;

                case Canvas.DOWN:

                    holdDown = 1;

                    downPressed = 1;

                    break;

                case FIRE:

                    backFlag = 1;

                    actionMode = 1;

                    break;

            }

            // Digits are checked by character code after the game action switch. A digit that also
            // maps to a direction sets both groups of flags.
            if (keyCode > 0) {

                switch (keyCode) {

                    case '0': //48

                        digit4Flag = 1;

                        digit1Flag = 1;

                        break;

                    case '1': //49

                        digit8Flag = 1;

                        digit2Flag = 1;

                        break;

                    case '3': //51

                        cancelPressed = 1;

                        digit3Flag = 1;

                        break;

                    case '7': //55

                        digit5Flag = 1;

                        digit7Flag = 1;

                        break;

                    case '9': //57

                        digit6Flag = 1;

                        digit9Flag = 1;

                        break;

                }

            }

        }

    }

    /**
     * Only the held flags are cleared here; one-shot flags wait for clearInput.
     */
    public void keyReleased(int keyCode) {

        if (keyCode == -5) {

            backFlag = 0;

        } else {

            int keyState = ((Canvas) this).getGameAction(keyCode);

            switch (keyState) {

                case Canvas.UP:

                    holdUp = 0;

                    break;

                case Canvas.LEFT:

                    downFlag = 0;

                    break;

                case Canvas.RIGHT:

                    actionCount = 0;

                    break;

                case Canvas.DOWN:

                    holdDown = 0;

                    break;

                case FIRE:

                    backFlag = 0;

                    break;

            }

        }

        if (keyCode > 0) {

            switch (keyCode) {

                case '0':

                    digit1Flag = 0;

                    break;

                case '1':

                    digit2Flag = 0;

                    break;

                case '3':

                    digit3Flag = 0;

                    break;

                case '7':

                    digit7Flag = 0;

                    break;

                case '9':

                    digit9Flag = 0;

                    break;

            }

        }

    }

    public void clearInput() {

        menuIndex = 0;

        aimFlag = 0;

        downPressed = 0;

        leftPressed = 0;

        selectFlag = 0;

        softLeftFlag = 0;

        actionMode = 0;

        emptySlots = 0;

        digit8Flag = 0;

        cancelPressed = 0;

        digit4Flag = 0;

        digit5Flag = 0;

        digit6Flag = 0;

        exitFlag2 = 0;

    }

    /**
     * Held flags are cleared too, so a key released while the canvas was hidden cannot stay down.
     */
    public void showNotify() {

        canRender = true;

        clearInput();

        holdUp = 0;

        holdDown = 0;

        downFlag = 0;

        actionCount = 0;

        backFlag = 0;

        digit2Flag = 0;

        digit3Flag = 0;

        digit1Flag = 0;

        digit7Flag = 0;

        digit9Flag = 0;

    }

    /**
     * Hiding the canvas pauses the game: exitFlag stops update in paint and brings up the pause
     * menu.
     */
    public void hideNotify() {

        pauseGame();

    }

    public void pauseGame() {

        exitFlag = true;

        screenController.controlMusic(3);

        screenController.controlMusic(0);

    }

    public void loadRecordData() {

        try {

            String recordName = null;

            recordName = "longSave01";

            // Opened with create set to true, so a missing store is made empty and ends in the
            // else branch with recordFound false.
            RecordStore recorder = RecordStore.openRecordStore(recordName, true);

            RecordEnumeration enumeration = recorder.enumerateRecords(null, null, true);

            // The save methods keep at most one record per store, so reading from either end of
            // the enumeration reaches that record.
            if (enumeration.hasPreviousElement()) {

                recordFound = true;

                int recordId = enumeration.previousRecordId();

                ByteArrayInputStream recordBytes = new ByteArrayInputStream(recorder.getRecord(recordId));

                DataInputStream inputStream = new DataInputStream(recordBytes);

                readRecordData(inputStream);

            } else {

                recordFound = false;

            }

            enumeration.destroy();

            recorder.closeRecordStore();

        } catch (Exception e) {

            System.out.println("error in loadRmsData--" + e.toString());

        }

    }

    public void loadSaveSlot() {

        try {

            String recordName = null;

            // saveSet 0, 1 and 2 map to the same three names saveSlotData writes. Any other value
            // leaves recordName null.
            if (saveSet == 0) {

                recordName = "longSave4";

            }

            if (saveSet == 1) {

                recordName = "longSave2";

            }

            if (saveSet == 2) {

                recordName = "longSave3";

            }

            RecordStore recorder = RecordStore.openRecordStore(recordName, true);

            RecordEnumeration enumeration = recorder.enumerateRecords(null, null, true);

            if (enumeration.hasPreviousElement()) { //既に記録がある

                recordFound = true;

                int recordId = enumeration.previousRecordId();

                ByteArrayInputStream recordBytes = new ByteArrayInputStream(recorder.getRecord(recordId));

                DataInputStream inputStream = new DataInputStream(recordBytes);

                readGameState(inputStream);

            } else {

                recordFound = false;

            }

            enumeration.destroy();

            recorder.closeRecordStore();

        } catch (Exception e) {

            System.out.println("error in loadRmsData--" + e.toString());

        }

    }

    public void loadFullState() {

        try {

            String recordName = null;

            // saveSet 0, 1 and 2 map to the same three names saveFullState writes. Any other value
            // leaves recordName null.
            if (saveSet == 0) {

                recordName = "longSave14";

            }

            if (saveSet == 1) {

                recordName = "longSave12";

            }

            if (saveSet == 2) {

                recordName = "longSave13";

            }

            RecordStore recorder = RecordStore.openRecordStore(recordName, true);

            RecordEnumeration enumeration = recorder.enumerateRecords(null, null, true);

            if (enumeration.hasPreviousElement()) {

                recordFound = true;

                int recordId = enumeration.previousRecordId();

                ByteArrayInputStream recordBytes = new ByteArrayInputStream(recorder.getRecord(recordId));

                DataInputStream inputStream = new DataInputStream(recordBytes);

                int i = 0;

                gold2 = inputStream.readInt();

                unitCount2 = inputStream.readInt();

                // Every roster object and all eight fielded slots are replaced with blank Heroes
                // before any reads. Fielded slots past unitCount2 stay blank.
                for (int u = 0; u < maxUnits; u++) {

                    sprites[u] = new Hero();

                }

                for (int u = 0; u < 8; u++) {

                    units2[u] = new Hero();

                }

                comboCount = inputStream.readInt();

                experience = inputStream.readInt();

                cursorY = inputStream.readInt();

                // Reads unitCount and monsterCount, which bound the unit and link loops below.
                readUnitState(inputStream);

                for (int u = 0; u < maxUnits; u++) {

                    loadPlayer(inputStream, u, sprites);

                }

                // 出战的主人公引用同一批角色对象
                for (int k = 0; k < unitCount2; k++) {

                    // The blank Hero made above only carries the saved index. The slot is then
                    // replaced by the sprites entry that index names, so a fielded hero and its
                    // roster entry become one object. The index must lie in 0 to maxUnits-1.
                    units2[k].spawnX = inputStream.readInt();

                    units2[k] = sprites[units2[k].spawnX];

                    // Allocated after the swap, so the grid lands on the shared sprites object.
                    units2[k].cells = new byte[gridSize][gridSize];

                }

                for (int u = 0; u < 14; u++) {

                    updatePixelPos(u);

                }

                for (int k = 0; k < unitCount2; k++) {

                }

                for (int u = 0; u < unitCount; u++) {

                    loadUnit(inputStream, u, units);

                }

                applyScriptedUnits();

                for (int u = 0; u < monsterCount; u++) {

                    loadLink(inputStream, u, enemies);

                }

                // These blocks must stay in the same order as the matching save calls in
                // saveFullState.
                loadFlags(inputStream);

                loadPlayerTiles(inputStream, units2);

                loadUnitOptions(inputStream, units);

                loadPlayerItems(inputStream, units2);

                loadUnitItems(inputStream, units);

                loadPlayerLong(inputStream, units2);

                loadPlayerNew(inputStream, units2);

                loadSlots(inputStream);

                loadTiles(inputStream);

                loadItems(inputStream);

                loadMarkers(inputStream);

                loadTokens(inputStream);

            } else {

                recordFound = false;

            }

            enumeration.destroy();

            recorder.closeRecordStore();

        } catch (Exception e) {

            System.out.println("error in loadRmsData--" + e.toString());

        }

    }

    public void saveSlotData() {

        // Any exception ends the save without notice to the caller.
        try {

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            DataOutputStream dataStream = new DataOutputStream(outputStream);

            writeGameState(dataStream);

            byte[] data = outputStream.toByteArray();

            String recordName = null;

            if (saveSet == 0) {

                recordName = "longSave4";

            }

            if (saveSet == 1) {

                recordName = "longSave2";

            }

            if (saveSet == 2) {

                recordName = "longSave3";

            }

            RecordStore recorder = RecordStore.openRecordStore(recordName, true);

            RecordEnumeration enumeration = recorder.enumerateRecords(null, null, true);

            enumeration.reset();

            // Overwrites the first record when one exists and adds one otherwise, so each store
            // holds a single save.
            if (enumeration.hasNextElement()) {

                int recordId = enumeration.nextRecordId();

                recorder.setRecord(recordId, data, 0, data.length);

            } else {

                recorder.addRecord(data, 0, data.length);

            }

            enumeration.destroy();

            recorder.closeRecordStore();

        } catch (Exception e) {

        }

    }

    public void saveFullState() {

        try {

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            DataOutputStream dataStream = new DataOutputStream(outputStream);

            for (int u = 0; u < unitCount2; u++) {

            }

            // This write order is the read order of loadFullState. It is five ints, then unitCount
            // and monsterCount (read inside readUnitState), maxUnits players, unitCount2 roster
            // indices, unitCount units, monsterCount links, then the fixed block list. Adding or
            // moving a field on one side only shifts every later read.
            dataStream.writeInt(gold2);

            dataStream.writeInt(unitCount2);

            dataStream.writeInt(comboCount);

            dataStream.writeInt(experience);

            dataStream.writeInt(cursorY);

            dataStream.writeInt(unitCount);

            dataStream.writeInt(monsterCount);

            for (int u = 0; u < maxUnits; u++) {

                savePlayer(dataStream, u, sprites);

            }

            // spawnX is set to each roster entry's own index only after the players are written.
            // The values written below are therefore positions in sprites, which holds because
            // every units2 entry is one of the sprites objects, the way loadFullState rebuilds
            // them.
            for (int i1 = 0; i1 < maxUnits; i1++) {

                sprites[i1].spawnX = i1;

            }

            for (int k2 = 0; k2 < unitCount2; k2++) {

                dataStream.writeInt(units2[k2].spawnX);

                System.out.println("index" + units2[k2].spawnX);

            }

            for (int u = 0; u < unitCount; u++) {

                saveUnit(dataStream, u, units);

            }

            for (int u = 0; u < monsterCount; u++) {

                saveLink(dataStream, u, enemies);

            }

            saveFlags(dataStream);

            savePlayerTiles(dataStream, units2);

            saveUnitOptions(dataStream, units);

            savePlayerItems(dataStream, units2);

            saveUnitItems(dataStream, units);

            savePlayerLong(dataStream, units2);

            savePlayerNew(dataStream, units2);

            saveSlots(dataStream);

            saveTiles(dataStream);

            saveItems(dataStream);

            saveMarkers(dataStream);

            saveTokens(dataStream);

            byte[] data = outputStream.toByteArray();

            String recordName = null;

            if (saveSet == 0) {

                recordName = "longSave14";

            }

            if (saveSet == 1) {

                recordName = "longSave12";

            }

            if (saveSet == 2) {

                recordName = "longSave13";

            }

            RecordStore recorder = RecordStore.openRecordStore(recordName, true);

            RecordEnumeration enumeration = recorder.enumerateRecords(null, null, true);

            enumeration.reset();

            if (enumeration.hasNextElement()) {

                int recordId = enumeration.nextRecordId();

                recorder.setRecord(recordId, data, 0, data.length);

            } else {

                recorder.addRecord(data, 0, data.length);

            }

            enumeration.destroy();

            recorder.closeRecordStore();

        } catch (Exception e) {

        }

    }

    public void saveRecordData() {

        try {

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            DataOutputStream dataStream = new DataOutputStream(outputStream);

            writeRecordData(dataStream);

            byte[] data = outputStream.toByteArray();

            String recordName = null;

            recordName = "longSave01";

            RecordStore recorder = RecordStore.openRecordStore(recordName, true);

            RecordEnumeration enumeration = recorder.enumerateRecords(null, null, true);

            enumeration.reset();

            if (enumeration.hasNextElement()) {

                int recordId = enumeration.nextRecordId();

                recorder.setRecord(recordId, data, 0, data.length);

            } else {

                recorder.addRecord(data, 0, data.length);

            }

            enumeration.destroy();

            recorder.closeRecordStore();

        } catch (Exception e) {

        }

    }

//下方是各类保存用函数

    public void writeRecordData(DataOutputStream dataStream) {

        try {

            // backCount picks which of the three summary slots takes a snapshot of sprites[0]. The
            // other two are written back from the fields as they stand, so loadRecordData should
            // have filled them first or they go out as their defaults.
            if (backCount == 0) {

                hasRecordA = true;

                recordA_byte = sprites[0].maxPower;

                recordA_level = sprites[0].unitId;

            }

            if (backCount == 1) {

                hasRecordB = true;

                recordB_byte = sprites[0].maxPower;

                recordB_level = sprites[0].unitId;

            }

            if (backCount == 2) {

                hasRecordC = true;

                recordC_byte = sprites[0].maxPower;

                recordC_level = sprites[0].unitId;

            }

            // Order must match readRecordData: six ints, then four booleans.
            dataStream.writeInt(recordA_byte);

            dataStream.writeInt(recordB_byte);

            dataStream.writeInt(recordC_byte);

            dataStream.writeInt(recordA_level);

            dataStream.writeInt(recordB_level);

            dataStream.writeInt(recordC_level);

            dataStream.writeBoolean(hasRecordA);

            dataStream.writeBoolean(hasRecordB);

            dataStream.writeBoolean(hasRecordC);

            dataStream.writeBoolean(backDisabled);

        } catch (Exception e) {

        }

    }

    public void writeGameState(DataOutputStream dataStream) {

        try {

            dataStream.writeInt(stageId);

            dataStream.writeInt(level);

            dataStream.writeInt(bonus);

            dataStream.writeInt(cash);

            dataStream.writeInt(roundNumber);

            dataStream.writeInt(gameState);

            dataStream.writeInt(sprites[0].columns);

            dataStream.writeInt(sprites[0].col);

            dataStream.writeInt(sprites[0].row);

            dataStream.writeBoolean(forceEnd);

        } catch (Exception e) {

        }

    }

//下方是各类读写用函数

    public void readRecordData(DataInputStream dataStream) {

        try {

            recordA_byte = dataStream.readInt();

            recordB_byte = dataStream.readInt();

            recordC_byte = dataStream.readInt();

            recordA_level = dataStream.readInt();

            recordB_level = dataStream.readInt();

            recordC_level = dataStream.readInt();

            hasRecordA = dataStream.readBoolean();

            hasRecordB = dataStream.readBoolean();

            hasRecordC = dataStream.readBoolean();

            backDisabled = dataStream.readBoolean();

        } catch (Exception e) {

        }

    }

    public void readGameState(DataInputStream dataStream) {

        try {

            // Reads by position, in the order writeGameState writes: nine ints, then one boolean.
            // The sixth to ninth ints land in battleState, attackValue, heroWidth and heroY.
            stageId = dataStream.readInt();

            level = dataStream.readInt();

            refreshCells();

            bonus = dataStream.readInt();

            cash = dataStream.readInt();

            roundNumber = dataStream.readInt();

            battleState = dataStream.readInt();

            attackValue = dataStream.readInt();

            heroWidth = dataStream.readInt();

            heroY = dataStream.readInt();

            forceEnd = dataStream.readBoolean();

            // Per-battle counters and flags are not stored, so a loaded game always starts with
            // them cleared.
            heroLevelUpCount = 0;

            animCounter = 0;

            animating = false;

            battleEnded = false;

            autoPlay = false;

        } catch (Exception e) {

        }

    }

    public void readUnitState(DataInputStream dataStream) {

        try {

            frameCounter2 = 0;

            actionCode = 0;

            initHeroes();

            this.unitCount = dataStream.readInt();

            System.out.println("enemyII" + this.unitCount);

            monsterCount = dataStream.readInt();

            System.out.println("enemyII" + monsterCount);

            // 以下调用会改动数量，先保存读出的值
            int enemyI = this.unitCount;

            int enemyII = monsterCount;

            // Entries are created before refreshStage, updateSlotSizes and spawnUnits run. The
            // counts are put back after those calls, so the loop below visits exactly the number
            // of units saved.
            for (int i = 0; i < this.unitCount; i++) {

                units[i] = new BattleState();

            }

            for (int i = 0; i < monsterCount; i++) {

                enemies[i] = new Battle();

            }

            refreshStage();

            updateSlotSizes();

            spawnUnits();

            this.unitCount = enemyI;

            monsterCount = enemyII;

            for (int i = 0; i < this.unitCount; i++) {

                // Each unit gets a fresh gridSize by gridSize grid before its stats, effects and
                // position are applied.
                units[i].grid = new byte[gridSize][gridSize];

                initUnitStats(i);

                applyUnitEffects(i);

                placeUnit(i);

            }

            applyStageConfig();

            dialogs.loadStage();

        } catch (Exception e) {

        }

    }

}

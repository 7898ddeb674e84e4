import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends Canvas {

    int screenHeight = 320;
    int screenWidth = 240;

    UiScreen renderer;
    int selectedBg;

    public static final int MODE_PLAY = 1;

    Image background;
    Image cursorImage5;
    Image bigAttackImage1;
    Image bannerImage;
    int flashCount = 0;
    public static final int DEFAULT_SPEED = 3;
    int actionMode = 0;
    int menuState;
    int phase2 = 1;

    Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    boolean paused2 = false;
    int actionState = 0;
    int cursorCol = 0;
    int cursorRow = 0;
    int activeUnit = -1;
    int activeHero = -1;
    int activeEnemy = -1;
    int attackUnitIndex = -1;
    int attackEffectIndex = -1;
    int attackBuildingIndex = -1;
    int unitCount = 0;
    int monsterCount = 0;
    int unitCount2 = 0;
    int hoverKind = 0;
    int pageIndex3 = 0;
    int[] blockIndices = new int[30];
    byte[] nextRows = new byte[150];
    int[] comboSlots = new int[10];
    boolean animating = false;
    boolean battleEnded = false;
    boolean autoPlay = false;
    int heroLevelUpCount = 0;
    int animCounter = 0;
    Button[] items = null;
    Setting[] effectSprites = null;
    Setting[] bossTypes = null;
    int attackPower = 0;
    int pageIndex = 1;
    int confirmChoice = 0;
    int battleState;
    boolean forceEnd = false;
    boolean drawing = true;
    int animTick = 0;
    int msgIndex = 0;

    int maxUnits = 16;
    int detailIndex = 0;
    boolean extraFlag = false;
    int blinkTicks = 0;
    BattleState[] units;
    Battle[] enemies;
    Hero[] units2;
    Hero[] sprites;

    public void drawChoiceButtons(Graphics gr, int y) {
        renderer.fillPanel(gr, 37, y - 3, 20, 20);
        // The right button's x is the screen width minus 40, minus the width of one glyph, minus
        // 3. On a 240-pixel screen with a 12-pixel glyph, that gives 185.
        renderer.fillPanel(gr, screenWidth + -40 - font.stringWidth("\u6211") - 3, y - 3, 20, 20);
        // confirmChoice 1 highlights the right button and 0 the left one. Any other value draws
        // neither label.
        if (confirmChoice == 1) {
            gr.setColor(255, 83, 33);
            gr.fillRect(screenWidth + -40 - font.stringWidth("\u6211") - 3, y - 3, 20, 20);
            gr.setColor(250, 50, 0);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            gr.drawString("\u662f", 40, y, 20);
            gr.setColor(255, 255, 255);
            gr.drawString("\u5426", screenWidth + -40 - font.stringWidth("\u6211"), y, 20);
        }
        if (confirmChoice == 0) {
            gr.setColor(255, 83, 33);
            gr.fillRect(37, y - 3, 20, 20);
            gr.setColor(255, 255, 255);
            gr.drawString("\u662f", 40, y, 20);
            gr.setColor(250, 50, 0);
            gr.drawString("\u5426", screenWidth + -40 - font.stringWidth("\u6211"), y, 20);
        }
        // The frames are drawn last so the borders sit on top of the highlight fill.
        renderer.drawFrame(gr, 37, y - 3, 20, 20);
        renderer.drawFrame(gr, screenWidth + -40 - font.stringWidth("\u6211") - 3, y - 3, 20, 20);
    }

    public void drawTextButton(Graphics gr, int y, String txt) {
        // The box is as wide as the text plus one glyph plus 4 pixels, and is centred on the
        // screen. The text inside it is centred separately.
        renderer.fillPanel(gr, (screenWidth - font.stringWidth("\u6211") - font.stringWidth(txt) - 4) / 2, y - 3, font.stringWidth(txt) + font.stringWidth("\u6211") + 4, 30);
        renderer.drawFrame(gr, (screenWidth - font.stringWidth("\u6211") - font.stringWidth(txt) - 4) / 2, y - 3, font.stringWidth(txt) + font.stringWidth("\u6211") + 4, 30);
        gr.setColor(255, 219, 162);
        gr.drawString(txt, (screenWidth - font.stringWidth(txt)) / 2, y + 6, 20);
    }

    public void drawPauseMenu(Graphics gr, int y) {
        // The clip is reset to the whole screen first so that a clip left over from earlier
        // drawing cannot cut off the box.
        gr.setClip(0, 0, screenWidth, screenHeight);
        gr.setColor(102, 102, 102);
        // The box width comes from the second line, and the second line is drawn 18 pixels below
        // the first inside the 60-pixel-high box.
        gr.fillRect((screenWidth - font.stringWidth("\u6211") - font.stringWidth("\u6309\u53f3\u529f\u80fd\u952e\u8fd4\u56de") - 4) / 2, y - 3, font.stringWidth("\u6309\u53f3\u529f\u80fd\u952e\u8fd4\u56de") + font.stringWidth("\u6211") + 4, 60);
        renderer.drawFrame(gr, (screenWidth - font.stringWidth("\u6211") - font.stringWidth("\u6309\u53f3\u529f\u80fd\u952e\u8fd4\u56de") - 4) / 2, y - 3, font.stringWidth("\u6309\u53f3\u529f\u80fd\u952e\u8fd4\u56de") + font.stringWidth("\u6211") + 4, 60);
        gr.setColor(255, 255, 255);
        gr.drawString("\u6e38\u620f\u6682\u505c", (screenWidth - font.stringWidth("\u6e38\u620f\u6682\u505c")) / 2, y + 6, 20);
        gr.drawString("\u6309\u53f3\u529f\u80fd\u952e\u8fd4\u56de", (screenWidth - font.stringWidth("\u6309\u53f3\u529f\u80fd\u952e\u8fd4\u56de")) / 2, y + 18 + 6, 20);
    }

    // Each kind b has its own growth factor and base offset; the result adds the bonuses d..g and subtracts h.
    public int calcAttackValue(int a, int b, int c, int d, int e, int f, int g, int h) {

        int factor = 0;
        int offset = 0;
        if (b == 1) {
            factor = 8;
            offset = 49;
        }
        if (b == 2) {
            factor = 5;
            offset = 42;
        }
        if (b == 3) {
            factor = 2;
            offset = 25;
        }
        if (b == 4) {
            factor = 2;
            offset = 25;
        }
        if (b == 5) {
            factor = 2;
            offset = 25;
        }
        if (b == 6) {
            factor = 8;
            offset = 51;
        }
        if (b == 7) {
            factor = 8;
            offset = 50;
        }
        if (b == 8) {
            factor = 6;
            offset = 35;
        }
        if (b == 9) {
            factor = 8;
            offset = 50;
        }
        if (b == 10) {
            factor = 6;
            offset = 40;
        }
        if (b == 11) {
            factor = 3;
            offset = 25;
        }
        if (b == 12) {
            factor = 8;
            offset = 50;
        }
        // Integer division truncates both a/10 and a/2. Worked example for kind 1 with a=35, c=2
        // and no bonuses: (3 - 5 + 8) * 2 = 12, plus 17, plus 49, gives 78. An unlisted kind keeps
        // factor 0 and offset 0, so the result is c*(a/10 - 5) + a/2, which is negative for small
        // a (a=20, c=3 gives -9 + 10 = 1, and a=10, c=3 gives -12 + 5 = -7).
        return c * (a / 10 - 5 + factor) + a / 2 + offset + d + e + f + g - h;
    }

    public void tickEffects() {
        // Only live slots are recomputed: unitId > 0 for allied units and round > 0 for units.
        for (int i = 0; i < unitCount2; i++) {
            if (units2[i].unitId > 0) {
                units2[i].item.computeTotals();
                units2[i].stats.computeTotals();
            }
        }
        for (int j = 0; j < unitCount; j++) {
            if (units[j].round > 0) {
                units[j].item.computeTotals();
                units[j].stats.computeTotals();
            }
        }
    }

    public void tickSprites(ItemData itemList[], Gear gearList[]) {
        // The counts 60 and 20 are fixed, so itemList needs at least 60 entries and gearList at
        // least 20, none of them null.
        for (int i = 0; i < 60; i++) {
            itemList[i].computeTotals();
        }
        for (int j = 0; j < 20; j++) {
            gearList[j].computeTotals();
        }
    }

    public void resetSprites() {
        // maxUnits bounds both loops, so sprites must hold at least maxUnits non-null entries.
        for (int i = 0; i < maxUnits; i++) {
            sprites[i].unitId = sprites[i].baseUnitId;
            sprites[i].turnDone = false;
        }
        // This pass starts only after the first loop has restored every unit's id, so refreshUnit
        // never sees a partly reset set of units. The turn values are assigned after refreshUnit,
        // so the base values are what remains once it returns.
        for (int i = 0; i < maxUnits; i++) {
            refreshUnit(i);
            sprites[i].turnValueA = sprites[i].baseValueA;
            sprites[i].turnValueB = sprites[i].baseValueB;
        }
    }

    public int calcUnitY(int a, int b, int c, int d, int e, int f, int g, int h) {
        int factor = 0;
        int offset = 0;
        if (b == 1) {
            factor = 3;
            offset = 24;
        }
        if (b == 2) {
            factor = 4;
            offset = 28;
        }
        if (b == 3) {
            factor = 1;
            offset = 22;
        }
        if (b == 11) {
            factor = 3;
            offset = 20;
        }
        if (b == 4) {
            factor = 1;
            offset = 15;
        }
        if (b == 5) {
            factor = 1;
            offset = 15;
        }
        if (b == 6) {
            factor = 2;
            offset = 20;
        }
        if (b == 7) {
            factor = 1;
            offset = 20;
        }
        if (b == 8) {
            factor = 2;
            offset = 20;
        }
        if (b == 9) {
            factor = 12;
            offset = 30;
        }
        if (b == 10) {
            factor = 13;
            offset = 30;
        }
        if (b == 12) {
            factor = 3;
            offset = 25;
        }
        return c * (a / 10 - 5 + factor) + a / 2 + offset + d + e + f + g - h;
    }

    public int calcUnitOffset(int a, int b, int c, int d, int e, int f, int g, int h) {
        int factor = 0;
        int offset = 0;
        if (b == 1) {
            factor = 0;
            offset = 0;
        }
        if (b == 2) {
            factor = 0;
            offset = 0;
        }
        if (b == 3) {
            factor = 6;
            offset = 45;
        }
        if (b == 11) {
            factor = 7;
            offset = 45;
        }
        if (b == 4) {
            factor = 5;
            offset = 40;
        }
        if (b == 5) {
            factor = 0;
            offset = 0;
        }
        if (b == 6) {
            factor = 0;
            offset = 0;
        }
        if (b == 7) {
            factor = 0;
            offset = 0;
        }
        if (b == 8) {
            factor = 4;
            offset = 30;
        }
        if (b == 9) {
            factor = 0;
            offset = 0;
        }
        if (b == 10) {
            factor = 0;
            offset = 0;
        }
        if (b == 12) {
            factor = 0;
            offset = 0;
        }
        // Kinds 1, 2, 5, 6, 7, 9, 10 and 12 set factor and offset to zero, so they give the same
        // result as a kind that is not listed at all.
        return c * (a / 10 - 5 + factor) + a / 2 + offset + d + e + f + g - h;
    }

    public int calcUnitX(int a, int b, int c, int d, int e, int f, int g, int h) {
        int factor = 0;
        int offset = 0;
        if (b == 1) {
            factor = 2;
            offset = 25;
        }
        if (b == 2) {
            factor = 4;
            offset = 35;
        }
        if (b == 3) {
            factor = 3;
            offset = 40;
        }
        if (b == 11) {
            factor = 6;
            offset = 40;
        }
        if (b == 4) {
            factor = 4;
            offset = 35;
        }
        if (b == 5) {
            factor = 4;
            offset = 35;
        }
        if (b == 6) {
            factor = 1;
            offset = 20;
        }
        if (b == 7) {
            factor = 1;
            offset = 20;
        }
        if (b == 8) {
            factor = 1;
            offset = 20;
        }
        if (b == 9) {
            factor = 15;
            offset = 40;
        }
        if (b == 10) {
            factor = 16;
            offset = 40;
        }
        if (b == 12) {
            factor = 3;
            offset = 25;
        }
        return c * (a / 10 - 5 + factor) + a / 2 + offset + d + e + f + g - h;
    }


    public int sumCoords(int a, int b, int c, int d) {
        int result = 0;
        result = a + b + c - d;
        return result;
    }


    /**
     * The parameter units hides the field of the same name. Every formula takes zone as the kind
     * and maxPower as the multiplier.
     */
    public void updateUnitPositions(Hero[] units, int i) {
        units[i].shield = calcAttackValue(units[i].columns, units[i].zone, units[i].maxPower, units[i].item.totalA, units[i].weapon.totalA, units[i].armor.tip, units[i].width, units[i].radius);
        units[i].bounces = calcUnitY(units[i].row, units[i].zone, units[i].maxPower, units[i].stats.totalA, units[i].weapon.weight, units[i].armor.baseA, units[i].face, units[i].nextFrame);
        units[i].dashes = calcUnitOffset(units[i].col, units[i].zone, units[i].maxPower, units[i].item.totalB, units[i].weapon.totalB, units[i].armor.totalB, units[i].sizeX, units[i].angle);
        units[i].dodges = calcUnitX(units[i].col, units[i].zone, units[i].maxPower, units[i].stats.totalB, units[i].weapon.baseB, units[i].armor.totalA, units[i].sizeY, units[i].spin);
        units[i].speedUp = sumCoords(units[i].frame, units[i].armor.bonusB, units[i].alpha, units[i].mass);
    }

    public void updateBuildingPositions() {
        // activeEnemy indexes units directly, so it must already point at a valid slot. At its
        // reset value of -1 this throws ArrayIndexOutOfBoundsException.
        units[activeEnemy].hitCount = calcAttackValue(units[activeEnemy].unitLevel, units[activeEnemy].quota, units[activeEnemy].stage, units[activeEnemy].item.totalA, units[activeEnemy].weapon.totalA, units[activeEnemy].armor.tip, units[activeEnemy].score, units[activeEnemy].pending);
        units[activeEnemy].missCount = calcUnitY(units[activeEnemy].level, units[activeEnemy].quota, units[activeEnemy].stage, units[activeEnemy].stats.totalA, units[activeEnemy].weapon.weight, units[activeEnemy].armor.baseA, units[activeEnemy].draws, units[activeEnemy].first);
        units[activeEnemy].wins = calcUnitOffset(units[activeEnemy].mp, units[activeEnemy].quota, units[activeEnemy].stage, units[activeEnemy].item.totalB, units[activeEnemy].weapon.totalB, units[activeEnemy].armor.totalB, units[activeEnemy].bonus, units[activeEnemy].wait);
        units[activeEnemy].losses = calcUnitX(units[activeEnemy].mp, units[activeEnemy].quota, units[activeEnemy].stage, units[activeEnemy].stats.totalB, units[activeEnemy].weapon.baseB, units[activeEnemy].armor.totalA, units[activeEnemy].combo, units[activeEnemy].xPos);
        units[activeEnemy].turn = sumCoords(units[activeEnemy].flags, units[activeEnemy].armor.bonusB, units[activeEnemy].rank, units[activeEnemy].sub);
    }


    public void updateEffectPosition(int i) {
        // Each value follows the same shape as the calc methods without the per-kind table: a
        // base, plus byteCount times a per-field factor, plus a bonus, minus a penalty.
        enemies[i].acCount = enemies[i].orderIndex + (enemies[i].byteCount * enemies[i].speed) + enemies[i].yieldCount - enemies[i].rowCount;
        enemies[i].outCount = enemies[i].doCount + (enemies[i].byteCount * enemies[i].nodeCount) + enemies[i].frame - enemies[i].maxCount;
        enemies[i].pendingCount = enemies[i].wallCount + (enemies[i].byteCount * enemies[i].elapsed) + enemies[i].forCount - enemies[i].bonus;
        enemies[i].gotoCount = enemies[i].xCount + (enemies[i].byteCount * enemies[i].fired) + enemies[i].intCount - enemies[i].cost;
        enemies[i].jumpCount = sumCoords(enemies[i].tryCount, enemies[i].armor.bonusB, enemies[i].aaCount, enemies[i].weight);
    }


    /**
     * Copies field by field from gear4 into gear3 and leaves gear4 unchanged. A field added to
     * Gear is not copied unless it is added here too.
     */
    public void copyState(Gear gear3, Gear gear4) {
        gear3.name = gear4.name;
        gear3.desc = gear4.desc;
        gear3.tip = gear4.tip;
        gear3.note = gear4.note;
        gear3.totalA = gear4.totalA;
        gear3.totalB = gear4.totalB;
        gear3.baseA = gear4.baseA;
        gear3.bonusA = gear4.bonusA;
        gear3.baseB = gear4.baseB;
        gear3.bonusB = gear4.bonusB;
        gear3.scale = gear4.scale;
        gear3.level = gear4.level;
        gear3.extra = gear4.extra;
        gear3.slots = gear4.slots;
        gear3.locked = gear4.locked;
        gear3.rarity = gear4.rarity;
        gear3.index = gear4.index;
    }

    /**
     * Copies field by field from src into dest. A field added to Skill has to be added here as
     * well.
     */
    public void copyParticleState(Skill dest, Skill src) {
        dest.name = src.name;
        dest.desc = src.desc;
        dest.spd = src.spd;
        dest.def = src.def;
        dest.atk = src.atk;
        dest.hp = src.hp;
        dest.range = src.range;
        dest.cost = src.cost;
        dest.mp = src.mp;
        dest.radius = src.radius;
        dest.duration = src.duration;
        dest.count = src.count;
        dest.used = src.used;
        dest.tier = src.tier;
        dest.id = src.id;
    }

    public void initSkillTable() {
        // effectSprites must already be allocated with at least 6 slots.
        effectSprites[0] = new Setting("\u5406  \u559d", "\u5438\u5f15\u4ec7\u6068", 0, 20, 5, 0, 0, 0, 1);
        effectSprites[1] = new Setting("\u6012  \u65a9", "\u6280\u80fd\u653b\u51fb", 150, 20, 5, 1, 0, 0, 3);
        effectSprites[2] = new Setting("\u62a4  \u4f53", "\u589e\u52a0\u9632\u5fa1", 13, 25, 10, 0, 0, 0, 2);
        effectSprites[3] = new Setting("\u5632  \u8bbd", "\u589e\u52a0\u4ec7\u6068", 0, 40, 30, 1, 0, 0, 4);
        effectSprites[4] = new Setting("\u9f99\u708e\u65a9", "\u6280\u80fd\u653b\u51fb", 200, 40, 40, 1, 1, 0, 3);
        effectSprites[5] = new Setting("\u571f\u9f99\u9635", "\u571f\u7cfb\u653b\u51fb", 128, 80, 1000, 4, 1, 1, 3);
    }

    public void initItemTable2() {
        // bossTypes must already be allocated with at least 20 slots.
        bossTypes[0] = new Setting("\u707c  \u70e7", "", 112, 10, 0, 4, 0, 0, 1);
        bossTypes[1] = new Setting("\u5730\u72f1\u706b", "", 105, 20, 0, 4, 2, 0, 1);
        bossTypes[2] = new Setting("\u70c8  \u708e", "", 120, 10, 0, 4, 0, 0, 1);
        bossTypes[3] = new Setting("\u6bc1  \u706d", "", 115, 20, 0, 4, 2, 0, 1);
        bossTypes[4] = new Setting("\u9f99  \u708e", "", 124, 10, 0, 4, 0, 0, 1);
        bossTypes[5] = new Setting("\u672b  \u65e5", "", 118, 20, 0, 4, 3, 0, 1);
        bossTypes[6] = new Setting("\u6d4a  \u6d41", "", 113, 10, 0, 4, 0, 0, 1);
        bossTypes[7] = new Setting("\u6c34  \u9635", "", 107, 20, 0, 4, 2, 0, 1);
        bossTypes[8] = new Setting("\u65cb  \u6da1", "", 120, 10, 0, 4, 0, 0, 1);
        bossTypes[9] = new Setting("\u6d77  \u5578", "", 115, 20, 0, 4, 2, 0, 1);
        bossTypes[10] = new Setting("\u6c34\u9f99\u6ce2", "", 123, 10, 0, 4, 0, 0, 1);
        bossTypes[11] = new Setting("\u6c34  \u9f99", "", 118, 20, 0, 4, 3, 0, 1);
        bossTypes[12] = new Setting("\u843d  \u77f3", "", 115, 10, 0, 4, 0, 0, 1);
        bossTypes[13] = new Setting("\u5730  \u88c2", "", 110, 20, 0, 4, 2, 0, 1);
        bossTypes[14] = new Setting("\u5c71  \u5d29", "", 122, 10, 0, 4, 0, 0, 1);
        bossTypes[15] = new Setting("\u5929  \u5d29", "", 117, 20, 0, 4, 2, 0, 1);
        bossTypes[16] = new Setting("\u571f\u9f99\u672f", "", 127, 10, 0, 4, 0, 0, 1);
        bossTypes[17] = new Setting("\u5c71  \u795e", "", 120, 20, 0, 4, 3, 0, 1);
        // This entry has the same name, text and arguments as effectSprites[5], except the third
        // value, which is 140 here and 128 there.
        bossTypes[18] = new Setting("\u571f\u9f99\u9635", "\u571f\u7cfb\u653b\u51fb", 140, 80, 1000, 4, 1, 1, 3);
        bossTypes[19] = new Setting("\u56de\u6625\u672f", "\u6062\u590d\u751f\u547d", 120, 100, 45, 4, 0, 0, 1);
    }

    // Intentionally does nothing.
    public void ignoreInput(int x, int y, int z) {
    }

    /**
     * Checks allied units first, then units, then enemies, and stops at the first match. hoverKind
     * is set to 1, 2 or 3 to say which group the hit came from, and stays 0 when nothing is under
     * the cursor.
     */
    public void findTargetAtCursor() {
        boolean found = false;
        int targetX = 0;
        hoverKind = 0;
        if (!found) {
            for (int i = 0; i < unitCount2; i++) {
                if (units2[i].unitId > 0) {
                    // The cursor row is one greater than a unit's grid row. For example, cursor
                    // row 5 matches a unit at gridY 4.
                    if (units2[i].gridX == cursorCol && units2[i].gridY == cursorRow - 1) {
                        activeUnit = i;
                        found = true;
                        hoverKind = 1;
                        break;
                    }
                    // This reset runs for every live slot that does not match. If a later slot
                    // matches, the index is overwritten. If no slot is live, activeUnit keeps
                    // whatever value it had before the call.
                    activeUnit = -1;
                }
            }
        } else {
            activeUnit = -1;
        }
        if (!found) {
            for (int i = 0; i < unitCount; i++) {
                if (units[i].round > 0) {
                    if (units[i].atk == cursorCol && units[i].def == cursorRow - 1) {
                        activeEnemy = i;
                        found = true;
                        hoverKind = 2;
                        break;
                    }
                    activeEnemy = -1;
                }
            }
        } else {
            activeEnemy = -1;
        }
        if (!found) {
            for (int i = 0; i < monsterCount; i++) {
                if (enemies[i].battleId > 0) {
                    if (enemies[i].col == cursorCol && enemies[i].startY == cursorRow - 1) {
                        activeHero = i;
                        targetX = 1;
                        hoverKind = 3;
                        break;
                    }
                    activeHero = -1;
                }
            }

        } else {
            activeHero = -1;
        }
    }

    /**
     * Uses the same cursor test as findTargetAtCursor but searches in a different order: allied
     * units, then enemies, then units. It does not touch hoverKind.
     */
    public void findAttackTarget() {
        boolean found = false;
        int targetX = 0;
        if (!found) {
            for (int i = 0; i < unitCount2; i++) {
                if (units2[i].unitId > 0) {
                    if (units2[i].gridX == cursorCol && units2[i].gridY == cursorRow - 1) {
                        attackUnitIndex = i;
                        found = true;
                        break;
                    }
                    attackUnitIndex = -1;
                }
            }
        } else {
            attackUnitIndex = -1;
        }
        if (!found) {
            for (int i = 0; i < monsterCount; i++) {
                if (enemies[i].battleId > 0) {
                    if (enemies[i].col == cursorCol && enemies[i].startY == cursorRow - 1) {
                        attackEffectIndex = i;
                        found = true;
                        break;
                    }
                    attackEffectIndex = -1;
                }
            }
        } else {
            attackEffectIndex = -1;
        }
        if (!found) {
            for (int i = 0; i < unitCount; i++) {
                if (units[i].round > 0) {
                    if (units[i].atk == cursorCol && units[i].def == cursorRow - 1) {
                        attackBuildingIndex = i;
                        targetX = 1;
                        break;
                    }
                    attackBuildingIndex = -1;
                }
            }
        } else {
            attackBuildingIndex = -1;
        }
    }

    public void checkTurnEnd() {
        int aliveCount = 0;
        for (int i = 0; i < unitCount2; i++) {
            if (units2[i].unitId > 0 && units2[i].alive) {
                aliveCount++;
            }
        }
        System.out.println("dddddddddddd");
        // The objective check always runs. The recruit and condition checks run only while drawing
        // is false.
        checkStageObjectives();
        if (!drawing) {
            checkRecruitEvent();
        }
        if (!drawing) {
            checkStageConditions();
        }
        // actionState becomes 99 only when no allied unit is alive and every busy flag is idle, so
        // a pending animation, level-up or auto-play postpones it to a later call.
        if (aliveCount == 0 && battleState != 2) {
            System.out.println("aaa");
            System.out.println("bbbb" + heroLevelUpCount);
            System.out.println("cccc");
            if (actionState == 0 && !drawing && heroLevelUpCount == 0 && animCounter == 0 && !animating && !battleEnded && !autoPlay && !extraFlag && !forceEnd) {
                actionState = 99;
                clearInput();
            }
        }
    }

    public void collectNearbyBuildings(int range, int x, int y) {
        pageIndex3 = 0;
        for (int i = 0; i < unitCount; i++) {
            // Manhattan distance. (def + 1) - (y + 1) equals def - y, so a unit at def 2 and atk 3
            // is 1 + 1 = 2 away from y=1, x=2. blockIndices has 30 slots, so more than 30 matches
            // would throw ArrayIndexOutOfBoundsException. pageIndex3 ends as the number of
            // matches.
            if (units[i].round > 0 && Math.abs(units[i].def + 1 - (y + 1)) + Math.abs(units[i].atk - x) <= range) {
                blockIndices[pageIndex3] = i;
                pageIndex3++;
            }
        }
    }

    public void collectExactDistanceBuildings(int range, int x, int y) {
        pageIndex3 = 0;
        for (int i = 0; i < unitCount; i++) {
            // Same as collectNearbyBuildings, but keeps only units at exactly the given distance.
            // The same 30-slot limit on blockIndices applies.
            if (units[i].round > 0 && Math.abs(units[i].def + 1 - (y + 1)) + Math.abs(units[i].atk - x) == range) {
                blockIndices[pageIndex3] = i;
                pageIndex3++;
            }
        }
    }

}

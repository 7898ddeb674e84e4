/*
 * Builds the fixed skill and equipment tables and paints menu, shop, equipment, save-slot,
 * battle-result and battle-HUD panels through MIDP lcdui Graphics. The init methods fill each
 * array, pad any gap with a default object, stamp each equipment entry with its own index and then
 * write a shop count into battleCanvas. They therefore need the constructor's battleCanvas, and
 * they must run before any draw method reads the tables. Draw methods read cursor, page and unit
 * state from battleCanvas and write pageCount, menuX, choicePanelTop and frame counters back to
 * it, so input handling sees the layout of the last frame drawn. Many panels paint in a fixed
 * order: fill, highlight bar, frame, then text. Several leave menuPanelWidth and menuPanelHeight
 * set for drawSkillMenu and drawSkillList to reuse.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the skill and equipment tables and draws every menu panel. Most panels are centred in a
 * fixed 240x320 area. Many draw methods also write paging and layout state back into battleCanvas. Anchor
 * 20 in drawString and drawImage is TOP|LEFT.
 */
public class UiScreen {

    // =========================================================
    //  技能数据
    // =========================================================
    Setting[] skills = null;        // length=30
    /**
     * Filled by initPoisonSkills at indices 0..13; slots 14..29 stay null. drawSkillMenu passes
     * this table to drawSkillList when the active hero's heroTroopClass is 4.
     */
    Setting[] poisonSkills = null;  // length=30
    /**
     * Filled by initElementSkills at indices 0..19; slots 20..29 stay null. drawSkillMenu passes
     * this table to drawSkillList when heroTroopClass is 3.
     */
    Setting[] elementSkills = null; // length=30

    // =========================================================
    //  装备数据库
    // =========================================================
    ItemData[] weapons;    // length=60
    /**
     * After initArmors every one of the 20 slots is non-null, because the empty index 14 gets a
     * default Gear, and each Gear.index equals its array position.
     */
    Gear[] armors;         // length=20
    /**
     * After initHelmets all 20 slots are non-null, with index 16 padded by a default Skill, and
     * each entry's id equals its position.
     */
    Skill[] helmets;       // length=20
    /**
     * After initAccessories all 50 slots are non-null. Indices 24..44 are padded with default
     * Skill objects, and each id equals its position.
     */
    Skill[] accessories;   // length=50

    // =========================================================
    //  界面字段
    // =========================================================
    Font font;
    /**
     * Each centred panel sets this before it draws, and nothing resets it afterwards.
     * drawSkillMenu and drawSkillList place their text from whatever value the last panel left
     * here, so calling another panel in between shifts the skill list.
     */
    int menuPanelWidth;
    /**
     * Also left set by the last panel drawn. drawSkillMenu and drawSkillList use it for their
     * vertical origin, (screenHeight - menuPanelHeight)/2.
     */
    int menuPanelHeight;
    /**
     * Cached once from the chosen font; only rowPitch is derived from it in the shown code.
     */
    int glyphHeight;
    /**
     * One text row: the font height plus 1 px. List rows, highlight bars and grid lines all step
     * by this, so a 15 px font gives 16 px rows and an 80 px five-row panel.
     */
    int rowPitch;
    /**
     * Fixed at 240 rather than read from the canvas, so every centring formula and the clip reset
     * in drawFrame and drawNumber assume a 240 px wide screen.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Shared game state: the draw methods read cursors, pages, units and images from it and write
     * layout values back. The init methods also write shop counts into it, so it must be non-null
     * before they run.
     */
    BattleCanvas battleCanvas;

    // =========================================================
    //  构造函数
    // =========================================================
    public UiScreen(BattleCanvas battleCanvas) {
        // Columns are laid out as multiples of the width of one glyph, so they line up with the
        // text only if glyphs share one width, which is what the monospace face is requested for.
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        glyphHeight = font.getHeight();
        // The extra pixel keeps adjacent rows and the grid lines drawn between them from touching
        // the glyphs.
        rowPitch = glyphHeight + 1;
        // The 240x320 size is hard-coded here, not taken from the device.
        screenWidth = 240;
        screenHeight = 320;
        this.battleCanvas = battleCanvas;
        // The arrays start out full of nulls; the init methods must fill them before any draw
        // method dereferences an entry.
        skills = new Setting[30];
        poisonSkills = new Setting[30];
        elementSkills = new Setting[30];
        weapons = new ItemData[60];
        armors = new Gear[20];
        helmets = new Skill[20];
        accessories = new Skill[50];
    }

    // =========================================================
    //  技能数据初始化
    // =========================================================
    public void initSkills() {
        // Fills indices 0..20 in order and leaves 21..29 null. drawSkillList walks from index 0
        // and stops at the first entry whose requiredLevel exceeds the unit level, so every entry
        // it reaches before stopping must be non-null.
        skills[0] = new Setting("小回复", "恢复生命", 50, 10, 0, 4, 0, 0, 1);
        skills[1] = new Setting("援  队", "恢复生命", 50, 25, 10, 4, 1, 0, 1);
        skills[2] = new Setting("坚  强", "增加防御", 12, 30, 15, 4, 0, 0, 2);
        skills[3] = new Setting("抗  魔", "增加魔防", 12, 30, 15, 4, 0, 0, 3);
        skills[4] = new Setting("中回复", "恢复生命", 90, 20, 15, 4, 0, 0, 1);
        skills[5] = new Setting("强  壮", "增加物攻", 10, 30, 20, 4, 0, 0, 4);
        skills[6] = new Setting("小魔攻", "增加魔攻", 10, 30, 20, 4, 0, 0, 5);
        skills[7] = new Setting("疾  行", "增加移动", 0, 40, 25, 4, 0, 0, 6);
        skills[8] = new Setting("急  救", "恢复生命", 110, 30, 30, 5, 0, 0, 1);
        skills[9] = new Setting("援  军", "恢复生命", 90, 45, 30, 4, 2, 0, 1);
        skills[10] = new Setting("坚  毅", "增加防御", 14, 40, 35, 4, 0, 0, 2);
        skills[11] = new Setting("中抗魔", "增加魔防", 14, 40, 35, 4, 0, 0, 3);
        skills[12] = new Setting("爆  发", "增加物攻", 13, 40, 40, 4, 0, 0, 4);
        skills[13] = new Setting("中魔攻", "增加魔攻", 13, 40, 40, 4, 0, 0, 5);
        skills[14] = new Setting("大回复", "恢复生命", 120, 40, 45, 4, 0, 0, 1);
        skills[15] = new Setting("回  归", "再次行动", 0, 50, 45, 4, 0, 0, 7);
        skills[16] = new Setting("金刚盾", "增加防御", 16, 45, 50, 4, 0, 0, 2);
        skills[17] = new Setting("大抗魔", "增加魔防", 16, 45, 50, 4, 0, 0, 3);
        skills[18] = new Setting("狂  暴", "增加物攻", 15, 150, 55, 4, 1, 0, 4);
        skills[19] = new Setting("大魔攻", "增加魔攻", 15, 150, 55, 4, 1, 0, 5);
        // Index 20 repeats the exact nine arguments that close poisonSkills at index 13 and
        // elementSkills at index 19.
        skills[20] = new Setting("土龙阵", "土系攻击", 128, 80, 1000, 4, 1, 1, 3);

    }

    // =========================================================
    //  技能数据初始化 (毒系)
    // =========================================================
    public void initPoisonSkills() {
        // Fills indices 0..13 in the order drawSkillList pages through them; the rest of the 30
        // slots stay null.
        poisonSkills[0] = new Setting(  "小毒烟", "毒素攻击",  108,  7,  0,    4,  0, 0, 1  );
        poisonSkills[1] = new Setting(  "虚  弱", "降低物攻",  5,  25,   5,    5,  0, 0, 2  );
        poisonSkills[2] = new Setting(  "小毒雾", "毒素攻击",  106,  25,  10,   4,  1, 1, 1  );
        poisonSkills[3] = new Setting(  "小瓦解", "降低物防",  5,  25,   15,   4,  0, 0, 3  );
        poisonSkills[4] = new Setting(  "中毒烟", "毒素攻击",  124,  20,  20,   4,  0, 0, 1  );
        poisonSkills[5] = new Setting(  "中回复", "恢复生命",  50,  20,   20,   4,  0, 0, 4  );
        poisonSkills[6] = new Setting(  "迟  缓", "降低移动",  0,   25,   25,   4,  0, 0, 5  );
        poisonSkills[7] = new Setting(  "无  力", "降低物攻",  8,   45,   30,   5,  0, 0, 2  );

        // The second group continues the same sequence; drawSkillList pages by array position, so
        // insertion order here is display order.
        poisonSkills[8] = new Setting(  "中毒雾", "毒素攻击",  115,  40,  35,   4,  1, 1, 1  );
        poisonSkills[9] = new Setting(  "中瓦解", "降低物防",  8,   30,  40,   4,  0, 0, 3  );
        poisonSkills[10] = new Setting( "大毒烟", "毒素攻击",  133,  40,  40,   4,  0, 0, 1  );
        poisonSkills[11] = new Setting( "大毒雾", "毒素攻击",  130,  70,  45,   4,  1, 1, 1  );
        poisonSkills[12] = new Setting( "大瓦解", "降低物防",  10,   50,  50,   4,  0, 0, 3  );
        // Same closing row as skills[20] and elementSkills[19].
        poisonSkills[13] = new Setting( "土龙阵", "土系攻击", 128, 80, 1000, 4, 1, 1, 3);
    }

    // =========================================================
    //  技能数据初始化 (技能族系：火/水/土)
    // =========================================================
    public void initElementSkills() {
        // Fills indices 0..19. Throughout the table the last argument follows the description: 1
        // with 火焰攻击, 2 with 水系攻击, 3 with 土系攻击 and 4 with 恢复生命.
        elementSkills[0] = new Setting( "灼  烧", "火焰攻击", 100,   7,   0,    4,   0,  0,  1);
        elementSkills[1] = new Setting( "浊  流", "水系攻击", 106,   9,   5,    4,   0,  0,  2);
        elementSkills[2] = new Setting( "落  石", "土系攻击", 111,   13,  10,   4,   0,  0,  3);
        elementSkills[3] = new Setting( "中回复", "恢复生命",  50,  20,  15,    4,   0,  0,  4);
        elementSkills[4] = new Setting( "火  阵", "火焰攻击",  97,  30,  20,    4,   1,  1,  1);
        elementSkills[5] = new Setting( "水  阵", "水系攻击",  101, 35,  25,    4,   1,  1,  2);
        elementSkills[6] = new Setting( "地  裂", "土系攻击",  105, 40,  25,    4,   1,  1,  3);

        // Each group of six lists the three single entries (fifth and sixth-from-last arguments 0,
        // 0) before the three with 1, 1, in 火, 水, 土 order.
        elementSkills[7] = new Setting( "烈  炎", "火焰攻击", 115,  20,  30,  4, 0, 0, 1);
        elementSkills[8] = new Setting( "旋  涡", "水系攻击", 119,  25,  35,  4, 0, 0, 2);
        elementSkills[9] = new Setting( "山  崩", "土系攻击", 123,  30,  35, 4, 0, 0, 3);
        elementSkills[10] = new Setting("火  龙", "火焰攻击", 113,  50,  40, 4, 1, 1, 1);
        elementSkills[11] = new Setting("海  啸", "水系攻击", 115,  55,  45, 4, 1, 1, 2);
        elementSkills[12] = new Setting("天  崩", "土系攻击", 117,  60,  45, 4, 1, 1, 3);

        // The last group repeats the 火, 水, 土 pattern; index 19 copies index 18's name with
        // different numbers.
        elementSkills[13] = new Setting("猛  火", "火焰攻击", 124,  33,  50, 4, 0, 0, 1 );
        elementSkills[14] = new Setting("水龙波", "水系攻击", 127,  35,  55, 4, 0, 0, 2 );
        elementSkills[15] = new Setting("土龙术", "土系攻击", 130,  40,  55, 4, 0, 0, 3 );
        elementSkills[16] = new Setting("火龙阵", "火焰攻击", 120,  70,  60, 4, 1, 1, 1 );
        elementSkills[17] = new Setting("水龙阵", "水系攻击", 123,  75,  60, 4, 1, 1, 2 );
        elementSkills[18] = new Setting("土龙阵", "土系攻击", 125,  80,  60, 4, 1, 1, 3 );
        elementSkills[19] = new Setting("土龙阵", "土系攻击", 128,  80, 1000, 4, 1, 1, 3 );

    }

    // =========================================================
    //  武器装备数据初始化
    // =========================================================
    public void initWeapons() {

        // In entries 0..23 the sixth argument cycles 1..6 inside each block of six, and the last
        // argument steps 500, 1000, 1500, 2500 from block to block.
        weapons[0] = new ItemData("短枪", 20, 0, 10, 0, 1, "物攻+", "魔攻+", "无", 500);
        weapons[1] = new ItemData("短弓", 20, 0, 10, 0, 2, "物攻+", "魔攻+", "无", 500);
        weapons[2] = new ItemData("短刀", 18, 0, 8, 0, 3, "物攻+", "魔攻+", "无", 500);
        weapons[3] = new ItemData("小扇", 15, 20, 5, 11, 4, "物攻+", "魔攻+", "无", 500);
        weapons[4] = new ItemData("短杖", 15, 20, 5, 10, 5, "物攻+", "魔攻+", "无", 500);
        weapons[5] = new ItemData("石炮", 20, 0, 11, 0, 6, "物攻+", "魔攻+", "无", 500);
        weapons[6] = new ItemData("长枪", 27, 0, 13, 0, 1, "物攻+", "魔攻+", "无", 1000);
        weapons[7] = new ItemData("长弓", 27, 0, 13, 0, 2, "物攻+", "魔攻+", "无", 1000);
        weapons[8] = new ItemData("长刀", 23, 0, 12, 0, 3, "物攻+", "魔攻+", "无", 1000);
        weapons[9] = new ItemData("竹扇", 20, 27, 8, 13, 4, "物攻+", "魔攻+", "无", 1000);
        weapons[10] = new ItemData("长杖", 20, 27, 8, 12, 5, "物攻+", "魔攻+", "无", 1000);
        weapons[11] = new ItemData("铁炮", 30, 0, 14, 0, 6, "物攻+", "魔攻+", "无", 1000);
        weapons[12] = new ItemData("铁枪", 35, 0, 16, 0, 1, "物攻+", "魔攻+", "无", 1500);
        weapons[13] = new ItemData("精木弓", 35, 0, 16, 0, 2, "物攻+", "魔攻+", "无", 1500);
        weapons[14] = new ItemData("铁刀", 31, 0, 14, 0, 3, "物攻+", "魔攻+", "无", 1500);
        weapons[15] = new ItemData("羽扇", 22, 35, 10, 16, 4, "物攻+", "魔攻+", "无", 1500);
        weapons[16] = new ItemData("青竹杖", 22, 35, 10, 15, 5, "物攻+", "魔攻+", "无", 1500);
        weapons[17] = new ItemData("火炮", 37, 0, 17, 0, 6, "物攻+", "魔攻+", "无", 1500);
        weapons[18] = new ItemData("地狱枪", 45, 0, 25, 0, 1, "物攻+", "魔攻+", "无", 2500);
        weapons[19] = new ItemData("地狱弓", 45, 0, 27, 0, 2, "物攻+", "魔攻+", "无", 2500);
        weapons[20] = new ItemData("地狱刀", 38, 0, 22, 0, 3, "物攻+", "魔攻+", "无", 2500);
        weapons[21] = new ItemData("地狱扇", 28, 45, 15, 25, 4, "物攻+", "魔攻+", "无", 2500);
        weapons[22] = new ItemData("地狱杖", 28, 41, 15, 25, 5, "物攻+", "魔攻+", "无", 2500);
        weapons[23] = new ItemData("地狱炮", 47, 0, 21, 0, 6, "物攻+", "魔攻+", "无", 2500);

        // Entries 24..43 follow the same 1..6 cycle in the sixth argument, in blocks priced by the
        // last argument at 500/1000, 1000, 2000 and 3000.
        weapons[24] = new ItemData("偃月刀", 20, 0, 15, 0, 1, "物攻+", "魔攻+", "无", 500);
        weapons[25] = new ItemData("蛇矛", 22, 0, 15, 0, 1, "物攻+", "魔攻+", "无", 500);
        weapons[26] = new ItemData("幽泉枪", 22, 0, 15, 0, 1, "物攻+", "魔攻+", "无", 1000);
        weapons[27] = new ItemData("李广弓", 23, 0, 15, 0, 2, "物攻+", "魔攻+", "无", 1000);
        weapons[28] = new ItemData("古锭刀", 20, 0, 12, 0, 3, "物攻+", "魔攻+", "无", 1000);
        weapons[29] = new ItemData("白羽扇", 15, 22, 7, 15, 4, "物攻+", "魔攻+", "无", 1000);
        weapons[30] = new ItemData("智者杖", 15, 22, 7, 14, 5, "物攻+", "魔攻+", "无", 1000);
        weapons[31] = new ItemData("金火炮", 23, 0, 16, 0, 6, "物攻+", "魔攻+", "无", 1000);
        weapons[32] = new ItemData("凤舞枪", 32, 0, 18, 0, 1, "物攻+", "魔攻+", "无", 2000);
        weapons[33] = new ItemData("彤 弓", 35, 0, 18, 0, 2, "物攻+", "魔攻+", "无", 2000);
        weapons[34] = new ItemData("凤嘴刀", 28, 0, 15, 0, 3, "物攻+", "魔攻+", "无", 2000);
        weapons[35] = new ItemData("火羽扇", 15, 33, 7, 20, 4, "物攻+", "魔攻+", "无", 2000);
        weapons[36] = new ItemData("贤者杖", 15, 32, 7, 18, 5, "物攻+", "魔攻+", "无", 2000);
        weapons[37] = new ItemData("金罐炮", 35, 0, 22, 0, 6, "物攻+", "魔攻+", "无", 2000);
        weapons[38] = new ItemData("火龙枪", 42, 0, 22, 0, 1, "物攻+", "魔攻+", "无", 3000);
        weapons[39] = new ItemData("射日弓", 42, 0, 23, 0, 2, "物攻+", "魔攻+", "无", 3000);
        weapons[40] = new ItemData("鸣鸿刀", 37, 0, 20, 0, 3, "物攻+", "魔攻+", "无", 3000);
        weapons[41] = new ItemData("羽灵扇", 25, 42, 10, 22, 4, "物攻+", "魔攻+", "无", 3000);
        weapons[42] = new ItemData("圣者杖", 25, 40, 10, 20, 5, "物攻+", "魔攻+", "无", 3000);
        weapons[43] = new ItemData("轰天炮", 45, 0, 23, 0, 6, "物攻+", "魔攻+", "无", 3000);

        // Indices 44, 45 and 46 are skipped here; the padding loop below fills them.
        weapons[47] = new ItemData("方天画戟", 28, 0, 21, 0, 1, "物攻+", "魔攻+", "无", 1000);
        weapons[48] = new ItemData("倚天剑", 30, 0, 21, 0, 1, "物攻+", "魔攻+", "无", 1000);
        weapons[49] = new ItemData("凤羽", 20, 65, 10, 30, 4, "物攻+", "魔攻+", "无", 5000);
        weapons[50] = new ItemData("鹤羽", 15, 37, 10, 23, 4, "物攻+", "魔攻+", "无", 2500);

        weapons[51] = new ItemData("地狱戟", 60, 0, 28, 0, 1, "物攻+", "魔攻+", "无", 5000);
        // Entries 52..54 use sixth-argument values 7, 8 and 9, outside the 1..6 range used
        // elsewhere in the table.
        weapons[52] = new ItemData("炎龙枪", 62, 0, 30, 0, 7, "物攻+", "魔攻+", "无", 5000);
        weapons[53] = new ItemData("炎龙刀", 55, 0, 26, 0, 8, "物攻+", "魔攻+", "无", 5000);
        weapons[54] = new ItemData("炎龙扇", 30, 60, 10, 30, 9, "物攻+", "魔攻+", "无", 5000);

        weapons[55] = new ItemData("白虎。枪", 62, 0, 29, 0, 1, "物攻+", "魔攻+", "无", 5000);
        weapons[56] = new ItemData("玄武。刀", 55, 0, 26, 0, 3, "物攻+", "魔攻+", "无", 5000);
        weapons[57] = new ItemData("朱雀。扇", 30, 61, 10, 29, 4, "物攻+", "魔攻+", "无", 5000);
        weapons[58] = new ItemData("青龙。杖", 25, 60, 10, 29, 5, "物攻+", "魔攻+", "无", 5000);

        weapons[59] = new ItemData("魔龙剑", 70, 0, 30, 0, 1, "物攻+", "魔攻+", "无", 5000);

        // Gives every null slot (44..46) a default ItemData so that the slot loop and any later
        // lookup by index can dereference all 60 entries.
        for (int i = 0; i < 60; i++) {
            if (weapons[i] == null) {
                weapons[i] = new ItemData();
            }
        }
        // Runs after padding, so default entries get a slot too; each weapon's slot equals its
        // array position, and copyWeapon carries it into copies.
        for (int i = 0; i < 60; i++) {
            weapons[i].slot = i;
        }
        // Side effect on battleCanvas, which is not set until this init has run.
        battleCanvas.shopWeaponCount = 6;
    }

    // =========================================================
    //  装备防具数据初始化
    // =========================================================
    public void initArmors() {

        // Fills 0..13 and 15..19; index 14 is left for the padding loop.
        armors[0] = new Gear("木甲", 15, 14, 8, 7, 1, "物防+", "魔防+", "无", 500);
        armors[1] = new Gear("布衣", 13, 16, 4, 9, 2, "物防+", "魔防+", "无", 500);
        armors[2] = new Gear("铁甲", 20, 20, 11, 11, 1, "物防+", "魔防+", "无", 1000);
        armors[3] = new Gear("皮衣", 16, 30, 6, 13, 2, "物防+", "魔防+", "无", 1000);
        armors[4] = new Gear("钢甲", 30, 30, 15, 15, 1, "物防+", "魔防+", "无", 1500);
        armors[5] = new Gear("丝衣", 22, 45, 9, 16, 2, "物防+", "魔防+", "无", 1500);
        armors[6] = new Gear("地狱甲", 41, 41, 22, 20, 1, "物防+", "魔防+", "无", 2500);
        armors[7] = new Gear("羽衣", 30, 50, 11, 22, 2, "物防+", "魔防+", "无", 2500);
        armors[8] = new Gear("连环铠", 18, 18, 15, 15, 1, "物防+", "魔防+", "无", 1000);
        armors[9] = new Gear("金缕衣", 16, 20, 7, 17, 2, "物防+", "魔防+", "无", 1000);
        armors[10] = new Gear("魔银铠", 28, 28, 18, 18, 1, "物防+", "魔防+", "无", 2000);
        armors[11] = new Gear("天蚕衣", 20, 32, 10, 22, 2, "物防+", "魔防+", "无", 2000);
        armors[12] = new Gear("仙金铠", 38, 38, 22, 22, 1, "物防+", "魔防+", "无", 3000);
        armors[13] = new Gear("仙侣衣", 23, 45, 12, 25, 2, "物防+", "魔防+", "无", 3000);
        // Index 14 is skipped, so it ends up as a default Gear.
        armors[15] = new Gear("天仙衣", 21, 43, 12, 22, 2, "物防+", "魔防+", "MP回复6", 5000);

        armors[16] = new Gear("炎龙铠", 48, 48, 25, 25, 3, "物防+", "魔防+", "MP回复10", 5000);
        armors[17] = new Gear("炎龙袍", 40, 60, 15, 30, 4, "物防+", "魔防+", "MP回复10", 5000);
        armors[18] = new Gear("地狱魔甲", 50, 55, 23, 23, 1, "物防+", "魔防+", "无", 5000);
        armors[19] = new Gear("凤羽衣", 50, 70, 16, 30, 2, "物防+", "魔防+", "无", 5000);

        // Pads empty slots (index 14) with default Gear so that the index loop can assign every
        // one of the 20.
        for (int i = 0; i < 20; i++) {
            if (armors[i] == null) {
                armors[i] = new Gear();
            }
        }
        // Each armor's index equals its position, including the padded default.
        for (int i = 0; i < 20; i++) {
            armors[i].index = i;
        }
        // As in initWeapons, a battleCanvas field is written here, so battleCanvas must be set
        // before this runs.
        battleCanvas.shopArmorCount = 2;
    }

    // =========================================================
    //  头盔装备数据初始化
    // =========================================================
    public void initHelmets() {

        // Entries 0..7 alternate in pairs: the even index sets the third argument and uses the
        // sixth value 3, the odd index sets the fifth argument and uses 4.
        helmets[0] = new Skill("木盔", 0, 7, 0, 0, 0, 3, "增加物防", 500);
        helmets[1] = new Skill("布帽", 0, 0, 0, 7, 0, 4, "增加魔防", 500);
        helmets[2] = new Skill("铁盔", 0, 12, 0, 0, 0, 3, "增加物防", 1000);
        helmets[3] = new Skill("皮帽", 0, 0, 0, 12, 0, 4, "增加魔防", 1000);
        helmets[4] = new Skill("银盔", 0, 17, 0, 0, 0, 3, "增加物防", 1500);
        helmets[5] = new Skill("丝帽", 0, 0, 0, 17, 0, 4, "增加魔防", 1500);
        helmets[6] = new Skill("地狱盔", 0, 25, 0, 0, 0, 3, "增加物防", 2500);
        helmets[7] = new Skill("地狱帽", 0, 0, 0, 25, 0, 4, "增加魔防", 2500);

        helmets[8] = new Skill("青缸剑", 20, 5, 0, 0, 0, 5, "增加能力", 1500);
        helmets[9] = new Skill("霸王盔", 0, 15, 0, 15, 0, 3, "增加防御", 2500);

        helmets[10] = new Skill("勇士盔", 0, 10, 0, 0, 0, 3, "增加物防", 1000);
        helmets[11] = new Skill("智者帽", 0, 0, 0, 10, 0, 4, "增加魔防", 1000);
        helmets[12] = new Skill("魔银盔", 0, 15, 0, 0, 0, 3, "增加物防", 2000);
        helmets[13] = new Skill("贤者帽", 0, 0, 0, 15, 0, 4, "增加魔防", 2000);
        helmets[14] = new Skill("仙金盔", 0, 20, 0, 0, 0, 3, "增加物防", 3000);
        helmets[15] = new Skill("圣者帽", 0, 0, 0, 20, 0, 4, "增加魔防", 3000);

         // Index 16 is skipped here and becomes a default Skill below.
         helmets[17] = new Skill("炎龙盔", 0, 50, 0, 40, 0, 1, "增加防御", 5000);
         helmets[18] = new Skill("炎龙帽", 0, 40, 0, 50, 0, 2, "增加防御", 5000);
         helmets[19] = new Skill("地狱魔盔", 0, 45, 0, 45, 0, 3, "增加防御", 5000);

        // Pads index 16 so that the id loop never meets a null.
        for (int i = 0; i < 20; i++) {
            if (helmets[i] == null) {
                helmets[i] = new Skill();
            }
        }
        // Helmet ids equal array positions after this loop.
        for (int i = 0; i < 20; i++) {
            helmets[i].id = i;
        }
        // battleCanvas must be set before this write.
        battleCanvas.shopHelmetCount = 4;
    }

    // =========================================================
    //  饰品装备数据初始化
    // =========================================================
    public void initAccessories() {

        // Entries 0..11 come in groups of three, with sixth-argument values 3, 4 and 5 in that
        // order.
        accessories[0] = new Skill("布鞋", 0, 5, 0, 5, 0, 3, "增加防御", 500);
        accessories[1] = new Skill("皮盾", 0, 7, 0, 7, 0, 4, "增加防御", 500);
        accessories[2] = new Skill("布手套", 10, 0, 0, 0, 0, 5, "增加攻击", 500);

        accessories[3] = new Skill("皮鞋", 0, 8, 0, 8, 0, 3, "增加防御", 1000);
        accessories[4] = new Skill("铁盾", 0, 13, 0, 13, 0, 4, "增加防御", 1000);
        accessories[5] = new Skill("皮手套", 15, 0, 0, 0, 0, 5, "增加攻击", 1000);

        accessories[6] = new Skill("长靴", 0, 15, 0, 15, 0, 3, "增加防御", 1500);
        accessories[7] = new Skill("银盾", 0, 20, 0, 20, 0, 4, "增加防御", 1500);
        accessories[8] = new Skill("丝手套", 25, 0, 0, 0, 0, 5, "增加攻击", 1500);

        accessories[9] = new Skill("地狱靴", 0, 20, 0, 20, 0, 3, "增加防御", 2500);
        accessories[10] = new Skill("地狱盾", 0, 28, 0, 28, 0, 4, "增加防御", 2500);
        accessories[11] = new Skill("地狱手套", 32, 0, 0, 0, 0, 5, "增加攻击", 2500);

        accessories[12] = new Skill("轮", 0, 1, 0, 0, 0, 2, "增加移动", 5000);
        accessories[13] = new Skill("绝影", 10, 5, 0, 0, 1, 1, "增加移动力", 5000);
        accessories[14] = new Skill("赤兔马", 15, 5, 0, 0, 1, 1, "增加移动力", 5000);

        accessories[15] = new Skill("智者鞋", 0, 8, 0, 8, 0, 3, "增加防御", 1000);
        accessories[16] = new Skill("勇士盾", 0, 10, 0, 10, 0, 4, "增加防御", 1000);
        accessories[17] = new Skill("勇士手套", 15, 0, 0, 0, 0, 5, "增加攻击", 1000);

        accessories[18] = new Skill("贤者鞋", 0, 11, 0, 11, 0, 3, "增加防御", 2000);
        accessories[19] = new Skill("魔银盾", 0, 15, 0, 15, 0, 4, "增加防御", 2000);
        accessories[20] = new Skill("魔银手套", 20, 0, 0, 0, 0, 5, "增加攻击", 2000);

        accessories[21] = new Skill("圣者鞋", 0, 18, 0, 18, 0, 3, "增加防御", 3000);
        accessories[22] = new Skill("仙金盾", 0, 22, 0, 22, 0, 4, "增加防御", 3000);
        accessories[23] = new Skill("天仙手套", 27, 0, 0, 0, 0, 5, "增加攻击", 3000);

        // Indices 24..44 are left unset and padded below; the last five entries occupy 45..49.
        accessories[45] = new Skill("爪黄飞电", 25, 12, 0, 12, 1, 1, "增加移动力", 5000);
        accessories[46] = new Skill("炎龙靴", 0, 25, 10, 25, 0, 7, "增加防御", 5000);
        accessories[47] = new Skill("炎龙盾", 0, 45, 0, 45, 0, 8, "增加防御", 5000);
        accessories[48] = new Skill("赤龙马", 30, 20, 0, 20, 1, 6, "增加移动力", 5000);
        accessories[49] = new Skill("地狱赤兔", 28, 20, 0, 20, 1, 1, "增加移动力", 5000);



        // Fills the 21-slot gap 24..44 with default Skill objects so that all 50 ids can be
        // assigned.
        for (int i = 0; i < 50; i++) {
            if (accessories[i] == null) {
                accessories[i] = new Skill();
            }
        }
        // Accessory ids equal array positions, padded defaults included.
        for (int i = 0; i < 50; i++) {
            accessories[i].id = i;
        }
        // battleCanvas must be set before this write.
        battleCanvas.shopAccessoryCount = 4;
    }

    // =========================================================
    //  辅助方法：复制武器数据
    // =========================================================
    public void copyWeapon(ItemData to, ItemData from) {
        // Copies every shown field one by one into an existing object, so the caller keeps its own
        // `to` instance; reference fields such as label end up sharing the same String objects as
        // `from`.
        to.label = from.label;
        to.description = from.description;
        to.detail = from.detail;
        to.note = from.note;
        to.totalA = from.totalA;
        to.totalB = from.totalB;
        to.primaryBase = from.primaryBase;
        to.primaryGrowth = from.primaryGrowth;
        to.secondaryBase = from.secondaryBase;
        to.secondaryGrowth = from.secondaryGrowth;
        to.weaponLevel = from.weaponLevel;
        to.weaponRefineLevel = from.weaponRefineLevel;
        to.weaponExperience = from.weaponExperience;
        to.type = from.type;
        to.usable = from.usable;
        to.weaponPrice = from.weaponPrice;
        // slot is copied as well, so `to` afterwards reports `from`'s table index rather than its
        // own.
        to.slot = from.slot;
    }

    // =========================================================
    //  界面绘制
    // =========================================================

    public void drawCharacterPanel(Graphics g, String name, int characterLevel, String jobName, int experienceStat,
                                int strengthStat, int leadershipStat, int intelligenceStat, byte[] statusFlags, int physicalAttackStat,
                                int physicalDefenseStat, int magicAttackStat, int magicDefenseStat, int moveRange) {
        // Eleven glyph widths hold the two columns: labels and values start at +4, and the right
        // column starts at 5 glyph widths.
        menuPanelWidth = font.stringWidth("攻")*11;
        // Six text rows plus 6 px of padding: one header row and five stat rows. With rowPitch 16
        // that is 102 px, centred at y 109.
        menuPanelHeight = (rowPitch*6+6);
        // Panel x is centred with a 2 px margin each side. If a glyph is 12 px wide, menuPanelWidth is
        // 132 and x is 52.
        fillPanel(g, (screenWidth - menuPanelWidth)/2 -2, (screenHeight - menuPanelHeight)/2, menuPanelWidth+4, menuPanelHeight);
        drawFrame(g, (screenWidth - menuPanelWidth)/2 -2, (screenHeight - menuPanelHeight)/2, menuPanelWidth+4, menuPanelHeight);
        // Labels are drawn in this gold; the values below switch to white.
        g.setColor(255, 219, 162);
        g.setColor(255, 219, 162);
        // The name sits on the header row at the left; the job label shares that row in the right
        // column.
        g.drawString(name, (screenWidth - menuPanelWidth)/2 +4, (battleCanvas.screenHeight - menuPanelHeight)/2 +4, 20);
        // The right column starts 5 glyph widths in, the same offset used for every right-hand
        // label and value below.
        g.drawString("职业", (screenWidth - menuPanelWidth)/2 +font.stringWidth("攻")*5 +4, (screenHeight - menuPanelHeight)/2 +4, 20);
        g.drawString("经验", (screenWidth - menuPanelWidth)/2 +4, (screenHeight - menuPanelHeight)/2 +rowPitch +4, 20);
        g.drawString("武力", (screenWidth - menuPanelWidth)/2 +4, (screenHeight - menuPanelHeight)/2 +rowPitch*2 +4, 20);
        g.drawString("智力", (screenWidth - menuPanelWidth)/2 +4, (screenHeight - menuPanelHeight)/2 +rowPitch*3 +4, 20);
        g.drawString("统帅", (screenWidth - menuPanelWidth)/2 +4, (screenHeight - menuPanelHeight)/2 +rowPitch*4 +4, 20);
        g.drawString("状态", (screenWidth - menuPanelWidth)/2 +4, (screenHeight - menuPanelHeight)/2 +rowPitch*5 +4, 20);
        g.drawString("物攻", (screenWidth - menuPanelWidth)/2 +4 +font.stringWidth("攻")*5, (screenHeight - menuPanelHeight)/2 +rowPitch +4, 20);
        g.drawString("物防", (screenWidth - menuPanelWidth)/2 +4 +font.stringWidth("攻")*5, (screenHeight - menuPanelHeight)/2 +rowPitch*2 +4, 20);
        g.drawString("魔攻", (screenWidth - menuPanelWidth)/2 +4 +font.stringWidth("攻")*5, (screenHeight - menuPanelHeight)/2 +rowPitch*3 +4, 20);
        g.drawString("魔防", (screenWidth - menuPanelWidth)/2 +4 +font.stringWidth("攻")*5, (screenHeight - menuPanelHeight)/2 +rowPitch*4 +4, 20);
        g.drawString("移动力", (screenWidth - menuPanelWidth)/2 +4 +font.stringWidth("攻")*5, (screenHeight - menuPanelHeight)/2 +rowPitch*5 +4, 20);
        // Values that follow are white until a positive status flag turns the colour green.
        g.setColor(255, 255, 255);
        // Right-column values sit one label width (职业 plus two spaces) past the column start.
        // Left-column values use the same offset from the left edge.
        g.drawString("" + jobName, (screenWidth - menuPanelWidth)/2 +4 +font.stringWidth("攻")*5 +font.stringWidth("职业  "), (screenHeight - menuPanelHeight)/2 +4, 20);
        g.drawString("" + experienceStat, (screenWidth - menuPanelWidth)/2 +4 +font.stringWidth("职业  "), (screenHeight - menuPanelHeight)/2 +rowPitch +4, 20);
        g.drawString("" + strengthStat, (screenWidth - menuPanelWidth)/2 +4 +font.stringWidth("职业  "), (screenHeight - menuPanelHeight)/2 +rowPitch*2 +4, 20);
        g.drawString("" + intelligenceStat, (screenWidth - menuPanelWidth)/2 +4 +font.stringWidth("职业  "), (screenHeight - menuPanelHeight)/2 +rowPitch*3 +4, 20);
        g.drawString("" + leadershipStat, (screenWidth - menuPanelWidth)/2 +4 +font.stringWidth("职业  "), (screenHeight - menuPanelHeight)/2 +rowPitch*4 +4, 20);
        // statusFlags[8] takes priority over statusFlags[9]. The status row shows only one label.
        if(statusFlags[8] > 0){ g.drawString("  晕眩", (screenWidth - menuPanelWidth)/2 +4 +font.stringWidth("攻")*2, (screenHeight - menuPanelHeight)/2 +rowPitch*5 +4, 20);}
        else if(statusFlags[9] > 0){ g.drawString("  吆喝", (screenWidth - menuPanelWidth)/2 +4 +font.stringWidth("攻")*2, (screenHeight - menuPanelHeight)/2 +rowPitch*5 +4, 20);}
        else { g.drawString("  正常", (screenWidth - menuPanelWidth)/2 +4 +font.stringWidth("攻")*2, (screenHeight - menuPanelHeight)/2 +rowPitch*5 +4, 20);}
        // statusFlags[0..4] flag the five stat rows. The mapping is 0 to row 1, 1 to row 2, 3 to row 3,
        // 2 to row 4 and 4 to row 5. A zero flag draws the value in white. statusFlags needs at least 10
        // elements.
        if(statusFlags[0] == 0){
        // Every zero-flag draw comes before the first switch to green, so these values stay white.
        // Moving any of them below the green blocks would tint them. A negative flag matches
        // neither this test nor the > 0 test, so that value is not drawn at all.
        g.drawString(""+physicalAttackStat, (screenWidth - menuPanelWidth)/2 +4 +font.stringWidth("攻")*5 +font.stringWidth("  晕眩"), (screenHeight - menuPanelHeight)/2 +rowPitch*1 +4, 20);
        }
        if(statusFlags[1] == 0){
        g.drawString(""+physicalDefenseStat, (screenWidth - menuPanelWidth)/2 +4 +font.stringWidth("攻")*5 +font.stringWidth("  晕眩"), (screenHeight - menuPanelHeight)/2 +rowPitch*2 +4, 20);
        }
        if(statusFlags[3] == 0){
        g.drawString(""+magicAttackStat, (screenWidth - menuPanelWidth)/2 +4 +font.stringWidth("攻")*5 +font.stringWidth("  晕眩"), (screenHeight - menuPanelHeight)/2 +rowPitch*3 +4, 20);
        }
        if(statusFlags[2] == 0){
        g.drawString(""+magicDefenseStat, (screenWidth - menuPanelWidth)/2 +4 +font.stringWidth("攻")*5 +font.stringWidth("  晕眩"), (screenHeight - menuPanelHeight)/2 +rowPitch*4 +4, 20);
        }
        if(statusFlags[4] == 0){
        g.drawString(""+moveRange, (screenWidth - menuPanelWidth)/2 +4 +font.stringWidth("攻")*5 +font.stringWidth("  攻晕眩"), (screenHeight - menuPanelHeight)/2 +rowPitch*5 +4, 20);
        }
        // A positive flag redraws the value in green; setColor stays green for each later positive
        // flag.
        if(statusFlags[0] > 0){
        g.setColor(0, 255, 0);
        g.drawString(""+physicalAttackStat, (screenWidth - menuPanelWidth)/2 +4 +font.stringWidth("攻")*5 +font.stringWidth("  晕眩"), (screenHeight - menuPanelHeight)/2 +rowPitch*1 +4, 20);
        }
        if(statusFlags[1] > 0){
        g.setColor(0, 255, 0);
        g.drawString(""+physicalDefenseStat, (screenWidth - menuPanelWidth)/2 +4 +font.stringWidth("攻")*5 +font.stringWidth("  晕眩"), (screenHeight - menuPanelHeight)/2 +rowPitch*2 +4, 20);
        }
        if(statusFlags[2] > 0){
        g.setColor(0, 255, 0);
        g.drawString(""+magicDefenseStat, (screenWidth - menuPanelWidth)/2 +4 +font.stringWidth("攻")*5 +font.stringWidth("  晕眩"), (screenHeight - menuPanelHeight)/2 +rowPitch*4 +4, 20);
        }
        if(statusFlags[3] > 0){
        g.setColor(0, 255, 0);
        g.drawString(""+magicAttackStat, (screenWidth - menuPanelWidth)/2 +4 +font.stringWidth("攻")*5 +font.stringWidth("  晕眩"), (screenHeight - menuPanelHeight)/2 +rowPitch*3 +4, 20);
        }
        if(statusFlags[4] > 0){
        g.setColor(0, 255, 0);
        g.drawString(""+moveRange, (screenWidth - menuPanelWidth)/2 +4 +font.stringWidth("攻")*5 +font.stringWidth("  啊晕眩"), (screenHeight - menuPanelHeight)/2 +rowPitch*5 +4, 20);
        }
        }

    /**
     * Draws a title row and four equipment rows (weapon, armor, helmet, accessory), each of which
     * must be non-null because its name is read.
     */
    public void drawEquipmentPanel(Graphics g, String title, ItemData weapon, Gear armor, Skill helmet, Skill accessory) {
        // Ten glyph widths plus 4 px, with five rows plus 6 px of height: the title row and the
        // four slots.
        menuPanelWidth = font.stringWidth("攻")*10 +4;
        menuPanelHeight = (rowPitch*5+6);
        fillPanel(g, (screenWidth - menuPanelWidth)/2 -2, (screenHeight - menuPanelHeight)/2, menuPanelWidth+4, menuPanelHeight);
        // The highlight row is offset by one rowPitch plus 4 px, so rowCursor 0 lands on the weapon row,
        // not the title.
        battleCanvas.fillBlueRect(g, (screenWidth - menuPanelWidth)/2 -2, (screenHeight - menuPanelHeight)/2 +rowPitch*battleCanvas.rowCursor +4, menuPanelWidth+4, rowPitch);
        drawFrame(g, (screenWidth - menuPanelWidth)/2 -2, (screenHeight - menuPanelHeight)/2, menuPanelWidth+4, menuPanelHeight);
        g.setColor(255, 219, 162);
        g.drawString(""+title, (screenWidth - menuPanelWidth)/2 +4, (screenHeight - menuPanelHeight)/2 +4, 20);
        // The != compares references; a string literal is interned, so a label that is the same
        // 未装备 literal counts as empty and is drawn in red.
        if(weapon.label != "未装备"){
        g.setColor(255, 219, 162);
        } else { g.setColor(250, 0, 0); }
        g.drawString(""+weapon.label, (screenWidth - menuPanelWidth)/2 +4, (screenHeight - menuPanelHeight)/2 +4 +rowPitch, 20);
        // Only the weapon and armor rows get a level column; helmet and accessory rows show just
        // the name.
        if(weapon.label != "未装备"){
        g.drawString("等级: "+weapon.weaponLevel, (screenWidth - menuPanelWidth)/2 +4 +font.stringWidth("攻")*5, (screenHeight - menuPanelHeight)/2 +4 +rowPitch, 20);
        }
        if(armor.name != "未装备"){
        g.setColor(255, 219, 162);
        } else { g.setColor(250, 0, 0); }
        g.drawString(""+armor.name, (screenWidth - menuPanelWidth)/2 +4, (screenHeight - menuPanelHeight)/2 +4 +rowPitch*2, 20);
        if(armor.name != "未装备"){
        g.drawString("等级: "+armor.armorLevel, (screenWidth - menuPanelWidth)/2 +4 +font.stringWidth("攻")*5, (screenHeight - menuPanelHeight)/2 +4 +rowPitch*2, 20);
        }
        // The helmet and accessory rows reuse the red-or-gold colour test without adding a level.
        if(helmet.name != "未装备"){
        g.setColor(255, 219, 162);
        } else { g.setColor(250, 0, 0); }
        g.drawString(""+helmet.name, (screenWidth - menuPanelWidth)/2 +4, (screenHeight - menuPanelHeight)/2 +4 +rowPitch*3, 20);
        if(accessory.name != "未装备"){
        g.setColor(255, 219, 162);
        } else { g.setColor(250, 0, 0); }
        g.drawString(""+accessory.name, (screenWidth - menuPanelWidth)/2 +4, (screenHeight - menuPanelHeight)/2 +4 +rowPitch*4, 20);

    }

    /**
     * Draws the bag list over five rows, five entries per page, with the rowCursor highlight under
     * the frame.
     */
    public void drawItemList(Graphics g) {
        menuPanelWidth = font.stringWidth("攻")*10;
        menuPanelHeight = (rowPitch*5);
        fillPanel(g, (screenWidth - menuPanelWidth)/2 -2, (screenHeight - menuPanelHeight)/2, menuPanelWidth+4, menuPanelHeight);
        battleCanvas.fillBlueRect(g, (screenWidth - menuPanelWidth)/2 -2, (screenHeight - menuPanelHeight)/2 +rowPitch*battleCanvas.rowCursor, menuPanelWidth+4, rowPitch);
        drawFrame(g, (screenWidth - menuPanelWidth)/2 -2, (screenHeight - menuPanelHeight)/2, menuPanelWidth+4, menuPanelHeight);
        // Four horizontal lines divide the five rows, using whatever colour drawFrame last set.
        for(int j=1;j<5;j++){
        g.drawLine((screenWidth - menuPanelWidth)/2, (screenHeight - menuPanelHeight)/2 +j*rowPitch, (screenWidth - menuPanelWidth)/2 +menuPanelWidth, (screenHeight - menuPanelHeight)/2 +j*rowPitch );
        }
        // The vertical divider at 5 glyph widths + 3 separates the name/count column from the
        // effect column.
        g.drawLine((screenWidth - menuPanelWidth)/2 +font.stringWidth("攻")*5 +3, (screenHeight - menuPanelHeight)/2, (screenWidth - menuPanelWidth)/2 +font.stringWidth("攻")*5 +3, (screenHeight - menuPanelHeight)/2 +rowPitch*5 );
        g.setColor(255, 219, 162);
        // Entries are listed only when a unit is active or gameState is 2; otherwise just the
        // empty grid shows.
        if(this.battleCanvas.activeUnit >= 0 || this.battleCanvas.gameState == 2) {
            // Java integer division truncates toward zero, so bagCount 0 gives (-1)/5 + 1 = 1 page
            // and bagCount 12 gives 11/5 + 1 = 3.
            this.battleCanvas.pageCount = ((this.battleCanvas.bagCount-1)/5)+1;
            for(int k=0;k<this.battleCanvas.bagCount;k++){
                // pageIndex is 1-based: entries 0..4 are on page 1 and entries 5..9 on page 2, and
                // k%5 picks the row.
                if(k/5+1 == this.battleCanvas.pageIndex) {
                // The left column shows the label with its stock as [xN]; the right column shows
                // text+effectAmount.
                g.drawString("" +this.battleCanvas.bagItems[k].label+"[x"+this.battleCanvas.bagItems[k].stockCount+"]", (screenWidth - menuPanelWidth)/2 +1, (screenHeight - menuPanelHeight)/2 +1 +rowPitch*(k%5), 20);
                g.drawString("  "+this.battleCanvas.bagItems[k].text+"+"+this.battleCanvas.bagItems[k].effectAmount, (screenWidth - menuPanelWidth)/2 +1 +font.stringWidth("攻")*5, (screenHeight - menuPanelHeight)/2 +1 +rowPitch*(k%5), 20);
            }
        }
    }
}

    /**
     * Paints only the frame, the highlight and the header row; entry rows are not drawn here.
     */
    public void drawShopTable(Graphics g, int entryCount) {
        menuPanelWidth = font.stringWidth("攻")*10;
        menuPanelHeight = (rowPitch*5);
        fillPanel(g, (screenWidth - menuPanelWidth)/2 -2, (screenHeight - menuPanelHeight)/2, menuPanelWidth+4, menuPanelHeight);
        // The bar is offset by rowCursor rows from the panel top, so rowCursor 0 covers the header
        // row.
        battleCanvas.fillBlueRect(g, (screenWidth - menuPanelWidth)/2 -2, (screenHeight - menuPanelHeight)/2 +rowPitch*battleCanvas.rowCursor, menuPanelWidth+4, rowPitch);
        drawFrame(g, (screenWidth - menuPanelWidth)/2 -2, (screenHeight - menuPanelHeight)/2, menuPanelWidth+4, menuPanelHeight);
        g.setColor(224, 143, 113);
        // The three header columns start at 0, 4 and 7 glyph widths, each 1 px in.
        g.drawString("名  称", (screenWidth - menuPanelWidth)/2 +1, (screenHeight - menuPanelHeight)/2 +1, 20);
        g.drawString("等  级", (screenWidth - menuPanelWidth)/2 +1 +font.stringWidth("攻")*4, (screenHeight - menuPanelHeight)/2 +1, 20);
        g.drawString("价  格", (screenWidth - menuPanelWidth)/2 +1 +font.stringWidth("攻")*7, (screenHeight - menuPanelHeight)/2 +1, 20);
        // The shop pages hold four rows under the header row: entryCount 9 gives (8/4)+1 = 3 pages.
        battleCanvas.pageCount = ((entryCount-1)/4)+1;
    }

    /**
     * Draws three class boxes side by side and writes menuX, choicePanelTop and animFrame into
     * battleCanvas on every call.
     */
    public void drawClassSelect(Graphics g) {
        int labelWidth = font.stringWidth("骑  兵") +13;
        int top = 130;
        // menuX becomes (240 - 30)/2 = 105 and choicePanelTop 50; drawDifficultySelect sets the
        // same values.
        battleCanvas.menuX = (screenWidth - 30)/2;
        battleCanvas.choicePanelTop = 50;
        // The title box is 30 px high and starts at choicePanelTop - 18 = 32; its width comes from
        // a four-glyph string plus 10 px.
        fillPanel(g, (screenWidth - font.stringWidth("敌军行动")-10)/2, battleCanvas.choicePanelTop -18, font.stringWidth("敌军行动")+10, 30);
        drawFrame(g, (screenWidth - font.stringWidth("敌军行动")-10)/2, battleCanvas.choicePanelTop -18, font.stringWidth("敌军行动")+10, 30);
        g.setColor(200, 200, 200);

        g.drawString("职业选择", (screenWidth - font.stringWidth("敌军行动"))/2, battleCanvas.choicePanelTop -11, 20);
        g.setColor(109, 94, 84);
        // The selection box starts at x 23 and steps 60 px per class. listCursor 0..2 gives 23, 83,
        // 143.
        g.fillRect(25-2 + battleCanvas.listCursor*60, top, 60, 70);
        g.setColor(255, 255, 0);
        g.drawRect(25-2 + battleCanvas.listCursor*60, top, 60, 70);

        // Each call advances the counter; once it reaches 9 it wraps to 1, so it cycles 1..8.
        battleCanvas.animFrame++;
        if (battleCanvas.animFrame >= 9) {
            battleCanvas.animFrame = 1;
        }
        // Only the selected class uses the animated drawSprite. The others draw a static tile plus
        // their per-tile offsets. listCursor 0, 1, 2 map to sprite 2, 3, 1.
        if (battleCanvas.listCursor == 0) { battleCanvas.drawSprite(g, 2, 34 +7, top +5); }
        else {
            // A class that is not selected draws tileImages at a fixed spot, shifted by that
            // tile's spriteOffsetX/Y.
            g.drawImage(battleCanvas.tileImages[2] , 34 +battleCanvas.spriteOffsetX[2] +7, top +battleCanvas.spriteOffsetY[2] +5, 20);}
        if (battleCanvas.listCursor == 1) { battleCanvas.drawSprite(g, 3, 34 +60 +6, top +8); }
        else {
            g.drawImage(battleCanvas.tileImages[3] , 34 +battleCanvas.spriteOffsetX[3] +6 +60, top +battleCanvas.spriteOffsetY[3] +8, 20);}
        if (battleCanvas.listCursor == 2) { battleCanvas.drawSprite(g, 1, 34 +60*2 +8, top +8); }
        else {
            g.drawImage(battleCanvas.tileImages[1] , 34 +battleCanvas.spriteOffsetX[1] +8 +60*2, top +battleCanvas.spriteOffsetY[1] +8, 20);}
        // The selected label is red and the rest gold; labels sit at x 34, 94 and 154 and y top+50
        // = 180.
        if(battleCanvas.listCursor == 0){
        g.setColor(255, 0, 0);
        } else { g.setColor(255, 219, 162); }
        g.drawString("骑  兵", 34, top +50, 20);
        if(battleCanvas.listCursor == 1){
        g.setColor(255, 0, 0);
        } else { g.setColor(255, 219, 162); }
        g.drawString("步  兵", 34 +60, top +50, 20);
        if(battleCanvas.listCursor == 2){
        g.setColor(255, 0, 0);
        } else { g.setColor(255, 219, 162); }
        g.drawString("军  师", 34 +2*60, top +50, 20);
    }

    /**
     * Draws the difficulty title and three option rows and writes menuX 105 and choicePanelTop 50
     * to battleCanvas.
     */
    public void drawDifficultySelect(Graphics g) {
        int boxWidth = font.stringWidth("攻  击") +13;
        int rowHeight = 40;
        g.setColor(255, 0, 0);
        battleCanvas.menuX = (screenWidth - 30)/2;
        battleCanvas.choicePanelTop = 50;
        int rowGap = 40;
        g.setColor(0, 0, 0);
        fillPanel(g, (screenWidth - font.stringWidth("敌军行动")-10)/2, battleCanvas.choicePanelTop -18, font.stringWidth("敌军行动")+10, 30);
        drawFrame(g, (screenWidth - font.stringWidth("敌军行动")-10)/2, battleCanvas.choicePanelTop -18, font.stringWidth("敌军行动")+10, 30);
        // The option box starts at choicePanelTop - 2 + 31 = 79 and is 120 px high, so it ends at
        // y 199.
        fillPanel(g, (screenWidth - boxWidth)/2, battleCanvas.choicePanelTop -2 +31, boxWidth, rowHeight*3);
        // The highlight y is choicePanelTop+36+40*listCursor, i.e. 86, 126, 166, just above the text rows
        // at 90, 130, 170.
        battleCanvas.fillBlueRect(g, battleCanvas.menuX -10, battleCanvas.choicePanelTop +38 -2 +rowGap*battleCanvas.listCursor, 51, 25);
        drawFrame(g, (screenWidth - boxWidth)/2, battleCanvas.choicePanelTop -2 +31, boxWidth, rowHeight*3);
        g.setColor(255, 219, 162);
        g.drawString("难度选择", (screenWidth - font.stringWidth("难度选择"))/2, battleCanvas.choicePanelTop -11, 20);
        if(battleCanvas.listCursor == 0) {
            g.setColor(255, 255, 255);
        } else { g.setColor(85, 178, 98); }
        // Every option uses the width of a four-character string for its x, so the three rows
        // share one left edge.
        g.drawString("普  通", (screenWidth - font.stringWidth("骑  兵"))/2, battleCanvas.choicePanelTop +rowGap, 20);
        if(battleCanvas.listCursor == 1) {
            g.setColor(255, 255, 255);
        } else { g.setColor(218, 141, 33); }
        g.drawString("噩  梦", (screenWidth - font.stringWidth("骑  兵"))/2, battleCanvas.choicePanelTop +rowGap*2, 20);
        // The third option uses its normal colours only while hellDifficultyUnlocked is true. Otherwise it
        // is drawn greyed out.
        if(battleCanvas.hellDifficultyUnlocked){
        if(battleCanvas.listCursor == 2) {
            g.setColor(255, 255, 255);
        } else { g.setColor(255, 219, 162); }
        } else { g.setColor(70, 50, 60); }
        g.drawString("地  狱", (screenWidth - font.stringWidth("骑  兵"))/2, battleCanvas.choicePanelTop +rowGap*3, 20);
    }

    /**
     * Draws six command boxes in two columns and three rows, plus a title box, with the
     * commandColumn/commandRow highlight.
     */
    public void drawCampMenu(Graphics g) {
        int left = 45;
        int rowGap = 65;
        int top = 90;
        int labelWidth = font.stringWidth("大本营")+8;
        int titleWidth = 70;
        // Left boxes start at x 44 and right boxes at 240 - labelWidth - 46. Rows start at y 87,
        // 152 and 217 (top - 3 + 65n).
        fillPanel(g, left -1, top -3, labelWidth, rowPitch+4);
        fillPanel(g, screenWidth - labelWidth -left -1, top -3, labelWidth, rowPitch+4);
        fillPanel(g, left -1, top +rowGap -3, labelWidth, rowPitch+4);
        fillPanel(g, screenWidth - labelWidth -left -1, top +rowGap -3, labelWidth, rowPitch+4);
        fillPanel(g, left -1, top +rowGap*2 -3, labelWidth, rowPitch+4);
        fillPanel(g, screenWidth - labelWidth -left -1, top +rowGap*2 -3, labelWidth, rowPitch+4);
        // The bar's x is 44 + commandColumn*(240 - labelWidth - 90). If labelWidth is 44, column 0
        // gives 44 and column 1 gives 150, matching the right boxes. Its y is 87 + 65*commandRow.
        battleCanvas.fillBlueRect(g, left -1 +battleCanvas.commandColumn*(screenWidth - labelWidth -2*left), top +battleCanvas.commandRow*rowGap -3, labelWidth, rowPitch+4);
        drawFrame(g, left -1, top -3, labelWidth, rowPitch+4);
        drawFrame(g, screenWidth - labelWidth -left -1, top -3, labelWidth, rowPitch+4);
        drawFrame(g, left -1, top +rowGap -3, labelWidth, rowPitch+4);
        drawFrame(g, screenWidth - labelWidth -left -1, top +rowGap -3, labelWidth, rowPitch+4);
        drawFrame(g, left -1, top +rowGap*2 -3, labelWidth, rowPitch+4);
        drawFrame(g, screenWidth - labelWidth -left -1, top +rowGap*2 -3, labelWidth, rowPitch+4);
        // A 70x25 title box at x 85, y 37.
        fillPanel(g, (screenWidth - titleWidth)/2, 37, titleWidth, 25);
        drawFrame(g, (screenWidth - titleWidth)/2, 37, titleWidth, 25);
        g.setColor(103, 169, 112);
        g.drawString("大本营", (screenWidth - labelWidth)/2 +4, 42, 20);
        g.setColor(255, 219, 162);
        // Left column from the top: 商店, 铁匠铺, 出征; right column: 仓库, 探险, 情报.
        g.drawString("商  店", left +4, top, 20);
        g.drawString("铁匠铺", left +4, top +rowGap, 20);
        g.drawString("仓  库", screenWidth - labelWidth -left +4, top, 20);
        g.drawString("出  征", left +4, top +rowGap*2, 20);
        // While the first roster hero's heroLevel is 5 or less, 探险 is drawn grey; the colour is
        // reset right after, so only that label is affected.
        if(battleCanvas.heroRoster[0].heroLevel <= 5){
        g.setColor(50, 50, 50);
        }
        g.drawString("探  险", screenWidth - labelWidth -left +4, top +rowGap, 20);
        g.setColor(255, 219, 162);
        g.drawString("情  报", screenWidth - labelWidth -left +4, top +rowGap*2, 20);
    }

    /**
     * Leaves the Graphics colour set to the panel colour, so callers must set a text colour before
     * drawing strings.
     */
    public void fillPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(93, 66, 75);
        g.fillRect(x, y, w, h);
    }

    /**
     * Draws three save slots, each showing a sprite, slot name and hero level or a dash line, plus
     * the soft keys and an optional notice.
     */
    public void drawSaveSlots(Graphics g) {
        int slotTop = 65;
        int slotBoxWidth = 120;
        int slotPitch = 48;
        int slotTextX = 112;
        // Incremented once per call and not read here.
        battleCanvas.saveSlotFrameCount++;
        // Three 40 px slots at y 65, 113 and 161 (slotTop + slotPitch*i), with listCursor picking the highlighted
        // one.
        fillPanel(g, (screenWidth - slotBoxWidth)/2, slotTop, slotBoxWidth, 40);
        fillPanel(g, (screenWidth - slotBoxWidth)/2, slotTop +slotPitch, slotBoxWidth, 40);
        fillPanel(g, (screenWidth - slotBoxWidth)/2, slotTop +slotPitch+slotPitch, slotBoxWidth, 40);
        battleCanvas.fillBlueRect(g, (screenWidth - slotBoxWidth)/2, slotTop +slotPitch*battleCanvas.listCursor, slotBoxWidth, 40);
        drawFrame(g, (screenWidth - slotBoxWidth)/2, slotTop, slotBoxWidth, 40);
        drawFrame(g, (screenWidth - slotBoxWidth)/2, slotTop +slotPitch, slotBoxWidth, 40);
        drawFrame(g, (screenWidth - slotBoxWidth)/2, slotTop +slotPitch+slotPitch, slotBoxWidth, 40);
        g.setColor(255, 219, 162);
        // The same 1..8 wrap as in drawClassSelect, advanced once per save-screen frame.
        battleCanvas.animFrame++;
        if (battleCanvas.animFrame >= 9) {
            battleCanvas.animFrame = 1;
        }
        if(battleCanvas.hasRecordA){
        battleCanvas.drawSprite(g, battleCanvas.recordAIconId, 75, slotTop +1);
        g.drawString("进度1", slotTextX, slotTop +5, 20);
        g.drawString("等级:  "+battleCanvas.recordAHeroLevel, slotTextX, slotTop +21, 20);
        } else { g.drawString("--------------", (screenWidth - font.stringWidth("--------------"))/2, slotTop +10, 20); }
        if(battleCanvas.hasRecordB){
        battleCanvas.drawSprite(g, battleCanvas.recordBIconId, 75, slotTop +1+slotPitch);
        g.drawString("进度2", slotTextX, slotTop +5+slotPitch, 20);
        g.drawString("等级:  "+battleCanvas.recordBHeroLevel, slotTextX, slotTop +21+slotPitch, 20);
        } else { g.drawString("--------------", (screenWidth - font.stringWidth("--------------"))/2, slotTop +10+slotPitch, 20); }
        if(battleCanvas.hasRecordC){
            g.drawString("进度3", slotTextX, slotTop +5+slotPitch+slotPitch, 20);
            g.drawString("等级:  "+battleCanvas.recordCHeroLevel, slotTextX, slotTop +21+slotPitch+slotPitch, 20);
            battleCanvas.drawSprite(g, battleCanvas.recordCIconId, 75, slotTop +1+slotPitch+slotPitch);
        } else { g.drawString("--------------", (screenWidth - font.stringWidth("--------------"))/2, slotTop +10+slotPitch+slotPitch, 20); }
        // In gameState 1 (battle) the confirm and back buttons appear only while screenMode is 11. In any
        // other scene they always appear.
        if(battleCanvas.gameState == 1){
        if(battleCanvas.screenMode == BattleCanvas.MODE_SAVE_SLOTS){
        battleCanvas.drawSoftKeyLabel(g, 10, 25, "确  定");
        battleCanvas.drawSoftKeyLabel(g, screenWidth -font.stringWidth("骑  兵")-10, 25, "返  回");
        }
        } else {
        battleCanvas.drawSoftKeyLabel(g, 10, 25, "确  定");
        battleCanvas.drawSoftKeyLabel(g, screenWidth -font.stringWidth("骑  兵")-10, 25, "返  回");
        }
        // Drawn last, so the notice box covers the slots and soft keys.
        if(battleCanvas.noticeShown){
        battleCanvas.drawMessageBox(g, 60, "无进度");
        }
    }

    /**
     * Builds the reward text and shows it in a 140 px panel headed 战斗奖励.
     */
    public void drawBattleReward(Graphics g) {
        // The empty text is set first every frame, so when the round limit is exceeded the panel
        // shows empty text instead of the reward line.
        battleCanvas.setText("", 100);
        // The reward is (rounds left) * (level/5*100 + 200) in integer math. roundLimit 20,
        // roundNumber 15 and level 12 give 5 * (2*100 + 200) = 2000 gold; finishing exactly on the
        // limit gives 0.
        if(battleCanvas.roundLimit - battleCanvas.roundNumber >= 0){
        battleCanvas.setText("提前"+(battleCanvas.roundLimit - battleCanvas.roundNumber)+"回合胜利,\n奖励"+((battleCanvas.roundLimit - battleCanvas.roundNumber))
        *(battleCanvas.level/5*100+200)+"金", 122+14);
        }
        // The panel is 140 px wide at x 50 and y 57, five rows high.
        fillPanel(g, (screenWidth - 120-20)/2, 57, 120+20, rowPitch*5);
        drawFrame(g, (screenWidth - 120-20)/2, 57, 120+20, rowPitch*5);
        g.setColor(103, 169, 112);
        g.drawString("战斗奖励", (screenWidth - font.stringWidth("战斗胜利"))/2, 57+3, 20);
        g.setColor(255, 219, 162);
        // Lines start at x (240 - 120)/2 = 60, one row plus 5 px below the panel top.
        battleCanvas.drawTextLines(g, (screenWidth - 120)/2, 57 +5+rowPitch);
    }

    /**
     * Shows battleCanvas.msg and 战斗失败 in green, centred in the same 140 px panel as the reward.
     */
    public void drawBattleLose(Graphics g) {
        fillPanel(g, (screenWidth - 120-20)/2, 57, 120+20, rowPitch*5);
        drawFrame(g, (screenWidth - 120-20)/2, 57, 120+20, rowPitch*5);
        g.setColor(0, 255, 0);
        // msg is centred on its own width and must be non-null, since stringWidth reads it.
        g.drawString(battleCanvas.msg, (screenWidth - font.stringWidth(battleCanvas.msg))/2, 57+23, 20);
        g.drawString("战斗失败", (screenWidth - font.stringWidth("战斗胜利"))/2, 57+48, 20);
    }

    /**
     * A 72x30 box at x 84, y 87, with the text centred 7 px down.
     */
    public void drawBattleWin(Graphics g) {
        fillPanel(g, (screenWidth - 72)/2, 87, 72, 30);
        drawFrame(g, (screenWidth - 72)/2, 87, 72, 30);
        g.setColor(0, 255, 0);
        g.drawString("战斗胜利", (screenWidth - font.stringWidth("战斗胜利"))/2, 87+7, 20);
    }

    // 三重边框，四角各贴一块 10x10 的角图
    public void drawFrame(Graphics g, int x, int y, int w, int h) {
        // The inner (+1) and outer (-1) rectangles are dark; the middle one at exact x, y, w, h is
        // lighter, giving a three-line border.
        g.setColor(104, 61, 37);
        g.drawRect(x+1, y+1, w-2, h-2);
        g.setColor(104, 61, 37);
        g.drawRect(x-1, y-1, w+2, h+2);
        g.setColor(179, 131, 125);
        g.drawRect(x, y, w, h);
        // Each corner shows one 10x10 region of cornerImage through a clip. The right corners draw
        // the image 10 px further left, and the bottom corners 10 px higher, so the four corners
        // show the image's regions at offsets (0,0), (10,0), (10,10) and (0,10).
        g.setClip(x-3, y-3, 10, 10);
        g.drawImage(battleCanvas.cornerImage, x-3, y-3, 20);
        g.setClip((x+w)-3-4, y-3, 10, 10);
        g.drawImage(battleCanvas.cornerImage, (x+w)-3-4-10, y-3, 20);
        g.setClip((x+w)-3-4, (y+h)-3-4, 10, 10);
        g.drawImage(battleCanvas.cornerImage, (x+w)-3-4-10, (y+h)-3-4-10, 20);
        g.setClip(x-3, (y+h)-3-4, 10, 10);
        g.drawImage(battleCanvas.cornerImage, x-3, (y+h)-3-4-10, 20);
        // Restores a full-screen clip; without it every later draw would be cut to the last
        // corner's 10x10 window.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the current gear's five bonuses on the left and the candidate's on the right, each
     * candidate value coloured by its comparison.
     */
    public void drawHelmetOrAccessoryCompare(Graphics g, Skill candidateGear, Skill currentGear) {
        menuPanelWidth = font.stringWidth("攻")*10;
        menuPanelHeight = (rowPitch*5);
        fillPanel(g, (screenWidth - menuPanelWidth)/2 -2, 35, menuPanelWidth+4, menuPanelHeight);
        drawFrame(g, (screenWidth - menuPanelWidth)/2 -2, 35, menuPanelWidth+4, menuPanelHeight);
        g.setColor(255, 219, 162);
        // The field-to-label pairing here (attackBonus, defenseBonus, magicAttackBonus, magicDefenseBonus, moveBonus) must match
        // drawHelmetOrAccessoryStats, or the two panels disagree.
        g.drawString("物攻: "+currentGear.attackBonus, (screenWidth - menuPanelWidth)/2 +1, 35 +1 +rowPitch*0, 20);
        g.drawString("物防: "+currentGear.defenseBonus, (screenWidth - menuPanelWidth)/2 +1, 35 +1+rowPitch*1, 20);
        g.drawString("魔攻: "+currentGear.magicAttackBonus, (screenWidth - menuPanelWidth)/2 +1, 35 +1+rowPitch*2, 20);
        g.drawString("魔防: "+currentGear.magicDefenseBonus, (screenWidth - menuPanelWidth)/2 +1, 35 +1+rowPitch*3, 20);
        g.drawString("移动力: "+currentGear.moveBonus, (screenWidth - menuPanelWidth)/2 +1, 35 +1+rowPitch*4, 20);
        // Yellow >> markers sit between the columns at 5 glyph widths - 9, one per row.
        g.setColor(255, 255, 0);
        for(int j=0;j<5;j++){
        g.drawString(">>", (screenWidth - menuPanelWidth)/2 +font.stringWidth("攻")*5 -10+1, 35 +1+rowPitch*j, 20);
        }
        // Red when the candidate is lower, green when higher, default gold when equal; for ints
        // exactly one of the three tests matches. Current defense 7 against candidate 12 is green.
        if(currentGear.attackBonus > candidateGear.attackBonus) { g.setColor(255, 0, 0);
        } if(currentGear.attackBonus < candidateGear.attackBonus) { g.setColor(0, 255, 0);
        } if(currentGear.attackBonus == candidateGear.attackBonus) { g.setColor(255, 219, 162);
        }
        g.drawString("物攻: "+candidateGear.attackBonus, (screenWidth - menuPanelWidth)/2 +10+font.stringWidth("攻")*5 +1, 35 +1+rowPitch*0, 20);

        if(currentGear.defenseBonus > candidateGear.defenseBonus) { g.setColor(255, 0, 0);
        } if(currentGear.defenseBonus < candidateGear.defenseBonus) { g.setColor(0, 255, 0);
        } if(currentGear.defenseBonus == candidateGear.defenseBonus) { g.setColor(255, 219, 162);
        }
        g.drawString("物防: "+candidateGear.defenseBonus, (screenWidth - menuPanelWidth)/2 +10+font.stringWidth("攻")*5 +1, 35 +1+rowPitch*1, 20);

        if(currentGear.magicAttackBonus > candidateGear.magicAttackBonus) { g.setColor(255, 0, 0);
        } if(currentGear.magicAttackBonus < candidateGear.magicAttackBonus) { g.setColor(0, 255, 0);
        } if(currentGear.magicAttackBonus == candidateGear.magicAttackBonus) { g.setColor(255, 219, 162);
        }
        g.drawString("魔攻: "+candidateGear.magicAttackBonus, (screenWidth - menuPanelWidth)/2 +10+font.stringWidth("攻")*5 +1, 35 +1+rowPitch*2, 20);

        if(currentGear.magicDefenseBonus > candidateGear.magicDefenseBonus) { g.setColor(255, 0, 0);
        } if(currentGear.magicDefenseBonus < candidateGear.magicDefenseBonus) { g.setColor(0, 255, 0);
        } if(currentGear.magicDefenseBonus == candidateGear.magicDefenseBonus) { g.setColor(255, 219, 162);
        }
        g.drawString("魔防: "+candidateGear.magicDefenseBonus, (screenWidth - menuPanelWidth)/2 +10+font.stringWidth("攻")*5 +1, 35 +1+rowPitch*3, 20);

        if(currentGear.moveBonus > candidateGear.moveBonus) { g.setColor(255, 0, 0);
        } if(currentGear.moveBonus < candidateGear.moveBonus) { g.setColor(0, 255, 0);
        } if(currentGear.moveBonus == candidateGear.moveBonus) { g.setColor(255, 219, 162);
        }
        g.drawString("移动力: "+candidateGear.moveBonus, (screenWidth - menuPanelWidth)/2 +10+font.stringWidth("攻")*5 +1, 35 +1+rowPitch*4, 20);
    }

    /**
     * Compares the hero's weapon totalA/totalB with the candidate in a two-row panel at y 55;
     * heroes[heroIndex].heroWeapon must be non-null.
     */
    public void drawWeaponCompare(Graphics g, ItemData candidateWeapon, Hero[] heroes, int heroIndex) {
        menuPanelWidth = font.stringWidth("攻")*10;
        menuPanelHeight = (rowPitch*2);
        fillPanel(g, (screenWidth - menuPanelWidth)/2 -2, 55, menuPanelWidth+4, menuPanelHeight);
        drawFrame(g, (screenWidth - menuPanelWidth)/2 -2, 55, menuPanelWidth+4, menuPanelHeight);
        g.setColor(255, 219, 162);
        g.drawString("物攻: "+heroes[heroIndex].heroWeapon.totalA, (screenWidth - menuPanelWidth)/2 +1, 55 +1 +rowPitch*0, 20);
        g.drawString("魔攻: "+heroes[heroIndex].heroWeapon.totalB, (screenWidth - menuPanelWidth)/2 +1, 55 +1+rowPitch*1, 20);
        g.setColor(255, 255, 0);
        for(int j=0;j<2;j++){
        g.drawString(">>", (screenWidth - menuPanelWidth)/2 +font.stringWidth("攻")*5 -10+1, 55 +1+rowPitch*j, 20);
        }
       // The same red/green/gold rule as the helmet compare, applied to totalA and then totalB.
       if(heroes[heroIndex].heroWeapon.totalA > candidateWeapon.totalA) { g.setColor(255, 0, 0);
       } if(heroes[heroIndex].heroWeapon.totalA < candidateWeapon.totalA) { g.setColor(0, 255, 0);
       } if(heroes[heroIndex].heroWeapon.totalA == candidateWeapon.totalA) { g.setColor(255, 219, 162);
       }
       g.drawString("物攻: "+candidateWeapon.totalA, (screenWidth - menuPanelWidth)/2 +10+font.stringWidth("攻")*5 +1, 55 +1+rowPitch*0, 20);

       if(heroes[heroIndex].heroWeapon.totalB > candidateWeapon.totalB) { g.setColor(255, 0, 0);
       } if(heroes[heroIndex].heroWeapon.totalB < candidateWeapon.totalB) { g.setColor(0, 255, 0);
       } if(heroes[heroIndex].heroWeapon.totalB == candidateWeapon.totalB) { g.setColor(255, 219, 162);
       }
       g.drawString("魔攻: "+candidateWeapon.totalB, (screenWidth - menuPanelWidth)/2 +10+font.stringWidth("攻")*5 +1, 55 +1+rowPitch*1, 20);
    }

    /**
     * Same layout as drawWeaponCompare, but it reads heroArmor and labels the rows 物防 and 魔防.
     */
    public void drawArmorCompare(Graphics g, Gear candidateArmor, Hero[] heroes, int heroIndex) {
        menuPanelWidth = font.stringWidth("攻")*10;
        menuPanelHeight = (rowPitch*2);
        fillPanel(g, (screenWidth - menuPanelWidth)/2 -2, 55, menuPanelWidth+4, menuPanelHeight);
        drawFrame(g, (screenWidth - menuPanelWidth)/2 -2, 55, menuPanelWidth+4, menuPanelHeight);
        g.setColor(255, 219, 162);
        g.drawString("物防: "+heroes[heroIndex].heroArmor.totalA, (screenWidth - menuPanelWidth)/2 +1, 55 +1 +rowPitch*0, 20);
        g.drawString("魔防: "+heroes[heroIndex].heroArmor.totalB, (screenWidth - menuPanelWidth)/2 +1, 55 +1+rowPitch*1, 20);
        g.setColor(255, 255, 0);
        for(int j=0;j<2;j++){
        g.drawString(">>", (screenWidth - menuPanelWidth)/2 +font.stringWidth("攻")*5 -10+1, 55 +1+rowPitch*j, 20);
        }
       // The candidate's totalA is red if lower than the worn armor's, green if higher and gold if
       // equal.
       if(heroes[heroIndex].heroArmor.totalA > candidateArmor.totalA) { g.setColor(255, 0, 0);
       } if(heroes[heroIndex].heroArmor.totalA < candidateArmor.totalA) { g.setColor(0, 255, 0);
       } if(heroes[heroIndex].heroArmor.totalA == candidateArmor.totalA) { g.setColor(255, 219, 162);
       }
       g.drawString("物防: "+candidateArmor.totalA, (screenWidth - menuPanelWidth)/2 +10+font.stringWidth("攻")*5 +1, 55 +1+rowPitch*0, 20);

       if(heroes[heroIndex].heroArmor.totalB > candidateArmor.totalB) { g.setColor(255, 0, 0);
       } if(heroes[heroIndex].heroArmor.totalB < candidateArmor.totalB) { g.setColor(0, 255, 0);
       } if(heroes[heroIndex].heroArmor.totalB == candidateArmor.totalB) { g.setColor(255, 219, 162);
       }
       g.drawString("魔防: "+candidateArmor.totalB, (screenWidth - menuPanelWidth)/2 +10+font.stringWidth("攻")*5 +1, 55 +1+rowPitch*1, 20);
    }

    // 数字逐位从数字条图中裁剪绘制，随动作帧向上浮动
    public void drawNumber(Graphics g, int value, int x, int y, Image digitsImage, Image signImage) {
        // Clears any clip left by an earlier draw before the per-digit clips below.
        g.setClip(0, 0, screenWidth, screenHeight);
        // Splits the value into four decimal digits; 1234 gives 1, 2, 3, 4.
        int thousands = value / 1000;
        int hundreds = value %1000 /100;
        int tens = value%100 /10;
        int ones = value% 10;
        // This first value is kept only outside both ranges below, where the draw guard skips
        // everything. Within range the number rises 4 px per frame: actionCode 9 gives rise 8.
        int rise = 4*(battleCanvas.actionCode-20);
        if(battleCanvas.actionCode >= 7 && battleCanvas.actionCode <= 10){
            rise = 4*(battleCanvas.actionCode-7);
        }
        if(battleCanvas.actionCode >= 20 && battleCanvas.actionCode <= 24){
            rise = 4*(battleCanvas.actionCode-20);
        }
        // && binds tighter than ||, so numbers draw either for actionCode 7..10 while
        // enemyTurnState is not 61 and actionState is none of 402, 62, 88 and 208, or for
        // actionCode 20..24 whatever the states.
        if(battleCanvas.actionCode >= 7 && battleCanvas.actionCode <= 10 && battleCanvas.enemyTurnState != 61 && battleCanvas.actionState != 402 && battleCanvas.actionState != 62
            && battleCanvas.actionState != 88 && battleCanvas.actionState != 208 || battleCanvas.actionCode >= 20 && battleCanvas.actionCode <= 24){
        int top = y - rise;
        // The four layouts keep the digits centred near x+14: four digits span x..x+27, three
        // x+3..x+23, two x+7..x+20 and one x+10..x+16. The sign image sits 7 px left of the first
        // digit and 3 px lower.
        if(value >= 1000){
            g.drawImage(signImage, x-7, top+3, 20);
            g.setClip(x, top, 7, 10);
            // Each digit shows through a 7x10 clip while the strip is shifted left by digit*7,
            // plus 1 px more from digit 4 up. For 1234 the ones digit 4 draws the strip at
            // x+21-28-1 = x-8, so strip columns 29..35 show.
            if(thousands < 4) { g.drawImage(digitsImage, x-thousands*7, top, 20);
            } else { g.drawImage(digitsImage, x-thousands*7-1, top, 20); }
            g.setClip(x+7, top, 7, 10);
            if(hundreds < 4) { g.drawImage(digitsImage, x+7-hundreds*7, top, 20);
            } else { g.drawImage(digitsImage, x+7-hundreds*7-1, top, 20); }
            g.setClip(x+14, top, 7, 10);
            if(tens < 4) { g.drawImage(digitsImage, x+14-tens*7, top, 20);
            } else { g.drawImage(digitsImage, x+14-tens*7-1, top, 20); }
            g.setClip(x+21, top, 7, 10);
            if(ones < 4) { g.drawImage(digitsImage, x+21-ones*7, top, 20);
            } else { g.drawImage(digitsImage, x+21-ones*7-1, top, 20); }
        } else if(value >= 100){
            // Three digits are shifted 3 px right of the four-digit layout.
            g.drawImage(signImage, x-7+3, top+3, 20);
            g.setClip(x+3, top, 7, 10);
            if(hundreds < 4) { g.drawImage(digitsImage, x+3-hundreds*7, top, 20);
            } else { g.drawImage(digitsImage, x+3-hundreds*7-1, top, 20); }
            g.setClip(x+7+3, top, 7, 10);
            if(tens < 4) { g.drawImage(digitsImage, x+7+3-tens*7, top, 20);
            } else { g.drawImage(digitsImage, x+7+3-tens*7-1, top, 20); }
            g.setClip(x+14+3, top, 7, 10);
            if(ones < 4) { g.drawImage(digitsImage, x+14+3-ones*7, top, 20);
            } else { g.drawImage(digitsImage, x+14+3-ones*7-1, top, 20); }
        } else if(value >= 10){
            // Two digits start at x+7, with the sign at x.
            g.drawImage(signImage, x-7+7, top+3, 20);
            g.setClip(x+7, top, 7, 10);
            if(tens < 4) { g.drawImage(digitsImage, x+7-tens*7, top, 20);
            } else { g.drawImage(digitsImage, x+7-tens*7-1, top, 20); }
            g.setClip(x+14, top, 7, 10);
            if(ones < 4) { g.drawImage(digitsImage, x+14-ones*7, top, 20);
            } else { g.drawImage(digitsImage, x+14-ones*7-1, top, 20); }
        } else {
            // Values below 10, including 0, draw one digit at x+10 with the sign at x+3.
            g.drawImage(signImage, x+3, top+3, 20);
            g.setClip(x+10, top, 7, 10);
            if(ones < 4) { g.drawImage(digitsImage, x+10-ones*7, top, 20);
            } else { g.drawImage(digitsImage, x+10-ones*7-1, top, 20); }
        }
        // Resets the clip so that later draws are not confined to the last digit cell.
        g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Three impact frames: actionCode 7–8, 9–10 and 11–12, each larger frame shifted 1 px further
     * up-left. Outside 7..12 nothing is drawn.
     */
    public void drawImpactEffect(Graphics g, int x , int y) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if(battleCanvas.actionCode >= 7 && battleCanvas.actionCode <= 8){
        g.drawImage(battleCanvas.impactImage1, x, y, 20); }
        if(battleCanvas.actionCode >= 9 && battleCanvas.actionCode <= 10){
        g.drawImage(battleCanvas.impactImage2, x-1, y-1, 20); }
        if(battleCanvas.actionCode >= 11 && battleCanvas.actionCode <= 12){
        g.drawImage(battleCanvas.impactImage3, x-2, y-2, 20); }
    }

    /**
     * The same frame timing and offsets as drawImpactEffect, using the energy images.
     */
    public void drawSpellEffect(Graphics g, int x , int y) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if(battleCanvas.actionCode >= 7 && battleCanvas.actionCode <= 8){
        g.drawImage(battleCanvas.energyImage1, x, y, 20); }
        if(battleCanvas.actionCode >= 9 && battleCanvas.actionCode <= 10){
        g.drawImage(battleCanvas.energyImage2, x-1, y-1, 20); }
        if(battleCanvas.actionCode >= 11 && battleCanvas.actionCode <= 12){
        g.drawImage(battleCanvas.energyImage3, x-2, y-2, 20); }
    }

    /**
     * Poison frames run for actionCode 7–9, 10–12 and 13–18, and later frames move further up and
     * left.
     */
    public void drawPoisonEffect(Graphics g, int x , int y) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if(battleCanvas.actionCode >= 7 && battleCanvas.actionCode <= 9){
        g.drawImage(battleCanvas.poisonImage1, x, y, 20); }
        if(battleCanvas.actionCode >= 10 && battleCanvas.actionCode <= 12){
        g.drawImage(battleCanvas.poisonImage2, x-3, y-6, 20); }
        if(battleCanvas.actionCode >= 13 && battleCanvas.actionCode <= 18){
        g.drawImage(battleCanvas.poisonImage3, x-12, y-9, 20); }
    }

    /**
     * The same 7–9, 10–12, 13–18 frame split as poison, with the fire images and their own
     * offsets.
     */
    public void drawFireEffect(Graphics g, int x , int y) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if(battleCanvas.actionCode >= 7 && battleCanvas.actionCode <= 9){
        g.drawImage(battleCanvas.fireImage1, x, y, 20); }
        if(battleCanvas.actionCode >= 10 && battleCanvas.actionCode <= 12){
        g.drawImage(battleCanvas.fireImage2, x-4, y-6, 20); }
        if(battleCanvas.actionCode >= 13 && battleCanvas.actionCode <= 18){
        g.drawImage(battleCanvas.fireImage3, x-8, y-8, 20); }
    }

    /**
     * Two frames: the first for actionCode 7–11 at (x, y), the second for 12–18 drawn 20 px
     * higher.
     */
    public void drawWaterEffect(Graphics g, int x , int y) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if(battleCanvas.actionCode >= 7 && battleCanvas.actionCode <= 11){
        g.drawImage(battleCanvas.waterImage1, x, y, 20); }
        if(battleCanvas.actionCode >= 12 && battleCanvas.actionCode <= 18){
        g.drawImage(battleCanvas.waterImage2, x, y-20, 20); }
    }

    /**
     * The first stone falls 3 px per frame from y-10 at actionCode 7 to y+5 at 12, then holds at
     * y+5 while the second stone appears 15 px below it for 13–18.
     */
    public void drawEarthEffect(Graphics g, int x , int y) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if(battleCanvas.actionCode >= 7 && battleCanvas.actionCode <= 12){
        g.drawImage(battleCanvas.stoneImage1, x, y+ (battleCanvas.actionCode-7)*3 -10, 20); }
        if(battleCanvas.actionCode >= 13 && battleCanvas.actionCode <= 18){
        g.drawImage(battleCanvas.stoneImage1, x, y+ 15-10, 20);
        g.drawImage(battleCanvas.stoneImage2, x, y+ 15-10 +15, 20); }
    }

    // 状态栏位于屏幕顶部或底部，避开光标所在的半屏
    public void drawStatusBar(Graphics g) {
        // Picks the bar's y and paints a full-width 35 px panel there.
        int statusBarX = 0;
        int statusBarY = 0;
        // actionStates 13 and -113 force the top, and 30..33 force the bottom, before the cursor
        // test is used.
        if(battleCanvas.actionState == 13 || battleCanvas.actionState == -113){
            statusBarY = 0;
        } else if(battleCanvas.actionState == 30 || battleCanvas.actionState == 31 || battleCanvas.actionState == 32 || battleCanvas.actionState == 33){
            // The bottom position is 320 - 36 = 284, so the 35 px bar ends at y 319.
            statusBarY = screenHeight -36;
        } else if(battleCanvas.cursorRow*battleCanvas.tileSize -battleCanvas.cameraY > screenHeight/2){
            statusBarY = 0;
        } else {
            statusBarY = screenHeight -36;
        }
        fillPanel(g, statusBarX, statusBarY, screenWidth, 35);
        drawFrame(g, statusBarX, statusBarY, screenWidth, 35);
    }

    /**
     * Shows name, level, HP and MP for the hero, enemy unit or monster named by the attack
     * indices, then the terrain column.
     */
    public void drawBattleStatus(Graphics g, int statusLeftX, int statusBarY) {
        int marginX = 4;
        int lineHeight = 16;
        // Text y comes from the caller's statusBarY, while drawStatusBar picks the bar's y itself,
        // so the caller must pass the same top or bottom position.
        int contentY = statusBarY;
        // The hero section runs only for a valid index whose unitId is positive.
        if(battleCanvas.attackHeroIndex >= 0 && battleCanvas.partyHeroes[battleCanvas.attackHeroIndex].unitId > 0){
        drawStatusBar(g);
        g.setColor(254, 201, 43);
        g.drawString(battleCanvas.partyHeroes[battleCanvas.attackHeroIndex].title, 2, contentY, 20);
        g.drawString("LV: ", 2, contentY+lineHeight, 20);
        // HP/MP labels start one four-glyph name width plus 4 px in; their values start after that
        // width plus HP: plus 4 px.
        g.drawString("HP: ", font.stringWidth("地狱吕布")+marginX, contentY, 20);
        g.drawString("MP: ", font.stringWidth("地狱吕布")+marginX, contentY+lineHeight, 20);
        g.setColor(250, 250, 250);
        g.drawString(""+battleCanvas.partyHeroes[battleCanvas.attackHeroIndex].heroLevel, 2+font.stringWidth("LV: "), contentY+lineHeight, 20);
        g.drawString(""+battleCanvas.partyHeroes[battleCanvas.attackHeroIndex].hitPoints+"/"+battleCanvas.partyHeroes[battleCanvas.attackHeroIndex].maxHitPoints, 2+font.stringWidth("地狱吕布 HP:")+marginX, contentY, 20);
        g.drawString(""+battleCanvas.partyHeroes[battleCanvas.attackHeroIndex].mp+"/"+battleCanvas.partyHeroes[battleCanvas.attackHeroIndex].maxMagicPoints, 2+font.stringWidth("地狱吕布 HP:")+marginX, contentY+lineHeight, 20);
        }
        // If more than one attack index is set, each section repaints the bar and draws over the
        // previous one.
        if(battleCanvas.attackEnemyUnitIndex >= 0 && battleCanvas.units[battleCanvas.attackEnemyUnitIndex].enemyCode > 0){
        drawStatusBar(g);
        if(battleCanvas.activeUnit >= 0){
        // Level gap of the active hero minus the enemy: more than 2 gives green, less than -2
        // gives red, otherwise gold. Hero 10 against enemy 7 is green; against enemy 12 (gap -2)
        // it is gold.
        if(battleCanvas.partyHeroes[battleCanvas.activeUnit].heroLevel -battleCanvas.units[battleCanvas.attackEnemyUnitIndex].enemyLevel > 2){
            g.setColor(0, 250, 0);
        } else if(battleCanvas.partyHeroes[battleCanvas.activeUnit].heroLevel -battleCanvas.units[battleCanvas.attackEnemyUnitIndex].enemyLevel < -2){
            g.setColor(250, 0, 0);
        } else { g.setColor(254, 201, 43); }
        } else { g.setColor(254, 201, 43); }
        g.drawString(battleCanvas.units[battleCanvas.attackEnemyUnitIndex].name, 2, contentY, 20);
        // Only the name takes the level colour; the labels switch back to gold.
        g.setColor(254, 201, 43);
        g.drawString("LV: ", 2, contentY+lineHeight, 20);
        g.drawString("HP: ", font.stringWidth("地狱吕布")+marginX, contentY, 20);
        g.drawString("MP: ", font.stringWidth("地狱吕布")+marginX, contentY+lineHeight, 20);
        g.setColor(250, 250, 250);
        g.drawString(""+battleCanvas.units[battleCanvas.attackEnemyUnitIndex].enemyLevel, 2+font.stringWidth("LV: "), contentY+lineHeight, 20);
        g.drawString(""+battleCanvas.units[battleCanvas.attackEnemyUnitIndex].enemyHitPoints+"/"+battleCanvas.units[battleCanvas.attackEnemyUnitIndex].enemyMaxHitPoints, 2+font.stringWidth("地狱吕布 HP:")+marginX, contentY, 20);
        g.drawString(""+battleCanvas.units[battleCanvas.attackEnemyUnitIndex].enemyMagicPoints+"/"+battleCanvas.units[battleCanvas.attackEnemyUnitIndex].maxMp, 2+font.stringWidth("地狱吕布 HP:")+marginX, contentY+lineHeight, 20);
        }
        // Same layout for monsters, using monsterLevel for the colour test.
        if(battleCanvas.attackMonsterIndex >= 0 && battleCanvas.enemies[battleCanvas.attackMonsterIndex].unitId > 0){
        drawStatusBar(g);
        if(battleCanvas.activeUnit >= 0){
        if(battleCanvas.partyHeroes[battleCanvas.activeUnit].heroLevel -battleCanvas.enemies[battleCanvas.attackMonsterIndex].monsterLevel > 2){
            g.setColor(0, 250, 0);
        } else if(battleCanvas.partyHeroes[battleCanvas.activeUnit].heroLevel -battleCanvas.enemies[battleCanvas.attackMonsterIndex].monsterLevel < -2){
            g.setColor(250, 0, 0);
        } else { g.setColor(254, 201, 43); }
        } else { g.setColor(254, 201, 43); }
        g.drawString(battleCanvas.enemies[battleCanvas.attackMonsterIndex].name, 2, contentY, 20);
        g.setColor(254, 201, 43);
        g.drawString("LV: ", 2, contentY+lineHeight, 20);
        g.drawString("HP: ", font.stringWidth("地狱吕布")+marginX, contentY, 20);
        g.drawString("MP: ", font.stringWidth("地狱吕布")+marginX, contentY+lineHeight, 20);
        g.setColor(250, 250, 250);
        g.drawString(""+battleCanvas.enemies[battleCanvas.attackMonsterIndex].monsterLevel, 2+font.stringWidth("LV: "), contentY+lineHeight, 20);
        g.drawString(""+battleCanvas.enemies[battleCanvas.attackMonsterIndex].monsterHitPoints+"/"+battleCanvas.enemies[battleCanvas.attackMonsterIndex].monsterMaxHitPoints, 2+font.stringWidth("地狱吕布 HP:")+marginX, contentY, 20);
        // Monster MP is always shown as ????/????.
        g.drawString("????/????", 2+font.stringWidth("地狱吕布 HP:")+marginX, contentY+lineHeight, 20);
        }
        // Must run before terrain or defense are read below.
        battleCanvas.updateTerrainInfo();
        // The terrain column is drawn only when at least one of the three sections above drew.
        if((battleCanvas.attackHeroIndex >= 0 && battleCanvas.partyHeroes[battleCanvas.attackHeroIndex].unitId > 0)
            || (battleCanvas.attackEnemyUnitIndex >= 0 && battleCanvas.units[battleCanvas.attackEnemyUnitIndex].enemyCode > 0)
            || (battleCanvas.attackMonsterIndex >= 0 && battleCanvas.enemies[battleCanvas.attackMonsterIndex].unitId > 0)){
        g.setColor(254, 201, 43);
        g.drawString(battleCanvas.terrain, 11*font.stringWidth("我")+marginX, contentY, 20);
        g.setColor(250, 250, 250);
        // Shows 100 plus the terrain defense, so defense 20 reads 120%.
        g.drawString(""+(100+battleCanvas.defense)+"%", 11*font.stringWidth("我")+marginX, contentY+lineHeight, 20);
        }
    }

    /**
     * Shows terrain defense and recovery for the cursor cell when no attack target is set.
     */
    public void drawTerrainStatus(Graphics g) {
        int offsetX = 0;
        int lineHeight = 15;
        int textY;
        // Uses the same cursor-half test as drawStatusBar: top gives y 1, bottom gives 320 - 35 +
        // 1 = 286.
        if(battleCanvas.cursorRow*battleCanvas.tileSize -battleCanvas.cameraY > screenHeight/2){
            textY = 1;
        } else {
            textY = screenHeight -35 +1;
        }
        // Runs only when all three attack indices are negative, so it never draws on top of
        // drawBattleStatus.
        if(battleCanvas.attackHeroIndex < 0 && battleCanvas.attackEnemyUnitIndex < 0 && battleCanvas.attackMonsterIndex < 0){
        battleCanvas.updateTerrainInfo();
        // cells is indexed row first, then column; a cell with terrainDefensePercent 0 or less
        // draws no bar at all.
        if(battleCanvas.cells[battleCanvas.cursorRow][battleCanvas.cursorCol].terrainDefensePercent > 0){
        drawStatusBar(g);
        g.setColor(254, 201, 43);
        g.drawString("" +battleCanvas.terrain, 10, textY, 20);
        g.drawString("防御增加", 4*font.stringWidth("我"), textY, 20);
        g.drawString("生命恢复", 4*font.stringWidth("我"), textY+lineHeight, 20);
        g.setColor(250, 250, 250);
        // Both values are read after updateTerrainInfo has run for this cell.
        g.drawString("  "+battleCanvas.defense+"%", 8*font.stringWidth("我"), textY, 20);
        g.drawString("  "+battleCanvas.avoid+"%", 8*font.stringWidth("我"), textY+lineHeight, 20);
        }
        }
    }

    /**
     * Shows the active monster's name, its attack/defense/move values and a status word;
     * experience, job and base stats are hidden as ???.
     */
    public void drawCharacterInfo(Graphics g) {
        menuPanelWidth = font.stringWidth("攻")*10;
        menuPanelHeight = (rowPitch*6+2);
        fillPanel(g, (screenWidth - menuPanelWidth)/2 -2, (screenHeight - menuPanelHeight)/2, menuPanelWidth+4, menuPanelHeight);
        drawFrame(g, (screenWidth - menuPanelWidth)/2 -2, (screenHeight - menuPanelHeight)/2, menuPanelWidth+4, menuPanelHeight);
        g.setColor(255, 219, 162);
        // enemies[activeMonster] must be a valid entry; its name fills the header row.
        g.drawString(battleCanvas.enemies[battleCanvas.activeMonster].name, (screenWidth - menuPanelWidth)/2 +3, (screenHeight - menuPanelHeight)/2 +3, 20);
        g.drawString("职业", (screenWidth - menuPanelWidth)/2 +3+font.stringWidth("攻")*5, (screenHeight - menuPanelHeight)/2 +3, 20);
        g.drawString("经验", (screenWidth - menuPanelWidth)/2 +3, (screenHeight - menuPanelHeight)/2 +3+rowPitch, 20);
        g.drawString("武力", (screenWidth - menuPanelWidth)/2 +3, (screenHeight - menuPanelHeight)/2 +3+rowPitch*2, 20);
        g.drawString("智力", (screenWidth - menuPanelWidth)/2 +3, (screenHeight - menuPanelHeight)/2 +3+rowPitch*3, 20);
        g.drawString("统帅", (screenWidth - menuPanelWidth)/2 +3, (screenHeight - menuPanelHeight)/2 +3+rowPitch*4, 20);
        g.drawString("状态", (screenWidth - menuPanelWidth)/2 +3, (screenHeight - menuPanelHeight)/2 +3+rowPitch*5, 20);
        g.drawString("物攻", (screenWidth - menuPanelWidth)/2 +3+font.stringWidth("攻")*5, (screenHeight - menuPanelHeight)/2 +3+rowPitch*1, 20);
        g.drawString("物防", (screenWidth - menuPanelWidth)/2 +3+font.stringWidth("攻")*5, (screenHeight - menuPanelHeight)/2 +3+rowPitch*2, 20);
        g.drawString("魔攻", (screenWidth - menuPanelWidth)/2 +3+font.stringWidth("攻")*5, (screenHeight - menuPanelHeight)/2 +3+rowPitch*3, 20);
        g.drawString("魔防", (screenWidth - menuPanelWidth)/2 +3+font.stringWidth("攻")*5, (screenHeight - menuPanelHeight)/2 +3+rowPitch*4, 20);
        g.drawString("移动力", (screenWidth - menuPanelWidth)/2 +3+font.stringWidth("攻")*5, (screenHeight - menuPanelHeight)/2 +3+rowPitch*5, 20);
        g.setColor(255, 255, 255);
        // Job, experience, strength, intelligence and leadership always show ???.
        g.drawString("???", (screenWidth - menuPanelWidth)/2 +3+font.stringWidth("攻")*5+font.stringWidth("职业  "), (screenHeight - menuPanelHeight)/2 +3, 20);
        g.drawString("???", (screenWidth - menuPanelWidth)/2 +3+font.stringWidth("职业  "), (screenHeight - menuPanelHeight)/2 +3+rowPitch, 20);
        g.drawString("???", (screenWidth - menuPanelWidth)/2 +3+font.stringWidth("职业  "), (screenHeight - menuPanelHeight)/2 +3+rowPitch*2, 20);
        g.drawString("???", (screenWidth - menuPanelWidth)/2 +3+font.stringWidth("职业  "), (screenHeight - menuPanelHeight)/2 +3+rowPitch*3, 20);
        g.drawString("???", (screenWidth - menuPanelWidth)/2 +3+font.stringWidth("职业  "), (screenHeight - menuPanelHeight)/2 +3+rowPitch*4, 20);
        String status = null;
        int k = 0;
        // Status priority: stage 100 with row 2 first, then monsterStatusTimers[9], then monsterStatusTimers[5].
        if(battleCanvas.stageId == 100 && battleCanvas.enemies[battleCanvas.activeMonster].zoom == 2) {
            status = "狂暴";
        } else if(battleCanvas.enemies[battleCanvas.activeMonster].monsterStatusTimers[9] > 0) {
            status = "挑衅";
        } else if(battleCanvas.enemies[battleCanvas.activeMonster].monsterStatusTimers[5] > 0) {
            status = "虚弱";
        } else { status = "正常"; }
        // The status word starts two widths of " 攻" in, on the bottom row.
        g.drawString(status, (screenWidth - menuPanelWidth)/2 +3+font.stringWidth(" 攻")*2, (screenHeight - menuPanelHeight)/2 +3+rowPitch*5, 20);
        // monsterStatusTimers[5] governs rows 1 and 3, [6] rows 2 and 4, and [7] row 5. A zero flag draws
        // in the current white, a positive one in red below.
        if(battleCanvas.enemies[battleCanvas.activeMonster].monsterStatusTimers[5] == 0){
        g.drawString(""+battleCanvas.enemies[battleCanvas.activeMonster].monsterAttack, (screenWidth - menuPanelWidth)/2 +3+font.stringWidth("攻")*5+font.stringWidth("动里  "), (screenHeight - menuPanelHeight)/2 +3+rowPitch*1, 20);
        }
        if(battleCanvas.enemies[battleCanvas.activeMonster].monsterStatusTimers[6] == 0){
        g.drawString(""+battleCanvas.enemies[battleCanvas.activeMonster].monsterDefense, (screenWidth - menuPanelWidth)/2 +3+font.stringWidth("攻")*5+font.stringWidth("动里  "), (screenHeight - menuPanelHeight)/2 +3+rowPitch*2, 20);
        }
        if(battleCanvas.enemies[battleCanvas.activeMonster].monsterStatusTimers[5] == 0){
        g.drawString(""+battleCanvas.enemies[battleCanvas.activeMonster].monsterMagicAttack, (screenWidth - menuPanelWidth)/2 +3+font.stringWidth("攻")*5+font.stringWidth("动里  "), (screenHeight - menuPanelHeight)/2 +3+rowPitch*3, 20);
        }
        if(battleCanvas.enemies[battleCanvas.activeMonster].monsterStatusTimers[6] == 0){
        g.drawString(""+battleCanvas.enemies[battleCanvas.activeMonster].monsterMagicDefense, (screenWidth - menuPanelWidth)/2 +3+font.stringWidth("攻")*5+font.stringWidth("动里  "), (screenHeight - menuPanelHeight)/2 +3+rowPitch*4, 20);
        }
        if(battleCanvas.enemies[battleCanvas.activeMonster].monsterStatusTimers[7] == 0){
        g.drawString(""+battleCanvas.enemies[battleCanvas.activeMonster].movePoints, (screenWidth - menuPanelWidth)/2 +3+font.stringWidth("攻")*5+font.stringWidth("一动里  "), (screenHeight - menuPanelHeight)/2 +3+rowPitch*5, 20);
        }
        // A positive timer [5] redraws attack and magic attack in red over the white.
        if(battleCanvas.enemies[battleCanvas.activeMonster].monsterStatusTimers[5] > 0){
        g.setColor(255, 0, 0);
        g.drawString(""+battleCanvas.enemies[battleCanvas.activeMonster].monsterMagicAttack, (screenWidth - menuPanelWidth)/2 +3+font.stringWidth("攻")*5+font.stringWidth("动里  "), (screenHeight - menuPanelHeight)/2 +3+rowPitch*3, 20);
        g.drawString(""+battleCanvas.enemies[battleCanvas.activeMonster].monsterAttack, (screenWidth - menuPanelWidth)/2 +3+font.stringWidth("攻")*5+font.stringWidth("动里  "), (screenHeight - menuPanelHeight)/2 +3+rowPitch*1, 20);
        }
        // A positive timer [6] redraws defense and magic defense in red.
        if(battleCanvas.enemies[battleCanvas.activeMonster].monsterStatusTimers[6] > 0){
        g.setColor(255, 0, 0);
        g.drawString(""+battleCanvas.enemies[battleCanvas.activeMonster].monsterMagicDefense, (screenWidth - menuPanelWidth)/2 +3+font.stringWidth("攻")*5+font.stringWidth("动里  "), (screenHeight - menuPanelHeight)/2 +3+rowPitch*4, 20);
        g.drawString(""+battleCanvas.enemies[battleCanvas.activeMonster].monsterDefense, (screenWidth - menuPanelWidth)/2 +3+font.stringWidth("攻")*5+font.stringWidth("动里  "), (screenHeight - menuPanelHeight)/2 +3+rowPitch*2, 20);
        }
        // At stage 100 with zoom 2, these green redraws come after the red ones, so green is the
        // colour that shows for attack and defense values.
        if(battleCanvas.stageId == 100){
        if(battleCanvas.enemies[battleCanvas.activeMonster].zoom == 2){
        g.setColor(0, 255, 0);
        g.drawString(""+battleCanvas.enemies[battleCanvas.activeMonster].monsterMagicAttack, (screenWidth - menuPanelWidth)/2 +3+font.stringWidth("攻")*5+font.stringWidth("动里  "), (screenHeight - menuPanelHeight)/2 +3+rowPitch*3, 20);
        g.drawString(""+battleCanvas.enemies[battleCanvas.activeMonster].monsterAttack, (screenWidth - menuPanelWidth)/2 +3+font.stringWidth("攻")*5+font.stringWidth("动里  "), (screenHeight - menuPanelHeight)/2 +3+rowPitch*1, 20);
        }
        if(battleCanvas.enemies[battleCanvas.activeMonster].zoom == 2){
        g.setColor(0, 255, 0);
        g.drawString(""+battleCanvas.enemies[battleCanvas.activeMonster].monsterMagicDefense, (screenWidth - menuPanelWidth)/2 +3+font.stringWidth("攻")*5+font.stringWidth("动里  "), (screenHeight - menuPanelHeight)/2 +3+rowPitch*4, 20);
        g.drawString(""+battleCanvas.enemies[battleCanvas.activeMonster].monsterDefense, (screenWidth - menuPanelWidth)/2 +3+font.stringWidth("攻")*5+font.stringWidth("动里  "), (screenHeight - menuPanelHeight)/2 +3+rowPitch*2, 20);
        }
        }
        // Move points turn red when timer [7] is positive.
        if(battleCanvas.enemies[battleCanvas.activeMonster].monsterStatusTimers[7] > 0){
        g.setColor(255, 0, 0);
        g.drawString(""+battleCanvas.enemies[battleCanvas.activeMonster].movePoints, (screenWidth - menuPanelWidth)/2 +3+font.stringWidth("攻")*5+font.stringWidth("移动里  "), (screenHeight - menuPanelHeight)/2 +3+rowPitch*5, 20);
        }
    }

    /**
     * Paints a five-row grid with light lines and a plain outline rather than drawFrame; no text
     * is drawn here.
     */
    public void drawGridBackground(Graphics g) {
        menuPanelWidth = font.stringWidth("攻")*10;
        menuPanelHeight = (rowPitch*5);
        g.setColor(109, 94, 84);
        // Fills directly instead of calling fillPanel, so this grid uses its own darker colour.
        g.fillRect((screenWidth - menuPanelWidth)/2 -2, (screenHeight - menuPanelHeight)/2, menuPanelWidth+4, menuPanelHeight);
        // The highlight sits 1 px lower than in the other list panels.
        battleCanvas.fillBlueRect(g, (screenWidth - menuPanelWidth)/2 -2, (screenHeight - menuPanelHeight)/2 +rowPitch*battleCanvas.rowCursor +1, menuPanelWidth+4, rowPitch);
        g.setColor(186, 206, 219);
        for(int j=1;j<5;j++){
        g.drawLine((screenWidth - menuPanelWidth)/2, (screenHeight - menuPanelHeight)/2 +j*rowPitch, (screenWidth - menuPanelWidth)/2 +menuPanelWidth, (screenHeight - menuPanelHeight)/2 +j*rowPitch );
        }
        // Vertical dividers at 3 and 8 glyph widths split the rows into three columns.
        g.drawLine((screenWidth - menuPanelWidth)/2 +3*font.stringWidth("攻"), (screenHeight - menuPanelHeight)/2, (screenWidth - menuPanelWidth)/2 +3*font.stringWidth("攻"), (screenHeight - menuPanelHeight)/2 +5*rowPitch );
        g.drawLine((screenWidth - menuPanelWidth)/2 +8*font.stringWidth("攻"), (screenHeight - menuPanelHeight)/2, (screenWidth - menuPanelWidth)/2 +8*font.stringWidth("攻"), (screenHeight - menuPanelHeight)/2 +5*rowPitch );
        g.drawRect((screenWidth - menuPanelWidth)/2 -2, (screenHeight - menuPanelHeight)/2, menuPanelWidth+4, menuPanelHeight);
    }

    /**
     * Lists weaponSlots five per page, showing name, level and whether each can be equipped, then
     * pads the page with 空.
     */
    public void drawWeaponGrid(Graphics g) {
        menuPanelWidth = font.stringWidth("攻")*10;
        menuPanelHeight = (rowPitch*5);
        fillPanel(g, (screenWidth - menuPanelWidth)/2 -2, (screenHeight - menuPanelHeight)/2, menuPanelWidth+4, menuPanelHeight);
        battleCanvas.fillBlueRect(g, (screenWidth - menuPanelWidth)/2 -2, (screenHeight - menuPanelHeight)/2 +rowPitch*battleCanvas.rowCursor, menuPanelWidth+4, rowPitch);
        drawFrame(g, (screenWidth - menuPanelWidth)/2 -2, (screenHeight - menuPanelHeight)/2, menuPanelWidth+4, menuPanelHeight);
        for(int j=1;j<5;j++){
        g.drawLine((screenWidth - menuPanelWidth)/2, (screenHeight - menuPanelHeight)/2 +j*rowPitch, (screenWidth - menuPanelWidth)/2 +menuPanelWidth, (screenHeight - menuPanelHeight)/2 +j*rowPitch );
        }
        g.setColor(255, 219, 162);
        // Rows appear when a unit is active, gameState is 2 or equipFlag is 1; otherwise only the
        // empty grid is drawn.
        if(this.battleCanvas.activeUnit >= 0 || this.battleCanvas.gameState == 2 || this.battleCanvas.equipFlag == 1) {
            // Same paging rule: weaponCount 7 gives 2 pages, and 0 gives 1 page.
            this.battleCanvas.pageCount = ((this.battleCanvas.weaponCount-1)/5)+1;
            for(int k=0;k<this.battleCanvas.weaponCount;k++){
                if(k/5+1 == this.battleCanvas.pageIndex) {
                    g.setColor(255, 219, 162);
                    // Columns: name at the left, level plus 级 at 4 glyph widths, equip state at 6
                    // glyph widths.
                    g.drawString("" +this.battleCanvas.weaponSlots[k].label, (screenWidth - menuPanelWidth)/2 +1, (screenHeight - menuPanelHeight)/2 +1 +rowPitch*(k%5), 20);
                    g.drawString("" +this.battleCanvas.weaponSlots[k].weaponLevel+"级", (screenWidth - menuPanelWidth)/2 +1 +font.stringWidth("攻")*4, (screenHeight - menuPanelHeight)/2 +1 +rowPitch*(k%5), 20);
                    // usable picks green 能装备 or red 无法装备.
                    if(this.battleCanvas.weaponSlots[k].usable) {
                        g.setColor(0, 250, 0);
                        g.drawString("能装备", (screenWidth - menuPanelWidth)/2 +1 +font.stringWidth("攻")*6, (screenHeight - menuPanelHeight)/2 +1 +rowPitch*(k%5), 20);
                    } else {
                        g.setColor(250, 0, 0);
                        g.drawString("无法装备", (screenWidth - menuPanelWidth)/2 +1 +font.stringWidth("攻")*6, (screenHeight - menuPanelHeight)/2 +1 +rowPitch*(k%5), 20);
                    }
                }
            }
            // Pads the rest of the last page with "空". With weaponCount 7, rows 2..4 of page 2 show
            // it. With 0 entries all five rows do.
            for(int k=this.battleCanvas.weaponCount; k<this.battleCanvas.pageCount*5; k++) {
                if(k/5+1 == this.battleCanvas.pageIndex) {
                    g.setColor(250, 0, 0);
                    // 空 is centred on the screen, not in a column.
                    g.drawString("空", (screenWidth - font.stringWidth("攻"))/2, (screenHeight - menuPanelHeight)/2 +1 +rowPitch*(k%5), 20);
                }
            }
        }
    }

    /**
     * Same layout as drawWeaponGrid, reading armorInventory and armorLevel.
     */
    public void drawArmorGrid(Graphics g) {
        menuPanelWidth = font.stringWidth("攻")*10;
        menuPanelHeight = (rowPitch*5);
        fillPanel(g, (screenWidth - menuPanelWidth)/2 -2, (screenHeight - menuPanelHeight)/2, menuPanelWidth+4, menuPanelHeight);
        battleCanvas.fillBlueRect(g, (screenWidth - menuPanelWidth)/2 -2, (screenHeight - menuPanelHeight)/2 +rowPitch*battleCanvas.rowCursor, menuPanelWidth+4, rowPitch);
        drawFrame(g, (screenWidth - menuPanelWidth)/2 -2, (screenHeight - menuPanelHeight)/2, menuPanelWidth+4, menuPanelHeight);
        for(int j=1;j<5;j++){
        g.drawLine((screenWidth - menuPanelWidth)/2, (screenHeight - menuPanelHeight)/2 +j*rowPitch, (screenWidth - menuPanelWidth)/2 +menuPanelWidth, (screenHeight - menuPanelHeight)/2 +j*rowPitch );
        }
        g.setColor(255, 219, 162);
        if(this.battleCanvas.activeUnit >= 0 || this.battleCanvas.gameState == 2 || this.battleCanvas.equipFlag == 1) {
            // Paging works as in drawWeaponGrid, counted by armorCount.
            this.battleCanvas.pageCount = ((this.battleCanvas.armorCount-1)/5)+1;
            for(int k=0;k<this.battleCanvas.armorCount;k++){
                if(k/5+1 == this.battleCanvas.pageIndex) {
                    g.setColor(255, 219, 162);
                    g.drawString("" +this.battleCanvas.armorInventory[k].name, (screenWidth - menuPanelWidth)/2 +1, (screenHeight - menuPanelHeight)/2 +1 +rowPitch*(k%5), 20);
                    g.drawString("" +this.battleCanvas.armorInventory[k].armorLevel+"级", (screenWidth - menuPanelWidth)/2 +1 +font.stringWidth("攻")*4, (screenHeight - menuPanelHeight)/2 +1 +rowPitch*(k%5), 20);
                    if(this.battleCanvas.armorInventory[k].usable) {
                        g.setColor(0, 250, 0);
                        g.drawString("能装备", (screenWidth - menuPanelWidth)/2 +1 +font.stringWidth("攻")*6, (screenHeight - menuPanelHeight)/2 +1 +rowPitch*(k%5), 20);
                    } else {
                        g.setColor(250, 0, 0);
                        g.drawString("无法装备", (screenWidth - menuPanelWidth)/2 +1 +font.stringWidth("攻")*6, (screenHeight - menuPanelHeight)/2 +1 +rowPitch*(k%5), 20);
                    }
                }
            }
            // Pads the last armor page with 空, as in drawWeaponGrid.
            for(int k=this.battleCanvas.armorCount; k<this.battleCanvas.pageCount*5; k++) {
                if(k/5+1 == this.battleCanvas.pageIndex) {
                    g.setColor(250, 0, 0);
                    g.drawString("空", (screenWidth - font.stringWidth("攻"))/2, (screenHeight - menuPanelHeight)/2 +1 +rowPitch*(k%5), 20);
                }
            }
        }
    }

    /**
     * Generic list for helmet or accessory arrays: count entries from items, with name and equip
     * state but no level column.
     */
    public void drawEquipGrid(Graphics g, int count, Skill[] items) {
        menuPanelWidth = font.stringWidth("攻")*10;
        menuPanelHeight = (rowPitch*5);
        fillPanel(g, (screenWidth - menuPanelWidth)/2 -2, (screenHeight - menuPanelHeight)/2, menuPanelWidth+4, menuPanelHeight);
        battleCanvas.fillBlueRect(g, (screenWidth - menuPanelWidth)/2 -2, (screenHeight - menuPanelHeight)/2 +rowPitch*battleCanvas.rowCursor, menuPanelWidth+4, rowPitch);
        drawFrame(g, (screenWidth - menuPanelWidth)/2 -2, (screenHeight - menuPanelHeight)/2, menuPanelWidth+4, menuPanelHeight);
        for(int j=1;j<5;j++){
        g.drawLine((screenWidth - menuPanelWidth)/2, (screenHeight - menuPanelHeight)/2 +j*rowPitch, (screenWidth - menuPanelWidth)/2 +menuPanelWidth, (screenHeight - menuPanelHeight)/2 +j*rowPitch );
        }
        g.setColor(255, 219, 162);
        if(this.battleCanvas.activeUnit >= 0 || this.battleCanvas.gameState == 2 || this.battleCanvas.equipFlag == 1) {
            // count 0 gives 1 page and count 6 gives 2; items must hold at least count non-null
            // entries.
            this.battleCanvas.pageCount = ((count-1)/5)+1;
            for(int k=0;k<count;k++){
                if(k/5+1 == this.battleCanvas.pageIndex) {
                    g.setColor(255, 219, 162);
                    g.drawString("" +items[k].name, (screenWidth - menuPanelWidth)/2 +1, (screenHeight - menuPanelHeight)/2 +1 +rowPitch*(k%5), 20);
                    if(items[k].usable) {
                        g.setColor(0, 250, 0);
                        g.drawString("能装备", (screenWidth - menuPanelWidth)/2 +1 +font.stringWidth("攻")*6, (screenHeight - menuPanelHeight)/2 +1 +rowPitch*(k%5), 20);
                    } else {
                        g.setColor(250, 0, 0);
                        g.drawString("无法装备", (screenWidth - menuPanelWidth)/2 +1 +font.stringWidth("攻")*6, (screenHeight - menuPanelHeight)/2 +1 +rowPitch*(k%5), 20);
                    }
                }
            }
            // Fills the remaining rows of the current page with 空.
            for(int k=count; k<this.battleCanvas.pageCount*5; k++) {
                if(k/5+1 == this.battleCanvas.pageIndex) {
                    g.setColor(250, 0, 0);
                    g.drawString("空", (screenWidth - font.stringWidth("攻"))/2, (screenHeight - menuPanelHeight)/2 +1 +rowPitch*(k%5), 20);
                }
            }
        }
    }

    /**
     * A three-row panel at the bottom of the screen with experience, refine level, both bonus
     * totals and the note.
     */
    public void drawWeaponStats(Graphics g, ItemData equippedWeapon) {
        menuPanelWidth = font.stringWidth("攻")*11;
        menuPanelHeight = (rowPitch*3);
        int indent = 0;
        // With rowPitch 16 this is 320 - 48 - 3 = 269, so the panel ends 3 px above the screen
        // bottom.
        int panelY = screenHeight - rowPitch*3 -3;
        fillPanel(g, (screenWidth - menuPanelWidth)/2 -2, panelY, menuPanelWidth+4, menuPanelHeight);
        drawFrame(g, (screenWidth - menuPanelWidth)/2 -2, panelY, menuPanelWidth+4, menuPanelHeight);
        g.setColor(255, 219, 162);
        // The first row reads weaponExperience and weaponRefineLevel. The second shows each bonus label followed directly
        // by its total, with no separator.
        g.drawString("经验: "+equippedWeapon.weaponExperience, (screenWidth - menuPanelWidth)/2 +1 +indent, panelY +1, 20);
        g.drawString("精炼等级: "+equippedWeapon.weaponRefineLevel, (screenWidth - menuPanelWidth)/2 +1 +indent+font.stringWidth("攻")*5, panelY +1, 20);

        g.drawString(""+equippedWeapon.description+equippedWeapon.totalA, (screenWidth - menuPanelWidth)/2 +1 +indent, panelY +1 +rowPitch, 20);
        g.drawString(""+equippedWeapon.detail+equippedWeapon.totalB, (screenWidth - menuPanelWidth)/2 +1 +indent+font.stringWidth("攻")*5, panelY +1 +rowPitch, 20);
        // The note gets the third row by itself.
        g.drawString(""+equippedWeapon.note, (screenWidth - menuPanelWidth)/2 +1 +indent, panelY +1 +rowPitch*2, 20);
    }

    /**
     * Same layout as drawWeaponStats, using armor experience, refine level and totals.
     */
    public void drawArmorStats(Graphics g, Gear equippedArmor) {
        menuPanelWidth = font.stringWidth("攻")*11;
        menuPanelHeight = (rowPitch*3);
        int indent = 0;
        int panelY = screenHeight - rowPitch*3 -3;
        fillPanel(g, (screenWidth - menuPanelWidth)/2 -2, panelY, menuPanelWidth+4, menuPanelHeight);
        drawFrame(g, (screenWidth - menuPanelWidth)/2 -2, panelY, menuPanelWidth+4, menuPanelHeight);
        g.setColor(255, 219, 162);
        g.drawString("经验: "+equippedArmor.armorExperience, (screenWidth - menuPanelWidth)/2 +1 +indent, panelY +1, 20);
        g.drawString("精炼等级: "+equippedArmor.armorRefineLevel, (screenWidth - menuPanelWidth)/2 +1 +indent+font.stringWidth("攻")*5, panelY +1, 20);

        g.drawString("" +equippedArmor.description+equippedArmor.totalA, (screenWidth - menuPanelWidth)/2 +1 +indent, panelY +1 +rowPitch, 20);
        g.drawString("" +equippedArmor.detail+equippedArmor.totalB, (screenWidth - menuPanelWidth)/2 +1 +indent+font.stringWidth("攻")*5, panelY +1 +rowPitch, 20);
        g.drawString("" +equippedArmor.note, (screenWidth - menuPanelWidth)/2 +1 +indent, panelY +1 +rowPitch*2, 20);
    }

    /**
     * Shows the five bonuses of a helmet or accessory in a two-column bottom panel, with move
     * range alone on the third row.
     */
    public void drawHelmetOrAccessoryStats(Graphics g, Skill equippedGear) {
        menuPanelWidth = font.stringWidth("攻")*11;
        menuPanelHeight = (rowPitch*3);
        int indent = 0;
        int panelY = screenHeight - rowPitch*3 -3;
        fillPanel(g, (screenWidth - menuPanelWidth)/2 -2, panelY, menuPanelWidth+4, menuPanelHeight);
        drawFrame(g, (screenWidth - menuPanelWidth)/2 -2, panelY, menuPanelWidth+4, menuPanelHeight);
        g.setColor(255, 219, 162);
        // The left column holds attack and magic attack; the right column at 5 glyph widths holds
        // both defenses.
        g.drawString("物攻 + "+equippedGear.attackBonus, (screenWidth - menuPanelWidth)/2 +1 +indent, panelY +1, 20);
        g.drawString("物防 + "+equippedGear.defenseBonus, (screenWidth - menuPanelWidth)/2 +1 +indent+font.stringWidth("攻")*5, panelY +1, 20);
        g.drawString("魔攻 + "+equippedGear.magicAttackBonus, (screenWidth - menuPanelWidth)/2 +1 +indent, panelY +1 +rowPitch, 20);
        g.drawString("魔防 + "+equippedGear.magicDefenseBonus, (screenWidth - menuPanelWidth)/2 +1 +indent+font.stringWidth("攻")*5, panelY +1 +rowPitch, 20);
        g.drawString("移动力 + "+equippedGear.moveBonus, (screenWidth - menuPanelWidth)/2 +1 +indent, panelY +1 +rowPitch*2, 20);
    }

    /**
     * A two-row bottom panel with the item's effect text, its amount and the stock counted in the
     * bag.
     */
    public void drawItemStock(Graphics g, Button selectedItem) {
        menuPanelWidth = font.stringWidth("攻")*11;
        menuPanelHeight = (rowPitch*2);
        int padding = 6;
        int indent = 0;
        int stock = 0;
        // panelY = 320 - 2*rowPitch, so this panel sits flush with the screen bottom, unlike the
        // stats panels that leave 3 px.
        int panelY = screenHeight - menuPanelHeight;
        fillPanel(g, (screenWidth - menuPanelWidth)/2 -2, panelY, menuPanelWidth+4, menuPanelHeight);
        drawFrame(g, (screenWidth - menuPanelWidth)/2 -2, panelY, menuPanelWidth+4, menuPanelHeight);
        g.setColor(255, 219, 162);
        g.drawString(""+selectedItem.text, (screenWidth - menuPanelWidth)/2 +padding+indent, panelY +padding, 20);
        g.setColor(0, 255, 0);
        // The amount starts one width of the effect text plus two spaces after the text's start.
        g.drawString("+ "+selectedItem.effectAmount, (screenWidth - menuPanelWidth)/2 +padding+indent+font.stringWidth("  "+selectedItem.text), panelY +padding, 20);
        for(int k=0;k<20;k++){
        // Stock matches by reference (==) on label and scans only the first 20 entries of bagItems,
        // so those must be non-null. With no match the stock shows 0.
        if(battleCanvas.bagItems[k].label == selectedItem.label){
            stock = battleCanvas.bagItems[k].stockCount;
            break;
        }
        }
        g.setColor(255, 219, 162);
        // 库存 is placed at 6 glyph widths - 10; the X count after it also adds the effect-text
        // width.
        g.drawString("库存", (screenWidth - menuPanelWidth)/2 +padding+indent+font.stringWidth("库")*6 -10, panelY +padding, 20);
        g.setColor(0, 255, 0);
        g.drawString("X "+stock, (screenWidth - menuPanelWidth)/2 -10+padding+indent+font.stringWidth("  "+selectedItem.text)+font.stringWidth("库")*6, panelY +padding, 20);
    }

    /**
     * Lists skills on the current page until the first entry whose requiredLevel exceeds limit,
     * and sets pageCount from that position.
     */
    public void drawSkillList(Graphics g, Setting[] skillTable, int limit) {
        g.setColor(255, 219, 162);
        for(int k=0;k<30;k++){
        // The break at index k means entries 0..k-1 qualify: k 9 gives pageCount (8/4) + 1 = 3,
        // and k 0 gives 1. If no entry stops the loop, pageCount keeps its previous value.
        if(limit < skillTable[k].requiredLevel) {
            // The page count uses 4 per page while the page test below uses itemsPerPage, so the
            // two agree only when itemsPerPage is 4.
            battleCanvas.pageCount = ((k-1)/4)+1;
            break;
        }
        // Rows are numbered k%itemsPerPage + 1, leaving row 0 for the header that drawSkillMenu
        // draws.
        if(k/battleCanvas.itemsPerPage+1 == battleCanvas.pageIndex ){
            g.drawString(skillTable[k].label, (screenWidth - menuPanelWidth)/2, (screenHeight - menuPanelHeight)/2 +rowPitch*(k%battleCanvas.itemsPerPage+1 ) +1, 20);
            g.drawString(skillTable[k].description, (screenWidth - menuPanelWidth)/2 +3*font.stringWidth("攻") +4, (screenHeight - menuPanelHeight)/2 +rowPitch*(k%battleCanvas.itemsPerPage+1 ) +1, 20);
            // The mana cost is drawn 1 px lower than the name and effect columns.
            g.drawString(""+skillTable[k].manaCost, (screenWidth - menuPanelWidth)/2 +8*font.stringWidth("攻") +4, (screenHeight - menuPanelHeight)/2 +rowPitch*(k%battleCanvas.itemsPerPage+1 ) +2, 20);
        }
    }
    }

    // 使用上一个面板留下的 cellWidth / cellHeight 定位
    public void drawSkillMenu(Graphics g, int unitLevel) {
        // Header text is salmon; drawSkillList then switches to gold for the rows.
        g.setColor(224, 143, 113);
        // Side effect: battleCanvas.menuX goes to the half of the screen away from the cursor. It
        // is 10 when the cursor column is right of centre, otherwise screenWidth-40, i.e. 200.
        if(battleCanvas.cursorCol*battleCanvas.tileSize -battleCanvas.cameraX > screenWidth/2){
            battleCanvas.menuX = 10;
        } else {
            battleCanvas.menuX = screenWidth - 40;
        }
        // Header columns at 3 px, 3 glyph widths + 8 and 8 glyph widths + 3 sit roughly over the
        // list columns at 0, 3 glyph widths + 4 and 8 glyph widths + 4.
        g.drawString("名称", (screenWidth - menuPanelWidth)/2 +3, (screenHeight - menuPanelHeight)/2 +1, 20);
        g.drawString("效    果", (screenWidth - menuPanelWidth)/2 +font.stringWidth("攻")*3 +8, (screenHeight - menuPanelHeight)/2 +1, 20);
        g.drawString("耗魔", (screenWidth - menuPanelWidth)/2 +font.stringWidth("攻")*8 +3, (screenHeight - menuPanelHeight)/2 +1, 20);
        // heroTroopClass picks the table: 5 skills, 4 poisonSkills, 3 elementSkills, 2 battleCanvas.infantrySkills.
        // Any other heroTroopClass draws only the headers. activeUnit must be a valid index here.
        if(battleCanvas.partyHeroes[battleCanvas.activeUnit].heroTroopClass == 5){
        drawSkillList(g, skills, unitLevel);
        }
        if(battleCanvas.partyHeroes[battleCanvas.activeUnit].heroTroopClass == 4){
        drawSkillList(g, poisonSkills, unitLevel);
        }
        if(battleCanvas.partyHeroes[battleCanvas.activeUnit].heroTroopClass == 3){
        drawSkillList(g, elementSkills, unitLevel);
        }
        if(battleCanvas.partyHeroes[battleCanvas.activeUnit].heroTroopClass == 2){
        drawSkillList(g, battleCanvas.infantrySkills, unitLevel);
        }
    }
}

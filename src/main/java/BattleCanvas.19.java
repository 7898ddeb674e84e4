import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends Canvas
{
    int screenWidth = 240;
    public static final int DEFAULT_SPEED = 3;
    GameResources resources;
    Image backgroundImage;
    Image frameImage;
    Image cursorImage;
    Image arrowImage;
    Image[] midFrames = new Image[88];
    Image[] idleFrames = new Image[35];
    Image[] stepFrames = new Image[35];
    Image faceImage;
    int mode = 0;
    int subMode = 0;
    int upPressed = 0;
    int downPressed = 0;
    int leftPressed = 0;
    int rightPressed = 0;
    int firePressed = 0;
    int menuPressed = 0;
    int cancelPressed = 0;
    /**
     * The arguments are Font.FACE_MONOSPACE, Font.STYLE_BOLD and Font.SIZE_SMALL.
     */
    Font font = Font.getFont(32, 1, 8);
    int menuCursor = 0;
    int enemyCount = 0;
    int npcCount = 0;
    int partyCount = 0;
    int lineHeight = this.fontHeight + 1;
    int itemSpacing = 30;
    int menuX = 0;
    int menuY = 0;
    int[] statValues = new int[10];
    byte[] spriteOffsetX = new byte[100];
    byte[] spriteOffsetY = new byte[35];
    int[] statBackup = new int[10];
    int[] spriteValues = new int[35];
    int activeHero = 0;
    int selectedSlot = -1;
    int stage = 1;
    int partyLevel = 1;
    int turn = 0;
    Item[] items = null;
    Weapon[] weapons = null;
    Armor[] armors = null;
    Accessory[] headgears = null;
    Accessory[] accessories = null;
    int animTimer = 0;
    int animFrame = 0;
    int counter;
    int listCursor = 1;
    int listPage = 1;
    int listOffset = 0;
    int equipChoice = 0;
    int selectedListIndex = 0;
    int listTotal = 0;
    int heroStrength = 80;
    int heroDefense = 80;
    int heroIntellect = 80;
    int heroType = 0;
    boolean paused = false;
    Weapon tempWeapon = null;
    Armor tempArmor = null;
    int portraitColumn = 0;
    int portraitRow = 0;
    int commandColumn = 0;
    int commandRow = 0;
    int menuState = 0;
    int previousMenuState = 0;
    int gridColumn = 0;
    int gridRow = 0;
    int rosterSize = 16;
    int rosterPage = 1;
    int chosenHero = 0;
    int flashTimer = 0;
    boolean flashing = false;
    int delay = 1000;
    String speakerName = "";
    int dialogLine = 0;
    int[] slotValues = new int[8];
    int maxParty = 0;
    int maxBattleParty = 8;
    int levelDivisor = 3;
    int difficulty = 0;
    DialogData script;
    Enemy[] enemies;
    Npc[] npcs;
    Hero[] party;
    Hero[] roster;

    public void showDialogLine()
    {
        showMessage("", 100);
        // stage must be at least 1 because normal stages index lines[stage - 1]. Stages 100 to 102
        // read their own tables, and any stage above 102 shows no line.
        if (this.stage < 100)
        {
            showMessage(this.script.lines[this.stage - 1][this.dialogLine], 146);
        }
        if (this.stage == 100)
        {
            showMessage(this.script.bullDemonLines[this.dialogLine], 146);
        }
        if (this.stage == 101)
        {
            showMessage(this.script.siBuXiangLines[this.dialogLine], 146);
        }
        if (this.stage == 102)
        {
            showMessage(this.script.qilinLines[this.dialogLine], 146);
        }
    }

    public void setSpeaker(String name)
    {
        for (int index = 0; index < this.enemyCount; index++)
        {
            // Names are matched with ==, so a name matches only when it is the same String object
            // as the argument, such as the same literal, which Java interns. Equal text held in a
            // different object does not match.
            if (this.enemies[index].name == name)
            {
                this.portraitColumn = this.enemies[index].portraitColumn;
                this.portraitRow = this.enemies[index].portraitRow;
                this.speakerName = this.enemies[index].name;
                break;
            }
        }
        // The loops run in order enemies, party, NPCs without returning early, so a later match
        // overwrites an earlier one. If nothing matches, the previous speaker and portrait stay.
        for (int index = 0; index < this.partyCount; index++)
        {
            if (this.party[index].name == name)
            {
                this.portraitColumn = this.party[index].portraitColumn;
                this.portraitRow = this.party[index].portraitRow;
                this.speakerName = this.party[index].name;
                break;
            }
        }
        int index = 0;
        while (index < this.npcCount)
        {
            if (this.npcs[index].name != name)
            {
                index++;
                continue;
            }
            this.portraitColumn = this.npcs[index].portraitColumn;
            this.portraitRow = this.npcs[index].portraitRow;
            this.speakerName = this.npcs[index].name;
            // Only an NPC speaker is marked as talked.
            this.npcs[index].talked = 1;
            break;
        }
    }

    public void updateSpeaker()
    {
        if (this.stage < 100)
        {
            setSpeaker(this.script.speakers[this.stage - 1][this.dialogLine]);
        }
        if (this.stage == 100)
        {
            // Stages 100 to 102 use six fixed lines. Lines 1 and 5 use the same literal as the
            // name given to roster[0] in initRoster, so the == lookup in setSpeaker finds that
            // hero.
            if (this.dialogLine == 0)
            {
                setSpeaker("\u9b54  \u725b");
            }
            if (this.dialogLine == 1)
            {
                setSpeaker("\u9f99\u4e4b\u5b50");
            }
            if (this.dialogLine == 2)
            {
                setSpeaker("\u9b54  \u725b");
            }
            if (this.dialogLine == 3)
            {
                setSpeaker("\u9b54  \u725b");
            }
            if (this.dialogLine == 4)
            {
                setSpeaker("\u9b54  \u725b");
            }
            if (this.dialogLine == 5)
            {
                setSpeaker("\u9f99\u4e4b\u5b50");
            }
        }
        if (this.stage == 101)
        {
            if (this.dialogLine == 0)
            {
                setSpeaker("\u56db\u4e0d\u8c61");
            }
            if (this.dialogLine == 1)
            {
                setSpeaker("\u9f99\u4e4b\u5b50");
            }
            if (this.dialogLine == 2)
            {
                setSpeaker("\u56db\u4e0d\u8c61");
            }
            if (this.dialogLine == 3)
            {
                setSpeaker("\u56db\u4e0d\u8c61");
            }
            if (this.dialogLine == 4)
            {
                setSpeaker("\u56db\u4e0d\u8c61");
            }
            if (this.dialogLine == 5)
            {
                setSpeaker("\u9f99\u4e4b\u5b50");
            }
        }
        if (this.stage == 102)
        {
            if (this.dialogLine == 0)
            {
                setSpeaker("\u9e92  \u9e9f");
            }
            if (this.dialogLine == 1)
            {
                setSpeaker("\u9f99\u4e4b\u5b50");
            }
            if (this.dialogLine == 2)
            {
                setSpeaker("\u9e92  \u9e9f");
            }
            if (this.dialogLine == 3)
            {
                setSpeaker("\u9e92  \u9e9f");
            }
            if (this.dialogLine == 4)
            {
                setSpeaker("\u9e92  \u9e9f");
            }
            if (this.dialogLine == 5)
            {
                setSpeaker("\u9f99\u4e4b\u5b50");
            }
        }
    }

    public void fillBlueRect(Graphics graphics, int x, int y, int width, int height)
    {
        graphics.setColor(20, 83, 255);
        graphics.fillRect(x, y, width, height);
    }

    public void drawVerticalMenu(Graphics graphics, int rows, int y)
    {
        // Menu width comes from the width of this label plus 4 pixels, and the menu is centred on
        // the 240-pixel screen.
        int width = this.font.stringWidth("\u653b  \u51fb") + 4;
        this.menuX = (this.screenWidth - width) / 2;
        this.resources.drawPanelBackground(graphics, this.menuX - 3, y - 1, width, this.lineHeight * rows);
        // The highlight is painted between the background and the border, so the border stays
        // visible over it.
        fillHighlight(graphics, this.menuX - 3, this.menuCursor * this.lineHeight + y - 1, width, this.lineHeight);
        this.resources.drawPanelBorder(graphics, this.menuX - 3, y - 1, width, this.lineHeight * rows);
    }

    public void drawAttackRow(Graphics graphics, int columns, int y)
    {
        int width = this.font.stringWidth("\u653b\u51fb") + 4;
        this.menuX = (this.screenWidth - width * columns) / 2;
        this.resources.drawPanelBackground(graphics, this.menuX - 3, y - 1, width * columns, this.lineHeight);
        // Each column steps by width - 1 pixels.
        fillHighlight(graphics, this.menuCursor * (width - 1) + this.menuX - 1, y - 1, width, this.lineHeight);
        this.resources.drawPanelBorder(graphics, this.menuX - 3, y - 1, width * columns, this.lineHeight);
    }

    // Moves the cursor over the 2 x 3 command grid, wrapping at the edges
    public void moveCommandCursor()
    {
        if (this.upPressed == 1)
        {
            this.commandRow--;
        }
        if (this.commandRow < 0)
        {
            this.commandRow = 2;
        }
        if (this.downPressed == 1)
        {
            this.commandRow++;
        }
        if (this.commandRow > 2)
        {
            this.commandRow = 0;
        }
        if (this.leftPressed == 1)
        {
            this.commandColumn--;
        }
        if (this.commandColumn < 0)
        {
            this.commandColumn = 1;
        }
        if (this.rightPressed == 1)
        {
            this.commandColumn++;
        }
        if (this.commandColumn > 1)
        {
            this.commandColumn = 0;
        }
    }

    public void confirmCommand()
    {
        if (this.firePressed == 1)
        {
            this.menuCursor = 0;
            // Maps the 2 x 3 grid to states 1 to 6 in row order. For example, row 1, column 1
            // gives 1 + 2 + 1 = 4.
            this.menuState = this.commandColumn + 2 * this.commandRow + 1;
            // State 4 is refused, and the menu falls back to state 0, while the first hero's level
            // is 5 or below.
            if (this.menuState == 4 && this.roster[0].level <= 5)
            {
                this.menuState = 0;
            }
        }
    }

    public void handleListSelect(int nextState, int cancelState, int first, int last, int count)
    {
        updateListScroll(this.listOffset, first, last);
        // absolute index of the highlighted entry across all pages
        this.selectedListIndex = (this.listPage - 1) * (last + 1 - first) + this.listCursor - first;
        // Fire is ignored on rows past count. previousMenuState is saved even when the checks
        // below leave menuState unchanged.
        if (this.firePressed == 1 && this.selectedListIndex < count)
        {
            this.previousMenuState = this.menuState;
            // Equip states 11/12, 21/22, 31/32 and 41/42 accept only entries whose name is not
            // that literal. States 51/52 need a positive item count. States 1111 to 4111 need the
            // entry to be available. Every other state advances at once.
            if (this.menuState != 11 && this.menuState != 12)
            {
                if (this.menuState != 21 && this.menuState != 22)
                {
                    if (this.menuState != 31 && this.menuState != 32)
                    {
                        if (this.menuState != 41 && this.menuState != 42)
                        {
                            if (this.menuState != 51 && this.menuState != 52)
                            {
                                if (this.menuState == 1111)
                                {
                                    if (this.weapons[this.selectedListIndex].available)
                                    {
                                        this.menuState = nextState;
                                    }
                                }
                                else if (this.menuState == 2111)
                                {
                                    if (this.armors[this.selectedListIndex].available)
                                    {
                                        this.menuState = nextState;
                                    }
                                }
                                else if (this.menuState == 3111)
                                {
                                    if (this.headgears[this.selectedListIndex].available)
                                    {
                                        this.menuState = nextState;
                                    }
                                }
                                else if (this.menuState == 4111)
                                {
                                    if (this.accessories[this.selectedListIndex].available)
                                    {
                                        this.menuState = nextState;
                                    }
                                }
                                else
                                {
                                    this.menuState = nextState;
                                }
                            }
                            else if (this.items[this.selectedListIndex].count > 0)
                            {
                                this.menuState = nextState;
                            }
                        }
                        else if (this.accessories[this.selectedListIndex].name != "\u672a\u88c5\u5907")
                        {
                            this.menuState = nextState;
                        }
                    }
                    else if (this.headgears[this.selectedListIndex].name != "\u672a\u88c5\u5907")
                    {
                        this.menuState = nextState;
                    }
                }
                else if (this.armors[this.selectedListIndex].name != "\u672a\u88c5\u5907")
                {
                    this.menuState = nextState;
                }
            }
            else if (this.weapons[this.selectedListIndex].name != "\u672a\u88c5\u5907")
            {
                this.menuState = nextState;
            }
        }
        // Cancel is checked after fire, so when both are pressed in one frame the cancel state
        // wins.
        if (this.cancelPressed == 1)
        {
            this.menuCursor = 0;
            this.menuState = cancelState;
        }
    }

    public void equipHero(int heroIndex, int weaponId, int armorId, int headgearId, int accessoryId, int rank)
    {
        // needsEquip is cleared first, so each hero receives its starting kit only once, even if
        // initRoster runs again.
        if (this.roster[heroIndex].needsEquip)
        {
            this.roster[heroIndex].needsEquip = false;
            // A negative id leaves that slot as it was. Each non-negative id places a fresh object
            // built from the template into the slot.
            if (weaponId >= 0)
            {
                this.roster[heroIndex].weapon = new Weapon();
                this.resources.copyWeapon(this.roster[heroIndex].weapon, this.resources.weaponTemplates[weaponId]);
            }
            if (armorId >= 0)
            {
                this.roster[heroIndex].armor = new Armor();
                copyArmor(this.roster[heroIndex].armor, this.resources.armorTemplates[armorId]);
            }
            if (headgearId >= 0)
            {
                this.roster[heroIndex].headgear = new Accessory();
                copyAccessory(this.roster[heroIndex].headgear, this.resources.headgearTemplates[headgearId]);
            }
            if (accessoryId >= 0)
            {
                this.roster[heroIndex].accessory = new Accessory();
                copyAccessory(this.roster[heroIndex].accessory, this.resources.accessoryTemplates[accessoryId]);
            }
            // Rank is written to weapon and armor even when their ids were negative, so both must
            // already exist on the hero.
            this.roster[heroIndex].weapon.rank = rank;
            this.roster[heroIndex].armor.rank = rank;
        }
    }

    public void equipEnemy(int enemyIndex, int weaponId, int armorId, int headgearId, int accessoryId, int rank)
    {
        if (weaponId >= 0)
        {
            this.enemies[enemyIndex].weapon = new Weapon();
            this.resources.copyWeapon(this.enemies[enemyIndex].weapon, this.resources.weaponTemplates[weaponId]);
            this.enemies[enemyIndex].weapon.rank = rank;
            this.enemies[enemyIndex].weapon.updateStats();
        }
        if (armorId >= 0)
        {
            this.enemies[enemyIndex].armor = new Armor();
            copyArmor(this.enemies[enemyIndex].armor, this.resources.armorTemplates[armorId]);
            this.enemies[enemyIndex].armor.rank = rank;
            this.enemies[enemyIndex].armor.updateStats();
        }
        if (headgearId >= 0)
        {
            this.enemies[enemyIndex].headgear = new Accessory();
            copyAccessory(this.enemies[enemyIndex].headgear, this.resources.headgearTemplates[headgearId]);
        }
        if (accessoryId >= 0)
        {
            this.enemies[enemyIndex].accessory = new Accessory();
            copyAccessory(this.enemies[enemyIndex].accessory, this.resources.accessoryTemplates[accessoryId]);
        }
    }

    // Equips an enemy with gear picked by party level, scaled by difficulty
    public void equipScaledEnemy(int enemyIndex, int weaponId, int armorId, int headgearId, int accessoryId, int baseRank)
    {
        // difficulty must be 0, 1 or 2. Any other value leaves tierSize at 0, so the template
        // index divisions below throw ArithmeticException.
        int tierSize = 0;
        if (this.difficulty == 0)
        {
            tierSize = 7;
            // This writes the levelDivisor field, so the value stays set after this call returns.
            this.levelDivisor = 2;
        }
        if (this.difficulty == 1)
        {
            tierSize = 6;
            this.levelDivisor = 2;
        }
        if (this.difficulty == 2)
        {
            tierSize = 6;
            this.levelDivisor = 1;
        }
        if (weaponId >= 0)
        {
            this.enemies[enemyIndex].weapon = new Weapon();
            // Every four slots move by 6 weapon, 2 armor, 2 headgear and 3 accessory templates per
            // tier. For example, partyLevel 15 on difficulty 0 gives (15 - 1) / 7 = 2, so the
            // weapon is weaponId + 12, the armor is armorId + 4, the headgear is headgearId + 4
            // and the accessory is accessoryId + 6. The template arrays must reach that far.
            this.resources.copyWeapon(this.enemies[enemyIndex].weapon, this.resources.weaponTemplates[weaponId + (this.partyLevel - 1) / tierSize * 6]);
            // Weapon rank rises one step every levelDivisor party levels. For example, partyLevel
            // 15 gives 14 / 2 + baseRank = 7 + baseRank on difficulty 0 or 1, and 14 + baseRank on
            // difficulty 2.
            this.enemies[enemyIndex].weapon.rank = (this.partyLevel - 1) / this.levelDivisor + baseRank;
            this.enemies[enemyIndex].weapon.updateStats();
        }
        if (armorId >= 0)
        {
            this.enemies[enemyIndex].armor = new Armor();
            copyArmor(this.enemies[enemyIndex].armor, this.resources.armorTemplates[armorId + (this.partyLevel - 1) / tierSize * 2]);
            // Armor rank is derived from stage, not partyLevel, with the same divisor.
            this.enemies[enemyIndex].armor.rank = (this.stage - 1) / this.levelDivisor + baseRank;
            this.enemies[enemyIndex].armor.updateStats();
        }
        if (headgearId >= 0)
        {
            this.enemies[enemyIndex].headgear = new Accessory();
            copyAccessory(this.enemies[enemyIndex].headgear, this.resources.headgearTemplates[headgearId + (this.partyLevel - 1) / tierSize * 2]);
        }
        if (accessoryId >= 0)
        {
            this.enemies[enemyIndex].accessory = new Accessory();
            copyAccessory(this.enemies[enemyIndex].accessory, this.resources.accessoryTemplates[accessoryId + (this.partyLevel - 1) / tierSize * 3]);
        }
    }

    /**
     * Unlike the other equip methods, this one has no negative-id skip, so all four ids must be
     * valid template indices.
     */
    public void equipNpc(int npcIndex, int weaponId, int armorId, int headgearId, int accessoryId)
    {
        this.npcs[npcIndex].weapon = new Weapon();
        this.resources.copyWeapon(this.npcs[npcIndex].weapon, this.resources.weaponTemplates[weaponId]);
        this.npcs[npcIndex].armor = new Armor();
        copyArmor(this.npcs[npcIndex].armor, this.resources.armorTemplates[armorId]);
        this.npcs[npcIndex].headgear = new Accessory();
        copyAccessory(this.npcs[npcIndex].headgear, this.resources.headgearTemplates[headgearId]);
        this.npcs[npcIndex].accessory = new Accessory();
        copyAccessory(this.npcs[npcIndex].accessory, this.resources.accessoryTemplates[accessoryId]);
    }

    public void initRoster()
    {
        // heroType must be 1, 2 or 3, or roster[0] is not replaced here before it is used below.
        if (this.heroType == 1)
        {
            this.roster[0] = new Hero(2, "\u9f99\u4e4b\u5b50", this.heroStrength, this.heroDefense, this.heroIntellect, 2, 1, 1);
        }
        if (this.heroType == 2)
        {
            this.roster[0] = new Hero(3, "\u9f99\u4e4b\u5b50", this.heroStrength, this.heroDefense, this.heroIntellect, 3, 2, 1);
        }
        if (this.heroType == 3)
        {
            this.roster[0] = new Hero(1, "\u9f99\u4e4b\u5b50", this.heroStrength, this.heroDefense, this.heroIntellect, 1, 3, 1);
        }
        this.roster[0].selected = true;
        // party[0] and roster[0] are the same Hero object, so changes to one show in the other.
        this.party[0] = this.roster[0];
        this.activeHero = 0;
        this.roster[1] = new Hero(4, "\u5218  \u5907", 80, 88, 78, 22, 1, 4);
        this.roster[2] = new Hero(5, "\u5173  \u7fbd", 97, 94, 80, 22, 1, 4);
        this.roster[3] = new Hero(6, "\u5f20  \u98de", 98, 90, 70, 22, 1, 4);
        this.roster[4] = new Hero(7, "\u8d75  \u4e91", 99, 96, 85, 22, 1, 4);
        this.roster[5] = new Hero(200, "\u5f90  \u5eb6", 70, 92, 97, 24, 5, 7);
        this.roster[6] = new Hero(8, "\u8bf8\u845b\u4eae", 60, 97, 100, 18, 3, 7);
        this.roster[7] = new Hero(201, "\u9ec4  \u5fe0", 94, 80, 85, 20, 6, 7);
        this.roster[8] = new Hero(202, "\u9b4f  \u5ef6", 92, 88, 85, 21, 2, 7);
        this.roster[9] = new Hero(203, "\u5e9e  \u7edf", 55, 90, 99, 19, 4, 9);
        this.roster[10] = new Hero(204, "\u5f20  \u82de", 94, 75, 70, 23, 7, 9);
        this.roster[11] = new Hero(205, "\u5173  \u5174", 91, 80, 80, 21, 2, 9);
        this.roster[12] = new Hero(206, "\u9a6c  \u8d85", 98, 80, 70, 23, 7, 9);
        this.roster[13] = new Hero(207, "\u59dc  \u552f", 91, 94, 91, 21, 2, 11);
        // The starting kit depends on party[0].heroClass, which is set by the constructor call
        // chosen above.
        if (this.party[0].heroClass == 1)
        {
            equipHero(0, 0, 0, -1, -1, 1);
        }
        if (this.party[0].heroClass == 2)
        {
            equipHero(0, 2, 0, -1, -1, 1);
        }
        if (this.party[0].heroClass == 3)
        {
            equipHero(0, 3, 1, -1, -1, 1);
        }
        equipHero(1, 0, 0, -1, -1, 1);
        equipHero(2, 24, 0, -1, -1, 1);
        equipHero(3, 25, 0, -1, -1, 1);
        equipHero(4, 0, 0, -1, -1, 1);
        equipHero(5, 4, 1, 1, 0, 2);
        equipHero(6, 3, 1, 1, 0, 2);
        equipHero(7, 1, 0, 0, 2, 2);
        equipHero(8, 2, 0, 0, 1, 2);
        equipHero(9, 4, 1, 1, 0, 3);
        equipHero(10, 5, 1, 1, 2, 3);
        equipHero(11, 2, 0, 0, 1, 3);
        equipHero(12, 5, 1, 1, 2, 3);
        equipHero(13, 8, 2, 0, 1, 4);
        // Only slots 0 to 13 are built here. Each one starts at full hp, and its weapon and armor
        // stats are recalculated after equipping.
        for (int index = 0; index < 14; index++)
        {
            this.roster[index].index = index;
            this.roster[index].hp = this.roster[index].maxHp;
            this.roster[index].weapon.updateStats();
            this.roster[index].armor.updateStats();
        }
        registerHeroes(this.roster, 14);
        for (int index = 0; index < 14; index++) {}
    }

    // Draws the current page of the roster as a 4 x 2 grid of animated heroes
    public void paintHeroGrid(Graphics graphics)
    {
        int cellWidth = 61;
        int cellHeight = 80;
        int top = 65;
        int spriteInset = 5;
        int textInset = 3;
        int offsetX = 0;
        int offsetY = 0;
        // animFrame cycles from 1 to 8, and each pose lasts two frames: idle, mid, step, mid.
        this.animFrame++;
        if (this.animFrame >= 9)
        {
            this.animFrame = 1;
        }
        graphics.setColor(109, 94, 84);
        // The cursor cell is filled before the sprites, so the sprites are drawn on top of it.
        graphics.fillRect(this.gridColumn * cellWidth, top + this.gridRow * cellHeight - 7, cellWidth, cellHeight);
        graphics.setColor(255, 255, 0);
        graphics.drawRect(this.gridColumn * cellWidth, top + this.gridRow * cellHeight - 7, cellWidth, cellHeight);
        // Only slots on the current page are drawn. A slot's place on the page is local = slot -
        // (rosterPage - 1) * 8, with column local % 4 and row local / 4. For example, slot 13 on
        // page 2 gives local 5, so column 1 and row 1.
        for (int slot = 0; slot < this.rosterSize; slot++)
        {
            if (slot / 8 == this.rosterPage - 1)
            {
                int bob;
                // Mid frames drop one pixel lower, except for spriteIds 2, 4 to 7 and 22.
                if (this.roster[slot].spriteId != 2 && (this.roster[slot].spriteId < 4 || this.roster[slot].spriteId > 7) && this.roster[slot].spriteId != 22)
                {
                    bob = 1;
                }
                else
                {
                    bob = 0;
                }
                if (this.animFrame == 1 || this.animFrame == 2)
                {
                    // spriteId must be below 35, the length of the frame and spriteOffsetY arrays.
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    graphics.drawImage(this.idleFrames[this.roster[slot].spriteId], 10 + cellWidth * ((slot - (this.rosterPage - 1) * 8) % 4) + this.spriteOffsetX[this.roster[slot].spriteId] + spriteInset,
                            top + (slot - (this.rosterPage - 1) * 8) / 4 * cellHeight + this.spriteOffsetY[this.roster[slot].spriteId] - 2, 20);
                }
                if (this.animFrame == 3 || this.animFrame == 4)
                {
                    graphics.drawImage(this.midFrames[this.roster[slot].spriteId], 10 + cellWidth * ((slot - (this.rosterPage - 1) * 8) % 4) + this.spriteOffsetX[this.roster[slot].spriteId] + spriteInset,
                            top + (slot - (this.rosterPage - 1) * 8) / 4 * cellHeight + this.spriteOffsetY[this.roster[slot].spriteId] + bob - 2, 20);
                }
                if (this.animFrame == 5 || this.animFrame == 6)
                {
                    // spriteId 23 shows its idle frame in place of a step frame.
                    if (this.roster[slot].spriteId != 23)
                    {
                        graphics.drawImage(this.stepFrames[this.roster[slot].spriteId], 10 + cellWidth * ((slot - (this.rosterPage - 1) * 8) % 4) + this.spriteOffsetX[this.roster[slot].spriteId] + spriteInset,
                                top + (slot - (this.rosterPage - 1) * 8) / 4 * cellHeight + this.spriteOffsetY[this.roster[slot].spriteId] - 2, 20);
                    }
                    else
                    {
                        graphics.drawImage(this.idleFrames[this.roster[slot].spriteId], 10 + cellWidth * ((slot - (this.rosterPage - 1) * 8) % 4) + this.spriteOffsetX[this.roster[slot].spriteId] + spriteInset,
                                top + (slot - (this.rosterPage - 1) * 8) / 4 * cellHeight + this.spriteOffsetY[this.roster[slot].spriteId] - 2, 20);
                    }
                }
                if (this.animFrame == 7 || this.animFrame == 8)
                {
                    graphics.drawImage(this.midFrames[this.roster[slot].spriteId], 10 + cellWidth * ((slot - (this.rosterPage - 1) * 8) % 4) + this.spriteOffsetX[this.roster[slot].spriteId] + spriteInset,
                            top + (slot - (this.rosterPage - 1) * 8) / 4 * cellHeight + this.spriteOffsetY[this.roster[slot].spriteId] + bob - 2, 20);
                }
                // Red marks heroes that are selected or required, but only in roster states 2000
                // and 3000.
                if (this.menuState != 2000 && this.menuState != 3000)
                {
                    graphics.setColor(255, 255, 255);
                }
                else if (!this.roster[slot].selected && !this.roster[slot].required)
                {
                    graphics.setColor(255, 255, 255);
                }
                else
                {
                    graphics.setColor(255, 0, 0);
                }
                graphics.drawString(new StringBuffer().append("LV  ").append(this.roster[slot].level).toString(),
                        5 + cellWidth * ((slot - (this.rosterPage - 1) * 8) % 4) + textInset, top + 35 + (slot - (this.rosterPage - 1) * 8) / 4 * cellHeight, 20);
                graphics.drawString(this.roster[slot].name, 5 + cellWidth * ((slot - (this.rosterPage - 1) * 8) % 4) + textInset - 2,
                        top + 35 + (slot - (this.rosterPage - 1) * 8) / 4 * cellHeight + 18, 20);
            }
        }
        graphics.setColor(255, 55, 10);
        // The next-page label appears while more than 8 heroes remain from this page's start. For
        // example, rosterSize 16 shows it on page 1 (16 > 8) but not on page 2 (8 is not > 8).
        if (this.rosterSize - 8 * (this.rosterPage - 1) > 8)
        {
            graphics.drawString("\u4e0b\u4e00\u9875", (this.screenWidth - this.font.stringWidth("\u4e0b\u4e00\u9875")) / 2, top + 2 * cellHeight + 10,
                    20);
        }
        if (this.rosterPage > 1)
        {
            graphics.drawString("\u4e0a\u4e00\u9875", (this.screenWidth - this.font.stringWidth("\u4e0b\u4e00\u9875")) / 2, 5, 20);
        }
    }

    public void moveRosterCursor()
    {
        if (this.rightPressed == 1)
        {
            this.gridColumn++;
            // The position is converted to a 1-based roster index, and moving right is undone when
            // it would pass the last hero.
            if (this.gridColumn + this.gridRow * 4 + 1 + (this.rosterPage - 1) * 8 > this.rosterSize)
            {
                this.gridColumn--;
            }
        }
        if (this.leftPressed == 1)
        {
            this.gridColumn--;
        }
        if (this.upPressed == 1)
        {
            this.gridRow--;
            if (this.rosterPage > 1 && this.gridColumn + this.gridRow * 4 + 1 <= 0)
            {
                this.gridRow = 1;
                this.rosterPage--;
            }
        }
        if (this.downPressed == 1)
        {
            this.gridRow++;
            // Moving down past the second row jumps to the top-left cell of the next page.
            if (this.gridColumn + this.gridRow * 4 + 1 > 8)
            {
                this.gridRow = 0;
                this.gridColumn = 0;
                this.rosterPage++;
            }
            if ((this.rosterPage - 1) * 8 > this.rosterSize)
            {
                this.rosterPage--;
            }
            System.out.println(new StringBuffer().append("npcCount").append(this.rosterSize).toString());
            // If the new cell lies past the last hero, the move down is undone.
            if (this.gridColumn + this.gridRow * 4 + 1 + (this.rosterPage - 1) * 8 > this.rosterSize)
            {
                this.gridRow--;
            }
        }
        if (this.gridColumn > 3)
        {
            this.gridColumn = 3;
        }
        if (this.gridColumn < 0)
        {
            this.gridColumn = 0;
        }
        if (this.gridRow > 3)
        {
            this.gridRow = 3;
        }
        if (this.gridRow < 0)
        {
            this.gridRow = 0;
        }
    }

    // Marks the heroes that the current stage forces into the party
    public void markRequiredHeroes()
    {
        for (int index = 0; index < this.rosterSize; index++)
        {
            this.roster[index].required = false;
        }
        // The first hero is always required. In stage 2 every hero is required.
        this.roster[0].required = true;
        if (this.stage == 2)
        {
            for (int index = 0; index < this.rosterSize; index++)
            {
                this.roster[index].required = true;
            }
        }
        if (this.stage == 3)
        {
            this.roster[4].required = true;
        }
        if (this.stage == 4 || this.stage == 12 || this.stage == 15 || this.stage == 17 || this.stage == 19)
        {
            this.roster[6].required = true;
        }
        if (this.stage == 7)
        {
            this.roster[2].required = true;
        }
    }

    public void resetRequiredHeroes()
    {
        for (int index = 0; index < this.rosterSize; index++)
        {
            this.roster[index].required = false;
        }
        this.roster[0].required = true;
    }

    public void toggleHeroSelection()
    {
        updateRosterInput();
        // Required heroes cannot be toggled. Deselecting is always allowed. Selecting is capped by
        // maxParty in state 2000 and by maxBattleParty in state 3000.
        if (this.firePressed == 1 && !this.roster[this.gridColumn + this.gridRow * 4 + (this.rosterPage - 1) * 8].required)
        {
            if (this.roster[this.gridColumn + this.gridRow * 4 + (this.rosterPage - 1) * 8].selected)
            {
                this.roster[this.gridColumn + this.gridRow * 4 + (this.rosterPage - 1) * 8].selected = false;
            }
            else if (!this.roster[this.gridColumn + this.gridRow * 4 + (this.rosterPage - 1) * 8].selected)
            {
                if (this.menuState == 2000 && this.partyCount < this.maxParty)
                {
                    this.roster[this.gridColumn + this.gridRow * 4 + (this.rosterPage - 1) * 8].selected = !this.roster[this.gridColumn + this.gridRow * 4 + (this.rosterPage - 1) * 8].selected;
                }
                if (this.menuState == 3000)
                {
                    // A battle limit below 3 is raised to 5 before the check.
                    if (this.maxBattleParty < 3)
                    {
                        this.maxBattleParty = 5;
                    }
                    if (this.partyCount < this.maxBattleParty)
                    {
                        this.roster[this.gridColumn + this.gridRow * 4 + (this.rosterPage - 1) * 8].selected = !this.roster[this.gridColumn + this.gridRow * 4 + (this.rosterPage - 1) * 8].selected;
                    }
                }
            }
        }
    }

    public void chooseHero(int state)
    {
        if (this.firePressed == 1)
        {
            // Converts the grid cursor and page to a roster index: column + row * 4 + (page - 1) *
            // 8.
            this.chosenHero = this.gridColumn + this.gridRow * 4 + (this.rosterPage - 1) * 8;
            this.menuState = state;
            this.listCursor = 1;
        }
    }

    public void tickFlash()
    {
        if (this.flashing)
        {
            this.flashTimer++;
        }
        // The flash stops after 10 ticks or as soon as cancel is pressed.
        if (this.flashTimer == 10 || this.cancelPressed == 1)
        {
            this.flashing = false;
            this.flashTimer = 0;
        }
    }

    public void swapWeapon(int first, ItemData weapon, int last)
    {
        if (this.leftPressed == 1)
        {
            this.equipChoice = 0;
        }
        if (this.rightPressed == 1)
        {
            this.equipChoice = 1;
        }
        if (this.firePressed == 1)
        {
            if (this.equipChoice == 0)
            {
                // These three copies exchange the contents of the two weapons through tempWeapon,
                // so tempWeapon must be non-null here.
                this.resources.copyWeapon(this.tempWeapon, weapon);
                this.resources.copyWeapon(weapon, this.weapons[this.selectedListIndex]);
                this.resources.copyWeapon(this.weapons[this.selectedListIndex], this.tempWeapon);
                refreshWeaponList();
                // Entries are refreshed up to the first entry whose name is that literal, or until
                // 50 entries.
                for (int index = 0; index < 50 && this.weapons[index].name != "\u672a\u88c5\u5907"; index++)
                {
                    updateWeaponEntry(index, first, last);
                }
            }
            // The second choice performs no change.
            if (this.equipChoice == 1) {}
        }
    }

    public void swapArmor(int first, Gear armor, int last)
    {
        if (this.leftPressed == 1)
        {
            this.equipChoice = 0;
        }
        if (this.rightPressed == 1)
        {
            this.equipChoice = 1;
        }
        if (this.firePressed == 1 && this.equipChoice == 0)
        {
            // This swap uses the same three-way exchange through tempArmor as swapWeapon.
            copyArmor(this.tempArmor, armor);
            copyArmor(armor, this.armors[this.selectedListIndex]);
            copyArmor(this.armors[this.selectedListIndex], this.tempArmor);
            refreshArmorList();
            for (int index = 0; index < 50 && this.armors[index].name != "\u672a\u88c5\u5907"; index++)
            {
                updateArmorEntry(index, first, last);
            }
        }
    }
}

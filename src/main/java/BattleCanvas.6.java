import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends Canvas
{
	int w = 240; //width
	int h = 320; //height

	public static final int MODE_PLAY = 1;
	public static final int DEFAULT_SPEED = 3;
   protected int phase = -99;
   protected int gameState2 = 0;
   protected int menuState = 6;
	GameThread screenController;
	UiScreen renderer;
	Image cursorImage;
	Image arrowImage;
	Image backgroundImage;
	Image bossImage2;
   Image[] tileImages = new Image[88];
	Image[] frames = new Image[35];
	Image[] bossImages = new Image[7];
   Image arrowFront;
   Image bigAttackImage2;
   Image splashImg;
   DataInputStream dataStream;
   int actionCount = 0;
   int selectedIndex = 0;
   int leftPressed = 0;
   int selectFlag = 0;
   int actionMode = 0;
   int softLeftFlag = 0;
   int emptySlots = 0;   
   int exitFlag2 = 0;
   int digit6Flag = 0;
   int cancelPressed = 0;
	int maxTurns = 6;
	protected boolean paused = false;
   /**
    * The arguments are Font.FACE_MONOSPACE, Font.STYLE_BOLD and Font.SIZE_SMALL.
    */
   Font font = Font.getFont(32, 1, 8);
   int actionState2 = 0;
   int cursorCol = 0;
   int cursorRow = 0;
   int backCount = 0;
   int attackUnitIndex = -1;
   int attackEffectIndex = -1;
   int attackBuildingIndex = -1;
	
   int unitCount = 0;
   int monsterCount = 0;
   int unitCount2 = 0;
	int lineHeight2 = lineHeight + 1;
   int cellSize = 30;
	
   int attackPower2 = 0;
   int pageIndex3 = 0;
   int[] comboSlots = new int[10];
   int[] deadHeroes = new int[5];
   int[] counterIds = new int[10];
   int turnCounter = 0;
   int[] eventQueue = new int[20];
   int lastIndex = -1;
   int stageId = 1;
   /**
    * Story stage to go back to once a bonus stage ends.
    */
   int readyStage = 1;
	int level = 1;
   boolean animating = false;
   boolean enemyLevelUpPending = false;
   boolean battleEnded = false;
   boolean autoPlay = false;
   boolean enemyStatUpPending = false;
   boolean enemySkillUpPending = false;
	int gold = 0;
   /**
    * Indices into units2 of heroes waiting for a level-up, walked by heroLevelUpCursor up to
    * heroLevelUpCount.
    */
   int[] heroLevelUpList = new int[10];
	int heroSlot = 0;
	/**
	 * Indices into units of enemies waiting for a level-up, walked by enemyLevelUpCursor up to
	 * levelUpEnemySlot.
	 */
	int[] enemyLevelUpList = new int[10];
   int heroLevelUpCount = 0;
   int levelUpEnemySlot = 0;
   int heroLevelUpCursor = 0;
   int enemyLevelUpCursor = 0;
   int savedAction = 0;
   int savedMode = 0;
   int savedTimer = 0;
   Button[] items = null;
	Button[] items2 = null;
   ItemData[] weaponSlots = null;
   Gear[] accessorySlots = null;
   Skill[] equipA = null;
   Skill[] equipB = null;
   
	int actionCode = 0;
   int cursorX3 = 0;
   int cursorY = 0;
   int storedValue;
   int storedLimit;
   int menuIndex2 = 1;
   int pageIndex = 1;
   /**
    * 0 means yes and 1 means no in every confirm dialog.
    */
   int confirmChoice = 0;
   int frameCounter2 = 0;
   int actionCount2 = 0;
   int equipRow = 0;
   int baseDamage = 33;
	int activeItemIndex = 0;
   int mageCount = 0;
   int accessoryFreeSlot = 0;
   int accessorySellCount = 0;
   int helmetFreeSlot = 0;
	int bagCount = 2;
   int itemBoxWidth = 0;
   int itemBoxHeight = 0;
   int charCount = 0;
   int gridPadding = 0;
   int ifCount = 0;
   int moveCount = 0;
	int actionState = 0;
	int battleState = 0;
	int resumeState = 0;
	int chars = 0;
	boolean allDone = false;
	boolean backDisabled = false;
	boolean forceEnd = false;
	boolean musicOn = true;
	boolean recordFound = false;
	boolean hasExtra = false;
	boolean stageStarted = false;
	int targetCol = 0;
	int targetRow = 0;
	int cursorCol2 = 0;
	int cursorRow2 = 0;
	int dialogCode = 0;
	/**
	 * The list that a buy or sell confirm and its messages return to.
	 */
	int previousMode = 0;
	int choiceIndexA = 0;
	int choiceIndexB = 0;
	/**
	 * Upper bound for the sprite loops, which start at index 1.
	 */
	int maxUnits = 16;
	int pageNumber = 1;
	int detailIndex = 0;
	boolean dirtyFlag = false;

   /**
    * Shop money, starting at 1000. Buying subtracts the full price, and selling adds half.
    */
   int gold2 = 1000;
	/**
	 * Both the minimum gold2 needed for one upgrade and its price.
	 */
	int maxGold = 5000;
	int maxRounds = 20;
   /**
    * Size of each inventory category. Buying and unequipping stop at capacity - 1 held items.
    */
   int capacity = 21;
	/**
	 * Step number of the stage script advanced in actionState2 501.
	 */
	int experience = 0;	
	int damage = 0;
	/**
	 * Spawn points for one wave, indexed by spawnTimer; 10 entries.
	 */
	int[] posX = new int[10];
	int[] posY = new int[10];
	int[] armorCounts = new int[8];
	int spawnCount = 0;
	int spawnTimer = 0;
	
	/**
	 * Counts bonus stages played in a row; its parity picks stage 100 or 102.
	 */
	int bonus = 0;
	int focusIndex = 0;
	boolean extraFlag = false;
	boolean pendingSave = false;
	/**
	 * Number of stage levels per step of the scale given to bought gear.
	 */
	int divisor = 3;
	int saveSet = 0;
	int cash = 0;
	boolean hasRecordA = false;
	boolean hasRecordB = false;
	boolean hasRecordC = false;
	boolean battleOver = false;
	boolean exitRequested = false;
   StageScript dialogs;
    BattleState[] units;
	Battle[] enemies;
   Hero[] units2;
   Hero[] sprites;

   /**
    * Advances everything by one step. Each call counts as one frame for frameCounter2 and
    * moveCount, so a wait of 30 means 30 calls. actionState selects the screen, and dialogCode or
    * actionState2 the sub-state within it.
    */
   public void update()
    {
        if (actionState == 4)
        {
            ++frameCounter2;

            // The text is set again on every frame of this state. Levels 22 and 23 are the two
            // values startNewRound can leave when it takes the ending.
            if (level == 22)
            {
                setText(dialogs.endingText, 186);
            }

            if (level == 23)
            {
                setText(dialogs.dreamEpilogue, 186);
            }

            // When actionMode is 1, the wait ends at frame 41 instead of exactly 100.
            if ((frameCounter2 == 100) || ((frameCounter2 > 40) && (actionMode == 1)))
            {
                actionState = 5;
                frameCounter2 = 0;
            }
        }

        // This is not an else-if. When state 4 hands over above, this block runs in the same call,
        // so frameCounter2 is already 1 after that frame.
        if (actionState == 5)
        {
            ++frameCounter2;

            // When actionMode is 1, this wait ends at frame 21 instead of 60.
            if ((frameCounter2 == 60) || ((frameCounter2 > 20) && (actionMode == 1)))
            {
                phase = 3;
                gameState2 = 3;
                frameCounter2 = 0;
                paused = false;
                screenController.controlMusic(2);
            }
        }

        if (actionState == 2)
        {
            // With softLeftFlag set, the menu pauses and keeps actionState in resumeState. The
            // resets and confirmSelection below still run in this same call.
            if (dialogCode == 0)
            {
                if (softLeftFlag == 1)
                {
                    phase = 3;
                    gameState2 = 3;
                    resumeState = actionState;
                    screenController.controlMusic(2);
                    paused = true;
                }

                choiceIndexA = 0;
                choiceIndexB = 0;
                pageNumber = 1;		
                clampCursor();
                confirmSelection();
            }
            else if (dialogCode == 1)
            {
                if (cancelPressed == 1)
                {
                    dialogCode = 0;
                }

                cycleCursorByFlags(0, 1);

                // backCount is the highlighted row; it is reset to 0 after a choice here.
                if (actionMode == 1)
                {
                    if (backCount == 0)
                    {
                        dialogCode = 10;
                        pageIndex = 1;
                        menuIndex2 = 1;
                    }

                    if (backCount == 1)
                    {
                        dialogCode = 12;
                        pageIndex = 1;
                        menuIndex2 = 1;
                    }

                    backCount = 0;
                }
            }
            else if (dialogCode == 2)
            {
                if (cancelPressed == 1)
                {
                    dialogCode = 0;
                }

                cycleCursorByFlags(0, 2);

                // Unlike dialogCode 1, backCount is left as it is after this choice.
                if (actionMode == 1)
                {
                    pageIndex = 1;

                    if (backCount == 0)
                    {
                        dialogCode = 11;
                        menuIndex2 = 1;
                    }

                    if (backCount == 1)
                    {
                        dialogCode = 1001;
                        menuIndex2 = 1;
                    }

                    if (backCount == 2)
                    {
                        dialogCode = 1011;
                        menuIndex2 = 1;
                    }
                }
            }
            else if (dialogCode == 3)
            {
                if (dirtyFlag)
                {
                    tickFlash();
                }

                if (cancelPressed == 1)
                {
                    dialogCode = 0;
                }

                moveCursor();
                setModeAt(30000);

                if (actionMode == 1)
                {
                    dirtyFlag = true;
                }
            }
            else if (dialogCode == 4)
            {
                // Index 0 is skipped; only sprites 1 to maxUnits - 1 (1 to 15) get lame cleared.
                for (int idx = 1; idx < maxUnits; idx++)
                {
                    sprites[idx].lame = false;
                }

                resetLocks();
                // Both 4 and 5 set level to stageId before opening the stage screen; 4 leads to
                // 3000 and 5 leads to 2000.
                dialogCode = 3000;
                level = stageId;
            }
            else if (dialogCode == 5)
            {
                for (int idx = 1; idx < maxUnits; idx++)
                {
                    sprites[idx].lame = false;
                }

                updateLockStates();
                dialogCode = 2000;
                level = stageId;
            }
            else if (dialogCode == 6)
            {
                dialogCode = 60;
            }
            else if (dialogCode == 10)
            {
                // The x0 lists lead to the buy confirm 1000 and the x2 lists to the sell confirm
                // 1002. Each sell list receives the same held count that the capacity check in
                // 1000 uses for its category.
                tickFlash();
                selectMenuEntry(0, 4, 0);
                setMode(1000, 1, 1, 4, itemBoxWidth);
            }
            else if (dialogCode == 11)
            {
                tickFlash();
                selectMenuEntry(0, 4, 1);
                setMode(11, 2, 1, 4, mageCount);
            }
            else if (dialogCode == 12)
            {
                tickFlash();
                selectMenuEntry(0, 4, 2);
                setMode(1002, 1, 1, 4, mageCount);
            }
            else if (dialogCode == 20)
            {
                tickFlash();
                selectMenuEntry(0, 4, 0);
                setMode(1000, 1, 1, 4, itemBoxHeight);
            }
            else if (dialogCode == 21)
            {
                tickFlash();
                selectMenuEntry(0, 4, 1);
                setMode(21, 2, 1, 4, accessoryFreeSlot);
            }
            else if (dialogCode == 22)
            {
                tickFlash();
                selectMenuEntry(0, 4, 2);
                setMode(1002, 1, 1, 4, accessoryFreeSlot);
            }
            else if (dialogCode == 30)
            {
                tickFlash();
                selectMenuEntry(0, 4, 0);
                setMode(1000, 1, 1, 4, charCount);
            }
            else if (dialogCode == 31)
            {
                tickFlash();
                selectMenuEntry(0, 4, 1);
                setMode(31, 2, 1, 4, accessorySellCount);
            }
            else if (dialogCode == 32)
            {
                tickFlash();
                selectMenuEntry(0, 4, 2);
                setMode(1002, 1, 1, 4, accessorySellCount);
            }
            else if (dialogCode == 40)
            {
                tickFlash();
                selectMenuEntry(0, 4, 0);
                setMode(1000, 1, 1, 4, gridPadding);
            }
            else if (dialogCode == 41)
            {
                tickFlash();
                selectMenuEntry(0, 4, 1);
                setMode(41, 2, 1, 4, helmetFreeSlot);
            }
            else if (dialogCode == 42)
            {
                tickFlash();
                selectMenuEntry(0, 4, 2);
                setMode(1002, 1, 1, 4, helmetFreeSlot);
            }
            else if (dialogCode == 50)
            {
                tickFlash();
                selectMenuEntry(0, 4, 0);
                setMode(1000, 1, 1, 4, ifCount);
            }
            else if (dialogCode == 51)
            {
                tickFlash();
                selectMenuEntry(0, 4, 1);
                setMode(51, 2, 1, 4, bagCount);
            }
            else if (dialogCode == 52)
            {
                tickFlash();
                selectMenuEntry(0, 4, 2);
                setMode(1002, 1, 1, 4, bagCount);
            }
            else if (dialogCode == 60)
            {
                if (dirtyFlag)
                {
                    tickFlash();
                }

                if (cancelPressed == 1)
                {
                    dialogCode = 0;
                }

                moveCursor();
                setModeAt(600);

                if (actionMode == 1)
                {
                    updateUnitPositions(sprites, detailIndex);
                }
            }
            else if (dialogCode == 100)
            {
                // 100 to 400 lead on to the buy confirm. Cancel drops back to the top shop menu on
                // its first row.
                if (cancelPressed == 1)
                {
                    dialogCode = 1;
                    backCount = 0;
                }

                if (actionMode == 1)
                {
                    dialogCode = 1000;
                }
            }
            else if (dialogCode == 102)
            {
                if (cancelPressed == 1)
                {
                    dialogCode = 12;
                }

                if (actionMode == 1)
                {
                    dialogCode = 1002;
                }
            }
            else if (dialogCode == 200)
            {
                if (cancelPressed == 1)
                {
                    dialogCode = 1;
                    backCount = 0;
                }

                if (actionMode == 1)
                {
                    dialogCode = 1000;
                }
            }
            else if (dialogCode == 202)
            {
                if (cancelPressed == 1)
                {
                    dialogCode = 22;
                }

                if (actionMode == 1)
                {
                    dialogCode = 1002;
                }
            }
            else if (dialogCode == 300)
            {
                if (cancelPressed == 1)
                {
                    dialogCode = 1;
                    backCount = 0;
                }

                if (actionMode == 1)
                {
                    dialogCode = 1000;
                }
            }
            else if (dialogCode == 302)
            {
                if (cancelPressed == 1)
                {
                    dialogCode = 32;
                }

                if (actionMode == 1)
                {
                    dialogCode = 1002;
                }
            }
            else if (dialogCode == 400)
            {
                if (cancelPressed == 1)
                {
                    dialogCode = 1;
                    backCount = 0;
                }

                if (actionMode == 1)
                {
                    dialogCode = 1000;
                }
            }
            else if (dialogCode == 402)
            {
                if (cancelPressed == 1)
                {
                    dialogCode = 42;
                }

                if (actionMode == 1)
                {
                    dialogCode = 1002;
                }
            }
            else if (dialogCode == 101)
            {
                // 101 to 401 only wait for cancel, which returns to the matching x1 list.
                if (cancelPressed == 1)
                {
                    dialogCode = 11;
                }
            }
            else if (dialogCode == 201)
            {
                if (cancelPressed == 1)
                {
                    dialogCode = 21;
                }
            }
            else if (dialogCode == 301)
            {
                if (cancelPressed == 1)
                {
                    dialogCode = 31;
                }
            }
            else if (dialogCode == 401)
            {
                if (cancelPressed == 1)
                {
                    dialogCode = 41;
                }
            }
            else if (dialogCode == 1000)
            {
                // Left sets yes and select sets no. The choice keeps its value between frames
                // until actionMode is 1, so the value set on entering the dialog is the default.
                if (leftPressed == 1)
                {
                    confirmChoice = 0; //yes
                }

                if (selectFlag == 1)
                {
                    confirmChoice = 1; //no
                }

                if (actionMode == 1)
                { // buy
                    if (confirmChoice == 0) //yes
                    {
                        // dialogCode is set back to the calling list before the checks below
                        // branch on it. So the list reopens whatever the outcome, unless a message
                        // code replaces it.
                        dialogCode = previousMode;

                        if (dialogCode == 10)
                        {
                            // With capacity 21, a category counts as full at 20 held items. A
                            // purchase writes at most index 19, so index 20 is never filled by
                            // buying.
                            if (mageCount >= (capacity - 1))
                            {
                                dialogCode = 1033;
                            }
                            else
                            {
                                // The price may equal gold2; that leaves 0. A refusal shows code
                                // 101000, which lasts 10 frames counted by the moveCount reset
                                // here.
                                if (renderer.weapons[activeItemIndex].weight > gold2)
                                {
                                    dialogCode = 101000;
                                    moveCount = 0;
                                }
                                else
                                {		
                                    renderer.copyWeapon(weaponSlots[mageCount], renderer.weapons[activeItemIndex]);
                                    // Bought gear scales with the stage level in steps of divisor.
                                    // With divisor 3, levels 1-3 give 1, 4-6 give 2, and level 22
                                    // gives (22 - 1) / 3 + 1 = 8. scale is assigned before
                                    // computeTotals is called.
                                    weaponSlots[mageCount].scale = ((level - 1) / divisor) + 1;

                                    weaponSlots[mageCount].computeTotals();
                                    gold2 -= renderer.weapons[activeItemIndex].weight;									
                                    // The price is read from the shop entry, not the copied slot.
                                    // Compaction runs last, after the slot at mageCount has been
                                    // filled.
                                    compactWeapons();
                                    dirtyFlag = true;
                                }
                            }
                        }

                        if (dialogCode == 20)
                        {
                            if (accessoryFreeSlot >= (capacity - 1))
                            {
                                dialogCode = 1033;
                            }
                            else
                            {
                                if (renderer.armors[activeItemIndex].rarity > gold2)
                                {
                                    dialogCode = 101000;
                                    moveCount = 0;
                                }
                                else
                                {
                                    copyState(accessorySlots[accessoryFreeSlot], renderer.armors[activeItemIndex]);
                                    accessorySlots[accessoryFreeSlot].scale = ((level - 1) / divisor) + 1;
                                    accessorySlots[accessoryFreeSlot].computeTotals();
                                    gold2 -= renderer.armors[activeItemIndex].rarity;
                                    compactAccessories();
                                    dirtyFlag = true;
                                }
                            }
                        }

                        if (dialogCode == 30)
                        {
                            if (accessorySellCount >= (capacity - 1))
                            {
                                dialogCode = 1033;
                            }
                            else
                            {
                                if (renderer.helmets[activeItemIndex].tier > gold2)
                                {
                                    dialogCode = 101000;
                                    moveCount = 0;
                                }
                                else
                                {
                                    // The dialog 30 and 40 categories get no level-based scale and
                                    // no computeTotals call, unlike the dialog 10 and 20 ones.
                                    copyParticleState(equipA[accessorySellCount], renderer.helmets[activeItemIndex]);
                                    gold2 -= renderer.helmets[activeItemIndex].tier;
                                    compactArmors();
                                    dirtyFlag = true;
                                }
                            }
                        }

                        if (dialogCode == 40)
                        {
                            if (helmetFreeSlot >= (capacity - 1))
                            {
                                dialogCode = 1033;
                            }
                            else
                            {
                                if (renderer.accessories[activeItemIndex].tier > gold2)
                                {
                                    dialogCode = 101000;
                                    moveCount = 0;
                                }
                                else
                                {
                                    copyParticleState(equipB[helmetFreeSlot], renderer.accessories[activeItemIndex]);
                                    gold2 -= renderer.accessories[activeItemIndex].tier;
                                    compactHelmets();
                                    dirtyFlag = true;
                                }
                            }
                        }

                        if (dialogCode == 50) 
                        {
                            // items2 is read at the same index as the shop entry in items. A width
                            // of 99 blocks the purchase as full.
                            if (items2[activeItemIndex].width == 99)
                            {
                                dialogCode = 1033;
                            }
                            else
                            {
                                if (items[activeItemIndex].spacing > gold2)
                                {
                                    dialogCode = 101000;
                                    moveCount = 0;
                                }
                                else
                                {
                                    addItem(activeItemIndex);
                                    gold2 -= items[activeItemIndex].spacing;
                                    dirtyFlag = true;
                                }
                            }
                        }
                    }

                    if (confirmChoice == 1)
                    {
                        dialogCode = previousMode;
                    }
                }
            }
            else if (dialogCode == 600)
            {
                // Either key returns to 60.
                if (cancelPressed == 1)
                {
                    dialogCode = 60;
                }

                if (actionMode == 1)
                {
                    dialogCode = 60;
                }
            }
            else if (dialogCode == 1001)
            {
                if (dirtyFlag)
                {
                    tickFlash();
                }

                if (cancelPressed == 1)
                {
                    dialogCode = 2;
                }

                moveCursor();
                setModeAt(1100);

                if (actionMode == 1)
                {
                    dirtyFlag = true;
                }
            }
            else if (dialogCode == 1011)
            {
                if (dirtyFlag)
                {
                    tickFlash();
                }

                if (cancelPressed == 1)
                {
                    dialogCode = 2;
                }

                moveCursor();
                setModeAt(1012);

                if (actionMode == 1)
                {
                    dirtyFlag = true;
                }
            }
            else if (dialogCode == 1012)
            {
                if (dirtyFlag)
                {
                    tickFlash();
                }

                if (cancelPressed == 1)
                {
                    dialogCode = 1011;
                }

                cycleMenuIndex(1, 4);

                if (actionMode == 1)
                {
                    // A row opens its confirm only when that slot does not hold the "未装备" label;
                    // an empty row does nothing.
                    if((menuIndex2 == 1) && (sprites[detailIndex].item.label != "未装备"))
                    {
                        dialogCode = 1113;
                    }

                    if((menuIndex2 == 2) && (sprites[detailIndex].stats.name != "未装备"))
                    {
                        dialogCode = 1213;
                    }

                    if((menuIndex2 == 3) && (sprites[detailIndex].armor.name != "未装备"))
                    {
                        dialogCode = 1313;
                    }

                    if((menuIndex2 == 4) && (sprites[detailIndex].helmet.name != "未装备"))
                    {
                        dialogCode = 1413;
                    }

                    // Cleared so the unequip prompt that follows opens on yes.
                    confirmChoice = 0;
                }
            }
            else if (dialogCode == 1112)
            {
                if (cancelPressed == 1)
                {
                    dialogCode = 1012;
                }

                if (actionMode == 1)
                {
                    dialogCode = 1113;
                }
            }
            else if (dialogCode == 1113)
            {
                if (leftPressed == 1)
                {
                    confirmChoice = 0; //yes
                }

                if (selectFlag == 1)
                {
                    confirmChoice = 1; //no
                }

                if (actionMode == 1)
                {
                    if (confirmChoice == 0) //yes
                    {
                        // Unequipping needs room in the inventory. At capacity - 1 (20) held
                        // items, code 1022 shows for 30 frames.
                        if (mageCount >= (capacity - 1))
                        {
                            dialogCode = 1022;
                        }
                        else
                        {
                            // The count is raised first and the item copied into count - 1, the
                            // first free slot. The hero's slot is reset only after the copy.
                            mageCount++;									
                            renderer.copyWeapon(weaponSlots[mageCount - 1], sprites[detailIndex].item);
                            sprites[detailIndex].item.reset();
                            dialogCode = 1012;
                        }
                    }

                    if (confirmChoice == 1) //no
                    {
                        dialogCode = 1012;
                    }
                }
            }
            else if (dialogCode == 1212)
            {
                if (cancelPressed == 1)
                {
                    dialogCode = 1012;
                }

                if (actionMode == 1)
                {
                    dialogCode = 1213;
                }
            }
            else if (dialogCode == 1213)
            {
                if (leftPressed == 1)
                {
                    confirmChoice = 0; //yes
                }

                if (selectFlag == 1)
                {
                    confirmChoice = 1; //no
                }

                if (actionMode == 1)
                {
                    if (confirmChoice == 0) //yes
                    {
                        if (accessoryFreeSlot >= (capacity - 1))
                        {
                            dialogCode = 1022;
                        }
                        else
                        {
                            accessoryFreeSlot++;
                            copyState(accessorySlots[accessoryFreeSlot - 1], sprites[detailIndex].stats);
                            sprites[detailIndex].stats.reset();
                            dialogCode = 1012;
                        }
                    }

                    if (confirmChoice == 1) //no
                    {
                        dialogCode = 1012;
                    }
                }
            }
            else if (dialogCode == 1312)
            {
                if (cancelPressed == 1)
                {
                    dialogCode = 1012;
                }

                if (actionMode == 1)
                {
                    dialogCode = 1313;
                }
            }
            else if (dialogCode == 1313)
            {
                if (leftPressed == 1)
                {
                    confirmChoice = 0; //yes
                }

                if (selectFlag == 1)
                {
                    confirmChoice = 1; //no
                }

                if (actionMode == 1)
                {
                    if (confirmChoice == 0) //yes
                    {
                        if (accessorySellCount >= (capacity - 1))
                        {
                            dialogCode = 1022;
                        }
                        else
                        {
                            accessorySellCount++;
                            copyParticleState(equipA[accessorySellCount - 1], sprites[detailIndex].armor);
                            sprites[detailIndex].armor.reset();
                            dialogCode = 1012;
                        }
                    }

                    if (confirmChoice == 1) //no
                    {
                        dialogCode = 1012;
                    }
                }
            }
            else if (dialogCode == 1412)
            {
                if (cancelPressed == 1)
                {
                    dialogCode = 1012;
                }

                if (actionMode == 1)
                {
                    dialogCode = 1413;
                }
            }
            else if (dialogCode == 1413)
            {
                if (leftPressed == 1)
                {
                    confirmChoice = 0; //yes
                }

                if (selectFlag == 1)
                {
                    confirmChoice = 1; //no
                }

                if (actionMode == 1)
                {
                    if (confirmChoice == 0) //yes
                    {
                        if (helmetFreeSlot >= (capacity - 1))
                        {
                            dialogCode = 1022;
                        }
                        else
                        {
                            helmetFreeSlot++;
                            copyParticleState(equipB[helmetFreeSlot - 1], sprites[detailIndex].helmet);
                            sprites[detailIndex].helmet.reset();
                            dialogCode = 1012;
                        }
                    }

                    if (confirmChoice == 1) //no
                    {
                        dialogCode = 1012;
                    }
                }
            }
            else if (dialogCode == 1002) //decide to sell, refunds half the price
            {
                if (leftPressed == 1)
                {
                    confirmChoice = 0; //yes
                }

                if (selectFlag == 1)
                {
                    confirmChoice = 1; //no
                }

                if (actionMode == 1)
                {
                    if (confirmChoice == 0) //yes
                    {
                        dialogCode = previousMode;

                        if (dialogCode == 12)
                        {
                            // A sale refunds half the stored price, rounded down by integer
                            // division. A price of 75 returns 37, and a price of 1 returns 0.
                            gold2 += weaponSlots[activeItemIndex].weight / 2;
                            weaponSlots[activeItemIndex].reset();
                            compactWeapons();
                        }

                        if (dialogCode == 22)
                        {
                            gold2 += (accessorySlots[activeItemIndex].rarity / 2);
                            accessorySlots[activeItemIndex].reset();
                            compactAccessories();
                        }

                        if (dialogCode == 32)
                        {
                            gold2 += equipA[activeItemIndex].tier / 2;
                            equipA[activeItemIndex].reset();
                            compactArmors();
                        }

                        if (dialogCode == 42)
                        {
                            gold2 += equipB[activeItemIndex].tier / 2;
                            equipB[activeItemIndex].reset();
                            compactHelmets();
                        }

                        if (dialogCode == 52)
                        {
                            gold2 += items2[activeItemIndex].spacing / 2;
                            // Bag entries are stacks. One unit is sold per confirm, and the entry
                            // is compacted away only when its count reaches 0.
                            items2[activeItemIndex].width--;

                            if (items2[activeItemIndex].width == 0)
                            {
                                compactBag();
                            }
                        }

                        dirtyFlag = true; 
                    }

                    if (confirmChoice == 1)
                    {
                        dialogCode = previousMode;
                    }
                }
            }
            else if (dialogCode == 1100)
            {
                if (dirtyFlag)
                {
                    tickFlash();
                }

                if (cancelPressed == 1)
                {
                    dialogCode = 1001;
                }

                cycleMenuIndex(1, 4);

                if (actionMode == 1)
                {
                    selectEquipA(1, 1111, 1111);
                    selectEquipB(2, 2111, 2111);
                    selectEquipC(3, 3111, 3111);
                    selectEquipD(4, 4111, 4111);

                    // Each scan stops at the first placeholder entry. Items after a gap are never
                    // visited, so every category has to stay packed from index 0. That is why each
                    // buy and sell above ends in a compact call, and unequipping appends at the
                    // count.
                    for (int idx = 0; ((idx < capacity) && (weaponSlots[idx].label != "未装备")); idx++)
                    {
                        updateCardState(idx, sprites[detailIndex].zone, sprites[detailIndex].unitId);
                    }

                    for (int idx = 0; ((idx < capacity) && (accessorySlots[idx].name != "未装备")); idx++)
                    {
                        updateCharFlags(idx, sprites[detailIndex].zone, sprites[detailIndex].unitId);
                    }

                    for (int idx = 0; ((idx < capacity) && (equipA[idx].name != "未装备")); idx++)
                    {
                        updateEnemyFlags(idx, sprites[detailIndex].zone, sprites[detailIndex].unitId);
                    }

                    for (int idx = 0; ((idx < capacity) && (equipB[idx].name != "未装备")); idx++)
                    {
                        updateItemFlags(idx, sprites[detailIndex].zone, sprites[detailIndex].unitId);
                    }

                    menuIndex2 = 0;
                    pageIndex = 1;
                }
            }
            else if (dialogCode == 1111)
            {
                // x111 picks from the list, bounded by that category's held count, and x1111
                // applies the choice. Both return to 1100.
                commitTurnSelect(11111, 1100, mageCount);
            }
            else if (dialogCode == 11111)
            {
                applyTurnSelect(1100, 1100);
            }
            else if (dialogCode == 2110)
            {
                setTurnSelect(1100, 2111);
            }
            else if (dialogCode == 2111)
            {
                commitTurnSelect(21111, 1100, accessoryFreeSlot);
            }
            else if (dialogCode == 21111)
            {
                applyTurnSelect(1100, 1100);
            }
            else if (dialogCode == 3110)
            {
                setTurnSelect(1100, 3111);
            }
           else if (dialogCode == 3111)
            {
                commitTurnSelect(31111, 1100, accessorySellCount);
            }
            else if (dialogCode == 31111)
            {
                applyTurnSelect(1100, 1100);
            }
            else if (dialogCode == 4110)
            {
                setTurnSelect(1100, 4111);
            }
            else if (dialogCode == 4111)
            {
                commitTurnSelect(41111, 1100, helmetFreeSlot);
            }
            else if (dialogCode == 41111)
            {
                applyTurnSelect(1100, 1100);
            }
            else if (dialogCode == 2000)
            {
                // emptySlots closes this screen. Soft-left asks about saving first, and
                // savedAction remembers whether 2000 or 3000 asked.
                if (emptySlots == 1)
                {
                    dialogCode = 0;
                }

                if (softLeftFlag == 1)
                {
                    savedAction = dialogCode;
                    dialogCode = 9200;
                    confirmChoice = 0;
                }

                moveCursor();
                toggleHero();
            }
            else if (dialogCode == 9200)
            {
                if (leftPressed == 1)
                {
                    confirmChoice = 0; //yes
                }

                if (selectFlag == 1)
                {
                    confirmChoice = 1; //no
                }

                if (actionMode == 1)
                {
                    if (confirmChoice == 0) //yes
                    {
                        dialogCode = 9201;
                        dirtyFlag = false;
                    }

                    if (confirmChoice == 1) //no
                    {
                        if(savedAction == 3000)
                        {
                            // Bonus parity picks the stage: even gives 100, and odd gives 101,
                            // which is moved to 102. So stageId always ends as 100 or 102.
                            stageId = 100 + (bonus % 2);

                            if (stageId == 101)
                            {
                                stageId = 102;
                            }

                            // After the remap, stageId is always at least 100, so this path always
                            // sets maxRounds to 30. The save paths below pick stageId the same way
                            // but leave maxRounds as it is.
                            if (stageId >= 100)
                            {
                                maxRounds = 30;
                            }
                        }

                        // hasExtra is cleared before startStage on this path. The save paths set
                        // it only after startStage returns, so there startStage still sees the
                        // earlier value.
                        hasExtra = false;
                        startStage();
                    }
                }
            }
            else if (dialogCode == 9201)
            {	
            	if (cancelPressed == 1)
                {
                    dialogCode = 9200;
                    confirmChoice = 0;
                }

                cycleCursorByFlags(0, 2);

                // Either confirm or the soft-left key takes the highlighted slot, 0 to 2. saveSet
                // records it before anything is written.
                if (actionMode == 1 || softLeftFlag == 1)
                {	
                    confirmChoice = 0; 
                    saveSet = backCount;

                    // an occupied slot asks before it is overwritten
                    if ((backCount == 0) && hasRecordA
                       || ((backCount == 1) && hasRecordB) 
                       || ((backCount == 2) && hasRecordC))
                    {
                        dialogCode = 9202;
                    }
                    else
                    {
                       // Record data is written before slot data, both here and on the overwrite
                       // path in 9202.
                       saveRecordData();
                       saveSlotData();
                        if(savedAction == 3000)
                        {
                            stageId = 100 + (bonus % 2);

                            if (stageId == 101)
                            {
                                stageId = 102;
                            }
                        }

                        startStage();
                        hasExtra = true;		
                    }
                }
            }
            else if (dialogCode == 9202)
            {
                if (leftPressed == 1)
                {
                    confirmChoice = 0; //yes
                }

                if (selectFlag == 1)
                {
                    confirmChoice = 1; //no
                }

                if (actionMode == 1)
                {
                    if (confirmChoice == 0) //yes
                    {
                        saveRecordData();
                        saveSlotData();

                        if(savedAction == 3000)
                        {
                            stageId = 100 + (bonus % 2);

                            if (stageId == 101)
                            {
                                stageId = 102;
                            }
                        }

                        startStage();
                        hasExtra = true;	
                    }

                    // Declining the overwrite goes back to slot choice, not to the save question.
                    if (confirmChoice == 1)
                    {
                        hasExtra = false;
                        dialogCode = 9201;
                    }
                }
            }
            else if (dialogCode == 3000)
            {
                if (emptySlots == 1)
                {
                    dialogCode = 0;
                }

                if (softLeftFlag == 1)
                {
                    savedAction = dialogCode;
                    // 3000 also stores the current stageId in readyStage. startNewRound copies it
                    // back into stageId when a bonus stage (100 or above) ends.
                    readyStage = stageId;
                    dialogCode = 9200;
                    confirmChoice = 0;
                }

                moveCursor();
                toggleHero();
            }
            else if (dialogCode == 10000)
            {
                if (cancelPressed == 1)
                {
                    dialogCode = 0;
                }

                cycleCursorByFlags(0, 4);

                if (actionMode == 1)
                {
                    pageIndex = 1;

                    if (backCount == 0)
                    {
                        dialogCode = 11;
                        menuIndex2 = 0;
                    }

                    if (backCount == 1)
                    {
                        dialogCode = 21;
                        menuIndex2 = 0;
                    }

                    if (backCount == 2)
                    {
                        dialogCode = 31;
                        menuIndex2 = 0;
                    }

                    if (backCount == 3)
                    {
                        dialogCode = 41;
                        menuIndex2 = 0;
                    }

                    if (backCount == 4)
                    {
                        dialogCode = 51;
                        menuIndex2 = 0;
                    }
                }
            }
            else if (dialogCode == 20000)
            {
            }
            else if (dialogCode == 30000) //upgrade
            {
                if (dirtyFlag)
                {
                    tickFlash();
                }

                if (cancelPressed == 1)
                {
                    dialogCode = 3;
                }

                cycleMenuIndex(1, 4);

                if (actionMode == 1)
                {
                    if (menuIndex2 == 1)
                    {
                        if (sprites[detailIndex].item.label != "未装备")
                        {
                            // gold2 at or above maxGold (5000) opens the confirm, and the upgrade
                            // charges exactly that amount. Anything less shows the 100000 message.
                            if (gold2 >= maxGold) 
                            {
                                dialogCode = 30011;
                            }
                            else 
                            {
                                dialogCode = 100000;
                            }               
                        }
                        else
                        {
                            dialogCode = 100001;
                        }
                    }

                    if (menuIndex2 == 2)
                    {
                        if (sprites[detailIndex].stats.name != "未装备")
                        {
                            if (gold2 >= maxGold)
                            {
                                dialogCode = 30012;
                            }
                            else 
                            {
                                dialogCode = 100000;
                            }
                        }
                        else
                        {
                            dialogCode = 100001;
                        }	
                    }

                    if (menuIndex2 == 3)
                    {
                        // Rows 3 and 4 always go to the 100001 message. Only the first two
                        // equipment rows can be upgraded here.
                        dialogCode = 100001;
                    }

                    if (menuIndex2 == 4)
                    {
                        dialogCode = 100001;	
                    }
                }
            }
            else if (dialogCode == 30001) 
            {
                if (cancelPressed == 1)
                {
                    dialogCode = 30000;
                }

                if (actionMode == 1)
                {
                    dialogCode = 30011;
                }
            }
             else if (dialogCode == 30002) 
            {
                if (cancelPressed == 1)
                {
                    dialogCode = 30000;
                }

                if (actionMode == 1)
                {
                    dialogCode = 30012;
                }
            }
             else if (dialogCode == 30011)
            {
                if (leftPressed == 1)
                {
                    confirmChoice = 0; //yes
                }

                if (selectFlag == 1)
                {
                    confirmChoice = 1; //no
                }

                if (actionMode == 1)
                {
                    if (confirmChoice == 0) //yes
                    {
                        // An upgrade is allowed only while level is at most 3, so it stops at 4.
                        // At level 4, code 31013 is shown instead and nothing is charged.
                        if (sprites[detailIndex].item.level <= 3)
                        {
                            gold2 -= maxGold;
                            sprites[detailIndex].item.level++;
                            dialogCode = 30013;
                            dirtyFlag = true;
                            sprites[detailIndex].item.computeTotals();
                        }
                        else
                        {
                            dialogCode = 31013;
                        }
                    }

                    if (confirmChoice == 1) //no
                    {
                        dialogCode = 30000;
                    }
                }
            }
             else if (dialogCode == 30012) 
            {
                if (leftPressed == 1)
                {
                    confirmChoice = 0; //yes
                }

                if (selectFlag == 1)
                {
                    confirmChoice = 1; //no
                }

                if (actionMode == 1)
                {
                    if (confirmChoice == 0) //yes
                    {
                        if (sprites[detailIndex].stats.level <= 3)
                        {
                            gold2 -= maxGold;
                            sprites[detailIndex].stats.level++;
                            dialogCode = 30013;
                            dirtyFlag = true;
                            sprites[detailIndex].stats.computeTotals();
                        }
                        else
                        {
                            dialogCode = 31013;
                        }
                    }

                    if (confirmChoice == 1) //no
                    {
                        dialogCode = 30000;
                    }
                }
            }
             else if ((dialogCode == 30013) || (dialogCode == 31013)) 
            {
                // Both result codes show for 10 frames and then return to the upgrade menu.
                frameCounter2++;

                if (frameCounter2 == 10)
                {
                    dialogCode = 30000;
                    frameCounter2 = 0;
                }
            }
             else if ((dialogCode == 100000) || (dialogCode == 100001)) 
            {
                // These messages count with moveCount instead of frameCounter2. After 10 frames
                // they return to 30000 with dirtyFlag set.
                moveCount++;

                if (moveCount == 10)
                {
                    moveCount = 0;
                    dialogCode = 30000;
                    dirtyFlag = true;
                }
            }
            else if (dialogCode == 101000) 
            {
                moveCount++;

                if (moveCount == 10)
                {
                    moveCount = 0;
                    dialogCode = previousMode;
                }
            }
             else if (dialogCode == 1022) //capacity reached
            {
                // 1022 always returns to the unequip menu 1012. 1033 returns to previousMode, the
                // list the purchase came from.
                frameCounter2++;

                if (frameCounter2 == 30)
                {
                    frameCounter2 = 0;
                    dialogCode = 1012;
                }
            }
            else if (dialogCode == 1033) //capacity reached
            {
                frameCounter2++;

                if (frameCounter2 == 30)
                {
                    dialogCode = previousMode;
                    frameCounter2 = 0;
                }
            }
        }

        if (actionState == 1)
        {
            // Defeat is checked only in the idle states: -1, 0, or 101 once actionCount2 is 0.
            if((actionState2 == -1) || (actionState2 == 0) || ((actionState2 == 101) && (actionCount2 == 0)))
            {
                checkDefeat();
            }

            if (actionState2 == -11)
            {
                setMonsterTarget(8, 5);
            }

            if (actionState2 == -12)
            {
                scrollCameraTowards(8, 5);

                // Reaching (8, 5) moves to -13, and that block below runs in this same call.
                if ((cursorCol == 8) && (cursorRow == 5)) 
                {
                    actionState2 = -13;
                }
            }

            if (actionState2 == -13)
            {
                finishAnimation(9, 5);
            }

            if (actionState2 == -14)
            {
                ++frameCounter2;
                
                // shake the focused enemy back and forth
                if (frameCounter2 % 10 < 5)
                {
                    enemies[focusIndex].queue += 4;
                }
                else if (frameCounter2 % 10 >= 5)
                {
                    enemies[focusIndex].queue -= 4;
                } 

                // frameCounter2 counts 1 to 30 in this state. Starting from 0, that is 15 steps of
                // +4 and 15 of -4, so queue ends where it started.
                if (frameCounter2 == 30)
                {
                    frameCounter2 = 0;
                    actionState2 = 0;
                    checkTurnEnd();
                }
            }

            if (actionState2 == -10)
            {
                // The camera targets the row below the spawn point (posY + 1). The spawn happens
                // only once the cursor has arrived there.
                scrollCameraTowards(posX[spawnTimer], (posY[spawnTimer] + 1));

                if ((cursorCol == posX[spawnTimer]) && (cursorRow == (posY[spawnTimer] + 1)))
                {	
                    // The enemy type depends on stageId, and on stage 14 also on the spawn index.
                    // On other stages no spawnEnemy call is made, but the slot is still
                    // initialized and placed.
                    if (stageId == 101)
                    {
                        spawnEnemy(25, spawnTimer, unitCount); 					
                    }

                    if (stageId == 3)
                    {
                        spawnEnemy(130, spawnTimer, unitCount);
                    }

                    if (stageId == 10)
                    {
                        spawnEnemy(130, spawnTimer, unitCount);
                    }

                    if (stageId == 14)
                    {
                        if (spawnTimer == 0)
                        {
                            spawnEnemy(132, spawnTimer, unitCount); 
                        }

                        if (spawnTimer == 1)
                        {
                            spawnEnemy(133, spawnTimer, unitCount);
                        }

                        if (spawnTimer == 2)
                        {
                            spawnEnemy(134, spawnTimer, unitCount);
                        }
                    }
                    
                    // These steps all use slot unitCount, so the count is raised only after the
                    // last one. spawnTimer indexes posX and posY, which hold 10 entries each, so a
                    // wave has at most 10 spawns.
                    initUnitStats(unitCount);
                    applyUnitEffects(unitCount);
                    placeUnit(unitCount);
                    unitCount++;
                    spawnTimer++;
                }

                // This runs on every frame, not only after a spawn. When the wave is done, the
                // script returns to 0, and the idle block further down runs in this same call.
                if (spawnTimer == spawnCount)
                {
                    actionState2 = 0;
                    checkTurnEnd();
                }
            }

            if (actionState2 == -6) 
            {
                frameCounter2++;

                if (frameCounter2 == 30)
                {
                    paused = false;
                    screenController.controlMusic(2);
                    phase = 3;
                    gameState2 = 3;
                }
            }
            else if ((actionState2 == 0) && (cursorX3 == 0) && (cursorY == 0) && (digit6Flag == 1))
            {
                // The save/load menu opens only from idle with cursorX3 and cursorY both 0. This
                // branch is the else of the -6 check.
                backCount = 0;
                actionState2 = 9999; 
            }

            if (actionState2 == 0)
            {
            	// The idle state and actionCode are recorded before a level-up animation may
            	// replace them.
            	savedAction = actionState2;
            	savedMode = actionCode;
                                                    
                // heroLevelUpCursor walks heroLevelUpList, and inert marks a hero still waiting. A
                // hero that is not frozen starts the 80000 animation, with its previous alive
                // value kept in ghost. A frozen one is skipped, and its flags are cleared.
                if(units2[heroLevelUpList[heroLevelUpCursor]].inert)
                {                    
                    if (!units2[heroLevelUpList[heroLevelUpCursor]].frozen)
                    {
                        units2[heroLevelUpList[heroLevelUpCursor]].inert = false; 
                        units2[heroLevelUpList[heroLevelUpCursor]].ghost = units2[heroLevelUpList[heroLevelUpCursor]].alive;
                        units2[heroLevelUpList[heroLevelUpCursor]].alive = true;
                        actionState2 = 80000;
                        actionCode = 0;
                    }
                    else
                    {
                        units2[heroLevelUpList[heroLevelUpCursor]].inert = false;
                        animating = false;
                        autoPlay = false;
                        battleEnded = false;
                        heroLevelUpCursor++;
                        
                        // When the cursor reaches the count, only the count is zeroed. The cursor
                        // itself goes back to 0 only through the else branch below.
                        if(heroLevelUpCursor == heroLevelUpCount)
                        {
                            heroLevelUpCount = 0;
                        }
                    }
                }
                else
                {
                    heroLevelUpCursor = 0;
                }
                    
                // Hero level-ups come first; the enemy queue is looked at only once
                // heroLevelUpCount is 0. The unitCount check guards the units lookup.
                if((heroLevelUpCount == 0) && (unitCount > 0))
                {
                    // The enemy side mirrors the hero side. alive marks an enemy waiting, and
                    // dirty means skip it. Otherwise visible is forced true, its old value is kept
                    // in hidden, and 80001 starts.
                    if(units[enemyLevelUpList[enemyLevelUpCursor]].alive)
                    {
                        if(!units[enemyLevelUpList[enemyLevelUpCursor]].dirty)
                        {
                            units[enemyLevelUpList[enemyLevelUpCursor]].alive = false;
                            actionCode = 0;
                            units[enemyLevelUpList[enemyLevelUpCursor]].hidden = units[enemyLevelUpList[enemyLevelUpCursor]].visible;
                            units[enemyLevelUpList[enemyLevelUpCursor]].visible = true;
                            actionState2 = 80001;
                        }
                        else
                        {
                            units[enemyLevelUpList[enemyLevelUpCursor]].alive = false;
                            enemyLevelUpPending = false;
                            enemySkillUpPending = false;
                            enemyStatUpPending = false;
                            enemyLevelUpCursor++;
                            
                            if(enemyLevelUpCursor == levelUpEnemySlot)
                            {
                                levelUpEnemySlot = 0;
                            }
                        }
                    }
                    else
                    {
                        enemyLevelUpCursor = 0;
                    }		
                }
            }
            
            // In state 101 the order is reversed: enemies first, then heroes only once
            // levelUpEnemySlot is 0. actionCount2 is recorded too.
            if ((actionState2 == 101) && (actionCount2 == 0))
            {
            	savedAction = actionState2;
            	savedMode = actionCode;
            	savedTimer = actionCount2;
                                
                if((unitCount > 0) && units[enemyLevelUpList[enemyLevelUpCursor]].alive)
                {
                    if(!units[enemyLevelUpList[enemyLevelUpCursor]].dirty)
                    {
                        units[enemyLevelUpList[enemyLevelUpCursor]].hidden = units[enemyLevelUpList[enemyLevelUpCursor]].visible;
                        units[enemyLevelUpList[enemyLevelUpCursor]].visible = true; 
                        units[enemyLevelUpList[enemyLevelUpCursor]].alive = false;
                        actionCode = 0;
                        actionState2 = 80001;
                    }
                    else
                    {
                        units[enemyLevelUpList[enemyLevelUpCursor]].alive = false;
                        enemyLevelUpPending = false;
                        enemySkillUpPending = false;
                        enemyStatUpPending = false;
                        enemyLevelUpCursor++;
                        
                        if(enemyLevelUpCursor == levelUpEnemySlot)
                        {
                            levelUpEnemySlot = 0;
                        }
                    }
                }	
                else
                {
                    enemyLevelUpCursor = 0;
                }

                if(levelUpEnemySlot == 0)
                {
                    if(units2[heroLevelUpList[heroLevelUpCursor]].inert)
                    {
                        if (!units2[heroLevelUpList[heroLevelUpCursor]].frozen)
                        {
                            units2[heroLevelUpList[heroLevelUpCursor]].inert = false;
                            units2[heroLevelUpList[heroLevelUpCursor]].ghost = units2[heroLevelUpList[heroLevelUpCursor]].alive;
                            units2[heroLevelUpList[heroLevelUpCursor]].alive = true;
                            actionState2 = 80000;
                            actionCode = 0;	
                        }
                        else
                        {
                            units2[heroLevelUpList[heroLevelUpCursor]].inert = false;
                            heroLevelUpCursor++;

                            if(heroLevelUpCursor == heroLevelUpCount)
                            {
                                heroLevelUpCount = 0;
                            }

                            animating = false;
                            autoPlay = false;
                            battleEnded = false;
                        }
                    }
                    else
                    {
                        heroLevelUpCursor = 0;
                    }
                }
            }
            else if((actionState2 == 80000) || (actionState2 == 80001))
            {
                processLevelUpAnimation();
            }
            else if (actionState2 == 80002)
            {
                advanceHeroLevelUp();
            }
            else if (actionState2 == 80003)
            {
                advanceEnemyLevelUp();
            }
            else if (actionState2 == 9999)
            {
                if (cancelPressed == 1)
                {
                    actionState2 = 0;
                }

                cycleCursorByFlags(0, 1);


                if (actionMode == 1)
                {
                    // Saving is refused (19999) while any enemy has unitIdx 1, on stage 10 once
                    // experience is above 8, and on stage 19 at all times.
                    int canStart = 1;
                    if (backCount == 0)
                    {
                        for (int idy = 0; idy < monsterCount; idy++)
                        {
                            if (enemies[idy].unitIdx == 1)
                            {
                                canStart = 0;
                                break;
                            }
                        }

                        if((stageId == 10) && (experience > 8)
                            || stageId == 19)
                        {
                            canStart = 0;
                        }

                        if(canStart != 0)
                        {
                            actionState2 = 10000;
                        }
                        else
                        {
                            actionState2 = 19999;
                        }
                    }

                    // The load path starts with dirtyFlag cleared.
                    if (backCount == 1)
                    {
                        actionState2 = 20000;
                        dirtyFlag = false;
                    }

                    backCount = 0;
                }
            }
            else if (actionState2 == 10000)
            {
                if (cancelPressed == 1)
                {
                    actionState2 = 0;
                    backCount = 0;
                }

                cycleCursorByFlags(0, 2);	

                if (actionMode == 1)
                {
                    // saveSet takes the highlighted slot before the confirm. 10001 then writes
                    // record data, slot data and full state, in that order.
                    saveSet = backCount;			
                    actionState2 = 10001;
                }
            }
             else if (actionState2 == 20000)
            {
                if (cancelPressed == 1)
                {
                    actionState2 = 0;
                    backCount = 0;
                }

                cycleCursorByFlags(0, 2);	

                if (actionMode == 1)
                {
                    saveSet = backCount;			
                    actionState2 = 20001;
                }
            }
            else if (actionState2 == 10001)
            {
                if (leftPressed == 1)
                {
                    confirmChoice = 0; //yes
                }

                if (selectFlag == 1)
                {
                    confirmChoice = 1; //no
                }

                if (actionMode == 1)
                {
                    if (confirmChoice == 0) //yes
                    {
                        frameCounter2 = 0;
                        actionState2 = 10002;
                        saveRecordData();
                        saveSlotData();
                        saveFullState();
                    }

                    if (confirmChoice == 1) //no
                    {
                        actionState2 = 0;
                    }
                }
            }
             else if (actionState2 == 10002)
            {
                frameCounter2++;

                if (frameCounter2 == 10)
                {
                    frameCounter2 = 0;
                    actionState2 = 0;
                }
            }
            else if (actionState2 == 20001)
            {
                if (leftPressed == 1)
                {
                    confirmChoice = 0; //yes
                }

                if (selectFlag == 1)
                {
                    confirmChoice = 1; //no
                }

                if (actionMode == 1)
                {
                    if (confirmChoice == 0) //yes
                    {
                        // readyStage is taken before updateTurn, so the check below compares it
                        // against the stageId that updateTurn leaves. A different stage, or
                        // battleState 2, switches phase to 1.
                        readyStage = stageId;

                        // only a slot that holds a record can be used here
                        if (((hasRecordA) && (backCount == 0))
                            || ((hasRecordB) && (backCount == 1)) 
                            || ((hasRecordC) && (backCount == 2)))
                        {
                            updateTurn();
                            recordFound = false;

                            if ((battleState == 2) || (stageId != readyStage))
                            {
                                phase = 1;
                                gameState2 = 3;
                            }
                        }
                        else
                        {
                            actionState2 = 80010;
                        }
                    }

                    if (confirmChoice == 1) //no
                    {
                        actionState2 = 0;
                    }
                }
            }
            else if((actionState2 == 62) || (actionState2 == 88) || (actionState2 == 208) || (actionState2 == 402))
            {
                playAttackFrame(25);
            }

            if ((actionState2 >= 403) && (actionState2 <= 408))
            {
                waitFrames(11);
            }
            else if(((actionState2 == 64) || (actionState2 == 66) || (actionState2 == 68)
                    || (actionState2 == 70) || (actionState2 == 72)) 
                    || ((actionState2 == 222) || (actionState2 == 224) || (actionState2 == 228)))
            {
                playAttackFrame(14);
            }
            else if (actionState2 == 226)
            {
                advanceMoveAnim(11);

            }
            else if((actionState2 == 82) || (actionState2 == 84) || (actionState2 == 86) || (actionState2 == 90) 
                    || (actionState2 == 202) || (actionState2 == 204) || (actionState2 == 206))
            {
                advanceMoveAnim(25);
            }
            else if (actionState2 == 500)
            {
                moveCount++;

                // moveCount counts frames in this state, so chooseTitleText runs only on the first
                // frame after moveCount was zeroed. At 10000 it wraps to 2, which keeps it bounded
                // without reaching 1 again.
                if(moveCount == 1)
                {
                    chooseTitleText();
                }

                if (moveCount == 10000)
                {
                    moveCount = 2;
                }

                // The camera aims one row below the target, which is the same cell the arrival
                // check below uses.
                scrollCameraTowards(targetCol, (targetRow + 1));

                if (actionMode == 1)
                {
                    cursorCol = targetCol;
                    cursorRow = targetRow;
                }

                if ((cursorCol == targetCol) && (cursorRow == (targetRow + 1)))
                {
                    actionState2 = 501;
                    setText("", 136);
                }
            }

            if (actionState2 == 501)
            {
                // Each confirm advances the stage script. experience is the step number, and the
                // stage blocks below pick the next state. A step with no entry stays at 500 and
                // shows the next text.
                if (actionMode == 1)
                {
                    musicOn = false;
                    actionState2 = 500;
                    moveCount = 0;
                    ++experience;

                    // For each stage, fixed step numbers lead to -2 with exitRequested set, to -4
                    // (the end, with frameCounter2 cleared), to -10 (a spawn wave), or to 0 with
                    // checkTurnEnd (control back to play). Stage 1, for example, sets
                    // exitRequested at step 15 and ends at step 21.
                    if (stageId == 1)
                    {
                        if (experience == 15) 
                        {
                            actionState2 = -2;
                            exitRequested = true;
                        }

                        // Some stages reset experience on their last step; startNewRound clears it
                        // for every stage anyway.
                        if (experience == 21) 
                        {
                            experience = 0;
                            actionState2 = -4;
                            frameCounter2 = 0;
                        }
                    }	

                    if (stageId == 2) 
                    {
                        if (experience == 5) 
                        {
                            actionState2 = -2;
                            exitRequested = true;
                        }

                        if (experience == 7) 
                        {
                            experience = 0;
                            actionState2 = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 3) 
                    {
                        if (experience == 5) 
                        {
                            actionState2 = -2;
                            exitRequested = true;
                        }

                        if (experience == 6) 
                        {
                            actionState2 = -10;
                            resetSpawns(); 
                        }
                        
                        if (experience == 8) 
                        {
                            actionState2 = 0;
                            checkTurnEnd();
                        }

                        if (experience == 10) 
                        {
                            experience = 0;
                            actionState2 = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 4) 
                    {
                        if (experience == 5) 
                        {
                            actionState2 = -2;
                            exitRequested = true;
                        }

                        if (experience == 7) 
                        {
                            experience = 0;
                            actionState2 = -4;
                            frameCounter2 = 0;
                 
                        }

                        if (experience == 8) 
                        {
                            actionState2 = 0;
                            checkTurnEnd();
                        }
                    }

                    if (stageId == 5) 
                    {
                        if (experience == 2) 
                        {
                            actionState2 = -2;
                            exitRequested = true;
                        }

                        if (experience == 3) 
                        {
                           actionState2 = 0;
                           checkTurnEnd();
                        }

                        if (experience == 4) 
                        {
                            actionState2 = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 6) 
                    {
                        if (experience == 1) 
                        {
                            actionState2 = -2;
                            exitRequested = true;
                        }

                        if (experience == 3) 
                        {
                            actionState2 = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 7) 
                    {
                        if (experience == 5) 
                        {
                            actionState2 = -2;
                            exitRequested = true;
                        }

                        if (experience == 6) 
                        {
                            actionState2 = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 8) 
                    {
                        if (experience == 4) 
                        {
                            actionState2 = -2;
                            exitRequested = true;
                        }

                        if (experience == 5) 
                        {
                            actionState2 = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 9) 
                    {
                        if (experience == 1) 
                        {
                            actionState2 = -2;
                            exitRequested = true;
                        }

                        if (experience == 2) 
                        {
                            actionState2 = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 10) 
                    {
                        if (experience == 2) 
                        {
                            actionState2 = -2;
                            exitRequested = true;
                        }

                        if (experience == 3) 
                        {
                            actionState2 = 0;
                            checkTurnEnd();
                        }

                        if (experience == 5) 
                        {
                            actionState2 = -10;
                            resetSpawns();
                        }

                        // Step 9 of stage 10 goes to -400, which is the same step from which the
                        // save menu starts refusing on stage 10.
                        if (experience == 9) 
                        {
                            actionState2 = -400; 
                        }

                        if (experience == 10) 
                        {
                            actionState2 = 0;
                            checkTurnEnd();
                        }

                        if (experience == 11) 
                        {
                            actionState2 = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 11) 
                    {
                        if (experience == 2) 
                        {
                            actionState2 = -2;
                            exitRequested = true;
                        }

                        if (experience == 3) 
                        {
                            actionState2 = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 12) 
                    {
                        if (experience == 2) 
                        {
                            actionState2 = -2;
                            exitRequested = true;
                        }

                        if (experience == 6) 
                        {
                            actionState2 = 0;
                            checkTurnEnd();
                        }

                        if (experience == 8) 
                        {
                            actionState2 = 0;
                            checkTurnEnd();
                        }

                        if (experience == 9) 
                        {
                            actionState2 = 0;
                            checkTurnEnd();
                        }       

                        if (experience == 10) 
                        {
                            actionState2 = 0;
                            checkTurnEnd();
                        }

                        if (experience == 7) 
                        {
                            actionState2 = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 13) 
                    {
                        if (experience == 3) 
                        {
                            actionState2 = -2;
                            exitRequested = true;
                        }

                        if (experience == 4) 
                        {
                            actionState2 = 0;
                            checkTurnEnd();
                        }

                        if (experience == 5) 
                        {
                            actionState2 = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 14) 
                    {
                        if (experience == 2) 
                        {
                            actionState2 = -2;
                            exitRequested = true;
                        }

                        if (experience == 3) 
                        {
                            actionState2 = -10;
                            resetSpawns();
                        }

                        if (experience == 6) 
                        {
                            actionState2 = 101;
                            actionCount2 = 0;
                        }

                        if (experience == 7) 
                        {
                            actionState2 = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 15) 
                    {
                        if (experience == 2) 
                        {
                            actionState2 = -2;
                            exitRequested = true;
                        }

                        if (experience == 6) 
                        {
                            actionState2 = 0; 
                            frameCounter2 = 0;
                            checkTurnEnd();
                        }

                        if (experience == 7) 
                        {
                            actionState2 = -4;
                            frameCounter2 = 0;
                        }	

                        if (experience == 8) 
                        {
                            actionState2 = 0;
                            checkTurnEnd();
                        }

                        if (experience == 9) 
                        {
                            actionState2 = 0;
                            checkTurnEnd();
                        }
                    }

                    if (stageId == 16) 
                    {
                        if (experience == 3) 
                        {
                            actionState2 = -2;
                            exitRequested = true;
                        }

                        if (experience == 4) 
                        {
                            actionState2 = 0;
                            checkTurnEnd();
                        }

                        if (experience == 5) 
                        {
                            actionState2 = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 17) 
                    {
                        if (experience == 2) 
                        {
                            actionState2 = -2;
                            exitRequested = true;
                        }

                        if (experience == 5) 
                        {
                            actionState2 = -4;
                            frameCounter2 = 0;
                        }

                        if (experience == 4) 
                        {
                            actionState2 = 0;
                            checkTurnEnd();
                        }
                    }

                    if (stageId == 18) 
                    {
                        if (experience == 4) 
                        {
                            actionState2 = -2;
                            exitRequested = true;
                        }

                        if (experience == 5) 
                        {							
                            actionState2 = 0;
                            checkTurnEnd();
                        }

                        if (experience == 6) 
                        {
                            actionState2 = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 19) 
                    {
                        if (experience == 2) 
                        {
                            actionState2 = -2;
                            exitRequested = true;
                        }

                        if (experience == 4) 
                        {
                            actionState2 = 0;
                            checkTurnEnd();
                        }

                        if (experience == 5) 
                        {
                            actionState2 = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 20) 
                    {
                        if (experience == 3) 
                        {
                            actionState2 = -2;
                            exitRequested = true;
                        }

                        if (experience == 4) 
                        {
                            actionState2 = 0;
                            checkTurnEnd();
                        }

                        if (experience == 6) 
                        {
                            actionState2 = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 21) 
                    {
                        if (experience == 5) 
                        {
                            actionState2 = -2;
                            exitRequested = true;
                        }

                        if (experience == 7) 
                        {
                            actionState2 = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 22)
                    {
                        if (experience == 3) 
                        {
                            actionState2 = -2;
                            exitRequested = true;
                        }

                        if (experience == 4) 
                        {
                            actionState2 = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 101) 
                    {
                        if (experience == 2) 
                        {
                            actionState2 = -2;
                            exitRequested = true;
                        }

                        if (experience == 4) 
                        {
                            actionState2 = -10;
                            resetSpawns();
                        }

                        if (experience == 6) 
                        {
                            experience = 0;
                            actionState2 = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 102) 
                    {
                        if (experience == 2) 
                        {
                            actionState2 = -2;
                            exitRequested = true;
                        }

                        if (experience == 3) 
                        {
                            actionState2 = -11;
                        }

                         if (experience == 4) 
                        {
                            actionState2 = -14;
                            spawnMonster(9, 5, 0, 17);
                        }

                        if (experience == 6) 
                        {
                            experience = 0;
                            actionState2 = -4;
                        }
                    }

                    if (stageId == 100) 
                    {
                        if (experience == 2) 
                        {
                            actionState2 = -2;
                            exitRequested = true;
                        }

                        if (experience == 4) 
                        {
                            actionState2 = 0;
                            checkTurnEnd();
                        }

                        if (experience == 6) 
                        {
                            experience = 0;
                            actionState2 = -4;
                        }
                    }
                }
            }
            else if (actionState2 == -400)
            {
                // update has no branch for -401, so nothing in this method moves on from it.
                battleState = 1;
                phase = 1;
                gameState2 = 3;
                menuState = 6;
                maxRounds = 55;
                actionState2 = -401;
            }
            else if (actionState2 == 1122) 
            {
                frameCounter2++;

                if (frameCounter2 == 30) 
                {
                    frameCounter2 = 0;
                    actionState2 = -113;
                }
            }
            else if (actionState2 == 11122) 
            {
                frameCounter2++;

                if (frameCounter2 == 30) 
                {
                    frameCounter2 = 0;
                    actionState2 = -301;
                }
            }
            else if (actionState2 == 80010) 
            {
                frameCounter2++;

                if (frameCounter2 == 10) 
                {
                    frameCounter2 = 0;
                    actionState2 = 0;
                    checkTurnEnd();
                }
            }
        }

        // This is checked after every other branch, so it overrides whatever actionState2 was set
        // to earlier in this call. startNewRound later picks up pendingSave and calls updateStats.
        if (exitFlag2 == 1)
        {
            pendingSave = true;
            actionState2 = -4;
            frameCounter2 = 0;
        }
    }

	/**
	 * Runs after a stage ends. It clears per-stage fields, advances story stages, and then either
	 * starts the ending (battleState 4) or prepares the next stage (battleState 2). In both cases
	 * it leaves gameState2 at 3.
	 */
	public void startNewRound()
	{	
		stageStarted = true;		
		cursorCol2 = 0;
		cursorRow2 = 0;
		experience = 0;
		attackUnitIndex = -1;
		attackEffectIndex = -1;
		attackBuildingIndex = -1;
		updateTimers();

		for (int idx = 0; idx < unitCount2; idx++)
		{
			// Clears 20 entries per hero, so each saveBuffer must hold at least 20.
			for (int idy = 0; idy < 20; idy++)
			{
				units2[idx].saveBuffer[idy] = 0;
			}
		}

		for (int idx = 0; idx < unitCount2; idx++)
		{
			units2[idx].inert = false;
		}

		// Story stages are below 100 and advance by one here. A bonus stage keeps its id at this
		// point and is swapped back to readyStage further down.
		if (stageId < 100)
		{
			stageId++;
			level = stageId;
			refreshCells();
		}

		// The ending is reached after stage 21 when cash is below 4, and after stage 22 in every
		// case. Finishing 21 with cash 3 gives level 22 and ends here; with cash 4, stage 22 is
		// played and finishing it gives level 23. For a bonus stage, level is not changed in this
		// method.
		if (((cash < 4) && (level == 22)) || (level > 22))
		{
			backDisabled = true;			
			saveRecordData();
			setText("", 136);
			battleState = 4;
		}
		else
		{
			battleState = 2;
			applyStageConfig();
			updateSlotSizes();
		
			// pendingSave is set by exitFlag2 at the end of update. It is consumed once here,
			// after applyStageConfig and updateSlotSizes have run.
			if (pendingSave)
			{
				pendingSave = false;
				updateStats();
			}

			// Leaving a bonus stage counts bonus up, so the next bonus stage alternates between
			// 100 and 102. It also puts back the story stage saved in readyStage. A story stage
			// resets bonus to 0, so the first bonus stage after it is always 100.
			if (stageId >= 100)
			{
				bonus++;		
				stageId = readyStage;
			}
			else
			{
				bonus = 0;
			}
		}

		gameState2 = 3;		
	}
	
	/**
	 * Clears to black, then tiles backgroundImage every 40 pixels. One extra column and row cover
	 * a size not divisible by 40; 240 by 320 gives 7 columns and 9 rows.
	 */
	public void drawBackground(Graphics graphics) 
	{	
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, w, h); 
		// The clip is set after the fill, so the fill itself still uses whatever clip was in
		// place.
		graphics.setClip(0, 0, w, h); 

		for (int idx = 0; idx < ((w / 40) + 1); idx++)
		{
			for (int idy = 0; idy < ((h / 40) + 1); idy++)
			{
				// Anchor 20 is Graphics.TOP | Graphics.LEFT, so each tile's top-left corner sits
				// on the grid point.
				graphics.drawImage(backgroundImage, (idx * 40), (idy * 40), 20);
			}
		}
	}

	/**
	 * Draws the two soft-key labels at y 28, with the confirm label at x 10.
	 */
	public void drawButtons(Graphics graphics)
	{	
		graphics.setClip(0, 0, w, h);
		drawText(graphics, 10, 28, "确  定");
		// x is w minus 10 minus the width of "骑  兵" in font, which sets the right-hand label's
		// position.
		drawText(graphics, ((w - font.stringWidth("骑  兵") - (10))), 28, "返  回");
	}
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that owns the battle, menu and save state. It builds its own renderer, screen
 * controller and stage script, and starts the controller from the constructor.
 */
public class BattleCanvas extends Canvas {

	Game game;
	/**
	 * The screen size is fixed at 240 by 320 and is not taken from getWidth or getHeight.
	 * Default layout size of 240x320. All centring below is computed from these two fields, for
	 * example (240 - 160) / 2 = 40 for the 160-wide panels.
	 * paintBattlefield uses the screen size only for culling. Units fully outside this rectangle after the
	 * camera offset are skipped.
	 * Screen size used for culling and for resetting the clip after the banner and heal effects.
	 */
	int screenWidth = 240;
	int screenHeight = 320;
	int keyOnePressed = 0, cancelPressed = 0;
	int pageTimer = 0, itemY = 0;
	Image logoScreenImage, splashImage, cursorImage, introLogoImage, footerImage;
	Image cornerImage, bottomImage, menuLogoImage, gaugeImage, arrowImage,
			upDownImage, background, cursorImage4, menuImage, menuEntryImage,
			extraImage1, extraImage2, extraImage3, extraImage4, extraImage5,
			extraImage6, backgroundImage, rightImage, leftImage, panelImage,
			cursorImage5, extraImage8;
	/**
	 * Sprite ids also index frames, altMoveFrames and spriteOffsetY, which hold 35 entries. An id
	 * must therefore stay below 35 even though this array and spriteOffsetX are larger.
	 * bossImages holds the boss poses for unitIds 11 to 17, read at unitId - 11.
	 * Holds ids 0..87 only, so map ids 88 and 89 must never index it directly.
	 * Slot i holds "/pic_(i+1).png", so slot 0 is never loaded and the loaders use 1..87. The
	 * frame, move and attack arrays below follow the same index-plus-one naming for slots 1..34.
	 * bossImages slot i holds "/boss_(i+1).png" for i in 0..6.
	 */
	Image[] tileImages = new Image[88], frames = new Image[35],
			altMoveFrames = new Image[35], bossImages = new Image[7],
			attackImages1 = new Image[35], attackImages2 = new Image[35];
	Image attackImage1, attackImage2, critImage1, critImage2,
			arrowBack, arrowFront, badgeBack, badgeFront, bigAttackImage1,
			bigAttackImage2, bigAttackImage3, minusImage, plusImage,
			healDigitsImage, digitsImage, impactImage3, actedMarkImage, healMarkImage,
			healImage1, impactImage1, impactImage2, poisonImage1, poisonImage2,
			poisonImage3, fireImage1, fireImage2, fireImage3, energyImage1,
			energyImage2, energyImage3, waterImage1, waterImage2, stoneImage1,
			stoneImage2, chestImageAlt, chestImage, titleImage, shadowImage,
			attackImage, moveRangeImage;

	UiScreen renderer;
	GameThread gameThread;
	public Bounds[] objs;
	StageScript stageScript;
	Display display;
	int mainMenuEntry = 0;
	int arrowMode = 0;
	int optionIndex = 0;
	/**
	 * The text buffer holds at most 80 lines.
	 */
	//文本框中各行的字符串
	String[] textLines = new String[80];
	/**
	 * 当前行
	 */
	String currentLine = null;
	/**
	 * 文本的总行数
	 */
	int textLineCount = 0;
	/**
	 * 滚动时行的偏移
	 */
	int scrollOffset = 0;
	//一次滚动多少行
	int scrollStep = 6;
	DataInputStream dataStream;
	Animation[][] cells;
	int mapRows;
	int colCount;
	String helpText = null;
	String promotionText = null;
	int anyKeyPressed = 0;
	int holdLeft = 0;
	int holdRight = 0;
	int holdUp = 0;
	int holdDown = 0;
	int holdFire = 0;
	int selectedIndex = 0;
	int holdKeyZero = 0;
	int holdKeySeven = 0;
	int holdKeyNine = 0;
	int holdKeyOne = 0;
	int holdKeyThree = 0;
	int upPressed = 0;
	int downPressed = 0;
	int leftPressed = 0;
	int rightPressed = 0;
	int firePressed = 0;
	int softLeftFlag = 0;
	int softRightFlag = 0;
	int starPressed = 0;
	int keyZeroPressed = 0;
	int keySevenPressed = 0;
	int keyNinePressed = 0;
	int scalingLevel = 1;
	int maxTurns = 6;
	int count = 0;
	int frameCounter = 0;
	int animStep = 0;
	int introStep = 0;

	public BattleCanvas(Game midlet, Display display) {
		// Full-screen mode is requested before any image or screen object is built.
		setFullScreenMode(true);
		this.game = midlet;
		this.display = display;
		loadCoreImages();
		// renderer and gameThread receive this while the constructor is still running. The
		// images from loadCoreImages exist by then, but the arrays assigned below are still null
		// when they are created.
		renderer = new UiScreen(this);
		gameThread = new GameThread(this, game, renderer);
		stageScript = new StageScript(this);
		infantrySkills = new Setting[30];
		monsterSpells = new Setting[30];
		// capacity is a field initializer. All field initializers and instance blocks run before
		// this body, so capacity already holds 21 here and each of the four slot arrays gets 21
		// entries.
		weaponSlots = new ItemData[capacity];
		armorInventory = new Gear[capacity];
		helmetInventory = new Skill[capacity];
		accessoryInventory = new Skill[capacity];
		random = new Random();
		tempWeapon = new ItemData();
		tempArmor = new Gear();
		tempHelmet = new Skill();
		tempAccessory = new Skill();
		itemCatalog = new Button[20];
		bagItems = new Button[20];
		treasureChests = new Progress[5];
		units = new BattleState[50];
		enemies = new Battle[5];
		partyHeroes = new Hero[8];
		heroRoster = new Hero[20];

		renderer.initSkills();
		renderer.initPoisonSkills();
		renderer.initElementSkills();
		initSkillTable();
		initMonsterSpellTable();
		renderer.initWeapons();
		renderer.initArmors();
		renderer.initHelmets();
		renderer.initAccessories();
		// computeCatalogTotals is handed renderer.weapons and renderer.armors, so it stays after the
		// renderer init calls above.
		computeCatalogTotals(renderer.weapons, renderer.armors);

		resetWeapons();
		resetArmorSlots();
		resetHelmetSlots();
		resetAccessorySlots();
		initItemTable();
		initBag();
		compactBag();

		loadRecordData();
		// The controller is started only after every table is built and the saved records are
		// read, so it begins with fully set-up state. Moving this earlier would let it run against
		// arrays that are still being filled.
		gameThread.start();
	}

	/**
	 * Makes this canvas the visible screen of the given display.
	 */
	public void activate() {
		display.setCurrent(this);
	}

	public void loadCoreImages() {
		// If one file fails, the stack trace is printed and the images after it stay null. The
		// constructor carries on either way.
		try {
			logoScreenImage = Image.createImage("/monternet.png");
			splashImage = Image.createImage("/mbox.png");
			cursorImage = Image.createImage("/flash.png");
			introLogoImage = Image.createImage("/xinreli.png");
			footerImage = Image.createImage("/simlife.png");
			cornerImage = Image.createImage("/xiaokuang.png");
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Fills the help and promotion texts, then loads the title images plus the first few tile and
	 * frame images.
	 */
	public void prepareMainMenu(int storyIndex) {
		releaseAllImages();
		this.helpText = "     一个少年由于时空的扭曲，从现代回到了战火纷飞的三国时期，他的到来对整个三国历史产生了一系列的影响......\n操作指南: 本游戏的基本走法和一般平面战棋游戏一样。玩家控制npc在地图上行走，探索宝箱与地表获取物品，与敌方npc进行战棋式战斗，获取经验值。\n要注意的是和BOSS作战的时候必须控制好BOSS的仇恨，用战士拉住BOSS，否则其他职业很容易被BOSS杀死。\n      [上][下][左][右]键分别控制游戏的上下左右，在关卡中控制选择框的移动以达到选择角色的目的\n[0]键 用来寻找未行动过的我方武将\n[1]键 查看武将情报\n[3]键 取消命令\n[5]键 用来对选择的目标执行命令\n[7]键 查看胜利失败条件\n[9]键 进度存储和读取\n[确定]键 战斗中返回菜单\n游戏分为普通，噩梦，地狱3个难度。普通和噩梦玩家一开始就能选择。地狱级难度必须要等玩家通了一次关才能开启。\n\n服务电话：\n0000-0000000\n000000000000\n服务邮箱：\nservice@games.example\n";
		promotionText = "毫不迟疑，加入“热玩部落”，即刻获赠新热力最火游戏！还可以每月抢游戏手机，更可能全年玩免费游戏哦！详见：\n手机网址：\nplay.games.example\n互联网站：\nplay.games.example\n最劲精品推介\n王牌小兵系列：\n《正义之矛》\n《3D坦克大战》\n《3D机甲特勤》\n《3D特种精英》\n《火星任务》\n《敌后武工队》\n《王牌小兵》\n坏企鹅系列：\n《3D光子隧道》\n《泰坦尼克》\n《极地运动家》\n《太空骇客》\n《炼狱魔龙》\n《冰岛惊魂》\n《坏企鹅》\n《坏企鹅II》\n西游三部曲：\n《悟空传》\n双人对战游戏：\n《楚汉争霸》\n十三姨探案系列：\n《孤岛迷案》\n角色扮演：\n《魔龙传奇》\n恶搞动作游戏：\n《魔兔之月》\n\n尽在梦网百宝箱：\nWap地址：\nmbox.monternet.com\nWeb地址：\nwww.monternet.com";

		// A single try block covers every load. The first IOException skips all later loads, whose
		// fields keep whatever they held before, and the method still returns normally.
		try {
			menuLogoImage = Image.createImage("/logo.png");
			bottomImage = Image.createImage("/2007.png");
			titleImage = Image.createImage("/biaoti.png");
			menuEntryImage = Image.createImage("/menword.png");
			arrowImage = Image.createImage("/arrow.png");
			backgroundImage = Image.createImage("/menB.png");
			rightImage = Image.createImage("/sy1.png");
			leftImage = Image.createImage("/sy2.png");
			upDownImage = Image.createImage("/updown.png");
			// Only indices 1 to 3 are loaded, from pic_2.png to pic_4.png. Slot 0 and slots 4 to
			// 87 stay null. The null test leaves any image already held in a slot in place.
			for (int k = 1; k < 88; k++) {
				if (tileImages[k] == null && k < 4)
					tileImages[k] = Image.createImage("/pic_" + (k + 1) + ".png");
			}

			// The same rule applies to both frame arrays. Slots 1 to 3 load move1_2 to move1_4 and
			// move2_2 to move2_4, and every other slot stays null.
			for (int k = 1; k < 35; k++) {
				if (frames[k] == null && k < 4)
					frames[k] = Image.createImage("/move1_" + (k + 1) + ".png");
				if (altMoveFrames[k] == null && k < 4)
					altMoveFrames[k] = Image.createImage("/move2_" + (k + 1) + ".png");
			}
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Screen numbers run from -3 to 11, and 99 for the exit; 2, 4 and 5 have no constant.
	 */
	public static final int MODE_LOGO = -3;
	public static final int MODE_SPLASH = -2;
	public static final int MODE_INTRO = -1;
	public static final int MODE_TITLE = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_MAIN_MENU = 3;
	public static final int MODE_MENU = 6;
	public static final int MODE_LEVEL_SELECT = 7;
	public static final int MODE_HELP_TEXT = 8;
	public static final int MODE_PROMOTION_TEXT = 9;
	public static final int MODE_MUSIC = 10;
	public static final int MODE_SAVE_SLOTS = 11;
	public static final int MODE_EXIT = 99;
	public static final int NO_SELECTION = -99;
	protected int screenMode;
	protected int nextScreenMode;
	/**
	 * 用于控制游戏状态的一个整型变量
	 */
	protected int transitionStage;
	/**
	 * 动画帧计数器，用于控制渐变动画的进度
	 */
	protected int transitionFrame;
	protected int transitionStyle;

	{
		// The canvas starts in MODE_LOGO with nextScreenMode set to NO_SELECTION (-99). transitionStyle starts at
		// MODE_MENU.
		screenMode = MODE_LOGO;
		nextScreenMode = NO_SELECTION;
		transitionStage = 0;
		transitionFrame = 0;
		transitionStyle = MODE_MENU;
	}

	protected boolean introShown;
	protected boolean menuShown;
	protected boolean isKeyHeld;
	protected boolean soundEnabled;
	protected boolean canRender;
	protected boolean pauseMenuShown;
	protected boolean paused;

	{
		this.introShown = false;
		this.menuShown = false;
		this.isKeyHeld = false;
		this.soundEnabled = false;
		// canRender is the only flag here that starts true.
		this.canRender = true;
		this.pauseMenuShown = false;
		this.paused = false;

	}

	/**
	 * Loads the same menu images as prepareMainMenu, plus the minus and plus images. It sets no text.
	 */
	public void loadMenuImages() {
		releaseAllImages();
		try {
			menuEntryImage = Image.createImage("/menword.png");
			backgroundImage = Image.createImage("/menB.png");
			arrowImage = Image.createImage("/arrow.png");
			upDownImage = Image.createImage("/updown.png");
			minusImage = Image.createImage("/-.png");
			plusImage = Image.createImage("/+.png");
			for (int k = 1; k < 88; k++) {
				if (tileImages[k] == null && k < 4)
					tileImages[k] = Image.createImage("/pic_" + (k + 1) + ".png");
			}

			for (int k = 1; k < 35; k++) {
				if (frames[k] == null && k < 4)
					frames[k] = Image.createImage("/move1_" + (k + 1) + ".png");
				if (altMoveFrames[k] == null && k < 4)
					altMoveFrames[k] = Image.createImage("/move2_" + (k + 1) + ".png");
			}
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Centred text is measured with this font, so it lines up only while the Graphics is also
	 * drawing with it.
	 */
	Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * This runs after the font initializer only because it comes later in the text. The value
	 * comes from the device font, so code must not assume a fixed pixel height.
	 * 字体高度，用作行高. Taken once when the field is set; changing font later leaves it stale.
	 */
	int fontHeight = font.getHeight();
	boolean debugLog = false;
	int lineHeight;
	{
		// This block must stay below the fontHeight declaration. Initializers run in text order,
		// and placed above it this.fontHeight would still read 0, making lineHeight equal 1
		// instead of the font height plus one.
		this.lineHeight = this.fontHeight + 1;
	}

	// 为 false 时在载入界面显示声音选择框
	boolean soundChoiceMade = false;
	InputStream is;
	int actionState = 0;//攻击,移动等行为状态
	// 摄像机定位坐标,光标坐标
	int cameraX = 0;
	int cameraY = 0;
	int cursorCol = 0;
	int cursorRow = 0;
	int damageShown = 0;
	int healShown = 0;
	int skillShown = 0;
	int listCursor = 0;
	int moveStartCol = 0;
	int moveStartRow = 0;
	int menuCursor = 0;
	int shopCursor = 0;
	int tradeCursor = 0;
	/**
	 * tileSize is the tile edge in pixels, used to measure the map against screenHeight.
	 * Map cell size in pixels. The status-panel placement multiplies cursorRow by it.
	 * This is the side of one grid cell in pixels. All unit positions are a grid coordinate
	 * multiplied by this value.
	 * Converts grid cells to pixels: cell 3 starts at 3 * 22 = 66 px.
	 */
	int tileSize = 22;
	int slotHeight = 22;
	/**
	 * -1 means no selection. Panels guarded by ">= 0" are skipped at -1, but several battle states
	 * index partyHeroes, units and enemies with these fields unguarded.
	 * These stay at -1 until a unit is chosen. Any branch that indexes partyHeroes, enemies or units with
	 * them needs the matching index set first.
	 * A value of -1 means no mover of that kind is selected. markTerrainBlocked and the reach
	 * passes apply their per-mover rules only when the index is 0 or more.
	 */
	int activeUnit = -1;
	/**
	 * -1 means none. The value indexes enemies in drawMonster and is checked for >= 0 there
	 * before use.
	 */
	int activeMonster = -1;
	int activeEnemy = -1;
	int activeChestIndex = -1;
	int attackHeroIndex = -1;
	int attackMonsterIndex = -1;
	int attackEnemyUnitIndex = -1;
	int unitNum = 0;
	int monsterNum = 0;
	int partySize = 0;
	int chestCount = 0;
	int hoverKind = 0;
	int choicePanelTop = 30;
	int menuX = 0;
	int pendingAction = -1;
	/**
	 * nearbyEnemyUnitCount is the number of entries of nearbyEnemyUnitIndices that the skill and counter loops read.
	 */
	int nearbyEnemyUnitCount = 0;
	int nearbyMonsterCount = 0;
	/**
	 * nearbyHeroCount is the number of entries of nearbyHeroIndices that the attack loops read.
	 */
	int nearbyHeroCount = 0;
	int queuedCount = 0;
	int effectTimer = 0;
	int extraCount;
	/**
	 * targetCursor, monsterTargetCursor and effectHeroIndex index these arrays, so they must stay below each
	 * array's length. For example, hitTargets and fallenIndices hold 10 entries, nearbyEnemyUnitIndices holds 30.
	 * Only the first nearbyEnemyUnitCount, nearbyMonsterCount and nearbyHeroCount entries of these three arrays
	 * are read.
	 */
	int[] nearbyEnemyUnitIndices = new int[30];
	int[] nearbyMonsterIndices = new int[30];
	int[] nearbyHeroIndices = new int[30];
	/**
	 * Frontier capacity. A walk that queues more than 150 cells in one pass overflows these
	 * arrays.
	 * queuedCols holds the column and queuedRows the row of each queued cell. Values are cast
	 * to byte, so coordinates must stay within 0..127, and one pass can queue at most 150 cells.
	 */
	byte[] queuedCols = new byte[150];
	byte[] queuedRows = new byte[150];
	byte[] layerCols = new byte[150];
	byte[] layerRows = new byte[150];
	// 移动路径的列坐标,行坐标
	// Stored movement path, walked from the end back to index 0
	byte[] pathCols = new byte[15];
	/**
	 * These hold map rows, and a unit standing on entry i has row pathRows[i] - 1. Both arrays cap
	 * a path at 15 entries.
	 */
	byte[] pathRows = new byte[15];
	byte[] bufferCols = new byte[15];
	byte[] terrainFlags = new byte[15];
	int[] hitTargets = new int[10];
	int[] fallenIndices = new int[10];
	int[] fallenMonsterIndices = new int[5];
	// per-image drawing offsets
	// offsets that centre each sprite horizontally and bottom-align it in a 26x38 cell
	byte[] spriteOffsetX = new byte[100];
	/**
	 * spriteOffsetY and the two attack offset tables are indexed like frames, so only slots 1..34
	 * are filled.
	 * These arrays have 35 entries, so any type, heroSpriteIndex, enemySpriteIndex or speed used to index them must stay below
	 * 35.
	 */
	byte[] spriteOffsetY = new byte[35];
	byte[] attackOffsetX = new byte[35];
	byte[] attackOffsetY = new byte[35];
	byte[] effectOffsetX = new byte[35];
	byte[] effectOffsetY = new byte[35];
	int[] damageDealt = new int[20];
	int[] bonusHeal = new int[20];
	int[] defenseBoosts = new int[20];
	int[] poisonDamage = new int[20];
	int[] magicAttackBoosts = new int[20];
	int[] magicDefenseBoosts = new int[20];
	int[] moveModifierValues = new int[20];
	int[] costs = new int[10];
	int[] rangeValues = new int[10];
	int[] counterIds = new int[10];
	int[] cooldowns = new int[10];
	int[] buffer = new int[10];
	int[] sortKeys = new int[10];
	int[] sortValues = new int[10];
	int[] pathCosts = new int[10];
	int[] pathSteps = new int[10];
	int[] moveCosts = new int[10];
	int[] monsterDamage = new int[10];
	int[] counterDamage = new int[10];
	/**
	 * The candidate arrays hold at most 40 cells. candidateCount says how many of them are in use.
	 * Only the first targetCount entries are valid. At most 40 targets fit.
	 */
	int[] candidateCols = new int[40];
	int[] candidateRows = new int[40];
	int[] candidateDistances = new int[40];
	int[] candidateIndices = new int[35];
	int candidateCount = 0;
	int targetCount = 0;
	int aiDestinationCol = 0;
	int aiDestinationRow = 0;
	int targetHeroIndex = 0;
	int[] eventQueue = new int[20];
	int healTargetIndex = -1;
	int attackBoostTargetIndex = -1;
	int defenseBoostTargetIndex = -1;
	int magicAttackBoostTargetIndex = -1;
	int magicDefenseBoostTargetIndex = -1;
	int stageId = 1;
	/**
	 * Story stage to go back to once a bonus stage ends.
	 */
	int readyStage = 1;
	int level = 1;
	int spawnDelay = 0;
	boolean heroLevelUpPending = false;
	boolean enemyLevelUpPending = false;
	boolean heroWeaponLevelUpPending = false;
	boolean heroArmorLevelUpPending = false;
	boolean enemyWeaponLevelUpPending = false;
	boolean enemyArmorLevelUpPending = false;
	// 等待结束标志：所有角色级别提升结束时设置为 false
	boolean heroLevelUpWait = false;
	boolean enemyLevelUpWait = false;
	// 能力提升等待标志
	boolean heroWeaponLevelUpWait = false;
	boolean heroArmorLevelUpWait = false;
	// 敌方等级提升等待标志
	boolean enemyWeaponLevelUpWait = false;
	boolean enemyArmorLevelUpWait = false;
	int levelUpHeroIndex = 0;
	int levelUpEnemyIndex = 0;
	int weaponLevelUpHeroIndex = 0;
	/**
	 * Indices into partyHeroes of heroes waiting for a level-up, walked by heroLevelUpCursor up to
	 * heroLevelUpCount.
	 */
	int[] heroLevelUpList = new int[10];
	int levelUpEnemySlot = 0;
	/**
	 * Indices into units of enemies waiting for a level-up, walked by enemyLevelUpCursor up to
	 * enemyLevelUpCount.
	 */
	int[] enemyLevelUpList = new int[10];
	int heroLevelUpCount = 0;
	int enemyLevelUpCount = 0;
	int heroLevelUpCursor = 0;
	int enemyLevelUpCursor = 0;
	int savedAction = 0;
	int savedActionCode = 0;
	int savedEnemyTurnState = 0;
	Button[] itemCatalog = null;
	Button[] bagItems = null;
	Progress[] treasureChests = null;
	BattleState[] units;
	Battle[] enemies;
	Setting[] infantrySkills = null;
	Setting[] monsterSpells = null;

	ItemData[] itemData = null;
	Gear[] effects2 = null;
	Skill[] skillsA = null;
	Skill[] skillsB = null;

	ItemData[] weaponSlots = null;
	Gear[] armorInventory = null;
	Skill[] helmetInventory = null;
	Skill[] accessoryInventory = null;
	/**
	 * partyHeroes are drawn with drawHero, enemies with drawMonster, and units with drawEnemyUnit,
	 * each with its own fields used as pixel x and y.
	 */
	Hero[] partyHeroes;
	Hero[] heroRoster;

	int pathIndex = 0;

	int pathLength = 0;
	// current animation step
	/**
	 * actionCode counts ticks inside state 4.
	 */
	int actionCode = 0;
	/**
	 * Position in nearbyHeroIndices of the unit whose level icon is shown during actionCode 7..20.
	 */
	/**
	 * targetCursor is the current target index in state 4 and the current dead hero in state 10. It
	 * returns to 0 whenever a list finishes or a skill lands.
	 */
	int targetCursor = 0;
	int monsterTargetCursor = 0;
	int effectHeroIndex = 0;

	/**
	 * hitTargetCount is the number of filled entries in hitTargets and counterDamage for the last
	 * attack.
	 */
	int hitTargetCount = 0;
	/**
	 * deadCount is the number of filled entries in fallenIndices.
	 */
	int deadCount = 0;
	int fallenMonsterCount = 0;
	/**
	 * Selects the frame in drawEnemyUnitBody; only 1..8 draw anything.
	 */
	int animFrame = 0;
	int bonusCount = 0;
	int activeEnemyRangeShown = 0;
	int activeMonsterRangeShown = 0;
	int savedFacing = 0;
	int dodgeCount = 0;
	int turnPhase = 0;
	int listWidth;
	int listHeight;
	int rowCursor = 1;
	int pageIndex = 1;
	int pageCount = 0;
	int itemsPerPage = 4;
	int directionIndex = 0;
	/**
	 * Starts at -1, so the skill-range branches for actionState 61..239 must not run until a skill
	 * has been chosen.
	 */
	int skillIndex = -1;
	/**
	 * removalBlinkTimer counts ticks in state 10; every tenth tick removes one unit.
	 */
	int removalBlinkTimer = 0;
	/**
	 * 0 means yes and 1 means no in every confirm dialog.
	 */
	int confirmChoice = 0;
	int stateTimer = 0;
	/**
	 * enemyTurnIndex is the index into units of the enemy whose turn is running. It stays below
	 * unitNum while the phase runs and returns to 0 when the phase ends.
	 */
	int enemyTurnIndex = 0;
	/**
	 * enemyTurnState drives each enemy turn: 0 pans to the enemy, 1 chooses handlers, 2 picks a skill
	 * or attack, 3 resolves the attack, 4 plays hits and counters, and 10 removes the dead. 60 to
	 * 69, 80 to 81, 100 to 101 and 180 to 181 are skill steps.
	 */
	int enemyTurnState = 0;
	int god = 0;
	int stepsTaken = 0;
	int aiSearchResult = 0;
	/**
	 * Characters per text line, used together with lineHeight for wrapping.
	 */
	int baseDamage = 33;
	int lastKilled = -1;
	int activeItemIndex = 0;
	int weaponCount = 0;
	int armorCount = 0;
	int helmetCount = 0;
	int accessoryCount = 0;
	int menuMode = 0;
	int bagCount = 2;
	int shopWeaponCount = 0;
	int shopArmorCount = 0;
	int shopHelmetCount = 0;
	int shopAccessoryCount = 0;
	int shopItemCount = 0;
	int waitTimer = 0;
	int nextReadyHeroIndex = 0;
	int idleTimer = 0;
	int gameState = 0;
	int newGameStep = 0;
	int battleState = 0;
	/**
	 * Starting values for the three attributes, plus the pool of points the creation screen shows as
	 * remaining.
	 */
	int attackValue = 80;
	int leadershipValue = 80;
	int intelligenceValue = 80;
	int remainingPoints = 35;
	int startingClass = 0;
	int savedGameState = 0;
	int statusOffset = 0;
	int itemKind = 0;
	int itemIndex = 0;
	int chars = 0;
	boolean targetIsEnemy = false;
	boolean canAttack = false;
	boolean showTitle = false;
	boolean busy = false;
	boolean doneFlag = false;
	boolean attackHit = false;
	boolean allDone = false;
	boolean hasKills = false;
	boolean attackPending = false;
	/**
	 * enemyUnitsDone is set once every enemy has acted, or when there is none. While it is set,
	 * runEnemyPhaseStep only calls runMonsterTurnStep.
	 */
	boolean enemyUnitsDone = false;
	boolean isHealing = false;
	boolean isFighting = false;
	boolean moveDone = false;
	boolean hellDifficultyUnlocked = false;
	boolean endTurnDeclined = false;
	boolean musicOn = true;
	boolean stageEvent = true;
	boolean recordFound = false;
	boolean hasExtra = false;
	boolean enemyArrived = false;
	int tickCounter = 0;
	ItemData tempWeapon = null;
	Gear tempArmor = null;

	Skill tempHelmet = null;
	Skill tempAccessory = null;
	int speakerCol = 0;
	int speakerRow = 0;
	int roundNumber = 1;
	int commandColumn = 0;
	int commandRow = 0;
	int dialogCode = 0;
	/**
	 * The list that a buy or sell confirm and its messages return to.
	 */
	int previousMode = 0;
	int gridColumn = 0;
	int gridRow = 0;
	/**
	 * Number of sprite entries every player save and load loops over. heroRoster must hold at least
	 * this many, and the value must match between save and load.
	 * Upper bound for the sprite loops, which start at index 1.
	 */
	int maxUnits = 16;
	int rosterPage = 1;
	int detailIndex = 0;
	int flashTimer = 0;
	boolean noticeShown = false;

	/**
	 * Shop money, starting at 1000. Buying subtracts the full price, and selling adds half.
	 */
	int funds = 1000;
	/**
	 * Both the minimum funds needed for one upgrade and its price.
	 * Shown as the price figure in town dialog 30000.
	 */
	int refinePrice = 5000;

	int goalX = 0;
	int goalY = 0;
	int roundLimit = 20;
	/**
	 * Size of weaponSlots, armorInventory, helmetInventory and accessoryInventory. Changing it resizes all four.
	 * Size of each inventory category. Buying and unequipping stop at capacity - 1 held items.
	 */
	int capacity = 21;
	String msg = null;
	String speakerName = "";
	String terrain = "";
	int defense = 0;
	int avoid = 0;
	/**
	 * Step number of the stage script advanced in actionState 501.
	 */
	int scriptStep = 0;
	int randomRoll = 0;
	int secondRandomRoll = 0;
	boolean showGoal = false;
	/**
	 * Spawn points for one wave, indexed by spawnIndex; 10 entries.
	 */
	int[] spawnCols = new int[10];
	int[] spawnRows = new int[10];
	int[] heroStartCols = new int[8];
	int[] heroStartRows = new int[8];
	int spawnCount = 0;
	int spawnIndex = 0;
	int savedCursorCol = 0;
	int savedCursorRow = 0;
	/**
	 * Counts bonus stages played in a row; its parity picks stage 100 or 102.
	 */
	int bonus = 0;
	int splitMonsterIndex = 0;
	int forceCount = 0;
	/**
	 * Roster limit set per stage by applyStageConfig, shown next to partySize in town dialogs
	 * 2000 and 3000.
	 */
	int sortieLimit = 8;
	boolean summonPending = false;
	int randomSummonsLeft = 3;
	int tier = 1;
	int startDialogCode = 0;
	int blinkTicks = 0;
	int defaultStat = 75;
	int summonTriggerId = 0;
	int playerCount = 1;
	boolean statBoostPending = false;
	/**
	 * Levels per step of weaponLevel and armorLevel in updateStats. It must not be zero.
	 * Number of stage levels per step of the weaponLevel or armorLevel given to bought gear.
	 */
	int stagesPerEquipmentLevel = 3;
	int selectedSaveSlot = 0;
	boolean wasPressed = false;
	int holdTicks = 0;
	int difficulty = 0;
	int passedTen = 0;
	int passedFifteen = 0;
	int passedTwenty = 0;
	int panelX = 0;
	int pageUpArrowY = 107;
	int pageDownArrowY = 206;
	int specialChestsOpened = 0;
	int creditCount = 0;
//下方是保存数据
	boolean hasRecordA = false;
	boolean hasRecordB = false;
	boolean hasRecordC = false;
	int recordAHeroLevel = 0;
	int recordBHeroLevel = 0;
	int recordCHeroLevel = 0;
	int recordAIconId = 0;
	int recordBIconId = 0;
	int recordCIconId = 0;
	boolean roundEndPending = false;
	boolean exitRequested = false;
	/**
	 * Side of each unit's distance window. Its centre is at index 5.
	 */
	int gridSize = 11;
	int panelTop = 66;

	Random random;
	int menuScroll = 0;

	boolean closed = false;
	boolean reloadFlag = false;
	int fadeCounter = 0;
	int maxPage = 0;
	int rulesTextTimer = 0;
	boolean retryFlag = false;
	boolean pathMoving = false;
	int chosenAction = 0;
	int[] stunFlags = new int[10];
	int savedMenuIndex = 0;
	int saveSlotFrameCount = 0;
	int equipFlag = 0;


    /*
     * This canvas holds the battle map and the units on it. loadMap must run before placeCursors and
     * spawnUnits, which read cells, mapRows and colCount.
     */

    /**
     * Loads "/<level>.map" from the resources, so level 3 reads "/3.map". It resets treasureChests,
     * cells, objs and the unit counters before filling them.
     */
    public void loadMap(int level) {
        for (int i = 0; i < 5; i++) {
            treasureChests[i] = new Progress();
        }
        // These are cleared first so that, when the resource is missing, they stay null instead of
        // holding the previous level.
        objs = null;
        cells = null;
        try {
            is = this.getClass().getResourceAsStream("/" + level + ".map");
            if (is != null) {
                // The header holds row and then col as 4-byte big-endian integers, so bytes 00 00
                // 00 0F give 15. After it come row*col bytes of first-layer values, row*col bytes
                // of second-layer values, two more 4-byte integers, and count records of five
                // bytes each.
                mapRows = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + (is.read() << 0);
                colCount = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + (is.read() << 0);
                // These counters are reset only here, when a map opens, and spawnUnits and the
                // type-73 scan append to them. spawnUnits must therefore run once per loaded map,
                // or units are added twice.
                unitNum = monsterNum = chestCount = 0;
                cells = new Animation[mapRows][colCount];
                byte buffer[][] = new byte[mapRows][colCount];
                for (int cy = 0; cy < mapRows; cy++) {
                    for (int cx = 0; cx < colCount; cx++) {
                        cells[cy][cx] = new Animation();
                    }
                }
                for (int cy = 0; cy < mapRows; cy++) {
                    is.read(buffer[cy]);
                }
                for (int cy = 0; cy < mapRows; cy++) {
                    for (int cx = 0; cx < colCount; cx++) {
                        cells[cy][cx].spawnCode = buffer[cy][cx];
                    }
                }
                // 负值图块编号映射到 127 以上
                for (int cy = 0; cy < mapRows; cy++) {
                    for (int cx = 0; cx < colCount; cx++) {
                        if (cells[cy][cx].spawnCode > 0) {
                            cells[cy][cx].spawnCode = cells[cy][cx].spawnCode;
                        }
                        if (cells[cy][cx].spawnCode < 0) {
                            System.out.print("bbbb" + cells[cy][cx].spawnCode);
                            // Worked values: -1 becomes 128, -7 becomes 134 and -128 becomes 255.
                            // Negative bytes therefore cover 128 to 255 without overlapping the
                            // positive range 1 to 127. Zero is left as it is.
                            cells[cy][cx].spawnCode = 127 - cells[cy][cx].spawnCode;
                        }

                    }
                }
                for (int cy = 0; cy < mapRows; cy++) {
                    for (int cx = 0; cx < colCount; cx++) {
                        cells[cy][cx].terrainType = (byte) is.read();
                        // tileImageIndex keeps the byte as it was read, while terrainType may be overwritten by
                        // the 2x2 spreading pass below. That pass tests tileImageIndex, so a copied 83 or
                        // 87 never spreads again. If it tested terrainType instead, the value would be
                        // carried along the whole row and down the map.
                        cells[cy][cx].tileImageIndex = cells[cy][cx].terrainType;
                        // 类型 73 的图块记录为位置
                        if (cells[cy][cx].terrainType == 73) {
                            // Each type-73 tile takes the next treasureChests slot, with x stored in
                            // tileColumn and y in tileRow. Only the first five slots are recreated above,
                            // so treasureChests must hold at least five entries and the map no more
                            // type-73 tiles than treasureChests has slots.
                            treasureChests[chestCount].tileColumn = cx;
                            treasureChests[chestCount].tileRow = cy;
                            chestCount++;
                        }

                    }
                }
                for (int cy = 0; cy < mapRows; cy++) {
                    for (int cx = 0; cx < colCount; cx++) {
                        // A tile of type 83 or 87 marks the top-left corner of a 2x2 block. Its
                        // type is copied right, down and diagonally, and each copy is dropped
                        // where it would fall past the last row or column.
                        if (cells[cy][cx].tileImageIndex == 83 || cells[cy][cx].tileImageIndex == 87) {
                            if ((cy + 1) < mapRows) {
                                cells[cy + 1][cx].terrainType = cells[cy][cx].terrainType;
                            }
                            if (((cy + 1) < mapRows) && ((cx + 1) < colCount)) {
                                cells[cy + 1][cx + 1].terrainType = cells[cy][cx].terrainType;
                            }

                            if ((cx + 1) < colCount) {
                                cells[cy][cx + 1].terrainType = cells[cy][cx].terrainType;
                            }
                        }
                    }
                }

                // visualCount must be read even though only count sizes the array, because these
                // four bytes sit between the tile layers and the records.
                int visualCount = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + (is.read() << 0);
                int count = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + (is.read() << 0);

                objs = new Bounds[count];
                for (int ci = 0; ci < count; ci++) {
                    objs[ci] = new Bounds();
                    int xHi = is.read();
                    int xLo = is.read();
                    // Each coordinate is an unsigned 16-bit big-endian value shifted back by 20,
                    // so bytes 01 2C give 300 - 20 = 280. Values below 20 come out negative.
                    objs[ci].posX = (short) ((xHi << 8) + (xLo << 0) - 20);

                    int yHi = is.read();
                    int yLo = is.read();
                    objs[ci].posY = (short) ((yHi << 8) + (yLo << 0) - 20);
                    objs[ci].sizeW = (byte) is.read();
                }


            }

            if (screenHeight > mapRows * tileSize) {
                // This centres a map that is shorter than the screen. With 10 rows the map is 220
                // pixels tall, so cameraY = -(320 - 220) / 2 = -50. Taller maps keep the cameraY
                // they already had.
                cameraY = -(screenHeight - mapRows * tileSize) / 2;
            }

            // These lines are reached only when no IOException is thrown. A read failure leaves
            // hoverKind at its earlier value.
            hoverKind = 1;
            activeUnit = 0;
            activeMonster = 0;
            is.close();
        } catch (IOException e) {

            e.printStackTrace();
        }
    }



    public void placeCursors() {

        int heroIndex = 0;


        int dy = 0;
        // Start tiles are values 1 to 8, taken row by row from the top and left to right within a
        // row, and handed to partyHeroes in that order. The scan stops once partySize tiles are found.
        // heroStartCols and heroStartRows hold eight entries, so partySize must not exceed 8. If there are fewer
        // tiles than partySize, the remaining units keep their earlier positions.
        for (dy = 0; dy < mapRows; dy++) {
            for (int dx = 0; dx < colCount; dx++) {

                if (cells[dy][dx].spawnCode <= 8 && cells[dy][dx].spawnCode > 0) {

                    partyHeroes[heroIndex].gridX = dx;
                    partyHeroes[heroIndex].gridY = dy;
                    heroStartCols[heroIndex] = dx;
                    heroStartRows[heroIndex] = dy;
                    heroIndex++;
                    if (heroIndex == partySize) {
                        break;
                    }

                }

            }
            if (heroIndex == partySize) {
                break;
            }
        }
        // 第二关调整出场顺序
        if (stageId == 2) {
            // On chapter 2 the starting tiles are rotated: unit 0 takes the fifth tile found in
            // the scan, and units 1 to 4 take the first four. This needs at least five hero start
            // tiles and a partySize of at least five. heroStartCols and heroStartRows keep the scan order and
            // are not changed by this rotation.
            partyHeroes[0].gridX = heroStartCols[4];
            partyHeroes[0].gridY = heroStartRows[4];

            partyHeroes[1].gridX = heroStartCols[0];
            partyHeroes[1].gridY = heroStartRows[0];

            partyHeroes[2].gridX = heroStartCols[1];
            partyHeroes[2].gridY = heroStartRows[1];

            partyHeroes[3].gridX = heroStartCols[2];
            partyHeroes[3].gridY = heroStartRows[2];

            partyHeroes[4].gridX = heroStartCols[3];
            partyHeroes[4].gridY = heroStartRows[3];

        }
        heroIndex = 0;
        // The cursor starts on unit 0, after the chapter 2 rotation has been applied.
        cursorCol = partyHeroes[heroIndex].gridX;
        cursorRow = partyHeroes[heroIndex].gridY;


    }


    public void spawnUnits() {

        for (int yy = 0; yy < mapRows; yy++) {
            for (int xx = 0; xx < colCount; xx++) {


                // Enemy values run from 9 to 17, but only 11 to 17 create an enemy; 9 and 10 pass
                // through without one. enemies must be large enough for every such tile.
                if (cells[yy][xx].spawnCode >= 9 && cells[yy][xx].spawnCode <= 17) {
                    if (cells[yy][xx].spawnCode == 11) {
                        enemies[monsterNum] = new Battle(cells[yy][xx].spawnCode, "青  龙", xx, yy, 160, 100, 170, 120, 7, 3);
                        enemies[monsterNum].monsterBaseHitPoints = 3000;
                        enemies[monsterNum].monsterHitPointsPerLevel = 100;
                        enemies[monsterNum].monsterBaseMagicPoints = 1100;

                        enemies[monsterNum].monsterMagicPointsPerLevel = 110;
                        // These are derived from the monsterLevel already on the object. A monsterLevel
                        // of 5 gives monsterMaxHitPoints 3000 + 5 * 100 = 3500 and monsterMaxMagicPoints 1100 + 5 * 110
                        // = 1650. The same formula repeats for every enemy type, so monsterLevel must
                        // be set before these lines run.
                        enemies[monsterNum].monsterMaxHitPoints = enemies[monsterNum].monsterBaseHitPoints + enemies[monsterNum].monsterLevel * enemies[monsterNum].monsterHitPointsPerLevel;
                        enemies[monsterNum].monsterMaxMagicPoints = enemies[monsterNum].monsterBaseMagicPoints + enemies[monsterNum].monsterLevel * enemies[monsterNum].monsterMagicPointsPerLevel;
                        enemies[monsterNum].monsterAttackPerLevel = 20;
                        enemies[monsterNum].monsterDefensePerLevel = 16;
                        enemies[monsterNum].monsterMagicAttackPerLevel = 17;
                        enemies[monsterNum].monsterMagicDefensePerLevel = 17;
                        enemies[monsterNum].missCount = 1;
                        monsterNum++;
                    }

                    if (cells[yy][xx].spawnCode == 12) {
                        enemies[monsterNum] = new Battle(cells[yy][xx].spawnCode, "白  虎", xx, yy, 160, 100, 140, 100, 7, 3);
                        enemies[monsterNum].monsterBaseHitPoints = 3000;
                        enemies[monsterNum].monsterHitPointsPerLevel = 100;
                        enemies[monsterNum].monsterBaseMagicPoints = 1100;

                        enemies[monsterNum].monsterMagicPointsPerLevel = 110;
                        enemies[monsterNum].monsterMaxHitPoints = enemies[monsterNum].monsterBaseHitPoints + enemies[monsterNum].monsterLevel * enemies[monsterNum].monsterHitPointsPerLevel;
                        enemies[monsterNum].monsterMaxMagicPoints = enemies[monsterNum].monsterBaseMagicPoints + enemies[monsterNum].monsterLevel * enemies[monsterNum].monsterMagicPointsPerLevel;
                        enemies[monsterNum].monsterAttackPerLevel = 20;
                        enemies[monsterNum].monsterDefensePerLevel = 15;
                        enemies[monsterNum].monsterMagicAttackPerLevel = 14;
                        enemies[monsterNum].monsterMagicDefensePerLevel = 15;
                        enemies[monsterNum].missCount = 1;
                        monsterNum++;
                    }


                    if (cells[yy][xx].spawnCode == 13) {
                        enemies[monsterNum] = new Battle(cells[yy][xx].spawnCode, "朱  雀", xx, yy, 150, 80, 160, 110, 7, 3);
                        enemies[monsterNum].monsterBaseHitPoints = 2800;
                        enemies[monsterNum].monsterHitPointsPerLevel = 90;
                        enemies[monsterNum].monsterBaseMagicPoints = 1100;

                        enemies[monsterNum].monsterMagicPointsPerLevel = 110;
                        enemies[monsterNum].monsterMaxHitPoints = enemies[monsterNum].monsterBaseHitPoints + enemies[monsterNum].monsterLevel * enemies[monsterNum].monsterHitPointsPerLevel;
                        enemies[monsterNum].monsterMaxMagicPoints = enemies[monsterNum].monsterBaseMagicPoints + enemies[monsterNum].monsterLevel * enemies[monsterNum].monsterMagicPointsPerLevel;
                        enemies[monsterNum].monsterAttackPerLevel = 18;
                        enemies[monsterNum].monsterDefensePerLevel = 14;
                        enemies[monsterNum].monsterMagicAttackPerLevel = 16;
                        enemies[monsterNum].monsterMagicDefensePerLevel = 15;
                        enemies[monsterNum].missCount = 1;
                        monsterNum++;
                    }


                    if (cells[yy][xx].spawnCode == 14) {
                        enemies[monsterNum] = new Battle(cells[yy][xx].spawnCode, "玄  武", xx, yy, 150, 85, 140, 85, 4, 3);
                        enemies[monsterNum].monsterBaseHitPoints = 3200;
                        enemies[monsterNum].monsterHitPointsPerLevel = 100;
                        enemies[monsterNum].monsterBaseMagicPoints = 1100;

                        enemies[monsterNum].monsterMagicPointsPerLevel = 110;
                        enemies[monsterNum].monsterMaxHitPoints = enemies[monsterNum].monsterBaseHitPoints + enemies[monsterNum].monsterLevel * enemies[monsterNum].monsterHitPointsPerLevel;
                        enemies[monsterNum].monsterMaxMagicPoints = enemies[monsterNum].monsterBaseMagicPoints + enemies[monsterNum].monsterLevel * enemies[monsterNum].monsterMagicPointsPerLevel;
                        enemies[monsterNum].monsterAttackPerLevel = 17;
                        enemies[monsterNum].monsterDefensePerLevel = 16;
                        enemies[monsterNum].monsterMagicAttackPerLevel = 14;
                        enemies[monsterNum].monsterMagicDefensePerLevel = 16;
                        enemies[monsterNum].missCount = 2;
                        monsterNum++;
                    }


                    if (cells[yy][xx].spawnCode == 15) {
                        enemies[monsterNum] = new Battle(cells[yy][xx].spawnCode, "魔  牛", xx, yy, 140, 70, 140, 70, 7, 3);
                        enemies[monsterNum].monsterBaseHitPoints = 2600;
                        enemies[monsterNum].monsterHitPointsPerLevel = 80;
                        enemies[monsterNum].monsterBaseMagicPoints = 1100;

                        enemies[monsterNum].monsterMagicPointsPerLevel = 110;
                        enemies[monsterNum].monsterMaxHitPoints = enemies[monsterNum].monsterBaseHitPoints + enemies[monsterNum].monsterLevel * enemies[monsterNum].monsterHitPointsPerLevel;
                        enemies[monsterNum].monsterMaxMagicPoints = enemies[monsterNum].monsterBaseMagicPoints + enemies[monsterNum].monsterLevel * enemies[monsterNum].monsterMagicPointsPerLevel;
                        enemies[monsterNum].monsterAttackPerLevel = 17;
                        enemies[monsterNum].monsterDefensePerLevel = 15;
                        enemies[monsterNum].monsterMagicAttackPerLevel = 13;
                        enemies[monsterNum].monsterMagicDefensePerLevel = 15;
                        enemies[monsterNum].missCount = 2;
                        monsterNum++;
                    }


                    if (cells[yy][xx].spawnCode == 16) {
                        enemies[monsterNum] = new Battle(cells[yy][xx].spawnCode, "四不象", xx, yy, 140, 100, 140, 100, 7, 3);
                        enemies[monsterNum].monsterBaseHitPoints = 2700;
                        enemies[monsterNum].monsterHitPointsPerLevel = 90;
                        enemies[monsterNum].monsterBaseMagicPoints = 1100;

                        enemies[monsterNum].monsterMagicPointsPerLevel = 110;
                        enemies[monsterNum].monsterMaxHitPoints = enemies[monsterNum].monsterBaseHitPoints + enemies[monsterNum].monsterLevel * enemies[monsterNum].monsterHitPointsPerLevel;
                        enemies[monsterNum].monsterMaxMagicPoints = enemies[monsterNum].monsterBaseMagicPoints + enemies[monsterNum].monsterLevel * enemies[monsterNum].monsterMagicPointsPerLevel;
                        enemies[monsterNum].monsterAttackPerLevel = 17;
                        enemies[monsterNum].monsterDefensePerLevel = 10;
                        enemies[monsterNum].monsterMagicAttackPerLevel = 13;
                        enemies[monsterNum].monsterMagicDefensePerLevel = 11;
                        enemies[monsterNum].missCount = 2;
                        monsterNum++;
                    }


                    if (cells[yy][xx].spawnCode == 17) {
                        enemies[monsterNum] = new Battle(cells[yy][xx].spawnCode, "麒  麟", xx, yy, 150, 85, 145, 80, 7, 3);
                        enemies[monsterNum].monsterBaseHitPoints = 2800;
                        enemies[monsterNum].monsterHitPointsPerLevel = 100;
                        enemies[monsterNum].monsterBaseMagicPoints = 1100;

                        enemies[monsterNum].monsterMagicPointsPerLevel = 110;
                        enemies[monsterNum].monsterMaxHitPoints = enemies[monsterNum].monsterBaseHitPoints + enemies[monsterNum].monsterLevel * enemies[monsterNum].monsterHitPointsPerLevel;
                        enemies[monsterNum].monsterMaxMagicPoints = enemies[monsterNum].monsterBaseMagicPoints + enemies[monsterNum].monsterLevel * enemies[monsterNum].monsterMagicPointsPerLevel;
                        enemies[monsterNum].monsterAttackPerLevel = 18;
                        enemies[monsterNum].monsterDefensePerLevel = 15;
                        enemies[monsterNum].monsterMagicAttackPerLevel = 14;
                        enemies[monsterNum].monsterMagicDefensePerLevel = 15;
                        enemies[monsterNum].missCount = 2;
                        monsterNum++;
                    }

                }
            }
        }

        // This is called once every enemy on the map has been created, so monsterNum holds the
        // final count at this point.
        initMonsterLevels();

        for (int yy = 0; yy < mapRows; yy++) {
            for (int xx = 0; xx < colCount; xx++) {
                // Named units run from 110 to 134. Values 128 to 134 exist only because loadMap
                // maps bytes -1 to -7 onto them. Each value creates one unit for every tile
                // carrying it.
                if (cells[yy][xx].spawnCode == 110) {
                    units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "左  慈", xx, yy, 40, 80, 100, 7, 1);
                    units[unitNum].enemySpriteIndex = 27;
                    units[unitNum].enemyTroopClass = 11;
                    units[unitNum].enemyLevel = 99;
                    unitNum++;
                }
                if (cells[yy][xx].spawnCode == 111) {
                    units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "夏侯恩", xx, yy, 80, 70, 70, 7, 1);

                    units[unitNum].enemySpriteIndex = 32;
                    units[unitNum].enemyTroopClass = 1;
                    unitNum++;
                }


                if (cells[yy][xx].spawnCode == 112) {
                    units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "夏侯墩", xx, yy, 96, 80, 70, 7, 1);
                    units[unitNum].enemySpriteIndex = 32;
                    units[unitNum].enemyTroopClass = 1;
                    unitNum++;
                }


                if (cells[yy][xx].spawnCode == 113) {
                    units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "曹  操", xx, yy, 85, 100, 95, 7, 1);
                    units[unitNum].enemySpriteIndex = 9;
                    units[unitNum].enemyTroopClass = 1;
                    unitNum++;
                }


                if (cells[yy][xx].spawnCode == 114) {
                    units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "张  辽", xx, yy, 93, 95, 88, 7, 1);

                    units[unitNum].enemySpriteIndex = 31;
                    units[unitNum].enemyTroopClass = 2;
                    unitNum++;
                }


                if (cells[yy][xx].spawnCode == 115) {
                    units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "\u8bb8  \u696e", xx, yy, 98, 75, 60, 7, 1);

                    units[unitNum].enemySpriteIndex = 32;
                    units[unitNum].enemyTroopClass = 1;
                    unitNum++;
                }


                if (cells[yy][xx].spawnCode == 116) {
                    units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "张  合", xx, yy, 92, 80, 80, 7, 1);
                    units[unitNum].enemySpriteIndex = 30;
                    units[unitNum].enemyTroopClass = 6;
                    unitNum++;
                }


                if (cells[yy][xx].spawnCode == 117) {
                    units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "夏侯渊", xx, yy, 92, 80, 70, 7, 1);

                    units[unitNum].enemySpriteIndex = 32;
                    units[unitNum].enemyTroopClass = 1;
                    unitNum++;
                }


                if (cells[yy][xx].spawnCode == 118) {
                    units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "徐  晃", xx, yy, 90, 75, 75, 7, 1);
                    units[unitNum].enemySpriteIndex = 33;
                    units[unitNum].enemyTroopClass = 7;
                    unitNum++;
                }


                if (cells[yy][xx].spawnCode == 119) {
                    units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "司马懿", xx, yy, 65, 93, 99, 7, 1);

                    units[unitNum].enemySpriteIndex = 27;
                    units[unitNum].enemyTroopClass = 3;
                    unitNum++;
                }


                if (cells[yy][xx].spawnCode == 120) {
                    units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "司马师", xx, yy, 70, 85, 90, 7, 1);

                    units[unitNum].enemySpriteIndex = 29;
                    units[unitNum].enemyTroopClass = 5;
                    unitNum++;
                }


                if (cells[yy][xx].spawnCode == 121) {
                    units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "司马昭", xx, yy, 75, 90, 92, 7, 1);

                    units[unitNum].enemySpriteIndex = 28;
                    units[unitNum].enemyTroopClass = 4;
                    unitNum++;
                }


                if (cells[yy][xx].spawnCode == 122) {
                    units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "荀  攸", xx, yy, 60, 90, 93, 7, 1);
                    units[unitNum].enemySpriteIndex = 29;
                    units[unitNum].enemyTroopClass = 5;
                    unitNum++;
                }


                if (cells[yy][xx].spawnCode == 123) {
                    units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "程  昱", xx, yy, 60, 90, 93, 7, 1);
                    units[unitNum].enemySpriteIndex = 28;
                    units[unitNum].enemyTroopClass = 4;
                    unitNum++;
                }


                if (cells[yy][xx].spawnCode == 124) {
                    units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "满  宠", xx, yy, 60, 88, 90, 7, 1);
                    units[unitNum].enemySpriteIndex = 27;
                    units[unitNum].enemyTroopClass = 3;
                    unitNum++;
                }


                if (cells[yy][xx].spawnCode == 125) {
                    units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "贾  诩", xx, yy, 65, 91, 96, 7, 1);
                    units[unitNum].enemySpriteIndex = 28;
                    units[unitNum].enemyTroopClass = 4;
                    unitNum++;
                }


                if (cells[yy][xx].spawnCode == 126) {
                    units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "曹  丕", xx, yy, 85, 88, 84, 7, 1);
                    units[unitNum].enemySpriteIndex = 31;
                    units[unitNum].enemyTroopClass = 2;
                    unitNum++;
                }


                if (cells[yy][xx].spawnCode == 127) {
                    units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "曹  彰", xx, yy, 94, 70, 65, 7, 1);
                    units[unitNum].enemySpriteIndex = 32;
                    units[unitNum].enemyTroopClass = 1;
                    unitNum++;
                }


                if (cells[yy][xx].spawnCode == 128) {
                    units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "王  双", xx, yy, 92, 80, 80, 7, 1);
                    units[unitNum].enemySpriteIndex = 31;
                    units[unitNum].enemyTroopClass = 2;
                    unitNum++;
                }


                if (cells[yy][xx].spawnCode == 129) {
                    units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "邓  艾", xx, yy, 85, 94, 90, 7, 1);
                    units[unitNum].enemySpriteIndex = 31;
                    units[unitNum].enemyTroopClass = 2;
                    unitNum++;
                }


                if (cells[yy][xx].spawnCode == 130) {
                    units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "\u5730\u72f1\u5415\u5e03", xx, yy, 100, 100, 65, 7, 1);
                    units[unitNum].enemySpriteIndex = 10;
                    units[unitNum].enemyTroopClass = 12;
                    unitNum++;
                }


                if (cells[yy][xx].spawnCode == 131) {
                    units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "周  喻", xx, yy, 70, 92, 98, 7, 1);
                    units[unitNum].enemySpriteIndex = 27;
                    units[unitNum].enemyTroopClass = 3;
                    unitNum++;
                }


                if (cells[yy][xx].spawnCode == 132) {
                    units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "陆  逊", xx, yy, 72, 88, 96, 7, 1);
                    units[unitNum].enemySpriteIndex = 27;
                    units[unitNum].enemyTroopClass = 3;
                    unitNum++;
                }
                if (cells[yy][xx].spawnCode == 133) {
                    System.out.print("bbbb11111111");
                    units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "甘  宁", xx, yy, 94, 80, 80, 7, 1);
                    units[unitNum].enemySpriteIndex = 32;
                    units[unitNum].enemyTroopClass = 1;
                    unitNum++;
                }
                if (cells[yy][xx].spawnCode == 134) {
                    System.out.print("bbbb11111111");
                    units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "吕  蒙", xx, yy, 88, 94, 90, 7, 1);
                    units[unitNum].enemySpriteIndex = 31;
                    units[unitNum].enemyTroopClass = 2;
                    unitNum++;
                }


                // Generic units all use defaultStat for the three stats, and the three ranges
                // share one table of enemySpriteIndex and enemyTroopClass values below.
                if ((cells[yy][xx].spawnCode >= 25 && cells[yy][xx].spawnCode <= 34) || (cells[yy][xx].spawnCode >= 90 && cells[yy][xx].spawnCode <= 99) || (cells[yy][xx].spawnCode >= 100 && cells[yy][xx].spawnCode <= 109)) {
                    if (cells[yy][xx].spawnCode >= 25 && cells[yy][xx].spawnCode <= 34) {
                        units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "敌  军", xx, yy, defaultStat, defaultStat, defaultStat, 7, 3);
                        units[unitNum].enemySpriteIndex = cells[yy][xx].spawnCode;
                        if (units[unitNum].enemySpriteIndex == 25) {
                            units[unitNum].enemySpriteIndex = 34;
                        }
                    }

                    if (cells[yy][xx].spawnCode >= 90 && cells[yy][xx].spawnCode <= 99) {
                        units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "敌  军", xx, yy, defaultStat, defaultStat, defaultStat, 7, 3);

                        // Both upper ranges fold onto 25..34: 90 - 65 and 100 - 75 both give 25,
                        // and 99 and 109 both give 34. Any enemySpriteIndex of 25 is then raised to 34, so
                        // generic units end with enemySpriteIndex values from 26 to 34.
                        units[unitNum].enemySpriteIndex = cells[yy][xx].spawnCode - 65;
                        if (units[unitNum].enemySpriteIndex == 25) {
                            units[unitNum].enemySpriteIndex = 34;
                        }
                    }
                    if (cells[yy][xx].spawnCode >= 100 && cells[yy][xx].spawnCode <= 109) {
                        units[unitNum] = new BattleState(cells[yy][xx].spawnCode, "敌  军", xx, yy, defaultStat, defaultStat, defaultStat, 7, 3);

                        units[unitNum].enemySpriteIndex = cells[yy][xx].spawnCode - 75;
                        if (units[unitNum].enemySpriteIndex == 25) {
                            units[unitNum].enemySpriteIndex = 34;
                        }
                    }
                    // enemyTroopClass depends only on the position within the range, which all three ranges
                    // share, so 32, 97 and 107 all get 1. Every value in the ranges is covered, so
                    // each generic unit gets an enemyTroopClass from 1 to 10.
                    if (cells[yy][xx].spawnCode == 32 || cells[yy][xx].spawnCode == 97 || cells[yy][xx].spawnCode == 107) {
                        units[unitNum].enemyTroopClass = 1;
                    }

                    if (cells[yy][xx].spawnCode == 31 || cells[yy][xx].spawnCode == 96 || cells[yy][xx].spawnCode == 106) {
                        units[unitNum].enemyTroopClass = 2;
                    }

                    if (cells[yy][xx].spawnCode == 27 || cells[yy][xx].spawnCode == 92 || cells[yy][xx].spawnCode == 102) {
                        units[unitNum].enemyTroopClass = 3;
                    }

                    if (cells[yy][xx].spawnCode == 28 || cells[yy][xx].spawnCode == 93 || cells[yy][xx].spawnCode == 103) {
                        units[unitNum].enemyTroopClass = 4;
                    }

                    if (cells[yy][xx].spawnCode == 29 || cells[yy][xx].spawnCode == 94 || cells[yy][xx].spawnCode == 104) {
                        units[unitNum].enemyTroopClass = 5;
                    }
                    if (cells[yy][xx].spawnCode == 30 || cells[yy][xx].spawnCode == 95 || cells[yy][xx].spawnCode == 105) {
                        units[unitNum].enemyTroopClass = 6;
                    }
                    if (cells[yy][xx].spawnCode == 33 || cells[yy][xx].spawnCode == 98 || cells[yy][xx].spawnCode == 108) {
                        units[unitNum].enemyTroopClass = 7;
                    }
                    if (cells[yy][xx].spawnCode == 26 || cells[yy][xx].spawnCode == 91 || cells[yy][xx].spawnCode == 101) {
                        units[unitNum].enemyTroopClass = 8;
                    }
                    if (cells[yy][xx].spawnCode == 34 || cells[yy][xx].spawnCode == 99 || cells[yy][xx].spawnCode == 109) {
                        units[unitNum].enemyTroopClass = 9;
                    }
                    if (cells[yy][xx].spawnCode == 25 || cells[yy][xx].spawnCode == 90 || cells[yy][xx].spawnCode == 100) {
                        units[unitNum].enemyTroopClass = 10;
                    }

                    unitNum++;
                }
            }
        }
    }

  /**
   * Sets fixed base stats for one unit from its enemyTroopClass, 1 to 12. Any other enemyTroopClass leaves the unit
   * untouched. Call this before initEnemyUnitLevel, which derives enemyMaxHitPoints and tier from enemyBaseHitPoints, enemyHitPointsPerLevel, enemyBaseMagicPoints and
   * enemyMagicPointsPerLevel.
   */
  public void initUnitStats(int unit) {
      if (units[unit].enemyTroopClass == 1) {
        units[unit].desc = "骑  兵";
        units[unit].enemyBaseHitPoints = 150;
        units[unit].enemyHitPointsPerLevel = 14;
        units[unit].enemyAttackRange = 1;
        units[unit].enemyAttackArea = 0;
        units[unit].enemyBaseMove = 6;
        units[unit].enemyTargetRange = 1;
        // Before stageId 4, the third and fourth slot arguments are -1 instead of real values.
        if (stageId < 4) {
          equipEnemyUnitByLevel(unit, 0, 0, -1, -1, 1);
        }
        else {
          equipEnemyUnitByLevel(unit, 0, 0, 0, 2, 1);
        }
      }
      if (units[unit].enemyTroopClass == 2) {
        units[unit].desc = "步  兵";
        units[unit].enemyBaseHitPoints = 200;
        units[unit].enemyHitPointsPerLevel = 16;
        units[unit].enemyBaseMagicPoints = 20;
        units[unit].enemyMagicPointsPerLevel = 3;
        units[unit].enemyAttackRange = 1;
        units[unit].enemyAttackArea = 0;
        units[unit].enemyBaseMove = 4;
        units[unit].enemyTargetRange = 1;
        if (stageId < 4) {
          equipEnemyUnitByLevel(unit, 2, 0, -1, -1, 1);
        }
        else {
          equipEnemyUnitByLevel(unit, 2, 0, 0, 1, 1);
        }
      }
      if (units[unit].enemyTroopClass == 3) {
        units[unit].desc = "军  师";
        units[unit].enemyBaseHitPoints = 130;
        units[unit].enemyHitPointsPerLevel = 10;
        units[unit].enemyBaseMagicPoints = 50;
        units[unit].enemyMagicPointsPerLevel = 7;
        units[unit].enemyAttackRange = 1;
        units[unit].enemyAttackArea = 0;
        units[unit].enemyBaseMove = 5;
        units[unit].enemyTargetRange = 4;
        if (stageId < 4) {
          equipEnemyUnitByLevel(unit, 3, 1, -1, -1, 1);
        }
        else {
          equipEnemyUnitByLevel(unit, 3, 1, 1, 0, 1);
        }
      }
      if (units[unit].enemyTroopClass == 4) {
        units[unit].desc = "道  士";
        units[unit].enemyBaseHitPoints = 120;
        units[unit].enemyHitPointsPerLevel = 10;
        units[unit].enemyBaseMagicPoints = 50;
        units[unit].enemyMagicPointsPerLevel = 6;
        units[unit].enemyAttackRange = 1;
        units[unit].enemyAttackArea = 0;
        units[unit].enemyBaseMove = 5;
        units[unit].enemyTargetRange = 4;
        if (stageId < 4) {
          equipEnemyUnitByLevel(unit, 4, 1, -1, -1, 1);
        }
        else {
          equipEnemyUnitByLevel(unit, 4, 1, 1, 0, 1);
        }
      }
      if (units[unit].enemyTroopClass == 5) {
        units[unit].desc = "医  生";
        units[unit].enemyBaseHitPoints = 120;
        units[unit].enemyHitPointsPerLevel = 10;
        units[unit].enemyBaseMagicPoints = 50;
        units[unit].enemyMagicPointsPerLevel = 6;
        units[unit].enemyAttackRange = 1;
        units[unit].enemyAttackArea = 0;
        units[unit].enemyBaseMove = 5;
        units[unit].enemyTargetRange = 5;
        if (stageId < 4) {
          equipEnemyUnitByLevel(unit, 4, 1, -1, -1, 1);
        }
        else {
          equipEnemyUnitByLevel(unit, 4, 1, 1, 0, 1);
        }
      }
      if (units[unit].enemyTroopClass == 6) {
        units[unit].desc = "弓箭手";
        units[unit].enemyBaseHitPoints = 120;
        units[unit].enemyHitPointsPerLevel = 11;
        units[unit].enemyAttackRange = 2;
        units[unit].enemyAttackArea = 0;
        units[unit].enemyBaseMove = 5;
        units[unit].enemyTargetRange = 2;
        if (stageId < 4) {
          equipEnemyUnitByLevel(unit, 1, 0, -1, -1, 1);
        }
        else {
          equipEnemyUnitByLevel(unit, 1, 0, 0, 2, 1);
        }
      }
      if (units[unit].enemyTroopClass == 7) {
        units[unit].desc = "滑石车";
        units[unit].enemyBaseHitPoints = 120;
        units[unit].enemyHitPointsPerLevel = 10;
        units[unit].enemyAttackRange = 4;
        units[unit].enemyAttackArea = 0;
        units[unit].enemyBaseMove = 5;
        units[unit].enemyTargetRange = 4;
        if (stageId < 4) {
          equipEnemyUnitByLevel(unit, 5, 1, -1, -1, 1);
        }
        else {
          equipEnemyUnitByLevel(unit, 5, 1, 1, 2, 1);
        }
      }
      if (units[unit].enemyTroopClass == 8) {
        units[unit].desc = "山  贼";
        units[unit].enemyBaseHitPoints = 150;
        units[unit].enemyHitPointsPerLevel = 11;
        units[unit].enemyBaseMagicPoints = 30;
        units[unit].enemyMagicPointsPerLevel = 3;
        units[unit].enemyAttackRange = 1;
        units[unit].enemyAttackArea = 0;
        units[unit].enemyBaseMove = 5;
        units[unit].enemyTargetRange = 1;
        if (stageId < 4) {
          equipEnemyUnitByLevel(unit, 2, 0, -1, -1, 1);
        }
        else {
          equipEnemyUnitByLevel(unit, 2, 0, 0, 2, 1);
        }
      }
      if (units[unit].enemyTroopClass == 9) {
        units[unit].desc = "骷髅兵";
        units[unit].enemyBaseHitPoints = 200;
        units[unit].enemyHitPointsPerLevel = 14;
        units[unit].enemyBaseMagicPoints = 0;
        units[unit].enemyMagicPointsPerLevel = 0;
        units[unit].enemyAttackRange = 1;
        units[unit].enemyAttackArea = 0;
        units[unit].enemyBaseMove = 5;
        units[unit].enemyTargetRange = 1;
        equipEnemyUnitByLevel(unit, 2, -1, -1, -1, 1);
      }
      if (units[unit].enemyTroopClass == 10) {
        units[unit].desc = "骷髅魔";
        units[unit].enemyBaseHitPoints = 300;
        units[unit].enemyHitPointsPerLevel = 15;
        units[unit].enemyBaseMagicPoints = 0;
        units[unit].enemyMagicPointsPerLevel = 0;
        units[unit].enemyAttackRange = 1;
        units[unit].enemyAttackArea = 0;
        units[unit].enemyBaseMove = 5;
        units[unit].enemyTargetRange = 1;
        equipEnemyUnitByLevel(unit, 2, -1, -1, -1, 1);
      }

      // enemyTroopClass 11 and 12 set no slots. Their enemyTargetRange is 0 on stageId 1 only.
      if (units[unit].enemyTroopClass == 11) {
        units[unit].desc = "妖术师";
        units[unit].enemyBaseHitPoints = 3000;
        units[unit].enemyHitPointsPerLevel = 75;
        units[unit].enemyBaseMagicPoints = 2000;
        units[unit].enemyMagicPointsPerLevel = 50;
        units[unit].enemyAttackRange = 1;
        units[unit].enemyAttackArea = 0;
        units[unit].enemyBaseMove = 5;
        if (stageId == 1) {
          units[unit].enemyTargetRange = 0;
        }
        else {
          units[unit].enemyTargetRange = 4;
        }
      }

      if (units[unit].enemyTroopClass == 12) {
        units[unit].desc = "魔战士";
        units[unit].enemyBaseHitPoints = 1000;
        units[unit].enemyHitPointsPerLevel = 35;
        units[unit].enemyBaseMagicPoints = 0;
        units[unit].enemyMagicPointsPerLevel = 0;
        units[unit].enemyAttackRange = 1;
        units[unit].enemyAttackArea = 2;
        units[unit].enemyBaseMove = 6;
        if (stageId == 1) {
          units[unit].enemyTargetRange = 0;
        }
        else {
          units[unit].enemyTargetRange = 1;
        }
      }
  }

  /**
   * Several enemyCode values add slots depending on stageId. The last argument, (stageId - 1) / stagesPerEquipmentLevel + 1,
   * steps once per stagesPerEquipmentLevel stages: with stagesPerEquipmentLevel 3, stageId 1 to 3 give 1 and 4 to 6 give 2.
   * stagesPerEquipmentLevel must not be 0.
   */
  public void equipEnemyUnitByCode(int unit) {
      if (units[unit].enemyCode == 110) {
        equipEnemyUnit(unit, 49, 19, 15, 21, (stageId - 1) / stagesPerEquipmentLevel + 1);
      }
      if (units[unit].enemyCode == 111) {
        equipEnemyUnit(unit, 0, 0, 8, -1, 2);
      }
      if (units[unit].enemyCode == 132 && stageId == 7) {
        equipEnemyUnit(unit, 50, 9, 13, 18, (stageId - 1) / stagesPerEquipmentLevel + 1);
      }
      if (stageId >= 11 && units[unit].enemyCode == 122) {
        equipEnemyUnit(unit, 36, 15, 13, 18, (stageId - 1) / stagesPerEquipmentLevel + 1);
      }

      // For enemyCode 130, stageId 3 and stageId 10 or above are separate cases, so at most one of the
      // two runs.
      if (stageId == 3 && units[unit].enemyCode == 130) {
        equipEnemyUnitByLevel(unit, 47, 0, 10, 14, 2);
      }

      if (stageId >= 10 && units[unit].enemyCode == 130) {
        equipEnemyUnit(unit, 51, 18, 19, 49, (stageId - 1) / stagesPerEquipmentLevel + 1);
      }
      // For enemyCode 113, stageId 10 and stageId above 21 match no branch and get no slot group.
      // stageId 1 takes the stageId < 10 branch.
      if (units[unit].enemyCode == 113) {
        if (stageId == 2) {
          equipEnemyUnit(unit, 48, 8, 9, 13, (stageId - 1) / stagesPerEquipmentLevel + 1);
        }
        else if (stageId < 10) {
          equipEnemyUnit(unit, 48, 8, 9, 45, (stageId - 1) / stagesPerEquipmentLevel + 1);
        }
        else if (stageId == 11) {
          equipEnemyUnit(unit, 48, 12, 9, 45, (stageId - 1) / stagesPerEquipmentLevel + 1);
        }
        else if (stageId > 11 && stageId < 21) {
          equipEnemyUnit(unit, 59, 12, 9, 45, (stageId - 1) / stagesPerEquipmentLevel + 1);
        }
        else if (stageId == 21) {
          equipEnemyUnit(unit, 59, 18, 19, 49, (stageId - 1) / stagesPerEquipmentLevel + 1);
        }
      }
  }

  /**
   * Sets units[unit].enemyLevel from base, scalingLevel and difficulty. A difficulty outside 0 to 2 leaves
   * enemyLevel unchanged. The three difficulties differ only in slope: 5/3, 2 and 8/3 per level.
   */
  public void computeEnemyUnitLevel(int base, int unit) {
      // These three flags are fields, not locals, and every scaling method overwrites them. Each
      // method must set them from scalingLevel before using them in its formula.
      if (scalingLevel > 10) {
        passedTen = 1;
      }
      else {
        passedTen = 0;
      }
      if (scalingLevel > 15) {
        passedFifteen = 1;
      }
      else {
        passedFifteen = 0;
      }
      if (scalingLevel > 20) {
        passedTwenty = 1;
      }
      else {
        passedTwenty = 0;
      }

      if (difficulty == 0) {
        // Integer arithmetic runs left to right, so the product is taken before dividing by 3:
        // scalingLevel 12 gives 11 * 5 / 3 = 18. Each passed threshold then adds its own extra slope.
        // With base 1 and difficulty 0 at scalingLevel 12, that is 1 + 18 + 2 = 21.
        units[unit].enemyLevel = base + (scalingLevel - 1) * 5 / 3 +
            (scalingLevel - 10) * passedTen
            + (scalingLevel - 15) * passedFifteen
            + (scalingLevel - 20) * passedTwenty;
      }
      if (difficulty == 1) {
        units[unit].enemyLevel = base + (scalingLevel - 1) * 2 +
            (scalingLevel - 10) * passedTen
            + (scalingLevel - 15) * passedFifteen
            + (scalingLevel - 20) * passedTwenty;
      }
      if (difficulty == 2) {
        units[unit].enemyLevel = base + (scalingLevel - 1) * 8 / 3 +
            (scalingLevel - 10) * passedTen
            + (scalingLevel - 15) * passedFifteen
            + (scalingLevel - 20) * passedTwenty;
      }
  }

  /**
   * Uses the same formula as computeEnemyUnitLevel, but writes enemies[enemy].monsterLevel.
   */
  public void computeMonsterLevel(int base, int enemy) {
      if (scalingLevel > 10) {
        passedTen = 1;
      }
      else {
        passedTen = 0;
      }
      if (scalingLevel > 15) {
        passedFifteen = 1;
      }
      else {
        passedFifteen = 0;
      }
      if (scalingLevel > 20) {
        passedTwenty = 1;
      }
      else {
        passedTwenty = 0;
      }
      if (difficulty == 0) {
        enemies[enemy].monsterLevel = base +
            (scalingLevel - 1) * 5 / 3 +
            (scalingLevel - 10) * passedTen
            + (scalingLevel - 15) * passedFifteen
            + (scalingLevel - 20) * passedTwenty;
      }
      if (difficulty == 1) {
        enemies[enemy].monsterLevel = base + (scalingLevel - 1) * 2 +
            (scalingLevel - 10) * passedTen
            + (scalingLevel - 15) * passedFifteen
            + (scalingLevel - 20) * passedTwenty;
      }
      if (difficulty == 2) {
        enemies[enemy].monsterLevel = base +
            (scalingLevel - 1) * 8 / 3 +
            (scalingLevel - 10) * passedTen
            + (scalingLevel - 15) * passedFifteen
            + (scalingLevel - 20) * passedTwenty;
      }
  }

  public void initEnemyUnitLevel(int unit) {
      if (units[unit].enemyCode < 110) {
        // unitNum / 2 rounds down, so with 5 units only indexes 0 and 1 take base 1 and the rest
        // take base 2.
        if (unit < unitNum / 2) {
          computeEnemyUnitLevel(1, unit);

        }
        else {
          computeEnemyUnitLevel(2, unit);
        }
      }
      else {
        // enemyCode 110 on any stageId other than 1 or 22 gets no computeEnemyUnitLevel call, so enemyLevel keeps
        // its earlier value.
        if (units[unit].enemyCode > 110 && units[unit].enemyCode != 113) {
          computeEnemyUnitLevel(3, unit);
        }
        if (units[unit].enemyCode == 113 || (units[unit].enemyCode == 110 && stageId == 22)) {
          computeEnemyUnitLevel(6, unit);
        }
        if (units[unit].enemyCode == 110 && stageId == 1) {
          units[unit].enemyLevel = 50;
        }
      }

      // These overrides must come before enemyMaxHitPoints and tier below, which read enemyLevel. For stageId 10 and
      // enemyCode 130, the fixed value per difficulty replaces whatever computeEnemyUnitLevel wrote.
      if (stageId == 10 && units[unit].enemyCode == 130) {
        if (difficulty == 0) {
          units[unit].enemyLevel = 45;
        }
        if (difficulty == 1) {
          units[unit].enemyLevel = 57;
        }
        if (difficulty == 2) {
          units[unit].enemyLevel = 68;
        }
      }
      if (stageId == 20 && units[unit].enemyCode == 130) {
        computeEnemyUnitLevel(6, unit);
      }

      // enemyMaxHitPoints = enemyBaseHitPoints + enemyLevel * enemyHitPointsPerLevel. An enemyTroopClass 1 unit at enemyLevel 21 gets 150 + 21 * 14 = 444.
      units[unit].enemyMaxHitPoints = units[unit].enemyBaseHitPoints +
          units[unit].enemyLevel * units[unit].enemyHitPointsPerLevel;

      // enemyTroopClass values 1, 6 and 7 never set enemyBaseMagicPoints or enemyMagicPointsPerLevel in initUnitStats, so tier here uses whatever
      // those fields held before.
      units[unit].maxMp = units[unit].enemyBaseMagicPoints +
          units[unit].enemyLevel * units[unit].enemyMagicPointsPerLevel;

      // enemyHitPoints and enemyMagicPoints start equal to enemyMaxHitPoints and tier.
      units[unit].enemyHitPoints = units[unit].enemyMaxHitPoints;

      units[unit].enemyMagicPoints = units[unit].maxMp;
  }

  /**
   * Recomputes the level and derived stats of the first monsterNum enemies. enemies must hold at
   * least that many entries.
   */
  public void initMonsterLevels() {
      if (scalingLevel > 10) {
        passedTen = 1;
      }
      else {
        passedTen = 0;
      }
      if (scalingLevel > 15) {
        passedFifteen = 1;
      }
      else {
        passedFifteen = 0;
      }
      if (scalingLevel > 20) {
        passedTwenty = 1;
      }
      else {
        passedTwenty = 0;
      }
      int total = 0;

      for (int idx = 0; idx < monsterNum; ++idx) {
        if (stageId < 100) {

          if (enemies[idx].name == "朱  雀") {
            // The boss level is fixed, but the threshold flags come from scalingLevel, not from lvl.
            // Here, with scalingLevel at 10 or below, the (lvl - 10) term drops out and difficulty 0
            // gives 2 + 11 * 5 / 3 = 20.
            if (stageId < 22) {
              int lvl = 12;
              if (difficulty == 0) {
                enemies[idx].monsterLevel = 2 + (lvl - 1) * 5 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 1) {
                enemies[idx].monsterLevel = 2 + (lvl - 1) * 2 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 2) {
                enemies[idx].monsterLevel = 2 + (lvl - 1) * 8 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
            }
            else {
              int lvl = 22;
              if (difficulty == 0) {
                enemies[idx].monsterLevel = 1 + (lvl - 1) * 5 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 1) {
                enemies[idx].monsterLevel = 1 + (lvl - 1) * 2 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 2) {
                enemies[idx].monsterLevel = 1 + (lvl - 1) * 8 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
            }
          }
          else if (enemies[idx].name == "玄  武") {
            if (stageId < 22) {
              int lvl = 15;
              if (difficulty == 0) {
                enemies[idx].monsterLevel = 2 + (lvl - 1) * 5 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 1) {
                enemies[idx].monsterLevel = 2 + (lvl - 1) * 2 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 2) {
                enemies[idx].monsterLevel = 2 + (lvl - 1) * 8 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
            }
            else {
              int lvl = 22;
              if (difficulty == 0) {
                enemies[idx].monsterLevel = 1 + (lvl - 1) * 5 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 1) {
                enemies[idx].monsterLevel = 1 + (lvl - 1) * 2 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 2) {
                enemies[idx].monsterLevel = 1 + (lvl - 1) * 8 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
            }
          }
          else if (enemies[idx].name == "白  虎") {
            if (stageId < 22) {
              int lvl = 17;
              if (difficulty == 0) {
                enemies[idx].monsterLevel = 2 + (lvl - 1) * 5 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 1) {
                enemies[idx].monsterLevel = 2 + (lvl - 1) * 2 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 2) {
                enemies[idx].monsterLevel = 2 + (lvl - 1) * 8 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
            }
            else {
              int lvl = 22;
              if (difficulty == 0) {
                enemies[idx].monsterLevel = 1 + (lvl - 1) * 5 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 1) {
                enemies[idx].monsterLevel = 1 + (lvl - 1) * 2 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 2) {
                enemies[idx].monsterLevel = 1 + (lvl - 1) * 8 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
            }
          }
          else if (enemies[idx].name == "青  龙") {
            if (stageId < 22) {
              int lvl = 19;
              if (difficulty == 0) {
                enemies[idx].monsterLevel = 2 + (lvl - 1) * 5 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 1) {
                enemies[idx].monsterLevel = 2 + (lvl - 1) * 2 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 2) {
                enemies[idx].monsterLevel = 2 + (lvl - 1) * 8 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
            }
            else {
              int lvl = 22;
              if (difficulty == 0) {
                enemies[idx].monsterLevel = 1 + (lvl - 1) * 5 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 1) {
                enemies[idx].monsterLevel = 1 + (lvl - 1) * 2 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 2) {
                enemies[idx].monsterLevel = 1 + (lvl - 1) * 8 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
            }
          }
          else {
            // Every other monster scales with stageId only, ignoring difficulty and scalingLevel.
            // stageId 5 gives 3 + 4 * 2 = 11.
            enemies[idx].monsterLevel = 3 + (stageId - 1) * 2;
          }
        }
        else {
          // From stageId 100 up, monster level follows the first hero's heroLevel instead. heroRoster
          // must then hold at least one entry.
          enemies[idx].monsterLevel = heroRoster[0].heroLevel - 1 + bonus;
        }

        // Derived stats must come after monsterLevel is set for this monster. monsterMaxHitPoints = monsterBaseHitPoints +
        // monsterLevel * monsterHitPointsPerLevel. Then monsterHitPoints and monsterMagicPoints copy the two results.
        enemies[idx].monsterMaxHitPoints = enemies[idx].monsterBaseHitPoints +
            enemies[idx].monsterLevel * enemies[idx].monsterHitPointsPerLevel;

        enemies[idx].monsterMaxMagicPoints = enemies[idx].monsterBaseMagicPoints +
            enemies[idx].monsterLevel * enemies[idx].monsterMagicPointsPerLevel;

        enemies[idx].monsterHitPoints = enemies[idx].monsterMaxHitPoints;

        enemies[idx].monsterMagicPoints = enemies[idx].monsterMaxMagicPoints;
      }
  }

  public void rescaleCatalogEquipment() {

    // Assumes renderer holds at least 60 weapons and 20 armors. weaponLevel and armorLevel step with scalingLevel the same
    // way: scalingLevel 1 to 3 gives 1 and 4 to 6 gives 2.
    for (int i = 0; i < 60; ++i) {
      renderer.weapons[i].weaponLevel = (scalingLevel - 1) / stagesPerEquipmentLevel + 1;
      renderer.weapons[i].computeTotals();
    }
    for (int i = 0; i < 20; ++i) {
      renderer.armors[i].armorLevel = (scalingLevel - 1) / stagesPerEquipmentLevel + 1;
      renderer.armors[i].computeTotals();
    }
  }

  /**
   * Sets base stats for the first count heroes by heroTroopClass 1 to 7. Classes 1, 6 and 7 leave heroBaseMagicPoints
   * and heroMagicPointsPerLevel untouched.
   */
  public void initHeroes(Hero[] heroes, int count) {
      for (int n = 0; n < count; ++n) {
        if (heroes[n].heroTroopClass == 1) {
          heroes[n].subtitle = "骑  兵";
          heroes[n].heroBaseHitPoints = 150;
          heroes[n].heroHitPointsPerLevel = 14;
          heroes[n].heroAttackRange = 1;
          heroes[n].heroAttackArea = 0;
          heroes[n].heroBaseMove = 6;
          // Only unitId 4 or above 9 gets the per-class heroSpriteIndex. unitId below 4 takes its own id
          // below. unitId 5 to 9 keeps its previous heroSpriteIndex.
          if (heroes[n].unitId == 4 || heroes[n].unitId > 9) {
            heroes[n].heroSpriteIndex = 22;
          }
        }
        if (heroes[n].heroTroopClass == 2) {
          heroes[n].subtitle = "步  兵";
          heroes[n].heroBaseHitPoints = 200;
          heroes[n].heroHitPointsPerLevel = 16;
          heroes[n].heroBaseMagicPoints = 20;
          heroes[n].heroMagicPointsPerLevel = 3;
          heroes[n].heroAttackRange = 1;
          heroes[n].heroAttackArea = 0;
          heroes[n].heroBaseMove = 5;
          if (heroes[n].unitId == 4 || heroes[n].unitId > 9) {
            heroes[n].heroSpriteIndex = 21;
          }
        }
        if (heroes[n].heroTroopClass == 3) {
          heroes[n].subtitle = "军  师";
          heroes[n].heroBaseHitPoints = 120;
          heroes[n].heroHitPointsPerLevel = 10;
          heroes[n].heroBaseMagicPoints = 70;
          heroes[n].heroMagicPointsPerLevel = 7;
          heroes[n].heroAttackRange = 1;
          heroes[n].heroAttackArea = 0;
          heroes[n].heroBaseMove = 5;
          if (heroes[n].unitId == 4 || heroes[n].unitId > 9) {
            heroes[n].heroSpriteIndex = 18;
          }
        }

        if (heroes[n].heroTroopClass == 4) {
          heroes[n].subtitle = "道  士";
          heroes[n].heroBaseHitPoints = 120;
          heroes[n].heroHitPointsPerLevel = 10;
          heroes[n].heroBaseMagicPoints = 70;
          heroes[n].heroMagicPointsPerLevel = 6;
          heroes[n].heroAttackRange = 1;
          heroes[n].heroAttackArea = 0;
          heroes[n].heroBaseMove = 5;
          if (heroes[n].unitId == 4 || heroes[n].unitId > 9) {
            heroes[n].heroSpriteIndex = 19;
          }
        }

        if (heroes[n].heroTroopClass == 5) {
          heroes[n].subtitle = "医  生";
          heroes[n].heroBaseHitPoints = 120;
          heroes[n].heroHitPointsPerLevel = 10;
          heroes[n].heroBaseMagicPoints = 70;
          heroes[n].heroMagicPointsPerLevel = 6;
          heroes[n].heroAttackRange = 1;
          heroes[n].heroAttackArea = 0;
          heroes[n].heroBaseMove = 5;
          if (heroes[n].unitId == 4 || heroes[n].unitId > 9) {
            heroes[n].heroSpriteIndex = 24;
          }
        }
        if (heroes[n].heroTroopClass == 6) {
          heroes[n].subtitle = "弓箭手";
          heroes[n].heroBaseHitPoints = 120;
          heroes[n].heroHitPointsPerLevel = 11;
          heroes[n].heroAttackRange = 2;
          heroes[n].heroAttackArea = 0;
          heroes[n].heroBaseMove = 5;
          if (heroes[n].unitId == 4 || heroes[n].unitId > 9) {
            heroes[n].heroSpriteIndex = 20;
          }
        }
        if (heroes[n].heroTroopClass == 7) {
          heroes[n].subtitle = "滑石车";
          heroes[n].heroBaseHitPoints = 120;
          heroes[n].heroHitPointsPerLevel = 10;
          heroes[n].heroAttackRange = 4;
          heroes[n].heroAttackArea = 0;
          heroes[n].heroBaseMove = 5;
          if (heroes[n].unitId == 4 || heroes[n].unitId > 9) {
            heroes[n].heroSpriteIndex = 23;
          }
        }
        if (heroes[n].unitId < 4) {
          heroes[n].heroSpriteIndex = heroes[n].unitId;
        }
      }
  }

  /**
   * Same pattern as enemyMaxHitPoints and tier in initEnemyUnitLevel, with heroLevel as the level. A heroTroopClass 1 hero at
   * heroLevel 10 gets maxHitPoints 150 + 10 * 14 = 290.
   */
  public void computeRosterMaxHpMp(int idx) {
      heroRoster[idx].maxHitPoints = heroRoster[idx].heroBaseHitPoints +
          heroRoster[idx].heroLevel * heroRoster[idx].heroHitPointsPerLevel;

      heroRoster[idx].maxMagicPoints = heroRoster[idx].heroBaseMagicPoints +
          heroRoster[idx].heroLevel * heroRoster[idx].heroMagicPointsPerLevel;
  }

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

    public void drawMessageBox(Graphics gr, int y, String txt) {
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

    // Each troopClass has its own growth factor and base offset; the result adds the bonuses equipmentBonus..buffAmount and subtracts debuffAmount.
    public int calcAttackValue(int baseStat, int troopClass, int unitLevel, int equipmentBonus, int helmetBonus, int accessoryBonus, int buffAmount, int debuffAmount) {

        int factor = 0;
        int offset = 0;
        if (troopClass == 1) {
            factor = 8;
            offset = 49;
        }
        if (troopClass == 2) {
            factor = 5;
            offset = 42;
        }
        if (troopClass == 3) {
            factor = 2;
            offset = 25;
        }
        if (troopClass == 4) {
            factor = 2;
            offset = 25;
        }
        if (troopClass == 5) {
            factor = 2;
            offset = 25;
        }
        if (troopClass == 6) {
            factor = 8;
            offset = 51;
        }
        if (troopClass == 7) {
            factor = 8;
            offset = 50;
        }
        if (troopClass == 8) {
            factor = 6;
            offset = 35;
        }
        if (troopClass == 9) {
            factor = 8;
            offset = 50;
        }
        if (troopClass == 10) {
            factor = 6;
            offset = 40;
        }
        if (troopClass == 11) {
            factor = 3;
            offset = 25;
        }
        if (troopClass == 12) {
            factor = 8;
            offset = 50;
        }
        // Integer division truncates both baseStat/10 and baseStat/2. Worked example for kind 1 with baseStat=35, unitLevel=2
        // and no bonuses: (3 - 5 + 8) * 2 = 12, plus 17, plus 49, gives 78. An unlisted kind keeps
        // factor 0 and offset 0, so the result is unitLevel*(baseStat/10 - 5) + baseStat/2, which is negative for small
        // baseStat (baseStat=20, unitLevel=3 gives -9 + 10 = 1, and baseStat=10, unitLevel=3 gives -12 + 5 = -7).
        return unitLevel * (baseStat / 10 - 5 + factor) + baseStat / 2 + offset + equipmentBonus + helmetBonus + accessoryBonus + buffAmount - debuffAmount;
    }

    public void recomputeEquippedTotals() {
        // Only live slots are recomputed: unitId > 0 for allied units and enemyCode > 0 for units.
        for (int i = 0; i < partySize; i++) {
            if (partyHeroes[i].unitId > 0) {
                partyHeroes[i].heroWeapon.computeTotals();
                partyHeroes[i].heroArmor.computeTotals();
            }
        }
        for (int j = 0; j < unitNum; j++) {
            if (units[j].enemyCode > 0) {
                units[j].enemyWeapon.computeTotals();
                units[j].enemyArmor.computeTotals();
            }
        }
    }

    public void computeCatalogTotals(ItemData itemList[], Gear gearList[]) {
        // The counts 60 and 20 are fixed, so itemList needs at least 60 entries and gearList at
        // least 20, none of them null.
        for (int i = 0; i < 60; i++) {
            itemList[i].computeTotals();
        }
        for (int j = 0; j < 20; j++) {
            gearList[j].computeTotals();
        }
    }

    public void restoreRosterHeroes() {
        // maxUnits bounds both loops, so heroRoster must hold at least maxUnits non-null entries.
        for (int i = 0; i < maxUnits; i++) {
            heroRoster[i].unitId = heroRoster[i].baseUnitId;
            heroRoster[i].dead = false;
        }
        // This pass starts only after the first loop has restored every unit's id, so computeRosterMaxHpMp
        // never sees a partly reset set of units. The turn values are assigned after computeRosterMaxHpMp,
        // so the base values are what remains once it returns.
        for (int i = 0; i < maxUnits; i++) {
            computeRosterMaxHpMp(i);
            heroRoster[i].hitPoints = heroRoster[i].maxHitPoints;
            heroRoster[i].mp = heroRoster[i].maxMagicPoints;
        }
    }

    public int calcDefenseValue(int baseStat, int troopClass, int unitLevel, int equipmentBonus, int helmetBonus, int accessoryBonus, int buffAmount, int debuffAmount) {
        int factor = 0;
        int offset = 0;
        if (troopClass == 1) {
            factor = 3;
            offset = 24;
        }
        if (troopClass == 2) {
            factor = 4;
            offset = 28;
        }
        if (troopClass == 3) {
            factor = 1;
            offset = 22;
        }
        if (troopClass == 11) {
            factor = 3;
            offset = 20;
        }
        if (troopClass == 4) {
            factor = 1;
            offset = 15;
        }
        if (troopClass == 5) {
            factor = 1;
            offset = 15;
        }
        if (troopClass == 6) {
            factor = 2;
            offset = 20;
        }
        if (troopClass == 7) {
            factor = 1;
            offset = 20;
        }
        if (troopClass == 8) {
            factor = 2;
            offset = 20;
        }
        if (troopClass == 9) {
            factor = 12;
            offset = 30;
        }
        if (troopClass == 10) {
            factor = 13;
            offset = 30;
        }
        if (troopClass == 12) {
            factor = 3;
            offset = 25;
        }
        return unitLevel * (baseStat / 10 - 5 + factor) + baseStat / 2 + offset + equipmentBonus + helmetBonus + accessoryBonus + buffAmount - debuffAmount;
    }

    public int calcMagicAttackValue(int baseStat, int troopClass, int unitLevel, int equipmentBonus, int helmetBonus, int accessoryBonus, int buffAmount, int debuffAmount) {
        int factor = 0;
        int offset = 0;
        if (troopClass == 1) {
            factor = 0;
            offset = 0;
        }
        if (troopClass == 2) {
            factor = 0;
            offset = 0;
        }
        if (troopClass == 3) {
            factor = 6;
            offset = 45;
        }
        if (troopClass == 11) {
            factor = 7;
            offset = 45;
        }
        if (troopClass == 4) {
            factor = 5;
            offset = 40;
        }
        if (troopClass == 5) {
            factor = 0;
            offset = 0;
        }
        if (troopClass == 6) {
            factor = 0;
            offset = 0;
        }
        if (troopClass == 7) {
            factor = 0;
            offset = 0;
        }
        if (troopClass == 8) {
            factor = 4;
            offset = 30;
        }
        if (troopClass == 9) {
            factor = 0;
            offset = 0;
        }
        if (troopClass == 10) {
            factor = 0;
            offset = 0;
        }
        if (troopClass == 12) {
            factor = 0;
            offset = 0;
        }
        // Kinds 1, 2, 5, 6, 7, 9, 10 and 12 set factor and offset to zero, so they give the same
        // result as a kind that is not listed at all.
        return unitLevel * (baseStat / 10 - 5 + factor) + baseStat / 2 + offset + equipmentBonus + helmetBonus + accessoryBonus + buffAmount - debuffAmount;
    }

    public int calcMagicDefenseValue(int baseStat, int troopClass, int unitLevel, int equipmentBonus, int helmetBonus, int accessoryBonus, int buffAmount, int debuffAmount) {
        int factor = 0;
        int offset = 0;
        if (troopClass == 1) {
            factor = 2;
            offset = 25;
        }
        if (troopClass == 2) {
            factor = 4;
            offset = 35;
        }
        if (troopClass == 3) {
            factor = 3;
            offset = 40;
        }
        if (troopClass == 11) {
            factor = 6;
            offset = 40;
        }
        if (troopClass == 4) {
            factor = 4;
            offset = 35;
        }
        if (troopClass == 5) {
            factor = 4;
            offset = 35;
        }
        if (troopClass == 6) {
            factor = 1;
            offset = 20;
        }
        if (troopClass == 7) {
            factor = 1;
            offset = 20;
        }
        if (troopClass == 8) {
            factor = 1;
            offset = 20;
        }
        if (troopClass == 9) {
            factor = 15;
            offset = 40;
        }
        if (troopClass == 10) {
            factor = 16;
            offset = 40;
        }
        if (troopClass == 12) {
            factor = 3;
            offset = 25;
        }
        return unitLevel * (baseStat / 10 - 5 + factor) + baseStat / 2 + offset + equipmentBonus + helmetBonus + accessoryBonus + buffAmount - debuffAmount;
    }


    public int calcMovementValue(int baseMovement, int accessoryBonus, int buffAmount, int debuffAmount) {
        return baseMovement + accessoryBonus + buffAmount - debuffAmount;
    }


    /**
     * The parameter units hides the field of the same name. Every formula takes heroTroopClass as the kind
     * and heroLevel as the multiplier.
     */
    public void computeHeroStats(Hero[] units, int i) {
        units[i].heroAttack = calcAttackValue(units[i].strength, units[i].heroTroopClass, units[i].heroLevel, units[i].heroWeapon.totalA, units[i].heroHelmet.attackBonus, units[i].heroAccessory.attackBonus, units[i].heroAttackBuff, units[i].heroAttackDebuff);
        units[i].defense = calcDefenseValue(units[i].leadership, units[i].heroTroopClass, units[i].heroLevel, units[i].heroArmor.totalA, units[i].heroHelmet.defenseBonus, units[i].heroAccessory.defenseBonus, units[i].heroDefenseBuff, units[i].heroDefenseDebuff);
        units[i].magic = calcMagicAttackValue(units[i].intelligence, units[i].heroTroopClass, units[i].heroLevel, units[i].heroWeapon.totalB, units[i].heroHelmet.magicAttackBonus, units[i].heroAccessory.magicAttackBonus, units[i].heroMagicAttackBuff, units[i].heroMagicAttackDebuff);
        units[i].heroMagicDefense = calcMagicDefenseValue(units[i].intelligence, units[i].heroTroopClass, units[i].heroLevel, units[i].heroArmor.totalB, units[i].heroHelmet.magicDefenseBonus, units[i].heroAccessory.magicDefenseBonus, units[i].heroMagicDefenseBuff, units[i].heroMagicDefenseDebuff);
        units[i].heroMoveRange = calcMovementValue(units[i].heroBaseMove, units[i].heroAccessory.moveBonus, units[i].heroMoveBuff, units[i].heroMoveDebuff);
    }

    public void computeEnemyUnitStats() {
        // activeEnemy indexes units directly, so it must already point at a valid slot. At its
        // reset value of -1 this throws ArrayIndexOutOfBoundsException.
        units[activeEnemy].enemyAttack = calcAttackValue(units[activeEnemy].enemyStrength, units[activeEnemy].enemyTroopClass, units[activeEnemy].enemyLevel, units[activeEnemy].enemyWeapon.totalA, units[activeEnemy].enemyHelmet.attackBonus, units[activeEnemy].enemyAccessory.attackBonus, units[activeEnemy].enemyAttackBuff, units[activeEnemy].enemyAttackDebuff);
        units[activeEnemy].enemyDefense = calcDefenseValue(units[activeEnemy].enemyLeadership, units[activeEnemy].enemyTroopClass, units[activeEnemy].enemyLevel, units[activeEnemy].enemyArmor.totalA, units[activeEnemy].enemyHelmet.defenseBonus, units[activeEnemy].enemyAccessory.defenseBonus, units[activeEnemy].enemyDefenseBuff, units[activeEnemy].enemyDefenseDebuff);
        units[activeEnemy].enemyMagicAttack = calcMagicAttackValue(units[activeEnemy].enemyIntelligence, units[activeEnemy].enemyTroopClass, units[activeEnemy].enemyLevel, units[activeEnemy].enemyWeapon.totalB, units[activeEnemy].enemyHelmet.magicAttackBonus, units[activeEnemy].enemyAccessory.magicAttackBonus, units[activeEnemy].enemyMagicAttackBuff, units[activeEnemy].enemyMagicAttackDebuff);
        units[activeEnemy].enemyMagicDefense = calcMagicDefenseValue(units[activeEnemy].enemyIntelligence, units[activeEnemy].enemyTroopClass, units[activeEnemy].enemyLevel, units[activeEnemy].enemyArmor.totalB, units[activeEnemy].enemyHelmet.magicDefenseBonus, units[activeEnemy].enemyAccessory.magicDefenseBonus, units[activeEnemy].enemyMagicDefenseBuff, units[activeEnemy].enemyMagicDefenseDebuff);
        units[activeEnemy].enemyMoveRange = calcMovementValue(units[activeEnemy].enemyBaseMove, units[activeEnemy].enemyAccessory.moveBonus, units[activeEnemy].enemyMoveBuff, units[activeEnemy].enemyMoveDebuff);
    }


    public void computeMonsterStats(int i) {
        // Each value follows the same shape as the calc methods without the per-kind table: a
        // base, plus monsterLevel times a per-field factor, plus a bonus, minus a penalty.
        enemies[i].monsterAttack = enemies[i].baseAttack + (enemies[i].monsterLevel * enemies[i].monsterAttackPerLevel) + enemies[i].monsterAttackBuff - enemies[i].monsterAttackDebuff;
        enemies[i].monsterDefense = enemies[i].baseDefense + (enemies[i].monsterLevel * enemies[i].monsterDefensePerLevel) + enemies[i].monsterDefenseBuff - enemies[i].monsterDefenseDebuff;
        enemies[i].monsterMagicAttack = enemies[i].baseMagicAttack + (enemies[i].monsterLevel * enemies[i].monsterMagicAttackPerLevel) + enemies[i].monsterMagicAttackBuff - enemies[i].monsterMagicAttackDebuff;
        enemies[i].monsterMagicDefense = enemies[i].baseMagicDefense + (enemies[i].monsterLevel * enemies[i].monsterMagicDefensePerLevel) + enemies[i].monsterMagicDefenseBuff - enemies[i].monsterMagicDefenseDebuff;
        enemies[i].movePoints = calcMovementValue(enemies[i].baseMove, enemies[i].accessory.moveBonus, enemies[i].monsterMoveBuff, enemies[i].monsterMoveDebuff);
    }


    /**
     * Copies field by field from sourceGear into destinationGear and leaves sourceGear unchanged. A field added to
     * Gear is not copied unless it is added here too.
     */
    public void copyGear(Gear destinationGear, Gear sourceGear) {
        destinationGear.name = sourceGear.name;
        destinationGear.description = sourceGear.description;
        destinationGear.detail = sourceGear.detail;
        destinationGear.note = sourceGear.note;
        destinationGear.totalA = sourceGear.totalA;
        destinationGear.totalB = sourceGear.totalB;
        destinationGear.primaryBase = sourceGear.primaryBase;
        destinationGear.primaryGrowth = sourceGear.primaryGrowth;
        destinationGear.secondaryBase = sourceGear.secondaryBase;
        destinationGear.secondaryGrowth = sourceGear.secondaryGrowth;
        destinationGear.armorLevel = sourceGear.armorLevel;
        destinationGear.armorRefineLevel = sourceGear.armorRefineLevel;
        destinationGear.armorExperience = sourceGear.armorExperience;
        destinationGear.type = sourceGear.type;
        destinationGear.usable = sourceGear.usable;
        destinationGear.armorPrice = sourceGear.armorPrice;
        destinationGear.index = sourceGear.index;
    }

    /**
     * Copies field by field from src into dest. A field added to Skill has to be added here as
     * well.
     */
    public void copySkill(Skill dest, Skill src) {
        dest.name = src.name;
        dest.description = src.description;
        dest.attackBonus = src.attackBonus;
        dest.magicAttackBonus = src.magicAttackBonus;
        dest.defenseBonus = src.defenseBonus;
        dest.magicDefenseBonus = src.magicDefenseBonus;
        dest.cooldown = src.cooldown;
        dest.timer = src.timer;
        dest.targetIndex = src.targetIndex;
        dest.uses = src.uses;
        dest.moveBonus = src.moveBonus;
        dest.type = src.type;
        dest.usable = src.usable;
        dest.shopPrice = src.shopPrice;
        dest.id = src.id;
    }

    public void initSkillTable() {
        // infantrySkills must already be allocated with at least 6 slots.
        infantrySkills[0] = new Setting("\u5406  \u559d", "\u5438\u5f15\u4ec7\u6068", 0, 20, 5, 0, 0, 0, 1);
        infantrySkills[1] = new Setting("\u6012  \u65a9", "\u6280\u80fd\u653b\u51fb", 150, 20, 5, 1, 0, 0, 3);
        infantrySkills[2] = new Setting("\u62a4  \u4f53", "\u589e\u52a0\u9632\u5fa1", 13, 25, 10, 0, 0, 0, 2);
        infantrySkills[3] = new Setting("\u5632  \u8bbd", "\u589e\u52a0\u4ec7\u6068", 0, 40, 30, 1, 0, 0, 4);
        infantrySkills[4] = new Setting("\u9f99\u708e\u65a9", "\u6280\u80fd\u653b\u51fb", 200, 40, 40, 1, 1, 0, 3);
        infantrySkills[5] = new Setting("\u571f\u9f99\u9635", "\u571f\u7cfb\u653b\u51fb", 128, 80, 1000, 4, 1, 1, 3);
    }

    public void initMonsterSpellTable() {
        // monsterSpells must already be allocated with at least 20 slots.
        monsterSpells[0] = new Setting("\u707c  \u70e7", "", 112, 10, 0, 4, 0, 0, 1);
        monsterSpells[1] = new Setting("\u5730\u72f1\u706b", "", 105, 20, 0, 4, 2, 0, 1);
        monsterSpells[2] = new Setting("\u70c8  \u708e", "", 120, 10, 0, 4, 0, 0, 1);
        monsterSpells[3] = new Setting("\u6bc1  \u706d", "", 115, 20, 0, 4, 2, 0, 1);
        monsterSpells[4] = new Setting("\u9f99  \u708e", "", 124, 10, 0, 4, 0, 0, 1);
        monsterSpells[5] = new Setting("\u672b  \u65e5", "", 118, 20, 0, 4, 3, 0, 1);
        monsterSpells[6] = new Setting("\u6d4a  \u6d41", "", 113, 10, 0, 4, 0, 0, 1);
        monsterSpells[7] = new Setting("\u6c34  \u9635", "", 107, 20, 0, 4, 2, 0, 1);
        monsterSpells[8] = new Setting("\u65cb  \u6da1", "", 120, 10, 0, 4, 0, 0, 1);
        monsterSpells[9] = new Setting("\u6d77  \u5578", "", 115, 20, 0, 4, 2, 0, 1);
        monsterSpells[10] = new Setting("\u6c34\u9f99\u6ce2", "", 123, 10, 0, 4, 0, 0, 1);
        monsterSpells[11] = new Setting("\u6c34  \u9f99", "", 118, 20, 0, 4, 3, 0, 1);
        monsterSpells[12] = new Setting("\u843d  \u77f3", "", 115, 10, 0, 4, 0, 0, 1);
        monsterSpells[13] = new Setting("\u5730  \u88c2", "", 110, 20, 0, 4, 2, 0, 1);
        monsterSpells[14] = new Setting("\u5c71  \u5d29", "", 122, 10, 0, 4, 0, 0, 1);
        monsterSpells[15] = new Setting("\u5929  \u5d29", "", 117, 20, 0, 4, 2, 0, 1);
        monsterSpells[16] = new Setting("\u571f\u9f99\u672f", "", 127, 10, 0, 4, 0, 0, 1);
        monsterSpells[17] = new Setting("\u5c71  \u795e", "", 120, 20, 0, 4, 3, 0, 1);
        // This entry has the same name, text and arguments as infantrySkills[5], except the third
        // value, which is 140 here and 128 there.
        monsterSpells[18] = new Setting("\u571f\u9f99\u9635", "\u571f\u7cfb\u653b\u51fb", 140, 80, 1000, 4, 1, 1, 3);
        monsterSpells[19] = new Setting("\u56de\u6625\u672f", "\u6062\u590d\u751f\u547d", 120, 100, 45, 4, 0, 0, 1);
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
        int monsterFound = 0;
        hoverKind = 0;
        if (!found) {
            for (int i = 0; i < partySize; i++) {
                if (partyHeroes[i].unitId > 0) {
                    // The cursor row is one greater than a unit's grid row. For example, cursor
                    // row 5 matches a unit at gridY 4.
                    if (partyHeroes[i].gridX == cursorCol && partyHeroes[i].gridY == cursorRow - 1) {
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
            for (int i = 0; i < unitNum; i++) {
                if (units[i].enemyCode > 0) {
                    if (units[i].tileX == cursorCol && units[i].tileY == cursorRow - 1) {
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
            for (int i = 0; i < monsterNum; i++) {
                if (enemies[i].unitId > 0) {
                    if (enemies[i].tileX == cursorCol && enemies[i].tileY == cursorRow - 1) {
                        activeMonster = i;
                        monsterFound = 1;
                        hoverKind = 3;
                        break;
                    }
                    activeMonster = -1;
                }
            }

        } else {
            activeMonster = -1;
        }
    }

    /**
     * Uses the same cursor test as findTargetAtCursor but searches in a different order: allied
     * units, then enemies, then units. It does not touch hoverKind.
     */
    public void findAttackTarget() {
        boolean found = false;
        int enemyUnitFound = 0;
        if (!found) {
            for (int i = 0; i < partySize; i++) {
                if (partyHeroes[i].unitId > 0) {
                    if (partyHeroes[i].gridX == cursorCol && partyHeroes[i].gridY == cursorRow - 1) {
                        attackHeroIndex = i;
                        found = true;
                        break;
                    }
                    attackHeroIndex = -1;
                }
            }
        } else {
            attackHeroIndex = -1;
        }
        if (!found) {
            for (int i = 0; i < monsterNum; i++) {
                if (enemies[i].unitId > 0) {
                    if (enemies[i].tileX == cursorCol && enemies[i].tileY == cursorRow - 1) {
                        attackMonsterIndex = i;
                        found = true;
                        break;
                    }
                    attackMonsterIndex = -1;
                }
            }
        } else {
            attackMonsterIndex = -1;
        }
        if (!found) {
            for (int i = 0; i < unitNum; i++) {
                if (units[i].enemyCode > 0) {
                    if (units[i].tileX == cursorCol && units[i].tileY == cursorRow - 1) {
                        attackEnemyUnitIndex = i;
                        enemyUnitFound = 1;
                        break;
                    }
                    attackEnemyUnitIndex = -1;
                }
            }
        } else {
            attackEnemyUnitIndex = -1;
        }
    }

    public void checkTurnEnd() {
        int aliveCount = 0;
        for (int i = 0; i < partySize; i++) {
            if (partyHeroes[i].unitId > 0 && partyHeroes[i].canAct) {
                aliveCount++;
            }
        }
        System.out.println("dddddddddddd");
        // The objective check always runs. The recruit and condition checks run only while
        // stageEvent is false.
        checkStageObjectives();
        if (!stageEvent) {
            checkBossLowHealthEvent();
        }
        if (!stageEvent) {
            checkStageConditions();
        }
        // actionState becomes 99 only when no allied unit is alive and every busy flag is idle, so
        // a pending animation, level-up or auto-play postpones it to a later call.
        if (aliveCount == 0 && battleState != 2) {
            System.out.println("aaa");
            System.out.println("bbbb" + heroLevelUpCount);
            System.out.println("cccc");
            if (actionState == 0 && !stageEvent && heroLevelUpCount == 0 && enemyLevelUpCount == 0 && !heroLevelUpPending && !heroWeaponLevelUpPending && !heroArmorLevelUpPending && !summonPending && !endTurnDeclined) {
                actionState = 99;
                clearInput();
            }
        }
    }

    public void collectEnemyUnitsInRange(int range, int x, int y) {
        nearbyEnemyUnitCount = 0;
        for (int i = 0; i < unitNum; i++) {
            // Manhattan distance. (tileY + 1) - (y + 1) equals tileY - y, so a unit at tileY 2 and tileX 3
            // is 1 + 1 = 2 away from y=1, x=2. nearbyEnemyUnitIndices has 30 slots, so more than 30 matches
            // would throw ArrayIndexOutOfBoundsException. nearbyEnemyUnitCount ends as the number of
            // matches.
            if (units[i].enemyCode > 0 && Math.abs(units[i].tileY + 1 - (y + 1)) + Math.abs(units[i].tileX - x) <= range) {
                nearbyEnemyUnitIndices[nearbyEnemyUnitCount] = i;
                nearbyEnemyUnitCount++;
            }
        }
    }

    public void collectEnemyUnitsAtDistance(int range, int x, int y) {
        nearbyEnemyUnitCount = 0;
        for (int i = 0; i < unitNum; i++) {
            // Same as collectEnemyUnitsInRange, but keeps only units at exactly the given distance.
            // The same 30-slot limit on nearbyEnemyUnitIndices applies.
            if (units[i].enemyCode > 0 && Math.abs(units[i].tileY + 1 - (y + 1)) + Math.abs(units[i].tileX - x) == range) {
                nearbyEnemyUnitIndices[nearbyEnemyUnitCount] = i;
                nearbyEnemyUnitCount++;
            }
        }
    }

    int subMode = 0;

    public void showDialogLine()
    {
        setText("", 100);
        // stage must be at least 1 because normal stages index lines[stage - 1]. Stages 100 to 102
        // read their own tables, and any stage above 102 shows no line.
        if (this.stageId < 100)
        {
            setText(this.stageScript.dialogue[this.stageId - 1][this.scriptStep], 146);
        }
        if (this.stageId == 100)
        {
            setText(this.stageScript.monsterLines[this.scriptStep], 146);
        }
        if (this.stageId == 101)
        {
            setText(this.stageScript.demonLines[this.scriptStep], 146);
        }
        if (this.stageId == 102)
        {
            setText(this.stageScript.hellLines[this.scriptStep], 146);
        }
    }

    public void setSpeaker(String name)
    {
        for (int index = 0; index < this.unitNum; index++)
        {
            // Names are matched with ==, so a name matches only when it is the same String object
            // as the argument, such as the same literal, which Java interns. Equal text held in a
            // different object does not match.
            if (this.units[index].name == name)
            {
                this.speakerCol = this.units[index].tileX;
                this.speakerRow = this.units[index].tileY;
                this.speakerName = this.units[index].name;
                break;
            }
        }
        // The loops run in order enemies, party, NPCs without returning early, so a later match
        // overwrites an earlier one. If nothing matches, the previous speaker and portrait stay.
        for (int index = 0; index < this.partySize; index++)
        {
            if (this.partyHeroes[index].title == name)
            {
                this.speakerCol = this.partyHeroes[index].gridX;
                this.speakerRow = this.partyHeroes[index].gridY;
                this.speakerName = this.partyHeroes[index].title;
                break;
            }
        }
        int index = 0;
        while (index < this.monsterNum)
        {
            if (this.enemies[index].name != name)
            {
                index++;
                continue;
            }
            this.speakerCol = this.enemies[index].tileX;
            this.speakerRow = this.enemies[index].tileY;
            this.speakerName = this.enemies[index].name;
            // Only an NPC speaker is marked as talked.
            this.enemies[index].spellFlag = 1;
            break;
        }
    }

    public void chooseSpeaker()
    {
        if (this.stageId < 100)
        {
            setSpeaker(this.stageScript.speakers[this.stageId - 1][this.scriptStep]);
        }
        if (this.stageId == 100)
        {
            // Stages 100 to 102 use six fixed lines. Lines 1 and 5 use the same literal as the
            // name given to roster[0] in initRoster, so the == lookup in setSpeaker finds that
            // hero.
            if (this.scriptStep == 0)
            {
                setSpeaker("\u9b54  \u725b");
            }
            if (this.scriptStep == 1)
            {
                setSpeaker("\u9f99\u4e4b\u5b50");
            }
            if (this.scriptStep == 2)
            {
                setSpeaker("\u9b54  \u725b");
            }
            if (this.scriptStep == 3)
            {
                setSpeaker("\u9b54  \u725b");
            }
            if (this.scriptStep == 4)
            {
                setSpeaker("\u9b54  \u725b");
            }
            if (this.scriptStep == 5)
            {
                setSpeaker("\u9f99\u4e4b\u5b50");
            }
        }
        if (this.stageId == 101)
        {
            if (this.scriptStep == 0)
            {
                setSpeaker("\u56db\u4e0d\u8c61");
            }
            if (this.scriptStep == 1)
            {
                setSpeaker("\u9f99\u4e4b\u5b50");
            }
            if (this.scriptStep == 2)
            {
                setSpeaker("\u56db\u4e0d\u8c61");
            }
            if (this.scriptStep == 3)
            {
                setSpeaker("\u56db\u4e0d\u8c61");
            }
            if (this.scriptStep == 4)
            {
                setSpeaker("\u56db\u4e0d\u8c61");
            }
            if (this.scriptStep == 5)
            {
                setSpeaker("\u9f99\u4e4b\u5b50");
            }
        }
        if (this.stageId == 102)
        {
            if (this.scriptStep == 0)
            {
                setSpeaker("\u9e92  \u9e9f");
            }
            if (this.scriptStep == 1)
            {
                setSpeaker("\u9f99\u4e4b\u5b50");
            }
            if (this.scriptStep == 2)
            {
                setSpeaker("\u9e92  \u9e9f");
            }
            if (this.scriptStep == 3)
            {
                setSpeaker("\u9e92  \u9e9f");
            }
            if (this.scriptStep == 4)
            {
                setSpeaker("\u9e92  \u9e9f");
            }
            if (this.scriptStep == 5)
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
        this.renderer.fillPanel(graphics, this.menuX - 3, y - 1, width, this.lineHeight * rows);
        // The highlight is painted between the background and the border, so the border stays
        // visible over it.
        fillBlueRect(graphics, this.menuX - 3, this.listCursor * this.lineHeight + y - 1, width, this.lineHeight);
        this.renderer.drawFrame(graphics, this.menuX - 3, y - 1, width, this.lineHeight * rows);
    }

    public void drawHorizontalMenu(Graphics graphics, int columns, int y)
    {
        int width = this.font.stringWidth("\u653b\u51fb") + 4;
        this.menuX = (this.screenWidth - width * columns) / 2;
        this.renderer.fillPanel(graphics, this.menuX - 3, y - 1, width * columns, this.lineHeight);
        // Each column steps by width - 1 pixels.
        fillBlueRect(graphics, this.listCursor * (width - 1) + this.menuX - 1, y - 1, width, this.lineHeight);
        this.renderer.drawFrame(graphics, this.menuX - 3, y - 1, width * columns, this.lineHeight);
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

    public void confirmSelection()
    {
        if (this.firePressed == 1)
        {
            this.listCursor = 0;
            // Maps the 2 x 3 grid to states 1 to 6 in row order. For example, row 1, column 1
            // gives 1 + 2 + 1 = 4.
            this.dialogCode = this.commandColumn + 2 * this.commandRow + 1;
            // State 4 is refused, and the menu falls back to state 0, while the first hero's level
            // is 5 or below.
            if (this.dialogCode == 4 && this.heroRoster[0].heroLevel <= 5)
            {
                this.dialogCode = 0;
            }
        }
    }

    public void handleListSelection(int nextState, int cancelState, int first, int last, int count)
    {
        scrollVertically(this.pageCount, first, last);
        // absolute index of the highlighted entry across all pages
        this.activeItemIndex = (this.pageIndex - 1) * (last + 1 - first) + this.rowCursor - first;
        // Fire is ignored on rows past count. previousMode is saved even when the checks
        // below leave dialogCode unchanged.
        if (this.firePressed == 1 && this.activeItemIndex < count)
        {
            this.previousMode = this.dialogCode;
            // Equip states 11/12, 21/22, 31/32 and 41/42 accept only entries whose name is not
            // that literal. States 51/52 need a positive item count. States 1111 to 4111 need the
            // entry to be available. Every other state advances at once.
            if (this.dialogCode != 11 && this.dialogCode != 12)
            {
                if (this.dialogCode != 21 && this.dialogCode != 22)
                {
                    if (this.dialogCode != 31 && this.dialogCode != 32)
                    {
                        if (this.dialogCode != 41 && this.dialogCode != 42)
                        {
                            if (this.dialogCode != 51 && this.dialogCode != 52)
                            {
                                if (this.dialogCode == 1111)
                                {
                                    if (this.weaponSlots[this.activeItemIndex].usable)
                                    {
                                        this.dialogCode = nextState;
                                    }
                                }
                                else if (this.dialogCode == 2111)
                                {
                                    if (this.armorInventory[this.activeItemIndex].usable)
                                    {
                                        this.dialogCode = nextState;
                                    }
                                }
                                else if (this.dialogCode == 3111)
                                {
                                    if (this.helmetInventory[this.activeItemIndex].usable)
                                    {
                                        this.dialogCode = nextState;
                                    }
                                }
                                else if (this.dialogCode == 4111)
                                {
                                    if (this.accessoryInventory[this.activeItemIndex].usable)
                                    {
                                        this.dialogCode = nextState;
                                    }
                                }
                                else
                                {
                                    this.dialogCode = nextState;
                                }
                            }
                            else if (this.bagItems[this.activeItemIndex].stockCount > 0)
                            {
                                this.dialogCode = nextState;
                            }
                        }
                        else if (this.accessoryInventory[this.activeItemIndex].name != "\u672a\u88c5\u5907")
                        {
                            this.dialogCode = nextState;
                        }
                    }
                    else if (this.helmetInventory[this.activeItemIndex].name != "\u672a\u88c5\u5907")
                    {
                        this.dialogCode = nextState;
                    }
                }
                else if (this.armorInventory[this.activeItemIndex].name != "\u672a\u88c5\u5907")
                {
                    this.dialogCode = nextState;
                }
            }
            else if (this.weaponSlots[this.activeItemIndex].label != "\u672a\u88c5\u5907")
            {
                this.dialogCode = nextState;
            }
        }
        // Cancel is checked after fire, so when both are pressed in one frame the cancel state
        // wins.
        if (this.cancelPressed == 1)
        {
            this.listCursor = 0;
            this.dialogCode = cancelState;
        }
    }

    public void equipHero(int heroIndex, int weaponId, int armorId, int headgearId, int accessoryId, int rank)
    {
        // needsEquip is cleared first, so each hero receives its starting kit only once, even if
        // initRoster runs again.
        if (this.heroRoster[heroIndex].needsEquip)
        {
            this.heroRoster[heroIndex].needsEquip = false;
            // A negative id leaves that slot as it was. Each non-negative id places a fresh object
            // built from the template into the slot.
            if (weaponId >= 0)
            {
                this.heroRoster[heroIndex].heroWeapon = new ItemData();
                this.renderer.copyWeapon(this.heroRoster[heroIndex].heroWeapon, this.renderer.weapons[weaponId]);
            }
            if (armorId >= 0)
            {
                this.heroRoster[heroIndex].heroArmor = new Gear();
                copyGear(this.heroRoster[heroIndex].heroArmor, this.renderer.armors[armorId]);
            }
            if (headgearId >= 0)
            {
                this.heroRoster[heroIndex].heroHelmet = new Skill();
                copySkill(this.heroRoster[heroIndex].heroHelmet, this.renderer.helmets[headgearId]);
            }
            if (accessoryId >= 0)
            {
                this.heroRoster[heroIndex].heroAccessory = new Skill();
                copySkill(this.heroRoster[heroIndex].heroAccessory, this.renderer.accessories[accessoryId]);
            }
            // Rank is written to weapon and armor even when their ids were negative, so both must
            // already exist on the hero.
            this.heroRoster[heroIndex].heroWeapon.weaponLevel = rank;
            this.heroRoster[heroIndex].heroArmor.armorLevel = rank;
        }
    }

    public void equipEnemyUnit(int enemyIndex, int weaponId, int armorId, int headgearId, int accessoryId, int rank)
    {
        if (weaponId >= 0)
        {
            this.units[enemyIndex].enemyWeapon = new ItemData();
            this.renderer.copyWeapon(this.units[enemyIndex].enemyWeapon, this.renderer.weapons[weaponId]);
            this.units[enemyIndex].enemyWeapon.weaponLevel = rank;
            this.units[enemyIndex].enemyWeapon.computeTotals();
        }
        if (armorId >= 0)
        {
            this.units[enemyIndex].enemyArmor = new Gear();
            copyGear(this.units[enemyIndex].enemyArmor, this.renderer.armors[armorId]);
            this.units[enemyIndex].enemyArmor.armorLevel = rank;
            this.units[enemyIndex].enemyArmor.computeTotals();
        }
        if (headgearId >= 0)
        {
            this.units[enemyIndex].enemyHelmet = new Skill();
            copySkill(this.units[enemyIndex].enemyHelmet, this.renderer.helmets[headgearId]);
        }
        if (accessoryId >= 0)
        {
            this.units[enemyIndex].enemyAccessory = new Skill();
            copySkill(this.units[enemyIndex].enemyAccessory, this.renderer.accessories[accessoryId]);
        }
    }

    // Equips an enemy with gear picked by party level, scaled by difficulty
    public void equipEnemyUnitByLevel(int enemyIndex, int weaponId, int armorId, int headgearId, int accessoryId, int baseRank)
    {
        // difficulty must be 0, 1 or 2. Any other value leaves tierSize at 0, so the template
        // index divisions below throw ArithmeticException.
        int tierSize = 0;
        if (this.difficulty == 0)
        {
            tierSize = 7;
            // This writes the stagesPerEquipmentLevel field, so the value stays set after this call returns.
            this.stagesPerEquipmentLevel = 2;
        }
        if (this.difficulty == 1)
        {
            tierSize = 6;
            this.stagesPerEquipmentLevel = 2;
        }
        if (this.difficulty == 2)
        {
            tierSize = 6;
            this.stagesPerEquipmentLevel = 1;
        }
        if (weaponId >= 0)
        {
            this.units[enemyIndex].enemyWeapon = new ItemData();
            // Every four slots move by 6 weapon, 2 armor, 2 headgear and 3 accessory templates per
            // tier. For example, level 15 on difficulty 0 gives (15 - 1) / 7 = 2, so the
            // weapon is weaponId + 12, the armor is armorId + 4, the headgear is headgearId + 4
            // and the accessory is accessoryId + 6. The template arrays must reach that far.
            this.renderer.copyWeapon(this.units[enemyIndex].enemyWeapon, this.renderer.weapons[weaponId + (this.level - 1) / tierSize * 6]);
            // Weapon rank rises one step every stagesPerEquipmentLevel party levels. For example, level
            // 15 gives 14 / 2 + baseRank = 7 + baseRank on difficulty 0 or 1, and 14 + baseRank on
            // difficulty 2.
            this.units[enemyIndex].enemyWeapon.weaponLevel = (this.level - 1) / this.stagesPerEquipmentLevel + baseRank;
            this.units[enemyIndex].enemyWeapon.computeTotals();
        }
        if (armorId >= 0)
        {
            this.units[enemyIndex].enemyArmor = new Gear();
            copyGear(this.units[enemyIndex].enemyArmor, this.renderer.armors[armorId + (this.level - 1) / tierSize * 2]);
            // Armor rank is derived from stage, not level, with the same stagesPerEquipmentLevel.
            this.units[enemyIndex].enemyArmor.armorLevel = (this.stageId - 1) / this.stagesPerEquipmentLevel + baseRank;
            this.units[enemyIndex].enemyArmor.computeTotals();
        }
        if (headgearId >= 0)
        {
            this.units[enemyIndex].enemyHelmet = new Skill();
            copySkill(this.units[enemyIndex].enemyHelmet, this.renderer.helmets[headgearId + (this.level - 1) / tierSize * 2]);
        }
        if (accessoryId >= 0)
        {
            this.units[enemyIndex].enemyAccessory = new Skill();
            copySkill(this.units[enemyIndex].enemyAccessory, this.renderer.accessories[accessoryId + (this.level - 1) / tierSize * 3]);
        }
    }

    /**
     * Unlike the other equip methods, this one has no negative-id skip, so all four ids must be
     * valid template indices.
     */
    public void equipMonster(int npcIndex, int weaponId, int armorId, int headgearId, int accessoryId)
    {
        this.enemies[npcIndex].weapon = new ItemData();
        this.renderer.copyWeapon(this.enemies[npcIndex].weapon, this.renderer.weapons[weaponId]);
        this.enemies[npcIndex].armor = new Gear();
        copyGear(this.enemies[npcIndex].armor, this.renderer.armors[armorId]);
        this.enemies[npcIndex].headgear = new Skill();
        copySkill(this.enemies[npcIndex].headgear, this.renderer.helmets[headgearId]);
        this.enemies[npcIndex].accessory = new Skill();
        copySkill(this.enemies[npcIndex].accessory, this.renderer.accessories[accessoryId]);
    }

    public void initRoster()
    {
        // startingClass must be 1, 2 or 3, or roster[0] is not replaced here before it is used below.
        if (this.startingClass == 1)
        {
            this.heroRoster[0] = new Hero(2, "\u9f99\u4e4b\u5b50", this.attackValue, this.leadershipValue, this.intelligenceValue, 2, 1, 1);
        }
        if (this.startingClass == 2)
        {
            this.heroRoster[0] = new Hero(3, "\u9f99\u4e4b\u5b50", this.attackValue, this.leadershipValue, this.intelligenceValue, 3, 2, 1);
        }
        if (this.startingClass == 3)
        {
            this.heroRoster[0] = new Hero(1, "\u9f99\u4e4b\u5b50", this.attackValue, this.leadershipValue, this.intelligenceValue, 1, 3, 1);
        }
        this.heroRoster[0].selected = true;
        // party[0] and roster[0] are the same Hero object, so changes to one show in the other.
        this.partyHeroes[0] = this.heroRoster[0];
        this.targetHeroIndex = 0;
        this.heroRoster[1] = new Hero(4, "\u5218  \u5907", 80, 88, 78, 22, 1, 4);
        this.heroRoster[2] = new Hero(5, "\u5173  \u7fbd", 97, 94, 80, 22, 1, 4);
        this.heroRoster[3] = new Hero(6, "\u5f20  \u98de", 98, 90, 70, 22, 1, 4);
        this.heroRoster[4] = new Hero(7, "\u8d75  \u4e91", 99, 96, 85, 22, 1, 4);
        this.heroRoster[5] = new Hero(200, "\u5f90  \u5eb6", 70, 92, 97, 24, 5, 7);
        this.heroRoster[6] = new Hero(8, "\u8bf8\u845b\u4eae", 60, 97, 100, 18, 3, 7);
        this.heroRoster[7] = new Hero(201, "\u9ec4  \u5fe0", 94, 80, 85, 20, 6, 7);
        this.heroRoster[8] = new Hero(202, "\u9b4f  \u5ef6", 92, 88, 85, 21, 2, 7);
        this.heroRoster[9] = new Hero(203, "\u5e9e  \u7edf", 55, 90, 99, 19, 4, 9);
        this.heroRoster[10] = new Hero(204, "\u5f20  \u82de", 94, 75, 70, 23, 7, 9);
        this.heroRoster[11] = new Hero(205, "\u5173  \u5174", 91, 80, 80, 21, 2, 9);
        this.heroRoster[12] = new Hero(206, "\u9a6c  \u8d85", 98, 80, 70, 23, 7, 9);
        this.heroRoster[13] = new Hero(207, "\u59dc  \u552f", 91, 94, 91, 21, 2, 11);
        // The starting kit depends on party[0].heroClass, which is set by the constructor call
        // chosen above.
        if (this.partyHeroes[0].heroTroopClass == 1)
        {
            equipHero(0, 0, 0, -1, -1, 1);
        }
        if (this.partyHeroes[0].heroTroopClass == 2)
        {
            equipHero(0, 2, 0, -1, -1, 1);
        }
        if (this.partyHeroes[0].heroTroopClass == 3)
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
            this.heroRoster[index].heroRosterIndex = index;
            this.heroRoster[index].hitPoints = this.heroRoster[index].maxHitPoints;
            this.heroRoster[index].heroWeapon.computeTotals();
            this.heroRoster[index].heroArmor.computeTotals();
        }
        initHeroes(this.heroRoster, 14);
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
        for (int slot = 0; slot < this.maxUnits; slot++)
        {
            if (slot / 8 == this.rosterPage - 1)
            {
                int bob;
                // Mid frames drop one pixel lower, except for spriteIds 2, 4 to 7 and 22.
                if (this.heroRoster[slot].heroSpriteIndex != 2 && (this.heroRoster[slot].heroSpriteIndex < 4 || this.heroRoster[slot].heroSpriteIndex > 7) && this.heroRoster[slot].heroSpriteIndex != 22)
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
                    graphics.drawImage(this.frames[this.heroRoster[slot].heroSpriteIndex], 10 + cellWidth * ((slot - (this.rosterPage - 1) * 8) % 4) + this.spriteOffsetX[this.heroRoster[slot].heroSpriteIndex] + spriteInset,
                            top + (slot - (this.rosterPage - 1) * 8) / 4 * cellHeight + this.spriteOffsetY[this.heroRoster[slot].heroSpriteIndex] - 2, 20);
                }
                if (this.animFrame == 3 || this.animFrame == 4)
                {
                    graphics.drawImage(this.tileImages[this.heroRoster[slot].heroSpriteIndex], 10 + cellWidth * ((slot - (this.rosterPage - 1) * 8) % 4) + this.spriteOffsetX[this.heroRoster[slot].heroSpriteIndex] + spriteInset,
                            top + (slot - (this.rosterPage - 1) * 8) / 4 * cellHeight + this.spriteOffsetY[this.heroRoster[slot].heroSpriteIndex] + bob - 2, 20);
                }
                if (this.animFrame == 5 || this.animFrame == 6)
                {
                    // spriteId 23 shows its idle frame in place of a step frame.
                    if (this.heroRoster[slot].heroSpriteIndex != 23)
                    {
                        graphics.drawImage(this.altMoveFrames[this.heroRoster[slot].heroSpriteIndex], 10 + cellWidth * ((slot - (this.rosterPage - 1) * 8) % 4) + this.spriteOffsetX[this.heroRoster[slot].heroSpriteIndex] + spriteInset,
                                top + (slot - (this.rosterPage - 1) * 8) / 4 * cellHeight + this.spriteOffsetY[this.heroRoster[slot].heroSpriteIndex] - 2, 20);
                    }
                    else
                    {
                        graphics.drawImage(this.frames[this.heroRoster[slot].heroSpriteIndex], 10 + cellWidth * ((slot - (this.rosterPage - 1) * 8) % 4) + this.spriteOffsetX[this.heroRoster[slot].heroSpriteIndex] + spriteInset,
                                top + (slot - (this.rosterPage - 1) * 8) / 4 * cellHeight + this.spriteOffsetY[this.heroRoster[slot].heroSpriteIndex] - 2, 20);
                    }
                }
                if (this.animFrame == 7 || this.animFrame == 8)
                {
                    graphics.drawImage(this.tileImages[this.heroRoster[slot].heroSpriteIndex], 10 + cellWidth * ((slot - (this.rosterPage - 1) * 8) % 4) + this.spriteOffsetX[this.heroRoster[slot].heroSpriteIndex] + spriteInset,
                            top + (slot - (this.rosterPage - 1) * 8) / 4 * cellHeight + this.spriteOffsetY[this.heroRoster[slot].heroSpriteIndex] + bob - 2, 20);
                }
                // Red marks heroes that are selected or required, but only in roster states 2000
                // and 3000.
                if (this.dialogCode != 2000 && this.dialogCode != 3000)
                {
                    graphics.setColor(255, 255, 255);
                }
                else if (!this.heroRoster[slot].selected && !this.heroRoster[slot].required)
                {
                    graphics.setColor(255, 255, 255);
                }
                else
                {
                    graphics.setColor(255, 0, 0);
                }
                graphics.drawString(new StringBuffer().append("LV  ").append(this.heroRoster[slot].heroLevel).toString(),
                        5 + cellWidth * ((slot - (this.rosterPage - 1) * 8) % 4) + textInset, top + 35 + (slot - (this.rosterPage - 1) * 8) / 4 * cellHeight, 20);
                graphics.drawString(this.heroRoster[slot].title, 5 + cellWidth * ((slot - (this.rosterPage - 1) * 8) % 4) + textInset - 2,
                        top + 35 + (slot - (this.rosterPage - 1) * 8) / 4 * cellHeight + 18, 20);
            }
        }
        graphics.setColor(255, 55, 10);
        // The next-page label appears while more than 8 heroes remain from this page's start. For
        // example, maxUnits 16 shows it on page 1 (16 > 8) but not on page 2 (8 is not > 8).
        if (this.maxUnits - 8 * (this.rosterPage - 1) > 8)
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
            if (this.gridColumn + this.gridRow * 4 + 1 + (this.rosterPage - 1) * 8 > this.maxUnits)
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
            if ((this.rosterPage - 1) * 8 > this.maxUnits)
            {
                this.rosterPage--;
            }
            System.out.println(new StringBuffer().append("npcCount").append(this.maxUnits).toString());
            // If the new cell lies past the last hero, the move down is undone.
            if (this.gridColumn + this.gridRow * 4 + 1 + (this.rosterPage - 1) * 8 > this.maxUnits)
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
        for (int index = 0; index < this.maxUnits; index++)
        {
            this.heroRoster[index].required = false;
        }
        // The first hero is always required. In stage 2 every hero is required.
        this.heroRoster[0].required = true;
        if (this.stageId == 2)
        {
            for (int index = 0; index < this.maxUnits; index++)
            {
                this.heroRoster[index].required = true;
            }
        }
        if (this.stageId == 3)
        {
            this.heroRoster[4].required = true;
        }
        if (this.stageId == 4 || this.stageId == 12 || this.stageId == 15 || this.stageId == 17 || this.stageId == 19)
        {
            this.heroRoster[6].required = true;
        }
        if (this.stageId == 7)
        {
            this.heroRoster[2].required = true;
        }
    }

    public void resetRequiredHeroes()
    {
        for (int index = 0; index < this.maxUnits; index++)
        {
            this.heroRoster[index].required = false;
        }
        this.heroRoster[0].required = true;
    }

    public void toggleHero()
    {
        collectPartyHeroes();
        // Required heroes cannot be toggled. Deselecting is always allowed. Selecting is capped by
        // sortieLimit (the stage's sortie limit) in state 2000 and in state 3000.
        if (this.firePressed == 1 && !this.heroRoster[this.gridColumn + this.gridRow * 4 + (this.rosterPage - 1) * 8].required)
        {
            if (this.heroRoster[this.gridColumn + this.gridRow * 4 + (this.rosterPage - 1) * 8].selected)
            {
                this.heroRoster[this.gridColumn + this.gridRow * 4 + (this.rosterPage - 1) * 8].selected = false;
            }
            else if (!this.heroRoster[this.gridColumn + this.gridRow * 4 + (this.rosterPage - 1) * 8].selected)
            {
                if (this.dialogCode == 2000 && this.partySize < this.sortieLimit)
                {
                    this.heroRoster[this.gridColumn + this.gridRow * 4 + (this.rosterPage - 1) * 8].selected = !this.heroRoster[this.gridColumn + this.gridRow * 4 + (this.rosterPage - 1) * 8].selected;
                }
                if (this.dialogCode == 3000)
                {
                    // A battle limit below 3 is raised to 5 before the check.
                    if (this.sortieLimit < 3)
                    {
                        this.sortieLimit = 5;
                    }
                    if (this.partySize < this.sortieLimit)
                    {
                        this.heroRoster[this.gridColumn + this.gridRow * 4 + (this.rosterPage - 1) * 8].selected = !this.heroRoster[this.gridColumn + this.gridRow * 4 + (this.rosterPage - 1) * 8].selected;
                    }
                }
            }
        }
    }

    public void selectRosterHero(int state)
    {
        if (this.firePressed == 1)
        {
            // Converts the grid cursor and page to a roster index: column + row * 4 + (page - 1) *
            // 8.
            this.detailIndex = this.gridColumn + this.gridRow * 4 + (this.rosterPage - 1) * 8;
            this.dialogCode = state;
            this.rowCursor = 1;
        }
    }

    public void tickFlash()
    {
        if (this.noticeShown)
        {
            this.flashTimer++;
        }
        // The flash stops after 10 ticks or as soon as cancel is pressed.
        if (this.flashTimer == 10 || this.cancelPressed == 1)
        {
            this.noticeShown = false;
            this.flashTimer = 0;
        }
    }

    public void swapWeapon(int troopClass, ItemData weapon, int heroUnitId)
    {
        if (this.leftPressed == 1)
        {
            this.confirmChoice = 0;
        }
        if (this.rightPressed == 1)
        {
            this.confirmChoice = 1;
        }
        if (this.firePressed == 1)
        {
            if (this.confirmChoice == 0)
            {
                // These three copies exchange the contents of the two weapons through tempWeapon,
                // so tempWeapon must be non-null here.
                this.renderer.copyWeapon(this.tempWeapon, weapon);
                this.renderer.copyWeapon(weapon, this.weaponSlots[this.activeItemIndex]);
                this.renderer.copyWeapon(this.weaponSlots[this.activeItemIndex], this.tempWeapon);
                compactWeapons();
                // Entries are refreshed up to the first entry whose name is that literal, or until
                // 50 entries.
                for (int index = 0; index < 50 && this.weaponSlots[index].label != "\u672a\u88c5\u5907"; index++)
                {
                    refreshWeaponUsable(index, troopClass, heroUnitId);
                }
            }
            // The second choice performs no change.
            if (this.confirmChoice == 1) {}
        }
    }

    public void swapArmor(int troopClass, Gear armor, int heroUnitId)
    {
        if (this.leftPressed == 1)
        {
            this.confirmChoice = 0;
        }
        if (this.rightPressed == 1)
        {
            this.confirmChoice = 1;
        }
        if (this.firePressed == 1 && this.confirmChoice == 0)
        {
            // This swap uses the same three-way exchange through tempArmor as swapWeapon.
            copyGear(this.tempArmor, armor);
            copyGear(armor, this.armorInventory[this.activeItemIndex]);
            copyGear(this.armorInventory[this.activeItemIndex], this.tempArmor);
            compactArmorSlots();
            for (int index = 0; index < 50 && this.armorInventory[index].name != "\u672a\u88c5\u5907"; index++)
            {
                refreshArmorUsable(index, troopClass, heroUnitId);
            }
        }
    }

	int depth=0;

	/**
	 * Up and Down choose confirmChoice 0 or 1, and Right commits the swap only while confirmChoice is 0.
	 */
	public void swapHelmet(int troopClass, int heroUnitId,Skill helmet)
	{
		if(leftPressed==1)
		{
			confirmChoice=0;
		}
		if(rightPressed==1)
		{
			confirmChoice=1;
		}
		if((firePressed==1)&&(confirmChoice==0))
		{
			// tempHelmet is scratch space. The three copies exchange the state of helmet with the
			// selected list entry.
			copySkill(tempHelmet, helmet);
			copySkill(helmet,helmetInventory[activeItemIndex]);
			copySkill(helmetInventory[activeItemIndex], tempHelmet);
		
			// Compacting must run before the loop, because the loop stops at the first empty slot.
			// A gap left by the swap would hide every entry after it.
			compactHelmetSlots();

			// stop at the first empty ("未装备") slot
			for (int i = 0; i < capacity && helmetInventory[i].name!="未装备"; i++)
			{
				refreshHelmetUsable(i, troopClass,heroUnitId); 
			}
		}

	}
	
	/**
	 * The parameter order is (heroTroopClass, skill, unitId), which differs from swapHelmet's (heroTroopClass, unitId,
	 * skill). Check the order when passing arguments.
	 */
	public void swapAccessory(int troopClass, Skill accessory,int heroUnitId)
	{
		if(leftPressed==1)
		{
			confirmChoice=0;
		}
		if(rightPressed==1)
		{
			confirmChoice=1;
		}
		if((firePressed==1)&&(confirmChoice==0))
		{
			copySkill(tempAccessory, accessory);
			copySkill(accessory,accessoryInventory[activeItemIndex]);
			copySkill(accessoryInventory[activeItemIndex], tempAccessory);

			compactAccessorySlots();
			for (int i = 0; i < capacity && accessoryInventory[i].name!="未装备"; i++)
			{
				refreshAccessoryUsable(i, troopClass,heroUnitId); 
			}
		}

	}

	
	/**
	 * Selecting row slotRow opens dialog equippedDialogCode when the slot holds an item, otherwise dialog emptyDialogCode with
	 * rowCursor reset. Variants B to D differ only in the slot read.
	 */
	public void selectWeaponSlot(int slotRow,int equippedDialogCode,int emptyDialogCode)
	{
		if(rowCursor==slotRow)
		{
			if(heroRoster[detailIndex].heroWeapon.label!="未装备")
			this.dialogCode=equippedDialogCode;
			else
			{
				this.dialogCode=emptyDialogCode;
				rowCursor=0;
			}
			noticeShown=true;
		}
	}
	
public void selectArmorSlot(int slotRow,int equippedDialogCode,int emptyDialogCode)
{
	
	if(rowCursor==slotRow)
	{
		if(heroRoster[detailIndex].heroArmor.name!="未装备")
		this.dialogCode=equippedDialogCode;
		else
		{
			this.dialogCode=emptyDialogCode;
			rowCursor=0;
			
		}
		noticeShown=true;
	}
	
}

public void selectHelmetSlot(int slotRow,int equippedDialogCode,int emptyDialogCode)
{
	if(rowCursor==slotRow)
	{
		if(heroRoster[detailIndex].heroHelmet.name!="未装备")
		
			this.dialogCode=equippedDialogCode;
			
		else
		{
			this.dialogCode=emptyDialogCode;
			rowCursor=0;
		}

		noticeShown=true;
	}
	
}

public void selectAccessorySlot(int slotRow,int equippedDialogCode,int emptyDialogCode)
{
	if(rowCursor==slotRow)
	{
		if(heroRoster[detailIndex].heroAccessory.name!="未装备")
		
			this.dialogCode=equippedDialogCode;
			
		else
		{
			this.dialogCode=emptyDialogCode;
			rowCursor=0;
		}

		noticeShown=true;
		
	}
	
}


	/**
	 * Right is handled after Left, so when both are pressed, Right's dialog and indices win.
	 */
	public void handleFireOrCancel(int cancelDialogCode,int fireDialogCode)
	{

		if(cancelPressed==1)
		{
			this.dialogCode=cancelDialogCode;
			rowCursor=1;
			
		}
		if(firePressed==1)
		{
			this.dialogCode=fireDialogCode;
			rowCursor=0;
			
			pageIndex=1;
			noticeShown=true;
		}
	}

	
/**
 * A pending noticeShown (the hint shown over the list) is counted down by tickFlash on entry. A
 * Right press here sets noticeShown, so the count starts on a later call, not this one.
 */
public void pickEquipmentFromList(int nextState,int cancelState,int itemCount)
{
	
	if(noticeShown)
	{
		tickFlash();
		
	}
	if(cancelPressed==1)
	{
		rowCursor=1;
	
	}
	handleListSelection(nextState,cancelState, 0, 4,itemCount);
	if(firePressed==1)
	{
		noticeShown=true;
	}
	
}
	
	/**
	 * Dialog codes 11111 and 21111 route the heroWeapon and heroArmor slots through swapWeapon and
	 * swapArmor, code 41111 routes the heroAccessory slot through swapAccessory and accessoryInventory, and code 31111
	 * routes the heroHelmet slot through swapHelmet and helmetInventory. The equip call runs first, so Up or Down pressed in the same frame already
	 * changes confirmChoice before Right is read.
	 */
	public void confirmEquipSwap(int acceptDialogCode,int declineDialogCode)
	{
		if(this.dialogCode==11111)
		{
			swapWeapon(heroRoster[detailIndex].heroTroopClass,heroRoster[detailIndex].heroWeapon,heroRoster[detailIndex].unitId);
		}
		if(this.dialogCode==21111)
		{
			swapArmor(heroRoster[detailIndex].heroTroopClass,heroRoster[detailIndex].heroArmor,heroRoster[detailIndex].unitId);
		}
		if(this.dialogCode==31111)
		{
			swapHelmet(heroRoster[detailIndex].heroTroopClass,heroRoster[detailIndex].unitId,heroRoster[detailIndex].heroHelmet);
		}
		if(this.dialogCode==41111)
		{
			swapAccessory(heroRoster[detailIndex].heroTroopClass,heroRoster[detailIndex].heroAccessory,heroRoster[detailIndex].unitId);
		}

	
		
		if(firePressed==1)
		{
			if(confirmChoice==0)
			{
				rowCursor=1;
				this.dialogCode=acceptDialogCode;
				
			}
			if(confirmChoice==1)
			{
				rowCursor=1;
				this.dialogCode=declineDialogCode;
				
			}
			
		}
	
	}
	


	/**
	 * The panel is widened by one wide glyph as padding and starts 3 pixels above the text top.
	 * Anchor 20 is TOP|LEFT.
	 */
	public void drawFundsLabel(Graphics g,int x,int y)
	{
		
		
		renderer.fillPanel(g, x, y-3, font.stringWidth("资金  "+funds)+font.stringWidth("我"), 20);

		renderer.drawFrame(g, x, y-3, font.stringWidth("资金  "+funds)+font.stringWidth("我"), 20);

		g.setColor(255, 219, 162);
		g.drawString("资金  "+funds, x+2, y, 20);
	}
	


	/**
	 * bottomOffset is measured up from the bottom of the screen. The clip is reset first so an earlier clip
	 * cannot cut the tag.
	 */
	public void drawSoftKeyLabel(Graphics g,int x,int bottomOffset,String label)
	{

		g.setClip(0, 0, screenWidth, screenHeight);
		renderer.fillPanel(g, x-3, screenHeight-bottomOffset, font.stringWidth(label)+6, 20);

		renderer.drawFrame(g, x-3, screenHeight-bottomOffset, font.stringWidth(label)+6, 20);
		g.setColor(255, 219, 162);
		g.drawString(label, x, screenHeight-bottomOffset+2, 20);
	}
	


	

	/**
	 * Rebuilds the active list from roster entries flagged lame or hidden, keeping roster order.
	 * Slots past partySize keep their old references.
	 */
	public void collectPartyHeroes()
	{
		partySize=0;
		for (int i = 0; i < maxUnits; i++)
		{
			if (heroRoster[i].selected||heroRoster[i].required)
			{
				partyHeroes[partySize] = heroRoster[i];
				partySize++;
				
			}
		}
	}
	

	
	/**
	 * Same as startBattle, except that roundNumber is kept. The cursor uses the same gridY+1 row offset
	 * as the goal-cell checks.
	 */
	public void resetBattleState()
	{
		actionState=0;
		startDialogCode=0;
		stageEvent=true;
		depth=0;

		
		for (int i = 0; i < maxUnits; i++)
		{
			heroRoster[i].canAct=true;
		}
		cursorCol=heroRoster[0].gridX;
		cursorRow=heroRoster[0].gridY+1;


	}
	
	
	public void startBattle()
	{
		roundNumber=1;
		actionState=0;
		startDialogCode=0;
		stageEvent=true;
		depth=0;

		
		for (int i = 0; i < maxUnits; i++)
		{
			heroRoster[i].canAct=true;
		}
		cursorCol=heroRoster[0].gridX;
		cursorRow=heroRoster[0].gridY+1;


	

	}
	
	/**
	 * Stages 1, 2 and 11 read the active list (partyHeroes), while stages 3, 7 and 10 read fixed
	 * roster slots. The goal cells tested here are the ones markGoalCells marks as goalCell.
	 */
	public void checkStageObjectives()
	{

		if(stageId==1&&cells[partyHeroes[0].gridY+1][partyHeroes[0].gridX].goalCell)
		{
			stageEvent = true;
		}
		
		if(stageId==2)
		{
			if(cells[partyHeroes[1].gridY+1][partyHeroes[1].gridX].goalCell)
			{
				stageEvent = true;
			}
			checkEnemyUnitsDefeated(5);
		}
		
		if(stageId==3)
		{
			if(cells[heroRoster[4].gridY+1][heroRoster[4].gridX].goalCell)
			{
				stageEvent = true;
			}
			checkEnemyUnitsDefeated(8);
		}
		
		// markGoalCells marks this goal only when scriptStep is above 8.
		if(stageId==10&&scriptStep>9&&cells[heroRoster[0].gridY+1][heroRoster[0].gridX].goalCell)
		{
			stageEvent = true;
		}
		
		if(stageId==4)
		{
			checkEnemyUnitsDefeated(5);
		}
		
		if(stageId==5)
		{
			checkNamedEnemyUnitDefeated("曹  操",3);
			
		}
		
		if(stageId==6)
		{
			checkNamedEnemyUnitDefeated("曹  操",2);
			
		}
		
		if(stageId==7)
		{
			if(cells[heroRoster[2].gridY+1][heroRoster[2].gridX].goalCell)
			{
				stageEvent = true;
			}
			checkEnemyUnitsDefeated(5);
			
		}
		
		if(stageId==8)
		{
				checkEnemyUnitsDefeated(4);
			
		}
		
		if(stageId==9)
		{
			checkNamedEnemyUnitDefeated("张  辽",1);
			
		}

		if(stageId==11)
		{
			if(cells[partyHeroes[0].gridY+1][partyHeroes[0].gridX].goalCell)
			{
				stageEvent = true;
			}
			checkEnemyUnitsDefeated(2);
			
		}
		
		
		if(stageId==12)
		{
			checkNamedMonsterDefeated("朱  雀",6);
			
		}
		
		if(stageId==13||stageId==16)
		{
			checkNamedEnemyUnitDefeated("张  辽",4);
		}
		
		if(stageId==14)
		{
			checkEnemyUnitsDefeated(6);
		}
		
		if(stageId==15)
		{
			checkNamedMonsterDefeated("玄  武",6);
		}
		
		if(stageId==17)
		{
			checkNamedMonsterDefeated("白  虎",4);
		}
		
		if(stageId==18)
		{
			checkNamedEnemyUnitDefeated("张  辽",5);
		}
		
		if(stageId==19)
		{
			checkNamedMonsterDefeated("青  龙",4);
		}
		
		if(stageId==20)
		{
			checkNamedEnemyUnitDefeated("地狱吕布",4);
		}
		
		if(stageId==21)
		{
			checkNamedEnemyUnitDefeated("曹  操",5);
		}
		
		if(stageId==22)
		{
			checkNamedEnemyUnitDefeated("左  慈",3);
		}
		
		// Exploration stages 100 to 102 end when the first soldier's level reaches 0.
		if((stageId==100||stageId==101||stageId==102)&&enemies[0].unitId==0)
		{
			stageEvent = true;
		}
		

		
	}
	

	public void checkStageConditions()
	{

		
		if(stageId==3)
		{
			for (int i = 0; i < partySize; i++)
			{
				
				if (partyHeroes[i].gridX>8&&scriptStep==5) 
					stageEvent = true;
				
			}
			
			if(scriptStep==6)
		{
			stageEvent = true;
		}
		}
		
		if(stageId==5)
		{
			for (int i = 0; i < partySize; i++)
			{
				
				// The bounds are exclusive, so the region is gridX 8..19 and gridY 1..7.
				if (partyHeroes[i].gridX>7&&partyHeroes[i].gridX<20&&partyHeroes[i].gridY>0&&partyHeroes[i].gridY<8&&scriptStep==2) 
				{
					stageEvent = true;
					break;
				}
			}
		}
		
		if(stageId==10)
		{
			for (int i = 0; i < partySize; i++)
			{
				
				// The region is gridX 9..17 and gridY 3..10.
				if (partyHeroes[i].gridX>8&&partyHeroes[i].gridX<18&&partyHeroes[i].gridY>2&&partyHeroes[i].gridY<11&&scriptStep==2) 
				{
					stageEvent = true;
					break;
				}
			}
			
			for (int i = 0; i < unitNum; i++)
			{
				
				if ((units[i].name=="张  辽"||units[i].name=="王  双")&&units[i].enemyCode==0&&scriptStep==3) 
				{
					stageEvent = true;
					break;
				}
			}
			
			if(scriptStep==5)
			{
				stageEvent = true;
			}
		}
		
		if(stageId==4)
		{

		}
		
	if (stageId==12)
	{

		for (int i = 0; i < partySize; i++)
		{
			// This matches any active hero in row 12 or above.
			if (partyHeroes[i].gridY<13&&scriptStep==2)
			{
				stageEvent = true;
				break;
			}
		}
	}
	
	if (stageId==15)
	{
		for (int i = 0; i < partySize; i++)
		{
			if (partyHeroes[i].gridY<13&&scriptStep==2)
			{
				stageEvent = true;
				break;
			}
		}
	}
	
	if (stageId==17||stageId==19)
	{
		for (int i = 0; i < partySize; i++)
		{
			if (partyHeroes[i].gridY<13&&scriptStep==2)
			{
				stageEvent = true;
				break;
			}
		}
	}
		
	
	if (stageId==14)
	{
		
		if(roundNumber==6&&scriptStep==2&&actionState==101)
		{
			stageEvent = true;
		}
		
		if(scriptStep==3)
		{
			stageEvent = true;
		}
	}


	
	
	}
	
	

	/**
	 * Each failing check overwrites msg, so when several hold, the last one's message is shown. A
	 * limit of 35 ends the stage once roundNumber reaches 36.
	 */
	public void checkDefeat()
	{
		
		if(roundNumber>roundLimit)
		{
			msg="超过最大回合数";
			actionState=-6;
			
		}
		checkHeroFallen(0);
		
		if(stageId==2)
		{
			checkHeroFallen(1);
		}
		
		if(stageId==3)
		{
			checkHeroFallen(4);
		}
	if(stageId==4||stageId==12||stageId==15||stageId==17||stageId==19)
	{
		checkHeroFallen(6);
	}

	if (stageId==7)
	{
		checkHeroFallen(2);
	}
		

			
	}
	

	/**
	 * The index is into the full roster heroRoster, not the active list. A unitId of 0 counts as
	 * fallen.
	 */
	public void checkHeroFallen(int i)
	{
		if(heroRoster[i].unitId==0)
		{
			msg=""+heroRoster[i].title+"阵亡";
			actionState=-6;
		}
		
	}
	
	/**
	 * Level 0 counts as defeated. When monsterNum is 0, the stage event fires at once.
	 */
	public void checkMonstersDefeated()
	{
		int aliveMonsterCount=0;
		for (int i = 0; i < monsterNum; i++)
		{
			
			if (enemies[i].unitId!=0)
			{
				aliveMonsterCount++;
			}
		}

		if (aliveMonsterCount==0)
		{
			stageEvent = true;
		}
	}
	
/**
 * Counts officers with a nonzero enemyCode, excluding unitId 34. With unitNum at 0 the count is 0
 * and the event fires immediately.
 */
public void checkEnemyUnitsDefeated(int nextScriptStep)
	{
		int enemyNum=0;
		for (int i = 0; i < unitNum; i++)
		{
			
			if (units[i].enemySpriteIndex!=34&&units[i].enemyCode!=0)
			{
				enemyNum++;
			}
		}
		if (enemyNum==0)
		{
			stageEvent = true;
			this.scriptStep=nextScriptStep;
		}
	}
	
	public void checkNamedEnemyUnitDefeated(String unitName,int nextScriptStep)
	{
		for (int i = 0; i < unitNum; i++)
		{
			
			if (units[i].name==unitName&&units[i].enemyCode==0)
			{
				stageEvent = true;
				this.scriptStep=nextScriptStep;
			}
		}
	}
	
	public void checkNamedMonsterDefeated(String monsterName,int nextScriptStep)
	{
		for (int i = 0; i < monsterNum; i++)
		{
			
			if (enemies[i].name==monsterName&&enemies[i].unitId==0)
			{
				stageEvent = true;
				this.scriptStep=nextScriptStep;
			}
		}
	}


	/**
	 * Every cell is cleared first, so no goal from an earlier stage survives. The grid is indexed
	 * [row][column], and goalX/goalY give the column and row of the first goal cell.
	 */
	public void markGoalCells()
	{

		for (int y = 0; y < mapRows; y++)
		{
			for (int x = 0; x < colCount; x++)
			{
				cells[y][x].goalCell = false;
			}
		}

		// mark the goal cells of the current stage
		if (stageId == 1)
		{
			showGoal=true;
			// Stage 1 marks the ring of cells in columns 12 to 14 and rows 1 to 3. The centre cell
			// [2][13] is left unmarked.
			cells[1][12].goalCell = true;
			cells[2][12].goalCell = true;
			cells[3][12].goalCell = true;
			cells[1][13].goalCell = true;
			cells[3][13].goalCell = true;
			cells[1][14].goalCell = true;
			cells[2][14].goalCell = true;
			cells[3][14].goalCell = true;
			goalX=12;
			goalY=1;
		}


		if (stageId == 2)
		{
			showGoal=true;
			cells[14][19].goalCell = true;
			goalX=19;
			goalY=14;
		}

		if (stageId == 3)
		{
			showGoal=true;
			cells[13][19].goalCell = true;
			goalX=19;
			goalY=13;
		}
		

		if (stageId == 7)
		{
			showGoal=true;
			cells[13][0].goalCell = true;
			cells[14][0].goalCell = true;
			goalX=0;
			goalY=13;
		}
		
		if (stageId == 10&&scriptStep>8)
		{
			showGoal=true;
			cells[13][19].goalCell = true;
			goalX=19;
			goalY=13;
		}
		
		if (stageId == 11)
		{
			showGoal=true;
			cells[14][22].goalCell = true;
			goalX=22;
			goalY=14;
		}

		// Stages 1 to 3 keep showGoal true. From stage 4 on, only stages 7, 11 and stage 10 with
		// scriptStep past 8 show a goal.
		if (stageId >= 4&&stageId!=7&&(stageId!=10||scriptStep<=8)&&stageId!=11)
		{
			showGoal=false;
		}

		if (stageId==100||stageId==101||stageId==102)
		{
			showGoal=false;
		}
	}

	public void drawGoalCells(Graphics g)
	{

		// The colour alternates every three frames: frames 0 to 2 are yellow and frames 3 to 5 are
		// green.
		if (stateTimer%6 < 3)
		{
			g.setColor(200, 200, 0);
		} else
		{
			g.setColor(0, 200, 0);
		}

		for (int y = 0; y < mapRows; y++)
		{

			for (int x = 0; x < colCount; x++)
			{
				if (cells[y][x].goalCell)
				{
					// For example, tile column 12 with tileSize 22 and cameraX 100 is drawn at x=164.
					g.fillRect(x * tileSize - cameraX, y
							* tileSize - cameraY,
							tileSize, tileSize);

				}
			}
		}
	}
	
	
/**
 * Normal stages index victoryConditions from 1, so stage 1 reads entry 0. Exploration stages index
 * from 100, so stage 100 reads entry 0. On a 240-wide screen the 154-wide panel sits at x=43 and
 * the 136-wide text at x=52.
 */
public void drawVictoryConditions(Graphics g)
{

this.setText("", 100);

if(stageId<100)
{
	if(stageId==10&&scriptStep==10)
	{
		this.setText(stageScript.specialObjective, 136);
	}
	else
		this.setText(stageScript.victoryConditions[stageId-1], 136);
}
else
{
	this.setText(stageScript.exploreObjectives[stageId-100], 136);
}

renderer.fillPanel(g, (screenWidth-154)/2, 47, 154 , lineHeight*7+4);
renderer.drawFrame(g, (screenWidth-154)/2, 47, 154, lineHeight*7+4);
g.setColor(255, 219, 162);

this.drawTextLines(g, (screenWidth-136)/2, 47+4);

// The round counter goes on text row 6, the last of the seven rows.
g.drawString("回合数："+roundNumber+"/"+roundLimit, (screenWidth-136)/2, 47+4+6*lineHeight, 20);
}



/**
 * Only level values 1 to 22 are handled; any other value keeps the previous settings.
 * maxUnits bounds the loops over heroRoster, so the roster must have at least that many
 * entries.
 */
public void applyStageConfig()
{
	if(level==1)
	{
		roundLimit=35;
		maxUnits=1;
		sortieLimit=1;
	}
	
	if(level==2)
	{
		roundLimit=35;
		maxUnits=5;
		sortieLimit=5;
	}
	
	if(level==3)
	{
		roundLimit=30;
		maxUnits=5;
		sortieLimit=2;
	}

	

	if(level==4)
	{
		roundLimit=25;
		maxUnits=9;
		sortieLimit=8;
	}
	
	if(level==5)
	{
		roundLimit=35;
		maxUnits=9;
		sortieLimit=8;
	}
	
	if(level==6)
	{
		roundLimit=35;
		maxUnits=13;
		sortieLimit=8;
	}
	
	if(level==7)
	{
		roundLimit=35;
		maxUnits=13;
		sortieLimit=2;
	}
	
	if(level==8)
	{
		roundLimit=35;
		maxUnits=13;
		sortieLimit=8;
	}
	
	if(level==9)
	{
		roundLimit=35;
		maxUnits=14;
		sortieLimit=8;
	}
	
	if(level==10)
	{
		roundLimit=40;
		maxUnits=14;
		sortieLimit=8;
	}
	
	if(level==11)
	{
		roundLimit=30;
		maxUnits=14;
		sortieLimit=5;
	}
	
	if(level==12)
	{
		roundLimit=25;
		maxUnits=14;
		sortieLimit=8;
	}
	
	if(level==13)
	{
		roundLimit=35;
		maxUnits=14;
		sortieLimit=8;
	}
	
	if(level==14)
	{
		roundLimit=35;
		maxUnits=14;
		sortieLimit=8;
	}
	
	if(level==15)
	{
		roundLimit=25;
		maxUnits=14;
		sortieLimit=8;
	}
	
	if(level==16)
	{
		roundLimit=35;
		maxUnits=14;
		sortieLimit=8;
	}
	
	if(level==17)
	{
		roundLimit=25;
		maxUnits=14;
		sortieLimit=8;
	}
	
	if(level==18)
	{
		roundLimit=35;
		maxUnits=14;
		sortieLimit=8;
	}
	
	if(level==19)
	{
		roundLimit=25;
		maxUnits=14;
		sortieLimit=8;
	}
	
	if(level==20)
	{
		roundLimit=30;
		maxUnits=14;
		sortieLimit=8;
	}
	
	if(level==21)
	{
		roundLimit=40;
		maxUnits=14;
		sortieLimit=8;
	}

	if(level==22)
	{
		roundLimit=99;
		maxUnits=14;
		sortieLimit=8;
	}
}

	
	public void initStage()
	{


		releaseTopImages();
		battleState=1;
		nextScreenMode=MODE_PLAY;
		transitionStage=3;
		scriptStep=0;
		applyStageConfig();

		stageScript.loadStage();
		
		refreshStage();

	    markGoalCells();
		placeCursors();	
		spawnUnits();
		
		for (int i=0;i<partySize;i++)
		{
			partyHeroes[i].heroDistanceGrid=new byte[gridSize][gridSize];
			
		}
		
		
		for (int i = 0; i < unitNum; i++)
		{
			units[i].enemyDistanceGrid=new byte[gridSize][gridSize];
			
		}
		
		// These stages start every officer at enemyCode 0. In stages 15, 17 and 19, soldiers with the
		// listed heads also start at level 0, which the soldier checks treat as already defeated.
		if(stageId==12)
		for (int i = 0; i < unitNum; i++)
		{
			units[i].enemyCode=0;
			
		}
		
		if(stageId==15)
		{
			for (int i = 0; i < unitNum; i++)
			{
				units[i].enemyCode=0;
				
			}	
			for (int i = 0; i < monsterNum; i++)
			{
				if(enemies[i].name=="朱  雀")
				{
					enemies[i].unitId=0;
				}
			}	
		}
		
		if(stageId==17)
		{
			for (int i = 0; i < unitNum; i++)
			{
				units[i].enemyCode=0;
				
			}	
			for (int i = 0; i < monsterNum; i++)
			{
				if(enemies[i].name=="朱  雀"||enemies[i].name=="玄  武")
				{
					enemies[i].unitId=0;
				}
			}	
		}
		
		if(stageId==19)
		{
			for (int i = 0; i < unitNum; i++)
			{
				units[i].enemyCode=0;
				
			}	
			for (int i = 0; i < monsterNum; i++)
			{
				if(enemies[i].name=="朱  雀"||enemies[i].name=="玄  武"||enemies[i].name=="白  虎")
				{
					enemies[i].unitId=0;
				}
			}	
		}

		for (int i = 0; i < unitNum; i++)
		{
			initUnitStats(i);
			equipEnemyUnitByCode(i);
			initEnemyUnitLevel(i);
		}
		
		

		// The count is fixed at 14 whatever maxUnits is, so heroRoster needs at least 14
		// entries. hitPoints and power take their starting values from maxHitPoints and maxMagicPoints.
		initHeroes(heroRoster, 14);

        for(int i=0;i<14;i++)
        {
        	computeRosterMaxHpMp(i);
        	heroRoster[i].hitPoints=heroRoster[i].maxHitPoints;
        	heroRoster[i].mp=heroRoster[i].maxMagicPoints;
        }
	
		// This must run after units are placed, since it reads their positions.
		updateUnitSides();

		startBattle();
		// The save runs after startBattle, so it stores the freshly reset state.
		if(hasExtra)
		saveFullState();
		raisePartyLevelsOnStageThree();
		if(stageId==22)
		{
			for (int i = 0; i < monsterNum; i++)
			{
				enemies[i].unitIdx=1;
			}
		}
		
	}

	
	public void loadSelectedSaveSlot()
	{
		loadSaveSlot();
		if ((battleState == 1&&(stageId==readyStage||savedAction==3000||savedAction==2000))||screenMode==MODE_SAVE_SLOTS)
		{
			resumeSavedBattle();
		}
	}


	public void resumeSavedBattle()
	{

		loadFullState();
		stageEvent = false;
		for (int i = 0; i < partySize; i++)
		{

		}
		if(recordFound)
		markGoalCells();
		actionState = 0;
		cursorCol = heroRoster[0].gridX;
		cursorRow = heroRoster[0].gridY+1;

	}


	/**
	 * An officer whose tileX equals hero 0's gridX keeps its previous facing. With colCount 24, heroes
	 * in columns 0 to 11 get facing 1.
	 */
	public void updateUnitSides()
	{
		//如果hero x坐标大于monster则 monster gen为 1,小于则为 0
		for (int i = 0; i < unitNum; i++)
		{
			if (units[i].tileX > partyHeroes[0].gridX)
			{
				units[i].facing = 0;
			}
			if (units[i].tileX < partyHeroes[0].gridX)
			{
				units[i].facing = 1;
			}
		}

		for (int i = 0; i < partySize; i++)
		{
			if (partyHeroes[i].gridX < colCount/2)
			{
				partyHeroes[i].facing = 1;
			} else
			{
				partyHeroes[i].facing=0;
			}
		}
	}


		
	public void paintHud(Graphics g)
	{

	}
	
	
	/**
	 * Thresholds use integer division: with monsterMaxHitPoints 301, stages 100 and 101 trigger at hp 150 or
	 * less, and stage 102 at hp 200 or less.
	 */
	public void checkBossLowHealthEvent()
	{

		
		if(stageId==100&&enemies[0].monsterHitPoints<=enemies[0].monsterMaxHitPoints/2&&scriptStep==2)
		{
			stageEvent = true;
			enemies[0].zoom=2;
			enemies[0].monsterAttackPerLevel=enemies[0].monsterAttackPerLevel+3;
			enemies[0].monsterDefensePerLevel=enemies[0].monsterDefensePerLevel+1;
			enemies[0].monsterMagicAttackPerLevel=enemies[0].monsterMagicAttackPerLevel+3;
			enemies[0].monsterMagicDefensePerLevel=enemies[0].monsterMagicDefensePerLevel+1;

		}
		
		if(stageId==101&&enemies[0].monsterHitPoints<=enemies[0].monsterMaxHitPoints/2&&scriptStep==2)
		{
			stageEvent = true;
			enemies[0].zoom=2;

		}
		
		if(stageId==102&&enemies[0].monsterHitPoints<=enemies[0].monsterMaxHitPoints*2/3&&scriptStep==2)
		{
			stageEvent = true;
			enemies[0].zoom=2;

		}
	}

	/**
	 * Each hit adds the damage plus a heroThreatBonusPercent bonus to this hero's tally on the soldier,
	 * but hp loses only the raw damage. For example, damage 40 with heroThreatBonusPercent 25 adds 40+10=50 to
	 * the tally and takes 40 hp. Integer division drops fractions. The index i reads both
	 * monsterDamage (10 entries) and nearbyMonsterIndices, so it must stay below 10.
	 */
	public void applyDamageToMonster(int i)
	{

		 enemies[nearbyMonsterIndices[i]].monsterThreatByHero[activeUnit] += monsterDamage[i]
					+ monsterDamage[i] * partyHeroes[activeUnit].heroThreatBonusPercent / 100;
			enemies[nearbyMonsterIndices[i]].monsterHitPoints -= monsterDamage[i];
			if ( enemies[nearbyMonsterIndices[i]].monsterHitPoints <= 0)
			{
				// The tally is credited before hp is clamped to 0, so an overkill still counts
				// toward the tally.
				accumulateHeroBarMonster(activeUnit, nearbyMonsterIndices[i]);
				enemies[nearbyMonsterIndices[i]].monsterHitPoints = 0;
				removalBlinkTimer = 0;
				hasKills = true;
				enemies[nearbyMonsterIndices[i]].monsterDefeated=true;
				lastKilled = nearbyMonsterIndices[i];
			}
	}

// This section of the BattleCanvas class holds the tile-reachability and targeting
// logic: it marks reachable cells, fills per-unit and per-block distance grids, and
// collects and orders candidate targets. Members declared in other sections and used here:
//   void collectEnemyUnitsInRange(int maxDist, int col, int row)
//   void markTerrainBlocked()
//   void expandReach(int maxDist, int depth, int col, int row, int startCol, int startRow)
    // Collects living heroes whose Manhattan distance to the cell is at most range.
    public void collectHeroesInRange(int range, int col, int row) {
        nearbyHeroCount = 0;
        for (int k = 0; k < partySize; k++) {
            // The two +1 terms cancel, so row is compared with gridY in unit coordinates, not in
            // cell rows.
            if (partyHeroes[k].unitId > 0
                    && Math.abs(partyHeroes[k].gridY + 1 - (row + 1)) + Math.abs(partyHeroes[k].gridX - col) <= range) {
                nearbyHeroIndices[nearbyHeroCount] = k;
                nearbyHeroCount++;
            }
        }
    }

    // Collects living heroes whose Manhattan distance to the cell is exactly dist.
    public void collectHeroesAtDistance(int dist, int col, int row) {
        nearbyHeroCount = 0;
        for (int k = 0; k < partySize; k++) {
            if (partyHeroes[k].unitId > 0
                    && Math.abs(partyHeroes[k].gridY + 1 - (row + 1)) + Math.abs(partyHeroes[k].gridX - col) == dist) {
                nearbyHeroIndices[nearbyHeroCount] = k;
                nearbyHeroCount++;
            }
        }
    }

    // Collects living enemies whose Manhattan distance to the cell is at most range.
    public void collectMonstersInRange(int range, int col, int row) {
        nearbyMonsterCount = 0;
        for (int k = 0; k < monsterNum; k++) {
            if (enemies[k].unitId > 0
                    && Math.abs(enemies[k].tileY + 1 - (row + 1)) + Math.abs(enemies[k].tileX - col) <= range) {
                nearbyMonsterIndices[nearbyMonsterCount] = k;
                nearbyMonsterCount++;
            }
        }
    }

    // Collects living enemies whose Manhattan distance to the cell is exactly dist.
    public void collectMonstersAtDistance(int dist, int col, int row) {
        nearbyMonsterCount = 0;
        for (int k = 0; k < monsterNum; k++) {
            if (enemies[k].unitId > 0
                    && Math.abs(enemies[k].tileY + 1 - (row + 1)) + Math.abs(enemies[k].tileX - col) == dist) {
                nearbyMonsterIndices[nearbyMonsterCount] = k;
                nearbyMonsterCount++;
            }
        }
    }

    /**
     * Resets every cell, marks the cells around nearby blockers and enemies, walks out maxDist
     * steps from the start, then removes occupied and forbidden terrain cells.
     */
    public void computeReachableTiles(int maxDist, int startCol, int startRow) {
        int i, j;

        int a = 0;
        int b = 0;

        for (i = 0; i < mapRows; i++)
            for (j = 0; j < colCount; j++) {
                cells[i][j].inMoveRange = false;
                cells[i][j].walkable = false;
                cells[i][j].nearOpponent = false;
                cells[i][j].terrainBlocked = false;
                cells[i][j].searchVisited = false;
                cells[i][j].searchExpanded = false;
                cells[i][j].occupiedByUnit = false;
                cells[i][j].stepCount = 0;
            }

        // These distance checks take startRow in unit coordinates, while expandReach below is
        // given startRow + 1, which is the cell row.
        collectHeroesInRange(maxDist, startCol, startRow);
        collectEnemyUnitsInRange(maxDist, startCol, startRow);

        for (i = 0; i < nearbyEnemyUnitCount; i++) {
            if (units[nearbyEnemyUnitIndices[i]].enemyCode <= 0)
                continue;

            // Units are drawn in cell row tileY + 1. This marks the cell below, so it checks tileY + 2
            // against mapRows.
            if (units[nearbyEnemyUnitIndices[i]].tileY + 1 + 1 < mapRows)
                cells[units[nearbyEnemyUnitIndices[i]].tileY + 1 + 1][units[nearbyEnemyUnitIndices[i]].tileX].nearOpponent = true;

            System.out.println("error in loadRmsData--99999");

            if (units[nearbyEnemyUnitIndices[i]].tileX + 1 < colCount)
                cells[units[nearbyEnemyUnitIndices[i]].tileY + 1][units[nearbyEnemyUnitIndices[i]].tileX + 1].nearOpponent = true;

            if (units[nearbyEnemyUnitIndices[i]].tileY + 1 - 1 >= 0)
                cells[units[nearbyEnemyUnitIndices[i]].tileY + 1 - 1][units[nearbyEnemyUnitIndices[i]].tileX].nearOpponent = true;

            if (units[nearbyEnemyUnitIndices[i]].tileX - 1 >= 0)
                cells[units[nearbyEnemyUnitIndices[i]].tileY + 1][units[nearbyEnemyUnitIndices[i]].tileX - 1].nearOpponent = true;

            // The blocker's own cell is marked nearOpponent, so the walk never enters it, and it is made
            // unselectable.
            cells[units[nearbyEnemyUnitIndices[i]].tileY + 1][units[nearbyEnemyUnitIndices[i]].tileX].nearOpponent = true;
            cells[units[nearbyEnemyUnitIndices[i]].tileY + 1][units[nearbyEnemyUnitIndices[i]].tileX].walkable = false;
        }

        collectMonstersInRange(maxDist, startCol, startRow);

        for (i = 0; i < nearbyMonsterCount; i++) {
            if (enemies[nearbyMonsterIndices[i]].unitId <= 0)
                continue;

            if (enemies[nearbyMonsterIndices[i]].tileY + 1 + 1 < mapRows)
                cells[enemies[nearbyMonsterIndices[i]].tileY + 1 + 1][enemies[nearbyMonsterIndices[i]].tileX].nearOpponent = true;

            if (enemies[nearbyMonsterIndices[i]].tileX + 1 < colCount)
                cells[enemies[nearbyMonsterIndices[i]].tileY + 1][enemies[nearbyMonsterIndices[i]].tileX + 1].nearOpponent = true;

            if (enemies[nearbyMonsterIndices[i]].tileY + 1 - 1 >= 0)
                cells[enemies[nearbyMonsterIndices[i]].tileY + 1 - 1][enemies[nearbyMonsterIndices[i]].tileX].nearOpponent = true;

            if (enemies[nearbyMonsterIndices[i]].tileX - 1 >= 0)
                cells[enemies[nearbyMonsterIndices[i]].tileY + 1][enemies[nearbyMonsterIndices[i]].tileX - 1].nearOpponent = true;

            cells[enemies[nearbyMonsterIndices[i]].tileY + 1][enemies[nearbyMonsterIndices[i]].tileX].nearOpponent = true;
            cells[enemies[nearbyMonsterIndices[i]].tileY + 1][enemies[nearbyMonsterIndices[i]].tileX].walkable = false;
        }

        markTerrainBlocked();

        queuedCount = 0;
        expandReach(maxDist, 0, startCol, startRow + 1, startCol, startRow + 1);

        int enqueued = queuedCount;
        for (a = 0; a < maxDist; a++) {
            // This local count hides the field of the same name, so the field is left untouched.
            int count = queuedCount;
            queuedCount = 0;

            for (b = 0; b < count; b++) {
                // Snapshot the frontier before expanding it, because queuedCount is reset to 0 and
                // expandReach refills queuedCols and queuedRows while this pass still reads
                // them. The indexing shows queuedCols holds the column and queuedRows holds
                // the row.
                layerCols[b] = queuedCols[b];
                layerRows[b] = queuedRows[b];
            }

            for (b = 0; b < count; b++) {
                // Cells marked nearOpponent around blockers and enemies stop the walk here. Only they, searchExpanded
                // and terrainBlocked cells are excluded.
                if (cells[layerRows[b]][layerCols[b]].searchExpanded
                        || cells[layerRows[b]][layerCols[b]].nearOpponent
                        || cells[layerRows[b]][layerCols[b]].terrainBlocked)
                    continue;

                // The number of steps taken to reach the cell, from 1 to maxDist.
                cells[layerRows[b]][layerCols[b]].stepCount = a + 1;

                // The last pass records distances but enqueues nothing further, so no cell is ever
                // given a stepCount above maxDist.
                if (a < maxDist - 1)
                    expandReach(maxDist, 0, layerCols[b], layerRows[b], startCol, startRow);
            }

            // Reset after every pass so the mover's own cell is never shown as a reachable step.
            cells[partyHeroes[activeUnit].gridY + 1][partyHeroes[activeUnit].gridX].stepCount = -1;
        }

        // Occupied cells can be passed through but never chosen as a destination, so inMoveRange is
        // cleared on them. The active hero's own cell is left alone.
        for (i = 0; i < nearbyHeroCount; i++)
            if (nearbyHeroIndices[i] != activeUnit)
                cells[partyHeroes[nearbyHeroIndices[i]].gridY + 1][partyHeroes[nearbyHeroIndices[i]].gridX].inMoveRange = false;

        for (i = 0; i < nearbyEnemyUnitCount; i++)
            cells[units[nearbyEnemyUnitIndices[i]].tileY + 1][units[nearbyEnemyUnitIndices[i]].tileX].inMoveRange = false;

        for (i = 0; i < nearbyMonsterCount; i++)
            cells[enemies[nearbyMonsterIndices[i]].tileY + 1][enemies[nearbyMonsterIndices[i]].tileX].inMoveRange = false;

        // Runs last so that terrain rules override anything the walk set.
        applyTerrainRestrictions();
    }

    /**
     * Fills each hero's window with its distance to every cell within range and -1 elsewhere, and
     * sets targetInRange on the union of all heroes' ranges. Dead heroes get an all -1 window.
     */
    public void markHeroRanges(int range) {
        int startCol = 0;
        int i, j, k, r, c;
        byte d;
        for (i = 0; i < mapRows; i++)
            for (j = 0; j < colCount; j++) {
                cells[i][j].targetInRange = false;
            }

        for (k = 0; k < partySize; k++) {
            if (partyHeroes[k].unitId <= 0) {
                for (r = 0; r < gridSize; r++)
                    for (c = 0; c < gridSize; c++) {
                        partyHeroes[k].heroDistanceGrid[r][c] = -1;
                    }
                continue;
            }
            for (r = 0; r < gridSize; r++)
                for (c = 0; c < gridSize; c++) {
                    partyHeroes[k].heroDistanceGrid[r][c] = -1;
                }
            for (r = 0; r < mapRows; r++)
                for (c = 0; c < colCount; c++) {
                    d = (byte) (Math.abs(r - (partyHeroes[k].gridY + 1))
                            + Math.abs(c - partyHeroes[k].gridX));
                    if (d > range)
                        continue;
                    cells[r][c].targetInRange = true;
                    // Each unit keeps an 11 by 11 window centred on index 5, so a cell at offset
                    // (dr, dc) lands at [dr + 5][dc + 5]. A unit at gridY 2, gridX 3 sits in cell
                    // row 3, and cell (4, 1) lands at [6][3] with d = 3. A Manhattan distance of
                    // at most range keeps both offsets within 5 only while range is 5 or less.
                    partyHeroes[k].heroDistanceGrid[r - partyHeroes[k].gridY - 1 + 5][c - partyHeroes[k].gridX + 5] = d;
                }

        }

    }

    /**
     * Like markHeroRanges, but keeps only the ring at exactly dist. All other cells stay -1.
     */
    public void markHeroRangeExact(int dist) {
        int startCol = 0;
        int i, j, k, r, c;
        byte d;
        for (i = 0; i < mapRows; i++)
            for (j = 0; j < colCount; j++) {
                cells[i][j].targetInRange = false;
            }

        for (k = 0; k < partySize; k++) {
            if (partyHeroes[k].unitId <= 0) {
                for (r = 0; r < gridSize; r++)
                    for (c = 0; c < gridSize; c++) {
                        partyHeroes[k].heroDistanceGrid[r][c] = -1;
                    }
                continue;
            }
            for (r = 0; r < gridSize; r++)
                for (c = 0; c < gridSize; c++) {
                    partyHeroes[k].heroDistanceGrid[r][c] = -1;
                }
            for (r = 0; r < mapRows; r++)
                for (c = 0; c < colCount; c++) {
                    d = (byte) (Math.abs(r - (partyHeroes[k].gridY + 1))
                            + Math.abs(c - partyHeroes[k].gridX));
                    if (d == dist) {
                        cells[r][c].targetInRange = true;
                        partyHeroes[k].heroDistanceGrid[r - partyHeroes[k].gridY - 1 + 5][c - partyHeroes[k].gridX + 5] = d;
                    }
                }

        }

    }

    /**
     * Does the same for units in cells, using tileY + 1 as the row and tileX as the column. It treats
     * enemyCode <= 0 as dead.
     */
    public void markEnemyUnitRanges(int range) {
        int startCol = 0;
        int i, j, k, r, c;
        byte d1;
        for (i = 0; i < mapRows; i++)
            for (j = 0; j < colCount; j++)
                cells[i][j].targetInRange = false;

        for (k = 0; k < unitNum; k++) {
            if (units[k].enemyCode <= 0) {
                for (r = 0; r < gridSize; r++)
                    for (c = 0; c < gridSize; c++)
                        units[k].enemyDistanceGrid[r][c] = -1;
                continue;
            }
            for (r = 0; r < gridSize; r++)
                for (c = 0; c < gridSize; c++)
                    units[k].enemyDistanceGrid[r][c] = -1;
            for (r = 0; r < mapRows; r++)
                for (c = 0; c < colCount; c++) {
                    d1 = (byte) (Math.abs(r - (units[k].tileY + 1)) + Math.abs(c - units[k].tileX));
                    if (d1 > range)
                        continue;
                    cells[r][c].targetInRange = true;
                    units[k].enemyDistanceGrid[r - units[k].tileY - 1 + 5][c - units[k].tileX + 5] = d1;
                }

        }

    }

    /**
     * Adds each living hero at most once, when any in-range cell of its window also has inMoveRange set.
     * The windows must already be filled by markHeroRanges with at least this range.
     */
    public void collectHeroesWithTargets(int range) {
        int startCol = 0;
        int startRow = 0;
        int k, r, c;
        byte d;
        boolean found;
        candidateCount = 0;
        for (k = 0; k < partySize; k++) {
            if (partyHeroes[k].unitId <= 0)
                continue;
            found = false;
            for (r = 0; r < mapRows; r++) {
                for (c = 0; c < colCount; c++) {
                    d = (byte) (Math.abs(r - (partyHeroes[k].gridY + 1)) + Math.abs(c - partyHeroes[k].gridX));
                    // The d > range test must come first. It is what keeps the window index in
                    // bounds.
                    if (d > range || partyHeroes[k].heroDistanceGrid[r - partyHeroes[k].gridY - 1 + 5][c
                            - partyHeroes[k].gridX
                            + 5] < 0)
                        continue;
                    if (cells[r][c].inMoveRange) {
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

    public void collectEnemyUnitsWithTargets(int range) {
        int startCol = 0;
        int startRow = 0;
        int k, r, c;
        byte d;
        boolean found;
        candidateCount = 0;
        for (k = 0; k < unitNum; k++) {
            if (units[k].enemyCode <= 0)
                continue;
            found = false;
            for (r = 0; r < mapRows; r++) {
                for (c = 0; c < colCount; c++) {
                    d = (byte) (Math.abs(r - (units[k].tileY + 1)) + Math.abs(c - units[k].tileX));
                    if (d > range
                            || units[k].enemyDistanceGrid[r - units[k].tileY - 1 + 5][c - units[k].tileX + 5] < 0)
                        continue;
                    if (cells[r][c].inMoveRange) {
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
     * Here row is a cell row, unlike in collectHeroesInRange. aiSearchResult becomes 2 only if some
     * hero covers the cell, and stays 0 otherwise.
     */
    public void collectAttackersOfCell(int range, int col, int row) {
        int startCol = 0;
        int startRow = 0;
        int k, r, c;
        byte d;
        boolean found;
        candidateCount = 0;
        aiSearchResult = 0;
        for (k = 0; k < partySize; k++) {
            if (partyHeroes[k].unitId <= 0)
                continue;
            found = false;
            for (r = 0; r < mapRows; r++) {
                for (c = 0; c < colCount; c++) {
                    d = (byte) (Math.abs(r - (partyHeroes[k].gridY + 1)) + Math.abs(c - partyHeroes[k].gridX));
                    if (d > range || partyHeroes[k].heroDistanceGrid[r - partyHeroes[k].gridY - 1 + 5][c
                            - partyHeroes[k].gridX
                            + 5] < 0)
                        continue;
                    if (r != row || c != col)
                        continue;
                    candidateIndices[candidateCount] = k;
                    candidateCount++;
                    found = true;
                    aiSearchResult = 2;
                    break;
                }

                if (found)
                    break;
            }

        }

    }

    /**
     * Exchange sort by the active hero's per-candidate values, largest first. The order of equal
     * keys is not kept. It needs activeMonster >= 0.
     */
    public void sortCandidatesByThreat() {
        int startCol = 0;
        int i, j, k;
        for (i = 0; i < candidateCount - 1; i++)
            for (j = i + 1; j < candidateCount; j++)
                if (enemies[activeMonster].monsterThreatByHero[candidateIndices[i]] < enemies[activeMonster].monsterThreatByHero[candidateIndices[j]]) {
                    k = candidateIndices[i];
                    candidateIndices[i] = candidateIndices[j];
                    candidateIndices[j] = k;
                }

    }

    /**
     * Ascending by hitPoints. The order of equal values is not kept.
     */
    public void sortCandidatesByHeroHitPoints() {
        int startCol = 0;
        int i, j, k;
        for (i = 0; i < candidateCount - 1; i++)
            for (j = i + 1; j < candidateCount; j++)
                if (partyHeroes[candidateIndices[i]].hitPoints > partyHeroes[candidateIndices[j]].hitPoints) {
                    k = candidateIndices[i];
                    candidateIndices[i] = candidateIndices[j];
                    candidateIndices[j] = k;
                }

    }

    /**
     * Ascending by enemyHitPoints. The order of equal values is not kept.
     */
    public void sortCandidatesByEnemyUnitHitPoints() {
        int startCol = 0;
        int i, j, k;
        for (i = 0; i < candidateCount - 1; i++)
            for (j = i + 1; j < candidateCount; j++)
                if (units[candidateIndices[i]].enemyHitPoints > units[candidateIndices[j]].enemyHitPoints) {
                    k = candidateIndices[i];
                    candidateIndices[i] = candidateIndices[j];
                    candidateIndices[j] = k;
                }

    }

    /**
     * Only the first candidate is used, so candidateCount must be at least 1. Distances are tried
     * from range down to 1, and the first inMoveRange cell in row-major order wins, so the farthest
     * reachable cell is chosen. Distance 0, the unit's own cell, is never picked.
     */
    public void findDestinationNearHero(int range) {
        int startMap = 0;
        int k, r, c;
        byte distance;
        boolean found = false;
        for (k = range; k > 0; k--) {
            for (r = 0; r < mapRows; r++) {
                for (c = 0; c < colCount; c++) {
                    distance = (byte) (Math.abs(r - (partyHeroes[candidateIndices[0]].gridY + 1))
                            + Math.abs(c - partyHeroes[candidateIndices[0]].gridX));
                    if (distance > range || partyHeroes[candidateIndices[0]].heroDistanceGrid[r
                            - partyHeroes[candidateIndices[0]].gridY - 1 + 5][c - partyHeroes[candidateIndices[0]].gridX
                            + 5] != k)
                        continue;
                    if (cells[r][c].inMoveRange) {
                        aiDestinationCol = c;
                        aiDestinationRow = r;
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
            aiDestinationCol = cursorCol;
            aiDestinationRow = cursorRow;
        }

    }

    public void findDestinationNearEnemyUnit(int range) {
        int startCol = 0;
        int r, c, distance, targetUnit, m;
        boolean found = false;
        // The first non-negative index in this order is used. If all of them are negative, unit 0
        // is searched.
        targetUnit = 0;
        if (healTargetIndex >= 0)
            targetUnit = healTargetIndex;
        else if (attackBoostTargetIndex >= 0)
            targetUnit = attackBoostTargetIndex;
        else if (defenseBoostTargetIndex >= 0)
            targetUnit = defenseBoostTargetIndex;
        else if (magicAttackBoostTargetIndex >= 0)
            targetUnit = magicAttackBoostTargetIndex;
        else if (magicDefenseBoostTargetIndex >= 0)
            targetUnit = magicDefenseBoostTargetIndex;
        // Searches farthest first in the same way as findDestinationNearHero.
        for (m = range; m > 0; m--) {
            for (r = 0; r < mapRows; r++) {
                for (c = 0; c < colCount; c++) {
                    distance = (byte) (Math.abs(r - (units[targetUnit].tileY + 1)) + Math.abs(c - units[targetUnit].tileX));
                    if (distance > range || units[targetUnit].enemyDistanceGrid[r - units[targetUnit].tileY - 1 + 5][c - units[targetUnit].tileX + 5] != m)
                        continue;
                    if (cells[r][c].inMoveRange) {
                        aiDestinationCol = c;
                        aiDestinationRow = r;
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
            aiDestinationCol = cursorCol;
            aiDestinationRow = cursorRow;
        }

    }

    // method to set the flags for the movement
    public void applyTerrainRestrictions() {
        int i, j;

        for (i = 0; i < mapRows; i++)
            for (j = 0; j < colCount; j++) {
                if (activeUnit >= 0) {
                    if ((partyHeroes[activeUnit].heroTroopClass != 1)
                            && ((cells[i][j].terrainType >= 62) && (cells[i][j].terrainType <= 72)
                                    && cells[i][j].terrainType != 63 ||
                                    (cells[i][j].terrainType >= 74) && (cells[i][j].terrainType <= 78)
                                    || (cells[i][j].terrainType >= 80) && (cells[i][j].terrainType <= 82)
                                    || (cells[i][j].terrainType >= 86) && (cells[i][j].terrainType <= 87))) {
                        cells[i][j].inMoveRange = false;
                        cells[i][j].walkable = false;
                    }
                    // Same as the rule above, but 61 is also excluded.
                    if (partyHeroes[activeUnit].heroTroopClass == 1)
                        if ((cells[i][j].terrainType >= 61) && (cells[i][j].terrainType <= 72)
                                && cells[i][j].terrainType != 63 ||
                                (cells[i][j].terrainType >= 74) && (cells[i][j].terrainType <= 78)
                                || (cells[i][j].terrainType >= 80) && (cells[i][j].terrainType <= 82)
                                || (cells[i][j].terrainType >= 86) && (cells[i][j].terrainType <= 87)) {
                            cells[i][j].inMoveRange = false;
                            cells[i][j].walkable = false;
                        }
                }
                if (activeEnemy >= 0) {
                    if ((units[activeEnemy].enemyTroopClass != 1) && (units[activeEnemy].enemyTroopClass != 8) && ((cells[i][j].terrainType >= 62) && (cells[i][j].terrainType <= 72)
                            && cells[i][j].terrainType != 63 ||
                            (cells[i][j].terrainType >= 74) && (cells[i][j].terrainType <= 78)
                            || (cells[i][j].terrainType >= 80) && (cells[i][j].terrainType <= 82)
                            || (cells[i][j].terrainType >= 86) && (cells[i][j].terrainType <= 87))) {
                        cells[i][j].inMoveRange = false;
                        cells[i][j].walkable = false;
                    }
                    if ((units[activeEnemy].enemyTroopClass == 1))
                        if ((cells[i][j].terrainType >= 61) && (cells[i][j].terrainType <= 72)
                                && cells[i][j].terrainType != 63 ||
                                (cells[i][j].terrainType >= 74) && (cells[i][j].terrainType <= 78)
                                || (cells[i][j].terrainType >= 80) && (cells[i][j].terrainType <= 82)
                                || (cells[i][j].terrainType >= 86) && (cells[i][j].terrainType <= 87)) {
                            cells[i][j].inMoveRange = false;
                            cells[i][j].walkable = false;
                        }
                    // Differs from the general set only in that 78 is left passable.
                    if (units[activeEnemy].enemyTroopClass == 8)
                        if ((cells[i][j].terrainType >= 62) && (cells[i][j].terrainType <= 72)
                                && cells[i][j].terrainType != 63 ||
                                (cells[i][j].terrainType >= 74) && (cells[i][j].terrainType <= 77)
                                || (cells[i][j].terrainType >= 80) && (cells[i][j].terrainType <= 82)
                                || (cells[i][j].terrainType >= 86) && (cells[i][j].terrainType <= 87)) {
                            cells[i][j].inMoveRange = false;
                            cells[i][j].walkable = false;
                        }
                }
                if (activeMonster >= 0) {
                    if ((enemies[activeMonster].unitId == 12) || (enemies[activeMonster].unitId == 15)
                            || (enemies[activeMonster].unitId == 17))
                        if ((cells[i][j].terrainType >= 62) && (cells[i][j].terrainType <= 72)
                                && cells[i][j].terrainType != 63 ||
                                (cells[i][j].terrainType == 74) || (cells[i][j].terrainType == 78)
                                || (cells[i][j].terrainType >= 80) && (cells[i][j].terrainType <= 82)
                                || (cells[i][j].terrainType >= 86) && (cells[i][j].terrainType <= 87)) {
                            cells[i][j].inMoveRange = false;
                            cells[i][j].walkable = false;
                        }
                    if ((enemies[activeMonster].unitId == 16))
                        if ((cells[i][j].terrainType >= 62) && (cells[i][j].terrainType <= 72)
                                && cells[i][j].terrainType != 63 ||
                                (cells[i][j].terrainType == 74) || (cells[i][j].terrainType == 76)
                                || (cells[i][j].terrainType == 77)
                                || (cells[i][j].terrainType == 78) || (cells[i][j].terrainType >= 80)
                                        && (cells[i][j].terrainType <= 82)
                                || (cells[i][j].terrainType >= 86) && (cells[i][j].terrainType <= 87)) {
                            cells[i][j].inMoveRange = false;
                            cells[i][j].walkable = false;
                        }
                    if ((enemies[activeMonster].unitId == 14))
                        if ((cells[i][j].terrainType >= 62) && (cells[i][j].terrainType <= 72)
                                && cells[i][j].terrainType != 63 ||
                                (cells[i][j].terrainType == 74) || (cells[i][j].terrainType == 78)
                                || (cells[i][j].terrainType >= 80) && (cells[i][j].terrainType <= 82)) {
                            cells[i][j].inMoveRange = false;
                            cells[i][j].walkable = false;
                        }
                    // Only 74 and 78 are excluded here.
                    if ((enemies[activeMonster].unitId == 11) || (enemies[activeMonster].unitId == 13))
                        if ((cells[i][j].terrainType == 74) || (cells[i][j].terrainType == 78)) {
                            cells[i][j].inMoveRange = false;
                            cells[i][j].walkable = false;
                        }
                }
            }

    }

/**
 * Battle map canvas. Cells are indexed [row][col], and a unit's stored row sits one above its
 * cell, so gridY (heroes) or tileY (enemy units, monsters) maps to cell row value + 1.
 */
    /**
     * Sets terrainBlocked on blocking terrain, then clears it again for tiles the active mover may cross.
     * The caller must have reset terrainBlocked first, because this method never clears a tile it does not
     * reopen.
     */
    public void markTerrainBlocked() {
        // Tile types that block movement; some are then opened again for the moving unit's kind.
        for (int rowIdx = 0; rowIdx < mapRows; rowIdx++) {
            for (int colIdx = 0; colIdx < colCount; colIdx++) {
                // Tile codes 63, 73, 79 and 83..85 are never blocked here, and neither is anything
                // below 61 or above 87.
                if (cells[rowIdx][colIdx].terrainType >= 61 && cells[rowIdx][colIdx].terrainType <= 72 && cells[rowIdx][colIdx].terrainType != 63 || cells[rowIdx][colIdx].terrainType >= 74 && cells[rowIdx][colIdx].terrainType <= 78
                    || cells[rowIdx][colIdx].terrainType >= 80 && cells[rowIdx][colIdx].terrainType <= 82 || cells[rowIdx][colIdx].terrainType >= 86 && cells[rowIdx][colIdx].terrainType <= 87) {
                    cells[rowIdx][colIdx].terrainBlocked = true;
                }
            }
        }
        // Each active index is checked on its own, so when several are set, the reopened tiles add
        // up.
        for (int rowIdx = 0; rowIdx < mapRows; rowIdx++) {
            for (int colIdx = 0; colIdx < colCount; colIdx++) {
                if (activeUnit >= 0) {
                    if (partyHeroes[activeUnit].heroTroopClass != 1 && cells[rowIdx][colIdx].terrainType == 61) {
                        cells[rowIdx][colIdx].terrainBlocked = false;
                    }
                    if (partyHeroes[activeUnit].heroTroopClass == 8 && cells[rowIdx][colIdx].terrainType == 78) {
                        cells[rowIdx][colIdx].terrainBlocked = false;
                    }
                }
                if (activeMonster >= 0) {
                    if (enemies[activeMonster].unitId == 14 && (cells[rowIdx][colIdx].terrainType == 61 || cells[rowIdx][colIdx].terrainType == 75 || cells[rowIdx][colIdx].terrainType == 76 || cells[rowIdx][colIdx].terrainType == 77 || cells[rowIdx][colIdx].terrainType == 86 || cells[rowIdx][colIdx].terrainType == 87)) {
                        cells[rowIdx][colIdx].terrainBlocked = false;
                    }
                    if ((enemies[activeMonster].unitId == 15 || enemies[activeMonster].unitId == 17) && (cells[rowIdx][colIdx].terrainType == 75 || cells[rowIdx][colIdx].terrainType == 76 || cells[rowIdx][colIdx].terrainType == 77)) {
                        cells[rowIdx][colIdx].terrainBlocked = false;
                    }
                    if (enemies[activeMonster].unitId == 12 && (cells[rowIdx][colIdx].terrainType == 61 || cells[rowIdx][colIdx].terrainType == 75 || cells[rowIdx][colIdx].terrainType == 76 || cells[rowIdx][colIdx].terrainType == 77)) {
                        cells[rowIdx][colIdx].terrainBlocked = false;
                    }
                    if ((enemies[activeMonster].unitId == 11 || enemies[activeMonster].unitId == 13) && (cells[rowIdx][colIdx].terrainType == 61 || cells[rowIdx][colIdx].terrainType == 75 || cells[rowIdx][colIdx].terrainType == 76 || cells[rowIdx][colIdx].terrainType == 77)) {
                        cells[rowIdx][colIdx].terrainBlocked = false;
                    }
                }
                if (activeEnemy >= 0) {
                    if (units[activeEnemy].enemyTroopClass != 1 && cells[rowIdx][colIdx].terrainType == 61) {
                        cells[rowIdx][colIdx].terrainBlocked = false;
                    }
                    if (units[activeEnemy].enemyTroopClass == 8 && cells[rowIdx][colIdx].terrainType == 78) {
                        cells[rowIdx][colIdx].terrainBlocked = false;
                    }
                    if ((units[activeEnemy].enemyTroopClass == 9 || units[activeEnemy].enemyTroopClass == 10) && (cells[rowIdx][colIdx].terrainType == 76 || cells[rowIdx][colIdx].terrainType == 77)) {
                        cells[rowIdx][colIdx].terrainBlocked = false;
                    }
                }
            }
        }
    }

    /**
     * Flood-fills movement reach from (col, row) for up to `iterations` steps. It leaves the step
     * count in each cell's stepCount and fills candidateCols/candidateRows with free cells reached on the
     * last step. This variant leaves activeEnemy's own cell unoccupied.
     */
    public void computeEnemyUnitReach(int maxSteps, int iterations, int col, int row) {
        for (int rowIdx = 0; rowIdx < mapRows; rowIdx++) {
            for (int colIdx = 0; colIdx < colCount; colIdx++) {
                cells[rowIdx][colIdx].inMoveRange = false;
                cells[rowIdx][colIdx].walkable = false;
                cells[rowIdx][colIdx].nearOpponent = false;
                cells[rowIdx][colIdx].terrainBlocked = false;
                cells[rowIdx][colIdx].searchVisited = false;
                cells[rowIdx][colIdx].searchExpanded = false;
                cells[rowIdx][colIdx].besideTargetHero = false;
                cells[rowIdx][colIdx].occupiedByUnit = false;
                cells[rowIdx][colIdx].stepCount = 0;
                // Marks the four cells next to partyHeroes[targetHeroIndex]. expandReach uses them to stop
                // on the last step.
                if (Math.abs(rowIdx - (partyHeroes[targetHeroIndex].gridY + 1)) + Math.abs(colIdx - partyHeroes[targetHeroIndex].gridX) == 1) {
                    cells[rowIdx][colIdx].besideTargetHero = true;
                }
            }
        }

        collectHeroesInRange(maxSteps + 1, col, row);
        collectEnemyUnitsInRange(maxSteps + 1, col, row);
        collectMonstersInRange(maxSteps + 1, col, row);
        // Each live partyHeroes member blocks its own cell and its four neighbours (nearOpponent), so the flood
        // can neither enter nor pass next to it. Its own cell is also marked occupied.
        for (int idx = 0; idx < nearbyHeroCount; idx++) {
            if (partyHeroes[nearbyHeroIndices[idx]].unitId > 0) {
                if (partyHeroes[nearbyHeroIndices[idx]].gridY + 1 + 1 < mapRows) {
                    cells[partyHeroes[nearbyHeroIndices[idx]].gridY + 1 + 1][partyHeroes[nearbyHeroIndices[idx]].gridX].nearOpponent = true;
                }
                if (partyHeroes[nearbyHeroIndices[idx]].gridX + 1 < colCount) {
                    cells[partyHeroes[nearbyHeroIndices[idx]].gridY + 1][partyHeroes[nearbyHeroIndices[idx]].gridX + 1].nearOpponent = true;
                }
                if (partyHeroes[nearbyHeroIndices[idx]].gridY + 1 - 1 >= 0) {
                    cells[partyHeroes[nearbyHeroIndices[idx]].gridY + 1 - 1][partyHeroes[nearbyHeroIndices[idx]].gridX].nearOpponent = true;
                }
                if (partyHeroes[nearbyHeroIndices[idx]].gridX - 1 >= 0) {
                    cells[partyHeroes[nearbyHeroIndices[idx]].gridY + 1][partyHeroes[nearbyHeroIndices[idx]].gridX - 1].nearOpponent = true;
                }
                cells[partyHeroes[nearbyHeroIndices[idx]].gridY + 1][partyHeroes[nearbyHeroIndices[idx]].gridX].nearOpponent = true;
                cells[partyHeroes[nearbyHeroIndices[idx]].gridY + 1][partyHeroes[nearbyHeroIndices[idx]].gridX].walkable = false;
                cells[partyHeroes[nearbyHeroIndices[idx]].gridY + 1][partyHeroes[nearbyHeroIndices[idx]].gridX].occupiedByUnit = true;
            }
        }
        // The mover's own cell is not marked occupied, so its start is not treated as taken.
        for (int idx = 0; idx < nearbyEnemyUnitCount; idx++) {
            if (nearbyEnemyUnitIndices[idx] != activeEnemy) {
                cells[units[nearbyEnemyUnitIndices[idx]].tileY + 1][units[nearbyEnemyUnitIndices[idx]].tileX].occupiedByUnit = true;
            }
        }
        for (int idx = 0; idx < nearbyMonsterCount; idx++) {
            cells[enemies[nearbyMonsterIndices[idx]].tileY + 1][enemies[nearbyMonsterIndices[idx]].tileX].occupiedByUnit = true;
        }

        // This must come after the reset above, which cleared terrainBlocked on every cell.
        markTerrainBlocked();

        queuedCount = 0;
        aiSearchResult = 0;
        // Seeds the frontier from the start cell. Before any step is taken, the start and its four
        // neighbours are queued.
        expandReach(maxSteps, 0, col, row + 1, col, row + 1);
        int seededCount = queuedCount;
        targetCount = 0;
        for (int iter = 0; iter < iterations; iter++) {
            int frontierSize = queuedCount;
            queuedCount = 0;
            // The frontier is copied out because expandReach rewrites queuedCols/queuedRows
            // from index 0 while this layer is still being read.
            for (int k = 0; k < frontierSize; k++) {
                layerCols[k] = queuedCols[k];
                layerRows[k] = queuedRows[k];
            }
            for (int k = 0; k < frontierSize; k++) {
                // A cell already expanded (searchExpanded), next to a unit (nearOpponent) or on blocked terrain (terrainBlocked)
                // gets no step count and is not expanded.
                if (!cells[layerRows[k]][layerCols[k]].searchExpanded && !cells[layerRows[k]][layerCols[k]].nearOpponent && !cells[layerRows[k]][layerCols[k]].terrainBlocked) {
                    cells[layerRows[k]][layerCols[k]].stepCount = iter + 1;
                    // Only cells reached on the final step become targets, and occupied cells are
                    // left out. For example, with iterations 3, a free cell first reached on step
                    // 3 is listed.
                    if (cells[layerRows[k]][layerCols[k]].stepCount == iterations && !cells[layerRows[k]][layerCols[k]].occupiedByUnit) {
                        candidateCols[targetCount] = layerCols[k];
                        candidateRows[targetCount] = layerRows[k];
                        targetCount++;
                    }
                    // The last layer is only scored, not expanded, so the flood never goes past
                    // `iterations` steps.
                    if (iter < iterations - 1) {
                        expandReach(maxSteps, iter, layerCols[k], layerRows[k], col, row);
                    }
                }
            }
            // When expandReach found a targetInRange tile (aiSearchResult == 2), the flood stops one layer
            // before maxSteps.
            if (aiSearchResult == 2 && iter == maxSteps - 2) {
                break;
            }
        }
        // The start cell gets stepCount -1. This makes it sort ahead of every real step in
        // collectNeighbors.
        cells[row + 1][col].stepCount = -1;
        for (int idx = 0; idx < nearbyEnemyUnitCount; idx++) {
            if (nearbyEnemyUnitIndices[idx] != activeEnemy) {
                cells[units[nearbyEnemyUnitIndices[idx]].tileY + 1][units[nearbyEnemyUnitIndices[idx]].tileX].inMoveRange = false;
            }
        }
        for (int idx = 0; idx < nearbyMonsterCount; idx++) {
            cells[enemies[nearbyMonsterIndices[idx]].tileY + 1][enemies[nearbyMonsterIndices[idx]].tileX].inMoveRange = false;
        }
        for (int idx = 0; idx < nearbyHeroCount; idx++) {
            cells[partyHeroes[nearbyHeroIndices[idx]].gridY + 1][partyHeroes[nearbyHeroIndices[idx]].gridX].inMoveRange = false;
        }
        applyTerrainRestrictions();
    }

    /**
     * Same flood as computeEnemyUnitReach, except that here activeMonster's own cell among the enemies
     * stays unoccupied and every troop cell is marked occupied.
     */
    public void computeMonsterReach(int maxSteps, int iterations, int col, int row) {
        for (int rowIdx = 0; rowIdx < mapRows; rowIdx++) {
            for (int colIdx = 0; colIdx < colCount; colIdx++) {
                cells[rowIdx][colIdx].inMoveRange = false;
                cells[rowIdx][colIdx].walkable = false;
                cells[rowIdx][colIdx].terrainBlocked = false;
                cells[rowIdx][colIdx].nearOpponent = false;
                cells[rowIdx][colIdx].searchVisited = false;
                cells[rowIdx][colIdx].searchExpanded = false;
                cells[rowIdx][colIdx].besideTargetHero = false;
                cells[rowIdx][colIdx].occupiedByUnit = false;
                cells[rowIdx][colIdx].stepCount = 0;
                if (Math.abs(rowIdx - (partyHeroes[targetHeroIndex].gridY + 1)) + Math.abs(colIdx - partyHeroes[targetHeroIndex].gridX) == 1) {
                    cells[rowIdx][colIdx].besideTargetHero = true;
                }
            }
        }

        collectHeroesInRange(maxSteps + 1, col, row);
        collectEnemyUnitsInRange(maxSteps + 1, col, row);
        collectMonstersInRange(maxSteps + 1, col, row);
        for (int idx = 0; idx < nearbyHeroCount; idx++) {
            if (partyHeroes[nearbyHeroIndices[idx]].unitId > 0) {
                if (partyHeroes[nearbyHeroIndices[idx]].gridY + 1 + 1 < mapRows) {
                    cells[partyHeroes[nearbyHeroIndices[idx]].gridY + 1 + 1][partyHeroes[nearbyHeroIndices[idx]].gridX].nearOpponent = true;
                }
                if (partyHeroes[nearbyHeroIndices[idx]].gridX + 1 < colCount) {
                    cells[partyHeroes[nearbyHeroIndices[idx]].gridY + 1][partyHeroes[nearbyHeroIndices[idx]].gridX + 1].nearOpponent = true;
                }
                if (partyHeroes[nearbyHeroIndices[idx]].gridY + 1 - 1 >= 0) {
                    cells[partyHeroes[nearbyHeroIndices[idx]].gridY + 1 - 1][partyHeroes[nearbyHeroIndices[idx]].gridX].nearOpponent = true;
                }
                if (partyHeroes[nearbyHeroIndices[idx]].gridX - 1 >= 0) {
                    cells[partyHeroes[nearbyHeroIndices[idx]].gridY + 1][partyHeroes[nearbyHeroIndices[idx]].gridX - 1].nearOpponent = true;
                }
                cells[partyHeroes[nearbyHeroIndices[idx]].gridY + 1][partyHeroes[nearbyHeroIndices[idx]].gridX].nearOpponent = true;
                cells[partyHeroes[nearbyHeroIndices[idx]].gridY + 1][partyHeroes[nearbyHeroIndices[idx]].gridX].walkable = false;
                cells[partyHeroes[nearbyHeroIndices[idx]].gridY + 1][partyHeroes[nearbyHeroIndices[idx]].gridX].occupiedByUnit = true;
            }
        }
        for (int idx = 0; idx < nearbyEnemyUnitCount; idx++) {
            cells[units[nearbyEnemyUnitIndices[idx]].tileY + 1][units[nearbyEnemyUnitIndices[idx]].tileX].occupiedByUnit = true;
        }
        for (int idx = 0; idx < nearbyMonsterCount; idx++) {
            if (nearbyMonsterIndices[idx] != activeMonster) {
                cells[enemies[nearbyMonsterIndices[idx]].tileY + 1][enemies[nearbyMonsterIndices[idx]].tileX].occupiedByUnit = true;
            }
        }

        markTerrainBlocked();

        queuedCount = 0;
        aiSearchResult = 0;
        expandReach(maxSteps, 0, col, row + 1, col, row + 1);
        int seededCount = queuedCount;
        targetCount = 0;
        for (int iter = 0; iter < iterations; iter++) {
            int frontierSize = queuedCount;
            queuedCount = 0;
            for (int k = 0; k < frontierSize; k++) {
                layerCols[k] = queuedCols[k];
                layerRows[k] = queuedRows[k];
            }
            for (int k = 0; k < frontierSize; k++) {
                if (!cells[layerRows[k]][layerCols[k]].searchExpanded && !cells[layerRows[k]][layerCols[k]].nearOpponent && !cells[layerRows[k]][layerCols[k]].terrainBlocked) {
                    cells[layerRows[k]][layerCols[k]].stepCount = iter + 1;
                    if (cells[layerRows[k]][layerCols[k]].stepCount == iterations && !cells[layerRows[k]][layerCols[k]].occupiedByUnit) {
                        candidateCols[targetCount] = layerCols[k];
                        candidateRows[targetCount] = layerRows[k];
                        targetCount++;
                    }
                    if (iter < iterations - 1) {
                        expandReach(maxSteps, iter, layerCols[k], layerRows[k], col, row);
                    }
                }
            }
            if (aiSearchResult == 2 && iter == maxSteps - 2) {
                break;
            }
        }
        cells[row + 1][col].stepCount = -1;
        for (int idx = 0; idx < nearbyEnemyUnitCount; idx++) {
            cells[units[nearbyEnemyUnitIndices[idx]].tileY + 1][units[nearbyEnemyUnitIndices[idx]].tileX].inMoveRange = false;
        }
        for (int idx = 0; idx < nearbyHeroCount; idx++) {
            cells[partyHeroes[nearbyHeroIndices[idx]].gridY + 1][partyHeroes[nearbyHeroIndices[idx]].gridX].inMoveRange = false;
        }
        for (int idx = 0; idx < nearbyMonsterCount; idx++) {
            if (nearbyMonsterIndices[idx] != activeMonster) {
                cells[enemies[nearbyMonsterIndices[idx]].tileY + 1][enemies[nearbyMonsterIndices[idx]].tileX].inMoveRange = false;
            }
        }
        applyTerrainRestrictions();
    }

    /**
     * Queues (srcCol, srcRow) and each orthogonal neighbour not yet inMoveRange, and marks them walkable
     * and searchVisited. Note that the source itself lies at distance 0 and is queued too.
     */
    public void expandReach(int maxSteps, int step, int srcCol, int srcRow, int dstCol, int dstRow) {
        for (int rowIdx = 0; rowIdx < mapRows; rowIdx++) {
            for (int colIdx = 0; colIdx < colCount; colIdx++) {
                cells[srcRow][srcCol].searchExpanded = true;
                if (Math.abs(rowIdx - srcRow) + Math.abs(colIdx - srcCol) <= 1 && !cells[rowIdx][colIdx].inMoveRange) {
                    cells[rowIdx][colIdx].walkable = true;
                    cells[rowIdx][colIdx].searchVisited = true;
                    queuedCols[queuedCount] = (byte)colIdx;
                    queuedRows[queuedCount] = (byte)rowIdx;
                    queuedCount++;

                    // Before the last step, queued cells get inMoveRange so they are not queued again,
                    // and an open, unoccupied targetInRange tile sets aiSearchResult to 2. On the last step,
                    // the first open cell next to the turn unit sets aiSearchResult to 1 and records
                    // it in aiDestinationCol/aiDestinationRow, unless a targetInRange tile was already found.
                    if (step < maxSteps - 1) {
                        cells[rowIdx][colIdx].inMoveRange = true;
                        if (cells[rowIdx][colIdx].targetInRange && !cells[rowIdx][colIdx].terrainBlocked && !cells[rowIdx][colIdx].occupiedByUnit) {
                            aiSearchResult = 2;
                        }
                    } else if (aiSearchResult != 2 && cells[rowIdx][colIdx].besideTargetHero && !cells[rowIdx][colIdx].terrainBlocked && !cells[rowIdx][colIdx].occupiedByUnit) {
                        aiSearchResult = 1;
                        aiDestinationCol = colIdx;
                        aiDestinationRow = rowIdx;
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
     * with a nonzero stepCount, which includes the start cell at -1. At most four cells are
     * gathered, so the exchange sort below stays cheap.
     */
    public void collectNeighbors(int col, int row) {
        queuedCount = 0;
        int found = 0;
        for (int rowIdx = 0; rowIdx < mapRows; rowIdx++) {
            for (int colIdx = 0; colIdx < colCount; colIdx++) {
                // The distance must be exactly 1, so the cell itself is never included.
                if (Math.abs(rowIdx - row) + Math.abs(colIdx - col) == 1 && cells[rowIdx][colIdx].walkable && cells[rowIdx][colIdx].stepCount != 0) {
                    queuedCols[queuedCount] = (byte)colIdx;
                    queuedRows[queuedCount] = (byte)rowIdx;
                    queuedCount++;
                }
            }
        }
        int pass = 0;
        // Sort the neighbours by step count, nearest first.
        for (int first = 0; first < queuedCount - 1; first++) {
            for (int second = first + 1; second < queuedCount; second++) {
                if (cells[queuedRows[first]][queuedCols[first]].stepCount > cells[queuedRows[second]][queuedCols[second]].stepCount) {
                    byte swapCol = queuedCols[first];
                    queuedCols[first] = queuedCols[second];
                    queuedCols[second] = swapCol;
                    byte swapRow = queuedRows[first];
                    queuedRows[first] = queuedRows[second];
                    queuedRows[second] = swapRow;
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
     * Sets usable for one weapon from job or heroUnitId. A type outside 1..9 leaves usable as it was.
     */
    public void refreshWeaponUsable(int index, int job, int heroUnitId) {
        if (weaponSlots[index].type == 1) {
            if (job == 1) {
                weaponSlots[index].usable = true;
            } else {
                weaponSlots[index].usable = false;
            }
        }
        if (weaponSlots[index].type == 2) {
            if (job == 6) {
                weaponSlots[index].usable = true;
            } else {
                weaponSlots[index].usable = false;
            }
        }
        if (weaponSlots[index].type == 3) {
            if (job != 2 && job != 8) {
                weaponSlots[index].usable = false;
            } else {
                weaponSlots[index].usable = true;
            }
        }
        if (weaponSlots[index].type == 4) {
            if (job == 3) {
                weaponSlots[index].usable = true;
            } else {
                weaponSlots[index].usable = false;
            }
        }
        if (weaponSlots[index].type == 5) {
            if (job != 4 && job != 5) {
                weaponSlots[index].usable = false;
            } else {
                weaponSlots[index].usable = true;
            }
        }
        if (weaponSlots[index].type == 6) {
            if (job == 7) {
                weaponSlots[index].usable = true;
            } else {
                weaponSlots[index].usable = false;
            }
        }
        // Types 7..9 ignore job and allow only heroUnitId 3 or lower.
        if (weaponSlots[index].type == 7) {
            if (heroUnitId <= 3) {
                weaponSlots[index].usable = true;
            } else {
                weaponSlots[index].usable = false;
            }
        }
        if (weaponSlots[index].type == 8) {
            if (heroUnitId <= 3) {
                weaponSlots[index].usable = true;
            } else {
                weaponSlots[index].usable = false;
            }
        }
        if (weaponSlots[index].type == 9) {
            if (heroUnitId <= 3) {
                weaponSlots[index].usable = true;
            } else {
                weaponSlots[index].usable = false;
            }
        }
    }

    /**
     * Armor types 1 and 2 depend on job, 3 and 4 on heroUnitId 3 or lower, and any other type leaves
     * usable unchanged.
     */
    public void refreshArmorUsable(int index, int job, int heroUnitId) {
        if (armorInventory[index].type == 1) {
            if (job != 1 && job != 2 && job != 6) {
                armorInventory[index].usable = false;
            } else {
                armorInventory[index].usable = true;
            }
        }
        if (armorInventory[index].type == 2) {
            if (job != 3 && job != 4 && job != 5 && job != 7) {
                armorInventory[index].usable = false;
            } else {
                armorInventory[index].usable = true;
            }
        }
        if (armorInventory[index].type == 3) {
            if (heroUnitId <= 3) {
                armorInventory[index].usable = true;
            } else {
                armorInventory[index].usable = false;
            }
        }
        if (armorInventory[index].type == 4) {
            if (heroUnitId <= 3) {
                armorInventory[index].usable = true;
            } else {
                armorInventory[index].usable = false;
            }
        }
    }

    /**
     * Accessory types 1 and 2 need heroUnitId 3 or lower, type 5 needs heroUnitId exactly 7, and types 3 and
     * 4 depend on job. Other types are left unchanged.
     */
    public void refreshHelmetUsable(int index, int job, int heroUnitId) {
        if (helmetInventory[index].type == 1) {
            if (heroUnitId <= 3) {
                helmetInventory[index].usable = true;
            } else {
                helmetInventory[index].usable = false;
            }
        }
        if (helmetInventory[index].type == 2) {
            if (heroUnitId <= 3) {
                helmetInventory[index].usable = true;
            } else {
                helmetInventory[index].usable = false;
            }
        }
        if (helmetInventory[index].type == 5) {
            if (heroUnitId == 7) {
                helmetInventory[index].usable = true;
            } else {
                helmetInventory[index].usable = false;
            }
        }
        if (helmetInventory[index].type == 3) {
            if (job != 1 && job != 2 && job != 6 && job != 8) {
                helmetInventory[index].usable = false;
            } else {
                helmetInventory[index].usable = true;
            }
        }
        if (helmetInventory[index].type == 4) {
            if (job != 3 && job != 4 && job != 5 && job != 7) {
                helmetInventory[index].usable = false;
            } else {
                helmetInventory[index].usable = true;
            }
        }
    }

    /**
     * Charm types 1..5 depend on job and 6..8 on heroUnitId 3 or lower. Other types are left unchanged.
     */
    public void refreshAccessoryUsable(int index, int job, int heroUnitId) {
        if (accessoryInventory[index].type == 1) {
            if (job == 1) {
                accessoryInventory[index].usable = true;
            } else {
                accessoryInventory[index].usable = false;
            }
        }
        if (accessoryInventory[index].type == 2) {
            if (job == 7) {
                accessoryInventory[index].usable = true;
            } else {
                accessoryInventory[index].usable = false;
            }
        }
        if (accessoryInventory[index].type == 3) {
            if (job != 3 && job != 4 && job != 5) {
                accessoryInventory[index].usable = false;
            } else {
                accessoryInventory[index].usable = true;
            }
        }
        if (accessoryInventory[index].type == 4) {
            if (job == 2) {
                accessoryInventory[index].usable = true;
            } else {
                accessoryInventory[index].usable = false;
            }
        }
        if (accessoryInventory[index].type == 5) {
            if (job != 6 && job != 1 && job != 7 && job != 8) {
                accessoryInventory[index].usable = false;
            } else {
                accessoryInventory[index].usable = true;
            }
        }
        if (accessoryInventory[index].type == 6) {
            if (heroUnitId <= 3) {
                accessoryInventory[index].usable = true;
            } else {
                accessoryInventory[index].usable = false;
            }
        }
        if (accessoryInventory[index].type == 7) {
            if (heroUnitId <= 3) {
                accessoryInventory[index].usable = true;
            } else {
                accessoryInventory[index].usable = false;
            }
        }
        if (accessoryInventory[index].type == 8) {
            if (heroUnitId <= 3) {
                accessoryInventory[index].usable = true;
            } else {
                accessoryInventory[index].usable = false;
            }
        }
    }

    public void updateCursor() {
        // A key held for more than two ticks keeps moving the cursor.
        if (holdUp != 1 && holdDown != 1 && holdLeft != 1 && holdRight != 1) {
            holdTicks = 0;
        } else {
            holdTicks++;
        }
        // A press flag moves the cursor at once. A held key moves it from the third consecutive
        // held tick on, since holdTicks reaches 3 on that tick, and then moves it every tick after
        // that.
        if (upPressed == 1 || holdUp == 1 && holdTicks > 2) {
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
        if (leftPressed == 1 || holdLeft == 1 && holdTicks > 2) {
            cursorCol--;
            if (cursorCol < 0) {
                cursorCol = 0;
            }
        }
        if (rightPressed == 1 || holdRight == 1 && holdTicks > 2) {
            cursorCol++;
            if (cursorCol > colCount - 1) {
                cursorCol = colCount - 1;
            }
        }
        // Cursor info is refreshed only when no action, menu or dialog is open, but the view
        // always scrolls to the cursor.
        if (actionState == 0 && activeEnemyRangeShown == 0 && activeMonsterRangeShown == 0) {
            findTargetAtCursor();
        }
        updateCamera();
    }

    /**
     * Pressing up and down in the same tick cancels out.
     */
    public void scrollVertically(int pageCount, int first, int last) {
        if (upPressed == 1) {
            rowCursor--;
        }
        if (downPressed == 1) {
            rowCursor++;
        }
        // Wrapping past either end of the list turns the page.
        if (rowCursor < first) {
            // The index wraps even on the first or last page. For example, with first 1 and last 5
            // on page 1, moving up from 1 goes to 5 and the page stays 1.
            rowCursor = last;
            if (pageIndex > 1) {
                pageIndex--;
            }
        }
        if (rowCursor > last) {
            rowCursor = first;
            if (pageIndex < pageCount) {
                pageIndex++;
            }
        }
    }

    /**
     * The index wraps within the page without turning it. Left and right turn the page, clamped to
     * 1..pageCount.
     */
    public void cycleSkillCursor(int pageCount, int first, int last) {
        if (upPressed == 1) {
            rowCursor--;
        }
        if (downPressed == 1) {
            rowCursor++;
        }
        if (rowCursor < first) {
            rowCursor = last;
        }
        if (rowCursor > last) {
            rowCursor = first;
        }
        if (rightPressed == 1 && pageIndex < pageCount) {
            pageIndex++;
        }
        if (leftPressed == 1 && pageIndex > 1) {
            pageIndex--;
        }
    }

/**
 * Battle map canvas. It holds the cursor, camera, planned path and per-turn attack state for the
 * active enemy (`activeEnemy`) and the hero units in `partyHeroes`.
 */
	/**
	 * `blinkTicks` rises on every call, and the arrows are drawn only on every second call, so
	 * they blink. "<<" is shown only when `pageIndex` > 1, and ">>" only when `pageIndex` <
	 * `pageCount`.
	 */
	public void drawPageArrowText(Graphics g, int x1, int y1, int x2,int y2){
		blinkTicks++;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(100, 250, 250);
		if(blinkTicks==2){
			blinkTicks=0;
			if(pageIndex>1){
				g.drawString("<<", x1,y1, Graphics.TOP|Graphics.LEFT);
			}
			if(pageIndex<pageCount){
				g.drawString(">>", x2-2, y2, Graphics.TOP|Graphics.LEFT);
			}
		}
	}
	/**
	 * This shares the `blinkTicks` counter with `drawPageArrowText`. Each arrow is clipped to 7x6
	 * pixels. Drawing at y2-6 under a clip that starts at y2 shows image rows 6..11, so one image
	 * serves both arrows.
	 */
	public void drawPageArrowImages(Graphics g, int x1, int y1, int x2,int y2){
		blinkTicks++;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(200, 0, 0);
		if(blinkTicks==2){
			blinkTicks=0;
			if(pageIndex>1){
				g.setClip(x1, y1, 7, 6);
				g.drawImage(upDownImage, x1,y1, Graphics.TOP|Graphics.LEFT);
			}
			if(pageIndex<pageCount){
				g.setClip(x2, y2, 7, 6);
				g.drawImage(upDownImage, x2,y2-6, Graphics.TOP|Graphics.LEFT);
			}
		}
		// Restores the full-screen clip so later drawing is not limited to the last arrow box.
		g.setClip(0, 0, screenWidth, screenHeight);
	}
	/**
	 * Wraps `listCursor` inside [min,max]. With min 0 and max 3, stepping back from 0 gives 3, and
	 * stepping forward from 3 gives 0.
	 */
	public void cycleListCursorVertically(int min,int max){
        if (upPressed==1)listCursor--;if (listCursor<min)listCursor=max;if (downPressed==1)listCursor++;if (listCursor>max)listCursor=min;
	}
    public void cycleListCursorHorizontally(int min,int max){
        if (leftPressed==1)listCursor--;if (listCursor<min)listCursor=max;if (rightPressed==1)listCursor++;if (listCursor>max)listCursor=min;
	}
    /**
     * Every step resets paging to the first page. `dialogCode` = 10 + `listCursor`*10 + start; for
     * example `listCursor` 2 and start 3 give 33.
     */
    public void selectMenuEntry(int min,int max,int start){
		if (leftPressed==1){
			listCursor--;pageIndex = 1;rowCursor = 1;if (listCursor<min)listCursor=max;dialogCode=10+listCursor*10+start;}
		if (rightPressed==1){listCursor++;pageIndex = 1;rowCursor = 1;if (listCursor>max)listCursor=min;dialogCode=10+listCursor*10+start;}
	}
	/**
	 * `listCursor` values 0..3 select `actionState` 22..25. Any other value leaves `actionState`
	 * unchanged.
	 */
	public void selectMenuEntryAndOpen(int min,int max){
		if (leftPressed==1){
			listCursor--;pageIndex = 1;if (listCursor<min)listCursor=max;
			pageIndex = 1;if(listCursor==0){rowCursor = 0;actionState=22;}
			if(listCursor==1){rowCursor = 0;actionState=23;}if(listCursor==2){rowCursor = 0;actionState=24;}
			if(listCursor==3){rowCursor = 0;actionState=25;}
			refreshEquipmentSlots();
		}
		if (rightPressed==1){
			listCursor++;pageIndex = 1;if (listCursor>max)listCursor=min;
			pageIndex = 1;if(listCursor==0){rowCursor = 0;actionState=22;}
			if(listCursor==1){rowCursor = 0;actionState=23;}if(listCursor==2){rowCursor = 0;actionState=24;}
			if(listCursor==3){rowCursor = 0;actionState=25;}
			refreshEquipmentSlots();
		}
	}
	/**
	 * Each of the four lists is read up to 50 entries, so each array needs 50 entries or an
	 * earlier "未装备" entry. `activeUnit` must not be -1 here.
	 */
	public void refreshEquipmentSlots(){// 遇到第一个"未装备"项即停止
		for(int i=0;i<50;i++){
			if(weaponSlots[i].label!="未装备")refreshWeaponUsable(i, partyHeroes[activeUnit].heroTroopClass, partyHeroes[activeUnit].unitId);
			else break;
		}
		for(int i=0;i<50;i++){
			if(armorInventory[i].name!="未装备")refreshArmorUsable(i, partyHeroes[activeUnit].heroTroopClass, partyHeroes[activeUnit].unitId);
			else break;
		}
		for(int i=0;i<50;i++){
			if(helmetInventory[i].name!="未装备")refreshHelmetUsable(i, partyHeroes[activeUnit].heroTroopClass, partyHeroes[activeUnit].unitId);
			else break;
		}
		for(int i=0;i<50;i++){
			if(accessoryInventory[i].name!="未装备")refreshAccessoryUsable(i, partyHeroes[activeUnit].heroTroopClass, partyHeroes[activeUnit].unitId);
			else break;
		}
	}
    public void cycleMenuIndex(int min,int max){
        if (upPressed==1)rowCursor--;if (rowCursor<min)rowCursor=max;if (downPressed==1)rowCursor++;if (rowCursor>max)rowCursor=min;
	}
    /**
     * Vertical centring happens only when the map is shorter than the screen. For example, 10 rows
     * * 22 = 220 px on a 320 px screen gives `cameraY` = -50.
     */
    public void updateCamera(){
		if (screenHeight>mapRows*tileSize){
			cameraY=-(screenHeight-mapRows*tileSize)/2;}// 地图比屏幕矮时居中
		else
		for (int j=0;j<2;j++){
    		// Each pass moves the camera one tile. It settles when `cursorRow`*22 - `cameraY` lies
    		// in 138..159, which is one tile just above the screen middle. Two passes limit the
    		// move to 44 px per call.
    		if ((cursorRow*tileSize-cameraY)>=(screenHeight/2-tileSize))cameraY=cameraY+tileSize;
			if ((cursorRow*tileSize-cameraY)<(screenHeight/2-tileSize))cameraY=cameraY-tileSize;
			if (cameraY>(mapRows*tileSize-screenHeight))cameraY=mapRows*tileSize-screenHeight;
			if (cameraY<0)cameraY=0;}
        for (int j=0;j<2;j++){
    		if ((cursorCol*tileSize-cameraX)>=(screenWidth/2-tileSize))cameraX=cameraX+tileSize;
    		if ((cursorCol*tileSize-cameraX)<(screenWidth/2-tileSize))cameraX=cameraX-tileSize;
    		// There is no centring horizontally. A map narrower than the screen makes this bound
    		// negative, and the next line pins `cameraX` to 0.
    		if (cameraX>(colCount*tileSize-screenWidth))cameraX=colCount*tileSize-screenWidth;
    		if (cameraX<0)cameraX=0;}
    }
    public void moveCursorTowards(int x,int y){// 光标每次最多向目标移动两格
        for (int j=0;j<2;j++){
    		if (cursorCol>x)cursorCol--;if (cursorCol<x)cursorCol++;
    		// 只有横坐标相同时才移动纵坐标
			if (cursorCol==x){
				if (cursorRow>y)cursorRow--;if (cursorRow<y)cursorRow++;
				}
            }
        // Target lookup at the cursor runs only while no action is active and no move range is shown.
        // `findAttackTarget` always runs.
        if (actionState==0&&activeEnemyRangeShown==0&&activeMonsterRangeShown==0)
        	findTargetAtCursor();
        findAttackTarget();
    }
    
    /**
     * Steps the cursor toward (x, y+1) until the cell under it has `inMoveRange` set. This makes at most
     * 50 calls of up to two cells each. `cells` is indexed [row][col].
     */
    public void scrollUntilOpenTile(int x,int y){
		for(int i=0;i<50;i++){
			if(!cells[cursorRow][cursorCol].inMoveRange){
				moveCursorTowards(x, y+1);
			}
			else{
				break;
			}
		}
	}
    /**
     * Builds a path from (x,y) toward (moverCol, moverRow+1) by repeatedly taking the first neighbour that
     * `collectNeighbors` returns. When (x,y) already equals (moverCol, moverRow+1), the unit stays put and
     * `busy` is cleared. Coordinates are stored as bytes.
     */
    public void planMovePath(int x,int y,int moverCol,int moverRow,int moverFacing,int gridCost){
    	if(x==moverCol&&y==moverRow+1){// 已在起点，无需移动
    		pathCols[0]=(byte)x;
    		pathRows[0]=(byte)y;
    		queuedCount=0;pathIndex=0;stepsTaken=0;busy=false;
    		stepsTaken=0;
            pathLength=pathIndex;listCursor=0;
            return;
		}
    	busy=true;doneFlag=false;
		int i;
        pathCols[0]=(byte)x;
        pathRows[0]=(byte)y;
        savedFacing=moverFacing;
        collectNeighbors(x,y);
        pathCols[1]=queuedCols[0];
        pathRows[1]=queuedRows[0];
        pathIndex=1;
        // 逐格取下一步坐标，最多记录12步
        for (i=2;i<12;i++){
            // This compares entry i-1, the last one written, so `pathIndex` counts entries 0..i-1
            // with the destination last. A one-step path gives `pathIndex` 2. If the destination
            // is never reached, `pathIndex` stays 1.
            if (moverCol==queuedCols[0]&&moverRow+1==queuedRows[0]){
                 pathIndex=i;
                 break;}
            else{collectNeighbors(queuedCols[0],queuedRows[0]);
                 pathCols[i]=queuedCols[0];
                 pathRows[i]=queuedRows[0];
                 // The cursor ends on the last path cell whose `stepCount` equals `gridCost`.
                 if (cells[queuedRows[0]][queuedCols[0]].stepCount==gridCost)
                 {
                  cursorCol=queuedCols[0];
                  cursorRow=queuedRows[0];
                 }
            }
        }
        stepsTaken=0;
        pathLength=pathIndex;
        listCursor=0;}
    public void resolveAttackTurn(Setting[] settings){
	        hasKills=false;
	        if(isFighting){
				moveCursorTowards(partyHeroes[candidateIndices[0]].gridX, partyHeroes[candidateIndices[0]].gridY + 1);
	            // Damage is resolved only once the cursor has reached the first candidate's cell
	            // (row gridY+1). Until then, each call keeps moving the cursor.
	            if(partyHeroes[candidateIndices[0]].gridX==cursorCol&&(partyHeroes[candidateIndices[0]].gridY+1)==cursorRow){
	            		enemyTurnState++;
	            		collectHeroesInRange(settings[units[activeEnemy].chosenSpellIndex].areaRadius, cursorCol, cursorRow -1);
	            		// `facing` is 0 when the target column is left of `tileX` and 1 when it is
	            		// right. It is unchanged when the column is the same.
	            		if(cursorCol<units[activeEnemy].tileX){units[activeEnemy].facing=0;}
	            		if(cursorCol>units[activeEnemy].tileX){units[activeEnemy].facing=1;}
	                    collectHeroesInRange(settings[units[activeEnemy].chosenSpellIndex].areaRadius, cursorCol, cursorRow -1);
	                    units[activeEnemy].enemyMagicPoints=units[activeEnemy].enemyMagicPoints-settings[units[activeEnemy].chosenSpellIndex].manaCost;
	                    units[activeEnemy].enemyMagicAttack=calcMagicAttackValue(units[activeEnemy].enemyIntelligence, units[activeEnemy].enemyTroopClass, units[activeEnemy].enemyLevel, units[activeEnemy].enemyWeapon.totalB,units[activeEnemy].enemyHelmet.magicAttackBonus, units[activeEnemy].enemyAccessory.magicAttackBonus,units[activeEnemy].enemyMagicAttackBuff, units[activeEnemy].enemyMagicAttackDebuff);
	                    accumulateEnemyBarOnHit(activeEnemy,candidateIndices[0]);
			            for (int i=0;i<nearbyHeroCount;i++)
			            	{
	                    		partyHeroes[nearbyHeroIndices[i]].heroMagicDefense=calcMagicDefenseValue(partyHeroes[nearbyHeroIndices[i]].intelligence, partyHeroes[nearbyHeroIndices[i]].heroTroopClass, partyHeroes[nearbyHeroIndices[i]].heroLevel, partyHeroes[nearbyHeroIndices[i]].heroArmor.totalB,partyHeroes[nearbyHeroIndices[i]].heroHelmet.magicDefenseBonus ,partyHeroes[nearbyHeroIndices[i]].heroAccessory.magicDefenseBonus, partyHeroes[nearbyHeroIndices[i]].heroMagicDefenseBuff,partyHeroes[nearbyHeroIndices[i]].heroMagicDefenseDebuff);
	                    		// Integer maths: `enemyMagicAttack` 80 and `powerPercent` 150 give 120, and `heroMagicDefense` 30
	                    		// then leaves 90. `damageDealt` has 20 entries, so `nearbyHeroCount`
	                    		// must not exceed 20.
	                    		damageDealt[i]=(units[activeEnemy].enemyMagicAttack*settings[units[activeEnemy].chosenSpellIndex].powerPercent/100)-partyHeroes[nearbyHeroIndices[i]].heroMagicDefense;
			            		if (damageDealt[i]<1)damageDealt[i]=1;// 伤害至少为1
			            		partyHeroes[nearbyHeroIndices[i]].hitPoints=partyHeroes[nearbyHeroIndices[i]].hitPoints-damageDealt[i];
			            		// A target at `hitPoints` 0 or below is frozen, unstunned and clamped
			            		// to 0.
			            		if (partyHeroes[nearbyHeroIndices[i]].hitPoints<=0){
			            			accumulateEnemyBarOnKill(activeEnemy,nearbyHeroIndices[i]);
			            			hasKills=true;
			            			partyHeroes[nearbyHeroIndices[i]].dead=true; partyHeroes[nearbyHeroIndices[i]].heroCounterPending=false;
			            			partyHeroes[nearbyHeroIndices[i]].hitPoints=0;
			            			lastKilled=nearbyHeroIndices[i];
			            	}
	        			}
			        	deadCount=0;
			            // This pass counts every frozen target in `nearbyHeroIndices`, including ones
			            // frozen before this attack. `fallenIndices` holds only 10.
			            for (int i=0;i<nearbyHeroCount;i++){// 记录被击倒的目标
					        	if (partyHeroes[nearbyHeroIndices[i]].dead)
			       				{
			       				lastKilled=nearbyHeroIndices[i];
	                         	hasKills=true;
	                         	fallenIndices[deadCount]=nearbyHeroIndices[i];
	                         	deadCount++;}
			            }
	            }
	        }
	        else 
	        {
	        	// Ends the fight. After `unitNum` such calls, `enemyTurnIndex` resets and
	        	// `enemyUnitsDone` is set.
	        	enemyTurnState=0;isFighting=false;units[activeEnemy].enemyCanAct=false;
	        	if (enemyTurnIndex<unitNum)enemyTurnIndex=enemyTurnIndex+1;
	        	if(enemyTurnIndex==unitNum){
	        		enemyTurnIndex=0;
	        		enemyUnitsDone=true;
	        	}
	        }
    }
    /**
     * `actionCode` works as a frame counter. At 7 the cursor jumps to target `targetCursor`, and at
     * 25 the next target starts again at 7, so each target takes 18 steps.
     */
    public void advanceTurnStep(){
    	if (actionCode==7){
    		cursorCol=partyHeroes[nearbyHeroIndices[targetCursor]].gridX;
    		cursorRow=partyHeroes[nearbyHeroIndices[targetCursor]].gridY+1;
    		growHeroArmorExp(nearbyHeroIndices[targetCursor]);
    		}
    	actionCode++;
    	if (actionCode==25){
			if (targetCursor<(nearbyHeroCount-1))
		    	{targetCursor++;
			    actionCode=7;}
			else {
				targetCursor=0;
				hitTargetCount=0;
				if (hitTargetCount==0){
					actionCode=0;
					if (hasKills==false)
						{enemyTurnState=0;isFighting=false;
						if (enemyTurnIndex<unitNum)enemyTurnIndex=enemyTurnIndex+1;}
					if (hasKills==true){
						hasKills=false;
						attackPending=false;
						enemyTurnState=10;
						removalBlinkTimer=0;
					}
					if(units[activeEnemy].enemyDefeated==false)units[activeEnemy].enemyCanAct=false;
				}
				else {attackHit=false;}
		}}}
    public void handleHoldPositionCommand(){
        // `computeEnemyUnitReach` uses the `enemyMoveRange` value left over from before. It is refreshed only
        // afterwards, unlike in the other three handlers.
        computeEnemyUnitReach(units[activeEnemy].enemyMoveRange,4,units[activeEnemy].tileX,units[activeEnemy].tileY);
        collectAttackersOfCell(units[activeEnemy].enemyTargetRange,units[activeEnemy].tileX,units[activeEnemy].tileY+1);
        units[activeEnemy].enemyMoveRange=calcMovementValue(units[activeEnemy].enemyBaseMove,units[activeEnemy].enemyAccessory.moveBonus,units[activeEnemy].enemyMoveBuff,units[activeEnemy].enemyMoveDebuff);
		// Destination equals the unit's own cell, so `planMovePath` returns at once and the unit
		// does not move.
		planMovePath(units[activeEnemy].tileX,units[activeEnemy].tileY+1,units[activeEnemy].tileX,units[activeEnemy].tileY,units[activeEnemy].facing,units[activeEnemy].enemyMoveRange);
		if(aiSearchResult==1){}
		if(aiSearchResult==0){}
		if(aiSearchResult==2){
        sortCandidatesByHeroHitPoints();
        isFighting=true;
        sortCandidatesByHeroHitPoints();
		}
	    
    }
    public void handleMoveCommand(){
        units[activeEnemy].enemyMoveRange=calcMovementValue(units[activeEnemy].enemyBaseMove,units[activeEnemy].enemyAccessory.moveBonus,units[activeEnemy].enemyMoveBuff,units[activeEnemy].enemyMoveDebuff);
        computeEnemyUnitReach(units[activeEnemy].enemyMoveRange,8,units[activeEnemy].tileX,units[activeEnemy].tileY);
		if(aiSearchResult==0)planMovePath(units[activeEnemy].tileX,units[activeEnemy].tileY+1,units[activeEnemy].tileX,units[activeEnemy].tileY,units[activeEnemy].facing,units[activeEnemy].enemyMoveRange);
		if(aiSearchResult==1){
			// Plans toward `aiDestinationCol`/`aiDestinationRow`, steps the cursor back toward the unit until it
			// reaches an inMoveRange tile, then re-plans to that tile.
			planMovePath(aiDestinationCol,aiDestinationRow,units[activeEnemy].tileX,units[activeEnemy].tileY,units[activeEnemy].facing,units[activeEnemy].enemyMoveRange);scrollUntilOpenTile(units[activeEnemy].tileX,units[activeEnemy].tileY);
			planMovePath(cursorCol,cursorRow,units[activeEnemy].tileX,units[activeEnemy].tileY,units[activeEnemy].facing,units[activeEnemy].enemyMoveRange);}
		if(aiSearchResult==2){
			isFighting=true;
			collectHeroesWithTargets(units[activeEnemy].enemyTargetRange);
			sortCandidatesByHeroHitPoints();
			findDestinationNearHero(units[activeEnemy].enemyTargetRange);
			System.out.println("moveWayX"+aiDestinationCol);
			System.out.println("moveWayY"+aiDestinationRow);
			cursorCol=aiDestinationCol;
			cursorRow=aiDestinationRow;
			planMovePath(cursorCol,cursorRow,units[activeEnemy].tileX,units[activeEnemy].tileY,units[activeEnemy].facing,units[activeEnemy].enemyMoveRange);}
    }
    public void handleHealerCommand(){
        units[activeEnemy].enemyMoveRange=calcMovementValue(units[activeEnemy].enemyBaseMove,units[activeEnemy].enemyAccessory.moveBonus,units[activeEnemy].enemyMoveBuff,units[activeEnemy].enemyMoveDebuff);
        computeEnemyUnitReach(units[activeEnemy].enemyMoveRange,6,units[activeEnemy].tileX,units[activeEnemy].tileY);
        System.out.println("cccc0000");
        collectEnemyUnitsWithTargets(4);System.out.println("cccc1111");
		pickHealTargets();
        // With no target picked, the unit stays in place. Otherwise it moves to the block found
        // for the targets.
        if (healTargetIndex<0&&attackBoostTargetIndex<0&&defenseBoostTargetIndex<0&&magicAttackBoostTargetIndex<0&&magicDefenseBoostTargetIndex<0)planMovePath(units[activeEnemy].tileX,units[activeEnemy].tileY+1,units[activeEnemy].tileX,units[activeEnemy].tileY,units[activeEnemy].facing,units[activeEnemy].enemyMoveRange);	
		else{
			isFighting=true;
			findDestinationNearEnemyUnit(units[activeEnemy].enemyTargetRange);
			cursorCol=aiDestinationCol;
			cursorRow=aiDestinationRow;
			planMovePath(cursorCol,cursorRow,units[activeEnemy].tileX,units[activeEnemy].tileY,units[activeEnemy].facing,units[activeEnemy].enemyMoveRange);
		}
    }
    public void handleChaseCommand(){
        units[activeEnemy].enemyMoveRange=calcMovementValue(units[activeEnemy].enemyBaseMove,units[activeEnemy].enemyAccessory.moveBonus,units[activeEnemy].enemyMoveBuff,units[activeEnemy].enemyMoveDebuff);
        computeEnemyUnitReach(units[activeEnemy].enemyMoveRange,12,units[activeEnemy].tileX,units[activeEnemy].tileY);
        if (aiSearchResult==0){
    	pickNearestCandidate(partyHeroes[targetHeroIndex].gridX,partyHeroes[targetHeroIndex].gridY);
        planMovePath(aiDestinationCol,aiDestinationRow,units[activeEnemy].tileX,units[activeEnemy].tileY,units[activeEnemy].facing,units[activeEnemy].enemyMoveRange);scrollUntilOpenTile(units[activeEnemy].tileX,units[activeEnemy].tileY);
		planMovePath(cursorCol,cursorRow,units[activeEnemy].tileX,units[activeEnemy].tileY,units[activeEnemy].facing,units[activeEnemy].enemyMoveRange);}
        if (aiSearchResult==1){planMovePath(aiDestinationCol,aiDestinationRow,units[activeEnemy].tileX,units[activeEnemy].tileY,units[activeEnemy].facing,units[activeEnemy].enemyMoveRange);scrollUntilOpenTile(units[activeEnemy].tileX,units[activeEnemy].tileY);
		planMovePath(cursorCol,cursorRow,units[activeEnemy].tileX,units[activeEnemy].tileY,units[activeEnemy].facing,units[activeEnemy].enemyMoveRange);}
        if(aiSearchResult==2){
        	isFighting=true;
            collectHeroesWithTargets(units[activeEnemy].enemyTargetRange);
    		sortCandidatesByHeroHitPoints();
    		findDestinationNearHero(units[activeEnemy].enemyTargetRange);
    		cursorCol=aiDestinationCol;
    		cursorRow=aiDestinationRow;
    		planMovePath(cursorCol,cursorRow,units[activeEnemy].tileX,units[activeEnemy].tileY,units[activeEnemy].facing,units[activeEnemy].enemyMoveRange);
        }
    }
    public void pickHealTargets(){
    	healTargetIndex=-1;attackBoostTargetIndex=-1;defenseBoostTargetIndex=-1;magicAttackBoostTargetIndex=-1;magicDefenseBoostTargetIndex=-1;
 		for (int i=0;i<candidateCount;i++){
 			// Picks the first candidate with 100*`enemyMaxHitPoints`/`enemyHitPoints` of 200 or more, or in the band the
 			// third test covers. For example, `enemyMaxHitPoints` 3 and `enemyHitPoints` 2 give 150 and 300, which passes
 			// the third test. `enemyHitPoints` must be nonzero.
 			if(100*(units[candidateIndices[i]].enemyMaxHitPoints)/(units[candidateIndices[i]].enemyHitPoints)>300){healTargetIndex=candidateIndices[i];break;}
 			if(100*(units[candidateIndices[i]].enemyMaxHitPoints)/(units[candidateIndices[i]].enemyHitPoints)<=300&&100*(units[candidateIndices[i]].enemyMaxHitPoints)/(units[candidateIndices[i]].enemyHitPoints)>=200){healTargetIndex=candidateIndices[i];break;}
 			if(100*(units[candidateIndices[i]].enemyMaxHitPoints)/(units[candidateIndices[i]].enemyHitPoints)<=200&&200*(units[candidateIndices[i]].enemyMaxHitPoints)/(units[candidateIndices[i]].enemyHitPoints)>=300){healTargetIndex=candidateIndices[i];break;}
 		}
  		// Fallback picks apply only after round 6 with no primary. Each later pick runs only while
  		// the one before it is still -1, and each needs its `enemyStatusTimers` slot at 0.
  		if(healTargetIndex<0&&roundNumber>6){
  			if(units[activeEnemy].enemyLevel>=20){for (int i=0;i<candidateCount;i++){if(units[candidateIndices[i]].enemyStatusTimers[0]==0&&!(units[candidateIndices[i]].enemyTroopClass>=3&&units[candidateIndices[i]].enemyTroopClass<=5)){attackBoostTargetIndex=candidateIndices[i];break;}}}
  			if(units[activeEnemy].enemyLevel>=15&&attackBoostTargetIndex==-1){for (int i=0;i<candidateCount;i++){if(units[candidateIndices[i]].enemyStatusTimers[1]==0&&!(units[candidateIndices[i]].enemyTroopClass>=3&&units[candidateIndices[i]].enemyTroopClass<=7)){defenseBoostTargetIndex=candidateIndices[i];break;}}}
  			if(units[activeEnemy].enemyLevel>=20&&defenseBoostTargetIndex==-1){for (int i=0;i<candidateCount;i++){if(units[candidateIndices[i]].enemyStatusTimers[3]==0&&units[candidateIndices[i]].enemyTroopClass>=3&&units[candidateIndices[i]].enemyTroopClass<=5){magicAttackBoostTargetIndex=candidateIndices[i];break;}}}
  			if(units[activeEnemy].enemyLevel>=15&&magicAttackBoostTargetIndex==-1){for (int i=0;i<candidateCount;i++){if(units[candidateIndices[i]].enemyStatusTimers[2]==0&&!(units[candidateIndices[i]].enemyTroopClass>=3&&units[candidateIndices[i]].enemyTroopClass<=7)){magicDefenseBoostTargetIndex=candidateIndices[i];break;}}}
  		}

	}

	/**
	 * Moves the cursor, at most two cells, toward the hero at heroIndex before its skill runs.
	 */
	public void moveCursorTowardsHero(int heroIndex) {
		moveCursorTowards(partyHeroes[heroIndex].gridX, partyHeroes[heroIndex].gridY + 1);
	}

  /*
 * Full-screen canvas that paints one of six scenes from the shared state fields. Every branch
 * reads the fields in place, so the arrays and indexes a state uses must be set before that
 * state's code is assigned.
 */


  // Draws the current scene (gameState) together with the overlay for the active state code.
  protected void drawBattleField(Graphics graphics) {
    // Scenes are tested with separate ifs rather than else-if. Only one scene value is active at a
    // time, so exactly one block runs.
    if (this.gameState == 3) {
      drawBackground(graphics);
      graphics.setColor(255, 219, 162); //ffdba2
      drawTextLines(graphics, 22, 25);
    }
    if (this.gameState == 4) {
      drawBackground(graphics);
      graphics.setColor(255, 219, 162); //ffdba2
      
      // Text is held back for the first two frame ticks of this scene.
      if(this.stateTimer > 1)
    	  drawTextLines(graphics, 20, 70);
    }

    if (this.gameState == 5) {
      drawBackground(graphics);
      drawMessageBox(graphics, 105, "\u6e38\u620f\u5267\u7ec8");
    }
    
    if (this.gameState == 0) {
      drawBackground(graphics);
      // newGameStep picks the creation step. Each step draws its own panel over the shared
      // background.
      if (this.newGameStep == 0) {
    	graphics.setColor(255, 219, 162); //ffdba2
        drawTextLines(graphics, 20, 70);
      }
      if (this.newGameStep == 1) {
        this.renderer.drawDifficultySelect(graphics);
        // Once listCursor reaches 2, and unless hellDifficultyUnlocked is set, a right-aligned name tag
        // replaces the buttons. Its x is 240 minus the width of a fixed string minus 10, so its
        // right margin does not depend on the tag's own text.
        if (this.listCursor >= 2 && !this.hellDifficultyUnlocked) {
          drawSoftKeyLabel(graphics, this.screenWidth - this.font.stringWidth("\u9a91  \u5175") - 10, 28, "\u8fd4  \u56de");
        }
        else {
          drawButtons(graphics);
        }
      }
      if (this.newGameStep == 2) {
        this.renderer.drawClassSelect(graphics);
        drawButtons(graphics);
      }
      if (this.newGameStep == 3) {
        this.renderer.fillPanel(graphics, (this.screenWidth - 160) / 2, 70, 160, 120);
        this.renderer.drawFrame(graphics, (this.screenWidth - 160) / 2, 70, 160, 120);
        graphics.setColor(255, 219, 162); //ffdba2
        drawTextLines(graphics, (this.screenWidth - 160) / 2 + 5, 75);
        drawButtons(graphics);
      }
      if (this.newGameStep == 4) {
        // The panel is centred with (240 - 160) / 2 = 40. It is drawn 2 px left of and 10 px above
        // the text origin (textLeft, textTop).
        int textLeft = (this.screenWidth - 160) / 2;
        int textTop = 60;
        int labelIndent = 24;
        this.renderer.fillPanel(graphics, textLeft - 2, textTop - 10, 160, 140);
        // The highlight row moves 30 px per rowCursor step, so rows 0, 1 and 2 start at y 60, 90
        // and 120. This matches the 30 px spacing of the three attribute lines.
        fillBlueRect(graphics, textLeft - 2, textTop - 3 + 30 * this.rowCursor + 3, 160, 24);
        this.renderer.drawFrame(graphics, textLeft - 2, textTop - 10, 160, 140);
        graphics.setColor(255, 219, 162); //ffdba2
        graphics.drawString("\u6b66\u529b\u503c:     " + this.attackValue, textLeft + labelIndent, textTop + 5, 20);
        graphics.drawString("\u7edf\u5e05\u503c:     " + this.leadershipValue, textLeft + labelIndent, textTop + 30 + 5, 20);
        graphics.drawString("\u667a\u529b\u503c:     " + this.intelligenceValue, textLeft + labelIndent, textTop + 60 + 5, 20);
        graphics.drawString("\u5269\u4f59\u5c5e\u6027\u70b9: ", textLeft + labelIndent, textTop + 90, 20);
        graphics.setColor(255, 0, 0); //ff0000
        // The remaining-points number starts right after the measured label, and 1 px lower than
        // the label.
        graphics.drawString("" + this.remainingPoints, textLeft + labelIndent + this.font.stringWidth("\u5269\u4f59\u5c5e\u6027\u70b9: "), textTop + 91, 20);
        graphics.setColor(255, 255, 0); //ffff00
        // Marker image on the selected row. Its x comes from the width of the first label, so it
        // sits at the same column on every row.
        graphics.drawImage(this.minusImage, textLeft + this.font.stringWidth("\u6b66\u529b\u503c:   ") + labelIndent - 5, textTop + 6 + 30 * this.rowCursor + 5, 20);
        // The second cursor image goes after the selected attribute's value. Its x grows with the
        // number's width, so it follows the value as it changes from two to three digits.
        if(this.rowCursor == 0) {
        	graphics.drawImage(this.plusImage, textLeft + this.font.stringWidth("\u6b66\u529b\u503c:   " + this.attackValue) + 15 + labelIndent - 5, textTop + 4 + 30 * this.rowCursor + 5, 20);
        }
        if(this.rowCursor == 1) {
        	graphics.drawImage(this.plusImage, textLeft + this.font.stringWidth("\u7edf\u5e05\u503c:   " + this.leadershipValue) + 15 + labelIndent - 5, textTop + 4 + 30 * this.rowCursor + 5, 20);
        }
        if(this.rowCursor == 2) {
        	graphics.drawImage(this.plusImage, textLeft + this.font.stringWidth("\u667a\u529b\u503c:   " + this.intelligenceValue) + 15 + labelIndent - 5, textTop + 4 + 30 * this.rowCursor + 5, 20);
        }
        
        drawButtons(graphics);
      }
    }
    if (this.gameState == 1) {
      // Painter's order. Each later call draws over earlier ones, so map, then markers, then
      // cursor, then overlay, then menus and dialogs end up stacked in that order.
      drawBackgroundObjects(graphics);
      if (this.actionState == 0) {
      }
      drawMap(graphics);
      drawFortifications(graphics);
      // Movement and reach markers for the selected unit. activeUnit is checked here, but state 3
      // below relies on it without a check.
      if (((this.actionState == 1) && (this.activeUnit >= 0))) {
        drawReachableCells(graphics, this.partyHeroes[this.activeUnit].heroMoveRange, this.partyHeroes[this.activeUnit].gridX, this.partyHeroes[this.activeUnit].gridY);
        outlineDiamond(graphics, this.partyHeroes[this.activeUnit].heroAttackRange, this.partyHeroes[this.activeUnit].gridX, this.partyHeroes[this.activeUnit].gridY);
      }
      if (((this.actionState == 101) && (this.enemyTurnState == 2))) {
        // enemyUnitsDone selects which array supplies the acting unit in state 101/2:
        // units[activeEnemy] when false, enemies[activeMonster] when true.
        if (!this.enemyUnitsDone) {
          drawReachableCells(graphics, this.units[this.activeEnemy].enemyMoveRange, this.units[this.activeEnemy].tileX, this.units[this.activeEnemy].tileY);
          outlineDiamond(graphics, this.units[this.activeEnemy].enemyAttackRange, this.units[this.activeEnemy].tileX, this.units[this.activeEnemy].tileY);
        }
        else {
          drawReachableCells(graphics, this.enemies[this.activeMonster].movePoints, this.enemies[this.activeMonster].tileX, this.enemies[this.activeMonster].tileY);
          outlineDiamond(graphics, this.enemies[this.activeMonster].normalAttackRange, this.enemies[this.activeMonster].tileX, this.enemies[this.activeMonster].tileY);
        }
      }
      // activeEnemyRangeShown and activeMonsterRangeShown act as on/off flags here. At value 1 they add the marker overlay for
      // the selected entry of units or enemies.
      if (((this.activeEnemyRangeShown == 1) && (this.activeEnemy >= 0))) {
        drawReachableCells(graphics, this.units[this.activeEnemy].enemyMoveRange, this.units[this.activeEnemy].tileX, this.units[this.activeEnemy].tileY);
        outlineDiamond(graphics, this.units[this.activeEnemy].enemyAttackRange, this.units[this.activeEnemy].tileX, this.units[this.activeEnemy].tileY);
      }
      if (((this.activeMonsterRangeShown == 1) && (this.activeMonster >= 0))) {
        drawReachableCells(graphics, this.enemies[this.activeMonster].movePoints, this.enemies[this.activeMonster].tileX, this.enemies[this.activeMonster].tileY);
        outlineDiamond(graphics, this.enemies[this.activeMonster].normalAttackRange, this.enemies[this.activeMonster].tileX, this.enemies[this.activeMonster].tileY);
      }
      // Targeting preview. The reach is drawn from the unit's grid cell, and the area fill is
      // drawn at the cursor using cursorRow - 1. Every area fill below passes the same row offset.
      if (this.actionState == 3) {
        drawImageDiamond(graphics, this.partyHeroes[this.activeUnit].heroAttackRange, this.partyHeroes[this.activeUnit].gridX, this.partyHeroes[this.activeUnit].gridY, 13780225);
        fillRangeColor(graphics, this.partyHeroes[this.activeUnit].heroAttackArea, this.cursorCol, this.cursorRow - 1, 16752703);
      }
      if ((this.actionState == -3) && (this.stateTimer > 0)) {
        drawGoalCells(graphics);
      }
      // When enemyUnitsDone is true, spellIndex >= 0 switches both the reach (spellRange instead of normalAttackRange)
      // and the area (spellArea instead of attackArea) read from enemies.
      if (this.enemyTurnState == 3) {
        if (this.enemyUnitsDone) {
          if (this.enemies[this.activeMonster].spellIndex >= 0) {
            drawImageRange(graphics, this.enemies[this.activeMonster].spellRange, this.enemies[this.activeMonster].tileX, this.enemies[this.activeMonster].tileY, 13780225);
            fillRangeColor(graphics, this.enemies[this.activeMonster].spellArea, this.cursorCol, this.cursorRow - 1, 16752703);
          }
          else {
            drawImageRange(graphics, this.enemies[this.activeMonster].normalAttackRange, this.enemies[this.activeMonster].tileX, this.enemies[this.activeMonster].tileY, 13780225);
            fillRangeColor(graphics, this.enemies[this.activeMonster].attackArea, this.cursorCol, this.cursorRow - 1, 16752703);
          }
        }
        if (!this.enemyUnitsDone) {
          drawImageDiamond(graphics, this.units[this.activeEnemy].enemyAttackRange, this.units[this.activeEnemy].tileX, this.units[this.activeEnemy].tileY, 13780225);
          fillRangeColor(graphics, this.units[this.activeEnemy].enemyAttackArea, this.cursorCol, this.cursorRow - 1, 16752703);
        }
      }
      // Skill-targeting states come in odd/even pairs. Only odd values draw the preview. 61..79
      // read renderer.skills, 81..97 poisonSkills, 201..219 elementSkills, and 221..239
      // infantrySkills, all indexed by skillIndex.
      if ((this.actionState >= 61) && (this.actionState <= 79)) {
        if (this.actionState % 2 == 1) {
          drawImageRange(graphics, this.renderer.skills[this.skillIndex].range, this.partyHeroes[this.activeUnit].gridX, this.partyHeroes[this.activeUnit].gridY, 13780225);
          fillRangeColor(graphics, this.renderer.skills[this.skillIndex].areaRadius, this.cursorCol, this.cursorRow - 1, 16752703);
        }
      }
      if ((this.actionState >= 81) && (this.actionState <= 97)) {
        if (this.actionState % 2 == 1) {
          drawImageRange(graphics, this.renderer.poisonSkills[this.skillIndex].range, this.partyHeroes[this.activeUnit].gridX, this.partyHeroes[this.activeUnit].gridY, 13780225);
          fillRangeColor(graphics, this.renderer.poisonSkills[this.skillIndex].areaRadius, this.cursorCol, this.cursorRow - 1, 16752703);
        }
      }
      if ((this.actionState >= 201) && (this.actionState <= 219)) {
        if (this.actionState % 2 == 1) {
          drawImageRange(graphics, this.renderer.elementSkills[this.skillIndex].range, this.partyHeroes[this.activeUnit].gridX, this.partyHeroes[this.activeUnit].gridY, 13780225);
          fillRangeColor(graphics, this.renderer.elementSkills[this.skillIndex].areaRadius, this.cursorCol, this.cursorRow - 1, 16752703);
        }
      }
      if ((this.actionState >= 221) && (this.actionState <= 239)) {
        if (this.actionState % 2 == 1) {
          drawImageRange(graphics, this.infantrySkills[this.skillIndex].range, this.partyHeroes[this.activeUnit].gridX, this.partyHeroes[this.activeUnit].gridY, 13780225);
          fillRangeColor(graphics, this.infantrySkills[this.skillIndex].areaRadius, this.cursorCol, this.cursorRow - 1, 16752703);
        }
      }
      // Uses non-short-circuit "|". All five comparisons are evaluated, which gives the same
      // result as "||" because none of them has side effects. In states 60, 62, 64, 66 and 68 the
      // skill index comes from units[activeEnemy].frozen rather than skillIndex.
      if (((this.enemyTurnState == 60) | (this.enemyTurnState == 62) | (this.enemyTurnState == 64) | (this.enemyTurnState == 66) | (this.enemyTurnState == 68))) {
        drawImageRange(graphics, this.renderer.skills[this.units[this.activeEnemy].chosenSpellIndex].range, this.units[this.activeEnemy].tileX, this.units[this.activeEnemy].tileY, 13780225);
        fillRangeColor(graphics, this.renderer.skills[this.units[this.activeEnemy].chosenSpellIndex].areaRadius, this.cursorCol, this.cursorRow - 1, 16752703);
      }
      if (this.enemyTurnState == 80) {
        drawImageRange(graphics, this.renderer.elementSkills[this.units[this.activeEnemy].chosenSpellIndex].range, this.units[this.activeEnemy].tileX, this.units[this.activeEnemy].tileY, 13780225);
        fillRangeColor(graphics, this.renderer.elementSkills[this.units[this.activeEnemy].chosenSpellIndex].areaRadius, this.cursorCol, this.cursorRow - 1, 16752703);
      }
      if (this.enemyTurnState == 100) {
        drawImageRange(graphics, this.renderer.poisonSkills[this.units[this.activeEnemy].chosenSpellIndex].range, this.units[this.activeEnemy].tileX, this.units[this.activeEnemy].tileY, 13780225);
        fillRangeColor(graphics, this.renderer.poisonSkills[this.units[this.activeEnemy].chosenSpellIndex].areaRadius, this.cursorCol, this.cursorRow - 1, 16752703);
      }
      if (this.enemyTurnState == 180) {
        drawImageRange(graphics, this.monsterSpells[this.units[this.activeEnemy].chosenSpellIndex].range, this.units[this.activeEnemy].tileX, this.units[this.activeEnemy].tileY, 13780225);
        fillRangeColor(graphics, this.monsterSpells[this.units[this.activeEnemy].chosenSpellIndex].areaRadius, this.cursorCol, this.cursorRow - 1, 16752703);
      }
      // The item preview draws only a reach, in the area colour, with no separate area fill.
      if (this.actionState == 401) {
        drawImageRange(graphics, this.bagItems[this.activeItemIndex].useRange, this.partyHeroes[this.activeUnit].gridX, this.partyHeroes[this.activeUnit].gridY, 16752703);
      }
      // Called from inside paint, so it advances once per repaint, and only while menu state 2 is
      // open with pathIndex above 0.
      if ((this.actionState == 2) && 
          (this.pathIndex > 0)) {
        stepHeroAlongPath();
      }
      
      // The empty branch hides the map cursor in states 2, 4 and 60. Every other state draws it.
      if ((this.actionState == 2) || (this.actionState == 4) || (this.actionState == 60)) {
      }
      else {
        drawCursorFrame(graphics);
      }
      paintBattlefield(graphics);
      if (this.actionState == 2) {
        drawTextBox(graphics, 6, "\u6b66  \u5668", 65);
        drawCommandMenu(graphics, 65);
      }
      if (this.actionState == -22) {
        drawTextBox(graphics, 3, "\u6b66  \u5668", 90);
        drawThreeLines(graphics, "\u88c5  \u5907", "\u89e3  \u9664", "\u4e22  \u5f03", 90);
      }
      // The status panel is kept at the top in the equipment states 13 and -113. In the compare
      // states 30..33 it goes to the bottom (y = 320 - 35 = 285).
      if ((this.actionState != 13) && (this.actionState != -113)) {
        if ((this.actionState == 30) || (this.actionState == 31) || (this.actionState == 32) || (this.actionState == 33)) {
          this.renderer.drawBattleStatus(graphics, 30, this.screenHeight - 35);
        }
        else {
          // Otherwise the panel avoids the cursor. Example: cursorRow 9 with tileSize 22 and
          // cameraY 0 gives 198, which is above 160, so the panel moves to y 1.
          if (this.cursorRow * this.tileSize - this.cameraY > this.screenHeight / 2) {
            this.renderer.drawBattleStatus(graphics, 30, 1);
          }
          else {
            this.renderer.drawBattleStatus(graphics, 30, this.screenHeight - 35);
          }
        }
      }
      else {
        this.renderer.drawBattleStatus(graphics, 30, 1);
      }
      this.renderer.drawTerrainStatus(graphics);
      if (this.actionState == 60) {
        this.renderer.drawGridBackground(graphics);
        this.renderer.drawSkillMenu(graphics, this.partyHeroes[this.activeUnit].heroLevel);
        // Page arrows sit on either side of the centred skill grid. The left one is 20 px before
        // the grid's left edge, and the right one is 4 px past its right edge.
        drawPageArrowText(graphics, (this.screenWidth - this.renderer.menuPanelWidth) / 2 - 20, this.screenHeight / 2, (this.screenWidth - this.renderer.menuPanelWidth) / 2 + this.renderer.menuPanelWidth + 4, this.screenHeight / 2);
      }
      if (this.actionState == 11) {
        drawTextBox(graphics, 2, "\u72b6  \u6001", 60);
        drawThreeLines(graphics, "\u72b6  \u6001", "\u88c5  \u5907", "", 60);
      }
      if (this.actionState == 12) {
        if (this.activeUnit >= 0) {
          // Same panel call as for units below, fed from Hero fields in matching argument
          // positions.
          this.renderer.drawCharacterPanel(graphics, this.partyHeroes[this.activeUnit].title, this.partyHeroes[this.activeUnit].heroLevel, this.partyHeroes[this.activeUnit].subtitle, this.partyHeroes[this.activeUnit].experiencePoints, this.partyHeroes[this.activeUnit].strength, this.partyHeroes[this.activeUnit].leadership, this.partyHeroes[this.activeUnit].intelligence, this.partyHeroes[this.activeUnit].heroStatusTimers, this.partyHeroes[this.activeUnit].heroAttack, this.partyHeroes[this.activeUnit].defense, this.partyHeroes[this.activeUnit].magic, this.partyHeroes[this.activeUnit].heroMagicDefense, this.partyHeroes[this.activeUnit].heroMoveRange);
        }
        if (this.activeEnemy >= 0) {
          this.renderer.drawCharacterPanel(graphics, this.units[this.activeEnemy].name, this.units[this.activeEnemy].enemyLevel, this.units[this.activeEnemy].desc, this.units[this.activeEnemy].enemyExperience, this.units[this.activeEnemy].enemyStrength, this.units[this.activeEnemy].enemyLeadership, this.units[this.activeEnemy].enemyIntelligence, this.units[this.activeEnemy].enemyStatusTimers, this.units[this.activeEnemy].enemyAttack, this.units[this.activeEnemy].enemyDefense, this.units[this.activeEnemy].enemyMagicAttack, this.units[this.activeEnemy].enemyMagicDefense, this.units[this.activeEnemy].enemyMoveRange);
        }
        if (this.activeMonster >= 0) {
          this.renderer.drawCharacterInfo(graphics);
        }
      }
      if ((this.actionState == 13) || (this.actionState == -113)) {
        if (this.activeUnit >= 0) {
          this.renderer.drawEquipmentPanel(graphics, this.partyHeroes[this.activeUnit].title, this.partyHeroes[this.activeUnit].heroWeapon, this.partyHeroes[this.activeUnit].heroArmor, this.partyHeroes[this.activeUnit].heroHelmet, this.partyHeroes[this.activeUnit].heroAccessory);
          // Slot details follow rowCursor. 1 = heroWeapon, 2 = heroArmor, 3 = heroHelmet, 4 = heroAccessory. The
          // details are skipped when the slot's label or name is the literal string shown.
          if ((this.rowCursor == 1) && (this.partyHeroes[this.activeUnit].heroWeapon.label != "\u672a\u88c5\u5907")) {
            this.renderer.drawWeaponStats(graphics, this.partyHeroes[this.activeUnit].heroWeapon);
          }
          if ((this.rowCursor == 2) && (this.partyHeroes[this.activeUnit].heroArmor.name != "\u672a\u88c5\u5907")) {
            this.renderer.drawArmorStats(graphics, this.partyHeroes[this.activeUnit].heroArmor);
          }
          if ((this.rowCursor == 3) && (this.partyHeroes[this.activeUnit].heroHelmet.name != "\u672a\u88c5\u5907")) {
            this.renderer.drawHelmetOrAccessoryStats(graphics, this.partyHeroes[this.activeUnit].heroHelmet);
          }
          if ((this.rowCursor == 4) && (this.partyHeroes[this.activeUnit].heroAccessory.name != "\u672a\u88c5\u5907")) {
            this.renderer.drawHelmetOrAccessoryStats(graphics, this.partyHeroes[this.activeUnit].heroAccessory);
          }
        }
        if (this.activeEnemy >= 0) {
          this.renderer.drawEquipmentPanel(graphics, this.units[this.activeEnemy].name, this.units[this.activeEnemy].enemyWeapon, this.units[this.activeEnemy].enemyArmor, this.units[this.activeEnemy].enemyHelmet, this.units[this.activeEnemy].enemyAccessory);
          if ((this.rowCursor == 1) && (this.units[this.activeEnemy].enemyWeapon.label != "\u672a\u88c5\u5907")) {
            this.renderer.drawWeaponStats(graphics, this.units[this.activeEnemy].enemyWeapon);
          }
          if ((this.rowCursor == 2) && (this.units[this.activeEnemy].enemyArmor.name != "\u672a\u88c5\u5907")) {
            this.renderer.drawArmorStats(graphics, this.units[this.activeEnemy].enemyArmor);
          }
          if ((this.rowCursor == 3) && (this.units[this.activeEnemy].enemyHelmet.name != "\u672a\u88c5\u5907")) {
            this.renderer.drawHelmetOrAccessoryStats(graphics, this.units[this.activeEnemy].enemyHelmet);
          }
          if ((this.rowCursor == 4) && (this.units[this.activeEnemy].enemyAccessory.name != "\u672a\u88c5\u5907")) {
            this.renderer.drawHelmetOrAccessoryStats(graphics, this.units[this.activeEnemy].enemyAccessory);
          }
        }
        // For an enemies entry only the equipment panel is drawn. No per-slot details are shown.
        if (this.activeMonster >= 0) {
          this.renderer.drawEquipmentPanel(graphics, this.enemies[this.activeMonster].name, this.enemies[this.activeMonster].weapon, this.enemies[this.activeMonster].armor, this.enemies[this.activeMonster].headgear, this.enemies[this.activeMonster].accessory);
        }
      }
      if (this.actionState == 400) {
        this.renderer.drawItemList(graphics);
        // Up and down arrows are centred for a 7 px image: (240 - 7) / 2 = 116, at y pageUpArrowY (107)
        // and pageDownArrowY (206).
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.pageUpArrowY, (this.screenWidth - 7) / 2, this.pageDownArrowY);
      }
      if (this.actionState == 22) {
        drawHorizontalMenu(graphics, 4, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        this.renderer.drawWeaponGrid(graphics);
        // The weapon, armor and equip lists must be non-null here. They start as null.
        if (this.weaponSlots[this.activeItemIndex].label != "\u672a\u88c5\u5907") {
          this.renderer.drawWeaponStats(graphics, this.weaponSlots[this.activeItemIndex]);
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.pageUpArrowY, (this.screenWidth - 7) / 2, this.pageDownArrowY);
      }
      if (this.actionState == 23) {
        drawHorizontalMenu(graphics, 4, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        this.renderer.drawArmorGrid(graphics);
        if (this.armorInventory[this.activeItemIndex].name != "\u672a\u88c5\u5907") {
          this.renderer.drawArmorStats(graphics, this.armorInventory[this.activeItemIndex]);
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.pageUpArrowY, (this.screenWidth - 7) / 2, this.pageDownArrowY);
      }
      if (this.actionState == 24) {
        drawHorizontalMenu(graphics, 4, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        this.renderer.drawEquipGrid(graphics, this.helmetCount, this.helmetInventory);
        if (this.helmetInventory[this.activeItemIndex].name != "\u672a\u88c5\u5907") {
          this.renderer.drawHelmetOrAccessoryStats(graphics, this.helmetInventory[this.activeItemIndex]);
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.pageUpArrowY, (this.screenWidth - 7) / 2, this.pageDownArrowY);
      }
      if (this.actionState == 25) {
        drawHorizontalMenu(graphics, 4, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        this.renderer.drawEquipGrid(graphics, this.accessoryCount, this.accessoryInventory);
        if (this.accessoryInventory[this.activeItemIndex].name != "\u672a\u88c5\u5907") {
          this.renderer.drawHelmetOrAccessoryStats(graphics, this.accessoryInventory[this.activeItemIndex]);
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.pageUpArrowY, (this.screenWidth - 7) / 2, this.pageDownArrowY);
      }
      if (this.actionState == 26) {
        drawUnitMarkers(graphics);
      }
      if (this.actionState == 27) {
        drawHeroMarker(graphics);
      }
      if (this.actionState == 28) {
        drawHeroStatus(graphics);
      }
      if (this.actionState == 29) {
        drawUnitShadows(graphics);
      }
      // Confirmation view that compares the chosen bag entry with the unit's current gear. The
      // category comes from the state: 30 weapon, 31 armor, 32 helmetInventory against heroHelmet, 33 accessoryInventory
      // against heroAccessory.
      if (((this.actionState == 30) || (this.actionState == 31) || (this.actionState == 32) || (this.actionState == 33))) {
        if (this.actionState == 30) {
          this.renderer.drawWeaponCompare(graphics, this.weaponSlots[this.activeItemIndex], this.partyHeroes, this.activeUnit);
        }
        if (this.actionState == 31) {
          this.renderer.drawArmorCompare(graphics, this.armorInventory[this.activeItemIndex], this.partyHeroes, this.activeUnit);
        }
        if (this.actionState == 32) {
          this.renderer.drawHelmetOrAccessoryCompare(graphics, this.helmetInventory[this.activeItemIndex], this.partyHeroes[this.activeUnit].heroHelmet);
        }
        if (this.actionState == 33) {
          this.renderer.drawHelmetOrAccessoryCompare(graphics, this.accessoryInventory[this.activeItemIndex], this.partyHeroes[this.activeUnit].heroAccessory);
        }
        drawMessageBox(graphics, 150, "\u662f\u5426\u88c5\u5907");
        drawChoiceButtons(graphics, 195);
      }
      if (this.actionState == 50) {
        drawHeroEffects(graphics);
      }
      if (this.actionState == 51) {
        drawUnitEffects(graphics);
      }
      if (this.actionState == 52) {
        drawHeroOverlay(graphics);
      }
      if (this.actionState == 53) {
        drawUnitOverlays(graphics);
      }
      if (((this.actionState == 54) || (this.actionState == 55) || (this.actionState == 56) || (this.actionState == 57))) {
        drawMessageBox(graphics, 90, "\u662f\u5426\u89e3\u9664");
        drawChoiceButtons(graphics, 150);
      }
      if (this.actionState == -301) {
        drawMessageBox(graphics, 90, "\u662f\u5426\u66ff\u6362");
        drawChoiceButtons(graphics, 150);
      }
      if ((this.actionState == 99) || (this.actionState == 199)) {
        drawMessageBox(graphics, 90, "\u662f\u5426\u7ed3\u675f\u672c\u56de\u5408");
        drawChoiceButtons(graphics, 150);
      }
      if (this.actionState == 100) {
        drawMessageBox(graphics, 100, "\u654c\u519b\u884c\u52a8");
      }
      if (this.actionState == 10) {
        if (this.deadCount > 0) {
          // In state 10 the name comes from units, selected through fallenIndices[targetCursor]. In
          // state 101/10 below the same lookup goes into partyHeroes. deadCount > 0 takes priority over
          // the single-unit message.
          drawMessageBox(graphics, 60, "[ " + this.units[this.fallenIndices[this.targetCursor]].name + " ]\u64a4\u9000");
        }
        else if ((this.activeUnit >= 0) && (this.partyHeroes[this.activeUnit].dead)) {
          drawMessageBox(graphics, 60, "[ " + this.partyHeroes[this.activeUnit].title + " ]\u64a4\u9000");
        }
      }
      if ((this.actionState == 101) && (this.enemyTurnState == 10)) {
        if (this.deadCount > 0) {
          drawMessageBox(graphics, 60, "[ " + this.partyHeroes[this.fallenIndices[this.targetCursor]].title + " ]\u64a4\u9000");
        }
        else if ((this.activeEnemy >= 0) && (this.units[this.activeEnemy].enemyDefeated)) {
          drawMessageBox(graphics, 60, "[ " + this.units[this.activeEnemy].name + " ]\u64a4\u9000");
        }
      }
      if ((this.actionState == -2) && (this.stateTimer > 5)) {
        drawVictoryConditions(graphics);
      }
      if (this.actionState == -1) {
        if (this.stateTimer < 18) {
          // Timed banner. The round text is shown for stateTimer 0..17, a second message for
          // 18..29, and nothing from 30 on.
          drawOutlinedText(graphics, "\u7b2c" + this.roundNumber + "\u56de\u5408", (this.screenWidth - this.font.stringWidth("\u7b2c" + this.roundNumber + "\u56de\u5408")) / 2, (this.screenHeight - 15) / 2, 38655, 15198183);
        }
        else if (this.stateTimer < 30) {
          drawMessageBox(graphics, 100, "\u6211\u519b\u884c\u52a8");
        }
      }
      if (this.actionState == 120) {
        drawMessageBox(graphics, 100, "\u9b54\u6cd5\u4e0d\u8db3");
      }
      if (this.actionState == 19999) {
        // The panel is 4 px wider than the measured line and centred. The frame uses the same
        // rectangle so the border matches the fill.
        this.renderer.fillPanel(graphics, (this.screenWidth - this.font.stringWidth("\u5728\u795e\u517d\u7684\u6218\u6597\u7ed3\u754c\u4e2d") - 4) / 2, 88, this.font.stringWidth("\u5728\u795e\u517d\u7684\u6218\u6597\u7ed3\u754c\u4e2d") + 4, 45);
        this.renderer.drawFrame(graphics, (this.screenWidth - this.font.stringWidth("\u5728\u795e\u517d\u7684\u6218\u6597\u7ed3\u754c\u4e2d") - 4) / 2, 88, this.font.stringWidth("\u5728\u795e\u517d\u7684\u6218\u6597\u7ed3\u754c\u4e2d") + 4, 45);
        graphics.setColor(255, 219, 162); //ffdba2
        graphics.drawString("\u5728\u795e\u517d\u7684\u6218\u6597\u7ed3\u754c\u4e2d", (this.screenWidth - this.font.stringWidth("\u5728\u795e\u517d\u7684\u6218\u6597\u7ed3\u754c\u4e2d")) / 2, 90, 20);
        graphics.drawString("\u65e0\u6cd5\u4fdd\u5b58\u8fdb\u5ea6", (this.screenWidth - this.font.stringWidth("\u65e0\u6cd5\u4fdd\u5b58\u8fdb\u5ea6")) / 2, 110, 20);
      }
      if (this.actionState == 300) {
        drawCannotUseMessage(graphics);
      }
      if (this.actionState == 301) {
        drawMessageBox(graphics, 90, "\u662f\u5426\u6253\u5f00\u5b9d\u7bb1");
        drawChoiceButtons(graphics, 150);
      }
      if (this.actionState == 302) {
        drawItemDescription(graphics, "\u83b7\u5f97\u7269\u54c1  ");
      }
      if (this.actionState == -300) {
        drawItemDescription(graphics, "\u53d1\u73b0\u7269\u54c1  ");
      }
      if (this.actionState == 501) {
        drawDialogBox(graphics);
      }
      if (this.actionState == 0) {
      }
      if (this.actionState == -4) {
        this.renderer.drawBattleWin(graphics);
      }
      if ((this.actionState == -5) && (this.stateTimer < 25) && (this.stateTimer > 0)) {
        this.renderer.drawBattleReward(graphics);
      }
      if (this.actionState == -6) {
        this.renderer.drawBattleLose(graphics);
      }
      if (this.actionState == 1122) {
        drawMessageBox(graphics, 60, "\u4ed3\u5e93\u5df2\u6ee1");
      }
      if (this.actionState == 11122) {
        drawMessageBox(graphics, 60, "\u4ed3\u5e93\u5df2\u6ee1");
      }
      if (this.actionState == 80010) {
        drawMessageBox(graphics, 60, "\u65e0\u8fdb\u5ea6");
      }
      if (this.actionState == 9999) {
        drawTextBox(graphics, 2, "\u4fdd\u5b58\u8fdb\u5ea6", 90);
        drawThreeLines(graphics, "\u4fdd\u5b58\u8fdb\u5ea6", "\u8bfb\u53d6\u8fdb\u5ea6", "", 90);
      }
      if (this.actionState == 10000) {
        // Painting this state clears noticeShown, so a pending message flag does not survive opening
        // the save slots. The same happens in town dialog 9201.
        this.noticeShown = false;
        this.renderer.drawSaveSlots(graphics);
      }
      if (this.actionState == 10001) {
        drawMessageBox(graphics, 90, "\u662f\u5426\u4fdd\u5b58\u6e38\u620f");
        drawChoiceButtons(graphics, 150);
      }
      if (this.actionState == 10002) {
        drawMessageBox(graphics, 70, "\u8fdb\u5ea6\u5df2\u4fdd\u5b58");
      }
      if (this.actionState == 20000) {
        this.renderer.drawSaveSlots(graphics);
      }
      if (this.actionState == 20001) {
        drawMessageBox(graphics, 90, "\u662f\u5426\u8bfb\u53d6\u8fdb\u5ea6");
        drawChoiceButtons(graphics, 150);
      }
      if (this.actionState == 80002) {
        drawHeroLevelUp(graphics);
      }
      if (this.actionState == 80003) {
        drawEnemyLevelUp(graphics);
      }
      // The HUD is drawn after every dialog, so it always stays on top.
      paintHud(graphics);
      // Runs after all drawing, so this frame was drawn with the camera values that were current
      // when the paint started.
      updateCamera();
      if ((this.isKeyHeld) && (this.animStep <= 15)) {
      }
      if (this.soundEnabled) {
      }
    }
    if (this.gameState == 2) {
      drawBackground(graphics);
      // In the town scene dialogCode plays the role that actionState plays in battle. Each branch
      // is an independent if, and the empty ones draw nothing beyond the background.
      if (this.dialogCode == 9200) {
        drawMessageBox(graphics, 90, "\u662f\u5426\u4fdd\u5b58\u6e38\u620f");
        drawChoiceButtons(graphics, 150);
      }
      if (this.dialogCode == 9202) {
        drawMessageBox(graphics, 90, "\u662f\u5426\u8986\u76d6\u8bb0\u5f55");
        drawChoiceButtons(graphics, 150);
      }
      if (this.dialogCode == 9201) {
        this.noticeShown = false;
        drawBackground(graphics);
        this.renderer.drawSaveSlots(graphics);
      }
      if (this.dialogCode == 0) {
        this.renderer.drawCampMenu(graphics);
      }
      if (this.dialogCode == 1) {
        drawVerticalMenu(graphics, 2, 120);
        drawThreeLines(graphics, "\u4e70  \u8fdb", "\u5356  \u51fa", "", 120);
      }
      if (this.dialogCode == 3) {
        paintHeroGrid(graphics);
        if (this.noticeShown) {
          drawMessageBox(graphics, 120, "\u8bf7\u9009\u62e9\u89d2\u8272");
        }
      }
      if ((this.dialogCode == 7) || (this.dialogCode == 8) || (this.dialogCode == 10000)) {
        drawHorizontalMenu(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.pageUpArrowY, (this.screenWidth - 7) / 2, this.pageDownArrowY);
      }
      // Buy views list the renderer's stock with mode 1. The visible count and the bound on
      // activeItemIndex are shopWeaponCount (weapons), shopArmorCount (armors), shopHelmetCount (helmets),
      // shopAccessoryCount (accessories) and shopItemCount (items).
      if (this.dialogCode == 10) {
        drawFundsLabel(graphics, 5, 10);
        drawHorizontalMenu(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        drawWeaponList(graphics, this.renderer.weapons, this.shopWeaponCount, 1);
        // Without this bound the stats panel would read past the listed stock whenever the cursor
        // index is not below the count.
        if (this.activeItemIndex < this.shopWeaponCount) {
          this.renderer.drawWeaponStats(graphics, this.renderer.weapons[this.activeItemIndex]);
        }
        if (this.noticeShown) {
          drawMessageBox(graphics, 120, "\u8d2d\u4e70\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.pageUpArrowY, (this.screenWidth - 7) / 2, this.pageDownArrowY);
      }
      if (this.dialogCode == 11) {
        drawFundsLabel(graphics, 5, 10);
        drawHorizontalMenu(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        // Sell views list the player's own arrays with mode 2. These draw the stats before the
        // list, where buy views draw them after, so the list paints over any overlap here.
        if (this.weaponSlots[this.activeItemIndex].label != "\u672a\u88c5\u5907") {
          this.renderer.drawWeaponStats(graphics, this.weaponSlots[this.activeItemIndex]);
        }
        // Counts for the sell lists are weaponCount, armorCount, helmetCount,
        // accessoryCount and bagCount. They must not exceed the array lengths.
        drawWeaponList(graphics, this.weaponSlots, this.weaponCount, 2);
        if (this.noticeShown) {
          drawMessageBox(graphics, 120, "\u51fa\u552e\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.pageUpArrowY, (this.screenWidth - 7) / 2, this.pageDownArrowY);
      }
      if (this.dialogCode == 12) {
        drawFundsLabel(graphics, 5, 10);
        drawHorizontalMenu(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        if (this.weaponSlots[this.activeItemIndex].label != "\u672a\u88c5\u5907") {
          this.renderer.drawWeaponStats(graphics, this.weaponSlots[this.activeItemIndex]);
        }
        drawWeaponList(graphics, this.weaponSlots, this.weaponCount, 2);
        if (this.noticeShown) {
          drawMessageBox(graphics, 120, "\u51fa\u552e\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.pageUpArrowY, (this.screenWidth - 7) / 2, this.pageDownArrowY);
      }
      if (this.dialogCode == 20) {
        drawFundsLabel(graphics, 5, 10);
        drawHorizontalMenu(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        drawArmorList(graphics, this.renderer.armors, this.shopArmorCount, 1);
        if (this.activeItemIndex < this.shopArmorCount) {
          this.renderer.drawArmorStats(graphics, this.renderer.armors[this.activeItemIndex]);
        }
        if (this.noticeShown) {
          drawMessageBox(graphics, 120, "\u8d2d\u4e70\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.pageUpArrowY, (this.screenWidth - 7) / 2, this.pageDownArrowY);
      }
      if (this.dialogCode == 21) {
        drawFundsLabel(graphics, 5, 10);
        drawHorizontalMenu(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        if (this.armorInventory[this.activeItemIndex].name != "\u672a\u88c5\u5907") {
          this.renderer.drawArmorStats(graphics, this.armorInventory[this.activeItemIndex]);
        }
        drawArmorList(graphics, this.armorInventory, this.armorCount, 2);
        if (this.noticeShown) {
          drawMessageBox(graphics, 120, "\u51fa\u552e\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.pageUpArrowY, (this.screenWidth - 7) / 2, this.pageDownArrowY);
      }
      if (this.dialogCode == 22) {
        drawFundsLabel(graphics, 5, 10);
        drawHorizontalMenu(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        if (this.armorInventory[this.activeItemIndex].name != "\u672a\u88c5\u5907") {
          this.renderer.drawArmorStats(graphics, this.armorInventory[this.activeItemIndex]);
        }
        drawArmorList(graphics, this.armorInventory, this.armorCount, 2);
        if (this.noticeShown) {
          drawMessageBox(graphics, 120, "\u51fa\u552e\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.pageUpArrowY, (this.screenWidth - 7) / 2, this.pageDownArrowY);
      }
      if (this.dialogCode == 30) {
        drawFundsLabel(graphics, 5, 10);
        drawHorizontalMenu(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        if (this.activeItemIndex < this.shopHelmetCount) {
          this.renderer.drawHelmetOrAccessoryStats(graphics, this.renderer.helmets[this.activeItemIndex]);
        }
        drawHelmetList(graphics, this.renderer.helmets, this.shopHelmetCount, 1);
        if (this.noticeShown) {
          drawMessageBox(graphics, 120, "\u8d2d\u4e70\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.pageUpArrowY, (this.screenWidth - 7) / 2, this.pageDownArrowY);
      }
      if (this.dialogCode == 31) {
        drawFundsLabel(graphics, 5, 10);
        drawHorizontalMenu(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        if (this.helmetInventory[this.activeItemIndex].name != "\u672a\u88c5\u5907") {
          this.renderer.drawHelmetOrAccessoryStats(graphics, this.helmetInventory[this.activeItemIndex]);
        }
        drawHelmetList(graphics, this.helmetInventory, this.helmetCount, 2);
        if (this.noticeShown) {
          drawMessageBox(graphics, 120, "\u51fa\u552e\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.pageUpArrowY, (this.screenWidth - 7) / 2, this.pageDownArrowY);
      }
      if (this.dialogCode == 32) {
        drawFundsLabel(graphics, 5, 10);
        drawHorizontalMenu(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        if (this.helmetInventory[this.activeItemIndex].name != "\u672a\u88c5\u5907") {
          this.renderer.drawHelmetOrAccessoryStats(graphics, this.helmetInventory[this.activeItemIndex]);
        }
        drawHelmetList(graphics, this.helmetInventory, this.helmetCount, 2);
        if (this.noticeShown) {
          drawMessageBox(graphics, 120, "\u51fa\u552e\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.pageUpArrowY, (this.screenWidth - 7) / 2, this.pageDownArrowY);
      }
      if (this.dialogCode == 40) {
        drawFundsLabel(graphics, 5, 10);
        drawHorizontalMenu(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        if (this.activeItemIndex < this.shopAccessoryCount) {
          this.renderer.drawHelmetOrAccessoryStats(graphics, this.renderer.accessories[this.activeItemIndex]);
        }
        drawAccessoryList(graphics, this.renderer.accessories, this.shopAccessoryCount, 1);
        if (this.noticeShown) {
          drawMessageBox(graphics, 120, "\u8d2d\u4e70\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.pageUpArrowY, (this.screenWidth - 7) / 2, this.pageDownArrowY);
      }
      if (this.dialogCode == 41) {
        drawFundsLabel(graphics, 5, 10);
        drawHorizontalMenu(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        if (this.accessoryInventory[this.activeItemIndex].name != "\u672a\u88c5\u5907") {
          this.renderer.drawHelmetOrAccessoryStats(graphics, this.accessoryInventory[this.activeItemIndex]);
        }
        drawAccessoryList(graphics, this.accessoryInventory, this.accessoryCount, 2);
        if (this.noticeShown) {
          drawMessageBox(graphics, 120, "\u51fa\u552e\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.pageUpArrowY, (this.screenWidth - 7) / 2, this.pageDownArrowY);
      }
      if (this.dialogCode == 42) {
        drawFundsLabel(graphics, 5, 10);
        drawHorizontalMenu(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        if (this.accessoryInventory[this.activeItemIndex].name != "\u672a\u88c5\u5907") {
          this.renderer.drawHelmetOrAccessoryStats(graphics, this.accessoryInventory[this.activeItemIndex]);
        }
        drawAccessoryList(graphics, this.accessoryInventory, this.accessoryCount, 2);
        if (this.noticeShown) {
          drawMessageBox(graphics, 120, "\u51fa\u552e\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.pageUpArrowY, (this.screenWidth - 7) / 2, this.pageDownArrowY);
      }
      if (this.dialogCode == 50) {
        drawFundsLabel(graphics, 5, 10);
        drawHorizontalMenu(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        drawItemList(graphics, this.itemCatalog, this.shopItemCount, 1);
        if (this.activeItemIndex < this.shopItemCount) {
          this.renderer.drawItemStock(graphics, this.itemCatalog[this.activeItemIndex]);
        }
        if (this.noticeShown) {
          drawMessageBox(graphics, 120, "\u8d2d\u4e70\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.pageUpArrowY, (this.screenWidth - 7) / 2, this.pageDownArrowY);
      }
      if (this.dialogCode == 51) {
        drawFundsLabel(graphics, 5, 10);
        drawHorizontalMenu(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        // Item slots are checked against a different literal from the equipment slots before stock
        // details are drawn.
        if (this.bagItems[this.activeItemIndex].label != "\u65e0") {
          this.renderer.drawItemStock(graphics, this.bagItems[this.activeItemIndex]);
        }
        drawItemStockList(graphics, this.bagItems, this.bagCount, 2);
        if (this.noticeShown) {
          drawMessageBox(graphics, 120, "\u51fa\u552e\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.pageUpArrowY, (this.screenWidth - 7) / 2, this.pageDownArrowY);
      }
      if (this.dialogCode == 52) {
        drawFundsLabel(graphics, 5, 10);
        drawHorizontalMenu(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        if (this.bagItems[this.activeItemIndex].label != "\u65e0") {
          this.renderer.drawItemStock(graphics, this.bagItems[this.activeItemIndex]);
        }
        drawItemList(graphics, this.bagItems, this.bagCount, 2);
        if (this.noticeShown) {
          drawMessageBox(graphics, 120, "\u51fa\u552e\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.pageUpArrowY, (this.screenWidth - 7) / 2, this.pageDownArrowY);
      }
      if (this.dialogCode == 51) {
      }
      if (this.dialogCode == 60) {
        paintHeroGrid(graphics);
      }
      if (this.dialogCode == 100) {
      }
      if (this.dialogCode != 101 && this.dialogCode == 102) {
      }
      if (this.dialogCode == 200) {
      }
      if (this.dialogCode != 201 && this.dialogCode == 202) {
      }
      if (this.dialogCode == 300) {
      }
      if (this.dialogCode != 301 && this.dialogCode == 302) {
      }
      if (this.dialogCode == 400) {
      }
      if (this.dialogCode != 401 && this.dialogCode == 402) {
      }
      if (this.dialogCode == 600) {
        // The town character panel reads heroRoster[detailIndex], so detailIndex must be within
        // heroRoster.
        this.renderer.drawCharacterPanel(graphics, this.heroRoster[this.detailIndex].title, this.heroRoster[this.detailIndex].heroLevel, this.heroRoster[this.detailIndex].subtitle, this.heroRoster[this.detailIndex].experiencePoints, this.heroRoster[this.detailIndex].strength, this.heroRoster[this.detailIndex].leadership, this.heroRoster[this.detailIndex].intelligence, this.heroRoster[this.detailIndex].heroStatusTimers, this.heroRoster[this.detailIndex].heroAttack, this.heroRoster[this.detailIndex].defense, this.heroRoster[this.detailIndex].magic, this.heroRoster[this.detailIndex].heroMagicDefense, this.heroRoster[this.detailIndex].heroMoveRange);
      }
      if (this.dialogCode == 1000) {
        drawMessageBox(graphics, 90, "\u662f\u5426\u8d2d\u4e70");
        drawChoiceButtons(graphics, 150);
      }
      if ((this.dialogCode == 1001) || (this.dialogCode == 1011)) {
        paintHeroGrid(graphics);
        if (this.noticeShown) {
          drawMessageBox(graphics, 120, "\u8bf7\u9009\u62e9\u89d2\u8272");
        }
      }
      if (this.dialogCode == 1002) {
        drawMessageBox(graphics, 90, "\u662f\u5426\u51fa\u552e");
        drawChoiceButtons(graphics, 150);
      }
      // The equipment view in the town repeats the battle slot logic. rowCursor 1..4 selects
      // heroWeapon, heroArmor, heroHelmet or heroAccessory details for heroRoster[detailIndex].
      if (this.dialogCode == 1100) {
        drawFundsLabel(graphics, 5, 10);
        if ((this.rowCursor == 1) && (this.heroRoster[this.detailIndex].heroWeapon.label != "\u672a\u88c5\u5907")) {
          this.renderer.drawWeaponStats(graphics, this.heroRoster[this.detailIndex].heroWeapon);
        }
        if ((this.rowCursor == 2) && (this.heroRoster[this.detailIndex].heroArmor.name != "\u672a\u88c5\u5907")) {
          this.renderer.drawArmorStats(graphics, this.heroRoster[this.detailIndex].heroArmor);
        }
        if ((this.rowCursor == 3) && (this.heroRoster[this.detailIndex].heroHelmet.name != "\u672a\u88c5\u5907")) {
          this.renderer.drawHelmetOrAccessoryStats(graphics, this.heroRoster[this.detailIndex].heroHelmet);
        }
        if ((this.rowCursor == 4) && (this.heroRoster[this.detailIndex].heroAccessory.name != "\u672a\u88c5\u5907")) {
          this.renderer.drawHelmetOrAccessoryStats(graphics, this.heroRoster[this.detailIndex].heroAccessory);
        }
        this.renderer.drawEquipmentPanel(graphics, this.heroRoster[this.detailIndex].title, this.heroRoster[this.detailIndex].heroWeapon, this.heroRoster[this.detailIndex].heroArmor, this.heroRoster[this.detailIndex].heroHelmet, this.heroRoster[this.detailIndex].heroAccessory);
        if (this.noticeShown) {
          drawMessageBox(graphics, 120, "\u9009\u62e9\u88c5\u5907\u7684\u90e8\u4f4d");
        }
      }
      if (this.dialogCode == 1012) {
        drawFundsLabel(graphics, 5, 10);
        if ((this.rowCursor == 1) && (this.heroRoster[this.detailIndex].heroWeapon.label != "\u672a\u88c5\u5907")) {
          this.renderer.drawWeaponStats(graphics, this.heroRoster[this.detailIndex].heroWeapon);
        }
        if ((this.rowCursor == 2) && (this.heroRoster[this.detailIndex].heroArmor.name != "\u672a\u88c5\u5907")) {
          this.renderer.drawArmorStats(graphics, this.heroRoster[this.detailIndex].heroArmor);
        }
        if ((this.rowCursor == 3) && (this.heroRoster[this.detailIndex].heroHelmet.name != "\u672a\u88c5\u5907")) {
          this.renderer.drawHelmetOrAccessoryStats(graphics, this.heroRoster[this.detailIndex].heroHelmet);
        }
        if ((this.rowCursor == 4) && (this.heroRoster[this.detailIndex].heroAccessory.name != "\u672a\u88c5\u5907")) {
          this.renderer.drawHelmetOrAccessoryStats(graphics, this.heroRoster[this.detailIndex].heroAccessory);
        }
        this.renderer.drawEquipmentPanel(graphics, this.heroRoster[this.detailIndex].title, this.heroRoster[this.detailIndex].heroWeapon, this.heroRoster[this.detailIndex].heroArmor, this.heroRoster[this.detailIndex].heroHelmet, this.heroRoster[this.detailIndex].heroAccessory);
      }
      if (this.dialogCode == 1112) {
      }
      if (this.dialogCode == 1212) {
      }
      if (this.dialogCode == 1312) {
      }
      if (this.dialogCode == 1412) {
      }
      // One shared confirm prompt covers all four slot kinds: 1113, 1213, 1313 and 1413.
      if ((this.dialogCode == 1113) || (this.dialogCode == 1213) || (this.dialogCode == 1313) || (this.dialogCode == 1413)) {
        drawMessageBox(graphics, 90, "\u662f\u5426\u89e3\u9664");
        drawChoiceButtons(graphics, 150);
      }
      if (this.dialogCode == 1110) {
      }
      if (this.dialogCode == 1111) {
        this.renderer.drawWeaponGrid(graphics);
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.pageUpArrowY, (this.screenWidth - 7) / 2, this.pageDownArrowY);
        if (this.weaponSlots[this.activeItemIndex].label != "\u672a\u88c5\u5907") {
          this.renderer.drawWeaponStats(graphics, this.weaponSlots[this.activeItemIndex]);
        }
        if (this.noticeShown) {
          drawMessageBox(graphics, 120, "\u9009\u62e9\u6b66\u5668");
        }
      }
      if ((this.dialogCode == 1022) || (this.dialogCode == 1033)) {
        drawMessageBox(graphics, 60, "\u4ed3\u5e93\u5df2\u6ee1");
      }
      // Five-digit codes ending in 111 are the equip confirmations for each category: 11111
      // weapon, 21111 armor, 31111 helmetInventory, 41111 accessoryInventory. Each compares against
      // heroRoster[detailIndex].
      if (this.dialogCode == 11111) {
        this.renderer.drawWeaponCompare(graphics, this.weaponSlots[this.activeItemIndex], this.heroRoster, this.detailIndex);
        drawMessageBox(graphics, 150, "\u662f\u5426\u88c5\u5907");
        drawChoiceButtons(graphics, 195);
      }
      if (this.dialogCode == 2110) {
      }
      if (this.dialogCode == 2111) {
        this.renderer.drawArmorGrid(graphics);
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.pageUpArrowY, (this.screenWidth - 7) / 2, this.pageDownArrowY);
        if (this.armorInventory[this.activeItemIndex].name != "\u672a\u88c5\u5907") {
          this.renderer.drawArmorStats(graphics, this.armorInventory[this.activeItemIndex]);
        }
        if (this.noticeShown) {
          drawMessageBox(graphics, 120, "\u9009\u62e9\u9632\u5177");
        }
      }
      if (this.dialogCode == 21111) {
        this.renderer.drawArmorCompare(graphics, this.armorInventory[this.activeItemIndex], this.heroRoster, this.detailIndex);
        drawMessageBox(graphics, 150, "\u662f\u5426\u88c5\u5907");
        drawChoiceButtons(graphics, 195);
      }
      if (this.dialogCode == 3110) {
      }
      if (this.dialogCode == 3111) {
        this.renderer.drawEquipGrid(graphics, this.helmetCount, this.helmetInventory);
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.pageUpArrowY, (this.screenWidth - 7) / 2, this.pageDownArrowY);
        if (this.helmetInventory[this.activeItemIndex].name != "\u672a\u88c5\u5907") {
          this.renderer.drawHelmetOrAccessoryStats(graphics, this.helmetInventory[this.activeItemIndex]);
        }
        if (this.noticeShown) {
          drawMessageBox(graphics, 120, "\u9009\u62e9\u9632\u5177");
        }
      }
      if (this.dialogCode == 31111) {
        this.renderer.drawHelmetOrAccessoryCompare(graphics, this.helmetInventory[this.activeItemIndex], this.heroRoster[this.detailIndex].heroHelmet);
        drawMessageBox(graphics, 150, "\u662f\u5426\u88c5\u5907");
        drawChoiceButtons(graphics, 195);
      }
      if (this.dialogCode == 4110) {
      }
      if (this.dialogCode == 4111) {
        this.renderer.drawEquipGrid(graphics, this.accessoryCount, this.accessoryInventory);
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.pageUpArrowY, (this.screenWidth - 7) / 2, this.pageDownArrowY);
        if (this.accessoryInventory[this.activeItemIndex].name != "\u672a\u88c5\u5907") {
          this.renderer.drawHelmetOrAccessoryStats(graphics, this.accessoryInventory[this.activeItemIndex]);
        }
        if (this.noticeShown) {
          drawMessageBox(graphics, 120, "\u9009\u62e9\u9632\u5177");
        }
      }
      if (this.dialogCode == 41111) {
        this.renderer.drawHelmetOrAccessoryCompare(graphics, this.accessoryInventory[this.activeItemIndex], this.heroRoster[this.detailIndex].heroAccessory);
        drawMessageBox(graphics, 150, "\u662f\u5426\u88c5\u5907");
        drawChoiceButtons(graphics, 195);
      }
      // Party screens. 2000 and 3000 both show the limit as sortieLimit. The
      // surrounding panel width comes from the same string in both cases.
      if ((this.dialogCode == 2000) || (this.dialogCode == 3000)) {
        paintHeroGrid(graphics);
        drawSoftKeyLabel(graphics, 10, 28, "\u51fa  \u5f81");
        drawSoftKeyLabel(graphics, this.screenWidth - this.font.stringWidth("\u9a91  \u5175") - 10, 28, "\u56de  \u8425");
        this.renderer.fillPanel(graphics, 1, 1, this.font.stringWidth("\u53c2\u6218 " + this.partySize + "/" + this.sortieLimit) + 6, 20);
        this.renderer.drawFrame(graphics, 1, 1, this.font.stringWidth("\u53c2\u6218 " + this.partySize + "/" + this.sortieLimit) + 6, 20);
        graphics.setColor(255, 219, 162); //ffdba2
        if (this.dialogCode == 2000) {
          graphics.drawString("\u53c2\u6218 " + this.partySize + "/" + this.sortieLimit, 5, 3, 20);
        }
        if (this.dialogCode == 3000) {
          graphics.drawString("\u53c2\u6218 " + this.partySize + "/" + this.sortieLimit, 5, 3, 20);
        }
      }
      if (this.dialogCode == 2) {
        drawTextBox(graphics, 3, "\u67e5  \u770b", 100);
        drawThreeLines(graphics, "\u67e5  \u770b", "\u4f7f  \u7528", "\u5f52  \u4ed3", 100);
      }
      // The price box is placed at fixed x 143 rather than measured from the screen width.
      if (this.dialogCode == 30000) {
        drawFundsLabel(graphics, 5, 10);
        this.renderer.fillPanel(graphics, 143, 7, this.font.stringWidth("\u53c2\u6218 " + this.refinePrice), 20);
        this.renderer.drawFrame(graphics, 143, 7, this.font.stringWidth("\u53c2\u6218 " + this.refinePrice) + 4, 20);
        graphics.setColor(255, 219, 162); //ffdba2
        graphics.drawString("\u4ef7\u683c " + this.refinePrice, 145, 10, 20);
        if ((this.rowCursor == 1) && (this.heroRoster[this.detailIndex].heroWeapon.label != "\u672a\u88c5\u5907")) {
          this.renderer.drawWeaponStats(graphics, this.heroRoster[this.detailIndex].heroWeapon);
        }
        if ((this.rowCursor == 2) && (this.heroRoster[this.detailIndex].heroArmor.name != "\u672a\u88c5\u5907")) {
          this.renderer.drawArmorStats(graphics, this.heroRoster[this.detailIndex].heroArmor);
        }
        if ((this.rowCursor == 3) && (this.heroRoster[this.detailIndex].heroHelmet.name != "\u672a\u88c5\u5907")) {
          this.renderer.drawHelmetOrAccessoryStats(graphics, this.heroRoster[this.detailIndex].heroHelmet);
        }
        if ((this.rowCursor == 4) && (this.heroRoster[this.detailIndex].heroAccessory.name != "\u672a\u88c5\u5907")) {
          this.renderer.drawHelmetOrAccessoryStats(graphics, this.heroRoster[this.detailIndex].heroAccessory);
        }
        this.renderer.drawEquipmentPanel(graphics, this.heroRoster[this.detailIndex].title, this.heroRoster[this.detailIndex].heroWeapon, this.heroRoster[this.detailIndex].heroArmor, this.heroRoster[this.detailIndex].heroHelmet, this.heroRoster[this.detailIndex].heroAccessory);
        if (this.noticeShown) {
          drawMessageBox(graphics, 120, "\u9009\u62e9\u7cbe\u70bc\u7684\u90e8\u4f4d");
        }
      }
      if (this.dialogCode == 30001) {
      }
      if (this.dialogCode == 30002) {
      }
      if (this.dialogCode == 30003) {
      }
      if (this.dialogCode == 30004) {
      }
      // Codes 30011 and 30012 share one confirm prompt. 30013 and 31013 are the result messages
      // that follow.
      if ((this.dialogCode == 30011) || (this.dialogCode == 30012)) {
        drawMessageBox(graphics, 90, "\u662f\u5426\u7cbe\u70bc");
        drawChoiceButtons(graphics, 150);
      }
      if (this.dialogCode == 30013) {
        drawMessageBox(graphics, 100, "\u7cbe\u70bc\u6210\u529f");
      }
      if (this.dialogCode == 31013) {
        drawMessageBox(graphics, 100, "\u8fbe\u5230\u94c1\u5320\u94fa\u5347\u7ea7\u4e0a\u9650");
      }
      // Codes 100000 and 101000 share the same message.
      if ((this.dialogCode == 100000) || (this.dialogCode == 101000)) {
        drawMessageBox(graphics, 60, "\u91d1\u989d\u4e0d\u8db3");
      }
      if (this.dialogCode == 100001) {
        drawMessageBox(graphics, 60, "\u65e0\u6cd5\u7cbe\u70bc");
      }
    }
  }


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
        partyHeroes[activeUnit].gridX = pathCols[pathIndex];
        // Unit rows are one less than map rows. Path rows are map rows, so 1 is taken off here,
        // and the range helpers add it back with row + 1. For example, a path row of 5 puts the
        // hero at row 4.
        partyHeroes[activeUnit].gridY = pathRows[pathIndex] - 1;
        // Facing compares against the entry just left (pathIndex + 1). The guard skips the first
        // step. Finishing resets stepsTaken to 0, so the final call never turns the unit, and a
        // column that does not change leaves facing as it was.
        if (stepsTaken > 1) {
            if (partyHeroes[activeUnit].gridX < pathCols[pathIndex + 1]) {
                partyHeroes[activeUnit].facing = 0;
            }
            if (partyHeroes[activeUnit].gridX > pathCols[pathIndex + 1]) {
                partyHeroes[activeUnit].facing = 1;
            }
        }
    }


    // Moves the active ally along the path, limited by its move range
    public void stepEnemyUnitAlongPath() {
        // The range check runs before the increment. With a moveRange of 3 the index can therefore
        // fall four times before the walk ends.
        if (pathIndex > 0 && stepsTaken <= units[activeEnemy].enemyMoveRange) {
            pathIndex--;
            stepsTaken++;
        } else {
            stepsTaken = 0;
            moveDone = true;
        }
        // The blocked lookup uses the path row directly as the map row. When the cell is blocked
        // the ally keeps its current cell, but the path index and step count still advance.
        if (!cells[pathRows[pathIndex]][pathCols[pathIndex]].occupiedByUnit) {
            units[activeEnemy].tileX = pathCols[pathIndex];
            units[activeEnemy].tileY = pathRows[pathIndex] - 1;
        }
        if (stepsTaken > 1) {
            if (units[activeEnemy].tileX < pathCols[pathIndex + 1]) {
                units[activeEnemy].facing = 0;
            }
            if (units[activeEnemy].tileX > pathCols[pathIndex + 1]) {
                units[activeEnemy].facing = 1;
            }
        }
    }


    // Jumps the active enemy to the warp cell first, then to the cursor cell
    public void advanceMonsterWarp() {
        // Tick 1 places the enemy on the warp cell and tick 5 on the cursor cell. Ticks 2 to 4 and
        // everything after 5 change nothing. Nothing here resets stateTimer, so another warp needs
        // it set back below 1 first.
        stateTimer++;
        if (stateTimer == 1) {
            enemies[activeMonster].tileX = goalX;
            enemies[activeMonster].tileY = goalY - 1;
        }
        if (stateTimer == 5) {
            enemies[activeMonster].tileX = cursorCol;
            enemies[activeMonster].tileY = cursorRow - 1;
            stepsTaken = 0;
        }
    }


    // Moves the active enemy along the path, limited by its move range
    public void stepMonsterAlongPath() {
        if (pathIndex > 0 && stepsTaken <= enemies[activeMonster].movePoints) {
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
        if (enemies[activeMonster].unitId == 15 || enemies[activeMonster].unitId == 10) {
            enemies[activeMonster].tileX = pathCols[pathIndex];
            enemies[activeMonster].tileY = pathRows[pathIndex] - 1;
        }
        if (stepsTaken > 1) {
            if (enemies[activeMonster].tileX < pathCols[pathIndex + 1]) {
                enemies[activeMonster].facing = 0;
            }
            if (enemies[activeMonster].tileX > pathCols[pathIndex + 1]) {
                enemies[activeMonster].facing = 1;
            }
        }
    }


    public void drawReachableCells(Graphics graphics, int range, int col, int row) {
        for (int r = 0; r < mapRows; r++) {
            for (int c = 0; c < colCount; c++) {
                // Rows are still drawn up to tileSize + 10 pixels above the top edge, while
                // columns are cut as soon as they are a full cell off the left side.
                if (r * tileSize - cameraY >= -tileSize - 10 && r * tileSize - cameraY < screenHeight
                        && c * tileSize - cameraX > -tileSize && c * tileSize - cameraX < screenWidth
                        && cells[r][c].inMoveRange) {
                    // Anchor 20 is Graphics.TOP | LEFT (16 + 4), so every cell image is placed by
                    // its top-left corner.
                    graphics.drawImage(moveRangeImage, c * tileSize - cameraX, r * tileSize - cameraY, 20);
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
                if (r * tileSize - cameraY >= -tileSize - 10 && r * tileSize - cameraY < screenHeight
                        && c * tileSize - cameraX > -tileSize && c * tileSize - cameraX < screenWidth) {
                    if (cells[r][c].searchVisited) {
                        graphics.setColor(255, 100, 0);
                        graphics.fillRect(c * tileSize - cameraX, r * tileSize - cameraY, tileSize, tileSize);
                        graphics.setColor(0, 0, 0);
                        graphics.drawString(new StringBuffer().append("").append(cells[r][c].stepCount).toString(),
                                c * tileSize - cameraX, r * tileSize - cameraY, 20);
                    }
                    if (cells[r][c].onPath) {
                        graphics.setColor(255, 100, 255);
                        graphics.fillRect(c * tileSize - cameraX, r * tileSize - cameraY, tileSize, tileSize);
                    }
                }
            }
        }
        for (int n = 0; n < candidateCount; n++) {
            graphics.setColor(255, 255, 0);
            graphics.fillRect(candidateCols[n] * tileSize - cameraX, candidateRows[n] * tileSize - cameraY, tileSize,
                    tileSize);
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(aiDestinationCol * tileSize - cameraX, aiDestinationRow * tileSize - cameraY, tileSize, tileSize);
        // Only entries below pathIndex are drawn, so the entry the unit is standing on is left
        // out.
        for (int n = 0; n < pathIndex; n++) {
            graphics.setColor(0, 100, 0);
            graphics.fillRect(pathCols[n] * tileSize - cameraX, pathRows[n] * tileSize - cameraY, tileSize, tileSize);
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
        aiDestinationCol = candidateCols[0];
        aiDestinationRow = candidateRows[0];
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
                    graphics.fillRect(c * tileSize - cameraX, r * tileSize - cameraY, tileSize, tileSize);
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
                    graphics.drawRect(c * tileSize - cameraX, r * tileSize - cameraY, tileSize, tileSize);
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
                    graphics.drawRect(c * tileSize - cameraX, r * tileSize - cameraY, tileSize, tileSize);
                }
            }
        }
    }


    public void drawImageDiamond(Graphics graphics, int range, int col, int row, int color) {
        for (int r = 0; r < mapRows; r++) {
            for (int c = 0; c < colCount; c++) {
                if (Math.abs(r - (row + 1)) + Math.abs(c - col) == range) {
                    graphics.drawImage(attackImage, c * tileSize - cameraX, r * tileSize - cameraY, 20);
                }
            }
        }
    }


    public void drawImageRange(Graphics graphics, int range, int col, int row, int color) {
        for (int r = 0; r < mapRows; r++) {
            for (int c = 0; c < colCount; c++) {
                if (Math.abs(r - (row + 1)) + Math.abs(c - col) <= range) {
                    graphics.drawImage(attackImage, c * tileSize - cameraX, r * tileSize - cameraY, 20);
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
                    graphics.fillRect(c * tileSize - cameraX, r * tileSize - cameraY, tileSize, tileSize);
                }
            }
        }
    }


    // Blinking cursor around the selected cell
    public void drawCursorFrame(Graphics graphics) {
        blinkTicks++;
        // 1000 is a multiple of 10, so wrapping here does not break the 5-frame large / 5-frame
        // small blink rhythm.
        if (blinkTicks == 1000) {
            blinkTicks = 0;
        }
        graphics.setColor(248, 224, 56);
        if (blinkTicks % 10 < 5) {
            // The frame sizes 24, 22, 18 and 16 are fixed pixels and do not follow tileSize. With
            // the 22-pixel cells the large frame overhangs by 2.
            graphics.drawRoundRect(cursorCol * tileSize - cameraX, cursorRow * tileSize - cameraY, 24, 24, 5, 5);
            graphics.drawRoundRect(cursorCol * tileSize - cameraX + 1, cursorRow * tileSize - cameraY + 1, 22, 22, 5, 5);
        } else {
            graphics.drawRoundRect(cursorCol * tileSize + 2 - cameraX, cursorRow * tileSize + 2 - cameraY, 18, 18, 5, 5);
            graphics.drawRoundRect(cursorCol * tileSize + 3 - cameraX, cursorRow * tileSize + 3 - cameraY, 16, 16, 5, 5);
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
        // rowCursor is a screen row and row 0 is the header, so the bar starts at 1.
        fillBlueRect(graphics, (screenWidth - listWidth) / 2 - 2,
                (screenHeight - listHeight) / 2 + lineHeight * rowCursor, listWidth + 4, lineHeight);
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
    public void drawShopRow(Graphics graphics, String name, int equipmentLevel, int price, int slot) {
        int inset = 1;
        graphics.setColor(255, 219, 162);
        // Positions come from renderer.panelWidth and renderer.pageDownArrowY, not listWidth, so
        // these rows line up with the table drawn by renderer.drawShopTable.
        graphics.drawString(new StringBuffer().append("").append(name).toString(),
                (screenWidth - renderer.menuPanelWidth) / 2 + inset,
                (screenHeight - renderer.menuPanelHeight) / 2 + inset + (slot % 4 + 1) * lineHeight, 20);
        graphics.drawString(new StringBuffer().append("").append(equipmentLevel).toString(),
                (screenWidth - renderer.menuPanelWidth) / 2 + inset + 4 * font.stringWidth("\u653b") + 6,
                (screenHeight - renderer.menuPanelHeight) / 2 + inset + (slot % 4 + 1) * lineHeight, 20);
        graphics.drawString(new StringBuffer().append("").append(price).toString(),
                (screenWidth - renderer.menuPanelWidth) / 2 + inset + 7 * font.stringWidth("\u653b") + 2,
                (screenHeight - renderer.menuPanelHeight) / 2 + inset + (slot % 4 + 1) * lineHeight, 20);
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


    public void drawWeaponList(Graphics graphics, ItemData[] weapons, int count, int priceDivisor) {
        renderer.drawShopTable(graphics, count);
        graphics.setColor(255, 219, 162);
        // != compares references, so the loop stops only at an entry holding that same literal
        // instance. Every entry before it is drawn.
        for (int n = 0; n < count && weapons[n].label != "\u672a\u88c5\u5907"; n++) {
            // Pages are numbered from 1. Entry n is on page n / 4 + 1, so entries 4 to 7 show on
            // page 2.
            if (n / 4 + 1 == pageIndex) {
                // The integer division rounds down. A price of 250 with a divisor of 2 shows 125,
                // and a divisor of 0 throws ArithmeticException.
                drawShopRow(graphics, weapons[n].label, weapons[n].weaponLevel, weapons[n].weaponPrice / priceDivisor, n);
            }
        }
        // This pads the rest of the last page with red placeholders. For example, with 6 entries
        // and 2 pages, slots 6 and 7 are padded. It reads pageCount as it was last set.
        for (int n = count; n < pageCount * 4; n++) {
            if (n / 4 + 1 == pageIndex) {
                graphics.setColor(250, 0, 0);
                graphics.drawString("\u7a7a", (screenWidth - renderer.menuPanelWidth) / 2 + 1,
                        (screenHeight - renderer.menuPanelHeight) / 2 + 1 + (n % 4 + 1) * lineHeight, 20);
            }
        }
    }


    public void drawArmorList(Graphics graphics, Gear[] armors, int count, int priceDivisor) {
        renderer.drawShopTable(graphics, count);
        graphics.setColor(255, 219, 162);
        for (int n = 0; n < count && armors[n].name != "\u672a\u88c5\u5907"; n++) {
            if (n / 4 + 1 == pageIndex) {
                drawShopRow(graphics, armors[n].name, armors[n].armorLevel, armors[n].armorPrice / priceDivisor, n);
            }
        }
        for (int n = count; n < pageCount * 4; n++) {
            if (n / 4 + 1 == pageIndex) {
                graphics.setColor(250, 0, 0);
                graphics.drawString("\u7a7a", (screenWidth - renderer.menuPanelWidth) / 2 + 1,
                        (screenHeight - renderer.menuPanelHeight) / 2 + 1 + (n % 4 + 1) * lineHeight, 20);
            }
        }
    }


    public void drawHelmetList(Graphics graphics, Skill[] helmetList, int count, int priceDivisor) {
        // drawPriceListFrame sets pageCount for this list, so it must run before the padding loop
        // below.
        drawPriceListFrame(graphics, count);
        graphics.setColor(255, 219, 162);
        for (int n = 0; n < count && helmetList[n].name != "\u672a\u88c5\u5907"; n++) {
            if (n / 4 + 1 == pageIndex) {
                drawPriceRow(graphics, helmetList[n].name, helmetList[n].shopPrice / priceDivisor, n);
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


    public void drawAccessoryList(Graphics graphics, Skill[] accessories, int count, int priceDivisor) {
        drawPriceListFrame(graphics, count);
        graphics.setColor(255, 219, 162);
        for (int n = 0; n < count && accessories[n].name != "\u672a\u88c5\u5907"; n++) {
            if (n / 4 + 1 == pageIndex) {
                drawPriceRow(graphics, accessories[n].name, accessories[n].shopPrice / priceDivisor, n);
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


    public void drawItemList(Graphics graphics, Button[] itemList, int count, int priceDivisor) {
        drawPriceListFrame(graphics, count);
        graphics.setColor(255, 219, 162);
        for (int n = 0; n < count && itemList[n].label != "\u65e0"; n++) {
            if (n / 4 + 1 == pageIndex) {
                drawPriceRow(graphics, itemList[n].label, itemList[n].buyPrice / priceDivisor, n);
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
    public void drawItemStockList(Graphics graphics, Button[] itemList, int count, int priceDivisor) {
        drawPriceListFrame(graphics, count);
        graphics.setColor(255, 219, 162);
        for (int n = 0; n < count && itemList[n].label != "\u65e0"; n++) {
            if (n / 4 + 1 == pageIndex) {
                drawPriceRow(graphics,
                        new StringBuffer().append(itemList[n].label).append("[x").append(itemList[n].stockCount)
                                .append("]").toString(),
                        itemList[n].buyPrice / priceDivisor, n);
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
        if (partyHeroes[activeUnit].heroTroopClass == 2) {
            graphics.drawString("\u6280  \u80fd", menuX, y + lineHeight * 1, 20);
        } else if (partyHeroes[activeUnit].heroTroopClass >= 3 && partyHeroes[activeUnit].heroTroopClass <= 5) {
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
        // screenMode starts at -3, so the menu is centred unless it is set to 1 in menuMode 1.
        // Then the box moves to the side opposite the cursor.
        if (menuMode == 1 && screenMode == MODE_PLAY) {
            if (cursorCol * tileSize - cameraX > screenWidth / 2) {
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
        // The selection bar sits listCursor rows down, 1 pixel above each line.
        renderer.fillPanel(graphics, menuX - 3, y - 3, boxWidth, lineHeight * lineCount + 4);
        fillBlueRect(graphics, menuX - 3, listCursor * lineHeight + y - 1, boxWidth, lineHeight);
        renderer.drawFrame(graphics, menuX - 3, y - 3, boxWidth, lineHeight * lineCount + 4);
    }


    public void drawUnitMarkers(Graphics graphics) {
        if (activeUnit >= 0) {}
        if (activeEnemy >= 0) {}
        if (activeMonster >= 0) {}
    }


    public void drawHeroMarker(Graphics graphics) {
        if (activeUnit >= 0) {}
    }


    public void drawHeroStatus(Graphics graphics) {
        if (activeUnit >= 0) {}
    }


    public void drawUnitShadows(Graphics graphics) {
        if (activeUnit >= 0) {}
        if (activeEnemy >= 0) {}
        if (activeMonster >= 0) {}
    }


    public void drawHeroEffects(Graphics graphics) {
        if (activeUnit >= 0) {}
    }


    public void drawUnitEffects(Graphics graphics) {
        if (activeUnit >= 0) {}
        if (activeEnemy >= 0) {}
        if (activeMonster >= 0) {}
    }


    public void drawHeroOverlay(Graphics graphics) {
        if (activeUnit >= 0) {}
    }


    public void drawUnitOverlays(Graphics graphics) {
        if (activeUnit >= 0) {}
        if (activeEnemy >= 0) {}
        if (activeMonster >= 0) {}
    }


    public void drawCannotUseMessage(Graphics graphics) {
        drawMessageBox(graphics, 60, "\u65e0\u6cd5\u4f7f\u7528");
    }


    // Message followed by the name of the selected entry of the current category
    public void drawItemDescription(Graphics graphics, String prefix) {
        // Category 0 reads the itemCatalog field. Categories 1 to 4 read the renderer's arrays, and any
        // other value draws nothing. itemIndex must be valid for the chosen array.
        if (itemKind == 0) {
            drawMessageBox(graphics, 100, new StringBuffer().append(prefix).append(itemCatalog[itemIndex].label).toString());
        }
        if (itemKind == 1) {
            drawMessageBox(graphics, 100,
                    new StringBuffer().append(prefix).append(renderer.weapons[itemIndex].label).toString());
        }
        if (itemKind == 2) {
            drawMessageBox(graphics, 100,
                    new StringBuffer().append(prefix).append(renderer.armors[itemIndex].name).toString());
        }
        if (itemKind == 3) {
            drawMessageBox(graphics, 100,
                    new StringBuffer().append(prefix).append(renderer.helmets[itemIndex].name).toString());
        }
        if (itemKind == 4) {
            drawMessageBox(graphics, 100,
                    new StringBuffer().append(prefix).append(renderer.accessories[itemIndex].name).toString());
        }
    }

  /*
 * Draws battle actors from three arrays, units, enemies and partyHeroes, each with its own fields for
 * position, sprite id and facing. Positions are world coordinates and are shifted by cameraX and
 * cameraY to the screen.
 */


	public void drawSprite(Graphics g, int iconId, int baseX, int baseY) {
		// The clip is reset to the whole 240x320 screen first, so a clip narrowed earlier cannot
		// cut this sprite. The other draw methods here keep whatever clip is set.
		g.setClip(0, 0, screenWidth, screenHeight);

		// Ids 1 and 3 sit 1 px lower, but only on the frames and altMoveFrames poses.
		int poseDropY = 0;
		if (iconId == 1 || iconId == 3) {
			poseDropY = 1;
		}

		// animFrame runs in pairs of ticks: 1-2 frames, 3-4 tileImages, 5-6 altMoveFrames, 7-8
		// tileImages again. 0 or above 8 draws nothing. Anchor 20 is Graphics.TOP | Graphics.LEFT,
		// so x and y give the image's top-left corner.
		if (animFrame == 1 || animFrame == 2) {
			g.drawImage(frames[iconId], baseX + spriteOffsetX[iconId], baseY + spriteOffsetY[iconId] + poseDropY, 20);
		}
		if (animFrame == 3 || animFrame == 4) {
			g.drawImage(tileImages[iconId], baseX + spriteOffsetX[iconId], baseY + spriteOffsetY[iconId], 20);
		}
		if (animFrame == 5 || animFrame == 6) {
			g.drawImage(altMoveFrames[iconId], baseX + spriteOffsetX[iconId], baseY + spriteOffsetY[iconId] + poseDropY, 20);
		}
		if (animFrame == 7 || animFrame == 8) {
			g.drawImage(tileImages[iconId], baseX + spriteOffsetX[iconId], baseY + spriteOffsetY[iconId], 20);
		}
	}


	public void drawHero(Graphics g, int heroIndex) {
		int poseDropY = 0;
		// heroSpriteIndex 2, 4 to 7 and 22 get no drop. Every other heroSpriteIndex is drawn 1 px lower on the tile
		// poses, ticks 3-4 and 7-8.
		if (partyHeroes[heroIndex].heroSpriteIndex == 2 || (partyHeroes[heroIndex].heroSpriteIndex >= 4 && partyHeroes[heroIndex].heroSpriteIndex <= 7) || partyHeroes[heroIndex].heroSpriteIndex == 22) {
			poseDropY = 0;
		} else {
			poseDropY = 1;
		}

		if (partyHeroes[heroIndex].unitId > 0) {
			if (partyHeroes[heroIndex].heroSpriteIndex != 23) {
				if (animFrame == 1 || animFrame == 2) {
					if (partyHeroes[heroIndex].facing == 0) {
						// heroPixelX and heroPixelY serve as world x and y. Subtracting cameraX and
						// cameraY gives the screen position.
						g.drawImage(frames[partyHeroes[heroIndex].heroSpriteIndex], partyHeroes[heroIndex].heroPixelX - cameraX + spriteOffsetX[partyHeroes[heroIndex].heroSpriteIndex], partyHeroes[heroIndex].heroPixelY - cameraY + spriteOffsetY[partyHeroes[heroIndex].heroSpriteIndex], 20);
					}
					if (partyHeroes[heroIndex].facing == 1) {
						// With Sprite.TRANS_MIRROR, facing 1 draws the same image
						// flipped left to right at the same top-left corner. A facing other than 0
						// or 1 draws no body at all. The same rule applies to facing in the
						// other methods.
						g.drawRegion(frames[partyHeroes[heroIndex].heroSpriteIndex], 0, 0, frames[partyHeroes[heroIndex].heroSpriteIndex].getWidth(), frames[partyHeroes[heroIndex].heroSpriteIndex].getHeight(), Sprite.TRANS_MIRROR, partyHeroes[heroIndex].heroPixelX - cameraX + spriteOffsetX[partyHeroes[heroIndex].heroSpriteIndex], partyHeroes[heroIndex].heroPixelY - cameraY + spriteOffsetY[partyHeroes[heroIndex].heroSpriteIndex], 20);
					}
				}
				if (animFrame == 3 || animFrame == 4) {
					if (partyHeroes[heroIndex].facing == 0) {
						g.drawImage(tileImages[partyHeroes[heroIndex].heroSpriteIndex], partyHeroes[heroIndex].heroPixelX - cameraX + spriteOffsetX[partyHeroes[heroIndex].heroSpriteIndex], partyHeroes[heroIndex].heroPixelY - cameraY + spriteOffsetY[partyHeroes[heroIndex].heroSpriteIndex] + poseDropY, 20);
					}
					if (partyHeroes[heroIndex].facing == 1) {
						g.drawRegion(tileImages[partyHeroes[heroIndex].heroSpriteIndex], 0, 0, tileImages[partyHeroes[heroIndex].heroSpriteIndex].getWidth(), tileImages[partyHeroes[heroIndex].heroSpriteIndex].getHeight(), Sprite.TRANS_MIRROR, partyHeroes[heroIndex].heroPixelX - cameraX + spriteOffsetX[partyHeroes[heroIndex].heroSpriteIndex], partyHeroes[heroIndex].heroPixelY - cameraY + spriteOffsetY[partyHeroes[heroIndex].heroSpriteIndex] + poseDropY, 20);
					}
				}
				if (animFrame == 5 || animFrame == 6) {
					if (partyHeroes[heroIndex].facing == 0) {
						g.drawImage(altMoveFrames[partyHeroes[heroIndex].heroSpriteIndex], partyHeroes[heroIndex].heroPixelX - cameraX + spriteOffsetX[partyHeroes[heroIndex].heroSpriteIndex], partyHeroes[heroIndex].heroPixelY - cameraY + spriteOffsetY[partyHeroes[heroIndex].heroSpriteIndex], 20);
					}
					if (partyHeroes[heroIndex].facing == 1) {
						g.drawRegion(altMoveFrames[partyHeroes[heroIndex].heroSpriteIndex], 0, 0, altMoveFrames[partyHeroes[heroIndex].heroSpriteIndex].getWidth(), altMoveFrames[partyHeroes[heroIndex].heroSpriteIndex].getHeight(), Sprite.TRANS_MIRROR, partyHeroes[heroIndex].heroPixelX - cameraX + spriteOffsetX[partyHeroes[heroIndex].heroSpriteIndex], partyHeroes[heroIndex].heroPixelY - cameraY + spriteOffsetY[partyHeroes[heroIndex].heroSpriteIndex], 20);
					}
				}
				if (animFrame == 7 || animFrame == 8) {
					if (partyHeroes[heroIndex].facing == 0) {
						g.drawImage(tileImages[partyHeroes[heroIndex].heroSpriteIndex], partyHeroes[heroIndex].heroPixelX - cameraX + spriteOffsetX[partyHeroes[heroIndex].heroSpriteIndex], partyHeroes[heroIndex].heroPixelY - cameraY + spriteOffsetY[partyHeroes[heroIndex].heroSpriteIndex] + poseDropY, 20);
					}
					if (partyHeroes[heroIndex].facing == 1) {
						g.drawRegion(tileImages[partyHeroes[heroIndex].heroSpriteIndex], 0, 0, tileImages[partyHeroes[heroIndex].heroSpriteIndex].getWidth(), tileImages[partyHeroes[heroIndex].heroSpriteIndex].getHeight(), Sprite.TRANS_MIRROR, partyHeroes[heroIndex].heroPixelX - cameraX + spriteOffsetX[partyHeroes[heroIndex].heroSpriteIndex], partyHeroes[heroIndex].heroPixelY - cameraY + spriteOffsetY[partyHeroes[heroIndex].heroSpriteIndex] + poseDropY, 20);
					}
				}
			}
			// This block and the != 23 block above exclude each other. heroSpriteIndex 23 uses two poses
			// only, tileImages on ticks 1-4 and frames on 5-8, always 2 px lower.
			if (partyHeroes[heroIndex].heroSpriteIndex == 23) {
				if (animFrame >= 1 && animFrame <= 4) {
					if (partyHeroes[heroIndex].facing == 0) {
						g.drawImage(tileImages[partyHeroes[heroIndex].heroSpriteIndex], partyHeroes[heroIndex].heroPixelX - cameraX + spriteOffsetX[partyHeroes[heroIndex].heroSpriteIndex], partyHeroes[heroIndex].heroPixelY - cameraY + spriteOffsetY[partyHeroes[heroIndex].heroSpriteIndex] + 2, 20);
					}
					if (partyHeroes[heroIndex].facing == 1) {
						g.drawRegion(tileImages[partyHeroes[heroIndex].heroSpriteIndex], 0, 0, tileImages[partyHeroes[heroIndex].heroSpriteIndex].getWidth(), tileImages[partyHeroes[heroIndex].heroSpriteIndex].getHeight(), Sprite.TRANS_MIRROR, partyHeroes[heroIndex].heroPixelX - cameraX + spriteOffsetX[partyHeroes[heroIndex].heroSpriteIndex], partyHeroes[heroIndex].heroPixelY - cameraY + spriteOffsetY[partyHeroes[heroIndex].heroSpriteIndex] + 2, 20);
					}
				}
				if (animFrame >= 5 && animFrame <= 8) {
					if (partyHeroes[heroIndex].facing == 0) {
						g.drawImage(frames[partyHeroes[heroIndex].heroSpriteIndex], partyHeroes[heroIndex].heroPixelX - cameraX + spriteOffsetX[partyHeroes[heroIndex].heroSpriteIndex], partyHeroes[heroIndex].heroPixelY - cameraY + spriteOffsetY[partyHeroes[heroIndex].heroSpriteIndex] + 2, 20);
					}
					if (partyHeroes[heroIndex].facing == 1) {
						g.drawRegion(frames[partyHeroes[heroIndex].heroSpriteIndex], 0, 0, frames[partyHeroes[heroIndex].heroSpriteIndex].getWidth(), frames[partyHeroes[heroIndex].heroSpriteIndex].getHeight(), Sprite.TRANS_MIRROR, partyHeroes[heroIndex].heroPixelX - cameraX + spriteOffsetX[partyHeroes[heroIndex].heroSpriteIndex], partyHeroes[heroIndex].heroPixelY - cameraY + spriteOffsetY[partyHeroes[heroIndex].heroSpriteIndex] + 2, 20);
					}
				}
			}
			// A positive heroStatusTimers[8] draws a yellow "?" 10 px right of the unit's left edge at
			// its top. It comes after the body so it stays on top. The colour stays set on g after
			// this call.
			if (partyHeroes[heroIndex].heroStatusTimers[8] > 0) {
				g.setColor(255, 255, 0);
				g.drawString("?", partyHeroes[heroIndex].heroPixelX - cameraX + 10, partyHeroes[heroIndex].heroPixelY - cameraY, 20);
			}
		}
	}


	public void drawHeroWithOverlays(Graphics g, int heroIndex) {
		if (partyHeroes[heroIndex].unitId > 0) {
			// heroTroopClass 3 to 5 adds the attack images, 1 to 2 the arrow images. Any other heroTroopClass
			// draws the body alone. When heroCriticalStrike is set, a second pair is passed with offsets -12,
			// -9 for crit or -14, -15 for badge.
			drawAttackPose(g, partyHeroes[heroIndex].gridX, partyHeroes[heroIndex].gridY, partyHeroes[heroIndex].heroSpriteIndex, partyHeroes[heroIndex].facing);
			if (partyHeroes[heroIndex].heroTroopClass >= 3 && partyHeroes[heroIndex].heroTroopClass <= 5) {
				drawUnitAnim(g, attackImage1, attackImage2, partyHeroes[heroIndex].gridX, partyHeroes[heroIndex].gridY, partyHeroes[heroIndex].heroSpriteIndex, partyHeroes[heroIndex].facing, partyHeroes[heroIndex].heroTroopClass);
				if (partyHeroes[heroIndex].heroCriticalStrike) {
					drawUnitFrames(g, critImage1, critImage2, partyHeroes[heroIndex].heroTroopClass, partyHeroes[heroIndex].gridX, partyHeroes[heroIndex].gridY, partyHeroes[heroIndex].heroSpriteIndex, -12, -9);
				}
			}
			if (partyHeroes[heroIndex].heroTroopClass >= 1 && partyHeroes[heroIndex].heroTroopClass <= 2) {
				drawUnitAnim(g, arrowBack, arrowFront, partyHeroes[heroIndex].gridX, partyHeroes[heroIndex].gridY, partyHeroes[heroIndex].heroSpriteIndex, partyHeroes[heroIndex].facing, partyHeroes[heroIndex].heroTroopClass);
				if (partyHeroes[heroIndex].heroCriticalStrike) {
					drawUnitFrames(g, badgeBack, badgeFront, partyHeroes[heroIndex].heroTroopClass, partyHeroes[heroIndex].gridX, partyHeroes[heroIndex].gridY, partyHeroes[heroIndex].heroSpriteIndex, -14, -15);
				}
			}
		}
	}


	public void drawMonsterAttackPose(Graphics g, int monsterIndex) {
		// Only a positive unitId is drawn, and the same unitId picks the sprite.
		if (enemies[monsterIndex].unitId > 0) {
			drawAttackPose(g, enemies[monsterIndex].tileX, enemies[monsterIndex].tileY, enemies[monsterIndex].unitId, enemies[monsterIndex].facing);
		}
	}


	public void drawMonster(Graphics g, int monsterIndex) {
		if (enemies[monsterIndex].unitId > 0) {
			// The shadow goes 3 px right and 31 px below the entity's top-left. It is drawn before
			// the body so the body covers it. monsterPixelX and monsterPixelY serve as x and y here.
			g.drawImage(shadowImage, enemies[monsterIndex].monsterPixelX - cameraX + 3, enemies[monsterIndex].monsterPixelY - cameraY + 31, 20);
			if (enemies[monsterIndex].unitId < 11) {
				// Below 11 the usual four-pose cycle applies, two ticks per pose: frames, tile,
				// alt, tile.
				if (animFrame == 1 || animFrame == 2) {
					if (enemies[monsterIndex].facing == 0) {
						g.drawImage(frames[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelX - cameraX + spriteOffsetX[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelY - cameraY + spriteOffsetY[enemies[monsterIndex].unitId], 20);
					}
					if (enemies[monsterIndex].facing == 1) {
						g.drawRegion(frames[enemies[monsterIndex].unitId], 0, 0, frames[enemies[monsterIndex].unitId].getWidth(), frames[enemies[monsterIndex].unitId].getHeight(), Sprite.TRANS_MIRROR, enemies[monsterIndex].monsterPixelX - cameraX + spriteOffsetX[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelY - cameraY + spriteOffsetY[enemies[monsterIndex].unitId], 20);
					}
				}
				if (animFrame == 3 || animFrame == 4) {
					if (enemies[monsterIndex].facing == 0) {
						g.drawImage(tileImages[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelX - cameraX + spriteOffsetX[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelY - cameraY + spriteOffsetY[enemies[monsterIndex].unitId], 20);
					}
					if (enemies[monsterIndex].facing == 1) {
						g.drawRegion(tileImages[enemies[monsterIndex].unitId], 0, 0, tileImages[enemies[monsterIndex].unitId].getWidth(), tileImages[enemies[monsterIndex].unitId].getHeight(), Sprite.TRANS_MIRROR, enemies[monsterIndex].monsterPixelX - cameraX + spriteOffsetX[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelY - cameraY + spriteOffsetY[enemies[monsterIndex].unitId], 20);
					}
				}
				if (animFrame == 5 || animFrame == 6) {
					if (enemies[monsterIndex].facing == 0) {
						g.drawImage(altMoveFrames[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelX - cameraX + spriteOffsetX[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelY - cameraY + spriteOffsetY[enemies[monsterIndex].unitId], 20);
					}
					if (enemies[monsterIndex].facing == 1) {
						g.drawRegion(altMoveFrames[enemies[monsterIndex].unitId], 0, 0, altMoveFrames[enemies[monsterIndex].unitId].getWidth(), altMoveFrames[enemies[monsterIndex].unitId].getHeight(), Sprite.TRANS_MIRROR, enemies[monsterIndex].monsterPixelX - cameraX + spriteOffsetX[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelY - cameraY + spriteOffsetY[enemies[monsterIndex].unitId], 20);
					}
				}
				if (animFrame == 7 || animFrame == 8) {
					if (enemies[monsterIndex].facing == 0) {
						g.drawImage(tileImages[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelX - cameraX + spriteOffsetX[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelY - cameraY + spriteOffsetY[enemies[monsterIndex].unitId], 20);
					}
					if (enemies[monsterIndex].facing == 1) {
						g.drawRegion(tileImages[enemies[monsterIndex].unitId], 0, 0, tileImages[enemies[monsterIndex].unitId].getWidth(), tileImages[enemies[monsterIndex].unitId].getHeight(), Sprite.TRANS_MIRROR, enemies[monsterIndex].monsterPixelX - cameraX + spriteOffsetX[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelY - cameraY + spriteOffsetY[enemies[monsterIndex].unitId], 20);
					}
				}
			} else {
				// This branch is reached only for unitId 11 and up. While actionState is -14 and
				// this entity is splitMonsterIndex, the pose follows stateTimer % 6: 0-1 show frames,
				// 2-3 altMoveFrames, 4-5 tileImages. In this branch x comes from shakePixelX instead of
				// monsterPixelX.
				if (actionState == -14 && monsterIndex == splitMonsterIndex) {
					if (stateTimer % 6 < 2) {
						if (enemies[monsterIndex].facing == 0) {
							g.drawImage(frames[enemies[monsterIndex].unitId], enemies[monsterIndex].shakePixelX - cameraX + spriteOffsetX[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelY - cameraY + spriteOffsetY[enemies[monsterIndex].unitId], 20);
						}
						if (enemies[monsterIndex].facing == 1) {
							g.drawRegion(frames[enemies[monsterIndex].unitId], 0, 0, frames[enemies[monsterIndex].unitId].getWidth(), frames[enemies[monsterIndex].unitId].getHeight(), Sprite.TRANS_MIRROR, enemies[monsterIndex].shakePixelX - cameraX + spriteOffsetX[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelY - cameraY + spriteOffsetY[enemies[monsterIndex].unitId], 20);
						}
					}
					if (stateTimer % 6 >= 2 && stateTimer % 6 < 4) {
						if (enemies[monsterIndex].facing == 0) {
							g.drawImage(altMoveFrames[enemies[monsterIndex].unitId], enemies[monsterIndex].shakePixelX - cameraX + spriteOffsetX[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelY - cameraY + spriteOffsetY[enemies[monsterIndex].unitId], 20);
						}
						if (enemies[monsterIndex].facing == 1) {
							g.drawRegion(altMoveFrames[enemies[monsterIndex].unitId], 0, 0, altMoveFrames[enemies[monsterIndex].unitId].getWidth(), altMoveFrames[enemies[monsterIndex].unitId].getHeight(), Sprite.TRANS_MIRROR, enemies[monsterIndex].shakePixelX - cameraX + spriteOffsetX[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelY - cameraY + spriteOffsetY[enemies[monsterIndex].unitId], 20);
						}
					}
					if (stateTimer % 6 >= 4) {
						if (enemies[monsterIndex].facing == 0) {
							g.drawImage(tileImages[enemies[monsterIndex].unitId], enemies[monsterIndex].shakePixelX - cameraX + spriteOffsetX[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelY - cameraY + spriteOffsetY[enemies[monsterIndex].unitId], 20);
						}
						if (enemies[monsterIndex].facing == 1) {
							g.drawRegion(tileImages[enemies[monsterIndex].unitId], 0, 0, tileImages[enemies[monsterIndex].unitId].getWidth(), tileImages[enemies[monsterIndex].unitId].getHeight(), Sprite.TRANS_MIRROR, enemies[monsterIndex].shakePixelX - cameraX + spriteOffsetX[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelY - cameraY + spriteOffsetY[enemies[monsterIndex].unitId], 20);
						}
					}
				} else if (stateTimer > 0 && (enemyTurnState == 2 || actionState == -10) && activeMonster >= 0 && enemies[activeMonster].unitId != 10 && enemies[activeMonster].unitId != 15) {
					// This runs when stateTimer > 0 during enemyTurnState 2 or actionState -10,
					// with an active entity whose unitId is neither 10 nor 15. activeMonster >= 0 is
					// tested before enemies[activeMonster], so the starting value -1 is never used as
					// an index. Ticks 1-2 and 8-9 show frames, 3-4 and 6-7 altMoveFrames. Tick 5
					// and ticks from 10 on draw no body, only the shadow and marker.
					if (stateTimer == 1 || stateTimer == 2 || stateTimer == 8 || stateTimer == 9) {
						if (enemies[monsterIndex].facing == 0) {
							g.drawImage(frames[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelX - cameraX + spriteOffsetX[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelY - cameraY + spriteOffsetY[enemies[monsterIndex].unitId], 20);
						}
						if (enemies[monsterIndex].facing == 1) {
							g.drawRegion(frames[enemies[monsterIndex].unitId], 0, 0, frames[enemies[monsterIndex].unitId].getWidth(), frames[enemies[monsterIndex].unitId].getHeight(), Sprite.TRANS_MIRROR, enemies[monsterIndex].monsterPixelX - cameraX + spriteOffsetX[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelY - cameraY + spriteOffsetY[enemies[monsterIndex].unitId], 20);
						}
					}
					if (stateTimer == 3 || stateTimer == 4 || stateTimer == 6 || stateTimer == 7) {
						if (enemies[monsterIndex].facing == 0) {
							g.drawImage(altMoveFrames[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelX - cameraX + spriteOffsetX[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelY - cameraY + spriteOffsetY[enemies[monsterIndex].unitId], 20);
						}
						if (enemies[monsterIndex].facing == 1) {
							g.drawRegion(altMoveFrames[enemies[monsterIndex].unitId], 0, 0, altMoveFrames[enemies[monsterIndex].unitId].getWidth(), altMoveFrames[enemies[monsterIndex].unitId].getHeight(), Sprite.TRANS_MIRROR, enemies[monsterIndex].monsterPixelX - cameraX + spriteOffsetX[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelY - cameraY + spriteOffsetY[enemies[monsterIndex].unitId], 20);
						}
					}
				} else {
					// The idle cycle for unitId 11 and up alternates the tile image with the boss
					// image: tile on 1-2 and 5-6, boss on 3-4 and 7-8.
					if (animFrame == 1 || animFrame == 2) {
						if (enemies[monsterIndex].facing == 0) {
							g.drawImage(tileImages[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelX - cameraX + spriteOffsetX[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelY - cameraY + spriteOffsetY[enemies[monsterIndex].unitId], 20);
						}
						if (enemies[monsterIndex].facing == 1) {
							g.drawRegion(tileImages[enemies[monsterIndex].unitId], 0, 0, tileImages[enemies[monsterIndex].unitId].getWidth(), tileImages[enemies[monsterIndex].unitId].getHeight(), Sprite.TRANS_MIRROR, enemies[monsterIndex].monsterPixelX - cameraX + spriteOffsetX[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelY - cameraY + spriteOffsetY[enemies[monsterIndex].unitId], 20);
						}
					}
					if (animFrame == 3 || animFrame == 4) {
						// bossImages has 7 slots, so unitId must lie in 11 to 17 to reach this
						// line. For example, unitId 13 reads bossImages[2]. spriteOffsetX and
						// spriteOffsetY are still indexed by the full unitId.
						if (enemies[monsterIndex].facing == 0) {
							g.drawImage(bossImages[enemies[monsterIndex].unitId - 11], enemies[monsterIndex].monsterPixelX - cameraX + spriteOffsetX[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelY - cameraY + spriteOffsetY[enemies[monsterIndex].unitId], 20);
						}
						if (enemies[monsterIndex].facing == 1) {
							g.drawRegion(bossImages[enemies[monsterIndex].unitId - 11], 0, 0, bossImages[enemies[monsterIndex].unitId - 11].getWidth(), bossImages[enemies[monsterIndex].unitId - 11].getHeight(), Sprite.TRANS_MIRROR, enemies[monsterIndex].monsterPixelX - cameraX + spriteOffsetX[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelY - cameraY + spriteOffsetY[enemies[monsterIndex].unitId], 20);
						}
					}
					if (animFrame == 5 || animFrame == 6) {
						if (enemies[monsterIndex].facing == 0) {
							g.drawImage(tileImages[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelX - cameraX + spriteOffsetX[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelY - cameraY + spriteOffsetY[enemies[monsterIndex].unitId], 20);
						}
						if (enemies[monsterIndex].facing == 1) {
							g.drawRegion(tileImages[enemies[monsterIndex].unitId], 0, 0, tileImages[enemies[monsterIndex].unitId].getWidth(), tileImages[enemies[monsterIndex].unitId].getHeight(), Sprite.TRANS_MIRROR, enemies[monsterIndex].monsterPixelX - cameraX + spriteOffsetX[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelY - cameraY + spriteOffsetY[enemies[monsterIndex].unitId], 20);
						}
					}
					if (animFrame == 7 || animFrame == 8) {
						if (enemies[monsterIndex].facing == 0) {
							g.drawImage(bossImages[enemies[monsterIndex].unitId - 11], enemies[monsterIndex].monsterPixelX - cameraX + spriteOffsetX[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelY - cameraY + spriteOffsetY[enemies[monsterIndex].unitId], 20);
						}
						if (enemies[monsterIndex].facing == 1) {
							g.drawRegion(bossImages[enemies[monsterIndex].unitId - 11], 0, 0, bossImages[enemies[monsterIndex].unitId - 11].getWidth(), bossImages[enemies[monsterIndex].unitId - 11].getHeight(), Sprite.TRANS_MIRROR, enemies[monsterIndex].monsterPixelX - cameraX + spriteOffsetX[enemies[monsterIndex].unitId], enemies[monsterIndex].monsterPixelY - cameraY + spriteOffsetY[enemies[monsterIndex].unitId], 20);
						}
					}
				}
			}
			if (enemies[monsterIndex].monsterStatusTimers[8] > 0) {
				g.setColor(255, 255, 0);
				g.drawString("?", enemies[monsterIndex].monsterPixelX - cameraX + 10, enemies[monsterIndex].monsterPixelY - cameraY, 20);
			}
		}
	}


	public void drawEnemyUnit(Graphics g, int unitIndex) {
		// Only an enemyCode above 0 counts as present. Otherwise nothing is drawn, not even the shadow.
		if (units[unitIndex].enemyCode > 0) {
			// Here the shadow sits 33 px down, 2 px lower than for enemies. pixelX and pixelY serve as
			// x and y.
			g.drawImage(shadowImage, units[unitIndex].pixelX - cameraX + 3, units[unitIndex].pixelY - cameraY + 33, 20);
			// enemySpriteIndex 33 gets the two-pose cycle, tile on 1-4 and frames on 5-8, 2 px lower. Every
			// other enemySpriteIndex goes to drawEnemyUnitBody with 0 as its first argument.
			if (units[unitIndex].enemySpriteIndex != 33) {
				drawEnemyUnitBody(g, 0, unitIndex);
			} else {
				if (animFrame >= 1 && animFrame <= 4) {
					if (units[unitIndex].facing == 0) {
						g.drawImage(tileImages[units[unitIndex].enemySpriteIndex], units[unitIndex].pixelX - cameraX + spriteOffsetX[units[unitIndex].enemySpriteIndex], units[unitIndex].pixelY - cameraY + spriteOffsetY[units[unitIndex].enemySpriteIndex] + 2, 20);
					}
					if (units[unitIndex].facing == 1) {
						g.drawRegion(tileImages[units[unitIndex].enemySpriteIndex], 0, 0, tileImages[units[unitIndex].enemySpriteIndex].getWidth(), tileImages[units[unitIndex].enemySpriteIndex].getHeight(), Sprite.TRANS_MIRROR, units[unitIndex].pixelX - cameraX + spriteOffsetX[units[unitIndex].enemySpriteIndex], units[unitIndex].pixelY - cameraY + spriteOffsetY[units[unitIndex].enemySpriteIndex] + 2, 20);
					}
				}
				if (animFrame >= 5 && animFrame <= 8) {
					if (units[unitIndex].facing == 0) {
						g.drawImage(frames[units[unitIndex].enemySpriteIndex], units[unitIndex].pixelX - cameraX + spriteOffsetX[units[unitIndex].enemySpriteIndex], units[unitIndex].pixelY - cameraY + spriteOffsetY[units[unitIndex].enemySpriteIndex] + 2, 20);
					}
					if (units[unitIndex].facing == 1) {
						g.drawRegion(frames[units[unitIndex].enemySpriteIndex], 0, 0, frames[units[unitIndex].enemySpriteIndex].getWidth(), frames[units[unitIndex].enemySpriteIndex].getHeight(), Sprite.TRANS_MIRROR, units[unitIndex].pixelX - cameraX + spriteOffsetX[units[unitIndex].enemySpriteIndex], units[unitIndex].pixelY - cameraY + spriteOffsetY[units[unitIndex].enemySpriteIndex] + 2, 20);
					}
				}
			}
			if (units[unitIndex].enemyCode == 110) {
			}
			if (units[unitIndex].enemyStatusTimers[8] > 0) {
				g.setColor(255, 255, 0);
				g.drawString("?", units[unitIndex].pixelX - cameraX + 10, units[unitIndex].pixelY - cameraY, 20);
			}
		}
	}


	public void drawEnemyUnitWithOverlays(Graphics g, int unitIndex) {
		if (units[unitIndex].enemyCode > 0) {
			// This uses the same layering as drawHeroWithOverlays, with tileX and tileY as position,
			// enemyTroopClass as heroTroopClass and enemyCriticalStrike as the flag for the second pair.
			drawAttackPose(g, units[unitIndex].tileX, units[unitIndex].tileY, units[unitIndex].enemySpriteIndex, units[unitIndex].facing);
			if (units[unitIndex].enemyTroopClass >= 3 && units[unitIndex].enemyTroopClass <= 5) {
				drawUnitAnim(g, attackImage1, attackImage2, units[unitIndex].tileX, units[unitIndex].tileY, units[unitIndex].enemySpriteIndex, units[unitIndex].facing, units[unitIndex].enemyTroopClass);
				if (units[unitIndex].enemyCriticalStrike) {
					drawUnitFrames(g, critImage1, critImage2, units[unitIndex].enemyTroopClass, units[unitIndex].tileX, units[unitIndex].tileY, units[unitIndex].enemySpriteIndex, -12, -9);
				}
			}
			if (units[unitIndex].enemyTroopClass >= 1 && units[unitIndex].enemyTroopClass <= 2) {
				drawUnitAnim(g, arrowBack, arrowFront, units[unitIndex].tileX, units[unitIndex].tileY, units[unitIndex].enemySpriteIndex, units[unitIndex].facing, units[unitIndex].enemyTroopClass);
				if (units[unitIndex].enemyCriticalStrike) {
					drawUnitFrames(g, badgeBack, badgeFront, units[unitIndex].enemyTroopClass, units[unitIndex].tileX, units[unitIndex].tileY, units[unitIndex].enemySpriteIndex, -14, -15);
				}
			}
		}
	}



  // Draws all three unit groups row by row, then the numbers, effects and captions of the current action.
  public void paintBattlefield(Graphics graphics) {
    // animFrame cycles through 1 to 8, advancing once per paint. For example, after 8 it goes
    // back to 1.
    animFrame++;
    if (animFrame >= 9) {
      animFrame = 1;
    }
    // Rows are painted top to bottom, and each group loop below only draws units on the current
    // row. A unit on a lower row is therefore drawn later and covers units above it, whichever
    // group it belongs to.
    for (int row = 0; row < mapRows; row++) {
      {
        for (int idx = 0; idx < partySize; idx++) {
          // Pixel x is rebuilt from the column on every frame, so a 4 or 8 pixel nudge from the
          // previous frame never accumulates. For example, atk 3 with tileSize 22 gives x 66, and
          // code 21 makes it 74.
          partyHeroes[idx].heroPixelX = tileSize * partyHeroes[idx].gridX;
          if (actionState == 4) {
            if (actionCode == 20) {
              // This runs on every pass of the loop, after the reset above. The nudge on the
              // active hero survives even the pass where idx is the active hero itself.
              partyHeroes[activeUnit].heroPixelX = (4 + tileSize * partyHeroes[activeUnit].gridX);
            }
            if (actionCode == 21) {
              partyHeroes[activeUnit].heroPixelX = (8 + tileSize * partyHeroes[activeUnit].gridX);
            }
            if (actionCode == 22) {
              partyHeroes[activeUnit].heroPixelX = tileSize * partyHeroes[idx].gridX;
            }
          }

          // During the other side's state 4 with actionState 101, the nudged unit is the one at
          // nearbyHeroIndices[targetCursor], not the active hero.
          if (enemyTurnState == 4 && actionState == 101) {
            if (actionCode == 7) {
              partyHeroes[nearbyHeroIndices[targetCursor]].heroPixelX = (4 + tileSize * partyHeroes[nearbyHeroIndices[targetCursor]].gridX);
            }
            if (actionCode == 8) {
              partyHeroes[nearbyHeroIndices[targetCursor]].heroPixelX = (8 + tileSize * partyHeroes[nearbyHeroIndices[targetCursor]].gridX);
            }
            if (actionCode == 9) {
              partyHeroes[nearbyHeroIndices[targetCursor]].heroPixelX = tileSize * partyHeroes[idx].gridX;
            }
            if (actionCode == 10) {
              ;
            }
          }

          partyHeroes[idx].heroPixelY = tileSize * partyHeroes[idx].gridY;

          // Vertical culling allows tileSize + 10 pixels above the top edge. With tileSize 22, a
          // unit whose y is down to 32 pixels above the screen is still drawn. Enemies and units
          // only get tileSize of margin.
          if ((partyHeroes[idx].unitId > 0) && (partyHeroes[idx].gridY == row)
              && (partyHeroes[idx].heroPixelY - cameraY >= -tileSize - 10) && (partyHeroes[idx].heroPixelY - cameraY < this.screenHeight)
              && ((partyHeroes[idx].heroPixelX - cameraX) > -tileSize)
              && ((partyHeroes[idx].heroPixelX - cameraX) < this.screenWidth)) {
            {
              // The shadow goes down before the body so the body covers it. Anchor 20 is
              // Graphics.TOP | Graphics.LEFT (16 | 4), so the offsets place the shadow's top-left
              // corner.
              graphics.drawImage(shadowImage, partyHeroes[idx].heroPixelX - cameraX + 3,
                  partyHeroes[idx].heroPixelY - cameraY + 33, 20);
            }

            if (partyHeroes[idx].canAct) {
              // This is the default draw. It is skipped in states 4, 7 and 10 on either side, in
              // even actionState values from 62 to 90, and in 402 and 80000. There a branch below
              // draws the unit, or the unit is left out for that frame.
              if ((actionState != 4) && (actionState != 7) && (enemyTurnState != 4)
                  && (enemyTurnState != 7) && (enemyTurnState != 10) && (actionState != 10) && 
                  (((actionState < 62) || (actionState > 90) || (actionState % 2 != 0))
                  && (actionState != 402) && (actionState != 80000))) {
                {
                  // 绘制英雄角色
                  drawHero(graphics, idx);
                }

              }

              if (enemyTurnState == 10) {
                // The unit keeps blinking while deadCount is positive. With removalBlinkTimer % 4 < 2
                // it is shown on ticks 0 and 1 and hidden on ticks 2 and 3 of every four.
                if ((fallenIndices[targetCursor] != idx) || (deadCount <= 0)) {
                  {
                    drawHero(graphics, idx);
                  }

                } else if (removalBlinkTimer % 4 < 2) {
                  {
                    drawHero(graphics, idx);
                  }

                }

              }

              if (actionState == 10) {
                // Here the active hero blinks only once fallenMonsterCount and deadCount are both
                // 0. In every other case it is drawn steadily.
                if ((idx != activeUnit) || (fallenMonsterCount != 0) || (deadCount != 0)) {
                  {
                    drawHero(graphics, idx);
                  }

                } else {
                  if (removalBlinkTimer % 4 < 2) {
                    {
                      drawHero(graphics, idx);
                    }

                  }

                }

              }

              if (actionState == 80000) {
                // During the combo sequence, the unit at heroLevelUpList[heroLevelUpCursor] is taken out of
                // normal drawing while actionCode is 1–6, and drawAttackPose shows it instead.
                if ((idx != heroLevelUpList[heroLevelUpCursor]) || (actionCode <= 0)
                    || (actionCode > 6)) {
                  {
                    drawHero(graphics, idx);
                  }

                }

                if ((actionCode > 0) && (actionCode <= 6)
                    && (partyHeroes[heroLevelUpList[heroLevelUpCursor]].gridY == row)) {
                  {
                    // 绘制英雄技能效果
                    drawAttackPose(graphics, partyHeroes[heroLevelUpList[heroLevelUpCursor]].gridX,
                        partyHeroes[heroLevelUpList[heroLevelUpCursor]].gridY, partyHeroes[heroLevelUpList[heroLevelUpCursor]].heroSpriteIndex,
                        partyHeroes[heroLevelUpList[heroLevelUpCursor]].facing);
                  }

                }

              }

              if ((actionState == 4) || (actionState == 226)
                  || ((actionState >= 403) && (actionState <= 408))) {
                if ((actionCode > 0) && (actionCode <= 6)) {
                  // Drawing the active hero with overlays only on its own row keeps it in depth
                  // order. The idx check below stops it being drawn a second time without them.
                  if (row == partyHeroes[activeUnit].gridY) {
                    {
                      drawHeroWithOverlays(graphics, activeUnit);
                    }

                  }

                  if (idx != activeUnit) {
                    {
                      drawHero(graphics, idx);
                    }

                  }

                } else {
                  drawHero(graphics, idx);
                }

              }

              if ((actionState == 62) || (actionState == 88)
                  || (actionState == 208)) {
                if ((actionCode > 0) && (actionCode <= 6)) {
                  {
                    if (row == partyHeroes[activeUnit].gridY) {
                      {
                        drawHeroWithOverlays(graphics, activeUnit);
                      }

                    }

                    if (idx != activeUnit) {
                      {
                        drawHero(graphics, idx);
                      }

                    }

                  }

                } else if ((actionCode != 0) && ((actionCode <= 6) || (actionCode > 20))) {
                  {
                    if (actionCode > 20) {
                      {
                        drawHero(graphics, idx);
                      }

                    }

                  }

                } else {
                  drawHero(graphics, idx);
                }

              }

              if (((actionState >= 64) && (actionState <= 86) && (actionState % 2 == 0))
                  || (actionState == 90) || (actionState == 92)
                  || (actionState == 202) || (actionState == 204) || (actionState == 206)
                  || (actionState == 222) || (actionState == 402)) {
                if ((actionCode > 0) && (actionCode <= 6)) {
                  {
                    if (row == partyHeroes[activeUnit].gridY) {
                      {
                        drawHeroWithOverlays(graphics, activeUnit);
                      }

                    }

                    if (idx != activeUnit) {
                      {
                        drawHero(graphics, idx);
                      }

                    }

                  }

                } else if ((actionCode != 0) && ((actionCode <= 6) || (actionCode > 20))) {
                  {
                    if (actionCode > 20) {
                      {
                        drawHero(graphics, idx);
                      }

                    }

                  }

                } else {
                  drawHero(graphics, idx);
                }

              }

              if (enemyTurnState == 4) {
                if ((actionCode >= 14) && (actionCode <= 19)) {
                  if (partyHeroes[hitTargets[targetCursor]].gridY == row) {
                    {
                      // 绘制受击英雄及其特效
                      drawHeroWithOverlays(
                          graphics, hitTargets[targetCursor]);
                    }

                  }

                  if (idx != hitTargets[targetCursor]) {
                    {
                      drawHero(graphics, idx);
                    }

                  }

                } else {
                  drawHero(graphics, idx);
                }

              }

            } else {
              drawActedUnit(graphics, partyHeroes[idx].facing,
                  partyHeroes[idx].heroSpriteIndex, partyHeroes[idx].heroPixelX,
                  partyHeroes[idx].heroPixelY);
            }

          }

        }

        for (int idx = 0; idx < monsterNum; idx++) {
          enemies[idx].monsterPixelX = tileSize * enemies[idx].tileX;
          if (actionState == 4) {
            // Codes 7 and 8 push the enemy at nearbyMonsterIndices[monsterTargetCursor] right by 4 or 8 pixels.
            // Code 10 clears that enemy's monsterWasHit flag, so later frames in state 4 skip these offsets
            // for it.
            if (enemies[idx].monsterWasHit) {
              if (actionCode == 7) {
                enemies[nearbyMonsterIndices[monsterTargetCursor]].monsterPixelX = (4 + tileSize * enemies[nearbyMonsterIndices[monsterTargetCursor]].tileX);
              }
              if (actionCode == 8) {
                enemies[nearbyMonsterIndices[monsterTargetCursor]].monsterPixelX = (8 + tileSize * enemies[nearbyMonsterIndices[monsterTargetCursor]].tileX);
              }
              if (actionCode == 9) {
                enemies[nearbyMonsterIndices[monsterTargetCursor]].monsterPixelX = tileSize * enemies[idx].tileX;
              }
              if (actionCode == 10) {
                enemies[nearbyMonsterIndices[monsterTargetCursor]].monsterWasHit = false;
              }
            }

          }

          // For enemies, column gives pixel x in monsterPixelX and tileY gives pixel y in monsterPixelY.
          // For example, tileY 4 puts the enemy at y 88.
          enemies[idx].monsterPixelY = tileSize * enemies[idx].tileY;

          // Enemies with battleId 0 or less are neither drawn nor shadowed.
          if ((enemies[idx].unitId > 0) && (enemies[idx].tileY == row)
              && ((enemies[idx].monsterPixelY - cameraY) >= -tileSize)
              && ((enemies[idx].monsterPixelY - cameraY) < this.screenHeight)
              && ((enemies[idx].monsterPixelX - cameraX) > -tileSize)
              && ((enemies[idx].monsterPixelX - cameraX) < this.screenWidth)) {
            {
              graphics.drawImage(shadowImage, enemies[idx].monsterPixelX - cameraX + 3,
                  enemies[idx].monsterPixelY - cameraY + 33, 20);
            }

            if (enemies[idx].monsterCanAct) {
              // The operators group as (enemyTurnState is neither 4 nor 204) OR (enemyUnitsDone is
              // false). Only when enemyUnitsDone is set during enemy-side state 4 or 204 does this
              // enemy fall through to the skill branch below.
              if ((enemyTurnState != 4) && (enemyTurnState != 204)
                  || (!enemyUnitsDone)) {
                if (actionState == 10) {
                  // The enemy at fallenMonsterIndices[monsterTargetCursor] blinks only while fallenMonsterCount
                  // is positive and hasKills is false.
                  if ((fallenMonsterIndices[monsterTargetCursor] != idx) || (fallenMonsterCount <= 0)
                      || (hasKills)) {
                    {
                      // 绘制怪物角色
                      drawMonster(graphics, idx);
                    }

                  } else if (removalBlinkTimer % 4 < 2) {
                    {
                      drawMonster(graphics, idx);
                    }


                  }

                } else {
                  drawMonster(graphics, idx);
                }

              } else if ((actionCode > 0) && (actionCode <= 6)) {
                {
                  if (row == enemies[activeMonster].tileY) {
                    {
                      // 绘制怪物技能效果
                      drawMonsterAttackPose(graphics, activeMonster);
                    }

                  }

                  if (idx != activeMonster) {
                    {
                      drawMonster(graphics, idx);
                    }

                  }

                }

              } else {
                drawMonster(graphics, idx);
              }

            } else if (!enemies[idx].monsterDefeated) {
              // An inactive enemy is drawn as a plain tile sprite unless it is killed.
              drawActedUnit(graphics, enemies[idx].facing,
                  enemies[idx].unitId, enemies[idx].monsterPixelX,
                  enemies[idx].monsterPixelY);
            }

          }

        }

        if (busy) {
          if (doneFlag) {
          }

        }

        for (int idx = 0; idx < unitNum; idx++) {
          // Only units entries with enemyCode above 0 are positioned or drawn. For them, pixelX holds
          // pixel x and drawY holds pixel y.
          if (units[idx].enemyCode > 0) {
            units[idx].pixelX = tileSize * units[idx].tileX;
            if (actionState == 4) {
              // Like the enemy offsets, these only apply in state 4 once allDone is set, and they
              // move the entry at nearbyEnemyUnitIndices[targetCursor].
              if (allDone) {
                if (actionCode == 7) {
                  units[nearbyEnemyUnitIndices[targetCursor]].pixelX = (4 + tileSize * units[nearbyEnemyUnitIndices[targetCursor]].tileX);
                }
                if (actionCode == 8) {
                  units[nearbyEnemyUnitIndices[targetCursor]].pixelX = (8 + tileSize * units[nearbyEnemyUnitIndices[targetCursor]].tileX);
                }
                if (actionCode == 9) {
                  units[nearbyEnemyUnitIndices[targetCursor]].pixelX = tileSize * units[idx].tileX;
                }
                if (actionCode == 9) {
                  ;
                }
              }

            }

            if (enemyTurnState == 4 && actionState == 101) {
              if (actionCode == 20) {
                units[activeEnemy].pixelX = (4 + tileSize * units[activeEnemy].tileX);
              }
              if (actionCode == 21) {
                units[activeEnemy].pixelX = (8 + tileSize * units[activeEnemy].tileX);
              }
              if (actionCode == 22) {
                units[activeEnemy].pixelX = tileSize * units[idx].tileX;
              }
            }

            units[idx].pixelY = tileSize * units[idx].tileY;

            if ((units[idx].enemyCode > 0) && (units[idx].tileY == row)
                && ((units[idx].pixelY - cameraY) >= -tileSize)
                && ((units[idx].pixelY - cameraY) < this.screenHeight)
                && ((units[idx].pixelX - cameraX) > -tileSize)
                && ((units[idx].pixelX - cameraX) < this.screenWidth)) {
              graphics.drawImage(shadowImage, units[idx].pixelX - cameraX + 3,
                  units[idx].pixelY - cameraY + 33, 20);

              if (units[idx].enemyCanAct) {
                if (actionState == 80001) {
                  if ((idx != enemyLevelUpList[enemyLevelUpCursor]) || (actionCode <= 0)
                      || (actionCode > 6)) {
                    drawEnemyUnit(graphics, idx);
                  }

                  if ((actionCode > 0) && (actionCode <= 6)
                      && (units[enemyLevelUpList[enemyLevelUpCursor]].tileY == row)) {
                    drawAttackPose(graphics, units[enemyLevelUpList[enemyLevelUpCursor]].tileX,
                        units[enemyLevelUpList[enemyLevelUpCursor]].tileY, units[enemyLevelUpList[enemyLevelUpCursor]].enemySpriteIndex,
                        units[enemyLevelUpList[enemyLevelUpCursor]].facing);
                  }

                }

                // Normal hero drawing applies unless enemyTurnState is one of the enemy-side states:
                // 4, odd values 61–67, 81, 101 or 181. In those states the active unit is drawn
                // with overlays for codes 1–6.
                if ((enemyTurnState != 4)
                    && ((enemyTurnState < 61) || (enemyTurnState > 67) || (enemyTurnState % 2 != 1))
                    && (enemyTurnState != 81) && (enemyTurnState != 181) && (enemyTurnState != 101)) {
                  if ((enemyTurnState != 10) && (actionState != 10)) {
                    if (actionState == 4) {
                      if ((actionCode >= 14) && (actionCode <= 19)) {
                        if (units[hitTargets[targetCursor]].tileY == row) {
                          drawEnemyUnitWithOverlays(graphics, hitTargets[targetCursor]);
                        }

                        if (idx != hitTargets[targetCursor]) {
                          drawEnemyUnit(graphics, idx);
                        }

                      } else {
                        drawEnemyUnit(graphics, idx);
                      }

                    } else if ((actionState != 4) && (actionState != 7) && (enemyTurnState != 4)
                        && (enemyTurnState != 7) && (enemyTurnState != 10) && (actionState != 10)
                        && (actionState != 80001)) {
                      drawEnemyUnit(graphics, idx);
                    }

                  } else {
                    // The hero at fallenIndices[targetCursor] blinks only when deadCount is
                    // positive and hasKills is set. Otherwise every hero is drawn steadily.
                    if (actionState == 10) {
                      if (deadCount > 0) {
                        if ((fallenIndices[targetCursor] == idx) && (hasKills)) {
                          if (removalBlinkTimer % 4 < 2) {
                            drawEnemyUnit(graphics, idx);
                          }

                        } else {
                          drawEnemyUnit(graphics, idx);
                        }

                      } else {
                        drawEnemyUnit(graphics, idx);
                      }

                    }

                    if (enemyTurnState == 10) {
                      // In enemy-side state 10, only activeEnemy blinks, on the same two-on,
                      // two-off tick pattern.
                      if (idx == activeEnemy) {
                        if (removalBlinkTimer % 4 < 2) {
                          drawEnemyUnit(graphics, idx);
                        }

                      } else {
                        drawEnemyUnit(graphics, idx);
                      }

                    }

                  }

                } else if ((actionCode > 0) && (actionCode <= 6)) {
                  if (units[activeEnemy].tileY == row) {
                    drawEnemyUnitWithOverlays(graphics, activeEnemy);
                  }

                  if (idx != activeEnemy) {
                    drawEnemyUnit(graphics, idx);
                  }

                } else {
                  drawEnemyUnit(graphics, idx);
                }

              } else if (!units[idx].enemyDefeated && !units[idx].hidden) {
                drawActedUnit(graphics, units[idx].facing,
                    units[idx].enemySpriteIndex, units[idx].pixelX,
                    units[idx].pixelY);
              }

            }

          }

        }

      }

    }

    // Everything from here on is drawn after every row is finished, so damage numbers, marks,
    // effects and captions always sit on top of the units.
    if ((actionState == 4) || (actionState == 226)) {
      // Codes 7–11 mark a hit. allDone chooses the target side: the enemy at
      // nearbyMonsterIndices[monsterTargetCursor] while it is false, and the hero at nearbyEnemyUnitIndices[targetCursor] once
      // it is true. Each side also needs its hit count above zero.
      if ((actionCode > 6) && (actionCode <= 11)) {
        if (!allDone && (nearbyMonsterCount > 0)) {
          renderer.drawNumber(graphics, monsterDamage[monsterTargetCursor],
              enemies[nearbyMonsterIndices[monsterTargetCursor]].tileX * tileSize - cameraX + 5,
              enemies[nearbyMonsterIndices[monsterTargetCursor]].tileY * tileSize - cameraY, digitsImage, minusImage);
          drawHitMark(graphics, enemies[nearbyMonsterIndices[monsterTargetCursor]].tileX,
              enemies[nearbyMonsterIndices[monsterTargetCursor]].tileY);
        }

        if (allDone && (nearbyEnemyUnitCount > 0)) {
          renderer.drawNumber(graphics, damageDealt[targetCursor],
              units[nearbyEnemyUnitIndices[targetCursor]].tileX * tileSize - cameraX + 5,
              units[nearbyEnemyUnitIndices[targetCursor]].tileY * tileSize - cameraY, digitsImage, minusImage);
          drawHitMark(graphics, units[nearbyEnemyUnitIndices[targetCursor]].tileX, units[nearbyEnemyUnitIndices[targetCursor]].tileY);
        }

      }

      // Codes 20–25 show the active hero's own counterDamage entry at its grid cell.
      if ((actionCode >= 20) && (actionCode <= 25)) {
        renderer.drawNumber(graphics, counterDamage[targetCursor],
            partyHeroes[activeUnit].gridX * tileSize - cameraX + 5,
            partyHeroes[activeUnit].gridY * tileSize - cameraY, digitsImage, minusImage);
        drawHitMark(graphics, partyHeroes[activeUnit].gridX, partyHeroes[activeUnit].gridY);
      }

    }

    if ((actionState == 101) && (enemyTurnState == 4)) {
      if ((actionCode >= 20) && (actionCode <= 25)) {
        System.out.println(new StringBuffer().append("gongjiEi11").append(actionCode).toString());
        renderer.drawNumber(graphics, counterDamage[targetCursor],
            units[activeEnemy].tileX * tileSize - cameraX + 5,
            units[activeEnemy].tileY * tileSize - cameraY, digitsImage, minusImage);
        drawHitMark(graphics, units[activeEnemy].tileX, units[activeEnemy].tileY);
      }

      if ((actionCode > 6) && (actionCode <= 11)) {
        renderer.drawNumber(graphics, damageDealt[targetCursor],
            partyHeroes[nearbyHeroIndices[targetCursor]].gridX * tileSize - cameraX + 5,
            partyHeroes[nearbyHeroIndices[targetCursor]].gridY * tileSize - cameraY, digitsImage, minusImage);
        drawHitMark(graphics, partyHeroes[nearbyHeroIndices[targetCursor]].gridX, partyHeroes[nearbyHeroIndices[targetCursor]].gridY);
      }

    }

    // Heal states use the heal digits and plus image. The caption comes from renderer.skills for 62,
    // renderer.poisonSkills for 88 and renderer.elementSkills for 208, and only when actionCode is below 7.
    if ((actionState == 62) || (actionState == 88) || (actionState == 208)) {
      renderer.drawNumber(graphics, bonusHeal[effectHeroIndex],
          partyHeroes[nearbyHeroIndices[effectHeroIndex]].gridX * tileSize - cameraX + 5,
          partyHeroes[nearbyHeroIndices[effectHeroIndex]].gridY * tileSize - cameraY, healDigitsImage, plusImage);
      drawHealMark(graphics, partyHeroes[nearbyHeroIndices[effectHeroIndex]].gridX, partyHeroes[nearbyHeroIndices[effectHeroIndex]].gridY);
      if (actionCode < 7) {
        if (actionState == 62) {
          drawMessageBox(graphics, 100, renderer.skills[skillIndex].description);
        }
        if (actionState == 88) {
          drawMessageBox(graphics, 100, renderer.poisonSkills[skillIndex].description);
        }
        if (actionState == 208) {
          drawMessageBox(graphics, 100, renderer.elementSkills[skillIndex].description);
        }
      }

    }

    // The item's value is always shown. Type 0 adds a heal mark, type 1 a cure mark, and any other
    // type shows the number alone.
    if (actionState == 402) {
      renderer.drawNumber(graphics, bagItems[activeItemIndex].effectAmount,
          partyHeroes[nearbyHeroIndices[effectHeroIndex]].gridX * tileSize - cameraX + 5,
          partyHeroes[nearbyHeroIndices[effectHeroIndex]].gridY * tileSize - cameraY, healDigitsImage, plusImage);
      if (bagItems[activeItemIndex].effectKind == 0) {
        drawHealMark(graphics, partyHeroes[nearbyHeroIndices[effectHeroIndex]].gridX, partyHeroes[nearbyHeroIndices[effectHeroIndex]].gridY);
      }
      if (bagItems[activeItemIndex].effectKind == 1) {
        drawHealEffect(graphics, partyHeroes[nearbyHeroIndices[effectHeroIndex]].gridX, partyHeroes[nearbyHeroIndices[effectHeroIndex]].gridY);
      }
    }

    // States 403–408 always caption the first nearbyHeroIndices entry, not the effectHeroIndex entry.
    if (actionState == 403) {
      drawMessageBox(graphics, 60,
          new StringBuffer().append("[ ").append(partyHeroes[nearbyHeroIndices[0]].heroWeapon.label)
          .append(" ]\u7cbe\u70bc\u7b49\u7ea7\u4e0a\u5347").toString());
    }
    if (actionState == 404) {
      drawMessageBox(graphics, 60,
          new StringBuffer().append("[ ").append(partyHeroes[nearbyHeroIndices[0]].heroArmor.name)
          .append(" ]\u7cbe\u70bc\u7b49\u7ea7\u4e0a\u5347").toString());
    }
    if (actionState == 405) {
      drawMessageBox(graphics, 60,
          new StringBuffer().append("[ ").append(partyHeroes[nearbyHeroIndices[0]].title).append(" ]\u6b66\u529b\u4e0a\u5347").toString());
    }
    if (actionState == 406) {
      drawMessageBox(graphics, 60,
          new StringBuffer().append("[ ").append(partyHeroes[nearbyHeroIndices[0]].title).append(" ]\u667a\u529b\u4e0a\u5347").toString());
    }
    if (actionState == 407) {
      drawMessageBox(graphics, 60,
          new StringBuffer().append("[ ").append(partyHeroes[nearbyHeroIndices[0]].title).append(" ]\u7edf\u5e05\u4e0a\u5347").toString());
    }
    if (actionState == 408) {
      drawMessageBox(graphics, 60,
          new StringBuffer().append("[ ").append(partyHeroes[nearbyHeroIndices[0]].title).append(" ]\u7b49\u7ea7\u4e0a\u5347").toString());
    }

    // For the other side's heal, the number goes on the units target, and the caption comes from
    // the active unit's own skillId.
    if (enemyTurnState == 61) {
      renderer.drawNumber(graphics, bonusHeal[targetCursor],
          units[nearbyEnemyUnitIndices[targetCursor]].tileX * tileSize - cameraX + 5,
          units[nearbyEnemyUnitIndices[targetCursor]].tileY * tileSize - cameraY, healDigitsImage, plusImage);
      drawHealMark(graphics, units[nearbyEnemyUnitIndices[targetCursor]].tileX, units[nearbyEnemyUnitIndices[targetCursor]].tileY);
      if (actionCode < 7) {
        drawMessageBox(graphics, 100, renderer.skills[units[activeEnemy].chosenSpellIndex].description);
      }
    }

    // Captions for 222 and 224 come from infantrySkills; the other listed states use renderer.skills. Both
    // are indexed by skillIndex.
    if ((actionState == 64) || (actionState == 66) || (actionState == 68) || (actionState == 70)
        || (actionState == 72) || (actionState == 74) || (actionState == 222) || (actionState == 224)) {
      renderer.drawImpactEffect(graphics, partyHeroes[nearbyHeroIndices[effectHeroIndex]].gridX * tileSize - cameraX + 5,
          partyHeroes[nearbyHeroIndices[effectHeroIndex]].gridY * tileSize - cameraY);
      if (actionCode < 7) {
        if ((actionState != 222) && (actionState != 224)) {
          drawMessageBox(graphics, 100, renderer.skills[skillIndex].description);
        } else {
          drawMessageBox(graphics, 100, infantrySkills[skillIndex].description);
        }
      }
    }

    if (actionState == 226) {
    }

    // This matches enemyTurnState values 63, 65 and 67 only.
    if ((enemyTurnState >= 63) && (enemyTurnState <= 67) && (enemyTurnState % 2 == 1)) {
      renderer.drawImpactEffect(graphics, units[nearbyEnemyUnitIndices[targetCursor]].tileX * tileSize - cameraX + 5,
          units[nearbyEnemyUnitIndices[targetCursor]].tileY * tileSize - cameraY);
      if (actionCode < 7) {
        drawMessageBox(graphics, 100, renderer.skills[units[activeEnemy].chosenSpellIndex].description);
      }
    }

    // State 228 takes its caption from infantrySkills; the other listed states take it from renderer.poisonSkills.
    if ((actionState == 84) || (actionState == 86) || (actionState == 90) || (actionState == 92)
        || (actionState == 228)) {
      if (!allDone && (nearbyMonsterCount > 0)) {
        renderer.drawSpellEffect(graphics, enemies[nearbyMonsterIndices[monsterTargetCursor]].tileX * tileSize - cameraX + 6,
            enemies[nearbyMonsterIndices[monsterTargetCursor]].tileY * tileSize - cameraY);
      }
      if (allDone && (nearbyEnemyUnitCount > 0)) {
        renderer.drawSpellEffect(graphics, units[nearbyEnemyUnitIndices[targetCursor]].tileX * tileSize - cameraX + 6,
            units[nearbyEnemyUnitIndices[targetCursor]].tileY * tileSize - cameraY);
      }
      if (actionCode < 7) {
        if (actionState == 228) {
          drawMessageBox(graphics, 100, infantrySkills[skillIndex].description);
        } else {
          drawMessageBox(graphics, 100, renderer.poisonSkills[skillIndex].description);
        }
      }
    }

    // In state 82 the strike effect is always drawn on a hit, but the damage number only appears
    // when actionCode is 20 or more.
    if (actionState == 82) {
      if (!allDone && (nearbyMonsterCount > 0)) {
        if (actionCode >= 20) {
          renderer.drawNumber(graphics, monsterDamage[monsterTargetCursor],
              enemies[nearbyMonsterIndices[monsterTargetCursor]].tileX * tileSize - cameraX + 5,
              enemies[nearbyMonsterIndices[monsterTargetCursor]].tileY * tileSize - cameraY, digitsImage, minusImage);
        }
        renderer.drawPoisonEffect(graphics, enemies[nearbyMonsterIndices[monsterTargetCursor]].tileX * tileSize - cameraX + 6,
            enemies[nearbyMonsterIndices[monsterTargetCursor]].tileY * tileSize - cameraY + 20);
      }
      if (allDone && (nearbyEnemyUnitCount > 0)) {
        if (actionCode >= 20) {
          renderer.drawNumber(graphics, damageDealt[targetCursor],
              units[nearbyEnemyUnitIndices[targetCursor]].tileX * tileSize - cameraX + 5,
              units[nearbyEnemyUnitIndices[targetCursor]].tileY * tileSize - cameraY, digitsImage, minusImage);
        }
        renderer.drawPoisonEffect(graphics, units[nearbyEnemyUnitIndices[targetCursor]].tileX * tileSize - cameraX + 6,
            units[nearbyEnemyUnitIndices[targetCursor]].tileY * tileSize - cameraY + 20);
      }
      if (actionCode < 7) {
        drawMessageBox(graphics, 100, renderer.poisonSkills[skillIndex].description);
      }
    }

    if ((enemyTurnState == 101) && (nearbyEnemyUnitCount > 0)) {
      if (actionCode >= 20) {
        renderer.drawNumber(graphics, damageDealt[targetCursor],
            partyHeroes[nearbyHeroIndices[targetCursor]].gridX * tileSize - cameraX + 5,
            partyHeroes[nearbyHeroIndices[targetCursor]].gridY * tileSize - cameraY, digitsImage, minusImage);
      }
      renderer.drawPoisonEffect(graphics, partyHeroes[nearbyHeroIndices[targetCursor]].gridX * tileSize - cameraX + 6,
          partyHeroes[nearbyHeroIndices[targetCursor]].gridY * tileSize - cameraY + 20);
    }

    if (actionState == 202) {
      if (!allDone && (nearbyMonsterCount > 0)) {
        if (actionCode >= 20) {
          renderer.drawNumber(graphics, monsterDamage[monsterTargetCursor],
              enemies[nearbyMonsterIndices[monsterTargetCursor]].tileX * tileSize - cameraX + 5,
              enemies[nearbyMonsterIndices[monsterTargetCursor]].tileY * tileSize - cameraY, digitsImage, minusImage);
        }
        renderer.drawFireEffect(graphics, enemies[nearbyMonsterIndices[monsterTargetCursor]].tileX * tileSize - cameraX + 6,
            enemies[nearbyMonsterIndices[monsterTargetCursor]].tileY * tileSize - cameraY + 12);
      }
      if (allDone && (nearbyEnemyUnitCount > 0)) {
        if (actionCode >= 20) {
          renderer.drawNumber(graphics, damageDealt[targetCursor],
              units[nearbyEnemyUnitIndices[targetCursor]].tileX * tileSize - cameraX + 5,
              units[nearbyEnemyUnitIndices[targetCursor]].tileY * tileSize - cameraY, digitsImage, minusImage);
        }
        renderer.drawFireEffect(graphics, units[nearbyEnemyUnitIndices[targetCursor]].tileX * tileSize - cameraX + 6,
            units[nearbyEnemyUnitIndices[targetCursor]].tileY * tileSize - cameraY + 12);
      }
      if (actionCode < 7) {
        drawMessageBox(graphics, 100, renderer.elementSkills[skillIndex].description);
      }
    }

    if ((enemyTurnState == 81) || (enemyTurnState == 204) || (enemyTurnState == 181)) {
      if (nearbyHeroCount > 0) {
        if (actionCode >= 20) {
          renderer.drawNumber(graphics, damageDealt[targetCursor],
              partyHeroes[nearbyHeroIndices[targetCursor]].gridX * tileSize - cameraX + 5,
              partyHeroes[nearbyHeroIndices[targetCursor]].gridY * tileSize - cameraY, digitsImage, minusImage);
        }
        if (enemyTurnState == 81) {
          // Tactic skill ids pick an element by id % 3 once the id is above 3. For example, 4
          // gives the first element, 5 the second and 7 the first again. Ids 0, 1 and 2 map
          // directly, and id 3 draws no element effect.
          if ((units[activeEnemy].chosenSpellIndex == 0)
              || ((units[activeEnemy].chosenSpellIndex > 3) && (units[activeEnemy].chosenSpellIndex % 3 == 1))) {
            renderer.drawFireEffect(graphics, partyHeroes[nearbyHeroIndices[targetCursor]].gridX * tileSize - cameraX + 6,
                partyHeroes[nearbyHeroIndices[targetCursor]].gridY * tileSize - cameraY + 12);
          }
          if ((units[activeEnemy].chosenSpellIndex == 1)
              || ((units[activeEnemy].chosenSpellIndex > 3) && (units[activeEnemy].chosenSpellIndex % 3 == 2))) {
            // The second and third element effects sit 5 pixels left of the cell, while the first
            // sits 6 pixels right.
            renderer.drawWaterEffect(graphics, partyHeroes[nearbyHeroIndices[targetCursor]].gridX * tileSize - cameraX - 5,
                partyHeroes[nearbyHeroIndices[targetCursor]].gridY * tileSize - cameraY + 12);
          }
          if ((units[activeEnemy].chosenSpellIndex == 2)
              || ((units[activeEnemy].chosenSpellIndex > 3) && (units[activeEnemy].chosenSpellIndex % 3 == 0))) {
            renderer.drawEarthEffect(graphics, partyHeroes[nearbyHeroIndices[targetCursor]].gridX * tileSize - cameraX - 5,
                partyHeroes[nearbyHeroIndices[targetCursor]].gridY * tileSize - cameraY + 12);
          }
        }
        if (enemyTurnState == 204) {
          // Enemy skill ids come in bands of six: 0–5 first, 6–11 second, 12–17 third. Ids from 18
          // upward draw no element effect.
          if ((enemies[activeMonster].spellIndex >= 0) && (enemies[activeMonster].spellIndex < 6)) {
            renderer.drawFireEffect(graphics, partyHeroes[nearbyHeroIndices[targetCursor]].gridX * tileSize - cameraX + 6,
                partyHeroes[nearbyHeroIndices[targetCursor]].gridY * tileSize - cameraY + 12);
          }
          if ((enemies[activeMonster].spellIndex >= 6) && (enemies[activeMonster].spellIndex < 12)) {
            renderer.drawWaterEffect(graphics, partyHeroes[nearbyHeroIndices[targetCursor]].gridX * tileSize - cameraX - 5,
                partyHeroes[nearbyHeroIndices[targetCursor]].gridY * tileSize - cameraY + 12);
          }
          if ((enemies[activeMonster].spellIndex >= 12) && (enemies[activeMonster].spellIndex < 18)) {
            renderer.drawEarthEffect(graphics, partyHeroes[nearbyHeroIndices[targetCursor]].gridX * tileSize - cameraX - 5,
                partyHeroes[nearbyHeroIndices[targetCursor]].gridY * tileSize - cameraY + 12);
          }
        }
        if (enemyTurnState == 181) {
          if ((units[activeEnemy].chosenSpellIndex >= 0) && (units[activeEnemy].chosenSpellIndex < 6)) {
            renderer.drawFireEffect(graphics, partyHeroes[nearbyHeroIndices[targetCursor]].gridX * tileSize - cameraX + 6,
                partyHeroes[nearbyHeroIndices[targetCursor]].gridY * tileSize - cameraY + 12);
          }
          if ((units[activeEnemy].chosenSpellIndex >= 6) && (units[activeEnemy].chosenSpellIndex < 12)) {
            renderer.drawWaterEffect(graphics, partyHeroes[nearbyHeroIndices[targetCursor]].gridX * tileSize - cameraX - 5,
                partyHeroes[nearbyHeroIndices[targetCursor]].gridY * tileSize - cameraY + 12);
          }
          if ((units[activeEnemy].chosenSpellIndex >= 12) && (units[activeEnemy].chosenSpellIndex < 18)) {
            renderer.drawEarthEffect(graphics, partyHeroes[nearbyHeroIndices[targetCursor]].gridX * tileSize - cameraX - 5,
                partyHeroes[nearbyHeroIndices[targetCursor]].gridY * tileSize - cameraY + 12);
          }
        }
      }
      if ((enemyTurnState == 81) && (actionCode < 7)) {
        drawMessageBox(graphics, 100, renderer.elementSkills[units[activeEnemy].chosenSpellIndex].description);
      }
      if ((enemyTurnState == 181) && (actionCode < 7)) {
        drawMessageBox(graphics, 100, monsterSpells[units[activeEnemy].chosenSpellIndex].description);
      }
      if ((enemyTurnState == 204) && (actionCode < 7)) {
        drawMessageBox(graphics, 100, monsterSpells[enemies[activeMonster].spellIndex].description);
      }
    }

    // 202, 204 and 206 share one layout and differ only in which element effect they draw: first,
    // second or third.
    if (actionState == 204) {
      if (!allDone && (nearbyMonsterCount > 0)) {
        if (actionCode >= 20) {
          renderer.drawNumber(graphics, monsterDamage[monsterTargetCursor],
              enemies[nearbyMonsterIndices[monsterTargetCursor]].tileX * tileSize - cameraX + 5,
              enemies[nearbyMonsterIndices[monsterTargetCursor]].tileY * tileSize - cameraY, digitsImage, minusImage);
        }
        renderer.drawWaterEffect(graphics, enemies[nearbyMonsterIndices[monsterTargetCursor]].tileX * tileSize - cameraX - 5,
            enemies[nearbyMonsterIndices[monsterTargetCursor]].tileY * tileSize - cameraY);
      }
      if (allDone && (nearbyEnemyUnitCount > 0)) {
        if (actionCode >= 20) {
          renderer.drawNumber(graphics, damageDealt[targetCursor],
              units[nearbyEnemyUnitIndices[targetCursor]].tileX * tileSize - cameraX + 5,
              units[nearbyEnemyUnitIndices[targetCursor]].tileY * tileSize - cameraY, digitsImage, minusImage);
        }
        renderer.drawWaterEffect(graphics, units[nearbyEnemyUnitIndices[targetCursor]].tileX * tileSize - cameraX - 5,
            units[nearbyEnemyUnitIndices[targetCursor]].tileY * tileSize - cameraY);
      }
      if (actionCode < 7) {
        drawMessageBox(graphics, 100, renderer.elementSkills[skillIndex].description);
      }
    }

    if (actionState == 206) {
      if (!allDone && (nearbyMonsterCount > 0)) {
        if (actionCode >= 20) {
          renderer.drawNumber(graphics, monsterDamage[monsterTargetCursor],
              enemies[nearbyMonsterIndices[monsterTargetCursor]].tileX * tileSize - cameraX + 5,
              enemies[nearbyMonsterIndices[monsterTargetCursor]].tileY * tileSize - cameraY, digitsImage, minusImage);
        }
        renderer.drawEarthEffect(graphics, enemies[nearbyMonsterIndices[monsterTargetCursor]].tileX * tileSize - cameraX - 5,
            enemies[nearbyMonsterIndices[monsterTargetCursor]].tileY * tileSize - cameraY);
      }
      if (allDone && (nearbyEnemyUnitCount > 0)) {
        if (actionCode >= 20) {
          renderer.drawNumber(graphics, damageDealt[targetCursor],
              units[nearbyEnemyUnitIndices[targetCursor]].tileX * tileSize - cameraX + 5,
              units[nearbyEnemyUnitIndices[targetCursor]].tileY * tileSize - cameraY, digitsImage, minusImage);
        }
        renderer.drawEarthEffect(graphics, units[nearbyEnemyUnitIndices[targetCursor]].tileX * tileSize - cameraX - 5,
            units[nearbyEnemyUnitIndices[targetCursor]].tileY * tileSize - cameraY);
      }
      if (actionCode < 7) {
        drawMessageBox(graphics, 100, renderer.elementSkills[skillIndex].description);
      }
    }
  }

  /*
 * Draws the battle map in layers, plus unit, attack, skill, banner and heal animations. Every
 * image is placed at its pixel position minus cameraX/cameraY, and the field actionCode picks which
 * animation frame is drawn.
 */


  /**
   * actionCode 0 draws nothing. In actionCode 1..6 partyHeroes[activeUnit] is read, so activeUnit must not be
   * -1 then.
   */
  public void drawOverlay(Graphics g, int heroIndex, int row)
  {
      if(actionCode>0&&actionCode<=6)
      {
          // The active unit is drawn with its overlays only when the row being drawn is its own
          // row.
          if (row == partyHeroes[activeUnit].gridY)
          {
              this.drawHeroWithOverlays(g, activeUnit);
          }
          // Skipping the active unit here keeps it from being drawn a second time without its
          // overlays.
          if (heroIndex != activeUnit)
          {
              this.drawHero(g, heroIndex);
          }
      }

      else if(actionCode>6&&actionCode<=20)
      {
          // The icon is drawn before the unit, so the unit covers any overlap. It sits 5 px right
          // of the cell origin.
          renderer.drawImpactEffect(g, partyHeroes[nearbyHeroIndices[targetCursor]].gridX*tileSize - cameraX + 5, partyHeroes[nearbyHeroIndices[targetCursor]].gridY*tileSize - cameraY);
          this.drawHero(g, heroIndex);
      }

      else if(actionCode>20)
      {
          this.drawHero(g, heroIndex);
      }  
  }


  public void drawActedUnit(Graphics g, int flip, int spriteIndex, int x, int y)
  {
  	// 20 is Graphics.TOP | Graphics.LEFT. Flip values other than 0 and 1 draw no tile, but the
  	// resist image below is still drawn.
  	if (flip == 0)
  	{
        g.drawImage(tileImages[spriteIndex], x - cameraX + spriteOffsetX[spriteIndex], y - cameraY + spriteOffsetY[spriteIndex], 20);
  	}
  	
  	// Sprite.TRANS_MIRROR draws the image mirrored
  	if (flip == 1)
  	{
        g.drawRegion(tileImages[spriteIndex], 0, 0, tileImages[spriteIndex].getWidth(), tileImages[spriteIndex].getHeight(), Sprite.TRANS_MIRROR, x - cameraX + spriteOffsetX[spriteIndex], y - cameraY + spriteOffsetY[spriteIndex], 20);
  	}

      g.drawImage(actedMarkImage, x - cameraX + spriteOffsetX[spriteIndex], y - cameraY + spriteOffsetY[spriteIndex], 20);
  }


  /**
   * cellColumn and cellRow are the column and row in cells. The two attack images alternate over actionCode
   * 1..6 and again over 14..19.
   */
  public void drawAttackPose(Graphics g, int cellColumn, int cellRow, int spriteIndex, int flip)
  {
        if (actionCode >= 1 && actionCode <= 3 || actionCode >= 14 && actionCode<= 16)
        {
      	if (flip == 0)
      	{
            g.drawImage(attackImages1[spriteIndex], tileSize * cellColumn - cameraX + attackOffsetX[spriteIndex], tileSize * cellRow - cameraY + attackOffsetY[spriteIndex], 20);
      	}
      	if (flip == 1)
      	{
            g.drawRegion(attackImages1[spriteIndex], 0, 0, attackImages1[spriteIndex].getWidth(), attackImages1[spriteIndex].getHeight(), Sprite.TRANS_MIRROR, tileSize * cellColumn - cameraX + attackOffsetX[spriteIndex], tileSize * cellRow - cameraY + attackOffsetY[spriteIndex], 20);
      	}
      }
        if (actionCode >= 4 && actionCode <= 6 || actionCode >= 17 && actionCode <= 19)
        {
      	if (flip == 0)
      	{
            g.drawImage(attackImages2[spriteIndex], tileSize * cellColumn - cameraX + attackOffsetX[spriteIndex], tileSize * cellRow - cameraY + attackOffsetY[spriteIndex], 20);
      	}
      	if (flip == 1)
      	{
            g.drawRegion(attackImages2[spriteIndex], 0, 0, attackImages2[spriteIndex].getWidth(), attackImages2[spriteIndex].getHeight(), Sprite.TRANS_MIRROR, tileSize * cellColumn - cameraX + attackOffsetX[spriteIndex], tileSize * cellRow - cameraY + attackOffsetY[spriteIndex], 20);
      	}	
      }
  }


  /**
   * The effect offsets are stored per spriteIndex and keep their values until overwritten, and
   * drawUnitFrames reads the same arrays. A jobClass outside 1..7 leaves the previous offsets in
   * place.
   */
  public void drawUnitAnim(Graphics g, Image firstImage, Image secondImage, int cellColumn, int cellRow, int spriteIndex, int flip, int jobClass)
  {
        int secondShiftY = 13;
        int secondShiftX = 0;
  	// Mirrored frames start 8 px further left, unless jobClasses 3..6 below set the shift to +6.
  	if (flip == 1)
  	{
            secondShiftX = -8;
  	}
  	
  	if (jobClass == 1)
  	{
  		if (flip == 0)
        {
            effectOffsetX[spriteIndex] = -2;
            effectOffsetY[spriteIndex] = 15;
        }

        if (flip == 1)
        {
            // Example: jobClass 1 mirrored puts secondImage at attackOffsetX + 20 - 8 = 12 px right of
            // the cell origin.
            effectOffsetX[spriteIndex] = 20;
            effectOffsetY[spriteIndex] = 15;
        }
  	}
  	
  	if (jobClass == 2){
            if (flip == 0){
            effectOffsetX[spriteIndex] = 0;
            effectOffsetY[spriteIndex] = 13;
    }
            if (flip == 1)
            {
            effectOffsetX[spriteIndex] = 15;
            effectOffsetY[spriteIndex] = 13;
            }	
        }

        if (jobClass == 3)
        {
  		if (flip == 0)
        {
            effectOffsetX[spriteIndex] = 0;
            effectOffsetY[spriteIndex] = 5;
        }

        if (flip == 1)
        {
            effectOffsetX[spriteIndex] = 15;
            effectOffsetY[spriteIndex] = 5;
            secondShiftX = 6;
        }
  	}
  	
  	if (jobClass == 4)
  	{
  		if (flip == 0)
        {
            effectOffsetX[spriteIndex] = 0;
            effectOffsetY[spriteIndex] = 5;
  		}
 
        if (flip == 1)
        {
            effectOffsetX[spriteIndex] = 15;
            effectOffsetY[spriteIndex] = 5;
            secondShiftX = 6;
        }
  	}
  	
  	if (jobClass == 5)
  	{
  		if (flip == 0)
        {
            effectOffsetX[spriteIndex] = 0;
            effectOffsetY[spriteIndex] = 5;
        }

        if (flip == 1)
        {
            effectOffsetX[spriteIndex] = 15;
            effectOffsetY[spriteIndex] = 5;
            secondShiftX = 6;
        }
  	}
  	
  	if (jobClass == 6)
  	{
  		if (flip == 0)
        {
            effectOffsetX[spriteIndex] = 0;
            effectOffsetY[spriteIndex] = 5;
  		}
 
        if (flip == 1)
        {
            effectOffsetX[spriteIndex] = 15;
            effectOffsetY[spriteIndex] = 5;
            secondShiftX = 6;
  		}
  	}
  	
  	if (jobClass == 7)
  	{
            if (flip == 0) {
            effectOffsetX[spriteIndex] = 0;
            effectOffsetY[spriteIndex] = 5;
    }

            if (flip == 1) {
            effectOffsetX[spriteIndex] = 15;
            effectOffsetY[spriteIndex] = 5;
            }
    }
        // The secondImage window (5..6) overlaps the firstImage window (4..5). At actionCode 5 and 18 both are
        // drawn, with firstImage on top.
        if (actionCode >= 5 && actionCode <= 6 || actionCode >= 18 && actionCode <= 19)
        {
      	if (flip == 0)
      	{
            // Only secondImage gets the extra secondShiftX and secondShiftY shifts, so it sits 13 px below firstImage.
            g.drawImage(secondImage, tileSize * cellColumn - cameraX + attackOffsetX[spriteIndex] + effectOffsetX[spriteIndex] + secondShiftX, tileSize * cellRow - cameraY + attackOffsetY[spriteIndex] + effectOffsetY[spriteIndex] + secondShiftY, 20);
      	}
      	if (flip == 1)
      	{
            g.drawRegion(secondImage, 0, 0, secondImage.getWidth(), secondImage.getHeight(), Sprite.TRANS_MIRROR, tileSize * cellColumn - cameraX + attackOffsetX[spriteIndex] + effectOffsetX[spriteIndex] + secondShiftX, tileSize * cellRow - cameraY + attackOffsetY[spriteIndex] + effectOffsetY[spriteIndex] + secondShiftY, 20);
      	}	
      }
        if (actionCode >= 4 && actionCode <= 5 || actionCode >= 17 && actionCode <= 18)
        {
      	if (flip == 0)
      	{
            g.drawImage(firstImage, tileSize * cellColumn - cameraX + attackOffsetX[spriteIndex] + effectOffsetX[spriteIndex], tileSize * cellRow - cameraY + attackOffsetY[spriteIndex] + effectOffsetY[spriteIndex], 20);
      	}
      	if (flip == 1)
      	{
            g.drawRegion(firstImage, 0, 0, firstImage.getWidth(), firstImage.getHeight(), Sprite.TRANS_MIRROR, tileSize * cellColumn - cameraX + attackOffsetX[spriteIndex] + effectOffsetX[spriteIndex], tileSize * cellRow - cameraY + attackOffsetY[spriteIndex] + effectOffsetY[spriteIndex], 20);
        }
      }
  }


  /**
   * Three frames, one per step at actionCode 7..9 and again at 20..22, each moved further right and
   * down. Frame 3 lands 14, 23 px from the cell origin.
   */
  public void drawHitMark(Graphics g, int cellColumn, int cellRow)
  {
      int markOffsetX = 7;
      int markOffsetY = 13;
      if (actionCode == 7 || actionCode == 20)
      {
          g.drawImage(bigAttackImage1, tileSize * cellColumn - cameraX + markOffsetX, tileSize * cellRow - cameraY + markOffsetY, 20);
      }
      if (actionCode == 8 | actionCode == 21)
      {
          g.drawImage(bigAttackImage2, tileSize * cellColumn - cameraX + 4 + markOffsetX, tileSize * cellRow - cameraY + 4 + markOffsetY, 20);
      }
      if (actionCode == 9 | actionCode == 22)
      {
          g.drawImage(bigAttackImage3, tileSize * cellColumn - cameraX + 7 + markOffsetX, tileSize * cellRow - cameraY + 10 + markOffsetY, 20);
      }
  }


  public void drawHealMark(Graphics g, int cellColumn, int cellRow)
  {
      int mirrorOffsetX = 11;
      int step = 10;
      // scrolls the columns as the animation step advances
      int shift = 5 * (10 - (actionCode - 7));
      // A 40 x 40 box starting 10 px left of the cell hides the strips while they are outside it.
      g.setClip(tileSize * cellColumn - cameraX - 10, tileSize * cellRow - cameraY, 40, 40);
      for (int i = 0; i < 4; i++)
      {
          g.drawImage(healMarkImage, tileSize * cellColumn - cameraX - 5, tileSize * cellRow - cameraY + step * i + shift, 20);
          // The mirrored copy is offset 11 px right and 4 px down, so the two columns interleave.
          g.drawRegion(healMarkImage, 0, 0, healMarkImage.getWidth(), healMarkImage.getHeight(), Sprite.TRANS_MIRROR, tileSize * cellColumn - cameraX + mirrorOffsetX, tileSize * cellRow - cameraY + 4 + step * i + shift, 20);
      }
      // This resets the clip to the whole screen, not to any clip set before the call.
      g.setClip(0, 0, screenWidth, screenHeight);
  }


  public void drawHealEffect(Graphics g, int cellColumn, int cellRow)
  {
      int mirrorOffsetX = 11;
      int step = 10;
      // scrolls the columns as the animation step advances
      int shift = 5 * (10 - (actionCode - 7));
      // Same clip box and scrolling as the banner effect.
      g.setClip(tileSize * cellColumn - cameraX - 10, tileSize * cellRow - cameraY, 40, 40);
      for (int i = 0; i < 4; i++)
      {
          g.drawImage(healImage1, tileSize * cellColumn - cameraX - 5, tileSize * cellRow - cameraY + step * i + shift, 20);
          g.drawRegion(healImage1, 0, 0, healImage1.getWidth(), healImage1.getHeight(), Sprite.TRANS_MIRROR, tileSize * cellColumn - cameraX + mirrorOffsetX, tileSize * cellRow - cameraY + 4 + step * i + shift, 20);
      }
      g.setClip(0, 0, screenWidth, screenHeight);
  }


  /**
   * jobClass picks a fixed extra shift, and for jobClass 2 it also depends on spriteIndex. Any other jobClass gives no shift.
   * spriteIndex indexes the offset arrays, so it must be below 35.
   */
  public void drawUnitFrames(Graphics g, Image firstImage, Image secondImage, int jobClass, int cellColumn, int cellRow, int spriteIndex, int secondOffsetX, int secondOffsetY)
  {
        int jobShiftX = 0;
        int jobShiftY = 0;
  	if (jobClass == 1)
  	{
            jobShiftX = 0;
            jobShiftY = -17;	
  	}
  	
  	if (jobClass == 2)
  	{
  		if (spriteIndex < 4)
        {
            jobShiftX = -2;
            jobShiftY = -17;
  		}
        else
        {
            jobShiftX = -7;
            jobShiftY = -10;
  		}
  	}

  	
  	if (jobClass == 3)
  	{
            jobShiftX = 3;
            jobShiftY = -10;
  	}
  	
  	if (jobClass == 4)
  	{
            jobShiftX = 3;
            jobShiftY = -10;
  	}
  	
  	if (jobClass == 5)
  	{
            jobShiftX = 3;
            jobShiftY = -10;
  	}
  	
  	if (jobClass == 6)
  	{
  		jobShiftY = 10;
  	}
  	
  	if (jobClass == 7)
  	{
  		jobShiftX = 10;
  	}
  	
        // firstImage shows at actionCode 1..2 and secondImage at 2..3, so both appear together at actionCode 2 and again
        // at 15.
        if (actionCode >= 1 && actionCode <= 2 || actionCode >= 14 && actionCode <= 15)
        {
            g.drawImage(firstImage, tileSize * cellColumn - cameraX + attackOffsetX[spriteIndex] + effectOffsetX[spriteIndex] + jobShiftX, tileSize * cellRow - cameraY + attackOffsetY[spriteIndex] + effectOffsetY[spriteIndex] + jobShiftY, 20);
        }
        if (actionCode >= 2 && actionCode <= 3 || actionCode >= 15 && actionCode <= 16)
        {
            // Only secondImage is moved by secondOffsetX and secondOffsetY.
            g.drawImage(secondImage, tileSize * cellColumn - cameraX + attackOffsetX[spriteIndex] + effectOffsetX[spriteIndex] + secondOffsetX + jobShiftX, tileSize * cellRow - cameraY + attackOffsetY[spriteIndex] + effectOffsetY[spriteIndex] + secondOffsetY + jobShiftY, 20);
        }
  }


  /**
   * pixelX and pixelY are used here as pixel coordinates, not cells. enemySpriteIndex picks both the image and
   * its offsets. facing 0 draws normally and facing 1 mirrored.
   */
  public void drawEnemyUnitBody(Graphics g, int x, int unitIndex)
  {
  	int baseOffset = 0;
  	int poseDropY;
  	// Every enemySpriteIndex except 32 is drawn 1 px lower on the tileImages frames, which makes the unit bob
  	// between frames.
  	if (units[unitIndex].enemySpriteIndex == 32)
  	{
            poseDropY = 0;
  	}
  	else
  	{
            poseDropY = 1;	
  	}
  	
      if (animFrame == 1 || animFrame == 2)
      {
      	if (units[unitIndex].facing == 0)
      	{
            g.drawImage(frames[units[unitIndex].enemySpriteIndex], units[unitIndex].pixelX - cameraX + spriteOffsetX[units[unitIndex].enemySpriteIndex], units[unitIndex].pixelY - cameraY + spriteOffsetY[units[unitIndex].enemySpriteIndex], 20);
      	}
      	if (units[unitIndex].facing == 1)
      	{
            g.drawRegion(frames[units[unitIndex].enemySpriteIndex], 0, 0, frames[units[unitIndex].enemySpriteIndex].getWidth(), frames[units[unitIndex].enemySpriteIndex].getHeight(), Sprite.TRANS_MIRROR, (units[unitIndex].pixelX) - cameraX + spriteOffsetX[units[unitIndex].enemySpriteIndex], (units[unitIndex].pixelY) - cameraY + spriteOffsetY[units[unitIndex].enemySpriteIndex], 20);
        }
      }
      
      if (animFrame == 3 || animFrame == 4)
      {
      	if (units[unitIndex].facing == 0)
      	{
            g.drawImage(tileImages[units[unitIndex].enemySpriteIndex], units[unitIndex].pixelX - cameraX + spriteOffsetX[units[unitIndex].enemySpriteIndex], units[unitIndex].pixelY - cameraY + spriteOffsetY[units[unitIndex].enemySpriteIndex] + poseDropY, 20);
      	}
      	if (units[unitIndex].facing == 1)
      	{
            g.drawRegion(tileImages[units[unitIndex].enemySpriteIndex], 0, 0, tileImages[units[unitIndex].enemySpriteIndex].getWidth(), tileImages[units[unitIndex].enemySpriteIndex].getHeight(), Sprite.TRANS_MIRROR, (units[unitIndex].pixelX) - cameraX + spriteOffsetX[units[unitIndex].enemySpriteIndex], (units[unitIndex].pixelY) - cameraY + spriteOffsetY[units[unitIndex].enemySpriteIndex] + poseDropY, 20);
        }
      }
      
      if (animFrame == 5 || animFrame == 6)
      {
      	if (units[unitIndex].facing == 0)
      	{
            g.drawImage(altMoveFrames[units[unitIndex].enemySpriteIndex], units[unitIndex].pixelX - cameraX + spriteOffsetX[units[unitIndex].enemySpriteIndex], units[unitIndex].pixelY - cameraY + spriteOffsetY[units[unitIndex].enemySpriteIndex], 20);
      	}
      	if (units[unitIndex].facing == 1)
      	{
            g.drawRegion(altMoveFrames[units[unitIndex].enemySpriteIndex], 0, 0, altMoveFrames[units[unitIndex].enemySpriteIndex].getWidth(), altMoveFrames[units[unitIndex].enemySpriteIndex].getHeight(), Sprite.TRANS_MIRROR, (units[unitIndex].pixelX) - cameraX + spriteOffsetX[units[unitIndex].enemySpriteIndex], (units[unitIndex].pixelY) - cameraY + spriteOffsetY[units[unitIndex].enemySpriteIndex], 20);
        }	
      } 
      
      if (animFrame == 7 || animFrame == 8)
      {    	  
      	if (units[unitIndex].facing == 0)
      	{
            g.drawImage(tileImages[units[unitIndex].enemySpriteIndex], units[unitIndex].pixelX - cameraX + spriteOffsetX[units[unitIndex].enemySpriteIndex], units[unitIndex].pixelY - cameraY + spriteOffsetY[units[unitIndex].enemySpriteIndex] + poseDropY, 20);
      	}
      	if (units[unitIndex].facing == 1)
      	{
            g.drawRegion(tileImages[units[unitIndex].enemySpriteIndex], 0, 0, tileImages[units[unitIndex].enemySpriteIndex].getWidth(), tileImages[units[unitIndex].enemySpriteIndex].getHeight(), Sprite.TRANS_MIRROR, (units[unitIndex].pixelX) - cameraX + spriteOffsetX[units[unitIndex].enemySpriteIndex], (units[unitIndex].pixelY) - cameraY + spriteOffsetY[units[unitIndex].enemySpriteIndex] + poseDropY, 20);
        }
      }
  }

  
  
  /**
   * Ids 88 and 89 have no image of their own and reuse images 64 and 65. drawMap skips them for
   * the same reason.
   */
  public void drawFortifications(Graphics g)
  {
      for (int y = 0; y < mapRows; y += 1)
      {
          // Rows or columns more than 50 px above or left of the screen are skipped, which leaves
          // room for tall images.
          if (y * tileSize - cameraY > -50 && y * tileSize - cameraY < screenHeight)
          {
              for (int x = 0; x < colCount; x += 1)
              {
                  if (x * tileSize - cameraX > -50 && x * tileSize - cameraX < screenWidth)
                  {
                      if (cells[y][x].tileImageIndex > 0)
                      {
                          if (cells[y][x].tileImageIndex == 88)
                          {
                              g.drawImage(tileImages[64], x * tileSize - cameraX, y * tileSize - cameraY, 20);
                          }

                          if (cells[y][x].tileImageIndex == 89)
                          {
                              g.drawImage(tileImages[65], x * tileSize - cameraX, y * tileSize - cameraY, 20);
                          }
                          
                      }
                      
                }
            }
        }
    }		
  }

  
  public void drawMap(Graphics g)
  {
      // Chest cells are drawn from the treasureChests list rather than from the map. tileColumn is the column
      // and tileRow is the row, and treasureChests needs at least chestCount entries.
      for (int i = 0; i < chestCount; i += 1)
      {
            if (treasureChests[i].done)
          {
          	g.drawImage(chestImage, tileSize * treasureChests[i].tileColumn - cameraX, tileSize * treasureChests[i].tileRow - cameraY, 20);
        }
        else
        {
          	g.drawImage(tileImages[73], tileSize * treasureChests[i].tileColumn - cameraX, tileSize * treasureChests[i].tileRow - cameraY, 20);
        }
      }

      for (int y = 0; y < mapRows; y += 1)
      {
          // The margin here is two cells, 44 px. The bridge pass uses one cell.
          if (y * tileSize - cameraY > -2*tileSize && y * tileSize - cameraY < screenHeight)
          {
              for (int x = 0; x < colCount; x += 1)
              {
                  if (x * tileSize - cameraX > -2*tileSize && x * tileSize - cameraX < screenWidth)
                  {
                      if (cells[y][x].tileImageIndex > 0)
                      {
                          // These ids are excluded because they are drawn below with their own
                          // offsets, come from the treasureChests list (73), are drawn in the last pass
                          // (84, 85), or have no image (88 and above).
                          if (!(cells[y][x].tileImageIndex >= 84 && cells[y][x].tileImageIndex <= 85) && !(cells[y][x].tileImageIndex >= 62 && cells[y][x].tileImageIndex <= 72) && !(cells[y][x].tileImageIndex == 73) && !(cells[y][x].tileImageIndex == 78) && !(cells[y][x].tileImageIndex >= 88))
                          {
                              g.drawImage(tileImages[cells[y][x].tileImageIndex], x * tileSize - cameraX, y * tileSize - cameraY, 20);
                          }

                          if (cells[y][x].tileImageIndex >= 62 && cells[y][x].tileImageIndex <= 72)
                          {	
                                  if (cells[y][x].tileImageIndex == 62)
                              {
                                  g.drawImage(tileImages[cells[y][x].tileImageIndex], x * tileSize - cameraX, y * tileSize - cameraY + 3, 20);
                              }
                              
                              if (cells[y][x].tileImageIndex == 63)
                              {
                                  g.drawImage(tileImages[cells[y][x].tileImageIndex], x * tileSize - cameraX, y * tileSize - cameraY, 20);
                              }
                              
                              if (cells[y][x].tileImageIndex == 64)
                              {
                                  g.drawImage(tileImages[cells[y][x].tileImageIndex], x * tileSize - cameraX, y * tileSize - cameraY, 20);
                              }
                              
                              if (cells[y][x].tileImageIndex == 65)
                              {
                                  g.drawImage(tileImages[cells[y][x].tileImageIndex], x * tileSize - cameraX, y * tileSize - cameraY, 20);
                              }
                              
                              if (cells[y][x].tileImageIndex == 66)
                              {
                                  g.drawImage(tileImages[cells[y][x].tileImageIndex], x * tileSize - cameraX, y * tileSize - cameraY + 4, 20);
                              }
                              
                              if (cells[y][x].tileImageIndex == 67)
                              {
                                  g.drawImage(tileImages[cells[y][x].tileImageIndex], x * tileSize - cameraX + 3, y * tileSize - cameraY, 20);
                              }
                              
                              if (cells[y][x].tileImageIndex == 68)
                              {
                                  g.drawImage(tileImages[cells[y][x].tileImageIndex], x * tileSize - cameraX + 3, y * tileSize - cameraY + 4, 20);
                              }
                              
                              if (cells[y][x].tileImageIndex == 69)
                              {
                                  g.drawImage(tileImages[cells[y][x].tileImageIndex], x * tileSize - cameraX, y * tileSize - cameraY + 4, 20);
                              }
                              
                              if (cells[y][x].tileImageIndex == 70)
                              {
                                  g.drawImage(tileImages[cells[y][x].tileImageIndex], x * tileSize - cameraX + 3, y * tileSize - cameraY, 20);
                              }
                              
                              if (cells[y][x].tileImageIndex == 71)
                              {
                                  g.drawImage(tileImages[cells[y][x].tileImageIndex], x * tileSize - cameraX, y * tileSize - cameraY, 20);
                              }
                              
                              if (cells[y][x].tileImageIndex == 72)
                              {
                                  g.drawImage(tileImages[cells[y][x].tileImageIndex], x * tileSize - cameraX, y * tileSize - cameraY + 3, 20);
                              }
                              
                          }
                          
                          if (cells[y][x].tileImageIndex == 78)
                          {
                              // This image starts 8 px above its cell, so it overlaps the row
                              // above.
                              g.drawImage(tileImages[cells[y][x].tileImageIndex], x * tileSize - cameraX, y * tileSize - cameraY - 8, 20);
                          }
                          
                  }
              }
          }
      }
      }

      // objects using images 49..60 are drawn between the map layers
      for (int i = 0; i < objs.length; i++)
      {
          // sizeW is both the image id and the on/off flag. 0 hides the object, and negative
          // values pass this test but neither layer draws them.
          if (objs[i].sizeW != 0 && objs[i].posX > cameraX - 45 && objs[i].posX < cameraX + screenWidth + 5 && objs[i].posY > cameraY - 45 && objs[i].posY < cameraY + screenHeight + 5)
          {
              if (objs[i].sizeW > 0 && objs[i].sizeW >= 49 && objs[i].sizeW <= 60)
              {
                  // 0x10 | 4 is TOP | LEFT, the same anchor as 20.
                  g.drawImage(tileImages[objs[i].sizeW], objs[i].posX - cameraX, objs[i].posY - cameraY, 0x10 | 4);
              }
              
             }
          }

      // bridges are drawn on top
      for (int y = 0; y < mapRows; y += 1)
      {
          if (y * tileSize - cameraY > -tileSize && y * tileSize - cameraY < screenHeight)
          {
              for (int x = 0; x < colCount; x += 1)
              {
                  if (x * tileSize - cameraX > -tileSize && x * tileSize - cameraX < screenWidth)
                  {
                      if (cells[y][x].tileImageIndex > 0)
                      {
                          // Bridges are drawn after the objects, so they cover any object under
                          // them.
                          if (cells[y][x].tileImageIndex < 88)
                          {
                              if (cells[y][x].tileImageIndex == 84 || cells[y][x].tileImageIndex == 85)
                              {
                                  g.drawImage(tileImages[cells[y][x].tileImageIndex], x * tileSize - cameraX, y * tileSize - cameraY, 20);
                              }
                          }
                      }
                  }
              }
          }
      }
  }

  
  /**
   * Clears the whole screen to black, erasing anything drawn earlier in the frame. It then draws
   * objects with ids 1..48 or above 60, which must stay below 88.
   */
  public void drawBackgroundObjects(Graphics g)
  {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      for (int i = 0; i < objs.length; i++)
      {
          if (objs[i].sizeW != 0 && objs[i].posX > cameraX - 50 && objs[i].posX < cameraX + screenWidth + 5 && objs[i].posY > cameraY - 50 && objs[i].posY < cameraY + screenHeight + 5)
          {
              if (objs[i].sizeW > 0 && objs[i].sizeW < 49 || objs[i].sizeW > 60)
              {
                  g.drawImage(tileImages[objs[i].sizeW], objs[i].posX - cameraX, objs[i].posY - cameraY, 0x10 | 4);
              }
              
             }
          }
  }


  /**
   * Shows the cell under the cursor and copies defense into its terrainDefensePercent and avoid into its
   * terrainRegenPercent. An id that matches no branch leaves the previous values, and cursorCol and cursorRow must
   * lie inside cells.
   */
  public void updateTerrainInfo()
  {
      if (cells[cursorRow][cursorCol].terrainType == 0)
      {
          terrain = "平原";
          defense = 0;
          avoid = 0;
          cells[cursorRow][cursorCol].terrainDefensePercent = 0;
          cells[cursorRow][cursorCol].terrainRegenPercent = 0;
      }

      if (cells[cursorRow][cursorCol].terrainType == 61)
      {
          terrain = "森林";//61
          defense = 3;
          avoid = 0;
          cells[cursorRow][cursorCol].terrainDefensePercent = 3;
          cells[cursorRow][cursorCol].terrainRegenPercent = 000;
      }
        
      // This range also matches 64 and 65, but the next test runs afterwards and overwrites them
      // with the castle values.
      if (cells[cursorRow][cursorCol].terrainType >= 62 && cells[cursorRow][cursorCol].terrainType <= 72 && cells[cursorRow][cursorCol].terrainType != 63)
          {
          terrain = "城墙";
          defense = 0;
          avoid = 0;
          cells[cursorRow][cursorCol].terrainDefensePercent = 0;
          cells[cursorRow][cursorCol].terrainRegenPercent = 0;
      }

      if (cells[cursorRow][cursorCol].terrainType == 63 || cells[cursorRow][cursorCol].terrainType == 64 || cells[cursorRow][cursorCol].terrainType == 65  )
          {
          terrain = "城堡";
          defense = 5;
          avoid = 10;
          cells[cursorRow][cursorCol].terrainDefensePercent = 5;
          cells[cursorRow][cursorCol].terrainRegenPercent = 10;
      }

      if (cells[cursorRow][cursorCol].terrainType == 73 )
      {
          terrain = "宝箱";//73
          defense = 0;
          avoid = 0;
          cells[cursorRow][cursorCol].terrainDefensePercent = 0;
          cells[cursorRow][cursorCol].terrainRegenPercent = 0;
      }

      if (cells[cursorRow][cursorCol].terrainType == 74)
      {
          terrain = "峭壁";//74
          defense = 0;
          avoid = 0;
          cells[cursorRow][cursorCol].terrainDefensePercent = 0;
          cells[cursorRow][cursorCol].terrainRegenPercent = 0;
      }

      if (cells[cursorRow][cursorCol].terrainType == 75)
      {
          terrain = "火山";//75
          defense = 10;
          avoid = 10;
          cells[cursorRow][cursorCol].terrainDefensePercent = 10;
          cells[cursorRow][cursorCol].terrainRegenPercent = 10;
      }

      if (cells[cursorRow][cursorCol].terrainType == 76 || cells[cursorRow][cursorCol].terrainType == 77)
          {
          terrain = "岩浆";
          defense = 5;
          avoid = 5;
          cells[cursorRow][cursorCol].terrainDefensePercent = 5;
          cells[cursorRow][cursorCol].terrainRegenPercent = 5;
      }

      if (cells[cursorRow][cursorCol].terrainType == 78)
      {
          terrain = "高山";
          defense = 5;
          avoid = 0;
          cells[cursorRow][cursorCol].terrainDefensePercent = 5;
          cells[cursorRow][cursorCol].terrainRegenPercent = 000;
      }

      if (cells[cursorRow][cursorCol].terrainType == 79)
      {
          terrain = "兵营";
          defense = 3;
          avoid = 0;
          cells[cursorRow][cursorCol].terrainDefensePercent = 3;
          cells[cursorRow][cursorCol].terrainRegenPercent = 000;
      }

      if (cells[cursorRow][cursorCol].terrainType == 80 || cells[cursorRow][cursorCol].terrainType == 81)
          {
          terrain = "栅栏";
          defense = 0;
          avoid = 0;
          cells[cursorRow][cursorCol].terrainDefensePercent = 0;
          cells[cursorRow][cursorCol].terrainRegenPercent = 0;
      }

      if (cells[cursorRow][cursorCol].terrainType == 82)
      {
          terrain = "房屋";
          defense = 0;
          avoid = 0;
          cells[cursorRow][cursorCol].terrainDefensePercent = 0;
          cells[cursorRow][cursorCol].terrainRegenPercent = 0;
      }

      if (cells[cursorRow][cursorCol].terrainType == 83)
      {
          terrain = "村庄";
          defense = 3;
          avoid = 5;
          cells[cursorRow][cursorCol].terrainDefensePercent = 3;
          cells[cursorRow][cursorCol].terrainRegenPercent = 5;
      }

      if (cells[cursorRow][cursorCol].terrainType == 84 || cells[cursorRow][cursorCol].terrainType == 85)
      {
          terrain = "桥梁";
          defense = 0;
          avoid = 0;
          cells[cursorRow][cursorCol].terrainDefensePercent = 0;
          cells[cursorRow][cursorCol].terrainRegenPercent = 0;
      }

      if (cells[cursorRow][cursorCol].terrainType >= 86 && cells[cursorRow][cursorCol].terrainType <= 87)
      {
          terrain = "河流";//86 87
          defense = 0;
          avoid = 0;
          cells[cursorRow][cursorCol].terrainDefensePercent = 0;
          cells[cursorRow][cursorCol].terrainRegenPercent = 0;
      }

      // Ids 88 and 89 get the same values as 63..65, matching the images drawFortifications uses
      // for them.
      if (cells[cursorRow][cursorCol].terrainType >= 88 && cells[cursorRow][cursorCol].terrainType <= 89)
          {
          terrain = "城堡";
          defense = 5;
          avoid = 10;
          cells[cursorRow][cursorCol].terrainDefensePercent = 5;
          cells[cursorRow][cursorCol].terrainRegenPercent = 10;
      }
  
  }


// Runs one step of the enemy turn state machine.
public void runEnemyPhaseStep() {
    // Once enemyUnitsDone is set, nothing in this branch runs until it is cleared.
    if (enemyUnitsDone) { } else {
        if (unitNum > 0) {
            // enemyTurnIndex is below unitNum here, because every step that reaches unitNum wraps
            // it to 0 first.
            if (units[enemyTurnIndex].enemyCode > 0) {
                activeEnemy = enemyTurnIndex;
                if (enemyTurnState == 0) {
                    isFighting = false ;
                    // The enemy waits while a level-up, stat-up or skill-up is pending, an
                    // animation plays, the battle has ended or auto play is on.
                    if (!enemyLevelUpPending && !enemyWeaponLevelUpPending && !enemyArmorLevelUpPending && !heroLevelUpPending && !heroWeaponLevelUpPending && !heroArmorLevelUpPending) {
                        moveCursorTowards(units[activeEnemy].tileX, units[activeEnemy].tileY + 1 );
                        // The camera aims one row below the enemy (tileY + 1). State 1 begins only
                        // on the tick the cursor equals that cell.
                        if (units[activeEnemy].tileX == cursorCol && units[activeEnemy].tileY + 1 == cursorRow) {
                            enemyTurnState = 1;
                        }
                    }
                } else if (enemyTurnState == 1) {
                    // enemyTroopClass 5 enemies mark block ranges with 4 and use handleHealerCommand. All
                    // others mark by enemyTargetRange, exact for enemyTroopClass 6 and 7, and pick handlers from enemyCode
                    // and stageId.
                    if (units[activeEnemy].enemyTroopClass == 5) {
                        System.out.println("qqq" );
                        markEnemyUnitRanges(4 );
                        System.out.println("aaa" );
                        units[activeEnemy].enemyMoveRange = calcMovementValue(units[activeEnemy].enemyBaseMove, units[activeEnemy].enemyAccessory.moveBonus, units[activeEnemy].enemyMoveBuff, units[activeEnemy].enemyMoveDebuff);
                        System.out.println("bbbb" );
                        handleHealerCommand();
                        System.out.println("cccc" );
                    }
                    if (units[activeEnemy].enemyTroopClass != 5) {
                        aiSearchResult = 0;
                        if (units[activeEnemy].enemyTroopClass == 6 || units[activeEnemy].enemyTroopClass == 7) {
                            markHeroRangeExact(units[activeEnemy].enemyTargetRange);
                        } else {
                            markHeroRanges(units[activeEnemy].enemyTargetRange);
                        }
                        units[activeEnemy].enemyMoveRange = calcMovementValue(units[activeEnemy].enemyBaseMove, units[activeEnemy].enemyAccessory.moveBonus, units[activeEnemy].enemyMoveBuff, units[activeEnemy].enemyMoveDebuff);
                        // These enemyCode checks are not exclusive. An enemyCode can match a general range
                        // and a stage rule, and each match calls its handler in turn within the
                        // same tick. For example, enemyCode 105 on stage 11 calls handleHoldPositionCommand
                        // and then handleMoveCommand.
                        if (units[enemyTurnIndex].enemyCode == 110 ) {
                            if (stageId == 1) {
                                handleHoldPositionCommand();
                            }
                            if (stageId == 22) {
                                handleMoveCommand();
                            }
                        }
                        if (units[enemyTurnIndex].enemyCode <= 109 && units[enemyTurnIndex].enemyCode >= 100) {
                            handleHoldPositionCommand();
                        }
                        if (units[enemyTurnIndex].enemyCode <= 99 && units[enemyTurnIndex].enemyCode >= 90) {
                            handleMoveCommand();
                        }
                        if (units[enemyTurnIndex].enemyCode <= 34) {
                            handleChaseCommand();
                        }
                        if (stageId == 2) {
                            if (units[enemyTurnIndex].enemyCode == 112 || (units[enemyTurnIndex].enemyCode >= 15 && units[enemyTurnIndex].enemyCode <= 17)) {
                                handleChaseCommand();
                            } else if (units[enemyTurnIndex].enemyCode > 110 ) {
                                handleMoveCommand();
                            }
                        }
                        if (stageId == 3 ) {
                            if (units[enemyTurnIndex].enemyCode == 111 ) {
                                handleChaseCommand();
                            }
                            if (units[enemyTurnIndex].enemyCode == 130 ) {
                                handleChaseCommand();
                            } else if (units[enemyTurnIndex].enemyCode > 111 ) {
                                handleMoveCommand();
                            }
                        }
                        if (stageId == 4) {
                            if (units[enemyTurnIndex].enemyCode == 114 || units[enemyTurnIndex].enemyCode == 118) {
                                handleHoldPositionCommand();
                            } else if (units[enemyTurnIndex].enemyCode > 110 ) {
                                handleMoveCommand();
                            }
                        }
                        if (stageId == 5 && units[enemyTurnIndex].enemyCode > 110 ) {
                            handleMoveCommand();
                        }
                        if (stageId == 6 && units[enemyTurnIndex].enemyCode > 110 ) {
                            handleMoveCommand();
                        }
                        if (stageId == 7) {
                            if (units[enemyTurnIndex].enemyCode > 110 ) {
                                handleMoveCommand();
                            }
                        }
                        if (stageId == 8) {
                            if (units[enemyTurnIndex].enemyCode > 110 ) {
                                handleMoveCommand();
                            }
                        }
                        if (stageId == 9) {
                            if (units[enemyTurnIndex].enemyCode > 110 && units[enemyTurnIndex].enemyCode != 112) {
                                handleMoveCommand();
                            }
                            if (units[enemyTurnIndex].enemyCode == 112 ) {
                                handleChaseCommand();
                            }
                        }
                        if (stageId == 10 ) {
                            if (units[enemyTurnIndex].enemyCode == 114 || units[enemyTurnIndex].enemyCode == 128 || units[enemyTurnIndex].enemyCode == 113 || units[enemyTurnIndex].enemyCode == 116 || units[enemyTurnIndex].enemyCode == 118 || units[enemyTurnIndex].enemyCode == 120 || units[enemyTurnIndex].enemyCode == 119 ) {
                                handleHoldPositionCommand();
                            } else if (units[enemyTurnIndex].enemyCode == 130 ) {
                                handleChaseCommand();
                            } else if (units[enemyTurnIndex].enemyCode > 110 ) {
                                handleMoveCommand();
                            }
                        }
                        if (stageId == 11) {
                            if (units[enemyTurnIndex].enemyCode <= 110 ) {
                                handleMoveCommand();
                            } else if (units[enemyTurnIndex].enemyCode > 110 ) {
                                handleChaseCommand();
                            }
                        }
                        if (stageId == 13 ) {
                            if (units[enemyTurnIndex].enemyCode > 110 ) {
                                handleMoveCommand();
                            }
                        }
                        if (stageId == 14) {
                            if (units[enemyTurnIndex].enemyCode > 131) {
                                handleChaseCommand();
                            }
                            else{
                            handleMoveCommand();
                            }
                        }
                        if (stageId == 16 || stageId == 18 ) {
                            if (units[enemyTurnIndex].enemyCode > 110 ) {
                                handleMoveCommand();
                            }
                        }
                        if (stageId == 20) {
                            if (units[enemyTurnIndex].enemyCode > 110 ) {
                                handleChaseCommand();
                            }
                        }
                        if (stageId == 21 ) {
                            if (units[enemyTurnIndex].enemyCode > 110 ) {
                                if (units[enemyTurnIndex].enemyCode == 114 || units[enemyTurnIndex].enemyCode == 126 || units[enemyTurnIndex].enemyCode == 128 || units[enemyTurnIndex].enemyCode == 129 || units[enemyTurnIndex].enemyCode == 134 ) {
                                    handleHoldPositionCommand();
                                } else {
                                    handleMoveCommand();
                                }
                            }
                        }
                    }
                    // This is assigned after the handlers, so any state a handler writes above is
                    // replaced by 2.
                    enemyTurnState = 2;
                } else if (enemyTurnState == 2) {
                    if (units[activeEnemy].enemyCode == 111 ) {
                        System.out.println("tempI=" + pathLength );
                    }
                    // stepEnemyUnitAlongPath runs on every tick of state 2 while pathLength (the planned
                    // path length) is positive, also after pathIndex reaches 0, so that its else
                    // branch ends the walk. The next state is chosen only once stepsTaken reaches 0.
                    if (pathLength > 0 ) {
                        stepEnemyUnitAlongPath();
                    }
                    if (stepsTaken == 0 ) {
                        if (units[activeEnemy].enemyTroopClass != 5) {
                            // Java binds && tighter than ||, so this reads: enemyTroopClass below 3, or 6 to
                            // 10, or exactly 12. Those classes go to the physical attack in state
                            // 3. enemyTroopClass 11 is handled only by the stage checks below, and classes 3,
                            // 4 and 5 pick skills instead.
                            if (units[activeEnemy].enemyTroopClass < 3 || units[activeEnemy].enemyTroopClass > 5 && units[activeEnemy].enemyTroopClass < 11 || units[activeEnemy].enemyTroopClass == 12 ) {
                                enemyTurnState = 3;
                            }
                            if (stageId == 1 && units[activeEnemy].enemyTroopClass == 11 ) {
                                enemyTurnState = 3;
                            }
                            if (stageId == 22 && units[activeEnemy].enemyTroopClass == 11 ) {
                                enemyTurnState = 180;
                                // nextInt() may be negative, so the remainder lies in -14..14 and
                                // Math.abs folds it to 0..14. The fifteen rolls split 2/3/2/3/2/3
                                // over targets 4, 5, 10, 11, 17 and 18; a roll of 3 picks 5.
                                randomRoll = Math.abs(random.nextInt() %15 );
                                if (randomRoll == 0 || randomRoll == 1 ) {
                                    units[activeEnemy].chosenSpellIndex = 4 ;
                                }
                                if (randomRoll == 2 || randomRoll == 3 || randomRoll == 4 ) {
                                    units[activeEnemy].chosenSpellIndex = 5 ;
                                }
                                if (randomRoll == 5 || randomRoll == 6 ) {
                                    units[activeEnemy].chosenSpellIndex = 10 ;
                                }
                                if (randomRoll == 7 || randomRoll == 8 || randomRoll == 9 ) {
                                    units[activeEnemy].chosenSpellIndex = 11 ;
                                }
                                if (randomRoll == 10 || randomRoll == 11) {
                                    units[activeEnemy].chosenSpellIndex = 17;
                                }
                                if (randomRoll == 12 || randomRoll == 13 || randomRoll == 14) {
                                    units[activeEnemy].chosenSpellIndex = 18;
                                }
                            }
                            // enemyLevel picks the elementSkills entry. For example, enemyLevel 23 gives 4
                            // and enemyLevel 60 or more gives 18.
                            if (units[activeEnemy].enemyTroopClass == 3) {
                                if (units[activeEnemy].enemyLevel < 5 ) {
                                    units[activeEnemy].chosenSpellIndex = 0 ;
                                } else if (units[activeEnemy].enemyLevel < 10 ) {
                                    units[activeEnemy].chosenSpellIndex = 1 ;
                                } else if (units[activeEnemy].enemyLevel < 20 ) {
                                    units[activeEnemy].chosenSpellIndex = 2 ;
                                } else if (units[activeEnemy].enemyLevel < 25 ) {
                                    units[activeEnemy].chosenSpellIndex = 4 ;
                                } else if (units[activeEnemy].enemyLevel < 30 ) {
                                    units[activeEnemy].chosenSpellIndex = 6 ;
                                } else if (units[activeEnemy].enemyLevel < 35 ) {
                                    units[activeEnemy].chosenSpellIndex = 7 ;
                                } else if (units[activeEnemy].enemyLevel < 40 ) {
                                    units[activeEnemy].chosenSpellIndex = 9 ;
                                } else if (units[activeEnemy].enemyLevel < 45 ) {
                                    units[activeEnemy].chosenSpellIndex = 10 ;
                                } else if (units[activeEnemy].enemyLevel < 50 ) {
                                    units[activeEnemy].chosenSpellIndex = 12 ;
                                } else if (units[activeEnemy].enemyLevel < 55 ) {
                                    units[activeEnemy].chosenSpellIndex = 13 ;
                                } else if (units[activeEnemy].enemyLevel < 60 ) {
                                    units[activeEnemy].chosenSpellIndex = 15 ;
                                } else {
                                    units[activeEnemy].chosenSpellIndex = 18 ;
                                }
                                enemyTurnState = 80 ;
                                // When the skill's manaCost exceeds the enemy's remaining enemyMagicPoints, the
                                // enemy gives up its turn. It is hidden, the turn index moves on,
                                // and the phase ends once the last enemy has passed. States 60 to
                                // 68 take the same manaCost out of enemyMagicPoints when a skill lands.
                                if (renderer.elementSkills[units[activeEnemy].chosenSpellIndex].manaCost > units[activeEnemy].enemyMagicPoints) {
                                    if (enemyTurnIndex < unitNum ) {
                                        enemyTurnIndex++;
                                    }
                                    units[activeEnemy].enemyCanAct = false ;
                                    enemyTurnState = 0 ;
                                    if (enemyTurnIndex == unitNum) {
                                        enemyTurnIndex = 0 ;
                                        enemyUnitsDone = true;
                                    }
                                }
                            }
                            // Every enemyLevel maps to one poisonSkills entry. For example, enemyLevel 37
                            // gives 8 and enemyLevel 45 or more gives 11.
                            if (units[activeEnemy].enemyTroopClass == 4) {
                                if (units[activeEnemy].enemyLevel < 10 ) {
                                    units[activeEnemy].chosenSpellIndex = 0 ;
                                }
                                if (units[activeEnemy].enemyLevel >= 10 && units[activeEnemy].enemyLevel < 20 ) {
                                    units[activeEnemy].chosenSpellIndex = 2 ;
                                }
                                if (units[activeEnemy].enemyLevel >= 20 && units[activeEnemy].enemyLevel < 35 ) {
                                    units[activeEnemy].chosenSpellIndex = 4 ;
                                }
                                if (units[activeEnemy].enemyLevel >= 35 && units[activeEnemy].enemyLevel < 40 ) {
                                    units[activeEnemy].chosenSpellIndex = 8 ;
                                }
                                if (units[activeEnemy].enemyLevel >= 40 && units[activeEnemy].enemyLevel < 45 ) {
                                    units[activeEnemy].chosenSpellIndex = 10 ;
                                }
                                if (units[activeEnemy].enemyLevel >= 45 ) {
                                    units[activeEnemy].chosenSpellIndex = 11 ;
                                }
                                enemyTurnState = 100 ;
                                if (renderer.poisonSkills[units[activeEnemy].chosenSpellIndex].manaCost > units[activeEnemy].enemyMagicPoints) {
                                    if (enemyTurnIndex < unitNum ) {
                                        enemyTurnIndex++;
                                    }
                                    units[activeEnemy].enemyCanAct = false ;
                                    enemyTurnState = 0 ;
                                    if (enemyTurnIndex == unitNum) {
                                        enemyTurnIndex = 0 ;
                                        enemyUnitsDone = true;
                                    }
                                }
                            }
                        }
                        if (units[activeEnemy].enemyTroopClass == 5) {
                            // enemyTroopClass 5 acts on the first of healTargetIndex, attackBoostTargetIndex,
                            // defenseBoostTargetIndex, magicAttackBoostTargetIndex and magicDefenseBoostTargetIndex that is not negative,
                            // checked in that order. With none set, it passes its turn.
                            if (healTargetIndex >= 0 ) {
                                enemyTurnState = 60;
                                if (units[activeEnemy].enemyLevel < 10 ) {
                                    units[activeEnemy].chosenSpellIndex = 0 ;
                                } else if (units[activeEnemy].enemyLevel < 20 ) {
                                    units[activeEnemy].chosenSpellIndex = 1 ;
                                } else if (units[activeEnemy].enemyLevel >= 20 && units[activeEnemy].enemyLevel < 30 ) {
                                    units[activeEnemy].chosenSpellIndex = 4 ;
                                } else if (units[activeEnemy].enemyLevel >= 30 && units[activeEnemy].enemyLevel < 40 ) {
                                    units[activeEnemy].chosenSpellIndex = 8 ;
                                } else if (units[activeEnemy].enemyLevel >= 40 && units[activeEnemy].enemyLevel < 45 ) {
                                    units[activeEnemy].chosenSpellIndex = 9 ;
                                }
                                if (units[activeEnemy].enemyLevel >= 45 ) {
                                    units[activeEnemy].chosenSpellIndex = 14 ;
                                }
                                if (renderer.skills[units[activeEnemy].chosenSpellIndex].manaCost > units[activeEnemy].enemyMagicPoints) {
                                    if (enemyTurnIndex < unitNum) {
                                        enemyTurnIndex++;
                                    }
                                    units[activeEnemy].enemyCanAct = false ;
                                    enemyTurnState = 0 ;
                                    if (enemyTurnIndex == unitNum) {
                                        enemyTurnIndex = 0 ;
                                        enemyUnitsDone = true;
                                    }
                                }
                            } else if (attackBoostTargetIndex >= 0) {
                                enemyTurnState = 62 ;
                                if (units[activeEnemy].enemyLevel >= 20 && units[activeEnemy].enemyLevel < 40) {
                                    units[activeEnemy].chosenSpellIndex = 5 ;
                                }
                                if (units[activeEnemy].enemyLevel >= 40 && units[activeEnemy].enemyLevel < 55) {
                                    units[activeEnemy].chosenSpellIndex = 12 ;
                                }
                                if (units[activeEnemy].enemyLevel >= 55) {
                                    units[activeEnemy].chosenSpellIndex = 18 ;
                                }
                                if (renderer.skills[units[activeEnemy].chosenSpellIndex].manaCost > units[activeEnemy].enemyMagicPoints) {
                                    if (enemyTurnIndex < unitNum) {
                                        enemyTurnIndex++;
                                    }
                                    units[activeEnemy].enemyCanAct = false ;
                                    enemyTurnState = 0 ;
                                    if (enemyTurnIndex == unitNum) {
                                        enemyTurnIndex = 0 ;
                                        enemyUnitsDone = true;
                                    }
                                }
                            } else if (defenseBoostTargetIndex >= 0) {
                                enemyTurnState = 64 ;
                                if (units[activeEnemy].enemyLevel >= 15 && units[activeEnemy].enemyLevel < 35) {
                                    units[activeEnemy].chosenSpellIndex = 2 ;
                                }
                                if (units[activeEnemy].enemyLevel >= 35 && units[activeEnemy].enemyLevel < 50) {
                                    units[activeEnemy].chosenSpellIndex = 10 ;
                                }
                                if (units[activeEnemy].enemyLevel >= 50) {
                                    units[activeEnemy].chosenSpellIndex = 16 ;
                                }
                                // In the defenseBoostTargetIndex case, facing is set here from the cursor before
                                // panning, instead of on arrival.
                                if (cursorCol < units[activeEnemy].tileX ) {
                                    units[activeEnemy].facing = 0 ;
                                }
                                if (cursorCol > units[activeEnemy].tileX ) {
                                    units[activeEnemy].facing = 1 ;
                                }
                                if (renderer.skills[units[activeEnemy].chosenSpellIndex].manaCost > units[activeEnemy].enemyMagicPoints) {
                                    if (enemyTurnIndex < unitNum) {
                                        enemyTurnIndex++;
                                    }
                                    units[activeEnemy].enemyCanAct = false ;
                                    enemyTurnState = 0 ;
                                    if (enemyTurnIndex == unitNum) {
                                        enemyTurnIndex = 0 ;
                                        enemyUnitsDone = true;
                                    }
                                }
                            } else if (magicAttackBoostTargetIndex >= 0) {
                                enemyTurnState = 66 ;
                                if (units[activeEnemy].enemyLevel >= 20 && units[activeEnemy].enemyLevel < 40) {
                                    units[activeEnemy].chosenSpellIndex = 6 ;
                                }
                                if (units[activeEnemy].enemyLevel >= 40 && units[activeEnemy].enemyLevel < 55) {
                                    units[activeEnemy].chosenSpellIndex = 13 ;
                                }
                                if (units[activeEnemy].enemyLevel >= 55) {
                                    units[activeEnemy].chosenSpellIndex = 19 ;
                                }
                                if (renderer.skills[units[activeEnemy].chosenSpellIndex].manaCost > units[activeEnemy].enemyMagicPoints) {
                                    if (enemyTurnIndex < unitNum) {
                                        enemyTurnIndex++;
                                    }
                                    units[activeEnemy].enemyCanAct = false ;
                                    enemyTurnState = 0 ;
                                    if (enemyTurnIndex == unitNum) {
                                        enemyTurnIndex = 0 ;
                                        enemyUnitsDone = true;
                                    }
                                }
                            } else if (magicDefenseBoostTargetIndex >= 0) {
                                enemyTurnState = 68 ;
                                if (units[activeEnemy].enemyLevel >= 15 && units[activeEnemy].enemyLevel < 35) {
                                    units[activeEnemy].chosenSpellIndex = 3 ;
                                }
                                if (units[activeEnemy].enemyLevel >= 35 && units[activeEnemy].enemyLevel < 50) {
                                    units[activeEnemy].chosenSpellIndex = 11 ;
                                }
                                if (units[activeEnemy].enemyLevel >= 50) {
                                    units[activeEnemy].chosenSpellIndex = 17 ;
                                }
                                if (renderer.skills[units[activeEnemy].chosenSpellIndex].manaCost > units[activeEnemy].enemyMagicPoints) {
                                    if (enemyTurnIndex < unitNum) {
                                        enemyTurnIndex++;
                                    }
                                    units[activeEnemy].enemyCanAct = false ;
                                    enemyTurnState = 0 ;
                                    if (enemyTurnIndex == unitNum) {
                                        enemyTurnIndex = 0 ;
                                        enemyUnitsDone = true;
                                    }
                                }
                            } else {
                                if (enemyTurnIndex < unitNum) {
                                    enemyTurnIndex++;
                                }
                                units[activeEnemy].enemyCanAct = false ;
                                enemyTurnState = 0 ;
                                if (enemyTurnIndex == unitNum) {
                                    enemyTurnIndex = 0 ;
                                    enemyUnitsDone = true;
                                }
                            }
                        }
                    }
                } else if (enemyTurnState == 180 ) {
                    // 180 resolves from monsterSpells, 80 from elementSkills and 100 from
                    // poisonSkills. The state one above each runs advanceTurnStep.
                    resolveAttackTurn(monsterSpells);
                } else if (enemyTurnState == 181 ) {
                    advanceTurnStep();
                } else if (enemyTurnState == 80 ) {
                    resolveAttackTurn(renderer.elementSkills);
                } else if (enemyTurnState == 81) {
                    advanceTurnStep();
                } else if (enemyTurnState == 100) {
                    resolveAttackTurn(renderer.poisonSkills);
                } else if (enemyTurnState == 101) {
                    advanceTurnStep();
                } else if (enemyTurnState == 60) {
                    // States 60 to 68 pan to their target, apply the skill on the tick the cursor
                    // arrives, and then move to the odd state that follows for advanceFrame.
                    moveCursorTowards(units[healTargetIndex].tileX, units[healTargetIndex].tileY + 1);
                    if (units[healTargetIndex].tileX == cursorCol && units[healTargetIndex].tileY + 1 == cursorRow) {
                        // facing becomes 0 when the target's column is smaller and 1 when it is
                        // larger; an equal column leaves it unchanged.
                        if (cursorCol < units[activeEnemy].tileX) {
                            units[activeEnemy].facing = 0;
                        }
                        if (cursorCol > units[activeEnemy].tileX) {
                            units[activeEnemy].facing = 1;
                        }
                        // cursorRow - 1 undoes the extra row used while panning, so the collection
                        // is centred on the target's own tile.
                        collectEnemyUnitsInRange(renderer.skills[units[activeEnemy].chosenSpellIndex].areaRadius, cursorCol, cursorRow - 1);
                        units[activeEnemy].enemyMagicPoints -= renderer.skills[units[activeEnemy].chosenSpellIndex].manaCost;
                        // enemyMagicAttack is recomputed on every cast from the enemy's current stats and
                        // gear.
                        units[activeEnemy].enemyMagicAttack = calcMagicAttackValue(units[activeEnemy].enemyIntelligence, units[activeEnemy].enemyTroopClass, units[activeEnemy].enemyLevel, units[activeEnemy].enemyWeapon.totalB, units[activeEnemy].enemyHelmet.magicAttackBonus, units[activeEnemy].enemyAccessory.magicAttackBonus, units[activeEnemy].enemyMagicAttackBuff,units[activeEnemy].enemyMagicAttackDebuff);
                        accumulateEnemySelf(activeEnemy);
                        // Every unit listed in nearbyEnemyUnitIndices is healed by enemyMagicAttack * powerPercent / 100,
                        // truncated, and never past enemyMaxHitPoints. Example: enemyMagicAttack 80 and skill powerPercent 50 give
                        // 40; a unit at enemyHitPoints 190 with enemyMaxHitPoints 200 ends at 200.
                        for ( int idx  = 0; idx < nearbyEnemyUnitCount; idx++) {
                            bonusHeal[idx] = units[activeEnemy].enemyMagicAttack * renderer.skills[units[activeEnemy].chosenSpellIndex].powerPercent / 100;
                            units[nearbyEnemyUnitIndices[idx]].enemyHitPoints += bonusHeal[idx];
                            if (units[nearbyEnemyUnitIndices[idx]].enemyHitPoints > units[nearbyEnemyUnitIndices[idx]].enemyMaxHitPoints) {
                                units[nearbyEnemyUnitIndices[idx]].enemyHitPoints = units[nearbyEnemyUnitIndices[idx]].enemyMaxHitPoints;
                            }
                        }
                        enemyTurnState = 61 ;
                        targetCursor = 0 ;
                    }
                } else if (enemyTurnState == 61) {
                    advanceFrame(25 );
                } else if (enemyTurnState == 62) {
                    moveCursorTowards(units[attackBoostTargetIndex].tileX, units[attackBoostTargetIndex].tileY + 1);
                    if (units[attackBoostTargetIndex].tileX == cursorCol && units[attackBoostTargetIndex].tileY + 1 == cursorRow) {
                        if (cursorCol < units[activeEnemy].tileX) {
                            units[activeEnemy].facing = 0;
                        }
                        if (cursorCol > units[activeEnemy].tileX) {
                            units[activeEnemy].facing = 1;
                        }
                        collectEnemyUnitsInRange(renderer.skills[units[activeEnemy].chosenSpellIndex].areaRadius, cursorCol, cursorRow - 1);
                        units[activeEnemy].enemyMagicPoints -= renderer.skills[units[activeEnemy].chosenSpellIndex].manaCost;
                        units[activeEnemy].enemyMagicAttack = calcMagicAttackValue(units[activeEnemy].enemyIntelligence, units[activeEnemy].enemyTroopClass, units[activeEnemy].enemyLevel, units[activeEnemy].enemyWeapon.totalB, units[activeEnemy].enemyHelmet.magicAttackBonus, units[activeEnemy].enemyAccessory.magicAttackBonus, units[activeEnemy].enemyMagicAttackBuff,units[activeEnemy].enemyMagicAttackDebuff);
                        accumulateEnemySelf(activeEnemy);
                        for ( int idx  = 0; idx < nearbyEnemyUnitCount; idx++) {
                            // A new value replaces enemyAttackBuff only when it is larger, so a weaker cast
                            // never lowers it; enemyStatusTimers[0] is set to 5 only in that case. Example:
                            // enemyMagicAttack 120 and powerPercent 25 give 30, which replaces an enemyAttackBuff of 20 but not
                            // one of 35.
                            poisonDamage[idx] = units[activeEnemy].enemyMagicAttack * renderer.skills[units[activeEnemy].chosenSpellIndex].powerPercent / 100;
                            if (poisonDamage[idx] > units[nearbyEnemyUnitIndices[idx]].enemyAttackBuff) {
                                units[nearbyEnemyUnitIndices[idx]].enemyStatusTimers[0 ] = 5 ;
                                units[nearbyEnemyUnitIndices[idx]].enemyAttackBuff = poisonDamage[idx];
                            }
                        }
                        enemyTurnState++;
                        targetCursor = 0 ;
                    }
                } else if (enemyTurnState == 63) {
                    advanceFrame(14 );
                } else if (enemyTurnState == 64) {
                    moveCursorTowards(units[defenseBoostTargetIndex].tileX, units[defenseBoostTargetIndex].tileY + 1);
                    if (units[defenseBoostTargetIndex].tileX == cursorCol && units[defenseBoostTargetIndex].tileY + 1 == cursorRow) {
                        collectEnemyUnitsInRange(renderer.skills[units[activeEnemy].chosenSpellIndex].areaRadius, cursorCol, cursorRow - 1);
                        units[activeEnemy].enemyMagicPoints -= renderer.skills[units[activeEnemy].chosenSpellIndex].manaCost;
                        units[activeEnemy].enemyMagicAttack = calcMagicAttackValue(units[activeEnemy].enemyIntelligence, units[activeEnemy].enemyTroopClass, units[activeEnemy].enemyLevel, units[activeEnemy].enemyWeapon.totalB, units[activeEnemy].enemyHelmet.magicAttackBonus, units[activeEnemy].enemyAccessory.magicAttackBonus, units[activeEnemy].enemyMagicAttackBuff,units[activeEnemy].enemyMagicAttackDebuff);
                        accumulateEnemySelf(activeEnemy);
                        for ( int idx  = 0; idx < nearbyEnemyUnitCount; idx++) {
                            // Same rule as the enemyAttackBuff: enemyDefenseBuff is raised only by a larger value,
                            // and only then is enemyStatusTimers[1] set to 5.
                            defenseBoosts[idx] = units[activeEnemy].enemyMagicAttack * renderer.skills[units[activeEnemy].chosenSpellIndex].powerPercent / 100;
                            if (defenseBoosts[idx] > units[nearbyEnemyUnitIndices[idx]].enemyDefenseBuff) {
                                units[nearbyEnemyUnitIndices[idx]].enemyStatusTimers[1 ] = 5 ;
                                units[nearbyEnemyUnitIndices[idx]].enemyDefenseBuff = defenseBoosts[idx];
                            }
                        }
                        enemyTurnState++;
                        targetCursor = 0 ;
                    }
                } else if (enemyTurnState == 65) {
                    advanceFrame(14 );
                } else if (enemyTurnState == 66) {
                    moveCursorTowards(units[magicAttackBoostTargetIndex].tileX, units[magicAttackBoostTargetIndex].tileY + 1);
                    if (units[magicAttackBoostTargetIndex].tileX == cursorCol && units[magicAttackBoostTargetIndex].tileY + 1 == cursorRow) {
                        if (cursorCol < units[activeEnemy].tileX) {
                            units[activeEnemy].facing = 0;
                        }
                        if (cursorCol > units[activeEnemy].tileX) {
                            units[activeEnemy].facing = 1;
                        }
                        collectEnemyUnitsInRange(renderer.skills[units[activeEnemy].chosenSpellIndex].areaRadius, cursorCol, cursorRow - 1);
                        units[activeEnemy].enemyMagicPoints -= renderer.skills[units[activeEnemy].chosenSpellIndex].manaCost;
                        units[activeEnemy].enemyMagicAttack = calcMagicAttackValue(units[activeEnemy].enemyIntelligence, units[activeEnemy].enemyTroopClass, units[activeEnemy].enemyLevel, units[activeEnemy].enemyWeapon.totalB, units[activeEnemy].enemyHelmet.magicAttackBonus, units[activeEnemy].enemyAccessory.magicAttackBonus, units[activeEnemy].enemyMagicAttackBuff,units[activeEnemy].enemyMagicAttackDebuff);
                        accumulateEnemySelf(activeEnemy);
                        for ( int idx  = 0; idx < nearbyEnemyUnitCount; idx++) {
                            // Same rule: enemyMagicAttackBuff is raised only by a larger value, and only then is
                            // enemyStatusTimers[3] set to 5.
                            magicAttackBoosts[idx] = units[activeEnemy].enemyMagicAttack * renderer.skills[units[activeEnemy].chosenSpellIndex].powerPercent / 100;
                            if (magicAttackBoosts[idx] > units[nearbyEnemyUnitIndices[idx]].enemyMagicAttackBuff) {
                                units[nearbyEnemyUnitIndices[idx]].enemyStatusTimers[3 ] = 5 ;
                                units[nearbyEnemyUnitIndices[idx]].enemyMagicAttackBuff = magicAttackBoosts[idx];
                            }
                        }
                        enemyTurnState++;
                        targetCursor = 0 ;
                    }
                } else if (enemyTurnState == 67) {
                    advanceFrame(14 );
                } else if (enemyTurnState == 68) {
                    moveCursorTowards(units[magicDefenseBoostTargetIndex].tileX, units[magicDefenseBoostTargetIndex].tileY + 1);
                    if (units[magicDefenseBoostTargetIndex].tileX == cursorCol && units[magicDefenseBoostTargetIndex].tileY + 1 == cursorRow) {
                        if (cursorCol < units[activeEnemy].tileX) {
                            units[activeEnemy].facing = 0;
                        }
                        if (cursorCol > units[activeEnemy].tileX) {
                            units[activeEnemy].facing = 1;
                        }
                        collectEnemyUnitsInRange(renderer.skills[units[activeEnemy].chosenSpellIndex].areaRadius, cursorCol, cursorRow - 1);
                        units[activeEnemy].enemyMagicPoints -= renderer.skills[units[activeEnemy].chosenSpellIndex].manaCost;
                        units[activeEnemy].enemyMagicAttack = calcMagicAttackValue(units[activeEnemy].enemyIntelligence, units[activeEnemy].enemyTroopClass, units[activeEnemy].enemyLevel, units[activeEnemy].enemyWeapon.totalB, units[activeEnemy].enemyHelmet.magicAttackBonus, units[activeEnemy].enemyAccessory.magicAttackBonus, units[activeEnemy].enemyMagicAttackBuff,units[activeEnemy].enemyMagicAttackDebuff);
                        accumulateEnemySelf(activeEnemy);
                        for ( int idx  = 0; idx < nearbyEnemyUnitCount; idx++) {
                            // Same rule: enemyMagicDefenseBuff is raised only by a larger value, and only then is
                            // enemyStatusTimers[2] (the enemyMagicDefenseBuff timer) set to 5.
                            magicDefenseBoosts[idx] = units[activeEnemy].enemyMagicAttack * renderer.skills[units[activeEnemy].chosenSpellIndex].powerPercent / 100;
                            if (magicDefenseBoosts[idx] > units[nearbyEnemyUnitIndices[idx]].enemyMagicDefenseBuff) {
                                units[nearbyEnemyUnitIndices[idx]].enemyStatusTimers[2 ] = 5 ;
                                units[nearbyEnemyUnitIndices[idx]].enemyMagicDefenseBuff = magicDefenseBoosts[idx];
                            }
                        }
                        enemyTurnState++;
                        targetCursor = 0 ;
                    }
                } else if (enemyTurnState == 69) {
                    advanceFrame(14 );
                } else if (enemyTurnState == 3) {
                    hasKills = false;
                    if (isFighting) {
                        // The attack is resolved only on the tick the cursor reaches
                        // candidateIndices[0].
                        moveCursorTowards(partyHeroes[candidateIndices[0]].gridX, partyHeroes[candidateIndices[0]].gridY + 1);
                        if (partyHeroes[candidateIndices[0]].gridX == cursorCol && partyHeroes[candidateIndices[0]].gridY + 1 == cursorRow) {
                            rollEnemyUnitAttackFlags();
                            enemyTurnState = 4;
                            collectHeroesInRange(units[activeEnemy].enemyAttackArea, cursorCol, cursorRow - 1);
                            if (cursorCol < units[activeEnemy].tileX) {
                                units[activeEnemy].facing = 0;
                            }
                            if (cursorCol > units[activeEnemy].tileX) {
                                units[activeEnemy].facing = 1;
                            }
                            // enemyDefense computed here also reduces any counter damage this enemy
                            // takes.
                            units[activeEnemy].enemyAttack = calcAttackValue(units[activeEnemy].enemyStrength, units[activeEnemy].enemyTroopClass, units[activeEnemy].enemyLevel, units[activeEnemy].enemyWeapon.totalA, units[activeEnemy].enemyHelmet.attackBonus, units[activeEnemy].enemyAccessory.attackBonus, units[activeEnemy].enemyAttackBuff, units[activeEnemy].enemyAttackDebuff);
                            units[activeEnemy].enemyDefense = calcDefenseValue(units[activeEnemy].enemyLeadership, units[activeEnemy].enemyTroopClass, units[activeEnemy].enemyLevel, units[activeEnemy].enemyArmor.totalA, units[activeEnemy].enemyHelmet.defenseBonus, units[activeEnemy].enemyAccessory.defenseBonus, units[activeEnemy].enemyDefenseBuff, units[activeEnemy].enemyDefenseDebuff);
                            accumulateEnemyBarOnHit(activeEnemy, candidateIndices[0]);
                            // a target hit by the attack may strike back
                            for (int idx = 0; idx < nearbyHeroCount; idx++) {
                                // Only candidateIndices[0] is tested. The counter applies when the
                                // collection run from that hero's tile with its heroAttackRange value
                                // lists the active enemy in nearbyEnemyUnitIndices. That hero is then
                                // flagged heroCounterPending and its counter power goes into heroAttack.
                                collectEnemyUnitsAtDistance(partyHeroes[candidateIndices[0]].heroAttackRange, partyHeroes[candidateIndices[0]].gridX, partyHeroes[candidateIndices[0]].gridY);
                                for ( int inner = 0; inner < nearbyEnemyUnitCount; inner++) {
                                    if (nearbyEnemyUnitIndices[inner] == activeEnemy) {
                                        showTitle = true;
                                        partyHeroes[candidateIndices[0]].heroCounterPending = true;
                                        partyHeroes[candidateIndices[0]].heroAttack = calcAttackValue(partyHeroes[candidateIndices[0]].strength, partyHeroes[candidateIndices[0]].heroTroopClass, partyHeroes[candidateIndices[0]].heroLevel, partyHeroes[candidateIndices[0]].heroWeapon.totalA, partyHeroes[candidateIndices[0]].heroHelmet.attackBonus, partyHeroes[candidateIndices[0]].heroAccessory.attackBonus, partyHeroes[candidateIndices[0]].heroAttackBuff, partyHeroes[candidateIndices[0]].heroAttackDebuff);
                                    }
                                }
                            }
                            for (int idx = 0; idx < nearbyHeroCount; idx++) {
                                partyHeroes[nearbyHeroIndices[idx]].hit = true;
                                partyHeroes[nearbyHeroIndices[idx]].defense = calcDefenseValue(partyHeroes[nearbyHeroIndices[idx]].leadership, partyHeroes[nearbyHeroIndices[idx]].heroTroopClass, partyHeroes[nearbyHeroIndices[idx]].heroLevel, partyHeroes[nearbyHeroIndices[idx]].heroArmor.totalA, partyHeroes[nearbyHeroIndices[idx]].heroHelmet.defenseBonus, partyHeroes[nearbyHeroIndices[idx]].heroAccessory.defenseBonus, partyHeroes[nearbyHeroIndices[idx]].heroDefenseBuff,partyHeroes[nearbyHeroIndices[idx]].heroDefenseDebuff);
                                // terrainBonus is the terrainDefensePercent of the hero's cell (row gridY + 1, the
                                // same row offset used for panning) and scales its defence above.
                                partyHeroes[nearbyHeroIndices[idx]].terrainBonus = cells[partyHeroes[nearbyHeroIndices[idx]].gridY + 1][partyHeroes[nearbyHeroIndices[idx]].gridX].terrainDefensePercent;
                                // Damage is enemyAttack minus defense * (100 + terrainBonus) / 100, and at
                                // least 1. Example: enemyAttack 50, defense 20 and terrainBonus 25 give 50
                                // - 25 = 25, or 50 + 5 - 25 = 30 with enemyCriticalStrike. With defense 60 the
                                // result clamps to 1.
                                if (units[activeEnemy].enemyCriticalStrike) {
                                    // attackers with enemyCriticalStrike set deal 10% more
                                    damageDealt[idx] = units[activeEnemy].enemyAttack + units[activeEnemy].enemyAttack * 10 / 100 - partyHeroes[nearbyHeroIndices[idx]].defense * (100 + partyHeroes[nearbyHeroIndices[idx]].terrainBonus) / 100;
                                } else {
                                    damageDealt[idx] = units[activeEnemy].enemyAttack - partyHeroes[nearbyHeroIndices[idx]].defense * (100 + partyHeroes[nearbyHeroIndices[idx]].terrainBonus) / 100;
                                }
                                if (damageDealt[idx] < 1 ) {
                                    damageDealt[idx] = 1;
                                }
                                partyHeroes[nearbyHeroIndices[idx]].hitPoints -= damageDealt[idx];
                                // An attacker with enemyDoubleStrike set takes the damage off twice, so 25 damage
                                // removes 50 hitPoints.
                                if (units[activeEnemy].enemyDoubleStrike) {
                                    partyHeroes[nearbyHeroIndices[idx]].hitPoints -= damageDealt[idx];
                                }
                                // A hero at 0 hitPoints or below is dead, clamped to 0 and loses its
                                // heroCounterPending flag, so a hero that dies here never counterattacks.
                                if (partyHeroes[nearbyHeroIndices[idx]].hitPoints <= 0 ) {
                                    accumulateEnemyBarOnKill(activeEnemy, nearbyHeroIndices[idx]);
                                    hasKills = true;
                                    partyHeroes[nearbyHeroIndices[idx]].dead = true;
                                    partyHeroes[nearbyHeroIndices[idx]].heroCounterPending = false;
                                    partyHeroes[nearbyHeroIndices[idx]].hitPoints = 0 ;
                                    lastKilled = nearbyHeroIndices[idx];
                                }
                            }
                            hitTargetCount = 0;
                            deadCount = 0;
                            for (int idx = 0; idx < nearbyHeroCount; idx++) {
                                // Surviving heroCounterPending heroes are queued in hitTargets. Counter
                                // damage is half of (heroAttack - enemyDefense * (100 + terrainBonus) / 100),
                                // and at least 1. Example: heroAttack 60, enemyDefense 20 and terrainBonus 50
                                // give (60 - 30) / 2 = 15.
                                if (partyHeroes[nearbyHeroIndices[idx]].heroCounterPending) {
                                    targetIsEnemy = false ;
                                    accumulateHeroBar(nearbyHeroIndices[idx], activeEnemy);
                                    partyHeroes[nearbyHeroIndices[idx]].heroCounterPending = false;
                                    hitTargets[hitTargetCount] = nearbyHeroIndices[idx];
                                    partyHeroes[hitTargets[hitTargetCount]].terrainBonus = cells[partyHeroes[hitTargets[hitTargetCount]].gridY + 1][partyHeroes[hitTargets[hitTargetCount]].gridX].terrainDefensePercent;
                                    counterDamage[hitTargetCount] = (partyHeroes[hitTargets[hitTargetCount]].heroAttack - units[activeEnemy].enemyDefense * (100 + units[activeEnemy].terrainBonus) / 100) / 2;
                                    if (counterDamage[hitTargetCount] < 1) {
                                        counterDamage[hitTargetCount] = 1;
                                    }
                                    hitTargetCount++;
                                }
                                // Every dead hero hit by this attack is queued in fallenIndices for
                                // removal in state 10.
                                if (partyHeroes[nearbyHeroIndices[idx]].dead) {
                                    lastKilled = nearbyHeroIndices[idx];
                                    hasKills = true;
                                    fallenIndices[deadCount] = nearbyHeroIndices[idx];
                                    deadCount++;
                                }
                            }
                        }
                    } else {
                        // With no fight set up, the enemy ends its turn without attacking. The
                        // end-of-phase check below handles the last enemy.
                        enemyTurnState = 0 ;
                        isFighting = false;
                        units[activeEnemy].enemyCanAct = false ;
                        if (enemyTurnIndex < unitNum) {
                            enemyTurnIndex++;
                        }
                    }
                } else if (enemyTurnState == 4) {
                    // actionCode counts ticks of the hit animation. At 10, living heroes that were
                    // hit gain skill experience. At 11, any next target replays from 7, so each
                    // extra target adds four ticks.
                    actionCode++;
                    if (actionCode == 10 ) {
                        for (int idx = 0; idx < partySize; idx++) {
                            if (!partyHeroes[idx].dead) {
                                if (partyHeroes[idx].hit) {
                                    growHeroArmorExp(idx);
                                    partyHeroes[idx].hit = false;
                                }
                            }
                        }
                    }
                    // An attacker with enemyDoubleStrike set restarts the count from 0 once. Ready flags are already
                    // cleared by then, so experience is not granted twice; the doubled damage was
                    // applied in state 3.
                    if (units[activeEnemy].enemyDoubleStrike && actionCode == 11) {
                        actionCode = 0 ;
                        units[activeEnemy].enemyDoubleStrike = false;
                    }
                    if (actionCode == 11 ) {
                        if (targetCursor < nearbyHeroCount - 1) {
                            targetCursor++;
                            actionCode = 7;
                        } else {
                            targetCursor = 0;
                            // With no counters the turn finishes here. State 10 runs if anything
                            // died; otherwise the next enemy starts at state 0.
                            if (hitTargetCount == 0) {
                                actionCode = 0 ;
                                if (!hasKills) {
                                    enemyTurnState = 0 ;
                                    isFighting = false;
                                    if (enemyTurnIndex < unitNum) {
                                        enemyTurnIndex++;
                                    }
                                }
                                if (hasKills) {
                                    hasKills = false ;
                                    attackPending = false ;
                                    enemyTurnState = 10 ;
                                    removalBlinkTimer = 0;
                                }
                                if (!units[activeEnemy].enemyDefeated) {
                                    units[activeEnemy].enemyCanAct = false;
                                }
                            } else {
                                // With counters queued, actionCode is not reset, so it keeps
                                // rising into 12 and the counter phase.
                                showTitle = false ;
                            }
                        }
                    }
                    // Each counter runs from actionCode 12 to 25. At 12 the hero's facing becomes 1
                    // if the enemy's column is larger and 0 if smaller. At 25 counterDamage comes
                    // off the enemy's enemyHitPoints, and reaching 0 sets enemyDefeated. The next
                    // counter starts again at 12.
                    if (hitTargetCount > 0) {
                        if (actionCode == 12) {
                            if (units[activeEnemy].tileX > partyHeroes[hitTargets[targetCursor]].gridX) {
                                partyHeroes[hitTargets[targetCursor]].facing = 1;
                            }
                            if (units[activeEnemy].tileX < partyHeroes[hitTargets[targetCursor]].gridX) {
                                partyHeroes[hitTargets[targetCursor]].facing = 0;
                            }
                        }
                        // An enemy already marked enemyDefeated gains no skill experience from later
                        // counters.
                        if (actionCode == 12 && !units[activeEnemy].enemyDefeated) {
                            growEnemyArmorExp(activeEnemy);
                        }
                        if (actionCode == 25) {
                            units[activeEnemy].enemyHitPoints -= counterDamage[targetCursor];
                            if (units[activeEnemy].enemyHitPoints <= 0) {
                                accumulateHeroBarWeighted(hitTargets[targetCursor], activeEnemy);
                                hasKills = true;
                                units[activeEnemy].enemyDefeated = true;
                                units[activeEnemy].enemyHitPoints = 0;
                                lastKilled = activeEnemy;
                            }
                            if (targetCursor < hitTargetCount - 1) {
                                targetCursor++;
                                actionCode = 12;
                            } else {
                                targetCursor = 0;
                                actionCode = 0 ;
                                if (!hasKills) {
                                    enemyTurnState = 0 ;
                                    isFighting = false;
                                    if (enemyTurnIndex < unitNum) {
                                        enemyTurnIndex++;
                                    }
                                }
                                if (!units[activeEnemy].enemyDefeated) {
                                    units[activeEnemy].enemyCanAct = false;
                                }
                                if (hasKills) {
                                    hasKills = false ;
                                    attackPending = false ;
                                    enemyTurnState = 10 ;
                                    removalBlinkTimer = 0;
                                }
                            }
                        }
                    }
                } else if (enemyTurnState == 10) {
                    removalBlinkTimer++;
                    // A dead attacker goes once the dead heroes are cleared: enemyCode 0 ends this
                    // enemy's states, so it must be the last removal.
                    if (removalBlinkTimer == 10 && activeEnemy >= 0  && units[activeEnemy].enemyDefeated && deadCount == 0) {
                        // && binds tighter than ||. The enemyCode values that set summonPending are 111 and 130
                        // on any stage, 122 on stage 11, 113 on stages 2 and 11, and 132 on stage
                        // 7. summonTriggerId keeps that enemyCode.
                        if (units[activeEnemy].enemyCode == 122 && stageId == 11  || units[activeEnemy].enemyCode == 111 || units[activeEnemy].enemyCode == 113 && (stageId == 2 || stageId == 11) || units[activeEnemy].enemyCode == 130 || units[activeEnemy].enemyCode == 132 && stageId == 7) {
                            summonPending = true;
                            summonTriggerId = units[activeEnemy].enemyCode;
                        }
                        // enemyCode 0 takes the enemy out of play, because the enemyCode > 0 test skips it
                        // from then on.
                        units[activeEnemy].enemyCode = 0;
                        targetCursor = 0 ;
                        removalBlinkTimer = 0 ;
                        enemyTurnState = 0 ;
                        if (enemyTurnIndex < unitNum) {
                            enemyTurnIndex++;
                        }
                    }
                    if (removalBlinkTimer == 10 && deadCount > 0 && removalBlinkTimer == 10) {
                        // Dead heroes are cleared one per ten ticks, in fallenIndices order. Each
                        // one's unitId moves into baseUnitId and is then zeroed.
                        partyHeroes[fallenIndices[targetCursor]].baseUnitId = partyHeroes[fallenIndices[targetCursor]].unitId;
                        partyHeroes[fallenIndices[targetCursor]].unitId = 0;
                        if (targetCursor < deadCount - 1) {
                            targetCursor++;
                            removalBlinkTimer = 0 ;
                        } else if (units[activeEnemy].enemyDefeated) {
                            targetCursor = 0;
                            removalBlinkTimer = 0 ;
                            deadCount = 0;
                        } else {
                            targetCursor = 0;
                            removalBlinkTimer = 0 ;
                            enemyTurnState = 0 ;
                            if (enemyTurnIndex < unitNum) {
                                enemyTurnIndex++;
                            }
                        }
                    }
                }
            } else {
                // Enemies with enemyCode 0 or below are skipped without running any state.
                enemyTurnIndex++;
            }
            // Every path that advances enemyTurnIndex can reach unitNum. Here it wraps to 0 and
            // ends the enemy phase.
            if (enemyTurnIndex == unitNum) {
                enemyTurnIndex = 0 ;
                enemyUnitsDone = true;
            }
        } else {
            // With no enemies the phase ends at once, and both active indices are cleared.
            enemyTurnIndex = 0 ;
            enemyUnitsDone = true;
            activeUnit = -1 ;
            activeEnemy = -1 ;
        }
    }
    // runMonsterTurnStep runs on the tick the phase ends and on every later call while enemyUnitsDone
    // stays set.
    if (enemyUnitsDone) {
        runMonsterTurnStep();
    }
}

	int primaryMonsterTarget=0;
	int primaryUnitTarget=0;



    public void chooseMonsterSpell(){
        int spellRollStart=0,secondSpellRollStart=0;

        int spellTier=0;

        // spellRollStart and secondSpellRollStart split the 0 to 9 roll. missCount 1 gives 30% no spell, 50% the first spell of the
        // pair and 20% the second. missCount 2 gives 30/30/40. Any other missCount leaves A=B=0, so the
        // roll always lands in the second-spell band.
        if(enemies[activeMonster].missCount==1){
            spellRollStart=3;secondSpellRollStart=8;
        }
        if(enemies[activeMonster].missCount==2){
            spellRollStart=3;secondSpellRollStart=6;
        }

        computeMonsterStats(activeMonster);

        if(enemies[activeMonster].spellFlag==1){
            // The spell tier grows every 15 levels and is capped at 2. Each tier moves the index
            // by 2. For example, level 20 gives tier 1, so 玄  武 picks 8 or 9, and at level 30 or
            // more 玄  武 picks 10 or 11.
            spellTier=enemies[activeMonster].monsterLevel/15;
            if(spellTier>2)
                spellTier=2;
            // The roll is 0 to 9 and stays in randomRoll. The attack step in runMonsterTurnStep reads
            // it again: below 3 means a normal attack, otherwise a spell. With missCount 1 or 2, A is
            // 3, so that matches spellIndex being -1. The field must not be re-rolled between here
            // and that step.
            randomRoll=Math.abs(random.nextInt()%10);
            if(randomRoll<spellRollStart)
                enemies[activeMonster].spellIndex=-1;
            if(randomRoll>=spellRollStart&&randomRoll<secondSpellRollStart){
                // An enemy whose name matches none of these keeps whatever spellIndex it already
                // had. 青  龙 gets the even index in both bands.
                if(enemies[activeMonster].name=="魔  牛"||enemies[activeMonster].name=="四不象"||enemies[activeMonster].name=="麒  麟"||enemies[activeMonster].name=="朱  雀")
                    enemies[activeMonster].spellIndex=0+spellTier*2;
                if(enemies[activeMonster].name=="玄  武")
                    enemies[activeMonster].spellIndex=6+spellTier*2;
                if(enemies[activeMonster].name=="白  虎")
                    enemies[activeMonster].spellIndex=12+spellTier*2;
                if(enemies[activeMonster].name=="青  龙")
                    enemies[activeMonster].spellIndex=0+spellTier*2;
            }
            if(randomRoll>=secondSpellRollStart&&randomRoll<=9){
                if(enemies[activeMonster].name=="魔  牛"||enemies[activeMonster].name=="四不象"||enemies[activeMonster].name=="麒  麟"||enemies[activeMonster].name=="朱  雀")
                    enemies[activeMonster].spellIndex=1+spellTier*2;
                if(enemies[activeMonster].name=="玄  武")
                    enemies[activeMonster].spellIndex=7+spellTier*2;
                if(enemies[activeMonster].name=="白  虎")
                    enemies[activeMonster].spellIndex=13+spellTier*2;
                if(enemies[activeMonster].name=="青  龙")
                    enemies[activeMonster].spellIndex=0+spellTier*2;
            }
            // The spell's range replaces attackRange, so movement planning uses the reach of the
            // chosen spell rather than normalAttackRange.
            if(enemies[activeMonster].spellIndex>=0){
                enemies[activeMonster].spellRange=monsterSpells[enemies[activeMonster].spellIndex].range;
                enemies[activeMonster].spellArea=monsterSpells[enemies[activeMonster].spellIndex].areaRadius;
                enemies[activeMonster].attackRange=monsterSpells[enemies[activeMonster].spellIndex].range;
            }else
                enemies[activeMonster].attackRange=enemies[activeMonster].normalAttackRange;
        }else
            enemies[activeMonster].attackRange=0;
    }

    //敌方单位逐个行动的状态机
    public void runMonsterTurnStep(){
        // Enemies act one at a time, indexed by enemyTurnIndex. enemyTurnState steps 0 aim camera, 1
        // plan, 2 move, 3 hit, 4 or 204 play the attack, 10 blink the dead. Entries with kind 0 or
        // less are skipped.
        if(monsterNum>0){
            if(enemies[enemyTurnIndex].unitId>0){
                activeMonster=enemyTurnIndex;
                if(enemyTurnState==0){
                    isFighting=false;
                    if(!heroLevelUpPending&&!heroWeaponLevelUpPending&&!heroArmorLevelUpPending)
                        moveCursorTowards(enemies[activeMonster].tileX, enemies[activeMonster].tileY+1);
                    if(enemies[activeMonster].tileX==cursorCol&&(enemies[activeMonster].tileY+1)==cursorRow&&
                            !heroLevelUpPending&&!heroWeaponLevelUpPending&&!heroArmorLevelUpPending){
                        chooseMonsterSpell();
                        enemyTurnState=1;
                    }
                } else if(enemyTurnState==1){//计算数值,寻路径
                    // aiSearchResult 0 plans a path to the enemy's own cell, so it stays in place. aiSearchResult
                    // 2 saves the player's cursor in savedCursorCol/savedCursorRow before the cursor is moved to
                    // aiDestinationCol,aiDestinationRow.
                    aiSearchResult=0;
                    markHeroRanges(enemies[activeMonster].attackRange);
                    enemies[activeMonster].movePoints=calcMovementValue(enemies[activeMonster].baseMove, enemies[activeMonster].accessory.moveBonus, enemies[activeMonster].monsterMoveBuff, enemies[activeMonster].monsterMoveDebuff);
                    computeMonsterReach(enemies[activeMonster].movePoints, 12,enemies[activeMonster].tileX, enemies[activeMonster].tileY);
                    if(enemies[activeMonster].spellFlag==0)
                        aiSearchResult=0;
                    if(aiSearchResult==0)
                        planMovePath(enemies[activeMonster].tileX,enemies[activeMonster].tileY+1
                                ,enemies[activeMonster].tileX,enemies[activeMonster].tileY,enemies[activeMonster].facing,enemies[activeMonster].movePoints);
                    if(aiSearchResult==1){
                        planMovePath(aiDestinationCol,aiDestinationRow
                                ,enemies[activeMonster].tileX,enemies[activeMonster].tileY,enemies[activeMonster].facing,enemies[activeMonster].movePoints);
                        scrollUntilOpenTile(enemies[activeMonster].tileX,enemies[activeMonster].tileY);
                        planMovePath(cursorCol,cursorRow
                                ,enemies[activeMonster].tileX,enemies[activeMonster].tileY,enemies[activeMonster].facing,enemies[activeMonster].movePoints);
                    }
                    if(aiSearchResult==2){
                        isFighting=true;
                        collectHeroesWithTargets(enemies[activeMonster].attackRange);
                        sortCandidatesByThreat();
                        findDestinationNearHero(enemies[activeMonster].attackRange);
                        savedCursorCol=cursorCol;
                        savedCursorRow=cursorRow;
                        cursorCol=aiDestinationCol;
                        cursorRow=aiDestinationRow;
                        planMovePath(cursorCol,cursorRow
                                ,enemies[activeMonster].tileX,enemies[activeMonster].tileY,enemies[activeMonster].facing,enemies[activeMonster].movePoints);
                    }
                    enemyTurnState=2;
                } else if(enemyTurnState==2){//移动
                    // Kinds 10 and 15 move with stepMonsterAlongPath and go on as soon as no moves remain.
                    // Other kinds also wait until stateTimer reaches 8.
                    if(pathLength > 0){
                        if(enemies[activeMonster].unitId!=15&&enemies[activeMonster].unitId!=10)
                            advanceMonsterWarp();
                        else
                            stepMonsterAlongPath();
                        if(stepsTaken==0){
                            if(enemies[activeMonster].unitId!=15&&enemies[activeMonster].unitId!=10){
                                if(stateTimer==8){
                                    stateTimer=0;
                                    enemyTurnState=3;
                                }
                            }else
                                enemyTurnState=3;
                        }
                    } else
                        enemyTurnState=3;

                } else if(enemyTurnState==3){//攻击

                    // Attacks land here in one go: hp is reduced and deaths are marked before the
                    // animation in step 4 or 204 plays.
                    hasKills=false;
                    if(isFighting){
                        moveCursorTowards(partyHeroes[candidateIndices[0]].gridX,(partyHeroes[candidateIndices[0]].gridY+1));
                        if(partyHeroes[candidateIndices[0]].gridX==cursorCol&&(partyHeroes[candidateIndices[0]].gridY+1)==cursorRow){

                            if((cursorCol)< enemies[activeMonster].tileX)
                                enemies[activeMonster].facing=0;//左
                            if((cursorCol)> enemies[activeMonster].tileX)
                                enemies[activeMonster].facing=1;//右

                            if(randomRoll<3){
                                enemyTurnState=4;//普通攻击
                                collectHeroesInRange(enemies[activeMonster].attackArea,cursorCol,cursorRow-1);
                                for(int targetSlot=0;targetSlot<nearbyHeroCount;targetSlot++){
                                    partyHeroes[nearbyHeroIndices[targetSlot]].defense=calcDefenseValue(partyHeroes[nearbyHeroIndices[targetSlot]].leadership,partyHeroes[nearbyHeroIndices[targetSlot]].heroTroopClass,partyHeroes[nearbyHeroIndices[targetSlot]].heroLevel,partyHeroes[nearbyHeroIndices[targetSlot]].heroArmor.totalA,
                                            partyHeroes[nearbyHeroIndices[targetSlot]].heroHelmet.defenseBonus,partyHeroes[nearbyHeroIndices[targetSlot]].heroAccessory.defenseBonus,partyHeroes[nearbyHeroIndices[targetSlot]].heroDefenseBuff,partyHeroes[nearbyHeroIndices[targetSlot]].heroDefenseDebuff);//计算防御
                                    partyHeroes[nearbyHeroIndices[targetSlot]].terrainBonus=cells[partyHeroes[nearbyHeroIndices[targetSlot]].gridY+1][partyHeroes[nearbyHeroIndices[targetSlot]].gridX].terrainDefensePercent;//地形对伤害的影响
                                    // Terrain scales defence by percent. For example, attack 50,
                                    // defence 30 and terrain 20 give 50 - 30*120/100 = 14 damage.
                                    // Every hit does at least 1.
                                    damageDealt[targetSlot]=enemies[activeMonster].monsterAttack-(partyHeroes[nearbyHeroIndices[targetSlot]].defense*(100+partyHeroes[nearbyHeroIndices[targetSlot]].terrainBonus))/100;
                                }
                            }else{
                                enemyTurnState=204;//法术攻击
                                collectHeroesInRange(monsterSpells[enemies[activeMonster].spellIndex].areaRadius,cursorCol,cursorRow-1);
                                for(int targetSlot=0;targetSlot<nearbyHeroCount;targetSlot++){
                                    partyHeroes[nearbyHeroIndices[targetSlot]].heroMagicDefense=calcMagicDefenseValue(partyHeroes[nearbyHeroIndices[targetSlot]].intelligence,partyHeroes[nearbyHeroIndices[targetSlot]].heroTroopClass,partyHeroes[nearbyHeroIndices[targetSlot]].heroLevel,partyHeroes[nearbyHeroIndices[targetSlot]].heroArmor.totalB,
                                            partyHeroes[nearbyHeroIndices[targetSlot]].heroHelmet.magicDefenseBonus,partyHeroes[nearbyHeroIndices[targetSlot]].heroAccessory.magicDefenseBonus,partyHeroes[nearbyHeroIndices[targetSlot]].heroMagicDefenseBuff,partyHeroes[nearbyHeroIndices[targetSlot]].heroMagicDefenseDebuff);
                                    partyHeroes[nearbyHeroIndices[targetSlot]].terrainBonus=cells[partyHeroes[nearbyHeroIndices[targetSlot]].gridY+1][partyHeroes[nearbyHeroIndices[targetSlot]].gridX].terrainDefensePercent;
                                    // Spell damage is magic times the spell's power percent, less
                                    // resistance scaled by terrain. For example, magic 80 at power
                                    // 150 against resistance 40 on terrain 0 gives 120 - 40 = 80.
                                    damageDealt[targetSlot]=enemies[activeMonster].monsterMagicAttack*monsterSpells[enemies[activeMonster].spellIndex].powerPercent/100-(partyHeroes[nearbyHeroIndices[targetSlot]].heroMagicDefense*(100+partyHeroes[nearbyHeroIndices[targetSlot]].terrainBonus))/100;
                                }
                            }
                            for(int targetSlot=0;targetSlot<nearbyHeroCount;targetSlot++){
                                if(enemyTurnState==4)
                                    partyHeroes[nearbyHeroIndices[targetSlot]].hit=true;
                                if(damageDealt[targetSlot]<1)
                                    damageDealt[targetSlot]=1;
                                partyHeroes[nearbyHeroIndices[targetSlot]].hitPoints-=damageDealt[targetSlot];
                                if(partyHeroes[nearbyHeroIndices[targetSlot]].hitPoints<=0){
                                    hasKills=true;
                                    partyHeroes[nearbyHeroIndices[targetSlot]].dead=true;
                                    partyHeroes[nearbyHeroIndices[targetSlot]].heroCounterPending=false;
                                    partyHeroes[nearbyHeroIndices[targetSlot]].hitPoints=0;
                                    lastKilled=nearbyHeroIndices[targetSlot];
                                }
                                if(!partyHeroes[nearbyHeroIndices[targetSlot]].dead)
                                    growHeroArmorExp(nearbyHeroIndices[targetSlot]);

                            }
                            // fallenIndices holds 10 entries, so a single attack can record at most
                            // 10 kills.
                            hitTargetCount=0;
                            deadCount=0;
                            for(int targetSlot=0;targetSlot<nearbyHeroCount;targetSlot++){
                                if(partyHeroes[nearbyHeroIndices[targetSlot]].dead){
                                    hasKills=true;
                                    fallenIndices[deadCount]=nearbyHeroIndices[targetSlot];
                                    deadCount++;
                                }
                            }
                        }
                    }else{
                        enemyTurnState=0;
                        isFighting =false;
                        enemies[activeMonster].monsterCanAct=false;

                        if(enemyTurnIndex<monsterNum)
                            enemyTurnIndex++;
                    }
                }  else if(enemyTurnState==4){
                    // actionCode counts frames. At 10, skill exp goes to every living hero marked
                    // hit. At 11 the next target starts again from frame 7, so each later target
                    // takes 4 frames.
                    actionCode++;
                    if(actionCode==10){
                        for(int heroIndex=0;heroIndex<partySize;heroIndex++){
                            if(!partyHeroes[heroIndex].dead&&partyHeroes[heroIndex].hit){
                                growHeroArmorExp(heroIndex);
                                partyHeroes[heroIndex].hit=false;
                            }}}
                    if(actionCode==11){
                        if(targetCursor<nearbyHeroCount-1){
                            targetCursor++;
                            actionCode=7;
                        }else{
                            targetCursor=0;
                            actionCode=0;
                            if(!hasKills){
                                enemyTurnState=0;//结束攻击
                                isFighting =false;
                                if(enemyTurnIndex<monsterNum)
                                    enemyTurnIndex++;
                            }
                            if(hasKills){
                                hasKills=false;
                                attackPending =false;
                                enemyTurnState=10;
                                removalBlinkTimer=0;
                            }
                            if(!enemies[activeMonster].monsterDefeated)
                                enemies[activeMonster].monsterCanAct=false;
                        }
                    }}else if(enemyTurnState==204){
                    // Frame 7 of each target moves the cursor onto it. One spell target runs from
                    // 7 to 25.
                    if(actionCode==7){
                        cursorCol=partyHeroes[nearbyHeroIndices[targetCursor]].gridX;
                        cursorRow=partyHeroes[nearbyHeroIndices[targetCursor]].gridY+1;
                        growHeroArmorExp(nearbyHeroIndices[targetCursor]);
                    }
                    actionCode++;
                    if(actionCode==25){
                        if(targetCursor<nearbyHeroCount-1){
                            targetCursor++;
                            actionCode=7;
                        }else{
                            targetCursor=0;
                            actionCode=0;
                            if(!hasKills){
                                enemyTurnState=0;//结束攻击
                                isFighting =false;
                                if(enemyTurnIndex<monsterNum)
                                    enemyTurnIndex++;
                            }
                            if(hasKills){
                                hasKills=false;
                                attackPending =false;
                                enemyTurnState=10;
                                removalBlinkTimer=0;
                            }
                            if(!enemies[activeMonster].monsterDefeated)
                                enemies[activeMonster].monsterCanAct=false;
                        }
                    }

                }else if(enemyTurnState==10){
                    // Each dead hero blinks for 10 ticks. Its kind is then saved in savedKind and
                    // set to 0, which hides it. The dead are handled one after another through
                    // targetCursor.
                    removalBlinkTimer++;
                    if(removalBlinkTimer==10)
                        if(removalBlinkTimer==10){
                            partyHeroes[fallenIndices[targetCursor]].baseUnitId=partyHeroes[fallenIndices[targetCursor]].unitId;
                            partyHeroes[fallenIndices[targetCursor]].unitId=0;

                            if(targetCursor<deadCount-1){
                                targetCursor++;
                                removalBlinkTimer=0;
                            }else{
                                targetCursor=0;
                                removalBlinkTimer=0;
                                enemyTurnState=0;
                                if(enemyTurnIndex<monsterNum)
                                    enemyTurnIndex++;}
                        }
                }

            }else
                enemyTurnIndex++;
        }if(enemyTurnIndex==monsterNum){
            enemyTurnIndex=0;
            enemyUnitsDone=false;
            if(heroLevelUpPending||heroWeaponLevelUpPending||heroArmorLevelUpPending||enemyLevelUpPending||enemyWeaponLevelUpPending||enemyArmorLevelUpPending)
                roundEndPending=true;
            else{
                actionState=-1;
                roundNumber++;
            }
            deadCount=0;
        }

    }

    public void clearScreen(){
    }

    /**
     * Each target in nearbyHeroIndices plays frames 7 to endFrame-1, following the cursor. States 222
     * and 228 play a single cycle without stepping targets. The turn check runs only after the
     * last frame.
     */
    public void playAttackFrame(int endFrame){
        if(actionState!=222&&actionState!=228)
        if(actionCode==7){
            cursorCol=partyHeroes[nearbyHeroIndices[effectHeroIndex]].gridX;
            cursorRow=partyHeroes[nearbyHeroIndices[effectHeroIndex]].gridY+1;
        }
        actionCode++;
        if(actionCode==endFrame){
            actionCode=7;
            if(effectHeroIndex<nearbyHeroCount-1&&actionState!=222&&actionState!=228)
                effectHeroIndex++;
            else{
                actionCode=0;
                effectHeroIndex=0;
                partyHeroes[activeUnit].canAct=false;
                // Item actions 402 and 403 use one item, with stockCount as the stack count. The
                // bag is compacted when the count reaches 0.
                if(actionState==402||actionState==403){
                    bagItems[activeItemIndex].stockCount--;
                    if(bagItems[activeItemIndex].stockCount ==0)
                        compactBag();
                }
                actionState=0;
                checkTurnEnd();//攻击完了之后才可以判断下一回合
            }

        }
    }//攻击动画帧

    /**
     * Unlike playAttackFrame, this always uses one item and runs a single cycle without following
     * targets.
     */
    public void waitFrames(int endFrame){
        actionCode++;
        if(actionCode==endFrame){
            actionCode=0;
            partyHeroes[activeUnit].canAct=false;
            bagItems[activeItemIndex].stockCount--;
            if(bagItems[activeItemIndex].stockCount ==0)
                compactBag();
            actionState=0;
            checkTurnEnd();//攻击完了之后才可以判断下一回合
        }
    }

    /**
     * This plays in two phases. First each hit enemy is shown, with monsterTargetCursor used as its
     * index. Then attackHit is set and each hit unit is shown through targetCursor. With no enemies
     * hit, the second phase starts in the same call.
     */
    public void playSkillHitFrames(int endFrame){
        hitTargetCount=0;
        if(nearbyMonsterCount>0&&!attackHit)
            if(actionCode==7){
                cursorCol=enemies[nearbyMonsterIndices[monsterTargetCursor]].tileX;
                cursorRow=enemies[nearbyMonsterIndices[monsterTargetCursor]].tileY+1;
            }
        if(attackHit)
            if(nearbyEnemyUnitCount>0)
                if(actionCode==7){
                    cursorCol=units[nearbyEnemyUnitIndices[targetCursor]].tileX;
                    cursorRow=units[nearbyEnemyUnitIndices[targetCursor]].tileY+1;
                    growEnemyArmorExp(nearbyEnemyUnitIndices[targetCursor]);
                }
        actionCode++;
        if(nearbyMonsterCount>0&&!attackHit){
            if(actionCode==endFrame){
                actionCode=7;
                if(monsterTargetCursor<nearbyMonsterCount-1)
                    monsterTargetCursor++;
                else{
                    actionCode=0;
                    monsterTargetCursor=0;
                    attackHit=true;
                }
            }
        }else
            attackHit=true;

        if(attackHit)
            if(nearbyEnemyUnitCount==0){
                targetCursor=0;
                actionCode=0;
                if(!hasKills)
                    actionState=0;
                if(hasKills){
                    hasKills=false;
                    attackPending =false;
                    targetCursor=0;
                    monsterTargetCursor=0;
                    actionState=10;
                    removalBlinkTimer=0;
                }
                if(!partyHeroes[activeUnit].dead)
                    partyHeroes[activeUnit].canAct=false;
                checkTurnEnd();
            }
        if(attackHit)
            if(nearbyEnemyUnitCount>0)
                if(actionCode==endFrame){
                    if(targetCursor<nearbyEnemyUnitCount-1){
                        targetCursor++;
                        actionCode=7;
                    }else{
                        targetCursor=0;
                        if(hitTargetCount==0){
                            actionCode=0;
                            if(!hasKills)
                                actionState=0;
                            if(hasKills){
                                hasKills=false;
                                attackPending =false;
                                actionState=10;
                                removalBlinkTimer=0;}
                            if(!partyHeroes[activeUnit].dead&&hitTargetCount==0)
                                partyHeroes[activeUnit].canAct=false;
                            checkTurnEnd();
                        }else{
                            showTitle=false;
                        }
                    }
                }

    }

    //使用道具
    public void castHealingSkill(Setting[] settings) {
        // cancelPressed set to 1 changes actionState to 60, but the heal below still runs and can
        // overwrite it.
        if(cancelPressed==1){
            actionState=60;
        }
        if(firePressed==1){
            // Distance is Manhattan on the cursor grid. For example, a unit at col 4, row 2
            // (cursor row 3) with the cursor at 6,5 is 2+2 = 4 away.
            if((Math.abs((partyHeroes[activeUnit].gridY+1)-cursorRow)

                    +Math.abs((partyHeroes[activeUnit].gridX)-cursorCol))<=settings[skillIndex].range){//是否在范围之内

                canAttack=true;

                collectHeroesInRange(settings[skillIndex].areaRadius,cursorCol,cursorRow-1);//确定范围

            } else
                canAttack=false;
            if(canAttack&&nearbyHeroCount>0){
                // MP is spent only when something is in range. A miss leaves MP as it was and sets
                // actionState 300.
                partyHeroes[activeUnit].mp-=settings[skillIndex].manaCost;
                actionState++;
                if(cursorCol<partyHeroes[activeUnit].gridX)
                    partyHeroes[activeUnit].facing=0;//面向左方
                if(cursorCol>partyHeroes[activeUnit].gridX)
                    partyHeroes[activeUnit].facing=1;//面向右方
                accumulateHeroBarSelf(activeUnit);
                partyHeroes[activeUnit].magic=calcMagicAttackValue(partyHeroes[activeUnit].intelligence, partyHeroes[activeUnit].heroTroopClass, partyHeroes[activeUnit].heroLevel, partyHeroes[activeUnit].heroWeapon.totalB, partyHeroes[activeUnit].heroHelmet.magicAttackBonus, partyHeroes[activeUnit].heroAccessory.magicAttackBonus, partyHeroes[activeUnit].heroMagicAttackBuff, partyHeroes[activeUnit].heroMagicAttackDebuff);

                for(int targetSlot=0;targetSlot<nearbyHeroCount;targetSlot++){

                    // Heal is magic power times power percent, capped at maxHp. For example, 60 at
                    // 150 heals 90.
                    bonusHeal[targetSlot]=partyHeroes[activeUnit].magic*settings[skillIndex].powerPercent/100;
                    partyHeroes[nearbyHeroIndices[targetSlot]].hitPoints+=bonusHeal[targetSlot];
                    if(partyHeroes[nearbyHeroIndices[targetSlot]].hitPoints>partyHeroes[nearbyHeroIndices[targetSlot]].maxHitPoints)
                        partyHeroes[nearbyHeroIndices[targetSlot]].hitPoints=partyHeroes[nearbyHeroIndices[targetSlot]].maxHitPoints;
                }
            }else{
                actionState=300;
            }
        }
    }

    /**
     * One skill can hit units and enemies together. When both are present targetIsEnemy ends up
     * true, because the enemy check runs last.
     */
    public void trySkillEffect(Setting[] settings) {
        if(cancelPressed==1){
            actionState=60;
        }
        if(firePressed==1){
            if((Math.abs((partyHeroes[activeUnit].gridY+1)-cursorRow)

                    +Math.abs((partyHeroes[activeUnit].gridX)-cursorCol))<=settings[skillIndex].range){//技能是否在范围之内,如果是继续

                canAttack=true;
                collectEnemyUnitsInRange(settings[skillIndex].areaRadius,cursorCol,cursorRow-1);
                collectMonstersInRange(settings[skillIndex].areaRadius,cursorCol,cursorRow-1);
            }else
                canAttack=false;

            if(nearbyEnemyUnitCount>0){
                targetIsEnemy =false;
                primaryUnitTarget=nearbyEnemyUnitIndices[0];
            }else
                primaryUnitTarget=-1;
            if(nearbyMonsterCount>0){
                targetIsEnemy =true;
                primaryMonsterTarget=nearbyMonsterIndices[0];
            }else
                primaryMonsterTarget=-1;
            if(canAttack&&(nearbyEnemyUnitCount>0||nearbyMonsterCount>0)){
                partyHeroes[activeUnit].mp-=settings[skillIndex].manaCost;
                actionState++;
                hasKills=false;
                if(cursorCol<partyHeroes[activeUnit].gridX)
                    partyHeroes[activeUnit].facing=0;//面向左方
                if(cursorCol>partyHeroes[activeUnit].gridX)
                    partyHeroes[activeUnit].facing=1;//面向右方
                partyHeroes[activeUnit].magic=calcMagicAttackValue(partyHeroes[activeUnit].intelligence, partyHeroes[activeUnit].heroTroopClass, partyHeroes[activeUnit].heroLevel, partyHeroes[activeUnit].heroWeapon.totalB, partyHeroes[activeUnit].heroHelmet.magicAttackBonus, partyHeroes[activeUnit].heroAccessory.magicAttackBonus, partyHeroes[activeUnit].heroMagicAttackBuff, partyHeroes[activeUnit].heroMagicAttackDebuff);
                if(primaryUnitTarget>=0){
                    targetIsEnemy =false;
                    accumulateHeroBar(activeUnit,primaryUnitTarget);
                }
                if(primaryMonsterTarget>=0){
                    targetIsEnemy =true;
                    accumulateHeroBar(activeUnit,primaryMonsterTarget);
                }

                for(int targetSlot=0;targetSlot<nearbyEnemyUnitCount;targetSlot++){
                    units[nearbyEnemyUnitIndices[targetSlot]].enemyMagicDefense=calcMagicDefenseValue(units[nearbyEnemyUnitIndices[targetSlot]].enemyIntelligence,units[nearbyEnemyUnitIndices[targetSlot]].enemyTroopClass,units[nearbyEnemyUnitIndices[targetSlot]].enemyLevel,units[nearbyEnemyUnitIndices[targetSlot]].enemyArmor.totalB,
                            units[nearbyEnemyUnitIndices[targetSlot]].enemyHelmet.magicDefenseBonus,units[nearbyEnemyUnitIndices[targetSlot]].enemyAccessory.magicDefenseBonus,units[nearbyEnemyUnitIndices[targetSlot]].enemyMagicDefenseBuff, units[nearbyEnemyUnitIndices[targetSlot]].enemyMagicDefenseDebuff);
                    // For example, magic power 60 at power 200 against enemyMagicDefense 50 gives 120 - 50 =
                    // 70 damage, with at least 1. enemyHitPoints takes the damage here, and enemyDefeated
                    // marks death.
                    damageDealt[targetSlot]=partyHeroes[activeUnit].magic*settings[skillIndex].powerPercent/100-units[nearbyEnemyUnitIndices[targetSlot]].enemyMagicDefense;
                    if(damageDealt[targetSlot]<1)
                        damageDealt[targetSlot]=1;
                    units[nearbyEnemyUnitIndices[targetSlot]].enemyHitPoints-=damageDealt[targetSlot];
                    if(units[nearbyEnemyUnitIndices[targetSlot]].enemyHitPoints<=0){
                        accumulateHeroBarWeighted(activeUnit,nearbyEnemyUnitIndices[targetSlot]);
                        hasKills=true;
                        units[nearbyEnemyUnitIndices[targetSlot]].enemyDefeated=true;
                        units[nearbyEnemyUnitIndices[targetSlot]].enemyCounterPending=false;
                        units[nearbyEnemyUnitIndices[targetSlot]].enemyHitPoints=0;
                        lastKilled=nearbyEnemyUnitIndices[targetSlot];
                    }
                }
                attackHit=false;

                System.out.println("ddddddddddddd");

                applyMagicDamageToMonsters();

                System.out.println("ssssssssssssssss");
                // fallenMonsterIndices holds 5 entries and fallenIndices holds 10. These limit how many
                // kills one skill can record.
                fallenMonsterCount=0;
                for(int targetSlot=0;targetSlot<nearbyMonsterCount;targetSlot++)
                    if(enemies[nearbyMonsterIndices[targetSlot]].monsterDefeated){
                        hasKills=true;//被攻击者死
                        fallenMonsterIndices[fallenMonsterCount]=nearbyMonsterIndices[targetSlot];
                        fallenMonsterCount++;
                    }

                System.out.println("aaaaa");

                hitTargetCount=0;
                deadCount=0;
                for(int targetSlot=0;targetSlot<nearbyEnemyUnitCount;targetSlot++)
                    if(units[nearbyEnemyUnitIndices[targetSlot]].enemyDefeated){
                        hasKills=true;
                        fallenIndices[deadCount]=nearbyEnemyUnitIndices[targetSlot];
                        deadCount++;
                    }

            }else{
                actionState=300;
            }
            System.out.println("bbbbb");
        }

    }

    /**
     * These are two independent 10% rolls. heroDoubleStrike makes the next hit count twice, and heroCriticalStrike adds
     * 10% to attack in applyDamageToEnemyUnits.
     */
    public void rollHeroAttackFlags() {
        randomRoll= Math.abs(this.random.nextInt()%10);
        secondRandomRoll=Math.abs(this.random.nextInt()%10);

        if(randomRoll==1){
            partyHeroes[activeUnit].heroDoubleStrike=true;
        }else
            partyHeroes[activeUnit].heroDoubleStrike=false;

        if(secondRandomRoll==3){
            partyHeroes[activeUnit].heroCriticalStrike=true;
        }else
            partyHeroes[activeUnit].heroCriticalStrike=false;
    }

    public void rollEnemyUnitAttackFlags() {
        // Each mark has a 1 in 15 chance and is rolled separately.
        randomRoll = Math.abs(this.random.nextInt() % 15);
        secondRandomRoll = Math.abs(this.random.nextInt() % 15);

        if (randomRoll == 1) {
            units[activeEnemy].enemyDoubleStrike = true;
        } else
            units[activeEnemy].enemyDoubleStrike = false;

        if (secondRandomRoll == 3) {
            units[activeEnemy].enemyCriticalStrike = true;
        } else
            units[activeEnemy].enemyCriticalStrike = false;

    }

    public void applyCounterAttack() {
        if (primaryUnitTarget >= 0) {
            targetIsEnemy=false;
            accumulateHeroBar(activeUnit,primaryUnitTarget);
        }
        if(primaryMonsterTarget>=0){
            targetIsEnemy=true;
            accumulateHeroBar(activeUnit,primaryMonsterTarget);
        }

        for(int targetSlot=0;targetSlot<nearbyEnemyUnitCount;targetSlot++){

            if(primaryUnitTarget>=0){//反击
                collectHeroesAtDistance(units[primaryUnitTarget].enemyAttackRange,units[primaryUnitTarget].tileX,units[primaryUnitTarget].tileY);

                // A counter happens only when the attacker is among the units the target can reach
                // from its own cell. A target whose enemyCode is 110 never gets enemyCounterPending.
                for(int heroSlot=0;heroSlot<nearbyHeroCount;heroSlot++) {
                    if (nearbyHeroIndices[heroSlot] == activeUnit) {
                        showTitle = true;
                        if (units[primaryUnitTarget].enemyCode != 110)
                            units[primaryUnitTarget].enemyCounterPending = true;
                        units[primaryUnitTarget].enemyAttack = calcAttackValue(units[primaryUnitTarget].enemyStrength, units[primaryUnitTarget].enemyTroopClass, units[primaryUnitTarget].enemyLevel, units[primaryUnitTarget].enemyWeapon.totalA, units[primaryUnitTarget].enemyHelmet.attackBonus, units[primaryUnitTarget].enemyAccessory.attackBonus, units[primaryUnitTarget].enemyAttackBuff, units[primaryUnitTarget].enemyAttackDebuff);
                    }
                }
            }
        }
    }

    public void applyDamageToEnemyUnits() {
        for (int targetSlot = 0; targetSlot < nearbyEnemyUnitCount; targetSlot++) {
            units[nearbyEnemyUnitIndices[targetSlot]].enemyWasHit = true;
            units[nearbyEnemyUnitIndices[targetSlot]].enemyDefense = calcDefenseValue(units[nearbyEnemyUnitIndices[targetSlot]].enemyLeadership, units[nearbyEnemyUnitIndices[targetSlot]].enemyTroopClass, units[nearbyEnemyUnitIndices[targetSlot]].enemyLevel, units[nearbyEnemyUnitIndices[targetSlot]].enemyArmor.totalA, units[nearbyEnemyUnitIndices[targetSlot]].enemyHelmet.defenseBonus,
                    units[nearbyEnemyUnitIndices[targetSlot]].enemyAccessory.defenseBonus,units[nearbyEnemyUnitIndices[targetSlot]].enemyDefenseBuff, units[nearbyEnemyUnitIndices[targetSlot]].enemyDefenseDebuff);
            units[nearbyEnemyUnitIndices[targetSlot]].terrainBonus = cells[units[nearbyEnemyUnitIndices[targetSlot]].tileY +1][units[nearbyEnemyUnitIndices[targetSlot]].tileX].terrainDefensePercent;//地形对伤害的影响

            // For example, attack 60 against enemyDefense 20 on terrain 10 gives 60 - 22 = 38. Blind
            // makes it 66 - 22 = 44.
            if (partyHeroes[activeUnit].heroCriticalStrike)
                damageDealt[targetSlot] = partyHeroes[activeUnit].heroAttack + (partyHeroes[activeUnit].heroAttack) * 10 / 100 - units[nearbyEnemyUnitIndices[targetSlot]].enemyDefense * (100 + units[nearbyEnemyUnitIndices[targetSlot]].terrainBonus) / 100;
            else
                damageDealt[targetSlot] = partyHeroes[activeUnit].heroAttack - units[nearbyEnemyUnitIndices[targetSlot]].enemyDefense * (100 + units[nearbyEnemyUnitIndices[targetSlot]].terrainBonus) / 100;

            if (damageDealt[targetSlot] < 1)
                damageDealt[targetSlot] = 1;
            units[nearbyEnemyUnitIndices[targetSlot]].enemyHitPoints -= damageDealt[targetSlot];
            // Silent takes the same damage off a second time, so 38 becomes 76 hp lost.
            if (partyHeroes[activeUnit].heroDoubleStrike)
                units[nearbyEnemyUnitIndices[targetSlot]].enemyHitPoints -= damageDealt[targetSlot];
            if (units[nearbyEnemyUnitIndices[targetSlot]].enemyHitPoints <= 0) {
                hasKills = true;
                accumulateHeroBarWeighted(activeUnit, nearbyEnemyUnitIndices[targetSlot]);
                units[nearbyEnemyUnitIndices[targetSlot]].enemyDefeated = true;
                units[nearbyEnemyUnitIndices[targetSlot]].enemyCounterPending = false;
                units[nearbyEnemyUnitIndices[targetSlot]].enemyHitPoints = 0;
                lastKilled = nearbyEnemyUnitIndices[targetSlot];
            }
        }
    }

    public void applyMagicDamageToMonsters(){
        for(int targetSlot=0;targetSlot<nearbyMonsterCount;targetSlot++){
            enemies[nearbyMonsterIndices[targetSlot]].monsterWasHit=true;
            computeMonsterStats(nearbyMonsterIndices[targetSlot]);
            // monsterDamage[targetSlot] is paired with nearbyMonsterIndices[targetSlot], and applyDamageToMonster reads that
            // slot. The spell power comes from renderer.elementSkills, not from the settings passed
            // to trySkillEffect.
            monsterDamage[targetSlot] =partyHeroes[activeUnit].magic*renderer.elementSkills[skillIndex].powerPercent/100-enemies[nearbyMonsterIndices[targetSlot]].monsterMagicDefense;

            if(monsterDamage[targetSlot] <1)
                monsterDamage[targetSlot] =1;
            applyDamageToMonster(targetSlot );
        }
    }


    // 对所有被攻击的目标结算伤害, 并记录被击倒的目标
    public void applyHeroSkillDamage(int extraThreat)
    {
        int i;
        for(i = 0; i < nearbyMonsterCount; i++)
        {
            enemies[nearbyMonsterIndices[i]].monsterWasHit = true;
            computeMonsterStats(nearbyMonsterIndices[i]);
            // Raw damage is the attacker's heroAttack scaled by the current effect's powerPercent, minus
            // the target's monsterDefense. With heroAttack 50, powerPercent 120 and monsterDefense 20, that is 60 - 20 = 40.
            monsterDamage[i] = (partyHeroes[activeUnit].heroAttack *
                                infantrySkills[skillIndex].powerPercent / 100) -
                               enemies[nearbyMonsterIndices[i]].monsterDefense;
            // monsterThreatByHero receives the damage before it is floored at 1, so a negative raw value here
            // lowers the tally. With heroThreatBonusPercent 25, the example adds extraThreat + 40 + 10.
            enemies[nearbyMonsterIndices[i]].monsterThreatByHero[activeUnit] += extraThreat;
            enemies[nearbyMonsterIndices[i]].monsterThreatByHero[activeUnit] +=
                (monsterDamage[i]) +
                (monsterDamage[i] * partyHeroes[activeUnit].heroThreatBonusPercent / 100) ;
            if(monsterDamage[i] < 1)
            {
                monsterDamage[i] = 1;
            }
            enemies[nearbyMonsterIndices[i]].monsterHitPoints -= monsterDamage[i];
            if(enemies[nearbyMonsterIndices[i]].monsterHitPoints <= 0)
            {
                // The hero's bar is credited before monsterHitPoints is zeroed, while the kill is still being
                // recorded for this target.
                accumulateHeroBarMonster(activeUnit, nearbyMonsterIndices[i]);
                enemies[nearbyMonsterIndices[i]].monsterHitPoints = 0; hasKills = true;
                enemies[nearbyMonsterIndices[i]].monsterDefeated = true;
                lastKilled = nearbyMonsterIndices[i];
            }
        }
        for(i = 0; i < nearbyEnemyUnitCount; i++)
        {
            units[nearbyEnemyUnitIndices[i]].enemyDefense = calcDefenseValue(units[nearbyEnemyUnitIndices[i]].enemyLeadership,
                                      units[nearbyEnemyUnitIndices[i]].enemyTroopClass,
                                      units[nearbyEnemyUnitIndices[i]].enemyLevel,
                                      units[nearbyEnemyUnitIndices[i]].enemyArmor.totalA,
                                      units[nearbyEnemyUnitIndices[i]].enemyHelmet.defenseBonus,
                                      units[nearbyEnemyUnitIndices[i]].enemyAccessory.defenseBonus,
                                      units[nearbyEnemyUnitIndices[i]].enemyDefenseBuff,
                                      units[nearbyEnemyUnitIndices[i]].enemyDefenseDebuff);


            damageDealt[i] = (partyHeroes[activeUnit].heroAttack *
                              infantrySkills[skillIndex].powerPercent / 100) -
                             units[nearbyEnemyUnitIndices[i]].enemyDefense;
            if(damageDealt[i] < 1)
            {
                damageDealt[i] = 1;
            }
            units[nearbyEnemyUnitIndices[i]].enemyHitPoints -= damageDealt[i];
            if(units[nearbyEnemyUnitIndices[i]].enemyHitPoints <= 0)
            {
                accumulateHeroBarUnit(activeUnit, nearbyEnemyUnitIndices[i]);
                units[nearbyEnemyUnitIndices[i]].enemyHitPoints = 0;
                hasKills     = true;
                units[nearbyEnemyUnitIndices[i]].enemyDefeated = true;
                lastKilled   = nearbyEnemyUnitIndices[i];
            }
        }
        deadCount     = 0;
        fallenMonsterCount = 0;

        // These passes run after all damage is applied, so every target marked killed is listed,
        // including one already flagged before this call. fallenMonsterIndices holds 5 entries and
        // fallenIndices holds 10, so more kills than that in one call would overflow.
        for(i = 0; i < nearbyMonsterCount; i++)
        {
            if(enemies[nearbyMonsterIndices[i]].monsterDefeated)
            {
                hasKills = true;
                fallenMonsterIndices[fallenMonsterCount] = nearbyMonsterIndices[i];
                fallenMonsterCount++;
            }
        }
        for(i = 0; i < nearbyEnemyUnitCount; i++)
        {
            if(units[nearbyEnemyUnitIndices[i]].enemyDefeated)
            {
                hasKills = true;
                fallenIndices[deadCount] = nearbyEnemyUnitIndices[i];
                deadCount++;
            }
        }
    }


    public void addThreatToMonsters()
    {
        int i;

        for(i = 0; i < nearbyMonsterCount; i++)
        {
            enemies[nearbyMonsterIndices[i]].monsterWasHit = true;
            computeMonsterStats(nearbyMonsterIndices[i]);



            // A burn only adds to the attacker's tally, heroLevel * 20 (140 for heroLevel 7). Level
            // is not reduced.
            enemies[nearbyMonsterIndices[i]].monsterThreatByHero[activeUnit] += partyHeroes[activeUnit].heroLevel * 20;

        }

    }

    public void advanceFrame(int endFrame)
    {
        actionCode++;
        if(actionCode == endFrame)
        {
            // Restarting at 7 rather than 0 makes each later target wait only endFrame - 7 ticks.
            // endFrame must be above 7, or actionCode passes it and never matches again.
            actionCode = 7;
            // targetCursor walks the nearbyEnemyUnitCount unit targets one at a time. With nearbyEnemyUnitCount of 0 or
            // 1, the sequence ends after the first wait.
            if(targetCursor < nearbyEnemyUnitCount - 1)
            {
                targetCursor++;
            }
            else
            {
                actionCode  = 0;
                targetCursor = 0;
                enemyTurnState = 0;

                units[activeEnemy].enemyCanAct = false;
                if(enemyTurnIndex < unitNum)
                {
                    enemyTurnIndex++;
                }
            }
        }
    }

    /**
     * The bar gain depends on ownLevel - opponentLevel. A gap of 2 or more gives +4, 1 gives +5, 0 gives
     * +8, -1 gives +12, and -2 or less gives +14. From stage 100 on, experience is returned unchanged.
     */
    public int addHitExperience(int experience, int ownLevel, int opponentLevel)
    {
        if(stageId < 100)
        {
            if(ownLevel - opponentLevel > 2)
            {
                experience += 4;
            }
            if(ownLevel - opponentLevel == 2)
            {
                experience += 4;
            }
            if(ownLevel - opponentLevel == 1)
            {
                experience += 5;
            }
            if(ownLevel - opponentLevel == 0)
            {
                experience += 8;
            }
            if(ownLevel - opponentLevel == -1)
            {
                experience += 12;
            }
            if(ownLevel - opponentLevel <= -2)
            {
                experience += 14;
            }
        }
        return experience;
    }

    /**
     * This is the larger table, used for kills. A gap of 4 or more gives +5, 2..3 gives +10, 1
     * gives +25, 0 gives +35, -1 gives +44, and -2 or less gives +50. Three even-speed kills (105)
     * fill one bar.
     */
    public int addKillExperience(int experience, int ownLevel, int opponentLevel)
    {
        if(stageId < 100)
        {
            if(ownLevel - opponentLevel >= 4)
            {
                experience += 5;
            }
            if((ownLevel - opponentLevel == 2) || (ownLevel - opponentLevel == 3))
            {
                experience += 10;
            }
            if(ownLevel - opponentLevel == 1)
            {
                experience += 25;
            }
            if(ownLevel - opponentLevel == 0)
            {
                experience += 35;
            }
            if(ownLevel - opponentLevel == -1)
            {
                experience += 44;
            }
            if(ownLevel - opponentLevel <= -2)
            {
                experience += 50;
            }
        }
        return experience;
    }

    public void growHeroWeaponExp(int heroIndex)
    {
        if((stageId < 100) && (partyHeroes[heroIndex].heroWeapon.label != "未装备"))
        {
            if((partyHeroes[heroIndex].heroTroopClass == 1)  ||
               (partyHeroes[heroIndex].heroTroopClass == 2))
            {
                partyHeroes[heroIndex].heroWeapon.weaponExperience  += 4;
            }
            else
            {
                partyHeroes[heroIndex].heroWeapon.weaponExperience  += 6;
            }
        }
        // The threshold is checked even from stage 100 on, when no experience is added.
        // Subtracting 100 keeps the overflow: 104 becomes 4 after one weaponLevel step.
        if(partyHeroes[heroIndex].heroWeapon.weaponExperience >= 100)
        {
            partyHeroes[heroIndex].heroWeapon.weaponExperience -= 100;
            partyHeroes[heroIndex].heroWeapon.weaponLevel++;
            partyHeroes[heroIndex].heroWeapon.computeTotals();
            // heroLevelUpQueued must be set before collectLevelUps, or this hero is left out of the rebuilt
            // list.
            partyHeroes[heroIndex].heroLevelUpQueued    = true;
            collectLevelUps();
            // heroWeaponLevelUpPending selects the item label in drawHeroLevelUp and the matching wait flag in
            // advanceHeroLevelUp. weaponLevelUpHeroIndex records which hero levelled.
            heroWeaponLevelUpPending = true;
            this.weaponLevelUpHeroIndex = heroIndex;
        }
    }

    public void growHeroArmorExp(int heroIndex)
    {
        if((stageId < 100) && (partyHeroes[heroIndex].heroArmor.name != "未装备"))
        {
            if((partyHeroes[heroIndex].heroTroopClass == 1)  ||
               (partyHeroes[heroIndex].heroTroopClass == 2))
            {
                partyHeroes[heroIndex].heroArmor.armorExperience  += 4;
            }
            else
            {
                partyHeroes[heroIndex].heroArmor.armorExperience  += 6;
            }
        }
        if(partyHeroes[heroIndex].heroArmor.armorExperience >= 100)
        {
            partyHeroes[heroIndex].heroArmor.armorExperience -= 100;
            partyHeroes[heroIndex].heroArmor.armorLevel++;
            partyHeroes[heroIndex].heroArmor.computeTotals();
            partyHeroes[heroIndex].heroLevelUpQueued    = true;
            collectLevelUps();
            heroArmorLevelUpPending = true;
        }
    }

    public void growEnemyWeaponExp(int enemyIndex)
    {
        if((units[enemyIndex].enemyWeapon.label != "未装备") && (stageId < 100))
        {
            if((units[enemyIndex].enemyTroopClass == 1)  ||
               (units[enemyIndex].enemyTroopClass == 2))
            {
                units[enemyIndex].enemyWeapon.weaponExperience  += 4;
            }
            else
            {
                units[enemyIndex].enemyWeapon.weaponExperience  += 6;
            }
        }
        if(units[enemyIndex].enemyWeapon.weaponExperience >= 100)
        {
            units[enemyIndex].enemyWeapon.weaponExperience -= 100;
            units[enemyIndex].enemyWeapon.weaponLevel++;
            units[enemyIndex].enemyWeapon.computeTotals();
            units[enemyIndex].enemyLevelUpQueued    = true;

            enemyWeaponLevelUpPending = true;
            collectLevelUps();
            levelUpEnemySlot = enemyIndex;
        }
    }

    public void growEnemyArmorExp(int enemyIndex)
    {
        if(stageId < 100)
        {
            if(units[enemyIndex].enemyArmor.name != "未装备")
            {
                if((units[enemyIndex].enemyTroopClass == 1)  ||
                   (units[enemyIndex].enemyTroopClass == 2))
                {
                    units[enemyIndex].enemyArmor.armorExperience  += 4;
                }
                else
                {
                    if((units[enemyIndex].enemyTroopClass == 9)  ||
                       (units[enemyIndex].enemyTroopClass == 10))
                    {

                    }
                    else
                    {
                        units[enemyIndex].enemyArmor.armorExperience  += 6;
                    }
                }
            }
            // Unlike the other growth methods, the 100 check sits inside the stage test, so from
            // stage 100 on no level-up happens here.
            if(units[enemyIndex].enemyArmor.armorExperience >= 100)
            {
                units[enemyIndex].enemyArmor.armorExperience -= 100;
                units[enemyIndex].enemyArmor.armorLevel++;
                units[enemyIndex].enemyArmor.computeTotals();
                units[enemyIndex].enemyLevelUpQueued    = true;

                collectLevelUps();
                enemyArmorLevelUpPending = true;
            }

        }
    }

    public void raisePartyLevelsOnStageThree()
    {
        int i;
        // Only on stage 3 does every sprite that is not hidden gain 2 heroLevel. This raises
        // computeTier's result there.
        if(stageId == 3)
        {
            for(i = 0; i < maxUnits; i++)
            {
                if(!heroRoster[i].hidden)
                {
                    heroRoster[i].heroLevel += 2;
                }
            }
        }
    }

    public int addBaseBonus(int experience)
    {
        if(stageId < 100)
        {
            experience += 12;
        }
        return experience;
    }

    public void recalcEnemyStats(int enemyIndex)
    {
        // 级别增加后, 加载新的值
        units[enemyIndex].enemyMaxHitPoints =
         units[enemyIndex].enemyBaseHitPoints +
         (units[enemyIndex].enemyLevel * units[enemyIndex].enemyHitPointsPerLevel);
        units[enemyIndex].maxMp =
         units[enemyIndex].enemyBaseMagicPoints +
         (units[enemyIndex].enemyLevel * units[enemyIndex].enemyMagicPointsPerLevel);
    }

    public void recalcHeroStats(int heroIndex)
    {
        // 级别增加后, 加载新的值
        partyHeroes[heroIndex].maxHitPoints = partyHeroes[heroIndex].heroBaseHitPoints +
                (partyHeroes[heroIndex].heroLevel * partyHeroes[heroIndex].heroHitPointsPerLevel);
        partyHeroes[heroIndex].maxMagicPoints = partyHeroes[heroIndex].heroBaseMagicPoints +
                (partyHeroes[heroIndex].heroLevel * partyHeroes[heroIndex].heroMagicPointsPerLevel);
    }

    public void accumulateHeroBar(int heroIndex, int targetIndex)
    {
        if(!targetIsEnemy)
        {
            partyHeroes[heroIndex].experiencePoints = addHitExperience(partyHeroes[heroIndex].experiencePoints,
                                            partyHeroes[heroIndex].heroLevel,
                                            units[targetIndex].enemyLevel);
        }
        else
        {
            partyHeroes[heroIndex].experiencePoints = addHitExperience(partyHeroes[heroIndex].experiencePoints,
                                            partyHeroes[heroIndex].heroLevel,
                                            enemies[targetIndex].monsterLevel);
            // On stages 12, 15, 17 and 19, the bonus against a monster is applied twice, so an
            // even-speed hit gives +16 instead of +8.
            if((stageId == 12) || (stageId == 15) ||
               (stageId == 17) || (stageId == 19))
            {
                partyHeroes[heroIndex].experiencePoints = addHitExperience(partyHeroes[heroIndex].experiencePoints,
                                                   partyHeroes[heroIndex].heroLevel,
                                                   enemies[targetIndex].monsterLevel);
            }
        }
        if(partyHeroes[heroIndex].experiencePoints >= 100)
        {
            partyHeroes[heroIndex].experiencePoints -= 100;
            partyHeroes[heroIndex].heroLevelUpQueued    = true;
            collectLevelUps();
            heroLevelUpPending  = true;
            this.levelUpHeroIndex = heroIndex;
        }
        // Equipment experience grows on every call, whether or not the bar filled.
        growHeroWeaponExp(heroIndex);
    }

    public void accumulateHeroBarWeighted(int heroIndex, int unitIndex)
    {
        partyHeroes[heroIndex].experiencePoints = addKillExperience(partyHeroes[heroIndex].experiencePoints,
                                          partyHeroes[heroIndex].heroLevel,
                                          units[unitIndex].enemyLevel);
        if(partyHeroes[heroIndex].experiencePoints >= 100)
        {
            partyHeroes[heroIndex].experiencePoints -= 100;
            partyHeroes[heroIndex].heroLevelUpQueued = true;
            collectLevelUps();
            heroLevelUpPending = true;
            this.levelUpHeroIndex = heroIndex;
        }
    }

    public void accumulateHeroBarMonster(int heroIndex, int monsterIndex)
    {
        partyHeroes[heroIndex].experiencePoints = addKillExperience(partyHeroes[heroIndex].experiencePoints,
                                          partyHeroes[heroIndex].heroLevel,
                                          enemies[monsterIndex].monsterLevel);
        if(partyHeroes[heroIndex].experiencePoints >= 100)
        {
            partyHeroes[heroIndex].experiencePoints -= 100;
            partyHeroes[heroIndex].heroLevelUpQueued = true;
            collectLevelUps();
            heroLevelUpPending = true;
            this.levelUpHeroIndex = heroIndex;
        }
    }

    public void accumulateHeroBarUnit(int heroIndex, int unitIndex)
    {
        partyHeroes[heroIndex].experiencePoints = addKillExperience(partyHeroes[heroIndex].experiencePoints,
                                          partyHeroes[heroIndex].heroLevel,
                                          units[unitIndex].enemyLevel);
        if(partyHeroes[heroIndex].experiencePoints >= 100)
        {
            partyHeroes[heroIndex].experiencePoints -= 100;
            partyHeroes[heroIndex].heroLevelUpQueued = true;
            collectLevelUps();
            heroLevelUpPending = true;
            this.levelUpHeroIndex = heroIndex;
        }
    }

    public void accumulateHeroBarSelf(int heroIndex)
    {
        partyHeroes[heroIndex].experiencePoints = addBaseBonus(partyHeroes[heroIndex].experiencePoints);
        if(partyHeroes[heroIndex].experiencePoints >= 100)
        {
            partyHeroes[heroIndex].experiencePoints -= 100;
            partyHeroes[heroIndex].heroLevelUpQueued = true;
            collectLevelUps();
            heroLevelUpPending = true;
            this.levelUpHeroIndex = heroIndex;
        }
        growHeroWeaponExp(heroIndex);
    }

    public void accumulateEnemyBarOnKill(int enemyIndex, int heroIndex)
    {
        units[enemyIndex].enemyExperience = addKillExperience(units[enemyIndex].enemyExperience,
                                            units[enemyIndex].enemyLevel,
                                            partyHeroes[heroIndex].heroLevel);
        if(units[enemyIndex].enemyExperience >= 100)
        {
            units[enemyIndex].enemyExperience -= 100;
            units[enemyIndex].enemyLevelUpQueued   = true;
            collectLevelUps();
            enemyLevelUpPending = true;
            this.levelUpEnemyIndex = enemyIndex;
        }
    }

    public void accumulateEnemySelf(int enemyIndex)
    {   // 敌方的能力, 不受敏捷影响
        units[enemyIndex].enemyExperience = addBaseBonus(units[enemyIndex].enemyExperience);
        if(units[enemyIndex].enemyExperience >= 100)
        {
            units[enemyIndex].enemyExperience -= 100;
            units[enemyIndex].enemyLevelUpQueued   = true;
            collectLevelUps();
            enemyLevelUpPending = true;
            this.levelUpEnemyIndex = enemyIndex;
        }
        growEnemyWeaponExp(enemyIndex);
    }

    /**
     * Applies the hit table of addHitExperience (+4..+14), while accumulateEnemyBarOnKill applies the
     * kill table of addKillExperience (+5..+50).
     */
    public void accumulateEnemyBarOnHit(int enemyIndex, int heroIndex)
    {
        units[enemyIndex].enemyExperience = addHitExperience(units[enemyIndex].enemyExperience,
                                           units[enemyIndex].enemyLevel,
                                           partyHeroes[heroIndex].heroLevel);
        if(units[enemyIndex].enemyExperience >= 100)
        {
            units[enemyIndex].enemyExperience -= 100;
            units[enemyIndex].enemyLevelUpQueued   = true;
            collectLevelUps();
            enemyLevelUpPending = true;
            this.levelUpEnemyIndex = enemyIndex;
        }
        growEnemyWeaponExp(enemyIndex);
    }


    /**
     * Both lists are rebuilt from zero on every call, so the counts always match the current heroLevelUpQueued
     * and enemyLevelUpQueued flags. Each array holds 10 entries, so no more than 10 heroes or enemies can be
     * flagged at once.
     */
    public void collectLevelUps()
    {
        int i;

        heroLevelUpCount = 0;
        for(i = 0; i < partySize; i++)
        {
            if((partyHeroes[i].unitId > 0) && (partyHeroes[i].heroLevelUpQueued))
            {
                heroLevelUpList[heroLevelUpCount] = i;
                heroLevelUpCount++;




                System.out.println("fjI" + heroLevelUpCount);
            }
        }

        enemyLevelUpCount = 0;
        for(i = 0; i < unitNum; i++)
        {
            if((units[i].enemyCode > 0) && (units[i].enemyLevelUpQueued))
            {
                enemyLevelUpList[enemyLevelUpCount] = i;
                enemyLevelUpCount++;
            }
        }
    }

    public void processLevelUpAnimation()
    {
      // The hold is 11 ticks counting from the value left in actionCode. After it, savedActionCode is
      // restored.
      actionCode++;
        if(actionCode == 11)
        {
            actionCode = savedActionCode;
            if(actionState == 80000)
            {   // 刷新状态 (HP, MP)
                actionState = 80002;
                // Only a character level-up raises heroLevel or enemyLevel. Item and skill level-ups
                // only recompute totals.
                if(heroLevelUpPending)
                {
                    partyHeroes[heroLevelUpList[heroLevelUpCursor]].heroLevel++;
                }
                recalcHeroStats(heroLevelUpList[heroLevelUpCursor]);
            }
            else if(actionState == 80001)
            {
                System.out.println("aaaaaaaaa2222");
                actionState = 80003;
                if(enemyLevelUpPending)
                {
                    units[enemyLevelUpList[enemyLevelUpCursor]].enemyLevel++;
                }
                recalcEnemyStats(enemyLevelUpList[enemyLevelUpCursor]);
            }
        }
    }

    public void advanceHeroLevelUp()
    {   // 升级动画结束后执行
        stateTimer++;
        // The check runs once every 11 calls. Only the wait flag for the highest-priority pending
        // kind is cleared: character first, then item, then skill. This is the same order
        // drawHeroLevelUp uses to choose its label.
        if(stateTimer > 10)
        {
            stateTimer = 0;
            if(heroLevelUpPending)
                {heroLevelUpWait = false;}
            else if(heroWeaponLevelUpPending)
                {heroWeaponLevelUpWait = false;}
            else if(heroArmorLevelUpPending)
                {heroArmorLevelUpWait = false;}
            // The saved state is restored only once all three flags are false.
            if(!heroLevelUpWait && !heroWeaponLevelUpWait && !heroArmorLevelUpWait)
            {   // 检测等待标志 (全部为 false)
                actionState  = savedAction;
                enemyTurnState = savedEnemyTurnState;
                // A battle that ended during the animation starts the next round from state -1.
                if(roundEndPending)
                {
                    roundEndPending = false;
                    roundNumber++;
                    actionState = -1;
                }
                partyHeroes[heroLevelUpList[heroLevelUpCursor]].canAct =
                      partyHeroes[heroLevelUpList[heroLevelUpCursor]].ghost;
                heroLevelUpCursor++;

                System.out.println("fjI_1" + heroLevelUpCursor);
                System.out.println("fjI" + heroLevelUpCount);


                // The pending flags are cleared only after the last queued hero has shown. Until
                // then, each pass shows the next one.
                if(heroLevelUpCursor == heroLevelUpCount)
                {
                    heroLevelUpCount   = 0;
                    heroLevelUpCursor  = 0;
                    System.out.println("fjI.." + heroLevelUpCount);
                    heroLevelUpPending     = false;
                    heroWeaponLevelUpPending       = false;
                    heroArmorLevelUpPending      = false;
                }
                // The turn-end check runs only when the restored state is 0.
                if(actionState == 0)
                {
                    checkTurnEnd();
                }
            }
        }
    }

    public void advanceEnemyLevelUp()
    {
        stateTimer++;
        if(stateTimer > 10)
        {
            stateTimer = 0;
            if(enemyLevelUpPending)
            {
                enemyLevelUpWait = false;
            }
            else if(enemyWeaponLevelUpPending)
            {
                enemyWeaponLevelUpWait = false;
            }
            else if(enemyArmorLevelUpPending)
            {
                enemyArmorLevelUpWait = false;
            }
            // This follows the same priority and restore order as advanceHeroLevelUp: character,
            // then weapon, then skill.
            if(!enemyLevelUpWait && !enemyWeaponLevelUpWait && !enemyArmorLevelUpWait)
            {
                actionState  = savedAction;
                enemyTurnState = savedEnemyTurnState;
                if(roundEndPending)
                {
                    roundEndPending = false;
                    roundNumber++;
                    actionState = -1;
                }
                units[enemyLevelUpList[enemyLevelUpCursor]].enemyCanAct =
                       units[enemyLevelUpList[enemyLevelUpCursor]].hidden;
                enemyLevelUpCursor++;
                if(enemyLevelUpCursor == enemyLevelUpCount)
                {
                    enemyLevelUpCount    = 0;
                    enemyLevelUpCursor = 0;
                    enemyLevelUpPending    = false;
                    enemyWeaponLevelUpPending = false;
                    enemyArmorLevelUpPending= false;
                }
                if(actionState == 0)
                {
                    checkTurnEnd();
                }
            }
        }
    }

    public void drawHeroLevelUp(Graphics graphics)
    {
        if(heroLevelUpPending)
        {
            drawMessageBox(graphics, 60, "[ " +
             partyHeroes[heroLevelUpList[heroLevelUpCursor]].title + " ]等级上升");
        }
        else if(heroWeaponLevelUpPending)
        {
            drawMessageBox(graphics, 60, "[ " +
             partyHeroes[heroLevelUpList[heroLevelUpCursor]].heroWeapon.label + " ]等级上升");
        }
        else if(heroArmorLevelUpPending)
        {
            drawMessageBox(graphics, 60, "[ " +
             partyHeroes[heroLevelUpList[heroLevelUpCursor]].heroArmor.name + " ]等级上升");
        }
    }

    public void drawEnemyLevelUp(Graphics graphics)
    {
        if(enemyLevelUpPending)
        {
            drawMessageBox(graphics, 60, "[ " +
             units[enemyLevelUpList[enemyLevelUpCursor]].name + " ]等级上升");
        }
        else if(enemyWeaponLevelUpPending)
        {
            drawMessageBox(graphics, 60, "[ " +
             units[enemyLevelUpList[enemyLevelUpCursor]].enemyWeapon.label + " ]等级上升");
        }
        else if(enemyArmorLevelUpPending)
        {
            drawMessageBox(graphics, 60, "[ " +
             units[enemyLevelUpList[enemyLevelUpCursor]].enemyArmor.name + " ]等级上升");
        }
    }

    public void updateGauges()
    {
        int  i;

        // Regeneration percentages come from the cell under each unit, so targets must be
        // refreshed before any gauge grows.
        refreshTerrainRegeneration();
        for(i = 0; i < partySize; i++)
        {
            if(partyHeroes[i].unitId  > 0)
            {
                // HP regeneration is a percentage of the maximum. With maxHitPoints 200 and terrainRegen 15,
                // hitPoints gains 30, then is capped at maxHitPoints.
                partyHeroes[i].hitPoints    = (partyHeroes[i].maxHitPoints *
                           partyHeroes[i].terrainRegen / 100) +
                                    partyHeroes[i].hitPoints;

                // 恢复最大值控制
                if(partyHeroes[i].hitPoints > partyHeroes[i].maxHitPoints)
                {
                    partyHeroes[i].hitPoints = partyHeroes[i].maxHitPoints;
                }
                // Named armor and heroTroopClass 2 each add a fixed MP regeneration, capped at maxMagicPoints. Both
                // bonuses stack when both apply.
                if(partyHeroes[i].heroArmor.name == "天仙衣")
                {
                    partyHeroes[i].mp += 6;
                    if(partyHeroes[i].mp > partyHeroes[i].maxMagicPoints)
                    {
                        partyHeroes[i].mp =  partyHeroes[i].maxMagicPoints;
                    }
                }
                if((partyHeroes[i].heroArmor.name == "炎龙袍") ||
                   (partyHeroes[i].heroArmor.name == "炎龙铠"))
                {
                    partyHeroes[i].mp += 10;
                    if(partyHeroes[i].mp > partyHeroes[i].maxMagicPoints)
                    {
                        partyHeroes[i].mp =  partyHeroes[i].maxMagicPoints;
                    }
                }
                if(partyHeroes[i].heroTroopClass == 2)
                {
                    partyHeroes[i].mp += 5;
                    if(partyHeroes[i].mp > partyHeroes[i].maxMagicPoints)
                    {
                        partyHeroes[i].mp =  partyHeroes[i].maxMagicPoints;
                    }
                }
            }
        }

        for(i = 0; i < unitNum; i++)
        {
            if(units[i].enemyCode > 0)
            {
                // Enemy HP regenerates the same way: enemyMaxHitPoints * terrainRegen / 100, capped at enemyMaxHitPoints.
                units[i].enemyHitPoints += (units[i].enemyMaxHitPoints *
                                    units[i].terrainRegen / 100);
                if(units[i].enemyHitPoints > units[i].enemyMaxHitPoints)
                {
                    units[i].enemyHitPoints = units[i].enemyMaxHitPoints;
                }
                if(units[i].enemyArmor.name == "天仙衣")
                {
                    units[i].enemyMagicPoints += 6;
                    if(units[i].enemyMagicPoints > units[i].maxMp)
                    {
                        units[i].enemyMagicPoints =  units[i].maxMp;
                    }
                }
            }
        }

        for(i = 0; i < monsterNum; i++)
        {
            if(enemies[i].unitId > 0)
            {
                // monsterHitPoints is the HP here. It grows by monsterMaxHitPoints * terrainRegen / 100 and never
                // exceeds monsterMaxHitPoints.
                enemies[i].monsterHitPoints += (enemies[i].monsterMaxHitPoints *
                                  enemies[i].terrainRegen / 100);
                if(enemies[i].monsterHitPoints > enemies[i].monsterMaxHitPoints)
                {
                    enemies[i].monsterHitPoints = enemies[i].monsterMaxHitPoints;
                }
            }
        }
    }


    public void refreshTerrainRegeneration()
    {
        int i;

        for(i = 0; i < partySize; i++)
        {
            if(partyHeroes[i].unitId > 0)
            {
                // Cell rows are indexed one past the unit's gridY, and every map lookup and door
                // check here uses the same +1. gridY + 1 must therefore be a valid row of cells.
                partyHeroes[i].terrainRegen =  cells[partyHeroes[i].gridY + 1][partyHeroes[i].gridX].terrainRegenPercent;
            }
        }

        for(i = 0; i < unitNum; i++)
        {
            if(units[i].enemyCode > 0)
            {
                units[i].terrainRegen =
                                  cells[units[i].tileY + 1][units[i].tileX].terrainRegenPercent;
            }
        }

        for(i = 0; i < monsterNum; i++)
        {
            if(enemies[i].unitId > 0)
            {
                enemies[i].terrainRegen =  cells[enemies[i].tileY + 1][enemies[i].tileX].terrainRegenPercent;
            }
        }
    }

    public void checkChestTrigger()
    {
        int i;

        for(i = 0; i < chestCount; i++)
        {
            // Every flag is scanned, so when several match, the last one wins activeChestIndex. Flags
            // already marked done never trigger.
            if((partyHeroes[activeUnit].gridY + 1 == treasureChests[i].tileRow) &&
                    (partyHeroes[activeUnit].gridX == treasureChests[i].tileColumn) &&
                    !treasureChests[i].done)
            {
                activeChestIndex = i;
                actionState = 301;
                clearInput();
            }
        }
    }

    public void computeTier()
    {
        int levelsPerTier = 0;

        if(difficulty == 0)
        {
            levelsPerTier  = 13;
        }
        if(difficulty == 1)
        {
            levelsPerTier  = 16;
        }
        if(difficulty == 2)
        {
            levelsPerTier  = 22;
        }
        // With heroLevel 20, bonus 6 and difficulty 0, tier is 26 / 13 = 2, the cap. A difficulty
        // outside 0..2 leaves levelsPerTier at 0, and the division throws ArithmeticException.
        tier = (heroRoster[0].heroLevel + bonus) / levelsPerTier;
        if(tier > 2)
        {
            tier  = 2;
        }
    }

    public void grantItem(int kind, int index)
    {
        int stagesPerItemLevel = 0;

        itemKind  = kind;
        itemIndex = index;
        if(difficulty == 0)
        {
            stagesPerItemLevel  = 2;
        }
        if(difficulty == 1)
        {
            stagesPerItemLevel  = 2;
        }
        if(difficulty == 2)
        {
            stagesPerItemLevel  = 1;
        }
        if(itemKind == 0)
        {
            addItem(itemIndex);
        }
        if(itemKind == 1)
        {
            // One slot below capacity is kept unused. When the list is full, nothing is copied and
            // actionState -300 reports it. Kinds 3 and 4 copy without setting a scale.
            if(weaponCount < capacity - 1)
            {
                renderer.copyWeapon( weaponSlots[weaponCount], renderer.weapons[itemIndex]);
                // With level 7 on difficulty 0 or 1 (stagesPerItemLevel 2), weaponLevel is (6 / 2) + 1 = 4. On
                // difficulty 2, each level adds one to weaponLevel.
                weaponSlots[weaponCount].weaponLevel  = ((level-1) / stagesPerItemLevel) + 1;
                weaponSlots[weaponCount].computeTotals();
                compactWeapons();
            }
            else
            {
                actionState = -300;
            }
        }
        if(itemKind == 2)
        {
            if(armorCount < capacity - 1)
            {
                copyGear( armorInventory[armorCount], renderer.armors[itemIndex]);
                armorInventory[armorCount].armorLevel  = ((level-1) / stagesPerItemLevel) + 1;
                armorInventory[armorCount].computeTotals();
                compactArmorSlots();
            }
            else
            {
                actionState = -300;
            }
        }

        if(itemKind == 3)
        {
            if(helmetCount < capacity - 1)
            {
                copySkill(helmetInventory[helmetCount], renderer.helmets[itemIndex]);
                compactHelmetSlots();
            }
            else
            {
                actionState = -300;
            }
        }
        if(itemKind == 4)
        {
            if(accessoryCount < capacity - 1)
            {
                copySkill(accessoryInventory[accessoryCount], renderer.accessories[itemIndex]);
                compactAccessorySlots();
            }
            else
            {
                actionState = -300;
            }
        }
    }

    public void grantRandomItem()
    {
        System.out.println("ssss");
        computeTier();
        // The remainder is taken before abs, so its magnitude stays below the modulus. The result
        // is therefore 0..4 even when nextInt returns Integer.MIN_VALUE.
        itemKind = Math.abs(random.nextInt() % 5);
        itemIndex = 0;
        if(itemKind == 0)
        {
            // With tier 0..2, kind 0 draws item indices 3..11, three per tier. The other kinds
            // give weapons 26..43, armors 8..13, helmets 10..15 and accessories 15..23.
            itemIndex = Math.abs(random.nextInt() % 3) + (3 * tier) + 3;
            addItem(itemIndex);
        }
        if(itemKind == 1)
        {
            itemIndex = Math.abs(random.nextInt() % 6) + (6 * tier) + 26;
            if(weaponCount < capacity - 1)
            {
                renderer.copyWeapon( weaponSlots[weaponCount], renderer.weapons[itemIndex]);
                // grantRandomItem scales by stagesPerEquipmentLevel, while grantItem scales by the difficulty
                // pool. With level 7 and stagesPerEquipmentLevel 3, weaponLevel is (6 / 3) + 1 = 3.
                weaponSlots[weaponCount].weaponLevel  = ((level-1) / stagesPerEquipmentLevel) + 1;
                weaponSlots[weaponCount].computeTotals();
                compactWeapons();
            }
            else
            {
                actionState = -300;
            }
        }
        if(itemKind == 2)
        {
            itemIndex = Math.abs(random.nextInt() % 2) + (2 * tier) + 8;

            if(armorCount < capacity - 1)
            {
                copyGear( armorInventory[armorCount], renderer.armors[itemIndex]);
                armorInventory[armorCount].armorLevel  = ((level-1) / stagesPerEquipmentLevel) + 1;
                armorInventory[armorCount].computeTotals();
                compactArmorSlots();
            }
            else
            {
                actionState = -300;
            }
        }
        if(itemKind == 3)
        {
            itemIndex = Math.abs(random.nextInt() % 2) + (2 * tier) + 10;

            if(helmetCount < capacity - 1)
            {
                copySkill(helmetInventory[helmetCount], renderer.helmets[itemIndex]);
                compactHelmetSlots();
            }
            else
            {
                actionState = -300;
            }
        }
        if(itemKind == 4)
        {
            itemIndex = Math.abs(random.nextInt() % 3) + (3 * tier) + 15;

            if(accessoryCount < capacity - 1)
            {
                copySkill(accessoryInventory[accessoryCount], renderer.accessories[itemIndex]);
                compactAccessorySlots();
            }
            else
            {
                actionState = -300;
            }
        }
        System.out.println("ssss" +actionState );
    }

    public void drawDialogBox(Graphics graphics)
    {
        // The box is 160 wide and centred, (240 - 160) / 2 = 40, and six text lines tall. The text
        // sits at x 46.
        renderer.fillPanel( graphics,
                           (screenWidth - 160) / 2 , 97,
                           160, lineHeight * 6);
        renderer.drawFrame( graphics,
                           (screenWidth - 160) / 2 , 97,
                           160, lineHeight * 6);
        graphics.setColor(255, 219, 162);
        graphics.drawString(speakerName + ":",
                             (screenWidth - 140) / 2 - 4, 100, 20);
        drawTextLines( graphics,
                          (screenWidth - 140) / 2 - 4,
                           100 + lineHeight);
    }

   /**
    * Advances everything by one step. Each call counts as one frame for stateTimer and
    * waitTimer, so a wait of 30 means 30 calls. gameState selects the screen, and dialogCode or
    * actionState the sub-state within it.
    */
   public void update()
    {
        if (gameState == 4)
        {
            ++stateTimer;

            // The text is set again on every frame of this state. Levels 22 and 23 are the two
            // values startNextStage can leave when it takes the ending.
            if (level == 22)
            {
                setText(stageScript.endingText, 186);
            }

            if (level == 23)
            {
                setText(stageScript.dreamEpilogue, 186);
            }

            // When firePressed is 1, the wait ends at frame 41 instead of exactly 100.
            if ((stateTimer == 100) || ((stateTimer > 40) && (firePressed == 1)))
            {
                gameState = 5;
                stateTimer = 0;
            }
        }

        // This is not an else-if. When state 4 hands over above, this block runs in the same call,
        // so stateTimer is already 1 after that frame.
        if (gameState == 5)
        {
            ++stateTimer;

            // When firePressed is 1, this wait ends at frame 21 instead of 60.
            if ((stateTimer == 60) || ((stateTimer > 20) && (firePressed == 1)))
            {
                nextScreenMode = MODE_MAIN_MENU;
                transitionStage = 3;
                stateTimer = 0;
                paused = false;
                gameThread.controlMusic(2);
            }
        }

        if (gameState == 2)
        {
            // With softLeftFlag set, the menu pauses and keeps gameState in savedGameState. The
            // resets and confirmSelection below still run in this same call.
            if (dialogCode == 0)
            {
                if (softLeftFlag == 1)
                {
                    nextScreenMode = MODE_MAIN_MENU;
                    transitionStage = 3;
                    savedGameState = gameState;
                    gameThread.controlMusic(2);
                    paused = true;
                }

                gridColumn = 0;
                gridRow = 0;
                rosterPage = 1;		
                moveCommandCursor();
                confirmSelection();
            }
            else if (dialogCode == 1)
            {
                if (cancelPressed == 1)
                {
                    dialogCode = 0;
                }

                cycleListCursorVertically(0, 1);

                // listCursor is the highlighted row; it is reset to 0 after a choice here.
                if (firePressed == 1)
                {
                    if (listCursor == 0)
                    {
                        dialogCode = 10;
                        pageIndex = 1;
                        rowCursor = 1;
                    }

                    if (listCursor == 1)
                    {
                        dialogCode = 12;
                        pageIndex = 1;
                        rowCursor = 1;
                    }

                    listCursor = 0;
                }
            }
            else if (dialogCode == 2)
            {
                if (cancelPressed == 1)
                {
                    dialogCode = 0;
                }

                cycleListCursorVertically(0, 2);

                // Unlike dialogCode 1, listCursor is left as it is after this choice.
                if (firePressed == 1)
                {
                    pageIndex = 1;

                    if (listCursor == 0)
                    {
                        dialogCode = 11;
                        rowCursor = 1;
                    }

                    if (listCursor == 1)
                    {
                        dialogCode = 1001;
                        rowCursor = 1;
                    }

                    if (listCursor == 2)
                    {
                        dialogCode = 1011;
                        rowCursor = 1;
                    }
                }
            }
            else if (dialogCode == 3)
            {
                if (noticeShown)
                {
                    tickFlash();
                }

                if (cancelPressed == 1)
                {
                    dialogCode = 0;
                }

                moveRosterCursor();
                selectRosterHero(30000);

                if (firePressed == 1)
                {
                    noticeShown = true;
                }
            }
            else if (dialogCode == 4)
            {
                // Index 0 is skipped; only heroRoster 1 to maxUnits - 1 (1 to 15) get selected cleared.
                for (int idx = 1; idx < maxUnits; idx++)
                {
                    heroRoster[idx].selected = false;
                }

                resetRequiredHeroes();
                // Both 4 and 5 set level to stageId before opening the stage screen; 4 leads to
                // 3000 and 5 leads to 2000.
                dialogCode = 3000;
                level = stageId;
            }
            else if (dialogCode == 5)
            {
                for (int idx = 1; idx < maxUnits; idx++)
                {
                    heroRoster[idx].selected = false;
                }

                markRequiredHeroes();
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
                handleListSelection(1000, 1, 1, 4, shopWeaponCount);
            }
            else if (dialogCode == 11)
            {
                tickFlash();
                selectMenuEntry(0, 4, 1);
                handleListSelection(11, 2, 1, 4, weaponCount);
            }
            else if (dialogCode == 12)
            {
                tickFlash();
                selectMenuEntry(0, 4, 2);
                handleListSelection(1002, 1, 1, 4, weaponCount);
            }
            else if (dialogCode == 20)
            {
                tickFlash();
                selectMenuEntry(0, 4, 0);
                handleListSelection(1000, 1, 1, 4, shopArmorCount);
            }
            else if (dialogCode == 21)
            {
                tickFlash();
                selectMenuEntry(0, 4, 1);
                handleListSelection(21, 2, 1, 4, armorCount);
            }
            else if (dialogCode == 22)
            {
                tickFlash();
                selectMenuEntry(0, 4, 2);
                handleListSelection(1002, 1, 1, 4, armorCount);
            }
            else if (dialogCode == 30)
            {
                tickFlash();
                selectMenuEntry(0, 4, 0);
                handleListSelection(1000, 1, 1, 4, shopHelmetCount);
            }
            else if (dialogCode == 31)
            {
                tickFlash();
                selectMenuEntry(0, 4, 1);
                handleListSelection(31, 2, 1, 4, helmetCount);
            }
            else if (dialogCode == 32)
            {
                tickFlash();
                selectMenuEntry(0, 4, 2);
                handleListSelection(1002, 1, 1, 4, helmetCount);
            }
            else if (dialogCode == 40)
            {
                tickFlash();
                selectMenuEntry(0, 4, 0);
                handleListSelection(1000, 1, 1, 4, shopAccessoryCount);
            }
            else if (dialogCode == 41)
            {
                tickFlash();
                selectMenuEntry(0, 4, 1);
                handleListSelection(41, 2, 1, 4, accessoryCount);
            }
            else if (dialogCode == 42)
            {
                tickFlash();
                selectMenuEntry(0, 4, 2);
                handleListSelection(1002, 1, 1, 4, accessoryCount);
            }
            else if (dialogCode == 50)
            {
                tickFlash();
                selectMenuEntry(0, 4, 0);
                handleListSelection(1000, 1, 1, 4, shopItemCount);
            }
            else if (dialogCode == 51)
            {
                tickFlash();
                selectMenuEntry(0, 4, 1);
                handleListSelection(51, 2, 1, 4, bagCount);
            }
            else if (dialogCode == 52)
            {
                tickFlash();
                selectMenuEntry(0, 4, 2);
                handleListSelection(1002, 1, 1, 4, bagCount);
            }
            else if (dialogCode == 60)
            {
                if (noticeShown)
                {
                    tickFlash();
                }

                if (cancelPressed == 1)
                {
                    dialogCode = 0;
                }

                moveRosterCursor();
                selectRosterHero(600);

                if (firePressed == 1)
                {
                    computeHeroStats(heroRoster, detailIndex);
                }
            }
            else if (dialogCode == 100)
            {
                // 100 to 400 lead on to the buy confirm. Cancel drops back to the top shop menu on
                // its first row.
                if (cancelPressed == 1)
                {
                    dialogCode = 1;
                    listCursor = 0;
                }

                if (firePressed == 1)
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

                if (firePressed == 1)
                {
                    dialogCode = 1002;
                }
            }
            else if (dialogCode == 200)
            {
                if (cancelPressed == 1)
                {
                    dialogCode = 1;
                    listCursor = 0;
                }

                if (firePressed == 1)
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

                if (firePressed == 1)
                {
                    dialogCode = 1002;
                }
            }
            else if (dialogCode == 300)
            {
                if (cancelPressed == 1)
                {
                    dialogCode = 1;
                    listCursor = 0;
                }

                if (firePressed == 1)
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

                if (firePressed == 1)
                {
                    dialogCode = 1002;
                }
            }
            else if (dialogCode == 400)
            {
                if (cancelPressed == 1)
                {
                    dialogCode = 1;
                    listCursor = 0;
                }

                if (firePressed == 1)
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

                if (firePressed == 1)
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
                // until firePressed is 1, so the value set on entering the dialog is the default.
                if (leftPressed == 1)
                {
                    confirmChoice = 0; //yes
                }

                if (rightPressed == 1)
                {
                    confirmChoice = 1; //no
                }

                if (firePressed == 1)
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
                            if (weaponCount >= (capacity - 1))
                            {
                                dialogCode = 1033;
                            }
                            else
                            {
                                // The price may equal funds; that leaves 0. A refusal shows code
                                // 101000, which lasts 10 frames counted by the waitTimer reset
                                // here.
                                if (renderer.weapons[activeItemIndex].weaponPrice > funds)
                                {
                                    dialogCode = 101000;
                                    waitTimer = 0;
                                }
                                else
                                {		
                                    renderer.copyWeapon(weaponSlots[weaponCount], renderer.weapons[activeItemIndex]);
                                    // Bought gear scales with the stage level in steps of stagesPerEquipmentLevel.
                                    // With stagesPerEquipmentLevel 3, levels 1-3 give 1, 4-6 give 2, and level 22
                                    // gives (22 - 1) / 3 + 1 = 8. weaponLevel is assigned before
                                    // computeTotals is called.
                                    weaponSlots[weaponCount].weaponLevel = ((level - 1) / stagesPerEquipmentLevel) + 1;

                                    weaponSlots[weaponCount].computeTotals();
                                    funds -= renderer.weapons[activeItemIndex].weaponPrice;									
                                    // The price is read from the shop entry, not the copied slot.
                                    // Compaction runs last, after the slot at weaponCount has been
                                    // filled.
                                    compactWeapons();
                                    noticeShown = true;
                                }
                            }
                        }

                        if (dialogCode == 20)
                        {
                            if (armorCount >= (capacity - 1))
                            {
                                dialogCode = 1033;
                            }
                            else
                            {
                                if (renderer.armors[activeItemIndex].armorPrice > funds)
                                {
                                    dialogCode = 101000;
                                    waitTimer = 0;
                                }
                                else
                                {
                                    copyGear(armorInventory[armorCount], renderer.armors[activeItemIndex]);
                                    armorInventory[armorCount].armorLevel = ((level - 1) / stagesPerEquipmentLevel) + 1;
                                    armorInventory[armorCount].computeTotals();
                                    funds -= renderer.armors[activeItemIndex].armorPrice;
                                    compactArmorSlots();
                                    noticeShown = true;
                                }
                            }
                        }

                        if (dialogCode == 30)
                        {
                            if (helmetCount >= (capacity - 1))
                            {
                                dialogCode = 1033;
                            }
                            else
                            {
                                if (renderer.helmets[activeItemIndex].shopPrice > funds)
                                {
                                    dialogCode = 101000;
                                    waitTimer = 0;
                                }
                                else
                                {
                                    // The dialog 30 and 40 categories get no level-based scale and
                                    // no computeTotals call, unlike the dialog 10 and 20 ones.
                                    copySkill(helmetInventory[helmetCount], renderer.helmets[activeItemIndex]);
                                    funds -= renderer.helmets[activeItemIndex].shopPrice;
                                    compactHelmetSlots();
                                    noticeShown = true;
                                }
                            }
                        }

                        if (dialogCode == 40)
                        {
                            if (accessoryCount >= (capacity - 1))
                            {
                                dialogCode = 1033;
                            }
                            else
                            {
                                if (renderer.accessories[activeItemIndex].shopPrice > funds)
                                {
                                    dialogCode = 101000;
                                    waitTimer = 0;
                                }
                                else
                                {
                                    copySkill(accessoryInventory[accessoryCount], renderer.accessories[activeItemIndex]);
                                    funds -= renderer.accessories[activeItemIndex].shopPrice;
                                    compactAccessorySlots();
                                    noticeShown = true;
                                }
                            }
                        }

                        if (dialogCode == 50) 
                        {
                            // bagItems is read at the same index as the shop entry in itemCatalog. A stockCount
                            // of 99 blocks the purchase as full.
                            if (bagItems[activeItemIndex].stockCount == 99)
                            {
                                dialogCode = 1033;
                            }
                            else
                            {
                                if (itemCatalog[activeItemIndex].buyPrice > funds)
                                {
                                    dialogCode = 101000;
                                    waitTimer = 0;
                                }
                                else
                                {
                                    addItem(activeItemIndex);
                                    funds -= itemCatalog[activeItemIndex].buyPrice;
                                    noticeShown = true;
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

                if (firePressed == 1)
                {
                    dialogCode = 60;
                }
            }
            else if (dialogCode == 1001)
            {
                if (noticeShown)
                {
                    tickFlash();
                }

                if (cancelPressed == 1)
                {
                    dialogCode = 2;
                }

                moveRosterCursor();
                selectRosterHero(1100);

                if (firePressed == 1)
                {
                    noticeShown = true;
                }
            }
            else if (dialogCode == 1011)
            {
                if (noticeShown)
                {
                    tickFlash();
                }

                if (cancelPressed == 1)
                {
                    dialogCode = 2;
                }

                moveRosterCursor();
                selectRosterHero(1012);

                if (firePressed == 1)
                {
                    noticeShown = true;
                }
            }
            else if (dialogCode == 1012)
            {
                if (noticeShown)
                {
                    tickFlash();
                }

                if (cancelPressed == 1)
                {
                    dialogCode = 1011;
                }

                cycleMenuIndex(1, 4);

                if (firePressed == 1)
                {
                    // A row opens its confirm only when that slot does not hold the "未装备" label;
                    // an empty row does nothing.
                    if((rowCursor == 1) && (heroRoster[detailIndex].heroWeapon.label != "未装备"))
                    {
                        dialogCode = 1113;
                    }

                    if((rowCursor == 2) && (heroRoster[detailIndex].heroArmor.name != "未装备"))
                    {
                        dialogCode = 1213;
                    }

                    if((rowCursor == 3) && (heroRoster[detailIndex].heroHelmet.name != "未装备"))
                    {
                        dialogCode = 1313;
                    }

                    if((rowCursor == 4) && (heroRoster[detailIndex].heroAccessory.name != "未装备"))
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

                if (firePressed == 1)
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

                if (rightPressed == 1)
                {
                    confirmChoice = 1; //no
                }

                if (firePressed == 1)
                {
                    if (confirmChoice == 0) //yes
                    {
                        // Unequipping needs room in the inventory. At capacity - 1 (20) held
                        // items, code 1022 shows for 30 frames.
                        if (weaponCount >= (capacity - 1))
                        {
                            dialogCode = 1022;
                        }
                        else
                        {
                            // The count is raised first and the item copied into count - 1, the
                            // first free slot. The hero's slot is reset only after the copy.
                            weaponCount++;									
                            renderer.copyWeapon(weaponSlots[weaponCount - 1], heroRoster[detailIndex].heroWeapon);
                            heroRoster[detailIndex].heroWeapon.reset();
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

                if (firePressed == 1)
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

                if (rightPressed == 1)
                {
                    confirmChoice = 1; //no
                }

                if (firePressed == 1)
                {
                    if (confirmChoice == 0) //yes
                    {
                        if (armorCount >= (capacity - 1))
                        {
                            dialogCode = 1022;
                        }
                        else
                        {
                            armorCount++;
                            copyGear(armorInventory[armorCount - 1], heroRoster[detailIndex].heroArmor);
                            heroRoster[detailIndex].heroArmor.reset();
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

                if (firePressed == 1)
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

                if (rightPressed == 1)
                {
                    confirmChoice = 1; //no
                }

                if (firePressed == 1)
                {
                    if (confirmChoice == 0) //yes
                    {
                        if (helmetCount >= (capacity - 1))
                        {
                            dialogCode = 1022;
                        }
                        else
                        {
                            helmetCount++;
                            copySkill(helmetInventory[helmetCount - 1], heroRoster[detailIndex].heroHelmet);
                            heroRoster[detailIndex].heroHelmet.reset();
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

                if (firePressed == 1)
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

                if (rightPressed == 1)
                {
                    confirmChoice = 1; //no
                }

                if (firePressed == 1)
                {
                    if (confirmChoice == 0) //yes
                    {
                        if (accessoryCount >= (capacity - 1))
                        {
                            dialogCode = 1022;
                        }
                        else
                        {
                            accessoryCount++;
                            copySkill(accessoryInventory[accessoryCount - 1], heroRoster[detailIndex].heroAccessory);
                            heroRoster[detailIndex].heroAccessory.reset();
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

                if (rightPressed == 1)
                {
                    confirmChoice = 1; //no
                }

                if (firePressed == 1)
                {
                    if (confirmChoice == 0) //yes
                    {
                        dialogCode = previousMode;

                        if (dialogCode == 12)
                        {
                            // A sale refunds half the stored price, rounded down by integer
                            // division. A price of 75 returns 37, and a price of 1 returns 0.
                            funds += weaponSlots[activeItemIndex].weaponPrice / 2;
                            weaponSlots[activeItemIndex].reset();
                            compactWeapons();
                        }

                        if (dialogCode == 22)
                        {
                            funds += (armorInventory[activeItemIndex].armorPrice / 2);
                            armorInventory[activeItemIndex].reset();
                            compactArmorSlots();
                        }

                        if (dialogCode == 32)
                        {
                            funds += helmetInventory[activeItemIndex].shopPrice / 2;
                            helmetInventory[activeItemIndex].reset();
                            compactHelmetSlots();
                        }

                        if (dialogCode == 42)
                        {
                            funds += accessoryInventory[activeItemIndex].shopPrice / 2;
                            accessoryInventory[activeItemIndex].reset();
                            compactAccessorySlots();
                        }

                        if (dialogCode == 52)
                        {
                            funds += bagItems[activeItemIndex].buyPrice / 2;
                            // Bag entries are stacks. One unit is sold per confirm, and the entry
                            // is compacted away only when its count reaches 0.
                            bagItems[activeItemIndex].stockCount--;

                            if (bagItems[activeItemIndex].stockCount == 0)
                            {
                                compactBag();
                            }
                        }

                        noticeShown = true; 
                    }

                    if (confirmChoice == 1)
                    {
                        dialogCode = previousMode;
                    }
                }
            }
            else if (dialogCode == 1100)
            {
                if (noticeShown)
                {
                    tickFlash();
                }

                if (cancelPressed == 1)
                {
                    dialogCode = 1001;
                }

                cycleMenuIndex(1, 4);

                if (firePressed == 1)
                {
                    selectWeaponSlot(1, 1111, 1111);
                    selectArmorSlot(2, 2111, 2111);
                    selectHelmetSlot(3, 3111, 3111);
                    selectAccessorySlot(4, 4111, 4111);

                    // Each scan stops at the first placeholder entry. Items after a gap are never
                    // visited, so every category has to stay packed from index 0. That is why each
                    // buy and sell above ends in a compact call, and unequipping appends at the
                    // count.
                    for (int idx = 0; ((idx < capacity) && (weaponSlots[idx].label != "未装备")); idx++)
                    {
                        refreshWeaponUsable(idx, heroRoster[detailIndex].heroTroopClass, heroRoster[detailIndex].unitId);
                    }

                    for (int idx = 0; ((idx < capacity) && (armorInventory[idx].name != "未装备")); idx++)
                    {
                        refreshArmorUsable(idx, heroRoster[detailIndex].heroTroopClass, heroRoster[detailIndex].unitId);
                    }

                    for (int idx = 0; ((idx < capacity) && (helmetInventory[idx].name != "未装备")); idx++)
                    {
                        refreshHelmetUsable(idx, heroRoster[detailIndex].heroTroopClass, heroRoster[detailIndex].unitId);
                    }

                    for (int idx = 0; ((idx < capacity) && (accessoryInventory[idx].name != "未装备")); idx++)
                    {
                        refreshAccessoryUsable(idx, heroRoster[detailIndex].heroTroopClass, heroRoster[detailIndex].unitId);
                    }

                    rowCursor = 0;
                    pageIndex = 1;
                }
            }
            else if (dialogCode == 1111)
            {
                // x111 picks from the list, bounded by that category's held count, and x1111
                // applies the choice. Both return to 1100.
                pickEquipmentFromList(11111, 1100, weaponCount);
            }
            else if (dialogCode == 11111)
            {
                confirmEquipSwap(1100, 1100);
            }
            else if (dialogCode == 2110)
            {
                handleFireOrCancel(1100, 2111);
            }
            else if (dialogCode == 2111)
            {
                pickEquipmentFromList(21111, 1100, armorCount);
            }
            else if (dialogCode == 21111)
            {
                confirmEquipSwap(1100, 1100);
            }
            else if (dialogCode == 3110)
            {
                handleFireOrCancel(1100, 3111);
            }
           else if (dialogCode == 3111)
            {
                pickEquipmentFromList(31111, 1100, helmetCount);
            }
            else if (dialogCode == 31111)
            {
                confirmEquipSwap(1100, 1100);
            }
            else if (dialogCode == 4110)
            {
                handleFireOrCancel(1100, 4111);
            }
            else if (dialogCode == 4111)
            {
                pickEquipmentFromList(41111, 1100, accessoryCount);
            }
            else if (dialogCode == 41111)
            {
                confirmEquipSwap(1100, 1100);
            }
            else if (dialogCode == 2000)
            {
                // softRightFlag closes this screen. Soft-left asks about saving first, and
                // savedAction remembers whether 2000 or 3000 asked.
                if (softRightFlag == 1)
                {
                    dialogCode = 0;
                }

                if (softLeftFlag == 1)
                {
                    savedAction = dialogCode;
                    dialogCode = 9200;
                    confirmChoice = 0;
                }

                moveRosterCursor();
                toggleHero();
            }
            else if (dialogCode == 9200)
            {
                if (leftPressed == 1)
                {
                    confirmChoice = 0; //yes
                }

                if (rightPressed == 1)
                {
                    confirmChoice = 1; //no
                }

                if (firePressed == 1)
                {
                    if (confirmChoice == 0) //yes
                    {
                        dialogCode = 9201;
                        noticeShown = false;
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
                            // sets roundLimit to 30. The save paths below pick stageId the same way
                            // but leave roundLimit as it is.
                            if (stageId >= 100)
                            {
                                roundLimit = 30;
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

                cycleListCursorVertically(0, 2);

                // Either confirm or the soft-left key takes the highlighted slot, 0 to 2. selectedSaveSlot
                // records it before anything is written.
                if (firePressed == 1 || softLeftFlag == 1)
                {	
                    confirmChoice = 0; 
                    selectedSaveSlot = listCursor;

                    // an occupied slot asks before it is overwritten
                    if ((listCursor == 0) && hasRecordA
                       || ((listCursor == 1) && hasRecordB) 
                       || ((listCursor == 2) && hasRecordC))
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

                if (rightPressed == 1)
                {
                    confirmChoice = 1; //no
                }

                if (firePressed == 1)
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
                if (softRightFlag == 1)
                {
                    dialogCode = 0;
                }

                if (softLeftFlag == 1)
                {
                    savedAction = dialogCode;
                    // 3000 also stores the current stageId in readyStage. startNextStage copies it
                    // back into stageId when a bonus stage (100 or above) ends.
                    readyStage = stageId;
                    dialogCode = 9200;
                    confirmChoice = 0;
                }

                moveRosterCursor();
                toggleHero();
            }
            else if (dialogCode == 10000)
            {
                if (cancelPressed == 1)
                {
                    dialogCode = 0;
                }

                cycleListCursorVertically(0, 4);

                if (firePressed == 1)
                {
                    pageIndex = 1;

                    if (listCursor == 0)
                    {
                        dialogCode = 11;
                        rowCursor = 0;
                    }

                    if (listCursor == 1)
                    {
                        dialogCode = 21;
                        rowCursor = 0;
                    }

                    if (listCursor == 2)
                    {
                        dialogCode = 31;
                        rowCursor = 0;
                    }

                    if (listCursor == 3)
                    {
                        dialogCode = 41;
                        rowCursor = 0;
                    }

                    if (listCursor == 4)
                    {
                        dialogCode = 51;
                        rowCursor = 0;
                    }
                }
            }
            else if (dialogCode == 20000)
            {
            }
            else if (dialogCode == 30000) //upgrade
            {
                if (noticeShown)
                {
                    tickFlash();
                }

                if (cancelPressed == 1)
                {
                    dialogCode = 3;
                }

                cycleMenuIndex(1, 4);

                if (firePressed == 1)
                {
                    if (rowCursor == 1)
                    {
                        if (heroRoster[detailIndex].heroWeapon.label != "未装备")
                        {
                            // funds at or above refinePrice (5000) opens the confirm, and the upgrade
                            // charges exactly that amount. Anything less shows the 100000 message.
                            if (funds >= refinePrice) 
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

                    if (rowCursor == 2)
                    {
                        if (heroRoster[detailIndex].heroArmor.name != "未装备")
                        {
                            if (funds >= refinePrice)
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

                    if (rowCursor == 3)
                    {
                        // Rows 3 and 4 always go to the 100001 message. Only the first two
                        // equipment rows can be upgraded here.
                        dialogCode = 100001;
                    }

                    if (rowCursor == 4)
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

                if (firePressed == 1)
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

                if (firePressed == 1)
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

                if (rightPressed == 1)
                {
                    confirmChoice = 1; //no
                }

                if (firePressed == 1)
                {
                    if (confirmChoice == 0) //yes
                    {
                        // An upgrade is allowed only while weaponRefineLevel is at most 3, so it stops at 4.
                        // At weaponRefineLevel 4, code 31013 is shown instead and nothing is charged.
                        if (heroRoster[detailIndex].heroWeapon.weaponRefineLevel <= 3)
                        {
                            funds -= refinePrice;
                            heroRoster[detailIndex].heroWeapon.weaponRefineLevel++;
                            dialogCode = 30013;
                            noticeShown = true;
                            heroRoster[detailIndex].heroWeapon.computeTotals();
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

                if (rightPressed == 1)
                {
                    confirmChoice = 1; //no
                }

                if (firePressed == 1)
                {
                    if (confirmChoice == 0) //yes
                    {
                        if (heroRoster[detailIndex].heroArmor.armorRefineLevel <= 3)
                        {
                            funds -= refinePrice;
                            heroRoster[detailIndex].heroArmor.armorRefineLevel++;
                            dialogCode = 30013;
                            noticeShown = true;
                            heroRoster[detailIndex].heroArmor.computeTotals();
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
                stateTimer++;

                if (stateTimer == 10)
                {
                    dialogCode = 30000;
                    stateTimer = 0;
                }
            }
             else if ((dialogCode == 100000) || (dialogCode == 100001)) 
            {
                // These messages count with waitTimer instead of stateTimer. After 10 frames
                // they return to 30000 with noticeShown set.
                waitTimer++;

                if (waitTimer == 10)
                {
                    waitTimer = 0;
                    dialogCode = 30000;
                    noticeShown = true;
                }
            }
            else if (dialogCode == 101000) 
            {
                waitTimer++;

                if (waitTimer == 10)
                {
                    waitTimer = 0;
                    dialogCode = previousMode;
                }
            }
             else if (dialogCode == 1022) //capacity reached
            {
                // 1022 always returns to the unequip menu 1012. 1033 returns to previousMode, the
                // list the purchase came from.
                stateTimer++;

                if (stateTimer == 30)
                {
                    stateTimer = 0;
                    dialogCode = 1012;
                }
            }
            else if (dialogCode == 1033) //capacity reached
            {
                stateTimer++;

                if (stateTimer == 30)
                {
                    dialogCode = previousMode;
                    stateTimer = 0;
                }
            }
        }

        if (gameState == 1)
        {
            // Defeat is checked only in the idle states: -1, 0, or 101 once enemyTurnState is 0.
            if((actionState == -1) || (actionState == 0) || ((actionState == 101) && (enemyTurnState == 0)))
            {
                checkDefeat();
            }

            if (actionState == -11)
            {
                setMonsterTarget(8, 5);
            }

            if (actionState == -12)
            {
                moveCursorTowards(8, 5);

                // Reaching (8, 5) moves to -13, and that block below runs in this same call.
                if ((cursorCol == 8) && (cursorRow == 5)) 
                {
                    actionState = -13;
                }
            }

            if (actionState == -13)
            {
                finishAnimation(9, 5);
            }

            if (actionState == -14)
            {
                ++stateTimer;
                
                // shake the focused enemy back and forth
                if (stateTimer % 10 < 5)
                {
                    enemies[splitMonsterIndex].shakePixelX += 4;
                }
                else if (stateTimer % 10 >= 5)
                {
                    enemies[splitMonsterIndex].shakePixelX -= 4;
                } 

                // stateTimer counts 1 to 30 in this state. Starting from 0, that is 15 steps of
                // +4 and 15 of -4, so shakePixelX ends where it started.
                if (stateTimer == 30)
                {
                    stateTimer = 0;
                    actionState = 0;
                    checkTurnEnd();
                }
            }

            if (actionState == -10)
            {
                // The camera targets the row below the spawn point (spawnRows + 1). The spawn happens
                // only once the cursor has arrived there.
                moveCursorTowards(spawnCols[spawnIndex], (spawnRows[spawnIndex] + 1));

                if ((cursorCol == spawnCols[spawnIndex]) && (cursorRow == (spawnRows[spawnIndex] + 1)))
                {	
                    // The enemy type depends on stageId, and on stage 14 also on the spawn index.
                    // On other stages no spawnEnemyUnit call is made, but the slot is still
                    // initialized and placed.
                    if (stageId == 101)
                    {
                        spawnEnemyUnit(25, spawnIndex, unitNum); 					
                    }

                    if (stageId == 3)
                    {
                        spawnEnemyUnit(130, spawnIndex, unitNum);
                    }

                    if (stageId == 10)
                    {
                        spawnEnemyUnit(130, spawnIndex, unitNum);
                    }

                    if (stageId == 14)
                    {
                        if (spawnIndex == 0)
                        {
                            spawnEnemyUnit(132, spawnIndex, unitNum); 
                        }

                        if (spawnIndex == 1)
                        {
                            spawnEnemyUnit(133, spawnIndex, unitNum);
                        }

                        if (spawnIndex == 2)
                        {
                            spawnEnemyUnit(134, spawnIndex, unitNum);
                        }
                    }
                    
                    // These steps all use slot unitNum, so the count is raised only after the
                    // last one. spawnIndex indexes spawnCols and spawnRows, which hold 10 entries each, so a
                    // wave has at most 10 spawns.
                    initUnitStats(unitNum);
                    equipEnemyUnitByCode(unitNum);
                    initEnemyUnitLevel(unitNum);
                    unitNum++;
                    spawnIndex++;
                }

                // This runs on every frame, not only after a spawn. When the wave is done, the
                // script returns to 0, and the idle block further down runs in this same call.
                if (spawnIndex == spawnCount)
                {
                    actionState = 0;
                    checkTurnEnd();
                }
            }

            if (actionState == -6) 
            {
                stateTimer++;

                if (stateTimer == 30)
                {
                    paused = false;
                    gameThread.controlMusic(2);
                    nextScreenMode = MODE_MAIN_MENU;
                    transitionStage = 3;
                }
            }
            else if ((actionState == 0) && (activeEnemyRangeShown == 0) && (activeMonsterRangeShown == 0) && (keyNinePressed == 1))
            {
                // The save/load menu opens only from idle with activeEnemyRangeShown and activeMonsterRangeShown both 0. This
                // branch is the else of the -6 check.
                listCursor = 0;
                actionState = 9999; 
            }

            if (actionState == 0)
            {
            	// The idle state and actionCode are recorded before a level-up animation may
            	// replace them.
            	savedAction = actionState;
            	savedActionCode = actionCode;
                                                    
                // heroLevelUpCursor walks heroLevelUpList, and heroLevelUpQueued marks a hero still waiting. A
                // hero that is not dead starts the 80000 animation, with its previous canAct
                // value kept in ghost. A dead one is skipped, and its flags are cleared.
                if(partyHeroes[heroLevelUpList[heroLevelUpCursor]].heroLevelUpQueued)
                {                    
                    if (!partyHeroes[heroLevelUpList[heroLevelUpCursor]].dead)
                    {
                        partyHeroes[heroLevelUpList[heroLevelUpCursor]].heroLevelUpQueued = false; 
                        partyHeroes[heroLevelUpList[heroLevelUpCursor]].ghost = partyHeroes[heroLevelUpList[heroLevelUpCursor]].canAct;
                        partyHeroes[heroLevelUpList[heroLevelUpCursor]].canAct = true;
                        actionState = 80000;
                        actionCode = 0;
                    }
                    else
                    {
                        partyHeroes[heroLevelUpList[heroLevelUpCursor]].heroLevelUpQueued = false;
                        heroLevelUpPending = false;
                        heroArmorLevelUpPending = false;
                        heroWeaponLevelUpPending = false;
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
                // heroLevelUpCount is 0. The unitNum check guards the units lookup.
                if((heroLevelUpCount == 0) && (unitNum > 0))
                {
                    // The enemy side mirrors the hero side. enemyLevelUpQueued marks an enemy waiting, and
                    // enemyDefeated means skip it. Otherwise enemyCanAct is forced true, its old value is kept
                    // in hidden, and 80001 starts.
                    if(units[enemyLevelUpList[enemyLevelUpCursor]].enemyLevelUpQueued)
                    {
                        if(!units[enemyLevelUpList[enemyLevelUpCursor]].enemyDefeated)
                        {
                            units[enemyLevelUpList[enemyLevelUpCursor]].enemyLevelUpQueued = false;
                            actionCode = 0;
                            units[enemyLevelUpList[enemyLevelUpCursor]].hidden = units[enemyLevelUpList[enemyLevelUpCursor]].enemyCanAct;
                            units[enemyLevelUpList[enemyLevelUpCursor]].enemyCanAct = true;
                            actionState = 80001;
                        }
                        else
                        {
                            units[enemyLevelUpList[enemyLevelUpCursor]].enemyLevelUpQueued = false;
                            enemyLevelUpPending = false;
                            enemyArmorLevelUpPending = false;
                            enemyWeaponLevelUpPending = false;
                            enemyLevelUpCursor++;
                            
                            if(enemyLevelUpCursor == enemyLevelUpCount)
                            {
                                enemyLevelUpCount = 0;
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
            // enemyLevelUpCount is 0. enemyTurnState is recorded too.
            if ((actionState == 101) && (enemyTurnState == 0))
            {
            	savedAction = actionState;
            	savedActionCode = actionCode;
            	savedEnemyTurnState = enemyTurnState;
                                
                if((unitNum > 0) && units[enemyLevelUpList[enemyLevelUpCursor]].enemyLevelUpQueued)
                {
                    if(!units[enemyLevelUpList[enemyLevelUpCursor]].enemyDefeated)
                    {
                        units[enemyLevelUpList[enemyLevelUpCursor]].hidden = units[enemyLevelUpList[enemyLevelUpCursor]].enemyCanAct;
                        units[enemyLevelUpList[enemyLevelUpCursor]].enemyCanAct = true; 
                        units[enemyLevelUpList[enemyLevelUpCursor]].enemyLevelUpQueued = false;
                        actionCode = 0;
                        actionState = 80001;
                    }
                    else
                    {
                        units[enemyLevelUpList[enemyLevelUpCursor]].enemyLevelUpQueued = false;
                        enemyLevelUpPending = false;
                        enemyArmorLevelUpPending = false;
                        enemyWeaponLevelUpPending = false;
                        enemyLevelUpCursor++;
                        
                        if(enemyLevelUpCursor == enemyLevelUpCount)
                        {
                            enemyLevelUpCount = 0;
                        }
                    }
                }	
                else
                {
                    enemyLevelUpCursor = 0;
                }

                if(enemyLevelUpCount == 0)
                {
                    if(partyHeroes[heroLevelUpList[heroLevelUpCursor]].heroLevelUpQueued)
                    {
                        if (!partyHeroes[heroLevelUpList[heroLevelUpCursor]].dead)
                        {
                            partyHeroes[heroLevelUpList[heroLevelUpCursor]].heroLevelUpQueued = false;
                            partyHeroes[heroLevelUpList[heroLevelUpCursor]].ghost = partyHeroes[heroLevelUpList[heroLevelUpCursor]].canAct;
                            partyHeroes[heroLevelUpList[heroLevelUpCursor]].canAct = true;
                            actionState = 80000;
                            actionCode = 0;	
                        }
                        else
                        {
                            partyHeroes[heroLevelUpList[heroLevelUpCursor]].heroLevelUpQueued = false;
                            heroLevelUpCursor++;

                            if(heroLevelUpCursor == heroLevelUpCount)
                            {
                                heroLevelUpCount = 0;
                            }

                            heroLevelUpPending = false;
                            heroArmorLevelUpPending = false;
                            heroWeaponLevelUpPending = false;
                        }
                    }
                    else
                    {
                        heroLevelUpCursor = 0;
                    }
                }
            }
            else if((actionState == 80000) || (actionState == 80001))
            {
                processLevelUpAnimation();
            }
            else if (actionState == 80002)
            {
                advanceHeroLevelUp();
            }
            else if (actionState == 80003)
            {
                advanceEnemyLevelUp();
            }
            else if (actionState == 9999)
            {
                if (cancelPressed == 1)
                {
                    actionState = 0;
                }

                cycleListCursorVertically(0, 1);


                if (firePressed == 1)
                {
                    // Saving is refused (19999) while any enemy has unitIdx 1, on stage 10 once
                    // scriptStep is above 8, and on stage 19 at all times.
                    int saveAllowed = 1;
                    if (listCursor == 0)
                    {
                        for (int idy = 0; idy < monsterNum; idy++)
                        {
                            if (enemies[idy].unitIdx == 1)
                            {
                                saveAllowed = 0;
                                break;
                            }
                        }

                        if((stageId == 10) && (scriptStep > 8)
                            || stageId == 19)
                        {
                            saveAllowed = 0;
                        }

                        if(saveAllowed != 0)
                        {
                            actionState = 10000;
                        }
                        else
                        {
                            actionState = 19999;
                        }
                    }

                    // The load path starts with noticeShown cleared.
                    if (listCursor == 1)
                    {
                        actionState = 20000;
                        noticeShown = false;
                    }

                    listCursor = 0;
                }
            }
            else if (actionState == 10000)
            {
                if (cancelPressed == 1)
                {
                    actionState = 0;
                    listCursor = 0;
                }

                cycleListCursorVertically(0, 2);	

                if (firePressed == 1)
                {
                    // selectedSaveSlot takes the highlighted slot before the confirm. 10001 then writes
                    // record data, slot data and full state, in that order.
                    selectedSaveSlot = listCursor;			
                    actionState = 10001;
                }
            }
             else if (actionState == 20000)
            {
                if (cancelPressed == 1)
                {
                    actionState = 0;
                    listCursor = 0;
                }

                cycleListCursorVertically(0, 2);	

                if (firePressed == 1)
                {
                    selectedSaveSlot = listCursor;			
                    actionState = 20001;
                }
            }
            else if (actionState == 10001)
            {
                if (leftPressed == 1)
                {
                    confirmChoice = 0; //yes
                }

                if (rightPressed == 1)
                {
                    confirmChoice = 1; //no
                }

                if (firePressed == 1)
                {
                    if (confirmChoice == 0) //yes
                    {
                        stateTimer = 0;
                        actionState = 10002;
                        saveRecordData();
                        saveSlotData();
                        saveFullState();
                    }

                    if (confirmChoice == 1) //no
                    {
                        actionState = 0;
                    }
                }
            }
             else if (actionState == 10002)
            {
                stateTimer++;

                if (stateTimer == 10)
                {
                    stateTimer = 0;
                    actionState = 0;
                }
            }
            else if (actionState == 20001)
            {
                if (leftPressed == 1)
                {
                    confirmChoice = 0; //yes
                }

                if (rightPressed == 1)
                {
                    confirmChoice = 1; //no
                }

                if (firePressed == 1)
                {
                    if (confirmChoice == 0) //yes
                    {
                        // readyStage is taken before loadSelectedSaveSlot, so the check below compares it
                        // against the stageId that loadSelectedSaveSlot leaves. A different stage, or
                        // battleState 2, switches nextScreenMode to 1.
                        readyStage = stageId;

                        // only a slot that holds a record can be used here
                        if (((hasRecordA) && (listCursor == 0))
                            || ((hasRecordB) && (listCursor == 1)) 
                            || ((hasRecordC) && (listCursor == 2)))
                        {
                            loadSelectedSaveSlot();
                            recordFound = false;

                            if ((battleState == 2) || (stageId != readyStage))
                            {
                                nextScreenMode = MODE_PLAY;
                                transitionStage = 3;
                            }
                        }
                        else
                        {
                            actionState = 80010;
                        }
                    }

                    if (confirmChoice == 1) //no
                    {
                        actionState = 0;
                    }
                }
            }
            else if((actionState == 62) || (actionState == 88) || (actionState == 208) || (actionState == 402))
            {
                playAttackFrame(25);
            }

            if ((actionState >= 403) && (actionState <= 408))
            {
                waitFrames(11);
            }
            else if(((actionState == 64) || (actionState == 66) || (actionState == 68)
                    || (actionState == 70) || (actionState == 72)) 
                    || ((actionState == 222) || (actionState == 224) || (actionState == 228)))
            {
                playAttackFrame(14);
            }
            else if (actionState == 226)
            {
                playSkillHitFrames(11);

            }
            else if((actionState == 82) || (actionState == 84) || (actionState == 86) || (actionState == 90) 
                    || (actionState == 202) || (actionState == 204) || (actionState == 206))
            {
                playSkillHitFrames(25);
            }
            else if (actionState == 500)
            {
                waitTimer++;

                // waitTimer counts frames in this state, so chooseSpeaker runs only on the first
                // frame after waitTimer was zeroed. At 10000 it wraps to 2, which keeps it bounded
                // without reaching 1 again.
                if(waitTimer == 1)
                {
                    chooseSpeaker();
                }

                if (waitTimer == 10000)
                {
                    waitTimer = 2;
                }

                // The camera aims one row below the target, which is the same cell the arrival
                // check below uses.
                moveCursorTowards(speakerCol, (speakerRow + 1));

                if (firePressed == 1)
                {
                    cursorCol = speakerCol;
                    cursorRow = speakerRow;
                }

                if ((cursorCol == speakerCol) && (cursorRow == (speakerRow + 1)))
                {
                    actionState = 501;
                    setText("", 136);
                }
            }

            if (actionState == 501)
            {
                // Each confirm advances the stage script. scriptStep is the step number, and the
                // stage blocks below pick the next state. A step with no entry stays at 500 and
                // shows the next text.
                if (firePressed == 1)
                {
                    musicOn = false;
                    actionState = 500;
                    waitTimer = 0;
                    ++scriptStep;

                    // For each stage, fixed step numbers lead to -2 with exitRequested set, to -4
                    // (the end, with stateTimer cleared), to -10 (a spawn wave), or to 0 with
                    // checkTurnEnd (control back to play). Stage 1, for example, sets
                    // exitRequested at step 15 and ends at step 21.
                    if (stageId == 1)
                    {
                        if (scriptStep == 15) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        // Some stages reset scriptStep on their last step; startNextStage clears it
                        // for every stage anyway.
                        if (scriptStep == 21) 
                        {
                            scriptStep = 0;
                            actionState = -4;
                            stateTimer = 0;
                        }
                    }	

                    if (stageId == 2) 
                    {
                        if (scriptStep == 5) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (scriptStep == 7) 
                        {
                            scriptStep = 0;
                            actionState = -4;
                            stateTimer = 0;
                        }
                    }

                    if (stageId == 3) 
                    {
                        if (scriptStep == 5) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (scriptStep == 6) 
                        {
                            actionState = -10;
                            resetSpawns(); 
                        }
                        
                        if (scriptStep == 8) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }

                        if (scriptStep == 10) 
                        {
                            scriptStep = 0;
                            actionState = -4;
                            stateTimer = 0;
                        }
                    }

                    if (stageId == 4) 
                    {
                        if (scriptStep == 5) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (scriptStep == 7) 
                        {
                            scriptStep = 0;
                            actionState = -4;
                            stateTimer = 0;
                 
                        }

                        if (scriptStep == 8) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }
                    }

                    if (stageId == 5) 
                    {
                        if (scriptStep == 2) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (scriptStep == 3) 
                        {
                           actionState = 0;
                           checkTurnEnd();
                        }

                        if (scriptStep == 4) 
                        {
                            actionState = -4;
                            stateTimer = 0;
                        }
                    }

                    if (stageId == 6) 
                    {
                        if (scriptStep == 1) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (scriptStep == 3) 
                        {
                            actionState = -4;
                            stateTimer = 0;
                        }
                    }

                    if (stageId == 7) 
                    {
                        if (scriptStep == 5) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (scriptStep == 6) 
                        {
                            actionState = -4;
                            stateTimer = 0;
                        }
                    }

                    if (stageId == 8) 
                    {
                        if (scriptStep == 4) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (scriptStep == 5) 
                        {
                            actionState = -4;
                            stateTimer = 0;
                        }
                    }

                    if (stageId == 9) 
                    {
                        if (scriptStep == 1) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (scriptStep == 2) 
                        {
                            actionState = -4;
                            stateTimer = 0;
                        }
                    }

                    if (stageId == 10) 
                    {
                        if (scriptStep == 2) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (scriptStep == 3) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }

                        if (scriptStep == 5) 
                        {
                            actionState = -10;
                            resetSpawns();
                        }

                        // Step 9 of stage 10 goes to -400, which is the same step from which the
                        // save menu starts refusing on stage 10.
                        if (scriptStep == 9) 
                        {
                            actionState = -400; 
                        }

                        if (scriptStep == 10) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }

                        if (scriptStep == 11) 
                        {
                            actionState = -4;
                            stateTimer = 0;
                        }
                    }

                    if (stageId == 11) 
                    {
                        if (scriptStep == 2) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (scriptStep == 3) 
                        {
                            actionState = -4;
                            stateTimer = 0;
                        }
                    }

                    if (stageId == 12) 
                    {
                        if (scriptStep == 2) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (scriptStep == 6) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }

                        if (scriptStep == 8) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }

                        if (scriptStep == 9) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }       

                        if (scriptStep == 10) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }

                        if (scriptStep == 7) 
                        {
                            actionState = -4;
                            stateTimer = 0;
                        }
                    }

                    if (stageId == 13) 
                    {
                        if (scriptStep == 3) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (scriptStep == 4) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }

                        if (scriptStep == 5) 
                        {
                            actionState = -4;
                            stateTimer = 0;
                        }
                    }

                    if (stageId == 14) 
                    {
                        if (scriptStep == 2) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (scriptStep == 3) 
                        {
                            actionState = -10;
                            resetSpawns();
                        }

                        if (scriptStep == 6) 
                        {
                            actionState = 101;
                            enemyTurnState = 0;
                        }

                        if (scriptStep == 7) 
                        {
                            actionState = -4;
                            stateTimer = 0;
                        }
                    }

                    if (stageId == 15) 
                    {
                        if (scriptStep == 2) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (scriptStep == 6) 
                        {
                            actionState = 0; 
                            stateTimer = 0;
                            checkTurnEnd();
                        }

                        if (scriptStep == 7) 
                        {
                            actionState = -4;
                            stateTimer = 0;
                        }	

                        if (scriptStep == 8) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }

                        if (scriptStep == 9) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }
                    }

                    if (stageId == 16) 
                    {
                        if (scriptStep == 3) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (scriptStep == 4) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }

                        if (scriptStep == 5) 
                        {
                            actionState = -4;
                            stateTimer = 0;
                        }
                    }

                    if (stageId == 17) 
                    {
                        if (scriptStep == 2) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (scriptStep == 5) 
                        {
                            actionState = -4;
                            stateTimer = 0;
                        }

                        if (scriptStep == 4) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }
                    }

                    if (stageId == 18) 
                    {
                        if (scriptStep == 4) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (scriptStep == 5) 
                        {							
                            actionState = 0;
                            checkTurnEnd();
                        }

                        if (scriptStep == 6) 
                        {
                            actionState = -4;
                            stateTimer = 0;
                        }
                    }

                    if (stageId == 19) 
                    {
                        if (scriptStep == 2) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (scriptStep == 4) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }

                        if (scriptStep == 5) 
                        {
                            actionState = -4;
                            stateTimer = 0;
                        }
                    }

                    if (stageId == 20) 
                    {
                        if (scriptStep == 3) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (scriptStep == 4) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }

                        if (scriptStep == 6) 
                        {
                            actionState = -4;
                            stateTimer = 0;
                        }
                    }

                    if (stageId == 21) 
                    {
                        if (scriptStep == 5) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (scriptStep == 7) 
                        {
                            actionState = -4;
                            stateTimer = 0;
                        }
                    }

                    if (stageId == 22)
                    {
                        if (scriptStep == 3) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (scriptStep == 4) 
                        {
                            actionState = -4;
                            stateTimer = 0;
                        }
                    }

                    if (stageId == 101) 
                    {
                        if (scriptStep == 2) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (scriptStep == 4) 
                        {
                            actionState = -10;
                            resetSpawns();
                        }

                        if (scriptStep == 6) 
                        {
                            scriptStep = 0;
                            actionState = -4;
                            stateTimer = 0;
                        }
                    }

                    if (stageId == 102) 
                    {
                        if (scriptStep == 2) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (scriptStep == 3) 
                        {
                            actionState = -11;
                        }

                         if (scriptStep == 4) 
                        {
                            actionState = -14;
                            spawnMonster(9, 5, 0, 17);
                        }

                        if (scriptStep == 6) 
                        {
                            scriptStep = 0;
                            actionState = -4;
                        }
                    }

                    if (stageId == 100) 
                    {
                        if (scriptStep == 2) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (scriptStep == 4) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }

                        if (scriptStep == 6) 
                        {
                            scriptStep = 0;
                            actionState = -4;
                        }
                    }
                }
            }
            else if (actionState == -400)
            {
                // update has no branch for -401, so nothing in this method moves on from it.
                battleState = 1;
                nextScreenMode = MODE_PLAY;
                transitionStage = 3;
                transitionStyle = 6;
                roundLimit = 55;
                actionState = -401;
            }
            else if (actionState == 1122) 
            {
                stateTimer++;

                if (stateTimer == 30) 
                {
                    stateTimer = 0;
                    actionState = -113;
                }
            }
            else if (actionState == 11122) 
            {
                stateTimer++;

                if (stateTimer == 30) 
                {
                    stateTimer = 0;
                    actionState = -301;
                }
            }
            else if (actionState == 80010) 
            {
                stateTimer++;

                if (stateTimer == 10) 
                {
                    stateTimer = 0;
                    actionState = 0;
                    checkTurnEnd();
                }
            }
        }

        // This is checked after every other branch, so it overrides whatever actionState was set
        // to earlier in this call. startNextStage later picks up statBoostPending and calls updateStats.
        if (starPressed == 1)
        {
            statBoostPending = true;
            actionState = -4;
            stateTimer = 0;
        }
    }

	/**
	 * Runs after a stage ends. It clears per-stage fields, advances story stages, and then either
	 * starts the ending (battleState 4) or prepares the next stage (battleState 2). In both cases
	 * it leaves transitionStage at 3.
	 */
	public void startNextStage()
	{	
		enemyArrived = true;		
		commandColumn = 0;
		commandRow = 0;
		scriptStep = 0;
		attackHeroIndex = -1;
		attackMonsterIndex = -1;
		attackEnemyUnitIndex = -1;
		updateTimers();

		for (int idx = 0; idx < partySize; idx++)
		{
			// Clears 20 entries per hero, so each heroStatusTimers must hold at least 20.
			for (int idy = 0; idy < 20; idy++)
			{
				partyHeroes[idx].heroStatusTimers[idy] = 0;
			}
		}

		for (int idx = 0; idx < partySize; idx++)
		{
			partyHeroes[idx].heroLevelUpQueued = false;
		}

		// Story stages are below 100 and advance by one here. A bonus stage keeps its id at this
		// point and is swapped back to readyStage further down.
		if (stageId < 100)
		{
			stageId++;
			level = stageId;
			rescaleCatalogEquipment();
		}

		// The ending is reached after stage 21 when specialChestsOpened is below 4, and after stage 22 in every
		// case. Finishing 21 with specialChestsOpened 3 gives level 22 and ends here; with specialChestsOpened 4, stage 22 is
		// played and finishing it gives level 23. For a bonus stage, level is not changed in this
		// method.
		if (((specialChestsOpened < 4) && (level == 22)) || (level > 22))
		{
			hellDifficultyUnlocked = true;			
			saveRecordData();
			setText("", 136);
			battleState = 4;
		}
		else
		{
			battleState = 2;
			applyStageConfig();
			updateShopStockSizes();
		
			// statBoostPending is set by starPressed at the end of update. It is consumed once here,
			// after applyStageConfig and updateShopStockSizes have run.
			if (statBoostPending)
			{
				statBoostPending = false;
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

		transitionStage = 3;		
	}
	
	/**
	 * Clears to black, then tiles backgroundImage every 40 pixels. One extra column and row cover
	 * a size not divisible by 40; 240 by 320 gives 7 columns and 9 rows.
	 */
	public void drawBackground(Graphics graphics) 
	{	
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, screenHeight); 
		// The clip is set after the fill, so the fill itself still uses whatever clip was in
		// place.
		graphics.setClip(0, 0, screenWidth, screenHeight); 

		for (int idx = 0; idx < ((screenWidth / 40) + 1); idx++)
		{
			for (int idy = 0; idy < ((screenHeight / 40) + 1); idy++)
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
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawSoftKeyLabel(graphics, 10, 28, "确  定");
		// x is screenWidth minus 10 minus the width of "骑  兵" in font, which sets the right-hand label's
		// position.
		drawSoftKeyLabel(graphics, ((screenWidth - font.stringWidth("骑  兵") - (10))), 28, "返  回");
	}


    /**
     * Runs once per tick over heroes, battle states and enemies in that order. In each pass only
     * entries with a positive id or enemyCode are touched, and each is marked canAct, enemyCanAct or
     * monsterCanAct again.
     */
    public void updateTimers() {
        // The counts must not exceed their array lengths, and each array must be non-null once its
        // count is above zero. Otherwise this throws before the later passes run.
        for (int unitIndex = 0;unitIndex < partySize; unitIndex++) {
            if (partyHeroes[unitIndex].unitId > 0) {
                partyHeroes[unitIndex].canAct = true;
                // Twenty timer slots per entry tick down by one and stop at zero, never going
                // negative. Only slots 0 to 9 are tied to fields below; the rest just count down.
                for (int timerIndex = 0;timerIndex < 20; timerIndex++) {
                    if (partyHeroes[unitIndex].heroStatusTimers[timerIndex] > 0) {
                        partyHeroes[unitIndex].heroStatusTimers[timerIndex]--;
                    }
                }
                // The check runs after the decrement, so a timer holding 1 clears its field on
                // this same call. A timer set to 3 clears it on the third call. A slot already at
                // zero wipes its field on every tick, so a field set without also setting its
                // timer is lost on the next call.
                if (partyHeroes[unitIndex].heroStatusTimers[0] == 0){
                        partyHeroes[unitIndex].heroAttackBuff = 0;
                }
                if (partyHeroes[unitIndex].heroStatusTimers[1] == 0){
                    partyHeroes[unitIndex].heroDefenseBuff = 0;
                }
                if (partyHeroes[unitIndex].heroStatusTimers[2] == 0){
                    partyHeroes[unitIndex].heroMagicDefenseBuff = 0;
                }
                if (partyHeroes[unitIndex].heroStatusTimers[3] == 0){
                    partyHeroes[unitIndex].heroMagicAttackBuff = 0;
                }
                if (partyHeroes[unitIndex].heroStatusTimers[4] == 0) {
                    partyHeroes[unitIndex].heroMoveBuff = 0;
                }
                if (partyHeroes[unitIndex].heroStatusTimers[5] == 0) {
                    // One timer clears two fields here and in slot 6 below, so they expire
                    // together.
                    partyHeroes[unitIndex].heroAttackDebuff = 0;
                    partyHeroes[unitIndex].heroMagicAttackDebuff = 0;
                }
                if (partyHeroes[unitIndex].heroStatusTimers[6] == 0) {
                    partyHeroes[unitIndex].heroDefenseDebuff = 0;
                    partyHeroes[unitIndex].heroMagicDefenseDebuff = 0;
                }
                if (partyHeroes[unitIndex].heroStatusTimers[7] == 0) {
                    partyHeroes[unitIndex].heroMoveDebuff = 0;
                }
                if (partyHeroes[unitIndex].heroStatusTimers[8] == 0) {
                }
                if (partyHeroes[unitIndex].heroStatusTimers[9] == 0) {
                    partyHeroes[unitIndex].heroThreatBonusPercent = 0;
                }
                
            }
        }

        // Same countdown-then-clear rule as the hero pass, but with battle state fields.
        for (int unitIndex = 0; unitIndex < unitNum; unitIndex++) {
            if (this.units[unitIndex].enemyCode > 0) {
                this.units[unitIndex].enemyCanAct = true;
                for (int timerIndex = 0; timerIndex < 20; timerIndex++) {
                    if (this.units[unitIndex].enemyStatusTimers[timerIndex] > 0) {
                        this.units[unitIndex].enemyStatusTimers[timerIndex]--;
                    }
                }
                if (units[unitIndex].enemyStatusTimers[0] == 0){
                    units[unitIndex].enemyAttackBuff = 0;
                }
                if (units[unitIndex].enemyStatusTimers[1] == 0){
                    units[unitIndex].enemyDefenseBuff = 0;
                }
                if (units[unitIndex].enemyStatusTimers[2] == 0){
                    units[unitIndex].enemyMagicDefenseBuff = 0;
                }
                if (units[unitIndex].enemyStatusTimers[3] == 0){
                    units[unitIndex].enemyMagicAttackBuff = 0;
                }
                if (units[unitIndex].enemyStatusTimers[4] == 0) {
                    units[unitIndex].enemyMoveBuff = 0;
                }
                if (units[unitIndex].enemyStatusTimers[5] == 0) {
                    units[unitIndex].enemyAttackDebuff = 0;
                    units[unitIndex].enemyMagicAttackDebuff = 0;
                }
                if (units[unitIndex].enemyStatusTimers[6] == 0) {
                    units[unitIndex].enemyDefenseDebuff = 0;
                    units[unitIndex].enemyMagicDefenseDebuff = 0;
                }
                if (units[unitIndex].enemyStatusTimers[7] == 0) {
                    units[unitIndex].enemyMoveDebuff = 0;
                }
                


            }
        }

        // Same rule applied to enemies through their map timers.
        for (int unitIndex = 0; unitIndex < monsterNum; unitIndex++){
            if (enemies[unitIndex].unitId > 0) {
                enemies[unitIndex].monsterCanAct = true;
                for (int timerIndex = 0; timerIndex < 20; timerIndex++) {
                    if (enemies[unitIndex].monsterStatusTimers[timerIndex] > 0) {
                        enemies[unitIndex].monsterStatusTimers[timerIndex]--;
                    }
                }

                if (enemies[unitIndex].monsterStatusTimers[0] == 0) {
                    enemies[unitIndex].monsterAttackBuff = 0;
                }
                if (enemies[unitIndex].monsterStatusTimers[1] == 0) {
                    enemies[unitIndex].monsterDefenseBuff = 0;
                }
                if (enemies[unitIndex].monsterStatusTimers[2] == 0) {
                    enemies[unitIndex].monsterMagicDefenseBuff = 0;
                }
                if(enemies[unitIndex].monsterStatusTimers[3] == 0) {
                    enemies[unitIndex].monsterMagicAttackBuff = 0;
                }
                if (enemies[unitIndex].monsterStatusTimers[4] == 0) {
                    enemies[unitIndex].monsterMoveBuff = 0;
                }
                if (enemies[unitIndex].monsterStatusTimers[5] == 0) {
                    enemies[unitIndex].monsterAttackDebuff = 0;
                    enemies[unitIndex].monsterMagicAttackDebuff = 0;
                }
                if (enemies[unitIndex].monsterStatusTimers[6] == 0) {
                    enemies[unitIndex].monsterDefenseDebuff = 0;
                    enemies[unitIndex].monsterMagicDefenseDebuff = 0;
                }
                if (enemies[unitIndex].monsterStatusTimers[7] == 0) {
                    enemies[unitIndex].monsterMoveDebuff = 0;
                }
                if (enemies[unitIndex].monsterStatusTimers[9] == 0) {

                }
                

            }
        }


    }

    /**
     * Fills the stored 240 by 320 size rather than the canvas's own size, so a larger display is
     * only partly covered.
     */
    private void fillWhite(Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private void fillBlack(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private void drawBottomBar(Graphics graphics) {
        String s = "\u8fd4\u56de";
    }

    private void drawTopBar(Graphics graphics) {
        String s = "\u786e\u5b9a";
    }

    private void drawSortieLabel(Graphics graphics) {
        String s = "\u51fa\u5f81";
    }


    // Saved game state: each save method has a load partner with the same field order. Errors
    // are caught and printed, so a failed read leaves fields at their earlier values.
    public void saveBagItems(DataOutputStream os) {
        try {
            os.writeInt(bagCount);
            for (int j = 0; j < bagCount; j++) {
                os.writeInt(bagItems[j].catalogIndex);
                // The stockCount follows only for slots with a non-negative catalogIndex, so the record
                // length varies per slot. loadBagItems relies on the same test.
                if (bagItems[j].catalogIndex >= 0) {
                    os.writeInt(bagItems[j].stockCount);
                }
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadBagItems(DataInputStream is) {
        try {
            int i;
            // Fills all 20 slots with fresh Buttons first, so slots past the loaded count never
            // keep objects from an earlier load.
            for (i = 0; i < 20; i++) {
                bagItems[i] = new Button();
            }
            i = -1;
            bagCount = is.readInt();
            // With an empty bag, all 20 slots get stockCount 0.
            if (bagCount == 0) {
                for (i = 0; i < 20; i++) {
                    bagItems[i].stockCount = 0;
                }
            }
            for (i = 0; i < bagCount; i++) {
                int catalogIndex = is.readInt();
                if (catalogIndex >= 0) {
                    // bagItems[i] becomes the same object as itemCatalog[catalogIndex], so the stockCount read next is set
                    // on that shared Button.
                    bagItems[i] = itemCatalog[catalogIndex];
                    bagItems[i].stockCount = is.readInt();
                }
            }
            // Runs only after every slot has been read.
            compactBag();
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void savePlayer(DataOutputStream os, int heroIndex, Hero[] heroes) {
        try {
            // The field order here is the record layout. loadPlayer reads the same fields in the
            // same order, so any change must be made to both methods.
            os.writeInt(heroes[heroIndex].unitId);
            os.writeInt(heroes[heroIndex].gridX);
            os.writeInt(heroes[heroIndex].gridY);
            os.writeInt(heroes[heroIndex].strength);
            os.writeInt(heroes[heroIndex].intelligence);
            os.writeInt(heroes[heroIndex].leadership);
            os.writeInt(heroes[heroIndex].heroLevel);
            os.writeInt(heroes[heroIndex].hitPoints);
            os.writeInt(heroes[heroIndex].mp);
            os.writeInt(heroes[heroIndex].experiencePoints);
            os.writeInt(heroes[heroIndex].facing);
            // The buffer is written raw with no length prefix, so loadPlayer must read into a
            // heroStatusTimers of exactly the same length or every later field shifts.
            os.write(heroes[heroIndex].heroStatusTimers);
            os.writeBoolean(heroes[heroIndex].canAct);
            os.writeBoolean(heroes[heroIndex].dead);
            os.writeBoolean(heroes[heroIndex].visible);
            os.writeInt(heroes[heroIndex].heroDefenseBuff);
            os.writeInt(heroes[heroIndex].heroAttackBuff);
            os.writeInt(heroes[heroIndex].heroMagicAttackBuff);
            os.writeInt(heroes[heroIndex].heroMagicDefenseBuff);
            os.writeInt(heroes[heroIndex].heroMoveBuff);
            os.writeInt(heroes[heroIndex].heroDefenseDebuff);
            os.writeInt(heroes[heroIndex].heroAttackDebuff);
            os.writeInt(heroes[heroIndex].heroMagicAttackDebuff);
            os.writeInt(heroes[heroIndex].heroMagicDefenseDebuff);
            os.writeInt(heroes[heroIndex].heroMoveDebuff);
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    // Turns particular units into named generals on certain stages.
    public void applyScriptedUnits() {
        for (int i = 0; i < unitNum; i++) {
            // The enemyCode values differ between blocks, so a unit matches at most one of them. The
            // fields are set before the three calls so those calls see the new values.
            if (units[i].enemyCode == 130 && stageId == 3) {
                units[i].enemySpriteIndex = 10;
                units[i].enemyTroopClass = 1;
                units[i].name = "吕  布";
                units[i].enemyStrength = 100;
                units[i].enemyLeadership = 85;
                units[i].enemyIntelligence = 60;
                initUnitStats(i);
                recalcEnemyStats(i);
                equipEnemyUnitByCode(i);
            }
            if (units[i].enemyCode == 132 && stageId == 14) {
                units[i].enemySpriteIndex = 27;
                units[i].enemyTroopClass = 3;
                units[i].name = "陆  逊";
                units[i].enemyStrength = 72;
                units[i].enemyLeadership = 88;
                units[i].enemyIntelligence = 96;
                initUnitStats(i);
                recalcEnemyStats(i);
                equipEnemyUnitByCode(i);
            }
            if (units[i].enemyCode == 133 && stageId == 14) {
                units[i].enemySpriteIndex = 32;
                units[i].enemyTroopClass = 1;
                units[i].name = "甘  宁";
                units[i].enemyStrength = 94;
                units[i].enemyLeadership = 80;
                units[i].enemyIntelligence = 80;
                initUnitStats(i);
                recalcEnemyStats(i);
                equipEnemyUnitByCode(i);
            }
            if (units[i].enemyCode == 134 && stageId == 14) {
                units[i].enemySpriteIndex = 31;
                units[i].enemyTroopClass = 2;
                units[i].name = "吕  蒙";
                units[i].enemyStrength = 88;
                units[i].enemyLeadership = 94;
                units[i].enemyIntelligence = 90;
                initUnitStats(i);
                recalcEnemyStats(i);
                equipEnemyUnitByCode(i);
            }
        }
    }

    public void saveUnit(DataOutputStream os, int unitIndex, BattleState[] enemyUnits) {
        try {
            // The field order is the record layout and must match loadUnit exactly. The raw enemyStatusTimers
            // in the middle has no length prefix.
            os.writeInt(enemyUnits[unitIndex].enemyCode);
            os.writeInt(enemyUnits[unitIndex].enemyLevel);
            os.writeInt(enemyUnits[unitIndex].tileX);
            os.writeInt(enemyUnits[unitIndex].tileY);
            os.writeInt(enemyUnits[unitIndex].enemyHitPoints);
            os.writeInt(enemyUnits[unitIndex].enemyMagicPoints);
            os.writeInt(enemyUnits[unitIndex].enemyExperience);
            os.writeInt(enemyUnits[unitIndex].facing);
            os.write(enemyUnits[unitIndex].enemyStatusTimers);
            os.writeBoolean(enemyUnits[unitIndex].enemyCanAct);
            os.writeBoolean(enemyUnits[unitIndex].enemyDefeated);
            os.writeInt(enemyUnits[unitIndex].enemyDefenseBuff);
            os.writeInt(enemyUnits[unitIndex].enemyAttackBuff);
            os.writeInt(enemyUnits[unitIndex].enemyMagicAttackBuff);
            os.writeInt(enemyUnits[unitIndex].enemyMagicDefenseBuff);
            os.writeInt(enemyUnits[unitIndex].enemyMoveBuff);
            os.writeInt(enemyUnits[unitIndex].enemyDefenseDebuff);
            os.writeInt(enemyUnits[unitIndex].enemyAttackDebuff);
            os.writeInt(enemyUnits[unitIndex].enemyMagicAttackDebuff);
            os.writeInt(enemyUnits[unitIndex].enemyMagicDefenseDebuff);
            os.writeInt(enemyUnits[unitIndex].enemyMoveDebuff);
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void saveEnemyId(DataOutputStream os, int monsterIndex, Battle[] monsters) {
        try {
            os.writeInt(monsters[monsterIndex].unitId);
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadPlayer(DataInputStream is, int heroIndex, Hero[] heroes) {
        try {
            heroes[heroIndex].unitId = is.readInt();
            heroes[heroIndex].gridX = is.readInt();
            heroes[heroIndex].gridY = is.readInt();
            heroes[heroIndex].strength = is.readInt();
            heroes[heroIndex].intelligence = is.readInt();
            heroes[heroIndex].leadership = is.readInt();
            heroes[heroIndex].heroLevel = is.readInt();
            heroes[heroIndex].hitPoints = is.readInt();
            heroes[heroIndex].mp = is.readInt();
            heroes[heroIndex].experiencePoints = is.readInt();
            heroes[heroIndex].facing = is.readInt();
            // readFully fills the existing heroStatusTimers, whose length decides how many bytes are
            // consumed; it must equal the length that savePlayer wrote.
            is.readFully(heroes[heroIndex].heroStatusTimers);
            heroes[heroIndex].canAct = is.readBoolean();
            heroes[heroIndex].dead = is.readBoolean();
            heroes[heroIndex].visible = is.readBoolean();
            heroes[heroIndex].heroDefenseBuff = is.readInt();
            heroes[heroIndex].heroAttackBuff = is.readInt();
            heroes[heroIndex].heroMagicAttackBuff = is.readInt();
            heroes[heroIndex].heroMagicDefenseBuff = is.readInt();
            heroes[heroIndex].heroMoveBuff = is.readInt();
            heroes[heroIndex].heroDefenseDebuff = is.readInt();
            heroes[heroIndex].heroAttackDebuff = is.readInt();
            heroes[heroIndex].heroMagicAttackDebuff = is.readInt();
            heroes[heroIndex].heroMagicDefenseDebuff = is.readInt();
            heroes[heroIndex].heroMoveDebuff = is.readInt();
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadUnit(DataInputStream is, int unitIndex, BattleState[] enemyUnits) {
        try {
            // Reads the fields in the order saveUnit writes them. If an exception occurs part way,
            // the rest of this unit keeps its old values and the stream stops mid-record.
            enemyUnits[unitIndex].enemyCode = is.readInt();
            enemyUnits[unitIndex].enemyLevel = is.readInt();
            enemyUnits[unitIndex].tileX = is.readInt();
            enemyUnits[unitIndex].tileY = is.readInt();
            enemyUnits[unitIndex].enemyHitPoints = is.readInt();
            enemyUnits[unitIndex].enemyMagicPoints = is.readInt();
            enemyUnits[unitIndex].enemyExperience = is.readInt();
            enemyUnits[unitIndex].facing = is.readInt();
            is.readFully(enemyUnits[unitIndex].enemyStatusTimers);
            enemyUnits[unitIndex].enemyCanAct = is.readBoolean();
            enemyUnits[unitIndex].enemyDefeated = is.readBoolean();
            enemyUnits[unitIndex].enemyDefenseBuff = is.readInt();
            enemyUnits[unitIndex].enemyAttackBuff = is.readInt();
            enemyUnits[unitIndex].enemyMagicAttackBuff = is.readInt();
            enemyUnits[unitIndex].enemyMagicDefenseBuff = is.readInt();
            enemyUnits[unitIndex].enemyMoveBuff = is.readInt();
            enemyUnits[unitIndex].enemyDefenseDebuff = is.readInt();
            enemyUnits[unitIndex].enemyAttackDebuff = is.readInt();
            enemyUnits[unitIndex].enemyMagicAttackDebuff = is.readInt();
            enemyUnits[unitIndex].enemyMagicDefenseDebuff = is.readInt();
            enemyUnits[unitIndex].enemyMoveDebuff = is.readInt();
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadEnemyId(DataInputStream is, int monsterIndex, Battle[] monsters) {
        try {
            monsters[monsterIndex].unitId = is.readInt();
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void saveWeaponSlots(DataOutputStream os) {
        try {
            // Layout: the count, then every id, then one triple per slot. loadWeaponSlots reads the two
            // passes in the same order.
            os.writeInt(weaponCount);
            for (int i = 0; i < weaponCount; i++) {
                os.writeInt(weaponSlots[i].slot);
            }
            for (int i = 0; i < weaponCount; i++) {
                os.writeInt(weaponSlots[i].weaponExperience);
                os.writeInt(weaponSlots[i].weaponLevel);
                os.writeInt(weaponSlots[i].weaponRefineLevel);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void saveArmorSlots(DataOutputStream os) {
        try {
            os.writeInt(armorCount);
            for (int i = 0; i < armorCount; i++) {
                os.writeInt(armorInventory[i].index);
            }
            for (int i = 0; i < armorCount; i++) {
                os.writeInt(armorInventory[i].armorExperience);
                os.writeInt(armorInventory[i].armorLevel);
                os.writeInt(armorInventory[i].armorRefineLevel);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void saveHelmetSlots(DataOutputStream os) {
        try {
            os.writeInt(helmetCount);
            for (int i = 0; i < helmetCount; i++) {
                os.writeInt(helmetInventory[i].id);
            }
        } catch (Exception ex) {}
    }

    public void saveAccessorySlots(DataOutputStream os) {
        try {
            os.writeInt(accessoryCount);
            for (int i = 0; i < accessoryCount; i++) {
                os.writeInt(accessoryInventory[i].id);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadWeaponSlots(DataInputStream is) {
        int i = 0;
        // Recreates all capacity slots before reading, so slots at or past weaponCount come back
        // empty. A count above capacity ends in a caught index error.
        for (i = 0; i < capacity; i++) {
            weaponSlots[i] = new ItemData();
        }
        try {
            weaponCount = is.readInt();
            for (i = 0; i < weaponCount; i++) {
                int weaponIndex = is.readInt();
                // The stored id indexes renderer.weapons directly, so it must be a valid index
                // there.
                renderer.copyWeapon(weaponSlots[i], renderer.weapons[weaponIndex]);
            }
            for (i = 0; i < weaponCount; i++) {
                weaponSlots[i].weaponExperience = is.readInt();
                weaponSlots[i].weaponLevel = is.readInt();
                weaponSlots[i].weaponRefineLevel = is.readInt();
                weaponSlots[i].computeTotals();
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadArmorSlots(DataInputStream is) {
        int i = 0;
        for (i = 0; i < capacity; i++) {
            armorInventory[i] = new Gear();
        }
        try {
            armorCount = is.readInt();
            for (i = 0; i < armorCount; i++) {
                int armorIndex = is.readInt();
                // The stored index selects the entry in renderer.armors.
                copyGear(armorInventory[i], renderer.armors[armorIndex]);
            }
            for (i = 0; i < armorCount; i++) {
                armorInventory[i].armorExperience = is.readInt();
                armorInventory[i].armorLevel = is.readInt();
                armorInventory[i].armorRefineLevel = is.readInt();
                armorInventory[i].computeTotals();
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadHelmetSlots(DataInputStream is) {
        int i = 0;
        for (i = 0; i < capacity; i++) {
            helmetInventory[i] = new Skill();
        }
        try {
            helmetCount = is.readInt();
            for (i = 0; i < helmetCount; i++) {
                int helmetIndex = is.readInt();
                copySkill(helmetInventory[i], renderer.helmets[helmetIndex]);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadAccessorySlots(DataInputStream is) {
        int i = 0;
        for (i = 0; i < capacity; i++) {
            accessoryInventory[i] = new Skill();
        }
        try {
            accessoryCount = is.readInt();
            for (i = 0; i < accessoryCount; i++) {
                int accessoryIndex = is.readInt();
                copySkill(accessoryInventory[i], renderer.accessories[accessoryIndex]);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void saveHeroWeapons(DataOutputStream os, Hero[] player) {
        try {
            for (int i = 0; i < maxUnits; i++) {
                os.writeInt(heroRoster[i].heroWeapon.slot);
            }
            for (int i = 0; i < maxUnits; i++) {
                os.writeInt(heroRoster[i].heroWeapon.weaponExperience);
                os.writeInt(heroRoster[i].heroWeapon.weaponLevel);
                os.writeInt(heroRoster[i].heroWeapon.weaponRefineLevel);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void saveUnitWeapons(DataOutputStream os, BattleState[] unit) {
        try {
            // No count or ids are written, only one triple per unit. monsterPixelX at load time must
            // equal its value here or the stream is read out of step.
            for (int i = 0; i < unitNum; i++) {
                os.writeInt(units[i].enemyWeapon.weaponExperience);
                os.writeInt(units[i].enemyWeapon.weaponLevel);
                os.writeInt(units[i].enemyWeapon.weaponRefineLevel);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void saveUnitArmors(DataOutputStream os, BattleState[] unit) {
        try {
            for (int i = 0; i < unitNum; i++) {
                os.writeInt(units[i].enemyArmor.armorExperience);
                os.writeInt(units[i].enemyArmor.armorLevel);
                os.writeInt(units[i].enemyArmor.armorRefineLevel);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void saveHeroArmors(DataOutputStream os, Hero[] player) {
        try {
            for (int i = 0; i < maxUnits; i++) {
                os.writeInt(heroRoster[i].heroArmor.index);
            }
            for (int i = 0; i < maxUnits; i++) {
                os.writeInt(heroRoster[i].heroArmor.armorExperience);
                os.writeInt(heroRoster[i].heroArmor.armorLevel);
                os.writeInt(heroRoster[i].heroArmor.armorRefineLevel);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadHeroWeapons(DataInputStream is, Hero[] player) {
        try {
            int z;
            for (z = 0; z < maxUnits; z++) {
                int slot = is.readInt();
                // A negative id resets the heroWeapon instead of copying it. Its triple is still read
                // below, because every sprite has one regardless.
                if (slot >= 0) {
                    renderer.copyWeapon(heroRoster[z].heroWeapon, renderer.weapons[slot]);
                } else {
                    heroRoster[z].heroWeapon.reset();
                }
            }
            // computeTotals runs after all three fields are set, so it sees the loaded values.
            for (z = 0; z < maxUnits; z++) {
                heroRoster[z].heroWeapon.weaponExperience = is.readInt();
                heroRoster[z].heroWeapon.weaponLevel = is.readInt();
                heroRoster[z].heroWeapon.weaponRefineLevel = is.readInt();
                heroRoster[z].heroWeapon.computeTotals();
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadUnitWeapons(DataInputStream is, BattleState[] unit) {
        try {
            int z = 0;
            // Reads one triple per unit for the first monsterPixelX units, matching saveUnitWeapons.
            // monsterPixelX must already hold the saved value.
            for (z = 0; z < unitNum; z++) {
                units[z].enemyWeapon.weaponExperience = is.readInt();
                units[z].enemyWeapon.weaponLevel = is.readInt();
                units[z].enemyWeapon.weaponRefineLevel = is.readInt();
                units[z].enemyWeapon.computeTotals();
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadUnitArmors(DataInputStream is, BattleState[] unit) {
        try {
            int z = 0;
            // Same layout rule as loadUnitWeapons, but for the enemyArmor object.
            for (z = 0; z < unitNum; z++) {
                units[z].enemyArmor.armorExperience = is.readInt();
                units[z].enemyArmor.armorLevel = is.readInt();
                units[z].enemyArmor.armorRefineLevel = is.readInt();
                units[z].enemyArmor.computeTotals();
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadHeroArmors(DataInputStream is, Hero[] player) {
        try {
            int z;
            for (z = 0; z < maxUnits; z++) {
                int index = is.readInt();
                if (index >= 0) {
                    copyGear(heroRoster[z].heroArmor, renderer.armors[index]);
                } else {
                    heroRoster[z].heroArmor.reset();
                }
            }
            for (z = 0; z < maxUnits; z++) {
                heroRoster[z].heroArmor.armorExperience = is.readInt();
                heroRoster[z].heroArmor.armorLevel = is.readInt();
                heroRoster[z].heroArmor.armorRefineLevel = is.readInt();
                heroRoster[z].heroArmor.computeTotals();
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void saveHeroHelmets(DataOutputStream os, Hero[] player) {
        try {
            for (int i = 0; i < maxUnits; i++) {
                os.writeInt(heroRoster[i].heroHelmet.id);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadHeroHelmets(DataInputStream is, Hero[] player) {
        try {
            int z = 0;
            for (z = 0; z < maxUnits; z++) {
                int index = is.readInt();
                if (index >= 0) {
                    copySkill(heroRoster[z].heroHelmet, renderer.helmets[index]);
                } else {
                    heroRoster[z].heroHelmet.reset();
                }
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void saveHeroAccessories(DataOutputStream os, Hero[] player) {
        try {
            for (int i = 0; i < maxUnits; i++) {
                os.writeInt(heroRoster[i].heroAccessory.id);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadHeroAccessories(DataInputStream is, Hero[] player) {
        try {
            int z = 0;
            for (z = 0; z < maxUnits; z++) {
                int index = is.readInt();
                if (index >= 0) {
                    copySkill(heroRoster[z].heroAccessory, renderer.accessories[index]);
                } else {
                    heroRoster[z].heroAccessory.reset();
                }
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void saveFlags(DataOutputStream os) {
        try {
            os.writeInt(chestCount);
            for (int i = 0; i < chestCount; i++) {
                os.writeBoolean(treasureChests[i].done);
            }
        } catch (Exception ex) {}
    }

    public void loadFlags(DataInputStream is) {
        try {
            chestCount = is.readInt();
            for (int i = 0; i < chestCount; i++) {
                // The treasureChests array is not recreated here, so treasureChests[i] must already exist for every
                // index below the loaded count.
                treasureChests[i].done = is.readBoolean();
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    // Scales gold and every hero's max power and item levels with the current level.
    public void updateStats() {
        // Level 1 gives 1000 and level 3 gives 41000.
        funds = 1000 + (level - 1) * 20000;
        for (int i = 0; i < maxUnits; i++) {
            int l = 0;
            int m = 0;
            int n = 0;
            int pastLevelTen;
            if (level > 10) { pastLevelTen = 1; } else { pastLevelTen = 0; }
            int pastLevelFifteen;
            if (level > 15) { pastLevelFifteen = 1; } else { pastLevelFifteen = 0; }
            int pastLevelTwenty;
            if (level > 20) { pastLevelTwenty = 1; } else { pastLevelTwenty = 0; }
            if (level > 1) {
                // The base is 10 per level. Each threshold passed adds level minus that threshold.
                // Level 22 gives 220 + 12 + 7 + 2 = 241. At level 1, heroLevel is left unchanged.
                heroRoster[i].heroLevel = level * 10 + (level - 10) * pastLevelTen + (level - 15) * pastLevelFifteen + (level - 20) * pastLevelTwenty;
            }
            // Runs on every pass, so sprite 0 always ends at 60 whatever the formula gave.
            heroRoster[0].heroLevel = 60;
            // Integer division steps weaponLevel and armorLevel once per stagesPerEquipmentLevel levels. With stagesPerEquipmentLevel 3, levels 1–3
            // give 1, levels 4–6 give 2, and level 7 gives 3.
            heroRoster[i].heroWeapon.weaponLevel = (level - 1) / stagesPerEquipmentLevel + 1;
            heroRoster[i].heroArmor.armorLevel = (level - 1) / stagesPerEquipmentLevel + 1;
            // Called after weaponLevel and armorLevel change so the totals use the new values.
            heroRoster[i].heroWeapon.computeTotals();
            heroRoster[i].heroArmor.computeTotals();
        }
    }

    public void refreshStage() {
        loadMap(stageId);
    }


    /**
     * Only spawnIndex is always reset. Stages other than 3, 10, 14 and 101 keep the previous
     * spawnCount and positions. spawnCols and spawnRows hold 10 entries, so spawnCount must stay at or below
     * 10.
     */
    public void resetSpawns() {

        spawnIndex = 0;

        if (stageId == 3) {

            spawnCount = 1;

            spawnCols[0] = 8;

            spawnRows[0] = 12;

        }

        if (stageId == 10) {

            spawnCount = 1;

            spawnCols[0] = 20;

            spawnRows[0] = 5;

        }

        if (stageId == 14) {

            spawnCount = 3;

            spawnCols[0] = 11;

            spawnRows[0] = 18;

            spawnCols[1] = 12;

            spawnRows[1] = 18;

            spawnCols[2] = 13;

            spawnRows[2] = 18;

        }

        if (stageId == 101) {

            spawnCount = 4;

            spawnCols[0] = 6;

            spawnRows[0] = 4;

            spawnCols[1] = 7;

            spawnRows[1] = 5;

            spawnCols[2] = 10;

            spawnRows[2] = 8;

            spawnCols[3] = 9;

            spawnRows[3] = 9;

        }

    }

    /**
     * Types below 110 get the generic enemy, and types 130 to 134 are built only on their matching
     * stage. A type of 110 or more that matches no case leaves units[index] as it was, and the
     * facing code below then uses that entry.
     */
    public void spawnEnemyUnit(int type, int slot, int index) {

        if (type < 110) {

            units[index] = new BattleState(type, "敌  军", spawnCols[slot], spawnRows[slot], 70, 70, 80, 7, 3);

            units[index].enemySpriteIndex = type;

            // enemySpriteIndex was just set to type, so this remaps type 25 to 34.
            if (units[index].enemySpriteIndex == 25) {

                units[index].enemySpriteIndex = 34;

            }

            if (units[index].enemyCode == 25) {

                units[index].enemyTroopClass = 10;

            }

        }

        if (stageId == 3) {

            if (type == 130) {

                units[index] = new BattleState(type, "吕  布", spawnCols[slot], spawnRows[slot], 100, 85, 60, 6, 1);

                units[index].enemySpriteIndex = 10;

                units[index].enemyTroopClass = 1;

                units[index].enemyDistanceGrid = new byte[11][11];

            }

        }

        if (stageId == 10) {

            if (type == 130) {

                units[index] = new BattleState(type, "地狱吕布", spawnCols[slot], spawnRows[slot], 100, 100, 60, 6, 1);

                units[index].enemySpriteIndex = 10;

                units[index].enemyTroopClass = 12;

                units[index].enemyDistanceGrid = new byte[11][11];

            }

        }

        if (stageId == 14) {

            if (type == 132) {

                units[index] = new BattleState(type, "陆  逊", spawnCols[slot], spawnRows[slot], 72, 88, 96, 7, 1);

                units[index].enemySpriteIndex = 27;

                units[index].enemyTroopClass = 3;

                units[index].enemyDistanceGrid = new byte[11][11];

            }

            if (type == 133) {

                units[index] = new BattleState(type, "甘  宁", spawnCols[slot], spawnRows[slot], 94, 80, 80, 7, 1);

                units[index].enemySpriteIndex = 32;

                units[index].enemyTroopClass = 1;

                units[index].enemyDistanceGrid = new byte[11][11];

            }

            if (type == 134) {

                units[index] = new BattleState(type, "吕  蒙", spawnCols[slot], spawnRows[slot], 88, 94, 90, 7, 1);

                units[index].enemySpriteIndex = 31;

                units[index].enemyTroopClass = 2;

                units[index].enemyDistanceGrid = new byte[11][11];

            }

        }

        // 面向第一个主人公
        if (units[index].tileX > partyHeroes[0].gridX) {

            // partyHeroes[0] must be set before any spawn. facing stays unchanged when tileX equals
            // partyHeroes[0].gridX.
            units[index].facing = 0;

        }

        if (units[index].tileX < partyHeroes[0].gridX) {

            units[index].facing = 1;

        }

    }

    /**
     * stateTimer is not reset here, so the target is stored only on the call that brings it to
     * 5. The counter is shared with finishAnimation, which clears it at 15.
     */
    public void setMonsterTarget(int x, int y) {

        stateTimer++;

        if (stateTimer == 5) {

            enemies[0].tileX = x;

            enemies[0].tileY = y;

            actionState = -12;

        }

    }

    public void finishAnimation(int x, int y) {

        stateTimer++;

        if (stateTimer == 15) {

            stageEvent = true; //动画完毕

            actionState = 0;

            checkTurnEnd();

            stateTimer = 0;

        }

    }

    // 敌方强者生成，分走母体的一部分数值

    public void spawnMonster(int x, int y, int parent, int type) {

        // Only types 15 and 17 build a new entry. Any other type runs the code below on whatever
        // already sits in enemies[monsterCount].
        if (type == 15) { //魔  牛

            enemies[monsterNum] = new Battle(type, "魔  牛", x, y, 110, 75, 100, 73, 7, 3);

            enemies[monsterNum].monsterBaseHitPoints = 2600;

            enemies[monsterNum].monsterHitPointsPerLevel = 80;

            enemies[monsterNum].monsterBaseMagicPoints = 800;

            enemies[monsterNum].monsterMagicPointsPerLevel = 110;

            enemies[monsterNum].monsterLevel = enemies[parent].monsterLevel;

            enemies[monsterNum].monsterAttackPerLevel = 13;

            enemies[monsterNum].monsterDefensePerLevel = 13;

            enemies[monsterNum].monsterMagicAttackPerLevel = 12;

            enemies[monsterNum].monsterMagicDefensePerLevel = 13;

            enemies[monsterNum].unitIdx = 1;

        }

        if (type == 17) {//麒  麟

            enemies[monsterNum] = new Battle(type, "麒  麟", x, y, 115, 80, 105, 80, 7, 3);

            enemies[monsterNum].monsterBaseHitPoints = 2800;

            enemies[monsterNum].monsterHitPointsPerLevel = 100;

            enemies[monsterNum].monsterBaseMagicPoints = 1100;

            enemies[monsterNum].monsterMagicPointsPerLevel = 110;

            enemies[monsterNum].monsterLevel = enemies[parent].monsterLevel;

            enemies[monsterNum].monsterAttackPerLevel = 16;

            enemies[monsterNum].monsterDefensePerLevel = 13;

            enemies[monsterNum].monsterMagicAttackPerLevel = 13;

            enemies[monsterNum].monsterMagicDefensePerLevel = 13;

            enemies[monsterNum].unitIdx = 1;

        }

        // Derived stats scale with the monsterLevel copied from the parent. For a type 15 spawn with
        // monsterLevel 5, monsterMaxHitPoints is 2600 + 5*80 = 3000 and monsterMaxMagicPoints is 800 + 5*110 = 1350.
        enemies[monsterNum].monsterMaxHitPoints = enemies[monsterNum].monsterBaseHitPoints + enemies[monsterNum].monsterLevel * enemies[monsterNum].monsterHitPointsPerLevel;

        enemies[monsterNum].monsterMaxMagicPoints = enemies[monsterNum].monsterBaseMagicPoints + enemies[monsterNum].monsterLevel * enemies[monsterNum].monsterMagicPointsPerLevel;

        // The child's share is taken from the parent's values before those are reduced, so these
        // two lines must stay ahead of the parent updates. With integer division, a parent monsterHitPoints
        // of 100 gives the child 33 and leaves the parent 66. A monsterMagicPoints of 101 gives 50 and 50, so
        // one point is lost to rounding.
        enemies[monsterNum].monsterHitPoints = enemies[parent].monsterHitPoints / 3;

        enemies[monsterNum].monsterMagicPoints = enemies[parent].monsterMagicPoints / 2;

        enemies[parent].monsterHitPoints = enemies[parent].monsterHitPoints * 2 / 3;

        enemies[parent].monsterMagicPoints = enemies[parent].monsterMagicPoints / 2;

        splitMonsterIndex = monsterNum;

        enemies[monsterNum].shakePixelX = enemies[parent].monsterPixelX;

        // monsterCount is advanced last, so every line above addresses the new entry.
        monsterNum++;

    }

    public void startStage() {

        gameState = 3;

        stateTimer = 0;

        stageScript.loadStage();

        setText("", 136);

    }

    public void paint(Graphics graphics) {

        if (debugLog) {

            System.out.println("paintStatus = " + screenMode);

        }

        graphics.setFont(font); //设置字体

        // In transitionStage 3 the screen is not cleared, so earlier drawing stays under this frame.
        if (transitionStage != 3) {    //以白色为底

            graphics.setClip(0, 0, screenWidth, screenHeight);

            graphics.setColor(0x00ffffff);

            graphics.fillRect(0, 0, screenWidth, screenHeight);

        }

        if (screenMode == MODE_LOGO) {

            drawLogo(graphics);

        } else if (screenMode == MODE_SPLASH) {

            drawSplash(graphics);

        } else if (screenMode == MODE_INTRO) {

            drawIntro(graphics);

        } else if (screenMode == MODE_TITLE) {

            drawLoading(graphics);

        } else if (screenMode == MODE_MAIN_MENU) {

            drawMainMenu(graphics);

        } else if ((screenMode == MODE_HELP_TEXT) ||

                (screenMode == MODE_PROMOTION_TEXT)) {

            drawTextScreen(graphics);

        } else if (screenMode == MODE_MENU) {

            drawMenu(graphics);

        } else if (screenMode == MODE_LEVEL_SELECT) {

            drawLevelSelectScreen(graphics);

        } else if (screenMode == MODE_MUSIC) {

            drawMusicScreen(graphics);

        } else if (screenMode == MODE_SAVE_SLOTS) {

            drawBackground(graphics);

            renderer.drawSaveSlots(graphics);

        } else if (screenMode == MODE_PLAY) {

            if (canRender) {

                if (actionState == 501) {

                    showDialogLine();

                }

            }

            // Game logic advances only from paint, and only while transitionStage is 0 and the pause
            // menu is not up.
            if ((transitionStage == 0) && !pauseMenuShown) {

                update();

            }

            // One-shot key flags are cleared right after update has seen them, so each press acts
            // once. Held flags stay until keyReleased.
            clearInput();

            drawBattleField(graphics);

        }

        if (transitionStage != 0) {

            drawTransition(graphics);

        }

        // Drawn last so the pause menu sits on top of the field and scene.
        if (pauseMenuShown) {

            drawPauseMenu(graphics, 70);

        }

        if (debugLog) {

            System.out.println("paintEnd");

        }

    }

    /**
     * Most keys set a pair of flags. One is a one-shot flag that clearInput resets every battle
     * frame, and the other is a held flag that only keyReleased or showNotify resets. For UP,
     * upPressed is one-shot and holdUp is held.
     */
    public void keyPressed(int keyCode) {

        anyKeyPressed = 1;

        if (keyCode == -6) {

            softLeftFlag = 1;

        } else if (keyCode == -5) {

            firePressed = 1;

            holdFire = 1;

        } else if (keyCode == -7) {

            softRightFlag = 1;

            // This key sets cancelPressed only in screenMode 1, while key '3' sets it in any mode.
            if (screenMode == MODE_PLAY) {

                cancelPressed = 1;

            }

        } else if (keyCode == Canvas.KEY_STAR) {

            starPressed = 1;

        } else {

            switch (getGameAction(keyCode)) {

                case Canvas.UP:

                    holdUp = 1;

                    upPressed = 1;

                    break;

                case Canvas.LEFT:

                    holdLeft = 1;

                    leftPressed = 1;

                    break;

                case Canvas.RIGHT:

                    holdRight = 1;

                    rightPressed = 1;

                    break;

                case Canvas.DOWN:

                    holdDown = 1;

                    downPressed = 1;

                    break;

                case FIRE:

                    holdFire = 1;

                    firePressed = 1;

                    break;

            }

            // Digits are checked by character code after the game action switch. A digit that also
            // maps to a direction sets both groups of flags.
            if (keyCode > 0) {

                switch (keyCode) {

                    case '0': //48

                        keyZeroPressed = 1;

                        holdKeyZero = 1;

                        break;

                    case '1': //49

                        keyOnePressed = 1;

                        holdKeyOne = 1;

                        break;

                    case '3': //51

                        cancelPressed = 1;

                        holdKeyThree = 1;

                        break;

                    case '7': //55

                        keySevenPressed = 1;

                        holdKeySeven = 1;

                        break;

                    case '9': //57

                        keyNinePressed = 1;

                        holdKeyNine = 1;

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

            holdFire = 0;

        } else {

            switch (getGameAction(keyCode)) {

                case Canvas.UP:

                    holdUp = 0;

                    break;

                case Canvas.LEFT:

                    holdLeft = 0;

                    break;

                case Canvas.RIGHT:

                    holdRight = 0;

                    break;

                case Canvas.DOWN:

                    holdDown = 0;

                    break;

                case FIRE:

                    holdFire = 0;

                    break;

            }

        }

        if (keyCode > 0) {

            switch (keyCode) {

                case '0':

                    holdKeyZero = 0;

                    break;

                case '1':

                    holdKeyOne = 0;

                    break;

                case '3':

                    holdKeyThree = 0;

                    break;

                case '7':

                    holdKeySeven = 0;

                    break;

                case '9':

                    holdKeyNine = 0;

                    break;

            }

        }

    }

    public void clearInput() {

        anyKeyPressed = 0;

        upPressed = 0;

        downPressed = 0;

        leftPressed = 0;

        rightPressed = 0;

        softLeftFlag = 0;

        firePressed = 0;

        softRightFlag = 0;

        keyOnePressed = 0;

        cancelPressed = 0;

        keyZeroPressed = 0;

        keySevenPressed = 0;

        keyNinePressed = 0;

        starPressed = 0;

    }

    /**
     * Held flags are cleared too, so a key released while the canvas was hidden cannot stay down.
     */
    public void showNotify() {

        canRender = true;

        clearInput();

        holdUp = 0;

        holdDown = 0;

        holdLeft = 0;

        holdRight = 0;

        holdFire = 0;

        holdKeyOne = 0;

        holdKeyThree = 0;

        holdKeyZero = 0;

        holdKeySeven = 0;

        holdKeyNine = 0;

    }

    /**
     * Hiding the canvas pauses the game: pauseMenuShown stops update in paint and brings up the pause
     * menu.
     */
    public void hideNotify() {

        pauseGame();

    }

    public void pauseGame() {

        pauseMenuShown = true;

        gameThread.controlMusic(3);

        gameThread.controlMusic(0);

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
            if (enumeration.hasNextElement()) {

                recordFound = true;

                ByteArrayInputStream recordBytes = new ByteArrayInputStream(recorder.getRecord(enumeration.nextRecordId()));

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

            // selectedSaveSlot 0, 1 and 2 map to the same three names saveSlotData writes. Any other value
            // leaves recordName null.
            if (selectedSaveSlot == 0) {

                recordName = "longSave4";

            }

            if (selectedSaveSlot == 1) {

                recordName = "longSave2";

            }

            if (selectedSaveSlot == 2) {

                recordName = "longSave3";

            }

            RecordStore recorder = RecordStore.openRecordStore(recordName, true);

            RecordEnumeration enumeration = recorder.enumerateRecords(null, null, true);

            if (enumeration.hasNextElement()) { //既に記録がある

                recordFound = true;

                ByteArrayInputStream recordBytes = new ByteArrayInputStream(recorder.getRecord(enumeration.nextRecordId()));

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

            // selectedSaveSlot 0, 1 and 2 map to the same three names saveFullState writes. Any other value
            // leaves recordName null.
            if (selectedSaveSlot == 0) {

                recordName = "longSave14";

            }

            if (selectedSaveSlot == 1) {

                recordName = "longSave12";

            }

            if (selectedSaveSlot == 2) {

                recordName = "longSave13";

            }

            RecordStore recorder = RecordStore.openRecordStore(recordName, true);

            RecordEnumeration enumeration = recorder.enumerateRecords(null, null, true);

            if (enumeration.hasNextElement()) {

                recordFound = true;

                ByteArrayInputStream recordBytes = new ByteArrayInputStream(recorder.getRecord(enumeration.nextRecordId()));

                DataInputStream inputStream = new DataInputStream(recordBytes);

                int i = 0;

                funds = inputStream.readInt();

                partySize = inputStream.readInt();

                // Every roster object and all eight fielded slots are replaced with blank Heroes
                // before any reads. Fielded slots past partySize stay blank.
                for (int u = 0; u < maxUnits; u++) {

                    heroRoster[u] = new Hero();

                }

                for (int u = 0; u < 8; u++) {

                    partyHeroes[u] = new Hero();

                }

                startingClass = inputStream.readInt();

                scriptStep = inputStream.readInt();

                activeMonsterRangeShown = inputStream.readInt();

                // Reads monsterPixelX and monsterCount, which bound the unit and link loops below.
                readUnitState(inputStream);

                for (int u = 0; u < maxUnits; u++) {

                    loadPlayer(inputStream, u, heroRoster);

                }

                // 出战的主人公引用同一批角色对象
                for (int k = 0; k < partySize; k++) {

                    // The blank Hero made above only carries the saved index. The slot is then
                    // replaced by the heroRoster entry that index names, so a fielded hero and its
                    // roster entry become one object. The index must lie in 0 to maxUnits-1.
                    partyHeroes[k].heroRosterIndex = inputStream.readInt();

                    partyHeroes[k] = heroRoster[partyHeroes[k].heroRosterIndex];

                    // Allocated after the swap, so the grid lands on the shared heroRoster object.
                    partyHeroes[k].heroDistanceGrid = new byte[gridSize][gridSize];

                }

                for (int u = 0; u < 14; u++) {

                    computeRosterMaxHpMp(u);

                }

                for (int k = 0; k < partySize; k++) {

                }

                for (int u = 0; u < unitNum; u++) {

                    loadUnit(inputStream, u, units);

                }

                applyScriptedUnits();

                for (int u = 0; u < monsterNum; u++) {

                    loadEnemyId(inputStream, u, enemies);

                }

                // These blocks must stay in the same order as the matching save calls in
                // saveFullState.
                loadFlags(inputStream);

                loadHeroWeapons(inputStream, partyHeroes);

                loadUnitWeapons(inputStream, units);

                loadHeroArmors(inputStream, partyHeroes);

                loadUnitArmors(inputStream, units);

                loadHeroHelmets(inputStream, partyHeroes);

                loadHeroAccessories(inputStream, partyHeroes);

                loadBagItems(inputStream);

                loadWeaponSlots(inputStream);

                loadArmorSlots(inputStream);

                loadHelmetSlots(inputStream);

                loadAccessorySlots(inputStream);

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

            if (selectedSaveSlot == 0) {

                recordName = "longSave4";

            }

            if (selectedSaveSlot == 1) {

                recordName = "longSave2";

            }

            if (selectedSaveSlot == 2) {

                recordName = "longSave3";

            }

            RecordStore recorder = RecordStore.openRecordStore(recordName, true);

            RecordEnumeration enumeration = recorder.enumerateRecords(null, null, true);

            enumeration.reset();

            // Overwrites the first record when one exists and adds one otherwise, so each store
            // holds a single save.
            if (enumeration.hasNextElement()) {

                recorder.setRecord(enumeration.nextRecordId(), data, 0, data.length);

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

            for (int u = 0; u < partySize; u++) {

            }

            // This write order is the read order of loadFullState. It is five ints, then monsterPixelX
            // and monsterCount (read inside readUnitState), maxUnits players, partySize roster
            // indices, monsterPixelX units, monsterCount links, then the fixed block list. Adding or
            // moving a field on one side only shifts every later read.
            dataStream.writeInt(funds);

            dataStream.writeInt(partySize);

            dataStream.writeInt(startingClass);

            dataStream.writeInt(scriptStep);

            dataStream.writeInt(activeMonsterRangeShown);

            dataStream.writeInt(unitNum);

            dataStream.writeInt(monsterNum);

            for (int u = 0; u < maxUnits; u++) {

                savePlayer(dataStream, u, heroRoster);

            }

            // heroRosterIndex is set to each roster entry's own index only after the players are written.
            // The values written below are therefore positions in heroRoster, which holds because
            // every partyHeroes entry is one of the heroRoster objects, the way loadFullState rebuilds
            // them.
            for (int rosterIndex = 0; rosterIndex < maxUnits; rosterIndex++) {

                heroRoster[rosterIndex].heroRosterIndex = rosterIndex;

            }

            for (int partyIndex = 0; partyIndex < partySize; partyIndex++) {

                dataStream.writeInt(partyHeroes[partyIndex].heroRosterIndex);

                System.out.println("index" + partyHeroes[partyIndex].heroRosterIndex);

            }

            for (int u = 0; u < unitNum; u++) {

                saveUnit(dataStream, u, units);

            }

            for (int u = 0; u < monsterNum; u++) {

                saveEnemyId(dataStream, u, enemies);

            }

            saveFlags(dataStream);

            saveHeroWeapons(dataStream, partyHeroes);

            saveUnitWeapons(dataStream, units);

            saveHeroArmors(dataStream, partyHeroes);

            saveUnitArmors(dataStream, units);

            saveHeroHelmets(dataStream, partyHeroes);

            saveHeroAccessories(dataStream, partyHeroes);

            saveBagItems(dataStream);

            saveWeaponSlots(dataStream);

            saveArmorSlots(dataStream);

            saveHelmetSlots(dataStream);

            saveAccessorySlots(dataStream);

            byte[] data = outputStream.toByteArray();

            String recordName = null;

            if (selectedSaveSlot == 0) {

                recordName = "longSave14";

            }

            if (selectedSaveSlot == 1) {

                recordName = "longSave12";

            }

            if (selectedSaveSlot == 2) {

                recordName = "longSave13";

            }

            RecordStore recorder = RecordStore.openRecordStore(recordName, true);

            RecordEnumeration enumeration = recorder.enumerateRecords(null, null, true);

            enumeration.reset();

            if (enumeration.hasNextElement()) {

                recorder.setRecord(enumeration.nextRecordId(), data, 0, data.length);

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

                recorder.setRecord(enumeration.nextRecordId(), data, 0, data.length);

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

            // listCursor picks which of the three summary slots takes a snapshot of heroRoster[0]. The
            // other two are written back from the fields as they stand, so loadRecordData should
            // have filled them first or they go out as their defaults.
            if (listCursor == 0) {

                hasRecordA = true;

                recordAHeroLevel = heroRoster[0].heroLevel;

                recordAIconId = heroRoster[0].unitId;

            }

            if (listCursor == 1) {

                hasRecordB = true;

                recordBHeroLevel = heroRoster[0].heroLevel;

                recordBIconId = heroRoster[0].unitId;

            }

            if (listCursor == 2) {

                hasRecordC = true;

                recordCHeroLevel = heroRoster[0].heroLevel;

                recordCIconId = heroRoster[0].unitId;

            }

            // Order must match readRecordData: six ints, then four booleans.
            dataStream.writeInt(recordAHeroLevel);

            dataStream.writeInt(recordBHeroLevel);

            dataStream.writeInt(recordCHeroLevel);

            dataStream.writeInt(recordAIconId);

            dataStream.writeInt(recordBIconId);

            dataStream.writeInt(recordCIconId);

            dataStream.writeBoolean(hasRecordA);

            dataStream.writeBoolean(hasRecordB);

            dataStream.writeBoolean(hasRecordC);

            dataStream.writeBoolean(hellDifficultyUnlocked);

        } catch (Exception e) {

        }

    }

    public void writeGameState(DataOutputStream dataStream) {

        try {

            dataStream.writeInt(stageId);

            dataStream.writeInt(level);

            dataStream.writeInt(bonus);

            dataStream.writeInt(specialChestsOpened);

            dataStream.writeInt(roundNumber);

            dataStream.writeInt(gameState);

            dataStream.writeInt(heroRoster[0].strength);

            dataStream.writeInt(heroRoster[0].intelligence);

            dataStream.writeInt(heroRoster[0].leadership);

            dataStream.writeBoolean(endTurnDeclined);

        } catch (Exception e) {

        }

    }

//下方是各类读写用函数

    public void readRecordData(DataInputStream dataStream) {

        try {

            recordAHeroLevel = dataStream.readInt();

            recordBHeroLevel = dataStream.readInt();

            recordCHeroLevel = dataStream.readInt();

            recordAIconId = dataStream.readInt();

            recordBIconId = dataStream.readInt();

            recordCIconId = dataStream.readInt();

            hasRecordA = dataStream.readBoolean();

            hasRecordB = dataStream.readBoolean();

            hasRecordC = dataStream.readBoolean();

            hellDifficultyUnlocked = dataStream.readBoolean();

        } catch (Exception e) {

        }

    }

    public void readGameState(DataInputStream dataStream) {

        try {

            // Reads by position, in the order writeGameState writes: nine ints, then one boolean.
            // The sixth to ninth ints land in battleState, attackValue, intelligenceValue and leadershipValue.
            stageId = dataStream.readInt();

            level = dataStream.readInt();

            rescaleCatalogEquipment();

            bonus = dataStream.readInt();

            specialChestsOpened = dataStream.readInt();

            roundNumber = dataStream.readInt();

            battleState = dataStream.readInt();

            attackValue = dataStream.readInt();

            intelligenceValue = dataStream.readInt();

            leadershipValue = dataStream.readInt();

            endTurnDeclined = dataStream.readBoolean();

            // Per-battle counters and flags are not stored, so a loaded game always starts with
            // them cleared.
            heroLevelUpCount = 0;

            enemyLevelUpCount = 0;

            heroLevelUpPending = false;

            heroWeaponLevelUpPending = false;

            heroArmorLevelUpPending = false;

        } catch (Exception e) {

        }

    }

    public void readUnitState(DataInputStream dataStream) {

        try {

            stateTimer = 0;

            actionCode = 0;

            initRoster();

            this.unitNum = dataStream.readInt();

            System.out.println("enemyII" + this.unitNum);

            monsterNum = dataStream.readInt();

            System.out.println("enemyII" + monsterNum);

            // 以下调用会改动数量，先保存读出的值
            int savedUnitCount = this.unitNum;

            int savedMonsterCount = monsterNum;

            // Entries are created before refreshStage, updateShopStockSizes and spawnUnits run. The
            // counts are put back after those calls, so the loop below visits exactly the number
            // of units saved.
            for (int i = 0; i < this.unitNum; i++) {

                units[i] = new BattleState();

            }

            for (int i = 0; i < monsterNum; i++) {

                enemies[i] = new Battle();

            }

            refreshStage();

            updateShopStockSizes();

            spawnUnits();

            this.unitNum = savedUnitCount;

            monsterNum = savedMonsterCount;

            for (int i = 0; i < this.unitNum; i++) {

                // Each unit gets a fresh gridSize by gridSize enemyDistanceGrid before its stats, effects and
                // position are applied.
                units[i].enemyDistanceGrid = new byte[gridSize][gridSize];

                initUnitStats(i);

                equipEnemyUnitByCode(i);

                initEnemyUnitLevel(i);

            }

            applyStageConfig();

            stageScript.loadStage();

        } catch (Exception e) {

        }

    }


	/**
	 * Clears everything releaseAllImages covers, then loads the menu images and sprite slots 1..3
	 * and 18..24. The "i != 4 && i <= 4" test admits only 1, 2 and 3. An IOException stops the
	 * remaining loads, but images already assigned stay set.
	 */
	public void loadBaseImages() {
		this.releaseAllImages();
		try {
			this.backgroundImage = Image.createImage("/menB.png");
			this.arrowImage = Image.createImage("/arrow.png");
			this.upDownImage = Image.createImage("/updown.png");

			int i;
			// Right after the release every tile slot is null, so the null check here never skips
			// anything.
			for (i = 1; i < 88; ++i) {
				if (this.tileImages[i] == null) {
					if (i != 4 && i <= 4) {
						this.tileImages[i] = Image.createImage("/pic_" + (i + 1) + ".png");
					}

					if (i >= 18 && i <= 24) {
						this.tileImages[i] = Image.createImage("/pic_" + (i + 1) + ".png");
					}
				}
			}

			for (i = 1; i < 35; ++i) {
				if (this.frames[i] == null) {
					if (i != 4 && i <= 4) {
						this.frames[i] = Image.createImage("/move1_" + (i + 1) + ".png");
					}

					if (i >= 18 && i <= 24) {
						this.frames[i] = Image.createImage("/move1_" + (i + 1) + ".png");
					}
				}

				// altMoveFrames[23] is never cleared by releaseAllImages, so it is never reloaded
				// here. It stays null until some other code sets it.
				if (i != 23 && this.altMoveFrames[i] == null) {
					if (i != 4 && i <= 4) {
						this.altMoveFrames[i] = Image.createImage("/move2_" + (i + 1) + ".png");
					}

					if (i >= 18 && i <= 24) {
						this.altMoveFrames[i] = Image.createImage("/move2_" + (i + 1) + ".png");
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads slots 27..34 only where still null, then computes their offsets.
	 */
	public void loadMidPictures() {
		try {
			int i;
			for (i = 1; i < 88; ++i) {
				if (this.tileImages[i] == null && i > 26 && i <= 34) {
					this.tileImages[i] = Image.createImage("/pic_" + (i + 1) + ".png");
				}
			}

			for (i = 1; i < 35; ++i) {
				if (this.frames[i] == null && i > 26 && i <= 34) {
					this.frames[i] = Image.createImage("/move1_" + (i + 1) + ".png");
				}

				if (i != 33 && this.altMoveFrames[i] == null && i > 26 && i <= 34) {
					this.altMoveFrames[i] = Image.createImage("/move2_" + (i + 1) + ".png");
				}
			}

			for (i = 1; i < 35; ++i) {
				if (this.attackImages1[i] == null && i > 26 && i <= 34) {
					this.attackImages1[i] = Image.createImage("/gongji1_" + (i + 1) + ".png");
				}

				if (this.attackImages2[i] == null && i > 26 && i <= 34) {
					this.attackImages2[i] = Image.createImage("/gongji2_" + (i + 1) + ".png");
				}
			}

			// This step needs both tileImages[i] and attackImages1[i] for 27..34. An IOException
			// above jumps past it, so the offsets keep their old values. For a 20x30 sprite,
			// offsetX = (26-20)/2 = 3 and offsetY = 38-30 = 8. A sprite wider than 26 gives a
			// negative offset, e.g. 30 wide gives -2. The byte cast assumes the result fits
			// -128..127.
			for (i = 1; i < 35; ++i) {
				if (i > 26 && i <= 34) {
					this.spriteOffsetX[i] = (byte) ((26 - this.tileImages[i].getWidth()) / 2);
					this.spriteOffsetY[i] = (byte) (38 - this.tileImages[i].getHeight());
					this.attackOffsetX[i] = (byte) ((26 - this.attackImages1[i].getWidth()) / 2);
					this.attackOffsetY[i] = (byte) (38 - this.attackImages1[i].getHeight());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as loadMidPictures, restricted to slot 27.
	 */
	public void loadPictureTwentySeven() {
		try {
			int i;
			for (i = 1; i < 88; ++i) {
				if (this.tileImages[i] == null && i == 27) {
					this.tileImages[i] = Image.createImage("/pic_" + (i + 1) + ".png");
				}
			}

			for (i = 1; i < 35; ++i) {
				if (this.frames[i] == null && i == 27) {
					this.frames[i] = Image.createImage("/move1_" + (i + 1) + ".png");
				}

				if (i != 33 && this.altMoveFrames[i] == null && i == 27) {
					this.altMoveFrames[i] = Image.createImage("/move2_" + (i + 1) + ".png");
				}
			}

			for (i = 1; i < 35; ++i) {
				if (this.attackImages1[i] == null && i == 27) {
					this.attackImages1[i] = Image.createImage("/gongji1_" + (i + 1) + ".png");
				}

				if (this.attackImages2[i] == null && i == 27) {
					this.attackImages2[i] = Image.createImage("/gongji2_" + (i + 1) + ".png");
				}
			}

			for (i = 1; i < 35; ++i) {
				if (i == 27) {
					this.spriteOffsetX[i] = (byte) ((26 - this.tileImages[i].getWidth()) / 2);
					this.spriteOffsetY[i] = (byte) (38 - this.tileImages[i].getHeight());
					this.attackOffsetX[i] = (byte) ((26 - this.attackImages1[i].getWidth()) / 2);
					this.attackOffsetY[i] = (byte) (38 - this.attackImages1[i].getHeight());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads slots 9 and 10 unconditionally, replacing any images already there.
	 */
	public void loadPicturesTenEleven() {
		try {
			this.tileImages[9] = Image.createImage("/pic_10.png");
			this.tileImages[10] = Image.createImage("/pic_11.png");
			this.frames[9] = Image.createImage("/move1_10.png");
			this.frames[10] = Image.createImage("/move1_11.png");
			this.altMoveFrames[9] = Image.createImage("/move2_10.png");
			this.altMoveFrames[10] = Image.createImage("/move2_11.png");
			this.attackImages1[9] = Image.createImage("/gongji1_10.png");
			this.attackImages1[10] = Image.createImage("/gongji1_11.png");
			this.attackImages2[9] = Image.createImage("/gongji2_10.png");
			this.attackImages2[10] = Image.createImage("/gongji2_11.png");

			for (int i = 1; i < 35; ++i) {
				if (i == 9 || i == 10) {
					this.spriteOffsetX[i] = (byte) ((26 - this.tileImages[i].getWidth()) / 2);
					this.spriteOffsetY[i] = (byte) (38 - this.tileImages[i].getHeight());
					this.attackOffsetX[i] = (byte) ((26 - this.attackImages1[i].getWidth()) / 2);
					this.attackOffsetY[i] = (byte) (38 - this.attackImages1[i].getHeight());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads only slot 9, unconditionally.
	 */
	public void loadPictureTen() {
		try {
			this.tileImages[9] = Image.createImage("/pic_10.png");
			this.frames[9] = Image.createImage("/move1_10.png");
			this.altMoveFrames[9] = Image.createImage("/move2_10.png");
			this.attackImages1[9] = Image.createImage("/gongji1_10.png");
			this.attackImages2[9] = Image.createImage("/gongji2_10.png");

			for (int i = 1; i < 35; ++i) {
				if (i == 9) {
					this.spriteOffsetX[i] = (byte) ((26 - this.tileImages[i].getWidth()) / 2);
					this.spriteOffsetY[i] = (byte) (38 - this.tileImages[i].getHeight());
					this.attackOffsetX[i] = (byte) ((26 - this.attackImages1[i].getWidth()) / 2);
					this.attackOffsetY[i] = (byte) (38 - this.attackImages1[i].getHeight());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads slots 11..14 plus boss_1..boss_4 into bossImages 0..3. All of them are overwritten
	 * even if already present.
	 */
	public void loadBossImages() {
		try {
			this.tileImages[11] = Image.createImage("/pic_12.png");
			this.tileImages[12] = Image.createImage("/pic_13.png");
			this.tileImages[13] = Image.createImage("/pic_14.png");
			this.tileImages[14] = Image.createImage("/pic_15.png");
			this.frames[11] = Image.createImage("/move1_12.png");
			this.frames[12] = Image.createImage("/move1_13.png");
			this.frames[13] = Image.createImage("/move1_14.png");
			this.frames[14] = Image.createImage("/move1_15.png");
			this.altMoveFrames[11] = Image.createImage("/move2_12.png");
			this.altMoveFrames[12] = Image.createImage("/move2_13.png");
			this.altMoveFrames[13] = Image.createImage("/move2_14.png");
			this.altMoveFrames[14] = Image.createImage("/move2_15.png");
			this.attackImages1[11] = Image.createImage("/gongji1_12.png");
			this.attackImages1[12] = Image.createImage("/gongji1_13.png");
			this.attackImages1[13] = Image.createImage("/gongji1_14.png");
			this.attackImages1[14] = Image.createImage("/gongji1_15.png");
			this.attackImages2[11] = Image.createImage("/gongji2_12.png");
			this.attackImages2[12] = Image.createImage("/gongji2_13.png");
			this.attackImages2[13] = Image.createImage("/gongji2_14.png");
			this.attackImages2[14] = Image.createImage("/gongji2_15.png");
			this.bossImages[0] = Image.createImage("/boss_1.png");
			this.bossImages[1] = Image.createImage("/boss_2.png");
			this.bossImages[2] = Image.createImage("/boss_3.png");
			this.bossImages[3] = Image.createImage("/boss_4.png");

			for (int i = 1; i < 35; ++i) {
				if (i == 11 || i == 12 || i == 13 || i == 14) {
					this.spriteOffsetX[i] = (byte) ((26 - this.tileImages[i].getWidth()) / 2);
					this.spriteOffsetY[i] = (byte) (38 - this.tileImages[i].getHeight());
					this.attackOffsetX[i] = (byte) ((26 - this.attackImages1[i].getWidth()) / 2);
					this.attackOffsetY[i] = (byte) (38 - this.attackImages1[i].getHeight());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads slots 17 and 9 and boss_7 into bossImages[6].
	 */
	public void loadPictureEighteen() {
		try {
			this.tileImages[17] = Image.createImage("/pic_18.png");
			this.tileImages[9] = Image.createImage("/pic_10.png");
			this.frames[17] = Image.createImage("/move1_18.png");
			this.frames[9] = Image.createImage("/move1_10.png");
			this.altMoveFrames[17] = Image.createImage("/move2_18.png");
			this.altMoveFrames[9] = Image.createImage("/move2_10.png");
			this.attackImages1[17] = Image.createImage("/gongji1_18.png");
			this.attackImages1[9] = Image.createImage("/gongji1_10.png");
			this.attackImages2[17] = Image.createImage("/gongji2_18.png");
			this.attackImages2[9] = Image.createImage("/gongji2_10.png");
			this.bossImages[6] = Image.createImage("/boss_7.png");

			for (int i = 1; i < 35; ++i) {
				if (i == 9 || i == 17) {
					this.spriteOffsetX[i] = (byte) ((26 - this.tileImages[i].getWidth()) / 2);
					this.spriteOffsetY[i] = (byte) (38 - this.tileImages[i].getHeight());
					this.attackOffsetX[i] = (byte) ((26 - this.attackImages1[i].getWidth()) / 2);
					this.attackOffsetY[i] = (byte) (38 - this.attackImages1[i].getHeight());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads every boss except boss_6 (bossImages[5]), plus slots 15, 17 and 34. frames[15] and
	 * altMoveFrames[15] are not loaded here; releaseAllImages never clears them.
	 */
	public void loadMiscPictures() {
		try {
			for (int i = 0; i < 7; ++i) {
				if (i != 5) {
					this.bossImages[i] = Image.createImage("/boss_" + (i + 1) + ".png");
				}
			}

			this.tileImages[34] = Image.createImage("/pic_35.png");
			this.tileImages[15] = Image.createImage("/pic_16.png");
			this.tileImages[17] = Image.createImage("/pic_18.png");
			this.frames[34] = Image.createImage("/move1_35.png");
			this.frames[17] = Image.createImage("/move1_18.png");
			this.altMoveFrames[34] = Image.createImage("/move2_35.png");
			this.altMoveFrames[17] = Image.createImage("/move2_18.png");
			this.attackImages1[34] = Image.createImage("/gongji1_35.png");
			this.attackImages1[15] = Image.createImage("/gongji1_16.png");
			this.attackImages1[17] = Image.createImage("/gongji1_18.png");
			this.attackImages2[34] = Image.createImage("/gongji2_35.png");
			this.attackImages2[15] = Image.createImage("/gongji2_16.png");
			this.attackImages2[17] = Image.createImage("/gongji2_18.png");
			this.spriteOffsetX[34] = (byte) ((26 - this.tileImages[34].getWidth()) / 2);
			this.spriteOffsetY[34] = (byte) (38 - this.tileImages[34].getHeight());
			this.attackOffsetX[34] = (byte) ((26 - this.attackImages1[34].getWidth()) / 2);
			this.attackOffsetY[34] = (byte) (38 - this.attackImages1[34].getHeight());

			// Covers 15 and 17. Slot 16 is skipped because nothing here loads its images.
			for (int i = 15; i < 18; ++i) {
				if (i != 16) {
					this.spriteOffsetX[i] = (byte) ((26 - this.tileImages[i].getWidth()) / 2);
					this.spriteOffsetY[i] = (byte) (38 - this.tileImages[i].getHeight());
					this.attackOffsetX[i] = (byte) ((26 - this.attackImages1[i].getWidth()) / 2);
					this.attackOffsetY[i] = (byte) (38 - this.attackImages1[i].getHeight());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Starts from a full release, then loads tiles 35..87, the base sprite set and the
	 * battle-screen images. The menu background and arrow images from loadBaseImages are not
	 * loaded here. shadowImage, attackImage and fighterImage2 are not cleared by releaseAllImages,
	 * so they stay referenced until reassigned.
	 */
	public void loadAllImages() {
		this.releaseAllImages();

		try {
			this.upDownImage = Image.createImage("/updown.png");
			this.attackImage = Image.createImage("/mf1.png");
			this.moveRangeImage = Image.createImage("/mf2.png");
			for (int i = 35; i < 63; ++i) {
				this.tileImages[i] = Image.createImage("/pic_" + (i + 1) + ".png");
			}

			for (int i = 63; i < 88; ++i) {
				this.tileImages[i] = Image.createImage("/pic_" + (i + 1) + ".png");
			}

			for (int i = 1; i < 88; ++i) {
				if (this.tileImages[i] == null) {
					if (i != 4 && i <= 4) {
						this.tileImages[i] = Image.createImage("/pic_" + (i + 1) + ".png");
					}

					if (i >= 18 && i <= 24) {
						this.tileImages[i] = Image.createImage("/pic_" + (i + 1) + ".png");
					}
				}
			}

			for (int i = 1; i < 35; ++i) {
				if (this.frames[i] == null) {
					if (i != 4 && i <= 4) {
						this.frames[i] = Image.createImage("/move1_" + (i + 1) + ".png");
					}

					if (i >= 18 && i <= 24) {
						this.frames[i] = Image.createImage("/move1_" + (i + 1) + ".png");
					}
				}

				if (i != 23 && this.altMoveFrames[i] == null) {
					if (i != 4 && i <= 4) {
						this.altMoveFrames[i] = Image.createImage("/move2_" + (i + 1) + ".png");
					}

					if (i >= 18 && i <= 24) {
						this.altMoveFrames[i] = Image.createImage("/move2_" + (i + 1) + ".png");
					}
				}
			}

			for (int i = 1; i < 35; ++i) {
				if (this.attackImages1[i] == null) {
					if (i != 4 && i <= 4) {
						this.attackImages1[i] = Image.createImage("/gongji1_" + (i + 1) + ".png");
					}

					if (i >= 18 && i <= 24) {
						this.attackImages1[i] = Image.createImage("/gongji1_" + (i + 1) + ".png");
					}
				}

				if (this.attackImages2[i] == null) {
					if (i != 4 && i <= 4) {
						this.attackImages2[i] = Image.createImage("/gongji2_" + (i + 1) + ".png");
					}

					if (i >= 18 && i <= 24) {
						this.attackImages2[i] = Image.createImage("/gongji2_" + (i + 1) + ".png");
					}
				}
			}

			// Offsets are computed for exactly the slots loaded above, 1..3 and 18..24. Any other
			// slot would call getWidth on a null image.
			for (int i = 1; i < 35; ++i) {
				if (i != 4 && i <= 4 || i >= 18 && i <= 24) {
					this.spriteOffsetX[i] = (byte) ((26 - this.tileImages[i].getWidth()) / 2);
					this.spriteOffsetY[i] = (byte) (38 - this.tileImages[i].getHeight());
					this.attackOffsetX[i] = (byte) ((26 - this.attackImages1[i].getWidth()) / 2);
					this.attackOffsetY[i] = (byte) (38 - this.attackImages1[i].getHeight());
				}
			}

			// 攻击界面
			this.attackImage1 = Image.createImage("/gongji1.png");
			this.attackImage2 = Image.createImage("/gongji2.png");
			this.critImage1 = Image.createImage("/baoji1.png");
			this.critImage2 = Image.createImage("/baoji2.png");
			this.arrowBack = Image.createImage("/gongji3.png");
			this.arrowFront = Image.createImage("/gongji4.png");
			this.badgeBack = Image.createImage("/baoji3.png");
			this.badgeFront = Image.createImage("/baoji4.png");
			this.minusImage = Image.createImage("/-.png");
			this.plusImage = Image.createImage("/+.png");
			this.healDigitsImage = Image.createImage("/z09.png");
			this.digitsImage = Image.createImage("/f09.png");
			this.bigAttackImage1 = Image.createImage("/bgongji1.png");
			this.bigAttackImage2 = Image.createImage("/bgongji2.png");
			this.bigAttackImage3 = Image.createImage("/bgongji3.png");
			this.actedMarkImage = Image.createImage("/jieSu.png");
			this.healMarkImage = Image.createImage("/jiaxue.png");
			this.healImage1 = Image.createImage("/jiaxue1.png");
			this.impactImage1 = Image.createImage("/zy1.png");
			this.impactImage2 = Image.createImage("/zy2.png");
			this.impactImage3 = Image.createImage("/zy3.png");
			this.energyImage1 = Image.createImage("/jy1.png");
			this.energyImage2 = Image.createImage("/jy2.png");
			this.energyImage3 = Image.createImage("/jy3.png");
			this.poisonImage1 = Image.createImage("/du1.png");
			this.poisonImage2 = Image.createImage("/du2.png");
			this.poisonImage3 = Image.createImage("/du3.png");
			this.fireImage1 = Image.createImage("/huo1.png");
			this.fireImage2 = Image.createImage("/huo2.png");
			this.fireImage3 = Image.createImage("/huo3.png");
			this.waterImage1 = Image.createImage("/shui1.png");
			this.waterImage2 = Image.createImage("/shui2.png");
			this.stoneImage1 = Image.createImage("/shi1.png");
			this.stoneImage2 = Image.createImage("/shi2.png");
			this.chestImage = Image.createImage("/baoxiang.png");
			this.shadowImage = Image.createImage("/shadow.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * These five images are cleared only here, never by releaseAllImages.
	 */
	public void releaseTopImages() {
		this.logoScreenImage = null;
		this.splashImage = null;
		this.cursorImage = null;
		this.introLogoImage = null;
		this.footerImage = null;
	}

	/**
	 * Drops references so the garbage collector can reclaim the images. It deliberately leaves
	 * slot 0 of every array and frames[15] untouched, along with altMoveFrames[15], [23] and [33].
	 * The loaders test for null, so they will not reload those surviving slots. chestImageAlt is
	 * cleared here although no loader shown assigns it.
	 */
	public void releaseAllImages() {
		int i;
		this.bottomImage = null;
		this.menuLogoImage = null;
		this.menuEntryImage = null;
		this.backgroundImage = null;
		this.rightImage = null;
		this.leftImage = null;
		this.gaugeImage = null;
		this.arrowImage = null;
		this.upDownImage = null;
		this.cursorImage4 = null;
		this.panelImage = null;

		for (i = 1; i < 88; ++i) {
			this.tileImages[i] = null;
		}

		for (i = 1; i < 35; ++i) {
			// Skipping i == 15 also skips the inner block, so altMoveFrames[15] survives too.
			if (i != 15) {
				this.frames[i] = null;
				if (i != 23 && i != 33) {
					this.altMoveFrames[i] = null;
				}
			}
		}

		for (i = 0; i < 7; ++i) {
			this.bossImages[i] = null;
		}

		for (i = 1; i < 35; ++i) {
			this.attackImages1[i] = null;
			this.attackImages2[i] = null;
		}

		this.attackImage1 = null;
		this.attackImage2 = null;
		this.critImage1 = null;
		this.critImage2 = null;
		this.arrowBack = null;
		this.arrowFront = null;
		this.badgeBack = null;
		this.badgeFront = null;
		this.minusImage = null;
		this.plusImage = null;
		this.healDigitsImage = null;
		this.digitsImage = null;
		this.bigAttackImage1 = null;
		this.bigAttackImage2 = null;
		this.bigAttackImage3 = null;
		this.actedMarkImage = null;
		this.healMarkImage = null;
		this.healImage1 = null;
		this.impactImage1 = null;
		this.impactImage2 = null;
		this.impactImage3 = null;
		this.energyImage1 = null;
		this.energyImage2 = null;
		this.energyImage3 = null;
		this.poisonImage1 = null;
		this.poisonImage2 = null;
		this.poisonImage3 = null;
		this.fireImage1 = null;
		this.fireImage2 = null;
		this.fireImage3 = null;
		this.waterImage1 = null;
		this.waterImage2 = null;
		this.stoneImage1 = null;
		this.stoneImage2 = null;
		this.chestImageAlt = null;
		this.chestImage = null;
	}

	/**
	 * Clears tile slots 1..33 only. Slot 34, tiles 35..87 and all the other arrays keep their
	 * images.
	 */
	public void releasePictures() {
		for (int i = 1; i < 34; ++i) {
			this.tileImages[i] = null;
		}

	}


	public void initItemTable(){
		// All 20 slots get a default Button first so that entries 12 to 19 are non-null for the
		// loop below. itemCatalog must already hold at least 20 elements.
		for(int i = 0;i < 20;i++){
			itemCatalog[i] = new Button();
		}
		itemCatalog[0] = new Button("小还丹", "生命", 80, 0, 1, 300, 5);
		itemCatalog[1] = new Button("还灵水", "法力", 50, 1, 1, 600, 2);
		itemCatalog[2] = new Button("金创药", "生命", 200, 0, 1, 1000, 0);
		itemCatalog[3] = new Button("还魂水", "法力", 140, 1, 1, 2000, 0);
		itemCatalog[4] = new Button("大还丹", "生命", 560, 0, 1, 3500, 0);
		itemCatalog[5] = new Button("天仙露", "法力", 400, 1, 1, 7000, 0);
		//素质道具系列
		
		itemCatalog[8] = new Button("破坏石", "精炼", 1, 2, 0, 6000, 0);
		itemCatalog[7] = new Button("坚固石", "精炼", 1, 3, 0, 6000, 0);
		itemCatalog[6] = new Button("武力果", "武力", 1, 4, 1, 8000, 0);
		itemCatalog[9] = new Button("智力果", "智力", 1, 5, 1, 8000, 0);
		itemCatalog[10] = new Button("统帅果", "统帅", 1, 6, 1, 8000, 0);
		itemCatalog[11] = new Button("经验果", "等级", 1, 7, 1, 10000, 0);
		shopItemCount = 1;
		// catalogIndex records each entry's own array index. Entries 6 to 8 are filled out of line
		// order, and initBag picks entries by index.
		for(int i = 0;i < 20;i++){
			itemCatalog[i].catalogIndex = i;
		}
	}
	public void initBag(){
		for(int i = 0;i < 20;i++){
			bagItems[i] = null;
		}
		for(int i = 0;i < 20;i++){
			bagItems[i] = new Button();
		}
		// Bag entries are the same Button objects as the catalog entries, so counts written to
		// stockCount are also seen through itemCatalog. The starting bag is item 0 ×5, item 1 ×3 and item 11
		// ×1.
		bagItems[0] = itemCatalog[0];
		bagItems[0].stockCount = 5;
		
		bagItems[1] = itemCatalog[1];
		bagItems[1].stockCount = 3;
		
		bagItems[2] = itemCatalog[11];
		bagItems[2].stockCount = 1;
	}
	public void compactBag(){
		int firstEmptySlot =  -1;
		// The first slot with stockCount 0 is the gap. Later entries are shifted left one place until
		// an empty one has been moved in, which closes that one gap.
		for(int i = 0;i < 20;i++){
			if(bagItems[i].stockCount == 0){
				firstEmptySlot = i;
				break;
			}
		}
		
		if(firstEmptySlot >= 0){
			for(int i = firstEmptySlot;i < 19;i++){
				bagItems[i] = bagItems[i+1];
				if(bagItems[i].stockCount == 0){
					break;
				}
			}
		}
		// NUM_USEITEM becomes the index of the first empty slot, which is the number of entries in
		// front of it, or 20 when every slot holds items.
		for(int i = 0;i < 20;i++){
			if(bagItems[i].stockCount == 0){
				bagCount = i;
				break;
			}else if(bagItems[i].stockCount > 0){
				if(i == 19){
					bagCount = 20;
				}
			}
		}
	}
	public void addItem(int catalogIndex){
		int matchedSlot = -1;
		for (int i=0; i<bagCount; ++i) {
			// Entries are matched by label reference, not by string content. A match only raises
			// the stack count held in stockCount.
			if (bagItems[i].label == itemCatalog[catalogIndex].label) {
				bagItems[i].stockCount++;
				matchedSlot = i;
				break;
			}
		}
		// A new entry goes in at NUM_USEITEM, which must be below 20, the bag size.
		if (matchedSlot < 0) {
			bagItems[bagCount] = itemCatalog[catalogIndex];
			bagItems[bagCount++].stockCount = 1;
		}
	}
	//道具效果
	public void applyItemEffect(){
		// The item only works when the Manhattan distance between partyHeroes[nearbyHeroIndices[0]] and the
		// active unit is at most the item's useRange. For example, offsets of 2 and 1 need a useRange
		// of 3 or more. Out of range, nothing changes and actionState keeps its value.
		if (Math.abs(partyHeroes[nearbyHeroIndices[0]].gridX - partyHeroes[activeUnit].gridX)
				+ Math.abs(partyHeroes[nearbyHeroIndices[0]].gridY - partyHeroes[activeUnit].gridY) <= bagItems[activeItemIndex].useRange) {
			// effectKind selects the effect and effectAmount its amount. Kinds 0 and 1 add effectAmount and cap the result
			// at maxHitPoints and maxMagicPoints respectively. The other kinds add one to a single field.
			if(bagItems[activeItemIndex].effectKind == 0){
				partyHeroes[nearbyHeroIndices[0]].hitPoints += bagItems[activeItemIndex].effectAmount;
				if(partyHeroes[nearbyHeroIndices[0]].hitPoints >= partyHeroes[nearbyHeroIndices[0]].maxHitPoints){
					partyHeroes[nearbyHeroIndices[0]].hitPoints = partyHeroes[nearbyHeroIndices[0]].maxHitPoints;
				}
				actionState = 402;
			}
			if(bagItems[activeItemIndex].effectKind == 1){
				partyHeroes[nearbyHeroIndices[0]].mp += bagItems[activeItemIndex].effectAmount;
				if(partyHeroes[nearbyHeroIndices[0]].mp >= partyHeroes[nearbyHeroIndices[0]].maxMagicPoints){
					partyHeroes[nearbyHeroIndices[0]].mp = partyHeroes[nearbyHeroIndices[0]].maxMagicPoints;
				}
				actionState = 402;
			}
			if(bagItems[activeItemIndex].effectKind == 2){
				partyHeroes[nearbyHeroIndices[0]].heroWeapon.weaponRefineLevel++;
				actionState = 403;
			}
			if(bagItems[activeItemIndex].effectKind == 3){
				partyHeroes[nearbyHeroIndices[0]].heroArmor.armorRefineLevel++;
				actionState = 404;
			}
			if(bagItems[activeItemIndex].effectKind == 4){
				partyHeroes[nearbyHeroIndices[0]].strength++;
				actionState = 405;
			}
			if(bagItems[activeItemIndex].effectKind == 5){
				partyHeroes[nearbyHeroIndices[0]].intelligence++;
				actionState = 406;
			}
			if(bagItems[activeItemIndex].effectKind == 6){
				partyHeroes[nearbyHeroIndices[0]].leadership++;
				actionState = 407;
			}
			if(bagItems[activeItemIndex].effectKind == 7){
				partyHeroes[nearbyHeroIndices[0]].heroLevel++;
				recalcHeroStats(nearbyHeroIndices[0]);
				actionState = 408;
			}
		}
	}
	//重置基本装备表／武器	
	public void resetWeapons(){
		for(int i = 0;i < capacity;i++){
			weaponSlots[i] = null;
		}
		for(int i = 0;i < capacity;i++){
			if(weaponSlots[i] == null){
				weaponSlots[i] = new ItemData();
			}
		}
		for(int i = 0;i < capacity;i++){
			// Labels are compared by reference against the literal "未装备", so a free slot must hold
			// that same literal. weaponCount ends as the index of the first free slot, or
			// equipCapacity when all slots are filled.
			if(weaponSlots[i].label == "未装备"){
				weaponCount = i;
				break;
			}else{
				if(weaponSlots[i].label != "未装备"){
					if(i == capacity-1){
						weaponCount = capacity;
					}
				}
			}
		}
	}
	public void compactWeapons(){
		int firstEmptySlot =  -1;
		for(int i = 0;i < capacity;i++){
			if(weaponSlots[i].label == "未装备"){
				firstEmptySlot = i;
				break;
			}
		}
		
		// Starting at the first free slot, each slot and its successor are passed to
		// renderer.siftWeapon. The walk stops once slot i reads as free after the call.
		if(firstEmptySlot >= 0){
			for(int i = firstEmptySlot;i < capacity-1;i++){
				renderer.copyWeapon(weaponSlots[i],weaponSlots[i+1]);
				if(weaponSlots[i].label == "未装备"){
					break;
				}
			}
		}
		for(int i = 0;i < capacity;i++){
			if(weaponSlots[i].label == "未装备"){
				weaponCount = i;
				break;
			}else if(weaponSlots[i].label != "未装备"){
				if(i == capacity-1){
					weaponCount = capacity;
				}
			}
		}
	}
	//饰品
	public void resetArmorSlots(){
		for(int i = 0;i < capacity;i++){
			armorInventory[i] = null;
		}
		for(int i = 0;i < capacity;i++){
			if(armorInventory[i] == null){
				armorInventory[i] = new Gear();
			}
		}
		// armorCount keeps its previous value when no slot is free.
		for(int i = 0;i < capacity;i++){
			if(armorInventory[i].name == "未装备"){
				armorCount = i;
				break;
			}
		}
	}
	public void compactArmorSlots(){
		int firstEmptySlot =  -1;
		for(int i = 0;i < capacity;i++){
			if(armorInventory[i].name == "未装备"){
				firstEmptySlot = i;
				break;
			}
		}
		
		if(firstEmptySlot >= 0){
			for(int i = firstEmptySlot;i < capacity-1;i++){
				copyGear(armorInventory[i],armorInventory[i+1]);
				if(armorInventory[i].name == "未装备"){
					break;
				}
			}
		}
		for(int i = 0;i < capacity;i++){
			if(armorInventory[i].name == "未装备"){
				armorCount = i;
				break;
			}
		}
	}
	//重置基本装备表／护甲
	public void resetHelmetSlots(){
		for(int i = 0;i < capacity;i++){
			helmetInventory[i] = null;
		}
		for(int i = 0;i < capacity;i++){
			if(helmetInventory[i] == null){
				helmetInventory[i] = new Skill();
			}
		}
		for(int i = 0;i < capacity;i++){
			if(helmetInventory[i].name == "未装备"){
				helmetCount = i;
				break;
			}
		}
	}
	public void compactHelmetSlots(){
		int firstEmptySlot =  -1;
		for(int i = 0;i < capacity;i++){
			if(helmetInventory[i].name == "未装备"){
				firstEmptySlot = i;
				break;
			}
		}
		
		if(firstEmptySlot >= 0){
			for(int i = firstEmptySlot;i < capacity-1;i++){
				copySkill(helmetInventory[i],helmetInventory[i+1]);
				if(helmetInventory[i].name == "未装备"){
					break;
				}
			}
		}
		for(int i = 0;i < capacity;i++){
			if(helmetInventory[i].name == "未装备"){
				helmetCount = i;
				break;
			}
		}
	}
	//重置基本装备表／头盔
	public void resetAccessorySlots(){
		for(int i = 0;i < capacity;i++){
			accessoryInventory[i] = null;
		}
		for(int i = 0;i < capacity;i++){
			if(accessoryInventory[i] == null){
				accessoryInventory[i] = new Skill();
			}
		}
		
		for(int i = 0;i < capacity;i++){
			if(accessoryInventory[i].name == "未装备"){
				accessoryCount = i;
				break;
			}
		}
	}
	public void compactAccessorySlots(){
		int firstEmptySlot =  -1;
		for(int i = 0;i < capacity;i++){
			if(accessoryInventory[i].name == "未装备"){
				firstEmptySlot = i;
				break;
			}
		}
		
		if(firstEmptySlot >= 0){
			for(int i = firstEmptySlot;i < capacity-1;i++){
				copySkill(accessoryInventory[i],accessoryInventory[i+1]);
				if(accessoryInventory[i].name == "未装备"){
					break;
				}
			}
		}
		for(int i = 0;i < capacity;i++){
			if(accessoryInventory[i].name == "未装备"){
				accessoryCount = i;
				break;
			}
		}
	}
	//按等级计算的数值，每8级递增一档
	public void updateShopStockSizes(){
		// The values grow in tiers of 8 levels: tier = (level-1)/8 + 1. Levels 1 to 8 give tier 1
		// (shopWeaponCount 6), and level 9 gives tier 2 (shopWeaponCount 12).
		shopWeaponCount = 6 *((level-1)/8+1);
		shopArmorCount = 2 *((level-1)/8+1);
		shopHelmetCount = 2 *((level-1)/8+1);
		shopAccessoryCount = 3 *((level-1)/8+1);
		shopItemCount = 2 *((level-1)/8+1);
	}
	//滚动文本，成功时返回true
	public boolean scrollUp() {
		if (canScrollUp()) {
			scrollOffset -= scrollStep;
			return true;
		}
		return false;
	}
	
	public boolean scrollDown() {
		if (canScrollDown()) {
			scrollOffset += scrollStep;
			return true;
		}
		return false;
	}
	
	public boolean canScrollUp() {
		// The offset never goes below 0.
		if ((scrollOffset - scrollStep) >= 0) {
			return true;
		}
		return false;
	}
	public boolean canScrollDown() {
		// Scrolling down is allowed only while the next page starts inside the text. With 10 lines
		// and scrollStep 6, offset 0 may move to 6 but not to 12.
		if ((scrollOffset + scrollStep) < textLineCount) {
			return true;
		}
		return false;
	}

	//绘制字符串
	public void drawTextLines(Graphics g, int x, int y) {
		int start = scrollOffset;
		// The last page is cut at textLineCount so only filled lines are drawn. Rows are lineHeight
		// + 1 pixels apart.
		int end = (scrollOffset + scrollStep) >= textLineCount ? textLineCount
				: (scrollOffset + scrollStep);
		// 控制画图的范围
		g.setClip(0, 0, screenWidth, screenHeight);
		
		// 从偏移开始直到一页的行数为止
		for (int i = start; i < end; i++) {
			currentLine = textLines[i];
			g.drawString(currentLine, x, y + (i - start) * (fontHeight + 1), Graphics.TOP
					| Graphics.LEFT);
		}
	  }
	
	public void setText(String text, int width) {
		
		int index = 0;
		int line = 0;
		
		// 先清空
		clearText();

		// Wrapping is checked before each character is appended, so a line may run one character
		// past width - 10. A '\n' only starts a new line and is not stored. Line indexes must stay
		// below 80, the size of textLines.
		while (index < text.length()) {
			if (text.charAt(index) == '\n') {
				line ++;
				index++;
			} else {
				if (font.stringWidth(textLines[line]) > (width - 10)) {
					line++;
				}
				textLines[line] = (new StringBuffer()).append(textLines[line]).append(text.charAt(index++)).toString();
			}
		}
		
		scrollOffset = 0;
		// textLineCount holds the line count. For example, text whose last character lands on line
		// index 2 gives 3.
		textLineCount = line + 1;
    }

	//清空为空字符串
	public void clearText() {
		int len = textLines.length;
		currentLine = "";
		for (int i = 0; i < len; i++) {

			// Every entry becomes "" rather than null because setText appends to it, and appending
			// a null reference to a StringBuffer would insert "null".
			textLines[i] = currentLine;
		}
	}

	
	public void drawPolygon(Graphics g, int x1, int y1, int x2, int y2, int y) {

		int[] xPoints = { x1, x2, x2, x1 };
		int[] yPoints = { y1, y1, y2, y2 };

	}

	
	public void drawSquare(Graphics g, int x, int y, int squareSize) {
		// Negative values draw nothing. Other values are clamped to 3 and turned into a half-size
		// of (squareSize+1)*4, which gives squares 8, 16, 24 or 32 pixels wide centred on x, y.
		if (squareSize < 0) {
			return;
		}
		if (squareSize > 3)
			squareSize = 3;

		squareSize = (squareSize + 1) * 4;

		g.fillRect(x - squareSize, y - squareSize, squareSize * 2, squareSize * 2);
		
	}

	//描边文字
	public void drawOutlinedText(Graphics g, String str, int x, int y, int outlineColor, int textColor) {
		// 当输入 999 时，水平居中
		if (x == 999) {
			// 999 is a sentinel for horizontal centring, so it cannot be used as a real x.
			x = (screenWidth - font.stringWidth(str)) / 2;
		}
		// 控制画图的范围
		g.setClip(0, 0, screenWidth, screenHeight);

		// The outline is four copies, each shifted one pixel in a different direction. The text is
		// drawn last so it sits on top.
		g.setColor(outlineColor);
		g.drawString(str, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(str, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(str, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(str, x, y + 1, Graphics.TOP | Graphics.LEFT);

		g.setColor(textColor);
		g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);

	}

	/**
	 * 默认的颜色绘制：黑色描边，白色文字
	 * 
	 */
	public void drawText(Graphics g, String str, int x, int y) {
		drawOutlinedText(g, str, x, y, 0, 0xFFFFFF);
		
	}

	//绘画界面函数
	public void drawTransition(Graphics g) {

		// 控制画图的范围
		g.setClip(0, 0, screenWidth, screenHeight);

		g.setColor(0x000000);
		// When transitionStyle is 6, transitionStage 3 plays the wipe as a fade-out (0) and transitionStage 1 as a
		// fade-in (1). transitionStage 2 shows the centred loading text on black.
		if (transitionStage == 3) {
			if (transitionStyle == 0) {
					
			} else if (transitionStyle == 1) {
					
			} else if (transitionStyle == 2) {
					
			} else if (transitionStyle == 3) {
					
			} else if (transitionStyle == 4) {
					
			} else if (transitionStyle == 5) {
					
			} else if (transitionStyle == 6) {
				// 渐变动画
				drawWipe(g, 0);

			} else if (transitionStyle == 7) {
					
			}
		} else if (transitionStage == 2) {

			g.fillRect(0, 0, screenWidth, screenHeight);
			// 画游戏加载的字符
			String str = "载入中.....";
			drawOutlinedText(g, str, (screenWidth - font
					.stringWidth(str)) / 2, (screenHeight - 15) / 2,
					38655, 15198183);

		} else if (transitionStage == 1) {
			if (transitionStyle == 0) {
					
			} else if (transitionStyle == 1) {
					
			} else if (transitionStyle == 2) {
					
			} else if (transitionStyle == 3) {
					
			} else if (transitionStyle == 4) {
					
			} else if (transitionStyle == 5) {
					
			} else if (transitionStyle == 6) {
				// 渐变动画
				drawWipe(g, 1);
					
			} else if (transitionStyle == 7) {
					
			}
		}
	}
	//竖条纹渐变：0 为渐出，1 为渐入
	public void drawWipe(Graphics g, int fadeDirection) {
		int[] stripStartFrames = new int[8];
		int[] reds = new int[8];
		int[] greens = new int[8];
		int[] blues = new int[8];
		int[] stripWidths = new int[8];
		// There are eight strips of screenWidth / 8 pixels each, so a width of 240 gives 30.
		int fullStripWidth = screenWidth / 8;
		g.setClip(0, 0, screenWidth, screenHeight);
		if (fadeDirection == 0) {
			// 每一条的起始延迟
			for (int i = 0; i < 8; i++) {
				stripStartFrames[i] = i * 2;
			}

			for (int j = 0; j < 8; j++) {
				// 每条由白变黑、由窄变宽

				if (transitionFrame - stripStartFrames[j] > 0) {
					// 245 / 11 is integer 22. A strip t = transitionFrame - 2j frames past its start is
					// grey 255 - 12t and t pixels wide for t from 1 to 21 (at t = 21: colour 3,
					// width 21). After that it is black at the full width fullStripWidth. Strip 7 starts at
					// frame 14 and is solid from frame 36.
					if ((transitionFrame - stripStartFrames[j]) < 245 / 11) {
						reds[j] = 255
								- (transitionFrame - stripStartFrames[j]) * 12;
						greens[j] = 255
								- (transitionFrame - stripStartFrames[j]) * 12;
						blues[j] = (255 - (transitionFrame - stripStartFrames[j]) * 12);
						stripWidths[j] = transitionFrame - stripStartFrames[j];
					} else if ((transitionFrame - stripStartFrames[j]) >= 245 / 11) {
						reds[j] = 0;
						greens[j] = 0;
						blues[j] = 0;
						stripWidths[j] = fullStripWidth;
					}
					g.setColor(reds[j], greens[j], blues[j]);

					g.fillRect(fullStripWidth * j, 0, stripWidths[j], screenHeight);
				}
			}

		} else if (fadeDirection == 1) {
			// 每一条的起始延迟
			for (int i = 0; i < 8; i++) {
				stripStartFrames[i] = i * 2;
			}

			// Progress runs backwards from 32. Strip j is drawn only while 32 - transitionFrame - 2j >
			// 0, so higher strips vanish first as transitionFrame grows, and strip 0 is gone from frame
			// 32.
			for (int j = 0; j < 8; j++) {
				// 与上面相反的进度

				if (32 - transitionFrame - stripStartFrames[j] > 0) {
					if (32 - transitionFrame - stripStartFrames[j] < 245 / 11) {
						reds[j] = 255
								- (32 - transitionFrame - stripStartFrames[j]) * 12;
						greens[j] = 255
								- (32 - transitionFrame - stripStartFrames[j]) * 12;
						blues[j] = (255 - (32 - transitionFrame - stripStartFrames[j]) * 12);
						stripWidths[j] = (32 - transitionFrame - stripStartFrames[j]);
					} else if ((32 - transitionFrame - stripStartFrames[j]) >= 245 / 11) {
						reds[j] = 0;
						greens[j] = 0;
						blues[j] = 0;
						stripWidths[j] = fullStripWidth;
					}
					g.setColor(reds[j], greens[j], blues[j]);

					g.fillRect(fullStripWidth * j, 0, stripWidths[j], screenHeight);
				}
			}
		}
	}

	//重置游戏
	public void resetState() { 	
		randomSummonsLeft = 3;
		summonPending = false;
		heroLevelUpWait = false;
		enemyLevelUpWait = false;
		heroWeaponLevelUpWait = false;
		heroArmorLevelUpWait = false;
		enemyWeaponLevelUpWait = false;
		enemyArmorLevelUpWait = false;
		heroLevelUpPending = false;
		enemyLevelUpPending = false;
		heroWeaponLevelUpPending = false;
		heroArmorLevelUpPending = false;
		enemyWeaponLevelUpPending = false;
		enemyArmorLevelUpPending = false;
	    funds = 1000;
		endTurnDeclined = false;
		
		isKeyHeld = false;
		soundEnabled = false;
		// After a reset the game starts paused.
		paused = true;
		pauseMenuShown = false;

		canAttack = false;
		showTitle = false;
		busy = false;
		doneFlag = false;
		// scalingLevel must be non-zero. With scalingLevel at 1, count starts at 200.
		count = 200 / scalingLevel;
		pageTimer = 0;
		
		actionState = 0;
		cameraX = 0;
		cameraY = 0;
		cursorCol = 0;
		cursorRow = 0;
		damageShown = 0;
		healShown = 0;
		skillShown = 0;
		listCursor = 0;
		moveStartCol = 0;
		moveStartRow = 0;
		menuCursor = 0;
		shopCursor = 0;
		tradeCursor = 0;
		tileSize = 22;
		slotHeight = 22;
		activeUnit = -1;
		activeMonster = -1;
		activeEnemy = -1;
		attackHeroIndex = -1;
		attackMonsterIndex = -1; 
		attackEnemyUnitIndex = -1;
		
		hoverKind = 0;
		pendingAction = -1;
		
		pathIndex = 0;
		pathLength = 0;
		actionCode = 0; 
		animFrame = 0;
		targetCursor = 0;
		monsterTargetCursor = 0;
		effectHeroIndex = 0;
		activeEnemyRangeShown = 0;	
		activeMonsterRangeShown = 0;
		savedFacing = 0;
		dodgeCount = 0;	
		pageCount = 0;
		rowCursor = 1;
		allDone = false;
		hasKills = false;
		attackPending = false;

		skillIndex = -1;
	
		removalBlinkTimer = 0;
		fallenMonsterCount = 0;
		deadCount = 0;
		confirmChoice = 0;
		stateTimer = 0;
		enemyTurnIndex = 0;
		enemyTurnState = 0;
		enemyUnitsDone = false;
		god = 0;
		stepsTaken = 0;
		nextReadyHeroIndex = 0;
		idleTimer = 0;
		isHealing = false;
		isFighting = false;
		
		stageId = 1;
		level = 1;
		musicOn = true;
		scriptStep = 0;
		roundNumber = 1;
		rosterPage = 1;
		partySize = 1;
		stageEvent = true;	
		hitTargetCount = 0;
		// The equipment tables are rebuilt first. initItemTable must run before initBag, which
		// takes catalog entries, and compactBag runs last so NUM_USEITEM matches the new bag.
		resetWeapons();
		resetArmorSlots();
		resetHelmetSlots();
		resetAccessorySlots();
		initItemTable();
		initBag();
		compactBag();
		hasExtra = false;

		specialChestsOpened = 0;

		
	}
	
	/**
	 * The first clip shows the top 55 rows of the image, which are drawn only once animStep passes
	 * 10. The second clip reveals a 40-row band below those rows, animStep * 10 pixels wide, for
	 * example 50 pixels at step 5.
	 */
	protected void drawLogo(Graphics g) {

		// 第一次设置裁剪区域：图片上部
		g.setClip(0, (screenHeight - logoScreenImage.getHeight()) / 2,
				screenWidth, 55);

		if (animStep > 10) {
			g.drawImage(logoScreenImage, (screenWidth - logoScreenImage.getWidth()) / 2,(screenHeight - logoScreenImage.getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT);

		}
		// 第二次设置裁剪区域：宽度随 animStep 增长
		g.setClip((screenWidth - logoScreenImage.getWidth()) / 2,
				(screenHeight - logoScreenImage.getHeight()) / 2 + 55,
				animStep * 10, 40);
		g.drawImage(logoScreenImage, (screenWidth - logoScreenImage.getWidth()) / 2,
				(screenHeight - logoScreenImage.getHeight()) / 2, Graphics.TOP
						| Graphics.LEFT);

	}
	protected void drawSplash(Graphics g) {
		g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2,
				(screenHeight - splashImage.getHeight()) / 2, Graphics.TOP
						| Graphics.LEFT);
	}


    protected void drawIntro(Graphics graphics) {
        graphics.setColor(14474460);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        graphics.drawRect(0, 0, this.screenWidth - 1, this.screenHeight - 1);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, used throughout this class.
        graphics.drawImage(this.footerImage, (this.screenWidth - this.footerImage.getWidth()) / 2,
                this.screenHeight - 20, 20);
        int logoY;
        int cursorX;
        if (introStep < 5) {
        	// Frame drops in 26-pixel steps: introStep 0 gives y 0, 1 gives 26, up to 4 giving
        	// 104; from 5 on it rests at 101, 3 pixels higher.
        	logoY = 104 - (4 - introStep) * 26;
        } else {
        	logoY = 101;
        }
        int cursorY = 104;
        graphics.drawImage(this.introLogoImage, (this.screenWidth - this.introLogoImage.getWidth()) / 2, logoY, 20);
        cursorX = (screenWidth - introLogoImage.getWidth()) / 2 + 54;
        // 光标图按 8x9 分帧裁剪显示
        switch (introStep) {
            case 6:
            	graphics.setClip(cursorX, cursorY, 8, 9);
            	graphics.drawImage(cursorImage, cursorX, cursorY, 20);
            	break;
            case 7:
            	graphics.setClip(cursorX, cursorY, 8, 9);
            	graphics.drawImage(cursorImage, cursorX - 8, cursorY, 20);
            	break;
            case 8:
            	graphics.setClip(cursorX, cursorY, 8, 9);
            	graphics.drawImage(cursorImage, cursorX, cursorY - 9, 20);
            	break;
            case 9:
            	// Step 9 widens the clip to 11 rows starting 1 pixel higher, so row 2 is shown
            	// with one extra pixel above and below.
            	graphics.setClip(cursorX, cursorY - 1, 8, 11);
            	graphics.drawImage(cursorImage, cursorX, cursorY - 1 - 18, 20);
            	break;
            case 10:
            	graphics.setClip(cursorX, cursorY, 8, 9);
            	graphics.drawImage(cursorImage, cursorX - 8, cursorY - 9, 20);
            	break;
            case 11:
            	graphics.setClip(cursorX, cursorY, 8, 9);
            	graphics.drawImage(cursorImage, cursorX - 8, cursorY - 18, 20);
            	break;
            case 12:
            default:
            	if (introStep > 11) {
            		graphics.setClip(cursorX, cursorY, 8, 9);
            		graphics.drawImage(cursorImage, cursorX - 8, cursorY - 27, 20);
            	}
            	break;
        }
    }

    // 画加载进度条等
    protected void drawLoading(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        String str = "载入中.....";
        int loadingX = (screenWidth - font.stringWidth(str)) / 2;
        int loadingY = (screenHeight - 15) / 2;
        drawOutlinedText(graphics, str, loadingX, loadingY, 38655, 15198183);

        // 定义固定宽度
        final int PROGRESS_BAR_WIDTH = 90;

        int yOffset = loadingY + 40;
        Rect fillRect;
        if (animStep <= 48) {
            // 动态计算进度条宽度
            int width = (PROGRESS_BAR_WIDTH * (animStep * 100 / 48)) / 100;
            fillRect = new Rect(loadingX - 10, yOffset, width, 2);

            graphics.setColor(0xe7d7bd);
            // The outline is always 102 wide (90 + 12), whatever the fill width, so the empty
            // track stays visible.
            graphics.drawRoundRect(fillRect.x - 6, fillRect.y - 7, PROGRESS_BAR_WIDTH + 12, 16, 8, 8);

            // Each layer is 1 pixel larger on every side than the next, giving a stepped glow
            // around the 2-pixel white core.
            graphics.setColor(0x211852);
            graphics.fillRoundRect(fillRect.x - 4, fillRect.y - 5, fillRect.width + 8, fillRect.height + 10, 8, 8);

            graphics.setColor(0x37297b);
            graphics.fillRoundRect(fillRect.x - 3, fillRect.y - 4, fillRect.width + 6, fillRect.height + 8, 8, 8);

            graphics.setColor(0x634dce);
            graphics.fillRoundRect(fillRect.x - 2, fillRect.y - 3, fillRect.width + 4, fillRect.height + 6, 8, 8);

            graphics.setColor(0x7b61f7);
            graphics.fillRect(fillRect.x - 1, fillRect.y - 2, fillRect.width + 2, fillRect.height + 4);

            graphics.setColor(0xffffff);
            graphics.fillRect(fillRect.x, fillRect.y, fillRect.width, fillRect.height);
        } else {
            fillRect = new Rect(loadingX - 10, yOffset, PROGRESS_BAR_WIDTH, 2);
            graphics.setColor(0xe7d7bd);
            graphics.drawRoundRect(fillRect.x - 6, fillRect.y - 7, PROGRESS_BAR_WIDTH + 12, 16, 8, 8);

            graphics.setColor(0x211852);
            graphics.fillRoundRect(fillRect.x - 4, fillRect.y - 5, fillRect.width + 8, fillRect.height + 10, 8, 8);

            graphics.setColor(0x37297b);
            graphics.fillRoundRect(fillRect.x - 3, fillRect.y - 4, fillRect.width + 6, fillRect.height + 8, 8, 8);

            graphics.setColor(0x634dce);
            graphics.fillRoundRect(fillRect.x - 2, fillRect.y - 3, fillRect.width + 4, fillRect.height + 6, 8, 8);

            graphics.setColor(0x7b61f7);
            graphics.fillRect(fillRect.x - 1, fillRect.y - 2, fillRect.width + 2, fillRect.height + 4);

            graphics.setColor(0xffffff);
            graphics.fillRect(fillRect.x, fillRect.y, fillRect.width, fillRect.height);
        }

        // Sound choice box appears while soundChoiceMade is false; the yes and no buttons are 20x20
        // squares in the bottom corners.
        if (!soundChoiceMade) {
            int width = 128;
            int height = 35;
            int dialogX = (screenWidth - width) / 2;
            int dialogY = (screenHeight - height) / 2;

            graphics.setColor(0x634dce);  // 使用与进度条相同的背景色
            graphics.fillRoundRect(dialogX, dialogY, width, height, 8, 8);

            graphics.setColor(0xe7d7bd);  // 使用与进度条相同的边框色
            graphics.drawRoundRect(dialogX, dialogY, width, height, 8, 8);

            graphics.setColor(0xffffff);  // 白色文字
            int textX = dialogX + 13;
            int textY = dialogY + 10;
            graphics.drawString("是否需要声音?", textX, textY, 20);

            // 是按钮
            Rect yesButton = new Rect(0, screenHeight - 20, 20, 20);
            graphics.setColor(0x634dce);  // 使用与进度条相同的背景色
            graphics.fillRoundRect(yesButton.x, yesButton.y, yesButton.width, yesButton.height, 8, 8);
            
            graphics.setColor(0xe7d7bd);  // 使用与进度条相同的边框色
            graphics.drawRoundRect(yesButton.x, yesButton.y, yesButton.width, yesButton.height, 8, 8);
            
            graphics.setColor(0xffffff);  // 白色文字
            graphics.drawString("是", yesButton.x + 2, yesButton.y + 2, 20);
            
            // 否按钮
            Rect noButton = new Rect(screenWidth - 20, screenHeight - 20, 20, 20);
            graphics.setColor(0x634dce);  // 使用与进度条相同的背景色
            graphics.fillRoundRect(noButton.x, noButton.y, noButton.width, noButton.height, 8, 8);
            
            graphics.setColor(0xe7d7bd);  // 使用与进度条相同的边框色
            graphics.drawRoundRect(noButton.x, noButton.y, noButton.width, noButton.height, 8, 8);
            
            graphics.setColor(0xffffff);  // 白色文字
            graphics.drawString("否", noButton.x + 2, noButton.y + 2, 20);
        }
    }

    protected void drawMainMenu(Graphics graphics) {
        fillBlack(graphics);
        drawBackground(graphics);

        graphics.drawImage(menuLogoImage, (screenWidth - menuLogoImage.getWidth()) / 2, 35, 20);
        graphics.drawImage(titleImage, (screenWidth - titleImage.getWidth()) / 2 + 1, 236, 20);
        graphics.drawImage(bottomImage, (screenWidth - bottomImage.getWidth()) / 2, screenHeight - 10,
            20);

        int i = 245;
        int j = 245;
        drawMainMenuEntry(graphics, i);
        int arrowY = j + 3;
        int bounceOffset = 0;
        j = screenWidth;
        // With a 240-wide screen the left arrow sits at x 58 and the right one at 164; arrowMode 1
        // pushes the left arrow outward, arrowMode 2 the right one.
        int leftArrowX = (j - 120) / 2 - 2;
        int rightArrowBaseX = j - leftArrowX - 18;
        i = rightArrowBaseX;
        if (arrowMode == 1) {
            if (animStep < 4) {
                bounceOffset = animStep;
            } else {
                bounceOffset = 6 - animStep;
            }
            leftArrowX -= bounceOffset;
        } else if (arrowMode == 2) {
            if (animStep < 4) {
                bounceOffset = animStep;
            } else {
                bounceOffset = 6 - animStep;
            }
            i = rightArrowBaseX + bounceOffset;
        }
        graphics.setClip(leftArrowX, arrowY, 19, 17);
        graphics.drawImage(arrowImage, leftArrowX, arrowY, 20);
        graphics.setClip(i, arrowY, 19, 17);
        // The right arrow uses the second 19-pixel frame of arrowImage, the left one the first.
        graphics.drawImage(arrowImage, i - 19, arrowY, 20);
    }

    public void drawMainMenuEntry(Graphics graphics, int top) {
        graphics.setClip((screenWidth - 64) / 2, top, 64, 17);
        // menuEntryImage is a vertical strip of 17-pixel rows; mainMenuEntry picks the row shown in the
        // 64x17 clip.
        graphics.drawImage(menuEntryImage, (screenWidth - 64) / 2, top - mainMenuEntry * 17, 20);
    }

    protected void drawTextScreen(Graphics graphics) {
        drawBackground(graphics);
        renderer.fillPanel(graphics, (screenWidth - 140) / 2, 40, 140, 140);
        renderer.drawFrame(graphics, (screenWidth - 140) / 2, 40, 140, 140);
        graphics.setColor(255, 219, 162);
        drawTextLines(graphics, 57, 44);
        drawButtons(graphics);
        if (canScrollUp()) {
            int hintX = (screenWidth - 7) / 2;
            // Scroll hints are drawn only on even frames, so they blink.
            if (frameCounter % 2 == 0) {
                graphics.setClip(hintX, 31, 7, 6);
                graphics.drawImage(upDownImage, hintX, 31, 20);
            }
        }
        if (canScrollDown()) {
            int hintX = (screenWidth - 7) / 2;
            if (frameCounter % 2 == 0) {
                // Clip at 185 with the image at 180 shows image rows 5 to 10, the down hint; the
                // up hint uses rows 0 to 5.
                graphics.setClip(hintX, 185, 7, 6);
                graphics.drawImage(upDownImage, hintX, 180, 20);
            }
        }
    }

    protected void drawMenu(Graphics graphics) {
        fillBlack(graphics);
        int arrowY = (screenHeight - fontHeight - 8) /2;
        arrowY += 3;
        int bounceOffset = 0;
        int k = screenWidth;
        // Left arrow at x 60, right at 163 for a 240-wide screen; 17 here versus 18 in
        // drawMainMenu moves the right arrow by one pixel.
        int leftArrowX = (k - 120) / 2;
        int rightArrowBaseX = k - leftArrowX - 17;
        k = rightArrowBaseX;
        if (arrowMode == 1) {
            if (animStep < 4) {
                bounceOffset = animStep;
            } else {
                bounceOffset = 6 - animStep;
            }
            leftArrowX -= bounceOffset;
        } else if (arrowMode == 2) {
            if (animStep < 4) {
                bounceOffset = animStep;
            } else {
                bounceOffset = 6 - animStep;
            }
            k = rightArrowBaseX + bounceOffset;
        }
        graphics.setClip(leftArrowX, arrowY, 19, 17);
        graphics.drawImage(arrowImage, leftArrowX, arrowY, 20);
        graphics.setClip(k, arrowY, 19, 17);
        graphics.drawImage(arrowImage, k - 19, arrowY, 20);
        drawTopBar(graphics);
        drawBottomBar(graphics);
    }

    protected void drawLevelSelectScreen(Graphics graphics) {
        fillBlack(graphics);
        int arrowY = (screenHeight - fontHeight - 8) / 2;
        arrowY += 3;
        int bounceOffset = 0;
        int k = screenWidth;
        int leftArrowX = (k - 120) / 2;
        int rightArrowBaseX = k - leftArrowX - 17;
        k = rightArrowBaseX;
        if (arrowMode == 1) {
            if (animStep < 4) {
                bounceOffset = animStep;
            } else {
                bounceOffset = 6 - animStep;
            }
            leftArrowX -= bounceOffset;
        } else if (arrowMode == 2) {
            if (animStep < 4) {
                bounceOffset = animStep;
            } else {
                bounceOffset = 6 - animStep;
            }
            k = rightArrowBaseX + bounceOffset;
        }
        graphics.setClip(leftArrowX, arrowY, 19, 17);
        graphics.drawImage(arrowImage, leftArrowX, arrowY, 20);
        graphics.setClip(k, arrowY, 19, 17);
        graphics.drawImage(arrowImage, k - 19, arrowY, 20);
        drawTopBar(graphics);
        drawBottomBar(graphics);
    }

    protected void drawMusicScreen(Graphics graphics) {
        int arrowBaseY = (screenHeight - fontHeight - 8) / 2;
        int[] arrowXByOption = new int[] { 20, 131 };
        // animStep is reduced here to 0..5, and the arrow code in the other draw methods reads it,
        // so their bounce follows this call.
        animStep = (frameCounter % 6);
        // optionIndex must be 0 or 1; any other value is outside this two-entry table.
        int arrowX = arrowXByOption[optionIndex];
        int bounceOffset;
        // Offsets for animStep 0..5 are 0, 1, 2, 3, 2, 1, a bounce that peaks at 3 and returns
        // smoothly.
        if (animStep < 4) {
            bounceOffset = animStep;
        } else {
            bounceOffset = 6 - animStep;
        }
        arrowX -= bounceOffset;
        drawBackground(graphics);
        graphics.drawImage(leftImage, 40, 125, 20);
        graphics.drawImage(rightImage, screenWidth - 49 - 40, 141, 20);
        graphics.setClip(arrowX - 20 + 8, arrowBaseY + 2, 19, 17);
        // Drawing 19 pixels left of the clip shows the second 19-pixel frame of arrowImage.
        graphics.drawImage(arrowImage, arrowX - 20 - 19 + 8, arrowBaseY + 2, 20);
        drawButtons(graphics);
    }
}

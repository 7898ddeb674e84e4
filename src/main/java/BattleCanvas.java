import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that owns the battle, menu and save state. It builds its own renderer, screen
 * controller and stage script, and starts the controller from the constructor.
 */
public class BattleCanvas extends Canvas {

	Game game;
	/**
	 * The screen size is fixed at 240 by 320 and is not taken from getWidth or getHeight.
	 */
	int screenWidth = 240;
	int screenHeight = 320;
	int digit8Flag = 0, cancelPressed = 0;
	int itemX = 0, itemY = 0;
	Image frameImageA, mboxImage, cursorImage, xinreliImage, footerImage;
	Image cornerImage, bottomImage, logoImage2, gaugeImage, arrowImage,
			upDownImage, background, cursorImage4, menuImage, hudImage,
			extraImage1, extraImage2, extraImage3, extraImage4, extraImage5,
			extraImage6, backgroundImage, rightImage, leftImage, extraImage7,
			cursorImage5, extraImage8;
	Image[] tileImages = new Image[88], frames = new Image[35],
			altIconFrames = new Image[35], bossImages = new Image[7],
			attackImages1 = new Image[35], attackImages2 = new Image[35];
	Image attackImage1, attackImage2, critImage1, critImage2,
			arrowBack, arrowFront, badgeBack, badgeFront, bigAttackImage1,
			bigAttackImage2, bigAttackImage3, minusImage, plusImage,
			bannerImage2, dashMask, frameImage, resistImage, bannerImage,
			healImage, iconImage, lightningImage2, poisonImage1, poisonImage2,
			poisonImage3, fireImage1, fireImage2, fireImage3, energyImage1,
			borderImage, energyImage3, waterImage1, waterImage2, stoneImage1,
			stoneImage2, chestImageAlt, chestImage, logoImage, shadowImage,
			attackImage, bossImage2;

	UiScreen renderer;
	GameThread screenController;
	public Bounds[] effects;
	StageScript dialogs;
	Display display;
	int pageIndex2 = 0;
	int arrowMode = 0;
	int layoutIndex = 0;
	/**
	 * The text buffer holds at most 80 lines.
	 */
	String[] textLines = new String[80];
	String currentLine = null;
	int cursorIndex = 0;
	int scrollOffset = 0;
	int scrollStep = 6;
	DataInputStream dataInput;
	Animation[][] cells;
	int mapRows;
	int colCount;
	String introText = null;
	String message = null;
	int menuIndex = 0;
	int downFlag = 0;
	int actionCount = 0;
	int holdUp = 0;
	int holdDown = 0;
	int storyLine = 0;
	int storyOffset = 0;
	int scrollX = 0;
	int scrollY = 0;
	int frameCount = 0;
	int delayCount = 0;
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
	int phase2 = 1;
	int menuItemCount = 6;
	int soundIndex = 0;
	int frameCounter = 0;
	int animStep = 0;
	int introStep = 0;

	public BattleCanvas(Game midlet, Display display2) {
		// Full-screen mode is requested before any image or screen object is built.
		setFullScreenMode(true);
		this.game = midlet;
		this.display = display2;
		loadCoreImages();
		// renderer and screenController receive this while the constructor is still running. The
		// images from loadCoreImages exist by then, but the arrays assigned below are still null
		// when they are created.
		renderer = new UiScreen(this);
		screenController = new GameThread(this, game, renderer);
		dialogs = new StageScript(this);
		effectSprites = new Setting[30];
		bossTypes = new Setting[30];
		// capacity is a field initializer. All field initializers and instance blocks run before
		// this body, so capacity already holds 21 here and each of the four slot arrays gets 21
		// entries.
		weaponSlots = new ItemData[capacity];
		accessorySlots = new Gear[capacity];
		equipA = new Skill[capacity];
		equipB = new Skill[capacity];
		random = new Random();
		saveHandler = new ItemData();
		armorTemp = new Gear();
		equipSelA = new Skill();
		equipSelB = new Skill();
		items = new Button[20];
		items2 = new Button[20];
		flags = new Progress[5];
		units = new BattleState[50];
		enemies = new Battle[5];
		units2 = new Hero[8];
		sprites = new Hero[20];

		renderer.initSkills();
		renderer.initPoisonSkills();
		renderer.initElementSkills();
		initSkillTable();
		initItemTable2();
		renderer.initWeapons();
		renderer.initArmors();
		renderer.initHelmets();
		renderer.initAccessories();
		// tickSprites is handed renderer.weapons and renderer.armors, so it stays after the
		// renderer init calls above.
		tickSprites(renderer.weapons, renderer.armors);

		resetWeapons();
		resetAccessories();
		resetArmors();
		resetHelmets();
		initItemTable();
		initBag();
		compactBag();

		loadRecordData();
		// The controller is started only after every table is built and the saved records are
		// read, so it begins with fully set-up state. Moving this earlier would let it run against
		// arrays that are still being filled.
		screenController.start();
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
			frameImageA = Image.createImage("/monternet.png");
			mboxImage = Image.createImage("/mbox.png");
			cursorImage = Image.createImage("/flash.png");
			xinreliImage = Image.createImage("/xinreli.png");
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
	public void showStory(int storyIndex) {
		releaseAllImages();
		this.introText = "     一个少年由于时空的扭曲，从现代回到了战火纷飞的三国时期，他的到来对整个三国历史产生了一系列的影响......\n操作指南: 本游戏的基本走法和一般平面战棋游戏一样。玩家控制npc在地图上行走，探索宝箱与地表获取物品，与敌方npc进行战棋式战斗，获取经验值。\n要注意的是和BOSS作战的时候必须控制好BOSS的仇恨，用战士拉住BOSS，否则其他职业很容易被BOSS杀死。\n      [上][下][左][右]键分别控制游戏的上下左右，在关卡中控制选择框的移动以达到选择角色的目的\n[0]键 用来寻找未行动过的我方武将\n[1]键 查看武将情报\n[3]键 取消命令\n[5]键 用来对选择的目标执行命令\n[7]键 查看胜利失败条件\n[9]键 进度存储和读取\n[确定]键 战斗中返回菜单\n游戏分为普通，噩梦，地狱3个难度。普通和噩梦玩家一开始就能选择。地狱级难度必须要等玩家通了一次关才能开启。\n\n服务电话：\n0000-0000000\n000000000000\n服务邮箱：\nservice@games.example\n";
		message = "毫不迟疑，加入“热玩部落”，即刻获赠新热力最火游戏！还可以每月抢游戏手机，更可能全年玩免费游戏哦！详见：\n手机网址：\nplay.games.example\n互联网站：\nplay.games.example\n最劲精品推介\n王牌小兵系列：\n《正义之矛》\n《3D坦克大战》\n《3D机甲特勤》\n《3D特种精英》\n《火星任务》\n《敌后武工队》\n《王牌小兵》\n坏企鹅系列：\n《3D光子隧道》\n《泰坦尼克》\n《极地运动家》\n《太空骇客》\n《炼狱魔龙》\n《冰岛惊魂》\n《坏企鹅》\n《坏企鹅II》\n西游三部曲：\n《悟空传》\n双人对战游戏：\n《楚汉争霸》\n十三姨探案系列：\n《孤岛迷案》\n角色扮演：\n《魔龙传奇》\n恶搞动作游戏：\n《魔兔之月》\n\n尽在梦网百宝箱：\nWap地址：\nmbox.monternet.com\nWeb地址：\nwww.monternet.com";

		// A single try block covers every load. The first IOException skips all later loads, whose
		// fields keep whatever they held before, and the method still returns normally.
		try {
			logoImage2 = Image.createImage("/logo.png");
			bottomImage = Image.createImage("/2007.png");
			logoImage = Image.createImage("/biaoti.png");
			hudImage = Image.createImage("/menword.png");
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
				if (altIconFrames[k] == null && k < 4)
					altIconFrames[k] = Image.createImage("/move2_" + (k + 1) + ".png");
			}
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Mode numbers run from -3 to 11, and 2 to 5 have no constant. DEFAULT_SPEED is mixed in among
	 * them but is not a mode, and phase2 starts at 1 rather than at this value.
	 */
	public static final int MODE_LOGO = -3;
	public static final int MODE_LOAD = -2;
	public static final int MODE_SPLASH = -1;
	public static final int MODE_TITLE = 0;
	public static final int MODE_PLAY = 1;
	public static final int DEFAULT_SPEED = 3;
	public static final int MODE_MENU = 6;
	public static final int MODE_SHOP = 7;
	public static final int MODE_SAVE = 8;
	public static final int MODE_OPTIONS = 9;
	public static final int MODE_RESULT = 10;
	public static final int MODE_ENDING = 11;
	public static final int MAX_LIMIT = 99;
	public static final int NO_SELECTION = -99;
	protected int facingMode;
	protected int phase;
	protected int gameState2;
	protected int animFrame2;
	protected int menuState;

	{
		// The canvas starts in MODE_LOGO with phase set to NO_SELECTION (-99). menuState starts at
		// MODE_MENU.
		facingMode = MODE_LOGO;
		phase = NO_SELECTION;
		gameState2 = 0;
		animFrame2 = 0;
		menuState = MODE_MENU;
	}

	protected boolean introShown;
	protected boolean menuShown;
	protected boolean isKeyHeld;
	protected boolean soundEnabled;
	protected boolean canRender;
	protected boolean exitFlag;
	protected boolean paused;

	{
		this.introShown = false;
		this.menuShown = false;
		this.isKeyHeld = false;
		this.soundEnabled = false;
		// canRender is the only flag here that starts true.
		this.canRender = true;
		this.exitFlag = false;
		this.paused = false;

	}

	/**
	 * Loads the same menu images as showStory, plus the minus and plus images. It sets no text.
	 */
	public void loadMenuImages() {
		releaseAllImages();
		try {
			hudImage = Image.createImage("/menword.png");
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
				if (altIconFrames[k] == null && k < 4)
					altIconFrames[k] = Image.createImage("/move2_" + (k + 1) + ".png");
			}
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * This runs after the font initializer only because it comes later in the text. The value
	 * comes from the device font, so code must not assume a fixed pixel height.
	 */
	int lineHeight = font.getHeight();
	boolean debugLog = false;
	int lineHeight2;
	{
		// This block must stay below the lineHeight declaration. Initializers run in text order,
		// and placed above it this.lineHeight would still read 0, making lineHeight2 equal 1
		// instead of the font height plus one.
		this.lineHeight2 = this.lineHeight + 1;
	}

	boolean paused2 = false;
	InputStream mapStream;
	int actionState = 0;
	// 摄像机定位坐标,光标坐标
	int cameraX = 0;
	int cameraY = 0;
	int cursorCol = 0;
	int cursorRow = 0;
	int damageShown = 0;
	int healShown = 0;
	int skillShown = 0;
	int backCount = 0;
	int cursorX = 0;
	int cursorY2 = 0;
	int menuCursor = 0;
	int shopCursor = 0;
	int tradeCursor = 0;
	int tileSize = 22;
	int slotHeight = 22;
	/**
	 * A value of -1 means no mover of that kind is selected. markTerrainBlocked and the reach
	 * passes apply their per-mover rules only when the index is 0 or more.
	 */
	int activeUnit = -1;
	int activeHero = -1;
	int activeEnemy = -1;
	int targetTile = -1;
	int attackUnitIndex = -1;
	int attackEffectIndex = -1;
	int attackBuildingIndex = -1;
	int unitNum = 0;
	int monsterNum = 0;
	int unitCount2 = 0;
	int flagCount = 0;
	int hoverKind = 0;
	int cellSize = 30;
	int menuX = 0;
	int pendingAction = -1;
	int pageIndex3 = 0;
	int attackerCount = 0;
	int attackerCount2 = 0;
	int effectIndex = 0;
	int effectTimer = 0;
	int extraCount;
	/**
	 * Only the first pageIndex3, attackerCount and attackerCount2 entries of these three arrays
	 * are read.
	 */
	int[] blockIndices = new int[30];
	int[] cardIndices = new int[30];
	int[] enemyIds = new int[30];
	/**
	 * Frontier capacity. A walk that queues more than 150 cells in one pass overflows these
	 * arrays.
	 * frontierRows holds the column and frontierCols the row of each queued cell. Values are cast
	 * to byte, so coordinates must stay within 0..127, and one pass can queue at most 150 cells.
	 */
	byte[] frontierRows = new byte[150];
	byte[] frontierCols = new byte[150];
	byte[] nextRows = new byte[150];
	byte[] mapData = new byte[150];
	// 移动路径的列坐标,行坐标
	byte[] pathCols = new byte[15];
	byte[] bufferRows = new byte[15];
	byte[] bufferCols = new byte[15];
	byte[] terrainFlags = new byte[15];
	int[] hitTargets = new int[10];
	int[] comboSlots = new int[10];
	int[] deadHeroes = new int[5];
	byte[] spriteOffsetX = new byte[100];
	byte[] spriteOffsetY = new byte[35];
	byte[] attackOffsetX = new byte[35];
	byte[] attackOffsetY = new byte[35];
	byte[] animOffsetX = new byte[35];
	byte[] animOffsetY = new byte[35];
	int[] damageDealt = new int[20];
	int[] bonusHeal = new int[20];
	int[] statusDamage = new int[20];
	int[] poisonDamage = new int[20];
	int[] shieldDamage = new int[20];
	int[] burnDamage = new int[20];
	int[] healAmounts = new int[20];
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
	int[] damageTargets = new int[10];
	int[] counterDamage = new int[10];
	/**
	 * Only the first targetCount entries are valid. At most 40 targets fit.
	 */
	int[] candidateCols = new int[40];
	int[] candidateRows = new int[40];
	int[] targetDistances = new int[40];
	int[] candidateIndices = new int[35];
	int candidateCount = 0;
	int targetCount = 0;
	int cursorX2 = 0;
	int cursorY3 = 0;
	int turnCounter = 0;
	int[] eventQueue = new int[20];
	int primaryTargetIndex = -1;
	int magicTarget = -1;
	int lastIndex = -1;
	int activeIndex = -1;
	int lastTarget = -1;
	int stageId = 1;
	/**
	 * Story stage to go back to once a bonus stage ends.
	 */
	int readyStage = 1;
	int level = 1;
	int spawnDelay = 0;
	boolean animating = false;
	boolean enemyLevelUpPending = false;
	boolean battleEnded = false;
	boolean autoPlay = false;
	boolean enemyStatUpPending = false;
	boolean enemySkillUpPending = false;
	boolean heroWaitFlag = false;
	boolean enemyWaitFlag = false;
	boolean heroSkillWait = false;
	boolean heroSkillWaitAlt = false;
	boolean enemyStatWait = false;
	boolean enemySkillWait = false;
	int levelUpHeroIndex = 0;
	int levelUpEnemyIndex = 0;
	int gold = 0;
	/**
	 * Indices into units2 of heroes waiting for a level-up, walked by heroLevelUpCursor up to
	 * heroLevelUpCount.
	 */
	int[] heroLevelUpList = new int[10];
	int levelUpEnemySlot = 0;
	/**
	 * Indices into units of enemies waiting for a level-up, walked by enemyLevelUpCursor up to
	 * animCounter.
	 */
	int[] enemyLevelUpList = new int[10];
	int heroLevelUpCount = 0;
	int animCounter = 0;
	int heroLevelUpCursor = 0;
	int enemyLevelUpCursor = 0;
	int savedAction = 0;
	int savedMode = 0;
	int savedTimer = 0;
	Button[] items = null;
	Button[] items2 = null;
	Progress[] flags = null;
	BattleState[] units;
	Battle[] enemies;
	Setting[] effectSprites = null;
	Setting[] bossTypes = null;

	ItemData[] itemData = null;
	Gear[] gears = null;
	Skill[] skillsA = null;
	Skill[] skillsB = null;

	ItemData[] weaponSlots = null;
	Gear[] accessorySlots = null;
	Skill[] equipA = null;
	Skill[] equipB = null;
	Hero[] units2;
	Hero[] sprites;

	int pathIndex = 0;

	int enemyCount = 0;
	int actionCode = 0;
	int attackPower = 0;
	int defensePower = 0;
	int effectHeroIndex = 0;

	int counterFlag = 0;
	int deadCount = 0;
	int deadHeroCount = 0;
	int animFrame = 0;
	int bonusCount = 0;
	int cursorX3 = 0;
	int cursorY = 0;
	int critCount = 0;
	int dodgeCount = 0;
	int turnPhase = 0;
	int mapWidth;
	int mapHeight;
	int menuIndex2 = 1;
	int pageIndex = 1;
	int pageCount = 0;
	int itemsPerPage = 4;
	int directionIndex = 0;
	int skillIndex = -1;
	int blinkTick2 = 0;
	/**
	 * 0 means yes and 1 means no in every confirm dialog.
	 */
	int confirmChoice = 0;
	int frameCounter2 = 0;
	int scrollTimer = 0;
	int actionState2 = 0;
	int shakeY = 0;
	int stepsTaken = 0;
	int actionCount2 = 0;
	/**
	 * Characters per text line, used together with lineHeight2 for wrapping.
	 */
	int lineChars = 33;
	int lastKilled = -1;
	int activeItemIndex = 0;
	int mageCount = 0;
	int accessoryFreeSlot = 0;
	int accessorySellCount = 0;
	int helmetFreeSlot = 0;
	int buyCount = 0;
	int bagCount = 2;
	int itemBoxWidth = 0;
	int itemBoxHeight = 0;
	int charCount = 0;
	int gridPadding = 0;
	int ifCount = 0;
	int moveCount = 0;
	int keyCode = 0;
	int messageTimer = 0;
	int gameState = 0;
	int actionCount3 = 0;
	int battleState = 0;
	int attackValue = 80;
	int heroY = 80;
	int heroWidth = 80;
	int remainingPoints = 35;
	int comboCount = 0;
	int countdownFrames = 0;
	int statusOffset = 0;
	int itemKind = 0;
	int itemIndex = 0;
	int statusMode = 0;
	boolean targetIsEnemy = false;
	boolean canAttack = false;
	boolean showTitle = false;
	boolean busy = false;
	boolean doneFlag = false;
	boolean attackHit = false;
	boolean allDone = false;
	boolean hasKills = false;
	boolean attackPending = false;
	boolean battleOver2 = false;
	boolean isHealing = false;
	boolean isFighting = false;
	boolean moveDone = false;
	boolean backDisabled = false;
	boolean forceEnd = false;
	boolean musicOn = true;
	boolean stageEvent = true;
	boolean recordFound = false;
	boolean hasExtra = false;
	boolean enemyArrived = false;
	int tickCounter = 0;
	ItemData saveHandler = null;
	Gear armorTemp = null;

	Skill equipSelA = null;
	Skill equipSelB = null;
	int portraitColumn = 0;
	int animTick = 0;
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
	 * Upper bound for the sprite loops, which start at index 1.
	 */
	int maxUnits = 16;
	int rosterPage = 1;
	int detailIndex = 0;
	int flashCounter = 0;
	boolean dirtyFlag = false;

	/**
	 * Shop money, starting at 1000. Buying subtracts the full price, and selling adds half.
	 */
	int gold2 = 1000;
	/**
	 * Both the minimum gold2 needed for one upgrade and its price.
	 */
	int maxGold = 5000;

	int goalX = 0;
	int goalY = 0;
	int turnTimeMax = 20;
	/**
	 * Size of weaponSlots, accessorySlots, equipA and equipB. Changing it resizes all four.
	 * Size of each inventory category. Buying and unequipping stop at capacity - 1 held items.
	 */
	int capacity = 21;
	String msg = null;
	String playerName = "";
	String terrain = "";
	int defense = 0;
	int avoid = 0;
	/**
	 * Step number of the stage script advanced in actionState 501.
	 */
	int experience = 0;
	int randomRoll = 0;
	int damage = 0;
	boolean showGoal = false;
	/**
	 * Spawn points for one wave, indexed by spawnTimer; 10 entries.
	 */
	int[] posX = new int[10];
	int[] posY = new int[10];
	int[] slotCols = new int[8];
	int[] armorCounts = new int[8];
	int spawnCount = 0;
	int spawnTimer = 0;
	int moverStartRow = 0;
	int moverEndRow = 0;
	/**
	 * Counts bonus stages played in a row; its parity picks stage 100 or 102.
	 */
	int bonus = 0;
	int focusIndex = 0;
	int forceCount = 0;
	int maxCharacters = 8;
	boolean extraFlag = false;
	int lives = 3;
	int tier = 1;
	int canMoveMax = 0;
	int blinkTicks = 0;
	int defaultStat = 75;
	int lastSkillId = 0;
	int playerCount = 1;
	boolean pendingSave = false;
	/**
	 * Number of stage levels per step of the scale given to bought gear.
	 */
	int divisor = 3;
	int saveSet = 0;
	boolean wasPressed = false;
	int holdTicks = 0;
	int difficulty = 0;
	int passedTen = 0;
	int passedFifteen = 0;
	int passedTwenty = 0;
	int panelX = 0;
	int panelY = 107;
	int panelHeight = 206;
	int cash = 0;
	int creditCount = 0;
	boolean hasRecordA = false;
	boolean hasRecordB = false;
	boolean hasRecordC = false;
	int recordA_byte = 0;
	int recordB_byte = 0;
	int recordC_byte = 0;
	int recordA_level = 0;
	int recordB_level = 0;
	int recordC_level = 0;
	boolean total = false;
	boolean exitRequested = false;
	/**
	 * Side of each unit's distance window. Its centre is at index 5.
	 */
	int gridSize = 11;
	int panelTop = 66;

	Random random;

	boolean closed = false;
	boolean reloadFlag = false;
	int fadeCounter = 0;
	int maxPage = 0;
	int moveTimer = 0;
	boolean retryFlag = false;
	boolean pathMoving = false;
	int chosenAction = 0;
	int[] stunFlags = new int[10];
	boolean hidden = false;
	int savedMenuIndex = 0;
	int frameCounter6 = 0;
	int equipFlag = 0;


// This section of the BattleCanvas class holds the tile-reachability and targeting
// logic: it marks reachable cells, fills per-unit and per-block distance grids, and
// collects and orders candidate targets. Members declared in other sections and used here:
//   void collectNearbyBuildings(int maxDist, int col, int row)
//   void markTerrainBlocked()
//   void expandReach(int maxDist, int depth, int col, int row, int startCol, int startRow)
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
        for (int k = 0; k < monsterNum; k++) {
            if (enemies[k].unitId > 0
                    && Math.abs(enemies[k].startY + 1 - (row + 1)) + Math.abs(enemies[k].startX - col) <= range) {
                cardIndices[attackerCount] = k;
                attackerCount++;
            }
        }
    }

    // Collects living enemies whose Manhattan distance to the cell is exactly dist.
    public void collectTowersAtDistance(int dist, int col, int row) {
        attackerCount = 0;
        for (int k = 0; k < monsterNum; k++) {
            if (enemies[k].unitId > 0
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
    public void computeReachableTiles(int maxDist, int startCol, int startRow) {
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
            if (enemies[cardIndices[i]].unitId <= 0)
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

        for (k = 0; k < unitNum; k++) {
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
        for (k = 0; k < unitNum; k++) {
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
                if (enemies[activeHero].tileList[candidateIndices[i]] < enemies[activeHero].tileList[candidateIndices[j]]) {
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
                    if ((enemies[activeHero].unitId == 12) || (enemies[activeHero].unitId == 15)
                            || (enemies[activeHero].unitId == 17))
                        if ((cells[i][j].speed >= 62) && (cells[i][j].speed <= 72)
                                && cells[i][j].speed != 63 ||
                                (cells[i][j].speed == 74) || (cells[i][j].speed == 78)
                                || (cells[i][j].speed >= 80) && (cells[i][j].speed <= 82)
                                || (cells[i][j].speed >= 86) && (cells[i][j].speed <= 87)) {
                            cells[i][j].fired = false;
                            cells[i][j].enabled = false;
                        }
                    if ((enemies[activeHero].unitId == 16))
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
                    if ((enemies[activeHero].unitId == 14))
                        if ((cells[i][j].speed >= 62) && (cells[i][j].speed <= 72)
                                && cells[i][j].speed != 63 ||
                                (cells[i][j].speed == 74) || (cells[i][j].speed == 78)
                                || (cells[i][j].speed >= 80) && (cells[i][j].speed <= 82)) {
                            cells[i][j].fired = false;
                            cells[i][j].enabled = false;
                        }
                    // Only 74 and 78 are excluded here.
                    if ((enemies[activeHero].unitId == 11) || (enemies[activeHero].unitId == 13))
                        if ((cells[i][j].speed == 74) || (cells[i][j].speed == 78)) {
                            cells[i][j].fired = false;
                            cells[i][j].enabled = false;
                        }
                }
            }

    }

/**
 * Battle map canvas. Cells are indexed [row][col], and a unit's stored row sits one above its
 * cell, so gridY, def or startY maps to cell row value + 1.
 */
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
                    if (enemies[activeHero].unitId == 14 && (cells[rowIdx][colIdx].speed == 61 || cells[rowIdx][colIdx].speed == 75 || cells[rowIdx][colIdx].speed == 76 || cells[rowIdx][colIdx].speed == 77 || cells[rowIdx][colIdx].speed == 86 || cells[rowIdx][colIdx].speed == 87)) {
                        cells[rowIdx][colIdx].busy = false;
                    }
                    if ((enemies[activeHero].unitId == 15 || enemies[activeHero].unitId == 17) && (cells[rowIdx][colIdx].speed == 75 || cells[rowIdx][colIdx].speed == 76 || cells[rowIdx][colIdx].speed == 77)) {
                        cells[rowIdx][colIdx].busy = false;
                    }
                    if (enemies[activeHero].unitId == 12 && (cells[rowIdx][colIdx].speed == 61 || cells[rowIdx][colIdx].speed == 75 || cells[rowIdx][colIdx].speed == 76 || cells[rowIdx][colIdx].speed == 77)) {
                        cells[rowIdx][colIdx].busy = false;
                    }
                    if ((enemies[activeHero].unitId == 11 || enemies[activeHero].unitId == 13) && (cells[rowIdx][colIdx].speed == 61 || cells[rowIdx][colIdx].speed == 75 || cells[rowIdx][colIdx].speed == 76 || cells[rowIdx][colIdx].speed == 77)) {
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
     * count in each cell's index and fills candidateCols/candidateRows with free cells reached on the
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
                        candidateCols[targetCount] = nextRows[k];
                        candidateRows[targetCount] = mapData[k];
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
        // collectNeighbors.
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
        applyTerrainRestrictions();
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
                        candidateCols[targetCount] = nextRows[k];
                        candidateRows[targetCount] = mapData[k];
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
        applyTerrainRestrictions();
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
    public void updateCardState(int index, int job, int level) {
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
        // Types 7..9 ignore job and allow only level 3 or lower.
        if (weaponSlots[index].type == 7) {
            if (level <= 3) {
                weaponSlots[index].usable = true;
            } else {
                weaponSlots[index].usable = false;
            }
        }
        if (weaponSlots[index].type == 8) {
            if (level <= 3) {
                weaponSlots[index].usable = true;
            } else {
                weaponSlots[index].usable = false;
            }
        }
        if (weaponSlots[index].type == 9) {
            if (level <= 3) {
                weaponSlots[index].usable = true;
            } else {
                weaponSlots[index].usable = false;
            }
        }
    }

    /**
     * Armor types 1 and 2 depend on job, 3 and 4 on level 3 or lower, and any other type leaves
     * usable unchanged.
     */
    public void updateCharFlags(int index, int job, int level) {
        if (accessorySlots[index].type == 1) {
            if (job != 1 && job != 2 && job != 6) {
                accessorySlots[index].usable = false;
            } else {
                accessorySlots[index].usable = true;
            }
        }
        if (accessorySlots[index].type == 2) {
            if (job != 3 && job != 4 && job != 5 && job != 7) {
                accessorySlots[index].usable = false;
            } else {
                accessorySlots[index].usable = true;
            }
        }
        if (accessorySlots[index].type == 3) {
            if (level <= 3) {
                accessorySlots[index].usable = true;
            } else {
                accessorySlots[index].usable = false;
            }
        }
        if (accessorySlots[index].type == 4) {
            if (level <= 3) {
                accessorySlots[index].usable = true;
            } else {
                accessorySlots[index].usable = false;
            }
        }
    }

    /**
     * Accessory types 1 and 2 need level 3 or lower, type 5 needs level exactly 7, and types 3 and
     * 4 depend on job. Other types are left unchanged.
     */
    public void updateEnemyFlags(int index, int job, int level) {
        if (equipA[index].type == 1) {
            if (level <= 3) {
                equipA[index].usable = true;
            } else {
                equipA[index].usable = false;
            }
        }
        if (equipA[index].type == 2) {
            if (level <= 3) {
                equipA[index].usable = true;
            } else {
                equipA[index].usable = false;
            }
        }
        if (equipA[index].type == 5) {
            if (level == 7) {
                equipA[index].usable = true;
            } else {
                equipA[index].usable = false;
            }
        }
        if (equipA[index].type == 3) {
            if (job != 1 && job != 2 && job != 6 && job != 8) {
                equipA[index].usable = false;
            } else {
                equipA[index].usable = true;
            }
        }
        if (equipA[index].type == 4) {
            if (job != 3 && job != 4 && job != 5 && job != 7) {
                equipA[index].usable = false;
            } else {
                equipA[index].usable = true;
            }
        }
    }

    /**
     * Charm types 1..5 depend on job and 6..8 on level 3 or lower. Other types are left unchanged.
     */
    public void updateItemFlags(int index, int job, int level) {
        if (equipB[index].type == 1) {
            if (job == 1) {
                equipB[index].usable = true;
            } else {
                equipB[index].usable = false;
            }
        }
        if (equipB[index].type == 2) {
            if (job == 7) {
                equipB[index].usable = true;
            } else {
                equipB[index].usable = false;
            }
        }
        if (equipB[index].type == 3) {
            if (job != 3 && job != 4 && job != 5) {
                equipB[index].usable = false;
            } else {
                equipB[index].usable = true;
            }
        }
        if (equipB[index].type == 4) {
            if (job == 2) {
                equipB[index].usable = true;
            } else {
                equipB[index].usable = false;
            }
        }
        if (equipB[index].type == 5) {
            if (job != 6 && job != 1 && job != 7 && job != 8) {
                equipB[index].usable = false;
            } else {
                equipB[index].usable = true;
            }
        }
        if (equipB[index].type == 6) {
            if (level <= 3) {
                equipB[index].usable = true;
            } else {
                equipB[index].usable = false;
            }
        }
        if (equipB[index].type == 7) {
            if (level <= 3) {
                equipB[index].usable = true;
            } else {
                equipB[index].usable = false;
            }
        }
        if (equipB[index].type == 8) {
            if (level <= 3) {
                equipB[index].usable = true;
            } else {
                equipB[index].usable = false;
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
        if (actionState == 0 && cursorX3 == 0 && cursorY == 0) {
            findTargetAtCursor();
        }
        updateCamera();
    }

    /**
     * Pressing up and down in the same tick cancels out.
     */
    public void scrollVertically(int pageCount, int first, int last) {
        if (aimFlag == 1) {
            menuIndex2--;
        }
        if (downPressed == 1) {
            menuIndex2++;
        }
        // Wrapping past either end of the list turns the page.
        if (menuIndex2 < first) {
            // The index wraps even on the first or last page. For example, with first 1 and last 5
            // on page 1, moving up from 1 goes to 5 and the page stays 1.
            menuIndex2 = last;
            if (pageIndex > 1) {
                pageIndex--;
            }
        }
        if (menuIndex2 > last) {
            menuIndex2 = first;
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
        if (aimFlag == 1) {
            menuIndex2--;
        }
        if (downPressed == 1) {
            menuIndex2++;
        }
        if (menuIndex2 < first) {
            menuIndex2 = last;
        }
        if (menuIndex2 > last) {
            menuIndex2 = first;
        }
        if (selectFlag == 1 && pageIndex < pageCount) {
            pageIndex++;
        }
        if (leftPressed == 1 && pageIndex > 1) {
            pageIndex--;
        }
    }

/**
 * Battle map canvas. It holds the cursor, camera, planned path and per-turn attack state for the
 * active enemy (`activeEnemy`) and the hero units in `units2`.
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
	 * Wraps `backCount` inside [min,max]. With min 0 and max 3, stepping back from 0 gives 3, and
	 * stepping forward from 3 gives 0.
	 */
	public void cycleCursorByFlags(int min,int max){
        if (aimFlag==1)backCount--;if (backCount<min)backCount=max;if (downPressed==1)backCount++;if (backCount>max)backCount=min;
	}
    public void cycleCursorByKeys(int min,int max){
        if (leftPressed==1)backCount--;if (backCount<min)backCount=max;if (selectFlag==1)backCount++;if (backCount>max)backCount=min;
	}
    /**
     * Every step resets paging to the first page. `dialogCode` = 10 + `backCount`*10 + start; for
     * example `backCount` 2 and start 3 give 33.
     */
    public void selectMenuEntry(int min,int max,int start){
		if (leftPressed==1){
			backCount--;pageIndex = 1;menuIndex2 = 1;if (backCount<min)backCount=max;dialogCode=10+backCount*10+start;}
		if (selectFlag==1){backCount++;pageIndex = 1;menuIndex2 = 1;if (backCount>max)backCount=min;dialogCode=10+backCount*10+start;}
	}
	/**
	 * `backCount` values 0..3 select `actionState` 22..25. Any other value leaves `actionState`
	 * unchanged.
	 */
	public void selectMenuEntryAndOpen(int min,int max){
		if (leftPressed==1){
			backCount--;pageIndex = 1;if (backCount<min)backCount=max;
			pageIndex = 1;if(backCount==0){menuIndex2 = 0;actionState=22;}
			if(backCount==1){menuIndex2 = 0;actionState=23;}if(backCount==2){menuIndex2 = 0;actionState=24;}
			if(backCount==3){menuIndex2 = 0;actionState=25;}
			refreshEquipmentSlots();
		}
		if (selectFlag==1){
			backCount++;pageIndex = 1;if (backCount>max)backCount=min;
			pageIndex = 1;if(backCount==0){menuIndex2 = 0;actionState=22;}
			if(backCount==1){menuIndex2 = 0;actionState=23;}if(backCount==2){menuIndex2 = 0;actionState=24;}
			if(backCount==3){menuIndex2 = 0;actionState=25;}
			refreshEquipmentSlots();
		}
	}
	/**
	 * Each of the four lists is read up to 50 entries, so each array needs 50 entries or an
	 * earlier "未装备" entry. `activeUnit` must not be -1 here.
	 */
	public void refreshEquipmentSlots(){// 遇到第一个"未装备"项即停止
		for(int i=0;i<50;i++){
			if(weaponSlots[i].label!="未装备")updateCardState(i, units2[activeUnit].zone, units2[activeUnit].unitId);
			else break;
		}
		for(int i=0;i<50;i++){
			if(accessorySlots[i].name!="未装备")updateCharFlags(i, units2[activeUnit].zone, units2[activeUnit].unitId);
			else break;
		}
		for(int i=0;i<50;i++){
			if(equipA[i].name!="未装备")updateEnemyFlags(i, units2[activeUnit].zone, units2[activeUnit].unitId);
			else break;
		}
		for(int i=0;i<50;i++){
			if(equipB[i].name!="未装备")updateItemFlags(i, units2[activeUnit].zone, units2[activeUnit].unitId);
			else break;
		}
	}
    public void cycleMenuIndex(int min,int max){
        if (aimFlag==1)menuIndex2--;if (menuIndex2<min)menuIndex2=max;if (downPressed==1)menuIndex2++;if (menuIndex2>max)menuIndex2=min;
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
    public void scrollCameraTowards(int x,int y){// 光标每次最多向目标移动两格
        for (int j=0;j<2;j++){
    		if (cursorCol>x)cursorCol--;if (cursorCol<x)cursorCol++;
    		// 只有横坐标相同时才移动纵坐标
			if (cursorCol==x){
				if (cursorRow>y)cursorRow--;if (cursorRow<y)cursorRow++;
				}
            }
        // Target lookup at the cursor runs only while no action is active and no move range is shown.
        // `findAttackTarget` always runs.
        if (actionState==0&&cursorX3==0&&cursorY==0)
        	findTargetAtCursor();
        findAttackTarget();
    }
    
    /**
     * Steps the cursor toward (x, y+1) until the cell under it has `fired` set. This makes at most
     * 50 calls of up to two cells each. `cells` is indexed [row][col].
     */
    public void scrollUntilOpenTile(int x,int y){
		for(int i=0;i<50;i++){
			if(!cells[cursorRow][cursorCol].fired){
				scrollCameraTowards(x, y+1);
			}
			else{
				break;
			}
		}
	}
    /**
     * Builds a path from (x,y) toward (x0, y0+1) by repeatedly taking the first neighbour that
     * `collectNeighbors` returns. When (x,y) already equals (x0, y0+1), the unit stays put and
     * `busy` is cleared. Coordinates are stored as bytes.
     */
    public void planMovePath(int x,int y,int x0,int y0,int fire,int gridCost){
    	if(x==x0&&y==y0+1){// 已在起点，无需移动
    		pathCols[0]=(byte)x;
    		bufferRows[0]=(byte)y;
    		effectIndex=0;pathIndex=0;stepsTaken=0;busy=false;
    		stepsTaken=0;
            enemyCount=pathIndex;backCount=0;
            return;
		}
    	busy=true;doneFlag=false;
		int i;
        pathCols[0]=(byte)x;
        bufferRows[0]=(byte)y;
        critCount=fire;
        collectNeighbors(x,y);
        pathCols[1]=frontierRows[0];
        bufferRows[1]=frontierCols[0];
        pathIndex=1;
        // 逐格取下一步坐标，最多记录12步
        for (i=2;i<12;i++){
            // This compares entry i-1, the last one written, so `pathIndex` counts entries 0..i-1
            // with the destination last. A one-step path gives `pathIndex` 2. If the destination
            // is never reached, `pathIndex` stays 1.
            if (x0==frontierRows[0]&&y0+1==frontierCols[0]){
                 pathIndex=i;
                 break;}
            else{collectNeighbors(frontierRows[0],frontierCols[0]);
                 pathCols[i]=frontierRows[0];
                 bufferRows[i]=frontierCols[0];
                 // The cursor ends on the last path cell whose `index` equals `gridCost`.
                 if (cells[frontierCols[0]][frontierRows[0]].index==gridCost)
                 {
                  cursorCol=frontierRows[0];
                  cursorRow=frontierCols[0];
                 }
            }
        }
        stepsTaken=0;
        enemyCount=pathIndex;
        backCount=0;}
    public void resolveAttackTurn(Setting[] settings){
	        hasKills=false;
	        if(isFighting){
				scrollCameraTowards(units2[candidateIndices[0]].gridX, units2[candidateIndices[0]].gridY + 1);
	            // Damage is resolved only once the cursor has reached the first candidate's cell
	            // (row gridY+1). Until then, each call keeps moving the cursor.
	            if(units2[candidateIndices[0]].gridX==cursorCol&&(units2[candidateIndices[0]].gridY+1)==cursorRow){
	            		actionState2++;
	            		collectUnitsInRange(renderer.elementSkills[units[activeEnemy].target].name, cursorCol, cursorRow -1);
	            		// `gen` is 0 when the target column is left of `atk` and 1 when it is
	            		// right. It is unchanged when the column is the same.
	            		if(cursorCol<units[activeEnemy].atk){units[activeEnemy].gen=0;}
	            		if(cursorCol>units[activeEnemy].atk){units[activeEnemy].gen=1;}
	                    collectUnitsInRange(renderer.elementSkills[units[activeEnemy].target].name, cursorCol, cursorRow -1);
	                    units[activeEnemy].mode=units[activeEnemy].mode-renderer.elementSkills[units[activeEnemy].target].count;
	                    units[activeEnemy].wins=calcUnitOffset(units[activeEnemy].mp, units[activeEnemy].quota, units[activeEnemy].stage, units[activeEnemy].item.totalB,units[activeEnemy].weapon.totalB, units[activeEnemy].armor.totalB,units[activeEnemy].bonus, units[activeEnemy].wait);
	                    accumulateEnemyBarWeighted(activeEnemy,candidateIndices[0]);
			            for (int i=0;i<attackerCount2;i++)
			            	{
	                    		units2[enemyIds[i]].dodges=calcUnitX(units2[enemyIds[i]].col, units2[enemyIds[i]].zone, units2[enemyIds[i]].maxPower, units2[enemyIds[i]].stats.totalB,units2[enemyIds[i]].weapon.hp ,units2[enemyIds[i]].armor.hp, units2[enemyIds[i]].sizeY,units2[enemyIds[i]].spin);
	                    		// Integer maths: `wins` 80 and `def` 150 give 120, and `dodges` 30
	                    		// then leaves 90. `damageDealt` has 20 entries, so `attackerCount2`
	                    		// must not exceed 20.
	                    		damageDealt[i]=(units[activeEnemy].wins*renderer.elementSkills[units[activeEnemy].target].def/100)-units2[enemyIds[i]].dodges;
			            		if (damageDealt[i]<1)damageDealt[i]=1;// 伤害至少为1
			            		units2[enemyIds[i]].gold=units2[enemyIds[i]].gold-damageDealt[i];
			            		// A target at `gold` 0 or below is frozen, unstunned and clamped
			            		// to 0.
			            		if (units2[enemyIds[i]].gold<=0){
			            			accumulateEnemyBar(activeEnemy,enemyIds[i]);
			            			hasKills=true;
			            			units2[enemyIds[i]].dead=true; units2[enemyIds[i]].stunned=false;
			            			units2[enemyIds[i]].gold=0;
			            			lastKilled=enemyIds[i];
			            	}
	        			}
			        	deadCount=0;
			            // This pass counts every frozen target in `enemyIds`, including ones
			            // frozen before this attack. `comboSlots` holds only 10.
			            for (int i=0;i<attackerCount2;i++){// 记录被击倒的目标
					        	if (units2[enemyIds[i]].dead)
			       				{
			       				lastKilled=enemyIds[i];
	                         	hasKills=true;
	                         	comboSlots[deadCount]=enemyIds[i];
	                         	deadCount++;}
			            }
	            }
	        }
	        else 
	        {
	        	// Ends the fight. After `unitNum` such calls, `scrollTimer` resets and
	        	// `battleOver2` is set.
	        	actionState2=0;isFighting=false;units[activeEnemy].visible=false;
	        	if (scrollTimer<unitNum)scrollTimer=scrollTimer+1;
	        	if(scrollTimer==unitNum){
	        		scrollTimer=0;
	        		battleOver2=true;
	        	}
	        }
    }
    /**
     * `actionCode` works as a frame counter. At 7 the cursor jumps to target `attackPower`, and at
     * 25 the next target starts again at 7, so each target takes 18 steps.
     */
    public void advanceTurnStep(){
    	if (actionCode==7){
    		cursorCol=units2[enemyIds[attackPower]].gridX;
    		cursorRow=units2[enemyIds[attackPower]].gridY+1;
    		growHeroSkillExp(enemyIds[attackPower]);
    		}
    	actionCode++;
    	if (actionCode==25){
			if (attackPower<(attackerCount2-1))
		    	{attackPower++;
			    actionCode=7;}
			else {
				attackPower=0;
				counterFlag=0;
				if (counterFlag==0){
					actionCode=0;
					if (hasKills==false)
						{actionState2=0;isFighting=false;
						if (scrollTimer<unitNum)scrollTimer=scrollTimer+1;}
					if (hasKills==true){
						hasKills=false;
						attackPending=false;
						actionState2=10;
						blinkTick2=0;
					}
					if(units[activeEnemy].dirty==false)units[activeEnemy].visible=false;
				}
				else {attackHit=false;}
		}}}
    public void handleAttackCommand(){
        // `computeReachOdd` uses the `turn` value left over from before. It is refreshed only
        // afterwards, unlike in the other three handlers.
        computeReachOdd(units[activeEnemy].turn,4,units[activeEnemy].atk,units[activeEnemy].def);
        collectAttackersOfCell(units[activeEnemy].depth,units[activeEnemy].atk,units[activeEnemy].def+1);
        units[activeEnemy].turn=sumCoords(units[activeEnemy].flags,units[activeEnemy].armor.duration,units[activeEnemy].rank,units[activeEnemy].sub);
		// Destination equals the unit's own cell, so `planMovePath` returns at once and the unit
		// does not move.
		planMovePath(units[activeEnemy].atk,units[activeEnemy].def+1,units[activeEnemy].atk,units[activeEnemy].def,units[activeEnemy].gen,units[activeEnemy].turn);
		if(actionCount2==1){}
		if(actionCount2==0){}
		if(actionCount2==2){
        sortCandidatesByUnitOrder();
        isFighting=true;
        sortCandidatesByUnitOrder();
		}
	    
    }
    public void handleMoveCommand(){
        units[activeEnemy].turn=sumCoords(units[activeEnemy].flags,units[activeEnemy].armor.duration,units[activeEnemy].rank,units[activeEnemy].sub);
        computeReachOdd(units[activeEnemy].turn,8,units[activeEnemy].atk,units[activeEnemy].def);
		if(actionCount2==0)planMovePath(units[activeEnemy].atk,units[activeEnemy].def+1,units[activeEnemy].atk,units[activeEnemy].def,units[activeEnemy].gen,units[activeEnemy].turn);
		if(actionCount2==1){
			// Plans toward `cursorX2`/`cursorY3`, steps the cursor back toward the unit until it
			// reaches a fired tile, then re-plans to that tile.
			planMovePath(cursorX2,cursorY3,units[activeEnemy].atk,units[activeEnemy].def,units[activeEnemy].gen,units[activeEnemy].turn);scrollUntilOpenTile(units[activeEnemy].atk,units[activeEnemy].def);
			planMovePath(cursorCol,cursorRow,units[activeEnemy].atk,units[activeEnemy].def,units[activeEnemy].gen,units[activeEnemy].turn);}
		if(actionCount2==2){
			isFighting=true;
			collectUnitsWithTargets(units[activeEnemy].depth);
			sortCandidatesByUnitOrder();
			findTargetForTower(units[activeEnemy].depth);
			System.out.println("moveWayX"+cursorX2);
			System.out.println("moveWayY"+cursorY3);
			cursorCol=cursorX2;
			cursorRow=cursorY3;
			planMovePath(cursorCol,cursorRow,units[activeEnemy].atk,units[activeEnemy].def,units[activeEnemy].gen,units[activeEnemy].turn);}
    }
    public void handleSkillCommand(){
        units[activeEnemy].turn=sumCoords(units[activeEnemy].flags,units[activeEnemy].armor.duration,units[activeEnemy].rank,units[activeEnemy].sub);
        computeReachOdd(units[activeEnemy].turn,6,units[activeEnemy].atk,units[activeEnemy].def);
        System.out.println("cccc0000");
        collectBlocksWithTargets(4);System.out.println("cccc1111");
		pickTargetUnits();
        // With no target picked, the unit stays in place. Otherwise it moves to the block found
        // for the targets.
        if (primaryTargetIndex<0&&magicTarget<0&&lastIndex<0&&activeIndex<0&&lastTarget<0)planMovePath(units[activeEnemy].atk,units[activeEnemy].def+1,units[activeEnemy].atk,units[activeEnemy].def,units[activeEnemy].gen,units[activeEnemy].turn);	
		else{
			isFighting=true;
			findTargetForBlock(units[activeEnemy].depth);
			cursorCol=cursorX2;
			cursorRow=cursorY3;
			planMovePath(cursorCol,cursorRow,units[activeEnemy].atk,units[activeEnemy].def,units[activeEnemy].gen,units[activeEnemy].turn);
		}
    }
    public void handleSupportCommand(){
        units[activeEnemy].turn=sumCoords(units[activeEnemy].flags,units[activeEnemy].armor.duration,units[activeEnemy].rank,units[activeEnemy].sub);
        computeReachOdd(units[activeEnemy].turn,12,units[activeEnemy].atk,units[activeEnemy].def);
        if (actionCount2==0){
    	pickNearestCandidate(units2[turnCounter].gridX,units2[turnCounter].gridY);
        planMovePath(cursorX2,cursorY3,units[activeEnemy].atk,units[activeEnemy].def,units[activeEnemy].gen,units[activeEnemy].turn);scrollUntilOpenTile(units[activeEnemy].atk,units[activeEnemy].def);
		planMovePath(cursorCol,cursorRow,units[activeEnemy].atk,units[activeEnemy].def,units[activeEnemy].gen,units[activeEnemy].turn);}
        if (actionCount2==1){planMovePath(cursorX2,cursorY3,units[activeEnemy].atk,units[activeEnemy].def,units[activeEnemy].gen,units[activeEnemy].turn);scrollUntilOpenTile(units[activeEnemy].atk,units[activeEnemy].def);
		planMovePath(cursorCol,cursorRow,units[activeEnemy].atk,units[activeEnemy].def,units[activeEnemy].gen,units[activeEnemy].turn);}
        if(actionCount2==2){
        	isFighting=true;
            collectUnitsWithTargets(units[activeEnemy].depth);
    		sortCandidatesByUnitOrder();
    		findTargetForTower(units[activeEnemy].depth);
    		cursorCol=cursorX2;
    		cursorRow=cursorY3;
    		planMovePath(cursorCol,cursorRow,units[activeEnemy].atk,units[activeEnemy].def,units[activeEnemy].gen,units[activeEnemy].turn);
        }
    }
    public void pickTargetUnits(){
    	primaryTargetIndex=-1;magicTarget=-1;lastIndex=-1;activeIndex=-1;lastTarget=-1;
 		for (int i=0;i<candidateCount;i++){
 			// Picks the first candidate with 100*`cap`/`extra` of 200 or more, or in the band the
 			// third test covers. For example, `cap` 3 and `extra` 2 give 150 and 300, which passes
 			// the third test. `extra` must be nonzero.
 			if(100*(units[candidateIndices[i]].cap)/(units[candidateIndices[i]].extra)>300){primaryTargetIndex=candidateIndices[i];break;}
 			if(100*(units[candidateIndices[i]].cap)/(units[candidateIndices[i]].extra)<=300&&100*(units[candidateIndices[i]].cap)/(units[candidateIndices[i]].extra)>=200){primaryTargetIndex=candidateIndices[i];break;}
 			if(100*(units[candidateIndices[i]].cap)/(units[candidateIndices[i]].extra)<=200&&200*(units[candidateIndices[i]].cap)/(units[candidateIndices[i]].extra)>=300){primaryTargetIndex=candidateIndices[i];break;}
 		}
  		// Fallback picks apply only after round 6 with no primary. Each later pick runs only while
  		// the one before it is still -1, and each needs its `buffer` slot at 0.
  		if(primaryTargetIndex<0&&roundNumber>6){
  			if(units[activeEnemy].stage>=20){for (int i=0;i<candidateCount;i++){if(units[candidateIndices[i]].buffer[0]==0&&!(units[candidateIndices[i]].quota>=3&&units[candidateIndices[i]].quota<=5)){magicTarget=candidateIndices[i];break;}}}
  			if(units[activeEnemy].stage>=15&&magicTarget==-1){for (int i=0;i<candidateCount;i++){if(units[candidateIndices[i]].buffer[1]==0&&!(units[candidateIndices[i]].quota>=3&&units[candidateIndices[i]].quota<=7)){lastIndex=candidateIndices[i];break;}}}
  			if(units[activeEnemy].stage>=20&&lastIndex==-1){for (int i=0;i<candidateCount;i++){if(units[candidateIndices[i]].buffer[2]==0&&units[candidateIndices[i]].quota>=3&&units[candidateIndices[i]].quota<=5){activeIndex=candidateIndices[i];break;}}}
  			if(units[activeEnemy].stage>=15&&activeIndex==-1){for (int i=0;i<candidateCount;i++){if(units[candidateIndices[i]].buffer[3]==0&&!(units[candidateIndices[i]].quota>=3&&units[candidateIndices[i]].quota<=7)){lastTarget=candidateIndices[i];break;}}}
  		}

	}

	/**
	 * Moves the cursor, at most two cells, toward the hero at heroIndex before its skill runs.
	 */
	public void scrollBounded(int heroIndex) {
		scrollCameraTowards(units2[heroIndex].gridX, units2[heroIndex].gridY + 1);
	}

   /**
    * Advances everything by one step. Each call counts as one frame for frameCounter2 and
    * moveCount, so a wait of 30 means 30 calls. gameState selects the screen, and dialogCode or
    * actionState the sub-state within it.
    */
   public void update()
    {
        if (gameState == 4)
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
                gameState = 5;
                frameCounter2 = 0;
            }
        }

        // This is not an else-if. When state 4 hands over above, this block runs in the same call,
        // so frameCounter2 is already 1 after that frame.
        if (gameState == 5)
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

        if (gameState == 2)
        {
            // With softLeftFlag set, the menu pauses and keeps gameState in countdownFrames. The
            // resets and confirmCommand below still run in this same call.
            if (dialogCode == 0)
            {
                if (softLeftFlag == 1)
                {
                    phase = 3;
                    gameState2 = 3;
                    countdownFrames = gameState;
                    screenController.controlMusic(2);
                    paused = true;
                }

                gridColumn = 0;
                gridRow = 0;
                rosterPage = 1;		
                moveCommandCursor();
                confirmCommand();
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

                moveRosterCursor();
                chooseHero(30000);

                if (actionMode == 1)
                {
                    dirtyFlag = true;
                }
            }
            else if (dialogCode == 4)
            {
                // Index 0 is skipped; only sprites 1 to maxUnits - 1 (1 to 15) get selected cleared.
                for (int idx = 1; idx < maxUnits; idx++)
                {
                    sprites[idx].selected = false;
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
                    sprites[idx].selected = false;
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
                handleListSelect(1000, 1, 1, 4, itemBoxWidth);
            }
            else if (dialogCode == 11)
            {
                tickFlash();
                selectMenuEntry(0, 4, 1);
                handleListSelect(11, 2, 1, 4, mageCount);
            }
            else if (dialogCode == 12)
            {
                tickFlash();
                selectMenuEntry(0, 4, 2);
                handleListSelect(1002, 1, 1, 4, mageCount);
            }
            else if (dialogCode == 20)
            {
                tickFlash();
                selectMenuEntry(0, 4, 0);
                handleListSelect(1000, 1, 1, 4, itemBoxHeight);
            }
            else if (dialogCode == 21)
            {
                tickFlash();
                selectMenuEntry(0, 4, 1);
                handleListSelect(21, 2, 1, 4, accessoryFreeSlot);
            }
            else if (dialogCode == 22)
            {
                tickFlash();
                selectMenuEntry(0, 4, 2);
                handleListSelect(1002, 1, 1, 4, accessoryFreeSlot);
            }
            else if (dialogCode == 30)
            {
                tickFlash();
                selectMenuEntry(0, 4, 0);
                handleListSelect(1000, 1, 1, 4, charCount);
            }
            else if (dialogCode == 31)
            {
                tickFlash();
                selectMenuEntry(0, 4, 1);
                handleListSelect(31, 2, 1, 4, accessorySellCount);
            }
            else if (dialogCode == 32)
            {
                tickFlash();
                selectMenuEntry(0, 4, 2);
                handleListSelect(1002, 1, 1, 4, accessorySellCount);
            }
            else if (dialogCode == 40)
            {
                tickFlash();
                selectMenuEntry(0, 4, 0);
                handleListSelect(1000, 1, 1, 4, gridPadding);
            }
            else if (dialogCode == 41)
            {
                tickFlash();
                selectMenuEntry(0, 4, 1);
                handleListSelect(41, 2, 1, 4, helmetFreeSlot);
            }
            else if (dialogCode == 42)
            {
                tickFlash();
                selectMenuEntry(0, 4, 2);
                handleListSelect(1002, 1, 1, 4, helmetFreeSlot);
            }
            else if (dialogCode == 50)
            {
                tickFlash();
                selectMenuEntry(0, 4, 0);
                handleListSelect(1000, 1, 1, 4, ifCount);
            }
            else if (dialogCode == 51)
            {
                tickFlash();
                selectMenuEntry(0, 4, 1);
                handleListSelect(51, 2, 1, 4, bagCount);
            }
            else if (dialogCode == 52)
            {
                tickFlash();
                selectMenuEntry(0, 4, 2);
                handleListSelect(1002, 1, 1, 4, bagCount);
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

                moveRosterCursor();
                chooseHero(600);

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

                moveRosterCursor();
                chooseHero(1100);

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

                moveRosterCursor();
                chooseHero(1012);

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

                    if((menuIndex2 == 3) && (sprites[detailIndex].weapon.name != "未装备"))
                    {
                        dialogCode = 1313;
                    }

                    if((menuIndex2 == 4) && (sprites[detailIndex].armor.name != "未装备"))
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
                            copyParticleState(equipA[accessorySellCount - 1], sprites[detailIndex].weapon);
                            sprites[detailIndex].weapon.reset();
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
                            copyParticleState(equipB[helmetFreeSlot - 1], sprites[detailIndex].armor);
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

                moveRosterCursor();
                toggleHeroSelection();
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
                            // sets turnTimeMax to 30. The save paths below pick stageId the same way
                            // but leave turnTimeMax as it is.
                            if (stageId >= 100)
                            {
                                turnTimeMax = 30;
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

                moveRosterCursor();
                toggleHeroSelection();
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

        if (gameState == 1)
        {
            // Defeat is checked only in the idle states: -1, 0, or 101 once actionState2 is 0.
            if((actionState == -1) || (actionState == 0) || ((actionState == 101) && (actionState2 == 0)))
            {
                checkDefeat();
            }

            if (actionState == -11)
            {
                setMonsterTarget(8, 5);
            }

            if (actionState == -12)
            {
                scrollCameraTowards(8, 5);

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
                    actionState = 0;
                    checkTurnEnd();
                }
            }

            if (actionState == -10)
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
                        spawnEnemy(25, spawnTimer, unitNum); 					
                    }

                    if (stageId == 3)
                    {
                        spawnEnemy(130, spawnTimer, unitNum);
                    }

                    if (stageId == 10)
                    {
                        spawnEnemy(130, spawnTimer, unitNum);
                    }

                    if (stageId == 14)
                    {
                        if (spawnTimer == 0)
                        {
                            spawnEnemy(132, spawnTimer, unitNum); 
                        }

                        if (spawnTimer == 1)
                        {
                            spawnEnemy(133, spawnTimer, unitNum);
                        }

                        if (spawnTimer == 2)
                        {
                            spawnEnemy(134, spawnTimer, unitNum);
                        }
                    }
                    
                    // These steps all use slot unitNum, so the count is raised only after the
                    // last one. spawnTimer indexes posX and posY, which hold 10 entries each, so a
                    // wave has at most 10 spawns.
                    initUnitStats(unitNum);
                    applyUnitEffects(unitNum);
                    placeUnit(unitNum);
                    unitNum++;
                    spawnTimer++;
                }

                // This runs on every frame, not only after a spawn. When the wave is done, the
                // script returns to 0, and the idle block further down runs in this same call.
                if (spawnTimer == spawnCount)
                {
                    actionState = 0;
                    checkTurnEnd();
                }
            }

            if (actionState == -6) 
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
            else if ((actionState == 0) && (cursorX3 == 0) && (cursorY == 0) && (digit6Flag == 1))
            {
                // The save/load menu opens only from idle with cursorX3 and cursorY both 0. This
                // branch is the else of the -6 check.
                backCount = 0;
                actionState = 9999; 
            }

            if (actionState == 0)
            {
            	// The idle state and actionCode are recorded before a level-up animation may
            	// replace them.
            	savedAction = actionState;
            	savedMode = actionCode;
                                                    
                // heroLevelUpCursor walks heroLevelUpList, and inert marks a hero still waiting. A
                // hero that is not dead starts the 80000 animation, with its previous canAct
                // value kept in ghost. A dead one is skipped, and its flags are cleared.
                if(units2[heroLevelUpList[heroLevelUpCursor]].inert)
                {                    
                    if (!units2[heroLevelUpList[heroLevelUpCursor]].dead)
                    {
                        units2[heroLevelUpList[heroLevelUpCursor]].inert = false; 
                        units2[heroLevelUpList[heroLevelUpCursor]].ghost = units2[heroLevelUpList[heroLevelUpCursor]].canAct;
                        units2[heroLevelUpList[heroLevelUpCursor]].canAct = true;
                        actionState = 80000;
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
                // heroLevelUpCount is 0. The unitNum check guards the units lookup.
                if((heroLevelUpCount == 0) && (unitNum > 0))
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
                            actionState = 80001;
                        }
                        else
                        {
                            units[enemyLevelUpList[enemyLevelUpCursor]].alive = false;
                            enemyLevelUpPending = false;
                            enemySkillUpPending = false;
                            enemyStatUpPending = false;
                            enemyLevelUpCursor++;
                            
                            if(enemyLevelUpCursor == animCounter)
                            {
                                animCounter = 0;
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
            // animCounter is 0. actionState2 is recorded too.
            if ((actionState == 101) && (actionState2 == 0))
            {
            	savedAction = actionState;
            	savedMode = actionCode;
            	savedTimer = actionState2;
                                
                if((unitNum > 0) && units[enemyLevelUpList[enemyLevelUpCursor]].alive)
                {
                    if(!units[enemyLevelUpList[enemyLevelUpCursor]].dirty)
                    {
                        units[enemyLevelUpList[enemyLevelUpCursor]].hidden = units[enemyLevelUpList[enemyLevelUpCursor]].visible;
                        units[enemyLevelUpList[enemyLevelUpCursor]].visible = true; 
                        units[enemyLevelUpList[enemyLevelUpCursor]].alive = false;
                        actionCode = 0;
                        actionState = 80001;
                    }
                    else
                    {
                        units[enemyLevelUpList[enemyLevelUpCursor]].alive = false;
                        enemyLevelUpPending = false;
                        enemySkillUpPending = false;
                        enemyStatUpPending = false;
                        enemyLevelUpCursor++;
                        
                        if(enemyLevelUpCursor == animCounter)
                        {
                            animCounter = 0;
                        }
                    }
                }	
                else
                {
                    enemyLevelUpCursor = 0;
                }

                if(animCounter == 0)
                {
                    if(units2[heroLevelUpList[heroLevelUpCursor]].inert)
                    {
                        if (!units2[heroLevelUpList[heroLevelUpCursor]].dead)
                        {
                            units2[heroLevelUpList[heroLevelUpCursor]].inert = false;
                            units2[heroLevelUpList[heroLevelUpCursor]].ghost = units2[heroLevelUpList[heroLevelUpCursor]].canAct;
                            units2[heroLevelUpList[heroLevelUpCursor]].canAct = true;
                            actionState = 80000;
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

                cycleCursorByFlags(0, 1);


                if (actionMode == 1)
                {
                    // Saving is refused (19999) while any enemy has unitIdx 1, on stage 10 once
                    // experience is above 8, and on stage 19 at all times.
                    int canStart = 1;
                    if (backCount == 0)
                    {
                        for (int idy = 0; idy < monsterNum; idy++)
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
                            actionState = 10000;
                        }
                        else
                        {
                            actionState = 19999;
                        }
                    }

                    // The load path starts with dirtyFlag cleared.
                    if (backCount == 1)
                    {
                        actionState = 20000;
                        dirtyFlag = false;
                    }

                    backCount = 0;
                }
            }
            else if (actionState == 10000)
            {
                if (cancelPressed == 1)
                {
                    actionState = 0;
                    backCount = 0;
                }

                cycleCursorByFlags(0, 2);	

                if (actionMode == 1)
                {
                    // saveSet takes the highlighted slot before the confirm. 10001 then writes
                    // record data, slot data and full state, in that order.
                    saveSet = backCount;			
                    actionState = 10001;
                }
            }
             else if (actionState == 20000)
            {
                if (cancelPressed == 1)
                {
                    actionState = 0;
                    backCount = 0;
                }

                cycleCursorByFlags(0, 2);	

                if (actionMode == 1)
                {
                    saveSet = backCount;			
                    actionState = 20001;
                }
            }
            else if (actionState == 10001)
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
                frameCounter2++;

                if (frameCounter2 == 10)
                {
                    frameCounter2 = 0;
                    actionState = 0;
                }
            }
            else if (actionState == 20001)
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
                advanceMoveAnim(11);

            }
            else if((actionState == 82) || (actionState == 84) || (actionState == 86) || (actionState == 90) 
                    || (actionState == 202) || (actionState == 204) || (actionState == 206))
            {
                advanceMoveAnim(25);
            }
            else if (actionState == 500)
            {
                moveCount++;

                // moveCount counts frames in this state, so updateSpeaker runs only on the first
                // frame after moveCount was zeroed. At 10000 it wraps to 2, which keeps it bounded
                // without reaching 1 again.
                if(moveCount == 1)
                {
                    updateSpeaker();
                }

                if (moveCount == 10000)
                {
                    moveCount = 2;
                }

                // The camera aims one row below the target, which is the same cell the arrival
                // check below uses.
                scrollCameraTowards(portraitColumn, (animTick + 1));

                if (actionMode == 1)
                {
                    cursorCol = portraitColumn;
                    cursorRow = animTick;
                }

                if ((cursorCol == portraitColumn) && (cursorRow == (animTick + 1)))
                {
                    actionState = 501;
                    setText("", 136);
                }
            }

            if (actionState == 501)
            {
                // Each confirm advances the stage script. experience is the step number, and the
                // stage blocks below pick the next state. A step with no entry stays at 500 and
                // shows the next text.
                if (actionMode == 1)
                {
                    musicOn = false;
                    actionState = 500;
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
                            actionState = -2;
                            exitRequested = true;
                        }

                        // Some stages reset experience on their last step; startNewRound clears it
                        // for every stage anyway.
                        if (experience == 21) 
                        {
                            experience = 0;
                            actionState = -4;
                            frameCounter2 = 0;
                        }
                    }	

                    if (stageId == 2) 
                    {
                        if (experience == 5) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (experience == 7) 
                        {
                            experience = 0;
                            actionState = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 3) 
                    {
                        if (experience == 5) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (experience == 6) 
                        {
                            actionState = -10;
                            resetSpawns(); 
                        }
                        
                        if (experience == 8) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }

                        if (experience == 10) 
                        {
                            experience = 0;
                            actionState = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 4) 
                    {
                        if (experience == 5) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (experience == 7) 
                        {
                            experience = 0;
                            actionState = -4;
                            frameCounter2 = 0;
                 
                        }

                        if (experience == 8) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }
                    }

                    if (stageId == 5) 
                    {
                        if (experience == 2) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (experience == 3) 
                        {
                           actionState = 0;
                           checkTurnEnd();
                        }

                        if (experience == 4) 
                        {
                            actionState = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 6) 
                    {
                        if (experience == 1) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (experience == 3) 
                        {
                            actionState = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 7) 
                    {
                        if (experience == 5) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (experience == 6) 
                        {
                            actionState = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 8) 
                    {
                        if (experience == 4) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (experience == 5) 
                        {
                            actionState = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 9) 
                    {
                        if (experience == 1) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (experience == 2) 
                        {
                            actionState = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 10) 
                    {
                        if (experience == 2) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (experience == 3) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }

                        if (experience == 5) 
                        {
                            actionState = -10;
                            resetSpawns();
                        }

                        // Step 9 of stage 10 goes to -400, which is the same step from which the
                        // save menu starts refusing on stage 10.
                        if (experience == 9) 
                        {
                            actionState = -400; 
                        }

                        if (experience == 10) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }

                        if (experience == 11) 
                        {
                            actionState = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 11) 
                    {
                        if (experience == 2) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (experience == 3) 
                        {
                            actionState = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 12) 
                    {
                        if (experience == 2) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (experience == 6) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }

                        if (experience == 8) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }

                        if (experience == 9) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }       

                        if (experience == 10) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }

                        if (experience == 7) 
                        {
                            actionState = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 13) 
                    {
                        if (experience == 3) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (experience == 4) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }

                        if (experience == 5) 
                        {
                            actionState = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 14) 
                    {
                        if (experience == 2) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (experience == 3) 
                        {
                            actionState = -10;
                            resetSpawns();
                        }

                        if (experience == 6) 
                        {
                            actionState = 101;
                            actionState2 = 0;
                        }

                        if (experience == 7) 
                        {
                            actionState = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 15) 
                    {
                        if (experience == 2) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (experience == 6) 
                        {
                            actionState = 0; 
                            frameCounter2 = 0;
                            checkTurnEnd();
                        }

                        if (experience == 7) 
                        {
                            actionState = -4;
                            frameCounter2 = 0;
                        }	

                        if (experience == 8) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }

                        if (experience == 9) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }
                    }

                    if (stageId == 16) 
                    {
                        if (experience == 3) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (experience == 4) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }

                        if (experience == 5) 
                        {
                            actionState = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 17) 
                    {
                        if (experience == 2) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (experience == 5) 
                        {
                            actionState = -4;
                            frameCounter2 = 0;
                        }

                        if (experience == 4) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }
                    }

                    if (stageId == 18) 
                    {
                        if (experience == 4) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (experience == 5) 
                        {							
                            actionState = 0;
                            checkTurnEnd();
                        }

                        if (experience == 6) 
                        {
                            actionState = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 19) 
                    {
                        if (experience == 2) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (experience == 4) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }

                        if (experience == 5) 
                        {
                            actionState = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 20) 
                    {
                        if (experience == 3) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (experience == 4) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }

                        if (experience == 6) 
                        {
                            actionState = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 21) 
                    {
                        if (experience == 5) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (experience == 7) 
                        {
                            actionState = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 22)
                    {
                        if (experience == 3) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (experience == 4) 
                        {
                            actionState = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 101) 
                    {
                        if (experience == 2) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (experience == 4) 
                        {
                            actionState = -10;
                            resetSpawns();
                        }

                        if (experience == 6) 
                        {
                            experience = 0;
                            actionState = -4;
                            frameCounter2 = 0;
                        }
                    }

                    if (stageId == 102) 
                    {
                        if (experience == 2) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (experience == 3) 
                        {
                            actionState = -11;
                        }

                         if (experience == 4) 
                        {
                            actionState = -14;
                            spawnMonster(9, 5, 0, 17);
                        }

                        if (experience == 6) 
                        {
                            experience = 0;
                            actionState = -4;
                        }
                    }

                    if (stageId == 100) 
                    {
                        if (experience == 2) 
                        {
                            actionState = -2;
                            exitRequested = true;
                        }

                        if (experience == 4) 
                        {
                            actionState = 0;
                            checkTurnEnd();
                        }

                        if (experience == 6) 
                        {
                            experience = 0;
                            actionState = -4;
                        }
                    }
                }
            }
            else if (actionState == -400)
            {
                // update has no branch for -401, so nothing in this method moves on from it.
                battleState = 1;
                phase = 1;
                gameState2 = 3;
                menuState = 6;
                turnTimeMax = 55;
                actionState = -401;
            }
            else if (actionState == 1122) 
            {
                frameCounter2++;

                if (frameCounter2 == 30) 
                {
                    frameCounter2 = 0;
                    actionState = -113;
                }
            }
            else if (actionState == 11122) 
            {
                frameCounter2++;

                if (frameCounter2 == 30) 
                {
                    frameCounter2 = 0;
                    actionState = -301;
                }
            }
            else if (actionState == 80010) 
            {
                frameCounter2++;

                if (frameCounter2 == 10) 
                {
                    frameCounter2 = 0;
                    actionState = 0;
                    checkTurnEnd();
                }
            }
        }

        // This is checked after every other branch, so it overrides whatever actionState was set
        // to earlier in this call. startNewRound later picks up pendingSave and calls updateStats.
        if (exitFlag2 == 1)
        {
            pendingSave = true;
            actionState = -4;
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
		enemyArrived = true;		
		commandColumn = 0;
		commandRow = 0;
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
		drawNameTag(graphics, 10, 28, "确  定");
		// x is screenWidth minus 10 minus the width of "骑  兵" in font, which sets the right-hand label's
		// position.
		drawNameTag(graphics, ((screenWidth - font.stringWidth("骑  兵") - (10))), 28, "返  回");
	}
}

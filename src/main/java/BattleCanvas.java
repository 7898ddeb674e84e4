import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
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
	int tileColumns;
	int tileRows;
	String introText = null;
	String message = null;
	int menuIndex = 0;
	int downFlag = 0;
	int actionCount = 0;
	int selectOffset = 0;
	int storyPage = 0;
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
	int drawY = 0;
	int digit4Flag = 0;
	int digit5Flag = 0;
	int shiftStep = 0;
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
	int[] blockIndices = new int[30];
	int[] cardIndices = new int[30];
	int[] enemyIds = new int[30];
	byte[] frontierRows = new byte[150];
	byte[] frontierCols = new byte[150];
	byte[] nextRows = new byte[150];
	byte[] mapData = new byte[150];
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
	int[] targetCols = new int[40];
	int[] targetRows = new int[40];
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
	int[] heroLevelUpList = new int[10];
	int levelUpEnemySlot = 0;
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
	int confirmChoice = 0;
	int frameCounter2 = 0;
	int scrollTimer = 0;
	int actionState2 = 0;
	int shakeY = 0;
	int shakeTimer = 0;
	int flashTimer = 0;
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
	int popupX = 0;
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
	boolean musicPlaying = true;
	boolean stageEvent = true;
	boolean recordFound = false;
	boolean hasExtra = false;
	boolean wasPaused = false;
	int tickCounter = 0;
	ItemData saveHandler = null;
	Gear armorTemp = null;

	Skill equipSelA = null;
	Skill equipSelB = null;
	int bonus2 = 0;
	int animTick = 0;
	int roundNumber = 1;
	int commandColumn = 0;
	int commandRow = 0;
	int dialogCode = 0;
	int previousMode = 0;
	int choiceIndexA = 0;
	int choiceIndexB = 0;
	int maxUnits = 16;
	int pageNumber = 1;
	int detailIndex = 0;
	int flashCounter = 0;
	boolean dirtyFlag = false;

	int gold2 = 1000;
	int maxGold = 5000;

	int goalX = 0;
	int goalY = 0;
	int turnTimeMax = 20;
	/**
	 * Size of weaponSlots, accessorySlots, equipA and equipB. Changing it resizes all four.
	 */
	int capacity = 21;
	String msg = null;
	String playerName = "";
	String terrain = "";
	int defense = 0;
	int avoid = 0;
	int experience = 0;
	int randomRoll = 0;
	int damage = 0;
	boolean showGoal = false;
	int[] weaponCodes = new int[10];
	int[] weaponCounts = new int[10];
	int[] slotCols = new int[8];
	int[] armorCounts = new int[8];
	int spawnCount = 0;
	int spawnTimer = 0;
	int moverStartRow = 0;
	int moverEndRow = 0;
	int bonus = 0;
	int focusIndex = 0;
	int forceCount = 0;
	int maxCharacters = 8;
	boolean extraFlag = false;
	int lives = 3;
	int tier = 1;
	int canMoveMax = 0;
	int blinkTick = 0;
	int defaultStat = 75;
	int lastSkillId = 0;
	int playerCount = 1;
	boolean pendingSave = false;
	int divisor = 3;
	int saveSet = 0;
	boolean wasPressed = false;
	int holdFrames = 0;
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

	/**
	 * Moves the cursor, at most two cells, toward the hero at heroIndex before its skill runs.
	 */
	public void scrollBounded(int heroIndex) {
		scrollCameraTowards(units2[heroIndex].gridX, units2[heroIndex].gridY + 1);
	}
}

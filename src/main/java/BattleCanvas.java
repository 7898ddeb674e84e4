import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;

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
	int statusX = 0, cancelPressed = 0;
	int itemX = 0, itemY = 0;
	Image frameImageA, mboxImage, cursorImage, xinreliImage, footerImage;
	Image xiaokuangImage, bottomImage, logoImage2, gaugeImage, arrowImage,
			upDownImage, background, cursorImage4, menuImage, hudImage,
			extraImage1, extraImage2, extraImage3, extraImage4, extraImage5,
			extraImage6, backgroundImage, rightImage, leftImage, panelImage,
			cursorImage5, extraImage8;
	Image[] tileImages = new Image[88], frames = new Image[35],
			altIconFrames = new Image[35], bossImages = new Image[7],
			attackImages1 = new Image[35], attackImages2 = new Image[35];
	Image attackImage1, attackImage2, critImage1, critImage2,
			arrowBack, arrowFront, badgeBack, badgeFront, bigAttackImage1,
			bigAttackImage2, bigAttackImage3, minusImage, plusImage,
			healDigitsImage, digitsImage, frameImage, resistImage, bannerImage,
			healImage1, iconImage, lightningImage2, poisonImage1, poisonImage2,
			poisonImage3, fireImage1, fireImage2, fireImage3, energyImage1,
			energyImage2, energyImage3, waterImage1, waterImage2, stoneImage1,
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
	DataInputStream dataStream;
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
	int selectedIndex = 0;
	int scrollX = 0;
	int scrollY = 0;
	int frameCount = 0;
	int delayCount = 0;
	int keyCode = 0;
	int aimFlag = 0;
	int downPressed = 0;
	int leftPressed = 0;
	int selectFlag = 0;
	int actionMode = 0;
	int loadProgress = 0;
	int drawX = 0;
	int drawY = 0;
	int shiftX = 0;
	int shiftY = 0;
	int shiftStep = 0;
	int phase2 = 1;
	int maxTurns = 6;
	int count = 0;
	int volume = 0;
	int vibrateMode = 0;
	int helpPage = 0;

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
		stageScript = new StageScript(this);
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
			xiaokuangImage = Image.createImage("/xiaokuang.png");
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
	 * them but is not a mode, and speed starts at 1 rather than at this value.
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
	protected boolean keyLocked;
	protected boolean soundEnabled;
	protected boolean canRender2;
	protected boolean exitFlag;
	protected boolean paused;

	{
		this.introShown = false;
		this.menuShown = false;
		this.keyLocked = false;
		this.soundEnabled = false;
		// canRender2 is the only flag here that starts true.
		this.canRender2 = true;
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
	int fontHeight = font.getHeight();
	boolean debugLog = false;
	int lineHeight;
	{
		// This block must stay below the fontHeight declaration. Initializers run in text order,
		// and placed above it this.fontHeight would still read 0, making lineHeight equal 1
		// instead of the font height plus one.
		this.lineHeight = this.fontHeight + 1;
	}

	boolean paused2 = false;
	InputStream mapStream;
	int actionState = 0;
	// 摄像机定位坐标,光标坐标
	int cameraX = 0;
	int cameraY = 0;
	//攻击,移动等行为状态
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
	/**
	 * pageIndex3 is the number of entries of blockIndices that the skill and counter loops read.
	 */
	int pageIndex3 = 0;
	int attackerCount = 0;
	/**
	 * attackerCount2 is the number of entries of enemyIds that the attack loops read.
	 */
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
	byte[] offsetY = new byte[35];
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
	int readyStage = 1;
	int level = 1;
	int spawnDelay = 0;
	boolean animating = false;
	boolean enemyLevelUpPending = false;
	boolean battleEnded = false;
	boolean autoPlay = false;
	boolean enemyStatUpPending = false;
	boolean enemySkillUpPending = false;
	// 等待结束标志：所有角色级别提升结束时设置为 false
	boolean heroWaitFlag = false;
	boolean enemyWaitFlag = false;
	// 能力提升等待标志
	boolean heroSkillWait = false;
	boolean heroSkillWaitAlt = false;
	// 敌方等级提升等待标志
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
	Gear[] effects2 = null;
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
	/**
	 * actionCode counts ticks inside state 4.
	 */
	int actionCode = 0;
	/**
	 * attackPower is the current target index in state 4 and the current dead hero in state 10. It
	 * returns to 0 whenever a list finishes or a skill lands.
	 */
	int attackPower = 0;
	int defensePower = 0;
	int effectHeroIndex = 0;

	/**
	 * counterFlag is the number of filled entries in hitTargets and counterDamage for the last
	 * attack.
	 */
	int counterFlag = 0;
	/**
	 * deadCount is the number of filled entries in comboSlots.
	 */
	int deadCount = 0;
	int deadHeroCount = 0;
	int animFrame = 0;
	int bonusCount = 0;
	int cursorX3 = 0;
	int cursorY = 0;
	int critCount = 0;
	int dodgeCount = 0;
	int turnPhase = 0;
	int listWidth;
	int listHeight;
	int menuIndex2 = 1;
	int pageIndex = 1;
	int pageCount = 0;
	int directionCount = 4;
	int directionIndex = 0;
	int skillIndex = -1;
	/**
	 * blinkTick2 counts ticks in state 10; every tenth tick removes one unit.
	 */
	int blinkTick2 = 0;
	int unitFrame = 0;
	int frameCounter2 = 0;
	/**
	 * scrollTimer is the index into units of the enemy whose turn is running. It stays below
	 * unitNum while the phase runs and returns to 0 when the phase ends.
	 */
	int scrollTimer = 0;
	/**
	 * actionState2 drives each enemy turn: 0 pans to the enemy, 1 chooses handlers, 2 picks a skill
	 * or attack, 3 resolves the attack, 4 plays hits and counters, and 10 removes the dead. 60 to
	 * 69, 80 to 81, 100 to 101 and 180 to 181 are skill steps.
	 */
	int actionState2 = 0;
	int shakeY = 0;
	int stepsTaken = 0;
	int actionCount2 = 0;
	/**
	 * Characters per text line, used together with lineHeight for wrapping.
	 */
	int baseDamage = 33;
	int lastKilled = -1;
	int activeItemIndex = 0;
	int mageCount = 0;
	int accessoryFreeSlot = 0;
	int accessorySellCount = 0;
	int helmetFreeSlot = 0;
	int menuMode = 0;
	int priceFactor = 2;
	int dialogX = 0;
	int dialogY = 0;
	int dialogWidth = 0;
	int dialogHeight = 0;
	int popupX = 0;
	int popupY = 0;
	int popupTimer = 0;
	int messageTimer = 0;
	int messageX = 0;
	int messageY = 0;
	int messageWidth = 0;
	int hpBarWidth = 80;
	int mpBarWidth = 80;
	int expBarWidth = 80;
	int statusBarHeight = 35;
	int statusPage = 0;
	int statusIndex = 0;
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
	 * battleOver2 is set once every enemy has acted, or when there is none. While it is set,
	 * updateBattle only calls runBattleStep.
	 */
	boolean battleOver2 = false;
	boolean isHealing = false;
	boolean isFighting = false;
	boolean moveDone = false;
	boolean backDisabled = false;
	boolean forceEnd = false;
	boolean musicPlaying = true;
	boolean drawing = true;
	boolean recordFound = false;
	boolean hasExtra = false;
	boolean wasPaused = false;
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

	int lureCol = 0;
	int lureRow = 0;
	int maxRounds = 20;
	/**
	 * Size of weaponSlots, accessorySlots, equipA and equipB. Changing it resizes all four.
	 */
	int capacity = 21;
	String lastMessage = null;
	String speakerName = "";
	String terrainName = "";
	int terrainDefense = 0;
	int terrainEvade = 0;
	int experience = 0;
	int randomRoll = 0;
	int damage = 0;
	boolean lureActive = false;
	int[] weaponCodes = new int[10];
	int[] weaponCounts = new int[10];
	int[] tableX = new int[8];
	int[] armorCounts = new int[8];
	int spawnCount = 0;
	int spawnTimer = 0;
	int index1 = 0;
	int index2 = 0;
	int bonus = 0;
	int focusIndex = 0;
	int forceCount = 0;
	int maxCharacters = 8;
	boolean extraFlag = false;
	int lives = 3;
	int tier = 1;
	int moveFlag = 0;
	int blinkTicks = 0;
	int defaultStat = 75;
	int lastSkillId = 0;
	int playerCount = 1;
	boolean pendingSave = false;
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
	boolean battleOver = false;
	boolean wasLoaded = false;
	/**
	 * Side of each unit's distance window. Its centre is at index 5.
	 */
	int gridSize = 11;
	int panelTop = 66;

	Random random;
	StageScript stageScript;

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


// Runs one step of the enemy turn state machine.
public void updateBattle() {
    // Once battleOver2 is set, nothing in this branch runs until it is cleared.
    if (battleOver2) { } else {
        if (unitNum > 0) {
            // scrollTimer is below unitNum here, because every step that reaches unitNum wraps
            // it to 0 first.
            if (units[scrollTimer].round > 0) {
                activeEnemy = scrollTimer;
                if (actionState2 == 0) {
                    isFighting = false ;
                    // The enemy waits while a level-up, stat-up or skill-up is pending, an
                    // animation plays, the battle has ended or auto play is on.
                    if (!enemyLevelUpPending && !enemyStatUpPending && !enemySkillUpPending && !animating && !battleEnded && !autoPlay) {
                        scrollCameraTowards(units[activeEnemy].atk, units[activeEnemy].def + 1 );
                        // The camera aims one row below the enemy (def + 1). State 1 begins only
                        // on the tick the cursor equals that cell.
                        if (units[activeEnemy].atk == cursorCol && units[activeEnemy].def + 1 == cursorRow) {
                            actionState2 = 1;
                        }
                    }
                } else if (actionState2 == 1) {
                    // Quota 5 enemies mark block ranges with 4 and use handleSkillCommand. All
                    // others mark by depth, exact for quotas 6 and 7, and pick handlers from round
                    // and stageId.
                    if (units[activeEnemy].quota == 5) {
                        System.out.println("qqq" );
                        markBlockRanges(4 );
                        System.out.println("aaa" );
                        units[activeEnemy].turn = sumCoords(units[activeEnemy].flags, units[activeEnemy].armor.duration, units[activeEnemy].rank, units[activeEnemy].sub);
                        System.out.println("bbbb" );
                        handleSkillCommand();
                        System.out.println("cccc" );
                    }
                    if (units[activeEnemy].quota != 5) {
                        actionCount2 = 0;
                        if (units[activeEnemy].quota == 6 || units[activeEnemy].quota == 7) {
                            markUnitRangeExact(units[activeEnemy].depth);
                        } else {
                            markUnitRanges(units[activeEnemy].depth);
                        }
                        units[activeEnemy].turn = sumCoords(units[activeEnemy].flags, units[activeEnemy].armor.duration, units[activeEnemy].rank, units[activeEnemy].sub);
                        // These round checks are not exclusive. A round can match a general range
                        // and a stage rule, and each match calls its handler in turn within the
                        // same tick. For example, round 105 on stage 11 calls handleAttackCommand
                        // and then handleMoveCommand.
                        if (units[scrollTimer].round == 110 ) {
                            if (stageId == 1) {
                                handleAttackCommand();
                            }
                            if (stageId == 22) {
                                handleMoveCommand();
                            }
                        }
                        if (units[scrollTimer].round <= 109 && units[scrollTimer].round >= 100) {
                            handleAttackCommand();
                        }
                        if (units[scrollTimer].round <= 99 && units[scrollTimer].round >= 90) {
                            handleMoveCommand();
                        }
                        if (units[scrollTimer].round <= 34) {
                            handleSupportCommand();
                        }
                        if (stageId == 2) {
                            if (units[scrollTimer].round == 112 || (units[scrollTimer].round >= 15 && units[scrollTimer].round <= 17)) {
                                handleSupportCommand();
                            } else if (units[scrollTimer].round > 110 ) {
                                handleMoveCommand();
                            }
                        }
                        if (stageId == 3 ) {
                            if (units[scrollTimer].round == 111 ) {
                                handleSupportCommand();
                            }
                            if (units[scrollTimer].round == 130 ) {
                                handleSupportCommand();
                            } else if (units[scrollTimer].round > 111 ) {
                                handleMoveCommand();
                            }
                        }
                        if (stageId == 4) {
                            if (units[scrollTimer].round == 114 || units[scrollTimer].round == 118) {
                                handleAttackCommand();
                            } else if (units[scrollTimer].round > 110 ) {
                                handleMoveCommand();
                            }
                        }
                        if (stageId == 5 && units[scrollTimer].round > 110 ) {
                            handleMoveCommand();
                        }
                        if (stageId == 6 && units[scrollTimer].round > 110 ) {
                            handleMoveCommand();
                        }
                        if (stageId == 7) {
                            if (units[scrollTimer].round > 110 ) {
                                handleMoveCommand();
                            }
                        }
                        if (stageId == 8) {
                            if (units[scrollTimer].round > 110 ) {
                                handleMoveCommand();
                            }
                        }
                        if (stageId == 9) {
                            if (units[scrollTimer].round > 110 && units[scrollTimer].round != 112) {
                                handleMoveCommand();
                            }
                            if (units[scrollTimer].round == 112 ) {
                                handleSupportCommand();
                            }
                        }
                        if (stageId == 10 ) {
                            if (units[scrollTimer].round == 114 || units[scrollTimer].round == 128 || units[scrollTimer].round == 113 || units[scrollTimer].round == 116 || units[scrollTimer].round == 118 || units[scrollTimer].round == 120 || units[scrollTimer].round == 119 ) {
                                handleAttackCommand();
                            } else if (units[scrollTimer].round == 130 ) {
                                handleSupportCommand();
                            } else if (units[scrollTimer].round > 110 ) {
                                handleMoveCommand();
                            }
                        }
                        if (stageId == 11) {
                            if (units[scrollTimer].round <= 110 ) {
                                handleMoveCommand();
                            } else if (units[scrollTimer].round > 110 ) {
                                handleSupportCommand();
                            }
                        }
                        if (stageId == 13 ) {
                            if (units[scrollTimer].round > 110 ) {
                                handleMoveCommand();
                            }
                        }
                        if (stageId == 14) {
                            if (units[scrollTimer].round > 131) {
                                handleSupportCommand();
                            }
                            else{
                            handleMoveCommand();
                            }
                        }
                        if (stageId == 16 || stageId == 18 ) {
                            if (units[scrollTimer].round > 110 ) {
                                handleMoveCommand();
                            }
                        }
                        if (stageId == 20) {
                            if (units[scrollTimer].round > 110 ) {
                                handleSupportCommand();
                            }
                        }
                        if (stageId == 21 ) {
                            if (units[scrollTimer].round > 110 ) {
                                if (units[scrollTimer].round == 114 || units[scrollTimer].round == 126 || units[scrollTimer].round == 128 || units[scrollTimer].round == 129 || units[scrollTimer].round == 134 ) {
                                    handleAttackCommand();
                                } else {
                                    handleMoveCommand();
                                }
                            }
                        }
                    }
                    // This is assigned after the handlers, so any state a handler writes above is
                    // replaced by 2.
                    actionState2 = 2;
                } else if (actionState2 == 2) {
                    if (units[activeEnemy].round == 111 ) {
                        System.out.println("tempI=" + pathIndex );
                    }
                    // stepAllyAlongPath runs on every tick of state 2 while pathIndex is positive. The
                    // next state is chosen only once stepsTaken reaches 0.
                    if (pathIndex > 0 ) {
                        stepAllyAlongPath();
                    }
                    if (stepsTaken == 0 ) {
                        if (units[activeEnemy].quota != 5) {
                            // Java binds && tighter than ||, so this reads: quota below 3, or 6 to
                            // 10, or exactly 12. Those quotas go to the physical attack in state
                            // 3. Quota 11 is handled only by the stage checks below, and quotas 3,
                            // 4 and 5 pick skills instead.
                            if (units[activeEnemy].quota < 3 || units[activeEnemy].quota > 5 && units[activeEnemy].quota < 11 || units[activeEnemy].quota == 12 ) {
                                actionState2 = 3;
                            }
                            if (stageId == 1 && units[activeEnemy].quota == 11 ) {
                                actionState2 = 3;
                            }
                            if (stageId == 22 && units[activeEnemy].quota == 11 ) {
                                actionState2 = 180;
                                // nextInt() may be negative, so the remainder lies in -14..14 and
                                // Math.abs folds it to 0..14. The fifteen rolls split 2/3/2/3/2/3
                                // over targets 4, 5, 10, 11, 17 and 18; a roll of 3 picks 5.
                                randomRoll = Math.abs(random.nextInt() %15 );
                                if (randomRoll == 0 || randomRoll == 1 ) {
                                    units[activeEnemy].target = 4 ;
                                }
                                if (randomRoll == 2 || randomRoll == 3 || randomRoll == 4 ) {
                                    units[activeEnemy].target = 5 ;
                                }
                                if (randomRoll == 5 || randomRoll == 6 ) {
                                    units[activeEnemy].target = 10 ;
                                }
                                if (randomRoll == 7 || randomRoll == 8 || randomRoll == 9 ) {
                                    units[activeEnemy].target = 11 ;
                                }
                                if (randomRoll == 10 || randomRoll == 11) {
                                    units[activeEnemy].target = 17;
                                }
                                if (randomRoll == 12 || randomRoll == 13 || randomRoll == 14) {
                                    units[activeEnemy].target = 18;
                                }
                            }
                            // stage picks the elementSkills entry. For example, stage 23 gives 4
                            // and stage 60 or more gives 18.
                            if (units[activeEnemy].quota == 3) {
                                if (units[activeEnemy].stage < 5 ) {
                                    units[activeEnemy].target = 0 ;
                                } else if (units[activeEnemy].stage < 10 ) {
                                    units[activeEnemy].target = 1 ;
                                } else if (units[activeEnemy].stage < 20 ) {
                                    units[activeEnemy].target = 2 ;
                                } else if (units[activeEnemy].stage < 25 ) {
                                    units[activeEnemy].target = 4 ;
                                } else if (units[activeEnemy].stage < 30 ) {
                                    units[activeEnemy].target = 6 ;
                                } else if (units[activeEnemy].stage < 35 ) {
                                    units[activeEnemy].target = 7 ;
                                } else if (units[activeEnemy].stage < 40 ) {
                                    units[activeEnemy].target = 9 ;
                                } else if (units[activeEnemy].stage < 45 ) {
                                    units[activeEnemy].target = 10 ;
                                } else if (units[activeEnemy].stage < 50 ) {
                                    units[activeEnemy].target = 12 ;
                                } else if (units[activeEnemy].stage < 55 ) {
                                    units[activeEnemy].target = 13 ;
                                } else if (units[activeEnemy].stage < 60 ) {
                                    units[activeEnemy].target = 15 ;
                                } else {
                                    units[activeEnemy].target = 18 ;
                                }
                                actionState2 = 80 ;
                                // When the skill's count exceeds the enemy's remaining mode, the
                                // enemy gives up its turn. It is hidden, the turn index moves on,
                                // and the phase ends once the last enemy has passed. States 60 to
                                // 68 take the same count out of mode when a skill lands.
                                if (renderer.elementSkills[units[activeEnemy].target].count > units[activeEnemy].mode) {
                                    if (scrollTimer < unitNum ) {
                                        scrollTimer++;
                                    }
                                    units[activeEnemy].visible = false ;
                                    actionState2 = 0 ;
                                    if (scrollTimer == unitNum) {
                                        scrollTimer = 0 ;
                                        battleOver2 = true;
                                    }
                                }
                            }
                            // Every stage maps to one poisonSkills entry. For example, stage 37
                            // gives 8 and stage 45 or more gives 11.
                            if (units[activeEnemy].quota == 4) {
                                if (units[activeEnemy].stage < 10 ) {
                                    units[activeEnemy].target = 0 ;
                                }
                                if (units[activeEnemy].stage >= 10 && units[activeEnemy].stage < 20 ) {
                                    units[activeEnemy].target = 2 ;
                                }
                                if (units[activeEnemy].stage >= 20 && units[activeEnemy].stage < 35 ) {
                                    units[activeEnemy].target = 4 ;
                                }
                                if (units[activeEnemy].stage >= 35 && units[activeEnemy].stage < 40 ) {
                                    units[activeEnemy].target = 8 ;
                                }
                                if (units[activeEnemy].stage >= 40 && units[activeEnemy].stage < 45 ) {
                                    units[activeEnemy].target = 10 ;
                                }
                                if (units[activeEnemy].stage >= 45 ) {
                                    units[activeEnemy].target = 11 ;
                                }
                                actionState2 = 100 ;
                                if (renderer.poisonSkills[units[activeEnemy].target].count > units[activeEnemy].mode) {
                                    if (scrollTimer < unitNum ) {
                                        scrollTimer++;
                                    }
                                    units[activeEnemy].visible = false ;
                                    actionState2 = 0 ;
                                    if (scrollTimer == unitNum) {
                                        scrollTimer = 0 ;
                                        battleOver2 = true;
                                    }
                                }
                            }
                        }
                        if (units[activeEnemy].quota == 5) {
                            // Quota 5 acts on the first of primaryTargetIndex, magicTarget,
                            // lastIndex, activeIndex and lastTarget that is not negative,
                            // checked in that order. With none set, it passes its turn.
                            if (primaryTargetIndex >= 0 ) {
                                actionState2 = 60;
                                if (units[activeEnemy].stage < 10 ) {
                                    units[activeEnemy].target = 0 ;
                                } else if (units[activeEnemy].stage < 20 ) {
                                    units[activeEnemy].target = 1 ;
                                } else if (units[activeEnemy].stage >= 20 && units[activeEnemy].stage < 30 ) {
                                    units[activeEnemy].target = 4 ;
                                } else if (units[activeEnemy].stage >= 30 && units[activeEnemy].stage < 40 ) {
                                    units[activeEnemy].target = 8 ;
                                } else if (units[activeEnemy].stage >= 40 && units[activeEnemy].stage < 45 ) {
                                    units[activeEnemy].target = 9 ;
                                }
                                if (units[activeEnemy].stage >= 45 ) {
                                    units[activeEnemy].target = 14 ;
                                }
                                if (renderer.skills[units[activeEnemy].target].count > units[activeEnemy].mode) {
                                    if (scrollTimer < unitNum) {
                                        scrollTimer++;
                                    }
                                    units[activeEnemy].visible = false ;
                                    actionState2 = 0 ;
                                    if (scrollTimer == unitNum) {
                                        scrollTimer = 0 ;
                                        battleOver2 = true;
                                    }
                                }
                            } else if (magicTarget >= 0) {
                                actionState2 = 62 ;
                                if (units[activeEnemy].stage >= 20 && units[activeEnemy].stage < 40) {
                                    units[activeEnemy].target = 5 ;
                                }
                                if (units[activeEnemy].stage >= 40 && units[activeEnemy].stage < 55) {
                                    units[activeEnemy].target = 12 ;
                                }
                                if (units[activeEnemy].stage >= 55) {
                                    units[activeEnemy].target = 18 ;
                                }
                                if (renderer.skills[units[activeEnemy].target].count > units[activeEnemy].mode) {
                                    if (scrollTimer < unitNum) {
                                        scrollTimer++;
                                    }
                                    units[activeEnemy].visible = false ;
                                    actionState2 = 0 ;
                                    if (scrollTimer == unitNum) {
                                        scrollTimer = 0 ;
                                        battleOver2 = true;
                                    }
                                }
                            } else if (lastIndex >= 0) {
                                actionState2 = 64 ;
                                if (units[activeEnemy].stage >= 15 && units[activeEnemy].stage < 35) {
                                    units[activeEnemy].target = 2 ;
                                }
                                if (units[activeEnemy].stage >= 35 && units[activeEnemy].stage < 50) {
                                    units[activeEnemy].target = 10 ;
                                }
                                if (units[activeEnemy].stage >= 50) {
                                    units[activeEnemy].target = 16 ;
                                }
                                // In the lastIndex case, gen is set here from the cursor before
                                // panning, instead of on arrival.
                                if (cursorCol < units[activeEnemy].atk ) {
                                    units[activeEnemy].gen = 0 ;
                                }
                                if (cursorCol > units[activeEnemy].atk ) {
                                    units[activeEnemy].gen = 1 ;
                                }
                                if (renderer.skills[units[activeEnemy].target].count > units[activeEnemy].mode) {
                                    if (scrollTimer < unitNum) {
                                        scrollTimer++;
                                    }
                                    units[activeEnemy].visible = false ;
                                    actionState2 = 0 ;
                                    if (scrollTimer == unitNum) {
                                        scrollTimer = 0 ;
                                        battleOver2 = true;
                                    }
                                }
                            } else if (activeIndex >= 0) {
                                actionState2 = 66 ;
                                if (units[activeEnemy].stage >= 20 && units[activeEnemy].stage < 40) {
                                    units[activeEnemy].target = 6 ;
                                }
                                if (units[activeEnemy].stage >= 40 && units[activeEnemy].stage < 55) {
                                    units[activeEnemy].target = 13 ;
                                }
                                if (units[activeEnemy].stage >= 55) {
                                    units[activeEnemy].target = 19 ;
                                }
                                if (renderer.skills[units[activeEnemy].target].count > units[activeEnemy].mode) {
                                    if (scrollTimer < unitNum) {
                                        scrollTimer++;
                                    }
                                    units[activeEnemy].visible = false ;
                                    actionState2 = 0 ;
                                    if (scrollTimer == unitNum) {
                                        scrollTimer = 0 ;
                                        battleOver2 = true;
                                    }
                                }
                            } else if (lastTarget >= 0) {
                                actionState2 = 68 ;
                                if (units[activeEnemy].stage >= 15 && units[activeEnemy].stage < 35) {
                                    units[activeEnemy].target = 3 ;
                                }
                                if (units[activeEnemy].stage >= 35 && units[activeEnemy].stage < 50) {
                                    units[activeEnemy].target = 11 ;
                                }
                                if (units[activeEnemy].stage >= 50) {
                                    units[activeEnemy].target = 17 ;
                                }
                                if (renderer.skills[units[activeEnemy].target].count > units[activeEnemy].mode) {
                                    if (scrollTimer < unitNum) {
                                        scrollTimer++;
                                    }
                                    units[activeEnemy].visible = false ;
                                    actionState2 = 0 ;
                                    if (scrollTimer == unitNum) {
                                        scrollTimer = 0 ;
                                        battleOver2 = true;
                                    }
                                }
                            } else {
                                if (scrollTimer < unitNum) {
                                    scrollTimer++;
                                }
                                units[activeEnemy].visible = false ;
                                actionState2 = 0 ;
                                if (scrollTimer == unitNum) {
                                    scrollTimer = 0 ;
                                    battleOver2 = true;
                                }
                            }
                        }
                    }
                } else if (actionState2 == 180 ) {
                    // 180 resolves from bossTypes, 80 from elementSkills and 100 from
                    // poisonSkills. The state one above each runs advanceTurnStep.
                    resolveAttackTurn(bossTypes);
                } else if (actionState2 == 181 ) {
                    advanceTurnStep();
                } else if (actionState2 == 80 ) {
                    resolveAttackTurn(renderer.elementSkills);
                } else if (actionState2 == 81) {
                    advanceTurnStep();
                } else if (actionState2 == 100) {
                    resolveAttackTurn(renderer.poisonSkills);
                } else if (actionState2 == 101) {
                    advanceTurnStep();
                } else if (actionState2 == 60) {
                    // States 60 to 68 pan to their target, apply the skill on the tick the cursor
                    // arrives, and then move to the odd state that follows for advanceFrame.
                    scrollCameraTowards(units[primaryTargetIndex].atk, units[primaryTargetIndex].def + 1);
                    if (units[primaryTargetIndex].atk == cursorCol && units[primaryTargetIndex].def + 1 == cursorRow) {
                        // gen becomes 0 when the target's column is smaller and 1 when it is
                        // larger; an equal column leaves it unchanged.
                        if (cursorCol < units[activeEnemy].atk) {
                            units[activeEnemy].gen = 0;
                        }
                        if (cursorCol > units[activeEnemy].atk) {
                            units[activeEnemy].gen = 1;
                        }
                        // cursorRow - 1 undoes the extra row used while panning, so the collection
                        // is centred on the target's own tile.
                        collectNearbyBuildings(renderer.skills[units[activeEnemy].target].name, cursorCol, cursorRow - 1);
                        units[activeEnemy].mode -= renderer.skills[units[activeEnemy].target].count;
                        // wins is recomputed on every cast from the enemy's current stats and
                        // gear.
                        units[activeEnemy].wins = calcUnitOffset(units[activeEnemy].mp, units[activeEnemy].quota, units[activeEnemy].stage, units[activeEnemy].item.totalB, units[activeEnemy].weapon.totalB, units[activeEnemy].armor.totalB, units[activeEnemy].bonus,units[activeEnemy].wait);
                        accumulateEnemySelf(activeEnemy);
                        // Every unit listed in blockIndices is healed by wins * def / 100,
                        // truncated, and never past cap. Example: wins 80 and skill def 50 give
                        // 40; a unit at extra 190 with cap 200 ends at 200.
                        for ( int idx  = 0; idx < pageIndex3; idx++) {
                            bonusHeal[idx] = units[activeEnemy].wins * renderer.skills[units[activeEnemy].target].def / 100;
                            units[blockIndices[idx]].extra += bonusHeal[idx];
                            if (units[blockIndices[idx]].extra > units[blockIndices[idx]].cap) {
                                units[blockIndices[idx]].extra = units[blockIndices[idx]].cap;
                            }
                        }
                        actionState2 = 61 ;
                        attackPower = 0 ;
                    }
                } else if (actionState2 == 61) {
                    advanceFrame(25 );
                } else if (actionState2 == 62) {
                    scrollCameraTowards(units[magicTarget].atk, units[magicTarget].def + 1);
                    if (units[magicTarget].atk == cursorCol && units[magicTarget].def + 1 == cursorRow) {
                        if (cursorCol < units[activeEnemy].atk) {
                            units[activeEnemy].gen = 0;
                        }
                        if (cursorCol > units[activeEnemy].atk) {
                            units[activeEnemy].gen = 1;
                        }
                        collectNearbyBuildings(renderer.skills[units[activeEnemy].target].name, cursorCol, cursorRow - 1);
                        units[activeEnemy].mode -= renderer.skills[units[activeEnemy].target].count;
                        units[activeEnemy].wins = calcUnitOffset(units[activeEnemy].mp, units[activeEnemy].quota, units[activeEnemy].stage, units[activeEnemy].item.totalB, units[activeEnemy].weapon.totalB, units[activeEnemy].armor.totalB, units[activeEnemy].bonus,units[activeEnemy].wait);
                        accumulateEnemySelf(activeEnemy);
                        for ( int idx  = 0; idx < pageIndex3; idx++) {
                            // A new value replaces score only when it is larger, so a weaker cast
                            // never lowers it; buffer[0] is set to 5 only in that case. Example:
                            // wins 120 and def 25 give 30, which replaces a score of 20 but not
                            // one of 35.
                            poisonDamage[idx] = units[activeEnemy].wins * renderer.skills[units[activeEnemy].target].def / 100;
                            if (poisonDamage[idx] > units[blockIndices[idx]].score) {
                                units[blockIndices[idx]].buffer[0 ] = 5 ;
                                units[blockIndices[idx]].score = poisonDamage[idx];
                            }
                        }
                        actionState2++;
                        attackPower = 0 ;
                    }
                } else if (actionState2 == 63) {
                    advanceFrame(14 );
                } else if (actionState2 == 64) {
                    scrollCameraTowards(units[lastIndex].atk, units[lastIndex].def + 1);
                    if (units[lastIndex].atk == cursorCol && units[lastIndex].def + 1 == cursorRow) {
                        collectNearbyBuildings(renderer.skills[units[activeEnemy].target].name, cursorCol, cursorRow - 1);
                        units[activeEnemy].mode -= renderer.skills[units[activeEnemy].target].count;
                        units[activeEnemy].wins = calcUnitOffset(units[activeEnemy].mp, units[activeEnemy].quota, units[activeEnemy].stage, units[activeEnemy].item.totalB, units[activeEnemy].weapon.totalB, units[activeEnemy].armor.totalB, units[activeEnemy].bonus,units[activeEnemy].wait);
                        accumulateEnemySelf(activeEnemy);
                        for ( int idx  = 0; idx < pageIndex3; idx++) {
                            // Same rule as the score buff: draws is raised only by a larger value,
                            // and only then is buffer[1] set to 5.
                            statusDamage[idx] = units[activeEnemy].wins * renderer.skills[units[activeEnemy].target].def / 100;
                            if (statusDamage[idx] > units[blockIndices[idx]].draws) {
                                units[blockIndices[idx]].buffer[1 ] = 5 ;
                                units[blockIndices[idx]].draws = statusDamage[idx];
                            }
                        }
                        actionState2++;
                        attackPower = 0 ;
                    }
                } else if (actionState2 == 65) {
                    advanceFrame(14 );
                } else if (actionState2 == 66) {
                    scrollCameraTowards(units[activeIndex].atk, units[activeIndex].def + 1);
                    if (units[activeIndex].atk == cursorCol && units[activeIndex].def + 1 == cursorRow) {
                        if (cursorCol < units[activeEnemy].atk) {
                            units[activeEnemy].gen = 0;
                        }
                        if (cursorCol > units[activeEnemy].atk) {
                            units[activeEnemy].gen = 1;
                        }
                        collectNearbyBuildings(renderer.skills[units[activeEnemy].target].name, cursorCol, cursorRow - 1);
                        units[activeEnemy].mode -= renderer.skills[units[activeEnemy].target].count;
                        units[activeEnemy].wins = calcUnitOffset(units[activeEnemy].mp, units[activeEnemy].quota, units[activeEnemy].stage, units[activeEnemy].item.totalB, units[activeEnemy].weapon.totalB, units[activeEnemy].armor.totalB, units[activeEnemy].bonus,units[activeEnemy].wait);
                        accumulateEnemySelf(activeEnemy);
                        for ( int idx  = 0; idx < pageIndex3; idx++) {
                            // Same rule: bonus is raised only by a larger value, and only then is
                            // buffer[3] set to 5.
                            shieldDamage[idx] = units[activeEnemy].wins * renderer.skills[units[activeEnemy].target].def / 100;
                            if (shieldDamage[idx] > units[blockIndices[idx]].bonus) {
                                units[blockIndices[idx]].buffer[3 ] = 5 ;
                                units[blockIndices[idx]].bonus = shieldDamage[idx];
                            }
                        }
                        actionState2++;
                        attackPower = 0 ;
                    }
                } else if (actionState2 == 67) {
                    advanceFrame(14 );
                } else if (actionState2 == 68) {
                    scrollCameraTowards(units[lastTarget].atk, units[lastTarget].def + 1);
                    if (units[lastTarget].atk == cursorCol && units[lastTarget].def + 1 == cursorRow) {
                        if (cursorCol < units[activeEnemy].atk) {
                            units[activeEnemy].gen = 0;
                        }
                        if (cursorCol > units[activeEnemy].atk) {
                            units[activeEnemy].gen = 1;
                        }
                        collectNearbyBuildings(renderer.skills[units[activeEnemy].target].name, cursorCol, cursorRow - 1);
                        units[activeEnemy].mode -= renderer.skills[units[activeEnemy].target].count;
                        units[activeEnemy].wins = calcUnitOffset(units[activeEnemy].mp, units[activeEnemy].quota, units[activeEnemy].stage, units[activeEnemy].item.totalB, units[activeEnemy].weapon.totalB, units[activeEnemy].armor.totalB, units[activeEnemy].bonus,units[activeEnemy].wait);
                        accumulateEnemySelf(activeEnemy);
                        for ( int idx  = 0; idx < pageIndex3; idx++) {
                            // Same rule: combo is raised only by a larger value, and only then is
                            // buffer[2] (the combo timer) set to 5.
                            burnDamage[idx] = units[activeEnemy].wins * renderer.skills[units[activeEnemy].target].def / 100;
                            if (burnDamage[idx] > units[blockIndices[idx]].combo) {
                                units[blockIndices[idx]].buffer[2 ] = 5 ;
                                units[blockIndices[idx]].combo = burnDamage[idx];
                            }
                        }
                        actionState2++;
                        attackPower = 0 ;
                    }
                } else if (actionState2 == 69) {
                    advanceFrame(14 );
                } else if (actionState2 == 3) {
                    hasKills = false;
                    if (isFighting) {
                        // The attack is resolved only on the tick the cursor reaches
                        // candidateIndices[0].
                        scrollCameraTowards(units2[candidateIndices[0]].gridX, units2[candidateIndices[0]].gridY + 1);
                        if (units2[candidateIndices[0]].gridX == cursorCol && units2[candidateIndices[0]].gridY + 1 == cursorRow) {
                            rollEnemyMarks();
                            actionState2 = 4;
                            collectUnitsInRange(units[activeEnemy].phase, cursorCol, cursorRow - 1);
                            if (cursorCol < units[activeEnemy].atk) {
                                units[activeEnemy].gen = 0;
                            }
                            if (cursorCol > units[activeEnemy].atk) {
                                units[activeEnemy].gen = 1;
                            }
                            // missCount computed here also reduces any counter damage this enemy
                            // takes.
                            units[activeEnemy].hitCount = calcAttackValue(units[activeEnemy].hp, units[activeEnemy].quota, units[activeEnemy].stage, units[activeEnemy].item.totalA, units[activeEnemy].weapon.spd, units[activeEnemy].armor.spd, units[activeEnemy].score, units[activeEnemy].pending);
                            units[activeEnemy].missCount = calcUnitY(units[activeEnemy].level, units[activeEnemy].quota, units[activeEnemy].stage, units[activeEnemy].stats.totalA, units[activeEnemy].weapon.atk, units[activeEnemy].armor.atk, units[activeEnemy].draws, units[activeEnemy].first);
                            accumulateEnemyBarWeighted(activeEnemy, candidateIndices[0]);
                            // a target hit by the attack may strike back
                            for (int idx = 0; idx < attackerCount2; idx++) {
                                // Only candidateIndices[0] is tested. The counter applies when the
                                // collection run from that hero's tile with its lastHit value
                                // lists the active enemy in blockIndices. That hero is then
                                // flagged stunned and its counter power goes into shield.
                                collectExactDistanceBuildings(units2[candidateIndices[0]].lastHit, units2[candidateIndices[0]].gridX, units2[candidateIndices[0]].gridY);
                                for ( int inner = 0; inner < pageIndex3; inner++) {
                                    if (blockIndices[inner] == activeEnemy) {
                                        showTitle = true;
                                        units2[candidateIndices[0]].stunned = true;
                                        units2[candidateIndices[0]].shield = calcAttackValue(units2[candidateIndices[0]].columns, units2[candidateIndices[0]].zone, units2[candidateIndices[0]].maxPower, units2[candidateIndices[0]].item.totalA, units2[candidateIndices[0]].weapon.spd, units2[candidateIndices[0]].armor.spd, units2[candidateIndices[0]].width, units2[candidateIndices[0]].radius);
                                    }
                                }
                            }
                            for (int idx = 0; idx < attackerCount2; idx++) {
                                units2[enemyIds[idx]].hit = true;
                                units2[enemyIds[idx]].defense = calcUnitY(units2[enemyIds[idx]].row, units2[enemyIds[idx]].zone, units2[enemyIds[idx]].maxPower, units2[enemyIds[idx]].stats.totalA, units2[enemyIds[idx]].weapon.atk, units2[enemyIds[idx]].armor.atk, units2[enemyIds[idx]].defensePenalty,units2[enemyIds[idx]].nextFrame);
                                // terrainBonus is the offsetY of the hero's cell (row gridY + 1, the
                                // same row offset used for panning) and scales its defence above.
                                units2[enemyIds[idx]].terrainBonus = cells[units2[enemyIds[idx]].gridY + 1][units2[enemyIds[idx]].gridX].offsetY;
                                // Damage is hitCount minus defense * (100 + terrainBonus) / 100, and at
                                // least 1. Example: hitCount 50, defense 20 and terrainBonus 25 give 50
                                // - 25 = 25, or 50 + 5 - 25 = 30 when won. With defense 60 the
                                // result clamps to 1.
                                if (units[activeEnemy].won) {
                                    // attackers with won set deal 10% more
                                    damageDealt[idx] = units[activeEnemy].hitCount + units[activeEnemy].hitCount * 10 / 100 - units2[enemyIds[idx]].defense * (100 + units2[enemyIds[idx]].terrainBonus) / 100;
                                } else {
                                    damageDealt[idx] = units[activeEnemy].hitCount - units2[enemyIds[idx]].defense * (100 + units2[enemyIds[idx]].terrainBonus) / 100;
                                }
                                if (damageDealt[idx] < 1 ) {
                                    damageDealt[idx] = 1;
                                }
                                units2[enemyIds[idx]].gold -= damageDealt[idx];
                                // An 'over' attacker takes the damage off twice, so 25 damage
                                // removes 50 gold.
                                if (units[activeEnemy].over) {
                                    units2[enemyIds[idx]].gold -= damageDealt[idx];
                                }
                                // A hero at 0 gold or below is dead, clamped to 0 and loses its
                                // stunned flag, so a hero that dies here never counterattacks.
                                if (units2[enemyIds[idx]].gold <= 0 ) {
                                    accumulateEnemyBar(activeEnemy, enemyIds[idx]);
                                    hasKills = true;
                                    units2[enemyIds[idx]].dead = true;
                                    units2[enemyIds[idx]].stunned = false;
                                    units2[enemyIds[idx]].gold = 0 ;
                                    lastKilled = enemyIds[idx];
                                }
                            }
                            counterFlag = 0;
                            deadCount = 0;
                            for (int idx = 0; idx < attackerCount2; idx++) {
                                // Surviving stunned heroes are queued in hitTargets. Counter
                                // damage is half of (shield - missCount * (100 + result) / 100),
                                // and at least 1. Example: shield 60, missCount 20 and result 50
                                // give (60 - 30) / 2 = 15.
                                if (units2[enemyIds[idx]].stunned) {
                                    targetIsEnemy = false ;
                                    accumulateHeroBar(enemyIds[idx], activeEnemy);
                                    units2[enemyIds[idx]].stunned = false;
                                    hitTargets[counterFlag] = enemyIds[idx];
                                    units2[hitTargets[counterFlag]].terrainBonus = cells[units2[hitTargets[counterFlag]].gridY + 1][units2[hitTargets[counterFlag]].gridX].offsetY;
                                    counterDamage[counterFlag] = (units2[hitTargets[counterFlag]].shield - units[activeEnemy].missCount * (100 + units[activeEnemy].result) / 100) / 2;
                                    if (counterDamage[counterFlag] < 1) {
                                        counterDamage[counterFlag] = 1;
                                    }
                                    counterFlag++;
                                }
                                // Every dead hero hit by this attack is queued in comboSlots for
                                // removal in state 10.
                                if (units2[enemyIds[idx]].dead) {
                                    lastKilled = enemyIds[idx];
                                    hasKills = true;
                                    comboSlots[deadCount] = enemyIds[idx];
                                    deadCount++;
                                }
                            }
                        }
                    } else {
                        // With no fight set up, the enemy ends its turn without attacking. The
                        // end-of-phase check below handles the last enemy.
                        actionState2 = 0 ;
                        isFighting = false;
                        units[activeEnemy].visible = false ;
                        if (scrollTimer < unitNum) {
                            scrollTimer++;
                        }
                    }
                } else if (actionState2 == 4) {
                    // actionCode counts ticks of the hit animation. At 10, living heroes that were
                    // hit gain skill experience. At 11, any next target replays from 7, so each
                    // extra target adds four ticks.
                    actionCode++;
                    if (actionCode == 10 ) {
                        for (int idx = 0; idx < unitCount2; idx++) {
                            if (!units2[idx].dead) {
                                if (units2[idx].hit) {
                                    growHeroSkillExp(idx);
                                    units2[idx].hit = false;
                                }
                            }
                        }
                    }
                    // An 'over' attacker restarts the count from 0 once. Ready flags are already
                    // cleared by then, so experience is not granted twice; the doubled damage was
                    // applied in state 3.
                    if (units[activeEnemy].over && actionCode == 11) {
                        actionCode = 0 ;
                        units[activeEnemy].over = false;
                    }
                    if (actionCode == 11 ) {
                        if (attackPower < attackerCount2 - 1) {
                            attackPower++;
                            actionCode = 7;
                        } else {
                            attackPower = 0;
                            // With no counters the turn finishes here. State 10 runs if anything
                            // died; otherwise the next enemy starts at state 0.
                            if (counterFlag == 0) {
                                actionCode = 0 ;
                                if (!hasKills) {
                                    actionState2 = 0 ;
                                    isFighting = false;
                                    if (scrollTimer < unitNum) {
                                        scrollTimer++;
                                    }
                                }
                                if (hasKills) {
                                    hasKills = false ;
                                    attackPending = false ;
                                    actionState2 = 10 ;
                                    blinkTick2 = 0;
                                }
                                if (!units[activeEnemy].dirty) {
                                    units[activeEnemy].visible = false;
                                }
                            } else {
                                // With counters queued, actionCode is not reset, so it keeps
                                // rising into 12 and the counter phase.
                                showTitle = false ;
                            }
                        }
                    }
                    // Each counter runs from actionCode 12 to 25. At 12 the hero's rank becomes 1
                    // if the enemy's column is larger and 0 if smaller. At 25 counterDamage comes
                    // off the enemy's extra, and reaching 0 marks the enemy dirty. The next
                    // counter starts again at 12.
                    if (counterFlag > 0) {
                        if (actionCode == 12) {
                            if (units[activeEnemy].atk > units2[enemyIds[attackPower]].gridX) {
                                units2[enemyIds[attackPower]].facing = 1;
                            }
                            if (units[activeEnemy].atk < units2[enemyIds[attackPower]].gridX) {
                                units2[enemyIds[attackPower]].facing = 0;
                            }
                        }
                        // An enemy already marked dirty gains no skill experience from later
                        // counters.
                        if (actionCode == 12 && !units[activeEnemy].dirty) {
                            growEnemySkillExp(activeEnemy);
                        }
                        if (actionCode == 25) {
                            units[activeEnemy].extra -= counterDamage[attackPower];
                            if (units[activeEnemy].extra <= 0) {
                                accumulateHeroBarWeighted(enemyIds[attackPower], activeEnemy);
                                hasKills = true;
                                units[activeEnemy].dirty = true;
                                units[activeEnemy].extra = 0;
                                lastKilled = activeEnemy;
                            }
                            if (attackPower < counterFlag - 1) {
                                attackPower++;
                                actionCode = 12;
                            } else {
                                attackPower = 0;
                                actionCode = 0 ;
                                if (!hasKills) {
                                    actionState2 = 0 ;
                                    isFighting = false;
                                    if (scrollTimer < unitNum) {
                                        scrollTimer++;
                                    }
                                }
                                if (!units[activeEnemy].dirty) {
                                    units[activeEnemy].visible = false;
                                }
                                if (hasKills) {
                                    hasKills = false ;
                                    attackPending = false ;
                                    actionState2 = 10 ;
                                    blinkTick2 = 0;
                                }
                            }
                        }
                    }
                } else if (actionState2 == 10) {
                    blinkTick2++;
                    if (blinkTick2 == 10 && activeEnemy >= 0  && units[activeEnemy].dirty) {
                        // && binds tighter than ||. The rounds that set extraFlag are 111 and 130
                        // on any stage, 122 on stage 11, 113 on stages 2 and 11, and 132 on stage
                        // 7. lastSkillId keeps that round.
                        if (units[activeEnemy].round == 122 && stageId == 11  || units[activeEnemy].round == 111 || units[activeEnemy].round == 113 && (stageId == 2 || stageId == 11) || units[activeEnemy].round == 130 || units[activeEnemy].round == 132 && stageId == 7) {
                            extraFlag = true;
                            lastSkillId = units[activeEnemy].round;
                        }
                        // Round 0 takes the enemy out of play, because the round > 0 test skips it
                        // from then on.
                        units[activeEnemy].round = 0;
                        attackPower = 0 ;
                        blinkTick2 = 0 ;
                        actionState2 = 0 ;
                        if (scrollTimer < unitNum) {
                            scrollTimer++;
                        }
                    }
                    if (blinkTick2 == 10 && deadCount > 0 && blinkTick2 == 10) {
                        // Dead heroes are cleared one per ten ticks, in comboSlots order. Each
                        // one's unitId moves into baseUnitId and is then zeroed.
                        units2[comboSlots[attackPower]].baseUnitId = units2[comboSlots[attackPower]].unitId;
                        units2[comboSlots[attackPower]].unitId = 0;
                        if (attackPower < deadCount - 1) {
                            attackPower++;
                            blinkTick2 = 0 ;
                        } else {
                            attackPower = 0;
                            blinkTick2 = 0 ;
                            actionState2 = 0 ;
                            if (scrollTimer < unitNum) {
                                scrollTimer++;
                            }
                        }
                    }
                }
            } else {
                // Enemies with round 0 or below are skipped without running any state.
                scrollTimer++;
            }
            // Every path that advances scrollTimer can reach unitNum. Here it wraps to 0 and
            // ends the enemy phase.
            if (scrollTimer == unitNum) {
                scrollTimer = 0 ;
                battleOver2 = true;
            }
        } else {
            // With no enemies the phase ends at once, and both active indices are cleared.
            scrollTimer = 0 ;
            battleOver2 = true;
            activeUnit = -1 ;
            activeEnemy = -1 ;
        }
    }
    // runBattleStep runs on the tick the phase ends and on every later call while battleOver2
    // stays set.
    if (battleOver2) {
        runBattleStep();
    }
}

	int targetEnemy=0;
	int possibleTarget=0;



    public void pickTarget(){
        int A=0,B=0;

        int temp5=0;

        // A and B split the 0 to 9 roll. missCount 1 gives 30% no spell, 50% the first spell of the
        // pair and 20% the second. missCount 2 gives 30/30/40. Any other missCount leaves A=B=0, so the
        // roll always lands in the second-spell band.
        if(enemies[activeHero].missCount==1){
            A=3;B=8;
        }
        if(enemies[activeHero].missCount==2){
            A=3;B=6;
        }

        updateEffectPosition(activeHero);

        if(enemies[activeHero].spellFlag==1){
            // The spell tier grows every 15 levels and is capped at 2. Each tier moves the index
            // by 2. For example, level 20 gives tier 1, so 玄  武 picks 8 or 9, and at level 30 or
            // more 玄  武 picks 10 or 11.
            temp5=enemies[activeHero].byteCount/15;
            if(temp5>2)
                temp5=2;
            // The roll is 0 to 9 and stays in randomRoll. The attack step in runBattleStep reads
            // it again: below 3 means a normal attack, otherwise a spell. With missCount 1 or 2, A is
            // 3, so that matches spellIndex being -1. The field must not be re-rolled between here
            // and that step.
            randomRoll=Math.abs(random.nextInt()%10);
            if(randomRoll<A)
                enemies[activeHero].spellIndex=-1;
            if(randomRoll>=A&&randomRoll<B){
                // An enemy whose name matches none of these keeps whatever spellIndex it already
                // had. 青  龙 gets the even index in both bands.
                if(enemies[activeHero].name=="魔  牛"||enemies[activeHero].name=="四不象"||enemies[activeHero].name=="麒  麟"||enemies[activeHero].name=="朱  雀")
                    enemies[activeHero].spellIndex=0+temp5*2;
                if(enemies[activeHero].name=="玄  武")
                    enemies[activeHero].spellIndex=6+temp5*2;
                if(enemies[activeHero].name=="白  虎")
                    enemies[activeHero].spellIndex=12+temp5*2;
                if(enemies[activeHero].name=="青  龙")
                    enemies[activeHero].spellIndex=0+temp5*2;
            }
            if(randomRoll>=B&&randomRoll<=9){
                if(enemies[activeHero].name=="魔  牛"||enemies[activeHero].name=="四不象"||enemies[activeHero].name=="麒  麟"||enemies[activeHero].name=="朱  雀")
                    enemies[activeHero].spellIndex=1+temp5*2;
                if(enemies[activeHero].name=="玄  武")
                    enemies[activeHero].spellIndex=7+temp5*2;
                if(enemies[activeHero].name=="白  虎")
                    enemies[activeHero].spellIndex=13+temp5*2;
                if(enemies[activeHero].name=="青  龙")
                    enemies[activeHero].spellIndex=0+temp5*2;
            }
            // The spell's range replaces attackRange, so movement planning uses the reach of the
            // chosen spell rather than lastHit.
            if(enemies[activeHero].spellIndex>=0){
                enemies[activeHero].spellRange=bossTypes[enemies[activeHero].spellIndex].range;
                enemies[activeHero].spellArea=bossTypes[enemies[activeHero].spellIndex].name;
                enemies[activeHero].attackRange=bossTypes[enemies[activeHero].spellIndex].range;
            }else
                enemies[activeHero].attackRange=enemies[activeHero].lastHit;
        }else
            enemies[activeHero].attackRange=0;
    }

    //敌方单位逐个行动的状态机
    public void runBattleStep(){
        // Enemies act one at a time, indexed by scrollTimer. actionState2 steps 0 aim camera, 1
        // plan, 2 move, 3 hit, 4 or 204 play the attack, 10 blink the dead. Entries with kind 0 or
        // less are skipped.
        if(monsterNum>0){
            if(enemies[scrollTimer].unitId>0){
                activeHero=scrollTimer;
                if(actionState2==0){
                    isFighting=false;
                    if(!animating&&!battleEnded&&!autoPlay)
                        scrollCameraTowards(enemies[activeHero].startX, enemies[activeHero].startY+1);
                    if(enemies[activeHero].startX==cursorCol&&(enemies[activeHero].startY+1)==cursorRow&&
                            !animating&&!battleEnded&&!autoPlay){
                        pickTarget();
                        actionState2=1;
                    }
                } else if(actionState2==1){//计算数值,寻路径
                    // actionCount2 0 plans a path to the enemy's own cell, so it stays in place. actionCount2
                    // 2 saves the player's cursor in index1/index2 before the cursor is moved to
                    // cursorX2,cursorY3.
                    actionCount2=0;
                    markUnitRanges(enemies[activeHero].attackRange);
                    enemies[activeHero].movePoints=sumCoords(enemies[activeHero].baseMove, enemies[activeHero].accessory.duration, enemies[activeHero].aaCount, enemies[activeHero].moveModifier);
                    computeReachEven(enemies[activeHero].movePoints, 12,enemies[activeHero].startX, enemies[activeHero].startY);
                    if(enemies[activeHero].spellFlag==0)
                        actionCount2=0;
                    if(actionCount2==0)
                        planMovePath(enemies[activeHero].startX,enemies[activeHero].startY+1
                                ,enemies[activeHero].startX,enemies[activeHero].startY,enemies[activeHero].index,enemies[activeHero].movePoints);
                    if(actionCount2==1){
                        planMovePath(cursorX2,cursorY3
                                ,enemies[activeHero].startX,enemies[activeHero].startY,enemies[activeHero].index,enemies[activeHero].movePoints);
                        scrollUntilOpenTile(enemies[activeHero].startX,enemies[activeHero].startY);
                        planMovePath(cursorCol,cursorRow
                                ,enemies[activeHero].startX,enemies[activeHero].startY,enemies[activeHero].index,enemies[activeHero].movePoints);
                    }
                    if(actionCount2==2){
                        isFighting=true;
                        collectUnitsWithTargets(enemies[activeHero].attackRange);
                        sortCandidatesByRange();
                        findTargetForTower(enemies[activeHero].attackRange);
                        index1=cursorCol;
                        index2=cursorRow;
                        cursorCol=cursorX2;
                        cursorRow=cursorY3;
                        planMovePath(cursorCol,cursorRow
                                ,enemies[activeHero].startX,enemies[activeHero].startY,enemies[activeHero].index,enemies[activeHero].movePoints);
                    }
                    actionState2=2;
                } else if(actionState2==2){//移动
                    // Kinds 10 and 15 move with stepEnemyAlongPath and go on as soon as no moves remain.
                    // Other kinds also wait until frameCounter2 reaches 8.
                    if(pathIndex > 0){
                        if(enemies[activeHero].unitId!=15&&enemies[activeHero].unitId!=10)
                            advanceEnemyWarp();
                        else
                            stepEnemyAlongPath();
                        if(stepsTaken==0){
                            if(enemies[activeHero].unitId!=15&&enemies[activeHero].unitId!=10){
                                if(frameCounter2==8){
                                    frameCounter2=0;
                                    actionState2=3;
                                }
                            }else
                                actionState2=3;
                        }
                    } else
                        actionState2=3;

                } else if(actionState2==3){//攻击

                    // Attacks land here in one go: hp is reduced and deaths are marked before the
                    // animation in step 4 or 204 plays.
                    hasKills=false;
                    if(isFighting){
                        scrollCameraTowards(units2[candidateIndices[0]].gridX,(units2[candidateIndices[0]].gridY+1));
                        if(units2[candidateIndices[0]].gridX==cursorCol&&(units2[candidateIndices[0]].gridY+1)==cursorRow){

                            if((cursorCol)< enemies[activeHero].startX)
                                enemies[activeHero].index=0;//左
                            if((cursorCol)> enemies[activeHero].startX)
                                enemies[activeHero].index=1;//右

                            if(randomRoll<3){
                                actionState2=4;//普通攻击
                                collectUnitsInRange(enemies[activeHero].attackArea,cursorCol,cursorRow-1);
                                for(int temp=0;temp<attackerCount2;temp++){
                                    units2[enemyIds[temp]].defense=calcUnitY(units2[enemyIds[temp]].row,units2[enemyIds[temp]].zone,units2[enemyIds[temp]].maxPower,units2[enemyIds[temp]].stats.totalA,
                                            units2[enemyIds[temp]].weapon.atk,units2[enemyIds[temp]].armor.atk,units2[enemyIds[temp]].defensePenalty,units2[enemyIds[temp]].nextFrame);//计算防御
                                    units2[enemyIds[temp]].terrainBonus=cells[units2[enemyIds[temp]].gridY+1][units2[enemyIds[temp]].gridX].offsetY;//地形对伤害的影响
                                    // Terrain scales defence by percent. For example, attack 50,
                                    // defence 30 and terrain 20 give 50 - 30*120/100 = 14 damage.
                                    // Every hit does at least 1.
                                    damageDealt[temp]=enemies[activeHero].shield-(units2[enemyIds[temp]].defense*(100+units2[enemyIds[temp]].terrainBonus))/100;
                                }
                            }else{
                                actionState2=204;//法术攻击
                                collectUnitsInRange(bossTypes[enemies[activeHero].spellIndex].name,cursorCol,cursorRow-1);
                                for(int temp=0;temp<attackerCount2;temp++){
                                    units2[enemyIds[temp]].dodges=calcUnitX(units2[enemyIds[temp]].col,units2[enemyIds[temp]].zone,units2[enemyIds[temp]].maxPower,units2[enemyIds[temp]].stats.totalB,
                                            units2[enemyIds[temp]].weapon.hp,units2[enemyIds[temp]].armor.hp,units2[enemyIds[temp]].sizeY,units2[enemyIds[temp]].spin);
                                    units2[enemyIds[temp]].terrainBonus=cells[units2[enemyIds[temp]].gridY+1][units2[enemyIds[temp]].gridX].offsetY;
                                    // Spell damage is magic times the spell's power percent, less
                                    // resistance scaled by terrain. For example, magic 80 at power
                                    // 150 against resistance 40 on terrain 0 gives 120 - 40 = 80.
                                    damageDealt[temp]=enemies[activeHero].dashes*bossTypes[enemies[activeHero].spellIndex].def/100-(units2[enemyIds[temp]].dodges*(100+units2[enemyIds[temp]].terrainBonus))/100;
                                }
                            }
                            for(int temp=0;temp<attackerCount2;temp++){
                                if(actionState2==4)
                                    units2[enemyIds[temp]].hit=true;
                                if(damageDealt[temp]<1)
                                    damageDealt[temp]=1;
                                units2[enemyIds[temp]].gold-=damageDealt[temp];
                                if(units2[enemyIds[temp]].gold<=0){
                                    hasKills=true;
                                    units2[enemyIds[temp]].dead=true;
                                    units2[enemyIds[temp]].stunned=false;
                                    units2[enemyIds[temp]].gold=0;
                                    lastKilled=enemyIds[temp];
                                }
                                if(!units2[enemyIds[temp]].dead)
                                    growHeroSkillExp(enemyIds[temp]);

                            }
                            // comboSlots holds 10 entries, so a single attack can record at most
                            // 10 kills.
                            counterFlag=0;
                            deadCount=0;
                            for(int temp=0;temp<attackerCount2;temp++){
                                if(units2[enemyIds[temp]].dead){
                                    hasKills=true;
                                    comboSlots[deadCount]=enemyIds[temp];
                                    deadCount++;
                                }
                            }
                        }
                    }else{
                        actionState2=0;
                        isFighting =false;
                        enemies[activeHero].active=false;

                        if(scrollTimer<monsterNum)
                            scrollTimer++;
                    }
                }  else if(actionState2==4){
                    // actionCode counts frames. At 10, skill exp goes to every living hero marked
                    // hit. At 11 the next target starts again from frame 7, so each later target
                    // takes 4 frames.
                    actionCode++;
                    if(actionCode==10){
                        for(int temp=0;temp<unitCount2;temp++){
                            if(!units2[temp].dead&&units2[temp].hit){
                                growHeroSkillExp(temp);
                                units2[temp].hit=false;
                            }}}
                    if(actionCode==11){
                        if(attackPower<attackerCount2-1){
                            attackPower++;
                            actionCode=7;
                        }else{
                            attackPower=0;
                            actionCode=0;
                            if(!hasKills){
                                actionState2=0;//结束攻击
                                isFighting =false;
                                if(scrollTimer<monsterNum)
                                    scrollTimer++;
                            }
                            if(hasKills){
                                hasKills=false;
                                attackPending =false;
                                actionState2=10;
                                blinkTick2=0;
                            }
                            if(!enemies[activeHero].kill)
                                enemies[activeHero].active=false;
                        }
                    }}else if(actionState2==204){
                    // Frame 7 of each target moves the cursor onto it. One spell target runs from
                    // 7 to 25.
                    if(actionCode==7){
                        cursorCol=units2[enemyIds[attackPower]].gridX;
                        cursorRow=units2[enemyIds[attackPower]].gridY+1;
                        growHeroSkillExp(enemyIds[attackPower]);
                    }
                    actionCode++;
                    if(actionCode==25){
                        if(attackPower<attackerCount2-1){
                            attackPower++;
                            actionCode=7;
                        }else{
                            attackPower=0;
                            actionCode=0;
                            if(!hasKills){
                                actionState2=0;//结束攻击
                                isFighting =false;
                                if(scrollTimer<monsterNum)
                                    scrollTimer++;
                            }
                            if(hasKills){
                                hasKills=false;
                                attackPending =false;
                                actionState2=10;
                                blinkTick2=0;
                            }
                            if(!enemies[activeHero].kill)
                                enemies[activeHero].active=false;
                        }
                    }

                }else if(actionState2==10){
                    // Each dead hero blinks for 10 ticks. Its kind is then saved in savedKind and
                    // set to 0, which hides it. The dead are handled one after another through
                    // attackPower.
                    blinkTick2++;
                    if(blinkTick2==10)
                        if(blinkTick2==10){
                            units2[comboSlots[attackPower]].baseUnitId=units2[comboSlots[attackPower]].unitId;
                            units2[comboSlots[attackPower]].unitId=0;

                            if(attackPower<deadCount-1){
                                attackPower++;
                                blinkTick2=0;
                            }else{
                                attackPower=0;
                                blinkTick2=0;
                                actionState2=0;
                                if(scrollTimer<monsterNum)
                                    scrollTimer++;}
                        }
                }

            }else
                scrollTimer++;
        }if(scrollTimer==monsterNum){
            scrollTimer=0;
            battleOver2=false;
            if(animating||battleEnded||autoPlay||enemyLevelUpPending||enemyStatUpPending||enemySkillUpPending)
                battleOver=true;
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
     * Each target in enemyIds plays frames 7 to frames-1, following the cursor. States 222
     * and 228 play a single cycle without stepping targets. The turn check runs only after the
     * last frame.
     */
    public void playAttackFrame(int frames){
        if(actionState!=222&&actionState!=228)
        if(actionCode==7){
            cursorCol=units2[enemyIds[effectHeroIndex]].gridX;
            cursorRow=units2[enemyIds[effectHeroIndex]].gridY+1;
        }
        actionCode++;
        if(actionCode==frames){
            actionCode=7;
            if(effectHeroIndex<attackerCount2-1&&actionState!=222&&actionState!=228)
                effectHeroIndex++;
            else{
                actionCode=0;
                effectHeroIndex=0;
                units2[activeUnit].canAct=false;
                // Item actions 402 and 403 use one item, with width acting as the stack count. The
                // bag is compacted when the count reaches 0.
                if(actionState==402||actionState==403){
                    items2[activeItemIndex].width--;
                    if(items2[activeItemIndex].width ==0)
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
    public void waitFrames(int frames){
        actionCode++;
        if(actionCode==frames){
            actionCode=0;
            units2[activeUnit].canAct=false;
            items2[activeItemIndex].width--;
            if(items2[activeItemIndex].width ==0)
                compactBag();
            actionState=0;
            checkTurnEnd();//攻击完了之后才可以判断下一回合
        }
    }

    /**
     * This plays in two phases. First each hit enemy is shown, with defensePower used as its
     * index. Then attackHit is set and each hit unit is shown through attackPower. With no enemies
     * hit, the second phase starts in the same call.
     */
    public void advanceMoveAnim(int frames){
        counterFlag=0;
        if(attackerCount>0&&!attackHit)
            if(actionCode==7){
                cursorCol=enemies[cardIndices[defensePower]].startX;
                cursorRow=enemies[cardIndices[defensePower]].startY+1;
            }
        if(attackHit)
            if(pageIndex3>0)
                if(actionCode==7){
                    cursorCol=units[blockIndices[attackPower]].atk;
                    cursorRow=units[blockIndices[attackPower]].def+1;
                    growEnemySkillExp(blockIndices[attackPower]);
                }
        actionCode++;
        if(attackerCount>0&&!attackHit){
            if(actionCode==frames){
                actionCode=7;
                if(defensePower<attackerCount-1)
                    defensePower++;
                else{
                    actionCode=0;
                    defensePower=0;
                    attackHit=true;
                }
            }
        }else
            attackHit=true;

        if(attackHit)
            if(pageIndex3==0){
                attackPower=0;
                actionCode=0;
                if(!hasKills)
                    actionState=0;
                if(hasKills){
                    hasKills=false;
                    attackPending =false;
                    attackPower=0;
                    defensePower=0;
                    actionState=10;
                    blinkTick2=0;
                }
                if(!units2[activeUnit].dead)
                    units2[activeUnit].canAct=false;
                checkTurnEnd();
            }
        if(attackHit)
            if(pageIndex3>0)
                if(actionCode==frames){
                    if(attackPower<pageIndex3-1){
                        attackPower++;
                        actionCode=7;
                    }else{
                        attackPower=0;
                        if(counterFlag==0){
                            actionCode=0;
                            if(!hasKills)
                                actionState=0;
                            if(hasKills){
                                hasKills=false;
                                attackPending =false;
                                actionState=10;
                                blinkTick2=0;}
                            if(!units2[activeUnit].dead&&counterFlag==0)
                                units2[activeUnit].canAct=false;
                            checkTurnEnd();
                        }else{
                            showTitle=false;
                        }
                    }
                }

    }

    //使用道具
    public void tryItemEffect(Setting[] settings) {
        // cancelPressed set to 1 changes actionState to 60, but the heal below still runs and can
        // overwrite it.
        if(cancelPressed==1){
            actionState=60;
        }
        if(actionMode==1){
            // Distance is Manhattan on the cursor grid. For example, a unit at col 4, row 2
            // (cursor row 3) with the cursor at 6,5 is 2+2 = 4 away.
            if((Math.abs((units2[activeUnit].gridY+1)-cursorRow)

                    +Math.abs((units2[activeUnit].gridX)-cursorCol))<=renderer.skills[skillIndex].range){//是否在范围之内

                canAttack=true;

                collectUnitsInRange(renderer.skills[skillIndex].name,cursorCol,cursorRow-1);//确定范围

            } else
                canAttack=false;
            if(canAttack&&attackerCount2>0){
                // MP is spent only when something is in range. A miss leaves MP as it was and sets
                // actionState 300.
                units2[activeUnit].mp-=renderer.skills[skillIndex].count;
                actionState++;
                if(cursorCol<units2[activeUnit].gridX)
                    units2[activeUnit].facing=0;//面向左方
                if(cursorCol>units2[activeUnit].gridX)
                    units2[activeUnit].facing=1;//面向右方
                accumulateHeroBarSelf(activeUnit);
                units2[activeUnit].magic=calcUnitOffset(units2[activeUnit].col, units2[activeUnit].zone, units2[activeUnit].maxPower, units2[activeUnit].item.totalB, units2[activeUnit].weapon.totalB, units2[activeUnit].armor.totalB, units2[activeUnit].magicPenalty, units2[activeUnit].magicModifier);

                for(int temp=0;temp<attackerCount2;temp++){

                    // Heal is magic power times power percent, capped at maxHp. For example, 60 at
                    // 150 heals 90.
                    healAmounts[temp]=units2[activeUnit].magic*renderer.skills[skillIndex].def/100;
                    units2[enemyIds[temp]].gold+=healAmounts[temp];
                    if(units2[enemyIds[temp]].gold>units2[enemyIds[temp]].shots)
                        units2[enemyIds[temp]].gold=units2[enemyIds[temp]].shots;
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
        if(actionMode==1){
            if((Math.abs((units2[activeUnit].gridY+1)-cursorRow)

                    +Math.abs((units2[activeUnit].gridX)-cursorCol))<=settings[skillIndex].range){//技能是否在范围之内,如果是继续

                canAttack=true;
                collectNearbyBuildings(settings[skillIndex].name,cursorCol,cursorRow-1);
                collectTowersInRange(settings[skillIndex].name,cursorCol,cursorRow-1);
            }else
                canAttack=false;

            if(pageIndex3>0){
                targetIsEnemy =false;
                possibleTarget=blockIndices[0];
            }else
                possibleTarget=-1;
            if(attackerCount>0){
                targetIsEnemy =true;
                targetEnemy=cardIndices[0];
            }else
                targetEnemy=-1;
            if(canAttack&&(pageIndex3>0||attackerCount>0)){
                units2[activeUnit].mp-=settings[skillIndex].count;
                actionState++;
                hasKills=false;
                if(cursorCol<units2[activeUnit].gridX)
                    units2[activeUnit].facing=0;//面向左方
                if(cursorCol>units2[activeUnit].gridX)
                    units2[activeUnit].facing=1;//面向右方
                units2[activeUnit].magic=calcUnitOffset(units2[activeUnit].col, units2[activeUnit].zone, units2[activeUnit].maxPower, units2[activeUnit].item.totalB, units2[activeUnit].weapon.totalB, units2[activeUnit].armor.totalB, units2[activeUnit].magicPenalty, units2[activeUnit].magicModifier);
                if(possibleTarget>=0){
                    targetIsEnemy =false;
                    accumulateHeroBar(activeUnit,possibleTarget);
                }
                if(targetEnemy>=0){
                    targetIsEnemy =true;
                    accumulateHeroBar(activeUnit,targetEnemy);
                }

                for(int temp=0;temp<pageIndex3;temp++){
                    units[blockIndices[temp]].losses=calcUnitX(units[blockIndices[temp]].mp,units[blockIndices[temp]].quota,units[blockIndices[temp]].stage,units[blockIndices[temp]].stats.totalB,
                            units[blockIndices[temp]].weapon.hp,units[blockIndices[temp]].armor.hp,units[blockIndices[temp]].combo, units[blockIndices[temp]].xPos);
                    // For example, magic power 60 at power 200 against losses 50 gives 120 - 50 =
                    // 70 damage, with at least 1. extra acts as the hit points here, and dirty
                    // marks death.
                    damageDealt[temp]=units2[activeUnit].magic*settings[skillIndex].def/100-units[blockIndices[temp]].losses;
                    if(damageDealt[temp]<1)
                        damageDealt[temp]=1;
                    units[blockIndices[temp]].extra-=damageDealt[temp];
                    if(units[blockIndices[temp]].extra<=0){
                        accumulateHeroBarWeighted(activeUnit,blockIndices[temp]);
                        hasKills=true;
                        units[blockIndices[temp]].dirty=true;
                        units[blockIndices[temp]].locked=false;
                        units[blockIndices[temp]].extra=0;
                        lastKilled=blockIndices[temp];
                    }
                }
                attackHit=false;

                System.out.println("ddddddddddddd");

                applyAreaDamage();

                System.out.println("ssssssssssssssss");
                // deadHeroes holds 5 entries and comboSlots holds 10. These limit how many
                // kills one skill can record.
                deadHeroCount=0;
                for(int temp=0;temp<attackerCount;temp++)
                    if(enemies[cardIndices[temp]].kill){
                        hasKills=true;//被攻击者死
                        deadHeroes[deadHeroCount]=cardIndices[temp];
                        deadHeroCount++;
                    }

                System.out.println("aaaaa");

                counterFlag=0;
                deadCount=0;
                for(int temp=0;temp<pageIndex3;temp++)
                    if(units[blockIndices[temp]].dirty){
                        hasKills=true;
                        comboSlots[deadCount]=blockIndices[temp];
                        deadCount++;
                    }

            }else{
                actionState=300;
            }
            System.out.println("bbbbb");
        }

    }

    /**
     * These are two independent 10% rolls. silent makes the next hit count twice, and blind adds
     * 10% to attack in applyDamageToEnemies.
     */
    public void rollEnemyFlags() {
        randomRoll= Math.abs(this.random.nextInt()%10);
        damage=Math.abs(this.random.nextInt()%10);

        if(randomRoll==1){
            units2[activeUnit].silent=true;
        }else
            units2[activeUnit].silent=false;

        if(damage==3){
            units2[activeUnit].blind=true;
        }else
            units2[activeUnit].blind=false;
    }

    public void rollEnemyMarks() {
        // Each mark has a 1 in 15 chance and is rolled separately.
        randomRoll = Math.abs(this.random.nextInt() % 15);
        damage = Math.abs(this.random.nextInt() % 15);

        if (randomRoll == 1) {
            units[activeEnemy].over = true;
        } else
            units[activeEnemy].over = false;

        if (damage == 3) {
            units[activeEnemy].won = true;
        } else
            units[activeEnemy].won = false;

    }

    public void applyCounterAttack() {
        if (possibleTarget >= 0) {
            targetIsEnemy=false;
            accumulateHeroBar(activeUnit,possibleTarget);
        }
        if(targetEnemy>=0){
            targetIsEnemy=true;
            accumulateHeroBar(activeUnit,targetEnemy);
        }

        for(int temp=0;temp<pageIndex3;temp++){

            if(possibleTarget>=0){//反击
                collectUnitsAtDistance(units[possibleTarget].kind,units[possibleTarget].atk,units[possibleTarget].def);

                // A counter happens only when the attacker is among the units the target can reach
                // from its own cell. A target whose round is 110 is never locked.
                for(int temp1=0;temp1<attackerCount2;temp1++) {
                    if (enemyIds[temp1] == activeUnit) {
                        showTitle = true;
                        if (units[possibleTarget].round != 110)
                            units[possibleTarget].locked = true;
                        units[possibleTarget].hitCount = calcAttackValue(units[possibleTarget].hp, units[possibleTarget].quota, units[possibleTarget].stage, units[possibleTarget].item.totalA, units[possibleTarget].weapon.spd, units[possibleTarget].armor.spd, units[possibleTarget].score, units[possibleTarget].pending);
                    }
                }
            }
        }
    }

    public void applyDamageToEnemies() {
        for (int temp = 0; temp < pageIndex3; temp++) {
            units[blockIndices[temp]].ready = true;
            units[blockIndices[temp]].missCount = calcUnitY(units[blockIndices[temp]].level, units[blockIndices[temp]].quota, units[blockIndices[temp]].stage, units[blockIndices[temp]].stats.totalA, units[blockIndices[temp]].weapon.atk,
                    units[blockIndices[temp]].armor.atk,units[blockIndices[temp]].draws, units[blockIndices[temp]].first);
            units[blockIndices[temp]].result = cells[units[blockIndices[temp]].def +1][units[blockIndices[temp]].atk].offsetY;//地形对伤害的影响

            // For example, attack 60 against missCount 20 on terrain 10 gives 60 - 22 = 38. Blind
            // makes it 66 - 22 = 44.
            if (units2[activeUnit].blind)
                damageDealt[temp] = units2[activeUnit].shield + (units2[activeUnit].shield) * 10 / 100 - units[blockIndices[temp]].missCount * (100 + units[blockIndices[temp]].result) / 100;
            else
                damageDealt[temp] = units2[activeUnit].shield - units[blockIndices[temp]].missCount * (100 + units[blockIndices[temp]].result) / 100;

            if (damageDealt[temp] < 1)
                damageDealt[temp] = 1;
            units[blockIndices[temp]].extra -= damageDealt[temp];
            // Silent takes the same damage off a second time, so 38 becomes 76 hp lost.
            if (units2[activeUnit].silent)
                units[blockIndices[temp]].extra -= damageDealt[temp];
            if (units[blockIndices[temp]].extra <= 0) {
                hasKills = true;
                accumulateHeroBarWeighted(activeUnit, blockIndices[temp]);
                units[blockIndices[temp]].dirty = true;
                units[blockIndices[temp]].locked = false;
                units[blockIndices[temp]].extra = 0;
                lastKilled = blockIndices[temp];
            }
        }
    }

    public void applyAreaDamage(){
        for(int temp=0;temp<attackerCount;temp++){
            enemies[cardIndices[temp]].done=true;
            updateEffectPosition(cardIndices[temp]);
            // damageTargets[temp] is paired with cardIndices[temp], and applyDamage reads that
            // slot. The spell power comes from renderer.elementSkills, not from the settings passed
            // to trySkillEffect.
            damageTargets[temp] =units2[activeUnit].magic*renderer.elementSkills[skillIndex].def/100-enemies[cardIndices[temp]].dodges;

            if(damageTargets[temp] <1)
                damageTargets[temp] =1;
            applyDamage(temp );
        }
    }


    // 对所有被攻击的目标结算伤害, 并记录被击倒的目标
    public void applyEnemyDamage(int amount)
    {
        int i;
        for(i = 0; i < attackerCount; i++)
        {
            enemies[cardIndices[i]].done = true;
            updateEffectPosition(cardIndices[i]);
            // Raw damage is the attacker's shield scaled by the current effect's def percent, minus
            // the target's bounces. With shield 50, def 120 and bounces 20, that is 60 - 20 = 40.
            damageTargets[i] = (units2[activeUnit].shield *
                                effectSprites[skillIndex].def / 100) -
                               enemies[cardIndices[i]].bounces;
            // tileList receives the damage before it is floored at 1, so a negative raw value here
            // lowers the tally. With cooldown 25, the example adds amount + 40 + 10.
            enemies[cardIndices[i]].tileList[activeUnit] += amount;
            enemies[cardIndices[i]].tileList[activeUnit] +=
                (damageTargets[i]) +
                (damageTargets[i] * units2[activeUnit].cooldown / 100) ;
            if(damageTargets[i] < 1)
            {
                damageTargets[i] = 1;
            }
            enemies[cardIndices[i]].level -= damageTargets[i];
            if(enemies[cardIndices[i]].level <= 0)
            {
                // The hero's bar is credited before level is zeroed, while the kill is still being
                // recorded for this target.
                accumulateHeroBarMonster(activeUnit, cardIndices[i]);
                enemies[cardIndices[i]].level = 0; hasKills = true;
                enemies[cardIndices[i]].kill = true;
                lastKilled = cardIndices[i];
            }
        }
        for(i = 0; i < pageIndex3; i++)
        {
            units[blockIndices[i]].missCount = calcUnitY(units[blockIndices[i]].level,
                                      units[blockIndices[i]].quota,
                                      units[blockIndices[i]].stage,
                                      units[blockIndices[i]].stats.totalA,
                                      units[blockIndices[i]].weapon.atk,
                                      units[blockIndices[i]].armor.atk,
                                      units[blockIndices[i]].draws,
                                      units[blockIndices[i]].first);


            damageDealt[i] = (units2[activeUnit].shield *
                              effectSprites[skillIndex].def / 100) -
                             units[blockIndices[i]].missCount;
            if(damageDealt[i] < 1)
            {
                damageDealt[i] = 1;
            }
            units[blockIndices[i]].extra -= damageDealt[i];
            if(units[blockIndices[i]].extra <= 0)
            {
                accumulateHeroBarUnit(activeUnit, blockIndices[i]);
                units[blockIndices[i]].extra = 0;
                hasKills     = true;
                units[blockIndices[i]].dirty = true;
                lastKilled   = blockIndices[i];
            }
            deadCount     = 0;
            deadHeroCount = 0;
        }

        // These passes run after all damage is applied, so every target marked killed is listed,
        // including one already flagged before this call. deadHeroes holds 5 entries and
        // comboSlots holds 10, so more kills than that in one call would overflow.
        for(i = 0; i < attackerCount; i++)
        {
            if(enemies[cardIndices[i]].kill)
            {
                hasKills = true;
                deadHeroes[deadHeroCount] = cardIndices[i];
                deadHeroCount++;
            }
        }
        for(i = 0; i < pageIndex3; i++)
        {
            if(units[blockIndices[i]].dirty)
            {
                hasKills = true;
                comboSlots[deadCount] = blockIndices[i];
                deadCount++;
            }
        }
    }


    public void applyBurnDamage()
    {
        int i;

        for(i = 0; i < attackerCount; i++)
        {
            enemies[cardIndices[i]].done = true;
            updateEffectPosition(cardIndices[i]);



            // A burn only adds to the attacker's tally, maxPower * 20 (140 for maxPower 7). Level
            // is not reduced.
            enemies[cardIndices[i]].tileList[activeUnit] += units2[activeUnit].maxPower * 20;

        }

    }

    public void advanceFrame(int frames)
    {
        actionCode++;
        if(actionCode == frames)
        {
            // Restarting at 7 rather than 0 makes each later target wait only frames - 7 ticks.
            // frames must be above 7, or actionCode passes it and never matches again.
            actionCode = 7;
            // attackPower walks the pageIndex3 unit targets one at a time. With pageIndex3 of 0 or
            // 1, the sequence ends after the first wait.
            if(attackPower < pageIndex3 - 1)
            {
                attackPower++;
            }
            else
            {
                actionCode  = 0;
                attackPower = 0;
                actionState2 = 0;

                units[activeEnemy].visible = false;
                if(scrollTimer < unitNum)
                {
                    scrollTimer++;
                }
            }
        }
    }

    /**
     * The bar gain depends on speedA - speedB. A gap of 2 or more gives +4, 1 gives +5, 0 gives
     * +8, -1 gives +12, and -2 or less gives +14. From stage 100 on, value is returned unchanged.
     */
    public int applyAgilityBonus(int value, int speedA, int speedB)
    {
        if(stageId < 100)
        {
            if(speedA - speedB > 2)
            {
                value += 4;
            }
            if(speedA - speedB == 2)
            {
                value += 4;
            }
            if(speedA - speedB == 1)
            {
                value += 5;
            }
            if(speedA - speedB == 0)
            {
                value += 8;
            }
            if(speedA - speedB == -1)
            {
                value += 12;
            }
            if(speedA - speedB <= -2)
            {
                value += 14;
            }
        }
        return value;
    }

    /**
     * This is the larger table, used for kills. A gap of 4 or more gives +5, 2..3 gives +10, 1
     * gives +25, 0 gives +35, -1 gives +44, and -2 or less gives +50. Three even-speed kills (105)
     * fill one bar.
     */
    public int applyWeightedBonus(int value, int speedA, int speedB)
    {
        if(stageId < 100)
        {
            if(speedA - speedB >= 4)
            {
                value += 5;
            }
            if((speedA - speedB == 2) || (speedA - speedB == 3))
            {
                value += 10;
            }
            if(speedA - speedB == 1)
            {
                value += 25;
            }
            if(speedA - speedB == 0)
            {
                value += 35;
            }
            if(speedA - speedB == -1)
            {
                value += 44;
            }
            if(speedA - speedB <= -2)
            {
                value += 50;
            }
        }
        return value;
    }

    public void growHeroExp(int heroIndex)
    {
        if((stageId < 100) && (units2[heroIndex].item.label != "未装备"))
        {
            if((units2[heroIndex].zone == 1)  ||
               (units2[heroIndex].zone == 2))
            {
                units2[heroIndex].item.extra  += 4;
            }
            else
            {
                units2[heroIndex].item.extra  += 6;
            }
        }
        // The threshold is checked even from stage 100 on, when no experience is added.
        // Subtracting 100 keeps the overflow: 104 becomes 4 after one scale step.
        if(units2[heroIndex].item.extra >= 100)
        {
            units2[heroIndex].item.extra -= 100;
            units2[heroIndex].item.scale++;
            units2[heroIndex].item.computeTotals();
            // inert must be set before collectLevelUps, or this hero is left out of the rebuilt
            // list.
            units2[heroIndex].inert    = true;
            collectLevelUps();
            // battleEnded selects the item label in drawHeroLevelUp and the matching wait flag in
            // advanceHeroLevelUp. gold records which hero levelled.
            battleEnded = true;
            this.gold = heroIndex;
        }
    }

    public void growHeroSkillExp(int heroIndex)
    {
        if((stageId < 100) && (units2[heroIndex].stats.name != "未装备"))
        {
            if((units2[heroIndex].zone == 1)  ||
               (units2[heroIndex].zone == 2))
            {
                units2[heroIndex].stats.extra  += 4;
            }
            else
            {
                units2[heroIndex].stats.extra  += 6;
            }
        }
        if(units2[heroIndex].stats.extra >= 100)
        {
            units2[heroIndex].stats.extra -= 100;
            units2[heroIndex].stats.scale++;
            units2[heroIndex].stats.computeTotals();
            units2[heroIndex].inert    = true;
            collectLevelUps();
            autoPlay = true;
        }
    }

    public void growEnemyExp(int enemyIndex)
    {
        if((units[enemyIndex].item.label != "未装备") && (stageId < 100))
        {
            if((units[enemyIndex].quota == 1)  ||
               (units[enemyIndex].quota == 2))
            {
                units[enemyIndex].item.extra  += 4;
            }
            else
            {
                units[enemyIndex].item.extra  += 6;
            }
        }
        if(units[enemyIndex].item.extra >= 100)
        {
            units[enemyIndex].item.extra -= 100;
            units[enemyIndex].item.scale++;
            units[enemyIndex].item.computeTotals();
            units[enemyIndex].alive    = true;

            enemyStatUpPending = true;
            collectLevelUps();
            levelUpEnemySlot = enemyIndex;
        }
    }

    public void growEnemySkillExp(int enemyIndex)
    {
        if(stageId < 100)
        {
            if(units[enemyIndex].stats.name != "未装备")
            {
                if((units[enemyIndex].quota == 1)  ||
                   (units[enemyIndex].quota == 2))
                {
                    units[enemyIndex].stats.extra  += 4;
                }
                else
                {
                    if((units[enemyIndex].quota == 9)  &&
                       (units[enemyIndex].quota == 10))
                    {

                    }
                    else
                    {
                        units[enemyIndex].stats.extra  += 6;
                    }
                }
            }
            // Unlike the other growth methods, the 100 check sits inside the stage test, so from
            // stage 100 on no level-up happens here.
            if(units[enemyIndex].stats.extra >= 100)
            {
                units[enemyIndex].stats.extra -= 100;
                units[enemyIndex].stats.scale++;
                units[enemyIndex].stats.computeTotals();
                units[enemyIndex].alive    = true;

                collectLevelUps();
                enemySkillUpPending = true;
            }

        }
    }

    public void boostSummonSpeed()
    {
        int i;
        // Only on stage 3 does every sprite that is not hidden gain 2 maxPower. This raises
        // computeTier's result there.
        if(stageId == 3)
        {
            for(i = 0; i < maxUnits; i++)
            {
                if(!sprites[i].hidden)
                {
                    sprites[i].maxPower += 2;
                }
            }
        }
    }

    public int addBaseBonus(int value)
    {
        if(stageId < 100)
        {
            value += 12;
        }
        return value;
    }

    public void recalcEnemyStats(int enemyIndex)
    {
        // 级别增加后, 加载新的值
        units[enemyIndex].cap =
         units[enemyIndex].rate +
         (units[enemyIndex].stage * units[enemyIndex].offset);
        units[enemyIndex].maxMp =
         units[enemyIndex].limit +
         (units[enemyIndex].stage * units[enemyIndex].tick);
    }

    public void recalcHeroStats(int heroIndex)
    {
        // 级别增加后, 加载新的值
        units2[heroIndex].shots = units2[heroIndex].turn +
                (units2[heroIndex].maxPower * units2[heroIndex].ammo);
        units2[heroIndex].target = units2[heroIndex].baseValue +
                (units2[heroIndex].maxPower * units2[heroIndex].wait);
    }

    public void accumulateHeroBar(int heroIndex, int targetIndex)
    {
        if(!targetIsEnemy)
        {
            units2[heroIndex].heat = applyAgilityBonus(units2[heroIndex].heat,
                                            units2[heroIndex].maxPower,
                                            units[targetIndex].stage);
        }
        else
        {
            units2[heroIndex].heat = applyAgilityBonus(units2[heroIndex].heat,
                                            units2[heroIndex].maxPower,
                                            enemies[targetIndex].byteCount);
            // On stages 12, 15, 17 and 19, the bonus against a monster is applied twice, so an
            // even-speed hit gives +16 instead of +8.
            if((stageId == 12) || (stageId == 15) ||
               (stageId == 17) || (stageId == 19))
            {
                units2[heroIndex].heat = applyAgilityBonus(units2[heroIndex].heat,
                                                   units2[heroIndex].maxPower,
                                                   enemies[targetIndex].byteCount);
            }
        }
        if(units2[heroIndex].heat >= 100)
        {
            units2[heroIndex].heat -= 100;
            units2[heroIndex].inert    = true;
            collectLevelUps();
            animating  = true;
            this.levelUpHeroIndex = heroIndex;
        }
        // Equipment experience grows on every call, whether or not the bar filled.
        growHeroExp(heroIndex);
    }

    public void accumulateHeroBarWeighted(int heroIndex, int unitIndex)
    {
        units2[heroIndex].heat = applyWeightedBonus(units2[heroIndex].heat,
                                          units2[heroIndex].maxPower,
                                          units[unitIndex].stage);
        if(units2[heroIndex].heat >= 100)
        {
            units2[heroIndex].heat -= 100;
            units2[heroIndex].inert = true;
            collectLevelUps();
            animating = true;
            this.levelUpHeroIndex = heroIndex;
        }
    }

    public void accumulateHeroBarMonster(int heroIndex, int enemyIndex)
    {
        units2[heroIndex].heat = applyWeightedBonus(units2[heroIndex].heat,
                                          units2[heroIndex].maxPower,
                                          enemies[enemyIndex].byteCount);
        if(units2[heroIndex].heat >= 100)
        {
            units2[heroIndex].heat -= 100;
            units2[heroIndex].inert = true;
            collectLevelUps();
            animating = true;
            this.levelUpHeroIndex = heroIndex;
        }
    }

    public void accumulateHeroBarUnit(int heroIndex, int unitIndex)
    {
        units2[heroIndex].heat = applyWeightedBonus(units2[heroIndex].heat,
                                          units2[heroIndex].maxPower,
                                          units[unitIndex].stage);
        if(units2[heroIndex].heat >= 100)
        {
            units2[heroIndex].heat -= 100;
            units2[heroIndex].inert = true;
            collectLevelUps();
            animating = true;
            this.levelUpHeroIndex = heroIndex;
        }
    }

    public void accumulateHeroBarSelf(int heroIndex)
    {
        units2[heroIndex].heat = addBaseBonus(units2[heroIndex].heat);
        if(units2[heroIndex].heat >= 100)
        {
            units2[heroIndex].heat -= 100;
            units2[heroIndex].inert = true;
            collectLevelUps();
            animating = true;
            this.levelUpHeroIndex = heroIndex;
        }
        growHeroExp(heroIndex);
    }

    public void accumulateEnemyBar(int enemyIndex, int heroIndex)
    {
        units[enemyIndex].totalB = applyWeightedBonus(units[enemyIndex].totalB,
                                            units[enemyIndex].stage,
                                            units2[heroIndex].maxPower);
        if(units[enemyIndex].totalB >= 100)
        {
            units[enemyIndex].totalB -= 100;
            units[enemyIndex].alive   = true;
            collectLevelUps();
            enemyLevelUpPending = true;
            this.levelUpEnemyIndex = enemyIndex;
        }
    }

    public void accumulateEnemySelf(int enemyIndex)
    {   // 敌方的能力, 不受敏捷影响
        units[enemyIndex].totalB = addBaseBonus(units[enemyIndex].totalB);
        if(units[enemyIndex].totalB >= 100)
        {
            units[enemyIndex].totalB -= 100;
            units[enemyIndex].alive   = true;
            collectLevelUps();
            enemyLevelUpPending = true;
            this.levelUpEnemyIndex = enemyIndex;
        }
        growEnemyExp(enemyIndex);
    }

    /**
     * Despite the name, this applies the agility table (+4..+14), while accumulateEnemyBar applies
     * the weighted table (+5..+50).
     */
    public void accumulateEnemyBarWeighted(int enemyIndex, int heroIndex)
    {
        units[enemyIndex].totalB = applyAgilityBonus(units[enemyIndex].totalB,
                                           units[enemyIndex].stage,
                                           units2[heroIndex].maxPower);
        if(units[enemyIndex].totalB >= 100)
        {
            units[enemyIndex].totalB -= 100;
            units[enemyIndex].alive   = true;
            collectLevelUps();
            enemyLevelUpPending = true;
            this.levelUpEnemyIndex = enemyIndex;
        }
        growEnemyExp(enemyIndex);
    }


    /**
     * Both lists are rebuilt from zero on every call, so the counts always match the current inert
     * and alive flags. Each array holds 10 entries, so no more than 10 heroes or enemies can be
     * flagged at once.
     */
    public void collectLevelUps()
    {
        int i;

        heroLevelUpCount = 0;
        for(i = 0; i < unitCount2; i++)
        {
            if((units2[i].unitId > 0) && (units2[i].inert))
            {
                heroLevelUpList[heroLevelUpCount] = i;
                heroLevelUpCount++;




                System.out.println("fjI" + heroLevelUpCount);
            }
        }

        animCounter = 0;
        for(i = 0; i < unitNum; i++)
        {
            if((units[i].round > 0) && (units[i].alive))
            {
                enemyLevelUpList[animCounter] = i;
                animCounter++;
            }
        }
    }

    public void processLevelUpAnimation()
    {
      // The hold is 11 ticks counting from the value left in actionCode. After it, savedMode is
      // restored.
      actionCode++;
        if(actionCode == 11)
        {
            actionCode = savedMode;
            if(actionState == 80000)
            {   // 刷新状态 (HP, MP)
                actionState = 80002;
                // Only a character level-up raises maxPower or stage. Item and skill level-ups
                // only recompute totals.
                if(animating)
                {
                    units2[heroLevelUpList[heroLevelUpCursor]].maxPower++;
                }
                recalcHeroStats(heroLevelUpList[heroLevelUpCursor]);
            }
            else if(actionState == 80001)
            {
                System.out.println("aaaaaaaaa2222");
                actionState = 80003;
                if(enemyLevelUpPending)
                {
                    units[enemyLevelUpList[enemyLevelUpCursor]].stage++;
                }
                recalcEnemyStats(enemyLevelUpList[enemyLevelUpCursor]);
            }
        }
    }

    public void advanceHeroLevelUp()
    {   // 升级动画结束后执行
        frameCounter2++;
        // The check runs once every 11 calls. Only the wait flag for the highest-priority pending
        // kind is cleared: character first, then item, then skill. This is the same order
        // drawHeroLevelUp uses to choose its label.
        if(frameCounter2 > 10)
        {
            frameCounter2 = 0;
            if(animating)
                {heroWaitFlag = false;}
            else if(battleEnded)
                {heroSkillWait = false;}
            else if(autoPlay)
                {heroSkillWaitAlt = false;}
            // The saved state is restored only once all three flags are false.
            if(!heroWaitFlag && !heroSkillWait && !heroSkillWaitAlt)
            {   // 检测等待标志 (全部为 false)
                actionState  = savedAction;
                actionState2 = savedTimer;
                // A battle that ended during the animation starts the next round from state -1.
                if(battleOver)
                {
                    battleOver = false;
                    roundNumber++;
                    actionState = -1;
                }
                units2[heroLevelUpList[heroLevelUpCursor]].canAct =
                      units2[heroLevelUpList[heroLevelUpCursor]].ghost;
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
                    animating     = false;
                    battleEnded       = false;
                    autoPlay      = false;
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
        frameCounter2++;
        if(frameCounter2 > 10)
        {
            frameCounter2 = 0;
            if(enemyLevelUpPending)
            {
                enemyWaitFlag = false;
            }
            else if(enemyStatUpPending)
            {
                enemyStatWait = false;
            }
            else if(enemySkillUpPending)
            {
                enemySkillWait = false;
            }
            // This follows the same priority and restore order as advanceHeroLevelUp: character,
            // then weapon, then skill.
            if(!enemyWaitFlag && !enemyStatWait && !enemySkillWait)
            {
                actionState  = savedAction;
                actionState2 = savedTimer;
                if(battleOver)
                {
                    battleOver = false;
                    roundNumber++;
                    actionState = -1;
                }
                units[enemyLevelUpList[enemyLevelUpCursor]].visible =
                       units[enemyLevelUpList[enemyLevelUpCursor]].hidden;
                enemyLevelUpCursor++;
                if(enemyLevelUpCursor == animCounter)
                {
                    animCounter    = 0;
                    enemyLevelUpCursor = 0;
                    enemyLevelUpPending    = false;
                    enemyStatUpPending = false;
                    enemySkillUpPending= false;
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
        if(animating)
        {
            drawTextButton(graphics, 60, "[ " +
             units2[heroLevelUpList[heroLevelUpCursor]].title + " ]等级上升");
        }
        else if(battleEnded)
        {
            drawTextButton(graphics, 60, "[ " +
             units2[heroLevelUpList[heroLevelUpCursor]].item.label + " ]等级上升");
        }
        else if(autoPlay)
        {
            drawTextButton(graphics, 60, "[ " +
             units2[heroLevelUpList[heroLevelUpCursor]].stats.name + " ]等级上升");
        }
    }

    public void drawEnemyLevelUp(Graphics graphics)
    {
        if(enemyLevelUpPending)
        {
            drawTextButton(graphics, 60, "[ " +
             units[enemyLevelUpList[enemyLevelUpCursor]].name + " ]等级上升");
        }
        else if(enemyStatUpPending)
        {
            drawTextButton(graphics, 60, "[ " +
             units[enemyLevelUpList[enemyLevelUpCursor]].item.label + " ]等级上升");
        }
        else if(enemySkillUpPending)
        {
            drawTextButton(graphics, 60, "[ " +
             units[enemyLevelUpList[enemyLevelUpCursor]].stats.name + " ]等级上升");
        }
    }

    public void updateGauges()
    {
        int  i;

        // Regeneration percentages come from the cell under each unit, so targets must be
        // refreshed before any gauge grows.
        refreshGaugeTargets();
        for(i = 0; i < unitCount2; i++)
        {
            if(units2[i].unitId  > 0)
            {
                // HP regeneration is a percentage of the maximum. With shots 200 and kills 15,
                // gold gains 30, then is capped at shots.
                units2[i].gold    = (units2[i].shots *
                           units2[i].kills / 100) +
                                    units2[i].gold;

                // 恢复最大值控制
                if(units2[i].gold > units2[i].shots)
                {
                    units2[i].gold = units2[i].shots;
                }
                // Named armor and zone 2 each add a fixed MP regeneration, capped at target. Both
                // bonuses stack when both apply.
                if(units2[i].stats.name == "天仙衣")
                {
                    units2[i].mp += 6;
                    if(units2[i].mp > units2[i].target)
                    {
                        units2[i].mp =  units2[i].target;
                    }
                }
                if((units2[i].stats.name == "炎龙袍") ||
                   (units2[i].stats.name == "炎龙铠"))
                {
                    units2[i].mp += 10;
                    if(units2[i].mp > units2[i].target)
                    {
                        units2[i].mp =  units2[i].target;
                    }
                }
                if(units2[i].zone == 2)
                {
                    units2[i].mp += 5;
                    if(units2[i].mp > units2[i].target)
                    {
                        units2[i].mp =  units2[i].target;
                    }
                }
            }
        }

        for(i = 0; i < unitNum; i++)
        {
            if(units[i].round > 0)
            {
                // Enemy HP regenerates the same way: cap * terrainRegen / 100, capped at cap.
                units[i].extra += (units[i].cap *
                                    units[i].terrainRegen / 100);
                if(units[i].extra > units[i].cap)
                {
                    units[i].extra = units[i].cap;
                }
                if(units[i].stats.name == "天仙衣")
                {
                    units[i].mode += 6;
                    if(units[i].mode > units[i].maxMp)
                    {
                        units[i].mode =  units[i].maxMp;
                    }
                }
            }
        }

        for(i = 0; i < monsterNum; i++)
        {
            if(enemies[i].unitId > 0)
            {
                // Monster level acts as HP here. It grows by unitLimit * gridSize / 100 and never
                // exceeds unitLimit.
                enemies[i].level += (enemies[i].unitLimit *
                                  enemies[i].gridSize / 100);
                if(enemies[i].level > enemies[i].unitLimit)
                {
                    enemies[i].level = enemies[i].unitLimit;
                }
            }
        }
    }


    public void refreshGaugeTargets()
    {
        int i;

        for(i = 0; i < unitCount2; i++)
        {
            if(units2[i].unitId > 0)
            {
                // Cell rows are indexed one past the unit's gridY, and every map lookup and door
                // check here uses the same +1. gridY + 1 must therefore be a valid row of cells.
                units2[i].kills =  cells[units2[i].gridY + 1][units2[i].gridX].offsetX;
            }
        }

        for(i = 0; i < unitNum; i++)
        {
            if(units[i].round > 0)
            {
                units[i].terrainRegen =
                                  cells[units[i].def + 1][units[i].atk].offsetX;
            }
        }

        for(i = 0; i < monsterNum; i++)
        {
            if(enemies[i].unitId > 0)
            {
                enemies[i].gridSize =  cells[enemies[i].startY + 1][enemies[i].startX].offsetX;
            }
        }
    }

    public void checkDoorTrigger()
    {
        int i;

        for(i = 0; i < flagCount; i++)
        {
            // Every flag is scanned, so when several match, the last one wins targetTile. Flags
            // already marked done never trigger.
            if((units2[activeUnit].gridY + 1 == flags[i].total) &&
                    (units2[activeUnit].gridX == flags[i].count) &&
                    !flags[i].done)
            {
                targetTile = i;
                actionState = 301;
                clearInput();
            }
        }
    }

    public void computeTier()
    {
        int pool = 0;

        if(difficulty == 0)
        {
            pool  = 13;
        }
        if(difficulty == 1)
        {
            pool  = 16;
        }
        if(difficulty == 2)
        {
            pool  = 22;
        }
        // With maxPower 20, bonus 6 and difficulty 0, tier is 26 / 13 = 2, the cap. A difficulty
        // outside 0..2 leaves pool at 0, and the division throws ArithmeticException.
        tier = (sprites[0].maxPower + bonus) / pool;
        if(tier > 2)
        {
            tier  = 2;
        }
    }

    public void performSummon(int kind, int index)
    {
        int pool = 0;

        itemKind  = kind;
        itemIndex = index;
        if(difficulty == 0)
        {
            pool  = 2;
        }
        if(difficulty == 1)
        {
            pool  = 2;
        }
        if(difficulty == 2)
        {
            pool  = 1;
        }
        if(itemKind == 0)
        {
            addItem(itemIndex);
        }
        if(itemKind == 1)
        {
            // One slot below capacity is kept unused. When the list is full, nothing is copied and
            // actionState -300 reports it. Kinds 3 and 4 copy without setting a scale.
            if(mageCount < capacity - 1)
            {
                renderer.copyWeapon( weaponSlots[mageCount], renderer.weapons[itemIndex]);
                // With level 7 on difficulty 0 or 1 (pool 2), scale is (6 / 2) + 1 = 4. On
                // difficulty 2, each level adds one scale.
                weaponSlots[mageCount].scale  = ((level-1) / pool) + 1;
                weaponSlots[mageCount].computeTotals();
                compactWeapons();
            }
            else
            {
                actionState = -300;
            }
        }
        if(itemKind == 2)
        {
            if(accessoryFreeSlot < capacity - 1)
            {
                copyState( accessorySlots[accessoryFreeSlot], renderer.armors[itemIndex]);
                accessorySlots[accessoryFreeSlot].scale  = ((level-1) / pool) + 1;
                accessorySlots[accessoryFreeSlot].computeTotals();
                compactAccessories();
            }
            else
            {
                actionState = -300;
            }
        }

        if(itemKind == 3)
        {
            if(accessorySellCount < capacity - 1)
            {
                copyParticleState(equipA[accessorySellCount], renderer.helmets[itemIndex]);
                compactArmors();
            }
            else
            {
                actionState = -300;
            }
        }
        if(itemKind == 4)
        {
            if(helmetFreeSlot < capacity - 1)
            {
                copyParticleState(equipB[helmetFreeSlot], renderer.accessories[itemIndex]);
                compactHelmets();
            }
            else
            {
                actionState = -300;
            }
        }
    }

    public void randomSummon()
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
            if(mageCount < capacity - 1)
            {
                renderer.copyWeapon( weaponSlots[mageCount], renderer.weapons[itemIndex]);
                // randomSummon scales by divisor, while performSummon scales by the difficulty
                // pool. With level 7 and divisor 3, scale is (6 / 3) + 1 = 3.
                weaponSlots[mageCount].scale  = ((level-1) / divisor) + 1;
                weaponSlots[mageCount].computeTotals();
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

            if(accessoryFreeSlot < capacity - 1)
            {
                copyState( accessorySlots[accessoryFreeSlot], renderer.armors[itemIndex]);
                accessorySlots[accessoryFreeSlot].scale  = ((level-1) / divisor) + 1;
                accessorySlots[accessoryFreeSlot].computeTotals();
                compactAccessories();
            }
            else
            {
                actionState = -300;
            }
        }
        if(itemKind == 3)
        {
            itemIndex = Math.abs(random.nextInt() % 2) + (2 * tier) + 10;

            if(accessorySellCount < capacity - 1)
            {
                copyParticleState(equipA[accessorySellCount], renderer.helmets[itemIndex]);
                compactArmors();
            }
            else
            {
                actionState = -300;
            }
        }
        if(itemKind == 4)
        {
            itemIndex = Math.abs(random.nextInt() % 3) + (3 * tier) + 15;

            if(helmetFreeSlot < capacity - 1)
            {
                copyParticleState(equipB[helmetFreeSlot], renderer.accessories[itemIndex]);
                compactHelmets();
            }
            else
            {
                actionState = -300;
            }
        }
        System.out.println("ssss" +actionState );
    }

    public void drawNameBox(Graphics graphics)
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
}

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
	int statusX = 0, cancelPressed = 0;
	int itemX = 0, itemY = 0;
	Image frameImageA, mboxImage, cursorImage, xinreliImage, footerImage;
	Image xiaokuangImage, bottomImage, logoImage2, gaugeImage, arrowImage,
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
			bannerImage2, dashMask, critMask, resistImage, bannerImage,
			healImage, iconImage, lightningImage, poisonImage1, poisonImage2,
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
	DataInputStream dataInput;
	Animation[][] tiles;
	int tileColumns;
	int tileRows;
	String introText = null;
	String message = null;
	int menuIndex = 0;
	int menuOffset = 0;
	int selectIndex = 0;
	int selectOffset = 0;
	int storyPage = 0;
	int storyLine = 0;
	int storyOffset = 0;
	int scrollX = 0;
	int scrollY = 0;
	int frameCount = 0;
	int delayCount = 0;
	int keyCode = 0;
	int keyState = 0;
	int timer = 0;
	int leftPressed = 0;
	int selectFlag = 0;
	int actionMode = 0;
	int softLeftFlag = 0;
	int emptySlots = 0;
	int exitFlag2 = 0;
	int shiftX = 0;
	int shiftY = 0;
	int digit6Flag = 0;
	int speed = 1;
	int menuItemCount = 6;
	int soundIndex = 0;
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
	int attackPower2 = 0;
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
	byte[] terrainBytes = new byte[150];
	byte[] frontierCols = new byte[150];
	byte[] nextRows = new byte[150];
	byte[] mapData = new byte[150];
	byte[] flagBytes = new byte[15];
	byte[] bufferRows = new byte[15];
	byte[] bufferCols = new byte[15];
	byte[] terrainFlags = new byte[15];
	int[] hitTargets = new int[10];
	int[] comboSlots = new int[10];
	int[] deadHeroes = new int[5];
	byte[] chars = new byte[100];
	byte[] offsetY = new byte[35];
	byte[] attackOffsetX = new byte[35];
	byte[] attackOffsetY = new byte[35];
	byte[] animOffsetX = new byte[35];
	byte[] animOffsetY = new byte[35];
	int[] damageDealt = new int[20];
	int[] bonusHeal = new int[20];
	int[] statusDamage = new int[20];
	int[] comboDamage = new int[20];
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

	int battleTurn = 0;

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
	int selectedSkill = 0;
	int directionCount = 4;
	int directionIndex = 0;
	int selectedUnit = -1;
	int unitAction = 0;
	/**
	 * 0 means yes and 1 means no in every confirm dialog.
	 */
	int confirmChoice = 0;
	int frameCounter2 = 0;
	int fadeStep = 0;
	int actionState2 = 0;
	int shakeY = 0;
	int shakeTimer = 0;
	int flashTimer = 0;
	/**
	 * Characters per text line, used together with lineHeight2 for wrapping.
	 */
	int lineChars = 33;
	int selectedItem = -1;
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
	int popupTimer = 0;
	int messageTimer = 0;
	int gameState = 0;
	int messageY = 0;
	int battleState = 0;
	int hpBarWidth = 80;
	int mpBarWidth = 80;
	int expBarWidth = 80;
	int statusBarHeight = 35;
	int statusPage = 0;
	int countdownFrames = 0;
	int statusOffset = 0;
	int statusTimer = 0;
	int statusFlag = 0;
	int statusMode = 0;
	boolean hasCounter = false;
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
	boolean drawing = true;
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

	int lureCol = 0;
	int lureRow = 0;
	int turnTimeMax = 20;
	/**
	 * Size of weaponSlots, accessorySlots, equipA and equipB. Changing it resizes all four.
	 * Size of each inventory category. Buying and unequipping stop at capacity - 1 held items.
	 */
	int capacity = 21;
	String lastMessage = null;
	String playerName = "";
	String terrainName = "";
	int terrainDefense = 0;
	int terrainEvade = 0;
	/**
	 * Step number of the stage script advanced in actionState 501.
	 */
	int experience = 0;
	int randomRoll = 0;
	int damage = 0;
	boolean lureActive = false;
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
	int moveFlag = 0;
	int blinkTick = 0;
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
                    updateFlash();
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
                updateFlash();
                selectMenuEntry(0, 4, 0);
                handleListSelect(1000, 1, 1, 4, itemBoxWidth);
            }
            else if (dialogCode == 11)
            {
                updateFlash();
                selectMenuEntry(0, 4, 1);
                handleListSelect(11, 2, 1, 4, mageCount);
            }
            else if (dialogCode == 12)
            {
                updateFlash();
                selectMenuEntry(0, 4, 2);
                handleListSelect(1002, 1, 1, 4, mageCount);
            }
            else if (dialogCode == 20)
            {
                updateFlash();
                selectMenuEntry(0, 4, 0);
                handleListSelect(1000, 1, 1, 4, itemBoxHeight);
            }
            else if (dialogCode == 21)
            {
                updateFlash();
                selectMenuEntry(0, 4, 1);
                handleListSelect(21, 2, 1, 4, accessoryFreeSlot);
            }
            else if (dialogCode == 22)
            {
                updateFlash();
                selectMenuEntry(0, 4, 2);
                handleListSelect(1002, 1, 1, 4, accessoryFreeSlot);
            }
            else if (dialogCode == 30)
            {
                updateFlash();
                selectMenuEntry(0, 4, 0);
                handleListSelect(1000, 1, 1, 4, charCount);
            }
            else if (dialogCode == 31)
            {
                updateFlash();
                selectMenuEntry(0, 4, 1);
                handleListSelect(31, 2, 1, 4, accessorySellCount);
            }
            else if (dialogCode == 32)
            {
                updateFlash();
                selectMenuEntry(0, 4, 2);
                handleListSelect(1002, 1, 1, 4, accessorySellCount);
            }
            else if (dialogCode == 40)
            {
                updateFlash();
                selectMenuEntry(0, 4, 0);
                handleListSelect(1000, 1, 1, 4, gridPadding);
            }
            else if (dialogCode == 41)
            {
                updateFlash();
                selectMenuEntry(0, 4, 1);
                handleListSelect(41, 2, 1, 4, helmetFreeSlot);
            }
            else if (dialogCode == 42)
            {
                updateFlash();
                selectMenuEntry(0, 4, 2);
                handleListSelect(1002, 1, 1, 4, helmetFreeSlot);
            }
            else if (dialogCode == 50)
            {
                updateFlash();
                selectMenuEntry(0, 4, 0);
                handleListSelect(1000, 1, 1, 4, ifCount);
            }
            else if (dialogCode == 51)
            {
                updateFlash();
                selectMenuEntry(0, 4, 1);
                handleListSelect(51, 2, 1, 4, bagCount);
            }
            else if (dialogCode == 52)
            {
                updateFlash();
                selectMenuEntry(0, 4, 2);
                handleListSelect(1002, 1, 1, 4, bagCount);
            }
            else if (dialogCode == 60)
            {
                if (dirtyFlag)
                {
                    updateFlash();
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
                    updateFlash();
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
                    updateFlash();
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
                    updateFlash();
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
                    updateFlash();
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
                        updateWeaponUsable(idx, sprites[detailIndex].zone, sprites[detailIndex].unitId);
                    }

                    for (int idx = 0; ((idx < capacity) && (accessorySlots[idx].name != "未装备")); idx++)
                    {
                        updateArmorUsable(idx, sprites[detailIndex].zone, sprites[detailIndex].unitId);
                    }

                    for (int idx = 0; ((idx < capacity) && (equipA[idx].name != "未装备")); idx++)
                    {
                        updateAccessoryUsable(idx, sprites[detailIndex].zone, sprites[detailIndex].unitId);
                    }

                    for (int idx = 0; ((idx < capacity) && (equipB[idx].name != "未装备")); idx++)
                    {
                        updateCharmUsable(idx, sprites[detailIndex].zone, sprites[detailIndex].unitId);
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
                    updateFlash();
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

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//游戏界面类
public class BattleCanvas extends Canvas  {
	
	int screenWidth = 240;
	int screenHeight = 320;
	public static final int DEFAULT_SPEED = 3;
	
	/**
	 * 用于控制游戏状态的一个整型变量
	 */
	protected int gameState2 = 0;

	/**
	 * 动画帧计数器，用于控制渐变动画的进度
	 */
	protected int animFrame2 = 0;
	protected int menuState = 6;
	UiScreen renderer;
	
	//文本框中各行的字符串
	String[] textLines = new String[80];
	/**
	 * 当前行
	 */
	String currentLine = null;

	/**
	 * 文本的总行数
	 */
	int cursorIndex = 0;

	/**
	 * 滚动时行的偏移
	 */
	int scrollOffset = 0;
	//一次滚动多少行
	int scrollStep = 6;
	Image frameImageA;
	Image frameImageB;
	Image cursorImage5;
	Image iconImage;
	Image frameImage;
	Image borderImage;
	int actionCount = 0;
	int selectedIndex = 0;
	int pageTimer = 0;
	int phase2 = 1;
	int count = 0;
	int animStep = 0;

	protected boolean isKeyHeld = false;
	protected boolean exitRequested = false;
	protected boolean exitFlag = false;
	protected boolean paused = false;
	Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * 字体高度，用作行高
	 */
	int lineHeight = font.getHeight();
	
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
	int attackUnitIndex = -1;
	int attackEffectIndex = -1;
	int attackBuildingIndex = -1;
	
	int monsterCount = 0;
	int unitCount2 = 0;
	int hoverKind = 0;
	int attackPower2 = 0;
	int pendingAction = -1;
	int pageIndex3 = 0;
	int[] enemyIds = new int[30];
	byte[] mapData = new byte[150];
	int turnCounter = 0;
	int[] eventQueue = new int[20];
	int stageId = 1;
	int level = 1;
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

	Button[] items = null;
	Button[] items2 = null;
	ItemData[] weaponSlots = null;
	Gear[] accessorySlots = null;
	Skill[] equipA = null;
	Skill[] equipB = null;
	int battleTurn = 0;
	int enemyCount = 0;
	int actionCode = 0;
	int attackPower = 0;
	int defensePower = 0;
	int effectHeroIndex = 0;
	int counterFlag = 0;
	int deadCount = 0;
	int deadHeroCount = 0;
	int animFrame = 0;
	int cursorX3 = 0;
	int cursorY = 0;
	int critCount = 0;
	int dodgeCount = 0;
	int tickCount;
	int menuIndex2 = 1;
	int rewardBonus = 0;
	int frameIndex = -1;
		
	int blinkTick2 = 0;
	int confirmChoice = 0;
	int frameCounter2 = 0;
	int scrollTimer = 0;
	int actionState2 = 0;
	int god = 0;
	int animLoops = 0;
	int activeItemIndex = 0;
	int mageCount = 0;
	int accessoryFreeSlot = 0;
	int accessorySellCount = 0;
	int helmetFreeSlot = 0;
	int NUM_USEITEM = 2;
	int slotWidth = 0;
	int slotDepth = 0;
	int charCount = 0;
	int gridPadding = 0;
	int ifCount = 0;
	int idleCount = 0;
	int keyCode = 0;
	int idleTimer = 0;
	boolean canAttack = false;
	boolean showTitle = false;
	boolean busy = false;
	boolean doneFlag = false;
	boolean allDone = false;
	boolean hasKills = false;
	boolean attackPending = false;
	boolean battleOver2 = false;
	boolean isHealing = false;
	boolean isFighting = false;
	boolean forceEnd = false;

	boolean musicOn = true;
	boolean drawing = true;
	boolean hasExtra = false;
	int animCounter = 0;
	int eventCounter = 0;
	int roundNumber = 1;
	int pageNumber = 1;
	int focusIndex = 0;
	int gold2 = 1000;
	int baseAmount = 5000;
	int equipCapacity = 21;
	int experience = 0;
	int extraCounter = 0;
	boolean extraFlag = false ;
	int lives = 3;
	int cash = 0;
	Hero[] units2;

	public void initItemTable(){
		// All 20 slots get a default Button first so that entries 12 to 19 are non-null for the
		// loop below. items must already hold at least 20 elements.
		for(int i = 0;i < 20;i++){
			items[i] = new Button();
		}
		items[0] = new Button("小还丹", "生命", 80, 0, 1, 300, 5);
		items[1] = new Button("还灵水", "法力", 50, 1, 1, 600, 2);
		items[2] = new Button("金创药", "生命", 200, 0, 1, 1000, 0);
		items[3] = new Button("还魂水", "法力", 140, 1, 1, 2000, 0);
		items[4] = new Button("大还丹", "生命", 560, 0, 1, 3500, 0);
		items[5] = new Button("天仙露", "法力", 400, 1, 1, 7000, 0);
		//素质道具系列
		
		items[8] = new Button("破坏石", "精炼", 1, 2, 0, 6000, 0);
		items[7] = new Button("坚固石", "精炼", 1, 3, 0, 6000, 0);
		items[6] = new Button("武力果", "武力", 1, 4, 1, 8000, 0);
		items[9] = new Button("智力果", "智力", 1, 5, 1, 8000, 0);
		items[10] = new Button("统帅果", "统帅", 1, 6, 1, 8000, 0);
		items[11] = new Button("经验果", "等级", 1, 7, 1, 10000, 0);
		ifCount = 1;
		// selected records each entry's own array index. Entries 6 to 8 are filled out of line
		// order, and initBag picks entries by index.
		for(int i = 0;i < 20;i++){
			items[i].selected = i;
		}
	}
	public void initBag(){
		for(int i = 0;i < 20;i++){
			items2[i] = null;
		}
		for(int i = 0;i < 20;i++){
			items2[i] = new Button();
		}
		// Bag entries are the same Button objects as the catalog entries, so counts written to
		// width are also seen through items. The starting bag is item 0 ×5, item 1 ×3 and item 11
		// ×1.
		items2[0] = items[0];
		items2[0].width = 5;
		
		items2[1] = items[1];
		items2[1].width = 3;
		
		items2[2] = items[11];
		items2[2].width = 1;
	}
	public void compactBag(){
		int item2Temp =  -1;
		// The first slot with width 0 is the gap. Later entries are shifted left one place until
		// an empty one has been moved in, which closes that one gap.
		for(int i = 0;i < 20;i++){
			if(items2[i].width == 0){
				item2Temp = i;
				break;
			}
		}
		
		if(item2Temp >= 0){
			for(int i = item2Temp;i < 19;i++){
				items2[i] = items2[i+1];
				if(items2[i].width == 0){
					break;
				}
			}
		}
		// NUM_USEITEM becomes the index of the first empty slot, which is the number of entries in
		// front of it.
		for(int i = 0;i < 20;i++){
			if(items2[i].width == 0){
				NUM_USEITEM = i;
				break;
			}else if(items2[i].width > 0){
				if(i == 49){
					NUM_USEITEM = 20;
				}
			}
		}
	}
	public void addItem(int itemNo){
		int bag_index = -1;
		for (int i=0; i<NUM_USEITEM; ++i) {
			// Entries are matched by label reference, not by string content. A match only raises
			// the stack count held in width.
			if (items2[i].label == items[itemNo].label) {
				items2[i].width++;
				bag_index = i;
				break;
			}
		}
		// A new entry goes in at NUM_USEITEM, which must be below 20, the bag size.
		if (bag_index < 0) {
			items2[NUM_USEITEM] = items[itemNo];
			items2[NUM_USEITEM++].width = 1;
		}
	}
	//道具效果
	public void applyItemEffect(){
		// The item only works when the Manhattan distance between units2[enemyIds[0]] and the
		// active unit is at most the item's height. For example, offsets of 2 and 1 need a height
		// of 3 or more. Out of range, nothing changes and actionState keeps its value.
		if (Math.abs(units2[enemyIds[0]].gridX - units2[activeUnit].gridX)
				+ Math.abs(units2[enemyIds[0]].gridY - units2[activeUnit].gridY) <= items2[activeItemIndex].height) {
			// row selects the effect and col its amount. Rows 0 and 1 add col and cap the result
			// at shots and target respectively. The other rows add one to a single field.
			if(items2[activeItemIndex].row == 0){
				units2[enemyIds[0]].gold += items2[activeItemIndex].col;
				if(units2[enemyIds[0]].gold >= units2[enemyIds[0]].shots){
					units2[enemyIds[0]].gold = units2[enemyIds[0]].shots;
				}
				actionState = 402;
			}
			if(items2[activeItemIndex].row == 1){
				units2[enemyIds[0]].power += items2[activeItemIndex].col;
				if(units2[enemyIds[0]].power >= units2[enemyIds[0]].target){
					units2[enemyIds[0]].power = units2[enemyIds[0]].target;
				}
				actionState = 402;
			}
			if(items2[activeItemIndex].row == 2){
				units2[enemyIds[0]].item.level++;
				actionState = 403;
			}
			if(items2[activeItemIndex].row == 3){
				units2[enemyIds[0]].stats.count++;
				actionState = 404;
			}
			if(items2[activeItemIndex].row == 4){
				units2[enemyIds[0]].columns++;
				actionState = 405;
			}
			if(items2[activeItemIndex].row == 5){
				units2[enemyIds[0]].col++;
				actionState = 406;
			}
			if(items2[activeItemIndex].row == 6){
				units2[enemyIds[0]].row++;
				actionState = 407;
			}
			if(items2[activeItemIndex].row == 7){
				units2[enemyIds[0]].maxPower++;
				recalcHeroStats(enemyIds[0]);
				actionState = 408;
			}
		}
	}
	//重置基本装备表／武器	
	public void resetWeapons(){
		for(int i = 0;i < equipCapacity;i++){
			weaponSlots[i] = null;
		}
		for(int i = 0;i < equipCapacity;i++){
			if(weaponSlots[i] == null){
				weaponSlots[i] = new ItemData();
			}
		}
		for(int i = 0;i < equipCapacity;i++){
			// Labels are compared by reference against the literal "未装备", so a free slot must hold
			// that same literal. mageCount ends as the index of the first free slot, or
			// equipCapacity when all slots are filled.
			if(weaponSlots[i].label == "未装备"){
				mageCount = i;
				break;
			}else{
				if(weaponSlots[i].label != "未装备"){
					if(i == equipCapacity-1){
						mageCount = equipCapacity;
					}
				}
			}
		}
	}
	public void compactWeapons(){
		int item2Temp =  -1;
		for(int i = 0;i < equipCapacity;i++){
			if(weaponSlots[i].label == "未装备"){
				item2Temp = i;
				break;
			}
		}
		
		// Starting at the first free slot, each slot and its successor are passed to
		// renderer.siftWeapon. The walk stops once slot i reads as free after the call.
		if(item2Temp >= 0){
			for(int i = item2Temp;i < equipCapacity-1;i++){
				renderer.siftWeapon(weaponSlots[i],weaponSlots[i+1]);
				if(weaponSlots[i].label == "未装备"){
					break;
				}
			}
		}
		for(int i = 0;i < equipCapacity;i++){
			if(weaponSlots[i].label == "未装备"){
				mageCount = i;
				break;
			}else if(weaponSlots[i].label != "未装备"){
				if(i == equipCapacity-1){
					mageCount = equipCapacity;
				}
			}
		}
	}
	//饰品
	public void resetAccessories(){
		for(int i = 0;i < equipCapacity;i++){
			accessorySlots[i] = null;
		}
		for(int i = 0;i < equipCapacity;i++){
			if(accessorySlots[i] == null){
				accessorySlots[i] = new Gear();
			}
		}
		// accessoryFreeSlot keeps its previous value when no slot is free.
		for(int i = 0;i < equipCapacity;i++){
			if(accessorySlots[i].name == "未装备"){
				accessoryFreeSlot = i;
				break;
			}
		}
	}
	public void compactAccessories(){
		int item2Temp =  -1;
		for(int i = 0;i < equipCapacity;i++){
			if(accessorySlots[i].name == "未装备"){
				item2Temp = i;
				break;
			}
		}
		
		if(item2Temp >= 0){
			for(int i = item2Temp;i < equipCapacity-1;i++){
				copyState(accessorySlots[i],accessorySlots[i+1]);
				if(accessorySlots[i].name == "未装备"){
					break;
				}
			}
		}
		for(int i = 0;i < equipCapacity;i++){
			if(accessorySlots[i].name == "未装备"){
				accessoryFreeSlot = i;
				break;
			}
		}
	}
	//重置基本装备表／护甲
	public void resetArmors(){
		for(int i = 0;i < equipCapacity;i++){
			equipA[i] = null;
		}
		for(int i = 0;i < equipCapacity;i++){
			if(equipA[i] == null){
				equipA[i] = new Skill();
			}
		}
		for(int i = 0;i < equipCapacity;i++){
			if(equipA[i].name == "未装备"){
				accessorySellCount = i;
				break;
			}
		}
	}
	public void compactArmors(){
		int item2Temp =  -1;
		for(int i = 0;i < equipCapacity;i++){
			if(equipA[i].name == "未装备"){
				item2Temp = i;
				break;
			}
		}
		
		if(item2Temp >= 0){
			for(int i = item2Temp;i < equipCapacity-1;i++){
				copyParticleState(equipA[i],equipA[i+1]);
				if(equipA[i].name == "未装备"){
					break;
				}
			}
		}
		for(int i = 0;i < equipCapacity;i++){
			if(equipA[i].name == "未装备"){
				accessorySellCount = i;
				break;
			}
		}
	}
	//重置基本装备表／头盔
	public void resetHelmets(){
		for(int i = 0;i < equipCapacity;i++){
			equipB[i] = null;
		}
		for(int i = 0;i < equipCapacity;i++){
			if(equipB[i] == null){
				equipB[i] = new Skill();
			}
		}
		
		for(int i = 0;i < equipCapacity;i++){
			if(equipB[i].name == "未装备"){
				helmetFreeSlot = i;
				break;
			}
		}
	}
	public void compactHelmets(){
		int item2Temp =  -1;
		for(int i = 0;i < equipCapacity;i++){
			if(equipB[i].name == "未装备"){
				item2Temp = i;
				break;
			}
		}
		
		if(item2Temp >= 0){
			for(int i = item2Temp;i < equipCapacity-1;i++){
				copyParticleState(equipB[i],equipB[i+1]);
				if(equipB[i].name == "未装备"){
					break;
				}
			}
		}
		for(int i = 0;i < equipCapacity;i++){
			if(equipB[i].name == "未装备"){
				helmetFreeSlot = i;
				break;
			}
		}
	}
	//按等级计算的数值，每8级递增一档
	public void updateSlotSizes(){
		// The values grow in tiers of 8 levels: tier = (level-1)/8 + 1. Levels 1 to 8 give tier 1
		// (slotWidth 6), and level 9 gives tier 2 (slotWidth 12).
		slotWidth = 6 *((level-1)/8+1);
		slotDepth = 2 *((level-1)/8+1);
		charCount = 2 *((level-1)/8+1);
		gridPadding = 3 *((level-1)/8+1);
		ifCount = 2 *((level-1)/8+1);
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
		if ((scrollOffset + scrollStep) < cursorIndex) {
			return true;
		}
		return false;
	}

	//绘制字符串
	public void drawTextLines(Graphics g, int x, int y) {
		int start = scrollOffset;
		// The last page is cut at cursorIndex so only filled lines are drawn. Rows are lineHeight
		// + 1 pixels apart.
		int end = (scrollOffset + scrollStep) >= cursorIndex ? cursorIndex
				: (scrollOffset + scrollStep);
		// 控制画图的范围
		g.setClip(0, 0, screenWidth, screenHeight);
		
		// 从偏移开始直到一页的行数为止
		for (int i = start; i < end; i++) {
			currentLine = textLines[i];
			g.drawString(currentLine, x, y + (i - start) * (lineHeight + 1), Graphics.TOP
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
		// cursorIndex holds the line count. For example, text whose last character lands on line
		// index 2 gives 3.
		cursorIndex = line + 1;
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

		int[] x_points = { x1, x2, x2, x1 };
		int[] y_points = { y1, y1, y2, y2 };

	}

	
	public void drawSquare(Graphics g, int x, int y, int hp_temp) {
		// Negative values draw nothing. Other values are clamped to 3 and turned into a half-size
		// of (hp_temp+1)*4, which gives squares 8, 16, 24 or 32 pixels wide centred on x, y.
		if (hp_temp < 0) {
			return;
		}
		if (hp_temp > 3)
			hp_temp = 3;

		hp_temp = (hp_temp + 1) * 4;

		g.fillRect(x - hp_temp, y - hp_temp, hp_temp * 2, hp_temp * 2);
		
	}

	//描边文字
	public void drawOutlinedText(Graphics g, String str, int x, int y, int outline_color, int text_color) {
		// 当输入 999 时，水平居中
		if (x == 999) {
			// 999 is a sentinel for horizontal centring, so it cannot be used as a real x.
			x = (screenWidth - font.stringWidth(str)) / 2;
		}
		// 控制画图的范围
		g.setClip(0, 0, screenWidth, screenHeight);

		// The outline is four copies, each shifted one pixel in a different direction. The text is
		// drawn last so it sits on top.
		g.setColor(outline_color);
		g.drawString(str, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(str, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(str, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(str, x, y + 1, Graphics.TOP | Graphics.LEFT);

		g.setColor(text_color);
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
	public void drawScene(Graphics g) {

		// 控制画图的范围
		g.setClip(0, 0, screenWidth, screenHeight);

		g.setColor(0x000000);
		// When menuState is 6, gameState2 3 plays the wipe as a fade-out (0) and gameState2 1 as a
		// fade-in (1). gameState2 2 shows the centred loading text on black.
		if (gameState2 == 3) {
			if (menuState == 0) {
					
			} else if (menuState == 1) {
					
			} else if (menuState == 2) {
					
			} else if (menuState == 3) {
					
			} else if (menuState == 4) {
					
			} else if (menuState == 5) {
					
			} else if (menuState == 6) {
				// 渐变动画
				drawWipe(g, 0);

			} else if (menuState == 7) {
					
			}
		} else if (gameState2 == 2) {

			g.fillRect(0, 0, screenWidth, screenHeight);
			// 画游戏加载的字符
			String str = "载入中.....";
			drawOutlinedText(g, str, (screenWidth - font
					.stringWidth(str)) / 2, (screenHeight - 15) / 2,
					38655, 15198183);

		} else if (gameState2 == 1) {
			if (menuState == 0) {
					
			} else if (menuState == 1) {
					
			} else if (menuState == 2) {
					
			} else if (menuState == 3) {
					
			} else if (menuState == 4) {
					
			} else if (menuState == 5) {
					
			} else if (menuState == 6) {
				// 渐变动画
				drawWipe(g, 1);
					
			} else if (menuState == 7) {
					
			}
		}
	}
	//竖条纹渐变：0 为渐出，1 为渐入
	public void drawWipe(Graphics g, int y) {
		int[] start = new int[8];
		int[] r = new int[8];
		int[] gr = new int[8];
		int[] b = new int[8];
		int[] c = new int[8];
		// There are eight strips of screenWidth / 8 pixels each, so a width of 240 gives 30.
		int dh = screenWidth / 8;
		g.setClip(0, 0, screenWidth, screenHeight);
		if (y == 0) {
			// 每一条的起始延迟
			for (int i = 0; i < 8; i++) {
				start[i] = i * 2;
			}

			for (int j = 0; j < 8; j++) {
				// 每条由白变黑、由窄变宽

				if (animFrame2 - start[j] > 0) {
					// 245 / 11 is integer 22. A strip t = animFrame2 - 2j frames past its start is
					// grey 255 - 12t and t pixels wide for t from 1 to 21 (at t = 21: colour 3,
					// width 21). After that it is black at the full width dh. Strip 7 starts at
					// frame 14 and is solid from frame 36.
					if ((animFrame2 - start[j]) < 245 / 11) {
						r[j] = 255
								- (animFrame2 - start[j]) * 12;
						gr[j] = 255
								- (animFrame2 - start[j]) * 12;
						b[j] = (255 - (animFrame2 - start[j]) * 12);
						c[j] = animFrame2 - start[j];
					} else if ((animFrame2 - start[j]) >= 245 / 11) {
						r[j] = 0;
						gr[j] = 0;
						b[j] = 0;
						c[j] = dh;
					}
					g.setColor(r[j], gr[j], b[j]);

					g.fillRect(dh * j, 0, c[j], screenHeight);
				}
			}

		} else if (y == 1) {
			// 每一条的起始延迟
			for (int i = 0; i < 8; i++) {
				start[i] = i * 2;
			}

			// Progress runs backwards from 32. Strip j is drawn only while 32 - animFrame2 - 2j >
			// 0, so higher strips vanish first as animFrame2 grows, and strip 0 is gone from frame
			// 32.
			for (int j = 0; j < 8; j++) {
				// 与上面相反的进度

				if (32 - animFrame2 - start[j] > 0) {
					if (32 - animFrame2 - start[j] < 245 / 11) {
						r[j] = 255
								- (32 - animFrame2 - start[j]) * 12;
						gr[j] = 255
								- (32 - animFrame2 - start[j]) * 12;
						b[j] = (255 - (32 - animFrame2 - start[j]) * 12);
						c[j] = (32 - animFrame2 - start[j]);
					} else if ((32 - animFrame2 - start[j]) >= 245 / 11) {
						r[j] = 0;
						gr[j] = 0;
						b[j] = 0;
						c[j] = dh;
					}
					g.setColor(r[j], gr[j], b[j]);

					g.fillRect(dh * j, 0, c[j], screenHeight);
				}
			}
		}
	}

	//重置游戏
	public void resetState() { 	
		lives = 3;
		extraFlag = false;
		heroWaitFlag = false;
		enemyWaitFlag = false;
		heroSkillWait = false;
		heroSkillWaitAlt = false;
		enemyStatWait = false;
		enemySkillWait = false;
		animating = false;
		enemyLevelUpPending = false;
		battleEnded = false;
		autoPlay = false;
		enemyStatUpPending = false;
		enemySkillUpPending = false;
	    gold2 = 1000;
		forceEnd = false;
		
		isKeyHeld = false;
		exitRequested = false;
		// After a reset the game starts paused.
		paused = true;
		exitFlag = false;

		canAttack = false;
		showTitle = false;
		busy = false;
		doneFlag = false;
		// phase2 must be non-zero. With phase2 at 1, count starts at 200.
		count = 200 / phase2;
		pageTimer = 0;
		
		actionState = 0;
		cameraX = 0;
		cameraY = 0;
		cursorCol = 0;
		cursorRow = 0;
		damageShown = 0;
		healShown = 0;
		skillShown = 0;
		backCount = 0;
		cursorX = 0;
		cursorY2 = 0;
		menuCursor = 0;
		shopCursor = 0;
		tradeCursor = 0;
		tileSize = 22;
		slotHeight = 22;
		activeUnit = -1;
		activeHero = -1;
		activeEnemy = -1;
		attackUnitIndex = -1;
		attackEffectIndex = -1; 
		attackBuildingIndex = -1;
		
		hoverKind = 0;
		pendingAction = -1;
		
		battleTurn = 0;
		enemyCount = 0;
		actionCode = 0; 
		animFrame = 0;
		attackPower = 0;
		defensePower = 0;
		effectHeroIndex = 0;
		cursorX3 = 0;	
		cursorY = 0;
		critCount = 0;
		dodgeCount = 0;	
		rewardBonus = 0;
		menuIndex2 = 1;
		allDone = false;
		hasKills = false;
		attackPending = false;

		frameIndex = -1;
	
		blinkTick2 = 0;
		deadHeroCount = 0;
		deadCount = 0;
		confirmChoice = 0;
		frameCounter2 = 0;
		scrollTimer = 0;
		actionState2 = 0;
		battleOver2 = false;
		god = 0;
		animLoops = 0;
		keyCode = 0;
		idleTimer = 0;
		isHealing = false;
		isFighting = false;
		
		stageId = 1;
		level = 1;
		musicOn = true;
		experience = 0;
		roundNumber = 1;
		pageNumber = 1;
		unitCount2 = 1;
		drawing = true;	
		counterFlag = 0;
		// The equipment tables are rebuilt first. initItemTable must run before initBag, which
		// takes catalog entries, and compactBag runs last so NUM_USEITEM matches the new bag.
		resetWeapons();
		resetAccessories();
		resetArmors();
		resetHelmets();
		initItemTable();
		initBag();
		compactBag();
		hasExtra = false;

		cash = 0;

		
	}
	
	/**
	 * The first clip shows the top 55 rows of the image, which are drawn only once animStep passes
	 * 10. The second clip reveals a 40-row band below those rows, animStep * 10 pixels wide, for
	 * example 50 pixels at step 5.
	 */
	protected void drawLogo(Graphics g) {

		// 第一次设置裁剪区域：图片上部
		g.setClip(0, (screenHeight - frameImageA.getHeight()) / 2,
				screenWidth, 55);

		if (animStep > 10) {
			g.drawImage(frameImageA, (screenWidth - frameImageA.getWidth()) / 2,(screenHeight - frameImageA.getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT);

		}
		// 第二次设置裁剪区域：宽度随 animStep 增长
		g.setClip((screenWidth - frameImageA.getWidth()) / 2,
				(screenHeight - frameImageA.getHeight()) / 2 + 55,
				animStep * 10, 40);
		g.drawImage(frameImageA, (screenWidth - frameImageA.getWidth()) / 2,
				(screenHeight - frameImageA.getHeight()) / 2, Graphics.TOP
						| Graphics.LEFT);

	}
	protected void drawSplash(Graphics g) {
		g.drawImage(frameImageB, (screenWidth - frameImageB.getWidth()) / 2,
				(screenHeight - frameImageB.getHeight()) / 2, Graphics.TOP
						| Graphics.LEFT);
	}


}

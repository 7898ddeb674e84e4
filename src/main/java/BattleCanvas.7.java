import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that paints one of six scenes from the shared state fields. Every branch
 * reads the fields in place, so the arrays and indexes a state uses must be set before that
 * state's code is assigned.
 */
public class BattleCanvas extends Canvas {
  /**
   * Default layout size of 240x320. All centring below is computed from these two fields, for
   * example (240 - 160) / 2 = 40 for the 160-wide panels.
   */
  int screenWidth = 240;
  int screenHeight = 320;
  public static final int DEFAULT_SPEED = 3;
  UiScreen renderer;
  Image[] bossImages = new Image[7];
  Image background;
  Image cursorImage3;
  Image overlayImage;
  int selectedIndex = 0;
  int gameState = 1;
  int animStep = 0;
  protected boolean isKeyHeld = false;
  protected boolean exitRequested = false;
  /**
   * Proportional, bold, small font (FACE_PROPORTIONAL=32, STYLE_BOLD=1, SIZE_SMALL=8). Centred
   * text is measured with this font, so it lines up only while the Graphics is also drawing with
   * it.
   */
  Font font = Font.getFont(32, 1, 8);
  int actionState = 0;
  int cameraY = 0;
  int cursorCol = 0;
  int cursorRow = 0;
  int backCount = 0;
  /**
   * Map cell size in pixels. The status-panel placement multiplies cursorRow by it.
   */
  int tileSize = 22;
  /**
   * -1 means no selection. Panels guarded by ">= 0" are skipped at -1, but several battle states
   * index units2, units and enemies with these fields unguarded.
   */
  int activeUnit = -1;
  int activeHero = -1;
  int activeEnemy = -1;
  int monsterCount = 0;
  int unitCount2 = 0;
  int lineHeight2 = lineHeightBase + 1;
  byte[] flagBytes = new byte[15];
  int[] comboSlots = new int[10];
  Button[] items = null;
  Button[] items2 = null;
  Setting[] effectSprites = null;
  Setting[] bossTypes = null;
  ItemData[] weaponSlots = null;
  Gear[] accessorySlots = null;
  Skill[] equipA = null;
  Skill[] equipB = null;
  int cellIndex = 0;
  int attackPower = 0;
  int deadCount = 0;
  int cursorX3 = 0;
  int cursorY = 0;
  int targetIndex;
  int stepCount;
  int menuIndex2 = 1;
  /**
   * Starts at -1, so the skill-range branches for actionState 61..239 must not run until a skill
   * has been chosen.
   */
  int frameIndex = -1;
  int frameCounter2 = 0;
  int actionState2 = 0;
  int activeItemIndex = 0;
  int weaponCount = 0;
  int accessoryFreeSlot = 0;
  int accessorySellCount = 0;
  int helmetFreeSlot = 0;
  int bagCount = 2;
  int itemBoxWidth = 0;
  int itemBoxHeight = 0;
  int charCount = 0;
  int gridPadding = 0;
  int ifCount = 0;
  int gameScene = 0;
  int actionCount3 = 0;
  /**
   * Starting values for the three attributes, plus the pool of points the creation screen shows as
   * remaining.
   */
  int attackValue = 80;
  int heroY = 80;
  int heroWidth = 80;
  int remainingPoints = 35;
  int comboCount = 0;
  boolean battleOver2 = false;
  boolean backDisabled = false;
  int bonus2 = 0;
  int animTick = 0;
  int roundNumber = 1;
  int dialogCode = 0;
  int choiceIndexA = 0;
  int choiceIndexB = 0;
  int confirmCode = 16;
  int detailIndex = 0;
  boolean dirtyFlag = false;
  /**
   * Shown as the price figure in town dialog 30000.
   */
  int maxGold = 5000;
  int forceCount = 0;
  /**
   * Roster limit shown next to unitCount2 in town dialog 3000. Dialog 2000 shows forceCount
   * instead.
   */
  int maxCharacters = 8;
  int panelY = 107;
  int panelHeight = 206;
  int panelTop = 66;
  BattleState[] units;
  Battle[] enemies;
  Hero[] units2;
  Hero[] sprites;

  // Draws the current scene (gameScene) together with the overlay for the active state code.
  protected void drawBattleField(Graphics graphics) {
    // Scenes are tested with separate ifs rather than else-if. Only one scene value is active at a
    // time, so exactly one block runs.
    if (this.gameScene == 3) {
      drawBackground(graphics);
      graphics.setColor(255, 219, 162); //ffdba2
      drawTextLines(graphics, 22, 25);
    }
    if (this.gameScene == 4) {
      drawBackground(graphics);
      graphics.setColor(255, 219, 162); //ffdba2
      
      // Text is held back for the first two frame ticks of this scene.
      if(this.frameCounter2 > 1)
    	  drawTextLines(graphics, 20, 70);
    }

    if (this.gameScene == 5) {
      drawBackground(graphics);
      drawTextButton(graphics, 105, "\u6e38\u620f\u5267\u7ec8");
    }
    
    if (this.gameScene == 0) {
      drawBackground(graphics);
      // actionCount3 picks the creation step. Each step draws its own panel over the shared
      // background.
      if (this.actionCount3 == 0) {
    	graphics.setColor(255, 219, 162); //ffdba2
        drawTextLines(graphics, 20, 70);
      }
      if (this.actionCount3 == 1) {
        this.renderer.drawDifficultySelect(graphics);
        // Once backCount reaches 2, and unless backDisabled is set, a right-aligned name tag
        // replaces the buttons. Its x is 240 minus the width of a fixed string minus 10, so its
        // right margin does not depend on the tag's own text.
        if (this.backCount >= 2 && !this.backDisabled) {
          drawNameTag(graphics, this.screenWidth - this.font.stringWidth("\u9a91  \u5175") - 10, 28, "\u8fd4  \u56de");
        }
        else {
          drawButtons(graphics);
        }
      }
      if (this.actionCount3 == 2) {
        this.renderer.drawClassSelect(graphics);
        drawButtons(graphics);
      }
      if (this.actionCount3 == 3) {
        this.renderer.fillPanel(graphics, (this.screenWidth - 160) / 2, 70, 160, 120);
        this.renderer.drawFrame(graphics, (this.screenWidth - 160) / 2, 70, 160, 120);
        graphics.setColor(255, 219, 162); //ffdba2
        drawTextLines(graphics, (this.screenWidth - 160) / 2 + 5, 75);
        drawButtons(graphics);
      }
      if (this.actionCount3 == 4) {
        // The panel is centred with (240 - 160) / 2 = 40. It is drawn 2 px left of and 10 px above
        // the text origin (i, j).
        int i = (this.screenWidth - 160) / 2;
        int j = 60;
        int k = 24;
        this.renderer.fillPanel(graphics, i - 2, j - 10, 160, 140);
        // The highlight row moves 30 px per menuIndex2 step, so rows 0, 1 and 2 start at y 60, 90
        // and 120. This matches the 30 px spacing of the three attribute lines.
        fillBlueRect(graphics, i - 2, j - 3 + 30 * this.menuIndex2 + 3, 160, 24);
        this.renderer.drawFrame(graphics, i - 2, j - 10, 160, 140);
        graphics.setColor(255, 219, 162); //ffdba2
        graphics.drawString("\u6b66\u529b\u503c:     " + this.attackValue, i + k, j + 5, 20);
        graphics.drawString("\u7edf\u5e05\u503c:     " + this.heroY, i + k, j + 30 + 5, 20);
        graphics.drawString("\u667a\u529b\u503c:     " + this.heroWidth, i + k, j + 60 + 5, 20);
        graphics.drawString("\u5269\u4f59\u5c5e\u6027\u70b9: ", i + k, j + 90, 20);
        graphics.setColor(255, 0, 0); //ff0000
        // The remaining-points number starts right after the measured label, and 1 px lower than
        // the label.
        graphics.drawString("" + this.remainingPoints, i + k + this.font.stringWidth("\u5269\u4f59\u5c5e\u6027\u70b9: "), j + 91, 20);
        graphics.setColor(255, 255, 0); //ffff00
        // Marker image on the selected row. Its x comes from the width of the first label, so it
        // sits at the same column on every row.
        graphics.drawImage(this.background, i + this.font.stringWidth("\u6b66\u529b\u503c:   ") + k - 5, j + 6 + 30 * this.menuIndex2 + 5, 20);
        // The second cursor image goes after the selected attribute's value. Its x grows with the
        // number's width, so it follows the value as it changes from two to three digits.
        if(this.menuIndex2 == 0) {
        	graphics.drawImage(this.cursorImage3, i + this.font.stringWidth("\u6b66\u529b\u503c:   " + this.attackValue) + 15 + k - 5, j + 4 + 30 * this.menuIndex2 + 5, 20);
        }
        if(this.menuIndex2 == 1) {
        	graphics.drawImage(this.cursorImage3, i + this.font.stringWidth("\u7edf\u5e05\u503c:   " + this.heroY) + 15 + k - 5, j + 4 + 30 * this.menuIndex2 + 5, 20);
        }
        if(this.menuIndex2 == 2) {
        	graphics.drawImage(this.cursorImage3, i + this.font.stringWidth("\u667a\u529b\u503c:   " + this.heroWidth) + 15 + k - 5, j + 4 + 30 * this.menuIndex2 + 5, 20);
        }
        
        drawButtons(graphics);
      }
    }
    if (this.gameScene == 1) {
      // Painter's order. Each later call draws over earlier ones, so map, then markers, then
      // cursor, then overlay, then menus and dialogs end up stacked in that order.
      drawProjectiles(graphics);
      if (this.actionState == 0) {
      }
      drawMap(graphics);
      drawFortifications(graphics);
      // Movement and reach markers for the selected unit. activeUnit is checked here, but state 3
      // below relies on it without a check.
      if (((this.actionState == 1) && (this.activeUnit >= 0))) {
        drawMarkers(graphics, this.units2[this.activeUnit].speedUp, this.units2[this.activeUnit].gridX, this.units2[this.activeUnit].gridY);
        outlineDiamond(graphics, this.units2[this.activeUnit].lastHit, this.units2[this.activeUnit].gridX, this.units2[this.activeUnit].gridY);
      }
      if (((this.actionState == 101) && (this.actionState2 == 2))) {
        // battleOver2 selects which array supplies the acting unit in state 101/2:
        // units[activeEnemy] when false, enemies[activeHero] when true.
        if (!this.battleOver2) {
          drawMarkers(graphics, this.units[this.activeEnemy].life, this.units[this.activeEnemy].spawnX, this.units[this.activeEnemy].def);
          outlineDiamond(graphics, this.units[this.activeEnemy].kind, this.units[this.activeEnemy].spawnX, this.units[this.activeEnemy].def);
        }
        else {
          drawMarkers(graphics, this.enemies[this.activeHero].speedUp, this.enemies[this.activeHero].startX, this.enemies[this.activeHero].gridY);
          outlineDiamond(graphics, this.enemies[this.activeHero].lastHit, this.enemies[this.activeHero].startX, this.enemies[this.activeHero].gridY);
        }
      }
      // cursorX3 and cursorY act as on/off flags here. At value 1 they add the marker overlay for
      // the selected entry of units or enemies.
      if (((this.cursorX3 == 1) && (this.activeEnemy >= 0))) {
        drawMarkers(graphics, this.units[this.activeEnemy].life, this.units[this.activeEnemy].spawnX, this.units[this.activeEnemy].def);
        outlineDiamond(graphics, this.units[this.activeEnemy].kind, this.units[this.activeEnemy].spawnX, this.units[this.activeEnemy].def);
      }
      if (((this.cursorY == 1) && (this.activeHero >= 0))) {
        drawMarkers(graphics, this.enemies[this.activeHero].speedUp, this.enemies[this.activeHero].startX, this.enemies[this.activeHero].gridY);
        outlineDiamond(graphics, this.enemies[this.activeHero].lastHit, this.enemies[this.activeHero].startX, this.enemies[this.activeHero].gridY);
      }
      // Targeting preview. The reach is drawn from the unit's grid cell, and the area fill is
      // drawn at the cursor using cursorRow - 1. Every area fill below passes the same row offset.
      if (this.actionState == 3) {
        drawImageDiamond(graphics, this.units2[this.activeUnit].lastHit, this.units2[this.activeUnit].gridX, this.units2[this.activeUnit].gridY, 13780225);
        fillRangeColor(graphics, this.units2[this.activeUnit].hit, this.cursorCol, this.cursorRow - 1, 16752703);
      }
      if ((this.actionState == -3) && (this.frameCounter2 > 0)) {
        drawMoveGrid(graphics);
      }
      // When battleOver2 is true, hpScale >= 0 switches both the reach (def instead of lastHit)
      // and the area (extra instead of hit) read from enemies.
      if (this.actionState2 == 3) {
        if (this.battleOver2) {
          if (this.enemies[this.activeHero].hpScale >= 0) {
            drawImageRange(graphics, this.enemies[this.activeHero].def, this.enemies[this.activeHero].startX, this.enemies[this.activeHero].gridY, 13780225);
            fillRangeColor(graphics, this.enemies[this.activeHero].extra, this.cursorCol, this.cursorRow - 1, 16752703);
          }
          else {
            drawImageRange(graphics, this.enemies[this.activeHero].lastHit, this.enemies[this.activeHero].startX, this.enemies[this.activeHero].gridY, 13780225);
            fillRangeColor(graphics, this.enemies[this.activeHero].hit, this.cursorCol, this.cursorRow - 1, 16752703);
          }
        }
        if (!this.battleOver2) {
          drawImageDiamond(graphics, this.units[this.activeEnemy].kind, this.units[this.activeEnemy].spawnX, this.units[this.activeEnemy].def, 13780225);
          fillRangeColor(graphics, this.units[this.activeEnemy].flags, this.cursorCol, this.cursorRow - 1, 16752703);
        }
      }
      // Skill-targeting states come in odd/even pairs. Only odd values draw the preview. 61..79
      // read renderer.skills, 81..97 poisonSkills, 201..219 elementSkills, and 221..239
      // effectSprites, all indexed by frameIndex.
      if ((this.actionState >= 61) && (this.actionState <= 79)) {
        if (this.actionState % 2 == 1) {
          drawImageRange(graphics, this.renderer.skills[this.frameIndex].castRange, this.units2[this.activeUnit].gridX, this.units2[this.activeUnit].gridY, 13780225);
          fillRangeColor(graphics, this.renderer.skills[this.frameIndex].effectArea, this.cursorCol, this.cursorRow - 1, 16752703);
        }
      }
      if ((this.actionState >= 81) && (this.actionState <= 97)) {
        if (this.actionState % 2 == 1) {
          drawImageRange(graphics, this.renderer.poisonSkills[this.frameIndex].castRange, this.units2[this.activeUnit].gridX, this.units2[this.activeUnit].gridY, 13780225);
          fillRangeColor(graphics, this.renderer.poisonSkills[this.frameIndex].effectArea, this.cursorCol, this.cursorRow - 1, 16752703);
        }
      }
      if ((this.actionState >= 201) && (this.actionState <= 219)) {
        if (this.actionState % 2 == 1) {
          drawImageRange(graphics, this.renderer.elementSkills[this.frameIndex].castRange, this.units2[this.activeUnit].gridX, this.units2[this.activeUnit].gridY, 13780225);
          fillRangeColor(graphics, this.renderer.elementSkills[this.frameIndex].effectArea, this.cursorCol, this.cursorRow - 1, 16752703);
        }
      }
      if ((this.actionState >= 221) && (this.actionState <= 239)) {
        if (this.actionState % 2 == 1) {
          drawImageRange(graphics, this.effectSprites[this.frameIndex].castRange, this.units2[this.activeUnit].gridX, this.units2[this.activeUnit].gridY, 13780225);
          fillRangeColor(graphics, this.effectSprites[this.frameIndex].effectArea, this.cursorCol, this.cursorRow - 1, 16752703);
        }
      }
      // Uses non-short-circuit "|". All five comparisons are evaluated, which gives the same
      // result as "||" because none of them has side effects. In states 60, 62, 64, 66 and 68 the
      // skill index comes from units[activeEnemy].frozen rather than frameIndex.
      if (((this.actionState2 == 60) | (this.actionState2 == 62) | (this.actionState2 == 64) | (this.actionState2 == 66) | (this.actionState2 == 68))) {
        drawImageRange(graphics, this.renderer.skills[this.units[this.activeEnemy].frozen].castRange, this.units[this.activeEnemy].spawnX, this.units[this.activeEnemy].def, 13780225);
        fillRangeColor(graphics, this.renderer.skills[this.units[this.activeEnemy].frozen].effectArea, this.cursorCol, this.cursorRow - 1, 16752703);
      }
      if (this.actionState2 == 80) {
        drawImageRange(graphics, this.renderer.elementSkills[this.units[this.activeEnemy].frozen].castRange, this.units[this.activeEnemy].spawnX, this.units[this.activeEnemy].def, 13780225);
        fillRangeColor(graphics, this.renderer.elementSkills[this.units[this.activeEnemy].frozen].effectArea, this.cursorCol, this.cursorRow - 1, 16752703);
      }
      if (this.actionState2 == 100) {
        drawImageRange(graphics, this.renderer.poisonSkills[this.units[this.activeEnemy].frozen].castRange, this.units[this.activeEnemy].spawnX, this.units[this.activeEnemy].def, 13780225);
        fillRangeColor(graphics, this.renderer.poisonSkills[this.units[this.activeEnemy].frozen].effectArea, this.cursorCol, this.cursorRow - 1, 16752703);
      }
      if (this.actionState2 == 180) {
        drawImageRange(graphics, this.bossTypes[this.units[this.activeEnemy].frozen].castRange, this.units[this.activeEnemy].spawnX, this.units[this.activeEnemy].def, 13780225);
        fillRangeColor(graphics, this.bossTypes[this.units[this.activeEnemy].frozen].effectArea, this.cursorCol, this.cursorRow - 1, 16752703);
      }
      // The item preview draws only a reach, in the area colour, with no separate area fill.
      if (this.actionState == 401) {
        drawImageRange(graphics, this.items2[this.activeItemIndex].height, this.units2[this.activeUnit].gridX, this.units2[this.activeUnit].gridY, 16752703);
      }
      // Called from inside paint, so it advances once per repaint, and only while menu state 2 is
      // open with cellIndex above 0.
      if ((this.actionState == 2) && 
          (this.cellIndex > 0)) {
        updateMenuAnimation();
      }
      
      // The empty branch hides the map cursor in states 2, 4 and 60. Every other state draws it.
      if ((this.actionState == 2) || (this.actionState == 4) || (this.actionState == 60)) {
      }
      else {
        drawCursor(graphics);
      }
      drawOverlay(graphics);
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
      this.renderer.drawSearchStatus(graphics);
      if (this.actionState == 60) {
        this.renderer.drawGridBackground(graphics);
        this.renderer.drawSkillMenu(graphics, this.units2[this.activeUnit].maxPower);
        // Page arrows sit on either side of the centred skill grid. The left one is 20 px before
        // the grid's left edge, and the right one is 4 px past its right edge.
        drawPageArrowText(graphics, (this.screenWidth - this.renderer.cellWidth) / 2 - 20, this.screenHeight / 2, (this.screenWidth - this.renderer.cellWidth) / 2 + this.renderer.cellWidth + 4, this.screenHeight / 2);
      }
      if (this.actionState == 11) {
        drawTextBox(graphics, 2, "\u72b6  \u6001", 60);
        drawThreeLines(graphics, "\u72b6  \u6001", "\u88c5  \u5907", "", 60);
      }
      if (this.actionState == 12) {
        if (this.activeUnit >= 0) {
          // Same panel call as for units below, fed from Hero fields in matching argument
          // positions.
          this.renderer.drawCharacterPanel(graphics, this.units2[this.activeUnit].title, this.units2[this.activeUnit].maxPower, this.units2[this.activeUnit].subtitle, this.units2[this.activeUnit].heat, this.units2[this.activeUnit].columns, this.units2[this.activeUnit].row, this.units2[this.activeUnit].col, this.units2[this.activeUnit].saveBuffer, this.units2[this.activeUnit].shield, this.units2[this.activeUnit].bounces, this.units2[this.activeUnit].dashes, this.units2[this.activeUnit].dodges, this.units2[this.activeUnit].speedUp);
        }
        if (this.activeEnemy >= 0) {
          this.renderer.drawCharacterPanel(graphics, this.units[this.activeEnemy].name, this.units[this.activeEnemy].stage, this.units[this.activeEnemy].desc, this.units[this.activeEnemy].index, this.units[this.activeEnemy].startX, this.units[this.activeEnemy].level, this.units[this.activeEnemy].mp, this.units[this.activeEnemy].buffer, this.units[this.activeEnemy].hitCount, this.units[this.activeEnemy].missCount, this.units[this.activeEnemy].wins, this.units[this.activeEnemy].losses, this.units[this.activeEnemy].life);
        }
        if (this.activeHero >= 0) {
          this.renderer.drawCharacterInfo(graphics);
        }
      }
      if ((this.actionState == 13) || (this.actionState == -113)) {
        if (this.activeUnit >= 0) {
          this.renderer.drawEquipmentPanel(graphics, this.units2[this.activeUnit].title, this.units2[this.activeUnit].item, this.units2[this.activeUnit].stats, this.units2[this.activeUnit].weapon, this.units2[this.activeUnit].armor);
          // Slot details follow menuIndex2. 1 = item, 2 = stats, 3 = weapon, 4 = armor. The
          // details are skipped when the slot's label or name is the literal string shown.
          if ((this.menuIndex2 == 1) && (this.units2[this.activeUnit].item.label != "\u672a\u88c5\u5907")) {
            this.renderer.drawWeaponStats(graphics, this.units2[this.activeUnit].item);
          }
          if ((this.menuIndex2 == 2) && (this.units2[this.activeUnit].stats.name != "\u672a\u88c5\u5907")) {
            this.renderer.drawArmorStats(graphics, this.units2[this.activeUnit].stats);
          }
          if ((this.menuIndex2 == 3) && (this.units2[this.activeUnit].weapon.name != "\u672a\u88c5\u5907")) {
            this.renderer.drawAccessoryStats(graphics, this.units2[this.activeUnit].weapon);
          }
          if ((this.menuIndex2 == 4) && (this.units2[this.activeUnit].armor.name != "\u672a\u88c5\u5907")) {
            this.renderer.drawAccessoryStats(graphics, this.units2[this.activeUnit].armor);
          }
        }
        if (this.activeEnemy >= 0) {
          this.renderer.drawEquipmentPanel(graphics, this.units[this.activeEnemy].name, this.units[this.activeEnemy].item, this.units[this.activeEnemy].stats, this.units[this.activeEnemy].weapon, this.units[this.activeEnemy].armor);
          if ((this.menuIndex2 == 1) && (this.units[this.activeEnemy].item.label != "\u672a\u88c5\u5907")) {
            this.renderer.drawWeaponStats(graphics, this.units[this.activeEnemy].item);
          }
          if ((this.menuIndex2 == 2) && (this.units[this.activeEnemy].stats.name != "\u672a\u88c5\u5907")) {
            this.renderer.drawArmorStats(graphics, this.units[this.activeEnemy].stats);
          }
          if ((this.menuIndex2 == 3) && (this.units[this.activeEnemy].weapon.name != "\u672a\u88c5\u5907")) {
            this.renderer.drawAccessoryStats(graphics, this.units[this.activeEnemy].weapon);
          }
          if ((this.menuIndex2 == 4) && (this.units[this.activeEnemy].armor.name != "\u672a\u88c5\u5907")) {
            this.renderer.drawAccessoryStats(graphics, this.units[this.activeEnemy].armor);
          }
        }
        // For an enemies entry only the equipment panel is drawn. No per-slot details are shown.
        if (this.activeHero >= 0) {
          this.renderer.drawEquipmentPanel(graphics, this.enemies[this.activeHero].battleName, this.enemies[this.activeHero].actorState, this.enemies[this.activeHero].summary, this.enemies[this.activeHero].weapon, this.enemies[this.activeHero].armor);
        }
      }
      if (this.actionState == 400) {
        this.renderer.drawItemBag(graphics);
        // Up and down arrows are centred for a 7 px image: (240 - 7) / 2 = 116, at y panelY (107)
        // and panelHeight (206).
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.panelY, (this.screenWidth - 7) / 2, this.panelHeight);
      }
      if (this.actionState == 22) {
        drawAttackRow(graphics, 4, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        this.renderer.drawWeaponGrid(graphics);
        // The weapon, armor and equip lists must be non-null here. They start as null.
        if (this.weaponSlots[this.activeItemIndex].label != "\u672a\u88c5\u5907") {
          this.renderer.drawWeaponStats(graphics, this.weaponSlots[this.activeItemIndex]);
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.panelY, (this.screenWidth - 7) / 2, this.panelHeight);
      }
      if (this.actionState == 23) {
        drawAttackRow(graphics, 4, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        this.renderer.drawArmorGrid(graphics);
        if (this.accessorySlots[this.activeItemIndex].name != "\u672a\u88c5\u5907") {
          this.renderer.drawArmorStats(graphics, this.accessorySlots[this.activeItemIndex]);
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.panelY, (this.screenWidth - 7) / 2, this.panelHeight);
      }
      if (this.actionState == 24) {
        drawAttackRow(graphics, 4, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        this.renderer.drawEquipGrid(graphics, this.accessorySellCount, this.equipA);
        if (this.equipA[this.activeItemIndex].name != "\u672a\u88c5\u5907") {
          this.renderer.drawAccessoryStats(graphics, this.equipA[this.activeItemIndex]);
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.panelY, (this.screenWidth - 7) / 2, this.panelHeight);
      }
      if (this.actionState == 25) {
        drawAttackRow(graphics, 4, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        this.renderer.drawEquipGrid(graphics, this.helmetFreeSlot, this.equipB);
        if (this.equipB[this.activeItemIndex].name != "\u672a\u88c5\u5907") {
          this.renderer.drawAccessoryStats(graphics, this.equipB[this.activeItemIndex]);
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.panelY, (this.screenWidth - 7) / 2, this.panelHeight);
      }
      if (this.actionState == 26) {
        drawHeroHighlight(graphics);
      }
      if (this.actionState == 27) {
        drawHeroMarker(graphics);
      }
      if (this.actionState == 28) {
        drawMoverMarker(graphics);
      }
      if (this.actionState == 29) {
        drawUnitMarker(graphics);
      }
      // Confirmation view that compares the chosen bag entry with the unit's current gear. The
      // category comes from the state: 30 weapon, 31 armor, 32 equipA against weapon, 33 equipB
      // against armor.
      if (((this.actionState == 30) || (this.actionState == 31) || (this.actionState == 32) || (this.actionState == 33))) {
        if (this.actionState == 30) {
          this.renderer.drawWeaponCompare(graphics, this.weaponSlots[this.activeItemIndex], this.units2, this.activeUnit);
        }
        if (this.actionState == 31) {
          this.renderer.drawArmorCompare(graphics, this.accessorySlots[this.activeItemIndex], this.units2, this.activeUnit);
        }
        if (this.actionState == 32) {
          this.renderer.drawAccessoryCompare(graphics, this.equipA[this.activeItemIndex], this.units2[this.activeUnit].weapon);
        }
        if (this.actionState == 33) {
          this.renderer.drawAccessoryCompare(graphics, this.equipB[this.activeItemIndex], this.units2[this.activeUnit].armor);
        }
        drawTextButton(graphics, 150, "\u662f\u5426\u88c5\u5907");
        drawChoiceButtons(graphics, 195);
      }
      if (this.actionState == 50) {
        drawUnitHighlights(graphics);
      }
      if (this.actionState == 51) {
        drawAllHighlights(graphics);
      }
      if (this.actionState == 52) {
        drawAllMarkers(graphics);
      }
      if (this.actionState == 53) {
        drawMoverHighlights(graphics);
      }
      if (((this.actionState == 54) || (this.actionState == 55) || (this.actionState == 56) || (this.actionState == 57))) {
        drawTextButton(graphics, 90, "\u662f\u5426\u89e3\u9664");
        drawChoiceButtons(graphics, 150);
      }
      if (this.actionState == -301) {
        drawTextButton(graphics, 90, "\u662f\u5426\u66ff\u6362");
        drawChoiceButtons(graphics, 150);
      }
      if ((this.actionState == 99) || (this.actionState == 199)) {
        drawTextButton(graphics, 90, "\u662f\u5426\u7ed3\u675f\u672c\u56de\u5408");
        drawChoiceButtons(graphics, 150);
      }
      if (this.actionState == 100) {
        drawTextButton(graphics, 100, "\u654c\u519b\u884c\u52a8");
      }
      if (this.actionState == 10) {
        if (this.deadCount > 0) {
          // In state 10 the name comes from units, selected through comboSlots[attackPower]. In
          // state 101/10 below the same lookup goes into units2. deadCount > 0 takes priority over
          // the single-unit message.
          drawTextButton(graphics, 60, "[ " + this.units[this.comboSlots[this.attackPower]].name + " ]\u64a4\u9000");
        }
        else if ((this.activeUnit >= 0) && (this.units2[this.activeUnit].frozen)) {
          drawTextButton(graphics, 60, "[ " + this.units2[this.activeUnit].title + " ]\u64a4\u9000");
        }
      }
      if ((this.actionState == 101) && (this.actionState2 == 10)) {
        if (this.deadCount > 0) {
          drawTextButton(graphics, 60, "[ " + this.units2[this.comboSlots[this.attackPower]].title + " ]\u64a4\u9000");
        }
        else if ((this.activeEnemy >= 0) && (this.units[this.activeEnemy].dirty)) {
          drawTextButton(graphics, 60, "[ " + this.units[this.activeEnemy].name + " ]\u64a4\u9000");
        }
      }
      if ((this.actionState == -2) && (this.frameCounter2 > 5)) {
        drawTurnDialog(graphics);
      }
      if (this.actionState == -1) {
        if (this.frameCounter2 < 18) {
          // Timed banner. The round text is shown for frameCounter2 0..17, a second message for
          // 18..29, and nothing from 30 on.
          drawOutlinedText(graphics, "\u7b2c" + this.roundNumber + "\u56de\u5408", (this.screenWidth - this.font.stringWidth("\u7b2c" + this.roundNumber + "\u56de\u5408")) / 2, (this.screenHeight - 15) / 2, 38655, 15198183);
        }
        else if (this.frameCounter2 < 30) {
          drawTextButton(graphics, 100, "\u6211\u519b\u884c\u52a8");
        }
      }
      if (this.actionState == 120) {
        drawTextButton(graphics, 100, "\u9b54\u6cd5\u4e0d\u8db3");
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
        drawCannotUse(graphics);
      }
      if (this.actionState == 301) {
        drawTextButton(graphics, 90, "\u662f\u5426\u6253\u5f00\u5b9d\u7bb1");
        drawChoiceButtons(graphics, 150);
      }
      if (this.actionState == 302) {
        drawItemDescription(graphics, "\u83b7\u5f97\u7269\u54c1  ");
      }
      if (this.actionState == -300) {
        drawItemDescription(graphics, "\u53d1\u73b0\u7269\u54c1  ");
      }
      if (this.actionState == 501) {
        drawNameBox(graphics);
      }
      if (this.actionState == 0) {
      }
      if (this.actionState == -4) {
        this.renderer.drawBattleWin(graphics);
      }
      if ((this.actionState == -5) && (this.frameCounter2 < 25) && (this.frameCounter2 > 0)) {
        this.renderer.drawBattleReward(graphics);
      }
      if (this.actionState == -6) {
        this.renderer.drawBattleLose(graphics);
      }
      if (this.actionState == 1122) {
        drawTextButton(graphics, 60, "\u4ed3\u5e93\u5df2\u6ee1");
      }
      if (this.actionState == 11122) {
        drawTextButton(graphics, 60, "\u4ed3\u5e93\u5df2\u6ee1");
      }
      if (this.actionState == 80010) {
        drawTextButton(graphics, 60, "\u65e0\u8fdb\u5ea6");
      }
      if (this.actionState == 9999) {
        drawTextBox(graphics, 2, "\u4fdd\u5b58\u8fdb\u5ea6", 90);
        drawThreeLines(graphics, "\u4fdd\u5b58\u8fdb\u5ea6", "\u8bfb\u53d6\u8fdb\u5ea6", "", 90);
      }
      if (this.actionState == 10000) {
        // Painting this state clears dirtyFlag, so a pending message flag does not survive opening
        // the save slots. The same happens in town dialog 9201.
        this.dirtyFlag = false;
        this.renderer.drawSaveSlots(graphics);
      }
      if (this.actionState == 10001) {
        drawTextButton(graphics, 90, "\u662f\u5426\u4fdd\u5b58\u6e38\u620f");
        drawChoiceButtons(graphics, 150);
      }
      if (this.actionState == 10002) {
        drawTextButton(graphics, 70, "\u8fdb\u5ea6\u5df2\u4fdd\u5b58");
      }
      if (this.actionState == 20000) {
        this.renderer.drawSaveSlots(graphics);
      }
      if (this.actionState == 20001) {
        drawTextButton(graphics, 90, "\u662f\u5426\u8bfb\u53d6\u8fdb\u5ea6");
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
      if (this.exitRequested) {
      }
    }
    if (this.gameScene == 2) {
      drawBackground(graphics);
      // In the town scene dialogCode plays the role that actionState plays in battle. Each branch
      // is an independent if, and the empty ones draw nothing beyond the background.
      if (this.dialogCode == 9200) {
        drawTextButton(graphics, 90, "\u662f\u5426\u4fdd\u5b58\u6e38\u620f");
        drawChoiceButtons(graphics, 150);
      }
      if (this.dialogCode == 9202) {
        drawTextButton(graphics, 90, "\u662f\u5426\u8986\u76d6\u8bb0\u5f55");
        drawChoiceButtons(graphics, 150);
      }
      if (this.dialogCode == 9201) {
        this.dirtyFlag = false;
        drawBackground(graphics);
        this.renderer.drawSaveSlots(graphics);
      }
      if (this.dialogCode == 0) {
        this.renderer.drawTownMenu(graphics);
      }
      if (this.dialogCode == 1) {
        drawAttackLabel(graphics, 2, 120);
        drawThreeLines(graphics, "\u4e70  \u8fdb", "\u5356  \u51fa", "", 120);
      }
      if (this.dialogCode == 3) {
        paintHeroGrid(graphics);
        if (this.dirtyFlag) {
          drawTextButton(graphics, 120, "\u8bf7\u9009\u62e9\u89d2\u8272");
        }
      }
      if ((this.dialogCode == 7) || (this.dialogCode == 8) || (this.dialogCode == 10000)) {
        drawAttackRow(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.panelY, (this.screenWidth - 7) / 2, this.panelHeight);
      }
      // Buy views list the renderer's stock with mode 1. The visible count and the bound on
      // activeItemIndex are itemBoxWidth (weapons), itemBoxHeight (armors), charCount (helmets),
      // gridPadding (accessories) and ifCount (items).
      if (this.dialogCode == 10) {
        drawFundsLabel(graphics, 5, 10);
        drawAttackRow(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        drawWeaponList(graphics, this.renderer.weapons, this.itemBoxWidth, 1);
        // Without this bound the stats panel would read past the listed stock whenever the cursor
        // index is not below the count.
        if (this.activeItemIndex < this.itemBoxWidth) {
          this.renderer.drawWeaponStats(graphics, this.renderer.weapons[this.activeItemIndex]);
        }
        if (this.dirtyFlag) {
          drawTextButton(graphics, 120, "\u8d2d\u4e70\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.panelY, (this.screenWidth - 7) / 2, this.panelHeight);
      }
      if (this.dialogCode == 11) {
        drawFundsLabel(graphics, 5, 10);
        drawAttackRow(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        // Sell views list the player's own arrays with mode 2. These draw the stats before the
        // list, where buy views draw them after, so the list paints over any overlap here.
        if (this.weaponSlots[this.activeItemIndex].label != "\u672a\u88c5\u5907") {
          this.renderer.drawWeaponStats(graphics, this.weaponSlots[this.activeItemIndex]);
        }
        // Counts for the sell lists are weaponCount, accessoryFreeSlot, accessorySellCount,
        // helmetFreeSlot and bagCount. They must not exceed the array lengths.
        drawWeaponList(graphics, this.weaponSlots, this.weaponCount, 2);
        if (this.dirtyFlag) {
          drawTextButton(graphics, 120, "\u51fa\u552e\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.panelY, (this.screenWidth - 7) / 2, this.panelHeight);
      }
      if (this.dialogCode == 12) {
        drawFundsLabel(graphics, 5, 10);
        drawAttackRow(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        if (this.weaponSlots[this.activeItemIndex].label != "\u672a\u88c5\u5907") {
          this.renderer.drawWeaponStats(graphics, this.weaponSlots[this.activeItemIndex]);
        }
        drawWeaponList(graphics, this.weaponSlots, this.weaponCount, 2);
        if (this.dirtyFlag) {
          drawTextButton(graphics, 120, "\u51fa\u552e\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.panelY, (this.screenWidth - 7) / 2, this.panelHeight);
      }
      if (this.dialogCode == 20) {
        drawFundsLabel(graphics, 5, 10);
        drawAttackRow(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        drawEquipmentList(graphics, this.renderer.armors, this.itemBoxHeight, 1);
        if (this.activeItemIndex < this.itemBoxHeight) {
          this.renderer.drawArmorStats(graphics, this.renderer.armors[this.activeItemIndex]);
        }
        if (this.dirtyFlag) {
          drawTextButton(graphics, 120, "\u8d2d\u4e70\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.panelY, (this.screenWidth - 7) / 2, this.panelHeight);
      }
      if (this.dialogCode == 21) {
        drawFundsLabel(graphics, 5, 10);
        drawAttackRow(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        if (this.accessorySlots[this.activeItemIndex].name != "\u672a\u88c5\u5907") {
          this.renderer.drawArmorStats(graphics, this.accessorySlots[this.activeItemIndex]);
        }
        drawEquipmentList(graphics, this.accessorySlots, this.accessoryFreeSlot, 2);
        if (this.dirtyFlag) {
          drawTextButton(graphics, 120, "\u51fa\u552e\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.panelY, (this.screenWidth - 7) / 2, this.panelHeight);
      }
      if (this.dialogCode == 22) {
        drawFundsLabel(graphics, 5, 10);
        drawAttackRow(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        if (this.accessorySlots[this.activeItemIndex].name != "\u672a\u88c5\u5907") {
          this.renderer.drawArmorStats(graphics, this.accessorySlots[this.activeItemIndex]);
        }
        drawEquipmentList(graphics, this.accessorySlots, this.accessoryFreeSlot, 2);
        if (this.dirtyFlag) {
          drawTextButton(graphics, 120, "\u51fa\u552e\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.panelY, (this.screenWidth - 7) / 2, this.panelHeight);
      }
      if (this.dialogCode == 30) {
        drawFundsLabel(graphics, 5, 10);
        drawAttackRow(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        if (this.activeItemIndex < this.charCount) {
          this.renderer.drawAccessoryStats(graphics, this.renderer.helmets[this.activeItemIndex]);
        }
        drawSpellList(graphics, this.renderer.helmets, this.charCount, 1);
        if (this.dirtyFlag) {
          drawTextButton(graphics, 120, "\u8d2d\u4e70\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.panelY, (this.screenWidth - 7) / 2, this.panelHeight);
      }
      if (this.dialogCode == 31) {
        drawFundsLabel(graphics, 5, 10);
        drawAttackRow(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        if (this.equipA[this.activeItemIndex].name != "\u672a\u88c5\u5907") {
          this.renderer.drawAccessoryStats(graphics, this.equipA[this.activeItemIndex]);
        }
        drawSpellList(graphics, this.equipA, this.accessorySellCount, 2);
        if (this.dirtyFlag) {
          drawTextButton(graphics, 120, "\u51fa\u552e\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.panelY, (this.screenWidth - 7) / 2, this.panelHeight);
      }
      if (this.dialogCode == 32) {
        drawFundsLabel(graphics, 5, 10);
        drawAttackRow(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        if (this.equipA[this.activeItemIndex].name != "\u672a\u88c5\u5907") {
          this.renderer.drawAccessoryStats(graphics, this.equipA[this.activeItemIndex]);
        }
        drawSpellList(graphics, this.equipA, this.accessorySellCount, 2);
        if (this.dirtyFlag) {
          drawTextButton(graphics, 120, "\u51fa\u552e\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.panelY, (this.screenWidth - 7) / 2, this.panelHeight);
      }
      if (this.dialogCode == 40) {
        drawFundsLabel(graphics, 5, 10);
        drawAttackRow(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        if (this.activeItemIndex < this.gridPadding) {
          this.renderer.drawAccessoryStats(graphics, this.renderer.accessories[this.activeItemIndex]);
        }
        drawSpellListPaged(graphics, this.renderer.accessories, this.gridPadding, 1);
        if (this.dirtyFlag) {
          drawTextButton(graphics, 120, "\u8d2d\u4e70\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.panelY, (this.screenWidth - 7) / 2, this.panelHeight);
      }
      if (this.dialogCode == 41) {
        drawFundsLabel(graphics, 5, 10);
        drawAttackRow(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        if (this.equipB[this.activeItemIndex].name != "\u672a\u88c5\u5907") {
          this.renderer.drawAccessoryStats(graphics, this.equipB[this.activeItemIndex]);
        }
        drawSpellListPaged(graphics, this.equipB, this.helmetFreeSlot, 2);
        if (this.dirtyFlag) {
          drawTextButton(graphics, 120, "\u51fa\u552e\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.panelY, (this.screenWidth - 7) / 2, this.panelHeight);
      }
      if (this.dialogCode == 42) {
        drawFundsLabel(graphics, 5, 10);
        drawAttackRow(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        if (this.equipB[this.activeItemIndex].name != "\u672a\u88c5\u5907") {
          this.renderer.drawAccessoryStats(graphics, this.equipB[this.activeItemIndex]);
        }
        drawSpellListPaged(graphics, this.equipB, this.helmetFreeSlot, 2);
        if (this.dirtyFlag) {
          drawTextButton(graphics, 120, "\u51fa\u552e\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.panelY, (this.screenWidth - 7) / 2, this.panelHeight);
      }
      if (this.dialogCode == 50) {
        drawFundsLabel(graphics, 5, 10);
        drawAttackRow(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        drawItemList(graphics, this.items, this.ifCount, 1);
        if (this.activeItemIndex < this.ifCount) {
          this.renderer.drawItemStock(graphics, this.items[this.activeItemIndex]);
        }
        if (this.dirtyFlag) {
          drawTextButton(graphics, 120, "\u8d2d\u4e70\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.panelY, (this.screenWidth - 7) / 2, this.panelHeight);
      }
      if (this.dialogCode == 51) {
        drawFundsLabel(graphics, 5, 10);
        drawAttackRow(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        // Item slots are checked against a different literal from the equipment slots before stock
        // details are drawn.
        if (this.items2[this.activeItemIndex].label != "\u65e0") {
          this.renderer.drawItemStock(graphics, this.items2[this.activeItemIndex]);
        }
        drawSkillList(graphics, this.items2, this.bagCount, 2);
        if (this.dirtyFlag) {
          drawTextButton(graphics, 120, "\u51fa\u552e\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.panelY, (this.screenWidth - 7) / 2, this.panelHeight);
      }
      if (this.dialogCode == 52) {
        drawFundsLabel(graphics, 5, 10);
        drawAttackRow(graphics, 5, this.panelTop);
        drawCategoryTabs(graphics, this.panelTop);
        if (this.items2[this.activeItemIndex].label != "\u65e0") {
          this.renderer.drawItemStock(graphics, this.items2[this.activeItemIndex]);
        }
        drawItemList(graphics, this.items2, this.bagCount, 2);
        if (this.dirtyFlag) {
          drawTextButton(graphics, 120, "\u51fa\u552e\u6210\u529f");
        }
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.panelY, (this.screenWidth - 7) / 2, this.panelHeight);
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
        // The town character panel reads sprites[detailIndex], so detailIndex must be within
        // sprites.
        this.renderer.drawCharacterPanel(graphics, this.sprites[this.detailIndex].title, this.sprites[this.detailIndex].maxPower, this.sprites[this.detailIndex].subtitle, this.sprites[this.detailIndex].heat, this.sprites[this.detailIndex].columns, this.sprites[this.detailIndex].row, this.sprites[this.detailIndex].col, this.sprites[this.detailIndex].saveBuffer, this.sprites[this.detailIndex].shield, this.sprites[this.detailIndex].bounces, this.sprites[this.detailIndex].dashes, this.sprites[this.detailIndex].dodges, this.sprites[this.detailIndex].speedUp);
      }
      if (this.dialogCode == 1000) {
        drawTextButton(graphics, 90, "\u662f\u5426\u8d2d\u4e70");
        drawChoiceButtons(graphics, 150);
      }
      if ((this.dialogCode == 1001) || (this.dialogCode == 1011)) {
        paintHeroGrid(graphics);
        if (this.dirtyFlag) {
          drawTextButton(graphics, 120, "\u8bf7\u9009\u62e9\u89d2\u8272");
        }
      }
      if (this.dialogCode == 1002) {
        drawTextButton(graphics, 90, "\u662f\u5426\u51fa\u552e");
        drawChoiceButtons(graphics, 150);
      }
      // The equipment view in the town repeats the battle slot logic. menuIndex2 1..4 selects
      // item, stats, weapon or armor details for sprites[detailIndex].
      if (this.dialogCode == 1100) {
        drawFundsLabel(graphics, 5, 10);
        if ((this.menuIndex2 == 1) && (this.sprites[this.detailIndex].item.label != "\u672a\u88c5\u5907")) {
          this.renderer.drawWeaponStats(graphics, this.sprites[this.detailIndex].item);
        }
        if ((this.menuIndex2 == 2) && (this.sprites[this.detailIndex].stats.name != "\u672a\u88c5\u5907")) {
          this.renderer.drawArmorStats(graphics, this.sprites[this.detailIndex].stats);
        }
        if ((this.menuIndex2 == 3) && (this.sprites[this.detailIndex].weapon.name != "\u672a\u88c5\u5907")) {
          this.renderer.drawAccessoryStats(graphics, this.sprites[this.detailIndex].weapon);
        }
        if ((this.menuIndex2 == 4) && (this.sprites[this.detailIndex].armor.name != "\u672a\u88c5\u5907")) {
          this.renderer.drawAccessoryStats(graphics, this.sprites[this.detailIndex].armor);
        }
        this.renderer.drawEquipmentPanel(graphics, this.sprites[this.detailIndex].title, this.sprites[this.detailIndex].item, this.sprites[this.detailIndex].stats, this.sprites[this.detailIndex].weapon, this.sprites[this.detailIndex].armor);
        if (this.dirtyFlag) {
          drawTextButton(graphics, 120, "\u9009\u62e9\u88c5\u5907\u7684\u90e8\u4f4d");
        }
      }
      if (this.dialogCode == 1012) {
        drawFundsLabel(graphics, 5, 10);
        if ((this.menuIndex2 == 1) && (this.sprites[this.detailIndex].item.label != "\u672a\u88c5\u5907")) {
          this.renderer.drawWeaponStats(graphics, this.sprites[this.detailIndex].item);
        }
        if ((this.menuIndex2 == 2) && (this.sprites[this.detailIndex].stats.name != "\u672a\u88c5\u5907")) {
          this.renderer.drawArmorStats(graphics, this.sprites[this.detailIndex].stats);
        }
        if ((this.menuIndex2 == 3) && (this.sprites[this.detailIndex].weapon.name != "\u672a\u88c5\u5907")) {
          this.renderer.drawAccessoryStats(graphics, this.sprites[this.detailIndex].weapon);
        }
        if ((this.menuIndex2 == 4) && (this.sprites[this.detailIndex].armor.name != "\u672a\u88c5\u5907")) {
          this.renderer.drawAccessoryStats(graphics, this.sprites[this.detailIndex].armor);
        }
        this.renderer.drawEquipmentPanel(graphics, this.sprites[this.detailIndex].title, this.sprites[this.detailIndex].item, this.sprites[this.detailIndex].stats, this.sprites[this.detailIndex].weapon, this.sprites[this.detailIndex].armor);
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
        drawTextButton(graphics, 90, "\u662f\u5426\u89e3\u9664");
        drawChoiceButtons(graphics, 150);
      }
      if (this.dialogCode == 1110) {
      }
      if (this.dialogCode == 1111) {
        this.renderer.drawWeaponGrid(graphics);
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.panelY, (this.screenWidth - 7) / 2, this.panelHeight);
        if (this.weaponSlots[this.activeItemIndex].label != "\u672a\u88c5\u5907") {
          this.renderer.drawWeaponStats(graphics, this.weaponSlots[this.activeItemIndex]);
        }
        if (this.dirtyFlag) {
          drawTextButton(graphics, 120, "\u9009\u62e9\u6b66\u5668");
        }
      }
      if ((this.dialogCode == 1022) || (this.dialogCode == 1033)) {
        drawTextButton(graphics, 60, "\u4ed3\u5e93\u5df2\u6ee1");
      }
      // Five-digit codes ending in 111 are the equip confirmations for each category: 11111
      // weapon, 21111 armor, 31111 equipA, 41111 equipB. Each compares against
      // sprites[detailIndex].
      if (this.dialogCode == 11111) {
        this.renderer.drawWeaponCompare(graphics, this.weaponSlots[this.activeItemIndex], this.sprites, this.detailIndex);
        drawTextButton(graphics, 150, "\u662f\u5426\u88c5\u5907");
        drawChoiceButtons(graphics, 195);
      }
      if (this.dialogCode == 2110) {
      }
      if (this.dialogCode == 2111) {
        this.renderer.drawArmorGrid(graphics);
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.panelY, (this.screenWidth - 7) / 2, this.panelHeight);
        if (this.accessorySlots[this.activeItemIndex].name != "\u672a\u88c5\u5907") {
          this.renderer.drawArmorStats(graphics, this.accessorySlots[this.activeItemIndex]);
        }
        if (this.dirtyFlag) {
          drawTextButton(graphics, 120, "\u9009\u62e9\u9632\u5177");
        }
      }
      if (this.dialogCode == 21111) {
        this.renderer.drawArmorCompare(graphics, this.accessorySlots[this.activeItemIndex], this.sprites, this.detailIndex);
        drawTextButton(graphics, 150, "\u662f\u5426\u88c5\u5907");
        drawChoiceButtons(graphics, 195);
      }
      if (this.dialogCode == 3110) {
      }
      if (this.dialogCode == 3111) {
        this.renderer.drawEquipGrid(graphics, this.accessorySellCount, this.equipA);
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.panelY, (this.screenWidth - 7) / 2, this.panelHeight);
        if (this.equipA[this.activeItemIndex].name != "\u672a\u88c5\u5907") {
          this.renderer.drawAccessoryStats(graphics, this.equipA[this.activeItemIndex]);
        }
        if (this.dirtyFlag) {
          drawTextButton(graphics, 120, "\u9009\u62e9\u9632\u5177");
        }
      }
      if (this.dialogCode == 31111) {
        this.renderer.drawAccessoryCompare(graphics, this.equipA[this.activeItemIndex], this.sprites[this.detailIndex].weapon);
        drawTextButton(graphics, 150, "\u662f\u5426\u88c5\u5907");
        drawChoiceButtons(graphics, 195);
      }
      if (this.dialogCode == 4110) {
      }
      if (this.dialogCode == 4111) {
        this.renderer.drawEquipGrid(graphics, this.helmetFreeSlot, this.equipB);
        drawPageArrowImages(graphics, (this.screenWidth - 7) / 2, this.panelY, (this.screenWidth - 7) / 2, this.panelHeight);
        if (this.equipB[this.activeItemIndex].name != "\u672a\u88c5\u5907") {
          this.renderer.drawAccessoryStats(graphics, this.equipB[this.activeItemIndex]);
        }
        if (this.dirtyFlag) {
          drawTextButton(graphics, 120, "\u9009\u62e9\u9632\u5177");
        }
      }
      if (this.dialogCode == 41111) {
        this.renderer.drawAccessoryCompare(graphics, this.equipB[this.activeItemIndex], this.sprites[this.detailIndex].armor);
        drawTextButton(graphics, 150, "\u662f\u5426\u88c5\u5907");
        drawChoiceButtons(graphics, 195);
      }
      // Party screens. 2000 shows the limit as forceCount, and 3000 shows it as maxCharacters. The
      // surrounding panel width comes from the forceCount string in both cases.
      if ((this.dialogCode == 2000) || (this.dialogCode == 3000)) {
        paintHeroGrid(graphics);
        drawNameTag(graphics, 10, 28, "\u51fa  \u5f81");
        drawNameTag(graphics, this.screenWidth - this.font.stringWidth("\u9a91  \u5175") - 10, 28, "\u56de  \u8425");
        this.renderer.fillPanel(graphics, 1, 1, this.font.stringWidth("\u53c2\u6218 " + this.unitCount2 + "/" + this.forceCount) + 6, 20);
        this.renderer.drawFrame(graphics, 1, 1, this.font.stringWidth("\u53c2\u6218 " + this.unitCount2 + "/" + this.forceCount) + 6, 20);
        graphics.setColor(255, 219, 162); //ffdba2
        if (this.dialogCode == 2000) {
          graphics.drawString("\u53c2\u6218 " + this.unitCount2 + "/" + this.forceCount, 5, 3, 20);
        }
        if (this.dialogCode == 3000) {
          graphics.drawString("\u53c2\u6218 " + this.unitCount2 + "/" + this.maxCharacters, 5, 3, 20);
        }
      }
      if (this.dialogCode == 2) {
        drawTextBox(graphics, 3, "\u67e5  \u770b", 100);
        drawThreeLines(graphics, "\u67e5  \u770b", "\u4f7f  \u7528", "\u5f52  \u4ed3", 100);
      }
      // The price box is placed at fixed x 143 rather than measured from the screen width.
      if (this.dialogCode == 30000) {
        drawFundsLabel(graphics, 5, 10);
        this.renderer.fillPanel(graphics, 143, 7, this.font.stringWidth("\u53c2\u6218 " + this.maxGold), 20);
        this.renderer.drawFrame(graphics, 143, 7, this.font.stringWidth("\u53c2\u6218 " + this.maxGold) + 4, 20);
        graphics.setColor(255, 219, 162); //ffdba2
        graphics.drawString("\u4ef7\u683c " + this.maxGold, 145, 10, 20);
        if ((this.menuIndex2 == 1) && (this.sprites[this.detailIndex].item.label != "\u672a\u88c5\u5907")) {
          this.renderer.drawWeaponStats(graphics, this.sprites[this.detailIndex].item);
        }
        if ((this.menuIndex2 == 2) && (this.sprites[this.detailIndex].stats.name != "\u672a\u88c5\u5907")) {
          this.renderer.drawArmorStats(graphics, this.sprites[this.detailIndex].stats);
        }
        if ((this.menuIndex2 == 3) && (this.sprites[this.detailIndex].weapon.name != "\u672a\u88c5\u5907")) {
          this.renderer.drawAccessoryStats(graphics, this.sprites[this.detailIndex].weapon);
        }
        if ((this.menuIndex2 == 4) && (this.sprites[this.detailIndex].armor.name != "\u672a\u88c5\u5907")) {
          this.renderer.drawAccessoryStats(graphics, this.sprites[this.detailIndex].armor);
        }
        this.renderer.drawEquipmentPanel(graphics, this.sprites[this.detailIndex].title, this.sprites[this.detailIndex].item, this.sprites[this.detailIndex].stats, this.sprites[this.detailIndex].weapon, this.sprites[this.detailIndex].armor);
        if (this.dirtyFlag) {
          drawTextButton(graphics, 120, "\u9009\u62e9\u7cbe\u70bc\u7684\u90e8\u4f4d");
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
        drawTextButton(graphics, 90, "\u662f\u5426\u7cbe\u70bc");
        drawChoiceButtons(graphics, 150);
      }
      if (this.dialogCode == 30013) {
        drawTextButton(graphics, 100, "\u7cbe\u70bc\u6210\u529f");
      }
      if (this.dialogCode == 31013) {
        drawTextButton(graphics, 100, "\u8fbe\u5230\u94c1\u5320\u94fa\u5347\u7ea7\u4e0a\u9650");
      }
      // Codes 100000 and 101000 share the same message.
      if ((this.dialogCode == 100000) || (this.dialogCode == 101000)) {
        drawTextButton(graphics, 60, "\u91d1\u989d\u4e0d\u8db3");
      }
      if (this.dialogCode == 100001) {
        drawTextButton(graphics, 60, "\u65e0\u6cd5\u7cbe\u70bc");
      }
    }
  }
}

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends Canvas
{
	int screenWidth=240;
	int screenHeight=320;

	public static final int DEFAULT_SPEED=3;

	protected int facingMode=-3;

	protected int phase=-99;

	protected int phaseStep=0;

	Renderer renderer;

	Image bg1;
	Image bg2;
	Image[] iconImages=new Image[7];
	Image bi_map1;
	Image bi_hp;
	Image bi_bk_team;
	Image bi_atk_w;
	Image image_cursor5;
	Image image_attack;
	Image bi_monster_body;

	DataInputStream dataInputStream;

	CellMap[][] grid;

	int mapRows;

	int mapCols;

	String leftText=null;

	int UpPressed=0;
	int DownPressed=0;
	int RightPressed=0;
	int LeftPressed=0;

	int moveSpeed=1;

	/**
	 * Face 32 is monospace, style 1 is bold and size 8 is small.
	 */
	Font Afont=Font.getFont(32, 1, 8);

	int actionState=0;

	int camX=0;
	int camY=0;
	int curPosX=0;
	int curPosY=0;

	int tileSize=22;

	int activeUnit=-1;

	int enemyCount1=0;

	int monsterCount=0;

	int HERO_NUM_CUR=0;

	int lineHeight2=lineHeight+1;

	int pageIndex=0;

	int[] cardIndices=new int[30];

	int[] slotValues=new int[5];

	int[] hitRows=new int[10];
	int[] hitCols=new int[10];
	int[] hitTypes=new int[10];
	int[] damageTargets=new int[10];

	int fire=0;

	int[] actionOrder=new int[20];

	int heroMoveID=-1;

	int targetIndex=-1;

	int stageId=1;

	int readyStage=1;

	int magicLevel=1;

	boolean heroInvincible=false;

	boolean showDetail=false;

	int savedAction=0;

	Piece[] pieces=null;

	Skill[] armorList=null;

	Skill[] helmetList=null;

	int scrollOffset=0;

	int stepCount;

	int extMenuIndex2=1;

	int extMenuIndex=1;

	int blinkTick2=0;

	int menuIndex=0;

	int frameNum=0;

	int animTick=0;

	int lastKilled=-1;

	int itemCursor=0;

	int depth=0;

	int battleStarted=0;

	int moveCount=0;

	boolean hasKills=false;

	boolean stageEvent=true;

	boolean fFires=false;

	boolean fSave=false;

	Skill tempPart2=null;

	Skill tempPart1=null;

	int offsetX=0;

	int offsetY=0;

	int rNum=1;

	int showDialog=0;

	int dialogModeBak=0;

	int showDialogWait=0;

	int HERO_NUM_MAX=16;

	int detailIndex=0;

	boolean equipMark=false;

	int gold2=1000;

	int goalX=0;

	int goalY=0;

	int turnTimeMax=20;

	int itemCount=21;

	String msg=null;

	int next_stage=0;

	boolean showGoal=false;

	int current_skin=0;

	boolean autoMode=false;

	int canMoveMax=0;

	int stagexNum=11;

	StageData stageData;

	Officer[] officers_this;

	Soldier[] soldiers_this;

	Hero[] dragStart_now;

	Hero[] dragStart;

	/**
	 * Up and Down choose menuIndex 0 or 1, and Right commits the swap only while menuIndex is 0.
	 */
	public void equipArmor(int a, int b,Skill c)
	{
		if(UpPressed==1)
		{
			menuIndex=0;
		}
		if(DownPressed==1)
		{
			menuIndex=1;
		}
		if((RightPressed==1)&&(menuIndex==0))
		{
			// tempPart2 is scratch space. The three copies exchange the state of c with the
			// selected list entry.
			copyParticleState(tempPart2, c);
			copyParticleState(c,armorList[itemCursor]);
			copyParticleState(armorList[itemCursor], tempPart2);
		
			// Compacting must run before the loop, because the loop stops at the first empty slot.
			// A gap left by the swap would hide every entry after it.
			compactArmors();

			// stop at the first empty ("未装备") slot
			for (int i = 0; i < itemCount && armorList[i].name!="未装备"; i++)
			{
				updateEnemyFlags(i, a,b); 
			}
		}

	}
	
	/**
	 * The parameter order is (zone, skill, unitId), which differs from equipArmor's (zone, unitId,
	 * skill). Check the order when passing arguments.
	 */
	public void equipHelmet(int a, Skill c,int b)
	{
		if(UpPressed==1)
		{
			menuIndex=0;
		}
		if(DownPressed==1)
		{
			menuIndex=1;
		}
		if((RightPressed==1)&&(menuIndex==0))
		{
			copyParticleState(tempPart1, c);
			copyParticleState(c,helmetList[itemCursor]);
			copyParticleState(helmetList[itemCursor], tempPart1);

			compactHelmets();
			for (int i = 0; i < itemCount && helmetList[i].name!="未装备"; i++)
			{
				updateItemFlags(i, a,b); 
			}
		}

	}

	
	/**
	 * Selecting row a opens dialog b when the slot holds an item, otherwise dialog c with
	 * extMenuIndex2 reset. Variants B to D differ only in the slot read.
	 */
	public void selectEquipA(int a,int b,int c)
	{
		if(extMenuIndex2==a)
		{
			if(dragStart[detailIndex].item.name!="未装备")
			this.showDialog=b;
			else
			{
				this.showDialog=c;
				extMenuIndex2=0;
			}
			equipMark=true;
		}
	}
	
public void selectEquipB(int a,int b,int c)
{
	
	if(extMenuIndex2==a)
	{
		if(dragStart[detailIndex].stats.name!="未装备")
		this.showDialog=b;
		else
		{
			this.showDialog=c;
			extMenuIndex2=0;
			
		}
		equipMark=true;
	}
	
}

public void selectEquipC(int a,int b,int c)
{
	if(extMenuIndex2==a)
	{
		if(dragStart[detailIndex].weapon.name!="未装备")
		
			this.showDialog=b;
			
		else
		{
			this.showDialog=c;
			extMenuIndex2=0;
		}

		equipMark=true;
	}
	
}

public void selectEquipD(int a,int b,int c)
{
	if(extMenuIndex2==a)
	{
		if(dragStart[detailIndex].armor.name!="未装备")
		
			this.showDialog=b;
			
		else
		{
			this.showDialog=c;
			extMenuIndex2=0;
		}

		equipMark=true;
		
	}
	
}


	/**
	 * Right is handled after Left, so when both are pressed, Right's dialog and indices win.
	 */
	public void setTurnSelect(int a,int b)
	{

		if(LeftPressed==1)
		{
			this.showDialog=a;
			extMenuIndex2=1;
			
		}
		if(RightPressed==1)
		{
			this.showDialog=b;
			extMenuIndex2=0;
			
			extMenuIndex=1;
			equipMark=true;
		}
	}

	
/**
 * A pending equipMark closes the menu on entry. A Right press here sets equipMark, so the menu
 * closes on the next call, not this one.
 */
public void commitTurnSelect(int c,int d,int b)
{
	
	if(equipMark)
	{
		closeEquipMenu();
		
	}
	if(LeftPressed==1)
	{
		extMenuIndex2=1;
	
	}
	openListMenu(c,d, 0, 4,b);
	if(RightPressed==1)
	{
		equipMark=true;
	}
	
}
	
	/**
	 * Dialog codes 11111, 21111 and 41111 route the item, stats and armor slots through
	 * equipHelmet and helmetList. Code 31111 routes the weapon slot through equipArmor and
	 * armorList. The equip call runs first, so Up or Down pressed in the same frame already
	 * changes menuIndex before Right is read.
	 */
	public void applyTurnSelect(int a,int b)
	{
		if(this.showDialog==11111)
		{
			equipHelmet(dragStart[detailIndex].zone,dragStart[detailIndex].item,dragStart[detailIndex].unitId);
		}
		if(this.showDialog==21111)
		{
			equipHelmet(dragStart[detailIndex].zone,dragStart[detailIndex].stats,dragStart[detailIndex].unitId);
		}
		if(this.showDialog==31111)
		{
			equipArmor(dragStart[detailIndex].zone,dragStart[detailIndex].unitId,dragStart[detailIndex].weapon);
		}
		if(this.showDialog==41111)
		{
			equipHelmet(dragStart[detailIndex].zone,dragStart[detailIndex].armor,dragStart[detailIndex].unitId);
		}

	
		
		if(RightPressed==1)
		{
			if(menuIndex==0)
			{
				extMenuIndex2=1;
				this.showDialog=a;
				
			}
			if(menuIndex==1)
			{
				extMenuIndex2=1;
				this.showDialog=b;
				
			}
			
		}
	
	}
	


	/**
	 * The panel is widened by one wide glyph as padding and starts 3 pixels above the text top.
	 * Anchor 20 is TOP|LEFT.
	 */
	public void drawFundsLabel(Graphics g,int a,int b)
	{
		
		
		renderer.fillPanel(g, a, b-3, Afont.stringWidth("资金  "+gold2)+Afont.stringWidth("我"), 20);

		renderer.drawFrame(g, a, b-3, Afont.stringWidth("资金  "+gold2)+Afont.stringWidth("我"), 20);

		g.setColor(255, 219, 162);
		g.drawString("资金  "+gold2, a+2, b, 20);
	}
	


	/**
	 * b is measured up from the bottom of the screen. The clip is reset first so an earlier clip
	 * cannot cut the tag.
	 */
	public void drawNameTag(Graphics g,int a,int b,String s)
	{

		g.setClip(0, 0, screenWidth, screenHeight);
		renderer.fillPanel(g, a-3, screenHeight-b, Afont.stringWidth(s)+6, 20);

		renderer.drawFrame(g, a-3, screenHeight-b, Afont.stringWidth(s)+6, 20);
		g.setColor(255, 219, 162);
		g.drawString(s, a, screenHeight-b+2, 20);
	}
	


	

	/**
	 * Rebuilds the active list from roster entries flagged lame or hidden, keeping roster order.
	 * Slots past HERO_NUM_CUR keep their old references.
	 */
	public void collectActiveUnits()
	{
		HERO_NUM_CUR=0;
		for (int i = 0; i < HERO_NUM_MAX; i++)
		{
			if (dragStart[i].lame||dragStart[i].hidden)
			{
				dragStart_now[HERO_NUM_CUR] = dragStart[i];
				HERO_NUM_CUR++;
				
			}
		}
	}
	

	
	/**
	 * Same as startBattle, except that rNum is kept. The cursor uses the same gridY+1 row offset
	 * as the goal-cell checks.
	 */
	public void resetBattleState()
	{
		actionState=0;
		canMoveMax=0;
		stageEvent=true;
		depth=0;

		
		for (int i = 0; i < HERO_NUM_MAX; i++)
		{
			dragStart[i].alive=true;
		}
		curPosX=dragStart[0].gridX;
		curPosY=dragStart[0].gridY+1;


	}
	
	
	public void startBattle()
	{
		rNum=1;
		actionState=0;
		canMoveMax=0;
		stageEvent=true;
		depth=0;

		
		for (int i = 0; i < HERO_NUM_MAX; i++)
		{
			dragStart[i].alive=true;
		}
		curPosX=dragStart[0].gridX;
		curPosY=dragStart[0].gridY+1;


	

	}
	
	/**
	 * Stages 1, 2 and 11 read the active list (dragStart_now), while stages 3, 7 and 10 read fixed
	 * roster slots. The goal cells tested here are the ones updateMoveGrid marks as cleared.
	 */
	public void checkStageObjectives()
	{

		if(stageId==1&&grid[dragStart_now[0].gridY+1][dragStart_now[0].gridX].cleared)
		{
			stageEvent = true;
		}
		
		if(stageId==2)
		{
			if(grid[dragStart_now[1].gridY+1][dragStart_now[1].gridX].cleared)
			{
				stageEvent = true;
			}
			checkTurnLimit(5);
		}
		
		if(stageId==3)
		{
			if(grid[dragStart[4].gridY+1][dragStart[4].gridX].cleared)
			{
				stageEvent = true;
			}
			checkTurnLimit(8);
		}
		
		// updateMoveGrid marks this goal only when next_stage is above 8.
		if(stageId==10&&next_stage>9&&grid[dragStart[0].gridY+1][dragStart[0].gridX].cleared)
		{
			stageEvent = true;
		}
		
		if(stageId==4)
		{
			checkTurnLimit(5);
		}
		
		if(stageId==5)
		{
			checkOfficerTrigger("曹  操",3);
			
		}
		
		if(stageId==6)
		{
			checkOfficerTrigger("曹  操",2);
			
		}
		
		if(stageId==7)
		{
			if(grid[dragStart[2].gridY+1][dragStart[2].gridX].cleared)
			{
				stageEvent = true;
			}
			checkTurnLimit(5);
			
		}
		
		if(stageId==8)
		{
				checkTurnLimit(4);
			
		}
		
		if(stageId==9)
		{
			checkOfficerTrigger("张  辽",1);
			
		}

		if(stageId==11)
		{
			if(grid[dragStart_now[0].gridY+1][dragStart_now[0].gridX].cleared)
			{
				stageEvent = true;
			}
			checkTurnLimit(2);
			
		}
		
		
		if(stageId==12)
		{
			checkSoldierTrigger("朱  雀",6);
			
		}
		
		if(stageId==13||stageId==16)
		{
			checkOfficerTrigger("张  辽",4);
		}
		
		if(stageId==14)
		{
			checkTurnLimit(6);
		}
		
		if(stageId==15)
		{
			checkSoldierTrigger("玄  武",6);
		}
		
		if(stageId==17)
		{
			checkSoldierTrigger("白  虎",4);
		}
		
		if(stageId==18)
		{
			checkOfficerTrigger("张  辽",5);
		}
		
		if(stageId==19)
		{
			checkSoldierTrigger("青  龙",4);
		}
		
		if(stageId==20)
		{
			checkOfficerTrigger("地狱吕布",4);
		}
		
		if(stageId==21)
		{
			checkOfficerTrigger("曹  操",5);
		}
		
		if(stageId==22)
		{
			checkOfficerTrigger("左  慈",3);
		}
		
		// Exploration stages 100 to 102 end when the first soldier's level reaches 0.
		if((stageId==100||stageId==101||stageId==102)&&soldiers_this[0].level==0)
		{
			stageEvent = true;
		}
		

		
	}
	

	public void checkStageConditions()
	{

		
		if(stageId==3)
		{
			for (int i = 0; i < HERO_NUM_CUR; i++)
			{
				
				if (dragStart_now[i].gridX>8&&next_stage==5) 
					stageEvent = true;
				
			}
			
			if(next_stage==6)
		{
			stageEvent = true;
		}
		}
		
		if(stageId==5)
		{
			for (int i = 0; i < HERO_NUM_CUR; i++)
			{
				
				// The bounds are exclusive, so the region is gridX 8..19 and gridY 1..7.
				if (dragStart_now[i].gridX>7&&dragStart_now[i].gridX<20&&dragStart_now[i].gridY>0&&dragStart_now[i].gridY<8&&next_stage==2) 
				{
					stageEvent = true;
					break;
				}
			}
		}
		
		if(stageId==10)
		{
			for (int i = 0; i < HERO_NUM_CUR; i++)
			{
				
				// The region is gridX 9..17 and gridY 3..10.
				if (dragStart_now[i].gridX>8&&dragStart_now[i].gridX<18&&dragStart_now[i].gridY>2&&dragStart_now[i].gridY<11&&next_stage==2) 
				{
					stageEvent = true;
					break;
				}
			}
			
			for (int i = 0; i < enemyCount1; i++)
			{
				
				if ((officers_this[i].title=="张  辽"||officers_this[i].title=="王  双")&&officers_this[i].round==0&&next_stage==3) 
				{
					stageEvent = true;
					break;
				}
			}
			
			if(next_stage==5)
			{
				stageEvent = true;
			}
		}
		
		if(stageId==4)
		{

		}
		
	if (stageId==12)
	{

		for (int i = 0; i < HERO_NUM_CUR; i++)
		{
			// This matches any active hero in row 12 or above.
			if (dragStart_now[i].gridY<13&&next_stage==2)
			{
				stageEvent = true;
				break;
			}
		}
	}
	
	if (stageId==15)
	{
		for (int i = 0; i < HERO_NUM_CUR; i++)
		{
			if (dragStart_now[i].gridY<13&&next_stage==2)
			{
				stageEvent = true;
				break;
			}
		}
	}
	
	if (stageId==17||stageId==19)
	{
		for (int i = 0; i < HERO_NUM_CUR; i++)
		{
			if (dragStart_now[i].gridY<13&&next_stage==2)
			{
				stageEvent = true;
				break;
			}
		}
	}
		
	
	if (stageId==14)
	{
		
		if(rNum==6&&next_stage==2&&actionState==101)
		{
			stageEvent = true;
		}
		
		if(next_stage==3)
		{
			stageEvent = true;
		}
	}


	
	
	}
	
	

	/**
	 * Each failing check overwrites msg, so when several hold, the last one's message is shown. A
	 * limit of 35 ends the stage once rNum reaches 36.
	 */
	public void checkDefeat()
	{
		
		if(rNum>turnTimeMax)
		{
			msg="超过最大回合数";
			actionState=-6;
			
		}
		checkUnitDead(0);
		
		if(stageId==2)
		{
			checkUnitDead(1);
		}
		
		if(stageId==3)
		{
			checkUnitDead(4);
		}
	if(stageId==4||stageId==12||stageId==15||stageId==17||stageId==19)
	{
		checkUnitDead(6);
	}

	if (stageId==7)
	{
		checkUnitDead(2);
	}
		

			
	}
	

	/**
	 * The index is into the full roster dragStart, not the active list. A unitId of 0 counts as
	 * fallen.
	 */
	public void checkUnitDead(int i)
	{
		if(dragStart[i].unitId==0)
		{
			msg=""+dragStart[i].title+"阵亡";
			actionState=-6;
		}
		
	}
	
	/**
	 * Level 0 counts as defeated. When monsterCount is 0, the stage event fires at once.
	 */
	public void checkSoldiersAlive()
	{
		int m=0;
		for (int i = 0; i < monsterCount; i++)
		{
			
			if (soldiers_this[i].level!=0)
			{
				m++;
			}
		}

		if (m==0)
		{
			stageEvent = true;
		}
	}
	
/**
 * Counts officers with a nonzero round, excluding unitId 34. With enemyCount1 at 0 the count is 0
 * and the event fires immediately.
 */
public void checkTurnLimit(int ei)
	{
		int enemyNum=0;
		for (int i = 0; i < enemyCount1; i++)
		{
			
			if (officers_this[i].unitId!=34&&officers_this[i].round!=0)
			{
				enemyNum++;
			}
		}
		if (enemyNum==0)
		{
			stageEvent = true;
			this.next_stage=ei;
		}
	}
	
	public void checkOfficerTrigger(String ofName,int ei)
	{
		for (int i = 0; i < enemyCount1; i++)
		{
			
			if (officers_this[i].title==ofName&&officers_this[i].round==0)
			{
				stageEvent = true;
				this.next_stage=ei;
			}
		}
	}
	
	public void checkSoldierTrigger(String soName,int ei)
	{
		for (int i = 0; i < monsterCount; i++)
		{
			
			if (soldiers_this[i].head==soName&&soldiers_this[i].level==0)
			{
				stageEvent = true;
				this.next_stage=ei;
			}
		}
	}


	/**
	 * Every cell is cleared first, so no goal from an earlier stage survives. The grid is indexed
	 * [row][column], and goalX/goalY give the column and row of the first goal cell.
	 */
	public void updateMoveGrid()
	{

		for (int y = 0; y < mapRows; y++)
		{
			for (int x = 0; x < mapCols; x++)
			{
				grid[y][x].cleared = false;
			}
		}

		// mark the goal cells of the current stage
		if (stageId == 1)
		{
			showGoal=true;
			// Stage 1 marks the ring of cells in columns 12 to 14 and rows 1 to 3. The centre cell
			// [2][13] is left unmarked.
			grid[1][12].cleared = true;
			grid[2][12].cleared = true;
			grid[3][12].cleared = true;
			grid[1][13].cleared = true;
			grid[3][13].cleared = true;
			grid[1][14].cleared = true;
			grid[2][14].cleared = true;
			grid[3][14].cleared = true;
			goalX=12;
			goalY=1;
		}


		if (stageId == 2)
		{
			showGoal=true;
			grid[14][19].cleared = true;
			goalX=19;
			goalY=14;
		}

		if (stageId == 3)
		{
			showGoal=true;
			grid[13][19].cleared = true;
			goalX=19;
			goalY=13;
		}
		

		if (stageId == 7)
		{
			showGoal=true;
			grid[13][0].cleared = true;
			grid[14][0].cleared = true;
			goalX=0;
			goalY=13;
		}
		
		if (stageId == 10&&next_stage>8)
		{
			showGoal=true;
			grid[13][19].cleared = true;
			goalX=19;
			goalY=13;
		}
		
		if (stageId == 11)
		{
			showGoal=true;
			grid[14][22].cleared = true;
			goalX=22;
			goalY=14;
		}

		// Stages 1 to 3 keep showGoal true. From stage 4 on, only stages 7, 11 and stage 10 with
		// next_stage past 8 show a goal.
		if (stageId >= 4&&stageId!=7&&(stageId!=10||next_stage<=8)&&stageId!=11)
		{
			showGoal=false;
		}

		if (stageId==100||stageId==101||stageId==102)
		{
			showGoal=false;
		}
	}

	public void drawMoveGrid(Graphics g)
	{

		// The colour alternates every three frames: frames 0 to 2 are yellow and frames 3 to 5 are
		// green.
		if (frameNum%6 < 3)
		{
			g.setColor(200, 200, 0);
		} else
		{
			g.setColor(0, 200, 0);
		}

		for (int y = 0; y < mapRows; y++)
		{

			for (int x = 0; x < mapCols; x++)
			{
				if (grid[y][x].cleared)
				{
					// For example, tile column 12 with tileSize 22 and camX 100 is drawn at x=164.
					g.fillRect(x * tileSize - camX, y
							* tileSize - camY,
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
public void drawTurnDialog(Graphics g)
{

this.setText("", 100);

if(stageId<100)
{
	if(stageId==10&&next_stage==10)
	{
		this.setText(stageData.specialObjective, 136);
	}
	else
		this.setText(stageData.victoryConditions[stageId-1], 136);
}
else
{
	this.setText(stageData.exploreObjectives[stageId-100], 136);
}

renderer.fillPanel(g, (screenWidth-154)/2, 47, 154 , lineHeight2*7+4);
renderer.drawFrame(g, (screenWidth-154)/2, 47, 154, lineHeight2*7+4);
g.setColor(255, 219, 162);

this.drawTextLines(g, (screenWidth-136)/2, 47+4);

// The round counter goes on text row 6, the last of the seven rows.
g.drawString("回合数："+rNum+"/"+turnTimeMax, (screenWidth-136)/2, 47+4+6*lineHeight2, 20);
}



/**
 * Only magicLevel values 1 to 22 are handled; any other value keeps the previous settings.
 * HERO_NUM_MAX bounds the loops over dragStart, so the roster must have at least that many
 * entries.
 */
public void applyStageConfig()
{
	if(magicLevel==1)
	{
		turnTimeMax=35;
		HERO_NUM_MAX=1;
		current_skin=1;
	}
	
	if(magicLevel==2)
	{
		turnTimeMax=35;
		HERO_NUM_MAX=5;
		current_skin=5;
	}
	
	if(magicLevel==3)
	{
		turnTimeMax=30;
		HERO_NUM_MAX=5;
		current_skin=2;
	}

	

	if(magicLevel==4)
	{
		turnTimeMax=25;
		HERO_NUM_MAX=9;
		current_skin=8;
	}
	
	if(magicLevel==5)
	{
		turnTimeMax=35;
		HERO_NUM_MAX=9;
		current_skin=8;
	}
	
	if(magicLevel==6)
	{
		turnTimeMax=35;
		HERO_NUM_MAX=13;
		current_skin=8;
	}
	
	if(magicLevel==7)
	{
		turnTimeMax=35;
		HERO_NUM_MAX=13;
		current_skin=2;
	}
	
	if(magicLevel==8)
	{
		turnTimeMax=35;
		HERO_NUM_MAX=13;
		current_skin=8;
	}
	
	if(magicLevel==9)
	{
		turnTimeMax=35;
		HERO_NUM_MAX=14;
		current_skin=8;
	}
	
	if(magicLevel==10)
	{
		turnTimeMax=40;
		HERO_NUM_MAX=14;
		current_skin=8;
	}
	
	if(magicLevel==11)
	{
		turnTimeMax=30;
		HERO_NUM_MAX=14;
		current_skin=5;
	}
	
	if(magicLevel==12)
	{
		turnTimeMax=25;
		HERO_NUM_MAX=14;
		current_skin=8;
	}
	
	if(magicLevel==13)
	{
		turnTimeMax=35;
		HERO_NUM_MAX=14;
		current_skin=8;
	}
	
	if(magicLevel==14)
	{
		turnTimeMax=35;
		HERO_NUM_MAX=14;
		current_skin=8;
	}
	
	if(magicLevel==15)
	{
		turnTimeMax=25;
		HERO_NUM_MAX=14;
		current_skin=8;
	}
	
	if(magicLevel==16)
	{
		turnTimeMax=35;
		HERO_NUM_MAX=14;
		current_skin=8;
	}
	
	if(magicLevel==17)
	{
		turnTimeMax=25;
		HERO_NUM_MAX=14;
		current_skin=8;
	}
	
	if(magicLevel==18)
	{
		turnTimeMax=35;
		HERO_NUM_MAX=14;
		current_skin=8;
	}
	
	if(magicLevel==19)
	{
		turnTimeMax=25;
		HERO_NUM_MAX=14;
		current_skin=8;
	}
	
	if(magicLevel==20)
	{
		turnTimeMax=30;
		HERO_NUM_MAX=14;
		current_skin=8;
	}
	
	if(magicLevel==21)
	{
		turnTimeMax=40;
		HERO_NUM_MAX=14;
		current_skin=8;
	}

	if(magicLevel==22)
	{
		turnTimeMax=99;
		HERO_NUM_MAX=14;
		current_skin=8;
	}
}

	
	public void initStage()
	{


		releaseTopImages();
		battleStarted=1;
		phase=1;
		phaseStep=3;
		next_stage=0;
		applyStageConfig();

		stageData.reset();
		
		refreshStage();

	    updateMoveGrid();
		placeCursors();	
		spawnUnits();
		
		for (int i=0;i<HERO_NUM_CUR;i++)
		{
			dragStart_now[i].cells=new byte[stagexNum][stagexNum];
			
		}
		
		
		for (int i = 0; i < enemyCount1; i++)
		{
			officers_this[i].grid=new byte[stagexNum][stagexNum];
			
		}
		
		// These stages start every officer at round 0. In stages 15, 17 and 19, soldiers with the
		// listed heads also start at level 0, which the soldier checks treat as already defeated.
		if(stageId==12)
		for (int i = 0; i < enemyCount1; i++)
		{
			officers_this[i].round=0;
			
		}
		
		if(stageId==15)
		{
			for (int i = 0; i < enemyCount1; i++)
			{
				officers_this[i].round=0;
				
			}	
			for (int i = 0; i < monsterCount; i++)
			{
				if(soldiers_this[i].head=="朱  雀")
				{
					soldiers_this[i].level=0;
				}
			}	
		}
		
		if(stageId==17)
		{
			for (int i = 0; i < enemyCount1; i++)
			{
				officers_this[i].round=0;
				
			}	
			for (int i = 0; i < monsterCount; i++)
			{
				if(soldiers_this[i].head=="朱  雀"||soldiers_this[i].head=="玄  武")
				{
					soldiers_this[i].level=0;
				}
			}	
		}
		
		if(stageId==19)
		{
			for (int i = 0; i < enemyCount1; i++)
			{
				officers_this[i].round=0;
				
			}	
			for (int i = 0; i < monsterCount; i++)
			{
				if(soldiers_this[i].head=="朱  雀"||soldiers_this[i].head=="玄  武"||soldiers_this[i].head=="白  虎")
				{
					soldiers_this[i].level=0;
				}
			}	
		}

		for (int i = 0; i < enemyCount1; i++)
		{
			initUnitStats(i);
			applyUnitEffects(i);
			placeUnit(i);
		}
		
		

		// The count is fixed at 14 whatever HERO_NUM_MAX is, so dragStart needs at least 14
		// entries. gold and power take their starting values from shots and target.
		initHeroes(dragStart, 14);

        for(int i=0;i<14;i++)
        {
        	updatePixelPos(i);
        	dragStart[i].gold=dragStart[i].shots;
        	dragStart[i].power=dragStart[i].target;
        }
	
		// This must run after units are placed, since it reads their positions.
		updateUnitSides();

		startBattle();
		// The save runs after startBattle, so it stores the freshly reset state.
		if(fSave)
		saveFullState();
		boostSummonSpeed();
		if(stageId==22)
		{
			for (int i = 0; i < monsterCount; i++)
			{
				soldiers_this[i].unitIdx=1;
			}
		}
		
	}

	
	public void updateTurn()
	{
		loadSaveSlot();
		if ((battleStarted == 1&&(stageId==readyStage||savedAction==3000||savedAction==2000))||facingMode==11)
		{
			beginPlayerTurn();
		}
	}


	public void beginPlayerTurn()
	{

		loadFullState();
		stageEvent = false;
		for (int i = 0; i < HERO_NUM_CUR; i++)
		{

		}
		if(fFires)
		updateMoveGrid();
		actionState = 0;
		curPosX = dragStart[0].gridX;
		curPosY = dragStart[0].gridY+1;

	}


	/**
	 * An officer whose atk equals hero 0's gridX keeps its previous gen. With mapCols 24, heroes
	 * in columns 0 to 11 get rank 1.
	 */
	public void updateUnitSides()
	{
		//如果hero x坐标大于monster则 monster gen为 1,小于则为 0
		for (int i = 0; i < enemyCount1; i++)
		{
			if (officers_this[i].atk > dragStart_now[0].gridX)
			{
				officers_this[i].gen = 0;
			}
			if (officers_this[i].atk < dragStart_now[0].gridX)
			{
				officers_this[i].gen = 1;
			}
		}

		for (int i = 0; i < HERO_NUM_CUR; i++)
		{
			if (dragStart_now[i].gridX < mapCols/2)
			{
				dragStart_now[i].rank = 1;
			} else
			{
				dragStart_now[i].rank=0;
			}
		}
	}


		
	public void paintHud(Graphics g)
	{

	}
	
	
	/**
	 * Thresholds use integer division: with unitLimit 301, stages 100 and 101 trigger at hp 150 or
	 * less, and stage 102 at hp 200 or less.
	 */
	public void checkRecruitEvent()
	{

		
		if(stageId==100&&soldiers_this[0].hp<=soldiers_this[0].unitLimit/2&&next_stage==2)
		{
			stageEvent = true;
			soldiers_this[0].zoom=2;
			soldiers_this[0].speed=soldiers_this[0].speed+3;
			soldiers_this[0].nodeCount=soldiers_this[0].nodeCount+1;
			soldiers_this[0].elapsed=soldiers_this[0].elapsed+3;
			soldiers_this[0].fired=soldiers_this[0].fired+1;

		}
		
		if(stageId==101&&soldiers_this[0].hp<=soldiers_this[0].unitLimit/2&&next_stage==2)
		{
			stageEvent = true;
			soldiers_this[0].zoom=2;

		}
		
		if(stageId==102&&soldiers_this[0].hp<=soldiers_this[0].unitLimit*2/3&&next_stage==2)
		{
			stageEvent = true;
			soldiers_this[0].zoom=2;

		}
	}

	/**
	 * Each hit adds the damage plus a cooldown percent bonus to this hero's tally on the soldier,
	 * but hp loses only the raw damage. For example, damage 40 with cooldown 25 adds 40+10=50 to
	 * the tally and takes 40 hp. Integer division drops fractions. The index i reads both
	 * damageTargets (10 entries) and cardIndices, so it must stay below 10.
	 */
	public void applyDamage(int i)
	{

		 soldiers_this[cardIndices[i]].tileList[activeUnit] += damageTargets[i]
					+ damageTargets[i] * dragStart_now[activeUnit].cooldown / 100;
			soldiers_this[cardIndices[i]].hp -= damageTargets[i];
			if ( soldiers_this[cardIndices[i]].hp <= 0)
			{
				// The tally is credited before hp is clamped to 0, so an overkill still counts
				// toward the tally.
				accumulateHeroBarMonster(activeUnit, cardIndices[i]);
				soldiers_this[cardIndices[i]].hp = 0;
				blinkTick2 = 0;
				hasKills = true;
				soldiers_this[cardIndices[i]].kill=true;
				lastKilled = cardIndices[i];
			}
	}



}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle map canvas. It holds the cursor, camera, planned path and per-turn attack state for the
 * active enemy (`activeEnemy`) and the hero units in `units2`.
 */
public class BattleCanvas extends Canvas {
	int screenWidth = 240, screenHeight = 320;
    public static final int DEFAULT_SPEED = 3;

    UiScreen renderer;

	Image cursorImage,upDownImage,cursorImage5,attackImage1;
	Animation cells[][];

	int mapRows, colCount, aimFlag=0,downPressed=0,leftPressed=0,selectFlag=0, emptySlots=0,hoverIndex=0;
	protected boolean paused = false;
    int actionState=0;
    int cameraX=0,cameraY=0,cursorCol=0,cursorRow=0,backCount=0,tileSize=22;// 摄像机定位坐标,光标坐标
    int activeUnit=-1,activeEnemy=-1,unitCount=0,selectIndex=0,enemyCount=0,pathProgress=0;
    int[] enemyIds=new int[30];
    byte[] currentRowIndex=new byte[150],rowmini=new byte[150],reachCost=new byte[150];
    byte[] rowIndex=new byte[15],rowline=new byte[15],markIndex=new byte[15];// 移动路径的列坐标,行坐标
    int[] comboSlots=new int[10],damageDealt=new int[20],candidateIndices=new int[35];
    int candidateCount=0,moveWayX=0,moveWayY=0,followUnit=0;
    int primaryTargetIndex=-1,magicTarget=-1,lastIndex=-1,activeIndex=-1,lastTarget=-1;
    Button[] items2 = null;
    Gear[] weaponSlots = null;
    Accessory[] accessorySlots = null;
    Skill[] equipA = null;
    Skill[] equipB = null;
    int pathLength=0,moveSteps=0,actionCode=0,attackPower=0,counterFlag=0,deadCount=0,eventState=0,scriptState=0,fireFlag=0;
    int drawX,drawY;
    int menuIndex2=1,pageIndex=1,pageCount=0,blinkTick2=0,scrollTimer=0,actionState2=0,animLoops=0,critCount=0,lastKilled=-1,attackStep=0,delayTicks=0;
    boolean busy=false,moveFinished=false,attackHit=false,hasKills=false,attackPending=false,battleOver2=false,isFighting=false;
    int roundNumber=1,dialogCode=0,comboCount=0,bonusValue=0,timeLimit=1000,blinkTicks=0;
    EnemyUnit[] units;
    Hero[] units2;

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
        // Target lookup at the cursor runs only while no action, event or script state is active.
        // `findAttackTarget` always runs.
        if (actionState==0&&eventState==0&&scriptState==0)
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
    		rowIndex[0]=(byte)x;
    		rowline[0]=(byte)y;
    		pathProgress=0;pathLength=0;animLoops=0;busy=false;
    		animLoops=0;
            moveSteps=pathLength;backCount=0;
            return;
		}
    	busy=true;moveFinished=false;
		int i;
        rowIndex[0]=(byte)x;
        rowline[0]=(byte)y;
        fireFlag=fire;
        collectNeighbors(x,y);
        rowIndex[1]=currentRowIndex[0];
        rowline[1]=rowmini[0];
        pathLength=1;
        // 逐格取下一步坐标，最多记录12步
        for (i=2;i<12;i++){
            // This compares entry i-1, the last one written, so `pathLength` counts entries 0..i-1
            // with the destination last. A one-step path gives `pathLength` 2. If the destination
            // is never reached, `pathLength` stays 1.
            if (x0==currentRowIndex[0]&&y0+1==rowmini[0]){
                 pathLength=i;
                 break;}
            else{collectNeighbors(currentRowIndex[0],rowmini[0]);
                 rowIndex[i]=currentRowIndex[0];
                 rowline[i]=rowmini[0];
                 // The cursor ends on the last path cell whose `index` equals `gridCost`.
                 if (cells[rowmini[0]][currentRowIndex[0]].index==gridCost)
                 {
                  cursorCol=currentRowIndex[0];
                  cursorRow=rowmini[0];
                 }
            }
        }
        animLoops=0;
        moveSteps=pathLength;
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
	                    markInRange(activeEnemy,candidateIndices[0]);
			            for (int i=0;i<enemyCount;i++)
			            	{
	                    		units2[enemyIds[i]].dodges=calcUnitX(units2[enemyIds[i]].col, units2[enemyIds[i]].zone, units2[enemyIds[i]].maxPower, units2[enemyIds[i]].stats.sizeW,units2[enemyIds[i]].weapon.totalA ,units2[enemyIds[i]].armor.totalA, units2[enemyIds[i]].sizeY,units2[enemyIds[i]].spin);
	                    		// Integer maths: `wins` 80 and `def` 150 give 120, and `dodges` 30
	                    		// then leaves 90. `damageDealt` has 20 entries, so `enemyCount`
	                    		// must not exceed 20.
	                    		damageDealt[i]=(units[activeEnemy].wins*renderer.elementSkills[units[activeEnemy].target].def/100)-units2[enemyIds[i]].dodges;
			            		if (damageDealt[i]<1)damageDealt[i]=1;// 伤害至少为1
			            		units2[enemyIds[i]].gold=units2[enemyIds[i]].gold-damageDealt[i];
			            		// A target at `gold` 0 or below is frozen, unstunned and clamped
			            		// to 0.
			            		if (units2[enemyIds[i]].gold<=0){
			            			accumulateEnemyBar(activeEnemy,enemyIds[i]);
			            			hasKills=true;
			            			units2[enemyIds[i]].frozen=true; units2[enemyIds[i]].stunned=false;
			            			units2[enemyIds[i]].gold=0;
			            			lastKilled=enemyIds[i];
			            	}
	        			}
			        	deadCount=0;
			            // This pass counts every frozen target in `enemyIds`, including ones
			            // frozen before this attack. `comboSlots` holds only 10.
			            for (int i=0;i<enemyCount;i++){// 记录被击倒的目标
					        	if (units2[enemyIds[i]].frozen)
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
	        	// Ends the fight. After `unitCount` such calls, `scrollTimer` resets and
	        	// `battleOver2` is set.
	        	actionState2=0;isFighting=false;units[activeEnemy].visible=false;
	        	if (scrollTimer<unitCount)scrollTimer=scrollTimer+1;
	        	if(scrollTimer==unitCount){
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
    		collectUnitsWithTargets(enemyIds[attackPower]);
    		}
    	actionCode++;
    	if (actionCode==25){
			if (attackPower<(enemyCount-1))
		    	{attackPower++;
			    actionCode=7;}
			else {
				attackPower=0;
				counterFlag=0;
				if (counterFlag==0){
					actionCode=0;
					if (hasKills==false)
						{actionState2=0;isFighting=false;
						if (scrollTimer<unitCount)scrollTimer=scrollTimer+1;}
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
        units[activeEnemy].turn=sumCoords(units[activeEnemy].flags,units[activeEnemy].armor.bonusB,units[activeEnemy].rank,units[activeEnemy].sub);
		// Destination equals the unit's own cell, so `planMovePath` returns at once and the unit
		// does not move.
		planMovePath(units[activeEnemy].atk,units[activeEnemy].def+1,units[activeEnemy].atk,units[activeEnemy].def,units[activeEnemy].gen,units[activeEnemy].turn);
		if(critCount==1){}
		if(critCount==0){}
		if(critCount==2){
        sortCandidatesByUnitOrder();
        isFighting=true;
        sortCandidatesByUnitOrder();
		}
	    
    }
    public void handleMoveCommand(){
        units[activeEnemy].turn=sumCoords(units[activeEnemy].flags,units[activeEnemy].armor.bonusB,units[activeEnemy].rank,units[activeEnemy].sub);
        computeReachOdd(units[activeEnemy].turn,8,units[activeEnemy].atk,units[activeEnemy].def);
		if(critCount==0)planMovePath(units[activeEnemy].atk,units[activeEnemy].def+1,units[activeEnemy].atk,units[activeEnemy].def,units[activeEnemy].gen,units[activeEnemy].turn);
		if(critCount==1){
			// Plans toward `moveWayX`/`moveWayY`, steps the cursor back toward the unit until it
			// reaches a fired tile, then re-plans to that tile.
			planMovePath(moveWayX,moveWayY,units[activeEnemy].atk,units[activeEnemy].def,units[activeEnemy].gen,units[activeEnemy].turn);scrollUntilOpenTile(units[activeEnemy].atk,units[activeEnemy].def);
			planMovePath(cursorCol,cursorRow,units[activeEnemy].atk,units[activeEnemy].def,units[activeEnemy].gen,units[activeEnemy].turn);}
		if(critCount==2){
			isFighting=true;
			scanTargetsFrom(units[activeEnemy].depth);
			sortCandidatesByUnitOrder();
			findTargetForTower(units[activeEnemy].depth);
			System.out.println("moveWayX"+moveWayX);
			System.out.println("moveWayY"+moveWayY);
			cursorCol=moveWayX;
			cursorRow=moveWayY;
			planMovePath(cursorCol,cursorRow,units[activeEnemy].atk,units[activeEnemy].def,units[activeEnemy].gen,units[activeEnemy].turn);}
    }
    public void handleSkillCommand(){
        units[activeEnemy].turn=sumCoords(units[activeEnemy].flags,units[activeEnemy].armor.bonusB,units[activeEnemy].rank,units[activeEnemy].sub);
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
			cursorCol=moveWayX;
			cursorRow=moveWayY;
			planMovePath(cursorCol,cursorRow,units[activeEnemy].atk,units[activeEnemy].def,units[activeEnemy].gen,units[activeEnemy].turn);
		}
    }
    public void handleSupportCommand(){
        units[activeEnemy].turn=sumCoords(units[activeEnemy].flags,units[activeEnemy].armor.bonusB,units[activeEnemy].rank,units[activeEnemy].sub);
        computeReachOdd(units[activeEnemy].turn,12,units[activeEnemy].atk,units[activeEnemy].def);
        if (critCount==0){
    	selectNearestTarget(units2[followUnit].gridX,units2[followUnit].gridY);
        planMovePath(moveWayX,moveWayY,units[activeEnemy].atk,units[activeEnemy].def,units[activeEnemy].gen,units[activeEnemy].turn);scrollUntilOpenTile(units[activeEnemy].atk,units[activeEnemy].def);
		planMovePath(cursorCol,cursorRow,units[activeEnemy].atk,units[activeEnemy].def,units[activeEnemy].gen,units[activeEnemy].turn);}
        if (critCount==1){planMovePath(moveWayX,moveWayY,units[activeEnemy].atk,units[activeEnemy].def,units[activeEnemy].gen,units[activeEnemy].turn);scrollUntilOpenTile(units[activeEnemy].atk,units[activeEnemy].def);
		planMovePath(cursorCol,cursorRow,units[activeEnemy].atk,units[activeEnemy].def,units[activeEnemy].gen,units[activeEnemy].turn);}
        if(critCount==2){
        	isFighting=true;
            scanTargetsFrom(units[activeEnemy].depth);
    		sortCandidatesByUnitOrder();
    		findTargetForTower(units[activeEnemy].depth);
    		cursorCol=moveWayX;
    		cursorRow=moveWayY;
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
}

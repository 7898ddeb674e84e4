import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Battle screen. Unit rows are stored one less than cursor rows, so a unit at row r sits under
 * cursorY r+1, and the terrain table is read at cells[row+1][col].
 */
public class BattleCanvas extends Canvas {
    int screenWidth=240;
    public static final int MODE_PLAY=1;
    public static final int DEFAULT_SPEED=3;
    UiScreen renderer;
    int operateStamp=0;
    Image cursorImage4;
    Image cursorImage5;
    Image[] tiles = new Image[88];
    Image[] frames = new Image[35];
    Image[] dialog  = new Image[35];
    Image[] icons = new Image[7];
    Image cursorImage2;
    Image panelImage;
    Image statusImage;
    Image markerImage;
    DataInputStream dataInput;
    Animation[][] cells;
    String currentText=null;
    int scrollOffset=0;
    int menuIndex=0;
    int menuRow=0;
    int actionMode=0;
    int gold2=0;
    int turnLimit=6;
    int menuCount=0;
    int actionState=0;//攻击,移动等行为状态
    int cursorX=0;
    int cursorY=0;
    int selectHeroIndex=0;
    int activeUnit=-1;
    int activeHero=-1;
    int activeEnemy=-1;
    int battleTurn=0;
    int heroCount=0;
    int lineHeight2=lineHeight+1;
    int cellSize=30;
    int stepCount=0;
    int unitTargetCount=0;
    int enemyTargetCount=0;
    int attackerCount2=0;
    int[] unitTargetIds = new int[30];
    int[] enemyTargetIds = new int[30];
    int[] heroTargetIds = new int[30];
    int[] deadUnitIds = new int[10];
    int[] deadEnemyIds = new int[5];
    int[] damageDealt = new int[20];
    int[] healAmounts = new int[20];
    int[] damageTargets = new int[10];
    int[] candidateIndices = new int[35];
    int Vx=0;
    int Vy=0;
    int selectedIndex=-1;
    int speedLevel=1;
    boolean animating=false;
    boolean enemyLevelUpPending=false;
    boolean battleEnded=false;
    boolean autoPlay=false;
    boolean enemyStatUpPending=false;
    boolean enemySkillUpPending=false;
    int menuState=0;
    Item[] items=null;
    Item[] items2=null;
    Setting[] bossTypes=null;
    int actionCount2=0;
    int actionCode=0;
    int targetIndex=0;
    int defensePower=0;
    int effectHeroIndex=0;
    int counterFlag=0;
    int deadCount=0;
    int deadEnemyCount=0;
    int frameTick=0;
    int pageIndex=1;
    int frameIndex=-1;
    int blinkTick2=0;
    int frameCounter2=0;
    int enemyTurnIndex=0;
    int actionState2=0;
    int pendingMoves=0;
    int aiPlan=0;
    int lastKilled=-1;
    int activeItemIndex=0;
    int dialogStep=0;
    int targetEnemy=0;
    int possibleTarget=0;
    boolean targetIsEnemy=false;
    boolean canAttack=false;
    boolean counterTriggered=false;
    boolean attackHit=false;
    boolean hasKills=false;
    boolean attackPending=false;
    boolean battleOver2=false;
    boolean isFighting=false;
    int viewX=0;
    int viewY=0;
    int round=1;
    int bonus=0;
    int orderCount=0;
    int timeLimit=1000;
    int randomRoll=0;
    int damage=0;
    int[] statValues = new int[8];
    int index1=0;
    int index2=0;
    int waitTicks=0;
    boolean battleOver=false;
    Random random;
    Unit[] units;
    Enemy[] enemies;
    Hero[] units2;
    Hero[] heroPool;


    public void pickTarget(){
        int A=0,B=0;

        int temp5=0;

        // A and B split the 0 to 9 roll. aiType 1 gives 30% no spell, 50% the first spell of the
        // pair and 20% the second. aiType 2 gives 30/30/40. Any other aiType leaves A=B=0, so the
        // roll always lands in the second-spell band.
        if(enemies[activeHero].aiType==1){
            A=3;B=8;
        }
        if(enemies[activeHero].aiType==2){
            A=3;B=6;
        }

        updateEffectPosition(activeHero);

        if(enemies[activeHero].spellFlag==1){
            // The spell tier grows every 15 levels and is capped at 2. Each tier moves the index
            // by 2. For example, level 20 gives tier 1, so 玄  武 picks 8 or 9, and at level 30 or
            // more 玄  武 picks 10 or 11.
            temp5=enemies[activeHero].level/15;
            if(temp5>2)
                temp5=2;
            // The roll is 0 to 9 and stays in randomRoll. The attack step in runBattleStep reads
            // it again: below 3 means a normal attack, otherwise a spell. With aiType 1 or 2, A is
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
            // chosen spell rather than baseRange.
            if(enemies[activeHero].spellIndex>=0){
                enemies[activeHero].spellRange=bossTypes[enemies[activeHero].spellIndex].range;
                enemies[activeHero].spellArea=bossTypes[enemies[activeHero].spellIndex].area;
                enemies[activeHero].attackRange=bossTypes[enemies[activeHero].spellIndex].range;
            }else
                enemies[activeHero].attackRange=enemies[activeHero].baseRange;
        }else
            enemies[activeHero].attackRange=0;
    }

    //敌方单位逐个行动的状态机
    public void runBattleStep(){
        // Enemies act one at a time, indexed by enemyTurnIndex. actionState2 steps 0 aim camera, 1
        // plan, 2 move, 3 hit, 4 or 204 play the attack, 10 blink the dead. Entries with kind 0 or
        // less are skipped.
        if(battleTurn>0){
            if(enemies[enemyTurnIndex].kind>0){
                activeHero=enemyTurnIndex;
                if(actionState2==0){
                    isFighting=false;
                    if(!animating&&!battleEnded&&!autoPlay)
                        scrollCameraTowards(enemies[activeHero].col, enemies[activeHero].row+1);
                    if(enemies[activeHero].col==cursorX&&(enemies[activeHero].row+1)==cursorY&&
                            !animating&&!battleEnded&&!autoPlay){
                        pickTarget();
                        actionState2=1;
                    }
                } else if(actionState2==1){//计算数值,寻路径
                    // aiPlan 0 plans a path to the enemy's own cell, so it stays in place. aiPlan
                    // 2 saves the player's cursor in index1/index2 before the cursor is moved to
                    // Vx,Vy.
                    aiPlan=0;
                    markUnitRanges(enemies[activeHero].attackRange);
                    enemies[activeHero].movePoints=sumCoords(enemies[activeHero].baseMove, enemies[activeHero].mount.speed, enemies[activeHero].moveBonus, enemies[activeHero].moveModifier);
                    computeReachEven(enemies[activeHero].movePoints, 12,enemies[activeHero].col, enemies[activeHero].row);
                    if(enemies[activeHero].spellFlag==0)
                        aiPlan=0;
                    if(aiPlan==0)
                        planMovePath(enemies[activeHero].col,enemies[activeHero].row+1
                                ,enemies[activeHero].col,enemies[activeHero].row,enemies[activeHero].facing,enemies[activeHero].movePoints);
                    if(aiPlan==1){
                        planMovePath(Vx,Vy
                                ,enemies[activeHero].col,enemies[activeHero].row,enemies[activeHero].facing,enemies[activeHero].movePoints);
                        prepareMoveFrom(enemies[activeHero].col,enemies[activeHero].row);
                        planMovePath(cursorX,cursorY
                                ,enemies[activeHero].col,enemies[activeHero].row,enemies[activeHero].facing,enemies[activeHero].movePoints);
                    }
                    if(aiPlan==2){
                        isFighting=true;
                        collectUnitsWithTargets(enemies[activeHero].attackRange);
                        sortCandidatesByRange();
                        findTargetForTower(enemies[activeHero].attackRange);
                        index1=cursorX;
                        index2=cursorY;
                        cursorX=Vx;
                        cursorY=Vy;
                        planMovePath(cursorX,cursorY
                                ,enemies[activeHero].col,enemies[activeHero].row,enemies[activeHero].facing,enemies[activeHero].movePoints);
                    }
                    actionState2=2;
                } else if(actionState2==2){//移动
                    // Kinds 10 and 15 move with advanceMover and go on as soon as no moves remain.
                    // Other kinds also wait until frameCounter2 reaches 8.
                    if(actionCount2 > 0){
                        if(enemies[activeHero].kind!=15&&enemies[activeHero].kind!=10)
                            updateSkillTimer();
                        else
                            advanceMover();
                        if(pendingMoves==0){
                            if(enemies[activeHero].kind!=15&&enemies[activeHero].kind!=10){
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
                        scrollCameraTowards(units2[candidateIndices[0]].col,(units2[candidateIndices[0]].row+1));
                        if(units2[candidateIndices[0]].col==cursorX&&(units2[candidateIndices[0]].row+1)==cursorY){

                            if((cursorX)< enemies[activeHero].col)
                                enemies[activeHero].facing=0;//左
                            if((cursorX)> enemies[activeHero].col)
                                enemies[activeHero].facing=1;//右

                            if(randomRoll<3){
                                actionState2=4;//普通攻击
                                collectUnitsInRange(enemies[activeHero].attackArea,cursorX,cursorY-1);
                                for(int temp=0;temp<attackerCount2;temp++){
                                    units2[heroTargetIds[temp]].defenseValue=calcUnitY(units2[heroTargetIds[temp]].constitution,units2[heroTargetIds[temp]].level,units2[heroTargetIds[temp]].job,units2[heroTargetIds[temp]].armor.defense,
                                            units2[heroTargetIds[temp]].weapon.guard,units2[heroTargetIds[temp]].accessory.guard,units2[heroTargetIds[temp]].defenseBonus,units2[heroTargetIds[temp]].defenseBuff);//计算防御
                                    units2[heroTargetIds[temp]].terrainBonus=cells[units2[heroTargetIds[temp]].row+1][units2[heroTargetIds[temp]].col].offsetY;//地形对伤害的影响
                                    // Terrain scales defence by percent. For example, attack 50,
                                    // defence 30 and terrain 20 give 50 - 30*120/100 = 14 damage.
                                    // Every hit does at least 1.
                                    damageDealt[temp]=enemies[activeHero].attack-(units2[heroTargetIds[temp]].defenseValue*(100+units2[heroTargetIds[temp]].terrainBonus))/100;
                                }
                            }else{
                                actionState2=204;//法术攻击
                                collectUnitsInRange(bossTypes[enemies[activeHero].spellIndex].area,cursorX,cursorY-1);
                                for(int temp=0;temp<attackerCount2;temp++){
                                    units2[heroTargetIds[temp]].resistValue=calcUnitX(units2[heroTargetIds[temp]].intellect,units2[heroTargetIds[temp]].level,units2[heroTargetIds[temp]].job,units2[heroTargetIds[temp]].armor.magicPower,
                                            units2[heroTargetIds[temp]].weapon.defense,units2[heroTargetIds[temp]].accessory.defense,units2[heroTargetIds[temp]].resistBonus,units2[heroTargetIds[temp]].resistBuff);
                                    units2[heroTargetIds[temp]].terrainBonus=cells[units2[heroTargetIds[temp]].row+1][units2[heroTargetIds[temp]].col].offsetY;
                                    // Spell damage is magic times the spell's power percent, less
                                    // resistance scaled by terrain. For example, magic 80 at power
                                    // 150 against resistance 40 on terrain 0 gives 120 - 40 = 80.
                                    damageDealt[temp]=enemies[activeHero].magic*bossTypes[enemies[activeHero].spellIndex].power/100-(units2[heroTargetIds[temp]].resistValue*(100+units2[heroTargetIds[temp]].terrainBonus))/100;
                                }
                            }
                            for(int temp=0;temp<attackerCount2;temp++){
                                if(actionState2==4)
                                    units2[heroTargetIds[temp]].hit=true;
                                if(damageDealt[temp]<1)
                                    damageDealt[temp]=1;
                                units2[heroTargetIds[temp]].hp-=damageDealt[temp];
                                if(units2[heroTargetIds[temp]].hp<=0){
                                    hasKills=true;
                                    units2[heroTargetIds[temp]].dead=true;
                                    units2[heroTargetIds[temp]].alive=false;
                                    units2[heroTargetIds[temp]].hp=0;
                                    lastKilled=heroTargetIds[temp];
                                }
                                if(!units2[heroTargetIds[temp]].dead)
                                    growHeroSkillExp(heroTargetIds[temp]);

                            }
                            // deadUnitIds holds 10 entries, so a single attack can record at most
                            // 10 kills.
                            counterFlag=0;
                            deadCount=0;
                            for(int temp=0;temp<attackerCount2;temp++){
                                if(units2[heroTargetIds[temp]].dead){
                                    hasKills=true;
                                    deadUnitIds[deadCount]=heroTargetIds[temp];
                                    deadCount++;
                                }
                            }
                        }
                    }else{
                        actionState2=0;
                        isFighting =false;
                        enemies[activeHero].active=false;

                        if(enemyTurnIndex<battleTurn)
                            enemyTurnIndex++;
                    }
                }  else if(actionState2==4){
                    // actionCode counts frames. At 10, skill exp goes to every living hero marked
                    // hit. At 11 the next target starts again from frame 7, so each later target
                    // takes 4 frames.
                    actionCode++;
                    if(actionCode==10){
                        for(int temp=0;temp<heroCount;temp++){
                            if(!units2[temp].dead&&units2[temp].hit){
                                growHeroSkillExp(temp);
                                units2[temp].hit=false;
                            }}}
                    if(actionCode==11){
                        if(targetIndex<attackerCount2-1){
                            targetIndex++;
                            actionCode=7;
                        }else{
                            targetIndex=0;
                            actionCode=0;
                            if(!hasKills){
                                actionState2=0;//结束攻击
                                isFighting =false;
                                if(enemyTurnIndex<battleTurn)
                                    enemyTurnIndex++;
                            }
                            if(hasKills){
                                hasKills=false;
                                attackPending =false;
                                actionState2=10;
                                blinkTick2=0;
                            }
                            if(!enemies[activeHero].dead)
                                enemies[activeHero].active=false;
                        }
                    }}else if(actionState2==204){
                    // Frame 7 of each target moves the cursor onto it. One spell target runs from
                    // 7 to 25.
                    if(actionCode==7){
                        cursorX=units2[heroTargetIds[targetIndex]].col;
                        cursorY=units2[heroTargetIds[targetIndex]].row+1;
                        growHeroSkillExp(heroTargetIds[targetIndex]);
                    }
                    actionCode++;
                    if(actionCode==25){
                        if(targetIndex<attackerCount2-1){
                            targetIndex++;
                            actionCode=7;
                        }else{
                            targetIndex=0;
                            actionCode=0;
                            if(!hasKills){
                                actionState2=0;//结束攻击
                                isFighting =false;
                                if(enemyTurnIndex<battleTurn)
                                    enemyTurnIndex++;
                            }
                            if(hasKills){
                                hasKills=false;
                                attackPending =false;
                                actionState2=10;
                                blinkTick2=0;
                            }
                            if(!enemies[activeHero].dead)
                                enemies[activeHero].active=false;
                        }
                    }

                }else if(actionState2==10){
                    // Each dead hero blinks for 10 ticks. Its kind is then saved in savedKind and
                    // set to 0, which hides it. The dead are handled one after another through
                    // targetIndex.
                    blinkTick2++;
                    if(blinkTick2==10)
                        if(blinkTick2==10){
                            units2[deadUnitIds[targetIndex]].savedKind=units2[deadUnitIds[targetIndex]].kind;
                            units2[deadUnitIds[targetIndex]].kind=0;

                            if(targetIndex<deadCount-1){
                                targetIndex++;
                                blinkTick2=0;
                            }else{
                                targetIndex=0;
                                blinkTick2=0;
                                actionState2=0;
                                if(enemyTurnIndex<battleTurn)
                                    enemyTurnIndex++;}
                        }
                }

            }else
                enemyTurnIndex++;
        }if(enemyTurnIndex==battleTurn){
            enemyTurnIndex=0;
            battleOver2=false;
            if(animating||battleEnded||autoPlay||enemyLevelUpPending||enemyStatUpPending||enemySkillUpPending)
                battleOver=true;
            else{
                actionState=-1;
                round++;
            }
            deadCount=0;
        }

    }

    public void clearScreen(){
    }

    /**
     * Each target in heroTargetIds plays frames 7 to frames-1, following the cursor. States 222
     * and 228 play a single cycle without stepping targets. The turn check runs only after the
     * last frame.
     */
    public void playAttackFrame(int frames){
        if(actionState!=222&&actionState!=228)
        if(actionCode==7){
            cursorX=units2[heroTargetIds[effectHeroIndex]].col;
            cursorY=units2[heroTargetIds[effectHeroIndex]].row+1;
        }
        actionCode++;
        if(actionCode==frames){
            actionCode=7;
            if(effectHeroIndex<attackerCount2-1&&actionState!=222&&actionState!=228)
                effectHeroIndex++;
            else{
                actionCode=0;
                effectHeroIndex=0;
                units2[activeUnit].active=false;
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
            units2[activeUnit].active=false;
            items2[activeItemIndex].width--;
            if(items2[activeItemIndex].width ==0)
                compactBag();
            actionState=0;
            checkTurnEnd();//攻击完了之后才可以判断下一回合
        }
    }

    /**
     * This plays in two phases. First each hit enemy is shown, with defensePower used as its
     * index. Then attackHit is set and each hit unit is shown through targetIndex. With no enemies
     * hit, the second phase starts in the same call.
     */
    public void advanceMoveAnim(int frames){
        counterFlag=0;
        if(enemyTargetCount>0&&!attackHit)
            if(actionCode==7){
                cursorX=enemies[enemyTargetIds[defensePower]].col;
                cursorY=enemies[enemyTargetIds[defensePower]].row+1;
            }
        if(attackHit)
            if(unitTargetCount>0)
                if(actionCode==7){
                    cursorX=units[unitTargetIds[targetIndex]].col;
                    cursorY=units[unitTargetIds[targetIndex]].row+1;
                    growEnemySkillExp(unitTargetIds[targetIndex]);
                }
        actionCode++;
        if(enemyTargetCount>0&&!attackHit){
            if(actionCode==frames){
                actionCode=7;
                if(defensePower<enemyTargetCount-1)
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
            if(unitTargetCount==0){
                targetIndex=0;
                actionCode=0;
                if(!hasKills)
                    actionState=0;
                if(hasKills){
                    hasKills=false;
                    attackPending =false;
                    targetIndex=0;
                    defensePower=0;
                    actionState=10;
                    blinkTick2=0;
                }
                if(!units2[activeUnit].dead)
                    units2[activeUnit].active=false;
                checkTurnEnd();
            }
        if(attackHit)
            if(unitTargetCount>0)
                if(actionCode==frames){
                    if(targetIndex<unitTargetCount-1){
                        targetIndex++;
                        actionCode=7;
                    }else{
                        targetIndex=0;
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
                                units2[activeUnit].active=false;
                            checkTurnEnd();
                        }else{
                            counterTriggered=false;
                        }
                    }
                }

    }

    //使用道具
    public void doItemEffect(Setting[] settings) {
        // gold2 set to 1 changes actionState to 60, but the heal below still runs and can
        // overwrite it.
        if(gold2==1){
            actionState=60;
        }
        if(actionMode==1){
            // Distance is Manhattan on the cursor grid. For example, a unit at col 4, row 2
            // (cursor row 3) with the cursor at 6,5 is 2+2 = 4 away.
            if((Math.abs((units2[activeUnit].row+1)-cursorY)

                    +Math.abs((units2[activeUnit].col)-cursorX))<=renderer.cursorImage4[frameIndex].range){//是否在范围之内

                canAttack=true;

                collectUnitsInRange(renderer.cursorImage4[frameIndex].area,cursorX,cursorY-1);//确定范围

            } else
                canAttack=false;
            if(canAttack&&attackerCount2>0){
                // MP is spent only when something is in range. A miss leaves MP as it was and sets
                // actionState 300.
                units2[activeUnit].mp-=renderer.cursorImage4[frameIndex].cost;
                actionState++;
                if(cursorX<units2[activeUnit].col)
                    units2[activeUnit].facing=0;//面向左方
                if(cursorX>units2[activeUnit].col)
                    units2[activeUnit].facing=1;//面向右方
                accumulateHeroBarSelf(activeUnit);
                units2[activeUnit].dashes=calcUnitOffset(units2[activeUnit].intellect, units2[activeUnit].level, units2[activeUnit].job, units2[activeUnit].ornament.magicPower, units2[activeUnit].weapon.magicPower, units2[activeUnit].accessory.magicPower, units2[activeUnit].magicBonus, units2[activeUnit].magicBuff);

                for(int temp=0;temp<attackerCount2;temp++){

                    // Heal is magic power times power percent, capped at maxHp. For example, 60 at
                    // 150 heals 90.
                    healAmounts[temp]=units2[activeUnit].dashes*renderer.cursorImage4[frameIndex].power/100;
                    units2[heroTargetIds[temp]].hp+=healAmounts[temp];
                    if(units2[heroTargetIds[temp]].hp>units2[heroTargetIds[temp]].maxHp)
                        units2[heroTargetIds[temp]].hp=units2[heroTargetIds[temp]].maxHp;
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
        if(gold2==1){
            actionState=60;
        }
        if(actionMode==1){
            if((Math.abs((units2[activeUnit].row+1)-cursorY)

                    +Math.abs((units2[activeUnit].col)-cursorX))<=settings[frameIndex].range){//技能是否在范围之内,如果是继续

                canAttack=true;
                collectNearbyBuildings(settings[frameIndex].area,cursorX,cursorY-1);
                collectTowersInRange(settings[frameIndex].area,cursorX,cursorY-1);
            }else
                canAttack=false;

            if(unitTargetCount>0){
                targetIsEnemy =false;
                possibleTarget=unitTargetIds[0];
            }else
                possibleTarget=-1;
            if(enemyTargetCount>0){
                targetIsEnemy =true;
                targetEnemy=enemyTargetIds[0];
            }else
                targetEnemy=-1;
            if(canAttack&&(unitTargetCount>0||enemyTargetCount>0)){
                units2[activeUnit].mp-=settings[frameIndex].cost;
                actionState++;
                hasKills=false;
                if(cursorX<units2[activeUnit].col)
                    units2[activeUnit].facing=0;//面向左方
                if(cursorX>units2[activeUnit].col)
                    units2[activeUnit].facing=1;//面向右方
                units2[activeUnit].dashes=calcUnitOffset(units2[activeUnit].intellect, units2[activeUnit].level, units2[activeUnit].job, units2[activeUnit].ornament.magicPower, units2[activeUnit].weapon.magicPower, units2[activeUnit].accessory.magicPower, units2[activeUnit].magicBonus, units2[activeUnit].magicBuff);
                if(possibleTarget>=0){
                    targetIsEnemy =false;
                    accumulateHeroBar(activeUnit,possibleTarget);
                }
                if(targetEnemy>=0){
                    targetIsEnemy =true;
                    accumulateHeroBar(activeUnit,targetEnemy);
                }

                for(int temp=0;temp<unitTargetCount;temp++){
                    units[unitTargetIds[temp]].losses=calcUnitX(units[unitTargetIds[temp]].mp,units[unitTargetIds[temp]].rank,units[unitTargetIds[temp]].job,units[unitTargetIds[temp]].gear.magicPower,
                            units[unitTargetIds[temp]].weapon.defense,units[unitTargetIds[temp]].armor.defense,units[unitTargetIds[temp]].resistBonus, units[unitTargetIds[temp]].resistBuff);
                    // For example, magic power 60 at power 200 against losses 50 gives 120 - 50 =
                    // 70 damage, with at least 1. extra acts as the hit points here, and dirty
                    // marks death.
                    damageDealt[temp]=units2[activeUnit].dashes*settings[frameIndex].power/100-units[unitTargetIds[temp]].losses;
                    if(damageDealt[temp]<1)
                        damageDealt[temp]=1;
                    units[unitTargetIds[temp]].extra-=damageDealt[temp];
                    if(units[unitTargetIds[temp]].extra<=0){
                        accumulateHeroBarWeighted(activeUnit,unitTargetIds[temp]);
                        hasKills=true;
                        units[unitTargetIds[temp]].dirty=true;
                        units[unitTargetIds[temp]].locked=false;
                        units[unitTargetIds[temp]].extra=0;
                        lastKilled=unitTargetIds[temp];
                    }
                }
                attackHit=false;

                System.out.println("ddddddddddddd");

                applyAreaDamage();

                System.out.println("ssssssssssssssss");
                // deadEnemyIds holds 5 entries and deadUnitIds holds 10. These limit how many
                // kills one skill can record.
                deadEnemyCount=0;
                for(int temp=0;temp<enemyTargetCount;temp++)
                    if(enemies[enemyTargetIds[temp]].dead){
                        hasKills=true;//被攻击者死
                        deadEnemyIds[deadEnemyCount]=enemyTargetIds[temp];
                        deadEnemyCount++;
                    }

                System.out.println("aaaaa");

                counterFlag=0;
                deadCount=0;
                for(int temp=0;temp<unitTargetCount;temp++)
                    if(units[unitTargetIds[temp]].dirty){
                        hasKills=true;
                        deadUnitIds[deadCount]=unitTargetIds[temp];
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

        for(int temp=0;temp<unitTargetCount;temp++){

            if(possibleTarget>=0){//反击
                collectUnitsAtDistance(units[possibleTarget].kind,units[possibleTarget].col,units[possibleTarget].row);

                // A counter happens only when the attacker is among the units the target can reach
                // from its own cell. A target whose round is 110 is never locked.
                for(int temp1=0;temp1<attackerCount2;temp1++) {
                    if (heroTargetIds[temp1] == activeUnit) {
                        counterTriggered = true;
                        if (units[possibleTarget].round != 110)
                            units[possibleTarget].locked = true;
                        units[possibleTarget].hitCount = calcAttackValue(units[possibleTarget].strength, units[possibleTarget].rank, units[possibleTarget].job, units[possibleTarget].item.attack, units[possibleTarget].weapon.attack, units[possibleTarget].armor.attack, units[possibleTarget].attackBonus, units[possibleTarget].pending);
                    }
                }
            }
        }
    }

    public void applyDamageToEnemies() {
        for (int temp = 0; temp < unitTargetCount; temp++) {
            units[unitTargetIds[temp]].ready = true;
            units[unitTargetIds[temp]].missCount = calcUnitY(units[unitTargetIds[temp]].level, units[unitTargetIds[temp]].rank, units[unitTargetIds[temp]].job, units[unitTargetIds[temp]].gear.defense, units[unitTargetIds[temp]].weapon.guard,
                    units[unitTargetIds[temp]].armor.guard,units[unitTargetIds[temp]].draws, units[unitTargetIds[temp]].first);
            units[unitTargetIds[temp]].result = cells[units[unitTargetIds[temp]].row +1][units[unitTargetIds[temp]].col].offsetY;//地形对伤害的影响

            // For example, attack 60 against missCount 20 on terrain 10 gives 60 - 22 = 38. Blind
            // makes it 66 - 22 = 44.
            if (units2[activeUnit].blind)
                damageDealt[temp] = units2[activeUnit].attack + (units2[activeUnit].attack) * 10 / 100 - units[unitTargetIds[temp]].missCount * (100 + units[unitTargetIds[temp]].result) / 100;
            else
                damageDealt[temp] = units2[activeUnit].attack - units[unitTargetIds[temp]].missCount * (100 + units[unitTargetIds[temp]].result) / 100;

            if (damageDealt[temp] < 1)
                damageDealt[temp] = 1;
            units[unitTargetIds[temp]].extra -= damageDealt[temp];
            // Silent takes the same damage off a second time, so 38 becomes 76 hp lost.
            if (units2[activeUnit].silent)
                units[unitTargetIds[temp]].extra -= damageDealt[temp];
            if (units[unitTargetIds[temp]].extra <= 0) {
                hasKills = true;
                accumulateHeroBarWeighted(activeUnit, unitTargetIds[temp]);
                units[unitTargetIds[temp]].dirty = true;
                units[unitTargetIds[temp]].locked = false;
                units[unitTargetIds[temp]].extra = 0;
                lastKilled = unitTargetIds[temp];
            }
        }
    }

    public void applyAreaDamage(){
        for(int temp=0;temp<enemyTargetCount;temp++){
            enemies[enemyTargetIds[temp]].hit=true;
            updateEffectPosition(enemyTargetIds[temp]);
            // damageTargets[temp] is paired with enemyTargetIds[temp], and applyDamage reads that
            // slot. The spell power comes from renderer.magicSkills, not from the settings passed
            // to trySkillEffect.
            damageTargets[temp] =units2[activeUnit].dashes*renderer.magicSkills[frameIndex].power/100-enemies[enemyTargetIds[temp]].gotoCount;

            if(damageTargets[temp] <1)
                damageTargets[temp] =1;
            applyDamage(temp );
        }
    }//各个位置所造成伤害
}

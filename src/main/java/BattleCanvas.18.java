import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends Canvas
{
    int screenWidth = 240;
    public static final int DEFAULT_COUNT = 3;
    Renderer renderer;
    Image backgroundImage;
    Image overlayImage;
    Image cursorImage;
    Image[] tileImages = new Image[88];
    Image[] iconImages = new Image[7];
    Image portraitImage;
    Image arrowImage;
    Image menuImage;
    Image logoImage;
    Image titleImage;
    Image panelImage;
    Image dialogImage;
    Image statusImage;
    MapCell[][] cells;
    int scrollX = 0;
    int scrollY = 0;
    int menuIndex = 0;
    int moveStep = 1;
    int menuRows = 6;
    int actionState = 0;
    int activeUnit = -1;
    int activeEnemy = -1;
    int targetTile = -1;
    int unitCount = 0;
    int monsterCount = 0;
    int unitCount2 = 0;
    int maxUnits = 0;
    int lineHeight2 = fontHeight + 1;
    int turnIndex = 0;
    int pageIndex3 = 0;
    int attackerCount = 0;
    int[] blockIndices = new int[30];
    int[] cardIndices = new int[30];
    int[] comboSlots = new int[10];
    int[] deadHeroes = new int[5];
    int[] damageDealt = new int[20];
    int[] damageTargets = new int[10];
    int menuCursor = 0;
    int[] valueBuffer = new int[20];
    int stageId = 1;
    int level = 1;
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
    Setting[] effectSprites = null;
    Armor[] armorList = null;
    Weapon[] weaponSlots = null;
    Armor[] accessorySlots = null;

    Skill[] equipA = null;
    Skill[] equipB = null;

    int actionCode = 0;
    int attackPower = 0;
    int deadCount = 0;
    int deadHeroCount = 0;
    int hitCount = 0;
    int phase;
    int pageCount = 1;
    int frameIndex = -1;
    int frameCounter2 = 0;
    int scrollTimer = 0;
    int actionState2 = 0;
    int lastKilled = -1;
    int mageCount = 0;
    int accessoryFreeSlot = 0;
    int accessorySellCount = 0;
    int helmetFreeSlot = 0;
    int menuOffset = 0;
    int dialogIndex = 0;
    int itemKind = 0;
    int itemIndex = 0;
    int cursorIndex = 0;
    boolean targetIsMonster = false;
    boolean paused = false;
    boolean hasKills = false;
    boolean menuOpen = false;
    int loopCounter = 0;
    int roundNumber = 1;
    int selectX = 0;
    int selectY = 0;
    int spriteCount = 16;
    int optionIndex = 0;
    int tickDelay = 1000;
    int capacity = 21;
    String playerName = "";
    int[] keyStates = new int[8];
    int bonus = 0;
    int tier = 1;
    int divisor = 3;
    int difficulty = 0;
    boolean battleOver = false;
    Random random;
    BattleState[] units;
    Battle[] enemies;
    Hero[] units2;
    Hero[] sprites;

    // 对所有被攻击的目标结算伤害, 并记录被击倒的目标
    public void applyEnemyDamage(int amount)
    {
        int i;
        for(i = 0; i < attackerCount; i++)
        {
            enemies[cardIndices[i]].done = true;
            updateEffectPosition(cardIndices[i]);
            // Raw damage is the attacker's shield scaled by the current effect's x percent, minus
            // the target's outCount. With shield 50, x 120 and outCount 20, that is 60 - 20 = 40.
            damageTargets[i] = (units2[activeUnit].shield *
                                effectSprites[frameIndex].x / 100) -
                               enemies[cardIndices[i]].outCount;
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
                                      units[blockIndices[i]].tier,
                                      units[blockIndices[i]].tryCount,
                                      units[blockIndices[i]].stats.totalA,
                                      units[blockIndices[i]].weight.baseA,
                                      units[blockIndices[i]].armor.baseA,
                                      units[blockIndices[i]].draws,
                                      units[blockIndices[i]].first);


            damageDealt[i] = (units2[activeUnit].shield *
                              effectSprites[frameIndex].x / 100) -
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
                if(scrollTimer < unitCount)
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
        if((units[enemyIndex].weapon.label != "未装备") && (stageId < 100))
        {
            if((units[enemyIndex].tier == 1)  ||
               (units[enemyIndex].tier == 2))
            {
                units[enemyIndex].weapon.extra  += 4;
            }
            else
            {
                units[enemyIndex].weapon.extra  += 6;
            }
        }
        if(units[enemyIndex].weapon.extra >= 100)
        {
            units[enemyIndex].weapon.extra -= 100;
            units[enemyIndex].weapon.scale++;
            units[enemyIndex].weapon.computeTotals();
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
                if((units[enemyIndex].tier == 1)  ||
                   (units[enemyIndex].tier == 2))
                {
                    units[enemyIndex].stats.extra  += 4;
                }
                else
                {
                    if((units[enemyIndex].tier == 9)  &&
                       (units[enemyIndex].tier == 10))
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
            for(i = 0; i < spriteCount; i++)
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
         units[enemyIndex].baseStat +
         (units[enemyIndex].tryCount * units[enemyIndex].hpGrowth);
        units[enemyIndex].maxMp =
         units[enemyIndex].baseMp +
         (units[enemyIndex].tryCount * units[enemyIndex].mpGrowth);
    }

    public void recalcHeroStats(int heroIndex)
    {
        // 级别增加后, 加载新的值
        units2[heroIndex].shots = units2[heroIndex].turn +
                (units2[heroIndex].maxPower * units2[heroIndex].ammo);
        units2[heroIndex].target = units2[heroIndex].baseTarget +
                (units2[heroIndex].maxPower * units2[heroIndex].wait);
    }

    public void accumulateHeroBar(int heroIndex, int targetIndex)
    {
        if(!targetIsMonster)
        {
            units2[heroIndex].heat = applyAgilityBonus(units2[heroIndex].heat,
                                            units2[heroIndex].maxPower,
                                            units[targetIndex].tryCount);
        }
        else
        {
            units2[heroIndex].heat = applyAgilityBonus(units2[heroIndex].heat,
                                            units2[heroIndex].maxPower,
                                            enemies[targetIndex].maxPower);
            // On stages 12, 15, 17 and 19, the bonus against a monster is applied twice, so an
            // even-speed hit gives +16 instead of +8.
            if((stageId == 12) || (stageId == 15) ||
               (stageId == 17) || (stageId == 19))
            {
                units2[heroIndex].heat = applyAgilityBonus(units2[heroIndex].heat,
                                                   units2[heroIndex].maxPower,
                                                   enemies[targetIndex].maxPower);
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
                                          units[unitIndex].tryCount);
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
                                          enemies[enemyIndex].maxPower);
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
                                          units[unitIndex].tryCount);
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
                                            units[enemyIndex].tryCount,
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
                                           units[enemyIndex].tryCount,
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
        for(i = 0; i < unitCount; i++)
        {
            if((units[i].tick > 0) && (units[i].alive))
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
                // Only a character level-up raises maxPower or tryCount. Item and skill level-ups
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
                    units[enemyLevelUpList[enemyLevelUpCursor]].tryCount++;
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
                units2[heroLevelUpList[heroLevelUpCursor]].alive =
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
             units[enemyLevelUpList[enemyLevelUpCursor]].weapon.label + " ]等级上升");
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
                    units2[i].power += 6;
                    if(units2[i].power > units2[i].target)
                    {
                        units2[i].power =  units2[i].target;
                    }
                }
                if((units2[i].stats.name == "炎龙袍") ||
                   (units2[i].stats.name == "炎龙铠"))
                {
                    units2[i].power += 10;
                    if(units2[i].power > units2[i].target)
                    {
                        units2[i].power =  units2[i].target;
                    }
                }
                if(units2[i].zone == 2)
                {
                    units2[i].power += 5;
                    if(units2[i].power > units2[i].target)
                    {
                        units2[i].power =  units2[i].target;
                    }
                }
            }
        }

        for(i = 0; i < unitCount; i++)
        {
            if(units[i].tick > 0)
            {
                // Enemy HP regenerates the same way: cap * rate / 100, capped at cap.
                units[i].extra += (units[i].cap *
                                    units[i].rate / 100);
                if(units[i].extra > units[i].cap)
                {
                    units[i].extra = units[i].cap;
                }
                if(units[i].stats.name == "天仙衣")
                {
                    units[i].mp += 6;
                    if(units[i].mp > units[i].maxMp)
                    {
                        units[i].mp =  units[i].maxMp;
                    }
                }
            }
        }

        for(i = 0; i < monsterCount; i++)
        {
            if(enemies[i].battleId > 0)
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

        for(i = 0; i < unitCount; i++)
        {
            if(units[i].tick > 0)
            {
                units[i].rate =
                                  cells[units[i].height + 1][units[i].index].offsetX;
            }
        }

        for(i = 0; i < monsterCount; i++)
        {
            if(enemies[i].battleId > 0)
            {
                enemies[i].gridSize =  cells[enemies[i].startY + 1][enemies[i].startX].offsetX;
            }
        }
    }

    public void checkDoorTrigger()
    {
        int i;

        for(i = 0; i < maxUnits; i++)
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
                           160, lineHeight2 * 6);
        renderer.drawFrame( graphics,
                           (screenWidth - 160) / 2 , 97,
                           160, lineHeight2 * 6);
        graphics.setColor(255, 219, 162);
        graphics.drawString(playerName + ":",
                             (screenWidth - 140) / 2 - 4, 100, 20);
        drawTextLines( graphics,
                          (screenWidth - 140) / 2 - 4,
                           100 + lineHeight2);
    }


}

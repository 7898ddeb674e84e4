import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * This is the battle screen. updateBattle advances the enemy phase one tick per call, walking each
 * enemy in units through actionState2 in turn.
 */
public class BattleCanvas extends Canvas {

  public static final int MODE_PLAY = 1;
  public static final int MODE_STATUS = 3;

  UiScreen renderer;

  Image cursorImage;
  Image background;
  Image cursorImage4;
  Image cursorImage5;
  Image[] tileImages = new Image[88];
  Image[] frames = new Image[35];
  Image[] bossImages = new Image[7];
  Image statusImage;
  Image menuImage;
  Image windowImage;
  Image panelImage;
  Image dialogImage;
  MapCell[][] cells;

  int selectedIndex = 0;
  int rowShift = 0;
  int maxTurns = 1;
  int menuRows = 6;
  int cursorCol = 0;
  int cursorRow = 0;
  int activeUnit = -1;
  int activeEnemy = -1;
  int unitCount = 0;
  int cellIndex = 0;
  int unitCount2 = 0;
  int lineHeight2 = fontHeight + 1;
  int cellSize = 30;
  int turnCounter = 0;
  /**
   * pageIndex3 is the number of entries of blockIndices that the skill and counter loops read.
   */
  int pageIndex3 = 0;
  /**
   * attackerCount2 is the number of entries of enemyIds that the attack loops read.
   */
  int attackerCount2 = 0;
  int[] blockIndices = new int[30];
  int[] enemyIds = new int[30];
  byte[] terrainFlags = new byte[15];
  int[] counterIds = new int[10];
  int[] comboSlots = new int[10];
  int[] damageDealt = new int[20];
  int[] bonusHeal = new int[20];
  int[] statusDamage = new int[20];
  int[] comboDamage = new int[20];
  int[] shieldDamage = new int[20];
  int[] burnDamage = new int[20];
  int[] hitTargets = new int[10];
  int[] eventQueue = new int[10];
  int[] counterDamage = new int[10];
  int[] candidateIndices = new int[35];
  int count = 0;
  int[] orderList = new int[20];
  int primaryTargetIndex = -1;
  int magicTarget = -1;
  int lastIndex = -1;
  int activeIndex = -1;
  int burnTargetIndex = -1;
  int stageId = 1;
  int level = 1;
  boolean animating = false;
  boolean enemyLevelUpPending = false;
  boolean battleEnded = false;
  boolean autoPlay = false;
  boolean enemyStatUpPending = false;
  boolean enemySkillUpPending = false;
  int levelUpEnemySlot = 0;
  Button[] items = null;
  Setting[] bossTypes = null;
  Skill[] equipA = null;
  Gear[] effects2 = null;
  int battleTurn = 0;
  /**
   * actionCode counts ticks inside state 4.
   */
  int actionCode = 0;
  /**
   * attackPower is the current target index in state 4 and the current dead hero in state 10. It
   * returns to 0 whenever a list finishes or a skill lands.
   */
  int attackPower = 0;
  /**
   * counterFlag is the number of filled entries in counterIds and counterDamage for the last
   * attack.
   */
  int counterFlag = 0;
  /**
   * deadCount is the number of filled entries in comboSlots.
   */
  int deadCount = 0;
  int cursorX3 = 0;
  int savedX;
  int savedY;
  int pageIndex = 1;
  /**
   * blinkTick2 counts ticks in state 10; every tenth tick removes one unit.
   */
  int blinkTick2 = 0;
  /**
   * scrollTimer is the index into units of the enemy whose turn is running. It stays below
   * unitCount while the phase runs and returns to 0 when the phase ends.
   */
  int scrollTimer = 0;
  /**
   * actionState2 drives each enemy turn: 0 pans to the enemy, 1 chooses handlers, 2 picks a skill
   * or attack, 3 resolves the attack, 4 plays hits and counters, and 10 removes the dead. 60 to
   * 69, 80 to 81, 100 to 101 and 180 to 181 are skill steps.
   */
  int actionState2 = 0;
  int animLoops = 0;
  int actionCount2 = 0;
  int levelCap = 33;
  int lastKilled = -1;
  int attackPower2 = 0;
  int detailIndex = 0;
  boolean hasCounter = false;
  boolean attackHit = false;
  boolean hasKills = false;
  boolean attackPending = false;
  /**
   * battleOver2 is set once every enemy has acted, or when there is none. While it is set,
   * updateBattle only calls runBattleStep.
   */
  boolean battleOver2 = false;
  boolean isFighting = false;
  boolean forceEnd = false;
  int moveTick = 0;
  int eventTick = 0;
  int stepTick = 0;
  int blinkTicks = 0;
  int gold = 1000;
  int randomRoll = 0;
  int[] buffer = new int[8];
  boolean extraFlag = false;
  int lastSkillId = 0;
  int inputState = 0;
  Random random2;
  BattleState[] units;
  Hero[] units2;
  Hero[] sprites;

// Runs one step of the enemy turn state machine.
public void updateBattle() {
    // Once battleOver2 is set, nothing in this branch runs until it is cleared.
    if (battleOver2) { } else {
        if (unitCount > 0) {
            // scrollTimer is below unitCount here, because every step that reaches unitCount wraps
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
                        units[activeEnemy].turn = sumCoords(units[activeEnemy].flags, units[activeEnemy].armor.bonusB, units[activeEnemy].rank, units[activeEnemy].sub);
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
                        units[activeEnemy].turn = sumCoords(units[activeEnemy].flags, units[activeEnemy].armor.bonusB, units[activeEnemy].rank, units[activeEnemy].sub);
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
                        System.out.println("tempI=" + battleTurn );
                    }
                    // advanceUnit runs on every tick of state 2 while battleTurn is positive. The
                    // next state is chosen only once animLoops reaches 0.
                    if (battleTurn > 0 ) {
                        advanceUnit();
                    }
                    if (animLoops == 0 ) {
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
                                randomRoll = Math.abs(random2.nextInt() %15 );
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
                                    if (scrollTimer < unitCount ) {
                                        scrollTimer++;
                                    }
                                    units[activeEnemy].visible = false ;
                                    actionState2 = 0 ;
                                    if (scrollTimer == unitCount) {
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
                                    if (scrollTimer < unitCount ) {
                                        scrollTimer++;
                                    }
                                    units[activeEnemy].visible = false ;
                                    actionState2 = 0 ;
                                    if (scrollTimer == unitCount) {
                                        scrollTimer = 0 ;
                                        battleOver2 = true;
                                    }
                                }
                            }
                        }
                        if (units[activeEnemy].quota == 5) {
                            // Quota 5 acts on the first of primaryTargetIndex, magicTarget,
                            // lastIndex, activeIndex and burnTargetIndex that is not negative,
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
                                    if (scrollTimer < unitCount) {
                                        scrollTimer++;
                                    }
                                    units[activeEnemy].visible = false ;
                                    actionState2 = 0 ;
                                    if (scrollTimer == unitCount) {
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
                                    if (scrollTimer < unitCount) {
                                        scrollTimer++;
                                    }
                                    units[activeEnemy].visible = false ;
                                    actionState2 = 0 ;
                                    if (scrollTimer == unitCount) {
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
                                    if (scrollTimer < unitCount) {
                                        scrollTimer++;
                                    }
                                    units[activeEnemy].visible = false ;
                                    actionState2 = 0 ;
                                    if (scrollTimer == unitCount) {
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
                                    if (scrollTimer < unitCount) {
                                        scrollTimer++;
                                    }
                                    units[activeEnemy].visible = false ;
                                    actionState2 = 0 ;
                                    if (scrollTimer == unitCount) {
                                        scrollTimer = 0 ;
                                        battleOver2 = true;
                                    }
                                }
                            } else if (burnTargetIndex >= 0) {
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
                                    if (scrollTimer < unitCount) {
                                        scrollTimer++;
                                    }
                                    units[activeEnemy].visible = false ;
                                    actionState2 = 0 ;
                                    if (scrollTimer == unitCount) {
                                        scrollTimer = 0 ;
                                        battleOver2 = true;
                                    }
                                }
                            } else {
                                if (scrollTimer < unitCount) {
                                    scrollTimer++;
                                }
                                units[activeEnemy].visible = false ;
                                actionState2 = 0 ;
                                if (scrollTimer == unitCount) {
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
                            comboDamage[idx] = units[activeEnemy].wins * renderer.skills[units[activeEnemy].target].def / 100;
                            if (comboDamage[idx] > units[blockIndices[idx]].score) {
                                units[blockIndices[idx]].buffer[0 ] = 5 ;
                                units[blockIndices[idx]].score = comboDamage[idx];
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
                    scrollCameraTowards(units[burnTargetIndex].atk, units[burnTargetIndex].def + 1);
                    if (units[burnTargetIndex].atk == cursorCol && units[burnTargetIndex].def + 1 == cursorRow) {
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
                            // Same rule: burn is raised only by a larger value, and only then is
                            // buffer[3] set to 5.
                            burnDamage[idx] = units[activeEnemy].wins * renderer.skills[units[activeEnemy].target].def / 100;
                            if (burnDamage[idx] > units[blockIndices[idx]].burn) {
                                units[blockIndices[idx]].buffer[3 ] = 5 ;
                                units[blockIndices[idx]].burn = burnDamage[idx];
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
                            units[activeEnemy].hitCount = calcAttackValue(units[activeEnemy].attackBase, units[activeEnemy].quota, units[activeEnemy].stage, units[activeEnemy].item.tip, units[activeEnemy].weapon.tip, units[activeEnemy].armor.tip, units[activeEnemy].score, units[activeEnemy].pending);
                            units[activeEnemy].missCount = calcUnitY(units[activeEnemy].level, units[activeEnemy].quota, units[activeEnemy].stage, units[activeEnemy].stats.totalA, units[activeEnemy].weapon.weight, units[activeEnemy].armor.weight, units[activeEnemy].draws, units[activeEnemy].first);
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
                                        attackHit = true;
                                        units2[candidateIndices[0]].stunned = true;
                                        units2[candidateIndices[0]].shield = calcAttackValue(units2[candidateIndices[0]].attackBase, units2[candidateIndices[0]].quota, units2[candidateIndices[0]].maxPower, units2[candidateIndices[0]].item.tip, units2[candidateIndices[0]].weapon.tip, units2[candidateIndices[0]].armor.tip, units2[candidateIndices[0]].score, units2[candidateIndices[0]].radius);
                                    }
                                }
                            }
                            for (int idx = 0; idx < attackerCount2; idx++) {
                                units2[enemyIds[idx]].ready = true;
                                units2[enemyIds[idx]].bounces = calcUnitY(units2[enemyIds[idx]].row, units2[enemyIds[idx]].quota, units2[enemyIds[idx]].maxPower, units2[enemyIds[idx]].stats.totalA, units2[enemyIds[idx]].weapon.weight, units2[enemyIds[idx]].armor.weight, units2[enemyIds[idx]].face,units2[enemyIds[idx]].nextFrame);
                                // deaths is the offsetY of the hero's cell (row gridY + 1, the
                                // same row offset used for panning) and scales its defence above.
                                units2[enemyIds[idx]].deaths = cells[units2[enemyIds[idx]].gridY + 1][units2[enemyIds[idx]].gridX].offsetY;
                                // Damage is hitCount minus bounces * (100 + deaths) / 100, and at
                                // least 1. Example: hitCount 50, bounces 20 and deaths 25 give 50
                                // - 25 = 25, or 50 + 5 - 25 = 30 when boosted. With bounces 60 the
                                // result clamps to 1.
                                if (units[activeEnemy].boosted) {
                                    // boosted attackers deal 10% more
                                    damageDealt[idx] = units[activeEnemy].hitCount + units[activeEnemy].hitCount * 10 / 100 - units2[enemyIds[idx]].bounces * (100 + units2[enemyIds[idx]].deaths) / 100;
                                } else {
                                    damageDealt[idx] = units[activeEnemy].hitCount - units2[enemyIds[idx]].bounces * (100 + units2[enemyIds[idx]].deaths) / 100;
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
                                // A hero at 0 gold or below is frozen, clamped to 0 and loses its
                                // stunned flag, so a hero that dies here never counterattacks.
                                if (units2[enemyIds[idx]].gold <= 0 ) {
                                    accumulateEnemyBar(activeEnemy, enemyIds[idx]);
                                    hasKills = true;
                                    units2[enemyIds[idx]].frozen = true;
                                    units2[enemyIds[idx]].stunned = false;
                                    units2[enemyIds[idx]].gold = 0 ;
                                    lastKilled = enemyIds[idx];
                                }
                            }
                            counterFlag = 0;
                            deadCount = 0;
                            for (int idx = 0; idx < attackerCount2; idx++) {
                                // Surviving stunned heroes are queued in counterIds. Counter
                                // damage is half of (shield - missCount * (100 + result) / 100),
                                // and at least 1. Example: shield 60, missCount 20 and result 50
                                // give (60 - 30) / 2 = 15.
                                if (units2[enemyIds[idx]].stunned) {
                                    hasCounter = false ;
                                    accumulateHeroBar(enemyIds[idx], activeEnemy);
                                    units2[enemyIds[idx]].stunned = false;
                                    counterIds[counterFlag] = enemyIds[idx];
                                    units2[counterIds[counterFlag]].deaths = cells[units2[counterIds[counterFlag]].gridY + 1][units2[counterIds[counterFlag]].gridX].offsetY;
                                    counterDamage[counterFlag] = (units2[counterIds[counterFlag]].shield - units[activeEnemy].missCount * (100 + units[activeEnemy].result) / 100) / 2;
                                    if (counterDamage[counterFlag] < 1) {
                                        counterDamage[counterFlag] = 1;
                                    }
                                    counterFlag++;
                                }
                                // Every frozen hero hit by this attack is queued in comboSlots for
                                // removal in state 10.
                                if (units2[enemyIds[idx]].frozen) {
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
                        if (scrollTimer < unitCount) {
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
                            if (!units2[idx].frozen) {
                                if (units2[idx].ready) {
                                    growHeroSkillExp(idx);
                                    units2[idx].ready = false;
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
                                    if (scrollTimer < unitCount) {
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
                                attackHit = false ;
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
                                units2[enemyIds[attackPower]].rank = 1;
                            }
                            if (units[activeEnemy].atk < units2[enemyIds[attackPower]].gridX) {
                                units2[enemyIds[attackPower]].rank = 0;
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
                                    if (scrollTimer < unitCount) {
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
                        if (scrollTimer < unitCount) {
                            scrollTimer++;
                        }
                    }
                    if (blinkTick2 == 10 && deadCount > 0 && blinkTick2 == 10) {
                        // Dead heroes are cleared one per ten ticks, in comboSlots order. Each
                        // one's unitId moves into rows and is then zeroed.
                        units2[comboSlots[attackPower]].rows = units2[comboSlots[attackPower]].unitId;
                        units2[comboSlots[attackPower]].unitId = 0;
                        if (attackPower < deadCount - 1) {
                            attackPower++;
                            blinkTick2 = 0 ;
                        } else {
                            attackPower = 0;
                            blinkTick2 = 0 ;
                            actionState2 = 0 ;
                            if (scrollTimer < unitCount) {
                                scrollTimer++;
                            }
                        }
                    }
                }
            } else {
                // Enemies with round 0 or below are skipped without running any state.
                scrollTimer++;
            }
            // Every path that advances scrollTimer can reach unitCount. Here it wraps to 0 and
            // ends the enemy phase.
            if (scrollTimer == unitCount) {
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

}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends Canvas {
  /**
   * The screen size is used only for culling here. Units fully outside this rectangle after the
   * camera offset are skipped.
   */
  int screenWidth = 240;
  int screenHeight = 320;
  public static final int MODE_PLAY = 1;
  public static final int MODE_ALT = 3;
  UiScreen renderer;
  Image cursorImage2;
  Image cursorImage3;
  Image cursorImage4;
  Image minusImage;
  Image plusImage;
  Image healDigitsImage;
  Image digitsImage;
  Image shadowImage;
  int mapRows;
  int menuOffset = 0;
  int menuScroll = 0;
  int pageIndex = 0;
  int actionState = 0;
  int cameraX = 0;
  int cameraY = 0;
  /**
   * This is the side of one grid cell in pixels. All unit positions are a grid coordinate
   * multiplied by this value.
   */
  int tileSize = 22;
  /**
   * These stay at -1 until a unit is chosen. Any branch that indexes units, enemies or units2 with
   * them needs the matching index set first.
   */
  int activeHero = -1;
  int activeEnemy = -1;
  int activeUnit = -1;
  int deadHeroCount = 0;
  int monsterCount = 0;
  int deadCount = 0;
  int heroHitCount = 0;
  int enemyHitCount = 0;
  int counterHitCount = 0;
  /**
   * attackPower, defensePower and healIndex index these arrays, so they must stay below each
   * array's length. For example, hitTargets and comboSlots hold 10 entries, heroTargets holds 30.
   */
  int[] heroTargets = new int[30];
  int[] cardIndices = new int[30];
  int[] blockIndices = new int[30];
  int[] hitTargets = new int[10];
  int[] comboSlots = new int[10];
  int[] enemyBlinkTargets = new int[5];
  int[] heroDamage = new int[20];
  int[] bonusHeal = new int[20];
  int[] counterDamage = new int[10];
  int[] unitDamage = new int[10];
  int[] extraValues = new int[20];
  int gameSpeed = 1;
  boolean optionFlag = false;
  boolean menuFlag = false;
  boolean dialogFlag = false;
  int[] sequenceUnits = new int[10];
  int[] sequenceHeroes = new int[10];
  int comboCount = 0;
  int heroComboCount = 0;
  Button[] items2 = null;
  Setting[] bossTypes = null;
  Setting[] effectSprites = null;
  int actionCode = 0;
  int attackPower = 0;
  int defensePower = 0;
  int healIndex = 0;
  int heroBlinkTime = 0;
  int attackerCount = 0;
  int unitCount2 = 0;
  int gold;
  int gold2;
  int frameIndex = 1;
  int skillIndex = -1;
  int blinkTick2 = 0;
  int actionState2 = 0;
  int baseOffset = 33;
  int activeItemIndex = 0;
  int menuIndex = 0;
  boolean animating = false;
  boolean doneFlag = false;
  boolean allDone = false;
  boolean forceEnd = false;
  boolean battleOver2 = false;
  boolean paused = false;
  int tickCount = 0;
  int stepCount = 0;
  int waitCount = 0;
  int idleCount = 0;
  int timerLimit = 1000;
  boolean timerRunning = false;
  Hero[] units2;
  Battle[] enemies;
  /**
   * units are drawn with drawActor, enemies with drawAnimatedEffect, and units2 with drawHero,
   * each with its own fields used as pixel x and y.
   */
  BattleState[] units;
  BattleState[] reserveUnits;

  // Draws all three unit groups row by row, then the numbers, effects and captions of the current action.
  public void paintBattlefield(Graphics graphics) {
    // unitCount2 cycles through 1 to 8, advancing once per paint. For example, after 8 it goes
    // back to 1.
    unitCount2++;
    if (unitCount2 >= 9) {
      unitCount2 = 1;
    }
    // Rows are painted top to bottom, and each group loop below only draws units on the current
    // row. A unit on a lower row is therefore drawn later and covers units above it, whichever
    // group it belongs to.
    for (int row = 0; row < mapRows; row++) {
      {
        for (int idx = 0; idx < deadCount; idx++) {
          // Pixel x is rebuilt from the column on every frame, so a 4 or 8 pixel nudge from the
          // previous frame never accumulates. For example, atk 3 with tileSize 22 gives x 66, and
          // code 21 makes it 74.
          units[idx].unitCount = tileSize * units[idx].atk;
          if (actionState == 4) {
            if (actionCode == 20) {
              // This runs on every pass of the loop, after the reset above. The nudge on the
              // active hero survives even the pass where idx is the active hero itself.
              units[activeHero].unitCount = (4 + tileSize * units[activeHero].atk);
            }
            if (actionCode == 21) {
              units[activeHero].unitCount = (8 + tileSize * units[activeHero].atk);
            }
            if (actionCode == 22) {
              units[activeHero].unitCount = tileSize * units[idx].atk;
            }
          }

          // During the other side's state 4 with actionState 101, the nudged unit is the one at
          // blockIndices[attackPower], not the active hero.
          if (actionState2 == 4 && actionState == 101) {
            if (actionCode == 7) {
              units[blockIndices[attackPower]].unitCount = (4 + tileSize * units[blockIndices[attackPower]].atk);
            }
            if (actionCode == 8) {
              units[blockIndices[attackPower]].unitCount = (8 + tileSize * units[blockIndices[attackPower]].atk);
            }
            if (actionCode == 9) {
              units[blockIndices[attackPower]].unitCount = tileSize * units[idx].atk;
            }
            if (actionCode == 10) {
              ;
            }
          }

          units[idx].speed = tileSize * units[idx].row;

          // Vertical culling allows tileSize + 10 pixels above the top edge. With tileSize 22, a
          // unit whose y is down to 32 pixels above the screen is still drawn. Enemies and units2
          // only get tileSize of margin.
          if ((units[idx].hp > 0) && (units[idx].row == row)
              && (units[idx].speed - cameraY >= -tileSize - 10) && (units[idx].speed - cameraY < this.screenHeight)
              && ((units[idx].unitCount - cameraX) > -tileSize)
              && ((units[idx].unitCount - cameraX) < this.screenWidth)) {
            {
              // The shadow goes down before the body so the body covers it. Anchor 20 is
              // Graphics.TOP | Graphics.LEFT (16 | 4), so the offsets place the shadow's top-left
              // corner.
              graphics.drawImage(shadowImage, units[idx].unitCount - cameraX + 3,
                  units[idx].speed - cameraY + 33, 20);
            }

            if (units[idx].active) {
              // This is the default draw. It is skipped in states 4, 7 and 10 on either side, in
              // even actionState values from 62 to 90, and in 402 and 80000. There a branch below
              // draws the unit, or the unit is left out for that frame.
              if ((actionState != 4) && (actionState != 7) && (actionState2 != 4)
                  && (actionState2 != 7) && (actionState2 != 10) && (actionState != 10) && 
                  (((actionState < 62) || (actionState > 90) || (actionState % 2 != 0))
                  && (actionState != 402) && (actionState != 80000))) {
                {
                  // 绘制英雄角色
                  drawActor(graphics, idx);
                }

              }

              if (actionState2 == 10) {
                // The unit keeps blinking while heroBlinkTime is positive. With blinkTick2 % 4 < 2
                // it is shown on ticks 0 and 1 and hidden on ticks 2 and 3 of every four.
                if ((comboSlots[attackPower] != idx) || (heroBlinkTime <= 0)) {
                  {
                    drawActor(graphics, idx);
                  }

                } else if (blinkTick2 % 4 < 2) {
                  {
                    drawActor(graphics, idx);
                  }

                }

              }

              if (actionState == 10) {
                // Here the active hero blinks only once attackerCount and heroBlinkTime are both
                // 0. In every other case it is drawn steadily.
                if ((idx != activeHero) || (attackerCount != 0) || (heroBlinkTime != 0)) {
                  {
                    drawActor(graphics, idx);
                  }

                } else {
                  if (blinkTick2 % 4 < 2) {
                    {
                      drawActor(graphics, idx);
                    }

                  }

                }

              }

              if (actionState == 80000) {
                // During the combo sequence, the unit at sequenceUnits[comboCount] is taken out of
                // normal drawing while actionCode is 1–6, and drawFighter shows it instead.
                if ((idx != sequenceUnits[comboCount]) || (actionCode <= 0)
                    || (actionCode > 6)) {
                  {
                    drawActor(graphics, idx);
                  }

                }

                if ((actionCode > 0) && (actionCode <= 6)
                    && (units[sequenceUnits[comboCount]].row == row)) {
                  {
                    // 绘制英雄技能效果
                    drawFighter(graphics, units[sequenceUnits[comboCount]].atk,
                        units[sequenceUnits[comboCount]].row, units[sequenceUnits[comboCount]].flash,
                        units[sequenceUnits[comboCount]].round);
                  }

                }

              }

              if ((actionState == 4) || (actionState == 226)
                  || ((actionState >= 403) && (actionState <= 408))) {
                if ((actionCode > 0) && (actionCode <= 6)) {
                  // Drawing the active hero with overlays only on its own row keeps it in depth
                  // order. The idx check below stops it being drawn a second time without them.
                  if (row == units[activeHero].row) {
                    {
                      drawActorWithOverlays(graphics, activeHero);
                    }

                  }

                  if (idx != activeHero) {
                    {
                      drawActor(graphics, idx);
                    }

                  }

                } else {
                  drawActor(graphics, idx);
                }

              }

              if ((actionState == 62) || (actionState == 88)
                  || (actionState == 208)) {
                if ((actionCode > 0) && (actionCode <= 6)) {
                  {
                    if (row == units[activeHero].row) {
                      {
                        drawActorWithOverlays(graphics, activeHero);
                      }

                    }

                    if (idx != activeHero) {
                      {
                        drawActor(graphics, idx);
                      }

                    }

                  }

                } else if ((actionCode != 0) && ((actionCode <= 6) || (actionCode > 20))) {
                  {
                    if (actionCode > 20) {
                      {
                        drawActor(graphics, idx);
                      }

                    }

                  }

                } else {
                  drawActor(graphics, idx);
                }

              }

              if (((actionState >= 64) && (actionState <= 86) && (actionState % 2 == 0))
                  || (actionState == 90) || (actionState == 92)
                  || (actionState == 202) || (actionState == 204) || (actionState == 206)
                  || (actionState == 222) || (actionState == 402)) {
                if ((actionCode > 0) && (actionCode <= 6)) {
                  {
                    if (row == units[activeHero].row) {
                      {
                        drawActorWithOverlays(graphics, activeHero);
                      }

                    }

                    if (idx != activeHero) {
                      {
                        drawActor(graphics, idx);
                      }

                    }

                  }

                } else if ((actionCode != 0) && ((actionCode <= 6) || (actionCode > 20))) {
                  {
                    if (actionCode > 20) {
                      {
                        drawActor(graphics, idx);
                      }

                    }

                  }

                } else {
                  drawActor(graphics, idx);
                }

              }

              if (actionState2 == 4) {
                if ((actionCode >= 14) && (actionCode <= 19)) {
                  if (units[hitTargets[attackPower]].row == row) {
                    {
                      // 绘制受击英雄及其特效
                      drawActorWithOverlays(
                          graphics, hitTargets[attackPower]);
                    }

                  }

                  if (idx != hitTargets[attackPower]) {
                    {
                      drawActor(graphics, idx);
                    }

                  }

                } else {
                  drawActor(graphics, idx);
                }

              }

            } else {
              drawTileSprite(graphics, units[idx].round,
                  units[idx].flash, units[idx].unitCount,
                  units[idx].speed);
            }

          }

        }

        for (int idx = 0; idx < monsterCount; idx++) {
          enemies[idx].unitCount = tileSize * enemies[idx].column;
          if (actionState == 4) {
            // Codes 7 and 8 push the enemy at cardIndices[defensePower] right by 4 or 8 pixels.
            // Code 10 clears that enemy's done flag, so later frames in state 4 skip these offsets
            // for it.
            if (enemies[idx].done) {
              if (actionCode == 7) {
                enemies[cardIndices[defensePower]].unitCount = (4 + tileSize * enemies[cardIndices[defensePower]].column);
              }
              if (actionCode == 8) {
                enemies[cardIndices[defensePower]].unitCount = (8 + tileSize * enemies[cardIndices[defensePower]].column);
              }
              if (actionCode == 9) {
                enemies[cardIndices[defensePower]].unitCount = tileSize * enemies[idx].column;
              }
              if (actionCode == 10) {
                enemies[cardIndices[defensePower]].done = false;
              }
            }

          }

          // For enemies, column gives pixel x in unitCount and startY gives pixel y in turnLimit.
          // For example, startY 4 puts the enemy at y 88.
          enemies[idx].turnLimit = tileSize * enemies[idx].startY;

          // Enemies with battleId 0 or less are neither drawn nor shadowed.
          if ((enemies[idx].battleId > 0) && (enemies[idx].startY == row)
              && ((enemies[idx].turnLimit - cameraY) >= -tileSize)
              && ((enemies[idx].turnLimit - cameraY) < this.screenHeight)
              && ((enemies[idx].unitCount - cameraX) > -tileSize)
              && ((enemies[idx].unitCount - cameraX) < this.screenWidth)) {
            {
              graphics.drawImage(shadowImage, enemies[idx].unitCount - cameraX + 3,
                  enemies[idx].turnLimit - cameraY + 33, 20);
            }

            if (enemies[idx].pending) {
              // The operators group as (actionState2 is neither 4 nor 204) OR (battleOver2 is
              // false). Only when battleOver2 is set during enemy-side state 4 or 204 does this
              // enemy fall through to the skill branch below.
              if ((actionState2 != 4) && (actionState2 != 204)
                  || (!battleOver2)) {
                if (actionState == 10) {
                  // The enemy at enemyBlinkTargets[defensePower] blinks only while attackerCount
                  // is positive and forceEnd is false.
                  if ((enemyBlinkTargets[defensePower] != idx) || (attackerCount <= 0)
                      || (forceEnd)) {
                    {
                      // 绘制怪物角色
                      drawAnimatedEffect(graphics, idx);
                    }

                  } else if (blinkTick2 % 4 < 2) {
                    {
                      drawAnimatedEffect(graphics, idx);
                    }


                  }

                } else {
                  drawAnimatedEffect(graphics, idx);
                }

              } else if ((actionCode > 0) && (actionCode <= 6)) {
                {
                  if (row == enemies[activeEnemy].startY) {
                    {
                      // 绘制怪物技能效果
                      drawEffectBody(graphics, activeEnemy);
                    }

                  }

                  if (idx != activeEnemy) {
                    {
                      drawAnimatedEffect(graphics, idx);
                    }

                  }

                }

              } else {
                drawAnimatedEffect(graphics, idx);
              }

            } else if (!enemies[idx].kill) {
              // An inactive enemy is drawn as a plain tile sprite unless it is killed.
              drawTileSprite(graphics, enemies[idx].index,
                  enemies[idx].battleId, enemies[idx].unitCount,
                  enemies[idx].turnLimit);
            }

          }

        }

        if (animating) {
          if (doneFlag) {
          }

        }

        for (int idx = 0; idx < deadHeroCount; idx++) {
          // Only units2 entries with round above 0 are positioned or drawn. For them, speed holds
          // pixel x and drawY holds pixel y.
          if (units2[idx].round > 0) {
            units2[idx].speed = tileSize * units2[idx].atk;
            if (actionState == 4) {
              // Like the enemy offsets, these only apply in state 4 once allDone is set, and they
              // move the entry at heroTargets[attackPower].
              if (allDone) {
                if (actionCode == 7) {
                  units2[heroTargets[attackPower]].speed = (4 + tileSize * units2[heroTargets[attackPower]].atk);
                }
                if (actionCode == 8) {
                  units2[heroTargets[attackPower]].speed = (8 + tileSize * units2[heroTargets[attackPower]].atk);
                }
                if (actionCode == 9) {
                  units2[heroTargets[attackPower]].speed = tileSize * units2[idx].atk;
                }
                if (actionCode == 9) {
                  ;
                }
              }

            }

            if (actionState2 == 4 && actionState == 101) {
              if (actionCode == 20) {
                units2[activeUnit].speed = (4 + tileSize * units2[activeUnit].atk);
              }
              if (actionCode == 21) {
                units2[activeUnit].speed = (8 + tileSize * units2[activeUnit].atk);
              }
              if (actionCode == 22) {
                units2[activeUnit].speed = tileSize * units2[idx].atk;
              }
            }

            units2[idx].drawY = tileSize * units2[idx].row;

            if ((units2[idx].round > 0) && (units2[idx].row == row)
                && ((units2[idx].drawY - cameraY) >= -tileSize)
                && ((units2[idx].drawY - cameraY) < this.screenHeight)
                && ((units2[idx].speed - cameraX) > -tileSize)
                && ((units2[idx].speed - cameraX) < this.screenWidth)) {
              graphics.drawImage(shadowImage, units2[idx].speed - cameraX + 3,
                  units2[idx].drawY - cameraY + 33, 20);

              if (units2[idx].active) {
                if (actionState == 80001) {
                  if ((idx != sequenceHeroes[heroComboCount]) || (actionCode <= 0)
                      || (actionCode > 6)) {
                    drawHero(graphics, idx);
                  }

                  if ((actionCode > 0) && (actionCode <= 6)
                      && (units2[sequenceHeroes[heroComboCount]].row == row)) {
                    drawFighter(graphics, units2[sequenceHeroes[heroComboCount]].atk,
                        units2[sequenceHeroes[heroComboCount]].row, units2[sequenceHeroes[heroComboCount]].flash,
                        units2[sequenceHeroes[heroComboCount]].index);
                  }

                }

                // Normal hero drawing applies unless actionState2 is one of the enemy-side states:
                // 4, odd values 61–67, 81, 101 or 181. In those states the active unit is drawn
                // with overlays for codes 1–6.
                if ((actionState2 != 4)
                    && ((actionState2 < 61) || (actionState2 > 67) || (actionState2 % 2 != 1))
                    && (actionState2 != 81) && (actionState2 != 181) && (actionState2 != 101)) {
                  if ((actionState2 != 10) && (actionState != 10)) {
                    if (actionState == 4) {
                      if ((actionCode >= 14) && (actionCode <= 19)) {
                        if (units2[hitTargets[attackPower]].row == row) {
                          drawHeroWithOverlays(graphics, hitTargets[attackPower]);
                        }

                        if (idx != hitTargets[attackPower]) {
                          drawHero(graphics, idx);
                        }

                      } else {
                        drawHero(graphics, idx);
                      }

                    } else if ((actionState != 4) && (actionState != 7) && (actionState2 != 4)
                        && (actionState2 != 7) && (actionState2 != 10) && (actionState != 10)
                        && (actionState != 80001)) {
                      drawHero(graphics, idx);
                    }

                  } else {
                    // The hero at comboSlots[attackPower] blinks only when heroBlinkTime is
                    // positive and forceEnd is set. Otherwise every hero is drawn steadily.
                    if (actionState == 10) {
                      if (heroBlinkTime > 0) {
                        if ((comboSlots[attackPower] == idx) && (forceEnd)) {
                          if (blinkTick2 % 4 < 2) {
                            drawHero(graphics, idx);
                          }

                        } else {
                          drawHero(graphics, idx);
                        }

                      } else {
                        drawHero(graphics, idx);
                      }

                    }

                    if (actionState2 == 10) {
                      // In enemy-side state 10, only activeUnit blinks, on the same two-on,
                      // two-off tick pattern.
                      if (idx == activeUnit) {
                        if (blinkTick2 % 4 < 2) {
                          drawHero(graphics, idx);
                        }

                      } else {
                        drawHero(graphics, idx);
                      }

                    }

                  }

                } else if ((actionCode > 0) && (actionCode <= 6)) {
                  if (units2[activeUnit].row == row) {
                    drawHeroWithOverlays(graphics, activeUnit);
                  }

                  if (idx != activeUnit) {
                    drawHero(graphics, idx);
                  }

                } else {
                  drawHero(graphics, idx);
                }

              } else if (!units2[idx].dead && !units2[idx].hidden) {
                drawTileSprite(graphics, units2[idx].index,
                    units2[idx].flash, units2[idx].speed,
                    units2[idx].drawY);
              }

            }

          }

        }

      }

    }

    // Everything from here on is drawn after every row is finished, so damage numbers, marks,
    // effects and captions always sit on top of the units.
    if ((actionState == 4) || (actionState == 226)) {
      // Codes 7–11 mark a hit. allDone chooses the target side: the enemy at
      // cardIndices[defensePower] while it is false, and the hero at heroTargets[attackPower] once
      // it is true. Each side also needs its hit count above zero.
      if ((actionCode > 6) && (actionCode <= 11)) {
        if (!allDone && (enemyHitCount > 0)) {
          renderer.drawNumber(graphics, counterDamage[defensePower],
              enemies[cardIndices[defensePower]].column * tileSize - cameraX + 5,
              enemies[cardIndices[defensePower]].startY * tileSize - cameraY, digitsImage, minusImage);
          drawHitMark(graphics, enemies[cardIndices[defensePower]].column,
              enemies[cardIndices[defensePower]].startY);
        }

        if (allDone && (heroHitCount > 0)) {
          renderer.drawNumber(graphics, heroDamage[attackPower],
              units2[heroTargets[attackPower]].atk * tileSize - cameraX + 5,
              units2[heroTargets[attackPower]].row * tileSize - cameraY, digitsImage, minusImage);
          drawHitMark(graphics, units2[heroTargets[attackPower]].atk, units2[heroTargets[attackPower]].row);
        }

      }

      // Codes 20–25 show the active hero's own unitDamage entry at its grid cell.
      if ((actionCode >= 20) && (actionCode <= 25)) {
        renderer.drawNumber(graphics, unitDamage[attackPower],
            units[activeHero].atk * tileSize - cameraX + 5,
            units[activeHero].row * tileSize - cameraY, digitsImage, minusImage);
        drawHitMark(graphics, units[activeHero].atk, units[activeHero].row);
      }

    }

    if ((actionState == 101) && (actionState2 == 4)) {
      if ((actionCode >= 20) && (actionCode <= 25)) {
        System.out.println(new StringBuffer().append("gongjiEi11").append(actionCode).toString());
        renderer.drawNumber(graphics, unitDamage[attackPower],
            units2[activeUnit].atk * tileSize - cameraX + 5,
            units2[activeUnit].row * tileSize - cameraY, digitsImage, minusImage);
        drawHitMark(graphics, units2[activeUnit].atk, units2[activeUnit].row);
      }

      if ((actionCode > 6) && (actionCode <= 11)) {
        renderer.drawNumber(graphics, heroDamage[attackPower],
            units[blockIndices[attackPower]].atk * tileSize - cameraX + 5,
            units[blockIndices[attackPower]].row * tileSize - cameraY, digitsImage, minusImage);
        drawHitMark(graphics, units[blockIndices[attackPower]].atk, units[blockIndices[attackPower]].row);
      }

    }

    // Heal states use the heal digits and plus image. The caption comes from skillList for 62,
    // spellList for 88 and tacticList for 208, and only when actionCode is below 7.
    if ((actionState == 62) || (actionState == 88) || (actionState == 208)) {
      renderer.drawNumber(graphics, bonusHeal[healIndex],
          units[blockIndices[healIndex]].atk * tileSize - cameraX + 5,
          units[blockIndices[healIndex]].row * tileSize - cameraY, healDigitsImage, plusImage);
      drawHealMark(graphics, units[blockIndices[healIndex]].atk, units[blockIndices[healIndex]].row);
      if (actionCode < 7) {
        if (actionState == 62) {
          drawCaption(graphics, 100, renderer.skillList[skillIndex].description);
        }
        if (actionState == 88) {
          drawCaption(graphics, 100, renderer.spellList[skillIndex].description);
        }
        if (actionState == 208) {
          drawCaption(graphics, 100, renderer.tacticList[skillIndex].description);
        }
      }

    }

    // The item's value is always shown. Type 0 adds a heal mark, type 1 a cure mark, and any other
    // type shows the number alone.
    if (actionState == 402) {
      renderer.drawNumber(graphics, items2[activeItemIndex].value,
          units[blockIndices[healIndex]].atk * tileSize - cameraX + 5,
          units[blockIndices[healIndex]].row * tileSize - cameraY, healDigitsImage, plusImage);
      if (items2[activeItemIndex].type == 0) {
        drawHealMark(graphics, units[blockIndices[healIndex]].atk, units[blockIndices[healIndex]].row);
      }
      if (items2[activeItemIndex].type == 1) {
        drawCureMark(graphics, units[blockIndices[healIndex]].atk, units[blockIndices[healIndex]].row);
      }
    }

    // States 403–408 always caption the first blockIndices entry, not the healIndex entry.
    if (actionState == 403) {
      drawCaption(graphics, 60,
          new StringBuffer().append("[ ").append(units[blockIndices[0]].weapon.name)
          .append(" ]\u7cbe\u70bc\u7b49\u7ea7\u4e0a\u5347").toString());
    }
    if (actionState == 404) {
      drawCaption(graphics, 60,
          new StringBuffer().append("[ ").append(units[blockIndices[0]].armor.name)
          .append(" ]\u7cbe\u70bc\u7b49\u7ea7\u4e0a\u5347").toString());
    }
    if (actionState == 405) {
      drawCaption(graphics, 60,
          new StringBuffer().append("[ ").append(units[blockIndices[0]].name).append(" ]\u6b66\u529b\u4e0a\u5347").toString());
    }
    if (actionState == 406) {
      drawCaption(graphics, 60,
          new StringBuffer().append("[ ").append(units[blockIndices[0]].name).append(" ]\u667a\u529b\u4e0a\u5347").toString());
    }
    if (actionState == 407) {
      drawCaption(graphics, 60,
          new StringBuffer().append("[ ").append(units[blockIndices[0]].name).append(" ]\u7edf\u5e05\u4e0a\u5347").toString());
    }
    if (actionState == 408) {
      drawCaption(graphics, 60,
          new StringBuffer().append("[ ").append(units[blockIndices[0]].name).append(" ]\u7b49\u7ea7\u4e0a\u5347").toString());
    }

    // For the other side's heal, the number goes on the units2 target, and the caption comes from
    // the active unit's own skillId.
    if (actionState2 == 61) {
      renderer.drawNumber(graphics, bonusHeal[attackPower],
          units2[heroTargets[attackPower]].atk * tileSize - cameraX + 5,
          units2[heroTargets[attackPower]].row * tileSize - cameraY, healDigitsImage, plusImage);
      drawHealMark(graphics, units2[heroTargets[attackPower]].atk, units2[heroTargets[attackPower]].row);
      if (actionCode < 7) {
        drawCaption(graphics, 100, renderer.skillList[units2[activeUnit].skillId].description);
      }
    }

    // Captions for 222 and 224 come from bossTypes; the other listed states use skillList. Both
    // are indexed by skillIndex.
    if ((actionState == 64) || (actionState == 66) || (actionState == 68) || (actionState == 70)
        || (actionState == 72) || (actionState == 74) || (actionState == 222) || (actionState == 224)) {
      renderer.drawImpactEffect(graphics, units[blockIndices[healIndex]].atk * tileSize - cameraX + 5,
          units[blockIndices[healIndex]].row * tileSize - cameraY);
      if (actionCode < 7) {
        if ((actionState != 222) && (actionState != 224)) {
          drawCaption(graphics, 100, renderer.skillList[skillIndex].description);
        } else {
          drawCaption(graphics, 100, bossTypes[skillIndex].description);
        }
      }
    }

    if (actionState == 226) {
    }

    // This matches actionState2 values 63, 65 and 67 only.
    if ((actionState2 >= 63) && (actionState2 <= 67) && (actionState2 % 2 == 1)) {
      renderer.drawImpactEffect(graphics, units2[heroTargets[attackPower]].atk * tileSize - cameraX + 5,
          units2[heroTargets[attackPower]].row * tileSize - cameraY);
      if (actionCode < 7) {
        drawCaption(graphics, 100, renderer.skillList[units2[activeUnit].skillId].description);
      }
    }

    // State 228 takes its caption from bossTypes; the other listed states take it from spellList.
    if ((actionState == 84) || (actionState == 86) || (actionState == 90) || (actionState == 92)
        || (actionState == 228)) {
      if (!allDone && (enemyHitCount > 0)) {
        renderer.drawSpellEffect(graphics, enemies[cardIndices[defensePower]].column * tileSize - cameraX + 6,
            enemies[cardIndices[defensePower]].startY * tileSize - cameraY);
      }
      if (allDone && (heroHitCount > 0)) {
        renderer.drawSpellEffect(graphics, units2[heroTargets[attackPower]].atk * tileSize - cameraX + 6,
            units2[heroTargets[attackPower]].row * tileSize - cameraY);
      }
      if (actionCode < 7) {
        if (actionState == 228) {
          drawCaption(graphics, 100, bossTypes[skillIndex].description);
        } else {
          drawCaption(graphics, 100, renderer.spellList[skillIndex].description);
        }
      }
    }

    // In state 82 the strike effect is always drawn on a hit, but the damage number only appears
    // when actionCode is 20 or more.
    if (actionState == 82) {
      if (!allDone && (enemyHitCount > 0)) {
        if (actionCode >= 20) {
          renderer.drawNumber(graphics, counterDamage[defensePower],
              enemies[cardIndices[defensePower]].column * tileSize - cameraX + 5,
              enemies[cardIndices[defensePower]].startY * tileSize - cameraY, digitsImage, minusImage);
        }
        renderer.drawStrikeEffect(graphics, enemies[cardIndices[defensePower]].column * tileSize - cameraX + 6,
            enemies[cardIndices[defensePower]].startY * tileSize - cameraY + 20);
      }
      if (allDone && (heroHitCount > 0)) {
        if (actionCode >= 20) {
          renderer.drawNumber(graphics, heroDamage[attackPower],
              units2[heroTargets[attackPower]].atk * tileSize - cameraX + 5,
              units2[heroTargets[attackPower]].row * tileSize - cameraY, digitsImage, minusImage);
        }
        renderer.drawStrikeEffect(graphics, units2[heroTargets[attackPower]].atk * tileSize - cameraX + 6,
            units2[heroTargets[attackPower]].row * tileSize - cameraY + 20);
      }
      if (actionCode < 7) {
        drawCaption(graphics, 100, renderer.spellList[skillIndex].description);
      }
    }

    if ((actionState2 == 101) && (heroHitCount > 0)) {
      if (actionCode >= 20) {
        renderer.drawNumber(graphics, heroDamage[attackPower],
            units[blockIndices[attackPower]].atk * tileSize - cameraX + 5,
            units[blockIndices[attackPower]].row * tileSize - cameraY, digitsImage, minusImage);
      }
      renderer.drawStrikeEffect(graphics, units[blockIndices[attackPower]].atk * tileSize - cameraX + 6,
          units[blockIndices[attackPower]].row * tileSize - cameraY + 20);
    }

    if (actionState == 202) {
      if (!allDone && (enemyHitCount > 0)) {
        if (actionCode >= 20) {
          renderer.drawNumber(graphics, counterDamage[defensePower],
              enemies[cardIndices[defensePower]].column * tileSize - cameraX + 5,
              enemies[cardIndices[defensePower]].startY * tileSize - cameraY, digitsImage, minusImage);
        }
        renderer.drawFirstElementEffect(graphics, enemies[cardIndices[defensePower]].column * tileSize - cameraX + 6,
            enemies[cardIndices[defensePower]].startY * tileSize - cameraY + 12);
      }
      if (allDone && (heroHitCount > 0)) {
        if (actionCode >= 20) {
          renderer.drawNumber(graphics, heroDamage[attackPower],
              units2[heroTargets[attackPower]].atk * tileSize - cameraX + 5,
              units2[heroTargets[attackPower]].row * tileSize - cameraY, digitsImage, minusImage);
        }
        renderer.drawFirstElementEffect(graphics, units2[heroTargets[attackPower]].atk * tileSize - cameraX + 6,
            units2[heroTargets[attackPower]].row * tileSize - cameraY + 12);
      }
      if (actionCode < 7) {
        drawCaption(graphics, 100, renderer.tacticList[skillIndex].description);
      }
    }

    if ((actionState2 == 81) || (actionState2 == 204) || (actionState2 == 181)) {
      if (counterHitCount > 0) {
        if (actionCode >= 20) {
          renderer.drawNumber(graphics, heroDamage[attackPower],
              units[blockIndices[attackPower]].atk * tileSize - cameraX + 5,
              units[blockIndices[attackPower]].row * tileSize - cameraY, digitsImage, minusImage);
        }
        if (actionState2 == 81) {
          // Tactic skill ids pick an element by id % 3 once the id is above 3. For example, 4
          // gives the first element, 5 the second and 7 the first again. Ids 0, 1 and 2 map
          // directly, and id 3 draws no element effect.
          if ((units2[activeUnit].skillId == 0)
              || ((units2[activeUnit].skillId > 3) && (units2[activeUnit].skillId % 3 == 1))) {
            renderer.drawFirstElementEffect(graphics, units[blockIndices[attackPower]].atk * tileSize - cameraX + 6,
                units[blockIndices[attackPower]].row * tileSize - cameraY + 12);
          }
          if ((units2[activeUnit].skillId == 1)
              || ((units2[activeUnit].skillId > 3) && (units2[activeUnit].skillId % 3 == 2))) {
            // The second and third element effects sit 5 pixels left of the cell, while the first
            // sits 6 pixels right.
            renderer.drawSecondElementEffect(graphics, units[blockIndices[attackPower]].atk * tileSize - cameraX - 5,
                units[blockIndices[attackPower]].row * tileSize - cameraY + 12);
          }
          if ((units2[activeUnit].skillId == 2)
              || ((units2[activeUnit].skillId > 3) && (units2[activeUnit].skillId % 3 == 0))) {
            renderer.drawThirdElementEffect(graphics, units[blockIndices[attackPower]].atk * tileSize - cameraX - 5,
                units[blockIndices[attackPower]].row * tileSize - cameraY + 12);
          }
        }
        if (actionState2 == 204) {
          // Enemy skill ids come in bands of six: 0–5 first, 6–11 second, 12–17 third. Ids from 18
          // upward draw no element effect.
          if ((enemies[activeEnemy].skillId >= 0) && (enemies[activeEnemy].skillId < 6)) {
            renderer.drawFirstElementEffect(graphics, units[blockIndices[attackPower]].atk * tileSize - cameraX + 6,
                units[blockIndices[attackPower]].row * tileSize - cameraY + 12);
          }
          if ((enemies[activeEnemy].skillId >= 6) && (enemies[activeEnemy].skillId < 12)) {
            renderer.drawSecondElementEffect(graphics, units[blockIndices[attackPower]].atk * tileSize - cameraX - 5,
                units[blockIndices[attackPower]].row * tileSize - cameraY + 12);
          }
          if ((enemies[activeEnemy].skillId >= 12) && (enemies[activeEnemy].skillId < 18)) {
            renderer.drawThirdElementEffect(graphics, units[blockIndices[attackPower]].atk * tileSize - cameraX - 5,
                units[blockIndices[attackPower]].row * tileSize - cameraY + 12);
          }
        }
        if (actionState2 == 181) {
          if ((units2[activeUnit].skillId >= 0) && (units2[activeUnit].skillId < 6)) {
            renderer.drawFirstElementEffect(graphics, units[blockIndices[attackPower]].atk * tileSize - cameraX + 6,
                units[blockIndices[attackPower]].row * tileSize - cameraY + 12);
          }
          if ((units2[activeUnit].skillId >= 6) && (units2[activeUnit].skillId < 12)) {
            renderer.drawSecondElementEffect(graphics, units[blockIndices[attackPower]].atk * tileSize - cameraX - 5,
                units[blockIndices[attackPower]].row * tileSize - cameraY + 12);
          }
          if ((units2[activeUnit].skillId >= 12) && (units2[activeUnit].skillId < 18)) {
            renderer.drawThirdElementEffect(graphics, units[blockIndices[attackPower]].atk * tileSize - cameraX - 5,
                units[blockIndices[attackPower]].row * tileSize - cameraY + 12);
          }
        }
      }
      if ((actionState2 == 81) && (actionCode < 7)) {
        drawCaption(graphics, 100, renderer.tacticList[units2[activeUnit].skillId].description);
      }
      if ((actionState2 == 181) && (actionCode < 7)) {
        drawCaption(graphics, 100, effectSprites[units2[activeUnit].skillId].description);
      }
      if ((actionState2 == 204) && (actionCode < 7)) {
        drawCaption(graphics, 100, effectSprites[enemies[activeEnemy].skillId].description);
      }
    }

    // 202, 204 and 206 share one layout and differ only in which element effect they draw: first,
    // second or third.
    if (actionState == 204) {
      if (!allDone && (enemyHitCount > 0)) {
        if (actionCode >= 20) {
          renderer.drawNumber(graphics, counterDamage[defensePower],
              enemies[cardIndices[defensePower]].column * tileSize - cameraX + 5,
              enemies[cardIndices[defensePower]].startY * tileSize - cameraY, digitsImage, minusImage);
        }
        renderer.drawSecondElementEffect(graphics, enemies[cardIndices[defensePower]].column * tileSize - cameraX - 5,
            enemies[cardIndices[defensePower]].startY * tileSize - cameraY);
      }
      if (allDone && (heroHitCount > 0)) {
        if (actionCode >= 20) {
          renderer.drawNumber(graphics, heroDamage[attackPower],
              units2[heroTargets[attackPower]].atk * tileSize - cameraX + 5,
              units2[heroTargets[attackPower]].row * tileSize - cameraY, digitsImage, minusImage);
        }
        renderer.drawSecondElementEffect(graphics, units2[heroTargets[attackPower]].atk * tileSize - cameraX - 5,
            units2[heroTargets[attackPower]].row * tileSize - cameraY);
      }
      if (actionCode < 7) {
        drawCaption(graphics, 100, renderer.tacticList[skillIndex].description);
      }
    }

    if (actionState == 206) {
      if (!allDone && (enemyHitCount > 0)) {
        if (actionCode >= 20) {
          renderer.drawNumber(graphics, counterDamage[defensePower],
              enemies[cardIndices[defensePower]].column * tileSize - cameraX + 5,
              enemies[cardIndices[defensePower]].startY * tileSize - cameraY, digitsImage, minusImage);
        }
        renderer.drawThirdElementEffect(graphics, enemies[cardIndices[defensePower]].column * tileSize - cameraX - 5,
            enemies[cardIndices[defensePower]].startY * tileSize - cameraY);
      }
      if (allDone && (heroHitCount > 0)) {
        if (actionCode >= 20) {
          renderer.drawNumber(graphics, heroDamage[attackPower],
              units2[heroTargets[attackPower]].atk * tileSize - cameraX + 5,
              units2[heroTargets[attackPower]].row * tileSize - cameraY, digitsImage, minusImage);
        }
        renderer.drawThirdElementEffect(graphics, units2[heroTargets[attackPower]].atk * tileSize - cameraX - 5,
            units2[heroTargets[attackPower]].row * tileSize - cameraY);
      }
      if (actionCode < 7) {
        drawCaption(graphics, 100, renderer.tacticList[skillIndex].description);
      }
    }
  }
}

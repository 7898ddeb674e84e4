import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends Canvas {
  public final static int DEFAULT_SPEED = 3;
  int phase2 = 1;
  int unitCount = 0;
  int monsterCount = 0;
  int cellSize = 30;
  int stageId = 1;
  int level = 1;
  int gold = 0;
  Button[] items = null;
  Button[] items2 = null;
  Gear[] effects2 = null;
  int chars = 0;
  boolean attackPending = false;
  int animTick = 0;
  int bonus = 0;
  UiScreen renderer;
  int divisor = 3;
  Image cursorImage4;
  Image cursorImage5;
  Image arrowBack;
  Image arrowFront;
  Image cursorImage3;
  DataInputStream dataStream;
  int difficulty = 0;
  int passedTen = 0;
  int passedFifteen = 0;
  int passedTwenty = 0;
  BattleState units[];
  Battle enemies[];
  Hero sprites[];

  /**
   * Sets fixed base stats for one unit from its quota, 1 to 12. Any other quota leaves the unit
   * untouched. Call this before placeUnit, which derives cap and tier from rate, offset, limit and
   * tick.
   */
  public void initUnitStats(int unit) {
      if (units[unit].quota == 1) {
        units[unit].desc = "骑  兵";
        units[unit].rate = 150;
        units[unit].offset = 14;
        units[unit].kind = 1;
        units[unit].phase = 0;
        units[unit].flags = 6;
        units[unit].depth = 1;
        // Before stageId 4, the third and fourth slot arguments are -1 instead of real values.
        if (stageId < 4) {
          initSlotByLevel(unit, 0, 0, -1, -1, 1);
        }
        else {
          initSlotByLevel(unit, 0, 0, 0, 2, 1);
        }
      }
      if (units[unit].quota == 2) {
        units[unit].desc = "步  兵";
        units[unit].rate = 200;
        units[unit].offset = 16;
        units[unit].limit = 20;
        units[unit].tick = 3;
        units[unit].kind = 1;
        units[unit].phase = 0;
        units[unit].flags = 4;
        units[unit].depth = 1;
        if (stageId < 4) {
          initSlotByLevel(unit, 2, 0, -1, -1, 1);
        }
        else {
          initSlotByLevel(unit, 2, 0, 0, 1, 1);
        }
      }
      if (units[unit].quota == 3) {
        units[unit].desc = "军  师";
        units[unit].rate = 130;
        units[unit].offset = 10;
        units[unit].limit = 50;
        units[unit].tick = 7;
        units[unit].kind = 1;
        units[unit].phase = 0;
        units[unit].flags = 5;
        units[unit].depth = 4;
        if (stageId < 4) {
          initSlotByLevel(unit, 3, 1, -1, -1, 1);
        }
        else {
          initSlotByLevel(unit, 3, 1, 1, 0, 1);
        }
      }
      if (units[unit].quota == 4) {
        units[unit].desc = "道  士";
        units[unit].rate = 120;
        units[unit].offset = 10;
        units[unit].limit = 50;
        units[unit].tick = 6;
        units[unit].kind = 1;
        units[unit].phase = 0;
        units[unit].flags = 5;
        units[unit].depth = 4;
        if (stageId < 4) {
          initSlotByLevel(unit, 4, 1, -1, -1, 1);
        }
        else {
          initSlotByLevel(unit, 4, 1, 1, 0, 1);
        }
      }
      if (units[unit].quota == 5) {
        units[unit].desc = "医  生";
        units[unit].rate = 120;
        units[unit].offset = 10;
        units[unit].limit = 50;
        units[unit].tick = 6;
        units[unit].kind = 1;
        units[unit].phase = 0;
        units[unit].flags = 5;
        units[unit].depth = 5;
        if (stageId < 4) {
          initSlotByLevel(unit, 4, 1, -1, -1, 1);
        }
        else {
          initSlotByLevel(unit, 4, 1, 1, 0, 1);
        }
      }
      if (units[unit].quota == 6) {
        units[unit].desc = "弓箭手";
        units[unit].rate = 120;
        units[unit].offset = 11;
        units[unit].kind = 2;
        units[unit].phase = 0;
        units[unit].flags = 5;
        units[unit].depth = 2;
        if (stageId < 4) {
          initSlotByLevel(unit, 1, 0, -1, -1, 1);
        }
        else {
          initSlotByLevel(unit, 1, 0, 0, 2, 1);
        }
      }
      if (units[unit].quota == 7) {
        units[unit].desc = "滑石车";
        units[unit].rate = 120;
        units[unit].offset = 10;
        units[unit].kind = 4;
        units[unit].phase = 0;
        units[unit].flags = 5;
        units[unit].depth = 4;
        if (stageId < 4) {
          initSlotByLevel(unit, 5, 1, -1, -1, 1);
        }
        else {
          initSlotByLevel(unit, 5, 1, 1, 2, 1);
        }
      }
      if (units[unit].quota == 8) {
        units[unit].desc = "山  贼";
        units[unit].rate = 150;
        units[unit].offset = 11;
        units[unit].limit = 30;
        units[unit].tick = 3;
        units[unit].kind = 1;
        units[unit].phase = 0;
        units[unit].flags = 5;
        units[unit].depth = 1;
        if (stageId < 4) {
          initSlotByLevel(unit, 2, 0, -1, -1, 1);
        }
        else {
          initSlotByLevel(unit, 2, 0, 0, 2, 1);
        }
      }
      if (units[unit].quota == 9) {
        units[unit].desc = "骷髅兵";
        units[unit].rate = 200;
        units[unit].offset = 14;
        units[unit].limit = 0;
        units[unit].tick = 0;
        units[unit].kind = 1;
        units[unit].phase = 0;
        units[unit].flags = 5;
        units[unit].depth = 1;
        initSlotByLevel(unit, 2, -1, -1, -1, 1);
      }
      if (units[unit].quota == 10) {
        units[unit].desc = "骷髅魔";
        units[unit].rate = 300;
        units[unit].offset = 15;
        units[unit].limit = 0;
        units[unit].tick = 0;
        units[unit].kind = 1;
        units[unit].phase = 0;
        units[unit].flags = 5;
        units[unit].depth = 1;
        initSlotByLevel(unit, 2, -1, -1, -1, 1);
      }

      // Quotas 11 and 12 set no slots. Their depth is 0 on stageId 1 only.
      if (units[unit].quota == 11) {
        units[unit].desc = "妖术师";
        units[unit].rate = 3000;
        units[unit].offset = 75;
        units[unit].limit = 2000;
        units[unit].tick = 50;
        units[unit].kind = 1;
        units[unit].phase = 0;
        units[unit].flags = 5;
        if (stageId == 1) {
          units[unit].depth = 0;
        }
        else {
          units[unit].depth = 4;
        }
      }

      if (units[unit].quota == 12) {
        units[unit].desc = "魔战士";
        units[unit].rate = 1000;
        units[unit].offset = 35;
        units[unit].limit = 0;
        units[unit].tick = 0;
        units[unit].kind = 1;
        units[unit].phase = 2;
        units[unit].flags = 6;
        if (stageId == 1) {
          units[unit].depth = 0;
        }
        else {
          units[unit].depth = 1;
        }
      }
  }

  /**
   * Several rounds add slots depending on stageId. The last argument, (stageId - 1) / divisor + 1,
   * steps once per divisor stages: with divisor 3, stageId 1 to 3 give 1 and 4 to 6 give 2.
   * divisor must not be 0.
   */
  public void applyUnitEffects(int unit) {
      if (units[unit].round == 110) {
        initSlotGroup(unit, 49, 19, 15, 21, (stageId - 1) / divisor + 1);
      }
      if (units[unit].round == 111) {
        initSlotGroup(unit, 0, 0, 8, -1, 2);
      }
      if (units[unit].round == 132 && stageId == 7) {
        initSlotGroup(unit, 50, 9, 13, 18, (stageId - 1) / divisor + 1);
      }
      if (stageId >= 11 && units[unit].round == 122) {
        initSlotGroup(unit, 36, 15, 13, 18, (stageId - 1) / divisor + 1);
      }

      // For round 130, stageId 3 and stageId 10 or above are separate cases, so at most one of the
      // two runs.
      if (stageId == 3 && units[unit].round == 130) {
        initSlotByLevel(unit, 47, 0, 10, 14, 2);
      }

      if (stageId >= 10 && units[unit].round == 130) {
        initSlotGroup(unit, 51, 18, 19, 49, (stageId - 1) / divisor + 1);
      }
      // For round 113, stageId 10 and stageId above 21 match no branch and get no slot group.
      // stageId 1 takes the stageId < 10 branch.
      if (units[unit].round == 113) {
        if (stageId == 2) {
          initSlotGroup(unit, 48, 8, 9, 13, (stageId - 1) / divisor + 1);
        }
        else if (stageId < 10) {
          initSlotGroup(unit, 48, 8, 9, 45, (stageId - 1) / divisor + 1);
        }
        else if (stageId == 11) {
          initSlotGroup(unit, 48, 12, 9, 45, (stageId - 1) / divisor + 1);
        }
        else if (stageId > 11 && stageId < 21) {
          initSlotGroup(unit, 59, 12, 9, 45, (stageId - 1) / divisor + 1);
        }
        else if (stageId == 21) {
          initSlotGroup(unit, 59, 18, 19, 49, (stageId - 1) / divisor + 1);
        }
      }
  }

  /**
   * Sets units[unit].stage from base, phase2 and difficulty. A difficulty outside 0 to 2 leaves
   * stage unchanged. The three difficulties differ only in slope: 5/3, 2 and 8/3 per level.
   */
  public void computeRange(int base, int unit) {
      // These three flags are fields, not locals, and every scaling method overwrites them. Each
      // method must set them from phase2 before using them in its formula.
      if (phase2 > 10) {
        passedTen = 1;
      }
      else {
        passedTen = 0;
      }
      if (phase2 > 15) {
        passedFifteen = 1;
      }
      else {
        passedFifteen = 0;
      }
      if (phase2 > 20) {
        passedTwenty = 1;
      }
      else {
        passedTwenty = 0;
      }

      if (difficulty == 0) {
        // Integer arithmetic runs left to right, so the product is taken before dividing by 3:
        // phase2 12 gives 11 * 5 / 3 = 18. Each passed threshold then adds its own extra slope.
        // With base 1 and difficulty 0 at phase2 12, that is 1 + 18 + 2 = 21.
        units[unit].stage = base + (phase2 - 1) * 5 / 3 +
            (phase2 - 10) * passedTen
            + (phase2 - 15) * passedFifteen
            + (phase2 - 20) * passedTwenty;
      }
      if (difficulty == 1) {
        units[unit].stage = base + (phase2 - 1) * 2 +
            (phase2 - 10) * passedTen
            + (phase2 - 15) * passedFifteen
            + (phase2 - 20) * passedTwenty;
      }
      if (difficulty == 2) {
        units[unit].stage = base + (phase2 - 1) * 8 / 3 +
            (phase2 - 10) * passedTen
            + (phase2 - 15) * passedFifteen
            + (phase2 - 20) * passedTwenty;
      }
  }

  /**
   * Uses the same formula as computeRange, but writes enemies[enemy].byteCount.
   */
  public void computeEnemyRange(int base, int enemy) {
      if (phase2 > 10) {
        passedTen = 1;
      }
      else {
        passedTen = 0;
      }
      if (phase2 > 15) {
        passedFifteen = 1;
      }
      else {
        passedFifteen = 0;
      }
      if (phase2 > 20) {
        passedTwenty = 1;
      }
      else {
        passedTwenty = 0;
      }
      if (difficulty == 0) {
        enemies[enemy].byteCount = base +
            (phase2 - 1) * 5 / 3 +
            (phase2 - 10) * passedTen
            + (phase2 - 15) * passedFifteen
            + (phase2 - 20) * passedTwenty;
      }
      if (difficulty == 1) {
        enemies[enemy].byteCount = base + (phase2 - 1) * 2 +
            (phase2 - 10) * passedTen
            + (phase2 - 15) * passedFifteen
            + (phase2 - 20) * passedTwenty;
      }
      if (difficulty == 2) {
        enemies[enemy].byteCount = base +
            (phase2 - 1) * 8 / 3 +
            (phase2 - 10) * passedTen
            + (phase2 - 15) * passedFifteen
            + (phase2 - 20) * passedTwenty;
      }
  }

  public void placeUnit(int unit) {
      if (units[unit].round < 110) {
        // unitCount / 2 rounds down, so with 5 units only indexes 0 and 1 take base 1 and the rest
        // take base 2.
        if (unit < unitCount / 2) {
          computeRange(1, unit);

        }
        else {
          computeRange(2, unit);
        }
      }
      else {
        // round 110 on any stageId other than 1 or 22 gets no computeRange call, so stage keeps
        // its earlier value.
        if (units[unit].round > 110 && units[unit].round != 113) {
          computeRange(3, unit);
        }
        if (units[unit].round == 113 || (units[unit].round == 110 && stageId == 22)) {
          computeRange(6, unit);
        }
        if (units[unit].round == 110 && stageId == 1) {
          units[unit].stage = 50;
        }
      }

      // These overrides must come before cap and tier below, which read stage. For stageId 10 and
      // round 130, the fixed value per difficulty replaces whatever computeRange wrote.
      if (stageId == 10 && units[unit].round == 130) {
        if (difficulty == 0) {
          units[unit].stage = 45;
        }
        if (difficulty == 1) {
          units[unit].stage = 57;
        }
        if (difficulty == 2) {
          units[unit].stage = 68;
        }
      }
      if (stageId == 20 && units[unit].round == 130) {
        computeRange(6, unit);
      }

      // cap = rate + stage * offset. A quota 1 unit at stage 21 gets 150 + 21 * 14 = 444.
      units[unit].cap = units[unit].rate +
          units[unit].stage * units[unit].offset;

      // Quotas 1, 6 and 7 never set limit or tick in initUnitStats, so tier here uses whatever
      // those fields held before.
      units[unit].tier = units[unit].limit +
          units[unit].stage * units[unit].tick;

      // extra and mode start equal to cap and tier.
      units[unit].extra = units[unit].cap;

      units[unit].mode = units[unit].tier;
  }

  /**
   * Recomputes the level and derived stats of the first monsterCount enemies. enemies must hold at
   * least that many entries.
   */
  public void updateEnemyStats() {
      if (phase2 > 10) {
        passedTen = 1;
      }
      else {
        passedTen = 0;
      }
      if (phase2 > 15) {
        passedFifteen = 1;
      }
      else {
        passedFifteen = 0;
      }
      if (phase2 > 20) {
        passedTwenty = 1;
      }
      else {
        passedTwenty = 0;
      }
      int total = 0;

      for (int idx = 0; idx < monsterCount; ++idx) {
        if (stageId < 100) {

          if (enemies[idx].battleName == "朱  雀") {
            // The boss level is fixed, but the threshold flags come from phase2, not from lvl.
            // Here, with phase2 at 10 or below, the (lvl - 10) term drops out and difficulty 0
            // gives 2 + 11 * 5 / 3 = 20.
            if (stageId < 22) {
              int lvl = 12;
              if (difficulty == 0) {
                enemies[idx].byteCount = 2 + (lvl - 1) * 5 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 1) {
                enemies[idx].byteCount = 2 + (lvl - 1) * 2 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 2) {
                enemies[idx].byteCount = 2 + (lvl - 1) * 8 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
            }
            else {
              int lvl = 22;
              if (difficulty == 0) {
                enemies[idx].byteCount = 1 + (lvl - 1) * 5 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 1) {
                enemies[idx].byteCount = 1 + (lvl - 1) * 2 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 2) {
                enemies[idx].byteCount = 1 + (lvl - 1) * 8 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
            }
          }
          else if (enemies[idx].battleName == "玄  武") {
            if (stageId < 22) {
              int lvl = 15;
              if (difficulty == 0) {
                enemies[idx].byteCount = 2 + (lvl - 1) * 5 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 1) {
                enemies[idx].byteCount = 2 + (lvl - 1) * 2 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 2) {
                enemies[idx].byteCount = 2 + (lvl - 1) * 8 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
            }
            else {
              int lvl = 22;
              if (difficulty == 0) {
                enemies[idx].byteCount = 1 + (lvl - 1) * 5 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 1) {
                enemies[idx].byteCount = 1 + (lvl - 1) * 2 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 2) {
                enemies[idx].byteCount = 1 + (lvl - 1) * 8 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
            }
          }
          else if (enemies[idx].battleName == "白  虎") {
            if (stageId < 22) {
              int lvl = 17;
              if (difficulty == 0) {
                enemies[idx].byteCount = 2 + (lvl - 1) * 5 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 1) {
                enemies[idx].byteCount = 2 + (lvl - 1) * 2 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 2) {
                enemies[idx].byteCount = 2 + (lvl - 1) * 8 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
            }
            else {
              int lvl = 22;
              if (difficulty == 0) {
                enemies[idx].byteCount = 1 + (lvl - 1) * 5 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 1) {
                enemies[idx].byteCount = 1 + (lvl - 1) * 2 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 2) {
                enemies[idx].byteCount = 1 + (lvl - 1) * 8 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
            }
          }
          else if (enemies[idx].battleName == "青  龙") {
            if (stageId < 22) {
              int lvl = 19;
              if (difficulty == 0) {
                enemies[idx].byteCount = 2 + (lvl - 1) * 5 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 1) {
                enemies[idx].byteCount = 2 + (lvl - 1) * 2 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 2) {
                enemies[idx].byteCount = 2 + (lvl - 1) * 8 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
            }
            else {
              int lvl = 22;
              if (difficulty == 0) {
                enemies[idx].byteCount = 1 + (lvl - 1) * 5 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 1) {
                enemies[idx].byteCount = 1 + (lvl - 1) * 2 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
              if (difficulty == 2) {
                enemies[idx].byteCount = 1 + (lvl - 1) * 8 / 3 +
                    (lvl - 10) * passedTen + (lvl - 15) * passedFifteen +
                    (lvl - 20) * passedTwenty;
              }
            }
          }
          else {
            // Every other monster scales with stageId only, ignoring difficulty and phase2.
            // stageId 5 gives 3 + 4 * 2 = 11.
            enemies[idx].byteCount = 3 + (stageId - 1) * 2;
          }
        }
        else {
          // From stageId 100 up, monster level follows the first hero's maxPower instead. sprites
          // must then hold at least one entry.
          enemies[idx].byteCount = sprites[0].maxPower - 1 + bonus;
        }

        // Derived stats must come after byteCount is set for this monster. unitLimit = value +
        // byteCount * ifCount. Then level and actor copy the two results.
        enemies[idx].unitLimit = enemies[idx].value +
            enemies[idx].byteCount * enemies[idx].ifCount;

        enemies[idx].charCount = enemies[idx].tileCount +
            enemies[idx].byteCount * enemies[idx].xOffset;

        enemies[idx].level = enemies[idx].unitLimit;

        enemies[idx].actor = enemies[idx].charCount;
      }
  }

  public void refreshCells() {

    // Assumes renderer holds at least 60 weapons and 20 armors. scale steps with phase2 the same
    // way: phase2 1 to 3 gives 1 and 4 to 6 gives 2.
    for (int i = 0; i < 60; ++i) {
      renderer.weapons[i].scale = (phase2 - 1) / divisor + 1;
      renderer.weapons[i].computeTotals();
    }
    for (int i = 0; i < 20; ++i) {
      renderer.armors[i].scale = (phase2 - 1) / divisor + 1;
      renderer.armors[i].computeTotals();
    }
  }

  /**
   * Sets base stats for the first count heroes by zone 1 to 7. Zones 1, 6 and 7 leave baseValue
   * and wait untouched.
   */
  public void initHeroes(Hero[] heroes, int count) {
      for (int n = 0; n < count; ++n) {
        if (heroes[n].zone == 1) {
          heroes[n].subtitle = "骑  兵";
          heroes[n].turn = 150;
          heroes[n].ammo = 14;
          heroes[n].lastHit = 1;
          heroes[n].life = 0;
          heroes[n].frame = 6;
          // Only unitId 4 or above 9 gets the per-zone total. unitId below 4 takes its own id
          // below. unitId 5 to 9 keeps its previous total.
          if (heroes[n].unitId == 4 || heroes[n].unitId > 9) {
            heroes[n].total = 22;
          }
        }
        if (heroes[n].zone == 2) {
          heroes[n].subtitle = "步  兵";
          heroes[n].turn = 200;
          heroes[n].ammo = 16;
          heroes[n].baseValue = 20;
          heroes[n].wait = 3;
          heroes[n].lastHit = 1;
          heroes[n].life = 0;
          heroes[n].frame = 5;
          if (heroes[n].unitId == 4 || heroes[n].unitId > 9) {
            heroes[n].total = 21;
          }
        }
        if (heroes[n].zone == 3) {
          heroes[n].subtitle = "军  师";
          heroes[n].turn = 120;
          heroes[n].ammo = 10;
          heroes[n].baseValue = 70;
          heroes[n].wait = 7;
          heroes[n].lastHit = 1;
          heroes[n].life = 0;
          heroes[n].frame = 5;
          if (heroes[n].unitId == 4 || heroes[n].unitId > 9) {
            heroes[n].total = 18;
          }
        }

        if (heroes[n].zone == 4) {
          heroes[n].subtitle = "道  士";
          heroes[n].turn = 120;
          heroes[n].ammo = 10;
          heroes[n].baseValue = 70;
          heroes[n].wait = 6;
          heroes[n].lastHit = 1;
          heroes[n].life = 0;
          heroes[n].frame = 5;
          if (heroes[n].unitId == 4 || heroes[n].unitId > 9) {
            heroes[n].total = 19;
          }
        }

        if (heroes[n].zone == 5) {
          heroes[n].subtitle = "医  生";
          heroes[n].turn = 120;
          heroes[n].ammo = 10;
          heroes[n].baseValue = 70;
          heroes[n].wait = 6;
          heroes[n].lastHit = 1;
          heroes[n].life = 0;
          heroes[n].frame = 5;
          if (heroes[n].unitId == 4 || heroes[n].unitId > 9) {
            heroes[n].total = 24;
          }
        }
        if (heroes[n].zone == 6) {
          heroes[n].subtitle = "弓箭手";
          heroes[n].turn = 120;
          heroes[n].ammo = 11;
          heroes[n].lastHit = 2;
          heroes[n].life = 0;
          heroes[n].frame = 5;
          if (heroes[n].unitId == 4 || heroes[n].unitId > 9) {
            heroes[n].total = 20;
          }
        }
        if (heroes[n].zone == 7) {
          heroes[n].subtitle = "滑石车";
          heroes[n].turn = 120;
          heroes[n].ammo = 10;
          heroes[n].lastHit = 4;
          heroes[n].life = 0;
          heroes[n].frame = 5;
          if (heroes[n].unitId == 4 || heroes[n].unitId > 9) {
            heroes[n].total = 23;
          }
        }
        if (heroes[n].unitId < 4) {
          heroes[n].total = heroes[n].unitId;
        }
      }
  }

  /**
   * Same pattern as cap and tier in placeUnit, with maxPower as the level. A zone 1 hero at
   * maxPower 10 gets shots 150 + 10 * 14 = 290.
   */
  public void updatePixelPos(int idx) {
      sprites[idx].shots = sprites[idx].turn +
          sprites[idx].maxPower * sprites[idx].ammo;

      sprites[idx].target = sprites[idx].baseValue +
          sprites[idx].maxPower * sprites[idx].wait;
  }



}

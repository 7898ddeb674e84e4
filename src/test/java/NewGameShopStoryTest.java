import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A new game played as a user does, in one MIDlet: the new game wizard, stage 1 won by walking the
 * lead hero to the goal, the shop (商店) in the town of stage 2, then stage 2's story dialogue.
 */
public class NewGameShopStoryTest extends TownHarness {

    @Test
    public void newGameStageOneShopAndStory() throws Exception {
        BattleCanvas c = startToMainMenu();
        newGameWizard(c);
        toBattle(c);
        walkLeadHeroToGoal(c);
        shop(c);
        sortieToStageTwoDialogue(c);
        storyDialogue(c);
    }

    /** Job 1: rules, difficulty, class, stat points, stage hint; the choice reaches heroRoster[0]. */
    void newGameWizard(BattleCanvas c) throws Exception {
        act(c, Canvas.FIRE);
        await("the difficulty screen after the rules", new Condition() {
            public boolean holds(BattleCanvas c) { return c.screenMode == 1 && c.transitionStage == 0 && c.gameState == 0 && c.newGameStep == 1; }
        });
        // 地狱 (the third option) is locked on a fresh record store: confirming it keeps the screen.
        assertFalse(c.hellDifficultyUnlocked);
        act(c, Canvas.DOWN, 2);
        assertEquals(2, c.listCursor);
        act(c, Canvas.FIRE);
        act(c, Canvas.FIRE);
        assertEquals("confirming 地狱 keeps the difficulty screen", 1, c.newGameStep);
        assertEquals(2, c.listCursor);
        act(c, Canvas.UP);
        act(c, Canvas.FIRE);
        assertEquals(2, c.newGameStep);
        assertEquals(1, c.difficulty);

        // Class: the cursor starts on 骑兵; RIGHT picks 步兵, then 军师.
        assertEquals(0, c.listCursor);
        act(c, Canvas.RIGHT);
        assertEquals(1, c.listCursor);
        act(c, Canvas.RIGHT);
        assertEquals(2, c.listCursor);
        act(c, Canvas.FIRE);
        assertEquals(3, c.newGameStep);
        assertEquals(3, c.startingClass);
        await("the 军师 text", new Condition() {
            public boolean holds(BattleCanvas c) { return c.textLines[0].startsWith("军师"); }
        });
        act(c, Canvas.FIRE);
        assertEquals(4, c.newGameStep);

        // Stat points: 80 each, 35 points; RIGHT raises the stat under the cursor, LEFT lowers it.
        assertEquals(0, c.rowCursor);
        assertEquals(35, c.remainingPoints);
        act(c, Canvas.LEFT);
        assertEquals("a stat cannot go below its start", 80, c.attackValue);
        assertEquals(35, c.remainingPoints);
        act(c, Canvas.RIGHT, 25);
        assertEquals("a stat stops at 100", 100, c.attackValue);
        assertEquals(15, c.remainingPoints);
        act(c, Canvas.DOWN);
        act(c, Canvas.RIGHT, 16);
        assertEquals("points cannot go below 0", 95, c.leadershipValue);
        assertEquals(0, c.remainingPoints);
        act(c, Canvas.LEFT, 3);
        assertEquals(92, c.leadershipValue);
        assertEquals(3, c.remainingPoints);
        act(c, Canvas.DOWN);
        act(c, Canvas.RIGHT, 3);
        assertEquals(83, c.intelligenceValue);
        assertEquals(0, c.remainingPoints);
        act(c, Canvas.FIRE);

        // The hint's text is laid out again every frame, so it is waited for, not read once.
        await("the stage hint with stage 1's text", new Condition() {
            public boolean holds(BattleCanvas c) { return c.gameState == 3 && c.textLines[0].startsWith(c.stageScript.storyTexts[0].substring(0, 4)); }
        });
        assertEquals(1, c.stageId);
        Hero lead = c.heroRoster[0];
        assertEquals("the chosen class (军师 is zone 3)", 3, lead.heroTroopClass);
        assertEquals("军  师", lead.subtitle);
        assertEquals(100, lead.strength);
        assertEquals(92, lead.leadership);
        assertEquals(83, lead.intelligence);
        assertSame(lead, c.partyHeroes[0]);
    }

    static final Condition IDLE = new Condition() {
        public boolean holds(BattleCanvas c) { return c.gameState == 1 && c.transitionStage == 0 && c.actionState == 0; }
    };

    /** Stage 1: move the lead hero toward the goal ring each turn, end his action, end the turn. */
    static void walkLeadHeroToGoal(BattleCanvas c) throws Exception {
        for (int turn = 0; turn < 5; turn++) {
            Hero lead = c.partyHeroes[0];
            cursorTo(c, lead.gridX, lead.gridY + 1);
            act(c, Canvas.FIRE);
            assertEquals(1, c.actionState);
            int bestCol = -1;
            int bestRow = -1;
            int best = Integer.MAX_VALUE;
            for (int r = 0; r < c.mapRows; r++) {
                for (int col = 0; col < c.colCount; col++) {
                    if (!c.cells[r][col].inMoveRange) {
                        continue;
                    }
                    for (int gr = 0; gr < c.mapRows; gr++) {
                        for (int gc = 0; gc < c.colCount; gc++) {
                            int d = Math.abs(gr - r) + Math.abs(gc - col);
                            if (c.cells[gr][gc].goalCell && d < best) {
                                best = d;
                                bestCol = col;
                                bestRow = r;
                            }
                        }
                    }
                }
            }
            cursorTo(c, bestCol, bestRow);
            act(c, Canvas.FIRE);
            await("the walk", new Condition() {
                public boolean holds(BattleCanvas c) { return c.actionState == 2 && c.pathIndex == 0; }
            });
            while (c.listCursor != 4) {
                act(c, Canvas.DOWN);
            }
            act(c, Canvas.FIRE);
            if (best == 0) {
                return;
            }
            await("the end-turn question", new Condition() {
                public boolean holds(BattleCanvas c) { return c.actionState == 99; }
            });
            act(c, Canvas.FIRE);
            await("the next turn", IDLE);
        }
        fail("the lead hero never reached the goal");
    }

    /** Confirms the closing lines (only while one waits) until the town menu waits; the banners are timed. */
    static void confirmToTown(BattleCanvas c, int stage) throws Exception {
        for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; ) {
            if (c.gameState == 2 && c.transitionStage == 0) {
                break;
            }
            if (c.gameState == 1 && c.transitionStage == 0 && c.actionState == 501) {
                act(c, Canvas.FIRE);
            } else {
                Thread.sleep(20);
            }
        }
        awaitDialog(0);
        assertEquals(stage, c.stageId);
    }

    /** In a buy list (dialog 10, 20, ...): the entry on menu row, confirm, yes; back in the list. */
    static void buy(BattleCanvas c, int row) throws Exception {
        while (c.rowCursor != row) {
            act(c, Canvas.DOWN);
        }
        act(c, Canvas.FIRE);
        awaitDialog(1000);
        act(c, Canvas.LEFT);
        act(c, Canvas.FIRE);
    }

    static int count(String[] names, String name) {
        int n = 0;
        for (int i = 0; i < names.length; i++) {
            if (name.equals(names[i])) {
                n++;
            }
        }
        return n;
    }

    static String[] weapons(BattleCanvas c) {
        String[] names = new String[c.capacity];
        for (int i = 0; i < c.capacity; i++) {
            names[i] = c.weaponSlots[i].label;
        }
        return names;
    }

    static String[] armours(BattleCanvas c) {
        String[] names = new String[c.capacity];
        for (int i = 0; i < c.capacity; i++) {
            names[i] = c.armorInventory[i].name;
        }
        return names;
    }

    /** Job 4: two purchases in two categories, a purchase without the gold, a sale. */
    void shop(BattleCanvas c) throws Exception {
        confirmToTown(c, 2);
        int gold = c.funds;
        int spear = c.renderer.weapons[0].weaponPrice;
        int mail = c.renderer.armors[0].armorPrice;
        assertEquals(0, count(weapons(c), "短枪"));
        assertEquals(0, count(armours(c), "木甲"));
        // 商店 is the first entry of the town menu; its first row buys.
        act(c, Canvas.FIRE);
        awaitDialog(1);
        act(c, Canvas.FIRE);
        awaitDialog(10);
        buy(c, 1);
        awaitDialog(10);
        assertEquals(gold - spear, c.funds);
        assertEquals(1, count(weapons(c), "短枪"));
        assertEquals(1, c.weaponCount);
        // RIGHT turns to the next category, armour.
        act(c, Canvas.RIGHT);
        awaitDialog(20);
        buy(c, 1);
        awaitDialog(20);
        assertEquals(gold - spear - mail, c.funds);
        assertEquals(1, count(armours(c), "木甲"));
        assertEquals(1, c.armorCount);

        // Spend the gold on spears until less than one spear's price is left.
        act(c, Canvas.LEFT);
        awaitDialog(10);
        while (c.funds >= spear) {
            int before = c.funds;
            buy(c, 1);
            awaitDialog(10);
            assertEquals(before - spear, c.funds);
        }
        int left = c.funds;
        int held = c.weaponCount;
        act(c, Canvas.FIRE);
        awaitDialog(1000);
        act(c, Canvas.LEFT);
        act(c, Canvas.FIRE);
        assertEquals("金额不足 shows", 101000, c.dialogCode);
        assertEquals(left, c.funds);
        assertEquals(held, c.weaponCount);
        assertEquals(held, count(weapons(c), "短枪"));
        awaitDialog(10);

        // Back to the shop's menu, its second row sells; a spear returns half its price.
        key(c, SOFT_RIGHT);
        awaitDialog(1);
        act(c, Canvas.DOWN);
        act(c, Canvas.FIRE);
        awaitDialog(12);
        assertEquals(1, c.rowCursor);
        act(c, Canvas.FIRE);
        awaitDialog(1002);
        act(c, Canvas.LEFT);
        act(c, Canvas.FIRE);
        awaitDialog(12);
        assertEquals(left + spear / 2, c.funds);
        assertEquals(held - 1, c.weaponCount);
        assertEquals(held - 1, count(weapons(c), "短枪"));
        key(c, SOFT_RIGHT);
        awaitDialog(1);
        key(c, SOFT_RIGHT);
        awaitDialog(0);
    }

    /** Town 出征 (every hero is required on stage 2), no save, the stage hint, to the first line. */
    void sortieToStageTwoDialogue(BattleCanvas c) throws Exception {
        while (c.commandRow != 2) {
            act(c, Canvas.DOWN);
        }
        while (c.commandColumn != 0) {
            act(c, Canvas.RIGHT);
        }
        act(c, Canvas.FIRE);
        awaitDialog(2000);
        key(c, SOFT_LEFT);
        awaitDialog(9200);
        act(c, Canvas.RIGHT);
        act(c, Canvas.FIRE);
        // The stage hint closes by itself; the camera then finds the first speaker.
        await("stage 2's first line", new Condition() {
            public boolean holds(BattleCanvas c) { return c.gameState == 1 && c.transitionStage == 0 && c.actionState == 501; }
        });
        assertEquals(2, c.stageId);
    }

    /** Waits until the first text line shows the start of text. */
    static void awaitText(String what, final String text) throws InterruptedException {
        await(what, new Condition() {
            public boolean holds(BattleCanvas c) {
                String shown = c.textLines[0];
                return shown != null && shown.length() > 0 && text.startsWith(shown);
            }
        });
    }

    static boolean onField(BattleCanvas c, String name) {
        for (int i = 0; i < c.partySize; i++) {
            if (name.equals(c.partyHeroes[i].title)) {
                return true;
            }
        }
        for (int i = 0; i < c.unitNum; i++) {
            if (name.equals(c.units[i].name)) {
                return true;
            }
        }
        for (int i = 0; i < c.monsterNum; i++) {
            if (name.equals(c.enemies[i].name)) {
                return true;
            }
        }
        return false;
    }

    static final Condition LINE_OR_BANNER = new Condition() {
        public boolean holds(BattleCanvas c) { return c.actionState == 501 || c.actionState == -2; }
    };

    /** Job 2: one line per confirm, then the victory-condition banner (-2), then the battle (0). */
    void storyDialogue(BattleCanvas c) throws Exception {
        String[] lines = c.stageScript.dialogue[1];
        String[] speakers = c.stageScript.speakers[1];
        int round = c.roundNumber;
        int speakerChanges = 0;
        String lastText = null;
        String lastSpeaker = null;
        for (int line = 0; c.actionState == 501; line++) {
            assertEquals(line, c.scriptStep);
            awaitText("line " + line, lines[line]);
            assertNotEquals(lastText, c.textLines[0]);
            if (onField(c, speakers[line])) {
                assertEquals(speakers[line], c.speakerName);
            }
            if (lastSpeaker != null && !lastSpeaker.equals(c.speakerName)) {
                speakerChanges++;
            }
            lastText = c.textLines[0];
            lastSpeaker = c.speakerName;
            act(c, Canvas.FIRE);
            await("the next line or the banner", LINE_OR_BANNER);
        }
        // Stage 2's script has five lines; 关羽, 赵云, 刘备 and 曹操 answer 龙之子 on the field.
        assertEquals(5, c.scriptStep);
        assertEquals(4, speakerChanges);
        assertEquals(-2, c.actionState);
        awaitText("the victory conditions", c.stageScript.victoryConditions[1]);
        await("the battle after the banner", IDLE);
        assertEquals("the banner before the battle starts no new round", round, c.roundNumber);
        assertEquals(1, c.gameState);
    }
}

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A hero's actions and the end of the turn, played as a user does: stage 1 won by walking the 军师
 * lead to the goal (ending two turns on the way), then stage 2 at level 1 with 赵云 led through the
 * wall gap to the enemies. Each job is one method below, called in the order play reaches it.
 */
public class BattleActionTest extends BattleHarness {

    @Test
    public void endTurnAttackSkillItem() throws Exception {
        startToMainMenu();
        BattleCanvas c = newGameToBattle(2);
        endTurnPrompt(c);
        winStageOne(c);
        campToNextBattle(c);
        assertEquals(2, c.stageId);
        Hero lead = c.partyHeroes[0], zhao = c.partyHeroes[4];
        assertEquals(1, lead.heroLevel);

        moveAndWait(c, 0, 11, 3);
        moveAndWait(c, 4, 10, 4);
        enemyTurn(c);
        skill(c);
        moveAndWait(c, 4, 16, 4);
        endTurn(c);
        moveAndWait(c, 4, 16, 6);
        endTurn(c);
        attack(c);
        endTurn(c);
        kill(c);
        endTurn(c);
        item(c);
    }

    /** Stage 1: the prompt comes when the last hero has waited; no keeps the turn; yes ends it. */
    static void endTurnPrompt(BattleCanvas c) throws Exception {
        moveAndWait(c, 0, 7, 4);
        awaitState(99);
        answer(c, false);
        assertEquals(0, c.actionState);
        // The decline is kept, so the prompt does not come back on its own.
        assertTrue(c.endTurnDeclined);
        Thread.sleep(1000);
        assertEquals(0, c.actionState);
        assertEquals(1, c.roundNumber);
        assertFalse(c.partyHeroes[0].canAct);

        key(c, '3');
        assertEquals(199, c.actionState);
        answer(c, true);
        assertFalse(c.endTurnDeclined);
        awaitRound(c, 2);
        assertTrue(c.partyHeroes[0].canAct);
    }

    static void awaitRound(BattleCanvas c, final int round) throws InterruptedException {
        await("round " + round, new Condition() {
            public boolean holds(BattleCanvas x) { return x.roundNumber == round && x.actionState == 0 && x.partyHeroes[0].canAct; }
        });
    }

    static void endTurn(BattleCanvas c) throws Exception {
        int round = c.roundNumber;
        key(c, '3');
        answer(c, true);
        awaitRound(c, round + 1);
    }

    static void winStageOne(BattleCanvas c) throws Exception {
        moveAndWait(c, 0, 12, 4);
        awaitState(99);
        answer(c, true);
        awaitRound(c, 3);
        moveAndWait(c, 0, 12, 1);
        for (long end = System.currentTimeMillis() + 60000; c.gameState != 2 && System.currentTimeMillis() < end; Thread.sleep(400)) {
            if (c.transitionStage == 0) {
                press(c, c.getKeyCode(Canvas.FIRE));
            }
        }
        assertEquals("the camp after stage 1", 2, c.gameState);
    }

    /** Stage 2, round 1: yes to the prompt runs the enemy turn; the enemies move; round 2, heroes act again. */
    static void enemyTurn(BattleCanvas c) throws Exception {
        int x0 = c.units[1].tileX, y0 = c.units[1].tileY, x1 = c.units[2].tileX, y1 = c.units[2].tileY;
        key(c, '3');
        answer(c, true);
        await("the enemy turn", new Condition() {
            public boolean holds(BattleCanvas x) { return x.actionState == 101; }
        });
        awaitRound(c, 2);
        assertTrue(c.units[1].tileX != x0 || c.units[1].tileY != y0);
        assertTrue(c.units[2].tileX != x1 || c.units[2].tileY != y1);
        for (int h = 0; h < 5; h++) {
            assertTrue("hero " + h + " can act", c.partyHeroes[h].canAct);
        }
    }

    /** The lead (level 1, MP 77) casts 灼烧 (cost 7, range 4): first on an empty cell, then on an enemy. */
    static void skill(BattleCanvas c) throws Exception {
        Hero lead = c.partyHeroes[0];
        BattleState enemy = c.units[2];
        assertEquals(77, lead.mp);
        moveTo(c, 0, 11, 3);
        menu(c, 1);
        assertEquals("skill list", 60, c.actionState);
        action(c, Canvas.FIRE);
        assertEquals("灼烧 target", 201, c.actionState);
        cursorTo(c, 11, 6);
        action(c, Canvas.FIRE);
        assertEquals("no target", 300, c.actionState);
        awaitState(60);
        assertEquals(77, lead.mp);

        action(c, Canvas.FIRE);
        assertEquals(201, c.actionState);
        cursorTo(c, enemy.tileX, enemy.tileY + 1);
        int hp = enemy.enemyHitPoints;
        action(c, Canvas.FIRE);
        assertEquals(70, lead.mp);
        int damage = Math.max(1, lead.magic * 100 / 100 - enemy.enemyMagicDefense);
        assertEquals(hp - damage, enemy.enemyHitPoints);
        assertTrue(enemy.enemyHitPoints < hp);
        awaitState(0);
        assertFalse(lead.canAct);
    }

    /**
     * Round 4: 赵云 attacks the enemy next to him; its HP falls by the formula; its counter lowers his
     * HP; he gains experience.
     */
    static void attack(BattleCanvas c) throws Exception {
        Hero zhao = c.partyHeroes[4];
        BattleState enemy = c.units[1];
        assertEquals(10, enemy.tileX);
        assertEquals(5, enemy.tileY);
        moveTo(c, 4, 11, 6);
        menu(c, 0);
        assertEquals("attack target", 3, c.actionState);
        cursorTo(c, 10, 6);
        int hp = enemy.enemyHitPoints, heroHp = zhao.hitPoints, experience = zhao.experiencePoints;
        action(c, Canvas.FIRE);
        int attack = zhao.heroAttack + (zhao.heroCriticalStrike ? zhao.heroAttack * 10 / 100 : 0);
        int damage = Math.max(1, attack - enemy.enemyDefense * (100 + enemy.terrainBonus) / 100);
        assertEquals(hp - damage * (zhao.heroDoubleStrike ? 2 : 1), enemy.enemyHitPoints);
        awaitState(0);
        assertTrue("the counter-attack hit 赵云", zhao.hitPoints < heroHp);
        assertFalse(zhao.canAct);
        assertTrue(zhao.experiencePoints > experience);
    }

    /**
     * From round 5: the lead's 灼烧 and 赵云's attacks bring the enemy down, a round at a time: it leaves
     * the map, and the killing blow gives 赵云 experience.
     */
    static void kill(BattleCanvas c) throws Exception {
        Hero zhao = c.partyHeroes[4];
        BattleState enemy = c.units[1];
        for (int round = 0; round < 4; round++) {
            // 赵云's plain hit; a lucky double or critical hit may have left less, or may kill sooner.
            if (enemy.enemyHitPoints > zhao.heroAttack - enemy.enemyDefense * (100 + enemy.terrainBonus) / 100) {
                moveTo(c, 0, 11, 3);
                menu(c, 1);
                action(c, Canvas.FIRE);
                cursorTo(c, enemy.tileX, enemy.tileY + 1);
                action(c, Canvas.FIRE);
                awaitState(0);
            }
            // Experience counted across a level-up, which takes 100 of it for the level.
            int experience = zhao.heroLevel * 100 + zhao.experiencePoints;
            moveTo(c, 4, 11, 6);
            menu(c, 0);
            cursorTo(c, 10, 6);
            action(c, Canvas.FIRE);
            assertEquals("the attack started", 4, c.actionState);
            awaitState(0);
            if (enemy.enemyCode == 0) {
                assertTrue(enemy.enemyDefeated);
                assertTrue("the kill gave 赵云 experience", zhao.heroLevel * 100 + zhao.experiencePoints > experience);
                return;
            }
            endTurn(c);
        }
        fail("the enemy fell within four rounds");
    }

    /** 赵云 uses 小还丹 (heals 80, range 1): on an empty cell nothing is used; on himself HP rises to the maximum. */
    static void item(BattleCanvas c) throws Exception {
        Hero zhao = c.partyHeroes[4];
        assertEquals("小还丹", c.bagItems[0].label);
        int count = c.bagItems[0].stockCount;
        assertTrue("赵云 is hurt", zhao.hitPoints < zhao.maxHitPoints);
        assertTrue("a full 80 would pass the maximum", zhao.hitPoints + 80 > zhao.maxHitPoints);
        moveTo(c, 4, 11, 6);
        menu(c, 2);
        assertEquals("item list", 400, c.actionState);
        action(c, Canvas.FIRE);
        assertEquals("item target", 401, c.actionState);
        cursorTo(c, 12, 6);
        action(c, Canvas.FIRE);
        assertEquals(401, c.actionState);
        assertEquals(count, c.bagItems[0].stockCount);

        cursorTo(c, 11, 6);
        action(c, Canvas.FIRE);
        awaitState(0);
        assertEquals(zhao.maxHitPoints, zhao.hitPoints);
        assertEquals(count - 1, c.bagItems[0].stockCount);
        assertFalse(zhao.canAct);
    }
}

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The hero that counters an area attack is the one that turns to the attacker: stage 20 reached with
 * '*', heroes 1 to 6 picked for the sortie. 地狱吕布 hits every hero within 2 tiles of its target;
 * 张飞 (partyHeroes[3]) stands right above 诸葛亮 (partyHeroes[6], fewer HP, so the target), the enemy steps in
 * at 诸葛亮's left and he counters. Only he turns to face it; 张飞, hit too, keeps his facing.
 */
public class AreaCounterTest extends CampaignHarness {

    @Test
    public void onlyTheCounteringHeroTurnsToTheEnemy() throws Exception {
        BattleCanvas c = newGameToStage(2, 19);
        pressUntil("the win", STAR, new Condition() {
            public boolean holds(BattleCanvas x) { return x.actionState == -4 || x.stageId != 19; }
        });
        await("the camp", new Condition() {
            public boolean holds(BattleCanvas x) { return x.gameState == 2 && x.transitionStage == 0 && x.dialogCode == 0; }
        });
        sortieToParty();
        for (int i = 1; i <= 6; i++) {
            final int hero = i;
            while (c.gridRow < i / 4) {
                action(c, Canvas.DOWN);
            }
            while (c.gridColumn != i % 4) {
                action(c, c.gridColumn < i % 4 ? Canvas.RIGHT : Canvas.LEFT);
            }
            pressActionUntil("hero " + i + " picked", Canvas.FIRE, new Condition() {
                public boolean holds(BattleCanvas x) { return x.heroRoster[hero].selected; }
            });
        }
        pressUntil("the save prompt", SOFT_LEFT, new Condition() {
            public boolean holds(BattleCanvas x) { return x.dialogCode == 9200; }
        });
        noSaveToHint();
        toBattleInput();

        assertEquals(20, c.stageId);
        BattleState lu = c.units[0];
        Hero zhang = c.partyHeroes[3], zhuge = c.partyHeroes[6];
        assertEquals("\u5730\u72f1\u5415\u5e03", lu.name);
        assertEquals("an area attack, 2 tiles around its target", 2, lu.enemyAttackArea);
        assertEquals("张  飞", zhang.title);
        assertEquals("诸葛亮", zhuge.title);
        assertTrue("诸葛亮 has fewer HP", zhuge.hitPoints < zhang.hitPoints);
        assertEquals("诸葛亮 counters at 1 tile", 1, zhuge.heroAttackRange);

        endTurn(c);
        assertEquals("no hero in reach: 地狱吕布 walks toward the lead", 9, lu.tileX);
        assertEquals(1, lu.tileY);
        moveAndWait(c, 3, 8, 4);
        moveAndWait(c, 6, 8, 5);
        awaitState(0);
        assertEquals(8, zhang.gridX);
        assertEquals(3, zhang.gridY);
        assertEquals(8, zhuge.gridX);
        assertEquals(4, zhuge.gridY);
        assertEquals("walked right", 1, zhang.facing);
        assertEquals("walked right", 1, zhuge.facing);

        int extra = lu.enemyHitPoints;
        endTurn(c);
        assertEquals("地狱吕布 steps in at 诸葛亮's left (张飞 holds the tile above)", 7, lu.tileX);
        assertEquals(4, lu.tileY);
        assertTrue("张飞 is hit too", zhang.hitPoints < zhang.maxHitPoints);
        assertTrue("诸葛亮 is hit", zhuge.hitPoints < zhuge.maxHitPoints);
        assertTrue("诸葛亮 countered", lu.enemyHitPoints < extra);
        assertEquals("诸葛亮, who countered, faces the enemy on his left", 0, zhuge.facing);
        assertEquals("张飞 did not counter and keeps his facing", 1, zhang.facing);
    }
}

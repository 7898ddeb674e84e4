import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A skill is cast from its class's own table, the one its list shows: stage 4 reached with '*' (the
 * 军师 lead, class 3, at level 60, and 诸葛亮 beside him); the enemy turn's casts hurt 诸葛亮, then the
 * lead casts 中回复 (elementSkills[3]) on him.
 */
public class HealSkillTest extends CampaignHarness {

    @Test
    public void healCostsAndHealsFromItsClassTable() throws Exception {
        BattleCanvas c = newGameToStage(2, 4);
        Hero lead = c.partyHeroes[0], zhuge = c.partyHeroes[1];
        BattleState poisoner = c.units[1];
        assertEquals(3, lead.heroTroopClass);
        assertEquals("casts poisonSkills", 4, poisoner.enemyTroopClass);
        moveAndWait(c, 0, 7, 4);
        moveAndWait(c, 1, 8, 4);
        awaitState(99);
        int enemyMp = poisoner.enemyMagicPoints;
        endTurn(c);
        assertEquals("小毒烟 costs its own table's MP", enemyMp - c.renderer.poisonSkills[0].manaCost, poisoner.enemyMagicPoints);
        assertTrue("诸葛亮 is hurt", zhuge.hitPoints < zhuge.maxHitPoints);

        Setting heal = c.renderer.elementSkills[3];
        assertEquals("中回复", heal.label);
        assertEquals(20, heal.manaCost);
        int mp = lead.mp, hp = zhuge.hitPoints;
        moveTo(c, 0, 7, 4);
        menu(c, 1);
        assertEquals("skill list", 60, c.actionState);
        while (c.rowCursor != 4) {
            action(c, Canvas.DOWN);
        }
        action(c, Canvas.FIRE);
        assertEquals("中回复 target", 207, c.actionState);
        cursorTo(c, 8, 4);
        action(c, Canvas.FIRE);
        assertEquals("the listed cost", mp - 20, lead.mp);
        assertEquals(Math.min(zhuge.maxHitPoints, hp + lead.magic * 50 / 100), zhuge.hitPoints);
        awaitState(0);
        assertFalse(lead.canAct);
    }
}

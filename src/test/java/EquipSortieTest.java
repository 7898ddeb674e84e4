import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Town jobs in one MIDlet, with a 军师 as the lead hero: equipping (装备) in the town of stage 2,
 * then the sortie screen (出征, dialog 2000) on stages 2, 3 and 4. Stages are ended with the game's
 * own '*' key, which ends the current stage as a win.
 */
public class EquipSortieTest extends TownHarness {

    static void nextFrames(BattleCanvas c, int n) throws InterruptedException {
        int end = c.frameCounter + n;
        while (c.frameCounter < end) {
            Thread.sleep(1);
        }
    }

    /** '*' in the battle, then the banners, until the town menu of the next stage waits. */
    static void winByStarToTown(BattleCanvas c, final int nextStage) throws InterruptedException {
        key(c, STAR);
        await("the town of stage " + nextStage, new Condition() {
            public boolean holds(BattleCanvas c) {
                return c.gameState == 2 && c.transitionStage == 0 && c.dialogCode == 0 && c.stageId == nextStage;
            }
        });
    }

    /** Town menu, a 2 x 3 grid (商店 装备 / 精炼 . / 出征 查看), by the command cursor, then confirm. */
    static void townMenu(BattleCanvas c, int row, int column) throws InterruptedException {
        while (c.commandRow != row) {
            act(c, Canvas.DOWN);
        }
        while (c.commandColumn != column) {
            act(c, Canvas.RIGHT);
        }
        act(c, Canvas.FIRE);
    }

    static void menuRow(BattleCanvas c, int index) throws InterruptedException {
        while (c.rowCursor != index) {
            act(c, Canvas.DOWN);
        }
    }

    /** The roster cell of hero index on a hero grid (4 columns a row). */
    static void gridTo(BattleCanvas c, int hero) throws InterruptedException {
        while (c.gridRow < hero / 4) {
            act(c, Canvas.DOWN);
        }
        while (c.gridRow > hero / 4) {
            act(c, Canvas.UP);
        }
        while (c.gridColumn < hero % 4) {
            act(c, Canvas.RIGHT);
        }
        while (c.gridColumn > hero % 4) {
            act(c, Canvas.LEFT);
        }
    }

    /** 查看 on the lead hero: his attack, defence, magic attack and magic defence totals. */
    static int[] viewTotals(BattleCanvas c) throws InterruptedException {
        townMenu(c, 2, 1);
        awaitDialog(60);
        gridTo(c, 0);
        act(c, Canvas.FIRE);
        awaitDialog(600);
        Hero lead = c.heroRoster[0];
        int[] totals = {lead.heroAttack, lead.defense, lead.magic, lead.heroMagicDefense};
        act(c, Canvas.FIRE);
        awaitDialog(60);
        key(c, SOFT_RIGHT);
        awaitDialog(0);
        return totals;
    }

    static int helmetIndex(BattleCanvas c, String name) {
        for (int i = 0; i < c.helmetCount; i++) {
            if (name.equals(c.helmetInventory[i].name)) {
                return i;
            }
        }
        fail(name + " is not in the bag");
        return -1;
    }

    /** The new game wizard confirmed as it stands but for the class, 军师 (RIGHT twice). */
    static void newGameAsStrategist(BattleCanvas c) throws Exception {
        act(c, Canvas.FIRE);
        await("difficulty", new Condition() {
            public boolean holds(BattleCanvas c) { return c.screenMode == 1 && c.transitionStage == 0 && c.newGameStep == 1; }
        });
        act(c, Canvas.FIRE);
        act(c, Canvas.RIGHT);
        act(c, Canvas.RIGHT);
        act(c, Canvas.FIRE);
        act(c, Canvas.FIRE);
        act(c, Canvas.FIRE);
        await("the stage hint", new Condition() {
            public boolean holds(BattleCanvas c) { return c.gameState == 3; }
        });
        toBattle(c);
    }

    @Test
    public void equipAndSortie() throws Exception {
        BattleCanvas c = startToMainMenu();
        newGameAsStrategist(c);
        winByStarToTown(c, 2);
        equip(c);
        sortieStageTwo(c);
        winByStarToTown(c, 3);
        sortieStageThree(c);
        winByStarToTown(c, 4);
        sortieStageFour(c);
    }

    /** Job 5: a helmet the 军师 can wear changes his totals by its values; 木盔 is refused. */
    void equip(BattleCanvas c) throws Exception {
        Hero lead = c.heroRoster[0];
        assertEquals(3, lead.heroTroopClass);
        assertEquals("未装备", lead.heroHelmet.name);
        int[] before = viewTotals(c);

        // Buy 木盔 and 布帽 in the shop's helmet list.
        townMenu(c, 0, 0);
        awaitDialog(1);
        act(c, Canvas.FIRE);
        awaitDialog(10);
        act(c, Canvas.RIGHT);
        act(c, Canvas.RIGHT);
        awaitDialog(30);
        for (int row = 1; row <= 2; row++) {
            menuRow(c, row);
            act(c, Canvas.FIRE);
            awaitDialog(1000);
            act(c, Canvas.LEFT);
            act(c, Canvas.FIRE);
            awaitDialog(30);
        }
        key(c, SOFT_RIGHT);
        awaitDialog(1);
        key(c, SOFT_RIGHT);
        awaitDialog(0);

        // 装备: its second row equips; the lead hero, then his helmet slot (third row).
        townMenu(c, 0, 1);
        awaitDialog(2);
        act(c, Canvas.DOWN);
        act(c, Canvas.FIRE);
        awaitDialog(1001);
        gridTo(c, 0);
        act(c, Canvas.FIRE);
        awaitDialog(1100);
        menuRow(c, 3);
        act(c, Canvas.FIRE);
        awaitDialog(3111);

        int wood = helmetIndex(c, "木盔");
        menuRow(c, wood);
        assertFalse("木盔 shows 无法装备 for a 军师", c.helmetInventory[wood].usable);
        act(c, Canvas.FIRE);
        act(c, Canvas.FIRE);
        assertEquals("木盔 is refused", 3111, c.dialogCode);
        assertEquals("未装备", lead.heroHelmet.name);

        int cap = helmetIndex(c, "布帽");
        Skill capItem = c.helmetInventory[cap];
        int spd = capItem.attackBonus;
        int atk = capItem.defenseBonus;
        int totalB = capItem.magicAttackBonus;
        int hp = capItem.magicDefenseBonus;
        menuRow(c, cap);
        assertTrue(c.helmetInventory[cap].usable);
        act(c, Canvas.FIRE);
        awaitDialog(31111);
        act(c, Canvas.LEFT);
        act(c, Canvas.FIRE);
        awaitDialog(1100);
        assertEquals("布帽", lead.heroHelmet.name);
        key(c, SOFT_RIGHT);
        awaitDialog(1001);
        key(c, SOFT_RIGHT);
        awaitDialog(2);
        key(c, SOFT_RIGHT);
        awaitDialog(0);

        int[] after = viewTotals(c);
        assertTrue(spd + atk + totalB + hp > 0);
        assertEquals(before[0] + spd, after[0]);
        assertEquals(before[1] + atk, after[1]);
        assertEquals(before[2] + totalB, after[2]);
        assertEquals(before[3] + hp, after[3]);
    }

    /** 出征 from the sortie screen, no save, through the hint and dialogue to the battle. */
    static void sortieGo(BattleCanvas c) throws Exception {
        key(c, SOFT_LEFT);
        awaitDialog(9200);
        act(c, Canvas.RIGHT);
        act(c, Canvas.FIRE);
        await("the stage hint", new Condition() {
            public boolean holds(BattleCanvas c) { return c.gameState == 3; }
        });
        toBattle(c);
    }


    void sortieStageTwo(BattleCanvas c) throws Exception {
        townMenu(c, 2, 0);
        awaitDialog(2000);
        sortieGo(c);
        assertEquals(2, c.stageId);
    }

    /** Job 3 on stage 3: limit sortieLimit 2, taken by 龙之子 and the required 赵云. */
    void sortieStageThree(BattleCanvas c) throws Exception {
        townMenu(c, 2, 0);
        awaitDialog(2000);
        nextFrames(c, 2);
        // The screen shows 参战 partySize/sortieLimit: 2/2.
        assertEquals(2, c.sortieLimit);
        assertEquals(2, c.partySize);
        assertSame(c.heroRoster[0], c.partyHeroes[0]);
        assertSame(c.heroRoster[4], c.partyHeroes[1]);
        gridTo(c, 4);
        act(c, Canvas.FIRE);
        assertEquals("the required 赵云 cannot be removed", 2, c.partySize);
        assertSame(c.heroRoster[4], c.partyHeroes[1]);
        gridTo(c, 1);
        act(c, Canvas.FIRE);
        assertFalse("no hero is added past the limit", c.heroRoster[1].selected);
        assertEquals(2, c.partySize);
        sortieGo(c);
        assertEquals(3, c.stageId);
        assertEquals(2, c.partySize);
        assertSame(c.heroRoster[4], c.partyHeroes[1]);
    }

    /** Job 3 on stage 4: two optional heroes added, one removed; the battle fields exactly those chosen. */
    void sortieStageFour(BattleCanvas c) throws Exception {
        townMenu(c, 2, 0);
        awaitDialog(2000);
        nextFrames(c, 2);
        // 龙之子 and the required 诸葛亮 (heroRoster[6]) stand in; the limit is 8.
        assertEquals(8, c.sortieLimit);
        assertEquals(2, c.partySize);
        gridTo(c, 1);
        act(c, Canvas.FIRE);
        gridTo(c, 2);
        act(c, Canvas.FIRE);
        assertEquals(4, c.partySize);
        gridTo(c, 1);
        act(c, Canvas.FIRE);
        assertEquals(3, c.partySize);
        assertFalse(c.heroRoster[1].selected);
        assertTrue(c.heroRoster[2].selected);
        sortieGo(c);
        assertEquals(4, c.stageId);
        assertEquals(3, c.partySize);
        assertSame(c.heroRoster[0], c.partyHeroes[0]);
        assertSame(c.heroRoster[2], c.partyHeroes[1]);
        assertSame(c.heroRoster[6], c.partyHeroes[2]);
    }
}

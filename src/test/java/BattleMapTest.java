import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The battle map as a user plays it on stage 1 (one 军师 lead on a 16 x 6 field) and on stage 2
 * (reached with the game's own '*' stage skip; five heroes): the map keys, then moving a hero.
 */
public class BattleMapTest extends BattleHarness {

    @Test
    public void mapKeysAndMove() throws Exception {
        startToMainMenu();
        BattleCanvas c = newGameToBattle(2);
        assertEquals(1, c.stageId);
        mapKeys(c);
        move(c);

        key(c, STAR);
        campToNextBattle(c);
        assertEquals(2, c.stageId);
        nextHeroKey(c);
        occupiedTileRefused(c);
    }

    /** Arrows stop at the map edge; 1 info menu, 7 conditions, 9 save/load menu, 3 end-turn prompt. */
    static void mapKeys(BattleCanvas c) throws Exception {
        cursorTo(c, 0, 0);
        action(c, Canvas.LEFT);
        action(c, Canvas.UP);
        assertEquals(0, c.cursorCol);
        assertEquals(0, c.cursorRow);
        cursorTo(c, c.colCount - 1, c.mapRows - 1);
        action(c, Canvas.RIGHT);
        action(c, Canvas.DOWN);
        assertEquals(15, c.cursorCol);
        assertEquals(5, c.cursorRow);

        // 0 jumps the cursor to the hero that can act (the lead at column 2, grid row 3).
        key(c, '0');
        assertEquals(2, c.cursorCol);
        assertEquals(4, c.cursorRow);

        key(c, '1');
        assertEquals("info menu", 11, c.actionState);
        key(c, SOFT_RIGHT);
        assertEquals(0, c.actionState);

        // 7 shows the conditions banner and comes back to the map without starting a round.
        key(c, '7');
        assertEquals("conditions banner", -2, c.actionState);
        awaitState(0);
        assertEquals(1, c.roundNumber);

        key(c, '9');
        assertEquals("save/load menu", 9999, c.actionState);
        key(c, SOFT_RIGHT);
        assertEquals(0, c.actionState);

        key(c, '3');
        assertEquals("end-turn prompt", 199, c.actionState);
        answer(c, false);
        assertEquals(0, c.actionState);
        assertEquals(1, c.roundNumber);
        assertTrue(c.partyHeroes[0].canAct);
    }

    /** Reach marked; a tile out of reach refused; a reachable one walked to, action menu; cancel puts the hero back. */
    static void move(BattleCanvas c) throws Exception {
        Hero lead = c.partyHeroes[0];
        cursorTo(c, 2, 4);
        action(c, Canvas.FIRE);
        assertEquals("move selection", 1, c.actionState);
        assertEquals(5, lead.heroMoveRange);
        // Reach is the move range (5) by steps from (2, 4): (7, 4) and (2, 0) are in it, (8, 4) is not.
        assertTrue(c.cells[4][7].inMoveRange);
        assertTrue(c.cells[0][1].inMoveRange);
        assertFalse(c.cells[4][8].inMoveRange);
        assertFalse(c.cells[0][15].inMoveRange);

        cursorTo(c, 8, 4);
        action(c, Canvas.FIRE);
        assertEquals("out of reach: still choosing", 1, c.actionState);
        assertEquals(2, lead.gridX);

        cursorTo(c, 7, 4);
        action(c, Canvas.FIRE);
        await("the walk to (7, 4) and the action menu", new Condition() {
            public boolean holds(BattleCanvas x) { return x.actionState == 2 && x.pathIndex == 0; }
        });
        assertEquals(7, lead.gridX);
        assertEquals(3, lead.gridY);

        key(c, SOFT_RIGHT);
        assertEquals("back to move selection", 1, c.actionState);
        assertEquals(2, lead.gridX);
        assertEquals(3, lead.gridY);
        assertEquals(2, c.cursorCol);
        assertEquals(4, c.cursorRow);
        key(c, SOFT_RIGHT);
        assertEquals(0, c.actionState);
        assertTrue(lead.canAct);
    }

    /** 0 walks the cursor through the heroes that can still act, in roster order, skipping one that waited. */
    static void nextHeroKey(BattleCanvas c) throws Exception {
        moveAndWait(c, 0, 6, 4);
        awaitState(0);
        assertFalse(c.partyHeroes[0].canAct);
        int[] expected = {1, 2, 3, 4, 1};
        for (int h : expected) {
            key(c, '0');
            assertEquals("hero " + h + " column", c.partyHeroes[h].gridX, c.cursorCol);
            assertEquals("hero " + h + " row", c.partyHeroes[h].gridY + 1, c.cursorRow);
        }
    }

    /** A tile another hero stands on is not marked and is refused. */
    static void occupiedTileRefused(BattleCanvas c) throws Exception {
        Hero zhao = c.partyHeroes[4];
        cursorTo(c, zhao.gridX, zhao.gridY + 1);
        action(c, Canvas.FIRE);
        assertEquals(1, c.actionState);
        int col = c.partyHeroes[3].gridX, row = c.partyHeroes[3].gridY + 1;
        assertFalse(c.cells[row][col].inMoveRange);
        assertTrue(c.cells[row + 1][col].inMoveRange);
        cursorTo(c, col, row);
        action(c, Canvas.FIRE);
        assertEquals("occupied: still choosing", 1, c.actionState);
        assertEquals(5, zhao.gridX);
    }
}

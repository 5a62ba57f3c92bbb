/*
 * Saves a game into the first slot, loads it back from the in-game menu and from Continue, then
 * deletes it, each test going on from the one before. setGame gives each saved field a value of
 * its own and assertGame checks them all after a load, so a field the record misses or swaps shows
 * up. The first slot is record 2 of GameCanvas.recordStore, whose first byte is 0 while the slot
 * is empty.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.Play.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Slot 1 saved from the in-game menu, loaded back from the in-game menu and from Continue, then deleted.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    @BeforeClass
    public static void startGame() {
        startNewGame();
        // 5 ends the opening so the tests start in the walking game.
        key(-5);
        waitFor(() -> view().mode == 0);
    }

    // A distinct value in every field the record holds: the forest, at (5, 6), facing left.
    private static void setGame() {
        GameView.chapter = 3;
        // World.reset sizes entries at 115 and flags at 90.
        for (int i = 0; i < 115; ++i) {
            World.entries[i].state = (byte) i;
            World.entries[i].value = (byte) (i * 3);
        }
        for (int i = 0; i < 90; ++i) {
            World.flags[i] = (byte) (i + 1);
        }
        for (int m = 0; m < 4; ++m) {
            Party.levels[m] = (byte) (10 + m);
            Party.experience[m] = 1000 * m + 7;
            for (int j = 0; j < 6; ++j) {
                Party.skillLevels[m][j] = (short) (m * 10 + j);
            }
            for (int s = 0; s < 2; ++s) {
                Party.baseStats[m][s] = 100 + m * 10 + s;
                Party.bonusStats[m][s] = 200 + m * 10 + s;
                Party.equipStats[m][s] = 300 + m * 10 + s;
                Party.skillStats[m][s] = 400 + m * 10 + s;
            }
            Party.memberIds[m] = (byte) (m + 1);
            Party.timers[m] = (short) (300 + m);
            Party.counters[m] = 500 + m;
            Party.currentHp[m] = 50 + m;
            Party.currentMp[m] = 20 + m;
        }
        Party.gold = 12345;
        Party.progress = 77;
        // With two arguments Item takes id and type; with nine, id, type, rank, price, min and max
        // level, bonus, extra value and index, as assertGame reads them back.
        Party.items = new Item[] {new Item((short) 5, (byte) 2),
                new Item((short) 201, (byte) 3, (byte) 4, 600, 7, 80, 9, 10, (byte) 11),
                new Item((short) 202, (byte) 12, (byte) 13, 1400, 15, 16, 17, 18, (byte) 19)};
        Party.itemCount = 3;
        for (int i = 0; i < Party.switches.length; ++i) {
            Party.switches[i] = (byte) (i + 1);
        }
        view().mapId = 1;
        GameView.currentMap = Maps.grids[1];
        leader()[0] = 5;
        leader()[1] = 6;
        leader()[2] = 4;
    }

    private static void assertGame() {
        assertEquals(3, GameView.chapter);
        for (int i = 0; i < 115; ++i) {
            assertEquals((byte) i, World.entries[i].state);
            assertEquals((byte) (i * 3), World.entries[i].value);
        }
        for (int i = 0; i < 90; ++i) {
            assertEquals(i + 1, World.flags[i]);
        }
        for (int m = 0; m < 4; ++m) {
            assertEquals(10 + m, Party.levels[m]);
            assertEquals(1000 * m + 7, Party.experience[m]);
            for (int j = 0; j < 6; ++j) {
                assertEquals(m * 10 + j, Party.skillLevels[m][j]);
            }
            for (int s = 0; s < 2; ++s) {
                assertEquals(100 + m * 10 + s, Party.baseStats[m][s]);
                assertEquals(200 + m * 10 + s, Party.bonusStats[m][s]);
                assertEquals(300 + m * 10 + s, Party.equipStats[m][s]);
                assertEquals(400 + m * 10 + s, Party.skillStats[m][s]);
                // Totals are never set above, so the load must rebuild each as the sum of the four
                // parts: member 1, stat 0 gives 110 + 210 + 310 + 410 = 1040 = 1000 + 40 + 0.
                assertEquals(1000 + m * 40 + 4 * s, Party.totals[m][s]);
            }
            assertEquals(m + 1, Party.memberIds[m]);
            assertEquals(300 + m, Party.timers[m]);
            assertEquals(500 + m, Party.counters[m]);
            assertEquals(50 + m, Party.currentHp[m]);
            assertEquals(20 + m, Party.currentMp[m]);
        }
        assertEquals(12345, Party.gold);
        assertEquals(77, Party.progress);
        assertEquals(3, Party.itemCount);
        Item stock = Party.items[0];
        // The two-argument item is checked only for id and type.
        assertArrayEquals(new int[] {5, 2}, new int[] {stock.id, stock.type});
        for (int i = 1; i < 3; ++i) {
            Item item = Party.items[i];
            int first = i == 1 ? 201 : 202;
            assertEquals(first, item.id);
            assertArrayEquals(i == 1 ? new int[] {3, 4, 600, 7, 80, 9, 10, 11}
                    : new int[] {12, 13, 1400, 15, 16, 17, 18, 19},
                    new int[] {item.type, item.rank, item.price, item.minLevel, item.maxLevel, item.bonusValue,
                        item.extraValue, item.index});
        }
        for (int i = 0; i < Party.switches.length; ++i) {
            assertEquals(i + 1, Party.switches[i]);
        }
        assertEquals(1, view().mapId);
        // Both mapId and the static currentMap grid must follow the load.
        assertEquals(Maps.grids[1], GameView.currentMap);
        assertArrayEquals(new int[] {5, 6, 4}, leader());
    }

    @Test
    public void a_savedGameLoadsBackFromTheGame() {
        setGame();
        menuChoice(0);
        waitState(-11);
        // Three presses of 5 pick slot 1 and carry the save through, after which the record's
        // first byte reads 10.
        keys(-5, -5, -5);
        waitFor(() -> GameCanvas.recordStore.read(2)[0] == 10);
        assertEquals("Лес", GameCanvas.recordList.rows[0].cells[0]);
        // The slot's row shows the map's name in its first cell and the gold with a G in its
        // third.
        assertEquals("12345G", GameCanvas.recordList.rows[0].cells[2]);
        key(-7);
        waitState(-7);
        key(-7);
        // Elsewhere with new-game values, then Load.
        GameView.chapter = 0;
        Party.reset();
        World.reset();
        // x 2 differs from the saved 5, so the load must restore it.
        leader()[0] = 2;
        menuChoice(1);
        waitState(-11);
        keys(-5, -5, -5);
        waitState(-7);
        waitFor(() -> view().mode == 0);
        assertGame();
    }

    @Test
    public void b_continueLoadsTheSlotFromTheMainMenu() {
        exitToMainMenu();
        // Continue is offered first now that a slot is used.
        keys(-5);
        waitState(-11);
        // Continue opens the same list in its load variant.
        assertEquals(1, GameCanvas.menuVariant);
        keys(-5, -5, -5);
        waitState(-7);
        waitFor(() -> view().mode == 0);
        assertGame();
    }

    @Test
    public void c_deletedSlotIsNewAgainAndOffersNoLoad() {
        menuChoice(0);
        waitState(-11);
        // The used slot's popup: Save, Delete, Cancel.
        keys(-5, -2, -5, -5);
        // Delete empties the slot: its first byte returns to 0 and its name cell to a single
        // space.
        waitFor(() -> GameCanvas.recordStore.read(2)[0] == 0);
        assertEquals(" ", GameCanvas.recordList.rows[0].cells[0]);
        key(-7);
        waitState(-7);
        key(-7);
        // Load on the empty slot: its popup holds only Cancel.
        menuChoice(1);
        waitState(-11);
        keys(-5, -5);
        // With only Cancel offered, the second 5 picks item 0, and 300 ms later the screen is
        // still -11, so nothing was loaded.
        assertEquals(0, GameCanvas.itemIndex);
        sleep(300);
        assertEquals(-11, GameCanvas.nextState);
        key(-7);
        waitState(-7);
        key(-7);
        // No slot used: the main menu's first entry is New game.
        exitToMainMenu();
        key(-5);
        // 5 now opens the intro, state 5, as Continue is no longer first.
        waitState(5);
    }
}

/*
 * Plays one new game in MicroEmulator, each test going on from where the one before left it, so
 * the tests run in name order after a single start. Key codes: -1 to -4 up, down, left, right, -5
 * the 5 key, -6 left soft, -7 right soft. The leader's facing uses 2 up, 4 left, 6 right, 8 down.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A new game played in order from the village's start at (2, 2), facing down.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    @BeforeClass
    public static void startGame() {
        startNewGame();
    }

    private static void assertLeader(int x, int y, int facing) {
        assertArrayEquals(new int[] {x, y, facing}, leader());
    }

    @Test
    public void a_anyKeyEndsTheOpeningAtOnce() {
        assertEquals(41, view().mode);
        key(-4);
        waitFor(() -> view().mode == 0);
        assertSame(Maps.grids[0], GameView.currentMap);
        assertLeader(2, 2, 8);
    }

    @Test
    public void b_chestOpensOnceWhenFaced() {
        // From (2, 2): two downs to (2, 4), eight rights to (10, 4), then up only turns the leader
        // to face the chest.
        keys(-2, -2, -4, -4, -4, -4, -4, -4, -4, -4, -1);
        assertLeader(10, 4, 2);
        assertEquals(0, Party.gold);
        key(-5);
        int gold = Party.gold;
        // The gold found is the chest's value in World.entries[0], and its state becomes 1.
        assertEquals(World.entries[0].value, gold);
        assertEquals(1, World.entries[0].state);
        key(-5);
        assertEquals(gold, Party.gold);
    }

    @Test
    public void c_wallsStopTheLeaderWhoTurnsToThem() {
        // Left steps to (9, 4); down meets a wall, so the leader only turns.
        keys(-3, -2);
        assertLeader(9, 4, 8);
    }

    @Test
    public void d_exitsJoinTheTwoMaps() {
        keys(-4, -2, -2, -2, -2, -2, -4, -4, -4, -4, -4, -1);
        assertSame(Maps.grids[1], GameView.currentMap);
        assertEquals(1, view().mapId);
        assertLeader(1, 4, 2);
        keys(-4, -3);
        assertSame(Maps.grids[0], GameView.currentMap);
        assertEquals(0, Maps.indexOf(GameView.currentMap));
        assertLeader(15, 8, 4);
    }

    @Test
    public void e_heldKeysWalkUntilReleasedInAnyOrder() {
        keys(-2, -3, -3);
        assertLeader(13, 9, 4);
        // Up is pressed while left is held, then left is let go; walking goes on upward while up
        // stays held.
        canvas.keyPressed(-3);
        sleep(500);
        canvas.keyPressed(-1);
        sleep(200);
        canvas.keyReleased(-3);
        sleep(500);
        int x = leader()[0];
        assertEquals(2, leader()[2]);
        // Left moved it some tiles, then up, still held after left was let go.
        assertTrue(x < 12 && leader()[1] < 8);
        canvas.keyReleased(-1);
        sleep(200);
        int y = leader()[1];
        sleep(400);
        // After up is released the leader stays where it was 200 ms later.
        assertLeader(x, y, 2);
    }

    @Test
    public void f_menuShowsTheListAndRightSoftClosesBoth() {
        key(-6);
        waitFor(() -> view().mode == 50);
        assertEquals(1, Ui.state);
        key(-5);
        assertNotNull(view().dialog.items);
        // Right soft first closes only the list; the menu stays open in mode 50.
        key(-7);
        assertNull(view().dialog.items);
        assertEquals(50, view().mode);
        key(-7);
        waitFor(() -> view().mode == 0);
    }

    @Test
    public void g_menuListLeavesForTheCanvasScreensAndComesBack() {
        // Sound, then Save, then Load, each back with right soft to the menu.
        int[] choices = {2, 0, 1};
        // Save and Load share state -11 and are told apart by GameCanvas.menuVariant, 1 for Load.
        int[] states = {2, -11, -11};
        for (int i = 0; i < 3; ++i) {
            menuChoice(choices[i]);
            waitState(states[i]);
            assertEquals(i == 2 ? 1 : 0, GameCanvas.menuVariant);
            key(-7);
            waitState(-7);
            assertEquals(50, view().mode);
            assertEquals(1, Ui.state);
            assertNull(view().dialog.items);
            key(-7);
        }
    }

    @Test
    public void h_menuExitAsksThenGoesToTheTitle() {
        menuChoice(3);
        waitState(-8);
        key(-7);
        waitState(-7);
        // No leaves the menu open, so 5 alone reopens its list before three downs reach Exit
        // again.
        keys(-5, -2, -2, -2, -5);
        waitState(-8);
        key(-6);
        waitState(-5);
    }

    @Test
    public void i_theOpeningEndsByItselfOrOnATapOnThePad() {
        titleToMainMenu();
        newGame();
        waitFor(() -> view().mode == 0);
        exitToMainMenu();
        newGame();
        tap(110, 180);
        waitFor(() -> view().mode == 0);
        assertLeader(2, 2, 8);
    }
}

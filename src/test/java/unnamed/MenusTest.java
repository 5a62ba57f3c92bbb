/*
 * Drives the canvas's own screens from one start at 640 by 360, each test going on from the screen
 * the one before left. States seen: -3 sound prompt, -5 title, -6 main menu, -8 exit prompt, 1
 * help, 2 sound, 3 about, 5 intro, -7 game, -10 pause. The main menu runs New game, Sound, Help,
 * About, with Exit one left of New game, and moves wrap both ways.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The canvas's own screens, played in order from one start of the MIDlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    @BeforeClass
    public static void startGame() {
        start("640", "360");
        waitState(-3);
    }

    @Test
    public void a_soundPromptYesWritesTheRecords() {
        assertEquals(640, canvas.getWidth());
        // No record store exists before the prompt is answered.
        assertNull(GameCanvas.recordStore);
        key(-6);
        waitState(-5);
        // Yes stores 6 in record 1, and records 2 to 5 are created with 75 bytes each.
        assertArrayEquals(new byte[] {6}, GameCanvas.recordStore.read(1));
        assertEquals(75, GameCanvas.recordStore.read(2).length);
        for (int id = 3; id <= 5; ++id) {
            assertEquals(75, GameCanvas.recordStore.read(id).length);
        }
    }

    @Test
    public void b_titleBarGrowsThenAKeyOpensTheMainMenu() {
        titleToMainMenu();
    }

    @Test
    public void c_mainMenuCyclesBothWays() {
        // From New game, left wraps to Exit, whose prompt right soft declines.
        key(-3);
        key(-5);
        waitState(-8);
        key(-7);
        waitState(-6);
        // From Exit, two rights land on Sound.
        keys(-4, -4, -5);
        waitState(2);
        key(-7);
        waitState(-6);
    }

    @Test
    public void d_helpAndAboutScrollAndGoBack() {
        keys(-4, -5);
        waitState(1);
        assertTrue(GameCanvas.textBox.lineCount() > 10);
        // Three downs and one up leave the help text at listIndex 2.
        keys(-2, -2, -2, -1);
        assertEquals(2, canvas.listIndex);
        key(-7);
        waitState(-6);
        keys(-4, -5);
        waitState(3);
        key(-6);
        waitState(-6);
    }

    @Test
    public void e_soundVolumeKeepsOrRestoresTheLevel() {
        keys(-3, -3, -5);
        waitState(2);
        // From 6, three rights and one left, confirmed with 5, store 8 in record 1.
        keys(-4, -4, -4, -3, -5);
        waitState(-6);
        assertEquals(8, GameCanvas.recordStore.read(1)[0]);
        key(-5);
        waitState(2);
        // Three lefts then right soft leave record 1 at 8, so leaving without 5 keeps the stored
        // level.
        keys(-3, -3, -3, -7);
        waitState(-6);
        assertEquals(8, GameCanvas.recordStore.read(1)[0]);
    }

    @Test
    public void f_newGameIntroPagesThenTheGame() {
        key(-3);
        key(-5);
        waitState(5);
        int offset = GameCanvas.scrollOffset;
        // The intro text scrolls by itself; right soft skips to the title.
        waitFor(() -> GameCanvas.scrollOffset > offset + 3);
        key(-7);
        waitState(-5);
        titleToMainMenu();
        key(-5);
        waitState(5);
        key(-5);
        // 5 on the first intro page leads to the second, again state 5; 5 there starts the game.
        assertEquals(5, GameCanvas.nextState);
        key(-5);
        waitState(-7);
        waitFor(() -> view().mode == 0);
    }

    @Test
    public void g_pauseShowsPauseAndLeftSoftGoesBack() throws Exception {
        // The emulator's window minimised and restored.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        waitState(-10);
        // Left soft on the pause screen returns to the game.
        key(-6);
        waitState(-7);
    }

    @Test
    public void h_touchKeypadActsAsItsKeys() {
        // In the game: left soft opens the menu, 5 its list, 8 down to Exit, 5 and left soft yes to the title.
        tap(20, 125);
        tap(570, 140);
        tap(73, 212);
        tap(73, 212);
        tap(73, 212);
        tap(570, 140);
        waitState(-8);
        tap(20, 125);
        waitState(-5);
        waitFor(() -> GameCanvas.phase == 5);
        tap(110, 180);
        waitState(-6);
        // Main menu: right on the pad moves to Sound, 5 opens it, right soft goes back.
        tap(110, 180);
        tap(570, 140);
        waitState(2);
        tap(117, 126);
        waitState(-6);
    }

    @Test
    public void i_keysTurnIntoGameKeys() {
        int[] codes = {-1, -2, -3, -4, -5, -6, -7, 48, 57, 42, 35, 0, 14, 15, 99, -8};
        // Digit characters give their digit, '*' 12 and '#' 14; codes 0 and 14 come back as
        // themselves, and 15, 99 and -8 give -1.
        int[] keys = {2, 8, 4, 6, 5, 10, 11, 0, 9, 12, 14, 0, 14, -1, -1, -1};
        for (int i = 0; i < codes.length; ++i) {
            assertEquals("code " + codes[i], keys[i], KeyMap.toGameKey(codes[i]));
        }
    }

    @Test
    public void j_textMarkupWrapsAndColours() {
        TextBox box = new TextBox();
        box.setFont(GameCanvas.font);
        box.setSize(GameCanvas.font.stringWidth("ab ab"), 100);
        box.setColor(0);
        // Markup takes no width: "ab ab" fits one line, a third word wraps, %n% breaks.
        box.setText("%c1%ab%c% ab");
        assertEquals(1, box.lineCount());
        box.setText("ab %c1%ab ab%c%%n%ab");
        assertEquals(3, box.lineCount());
        assertEquals(3 * GameCanvas.font.getHeight(), box.textHeight());
        // A word wider than the line is cut.
        box.setText("abababababab");
        assertTrue(box.lineCount() > 1);
        // The highlight goes on across the wrap: the second line is drawn in the highlight colour.
        box.setText("ab %c1%ab ab%c%");
        Image image = Image.createImage(100, 2 * GameCanvas.font.getHeight());
        box.drawAt(image.getGraphics(), 0, 0);
        assertTrue(hasColour(image, 0, Ui.highlightColor));
        assertTrue(hasColour(image, GameCanvas.font.getHeight(), Ui.highlightColor));
        // A mutable image starts white, so black pixels on the second line could come only from
        // text left in the box's colour 0.
        assertFalse(hasColour(image, GameCanvas.font.getHeight(), 0));
    }

    private static boolean hasColour(Image image, int top, int colour) {
        // Scans one font height of rows from top, ignoring alpha.
        int[] rgb = new int[image.getWidth() * GameCanvas.font.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, top, image.getWidth(), GameCanvas.font.getHeight());
        for (int pixel : rgb) {
            if ((pixel & 0xFFFFFF) == colour) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void k_storageHasNoRecordUntilWritten() {
        Storage storage = new Storage("Test");
        assertNull(storage.read(3));
        storage.write(3, new byte[] {7});
        assertArrayEquals(new byte[] {7}, storage.read(3));
        assertEquals(1, storage.read(1).length);
    }

    @Test
    public void z_exitYesEndsTheMidlet() {
        // From Sound, two lefts reach Exit; yes leads to state -9, and then the canvas's running
        // field turns false.
        keys(-3, -3, -5);
        waitState(-8);
        key(-6);
        waitState(-9);
        waitFor(() -> !(Boolean) field("running"));
    }
}

package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator's Headless as a user's phone would and plays keys into its canvas.
final class Play {
    static GameCanvas canvas;

    static void start(String width, String height) {
        // The system class loader lets the tests read the same statics the MIDlet uses. In-memory
        // RMS means every run starts with no records.
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", width, height,
                "--rms", "memory", "unnamed.Main"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Main);
        canvas = ((Main) MIDletBridge.getCurrentMIDlet()).canvas;
    }

    // From the title, once its bar has grown, to the main menu.
    static void titleToMainMenu() {
        waitState(-5);
        waitFor(() -> GameCanvas.phase == 5);
        key(-5);
        waitState(-6);
    }

    // A start with sound off, through the title and New game into the game's opening.
    static void startNewGame() {
        start("640", "360");
        waitState(-3);
        // Right soft answers no to the sound prompt.
        key(-7);
        titleToMainMenu();
        newGame();
    }

    // From the game: the in-game menu's list (Save, Load, Sound, Exit), down to the entry, chosen.
    static void menuChoice(int downs) {
        // Left soft opens the menu, and 5 opens its list.
        keys(-6, -5);
        for (int i = 0; i < downs; ++i) {
            key(-2);
        }
        key(-5);
    }

    // From the game: Exit, yes, and through the title to the main menu.
    static void exitToMainMenu() {
        menuChoice(3);
        waitState(-8);
        key(-6);
        titleToMainMenu();
    }

    // From the main menu, New game chosen, through the two intro pages into the game's opening.
    static void newGame() {
        key(-5);
        waitState(5);
        keys(-5, -5);
        waitState(-7);
    }

    static GameView view() {
        // The view is a private field, read by reflection.
        return (GameView) field("gameView");
    }

    // One of the canvas's private fields.
    static Object field(String name) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
    }

    static int[] leader() {
        // The leader's row holds {x, y, facing}.
        return view().party.members[view().party.leader];
    }

    // A press and its release, a frame or two apart.
    static void key(int keyCode) {
        canvas.keyPressed(keyCode);
        // A 150 ms gap each way lets the game see the press and the release apart.
        sleep(150);
        canvas.keyReleased(keyCode);
        sleep(150);
    }

    static void keys(int... keyCodes) {
        for (int keyCode : keyCodes) {
            key(keyCode);
        }
    }

    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        sleep(150);
        canvas.pointerReleased(x, y);
        sleep(150);
    }

    // Waits until the canvas has entered the screen.
    static void waitState(int state) {
        waitFor(() -> (Integer) field("state") == state);
        // The extra 200 ms lets the new screen settle before the next key.
        sleep(200);
    }

    static void waitFor(BooleanSupplier condition) {
        // After 10 seconds the test fails as timed out rather than hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            // The interrupt is rethrown unchecked so the helpers need no throws clause.
            throw new RuntimeException(ex);
        }
    }
}

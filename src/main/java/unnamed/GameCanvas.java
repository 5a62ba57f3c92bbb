/*
 * Runs the whole game screen as one frame-driven state machine on a full-screen canvas. run() asks
 * for a repaint at a fixed rate, and paint() handles everything in a set order each frame. It
 * first applies the last key pressed (and, in play, the queued key releases) to the current
 * screen. If nextState differs from state, it then tears down the screen being left and sets up
 * the one being entered. After that it advances the screen's per-frame logic, and it draws only on
 * a 640x360 display: a 360x360 play area shifted 140 px right, with a virtual-key strip on each
 * side. Screens share static state: state, nextState, phase and frameTick, the image ids held in
 * ImageCache, the one-byte sound record 1, the 75-byte slot summary in record 2, and full saves in
 * records 3 to 5.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The class is also the Runnable whose run() loop drives every frame; all screen logic lives in
 * paint(), which the loop triggers through repaint and serviceRepaints.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private Main app;
    /**
     * Shared random source, created once in the constructor.
     */
    public static Random random;
    private boolean running;
    private boolean hidden;
    /**
     * Frame counter that runs 0..2520 and then restarts at 0. It is reset to 0 on every screen
     * change and feeds the blink and bounce timings (frameTick % 10, frameTick % 6).
     */
    public static int frameTick;
    /**
     * Per-screen sub-step counter whose meaning depends on the state. In -2 it counts logo frames,
     * in -5 it grows the bar up to 5, in -6 it is the arrow bounce offset, and in -11 and 5 it
     * gates input or signals a page change.
     */
    public static int phase;
    /**
     * Screen requested for the next frame. paint() compares it with state each frame, and any
     * difference runs the teardown and setup blocks once.
     */
    public static int nextState;
    /**
     * Screen currently running. It starts at -1 so that the first paint sees it differ from
     * nextState (-3) and enters that screen.
     */
    private static int state;
    /**
     * Screen that was left on the most recent transition; the pause screen (-10) goes back to it
     * when key 10 is pressed.
     */
    public int returnState;
    public static ImageCache imageCache;
    private static GameView gameView;
    public static TextBox textBox;
    public static TextBox titleBox;
    public static SoundPlayer soundCtl;
    public static Storage recordStore;
    public static RecordList recordList;
    public static Font font;
    public static int textBaseline;
    public static int fontHeight;
    public static byte lineHeight;
    /**
     * Playback flag used by updateSound: 1 while music plays, 2 once stopped or opened and ready.
     */
    public static byte soundState;
    public static byte unusedByte;
    /**
     * Read cursor into keyQueue, reset to 0 at the start of each paint.
     */
    private int readPos;
    /**
     * Number of key releases buffered since the last frame; at most 5, and further releases in the
     * same frame are dropped.
     */
    private int queueCount;
    private int[] keyQueue;
    /**
     * Most recent key press, already mapped by KeyMap, or -1 for none. Each new press overwrites
     * it, so only the last press before a frame is handled.
     */
    private int pendingKey;
    /**
     * Music volume step, 0..11, persisted as the single byte of record 1; 0 turns soundOn off when
     * confirmed on the sound screen.
     */
    private static byte soundLevel;
    /**
     * Start time of the current loop iteration, from System.currentTimeMillis.
     */
    private static long now;
    /**
     * Time of the previous loop iteration; the play-time bookkeeping uses it as "now".
     */
    private static long lastTick;
    /**
     * Moment from which unbanked play time is counted. It is reset whenever play resumes or time
     * is banked into playTime.
     */
    private static long playStart;
    /**
     * Banked play time in milliseconds. hideNotify and saving add lastTick - playStart to it, and
     * loading a slot restores it from the 8-byte field in recordData.
     */
    private static long playTime;
    /**
     * One-byte buffer mirrored to record 1 holding soundLevel.
     */
    private static byte[] soundBytes;
    /**
     * Three 25-byte slot summaries (75 bytes) mirrored to record 2. In each slot, byte 0 is zero
     * when the slot is empty.
     */
    private static byte[] recordData;
    /**
     * Three display labels for one slot row: map name, play time and gold, in that index order.
     */
    private String[] recordLabels;
    /**
     * Column widths for recordLabels, measured in the -11 setup and used to fit and place each
     * cell.
     */
    private int[] labelWidths;
    private String[] menuItems;
    /**
     * Size of the centred menu panel inside the 360x360 play area.
     */
    private static int canvasWidth = 176;
    private static int canvasHeight = 208;
    /**
     * The operator '-' binds tighter than '>>', so this evaluates to (360 - 176) >> 1 = 92;
     * originY is likewise (360 - 208) >> 1 = 76.
     */
    private static int originX = 360 - canvasWidth >> 1;
    private static int originY = 360 - canvasHeight >> 1;
    public static int margin = 4;
    /**
     * Id of the background or current logo image in ImageCache; -1 means none is held.
     */
    private static int bgImageId = -1;
    public static int unusedIdA = -1;
    public static int unusedIdB = -1;
    /**
     * Ids of the menu images loaded when entering the title screen (-5) and released on entering
     * the intro or the game; -1 means not loaded.
     */
    private int frameImageId = -1;
    private int scrollImageId = -1;
    private int arrowImageId = -1;
    private int menuImageId = -1;
    private int buttonImageId = -1;
    private int pressImageId = -1;
    private int menuImage4Id = -1;
    /**
     * Ids of the two intro pictures loaded for state 5 and released when leaving it for the game
     * or the title.
     */
    private int chatImageId1 = -1;
    private int chatImageId2 = -1;
    /**
     * True once the game view has been loaded by entering -7. Menu screens then draw the game
     * behind them, and back keys return to -7 instead of the main menu.
     */
    public static boolean inGame;
    /**
     * When set, entering -7 for the first time restores the chosen slot from record 3 +
     * recordList.selected instead of starting fresh.
     */
    public static boolean fromSave;
    /**
     * Master music switch; updateSound does nothing while it is false.
     */
    private static boolean soundOn;
    /**
     * Number of valid entries in optionIds, 5 or 6 depending on whether a saved slot exists.
     */
    private int optionCount;
    private int[] optionIds;
    /**
     * Cursor into optionIds on the main menu; it wraps at both ends.
     */
    private byte optionIndex;
    /**
     * Slot screen sub-mode: 0 moves through the slot list, 1 shows the action popup, 2 shows the
     * confirmation text box.
     */
    private byte menuMode;
    /**
     * Selected line in the slot action popup.
     */
    public static int itemIndex;
    /**
     * Which actions the slot popup offers. Variant 0 builds entries 0 and 3 (plus 2 for a used
     * slot); variant 1 builds entry 1 and 3 for a used slot, or only 3 for an empty one.
     */
    public static byte menuVariant;
    /**
     * Vertical scroll in pixels, shared by the intro text and the slot confirmation box.
     */
    public static int scrollOffset;
    /**
     * Index of the first text line shown on text screens 1 and 3.
     */
    public int listIndex;
    /**
     * Delay counter for updateScroll: it counts down from 10 and stays at 1 while scrolling runs.
     */
    private static int scrollTimer;
    /**
     * Milliseconds summed over the current window of up to 10 frames; run() restarts the window
     * after 10 frames.
     */
    private long elapsedMs;
    private byte elapsedFrames;
    /**
     * Set to true when a new game starts from the intro, and cleared when continuing from a saved
     * slot.
     */
    public boolean helpActive;
    /**
     * Side strip images, loaded lazily on the first landscape frame and drawn from the next frame
     * on.
     */
    private Image virtualKeyImage1;
    private Image virtualKeyImage2;
    /**
     * Maps an option id (0..9) to a row of the 11-row menu caption image. For example, option id 1
     * shows row 0, and id 0 shows row 1.
     */
    private byte[] optionSteps = new byte[]{1, 0, 2, 3, 4, 5, 7, 8, 9, 10};
    /**
     * Slot action progress. A value of 2 becomes 1 and then saves; 3 becomes 4 and then loads,
     * ending at 5; 0 means idle. The one-frame step lets the confirmation text draw before the
     * work runs.
     */
    private byte fadeState;
    /**
     * Volume at the moment the sound screen was entered, restored when that screen is cancelled
     * with key 11.
     */
    private byte savedLevel;
    /**
     * Intro page index: 0 and 1 are text pages, and reaching 2 starts a new game.
     */
    private byte chatIndex;
    /**
     * Last pointer position, read by inArea.
     */
    private int pointerX;
    private int pointerY;

    public GameCanvas(Main app, Display display) {
        this.app = app;
        // Starting with state -1 and nextState -3 makes the very first paint run the setup for -3,
        // the sound prompt.
        state = -1;
        nextState = -3;
        this.returnState = state;
        this.queueCount = 0;
        // Holds up to five key releases between frames; keyReleased drops any beyond that.
        this.keyQueue = new int[5];
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        // The row height is at least 20 px and otherwise two pixels taller than the font, e.g. a
        // 14 px font gives 20 and a 24 px font gives 26.
        lineHeight = (byte) Math.max(20, fontHeight + 2);
        // Offset that centres text vertically in a row: (lineHeight - fontHeight) >> 1, e.g. (20 -
        // 14) >> 1 = 3.
        textBaseline = lineHeight - font.getHeight() >> 1;
        imageCache = new ImageCache();
        inGame = false;
        textBox = new TextBox();
        textBox.setFont(font);
        titleBox = new TextBox();
        titleBox.setFont(font);
        recordList = new RecordList();
        soundState = 0;
        unusedByte = 0;
        soundCtl = new SoundPlayer();
        // A successful open marks the player as stopped and ready (2), so the first updateSound(1)
        // starts playback.
        if (soundCtl.open(0, 0)) {
            soundState = 2;
        }
        optionIndex = 0;
        this.helpActive = false;
        // Full-screen mode is needed for getWidth and getHeight to report the 640x360 size that
        // paint() checks for.
        super.setFullScreenMode(true);
        random = new Random();
        this.running = true;
        this.hidden = false;
    }

    protected final void hideNotify() {
        // While hidden, run() keeps looping but stops repainting.
        this.hidden = true;
        if (soundOn) {
            // Stops playback but keeps the position (action 2), unlike action 0, which also
            // rewinds.
            updateSound((byte) 2);
        }
        if (inGame) {
            int i;

            // Clears the four held-key slots and the held flag so no movement continues after the
            // canvas returns.
            for (i = 3; i >= 0; --i) {
                gameView.keys[i] = -1;
            }
            GameView.keyDown = false;
            // Banks the time played since playStart; the pause screen later resets playStart, so
            // the paused interval is not counted.
            playTime += lastTick - playStart;
        }
        // Every hide leads to the pause screen, which records the current screen as returnState on
        // the transition.
        nextState = -10;
    }

    protected final void showNotify() {
        this.hidden = false;
    }

    public final void run() {
        while (this.running) {
            now = System.currentTimeMillis();
            // elapsedMs and elapsedFrames start over after every 10 counted frames.
            if (this.elapsedFrames == 10) {
                this.elapsedMs = 0;
                this.elapsedFrames = 0;
            }
            // Only positive gaps are counted, so a clock that stands still or goes back adds
            // nothing.
            if (now - lastTick > 0L) {
                this.elapsedMs += now - lastTick;
                ++this.elapsedFrames;
            }
            // lastTick is updated every iteration, and play time is measured from it rather than
            // from a new clock read.
            lastTick = now;
            // serviceRepaints blocks until paint() has finished, so each iteration runs exactly
            // one frame of logic.
            if (!this.hidden) {
                super.repaint();
                super.serviceRepaints();
            }
            // Busy-yields until 52 ms have passed since the frame began, then sleeps 10 ms, so a
            // frame takes at least about 62 ms.
            while (System.currentTimeMillis() - now < 52L) {
                Thread.yield();
            }
            try {
                Thread.sleep(10L);
            } catch (Exception exception) {}
        }
        // The loop ends only when running becomes false, which the -9 setup does; the MIDlet is
        // then destroyed.
        this.app.destroyApp(true);
    }

    protected final void paint(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // keyQueue is read from position 0 each frame; the queue itself is emptied after input
        // handling.
        this.readPos = 0;
        // Handle the key pressed since the last frame on the current screen.
        switch (state) {
        // Slot screen. Keys are ignored unless phase is 0; phase is set to 0 on entering this
        // screen.
        case -11:
            if (this.pendingKey > -1) {
                int key = this.pendingKey;
                if (phase == 0) {
                    switch (key) {
                    // Key 2 moves up: through the slot list in mode 0, or through the popup
                    // entries in mode 1, stopping at the first entry.
                    case 2:
                        if (menuMode == 0) {
                            recordList.handleKey(key);
                        } else if (menuMode == 1 && itemIndex > 0) {
                            --itemIndex;
                        }
                        break;
                    // Keys 5 and 10 confirm. In mode 0 they build the popup for the selected slot,
                    // in mode 1 they pick an entry, and in mode 2 they carry out the confirmed
                    // action.
                    case 5:
                    case 10:
                        if (menuMode == 0) {
                            menuItems = null;
                            if (menuVariant == 0) {
                                // A zero first byte marks an empty slot, so that slot only gets
                                // the entries usable without existing data.
                                if (recordData[recordList.selected * 25] == 0) {
                                    itemIndex = 0;
                                    menuItems = new String[2];
                                    menuItems[0] = Texts.recordMenu[0];
                                    menuItems[1] = Texts.recordMenu[3];
                                } else {
                                    itemIndex = 0;
                                    menuItems = new String[3];
                                    menuItems[0] = Texts.recordMenu[0];
                                    menuItems[1] = Texts.recordMenu[2];
                                    menuItems[2] = Texts.recordMenu[3];
                                }
                            } else if (menuVariant == 1) {
                                if (recordData[recordList.selected * 25] == 0) {
                                    itemIndex = 0;
                                    menuItems = new String[1];
                                    menuItems[0] = Texts.recordMenu[3];
                                } else {
                                    itemIndex = 0;
                                    menuItems = new String[2];
                                    menuItems[0] = Texts.recordMenu[1];
                                    menuItems[1] = Texts.recordMenu[3];
                                }
                            }

                            // The popup opens with its cursor on its first entry, since every
                            // branch above sets itemIndex to 0.
                            menuMode = 1;
                        } else if (menuMode == 1) {
                            // The confirmation box is two rows tall and as wide as the panel minus
                            // a margin on each side.
                            textBox.setSize(canvasWidth - (margin << 1), lineHeight << 1);
                            // Entries are identified by string equality with the Texts.recordMenu
                            // values used when the popup was built, so those strings must stay
                            // distinct.
                            if (menuItems[itemIndex].equals(Texts.recordMenu[0])) {
                                scrollOffset = 0;
                                textBox.setText(Texts.recordMenu[4]);
                                menuMode = 2;
                            } else if (menuItems[itemIndex].equals(Texts.recordMenu[1])) {
                                scrollOffset = 0;
                                textBox.setText(Texts.recordMenu[5]);
                                menuMode = 2;
                            } else if (menuItems[itemIndex].equals(Texts.recordMenu[2])) {
                                scrollOffset = 0;
                                textBox.setText(Texts.recordMenu[6]);
                                menuMode = 2;
                            } else {
                                // Any other entry, which here is recordMenu[3], simply closes the
                                // popup back to the list.
                                menuMode = 0;
                            }
                        } else if (menuMode == 2) {
                            // With no popup list there is no pending action, so confirming goes to
                            // the title screen.
                            if (menuItems == null) {
                                nextState = -5;
                            } else if (menuItems[itemIndex].equals(Texts.recordMenu[0])) {
                                // The fadeState check keeps a second confirm press from restarting
                                // a save that is already under way; the save itself runs in the
                                // per-frame section.
                                if (fadeState == 0) {
                                    textBox.setText(Texts.recordMenu[7]);
                                    fadeState = 2;
                                }
                            } else if (menuItems[itemIndex].equals(Texts.recordMenu[1])) {
                                if (fadeState == 0) {
                                    textBox.setText(Texts.recordMenu[8]);
                                    fadeState = 3;
                                }
                            } else if (menuItems[itemIndex].equals(Texts.recordMenu[2])) {
                                // Zeroing the first byte marks the slot empty in the summary and
                                // rewrites record 2; the full save record for the slot is not
                                // touched here.
                                recordData[recordList.selected * 25] = 0;
                                refreshRecord(recordList.selected);
                                recordStore.write(2, recordData);
                                menuMode = 0;
                            }
                        }
                        break;
                    case 8:
                        if (menuMode == 0) {
                            recordList.handleKey(key);
                        } else if (menuMode == 1 && itemIndex < menuItems.length - 1) {
                            ++itemIndex;
                        }
                        break;
                    // Key 11 backs out one level: from the popup or confirmation to the previous
                    // mode, or from the list to the game or the main menu.
                    case 11:
                        if (menuMode == 0) {
                            if (menuVariant == 0) {
                                nextState = -7;
                                // When the game view is in mode 50, its dialog is closed and Ui is
                                // told to redraw before play resumes.
                                if (gameView.mode == 50) {
                                    gameView.dialog.close();
                                    Ui.state = 1;
                                    Ui.redraw = true;
                                }
                            } else if (menuVariant == 1) {
                                if (inGame) {
                                    nextState = -7;
                                    if (gameView.mode == 50) {
                                        gameView.dialog.close();
                                        Ui.state = 1;
                                        Ui.redraw = true;
                                        recordList.selected = 1;
                                    }
                                } else {
                                    // Outside a game, leaving the load list goes to the main menu
                                    // and sets the game view's next mode to 41.
                                    nextState = -6;
                                    gameView.nextMode = 41;
                                }
                            }
                        } else if (menuMode == 1) {
                            menuMode = 0;
                        } else if (menuMode == 2) {
                            if (menuItems == null) {
                                menuMode = 0;
                            } else {
                                menuMode = 1;
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
            break;
        case -10:
            if (this.pendingKey > -1) {
                if (this.pendingKey == 10) {
                    nextState = this.returnState;
                    // Restarts play-time counting; the time before the pause was already banked in
                    // hideNotify.
                    playStart = lastTick;
                }
            }
            break;
        case -8:
            if (this.pendingKey > -1) {
                switch (this.pendingKey) {
                // Confirming exit from a game goes to the title screen, whose setup disposes the
                // game view; from the menus it goes to -9, which stops the loop.
                case 10:
                    if (inGame) {
                        nextState = -5;
                    } else {
                        nextState = -9;
                    }
                    break;
                // Cancelling returns to wherever the exit prompt was opened from: the game when
                // inGame, otherwise the main menu.
                case 11:
                    if (inGame) {
                        nextState = -7;
                        if (gameView.mode == 50) {
                            gameView.dialog.close();
                            Ui.state = 1;
                            Ui.redraw = true;
                            recordList.selected = 0;
                        }
                    } else {
                        nextState = -6;
                    }
                    break;
                default:
                    break;
                }
            }
            break;
        case -7:
            if (this.pendingKey > -1) {
                gameView.onKeyPressed(this.pendingKey);
            }
            // Only the game screen uses key releases. Every release buffered this frame is
            // forwarded in the order it arrived.
            while (this.readPos < this.queueCount) {
                gameView.onKeyReleased(this.keyQueue[this.readPos++]);
            }
            break;
        case -6:
            if (this.pendingKey > -1) {
                switch (this.pendingKey) {
                // Left and right both wrap. For example, with 6 options, key 4 at index 0 moves to
                // 5, and key 6 at index 5 moves to 0.
                case 4:
                    if (optionIndex > 0) {
                        --optionIndex;
                    } else {
                        optionIndex = (byte) (optionCount - 1);
                    }
                    break;
                case 5:
                case 10:
                    // Option ids come from the list built in the -6 setup. Id 0 opens the slot
                    // list in load mode, 1 starts the intro, 2 opens sound, 3 and 4 open the two
                    // text screens, and 5 opens the exit prompt.
                    switch (optionIds[optionIndex]) {
                    case 0:
                        fromSave = true;
                        nextState = -11;
                        menuVariant = 1;
                        helpActive = false;
                        break;
                    case 1:
                        nextState = 5;
                        break;
                    case 2:
                        nextState = 2;
                        break;
                    case 3:
                        nextState = 1;
                        break;
                    case 4:
                        nextState = 3;
                        break;
                    case 5:
                        nextState = -8;
                        break;
                    default:
                        break;
                    }
                    break;
                case 6:
                    if (optionIndex < optionCount - 1) {
                        ++optionIndex;
                    } else {
                        optionIndex = 0;
                    }
                    break;
                default:
                    break;
                }
            }
            break;
        case -5:
            // The title ignores keys until its bar has finished growing (phase 5).
            if (this.pendingKey > -1 && phase == 5) {
                nextState = -6;
            }
            break;
        // Sound prompt: key 10 enables music and key 11 disables it; both continue to the title,
        // and leaving this screen opens the stores.
        case -3:
            if (this.pendingKey > -1) {
                switch (this.pendingKey) {
                case 10:
                    soundOn = true;
                    nextState = -5;
                    break;
                case 11:
                    soundOn = false;
                    nextState = -5;
                    break;
                default:
                    break;
                }
            }
            break;
        case -2:
            // Logos can be skipped only while phase is still 0.
            if (this.pendingKey > -1 && phase == 0) {
                nextState = -3;
            }
            break;
        case 1:
        case 3:
            if (this.pendingKey > -1) {
                switch (this.pendingKey) {
                case 2:
                    if (listIndex > 0) {
                        --listIndex;
                    }
                    break;
                case 8:
                    // The scroll stops with the last text line at the top, so listIndex stays
                    // within 0..lineCount - 1.
                    if (listIndex < textBox.lineCount() - 1) {
                        ++listIndex;
                    }
                    break;
                // Both confirm and back return to the main menu.
                case 10:
                case 11:
                    nextState = -6;
                    break;
                default:
                    break;
                }
            }
            break;
        case 2:
            if (this.pendingKey > -1) {
                switch (this.pendingKey) {
                case 4:
                    // Volume changes are heard at once, but record 1 is written only on confirm or
                    // cancel.
                    if (soundLevel > 0) {
                        --soundLevel;
                        soundCtl.setVolume(soundLevel);
                    }
                    break;
                case 5:
                case 10:
                    if (soundLevel == 0) {
                        soundOn = false;
                    } else {
                        soundOn = true;
                    }
                    // Confirming keeps the current level; soundOn follows whether it is non-zero,
                    // and the level is written to record 1.
                    soundState = 2;
                    soundCtl.setVolume(soundLevel);
                    soundBytes[0] = soundLevel;
                    recordStore.write(1, soundBytes);
                    if (inGame) {
                        nextState = -7;
                        if (gameView.mode == 50) {
                            gameView.dialog.close();
                            Ui.state = 1;
                            Ui.redraw = true;
                            recordList.selected = 2;
                        }
                    } else {
                        nextState = -6;
                    }
                    break;
                case 6:
                    if (soundLevel < 11) {
                        ++soundLevel;
                        soundCtl.setVolume(soundLevel);
                    }
                    break;
                // Cancelling restores the level from when the screen opened, but still writes it
                // back and sets soundOn from it.
                case 11:
                    soundLevel = savedLevel;
                    if (soundLevel == 0) {
                        soundOn = false;
                    } else {
                        soundOn = true;
                    }
                    soundState = 2;
                    soundCtl.setVolume(soundLevel);
                    soundBytes[0] = soundLevel;
                    recordStore.write(1, soundBytes);
                    if (inGame) {
                        nextState = -7;
                        if (gameView.mode == 50) {
                            gameView.dialog.close();
                            Ui.state = 1;
                            Ui.redraw = true;
                            recordList.selected = 2;
                        }
                    } else {
                        nextState = -6;
                    }
                    break;
                default:
                    break;
                }
            }
            break;
        case 5:
            if (this.pendingKey > -1) {
                switch (this.pendingKey) {
                case 5:
                case 10:
                    // Skipping a page works like the automatic page advance: it bumps chatIndex
                    // and lets the per-frame code load the next page or start the game.
                    if (chatIndex <= 2) {
                        ++chatIndex;
                        phase = 1;
                    }
                    break;
                // Back from the intro returns to the title; the title setup releases the intro
                // pictures.
                case 11:
                    nextState = -5;
                    break;
                default:
                    break;
                }
            }
            break;
        default:
            break;
        }
        // All input is consumed every frame, so releases in screens other than the game are
        // discarded and not carried over.
        this.queueCount = 0;
        this.pendingKey = -1;
        // Release what the screen being left has loaded.
        if (nextState != state) {
            switch (state) {
            // Leaving the sound prompt opens the store and loads or creates both shared records
            // before any menu reads them.
            case -3:
                recordStore = new Storage("GameName");
                soundBytes = recordStore.read(1);
                // On first run, record 1 is created with level 6 if music was chosen and 0
                // otherwise.
                if (soundBytes == null) {
                    soundBytes = new byte[1];
                    soundLevel = (byte) (soundOn ? 6 : 0);
                    soundBytes[0] = soundLevel;
                    recordStore.write(1, soundBytes);
                } else if (soundOn) {
                    // If music was chosen but a level of 0 was stored, the level is raised to 6
                    // for this run and not written back.
                    soundLevel = soundBytes[0];
                    if (soundLevel == 0) {
                        soundLevel = 6;
                    }
                } else {
                    // Choosing no music forces the stored level to 0.
                    soundLevel = 0;
                    soundBytes[0] = soundLevel;
                    recordStore.write(1, soundBytes);
                }

                soundCtl.setVolume(soundLevel);
                recordData = recordStore.read(2);
                int slot;

                // If there is no slot summary yet, 75 zero bytes are written as record 2, and the
                // same blank array is written to records 3 to 5 so each slot has a record to read.
                if (recordData == null) {
                    recordData = new byte[75];
                    recordStore.write(2, recordData);
                    for (slot = 3; slot < 6; ++slot) {
                        recordStore.write(slot, recordData);
                    }
                }
                break;
            // Leaving the logo screen frees whichever logo was last loaded.
            case -2:
                ImageCache.release(bgImageId);
                ImageCache.collect();
                bgImageId = -1;
                break;
            default:
                break;
            }
        }
        // Going back to an already loaded game (from pause, a menu or the slot list) only resumes
        // it; first entry resumes it inside the setup below.
        if (nextState == -7 && inGame && nextState != state) {
            gameView.resume();
        }
        // Set up the screen being entered.
        if (nextState != state) {
            // Every screen starts with frameTick at 0, so blink and bounce timings restart with
            // each screen.
            frameTick = 0;
            switch (nextState) {
            // Builds the three slot rows each time the slot screen opens, reading the current
            // recordData.
            case -11:
                phase = 0;
                textBox.setSize(canvasWidth - (margin << 1), lineHeight << 1);
                textBox.setColor(0);
                menuMode = 0;
                recordLabels = new String[3];
                labelWidths = new int[3];
                // The map-name column takes what is left of the 168 px panel width after one row
                // height and the width of eight digits; e.g. with lineHeight 20 and 6 px digits,
                // it is 168 - 20 - 48 = 100.
                labelWidths[0] = canvasWidth - (margin << 1) - lineHeight - font.stringWidth("88888888");
                labelWidths[1] = font.stringWidth("88:88:88");
                labelWidths[2] = font.stringWidth("888888888888");
                // The list is 156 px tall, and each row is two text lines high with a margin
                // between rows.
                recordList.setup(canvasWidth - (margin << 1), 156, font, canvasWidth - (margin << 1),
                        lineHeight << 1, margin, labelWidths);
                for (int slot = 0; slot < 3; ++slot) {
                    formatRecord(recordLabels, slot);
                    recordList.addRow(0, recordLabels);
                }
                fadeState = 0;
                break;
            // Quitting disposes the game view, frees all images, and clears running so run() ends
            // and destroys the app.
            case -9:
                gameView.dispose();
                gameView = null;
                ImageCache.releaseAll();
                running = false;
                break;
            case -8:
                textBox.setSize(canvasWidth - 12, 156);
                textBox.setColor(0);
                textBox.setText("Выход ");
                break;
            case -7:
                // The first entry into play frees whichever screen's images are still held: the
                // intro pictures for a new game, or the menu images for a loaded one.
                if (!inGame) {
                    if (!fromSave) {
                        ImageCache.release(chatImageId1);
                        ImageCache.release(chatImageId2);
                        ImageCache.collect();
                        chatImageId1 = -1;
                        chatImageId2 = -1;
                    } else {
                        ImageCache.release(bgImageId);
                        ImageCache.release(frameImageId);
                        ImageCache.release(scrollImageId);
                        ImageCache.release(arrowImageId);
                        ImageCache.release(menuImageId);
                        ImageCache.release(buttonImageId);
                        ImageCache.release(pressImageId);
                        ImageCache.release(menuImage4Id);
                        ImageCache.collect();
                        bgImageId = -1;
                        frameImageId = -1;
                        scrollImageId = -1;
                        arrowImageId = -1;
                        menuImageId = -1;
                        buttonImageId = -1;
                        pressImageId = -1;
                        menuImage4Id = -1;
                    }

                    // Loading happens only when no game is active; re-entering with inGame true
                    // was already handled by the resume above.
                    gameView.load();
                    gameView.resume();
                    inGame = true;
                    if (fromSave) {
                        // Full saves live in records 3 to 5, one per slot; for example, slot 0 is
                        // record 3.
                        int slot = 3 + recordList.selected;
                        byte[] data;
                        // Restore the saved game from its slot.
                        if ((data = recordStore.read(slot)) != null) {
                            int pos = 0;
                            int i;

                            // Byte 0 holds the chapter, so reading continues at position 1.
                            ++pos;
                            GameView.chapter = data[0];
                            // Reads 115 entries as state and value pairs (230 bytes), from the
                            // highest index down. Every field read here must match the order and
                            // width used by the code that writes the save.
                            for (i = 114; i >= 0; --i) {
                                World.entries[i].state = data[pos++];
                                World.entries[i].value = data[pos++];
                            }

                            // Reads 90 single-byte world flags, from the highest index down.
                            for (i = 89; i >= 0; --i) {
                                World.flags[i] = data[pos++];
                            }

                            // For each of the 4 members, from the last down: a 4-byte experience
                            // value, a 1-byte level and six 2-byte skill levels, i.e. 17 bytes per
                            // member.
                            for (i = 3; i >= 0; --i) {
                                Party.experience[i] = Util.readInt(data, pos);
                                pos += 4;
                                Party.levels[i] = data[pos++];
                                for (int j = 5; j >= 0; --j) {
                                    Party.skillLevels[i][j] = Util.readShort(data, pos);
                                    pos += 2;
                                }
                            }

                            Party.gold = Util.readInt(data, pos);
                            pos += 4;
                            Party.itemCount = Util.readShort(data, pos);
                            pos += 2;
                            // A zero item count leaves Party.items as it was.
                            if (Party.itemCount > 0) {
                                Party.items = null;
                                Party.items = new Item[Party.itemCount];
                                for (i = Party.itemCount - 1; i >= 0; --i) {
                                    short id = Util.readShort(data, pos);
                                    pos += 2;
                                    byte type = data[pos++];
                                    // Each item record is 26 bytes: a 2-byte id, type, one skipped
                                    // byte, rank, index, then five 4-byte ints.
                                    ++pos;
                                    byte rank = data[pos++];
                                    byte index = data[pos++];
                                    int price = Util.readInt(data, pos);
                                    pos += 4;
                                    int minLevel = Util.readInt(data, pos);
                                    pos += 4;
                                    int maxLevel = Util.readInt(data, pos);
                                    pos += 4;
                                    int bonusValue = Util.readInt(data, pos);
                                    pos += 4;
                                    int extraValue = Util.readInt(data, pos);
                                    pos += 4;

                                    Item item;

                                    // Ids below 200 are rebuilt from id and type alone; the stored
                                    // rank, price, levels and values are read but used only for
                                    // higher ids.
                                    if (id < 200) {
                                        item = new Item(id, type);
                                    } else {
                                        item = new Item(id, type, rank, price, minLevel, maxLevel,
                                                bonusValue, extraValue, index);
                                    }

                                    Party.items[i] = item;
                                }
                            }

                            // The progress int follows the items, and then one int per counter,
                            // read from the end of the array down.
                            Party.progress = Util.readInt(data, pos);
                            pos += 4;
                            for (i = Party.counters.length - 1; i >= 0; --i) {
                                Party.counters[i] = Util.readInt(data, pos);
                                pos += 4;
                            }

                            int row;

                            // For each stat row and column, four ints are read in the fixed order
                            // base, bonus, equip, skill.
                            for (row = 0; row < Party.baseStats.length; ++row) {
                                for (i = 0; i < Party.baseStats[row].length; ++i) {
                                    Party.baseStats[row][i] = Util.readInt(data, pos);
                                    pos += 4;
                                    Party.bonusStats[row][i] = Util.readInt(data, pos);
                                    pos += 4;
                                    Party.equipStats[row][i] = Util.readInt(data, pos);
                                    pos += 4;
                                    Party.skillStats[row][i] = Util.readInt(data, pos);
                                    pos += 4;
                                }
                            }

                            for (row = 0; row < Party.memberIds.length; ++row) {
                                Party.memberIds[row] = data[pos++];
                            }

                            for (row = 0; row < Party.timers.length; ++row) {
                                Party.timers[row] = Util.readShort(data, pos);
                                pos += 2;
                            }

                            // All four members are recalculated from the restored stats before
                            // their saved current HP and MP are read in the next loop; that order
                            // must be kept.
                            for (i = 3; i >= 0; --i) {
                                Party.recalc((byte) i);
                            }

                            for (i = 3; i >= 0; --i) {
                                Party.currentHp[i] = Util.readInt(data, pos);
                                pos += 4;
                                Party.currentMp[i] = Util.readInt(data, pos);
                                pos += 4;
                            }

                            // Position and map come next: two 4-byte coordinates and a 2-byte map
                            // id, then one byte per switch and a final facing byte.
                            gameView.spawnX = Util.readInt(data, pos);
                            pos += 4;
                            gameView.spawnY = Util.readInt(data, pos);
                            pos += 4;
                            gameView.mapId = Util.readShort(data, pos);
                            pos += 2;
                            for (i = Party.switches.length - 1; i >= 0; --i) {
                                Party.switches[i] = data[pos++];
                            }

                            gameView.facing = data[pos];
                        }

                        // Play time comes from the slot summary in record 2, not from the full
                        // save.
                        playTime = 0L;
                        int pos;

                        for (pos = 7; pos >= 0; --pos) {
                            playTime <<= 8;
                            // Bytes +1..+8 are little-endian: the loop starts at the highest byte
                            // and shifts left each step, and '+' binds tighter than '&', so (b +
                            // 256) & 255 turns a signed byte into 0..255. For example, bytes 0x10,
                            // 0x27 and then zeros give 10000 ms.
                            playTime += recordData[recordList.selected * 25 + 1 + pos] + 256 & 255;
                        }

                        // Counting restarts now, on top of the restored playTime.
                        playStart = lastTick;
                    } else {
                        // A new game sets both spawn coordinates to -1.
                        gameView.spawnX = gameView.spawnY = -1;
                    }
                }
                break;
            case -6:
                phase = 0;
                // The array is sized by Texts.mainMenu.length, which must be at least 6 to hold
                // every option id added below.
                optionIds = new int[Texts.mainMenu.length];
                optionCount = 0;
                // "Continue" is offered only when some save slot is in use.
                for (int i = 2; i >= 0; --i) {
                    // Only the first byte of each slot is tested; the break adds option 0 once,
                    // however many slots are in use.
                    if (recordData[i * 25] > 0) {
                        optionIds[optionCount++] = 0;
                        break;
                    }
                }
                // Ids 1 to 4 and then 5 are always offered, giving 5 options, or 6 when option 0
                // is present.
                for (int i = 1; i <= 4; ++i) {
                    optionIds[optionCount++] = i;
                }
                optionIds[optionCount++] = 5;
                break;
            case -5:
                // Reopening the player with success resets soundState to 2, so the next
                // updateSound(1) starts music again.
                if (soundCtl.open(0, 0)) {
                    soundState = 2;
                }
                // Any previous game view is disposed and replaced by a new one, so the title
                // always starts with a fresh GameView and inGame false.
                if (gameView != null) {
                    gameView.dispose();
                    gameView = null;
                    inGame = false;
                }
                gameView = new GameView(this);
                phase = 0;
                // The intro pictures are freed only if they are still held.
                if (chatImageId1 > -1) {
                    ImageCache.release(chatImageId1);
                    ImageCache.release(chatImageId2);
                    ImageCache.collect();
                    chatImageId1 = -1;
                    chatImageId2 = -1;
                }
                // Loads the 8 menu images used by the title, main menu, slot, sound, text and exit
                // screens; entering the intro or a loaded game frees them.
                bgImageId = ImageCache.register("caidan_bg");
                imageCache.load(bgImageId);
                frameImageId = ImageCache.register("zhucaidan1");
                imageCache.load(frameImageId);
                scrollImageId = ImageCache.register("zhucaidan2");
                imageCache.load(scrollImageId);
                arrowImageId = ImageCache.register("zhucaidan3");
                imageCache.load(arrowImageId);
                menuImageId = ImageCache.register("menu_1");
                imageCache.load(menuImageId);
                buttonImageId = ImageCache.register("menu_2");
                imageCache.load(buttonImageId);
                pressImageId = ImageCache.register("press");
                imageCache.load(pressImageId);
                menuImage4Id = ImageCache.register("menu_4");
                imageCache.load(menuImage4Id);
                break;
            case -3:
                soundOn = true;
                break;
            case -2:
                // The logo sequence starts with no image held; the per-frame code loads the first
                // logo on phase 0.
                bgImageId = -1;
                break;
            case 1:
                listIndex = 0;
                // The text box is the panel width minus 12 px padding and 15 px for the scroll
                // bar: 176 - 27 = 149 px wide and 156 px tall.
                textBox.setSize(canvasWidth - 12 - 15, 156);
                textBox.setColor(0);
                textBox.setText("Цифровые клавиши соответствуют движению джойстика.%n%  %c1%4%c% нажать джойстик влево,%n%  %c1%6%c% нажать джойстик вправо,%n%  %c1%2%c% и %c1%8%c% соответственно вверх и вниз.%n%  %c1%5%c% нажать клавищу ОК.%n% Хранимое в инвентаре оружие и снаряжение может быть улучшено %c1%+4, +7, +10%c% для получения дополнительных свойств. %n% В бою с врагов человеческого обличия выпадает различное снаряжение, %n% с врагов нечеловеческой формы - различные зелья. %n% При использовании атаки навыком определенное количество раз, уровень навыка автоматически повышается, последний третий уровень навыка наиболее мощный. %n% В городах и локациях нужно искать сундуки с сокровищами, счастливый случай поможет получить много денег. %n% %c1%Левая софт клавиша%c% - меню персонажа,%n% %c1%Правая софт клавиша%c% - отмена. %n%  Клавиша %c1%5%c% - диалог и выбор.");
                break;
            case 2:
                // Remembers the entry level so key 11 can undo live volume changes.
                savedLevel = soundLevel;
                break;
            case 3:
                listIndex = 0;
                textBox.setSize(canvasWidth - 12 - 15, 156);
                textBox.setColor(0);
                textBox.setText("Перевели на русский%n%Редактор текста %c1%EditorOne%c%,   Тех.редактор %c1%EditorTwo%c% %n%Адрес студии переводов    %n% %c2%Sample Team%c% %n%%c1%www.forum.studio.example%c% %n%Финансовая помощь%n%%c2%R000000000000%c%%n%Спасибо за оказанную спосорскую помощь%n%%c2%SponsorOne%c%, %c2%SponsorTwo%c%, %c2%SponsorThree%c%%n%Разработка игры:%n%Sample Games%n%www.developer.example");
                break;
            case 5:
                // Frees every menu image and loads the two intro pictures. The text box becomes
                // 340x160 with colour 16777215 (0xFFFFFF, white), starting on page 0.
                if (soundCtl.open(0, 0)) {
                    soundState = 2;
                }
                ImageCache.release(bgImageId);
                ImageCache.release(frameImageId);
                ImageCache.release(scrollImageId);
                ImageCache.release(arrowImageId);
                ImageCache.release(menuImageId);
                ImageCache.release(buttonImageId);
                ImageCache.release(pressImageId);
                ImageCache.release(menuImage4Id);
                ImageCache.collect();
                bgImageId = -1;
                frameImageId = -1;
                scrollImageId = -1;
                arrowImageId = -1;
                menuImageId = -1;
                buttonImageId = -1;
                pressImageId = -1;
                menuImage4Id = -1;
                chatImageId1 = ImageCache.register("chatu1");
                imageCache.load(chatImageId1);
                chatImageId2 = ImageCache.register("chatu2");
                imageCache.load(chatImageId2);
                phase = 0;
                chatIndex = 0;
                textBox.setSize(340, 160);
                textBox.setColor(16777215);
                textBox.setText(Texts.intro[chatIndex]);
                resetScroll();
                break;
            default:
                break;
            }
            // The screen being left becomes returnState before state switches, so the pause screen
            // knows where to return.
            this.returnState = state;
            state = nextState;
        }

        // frameTick runs from 0 to 2520 inclusive and then restarts at 0.
        if (frameTick < 2520) {
            ++frameTick;
        } else {
            frameTick = 0;
        }
        // Per-frame update of the current screen.
        switch (state) {
        case -11:
            updateSound((byte) 1);
            // The save runs one frame after confirming: state 2 only becomes 1, so the
            // confirmation text draws first; state 1 then banks the time, writes the full save and
            // the summary, and returns to the list.
            if (fadeState > 0 && fadeState <= 2) {
                if (fadeState == 2) {
                    fadeState = 1;
                } else {
                    playTime += lastTick - playStart;
                    playStart = lastTick;
                    // The full save goes to record 3 + selected slot and is passed the party
                    // leader's member.
                    gameView.save(3 + recordList.selected, gameView.party.members[gameView.party.leader]);
                    saveRecord();
                    menuMode = 0;
                    fadeState = 0;
                }
            } else if (fadeState >= 3) {
                // Loading also waits one frame (3 becomes 4). It then clears any running party and
                // asks for -7 with inGame false, so the -7 setup reloads the game from the slot;
                // state 5 stops this from repeating.
                if (fadeState == 3) {
                    fadeState = 4;
                } else {
                    if (inGame) {
                        Party.reset();
                    }

                    inGame = false;
                    fromSave = true;
                    nextState = -7;
                    gameView.nextMode = 40;
                    fadeState = 5;
                }
            }
            break;
        case -10:
            // Pausing stops the music but keeps its position.
            updateSound((byte) 2);
            break;
        case -8:
            updateSound((byte) 1);
            break;
        case -7:
            gameView.update();
            break;
        case -6:
            updateSound((byte) 1);
            // frameTick % 6 values 0..2 raise phase and 3..5 lower it, so the arrows step out by 3
            // px and back within every 6 frames.
            if (frameTick % 6 > 2) {
                --phase;
            } else {
                ++phase;
            }
            break;
        case -5:
            updateSound((byte) 1);
            // The title bar grows one step per frame until phase reaches 5, after which keys are
            // accepted.
            if (phase < 5) {
                ++phase;
            }
            break;
        case -2:
            // Show the next logo every 30 frames until no more logo images exist.
            if (phase % 30 == 0) {
                // Every 30 frames, the previous logo is freed before the next one is loaded.
                if (bgImageId > -1) {
                    ImageCache.release(bgImageId);
                    ImageCache.collect();
                    bgImageId = -1;
                }

                // The resource name comes from phase / 30 + 1; e.g. phase 0 asks for "Logo11" and
                // phase 30 for "Logo12".
                bgImageId = ImageCache.register("Logo1" + (phase / 30 + 1));

                imageCache.load(bgImageId);
                // A name with no loadable image ends the sequence and moves on to the sound
                // prompt.
                if (ImageCache.images[bgImageId] == null) {
                    nextState = -3;
                }
            }

            ++phase;
            break;
        case 1:
            updateSound((byte) 1);
            break;
        case 2:
            updateSound((byte) 1);
            break;
        case 3:
            updateSound((byte) 1);
            break;
        case 5:
            updateSound((byte) 1);
            if (chatIndex <= 2) {
                // The text scrolls up 1 px per frame until it has passed the whole view; e.g. 300
                // px of text in a 160 px view takes 460 frames, after which the page advances.
                if (scrollOffset < textBox.textHeight() + textBox.viewHeight) {
                    ++scrollOffset;
                } else {
                    scrollOffset = 0;
                }

                if (scrollOffset == textBox.textHeight() + textBox.viewHeight) {
                    ++chatIndex;
                    phase = 1;
                }
            }

            // Page 1 swaps in the next text and restarts the scroll; reaching page 2 starts a new
            // game.
            if (phase == 1 && chatIndex == 1) {
                textBox.setText(Texts.intro[chatIndex]);
                resetScroll();
                phase = 0;
            } else if (phase == 1 && chatIndex == 2) {
                // A new game starts with no saved slot and zero play time counted from this frame.
                fromSave = false;
                nextState = -7;
                phase = 7;
                playTime = 0L;
                playStart = lastTick;
                helpActive = true;
                phase = 0;
            }
            break;
        default:
            break;
        }

        // The game draws only on a 640x360 landscape screen.
        if (super.getWidth() == 640 && super.getHeight() == 360) {
            // Shifting by 140 makes device x 140..500 the 0..360 play area; the fills then black
            // out everything right of and below that area.
            graphics.translate(140, 0);
            graphics.setColor(0);
            graphics.fillRect(360, 0, super.getWidth() - 360, super.getHeight());
            graphics.fillRect(0, 360, super.getWidth(), super.getHeight() - 360);
            switch (state) {
            case -11:
                drawRecords(graphics);
                break;
            case -10:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 360, 360);
                graphics.setFont(font);
                graphics.setColor(16777215);
                graphics.drawString("Пауза ", 180, 180, Graphics.BOTTOM | Graphics.HCENTER);
                drawYesNo(graphics, 2, 358, 358, (byte) 1);
                break;
            case -8:
                drawExit(graphics);
                break;
            case -7:
                gameView.draw(graphics);
                break;
            case -6:
                graphics.setColor(0);
                graphics.setFont(font);
                graphics.setClip(0, 0, 360, 360);
                graphics.fillRect(0, 0, 360, 360);
                // The background is centred in the play area; the same (360 - size) >> 1
                // precedence applies to both coordinates.
                graphics.drawImage(ImageCache.images[bgImageId],
                        360 - ImageCache.images[bgImageId].getWidth() >> 1,
                        360 - ImageCache.images[bgImageId].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 360, 360);
                // The menu bar runs from x 90 to 270 (180 px), with its top two bar heights above
                // the bottom of the play area.
                drawTiled(graphics, ImageCache.images[scrollImageId], 90,
                        360 - (ImageCache.images[scrollImageId].getHeight() << 1), 180);
                // The caption image holds 11 stacked rows. The clip shows one row, and the image
                // is shifted up by the selected row times the row height; e.g. a 330 px image has
                // 30 px rows, and option id 2 shows row 2 by drawing the image 60 px higher.
                graphics.setClip(360 - ImageCache.images[frameImageId].getWidth() >> 1,
                        360 - (ImageCache.images[scrollImageId].getHeight() << 1)
                        + (ImageCache.images[scrollImageId].getHeight()
                        - ImageCache.images[frameImageId].getHeight() / 11 >> 1),
                        ImageCache.images[frameImageId].getWidth(),
                        ImageCache.images[frameImageId].getHeight() / 11);
                graphics.drawImage(ImageCache.images[frameImageId],
                        360 - ImageCache.images[frameImageId].getWidth() >> 1,
                        360 - (ImageCache.images[scrollImageId].getHeight() << 1)
                        + (ImageCache.images[scrollImageId].getHeight()
                        - ImageCache.images[frameImageId].getHeight() / 11 >> 1)
                        - optionSteps[optionIds[optionIndex]] * ImageCache.images[frameImageId].getHeight() / 11,
                        Graphics.TOP | Graphics.LEFT);
                // Each arrow is clipped to half of the arrow image; the left arrow sits just left
                // of the caption and moves further left by phase.
                graphics.setClip((360 - ImageCache.images[frameImageId].getWidth() >> 1)
                        - (ImageCache.images[arrowImageId].getWidth() >> 1) - phase,
                        360 - (ImageCache.images[scrollImageId].getHeight() << 1)
                        + (ImageCache.images[scrollImageId].getHeight()
                        - ImageCache.images[arrowImageId].getHeight() >> 1),
                        ImageCache.images[arrowImageId].getWidth() >> 1,
                        ImageCache.images[arrowImageId].getHeight());
                graphics.drawImage(ImageCache.images[arrowImageId],
                        (360 - ImageCache.images[frameImageId].getWidth() >> 1)
                        - (ImageCache.images[arrowImageId].getWidth() >> 1) - phase,
                        360 - (ImageCache.images[scrollImageId].getHeight() << 1)
                        + (ImageCache.images[scrollImageId].getHeight()
                        - ImageCache.images[arrowImageId].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                // The right arrow uses the other half of the image, sits just right of the
                // caption, and moves right by phase.
                graphics.setClip((360 - ImageCache.images[frameImageId].getWidth() >> 1)
                        + ImageCache.images[frameImageId].getWidth() + phase,
                        360 - (ImageCache.images[scrollImageId].getHeight() << 1)
                        + (ImageCache.images[scrollImageId].getHeight()
                        - ImageCache.images[arrowImageId].getHeight() >> 1),
                        ImageCache.images[arrowImageId].getWidth() >> 1,
                        ImageCache.images[arrowImageId].getHeight());
                graphics.drawImage(ImageCache.images[arrowImageId],
                        (360 - ImageCache.images[frameImageId].getWidth() >> 1)
                        + ImageCache.images[frameImageId].getWidth()
                        - (ImageCache.images[arrowImageId].getWidth() >> 1) + phase,
                        360 - (ImageCache.images[scrollImageId].getHeight() << 1)
                        + (ImageCache.images[scrollImageId].getHeight()
                        - ImageCache.images[arrowImageId].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                break;
            case -5:
                graphics.setColor(0);
                graphics.setFont(font);
                graphics.setClip(0, 0, 360, 360);
                graphics.fillRect(0, 0, 360, 360);
                graphics.drawImage(ImageCache.images[bgImageId],
                        360 - ImageCache.images[bgImageId].getWidth() >> 1,
                        360 - ImageCache.images[bgImageId].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 360, 360);
                // The bar grows from the centre in 36 px steps; e.g. phase 3 gives a width of 108
                // starting at x 126, and phase 5 gives the full 180 px at x 90.
                if (phase > 0 && phase <= 5) {
                    drawTiled(graphics, ImageCache.images[scrollImageId], 360 - 36 * phase >> 1,
                            360 - (ImageCache.images[scrollImageId].getHeight() << 1), 36 * phase);
                }

                // The prompt image appears only after the bar is complete and blinks, visible
                // while frameTick % 10 is 5..9.
                if (phase == 5 && frameTick % 10 > 4) {
                    graphics.setClip(0, 0, 360, 360);
                    graphics.drawImage(ImageCache.images[pressImageId],
                            360 - ImageCache.images[pressImageId].getWidth() >> 1,
                            360 - (ImageCache.images[scrollImageId].getHeight() << 1)
                            + (ImageCache.images[scrollImageId].getHeight()
                            - ImageCache.images[pressImageId].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                }
                break;
            case -3:
                graphics.setFont(font);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 360, 360);
                graphics.setColor(16777215);
                graphics.drawString("Включить звук? ", 180, 172, Graphics.BOTTOM | Graphics.HCENTER);
                drawYesNo(graphics, 2, 358, 358, (byte) 1);
                drawYesNo(graphics, 2, 358, 358, (byte) 2);
                break;
            case -2:
                // The logo screen draws only after the first logo has loaded; before that the
                // previous frame's content stays.
                if (ImageCache.images[bgImageId] != null) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 360, 360);
                    graphics.drawImage(ImageCache.images[bgImageId],
                            360 - ImageCache.images[bgImageId].getWidth() >> 1,
                            360 - ImageCache.images[bgImageId].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 1: {
                graphics.setColor(0);
                graphics.setFont(font);
                graphics.setClip(0, 0, 360, 360);
                graphics.fillRect(0, 0, 360, 360);
                // Panel geometry: with origin (92, 76), the inner area starts at x 98 and is 164
                // px wide, the soft-key bar is at y 257, and the text area starts at y 97.
                int left = originX + 6;
                int width = canvasWidth - 12;
                int bottom = originY + canvasHeight - 27;
                graphics.drawImage(ImageCache.images[bgImageId],
                        360 - ImageCache.images[bgImageId].getWidth() >> 1,
                        360 - ImageCache.images[bgImageId].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                Util.drawFrame(graphics, ImageCache.images[menuImageId], originX, originY, canvasWidth, canvasHeight);
                Util.drawFrame(graphics, Ui.barImage, left, bottom, width, 7);
                Ui.drawSoftKey(graphics, buttonImageId, left + 6,
                        left - 6 + width - ImageCache.images[buttonImageId].getWidth() / 3, bottom + 2, 1);
                Ui.drawSoftKey(graphics, buttonImageId, left + 6,
                        left - 6 + width - ImageCache.images[buttonImageId].getWidth() / 3, bottom + 2, 2);
                graphics.setClip(0, 0, 360, 360);
                int top = originY + 7 + 14;
                graphics.setColor(Ui.panelColor);
                graphics.fillRect(left, top, width, 156);
                Util.drawFrame(graphics, ImageCache.images[menuImageId], originX + 20, originY - 10, canvasWidth - 40, 30);
                // The caption is clipped to one row, as on the main menu, and centred in the 30 px
                // frame above the panel.
                graphics.setClip(360 - ImageCache.images[frameImageId].getWidth() >> 1,
                        originY - 10 + (30 - ImageCache.images[frameImageId].getHeight() / 11 >> 1),
                        ImageCache.images[frameImageId].getWidth(),
                        ImageCache.images[frameImageId].getHeight() / 11);
                graphics.drawImage(ImageCache.images[frameImageId],
                        360 - ImageCache.images[frameImageId].getWidth() >> 1,
                        originY - 10 + (30 - ImageCache.images[frameImageId].getHeight() / 11 >> 1)
                        - optionSteps[optionIds[optionIndex]] * ImageCache.images[frameImageId].getHeight() / 11,
                        Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 360, 360);
                // Text is drawn from line listIndex, and the scroll bar reflects listIndex against
                // the total line count.
                textBox.drawLines(graphics, originX + 6, top, listIndex);
                Util.drawScrollBar(graphics, menuImage4Id, originX + canvasWidth - 21, top + 10, listIndex,
                        textBox.lineCount(), true);
                break;
            }
            case 2:
                drawSoundMenu(graphics);
                break;
            case 3:
                drawAbout(graphics);
                break;
            case 5:
                graphics.setColor(0);
                graphics.setFont(font);
                graphics.setClip(0, 0, 360, 360);
                graphics.fillRect(0, 0, 360, 360);
                // The picture is centred in the upper half (0..180) of the play area; the first
                // picture shows on page 0 and the second afterwards.
                if (chatIndex == 0) {
                    graphics.drawImage(ImageCache.images[chatImageId1],
                            360 - ImageCache.images[chatImageId1].getWidth() >> 1,
                            180 - ImageCache.images[chatImageId1].getHeight() >> 1, 0);
                } else {
                    graphics.drawImage(ImageCache.images[chatImageId2],
                            360 - ImageCache.images[chatImageId2].getWidth() >> 1,
                            180 - ImageCache.images[chatImageId2].getHeight() >> 1, 0);
                }
                // Text is clipped to the 160 px band below the picture.
                graphics.setClip(0, 180, 360, 160);
                // At scrollOffset 0 the text starts a full view height below the band, so it rises
                // into view from the bottom as the offset grows.
                textBox.drawAt(graphics, 10, 180 + textBox.viewHeight - scrollOffset);
                break;
            default:
                break;
            }

            // Strip images are loaded on the first landscape frame and drawn from the following
            // frame. A failed load is printed and tried again on later frames.
            if (virtualKeyImage1 == null) {
                try {
                    virtualKeyImage1 = Image.createImage("/virtual_key1.png");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {
                // Drawn at -140 in translated coordinates, which is device x 0, left of the play
                // area; the second strip sits at 360, which is device x 500.
                graphics.setClip(-140, 0, 140, 360);
                graphics.drawImage(virtualKeyImage1, -140, 0, Graphics.TOP | Graphics.LEFT);
            }

            if (virtualKeyImage2 == null) {
                try {
                    virtualKeyImage2 = Image.createImage("/virtual_key2.png");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {
                graphics.setClip(360, 0, 140, 360);
                graphics.drawImage(virtualKeyImage2, 360, 0, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        // On any other screen size, no game logic is skipped, but only a black screen with two
        // lines of text is drawn.
        graphics.setClip(0, 0, super.getWidth(), super.getHeight());
        graphics.setColor(0);
        graphics.fillRect(0, 0, super.getWidth(), super.getHeight());
        graphics.setColor(16777215);
        graphics.drawString("Игра не поддерживает вертикальный экран",
                super.getWidth() / 2 - 150,
                super.getHeight() / 2 - 20, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("Горизонтальный экран режиме обмена телефона",
                super.getWidth() / 2 - 150,
                super.getHeight() / 2 + 10, Graphics.TOP | Graphics.LEFT);
    }

    public final void keyPressed(int keyCode) {
        // Only the latest press is kept until the next frame; paint() consumes it and resets it to
        // -1.
        this.pendingKey = KeyMap.toGameKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // Releases beyond five in one frame are silently dropped.
        if (this.queueCount < 5) {
            this.keyQueue[this.queueCount++] = KeyMap.toGameKey(keyCode);
        }
    }

    // Draws a horizontal bar from a three-part image: left cap, repeated middle, right cap.
    private static void drawTiled(Graphics graphics, Image image, int x, int y, int width) {
        // The image is three equal parts: left cap, middle tile and right cap. Each part is drawn
        // by clipping to its width and offsetting the image so that part falls in the clip.
        graphics.setClip(x, y, image.getWidth() / 3, image.getHeight());
        graphics.drawImage(image, x, y, 0);
        // The space between the caps is filled with middle tiles. For example, a 30 px image (10
        // px parts) and width 180 leave 160 px, which is 16 tiles.
        int rest = width - (image.getWidth() / 3 << 1);
        int tileX = x + image.getWidth() / 3;
        if (rest > 0) {
            // If the remaining space is not a multiple of the part width, the last tile overshoots
            // and rest ends negative; e.g. 165 px gives 17 tiles and rest -5.
            for (; rest > 0; rest -= image.getWidth() / 3) {
                graphics.setClip(tileX, y, image.getWidth() / 3, image.getHeight());
                graphics.drawImage(image, tileX - image.getWidth() / 3, y, 0);
                tileX += image.getWidth() / 3;
            }
        }

        // The right cap is pulled back by the negative rest so the total width stays exact,
        // overlapping the last tile. Drawing at minus two parts puts the image's third part inside
        // the clip.
        graphics.setClip(tileX + rest, y, image.getWidth() / 3, image.getHeight());
        graphics.drawImage(image, tileX + rest - (image.getWidth() / 3 << 1), y, 0);
    }

    private void drawRecords(Graphics graphics) {
        // Draws the slot list and any popup or confirmation box. In a game the live game view is
        // the backdrop; otherwise the menu backdrop is drawn.
        int left = originX + 6;
        int width = this.canvasWidth - 12;
        if (inGame) {
            gameView.draw(graphics);
        } else if (this.fadeState <= 3) {
            graphics.drawImage(ImageCache.images[bgImageId],
                    360 - ImageCache.images[bgImageId].getWidth() >> 1,
                    360 - ImageCache.images[bgImageId].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            Util.drawFrame(graphics, ImageCache.images[this.menuImageId], originX, originY, this.canvasWidth,
                    this.canvasHeight);
            int bottom = originY + this.canvasHeight - 27;
            Util.drawFrame(graphics, Ui.barImage, left, bottom, width, 7);
            Ui.drawSoftKey(graphics, this.buttonImageId, left + 6,
                    left - 6 + width - ImageCache.images[this.buttonImageId].getWidth() / 3, bottom + 2, 1);
            Ui.drawSoftKey(graphics, this.buttonImageId, left + 6,
                    left - 6 + width - ImageCache.images[this.buttonImageId].getWidth() / 3, bottom + 2, 2);
            Util.drawFrame(graphics, ImageCache.images[this.menuImageId], originX + 20, originY - 10,
                    this.canvasWidth - 40, 30);
            graphics.setClip(360 - ImageCache.images[this.frameImageId].getWidth() >> 1,
                    originY - 10 + (30 - ImageCache.images[this.frameImageId].getHeight() / 11 >> 1),
                    ImageCache.images[this.frameImageId].getWidth(),
                    ImageCache.images[this.frameImageId].getHeight() / 11);
            graphics.drawImage(ImageCache.images[this.frameImageId],
                    360 - ImageCache.images[this.frameImageId].getWidth() >> 1,
                    originY - 10 + (30 - ImageCache.images[this.frameImageId].getHeight() / 11 >> 1)
                    - this.optionSteps[this.optionIds[this.optionIndex]]
                    * ImageCache.images[this.frameImageId].getHeight() / 11, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, 360, 360);
        int top = originY + 7 + 14;
        graphics.setColor(Ui.panelColor);
        graphics.fillRect(left, top, width, 156);
        // Rows are vertically centred in the 156 px panel. Each row is two lines plus a margin;
        // e.g. 3 rows of 44 px leave (156 - 132) >> 1 = 12 px above the first.
        int rows = Math.min(recordList.visibleRows, recordList.rowCount);
        int rowX = left + ((this.margin << 1) + 2);
        int firstRowY = top + (156 - Math.min(recordList.rowCount, recordList.visibleRows)
                * ((lineHeight << 1) + this.margin) >> 1);
        for (int i = rows - 1; i >= 0; --i) {
            // recordList.top is the first visible row, so index is the slot number used to read
            // recordData.
            int index = i + recordList.top;
            boolean selected;

            if (index == recordList.selected) {
                selected = true;
            } else {
                selected = false;
            }
            graphics.setClip(0, 0, 360, 360);
            int rowY = firstRowY + i * ((lineHeight << 1) + this.margin);
            int rowWidth = this.canvasWidth - (this.margin << 3);
            graphics.setFont(font);
            if (selected) {
                graphics.setColor(Ui.highlightColor);
            } else {
                graphics.setColor(Ui.rowColor);
            }
            // The upper half of each row is filled in the highlight colour when selected, the
            // lower half in the panel colour, and the whole row gets a highlight outline.
            graphics.fillRect(rowX, rowY, rowWidth, lineHeight);
            graphics.setColor(Ui.panelColor);
            graphics.fillRect(rowX, rowY + lineHeight, rowWidth, lineHeight);
            graphics.setColor(Ui.highlightColor);
            graphics.drawRect(rowX, rowY, rowWidth - 1, (lineHeight << 1) - 1);
            // An empty slot shows a numbered placeholder in place of the map and gold cells; the
            // time cell below is drawn either way.
            if (recordData[index * 25] == 0) {
                graphics.setColor(16777215);
                graphics.drawString("- Новый рекорд " + (index + 1) + "-",
                        rowX + (lineHeight >> 2), rowY + textBaseline, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setColor(0);
                // Map name in the lower left, gold right-aligned in the upper line, and time
                // right-aligned in the lower line.
                RecordList.drawCell(graphics, recordList.rows[index].cells[0], rowX + (lineHeight >> 2),
                        rowY + lineHeight + textBaseline, this.labelWidths[0], lineHeight, Graphics.TOP | Graphics.LEFT,
                        selected);
                graphics.setColor(16777215);
                RecordList.drawCell(graphics, recordList.rows[index].cells[2],
                        rowX + rowWidth - this.margin - this.labelWidths[2], rowY + textBaseline,
                        this.labelWidths[2], lineHeight, Graphics.TOP | Graphics.RIGHT, selected);
            }
            graphics.setColor(0);
            RecordList.drawCell(graphics, recordList.rows[index].cells[1],
                    rowX + rowWidth - this.margin - this.labelWidths[1], rowY + lineHeight + textBaseline,
                    this.labelWidths[1], lineHeight, Graphics.TOP | Graphics.RIGHT, selected);
        }

        if (this.menuMode == 1) {
            // The 40 px popup is anchored 40 px in from the row's right edge and placed at the
            // selected row's offset from the first visible row.
            int popupHeight = lineHeight * this.menuItems.length;
            int popupX = rowX + recordList.rowWidth - 40;
            int popupY = firstRowY + (recordList.rowHeight + this.margin) * (recordList.selected - recordList.top);
            graphics.setClip(0, 0, 360, 360);
            Util.drawBox(graphics, popupX, popupY, 40, popupHeight, Ui.popupColor, Ui.popupBorderColor);
            graphics.setColor(Ui.cursorColor);
            // The cursor bar covers the line at itemIndex, inset 2 px on each side.
            graphics.fillRect(popupX + 2, popupY + itemIndex * lineHeight + 2, 36, lineHeight - 4);
            graphics.setClip(0, 0, 360, 360);
            graphics.setColor(0);
            for (int i = this.menuItems.length - 1; i >= 0; --i) {
                graphics.drawString(this.menuItems[i], popupX + 20, popupY + i * lineHeight + textBaseline,
                        Graphics.TOP | Graphics.HCENTER);
            }
        } else if (this.menuMode == 2) {
            // The confirmation box is 114 px wide and two lines plus 20 px tall, centred on the
            // panel; its text is shifted up by scrollOffset.
            int boxHeight = 20 + (lineHeight << 1);
            int boxX = originX + (this.canvasWidth - 114 >> 1);
            int boxY = originY + (this.canvasHeight - boxHeight >> 1);
            graphics.setClip(0, 0, 360, 360);
            Util.drawBox(graphics, boxX, boxY, 114, boxHeight, Ui.panelColor, Ui.dialogBorderColor);
            graphics.setClip(0, 0, 360, 360);
            textBox.drawAt(graphics, boxX + this.margin, boxY + 20 + this.margin - scrollOffset);
        }
    }

    private void refreshRecord(int index) {
        // Rebuilds one row's cells from recordData, fitting each label to its column width, so the
        // list matches the summary after a save or delete.
        String[] labels = new String[3];

        formatRecord(labels, index);

        recordList.rows[index].cells[0] = RecordList.fit(labels[0], this.labelWidths[0]);
        recordList.rows[index].cells[1] = RecordList.fit(labels[1], this.labelWidths[1]);
        recordList.rows[index].cells[2] = RecordList.fit(labels[2], this.labelWidths[2]);
    }

    private static void formatRecord(String[] labels, int index) {
        // Decodes one 25-byte slot summary into map, time and gold labels; an empty slot (byte 0
        // equal to 0) gets fixed placeholder texts.
        int baseIndex = index * 25;

        if (recordData[baseIndex] == 0) {
            labels[1] = "0:00:00";
            labels[0] = " ";
            labels[2] = "0000000000";
            return;
        }

        long timeMs = 0L;

        // Bytes +1..+8 hold play time in little-endian order, with each byte masked to 0..255
        // before being added.
        for (int i = 7; i >= 0; --i) {
            timeMs <<= 8;
            timeMs += recordData[baseIndex + 1 + i] + 256 & 255L;
        }

        // Hours are not limited and minutes and seconds are zero-padded; e.g. 3723000 ms becomes
        // "1:02:03".
        labels[1] = timeMs / 3600000L + ":";

        long minutes = timeMs / 60000L % 60L;
        if (minutes >= 10L) {
            labels[1] = labels[1] + minutes + ":";
        } else {
            labels[1] = labels[1] + "0" + minutes + ":";
        }

        long seconds = timeMs / 1000L % 60L;
        if (seconds >= 10L) {
            labels[1] += seconds;
        } else {
            labels[1] = labels[1] + "0" + seconds;
        }

        // Byte +9 indexes Texts.mapNames directly, so it must be a valid non-negative index.
        labels[0] = Texts.mapNames[recordData[baseIndex + 9]];

        long gold = 0L;
        // Bytes +10..+13 hold gold, little-endian; e.g. 0xE8, 0x03, 0, 0 gives 1000, shown as
        // "1000G".
        for (int j = 3; j >= 0; --j) {
            gold <<= 8;
            gold += recordData[baseIndex + 10 + j] + 256 & 255L;
        }

        labels[2] = "" + gold + "G";
    }

    // Slot layout (25 bytes): level, 8-byte play time, map index, 4-byte gold, 4 member ids.
    private void saveRecord() {
        // The slot counts as used only while byte 0, the first member's level, is non-zero; bytes
        // 18..24 are not written here.
        int baseIndex = recordList.selected * 25;

        recordData[baseIndex] = Party.levels[0];

        for (int i = 7; i >= 0; --i) {
            // Writes the 8 bytes least-significant first, matching the order formatRecord and the
            // -7 setup read them in.
            recordData[baseIndex + 1 + i] = (byte) (playTime >>> (i << 3) & 255L);
        }

        recordData[baseIndex + 9] = Maps.indexOf(GameView.currentMap);
        for (int i = 3; i >= 0; --i) {
            // The byte cast keeps the low 8 bits of each shift, giving the same little-endian
            // order as the play time.
            recordData[baseIndex + 10 + i] = (byte) (Party.gold >>> (i << 3));
        }

        for (int i = 3; i >= 0; --i) {
            recordData[baseIndex + 14 + i] = Party.memberIds[i];
        }

        // Record 2 is written right away, and the row is relabelled so the list shows the new
        // values.
        recordStore.write(2, recordData);
        this.refreshRecord(recordList.selected);
    }

    private void drawSoundMenu(Graphics graphics) {
        // Draws the sound screen over either the live game or the menu backdrop, then the volume
        // meter.
        graphics.setColor(0);
        graphics.setFont(font);
        graphics.setClip(0, 0, 360, 360);
        graphics.fillRect(0, 0, 360, 360);
        int left = originX + 6;
        int width = this.canvasWidth - 12;
        int bottom = originY + this.canvasHeight - 27;
        if (inGame) {
            gameView.draw(graphics);
        } else {
            graphics.drawImage(ImageCache.images[bgImageId],
                    360 - ImageCache.images[bgImageId].getWidth() >> 1,
                    360 - ImageCache.images[bgImageId].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            Util.drawFrame(graphics, ImageCache.images[this.menuImageId], originX, originY, this.canvasWidth,
                    this.canvasHeight);
            Util.drawFrame(graphics, Ui.barImage, left, bottom, width, 7);
            Ui.drawSoftKey(graphics, this.buttonImageId, left + 6,
                    left - 6 + width - ImageCache.images[this.buttonImageId].getWidth() / 3, bottom + 2, 1);
            Ui.drawSoftKey(graphics, this.buttonImageId, left + 6,
                    left - 6 + width - ImageCache.images[this.buttonImageId].getWidth() / 3, bottom + 2, 2);
            graphics.setClip(0, 0, 360, 360);
            Util.drawFrame(graphics, ImageCache.images[this.menuImageId], originX + 20, originY - 10,
                    this.canvasWidth - 40, 30);
            graphics.setClip(360 - ImageCache.images[this.frameImageId].getWidth() >> 1,
                    originY - 10 + (30 - ImageCache.images[this.frameImageId].getHeight() / 11 >> 1),
                    ImageCache.images[this.frameImageId].getWidth(),
                    ImageCache.images[this.frameImageId].getHeight() / 11);
            graphics.drawImage(ImageCache.images[this.frameImageId],
                    360 - ImageCache.images[this.frameImageId].getWidth() >> 1,
                    originY - 10 + (30 - ImageCache.images[this.frameImageId].getHeight() / 11 >> 1)
                    - this.optionSteps[this.optionIds[this.optionIndex]]
                    * ImageCache.images[this.frameImageId].getHeight() / 11, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, 360, 360);
        int top = originY + 7 + 14;
        graphics.setColor(Ui.panelColor);
        graphics.fillRect(left, top, width, 156);
        // The meter has 11 cells of (176 - 32) / 11 = 13 px. Cells below soundLevel are filled and
        // the rest outlined, e.g. level 6 fills the first 6.
        int cell = (this.canvasWidth - 32) / 11;
        graphics.setColor(0);
        for (int i = 0; i < 11; ++i) {
            if (i < soundLevel) {
                graphics.fillRect(originX + 16 + cell * i + 1, 162, cell - 2, 16);
            } else {
                graphics.drawRect(originX + 16 + cell * i + 1, 162, cell - 2, 16);
            }
        }
    }

    private void drawAbout(Graphics graphics) {
        // Draws the second text screen with the same panel, caption and scrolling text as text
        // screen 1.
        graphics.setColor(0);
        graphics.setFont(font);
        graphics.setClip(0, 0, 360, 360);
        graphics.fillRect(0, 0, 360, 360);
        int left = originX + 6;
        int width = this.canvasWidth - 12;
        int bottom = originY + this.canvasHeight - 27;
        graphics.drawImage(ImageCache.images[bgImageId],
                360 - ImageCache.images[bgImageId].getWidth() >> 1,
                360 - ImageCache.images[bgImageId].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        Util.drawFrame(graphics, ImageCache.images[this.menuImageId], originX, originY, this.canvasWidth,
                this.canvasHeight);
        Util.drawFrame(graphics, Ui.barImage, left, bottom, width, 7);
        Ui.drawSoftKey(graphics, this.buttonImageId, left + 6,
                left - 6 + width - ImageCache.images[this.buttonImageId].getWidth() / 3, bottom + 2, 1);
        Ui.drawSoftKey(graphics, this.buttonImageId, left + 6,
                left - 6 + width - ImageCache.images[this.buttonImageId].getWidth() / 3, bottom + 2, 2);
        graphics.setClip(0, 0, 360, 360);
        int top = originY + 7 + 14;
        graphics.setColor(Ui.panelColor);
        graphics.fillRect(left, top, width, 156);
        Util.drawFrame(graphics, ImageCache.images[this.menuImageId], originX + 20, originY - 10,
                this.canvasWidth - 40, 30);
        graphics.setClip(360 - ImageCache.images[this.frameImageId].getWidth() >> 1,
                originY - 10 + (30 - ImageCache.images[this.frameImageId].getHeight() / 11 >> 1),
                ImageCache.images[this.frameImageId].getWidth(),
                ImageCache.images[this.frameImageId].getHeight() / 11);
        graphics.drawImage(ImageCache.images[this.frameImageId],
                360 - ImageCache.images[this.frameImageId].getWidth() >> 1,
                originY - 10 + (30 - ImageCache.images[this.frameImageId].getHeight() / 11 >> 1)
                - this.optionSteps[this.optionIds[this.optionIndex]]
                * ImageCache.images[this.frameImageId].getHeight() / 11, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 360, 360);
        textBox.drawLines(graphics, originX + 6, top, this.listIndex);
        Util.drawScrollBar(graphics, this.menuImage4Id, originX + this.canvasWidth - 21, top + 10, this.listIndex,
                textBox.lineCount(), true);
    }

    private void drawExit(Graphics graphics) {
        // Draws the exit prompt over the live game or the menu backdrop, with the prompt text
        // anchored at the top of the panel.
        graphics.setColor(0);
        graphics.setFont(font);
        graphics.setClip(0, 0, 360, 360);
        graphics.fillRect(0, 0, 360, 360);
        int left = originX + 6;
        int width = this.canvasWidth - 12;
        int bottom = originY + this.canvasHeight - 27;
        if (inGame) {
            gameView.draw(graphics);
        } else {
            graphics.drawImage(ImageCache.images[bgImageId],
                    360 - ImageCache.images[bgImageId].getWidth() >> 1,
                    360 - ImageCache.images[bgImageId].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            Util.drawFrame(graphics, ImageCache.images[this.menuImageId], originX, originY, this.canvasWidth,
                    this.canvasHeight);
            Util.drawFrame(graphics, Ui.barImage, left, bottom, width, 7);
            Ui.drawSoftKey(graphics, this.buttonImageId, left + 6,
                    left - 6 + width - ImageCache.images[this.buttonImageId].getWidth() / 3, bottom + 2, 1);
            Ui.drawSoftKey(graphics, this.buttonImageId, left + 6,
                    left - 6 + width - ImageCache.images[this.buttonImageId].getWidth() / 3, bottom + 2, 2);
            graphics.setClip(0, 0, 360, 360);
            Util.drawFrame(graphics, ImageCache.images[this.menuImageId], originX + 20, originY - 10,
                    this.canvasWidth - 40, 30);
            graphics.setClip(360 - ImageCache.images[this.frameImageId].getWidth() >> 1,
                    originY - 10 + (30 - ImageCache.images[this.frameImageId].getHeight() / 11 >> 1),
                    ImageCache.images[this.frameImageId].getWidth(),
                    ImageCache.images[this.frameImageId].getHeight() / 11);
            graphics.drawImage(ImageCache.images[this.frameImageId],
                    360 - ImageCache.images[this.frameImageId].getWidth() >> 1,
                    originY - 10 + (30 - ImageCache.images[this.frameImageId].getHeight() / 11 >> 1)
                    - this.optionSteps[this.optionIds[this.optionIndex]]
                    * ImageCache.images[this.frameImageId].getHeight() / 11, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, 360, 360);
        int top = originY + 7 + 14;
        graphics.setColor(Ui.panelColor);
        graphics.fillRect(left, top, width, 156);
        graphics.setClip(0, 0, 360, 360);
        textBox.drawAnchored(graphics, originX + 6, top, Graphics.TOP | Graphics.HCENTER, 0, true);
    }

    /**
     * Action 0 stops and rewinds to 0, action 2 stops without rewinding, and action 1 sets the
     * volume and calls play(-1) unless already playing. Nothing happens while soundOn is false.
     */
    public static void updateSound(byte action) {
        if (!soundOn) {
            return;
        }

        // The stop actions act only while playing (soundState 1), so repeated calls do nothing.
        if (action == 0) {
            if (soundState == 1) {
                soundState = 2;
                soundCtl.stop();
                soundCtl.setTime(0L);
            }
        } else if (action == 2) {
            if (soundState == 1) {
                soundState = 2;
                soundCtl.stop();
            }
        } else if (action == 1 && soundState != 1) {
            soundCtl.setVolume(soundLevel);
            soundCtl.play(-1);
            soundState = 1;
        }
    }

    public static void resetScroll() {
        // Restarts text scrolling from the top with a fresh delay, as the intro does on each new
        // page.
        scrollOffset = 0;
        scrollTimer = 0;
    }

    public static void updateScroll(TextBox list) {
        // The timer starts at 10 and counts down to 1, where it stays, so scrolling begins after a
        // short delay and then moves 1 px per call.
        if (scrollTimer == 0) {
            scrollTimer = 10;
        } else if (scrollTimer > 1) {
            --scrollTimer;
        }
        // Only text taller than its view scrolls. After the end it jumps to minus the view height,
        // so the text re-enters from below.
        if (list.textHeight() > list.viewHeight && scrollTimer == 1) {
            if (scrollOffset < list.textHeight()) {
                ++scrollOffset;
            } else {
                scrollOffset = -list.viewHeight;
            }
        }
    }

    public static void drawYesNo(Graphics graphics, int x, int y, int width, byte choice) {
        // Choice 1 draws the yes label in the bottom-left corner of the play area, choice 2 the no
        // label in the bottom-right, and choice 3 the menu label bottom-left; other values draw
        // nothing.
        if (choice == 1) {
            graphics.drawString("Да ", 2, 358, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }

        if (choice == 2) {
            graphics.drawString("Нет ", 358, 358, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }

        if (choice == 3) {
            graphics.drawString("Меню ", 2, 358, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    protected final void pointerPressed(int x, int y) {
        // Coordinates are device pixels, so the left strip spans x 0..140 and the right strip x
        // 500..640. The first match wins, and each area passes a code through keyPressed and
        // KeyMap like a hardware key.
        pointerX = x;
        pointerY = y;

        if (inArea(0, 113, 42, 138)) {
            keyPressed(10);
            return;
        }
        if (inArea(96, 114, 138, 138)) {
            keyPressed(11);
            return;
        }
        if (inArea(50, 138, 86, 165)) {
            // In game view mode 41, any direction area calls skip in place of a movement key.
            if (state == -7 && gameView.mode == 41) {
                gameView.skip();
                return;
            }
            keyPressed(2);
            return;
        }
        if (inArea(6, 165, 50, 196)) {
            if (state == -7 && gameView.mode == 41) {
                gameView.skip();
                return;
            }
            keyPressed(4);
            return;
        }
        if (inArea(86, 165, 133, 198)) {
            if (state == -7 && gameView.mode == 41) {
                gameView.skip();
                return;
            }
            keyPressed(6);
            return;
        }
        if (inArea(50, 198, 96, 226)) {
            if (state == -7 && gameView.mode == 41) {
                gameView.skip();
                return;
            }
            keyPressed(8);
            return;
        }
        // The areas from here on lie in the right strip, at device x 500 and beyond.
        if (inArea(545, 114, 595, 167)) {
            keyPressed(5);
            return;
        }
        if (inArea(500, 210, 543, 235)) {
            keyPressed(0);
            return;
        }
        if (inArea(500, 86, 543, 110)) {
            keyPressed(1);
            return;
        }
        if (inArea(595, 86, 640, 110)) {
            keyPressed(3);
            return;
        }
        if (inArea(500, 168, 543, 193)) {
            keyPressed(7);
            return;
        }
        if (inArea(595, 168, 640, 193)) {
            keyPressed(9);
            return;
        }
        if (inArea(595, 210, 640, 235)) {
            keyPressed(12);
            return;
        }
        if (inArea(548, 210, 590, 235)) {
            keyPressed(14);
        }
    }

    protected final void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;

        // Releases matter only in play: each direction area the pointer is over is reported
        // released, and held slot 0 is cleared whatever was hit.
        if (state == -7) {
            if (inArea(50, 138, 86, 165)) {
                gameView.onKeyReleased(2);
            }
            if (inArea(6, 165, 50, 196)) {
                gameView.onKeyReleased(4);
            }
            if (inArea(86, 165, 133, 198)) {
                gameView.onKeyReleased(6);
            }
            if (inArea(50, 198, 96, 226)) {
                gameView.onKeyReleased(8);
            }
            gameView.keys[0] = -1;
        }
    }

    public final boolean inArea(int x1, int y1, int x2, int y2) {
        // All bounds are strict, so a point on an edge is outside; e.g. x = 42 is not in the area
        // from 0 to 42.
        return pointerX > x1 &&
               pointerX < x2 &&
               pointerY > y1 &&
               pointerY < y2;
    }
}

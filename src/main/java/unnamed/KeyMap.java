/*
 * Turns a device key code into the game's key number, or -1 when the code has no mapping.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

// Device key codes to the game's keys: 2 up, 4 left, 6 right, 8 down, 5 fire, 10/11 soft keys.
public final class KeyMap {
    public static int toGameKey(int keyCode) {
        // Codes 0 to 14 pass through unchanged, and digit keys become 0 to 9, so the 2 key moves
        // up like the up arrow.
        if (keyCode >= 0 && keyCode <= 14) {
            return keyCode;
        }
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return keyCode - Canvas.KEY_NUM0;
        }
        // These negative codes are mapped to the arrows, fire and the two soft keys; star and
        // pound become 12 and 14.
        switch (keyCode) {
        case -1:
            return 2;
        case -2:
            return 8;
        case -3:
            return 4;
        case -4:
            return 6;
        case -5:
            return 5;
        case -6:
            return 10;
        case -7:
            return 11;
        case Canvas.KEY_STAR:
            return 12;
        case Canvas.KEY_POUND:
            return 14;
        default:
            return -1;
        }
    }
}

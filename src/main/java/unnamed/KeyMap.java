package unnamed;

// Device key codes to the game's keys: 2 up, 4 left, 6 right, 8 down, 5 fire, 10/11 soft keys.
public final class KeyMap {
    public static int toGameKey(int keyCode) {
        if (keyCode >= 0 && keyCode <= 14) {
            return keyCode;
        }
        if (keyCode >= 48 && keyCode <= 57) {
            return keyCode - 48;
        }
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
        case 42:
            return 12;
        case 35:
            return 14;
        default:
            return -1;
        }
    }
}

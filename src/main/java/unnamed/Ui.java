/*
 * Holds screen state and colours shared across the game: the mode flag and the redraw flag set by
 * GameView, the palette used for boxes, cursors and highlighted text, and a bar image loaded when
 * the class first loads.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Ui {
    public static int state;
    public static boolean redraw;
    public static Image barImage;
    public static int panelColor = 0xE8D8B0;
    public static int dialogBorderColor = 0x804020;
    public static int highlightColor = 0xA03000;
    public static int rowColor = 0x806040;
    public static int popupColor = 0xF0E0C0;
    public static int popupBorderColor = 0x402010;
    public static int cursorColor = 0xE0A040;

    static {
        try {
            // If the image cannot be read, barImage stays null and the error is only printed.
            barImage = Image.createImage("/menu_3.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    // which 1: the image's first third at leftX, 2: its second third at rightX.
    public static void drawSoftKey(Graphics g, int imageId, int leftX, int rightX, int y, int which) {
        Image image = ImageCache.images[imageId];
        // The image holds three equal parts: with a width of 90, w is 30, and which 2 draws the
        // image at rightX - 30, so the clip shows its second part at rightX.
        int w = image.getWidth() / 3;
        int x = which == 1 ? leftX : rightX;
        g.setClip(x, y, w, image.getHeight());
        g.drawImage(image, x - (which - 1) * w, y, Graphics.TOP | Graphics.LEFT);
    }
}

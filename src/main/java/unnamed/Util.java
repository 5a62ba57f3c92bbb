/*
 * Drawing helpers for nine-cell frames, bordered boxes and a scroll bar, plus big-endian int and
 * short reads from byte arrays. drawFrame and drawScrollBar both leave the clip at 360 by 360 from
 * the origin, whatever it was before.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Util {
    // A frame from a 3x3 image: corners as they are, edges and middle repeated.
    public static void drawFrame(Graphics g, Image image, int x, int y, int w, int h) {
        // A 30 by 30 image gives 10 by 10 cells; pixels past three whole cells are never drawn.
        int cw = image.getWidth() / 3;
        int ch = image.getHeight() / 3;
        for (int row = 0; row < 3; ++row) {
            int top = row == 0 ? y : row == 1 ? y + ch : y + h - ch;
            // The middle band gets what the two corners leave, h - 2 * ch; when that is zero or
            // less the tile loop below draws nothing for it.
            int height = row == 1 ? h - (ch << 1) : ch;
            for (int col = 0; col < 3; ++col) {
                int left = col == 0 ? x : col == 1 ? x + cw : x + w - cw;
                int width = col == 1 ? w - (cw << 1) : cw;
                g.setClip(left, top, width, height);
                for (int ty = top; ty < top + height; ty += ch) {
                    for (int tx = left; tx < left + width; tx += cw) {
                        // Shifting the image back by col * cw and row * ch puts the wanted cell at
                        // the tile; the clip hides the rest and cuts the last tile of a run.
                        g.drawImage(image, tx - col * cw, ty - row * ch, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        g.setClip(0, 0, 360, 360);
    }

    public static void drawBox(Graphics g, int x, int y, int w, int h, int fill, int border) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        g.drawRect(x, y, w - 1, h - 1);
    }

    // The image as the thumb at pos of count along a bar of 136 px; track draws the bar's line too.
    public static void drawScrollBar(Graphics g, int imageId, int x, int y, int pos, int count, boolean track) {
        Image thumb = ImageCache.images[imageId];
        g.setClip(0, 0, 360, 360);
        if (track) {
            g.setColor(Ui.dialogBorderColor);
            g.drawLine(x + (thumb.getWidth() >> 1), y, x + (thumb.getWidth() >> 1), y + 135);
        }
        int travel = 136 - thumb.getHeight();
        // A 16 px thumb has 120 px of travel; pos 2 of count 5 sits 120 * 2 / 4 = 60 px down, and
        // a count of 0 or 1 stays at the top.
        g.drawImage(thumb, x, y + (count > 1 ? travel * pos / (count - 1) : 0), Graphics.TOP | Graphics.LEFT);
    }

    // Big-endian, as DataOutputStream writes.
    public static int readInt(byte[] data, int pos) {
        // Masking with 255 stops negative bytes from spreading sign bits; bytes 0, 0, 1, 2 give
        // 258.
        return (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
    }

    public static short readShort(byte[] data, int pos) {
        return (short) ((data[pos] & 255) << 8 | data[pos + 1] & 255);
    }
}

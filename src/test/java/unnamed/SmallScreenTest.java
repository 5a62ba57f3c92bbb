package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SmallScreenTest {
    @Test
    public void anotherSizeShowsTheNotSupportedText() {
        // 240 by 320 is not a size the game draws on.
        start("240", "320");
        Image frame = Image.createImage(240, 320);
        // The frame is painted into an image so its pixels can be read.
        canvas.paint(frame.getGraphics());
        // White text on black in the middle rows, where the game would draw nothing on this size.
        int[] rgb = new int[240 * 50];
        frame.getRGB(rgb, 0, 240, 0, 130, 240, 50);
        int white = 0;
        for (int pixel : rgb) {
            if ((pixel & 0xFFFFFF) == 0xFFFFFF) {
                ++white;
            }
        }
        // More than 50 white pixels in rows 130 to 179 count as the text shown.
        assertTrue(white > 50);
    }
}

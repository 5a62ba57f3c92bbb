/*
 * Reads /maps.txt once into byte grids, one per block of non-blank lines, each row holding one
 * trimmed line's bytes. GameView indexes the grids by map id, and exit digits name grids by that
 * same position.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

// The maps of /maps.txt, one grid of tile chars each, a blank line between them:
// '#' wall, '.' floor, '@' start, 'a'..'z' chest n (World.entries[n]), '0'..'9' exit to that map.
public final class Maps {
    public static byte[][][] grids;

    public static void load() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            InputStream in = Maps.class.getResourceAsStream("/maps.txt");
            for (int c = in.read(); c != -1; c = in.read()) {
                bytes.write(c);
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // The two added newlines end the last block with a blank line, so it is stored even when
        // the file has no trailing newline.
        String text = new String(bytes.toByteArray()) + "\n\n";
        Vector maps = new Vector();
        Vector rows = new Vector();
        for (int start = 0, end = text.indexOf('\n'); end >= 0; start = end + 1, end = text.indexOf('\n', start)) {
            // Trimming drops spaces and carriage returns, so rows may differ in length; further
            // blank lines add nothing because rows is then empty.
            String line = text.substring(start, end).trim();
            if (line.length() > 0) {
                rows.addElement(line.getBytes());
            } else if (rows.size() > 0) {
                byte[][] grid = new byte[rows.size()][];
                rows.copyInto(grid);
                maps.addElement(grid);
                rows.removeAllElements();
            }
        }
        grids = new byte[maps.size()][][];
        maps.copyInto(grids);
    }

    // The map's index into Texts.mapNames.
    public static byte indexOf(byte[][] map) {
        // Matches by reference, so only an array taken from grids is found; any other gives -1.
        for (byte i = 0; i < grids.length; ++i) {
            if (grids[i] == map) {
                return i;
            }
        }
        return -1;
    }
}

/*
 * Builds a table of text rows for a scrolling list. setup sets the column widths and how many rows
 * fit and empties the list; addRow then cuts each cell to its column width with the shared font.
 * handleKey moves the selection and scrolls top so the selected row stays visible, and drawCell
 * draws one cell clipped to its box.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Rows of text cells with a selected row kept in view.
public final class RecordList {
    public static final class Row {
        public String[] cells;
    }

    /**
     * Static, so every list shares the font set by the latest setup; fit depends on it, so setup
     * must run before addRow.
     */
    private static Font font;
    public Row[] rows = new Row[0];
    public int rowCount;
    public int selected;
    public int top;
    public int visibleRows;
    public int rowWidth;
    public int rowHeight;
    private int[] widths;

    public void setup(int width, int height, Font font, int rowWidth, int rowHeight, int margin, int[] widths) {
        RecordList.font = font;
        this.rowWidth = rowWidth;
        this.rowHeight = rowHeight;
        this.widths = widths;
        // Rows that fit whole: height 200, rowHeight 30 and margin 10 give 5.
        visibleRows = height / (rowHeight + margin);
        rows = new Row[0];
        rowCount = 0;
        selected = 0;
        top = 0;
    }

    // Adds a row of the cells, each cut to its width.
    public void addRow(int id, String[] cells) {
        Row row = new Row();
        row.cells = new String[cells.length];
        for (int i = cells.length - 1; i >= 0; --i) {
            row.cells[i] = fit(cells[i], widths[i]);
        }
        // The array grows by exactly one, copying every row on each add.
        Row[] grown = new Row[rowCount + 1];
        System.arraycopy(rows, 0, grown, 0, rowCount);
        grown[rowCount++] = row;
        rows = grown;
    }

    public void handleKey(int key) {
        if (key == 2 && selected > 0) {
            --selected;
        } else if (key == 8 && selected < rowCount - 1) {
            ++selected;
        }
        // Keeps the selection inside the window: with 5 visible rows and top 0, moving to row 5
        // sets top to 1.
        if (selected < top) {
            top = selected;
        } else if (selected >= top + visibleRows) {
            top = selected - visibleRows + 1;
        }
    }

    // The text cut to the width.
    public static String fit(String text, int width) {
        int end = text.length();
        // Drops the last char until the text fits, giving an empty string when not even one char
        // fits.
        while (end > 0 && font.substringWidth(text, 0, end) > width) {
            --end;
        }
        return text.substring(0, end);
    }

    // The text placed by the anchor inside the box at x, y.
    public static void drawCell(Graphics g, String cell, int x, int y, int w, int h, int anchor, boolean selected) {
        // The clip stays set after the call, so the caller must reset it before drawing elsewhere.
        g.setClip(x, y, w, h);
        if ((anchor & Graphics.RIGHT) != 0) {
            x += w;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x += w >> 1;
        }
        g.drawString(cell, x, y, anchor);
    }
}

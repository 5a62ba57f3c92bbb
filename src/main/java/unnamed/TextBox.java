package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Text wrapped to a width. Markup: %n% new line, %c1% and %c2% highlight colours, %c% back.
// In the wrapped lines the colours stand as the chars 1, 2 and 3.
public final class TextBox {
    private Font font;
    private int width;
    public int viewHeight;
    private int color;
    private String[] lines = new String[0];

    public void setFont(Font font) {
        this.font = font;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.viewHeight = height;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * setFont and setSize must come first, as widths are measured here. Every line begins with a
     * colour char, the first with 3, the base colour.
     */
    public void setText(String text) {
        Vector out = new Vector();
        StringBuffer line = new StringBuffer("\3");
        int lineWidth = 0;
        int i = 0;
        while (i < text.length()) {
            if (text.startsWith("%n%", i)) {
                out.addElement(line.toString());
                // The next line starts in the colour in force where this one ended.
                line = new StringBuffer().append(colorAt(line.toString(), line.length()));
                lineWidth = 0;
                i += 3;
            } else if (text.startsWith("%c1%", i) || text.startsWith("%c2%", i)) {
                // '1' becomes char 1, '2' char 2.
                line.append((char) (text.charAt(i + 2) - '0'));
                i += 4;
            } else if (text.startsWith("%c%", i)) {
                line.append('\3');
                i += 3;
            } else {
                char ch = text.charAt(i++);
                line.append(ch);
                lineWidth += font.charWidth(ch);
                // Colour chars count no width; the line breaks once a visible char pushes it past
                // width.
                if (lineWidth > width) {
                    // Break at the last space, or inside a word that is wider than the line.
                    String s = line.toString();
                    int cut = s.lastIndexOf(' ');
                    // Index 0 holds the colour char, so a space at 1 or none at all would leave
                    // nothing to show; the overflowing char then starts the next line.
                    if (cut <= 1) {
                        cut = s.length() - 1;
                    }
                    out.addElement(s.substring(0, cut));
                    // The carried text keeps the colour in force at the break.
                    char lineColor = colorAt(s, cut);
                    // Spaces at the break are dropped.
                    while (cut < s.length() && s.charAt(cut) == ' ') {
                        ++cut;
                    }
                    String rest = s.substring(cut);
                    line = new StringBuffer().append(lineColor).append(rest);
                    lineWidth = width(rest);
                }
            }
        }
        // The last line is always added, so empty text gives one line holding only the colour
        // char.
        out.addElement(line.toString());
        lines = new String[out.size()];
        out.copyInto(lines);
    }

    // The colour char in force at pos of a wrapped line.
    private static char colorAt(String line, int pos) {
        for (int i = pos - 1; i >= 0; --i) {
            // Chars below 4 are colour chars; with none before pos the base colour 3 applies.
            if (line.charAt(i) < 4) {
                return line.charAt(i);
            }
        }
        return '\3';
    }

    private int width(String line) {
        int w = 0;
        for (int i = line.length() - 1; i >= 0; --i) {
            if (line.charAt(i) >= 4) {
                w += font.charWidth(line.charAt(i));
            }
        }
        return w;
    }

    public int lineCount() {
        return lines.length;
    }

    public int textHeight() {
        return lines.length * font.getHeight();
    }

    // All lines from y.
    public void drawAt(Graphics g, int x, int y) {
        for (int i = 0; i < lines.length; ++i) {
            drawLine(g, lines[i], x, y + i * font.getHeight());
        }
    }

    // The lines from first that fit the height.
    public void drawLines(Graphics g, int x, int y, int first) {
        drawAnchored(g, x, y, Graphics.LEFT | Graphics.TOP, first, false);
    }

    // The lines from first that fit the box at x, y, each placed by the anchor's LEFT, HCENTER or RIGHT;
    // centred puts them in the middle of the height.
    public void drawAnchored(Graphics g, int x, int y, int anchor, int first, boolean centred) {
        // A first past the last line makes count negative and nothing is drawn.
        int count = Math.min(lines.length - first, viewHeight / font.getHeight());
        if (centred) {
            // The shift halves the whole difference: view 360, font 20 and 3 lines move y down by
            // 150.
            y += viewHeight - count * font.getHeight() >> 1;
        }
        for (int i = 0; i < count; ++i) {
            String line = lines[first + i];
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                // Half of what the line, measured without colour chars, leaves of width.
                left += width - width(line) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left += width - width(line);
            }
            drawLine(g, line, left, y + i * font.getHeight());
        }
    }

    private void drawLine(Graphics g, String line, int x, int y) {
        g.setFont(font);
        for (int i = 0; i < line.length(); ++i) {
            char ch = line.charAt(i);
            // Colour chars change the pen and take no room.
            if (ch == 1) {
                g.setColor(Ui.highlightColor);
            } else if (ch == 2) {
                g.setColor(Ui.dialogBorderColor);
            } else if (ch == 3) {
                g.setColor(color);
            } else {
                g.drawChar(ch, x, y, Graphics.LEFT | Graphics.TOP);
                x += font.charWidth(ch);
            }
        }
    }
}

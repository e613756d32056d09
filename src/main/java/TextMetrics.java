import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font: glyph i of chars is widths[i] pixels wide, and the glyphs lie side by side in
 * one image strip. A character that is not in chars, such as the space, advances spaceWidth.
 */
public final class TextMetrics {
    private Image image;
    private String chars;
    private int spaceWidth;
    private int height;
    private int[] widths;
    private int[] offsets;
    private int charGap;
    public int lineHeight;

    public TextMetrics(String imagePath, String chars, int spaceWidth, int height, int[] widths, int charGap, int lineGap) throws IOException {
        image = Image.createImage(imagePath);
        this.chars = chars;
        this.spaceWidth = spaceWidth;
        this.height = height;
        this.widths = widths;
        this.charGap = charGap;
        lineHeight = height + lineGap;
        offsets = new int[widths.length];
        for (int i = 1; i < widths.length; i++) {
            offsets[i] = offsets[i - 1] + widths[i - 1];
        }
    }

    private int charWidth(char c) {
        int i = chars.indexOf(c);
        if (i == -1) {
            return spaceWidth;
        }
        return widths[i];
    }

    private int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += charWidth(s.charAt(i)) + charGap;
        }
        return w;
    }

    /**
     * Draws one line: align 0 starts it at x, 1 centres it on x, 2 ends it at x.
     */
    public final void drawString(Graphics g, String s, int x, int y, int align, boolean flag) {
        if (align == 1) {
            x -= stringWidth(s) / 2;
        } else if (align == 2) {
            x -= stringWidth(s);
        }
        for (int i = 0; i < s.length(); i++) {
            int c = chars.indexOf(s.charAt(i));
            if (c == -1) {
                x += spaceWidth + charGap;
            } else {
                g.drawRegion(image, offsets[c], 0, widths[c], height, 0, x, y, 0);
                x += widths[c] + charGap;
            }
        }
    }

    /**
     * Breaks the text at spaces into lines no wider than width; a longer word stands alone.
     */
    public final String[] splitText(String s, int width) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start < s.length()) {
            int end = s.indexOf(' ', start);
            if (end == -1) {
                end = s.length();
            }
            String word = s.substring(start, end);
            start = end + 1;
            if (line.length() == 0) {
                line = word;
            } else if (stringWidth(line + " " + word) <= width) {
                line = line + " " + word;
            } else {
                lines.addElement(line);
                line = word;
            }
        }
        lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static int count(String[] lines) {
        return lines.length;
    }

    public final void drawWrapped(Graphics g, String s, int x, int y, int width, int align, boolean flag) {
        String[] lines = splitText(s, width);
        for (int i = 0; i < lines.length; i++) {
            drawString(g, lines[i], x, y + i * lineHeight, align, flag);
        }
    }
}

package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import phone.Midlet;

/**
 * A text drawn with the device font: one line, or word-wrapped into lines, optionally framed
 * and scrolled. The character '^' forces a line break; x == -199 centres a line on the screen.
 */
public final class Label {

    /** Step between text lines. */
    public static int lineHeight;
    /** Height of one text row. */
    public static int gap;
    /** Width of about one character. */
    public static int charWidth;
    /** Colour of the text drawn from now on. */
    public static int color = 0xFFFFFF;

    private static Font font;
    private static Font[] fonts = new Font[0];

    static {
        setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }

    public String text;
    /** Width of the widest '^'-separated part, on one line each. */
    public short width;
    /** Widest laid-out line; 0 until laid out. */
    public int textWidth = 0;
    /** Number of laid-out lines. */
    public int height = 0;

    /** The '^'-separated parts of the text, trimmed; set with the text. */
    private String[] parts;
    private String[] lines = null;
    private int layoutWidth = 0;
    private int frameHeight = 0;
    private int visibleLines = 0;
    private int scroll = 0;

    public Label(String text) {
        this.text = text == null ? "" : text;
        measure();
    }

    public Label(short[] chars) {
        char[] buffer = new char[chars.length];
        for (int i = 0; i < chars.length; i++) {
            buffer[i] = (char) chars[i];
        }
        text = new String(buffer);
        measure();
    }

    /**
     * Opens each font file into one of slots slots. A file holds three bytes: the MIDP font
     * face, style and size. Text is drawn with the font loaded last.
     */
    public static void loadFonts(String[] files, int slots) {
        fonts = new Font[slots];
        for (int i = 0; i < files.length && i < slots; i++) {
            fonts[i] = readFont(files[i]);
            if (fonts[i] != null) {
                setFont(fonts[i]);
            }
        }
    }

    /** Loads one more font into the first free slot; false if the file is missing or bad. */
    public static boolean loadFont(String file) {
        for (int i = 0; i < fonts.length; i++) {
            if (fonts[i] == null) {
                if ((fonts[i] = readFont(file)) == null) {
                    return false;
                }
                setFont(fonts[i]);
                return true;
            }
        }
        return false;
    }

    private static Font readFont(String file) {
        InputStream stream = Midlet.openResource("/res/" + file);
        if (stream == null) {
            ImageLoader.log("No font " + file);
            return null;
        }
        try {
            DataInputStream input = new DataInputStream(stream);
            int face = input.readUnsignedByte();
            int style = input.readUnsignedByte();
            int size = input.readUnsignedByte();
            input.close();
            return Font.getFont(face, style, size);
        } catch (Exception e) {
            ImageLoader.log("Bad font " + file + ": " + e);
            return null;
        }
    }

    private static void setFont(Font f) {
        font = f;
        lineHeight = f.getHeight() + 1;
        gap = f.getHeight();
        charWidth = f.charWidth('w');
    }

    /** Draws a plain string and returns the x after it. */
    public static int drawText(Graphics g, String s, int x, int y) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        return x + font.stringWidth(s);
    }

    private static int drawLine(Graphics g, String s, int x, int y) {
        if (x == -199) {
            x = Config.screenWidth - font.stringWidth(s) >> 1;
        }
        return drawText(g, s, x, y);
    }

    private void measure() {
        Vector out = new Vector();
        int start = 0;
        int end;
        do {
            end = text.indexOf('^', start);
            out.addElement(text.substring(start, end < 0 ? text.length() : end).trim());
            start = end + 1;
        } while (end >= 0);
        parts = new String[out.size()];
        out.copyInto(parts);
        width = (short) widest(parts);
    }

    private static int widest(String[] strings) {
        int widest = 0;
        for (int i = 0; i < strings.length; i++) {
            int w = font.stringWidth(strings[i]);
            if (w > widest) {
                widest = w;
            }
        }
        return widest;
    }

    public void append(Label other) {
        text = text + other.text;
        measure();
        lines = null;
        textWidth = 0;
        height = 0;
    }

    /**
     * Word-wraps the text to maxW pixels and returns the number of lines. When maxH > 0 the text
     * is also framed: drawFramed shows maxH / lineHeight lines from the scroll position.
     */
    public int layout(int maxW, int maxH) {
        Vector out = new Vector();
        for (int i = 0; i < parts.length; i++) {
            wrap(parts[i], maxW, out);
        }
        lines = new String[out.size()];
        out.copyInto(lines);
        textWidth = widest(lines);
        height = lines.length;
        layoutWidth = maxW;
        frameHeight = maxH;
        visibleLines = maxH > 0 ? Math.max(1, maxH / lineHeight) : height;
        scroll = 0;
        return height;
    }

    private static void wrap(String para, int maxW, Vector out) {
        int len = para.length();
        if (maxW <= 0 || font.stringWidth(para) <= maxW) {
            out.addElement(para);
            return;
        }
        int start = 0;
        while (start < len) {
            while (start < len && para.charAt(start) == ' ') {
                start++;
            }
            if (start >= len) {
                break;
            }
            int end = start;
            int lastSpace = -1;
            while (end < len && font.substringWidth(para, start, end - start + 1) <= maxW) {
                if (para.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (end < len && para.charAt(end) != ' ') {
                if (lastSpace > start) {
                    end = lastSpace;
                } else if (end == start) {
                    end = start + 1;
                }
            }
            out.addElement(para.substring(start, end).trim());
            start = end;
        }
    }

    /** Draws the text from (x, y), one line per '^' part, and returns the x after it. */
    public int draw(Graphics g, int x, int y) {
        int after = x;
        for (int i = 0; i < parts.length; i++) {
            after = drawLine(g, parts[i], x, y + i * lineHeight);
        }
        return after;
    }

    /** Draws the text wrapped to w pixels, one line per lineHeight from (x, y). */
    public void draw(Graphics g, int x, int y, int w) {
        if (lines == null || w != layoutWidth && w != textWidth) {
            layout(w, frameHeight);
        }
        for (int i = 0; i < lines.length; i++) {
            drawLine(g, lines[i], x, y + i * lineHeight);
        }
    }

    /** Draws the visible lines of a framed layout, with arrows when there is more to scroll. */
    public void drawFramed(Graphics g, int x, int y) {
        if (lines == null) {
            layout(Config.screenWidth - (x << 1), 0);
        }
        for (int i = 0; i < visibleLines && scroll + i < lines.length; i++) {
            drawLine(g, lines[scroll + i], x, y + i * lineHeight);
        }
        int arrowX = Config.screenWidth - 5;
        g.setColor(color);
        if (scroll > 0) {
            g.fillTriangle(arrowX, y, arrowX - 4, y + 5, arrowX + 4, y + 5);
        }
        if (scroll + visibleLines < lines.length) {
            int bottom = y + visibleLines * lineHeight;
            g.fillTriangle(arrowX, bottom, arrowX - 4, bottom - 5, arrowX + 4, bottom - 5);
        }
    }

    /** Scrolls a framed text one line down (true) or up (false). */
    public void setPosition(boolean down) {
        if (lines == null) {
            return;
        }
        if (down) {
            if (scroll + visibleLines < lines.length) {
                scroll++;
            }
        } else if (scroll > 0) {
            scroll--;
        }
    }
}

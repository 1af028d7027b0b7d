/*
 * Turns one fresh keypad press per tick into an edit of text, and draws the field clipped to its
 * box. In text mode, pressing the same key again within a second replaces the last character with
 * the next one in that key's cycle. tapKey, tapIndex and tapTime remember the previous tap for
 * this.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

/**
 * A one-line text field typed with the phone keypad: digits only, or letters by multi-tap.
 */
public final class NameInput {

    /**
     * Cycles indexed by digit; a first press adds the first character, e.g. '2' runs a, b, c, 2,
     * then a again.
     */
    private static final String[] TAPS = {
            " 0", ".,-1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    private static final String STAR_TAPS = "_-*";
    private static final String POUND_TAPS = " #";

    public String text;
    public int width;
    private int maxLength;
    private boolean numeric;
    private int tapKey = 0;
    private int tapIndex = 0;
    private long tapTime = 0L;

    /** maxLength -1 means unlimited. */
    public NameInput(String text, int width, int maxLength, boolean numeric) {
        this.text = text;
        this.width = width;
        this.maxLength = maxLength;
        this.numeric = numeric;
    }

    public void setText(String text) {
        this.text = text;
        tapKey = 0;
    }

    /** Takes a fresh keypad press, if there is one, into the text. */
    public void tick() {
        if (!Keys.anyPressed) {
            return;
        }
        // Keys other than cancel, digits and, in text mode, '*' and '#' return before Keys.reset,
        // so the caller still sees them.
        int key = Keys.lastKey;
        if (key == Config.cancelKey) {
            if (text.length() > 0) {
                text = text.substring(0, text.length() - 1);
            }
            tapKey = 0;
        } else if (key >= '0' && key <= '9' || !numeric && (key == '*' || key == '#')) {
            if (numeric) {
                add((char) key);
            } else {
                String taps = key == '*' ? STAR_TAPS : key == '#' ? POUND_TAPS : TAPS[key - '0'];
                // For example, '2' pressed three times within a second gives "a", "b", "c"; after
                // a pause of over 1000 ms, a new "a" is appended instead.
                if (key == tapKey && Midlet.currentTime - tapTime < 1000L && text.length() > 0) {
                    tapIndex = (tapIndex + 1) % taps.length();
                    text = text.substring(0, text.length() - 1) + taps.charAt(tapIndex);
                } else if (add(taps.charAt(0))) {
                    tapIndex = 0;
                } else {
                    // At maxLength nothing is added, and clearing the key stops the next press
                    // from cycling the last character.
                    key = 0;
                }
                tapKey = key;
                tapTime = Midlet.currentTime;
            }
        } else {
            return;
        }
        Keys.reset();
    }

    private boolean add(char c) {
        if (maxLength >= 0 && text.length() >= maxLength) {
            return false;
        }
        text = text + c;
        return true;
    }

    /** Draws the box width pixels wide at (x, y); a focused box is highlighted with a cursor. */
    public void drawField(Graphics g, int x, int y, boolean focused) {
        int h = Label.lineHeight + 2;
        g.setColor(0x101820);
        g.fillRect(x, y, width, h);
        g.setColor(focused ? 0xFFC040 : 0x808080);
        g.drawRect(x, y, width - 1, h - 1);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x + 1, y + 1, width - 2, h - 2);
        int textWidth = new Label(text).width;
        int textX = x + 2;
        // Wider text is right-aligned so its end and the cursor stay visible; e.g. width 80 and
        // text 90 px wide give textX = x - 14.
        if (textWidth > width - 6) {
            textX = x + width - 4 - textWidth;
        }
        int end = Label.drawText(g, text, textX, y + 1);
        // The cursor shows for 500 ms, then hides for 500 ms.
        if (focused && Midlet.currentTime / 500L % 2L == 0L) {
            g.drawLine(end + 1, y + 2, end + 1, y + h - 3);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}

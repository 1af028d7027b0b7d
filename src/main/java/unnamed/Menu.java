/*
 * Keeps four per-item arrays (labels, enabled flags, option values, option indices) that must stay
 * the same length, which append keeps by copying all four. place turns the screen height into a
 * number of visible rows and a top offset. Focus changes go through setFocus, where scrollToFocus
 * keeps the focused row in view. The setters and place raise a changed flag and isDirty clears it,
 * telling the caller when to repaint. paint and paintItems both draw through drawRows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A vertical list of text items with a focus, disabled items, an optional title and, per item,
 * optional values that cycle when the item is selected. Null items are neither drawn nor focused.
 */
public final class Menu {

    private static final int FOCUS_COLOR = 0x3C64B4;
    private static final int DISABLED_COLOR = 0x808080;
    private static final int REMOTE_COLOR = 0xFFC040;

    /**
     * Indexed by item; a null label takes no row, and a null options entry means the item has no
     * cycling values.
     */
    private Label[] items;
    private boolean[] enabled;
    private Label[][] options;
    private int[] optionIndex;
    private Label title = null;
    private int titleH = 0;

    /**
     * Last placement given to place, reused by append so a grown menu keeps its alignment; -1 and
     * -2 mean centred both ways.
     */
    private int placeX = -1;
    private int placeY = -2;
    /** Top of the menu (the title, if any). */
    public short offsetY = 0;
    public int selectedIndex = 0;
    /**
     * The scroll window counts rows, not items, so with null items an item's row can be lower than
     * its index.
     */
    private int firstRow = 0;
    private int visibleRows = 0;
    private boolean changed = true;

    public Menu(Label[] items) {
        this.items = items;
        enabled = new boolean[items.length];
        for (int i = 0; i < items.length; i++) {
            enabled[i] = true;
        }
        options = new Label[items.length][];
        optionIndex = new int[items.length];
        selectedIndex = 0;
        // When item 0 is null the focus moves to the first focusable item after it; if there is
        // none, selectedIndex stays 0.
        if (!focusable(0)) {
            moveDown();
        }
        place(placeX, placeY);
    }

    private boolean focusable(int i) {
        return i >= 0 && i < items.length && items[i] != null && enabled[i];
    }

    private int rowHeight() {
        return Label.lineHeight + 2;
    }

    private int titleHeight() {
        if (title == null) {
            return 0;
        }
        // For example, a title that wraps to 2 lines with lineHeight 15 and gap 14 takes 2*15+7 =
        // 37 px.
        return title.layout(Config.screenWidth - (Label.charWidth << 1), 0) * Label.lineHeight + (Label.gap >> 1);
    }

    /** Index of the row item i occupies: null items take no row. */
    private int rowOf(int item) {
        int row = 0;
        for (int i = 0; i < item; i++) {
            if (items[i] != null) {
                row++;
            }
        }
        return row;
    }

    /**
     * Places the menu: x == -1 centres the items, otherwise they start at x; y == -2 centres the
     * menu vertically, otherwise y is its top.
     */
    public void place(int x, int y) {
        placeX = x;
        placeY = y;
        int rows = rowOf(items.length);
        int reserved = Label.gap + GameMain.buttonMargin + 2;
        int top = y >= 0 ? y : reserved;
        titleH = titleHeight();
        int space = Config.screenHeight - top - reserved - titleH;
        // At least one row even if none fits, and no more than the non-null items; e.g. space 170
        // with rowHeight 17 gives 10 rows, or 4 rows for 4 items.
        visibleRows = Math.max(1, Math.min(rows, space / rowHeight()));
        if (y >= 0) {
            offsetY = (short) y;
        } else {
            // Centres the title plus the visible rows, because >> binds after the subtraction.
            offsetY = (short) (Config.screenHeight - height() >> 1);
        }
        scrollToFocus();
        changed = true;
    }

    /** Pixel height of the title and the visible rows. */
    public int height() {
        return titleH + visibleRows * rowHeight();
    }

    private void scrollToFocus() {
        int row = rowOf(selectedIndex);
        // Moves the window as little as possible: with 5 visible rows from row 0, focusing row 7
        // sets firstRow to 3.
        if (row < firstRow) {
            firstRow = row;
        } else if (row >= firstRow + visibleRows) {
            firstRow = row - visibleRows + 1;
        }
    }

    public void setFocus(int index) {
        if (focusable(index)) {
            selectedIndex = index;
            scrollToFocus();
            changed = true;
        }
    }

    public void moveUp() {
        move(-1);
    }

    public void moveDown() {
        move(1);
    }

    /** Focuses the nearest focusable item in direction (1 down, -1 up), wrapping around. */
    private void move(int direction) {
        // Checks at most items.length candidates, so the focus stays put if nothing is focusable;
        // adding items.length keeps the index non-negative, e.g. 5 items, focus 0, up gives
        // (0-1+5)%5 = 4.
        for (int step = 1; step <= items.length; step++) {
            int i = (selectedIndex + direction * step + items.length) % items.length;
            if (focusable(i)) {
                setFocus(i);
                return;
            }
        }
    }

    public void setItemEnabled(int index, boolean on) {
        enabled[index] = on;
        // Disabling the focused item hands the focus downwards; enabling an item takes the focus
        // only when the current one cannot hold it.
        if (!on && index == selectedIndex) {
            moveDown();
        } else if (on && !focusable(selectedIndex)) {
            setFocus(index);
        }
        changed = true;
    }

    public void setItem(int index, Label item) {
        items[index] = item;
        changed = true;
    }

    public void append(Label item) {
        int n = items.length;
        Label[] newItems = new Label[n + 1];
        boolean[] newEnabled = new boolean[n + 1];
        Label[][] newOptions = new Label[n + 1][];
        // The new item starts enabled, with no option values and index 0.
        int[] newIndex = new int[n + 1];
        System.arraycopy(items, 0, newItems, 0, n);
        System.arraycopy(enabled, 0, newEnabled, 0, n);
        System.arraycopy(options, 0, newOptions, 0, n);
        System.arraycopy(optionIndex, 0, newIndex, 0, n);
        newItems[n] = item;
        newEnabled[n] = true;
        items = newItems;
        enabled = newEnabled;
        options = newOptions;
        optionIndex = newIndex;
        if (!focusable(selectedIndex)) {
            setFocus(n);
        }
        place(placeX, placeY);
    }

    public void setTitle(Label title) {
        this.title = title;
        // height() changes with the title, but offsetY is only recomputed by the next place call.
        titleH = titleHeight();
        changed = true;
    }

    public void setOptionValues(int item, Label[] values) {
        // isDirty steps the index modulo values.length and drawRows reads values[index], so the
        // array needs at least one entry.
        options[item] = values;
        optionIndex[item] = 0;
        changed = true;
    }

    public void setOptionIndex(int item, int value) {
        if (options[item] != null && value >= 0 && value < options[item].length) {
            optionIndex[item] = value;
            changed = true;
        }
    }

    public int getOptionIndex(int item) {
        return optionIndex[item];
    }

    /**
     * Per-frame tick, called before the select key is read: selecting an item with values moves
     * it to its next value. True when the menu needs repainting.
     */
    public boolean isDirty() {
        if (Keys.selectPressed && focusable(selectedIndex) && options[selectedIndex] != null) {
            optionIndex[selectedIndex] = (optionIndex[selectedIndex] + 1) % options[selectedIndex].length;
            changed = true;
        }
        // Reading the flag clears it, so each change asks for exactly one repaint.
        boolean result = changed;
        changed = false;
        return result;
    }

    public void paint(Graphics g) {
        int y = offsetY;
        if (title != null) {
            title.draw(g, -199, y, Config.screenWidth - (Label.charWidth << 1));
            y += titleH;
        }
        drawRows(g, y, items.length);
    }

    /** Draws the items only; items from localCount on are drawn in the remote colour. */
    public void paintItems(Graphics g, int localCount) {
        drawRows(g, offsetY, localCount);
    }

    private void drawRows(Graphics g, int top, int localCount) {
        int rowH = rowHeight();
        int margin = Label.charWidth << 1;
        for (int i = 0; i < items.length; i++) {
            // Rows are counted past null items, so these leave no gap; rows outside the window are
            // skipped.
            int row = rowOf(i) - firstRow;
            if (items[i] == null || row < 0 || row >= visibleRows) {
                continue;
            }
            int y = top + row * rowH;
            if (i == selectedIndex && focusable(i)) {
                g.setColor(FOCUS_COLOR);
                g.fillRect(margin >> 1, y, Config.screenWidth - margin, rowH);
            }
            // Label.color is shared by all labels, so it is set for each row and reset to white
            // afterwards.
            Label.color = !enabled[i] ? DISABLED_COLOR : i >= localCount ? REMOTE_COLOR : 0xFFFFFF;
            if (options[i] != null) {
                items[i].draw(g, margin, y + 1);
                Label value = options[i][optionIndex[i]];
                value.draw(g, Config.screenWidth - margin - value.width, y + 1);
            } else if (placeX == -1) {
                items[i].draw(g, -199, y + 1);
            } else {
                items[i].draw(g, placeX, y + 1);
            }
            Label.color = 0xFFFFFF;
        }
        int arrowX = Config.screenWidth >> 1;
        g.setColor(0xFFFFFF);
        if (firstRow > 0) {
            g.fillTriangle(arrowX, top - 5, arrowX - 4, top - 1, arrowX + 4, top - 1);
        }
        int bottom = top + visibleRows * rowH;
        if (firstRow + visibleRows < rowOf(items.length)) {
            g.fillTriangle(arrowX, bottom + 5, arrowX - 4, bottom + 1, arrowX + 4, bottom + 1);
        }
    }
}

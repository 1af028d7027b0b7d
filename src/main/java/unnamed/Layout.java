package unnamed;

/**
 * Region and sequence tables of the composite GUI sheets, for Sprite(image, regions, sequences).
 * A region is {x, y, w, h}; a sequence is {{region, dx, dy}..., {anchorX, anchorY}}.
 */
public final class Layout {

    /** gui_menu.png (120x70): 0 side background tile, 1 bottom bar, 2 arrow. */
    public static final short[][] frames = {
            {0, 0, 120, 40},
            {0, 40, 120, 18},
            {0, 58, 8, 12}
    };

    public static final short[][][] regionSizes = {
            {{0, 0, 0}, {0, 0}},
            {{1, 0, 0}, {0, 0}},
            {{2, 0, 0}, {0, 0}}
    };

    /**
     * gui_game.png (183x20): 0 toolbar end cap, 1 toolbar tile, 2 selection box, 3-10 the eight
     * weapon and item icons.
     */
    public static final short[][] iconWidth = {
            {0, 0, 17, 20},
            {17, 0, 20, 20},
            {37, 0, 18, 20},
            {55, 0, 16, 16},
            {71, 0, 16, 16},
            {87, 0, 16, 16},
            {103, 0, 16, 16},
            {119, 0, 16, 16},
            {135, 0, 16, 16},
            {151, 0, 16, 16},
            {167, 0, 16, 16}
    };

    /** Toolbar pieces are anchored top-left, the selection box 2 px further left, icons centred. */
    public static final short[][][] iconHeight = {
            {{0, 0, 0}, {0, 0}},
            {{1, 0, 0}, {0, 0}},
            {{2, 0, 0}, {2, 0}},
            {{3, 0, 0}, {8, 8}},
            {{4, 0, 0}, {8, 8}},
            {{5, 0, 0}, {8, 8}},
            {{6, 0, 0}, {8, 8}},
            {{7, 0, 0}, {8, 8}},
            {{8, 0, 0}, {8, 8}},
            {{9, 0, 0}, {8, 8}},
            {{10, 0, 0}, {8, 8}}
    };
}

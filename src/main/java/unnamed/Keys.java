/*
 * Turns the canvas's key presses and releases into flags that the game reads each frame. The
 * screen passes each key code with its game action (0 when the code has none) to keyPressed and
 * keyReleased. The game loop calls frameDone after each update. The methods are synchronized, and
 * the fresh and lateRelease masks carry a tap on a direction over to the next frame. reset clears
 * everything.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Key state shared by all screens: edge flags that stay set until the game consumes them, and
 * held direction flags that are set on press and cleared on release.
 */
public final class Keys {

    public static boolean selectPressed = false;
    public static boolean backPressed = false;
    public static boolean firePressed = false;
    public static boolean anyPressed = false;
    public static boolean leftSoftPressed = false;
    public static boolean upPressed = false;
    public static boolean downPressed = false;
    public static boolean left = false;
    public static boolean right = false;
    public static boolean actionKey = false;
    public static boolean altKey = false;
    public static int lastKey = 0;

    /**
     * Bit flags, so several directions can share one mask.
     */
    private static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8;
    // Directions pressed since the last frame, and those released before a frame could see them.
    private static int fresh = 0;
    private static int lateRelease = 0;

    public static synchronized void reset() {
        selectPressed = false;
        backPressed = false;
        firePressed = false;
        anyPressed = false;
        leftSoftPressed = false;
        upPressed = false;
        downPressed = false;
        left = false;
        right = false;
        actionKey = false;
        altKey = false;
        lastKey = 0;
        fresh = 0;
        lateRelease = 0;
    }

    public static synchronized void keyPressed(int code, int action) {
        lastKey = code;
        anyPressed = true;
        // Order matters: with showMarkers on, '*' and '#' are caught here as soft keys, so the
        // plain '*' and '#' branches below only see them when it is off.
        if (code == -6 || code == -21 || code == 21 || code == Canvas.KEY_STAR && Config.showMarkers) {
            selectPressed = true;
            leftSoftPressed = true;
        } else if (code == -7 || code == -22 || code == 22 || code == Canvas.KEY_POUND && Config.showMarkers) {
            backPressed = true;
        } else if (code == Canvas.KEY_STAR) {
            actionKey = true;
        } else if (code == Canvas.KEY_POUND) {
            altKey = true;
        } else if (code == Canvas.KEY_NUM5) {
            selectPressed = true;
        } else if (code == -5 || action == Canvas.FIRE && code < 0) {
            selectPressed = true;
            firePressed = true;
        } else {
            int direction = direction(code, action);
            fresh |= direction;
            // A new press cancels a pending release, so press, release, press within one frame
            // leaves the direction held.
            lateRelease &= ~direction;
            setHeld(direction, true);
        }
    }

    public static synchronized void keyReleased(int code, int action) {
        int direction = direction(code, action);
        // Example: UP pressed and released before an update leaves fresh at 1, so lateRelease
        // becomes 1 and upPressed stays true until frameDone. Keys with no direction give 0 and
        // change nothing.
        if ((fresh & direction) != 0) {
            lateRelease |= direction;
        } else {
            setHeld(direction, false);
        }
    }

    /** Called by the loop after each update, so a short press is seen by at least one frame. */
    public static synchronized void frameDone() {
        // Releases held over from this frame take effect now; clearing fresh lets the next release
        // act at once.
        setHeld(lateRelease, false);
        lateRelease = 0;
        fresh = 0;
    }

    private static int direction(int code, int action) {
        if (code == Canvas.KEY_NUM2 || action == Canvas.UP) {
            return UP;
        }
        if (code == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
            return DOWN;
        }
        if (code == Canvas.KEY_NUM4 || action == Canvas.LEFT) {
            return LEFT;
        }
        if (code == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {
            return RIGHT;
        }
        return 0;
    }

    private static void setHeld(int direction, boolean down) {
        if ((direction & UP) != 0) {
            upPressed = down;
        }
        if ((direction & DOWN) != 0) {
            downPressed = down;
        }
        if ((direction & LEFT) != 0) {
            left = down;
        }
        if ((direction & RIGHT) != 0) {
            right = down;
        }
    }
}

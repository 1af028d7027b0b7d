package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one region of an image with a MIDP transform, skipping what lies outside the image.
 */
public final class Drawer {

    public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h,
                                  int transform, int x, int y) {
        if (image == null) {
            return;
        }
        if (sx < 0) {
            w += sx;
            sx = 0;
        }
        if (sy < 0) {
            h += sy;
            sy = 0;
        }
        w = Math.min(w, image.getWidth() - sx);
        h = Math.min(h, image.getHeight() - sy);
        if (w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(image, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}

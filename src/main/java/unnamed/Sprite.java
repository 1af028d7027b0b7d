/*
 * Draws one animated frame of an image in one of three layouts. With sequences set, each frame is
 * a list of parts that point into regions with an offset, plus a last entry holding the anchor.
 * With frameRects set, each frame is a single [x, y, w, h] rectangle; otherwise the image is a
 * grid of equal frameWidth by frameHeight cells. frameOrder maps the play position frameIndex to a
 * frame number; nextFrame and setFrame move that position and refresh the anchor in sequence mode,
 * and paint draws the current frame through Drawer.drawRegion at the position offset by the
 * anchor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    public Image image = null;

    public short  frameWidth,
                  frameHeight;

    /**
     * Set from outside; when present and sequences is null, paint draws entry [x, y, w, h] for
     * each frame instead of using the grid.
     */
    public short[][]    frameRects = null;
    public short[][]       regions = null;
    /**
     * Per frame: a list of [regionIndex, offsetX, offsetY] parts followed by one [anchorX,
     * anchorY] entry.
     */
    public short[][][]   sequences = null;

    private byte  frameCount;
    public byte   frameIndex;
    public byte[] frameOrder = null;
    private short anchorX, anchorY;

    public short x, y;

    public byte transform = 0;

    /**
     * Both public constructors call this first, so a new sprite starts untransformed at the origin
     * with a zero anchor.
     */
    private void reset() {
        frameWidth  = 0;
        frameHeight = 0;
        frameCount  = 0;
        anchorX     = 0;
        anchorY     = 0;
        x           = 0;
        y           = 0;
        frameIndex  = 0;
        transform   = 0;
    }

    private Sprite() {}

    public Sprite(Image image,
                  short frameWidth,
                  short frameHeight) {
        reset();
        this.image       = image;
        this.frameWidth  = frameWidth;
        this.frameHeight = frameHeight;
        // Cells per row times rows: a 64 by 32 image of 16 by 16 frames gives 4 * 2 = 8 frames.
        // The product is cast to byte.
        frameCount       = (byte)((image.getWidth()  / frameWidth) *
                                  (image.getHeight() / frameHeight));

        setFrameOrder(null);
    }

    public Sprite(Image image, short[][] regions, short[][][] sequences) {
        reset();
        this.image         = image;
        this.regions       = regions;
        this.sequences     = sequences;
        // One frame per sequence. sequences must be assigned before setFrameOrder runs, so that it
        // can read the first frame's anchor.
        this.frameCount    = (byte)sequences.length;

        byte[] frameOrder = new byte[frameCount];
        byte i = frameCount;
        while(--i >= 0)
            frameOrder[i] = i;
        setFrameOrder(frameOrder);
    }

    public final void setAnchor(short anchorX, short anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    public final void setPosition(short x, short y) {
        this.x = x;
        this.y = y;
    }

    /**
     * A null order plays frames 0 to frameCount - 1 in turn. A given array is kept by reference,
     * and playback restarts at position 0.
     */
    public final void setFrameOrder(byte[] frameOrder) {
        if(frameOrder == null) {
            byte[] order = new byte[frameCount];
            byte i  = frameCount;
            while(--i >= 0)
                order[i] = i;
            this.frameOrder = order;
        } else {
            this.frameOrder = frameOrder;
        }
        this.frameIndex = 0;
        if(sequences != null) {
            // the last entry of a sequence holds its anchor
            setAnchor(sequences[this.frameOrder[frameIndex]]
                               [(sequences[this.frameOrder[frameIndex]]).length - 1]
                               [0],
                      sequences[this.frameOrder[frameIndex]]
                               [(sequences[this.frameOrder[frameIndex]]).length - 1]
                               [1]);
        }
    }

    /**
     * Returns true on the step that wraps from the last position back to 0, so callers can detect
     * a finished cycle.
     */
    public final boolean nextFrame() {
        boolean cycled = false;

        frameIndex++;
        if (frameIndex >= frameOrder.length) {
            frameIndex = 0;
            cycled = true;
        }

        if(sequences != null) {
            setAnchor(sequences[frameOrder[frameIndex]]
                               [(sequences[frameOrder[frameIndex]]).length - 1]
                               [0],
                      sequences[frameOrder[frameIndex]]
                               [(sequences[frameOrder[frameIndex]]).length - 1]
                               [1]);
        }

        return cycled;
    }

    /**
     * frame is a position in frameOrder, not a frame number; in sequence mode the anchor follows
     * the frame found at that position.
     */
    public final void setFrame(int frame) {

        this.frameIndex = (byte)frame;
        if(sequences != null) {
            setAnchor(sequences[frameOrder[frame]]
                               [(sequences[frameOrder[frame]]).length - 1]
                               [0],
                      sequences[frameOrder[frame]]
                               [(sequences[frameOrder[frame]]).length - 1]
                               [1]);
        }
    }

    public final void paint(Graphics g) {
        short[][] sprite;
        if(sequences != null) {
            short anchorXMin   = (short)(this.x - anchorX),
                  anchorYMin   = (short)(this.y - anchorY),
                  anchorXMax   = (short)(this.x + anchorX),
                  anchorYMax   = (short)(this.y + anchorY);
            // The last entry of each sequence is the anchor, so the loop stops one entry short of
            // it.
            for(int i = 0, s = (sprite = sequences[frameOrder[frameIndex]]).length - 1;
                i < s;
                i++) {
                short[] reg = regions[sprite[i][0]];
                switch (transform) {
                    case 0:
                        Drawer.drawRegion(g, image,
                                        reg[0],
                                        reg[1],
                                        reg[2],
                                        reg[3],
                                        transform,
                                        anchorXMin + sprite[i][1],
                                        anchorYMin + sprite[i][2]);
                    break;
                // Transform 1 reflects each part vertically about the anchor. With y 50 and
                // anchorY 10, a part at offset 2 with height 8 lands at 60 - 10 = 50 rather than
                // the unmirrored 42.
                case 1:
                   Drawer.drawRegion(g, image,
                                        reg[0],
                                        reg[1],
                                        reg[2],
                                        reg[3],
                                        transform,
                                        anchorXMin + sprite[i][1],
                                        anchorYMax - (sprite[i][2] + reg[3]));
                break;
                // Transform 2 does the same horizontally, measuring from anchorXMax back by the
                // offset plus the region width.
                case 2:
                   Drawer.drawRegion(g, image,
                                        reg[0],
                                        reg[1],
                                        reg[2],
                                        reg[3],
                                        transform,
                                        anchorXMax - (sprite[i][1] + reg[2]),
                                        anchorYMin + sprite[i][2]);
                break;
                // Any other transform draws nothing in this mode and only logs.
                default:
                    Debug.log("Sprite: Not supported trans = " + transform);
                break;
            }
            }
        } else {
            if(frameRects != null) {
                short[] frame;
                frame = frameRects[frameOrder[frameIndex]];

                switch (transform) {
                    // The anchor is measured from the frame's bottom edge, which stays at y +
                    // anchorY.
                    case 1:
                        Drawer.drawRegion(g, image,
                                      frame[0],
                                      frame[1],
                                      frame[2],
                                      frame[3],
                                      transform,
                                      this.x - anchorX,
                                      this.y + anchorY - frame[3]);
                    break;
                    // Here the frame's right edge stays at x + anchorX.
                    case 2:
                        Drawer.drawRegion(g, image,
                                      frame[0],
                                      frame[1],
                                      frame[2],
                                      frame[3],
                                      transform,
                                      this.x + anchorX - frame[2],
                                      this.y - anchorY);
                    break;
                    // The axes swap for transform 7: anchorY offsets x, and the frame width
                    // frame[2] serves as the vertical extent.
                    case 7:
                        Drawer.drawRegion(g, image,
                                      frame[0],
                                      frame[1],
                                      frame[2],
                                      frame[3],
                                      transform,
                                      this.x - anchorY,
                                      this.y + anchorX - frame[2]);
                    break;
                    default:
                        Drawer.drawRegion(g, image,
                                      frame[0],
                                      frame[1],
                                      frame[2],
                                      frame[3],
                                      transform,
                                      this.x - anchorX,
                                      this.y - anchorY);
                    break;
                }
            } else {
	            // Grid mode: frames run left to right across rows. With an image 64 wide and
	            // frameWidth 16, frame 5 gives pos 80, which wraps to x 16 on row 80 / 64 = 1, at
	            // y frameHeight.
	            short pos = (short)(frameOrder[frameIndex] * frameWidth);
	            short bufferWidth = (short)image.getWidth();
	            if(pos < bufferWidth)
	                Drawer.drawRegion(g, image,
	                                  pos,
	                                  0,
	                                  frameWidth,
	                                  frameHeight,
	                                  transform,
	                                  this.x - anchorX,
	                                  this.y - anchorY);
	            else
	                Drawer.drawRegion(g, image,
	                                  pos % bufferWidth,
	                                  pos / bufferWidth * frameHeight,
	                                  frameWidth,
	                                  frameHeight,
	                                  transform,
	                                  this.x - anchorX,
	                                  this.y - anchorY);
            }
        }
    }
}

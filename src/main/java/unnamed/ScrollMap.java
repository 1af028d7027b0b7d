/*
 * Scrolls a tile map through a view. It keeps an off-screen buffer one tile larger than the view
 * on every side and treats that buffer as wrapping: as the view moves, the buffer's drawing origin
 * shifts, and only the map column or row that comes into view is painted into the slot that just
 * left it. loadMap fills the static tiles array, centres the start position and calls redrawBuffer
 * to paint the whole buffer. Each move goes from scrollBy to applyScroll, which splits it into
 * whole-tile and leftover-pixel steps for stepTiles, and paint then draws the buffer in up to four
 * clipped pieces so the wrapped parts line up. The buffer, its Graphics, tileImage and tiles are
 * static and shared by every instance, and the buffer is made only when none exists yet; with
 * directScroll set, the buffer is bypassed, positions are only clamped and tileImage is drawn
 * whole.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import phone.Midlet;

public final class ScrollMap
{
	/**
	 * When true, redrawBuffer returns at once, applyScroll only clamps scrollX/scrollY through
	 * setPosition, and paint draws tileImage itself shifted by the scroll position.
	 */
	public static boolean directScroll = false;
	public static Image tileImage = null;
	private static Image scrollBuffer = null;
	private static Graphics bufferGraphics = null;
	private int tileSize;
	/**
	 * Indexed [layer][row][col]; each entry is a tile number read from one byte, so 0..255,
	 * counting left to right, then top to bottom, across the tile sheet. Only layers 0 and 1 are
	 * drawn, layer 1 over layer 0.
	 */
	public static short tiles[][][] = null;
	private int mapRows;
	private int mapCols;
	private int screenWidth;
	private int screenHeight;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Position at which paint draws the main piece of the buffer; it starts at limitX/limitY and
	 * moves with every step.
	 */
	private int bufX;
	private int bufY;
	/**
	 * Position at which paint draws the buffer a second time to show its wrapped-around part.
	 */
	private int wrapX;
	private int wrapY;
	private int limitX;
	private int limitY;
	private int bufferWidth;
	private int bufferHeight;
	private int visibleRows;
	private int visibleCols;
	private int sheetCols;
	/**
	 * Map column and row of the first visible tile; anchorRow/anchorCol record where a full strip
	 * redraw last started.
	 */
	private int tileRow;
	private int tileCol;
	private int anchorRow;
	private int anchorCol;
	private boolean atLeftEdge;
	private boolean atRightEdge;
	private boolean atTopEdge;
	private boolean atBottomEdge;
	/**
	 * offsetX is how many view pixels come from the wrapped part of the buffer. If extraX is 0,
	 * that strip sits at the left of the view; if extraX > 0, it starts at x = extraX, which the
	 * code sets to viewWidth - offsetX.
	 */
	private int extraX;
	private int offsetX;
	private int extraY;
	private int offsetY;
	/**
	 * Pixel size of the step stepTiles is about to take: tileSize for a whole tile, or the
	 * leftover pixels of a move.
	 */
	private int stepX;
	private int stepY;
	/**
	 * Pixels moved since the last tile boundary; when it passes plus or minus tileSize, a new map
	 * column or row is due.
	 */
	private int pixelX;
	private int pixelY;
	private boolean redrawColumns;
	private boolean redrawRows;
	/**
	 * Tile counts of the three bands the wrapped buffer is split into across x (leftSpan,
	 * leftSpanLen, rightSpan) and across y (topSpan, bottomSpan, rightSpanLen); strip redraws in
	 * stepTiles draw one piece per band.
	 */
	private int leftSpan;
	private int rightSpan;
	private int leftSpanLen;
	private int rightSpanLen;
	private int topSpan;
	private int bottomSpan;
	/**
	 * Pixels by which the rounded-up view overhangs the size asked for; fineX/fineY may shift the
	 * image by up to this much at the right and bottom edges.
	 */
	private int remainderX;
	private int remainderY;
	public int scrollX;

	public int scrollY;

	private int mapPixelWidth;

	private int mapPixelHeight;

	/**
	 * Sub-view nudge applied by paint through translate; applyScroll moves it between 0 and
	 * -remainderX at the far edges.
	 */
	public int fineX;

	public int fineY;

	public ScrollMap(int tileSize, int screenWidth, int screenHeight, int viewWidth, int viewHeight)
	{
		this.tileSize = tileSize;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;

		// Rounds the view up to whole tiles. With tileSize 16 and viewHeight 200: 12 rows leave 8
		// pixels, so visibleRows becomes 13, remainderY becomes 208 - 200 = 8 and viewHeight grows
		// to 208.
		visibleCols = this.viewWidth / tileSize;
		visibleRows = this.viewHeight / tileSize;
		remainderY = this.viewHeight - visibleRows * tileSize;

		if (remainderY > 0)
		{
			visibleRows = visibleRows + 1;
			remainderY = visibleRows * tileSize - this.viewHeight;
			this.viewHeight += remainderY;
		}

		remainderX = this.viewWidth - visibleCols * tileSize;

		if (remainderX > 0)
		{
			visibleCols = visibleCols + 1;

			remainderX = visibleCols * tileSize - this.viewWidth;
			this.viewWidth += remainderX;
		}

		limitX = this.screenWidth - tileSize;
		limitY = this.screenHeight - tileSize;
		// The buffer holds one extra tile on each side: a 176-pixel view with 16-pixel tiles gives
		// a 208-pixel-wide buffer.
		int tileBorderSize = tileSize << 1;
		bufferWidth = this.viewWidth + tileBorderSize;
		bufferHeight = this.viewHeight + tileBorderSize;

		// The buffer is static, so only the first instance made while none exists sets its size;
		// if creation throws, the failure is logged and scrollBuffer stays null.
		if (scrollBuffer == null)
		{
			try
			{
				scrollBuffer = Image.createImage(bufferWidth, bufferHeight);
				ImageLoader.register(scrollBuffer);
				bufferGraphics = scrollBuffer.getGraphics();
				// Clipping to the whole buffer lets the per-tile clip calls below start from a
				// known state.
				bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
			}
			catch (Exception ex)
			{
				ImageLoader.log("Scroll buf: can't create");
			}
		}
	}

	public final void loadMap(String mapPath, Image tiles, int mapCols, int mapRows, int layerCount)
	{
		InputStream inputStream = null;

		try
		{
			ScrollMap.tileImage = tiles;
			// Tile number t sits at sheet column t % sheetCols and row t / sheetCols; with
			// sheetCols 8, tile 19 is at column 3, row 2.
			sheetCols = tiles.getWidth() / tileSize;
			this.mapRows = mapRows;
			this.mapCols = mapCols;
			ScrollMap.tiles = new short[layerCount][mapRows][mapCols];
			// Subtraction binds before the shift, so this halves the spare rows to centre the
			// view: 40 map rows and 13 visible rows give (40 - 13) >> 1 = 13.
			anchorRow = tileRow = this.mapRows - visibleRows >> 1;
			anchorCol = tileCol = this.mapCols - visibleCols >> 1;

			scrollX = tileCol * tileSize;
			scrollY = tileRow * tileSize;
			mapPixelWidth = this.mapCols * tileSize;
			mapPixelHeight = this.mapRows * tileSize;
			// The bundled resource is tried first; the record store named by mapPath is read only
			// when the resource is missing and that store exists.
			if ((inputStream = Midlet.openResource("/res/" + mapPath)) == null && GameMain.recordExists(mapPath))
			{
				DataInputStream dataStream = null;
				try
				{
					// Map data is taken from record 1 only; if any record store call throws,
					// dataStream stays null and so does inputStream.
					RecordStore recordStore = RecordStore.openRecordStore(mapPath, false);
					byte[] data = recordStore.getRecord(1);
					recordStore.closeRecordStore();
					ByteArrayInputStream bis = new ByteArrayInputStream(data);
					dataStream = new DataInputStream(bis);
				}
				catch (RecordStoreFullException rfe)
				{
				}
				catch (RecordStoreNotFoundException nfe)
				{
				}
				catch (RecordStoreNotOpenException nfe)
				{
				}
				catch (InvalidRecordIDException ex)
				{
				}
				catch (RecordStoreException ex)
				{
				}
				inputStream = dataStream;
			}

			// The stream holds one byte per tile, all rows of layer 0 first, each row left to
			// right, then the next layer. If no stream was opened, the first read throws, the
			// catch below ends the load and redrawBuffer is not called.
			for (int layer = 0; layer < layerCount; layer++)
			{
				for (int row = 0; row < mapRows; row++)
				{
					for (int col = 0; col < mapCols; col++)
					{
						ScrollMap.tiles[layer][row][col] = (short) (inputStream.read() & 0xff);
					}
				}
			}
			// Paints the whole buffer from the centred start position now that tiles is filled.
			redrawBuffer();
		}
		catch (Exception ex)
		{
		}
		finally
		{
			try
			{
				if (inputStream != null)
				{
					inputStream.close();

					inputStream = null;
					// The stream is closed and dropped before asking for garbage collection.
					System.gc();
				}
			}
			catch (Exception ignored)
			{
			}
		}

	}

	public final void redrawBuffer()
	{
		// Rebuilds the buffer from scratch at tileCol/tileRow: all wrap state goes back to its
		// unshifted layout, the view's tiles are drawn one tile in from the top-left, and the
		// neighbouring rows and columns are stored at the opposite buffer edges.
		if (directScroll) return;
		int rightCol;
		int leftCol;
		int downRow;
		int upRow;
		redrawColumns = redrawRows = false;
		pixelY = 0;
		pixelX = 0;
		stepY = 1;
		stepX = 1;
		offsetY = extraY = 0;
		offsetX = extraX = 0;
		atBottomEdge = atTopEdge = atRightEdge = atLeftEdge = false;
		fineY = fineX = 0;
		anchorCol = tileCol;
		anchorRow = tileRow;
		bufX = limitX;
		bufY = limitY;
		wrapY = wrapX = 0;
		rightSpan = 1;
		leftSpanLen = visibleCols;
		rightSpanLen = 1;
		bottomSpan = visibleRows;

		// At map row 0 there is no row above to store, so topSpan is 0 and the upper strip is
		// skipped, which also keeps upRow from indexing row -1.
		if (tileRow == 0)
		{
			atTopEdge = true;
			topSpan = 0;
		}
		else topSpan = 1;

		if (tileCol == 0)
		{
			atLeftEdge = true;
			leftSpan = 0;
		}
		else leftSpan = 1;

		// Draws the visible rows from the bottom up, each starting at x = tileSize; the last call
		// puts tileRow at y = tileSize.
		int tileRow = this.tileRow + visibleRows - 1;
		for (int dy = viewHeight; dy > 0; dy -= tileSize)
		{
			drawColumn(tileCol, tileRow--, tileSize, dy, visibleCols);
		}

		int sampleX = bufferWidth - tileSize;
		int sampleY = bufferHeight - tileSize;
		rightCol = tileCol + visibleCols;
		leftCol = tileCol - 1;
		downRow = this.tileRow + visibleRows;
		upRow = this.tileRow - 1;
		// The row above the view goes in the bottom strip of the buffer, and its corner tiles go
		// in the bottom corners: the right-hand neighbour at x 0, the left-hand one at sampleX.
		if (!atTopEdge)
		{
			drawColumn(tileCol, upRow, tileSize, sampleY, visibleCols);

			for (int layer = 0; layer < 2; layer++)
			{
				int tile = tiles[layer][upRow][rightCol];
				bufferGraphics.setClip(0, sampleY, tileSize, tileSize);
				bufferGraphics.clipRect(0, sampleY, tileSize, tileSize);
				bufferGraphics.drawImage(tileImage, -((tile % sheetCols) * tileSize), sampleY
						- ((tile / sheetCols) * tileSize), 0);
			}

			if (!atLeftEdge)
			{
				for (int layer = 0; layer < 2; layer++)
				{
					int tile = tiles[layer][upRow][leftCol];
					bufferGraphics.setClip(sampleX, sampleY, tileSize, tileSize);
					bufferGraphics.clipRect(sampleX, sampleY, tileSize, tileSize);
					bufferGraphics.drawImage(tileImage, sampleX - ((tile % sheetCols) * tileSize), sampleY
							- ((tile / sheetCols) * tileSize), 0);
				}
			}
		}

		// The column left of the view goes in the right strip (x = sampleX), and the row below
		// plus its left corner go in the top strip at y 0.
		if (!atLeftEdge)
		{
			drawRow(this.tileRow, leftCol, sampleX, tileSize, visibleRows);

			for (int layer = 0; layer < 2; layer++)
			{
				int tile = tiles[layer][downRow][leftCol];
				bufferGraphics.setClip(sampleX, 0, tileSize, tileSize);
				bufferGraphics.clipRect(sampleX, 0, tileSize, tileSize);
				bufferGraphics.drawImage(tileImage, sampleX - ((tile % sheetCols) * tileSize), -((tile / sheetCols) * tileSize), 0);
			}
		}

		// The row below and the column to the right are always drawn, into the top strip and the
		// left strip, with their shared corner at (0, 0).
		drawColumn(tileCol, downRow, tileSize, 0, visibleCols);
		drawRow(this.tileRow, rightCol, 0, tileSize, visibleRows);

		for (int layer = 0; layer < 2; layer++)
		{
			int tile = tiles[layer][downRow][rightCol];
			bufferGraphics.setClip(0, 0, tileSize, tileSize);
			bufferGraphics.clipRect(0, 0, tileSize, tileSize);
			bufferGraphics.drawImage(tileImage, -((tile % sheetCols) * tileSize), -((tile / sheetCols) * tileSize), 0);
		}

		// The buffer now matches the whole-tile position, so the old pixel offset within the tile
		// is replayed as a scroll; scrollBy caps each axis at one tile.
		int saveX = scrollX;
		int saveY = scrollY;
		scrollX = tileCol * tileSize;
		scrollY = this.tileRow * tileSize;
		scrollBy(saveX - tileCol * tileSize, saveY - this.tileRow * tileSize);
	}

	private void setPosition(int x, int y)
	{
		// Direct mode clamps each axis to 0..mapPixelWidth - viewWidth (or height) and stores the
		// result, with no buffer work.
		if (directScroll)
		{

			if (x < 0) x = 0;
			else if (x > mapPixelWidth - viewWidth)
			{
				x = mapPixelWidth - viewWidth;
			}

			if (y < 0) y = 0;
			else if (y > mapPixelHeight - viewHeight)
			{

				y = mapPixelHeight - viewHeight;
			}

			scrollX = x;
			scrollY = y;
			return;
		}

		// Clamps to the tile range, sets the first visible tile from the pixel position, and lets
		// redrawBuffer replay the rest as a pixel scroll; with tileSize 16, x = 100 gives tileCol
		// 6 and a 4-pixel replay.
		if (x < 0) x = 0;
		else
		{
			int maxX = (mapCols - visibleCols) * tileSize;
			if (x > maxX) x = maxX - 1;
		}

		if (y < 0) y = 0;
		else
		{
			int maxY = (mapRows - visibleRows) * tileSize;
			if (y > maxY) y = maxY - 1;
		}

		tileCol = x / tileSize;
		anchorCol = tileCol;
		tileRow = y / tileSize;
		anchorRow = tileRow;
		scrollX = x + fineX;
		scrollY = y + fineY;
		redrawBuffer();
	}

	/**
	 * Draws length tiles of one map row, moving right one map column and one tileSize in x per
	 * tile. The sheet is drawn shifted so the wanted tile lands in the clipped cell; without the
	 * clip, the whole sheet would cover the buffer.
	 */
	private void drawColumn(int col, int row, int x, int y, int length)
	{
		length--;

		for (; length >= 0; length--)
		{
			int tileA = tiles[0][row][col];
			int tileB = tiles[1][row][col];
			col++;
			bufferGraphics.setClip(x, y, tileSize, tileSize);
			bufferGraphics.clipRect(x, y, tileSize, tileSize);
			bufferGraphics.drawImage(tileImage, x - ((tileA % sheetCols) * tileSize), y - ((tileA / sheetCols) * tileSize), 0);
			bufferGraphics.drawImage(tileImage, x - ((tileB % sheetCols) * tileSize), y - ((tileB / sheetCols) * tileSize), 0);
			x += tileSize;
		}
	}

	/**
	 * Same as drawColumn, but walks down the map one row and one tileSize in y per tile, keeping
	 * the map column fixed.
	 */
	private void drawRow(int row, int col, int x, int y, int length)
	{
		length--;

		for (; length >= 0; length--)
		{
			int tileA = tiles[0][row][col];
			int tileB = tiles[1][row][col];
			row++;
			bufferGraphics.setClip(x, y, tileSize, tileSize);
			bufferGraphics.clipRect(x, y, tileSize, tileSize);
			bufferGraphics.drawImage(tileImage, x - ((tileA % sheetCols) * tileSize), y - ((tileA / sheetCols) * tileSize), 0);
			bufferGraphics.drawImage(tileImage, x - ((tileB % sheetCols) * tileSize), y - ((tileB / sheetCols) * tileSize), 0);
			y += tileSize;
		}
	}

	public final void scrollBy(int xAmount, int yAmount)
	{
		// Only positive amounts are capped at one tile; scrollBy(40, -40) with tileSize 16 passes
		// (16, -40) to applyScroll.
		if (xAmount > tileSize) xAmount = tileSize;
		if (yAmount > tileSize) yAmount = tileSize;
		applyScroll(xAmount, yAmount);
	}

	/**
	 * Each axis is handled on its own, x first. A move becomes a direction bit plus a count of
	 * whole tiles and leftover pixels, which are fed to stepTiles one step at a time.
	 */
	private void applyScroll(int offsetX, int offsetY)
	{
		if (directScroll)
		{
			setPosition(scrollX + offsetX, scrollY + offsetY);
			return;
		}
		if (offsetX != 0)
		{
			int numTiles = 0, numPixel = 0;
			int dir = 0;
			if (offsetX > 0)
			{

				// At the right edge no more tiles come in, so the move is spent on fineX instead,
				// down to -remainderX: with remainderX 8, moves of 5 and then 5 give fineX -5 and
				// then -10, which is clamped to -8.
				if (atRightEdge)
				{
					if (remainderX > 0 && -fineX < remainderX) if (-(fineX -= offsetX) > remainderX) fineX = -remainderX;
				}
				else
				{
					dir |= 8;
					numTiles = offsetX / tileSize;
					numPixel = offsetX - numTiles * tileSize;
					scrollX += offsetX;
					if (scrollX + viewWidth > mapPixelWidth) scrollX = mapPixelWidth - viewWidth;
				}
			}
			else if (offsetX < 0 && !atLeftEdge)
			{
				// Moving back left first gives back the edge nudge: fineX -8 and offsetX -12
				// become offsetX -4 with fineX 0.
				if (fineX != 0) if (offsetX < fineX)
				{
					offsetX += -fineX;
					fineX = 0;
				}
				else
				{
					fineX += -offsetX;
				}
				dir |= 4;
				numTiles = -offsetX / tileSize;
				numPixel = -offsetX - numTiles * tileSize;
				scrollX += offsetX;
				if (scrollX < 0) scrollX = 0;
			}
			// Whole tiles are stepped one at a time so each step brings in at most one new column,
			// and the loop stops as soon as an edge flag is set. A move of 20 with tileSize 16 is
			// one full step plus a 4-pixel step.
			if (numTiles > 0)
			{
				stepX = tileSize;
				while (numTiles-- > 0 && (offsetX <= 0 || !atRightEdge) && (offsetX >= 0 || !atLeftEdge))
				{
					stepTiles(dir);
				}
			}
			if (numPixel > 0)
			{
				stepX = numPixel;
				stepTiles(dir);
			}
		}
		if (offsetY != 0)
		{
			int numTiles = 0, numPixel = 0;
			int dir = 0;
			if (offsetY > 0)
			{
				if (atBottomEdge)
				{
					// Same edge nudge as for x, spending downward moves on fineY up to
					// -remainderY.
					if (remainderY > 0 && -fineY < remainderY) if (-(fineY -= offsetY) > remainderY) fineY = -remainderY;
				}
				else
				{
					dir |= 32;
					numTiles = offsetY / tileSize;
					numPixel = offsetY - numTiles * tileSize;
					scrollY += offsetY;
					if (scrollY + viewHeight > mapPixelHeight) scrollY = mapPixelHeight - viewHeight;
				}
			}
			else if (offsetY < 0 && !atTopEdge)
			{
				if (fineY != 0) if (offsetY < fineY)
				{
					offsetY += -fineY;
					fineY = 0;
				}
				else
				{
					fineY += -offsetY;
				}

				dir |= 16;
				numTiles = -offsetY / tileSize;
				numPixel = -offsetY - numTiles * tileSize;
				scrollY += offsetY;
				if (scrollY < 0) scrollY = 0;
			}
			if (numTiles > 0)
			{
				stepY = tileSize;
				while (numTiles-- > 0 && (offsetY <= 0 || !atBottomEdge) && (offsetY >= 0 || !atTopEdge))
				{
					stepTiles(dir);
				}
			}
			if (numPixel > 0)
			{
				stepY = numPixel;
				stepTiles(dir);
			}
		}
	}

	// direction bits: 4/8 scroll left/right, 16/32 scroll up/down
	private void stepTiles(int direction)
	{
		int stepRelX = 0;
		int stepRelY = 0;
		// Leftward and upward moves shift the buffer origin by +stepX/+stepY, rightward and
		// downward ones by the negative amount; moving off one edge clears the flag for the
		// opposite edge.
		if (((direction & 4) != 0) && !atLeftEdge)
		{
			if (atRightEdge) atRightEdge = false;
			stepRelX = stepX;
		}
		else if (((direction & 8) != 0) && !atRightEdge)
		{
			if (atLeftEdge) atLeftEdge = false;
			stepRelX = -stepX;
		}
		if (((direction & 16) != 0) && !atTopEdge)
		{
			if (atBottomEdge) atBottomEdge = false;
			stepRelY = stepY;
		}
		else if (((direction & 32) != 0) && !atBottomEdge)
		{
			if (atTopEdge) atTopEdge = false;
			stepRelY = -stepY;
		}
		int destColX = 0;
		int sourceColX = 0;
		if (stepRelX != 0)
		{
			bufX += stepRelX;
			pixelX += stepRelX;
			if (stepRelX > 0)
			{
				// For leftward steps, pixelX passing tileSize means a new map column on the left.
				// If the wrapped strip has grown past viewWidth + tileSize, the layout is reset
				// and the whole edge strips are redrawn; otherwise only the one new column,
				// sourceColX, is drawn at buffer x destColX.
				if (offsetX == 0) extraX = 0;
				if (extraX == 0)
				{
					offsetX += stepX;
					if (pixelX > tileSize)
					{
						tileCol--;
						if (tileCol != 0)
						{
							int newPixelX = pixelX - tileSize;
							if (offsetX > (viewWidth + tileSize))
							{
								offsetX = newPixelX;
								bufX = limitX + offsetX;
								redrawColumns = true;
								anchorCol = tileCol;
								leftSpan = 1;
								leftSpanLen = visibleCols;
							}
							else
							{
								leftSpan++;
								leftSpanLen--;
								sourceColX = tileCol - 1;
								destColX = bufferWidth - leftSpan * tileSize;
							}
							pixelX = newPixelX;
						}
						else
						{
							atLeftEdge = true;
							tileCol = 1;
							offsetX = leftSpan * tileSize;
							bufX = offsetX - tileSize;
							pixelX = tileSize;
						}
					}
					wrapX = bufX - bufferWidth + tileSize;
				}
				else
				{
					if (tileCol == 0 && pixelX >= 0)
					{
						atLeftEdge = true;
						offsetX = 0;
						bufX = -tileSize;
						pixelX = 0;
					}
					else
					{
						if (pixelX > 0)
						{
							if (rightSpan > 1)
							{
								rightSpan--;
								leftSpanLen++;
								destColX = rightSpan * tileSize;
								tileCol--;
								sourceColX = tileCol;
							}
							pixelX -= tileSize;

						}
						offsetX -= stepX;
						if (offsetX < 0)
						{
							extraX = 0;
							offsetX = -offsetX;
							pixelX = offsetX;
							wrapX = bufX - bufferWidth + tileSize;
						}
						else
						{
							if (offsetX < viewWidth)
							{
								if (extraX < 0) extraX = viewWidth - offsetX;
								else extraX += stepX;
							}
							wrapX += stepX;

						}
					}
				}
			}
			else
			{
				// Rightward steps mirror the leftward branch. A new column is taken from tileCol +
				// visibleCols and written at rightSpan * tileSize, and the right-edge flag is set
				// once that column would reach mapCols.
				if (offsetX == 0)
				{
					extraX = viewWidth;
					wrapX = extraX;
				}
				if (extraX == 0)
				{
					if (pixelX < 0)
					{
						if (leftSpan > 1)
						{
							destColX = bufferWidth - leftSpan * tileSize;
							leftSpan--;
							leftSpanLen++;
							sourceColX = tileCol + visibleCols;
							tileCol++;
						}
						pixelX += tileSize;
					}
					offsetX -= stepX;
					if (offsetX < 0)
					{
						offsetX = -offsetX;
						extraX = viewWidth - offsetX;
						wrapX = extraX;
						pixelX = -offsetX;
					}
					else
					{
						wrapX -= stepX;
					}
				}
				else
				{
					if (extraX > 0) if ((extraX -= stepX) <= 0) extraX = -1;
					offsetX += stepX;
					wrapX -= stepX;
					if (pixelX < -tileSize)
					{
						tileCol++;
						if (tileCol + visibleCols < mapCols)
						{
							int newPixelX = pixelX + tileSize;
							if (offsetX > (viewWidth + tileSize))
							{
								offsetX = -newPixelX;
								extraX = viewWidth - offsetX;
								bufX = limitX - offsetX;
								wrapX = extraX;
								redrawColumns = true;
								anchorCol = tileCol;
								rightSpan = 1;
								leftSpanLen = visibleCols;
							}
							else
							{
								destColX = rightSpan * tileSize;
								sourceColX = tileCol + visibleCols;
								rightSpan = rightSpan + 1;
								leftSpanLen--;
							}
							pixelX = newPixelX;
						}
						else
						{
							atRightEdge = true;
							tileCol--;
							wrapX = leftSpanLen * tileSize - tileSize;
							offsetX = rightSpan * tileSize;

							bufX = -offsetX - tileSize;
							extraX = viewWidth - offsetX;
							pixelX = -tileSize;
						}
					}
				}
			}
		}

		int destRowY = 0;
		int sourceRowY = 0;
		if (stepRelY != 0)
		{
			bufY += stepRelY;
			pixelY += stepRelY;

			if (stepRelY > 0)
			{
				// The vertical branch follows the same steps as the horizontal one, with rows,
				// topSpan/bottomSpan/rightSpanLen and the top and bottom edge flags taking the
				// place of columns, spans and left and right.
				if (offsetY == 0) extraY = 0;
				if (extraY == 0)
				{
					offsetY += stepY;
					if (pixelY > tileSize)
					{
						tileRow--;
						if (tileRow != 0)
						{
							int newPixelY = pixelY - tileSize;
							if (offsetY > (viewHeight + tileSize))
							{
								offsetY = newPixelY;
								bufY = limitY + offsetY;
								redrawRows = true;
								anchorRow = tileRow;
								topSpan = 1;
								bottomSpan = visibleRows;
							}
							else
							{
								topSpan++;
								bottomSpan--;
								destRowY = bufferHeight - topSpan * tileSize;
								sourceRowY = tileRow - 1;
							}
							pixelY = newPixelY;
						}
						else
						{
							atTopEdge = true;
							tileRow = 1;
							offsetY = topSpan * tileSize;
							bufY = offsetY - tileSize;
							pixelY = tileSize;
						}
					}
					wrapY = bufY - bufferHeight + tileSize;
				}
				else
				{
					if (tileRow == 0 && pixelY >= 0)
					{
						atTopEdge = true;
						offsetY = 0;
						bufY = -tileSize;
						pixelY = 0;
					}
					else
					{
						if (pixelY > 0)
						{
							if (rightSpanLen > 1)
							{
								rightSpanLen--;
								bottomSpan++;
								destRowY = rightSpanLen * tileSize;
								tileRow--;
								sourceRowY = tileRow;
							}
							pixelY -= tileSize;
						}
						offsetY -= stepY;
						if (offsetY < 0)
						{
							extraY = 0;
							offsetY = -offsetY;
							pixelY = offsetY;
							wrapY = bufY - bufferHeight + tileSize;
						}
						else
						{
							if (offsetY < viewHeight)
							{
								if (extraY < 0) extraY = viewHeight - offsetY;
								else extraY += stepY;
							}
							wrapY += stepY;

						}

					}
				}
			}
			else
			{
				if (offsetY == 0)
				{
					extraY = viewHeight;
					wrapY = extraY;
				}
				if (extraY == 0)
				{
					if (pixelY < 0)
					{
						if (topSpan > 1)
						{
							destRowY = bufferHeight - topSpan * tileSize;
							sourceRowY = tileRow + visibleRows;
							tileRow++;
							topSpan--;
							bottomSpan++;
						}
						pixelY += tileSize;
					}
					offsetY -= stepY;
					if (offsetY < 0)
					{
						offsetY = -offsetY;
						extraY = viewHeight - offsetY;
						wrapY = extraY;
						pixelY = -offsetY;
					}
					else
					{
						wrapY -= stepY;
					}
				}
				else
				{
					if (extraY > 0) if ((extraY -= stepY) <= 0) extraY = -1;
					offsetY += stepY;
					wrapY -= stepY;
					if (pixelY < -tileSize)
					{
						tileRow++;
						if (tileRow + visibleRows < mapRows)
						{
							int newPixelY = pixelY + tileSize;
							if (offsetY > (viewHeight + tileSize))
							{
								offsetY = -newPixelY;
								extraY = viewHeight - offsetY;
								bufY = limitY - offsetY;
								wrapY = extraY;
								redrawRows = true;
								anchorRow = tileRow;
								rightSpanLen = 1;
								bottomSpan = visibleRows;
							}
							else
							{
								destRowY = rightSpanLen * tileSize;
								sourceRowY = tileRow + visibleRows;
								rightSpanLen++;
								bottomSpan--;
							}
							pixelY = newPixelY;
						}
						else
						{
							atBottomEdge = true;
							tileRow--;
							wrapY = bottomSpan * tileSize - tileSize;
							offsetY = rightSpanLen * tileSize;
							bufY = -offsetY - tileSize;
							extraY = viewHeight - offsetY;
							pixelY = -tileSize;

						}
					}
				}
			}
		}
		// A new column is drawn in three vertical pieces because the rows are wrapped too: topSpan
		// rows end at the buffer bottom, rightSpanLen rows start at y 0, and bottomSpan rows sit
		// between them.
		if (destColX != 0 || redrawColumns)
		{
			int patternHeight = bufferHeight - topSpan * tileSize;
			int startColumn = rightSpanLen * tileSize;
			int innerRow = !atTopEdge && topSpan != 0 ? tileRow - 1 : 0;
			int row1 = topSpan > 1 ? innerRow : anchorRow - 1;
			int row2 = rightSpanLen > 1 ? tileRow + visibleRows - rightSpanLen + 1 : (anchorRow + visibleRows);
			int middleRow = innerRow + topSpan;

			// After a reset, both side strips are redrawn, the right strip from column tileCol - 1
			// and the left strip from tileCol + visibleCols, each skipped when its edge flag is
			// set.
			if (redrawColumns)
			{
				redrawColumns = false;
				if (!atLeftEdge)
				{
					int sourceX = bufferWidth - tileSize;
					int sourceCol = tileCol - 1;
					drawRow(middleRow, sourceCol, sourceX, startColumn, bottomSpan);
					drawRow(row1, sourceCol, sourceX, patternHeight, topSpan);
					drawRow(row2, sourceCol, sourceX, 0, rightSpanLen);
				}
				if (!atRightEdge)
				{
					int sourceCol = tileCol + visibleCols;
					drawRow(middleRow, sourceCol, 0, startColumn, bottomSpan);
					drawRow(row1, sourceCol, 0, patternHeight, topSpan);
					drawRow(row2, sourceCol, 0, 0, rightSpanLen);
				}
			}
			else
			{
				drawRow(row1, sourceColX, destColX, patternHeight, topSpan);
				drawRow(middleRow, sourceColX, destColX, startColumn, bottomSpan);
				drawRow(row2, sourceColX, destColX, 0, rightSpanLen);
			}
		}
		// A new row is drawn in three horizontal pieces, the mirror of the column case: leftSpan
		// tiles end at the right of the buffer, rightSpan tiles start at x 0, and leftSpanLen
		// tiles lie between.
		if (destRowY != 0 || redrawRows)
		{
			int startRow = bufferWidth - leftSpan * tileSize;
			int startColumn = rightSpan * tileSize;
			int innerCol = !atLeftEdge && leftSpan != 0 ? tileCol - 1 : 0;
			int col1 = leftSpan > 1 ? innerCol : anchorCol - 1;
			int col2 = rightSpan > 1 ? tileCol + visibleCols - rightSpan + 1 : (anchorCol + visibleCols);
			int middleCol = innerCol + leftSpan;

			if (redrawRows)
			{
				redrawRows = false;
				if (!atTopEdge)
				{
					int sourceRow = tileRow - 1;
					int pixelRow = bufferHeight - tileSize;
					drawColumn(middleCol, sourceRow, startColumn, pixelRow, leftSpanLen);
					drawColumn(col2, sourceRow, 0, pixelRow, rightSpan);
					drawColumn(col1, sourceRow, startRow, pixelRow, leftSpan);
				}
				if (!atBottomEdge)
				{
					int sourceRow = tileRow + visibleRows;
					drawColumn(middleCol, sourceRow, startColumn, 0, leftSpanLen);
					drawColumn(col1, sourceRow, startRow, 0, leftSpan);
					drawColumn(col2, sourceRow, 0, 0, rightSpan);
					return;
				}
			}
			else
			{
				drawColumn(col1, sourceRowY, startRow, destRowY, leftSpan);
				drawColumn(middleCol, sourceRowY, startColumn, destRowY, leftSpanLen);
				drawColumn(col2, sourceRowY, 0, destRowY, rightSpan);
			}
		}
	}

	/**
	 * In buffered mode, fineX is negative while nudged, so scrollX 400 with fineX -5 reports 405.
	 */
	public final int getScrollX()
	{
		return scrollX - (directScroll ? 0 : fineX);
	}

	public final int getScrollY()
	{
		return scrollY - (directScroll ? 0 : fineY);
	}

	/**
	 * Direct mode draws tileImage whole, shifted by the scroll position and clipped to the screen,
	 * so here it stands for the full map picture.
	 */
	public final void paint(Graphics g)
	{
		if (directScroll)
		{
			g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
			g.clipRect(0, 0, Config.screenWidth, Config.screenHeight);

			g.drawImage(tileImage, -scrollX, -scrollY, 0);
			return;
		}

		// The fine nudge is applied as a translation around all buffer draws and undone at the
		// end, with the clip then reset to the full screen.
		g.translate(fineX, fineY);

		// Paints the wrapped horizontal strip, offsetX pixels wide, at extraX or at 0, with the
		// buffer drawn at wrapX.
		if (offsetX > 0)
		{
			boolean usingLeft;
			usingLeft = extraY > 0;
			int clipY = usingLeft ? 0 : offsetY;
			int clipX = extraX > 0 ? extraX : 0;
			int width = offsetX < viewWidth ? offsetX : viewWidth;
			g.setClip(clipX, clipY, width, viewHeight - offsetY);
			g.clipRect(clipX, clipY, width, viewHeight - offsetY);
			clipY = usingLeft ? -offsetY : offsetY;
			g.drawImage(scrollBuffer, wrapX, clipY - tileSize, 0);
		}

		// Paints the wrapped vertical strip, offsetY pixels high, the same way, with the buffer
		// drawn at wrapY.
		if (offsetY > 0)
		{
			boolean usingLeft;
			usingLeft = extraX > 0;
			int clipX = usingLeft ? 0 : offsetX;
			int clipY = extraY > 0 ? extraY : 0;
			int height = offsetY < viewHeight ? offsetY : viewHeight;
			g.setClip(clipX, clipY, viewWidth - offsetX, height);
			g.clipRect(clipX, clipY, viewWidth - offsetX, height);
			clipX = usingLeft ? -offsetX : offsetX;
			g.drawImage(scrollBuffer, clipX - tileSize, wrapY, 0);
		}

		// Paints the corner where both wrapped strips meet, with the buffer drawn at wrapX, wrapY.
		if (offsetX > 0 && offsetX > 0)
		{

			int clipX = extraX > 0 ? extraX : 0;
			int clipY = extraY > 0 ? extraY : 0;
			int width = offsetX < viewWidth ? offsetX : viewWidth;
			int height = offsetY < viewHeight ? offsetY : viewHeight;
			g.setClip(clipX, clipY, width, height);
			g.clipRect(clipX, clipY, width, height);
			g.drawImage(scrollBuffer, wrapX, wrapY, 0);
		}

		// Paints the main piece: the view minus the wrapped strips, with the buffer drawn at bufX,
		// bufY.
		if (offsetX < viewWidth && offsetY < viewHeight)
		{
			int clipX = extraX == 0 ? offsetX : 0;
			int clipY = extraY == 0 ? offsetY : 0;
			int width = viewWidth - offsetX;
			int height = viewHeight - offsetY;
			g.setClip(clipX, clipY, width, height);
			g.clipRect(clipX, clipY, width, height);
			g.drawImage(scrollBuffer, bufX, bufY, 0);
		}

		g.translate(-fineX, -fineY);
		g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
	}
}

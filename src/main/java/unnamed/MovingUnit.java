/*
 * Places units on the SceneLoader.cellGrid tile grid, moves them cell by cell, moves them between
 * grid layers and draws them. The constructor picks sprites and stats by type. Types 0 to 8 start
 * with state3 1, and update advances them from elapsed time, calling enterCell at each new cell.
 * enterCell records the unit in layer 2, or as a follower of the unit already there, or calls
 * arrive when the tile test fails. arrive swaps layers and sprites, attack steps the animation on
 * a timer until state3 reaches 3, and draw turns cell plus offset into screen pixels using the
 * scroll view.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class MovingUnit extends PlayerStats {
	/**
	 * Pixel offset of the sprite inside its 24-pixel cell, added in draw, with offsetX as the
	 * horizontal twin; 12 is the centre, which reset2 and most constructor cases use.
	 */
	public int offsetY;
	public int offsetX;
	/**
	 * Pixels travelled since startTime2, recomputed by update from elapsed time; distanceY serves
	 * the vertical directions the same way.
	 */
	public int distanceX;
	public int distanceY;
	/**
	 * Whole cells travelled, distance / 24 as of the last cell change; update compares it with the
	 * current distance to detect crossing into the next cell.
	 */
	public int steps = 0;
	/**
	 * Lifecycle read by update, attack and arrive: 1 travelling, 2 playing the second animation, 3
	 * done, 4 set by arrive for item types in a networked game; item types hold 0 until arrive.
	 */
	public byte state3 = 0;
	public long timeout = 30000L;
	/**
	 * update measures elapsed time from this value, so it must hold the launch time before the
	 * first update in state 1, or the distance counts from time zero.
	 */
	public long startTime2 = 0L;
	/**
	 * Set to the current time at construction and again when arrive handles an item type in a
	 * networked game.
	 */
	public long finishTime = Midlet.currentTime;
	/**
	 * Milliseconds per 24-pixel cell for each type while level is 24, indexed by type, so only
	 * types 0 to 8 have an entry.
	 */
	public static int[] speeds;
	/**
	 * Last screen position computed by draw.
	 */
	public short screenX;
	public short screenY;
	/**
	 * Up to four other units that entered this unit's cell while it held the layer 2 slot;
	 * enterCell fills free slots from index 3 downward and empties them when this unit claims a
	 * new cell.
	 */
	public MovingUnit[] followers = new MovingUnit[4];
	public Sprite mainSprite = null;
	/**
	 * Second sprite, swapped into mainSprite by arrive for types 0 to 8.
	 */
	public Sprite altSprite = null;
	public boolean active = false;
	/**
	 * Throttle times for attack: lastAttackTime gates the 120 ms step, while lastMoveTime gates
	 * the 100 ms step and is also reset by arrive.
	 */
	private long lastAttackTime = 0L;
	private long lastMoveTime = 0L;
	
	static {
		// Example: type 3 at level 24 moves 24 pixels, one cell, every 250 ms.
		MovingUnit.speeds = new int[] { 450, 450, 450, 250, 300, 300, 100, 100, 100 };
	}
	
	/**
	 * Stores the cell in width and height and the passed states, then sets sprites and stats by
	 * type; type -1 and values without a case get no mainSprite, so draw would throw until one is
	 * set.
	 */
	public MovingUnit(final byte type, final int cellX, final int cellY, final int previousState, final int state, final int mode) {
		active = false;
		this.type = type;
		Object o = null;
		width = cellX;
		height = cellY;
		prevState = previousState;
		this.state = state;
		this.mode = mode;
		short slot = 4;
		while(--slot >= 0) {
			followers[slot] = null;
		}
		switch(this.type) {
		case -1: {
			break;
		}
		case 0: {
			// Types 0 to 8 load a travel sprite plus a second sheet and start with state3 1; level
			// 24 makes the distance grow one cell per speeds[type] ms.
			Image image = ImageLoader.load(SpriteData.bulletNames[2]);
			mainSprite = new Sprite(image, SpriteData.shotFrameWidths[0], SpriteData.shotFrameHeights[0]);
			Image image2 = ImageLoader.load(SpriteData.explosionNames[1]);
			altSprite = new Sprite(image2, SpriteData.explosionFrameWidths[1], SpriteData.explosionFrameHeights[1]);
			shield = 35;
			progress = 35;
			state3 = 1;
			level = 24;
			multiplier = 100;
			bonus = 0;
			break;
		}
		case 1: {
			Image image3 = ImageLoader.load(SpriteData.bulletNames[8]);
			mainSprite = new Sprite(image3, SpriteData.shotFrameWidths[1], SpriteData.shotFrameHeights[1]);
			Image image4 = ImageLoader.load(SpriteData.explosionNames[0]);
			altSprite = new Sprite(image4, SpriteData.explosionFrameWidths[0], SpriteData.explosionFrameHeights[0]);
			shield = 30;
			progress = 30;
			state3 = 1;
			level = 24;
			multiplier = 100;
			bonus = 0;
			break;
		}
		case 2: {
			Image image5 = ImageLoader.load(SpriteData.bulletNames[7]);
			mainSprite = new Sprite(image5, SpriteData.shotFrameWidths[2], SpriteData.shotFrameHeights[2]);
			Image image6 = ImageLoader.load(SpriteData.explosionNames[2]);
			altSprite = new Sprite(image6, SpriteData.explosionFrameWidths[2], SpriteData.explosionFrameHeights[2]);
			shield = 90;
			progress = 90;
			state3 = 1;
			level = 24;
			multiplier = 100;
			bonus = 0;
			break;
		}
		case 3: {
			Image image7 = ImageLoader.load(SpriteData.bulletNames[1]);
			mainSprite = new Sprite(image7, SpriteData.shotFrameWidths[3], SpriteData.shotFrameHeights[3]);
			Image image8 = ImageLoader.load(SpriteData.explosionNames[0]);
			altSprite = new Sprite(image8, SpriteData.explosionFrameWidths[0], SpriteData.explosionFrameHeights[0]);
			shield = 45;
			progress = 45;
			state3 = 1;
			level = 24;
			multiplier = 100;
			bonus = 50;
			break;
		}
		case 4: {
			Image image9 = ImageLoader.load(SpriteData.bulletNames[0]);
			mainSprite = new Sprite(image9, SpriteData.shotFrameWidths[4], SpriteData.shotFrameHeights[4]);
			Image image10 = ImageLoader.load(SpriteData.explosionNames[0]);
			altSprite = new Sprite(image10, SpriteData.explosionFrameWidths[0], SpriteData.explosionFrameHeights[0]);
			progress = 80;
			// Shield becomes 80 >> 2 = 20.
			shield = progress >> 2;
			state3 = 1;
			level = 24;
			multiplier = 100;
			bonus = 50;
			break;
		}
		case 5: {
			Image image11 = ImageLoader.load(SpriteData.bulletNames[6]);
			// Single-frame sprite the size of the whole image, anchored at its centre so offsets
			// of 12 centre it in the cell.
			mainSprite = new Sprite(image11, (short)image11.getWidth(), (short)image11.getHeight());
			mainSprite.setAnchor((short)(mainSprite.frameWidth >> 1), (short)(mainSprite.frameHeight >> 1));
			Image image12 = ImageLoader.load(SpriteData.explosionNames[2]);
			altSprite = new Sprite(image12, SpriteData.explosionFrameWidths[2], SpriteData.explosionFrameHeights[2]);
			shield = 80;
			progress = shield >> 2;
			state3 = 1;
			level = 24;
			multiplier = 100;
			bonus = 50;
			break;
		}
		case 6: {
			Image image13 = ImageLoader.load(SpriteData.bulletNames[5]);
			mainSprite = new Sprite(image13, SpriteData.shotFrameWidths[5], SpriteData.shotFrameHeights[5]);
			Image image14 = ImageLoader.load(SpriteData.explosionNames[3]);
			altSprite = new Sprite(image14, SpriteData.explosionFrameWidths[3], SpriteData.explosionFrameHeights[3]);
			shield = 0;
			progress = 0;
			state3 = 1;
			level = 24;
			multiplier = 100;
			bonus = 0;
			break;
		}
		case 7: {
			Image image15 = ImageLoader.load(SpriteData.bulletNames[4]);
			mainSprite = new Sprite(image15, (short)image15.getWidth(), (short)image15.getHeight());
			mainSprite.setAnchor((short)(mainSprite.frameWidth >> 1), (short)(mainSprite.frameHeight >> 1));
			Image image16 = ImageLoader.load(SpriteData.explosionNames[3]);
			altSprite = new Sprite(image16, SpriteData.explosionFrameWidths[3], SpriteData.explosionFrameHeights[3]);
			shield = 0;
			progress = 0;
			state3 = 1;
			// With level 0, update's distance formula yields 0 for types 7 and 8 while level stays
			// 0.
			level = 0;
			multiplier = 0;
			bonus = 0;
			offsetY = 12;
			offsetX = 12;
			break;
		}
		case 8: {
			Image image17 = ImageLoader.load(SpriteData.bulletNames[3]);
			mainSprite = new Sprite(image17, (short)image17.getWidth(), (short)image17.getHeight());
			mainSprite.setAnchor((short)(mainSprite.frameWidth >> 1), (short)(mainSprite.frameHeight >> 1));
			Image image18 = ImageLoader.load(SpriteData.explosionNames[2]);
			altSprite = new Sprite(image18, SpriteData.explosionFrameWidths[2], SpriteData.explosionFrameHeights[2]);
			shield = 60;
			progress = 60;
			state3 = 1;
			level = 0;
			multiplier = 0;
			bonus = 50;
			offsetY = 12;
			offsetX = 12;
			break;
		}
		case 12: {
			// Types 12 to 15 and 24 reuse a sprite held in Game.menuSprites, so setAnchor changes
			// that shared object too.
			mainSprite = Game.menuSprites[0];
			mainSprite.setAnchor((short)(mainSprite.frameWidth >> 1), (short)(mainSprite.frameHeight >> 1));
			progress = 33;
			multiplier = 0;
			offsetY = 12;
			offsetX = 12;
			break;
		}
		case 13: {
			mainSprite = Game.menuSprites[3];
			mainSprite.setAnchor((short)(mainSprite.frameWidth >> 1), (short)(mainSprite.frameHeight >> 1));
			lives = 1;
			multiplier = 0;
			offsetY = 12;
			offsetX = 12;
			break;
		}
		case 14: {
			mainSprite = Game.menuSprites[2];
			mainSprite.setAnchor((short)(mainSprite.frameWidth >> 1), (short)(mainSprite.frameHeight >> 1));
			speed = 2;
			offsetY = 12;
			offsetX = 12;
			break;
		}
		case 15: {
			mainSprite = Game.menuSprites[1];
			mainSprite.setAnchor((short)(mainSprite.frameWidth >> 1), (short)(mainSprite.frameHeight >> 1));
			shield = 33;
			multiplier = 0;
			offsetY = 12;
			offsetX = 12;
			break;
		}
		case 16: {
			Image image19 = ImageLoader.load("gui_game");
			// Types 16 to 23 cut icon frame 3 to 10 from the gui_game sheet and store an amount in
			// itemCounts slot 1 to 8; state3 stays 0, so update never moves them.
			mainSprite = new Sprite(image19, Layout.iconWidth, Layout.iconHeight);
			mainSprite.setFrame(3);
			itemCounts[1] = 150;
			state3 = 0;
			rank = 4;
			level = 0;
			multiplier = 0;
			bonus = 0;
			offsetY = 12;
			offsetX = 12;
			break;
		}
		case 17: {
			Image image20 = ImageLoader.load("gui_game");
			mainSprite = new Sprite(image20, Layout.iconWidth, Layout.iconHeight);
			mainSprite.setFrame(4);
			itemCounts[2] = 10;
			state3 = 0;
			rank = 4;
			level = 0;
			multiplier = 0;
			bonus = 0;
			offsetY = 12;
			offsetX = 12;
			break;
		}
		case 18: {
			Image image21 = ImageLoader.load("gui_game");
			mainSprite = new Sprite(image21, Layout.iconWidth, Layout.iconHeight);
			mainSprite.setFrame(5);
			itemCounts[3] = 100;
			state3 = 0;
			rank = 4;
			level = 0;
			multiplier = 0;
			bonus = 50;
			offsetY = 12;
			offsetX = 12;
			break;
		}
		case 19: {
			Image image22 = ImageLoader.load("gui_game");
			mainSprite = new Sprite(image22, Layout.iconWidth, Layout.iconHeight);
			mainSprite.setFrame(6);
			itemCounts[4] = 50;
			state3 = 0;
			rank = 4;
			level = 0;
			multiplier = 0;
			bonus = 0;
			offsetY = 12;
			offsetX = 12;
			break;
		}
		case 20: {
			Image image23 = ImageLoader.load("gui_game");
			mainSprite = new Sprite(image23, Layout.iconWidth, Layout.iconHeight);
			mainSprite.setFrame(7);
			itemCounts[5] = 50;
			state3 = 0;
			rank = 4;
			level = 0;
			multiplier = 0;
			bonus = 0;
			offsetY = 12;
			offsetX = 12;
			break;
		}
		case 21: {
			Image image24 = ImageLoader.load("gui_game");
			mainSprite = new Sprite(image24, Layout.iconWidth, Layout.iconHeight);
			mainSprite.setFrame(8);
			itemCounts[6] = 5;
			state3 = 0;
			rank = 4;
			level = 0;
			multiplier = 0;
			bonus = 0;
			offsetY = 12;
			offsetX = 12;
			break;
		}
		case 22: {
			Image image25 = ImageLoader.load("gui_game");
			mainSprite = new Sprite(image25, Layout.iconWidth, Layout.iconHeight);
			mainSprite.setFrame(9);
			itemCounts[7] = 5;
			state3 = 0;
			rank = 4;
			level = 0;
			multiplier = 0;
			bonus = 0;
			offsetY = 12;
			offsetX = 12;
			break;
		}
		case 23: {
			Image image26 = ImageLoader.load("gui_game");
			mainSprite = new Sprite(image26, Layout.iconWidth, Layout.iconHeight);
			mainSprite.setFrame(10);
			itemCounts[8] = 10;
			state3 = 0;
			rank = 4;
			level = 0;
			multiplier = 0;
			bonus = 0;
			offsetY = 12;
			offsetX = 12;
			break;
		}
		case 24: {
			mainSprite = Game.menuSprites[4];
			mainSprite.setAnchor((short)(mainSprite.frameWidth >> 1), (short)(mainSprite.frameHeight >> 1));
			repeat = 2;
			offsetY = 12;
			offsetX = 12;
			break;
		}
		}
	}
	
	/**
	 * Clears the numeric stats after arrive and recentres the sprite in its cell; level 0 also
	 * stops any further distance growth.
	 */
	private void reset2() {
		shield = 0;
		progress = 0;
		multiplier = 0;
		level = 0;
		shield = 0;
		offsetY = 12;
		offsetX = 12;
	}
	
	/** Empties the layer 2 slot of the current cell, if this unit is the one registered there. */
	private void leaveCell() {
		if(SceneLoader.cellGrid[2][width][height] == this) SceneLoader.cellGrid[2][width][height] = null;
	}
	
	/**
	 * Ends travel, or removes an item, by moving the unit between grid layers; reset2 runs for
	 * every outcome except state3 4.
	 */
	public final void arrive() {
		switch(type) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8: {
			// Switch to the second animation; resetting lastMoveTime makes attack hold its first
			// frame for at least 100 ms.
			state3 = 2;
			mainSprite = altSprite;
			mainSprite.setAnchor((short)(mainSprite.frameWidth >> 1), (short)(mainSprite.frameHeight >> 1));
			lastMoveTime = Midlet.currentTime;
			if(state3 != 4) {
				// Types 0 to 6 move from layer 2 to layer 4, while types 7 and 8 go to layer 3 and
				// clear layer 0.
				if(type != 7 && type != 8) {
					SceneLoader.cellGrid[4][width][height] = this;
					leaveCell();
					break;
				}
				SceneLoader.cellGrid[3][width][height] = this;
				SceneLoader.cellGrid[0][width][height] = null;
				break;
			}
			break;
		}
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24: {
			// In a networked game the item is only taken out of layer 0 and stamped with
			// finishTime; otherwise it is marked done and placed in layer 3.
			if(Game.networked) {
				state3 = 4;
				SceneLoader.cellGrid[0][width][height] = null;
				finishTime = Midlet.currentTime;
			}
			else {
				state3 = 3;
			}
			if(state3 != 4) {
				SceneLoader.cellGrid[3][width][height] = this;
			}
			SceneLoader.cellGrid[0][width][height] = null;
			break;
		}
		}
		if(state3 != 4) {
			reset2();
		}
	}
	
	/**
	 * Tries to occupy the current cell: cells off the map are ignored, a cell passing the tile
	 * test is claimed in layer 2 or joined as a follower, and any other cell ends travel through
	 * arrive.
	 */
	public final void enterCell() {
		MovingUnit movingUnit = null;
		if(width < 0 || width >= SceneLoader.mapWidth || height < 0 || height >= SceneLoader.mapHeight) {
			return;
		}
		// consumeTile is called first, and the other two checks run only when it returns 0,
		// because && short-circuits.
		if(SceneLoader.consumeTile(width, height) == 0 && (SceneLoader.tileRateAt(width, height) != 0 || SceneLoader.tileFlagAt(width, height) == 125)) {
			// When another unit holds layer 2 this unit is not put in the grid; if all four
			// follower slots are full it is recorded nowhere.
			if((movingUnit = (MovingUnit)SceneLoader.cellGrid[2][width][height]) != null) {
				// attach to the unit already occupying this cell
				int slot = 4;
				while(--slot >= 0) {
					if(movingUnit.followers[slot] == null) {
						movingUnit.followers[slot] = this;
						// Setting slot to -1 ends the loop after the first free slot.
						slot = -1;
					}
				}
				return;
			}
			// Claim the cell and drop any followers gathered in the previous one.
			SceneLoader.cellGrid[2][width][height] = this;
			short slot = 4;
			while(--slot >= 0) {
				if(followers[slot] != null) {
					followers[slot] = null;
				}
			}
		}
		else {
			arrive();
			// In networked gameMode 1 the arrival is sent with state, cell, itemIndex, prevState,
			// rank, a fixed 40 and mode; nothing is sent when arrive left state3 at 4.
			if(state3 != 4 && Game.networked && GameFlow.gameMode == 1) {
				GameFlow.sendTypedQuad((byte)state, width, height, itemIndex, prevState, rank, (byte)40, (byte)mode);
			}
		}
	}
	
	/**
	 * Advances one frame; it returns 0 only on the call where the second animation ends, and 2
	 * otherwise.
	 */
	public final int update() {
		if(state3 == 1) {
			// rank holds the travel direction
			switch(rank) {
			// -8 moves toward larger X, 8 toward smaller X, 0 toward larger Y and 4 toward smaller
			// Y. Each case empties the layer 2 slot of the old cell, if this unit holds it, before
			// taking the next one.
			case -8: {
				// Past the right edge the unit is done. The cell test below uses the distance from
				// the previous call, so the cell index trails the pixel distance by one update.
				if(width > SceneLoader.mapWidth) {
					state3 = 3;
					break;
				}
				// distanceX == 0 makes the first update enter the start cell. Example: speeds 450,
				// 1000 ms elapsed gives 53 px, so steps 2 and width combo + 2.
				if(distanceX / 24 != steps || distanceX == 0) {
					steps = distanceX / 24;
					leaveCell();
					width = combo + steps;
					if(width >= SceneLoader.mapWidth) {
						state3 = 3;
					}
					else {
						// gameMode 2 writes the unit straight into layer 2 with no tile test or
						// followers; other modes go through enterCell, which may call arrive.
						setSize(width, height);
						if(GameFlow.gameMode == 2) {
							SceneLoader.cellGrid[2][width][height] = this;
						}
						else {
							enterCell();
						}
					}
				}
				// Pixels = elapsed ms * level / speeds[type], computed in long before the int
				// cast, so speed does not depend on how often update runs.
				distanceX =  (int)((Midlet.currentTime - startTime2) * level / speeds[type]);
				// Once arrive has set state3 2, the centred offsets from reset2 are kept.
				if(state3 != 2) {
					offsetX = distanceX - steps * 24;
					break;
				}
				break;
			}

			case 8: {
				if(width < 0) {
					state3 = 3;
					break;
				}
				if(distanceX / 24 != steps || distanceX == 0) {
					steps = distanceX / 24;
					leaveCell();
					width = combo - steps;
					if(width < 0) {
						state3 = 3;
					}
					else {
						setSize(width, height);
						if(GameFlow.gameMode == 2) {
							SceneLoader.cellGrid[2][width][height] = this;
						}
						else {
							enterCell();
						}
					}
				}
				distanceX =  (int)((Midlet.currentTime - startTime2) * level / speeds[type]);
				if(state3 != 2) {
					// Counting back from the far edge makes the drawn x equal (combo + 1) * 24 -
					// distanceX. Example: combo 5, distance 30, steps 1 gives width 4 and offset
					// 18, so x = 96 + 18 = 114.
					offsetX = -(distanceX - (steps + 1) * 24);
					break;
				}
				break;
			}

			// Vertical directions mirror the horizontal ones, with streak as the start row and
			// height as the current row.
			case 0: {
				if(height > SceneLoader.mapHeight) {
					state3 = 3;
					break;
				}
				if(distanceY / 24 != steps || distanceY == 0) {
					steps = distanceY / 24;
					leaveCell();
					height = streak + steps;
					if(height >= SceneLoader.mapHeight) {
						state3 = 3;
					}
					else {
						setSize(width, height);
						if(GameFlow.gameMode == 2) {
							SceneLoader.cellGrid[2][width][height] = this;
						}
						else {
							enterCell();
						}
					}
				}
				distanceY =  (int)((Midlet.currentTime - startTime2) * level / speeds[type]);
				if(state3 != 2) {
					offsetY = distanceY - steps * 24;
					break;
				}
				break;
			}

			case 4: {
				if(height < 0) {
					state3 = 3;
					break;
				}
				if(distanceY / 24 != steps || distanceY == 0) {
					steps = distanceY / 24;
					leaveCell();
					height = streak - steps;
					if(height < 0) {
						state3 = 3;
					}
					else {
						setSize(width, height);
						if(GameFlow.gameMode == 2) {
							SceneLoader.cellGrid[2][width][height] = this;
						}
						else {
							enterCell();
						}
					}
				}
				distanceY =  (int)((Midlet.currentTime - startTime2) * level / speeds[type]);
				if(state3 != 2) {
					offsetY = -(distanceY - (steps + 1) * 24);
					break;
				}
				break;
			}

			}
			return 2;
		}

		// Stay in state 2 until the frame index reaches the last entry of frameOrder; attack does
		// the frame stepping.
		if(state3 == 2) {
			if(mainSprite.frameIndex + 1 < mainSprite.frameOrder.length) {
				return 2;
			}
			state3 = 3;
			return 0;
		}

		return 2;
	}
	
	/**
	 * Steps the given sprite on a timer; a true result from nextFrame during state3 2 sets state3
	 * to 3. Types 22, 23 and any others change no frame, but the screen is still marked dirty.
	 */
	public final void attack(final Sprite sprite) {
		switch(type) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
			// Types 0 to 8 and 16 to 21 animate only in state 2, at most one frame per 100 ms.
			if(state3 == 2 && Midlet.currentTime - lastMoveTime > 100L) {
				if(sprite.nextFrame()) {
					state3 = 3;
				}
				lastMoveTime = Midlet.currentTime;
			}
			break;
		case 12:
		case 13:
		case 14:
		case 15:
		case 24:
			// Types 12 to 15 and 24 animate every 120 ms in any state but 3; outside state 2 the
			// result of nextFrame is ignored, so reaching its end leaves state3 unchanged.
			if(Midlet.currentTime - lastAttackTime > 120L) {
				if(state3 == 2) {
					if(sprite.nextFrame()) {
						state3 = 3;
					}
				}
				else if(state3 != 3) {
					sprite.nextFrame();
				}
				lastAttackTime = Midlet.currentTime;
			}
			break;
		}
		// Set on every call, even when no frame changed.
		GameMain.dirty = true;
	}
	
	public final void draw(final Graphics graphics) {
		// Cell times 24, minus scroll, plus offset. Example: width 3, scrollX 40, offsetX 12 gives
		// 44; the short cast wraps values beyond 32767.
		screenX = (short)(width * 24 + -SceneLoader.scrollView.getScrollX() + offsetX);
		screenY = (short)(height * 24 + -SceneLoader.scrollView.getScrollY() + offsetY);
		mainSprite.setPosition(screenX, screenY);
		mainSprite.paint(graphics);
	}
}

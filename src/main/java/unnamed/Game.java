/*
 * Runs the in-level part of the game: static fields hold the timers, HUD values, unit and
 * projectile arrays and shop data that every method here reads and writes. update() runs once per
 * frame; in network play it first takes one packet through handleCommand, then switches on
 * menuMode to the input handler of the current sub-screen, and only modes 3 and 35 go on to the
 * simulation step (timers, unit actions, projectiles, contacts, win check). render() switches on
 * the same menuMode to draw the map and HUD or that sub-screen. init must run first; enterLevel
 * then loads HUD sprites and clears units, and startLevel arms the clocks and enters mode 3, while
 * completeLevel and failLevel lead to modes 21 and 22.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

// In-game screen: loads the level objects, runs the game loop with its sub-screens,
// handles network packets and draws the map and the HUD.
public final class Game {

	// Level files for single-player mode, in play order.
	public static String[] levelFiles = {
		"a01_m00_p01.txt","a01_m00_p02.txt","a01_m00_p03.txt",
		"a01_m01_p01.txt","a01_m01_p02.txt","a01_m01_p03.txt",
		"a01_m02_p01.txt","a01_m02_p02.txt",
		"a01_m03_p01.txt",
		"a01_m04_p01.txt",
		"a01_m05_p01.txt","a01_m05_p02.txt",
		"a01_m06_p01.txt",
		"a02_m01_p01.txt","a02_m01_p02.txt","a02_m01_p03.txt",
		"a02_m02_p01.txt",
		"a02_m03_p01.txt","a02_m03_p02.txt",
		"a02_m04_p01.txt",
		"a02_m05_p01.txt","a02_m05_p02.txt",
		"a02_m06_p01.txt",
		"a02_m07_p01.txt",
		"a03_m01_p01.txt","a03_m01_p02.txt","a03_m01_p03.txt",
		"a03_m02_p01.txt",
		"a03_m03_p01.txt","a03_m03_p02.txt",
		"a03_m04_p01.txt",
		"a03_m05_p01.txt",
		"a03_m06_p01.txt",
		"a03_m07_p01.txt",
		"a03_m08_p01.txt"};
	// Level files for network games.
	public static String[] netFiles = new String[]{"update","leto_net_05.txt","leto_net_04.txt","winter_net_02.txt",
		"leto_net_01.txt","leto_net_02.txt","winter_net_01.txt","leto_net_03.txt","winter_net_03.txt","winter_net_04.txt"};
	/**
	 * Gates the in-match packets 7 and 24 to 27; while it is false a joiner still accepts packet
	 * 22 with the host's tank choice.
	 */
	public static boolean matchStarted = false;
	/**
	 * Advanced once per simulation frame in update, except when gameMode is 2.
	 */
	public static Teams teams;
	// Number of solved levels.
	public static short solvedCount = 0;
	/**
	 * Start of the current one-second tick; once more than 1000 ms have passed, the whole gap is
	 * taken off remainingTime, so a 1040 ms frame gap removes 1040 ms, not 1000.
	 */
	public static long lastTickTime = 0L;
	/**
	 * Counts ticks since startLevel; the time-limited network game ends once it passes 60.
	 */
	public static int elapsedSeconds = 0;
	/**
	 * Set when play is left for the main menu or the shop; resumeLevel shifts the player's timers
	 * by the time since this moment.
	 */
	public static long pauseStart = 0L;
	/**
	 * Start of the current second of the power-up countdown in drawTimerPanel; resumeLevel resets
	 * it so time spent in a menu is not charged.
	 */
	public static long effectStart = 0L;
	/**
	 * Milliseconds left in the level, from SceneLoader.timeLimit on the host or from packet 7 on a
	 * joiner; it can go below zero, and refreshTimeLabel then shows 00:00.
	 */
	public static long remainingTime = 0L;
	/**
	 * "MM:SS" text rebuilt by refreshTimeLabel and drawn by drawTimer.
	 */
	public static Label timeLabel = null;
	/**
	 * Seconds left of the active power-up as ":SS"; null when the player has no such effect.
	 */
	public static Label timeLabelAlt = null;
	/**
	 * Width of "00:00" plus half a character; the timer is drawn this far left of the right screen
	 * edge.
	 */
	public static int timerX = 0;
	/**
	 * Time an enemy was last seen on screen; starts at -1 so the search stays off until
	 * startLevel, and in single-player a gap of over 30 s makes findFreeCell run on each tick.
	 */
	public static long idleSince = -1L;
	/**
	 * Direction flags set by findFreeCell and drawn by drawHud as red triangles at the screen
	 * edges in single-player.
	 */
	public static boolean arrowUp;
	public static boolean arrowDown;
	public static boolean arrowLeft;
	public static boolean arrowRight;
	/**
	 * Text received with packet 22 on a joiner; the host sends its own value out again with code
	 * 22 in reply to packet 122.
	 */
	public static String pendingText = null;
	public static boolean networked = false;
	/**
	 * lastCheckTime and checkInterval limit checkTimeout to one win-condition check per interval.
	 */
	public static long lastCheckTime = Midlet.currentTime;
	public static long checkInterval = 1000L;
	/**
	 * Player state carried from one level to the next: completeLevel copies it from the local
	 * leader and resetStats sets the new-game values.
	 */
	public static int lives;
	public static int maxHp = 100;
	/**
	 * Health as a percentage of the maximum, e.g. hp 75 of hpMax 150 gives 100 * 75 / 150 = 50.
	 */
	public static int hpPercent = 100;
	public static int curMp = 100;
	public static int mpPercent = 100;
	/**
	 * Pixels the selected weapon icon is pushed down in the toolbar drawn by drawHud.
	 */
	public static byte lineOffset = 2;
	/**
	 * Nine per-weapon values copied from the leader's itemCounts and unlocked flags on level
	 * completion; allocated in the constructor and cleared by resetStats.
	 */
	public static short[] slotLevels = null;
	public static boolean[] slotLocked = null;
	/**
	 * The two tank-select bars; each step on rows 2 and 3 moves 10 points from one to the other,
	 * so their sum stays 300 until a clamp sets them to tickLimit and maxTicks - tickLimit.
	 */
	public static int gaugeMax = 150, gaugeCur = 150;
	/**
	 * score accumulates exp over the levels, bestScore keeps its highest value and resetCounters
	 * clears bestScore and bonus.
	 */
	public static int bestScore = 0, score = 0, bonus = 0;
	public static long gameStart = 0L;
	/**
	 * Four status-bar texts drawn at x 34, 62, 97 and 133; entry 3 holds the item count of the
	 * selected weapon and is rebuilt whenever the selection or that count changes.
	 */
	public static Label[] hudLabels = new Label[4];
	public static Sprite[] uiSprites = new Sprite[10];
	public static Sprite[] menuSprites = new Sprite[10];
	/**
	 * Toolbar sheet: frame 0 is the end cap, 1 the middle piece, 2 the selection marker and frames
	 * 3 onward the weapon icons; the frame left set by drawHud is the icon drawStatusBar paints.
	 */
	public static Sprite guiSheet = null;
	/**
	 * Number of unlocked weapon icons placed so far in the toolbar, giving each the next 19-pixel
	 * step.
	 */
	private static short slotX = 0;
	public static Image hudImage = null;
	/**
	 * Text baseline of the status bar, screenHeight - 14, set in init.
	 */
	private static short hudY = 0;
	/**
	 * Whether the weapon selector is open and since when; updateSelection closes it one second
	 * after the last key press.
	 */
	private static boolean statusShown = false;
	private static long statusStart = 0L;
	public static SceneLoader world = null;
	/**
	 * Constants of the exp formula in completeLevel.
	 */
	public static int tileCost = 150, multA = 4, multB = 5;
	/**
	 * Focused row of the tank-select screen: 0 tank type, 1 icon frame, 2 and 3 the two gauges.
	 */
	public static byte selectedRow = 0;
	/**
	 * Loaded on the first mode-14 render and released when the tank screen is left, so it is null
	 * outside that screen.
	 */
	public static Sprite tankIcon = null;
	public static int iconW = 0;
	public static int iconH = 0;
	public static Sprite arrowSprite = null;
	public static int barX = 0, barH = 0, iconOffsetY = 0, iconX = 0, iconY = 0;
	public static int labelX = 0, labelY = 0;
	public static int labelW = 0;
	public static int labelY2 = 0;
	/**
	 * tankIndex picks one of tankCount tank types; tankOffset is the current frame in the icon
	 * sheet, starting at tankIndex * tankStep.
	 */
	public static byte tankCount = 3, tankIndex = 0;
	public static int tankStep = 3;
	public static byte tankOffset = 0;

	/**
	 * Last packet returned by pollPacket; reassigned each networked frame.
	 */
	public Command command = new Command();

	public static String playerName = "";
	private static Label popupLabel = null;
	/**
	 * Sub-screen value that both update and render switch on; 3 is the running game.
	 */
	public static byte menuMode = 0, nextSubState = 0;

	/**
	 * Joined slots and ready slots counted in mode 4; the host starts when they match.
	 */
	public int readyCount = 0;
	/**
	 * Joined slots that have also sent the ready flag (cellFlags).
	 */
	public int readyTotal = 0;
	/**
	 * Set by packet 30 on the host so mode 4 may start without waiting to be alone.
	 */
	public boolean autoStart = false;

	public static Menu menu = null;
	/**
	 * Times the three notice bubbles were shown; render keeps each one up for bubbleDuration
	 * milliseconds.
	 */
	private static long inputTime = 0L, speechTime = 0L, nameTime = 0L, bubbleTime = 0L;
	private static short bubbleDuration = 3000;
	private static Label bubbleA, bubbleB, bubbleC;
	public static Label[] playerScores = new Label[8];

	/**
	 * Team slots 0 to playerCount - 1 are people, the next botCount slots are filled with bots in
	 * mode 4.
	 */
	public static byte playerCount = 7, botCount = 0;

	/**
	 * Maps each row of the player menu to a peer index (team minus one); rows past the last entry
	 * hold -1.
	 */
	public static byte[] slotOwners = new byte[8];
	/**
	 * 10 + 30 = 40 slots for pickups, scanned by updateUnits and the slot loop in update.
	 */
	public static int unitSlots = 10, spawnSlots = 30, totalSlots = unitSlots + spawnSlots;
	public static MovingUnit[] slotUnits = new MovingUnit[totalSlots];
	private int pageIndex = 0;
	private boolean pageEnd = false;

	/**
	 * Capacity of the projectile array; the array, unitOrder and lastUnitIndex are all sized from
	 * it when the class loads.
	 */
	public static short unitCap = 140;
	public static MovingUnit[] units = new MovingUnit[unitCap];
	// Indices of the visible units, filled each frame.
	public static short[] unitOrder = new short[unitCap];
	public static short unitOrderCount = 0;
	public static int lastUnitIndex = units.length - 1;
	public static Label[] playerLabels = new Label[8];
	public static Label[] statLabels = new Label[8];

	/**
	 * Passed to GameFlow.pollPacket on each networked frame.
	 */
	public int viewDist = 10;

	/**
	 * Toggled by key '5'; in network play it also refreshes and paints the score table.
	 */
	private static boolean showGrid = false;
	public Image backdrop;

	/**
	 * Thirteen sample items built by buildShop; the price of item i is SpriteData.levelCounts[i]
	 * and its text textSprites[iconBase + i].
	 */
	private static MovingUnit[] shopItems = null;
	public static short iconBase = 127;
	/**
	 * shopIndex is the highlighted item and shopScroll the first one visible; handleShopInput
	 * keeps the highlight inside the visible window.
	 */
	public static int shopIndex = 0, shopScroll = 0;
	public static int shopCell, shopVisible, shopLeft, shopTop;
	public static int shopBottom = 0;
	/**
	 * Set by startShake; shakeSize is 24 pixels shifted right by the requested level.
	 */
	public static long shakeStart;
	public static short shakeSize;

	public Game() {
		// The scroll view covers the screen above the 18-pixel status bar that drawStatusBar
		// paints at the bottom.
		SceneLoader.scrollView = new ScrollMap(24, 0, 0, Config.screenWidth, (short) (Config.screenHeight - 18));
		slotLevels = new short[9];
		slotLocked = new boolean[9];
	}

	/**
	 * Must run before any level starts: the object tables and the scene loader are created here,
	 * and four message texts are laid out to the screen width.
	 */
	public static void init() {
		loadObjects();
		world = new SceneLoader();
		teams = new Teams();
		GameMain.textSprites[104].layout(Config.screenWidth - GameMain.buttonMargin * 2, 0);
		GameMain.textSprites[102].layout(Config.screenWidth - GameMain.buttonMargin * 2, 0);
		GameMain.textSprites[109].layout(Config.screenWidth - (Label.charWidth << 1), 0);
		GameMain.textSprites[110].layout(Config.screenWidth - (Label.charWidth << 1), 0);
		hudY = (short) (Config.screenHeight - 14);
	}

	public static void resetCounters() {
		bestScore = 0;
		bonus = 0;
	}

	/**
	 * Only the host (gameMode 1) takes the time from the level here; a joiner gets it from packet
	 * 7 before this call. Both clocks restart now, so the first tick comes a full second later.
	 */
	public static void startLevel() {
		if (GameFlow.gameMode == 1) {
			remainingTime = SceneLoader.timeLimit;
		}
		timerX = new Label("00:00").width + (Label.charWidth >> 1);
		lastCheckTime = Midlet.currentTime;
		lastTickTime = Midlet.currentTime;
		elapsedSeconds = 0;
		idleSince = Midlet.currentTime;
		refreshTimeLabel();
		if (Config.musicOn) {
			GameMain.sound.start();
		}
		menuMode = 3;
		GameMain.dirty = true;
	}

	/**
	 * applyTimers loads the HUD sprites and sets gameStart, then cells are cleared before the
	 * scene configuration is applied. In single-player or on the host, slot 0 becomes the local
	 * player named playerName and the label arrays are recreated without any earlier joiners;
	 * every projectile slot is emptied.
	 */
	public static void enterLevel() {
		applyTimers();
		SceneLoader.clearCells();
		SceneLoader.applySceneConfig();
		Teams.reset();
		GameFlow.cellValues[0] = 1;
		if (GameFlow.gameMode == 1 || !networked) {
			GameFlow.localTeam = 0;
			GameFlow.cellLabels[0] = playerName;
			playerLabels = new Label[8];
			playerLabels[0] = new Label(GameFlow.cellLabels[0]);
			statLabels = new Label[8];
			statLabels[0] = new Label(GameFlow.cellLabels[0]);
		}
		int i = unitCap;
		while (--i >= 0) {
			units[i] = null;
		}
	}

	public static void restartLevel() {
		resumeLevel();
		menuMode = 3;
		GameMain.dirty = true;
	}

	// Shifts the running timers by the time spent in a menu.
	private static void resumeLevel() {
		gameStart += Midlet.currentTime - pauseStart;
		PlayerStats firstStats;
		if ((firstStats = SceneLoader.unitsByTeam[GameFlow.localTeam][0]).endTime != 0L) {
			firstStats.endTime += Midlet.currentTime - pauseStart;
		}
		if (firstStats.startTime != 0L) {
			firstStats.startTime += Midlet.currentTime - pauseStart;
		}
		if (firstStats.lastTime != 0L) {
			firstStats.lastTime += Midlet.currentTime - pauseStart;
		}
		if (firstStats.timerStart != 0L) {
			firstStats.timerStart += Midlet.currentTime - pauseStart;
		}
		effectStart = Midlet.currentTime;
		lastTickTime = Midlet.currentTime;
		refreshTimeLabel();
	}

	/**
	 * Does nothing while the leader's immune flag is set. Otherwise the leader's state is saved
	 * for the next level and exp is (kills * tileCost - score) * (kills * multA * multB / gridCol)
	 * with integer division, floored at 0: kills 10, score 900, gridCol 25 give (1500 - 900) *
	 * (200 / 25) = 600 * 8 = 4800.
	 */
	public static void completeLevel() {
		Unit unit;
		if (!((PlayerStats) (unit = SceneLoader.unitsByTeam[GameFlow.localTeam][0])).immune) {
			GameMain.sound.play(1, 1);
			lives = unit.lives;
			maxHp = unit.hpMax;
			hpPercent = 100 * unit.hp / unit.hpMax;
			curMp = unit.maxX;
			mpPercent = 100 * unit.curX / unit.maxX;
			for (int i2 = 0; i2 < 9; i2++) {
				slotLevels[i2] = unit.itemCounts[i2];
				slotLocked[i2] = ((PlayerStats) unit).unlocked[i2];
			}
			// With gridCol at zero the division is skipped and exp keeps its earlier value.
			if (unit.gridCol != 0) {
				unit.exp = (unit.kills * tileCost - unit.score) * (unit.kills * multA * multB / unit.gridCol);
			}
			if (unit.exp < 0) {
				unit.exp = 0;
			}
			score += unit.exp;
			if (bestScore < score) {
				bestScore = score;
			}
			solvedCount++;
			// After the last level no save is made here; mode 21 saves once the player confirms.
			if (levelFiles.length != solvedCount) {
				Overlay.save(false);
			}
			menuMode = 21;
		}
	}

	/**
	 * Does nothing while the leader exists and is immune. In single-player a missing leader counts
	 * as 0 lives, so the saved count becomes -1; network play only switches to mode 22.
	 */
	public static void failLevel() {
		PlayerStats playerStats;
		if ((playerStats = SceneLoader.unitsByTeam[GameFlow.localTeam][0]) == null || !playerStats.immune) {
			GameMain.sound.play(2, 1);
			if (!networked) {
				if (playerStats == null) {
					lives = 0;
				} else {
					lives = playerStats.lives;
				}
				lives--;
				Overlay.save(false);
			}
			menuMode = 22;
		}
	}

	// Checks every unit against pickups and moving objects.
	private void updateUnits() {
		int team = playerCount + botCount + SceneLoader.groupCount;
		while (--team >= 0) {
			int index = SceneLoader.unitsByTeam[team].length;
			while (--index >= 0) {
				Unit unit;
				if ((unit = SceneLoader.unitsByTeam[team][index]) != null && GameFlow.gameMode != 2) {
					int n = totalSlots;
					while (--n >= 0) {
						MovingUnit slot;
						if ((slot = slotUnits[n]) != null && unit.capacity == slot.width && unit.ammo == slot.height && slot.state3 != 4) {
							applyPickup(unit, slot);
						}
					}
					int dyn = unitCap;
					while (--dyn >= 0) {
						MovingUnit moving;
						if ((moving = units[dyn]) != null && moving.state3 != 2
								&& (moving.active || moving.state != unit.state || moving.mode != unit.mode)
								&& canAttack(unit, moving)) {
							resolveContact(unit, moving);
						}
					}
				}
			}
		}
	}

	/**
	 * A projectile in the unit's current cell hits while the unit is within 16 pixels of that cell
	 * along one axis; one in the target cell hits once the unit is more than 16 pixels along. Unit
	 * in cell 5 moving right with pixelOffsetX 20 and target cell 6: a shot in cell 6 hits, one in
	 * cell 5 does not.
	 */
	private static boolean canAttack(Unit unit, MovingUnit moving) {
		if (unit.width == moving.width && unit.height == moving.height || unit.capacity == moving.width && unit.ammo == moving.height) {
			if (unit.width == moving.width && unit.height == moving.height
					&& (Math.abs(unit.pixelOffsetX) < 16 && unit.pixelOffsetY == 0 || Math.abs(unit.pixelOffsetY) < 16 && unit.pixelOffsetX == 0)) {
				return true;
			}
			if (unit.capacity == moving.width && unit.ammo == moving.height
					&& (Math.abs(unit.pixelOffsetX) > 16 && unit.pixelOffsetY == 0 || Math.abs(unit.pixelOffsetY) > 16 && unit.pixelOffsetX == 0)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Vibrates for the local leader or a selected unit, applies the hit and on the host forwards
	 * it to joiners with code 32. A unit left with no hp credits a kill to the unit at
	 * [moving.mode][moving.state], which owns the shot; an immune unit gets its death timers
	 * cleared instead. arrive() then ends the projectile.
	 */
	private static void resolveContact(Unit unit, MovingUnit moving) {
		if (unit.state == 0 && unit.mode == GameFlow.localTeam || unit.selected) {
			Midlet.vibrate(250);
		}
		unit.apply(moving);
		if (networked && GameFlow.gameMode == 1) {
			GameFlow.sendTypedQuad((byte) unit.state, moving.width, moving.height, moving.itemIndex, moving.prevState, moving.rank, (byte) 32, (byte) unit.mode);
		}
		if (unit.hp <= 0 && !((PlayerStats) unit).immune && GameFlow.gameMode != 2) {
			// the owner of the shot gets the kill
			if (SceneLoader.unitsByTeam[moving.mode][moving.state] != null) SceneLoader.unitsByTeam[moving.mode][moving.state].kills++;
			// The joiners' score tables (key 5) follow the kills.
			if (networked && moving.state == 0 && SceneLoader.unitsByTeam[moving.mode][0] != null) {
				GameFlow.sendInt(SceneLoader.unitsByTeam[moving.mode][0].kills, (byte) 35, (byte) moving.mode);
			}
		} else if (((PlayerStats) unit).immune) {
			unit.deathStartTime = 0L;
			unit.collapseStartTime = 0L;
		}
		moving.arrive();
	}

	/**
	 * Same flow as resolveContact for a pickup, forwarded with code 33 and the pickup type in
	 * place of the item index.
	 */
	private static void applyPickup(Unit unit, MovingUnit moving) {
		if (moving == null || moving.state3 == 2) return;
		unit.apply(moving);
		if (networked && GameFlow.gameMode == 1) {
			GameFlow.sendTypedQuad((byte) unit.state, moving.width, moving.height, moving.type, moving.prevState, moving.rank, (byte) 33, (byte) unit.mode);
		}
		moving.arrive();
	}

	/**
	 * Runs from the end of update, so the win condition is tested at most once per checkInterval,
	 * not once per frame.
	 */
	private static void checkTimeout() {
		if (Midlet.currentTime - lastCheckTime > checkInterval) {
			SceneLoader.checkWinCondition();
			lastCheckTime = Midlet.currentTime;
		}
	}

	private static void drawTimer(Graphics graphics) {
		timeLabel.draw(graphics, Config.screenWidth - timerX, 0);
	}

	/**
	 * Splits milliseconds into minutes and seconds and pads each to two digits: 125400 ms gives 2
	 * min 5 s, shown "02:05". Negative values clamp to zero; 100 minutes or more show three
	 * digits.
	 */
	private static void refreshTimeLabel() {
		long sec = remainingTime / 1000L % 60L;
		long min;
		if ((min = remainingTime / 1000L / 60L) < 0L) min = 0L;
		if (sec < 0L) sec = 0L;
		timeLabel = new Label((min < 10L ? "0" + min : "" + min) + (sec < 10L ? ":0" + sec : ":" + sec));
	}

	/**
	 * Runs once per frame. Every case but 3 and 35 returns after its own input handling, so the
	 * simulation below runs only in play or under the exit question.
	 */
	public final void update() {
		if (networked) {
			handleCommand();
		}
		switch (menuMode) {
		case 3: // game running
			break;
		case 4: { // waiting for the players
			readyCount = 0;
			readyTotal = 0;
			int idx = 1;
			// Slot 0 is the host. A joined slot counts in readyCount and also in readyTotal if its
			// ready flag is set; an empty bot slot gets a fresh bot; any other empty slot is
			// removed from the grid and the team table.
			for (int i2 = 1; i2 < playerCount + botCount; i2++) {
				Unit unit = SceneLoader.unitsByTeam[i2][0];
				if (GameFlow.cellValues[i2] == 1) {
					readyTotal++;
					readyCount++;
					if (!GameFlow.cellFlags[i2]) {
						readyTotal--;
					}
				} else if (i2 >= playerCount && i2 < playerCount + botCount) {
					// free slots are filled with bots
					unit.pendingFacing = -2;
					// Timer drawn from 30 to 269, and the bot gets 300 - timer and timer, the same
					// 300 split as the two tank gauges. The type is 0, 1 or 2 times (tankIndex +
					// 1).
					int newTimer = (SceneLoader.random.nextInt() >>> 1) % 240 + 30;
					SceneLoader.reviveUnit(i2, 0, (byte) ((SceneLoader.random.nextInt() >>> 1) % 3 * (tankIndex + 1)), 300 - newTimer, newTimer);
					statLabels[i2] = new Label(GameMain.textSprites[311].text);
					statLabels[i2].append(new Label(" " + idx));
					playerLabels[i2] = new Label(GameMain.textSprites[311].text);
					playerLabels[i2].append(new Label(" " + idx));
					GameFlow.cellLabels[i2] = " " + idx;
					idx++;
				} else if (unit != null) {
					SceneLoader.cellGrid[1][unit.width][unit.height] = null;
					SceneLoader.unitsByTeam[i2][0] = null;
				}
			}
			// Only the host starts, once every joined slot is ready and either packet 30 came in
			// or no peer is left.
			if (readyCount == readyTotal && (autoStart || GameFlow.isHostAlone()) && GameFlow.gameMode == 1) {
				// all players are ready
				startLevel();
				GameFlow.sendInt((int) remainingTime, (byte) 7, (byte) 0);
				// The loop above drew the bots anew after case 30 had sent them: send them as they start.
				for (byte i = playerCount; i < playerCount + botCount; i++) {
					Unit bot = SceneLoader.unitsByTeam[i][0];
					GameFlow.sendIntQuad(bot.lives, bot.maxX, bot.hpMax, 0, (byte) 27, i);
					GameFlow.sendIntPair(bot.unitType, 0, (byte) 26, i);
				}
				autoStart = false;
				readyTotal = 0;
				readyCount = 0;
				resetGameView();
			}
			return;
		}
		case 5: // player menu
			// Back and a host left alone both resume play.
			if (Keys.backPressed) {
				Keys.reset();
				Keys.backPressed = false;
				startLevel();
			}
			if (GameFlow.isHostAlone()) startLevel();
			if (menu.isDirty()) GameMain.dirty = true;
			if (Keys.selectPressed) {
				Keys.selectPressed = false;
				GameMain.dirty = true;
				// Sends action 127 to the peer that owns the selected menu row.
				GameFlow.sendAction(slotOwners[(byte) menu.selectedIndex], (byte) 127);
				showBlueBubble();
				refreshEntries();
				if (GameFlow.gameMode == 2) {
					GameFlow.resetGame();
					GameMain.setState((byte) 8, GameMain.mainMenu);
				}
			} else {
				// Holding up or down moves the menu at most once per 300 ms; releasing both resets
				// inputTime so the next press acts at once.
				if (Keys.upPressed) {
					if (Midlet.currentTime - inputTime > 300L) {
						inputTime = Midlet.currentTime;
						menu.moveUp();
						GameMain.dirty = true;
					}
					return;
				}
				if (Keys.downPressed) {
					if (Midlet.currentTime - inputTime > 300L) {
						inputTime = Midlet.currentTime;
						menu.moveDown();
						GameMain.dirty = true;
					}
					return;
				}
			}
			inputTime = 0L;
			return;
		case 6:
			if (Keys.backPressed) {
				Keys.backPressed = false;
				Keys.reset();
				GameFlow.resetGame();
				GameMain.setState((byte) 8, GameMain.mainMenu);
			}
			return;
		case 7:
		case 11:
			if (Keys.backPressed) {
				Keys.backPressed = false;
				Keys.reset();
				GameFlow.resetGame();
				GameMain.setState((byte) 8, GameMain.mainMenu);
			}
			return;
		case 8: // shop
			if (Keys.selectPressed) {
				Keys.reset();
				Keys.selectPressed = false;
				// Without enough credits a notice is shown and nothing is bought; otherwise the
				// price is paid, the item applied to player 0, the game saved and state 14 shown
				// with text 200.
				if (GameMain.credits - SpriteData.levelCounts[shopIndex] < 0) {
					GameMain.showNotEnough(SpriteData.levelCounts[shopIndex]);
					return;
				}
				GameMain.credits -= SpriteData.levelCounts[shopIndex];
				SceneLoader.unitsByTeam[0][0].apply(shopItems[shopIndex]);
				GameMain.sound.play(5, 1);
				Overlay.save(false);
				GameMain.statusLabel = GameMain.textSprites[200];
				GameMain.setState((byte) 14, null);
				return;
			}
			if (Keys.backPressed) {
				Keys.backPressed = false;
				Keys.reset();
				// Back leaves the shop and shifts the timers by the time spent in it, because
				// pauseStart was set on entry.
				resumeLevel();
				menuMode = 3;
				return;
			}
			handleShopInput(GameMain.textSprites[iconBase + shopIndex]);
			return;
		case 9: // message dialog
			if (Keys.downPressed) {
				GameMain.dirty = true;
				GameMain.labelRight.setPosition(true);
				return;
			}
			if (Keys.upPressed) {
				GameMain.dirty = true;
				GameMain.labelRight.setPosition(false);
				return;
			}
			if (Keys.backPressed) {
				Keys.backPressed = false;
				Keys.reset();
				resumeLevel();
				menuMode = 3;
			}
			return;
		case 12: {
			if (Keys.left) {
				Keys.left = false;
				if (!GameFlow.isHostAlone()) {
					// Left and right step pageIndex to a neighbour slot with a leader, wrapping at
					// both ends, then keep stepping past slots not marked joined in cellValues.
					if (pageIndex - 1 >= 0 && SceneLoader.unitsByTeam[pageIndex - 1][0] != null) {
						pageIndex--;
					} else if (pageIndex - 1 < 0) {
						pageIndex = playerCount - 1;
					}
					while (GameFlow.cellValues[pageIndex] != 1) {
						if (pageIndex == 0) {
							pageIndex = playerCount - 1;
						} else {
							pageIndex--;
						}
					}
				} else {
					// Alone, the host cannot switch pages; pageEnd shows text 156 until the left
					// soft key clears it.
					pageEnd = true;
				}
			} else if (Keys.right) {
				Keys.right = false;
				if (!GameFlow.isHostAlone()) {
					if (pageIndex + 1 < playerCount && SceneLoader.unitsByTeam[pageIndex + 1][0] != null) {
						pageIndex++;
					} else if (pageIndex + 1 == playerCount) {
						pageIndex = 0;
					}
					while (GameFlow.cellValues[pageIndex] != 1) {
						if (pageIndex == playerCount - 1) {
							pageIndex = 0;
						} else {
							pageIndex++;
						}
					}
				} else {
					pageEnd = true;
				}
			}
			if (Keys.leftSoftPressed) {
				pageEnd = false;
			}
			// Key code 48 is MIDP KEY_NUM0; on the host with peers it opens the player menu.
			if (48 == Keys.lastKey && GameFlow.gameMode == 1) {
				Keys.reset();
				Keys.lastKey = 0;
				if (menu != null && !GameFlow.isHostAlone()) {
					menuMode = 5;
				}
			}
			if (53 == Keys.lastKey) {
				Keys.reset();
				Keys.lastKey = 0;
				if (showGrid) {
					showGrid = false;
				} else {
					showGrid = true;
				}
				GameMain.dirty = true;
			}
			if (Keys.backPressed) {
				Keys.backPressed = false;
				GameMain.beginLevel();
				GameMain.setState((byte) 8, GameMain.mainMenu);
				GameMain.dirty = true;
			}
			if (GameFlow.rosterChanged) {
				resetGameView();
				refreshEntries();
				GameFlow.rosterChanged = false;
			}
			return;
		}
		case 13:
			if (Keys.selectPressed) {
				Keys.selectPressed = false;
				menuMode = 12;
				return;
			}
			if (Keys.backPressed) {
				Keys.backPressed = false;
				if (GameFlow.gameMode == 1 && !GameFlow.isHostAlone() && !networked) {
					return;
				}
				GameMain.setState((byte) 8, GameMain.mainMenu);
			}
			return;
		case 14: // tank select
			if (Keys.downPressed) {
				Keys.downPressed = false;
				// Down runs 0 to 3 to 2 to 1 to 0 and up the other way; on a joiner (gameMode 2)
				// row 0 is skipped because the host picked the tank type.
				switch (selectedRow) {
				case 0:
					selectedRow = 3;
					break;
				case 1:
					if (GameFlow.gameMode == 2) {
						selectedRow = 3;
					} else {
						selectedRow = 0;
					}
					break;
				case 2:
					selectedRow = 1;
					break;
				case 3:
					selectedRow = 2;
					break;
				default:
					break;
				}
				return;
			}
			if (Keys.upPressed) {
				Keys.upPressed = false;
				switch (selectedRow) {
				case 0:
					selectedRow = 1;
					break;
				case 1:
					selectedRow = 2;
					break;
				case 2:
					selectedRow = 3;
					break;
				case 3:
					if (GameFlow.gameMode == 2) {
						selectedRow = 1;
					} else {
						selectedRow = 0;
					}
					break;
				default:
					break;
				}
				return;
			}
			if (Keys.right) {
				switch (selectedRow) {
				// Picks the next tank type, stopping at the last, and shows its first frame at
				// tankIndex * tankStep.
				case 0:
					Keys.right = false;
					if (tankIndex < tankCount - 1) {
						tankIndex++;
					} else {
						tankIndex = (byte) (tankCount - 1);
					}
					tankOffset = (byte) (tankIndex * tankStep);
					tankIcon.setFrame(tankOffset);
					break;
				case 1:
					// Steps the frame inside the current tank's range; the key flag is cleared
					// only when the frame moves.
					if (tankIcon.frameIndex < tankCount * (tankIndex + 1) - 1) {
						Keys.right = false;
						tankOffset++;
						tankIcon.setFrame(tankOffset);
					}
					break;
				case 2:
					// Moves 10 points from gaugeMax to gaugeCur, e.g. 150 and 150 become 140 and
					// 160; past maxTicks - tickLimit both snap to the limits.
					gaugeMax -= 10;
					gaugeCur += 10;
					if (gaugeCur > PlayerStats.maxTicks - PlayerStats.tickLimit) {
						gaugeMax = PlayerStats.tickLimit;
						gaugeCur = PlayerStats.maxTicks - PlayerStats.tickLimit;
					}
					break;
				case 3:
					gaugeMax += 10;
					gaugeCur -= 10;
					if (gaugeMax > PlayerStats.maxTicks - PlayerStats.tickLimit) {
						gaugeMax = PlayerStats.maxTicks - PlayerStats.tickLimit;
						gaugeCur = PlayerStats.tickLimit;
					}
					break;
				default:
					break;
				}
				return;
			}
			if (Keys.left) {
				switch (selectedRow) {
				case 0:
					Keys.left = false;
					if (tankIndex > 0) {
						tankIndex--;
					} else {
						tankIndex = 0;
					}
					tankOffset = (byte) (tankIndex * tankStep);
					tankIcon.setFrame(tankOffset);
					break;
				case 1:
					if (tankIcon.frameIndex > tankCount * tankIndex) {
						Keys.left = false;
						tankOffset--;
						tankIcon.setFrame(tankOffset);
					}
					break;
				case 2:
					gaugeMax += 10;
					gaugeCur -= 10;
					if (gaugeCur < PlayerStats.tickLimit) {
						gaugeMax = PlayerStats.maxTicks - PlayerStats.tickLimit;
						gaugeCur = PlayerStats.tickLimit;
					}
					break;
				case 3:
					gaugeMax -= 10;
					gaugeCur += 10;
					if (gaugeMax < PlayerStats.tickLimit) {
						gaugeMax = PlayerStats.tickLimit;
						gaugeCur = PlayerStats.maxTicks - PlayerStats.tickLimit;
					}
					break;
				default:
					break;
				}
				return;
			}
			// Select without fire drops the icon, resets the network game and goes to state 117.
			if (Keys.selectPressed && !Keys.firePressed) {
				Keys.reset();
				Keys.selectPressed = false;
				ImageLoader.releaseImage(tankIcon.image);
				tankIcon.image = null;
				tankIcon = null;
				System.gc();
				GameFlow.resetGame();
				GameMain.setState((byte) 117, GameMain.playMenu);
				return;
			}
			if (!Keys.backPressed && !Keys.firePressed) {
				return;
			}
			Keys.reset();
			Keys.firePressed = false;
			Keys.backPressed = false;
			// Back or fire confirms: the icon is dropped, then the host goes to state 58 and marks
			// itself ready, and a joiner waits in mode 4 while GameMain shows state 60.
			ImageLoader.releaseImage(tankIcon.image);
			tankIcon.image = null;
			tankIcon = null;
			System.gc();
			if (GameFlow.gameMode == 1) {
				GameMain.setState((byte) 58, null);
				GameFlow.cellFlags[0] = true;
				return;
			}
			if (GameFlow.gameMode == 2) {
				menuMode = 4;
				GameMain.subState = 0;
				GameMain.state = 60;
			}
			return;
		case 20:
			if (Keys.backPressed) {
				Keys.backPressed = false;
				GameMain.setState((byte) 8, GameMain.mainMenu);
			}
			return;
		case 21: // level complete
			// Select returns to the main menu while levels remain; back or fire continues below.
			if (!Keys.backPressed && !Keys.firePressed) {
				if (Keys.selectPressed && levelFiles.length != solvedCount) {
					Keys.reset();
					Keys.selectPressed = false;
					if (Config.musicOn) GameMain.sound.play(0, -1);
					GameMain.setState((byte) 8, GameMain.mainMenu);
				}
				return;
			}
			Keys.reset();
			Keys.firePressed = false;
			Keys.backPressed = false;
			// After the last level the continue option is disabled, the game saved and the closing
			// text laid out for mode 23.
			if (levelFiles.length == solvedCount) { // all levels completed
				GameMain.disableContinue();
				Overlay.save(false);
				GameMain.textSprites[171].layout(Config.screenWidth - GameMain.marginX * 2, Config.screenHeight - 20 - (Label.lineHeight << 1));
				setState((byte) 23);
				return;
			}
			// On a first launch with seven or more levels solved, state 111 is shown instead of
			// the next level.
			if (GameMain.firstLaunch && solvedCount >= 7) {
				menuMode = 4;
				GameMain.setState((byte) 111, null);
				return;
			}
			GameMain.beginLevel();
			return;
		case 22: // level failed
			if (!Keys.backPressed && !Keys.firePressed) {
				if (Keys.selectPressed) {
					Keys.reset();
					Keys.selectPressed = false;
					if (Config.musicOn) GameMain.sound.play(0, -1);
					GameMain.setState((byte) 8, GameMain.mainMenu);
				}
				return;
			}
			Keys.reset();
			Keys.firePressed = false;
			Keys.backPressed = false;
			GameMain.beginLevel();
			return;
		case 23: // all levels completed
			if (Keys.downPressed) {
				GameMain.dirty = true;
				GameMain.textSprites[171].setPosition(true);
				return;
			}
			if (Keys.upPressed) {
				GameMain.dirty = true;
				GameMain.textSprites[171].setPosition(false);
				return;
			}
			// The closing text scrolls with up and down; any other key shows overlay panel 100,
			// with the main menu set as the state to return to.
			if (!Keys.anyPressed && !Keys.actionKey) {
				return;
			}
			Keys.actionKey = false;
			Keys.anyPressed = false;
			Keys.reset();
			GameMain.returnState = 8;
			GameMain.returnMenu = GameMain.mainMenu;
			Overlay.panel.setMode(2);
			Overlay.show((byte) 100, Overlay.panel);
			GameMain.setState((byte) 17, null);
			return;
		case 34: // network results
			if (Keys.anyPressed) {
				Keys.anyPressed = false;
				Keys.reset();
				GameFlow.resetGame();
				GameMain.setState((byte) 8, GameMain.mainMenu);
			}
			return;
		case 35: // exit confirmation; the game keeps running underneath
			// Select leaves the match; back closes the question; either way this frame still runs
			// the simulation below.
			if (Keys.selectPressed) {
				Keys.selectPressed = false;
				exitToTitle();
				return;
			}
			if (Keys.backPressed) {
				Keys.backPressed = false;
				Keys.reset();
				menuMode = 3;
			}
			break;
		default:
			return;
		}
		// Joiners skip the team update and follow the host's packets.
		if (GameFlow.gameMode != 2) teams.update();
		long timePassed;
		// The timer label is refreshed only in levels with a time limit; the elapsed-second count
		// runs in any level.
		if ((timePassed = Midlet.currentTime - lastTickTime) > 1000L) {
			lastTickTime = Midlet.currentTime;
			remainingTime -= timePassed;
			elapsedSeconds++;
			if (SceneLoader.timeLimit > 0L) {
				refreshTimeLabel();
			}
			// time-limited network game ends after a minute
			if (networked && GameMain.subscriptionExpired && GameFlow.gameMode == 2 && elapsedSeconds > 60) {
				exitToTitle();
				if (GameMain.firstLaunch) {
					GameMain.setState((byte) 111, null);
					return;
				}
				GameMain.setState((byte) 112, GameMain.subscriptionMenu);
				return;
			}
			// In single-player, 30 s without an enemy on screen starts the search that points the
			// HUD arrows.
			if (!networked && idleSince > 0L && Midlet.currentTime - idleSince > 30000L) {
				findFreeCell();
			}
		}
		if (!networked) {
			// Before leaving play for the main menu or the shop, pauseStart is stored so
			// resumeLevel can shift the timers on return.
			if (Keys.backPressed) {
				Keys.reset();
				Keys.backPressed = false;
				lastTickTime = Midlet.currentTime;
				pauseStart = Midlet.currentTime;
				if (Config.musicOn) GameMain.sound.play(0, -1);
				GameMain.setState((byte) 8, GameMain.mainMenu);
			} else if (Keys.leftSoftPressed && !networked) {
				Keys.reset();
				lastTickTime = Midlet.currentTime;
				pauseStart = Midlet.currentTime;
				Keys.leftSoftPressed = false;
				buildShop();
				menuMode = 8;
			} else if (Keys.lastKey == 49) {
				Keys.reset();
				drawDialog(GameMain.textSprites[153], GameMain.textSprites[256 + solvedCount]);
			}
		} else if (Keys.backPressed) {
			Keys.backPressed = false;
			menuMode = 35;
		}
		// Key '0' sends every enabled team member without waypoints to the leader's cell; index 0,
		// the leader, is skipped.
		if (48 == Keys.lastKey) {
			Keys.lastKey = 0;
			Keys.reset();
			// idle team members head for the leader
			int i2 = SceneLoader.unitsByTeam[GameFlow.localTeam].length;
			while (--i2 >= 1) {
				Unit unit;
				if ((unit = SceneLoader.unitsByTeam[GameFlow.localTeam][i2]) != null && unit.waypoints == null && unit.enabled != 0) {
					unit.goalX = SceneLoader.unitsByTeam[GameFlow.localTeam][0].width;
					unit.goalY = SceneLoader.unitsByTeam[GameFlow.localTeam][0].height;
					unit.clearPathState();
					unit.needsRedraw = true;
				}
			}
		}
		updateSelection();
		// Units with activity 41 are removed from the scene; every other unit advances its action.
		int team = SceneLoader.unitsByTeam.length;
		while (--team >= 0) {
			int index = SceneLoader.unitsByTeam[team].length;
			while (--index >= 0) {
				Unit unit;
				if ((unit = SceneLoader.unitsByTeam[team][index]) != null) {
					if (unit.activity == 41) {
						SceneLoader.removeUnit(unit);
						continue;
					}
					unit.updateAction();
				}
			}
		}
		int n = totalSlots;
		while (--n >= 0) {
			MovingUnit slot;
			if ((slot = slotUnits[n]) != null) {
				slot.attack(slot.mainSprite);
				// In network play a slot in state 4 returns to grid layer 0 once its timeout has
				// passed since finishTime; a slot in state 3 is removed from layer 3 and from the
				// array.
				if (networked && slot.state3 == 4 && Midlet.currentTime - slot.finishTime > slot.timeout) {
					SceneLoader.cellGrid[0][slot.width][slot.height] = slot;
					slot.state3 = 0;
				}
				if (slot.state3 == 3) {
					SceneLoader.cellGrid[3][slot.width][slot.height] = null;
					slotUnits[n] = null;
				}
			}
		}
		unitOrderCount = 0;
		short clearIndex = unitCap;
		while (--clearIndex >= 0) {
			unitOrder[clearIndex] = -1;
		}
		// Finished projectiles (state3 3) are removed from the grid: types 7 and 8 live in layers
		// 3 and 0, all others in layers 4 and 2; the bounds check guards cells outside the map.
		short dynamic = unitCap;
		while (--dynamic >= 0) {
			MovingUnit moving;
			if ((moving = units[dynamic]) != null) {
				moving.attack(moving.mainSprite);
				if (moving.state3 == 3) {
					if (moving.width >= 0 && moving.height >= 0 && moving.width < SceneLoader.mapWidth && moving.height < SceneLoader.mapHeight) {
						if (moving.type != 7 && moving.type != 8) {
							SceneLoader.cellGrid[4][moving.width][moving.height] = null;
							SceneLoader.cellGrid[2][moving.width][moving.height] = null;
						} else {
							SceneLoader.cellGrid[3][moving.width][moving.height] = null;
							SceneLoader.cellGrid[0][moving.width][moving.height] = null;
						}
					}
					units[dynamic] = null;
					continue;
				}
				// Other types join unitOrder when near the view and are updated; an update result
				// of 0 drops them.
				if (moving.type != 7 && moving.type != 8) {
					if (canAct(units[dynamic].width, units[dynamic].height)) {
						unitOrder[unitOrderCount] = dynamic;
						unitOrderCount++;
					}
					if (moving.update() == 0) {
						units[dynamic] = null;
					}
					continue;
				}
				// Types 7 and 8 stay inactive while their cell holds a unit of the same team or
				// with the same index, and become active otherwise.
				PlayerStats occupant;
				if ((occupant = SceneLoader.cellGrid[1][moving.width][moving.height]) != null
						&& (occupant == null || occupant.mode == moving.mode || occupant.state == moving.state)) {
					continue;
				}
				moving.active = true;
			}
		}
		// Contacts are tested after this frame's movement so hits use the new positions.
		updateUnits();
		if (networked && 55 == Keys.lastKey && GameFlow.gameMode == 1) { // '7'
			Keys.reset();
			Keys.lastKey = 0;
			if (menu != null && !GameFlow.isHostAlone()) {
				menuMode = 5;
			}
		}
		if (53 == Keys.lastKey) {
			Keys.reset();
			Keys.lastKey = 0;
			if (showGrid) {
				showGrid = false;
			} else {
				showGrid = true;
			}
			GameMain.dirty = true;
		}
		// While shown in network play, the score table is refilled every frame.
		if (networked && showGrid) {
			GameFlow.fillTable();
		}
		if (57 == Keys.lastKey) { // '9'
			GameMain.beginLevel();
			GameMain.setState((byte) 8, GameMain.mainMenu);
			Keys.reset();
			Keys.lastKey = 0;
			GameMain.dirty = true;
		}
		if (networked && GameFlow.rosterChanged) {
			resetGameView();
			refreshEntries();
			GameFlow.rosterChanged = false;
		}
		checkTimeout();
	}

	private void handleCommand() {
		// One packet is handled per frame; command.target is the sender's team and args hold the
		// packed integers. The host (gameMode 1) checks and forwards most moves and shots, and
		// joiners (gameMode 2) apply them.
		command = GameFlow.pollPacket(viewDist);
		if (command != null) {
			switch (command.type) {
			case 2:
				menuMode = 6;
				break;
			case 5:
				menuMode = 7;
				GameFlow.resetGame();
				break;
			case 7:
				// Joiner side of the match start: time limit from the host, then startLevel.
				if (matchStarted) {
					remainingTime = GameFlow.bytesToInt(command.args[0]);
					SceneLoader.timeLimit = remainingTime;
					SceneLoader.unitsByTeam[GameFlow.localTeam][0].lives = 0;
					startLevel();
				}
				break;
			case 12: {
				byte sender = command.target;
				int index = GameFlow.bytesToInt(command.args[0]);
				int cX = GameFlow.bytesToInt(command.args[1]);
				int cY = GameFlow.bytesToInt(command.args[2]);
				byte item = (byte) GameFlow.bytesToInt(command.args[3]);
				int slot = GameFlow.bytesToInt(command.args[4]);
				byte rank = (byte) GameFlow.bytesToInt(command.args[5]);
				if (!isUnitIndex(sender, index) || slot < -1 || slot >= units.length) {
					break;
				}
				Unit unit;
				if ((unit = SceneLoader.unitsByTeam[sender][index]) != null) {
					if (GameFlow.gameMode == 1) {
						// The host fires a new shot when the slot is -1 and sends it on with the
						// slot it got, so joiners create it in the same slot.
						if (slot == -1) {
							slot = unit.fire(cX, cY, rank, item, slot);
						}
						if (slot >= 0 && slot < units.length && units[slot] != null && units[slot].state3 != 2) {
							GameFlow.sendTypedQuad((byte) index, cX, cY, item, slot, rank, (byte) 12, (byte) sender);
						}
						break;
					}
					// A joiner ignores a shot whose slot already holds a projectile in state 2.
					if (slot != -1 && units[slot] != null && units[slot].state3 == 2) {
						break;
					}
					unit.fire(cX, cY, rank, item, slot);
				}
				break;
			}
			case 14: {
				byte sender = command.target;
				int index = GameFlow.bytesToInt(command.args[3]);
				if (!isUnitIndex(sender, index) || SceneLoader.unitsByTeam[sender][index] == null) {
					break;
				}
				// Moves of the local team are ignored; they started here.
				if (GameFlow.localTeam != sender) {
					Unit unit = SceneLoader.unitsByTeam[sender][index];
					int cX = GameFlow.bytesToInt(command.args[0]);
					int cY = GameFlow.bytesToInt(command.args[1]);
					int facing = GameFlow.bytesToInt(command.args[2]);
					if (!isMapCell(cX, cY)) {
						break;
					}
					PlayerStats occupant;
					// On the host a cell held by another unit rejects the move: the unit returns
					// to its target cell and the sender gets packet 24 with its facing and cell.
					if (GameFlow.gameMode == 1 && (occupant = SceneLoader.cellGrid[1][cX][cY]) != null && occupant != unit) {
						// cell is taken: send the unit back
						unit.moveToCell(unit.capacity, unit.ammo);
						GameFlow.sendIntQuad(unit.facing, unit.width, unit.height, (byte) index, (byte) 24, (byte) sender);
						break;
					}
					// The unit walks to the new cell from zero offset, with capacity and ammo set
					// to that cell as its target; a facing change with no turn pending is applied
					// as given.
					unit.pendingFacing = unit.startMove(cX, cY, (byte) -2);
					if (unit.facing != facing && unit.pendingFacing == -2) {
						unit.pendingFacing = (byte) facing;
						unit.lastFacing = (byte) facing;
					}
					unit.moveStartTime = Midlet.currentTime;
					unit.moveElapsed = 0L;
					unit.capacity = cX;
					unit.ammo = cY;
					unit.pixelOffsetX = 0;
					unit.pixelOffsetY = 0;
					unit.inMotion = false;
					if (GameFlow.gameMode == 1) {
						GameFlow.sendIntQuad(cX, cY, facing, index, (byte) 14, (byte) sender);
					}
				}
				break;
			}
			case 21:
				if (GameFlow.gameMode == 2) {
					// A joiner learns how many player and bot slots the host uses.
					playerCount = (byte) GameFlow.bytesToInt(command.args[0]);
					botCount = (byte) GameFlow.bytesToInt(command.args[1]);
				}
				break;
			case 22:
				if (GameFlow.gameMode == 2 && !matchStarted) {
					pendingText = new String(command.args[0]);
					tankIndex = (byte) GameFlow.bytesToInt(command.args[1]);
					selectedRow = 1;
					tankOffset = (byte) (tankIndex * tankStep);
					// Keys pressed while waiting for the host must not act on the tank choice.
					Keys.reset();
					menuMode = 14;
				}
				break;
			case 24:
				// Position correction: the unit takes the sent facing and jumps to the cell.
				if (matchStarted) {
					byte sender = command.target;
					int slot = GameFlow.bytesToInt(command.args[3]);
					int cX = GameFlow.bytesToInt(command.args[1]);
					int cY = GameFlow.bytesToInt(command.args[2]);
					if (!isUnitIndex(sender, slot) || SceneLoader.unitsByTeam[sender][slot] == null || !isMapCell(cX, cY)) {
						break;
					}
					Unit un;
					(un = SceneLoader.unitsByTeam[sender][slot]).facing = (byte) GameFlow.bytesToInt(command.args[0]);
					un.moveToCell(cX, cY);
				}
				break;
			case 25:
				if (matchStarted) {
					byte sender = command.target;
					int slot = GameFlow.bytesToInt(command.args[3]);
					if (GameFlow.localTeam != sender && isUnitIndex(sender, slot) && SceneLoader.unitsByTeam[sender][slot] != null) {
						int b1 = GameFlow.bytesToInt(command.args[0]);
						int b2 = GameFlow.bytesToInt(command.args[1]);
						int b3 = GameFlow.bytesToInt(command.args[2]);
						Unit un;
						(un = SceneLoader.unitsByTeam[sender][slot]).tag = b1;
						un.enabled = b2;
						un.health = b3;
						SceneLoader.unitsByTeam[sender][slot] = un;
						if (GameFlow.gameMode == 1) GameFlow.sendIntQuad(b1, b2, b3, (byte) slot, (byte) 25, (byte) sender);
					}
				}
				break;
			case 26:
				// Revives another team's unit with the sent type and its own hp and mp maxima.
				if (matchStarted && GameFlow.localTeam != command.target) {
					byte sender = command.target;
					int status = GameFlow.bytesToInt(command.args[1]);
					if (!isUnitIndex(sender, status) || SceneLoader.unitsByTeam[sender][status] == null) {
						break;
					}
					byte spawnType = (byte) GameFlow.bytesToInt(command.args[0]);
					PlayerStats user = SceneLoader.unitsByTeam[sender][status];
					SceneLoader.reviveUnit(sender, status, spawnType, user.hpMax, user.maxX);
				}
				break;
			case 27:
				if (matchStarted) {
					byte sender = command.target;
					int slot = GameFlow.bytesToInt(command.args[3]);
					if (GameFlow.gameMode == 2 && GameFlow.localTeam != sender && isUnitIndex(sender, slot) && SceneLoader.unitsByTeam[sender][slot] != null) {
						Unit un;
						(un = SceneLoader.unitsByTeam[sender][slot]).lives = GameFlow.bytesToInt(command.args[0]);
						// A joiner takes another team's lives and sets current and maximum mp and
						// hp to the sent values.
						un.curX = un.maxX = GameFlow.bytesToInt(command.args[1]);
						un.hp = un.hpMax = GameFlow.bytesToInt(command.args[2]);
						SceneLoader.unitsByTeam[sender][slot] = un;
					}
				}
				break;
			case 30:
				// Host side of a join: the joiner's leader is revived with its tank, then packets
				// 27, 25, 24 and 26 go out for every player slot and each leader is put into grid
				// layer 1. autoStart lets mode 4 start the match.
				if (GameFlow.gameMode == 1) {
					int col = GameFlow.bytesToInt(command.args[1]);
					int capacity = GameFlow.bytesToInt(command.args[2]);
					byte idVal = (byte) GameFlow.bytesToInt(command.args[0]);
					if (!isUnitIndex(command.target, 0)) {
						break;
					}
					SceneLoader.reviveUnit(command.target, 0, idVal, capacity, col);
					// send the state of every player to the clients
					for (byte i = 0; i < playerCount + botCount; i++) {
						if (SceneLoader.unitsByTeam[i][0] != null) {
							Unit un;
							GameFlow.sendIntQuad((un = SceneLoader.unitsByTeam[i][0]).lives, un.maxX, un.hpMax, 0, (byte) 27, i);
							GameFlow.sendIntQuad(un.tag, un.enabled, un.health, 0, (byte) 25, i);
							GameFlow.sendIntQuad(un.facing, un.width, un.height, 0, (byte) 24, i);
							GameFlow.sendIntPair(un.unitType, 0, (byte) 26, i);
							SceneLoader.cellGrid[1][un.width][un.height] = un;
						}
					}
					autoStart = true;
					resetGameView();
				}
				break;
			case 32: {
				byte sender = command.target;
				int index = GameFlow.bytesToInt(command.args[0]);
				int cX = GameFlow.bytesToInt(command.args[1]);
				int cY = GameFlow.bytesToInt(command.args[2]);
				byte dir = (byte) GameFlow.bytesToInt(command.args[3]);
				int slot = GameFlow.bytesToInt(command.args[4]);
				byte spd = (byte) GameFlow.bytesToInt(command.args[5]);
				if (!isUnitIndex(sender, index) || slot >= units.length || !isMapCell(cX, cY)) {
					break;
				}
				Unit unit = SceneLoader.unitsByTeam[sender][index];
				// dir indexes the sender's itemCounts, so it must be a valid item.
				if (unit == null || dir < 0 || dir >= unit.itemCounts.length) {
					break;
				}
				// A joiner creates the projectile in the host's slot and takes one from the
				// sender's item count, or moves an existing one, then resolves the hit locally.
				if (GameFlow.gameMode == 2 && slot >= 0) {
					if (units[slot] == null) {
						units[slot] = new MovingUnit(dir, cX, cY, slot, index, sender);
						unit.itemCounts[dir]--;
						if (sender == GameFlow.localTeam && index == 0) {
							hudLabels[3] = new Label(unit.itemCounts[unit.itemIndex] + "");
						}
					} else {
						units[slot].width = cX;
						units[slot].height = cY;
						((PlayerStats) units[slot]).rank = spd;
					}
					SceneLoader.cellGrid[2][cX][cY] = units[slot];
					resolveContact(unit, units[slot]);
				}
				break;
			}
			case 33: {
				byte sender = command.target;
				int senderId = GameFlow.bytesToInt(command.args[0]);
				int worldX = GameFlow.bytesToInt(command.args[1]);
				int worldY = GameFlow.bytesToInt(command.args[2]);
				int slotId = GameFlow.bytesToInt(command.args[4]);
				byte itemId = (byte) GameFlow.bytesToInt(command.args[5]);
				if (!isUnitIndex(sender, senderId) || SceneLoader.unitsByTeam[sender][senderId] == null
						|| slotId < 0 || slotId >= slotUnits.length || slotUnits[slotId] == null || !isMapCell(worldX, worldY)) {
					break;
				}
				Unit unit = SceneLoader.unitsByTeam[sender][senderId];
				// A joiner fills the pickup slot with the host's cell, owner and value, then
				// applies it to the unit.
				if (GameFlow.gameMode == 2) {
					slotUnits[slotId].width = worldX;
					slotUnits[slotId].height = worldY;
					slotUnits[slotId].prevState = slotId;
					slotUnits[slotId].mode = sender;
					slotUnits[slotId].state = senderId;
					((PlayerStats) slotUnits[slotId]).rank = itemId;
					applyPickup(unit, slotUnits[slotId]);
				}
				break;
			}
			case 34: {
				// Results: missing score-screen names are taken from the cell labels, units sorted
				// by score, the network game reset and mode 34 shown.
				Keys.reset();
				for (int i2 = 0; i2 < statLabels.length; i2++) {
					if (statLabels[i2] == null) {
						statLabels[i2] = new Label(GameFlow.cellLabels[i2]);
					}
				}
				SceneLoader.sortUnitsByScore();
				GameFlow.resetGame();
				menuMode = 34;
				break;
			}
			case 35: {
				byte level = command.target;
				int points = GameFlow.bytesToInt(command.args[0]);
				// The target byte is the team whose kill count is sent; the label shown in mode 34
				// and the leader's kills both change.
				if (level < 0 || level >= playerScores.length || !isUnitIndex(level, 0) || SceneLoader.unitsByTeam[level][0] == null) {
					break;
				}
				playerScores[level] = new Label("" + points);
				SceneLoader.unitsByTeam[level][0].kills = points;
				break;
			}
			case 36:
				if (GameFlow.gameMode == 2) {
					byte target = command.target;
					int unitId = GameFlow.bytesToInt(command.args[3]);
					int resource = GameFlow.bytesToInt(command.args[1]);
					int quantity = GameFlow.bytesToInt(command.args[2]);
					if (!isUnitIndex(target, unitId) || SceneLoader.unitsByTeam[target][unitId] == null) {
						break;
					}
					SceneLoader.unitsByTeam[target][unitId].handleArrival(true, resource, quantity);
				}
				break;
			case 37:
				if (GameFlow.gameMode == 2) {
					// a player was destroyed
					byte target = command.target;
					if (!isUnitIndex(target, 0) || SceneLoader.unitsByTeam[target][0] == null) {
						break;
					}
					Unit unit;
					(unit = SceneLoader.unitsByTeam[target][0]).flashTime = Midlet.currentTime;
					unit.sprite.setFrameOrder(unit.deathFrames);
					unit.sprite.setFrame(0);
					unit.shield = 0;
					unit.hp = 0;
					unit.lives = 0;
					unit.activity = 11;
					((PlayerStats) unit).immune = true;
					unit.deathStartTime = Midlet.currentTime;
					unit.collapseStartTime = Midlet.currentTime;
					unit.dying = true;
					unit.showBuildBar = true;
					unit.inMotion = true;
					if (unit.state == 0 && target == GameFlow.localTeam || unit.enabled == 0) {
						GameMain.sound.play(7, 1);
						startShake((short) 2);
						break;
					}
					GameMain.sound.play(6, 1);
					startShake((short) 3);
				}
				break;
			case 38:
				if (GameFlow.gameMode == 2) {
					byte target = command.target;
					if (!isUnitIndex(target, 0) || SceneLoader.unitsByTeam[target][0] == null) {
						break;
					}
					Unit unit;
					(unit = SceneLoader.unitsByTeam[target][0]).buildSprite.setFrame(0);
					unit.activity = 40;
					unit.collapseStartTime = Midlet.currentTime;
					unit.sprite.setFrameOrder(unit.buildFrames);
					unit.sprite.setFrame(0);
					unit.showBuildBar = false;
					unit.flashTime = Midlet.currentTime;
				}
				break;
			case 39:
				if (GameFlow.gameMode == 1) {
					byte target = command.target;
					byte flag;
					// The host marks the sending slot ready when the flag is 1; mode 4 counts it.
					if ((flag = (byte) GameFlow.bytesToInt(command.args[0])) == 1 && target >= 0 && target < GameFlow.cellFlags.length) {
						GameFlow.cellFlags[target] = true;
					}
				}
				break;
			case 40: {
				int cX = GameFlow.bytesToInt(command.args[1]);
				int cY = GameFlow.bytesToInt(command.args[2]);
				int slot = GameFlow.bytesToInt(command.args[4]);
				byte spd = (byte) GameFlow.bytesToInt(command.args[5]);
				// A joiner moves the projectile to the sent cell and ends it.
				if (GameFlow.gameMode == 2 && slot >= 0 && slot < units.length && units[slot] != null && isMapCell(cX, cY)) {
					units[slot].width = cX;
					units[slot].height = cY;
					((PlayerStats) units[slot]).rank = spd;
					units[slot].arrive();
				}
				break;
			}
			case 120:
				// A joiner names the sending slot and rebuilds a one-row menu.
				if (GameFlow.gameMode == 2 && isPlayerSlot(command.target) && GameFlow.cellLabels[command.target] != null) {
					playerLabels[command.target] = new Label(GameFlow.cellLabels[command.target]);
					statLabels[command.target] = new Label(GameFlow.cellLabels[command.target]);
					menu = new Menu(new Label[] { playerLabels[0] });
					menu.place(-1, -2);
				}
				break;
			case 121:
				if (GameFlow.gameMode == 2) {
					resetGameView();
				}
				break;
			case 122:
				// The host names the new joiner, rebuilds the player menu and sends the slot
				// counts (21) and its tank choice (22).
				if (GameFlow.gameMode == 1 && isPlayerSlot(command.target)) {
					playerLabels[command.target] = new Label(GameFlow.cellLabels[command.target]);
					playerLabels[0] = new Label(playerName);
					refreshEntries();
					GameFlow.sendIntPair(playerCount, botCount, (byte) 21, GameFlow.localTeam);
					GameFlow.sendTextWithCode(pendingText, tankIndex, (byte) 22, GameFlow.localTeam);
				}
				break;
			default:
				break;
			}
			// Any packet forces a repaint.
			GameMain.dirty = true;
		}
	}

	/**
	 * Packet fields give team and index; callers check them here before indexing unitsByTeam.
	 */
	private static boolean isUnitIndex(int team, int index) {
		return team >= 0 && team < SceneLoader.unitsByTeam.length && index >= 0 && index < SceneLoader.unitsByTeam[team].length;
	}

	private static boolean isMapCell(int x, int y) {
		return x >= 0 && y >= 0 && x < SceneLoader.mapWidth && y < SceneLoader.mapHeight;
	}

	private static boolean isPlayerSlot(int slot) {
		return slot >= 0 && slot < playerLabels.length && slot < statLabels.length && slot < GameFlow.cellLabels.length;
	}

	/**
	 * Draws the current sub-screen; most cases repaint the menu background through GameMain.paint
	 * first.
	 */
	public final void render(Graphics graphics) {
		switch (menuMode) {
		case 3: // game running
			// Nothing is drawn until a leader exists; anchor 20 is Graphics.TOP | LEFT for the
			// full-screen backdrop.
			if (GameMain.dirty) {
				byte b1;
				if (networked) {
					b1 = GameFlow.localTeam;
				} else {
					b1 = 0;
				}
				if (SceneLoader.unitsByTeam[b1][0] != null) {
					drawMap(graphics);
					drawHud(graphics);
				}
				if (backdrop != null) {
					graphics.drawImage(backdrop, 0, 0, 20);
				}
				// Each bubble keeps dirty set while shown, so the frame after it expires is
				// redrawn without it.
				if (Midlet.currentTime - speechTime < bubbleDuration) {
					bubbleA.draw(graphics, 0, 20);
					GameMain.dirty = true;
				}
				if (Midlet.currentTime - bubbleTime < bubbleDuration) {
					bubbleC.draw(graphics, Config.screenWidth - bubbleC.width, 20);
					GameMain.dirty = true;
				}
				if (Midlet.currentTime - nameTime < bubbleDuration) {
					bubbleB.draw(graphics, Config.screenWidth - bubbleB.width, 20);
					GameMain.dirty = true;
				}
				if (networked && showGrid) GameFlow.paintTable(graphics, -1, -1);
			}
			return;
		case 4: // waiting for the players
			if (readyCount != readyTotal) {
				drawCaption(graphics, GameMain.textSprites[152], null);
			}
			return;
		case 5: // player menu
			GameMain.paint(graphics);
			menu.paint(graphics);
			GameMain.drawButtons(graphics, -1, 8);
			return;
		case 6:
			GameMain.paint(graphics);
			// Message centered on the screen: x from text width, y from half the line count times
			// lineHeight.
			GameMain.textSprites[102].draw(graphics, Config.screenWidth - GameMain.textSprites[102].textWidth >> 1, (Config.screenHeight >> 1) - (GameMain.textSprites[102].height * Label.lineHeight >> 1), Config.screenWidth - (Label.charWidth << 1));
			GameMain.drawButtons(graphics, -1, 13);
			return;
		case 7:
			GameMain.paint(graphics);
			GameMain.textSprites[104].draw(graphics, Config.screenWidth - GameMain.textSprites[104].textWidth >> 1, (Config.screenHeight >> 1) - (GameMain.textSprites[104].height * Label.lineHeight >> 1), Config.screenWidth - (Label.charWidth << 1));
			GameMain.drawButtons(graphics, -1, 13);
			return;
		case 8: // shop
			GameMain.paint(graphics);
			drawShop(graphics, GameMain.textSprites[iconBase + shopIndex]);
			GameMain.drawButtons(graphics, 31, 8);
			return;
		case 9: // message dialog
			if (GameMain.dirty) {
				GameMain.paint(graphics);
				GameMain.labelLeft.draw(graphics, -199, Label.gap >> 1);
				GameMain.labelRight.drawFramed(graphics, GameMain.marginX, 5 + (Label.gap >> 1) + Label.lineHeight);
				GameMain.drawButtons(graphics, -1, 13);
				GameMain.dirty = false;
			}
			return;
		case 11:
			if (popupLabel != null) {
				GameMain.paint(graphics);
				popupLabel.draw(graphics, Config.screenWidth - popupLabel.textWidth >> 1, (Config.screenHeight >> 1) - (popupLabel.height * Label.lineHeight >> 1), Config.screenWidth - (Label.charWidth << 1));
				GameMain.drawButtons(graphics, -1, 13);
			}
			return;
		case 12:
			// Draws the chosen page; the map itself centers on the local leader.
			if (GameMain.dirty && SceneLoader.unitsByTeam[pageIndex][0] != null) {
				drawMap(graphics);
				if (pageEnd) {
					GameMain.textSprites[156].draw(graphics, 6, 48, Config.screenWidth - GameMain.buttonMargin * 2);
					GameMain.drawButtons(graphics, 13, 108);
					return;
				}
				GameMain.drawButtons(graphics, -1, 108);
			}
			return;
		case 13:
			GameMain.paint(graphics);
			GameMain.textSprites[154].draw(graphics, 6, 48, Config.screenWidth - GameMain.buttonMargin * 2);
			if (GameFlow.gameMode == 1 && !GameFlow.isHostAlone()) {
				GameMain.drawButtons(graphics, 9, -1);
			} else {
				GameMain.drawButtons(graphics, 9, 6);
			}
			return;
		case 14: // tank select
			GameMain.paint(graphics);
			// The icon sheet is loaded on the first frame, cut into 3 x 3 frames and placed; that
			// frame returns before drawing the rest.
			if (tankIcon == null) {
				// the icon sheet holds 3x3 frames
				Image image;
				iconW = (image = ImageLoader.loadImage("tank_icon", false)).getWidth() / 3;
				iconH = image.getHeight() / 3;
				tankIcon = new Sprite(image, (short) iconW, (short) iconH);
				tankIcon.setFrame(tankOffset);
				iconX = Config.screenWidth - iconW >> 1;
				iconY = (Config.screenHeight - iconH >> 2) - iconOffsetY;
				tankIcon.setPosition((short) iconX, (short) iconY);
				return;
			}
			GameMain.textSprites[296 + tankIndex].draw(graphics, -199, Label.gap >> 1);
			tankIcon.paint(graphics);
			// The focused row is marked by an arrow on each side; the right one uses transform 2.
			switch (selectedRow) {
			case 0: {
				int d = Config.screenWidth - GameMain.textSprites[296 + tankIndex].width >> 1;
				arrowSprite.setPosition((short) (d - barX - Label.gap), (short) 0);
				arrowSprite.paint(graphics);
				arrowSprite.transform = 2;
				arrowSprite.setPosition((short) (d + barX + GameMain.textSprites[296 + tankIndex].width + Label.gap), (short) 0);
				arrowSprite.paint(graphics);
				arrowSprite.transform = 0;
				break;
			}
			case 1:
				arrowSprite.setPosition((short) (iconX - barX - Label.gap), (short) (iconY + (iconH + barH) >> 1));
				arrowSprite.paint(graphics);
				arrowSprite.transform = 2;
				arrowSprite.setPosition((short) (iconX + barX + iconW + Label.gap), (short) (iconY + (iconH + barH) >> 1));
				arrowSprite.paint(graphics);
				arrowSprite.transform = 0;
				break;
			case 2:
				arrowSprite.setPosition((short) (labelX - barX - Label.gap), (short) (labelY + (Label.charWidth << 1)));
				arrowSprite.paint(graphics);
				arrowSprite.transform = 2;
				arrowSprite.setPosition((short) (labelX + barX + labelW + Label.gap), (short) (labelY + (Label.charWidth << 1)));
				arrowSprite.paint(graphics);
				arrowSprite.transform = 0;
				break;
			case 3:
				arrowSprite.setPosition((short) (labelX - barX - Label.gap), (short) (labelY2 + (Label.charWidth << 1)));
				arrowSprite.paint(graphics);
				arrowSprite.transform = 2;
				arrowSprite.setPosition((short) (labelX + barX + labelW + Label.gap), (short) (labelY2 + (Label.charWidth << 1)));
				arrowSprite.paint(graphics);
				arrowSprite.transform = 0;
				break;
			default:
				break;
			}
			GameMain.textSprites[162].draw(graphics, Config.screenWidth - GameMain.textSprites[162].width >> 1, labelY);
			// Bars scale to a total of 300: labelW 120 and gaugeCur 150 fill 120 * 150 / 300 = 60
			// pixels.
			int w = labelW * gaugeCur / 300;
			graphics.setColor(12700877);
			graphics.drawRect(labelX, labelY + Label.gap, labelW, barH - (Label.gap >> 1));
			graphics.setColor(255);
			graphics.fillRect(labelX + 2, labelY + Label.gap + 2, w - 3, barH - (Label.gap >> 1) - 3);
			GameMain.textSprites[163].draw(graphics, Config.screenWidth - GameMain.textSprites[163].width >> 1, labelY2);
			int v = labelW * gaugeMax / 300;
			graphics.setColor(12700877);
			graphics.drawRect(labelX, labelY2 + Label.gap, labelW, barH - (Label.gap >> 1));
			graphics.setColor(65280);
			graphics.fillRect(labelX + 2, labelY2 + Label.gap + 2, v - 3, barH - (Label.gap >> 1) - 3);
			GameMain.drawButtons(graphics, 12, 112);
			return;
		case 20:
			GameMain.paint(graphics);
			GameMain.textSprites[110].draw(graphics, Config.screenWidth - GameMain.textSprites[110].textWidth >> 1, (Config.screenHeight >> 1) - (GameMain.textSprites[110].height * Label.lineHeight >> 1), Config.screenWidth - (Label.charWidth << 1));
			GameMain.drawButtons(graphics, -1, 9);
			return;
		case 21: { // level complete
			GameMain.paint(graphics);
			GameMain.textSprites[109].draw(graphics, -199, Label.gap >> 1);
			Unit humanAct = SceneLoader.unitsByTeam[GameFlow.localTeam][0];
			// Starts the block so its 8 line heights sit in the middle of the screen.
			int countdown = Config.screenHeight - 8 * Label.lineHeight >> 1;
			int startUp = 2 * Label.gap;
			GameMain.textSprites[121].draw(graphics, startUp, countdown);
			new Label("" + humanAct.kills).draw(graphics, Config.screenWidth - 2 * startUp - 2 * Label.charWidth, countdown);
			countdown += Label.lineHeight;
			GameMain.textSprites[122].draw(graphics, startUp, countdown);
			new Label("" + humanAct.gridCol).draw(graphics, Config.screenWidth - 2 * startUp - 2 * Label.charWidth, countdown);
			countdown += Label.lineHeight;
			GameMain.textSprites[123].draw(graphics, startUp, countdown);
			new Label("" + humanAct.score).draw(graphics, Config.screenWidth - 2 * startUp - 2 * Label.charWidth, countdown);
			countdown += 2 * Label.lineHeight;
			GameMain.textSprites[111].draw(graphics, -199, countdown);
			countdown += 2 * Label.lineHeight;
			GameMain.textSprites[119].draw(graphics, startUp, countdown);
			new Label("" + humanAct.exp).draw(graphics, Config.screenWidth - 2 * startUp - 2 * Label.charWidth, countdown);
			countdown += Label.lineHeight;
			GameMain.textSprites[172].draw(graphics, startUp, countdown);
			new Label("" + score).draw(graphics, Config.screenWidth - 2 * startUp - 2 * Label.charWidth, countdown);
			if (levelFiles.length == solvedCount) {
				GameMain.drawButtons(graphics, -1, 13);
			} else {
				GameMain.drawButtons(graphics, 108, 112);
			}
			return;
		}
		case 22: // level failed
			GameMain.paint(graphics);
			GameMain.textSprites[110].draw(graphics, Config.screenWidth - GameMain.textSprites[110].textWidth >> 1, (Config.screenHeight >> 1) - (GameMain.textSprites[110].height * Label.lineHeight >> 1), Config.screenWidth - (Label.charWidth << 1));
			GameMain.drawButtons(graphics, 108, 113);
			return;
		case 23: // all levels completed
			if (GameMain.dirty) {
				GameMain.paint(graphics);
				GameMain.textSprites[170].draw(graphics, -199, Label.gap >> 1);
				GameMain.textSprites[171].drawFramed(graphics, GameMain.marginX, 5 + (Label.gap >> 1) + Label.lineHeight);
				GameMain.drawButtons(graphics, -1, 13);
				GameMain.dirty = false;
			}
			return;
		case 34: { // network results
			GameMain.paint(graphics);
			GameMain.textSprites[111].draw(graphics, -199, Label.gap >> 1);
			short col1 = (short) (Config.screenWidth - (Label.charWidth << 3));
			byte row = 0;
			// Only slots with both a name and a score get a row, so rows stay packed.
			for (int i = 0; i < botCount + playerCount; i++) {
				if (i < statLabels.length && statLabels[i] != null && playerScores[i] != null) {
					statLabels[i].draw(graphics, Label.charWidth, (Label.lineHeight << 1) + row * Label.lineHeight);
					playerScores[i].draw(graphics, col1, (Label.lineHeight << 1) + row * Label.lineHeight);
					row++;
				}
			}
			GameMain.drawButtons(graphics, -1, 13);
			return;
		}
		case 35: { // exit confirmation
			GameMain.paint(graphics);
			Label msg;
			short msgW = (msg = GameMain.textSprites[124]).width;
			int maxW = Config.screenWidth - (Label.charWidth << 2);
			// A message wider than the screen minus four characters is wrapped and centered by its
			// width.
			if (msgW <= maxW) {
				msg.draw(graphics, -199, (Config.screenHeight >> 1) - (Label.lineHeight << 1));
			} else {
				msg.layout(maxW, 0);
				msg.draw(graphics, Config.screenWidth - msg.textWidth >> 1, (Config.screenHeight >> 1) - (Label.lineHeight << 1), msg.textWidth);
			}
			GameMain.drawButtons(graphics, 9, 10);
			return;
		}
		default:
			break;
		}
	}

	// True when the tile lies on or next to the visible part of the map.
	private static boolean canAct(int x, int y) {
		// Tiles are 24 pixels; one tile of margin is allowed on each side. With scrollX 48 and a
		// 176-pixel screen, columns 1 to 10 pass, visible ones being 2 to 9.
		if ((x + 1) * 24 >= SceneLoader.scrollView.getScrollX() && (y + 1) * 24 >= SceneLoader.scrollView.getScrollY()
				&& (x - 1) * 24 < SceneLoader.scrollView.getScrollX() + Config.screenWidth
				&& (y - 1) * 24 < SceneLoader.scrollView.getScrollY() + Config.screenHeight) {
			return true;
		}
		return false;
	}

	/**
	 * Centers the view on the local leader, rounding the center down to a tile: a 176-pixel width
	 * gives 88 - 16 = 72, so a leader in column 10 with offset 6 scrolls to 240 - 72 + 6 = 174.
	 * With no leader it shows (24, 24). It sets dirty, so play redraws every frame.
	 */
	private static void drawMap(Graphics graphics) {
		Unit unit;
		byte b1;
		if (networked) {
			b1 = GameFlow.localTeam;
		} else {
			b1 = 0;
		}
		unit = SceneLoader.unitsByTeam[b1][0];
		int centerX = (Config.screenWidth >> 1) - (Config.screenWidth >> 1) % 24;
		int centerY = (Config.screenHeight >> 1) - (Config.screenHeight >> 1) % 24;
		int scrollX;
		int scrollY;
		if (unit != null) {
			scrollX = unit.width * 24 - centerX + unit.pixelOffsetX;
			scrollY = unit.height * 24 - centerY + unit.pixelOffsetY;
		} else {
			scrollX = 24;
			scrollY = 24;
		}
		SceneLoader.scrollView.scrollBy(scrollX - SceneLoader.scrollView.getScrollX(), scrollY - SceneLoader.scrollView.getScrollY());
		SceneLoader.drawMap(graphics);
		GameMain.dirty = true;
	}

	// Weapon selection; the selector stays open for a second after the last key press.
	private static void updateSelection() {
		byte b1;
		if (networked) {
			b1 = GameFlow.localTeam;
		} else {
			b1 = 0;
		}
		PlayerStats stats = SceneLoader.unitsByTeam[b1][0];
		// The first press opens the selector and, in the same call, also switches weapon.
		if (!statusShown && (Keys.altKey || Keys.actionKey)) {
			statusShown = true;
			statusStart = Midlet.currentTime;
		}
		if (statusShown) {
			if (Midlet.currentTime - statusStart > 1000L) {
				statusShown = false;
			}
			// Action steps back and the other key forward, skipping locked items; each press keeps
			// the selector open one more second.
			if (Keys.actionKey) {
				Keys.reset();
				Keys.actionKey = false;
				statusStart = Midlet.currentTime;
				stats.rotateBack(stats.itemIndex);
				while (!stats.unlocked[stats.itemIndex]) {
					stats.rotateBack(stats.itemIndex);
				}
				hudLabels[3] = new Label(stats.itemCounts[stats.itemIndex] + "");
			}
			if (Keys.altKey) {
				Keys.reset();
				Keys.altKey = false;
				statusStart = Midlet.currentTime;
				stats.rotateForward(stats.itemIndex);
				while (!stats.unlocked[stats.itemIndex]) {
					stats.rotateForward(stats.itemIndex);
				}
				hudLabels[3] = new Label(stats.itemCounts[stats.itemIndex] + "");
			}
		}
	}

	/**
	 * Uses the local team's leader even offline, where drawMap uses team 0.
	 */
	private static void drawHud(Graphics graphics) {
		Unit unit = SceneLoader.unitsByTeam[GameFlow.localTeam][0];
		drawTimerPanel(graphics, unit);
		if (statusShown) {
			short cell = guiSheet.regions[1][2];
			drawToolbar(graphics, cell);
			slotX = 0;
			// Only unlocked items 1 to 8 get an icon, each 19 pixels right of the last; the
			// selected one gets the marker and is shifted down by lineOffset.
			for (byte b2 = 0; b2 < 8; b2++) {
				if (((PlayerStats) unit).unlocked[b2 + 1]) {
					short b3 = (short) (cell >> 1);
					short b4 = (short) (17 + 19 * slotX);
					if (b2 + 1 == unit.itemIndex) {
						guiSheet.setPosition((short) (b4 + 2 - 9), (short) 0);
						guiSheet.setFrame(2);
						guiSheet.paint(graphics);
						b3 += lineOffset;
					}
					slotX++;
					guiSheet.setPosition(b4, (short) (b3 - 1));
					guiSheet.setFrame(b2 + 3);
					guiSheet.paint(graphics);
				}
			}
			// This frame is what drawStatusBar paints beside the item count.
			guiSheet.setFrame(unit.itemIndex - 1 + 3);
		}
		drawStatusBar(graphics);
		if (!networked) {
			// arrows pointing at the nearest enemy
			int n2 = Config.screenHeight - 18 >> 1;
			int n3 = Config.screenWidth >> 1;
			graphics.setColor(16711680);
			if (arrowLeft) {
				graphics.drawLine(0, n2, 6, n2 - 6);
				graphics.drawLine(0, n2, 6, n2 + 6);
				graphics.drawLine(6, n2 - 6, 6, n2 + 6);
			} else if (arrowRight) {
				graphics.drawLine(Config.screenWidth - 6 - 1, n2 - 6, Config.screenWidth - 1, n2);
				graphics.drawLine(Config.screenWidth - 6 - 1, n2 + 6, Config.screenWidth - 1, n2);
				graphics.drawLine(Config.screenWidth - 6 - 1, n2 - 6, Config.screenWidth - 6 - 1, n2 + 6);
			}
			if (arrowUp) {
				graphics.drawLine(n3 - 6, 6, n3, 0);
				graphics.drawLine(n3 + 6, 6, n3, 0);
				graphics.drawLine(n3 - 6, 6, n3 + 6, 6);
			} else if (arrowDown) {
				int n4 = Config.screenHeight - 18 - 1;
				graphics.drawLine(n3 - 6, n4 - 6, n3, n4);
				graphics.drawLine(n3 + 6, n4 - 6, n3, n4);
				graphics.drawLine(n3 - 6, n4 - 6, n3 + 6, n4 - 6);
			}
		}
	}

	/**
	 * A unit with speed or repeat not equal to 1 shows the icon of sample item 14 or 24 and the
	 * seconds left; once a second the elapsed time comes off unit.duration and the label is
	 * rebuilt.
	 */
	private static void drawTimerPanel(Graphics graphics, Unit unit) {
		if (unit.speed == 1 && unit.repeat == 1) {
			timeLabelAlt = null;
		} else {
			Sprite sprite;
			if (unit.speed != 1) {
				sprite = new MovingUnit((byte) 14, 0, 0, -1, -1, -1).mainSprite;
			} else {
				sprite = new MovingUnit((byte) 24, 0, 0, -1, -1, -1).mainSprite;
			}
			sprite.setPosition((short) (sprite.frameWidth >> 1), (short) (sprite.frameHeight >> 1));
			sprite.paint(graphics);
			if (Midlet.currentTime - effectStart > 1000L) {
				unit.duration -= Midlet.currentTime - effectStart;
				long l = unit.duration / 1000L % 60L;
				effectStart = Midlet.currentTime;
				if (l < 0L) {
					l = 0L;
				}
				timeLabelAlt = new Label(l < 10L ? ":0" + l : ":" + l);
			}
			timeLabelAlt.draw(graphics, sprite.frameWidth, 0);
		}
		if (SceneLoader.timeLimit > 0L) {
			drawTimer(graphics);
		}
	}

	/**
	 * Middle pieces tile the top edge in steps of cell, then end caps are drawn at both sides, the
	 * right one with the transform-2 mirror used for the right-hand arrows.
	 */
	private static void drawToolbar(Graphics graphics, short cell) {
		short n3 = (short) (Config.screenWidth / cell);
		for (short i2 = 1; i2 < n3; i2++) {
			guiSheet.setPosition((short) (cell * i2), (short) 0);
			guiSheet.setFrame(1);
			guiSheet.paint(graphics);
		}
		guiSheet.setPosition((short) 0, (short) 0);
		guiSheet.setFrame(0);
		guiSheet.paint(graphics);
		guiSheet.setPosition(Config.screenWidth, (short) 0);
		guiSheet.setFrame(0);
		guiSheet.transform = 2;
		guiSheet.paint(graphics);
		guiSheet.transform = 0;
	}

	private static void drawStatusBar(Graphics graphics) {
		// The status strip takes the bottom 18 pixels; text 0 is left out in network play.
		graphics.drawImage(hudImage, 0, Config.screenHeight - 18, 0);
		if (!networked) {
			hudLabels[0].draw(graphics, 34, hudY);
		}
		hudLabels[1].draw(graphics, 62, hudY);
		hudLabels[2].draw(graphics, 97, hudY);
		hudLabels[3].draw(graphics, 133, hudY);
		guiSheet.setPosition((short) 127, (short) (Config.screenHeight - 9));
		guiSheet.paint(graphics);
	}

	// Draws a text, optionally followed by a second one, centered around the status line.
	public static void drawCaption(Graphics graphics, Label label, Label extra) {
		if (label == null && extra == null) {
			return;
		}
		// The texts are joined with " ^", wrapped to the screen less four characters, and the
		// block is centered vertically on GameMain.midY.
		Label caption = new Label(label.text);
		if (extra != null) {
			caption.append(new Label(" ^"));
			caption.append(extra);
		}
		caption.layout(Config.screenWidth - (Label.charWidth << 2), 0);
		short textHeight = (short) ((caption.height - 1) * Label.lineHeight + Label.gap);
		short frameTop = (short) (GameMain.midY - (textHeight >> 1));
		caption.draw(graphics, Config.screenWidth - caption.textWidth >> 1, frameTop, caption.textWidth);
	}

	public static void showNetworkMessage(byte kind) {
		Label label = null;
		// Kind 0 and 1 each choose a text by gameMode; any other kind leaves the label null.
		if (kind == 0) {
			if (GameFlow.gameMode == 1) {
				label = GameMain.textSprites[94];
			} else {
				label = GameMain.textSprites[96];
			}
		}
		if (kind == 1) {
			if (GameFlow.gameMode == 2) {
				label = GameMain.textSprites[88];
			} else {
				label = GameMain.textSprites[94];
			}
		}
		popupLabel = label;
		popupLabel.layout(Config.screenWidth - GameMain.buttonMargin * 2, 0);
		// In network play every peer slot gets action 127 from the host, and the popup mode 11 is
		// used unless mode 6 or 7 already shows its own text.
		if (GameFlow.gameMode == 2 || GameFlow.gameMode == 1 && (GameFlow.hasPeers() || GameFlow.serverStarted)) {
			if (GameFlow.gameMode == 1) {
				for (byte peer = 0; peer < GameFlow.maxPeers; peer++) {
					GameFlow.sendAction(peer, (byte) 127);
				}
			}
			if (menuMode != 6 && menuMode != 7) {
				menuMode = 11;
			}
		}
		GameMain.dirty = true;
	}

	// Rebuilds the player menu from the connected players.
	private static void refreshEntries() {
		Label[] labels = new Label[playerLabels.length];
		byte count = 0;
		// Slot 0, the host, is never listed. A joined slot stays only on the host with its peer
		// still filled; otherwise it is marked free and its label dropped. Rows past the last
		// entry are disabled with no owner.
		for (int i1 = 1; i1 < playerLabels.length; i1++) {
			if (GameFlow.cellValues[i1] == 1 && playerLabels[i1] != null) {
				if (GameFlow.gameMode == 1 && GameFlow.isCellFilled((byte) (i1 - 1)) == 1) {
					labels[count] = playerLabels[i1];
					slotOwners[count] = (byte) (i1 - 1);
					count++;
				} else {
					GameFlow.cellValues[i1] = 0;
					playerLabels[i1] = null;
				}
			}
		}
		menu = new Menu(labels);
		for (int i1 = count; i1 < playerLabels.length; i1++) {
			slotOwners[i1] = -1;
			menu.setItemEnabled(i1, false);
		}
		menu.place(-1, -2);
	}

	// Shows a notice when a player joined, left or was lost.
	private static void resetGameView() {
		// At most one notice per call, in the order joined, left, lost; the other flags wait for
		// the next call.
		if (GameFlow.playerJoined) {
			showGreenBubble();
			GameFlow.playerJoined = false;
			return;
		}
		if (GameFlow.playerLeft) {
			showBlueBubble();
			GameFlow.playerLeft = false;
			return;
		}
		if (GameFlow.playerLost) {
			showRedBubble();
			GameFlow.playerLost = false;
		}
	}

	/**
	 * Red and blue notices share the right-hand place, so showing one hides the other by zeroing
	 * its time.
	 */
	private static void showRedBubble() {
		bubbleC = new Label("");
		bubbleC.append(GameMain.textSprites[105]);
		bubbleC.append(new Label(" " + GameFlow.hintText));
		bubbleTime = Midlet.currentTime;
		nameTime = 0L;
	}

	private static void showBlueBubble() {
		bubbleB = new Label("");
		bubbleB.append(GameMain.textSprites[95]);
		bubbleB.append(new Label(" " + GameFlow.hintText));
		nameTime = Midlet.currentTime;
		bubbleTime = 0L;
	}

	private static void showGreenBubble() {
		bubbleA = new Label("");
		bubbleA.append(GameMain.textSprites[97]);
		bubbleA.append(new Label(" " + GameFlow.statusText));
		speechTime = Midlet.currentTime;
	}

	/**
	 * Loads the five bonus icons as one-frame sprites, the toolbar sheet and the status strip, and
	 * marks the level start time.
	 */
	private static void applyTimers() {
		Image image = ImageLoader.load(SpriteData.bonusNames[0]);
		menuSprites[0] = new Sprite(image, (short) image.getWidth(), (short) image.getHeight());
		image = ImageLoader.load(SpriteData.bonusNames[1]);
		menuSprites[1] = new Sprite(image, (short) image.getWidth(), (short) image.getHeight());
		image = ImageLoader.load(SpriteData.bonusNames[2]);
		menuSprites[2] = new Sprite(image, (short) image.getWidth(), (short) image.getHeight());
		image = ImageLoader.load(SpriteData.bonusNames[3]);
		menuSprites[3] = new Sprite(image, (short) image.getWidth(), (short) image.getHeight());
		image = ImageLoader.load(SpriteData.bonusNames[4]);
		menuSprites[4] = new Sprite(image, (short) image.getWidth(), (short) image.getHeight());
		image = ImageLoader.load("gui_game");
		guiSheet = new Sprite(image, Layout.iconWidth, Layout.iconHeight);
		hudImage = ImageLoader.load("hud_down");
		gameStart = Midlet.currentTime;
	}

	/**
	 * Drops the image references of the HUD, menu and unit sprites before the collector runs.
	 */
	public static void releaseUi() {
		if (SceneLoader.scrollView != null) ScrollMap.tileImage = null;
		for (byte b1 = 0; b1 < uiSprites.length; b1++) {
			if (uiSprites[b1] != null) {
				uiSprites[b1].image = null;
				uiSprites[b1] = null;
			}
		}
		for (byte b1 = 0; b1 < menuSprites.length; b1++) {
			if (menuSprites[b1] != null) {
				menuSprites[b1].image = null;
				menuSprites[b1] = null;
			}
		}
		if (guiSheet != null) {
			guiSheet.image = null;
			guiSheet = null;
		}
		hudImage = null;
		if (SceneLoader.unitsByTeam != null) {
			for (int i = 0; i < SceneLoader.unitsByTeam.length; i++) {
				for (int i2 = 0; i2 < SceneLoader.unitsByTeam[i].length; i2++) {
					if (SceneLoader.unitsByTeam[i][i2] != null && SceneLoader.unitsByTeam[i][i2].sprite != null) {
						SceneLoader.unitsByTeam[i][i2].sprite.image = null;
						SceneLoader.unitsByTeam[i][i2].sprite = null;
					}
				}
			}
		}
		System.gc();
	}

	private static void buildShop() {
		shopItems = new MovingUnit[]{
				new MovingUnit((byte) 12, 0, 0, -1, -1, -1),
				new MovingUnit((byte) 15, 0, 0, -1, -1, -1),
				new MovingUnit((byte) 13, 0, 0, -1, -1, -1),
				new MovingUnit((byte) 14, 0, 0, -1, -1, -1),
				new MovingUnit((byte) 24, 0, 0, -1, -1, -1),
				new MovingUnit((byte) 16, 0, 0, -1, -1, -1),
				new MovingUnit((byte) 17, 0, 0, -1, -1, -1),
				new MovingUnit((byte) 18, 0, 0, -1, -1, -1),
				new MovingUnit((byte) 19, 0, 0, -1, -1, -1),
				new MovingUnit((byte) 20, 0, 0, -1, -1, -1),
				new MovingUnit((byte) 21, 0, 0, -1, -1, -1),
				new MovingUnit((byte) 22, 0, 0, -1, -1, -1),
				new MovingUnit((byte) 23, 0, 0, -1, -1, -1)
		};
		// Items are 24 pixels plus one character wide and as many fit as the width allows,
		// centered: width 176, barX 8, charWidth 6 give cells of 30, 5 visible, left edge (176 -
		// 150) / 2 = 13.
		int availW = Config.screenWidth - (barX << 1);
		shopCell = 24 + Label.charWidth;
		shopVisible = availW / shopCell;
		if (shopVisible > shopItems.length) {
			shopVisible = shopItems.length;
		}
		shopLeft = Config.screenWidth - shopVisible * shopCell >> 1;
		shopTop = Label.gap + Label.lineHeight;
		shopBottom = Config.screenHeight - shopTop - shopCell - Label.gap - (Label.lineHeight << 1);
		for (int i2 = shopItems.length; --i2 >= 0;) {
			// Each description is laid out to fit the space under the item row.
			GameMain.textSprites[iconBase + i2].layout(Config.screenWidth - (Label.charWidth << 2), shopBottom);
		}
	}

	private static void drawShop(Graphics graphics, Label statusText) {
		GameMain.textSprites[206].draw(graphics, -199, Label.gap >> 1);
		// Draws the visible window from shopScroll; the highlighted item gets a two-line frame,
		// and arrows show where more items lie.
		for (int i2 = 0; i2 < shopVisible; i2++) {
			Sprite obj;
			(obj = shopItems[shopScroll + i2].mainSprite).setPosition((short) (shopLeft + i2 * shopCell + (shopCell >> 1)), (short) (shopTop + (shopCell >> 1)));
			obj.paint(graphics);
			if (shopScroll + i2 == shopIndex) {
				graphics.setColor(12700877);
				graphics.drawRect(shopLeft + i2 * shopCell, shopTop, shopCell, shopCell);
				graphics.setColor(12233628);
				graphics.drawRect(shopLeft + i2 * shopCell + 1, shopTop + 1, shopCell - 2, shopCell - 2);
			}
		}
		int arrowY = shopTop + (shopCell - barH >> 1);
		if (shopScroll > 0) {
			arrowSprite.setPosition((short) 0, (short) arrowY);
			arrowSprite.paint(graphics);
		}
		if (shopScroll + shopVisible < shopItems.length) {
			arrowSprite.setPosition(Config.screenWidth, (short) arrowY);
			arrowSprite.transform = 2;
			arrowSprite.paint(graphics);
			arrowSprite.transform = 0;
		}
		statusText.drawFramed(graphics, Label.charWidth << 1, shopTop + shopCell + Label.gap);
	}

	private static void handleShopInput(Label statusText) {
		// Up and down scroll the description; left and right move the highlight, and the window
		// follows: with 5 visible and scroll 0, moving from 4 to 5 sets scroll 1.
		if (Keys.downPressed) {
			Keys.downPressed = false;
			statusText.setPosition(true);
			return;
		}
		if (Keys.upPressed) {
			Keys.upPressed = false;
			statusText.setPosition(false);
			return;
		}
		if (Keys.left) {
			Keys.left = false;
			if (shopIndex - 1 >= 0) {
				shopIndex--;
				if (shopIndex < shopScroll) {
					shopScroll = shopIndex;
				}
			}
		} else if (Keys.right) {
			Keys.right = false;
			if (shopIndex + 1 < shopItems.length) {
				shopIndex++;
				if (shopIndex >= shopScroll + shopVisible) {
					shopScroll++;
				}
			}
		}
	}

	public static void startShake(short level) {
		// Level 2 gives 24 >> 2 = 6 pixels, level 3 gives 3.
		shakeSize = (short) (24 >> level);
		shakeStart = Midlet.currentTime;
	}

	/**
	 * Returns to the main menu, sets the waiting mode for the next match and resets the network
	 * game before reloading.
	 */
	private static void exitToTitle() {
		GameMain.setState((byte) 8, GameMain.mainMenu);
		menuMode = 4;
		GameFlow.resetGame();
		ImageLoader.loadProgress((String[]) null, true);
	}

	/**
	 * New-game values: 10 lives, 150 hp and mp at 100 percent, and no weapons.
	 */
	public static void resetStats() {
		lives = 10;
		maxHp = 150;
		hpPercent = 100;
		curMp = 150;
		mpPercent = 100;
		for (int i2 = 0; i2 < 9; i2++) {
			slotLevels[i2] = 0;
			slotLocked[i2] = false;
		}
	}

	// Points the HUD arrows at the nearest enemy outside the screen.
	private static void findFreeCell() {
		arrowRight = false;
		arrowLeft = false;
		arrowDown = false;
		arrowUp = false;
		// Compares Manhattan distances from the leader to every visible, non-immune unit of other
		// teams. With a 176-pixel screen halfCols is 176 / 24 / 2 = 3, so an enemy more than 3
		// columns away sets a side arrow; a positive dx means the enemy lies left.
		int startCol = SceneLoader.unitsByTeam[GameFlow.localTeam][0].width;
		int startRow = SceneLoader.unitsByTeam[GameFlow.localTeam][0].height;
		int halfCols = Config.screenWidth / 24 / 2;
		int halfRows = (Config.screenHeight - 18) / 24 / 2;
		int bestDist = Integer.MAX_VALUE;
		int length = SceneLoader.unitsByTeam.length;
		while (--length >= 0) {
			if (length != GameFlow.localTeam) {
				int length1 = SceneLoader.unitsByTeam[length].length;
				while (--length1 >= 0) {
					if (SceneLoader.unitsByTeam[length][length1] != null && !((PlayerStats) SceneLoader.unitsByTeam[length][length1]).immune
							&& !SceneLoader.unitsByTeam[length][length1].hidden) {
						int dx = startCol - SceneLoader.unitsByTeam[length][length1].width;
						int dy = startRow - SceneLoader.unitsByTeam[length][length1].height;
						int dist = Math.abs(dx) + Math.abs(dy);
						int inViewY = 0;
						int inViewX = 0;
						// Arrows change only for a candidate closer than all before; one that lies
						// within half a screen on both axes leaves every arrow off, refreshes
						// idleSince and ends the search.
						if (dist < bestDist) {
							bestDist = dist;
							arrowRight = false;
							arrowLeft = false;
							arrowDown = false;
							arrowUp = false;
							if (Math.abs(dx) > halfCols) {
								if (dx > 0) {
									arrowLeft = true;
								} else {
									arrowRight = true;
								}
							} else {
								inViewX = 1;
							}
							if (Math.abs(dy) > halfRows) {
								if (dy > 0) {
									arrowUp = true;
								} else {
									arrowDown = true;
								}
							} else {
								inViewY = 1;
							}
							if (inViewX != 0 && inViewY != 0) {
								// an enemy is on screen
								idleSince = Midlet.currentTime;
								return;
							}
						}
					}
				}
			}
		}
	}

	private static void setState(byte state) {
		menuMode = state;
		GameMain.dirty = true;
	}

	/**
	 * objects.bin is read in one pass: a 2D and a 3D short table for each explosion type but the
	 * last, each bullet type but three, and each bonus type; the reading order must match the
	 * file. Any error is logged and the tables not yet read stay null.
	 */
	private static void loadObjects() {
		try {
			SpriteData.levelGridA = new short[SpriteData.explosionNames.length - 1][][];
			SpriteData.levelCubeA = new short[SpriteData.explosionNames.length - 1][][][];
			SpriteData.levelGridB = new short[SpriteData.bulletNames.length - 3][][];
			SpriteData.levelCubeB = new short[SpriteData.bulletNames.length - 3][][][];
			SpriteData.levelGridC = new short[SpriteData.bonusNames.length][][];
			SpriteData.levelCubeC = new short[SpriteData.bonusNames.length][][][];
			DataInputStream dis = new DataInputStream(Midlet.openResource("/res/objects.bin"));
			for (short tmp = 0; tmp < SpriteData.explosionNames.length - 1; tmp++) {
				SpriteData.levelGridA[tmp] = ImageLoader.readShorts2D(dis);
				SpriteData.levelCubeA[tmp] = ImageLoader.readShorts3D(dis);
			}
			for (short tmp = 0; tmp < SpriteData.bulletNames.length - 3; tmp++) {
				SpriteData.levelGridB[tmp] = ImageLoader.readShorts2D(dis);
				SpriteData.levelCubeB[tmp] = ImageLoader.readShorts3D(dis);
			}
			for (short tmp = 0; tmp < SpriteData.bonusNames.length; tmp++) {
				SpriteData.levelGridC[tmp] = ImageLoader.readShorts2D(dis);
				SpriteData.levelCubeC[tmp] = ImageLoader.readShorts3D(dis);
			}
			dis.close();
		} catch (Exception ex) {
			ImageLoader.logError("In load: objects.bin");
		}
	}

	/**
	 * The help text is wrapped to the screen less margins, and mode 9 lets up and down scroll it.
	 */
	private static void drawDialog(Label statusText, Label itemText) {
		GameMain.labelLeft = statusText;
		GameMain.labelRight = itemText;
		GameMain.labelRight.layout(Config.screenWidth - GameMain.marginX * 2, Config.screenHeight - 20 - (Label.lineHeight << 1));
		setState((byte) 9);
		GameMain.dirty = true;
	}
}

/*
 * Reads a level description from a property file in two phases and then keeps the level's live
 * state in static fields. loadScene creates sceneConfig and gathers the image names the scene
 * needs; applySceneConfig later reads the same config to fill the map size, terrain rate tables,
 * win and lose target lists, respawn points, bonuses and units, and then drops it. The five-layer
 * cellGrid and unitsByTeam are shared by unit placement, drawMap and checkWinCondition: bonuses go
 * on layer 0, units on layer 1, and drawMap also reads layer 3. Terrain queries compare the
 * ScrollMap tile layers with the rates and transitions tables. loadScene must run before
 * applySceneConfig, and scrollView must be set before the map loads.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

/**
 * Every member is static, so there is one global scene at a time, and each load overwrites the
 * previous level's state.
 */
public final class SceneLoader
{
    /**
     * Built by loadScene: the tileset name first, then the skin names it gathered, then every
     * SpriteData.spriteNames entry.
     */
    public static String[] tilesetNames = null;
    /**
     * Indexed [layer][x][y] and created by loadMap with five layers of mapWidth by mapHeight
     * cells. loadBonuses fills layer 0 and placeUnit fills layer 1.
     */
    public static PlayerStats[][][] cellGrid = (PlayerStats[][][]) null;
    public static short mapWidth = 0;
    public static short mapHeight = 0;
    public static byte baseSpeed = 100;
    public static String mapName = null;
    public static String tilesetName = null;
    /**
     * The first index is the team: player teams, then bot teams, then the extra groups. The second
     * index is the slot. For a player or bot team, slot 0 holds its own tank and any later slots
     * hold map tanks from its group list.
     */
    public static Unit[][] unitsByTeam = (Unit[][]) null;
    /**
     * Read from tGroup by loadUnits. It is -1 until a scene has been loaded.
     */
    public static short groupCount = -1;
    /**
     * The timelim value times 1000, set only offline. A non-zero value selects the timed branch of
     * checkWinCondition and skips every later offline condition.
     */
    public static long timeLimit = 0L;
    /**
     * The kill count that ends a networked match in game mode 1. Zero turns the score check off.
     */
    public static short scoreTarget = 30;
    /**
     * Rows of [map tank index, team, slot]. applyConfigValues sets column 0, and updateTargets
     * fills columns 1 and 2 once that map tank is placed in a group.
     */
    public static short[][] aliveInTimeTargets = (short[][]) null;
    /**
     * The zone rectangle that isInZone reads as x, y, width, height, so it needs at least four
     * entries.
     */
    public static short[] insideArea = null;
    /**
     * Holds the same indices as column 0 of insideUnitPositions. The checks use only its length as
     * the row count for insideUnitPositions.
     */
    public static short[] insideUnits = null;
    public static short[][] insideUnitPositions = (short[][]) null;
    public static boolean ourTankMustBeInside = false;
    /**
     * Scratch list that each parsing step in applyConfigValues overwrites in turn.
     */
    public static String[] tokens = null;
    public static short[][] mustDieTargets = (short[][]) null;
    /**
     * The dieintime value times 1000. Nothing in the shown checks reads it.
     */
    public static long dieInTime = 0L;
    public static short[] dieInTimeUnits = null;
    /**
     * A zone of x, y, width, height, read by isInZone for the dieinoutside condition. resetTargets
     * sets it to null.
     */
    public static short[] dieOutsideArea = new short[4];
    public static short[][] dieOutsideUnits = (short[][]) null;
    public static boolean killAll = false;
    /**
     * Sized with the map in loadMap. Only markCell writes to it.
     */
    private static boolean[][] markedCells = (boolean[][]) null;
    /**
     * Indexed by skin index, as in SpriteData.tankNames. It needs an entry for every skin name
     * that applyUnitPreset can match.
     */
    public static short[] unitValues = {1000, 1000, 1000, 950, 950, 950, 900, 900, 900, 900, 2000, 1000, 2000};
    /**
     * Must be assigned before applySceneConfig, because loadMap calls it to load the tile map.
     */
    public static ScrollMap scrollView = null;
    /**
     * Tile indices below this value index rates and transitions. Indices above it count as having
     * no entry in the terrain queries.
     */
    public static short tileCount;
    public static String[] rateTokens = null;
    public static String[] transitionTokens = null;
    /**
     * Parallel to transitions and indexed by tile number. loadMap parses both from the rates and
     * transitions lists.
     */
    public static short[] rates = null;
    public static short[] transitions = null;
    /**
     * Equals the number of cases in the switch of loadBonuses.
     */
    private static byte bonusTypeCount = 13;
    public static short respawnCount = 0;
    /**
     * Rows of [x, y], with respawnUsed as the parallel "already taken" flags. pickRespawnPoint
     * reads both.
     */
    public static short[][] respawnPoints = (short[][]) null;
    public static boolean[] respawnUsed = null;
    public static Random random = new Random();
    /**
     * The last point chosen by pickRespawnPoint. The starting value (1,1) is kept when no respawn
     * points are configured.
     */
    public static short respawnX = 1;
    public static short respawnY = 1;
    /**
     * Created by loadScene and consumed by applySceneConfig. It is null between scenes.
     */
    public static PropertyFile sceneConfig = null;

    // ---------------------------------------------------------------
    // Scene loading
    // ---------------------------------------------------------------

    public static void applySceneConfig() {
        // Order matters: applyConfigValues sets mapName, mapWidth and mapHeight, which loadMap
        // needs to create cellGrid, and loadBonuses and loadUnits then write into that grid.
        if (sceneConfig != null) {
            // Offline, the previous level's target lists are cleared so that a condition the new
            // config leaves out does not carry over. Networked games keep them.
            if (!Game.networked) resetTargets();
            applyConfigValues(sceneConfig);
            loadMap(mapName, tilesetName);
            loadBonuses(sceneConfig);
            loadUnits(sceneConfig);
            // Dropping the config lets it be collected. A second call then only logs, until
            // loadScene runs again.
            sceneConfig = null;
            System.gc();
        } else {
            ImageLoader.log("No loaded scene cfg");
        }
    }

    /**
     * First phase: collects only the image names the scene needs. tilesetNames[0] is the tileset,
     * then the distinct skins, then SpriteData.spriteNames. Example: tileset "a", skins s1 and
     * s2 (idx 2), three extras gives length 6: a, s1, s2, e0, e1, e2.
     */
    public static void loadScene(String path) {
        // The same config object is kept in sceneConfig for the later applySceneConfig phase.
        sceneConfig = new PropertyFile(path, false);
        short tCount = (short) sceneConfig.getInt("tCount", 0);

        String[] rawNames = null;
        // The array has room for the map skins, twice the player count, one extra entry and the
        // networked tank set. idx counts the entries filled so far.
        String[] names = new String[tCount + (Game.playerCount * 2) + 1 + Game.tankStep];
        short idx = 0;

        // Networked: add the skins of this player's tank set
        if (Game.networked) {
            // Copies the skins numbered from tankIndex*tankStep up to, but not including,
            // (tankIndex+1)*tankStep. For example, tankIndex 2 with tankStep 3 adds skins 6, 7 and
            // 8.
            for (byte skin = (byte) (Game.tankIndex * Game.tankStep);
                 skin < (Game.tankIndex + 1) * Game.tankStep;
                 skin++, idx++) {
                names[idx] = SpriteData.tankNames[skin];
            }
        }

        // Read player tank skins
        if (Game.playerCount > 0) {
            // Each pass reads the key tCl0Skin. The value is added only when it is not null and
            // does not equal any of the first playerCount entries of names.
            for (short i = 0; i < Game.playerCount; i++) {
                boolean unique = true;
                String key = "tCl0" + "Skin";
                String val = sceneConfig.get(key);
                for (short j = 0; j < Game.playerCount; j++) {
                    if ((names[j] != null && names[j].equals(val)) || val == null) {
                        unique = false;
                        break;
                    }
                }
                if (unique) {
                    names[idx] = val;
                    idx++;
                }
            }
        }

        // Read map tank entries
        if (tCount > 0) {
            // Map tank i contributes its tiSkin value unless that value equals one of the first
            // tCount entries of names.
            for (short i = 0; i < tCount; i++) {
                boolean unique = true;
                String key = "t" + i;
                String skinKey = key + "Skin";
                String val = sceneConfig.get(skinKey);
                for (short j = 0; j < tCount; j++) {
                    if (names[j] != null && names[j].equals(val)) {
                        unique = false;
                        break;
                    }
                }
                if (unique) {
                    names[idx] = val;
                    idx++;
                }
            }
        }

        tilesetName = sceneConfig.get("tileset");

        // Gather the names of all images the scene needs
        tilesetNames = null;
        System.gc();
        // The length is one for the tileset, plus the idx gathered skins, plus all sprite names.
        tilesetNames = new String[1 + idx + SpriteData.spriteNames.length];

        tilesetNames[0] = tilesetName;
        for (short i = 1; i < tilesetNames.length; i++) {
            // Positions 1 through idx take names[0] through names[idx-1]. Every later position
            // takes spriteNames starting at 0.
            if (i < idx + 1) {
                tilesetNames[i] = names[i - 1];
            } else {
                tilesetNames[i] = SpriteData.spriteNames[i - 1 - idx];
            }
        }
    }

    /**
     * Reads the map size, terrain lists, win and lose lists and respawn points into the static
     * fields. Each list entry that fails to parse is logged and keeps 0 in its slot, while the
     * rest of the list is still read.
     */
    private static void applyConfigValues(PropertyFile config) {
        // Map dimensions
        mapWidth = (short) config.getInt("mapW", 0);
        mapHeight = (short) config.getInt("mapH", 0);
        mapName = config.get("mapName");
        tileCount = (short) config.getInt("numtile", 0);

        String ratesStr = config.get("rates");
        String transitionsStr = config.get("transitions");
        // Only the split tokens are kept here. loadMap parses them and checks that both lists have
        // the same length.
        rateTokens = PropertyFile.split(ratesStr);
        transitionTokens = PropertyFile.split(transitionsStr);

        // Networked games keep their own time limit, so timelim is read only offline.
        if (!Game.networked) {
            timeLimit = config.getInt("timelim", 0);
            if (timeLimit > 0L) {
                // For example, timelim 90 becomes 90000, which seeds Game.remainingTime, and
                // lastTickTime takes the current time.
                timeLimit *= 1000L;
                Game.remainingTime = timeLimit;
                Game.lastTickTime = Midlet.currentTime;
            }
        }

        String s;

        // insideXY
        if ((s = config.get("insideXY")) != null) {
            // A key that is absent leaves the field as it was. Offline, resetTargets has already
            // set such fields to null.
            tokens = PropertyFile.split(s);
            if (tokens != null) {
                insideArea = new short[tokens.length];
                for (short i = 0; i < tokens.length; i++) {
                    try {
                        insideArea[i] = (short) Short.parseShort(tokens[i]);
                    } catch (Exception e) {
                        ImageLoader.log("ER10347");
                    }
                }
            }
        }

        // aliveInTime
        if ((s = config.get("aliveintime")) != null) {
            tokens = PropertyFile.split(s);
            if (tokens != null) {
                // Each row starts as [index, 0, 0]. updateTargets later writes the team and slot
                // where that map tank ends up.
                aliveInTimeTargets = new short[tokens.length][3];
                for (short i = 0; i < tokens.length; i++) {
                    try {
                        aliveInTimeTargets[i][0] = (short) Short.parseShort(tokens[i]);
                        aliveInTimeTargets[i][1] = 0;
                        aliveInTimeTargets[i][2] = 0;
                    } catch (Exception e) {
                        ImageLoader.log("ER10346");
                    }
                }
            }
        }

        // insideWho
        if ((s = config.get("insideWho")) != null) {
            tokens = PropertyFile.split(s);
            if (tokens != null) {
                insideUnits = new short[tokens.length];
                // Both arrays get the same index per entry. The checks loop over
                // insideUnits.length while reading insideUnitPositions, so their lengths must stay
                // equal.
                insideUnitPositions = new short[tokens.length][3];
                for (short i = 0; i < tokens.length; i++) {
                    try {
                        insideUnits[i] = (short) Short.parseShort(tokens[i]);
                        insideUnitPositions[i][0] = (short) Short.parseShort(tokens[i]);
                        insideUnitPositions[i][1] = 0;
                        insideUnitPositions[i][2] = 0;
                    } catch (Exception e) {
                        ImageLoader.log("ER10348");
                    }
                }
            }
        }

        // Only the value 1 turns this on. Any other value, including a missing key, leaves it off.
        ourTankMustBeInside = config.getInt("insideOurTank", 0) == 1;

        // mustdie
        if ((s = config.get("mustdie")) != null) {
            tokens = PropertyFile.split(s);
            if (tokens != null) {
                // Rows of [map tank index, team, slot], as for aliveintime. This condition wins
                // once every referenced slot in unitsByTeam is empty.
                mustDieTargets = new short[tokens.length][3];
                for (short i = 0; i < tokens.length; i++) {
                    try {
                        mustDieTargets[i][0] = (short) Short.parseShort(tokens[i]);
                        mustDieTargets[i][1] = 0;
                        mustDieTargets[i][2] = 0;
                    } catch (Exception e) {
                        ImageLoader.log("ER10349");
                    }
                }
            }
        }

        dieInTime = config.getInt("dieintime", 0);
        if (dieInTime > 0L) {
            // For example, dieintime 20 becomes 20000. Zero or a negative value is left unchanged.
            dieInTime *= 1000L;
        }

        if ((s = config.get("dieintimeWho")) != null) {
            tokens = PropertyFile.split(s);
            if (tokens != null) {
                dieInTimeUnits = new short[tokens.length];
                for (short i = 0; i < tokens.length; i++) {
                    try {
                        dieInTimeUnits[i] = (short) Short.parseShort(tokens[i]);
                    } catch (Exception e) {
                        ImageLoader.log("ER10350");
                    }
                }
            }
        }

        // dieinoutside
        if ((s = config.get("dieinoutside")) != null) {
            tokens = PropertyFile.split(s);
            if (tokens != null) {
                // The array is resized to the token count. isInZone reads only the first four
                // values, so fewer than four would fail there.
                dieOutsideArea = new short[tokens.length];
                for (short i = 0; i < tokens.length; i++) {
                    try {
                        dieOutsideArea[i] = (short) Short.parseShort(tokens[i]);
                    } catch (Exception e) {
                        ImageLoader.log("ER10351");
                    }
                }
            }
        }

        // dieinoutsideWho
        if ((s = config.get("dieinoutsideWho")) != null) {
            tokens = PropertyFile.split(s);
            if (tokens != null) {
                // Columns 1 and 2 start at 0 and are filled by updateTargets.
                dieOutsideUnits = new short[tokens.length][3];
                for (short i = 0; i < tokens.length; i++) {
                    try {
                        dieOutsideUnits[i][0] = (short) Short.parseShort(tokens[i]);
                    } catch (Exception e) {
                        ImageLoader.log("ER10352");
                    }
                }
            }
        }

        // Like insideOurTank, only the value 1 counts as true.
        killAll = config.getInt("killthemall", 0) == 1;

        // Respawn points
        String rx = config.get("RespawnPointX");
        String ry = config.get("RespawnPointY");
        // Both keys are required. Otherwise respawnCount, respawnPoints and respawnUsed are left
        // as they were.
        if (rx != null && ry != null) {
            String[] rxTokens = PropertyFile.split(rx);
            String[] ryTokens = PropertyFile.split(ry);
            short len1 = (short) rxTokens.length;
            short len2 = (short) ryTokens.length;
            // X and Y values pair by position: two X values and two Y values give two points. With
            // unequal lengths the points and their count are not rebuilt.
            if (len1 == len2) {
                // respawnCount counts tokens, not parsed entries. A point whose value fails to
                // parse stays in the list with 0 for any coordinate not yet read.
                respawnCount = len1;
                respawnPoints = new short[len1][2];
                respawnUsed = new boolean[len1];
                for (short i = 0; i < len1; i++) {
                    try {
                        respawnPoints[i][0] = (short) Short.parseShort(rxTokens[i]);
                        respawnPoints[i][1] = (short) Short.parseShort(ryTokens[i]);
                        respawnUsed[i] = false;
                    } catch (Exception e) {
                        ImageLoader.log("ER10354: !Integer.parseInt( )");
                    }
                }
            } else {
                ImageLoader.log("ER10354: Resp lengthX!=lengthY");
            }
        }
    }

    /**
     * Creates the grid and mark arrays and hands the map and tileset image to scrollView. It then
     * builds the rates and transitions tables, which is attempted even when the map step is
     * skipped.
     */
    private static void loadMap(String mapPath, String tilesetPath) {
        // Check that essential data is loaded
        if (mapWidth > 0 && mapHeight > 0
                && mapPath != null && tilesetPath != null) {
            // Note the axis order: cellGrid and markedCells are indexed [x][y], while
            // ScrollMap.tiles is indexed [layer][y][x].
            cellGrid = new PlayerStats[5][mapWidth][mapHeight];
            markedCells = new boolean[mapWidth][mapHeight];

            Image tileset = ImageLoader.load(tilesetPath);
            scrollView.loadMap(mapPath, tileset, mapWidth, mapHeight, 2);

            for (short layer = 0; layer < 5; layer++) {
                for (short x = 0; x < mapWidth; x++) {
                    for (short y = 0; y < mapHeight; y++) {
                        cellGrid[layer][x][y] = null;
                    }
                }
            }
        } else {
            ImageLoader.log("ERR...map isn't loaded. Check the basic parameters");
        }

        try {
            // Check rates and transitions
            if (rateTokens != null && transitionTokens != null
                    && rateTokens.length == transitionTokens.length) {
                short count;
                // For example, rates 10,0,5 with transitions 127,127,3 gives rates[2] = 5 and
                // transitions[2] = 3.
                rates = new short[count = (short) rateTokens.length];
                transitions = new short[count];

                for (short i = 0; i < count; i++) {
                    rates[i] = (short) Short.parseShort(rateTokens[i]);
                    transitions[i] = (short) Short.parseShort(transitionTokens[i]);
                }
            } else {
                ImageLoader.log("Error in the file *.txt in lines: 'rates' or 'transitions'");
            }
        } catch (Exception e) {
            ImageLoader.log("Expected number, but you get");
        }
    }

    /**
     * Assigns the animation frame tables that belong to the given skin,
     * and sets the unit's value and skin index.
     */
    static Unit applyUnitPreset(Unit unit, String shipName) {
        // Only the skins at tankNames positions 9, 10 and 12 get their own frame tables. Every
        // other name gets the default set in the final branch. shipName must not be null, because
        // equals is called on it.
        if (shipName.equals(SpriteData.tankNames[9])) {
            unit.walkUpFrames = SpriteData.pairCycleG;
            unit.walkDownFrames = SpriteData.zeroCycleC;
            unit.walkHorizontalFrames = SpriteData.pairCycleH;
            unit.attackUpFrames = SpriteData.pairCycleE;
            unit.attackDownFrames = SpriteData.zeroCycleB;
            unit.attackHorizontalFrames = SpriteData.pairCycleF;
            unit.turnUpFrames = SpriteData.wideCycleB;
            unit.turnUpLeftFrames = SpriteData.wideCycleA;
            unit.turnLeftDownFrames = SpriteData.wideCycleC;
            unit.turnDownRightFrames = SpriteData.wideCycleD;
            unit.turnUpDownFrames = SpriteData.wideLoopA;
            unit.turnDownUpFrames = SpriteData.wideLoopB;
            unit.turnRightLeftFrames = SpriteData.wideLoopC;
            unit.turnLeftRightFrames = SpriteData.wideLoopD;
            unit.deathFrames = SpriteData.singleNineA;
            unit.buildFrames = SpriteData.singleTenA;
            unit.turnFrameLimit = 3;
        } else if (shipName.equals(SpriteData.tankNames[10])) {
            unit.walkUpFrames = SpriteData.shortPairD;
            unit.walkDownFrames = SpriteData.shortPairF;
            unit.walkHorizontalFrames = SpriteData.shortPairE;
            unit.attackUpFrames = SpriteData.shortPairA;
            unit.attackDownFrames = SpriteData.shortPairC;
            unit.attackHorizontalFrames = SpriteData.shortPairB;
            unit.turnUpFrames = SpriteData.upperCycleB;
            unit.turnUpLeftFrames = SpriteData.upperCycleA;
            unit.turnLeftDownFrames = SpriteData.upperCycleC;
            unit.turnDownRightFrames = SpriteData.upperCycleD;
            unit.turnUpDownFrames = SpriteData.upperLoopA;
            unit.turnDownUpFrames = SpriteData.upperLoopB;
            unit.turnRightLeftFrames = SpriteData.upperLoopC;
            unit.turnLeftRightFrames = SpriteData.upperLoopD;
            unit.deathFrames = SpriteData.singleThreeA;
            unit.buildFrames = SpriteData.singleSevenA;
            unit.turnFrameLimit = 1;
        } else if (shipName.equals(SpriteData.tankNames[12])) {
            unit.walkUpFrames = SpriteData.singleZeroA;
            unit.walkDownFrames = SpriteData.singleZeroA;
            unit.walkHorizontalFrames = SpriteData.singleZeroA;
            unit.attackUpFrames = SpriteData.singleZeroA;
            unit.attackDownFrames = SpriteData.singleZeroA;
            unit.attackHorizontalFrames = SpriteData.singleZeroA;
            unit.turnUpFrames = SpriteData.singleZeroA;
            unit.turnUpLeftFrames = SpriteData.singleZeroA;
            unit.turnLeftDownFrames = SpriteData.singleZeroA;
            unit.turnDownRightFrames = SpriteData.singleZeroA;
            unit.turnUpDownFrames = SpriteData.singleZeroA;
            unit.turnDownUpFrames = SpriteData.singleZeroA;
            unit.turnRightLeftFrames = SpriteData.singleZeroA;
            unit.turnLeftRightFrames = SpriteData.singleZeroA;
            unit.deathFrames = SpriteData.singleOneA;
            unit.buildFrames = SpriteData.singleOneA;
            unit.turnFrameLimit = 1;
        } else {
            unit.walkUpFrames = SpriteData.pairCycleC;
            unit.walkDownFrames = SpriteData.zeroOneCycle;
            unit.walkHorizontalFrames = SpriteData.pairCycleD;
            unit.attackUpFrames = SpriteData.pairCycleA;
            unit.attackDownFrames = SpriteData.zeroCycleA;
            unit.attackHorizontalFrames = SpriteData.pairCycleB;
            unit.turnUpFrames = SpriteData.shortCycleB;
            unit.turnUpLeftFrames = SpriteData.shortCycleA;
            unit.turnLeftDownFrames = SpriteData.turnCycleA;
            unit.turnDownRightFrames = SpriteData.turnCycleB;
            unit.turnUpDownFrames = SpriteData.longCycleA;
            unit.turnDownUpFrames = SpriteData.longCycleB;
            unit.turnRightLeftFrames = SpriteData.bounceCycleA;
            unit.turnLeftRightFrames = SpriteData.bounceCycleB;
            unit.deathFrames = SpriteData.singleSixA;
            unit.buildFrames = SpriteData.singleSixB;
            unit.turnFrameLimit = 3;
        }

        // Also sets code and unitType from the matching tankNames position. For example, a name at
        // position 3 gives code 950 and unitType 3. A name that matches no entry leaves both
        // fields as they were.
        for (short i = 0; i < SpriteData.tankNames.length; i++) {
            if (shipName.equals(SpriteData.tankNames[i])) {
                unit.code = unitValues[i];
                unit.unitType = (byte) i;
            }
        }

        return unit;
    }

    /**
     * Stores the unit in its team slot, passes it that team and slot, and puts it on grid layer 1
     * at the cell given by its width and height fields.
     */
    private static void placeUnit(Unit unit, short team, short slot) {
        unitsByTeam[team][slot] = unit;
        unitsByTeam[team][slot].updateSpeed(team, slot);

        // Offline every unit goes on the grid; networked only slot 0 of active players and of bots.
        if (!Game.networked
                || (slot == 0
                && ((team < Game.playerCount && (GameFlow.cellValues[team] == 1))
                || (team >= Game.playerCount && team <= Game.playerCount + Game.botCount)))) {
            // The bot range test uses <=, so team playerCount+botCount, which is the first extra
            // group, also passes when it is slot 0.
            cellGrid[1][unit.width][unit.height] = unitsByTeam[team][slot];
        }
    }

    public static void removeUnit(Unit unit) {
        // Clears layer 1 at both coordinate pairs the unit holds, (width, height) and (capacity,
        // ammo).
        cellGrid[1][unit.width][unit.height] = null;
        cellGrid[1][unit.capacity][unit.ammo] = null;
        // The unit's mode and state fields are its team and slot, the same fields drawMap reads
        // from layer 1. An empty slot is what the mustdie and dieinoutside checks treat as dead.
        unitsByTeam[unit.mode][unit.state] = null;
    }

    /**
     * For each of the thirteen bonus kinds, reads paired X and Y lists and creates one MovingUnit
     * per point. Each one is put on grid layer 0 and into Game.slotUnits at the next global slot
     * index.
     */
    private static void loadBonuses(PropertyFile config) {
        String bonusKey = "";
        int bonusType = -1;

        int idx = 0;

        // Slot numbering restarts at 0 on every load, and totalSlots ends as the number of slots
        // handed out.
        Game.totalSlots = 0;

        for (short i = 0; i < bonusTypeCount; i++) {
            // Maps the loop index to a key name and a type code. For example, i = 3 reads the keys
            // bbul01X and bbul01Y and creates type 16.
            switch (i) {
                case 0:
                    bonusKey = "hel";
                    bonusType = 15;
                    break;
                case 1:
                    bonusKey = "arm";
                    bonusType = 12;
                    break;
                case 2:
                    bonusKey = "life";
                    bonusType = 13;
                    break;
                case 3:
                    bonusKey = "bul01";
                    bonusType = 16;
                    break;
                case 4:
                    bonusKey = "bul02";
                    bonusType = 17;
                    break;
                case 5:
                    bonusKey = "bul03";
                    bonusType = 18;
                    break;
                case 6:
                    bonusKey = "bul04";
                    bonusType = 19;
                    break;
                case 7:
                    bonusKey = "bul05";
                    bonusType = 20;
                    break;
                case 8:
                    bonusKey = "bul06";
                    bonusType = 21;
                    break;
                case 9:
                    bonusKey = "bul07";
                    bonusType = 22;
                    break;
                case 10:
                    bonusKey = "bul08";
                    bonusType = 23;
                    break;
                case 11:
                    bonusKey = "speed";
                    bonusType = 14;
                    break;
                case 12:
                    bonusKey = "speedReload";
                    bonusType = 24;
                    break;
            }

            String xStr = config.get("b" + bonusKey + "X");
            String yStr = config.get("b" + bonusKey + "Y");

            if (xStr != null && yStr != null) {
                String[] xTokens = PropertyFile.split(xStr);
                String[] yTokens = PropertyFile.split(yStr);
                short lenX = (short) xTokens.length;
                short lenY = (short) yTokens.length;
                short bonusCount = lenX;

                if (lenX == lenY) {
                    // Slots continue from the previous kind. For example, after two hel bonuses,
                    // three arm bonuses raise totalSlots to 5 and j runs from 2 to 4. The token
                    // index j - 5 + 3 then runs 0, 1, 2.
                    Game.totalSlots += lenX;
                    for (short j = (short) (Game.totalSlots - bonusCount);
                         j < Game.totalSlots; j++) {
                        try {
                            short bx = (short) Short.parseShort(xTokens[j - Game.totalSlots + bonusCount]);
                            short by = (short) Short.parseShort(yTokens[j - Game.totalSlots + bonusCount]);

                            MovingUnit bonusUnit = new MovingUnit((byte) bonusType, bx, by, j, -1, -1);
                            // combo and streak keep the starting cell. prevState keeps the slot
                            // index, which drawMap reads from the layer-0 entry to find this
                            // object in Game.slotUnits.
                            bonusUnit.combo = bonusUnit.width;
                            bonusUnit.streak = bonusUnit.height;
                            bonusUnit.prevState = j;

                            cellGrid[0][bonusUnit.width][bonusUnit.height] = bonusUnit;
                            // Game.slotUnits must be at least as long as the total of all bonus
                            // lists.
                            Game.slotUnits[j] = bonusUnit;
                        } catch (NumberFormatException e) {
                            ImageLoader.log("ER10353: !Short.parseShort()");
                            // A pair that fails to parse still uses up its slot number, and this
                            // call leaves that slotUnits entry unset.
                            e.printStackTrace();
                        }
                    }
                } else {
                    // With unequal lists, the whole kind is skipped and no slot numbers are used
                    // for it.
                    ImageLoader.log("ER10353: bonus lengthX!=lengthY");
                }
            }
        }
    }

    /**
     * Builds the map tanks t0 to tN-1 first, then the player and bot teams with their optional
     * group members, then the extra group teams. Last, it links each unit to the unit standing on
     * its target cell. Group lists refer to map tanks by their index i.
     */
    private static void loadUnits(PropertyFile config) {
        // --- Load map tank definitions ---
        short tankDefCount = (short) config.getInt("tCount", 0);
        Unit[] mapTanks = null;

        if (tankDefCount > 0) {
            mapTanks = new Unit[tankDefCount];

            for (short i = 0; i < tankDefCount; i++) {
                short[][] pathWaypoints = (short[][]) null;
                short[] pathDelays = null;
                String tPrefix = "t" + i;

                String shipName = config.get(tPrefix + "Skin");
                short startX = (short) config.getInt(tPrefix + "X", -1);
                short startY = (short) config.getInt(tPrefix + "Y", -1);
                short lives = (short) config.getInt(tPrefix + "life", 10);
                short curHp = (short) config.getInt(tPrefix + "hel", 100);
                short maxHp = (short) config.getInt(tPrefix + "maxhel", 100);
                short curWp = (short) config.getInt(tPrefix + "arm", 100);
                short maxWp = (short) config.getInt(tPrefix + "maxarm", 100);
                short speed = (short) config.getInt(tPrefix + "speed", 100);
                short pacificVal = (short) config.getInt(tPrefix + "pacific", 0);
                // Any non-zero pacific value makes the tank inactive. The kill-all checks treat
                // such a unit as already beaten.
                boolean pacific = (pacificVal != 0);
                byte facing = (byte) config.getInt(tPrefix + "vect", 0);
                byte mode = (byte) config.getInt(tPrefix + "mode", 2);
                short ammo = (short) config.getInt(tPrefix + "numbullet", 40);
                byte bulletType = (byte) config.getInt(tPrefix + "cur_bul", 1);

                // Without TX and TY, the target cell is the starting cell.
                short targetX = (short) config.getInt(tPrefix + "TX", startX);
                short targetY = (short) config.getInt(tPrefix + "TY", startY);

                String pathXStr = config.get(tPrefix + "PathX");
                String pathYStr = config.get(tPrefix + "PathY");
                String waitStr = config.get(tPrefix + "waitPathPoint");

                // A path needs both X and Y lists of equal length. waitPathPoint entries pair with
                // the waypoints by index, and without that key every delay is 0.
                if (pathXStr != null && pathYStr != null) {
                    String[] pathXTokens = PropertyFile.split(pathXStr);
                    String[] pathYTokens = PropertyFile.split(pathYStr);
                    String[] waitTokens = null;
                    if (waitStr != null) {
                        waitTokens = PropertyFile.split(waitStr);
                    }

                    short pathLen = (short) pathXTokens.length;
                    short pathLenY = (short) pathYTokens.length;
                    if (pathLen == pathLenY) {
                        pathDelays = new short[pathXTokens.length];
                        pathWaypoints = new short[pathXTokens.length][2];

                        for (short k = 0; k < pathXTokens.length; k++) {
                            try {
                                pathWaypoints[k][0] = (short) Short.parseShort(pathXTokens[k]);
                                pathWaypoints[k][1] = (short) Short.parseShort(pathYTokens[k]);
                                if (waitStr == null) {
                                    pathDelays[k] = 0;
                                } else {
                                    pathDelays[k] = (short) Short.parseShort(waitTokens[k]);
                                }
                            } catch (NumberFormatException e) {
                                ImageLoader.log("!Short.parseShort()");
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // A tank without a skin is not created, so mapTanks[i] stays null.
                if (shipName != null) {
                    Unit unit = new Unit();
                    Image sprite = ImageLoader.load(shipName);
                    unit = applyUnitPreset(unit, shipName);
                    unit.configure(startX, startY, sprite, lives, curWp, curHp,
                            unit.code, speed, facing, mode, ammo, (byte) -2, bulletType);

                    unit.hpMax = maxHp;
                    // hel and arm are percentages of maxhel and maxarm, rounded down. For example,
                    // maxhel 200 with hel 50 gives hp 100, and maxhel 150 with hel 33 gives 49.
                    unit.hp = (maxHp * curHp) / 100;
                    unit.maxX = maxWp;
                    unit.curX = (maxWp * curWp) / 100;
                    unit.inactive = pacific;

                    if (pathWaypoints != null) {
                        unit.waypoints = pathWaypoints;
                    }
                    if (pathDelays != null) {
                        unit.spawnPoint = pathDelays;
                    }

                    // The target cell is stored in capacity and ammo, and also in homeX and homeY.
                    // The leader-linking loop at the end reads capacity and ammo to find the unit
                    // on that cell.
                    unit.capacity = targetX;
                    unit.ammo = targetY;
                    unit.homeX = targetX;
                    unit.homeY = targetY;

                    mapTanks[i] = unit;
                }
            }
        }

        // --- Load player/bot units and groups ---
        short playerBotCount = (short) (Game.playerCount + Game.botCount);
        groupCount = (short) config.getInt("tGroup", 0);
        String groupStr;

        // When there are no teams at all, unitsByTeam keeps its previous contents.
        if (playerBotCount + groupCount > 0) {
            unitsByTeam = new Unit[playerBotCount + groupCount][];

            for (short i = 0; i < playerBotCount; i++) {
                // Every player and bot team reads the same tCl0 keys. Defaults come from the Game
                // fields, for example the ammo default from Game.slotLevels at the chosen bullet
                // type.
                String tPrefix = "tCl0";
                Unit unit = new Unit();

                String skinKey = tPrefix + "Skin";
                String shipName = config.get(skinKey);

                short lives = (short) config.getInt(tPrefix + "life", Game.lives);
                short curHp = (short) config.getInt(tPrefix + "hel", Game.hpPercent);
                short maxHp = (short) config.getInt(tPrefix + "maxhel", Game.maxHp);
                short curWp = (short) config.getInt(tPrefix + "arm", Game.mpPercent);
                short maxWp = (short) config.getInt(tPrefix + "maxarm", Game.curMp);
                short speed = (short) config.getInt(tPrefix + "speed", 100);
                byte facing = (byte) config.getInt(tPrefix + "vect", 0);
                byte mode = (byte) config.getInt(tPrefix + "mode", 2);
                byte bulletType = (byte) config.getInt(tPrefix + "cur_bul", 1);
                short ammo = (short) config.getInt(tPrefix + "numbullet", Game.slotLevels[bulletType]);

                short startX;
                short startY;
                // Offline, the configured start cell is used. Networked, a free respawn point is
                // used. With no respawn points, respawnX and respawnY keep their previous values,
                // which are (1,1) at first.
                if (!Game.networked) {
                    startX = (short) config.getInt(tPrefix + "X", -1);
                    startY = (short) config.getInt(tPrefix + "Y", -1);
                } else {
                    pickFreeRespawn();
                    startX = respawnX;
                    startY = respawnY;
                }

                unit = applyUnitPreset(unit, shipName);
                unit.configure(startX, startY, ImageLoader.load(shipName),
                        lives, curWp, curHp, unit.code, speed, facing, mode,
                        ammo, (byte) -1, bulletType);

                // Networked games ignore the configured hel and arm values and set both the
                // current and maximum values to 1.
                if (Game.networked) {
                    unit.curX = 1;
                    unit.maxX = 1;
                    unit.hp = 1;
                    unit.hpMax = 1;
                    unit.selectUnitType(1);
                } else {
                    unit.hpMax = maxHp;
                    unit.hp = (maxHp * curHp) / 100;
                    unit.maxX = maxWp;
                    unit.curX = (maxWp * curWp) / 100;
                }

                unit.updateSpeed(i, 0);

                // HUD labels are set only for the local player's own tank (team GameFlow.localTeam,
                // slot 0). Bars are shown as a percentage of 150: a value of 75 shows as "50".
                if (unit.mode == GameFlow.localTeam && unit.state == 0) {
                    // The bars are scaled the same way as in reviveUnit. The frame index is
                    // itemIndex + 2, so for example itemIndex 1 shows frame 3.
                    Game.hudLabels[0] = new Label(unit.lives + "");
                    Game.hudLabels[1] = new Label(((unit.curX * 100) / 150) + "");
                    Game.hudLabels[2] = new Label(((unit.hp * 100) / 150) + "");
                    Game.hudLabels[3] = new Label(unit.itemCounts[bulletType] + "");
                    Game.guiSheet.setFrame(unit.itemIndex - 1 + 3);
                }

                String[] groupDefs = null;
                // Every player and bot team reads the single key grCl0.
                groupStr = config.get("grCl0");
                if (groupStr != null) {
                    groupDefs = PropertyFile.split(groupStr);
                }

                // Members need map tanks to refer to. Slot 0 holds the team's own tank and members
                // fill slots 1 onward. For example, "2,0" puts mapTanks[2] in slot 1 and
                // mapTanks[0] in slot 2.
                if (groupDefs != null && tankDefCount != 0) {
                    int groupLen = groupDefs.length;
                    unitsByTeam[i] = new Unit[groupLen + 1];
                    placeUnit(unit, i, (short) 0);
                    short slot = 1;

                    for (short j = 0; j < groupLen; j++) {
                        try {
                            short refIdx = (short) Short.parseShort(groupDefs[j]);
                            placeUnit(mapTanks[refIdx], i, slot);
                            // Records the team and slot where map tank refIdx was placed, so that
                            // target lists naming that index find it later.
                            updateTargets(refIdx, i, slot, unitsByTeam[i][slot]);
                        } catch (Exception e) {
                            ImageLoader.log("ER10355: !Integer.parseInt)");
                        }
                        // slot advances even when parsing fails, so a bad entry leaves its slot
                        // null.
                        slot++;
                    }
                } else {
                    // With no group list, or with no map tanks, the team holds just its own tank.
                    unitsByTeam[i] = new Unit[1];
                    placeUnit(unit, i, (short) 0);
                }
            }

            if (groupCount > 0) {
                // Load extra groups (team index >= playerBotCount)
                for (short i = playerBotCount; i < playerBotCount + groupCount; i++) {
                    // Extra group k reads key grk. For example, with two players and one bot, team
                    // 3 reads gr0.
                    String gKey = "gr" + (i - playerBotCount);
                    groupStr = config.get(gKey);
                    String[] groupDefs = groupStr == null ? null : PropertyFile.split(groupStr);

                    if (groupDefs != null && tankDefCount != 0) {
                        int groupLen = groupDefs.length;
                        // Extra groups have no own tank, so members start at slot 0.
                        unitsByTeam[i] = new Unit[groupLen];
                        short slot = 0;

                        for (short j = 0; j < groupLen; j++) {
                            try {
                                short refIdx = (short) Short.parseShort(groupDefs[j]);
                                placeUnit(mapTanks[refIdx], i, slot);
                                updateTargets(refIdx, i, slot, unitsByTeam[i][slot]);
                            } catch (NumberFormatException e) {
                                ImageLoader.log("ER10356: !Integer.parseInt)");
                                e.printStackTrace();
                            }
                            slot++;
                        }
                    } else {
                        // An empty array rather than null keeps the loops over unitsByTeam from
                        // failing on this team.
                        unitsByTeam[i] = new Unit[0];
                    }
                }

                // Link each unit to the unit standing on its target cell
                for (int i = 0; i < unitsByTeam.length; i++) {
                    for (int j = 0; j < unitsByTeam[i].length; j++) {
                        // A member that failed to parse left its slot empty.
                        PlayerStats target = unitsByTeam[i][j] == null ? null
                                : cellGrid[1][unitsByTeam[i][j].capacity][unitsByTeam[i][j].ammo];
                        // A unit whose target cell holds no other unit gets no leader. A unit
                        // standing on its own target cell is also skipped.
                        if (target != null && target instanceof Unit
                                && unitsByTeam[i][j] != (Unit) target) {
                            unitsByTeam[i][j].setLeader((Unit) target);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reuses the unit already stored at team and slot, which must not be null. If the sprite for
     * unitType cannot be loaded, null is returned and the unit is left unchanged.
     */
    public static Unit reviveUnit(int team, int slot, byte unitType, int curHp, int curWp) {
        Unit unit = unitsByTeam[team][slot];
        Image sprite = ImageLoader.load(SpriteData.tankNames[unitType]);

        if (sprite != null) {
            unit.unitType = unitType;
            unit.setSprite(sprite);
            // Current and maximum values become equal, so the revived unit starts full, and the
            // shield and progress fields are refilled from their own maximums.
            unit.hp = curHp;
            unit.hpMax = curHp;
            unit.curX = curWp;
            unit.maxX = curWp;
            unit.shield = unit.shieldMax;
            unit.progress = unit.scale;

            if (unit.mode == GameFlow.localTeam && unit.state == 0) {
                // For example, a curHp of 150 shows as "100".
                Game.hudLabels[1] = new Label(((unit.curX * 100) / 150) + "");
                Game.hudLabels[2] = new Label(((unit.hp * 100) / 150) + "");
            }

            return unit;
        }
        return null;
    }

    /**
     * Every row in a target list whose first column equals refIdx takes this team and slot, so a
     * tank listed twice fills both rows. Only the insideWho and aliveintime lists also mark the
     * unit as selected.
     */
    private static void updateTargets(short refIdx, short team, short slot, Unit unit) {
        if (insideUnitPositions != null) {
            for (short i = 0; i < insideUnitPositions.length; i++) {
                if (insideUnitPositions[i][0] == refIdx) {
                    insideUnitPositions[i][1] = team;
                    insideUnitPositions[i][2] = slot;
                    unit.selected = true;
                }
            }
        }

        if (aliveInTimeTargets != null) {
            for (short i = 0; i < aliveInTimeTargets.length; i++) {
                if (aliveInTimeTargets[i][0] == refIdx) {
                    aliveInTimeTargets[i][1] = team;
                    aliveInTimeTargets[i][2] = slot;
                    unit.selected = true;
                }
            }
        }

        if (mustDieTargets != null) {
            for (short i = 0; i < mustDieTargets.length; i++) {
                if (mustDieTargets[i][0] == refIdx) {
                    mustDieTargets[i][1] = team;
                    mustDieTargets[i][2] = slot;
                }
            }
        }

        if (dieOutsideUnits != null) {
            for (short i = 0; i < dieOutsideUnits.length; i++) {
                if (dieOutsideUnits[i][0] == refIdx) {
                    dieOutsideUnits[i][1] = team;
                    dieOutsideUnits[i][2] = slot;
                }
            }
        }
    }

    // ---------------------------------------------------------------
    // Win/lose condition checking
    // ---------------------------------------------------------------

    public static void resetTargets() {
        // checkWinCondition tests these fields for null to decide which conditions apply.
        // respawnCount, insideUnits and dieInTimeUnits are left unchanged here.
        respawnPoints = (short[][]) null;
        timeLimit = 0L;
        aliveInTimeTargets = (short[][]) null;
        ourTankMustBeInside = false;
        insideUnitPositions = (short[][]) null;
        insideArea = null;
        killAll = false;
        mustDieTargets = (short[][]) null;
        dieOutsideUnits = (short[][]) null;
        dieOutsideArea = null;
    }

    /**
     * True only if every listed unit exists and is alive: lives > 0 with hp >= 0, or lives 0 with
     * hp > 0. Once false it stays false. An empty list gives true.
     */
    private static boolean allTargetsReached(short[][] targets) {
        // The team and slot columns must already be filled. A row that updateTargets never matched
        // still holds team 0, slot 0, so it tests that unit instead.
        boolean allAlive = true;
        for (short i = 0; i < targets.length; i++) {
            PlayerStats target = unitsByTeam[targets[i][1]][targets[i][2]];
            if (allAlive && target != null
                    && ((target.lives > 0 && target.hp >= 0)
                    || (target.lives == 0 && target.hp > 0))) {
                allAlive = true;
            } else {
                allAlive = false;
            }
        }
        return allAlive;
    }

    /**
     * Offline, the conditions are tried in a fixed order: a dead player tank fails at once, then
     * timelim, mustdie, dieinoutside, killthemall with a zone, killthemall alone, and finally the
     * zone alone. The first one configured decides the result and returns. Networked play ends
     * only in game mode 1, either by time or by score. unitsByTeam[GameFlow.localTeam] must exist.
     */
    public static void checkWinCondition() {
        Unit playerTank = unitsByTeam[GameFlow.localTeam][0];
        boolean condition = false;

        if (!Game.networked) {
            // Single-player win conditions
            if (playerTank == null
                    || ((playerTank.lives <= 0 || playerTank.hp < 0)
                    && (playerTank.lives != 0 || playerTank.hp <= 0))) {
                Game.failLevel();
                return;
            }

            // Any listed unit that is not alive fails the level. When all are alive, the level
            // completes once less than 1000 of remaining time is left. The return also skips every
            // later condition while a time limit is set.
            if (timeLimit != 0L) {
                if (aliveInTimeTargets != null
                        && !allTargetsReached(aliveInTimeTargets)) {
                    condition = false;
                    Game.failLevel();
                } else {
                    condition = true;
                }

                if (condition && Game.remainingTime < 1000L) {
                    Game.completeLevel();
                }
                return;
            }

            if (mustDieTargets != null) {
                condition = true;
                for (short i = 0; i < mustDieTargets.length; i++) {
                    Unit mustDie = unitsByTeam[mustDieTargets[i][1]][mustDieTargets[i][2]];
                    // Once one listed slot still holds a unit, the condition stays false for the
                    // rest of the loop. An empty list leaves it true and completes the level at
                    // once.
                    if (!condition || mustDie != null) {
                        condition = false;
                    } else {
                        condition = true;
                    }
                }
                if (condition) {
                    Game.completeLevel();
                }
                return;
            }

            if (dieOutsideUnits != null) {
                condition = true;
                for (short i = 0; i < dieOutsideUnits.length; i++) {
                    Unit dieOutside = unitsByTeam[dieOutsideUnits[i][1]][dieOutsideUnits[i][2]];
                    if (!condition || dieOutside != null) {
                        // A listed unit still in unitsByTeam fails the level while it stands
                        // inside dieOutsideArea. The level completes only when every listed slot
                        // is empty.
                        if (dieOutside != null && isInZone(dieOutside, dieOutsideArea)) {
                            Game.failLevel();
                        }
                        condition = false;
                    } else {
                        condition = true;
                    }
                }
                if (condition) {
                    Game.completeLevel();
                }
                return;
            }

            if (killAll && insideArea != null) {
                condition = true;
                for (short i = 0; i < unitsByTeam.length; i++) {
                    for (short j = 0; j < unitsByTeam[i].length; j++) {
                        // Teams are compared with the player tank's mode, which is its team. Once
                        // one enemy is found active and present, the later entries are not
                        // examined.
                        if (condition && i != playerTank.mode) {
                            if (unitsByTeam[i][j] == null) {
                                condition = true;
                            } else if (unitsByTeam[i][j] != null && unitsByTeam[i][j].inactive) {
                                condition = true;
                            } else {
                                condition = false;
                            }
                        }
                    }
                }

                if (condition) {
                    // All enemies dead — check zone
                    if (insideUnitPositions != null) {
                        boolean allInZone = true;
                        // A listed unit that is gone fails the level. Every remaining listed unit
                        // must stand inside insideArea, and, when insideOurTank is set, the player
                        // tank as well.
                        for (short i = 0; i < insideUnits.length; i++) {
                            Unit insideUnit = unitsByTeam[insideUnitPositions[i][1]][insideUnitPositions[i][2]];
                            if (insideUnit != null) {
                                if (!isInZone(insideUnit, insideArea)) {
                                    allInZone = false;
                                }
                            } else {
                                allInZone = false;
                                Game.failLevel();
                            }
                        }
                        if (allInZone) {
                            if (ourTankMustBeInside) {
                                if (isInZone(playerTank, insideArea)) {
                                    Game.completeLevel();
                                }
                            } else {
                                Game.completeLevel();
                            }
                        }
                    } else {
                        // Without an insideWho list, this branch completes the level only when
                        // insideOurTank is set and the player tank is inside the zone.
                        if (ourTankMustBeInside && isInZone(playerTank, insideArea)) {
                            Game.completeLevel();
                        }
                    }
                }
                return;
            }

            // Same enemy test as above, but without any zone requirement.
            if (killAll) {
                condition = true;
                for (short i = 0; i < unitsByTeam.length; i++) {
                    for (short j = 0; j < unitsByTeam[i].length; j++) {
                        if (condition && i != playerTank.mode) {
                            if (unitsByTeam[i][j] == null) {
                                condition = true;
                            } else if (unitsByTeam[i][j] != null && unitsByTeam[i][j].inactive) {
                                condition = true;
                            } else {
                                condition = false;
                            }
                        }
                    }
                }
                if (condition) {
                    Game.completeLevel();
                }
                return;
            }

            // The same zone rules as the kill-all branch, without the enemy test.
            if (insideArea != null) {
                if (insideUnitPositions != null) {
                    condition = true;
                    for (short i = 0; i < insideUnits.length; i++) {
                        Unit insideUnit = unitsByTeam[insideUnitPositions[i][1]][insideUnitPositions[i][2]];
                        if (insideUnit != null) {
                            if (!isInZone(insideUnit, insideArea)) {
                                condition = false;
                            }
                        } else {
                            condition = false;
                            Game.failLevel();
                        }
                    }
                    if (condition) {
                        if (ourTankMustBeInside) {
                            if (isInZone(playerTank, insideArea)) {
                                Game.completeLevel();
                            }
                        } else {
                            Game.completeLevel();
                        }
                    }
                } else {
                    if (ourTankMustBeInside && isInZone(playerTank, insideArea)) {
                        Game.completeLevel();
                    }
                }
            }
        } else {
            // Multiplayer win conditions
            if (GameFlow.gameMode == 1) {
                // When time runs out, each team that has a cell label and a slot-0 unit gets a
                // score label, and its kills are sent with code 35. The scores are then sorted,
                // code 34 is sent for the local team, and the menu switches to mode 34.
                if (timeLimit != 0L && Game.remainingTime <= 0L) {
                    Keys.reset();
                    Game.menuMode = 34;
                    Game.playerScores = new Label[Game.playerCount + Game.botCount];
                    for (byte team = 0; team < Game.playerCount + Game.botCount; team++) {
                        if (GameFlow.cellLabels[team] != null && unitsByTeam[team][0] != null) {
                            Game.playerScores[team] = new Label("" + unitsByTeam[team][0].kills);
                            if (Game.statLabels[team] == null) {
                                Game.statLabels[team] = new Label(GameFlow.cellLabels[team]);
                            }
                            GameFlow.sendInt(unitsByTeam[team][0].kills, (byte) 35, team);
                        }
                    }
                    sortUnitsByScore();
                    GameFlow.sendInt(0, (byte) 34, GameFlow.localTeam);
                } else if (scoreTarget != 0) {
                    for (int player = 0; player < Game.playerCount + Game.botCount; player++) {
                        // A team counts when it is an active player (cell value 1) or a bot with a
                        // slot-0 unit. The first counted team whose kills reach scoreTarget ends
                        // the match, for example with 30 kills when scoreTarget is 30, and the
                        // break stops any second ending.
                        if (player < GameFlow.cellValues.length && GameFlow.cellValues[player] == 1
                                || player >= Game.playerCount && unitsByTeam[player][0] != null) {
                            if (unitsByTeam[player][0].kills >= (int) scoreTarget) {
                                Game.playerScores = new Label[Game.playerCount + Game.botCount];
                                for (byte team = 0; team < Game.playerCount + Game.botCount; team++) {
                                    if (GameFlow.cellLabels[team] != null && unitsByTeam[team][0] != null) {
                                        Game.playerScores[team] = new Label("" + unitsByTeam[team][0].kills);
                                        if (Game.statLabels[team] == null)
                                            Game.statLabels[team] = new Label(GameFlow.cellLabels[team]);
                                        GameFlow.sendInt(unitsByTeam[team][0].kills, (byte) 35, team);
                                    }
                                }
                                GameFlow.sendInt(0, (byte) 34, GameFlow.localTeam);
                                Game.menuMode = 34;
                                sortUnitsByScore();
                                Keys.reset();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Bubble sort, descending, on the slot-0 steps of all player and bot teams. It swaps only the
     * step values and the matching statLabels, not the units. After sorting,
     * unitsByTeam[i][0].kills is the i-th best score and no longer that team's own. A pair with a
     * null unit is not compared.
     */
    public static void sortUnitsByScore() {
        // Makes one pass per team over all adjacent pairs. For example, kills 3, 7, 5 on teams 0,
        // 1, 2 become 7, 5, 3. Game.playerScores must already be allocated.
        for (byte pass = 0; pass < Game.playerCount + Game.botCount; pass++) {
            for (int i = 0; i < Game.playerCount + Game.botCount - 1; i++) {
                if (unitsByTeam[i][0] != null && unitsByTeam[i + 1][0] != null
                        && unitsByTeam[i][0].kills < unitsByTeam[i + 1][0].kills) {
                    int score = unitsByTeam[i][0].kills;
                    unitsByTeam[i][0].kills = unitsByTeam[i + 1][0].kills;
                    unitsByTeam[i + 1][0].kills = score;
                    Label label = Game.statLabels[i];
                    Game.statLabels[i] = Game.statLabels[i + 1];
                    Game.statLabels[i + 1] = label;
                    Game.playerScores[i] = new Label("" + unitsByTeam[i][0].kills);
                    Game.playerScores[i + 1] = new Label("" + unitsByTeam[i + 1][0].kills);
                }
            }
        }
    }

    /**
     * Paints the scrolled tile map, then walks the visible cells and draws the layer-0 objects,
     * the layer-1 units and the layer-3 objects in that order, and finally the draw-order list,
     * all under an optional shake offset.
     */
    public static void drawMap(Graphics g) {
        int shakeDx = 0;
        int shakeDy = 0;
        // The view shakes for 500 ms after shakeStart. nextInt() % n can be negative, so each
        // offset lies between -(shakeSize-1) and shakeSize-1. shakeSize must not be zero.
        if (Midlet.currentTime - Game.shakeStart < 500L) {
            shakeDx = random.nextInt() % Game.shakeSize;
            shakeDy = random.nextInt() % Game.shakeSize;
            g.translate(shakeDx, shakeDy);
        }

        scrollView.paint(g);

        // Cells are 24 pixels. Scanning starts one cell before the first visible cell. For
        // example, a scroll of 100 gives 100/24 - 1 = 3.
        short startX = (short) (scrollView.getScrollX() / 24 - 1);
        short startY = (short) (scrollView.getScrollY() / 24 - 1);
        // For example, with startX 3 on a 240-pixel screen, viewW is 3 + 10 + 1 = 14. When it
        // equals the map width, the scan start moves back by one more cell.
        int viewW = startX + Config.screenWidth / 24 + 1;
        int viewH = startY + (Config.screenHeight - Game.hudImage.getHeight()) / 24 + 1;

        if (viewW == mapWidth) startX--;
        if (viewH == mapHeight) startY--;

        // The scan covers a few cells beyond the visible area on each axis. In the example above
        // endX is 16, and cells outside the map are skipped inside the loop.
        int endX = startX + Config.screenWidth / 24 + 3;

        try {
            int endY = startY + (Config.screenHeight - Game.hudImage.getHeight()) / 24 + 4;

            for (short x = startX; x < endX; x++) {
                for (short y = startY; y < endY; y++) {
                    if (y < 0 || x < 0 || y >= mapHeight || x >= mapWidth)
                        continue;

                    // In layers 0 and 3, types 7 and 8 point into Game.units and every other type
                    // points into Game.slotUnits, both through prevState. An object is drawn only
                    // if its state3 is not 3 and its own width and height equal this cell, so it
                    // is drawn once at its current cell.
                    PlayerStats playerStats0 = cellGrid[0][x][y];
                    PlayerStats playerStats1 = cellGrid[1][x][y];
                    PlayerStats playerStats3 = cellGrid[3][x][y];

                    if (playerStats0 != null && playerStats0.type != 7 && playerStats0.type != 8) {
                        int slotIdx = playerStats0.prevState;
                        if (Game.slotUnits[slotIdx] != null
                                && Game.slotUnits[slotIdx].state3 != 3
                                && Game.slotUnits[slotIdx].width == x
                                && Game.slotUnits[slotIdx].height == y) {
                            Game.slotUnits[slotIdx].draw(g);
                        }
                    }

                    if (playerStats0 != null && (playerStats0.type == 7 || playerStats0.type == 8)) {
                        int unitIdx = playerStats0.prevState;
                        if (Game.units[unitIdx] != null
                                && Game.units[unitIdx].state3 != 3
                                && Game.units[unitIdx].width == x
                                && Game.units[unitIdx].height == y) {
                            Game.units[unitIdx].draw(g);
                        }
                    }

                    // Layer-1 entries carry their team in mode and their slot in state.
                    if (playerStats1 != null) {
                        int slot = playerStats1.state;
                        int team = playerStats1.mode;
                        if (unitsByTeam[team][slot] != null) {
                            unitsByTeam[team][slot].render(g);
                            unitsByTeam[team][slot].renderBars(g);

                            // Any active unit of another team drawn on screen resets
                            // Game.idleSince and clears the four arrow flags.
                            if (team != GameFlow.localTeam && !unitsByTeam[team][slot].inactive) {
                                Game.idleSince = Midlet.currentTime;
                                Game.arrowRight = false;
                                Game.arrowLeft = false;
                                Game.arrowDown = false;
                                Game.arrowUp = false;
                            }
                        }
                    }

                    if (playerStats3 != null && playerStats3.type != 7 && playerStats3.type != 8) {
                        int slotIdx = playerStats3.prevState;
                        if (Game.slotUnits[slotIdx] != null
                                && Game.slotUnits[slotIdx].state3 != 3
                                && Game.slotUnits[slotIdx].width == x
                                && Game.slotUnits[slotIdx].height == y) {
                            Game.slotUnits[slotIdx].draw(g);
                        }
                    }

                    if (playerStats3 != null && (playerStats3.type == 7 || playerStats3.type == 8)) {
                        int unitIdx = playerStats3.prevState;
                        if (Game.units[unitIdx] != null
                                && Game.units[unitIdx].state3 != 3
                                && Game.units[unitIdx].width == x
                                && Game.units[unitIdx].height == y) {
                            Game.units[unitIdx].draw(g);
                        }
                    }
                }
            }

            // Draw the units of the draw-order list and clear stale entries
            short orderCount = Game.unitOrderCount;
            // Walks the list from unitOrderCount-1 down to 0. An entry that is -1, null or has
            // state3 3 is set to -1 instead of being drawn.
            while (--orderCount >= 0) {
                short orderIdx = Game.unitOrder[orderCount];
                if (orderIdx != -1 && Game.units[orderIdx] != null
                        && Game.units[orderIdx].state3 != 3) {
                    Game.units[orderIdx].draw(g);
                } else {
                    Game.unitOrder[orderCount] = -1;
                }
            }
        } catch (RuntimeException e) {
            ImageLoader.log("ER10357: !draw object)");
            e.printStackTrace();
        }

        // shakeDx and shakeDy stay 0 when no shake was applied, so undoing them is harmless either
        // way.
        if (Midlet.currentTime - Game.shakeStart < 500L) {
            g.translate(-shakeDx, -shakeDy);
        }
    }

    /**
     * cellGrid must match the current mapWidth and mapHeight, which holds after loadMap.
     */
    public static void clearCells() {
        for (short layer = 0; layer < 5; layer++) {
            for (short x = 0; x < mapWidth; x++) {
                for (short y = 0; y < mapHeight; y++) {
                    cellGrid[layer][x][y] = null;
                }
            }
        }
    }

    /**
     * Selects a random unused respawn point; when all are used, frees all
     * except the current one first.
     * Sets respawnX/respawnY to the chosen coordinates.
     */
    private static void pickRespawnPoint() {
        if (respawnCount > 0) {
            int usedCount = 0;

            // Count used respawn points
            short idx = respawnCount;
            // Counts the points already taken.
            while (--idx >= 0) {
                if (respawnUsed[idx]) {
                    usedCount++;
                }
            }

            // If all used, reset all except current spawn
            if (usedCount == respawnCount) {
                // For example, with three points all used and the current spawn at index 1: index
                // 2 is freed, index 1 drops usedCount to 2 and stays used, and index 0 is freed.
                idx = respawnCount;
                while (--idx >= 0) {
                    // The last point matching the current spawn is freed too, so a lone point
                    // cannot leave the pick below without a free point.
                    if (respawnPoints[idx][0] == respawnX
                            && respawnPoints[idx][1] == respawnY && --usedCount > 0) {
                        continue;
                    }
                    respawnUsed[idx] = false;
                }
            }

            // Pick a random unused respawn point
            int pick;
            do {
                // The unsigned shift makes the random value non-negative before the modulo. For
                // example, respawnCount 3 gives 0, 1 or 2. At least one point is free at this
                // point, so the loop ends.
                pick = (random.nextInt() >>> 1) % respawnCount;
            } while (respawnUsed[pick]);

            respawnUsed[pick] = true;
            respawnX = respawnPoints[pick][0];
            respawnY = respawnPoints[pick][1];
        }
    }

    /**
     * Picks an unused respawn point that has no unit in the terrain cell grid layer 1.
     * When every point is taken it gives up after 2 * respawnCount picks, which visit them all.
     */
    public static void pickFreeRespawn() {
        // For example, 3 points give up to 6 picks. If every pick lands on an occupied cell,
        // respawnX and respawnY keep the last pick anyway.
        int tries = respawnCount * 2;
        do {
            pickRespawnPoint();
        } while (cellGrid[1][respawnX][respawnY] != null && --tries > 0);
    }

    /**
     * Returns true if layer 1 at (x, y) is occupied, or if the terrain
     * at (x, y) has a zero rate for the unit's movement kind.
     */
    public static boolean canPlaceAt(Unit unit, int x, int y) {
        // x and y index cellGrid directly, so they must lie inside the map.
        if (cellGrid[1][x][y] != null) {
            return true;
        }

        // Inactive units use tileRateAt, and all other units use pathRateAt, which also follows
        // the transition chain. So the result is false only for an empty cell with a non-zero
        // rate.
        if (unit.inactive) {
            if (tileRateAt(x, y) != 0) {
                return false;
            }
        } else if (pathRateAt(x, y) != 0) {
            return false;
        }
        return true;
    }

    public static void markCell(int x, int y) {
        // Needs markedCells from loadMap, and x and y inside the map.
        markedCells[x][y] = true;
    }

    // ---------------------------------------------------------------
    // Terrain query methods
    // ---------------------------------------------------------------

    /**
     * Returns the movement rate for the tile at (x, y).
     * When both tile layers there are passable, their rates are averaged.
     */
    public static int tileRateAt(int x, int y) {
        // Layer 1 of ScrollMap.tiles is the top tile and layer 0 the bottom. Outside the map, and
        // whenever no branch matches, the rate is 0.
        int rate = 0;
        if (y >= 0 && x >= 0 && y < mapHeight && x < mapWidth) {
            short tileTop = ScrollMap.tiles[1][y][x];
            short tileBottom = ScrollMap.tiles[0][y][x];

            // For example, a top rate of 10 and a bottom rate of 6, both with transition 127,
            // average to (10 + 6) >> 1 = 8. A tile index exactly equal to tileCount matches no
            // branch and gives 0.
            if (tileTop < tileCount && rates[tileTop] != 0
                    && transitions[tileTop] == 127
                    && tileBottom < tileCount
                    && transitions[tileBottom] == 127
                    && rates[tileBottom] != 0) {
                rate = (rates[tileTop] + rates[tileBottom]) >> 1;
            } else if (tileTop > tileCount && tileBottom < tileCount
                    && transitions[tileBottom] == 127) {
                rate = rates[tileBottom];
            } else if (tileTop < tileCount && tileBottom > tileCount
                    && transitions[tileTop] == 127) {
                rate = rates[tileTop];
            } else {
                rate = 0;
            }
        }
        return rate;
    }

    /**
     * Returns the transition value of the tile at (x, y); a value of 125
     * on either layer takes precedence. Returns 0 outside the map.
     */
    public static int tileFlagAt(int x, int y) {
        short flag = 0;
        if (y >= 0 && x >= 0 && y < mapHeight && x < mapWidth) {
            short tileTop = ScrollMap.tiles[1][y][x];
            short tileBottom = ScrollMap.tiles[0][y][x];

            // With both tiles in range, a top value of 125 wins, then a bottom value of 125, and
            // otherwise the top value is used. For example, top 127 with bottom 125 gives 125.
            if (tileTop < tileCount && tileBottom < tileCount) {
                if (transitions[tileTop] == 125) {
                    flag = (short) transitions[tileTop];
                } else if (transitions[tileBottom] == 125) {
                    flag = (short) transitions[tileBottom];
                } else {
                    flag = (short) transitions[tileTop];
                }
            } else if (tileTop > tileCount && tileBottom < tileCount) {
                flag = (short) transitions[tileBottom];
            } else if (tileTop < tileCount && tileBottom > tileCount) {
                flag = (short) transitions[tileTop];
            } else {
                flag = 0;
            }
        }
        return flag;
    }

    /**
     * Replaces the top tile at (x, y) with its transition tile, if it has one.
     * Returns the rate value of the replaced tile, or 0.
     */
    public static int consumeTile(int x, int y) {
        short result = 0;
        if (y >= 0 && x >= 0 && y < mapHeight && x < mapWidth) {
            short tileIndex;
            // Only the top layer changes, and only for a tile with a non-zero rate whose
            // transition is neither 127 nor 126. For example, tile 4 with rate 20 and transition 9
            // becomes tile 9, and the call returns 20.
            if ((tileIndex = ScrollMap.tiles[1][y][x]) < tileCount && rates[tileIndex] != 0
                    && transitions[tileIndex] != 127 && transitions[tileIndex] != 126) {
                result = (short) rates[tileIndex];
                ScrollMap.tiles[1][y][x] = (short) transitions[tileIndex];
                // The scroll buffer is redrawn so the replaced tile appears on screen.
                scrollView.redrawBuffer();
            } else {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Computes the effective path speed at (x, y) by following
     * the transition chain from the top tile layer down.
     */
    public static int pathRateAt(int x, int y) {
        int rate = 0;
        if (y >= 0 && x >= 0 && y < mapHeight && x < mapWidth) {
            // Starts from the plain tile rate, then follows transitions from the top tile while
            // each tile has a non-zero rate and a transition that is neither 127 nor 126.
            rate = tileRateAt(x, y);
            short tileTop = ScrollMap.tiles[1][y][x];
            short tileBottom = ScrollMap.tiles[0][y][x];

            short tileIndex = tileTop;
            while (tileIndex < tileCount && rates[tileIndex] != 0
                    && transitions[tileIndex] != 127 && transitions[tileIndex] != 126) {
                tileIndex = (short) transitions[tileIndex];
                // For example, top tile 4 (rate 20, transition 9) leads to tile 9 (rate 10,
                // transition 127). With a usable bottom tile of rate 6, the rate becomes (10 + 6)
                // >> 1 = 8. The chain must reach a tile that stops the loop.
                if (tileIndex < tileCount && transitions[tileIndex] == 127
                        && tileBottom < tileCount
                        && transitions[tileBottom] == 127
                        && rates[tileBottom] != 0) {
                    rate = (rates[tileIndex] + rates[tileBottom]) >> 1;
                }
            }
        }
        return rate;
    }

    /**
     * Checks whether a unit is fully inside the given zone rectangle.
     * The unit must be grid-aligned (no pixel offset).
     */
    private static boolean isInZone(Unit unit, short[] zone) {
        if (zone != null && unit != null) {
            short zx = zone[0];
            short zy = zone[1];
            short zw = zone[2];
            short zh = zone[3];

            // Both axes are half-open. For example, the zone 2, 3, 4, 2 accepts cells with x from
            // 2 to 5 and y from 3 to 4.
            if (zx <= unit.width && zx + zw > unit.width
                    && zy <= unit.height && zy + zh > unit.height
                    && unit.pixelOffsetX == 0 && unit.pixelOffsetY == 0) {
                return true;
            }
            return false;
        }
        return false;
    }
}

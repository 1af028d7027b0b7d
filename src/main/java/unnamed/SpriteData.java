/*
 * Static tables of names and small numbers. They cover string arrays naming tank, shot, explosion,
 * bonus and sound assets, and a combined sprite-name list built from three of those arrays. They
 * also hold many short byte sequences, level fields that start null, per-image frame sizes and two
 * short-value tables. No methods are present, so everything is set at class initialization. Only
 * spriteNames and the level fields are non-final and can be reassigned. Final arrays still have
 * writable contents, so a write to one is seen by every reader.
 */
package unnamed;

public final class SpriteData
{
    /**
     * tankNames holds 13 entries. The same declaration also creates bulletNames (9),
     * explosionNames (5) and bonusNames (5), whose positions spriteNames copies, so reordering any
     * of those three shifts sprite indices.
     */
    public final static String[] tankNames =
            {
                    "tank01",
                    "tank02",
                    "tank03",
                    "tank04",
                    "tank05",
                    "tank06",
                    "tank07",
                    "tank08",
                    "tank09",
                    "lorry",
                    "gun",
                    "tank_enemy",
                    "electro"
            },
            bulletNames =
            {
                    "armour-piercing_bullet",
                    "cumulative_bullet",
                    "double_bullet",
                    "mine",
                    "mine_emp",
                    "emp_bullet",
                    "napalm",
                    "rocket",
                    "standard_bullet"
            },
            explosionNames =
            {
                    "bullet_exp",
                    "double_exp",
                    "rocket_exp",
                    "emp",
                    "tank_exp"
            },
            bonusNames =
            {
                    "bonus_armor",
                    "bonus_health",
                    "bonus_speed",
                    "bonus_life",
                    "bonus_bullet"
            },
            placeholderNames = null;
    /**
     * Concatenates bulletNames, explosionNames and bonusNames in order, then adds three interface
     * images, giving 22 entries: shots at 0 to 8, explosions at 9 to 13, bonuses at 14 to 18 and
     * interface images at 19 to 21. It must stay below those arrays, because a simple-name forward
     * reference in a field initializer does not compile.
     */
    public static String[] spriteNames =
            {
                    bulletNames[0], bulletNames[1],
                    bulletNames[2], bulletNames[3],
                    bulletNames[4], bulletNames[5],
                    bulletNames[6], bulletNames[7],
                    bulletNames[8],
                    explosionNames[0], explosionNames[1],
                    explosionNames[2], explosionNames[3],
                    explosionNames[4],
                    bonusNames[0], bonusNames[1],
                    bonusNames[2], bonusNames[3],
                    bonusNames[4],
                    "hud_down",
                    "gui_game",
                    "gui_menu"
            };
    /**
     * Eight sound names, indexed from 0 ("music") to 7 ("bg_expl").
     */
    public final static String[] soundNames =
            {
                    "music",
                    "win",
                    "over",
                    "fire",
                    "fire_rocket",
                    "bonus",
                    "sm_expl",
                    "bg_expl"
            };
    /**
     * Each A/B pair in this block holds the same values in reverse order, for example shortCycleA
     * {4, 2, 8} against shortCycleB {8, 2, 4}. Changing one side alone leaves the pair no longer
     * mirrored.
     */
    public final static byte[] shortCycleA = {4, 2, 8};
    public final static byte[] shortCycleB = {8, 2, 4};
    public final static byte[] turnCycleA = {8, 3, 0};
    public final static byte[] turnCycleB = {0, 3, 8};
    public final static byte[] longCycleA = {4, 2, 8, 3, 0};
    public final static byte[] longCycleB = {0, 3, 8, 2, 4};
    /**
     * Both bounce arrays read the same forwards and backwards, so each ends on its starting value
     * 8.
     */
    public final static byte[] bounceCycleA = {8, 2, 4, 2, 8};
    public final static byte[] bounceCycleB = {8, 3, 0, 3, 8};
    public final static byte[] pairCycleA = {4, 4};
    public final static byte[] pairCycleB = {8, 8};
    public final static byte[] zeroCycleA = {0, 0};
    public final static byte[] pairCycleC = {4, 5};
    public final static byte[] pairCycleD = {8, 7};
    public final static byte[] zeroOneCycle = {0, 1};
    public final static byte[] singleSixA = {6};
    public final static byte[] singleSixB = {6};
    public final static byte[] singleZeroA = {0};
    public final static byte[] singleOneA = {1};
    public final static byte[] wideCycleA = {4, 7, 6, 5, 8};
    public final static byte[] wideCycleB = {8, 5, 6, 7, 4};
    public final static byte[] wideCycleC = {8, 3, 2, 1, 0};
    public final static byte[] wideCycleD = {0, 1, 2, 3, 8};
    /**
     * wideLoopA joins wideCycleA and wideCycleC, sharing their common 8, and wideLoopB is its
     * exact reverse.
     */
    public final static byte[] wideLoopA = {4, 7, 6, 5, 8, 3, 2, 1, 0};
    public final static byte[] wideLoopB = {0, 1, 2, 3, 8, 5, 6, 7, 4};
    /**
     * wideLoopC runs wideCycleB then wideCycleA sharing the 4, and wideLoopD runs wideCycleC then
     * wideCycleD sharing the 0. Both are palindromes that start and end at 8.
     */
    public final static byte[] wideLoopC = {8, 5, 6, 7, 4, 7, 6, 5, 8};
    public final static byte[] wideLoopD = {8, 3, 2, 1, 0, 1, 2, 3, 8};
    /**
     * These six arrays repeat the contents of pairCycleA, pairCycleB and zeroCycleA but are
     * separate objects. Writing into one leaves the others unchanged, and == between them is
     * false.
     */
    public final static byte[] pairCycleE = {4, 4};
    public final static byte[] pairCycleF = {8, 8};
    public final static byte[] zeroCycleB = {0, 0};
    public final static byte[] pairCycleG = {4, 4};
    public final static byte[] pairCycleH = {8, 8};
    public final static byte[] zeroCycleC = {0, 0};
    public final static byte[] singleNineA = {9};
    public final static byte[] singleTenA = {10};
    /**
     * The upper arrays follow the shape of the wide arrays with their middle values raised. 7, 6,
     * 5 become 16, 15, 14 in A and B, and 3, 2, 1 become 13, 12, 11 in C and D, while the end
     * values 4, 8 and 0 stay the same.
     */
    public final static byte[] upperCycleA = {4, 16, 15, 14, 8};
    public final static byte[] upperCycleB = {8, 14, 15, 16, 4};
    public final static byte[] upperCycleC = {8, 13, 12, 11, 0};
    public final static byte[] upperCycleD = {0, 11, 12, 13, 8};
    /**
     * As with the wide loops, upperLoopA joins upperCycleA and upperCycleC at 8, and upperLoopB is
     * its reverse.
     */
    public final static byte[] upperLoopA = {4, 16, 15, 14, 8, 13, 12, 11, 0};
    public final static byte[] upperLoopB = {0, 11, 12, 13, 8, 14, 15, 16, 4};
    public final static byte[] upperLoopC = {8, 14, 15, 16,
            4, 16, 15, 14, 8};
    public final static byte[] upperLoopD = {8, 13, 12, 11,
            0, 11, 12, 13, 8};
    /**
     * Each short pair starts at 4, 8 or 0; pairs A to C add 1 to that start and pairs D to F add
     * 2.
     */
    public final static byte[] shortPairA = {4, 5};
    public final static byte[] shortPairB = {8, 9};
    public final static byte[] shortPairC = {0, 1};
    public final static byte[] shortPairD = {4, 6};
    public final static byte[] shortPairE = {8, 10};
    public final static byte[] shortPairF = {0, 2};
    public final static byte[] singleThreeA = {3};
    public final static byte[] singleSevenA = {7};
    /**
     * The six level fields start null and are not final, so indexing into one before it is
     * assigned throws NullPointerException.
     */
    public static short[][][] levelGridA = null;
    public static short[][][][] levelCubeA = null;
    public static short[][][] levelGridB = null;
    public static short[][][][] levelCubeB = null;
    public static short[][][] levelGridC = null;
    public static short[][][][] levelCubeC = null;
    /**
     * Frame width and height of the framed shot images, for shot types 0, 1, 2, 3, 4 and 6 in that
     * order (bulletNames 2, 8, 7, 1, 0 and 5). Types 5, 7 and 8 use their whole image.
     */
    public final static short[] shotFrameWidths = {24, 24, 24, 24, 24, 24};
    public final static short[] shotFrameHeights = {24, 24, 24, 24, 24, 24};
    /**
     * Frame width and height of each explosion image, in step with explosionNames.
     */
    public final static short[] explosionFrameWidths = {24, 24, 24, 24, 24};
    public final static short[] explosionFrameHeights = {24, 24, 24, 24, 24};
    /**
     * Three values stored in descending order.
     */
    public final static short[] healthLevels =
            {
                    80,
                    30,
                    10
            };
    /**
     * Thirteen entries, the same count as tankNames.
     */
    public final static short[] levelCounts =
            {
                    1,
                    1,
                    5,
                    2,
                    2,
                    2,
                    4,
                    4,
                    4,
                    2,
                    2,
                    2,
                    3
            };
}

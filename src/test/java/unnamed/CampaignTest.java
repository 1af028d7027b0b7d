/*
 * Plays the trial campaign from a new game by simulated key presses, with tests run in name order
 * so each continues the position, ammunition and level left by the one before. Helpers steer the
 * player's tank: moveTo walks one axis at a time, and fight picks the nearest live enemy and
 * routes with firstStep, a breadth-first search over free cells. A few tests (a0, b0, j, k) drive
 * game classes directly instead of keys, building shots, scroll maps and scene configs by hand.
 * load feeds an edited copy of level 1's config to SceneLoader to test faulty lists and escort win
 * rules.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import phone.Midlet;

/** The trial campaign from a new game: level 1 played by keys, its screens, and the trial's end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {

    /**
     * Parallel tables indexed by direction k: the arrow key, its cell delta, and Unit's facing
     * code for it, matching Unit.dx and Unit.dy (right -8, left 8, down 0, up 4).
     */
    static final int[] ARROW = {Emu.RIGHT, Emu.LEFT, Emu.DOWN, Emu.UP};
    static final int[][] STEP = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    static final int[] FACING = {-8, 8, 0, 4};

    @BeforeClass
    public static void boot() {
        Emu.start();
        Emu.toMainMenu();
    }

    static Unit me() {
        return SceneLoader.unitsByTeam[0][0];
    }

    static void start() {
        Emu.waitFor("briefing", 10000, () -> GameMain.state == 120 && GameMain.subState == 2);
        Emu.keyUntil(Emu.RSK, "level", 5000, () -> GameMain.state == 12 && Game.menuMode == 3);
    }

    /**
     * For each direction k, steps while the goal still lies further along STEP[k]; from (3, 2) to
     * (4, 2), k = 0 gives (3 - 4) * 1 = -1 < 0, so one step right, then 0 and the next direction.
     */
    static void moveTo(int x, int y) {
        for (int k = 0; k < 4; k++) {
            while ((me().width - x) * STEP[k][0] + (me().height - y) * STEP[k][1] < 0) {
                final int cx = me().width, cy = me().height;
                // The key is repeated until a step target is set, since Unit.tryStep only turns
                // the tank when it faces another way.
                Emu.keyUntil(ARROW[k], "a step", 5000, () -> me().capacity != cx || me().ammo != cy);
                Emu.waitFor("arrival", 2000, () -> me().width != cx || me().height != cy);
            }
        }
    }

    /**
     * Plays by keys until done: drives toward the nearest enemy; near it, waits while it moves and lines up
     * (or, passive, comes next to it) once it stands still; fires at it when in line, if shoot.
     */
    static void fight(boolean shoot, long ms, java.util.function.BooleanSupplier done) {
        // still records when the chosen enemy was last seen on a new cell, to tell waiting from a
        // foe at rest.
        long end = System.currentTimeMillis() + ms, still = 0;
        int lastX = -1, lastY = -1;
        while (!done.getAsBoolean()) {
            assertTrue("still fighting after " + ms + " ms", System.currentTimeMillis() < end);
            Unit u = me(), foe = null;
            // While the tank explodes or rebuilds (immune) or play is paused, nothing is steered.
            if (u == null || u.immune || Game.menuMode != 3) {
                Emu.sleep(50);
                continue;
            }
            for (int t = 1; t < SceneLoader.unitsByTeam.length; t++) {
                for (Unit v : SceneLoader.unitsByTeam[t]) {
                    if (v != null && !v.immune && (foe == null || dist(u, v) < dist(u, foe))) foe = v;
                }
            }
            if (foe == null) {
                Emu.sleep(50);
                continue;
            }
            // A change of foe also resets the timer, since its cell differs from the last one
            // seen.
            if (foe.width != lastX || foe.height != lastY) {
                lastX = foe.width;
                lastY = foe.height;
                still = System.currentTimeMillis();
            }
            int dx = foe.width - u.width, dy = foe.height - u.height, d = dist(u, foe), k = -1;
            // Same row or column within 6 cells counts as a shooting line here.
            boolean inLine = (dx == 0 || dy == 0) && d <= 6;
            if (shoot && inLine) {
                k = dx > 0 ? 0 : dx < 0 ? 1 : dy > 0 ? 2 : 3;
                // A wrong-way arrow only turns the tank, so the loop turns first and fires on a
                // later pass.
                Emu.key(u.facing == FACING[k] ? Emu.FIRE : ARROW[k]);
                continue;
            }
            // Moves when the foe is over 6 cells away, or once it has stood still for 2 s while
            // shooting or not yet adjacent.
            if (d > 6 || System.currentTimeMillis() - still > 2000 && (shoot || d > 1)) {
                if (shoot && d <= 6) {
                    // Aligns along the shorter gap: with |dx| <= |dy| it heads for the foe's
                    // column on its own row, which leaves dx 0 and the foe in line vertically.
                    k = Math.abs(dx) <= Math.abs(dy) ? firstStep(u, foe.width, u.height, 0) : firstStep(u, u.width, foe.height, 0);
                }
                // If no aligning path exists, or not shooting, it heads for any cell next to the
                // foe (tolerance 1).
                if (k < 0) k = firstStep(u, foe.width, foe.height, 1);
            }
            if (k >= 0) {
                Emu.key(ARROW[k], 150);
            } else {
                Emu.sleep(100);
            }
        }
    }

    /**
     * Manhattan distance between the cells the units rest on, ignoring any step in progress.
     */
    static int dist(Unit a, Unit b) {
        return Math.abs(a.width - b.width) + Math.abs(a.height - b.height);
    }

    /** The direction (index into ARROW) of the first step on a shortest free path from u to within tol of (gx, gy), or -1. */
    static int firstStep(Unit u, int gx, int gy, int tol) {
        // Cells are numbered x * h + y, so on a 24-row map (3, 2) is 74; from holds each cell's
        // predecessor, -1 when unvisited, and start points to itself.
        int w = SceneLoader.mapWidth, h = SceneLoader.mapHeight;
        int[] from = new int[w * h], queue = new int[w * h];
        java.util.Arrays.fill(from, -1);
        int head = 0, tail = 0, start = u.width * h + u.height;
        from[start] = start;
        queue[tail++] = start;
        while (head < tail) {
            int c = queue[head++];
            if (Math.abs(c / h - gx) + Math.abs(c % h - gy) <= tol) {
                while (c != start && from[c] != start) c = from[c];
                for (int k = 0; k < 4; k++) if (c == start + STEP[k][0] * h + STEP[k][1]) return k;
                return -1;
            }
            for (int k = 0; k < 4; k++) {
                int x = c / h + STEP[k][0], y = c % h + STEP[k][1];
                // A neighbour is queued only when inside the map, unvisited, of nonzero tile rate
                // and not refused by canPlaceAt, the same tests Unit.tryStep applies before
                // stepping.
                if (x >= 0 && y >= 0 && x < w && y < h && from[x * h + y] < 0
                        && SceneLoader.tileRateAt(x, y) != 0 && !SceneLoader.canPlaceAt(u, x, y)) {
                    from[x * h + y] = c;
                    queue[tail++] = x * h + y;
                }
            }
        }
        return -1;
    }

    @Test
    public void a0_redrawingTheMapKeepsAPositionBetweenTiles() {
        // Scrolling by (10, 7) leaves the view between tile edges, and redrawBuffer must keep that
        // exact offset.
        ScrollMap view = SceneLoader.scrollView;
        view.loadMap("a01.map", ImageLoader.load("tiles_summer"), 24, 24, 2);
        view.scrollBy(10, 7);
        int x = view.getScrollX(), y = view.getScrollY();
        view.redrawBuffer();
        assertEquals(x, view.getScrollX());
        assertEquals(y, view.getScrollY());
    }

    @Test
    public void a_newGameShowsTheScrollableBriefingThenTheLevel() {
        Emu.keys(Emu.FIRE, Emu.FIRE);
        Emu.waitFor("briefing", 10000, () -> GameMain.state == 120 && GameMain.subState == 2);
        assertEquals(0, Game.solvedCount);
        BufferedImage before = Emu.screen();
        // A 176 x 40 band of the briefing is sampled before scrolling; holding DOWN must change
        // it.
        int[] top = before.getRGB(0, 60, 176, 40, null, 0, 176);
        Emu.key(Emu.DOWN, 150);
        Emu.waitFor("text scrolled", 3000, () -> !java.util.Arrays.equals(top, Emu.screen().getRGB(0, 60, 176, 40, null, 0, 176)));
        start();
        // A new game starts with 10 lives and 150 rounds of the selected weapon.
        assertEquals(10, me().lives);
        assertEquals("150", Game.hudLabels[3].text);
    }

    /** True where a shot flies on: open ground whose top tile a hit does not change. */
    static boolean open(int x, int y) {
        // ScrollMap.tiles is indexed [layer][y][x], while cellGrid is indexed [layer][x][y].
        int t = ScrollMap.tiles[1][y][x];
        return SceneLoader.tileRateAt(x, y) != 0 && SceneLoader.cellGrid[1][x][y] == null && SceneLoader.cellGrid[2][x][y] == null
                && (t >= SceneLoader.tileCount || SceneLoader.rates[t] == 0 || SceneLoader.transitions[t] >= 126);
    }

    /** A fresh shot at (x, y) flying toward larger x, on its first cell. */
    static MovingUnit shot(int x, int y) {
        // Built like Unit.fire builds a shot: rank -8 is the facing toward larger x, and
        // combo/streak hold the start cell; the first update places it on that cell.
        MovingUnit shot = new MovingUnit((byte) 0, x, y, -1, 5, 5);
        shot.rank = -8;
        shot.combo = x;
        shot.streak = y;
        shot.startTime2 = Midlet.currentTime;
        shot.update();
        return shot;
    }

    @Test
    public void b0_aShotPassingThroughAnothersCellLeavesItThere() {
        int x = 1, y = 23;
        // Scans x from 1 to 22 on a row, then the row above, for three open cells in a row so both
        // shots can fly.
        while (!(open(x - 1, y) && open(x, y) && open(x + 1, y))) {
            if (++x == 23) {
                x = 1;
                y--;
            }
        }
        MovingUnit ahead = shot(x, y), behind = shot(x - 1, y);
        // 24 px cross a cell in 450 ms: one more cell at 675 ms, where the other shot stands, two at 1125 ms.
        for (long flown : new long[] {675, 1125}) {
            // Backdating startTime2 stands for time already flown, so update moves the shot
            // without waiting.
            behind.startTime2 = Midlet.currentTime - flown;
            behind.update();
            behind.update();
        }
        assertEquals(x + 1, behind.width);
        assertTrue(SceneLoader.cellGrid[2][x][y] == ahead);
        // Both cell entries are cleared so later tests do not meet leftover shots.
        SceneLoader.cellGrid[2][x][y] = SceneLoader.cellGrid[2][x + 1][y] = null;
    }

    @Test
    public void b_arrowsMoveTheTankAndWallsStopIt() {
        Emu.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN);
        Emu.sleep(700);
        assertEquals(3, me().width);
        assertEquals(2, me().height);
        moveTo(4, 2);
        // The single step right leaves the tank facing right, code -8.
        assertEquals(-8, me().facing);
    }

    @Test
    public void c_theFireKeyShoots() {
        Emu.key(Emu.FIRE);
        // Weapon 1 starts at 150 rounds, so one shot leaves 149, shown on the ammunition label.
        Emu.waitFor("shot", 2000, () -> me().itemCounts[1] == 149);
        assertEquals("149", Game.hudLabels[3].text);
    }

    @Test
    public void d_aBonusIsPickedUp() {
        moveTo(5, 5);
        // The bonus on the way to (5, 5) adds 150 rounds: 149 becomes 299.
        Emu.waitFor("bonus", 2000, () -> me().itemCounts[1] == 299);
        assertEquals("299", Game.hudLabels[3].text);
    }

    @Test
    public void e_keyOneShowsTheMission() {
        Emu.key('1');
        Emu.waitFor("mission text", 2000, () -> Game.menuMode == 9);
        Emu.keyUntil(Emu.RSK, "back to the level", 3000, () -> Game.menuMode == 3);
    }

    @Test
    public void f_theShopSellsForCreditsOrReportsTooFew() {
        Emu.key(Emu.LSK);
        Emu.waitFor("shop", 2000, () -> Game.menuMode == 8);
        Emu.key(Emu.LSK);
        Emu.waitFor("not enough credits", 2000, () -> GameMain.state == 118);
        Emu.keyUntil(Emu.RSK, "shop again", 3000, () -> GameMain.state == 12);
        // With 10 credits saved through Overlay.save, the rockets at shop index 6 become
        // affordable; buying them unlocks weapon 2 and costs levelCounts[6].
        GameMain.credits = 10;
        Overlay.save(false);
        Emu.keyUntil(Emu.RIGHT, "rockets", 5000, () -> Game.shopIndex == 6);
        Emu.key(Emu.LSK);
        Emu.waitFor("sold", 2000, () -> GameMain.state == 14);
        assertEquals(10 - SpriteData.levelCounts[6], GameMain.credits);
        assertTrue(me().unlocked[2] && me().itemCounts[2] > 0);
        Emu.keyUntil(Emu.RSK, "the level", 3000, () -> GameMain.state == 12 && Game.menuMode == 3);
    }

    @Test
    public void g_starChangesTheWeapon() {
        Emu.key('*');
        Emu.waitFor("weapon 2", 2000, () -> me().itemIndex == 2);
        assertEquals("" + me().itemCounts[2], Game.hudLabels[3].text);
        Emu.keyUntil('*', "weapon 1", 3000, () -> me().itemIndex == 1);
    }

    @Test
    public void h_enemiesComeAndFireBack() {
        int armour = me().curX, hp = me().hp;
        // Plays without firing until armour or hp drops or the tank is gone; the enemies must have
        // left their start cells (17, 4) and (20, 10).
        fight(false, 60000, () -> me() == null || me().curX < armour || me().hp < hp);
        Unit a = SceneLoader.unitsByTeam[1][0], b = SceneLoader.unitsByTeam[1][1];
        assertTrue("an enemy moved", a.width != 17 || a.height != 4 || b.width != 20 || b.height != 10);
    }

    @Test
    public void i_destroyingTheTargetsCompletesTheLevelAndTheTrialStopsAfterSeven() {
        Game.solvedCount = 6; // six levels already solved in this trial
        // The seventh solved level ends the trial, so the right soft key leads to the unlock
        // screen, state 111.
        fight(true, 120000, () -> Game.menuMode == 21);
        assertEquals(7, Game.solvedCount);
        assertTrue(me().kills > 0);
        Emu.keyUntil(Emu.RSK, "unlock screen", 3000, () -> GameMain.state == 111);
    }

    /** Loads level 1's config, with the given replacements made and lines added, as the level's scene. */
    static void load(String[] replace, String added) throws Exception {
        // Replacements are taken in pairs, applied in order to the whole text, and the added lines
        // are appended with CRLF endings before parsing.
        String level = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/resources/res/a01_m00_p01.txt")), "US-ASCII");
        for (int i = 0; i < replace.length; i += 2) level = level.replace(replace[i], replace[i + 1]);
        SceneLoader.sceneConfig = new PropertyFile(new java.io.DataInputStream(new java.io.ByteArrayInputStream((level + added).getBytes("US-ASCII"))));
        SceneLoader.applySceneConfig();
    }

    /** A group member that does not parse, a group that is not written, and respawn lists of unequal length. */
    @Test
    public void j_aSceneWithFaultyListsStillLoads() throws Exception {
        // The scene must load anyway: team 2 ends empty and pickFreeRespawn must not fail on the
        // unequal lists.
        load(new String[] {"gr0=0;1", "gr0=0;x;1", "tGroup=1", "tGroup=2"}, "RespawnPointX=1;2\r\nRespawnPointY=1\r\n");
        assertEquals(0, SceneLoader.unitsByTeam[2].length);
        SceneLoader.pickFreeRespawn();
    }

    /**
     * Level 1's two tanks to be brought into a zone that holds only the second: as enemies without killthemall,
     * and as the player's team with killthemall and no enemies left.
     */
    @Test
    public void k_anEscortLevelIsWonOnlyWhenEveryListedTankIsInside() throws Exception {
        // The same zone and tank list serve both loads: first with killthemall removed, then with
        // the group moved to team 0 and gr0/grCl0 emptied.
        String escort = "tCl0life=3\r\ninsideXY=19;9;3;3\r\ninsideWho=0;1\r\n";
        load(new String[] {"killthemall=1\r\n", ""}, escort);
        Game.menuMode = 3;
        SceneLoader.checkWinCondition();
        assertEquals("17,4 is outside the zone", 3, Game.menuMode);
        load(new String[] {"tGroup=1", "tGroup=0", "gr0=", "grCl0="}, escort);
        SceneLoader.checkWinCondition();
        assertEquals("17,4 is outside the zone, but alive", 3, Game.menuMode);
    }
}

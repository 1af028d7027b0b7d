/*
 * Plays Bluetooth matches between two game instances over BlueCove's emulated stack. The RMI air
 * server and the host run in this JVM, and the joining player runs in a child JVM as NetworkPeer.
 * Each Side offers the same calls for one phone: the host side presses keys and reads statics
 * directly. The client side sends "k" and "g" lines down the child's stdin and takes each reply
 * from the "=" answers a reader thread collects. Tests walk both phones through the menus with
 * keyUntil and waitFor and compare state read from both sides, each ending with both phones on the
 * main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A Bluetooth match on BlueCove's emulated stack. The air server and the host run in
 * this JVM, the joining player is a second game process (NetworkPeer) driven by keys over a pipe.
 * The tests run in name order on the same two phones.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest {

    /**
     * A Side built without a process acts on this JVM's game, so HOST presses keys and reads
     * statics locally.
     */
    static final Side HOST = new Side(null);
    static Side client;
    private static Process peer;

    @BeforeClass
    public static void startAirHostAndClient() throws Exception {
        int port = Emu.freePort();
        File properties = new File("target/bluecove.emulator.properties");
        // The emulator properties file is written, and its path set, before the air server or
        // either game starts a stack.
        try (PrintWriter out = new PrintWriter(new FileWriter(properties))) {
            out.println("deviceInquiryDuration=2");
            out.println("deviceInquiryRandomDelay=false");
        }
        System.setProperty("bluecove.emulator.properties", properties.getPath());
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(port));
        com.intel.bluetooth.rmi.Server.start(String.valueOf(port));
        // The peer gets this JVM's classpath, runs headless with the same stack and registry port,
        // and merges stderr into stdout so the reader sees game output and answers on one stream.
        peer = new ProcessBuilder(Emu.java(), "-cp", System.getProperty("java.class.path"),
                "-Djava.awt.headless=true", "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryPort=" + port,
                "unnamed.NetworkPeer").redirectErrorStream(true).start();
        client = new Side(peer);
        Emu.start();
        for (Side side : new Side[]{HOST, client}) {
            // Both phones pass the same start-up screens: state 7 once tick reaches 100, RIGHT to
            // the sound question, then RSK to the main menu.
            side.waitFor("press a key", 30000, () -> side.i("GameMain.state") == 7 && side.i("GameMain.tick") == 100);
            side.keyUntil(Emu.RIGHT, "the sound question", 3000, () -> side.i("GameMain.state") == 5);
            side.keyUntil(Emu.RSK, "the main menu", 3000, () -> side.i("GameMain.state") == 8);
        }
    }

    @AfterClass
    public static void stopClient() {
        if (peer != null) peer.destroyForcibly();
    }

    @Test
    public void a_hostAndClientPlayOneMatchToTheScoreLimit() {
        HOST.networkItem(0);
        HOST.typeName("dog");
        HOST.waitFor("tank select", 5000, () -> GameMain.state == 12 && Game.menuMode == 14);
        HOST.key(Emu.RIGHT);
        HOST.keyUntil(Emu.RSK, "the settings", 3000, () -> GameMain.state == 59);
        // Without a subscription, focus starts on field 1, and UP from there lands on 3: field 0,
        // the minutes, is passed over and focus wraps to the end.
        assertEquals("minutes are locked without a subscription", 1, HOST.i("GameMain.focusedFieldIndex"));
        HOST.key(Emu.UP);
        assertEquals("the minutes field is skipped", 3, HOST.i("GameMain.focusedFieldIndex"));
        HOST.setField(3, "3");
        HOST.key(Emu.UP);
        HOST.setField(2, "1");
        HOST.key(Emu.UP);
        HOST.setField(1, "1");
        HOST.keyUntil(Emu.RSK, "the map list", 3000, () -> GameMain.state == 51);
        // The locked minutes leave a one-minute limit of 60000 ms.
        assertEquals(60000L, SceneLoader.timeLimit);
        HOST.openLobby();

        client.networkItem(1);
        client.typeName("ben");
        client.waitFor("the list of hosts", 20000, () -> client.i("GameFlow.state") == 118);
        // The client finds the host listed under the host's name, "dog".
        assertEquals("dog", client.get("GameFlow.listMenu.items.0.text"));
        client.key(Emu.FIRE);
        client.waitFor("waiting for the host", 10000, () -> client.i("GameFlow.step") == 3);
        HOST.waitFor("the joined player", 5000, () -> GameFlow.step == 2 && HOST.i("GameFlow.session.placed") == 1);
        client.key(Emu.FIRE); // a stale press while waiting must not reach the tank choice
        startMatch();
        String log = peerLog();
        // The peer's log holds everything the client game printed; any Exception there fails the
        // test with the log in the message.
        assertFalse("the client's log: " + log, log.contains("Exception"));
        assertEquals(Game.pendingText, client.get("Game.pendingText"));
        assertEquals("ben", GameFlow.cellLabels[1]);
        assertEquals("dog", client.get("GameFlow.cellLabels.0"));
        assertEquals(1, client.i("GameFlow.localTeam"));
        // Two players leave three free slots, so teams 2, 3 and 4 each get a bot, and host and
        // client must agree on each bot's unitType, hpMax and maxX.
        assertEquals("bots fill the free slots", 3, Game.botCount);
        assertEquals(3, client.i("Game.botCount"));
        for (int team = 2; team < 5; team++) {
            assertNotEquals("a bot in team " + team, "null", HOST.get("SceneLoader.unitsByTeam." + team + ".0"));
            for (String stat : new String[]{"unitType", "hpMax", "maxX"}) {
                String path = "SceneLoader.unitsByTeam." + team + ".0." + stat;
                // Polled rather than asserted at once, since the client may not have the host's
                // bot data yet.
                client.waitFor("the same bot: " + path, 3000, () -> HOST.get(path).equals(client.get(path)));
            }
        }

        moveAndCompare(HOST, 0);
        moveAndCompare(client, 1);
        shootAndCompare(HOST, 0);
        shootAndCompare(client, 1);

        // Waits up to 60 seconds, the match limit, for the host's results (menuMode 34). The three
        // rows of labels and scores must then match on both sides, with the host on 1.
        HOST.waitFor("a kill, then the results", 60000, () -> Game.menuMode == 34);
        client.waitFor("the results on the client", 5000, () -> client.i("Game.menuMode") == 34);
        for (int row = 0; row < 3; row++) {
            assertEquals("results row " + row, HOST.get("Game.statLabels." + row + ".text"), client.get("Game.statLabels." + row + ".text"));
            assertEquals("score row " + row, HOST.get("Game.playerScores." + row + ".text"), client.get("Game.playerScores." + row + ".text"));
        }
        assertEquals("1", HOST.get("Game.playerScores.0.text"));
        for (Side side : new Side[]{HOST, client}) {
            side.keyUntil(Emu.RSK, "the main menu", 3000, () -> side.i("GameMain.state") == 8);
        }
    }

    @Test
    public void b_clientReconnectsAfterAnErrorAndTheHostKicksIt() {
        HOST.networkItem(0);
        HOST.settingsAndMap();
        client.networkItem(1);
        client.waitFor("the list of hosts", 20000, () -> client.i("GameFlow.state") == 118);
        // Closing the lobby before the client picks it makes the client's connect fail (step 14).
        // After RSK the same list entry connects once the host has reopened the lobby.
        HOST.keyUntil(Emu.LSK, "the lobby closed", 3000, () -> GameFlow.state == 115);
        client.key(Emu.FIRE);
        client.waitFor("cannot connect", 10000, () -> client.i("GameFlow.step") == 14);
        client.keyUntil(Emu.RSK, "back to the list", 3000, () -> client.i("GameFlow.state") == 118);
        HOST.networkItem(0);
        HOST.settingsAndMap();
        client.key(Emu.FIRE);
        client.waitFor("connected after the error", 10000, () -> client.i("GameFlow.step") == 3);
        startMatch();

        // Key '7' opens the kick menu and FIRE kicks. The host returns to play, the client shows
        // menuMode 6, slot 1's value drops to 0, and the host's bubble names ben.
        HOST.keyUntil('7', "the kick menu", 3000, () -> Game.menuMode == 5);
        HOST.keyUntil(Emu.FIRE, "the kick", 3000, () -> Game.menuMode == 3);
        client.waitFor("the client told", 5000, () -> client.i("Game.menuMode") == 6);
        assertEquals(0, GameFlow.cellValues[1]);
        assertTrue(HOST.get("Game.bubbleB.text"), HOST.get("Game.bubbleB.text").endsWith(" ben") && bubbleShown());
        HOST.keyUntil(Emu.RSK, "leave?", 3000, () -> Game.menuMode == 35);
        HOST.keyUntil(Emu.LSK, "the main menu", 3000, () -> GameMain.state == 8);
        client.keyUntil(Emu.RSK, "the main menu", 3000, () -> client.i("GameMain.state") == 8);
    }

    @Test
    public void c_clientCancelsWhileWaitingForTheHost() {
        HOST.networkItem(0);
        HOST.settingsAndMap();
        client.networkItem(1);
        client.waitFor("the list of hosts", 20000, () -> client.i("GameFlow.state") == 118);
        client.key(Emu.FIRE);
        client.waitFor("waiting for the host", 10000, () -> client.i("GameFlow.step") == 3);
        HOST.waitFor("the joined player", 5000, () -> HOST.i("GameFlow.session.placed") == 1);
        // RSK while waiting takes the client back to the play menu. The host must then count no
        // placed player and stay at its lobby step before LSK closes it.
        client.keyUntil(Emu.RSK, "the play menu", 3000, () -> client.i("GameMain.state") == 117);
        HOST.waitFor("one player fewer", 5000, () -> HOST.i("GameFlow.session.placed") == 0 && GameFlow.step == 2);
        HOST.keyUntil(Emu.LSK, "the lobby closed", 3000, () -> GameMain.state == 117);
    }

    @Test
    public void d_clientWithoutSubscriptionIsStoppedAfterAMinute() {
        // As a bought subscription would leave the host: the minutes are free, a match may last longer.
        GameMain.subscriptionExpired = false;
        // 86400000 ms is 24 hours, so the subscription stays valid throughout the test.
        GameMain.subscriptionEnd = System.currentTimeMillis() + 86400000L;
        HOST.networkItem(0);
        HOST.waitFor("tank select", 5000, () -> GameMain.state == 12 && Game.menuMode == 14);
        HOST.keyUntil(Emu.RSK, "the settings", 3000, () -> GameMain.state == 59);
        HOST.keyUntil(Emu.UP, "the minutes are free", 3000, () -> HOST.i("GameMain.focusedFieldIndex") == 0);
        // Field 0 gets 2 minutes, so the host's match outlasts the client's one-minute cut. The
        // two DOWNs that follow pass field 2 unchanged.
        HOST.setField(0, "2");
        HOST.key(Emu.DOWN);
        HOST.setField(1, "0");
        HOST.key(Emu.DOWN);
        HOST.key(Emu.DOWN);
        HOST.setField(3, "0");
        HOST.keyUntil(Emu.RSK, "the map list", 3000, () -> GameMain.state == 51);
        HOST.openLobby();
        client.networkItem(1);
        client.waitFor("the list of hosts", 20000, () -> client.i("GameFlow.state") == 118);
        // The second list entry starts a new search (state 117, step 1); the client then picks the
        // host at index 0 from the new list.
        client.key(Emu.DOWN);
        client.key(Emu.FIRE);
        client.waitFor("searching again", 3000, () -> client.i("GameFlow.state") == 117 && client.i("GameFlow.step") == 1);
        client.waitFor("the list again", 20000, () -> client.i("GameFlow.state") == 118);
        client.keyUntil(Emu.UP, "the host", 3000, () -> client.i("GameFlow.listMenu.selectedIndex") == 0);
        client.key(Emu.FIRE);
        client.waitFor("connected", 10000, () -> client.i("GameFlow.step") == 3);
        startMatch();
        long start = System.currentTimeMillis();
        String unit = "SceneLoader.unitsByTeam.1.0.";
        // The host hunts the client's tank until it is hit, then killed. The client must see both,
        // and then the respawn at the same cell as on the host.
        hunt("a hit", () -> SceneLoader.unitsByTeam[1][0].hp < SceneLoader.unitsByTeam[1][0].hpMax);
        client.waitFor("the hit on the client", 3000, () -> client.i(unit + "hp") < client.i(unit + "hpMax"));
        hunt("a kill", () -> SceneLoader.unitsByTeam[0][0].kills == 1);
        client.waitFor("the death on the client", 3000, () -> client.i(unit + "activity") >= 11);
        HOST.waitFor("the respawn", 5000, () -> HOST.i(unit + "activity") == 0);
        client.waitFor("the respawn on the client", 5000, () -> client.i(unit + "activity") == 0
                && client.i(unit + "width") == HOST.i(unit + "width") && client.i(unit + "height") == HOST.i(unit + "height"));
        for (Side side : new Side[]{HOST, client}) {
            // Key '5' opens the score table, which on both sides must show three rows, with dog on
            // 1 kill and ben on 0.
            side.key('5');
            side.waitFor("the score table with the kill", 3000, () -> side.i("GameFlow.rowCount") == 3
                    && "dog".equals(side.get("GameFlow.columnLabels.0.1.text")) && "1".equals(side.get("GameFlow.columnLabels.1.1.text"))
                    && "ben".equals(side.get("GameFlow.columnLabels.0.2.text")) && "0".equals(side.get("GameFlow.columnLabels.1.2.text")));
        }

        // Waits for what remains of a 75-second budget from the match start. The unlock offer
        // (state 111) must come after more than 59 seconds.
        client.waitFor("the unlock offer", 75000 - (System.currentTimeMillis() - start), () -> client.i("GameMain.state") == 111);
        assertTrue("a minute passed", System.currentTimeMillis() - start > 59000);
        // The host drops the client (slot value 0, hint "ben", bubble shown) yet stays in the
        // match, menuMode 3.
        HOST.waitFor("the host told", 5000, () -> GameFlow.cellValues[1] == 0 && "ben".equals(GameFlow.hintText) && bubbleShown());
        assertEquals(3, Game.menuMode);
    }

    /** The host's tank drives into a clear line with the client's tank and fires at it, until done. */
    static void hunt(String what, BooleanSupplier done) {
        HOST.waitFor(what, 40000, () -> {
            // Each evaluation of the condition plans afresh from the current positions and sends
            // at most one key. Nothing is planned while the host's tank is not idle.
            Unit me = SceneLoader.unitsByTeam[0][0], prey = SceneLoader.unitsByTeam[1][0];
            // Cells are numbered x * h + y, taking a unit's width and height fields as its x and
            // y. With h = 20, a tank at (3, 5) is cell 65, and 65 / 20 = 3 and 65 % 20 = 5 recover
            // it.
            int h = SceneLoader.mapHeight, start = me.width * h + me.height;
            int[] from = new int[SceneLoader.mapWidth * h];
            // from[] is both the visited mark (-1 means unseen) and each reached cell's parent,
            // with start as its own parent.
            Arrays.fill(from, -1);
            from[start] = start;
            ArrayDeque<Integer> queue = new ArrayDeque<Integer>(Collections.singleton(start));
            while (me.idle() && !queue.isEmpty()) {
                int c = queue.poll(), x = c / h, y = c % h;
                // The breadth-first order means the first cell found is the one with a clear line
                // that is fewest steps away.
                if (clearLine(x, y, prey)) {
                    while (from[c] != start && c != start) c = from[c];
                    int d = c == start ? Unit.dir(prey.width - x, prey.height - y) : Unit.dir(c / h - me.width, c % h - me.height);
                    // On the start cell the tank fires if it already faces the prey, otherwise it
                    // presses toward the prey; elsewhere it steps toward c. Codes 4, 0 and 8 map
                    // to UP, DOWN and LEFT, and any other code to RIGHT.
                    Emu.key(c == start && me.facing == d ? Emu.FIRE : d == 4 ? Emu.UP : d == 0 ? Emu.DOWN : d == 8 ? Emu.LEFT : Emu.RIGHT);
                    break;
                }
                for (int d : new int[]{4, 0, 8, -8}) {
                    int nx = x + Unit.dx(d), ny = y + Unit.dy(d);
                    if (Unit.inMap(nx, ny) && from[nx * h + ny] < 0 && !SceneLoader.canPlaceAt(me, nx, ny) && SceneLoader.tileRateAt(nx, ny) != 0) {
                        from[nx * h + ny] = c;
                        queue.add(nx * h + ny);
                    }
                }
            }
            return done.getAsBoolean();
        });
    }

    /** Nothing stops a shot from (x, y) to the prey, in its row or column. */
    static boolean clearLine(int x, int y, Unit prey) {
        // Returns false unless (x, y) shares a row or column with the prey and is not its cell.
        if (x != prey.width && y != prey.height || x == prey.width && y == prey.height) return false;
        int d = Unit.dir(prey.width - x, prey.height - y);
        // Checks only the cells strictly between: from (2, 5) to a prey at (6, 5) it checks (3,
        // 5), (4, 5) and (5, 5).
        for (x += Unit.dx(d), y += Unit.dy(d); x != prey.width || y != prey.height; x += Unit.dx(d), y += Unit.dy(d)) {
            // A cell blocks when its tile rate is 0 and its flag is not 125, or when layer 1 of
            // cellGrid holds something there.
            if (SceneLoader.tileRateAt(x, y) == 0 && SceneLoader.tileFlagAt(x, y) != 125 || SceneLoader.cellGrid[1][x][y] != null) return false;
        }
        return true;
    }

    static String peerLog() {
        try {
            return new String(Files.readAllBytes(Paths.get("target/network-peer.log")));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The host's "left the game" bubble is on screen. */
    static boolean bubbleShown() {
        try {
            // Game.nameTime is read through NetworkPeer.value. The bubble counts as shown within
            // 3000 ms of it on the phone clock.
            return phone.Midlet.currentTime - (Long) NetworkPeer.value("Game.nameTime") < 3000L;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Host presses start; the client picks its tank; both play. */
    static void startMatch() {
        HOST.key(Emu.RSK);
        // The host may be on menuMode 4 or already on 3 while the client has not yet picked its
        // tank.
        HOST.waitFor("the start", 10000, () -> GameMain.state == 12 && (Game.menuMode == 4 || Game.menuMode == 3));
        client.waitFor("the client's tank select", 10000, () -> client.i("Game.menuMode") == 14);
        client.keyUntil(Emu.RSK, "the client's map", 3000, () -> client.i("Game.menuMode") != 14);
        HOST.waitFor("the match on the host", 10000, () -> Game.menuMode == 3);
        client.waitFor("the match on the client", 10000, () -> client.i("Game.menuMode") == 3);
    }

    /** Steps the side's tank one cell in the first free direction; the other side sees it there. */
    static void moveAndCompare(Side side, int team) {
        String unit = "SceneLoader.unitsByTeam." + team + ".0.";
        Side other = side == HOST ? client : HOST;
        int x = side.i(unit + "width"), y = side.i(unit + "height");
        for (int d : new int[]{Emu.UP, Emu.LEFT, Emu.DOWN, Emu.RIGHT}) {
            // Each direction is held for 900 ms. The code reads capacity and ammo as the cell the
            // tank is heading to, so once they differ from the start cell a step has begun and the
            // remaining directions are skipped.
            side.key(d, 900);
            if (side.i(unit + "capacity") != x || side.i(unit + "ammo") != y) break;
        }
        // The step is done when the tank has left (x, y) and its cell equals that target; the
        // other side must then show the same cell.
        side.waitFor("the step", 3000, () -> (side.i(unit + "width") != x || side.i(unit + "height") != y)
                && side.i(unit + "capacity") == side.i(unit + "width") && side.i(unit + "ammo") == side.i(unit + "height"));
        other.waitFor("the step seen", 3000, () -> other.i(unit + "width") == side.i(unit + "width")
                && other.i(unit + "height") == side.i(unit + "height"));
    }

    /** Fires the side's weapon; the other side sees the shot leave (its count of that tank's shots drops). */
    static void shootAndCompare(Side side, int team) {
        // The path ends at itemCounts[itemIndex], with itemIndex read once before firing.
        String ammo = "SceneLoader.unitsByTeam." + team + ".0.itemCounts." + side.i("SceneLoader.unitsByTeam." + team + ".0.itemIndex");
        Side other = side == HOST ? client : HOST;
        // The baseline comes from the other side, so the firing side's count and the other side's
        // count must both drop below it.
        int before = other.i(ammo);
        side.keyUntil(Emu.FIRE, "a shot", 3000, () -> side.i(ammo) < before);
        other.waitFor("the shot seen", 3000, () -> other.i(ammo) < before);
    }

    /** One phone: this JVM's (peer null) or the peer process's. */
    static final class Side {
        /**
         * Null for HOST; each method branches on it to act locally or over the pipe.
         */
        private final PrintWriter commands;
        private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

        Side(Process process) {
            if (process == null) {
                commands = null;
                return;
            }
            commands = new PrintWriter(process.getOutputStream(), true);
            // Lines starting with '=' are answers, stored with the mark removed; everything else
            // goes to target/network-peer.log.
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                     PrintWriter log = new PrintWriter(new FileWriter("target/network-peer.log"), true)) {
                    for (String line; (line = in.readLine()) != null;) {
                        if (line.startsWith("=")) answers.add(line.substring(1));
                        else log.println(line);
                    }
                } catch (Exception e) {
                    // A read failure becomes a "!" answer, so a pending ask fails with the cause
                    // instead of waiting out its 20 seconds.
                    answers.add("!" + e);
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /**
         * Synchronized, so a second caller cannot send its command before the first caller has
         * taken its answer.
         */
        synchronized String ask(String line) {
            commands.println(line);
            try {
                String answer = answers.poll(20, TimeUnit.SECONDS);
                // No answer within 20 seconds, or one starting with '!' (a Throwable in the peer
                // or the reader), fails with the command.
                if (answer == null || answer.startsWith("!")) throw new AssertionError(line + ": " + answer);
                return answer;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }

        String get(String path) {
            if (commands != null) return ask("g " + path);
            try {
                // The host uses the same path syntax and String.valueOf, so both sides give the
                // same text, "null" for a null value.
                return String.valueOf(NetworkPeer.value(path));
            } catch (Exception e) {
                throw new AssertionError(path, e);
            }
        }

        int i(String path) {
            String value = get(path);
            // Booleans become 1 and 0 so flags compare like numbers; any other non-integer text
            // throws NumberFormatException.
            return value.equals("true") ? 1 : value.equals("false") ? 0 : Integer.parseInt(value);
        }

        void key(int code, long ms) {
            if (commands == null) Emu.key(code, ms);
            else ask("k " + code + " " + ms);
        }

        void key(int code) {
            key(code, 80);
        }

        void waitFor(String what, long ms, BooleanSupplier condition) {
            Emu.waitFor((commands == null ? "host: " : "client: ") + what, ms, condition);
        }

        void keyUntil(int code, String what, long ms, BooleanSupplier condition) {
            long end = System.currentTimeMillis() + ms;
            // The condition is checked before each press, so no key is sent if it already holds;
            // the deadline is checked only between presses.
            while (!condition.getAsBoolean()) {
                if (System.currentTimeMillis() > end) throw new AssertionError((commands == null ? "host: " : "client: ") + what);
                key(code);
                Emu.sleep(100);
            }
        }

        /** From the main menu to the Bluetooth menu's item: 0 host, 1 join. */
        void networkItem(int item) {
            keyUntil(Emu.DOWN, "Play", 3000, () -> i("GameMain.mainMenu.selectedIndex") == 1);
            keyUntil(Emu.FIRE, "the play menu", 3000, () -> i("GameMain.state") == 117);
            keyUntil(Emu.DOWN, "Bluetooth game", 3000, () -> i("GameMain.playMenu.selectedIndex") == 1);
            keyUntil(Emu.FIRE, "the Bluetooth menu", 3000, () -> i("GameMain.state") == 114 && i("GameFlow.state") == 115);
            keyUntil(Emu.DOWN, "item " + item, 3000, () -> i("GameFlow.mainMenu.selectedIndex") == item);
            keyUntil(Emu.FIRE, "item " + item, 3000, () -> i("GameFlow.state") != 115);
        }

        /** The first time: the name entry, then the chosen item goes on. */
        void typeName(String keys) {
            waitFor("the name entry", 3000, () -> i("GameFlow.state") == 120);
            keyUntil(Config.cancelKey, "an empty name", 3000, () -> get("GameFlow.nameInput.text").isEmpty());
            // These are the letter groups of keys '2' to '9'. A letter takes its position in the
            // group plus one presses: "dog" is 3 once, 6 three times and 4 once.
            String[] taps = {"abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};
            int last = -1;
            for (char c : keys.toCharArray()) {
                int group = 0;
                while (taps[group].indexOf(c) < 0) group++;
                // Two letters on the same key in a row get a 1100 ms pause between them, so the
                // second letter's taps start a new letter.
                if (group == last) Emu.sleep(1100);
                for (int n = 0; n <= taps[group].indexOf(c); n++) key('2' + group);
                last = group;
            }
            assertEquals(keys, get("GameFlow.nameInput.text"));
            keyUntil(Emu.LSK, "the name", 3000, () -> i("GameFlow.state") != 120);
            assertEquals(keys, get("Game.playerName"));
        }

        /** Types text into the settings field that has the focus. */
        void setField(int index, String text) {
            assertEquals(index, i("GameMain.focusedFieldIndex"));
            keyUntil(Config.cancelKey, "an empty field", 3000, () -> get("GameMain.settingFields." + index + ".text").isEmpty());
            // key(char) sends the character code, so each digit goes to its number key.
            for (char c : text.toCharArray()) key(c);
            assertEquals(text, get("GameMain.settingFields." + index + ".text"));
        }

        /** Host, from tank select: keeps the settings, picks the first bundled map and waits in the lobby. */
        void settingsAndMap() {
            // Reads this JVM's statics directly, so only HOST can use this and openLobby.
            waitFor("tank select", 5000, () -> GameMain.state == 12 && Game.menuMode == 14);
            keyUntil(Emu.RSK, "the settings", 3000, () -> GameMain.state == 59);
            keyUntil(Emu.RSK, "the map list", 3000, () -> GameMain.state == 51);
            openLobby();
        }

        void openLobby() {
            keyUntil(Emu.DOWN, "a bundled map", 3000, () -> GameMain.mapMenu.selectedIndex == 1);
            keyUntil(Emu.FIRE, "the map", 3000, () -> GameMain.state == 53);
            keyUntil(Emu.RSK, "the lobby", 3000, () -> GameMain.state == 114 && GameFlow.state == 116);
            // The lobby is ready once GameFlow is at step 1 with its server started.
            waitFor("the server", 5000, () -> GameFlow.step == 1 && GameFlow.serverStarted);
        }
    }
}

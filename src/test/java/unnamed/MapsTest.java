package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Downloadable maps in the host's flow, against stubs/StandIn.java (the map server) and BlueCove's EmuServer.
 * The tests run in name order on one emulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapsTest {

    private static int port;
    private static Process standIn;
    private static Process emuServer;

    @BeforeClass
    public static void startGame() throws Exception {
        port = Emu.freePort();
        int emuPort = Emu.freePort();
        // The EmuServer JVM's classpath is built from the locations the BlueCove API and emulator
        // classes were loaded from, joined with the platform's path separator.
        String cp = jar(javax.bluetooth.LocalDevice.class) + File.pathSeparator + jar(com.intel.bluetooth.emu.EmuServer.class);
        emuServer = new ProcessBuilder(Emu.java(), "-cp", cp, "com.intel.bluetooth.emu.EmuServer", "--port", String.valueOf(emuPort))
                .redirectErrorStream(true).redirectOutput(new File("target/emuserver-maps.log")).start();
        startStandIn("stubs/maps");
        // The game's stack is pointed at emuPort only after that port accepts a connection, within
        // 20 seconds. The properties are set before Emu.start so they are in place when the game's
        // stack starts.
        Emu.waitFor("EmuServer", 20000, () -> listening(emuPort));
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(emuPort));
        Emu.start();
        Emu.toMainMenu();
        openMapList();
    }

    @AfterClass
    public static void stop() {
        if (standIn != null) standIn.destroy();
        if (emuServer != null) emuServer.destroy();
    }

    static void startStandIn(String dir) throws Exception {
        // Waits for the old process to exit before a new one binds the same port.
        if (standIn != null) standIn.destroyForcibly().waitFor();
        standIn = Emu.startStandIn(port, dir);
    }

    static String jar(Class<?> type) throws Exception {
        // The code-source URL goes through a URI so escaped characters such as spaces come back as
        // a plain file path; for a class loaded from a directory this is that directory.
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    static boolean listening(int emuPort) {
        // A completed connect is enough. The probe socket is closed at once, and any failure
        // counts as not listening yet.
        try (Socket socket = new Socket("127.0.0.1", emuPort)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Main menu → Play → Bluetooth game → Host → nickname → tank select → match settings → the map list (51). */
    static void openMapList() {
        Emu.keyUntil(Emu.FIRE, "the play menu", 3000, () -> GameMain.state == 117);
        Emu.keyUntil(Emu.DOWN, "Bluetooth game", 3000, () -> GameMain.playMenu.selectedIndex == 1);
        Emu.keyUntil(Emu.FIRE, "the Bluetooth menu", 5000, () -> GameMain.state == 114 && GameFlow.state == 115);
        // Only asks that either state has changed, whatever screen comes next.
        Emu.keyUntil(Emu.FIRE, "the nickname", 5000, () -> GameMain.state != 114 || GameFlow.state != 115);
        Emu.keyUntil(Emu.LSK, "the tank select", 5000, () -> GameMain.state == 12 && Game.menuMode == 14);
        Emu.keyUntil(Emu.RSK, "the match settings", 5000, () -> GameMain.state == 59);
        Emu.keyUntil(Emu.RSK, "the map list", 5000, () -> GameMain.state == 51);
    }

    static Vector<?> maps(String name) throws Exception {
        // The lists are private statics of GameMain, so the field is opened by reflection and read
        // with a null target.
        Field field = GameMain.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Vector<?>) field.get(null);
    }

    static String fileName(String list, int i) throws Exception {
        return ((MapEntry) maps(list).elementAt(i)).fileName;
    }

    /** The refresh entry: fetches the list and comes back to the map list. */
    static void refresh() {
        Emu.keyUntil(Emu.UP, "the refresh entry", 5000, () -> GameMain.mapMenu.selectedIndex == 0);
        // Keeps the current menu object, so a rebuilt list (a new Menu) shows the press was
        // handled even if the state stays on the map list.
        Menu before = GameMain.mapMenu;
        Emu.keyUntil(Emu.FIRE, "the refresh", 5000, () -> GameMain.mapMenu != before || GameMain.state != 51);
        // Waits up to 10 seconds for the fetch to end on the map list or on state 55, the outcome
        // the failing tests leave through okBackToList.
        Emu.waitFor("the answer", 10000, () -> GameMain.state == 51 || GameMain.state == 55);
    }

    /** Focuses the last map of the list, opens its description and presses the right key (buy or play). */
    static void lastMapRightKey(int nextState) {
        // The last entry sits at netFiles.length plus the installed and remote counts, minus one;
        // with 4 net files, 1 installed and 1 remote map that is index 5.
        Emu.keyUntil(Emu.UP, "the last map", 5000, () -> GameMain.mapMenu.selectedIndex == Game.netFiles.length + count() - 1);
        Emu.keyUntil(Emu.FIRE, "the description", 3000, () -> GameMain.state == 53);
        Emu.keyUntil(Emu.RSK, "the right key", 3000, () -> GameMain.state != 53);
        Emu.waitFor("state " + nextState, 10000, () -> GameMain.state == nextState);
    }

    static int count() {
        try {
            // Wrapped unchecked so it can run inside the condition lambda of lastMapRightKey.
            return maps("installedMaps").size() + maps("remoteMaps").size();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void okBackToList(int text) {
        // The status label must be the very sprite at that index, compared by identity.
        assertSame(GameMain.textSprites[text], GameMain.statusLabel);
        Emu.keyUntil(Emu.RSK, "back to the map list", 3000, () -> GameMain.state == 51);
        // Pressing DOWN until index 1 confirms the list reacts to keys again and moves focus off
        // the refresh entry.
        Emu.keyUntil(Emu.DOWN, "a live map list", 3000, () -> GameMain.state == 51 && GameMain.mapMenu.selectedIndex == 1);
    }

    @Test
    public void a_refreshShowsTheServersMap() throws Exception {
        refresh();
        assertEquals(51, GameMain.state);
        assertEquals(1, maps("remoteMaps").size());
        assertEquals("desert_01.txt", fileName("remoteMaps", 0));
        assertEquals("Dry River", ((MapEntry) maps("remoteMaps").elementAt(0)).displayName);
    }

    @Test
    public void b_tooFewCreditsToBuy() throws Exception {
        lastMapRightKey(118);
        assertEquals(0, GameMain.credits);
        Emu.keyUntil(Emu.RSK, "back to the description", 3000, () -> GameMain.state == 53);
        Emu.keyUntil(Emu.LSK, "back to the map list", 3000, () -> GameMain.state == 51);
    }

    @Test
    public void c_buyingDownloadsInstallsAndSaves() throws Exception {
        // The balance is saved first so the purchase starts from a stored 100; the expected 80
        // means the map costs 20.
        GameMain.credits = 100;
        Overlay.save(false);
        lastMapRightKey(51);
        assertEquals(80, GameMain.credits);
        assertEquals(0, maps("remoteMaps").size());
        assertEquals("desert_01.txt", fileName("installedMaps", 0));
        // Zeroing and reloading proves the 80 came from the save the purchase made, not from
        // memory.
        GameMain.credits = 0;
        Overlay.load();
        assertEquals("saved credits", 80, GameMain.credits);
        // Record 1 of listRMS holds an int length followed by that many chars, the layout
        // DataOutputStream.writeInt and writeChars produce.
        DataInputStream installed = new DataInputStream(new ByteArrayInputStream(record("listRMS")));
        char[] name = new char[installed.readInt()];
        for (int i = 0; i < name.length; i++) name[i] = installed.readChar();
        assertEquals("saved list of installed maps", "desert_01.txt", new String(name));
    }

    static byte[] record(String store) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, false);
        try {
            return records.getRecord(1);
        } finally {
            records.closeRecordStore();
        }
    }

    @Test
    public void d_missingFileShowsNotFound() throws Exception {
        File dir = Files.createTempDirectory("maps").toFile();
        String level = new String(Files.readAllBytes(new File("stubs/maps/desert_01.txt").toPath()), StandardCharsets.US_ASCII);
        // Only the level text is written, with its map name changed. The server therefore lists
        // lost_01.txt while the map file it names is absent from the directory.
        Files.write(new File(dir, "lost_01.txt").toPath(), level.replace("desert_01.map", "lost_01.map").getBytes(StandardCharsets.US_ASCII));
        startStandIn(dir.getPath());
        refresh();
        assertEquals("lost_01.txt", fileName("remoteMaps", 0));
        lastMapRightKey(55);
        assertEquals(80, GameMain.credits);
        okBackToList(312);
        assertEquals(1, maps("installedMaps").size());
    }

    @Test
    public void e_stoppedServerShowsError() throws Exception {
        // The server is killed and not restarted. Both the refresh and the purchase then fail with
        // text 313 and cost nothing.
        standIn.destroyForcibly().waitFor();
        refresh();
        okBackToList(313);
        lastMapRightKey(55);
        okBackToList(313);
        assertEquals(1, maps("installedMaps").size());
        assertEquals(80, GameMain.credits);
    }

    @Test
    public void f_installedMapPlays() throws Exception {
        Emu.keyUntil(Emu.UP, "the installed map", 5000, () -> GameMain.mapMenu.selectedIndex == Game.netFiles.length);
        Emu.keyUntil(Emu.FIRE, "the description", 3000, () -> GameMain.state == 53);
        // Choosing the installed map from the description takes the host to state 114, with the
        // map's file name queued in Game.pendingText.
        Emu.keyUntil(Emu.RSK, "the host's wait for players", 5000, () -> GameMain.state == 114);
        assertEquals("desert_01.txt", Game.pendingText);
        PropertyFile level = new PropertyFile(Game.pendingText, false);
        assertTrue("the level reads from its record store", PropertyFile.loaded);
        assertEquals(20, level.getInt("mapW", 0));
        assertTrue("the map binary is stored", GameMain.recordExists(level.get("mapName")));
    }
}

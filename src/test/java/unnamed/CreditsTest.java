/*
 * Checks that unpaid answers change nothing. The shop's pack request leaves credits and
 * Overlay.count at 0, and both the subscription and the extra life stop at the not-enough-credits
 * screen. It also holds helpers that CreditsPaidTest reuses: startGame seeds the record and points
 * the HTTP proxy at a given port, mainItem and openBuyPlayTime walk menus by repeated keys, and
 * saved reads the credits and Overlay.count back out of record 1 of the "tanks" store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Credits against stubs/StandIn.java, which answers every purchase and code unpaid.
 * The record seeded before the first load: full version, a saved campaign with no lives left, no credits.
 * The tests run in name order on one emulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CreditsTest {

    private static Process standIn;

    @BeforeClass
    public static void startGameAndStandIn() throws Exception {
        int port = Emu.freePort();
        // startStandIn already sets the proxy properties; startGame sets them again for the same
        // port.
        standIn = Emu.startStandIn(port, "stubs/maps");
        startGame(port, false);
    }

    @AfterClass
    public static void stopStandIn() {
        if (standIn != null) standIn.destroy();
    }

    /** Starts the game behind the HTTP proxy at port, from a saved campaign with no lives left and no credits. */
    static void startGame(int proxyPort, boolean trial) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxyPort));
        // The lambda runs while the logo shows, before the game loads its record, so these are the
        // values the game finds.
        Emu.startSeeded(() -> {
            GameMain.firstLaunch = trial;
            GameMain.hasSavedGame = true;
            Game.lives = -1;
        });
    }

    static void mainItem(int index, int nextState) {
        Emu.keyUntil(Emu.DOWN, "main menu item " + index, 5000, () -> GameMain.mainMenu.selectedIndex == index);
        // FIRE is repeated until the target state appears, rather than pressed once as in
        // MainMenuTest.mainItem.
        Emu.keyUntil(Emu.FIRE, "state " + nextState, 3000, () -> GameMain.state == nextState);
    }

    static void openBuyPlayTime(int nextState) {
        mainItem(1, 117);
        Emu.keyUntil(Emu.DOWN, "Bluetooth game", 3000, () -> GameMain.playMenu.selectedIndex == 1);
        // Both state fields must match, the main one at 114 and GameFlow's at 115, before the
        // Bluetooth menu counts as open.
        Emu.keyUntil(Emu.FIRE, "the Bluetooth menu", 5000, () -> GameMain.state == 114 && GameFlow.state == 115);
        // This index is in GameFlow's own menu, not in the main menu.
        Emu.keyUntil(Emu.DOWN, "Buy play time", 3000, () -> GameFlow.mainMenu.selectedIndex == 3);
        Emu.keyUntil(Emu.FIRE, "state " + nextState, 3000, () -> GameMain.state == nextState);
    }

    /** Asks for the action's price, answers "buy more" and leaves the shop again: back at the action. */
    static void notEnoughThenShop(int action) {
        Emu.keyUntil(Emu.FIRE, "not enough credits", 3000, () -> GameMain.state == 118);
        Emu.keyUntil(Emu.LSK, "the shop", 3000, () -> GameMain.state == 127);
        Emu.keyUntil(Emu.RSK, "back to state " + action, 3000, () -> GameMain.state == action);
    }

    /** Credits and Overlay.count as saved in the record. */
    static int[] saved() throws Exception {
        // Opens the store without creating it, so this throws if the game never saved.
        RecordStore store = RecordStore.openRecordStore("tanks", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
        // Skips a fixed 24-byte head (1 + 7 + 16), then reads a one-byte length and skips that
        // many bytes; the short that follows is the credits, and Overlay.count is the big-endian
        // int in the last four bytes.
        input.skipBytes(1 + 7 + 16);
        input.skipBytes(input.readByte());
        return new int[]{input.readShort(), ByteBuffer.wrap(record, record.length - 4, 4).getInt()};
    }

    static boolean enabled(Menu menu, int item) throws Exception {
        // Reads Menu's private enabled array by reflection; an item index past its end throws.
        Field field = Menu.class.getDeclaredField("enabled");
        field.setAccessible(true);
        return ((boolean[]) field.get(menu))[item];
    }

    @Test
    public void a_packIsNotPaid() throws Exception {
        mainItem(2, 127);
        AtomicBoolean waitText = new AtomicBoolean();
        long end = System.currentTimeMillis() + 10000;
        // A second thread polls every millisecond because the wait text (state 16 with
        // textSprites[27]) may be up too briefly for the 10 ms polls of waitFor to catch; the
        // AtomicBoolean carries the result back to the test thread.
        Thread watcher = new Thread(() -> {
            while (GameMain.state != 14 && System.currentTimeMillis() < end) {
                Emu.sleep(1);
                if (GameMain.state == 16 && GameMain.statusLabel == GameMain.textSprites[27]) waitText.set(true);
            }
        });
        watcher.start();
        Emu.keyUntil(Emu.FIRE, "the request", 3000, () -> GameMain.state != 127);
        Emu.waitFor("the answer", 10000, () -> GameMain.state == 14);
        // Gives the watcher up to a second to stop once state 14 has been reached.
        watcher.join(1000);
        assertTrue("the wait text was up", waitText.get());
        assertSame(GameMain.textSprites[28], GameMain.statusLabel);
        assertEquals(0, GameMain.credits);
        assertEquals(0, Overlay.count);
        Emu.keyUntil(Emu.LSK, "back to the shop", 3000, () -> GameMain.state == 127);
        Emu.keyUntil(Emu.RSK, "the main menu", 3000, () -> GameMain.state == 8);
    }

    @Test
    public void c_subscriptionNeedsCredits() {
        openBuyPlayTime(112);
        // 112 is both the state asked for and the state returned to after the shop, so nothing was
        // bought in between.
        notEnoughThenShop(112);
        assertTrue(GameMain.subscriptionExpired);
        Emu.keyUntil(Emu.RSK, "the main menu", 5000, () -> GameMain.state == 8);
    }

    @Test
    public void d_extraLifeNeedsCredits() {
        mainItem(0, 113);
        notEnoughThenShop(113);
        // Lives stay at the seeded -1 and credits at 0.
        assertEquals(-1, Game.lives);
        assertEquals(0, GameMain.credits);
    }
}

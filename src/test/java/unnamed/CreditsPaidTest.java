/*
 * Drives the shop against an in-process HTTP server that records every request and answers each
 * one with status 200 and the body OK, so the game treats codes and packs as paid. The tests share
 * one emulator and run in name order. Each one starts at the main menu where the last one left it,
 * so credits carry over: 10 from the code, 310 after the pack, then 39, 29 and 24 as the unlock,
 * three days of play time and an extra life are paid for.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * Credits against a test-only purchase server (the emulator's HTTP proxy) that answers every request paid.
 * The record seeded before the first load: trial, a saved campaign with no lives left, no credits.
 * The tests run in name order on one emulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CreditsPaidTest {

    /**
     * Synchronized because the server's handler thread adds entries while the test thread reads
     * them; each entry is the host, the path, a space and the request body.
     */
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static HttpServer server;

    @BeforeClass
    public static void startGameAndServer() throws Exception {
        // Port 0 lets the system pick a free port, which is then handed to the game as its HTTP
        // proxy port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream input = exchange.getRequestBody();
            for (int c; (c = input.read()) != -1; ) body.write(c);
            // A request sent through a proxy carries the absolute URL, so the URI has a host here;
            // a code sent to wap.game.example with body +139 is recorded as "wap.game.example/
            // +139".
            requests.add(exchange.getRequestURI().getHost() + exchange.getRequestURI().getPath() + " " + body);
            byte[] paid = "OK".getBytes();
            exchange.sendResponseHeaders(200, paid.length);
            exchange.getResponseBody().write(paid);
            exchange.close();
        });
        server.start();
        // The game starts only once the server is listening, and true seeds the trial record.
        CreditsTest.startGame(server.getAddress().getPort(), true);
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) server.stop(0);
    }

    /** In the shop: types the code +139 and sends it; returns at the answer. */
    static void sendCode() {
        Emu.keyUntil(Emu.DOWN, "the code item", 3000, () -> GameMain.shopMenu.selectedIndex == 3);
        Emu.keyUntil(Emu.FIRE, "the code entry", 3000, () -> GameMain.state == 110);
        Emu.keys('1', '3', '9');
        // Only the digits are typed, so the entry must already begin with the plus sign.
        Emu.waitFor("the typed code", 3000, () -> "+139".equals(GameMain.nameInput.text));
        // Leaving the entry state is enough here, because the request may still be under way.
        Emu.keyUntil(Emu.LSK, "the request", 3000, () -> GameMain.state != 110);
        // Up to ten seconds for the HTTP round trip before the answer state shows.
        Emu.waitFor("the answer", 10000, () -> GameMain.state == 14);
    }

    @Test
    public void a_codeGivesTenCreditsOnce() throws Exception {
        CreditsTest.mainItem(2, 127);
        sendCode();
        assertSame(GameMain.textSprites[204], GameMain.statusLabel);
        assertEquals(10, GameMain.credits);
        assertEquals(10, CreditsTest.saved()[0]);
        assertTrue(requests.toString(), requests.contains("wap.game.example/ +139"));
        Emu.keyUntil(Emu.LSK, "back to the shop", 3000, () -> GameMain.state == 127);

        // The same code sent a second time must add nothing: the answer shows a different text and
        // the credits stay at 10.
        sendCode();
        assertSame(GameMain.textSprites[29], GameMain.statusLabel);
        assertEquals(10, GameMain.credits);
        assertEquals(1, GameMain.pageCount);
        Emu.keyUntil(Emu.LSK, "back to the shop", 3000, () -> GameMain.state == 127);
        Emu.keyUntil(Emu.RSK, "the main menu", 3000, () -> GameMain.state == 8);
    }

    @Test
    public void b_packPaysForTheUnlock() throws Exception {
        CreditsTest.mainItem(0, 111);
        Emu.keyUntil(Emu.LSK, "not enough credits", 3000, () -> GameMain.state == 118);
        Emu.keyUntil(Emu.LSK, "the shop", 3000, () -> GameMain.state == 127);
        Emu.keyUntil(Emu.FIRE, "the request", 3000, () -> GameMain.state != 127);
        Emu.waitFor("the answer", 10000, () -> GameMain.state == 14);
        assertSame(GameMain.textSprites[204], GameMain.statusLabel);
        // 310 is the 10 credits from the code plus 300 from the pack; the second saved value,
        // Overlay.count, is 1 after the pack.
        assertEquals(310, GameMain.credits);
        assertArrayEquals(new int[]{310, 1}, CreditsTest.saved());
        assertTrue(requests.toString(), requests.contains("pay.game.example/buy tanks.pack.big"));

        // Pressed until the unlock text shows again; by then firstLaunch is false and 39 credits
        // are saved, so the unlock took 271 of the 310.
        Emu.keyUntil(Emu.LSK, "the unlock, asked again", 3000, () -> GameMain.statusLabel == GameMain.textSprites[200]);
        assertFalse(GameMain.firstLaunch);
        assertEquals(39, CreditsTest.saved()[0]);
        // Item 3 of the ratings menu is not checked.
        for (int item : new int[]{0, 1, 2, 4}) {
            assertTrue("ratings item " + item, CreditsTest.enabled(Overlay.menu, item));
        }
        Emu.keyUntil(Emu.LSK, "the main menu", 3000, () -> GameMain.state == 8);
        Emu.keyUntil(Emu.DOWN, "Continue", 3000, () -> GameMain.mainMenu.selectedIndex == 0);
    }

    @Test
    public void c_subscriptionForThreeDays() throws Exception {
        CreditsTest.openBuyPlayTime(112);
        Emu.keyUntil(Emu.DOWN, "3 days", 3000, () -> GameMain.subscriptionMenu.selectedIndex == 2);
        // Taken before the purchase, so the end must lie at least three days (3 × 24 × 3600 × 1000
        // = 259200000 ms) after a moment that precedes it.
        long now = System.currentTimeMillis();
        Emu.keyUntil(Emu.FIRE, "the subscription", 3000, () -> !GameMain.subscriptionExpired);
        // 29 saved credits: the three days cost 10 of the 39.
        assertEquals(29, CreditsTest.saved()[0]);
        assertTrue(GameMain.subscriptionEnd >= now + 259200000L);
        assertFalse("Buy play time", CreditsTest.enabled(GameFlow.mainMenu, 3));
        Emu.keyUntil(Emu.RSK, "the main menu", 5000, () -> GameMain.state == 8);
    }

    @Test
    public void d_extraLife() throws Exception {
        CreditsTest.mainItem(0, 113);
        Emu.keyUntil(Emu.LSK, "the level", 3000, () -> GameMain.state == 120);
        // The seeded -1 lives become 0, and the saved credits drop from 29 to 24, so the life
        // costs 5.
        assertEquals(0, Game.lives);
        assertEquals(24, CreditsTest.saved()[0]);
    }
}

/*
 * Drives a fresh game from its start through the main menu by keys, in name order on one emulator
 * with no seeded record. The first test goes through the logo, loading bar and sound question and
 * leaves the game at the main menu, and each later test returns there before the next begins.
 * Checks read game statics and, where only the drawing shows a result, screen pixels taken once
 * the frame is steady. The last test quits the MIDlet through the portal link, so it has to sort
 * last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start, the main menu and its own screens, driven by keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    @BeforeClass
    public static void start() {
        Emu.start();
    }

    static void mainItem(int index, int nextState) {
        Emu.keyUntil(Emu.DOWN, "main menu item " + index, 5000, () -> GameMain.mainMenu.selectedIndex == index);
        // A single FIRE, unlike the repeated presses of keyUntil.
        Emu.key(Emu.FIRE);
        Emu.waitFor("state " + nextState, 3000, () -> GameMain.state == nextState);
    }

    static void press(int code, int nextState) {
        Emu.key(code);
        Emu.waitFor("state " + nextState, 3000, () -> GameMain.state == nextState);
    }

    /** The screen once the game has drawn its frame and the display shows it unchanged. */
    private static int[] pixels() {
        // The game's dirty flag goes false once its frame is drawn; the display may still lag
        // behind, so captures are compared next.
        Emu.waitFor("the frame", 3000, () -> !GameMain.dirty);
        // A one-element holder lets the lambda keep the previous capture between polls.
        int[][] last = {null};
        Emu.waitFor("a steady screen", 3000, () -> {
            int[] now = Emu.screen().getRGB(0, 0, Config.screenWidth, Config.screenHeight, null, 0, Config.screenWidth);
            // The first capture is compared against null and fails, so at least two captures about
            // 50 ms apart must match.
            boolean same = Arrays.equals(now, last[0]);
            last[0] = now;
            Emu.sleep(40);
            return same;
        });
        return last[0];
    }

    @Test
    public void a_startShowsLogoSplashAndAsksForSound() {
        Emu.waitFor("press a key", 20000, () -> GameMain.state == 7 && GameMain.tick == 100);
        assertEquals("logo0 was shown", 1, GameMain.logoFrames);
        // getRGB returns ARGB, so the mask drops the alpha before the bottom-right pixel is
        // compared.
        Emu.waitFor("full loading bar", 3000, () -> (Emu.screen().getRGB(Config.screenWidth - 1, Config.screenHeight - 1) & 0xFFFFFF) == 0xFF9000);
        Emu.keyUntil(Emu.RIGHT, "the sound question", 3000, () -> GameMain.state == 5);
        // LSK answers the sound question here, turning sound and music on, where Emu.toMainMenu
        // uses RSK.
        press(Emu.LSK, 8);
        assertTrue(Config.soundOn && Config.musicOn);
        int[] screen = pixels();
        int w = Config.screenWidth;
        int y = Config.screenHeight - Label.lineHeight;
        boolean left = false, right = false;
        // Scans only the bottom lineHeight rows; i % w is the column, so with a width of 176,
        // pixel 176·y + 100 sits at column 100 and counts for the right half.
        for (int i = y * w; i < screen.length; i++) {
            if ((screen[i] & 0xFFFFFF) == Label.color) {
                left |= i % w < w / 2;
                right |= i % w >= w / 2;
            }
        }
        assertTrue("soft-key labels drawn", left && right);
    }

    @Test
    public void b_optionsAreKeptAfterARestart() {
        mainItem(4, 18);
        Emu.key(Emu.FIRE);
        Emu.waitFor("sound off", 3000, () -> !Config.soundOn);
        Emu.keys(Emu.DOWN, Emu.FIRE);
        Emu.waitFor("music off", 3000, () -> !Config.musicOn);
        Emu.keys(Emu.DOWN, Emu.FIRE);
        Emu.waitFor("vibration off", 3000, () -> !Config.vibrationOn);
        Emu.keys(Emu.DOWN, Emu.FIRE);
        Emu.waitFor("hints off", 3000, () -> !Config.hintsOn);
        press(Emu.RSK, 8);
        // Setting all four flags on in memory before loading shows that the off values come from
        // the saved record.
        Config.soundOn = Config.musicOn = Config.vibrationOn = Config.hintsOn = true;
        Overlay.load();
        assertFalse(Config.soundOn || Config.musicOn || Config.vibrationOn || Config.hintsOn);
    }

    @Test
    public void c_helpHasSixScrollableTopics() {
        mainItem(5, 10);
        int scrolled = 0;
        // Topic i's body is textSprites[300 + 2i], so labels 300, 302 and so on up to 310 for the
        // six topics.
        for (int i = 0; i < 6; i++) {
            Label body = GameMain.textSprites[300 + 2 * i];
            press(Emu.FIRE, 15);
            assertSame(body, GameMain.labelRight);
            int[] before = pixels();
            // A body scrolls when its height exceeds the lines that fit: with a screen height of
            // 220 and a lineHeight of 15, (220 − 20 − 30) / 15 = 11, so a twelve-line body must
            // move on DOWN.
            if (body.height > (Config.screenHeight - 20 - (Label.lineHeight << 1)) / Label.lineHeight) {
                Emu.key(Emu.DOWN);
                Emu.waitFor("topic " + i + " scrolls", 3000, () -> !Arrays.equals(before, pixels()));
                // UP is repeated until the first capture comes back, which shows the scroll
                // returns to the top.
                Emu.keyUntil(Emu.UP, "topic " + i + " back at its top", 3000, () -> Arrays.equals(before, pixels()));
                scrolled++;
            }
            press(Emu.RSK, 10);
            // Back on the help list, DOWN selects the next topic for the following round.
            Emu.key(Emu.DOWN);
        }
        assertTrue("long topics scroll", scrolled > 0);
        press(Emu.RSK, 8);
    }

    /** With no radio the host's lobby fails; its key leads back to the Bluetooth menu, and back from there to Play. */
    @Test
    public void cc_hostingWithoutARadioReturnsToTheMenus() {
        // The name sorts after c_ because '_' comes before 'c', so this runs between the help and
        // extras tests.
        mainItem(1, 117);
        MapsTest.openMapList();
        Emu.keyUntil(Emu.DOWN, "a bundled map", 3000, () -> GameMain.mapMenu.selectedIndex == 1);
        Emu.keyUntil(Emu.FIRE, "the description", 3000, () -> GameMain.state == 53);
        Emu.keyUntil(Emu.RSK, "the host's lobby", 5000, () -> GameMain.state == 114 && GameFlow.state == 116);
        // Up to twenty seconds for the lobby to give up, which shows as GameFlow.step reaching 10.
        Emu.waitFor("the failed lobby", 20000, () -> GameFlow.step == 10);
        Emu.keyUntil(Emu.FIRE, "the Bluetooth menu", 3000, () -> GameFlow.state == 115);
        Emu.keyUntil(Emu.RSK, "the play menu", 3000, () -> GameMain.state == 117);
        press(Emu.RSK, 8);
    }

    @Test
    public void d_extrasShowInfoAboutAndHandOverThePortal() throws Exception {
        String version = Files.readAllLines(Paths.get("game.jad")).stream()
                .filter(l -> l.startsWith("MIDlet-Version:")).findFirst().get().substring(15).trim();
        mainItem(6, 109);
        press(Emu.FIRE, 15);
        assertSame(GameMain.textSprites[35], GameMain.labelRight);
        press(Emu.RSK, 109);
        Emu.keyUntil(Emu.UP, "About", 3000, () -> GameMain.upgradeMenu.selectedIndex == 3);
        press(Emu.FIRE, 15);
        assertTrue(GameMain.labelRight.text, GameMain.labelRight.text.contains("Version " + version));
        press(Emu.RSK, 109);
        Emu.keyUntil(Emu.UP, "Free credits", 3000, () -> GameMain.upgradeMenu.selectedIndex == 1);
        press(Emu.FIRE, 15);
        assertSame(GameMain.textSprites[36], GameMain.labelRight);
        // The left soft key hands the portal link to platformRequest, and the game then exits.
        Emu.key(Emu.LSK);
        Emu.waitFor("the game exits", 3000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof phone.Midlet));
        // Emu.urls must hold exactly this one URL, so no earlier test in this JVM made a platform
        // request.
        assertEquals(Arrays.asList("http://wap.portal.example/bonuses/"), Emu.urls);
    }
}

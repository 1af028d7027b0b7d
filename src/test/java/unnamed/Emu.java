/*
 * Hosts the MIDlet in MicroEmulator within the test JVM, headless and with record stores in
 * memory, and gives tests key presses, polling waits and screen captures. Tests read the game's
 * statics directly while the MIDlet runs on emulator threads, so every check is a poll with a
 * timeout rather than a callback. start may run once per JVM. startSeeded and toMainMenu build on
 * it, and startStandIn supplies the HTTP proxy.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** Test harness: runs the real phone.Midlet in MicroEmulator inside the test JVM (one per JVM). */
public final class Emu {

    /**
     * Negative codes sent to the display for the arrow keys, fire and the two soft keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    /**
     * Every URL the MIDlet passes to platformRequest, in call order; none is opened.
     */
    public static final List<String> urls = new ArrayList<String>();
    /**
     * Guarded by the class lock in start; MicroEmulator's bridge is static, so a second emulator
     * in the same JVM is refused.
     */
    private static boolean started;

    private Emu() {
    }

    /** Starts phone.Midlet with the game's .jad; extra emulator arguments may follow. */
    public static synchronized void start(String... extra) {
        if (started) throw new IllegalStateException("one emulator per JVM");
        started = true;
        // Set before the emulator's AWT-based classes are created, so they run without a display.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                // Resources are looked up through the running MIDlet's class, so the game's own
                // classpath is searched.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                urls.add(url);
                // Only records the request.
                return false;
            }
        };
        Common common = new Common(context);
        // memory keeps record stores inside this JVM, so every JVM starts with no saved data;
        // system loads the MIDlet from the test classpath, so the statics tests read are the ones
        // the game uses; game.jad supplies the MIDlet properties.
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--logCallLocation", "false", "--propertiesjad", "game.jad"));
        params.addAll(Arrays.asList(extra));
        // The MIDlet class name comes last, after any extra arguments.
        params.add("phone.Midlet");
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
    }

    /** Starts the game, lets seed set the statics that Overlay.save writes while the logo shows, then opens the main menu. */
    public static void startSeeded(Runnable seed) {
        start();
        waitFor("the logo", 20000, () -> GameMain.state == 2);
        // Empty nine-slot arrays give Overlay.save slot data to write; the seed may still change
        // any static after this.
        Game.slotLevels = new short[9];
        Game.slotLocked = new boolean[9];
        seed.run();
        // The record is written here, while state 2 still shows, so the game's later load reads
        // the seeded values.
        Overlay.save(false);
        toMainMenu();
    }

    /** From the loading screen: answers the sound question with no and waits for the main menu. */
    public static void toMainMenu() {
        waitFor("the sound question", 60000, () -> {
            // Pressing FIRE inside the condition moves past state 7; the wait ends as soon as
            // state 5 appears.
            if (GameMain.state == 7) key(FIRE);
            return GameMain.state == 5;
        });
        keyUntil(RSK, "the main menu", 5000, () -> GameMain.state == 8);
    }

    /** Starts stubs/StandIn.java on port, serving mapsDir, and makes it the game's HTTP proxy. */
    public static Process startStandIn(int port, String mapsDir) throws Exception {
        Process standIn = new ProcessBuilder(java(), "stubs/StandIn.java", String.valueOf(port), mapsDir)
                .redirectErrorStream(true).start();
        // Blocks until the child prints its first line; with stderr merged, an early error message
        // lands here and fails the start.
        String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        if (line == null || !line.startsWith("StandIn listening")) throw new AssertionError("stand-in started: " + line);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return standIn;
    }

    public static int freePort() throws Exception {
        // Port 0 asks the system for a free port; the socket closes on return so the child process
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static String java() {
        // The launcher of the JVM running the tests, which can run a single .java file directly.
        return System.getProperty("java.home") + "/bin/java";
    }

    /** Presses and releases a key, holding it for ms milliseconds so that polling frames see it. */
    public static void key(int code, long ms) {
        display().keyPressed(code);
        sleep(ms);
        // The display is looked up again after the hold because the press may end the MIDlet, as
        // an exit key does, leaving no display to release on.
        DisplayAccess access = display();
        if (access != null) access.keyReleased(code);
        // A gap after the release, so that two quick presses are seen as separate.
        sleep(60);
    }

    public static void key(int code) {
        key(code, 80);
    }

    public static void keys(int... codes) {
        for (int code : codes) key(code);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the clock, so a condition that already holds passes
            // even with no time left; a timeout fails the test with an AssertionError naming what
            // was awaited.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(10);
        }
    }

    /** Presses a key until the condition holds (a screen may ignore keys while it draws). */
    public static void keyUntil(int code, String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        // Checked before each press, so no key is sent when the condition already holds; each
        // round takes at least 80 + 60 + 100 = 240 ms, so 3000 ms allows about 12 presses.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out pressing " + code + " for " + what);
            key(code);
            sleep(100);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of throwing, so the caller's loop goes on and
            // the flag stays visible to it.
            Thread.currentThread().interrupt();
        }
    }

    public static BufferedImage screen() {
        // Reads the device display's back buffer, a J2SE mutable image that wraps an AWT
        // BufferedImage.
        J2SEMutableImage image = (J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        return (BufferedImage) image.getImage();
    }
}

package phone;

import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import unnamed.Config;
import unnamed.GameFlow;
import unnamed.GameMain;
import unnamed.Keys;

/**
 * The MIDlet: shows a full-screen canvas and runs the game loop (update, render, flush, pace)
 * on its own thread.
 */
public class Midlet extends MIDlet implements Runnable {

    public static Midlet midlet = null;
    /** Time of the current frame, sampled once at its start. */
    public static long currentTime = System.currentTimeMillis();

    private static Screen screen = null;
    private static volatile boolean running = false;
    private static volatile boolean paused = false;
    private static boolean destroyed = false;

    public Midlet() {
        midlet = this;
    }

    protected void startApp() {
        if (screen == null) {
            screen = new Screen();
            Display.getDisplay(this).setCurrent(screen);
            Config.screenWidth = (short) screen.getWidth();
            Config.screenHeight = (short) screen.getHeight();
            running = true;
            new Thread(this).start();
        } else {
            resume();
        }
    }

    protected void pauseApp() {
        pause();
    }

    protected void destroyApp(boolean unconditional) {
        shutdown();
    }

    private static void pause() {
        if (GameMain.initialized && !paused && !destroyed) {
            paused = true;
            GameMain.pauseSound();
        }
    }

    private static void resume() {
        if (GameMain.initialized && paused && !destroyed) {
            paused = false;
            GameMain.onResume();
        }
    }

    private static synchronized void shutdown() {
        if (!destroyed) {
            destroyed = true;
            running = false;
            if (GameMain.initialized) {
                GameMain.onDestroy();
            }
        }
    }

    public void run() {
        Graphics g = screen.getGraphics();
        while (running) {
            currentTime = System.currentTimeMillis();
            if (!paused) {
                try {
                    if (!GameMain.initialized) {
                        GameMain.initialize();
                    }
                    GameMain.update();
                    Keys.frameDone();
                    if (running) {
                        if (screen.resized) {
                            screen.resized = false;
                            g = screen.getGraphics();
                        }
                        GameMain.render(g);
                        screen.flushGraphics();
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            GameFlow.sleepFrame(currentTime);
        }
    }

    /** Opens a resource of the suite; null when it does not exist. */
    public static InputStream openResource(String path) {
        try {
            return Midlet.class.getResourceAsStream(path);
        } catch (Exception e) {
            return null;
        }
    }

    /** Vibrates for ms milliseconds if vibration is on. */
    public static void vibrate(int ms) {
        if (Config.vibrationOn && midlet != null) {
            Display.getDisplay(midlet).vibrate(ms);
        }
    }

    /**
     * Hands url to the device (its browser); true when the device took it, and the caller then exits
     * so that the browser has the phone (many phones open it only after the suite ends).
     */
    public static boolean openUrl(String url) {
        try {
            midlet.platformRequest(url);
            return true;
        } catch (ConnectionNotFoundException e) {
            return false;
        }
    }

    public static void exit() {
        shutdown();
        midlet.notifyDestroyed();
    }

    /** The full-screen canvas; its off-screen buffer keeps the last frame. */
    private static final class Screen extends GameCanvas {

        volatile boolean resized = false;

        Screen() {
            super(false);
            setFullScreenMode(true);
        }

        // Redeclared here so that the loop in this package may call it.
        protected Graphics getGraphics() {
            return super.getGraphics();
        }

        protected void keyPressed(int keyCode) {
            Keys.keyPressed(keyCode, action(keyCode));
        }

        protected void keyReleased(int keyCode) {
            Keys.keyReleased(keyCode, action(keyCode));
        }

        private int action(int keyCode) {
            try {
                return getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
                return 0;
            }
        }

        protected void sizeChanged(int w, int h) {
            resized = true;
        }

        protected void hideNotify() {
            pause();
        }

        protected void showNotify() {
            resume();
        }
    }
}

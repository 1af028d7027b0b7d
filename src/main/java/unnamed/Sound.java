package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import phone.Midlet;

/**
 * Music and sound effects through MMAPI (/res/name.wav): one music player and one effect player.
 * Index 0 is the music and obeys Config.musicOn; the others are effects and obey Config.soundOn.
 */
public final class Sound implements PlayerListener {

    /** True once the sounds are configured. */
    public static boolean active = false;

    private static Player music = null;
    private static Player effect = null;

    private byte[][] data = null;
    private int[] volumes = null;

    /**
     * Loads the sounds. The levels are the volumes of the groups: effects (3-5), music (0),
     * jingles (1-2) and explosions (6-7).
     */
    public synchronized void configure(String[] names, int effectsLevel, int musicLevel, int jingleLevel,
                                       int explosionLevel) {
        data = new byte[names.length][];
        volumes = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            data[i] = read("/res/" + names[i] + ".wav");
            volumes[i] = i == 0 ? musicLevel : i <= 2 ? jingleLevel : i <= 5 ? effectsLevel : explosionLevel;
        }
        active = true;
    }

    private static byte[] read(String path) {
        InputStream input = Midlet.openResource(path);
        if (input == null) {
            ImageLoader.log("No sound " + path);
            return null;
        }
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = input.read(buffer)) > 0) {
                output.write(buffer, 0, n);
            }
            input.close();
            return output.toByteArray();
        } catch (Exception e) {
            ImageLoader.log("Bad sound " + path + ": " + e);
            return null;
        }
    }

    /** Plays sound index loops times (-1: until stopped), replacing the music or the effect playing. */
    public synchronized void play(int index, int loops) {
        if (!active || index < 0 || index >= data.length || data[index] == null
                || (index == 0 ? !Config.musicOn : !Config.soundOn)) {
            return;
        }
        if (index == 0) {
            close(music);
            music = null;
        } else {
            close(effect);
            effect = null;
        }
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(data[index]), "audio/x-wav");
            if (player == null) {
                return;
            }
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(volumes[index]);
            }
            if (index == 0) {
                music = player;
            } else {
                effect = player;
            }
            if (loops != 1) {
                player.setLoopCount(loops);
            }
            player.start();
        } catch (RuntimeException e) {
            // The device has no line for this sound: don't try it again.
            ImageLoader.log("Sound " + index + ": " + e);
            data[index] = null;
        } catch (Exception e) {
            ImageLoader.log("Sound " + index + ": " + e);
        }
    }

    private static void close(Player player) {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
        }
    }

    /** Stops the music and the effect. */
    public synchronized void stop() {
        close(music);
        close(effect);
        music = null;
        effect = null;
    }

    /** Starts the music again. */
    public void start() {
        play(0, -1);
    }

    /** True while the music is playing. */
    public static boolean isLoaded() {
        return music != null;
    }

    public synchronized void release() {
        stop();
        data = null;
        active = false;
    }

    public synchronized void playerUpdate(Player player, String event, Object eventData) {
        if (PlayerListener.CLOSED.equals(event) || PlayerListener.ERROR.equals(event)
                || PlayerListener.END_OF_MEDIA.equals(event) && player == effect) {
            if (player == music) {
                music = null;
            } else if (player == effect) {
                effect = null;
            }
        }
    }
}

package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import phone.Midlet;

/**
 * Loads and caches images (/res/name.png, or record 1 of the RecordStore name when the image was
 * downloaded), reads the short tables of the data files, and reports errors.
 */
public final class ImageLoader {

    public static int loadedCount = 0;
    public static String[] loadQueue = null;
    public static String lastError = "";

    private static Hashtable cache = new Hashtable();

    /** The cached image, loaded on a miss; null if it cannot be found. */
    public static Image load(String name) {
        Image image = loadImage(name, true);
        if (image == null) {
            log("No image " + name);
        }
        return image;
    }

    /** Loads an image without logging a missing one; cache keeps it for load(). */
    public static Image loadImage(String name, boolean cache) {
        Image image = (Image) ImageLoader.cache.get(name);
        if (image == null && (image = readImage(name)) != null && cache) {
            ImageLoader.cache.put(name, image);
        }
        return image;
    }

    private static Image readImage(String name) {
        InputStream stream = Midlet.openResource("/res/" + name + ".png");
        if (stream != null) {
            try {
                return Image.createImage(stream);
            } catch (Exception e) {
                log("Bad image " + name + ": " + e);
                return null;
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Loads the next image of names that is not cached yet, one per call, and returns the
     * percentage done (100 when all are loaded). (null, true) releases every cached image.
     */
    public static int loadProgress(String[] names, boolean releaseAll) {
        if (releaseAll) {
            cache.clear();
            System.gc();
        }
        if (names == null || names.length == 0) {
            return 100;
        }
        while (loadedCount < names.length) {
            String name = names[loadedCount];
            if (name != null && cache.get(name) == null) {
                if (load(name) == null) {
                    logError("No image " + name);
                    return loadedCount * 100 / names.length;
                }
                loadedCount++;
                break;
            }
            loadedCount++;
        }
        return loadedCount * 100 / names.length;
    }

    public static void releaseImage(Image image) {
        Enumeration keys = cache.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if (cache.get(key) == image) {
                cache.remove(key);
            }
        }
    }

    /** Tracks an image made elsewhere, so releasing everything drops it too. */
    public static void register(Image image) {
        cache.put(image, image);
    }

    public static void log(String message) {
        System.out.println(message);
    }

    /** Fatal: shows message on the error screen (GameMain state 13), which only exits. */
    public static void logError(String message) {
        lastError = message;
        log("Error: " + message);
        GameMain.setState((byte) 13, null);
    }

    /** Re-decodes a string whose chars are the bytes of UTF-8 text; ASCII stays as it is. */
    public static String decodeText(String text) {
        if (text == null) {
            return null;
        }
        byte[] bytes = new byte[text.length()];
        boolean ascii = true;
        for (int i = 0; i < bytes.length; i++) {
            char c = text.charAt(i);
            if (c > 0xFF) {
                return text;
            }
            ascii &= c < 0x80;
            bytes[i] = (byte) c;
        }
        if (ascii) {
            return text;
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /** short n, then n rows of (short length, length shorts). */
    public static short[][] readShorts2D(DataInputStream input) throws IOException {
        short[][] table = new short[input.readShort()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new short[input.readShort()];
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = input.readShort();
            }
        }
        return table;
    }

    /** short n, then n readShorts2D blocks. */
    public static short[][][] readShorts3D(DataInputStream input) throws IOException {
        short[][][] table = new short[input.readShort()][][];
        for (int i = 0; i < table.length; i++) {
            table[i] = readShorts2D(input);
        }
        return table;
    }
}

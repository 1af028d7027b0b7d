package unnamed;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

/**
 * Test-only second player for NetworkTest: runs the game in its own JVM through Emu and obeys
 * lines on stdin: "k CODE MS" presses a key for MS milliseconds, "g Class.field.index.field..." answers a static's value.
 * Answers go to stdout prefixed with '='; everything else printed there is the game's own output.
 */
public final class NetworkPeer {

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true);
        Emu.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            String answer;
            try {
                if (line.startsWith("k ")) {
                    String[] key = line.split(" ");
                    Emu.key(Integer.parseInt(key[1]), Long.parseLong(key[2]));
                    answer = "ok";
                } else {
                    answer = String.valueOf(value(line.substring(2)));
                }
            } catch (Throwable e) {
                answer = "!" + e;
            }
            out.println("=" + answer);
        }
        Runtime.getRuntime().halt(0);
    }

    /** Follows a path such as "SceneLoader.unitsByTeam.1.0.width" from a static of package unnamed. */
    static Object value(String path) throws Exception {
        String[] parts = path.split("\\.");
        Object value = null;
        Class<?> type = Class.forName("unnamed." + parts[0]);
        for (int i = 1; i < parts.length && (i == 1 || value != null); i++) {
            if (Character.isDigit(parts[i].charAt(0))) {
                value = Array.get(value, Integer.parseInt(parts[i]));
                continue;
            }
            Field field = field(i == 1 ? type : value.getClass(), parts[i]);
            value = field.get(i == 1 ? null : value);
        }
        return value;
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}

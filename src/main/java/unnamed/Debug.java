/*
 * Writes a debug message as one line on standard output.
 */
package unnamed;

/**
 * Debug output.
 */
public final class Debug {

    public static void log(String message) {
        System.out.println(message);
    }
}

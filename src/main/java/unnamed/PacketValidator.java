package unnamed;

/** Checks a payload before it is queued for the network. */
public final class PacketValidator {
    /**
     * A frame carries each payload length in one signed byte, so a payload of more than 127 bytes,
     * whose length the byte cast turns negative, cannot be sent.
     */
    public static boolean isValid(byte len) {
        return len >= 0;
    }
}

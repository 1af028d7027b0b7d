package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One network message: its type, the team it concerns and its payloads. On a link it travels as
 * receiver, sender, type, target, payload count, then per payload its length and its bytes.
 */
public final class Command {
    public byte receiver;

    public byte sender;

    public byte type;

    public byte target;

    public byte[] lengths;

    public byte[][] args;

    public Command() {
        this(0);
    }

    public Command(int n) {
        lengths = new byte[n];
        args = new byte[n][];
    }

    /** Writes the frame under the stream's lock; false when the link is broken. */
    boolean send(DataOutputStream out) {
        try {
            synchronized (out) {
                out.writeByte(receiver);
                out.writeByte(sender);
                out.writeByte(type);
                out.writeByte(target);
                out.writeByte(lengths.length);
                for (int i = 0; i < lengths.length; i++) {
                    int length = (args[i] == null || lengths[i] < 0) ? 0 : lengths[i];
                    out.writeByte(length);
                    if (length > 0)
                        out.write(args[i], 0, length);
                }
                out.flush();
            }
            return true;
        } catch (IOException e) {
            // The reader sees the broken link, or the silence limit does.
            return false;
        }
    }

    /** Takes the oldest message the game queued for the network (GameFlow.copiedQueue), or null. */
    static Command take() {
        synchronized (GameFlow.copiedQueue) {
            if (GameFlow.copiedQueue.size() == 0)
                return null;
            Command command = (Command)GameFlow.copiedQueue.elementAt(0);
            GameFlow.copiedQueue.removeElementAt(0);
            return command;
        }
    }

    static Command read(DataInputStream in) throws IOException {
        byte receiver = in.readByte();
        byte sender = in.readByte();
        byte type = in.readByte();
        byte target = in.readByte();
        Command command = new Command(in.readUnsignedByte());
        command.receiver = receiver;
        command.sender = sender;
        command.type = type;
        command.target = target;
        for (int i = 0; i < command.lengths.length; i++) {
            command.lengths[i] = in.readByte();
            command.args[i] = new byte[command.lengths[i] < 0 ? 0 : command.lengths[i]];
            in.readFully(command.args[i]);
        }
        return command;
    }
}

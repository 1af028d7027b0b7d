package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The host's Bluetooth server (btspp). It advertises the game under the host player's name, gives
 * every joining player a slot (team = slot + 1), puts their messages into GameFlow.inboundQueue and
 * sends everything in GameFlow.copiedQueue to every link.
 */
public final class Board implements Runnable {
    static final String SERVICE_UUID = "7A4E1C30B9D24F6A8C21E5F0D3A7B914";

    // Link-level frames: keep-alive, leave (joiner to host), end of game and kick (host to one
    // joiner), and host to joiners: a player's name, a player gone (payload 1 if lost), welcome
    // (target = the joiner's team).
    static final byte PING = 0;

    static final byte LEAVE = 6;

    static final byte END = 5;

    static final byte KICK = 127;

    static final byte NAME = 120;

    static final byte GONE = 121;

    static final byte WELCOME = 122;

    static final long PING_INTERVAL = 1500L;

    /** A link that stays silent this long is taken as lost: a crashed peer is never reported. */
    static final long SILENCE_LIMIT = 8000L;

    private static final int SLOTS = 7;

    public byte placed;

    /** Per slot the remote device's address; null when the slot has no link. */
    public String[] cellLabels = new String[SLOTS];

    /** Per slot the team of its player. */
    public byte[] cellValues = new byte[SLOTS];

    private StreamConnection[] links = new StreamConnection[SLOTS];

    private DataInputStream[] inputs = new DataInputStream[SLOTS];

    private DataOutputStream[] outputs = new DataOutputStream[SLOTS];

    private long[] heard = new long[SLOTS];

    private long[] said = new long[SLOTS];

    private boolean[] closed = new boolean[SLOTS];

    private StreamConnectionNotifier notifier;

    private int deviceLimit = SLOTS;

    private boolean sealed;

    private boolean running = true;

    public Board(byte maxPeers) {
        GameFlow.openSlots = maxPeers;
        GameFlow.minPeers = 1;
        new Thread(this).start();
    }

    /** Opens the service, then accepts joiners until the match starts or the session ends. */
    public void run() {
        boolean started;
        try {
            LocalDevice device = LocalDevice.getLocalDevice();
            device.setDiscoverable(DiscoveryAgent.GIAC);
            try {
                deviceLimit = Integer.parseInt(LocalDevice.getProperty("bluetooth.connected.devices.max"));
            } catch (RuntimeException e) {}
            StreamConnectionNotifier opened = (StreamConnectionNotifier)Connector.open("btspp://localhost:" + SERVICE_UUID + ";name=" + Game.playerName.replace(';', ' '));
            synchronized (this) {
                notifier = opened;
                if (!running)
                    closeNotifier();
                started = running;
                GameFlow.serverStarted = started;
            }
        } catch (Exception e) {
            started = false;
        }
        // Step 0 is still being handled when this thread starts; its end clears needsRedraw.
        while (running && GameFlow.step == 0 && GameFlow.needsRedraw)
            pause(20L);
        if (!running)
            return;
        GameFlow.advanceStep(started);
        if (!started)
            return;
        new Thread(new Runnable() {
            public void run() {
                pump();
            }
        }).start();
        while (true) {
            StreamConnection link;
            try {
                link = notifier.acceptAndOpen();
            } catch (IOException e) {
                // A closed notifier (match started or session released) ends the loop quietly.
                if (running && !sealed)
                    GameFlow.advanceStep(false);
                return;
            }
            admit(link);
        }
    }

    private synchronized void admit(StreamConnection link) {
        DataInputStream in = null;
        DataOutputStream out = null;
        try {
            in = link.openDataInputStream();
            out = link.openDataOutputStream();
            refreshLimit();
            byte idx = firstFree();
            if (!running || sealed || idx == -1 || placed >= GameFlow.openSlots) {
                control(KICK, (byte)0, null).send(out);
                close(link, in, out);
                return;
            }
            String address;
            try {
                address = RemoteDevice.getRemoteDevice(link).getBluetoothAddress();
            } catch (IOException e) {
                address = Integer.toString(idx);
            }
            links[idx] = link;
            inputs[idx] = in;
            outputs[idx] = out;
            cellLabels[idx] = address;
            cellValues[idx] = (byte)(idx + 1);
            heard[idx] = System.currentTimeMillis();
            placed = (byte)(placed + 1);
            send(idx, control(WELCOME, cellValues[idx], null));
            listen(link, in);
            rearm();
        } catch (IOException e) {
            close(link, in, out);
        }
    }

    private void listen(final StreamConnection link, final DataInputStream in) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (receive(link, Command.read(in)));
                } catch (IOException e) {
                    depart(link);
                }
            }
        }).start();
    }

    /** Handles one frame from a joiner; false once the link is gone. */
    private synchronized boolean receive(StreamConnection link, Command command) {
        int idx = slotOf(link);
        if (idx == -1)
            return false;
        heard[idx] = System.currentTimeMillis();
        byte team = cellValues[idx];
        command.sender = team;
        switch (command.type) {
            case PING:
                break;
            case LEAVE:
                part(idx, false, true);
                return false;
            case WELCOME:
                // The joiner's name: it comes once the match has started (the joiner's step 4).
                if (!sealed)
                    break;
                command.target = team;
                GameFlow.cellLabels[team] = command.lengths.length > 0 ? new String(command.args[0]) : "";
                GameFlow.cellValues[team] = 1;
                GameFlow.cellFlags[team] = false;
                for (int i = 0; i < SLOTS; i++)
                    send(i, name(team));
                join(command);
                break;
            default:
                GameFlow.enqueue((byte)0, command);
                break;
        }
        return true;
    }

    private synchronized void depart(StreamConnection link) {
        int idx = slotOf(link);
        if (idx != -1)
            part(idx, true, true);
    }

    /**
     * Frees slot idx. Before the match its player is forgotten; in the match the others are told,
     * and with notice set the host's game shows it.
     */
    private void part(int idx, boolean lost, boolean notice) {
        byte team = cellValues[idx];
        drop(idx);
        if (!sealed) {
            rearm();
            return;
        }
        GameFlow.hintText = GameFlow.cellLabels[team];
        GameFlow.cellValues[team] = 0;
        Command gone = control(GONE, team, GameFlow.intToBytes(lost ? 1 : 0));
        for (int i = 0; i < SLOTS; i++)
            send(i, gone);
        if (notice) {
            if (lost) {
                GameFlow.playerLost = true;
            } else {
                GameFlow.playerLeft = true;
            }
            GameFlow.rosterChanged = true;
        }
    }

    private void join(Command command) {
        GameFlow.statusText = GameFlow.cellLabels[command.target];
        GameFlow.playerJoined = true;
        GameFlow.rosterChanged = true;
        GameFlow.enqueue((byte)0, command);
    }

    /** Redraws the lobby count; the first joiner moves the lobby from step 1 to step 2. */
    private void rearm() {
        refreshLimit();
        if (GameFlow.step == 1 || GameFlow.step == 2) {
            GameFlow.step = 2;
            GameFlow.needsRedraw = true;
            GameMain.dirty = true;
        }
    }

    /** Sets openSlots, the slots offered: the host's player setting within what the device allows. */
    private boolean refreshLimit() {
        byte limit = (byte)Math.min(Math.min(GameFlow.maxPeers, deviceLimit), SLOTS);
        boolean changed = limit != GameFlow.openSlots;
        GameFlow.openSlots = limit;
        return changed;
    }

    /** Sends the queued messages to every link, keeps quiet links alive and drops silent ones. */
    private void pump() {
        while (running) {
            Command command = Command.take();
            long now = System.currentTimeMillis();
            for (int i = 0; i < SLOTS; i++) {
                if (command != null) {
                    send(i, command);
                } else if (outputs[i] != null && now - said[i] > PING_INTERVAL) {
                    send(i, control(PING, (byte)0, null));
                }
            }
            synchronized (this) {
                // The player setting may change after the first joins: keep the lobby count right.
                if (!sealed && refreshLimit() && GameFlow.step == 2) {
                    GameFlow.needsRedraw = true;
                    GameMain.dirty = true;
                }
                for (int i = 0; i < SLOTS; i++) {
                    if (links[i] != null && now - heard[i] > SILENCE_LIMIT)
                        part(i, true, true);
                }
            }
            if (command == null)
                pause(20L);
        }
    }

    private void send(int idx, Command command) {
        DataOutputStream out = outputs[idx];
        if (out != null && command.send(out))
            said[idx] = System.currentTimeMillis();
    }

    private Command name(byte team) {
        return control(NAME, team, GameFlow.cellLabels[team].getBytes());
    }

    static Command control(byte type, byte target, byte[] payload) {
        Command command = new Command((payload == null) ? 0 : 1);
        command.type = type;
        command.target = target;
        if (payload != null) {
            command.args[0] = payload;
            command.lengths[0] = (byte)payload.length;
        }
        return command;
    }

    /** Closes the lobby: players beyond the slots offered are sent away, the rest get slots 0, 1, ... */
    private void seal() {
        closeNotifier();
        refreshLimit();
        int kept = 0;
        for (int idx = 0; idx < SLOTS; idx++) {
            if (links[idx] == null)
                continue;
            if (kept >= GameFlow.openSlots) {
                send(idx, control(KICK, cellValues[idx], null));
                part(idx, false, false);
                continue;
            }
            if (idx != kept)
                move(idx, kept);
            kept++;
        }
        sealed = true;
        GameFlow.cellLabels[0] = Game.playerName;
        // The host's name starts the match on the joiners; their names follow, each on its arrival.
        for (int idx = 0; idx < kept; idx++)
            send(idx, name((byte)0));
    }

    private void move(int from, int to) {
        byte team = (byte)(to + 1);
        links[to] = links[from];
        inputs[to] = inputs[from];
        outputs[to] = outputs[from];
        heard[to] = heard[from];
        said[to] = said[from];
        cellLabels[to] = cellLabels[from];
        cellValues[to] = team;
        links[from] = null;
        inputs[from] = null;
        outputs[from] = null;
        cellLabels[from] = null;
        cellValues[from] = 0;
        send(to, control(WELCOME, team, null));
    }

    private int slotOf(StreamConnection link) {
        for (int i = 0; i < SLOTS; i++) {
            if (links[i] == link)
                return i;
        }
        return -1;
    }

    private void drop(int idx) {
        close(links[idx], inputs[idx], outputs[idx]);
        links[idx] = null;
        inputs[idx] = null;
        outputs[idx] = null;
        cellLabels[idx] = null;
        cellValues[idx] = 0;
        placed = (byte)(placed - 1);
    }

    /** Both streams and the connection must be closed before the other side sees the end. */
    static void close(StreamConnection link, DataInputStream in, DataOutputStream out) {
        try {
            if (out != null)
                out.close();
        } catch (IOException e) {}
        try {
            if (in != null)
                in.close();
        } catch (IOException e) {}
        try {
            if (link != null)
                link.close();
        } catch (IOException e) {}
    }

    private void closeNotifier() {
        try {
            if (notifier != null)
                notifier.close();
        } catch (IOException e) {}
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {}
    }

    /** The lowest slot that has no player and is open to joiners, or -1. */
    public byte firstFree() {
        return nextAfter((byte)-1);
    }

    public synchronized byte nextAfter(byte idx) {
        for (int i = idx + 1; i < SLOTS; i++) {
            if (links[i] == null && !closed[i])
                return (byte)i;
        }
        return -1;
    }

    /** Opens or closes a free slot to joiners. */
    public synchronized void add(byte idx, boolean open) throws IOException {
        if (!running)
            throw new IOException("session released");
        closed[idx] = !open;
    }

    public synchronized void remove(byte idx) {
        closed[idx] = false;
    }

    /**
     * True once no slot is open to joiners; the match then starts: the lobby closes and the
     * joiners' names reach the game. Otherwise every slot is opened again.
     */
    public synchronized boolean isFull() {
        if (firstFree() != -1) {
            for (int i = 0; i < SLOTS; i++)
                closed[i] = false;
            return false;
        }
        if (!sealed)
            seal();
        return true;
    }

    /** Sends one player a control (5 ends the game, 127 kicks) and closes the link. */
    public synchronized void place(String link, byte value, byte action, byte level) {
        int idx = value - 1;
        if (idx < 0 || idx >= SLOTS || links[idx] == null || !link.equals(cellLabels[idx]))
            return;
        Command command = control(action, value, null);
        command.sender = level;
        send(idx, command);
        part(idx, false, false);
    }

    public synchronized void release() {
        running = false;
        closeNotifier();
        for (int i = 0; i < SLOTS; i++) {
            if (links[i] != null)
                drop(i);
        }
        GameFlow.serverStarted = false;
    }
}

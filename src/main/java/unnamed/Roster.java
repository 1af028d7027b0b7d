package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The joining player's side: searches the devices nearby for hosts of the game, keeps the one link
 * to the chosen host, puts the host's messages into GameFlow.inboundQueue and sends
 * GameFlow.copiedQueue to it.
 */
public final class Roster implements DiscoveryListener {
    private DiscoveryAgent agent;

    private Vector devices = new Vector();

    private Vector urls = new Vector();

    private Vector names = new Vector();

    private int nextDevice;

    private int searchId = -1;

    private boolean cancelled;

    private boolean closed;

    private StreamConnection link;

    private DataInputStream in;

    private DataOutputStream out;

    private long heard;

    private long said;

    /** Set by the host's first name message, which it sends when it starts the match. */
    private boolean started;

    public Roster() {
        boolean ready;
        try {
            agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            ready = true;
        } catch (BluetoothStateException e) {
            ready = false;
        }
        stepLater((byte)0, (byte)(ready ? 1 : 10));
    }

    /** Starts the inquiry; each device found is then asked for the game's service. */
    public void begin() {
        devices.removeAllElements();
        urls.removeAllElements();
        names.removeAllElements();
        try {
            if (agent.startInquiry(DiscoveryAgent.GIAC, this))
                return;
        } catch (BluetoothStateException e) {}
        stepLater((byte)1, (byte)10);
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass type) {
        devices.addElement(device);
    }

    public void inquiryCompleted(int type) {
        nextDevice = 0;
        searchNext();
    }

    public void servicesDiscovered(int transID, ServiceRecord[] records) {
        for (int i = 0; i < records.length; i++) {
            String url = records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            if (url == null)
                continue;
            DataElement name = records[i].getAttributeValue(0x0100);
            urls.addElement(url);
            names.addElement((name != null) ? name.getValue() : records[i].getHostDevice().getBluetoothAddress());
        }
    }

    public void serviceSearchCompleted(int transID, int respCode) {
        nextDevice++;
        searchNext();
    }

    /** Searches the next device, one at a time; after the last the list of hosts is shown. */
    private synchronized void searchNext() {
        while (!cancelled && nextDevice < devices.size()) {
            try {
                searchId = agent.searchServices(new int[] { 0x0100 }, new UUID[] { new UUID(Board.SERVICE_UUID, false) }, (RemoteDevice)devices.elementAt(nextDevice), this);
                return;
            } catch (BluetoothStateException e) {
                nextDevice++;
            }
        }
        searchId = -1;
        if (!cancelled)
            stepLater((byte)1, (byte)2);
    }

    /** The hosts found, by their player names; only header when there is none. */
    public Label[] filter(Label header) {
        if (names.size() == 0)
            return new Label[] { header };
        Label[] labels = new Label[names.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = new Label((String)names.elementAt(i));
        return labels;
    }

    /**
     * Connects to host i of the list; the host's welcome then gives the slot (GameFlow.localTeam). The
     * entries after the hosts ("search again", or the line saying none was found) search again.
     * On true GameFlow moves the lobby one step on from the step set here, whatever step it was at.
     */
    public synchronized boolean addEntry(byte i) {
        shut();
        if (i >= urls.size()) {
            GameFlow.step = 0;
            return true;
        }
        if (i < 0)
            return false;
        try {
            link = (StreamConnection)Connector.open((String)urls.elementAt(i));
            in = link.openDataInputStream();
            out = link.openDataOutputStream();
        } catch (Exception e) {
            shut();
            return false;
        }
        started = false;
        GameFlow.step = 2;
        heard = System.currentTimeMillis();
        said = heard;
        final StreamConnection own = link;
        final DataInputStream input = in;
        final DataOutputStream output = out;
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (receive(own, Command.read(input)));
                } catch (IOException e) {
                    lose(own);
                }
            }
        }).start();
        new Thread(new Runnable() {
            public void run() {
                pump(own, output);
            }
        }).start();
        return true;
    }

    /** Handles one frame from the host; false once the link is gone. */
    private synchronized boolean receive(StreamConnection own, Command command) {
        if (own != link)
            return false;
        heard = System.currentTimeMillis();
        byte team = command.target;
        boolean isTeam = team >= 0 && team < GameFlow.cellValues.length;
        switch (command.type) {
            case Board.PING:
                break;
            case Board.WELCOME:
                if (!isTeam)
                    break;
                // A later welcome moves this player to another slot when the match starts.
                if (GameFlow.localTeam > 0 && GameFlow.localTeam != team) {
                    GameFlow.cellLabels[GameFlow.localTeam] = " ";
                    GameFlow.cellValues[GameFlow.localTeam] = 0;
                }
                GameFlow.localTeam = team;
                GameFlow.cellLabels[team] = Game.playerName;
                GameFlow.cellValues[team] = 1;
                break;
            case Board.NAME:
                if (isTeam && command.lengths.length > 0) {
                    GameFlow.cellLabels[team] = new String(command.args[0]);
                    GameFlow.cellValues[team] = 1;
                    GameFlow.enqueue((byte)0, command);
                }
                // The joiner waits at step 3 until the host starts the match.
                if (!started) {
                    started = true;
                    stepLater((byte)3, (byte)4);
                }
                break;
            case Board.GONE:
                if (isTeam) {
                    GameFlow.hintText = GameFlow.cellLabels[team];
                    GameFlow.cellValues[team] = 0;
                    if (command.lengths.length > 0 && GameFlow.bytesToInt(command.args[0]) == 1) {
                        GameFlow.playerLost = true;
                    } else {
                        GameFlow.playerLeft = true;
                    }
                    GameFlow.enqueue((byte)0, command);
                }
                break;
            case Board.END:
                shut();
                if (started) {
                    GameFlow.enqueue((byte)0, command);
                } else {
                    stepLater((byte)3, (byte)14);
                }
                return false;
            case Board.KICK:
                // Before the match it means the host takes no more players.
                shut();
                if (started) {
                    GameFlow.enqueue((byte)0, Board.control((byte)2, team, null));
                } else {
                    stepLater((byte)3, (byte)16);
                }
                return false;
            default:
                GameFlow.enqueue((byte)0, command);
                break;
        }
        return true;
    }

    /** The link broke or fell silent: in the match the game shows it, before it the list comes back. */
    private synchronized void lose(StreamConnection own) {
        if (own != link)
            return;
        shut();
        if (started) {
            GameFlow.enqueue((byte)0, Board.control((byte)2, GameFlow.localTeam, null));
        } else {
            stepLater((byte)3, (byte)14);
        }
    }

    private void pump(StreamConnection own, DataOutputStream output) {
        while (own == link) {
            Command command = Command.take();
            long now = System.currentTimeMillis();
            if (command != null) {
                send(output, command);
            } else if (now - said > Board.PING_INTERVAL) {
                send(output, Board.control(Board.PING, GameFlow.localTeam, null));
            }
            if (now - heard > Board.SILENCE_LIMIT) {
                lose(own);
                return;
            }
            if (command == null)
                Board.pause(20L);
        }
    }

    private void send(DataOutputStream output, Command command) {
        if (command.send(output))
            said = System.currentTimeMillis();
    }

    /** Tells the host that this player leaves, then closes the link. */
    public synchronized void record(byte receiver, byte reason) {
        if (out != null) {
            Command leave = Board.control(Board.LEAVE, GameFlow.localTeam, new byte[] { reason });
            leave.receiver = receiver;
            send(out, leave);
        }
        shut();
    }

    /** Cancels the inquiry or the service search. */
    public void commit() {
        cancelled = true;
        if (agent == null)
            return;
        agent.cancelInquiry(this);
        if (searchId != -1)
            agent.cancelServiceSearch(searchId);
    }

    public void close() {
        closed = true;
        commit();
        synchronized (this) {
            shut();
        }
    }

    private void shut() {
        Board.close(link, in, out);
        link = null;
        in = null;
        out = null;
    }

    /**
     * Moves the lobby from step from to step to once GameFlow has handled step from: a step's own
     * handling ends by clearing needsRedraw, which would hide an earlier change.
     */
    private void stepLater(final byte from, final byte to) {
        new Thread(new Runnable() {
            public void run() {
                while (!closed && (GameFlow.step != from || GameFlow.needsRedraw))
                    Board.pause(20L);
                if (closed)
                    return;
                GameFlow.step = to;
                GameFlow.needsRedraw = true;
                GameMain.dirty = true;
            }
        }).start();
    }
}

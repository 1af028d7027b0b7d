/*
 * load and save move GameMain's data plus count through a single record. update and paint run a
 * small screen machine (MENU, PANEL, NAME, WAIT) held in screen. The menu leads to a text panel,
 * the nickname field or a ratings request. request shows WAIT, fetches on a background thread and
 * passes the answer to showText, which refills the single panel instance. requestId matches each
 * answer to its request so that a cancelled one is dropped, and fromMenu decides whether leaving a
 * view returns to the menu or goes through leave.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import phone.Midlet;

/**
 * The saved record (RecordStore "tanks") and the online ratings screen, GameMain state 17.
 * An instance is a text view of that screen: the ratings table, a result or a message.
 */
public final class Overlay {
    private static final String STORE = "tanks";
    static final byte MENU = 0;
    static final byte PANEL = 100;
    static final byte NAME = 101;
    static final byte WAIT = 102;
    private static final int TOP_SIZE = 10;

    /**
     * Stored after GameMain's data, in the order load reads it back.
     */
    public static int count = 0;
    public static Menu menu = null;
    public static Overlay panel = null;
    static byte screen = MENU;
    private static Overlay shown = null;
    /**
     * Set when an item is chosen in the menu; back then returns to the menu instead of calling
     * leave.
     */
    private static boolean fromMenu = false;
    private static boolean submitAfterName = false;
    private static NameInput nameInput = null;
    private static int nameX = 0;
    /**
     * Raised on each request and on cancelling WAIT; an answer whose id no longer matches is
     * dropped.
     */
    private static int requestId = 0;
    private static long lastRepeat = 0L;

    private int mode;
    Label title;
    Label body;

    public static void load() {
        RecordStore store = null;
        try {
            // false here means a missing store throws RecordStoreNotFoundException, which is
            // ignored so a first run keeps its defaults.
            store = RecordStore.openRecordStore(STORE, false);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // GameMain reads first and count last, as save writes them, so both orders must change
            // together.
            GameMain.load(input);
            count = input.readInt();
        } catch (RecordStoreNotFoundException exception) {
        } catch (Exception exception) {
            System.out.println("Overlay.load: " + exception);
        } finally {
            close(store);
        }
    }

    /**
     * Writes GameMain's settings and progress followed by count as record 1. Every caller passes false.
     */
    public static void save(boolean unused) {
        RecordStore store = null;
        try {
            // The record is built in memory before the store is opened, so a failed serialisation
            // leaves the stored record untouched.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            GameMain.save(output);
            output.writeInt(count);
            output.close();
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore(STORE, true);
            // The first record of a fresh store gets id 1 in RMS, so later saves overwrite that
            // same record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception exception) {
            System.out.println("Overlay.save: " + exception);
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Builds the ratings menu (items 0, 1, 2 and 4 need the full version) and the text view.
     */
    public static void prepare() {
        Label[] texts = GameMain.textSprites;
        // This order fixes the indices updateMenu switches on: 0 submit, 1 top list, 2 own place,
        // 3 fixed text, 4 nickname.
        menu = new Menu(new Label[]{texts[47], texts[48], texts[49], texts[50], texts[51]});
        menu.setTitle(texts[46]);
        menu.place(-1, -2);
        if (GameMain.firstLaunch) {
            menu.setItemEnabled(0, false);
            menu.setItemEnabled(1, false);
            menu.setItemEnabled(2, false);
            menu.setItemEnabled(4, false);
            menu.setFocus(3);
        } else {
            menu.setFocus(0);
        }
        // One panel serves every text view; showText refills it.
        panel = new Overlay();
    }

    /**
     * Mode 0 top list, 1 own place, 2 campaign result with the offer to submit it, 3 message.
     */
    public void setMode(int mode) {
        this.mode = mode;
        if (mode == 2) {
            Label text = new Label("");
            text.append(GameMain.textSprites[60]);
            text.append(new Label(" ^"));
            text.append(GameMain.textSprites[54]);
            text.append(new Label(" " + GameMain.getGameScore()));
            setText(GameMain.textSprites[170], text);
        }
    }

    private void setText(Label title, Label body) {
        this.title = title;
        this.body = body;
        // The frame is the screen height less 20 px and two text lines; layout also resets the
        // scroll to the top.
        body.layout(Config.screenWidth - GameMain.marginX * 2, Config.screenHeight - 20 - (Label.lineHeight << 1));
    }

    public static void show(byte next, Overlay view) {
        shown = view;
        screen = next;
    }

    private static void showText(int mode, Label title, Label body) {
        panel.mode = mode;
        panel.setText(title, body);
        show(PANEL, panel);
    }

    public static void update() {
        switch (screen) {
            case PANEL:
                // One key per tick: up and down scroll the body by a line, select submits in mode
                // 2, and back leaves the view.
                if (Keys.upPressed) {
                    shown.body.setPosition(false);
                    return;
                }
                if (Keys.downPressed) {
                    shown.body.setPosition(true);
                    return;
                }
                if (shown.mode == 2 && Keys.selectPressed) {
                    Keys.reset();
                    submit();
                    return;
                }
                if (Keys.backPressed) {
                    Keys.reset();
                    back();
                }
                return;
            case NAME:
                // 53 is '5': a select that comes with lastKey '5' falls through to nameInput.tick,
                // which types it, rather than confirming.
                if (Keys.selectPressed && Keys.lastKey != 53) {
                    Keys.reset();
                    String name = nameInput.text.trim().toLowerCase();
                    if (name.length() > 0) {
                        Game.playerName = name;
                        save(false);
                        if (submitAfterName) {
                            submitAfterName = false;
                            request(0);
                        } else {
                            screen = MENU;
                        }
                    }
                    return;
                }
                // Likewise, a back coming from the cancel key is left to tick, which deletes a
                // character.
                if (Keys.backPressed && Keys.lastKey != Config.cancelKey) {
                    Keys.reset();
                    submitAfterName = false;
                    // Giving up returns to where the name was asked for: the menu, or the result
                    // panel when submit came from mode 2.
                    screen = fromMenu ? MENU : PANEL;
                    return;
                }
                nameInput.tick();
                return;
            case WAIT:
                if (Keys.backPressed) {
                    Keys.reset();
                    // Bumping requestId makes the running fetch's answer stale, so its thread
                    // shows nothing.
                    requestId++;
                    back();
                }
                return;
            default:
                updateMenu();
        }
    }

    private static void updateMenu() {
        if (Keys.selectPressed) {
            Keys.reset();
            fromMenu = true;
            Label[] texts = GameMain.textSprites;
            switch (menu.selectedIndex) {
                case 0:
                    submit();
                    return;
                case 1:
                case 2:
                    request(menu.selectedIndex);
                    return;
                case 3:
                    showText(3, texts[50], texts[59]);
                    return;
                default:
                    editName();
                    return;
            }
        }
        if (Keys.backPressed) {
            Keys.reset();
            leave();
            return;
        }
        if (Keys.downPressed || Keys.upPressed) {
            // Held keys move the focus at most every 300 ms; releasing them resets lastRepeat so
            // the next press moves at once.
            if (Midlet.currentTime - lastRepeat > 300L) {
                lastRepeat = Midlet.currentTime;
                if (Keys.downPressed) {
                    menu.moveDown();
                } else {
                    menu.moveUp();
                }
            }
            return;
        }
        lastRepeat = 0L;
    }

    /**
     * Sends the best score, asking for the nickname first if there is none yet.
     */
    private static void submit() {
        if (Game.playerName.length() == 0) {
            submitAfterName = true;
            editName();
        } else {
            request(0);
        }
    }

    private static void editName() {
        // About eight characters, as the input limit, or the screen less two line heights if too
        // wide; e.g. charWidth 9 on a 176 px screen gives 72 px at nameX 52.
        int width = Label.charWidth * 8;
        if (width >= Config.screenWidth) {
            width = Config.screenWidth - (Label.lineHeight << 1);
        }
        nameX = Config.screenWidth - width >> 1;
        nameInput = new NameInput(Game.playerName, width, 8, false);
        screen = NAME;
    }

    /**
     * A text view goes back to the menu it was opened from; otherwise state 17 is left.
     */
    private static void back() {
        if (fromMenu) {
            screen = MENU;
        } else {
            leave();
        }
    }

    private static void leave() {
        screen = MENU;
        fromMenu = false;
        submitAfterName = false;
        // -1 means no state to return to; a saved return state and menu are used once and then
        // cleared.
        if (GameMain.returnState != -1) {
            GameMain.setState(GameMain.returnState, GameMain.returnMenu);
            GameMain.returnState = -1;
            GameMain.returnMenu = null;
        } else {
            GameMain.setState((byte) 8, GameMain.mainMenu);
        }
    }

    /**
     * Asks ratingsUrl on a thread of its own for what menu item 0 (submit), 1 (top list) or 2 (own place) shows;
     * item 0 sends the player's best score first. The top list is shown as mode 0, the others as mode 1.
     */
    private static void request(final int item) {
        // The score is read now, so the result shows the score that was actually sent.
        final int id = ++requestId;
        final boolean submit = item == 0;
        final int score = GameMain.getGameScore();
        String url = GameMain.ratingsUrl + "?name=" + encode(Game.playerName);
        if (submit) {
            url += "&score=" + score + "&ver=" + encode(GameMain.version);
        }
        final String address = url;
        // WAIT is set before the thread starts, so back can cancel while the request runs.
        screen = WAIT;
        new Thread(new Runnable() {
            public void run() {
                Label[] texts = GameMain.textSprites;
                PropertyFile answer = fetch(address);
                // A request that was cancelled or replaced meanwhile ends here without touching
                // the screen.
                if (id != requestId) {
                    return;
                }
                if (answer == null) {
                    showText(3, texts[46], texts[53]);
                } else if (item == 1) {
                    showText(0, texts[48], topList(answer));
                } else {
                    showText(1, submit ? texts[47] : texts[49], place(answer, submit, score));
                }
            }
        }).start();
    }

    private static PropertyFile fetch(String url) {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.GET);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            PropertyFile answer = new PropertyFile(new DataInputStream(connection.openInputStream()));
            // An answer without total counts as a failure, like a non-200 status or an exception.
            return answer.get("total") != null ? answer : null;
        } catch (Exception exception) {
            System.out.println("Overlay.fetch: " + exception);
            return null;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception exception) {
            }
        }
    }

    private static Label topList(PropertyFile answer) {
        int total = answer.getInt("total", 0);
        if (total <= 0) {
            return GameMain.textSprites[57];
        }
        StringBuffer lines = new StringBuffer();
        String name;
        // Stops after TOP_SIZE entries or at the first missing nameN; " ^" puts each entry on its
        // own line, e.g. "1. red 1200 ^2. blue 900".
        for (int i = 0; i < TOP_SIZE && (name = answer.get("name" + i)) != null; ++i) {
            if (i > 0) {
                lines.append(" ^");
            }
            lines.append(i + 1).append(". ").append(ImageLoader.decodeText(name))
                    .append(' ').append(answer.getInt("score" + i, 0));
        }
        return new Label(lines.toString());
    }

    private static Label place(PropertyFile answer, boolean submitted, int score) {
        Label[] texts = GameMain.textSprites;
        Label text = new Label("");
        if (submitted) {
            text.append(texts[61]);
            text.append(new Label(" ^"));
        }
        text.append(texts[54]);
        text.append(new Label(" " + score + " ^"));
        int rank = answer.getInt("rank", 0);
        // A missing or non-positive rank shows texts[62] instead of the rank-of-total line.
        if (rank <= 0) {
            text.append(texts[62]);
        } else {
            text.append(texts[55]);
            text.append(new Label(" " + rank + " "));
            text.append(texts[56]);
            text.append(new Label(" " + answer.getInt("total", 0)));
        }
        return text;
    }

    /**
     * Percent-encodes everything but ASCII letters and digits, as UTF-8.
     */
    private static String encode(String text) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            // Letters and digits pass unchanged; every other character becomes one %HH per UTF-8
            // byte, e.g. a space gives %20 and é gives %C3%A9.
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') {
                out.append(c);
                continue;
            }
            byte[] bytes;
            try {
                bytes = String.valueOf(c).getBytes("UTF-8");
            } catch (Exception exception) {
                bytes = String.valueOf(c).getBytes();
            }
            for (int j = 0; j < bytes.length; ++j) {
                // & 15 keeps a single hex digit even though >> sign-extends negative bytes.
                out.append('%').append("0123456789ABCDEF".charAt(bytes[j] >> 4 & 15))
                        .append("0123456789ABCDEF".charAt(bytes[j] & 15));
            }
        }
        return out.toString();
    }

    public static void paint(Graphics g) {
        Label[] texts = GameMain.textSprites;
        switch (screen) {
            case PANEL:
                shown.title.draw(g, -199, Label.gap >> 1);
                shown.body.drawFramed(g, GameMain.marginX, 5 + (Label.gap >> 1) + Label.lineHeight);
                // Mode 2, where select submits, gets its own drawButtons arguments.
                if (shown.mode == 2) {
                    GameMain.drawButtons(g, 9, 10);
                } else {
                    GameMain.drawButtons(g, -1, 8);
                }
                return;
            case NAME:
                texts[58].draw(g, Label.charWidth, GameMain.midY - Label.lineHeight * 3,
                        Config.screenWidth - (Label.charWidth << 1));
                nameInput.drawField(g, nameX, GameMain.midY, true);
                GameMain.drawButtons(g, 13, 12);
                return;
            case WAIT:
                texts[52].draw(g, Label.charWidth << 1, GameMain.midY - Label.lineHeight,
                        Config.screenWidth - (Label.charWidth << 2));
                GameMain.drawButtons(g, -1, 12);
                return;
            default:
                menu.paint(g);
                GameMain.drawButtons(g, 7, 8);
        }
    }
}

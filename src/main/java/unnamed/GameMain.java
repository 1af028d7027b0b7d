/*
 * Runs the game's front end as a state machine keyed by the byte `state`, from the logo and
 * loading screens through the menus, shop, map downloads and level start. `initialize` enters
 * state 1; after that, `render` paints the current screen and also advances some states (logo
 * frames, loading stages), and `update` reads the key flags and chooses the next state. `setState`
 * records the previous state and menu and sets `dirty`; many screens repaint only while `dirty` is
 * true and clear it once drawn. Credits are spent on the full-game unlock, subscriptions, extra
 * lives and map downloads, and are earned through pack purchases and redeemed codes. `save` and
 * `load` write and read settings, progress and redeemed codes in one fixed field order. Map lists
 * are kept in record stores and refreshed from a property list fetched over HTTP.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import phone.Midlet;

public final class GameMain {

    public static String siteUrl = "http://wap.game.example";
    public static String updateUrl = "http://wap.game.example/update";
    public static String ratingsUrl = "http://ratings.studio.example:8080/ratings";
    /**
     * Base address for map list and map downloads; stage 40 of `advanceLoading` appends the
     * language code and a slash once, and `fetchRemoteList` and `downloadFile` append a file name
     * to the result.
     */
    private static String levelsUrl = "http://game.example/levels/";
    public static boolean initialized = false;
    public static boolean hasSavedGame = false;
    public static boolean firstLaunch = true;
    /**
     * Starts true and is cleared only by a subscription purchase in state 112; state 3 sets it
     * back to true when the clock has passed `subscriptionEnd` or has moved back before
     * `lastLaunchTime`.
     */
    public static boolean subscriptionExpired = true;
    /**
     * Absolute end time in milliseconds of the current subscription, or 0 when expired.
     */
    public static long subscriptionEnd = 0L;
    /**
     * Compared with the current time in state 3 to detect a clock set backwards; `save` and `load`
     * replace a zero value with the current time.
     */
    public static long lastLaunchTime = 0L;
    public static short credits = 0;
    /**
     * Credits added by each shop pack, indexed by `selectedPack`; stage 40 of `advanceLoading` may
     * replace each default with a descriptor value.
     */
    public static short[] coinPages = new short[]{
            300,
            200,
            100};
    /**
     * Codes already redeemed, filled in order up to `pageCount`; the array length of three caps
     * how many codes can ever be redeemed, and the shop's code item is only added while a slot is
     * free.
     */
    public static final String[] pages = new String[]{
            "",
            "",
            ""};
    public static short pageCount = 0;
    /**
     * Chooses where state 14 goes on dismissal after a code redemption: back to the shop when
     * true, otherwise to the recorded previous state.
     */
    public static boolean codeFromShop = false;
    /**
     * True for a pack purchase and false for a code redemption; the request thread in state 16
     * branches on it, and state 14 uses it to replay the interrupted action through
     * `loadLevelOne`.
     */
    public static boolean buyingCoins = true;
    public static byte selectedPack = 0;
    private static Menu scrollMenu = null;
    public static Menu shopMenu = null;
    /**
     * Shop menu index of the code entry item; stage 70 sets it to 3, and state 127 treats that
     * index as code entry instead of a pack.
     */
    public static short codeItemIndex = -1;
    public static Label notEnoughLabel = null;
    /**
     * Y position of `notEnoughLabel`, centred vertically by `showNotEnough`.
     */
    public static int shopOffset = 0;
    public static Label unlockLabel = null;
    /**
     * Y position of the extra-life price text drawn in state 113, centred vertically in stage 40.
     */
    public static int priceOffset = 0;
    /**
     * Screen to return to from the shop or the "not enough credits" screen; -1 with a null
     * `returnMenu` means none is pending, and states 118, 127 and `loadLevelOne` reset both after
     * use.
     */
    public static byte returnState = -1;
    public static Menu returnMenu = null;
    public static Image logo = null;
    public static int logoFrames = 0;
    /**
     * Time the current logo frame was loaded; state 2 shows each frame until 2500 ms after this.
     */
    public static long logoNextFrameAt = 0L;
    private static Game frontend = null;
    /**
     * Set by `setState` and by key handling; the menu screens draw only while it is true and clear
     * it afterwards, so a change that skips it stays off screen.
     */
    public static boolean dirty = true;
    public static Sound sound = null;
    public static String version = "?.?.?";
    private static Menu currentMenu = null;
    public static Menu previousMenu = null;
    public static byte state = 0;
    public static byte previousState;
    public static byte subState;
    /**
     * Percentage from 0 to 100 of the tileset loading for the level being entered, drawn as a bar
     * in states 60 and 120.
     */
    private static int progress;
    /**
     * Set only by upgrade item 1; while true, state 15 shows an extra left button, and select or
     * fire opens a web page.
     */
    public static boolean showCashPrompt = false;
    public static Label statusLabel = null;
    /**
     * Initial text of the code input, restored after each redemption attempt.
     */
    public static String codePrefix = "+";
    public static NameInput nameInput = null;
    /**
     * Layout of the code entry screen, computed by `showCodeInput` and by stage 70 of
     * `advanceLoading` for `inputX`.
     */
    private static int promptY = 0;
    private static int inputY = 0;
    private static int inputX = 0;
    public static short bottomBarY;
    public static Label labelLeft = null;
    public static Label labelRight = null;
    /**
     * Horizontal margin for framed text; stage 40 replaces the default with twice the character
     * width.
     */
    public static short marginX = 10;
    public static int midY;
    public static Menu languageMenu = null;
    public static Menu mainMenu = null;
    private static Menu confirmMenu = null;
    private static Menu optionsMenu = null;
    private static Menu helpMenu = null;
    public static Menu upgradeMenu = null;
    public static Menu subscriptionMenu = null;
    public static Menu netModeMenu = null;
    public static Menu playMenu = null;
    public static Menu mapMenu = null;
    public static Menu installMenu = null;
    /**
     * Text table loaded from the language file; every screen picks its labels by fixed index into
     * it, so the order of the file must match the indices used here.
     */
    public static Label[] textSprites = null;
    /**
     * Four numeric fields for a network match, checked in state 59 against maximum lengths of 2,
     * 3, 1 and 1: time limit in minutes, score target, player count and bot count.
     */
    private static NameInput[] settingFields = null;
    /**
     * Index of the field that receives keys in state 59; field 0 is skipped while
     * `subscriptionExpired` is true.
     */
    private static int focusedFieldIndex = 0;
    /**
     * Match settings kept between runs through `save` and `load` and used to prefill
     * `settingFields`.
     */
    public static short minutes1 = 1;
    private static short scoreLimit = 10;
    private static short botSetting = 0;
    private static short playerSetting = 7;
    public static Label leftKeyHint = null;
    public static Label rightKeyHint = null;
    private static Image splash = null;
    public static Levels levels = null;
    public static boolean statusShown = false;
    public static boolean submitPending = false;
    /**
     * Map entries already stored on the device and entries offered by the server; the map menu
     * lists the built-in files first, then these two lists in that order.
     */
    private static Vector installedMaps = new Vector();
    private static Vector remoteMaps = new Vector();
    public static Sprite backgroundSprite = null;
    public static Sprite bottomBarSprite = null;
    public static Sprite menuSprite = null;
    public static Image menuBuffer = null;
    /**
     * Selected map menu index; values below `Game.netFiles.length` are built-in maps, the next
     * `installedMaps.size()` values are installed maps, and the rest are remote maps.
     */
    private static int selectedWorldIndex;
    /**
     * Set by `classifyDownload`; at most one of the two is true, and neither means the map cannot
     * be used with this version.
     */
    private static boolean downloadable = false;
    private static boolean playable = false;
    /**
     * Current loading stage of `advanceLoading` (0, 40, 60, 70, then 100 when finished); the same
     * value serves as the loading percentage.
     */
    public static int tick = 0;
    /**
     * Time of the last menu move while up or down is held; `update` reset it to 0 when neither is
     * held, so a new press moves at once.
     */
    private static long lastRepeat;
    public static byte buttonMargin = 2;

    /**
     * Reads the version from the application descriptor, falling back to "?.?.?", then creates the
     * sound player and enters state 1, whose first render clears the screen and moves on to the
     * logo sequence in state 2; `initialized` is set only after this is done.
     */
    public static void initialize() {
        String appVersion;
        if ((appVersion = ((MIDlet) Midlet.midlet).getAppProperty("MIDlet-Version")) != null && appVersion != "") {
            version = appVersion;
        } else {
            version = "?.?.?";
        }

        sound = new Sound();
        setState((byte) 1, null);
        initialized = true;
    }

    /**
     * Runs one loading stage per call and returns the percentage drawn by state 7 of `render`,
     * which calls it once per frame. Stage 0 loads the sprite images and reports their share of
     * the first 40 percent; for example, 10 of 50 names loaded gives 10 * 40 / 50 = 8. Stage 40
     * loads the texts and builds the price labels, stage 60 prepares levels and game flow, and
     * stage 70 builds every menu and the shared sprites. `tick` becomes 100 at the end, which
     * update states 6 and 7 wait for.
     */
    private static int advanceLoading() {
        switch (tick) {
            case 0: {
                ImageLoader.loadedCount = 0;
                // `loadedCount` is reset so the progress count starts again; when the whole list
                // is already loaded, the stage is finished on this call and jumps straight to 40.
                if (ImageLoader.loadProgress(SpriteData.spriteNames, false) == 100) {
                    tick = 40;
                    return 40;
                }

                return ImageLoader.loadedCount * 40 / SpriteData.spriteNames.length;
            }
            case 40: {
                // All later horizontal margins depend on the character width, so this can only run
                // after the sprites are loaded.
                marginX = (short) (Label.charWidth << 1);
                // Pack prices from the descriptor are stored xor-ed
                String property;
                short price;
                // `parseShort` throws on text that is not a number, and nothing in this method
                // catches it; a result of 1000 or more keeps the built-in default.
                if ((property = ((MIDlet) Midlet.midlet).getAppProperty("Provider-Class")) != null
                        && (price = (short) (Short.parseShort(property) ^ 23199)) < 1000) {
                    coinPages[0] = price;
                }

                String property2;
                short price2;
                if ((property2 = ((MIDlet) Midlet.midlet).getAppProperty("Provider-Class2")) != null
                        && (price2 = (short) (Short.parseShort(property2) ^ 23199)) < 1000) {
                    coinPages[1] = price2;
                }

                String property3;
                short price3;
                if ((property3 = ((MIDlet) Midlet.midlet).getAppProperty("Provider-Class3")) != null
                        && (price3 = (short) (Short.parseShort(property3) ^ 23199)) < 1000) {
                    coinPages[2] = price3;
                }

                // If the language text file cannot be read, the language index is cleared to -1 so
                // the language can be chosen again.
                if (!loadSpriteSheet("texts_" + Config.languageCode() + ".bin")) {
                    ImageLoader.logError("No lang: " + Config.languageCode());
                    Config.languageIndex = -1;
                } else {
                    // Label 37 gets the version number; it is the body text opened by upgrade menu
                    // item 3 through `showItem`.
                    textSprites[37].append(new Label(version + " ^"));
                    textSprites[37].append(textSprites[38]);
                    levelsUrl = levelsUrl + Config.languageCode() + "/";
                }

                if (Config.showMarkers) {
                    leftKeyHint = new Label("*:");
                    rightKeyHint = new Label("#:");
                }

                // Each entry in `levelCounts` gets its formatted price appended to the matching
                // icon label, after a space and label 44.
                for (int i = 0; i < SpriteData.levelCounts.length; ++i) {
                    textSprites[Game.iconBase + i].append(new Label(" "));
                    textSprites[Game.iconBase + i].append(textSprites[44]);
                    textSprites[Game.iconBase + i].append(new Label(" "
                            + formatPrice((int) SpriteData.levelCounts[i])));
                }

                // Box for the level descriptions shown in state 120: screen width minus four
                // characters, and screen height minus the title lines, the gap and a fixed 24
                // pixels for the unit sprite drawn above the text.
                int width = Config.screenWidth - (Label.charWidth << 2);
                int height = Config.screenHeight - Label.gap - Label.lineHeight - 24 - (Label.lineHeight << 1);

                for (int i = 0; i < Game.levelFiles.length; ++i) {
                    textSprites[256 + i].layout(width, height);
                }

                // Text for the full-game unlock screen (state 111), ending with the fixed price of
                // 271 credits that state 111 charges.
                unlockLabel = new Label("");
                unlockLabel.append(textSprites[45]);
                unlockLabel.append(new Label(" ^"));
                unlockLabel.append(textSprites[44]);
                unlockLabel.append(new Label(" "
                        + formatPrice(271)));
                unlockLabel.layout(Config.screenWidth - marginX * 2, Config.screenHeight - 20 - (Label.lineHeight << 1));
                textSprites[208].append(new Label(" ^"));
                textSprites[208].append(textSprites[44]);
                textSprites[208].append(new Label(
                        " " + formatPrice((int) SpriteData.levelCounts[2])));

                // `layout` returns a line count; multiplying by the line height gives the block
                // height, and the subtraction binds before the shift, so the text is centred. For
                // example, 3 lines of 12 pixels on a 208 pixel screen give (208 - 36) >> 1 = 86.
                priceOffset = textSprites[208].layout(Config.screenWidth - (Label.charWidth << 2), 0);
                priceOffset *= Label.lineHeight;
                priceOffset = Config.screenHeight - priceOffset >> 1;
                tick = 60;
                break;
            }
            // Needs the texts from stage 40, because the levels and overlay built here may refer
            // to them.
            case 60:
                Overlay.prepare();
                Levels.loadLevels();
                levels = new Levels();
                GameFlow.initialize();
                tick = 70;
                break;
            case 70: {
                midY = Config.screenHeight >> 1;
                // Item indices here must match the `switch` in update state 8; item 0 shows the
                // unlock text while the game is still on its first launch, and the continue text
                // otherwise.
                mainMenu = new Menu(new Label[]{firstLaunch ? textSprites[207] : textSprites[0], textSprites[1], textSprites[201],
                        textSprites[2], textSprites[3], textSprites[4], textSprites[5], textSprites[6]});

                mainMenu.place(-1, -2);
                // Without a saved game, "continue" is disabled and focus moves to the next item so
                // select cannot land on it.
                if (!hasSavedGame) {
                    mainMenu.setItemEnabled(0, false);
                    mainMenu.setFocus(1);
                }

                confirmMenu = new Menu(new Label[]{textSprites[9],
                        textSprites[10]});

                confirmMenu.place(-1, -2);
                netModeMenu = new Menu(new Label[]{textSprites[112], textSprites[113], textSprites[116]});
                netModeMenu.setTitle(textSprites[114]);
                netModeMenu.place(-1, -2);
                netModeMenu.setFocus(Game.elapsedSeconds);
                playMenu = new Menu(new Label[]{textSprites[165], textSprites[166]});
                playMenu.setTitle(textSprites[164]);
                playMenu.place(-1, -2);
                playMenu.setFocus(0);
                installMenu = new Menu(new Label[]{textSprites[121], textSprites[122]});
                installMenu.setTitle(textSprites[164]);
                installMenu.place(-1, -2);
                installMenu.setFocus(0);
                settingFields = new NameInput[4];
                // The time limit field is locked without a subscription, so its value is forced
                // back to 1 minute.
                if (subscriptionExpired) {
                    minutes1 = 1;
                }

                // The third argument of each field equals the maximum length that state 59
                // accepts; index 3 (bots) is built before index 2 (players), but each keeps its
                // own index.
                settingFields[0] = new NameInput("" + minutes1, Label.lineHeight * 2, 2, true);
                settingFields[1] = new NameInput("" + scoreLimit, Label.lineHeight * 2, 3, true);
                settingFields[3] = new NameInput("" + botSetting, Label.lineHeight * 2, 1, true);
                settingFields[2] = new NameInput("" + playerSetting, Label.lineHeight * 2, 1, true);
                optionsMenu = new Menu(new Label[]{textSprites[18], textSprites[19],
                        textSprites[23], textSprites[118],
                        textSprites[25]});

                optionsMenu.place(-1, -2);
                // For every on/off option, value index 0 is "on" (label 20) and 1 is "off" (label
                // 21), which state 18 relies on when it tests `getOptionIndex(n) == 0`.
                optionsMenu.setOptionValues(0, new Label[]{
                        textSprites[20], textSprites[21]});
                optionsMenu.setOptionIndex(0, Config.soundOn ? 0 : 1);
                optionsMenu.setOptionValues(1, new Label[]{
                        textSprites[20], textSprites[21]});
                optionsMenu.setOptionIndex(1, Config.musicOn ? 0 : 1);
                optionsMenu.setOptionValues(2, new Label[]{
                        textSprites[20], textSprites[21]});
                optionsMenu.setOptionIndex(2, Config.vibrationOn ? 0 : 1);
                optionsMenu.setOptionValues(3, new Label[]{
                        textSprites[20], textSprites[21]});
                optionsMenu.setOptionIndex(3, Config.hintsOn ? 0 : 1);
                Label[] languageLabels = new Label[Config.languages.length];

                for (int i = 0; i < Config.languages.length; ++i) {
                    languageLabels[i] = new Label(Config.languages[i]);
                }

                optionsMenu.setOptionValues(4, languageLabels);
                optionsMenu.setOptionIndex(4, Config.languageIndex);
                upgradeMenu = new Menu(new Label[]{textSprites[14],
                        textSprites[15], textSprites[16], textSprites[17]});
                upgradeMenu.place(-1, -2);
                helpMenu = new Menu(new Label[]{textSprites[299],
                        textSprites[301], textSprites[303],
                        textSprites[305], textSprites[307],
                        textSprites[309]});

                helpMenu.place(-1, -2);

                subscriptionMenu = new Menu(new Label[]{textSprites[41],
                        textSprites[42], textSprites[43]});
                subscriptionMenu.setTitle(textSprites[40]);
                subscriptionMenu.place(-1, -2);
                // On screens up to 130 pixels high the subscription menu is moved by half a gap so
                // the price line below it still fits.
                if (Config.screenHeight <= 130) {
                    subscriptionMenu.offsetY = (short) (Label.gap >> 1);
                }

                // The code entry item is added only while a redemption slot is free;
                // `codeItemIndex` stays 3 either way, so no pack can sit at that index.
                if (pageCount < pages.length) {
                    shopMenu = new Menu(new Label[]{new Label(Levels.names[0]), new Label(Levels.names[1]), new Label(Levels.names[2]), textSprites[209]});
                } else {
                    shopMenu = new Menu(new Label[]{new Label(Levels.names[0]), new Label(Levels.names[1]), new Label(Levels.names[2])});
                }

                shopMenu.setTitle(textSprites[203]);
                shopMenu.place(-1, -2);
                shopMenu.offsetY += Label.gap;
                codeItemIndex = 3;
                // Items whose name is "0" are disabled
                for (int i = 0; i < Levels.names.length; i++) {
                    if (Levels.names[i].length() == 1 && Levels.names[i].charAt(0) == '0') {
                        shopMenu.setItemEnabled(i, false);
                    }
                }

                // One menu image holds all the chrome; frame 0 is the background tile, frame 1 the
                // bottom bar and frame 2 the arrow, each taken through its own `Sprite`.
                menuBuffer = ImageLoader.loadImage("gui_menu", false);
                menuSprite = new Sprite(menuBuffer, Layout.frames, Layout.regionSizes);
                backgroundSprite = new Sprite(menuBuffer, Layout.frames, Layout.regionSizes);
                backgroundSprite.setFrame(0);
                bottomBarSprite = new Sprite(menuBuffer, Layout.frames, Layout.regionSizes);
                bottomBarSprite.setFrame(1);
                Game.arrowSprite = new Sprite(menuBuffer, Layout.frames, Layout.regionSizes);
                Game.arrowSprite.setFrame(2);
                Game.barX = Game.arrowSprite.regions[2][2];
                Game.barH = Game.arrowSprite.regions[2][3];
                if (Config.screenHeight < 128) {
                    Game.iconOffsetY = 3;
                }

                if (Config.screenWidth <= 132) {
                    Game.lineOffset = 1;
                }

                Game.labelX = Game.barX + Label.lineHeight + Label.gap;
                // Puts the game's label row about the vertical middle, below the icon bar: (screen
                // height - 18 + twice the bar height - gap) halved, minus the icon offset used on
                // short screens.
                Game.labelY = (Config.screenHeight - 18 + (Game.barH << 1) - Label.gap >> 1) - Game.iconOffsetY;
                Game.labelW = Config.screenWidth - (Label.lineHeight + Game.barX + Label.gap << 1);
                Game.labelY2 = Game.labelY + Game.barH + Label.lineHeight - Game.iconOffsetY;
                int inputWidth;
                // The code input is 11 line heights wide unless that reaches the screen width;
                // then it is the screen width minus two line heights. For example, with 12-pixel
                // lines, 132 pixels on a 128-pixel screen becomes 128 - 24 = 104.
                if ((inputWidth = Label.lineHeight * 11) >= Config.screenWidth) {
                    inputWidth = Config.screenWidth - (Label.lineHeight << 1);
                }

                nameInput = new NameInput(codePrefix, inputWidth, -1, true);

                inputX = Config.screenWidth - inputWidth >> 1;
                Game.init();
                // Loading is now complete; later calls return 100 through the `default` branch
                // without doing work.
                tick = 100;
                break;
            }
            default:
                break;
        }

        return tick;
    }

    /**
     * Clears the saved-game flag and game progress (solved levels, score, stats) and disables
     * "continue" in the main menu; it needs `mainMenu`, so it can only run after stage 70.
     */
    public static void disableContinue() {
        hasSavedGame = false;
        mainMenu.setItemEnabled(0, false);
        mainMenu.setFocus(1);
        Game.menuMode = 4;
        Game.solvedCount = 0;
        Game.score = 0;
        Game.resetStats();
    }

    /**
     * Starts a new single-player game: it first resets progress through `disableContinue`, then
     * starts the first level, and only after that turns "continue" back on and sets the bonus to
     * 1.
     */
    private static void enableContinue() {
        disableContinue();
        beginLevel();
        hasSavedGame = true;
        mainMenu.setItemEnabled(0, true);
        mainMenu.setFocus(0);
        Game.bonus = 1;
    }

    /**
     * Menu modes 3, 8 and 9 resume a level already in play: music is stopped, the game screen
     * (state 12) is shown and the level restarts. In any other mode, a single-player game with
     * negative lives goes to the extra-life offer (state 113). Otherwise a one-player, no-bot game
     * is set up and the level file for `solvedCount` goes into state 120, whose sub-state 0 loads
     * it.
     */
    public static void beginLevel() {
        if (Game.menuMode != 3 && Game.menuMode != 8 && Game.menuMode != 9) {
            if (!Game.networked && Game.lives < 0) {
                setState((byte) 113, null);
                return;
            }

            Game.networked = false;
            Game.playerCount = 1;
            Game.botCount = 0;
            GameFlow.localTeam = 0;
            Game.pendingText = Game.levelFiles[Game.solvedCount];
            progress = 0;
            subState = 0;
            setState((byte) 120, null);
        } else {
            if (Config.musicOn) {
                sound.stop();
            }

            setState((byte) 12, null);
            Game.restartLevel();
        }
    }

    /**
     * Once in the error screen (state 13) no further change goes through here. Callers that assign
     * `state` directly skip the recording of `previousState` and `previousMenu` and the `dirty`
     * flag.
     */
    public static void setState(byte next, Menu nextMenu) {
        if (state == 13) {
            return;
        }
        previousState = state;
        state = next;
        previousMenu = currentMenu;
        currentMenu = nextMenu;
        dirty = true;
    }

    /**
     * Called once per frame. The overlay (17) and network flow (114) states pass control to their
     * own update. For other states with an active menu, up and down move the menu focus and end
     * the frame, and select is copied to `selected` and cleared, so menu cases test `selected`
     * while states without a menu read `Keys.selectPressed` directly.
     */
    public static void update() {
        if (state == 17) {
            Overlay.update();
            return;
        }
        if (state == 114) {
            GameFlow.update();
            return;
        }

        boolean selected = false;
        if (currentMenu != null) {
            if (currentMenu.isDirty()) {
                dirty = true;
            }

            if (!(selected = Keys.selectPressed)) {
                if (Keys.downPressed) {
                    // Holding a direction moves the focus at most once every 300 ms.
                    if (Midlet.currentTime - lastRepeat > 300L) {
                        lastRepeat = Midlet.currentTime;
                        currentMenu.moveDown();
                        dirty = true;
                    }

                    return;
                }

                if (Keys.upPressed) {
                    if (Midlet.currentTime - lastRepeat > 300L) {
                        lastRepeat = Midlet.currentTime;
                        currentMenu.moveUp();
                        dirty = true;
                    }

                    return;
                }
            } else {
                dirty = true;
                Keys.selectPressed = false;
            }

            lastRepeat = 0L;
        }

        switch (state) {
            case 2:
                if (Keys.backPressed) {
                    Keys.backPressed = false;
                    Midlet.exit();
                    return;
                }

                if (Keys.selectPressed) {
                    Keys.selectPressed = false;
                    setState((byte) 3, null);
                    return;
                }
                break;
            case 3:
                // The game front end is created here, before the saved data is loaded, and is
                // rendered later in state 12.
                frontend = new Game();
                Overlay.load();
                // A clock earlier than the last launch, or past the end date, expires the
                // subscription; the launch time is then refreshed and saved.
                if (!subscriptionExpired) {
                    long now = System.currentTimeMillis();
                    if (lastLaunchTime > now) {
                        subscriptionExpired = true;
                        subscriptionEnd = 0L;
                    } else if (subscriptionEnd < now) {
                        subscriptionExpired = true;
                        subscriptionEnd = 0L;
                    }

                    lastLaunchTime = System.currentTimeMillis();
                }

                Overlay.save(false);
                // When no language has been chosen and several exist, only the base fonts are
                // loaded and the language menu is shown; with a single language it is chosen
                // automatically.
                if (Config.languageIndex == -1 && Config.languages.length > 1) {
                    Label.loadFonts(new String[]{
                            "en.fnt", "num.fnt"}, 3);
                    Label[] languageLabels = new Label[Config.languages.length];

                    for (int i = 0; i < languageLabels.length; ++i) {
                        languageLabels[i] = new Label(Config.languages[i]);
                    }

                    languageMenu = new Menu(languageLabels);
                    languageMenu.place(-1, -2);
                    setState((byte) 4, languageMenu);
                } else {
                    if (Config.languages.length == 1) {
                        Config.languageIndex = 0;
                    }

                    Label.loadFonts(new String[]{
                            "en.fnt", "num.fnt", Config.languageCode() + ".fnt"}, 3);
                    setState((byte) 6, null);
                }

                // Clears the select flag so the key that left the logo screen does not also act on
                // the next screen.
                Keys.selectPressed = false;
                return;
            case 4:
                if (selected) {
                    Config.languageIndex = (byte) languageMenu.selectedIndex;
                    Overlay.save(false);
                    // A missing font for the chosen language resets the choice to -1, so state 3
                    // asks again on the next launch.
                    if (!Label.loadFont(Config.languageCode() + ".fnt")) {
                        ImageLoader.logError("Font " + Config.languageCode() + ".fnt not inited!");
                        Config.languageIndex = -1;
                    }

                    setState((byte) 6, null);
                    return;
                }
                break;
            // Sound prompt: back turns sound and music off, select turns both on and starts sound
            // 0; in both cases the options menu is updated to match before the main menu opens.
            case 5:
                if (Keys.backPressed) {
                    Keys.backPressed = false;
                    Config.soundOn = false;
                    Config.musicOn = false;
                    optionsMenu.setOptionIndex(0, Config.soundOn ? 0 : 1);
                    optionsMenu.setOptionIndex(1, Config.musicOn ? 0 : 1);
                    setState((byte) 8, mainMenu);
                    return;
                }
                if (Keys.selectPressed) {
                    Keys.selectPressed = false;
                    Config.soundOn = true;
                    Config.musicOn = true;
                    optionsMenu.setOptionIndex(0, Config.soundOn ? 0 : 1);
                    optionsMenu.setOptionIndex(1, Config.musicOn ? 0 : 1);
                    sound.configure(SpriteData.soundNames, Config.effectsVolume, Config.musicVolume, Config.jingleVolume, Config.explosionVolume);
                    sound.play(0, -1);
                    setState((byte) 8, mainMenu);
                    return;
                }
                break;
            case 6:
            case 7:
                // Splash and loading: after loading ends (`tick` is 100), any key leads to the
                // sound prompt; before that, only back does anything, and it quits.
                if (tick == 100) {
                    if (Keys.anyPressed) {
                        Keys.reset();
                        setState((byte) 5, null);
                        return;
                    }
                    break;
                }
                if (Keys.backPressed) {
                    Keys.backPressed = false;
                    Midlet.exit();
                    return;
                }
                break;
            case 8:
                if (selected) {
                    Keys.reset();

                    switch (mainMenu.selectedIndex) {
                        case 0:
                            // On a first launch, item 0 is the full-game unlock, so it opens the
                            // purchase screen instead of continuing.
                            if (firstLaunch) {
                                setState((byte) 111, null);
                                return;
                            }
                            Game.networked = false;
                            beginLevel();
                            return;
                        case 1:
                            setState((byte) 117, playMenu);
                            return;
                        case 2:
                            // The shop remembers the main menu as its return point, so back and
                            // `loadLevelOne` can come back here.
                            returnState = state;
                            returnMenu = currentMenu;
                            setState((byte) 127, shopMenu);
                            return;
                        case 3:
                            setState((byte) 17, null);
                            return;
                        case 4:
                            setState((byte) 18, optionsMenu);
                            return;
                        case 5:
                            setState((byte) 10, helpMenu);
                            return;
                        case 6:
                            setState((byte) 109, upgradeMenu);
                            return;
                        // The last item (and back) opens the quit confirmation, whose title is set
                        // before `place` so its size is included in the placement.
                        default:
                            setState((byte) 9, confirmMenu);
                            confirmMenu.setTitle(textSprites[11]);
                            confirmMenu.place(-1, -2);
                            return;
                    }
                }
                if (Keys.backPressed) {
                    Keys.backPressed = false;
                    setState((byte) 9, confirmMenu);
                    confirmMenu.setTitle(textSprites[11]);
                    confirmMenu.place(-1, -2);
                    return;
                }
                break;
            case 9:
                if (selected) {
                    if (confirmMenu.selectedIndex == 0) {
                        Midlet.exit();
                        return;
                    }
                    setState((byte) 8, mainMenu);
                    return;
                }
                if (Keys.backPressed) {
                    Keys.backPressed = false;
                    setState((byte) 8, mainMenu);
                    return;
                }
                break;
            case 10:
                if (selected) {
                    Keys.reset();
                    // Help entries follow a fixed pattern: item k shows title label 299 + 2k and
                    // body label 300 + 2k.
                    switch (helpMenu.selectedIndex) {
                        case 0:
                            showItem(textSprites[299], textSprites[300]);
                            return;
                        case 1:
                            showItem(textSprites[301], textSprites[302]);
                            return;
                        case 2:
                            showItem(textSprites[303], textSprites[304]);
                            return;
                        case 3:
                            showItem(textSprites[305], textSprites[306]);
                            return;
                        case 4:
                            showItem(textSprites[307], textSprites[308]);
                            return;
                        case 5:
                            showItem(textSprites[309], textSprites[310]);
                            return;
                        default:
                            ImageLoader.logError("Unknown subhelp");
                            return;
                    }
                }
                if (Keys.backPressed) {
                    Keys.backPressed = false;
                    setState((byte) 8, mainMenu);
                    helpMenu.setFocus(0);
                    return;
                }
                break;
            case 12:
                // Runtime errors from one game frame are printed and ignored, so the game loop
                // keeps running.
                try {
                    frontend.update();
                    return;
                } catch (RuntimeException exception) {
                    exception.printStackTrace();
                    return;
                }
            case 13:
                // Key code 48 matches the "[0] - exit" line drawn by state 13 of `render`.
                if (Keys.lastKey == 48) {
                    Midlet.exit();
                    return;
                }
                break;
            // Status message after a purchase or redemption; any key dismisses it. After a pack
            // purchase `loadLevelOne` replays the interrupted action. In menu mode 8 the game
            // screen is restored by direct assignment, which leaves `previousState` unchanged. A
            // code entered from the shop returns to the shop; anything else returns to the
            // recorded previous screen.
            case 14:
                if (Keys.anyPressed) {
                    Keys.reset();
                    if (buyingCoins) {
                        buyingCoins = false;
                        loadLevelOne();
                        return;
                    }
                    if (Game.menuMode == 8) {
                        state = 12;
                        return;
                    }
                    if (codeFromShop) {
                        setState((byte) 127, shopMenu);
                        return;
                    }
                    setState(previousState, previousMenu);
                    return;
                }
                break;
            // Text viewer opened by `showItem`: up and down scroll the body and back closes it.
            // When the cash prompt is active, select or fire first restores the previous screen
            // and then opens a web page; the app quits only if the page could be opened.
            case 15:
                if (Keys.upPressed) {
                    dirty = true;
                    labelRight.setPosition(false);
                    return;
                }
                if (Keys.downPressed) {
                    dirty = true;
                    labelRight.setPosition(true);
                    return;
                }
                if (Keys.backPressed) {
                    showCashPrompt = false;
                    Keys.backPressed = false;
                    setState(previousState, previousMenu);
                    return;
                }
                if (showCashPrompt && (Keys.selectPressed || Keys.firePressed)) {
                    showCashPrompt = false;
                    Keys.firePressed = false;
                    Keys.selectPressed = false;
                    setState(previousState, previousMenu);
                    if (Midlet.openUrl("http://wap.portal.example/bonuses/")) {
                        Midlet.exit();
                        return;
                    }
                    dirty = true;
                    return;
                }
                break;
            case 16:
                // The network request starts only after `render` has drawn the wait message (which
                // sets `statusShown`), and `submitPending` makes it start once. The work runs on
                // its own thread so the frame loop keeps running, and the thread switches to state
                // 14 by direct assignment when it finishes.
                if (submitPending && statusShown) {
                    submitPending = false;
                    Runnable request = new Runnable() {
                        public final void run() {
                            // For a code redemption, state 14 returns to the upgrade menu
                            // afterwards; for a pack purchase it keeps the screen recorded when
                            // the request began.
                            if (!GameMain.buyingCoins) {
                                GameMain.previousState = 109;
                            }

                            GameMain.previousMenu = GameMain.upgradeMenu;
                            if (Levels.checkNetwork()) {
                                if (GameMain.buyingCoins) {
                                    // A pack adds its credit amount from `coinPages` and
                                    // increments the overlay counter before saving.
                                    GameMain.credits += GameMain.coinPages[GameMain.selectedPack];
                                    Overlay.count++;
                                    Overlay.save(false);
                                    GameMain.statusLabel = GameMain.textSprites[204];
                                } else {
                                    if (GameMain.pageCount < GameMain.pages.length) {
                                        boolean used = false;
                                        // The loop stops at the first earlier code equal to the
                                        // input. For example, with stored codes "+A" and "+B" and
                                        // input "+B", `used` is false at i = 0 and true at i = 1.
                                        // A new code fills the next slot and is worth 10 credits;
                                        // a repeat or full table shows label 29.
                                        for (int i = 0; i < GameMain.pageCount
                                                && !(used = GameMain.pages[i].equals(GameMain.nameInput.text)); i++) {}
                                        if (!used) {
                                            GameMain.pages[GameMain.pageCount] = GameMain.nameInput.text;
                                            GameMain.pageCount++;
                                            GameMain.credits += 10;
                                            Overlay.save(false);
                                            GameMain.statusLabel = GameMain.textSprites[204];
                                        } else {
                                            GameMain.statusLabel = GameMain.textSprites[29];
                                        }
                                    } else {
                                        GameMain.statusLabel = GameMain.textSprites[29];
                                    }

                                    GameMain.nameInput.setText(GameMain.codePrefix);
                                }
                            } else {
                                // When the network check fails, label 28 is shown and no credits
                                // change.
                                GameMain.statusLabel = GameMain.textSprites[28];
                            }

                            Keys.reset();
                            GameMain.state = 14;
                        }
                    };
                    Thread thread;
                    (thread = new Thread(request)).start();
                    return;
                }
                break;
            case 18:
                if (selected) {
                    switch (optionsMenu.selectedIndex) {
                        case 0:
                            // Sound and music are set up on demand the first time one of them is
                            // switched on; a short sound plays as a preview of the effects
                            // setting.
                            Config.soundOn = optionsMenu.getOptionIndex(0) == 0;
                            if (Config.soundOn) {
                                if (!Sound.active) {
                                    sound.configure(SpriteData.soundNames, Config.effectsVolume, Config.musicVolume, Config.jingleVolume, Config.explosionVolume);
                                }

                                if (!Sound.isLoaded()) {
                                    sound.play(5, 1);
                                    return;
                                }
                            }
                            break;
                        case 1:
                            Config.musicOn = optionsMenu.getOptionIndex(1) == 0;
                            if (Config.musicOn) {
                                if (!Sound.active) {
                                    sound.configure(SpriteData.soundNames, Config.effectsVolume, Config.musicVolume, Config.jingleVolume, Config.explosionVolume);
                                }

                                // Turning music on stops what is playing before starting sound 0;
                                // turning it off just stops playback.
                                if (Config.soundOn) {
                                    sound.stop();
                                }

                                sound.play(0, -1);
                                return;
                            }

                            if (sound != null) {
                                sound.stop();
                                return;
                            }
                            break;
                        case 2:
                            Config.vibrationOn = optionsMenu.getOptionIndex(2) == 0;
                            if (Config.vibrationOn) {
                                // Turning vibration on gives a 500 ms vibration as feedback.
                                Midlet.vibrate(500);
                                return;
                            }
                            break;
                        case 3:
                            Config.hintsOn = optionsMenu.getOptionIndex(3) == 0;
                            return;
                        case 4:
                            // Only the stored index changes here; nothing here reloads fonts or
                            // texts.
                            Config.languageIndex = optionsMenu.getOptionIndex(4);
                            return;
                        default:
                            setState((byte) 8, mainMenu);
                            return;
                    }
                    break;
                }
                if (Keys.backPressed) {
                    Keys.backPressed = false;
                    setState((byte) 8, mainMenu);
                    // Leaving the options screen resets focus and saves every option chosen.
                    optionsMenu.setFocus(0);
                    Overlay.save(false);
                    return;
                }
                break;
            case 19:
                if (selected) {
                    // Confirming a new game over an existing save (item 0) erases progress through
                    // `enableContinue`; declining returns to the unlock screen on a first launch,
                    // or to the main menu otherwise.
                    if (confirmMenu.selectedIndex == 0) {
                        enableContinue();
                        return;
                    }
                    if (firstLaunch) {
                        setState((byte) 111, null);
                        return;
                    }
                    setState((byte) 8, mainMenu);
                    return;
                }
                if (Keys.backPressed) {
                    Keys.backPressed = false;
                    setState((byte) 8, mainMenu);
                    return;
                }
                break;
            // State 56 only sets the loading text and then runs as state 50, which refreshes the
            // map list: a non-zero result from `fetchRemoteList` means it has already switched to
            // the error screen. On success the installed list is rewritten, duplicates are removed
            // from the remote list, the remote list is stored under "listINET" (a separate store
            // from the raw "listInet" download), the menu is rebuilt, and control falls into state
            // 51 in the same frame.
            case 56:
                statusLabel = textSprites[107];
            case 50:
                if (fetchRemoteList() != 0) {
                    break;
                }

                writeMapList("listRMS", installedMaps);
                removeInstalledDuplicates();
                writeMapList("listINET", remoteMaps);
                rebuildMapList();
                setState((byte) 51, mapMenu);
            case 51:
                if (selected) {
                    Keys.reset();
                    Keys.selectPressed = false;
                    selectedWorldIndex = mapMenu.selectedIndex;

                    // Map menu item 0 is the refresh entry (state 56). Other indices select a
                    // built-in, installed or remote map by range. For example, with 3 built-in and
                    // 2 installed maps, index 2 is built-in label 180, index 4 is installed entry
                    // 1, and index 6 is remote entry 1; only remote maps get the 20-credit price
                    // appended.
                    if (selectedWorldIndex > 0) {
                        if (selectedWorldIndex >= installedMaps.size() + Game.netFiles.length) {
                            labelRight = new Label(
                                    ((MapEntry) remoteMaps.elementAt(selectedWorldIndex - installedMaps.size()
                                            - Game.netFiles.length)).description);

                            labelRight.append(new Label(
                                    " ^"));
                            labelRight.append(textSprites[44]);
                            labelRight.append(new Label(" "
                                    + formatPrice(20)));
                        } else if (selectedWorldIndex >= Game.netFiles.length) {
                            labelRight = new Label(((MapEntry) installedMaps.elementAt(selectedWorldIndex - Game.netFiles.length)).description);
                        } else {
                            labelRight = textSprites[178 + selectedWorldIndex];
                        }

                        labelRight.layout(Config.screenWidth - marginX * 2, Config.screenHeight - 20);
                        classifyDownload();
                        setState((byte) 53, null);
                        dirty = true;
                        return;
                    }

                    setState((byte) 56, null);
                    return;
                }
                if (Keys.backPressed) {
                    Keys.backPressed = false;
                    // Back from the map list resets the network session before returning to the
                    // play menu.
                    GameFlow.resetGame();
                    setState((byte) 117, playMenu);
                    return;
                }
                break;
            case 53:
                if (Keys.upPressed) {
                    dirty = true;
                    labelRight.setPosition(false);
                    return;
                }
                if (Keys.downPressed) {
                    dirty = true;
                    labelRight.setPosition(true);
                    return;
                }
                // Map details: select without fire returns to the list; back or fire acts on the
                // map. A downloadable map needs 20 credits and goes to the download state, a
                // playable installed or built-in map starts the network flow with its file, and
                // any other map opens the update page.
                if (Keys.selectPressed && !Keys.firePressed) {
                    Keys.reset();
                    Keys.selectPressed = false;
                    showCashPrompt = false;
                    setState((byte) 51, mapMenu);
                    return;
                }
                if (!Keys.backPressed && !Keys.firePressed) {
                    break;
                }

                Keys.reset();
                Keys.firePressed = false;
                Keys.backPressed = false;
                if (downloadable) {
                    // With too few credits, `showNotEnough` records state 53 as the return point;
                    // `loadLevelOne` later presses back there to retry this action.
                    if (credits - 20 < 0) {
                        showNotEnough((short) 20);
                        return;
                    }

                    statusLabel = textSprites[107];
                    setState((byte) 57, null);
                    return;
                }

                if (playable && selectedWorldIndex >= Game.netFiles.length) {
                    Game.pendingText = ((MapEntry) installedMaps.elementAt(selectedWorldIndex - Game.netFiles.length)).fileName;
                    setState((byte) 114, null);
                    return;
                }
                if (selectedWorldIndex != 0 && playable) {
                    Game.pendingText = Game.netFiles[selectedWorldIndex];
                    setState((byte) 114, null);
                    return;
                }
                if (Midlet.openUrl(updateUrl)) {
                    Midlet.exit();
                    return;
                }
                dirty = true;
                return;
            case 54:
                if (selected) {
                    Keys.reset();
                    // Item 0 starts built-in map 0 in the game screen; item 1 empties the remote
                    // list and shows the map list rebuilt from the stores.
                    switch (installMenu.selectedIndex) {
                        case 0:
                            setState((byte) 12, null);
                            Game.pendingText = Game.netFiles[0];
                            break;
                        case 1:
                            remoteMaps = new Vector();
                            rebuildMapList();
                            setState((byte) 51, mapMenu);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (Keys.backPressed) {
                    Keys.backPressed = false;
                    return;
                }
                break;
            case 55:
                // Error message from a failed download or list fetch; any key returns to the map
                // list in game mode 1, and to the main menu otherwise.
                if (Keys.anyPressed && GameFlow.gameMode == 1) {
                    Keys.anyPressed = false;
                    Keys.reset();
                    rebuildMapList();
                    setState((byte) 51, mapMenu);
                    return;
                }
                if (Keys.anyPressed) {
                    Keys.anyPressed = false;
                    setState((byte) 8, mainMenu);
                    return;
                }
                break;
            case 57: {
                // Downloads the map record, then the file named by its "mapName" value, then its
                // tileset unless a record or bundled image with that name already exists. Each
                // failing `downloadFile` has already switched to state 55. The entry to move is
                // read before `addElement` grows `installedMaps`, and `removeElement` then drops
                // that same object from the remote list. Credits are charged only after every
                // needed file is stored.
                String fileName = ((MapEntry) remoteMaps.elementAt(selectedWorldIndex - installedMaps.size() - Game.netFiles.length)).fileName;
                if (downloadFile(fileName) == 0) {
                    if (downloadFile(readRecordValue(fileName, "mapName")) == 0) {
                        String tileset;
                        if (recordExists(tileset = readRecordValue(fileName, "tileset")) || resourceExists(tileset)) {
                            installedMaps.addElement(remoteMaps.elementAt(selectedWorldIndex - installedMaps.size() - Game.netFiles.length));
                            remoteMaps.removeElement(installedMaps.lastElement());
                            writeMapList("listRMS", installedMaps);
                            credits -= 20;
                            Overlay.save(false);
                            rebuildMapList();
                            setState((byte) 51, mapMenu);
                            break;
                        }

                        if (downloadFile(tileset) == 0) {
                            installedMaps.addElement(remoteMaps.elementAt(selectedWorldIndex - installedMaps.size() - Game.netFiles.length));
                            remoteMaps.removeElement(installedMaps.lastElement());
                            writeMapList("listRMS", installedMaps);
                            credits -= 20;
                            Overlay.save(false);
                            rebuildMapList();
                            setState((byte) 51, mapMenu);
                        }
                    }
                    return;
                }
                break;
            }
            case 58:
                // The locked time-limit field cannot hold focus, so editing starts on the score
                // field.
                if (focusedFieldIndex == 0 && subscriptionExpired) {
                    focusedFieldIndex = 1;
                }

                setState((byte) 59, null);
                return;
            case 59: {
                int index = settingFields.length;

                // Only the focused field receives key input.
                while (--index >= 0) {
                    if (focusedFieldIndex == index) {
                        settingFields[index].tick();
                    }
                }

                if (Keys.upPressed) {
                    Keys.upPressed = false;
                    // Focus wraps and skips field 0 while locked. For example, moving up from
                    // field 1 goes to 0, which is locked, so focus lands on field 3.
                    if (--focusedFieldIndex < 0) {
                        focusedFieldIndex = settingFields.length - 1;
                    }

                    if (focusedFieldIndex == 0 && subscriptionExpired) {
                        focusedFieldIndex = settingFields.length - 1;
                    }
                } else if (Keys.downPressed) {
                    Keys.downPressed = false;
                    if (++focusedFieldIndex >= settingFields.length) {
                        focusedFieldIndex = 0;
                    }

                    if (focusedFieldIndex == 0 && subscriptionExpired) {
                        focusedFieldIndex = 1;
                    }
                } else if (!Keys.backPressed && !Keys.firePressed || Keys.lastKey == Config.cancelKey) {
                    if (Keys.selectPressed && !Keys.firePressed && Keys.lastKey != 53) {
                        Keys.reset();
                        Keys.selectPressed = false;
                        GameFlow.resetGame();
                        setState((byte) 117, playMenu);
                    }
                } else {
                    Keys.reset();
                    Keys.firePressed = false;
                    Keys.backPressed = false;
                    if (settingFields[0].text.length() >= 0 && settingFields[0].text.length() <= 2
                            && settingFields[1].text.length() >= 0 && settingFields[1].text.length() <= 3
                            && settingFields[2].text.length() >= 0 && settingFields[2].text.length() <= 1
                            && settingFields[3].text.length() >= 0 && settingFields[3].text.length() <= 1) {
                        try {
                            // Minutes become milliseconds for the scene time limit; for example,
                            // "5" gives 300000. Text that cannot be parsed, including an empty
                            // field, resets the value to 0 and rewrites the field.
                            SceneLoader.timeLimit = Long.parseLong(settingFields[0].text);
                            minutes1 = (short) (int) SceneLoader.timeLimit;
                            SceneLoader.timeLimit *= 60000L;
                        } catch (Exception exception) {
                            SceneLoader.timeLimit = 0L;
                            minutes1 = 0;
                            settingFields[0].setText("" + minutes1);
                        }

                        try {
                            scoreLimit = SceneLoader.scoreTarget = Short.parseShort(settingFields[1].text);
                        } catch (Exception exception) {
                            SceneLoader.scoreTarget = 0;
                            scoreLimit = 0;
                            settingFields[1].setText("" + scoreLimit);
                        }

                        try {
                            // The field holds the number of other players, capped at 7; the local
                            // player is added afterwards. For example, "3" sets `maxPeers` to 3
                            // and `playerCount` to 4. Invalid text gives 7 players in all, shown
                            // as 6.
                            Game.playerCount = Byte.parseByte(settingFields[2].text);
                            if (Game.playerCount > 7) {
                                Game.playerCount = 7;
                            }

                            playerSetting = (short) (GameFlow.maxPeers = Game.playerCount);
                            Game.playerCount++;
                        } catch (Exception exception) {
                            Game.playerCount = 7;
                            playerSetting = (short) (Game.playerCount - 1);
                            settingFields[2].setText("" + playerSetting);
                        }

                        try {
                            Game.botCount = Byte.parseByte(settingFields[3].text);
                            botSetting = (short) Game.botCount;
                        } catch (Exception exception) {
                            Game.botCount = 0;
                            botSetting = 0;
                            settingFields[3].setText("" + botSetting);
                        }

                        // Fresh eight-slot tables for player labels and slot owners are made
                        // before the map list is shown.
                        Game.playerLabels = new Label[8];
                        Game.slotOwners = new byte[8];
                        rebuildMapList();
                        setState((byte) 51, mapMenu);
                    }
                }

                dirty = true;
                return;
            }
            case 60:
                // Network level loading: sub-state 0 loads the scene and queues its tilesets, and
                // sub-state 1 polls the loader until it reports 100.
                switch (subState) {
                    case 0:
                        SceneLoader.loadScene(Game.pendingText);
                        ImageLoader.loadedCount = 0;
                        ImageLoader.loadQueue = SceneLoader.tilesetNames;
                        progress = 0;
                        subState = 1;
                        return;
                    case 1:
                        if ((progress = ImageLoader.loadProgress(ImageLoader.loadQueue, false)) == 100) {
                            if (GameFlow.gameMode == 1) {
                                // In game mode 1 the player count is recounted from the peers who
                                // joined, and bots fill at most the remaining slots of 8. For
                                // example, 3 joined peers give 4 players and at most 4 bots.
                                Game.playerCount = (byte) (GameFlow.joinedCount() + 1);
                                playerSetting = (short) (GameFlow.maxPeers = (byte) (Game.playerCount - 1));
                                if (Game.botCount > 8 - Game.playerCount) {
                                    Game.botCount = (byte) (8 - Game.playerCount);
                                }

                                botSetting = (short) Game.botCount;
                            }

                            Game.enterLevel();
                            if (GameFlow.gameMode == 1) {
                                SceneLoader.reviveUnit(GameFlow.localTeam, 0, Game.tankOffset, Game.gaugeMax, Game.gaugeCur);
                                setState((byte) 12, null);
                                Game.menuMode = 4;
                                return;
                            }

                            // Outside game mode 1 the local team is marked in the cell table and
                            // its unit is announced to the peers before and after it is revived,
                            // and then the match is marked as started.
                            GameFlow.cellFlags[GameFlow.localTeam] = true;
                            GameFlow.sendInt(1, (byte) 39, GameFlow.localTeam);
                            SceneLoader.reviveUnit(GameFlow.localTeam, 0, Game.tankOffset, Game.gaugeMax, Game.gaugeCur);
                            Game.matchStarted = true;
                            GameFlow.sendTypedPair(Game.tankOffset, SceneLoader.unitsByTeam[GameFlow.localTeam][0].maxX,
                                    SceneLoader.unitsByTeam[GameFlow.localTeam][0].hpMax, (byte) 30, GameFlow.localTeam);
                            setState((byte) 12, null);
                            Game.menuMode = 4;
                        }
                        return;
                    default:
                        return;
                }
            case 108:
                // Starts the purchase wait screen by direct assignment, so `previousState` keeps
                // the screen that was active before this one (the shop or the code input).
                submitPending = true;
                statusLabel = textSprites[27];
                state = 16;
                return;
            case 109:
                if (selected) {
                    Keys.reset();
                    switch (upgradeMenu.selectedIndex) {
                        case 0:
                            showItem(textSprites[14], textSprites[35]);
                            return;
                        case 1:
                            showItem(textSprites[15], textSprites[36]);
                            // The cash prompt flag is set after `showItem`, so the viewer opens
                            // with the extra button.
                            showCashPrompt = true;
                            return;
                        case 2:
                            codeFromShop = false;
                            showCodeInput();
                            return;
                        case 3:
                            showItem(textSprites[17], textSprites[37]);
                            return;
                        default:
                            setState((byte) 8, mainMenu);
                            return;
                    }
                }
                if (Keys.backPressed) {
                    Keys.backPressed = false;
                    setState((byte) 8, mainMenu);
                    upgradeMenu.setFocus(0);
                    return;
                }
                break;
            case 110:
                // Sends the typed code with the site address and starts the wait screen; key code
                // 53 does not count as select here.
                if (Keys.selectPressed && Keys.lastKey != 53) {
                    Keys.selectPressed = false;
                    buyingCoins = false;
                    Levels.sendRequest(nameInput.text, siteUrl);
                    setState((byte) 108, null);
                    return;
                }
                if (Keys.backPressed && Keys.lastKey != Config.cancelKey) {
                    Keys.backPressed = false;
                    setState(previousState, previousMenu);
                    return;
                }
                // Any other key goes to the code input.
                nameInput.tick();
                return;
            case 111:
                if (Keys.upPressed) {
                    dirty = true;
                    unlockLabel.setPosition(false);
                    return;
                }
                if (Keys.downPressed) {
                    dirty = true;
                    unlockLabel.setPosition(true);
                    return;
                }
                if (Keys.selectPressed) {
                    Keys.selectPressed = false;
                    dirty = true;
                    // The unlock costs 271 credits, matching the price built into `unlockLabel`;
                    // with fewer credits the "not enough" screen opens.
                    if (credits - 271 < 0) {
                        showNotEnough((short) 271);
                        return;
                    }

                    credits -= 271;
                    firstLaunch = false;
                    Overlay.save(false);
                    mainMenu.setItem(0, textSprites[0]);
                    Overlay.menu.setItemEnabled(0, true);
                    Overlay.menu.setItemEnabled(1, true);
                    Overlay.menu.setItemEnabled(2, true);
                    Overlay.menu.setItemEnabled(4, true);
                    Overlay.menu.setFocus(0);
                    statusLabel = textSprites[200];
                    // Setting `state` and `currentMenu` directly just before `setState` makes the
                    // main menu the recorded previous screen, so dismissing the message returns
                    // there.
                    state = 8;
                    currentMenu = mainMenu;
                    codeFromShop = false;
                    setState((byte) 14, null);
                    return;
                }
                if (Keys.backPressed) {
                    Keys.backPressed = false;
                    dirty = true;
                    setState((byte) 8, mainMenu);
                    return;
                }
                break;
            case 112:
                if (selected) {
                    dirty = true;
                    // The price comes from `healthLevels` at the chosen option; after paying, the
                    // end date follows the option and the network game starts at once.
                    short cost = SpriteData.healthLevels[subscriptionMenu.selectedIndex];
                    if (credits - cost < 0) {
                        showNotEnough(cost);
                        break;
                    }

                    credits -= cost;
                    subscriptionExpired = false;
                    // Subscription length depends on the selected option
                    switch (subscriptionMenu.selectedIndex) {
                        case 0:
                            subscriptionEnd = System.currentTimeMillis() + 2678400000L; // 31 days
                            break;
                        case 1:
                            subscriptionEnd = System.currentTimeMillis() + 864000000L; // 10 days
                            break;
                        case 2:
                            subscriptionEnd = System.currentTimeMillis() + 259200000L; // 3 days
                            break;
                        default:
                            break;
                    }
                    Overlay.save(false);
                    GameFlow.mainMenu.setItemEnabled(3, false);
                    GameFlow.mainMenu.setFocus(0);
                    Game.networked = true;
                    Game.playerCount = 2;
                    netModeMenu.setFocus(0);
                    if (!GameFlow.bluetoothAvailable) {
                        setState((byte) 114, null);
                        return;
                    }

                    GameFlow.resetGame();
                    setState((byte) 114, null);
                    return;
                }
                // Leaving without buying still starts the network flow, with the same setup as a
                // purchase.
                if (Keys.backPressed) {
                    Keys.backPressed = false;
                    Game.networked = true;
                    Game.playerCount = 2;
                    netModeMenu.setFocus(0);
                    if (!GameFlow.bluetoothAvailable) {
                        setState((byte) 114, null);
                        return;
                    }

                    GameFlow.resetGame();
                    setState((byte) 114, null);
                    return;
                }
                break;
            case 113:
                if (Keys.selectPressed) {
                    Keys.selectPressed = false;
                    dirty = true;
                    // An extra life costs `levelCounts[2]`; after paying, `beginLevel` checks the
                    // lives again, so a count of -1 becomes 0 and the level starts.
                    short cost = SpriteData.levelCounts[2];
                    if (credits - cost < 0) {
                        showNotEnough(cost);
                        break;
                    }

                    credits -= cost;
                    Game.lives++;
                    Overlay.save(false);
                    beginLevel();
                    return;
                }
                if (Keys.backPressed) {
                    Keys.backPressed = false;
                    dirty = true;
                    setState((byte) 8, mainMenu);
                    return;
                }
                break;
            case 117:
                if (selected) {
                    Keys.reset();

                    switch (playMenu.selectedIndex) {
                        case 0:
                            Game.networked = false;
                            // An existing save needs confirmation before a new single-player game
                            // replaces it.
                            if (hasSavedGame) {
                                setState((byte) 19, confirmMenu);
                                confirmMenu.setTitle(textSprites[32]);
                                confirmMenu.place(-1, -2);
                                return;
                            }
                            enableContinue();
                            return;
                        case 1:
                            Game.networked = true;
                            Game.playerCount = 2;
                            netModeMenu.setFocus(0);
                            if (!GameFlow.bluetoothAvailable) {
                                setState((byte) 114, null);
                                return;
                            }

                            ImageLoader.loadProgress((String[]) null, true);
                            GameFlow.resetGame();
                            setState((byte) 114, null);
                            return;
                        default:
                            return;
                    }
                }
                if (Keys.backPressed) {
                    Keys.backPressed = false;
                    setState((byte) 8, mainMenu);
                    return;
                }
                break;
            case 118:
                // From the "not enough" screen, select opens the shop with focus on the first
                // pack; back returns to the screen recorded when the screen opened.
                if (Keys.selectPressed) {
                    Keys.selectPressed = false;
                    Keys.reset();
                    shopMenu.setTitle(textSprites[203]);
                    shopMenu.setFocus(0);
                    setState((byte) 127, shopMenu);
                    return;
                }
                if (Keys.backPressed) {
                    Keys.backPressed = false;
                    setState(returnState, returnMenu);
                    returnState = -1;
                    returnMenu = null;
                    return;
                }
                break;
            case 120:
                // Level intro: up and down scroll the level description while the level loads.
                if (Keys.upPressed) {
                    dirty = true;
                    textSprites[256 + Game.solvedCount].setPosition(false);
                } else if (Keys.downPressed) {
                    dirty = true;
                    textSprites[256 + Game.solvedCount].setPosition(true);
                }

                switch (subState) {
                    case 0:
                        Keys.reset();
                        SceneLoader.loadScene(Game.pendingText);
                        ImageLoader.loadedCount = 0;
                        ImageLoader.loadQueue = SceneLoader.tilesetNames;
                        progress = 0;
                        subState = 1;
                        return;
                    case 1:
                        if ((progress = ImageLoader.loadProgress(ImageLoader.loadQueue, false)) == 100) {
                            Game.enterLevel();
                            subState = 2;
                        }
                        return;
                    case 2:
                        // Once the level is loaded, back or fire starts it; music is stopped
                        // before the game screen takes over.
                        if (!Keys.backPressed && !Keys.firePressed) {
                            return;
                        }

                        Keys.reset();
                        Keys.firePressed = false;
                        Keys.backPressed = false;
                        if (Config.musicOn) {
                            sound.stop();
                        }

                        setState((byte) 12, null);
                        Game.startLevel();
                        return;
                    default:
                        return;
                }
            case 127:
                if (selected) {
                    Keys.reset();
                    Keys.selectPressed = false;
                    buyingCoins = true;
                    selectedPack = (byte) shopMenu.selectedIndex;
                    // The code item opens code entry; any other item sends a purchase request with
                    // that pack's id and starts the wait screen.
                    if (selectedPack == codeItemIndex) {
                        codeFromShop = true;
                        showCodeInput();
                        return;
                    }

                    Levels.sendRequest(Levels.levelIds[selectedPack], Levels.levelsBase);
                    setState((byte) 108, null);
                    return;
                }
                if (Keys.backPressed) {
                    Keys.backPressed = false;
                    setState(returnState, returnMenu);
                    returnState = -1;
                    returnMenu = null;
                    return;
                }
                if (Keys.downPressed) {
                    scrollMenu.moveDown();
                    Keys.downPressed = false;
                    return;
                }
                if (Keys.upPressed) {
                    scrollMenu.moveUp();
                    Keys.upPressed = false;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Decides what the detail screen can do with the selected map. A remote entry whose version is
     * "1.0.1" can be downloaded, and an installed entry with that version can be played. Any
     * built-in map other than index 0 can be played. Every other case leaves both flags false,
     * which makes state 53 offer the update link.
     */
    private static void classifyDownload() {
        playable = false;
        downloadable = false;
        if (selectedWorldIndex >= installedMaps.size() + Game.netFiles.length) {
            if (((MapEntry) remoteMaps.elementAt(selectedWorldIndex - installedMaps.size()
                    - Game.netFiles.length)).version.equals("1.0.1")) {
                downloadable = true;
                return;
            }
        } else if (selectedWorldIndex >= Game.netFiles.length) {
            if (((MapEntry) installedMaps.elementAt(selectedWorldIndex - Game.netFiles.length)).version.equals("1.0.1")) {
                playable = true;
                return;
            }
        } else if (selectedWorldIndex != 0) {
            playable = true;
        }
    }

    public static void paint(Graphics graphics) {
        paintBars(graphics, true, true);
    }

    /**
     * Tiles the background down both screen edges, with the right copy mirrored by transform 2;
     * the row loop is inclusive, so a partial last row is covered. For example, a 48-pixel tile on
     * a 208-pixel screen draws rows at y 0 to 192. Before the sprites exist, the screen is filled
     * with black instead.
     */
    private static void paintBars(Graphics graphics, boolean leftBar, boolean rightBar) {
        if (backgroundSprite != null) {
            short tileHeight = backgroundSprite.regions[0][3];
            int rows = Config.screenHeight / tileHeight;

            for (int row = 0; row <= rows; ++row) {
                backgroundSprite.setPosition((short) 0, (short) (row * tileHeight));
                backgroundSprite.paint(graphics);
                backgroundSprite.setPosition(Config.screenWidth, (short) (row * tileHeight));
                // The transform is set back to 0 after each mirrored paint, because the sprite is
                // shared with later paints.
                backgroundSprite.transform = 2;
                backgroundSprite.paint(graphics);
                backgroundSprite.transform = 0;
            }
        } else {
            graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        }

        if (bottomBarSprite != null) {
            short barHeight = bottomBarSprite.regions[1][3];
            if (leftBar) {
                bottomBarSprite.setPosition((short) 0, (short) (Config.screenHeight - barHeight));
                bottomBarSprite.paint(graphics);
            }

            if (rightBar) {
                bottomBarSprite.setPosition(Config.screenWidth, (short) (Config.screenHeight - barHeight));
                bottomBarSprite.transform = 2;
                bottomBarSprite.paint(graphics);
                bottomBarSprite.transform = 0;
            }
        }
    }

    /**
     * Draws the screen for the current state. States 1, 2, 6 and 7 also move the startup sequence
     * forward from here, so it depends on frames being rendered.
     */
    public static void render(Graphics graphics) {
        switch (state) {
            case 1:
                graphics.setColor(0);
                graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                setState((byte) 2, null);
                return;
            case 2:
                if (logo != null) {
                    // Each logo frame stays up to 2500 ms after it was loaded; it is then released
                    // and the next numbered logo is loaded. The first name that fails to load ends
                    // the sequence and goes to state 3.
                    if (Midlet.currentTime - logoNextFrameAt > 2500L) {
                        ImageLoader.releaseImage(logo);
                        logo = null;
                        System.gc();
                    } else {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                        graphics.drawImage(logo, Config.screenWidth >> 1, Config.screenHeight >> 1, 3);
                    }
                }

                if (logo == null) {
                    System.gc();
                    logo = ImageLoader.loadImage("logo" + logoFrames, false);
                    if (logo != null) {
                        logoNextFrameAt = Midlet.currentTime;
                        logoFrames++;
                        return;
                    }
                    setState((byte) 3, null);
                    return;
                }
                break;
            case 4:
                if (dirty) {
                    graphics.setColor(3276800);
                    graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                    graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                    graphics.setColor(6553600);
                    int inset = Label.gap + buttonMargin;
                    graphics.fillRect(inset, inset, Config.screenWidth - (inset << 1), Config.screenHeight - (inset << 1));
                    languageMenu.paint(graphics);
                    dirty = false;
                    return;
                }
                break;
            case 5:
                if (dirty) {
                    // A splash kept in memory is drawn once more under the prompt and then
                    // released.
                    if (splash != null) {
                        graphics.drawImage(splash, Config.screenWidth >> 1, Config.screenHeight >> 1, 3);
                        ImageLoader.releaseImage(splash);
                        splash = null;
                        System.gc();
                    }

                    paint(graphics);
                    short textWidth = textSprites[22].width;
                    int maxWidth = Config.screenWidth - (Label.charWidth << 1);
                    if (textWidth <= maxWidth) {
                        textSprites[22].draw(graphics, -199, Config.screenHeight >> 1);
                    } else {
                        textSprites[22].draw(graphics, Label.charWidth, Config.screenHeight >> 1, maxWidth);
                    }

                    drawButtons(graphics, 9, 10);
                    dirty = false;
                    return;
                }
                break;
            case 6:
                System.gc();
                // The splash is released at once unless the configuration asks to keep it for the
                // sound prompt.
                if ((splash = ImageLoader.loadImage("splash", false)) != null) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                    graphics.drawImage(splash, Config.screenWidth >> 1, Config.screenHeight >> 1, 3);
                    if (!Config.keepSplash) {
                        ImageLoader.releaseImage(splash);
                        splash = null;
                        System.gc();
                    }
                }

                setState((byte) 7, null);
                return;
            case 7: {
                // Each frame runs one loading stage and draws its percentage as a bar along the
                // bottom edge. For example, a 176-pixel-wide screen at 40 percent gets 176 * 40 /
                // 100 = 70 pixels. Screen widths not listed keep the current bar height.
                int percent = advanceLoading();
                if (splash != null) {
                    graphics.drawImage(splash, Config.screenWidth >> 1, Config.screenHeight >> 1, 3);
                }

                if (Config.screenWidth <= 132) {
                    bottomBarY = 2;
                } else if (Config.screenWidth == 176) {
                    bottomBarY = 3;
                } else if (Config.screenWidth >= 240) {
                    bottomBarY = 4;
                }

                graphics.setColor(16748544);
                graphics.fillRect(0, Config.screenHeight - bottomBarY, Config.screenWidth * percent / 100, bottomBarY);
                if (percent == 100) {
                    Keys.reset();
                    textSprites[34].draw(graphics, -199, Config.screenHeight - Label.lineHeight);
                    return;
                }
                break;
            }
            case 8:
                if (dirty) {
                    paint(graphics);
                    mainMenu.paint(graphics);
                    drawButtons(graphics, 7, 6);
                    dirty = false;
                    return;
                }
                break;
            case 9:
            case 19:
                if (dirty) {
                    paint(graphics);
                    confirmMenu.paint(graphics);
                    drawButtons(graphics, 7, 12);
                    dirty = false;
                    return;
                }
                break;
            case 10:
                if (dirty) {
                    paint(graphics);
                    textSprites[4].draw(graphics, -199, Label.gap >> 1);
                    helpMenu.paint(graphics);
                    drawButtons(graphics, 7, 8);
                    dirty = false;
                    return;
                }
                break;
            case 12:
                frontend.render(graphics);
                return;
            case 13:
                graphics.setColor(255);
                graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                graphics.setColor(16777215);
                graphics.drawString(ImageLoader.lastError, 1, 1, 0);
                graphics.drawString("[0] - exit", 5, Config.screenHeight - 20, 0);
                return;
            case 14:
            case 16:
            case 50:
            case 55:
            case 56:
            case 57:
                paint(graphics);
                // Status screens centre `statusLabel`, laying it out on first use. Wait states 16,
                // 56 and 57 have no button and set `statusShown`, which lets state 16 start its
                // request thread.
                if (statusLabel != null) {
                    if (statusLabel.textWidth == 0) {
                        statusLabel.layout(Config.screenWidth - (Label.charWidth << 2), 0);
                    }

                    statusLabel.draw(graphics, Config.screenWidth - statusLabel.textWidth >> 1,
                            midY - (statusLabel.height * Label.lineHeight >> 1), statusLabel.textWidth);
                    if (state != 16 && state != 56 && state != 57) {
                        drawButtons(graphics, -1, 13);
                        return;
                    }
                    statusShown = true;
                    return;
                }
                break;
            case 15:
                if (dirty) {
                    paint(graphics);
                    labelLeft.draw(graphics, -199, Label.gap >> 1);
                    labelRight.drawFramed(graphics, marginX, 5 + (Label.gap >> 1) + Label.lineHeight);
                    drawButtons(graphics, showCashPrompt ? 26 : -1, 8);
                    dirty = false;
                    return;
                }
                break;
            case 17:
                paint(graphics);
                Overlay.paint(graphics);
                return;
            case 18:
                if (dirty) {
                    paint(graphics);
                    textSprites[3].draw(graphics, -199, Label.gap >> 1);
                    optionsMenu.paint(graphics);
                    drawButtons(graphics, 7, 8);
                    dirty = false;
                    return;
                }
                break;
            case 51:
                paint(graphics);
                textSprites[115].draw(graphics, -199, Label.gap >> 1);
                // Draws the map list with its full item count: built-in, installed and remote
                // maps.
                mapMenu.paintItems(graphics, installedMaps.size() + Game.netFiles.length);
                drawButtons(graphics, 7, 12);
                return;
            case 53:
                if (dirty) {
                    paint(graphics);
                    labelRight.drawFramed(graphics, marginX, 5);
                    // The right button label follows `classifyDownload`: play, download, or
                    // update.
                    if (playable) {
                        drawButtons(graphics, 8, 112);
                    } else if (downloadable) {
                        drawButtons(graphics, 8, 31);
                    } else {
                        drawButtons(graphics, 8, 188);
                    }

                    dirty = false;
                    return;
                }
                break;
            case 54:
                if (dirty) {
                    paint(graphics);
                    installMenu.paint(graphics);
                    drawButtons(graphics, 7, 8);
                    dirty = false;
                    return;
                }
                break;
            case 59: {
                paint(graphics);
                textSprites[177].draw(graphics, -199, Label.gap >> 1);
                // The four setting rows share the space between the title and the buttons equally.
                // For example, a 208-pixel screen with 4-pixel gaps, 12-pixel lines and a 2-pixel
                // margin gives top 16 and row height (208 - 16 - 12 - 2) / 4 = 44; each field is
                // drawn one line below its caption.
                int top = Label.gap + Label.lineHeight;
                int rowHeight = (Config.screenHeight - top - Label.lineHeight - buttonMargin) / settingFields.length;

                textSprites[173].draw(graphics, Config.screenWidth - textSprites[173].width >> 1, top);
                textSprites[174].draw(graphics, Config.screenWidth - textSprites[174].width >> 1, top + rowHeight);
                textSprites[176].draw(graphics, Config.screenWidth - textSprites[176].width >> 1, top + (rowHeight << 1));
                textSprites[178].draw(graphics, Config.screenWidth - textSprites[178].width >> 1, top + rowHeight * 3);
                int fieldTop = top + (Label.lineHeight + 2);

                int index = settingFields.length;

                while (--index >= 0) {
                    settingFields[index].drawField(graphics, Config.screenWidth - settingFields[index].width >> 1,
                            fieldTop + rowHeight * index, focusedFieldIndex == index);
                }

                drawButtons(graphics, 12, 112);
                return;
            }
            case 60:
                paintBars(graphics, false, false);
                if (subState > 0) {
                    graphics.setColor(15990663);
                    graphics.drawRect(0, Config.screenHeight - Label.lineHeight - 1, Config.screenWidth - 1, Label.lineHeight);
                    graphics.setColor(16748544);
                    graphics.fillRect(2, Config.screenHeight - Label.lineHeight + 1, (Config.screenWidth - 4) * progress / 100, Label.lineHeight - 3);
                    textSprites[107].draw(graphics, -199, Config.screenHeight - Label.lineHeight);
                    return;
                }
                break;
            case 109:
                if (dirty) {
                    paint(graphics);
                    textSprites[5].draw(graphics, -199, Label.gap >> 1);
                    upgradeMenu.paint(graphics);
                    drawButtons(graphics, 7, 8);
                    dirty = false;
                    return;
                }
                break;
            case 110:
                paint(graphics);
                textSprites[30].draw(graphics, Config.screenWidth - textSprites[30].textWidth >> 1, promptY, textSprites[30].textWidth);
                nameInput.drawField(graphics, inputX, inputY + Label.lineHeight, true);
                drawButtons(graphics, 13, 12);
                return;
            case 111:
                if (dirty) {
                    paint(graphics);
                    textSprites[207].draw(graphics, -199, Label.gap >> 1);
                    unlockLabel.drawFramed(graphics, marginX, 5 + (Label.gap >> 1) + Label.lineHeight);
                    drawButtons(graphics, 9, 10);
                    dirty = false;
                    return;
                }
                break;
            case 112:
                if (dirty) {
                    paint(graphics);
                    subscriptionMenu.paint(graphics);
                    // The subscription price goes one line below the menu: label 44 first, then
                    // the formatted price for the focused option one character further right.
                    int priceY = subscriptionMenu.offsetY + subscriptionMenu.height() + Label.lineHeight;
                    int priceX = textSprites[44].draw(graphics, Label.charWidth, priceY) + Label.charWidth;
                    Label.drawText(graphics, formatPrice((int) SpriteData.healthLevels[subscriptionMenu.selectedIndex]), priceX, priceY);
                    drawButtons(graphics, 7, 8);
                    dirty = false;
                    return;
                }
                break;
            case 113:
                if (dirty) {
                    paint(graphics);
                    textSprites[31].draw(graphics, -199, Label.gap >> 1);
                    textSprites[208].draw(graphics, Config.screenWidth - textSprites[208].textWidth >> 1, priceOffset,
                            textSprites[208].textWidth);
                    drawButtons(graphics, 9, 10);
                    dirty = false;
                    return;
                }
                break;
            case 114:
                paint(graphics);
                GameFlow.paint(graphics);
                return;
            case 117:
                if (dirty) {
                    paint(graphics);
                    playMenu.paint(graphics);
                    drawButtons(graphics, 7, 8);
                    dirty = false;
                    return;
                }
                break;
            case 118:
                paint(graphics);
                notEnoughLabel.draw(graphics, Config.screenWidth - notEnoughLabel.textWidth >> 1, shopOffset, notEnoughLabel.textWidth);
                drawButtons(graphics, 9, 10);
                return;
            case 120: {
                // The bottom bars appear only once the level has loaded. The title depends on the
                // level reached: label 296 before level 13, 297 from 13 to 23, and 298 from 24 on;
                // the name and the framed description follow, indexed by `solvedCount`.
                paintBars(graphics, subState == 2, subState == 2);
                int textY = Label.gap >> 1;
                if (subState >= 0) {
                    int titleIndex = 296;
                    if (Game.solvedCount < 13) {
                        titleIndex = 296;
                    } else if (Game.solvedCount >= 13 && Game.solvedCount < 24) {
                        titleIndex = 297;
                    } else if (Game.solvedCount >= 24) {
                        titleIndex = 298;
                    }

                    textSprites[titleIndex].draw(graphics, -199, textY);
                    int nameY = textY + Label.lineHeight;
                    textSprites[216 + Game.solvedCount].draw(graphics, -199, nameY);
                    textY = nameY + Label.lineHeight;
                    textSprites[256 + Game.solvedCount].drawFramed(graphics, Label.charWidth << 1, textY + 24);
                    if (subState != 2) {
                        graphics.setColor(15990663);
                        graphics.drawRect(0, Config.screenHeight - Label.lineHeight - 1, Config.screenWidth - 1, Label.lineHeight);
                        graphics.setColor(16748544);
                        graphics.fillRect(2, Config.screenHeight - Label.lineHeight + 1, (Config.screenWidth - 4) * progress / 100, Label.lineHeight - 3);
                        textSprites[107].draw(graphics, -199, Config.screenHeight - Label.lineHeight);
                    }
                }

                // Once loaded, the first unit's sprite is drawn above the description with a start
                // button, replacing the progress bar.
                if (subState == 2) {
                    Sprite tank;
                    (tank = SceneLoader.unitsByTeam[0][0].sprite).setFrame(0);
                    tank.setPosition((short) (Config.screenWidth >> 1), (short) (textY + 12));
                    tank.paint(graphics);
                    drawButtons(graphics, -1, 117);
                    return;
                }
                break;
            }
            case 127: {
                paint(graphics);
                textSprites[201].draw(graphics, -199, Label.gap >> 1);
                Label balance;
                (balance = new Label(formatPrice((int) credits))).draw(graphics, (Config.screenWidth >> 1) - balance.width - Label.charWidth, Label.lineHeight << 1);
                short bonus = shopMenu.selectedIndex == codeItemIndex ? (short) 10 : coinPages[shopMenu.selectedIndex];
                Label.drawText(graphics, "+ " + formatPrice((int) bonus), Config.screenWidth >> 1,
                        Label.lineHeight << 1);
                shopMenu.paint(graphics);
                drawButtons(graphics, 7, 12);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws softkey captions from the text table; a negative index hides that side. Each caption
     * is centred in a 75-pixel slot at its edge: for example, a 30-pixel caption on the left
     * starts at 2 + (75 - 30) / 2 = 24. When markers are shown, the key hint is drawn first and
     * the caption starts where the hint ends; on the right, the start is shifted by the hint's
     * width to make room for it.
     */
    public static void drawButtons(Graphics graphics, int leftText, int rightText) {
        int y = Config.screenHeight - Label.gap - buttonMargin;
        if (leftText >= 0) {
            int x = buttonMargin + (75 - textSprites[leftText].width >> 1);
            if (Config.showMarkers) {
                x = leftKeyHint.draw(graphics, x, y);
            }

            textSprites[leftText].draw(graphics, x, y);
        }

        if (rightText >= 0) {
            int x = Config.screenWidth - textSprites[rightText].width - (75 - textSprites[rightText].width >> 1)
                    + (Config.showMarkers ? rightKeyHint.width : (short) 0);
            if (Config.showMarkers) {
                x = rightKeyHint.draw(graphics, x, y);
            }

            textSprites[rightText].draw(graphics, x, y);
        }
    }

    /**
     * Builds `textSprites` from a resource, one `Label` per entry. Any failure returns false and
     * leaves `textSprites` as it was; a null table from `readSprites` fails on `data.length` and
     * is caught here as well.
     */
    private static boolean loadSpriteSheet(String fileName) {
        try {
            DataInputStream input;
            short[][] data = readSprites(input = new DataInputStream(Midlet.openResource("/res/" + fileName)));
            input.close();
            textSprites = new Label[data.length];

            int index = data.length;

            while (--index >= 0) {
                textSprites[index] = new Label(data[index]);
            }

            System.gc();
            return true;
        } catch (Exception exception) {
            System.out.println("error: " + exception);
            return false;
        }
    }

    /**
     * The format is big-endian shorts: an entry count, then for each entry its length followed by
     * that many values. Any read error prints and returns null.
     */
    private static short[][] readSprites(DataInputStream input) {
        try {
            short[][] data = new short[input.readShort()][];

            for (int i = 0; i < data.length; ++i) {
                short length = input.readShort();
                data[i] = new short[length];

                for (int j = 0; j < length; ++j) {
                    data[i][j] = input.readShort();
                }
            }

            return data;
        } catch (Exception exception) {
            System.out.println("error: " + exception);
            return (short[][]) null;
        }
    }

    /**
     * The field order must match `load` exactly, and the byte 1 written after the credits tells
     * `load` which layout follows. The name length goes into one signed byte: names of 128 to 255
     * bytes store a negative length and write no bytes, and `load` then reads an empty name. Each
     * redeemed code is likewise written as a byte length and its bytes.
     */
    public static void save(DataOutputStream output) throws IOException {
        output.writeByte(Config.languageIndex);
        output.writeBoolean(hasSavedGame);
        output.writeBoolean(Config.soundOn);
        output.writeBoolean(Config.musicOn);
        output.writeBoolean(Config.vibrationOn);
        output.writeBoolean(Config.extraOn);
        output.writeBoolean(firstLaunch);
        output.writeBoolean(subscriptionExpired);
        if (lastLaunchTime == 0L) {
            lastLaunchTime = System.currentTimeMillis();
        }

        output.writeLong(lastLaunchTime);
        output.writeLong(subscriptionEnd);
        byte nameLength = (byte) Game.playerName.getBytes().length;
        output.writeByte(nameLength);
        if (nameLength > 0) {
            output.write(Game.playerName.getBytes());
        }

        output.writeShort(credits);
        output.writeByte(1);
        output.writeBoolean(Config.hintsOn);
        output.writeInt(Game.bestScore);
        output.writeInt(Game.bonus);
        output.writeShort(Game.solvedCount);
        output.writeInt(Game.lives);
        output.writeInt(Game.maxHp);
        output.writeInt(Game.hpPercent);
        output.writeInt(Game.curMp);
        output.writeInt(Game.mpPercent);

        for (int i = 0; i < 9; ++i) {
            output.writeShort(Game.slotLevels[i]);
            output.writeBoolean(Game.slotLocked[i]);
        }

        output.writeInt(Game.score);
        output.writeShort(minutes1);
        output.writeShort(scoreLimit);
        output.writeShort(botSetting);
        output.writeShort(playerSetting);
        output.writeShort(pageCount);

        for (int i = 0; i < pageCount; ++i) {
            byte[] bytes = pages[i].getBytes();
            output.writeByte(bytes.length);
            output.write(bytes);
        }
    }

    /**
     * Reads the header fields in the order `save` writes them, then branches on the layout byte.
     * Layout 1 has settings and redeemed codes, and layout 0 has settings only. A layout above 1
     * is logged and the rest is left as it was, and a negative layout is logged as unsupported.
     */
    public static void load(DataInputStream input) throws Exception {
        Config.languageIndex = input.readByte();
        hasSavedGame = input.readBoolean();
        Config.soundOn = input.readBoolean();
        Config.musicOn = input.readBoolean();
        Config.vibrationOn = input.readBoolean();
        Config.extraOn = input.readBoolean();
        firstLaunch = input.readBoolean();
        subscriptionExpired = input.readBoolean();
        lastLaunchTime = input.readLong();
        if (lastLaunchTime == 0L) {
            lastLaunchTime = System.currentTimeMillis();
        }

        subscriptionEnd = input.readLong();
        byte nameLength;
        if ((nameLength = input.readByte()) > 0) {
            byte[] bytes = new byte[nameLength];
            input.read(bytes, 0, nameLength);
            Game.playerName = new String(bytes);
        } else {
            Game.playerName = "";
        }

        credits = input.readShort();
        byte recordVersion;
        if ((recordVersion = input.readByte()) > 1) {
            ImageLoader.logError("RMS: " + recordVersion + "> max sup.: " + 1);
            return;
        }
        if (recordVersion == 1) {
            loadSettings(input);
            loadNames(input);
            return;
        }
        if (recordVersion == 0) {
            loadSettings(input);
            return;
        }
        ImageLoader.logError("RMS not sup.: " + recordVersion);
    }

    /**
     * Reads redeemed codes into `pages` in order; each is stored as a byte length and then its
     * bytes.
     */
    private static void loadNames(DataInputStream input) throws Exception {
        pageCount = input.readShort();

        for (int i = 0; i < pageCount; ++i) {
            byte length;
            byte[] bytes = new byte[length = input.readByte()];
            input.read(bytes, 0, length);
            pages[i] = new String(bytes);
        }
    }

    /**
     * Settings, progress and nine skill slots, in the same order as the matching part of `save`.
     */
    private static void loadSettings(DataInputStream input) throws Exception {
        Config.hintsOn = input.readBoolean();
        Game.bestScore = input.readInt();
        Game.bonus = input.readInt();
        Game.solvedCount = input.readShort();
        Game.lives = input.readInt();
        Game.maxHp = input.readInt();
        Game.hpPercent = input.readInt();
        Game.curMp = input.readInt();
        Game.mpPercent = input.readInt();

        for (int i = 0; i < 9; ++i) {
            Game.slotLevels[i] = input.readShort();
            Game.slotLocked[i] = input.readBoolean();
        }

        Game.score = input.readInt();
        minutes1 = input.readShort();
        scoreLimit = input.readShort();
        botSetting = input.readShort();
        playerSetting = input.readShort();
    }

    /**
     * Opens the store without creating it, only to test whether it exists. A full store falls
     * through and counts as existing; a missing store or any other record store error returns
     * false.
     */
    public static boolean recordExists(String name) {
        try {
            RecordStore.openRecordStore(name, false).closeRecordStore();
        } catch (RecordStoreFullException exception) {
        } catch (RecordStoreNotFoundException exception) {
            return false;
        } catch (RecordStoreException exception) {
            return false;
        }
        return true;
    }

    /**
     * Checks for a bundled image with the given name, which for a tileset counts as already
     * installed.
     */
    private static boolean resourceExists(String name) {
        InputStream input;
        if ((input = Midlet.openResource("/res/" + name + ".png")) != null) {
            try {
                input.close();
            } catch (IOException exception) {
            }
            return true;
        }
        return false;
    }

    /**
     * Appends the entries stored in record 1 of the named store. Each entry is four strings (file
     * name, description, display name, version), each written as an int length and then that many
     * chars. An entry is added only after all four fields are read, so a partial trailing entry is
     * dropped; a missing store adds nothing.
     */
    private static void readMapList(String name, Vector list) {
        RecordStore store = null;
        ByteArrayInputStream byteInput = null;
        DataInputStream input = null;

        try {
            byte[] record = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
            byteInput = new ByteArrayInputStream(record);
            input = new DataInputStream(byteInput);

            // Entries are read until the record runs out
            while (true) {
                MapEntry entry = new MapEntry();
                int length = input.readInt();
                StringBuffer fileName = new StringBuffer();
                for (int i = 0; i < length; ++i) {
                    fileName.append(input.readChar());
                }
                entry.fileName = fileName.toString();

                int descriptionLength = input.readInt();
                StringBuffer description = new StringBuffer();
                for (int i = 0; i < descriptionLength; ++i) {
                    description.append(input.readChar());
                }
                entry.description = description.toString();

                int displayNameLength = input.readInt();
                StringBuffer displayName = new StringBuffer();
                for (int i = 0; i < displayNameLength; ++i) {
                    displayName.append(input.readChar());
                }
                entry.displayName = displayName.toString();

                int versionLength = input.readInt();
                StringBuffer version = new StringBuffer();
                for (int i = 0; i < versionLength; ++i) {
                    version.append(input.readChar());
                }
                entry.version = version.toString();
                list.addElement(entry);
            }
        } catch (Exception exception) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception exception) {
            }

            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception exception) {
            }

            try {
                if (byteInput != null) {
                    byteInput.close();
                }
            } catch (Exception exception) {
            }

            System.gc();
        }
    }

    /**
     * Writes the list in the format that `readMapList` reads into record 1, adding the record if
     * replacing fails, as in a new empty store. An empty list writes a zero-length record. If the
     * store cannot be opened, the write attempts fail inside their own catches and nothing is
     * stored.
     */
    private static void writeMapList(String name, Vector list) {
        RecordStore store = null;
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(byteOutput);
        byte[] data = null;

        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreFullException exception) {
            exception.printStackTrace();
        } catch (RecordStoreNotFoundException exception) {
            exception.printStackTrace();
        } catch (RecordStoreException exception) {
            exception.printStackTrace();
        }

        try {
            for (int i = 0; i < list.size(); ++i) {
                String fileName = ((MapEntry) list.elementAt(i)).fileName;
                output.writeInt(fileName.length());
                for (int j = 0; j < fileName.length(); ++j) {
                    output.writeChar(fileName.charAt(j));
                }

                String description = ((MapEntry) list.elementAt(i)).description;
                output.writeInt(description.length());
                for (int j = 0; j < description.length(); ++j) {
                    output.writeChar(description.charAt(j));
                }

                String displayName = ((MapEntry) list.elementAt(i)).displayName;
                output.writeInt(displayName.length());
                for (int j = 0; j < displayName.length(); ++j) {
                    output.writeChar(displayName.charAt(j));
                }

                String version = ((MapEntry) list.elementAt(i)).version;
                output.writeInt(version.length());
                for (int j = 0; j < version.length(); ++j) {
                    output.writeChar(version.charAt(j));
                }
            }

            data = byteOutput.toByteArray();
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        try {
            store.setRecord(1, data, 0, data.length);
        } catch (Exception exception) {
            try {
                store.addRecord(data, 0, data.length);
                return;
            } catch (Exception addException) {
                return;
            }
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception exception) {
            }

            try {
                output.close();
            } catch (Exception exception) {
            }

            try {
                byteOutput.close();
            } catch (Exception exception) {
            }

            System.gc();
        }
    }

    /**
     * Fetches the remote map list. Any HTTP status other than 200 shows an error, switches to
     * state 55 and returns 404 or 666; other failures also return 666. A successful body is read
     * until end of stream, so all the handling happens in the `EOFException` handler: the raw
     * bytes go into record 1 of "listInet" and are read back and parsed as properties. Returns 0
     * on success.
     */
    private static short fetchRemoteList() {
        HttpConnection connection = null;
        InputStream input = null;
        DataInputStream dataInput = null;
        ByteArrayOutputStream buffer = null;
        DataOutputStream bufferOutput = null;
        ByteArrayInputStream recordInput = null;
        int result = 0;

        try {
            connection = (HttpConnection) Connector.open(levelsUrl + "spisok.txt");
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() != 200) {
                if (connection.getResponseCode() == 404) {
                    result = 404;
                    statusLabel = textSprites[312];
                } else {
                    result = 666;
                    statusLabel = textSprites[313];
                }

                setState((byte) 55, null);
                return (short) result;
            }

            input = connection.openInputStream();
            dataInput = new DataInputStream(input);
            buffer = new ByteArrayOutputStream();
            bufferOutput = new DataOutputStream(buffer);

            try {
                while (true) {
                    bufferOutput.writeByte(dataInput.readByte());
                }
            } catch (EOFException endOfStream) {
                System.out.println("Input read ");
                RecordStore store = null;
                byte[] data = buffer.toByteArray();

                try {
                    store = RecordStore.openRecordStore("listInet", true);
                } catch (RecordStoreFullException exception) {
                } catch (RecordStoreNotFoundException exception) {
                } catch (RecordStoreException exception) {
                }

                try {
                    store.setRecord(1, data, 0, data.length);
                } catch (Exception exception) {
                    try {
                        store.addRecord(data, 0, data.length);
                    } catch (Exception addException) {
                    }
                }

                byte[] stored = null;

                try {
                    stored = store.getRecord(1);
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException exception) {
                } catch (InvalidRecordIDException exception) {
                } catch (RecordStoreException exception) {
                }

                recordInput = new ByteArrayInputStream(stored);
                dataInput = new DataInputStream(recordInput);
                PropertyFile properties = new PropertyFile(dataInput);
                remoteMaps = new Vector();

                // Entry i comes from the keys "map", "mapDescription", "mapName" and "mapVersion"
                // followed by i, each decoded; an entry is kept only when its version key exists.
                for (int i = 0; i < properties.size(); ++i) {
                    MapEntry entry = new MapEntry();

                    String fileName;
                    if ((fileName = properties.get("map" + i)) != null) {
                        entry.fileName = ImageLoader.decodeText(fileName);
                    }

                    String description;
                    if ((description = properties.get("mapDescription" + i)) != null) {
                        entry.description = ImageLoader.decodeText(description);
                    }

                    String displayName;
                    if ((displayName = properties.get("mapName" + i)) != null) {
                        entry.displayName = ImageLoader.decodeText(displayName);
                    }

                    String version;
                    if ((version = properties.get("mapVersion" + i)) != null) {
                        entry.version = ImageLoader.decodeText(version);
                        remoteMaps.addElement(entry);
                    }
                }
            }
        } catch (Exception exception) {
            result = 666;
            statusLabel = textSprites[313];
            setState((byte) 55, null);
        } finally {
            try {
                if (dataInput != null) {
                    dataInput.close();
                }

                if (recordInput != null) {
                    recordInput.close();
                }

                if (buffer != null) {
                    buffer.close();
                }

                if (bufferOutput != null) {
                    bufferOutput.close();
                }

                if (input != null) {
                    input.close();
                }

                if (connection != null) {
                    connection.close();
                }
            } catch (Exception exception) {
            }

            System.gc();
        }

        return (short) result;
    }

    /**
     * Removes every remote entry whose file name matches an installed one. The index does not
     * advance after a removal because the next element shifts into place; for example, remote [a,
     * b, c] against installed [b] becomes [a, c] in one pass.
     */
    private static void removeInstalledDuplicates() {
        for (int i = 0; i < installedMaps.size(); ++i) {
            int j = 0;

            while (j < remoteMaps.size()) {
                if (((MapEntry) installedMaps.elementAt(i)).fileName.equals(((MapEntry) remoteMaps.elementAt(j)).fileName)) {
                    remoteMaps.removeElementAt(j);
                    continue;
                }

                ++j;
            }
        }
    }

    /**
     * Reads record 1 of the store named after a downloaded map as a property file and returns the
     * value for `key`. A missing store, or any record store error, gives null.
     */
    private static String readRecordValue(String name, String key) {
        RecordStore store = null;
        ByteArrayInputStream byteInput = null;
        DataInputStream input = null;

        try {
            byte[] record = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
            byteInput = new ByteArrayInputStream(record);
            input = new DataInputStream(byteInput);
            PropertyFile properties = new PropertyFile(input);
            return properties.get(key);
        } catch (RecordStoreFullException exception) {
        } catch (RecordStoreNotFoundException exception) {
            return null;
        } catch (RecordStoreException exception) {
            return null;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception exception) {
            }

            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception exception) {
            }

            try {
                if (byteInput != null) {
                    byteInput.close();
                }
            } catch (Exception exception) {
            }

            System.gc();
        }

        return null;
    }

    /**
     * Reloads both lists from their stores, drops remote duplicates, and lists built-in maps first
     * (labels from 188), then installed and then remote display names. Every index calculation on
     * `selectedWorldIndex` depends on this order.
     */
    private static void rebuildMapList() {
        remoteMaps = new Vector();
        installedMaps = new Vector();
        readMapList("listINET", remoteMaps);
        readMapList("listRMS", installedMaps);
        removeInstalledDuplicates();
        Label[] items = new Label[Game.netFiles.length + installedMaps.size() + remoteMaps.size()];

        int index;
        for (index = 0; index < Game.netFiles.length; ++index) {
            items[index] = textSprites[188 + index];
        }

        for (int i = 0; i < installedMaps.size(); ++i) {
            items[index] = new Label(((MapEntry) installedMaps.elementAt(i)).displayName);
            ++index;
        }

        for (int i = 0; i < remoteMaps.size(); ++i) {
            items[index] = new Label(((MapEntry) remoteMaps.elementAt(i)).displayName);
            ++index;
        }

        mapMenu = new Menu(items);
        mapMenu.place(-1, Label.lineHeight * 3);
    }

    /**
     * Downloads a file into record 1 of a record store with the same name, replacing or adding the
     * record. Any HTTP status other than 200 sets the error label, switches to state 55 and
     * returns 404 or 666; other exceptions, including record store errors from inside the
     * end-of-stream handler, give 666. Returns 0 on success.
     */
    private static short downloadFile(String name) {
        HttpConnection connection = null;
        InputStream input = null;
        DataInputStream dataInput = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream bufferOutput = new DataOutputStream(buffer);
        int result = 0;

        try {
            connection = (HttpConnection) Connector.open(levelsUrl + name);
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() != 200) {
                if (connection.getResponseCode() == 404) {
                    result = 404;
                    statusLabel = textSprites[312];
                } else {
                    result = 666;
                    statusLabel = textSprites[313];
                }

                setState((byte) 55, null);
                return (short) result;
            }

            input = connection.openInputStream();
            dataInput = new DataInputStream(input);

            try {
                while (true) {
                    bufferOutput.writeByte(dataInput.readByte());
                }
            } catch (EOFException endOfStream) {
                System.out.println("Input read ");
                byte[] data = buffer.toByteArray();
                RecordStore store = RecordStore.openRecordStore(name, true);

                try {
                    store.setRecord(1, data, 0, data.length);
                } catch (Exception exception) {
                    try {
                        store.addRecord(data, 0, data.length);
                    } catch (Exception addException) {
                    }
                }
                store.closeRecordStore();
            }
        } catch (Exception exception) {
            result = 666;
            statusLabel = textSprites[313];
            setState((byte) 55, null);
        } finally {
            try {
                if (dataInput != null) {
                    dataInput.close();
                }

                buffer.close();
                bufferOutput.close();
                if (input != null) {
                    input.close();
                }

                if (connection != null) {
                    connection.close();
                }
            } catch (Exception exception) {
            }

            System.gc();
        }

        return (short) result;
    }

    public static int getGameScore() {
        return Game.bestScore;
    }

    public static void pauseSound() {
        if (Sound.active) {
            sound.stop();
        }
    }

    /**
     * A single-player game that was interrupted returns to the main menu with focus on "continue";
     * a networked game stays on the game screen. Music restarts when it is switched on.
     */
    public static void onResume() {
        dirty = true;
        if (state == 12) {
            mainMenu.setFocus(0);
            if (!Game.networked) {
                if (Config.musicOn) {
                    sound.play(0, -1);
                }

                setState((byte) 8, mainMenu);
            }
        } else if (Config.musicOn) {
            sound.play(0, -1);
        }
    }

    public static void onDestroy() {
        Overlay.save(false);
        sound.release();
    }

    /**
     * Opens the scrolling text viewer (state 15), with the body laid out inside the screen
     * margins, below the title and above the buttons.
     */
    private static void showItem(Label title, Label body) {
        labelLeft = title;
        labelRight = body;
        labelRight.layout(Config.screenWidth - marginX * 2, Config.screenHeight - 20 - (Label.lineHeight << 1));
        setState((byte) 15, null);
        dirty = true;
    }

    /**
     * Records the current screen as the return point and shows how many credits are missing. For
     * example, a price of 271 with 100 credits shows "171.00 cr". It sets `state` directly, so
     * `previousState` and `previousMenu` keep their old values, and the label is centred
     * vertically the same way as `priceOffset`.
     */
    public static void showNotEnough(short price) {
        returnState = state;
        returnMenu = currentMenu;
        notEnoughLabel = new Label("");
        notEnoughLabel.append(textSprites[202]);
        notEnoughLabel.append(new Label(" "
                + formatPrice(price - credits)));

        shopOffset = notEnoughLabel.layout(Config.screenWidth - (Label.charWidth << 2), 0);
        shopOffset *= Label.lineHeight;
        shopOffset = Config.screenHeight - shopOffset >> 1;
        state = 118;
        currentMenu = null;
    }

    /**
     * After a purchase, replays the action that ran out of credits. It fakes back for the map
     * detail screen, where back or fire triggers the download, and select for any other screen. It
     * then restores that screen and runs `update` at once. With no return point recorded it does
     * nothing.
     */
    private static void loadLevelOne() {
        if (returnState != -1) {
            if (returnState == 53) {
                Keys.backPressed = true;
            } else {
                Keys.selectPressed = true;
            }

            setState(returnState, returnMenu);
            returnState = -1;
            returnMenu = null;
            update();
        }
    }

    /**
     * Multiplies by 100 and splits into whole and two-digit parts; since the input is an int, the
     * fraction is always ".00". For example, 271 gives "271.00 cr" and -5 gives "-5.00 cr".
     */
    private static String formatPrice(int amount) {
        int hundredths = amount * 100;
        String text;
        return text = hundredths / 100 + "." + (hundredths % 100 < 10 ? "0" : "") + hundredths % 100 + " cr";
    }

    /**
     * The prompt is laid out to the screen width and then again to its own text width to get its
     * line count. If that height fits above the vertically centred input line, the prompt sits
     * directly above it; otherwise the prompt starts at y 2 and the input follows. For example, on
     * a 208-pixel screen with 12-pixel lines, a 3-line prompt gives inputY 98 and promptY 62.
     */
    private static void showCodeInput() {
        textSprites[30].layout(Config.screenWidth - (Label.charWidth << 1), 0);
        int textHeight = textSprites[30].layout(textSprites[30].textWidth, 0) * Label.lineHeight;
        if ((Config.screenHeight >> 1) - (Label.lineHeight >> 1) >= textHeight) {
            inputY = (Config.screenHeight >> 1) - (Label.lineHeight >> 1);
            promptY = inputY - textHeight;
        } else {
            promptY = 2;
            inputY = promptY + textHeight;
        }

        setState((byte) 110, null);
    }
}

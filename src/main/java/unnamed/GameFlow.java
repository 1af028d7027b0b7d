/*
 * Runs the network-play menus, the lobby screens and the packet queues as a state machine on
 * static fields: `state` (115 to 120) picks the handler in `update` and the drawing in `paint`,
 * and `step` orders the sub-screens of states 116 and 117. `update` first reads the `Keys` flags
 * and moves the focused `Menu`, at most once per 300 ms. It then runs the state's handler, which
 * may hand control to `GameMain.setState`. Outgoing data is packed into `Command` objects of
 * big-endian 4-byte ints or text bytes, checked by `trySend` and queued in `copiedQueue`, while
 * `pollPacket` takes incoming ones from `inboundQueue`. `releaseSession` drops the `Board` or
 * `Roster` and zeroes `gameMode`, so `sendAction` then does nothing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public final class GameFlow {
  /**
   * Set by initialize from whether javax.bluetooth.LocalDevice can be loaded; while false, select
   * on the main menu is ignored.
   */
  public static boolean bluetoothAvailable;
  
  /**
   * When true, sleepFrame only yields and pollPacket stops recording frame times, so loops run
   * without the 30 ms frame pacing.
   */
  public static boolean yieldOnly = false;
  
  /**
   * Handled values are 115 to 120; it starts at 119 and changes only through setState.
   */
  public static byte state;
  
  /**
   * The menu that update moves with the up and down keys; null in states without a menu, which
   * skips key handling for menus.
   */
  private static Menu currentMenu = null;
  
  /**
   * Sub-step inside states 116 and 117; advanceStep increments it or jumps to the teardown step
   * 10.
   */
  public static byte step;
  
  /**
   * In states 116 and 117, makes update run the current step's setup once, after which it is
   * cleared.
   */
  public static boolean needsRedraw;
  
  /**
   * -1 when no team is set; state 116 sets 0 once the session is full, and step 4 of state 117
   * sends the name to it.
   */
  public static byte localTeam;
  
  public static boolean isNewGame;
  
  /**
   * Time of the last menu move; it is reset to 0 whenever no up or down move was handled, so the
   * next press acts at once.
   */
  private static long lastActionTime;
  
  /**
   * Eight slots; a value of 1 marks a slot as a row in fillTable and paintTable.
   */
  public static byte[] cellValues;
  
  public static boolean[] cellFlags;
  
  /**
   * Per-slot names shown in the score table; resetGame sets each to a single space.
   */
  public static String[] cellLabels;
  
  public static String statusText;
  
  public static String hintText;
  
  public static boolean serverStarted;
  
  public static boolean rosterChanged;
  
  public static boolean playerJoined;
  
  public static boolean playerLeft;
  
  public static boolean playerLost;
  
  public static boolean musicOn;
  
  public static boolean debugMode;
  
  /**
   * Alias of GameMain.textSprites indexed by fixed text ids; set only after the Bluetooth check
   * passes, so it stays null otherwise.
   */
  private static Label[] menuItems;
  
  /**
   * Caption pair drawn by paint in states 116, 117 and 119.
   */
  private static Label titleItem;
  
  private static Label subtitleItem;
  
  /**
   * Passed with titleY as the two arguments of GameMain.drawButtons in the caption states.
   */
  private static byte titleX;
  
  private static byte titleY;
  
  /**
   * Board created in state 116 step 0 with maxPeers slots; null at other times.
   */
  private static Board session;
  
  /**
   * Roster created in state 117 step 0.
   */
  private static Roster roster;
  
  public static Menu mainMenu;
  
  public static Menu listMenu;
  
  /**
   * Slot count used by resetGame and the Board; resetGame indexes cellFlags with it.
   */
  public static byte maxPeers;
  
  public static byte openSlots;
  
  /**
   * Minimum number of placed entries before the confirm step in state 116 accepts fire.
   */
  public static byte minPeers;
  
  public static boolean repaintPending;
  
  public static boolean ready;
  
  public static boolean gameOver;
  
  public static byte scoreLimit;
  
  /**
   * 0 when idle, 1 while a Board session runs, 2 while a Roster runs; picks what trySend validates
   * and what sendAction calls.
   */
  public static byte gameMode;
  
  /**
   * Read front first by pollPacket; filled through enqueue id 0 without copying.
   */
  public static Vector inboundQueue;
  
  /**
   * Receives deep copies through enqueue id 1, which is where trySend puts accepted commands.
   */
  public static Vector copiedQueue;
  
  /**
   * Filled through enqueue id 2 without copying; resetGame does not clear it.
   */
  public static Vector directQueue;
  
  /**
   * Loop flag of pollPacket; clearing it ends the wait at the next check.
   */
  public static boolean waiting;
  
  public static boolean sentAction;
  
  public static boolean ackPending;
  
  /**
   * Set true by resetGame and when adding a free index to the session fails.
   */
  public static boolean waitingForTurn;
  
  public static boolean canDraw;
  
  private static NameInput nameInput;
  
  public static String playerName;
  
  /**
   * Vertical position of the prompt text on the name screen (passed as its y in paint).
   */
  private static int boardLeft;
  
  /**
   * Left edge that centres the name field horizontally.
   */
  private static int nameX;
  
  /**
   * Vertical position of the name field, which paint draws one lineHeight below it.
   */
  private static int boardTop;
  
  /**
   * Set by startGame; when a name is accepted it turns into skipNextStep, so the main menu reruns
   * its focused item.
   */
  private static boolean returnToMenu;
  
  private static boolean skipNextStep;
  
  private static byte CHAR_HEIGHT;
  
  private static Font smallFont;
  
  public static Label[][] columnLabels;
  
  /**
   * Widest label per column, set by fillTable; null until its first call, which makes paintTable
   * return.
   */
  public static int[] columnWidths;
  
  /**
   * Header row plus one row for each filled slot.
   */
  public static int rowCount;
  
  /**
   * Sum of the column widths, before the 4-pixel padding per column that paintTable adds.
   */
  public static int tableExtraWidth;
  
  static {
    // Starting in 119 means the no-Bluetooth notice is shown until initialize switches state.
    GameFlow.state = 119;
    GameFlow.localTeam = -1;
    GameFlow.isNewGame = false;
    GameFlow.cellValues = new byte[8];
    GameFlow.cellFlags = new boolean[8];
    GameFlow.cellLabels = new String[GameFlow.cellValues.length];
    GameFlow.statusText = "";
    GameFlow.hintText = "";
    GameFlow.musicOn = true;
    GameFlow.debugMode = false;
    GameFlow.menuItems = null;
    GameFlow.titleItem = null;
    GameFlow.subtitleItem = null;
    GameFlow.titleX = -1;
    GameFlow.titleY = -1;
    GameFlow.session = null;
    GameFlow.roster = null;
    GameFlow.mainMenu = null;
    GameFlow.listMenu = null;
    GameFlow.maxPeers = 7;
    GameFlow.openSlots = 0;
    GameFlow.minPeers = 0;
    GameFlow.repaintPending = false;
    GameFlow.ready = false;
    GameFlow.gameOver = false;
    GameFlow.scoreLimit = 0;
    GameFlow.gameMode = 0;
    GameFlow.inboundQueue = new Vector();
    GameFlow.copiedQueue = new Vector();
    GameFlow.directQueue = new Vector();
    GameFlow.sentAction = false;
    GameFlow.ackPending = false;
    GameFlow.canDraw = true;
    GameFlow.nameInput = null;
    GameFlow.boardLeft = 0;
    GameFlow.nameX = 0;
    GameFlow.boardTop = 0;
    GameFlow.returnToMenu = false;
    GameFlow.skipNextStep = false;
    new Vector();
    GameFlow.CHAR_HEIGHT = 5;
    GameFlow.smallFont = null;
    // Up to nine columns; fillTable gives each of its columns a header and one row per cell.
    GameFlow.columnLabels = new Label[9][];
    GameFlow.rowCount = 1;
    GameFlow.tableExtraWidth = 0;
  }
  
  /**
   * Probes for the Bluetooth API by loading javax.bluetooth.LocalDevice. On failure it stays on
   * the notice state 119 with a redraw requested and builds nothing, so menuItems and mainMenu
   * stay null. Otherwise it builds the main menu from four text labels plus an appended fifth and
   * measures a small font. It ends with resetGame, which puts the state on 115 with mainMenu.
   */
  public static void initialize() {
    try {
      Class.forName("javax.bluetooth.LocalDevice");
      bluetoothAvailable = true;
    } catch (Exception e) {
      bluetoothAvailable = false;
      needsRedraw = true;
      setState((byte)119, null);
      return;
    } 
    menuItems = GameMain.textSprites;
    Label[] mainItems = new Label[4];
    mainItems[0] = menuItems[99];
    mainItems[1] = menuItems[100];
    mainItems[2] = menuItems[98];
    mainItems[3] = menuItems[205];
    mainMenu = new Menu(mainItems);
    // Item 3 (text 205) is enabled only when GameMain.subscriptionExpired is set.
    if (!GameMain.subscriptionExpired)
      mainMenu.setItemEnabled(3, false); 
    mainMenu.append(menuItems[101]);
    mainMenu.place(-1, -2);
    mainMenu.setFocus(0);
    // Face 32, style 0 and size 8 are the MIDP Font constants for a monospace, plain, small font.
    smallFont = Font.getFont(32, 0, 8);
    CHAR_HEIGHT = (byte)smallFont.getHeight();
    resetGame();
  }
  
  /**
   * Sends the leave actions before releaseSession, because sendAction reads the session or roster
   * that releaseSession nulls. In mode 1 each slot below maxPeers gets action 5, though only slots
   * with a label send. Otherwise action 6 goes to slot 0, which in mode 2 records on the roster
   * and in mode 0 does nothing. It then returns to the main menu and clears the Game counters, two
   * of the queues and all eight cells.
   */
  public static void resetGame() {
    if (gameMode == 1) {
      for (byte i = 0; i < maxPeers; i = (byte)(i + 1))
        sendAction((byte)i, (byte)5); 
    } else {
      isNewGame = true;
      sendAction((byte)0, (byte)6);
    } 
    releaseSession();
    setState((byte)115, mainMenu);
    Game.playerCount = 8;
    Game.botCount = 0;
    inboundQueue.removeAllElements();
    copiedQueue.removeAllElements();
    gameMode = 0;
    step = 0;
    waitingForTurn = true;
    titleItem = null;
    subtitleItem = null;
    needsRedraw = true;
    localTeam = -1;
    Game.matchStarted = false;
    for (byte i = 0; i < 8; i = (byte)(i + 1)) {
      cellLabels[i] = " ";
      cellValues[i] = 0;
      cellFlags[i] = false;
    } 
    // maxPeers must not exceed 8, the length of cellFlags.
    for (byte i = 0; i < maxPeers; i = (byte)(i + 1))
      cellFlags[i] = false; 
    for (byte i = 1; i < cellValues.length; i = (byte)(i + 1)) {
      cellLabels[i] = " ";
      cellValues[i] = 0;
    } 
  }
  
  /**
   * Lays out the name-entry screen and switches to state 120. The field is 8 gaps wide, cut to the
   * screen width less two line heights when it would not fit. For example, a screen 176 wide with
   * a gap of 12 gives width 96 and nameX (176-96)>>1 = 40.
   */
  private static void startGame(boolean fromMenu) {
    returnToMenu = fromMenu;
    if (playerName == "")
      playerName = "player"; 
    int maxWidth;
    if ((maxWidth = Label.gap * 8) >= Config.screenWidth)
      maxWidth = Config.screenWidth - (Label.lineHeight << 1); 
    nameX = Config.screenWidth - maxWidth >> 1;
    nameInput = new NameInput(playerName, maxWidth, 8, false);
    // Wraps text 58 to the screen width less two character widths, then lays it out again at its
    // own textWidth; that second call's return times lineHeight is the block height.
    menuItems[58].layout(Config.screenWidth - (Label.charWidth << 1), 0);
    int boardHeight = menuItems[58].layout(menuItems[58].textWidth, 0) * Label.lineHeight;
    // If the block fits above the middle, the field sits half a line above centre and the text
    // ends there. For example, height 208, lineHeight 16 and block 48 give boardTop 96 and
    // boardLeft 48; otherwise the text starts at y 2.
    if ((Config.screenHeight >> 1) - (Label.lineHeight >> 1) >= boardHeight) {
      boardTop = (Config.screenHeight >> 1) - (Label.lineHeight >> 1);
      boardLeft = boardTop - boardHeight;
    } else {
      boardLeft = 2;
      boardTop = boardLeft + boardHeight;
    } 
    // switch to the name entry screen
    setState((byte)120, null);
  }
  
  /**
   * Called each frame. poll holds the back key and back holds the select key, and both are
   * consumed here. A focused menu moves on up or down and returns before the state handler runs.
   * Select clears the fire and select flags and falls through, so the handler sees it through
   * back.
   */
  public static void update() {
    boolean poll = false;
    boolean back = false;
    boolean stop = false;
    if (poll = Keys.backPressed)
      Keys.backPressed = false; 
    if (currentMenu != null) {
      if (currentMenu.isDirty())
        GameMain.dirty = true; 
      if (!(back = Keys.selectPressed)) {
        if (Keys.upPressed) {
          // Presses within 300 ms of the last move are dropped, but the frame still returns; for
          // example, moves at 1000 and 1200 ms leave only the first.
          if (Midlet.currentTime - lastActionTime > 300L) {
            lastActionTime = Midlet.currentTime;
            currentMenu.moveUp();
            GameMain.dirty = true;
          } 
          return;
        } 
        if (Keys.downPressed) {
          if (Midlet.currentTime - lastActionTime > 300L) {
            lastActionTime = Midlet.currentTime;
            currentMenu.moveDown();
            GameMain.dirty = true;
          } 
          return;
        } 
      } else {
        Keys.firePressed = false;
        Keys.selectPressed = false;
        GameMain.dirty = true;
      } 
      // Reached on select or when neither up nor down was handled, so the next up or down press
      // moves immediately.
      lastActionTime = 0L;
    } 
    switch (GameFlow.state) {
      case 115:
        // Set after a name is entered from items 0 or 1, so this frame acts as if select were
        // pressed on the still-focused item.
        if (skipNextStep) {
          back = true;
          skipNextStep = false;
        } 
        if (back) {
          if (!bluetoothAvailable)
            return; 
          playerName = Game.playerName;
          switch (mainMenu.selectedIndex) {
            case 0:
              // An empty name first opens name entry with return set, so the same item runs once a
              // name is given.
              if (playerName == "") {
                startGame(true);
              } else {
                needsRedraw = true;
                step = 0;
                // Mode 1 goes to the Board lobby in state 116; item 1 below uses mode 2 and the
                // Roster lobby in state 117.
                gameMode = 1;
                setState((byte)116, null);
              } 
              break;
            case 1:
              if (playerName == "") {
                startGame(true);
              } else {
                needsRedraw = true;
                step = 0;
                gameMode = 2;
                setState((byte)117, null);
              } 
              break;
            case 2:
              Keys.reset();
              Keys.selectPressed = false;
              startGame(false);
              break;
            case 3:
              if (GameMain.firstLaunch) {
                GameMain.setState((byte)111, null);
                break;
              } 
              GameMain.setState((byte)112, GameMain.subscriptionMenu);
              break;
            case 4:
              // the appended last item (text 101) leaves the network menu, as the back key does
              resetGame();
              GameMain.playMenu.setFocus(0);
              GameMain.setState((byte)117, GameMain.playMenu);
              return;
          } 
          needsRedraw = true;
          GameMain.dirty = true;
          return;
        } 
        // The back key leaves network play for the game's play menu after tearing everything down.
        if (poll) {
          resetGame();
          GameMain.playMenu.setFocus(0);
          GameMain.setState((byte)117, GameMain.playMenu);
          return;
        } 
        break;
      case 116:
        if (needsRedraw) {
          switch (step) {
            case 0:
              titleItem = null;
              subtitleItem = null;
              showTitle(true);
              // Control passes to GameMain state 12 here; the steps after this depend on
              // advanceStep or on the fire handling below.
              session = new Board(maxPeers);
              Game.menuMode = 14;
              GameMain.setState((byte)12, null);
              break;
            case 1:
              titleItem = menuItems[80];
              // Only the left key cancels here (below), so the label goes there.
              titleX = 12;
              titleY = -1;
              GameMain.dirty = true;
              break;
            case 2:
              titleItem = menuItems[81];
              // Builds a caption such as "(text82 2/3)", and adds " ^(text106 3)" when openSlots
              // is below maxPeers.
              subtitleItem = new Label("(");
              subtitleItem.append(menuItems[82]);
              subtitleItem.append(new Label(" " + Integer.toString(session.placed) + "/" + openSlots + ")"));
              if (openSlots < maxPeers) {
                subtitleItem.append(new Label(" ^("));
                subtitleItem.append(GameMain.textSprites[106]);
                subtitleItem.append(new Label(" " + openSlots + ")"));
              } 
              // The confirm button (117) is offered only once enough entries are placed; otherwise
              // titleY is -1.
              if (session.placed >= minPeers) {
                titleY = 117;
              } else {
                titleY = -1;
              } 
              titleX = 12;
              GameMain.dirty = true;
              break;
            case 3:
              // If the session is not yet full, the step drops back to 2, so the lobby caption is
              // rebuilt and the confirm can be tried again.
              if (session.isFull()) {
                localTeam = 0;
                Game.nextSubState = 2;
                waitingForTurn = false;
                GameMain.subState = 0;
                GameMain.setState((byte)60, null);
                break;
              } 
              step--;
              needsRedraw = true;
              GameMain.dirty = true;
              break;
            case 10:
              showTitle(false);
              releaseSession();
              break;
          } 
          needsRedraw = false;
        } 
        // Fire or back; in step 2 with enough entries this commits the free indices, and in step
        // 10 it returns to the main menu.
        if (poll || Keys.firePressed) {
          Keys.reset();
          Keys.firePressed = false;
          Keys.backPressed = false;
          if (step == 2 && session.placed >= minPeers) {
            // add every free index; an index that fails is removed again and stops the loop
            boolean committed = true;
            byte idx;
            for (idx = firstIndex(); committed && idx != -1; idx = nextIndex(idx)) {
              try {
                session.add(idx, false);
                committed = true;
              } catch (Exception e) {
                committed = false;
              } 
              if (!committed)
                session.remove(idx); 
            } 
            // Only when every index was added does step 3 run its fullness check; a failure leaves
            // the step at 2 and sets waitingForTurn.
            if (committed) {
              step = (byte)(step + 1);
            } else {
              waitingForTurn = true;
            } 
            needsRedraw = true;
            GameMain.dirty = true;
          } 
          if (step == 10) {
            mainMenu.setFocus(0);
            setState((byte)115, mainMenu);
            GameMain.dirty = true;
            return;
          } 
        } else if (Keys.selectPressed && !Keys.firePressed) {
          Keys.reset();
          Keys.selectPressed = false;
          if (step == 1 || step == 2) {
            resetGame();
            GameMain.setState((byte)117, GameMain.playMenu);
            return;
          } 
        } 
        break;
      case 117:
        if (needsRedraw) {
          switch (step) {
            case 0:
              titleItem = null;
              subtitleItem = null;
              showTitle(true);
              roster = new Roster();
              break;
            case 1:
              roster.begin();
              titleItem = menuItems[83];
              titleX = -1;
              titleY = 12;
              GameMain.dirty = true;
              break;
            case 2:
              buildListMenu();
              setState((byte)118, listMenu);
              GameMain.dirty = true;
              break;
            case 3:
              titleItem = menuItems[84];
              titleX = -1;
              titleY = 12;
              GameMain.dirty = true;
              break;
            case 4:
              // Hands play to GameMain state 12 and sends the player name as type 122 to
              // localTeam.
              Game.nextSubState = 2;
              System.out.println("GamePlay.mode " + Game.menuMode);
              Game.menuMode = 0;
              GameMain.setState((byte)12, null);
              sendText(Game.playerName, (byte)122, localTeam);
              break;
            case 10:
              showTitle(false);
              releaseSession();
              break;
            // Steps 11 and 12 release the session before showing their message, and back from
            // steps 10 to 12 goes to the play menu.
            case 11:
              releaseSession();
              titleItem = menuItems[85];
              titleX = -1;
              titleY = 13;
              GameMain.dirty = true;
              break;
            case 12:
              releaseSession();
              titleItem = menuItems[86];
              titleX = -1;
              titleY = 13;
              GameMain.dirty = true;
              break;
            case 14:
              titleItem = menuItems[87];
              titleX = -1;
              titleY = 13;
              GameMain.dirty = true;
              break;
            case 15:
              titleItem = menuItems[96];
              titleX = -1;
              titleY = 13;
              GameMain.dirty = true;
              break;
            case 16:
              titleItem = menuItems[103];
              titleX = -1;
              titleY = 13;
              GameMain.dirty = true;
              break;
          } 
          needsRedraw = false;
        } 
        if (poll) {
          Keys.reset();
          Keys.backPressed = false;
          if (step >= 10 && step <= 12) {
            releaseSession();
            GameMain.setState((byte)117, GameMain.playMenu);
          } 
          // Steps 14 to 16 are messages after a list choice, and back returns to the list built in
          // step 2.
          if (step >= 14 && step <= 16) {
            setState((byte)118, listMenu);
            GameMain.dirty = true;
          } 
        } 
        // poll still holds the same key press, so step 1 commits the roster and step 3 tears down
        // on that same back press.
        if (poll) {
          Keys.reset();
          Keys.backPressed = false;
          if (step == 1) {
            roster.commit();
            resetGame();
            GameMain.setState((byte)117, GameMain.playMenu);
            return;
          } 
          if (step == 3) {
            resetGame();
            GameMain.setState((byte)117, GameMain.playMenu);
            return;
          } 
        } 
        break;
      case 118:
        if (back) {
          Keys.reset();
          needsRedraw = true;
          setState((byte)117, null);
          // The chosen index goes to roster.addEntry; true advances from step 2 to 3, and false
          // shows message step 14.
          stop = roster.addEntry((byte)listMenu.selectedIndex);
          if (stop) {
            step = (byte)(step + 1);
          } else {
            step = (byte)14;
          } 
          return;
        } 
        if (poll) {
          Keys.reset();
          resetGame();
          GameMain.setState((byte)117, GameMain.playMenu);
          return;
        } 
        break;
      case 119:
        // needsRedraw is not cleared in this state, so GameMain.dirty is set again on every frame
        // while it stays true.
        if (needsRedraw) {
          titleItem = GameMain.textSprites[89];
          subtitleItem = null;
          titleX = -1;
          titleY = 13;
          GameMain.dirty = true;
        } 
        if (poll) {
          Keys.reset();
          Keys.backPressed = false;
          GameMain.setState((byte)117, GameMain.playMenu);
        } 
        break;
      case 120:
        // Select accepts the name unless the last key code is 53; the name is trimmed and
        // lowercased, and an empty result keeps the screen open.
        if (Keys.selectPressed && Keys.lastKey != 53) {
          Keys.reset();
          Keys.selectPressed = false;
          playerName = nameInput.text;
          playerName = playerName.trim();
          playerName = playerName.toLowerCase();
          if (playerName.length() > 0) {
            Game.playerName = playerName;
            if (returnToMenu) {
              skipNextStep = true;
              returnToMenu = false;
            } 
            setState((byte)115, mainMenu);
            return;
          } 
          break;
        } 
        // Back leaves without saving, unless the last key was Config.cancelKey, and clears the
        // return flags so the menu does not rerun an item.
        if (poll && Keys.lastKey != Config.cancelKey) {
          Keys.reset();
          Keys.backPressed = false;
          skipNextStep = false;
          returnToMenu = false;
          setState((byte)115, mainMenu);
          return;
        } 
        nameInput.tick();
        break;
    } 
  }
  
  /**
   * true shows text 90 with button arguments (-1, 12); false shows text 91 with (13, -1).
   */
  private static void showTitle(boolean join) {
    if (join) {
      titleItem = menuItems[90];
      titleX = -1;
      titleY = 12;
    } else {
      titleItem = menuItems[91];
      titleX = 13;
      titleY = -1;
    } 
    needsRedraw = true;
    GameMain.dirty = true;
  }
  
  /**
   * Draws only while GameMain.dirty is set, and never clears it. State 120 falls out of the switch
   * to draw the prompt, the name field and its buttons, while any state not listed draws nothing.
   */
  public static void paint(Graphics g) {
    if (!GameMain.dirty)
      return; 
    switch (state) {
      case 115:
        mainMenu.paint(g);
        GameMain.drawButtons(g, 7, 8);
        return;
      case 116:
      case 117:
      case 119:
        Game.drawCaption(g, titleItem, subtitleItem);
        GameMain.drawButtons(g, titleX, titleY);
        return;
      case 118:
        listMenu.paint(g);
        GameMain.drawButtons(g, 7, 12);
        return;
      case 120:
        break;
      default:
        return;
    } 
    menuItems[58].draw(g, -199, boardLeft);
    nameInput.drawField(g, nameX, boardTop + Label.lineHeight, true);
    GameMain.drawButtons(g, 13, 12);
  }
  
  /**
   * A null menu turns off the up, down and select handling for menus in update.
   */
  private static void setState(byte newState, Menu menu) {
    state = newState;
    currentMenu = menu;
  }
  
  /**
   * A backward move jumps to step 10, the teardown step in both states 116 and 117; both branches
   * request a redraw.
   */
  public static void advanceStep(boolean forward) {
    if (forward) {
      step = (byte)(step + 1);
    } else {
      step = 10;
    } 
    needsRedraw = true;
    GameMain.dirty = true;
  }
  
  /**
   * Lists the roster entries that roster.filter returns, given text 93, with text 92 appended as
   * the last item.
   */
  private static void buildListMenu() {
    Label[] labels = roster.filter(menuItems[93]);
    listMenu = new Menu(labels);
    listMenu.append(menuItems[92]);
    listMenu.place(-1, -2);
    listMenu.setFocus(0);
  }
  
  /**
   * Caps the loop at one pass per 30 ms; for example, 12 ms after lastFrameTime it sleeps 18 ms,
   * and after 30 ms or more it only yields.
   */
  public static void sleepFrame(long lastFrameTime) {
    if (!yieldOnly) {
      long elapsed;
      if ((elapsed = System.currentTimeMillis() - lastFrameTime) < 30L) {
        try {
          Thread.sleep(30L - elapsed);
        } catch (Exception e) {}
      } else {
        Thread.yield();
      } 
    } else {
      Thread.yield();
    } 
  }
  
  /**
   * Returns -1 without a session, which ends the add loop in state 116 at once.
   */
  private static byte firstIndex() {
    byte result = -1;
    if (session != null)
      result = session.firstFree(); 
    return result;
  }
  
  private static byte nextIndex(byte lastIndex) {
    byte result = -1;
    if (session != null)
      result = session.nextAfter(lastIndex); 
    return result;
  }
  
  /**
   * In modes 1 and 2 the first argument length must pass PacketValidator; in mode 0 every command
   * is accepted. Accepted commands are deep-copied into copiedQueue, so later changes to the
   * caller's arrays do not reach the queued one.
   */
  public static boolean trySend(Command data) {
    boolean accepted = true;
    if (gameMode == 1)
      accepted = PacketValidator.isValid(data.lengths[0]); 
    if (gameMode == 2)
      accepted = PacketValidator.isValid(data.lengths[0]); 
    if (accepted)
      enqueue((byte)1, data); 
    return accepted;
  }
  
  /**
   * Waits for the oldest inbound command, checking about once per frame through sleepFrame. A
   * timeout of 0 waits until one arrives or waiting is cleared; otherwise it returns null once
   * timeout ms have passed with the queue empty.
   */
  public static Command pollPacket(long timeout) {
    Command result = null;
    long lastFrame = 0L;
    long startTime = System.currentTimeMillis();
    for (waiting = true; waiting && (timeout == 0L || System.currentTimeMillis() - startTime <= timeout); sleepFrame(lastFrame)) {
      if (!yieldOnly)
        lastFrame = System.currentTimeMillis(); 
      if (0 < inboundQueue.size()) {
        result = (Command)inboundQueue.elementAt(0);
        inboundQueue.removeElementAt(0);
        waiting = false;
      } 
    } 
    return result;
  }
  
  /**
   * Ids 0 and 2 queue the same object, and id 1 queues a copy; any other id leaves targetQueue
   * null, so addElement throws NullPointerException.
   */
  public static void enqueue(byte queueId, Command data) {
    Vector targetQueue = null;
    if (queueId == 0)
      targetQueue = inboundQueue; 
    if (queueId == 1)
      targetQueue = copiedQueue; 
    if (queueId == 2)
      targetQueue = directQueue; 
    Command payload = null;
    if (queueId == 0 || queueId == 2)
      payload = data; 
    if (queueId == 1)
      payload = copyPacket(data); 
    targetQueue.addElement(payload);
  }
  
  /**
   * Fields are nulled after release, so a repeat call only zeroes gameMode again.
   */
  private static void releaseSession() {
    if (session != null) {
      session.release();
      session = null;
    } 
    if (roster != null) {
      roster.close();
      roster = null;
    } 
    // Without a session or roster, sendAction must not reach for one.
    gameMode = 0;
  }
  
  // big-endian encoding
  public static byte[] intToBytes(int value) {
    byte[] buffer = new byte[4];
    buffer[0] = (byte)(value >> 24);
    // Shifting left then arithmetically right isolates one byte; for example, 0x01020304 gives {1,
    // 2, 3, 4}, and -1 gives four bytes of -1.
    buffer[1] = (byte)(value << 8 >> 24);
    buffer[2] = (byte)(value << 16 >> 24);
    buffer[3] = (byte)(value << 24 >> 24);
    return buffer;
  }
  
  /**
   * Inverse of intToBytes; masking with 0xFF undoes the sign extension of each byte. A null buffer
   * gives 0, and fewer than four bytes throws ArrayIndexOutOfBoundsException.
   */
  public static int bytesToInt(byte[] buffer) {
    int value = 0;
    if (buffer != null) {
      value = (buffer[0] & 0xFF) << 24;
      value += (buffer[1] & 0xFF) << 16;
      value += (buffer[2] & 0xFF) << 8;
      value += buffer[3] & 0xFF;
    } 
    return value;
  }
  
  /**
   * Makes new argument arrays of each recorded length; an entry with length 0 or less gets a null
   * argument even if the source had one.
   */
  private static Command copyPacket(Command source) {
    Command copy = new Command(source.lengths.length);
    copy.receiver = source.receiver;
    copy.sender = source.sender;
    copy.type = source.type;
    copy.target = source.target;
    for (int i = 0; i < source.lengths.length; i++) {
      copy.lengths[i] = source.lengths[i];
      if (copy.lengths[i] > 0) {
        copy.args[i] = new byte[copy.lengths[i]];
        System.arraycopy(source.args[i], 0, copy.args[i], 0, source.lengths[i]);
      } else {
        copy.args[i] = null;
      } 
    } 
    return copy;
  }
  
  /**
   * Returns 1 when the session has a label at the index, else 0; a session must exist.
   */
  public static int isCellFilled(byte cellIndex) {
    if (session.cellLabels[cellIndex] != null)
      return 1; 
    return 0;
  }
  
  /**
   * With the default scoreLimit 0 this is always false.
   */
  public static boolean belowScoreLimit() {
    if (session.placed < scoreLimit)
      return true; 
    return false;
  }
  
  public static boolean hasPeers() {
    return session != null && session.placed > 0;
  }
  
  /**
   * gameMode is tested first, so the session is read only in mode 1.
   */
  public static boolean isHostAlone() {
    if (gameMode == 1 && session.placed == 0)
      return true; 
    return false;
  }
  
  public static byte joinedCount() {
    if (gameMode == 1)
      return session.placed; 
    return 0;
  }
  
  /**
   * Fills the score table that key 5 shows in a match: a name and a kills column, one row per
   * player (cellValues 1), with the names and kills that the results screen shows at the end.
   */
  public static void fillTable() {
    // The header sits in row 0, and slot r's labels go in row r+1, so a column holds up to 1 + 8
    // labels.
    columnLabels[0] = new Label[9];
    columnLabels[1] = new Label[9];
    columnLabels[0][0] = menuItems[98];
    columnLabels[1][0] = menuItems[121];
    rowCount = 1;
    for (int row = 0; row < 8; row++) {
      if (cellValues[row] == 1) {
        // Kills come from the first unit of that team when the team index is within unitsByTeam,
        // and 0 otherwise.
        Unit unit = (row < SceneLoader.unitsByTeam.length) ? SceneLoader.unitsByTeam[row][0] : null;
        columnLabels[0][row + 1] = new Label(cellLabels[row]);
        columnLabels[1][row + 1] = new Label(Integer.toString((unit == null) ? 0 : unit.kills));
        rowCount++;
      } 
    } 
    columnWidths = new int[2];
    tableExtraWidth = 0;
    // Each column is as wide as its widest label; for example, a 30-pixel header with names of 40
    // and 25 gives 40.
    for (int col = 0; col < 2; col++) {
      for (int row = 0; row < 9; row++) {
        if (columnLabels[col][row] != null && columnLabels[col][row].width > columnWidths[col])
          columnWidths[col] = columnLabels[col][row].width; 
      } 
      tableExtraWidth += columnWidths[col];
    } 
  }
  
  /**
   * A left of -1 centres the table at its natural width; any other value draws it from x 0 across
   * the screen. For example, widths 40 and 20 on a screen 176 wide give width 60 + 2*4 = 68 and
   * left (176-68)>>1 = 54. A top of -1 centres it vertically. Rows are read from cellValues again,
   * so they must still match the last fillTable call.
   */
  public static void paintTable(Graphics g, int left, int top) {
    if (columnWidths == null || columnLabels == null)
      return; 
    // Rows are gap + 2 pixels tall; top -1 centres the table on the screen.
    int lineHeight = Label.gap + 2;
    int tableHeight = rowCount * lineHeight;
    if (top == -1)
      top = Config.screenHeight - tableHeight >> 1; 
    int tableLeft;
    int tableWidth;
    if (left == -1) {
      tableWidth = tableExtraWidth + columnWidths.length * 4;
      tableLeft = Config.screenWidth - tableWidth >> 1;
    } else {
      tableLeft = 0;
      tableWidth = Config.screenWidth - 1;
    } 
    g.setColor(0, 30, 100);
    g.drawRect(tableLeft, top, tableWidth, tableHeight);
    int currentX = tableLeft;
    for (int col = 0; col < columnWidths.length; col++) {
      int rowY = 0;
      int cellX;
      // Two pixels of padding on each side of a column, which matches the 4 per column in the
      // width.
      currentX += 2;
      cellX = currentX;
      columnLabels[col][0].draw(g, cellX, top + rowY * lineHeight);
      rowY++;
      g.drawLine(tableLeft, top + rowY * lineHeight, tableLeft + tableWidth, top + rowY * lineHeight);
      for (int row = 0; row < 8; row++) {
        if (cellValues[row] == 1) {
          if (columnLabels[col] != null && columnLabels[col][row + 1] != null)
            columnLabels[col][row + 1].draw(g, cellX, top + rowY * lineHeight); 
          rowY++;
          g.drawLine(tableLeft, top + rowY * lineHeight, tableLeft + tableWidth, top + rowY * lineHeight);
        } 
      } 
      // A vertical divider is drawn at the right edge of each column.
      currentX += columnWidths[col] + 2;
      g.drawLine(currentX, top, currentX, top + tableHeight);
    } 
  }
  
  /**
   * In mode 1 a slot with a label places that label, its value, the action and localTeam on the
   * session. In mode 2 it records (0, 1) on the roster whatever the slot or action, and in mode 0
   * nothing is sent.
   */
  public static void sendAction(byte cellIndex, byte action) {
    if (gameMode == 1 && session.cellLabels[cellIndex] != null) {
      sentAction = true;
      session.place(session.cellLabels[cellIndex], session.cellValues[cellIndex], action, localTeam);
    } 
    if (gameMode == 2)
      roster.record((byte)0, (byte)1); 
  }
  
  /**
   * Like the other send helpers, it packs its arguments in order, and on rejection by trySend it
   * only shows network message 0.
   */
  public static void sendBytesWithInt(byte[] data, int value, byte typeId, byte targetId) {
    Command cmd = new Command(2);
    cmd.args[0] = data;
    cmd.args[1] = intToBytes(value);
    cmd.type = typeId;
    // Lengths are stored as bytes, so a payload over 127 bytes wraps; for example, 200 becomes
    // -56.
    cmd.lengths[0] = (byte)cmd.args[0].length;
    cmd.lengths[1] = (byte)cmd.args[1].length;
    cmd.target = targetId;
    if (!trySend(cmd)) {
      Game.showNetworkMessage((byte)0);
      return;
    } 
  }
  
  public static void sendInt(int value, byte typeId, byte targetId) {
    Command cmd = new Command(1);
    cmd.args[0] = intToBytes(value);
    cmd.type = typeId;
    cmd.lengths[0] = (byte)cmd.args[0].length;
    cmd.target = targetId;
    if (!trySend(cmd)) {
      Game.showNetworkMessage((byte)0);
      return;
    } 
  }
  
  public static void sendIntPair(int first, int second, byte typeId, byte targetId) {
    Command cmd = new Command(2);
    cmd.args[0] = intToBytes(first);
    cmd.args[1] = intToBytes(second);
    cmd.lengths[0] = (byte)cmd.args[0].length;
    cmd.lengths[1] = (byte)cmd.args[1].length;
    cmd.type = typeId;
    cmd.target = targetId;
    if (!trySend(cmd)) {
      Game.showNetworkMessage((byte)0);
      return;
    } 
  }
  
  public static void sendIntQuad(int a, int b, int c, int d, byte typeId, byte targetId) {
    Command cmd = new Command(4);
    cmd.args[0] = intToBytes(a);
    cmd.args[1] = intToBytes(b);
    cmd.args[2] = intToBytes(c);
    cmd.args[3] = intToBytes(d);
    cmd.lengths[0] = (byte)cmd.args[0].length;
    cmd.lengths[1] = (byte)cmd.args[1].length;
    cmd.lengths[2] = (byte)cmd.args[2].length;
    cmd.lengths[3] = (byte)cmd.args[3].length;
    cmd.type = typeId;
    cmd.target = targetId;
    if (!trySend(cmd)) {
      Game.showNetworkMessage((byte)0);
      return;
    } 
  }
  
  /**
   * kind is widened to int, so it travels as four bytes like the other values.
   */
  public static void sendTypedPair(byte kind, int value, int extra, byte typeId, byte targetId) {
    Command cmd = new Command(3);
    cmd.args[0] = intToBytes(kind);
    cmd.args[1] = intToBytes(value);
    cmd.args[2] = intToBytes(extra);
    cmd.lengths[0] = (byte)cmd.args[0].length;
    cmd.lengths[1] = (byte)cmd.args[1].length;
    cmd.lengths[2] = (byte)cmd.args[2].length;
    cmd.type = typeId;
    cmd.target = targetId;
    if (!trySend(cmd)) {
      Game.showNetworkMessage((byte)0);
      return;
    } 
  }
  
  /**
   * Six arguments, each as four big-endian bytes, including the byte-sized kind and extra.
   */
  public static void sendTypedQuad(byte kind, int a, int b, int c, int d, byte extra, byte typeId, byte targetId) {
    Command cmd = new Command(6);
    cmd.args[0] = intToBytes(kind);
    cmd.args[1] = intToBytes(a);
    cmd.args[2] = intToBytes(b);
    cmd.args[3] = intToBytes(c);
    cmd.args[4] = intToBytes(d);
    cmd.args[5] = intToBytes(extra);
    cmd.lengths[0] = (byte)cmd.args[0].length;
    cmd.lengths[1] = (byte)cmd.args[1].length;
    cmd.lengths[2] = (byte)cmd.args[2].length;
    cmd.lengths[3] = (byte)cmd.args[3].length;
    cmd.lengths[4] = (byte)cmd.args[4].length;
    cmd.lengths[5] = (byte)cmd.args[5].length;
    cmd.type = typeId;
    cmd.target = targetId;
    if (!trySend(cmd)) {
      Game.showNetworkMessage((byte)0);
      return;
    } 
  }
  
  /**
   * Text is encoded with the platform default charset. A RuntimeException, such as one from null
   * text, is printed and the send is skipped.
   */
  public static void sendText(String text, byte typeId, byte targetId) {
    try {
      Command cmd = new Command(1);
      cmd.args[0] = text.getBytes();
      cmd.type = typeId;
      cmd.lengths[0] = (byte)cmd.args[0].length;
      cmd.target = targetId;
      if (!trySend(cmd)) {
        Game.showNetworkMessage((byte)0);
        return;
      } 
      return;
    } catch (RuntimeException e) {
      e.printStackTrace();
      return;
    } 
  }
  
  /**
   * Unlike sendText this has no catch, so null text throws NullPointerException to the caller.
   */
  public static void sendTextWithCode(String text, byte code, byte typeId, byte targetId) {
    Command cmd = new Command(2);
    cmd.args[0] = text.getBytes();
    cmd.args[1] = intToBytes(code);
    cmd.type = typeId;
    cmd.lengths[0] = (byte)cmd.args[0].length;
    cmd.lengths[1] = (byte)cmd.args[1].length;
    cmd.target = targetId;
    if (!trySend(cmd)) {
      Game.showNetworkMessage((byte)0);
      return;
    } 
  }
}

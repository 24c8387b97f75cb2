/*
 * Runs the whole game on a full-screen canvas with a single loop thread. On each frame the loop
 * turns key events into just-pressed bits, advances the current screen state or play sub-state,
 * applies any fade-driven transition, then repaints synchronously and waits until about 83 ms have
 * passed. Key callbacks on the system thread write a bit mask into a shared array, and the loop
 * reads it at the next tick. setState records each earlier state on a small byte stack, which
 * serves for going back and for picking backgrounds. The class also keeps progress flags, saves
 * and loads them through a record store, steers a camera rectangle, and drives MIDI players with
 * loop counting.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas
  implements Runnable, PlayerListener
{
  /**
   * Top-level screen values stored in state. paint, updateTick and setState switch on them, and
   * drawOptionsScreen and drawHelpScreen compare the value 20 literally against the back stack.
   */
  public static final int STATE_START = 1;
  public static final int STATE_SOUND_PROMPT = 2;
  public static final int STATE_LOADING = 3;
  public static final int STATE_MAIN_MENU = 4;
  public static final int STATE_PLAYING = 5;
  public static final int STATE_OPTIONS = 6;
  public static final int STATE_HELP = 8;
  public static final int STATE_GAME_MENU = 20;
  public static final int STATE_ENDING = 25;
  public static final int STATE_EXIT = 100;
  public static final int ITEM_NONE = 0;
  public static final int ITEM_FIRST = 1;
  public static final int ITEM_THIRD = 3;
  public static final int ITEM_FOURTH = 4;
  public static final int ITEM_FIFTH = 5;
  public static final int ITEM_SIXTH = 6;
  public static final int ITEM_SEVENTH = 7;
  public static final int ITEM_EIGHTH = 8;
  public static final int ITEM_NINTH = 9;
  public static final int PHASE_IDLE = 0;
  public static final int PHASE_ACTIVE = 1;
  public static final int PHASE_DONE = 2;
  public static final int DIR_NONE = 0;
  public static final int DIR_UP = 1;
  public static final int SPEED_SLOW = 5;
  public static final int LEVEL_NONE = 0;
  public static final int LEVEL_ONE = 1;
  public static final int LEVEL_TWO = 2;
  public static final int LEVEL_THREE = 3;
  public static final int LEVEL_FOUR = 4;
  public static final int LEVEL_FIVE = 5;
  public static final int MUSIC_NONE = 0;
  public static final int MUSIC_TITLE = 1;
  public static final int MUSIC_STAGE = 2;
  public static final int MUSIC_BOSS = 3;
  public static final int MUSIC_ENDING = 4;
  public static final int SLOT_COUNT = 8;
  int screenTick;
  /**
   * Bits that went from released to pressed at the latest updateKeyEdges call. The field is static
   * so that isKeyJustPressed can be called without an instance.
   */
  static int keysPressed;
  int keyBits;
  long lastKeyDownTime;
  long lastKeyUpTime;
  /**
   * Aliases GameUtil.screenSize (see initInput). Index 0 is the live key mask and 1 the mask seen
   * at the previous tick. Index 2 is the length of the last press and 3 the gap before it, both
   * counted in GameUtil.startTime frames. Only indices 0 to 3 are written here; higher indices are
   * read as screen measures.
   */
  private int[] keyState;
  boolean needsRedraw;
  boolean isVisible;
  boolean isPaused;
  /**
   * Minimum frame length used by run; 83 ms gives roughly 12 frames per second.
   */
  long frameDelayMs = 83;
  static final int TIMEOUT_TICKS = 12;
  /**
   * Holds the Graphics only while paint runs, for the draw helpers; it is null between frames.
   */
  static Graphics currentGraphics;
  /**
   * Back stack of earlier states, one byte each, SLOT_COUNT entries long; a stackTop of -1 means
   * empty.
   */
  byte[] stack;
  int stackTop = -1;
  public static Level currentLevel;
  public Unit selector;
  int state;
  int subState = 0;
  int pendingDelay = 0;
  int startLives = 2;
  int retryCount = 0;
  MenuScreen view;
  TileMap stage;
  Rect cameraRect;
  Rect cursorRect;
  Rect boundsRect;
  Rect offsetRect;
  int selectorMode;
  int targetX;
  int targetY;
  static int frameIndex;
  int introTimer;
  int scrollOffset;
  GameUnit spareUnit;
  /**
   * Effects updated by updateObjects and drawn by updateObjectList; entries whose stateIndex
   * reaches 31 are removed.
   */
  Vector objects = new Vector();
  boolean saveLocked;
  RecordStore saveStore;
  /**
   * Tells whether the store already holds records. It decides between setRecord and the first pair
   * of addRecord calls, and whether a load does anything.
   */
  boolean saveExists = false;
  boolean loadPending = false;
  int loadSlot = 1;
  boolean saveAllowed = false;
  /**
   * While positive, the saved banner is shown in play; it drops by one per painted frame.
   */
  int savedBannerTimer;
  /**
   * Target of a deferred setState, or -1 when none is pending.
   */
  int pendingState;
  int pendingSubState;
  public static StringBuffer textBuffer = new StringBuffer();
  public String loadingText = "\u6570\u636e\u8f7d\u5165\u4e2d";
  static boolean resetPending;
  boolean sceneFlag;
  public int selectedSlot = 0;
  int messageTimer;
  int offsetX;
  int offsetY;
  int textAnchor;
  int moveSpeed = 1280;
  int cueIndex;
  int cueTimer;
  int targetCursorX;
  int targetCursorY;
  static int FLAG_COUNT = 55;
  /**
   * Story flags set through unlockAchievement; a true entry means its mapped event has already
   * been offered.
   */
  boolean[] flags = new boolean[FLAG_COUNT];
  static int ACHIEVEMENT_COUNT = 10;
  /**
   * Per-map goals combined by checkAchievements; resetFlags clears them and they are not written
   * to saves.
   */
  boolean[] achievements = new boolean[ACHIEVEMENT_COUNT];
  static int ITEM_FLAG_COUNT = 150;
  /**
   * Indexed by event id; true once triggerEvent has started that script, so each event runs at
   * most once per save.
   */
  boolean[] itemFlags = new boolean[ITEM_FLAG_COUNT];
  int volumeLevel;
  /**
   * -1 means no track has been played yet; playTrack range-checks before indexing players.
   */
  int currentTrack = -1;
  int lastTrack = -1;
  /**
   * Plays still owed for the current track; negative means endless repetition.
   */
  int loopCount = 0;
  int trackCount = 3;
  boolean playerFailed;
  boolean playersReady;
  /**
   * Static, so every instance shares the same players; releasePlayers sets it to null.
   */
  static Player[] players;

  public GameCanvas()
  {
    // Registered before the thread starts so that static code elsewhere can reach this instance
    // from the first tick.
    GameUtil.canvas = this;
    initInput();
    this.state = STATE_START;
    // The loop thread starts only after the initial state and input arrays are set.
    Display.getDisplay(GMIDlet.instance).setCurrent(this);
    (new Thread(this)).start();
  }

  protected void initInput() {
    // Shares the array with GameUtil.screenSize rather than allocating one, so key data occupies
    // its first four slots.
    this.keyState = GameUtil.screenSize;
    this.stack = new byte[SLOT_COUNT];
    this.needsRedraw = true;
  }

  protected void hideNotify()
  {
    // Before STATE_SOUND_PROMPT there is no view and no player, so a hide is ignored. Afterwards
    // the game stays paused even after showNotify, until the code-7 resume key is pressed.
    if (this.state >= STATE_SOUND_PROMPT) {
      pauseTrack();
      this.isVisible = false;
      this.isPaused = true;
    }
  }

  protected void showNotify() {
    this.needsRedraw = true;
    this.isVisible = true;
    // Keys held while hidden are forgotten so they do not count as fresh presses on return.
    clearKeyState();
  }

  protected void keyPressed(int keyCode) {
    if (GameUtil.active) {
      // A new mask is recorded only when an earlier release has set GameUtil.active, and only
      // while paused, while refreshCounter is nonzero, or while ScriptRunner.state is 0. Keys pressed at
      // other times are dropped.
      if ((this.isPaused) || (GameUtil.refreshCounter != 0) || (ScriptRunner.state == 0))
      {
        this.keyState[0] |= mapKeyToMask(keyCode);
        GameUtil.loaded = true;
        GameUtil.active = false;
      }
    }
    // The press time is recorded for every key, gated or not. Because startTime counts frames,
    // keyState[3] is the number of frames since the last release.
    this.lastKeyDownTime = GameUtil.startTime;
    this.keyState[3] = (int)(this.lastKeyDownTime - this.lastKeyUpTime);
  }

  protected void keyReleased(int keyCode) {
    // Any release clears the whole mask, even with another key still down, and re-arms
    // GameUtil.active so that the next press is accepted.
    this.keyState[0] = 0;
    GameUtil.active = true;
    GameUtil.loaded = false;
    this.lastKeyUpTime = GameUtil.startTime;
    this.keyState[2] = (int)(this.lastKeyUpTime - this.lastKeyDownTime);
  }

  // Maps a device key code to the game's key bit mask; unknown codes keep the previous mask.
  private int mapKeyToMask(int key)
  {
    // Negative codes are folded to positive, so -5 maps the same as 5.
    int code = Math.abs(key);

    if (code < 35) {
      switch (code) {
      case 7:
        // Codes 1 to 7 and 11 each set a high bit from 4096 to 524288. Code 5 gives 262176, which
        // is bit 18 plus bit 5, the same low bit that code 53 produces.
        this.keyBits = 131072;
        break;
      case 1:
        this.keyBits = 4096;
        break;
      case 2:
        this.keyBits = 16384;
        break;
      case 5:
        this.keyBits = 262176;
        break;
      case 4:
        this.keyBits = 8192;
        break;
      case 3:
        this.keyBits = 32768;
        break;
      case 6:
        this.keyBits = 65536;
        break;
      case 11:
        this.keyBits = 524288;
      case 8:
      case 9:
      case 10:
      }
    }
    else if (code < 48) {
      switch (code) {
      case 42:
        this.keyBits = 1024;
        break;
      case 35:
        this.keyBits = 2048;
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      }
    }
    else if (code <= 57) {
      // Codes 48 to 57 give one low bit each: 48 gives 1, 53 gives 32 and 57 gives 512.
      this.keyBits = (1 << code - 48);
    }
    // keyBits is a field, so a code with no case returns the mask of the last mapped key.
    return this.keyBits;
  }

  private void updateKeyEdges()
  {
    // Keeps the bits set now but not at the previous tick. For example, a previous mask of 4096
    // and a current one of 4096|131072 give 131072.
    keysPressed = (this.keyState[1] ^ this.keyState[0]) & this.keyState[0];
    this.keyState[1] = this.keyState[0];
  }

  public static final boolean isKeyJustPressed(int mask)
  {
    // True only during the tick in which the key went down, because keysPressed is rebuilt on
    // every tick.
    return (keysPressed & mask) != 0;
  }

  public final boolean isKeyHeld(int mask) {
    // Reads the previous-tick copy, which updateKeyEdges has just made equal to the live mask.
    return (this.keyState[1] & mask) != 0;
  }

  public final boolean noKeysHeld() {
    return this.keyState[0] == 0;
  }

  public final void clearKeyState() {
    // Zeros the live mask, the previous-tick copy and the edge bits; setState also zeros indices 2
    // and 3.
    keysPressed = this.keyState[0] = 0; this.keyState[1] = 0;
  }

  public boolean matchesDirection(int direction)
  {
    return currentDirection() == direction;
  }

  public int currentDirection() {
    // Each mask joins two key bits. 4100 is 4096 (code 1) plus 4 (code 50), and 32784 is 32768
    // (code 3) plus 16 (code 52). 8256 is 8192 (code 4) plus 64 (code 54), and 16640 is 16384
    // (code 2) plus 256 (code 56). The checks run in this order, so when several are held the
    // first match wins; -1 means none.
    if (isKeyHeld(4100) || isKeyJustPressed(4100)) return 0;
    if (isKeyHeld(32784) || isKeyJustPressed(32784)) return 1;
    if (isKeyHeld(8256) || isKeyJustPressed(8256)) return 3;
    if (isKeyHeld(16640) || isKeyJustPressed(16640)) return 2;
    return -1;
  }

  void pushStack(int state) {
    // Pre-increments stackTop, so the first push lands at index 0 of the SLOT_COUNT slots.
    this.stack[(++this.stackTop)] = (byte)state;
  }

  int popStack() {
    if (stackEmpty()) {
      // On an empty stack the current state is returned, so the caller's state stays unchanged.
      return this.state;
    }
    return this.stack[(this.stackTop--)];
  }

  boolean stackEmpty() {
    return this.stackTop == -1;
  }

  void clearStack() {
    this.stackTop = -1;
  }

  protected void paint(Graphics g) {
    currentGraphics = g;
    try {
      // While paused only the pause screen is drawn; the overlay and animation layers are skipped.
      if (this.isPaused) {
        drawPauseScreen();
      } else {
        switch (this.state) {
        case STATE_SOUND_PROMPT:
          drawSoundPromptScreen();
          break;
        case STATE_LOADING:
          drawLoadingScreen();
          break;
        case STATE_PLAYING:
          renderSubState(this.subState);
          break;
        case STATE_OPTIONS:
          drawOptionsScreen();
          break;
        case STATE_HELP:
          drawHelpScreen();
          break;
        case STATE_GAME_MENU:
          drawGameMenuScreen();
          break;
        case STATE_MAIN_MENU:
          drawMainMenuScreen();
        case 7:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 21:
        case 22:
        case 23:
        case 24: } 
        // Drawn after the state screen for every state, so the overlay, effect and fade animation
        // sit on top.
        drawOverlay(g);
        GameUtil.updateEffect();
        GameUtil.drawAnimation();
      }
    } catch (Exception e) {
      // A frame that throws is logged and dropped; currentGraphics is still cleared.
      System.out.println(e);
      currentGraphics = null;
      return;
    }
    currentGraphics = null;
  }

  public void run()
  {
    // Loops until STATE_EXIT sets GameUtil.visible; while the canvas is hidden the loop only
    // yields.
    while (!GameUtil.visible) {
      Thread.yield();
      if (this.isVisible) {
        long fpsStart = System.currentTimeMillis();
        try {
          updateTick();
          flushFrame();
          // startTime advances one per frame and is the clock used for the key timing in
          // keyState[2] and keyState[3].
          if (GameUtil.enabled) {
            GameUtil.startTime += 1L;
            // tickCounter advances only in play with refreshCounter 0. On its thirteenth frame
            // (more than 12) tickTimer fires and the count restarts, about every 1.08 s at 83 ms
            // per frame.
            if ((this.state == 5) && (GameUtil.refreshCounter == 0)) {
              GameUtil.tickCounter += 1L;
            }
            if (GameUtil.tickCounter > 12L) {
              GameUtil.tickTimer(false);
              GameUtil.tickCounter = 0L;
            }
          }

          long fpsEnd;
          // Yields until frameDelayMs has passed since the frame began. The second test ends the
          // wait if the clock goes backwards, and a frame that already took longer goes straight
          // on.
          do
          {
            Thread.yield();
          }while ((((fpsEnd = System.currentTimeMillis()) - fpsStart < this.frameDelayMs) && (fpsEnd - fpsStart >= 0L)));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    // Players are released before the MIDlet is asked to quit.
    releasePlayers();
    GMIDlet.quit();
  }

  public void flushFrame() {
    repaint();
    serviceRepaints();
  }

  /**
   * Same synchronous repaint as flushFrame, then a fixed 60 ms sleep.
   */
  public void repaintAndPause() {
    repaint();
    serviceRepaints();
    sleepMillis(60);
  }

  public void sleepMillis(int ms) {
    try {
      Thread.sleep(ms);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  void updateTick() throws Exception {
    updateKeyEdges();
    // While paused, only the code-7 key (mask 131072) resumes; the music restarts through
    // resumeTrack.
    if (this.isPaused) {
      if (isKeyJustPressed(131072)) {
        resumeTrack();
        this.needsRedraw = true;
        this.isPaused = false;
      }
    } else {
      // Retries the music after a failure once the device is usable again and the menus have been
      // reached.
      if ((this.playerFailed) && (this.playersReady) && (this.state >= STATE_MAIN_MENU)) {
        this.playerFailed = false;
        resumeTrack();
      }
      // During a fade no state logic or input handling runs; only applyPendingTransition below
      // advances.
      if (!GameUtil.animating) {
        // A refreshCounter of 0 or 3 lets the current screen run; any other value sends the tick
        // to handleBackOrMenu instead.
        if ((GameUtil.refreshCounter == 0) || (GameUtil.refreshCounter == 3)) {
          // A pending reset drops key state only when refreshCounter is 0.
          if ((resetPending) && (GameUtil.refreshCounter == 0)) {
            clearKeyState();
          }
          switch (this.state) {
          case STATE_START:
            scheduleState(STATE_SOUND_PROMPT, -1);
            break;
          case STATE_SOUND_PROMPT:
            this.view.handleKey(STATE_SOUND_PROMPT);
            break;
          case STATE_MAIN_MENU:
            this.view.handleKey(STATE_MAIN_MENU);
            break;
          case STATE_PLAYING:
            // ScriptRunner.state 1 hands the whole tick to the script. Otherwise pendingChar
            // counts down by one per tick, and at state 3 the script resumes once it reaches 0,
            // before the sub-state updates.
            if (ScriptRunner.state == 1) {
              ScriptRunner.runLoop();
            } else {
              if (ScriptRunner.pendingChar > 0) {
                ScriptRunner.pendingChar = Math.max(0, ScriptRunner.pendingChar - 1);
              }
              if ((ScriptRunner.state == 3) && (ScriptRunner.pendingChar == 0)) {
                ScriptRunner.tryResume();
              }
              updateSubState(this.subState);
            }
            break;
          case STATE_OPTIONS:
            this.view.handleKey(STATE_OPTIONS);
            break;
          case STATE_HELP:
            this.view.handleKey(STATE_HELP);
            break;
          case STATE_GAME_MENU:
            this.view.handleKey(STATE_GAME_MENU);
            break;
          case STATE_EXIT:
            // Ends run's loop after this frame, after which the players are released and the
            // MIDlet quits.
            GameUtil.visible = true;
          case STATE_LOADING:
          case 7:
          case 9:
          case 10:
          case 11:
          case 12:
          case 13:
          case 14:
          case 15:
          case 16:
          case 17:
          case 18:
          case 19:
          case 21:
          case 22:
          case 23:
          case 24: } 
        } else {
          handleBackOrMenu();
        }
      }
      // Runs on every unpaused tick, including during fades, so a scheduled transition can
      // complete.
      applyPendingTransition();
    }
  }

  void initGameWorld() throws Exception {
    this.needsRedraw = true;
    // Pushes the current state and paints the loading screen synchronously before the slow loading
    // starts. The pop at the end restores the state, and setState then stores its own target.
    pushStack(this.state);
    this.state = STATE_LOADING;
    flushFrame();
    createPlayers();
    GameUtil.loadTextTable();
    ScriptRunner.loadDefaultScript();
    // The camera is 240 by 320 and the cursor starts at its centre (120, 160).
    this.cameraRect = new Rect(0, 0, 240, 320);
    this.cursorRect = new Rect(120, 160);
    this.boundsRect = new Rect();
    this.offsetRect = new Rect(0, 0);
    GameUtil.loadRecords();
    GameUtil.loadImages(-1);
    currentLevel = new Level(0, 0);
    this.selector = new Unit(4, 0);
    this.stage = new TileMap(this);
    // Checked once here; saveOrLoadRecord keeps the flag current afterwards.
    this.saveExists = hasSaveRecord();
    sleepMillis(100);
    this.state = popStack();
  }

  void enterLevel() {
    // Starts a new game. It clears progress, sets flag 23, places the hero on map 0 at cell (26,
    // 20) with direction 1, saves to record 1 if allowed, and makes the camera follow the hero.
    resetFlags();
    this.flags[23] = true;
    this.stage.startLevel(0, 26, 20, 1);
    saveIfAllowed(1);
    resetSelection();
  }

  void resetFlags() {
    // Also runs before a load, so anything the record does not hold, such as achievements, starts
    // cleared.
    currentLevel.initState();
    clearAchievements();
    for (int i = 0; i < FLAG_COUNT; i++) {
      this.flags[i] = false;
    }
    for (int i = 0; i < ITEM_FLAG_COUNT; i++) {
      this.itemFlags[i] = false;
    }
    for (int i = 0; i < MenuScreen.bufferSize; i++) {
      this.view.textVisited[i] = 0;
    }
    this.stage.unloadSavedState();
    this.stage.clearMap();
  }

  boolean canSave() {
    // Saving needs the hero in stateIndex 0, the level not fixed in this tick (updateGameplay
    // clears isFixed each tick) and saveLocked off.
    return (currentLevel.stateIndex == PHASE_IDLE) && (!currentLevel.isFixed) && (!this.saveLocked);
  }

  boolean hasSaveRecord() {
    boolean found = false;
    try {
      // The store is created if it does not exist; any exception counts as no save.
      RecordStore store = RecordStore.openRecordStore("kh", true);
      RecordEnumeration re = store.enumerateRecords(null, null, false);
      found = re.hasNextElement();
      re.destroy();
      if (store != null)
        store.closeRecordStore();
    }
    catch (Exception e) {
    }
    return found;
  }

  void loadGame(int id) {
    saveOrLoadRecord(false, id);
  }

  boolean saveIfAllowed(int id) {
    if (!canSave()) {
      return false;
    }
    this.stage.saveObjectState();
    saveOrLoadRecord(true, id);
    return true;
  }

  // Record layout: map, hero position and state, level flags, canvas flags, visited texts, per-map saved objects.
  void saveOrLoadRecord(boolean isSave, int id) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("kh", true);
      RecordEnumeration re = store.enumerateRecords(null, null, false);
      // Fields are written in a fixed order, and the load branch reads them back in the same order
      // with the same types. Changing one side without the other corrupts every saved record.
      if (isSave) {
        GameUtil.outputBuffer = new ByteArrayOutputStream();
        GameUtil.outputStream = new DataOutputStream(GameUtil.outputBuffer);
        GameUtil.outputStream.writeInt(TileMap.currentMap);
        GameUtil.outputStream.writeInt(currentLevel.cellX);
        GameUtil.outputStream.writeInt(currentLevel.cellY);
        GameUtil.outputStream.writeInt(currentLevel.direction);
        GameUtil.outputStream.writeInt(currentLevel.stateIndex);
        GameUtil.outputStream.writeInt(currentLevel.waitTimer);
        GameUtil.outputStream.writeInt(currentLevel.walkPhase);
        GameUtil.outputStream.writeInt(currentLevel.dirIndex);
        GameUtil.outputStream.writeInt(currentLevel.keyCount);
        for (int i = 0; i < Level.ITEM_SLOT_COUNT; i++) {
          GameUtil.outputStream.writeBoolean(currentLevel.visited[i]);
        }
        for (int i = 0; i < FLAG_COUNT; i++) {
          GameUtil.outputStream.writeBoolean(this.flags[i]);
        }
        for (int i = 0; i < ITEM_FLAG_COUNT; i++) {
          GameUtil.outputStream.writeBoolean(this.itemFlags[i]);
        }
        for (int i = 0; i < MenuScreen.bufferSize; i++) {
          GameUtil.outputStream.writeByte(this.view.textVisited[i]);
        }
        // Per-map object state is stored as a map count, then for each map a short length (0 when
        // absent) followed by that many pairs of bit and ref ints.
        GameUtil.outputStream.writeShort(TileMap.mapCount);
        for (int i = 0; i < TileMap.mapCount; i++) {
          if (this.stage.savedBits[i] == null) {
            GameUtil.outputStream.writeShort(0);
          } else {
            int len = GameUtil.canvas.stage.savedBits[i].length;
            GameUtil.outputStream.writeShort(len);
            for (int j = 0; j < len; j++) {
              GameUtil.outputStream.writeInt(GameUtil.canvas.stage.savedBits[i][j]);
              GameUtil.outputStream.writeInt(GameUtil.canvas.stage.savedRefs[i][j]);
            }
          }
        }
        GameUtil.outputStream.flush();
        byte[] buffer = GameUtil.outputBuffer.toByteArray();
        // A fresh store receives two identical records, which become ids 1 and 2 because record
        // stores number records from 1. Later saves overwrite only the id given.
        if (this.saveExists) {
          store.setRecord(id, buffer, 0, buffer.length);
        } else {
          store.addRecord(buffer, 0, buffer.length);
          store.addRecord(buffer, 0, buffer.length);
        }
        GameUtil.outputBuffer.close();
        GameUtil.outputStream.close();
        GameUtil.outputBuffer = null;
        GameUtil.outputStream = null;
        this.saveExists = true;
      }
      else if (this.saveExists) {
        byte[] buffer = store.getRecord(id);
        GameUtil.inputBuffer = new ByteArrayInputStream(buffer);
        GameUtil.resourceStream = new DataInputStream(GameUtil.inputBuffer);
        // resetFlags runs before the read, so the stage and all flags start from defaults before
        // the record fills them.
        resetFlags();

        int mapId = GameUtil.resourceStream.readInt();
        int x = GameUtil.resourceStream.readInt();
        int y = GameUtil.resourceStream.readInt();
        int dir = GameUtil.resourceStream.readInt();
        // Position, direction and mode are held in locals until the map arrays are rebuilt, then
        // applied through startLevel and changeState.
        int mode = GameUtil.resourceStream.readInt();
        currentLevel.waitTimer = GameUtil.resourceStream.readInt();
        currentLevel.walkPhase = GameUtil.resourceStream.readInt();
        currentLevel.dirIndex = GameUtil.resourceStream.readInt();
        currentLevel.keyCount = GameUtil.resourceStream.readInt();
        for (int i = 0; i < Level.ITEM_SLOT_COUNT; i++) {
          currentLevel.visited[i] = GameUtil.resourceStream.readBoolean();
        }
        for (int i = 0; i < FLAG_COUNT; i++) {
          this.flags[i] = GameUtil.resourceStream.readBoolean();
        }
        for (int i = 0; i < ITEM_FLAG_COUNT; i++) {
          this.itemFlags[i] = GameUtil.resourceStream.readBoolean();
        }
        for (int i = 0; i < MenuScreen.bufferSize; i++) {
          this.view.textVisited[i] = GameUtil.resourceStream.readByte();
        }
        // The map count read from the record replaces TileMap.mapCount. The saved arrays are
        // reallocated to that size, and maps stored with length 0 stay null.
        TileMap.mapCount = GameUtil.resourceStream.readShort();
        this.stage.savedBits = new int[TileMap.mapCount][];
        this.stage.savedRefs = new int[TileMap.mapCount][];
        for (int i = 0; i < TileMap.mapCount; i++) {
          int len = GameUtil.resourceStream.readShort();
          if (len > 0) {
            this.stage.savedBits[i] = new int[len];
            GameUtil.canvas.stage.savedRefs[i] = new int[len];
            for (int j = 0; j < len; j++) {
              GameUtil.canvas.stage.savedBits[i][j] = GameUtil.resourceStream.readInt();
              GameUtil.canvas.stage.savedRefs[i][j] = GameUtil.resourceStream.readInt();
            }
          }
        }

        GameUtil.resourceStream.close();
        GameUtil.inputBuffer.close();

        GameUtil.resourceStream = null; GameUtil.inputBuffer = null;

        this.stage.startLevel(mapId, x, y, dir);
        currentLevel.changeState(dir, mode);
        // Loading into map 20 triggers event 124, which triggerEvent runs only if it has not run
        // before.
        if (mapId == 20)
          triggerEvent(124);
      }
      re.destroy();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Closing sits in its own try block, so the store is closed even when reading or writing
    // failed.
    try {
      if (store != null)
        store.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * A negative delay switches state at once. Otherwise the target is stored, and applyPendingTransition
   * switches when the transition animation ends (pendingTransition 1).
   */
  void scheduleState(int newState, int delay) {
    // An immediate switch also cancels a pending state transition (1) but leaves a pending
    // sub-state transition (2) alone.
    if (delay < 0) {
      if (GameUtil.pendingTransition == 1) {
        GameUtil.pendingTransition = 0;
      }
      this.pendingState = -1;
      setState(newState);
    } else {
      GameUtil.pendingTransition = 1;
      this.pendingState = newState;
      // applyPendingTransition applies pendingState once isAnimationDone reports that this
      // animation has finished.
      GameUtil.startAnimation(delay, false, 2, 0);
    }
  }

  void setState(int state) {
    try {
      // Only a real change is pushed, so re-entering the same state does not grow the back stack.
      if (this.state != state) {
        pushStack(this.state);
      }
      this.needsRedraw = true;
      switch (state) {
      case STATE_SOUND_PROMPT:
        // This branch loads every resource and creates the view; each later branch that calls view
        // depends on it having run first.
        initGameWorld();
        this.view = new MenuScreen();
        this.view.handleCommand(state);
        break;
      case STATE_MAIN_MENU:
        // Entering the main menu empties the back stack, so popStack can no longer return to
        // earlier screens.
        clearStack();
        this.view.handleCommand(state);
        currentLevel.initState();
        // Track 0 repeats without end (loopCount -1) while the main menu is up.
        playTrack(0, -1);
        break;
      case STATE_PLAYING:
      case 7:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 21:
      case 22:
      case 23:
      case 24:
      default:
        break;
      case STATE_LOADING:
        this.screenTick = 0;
        break;
      case STATE_OPTIONS:
        this.view.handleCommand(state);
        break;
      case STATE_HELP:
        this.view.handleCommand(state);
        break;
      case STATE_GAME_MENU:
        this.view.handleCommand(state);
      }

      // Each state change clears all four key slots and re-arms key capture, so a key held across
      // the change must be pressed again.
      this.keyState[0] = 0; this.keyState[1] = 0; this.keyState[2] = 0; keysPressed = this.keyState[3] = 0;
      GameUtil.active = true;
      GameUtil.loaded = false;
      // Stored through a byte cast to match the byte back stack; every state value here fits below
      // 128 unchanged.
      this.state = (byte)state;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Works like scheduleState but for sub-states, using pendingTransition 2 and pendingSubState.
   */
  void scheduleSubState(int newState, int delay) {
    if (delay < 0) {
      if (GameUtil.pendingTransition == 2) {
        GameUtil.pendingTransition = 0;
      }
      this.pendingSubState = -1;
      enterSubState(newState);
    } else {
      GameUtil.pendingTransition = 2;
      this.pendingSubState = newState;
      GameUtil.startAnimation(delay, false, 2, 0);
    }
  }

  void enterSubState(int state) {
    switch (state) {
    case 1:
      // On entry, sub-state 1 lays out secondary text 115 into headerText once; renderSubState and
      // drawOverlay then draw from that buffer.
      GameUtil.setBuffer(GameUtil.headerText, GameUtil.getSecondaryText(115));
      MenuScreen.layoutText(GameUtil.headerText.toString(), 20, 30, GameUtil.screenSize[4] - 40, GameUtil.screenSize[5] - 60, 2, false);
    case 2:
    case 3:
    case 4:
    case 5:
    case 7:
    case 10:
    case 11:
    case 12:
      break;
    case 6:
      this.introTimer = 0;
      break;
    case 8:
      // Sub-states 8 and 9 restart the scrolling text at offset 0, with secondary text 0 or 1.
      MenuScreen.scrollFinished = false;
      this.scrollOffset = 0;
      showMessage(GameUtil.getSecondaryText(0));
      break;
    case 9:
      MenuScreen.scrollFinished = false;
      this.scrollOffset = 0;
      showMessage(GameUtil.getSecondaryText(1));
    }

    // The sub-state is stored after the entry work, so the code above still sees the previous one.
    this.subState = state;
  }

  void updateSubState(int state) throws Exception {
    switch (state) {
    case 0:
      // In play, the code-6 key (65536) opens the game menu (state 20) at once and the code-7 key
      // (131072) pauses; otherwise the world advances one tick.
      if (isKeyJustPressed(65536)) {
        scheduleState(20, -1);
      } else if (isKeyJustPressed(131072)) {
        pauseTrack();
        this.isPaused = true;
      } else {
        updateGameplay();
      }
      break;
    case 6:
      break;
    case 1:
      // Returns to the main menu through a fade with delay 2.
      if (isKeyJustPressed(131072))
        scheduleState(4, 2);
      break;
    case 4:
      // During a camera pan, input is discarded on each tick. The pan ends when moveCursorTo
      // reports that the camera no longer moved, and then play and the waiting script resume.
      clearKeyState();
      if (!moveCursorTo(this.targetCursorX, this.targetCursorY)) {
        enterSubState(0);
        ScriptRunner.tryResume();
      }
      break;
    case 8:
      // The text rises 2 px per tick. Because it is drawn at y 170 - scrollOffset, it reaches y 0
      // after 85 ticks. The end of the scroll or the code-7 key starts the level and fades into
      // play.
      this.scrollOffset += 2;
      if ((MenuScreen.scrollFinished) || (isKeyJustPressed(131072))) {
        enterLevel();
        scheduleSubState(0, 2);
      }
      break;
    case 9:
      this.scrollOffset += 2;
      if ((MenuScreen.scrollFinished) || (isKeyJustPressed(131072))) {
        // Same scroll as sub-state 8, but it ends by fading to the main menu instead.
        scheduleState(4, 2);
      }
      break;
    case 2:
    case 3:
    case 5:
    case 7:
    case 10:
    case 11:
    case 12:
    }
  }

  void renderSubState(int state)
    throws Exception
  {
    switch (state) {
    case 0:
      renderWorld();
      this.view.paintProgress(currentGraphics);
      // The banner text is centred on screenSize[8] (anchor 17 is HCENTER|TOP) inside an 80 by 25
      // box. The box is filled before the text and outlined after it.
      if (this.savedBannerTimer > 0) {
        this.savedBannerTimer = Math.max(0, this.savedBannerTimer - 1);
        GameUtil.fillRectColor(GameUtil.screenSize[8] - 40, GameUtil.screenSize[11] - 22, 80, 25, 0);
        currentGraphics.setFont(GameUtil.font);
        currentGraphics.setColor(16776960);
        currentGraphics.drawString("保存成功", GameUtil.screenSize[8], GameUtil.screenSize[11] - 20, 17);
        GameUtil.drawRectColor(GameUtil.screenSize[8] - 40, GameUtil.screenSize[11] - 22, 80, 25, 16777215);
      }
      break;
    case 1:
      GameUtil.fillRectColor(0, 0, GameUtil.screenSize[4], GameUtil.screenSize[5], 0);
      MenuScreen.drawTextLines(currentGraphics, GameUtil.headerText, 20, 30, GameUtil.screenSize[4] - 40, GameUtil.screenSize[5] - 60, 16777215, 2, false);
      // Anchor 40 is RIGHT|BOTTOM, so the label sits in the lower-right corner at (screenSize[4],
      // screenSize[5]).
      GameUtil.drawText(currentGraphics, GameUtil.getText(7), GameUtil.screenSize[4], GameUtil.screenSize[5], 40, 16777215);
      break;
    case 4:
      renderWorld();
    case 2:
    case 3:
    case 5:
    case 6:
    case 7:
    case 10:
    case 11:
    case 12:
      break;
    case 8:
    case 9:
      GameUtil.fillRectColor(0, 0, GameUtil.screenSize[4], GameUtil.screenSize[5], 0);
      // The y position 170 - scrollOffset moves the text up as updateSubState raises the offset.
      MenuScreen.drawFadingText(currentGraphics, GameUtil.headerText.toString(), 20, 170 - this.scrollOffset, GameUtil.screenSize[4] - 40);
      GameUtil.drawText(currentGraphics, "跳过", GameUtil.screenSize[4], GameUtil.screenSize[5], 40, 16777215);
    }
  }

  public void showMessage(String text)
  {
    MenuScreen.setText(text);
  }

  public void handleBackOrMenu() {
    // Runs in place of the screen logic whenever refreshCounter is neither 0 nor 3.
    if (this.subState == 1) {
      if (isKeyJustPressed(65536)) {
        MenuScreen.resetText();
        scheduleState(4, 2);
      }
    } else {
      this.view.advanceText();
    }
  }

  public void drawOverlay(Graphics g)
  {
    // The else pairs with the subState test, so the footer is painted only when refreshCounter is
    // nonzero and the sub-state is not 1. With refreshCounter 0 nothing is drawn.
    if (GameUtil.refreshCounter != 0)
      if (this.subState == 1) {
        GameUtil.fillRectColor(0, 0, GameUtil.screenSize[4], GameUtil.screenSize[5], 0);
        MenuScreen.drawTextBox(currentGraphics, GameUtil.headerText, 20, 40, 140, 160, 16777215, -1, 2, false, false);
        GameUtil.drawText(currentGraphics, GameUtil.getText(11), GameUtil.screenSize[8], GameUtil.screenSize[11], 17, 16777215);
      }
      else
        this.view.paintFooter(g);
  }

  public void applyPendingTransition()
  {
    if (!GameUtil.animating) {
      return;
    }

    // pendingTransition records which deferred change (1 = state, 2 = sub-state) to apply when the
    // animation finishes. A follow-up animation then starts.
    if (GameUtil.isAnimationDone()) {
      switch (GameUtil.pendingTransition) {
      case 0:
        GameUtil.stopAnimation();
        break;
      case 1:
        scheduleState(this.pendingState, -1);

        // After the switch a second animation starts with true as its second argument. When that
        // one completes, pendingTransition is 0 and the animation is stopped.
        GameUtil.startAnimation(3, true, 2, 0);
        break;
      case 2:
        scheduleSubState(this.pendingSubState, -1);
        GameUtil.startAnimation(3, true, 2, 0);
      }

    }
  }

  void drawLoadingScreen()
  {
    currentGraphics.setColor(0);
    currentGraphics.fillRect(0, 0, GameUtil.screenSize[4], GameUtil.screenSize[5]);
    // The loading text is copied into the shared textBuffer and drawn with anchor 20 (TOP|LEFT) in
    // 0x00FF00 near the bottom edge.
    GameUtil.setBuffer(textBuffer, this.loadingText);
    GameUtil.drawText(currentGraphics, textBuffer.toString(), GameUtil.screenSize[8] - GameUtil.screenSize[6] * 2, GameUtil.screenSize[5] - 20, 20, 65280);
  }

  void drawSoundPromptScreen() {
    this.view.paintMainMenu(currentGraphics);
  }

  void drawMainMenuScreen() {
    this.view.paintRecordPopup(currentGraphics);
  }

  void drawPauseScreen() {
    GameUtil.fillRectColor(0, 0, GameUtil.screenSize[4], GameUtil.screenSize[5], 0);
    GameUtil.drawText(currentGraphics, GameUtil.getText(11), GameUtil.screenSize[8], GameUtil.screenSize[11], 17, 16777215);
    GameUtil.drawText(currentGraphics, GameUtil.getText(7), GameUtil.screenSize[4], GameUtil.screenSize[5], 40, 16777215);
  }

  void drawOptionsScreen()
    throws Exception
  {
    // The top of the back stack is the state left to open this screen. A value of 20 means the
    // game menu opened it, so the world is drawn behind the panel; otherwise the menu background
    // is drawn.
    if (this.stack[this.stackTop] == 20)
      renderWorld();
    else {
      this.view.drawScrollingBackground(currentGraphics);
    }
    this.view.paintVolume(currentGraphics);
  }

  void onPauseScreenStart()
  {
  }

  void drawHelpScreen()
    throws Exception {
    if (this.stack[this.stackTop] == 20)
      renderWorld();
    else
      this.view.drawScrollingBackground(currentGraphics);
    this.view.paintHelp(currentGraphics);
  }

  void drawGameMenuScreen()
    throws Exception {
    // The game menu is always drawn over the current world view.
    renderWorld();
    this.view.paintSubMenu(currentGraphics);
  }

  void onFrameStart()
  {
  }

  void drawFillPattern(int color, int mode) {
    switch (mode) {
    case 0:
    default:
      break;
    case 1:
      currentGraphics.setColor(color);
      currentGraphics.setClip(0, 0, GameUtil.screenSize[4], GameUtil.screenSize[5]);
      currentGraphics.fillRect(0, 0, GameUtil.screenSize[4], GameUtil.screenSize[5]);
      break;
    case 2:
      // rowChannel picks the colour byte: 255 gives shift 0, 65280 gives shift 8, and any other
      // colour gives shift 16.
      int rowChannel = color == 255 ? 0 : color == 65280 ? 1 : 2;
      for (int i = 0; i < GameUtil.screenSize[11]; i++) {
        // Shift binds after subtraction, so the value is (screenSize[11] - i) * 2 in the chosen
        // byte, brightest at the centre row and 2 lower per row outward. With screenSize[11] at
        // 160 and i at 60 it is 200. Each row pair is mirrored above and below row screenSize[11].
        currentGraphics.setColor(GameUtil.screenSize[11] - i << 1 << (rowChannel << 3));
        currentGraphics.drawLine(0, GameUtil.screenSize[11] - i, GameUtil.screenSize[4], GameUtil.screenSize[11] - i);
        currentGraphics.drawLine(0, GameUtil.screenSize[11] + i, GameUtil.screenSize[4], GameUtil.screenSize[11] + i);
      }
      break;
    case 3:
      int columnChannel = color == 255 ? 0 : color == 65280 ? 1 : 2;
      for (int i = 0; i < GameUtil.screenSize[8]; i++) {
        // Same scheme as mode 2 in vertical lines, mirrored about column screenSize[8].
        currentGraphics.setColor(GameUtil.screenSize[8] - i << 1 << (columnChannel << 3));
        currentGraphics.drawLine(GameUtil.screenSize[8] - i, 0, GameUtil.screenSize[8] - i, GameUtil.screenSize[5]);
        currentGraphics.drawLine(GameUtil.screenSize[8] + i, 0, GameUtil.screenSize[8] + i, GameUtil.screenSize[5]);
      }
    }
  }

  void updateGameplay()
    throws Exception
  {
    MapObject obj = null;
    // isFixed is cleared before the objects update, so canSave sees it true only if something set
    // it again during this tick.
    currentLevel.isFixed = false;
    int size = this.stage.objectList.size();
    for (int i = 0; i < size; i++) {
      obj = (MapObject)this.stage.objectList.elementAt(i);
      // stateIndex 31 marks an object as finished. It is removed, the index steps back, and the
      // size is re-read so the next element is not skipped.
      if (obj.stateIndex != 31) {
        obj.update();
      } else {
        // Drop finished objects and revisit the same index.
        this.stage.objectList.removeElementAt(i);
        obj = null;
        i--;
        size = this.stage.objectList.size();
      }
    }
    // A reset requested during the object updates is applied once, after the loop.
    if (GameUtil.canvas.stage.resetPending) {
      GameUtil.canvas.stage.resetPending = false;
      GameUtil.canvas.stage.activateTile(GameUtil.canvas.stage.resetGroup);
    }
    // Objects are sorted after they move, so the draw order reflects this tick's positions.
    this.stage.sortObjects();
    updateHint();
    this.selector.update();
    updateObjects();
    // The camera follows only when no script is running. Mode 0 tracks the hero's posX/posY, and
    // mode 1 the point chosen by selectCell. Pans driven by a script use sub-state 4 instead.
    if (ScriptRunner.state == 0)
      switch (this.selectorMode) {
      case 0:
        moveCursorTo(currentLevel.posX, currentLevel.posY);
        break;
      case 1:
        moveCursorTo(this.targetX, this.targetY);
      }
  }

  public void updateHint()
  {
    if (this.messageTimer > 0) {
      this.messageTimer = Math.max(0, this.messageTimer - 1);
    }

    if (TileMap.currentMap == 18) {
      int px = currentLevel.cellX;
      int py = currentLevel.cellY;
      // The hint effect appears only on map 18, in stateIndex 11, with the hero inside one of the two
      // rectangles. It is spawned at most once every 30 ticks.
      if ((currentLevel.stateIndex != 11) || ((!GameUtil.isPointInRect(px, py, 1, 23, 3, 36)) && (!GameUtil.isPointInRect(px, py, 12, 4, 20, 32))))
      {
        return;
      }

      if (this.messageTimer == 0) {
          // The effect spawns at the hero's x rounded to a tile centre and at the camera's top
          // edge.
          Effect.spawnBasic(
                   20, 0, 
                   TileMap.roundToTileCenter(currentLevel.posX), this.cameraRect.y, 2, 4, 10, 4);

        this.messageTimer = 30;
      }
    }
  }

  public void updateObjects()
  {
    // Same removal pattern as the object loop in updateGameplay: a finished effect is removed and
    // its index revisited with the size re-read.
    int size = this.objects.size();
    for (int i = 0; i < size; i++) {
      Effect effect = (Effect)this.objects.elementAt(i);
      if (effect.stateIndex != 31) {
        effect.update();
      } else {
        this.objects.removeElementAt(i);
        effect = null;
        i--;
        size = this.objects.size();
      }
    }
  }

  void renderWorld() throws Exception {
    if ((this.offsetRect.x > 0) || (this.offsetRect.y > 0)) {
      GameUtil.fillRectColor(0, 0, GameUtil.screenSize[4], GameUtil.screenSize[5], 0);
    }
    // Drawing order is map, stage objects with the boss bar, selector, then effects, so effects
    // appear on top.
    this.stage.redrawView(this.cameraRect.x, this.cameraRect.y);
    updateStageEntities();
    this.selector.render();
    updateObjectList();
  }

  void updateStageEntities() {
    GameUnit bossUnit = null;
    MapObject obj = null;
    int i = 0; for (int size = this.stage.objectList.size(); i < size; ) {
      obj = (MapObject)this.stage.objectList.elementAt(i);
      obj.render();
      // If several units of kinds 44 to 48 are present, the last one in list order drives the bar.
      if ((obj.type >= 44) && (obj.type <= 48)) {
        bossUnit = ((GameUnit)obj);
      }
      i++;
    }
    // Health bar for the last unit of kinds 44..48 on the map.
    if ((bossUnit != null) && 
      (bossUnit.stateIndex != 15) && (bossUnit.stateIndex != 17))
    {
      GameUtil.drawRectColor(0, 312, 101, 7, 16776960);
      // The bar width is the remaining share of startTimer out of 100 px. For example, a timer of 30
      // and a startTimer of 60 give 50 px.
      GameUtil.fillRectColor(1, 313, bossUnit.timer * 100 / bossUnit.startTimer, 6, 16711680);
    }
  }

  void updateObjectList()
  {
    Effect e = null;
    int i = 0; for (int size = this.objects.size(); i < size; i++) {
      e = (Effect)this.objects.elementAt(i);
      try {
        e.render();
      }
      catch (Exception ex) {
        // An exception in one effect stops the rest from being drawn in this frame.
        break;
      }
    }
  }

  void onPause()
    throws Exception
  {
  }

  // Sets offsetX/offsetY (8.8 fixed point) to a step of at most speed toward the end point; returns the distance.
  int moveTowardTarget(int startX, int startY, int endX, int endY, int speed)
  {
    this.offsetX = (this.offsetY = 0);
    int dx = endX - startX;
    int dy = endY - startY;
    int distance;
    if ((distance = GameUtil.approximateMagnitude(dx, dy)) != 0) {
      // speed is 8.8 fixed point, and 1280 >> 8 = 5, so a target closer than 5 px is reached in
      // one step. Otherwise the step is scaled to length speed. With dx 30, dy 40 and a distance
      // of 50, offsetX = 30*1280/50 = 768 (3 px) and offsetY = 1024 (4 px).
      if ((distance) < speed >> 8) {
        this.offsetX = (dx << 8);
        this.offsetY = (dy << 8);
      } else {
        this.offsetX = (dx * speed / distance);
        this.offsetY = (dy * speed / distance);
      }
    }
    // A distance of 0 leaves both offsets at 0.
    return distance;
  }

  /**
   * Pans the camera to a cell through sub-state 4, which holds play until the camera stops moving.
   */
  void focusCell(int cellX, int cellY) {
    TileMap.cursorAt(cellX, cellY);
    this.targetCursorX = TileMap.cursor.x;
    this.targetCursorY = TileMap.cursor.y;
    enterSubState(4);
  }

  /**
   * Makes updateGameplay steer the camera toward this cell instead of the hero, until
   * resetSelection.
   */
  boolean selectCell(int cellX, int cellY) {
    this.selectorMode = 1;
    TileMap.cursorAt(cellX, cellY);
    this.targetX = TileMap.cursor.x;
    this.targetY = TileMap.cursor.y;
    return true;
  }

  boolean resetSelection() {
    this.selectorMode = 0;
    return true;
  }

  boolean moveCursorTo(int x, int y)
  {
    moveTowardTarget(this.cursorRect.x, this.cursorRect.y, x, y, this.moveSpeed);
    // The offsets are shifted back from 8.8 to whole pixels before the step is applied.
    return clampViewport(this.cursorRect.x + (this.offsetX >> 8), this.cursorRect.y + (this.offsetY >> 8));
  }

  boolean clampViewport(int centerX, int centerY)
  {
    int halfW = this.cameraRect.width >> 1;
    int halfH = this.cameraRect.height >> 1;
    // boundsRect x and width give the range of the camera's left edge: the origin is the centre
    // minus half the width, clamped to [bounds.x, bounds.x + bounds.width]. With a 240 px camera
    // and bounds.x 0, a centre of 100 gives origin 0 and a clamped centre of 120.
    this.cameraRect.x = Math.min(this.boundsRect.x + this.boundsRect.width, Math.max(this.boundsRect.x, centerX - halfW));
    this.cameraRect.y = Math.min(this.boundsRect.y + this.boundsRect.height, Math.max(this.boundsRect.y, centerY - halfH));
    int cx = this.cameraRect.x + halfW;
    int cy = this.cameraRect.y + halfH;
    // Returns false when the clamped centre equals the stored cursor, which is how sub-state 4
    // detects the end of a pan.
    if (this.cursorRect.equalsPosition(cx, cy)) {
      return false;
    }
    this.cursorRect.setPosition(cx, cy);
    return true;
  }

  boolean isViewportAtEdge() {
    // True only when both axes sit at one of their limits.
    return (((this.cameraRect.x == this.boundsRect.x + this.boundsRect.width) || (this.cameraRect.x == this.boundsRect.x))) && (((this.cameraRect.y == this.boundsRect.y + this.boundsRect.height) || (this.cameraRect.y == this.boundsRect.y)));
  }

  boolean isPointInBounds(int px, int py)
  {
    // Because the bounds hold the range of the camera origin, the camera size is added to cover
    // every point the camera can show.
    return GameUtil.isPointInRect(px, py, this.boundsRect.x, this.boundsRect.y, this.boundsRect.width + this.cameraRect.width, this.boundsRect.height + this.cameraRect.height);
  }

  boolean isPointInViewport(int px, int py)
  {
    return GameUtil.isPointInRect(px, py, this.cameraRect.x, this.cameraRect.y, this.cameraRect.width, this.cameraRect.height);
  }

  void setSelector(int kind, int cellX, int cellY) {
    // A repeat request for the same frame and cell is ignored, so the selector animation does not
    // restart.
    if ((this.selector.animId == kind) && (this.selector.cellX == cellX) && (this.selector.cellY == cellY)) {
      return;
    }
    this.selector.setFrame(kind);
    TileMap.placeObjectInCell(this.selector, cellX, cellY);
    this.selector.stateIndex = 0;
    this.selector.cooldown = 100;
  }

  void hideSelector() {
    this.selector.cooldown = 0;
    // stateIndex 10 with cooldown 0 takes the place of the 0 and 100 that setSelector writes.
    this.selector.stateIndex = 10;
  }

  void setFlag(int type, int index, boolean isSet) {
    // Type 0 addresses story flags: setting goes through unlockAchievement so the mapped event
    // fires, and clearing writes directly. Other types address per-map achievements, and setting
    // one re-checks the map's combination.
    if (type == 0) {
      if (isSet) {
        unlockAchievement(index);
      }
      else
        this.flags[index] = false;
    }
    else {
      if (isSet) {
        this.achievements[index] = true;
        checkAchievements();
      } else {
        this.achievements[index] = false;
      }
    }
  }

  void clearAchievements()
  {
    for (int i = 0; i < ACHIEVEMENT_COUNT; i++)
      this.achievements[i] = false;
  }

  void checkAchievements()
  {
    // On each listed map, once all the required achievement slots are set, the map's story flag is
    // set, which fires its event once. Slot 0 is never checked, and maps without a case have no
    // combination.
    switch (TileMap.currentMap) {
    case 3:
      if ((this.achievements[1]) && (this.achievements[2]) && (this.achievements[3]) && (this.achievements[4])) {
        setFlag(0, 11, true);
      }
      break;
    case 6:
      if ((this.achievements[1]) && (this.achievements[2])) {
        setFlag(0, 18, true);
      }
      break;
    case 9:
      if ((this.achievements[1]) && (this.achievements[2])) {
        setFlag(0, 22, true);
      }
      break;
    case 11:
      if ((this.achievements[1]) && (this.achievements[2])) {
        setFlag(0, 31, true);
      }
      break;
    case 12:
      if ((this.achievements[1]) && (this.achievements[2])) {
        setFlag(0, 33, true);
      }
      break;
    case 13:
      if ((this.achievements[1]) && (this.achievements[2])) {
        setFlag(0, 40, true);
      }
      break;
    case 15:
      if ((this.achievements[1]) && (this.achievements[2])) {
        setFlag(0, 41, true);
      }
      break;
    case 16:
      if ((this.achievements[1]) && (this.achievements[2]) && (this.achievements[3]) && (this.achievements[4])) {
        setFlag(0, 42, true);
      }
      break;
    case 0:
    case 1:
    case 2:
    case 4:
    case 5:
    case 7:
    case 8:
    case 10:
    case 14:
    default:
      break;
    }
  }

  void unlockAchievement(int id) {
    // An already set flag returns at once, so each flag's event is offered at most once.
    if (this.flags[id])
      return;
    // Ids 23, 24 and ids without a case have no event but are still marked set below.
    switch (id) {
    case 1:
      triggerEvent(1);
      break;
    case 2:
      triggerEvent(6);
      break;
    case 3:
      triggerEvent(9);
      break;
    case 4:
      triggerEvent(13);
      break;
    case 5:
      triggerEvent(21);
      break;
    case 6:
      triggerEvent(23);
      break;
    case 7:
      triggerEvent(24);
      break;
    case 8:
      triggerEvent(25);
      break;
    case 9:
      triggerEvent(26);
      break;
    case 10:
      triggerEvent(29);
      break;
    case 11:
      triggerEvent(34);
      break;
    case 12:
      triggerEvent(51);
      break;
    case 13:
      triggerEvent(40);
      break;
    case 14:
      triggerEvent(46);
      break;
    case 15:
      triggerEvent(54);
      break;
    case 16:
      triggerEvent(41);
      break;
    case 17:
      triggerEvent(62);
      break;
    case 18:
      triggerEvent(59);
      break;
    case 19:
      triggerEvent(63);
      break;
    case 20:
      triggerEvent(68);
      break;
    case 21:
      triggerEvent(69);
      break;
    case 22:
      triggerEvent(70);
      break;
    case 23:
    case 24:
    default:
      break;
    case 25:
      triggerEvent(74);
      break;
    case 26:
      triggerEvent(75);
      break;
    case 27:
      triggerEvent(76);
      break;
    case 28:
      triggerEvent(79);
      break;
    case 29:
      triggerEvent(80);
      break;
    case 30:
      triggerEvent(81);
      break;
    case 31:
      triggerEvent(82);
      break;
    case 32:
      triggerEvent(83);
      break;
    case 33:
      triggerEvent(86);
      break;
    case 34:
      triggerEvent(91);
      break;
    case 35:
      triggerEvent(92);
      break;
    case 36:
      triggerEvent(93);
      break;
    case 37:
      triggerEvent(94);
      break;
    case 38:
      triggerEvent(95);
      break;
    case 39:
      triggerEvent(98);
      break;
    case 40:
      triggerEvent(99);
      break;
    case 41:
      triggerEvent(105);
      break;
    case 42:
      triggerEvent(108);
      break;
    case 43:
      triggerEvent(112);
      break;
    case 44:
      triggerEvent(113);
      break;
    case 45:
      triggerEvent(114);
      break;
    case 46:
      triggerEvent(115);
      break;
    case 47:
      triggerEvent(117);
      break;
    case 48:
      triggerEvent(119);
      break;
    case 49:
      triggerEvent(121);
    }

    this.flags[id] = true;
  }

  void triggerEvent(int id) {
    // itemFlags is set before the script starts, so a second trigger of the same id, even from
    // inside that script, returns here.
    if (GameUtil.canvas.itemFlags[id])
    {
      return;
    }
    setItemFlag(id, 1);
    ScriptRunner.startScript(id);
  }

  void setItemFlag(int id, int value) {
    // Any value other than 1 clears the flag.
    this.itemFlags[id] = (value == 1);
  }

  int getCondition(int id) {
    // Ids without a case answer 0. Case 66 gives 0 when visited[4] is false, 1 when it is true but
    // event 67 has not run, and 2 when both hold. Case 63 is inverted and answers 1 while flag 19
    // is clear.
    int result = 0;
    switch (id) {
    case 7:
      result = currentLevel.dirIndex == 2 ? 1 : 0;
      break;
    case 16:
      result = currentLevel.visited[2] ? 1 : 0;
      break;
    case 18:
      result = this.itemFlags[16] ? 1 : 0;
      break;
    case 63:
      result = this.flags[19] ? 0 : 1;
      break;
    case 66:
      if (currentLevel.visited[4]) {
        result = this.itemFlags[67] ? 2 : 1;
      }
      break;
    case 67:
      if (currentLevel.visited[4]) {
        result = 1;
      }
      break;
    case 90:
      if (currentLevel.visited[1]) {
        result = 1;
      }
    }

    return result;
  }

  void triggerUnitEvent(GameUnit unit)
  {
    // Defeat events are skipped while a script runs, and a defeatEvent of 0 means none.
    if (ScriptRunner.state != 0) {
      return;
    }
    if (unit.defeatEvent != 0)
      GameUtil.canvas.triggerEvent(unit.defeatEvent);
  }

  void adjustVolume(boolean increase)
  {
    // The level stays within 0 to 5 and is applied at 20 per step, so level 3 sets 60 on the 0 to
    // 100 VolumeControl scale. Only the current track changes here; playTrack applies the level to
    // each track it starts.
    if (increase)
      this.volumeLevel = Math.min(5, this.volumeLevel + 1);
    else {
      this.volumeLevel = Math.max(0, this.volumeLevel - 1);
    }
    if ((this.currentTrack >= 0) && (this.currentTrack < this.trackCount))
      ((VolumeControl)players[this.currentTrack].getControl("VolumeControl")).setLevel(this.volumeLevel * 20);
  }

  void createPlayers()
    throws Exception
  {
    // One realised MIDI player per track, read from /res/date/0.mid up to /res/date/2.mid for
    // trackCount 3, with this canvas as listener. playersReady is set only once all of them are
    // created.
    players = new Player[this.trackCount];
    for (int i = 0; i < this.trackCount; i++) {
      players[i] = Manager.createPlayer(getClass().getResourceAsStream("/res/date/" + i + ".mid"), "audio/midi");

      players[i].realize();
      players[i].addPlayerListener(this);
    }
    this.playersReady = true;
  }

  // loopCount < 0 loops forever; otherwise the track is played that many times.
  void playTrack(int id, int loopCount) {
    if ((players == null) || (this.playerFailed) || (!this.playersReady)) {
      return;
    }
    try
    {
      // Out-of-range ids are ignored. Switching to another track first stops the old one and
      // rewinds it to the start.
      if ((id < 0) || (id >= this.trackCount)) {
        return;
      }if ((id != this.lastTrack) && (this.lastTrack >= 0))
        stopTrack();
      if (players[id] == null) {
        players[id] = Manager.createPlayer(getClass().getResourceAsStream("/res/date/" + id + ".mid"), "audio/midi");

        players[id].realize();
        players[id].addPlayerListener(this);
      }
      // loopCount counts plays still owed; the start here uses one, and playerUpdate restarts at
      // endOfMedia while it stays positive. For example, 2 gives a start and one replay, and any
      // negative value becomes -1 and repeats without end.
      this.loopCount = (loopCount < 0 ? -1 : loopCount);
      if ((GameUtil.ready) && (this.loopCount != 0)) {
        ((VolumeControl)players[id].getControl("VolumeControl")).setLevel(this.volumeLevel * 20);

        players[id].start();
        if (this.loopCount > 0)
          this.loopCount -= 1;
      }
      else {
        // With a loopCount of 0 or GameUtil.ready false, the track is only stopped, yet it is
        // still recorded as current below.
        stopTrack();
      }
      this.currentTrack = id;
      this.lastTrack = id;
    }
    catch (Exception e) {
      // A failure marks playerFailed but still records the track, so updateTick can retry it
      // through resumeTrack once playersReady is true.
      this.playerFailed = true;
      this.currentTrack = id;
      this.lastTrack = id;
    }
  }

  public void stopTrack() {
    if ((players != null) && (this.currentTrack >= 0) && (players[this.currentTrack] != null))
      try {
        // stopTrack rewinds to the start, while pauseTrack only stops, so a later start continues
        // from the same point.
        players[this.currentTrack].stop();
        players[this.currentTrack].setMediaTime(0L);
      }
      catch (Exception e)
      {
      }
  }

  void pauseTrack()
  {
    try
    {
      if ((players != null) && (this.currentTrack >= 0) && (players[this.currentTrack] != null))
        players[this.currentTrack].stop();
    }
    catch (Exception e) {
    }
  }

  void resumeTrack()
    throws Exception
  {
    // Replays the last track with the loops it had left.
    playTrack(this.lastTrack, this.loopCount);
  }

  void releasePlayers() {
    try {
      if (players != null) {
        for (int i = 0; i < this.trackCount; i++) {
          if (players[i] != null) {
            players[i].stop();
          }
          players[i] = null;
        }

        // Once players is null, playTrack returns at once.
        this.loopCount = 0; players = null;
      }
    } catch (Exception e) {
    }
  }

  public void playerUpdate(Player player, String event, Object data) {
    try {
      // The event names match the PlayerListener constants END_OF_MEDIA, ERROR, DEVICE_UNAVAILABLE
      // and DEVICE_AVAILABLE.
      if (event.equals("endOfMedia")) {
        if (this.loopCount > 0) {
          player.setMediaTime(0L);
          player.start();
          this.loopCount -= 1;
        } else if (this.loopCount < 0) {
          player.start();
        }
      } else if (event.equals("error")) {
        this.playerFailed = true;
      } else if (event.equals("deviceUnavailable")) {
        this.playersReady = false;
        this.playerFailed = true;
      } else if (event.equals("deviceAvailable")) {
        // Availability restores only playersReady. playerFailed stays set, so updateTick's retry
        // path restarts the music.
        this.playersReady = true;
      }
    } catch (Exception e) {
      // If restarting fails, the track is stopped and marked failed so that the retry path in
      // updateTick takes over.
      pauseTrack();
      this.playerFailed = true;
    }
  }
}

/*
 * Drives the menu screens and the paged text boxes: handleCommand prepares a state when it is
 * entered, handleKey turns key presses into selection changes and scheduled state changes, and the
 * paint methods draw each screen from the fields those leave behind. Text for the help panel (slot
 * 0) and the footer (slot 2) goes through one pipeline: layoutText records the text and its box in
 * textState and calls wrapText to count the characters on each page into lineBreaks, then
 * drawTextLines redraws the current page whenever it is called and sets pageOverflow once that
 * page is fully drawn. nextPage, prevPage and seekPage move between pages, and clearText drops a
 * slot's layout, so layoutText must run again before that slot is drawn or paged. pageOverflow,
 * atLastPage and centered are static and shared by every slot, and screenMetrics is the very array
 * object GameUtil.screenSize, so writes through either name are seen by both.
 */
import java.util.Stack;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuScreen {
    /**
     * Main menu entry 0 to 4; every change goes through a modulo 5, so it stays in that range.
     */
    int selectedIndex;
    /**
     * In-game menu entry 0 to 4, also kept in range by modulo 5 and able to skip entry 1 when
     * saving is not allowed.
     */
    int subMenuIndex;
    boolean needsRedraw;
    /**
     * Set by drawFadingText once the last line it drew starts above y 30; never cleared here.
     */
    static boolean scrollFinished;
    public static final int STATE_EXIT = 5;
    public static final int STATE_NONE = 0;
    public static final int STATE_START = 1;
    public static final int STATE_LOAD = 2;
    public static final int STATE_HELP = 3;
    public static final int STATE_LEVEL = 4;
    public static final int STATE_PAUSE = 5;
    public static final int ROW_FIRST = 0;
    public static final int ROW_SECOND = 1;
    public static final int ROW_THIRD = 2;
    public static final int ROW_FOURTH = 3;
    public static final int ROW_FIFTH = 4;
    Actor scrollBackground;
    Actor titleBar;
    Actor menuList;
    Actor cursor;
    Actor helpPanel;
    Actor sideTitle;
    Actor sideList;
    Actor sideCursor;
    /**
     * Horizontal slide of the selected main menu item, growing from 0 to 28 after a move; the
     * previously selected item is drawn at 28 minus this value, so the two slide in opposite
     * directions.
     */
    int cursorOffset;
    /**
     * Vertical offset of the cursor from its row; a move sets it to plus or minus 16, or 64 on
     * wraparound, and animateMenu settles it back to 0.
     */
    int cursorDrift;
    /**
     * Per-frame growth of cursorOffset; starts at 14 on each move, drops by 6 every frame and is
     * floored at 1.
     */
    int scrollSpeed;
    int hoverIndex;
    /**
     * Per-frame change of cursorDrift, itself changed by cursorAccel and clamped in animateMenu.
     */
    int cursorVelocity;
    int cursorAccel;
    /**
     * Selection before the last move; set to -1 on entering the main menu so no item is drawn
     * sliding back.
     */
    int lastIndex;
    public static final int MODE_NORMAL = 0;
    public static final int MODE_RECORDS = 1;
    public static final int MODE_SETTINGS = 2;
    public static final int MODE_ABOUT = 3;
    /**
     * Set by setDisplayMode; paintProgress draws the extra bar only for values 2 and 3.
     */
    public static int currentScreen;
    Actor progressBar;
    Actor sliderPanel;
    /**
     * Text id now in the footer; advanceText adds one to it to chain into the next text unless
     * endsSequence is set.
     */
    int currentTextIndex;
    /**
     * True when the current text carried a '|' marker, so advanceText stops after it instead of
     * moving on.
     */
    boolean endsSequence;
    /**
     * Set by showText when a page number above 0 should be drawn; paintFooter reads it.
     */
    boolean showPageNumber;
    Actor footerBar;
    Actor pageCounter;
    /**
     * Maps a showTextPage index to the text id handed to showText; the index must be below this
     * table's length as well as below textVisited's.
     */
    int[] textIdTable = { 0, 1, 2, 3, 4, 5, 11, 12, 13, 15, 16, 17, 18, 19, 22, 23, 25, 26, 27, 35, 36, 37, 41, 45, 46, 47, 48, 49, 52, 53, 62, 63, 64, 65, 66, 69, 72, 77, 78, 80, 81,
            88, 89, 90, 94, 95, 96, 102, 106, 112, 116, 117, 120 };
    static int bufferSize = 100;
    /**
     * One flag per showTextPage index, so each such text is shown only once; nothing here clears a
     * flag.
     */
    byte[] textVisited = new byte[bufferSize];
    /**
     * Entries [4] and [5] serve as the full-screen clip width and height, [7] as the line step and
     * [6] as the width of a '_' blank.
     */
    static int[] screenMetrics = GameUtil.screenSize;
    static Font menuFont = GameUtil.font;
    // Per slot: [0] text length, [1] page start, [2] chars shown, [3]/[4] origin x/y,
    // [5]/[6] pen x/y, [7] page index, [8] width of the current char
    static int[][] textState = new int[3][10];
    // Per slot: number of chars on each page
    static int[][] lineBreaks = new int[3][];
    /**
     * Set by layoutText from its last argument; shared by every slot.
     */
    static boolean centered;
    /**
     * Becomes true once the current page is fully drawn (or is the last page); nextPage and
     * prevPage act only while it is true and reset it, so each new page must be drawn before it
     * can be turned.
     */
    static boolean pageOverflow;
    /**
     * Set by drawTextLines after each draw to whether the page just drawn holds the end of the
     * text.
     */
    static boolean atLastPage;
    public MenuScreen() {
        this.initWidgets();
    }
    /**
     * Builds every widget once; footerBar.reloadFrame runs before pageCounter is placed, whose y
     * is taken as the screen bottom minus footerBar.boxH1.
     */
    public void initWidgets() {
        this.selectedIndex = 0;
        this.subMenuIndex = 0;
        this.needsRedraw = true;
        this.scrollBackground = new Actor(1, 0);
        this.titleBar = new Actor(1, 1);
        this.titleBar.setPos(GameUtil.screenSize[8], GameUtil.screenSize[11]);
        this.menuList = new Actor(1, 2);
        this.menuList.setPos(GameUtil.screenSize[8], GameUtil.screenSize[5] - 20);
        this.cursor = new Actor(1, 12);
        this.cursor.setPos(GameUtil.screenSize[8] + 32, GameUtil.screenSize[11] + 28);
        this.sideTitle = new Actor(2, 0);
        this.sideTitle.setPos(GameUtil.screenSize[8], GameUtil.screenSize[11]);
        this.sideTitle.reloadFrame();
        this.sideList = new Actor(2, 1);
        this.sideList.setPos(GameUtil.screenSize[8], GameUtil.screenSize[11]);
        this.sideCursor = new Actor(2, 0);
        this.footerBar = new Actor(3, 4);
        this.footerBar.setPos(0, GameUtil.screenSize[5]);
        this.footerBar.reloadFrame();
        this.pageCounter = new Actor(52, 0);
        this.pageCounter.setPos(GameUtil.screenSize[8], GameUtil.screenSize[5] - this.footerBar.boxH1);
        this.helpPanel = new Actor(3, 5);
        this.helpPanel.setPos(GameUtil.screenSize[8], GameUtil.screenSize[11]);
        this.helpPanel.reloadFrame();
        this.progressBar = new Actor(3, 3);
        this.progressBar.setPos(0, 0);
        this.progressBar.reloadFrame();
        this.sliderPanel = new Actor(3, 0);
        // Places sliderPanel 10 pixels in from the right screen edge, using its own box width, and
        // just below the top by its box height plus 5.
        this.sliderPanel.setPos(GameUtil.screenSize[4] - this.sliderPanel.boxW0 - 10, this.sliderPanel.boxH0 + 5);
    }
    /**
     * Runs the setup for a state as it is entered, before handleKey and the paint methods see it.
     */
    public void handleCommand(final int activeState) {
        switch (activeState) {
        case GameCanvas.STATE_SOUND_PROMPT: {
            this.scrollBackground.setPos(0, 0);
            break;
        }
        case GameCanvas.STATE_LOADING: {
            // Restarts the canvas tick count so the loading screen's timing begins at zero.
            GameUtil.canvas.screenTick = 0;
            break;
        }
        case GameCanvas.STATE_MAIN_MENU: {
            this.scrollBackground.setPos(0, 0);
            this.menuList.setPos(GameUtil.screenSize[8], GameUtil.screenSize[11]);
            this.cursor.setPos(GameUtil.screenSize[8] + 32, GameUtil.screenSize[11] + 28);
            this.selectedIndex = 0;
            // Resets the slide animation state so a freshly entered main menu shows entry 0 with
            // no item moving back and the cursor already at rest.
            this.lastIndex = -1;
            this.cursorOffset = 28;
            this.scrollSpeed = 0;
            this.cursorDrift = 0;
            GameUtil.canvas.loadPending = false;
            // The load popup starts closed with slot 1 highlighted.
            GameUtil.canvas.loadSlot = 1;
            break;
        }
        case GameCanvas.STATE_HELP: {
            // Lays out the help text into slot 0 inside helpPanel's first box, not centered, so
            // paintHelp and the paging keys have a layout to work on.
            this.layoutText(GameUtil.secondaryText.toString(), this.helpPanel.boxX0, this.helpPanel.boxY0, this.helpPanel.boxW0, this.helpPanel.boxH0, 0, false);
            this.needsRedraw = true;
            break;
        }
        case GameCanvas.STATE_GAME_MENU: {
            this.subMenuIndex = 0;
            // saveAllowed takes canSave's result and decides whether the save entry of the submenu
            // can be reached.
            GameUtil.canvas.saveAllowed = GameUtil.canvas.canSave();
            break;
        }
        default:
            break;
        }
    }
    /**
     * Reads keys for the current state; mask 4100 moves a selection back and 16640 moves it
     * forward, 65536 or 262176 confirm, and 131072 cancels or goes back.
     */
    public void handleKey(final int state) {
        switch (state) {
        case GameCanvas.STATE_SOUND_PROMPT: {
            // Both answers go to the main menu; accepting also marks sound ready, sets volume 3
            // and starts track 0, while declining marks it not ready.
            if (isKeyJustPressed(65536)) {
                GameUtil.ready = true;
                this.changeState(GameCanvas.STATE_MAIN_MENU, -1);
                GameUtil.canvas.volumeLevel = 3;
                GameUtil.canvas.playTrack(0, -1);
            }
            else if (isKeyJustPressed(131072)) {
                GameUtil.ready = false;
                this.changeState(GameCanvas.STATE_MAIN_MENU, -1);
            }
            break;
        }
        case GameCanvas.STATE_MAIN_MENU: {
            // While the load popup is open, keys only choose slot 1 or 2, confirm or close it; the
            // normal menu keys are ignored.
            if (GameUtil.canvas.loadPending) {
                if (isKeyJustPressed(4100)) {
                    GameUtil.canvas.loadSlot = 1;
                }
                else if (isKeyJustPressed(16640)) {
                    GameUtil.canvas.loadSlot = 2;
                }
                else if (isKeyJustPressed(65536) || isKeyJustPressed(262176)) {
                    // Without a save the game starts a level instead; either way the playing state
                    // is scheduled with transition 2 and sub-state 0.
                    if (GameUtil.canvas.saveExists) {
                        GameUtil.canvas.loadGame(GameUtil.canvas.loadSlot);
                    }
                    else {
                        GameUtil.canvas.enterLevel();
                    }
                    this.changeState(GameCanvas.STATE_PLAYING, 2);
                    this.changeSubState(0, -1);
                }
                else if (isKeyJustPressed(131072)) {
                    GameUtil.canvas.loadPending = false;
                }
            }
            else if (isKeyJustPressed(4100)) {
                // Going back from entry 0 wraps to 4, so the cursor starts far below (drift -64)
                // with a strong upward pull; otherwise it starts 16 pixels off and settles.
                this.lastIndex = this.selectedIndex;
                this.scrollSpeed = 14;
                this.cursorOffset = 0;
                if (this.lastIndex == 0) {
                    this.cursorVelocity = 30;
                    this.cursorDrift = -64;
                    this.cursorAccel = -4;
                }
                else {
                    this.cursorVelocity = -13;
                    this.cursorDrift = 16;
                    this.cursorAccel = 3;
                }
                // Adding 4 modulo 5 steps back by one without going negative: from 0 it gives 4,
                // from 3 it gives 2.
                this.selectedIndex = (byte)((this.selectedIndex + 4) % 5);
            }
            else if (isKeyJustPressed(16640)) {
                this.lastIndex = this.selectedIndex;
                this.scrollSpeed = 14;
                this.cursorOffset = 0;
                // Mirrors the backward move: stepping forward from 4 wraps to 0, so the cursor
                // starts 64 pixels away instead of 16.
                if (this.lastIndex == 4) {
                    this.cursorVelocity = -30;
                    this.cursorDrift = 64;
                    this.cursorAccel = 4;
                }
                else {
                    this.cursorVelocity = 13;
                    this.cursorDrift = -16;
                    this.cursorAccel = -3;
                }
                this.selectedIndex = (byte)((this.selectedIndex + 1) % 5);
            }
            else if (isKeyJustPressed(65536) || isKeyJustPressed(262176)) {
                // Entry 0 starts play with sub-state 8, 1 opens the load popup, 2 opens options, 3
                // help and 4 exit.
                switch (this.selectedIndex) {
                case 0: {
                    this.changeState(GameCanvas.STATE_PLAYING, 2);
                    this.changeSubState(8, -1);
                    break;
                }
                case 1: {
                    GameUtil.canvas.loadPending = true;
                    break;
                }
                case 2: {
                    this.changeState(GameCanvas.STATE_OPTIONS, -1);
                    break;
                }
                case 3: {
                    this.changeState(GameCanvas.STATE_HELP, -1);
                    break;
                }
                case 4: {
                    this.changeState(GameCanvas.STATE_EXIT, -1);
                    break;
                }
                default:
                    break;
                }
            }
            break;
        }
        case GameCanvas.STATE_OPTIONS: {
            // Keys here are acted on only while screenMetrics[0] is non-zero; clearText sets it to
            // 0 through the shared array.
            if (screenMetrics[0] != 0) {
                if (isKeyJustPressed(16640)) {
                    if (GameUtil.canvas.volumeLevel > 0) {
                        GameUtil.canvas.adjustVolume(false);
                    }
                }
                else if (isKeyJustPressed(4100)) {
                    // Volume stays within 0 to 5; raising it while sound is not ready turns sound
                    // on at level 1 and starts track 0 instead of calling adjustVolume.
                    if (GameUtil.canvas.volumeLevel < 5) {
                        if (GameUtil.ready) {
                            GameUtil.canvas.adjustVolume(true);
                        }
                        else {
                            GameUtil.ready = true;
                            GameUtil.canvas.volumeLevel = 1;
                            GameUtil.canvas.playTrack(0, -1);
                        }
                    }
                }
                else if (isKeyJustPressed(131072)) {
                    this.goBack();
                    // Leaving options at volume 0 pauses the music and marks sound off, so the
                    // next raise takes the restart path above.
                    if (GameUtil.canvas.volumeLevel == 0) {
                        GameUtil.canvas.pauseTrack();
                        GameUtil.ready = false;
                    }
                }
            }
            break;
        }
        case GameCanvas.STATE_HELP: {
            // prevPage and nextPage do nothing until a paint has set pageOverflow, so a redraw is
            // flagged only when the page really changed.
            if (isKeyJustPressed(4100)) {
                if (prevPage(0)) {
                    this.needsRedraw = true;
                }
            }
            else if (isKeyJustPressed(16640)) {
                if (nextPage(0)) {
                    this.needsRedraw = true;
                }
            }
            else if (isKeyJustPressed(131072)) {
                this.goBack();
                // Drops the help layout in slot 0 after returning; handleCommand lays it out again
                // on the next visit.
                clearText(0);
                this.needsRedraw = true;
            }
            break;
        }
        case GameCanvas.STATE_GAME_MENU: {
            if (isKeyJustPressed(4100)) {
                // When saveAllowed is false, the entry at index 1 is skipped in both directions: 2
                // goes up to 0, and 0 goes down to 2.
                if (this.subMenuIndex == 2 && !GameUtil.canvas.saveAllowed) {
                    this.subMenuIndex = (byte)((this.subMenuIndex + 3) % 5);
                }
                else {
                    this.subMenuIndex = (byte)((this.subMenuIndex + 4) % 5);
                }
            }
            else if (isKeyJustPressed(16640)) {
                if (this.subMenuIndex == 0 && !GameUtil.canvas.saveAllowed) {
                    this.subMenuIndex = (byte)((this.subMenuIndex + 2) % 5);
                }
                else {
                    this.subMenuIndex = (byte)((this.subMenuIndex + 1) % 5);
                }
            }
            else if (isKeyJustPressed(65536) || isKeyJustPressed(262176)) {
                switch (this.subMenuIndex) {
                case 0: {
                    this.goBack();
                    break;
                }
                case 1: {
                    // Only a successful save returns to the previous state and starts the saved
                    // banner at 12.
                    if (GameUtil.canvas.saveIfAllowed(2)) {
                        this.goBack();
                        GameUtil.canvas.savedBannerTimer = 12;
                    }
                    break;
                }
                case 2: {
                    this.changeState(GameCanvas.STATE_OPTIONS, -1);
                    break;
                }
                case 3: {
                    this.changeState(GameCanvas.STATE_HELP, -1);
                    break;
                }
                case 4: {
                    // Leaving to the main menu is scheduled with transition 2, unlike the other
                    // entries here.
                    this.changeState(GameCanvas.STATE_MAIN_MENU, 2);
                    break;
                }
                default:
                    break;
                }
            }
            else if (isKeyJustPressed(131072)) {
                this.goBack();
            }
            break;
        }
        default:
            break;
        }
    }
    /**
     * These helpers forward to GameCanvas; changeState and changeSubState schedule a change with a
     * transition value, while goBack below sets the state at once.
     */
    boolean isKeyJustPressed(final int mask) {
        return GameCanvas.isKeyJustPressed(mask);
    }
    void changeState(final int state, final int transition) {
        GameUtil.canvas.scheduleState(state, transition);
    }
    void enterSubState(final int subState) {
        GameUtil.canvas.enterSubState(subState);
    }
    void changeSubState(final int subState, final int transition) {
        GameUtil.canvas.scheduleSubState(subState, transition);
    }
    void goBack() {
        // Replaces the state immediately with the one popped from the canvas stack, so no
        // handleCommand setup runs for it here.
        GameUtil.canvas.state = GameUtil.canvas.popStack();
    }
    void paintMainMenu(final Graphics g) {
        // The background scroll advances one pixel per call as a side effect of drawing.
        drawScrollingBackground(g);
        this.titleBar.applyPosition();
        GameUtil.drawText(g, GameUtil.getText(12), GameUtil.screenSize[8], GameUtil.screenSize[5] - 24, Graphics.TOP | Graphics.HCENTER, 16777215);
        GameUtil.drawText(g, GameUtil.getText(13), 0, GameUtil.screenSize[5], Graphics.BOTTOM | Graphics.LEFT, 16777215);
        GameUtil.drawText(g, GameUtil.getText(14), GameUtil.screenSize[4], GameUtil.screenSize[5], Graphics.BOTTOM | Graphics.RIGHT, 16777215);
    }
    void paintRecordPopup(final Graphics g) {
        drawScrollingBackground(g);
        this.titleBar.applyPosition();
        // The record popup is drawn over the animated menu, so the menu keeps moving while the
        // popup is open.
        this.animateMenu(g);
        if (GameUtil.canvas.loadPending) {
            g.setColor(0);
            g.fillRect(GameUtil.screenSize[8] - 40, GameUtil.screenSize[11] - 25, 80, 50);
            g.setColor(16777215);
            g.drawRect(GameUtil.screenSize[8] - 40, GameUtil.screenSize[11] - 25, 80, 50);
            // The label of the chosen slot is drawn in 16711680 and the other in 16777215; both
            // sit inside an 80 by 50 box centred on screenSize[8], screenSize[11].
            GameUtil.drawText(g, "\u7cfb\u7edf\u8bb0\u5f55", GameUtil.screenSize[8], GameUtil.screenSize[11] - GameUtil.screenSize[7], Graphics.TOP | Graphics.HCENTER, (GameUtil.canvas.loadSlot == 1) ? 16711680 : 16777215);
            GameUtil.drawText(g, "\u73a9\u5bb6\u8bb0\u5f55", GameUtil.screenSize[8], GameUtil.screenSize[11] + 2, Graphics.TOP | Graphics.HCENTER, (GameUtil.canvas.loadSlot == 2) ? 16711680 : 16777215);
        }
    }
    /**
     * Draws the five menu items with one actor by changing its frame per item (frames 2 to 6
     * selected, 7 to 11 otherwise), then advances the slide and cursor animation one step.
     */
    void animateMenu(final Graphics g) {
        final int selectedFrame = 2;
        final int normalFrame = 7;
        final int baseX = this.menuList.posX;
        final int baseY = GameUtil.screenSize[11] + 28;
        for (int i = 0; i < 5; ++i) {
            if (i == this.selectedIndex) {
                this.menuList.setFrame(selectedFrame + i);
                this.menuList.setPos(baseX + this.cursorOffset, this.menuList.posY);
                // Each row is 22 pixels below the previous one, starting 28 below screenSize[11],
                // plus the current drift.
                this.cursor.posY = baseY + i * 22 + this.cursorDrift;
            }
            else {
                this.menuList.setFrame(normalFrame + i);
                if (i == this.lastIndex) {
                    this.menuList.setPos(baseX + (28 - this.cursorOffset), this.menuList.posY);
                }
                else {
                    this.menuList.setPos(baseX, this.menuList.posY);
                }
            }
            this.menuList.applyPosition();
        }
        // Restores the plain x so the next call's baseX does not include this frame's slide.
        this.menuList.setPos(baseX, this.menuList.posY);
        // After a move cursorOffset runs 0, 14, 22, 24, 25, 26, 27, 28 over successive calls,
        // since the speed falls 14, 8, 2 and then stays at 1.
        if (this.cursorOffset < 28) {
            this.cursorOffset += this.scrollSpeed;
        }
        this.scrollSpeed -= 6;
        this.scrollSpeed = ((this.scrollSpeed > 1) ? this.scrollSpeed : 1);
        this.cursor.applyPosition();
        this.cursorVelocity += this.cursorAccel;
        // A forward move of one (drift -16, velocity 13, accel -3) gives drift -16, -6, 1, 5, 6,
        // 4, 2, 0 over successive calls: velocity falls by 3 each time, is floored at -2, and the
        // drift stops once it is exactly 0.
        if (this.cursorAccel < 0) {
            if (this.cursorVelocity > 12 && this.cursorDrift > -28) {
                this.cursorVelocity = 11;
            }
            else {
                this.cursorVelocity = ((this.cursorVelocity > -2) ? this.cursorVelocity : -2);
            }
        }
        else if (this.cursorVelocity < -12 && this.cursorDrift < 28) {
            this.cursorVelocity = -11;
        }
        else {
            this.cursorVelocity = ((this.cursorVelocity < 2) ? this.cursorVelocity : 2);
        }
        if (this.cursorDrift != 0) {
            this.cursorDrift += this.cursorVelocity;
        }
    }
    /**
     * Moves the strip one pixel left per call and jumps back to 0 after a full screen width, so
     * the offset stays between minus the width plus one and 0.
     */
    void drawScrollingBackground(final Graphics g) {
        try {
            --this.scrollBackground.posX;
            if (this.scrollBackground.posX == -screenMetrics[4]) {
                this.scrollBackground.posX = 0;
            }
            // Two copies side by side so the strip wraps seamlessly
            this.scrollBackground.applyBoxes(this.scrollBackground.posX, 0);
            this.scrollBackground.applyBoxes(this.scrollBackground.posX + screenMetrics[4], 0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Fills sideTitle's first box, then draws all five entries with one actor: frames 1 to 5 for
     * the selected entry, 6 to 10 otherwise.
     */
    public void paintSubMenu(final Graphics g) {
        GameUtil.fillRectColor(this.sideTitle.boxX0, this.sideTitle.boxY0, this.sideTitle.boxW0, this.sideTitle.boxH0, 8268800);
        this.sideTitle.applyPosition();
        for (int i = 0; i < 5; ++i) {
            if (i == this.subMenuIndex) {
                this.sideList.setFrame(1 + i);
            }
            else {
                this.sideList.setFrame(6 + i);
            }
            this.sideList.applyPosition();
        }
    }
    public void paintVolume(final Graphics g) {
        GameUtil.fillRectColor(this.sideTitle.boxX0, this.sideTitle.boxY0, this.sideTitle.boxW0, this.sideTitle.boxH0, 8268800);
        this.sideTitle.applyPosition();
        for (int i = 0; i < 5; ++i) {
            // Stacks five volume bars upward 12 pixels apart; the first volumeLevel bars use
            // frames 11 to 15 and the rest 16 to 20, so level 3 lights bars 0, 1 and 2.
            this.sideCursor.setPos(GameUtil.screenSize[8], GameUtil.screenSize[11] + 40 - i * 12);
            if (i < GameUtil.canvas.volumeLevel) {
                this.sideCursor.setFrame(11 + i);
            }
            else {
                this.sideCursor.setFrame(16 + i);
            }
            this.sideCursor.applyPosition();
        }
        GameUtil.drawText(g, "\u97f3\u91cf\u8c03\u8282", GameUtil.screenSize[8], GameUtil.screenSize[11] - 40, Graphics.TOP | Graphics.HCENTER, 16777215);
        GameUtil.drawText(g, GameUtil.getText(7), GameUtil.screenSize[4], GameUtil.screenSize[5], Graphics.BOTTOM | Graphics.RIGHT, 16777215);
    }
    public void paintHelp(final Graphics g) {
        // paintHelp draws slot 0 with paging off, so the whole current page appears at once and
        // pageOverflow is set on that first draw.
        GameUtil.fillRectColor(this.helpPanel.boxX1, this.helpPanel.boxY1, this.helpPanel.boxW1, this.helpPanel.boxH1, 8268800);
        this.helpPanel.applyPosition();
        drawTextLines(g, GameUtil.secondaryText, this.helpPanel.boxX0, this.helpPanel.boxY0, this.helpPanel.boxW0, this.helpPanel.boxH0, 16777215, 0, false);
        GameUtil.drawText(g, GameUtil.getText(7), GameUtil.screenSize[4], GameUtil.screenSize[5], Graphics.BOTTOM | Graphics.RIGHT, 16777215);
    }
    public void paintFooter(final Graphics g) {
        // The page counter is drawn before the footer fill, so the fill covers any part of it that
        // overlaps the footer's second box.
        if (this.showPageNumber) {
            this.pageCounter.applyPosition();
        }
        GameUtil.fillRectColor(this.footerBar.boxX1, this.footerBar.boxY1, this.footerBar.boxW1, this.footerBar.boxH1, 8268800);
        this.footerBar.applyPosition();
        // Draws slot 2 with no frame and paging off; slot 2 must have been laid out by showText
        // first.
        drawTextBox(g, GameUtil.headerText, this.footerBar.boxX0, this.footerBar.boxY0, this.footerBar.boxW0, this.footerBar.boxH0, 16777215, -1, 2, false, false);
    }
    public void setDisplayMode(final int mode) {
        // Stores the mode even when it has no frame of its own; mode 3 keeps whatever sliderPanel
        // frame was set before.
        switch (currentScreen = mode) {
        case 0: {
            this.sliderPanel.setFrame(0);
            break;
        }
        case 1: {
            this.sliderPanel.setFrame(1);
            break;
        }
        case 2: {
            this.sliderPanel.setFrame(2);
            break;
        }
        default:
            break;
        }
    }
    public void paintProgress(final Graphics g) throws Exception {
        switch (currentScreen) {
        case 2: {
            // Bar length is the timer taken as a percentage of the box width: a timer of 50 with
            // boxW0 80 gives 40 pixels over a 3-pixel track.
            final int barWidth = GameCanvas.currentLevel.actionTimer * this.progressBar.boxW0 / 100;
            GameUtil.fillRectColor(this.progressBar.boxX0, this.progressBar.boxY0 + this.progressBar.boxH0 + 3, this.progressBar.boxW0, 3, 16711935);
            GameUtil.fillRectColor(this.progressBar.boxX0, this.progressBar.boxY0 + this.progressBar.boxH0 + 3, barWidth, 3, 11184895);
            break;
        }
        case 3: {
            final int barWidth = GameCanvas.currentLevel.idleTimer * this.progressBar.boxW0 / 100;
            GameUtil.fillRectColor(this.progressBar.boxX0, this.progressBar.boxY0 + this.progressBar.boxH0 + 3, this.progressBar.boxW0, 3, 16711935);
            GameUtil.fillRectColor(this.progressBar.boxX0, this.progressBar.boxY0 + this.progressBar.boxH0 + 3, barWidth, 3, 11184895);
            break;
        }
        default:
            break;
        }
        // Drawn relative to the canvas offsetRect, so the panel stays fixed on screen while the
        // view scrolls.
        this.progressBar.applyBoxes(this.progressBar.posX - GameUtil.canvas.offsetRect.x, this.progressBar.posY - GameUtil.canvas.offsetRect.y);
        final int barWidth = GameCanvas.currentLevel.timer * this.progressBar.boxW0 / 100;
        // Clips to a width scaled from the level timer the same way, revealing only that share of
        // image 4, then restores the full-screen clip.
        g.setClip(this.progressBar.boxX0, this.progressBar.boxY0, barWidth, this.progressBar.boxH0);
        g.drawImage(GameUtil.images[4], this.progressBar.boxX0 - 73, this.progressBar.boxY0 - 100, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameUtil.screenSize[4], GameUtil.screenSize[5]);
        this.sliderPanel.applyBoxes(this.sliderPanel.posX - GameUtil.canvas.offsetRect.x, this.sliderPanel.posY - GameUtil.canvas.offsetRect.y);
    }
    /**
     * Returns false when this index has already been shown; otherwise marks it, rebuilds the
     * footer and shows the text the table maps it to.
     */
    public boolean showTextPage(final int index, final int refreshCount, final boolean showPage) {
        if (this.textVisited[index] > 0) {
            return false;
        }
        this.textVisited[index] = 1;
        if (this.footerBar == null) {
            this.footerBar = new Actor(3, 4);
        }
        this.footerBar.setPos(0, GameUtil.screenSize[5]);
        this.footerBar.reloadFrame();
        this.currentTextIndex = this.textIdTable[index];
        this.showText(this.currentTextIndex, showPage);
        // refreshCounter is assigned only after showText, so the centering test inside showText
        // sees the value from before this call.
        GameUtil.refreshCounter = refreshCount;
        return true;
    }
    /**
     * Any of the listed key masks advances: on the last page it clears slot 2 and either shows the
     * next text id or, for a sequence end, resets text; otherwise it turns the page.
     */
    public void advanceText() {
        if (isKeyJustPressed(32) || isKeyJustPressed(65536) || isKeyJustPressed(16640) || isKeyJustPressed(262656) || isKeyJustPressed(262176)) {
            if (atLastPage) {
                clearText(2);
                if (!this.endsSequence) {
                    ++this.currentTextIndex;
                    this.showText(this.currentTextIndex, true);
                }
                else {
                    resetText();
                }
            }
            else {
                // Has no effect until drawTextLines has set pageOverflow, so a key press before
                // the page is fully shown is ignored.
                nextPage(2);
            }
        }
    }
    /**
     * The text's first character must be a digit, the page number; a text holding '|' past
     * position 0 loses its last character, so "2Hello|" gives page 2, body "Hello" and
     * endsSequence true.
     */
    void showText(final int idx, final boolean showPage) {
        final String text = GameUtil.getSecondaryText(idx);
        int endIndex;
        // A '|' marks the last text of a sequence
        if (text.indexOf('|') > 0) {
            this.endsSequence = true;
            endIndex = text.length() - 1;
        }
        else {
            endIndex = text.length();
            this.endsSequence = false;
        }
        final int pageIdx = Integer.parseInt(text.substring(0, 1));
        if (showPage && pageIdx > 0) {
            this.showPageNumber = true;
            // Page numbers start at 1 while counter frames start at 0, so page 2 shows frame 1.
            this.showPageNumber(pageIdx);
        }
        else {
            this.showPageNumber = false;
        }
        // Lays the body out in slot 2 inside the footer's first box, centered only when
        // refreshCounter is 1, and copies the same body into headerText for paintFooter.
        layoutText(text.substring(1, endIndex), this.footerBar.boxX0, this.footerBar.boxY0, this.footerBar.boxW0, this.footerBar.boxH0, 2, GameUtil.refreshCounter == 1);
        GameUtil.setBuffer(GameUtil.headerText, text.substring(1, endIndex));
    }
    void showPageNumber(final int pageIdx) {
        this.pageCounter.setFrame(pageIdx - 1);
    }
    public static void setText(final String text) {
        // Empties headerText before filling it so no earlier text remains.
        GameUtil.headerText.delete(0, GameUtil.headerText.length());
        GameUtil.setBuffer(GameUtil.headerText, text);
    }
    static boolean isLastPage(final int slot) {
        // The current page is last when its start plus its character count reaches the text
        // length: with pages of 40 and 25 characters and length 65, page 1 starts at 40 and 40 +
        // 25 = 65.
        return textState[slot][1] + lineBreaks[slot][textState[slot][7]] >= textState[slot][0];
    }
    static boolean nextPage(final int slot) {
        // Moves forward only when a later page exists and the current one is fully drawn, then
        // starts the next page empty with the pen back at the origin.
        if (textState[slot][7] < lineBreaks[slot].length - 1 && pageOverflow) {
            textState[slot][1] += lineBreaks[slot][textState[slot][7]];
            ++textState[slot][7];
            textState[slot][2] = 0;
            textState[slot][5] = textState[slot][3];
            textState[slot][6] = textState[slot][4];
            pageOverflow = false;
            return true;
        }
        return false;
    }
    static boolean prevPage(final int slot) {
        // Page 0 has nothing before it, so going back from it always fails.
        if (textState[slot][7] == 0) {
            return false;
        }
        if (pageOverflow) {
            --textState[slot][7];
            // Steps the index back first, then subtracts that earlier page's count; the result is
            // clamped at 0.
            textState[slot][1] = Math.max(textState[slot][1] - lineBreaks[slot][textState[slot][7]], 0);
            textState[slot][2] = 0;
            textState[slot][5] = textState[slot][3];
            textState[slot][6] = textState[slot][4];
            pageOverflow = false;
            return true;
        }
        return false;
    }
    static void seekPage(final int slot, final int pageIdx) {
        // An index past the last page is ignored; otherwise the start is the sum of earlier page
        // counts, so with counts 40, 25, 30 page 2 starts at 65.
        if (pageIdx > lineBreaks[slot].length - 1) {
            return;
        }
        textState[slot][1] = 0;
        for (int i = 0; i < pageIdx; ++i) {
            textState[slot][1] += lineBreaks[slot][i];
        }
        textState[slot][2] = 0;
        textState[slot][5] = textState[slot][3];
        textState[slot][6] = textState[slot][4];
        textState[slot][7] = pageIdx;
        pageOverflow = false;
    }
    public static void resetText() {
        // Resumes the script, zeroes refreshCounter and drops the footer text in slot 2.
        ScriptRunner.tryResume();
        GameUtil.refreshCounter = 0;
        clearText(2);
    }
    /**
     * Always empties headerText, whatever the slot; leaves lineBreaks[slot] null, so that slot
     * cannot be drawn or paged until layoutText runs again.
     */
    static void clearText(final int slot) {
        GameUtil.headerText.delete(0, GameUtil.headerText.length());
        lineBreaks[slot] = null;
        textState[slot][0] = 0;
        GameCanvas.keysPressed = 0;
        // These writes zero entries 0 to 3 of GameUtil.screenSize itself, since screenMetrics is
        // that same array.
        screenMetrics[3] = 0;
        screenMetrics[2] = 0;
        screenMetrics[1] = 0;
        screenMetrics[0] = 0;
        GameUtil.active = true;
        GameUtil.loaded = false;
    }
    static void layoutText(final String s, final int areaX, final int areaY, final int areaW, final int areaH, final int slot, final boolean centerFlag) {
        // The pen origin sits 2 pixels inside the area's top-left corner, and a new layout starts
        // at page 0 with nothing shown.
        textState[slot][0] = s.length();
        textState[slot][1] = 0;
        textState[slot][2] = 0;
        textState[slot][3] = areaX + 2;
        textState[slot][4] = areaY + 2;
        textState[slot][5] = textState[slot][3];
        textState[slot][6] = textState[slot][4];
        textState[slot][7] = 0;
        wrapText(s, areaX, areaY, areaW, areaH, slot);
        // Both flags are static, so laying out one slot also resets the paging state seen by the
        // other slot.
        MenuScreen.atLastPage = false;
        MenuScreen.pageOverflow = false;
        centered = centerFlag;
    }
    /**
     * Lists the ASCII and full-width punctuation marks that may hang past the right margin and
     * that take no space at the start of a line.
     */
    public static boolean isPunctuation(final char c) {
        return c == ',' || c == '\u3002' || c == '!' || c == '\uff01' || c == '.' || c == '\uff0c' || c == '\u3001' || c == '?' || c == '\uff1f' || c == '\uff1a' || c == ':';
    }
    // '^' forces a line break
    public static boolean isCaretMarker(final char c) {
        return c == '^';
    }
    // '_' is a blank of fixed width
    public static boolean isUnderscoreMarker(final char c) {
        return c == '_';
    }
    /**
     * Runs the same line-breaking rules as drawTextLines without drawing, pushing the character
     * count of each page and turning the stack into lineBreaks[slot] in page order.
     */
    static void wrapText(final String s, final int areaX, final int areaY, final int areaW, final int areaH, final int slot) {
        final int length = textState[slot][0];
        int cursorX = areaX + 2;
        int cursorY = areaY + 2;
        final int maxX = areaX + areaW - 4;
        final int maxY = areaY + areaH - 4;
        int lineChars = 0;
        final Stack lineBreakStack = new Stack();
        for (int i = 0; i < length; ++i) {
            final char ch = s.charAt(i);
            ++lineChars;
            final int charW = MenuScreen.menuFont.charWidth(ch);
            // A character wraps when it would cross the right limit (area width minus 4): with
            // areaX 0, areaW 100 and 12-pixel characters, the limit test is x > 84, so seven fit
            // (x reaches 86) and the eighth starts the next line.
            if (cursorX > maxX - charW || isCaretMarker(ch)) {
                // Punctuation never starts a new line; it is placed past the margin instead.
                if (isPunctuation(ch)) {
                    cursorX += charW;
                }
                else if (cursorY + MenuScreen.screenMetrics[7] * 2 > maxY) {
                    // Page is full: close it and restart at the top
                    if (!isCaretMarker(ch)) {
                        // The character that did not fit is counted on the next page by stepping i
                        // back; a '^' at a page end is consumed and counted on the closing page.
                        --i;
                        --lineChars;
                    }
                    lineBreakStack.push(new Integer(lineChars));
                    cursorX = areaX + 2;
                    cursorY = areaY + 2;
                    lineChars = 0;
                }
                else {
                    cursorY += MenuScreen.screenMetrics[7];
                    cursorX = areaX + 2;
                    if (isUnderscoreMarker(ch)) {
                        cursorX += MenuScreen.screenMetrics[6];
                    }
                    else if (!isCaretMarker(ch)) {
                        cursorX += charW;
                    }
                }
            }
            else if (isUnderscoreMarker(ch)) {
                cursorX += MenuScreen.screenMetrics[6];
            }
            else if (cursorX != areaX + 2 || !isPunctuation(ch)) {
                cursorX += charW;
            }
        }
        // The characters after the last break form the final page, so even an empty string yields
        // one page of 0.
        lineBreakStack.push(new Integer(lineChars));
        lineBreaks[slot] = new int[lineBreakStack.size()];
        // The stack pops newest first, so filling from the end puts the first page at index 0.
        for (int j = lineBreaks[slot].length - 1; j >= 0; --j) {
            lineBreaks[slot][j] = (Integer) lineBreakStack.pop();
        }
    }
    /**
     * When framed, fills a rounded box with backColor and outlines it with textColor; the clip is
     * reset to the full screen before and after.
     */
    static void drawTextBox(final Graphics g, final StringBuffer content, final int x, final int y, final int w, final int h, final int textColor, final int backColor, final int slot, final boolean framed, final boolean pagingMode) {
        g.setClip(0, 0, MenuScreen.screenMetrics[4], MenuScreen.screenMetrics[5]);
        if (framed) {
            g.setColor(backColor);
            g.fillRoundRect(x, y, w, h, 10, 10);
            g.setColor(textColor);
            g.drawRoundRect(x, y, w, h, 10, 10);
        }
        drawTextLines(g, content, x, y, w, h, textColor, slot, pagingMode);
        g.setClip(0, 0, MenuScreen.screenMetrics[4], MenuScreen.screenMetrics[5]);
    }
    /**
     * Redraws the current page of a slot from its start using the same wrapping as wrapText, skips
     * characters whose cell lies off screen, and returns how many characters of the page it
     * consumed.
     */
    static int drawTextLines(final Graphics g, final StringBuffer content, final int x, final int y, final int w, final int h, final int textColor, final int slot, final boolean pagingMode) {
        g.setFont(MenuScreen.menuFont);
        g.setColor(textColor);
        boolean actualPaging = pagingMode;
        // Once the page is complete, paging mode is dropped so the whole page is redrawn each call
        // instead of growing.
        if (MenuScreen.pageOverflow) {
            actualPaging = false;
        }
        textState[slot][5] = textState[slot][3];
        textState[slot][6] = textState[slot][4];
        int limit;
        // With paging off the limit is the whole text; the loop still stops at the page break.
        if (!actualPaging) {
            limit = textState[slot][0];
        }
        else if (MenuScreen.pageOverflow) {
            limit = textState[slot][1] + textState[slot][2];
        }
        else {
            // Typewriter effect: one more char each frame
            limit = Math.min(textState[slot][1] + textState[slot][2] + 1, textState[slot][0]);
        }
        // The shown count is rebuilt from zero every call, so textState[slot][2] ends as the
        // number of characters this call consumed.
        textState[slot][2] = 0;
        for (int i = textState[slot][1]; i < limit; ++i) {
            final char ch = content.charAt(i);
            ++textState[slot][2];
            textState[slot][8] = MenuScreen.menuFont.charWidth(ch);
            if (textState[slot][5] > x + w - 4 - textState[slot][8] || isCaretMarker(ch)) {
                if (isPunctuation(ch)) {
                    textState[slot][5] += textState[slot][8];
                }
                else if (textState[slot][6] + MenuScreen.screenMetrics[7] * 2 > y + h - 4) {
                    // Hitting the page break marks the page complete; a character that did not fit
                    // is not counted, matching the count wrapText stored.
                    MenuScreen.pageOverflow = true;
                    if (!isCaretMarker(ch)) {
                        --textState[slot][2];
                    }
                    break;
                }
                else {
                    textState[slot][5] = textState[slot][3];
                    textState[slot][6] += MenuScreen.screenMetrics[7];
                    if (isUnderscoreMarker(ch)) {
                        textState[slot][5] += MenuScreen.screenMetrics[6];
                    }
                    else if (!isCaretMarker(ch)) {
                        if (GameUtil.rectsOverlap(textState[slot][5], textState[slot][6], textState[slot][8], MenuScreen.screenMetrics[7], 0, 0, MenuScreen.screenMetrics[4], MenuScreen.screenMetrics[5])) {
                            g.drawChar(ch, textState[slot][5], textState[slot][6], Graphics.TOP | Graphics.LEFT);
                        }
                        textState[slot][5] += textState[slot][8];
                    }
                }
            }
            else if (isUnderscoreMarker(ch)) {
                textState[slot][5] += MenuScreen.screenMetrics[6];
            }
            else if (textState[slot][5] != textState[slot][3] || !isPunctuation(ch)) {
                if (GameUtil.rectsOverlap(textState[slot][5], textState[slot][6], textState[slot][8], MenuScreen.screenMetrics[7], 0, 0, MenuScreen.screenMetrics[4], MenuScreen.screenMetrics[5])) {
                    g.drawChar(ch, textState[slot][5], textState[slot][6], Graphics.TOP | Graphics.LEFT);
                }
                textState[slot][5] += textState[slot][8];
            }
        }
        // Reaching the last page also marks it complete, so a short final page lets advanceText
        // move on at once.
        MenuScreen.atLastPage = isLastPage(slot);
        if (MenuScreen.atLastPage) {
            MenuScreen.pageOverflow = true;
        }
        return textState[slot][2];
    }
    /**
     * Draws a string with the same wrapping rules but no paging, shading each line by its distance
     * from 20 pixels above screenSize[11].
     */
    static void drawFadingText(final Graphics g, final String content, final int x, final int y, final int w) {
        final int length = content.length();
        g.setFont(MenuScreen.menuFont);
        int cursorX = x + 2;
        int cursorY = y + 2;
        final int lineStartX = cursorX;
        // Lines fade out the farther they are from the middle of the screen
        final int brightness = Math.max(0, 255 - Math.abs(MenuScreen.screenMetrics[11] - 20 - cursorY) * 6);
        g.setColor(brightness, brightness, brightness);
        for (int i = 0; i < length; ++i) {
            final char ch = content.charAt(i);
            final int charW = MenuScreen.menuFont.charWidth(ch);
            if (cursorX > x + w - 4 - charW || isCaretMarker(ch)) {
                if (isPunctuation(ch)) {
                    cursorX += charW;
                }
                else {
                    cursorX = lineStartX;
                    cursorY += MenuScreen.screenMetrics[7];
                    final int b = Math.max(0, 255 - Math.abs(MenuScreen.screenMetrics[11] - 20 - cursorY) * 6);
                    g.setColor(b, b, b);
                    if (isUnderscoreMarker(ch)) {
                        cursorX += MenuScreen.screenMetrics[6];
                    }
                    else if (!isCaretMarker(ch)) {
                        if (GameUtil.rectsOverlap(cursorX, cursorY, charW, MenuScreen.screenMetrics[7], 0, 0, MenuScreen.screenMetrics[4], MenuScreen.screenMetrics[5])) {
                            g.drawChar(ch, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
                        }
                        cursorX += charW;
                    }
                }
            }
            else if (isUnderscoreMarker(ch)) {
                cursorX += MenuScreen.screenMetrics[6];
            }
            else if (cursorX != lineStartX || !isPunctuation(ch)) {
                if (GameUtil.rectsOverlap(cursorX, cursorY, charW, MenuScreen.screenMetrics[7], 0, 0, MenuScreen.screenMetrics[4], MenuScreen.screenMetrics[5])) {
                    g.drawChar(ch, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
                }
                cursorX += charW;
            }
        }
        // Tests only the y of the last line drawn, so the flag is set once the whole block has
        // risen high enough.
        if (cursorY < 30) {
            MenuScreen.scrollFinished = true;
        }
    }
}

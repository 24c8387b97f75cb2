/*
 * Traces a path of segments across the 16-pixel tile grid from a map object's origin, and draws it
 * as pulsing dashed strips with dots at stops and turns. Each update throws away the recorded path
 * and builds it again: chooseDirection reads the piece in the origin cell, and if that piece opens
 * a branch, walkPath steps cell by cell, recursing at corner pieces through turnFor. The walk ends
 * at a subtype 6 cell, at another branch piece, or at an idle type 10 target, which it triggers.
 * The result lives in lineSegments and points, which render reads relative to the camera and
 * passes run by run to drawSegment. The three pixel strips and the pulse state are static, built
 * by the first instance's initState and shared by all instances.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

public class PathWalker extends MapObject
{
    /**
     * Built once in initState with 7 * screenSize[5] ints, read as screenSize[5] rows of 7 pixels,
     * so vertical runs up to a full screen height can be cut from it.
     */
    static int[] dashColumnPixels;
    /**
     * Built once in initState as 7 rows of screenSize[4] pixels, from which horizontal runs up to
     * a full screen width are cut.
     */
    static int[] dashRowPixels;
    /**
     * A 7 by 7 block stored row by row and drawn at each recorded point; animate changes its
     * entries in place, so every instance draws the same frame.
     */
    static int[] dotPixels;
    /**
     * This field and the next three are scratch values that drawSegment writes for the run it is
     * about to draw; segWidth and segHeight are always set to 7.
     */
    private int lineX;
    private int lineY;
    private int segWidth;
    private int segLength;
    private int segHeight;
    /**
     * Set by drawSegment to choose between dashRowPixels (true) and dashColumnPixels (false) for
     * the current run.
     */
    boolean horizontal;
    /**
     * 0 when the origin cell holds no branch piece, otherwise the first direction walked, dirLeft
     * or dirRight.
     */
    int branchKind;
    /**
     * Pixel position of the walker and the base of its path; setPosition keeps posX and posY equal
     * to these.
     */
    int originX;
    int originY;
    /**
     * Direction codes shared by walkPath and turnFor, with down as 3 and up as 4. As final fields
     * set to constants they are constant variables, which lets walkPath use them as case labels.
     */
    final int dirLeft = 1;
    final int dirRight = 2;
    final int dirUp = 4;
    final int dirDown = 3;
    /**
     * True only when the current update's walk reached and fired an idle target; cleared at the
     * start of each update.
     */
    boolean triggered;
    /**
     * Bit 0 of refState; when false, update records only the origin and no walk takes place.
     */
    boolean pathMode = true;
    /**
     * True when no branch was walked; render draws the cursor actor only in that case.
     */
    boolean atEnd;
    boolean cursorVisible;
    /**
     * This flag and pulsePhase are the shared pulse state stepped by animate; pulsePhase stays
     * within 0 to 3.
     */
    static boolean pulseUp;
    static byte pulsePhase = 3;
    Actor cursor;
    /**
     * maxLines slots of one segment each, so 40 ints with maxLines at 10; -888888 marks an unused
     * entry.
     */
    int[] lineSegments;
    /**
     * Two ints per dot, already shifted by addPoint, with room for maxLines dots.
     */
    int[] points;
    int maxLines;
    int lineCount;
    int pointCount;
    /**
     * Copied from screenSize[5] in the constructor and used only to raise the start segment.
     */
    int heightOffset;

    static {
        PathWalker.dotPixels = new int[] { 0, 0, 1728053162, 1728053162, 1728053162, 0, 0, 0, 1728053162, -1426063446, -570425430, -1426063446, 1728053162, 0, 1728053162, -1426063446, -570425430, -570425430, -570425430, -1426063446, 1728053162, 1728053162, -1426063446, -570425430, -570425430, -570425430, -1426063446, 1728053162, 1728053162, -1426063446, -570425430, -570425430, -570425430, -1426063446, 1728053162, 0, 1728053162, -1426063446, -570425430, -1426063446, 1728053162, 0, 0, 0, 1728053162, 1728053162, 1728053162, 0, 0 };
    }

    /**
     * cellX and cellY are cell coordinates; TileMap.cursorAt turns them into the pixel position
     * read back through TileMap.cursor, which becomes both the origin and posX/posY.
     */
    PathWalker(final int cellX, final int cellY) {
        this.heightOffset = GameUtil.screenSize[5];
        this.type = 63;
        this.cellX = cellX;
        this.cellY = cellY;
        this.layer = GameUtil.canvas.stage.getCellField(this.cellX, this.cellY, TileMap.FIELD_KIND);
        TileMap.cursorAt(cellX, cellY);
        this.originX = TileMap.cursor.x;
        this.posX = this.originX;
        this.originY = TileMap.cursor.y;
        this.posY = this.originY;
        this.collidable = true;
        // initState allocates lineSegments and points, so it has to run before the addSegment
        // below.
        this.initState();
        // Start segment at the walker's position raised by screenSize[5]. It lands in slot 0, which
        // clearSegments never resets.
        this.addSegment(this.originX, this.originY - this.heightOffset, this.originX, this.originY - this.heightOffset);
    }

    // Each segment takes four ints: x1, y1, x2, y2.
    void addSegment(final int x1, final int y1, final int x2, final int y2) {
        // With maxLines at 10, lineCount 0 to 9 are stored; any later segment is silently dropped,
        // while the walk that asked for it carries on.
        if (this.lineCount > this.lineSegments.length / 4 - 1) {
            return;
        }
        this.lineSegments[this.lineCount << 2] = x1;
        this.lineSegments[(this.lineCount << 2) + 1] = y1;
        this.lineSegments[(this.lineCount << 2) + 2] = x2;
        this.lineSegments[(this.lineCount << 2) + 3] = y2;
        ++this.lineCount;
    }

    /**
     * Unpacks refState and then decides from triggerId, the current map and the game flags whether
     * the walker starts enabled.
     */
    public void decodeRecord() {
        // The packed refState holds these fields: bit 0 is path mode, bits 8-15 are the triggerId/flag
        // index, bit 16 is visibility, and a clear bit 24 shifts the walker down 8 pixels.
        this.pathMode = ((this.refState & 0x1) == 0x1);
        this.triggerId = (this.refState >> 8 & 0xFF);
        this.setVisible((this.refState >> 16 & 0x1) == 0x1);
        // setPosition moves originX and originY as well, so later walks start from the lowered
        // point, while slot 0 keeps the position it was given in the constructor.
        if ((this.refState >> 24 & 0x1) == 0x0) {
            this.setPosition(this.posX, this.posY + 8);
        }
        // stateIndex 31 disables the walker whatever its triggerId; with collidable false, update
        // and render return at once.
        if (this.stateIndex == 31) {
            this.collidable = false;
        }
        else if (this.triggerId != 0) {
            // For 14 and 16 the result depends on the map. Outside map 2 the walker stays enabled
            // only if the flag is set. On map 2 a set flag moves it 24 pixels down through
            // moveVertical(1) and hides the cursor, while it stays enabled.
            switch (this.triggerId) {
                case 14:
                case 16: {
                    if (TileMap.currentMap != 2) {
                        if (!GameUtil.canvas.flags[this.triggerId]) {
                            this.collidable = false;
                            break;
                        }
                        break;
                    }
                    else {
                        if (GameUtil.canvas.flags[this.triggerId]) {
                            this.moveVertical(1);
                            this.setVisible(false);
                            break;
                        }
                        break;
                    }
                }
                // triggerId 19 always starts disabled here.
                case 19: {
                    this.collidable = false;
                    break;
                }
                default: {
                    // Other triggerIds use the triggerId number as an index into the game flags, so it
                    // must lie within the flags array.
                    if (!GameUtil.canvas.flags[this.triggerId]) {
                        this.collidable = false;
                        break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Prepares the cursor actor, allocates room for maxLines segments and points, marks them
     * unused, and builds the shared strips the first time.
     */
    void initState() {
        this.cursorVisible = true;
        (this.cursor = new Actor(51, 0)).setPos(this.originX, this.originY);
        this.maxLines = 10;
        this.lineSegments = new int[this.maxLines << 2];
        this.points = new int[this.maxLines << 1];
        this.clearSegments();
        // Only the first instance builds the strips, from the screenSize values at that moment;
        // later instances reuse them, including any pulse shift animate has already applied.
        if (PathWalker.dashColumnPixels == null) {
            PathWalker.dashColumnPixels = new int[7 * GameUtil.screenSize[5]];
            PathWalker.dashRowPixels = new int[7 * GameUtil.screenSize[4]];
            // i % 7 is the column within a 7-pixel row, and the shading is symmetric around column
            // 3: columns 0 and 6 share one value, 1 and 5 another, 2 and 4 a third, and 3 gets the
            // centre value. For example, i = 24 is column 3 and gets the centre value.
            for (int i = 0; i < PathWalker.dashColumnPixels.length; ++i) {
                if (i % 7 == 3) {
                    PathWalker.dashColumnPixels[i] = -570425345;
                }
                else if (i % 7 == 2 || i % 7 == 4) {
                    PathWalker.dashColumnPixels[i] = -570425430;
                }
                else if (i % 7 == 1 || i % 7 == 5) {
                    PathWalker.dashColumnPixels[i] = -2002081144;
                }
                else {
                    PathWalker.dashColumnPixels[i] = 1720223846;
                }
            }
            for (int i = 0; i < PathWalker.dashRowPixels.length; ++i) {
                // The vertical variant uses the same shading, but by row (i / screenSize[4]) across a
                // strip screenSize[4] wide.
                if (i / GameUtil.screenSize[4] == 3) {
                    PathWalker.dashRowPixels[i] = -570425345;
                }
                else if (i / GameUtil.screenSize[4] == 2 || i / GameUtil.screenSize[4] == 4) {
                    PathWalker.dashRowPixels[i] = -570425430;
                }
                else if (i / GameUtil.screenSize[4] == 1 || i / GameUtil.screenSize[4] == 5) {
                    PathWalker.dashRowPixels[i] = -2002081144;
                }
                else {
                    PathWalker.dashRowPixels[i] = 1720223846;
                }
            }
        }
    }

    // -888888 marks an unused slot.
    void clearSegments() {
        // Starts at 6, so slot 0 and the first half of slot 1 survive a reset. The constructor's
        // start segment is kept this way. update then sets lineCount to 1 so the next segment
        // overwrites slot 1.
        for (int i = 6; i < this.lineSegments.length; ++i) {
            // render stops at the first slot whose start x still holds this marker, so clearing
            // here also shortens what gets drawn.
            this.lineSegments[i] = -888888;
        }
        for (int i = 0; i < this.points.length; ++i) {
            // render's dot loop likewise stops at the first marker it finds.
            this.points[i] = -888888;
        }
    }

    void onPause() {
    }

    // Makes the line pixels pulse by shifting their alpha up and down.
    void animate() {
        // pulsePhase bounces between 0 and 3. On the step where the direction flips, the phase
        // stays put but the shift below still runs in the new direction. From the initial phase 3
        // with pulseUp false, the net shift after each call goes -1, -2, -3, -2, -1, 0, +1, 0
        // steps and then repeats every 8 calls, so the values swing between three steps below and
        // one step above their built values.
        if (PathWalker.pulseUp) {
            if (PathWalker.pulsePhase == 3) {
                PathWalker.pulseUp = false;
            }
            else {
                ++PathWalker.pulsePhase;
            }
        }
        else if (PathWalker.pulsePhase <= 0) {
            PathWalker.pulseUp = true;
        }
        else {
            --PathWalker.pulsePhase;
        }
        for (int i = 0; i < PathWalker.dashColumnPixels.length; ++i) {
            // The centre-column value from initState is never shifted, nor is the centre-row value
            // in the next loop.
            if (PathWalker.dashColumnPixels[i] != -570425345) {
                if (PathWalker.pulseUp) {
                    PathWalker.dashColumnPixels[i] += 352321536;
                }
                else {
                    PathWalker.dashColumnPixels[i] -= 352321536;
                }
            }
        }
        for (int i = 0; i < PathWalker.dashRowPixels.length; ++i) {
            if (PathWalker.dashRowPixels[i] != -570425345) {
                if (PathWalker.pulseUp) {
                    PathWalker.dashRowPixels[i] += 352321536;
                }
                else {
                    PathWalker.dashRowPixels[i] -= 352321536;
                }
            }
        }
        for (int i = 0; i < PathWalker.dotPixels.length; ++i) {
            // Zero entries and entries equal to -570425430 are left alone; only the other dot
            // entries pulse.
            if (PathWalker.dotPixels[i] != -570425430 && PathWalker.dotPixels[i] != 0) {
                if (PathWalker.pulseUp) {
                    PathWalker.dotPixels[i] += 352321536;
                }
                else {
                    PathWalker.dotPixels[i] -= 352321536;
                }
            }
        }
    }

    /**
     * Stores the index only; decodeRecord reads it, so stateIndex 31 disables the walker when it
     * is set before decoding.
     */
    void setState(final int stateIndex) {
        this.stateIndex = stateIndex;
    }

    /**
     * Rebuilds the whole path on every call, so changes to pieces or targets on the map appear on
     * the next frame.
     */
    void update() {
        // timer counts down by one per update and stops at 0.
        if (this.timer > 0) {
            this.timer = Math.max(0, this.timer - 1);
        }
        // Once the timer has run out, triggerId 19 consumes its flag and turns the walker off for
        // good.
        if (this.timer == 0 && this.triggerId == 19 && GameUtil.canvas.flags[19]) {
            GameUtil.canvas.flags[19] = false;
            this.collidable = false;
        }
        if (!this.collidable) {
            return;
        }
        try {
            this.clearSegments();
            this.lineCount = 1;
            // Points and the triggered flag start fresh as well; triggered ends up true only if
            // this frame's walk fires a target.
            this.pointCount = 0;
            this.triggered = false;
            if (this.pathMode) {
                this.chooseDirection();
            }
            else {
                // Slot 1 becomes the origin itself, so render draws only the vertical run from the
                // raised start segment down to the origin, and the cursor shows because atEnd is
                // true.
                this.addSegment(this.originX, this.originY, this.originX, this.originY);
                this.atEnd = true;
            }
        }
        catch (final Exception ex) {
            // Any exception during the walk is swallowed, leaving whatever slots were filled
            // before it.
            System.out.print("aaaaa");
        }
    }

    /**
     * Looks up the piece in the origin cell, starts walkPath from it when it opens a branch, and
     * otherwise records the origin as the path's end.
     */
    void chooseDirection() {
        this.branchKind = 0;
        // Pixel to cell with 16-pixel cells: originX 100 gives cell 6.
        TileMap.loadCellAt(this.originX >> 4, this.originY >> 4);
        // cellParams[1], filled by loadCellAt, is the index of the object in that cell; a null
        // result means nothing is there.
        final Actor piece = TileMap.objectByIndex(TileMap.cellParams[1]);
        if (piece == null) {
            this.addSegment(this.originX, this.originY, this.originX, this.originY);
            this.atEnd = true;
            return;
        }
        // Only pieces of type 14 with animId 4 or 5 start a branch. animId 4 starts walking left
        // (1) and 5 starts walking right (2).
        if (piece.type == 14 && piece.animId > 3) {
            switch (piece.animId) {
                case 4: {
                    this.branchKind = dirLeft;
                    break;
                }
                case 5: {
                    this.branchKind = dirRight;
                    break;
                }
            }
        }
        if (this.branchKind > 0) {
            final int pieceY = piece.posY;
            // The branch starts 6 pixels above the piece's posY; this point fills slot 1 and also
            // gets a dot.
            this.addSegment(this.originX, pieceY - 6, this.originX, pieceY - 6);
            this.addPoint(this.originX, pieceY - 6);
            this.walkPath(this.branchKind, this.originX, pieceY - 6);
            // atEnd false keeps the cursor hidden while a branch is shown.
            this.atEnd = false;
        }
        else {
            this.atEnd = true;
            this.addSegment(this.originX, this.originY, this.originX, this.originY);
        }
    }

    void addPoint(final int x, final int y) {
        // At most points.length / 2 dots, 10 here; extra ones are dropped.
        if (this.pointCount > (this.points.length >> 1) - 1) {
            return;
        }
        // Stored shifted by (-3, -4), so render can use the value directly as the top-left corner
        // of the 7 by 7 dot.
        this.points[this.pointCount << 1] = x - 3;
        this.points[(this.pointCount << 1) + 1] = y - 4;
        ++this.pointCount;
    }

    // Steps cell by cell from (x, y) in direction dir (1 left, 2 right, 3 down, 4 up)
    // and records the segments up to the next wall, junction or target.
    void walkPath(final int dir, final int x, final int y) {
        int fromX = 0;
        int fromY = 0;
        int toX = 0;
        int toY = 0;
        // Pixel to cell, 16 pixels per cell; x and y themselves stay fixed as the straight-line
        // coordinate across the cells stepped through.
        int cellX = x >> 4;
        int cellY = y >> 4;
        MapObject actor = null;
        // Each pass moves one cell before looking, so the cell holding the start point is never
        // examined. The loop ends only through a break, and a continue moves on to the next cell.
        while (true) {
            switch (dir) {
                case dirLeft: {
                    --cellX;
                    break;
                }
                case dirRight: {
                    ++cellX;
                    break;
                }
                case dirDown: {
                    ++cellY;
                    break;
                }
                case dirUp: {
                    --cellY;
                    break;
                }
            }
            TileMap.loadCellAt(cellX, cellY);
            // A subtype 6 cell ends the walk at its near edge, recorded as a single point plus a
            // dot. Walking left into cell 5 gives x = (5 + 1) << 4 = 96, the edge shared with cell
            // 6; walking up stops 6 pixels above the cell's lower edge.
            if (TileMap.cellSubtype == 6) {
                switch (dir) {
                    case dirLeft: {
                        toX = (fromX = (cellX + 1) << 4);
                        fromY = y;
                        toY = y;
                        break;
                    }
                    case dirRight: {
                        toX = (fromX = cellX << 4);
                        fromY = y;
                        toY = y;
                        break;
                    }
                    case dirDown: {
                        toY = (fromY = cellY << 4);
                        fromX = x;
                        toX = x;
                        break;
                    }
                    case dirUp: {
                        toY = (fromY = ((cellY + 1) << 4) - 6);
                        fromX = x;
                        toX = x;
                        break;
                    }
                }
                this.addPoint(fromX, fromY);
                this.addSegment(fromX, fromY, toX, toY);
                break;
            }
            // Otherwise the object in the cell decides; an empty cell (null) is simply passed
            // through.
            actor = TileMap.objectByIndex(TileMap.cellParams[1]);
            if (actor != null) {
                // Another branch piece ends the walk at its face toward the walker: its right edge
                // (boxX0 + boxW0) when walking left, boxX0 when walking right, boxY0 when walking
                // down and posY when walking up.
                if (actor.type == 14 && actor.animId > 3) {
                    switch (dir) {
                        case dirLeft: {
                            toX = (fromX = actor.boxX0 + actor.boxW0);
                            fromY = y;
                            toY = y;
                            break;
                        }
                        case dirRight: {
                            toX = (fromX = actor.boxX0);
                            fromY = y;
                            toY = y;
                            break;
                        }
                        case dirDown: {
                            fromX = x;
                            toX = x;
                            toY = (fromY = actor.boxY0);
                            break;
                        }
                        case dirUp: {
                            fromX = x;
                            toX = x;
                            toY = (fromY = actor.posY);
                            break;
                        }
                    }
                    this.addSegment(fromX, fromY, toX, toY);
                    break;
                }
                if (actor.type == 14 && actor.animId < 4) {
                    // A corner piece with a nonzero stateIndex is passed over like an empty cell
                    // when its direction is 2 or 0 on a horizontal walk, or 1 or 3 on a vertical
                    // one; otherwise it is handled like any other corner.
                    if (actor.stateIndex != 0) {
                        switch (dir) {
                            case dirLeft:
                            case dirRight: {
                                if (actor.direction == 2 || actor.direction == 0) {
                                    continue;
                                }
                                break;
                            }
                            case dirDown:
                            case dirUp: {
                                if (actor.direction == 1 || actor.direction == 3) {
                                    continue;
                                }
                                break;
                            }
                        }
                    }
                    // 0 means this corner does not turn a walk arriving from dir; the segment
                    // below is still recorded, but the walk ends there.
                    final int turnDir = this.turnFor(dir, actor.animId);
                    // Each case sets from, where the incoming line stops, and to, where the next
                    // line starts. render only joins one slot's end to the next slot's start, so
                    // when a slot's two ends differ, as with shape 2 walking right from (boxX0, y)
                    // to (posX, boxY0), the step between them is not drawn.
                    switch (actor.animId) {
                        case 0: {
                            switch (dir) {
                                case dirLeft: {
                                    toX = (fromX = actor.posX);
                                    fromY = y;
                                    toY = y;
                                    this.addPoint(fromX, fromY);
                                    break;
                                }
                                case dirRight: {
                                    toX = (fromX = actor.boxX0);
                                    fromY = y;
                                    toY = y;
                                    break;
                                }
                                case dirDown: {
                                    fromX = x;
                                    toX = x;
                                    toY = (fromY = actor.boxY0);
                                    break;
                                }
                                case dirUp: {
                                    fromX = x;
                                    toX = x;
                                    fromY = (toY = actor.posY - 6);
                                    this.addPoint(fromX, fromY);
                                    break;
                                }
                            }
                            break;
                        }
                        case 1: {
                            switch (dir) {
                                case dirLeft: {
                                    toX = (fromX = actor.boxX0 + actor.boxW0);
                                    fromY = y;
                                    toY = y;
                                    break;
                                }
                                case dirRight: {
                                    toX = (fromX = actor.posX);
                                    fromY = y;
                                    toY = y;
                                    this.addPoint(fromX, fromY);
                                    break;
                                }
                                case dirDown: {
                                    fromX = x;
                                    toX = x;
                                    toY = (fromY = actor.boxY0);
                                    break;
                                }
                                case dirUp: {
                                    fromX = x;
                                    toX = x;
                                    toY = (fromY = actor.posY - 6);
                                    this.addPoint(fromX, fromY);
                                    break;
                                }
                            }
                            break;
                        }
                        case 2: {
                            switch (dir) {
                                case dirLeft: {
                                    toX = (fromX = actor.posX);
                                    fromY = y;
                                    toY = y;
                                    break;
                                }
                                case dirRight: {
                                    fromX = actor.boxX0;
                                    fromY = y;
                                    toX = actor.posX;
                                    toY = actor.boxY0;
                                    break;
                                }
                                case dirDown: {
                                    fromX = x;
                                    fromY = actor.boxY0;
                                    toX = actor.boxX0;
                                    toY = actor.posY - 6;
                                    break;
                                }
                                case dirUp: {
                                    fromX = x;
                                    toX = x;
                                    toY = (fromY = actor.posY - 6);
                                    break;
                                }
                            }
                            break;
                        }
                        case 3: {
                            switch (dir) {
                                case dirLeft: {
                                    fromX = actor.boxX0 + actor.boxW0;
                                    fromY = y;
                                    toX = actor.posX;
                                    toY = actor.boxY0;
                                    break;
                                }
                                case dirRight: {
                                    toX = (fromX = actor.posX);
                                    fromY = y;
                                    toY = actor.boxY0;
                                    break;
                                }
                                case dirDown: {
                                    fromX = x;
                                    fromY = actor.boxY0;
                                    toX = actor.boxX0 + actor.boxW0;
                                    toY = actor.posY - 6;
                                    break;
                                }
                                case dirUp: {
                                    fromX = x;
                                    toX = x;
                                    toY = (fromY = actor.boxY0 + actor.boxH0);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    this.addSegment(fromX, fromY, toX, toY);
                    // The turn is followed only when the corner's posX lies within 1 pixel of the
                    // middle of its 16-pixel cell, that is when posX & 0xF is 7 to 9: posX 105
                    // gives 9 and turns, posX 110 gives 14 and stops. The recursive walk starts
                    // from to, the point where the next line begins.
                    if (turnDir > 0 && Math.abs((actor.posX & 0xF) - 8) < 2) {
                        this.walkPath(turnDir, toX, toY);
                        break;
                    }
                    break;
                }
                else {
                    // Anything else that is not an idle target (type 10, stateIndex 0) is walked
                    // through. An idle target is triggered once, which sets its flag and state 1,
                    // and the walk stops there.
                    if (actor.type != 10 || actor.stateIndex != 0) {
                        continue;
                    }
                    GameUtil.canvas.currentLevel.endInteract();
                    // Once the target is in state 1, the next update's walk no longer stops here
                    // and passes through it, by the check above.
                    actor.setState(1);
                    this.addSegment(actor.posX, actor.posY - 6, actor.posX, actor.posY - 6);
                    this.triggered = true;
                    // The flag is set through the target's own flagSlot and triggerId.
                    GameUtil.canvas.setFlag(actor.flagSlot, actor.triggerId, true);
                    break;
                }
            }
        }
    }

    /**
     * Maps an incoming direction and a corner shape (animId 0 to 3) to the outgoing direction.
     * Shape 0 turns left to down and up to right, 1 turns right to down and up to left, 2 turns
     * down to left and right to up, and 3 turns down to right and left to up. Any other pair,
     * including a shape outside 0 to 3, gives 0; for example, turnFor(1, 0) returns 3.
     */
    int turnFor(final int dir, final int shape) {
        int turn = 0;
        switch (shape) {
            case 0: {
                if (dir == dirLeft) {
                    turn = dirDown;
                    break;
                }
                if (dir == dirUp) {
                    turn = dirRight;
                    break;
                }
                break;
            }
            case 1: {
                if (dir == dirRight) {
                    turn = dirDown;
                    break;
                }
                if (dir == dirUp) {
                    turn = dirLeft;
                    break;
                }
                break;
            }
            case 2: {
                if (dir == dirDown) {
                    turn = dirLeft;
                    break;
                }
                if (dir == dirRight) {
                    turn = dirUp;
                    break;
                }
                break;
            }
            case 3: {
                if (dir == dirDown) {
                    turn = dirRight;
                    break;
                }
                if (dir == dirLeft) {
                    turn = dirUp;
                    break;
                }
                break;
            }
        }
        return turn;
    }

    /**
     * Draws the cursor when the path ended at the origin, then the recorded runs and dots in
     * screen coordinates, then advances the shared pulse.
     */
    void render() {
        if (!this.collidable) {
            return;
        }
        try {
            if (this.atEnd && this.cursorVisible) {
                // The cursor is placed in screen space by subtracting the camera origin.
                this.cursor.applyBoxes(this.cursor.posX - GameUtil.canvas.cameraRect.x, this.cursor.posY - GameUtil.canvas.cameraRect.y);
                if (this.cursor.animEnded) {
                    this.cursor.checkEnded();
                }
            }
            // The Nokia UI DirectGraphics wrapper of the current Graphics, needed for drawPixels
            // with per-pixel transparency.
            final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(GameUtil.canvas.currentGraphics);
            // Each pass joins the end (x2, y2) of slot k - 1 to the start (x1, y1) of slot k, for
            // k from 1 to maxLines - 1; the two ends of one slot are never joined. For example,
            // slot 1 ending at (100, 58) and slot 2 starting at (96, 58) give a horizontal run
            // from x 100 to 96.
            for (int limit = this.maxLines << 2, i = 4; i < limit; i += 4) {
                final int fromX = this.lineSegments[i - 2] - GameUtil.canvas.cameraRect.x;
                final int fromY = this.lineSegments[i - 1] - GameUtil.canvas.cameraRect.y;
                final int toX = this.lineSegments[i] - GameUtil.canvas.cameraRect.x;
                final int toY = this.lineSegments[i + 1] - GameUtil.canvas.cameraRect.y;
                // An unused entry holds -888888, which stays below -88888 after the camera shift
                // as long as cameraRect.x is under 800000.
                if (toX < -88888) {
                    break;
                }
                // Only axis-aligned segments are drawn. The first slot pair (i == 4) is also
                // skipped unless both ends are at or above the screen height in screenSize[5].
                if ((fromX == toX || fromY == toY) && (i != 4 || (fromY <= GameUtil.screenSize[5] && toY <= GameUtil.screenSize[5]))) {
                    this.drawSegment(directGraphics, fromX, fromY, toX, toY);
                }
            }
            // The marker check uses the stored value, before the camera shift.
            for (int j = 0; j < this.points.length && this.points[j] >= -88888; j += 2) {
                final int px = this.points[j] - GameUtil.canvas.cameraRect.x;
                final int py = this.points[j + 1] - GameUtil.canvas.cameraRect.y;
                // A dot is drawn only when its top-left corner lies within 0 to screenSize[4]
                // across and 0 to screenSize[5] down; one that starts just left of or above the
                // screen is skipped rather than clipped.
                if (px >= 0 && py >= 0) {
                    if (px > GameUtil.screenSize[4]) {
                        continue;
                    }
                    if (py > GameUtil.screenSize[5]) {
                        continue;
                    }
                    // With scanlength 7 and format 8888, dotPixels is read as one 7 by 7 block
                    // with transparency.
                    directGraphics.drawPixels(PathWalker.dotPixels, true, 0, 7, px, py, 7, 7, 0, 8888);
                }
            }
            // Called once per render, so with several walkers on screen the shared pulse advances
            // once per walker per frame.
            this.animate();
        }
        catch (final Exception ex) {
            // Exceptions are printed and swallowed, so a failure stops drawing for the current
            // frame only.
            System.out.println("DrawLine" + ex);
        }
    }

    /**
     * Draws one axis-aligned run, given in screen coordinates, by cutting a piece from the
     * matching shared strip; render only passes runs with equal x or equal y.
     */
    void drawSegment(final DirectGraphics directGraphics, final int x1, final int y1, final int x2, final int y2) {
        if (x1 == x2) {
            // A vertical run whose x is off screen is skipped outright.
            if (x1 < 0 || x1 > GameUtil.screenSize[4]) {
                return;
            }
            // Both ends are clamped to 0..screenSize[5] before the length is taken. A run lying
            // wholly off the top or bottom of the screen ends up with length 0 and is not drawn.
            final int clampedY1 = Math.min(GameUtil.screenSize[5], Math.max(0, y1));
            final int clampedY2 = Math.min(GameUtil.screenSize[5], Math.max(0, y2));
            // lineY is the upper clamped end. With screenSize[5] at 208, y1 = -20 and y2 = 50
            // clamp to 0 and 50, giving lineY 0 and segLength 50.
            this.lineY = ((clampedY1 > clampedY2) ? clampedY2 : clampedY1);
            this.segWidth = 7;
            this.segLength = Math.abs(clampedY1 - clampedY2);
            if (this.segLength == 0) {
                return;
            }
            this.segHeight = 7;
            this.lineX = x1;
            this.horizontal = false;
        }
        else if (y1 == y2) {
            // A horizontal run whose y is off screen is skipped outright.
            if (y1 < 0 || y1 > GameUtil.screenSize[5]) {
                return;
            }
            this.horizontal = true;
            // x is clamped the same way: with screenSize[4] at 240, x1 = 300 and x2 = 100 become
            // 240 and 100, so lineX is 100 and segLength 140, never wider than the dashRowPixels
            // rows.
            final int clampedX1 = Math.min(GameUtil.screenSize[4], Math.max(0, x1));
            final int clampedX2 = Math.min(GameUtil.screenSize[4], Math.max(0, x2));
            this.lineX = ((clampedX1 > clampedX2) ? clampedX2 : clampedX1);
            this.lineY = y1;
            this.segLength = Math.abs(clampedX1 - clampedX2);
            this.segWidth = 7;
            if (this.segLength == 0) {
                return;
            }
            this.segHeight = 7;
        }
        if (this.horizontal) {
            // A horizontal run is drawn from the strip screenSize[4] wide, 7 rows tall, and lineY -
            // 4 centres it on the path. Vertical runs use the 7-wide strip and an x offset of -3
            // instead.
            directGraphics.drawPixels(PathWalker.dashRowPixels, true, 0, GameUtil.screenSize[4], this.lineX, this.lineY - 4, this.segLength, this.segHeight, 0, 8888);
        }
        else {
            // After clamping, segLength is at most screenSize[5], the number of 7-pixel rows in
            // dashColumnPixels, so the cut never reads past the strip.
            directGraphics.drawPixels(PathWalker.dashColumnPixels, true, 0, this.segHeight, this.lineX - 3, this.lineY, this.segWidth, this.segLength, 0, 8888);
        }
    }

    /**
     * Sets origin and position together; the start segment already in slot 0 does not move.
     */
    void setPosition(final int x, final int y) {
        this.originX = x;
        this.posX = this.originX;
        this.originY = y;
        this.posY = this.originY;
    }

    /**
     * Controls only the cursor; the path and its dots are still drawn.
     */
    void setVisible(final boolean visible) {
        this.cursorVisible = visible;
    }

    /**
     * Negative steps are ignored; 1 moves the walker down 24 pixels, and any other non-negative
     * value, 0 included, moves it up 24.
     */
    void moveVertical(final int step) {
        if (step < 0) {
            return;
        }
        this.setPosition(this.originX, this.originY + ((step == 1) ? 24 : -24));
    }
}

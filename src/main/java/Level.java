/**
 * Runs a player-controlled map unit one frame at a time. update reads held and just-pressed keys
 * and turns them into turns, mode changes or calls to decideMove. decideMove asks evaluateMove
 * about the cell ahead, and the returned code starts a fall, approach, push, climb or other
 * transition. Mode handlers in update then finish each transition when its animation ends or its
 * target is reached. destX, destY and moveResult carry evaluateMove's findings into the transition
 * methods, which set moveResult back to 0. Two companion sprites and eight trail points drawn
 * through pathTracker follow the unit, and render draws them.
 */
public class Level extends MapObject {
    static final int MAX_TIMER_A = 100;
    static final int MAX_TIMER_B = 100;

    /**
     * Speeds have 8 fractional bits: evaluateMove is given speed >> 8 as a pixel distance, so 1024
     * means 4 pixels and 512 means 2.
     */
    static final int MOVE_FLAG_FAST = 1024;
    static final int MOVE_FLAG_SLOW = 512;
    static final int MOVE_FLAG_RUN = 768;
    static final int MOVE_FLAG_WALK = 512;
    static final int MOVE_FLAG_NONE = 0;

    static final int DEFAULT_TIMER = 100;
    static final int HALF_STEP_FLAG = 512;
    static final int QUARTER_STEP_FLAG = 256;
    static final int TILE_SHIFT = 8;
    /**
     * Lower world bounds. scrollView uses them to clamp the position when the unit is outside the
     * viewport, and evaluateMove clamps the probed point with them before turning it into a cell.
     */
    static int minX = 8;
    static int minY = 10;

    /**
     * Eight trail slots of three ints each: age, x and y. An age of -1 marks a free slot, which is
     * why the array holds 24 ints.
     */
    int[] pathBuffer;
    int pathCount;
    static int maxX;
    static int maxY;
    /**
     * Drains by one per frame while in mode 15 and refills by one per frame in any other mode,
     * capped at 100. While it is zero in mode 15, timer drains instead.
     */
    int idleTimer;
    int walkPhase;
    /**
     * Set to 5 when mode 16 starts and lowered once per frame in update. While it is positive in
     * mode 16, decideMove returns without probing.
     */
    int turnCooldown;
    /**
     * Rises by 2 per frame in afterUpdate, up to 100. The cast in mode 5 can only start at exactly
     * 100, and the cast's end sets it back to 0.
     */
    int actionTimer;
    // Kept in the save record with the hero's state
    int waitTimer, dirIndex, keyCount;
    int targetX;
    /**
     * Counts the frames the push direction has been held in modes 7 and 8. push, endInteract and
     * cancelInteract reset it.
     */
    int pushHoldCount;
    /**
     * Stun countdown. stunned is cleared when it reaches 0, and render shows the sprite only on
     * frames where the value is odd.
     */
    int pauseTimer;
    /**
     * Target position written by evaluateMove and read by the transition method that decideMove
     * picks.
     */
    int destX;
    int destY;
    /**
     * Last plain cell the unit stood on, with its facing. updateTracking records it and retreat
     * returns the unit to it.
     */
    int lastX;
    int lastY;
    int lastDir;
    int prevX;
    int prevY;
    boolean isMoving;
    boolean isBlocked;
    /**
     * Output of evaluateMove. It is set false at the start of every call and true only when the
     * probed cell can be walked into.
     */
    boolean canMove;
    /**
     * When set, evaluateMove only lets the unit into cells of kind 0 or cells on its own layer,
     * and updateTracking never makes it retreat or slide.
     */
    boolean isFixed;

    static int HIT_DAMAGE = 40;

    static int BOLT_DAMAGE = 50;

    /**
     * visited[0] lets key 2048 enter guard mode 6, and visited[1] lets key 1024 toggle walkPhase.
     */
    static int ITEM_SLOT_COUNT = 6;
    /**
     * Indexed by object type minus 23, so types 23..28 map to slots 0..5.
     */
    boolean[] visited = new boolean[ITEM_SLOT_COUNT];

    /**
     * trackerA mode: 0 hides it, 1 keeps it on the unit every frame, and any other value animates
     * it where it was placed.
     */
    int trackMode;
    /**
     * trackerB mode: 0 hides it, and 2 switches it to frame 38 once its frame-39 animation ends.
     */
    int trackModeB;

    Actor trackerA;
    Actor trackerB;
    /**
     * A single sprite that drawPath moves to each trail point and seeks to that point's age.
     */
    Actor pathTracker;
    Unit pushTarget;
    /**
     * Route steps from findPath, each packing a tile x in the high byte and a tile y in the low
     * byte. routeIndex points at the step being walked, and hasRoute stays true until the last
     * step is reached.
     */
    short[] routeData;
    int routeIndex;
    boolean hasRoute;
    /**
     * Mode in force before the last setMode call. Knockback mode 9 uses it to pick the mode it
     * returns to.
     */
    int prevMode;
    /**
     * Named modes. setMode and update also handle numbered modes 9 to 18, 30 and 31, which have no
     * constant.
     */
    static final int STATE_IDLE = 0;
    static final int STATE_WALK = 1;
    static final int STATE_FALL = 2;
    static final int STATE_APPROACH = 3;
    static final int STATE_WAIT = 4;
    static final int STATE_CAST = 5;
    static final int STATE_GUARD = 6;
    static final int STATE_PUSH = 7;
    static final int STATE_PUSH_WAIT = 8;
    /**
     * Code from the last evaluateMove call made by decideMove: 0 means a plain step, and 1 to 8
     * pick the transition method. Each transition method, along with stopMoving and flushPath,
     * sets it back to 0.
     */
    int moveResult;
    int speedScale;

    public Level(int animIndex, int frame) {
        // initState runs right after super and before any position is set, so the trackers and the
        // trail buffer exist before the four-argument constructor calls decideMove.
        super(animIndex, frame);
        initState();
    }

    public Level(int animIndex, int frame, int x, int y) {
        this(animIndex, frame);
        setPos(x, y);
        // Runs one probe at the spawn point, so a cell event or contact under the unit is handled
        // at once.
        decideMove();
    }

    public void initState() {
        this.timer = DEFAULT_TIMER;
        this.idleTimer = 100;
        this.dx = 0;
        this.dy = 0;
        this.speed = MOVE_FLAG_NONE;
        this.speedScale = 1;
        setMode(STATE_IDLE);
        // The buffer has to be allocated before clearPath, because clearPath writes into all 24
        // entries.
        pathBuffer = new int[24];
        clearPath();
        pathTracker = new Actor(this.type, 40);
        trackerB = new Actor(this.type, 40);
        trackerA = new Actor(this.type, 38);
        trackMode = 0;
        trackModeB = 0;
        for (int i = 0; i < ITEM_SLOT_COUNT; i++) {
            visited[i] = false;
        }
        walkPhase = 0;
    }

    public void changeState(int newDirection, int newMode) {
        // Returns early when nothing changes, so a repeated request does not restart the current
        // animation through setFrame.
        if (this.direction == newDirection && this.stateIndex == newMode) {
            return;
        }
        // The direction is set first because setMode works out the animation row from the current
        // direction.
        setDirection(newDirection);
        setMode(newMode);
    }

    public void setMode(int action) {
        // left and right share the same animation row
        int facing = this.direction == 3 ? 1 : this.direction;
        // Each mode owns three rows. For example, walk mode 1 facing down (direction 2) uses row 3
        // * 1 + 2 = 5, and facing right (direction 3) it uses row 4, the same as left.
        int row = 3 * action + facing;
        this.skipAdvance = false;
        // Speed is reset first, so only the modes below that set it keep a moving speed.
        this.speed = MOVE_FLAG_NONE;
        switch (action) {
            case 0:
                clearVelocity();
                // falls through: idle keeps the walking speed
            case 1:
                this.speed = MOVE_FLAG_FAST;
                break;
            case 4:
            case 5:
            case 6:
                clearVelocity();
                break;
            case 9:
                // Knockback coming from modes 10, 11, 12, 13 or 15 keeps the current animation row
                // instead of switching to the knockback row.
                if (this.stateIndex == 10 || this.stateIndex == 15 || this.stateIndex == 11 || this.stateIndex == 13 || this.stateIndex == 12) {
                    row = this.animId;
                }
                this.speed = MOVE_FLAG_NONE;
                break;
            case 10:
                this.speed = MOVE_FLAG_SLOW;
                break;
            case 11:
                this.skipAdvance = true;
                this.speed = MOVE_FLAG_SLOW;
                // Mode 11 uses row 33 when facing up or down (direction 0 or 2) and row 34 when
                // facing sideways.
                row = this.direction != 0 && this.direction != 2 ? 34 : 33;
                break;
            case 12:
                row = 35;
                break;
            case 13:
                row = 36;
                break;
            case 14:
                // Mode 14 shows row 40 when it starts from mode 10 or 15, and row 37 otherwise.
                if (this.stateIndex != 15 && this.stateIndex != 10) {
                    row = 37;
                } else {
                    row = 40;
                }
                break;
            case 15:
                this.speed = MOVE_FLAG_RUN;
                row = 40;
                break;
            case 16:
                // Speed 4096 makes decideMove probe 16 pixels ahead. turnCooldown then holds off
                // decideMove for five frames.
                this.speed = 4096;
                row = 50 + facing;
                TileMap.moveObjectTo(this, 0);
                this.turnCooldown = 5;
                break;
            case 17:
                clearVelocity();
                row = 45;
                break;
            case 18:
                clearVelocity();
                row = 44;
                break;
            case 30:
                // Route-following mode 30 reuses the walk rows (3 + facing) and the walk speed.
                row = 3 + facing;
                this.speed = MOVE_FLAG_FAST;
                break;
            default:
                break;
        }
        // prevMode is captured before stateIndex changes, so knockback can later restore the mode
        // the unit was in.
        this.prevMode = this.stateIndex;
        setStateIndex(action);
        // Mode 31 changes the state without touching the animation frame.
        if (action != 31) {
            setFrame(row);
        }
    }

    public void setState(int n) {
        setMode(n);
    }

    public void update() {
        // Counts the stun down by one per frame. The frame the count reaches 0, the unit can be
        // hit again.
        if (pauseTimer > 0) {
            pauseTimer = Math.max(0, pauseTimer - 1);
            if (pauseTimer == 0) {
                stunned = false;
            }
        }
        if (this.turnCooldown > 0) {
            this.turnCooldown = Math.max(0, this.turnCooldown - 1);
        }
        // Held keys are dropped whenever the unit's position falls outside the viewport.
        if (!GameUtil.canvas.isPointInViewport(this.posX, this.posY)) {
            GameUtil.canvas.clearKeyState();
        }
        // Tracking runs before the mode handler, so a retreat or a forced switch to mode 10 takes
        // effect in the same frame.
        updateTracking();
        switch (this.stateIndex) {
            case STATE_IDLE:
            case STATE_WALK:
            case STATE_GUARD:
            case 10:
            case 11:
            case 15:
            case 16:
                // With no key held, idle or walk falls back to idle, while every other mode here
                // only stops its velocity.
                if (GameUtil.canvas.noKeysHeld()) {
                    if (1 == this.stateIndex || 0 == this.stateIndex) {
                        changeState(this.direction, 0);
                    } else {
                        clearVelocity();
                    }
                } else if (GameUtil.canvas.isKeyHeld(32784)) {
                    if (this.direction != 1) {
                        changeState(1, this.stateIndex);
                    } else {
                        decideMove();
                    }
                } else if (GameUtil.canvas.isKeyHeld(8256)) {
                    if (this.direction != 3) {
                        changeState(3, this.stateIndex);
                    } else {
                        decideMove();
                    }
                } else if (GameUtil.canvas.isKeyHeld(4100)) {
                    if (this.direction != 0) {
                        changeState(0, this.stateIndex);
                    } else {
                        decideMove();
                    }
                } else if (GameUtil.canvas.isKeyHeld(16640)) {
                    if (this.direction != 2) {
                        changeState(2, this.stateIndex);
                    } else {
                        decideMove();
                    }
                } else if (GameCanvas.isKeyJustPressed(262176)) {
                    if (1 == this.stateIndex || 0 == this.stateIndex) {
                        if (walkPhase == 0) {
                            setMode(4);
                            MapObject facingUnit = TileMap.objectByIndex(TileMap.getCellField(this.cellX + TileMap.neighborDx[this.direction], this.cellY + TileMap.neighborDy[this.direction], TileMap.FIELD_SLOT_1));
                            if (facingUnit != null && facingUnit.stateIndex == 0) {
                                if (facingUnit.type == 11) {
                                    GameUtil.canvas.stage.activateTrigger(facingUnit);
                                } else if (facingUnit.type == 30) {
                                    GameUtil.canvas.stage.setPusherState((Unit) facingUnit, false);
                                }
                            }
                        } else if (walkPhase == 1 && this.actionTimer == 100) {
                            setMode(5);
                        }
                    } else if (10 == this.stateIndex) {
                        changeState(this.direction, 15);
                    } else if (15 == this.stateIndex && !GameUtil.canvas.stage.hasBlockerAt(this.posX, this.posY)) {
                        changeState(this.direction, 10);
                    }
                } else if (GameCanvas.isKeyJustPressed(1024)) {
                    if (this.stateIndex == 0 || this.stateIndex == 1) {
                        if (this.visited[1]) {
                            this.walkPhase = (this.walkPhase + 1) % 2;
                        } else {
                            this.walkPhase = 0;
                        }
                    }
                } else if (GameCanvas.isKeyJustPressed(2048)) {
                    if (0 == this.stateIndex && this.visited[0]) {
                        changeState(this.direction, 6);
                    } else if (STATE_GUARD == this.stateIndex) {
                        changeState(this.direction, 0);
                    }
                } else if (GameCanvas.isKeyJustPressed(1)) {
                }
                // Trail points only age in modes 10 and 15. In every other mode handled by this
                // case, the points stay frozen.
                if (10 != this.stateIndex && 15 != this.stateIndex) {
                    break;
                }
                advancePath();
                break;
            case STATE_FALL:
                // Landing happens when the remaining distance fits in one step of dy >> 8 pixels.
                // dy grows by 512 each frame, so the steps are 2, 4, 6 pixels, and so on. The unit
                // then snaps to destX/destY.
                if (Math.abs(this.destY - this.posY) <= this.dy >> 8) {
                    this.skipAdvance = false;
                    if (this.animEnded) {
                        changeState(this.direction, 0);
                    }
                    TileMap.setObjectPosition(this, this.destX, this.destY);
                    stopMoving();
                } else {
                    this.dy += 512;
                    // From frame 3 on, the animation is held still until the fall lands.
                    if (this.frameIndex >= 3) {
                        this.skipAdvance = true;
                    }
                }
                break;
            case STATE_APPROACH:
                // When either the unit's or trackerB's animation finishes, the unit snaps to the
                // approach target, enters mode 10 and shows trackerA following it.
                if (this.animEnded || this.trackerB.animEnded) {
                    flushPath();
                    changeState(this.direction, 10);
                    setTrack(0, 1);
                }
                break;
            case STATE_WAIT:
                if (this.animEnded) {
                    setMode(0);
                }
                break;
            case STATE_CAST:
                if (this.animEnded) {
                    setMode(0);
                    // Resetting actionTimer means the next cast needs 50 frames, since actionTimer
                    // gains 2 per frame up to 100.
                    this.actionTimer = 0;
                    Effect.spawnBasic(0, 46 + this.direction, this.posX, this.posY, this.direction, 8, 100, this.layer);
                }
                break;
            case STATE_PUSH:
                if (GameUtil.canvas.matchesDirection(this.direction)) {
                    // The direction must be held for 5 frames while the counter climbs to 5, and
                    // the push fires on the next frame. The counter resets in push.
                    if (this.pushHoldCount > 4) {
                        push(this.direction);
                    } else {
                        this.pushHoldCount++;
                    }
                } else {
                    int pressed = GameUtil.canvas.currentDirection();
                    changeState(pressed < 0 ? this.direction : pressed, 0);
                    endInteract();
                }
                break;
            case STATE_PUSH_WAIT:
                // While the pushed object is idle (state 0), a held direction keeps pushing it and
                // any other input ends the push. While it slides (state 5) the unit waits. Any
                // other state, or no target at all, ends the interaction.
                if (this.pushTarget != null) {
                    if (this.pushTarget.stateIndex == 0) {
                        if (GameUtil.canvas.matchesDirection(this.direction)) {
                            // The continued push needs a shorter hold than the first one in
                            // STATE_PUSH.
                            if (this.pushHoldCount > 1) {
                                push(this.direction);
                            } else {
                                this.pushHoldCount++;
                            }
                        } else {
                            int pressed = GameUtil.canvas.currentDirection();
                            changeState(pressed < 0 ? this.direction : pressed, 0);
                            endInteract();
                        }
                    } else if (this.pushTarget.stateIndex != 5) {
                        endInteract();
                    }
                } else {
                    endInteract();
                }
                break;
            case 9:
                // Knockback slides speed >> 8 pixels per frame along knockbackDirection and loses
                // 256 of speed each frame. For example, a speed of 1024 slides 4, 3, 2 and 1
                // pixels over four frames. A blocked cell stops the motion but still lets the
                // speed decay.
                if (this.speed >> 8 > 0) {
                    evaluateMove(this.posX, this.posY, this.knockbackDirection, this.speed >> 8);
                    if (this.canMove) {
                        setVelocityByDirection(this.knockbackDirection);
                    } else {
                        clearVelocity();
                    }
                    this.speed = Math.max(0, this.speed - 256);
                } else {
                    // Once the slide is spent, the unit is stunned for 12 frames and goes back to
                    // mode 15, 10 or 11 if it came from one of them, or to idle otherwise.
                    this.stunned = true;
                    this.pauseTimer = 12;
                    if (this.prevMode == 15) {
                        setMode(15);
                    } else if (this.prevMode == 10) {
                        setMode(10);
                    } else if (this.prevMode == 11) {
                        setMode(11);
                    } else {
                        setMode(0);
                    }
                }
                break;
            case 12:
                // After mode 12's animation, the unit moves 4 pixels up and idles facing up.
                if (this.animEnded) {
                    TileMap.setObjectPosition(this, this.posX, this.posY - 4);
                    changeState(0, 0);
                    this.moveResult = 0;
                }
                break;
            case 13:
                if (this.animEnded) {
                    // After mode 13's animation, the unit moves down by its box height and enters
                    // mode 11 facing up.
                    TileMap.setObjectPosition(this, this.posX, this.posY + this.boxH0);
                    changeState(0, 11);
                    this.moveResult = 0;
                }
                break;
            case 14:
                if (this.animEnded) {
                    // This is the same scheduleSubState(1, 2) call made when timer runs out in
                    // retreat and in afterUpdate.
                    GameUtil.canvas.scheduleSubState(1, 2);
                }
                break;
            case 18:
                if (this.animEnded) {
                    ScriptRunner.tryResume();
                }
                break;
            case 30:
                // The next route step is taken only once the unit sits exactly on nextX/nextY.
                // After the last step, the route is dropped, the unit idles and the script runner
                // is resumed.
                if (this.posX == this.nextX && this.posY == this.nextY) {
                    if (nextRouteStep()) {
                        TileMap.moveObject(this, this.nextX, this.nextY, this.speed);
                    } else {
                        this.hasRoute = false;
                        setMode(0);
                        ScriptRunner.tryResume();
                    }
                } else {
                    TileMap.moveObject(this, this.nextX, this.nextY, this.speed);
                }
                break;
            default:
                break;
        }
        updateView();
        // Modes 6, 11, 14 and 16 skip checkEnded. Mode 11 advances its frame by hand in decideMove
        // instead.
        if (this.stateIndex != 11 && this.stateIndex != 6 && this.stateIndex != 16 && this.stateIndex != 14) {
            checkEnded();
        }
        updateSprites();
        afterUpdate();
    }

    /**
     * Draw order is trail points (modes 10 and 15 only), then trackerA, then the unit, then
     * trackerB on top. Every world position is turned into a screen position by subtracting the
     * camera origin. An exception skips the rest of this frame's drawing.
     */
    public void render() {
        try {
            switch (this.stateIndex) {
                case 10:
                case 15:
                    drawPath();
                    break;
                default:
                    break;
            }
            if (this.trackMode != 0) {
                this.trackerA.applyBoxes(this.trackerA.posX - GameUtil.canvas.cameraRect.x, this.trackerA.posY - GameUtil.canvas.cameraRect.y);
            }
            if (this.stunned) {
                // blink while invulnerable
                if ((this.pauseTimer & 1) == 1) {
                    applyBoxes(this.posX - GameUtil.canvas.cameraRect.x, this.posY - GameUtil.canvas.cameraRect.y);
                }
            } else {
                applyBoxes(this.posX - GameUtil.canvas.cameraRect.x, this.posY - GameUtil.canvas.cameraRect.y);
            }
            if (this.trackModeB != 0) {
                this.trackerB.applyBoxes(this.trackerB.posX - GameUtil.canvas.cameraRect.x, this.trackerB.posY - GameUtil.canvas.cameraRect.y);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sampled every frame at the unit's current cell (cellX, cellY).
     */
    void updateTracking() {
        TileMap.loadCellAt(this.cellX, this.cellY);
        // A cell of kind 0 with no slot-0 object makes a unit that is neither fixed nor falling
        // retreat to the last recorded cell.
        if (TileMap.cellParams[0] == 0 && TileMap.cellKind == 0 && !isFixed && this.stateIndex != STATE_FALL) {
            retreat();
        } else if (TileMap.cellSubtype == 0 && TileMap.cellKind > 0 && TileMap.cellParams[0] == 0 && TileMap.cellParams[1] == 0) {
            this.lastX = this.cellX;
            this.lastY = this.cellY;
            this.lastDir = this.direction;
            if (TileMap.cellParams[0] == 0) {
                if (GameUtil.canvas.stage.switchActive) {
                    GameUtil.canvas.stage.resetSwitches();
                }
                if (this.prevX != this.cellX || this.prevY != this.cellY) {
                    this.prevX = this.cellX;
                    this.prevY = this.cellY;
                }
            }
        } else if (TileMap.cellSubtype == 2 && !isFixed && this.stateIndex != 9 && this.stateIndex != 14 && this.stateIndex != STATE_FALL && this.stateIndex != STATE_APPROACH && this.stateIndex != 15 && TileMap.cellParams[0] == 0) {
            GameCanvas.currentLevel.clearVelocity();
            GameCanvas.currentLevel.changeState(this.direction, 10);
        }
    }

    public void updateView() {
        // This is where the velocity set by decideMove or knockback actually moves the unit, once
        // per frame.
        scrollView(this.dx, this.dy);
    }

    public void scrollView(int velX, int velY) {
        // Inside the viewport, the new position is clamped to the camera rectangle. Outside it,
        // the position is clamped to the world bounds. For example, posX 100 with velX 1024 moves
        // to 104 unless that passes the clamp edge.
        if (GameUtil.canvas.isPointInViewport(this.posX, this.posY)) {
            TileMap.setObjectPosition(this, Math.max(GameUtil.canvas.cameraRect.x, Math.min(GameUtil.canvas.cameraRect.x + GameUtil.canvas.cameraRect.width, this.posX + (velX >> 8))), Math.max(GameUtil.canvas.cameraRect.y, Math.min(GameUtil.canvas.cameraRect.y + GameUtil.canvas.cameraRect.height, this.posY + (velY >> 8))));
        } else {
            TileMap.setObjectPosition(this, Math.max(minX, Math.min(maxX, this.posX + (velX >> 8))), Math.max(minY, Math.min(maxY, this.posY + (velY >> 8))));
        }
    }

    void retreat() {
        // Each retreat costs 10 from timer. Starting at 100, nine retreats succeed and the tenth
        // brings timer to 0 and schedules sub-state (1, 2) instead.
        this.timer = Math.max(0, this.timer - 10);
        if (this.timer > 0) {
            // The unit goes back to the last plain cell, facing the way it faced there, with keys
            // cleared and a 12-frame stun.
            TileMap.placeObjectInCell(this, this.lastX, this.lastY);
            changeState(this.lastDir, 0);
            GameUtil.canvas.stage.needsRedraw = true;
            GameUtil.canvas.clampViewport(this.posX, this.posY);
            GameUtil.canvas.clearKeyState();
            stunned = true;
            pauseTimer = 12;
        } else {
            GameUtil.canvas.scheduleSubState(1, 2);
        }
    }

    public void setTrack(int newModeB, int newModeA) {
        // trackerB mode 2 plays frame 39. trackerA mode 1 plays frame 38 and mode 3 plays frame
        // 40. Any other mode keeps the tracker's current frame. Both trackers start at the unit's
        // position.
        switch (newModeB) {
            case 2:
                this.trackerB.setFrame(39);
                break;
            default:
                break;
        }
        this.trackerB.setPos(this.posX, this.posY);
        this.trackModeB = newModeB;
        switch (newModeA) {
            case 1:
                this.trackerA.setFrame(38);
                break;
            case 3:
                this.trackerA.setFrame(40);
                break;
            default:
                break;
        }
        this.trackerA.setPos(this.posX, this.posY);
        this.trackMode = newModeA;
    }

    public void resetTrack() {
        setTrack(0, 0);
        clearPath();
    }

    public void updateSprites() {
        // trackerB in mode 2 switches to frame 38 once frame 39 ends. trackerA in mode 1 is moved
        // onto the unit before it advances.
        switch (this.trackModeB) {
            case 0:
                break;
            case 2:
                if (this.trackerB.animEnded) {
                    this.trackerB.setFrame(38);
                }
                break;
            default:
                this.trackerB.checkEnded();
                break;
        }
        switch (this.trackMode) {
            case 0:
                break;
            case 1:
                this.trackerA.setPos(this.posX, this.posY);
                this.trackerA.checkEnded();
                break;
            default:
                this.trackerA.checkEnded();
                break;
        }
    }

    void clearPath() {
        // A free slot has age -1. x and y are zeroed only for tidiness, since drawPath skips free
        // slots.
        for (int i = 0; i < 8; i++) {
            this.pathBuffer[i * 3] = -1;
            this.pathBuffer[i * 3 + 1] = 0;
            this.pathBuffer[i * 3 + 2] = 0;
        }
        this.pathCount = 0;
    }

    void addPathPoint(int x, int y) {
        // The point goes into the first free slot with age 0. When all eight slots are busy, the
        // point is dropped.
        for (int i = 0; i < 8; i++) {
            if (this.pathBuffer[i * 3] == -1) {
                this.pathBuffer[i * 3] = 0;
                this.pathBuffer[i * 3 + 1] = x;
                this.pathBuffer[i * 3 + 2] = y;
                return;
            }
        }
    }

    void advancePath() {
        // A trail point is freed once its age reaches pathTracker.frameTotal, so each mark lasts
        // one full run of the tracker animation. With a frameTotal of 6, a point lives 6 frames.
        int maxAge = this.pathTracker.frameTotal;
        for (int i = 0; i < 8; i++) {
            if (this.pathBuffer[i * 3] != -1) {
                this.pathBuffer[i * 3]++;
                if (this.pathBuffer[i * 3] >= maxAge) {
                    this.pathBuffer[i * 3] = -1;
                    this.pathBuffer[i * 3 + 1] = 0;
                    this.pathBuffer[i * 3 + 2] = 0;
                    this.pathCount = Math.max(0, this.pathCount - 1);
                }
            }
        }
    }

    void drawPath() throws Exception {
        for (int i = 0; i < 8; i++) {
            if (this.pathBuffer[i * 3] != -1) {
                // The single pathTracker sprite is moved and seeked once per live point, so each
                // point shows the animation frame matching its age.
                this.pathTracker.setPos(this.pathBuffer[i * 3 + 1], this.pathBuffer[i * 3 + 2]);
                this.pathTracker.seekFrame(this.pathBuffer[i * 3]);
                this.pathTracker.applyBoxes(this.pathTracker.posX - GameUtil.canvas.cameraRect.x, this.pathTracker.posY - GameUtil.canvas.cameraRect.y);
            }
        }
    }

    public void decideMove() {
        this.canMove = false;
        // Mode 16 waits out turnCooldown before it probes again.
        if (16 == this.stateIndex && this.turnCooldown > 0) {
            return;
        }
        switch (this.stateIndex) {
            case 11:
                // Mode 11 probes from the edge of its box that faces the direction of travel,
                // rather than from its centre.
                switch (this.direction) {
                    case 0:
                        this.moveResult = evaluateMove(this.posX, this.boxY0, this.direction, this.speed >> 8);
                        break;
                    case 1:
                        this.moveResult = evaluateMove(this.boxX0, this.posY, this.direction, this.speed >> 8);
                        break;
                    case 2:
                        this.moveResult = evaluateMove(this.posX, this.boxY0 + this.boxH0, this.direction, this.speed >> 8);
                        break;
                    case 3:
                        this.moveResult = evaluateMove(this.boxX0 + this.boxW0, this.posY, this.direction, this.speed >> 8);
                        break;
                    default:
                        break;
                }
                break;
            default:
                boolean left = true;
                boolean right = true;
                // Vertical moves also probe 2 pixels to each side, and all three probes must pass.
                // For example, moving up at posX 50 probes x 48, 50 and 52. Only the centre probe
                // sets moveResult.
                if (this.direction == 0 || this.direction == 2) {
                    evaluateMove(this.posX - 2, this.posY, this.direction, this.speed >> 8);
                    left = this.canMove;
                    evaluateMove(this.posX + 2, this.posY, this.direction, this.speed >> 8);
                    right = this.canMove;
                }
                this.moveResult = evaluateMove(this.posX, this.posY, this.direction, this.speed >> 8);
                this.canMove = left && right && this.canMove;
                break;
        }
        // A blocked probe stops the unit's velocity at once, before any transition is chosen.
        if (!this.canMove) {
            clearVelocity();
        }
        // Any special result hides the canvas selector before the transition starts.
        if (this.moveResult != 0) {
            GameUtil.canvas.hideSelector();
        }
        switch (this.moveResult) {
            case 0:
                switch (this.stateIndex) {
                    case STATE_IDLE:
                    case STATE_GUARD:
                        setMode(1);
                        break;
                    case STATE_WALK:
                        if (this.canMove) {
                            setVelocityByDirection(this.direction);
                        }
                        break;
                    case 10:
                    case 15:
                        if (this.canMove) {
                            // A trail point is added only when the low bit of GameUtil.startTime
                            // is set.
                            if ((1 & GameUtil.startTime) == 1) {
                                addPathPoint(this.posX, this.posY);
                            }
                            setVelocityByDirection(this.direction);
                        }
                        break;
                    case 11:
                        if (this.canMove) {
                            // Mode 11 steps its animation one frame per successful move, wrapping
                            // at frameTotal.
                            seekFrame((this.frameIndex + 1) % this.frameTotal);
                            setVelocityByDirection(this.direction);
                        }
                        break;
                    case 16:
                        setMode(1);
                        TileMap.moveObjectTo(this, 1);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                startFall(this.destX, this.destY);
                break;
            case 2:
                goTo(this.destX, this.destY);
                break;
            case 3:
                attackAt(this.destX, this.destY);
                break;
            case 4:
                interactAt(this.destX, this.destY);
                break;
            case 5:
                talkAt(this.destX, this.destY);
                break;
            case 6:
                examineAt(this.destX, this.destY);
                break;
            case 7:
                // TileMap still holds the cell loaded by the last evaluateMove call, which is the
                // centre probe, so the slot-1 object read here sits in the cell that produced
                // result 7.
                startPush((Unit) TileMap.objectByIndex(TileMap.cellParams[1]), this.destX, this.destY);
                break;
            case 8:
                useAt(this.destX, this.destY);
                break;
            default:
                break;
        }
    }

    /**
     * Works out the point distance pixels ahead, clamps it, loads its cell into TileMap's shared
     * fields and, depending on the current mode, sets canMove and picks a result code. The codes
     * are 1 startFall, 2 goTo, 3 attackAt, 4 interactAt, 5 talkAt, 6 examineAt, 7 startPush and 8
     * useAt. Cell events, pickups and contact triggers fire as side effects, so every probe can
     * change game state.
     */
    int evaluateMove(int x, int y, int direction, int distance) {
        this.canMove = false;
        int offsetY = 0;
        int offsetX = 0;
        int result = 0;
        int stepY = stepAlongY(direction);
        int stepX = stepAlongX(direction);
        switch (direction) {
            case 0:
                offsetY = -distance;
                break;
            case 1:
                offsetX = -distance;
                break;
            case 2:
                offsetY = distance;
                break;
            case 3:
                offsetX = distance;
                break;
            default:
                break;
        }
        // The target is clamped to the world bounds before it is converted to a cell.
        int newX = Math.max(minX, Math.min(maxX, x + stepX + offsetX));
        int newY = Math.max(minY, Math.min(maxY, y + stepY + offsetY));
        // Integer division maps the pixel to a cell. For example, with a tile width of 16, x 37
        // falls in cell 2.
        int cellX = newX / TileMap.TILE_WIDTH;
        int cellY = newY / TileMap.TILE_HEIGHT;
        TileMap.loadCellAt(cellX, cellY);
        // A cell event stops a knockback slide outright. Any other mode runs the event and carries
        // on checking the cell.
        if (TileMap.cellExtra != 0) {
            if (this.stateIndex == 9) {
                this.canMove = false;
                return result;
            }
            executeEvent(TileMap.cellExtra);
        }
        // A negative kind blocks every mode and returns 0 with canMove still false.
        if (TileMap.cellKind < 0) {
            return 0;
        }
        switch (this.stateIndex) {
            case 0:
            case 1:
            case 6:
            case 11:
            case 16:
                // A fixed unit may enter empty kind-0 cells, or same-layer cells without a slot-1
                // object whose subtype is neither 1 nor 6.
                if (this.isFixed) {
                    if (TileMap.cellKind == 0 && TileMap.cellParams[1] == 0) {
                        this.canMove = true;
                    } else if (TileMap.cellParams[1] == 0 && TileMap.cellSubtype != 1 && TileMap.cellSubtype != 6 && TileMap.cellKind == this.layer) {
                        this.canMove = true;
                    }
                } else if (TileMap.cellKind != this.layer) {
                    if (this.stateIndex != 2) {
                        // A higher cell lets only mode 11 on subtype 0 through, as result 5, with
                        // the target 8 pixels below the tile centre.
                        if (TileMap.cellKind > this.layer) {
                            if (this.stateIndex == 11 && TileMap.cellSubtype == 0) {
                                this.destX = newX;
                                this.destY = TileMap.tileCenterOf(newY) + 8;
                                result = 5;
                            }
                        } else if (!this.isFixed && TileMap.cellKind != 0) {
                            // A lower cell holding a type-9 object in slot 0 can be walked onto.
                            // Otherwise, subtype 3 gives result 6 at 8 pixels above the tile
                            // centre, and other cells try a jump down.
                            if (TileMap.cellParams[0] != 0 && TileMap.objectByIndex(TileMap.cellParams[0]).type == 9) {
                                this.canMove = true;
                            } else {
                                int drop = this.layer - TileMap.cellKind;
                                if (this.stateIndex != 11 && TileMap.cellSubtype == 3) {
                                    this.destX = newX;
                                    this.destY = TileMap.tileCenterOf(newY) - 8;
                                    result = 6;
                                } else if (this.direction != 0 && TileMap.getCellField(this.cellX, this.cellY, TileMap.FIELD_SLOT_0) == 0) {
                                    // jump down: look for a free landing cell below
                                    int landingY = newY + drop * TileMap.TILE_HEIGHT * 3;
                                    int landingCellY = landingY / TileMap.TILE_HEIGHT;
                                    // The landing cell is accepted only if its subtype and both object
                                    // slots are zero and its kind is below the current layer.
                                    if (TileMap.getCellField(cellX, landingCellY, TileMap.FIELD_SUBTYPE) == 0 && TileMap.getCellField(cellX, landingCellY, TileMap.FIELD_KIND) < this.layer && TileMap.getCellField(cellX, landingCellY, TileMap.FIELD_SLOT_0) == 0 && TileMap.getCellField(cellX, landingCellY, TileMap.FIELD_SLOT_1) == 0) {
                                        // Sideways jumps snap x to the tile centre and also move
                                        // posX at once. Vertical jumps keep newX.
                                        this.posX = this.destX = direction != 1 && direction != 3 ? newX : TileMap.roundToTileCenter(newX);
                                        // Only a downward jump centres the landing y on its tile.
                                        this.destY = direction == 2 ? TileMap.tileCenterOf(landingY) : landingY;
                                        result = 1;
                                    }
                                }
                            }
                        } else {
                            // A kind-0 cell counts as open ground for a unit that is not fixed.
                            this.canMove = true;
                        }
                    }
                } else if (TileMap.cellParams[1] != 0) {
                    MapObject other = TileMap.objectByIndex(TileMap.cellParams[1]);
                    // Object types up to 37 react on contact. Types 38..43 block unless hidden
                    // in state 31. Type 44 fires its unit event only on map 0.
                    if (other.type <= 37) {
                        // Objects in state 31 or not visible let the unit pass. A visible one
                        // first fires its palette event unless the palette is 0 or 11, then reacts
                        // by type.
                        if (other.stateIndex != 31 && other.visible) {
                            if (other.palette != 0) {
                                switch (other.palette) {
                                    case 11:
                                        break;
                                    default:
                                        GameUtil.canvas.triggerEvent(other.palette);
                                        break;
                                }
                            }
                            switch (other.type) {
                                case 6:
                                case 7:
                                case 8:
                                case 14:
                                    // A pushable object in state 0 or 7 gives result 7. The unit
                                    // stays where it is, but its coordinate across the push axis
                                    // is centred on the tile.
                                    if (other.stateIndex == 0 || other.stateIndex == 7) {
                                        result = 7;
                                        this.destX = this.posX;
                                        this.destY = this.posY;
                                        if (this.direction == 0 || this.direction == 2) {
                                            this.destX = TileMap.roundToTileCenter(this.posX);
                                        } else if (this.direction == 3 || this.direction == 1) {
                                            this.destY = TileMap.tileCenterOf(this.posY);
                                        }
                                    }
                                    break;
                                case 23:
                                case 24:
                                case 25:
                                case 26:
                                case 27:
                                case 28:
                                    markVisited((Unit) other);
                                    break;
                                case 32:
                                    // Because the delta is negative, adjustScore refills timer to
                                    // 100. The object is then removed from the map.
                                    adjustScore(-1);
                                    TileMap.removeObject(other);
                                    GameUtil.canvas.hideSelector();
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            this.canMove = true;
                        }
                    } else if (other.type <= 43) {
                        if (other.stateIndex == 31) {
                            this.canMove = true;
                        }
                    } else if (other.type == 44 && TileMap.currentMap == 0) {
                        GameUtil.canvas.triggerUnitEvent((GameUnit) other);
                    }
                } else if (TileMap.cellParams[0] != 0 && TileMap.objectByIndex(TileMap.cellParams[0]).layer == this.layer) {
                    this.canMove = true;
                } else {
                    switch (TileMap.cellSubtype) {
                        case 0:
                            this.canMove = true;
                            if (this.stateIndex == 11) {
                                TileMap.setObjectPosition(this, newX, newY);
                                changeState(2, 0);
                            } else if (this.stateIndex == 15 || this.stateIndex == 10) {
                                this.canMove = false;
                            }
                            break;
                        case 1:
                        case 6:
                            this.canMove = false;
                            break;
                        case 2:
                            // A subtype-2 cell with a stage blocker is walked normally. Without
                            // one, it gives result 2, with the coordinate along the travel
                            // direction snapped to the tile centre and the other kept.
                            if (GameUtil.canvas.stage.hasBlockerAt(newX, newY)) {
                                this.canMove = true;
                            } else {
                                result = 2;
                                this.destX = direction != 1 && direction != 3 ? newX : TileMap.roundToTileCenter(newX);
                                this.destY = direction != 0 && direction != 2 ? newY : TileMap.tileCenterOf(newY);
                            }
                            break;
                        case 3:
                            // Subtype 3 gives result 4 at the raw target, except in mode 11, where
                            // it is plain ground.
                            if (this.stateIndex != 11) {
                                this.destX = newX;
                                this.destY = newY;
                                result = 4;
                            } else {
                                this.canMove = true;
                            }
                            break;
                        case 4:
                            this.canMove = true;
                            break;
                        case 5:
                            this.canMove = false;
                            break;
                        case 7:
                            // Subtype 7 gives result 8 at the centre of the target tile.
                            result = 8;
                            this.destX = TileMap.roundToTileCenter(newX);
                            this.destY = TileMap.tileCenterOf(newY);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 9:
                // After knockback from states 10 or 15, sliding is only allowed over subtype-2
                // cells. From other states it is only allowed over empty ground at the same
                // layer.
                if (this.prevMode != 10 && this.prevMode != 15) {
                    if (TileMap.cellSubtype == 0 && this.layer == TileMap.cellKind && TileMap.cellParams[0] == 0 && TileMap.cellParams[1] == 0) {
                        this.canMove = true;
                    }
                } else if (TileMap.cellSubtype == 2 && TileMap.cellParams[0] == 0 && TileMap.cellParams[1] == 0) {
                    this.canMove = true;
                }
                break;
            case 10:
            case 15:
                // Modes 10 and 15 only move within their own layer. Mode 15 crosses any subtype-2
                // cell. Mode 10 needs no blocker, no slot-1 object and no same-layer type-9 object
                // in slot 0. Subtype 4 gives result 3, and any other subtype leaves the unit
                // blocked.
                if (this.layer == TileMap.cellKind) {
                    switch (TileMap.cellSubtype) {
                        case 2:
                            if (this.stateIndex == 15) {
                                this.canMove = true;
                            } else if (!GameUtil.canvas.stage.hasBlockerAt(newX, newY) && TileMap.cellParams[1] == 0) {
                                if (this.stateIndex == 10 && TileMap.cellParams[0] != 0 && ((Unit) TileMap.objectByIndex(TileMap.cellParams[0])).type == 9 && ((Unit) TileMap.objectByIndex(TileMap.cellParams[0])).layer == this.layer) {
                                    this.canMove = false;
                                } else {
                                    this.canMove = true;
                                }
                            } else {
                                this.canMove = false;
                            }
                            break;
                        case 4:
                            this.destX = direction != 1 && direction != 3 ? newX : TileMap.roundToTileCenter(newX);
                            this.destY = direction != 0 && direction != 2 ? newY : TileMap.tileCenterOf(newY);
                            result = 3;
                            this.canMove = true;
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * The fall starts at zero vertical speed; STATE_FALL then accelerates it.
     */
    void startFall(int x, int y) {
        this.destX = x;
        this.destY = y;
        this.dy = 0;
        changeState(this.direction, 2);
    }

    void stopMoving() {
        // Only acts while a transition result is pending. It then stops the velocity and clears
        // the result.
        if (this.moveResult == 0) {
            return;
        }
        clearVelocity();
        this.moveResult = 0;
    }

    void goTo(int x, int y) {
        // The unit snaps to the target and plays approach mode 3 with trackerB on frame 39. update
        // moves it on to mode 10 when the animation ends.
        this.destX = x;
        this.destY = y;
        TileMap.setObjectPosition(this, this.destX, this.destY);
        changeState(this.direction, 3);
        setTrack(2, 0);
    }

    void flushPath() {
        // Snaps the unit to the pending target before clearing the result, so the approach
        // finishes exactly on the aligned position.
        if (this.moveResult == 0) {
            return;
        }
        TileMap.setObjectPosition(this, this.destX, this.destY);
        this.moveResult = 0;
    }

    /**
     * Snaps to the target, returns to idle and clears both trackers and the trail.
     */
    void attackAt(int x, int y) {
        this.destX = x;
        this.destY = y;
        TileMap.setObjectPosition(this, this.destX, this.destY);
        changeState(this.direction, 0);
        resetTrack();
        this.moveResult = 0;
    }

    void interactAt(int x, int y) {
        // The x and y parameters are ignored. The destX/destY already written by evaluateMove are
        // used instead.
        TileMap.setObjectPosition(this, this.destX, this.destY);
        changeState(this.direction, 11);
        resetTrack();
        this.moveResult = 0;
    }

    void talkAt(int x, int y) {
        this.destX = x;
        this.destY = y;
        // Moves with setPos rather than TileMap.setObjectPosition, then plays mode 12. update
        // shifts the unit 4 pixels up when the animation ends.
        setPos(this.destX, this.destY);
        changeState(this.direction, 12);
        this.moveResult = 0;
    }

    void examineAt(int x, int y) {
        this.destX = x;
        this.destY = y;
        // Moves with setPos, then plays mode 13, which update finishes by moving down by the box
        // height into mode 11.
        setPos(this.destX, this.destY);
        changeState(this.direction, 13);
        this.moveResult = 0;
    }

    void startPush(Unit target, int x, int y) {
        this.destX = x;
        this.destY = y;
        // Mode 7 then counts how long the direction is held before push is called.
        TileMap.setObjectPosition(this, this.destX, this.destY);
        this.pushTarget = target;
        setMode(7);
        this.moveResult = 0;
    }

    void useAt(int x, int y) {
        this.destX = x;
        this.destY = y;
        setPos(this.destX, this.destY);
        // Entering mode 16 sets speed 4096 and a five-frame turnCooldown through setMode.
        changeState(this.direction, 16);
        this.moveResult = 0;
    }

    void cancelInteract() {
        // Unlike endInteract, this drops the target without stopping its motion or resetting its
        // state.
        this.pushHoldCount = 0;
        if (this.pushTarget != null) {
            this.pushTarget = null;
        }
        setMode(0);
    }

    void endInteract() {
        // The target's velocity is stopped, and a target caught mid-slide (state 5) is put back to
        // state 0 before it is released.
        this.pushHoldCount = 0;
        if (this.pushTarget != null) {
            this.pushTarget.clearVelocity();
            if (this.pushTarget.stateIndex == 5) {
                this.pushTarget.setState(0);
            }
            this.pushTarget = null;
        }
        setMode(0);
    }

    /**
     * Tries to push the target one cell in the given direction. The push goes ahead only if that
     * cell has no object, is at this unit's layer, and is of subtype 0 or 5.
     */
    void push(int direction) {
        this.pushHoldCount = 0;
        if (this.pushTarget != null) {
            switch (this.pushTarget.type) {
                case 6:
                case 7:
                case 8:
                case 14:
                    // The checks below read the TileMap cell fields left by this call. The push
                    // needs the target idle, no slot-1 object there and the same layer as the
                    // unit.
                    TileMap.moveCursorAndLoad(this.pushTarget.posX, this.pushTarget.posY, direction);
                    if (this.pushTarget.stateIndex == 0 && TileMap.cellParams[1] == 0 && TileMap.cellKind == this.layer) {
                        switch (TileMap.cellSubtype) {
                            case 0:
                            case 5:
                                this.pushTarget.direction = direction;
                                TileMap.setNextStep(this.pushTarget, this.pushTarget.posX, this.pushTarget.posY, this.pushTarget.direction);
                                // On success, the target slides at Unit.SLIDE_SPEED, and the unit
                                // waits in mode 8 until the target is idle again.
                                this.pushTarget.setState(5);
                                this.pushTarget.speed = Unit.SLIDE_SPEED;
                                setMode(8);
                                return;
                            default:
                                endInteract();
                                return;
                        }
                    } else {
                        endInteract();
                    }
                    break;
                default:
                    break;
            }
        } else {
            setMode(0);
        }
    }

    void markVisited(Unit unit) {
        // The unit's type must be between 23 and 28. For example, type 25 sets visited[2]. The
        // object is then taken off the map.
        this.visited[unit.type - 23] = true;
        TileMap.removeObject(unit);
        GameUtil.canvas.hideSelector();
    }

    boolean startRoute(int x, int y) {
        this.routeIndex = 0;
        this.hasRoute = false;
        this.stunned = false;
        setMode(0);
        // The route is searched from the unit's current cell. A null result leaves hasRoute false,
        // and the unit stays idle.
        this.routeData = GameUtil.canvas.stage.findPath(this, this.cellX, this.cellY, x, y);
        if (this.routeData != null) {
            // Entry 0 is never walked to. The first target is entry 1, and its step starts here.
            nextRouteStep();
            this.hasRoute = true;
        }
        return this.hasRoute;
    }

    boolean nextRouteStep() {
        // Returns false once the last entry has been used, which also covers an empty route.
        if (this.routeIndex >= this.routeData.length - 1) {
            return false;
        }

        this.routeIndex++;
        short packed = this.routeData[this.routeIndex];
        // For example, a packed value of 773 gives tile x 3 and tile y 5.
        int tileX = packed >> 8 & 255;
        int tileY = packed & 255;

        int nextDir;
        // A step in the same row moves sideways and any other step moves vertically. For example,
        // from cell (2, 5) to (3, 5) the direction is 3.
        if (tileY == this.cellY) {
            nextDir = tileX > this.cellX ? 3 : 1;
        } else {
            nextDir = tileY > this.cellY ? 2 : 0;
        }

        TileMap.setNextStep(this, this.posX, this.posY, nextDir);
        changeState(nextDir, 30);
        return true;
    }

    void executeEvent(int event) {
        int param = TileMap.getTriggerValue(event);
        // The low nibble of the trigger value picks the action: 2 shows a text page, 3 sets the
        // selector and 10 fires a canvas event. Any other value does nothing.
        switch (TileMap.lowNibble(param)) {
            case 2:
                GameUtil.canvas.view.showTextPage(TileMap.unpackTileId(param), 1, true);
                break;
            case 3:
                GameUtil.canvas.setSelector(TileMap.unpackTileType(param), TileMap.unpackByte16(param), TileMap.unpackByte24(param));
                break;
            case 10:
                GameUtil.canvas.triggerEvent(TileMap.unpackShort16(param));
                break;
            default:
                break;
        }
    }

    void adjustScore(int delta) {
        // Any negative delta refills timer to 100. A positive delta adds to it, capped at 100, so
        // 95 plus 10 gives 100.
        if (delta < 0) {
            this.timer = 100;
        } else {
            this.timer = Math.min(100, this.timer + delta);
        }
    }

    void afterUpdate() {
        // Picks the view's display mode from the state: 1 for guard, 3 for mode 15, and 0 or 2 by
        // walkPhase otherwise.
        switch (this.stateIndex) {
            case 6:
                GameUtil.canvas.view.setDisplayMode(1);
                break;
            case 15:
                GameUtil.canvas.view.setDisplayMode(3);
                if (15 == this.stateIndex) {
                    // In mode 15, idleTimer drains first and timer drains after it. Starting from
                    // 100 each, timer reaches 0 after 200 frames and schedules sub-state (1, 2).
                    this.idleTimer = Math.max(0, this.idleTimer - 1);
                    if (this.idleTimer == 0) {
                        this.timer = Math.max(0, this.timer - 1);
                        if (this.timer == 0) {
                            GameUtil.canvas.scheduleSubState(1, 2);
                        }
                    }
                }
                break;
            default:
                if (this.walkPhase == 0) {
                    GameUtil.canvas.view.setDisplayMode(0);
                } else {
                    GameUtil.canvas.view.setDisplayMode(2);
                }
                break;
        }
        // Runs every frame after the mode handling, so the cast recharge and the idleTimer refill
        // happen in every state except where excluded.
        this.actionTimer = Math.min(100, this.actionTimer + 2);
        if (this.stateIndex != 15) {
            this.idleTimer = Math.min(100, this.idleTimer + 1);
        }
    }
}

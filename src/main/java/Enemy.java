public class Enemy extends MapObject {

    //home area: top-left pixel position and size in cells
    int homeLeft, homeTop, homeCols, homeRows;
    //current path; moving flag
    short[] path;
    boolean moving;
    //value passed to the level on contact; current path step; ticks spent in the current state
    int contactDamage, pathIndex, stateTicks;
    //position the unit moves to while attacking
    int targetX, targetY;
    //timer at spawn (full hit points); top byte of refState (event raised when a boss is beaten); Spearman throw step
    int startTimer, defeatEvent, attackPhase;
    //effect sprite shown while the unit touches the level
    Actor follower;

    /**
     * The order matters: initState can only pick timer, contact damage
     * and speed after setState has stored it. layer is read from cell field 2 after placement, so
     * it reflects the cell the unit was put into.
     */
    public static Enemy create(int unitType, int entryState, int direction, int slot, int cellX, int cellY) {
		// The unit is built on frame 0 and direction is stored before setState, because the frame
		// tables in setState read direction.
		Enemy enemy = new Enemy(unitType, 0);
		enemy.direction = direction;
		enemy.setState(entryState);
		enemy.slot = slot;
		TileMap.placeObjectInCell(enemy, cellX, cellY);
		enemy.layer = TileMap.getCellField(enemy.cellX, enemy.cellY, TileMap.FIELD_KIND);
		enemy.initState();
		return enemy;
	}

    /**
     * refState 0x01041085 gives home cell 5, 2 (pixels 80 and 32 with 16-pixel cells), an area of
     * one by one cell, and event 1.
     */
    public void decodeRecord() {
        // Each of the four placement fields is a 6-bit value (0..63); x and y count 16-pixel
        // cells, so x = 5 gives homeLeft = 80.
        setHomeArea(refState & 0x3F, (refState >> 6) & 0x3F, (refState >> 12) & 0x3F, (refState >> 18) & 0x3F);
        // The top byte is the event raised when a boss is beaten (0 for none), 0..255.
        defeatEvent = (refState >> 24) & 0xFF;
    }

    public Enemy(int unitType, int frame) {
        super(unitType, frame);
    }

    void setHomeArea(int x, int y, int cols, int rows) {
        // Only left and top become pixels; cols and rows stay in cells and isAheadInArea scales
        // them, so x = 2, cols = 3 spans pixels 32..64.
        this.homeLeft = x * TileMap.TILE_WIDTH;
        this.homeTop = y * TileMap.TILE_HEIGHT;
        this.homeCols = cols;
        this.homeRows = rows;
    }

    /**
     * Sets timer, contactDamage and speed from the unit type; any other type keeps
     * its current timer, and startTimer always copies it.
     */
    public void initState() {
        // timer serves as hit points in applyDamage, so a Knight falls after hits totalling 50 and
        // a Spearman after 30. speed is pixels per step for the Mage dash and is scaled by 256 for
        // path moves.
        switch (type) {
            case 38://Knight
                timer = 50;
                contactDamage = 10;
                speed = 2;
                break;
            case 39://Archer
                timer = 60;
                contactDamage = 10;
                speed = 2;
                break;
            case 40://Spearman
                timer = 30;
                contactDamage = 20;
                speed = 3;
                break;
            case 41://Rider
                timer = 80;
                contactDamage = 15;
                speed = 3;
                break;
            case 42://Siege
                timer = 70;
                contactDamage = 25;
                speed = 3;
                break;
            case 43://Mage
                timer = 50;
                contactDamage = 20;
                speed = 3;
                break;
        }
        startTimer = timer;
    }

    /**
     * The parameter is the state to enter, while this.type is the unit type. Leaving frame at 0
     * gives frame 0 for any type without a case.
     */
    public void setState(int newState) {
        int frame = 0;
        switch (newState) {
            case 0://idle
                switch (this.type) {
                    case 40://Spearman
                        // Spearman frames come four per facing: idle and attack 4d, move 4d+1,
                        // knockback 4d+3; facing 1 idles on frame 4.
                        frame = 4 * this.direction;
                        break;
                    case 42://Siege
                        // Siege frames come five per facing: idle 5d, move 5d+1, path step 5d+2,
                        // attack 5d+3, knockback 5d+4; facing 2 attacks on frame 13.
                        frame = 5 * this.direction;
                        break;
                }
                break;
            case 1://move
                switch (this.type) {
                    case 39://Archer
                        // Directions 4..7 fall back onto the frames of 0 and 2.
                        switch (direction) {
                            // Archer frames come three per facing from base 0, 6, 3, 9 for facings
                            // 0..3: move is the base, attack base+1, knockback base+2, so facing 1
                            // knocked back shows 8.
                            case 0:
                                frame = 0;
                                break;
                            case 1:
                                frame = 6;
                                break;
                            case 2:
                                frame = 3;
                                break;
                            case 3:
                                frame = 9;
                                break;
                            case 4:
                                frame = 0;
                                break;
                            case 5:
                                frame = 3;
                                break;
                            case 6:
                                frame = 3;
                                break;
                            case 7:
                                frame = 0;
                                break;
                        }
                        break;
                    case 40://Spearman
                        // A unit with an empty home area (both sizes zero) keeps the standing
                        // frame, because it never walks.
                        if (homeCols == 0 && homeRows == 0) {
                            frame = 4 * direction;
                        } else {
                            frame = 4 * direction + 1;
                        }
                        break;
                    case 41://Rider
                        // direction 0 always gives frame 1; directions 1 and 3 give it about half
                        // the time.
                        if (direction == 0 || ((direction == 1 || direction == 3) && GameUtil.randomBelow(2) < 1)) {
                            frame = 1;
                        }
                        break;
                    case 42://Siege
                        frame = 1 + 5 * direction;
                        break;
                    case 43://Mage
                        // Facing 3 reuses the facing-1 frame, mirrored, so only frames 0..2 are
                        // used for movement.
                        if (direction == 3) {
                            frame = 2;
                            mirrored = true;
                        } else {
                            mirrored = false;
                            frame = 2 * direction;
                        }
                        break;
                }
                break;
            case 2://knocked back
                switch (this.type) {
                    case 38://Knight
                        frame = 1;
                        break;
                    case 39://Archer
                        switch (direction) {
                            case 0:
                                frame = 2;
                                break;
                            case 1:
                                frame = 8;
                                break;
                            case 2:
                                frame = 5;
                                break;
                            case 3:
                                frame = 11;
                                break;
                            case 4:
                                frame = 2;
                                break;
                            case 5:
                                frame = 5;
                                break;
                            case 6:
                                frame = 5;
                                break;
                            case 7:
                                frame = 2;
                                break;
                        }
                        break;
                    case 40://Spearman
                        // Five frames per direction for Siege and four for Spearman: for example,
                        // Spearman facing 2 is knocked back on frame 4*2+3 = 11.
                        frame = 4 * direction + 3;
                        break;
                    case 41://Rider
                        // Frame 3 when the Rider is lower than the level (larger posY), frame 2
                        // otherwise, including equal posY.
                        if (this.posY > GameCanvas.currentLevel.posY) {
                            frame = 3;
                        } else {
                            frame = 2;
                        }
                        break;
                    case 42://Siege
                        frame = 4 + 5 * direction;
                        break;
                }
                break;
            case 3://attack
            {
                //face the level
                int x = this.posX;
                int y = this.posY;
                // Entering state 3 turns the unit toward the level before any frame is picked, so
                // every attack frame below uses this new facing: 3 when the level is to the right,
                // 1 when it is to the left or at the same x.
                if (x < GameCanvas.currentLevel.posX) {
                    direction = 3;
                } else {
                    direction = 1;
                }
                // Within 16 pixels horizontally the vertical facing wins: a unit at x 100 with the
                // level at x 110 faces 2 if the level is lower, else 0.
                if (Math.abs(x - GameCanvas.currentLevel.posX) <= 16) {
                    if (y < GameCanvas.currentLevel.posY) {
                        direction = 2;
                    } else {
                        direction = 0;
                    }
                }
                switch (this.type) {
                    case 39://Archer
                        switch (direction) {
                            case 0:
                                frame = 1;
                                break;
                            case 1:
                                frame = 7;
                                break;
                            case 2:
                                frame = 4;
                                break;
                            case 3:
                                frame = 10;
                                break;
                            case 4:
                                frame = 1;
                                break;
                            case 5:
                                frame = 4;
                                break;
                            case 6:
                                frame = 4;
                                break;
                            case 7:
                                frame = 1;
                                break;
                        }
                        break;
                    case 40://Spearman
                        frame = 4 * direction;
                        break;
                    case 41://Rider
                        // Frame stays 0 unless the Rider is below the level.
                        if (y > GameCanvas.currentLevel.posY) {
                            frame = 1;
                        }
                        break;
                    case 42://Siege
                        frame = 3 + 5 * direction;
                        break;
                    case 43://Mage
                        if (direction == 3) {
                            frame = 3;
                            mirrored = true;
                        } else {
                            mirrored = false;
                            // Facing 2 gives attack frame 2*2+1 = 5, next to move frame 4.
                            frame = 2 * direction + 1;
                        }
                        break;
                }
                break;
            }
            case 4://die
                if (this.type == 39 || this.type == 38 || this.type == 41) {
                    frame = 2;
                } else {
                    frame = 1;
                }
                //animation data record
                animData = GameUtil.records[50];
                // The frame is set against the newly loaded animData, and set again after
                // setStateIndex below.
                setFrame(frame);
                break;
        }
        setStateIndex(newState);
        // State 31 shows no frame; it frees this unit's cell slot on the tile map, and that slot
        // is slot.
        if (newState != 31) {
            setFrame(frame);
        } else {
            TileMap.clearCellField(cellX, cellY, slot);
        }

    }

    /**
     * First the type-specific logic runs, then the shared handling of knockback, death and path
     * movement, so a state set by the type logic is handled in the same tick.
     */
    public void update() {
        switch (type) {
            case 38://Knight
                updateKnight();
                break;
            case 39://Archer
                updateArcher();
                break;
            case 40://Spearman
                updateSpearman();
                break;
            case 41://Rider
                updateRider();
                break;
            case 42://Siege
                updateSiege();
                break;
            case 43://Mage
                updateMage();
                break;
        }
        switch (stateIndex) {
            case 2://KNOCKED BACK
                // knockbackDirection holds the knockback direction set by applyDamage, not the facing.
                setVelocityByDirection(knockbackDirection);
                // canMoveAhead keeps the velocity set above because stateIndex is 2.
                if (canMoveAhead()) {
                    //move object
                    TileMap.clearObjectCell(this);
                    // The new position is clamped to 0..pixelWidth and 0..pixelHeight, so
                    // knockback never pushes a unit off the map.
                    TileMap.setObjectPosition(this, Math.max(0, Math.min(TileMap.pixelWidth, posX + dx)), Math.max(0, Math.min(TileMap.pixelHeight, posY + dy)));
                    TileMap.restoreObjectCell(this);
                }
                // Knockback lasts at least 5 ticks and also until the animation ends.
                if (hasWaited(5)) {
                    if (animEnded) {
                        // Knockback is entered with resume false, so ticks counted before the hit
                        // also count toward these 5; leaving knockback resets them.
                        setState(0, true);
                    }
                }
                break;
            case 4://DEAD
                if (animEnded) {
                    // setState(31) clears this unit's cell slot; from then on engage is skipped.
                    setState(31);
                }
                break;
            case 21://MOVING ALONG PATH
                // A new path step is taken only after the current destination cell is reached
                // exactly; at the end of the path the unit stops and the denied sound plays.
                if (this.posX == nextX && this.posY == nextY) {
                    if (advancePath()) {
                        //start moving into target cell
                        TileMap.moveObject(this, this.nextX, this.nextY, this.speed << 8);
                    } else {
                        moving = false;
                        setState(0,true);
                        ScriptRunner.tryResume();
                    }
                } else {
                    TileMap.moveObject(this, this.nextX, this.nextY, this.speed << 8);
                }
                //the step is given in 1/256 pixels
                this.dy >>= 8;
                // Both shifts are arithmetic, so a negative step rounds down: -300 becomes -2, not
                // -1.
                this.dx >>= 8;
                // In state 21 canMoveAhead applies only the home-area test; if it fails the unit
                // turns, and chooseNewDirection cancels the path.
                moveOrTurn();
                if (type == 39) {
                    // Distance is Manhattan: 12 across plus 7 down is 19, close enough for an
                    // Archer to attack; Siege below needs under 24 and the same layer.
                    if (Math.abs(this.posX - GameCanvas.currentLevel.posX) + Math.abs(this.posY - GameCanvas.currentLevel.posY) < 20) {
                        setState(3, true);
                    }
                }
                if (type == 42) {
                    if (Math.abs(this.posX - GameCanvas.currentLevel.posX) + Math.abs(this.posY - GameCanvas.currentLevel.posY) < 24) {
                        if (GameCanvas.currentLevel.layer == this.layer) {
                            setState(3, true);
                        }
                    }
                }
                // Path movement is abandoned as soon as the level leaves walkPhase 0... note this
                // check reads walkPhase 0 as the reason to stop.
                if (GameCanvas.currentLevel.walkPhase == 0) {
                    setState(0, true);
                }
                break;
        }
        // Dead units and the removed state 31 never engage.
        if (stateIndex != 4 && stateIndex != 31) {
            engage();
        }
        checkEnded();
        if (follower != null) {
            // follower is dropped once its animation ends, so checkEnded runs only on a live
            // effect.
            if (follower.animEnded) {
                follower = null;
            }
        }
        if (follower != null) {
            follower.checkEnded();
        }
    }

    /**
     * Any exception while placing the hit boxes is swallowed, so a failed camera lookup costs one
     * frame of boxes only.
     */
    public void render() {
        try {
            // Boxes are placed in screen space: world position minus the camera's top-left.
            applyBoxes(this.posX - GameUtil.canvas.cameraRect.x, this.posY - GameUtil.canvas.cameraRect.y);
            if (follower != null) {
                follower.applyBoxes(follower.posX - GameUtil.canvas.cameraRect.x, follower.posY - GameUtil.canvas.cameraRect.y);
            }
        } catch (Exception e) {
        }
    }

    private void updateKnight() {
        switch (stateIndex) {
            case 0://GET DIRECTION
                //if anim cycle ended
                if (animEnded) {
                    // Knight and Archer pick from eight directions and the others from four;
                    // chooseNewDirection always leaves direction in 0..3.
                    direction = GameUtil.randomBelow(8);
                    //begin movement
                    setState(1);
                }
                break;
            case 1://MOVE
                moveOrTurn();
                //change direction after 11 ticks
                if (hasWaited(11)) {
                    setState(0, true);
                }
                //look for the level when it is within 80 pixels and inside the home area
                if (stateTicks >= 3) {
                    // Seeking starts from the third tick of the move, and only the Knight also
                    // needs walkPhase != 0 before starting a path.
                    if (Math.abs(this.posX - GameCanvas.currentLevel.posX) + Math.abs(this.posY - GameCanvas.currentLevel.posY) < 80) {
                        if (isAheadInArea(GameCanvas.currentLevel, homeLeft, homeTop, homeCols, homeRows)) {
                            if (GameCanvas.currentLevel.walkPhase != 0) {
                                startPath(GameCanvas.currentLevel.cellX, GameCanvas.currentLevel.cellY);
                            }
                        }
                    }
                }
                break;
        }
    }

    private void updateArcher() {
        int x;
        int y;
        switch (stateIndex) {
            case 0://GET DIRECTION
                if (hasWaited(10)) {
                    direction = GameUtil.randomBelow(8);
                    setState(1,true);
                }
                break;
            case 1://MOVE
                moveOrTurn();
                x = this.posX;
                y = this.posY;
                //if target is within 80 pixels
                if (Math.abs(x - GameCanvas.currentLevel.posX) + Math.abs(y - GameCanvas.currentLevel.posY) < 80) {
                    if (isAheadInArea(GameCanvas.currentLevel, homeLeft, homeTop, homeCols, homeRows)) {
                        startPath(GameCanvas.currentLevel.cellX, GameCanvas.currentLevel.cellY);
                        // The break leaves the switch, so the 15-tick check below cannot overwrite
                        // the state startPath set.
                        break;
                    }
                }
                //if unit isn't close
                if (hasWaited(15)) {
                    //stand still, reset state ticks
                    setState(0,true);
                }
                break;
            case 3://ATTACK
                if (hasWaited(3)) {
                    if (animEnded) {
                        setState(0,true);
                    }
                }
                break;
        }
    }

    private void updateSpearman() {
        int x;
        int y;
        switch (stateIndex) {
            case 0://GET DIRECTION
                // If TileMap.unused is 0 and the unit is not stunned, it acts at once; otherwise
                // it waits 10 ticks.
                if (TileMap.unused == 0 && !stunned || (TileMap.unused != 0 || stunned) && hasWaited(10)) {
                    if (this.homeCols != 0 || this.homeRows != 0) {
                        // A Spearman with no home area keeps its facing.
                        direction = GameUtil.randomBelow(4);
                    }
                    setState(1,true);
                }
                break;
            case 1://MOVE
                //only a unit with a home area moves
                if (homeCols != 0 || homeRows != 0) {
                    moveOrTurn();
                }
                // The non-stunned case decides after 8 ticks, the other after 15.
                if (TileMap.unused == 0 && !stunned && hasWaited(8) || (TileMap.unused != 0 || stunned) && hasWaited(15)) {
                    x = this.posX;
                    y = this.posY;
                    //attack when the level is close in the same row or column
                    if (Math.abs(x - GameCanvas.currentLevel.posX) < 80 && Math.abs(y - GameCanvas.currentLevel.posY) <= 16
                            || Math.abs(y - GameCanvas.currentLevel.posY) < 80 && Math.abs(x - GameCanvas.currentLevel.posX) <= 16) {
                        setState(3,true);
                    } else {
                        setState(0,true);
                    }
                }
                break;
            case 3://ATTACK
                if (TileMap.unused == 0 && !stunned || (TileMap.unused != 0 || stunned) && hasWaited(8)) {
                    if (attackPhase == 0) {
                        // The first quick throw sets stunned, so every later attack by this unit
                        // takes the slower 8-tick wait.
                        if (TileMap.unused == 0 && !stunned) {
                            stunned = true;
                        }
                        setFrame(animId + 2);
                        attackPhase = 1;
                    }
                }
                // Phase 1 ends only when the throw animation ends; the spear is spawned then, not
                // when the throw starts.
                if (attackPhase == 1) {
                    if (animEnded) {
                        //throw toward the level
                        switch (direction) {
                            // The spear starts 11 pixels above for facing 0, 9 left for 1, 11
                            // below for 2 and 9 right for 3, and aims at where the level stands on
                            // this tick.
                            case 0:
                                x = this.posX;
                                y = this.posY - 11;
                                Effect.spawn(40, 16, x, y, GameCanvas.currentLevel.posX, GameCanvas.currentLevel.posY, 6, 20, false, this.layer);
                                break;
                            case 1:
                                x = this.posX - 9;
                                y = this.posY;
                                Effect.spawn(40, 16, x, y, GameCanvas.currentLevel.posX, GameCanvas.currentLevel.posY, 6, 20, false, this.layer);
                                break;
                            case 2:
                                x = this.posX;
                                y = this.posY + 11;
                                Effect.spawn(40, 16, x, y, GameCanvas.currentLevel.posX, GameCanvas.currentLevel.posY, 6, 20, false, this.layer);
                                break;
                            case 3:
                                x = this.posX + 9;
                                y = this.posY;
                                Effect.spawn(40, 16, x, y, GameCanvas.currentLevel.posX, GameCanvas.currentLevel.posY, 6, 20, false, this.layer);
                                break;
                        }
                        setState(0,true);
                        // attackPhase is cleared after leaving state 3, so the next attack starts
                        // again at phase 0.
                        attackPhase = 0;
                    }
                }
                break;
        }
    }

    private void updateRider() {
        int x;
        int y;
        switch (stateIndex) {
            case 0://GET DIRECTION
                if (hasWaited(5)) {
                    direction = GameUtil.randomBelow(4);
                    setState(1,true);
                }
                break;
            case 1://MOVE
                this.moveOrTurn();
                if (hasWaited(15)) {
                    x = this.posX;
                    y = this.posY;
                    if (Math.abs(x - GameCanvas.currentLevel.posX) + Math.abs(y - GameCanvas.currentLevel.posY) < 96) {
                        if (isAheadInArea(GameCanvas.currentLevel, homeLeft, homeTop, homeCols, homeRows)) {
                            startPath(GameCanvas.currentLevel.cellX, GameCanvas.currentLevel.cellY);
                            // As in updateArcher, the break keeps the state set by startPath.
                            break;
                        }
                    }
                    setState(0,true);
                }
                break;
        }
    }

    private void updateSiege() {
        int x;
        int y;
        switch (stateIndex) {
            case 0://GET DIRECTION
                if (hasWaited(10)) {
                    direction = GameUtil.randomBelow(4);
                    setState(1,true);
                }
                break;
            case 1://MOVE
                this.moveOrTurn();
                if (hasWaited(15)) {
                    x = this.posX;
                    y = this.posY;
                    if (Math.abs(x - GameCanvas.currentLevel.posX) + Math.abs(y - GameCanvas.currentLevel.posY) < 80) {
                        if (isAheadInArea(GameCanvas.currentLevel, homeLeft, homeTop, homeCols, homeRows)) {
                            startPath(GameCanvas.currentLevel.cellX, GameCanvas.currentLevel.cellY);
                            // As in updateArcher, the break keeps the state set by startPath.
                            break;
                        }
                    }
                    setState(0,true);
                }
                break;
            case 3://ATTACK
                if (animEnded) {
                    setState(0,true);
                }
                break;
        }
    }

    private void updateMage() {
        int x;
        int y;
        //if the area of the sprite onscreen is not free of blocking objects
        if (GameUtil.canvas.stage.hasBlockerInArea(this.boxX0, this.boxY0, this.boxW0, this.boxH0)) {
            //set invisible
            setVisible(0);
        } else {
            //set visible
            setVisible(1);
        }
        switch (stateIndex) {
            case 0://GET DIRECTION
                // Unlike the other types, a Mage picks a new direction on the very tick it enters
                // state 0, with no wait.
                direction = GameUtil.randomBelow(4);
                setState(1,true);
                break;
            case 1://MOVE
                this.moveOrTurn();
                if (hasWaited(15)) {
                    x = this.posX;
                    y = this.posY;
                    //target is in the same row or column, within 64 pixels, and the unit is visible
                    if ((Math.abs(x - GameCanvas.currentLevel.posX) <= 16 || Math.abs(y - GameCanvas.currentLevel.posY) <= 16)
                            && Math.abs(x - GameCanvas.currentLevel.posX) + Math.abs(y - GameCanvas.currentLevel.posY) < 64 && visible) {
                        // Level stateIndex 15 stops a Mage attack; targetX and targetY are fixed
                        // when the attack starts.
                        if (GameCanvas.currentLevel.stateIndex != 15) {
                            targetX = GameCanvas.currentLevel.posX;
                            targetY = GameCanvas.currentLevel.posY;
                            setState(3,true);
                            // The break skips the setState(0) below, keeping the attack state and
                            // the stored target.
                            break;
                        }
                    }
                    setState(0,true);
                }
                break;
            case 3://ATTACK
                //dash toward the stored target during the first ticks
                if (!hasWaited(12)) {
                    // stateTicks is reset on entering state 3, so the dash runs on ticks 1..11; at
                    // speed 3 that is up to 33 pixels per axis. moveTo writes posX and posY
                    // directly, bypassing TileMap and canStandAt.
                    if (isAheadInArea(this, homeLeft, homeTop, homeCols, homeRows)) {
                        moveTo(targetX, targetY, speed);
                    }
                }
                if (animEnded) {
                    setState(0,true);
                }
                break;
        }
    }

    /**
     * Each call adds a tick, so calling it more than once per tick advances the count faster; the
     * count is reset only when setState is called with resume true.
     */
    boolean hasWaited(int ticks) {
        //increment stateTicks
        stateTicks++;
        //if stateTicks >= threshold
        if (stateTicks >= ticks) {
            return true;
        }
        return false;
    }

    /**
     * resume false, as used for knockback, keeps stateTicks, so the timing goes on.
     */
    void setState(int stateIndex, boolean resume) {
        //if state flag is set
        if (resume) {
            //reset stateTicks
            stateTicks = 0;
        }
        this.setState(stateIndex);
    }

    /**
     * The unit moves only when the next spot is inside its home area and passable; otherwise it
     * turns. Mages skip clearing and restoring the map cell.
     */
    void moveOrTurn() {
        if (canMoveAhead()) {
            //erase object before moving
            if(this.type != 43){
                TileMap.clearObjectCell(this);
            }
            // Types 44..49 except 47 are only re-clamped, not moved.
            if (this.type >= 44 && this.type <= 49 && this.type != 47) {
                TileMap.setObjectPosition(this, Math.max(0, Math.min(TileMap.pixelWidth, this.posX)), Math.max(0, Math.min(TileMap.pixelHeight, this.posY)));
            } else {
                //move object
                TileMap.setObjectPosition(this, Math.max(0, Math.min(TileMap.pixelWidth, this.posX + this.dx)), Math.max(0, Math.min(TileMap.pixelHeight, this.posY + this.dy)));
            }
            //restore object
            if(this.type != 43){
                TileMap.restoreObjectCell(this);
            }
        } else {
            //change direction
            chooseNewDirection();
        }
    }

    boolean canMoveAhead() {
        //while moving along a path only the home area is checked
        if (stateIndex == 21) {
            if (isAheadInArea(this, homeLeft, homeTop, homeCols, homeRows)) {
                return true;
            }
        } else {
            // During knockback the velocity set from knockbackDirection is kept.
            if (stateIndex != 2) {
                //adjust for current direction
                setVelocityByDirection(direction);
            }
        }
        // In state 21 this repeats the area test from above with the same inputs, so on a path the
        // result is the area test alone.
        if (canStandAt(this.dx, this.dy, direction)) {
            if (isAheadInArea(this, homeLeft, homeTop, homeCols, homeRows)) {
                return true;
            }
        }
        return false;
    }

    //turns to the next direction whose neighbouring cell is passable
    private void chooseNewDirection() {
        // Neighbours are taken around the cell under posX, posY, in the order up, left, down,
        // right, which matches direction 0..3.
        int[] subtypes = new int[4];
        //top cell
        subtypes[0] = TileMap.getCellField(this.posX / TileMap.TILE_WIDTH, (this.posY / TileMap.TILE_HEIGHT) - 1, TileMap.FIELD_SUBTYPE);
        //left cell
        subtypes[1] = TileMap.getCellField((this.posX / TileMap.TILE_WIDTH) - 1, (this.posY / TileMap.TILE_HEIGHT), TileMap.FIELD_SUBTYPE);
        //bottom cell
        subtypes[2] = TileMap.getCellField(this.posX / TileMap.TILE_WIDTH, (this.posY / TileMap.TILE_HEIGHT) + 1, TileMap.FIELD_SUBTYPE);
        //right cell
        subtypes[3] = TileMap.getCellField((this.posX / TileMap.TILE_WIDTH) + 1, (this.posY / TileMap.TILE_HEIGHT), TileMap.FIELD_SUBTYPE);
        // Directions are tried in order after the current one, at most four; if none is passable
        // the unit ends up facing its starting direction again. Cell values 0 and 2 count as
        // passable.
        for (int i = 0; i < 4; i++) {
            //move to next direction
            if (++this.direction > 3) {
                direction = 0;
            }
            //if new direction exists on a passable cell
            if (subtypes[direction] == 0 || subtypes[direction] == 2) {
                break;
            }

        }
        // Turning while on a path cancels the path.
        if (stateIndex == 21) {
            setState(0,true);
        } else {
            // Re-entering the same state refreshes the frame for the new facing without resetting
            // stateTicks.
            setState(stateIndex);
        }
    }

    /**
     * Tests the point one step ahead of parent, using this unit's offsets, against a rectangle of
     * rw by rh cells at rx, ry. With rw = 3 the right edge is rx + 32, so the rectangle is
     * inclusive on both ends. loadCellAt also loads the tile data of that cell for later reads.
     */
    boolean isAheadInArea(MapObject parent, int rx, int ry, int rw, int rh) {
        int offX = this.stepAlongX(parent.direction) ;
        int offY = stepAlongY(parent.direction) ;
        int x = parent.posX + offX + parent.dx;
        int y = parent.posY + offY + parent.dy;
        TileMap.loadCellAt(x / TileMap.TILE_WIDTH, y / TileMap.TILE_HEIGHT);
        //the area spans rw by rh cells starting at rx, ry
        return GameUtil.isPointInRect(x, y, rx, ry, (rw - 1) * TileMap.TILE_WIDTH, (rh - 1) * TileMap.TILE_HEIGHT);
    }

    void moveTo(int targetX, int targetY, int moveSpeed) {
        posX = stepToward(targetX, posX, moveSpeed);
        posY = stepToward(targetY, posY, moveSpeed);
    }

    /**
     * Steps from current toward target by |step| without overshooting; for example, current = 10,
     * target = 12, step = 3 gives 12.
     */
    int stepToward(int target, int current, int step) {
        if (current < target) {
            return Math.min(target, current + Math.abs(step));
        }
        return Math.max(target, current - Math.abs(step));
    }

    void engage() {
        //touching the level with a hit box while it is active on this layer, or touching it with the body box
        if ((isTouchingTargetArea() && GameCanvas.currentLevel.walkPhase == 1 && GameCanvas.currentLevel.layer == this.layer)
                || isTouchingTarget() && (GameCanvas.currentLevel.stateIndex != 15 || this.type == 43)) {
            //an invisible Mage doesn't push
            if (this.type != 43 || visible) {
                // takeHit is called on every tick the contact lasts, each time with contactDamage.
                GameCanvas.currentLevel.takeHit(getRelativeDirection(this, GameCanvas.currentLevel), 0, contactDamage);
            }
        }
        // If overlaps succeeds, hits on this unit register in walkPhase 1; an Archer is hit whatever
        // layer the level is on, and a Spearman shows the effect but takes no damage.
        if (GameCanvas.currentLevel.overlaps(this, 1)) {
            if (GameCanvas.currentLevel.walkPhase == 1 && (this.type != 43 || visible)) {
                if (this.type == 39 || GameCanvas.currentLevel.layer == this.layer) {
                    //show the hit effect
                    if (this.follower == null) {
                        // Only one effect exists at a time; a new one is made only after update
                        // drops the old one.
                        this.follower = new Actor(50, 0);
                        this.follower.setPos(this.boxX0, this.boxY0);
                    }
                    if (this.type != 40) {
                        // applyDamage runs on every tick the overlap lasts, including during
                        // knockback, each time taking Level.HIT_DAMAGE off timer.
                        applyDamage(this.getFacing(), Level.HIT_DAMAGE);
                    }
                }
            }
        }
    }

    /**
     * The three level boxes are each 12 wide, covering from 12 pixels above the level's position
     * to 8 below it. The result also needs the level to be in walkPhase 1 on this layer.
     */
    boolean isTouchingTarget() {
        //body box against three boxes around the level's position
        if (!GameUtil.rectsOverlap(this.posX - (this.boxW0 / 2), (this.posY - this.boxH0) + 8, this.boxW0, this.boxH0, GameCanvas.currentLevel.posX - 6, GameCanvas.currentLevel.posY - 8, 12, 8)) {

            // All three tests use the body box centred on posX with its bottom 8 pixels below
            // posY: a 16 by 24 box at 100, 100 covers x 92..108 and y 84..108.
            if (!GameUtil.rectsOverlap(this.posX - (this.boxW0 / 2), (this.posY - this.boxH0) + 8, this.boxW0, this.boxH0, GameCanvas.currentLevel.posX - 6, GameCanvas.currentLevel.posY - 12, 12, 12)) {

                if (!GameUtil.rectsOverlap(this.posX - (this.boxW0 / 2), (this.posY - this.boxH0) + 8, this.boxW0, this.boxH0, GameCanvas.currentLevel.posX - 6, GameCanvas.currentLevel.posY, 12, 8)) {
                    return false;
                }
            }
        }
        return GameCanvas.currentLevel.walkPhase == 1 && GameCanvas.currentLevel.layer == this.layer;
    }

    boolean isTouchingTargetArea() {
        if (this.collidable) {
            for (int i = 0; i < this.boxCount1; i++) {
                // boxX1, boxY1, boxW1 and boxH1 are fields, so after the loop they hold the last
                // box tested.
                short bx = this.boxes1[i * 4];
                boxY1 = this.boxes1[(i * 4) + 1] + this.posY;
                boxW1 = this.boxes1[(i * 4) + 2];
                boxH1 = this.boxes1[(i * 4) + 3];
                // When mirrored, a box's x offset is flipped around posX.
                this.boxX1 = this.mirrored ? this.posX - (bx + boxW1) : bx + this.posX;
                // With posX 100, offset 4 and width 10 the box starts at x 104 normally and at 86
                // when mirrored.
                if (!GameUtil.rectsOverlap(this.boxX1, boxY1, boxW1, boxH1, GameCanvas.currentLevel.posX - 6, GameCanvas.currentLevel.posY - 8, 12, 8)) {
                    if (!GameUtil.rectsOverlap(this.boxX1, this.boxY1, this.boxW1, this.boxH1, GameCanvas.currentLevel.posX - 6, GameCanvas.currentLevel.posY - 12, 12, 12)) {
                        if (GameUtil.rectsOverlap(this.boxX1, this.boxY1, this.boxW1, this.boxH1, GameCanvas.currentLevel.posX - 6, GameCanvas.currentLevel.posY, 12, 8)) {
                            return true;
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    void setDirectionAndFrame(int direction, int frame) {
        setDirection(direction);
        setFrame(frame);
    }

    void startPath(int targetCellX, int targetCellY) {
        pathIndex = 0;
        moving = false;
        // cellX and cellY are refreshed from the pixel position because advancePath compares the
        // next path cell against them.
        cellX = this.posX / TileMap.TILE_WIDTH;
        cellY = this.posY / TileMap.TILE_HEIGHT;

        // A path is a list of packed cells; a null path returns the unit to state 0.
        path = GameUtil.canvas.stage.findPath(this, cellX, cellY, targetCellX, targetCellY);
        if (path != null) {
            // For a path of two or more entries this call enters state 21 with the second cell.
            advancePath();
            moving = true;
        } else {
            //no path found
            setState(0,true);
        }
    }

    //returns false when the end of the path is reached
    boolean advancePath() {
        int direction;
        // The first entry is the start cell, so a path of one entry ends at once.
        if (pathIndex >= path.length - 1) {
            return false;
        }
        pathIndex++;
        //cell x in the high byte, cell y in the low byte
        int cellCoords = path[pathIndex];
        // For example, 0x0507 is cell 5, 7.
        int pathX = (cellCoords >> 8) & 0xff;
        int pathY = cellCoords & 0xff;
        // The local direction shadows the field; this method never assigns this.direction itself.
        if (pathY == cellY) {
            // Same row: 3 faces right and 1 faces left; the directions match the neighbour order
            // in chooseNewDirection.
            direction = pathX > cellX ? 3 : 1;
        } else if (pathY > cellY) {
            direction = 2;
        } else {
            direction = 0;
        }
        //start moving into target cell
        TileMap.setNextStep(this, this.posX, this.posY, direction);
        setState(21);
        if (type == 42) {
            // Siege shows its path frame 2 + 5 * direction; facing 3 gives frame 17.
            setFrame(2 + (direction * 5));
        }
        return true;
    }

    void applyDamage(int direction, int decayValue) {
        //already dying
        if (stateIndex == 4) {
            return;
        }
        //knock back away from the given direction
        if (this.type != 49) {
            // Directions 0,1 become 2,3 and 2,3 become 0,1, so the unit is pushed away from where
            // the hit came from. Type 49 keeps the given direction.
            if (direction % 4 < 2) {
                // Directions 4..7 fold the same way by their value mod 4: 5 gives 7 and 6 gives 4.
                knockbackDirection = direction + 2;
            } else {
                knockbackDirection = direction - 2;
            }
        } else {
            knockbackDirection = direction;
        }
        // timer acts as hit points and never goes below 0; reaching 0 kills the unit, and types 44
        // and up other than 49 raise an event instead.
        timer = Math.max(0, timer - decayValue);
        if (timer > 0) {
            // Repeated hits re-enter state 2 without resetting stateTicks, so a new hit does not
            // extend the 5-tick minimum.
            setState(2,false);
        } else {
            if (this.type >= 44 && this.type != 49) {
                GameUtil.canvas.triggerUnitEvent((GameUnit) this);
            } else {
                setState(4,true);
            }
        }
    }

    boolean canStandAt(int moveX, int moveY, int offsetDirection) {
        int offX = stepAlongX(offsetDirection) ;
        int offY = stepAlongY(offsetDirection) ;
        int x = offX + this.posX + moveX;
        int y = offY + this.posY + moveY;
        // loadCellAt must come first: cellParams, cellSubtype and cellKind below are read from the
        // cell it loads.
        TileMap.loadCellAt(x / TileMap.TILE_WIDTH, y / TileMap.TILE_HEIGHT);
        // A cell with a nonzero kind param must match this unit's cellKind.
        if (TileMap.cellParams[1] != 0 && TileMap.cellParams[1] != this.index) {
            return false;
        }
        // Mage, Knight and Archer skip the layer check; Mage needs subtype 2, Knight 0 or 2,
        // Archer 0.
        if (this.type == 43) {
            return TileMap.cellSubtype == 2;
        }
        if (this.type == 38) {
            return TileMap.cellSubtype == 2 || TileMap.cellSubtype == 0;
        }
        if (this.type == 39) {
            return TileMap.cellSubtype == 0;
        }
        // Other types need subtype 0 and a cell whose kind matches their layer.
        return TileMap.cellSubtype == 0 && this.layer == TileMap.cellKind;
    }

    /**
     * parent supplies the box; engage passes this unit as parent and the level as target, so the
     * result is where the level lies as seen from this unit.
     */
    int getRelativeDirection(Actor parent, Actor target) {
        // The target counts as above or below when its x lies within the parent's box, inclusive;
        // otherwise it is to the left (1) or to the right (3).
        if (target.posX >= parent.boxX0 && target.posX <= parent.boxX0 + parent.boxW0) {
            if (target.posY > parent.posY) {
                return 2;
            }
            return 0;
        } else if (target.posX < parent.posX) {
            return 1;
        } else {
            return 3;
        }
    }
}

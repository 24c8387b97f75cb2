/**
 * Moves an animated effect across the map using a 16.16 fixed-point position and velocity, either
 * aimed at a target point through setTarget or sent along a TileMap neighbour direction; the
 * static spawn helpers set its tile layer and append it to the canvas object list. Each update
 * adds the velocity, derives the pixel position, runs act unless the level is in state 2, and
 * moves to state 31 once the effect leaves a margin around the camera. act switches to state 4
 * (animation set 50) when the next tile blocks it or it hits a unit, an object of type 8, 11 or
 * 31, or the level object. State 4 becomes 31 once that animation ends.
 */
public class Effect extends MapObject {
    /**
     * When true, act tests the stage objects; when false, it tests only the current level object.
     */
    boolean attacking;
    int hitDamage;
    // position in 16.16 fixed point
    int fixedX;
    int fixedY;
    /**
     * Set true only by the ten-argument constructor; when set, a hit on the level object ends the
     * effect without calling takeHit.
     */
    boolean harmless;

    /**
     * Starts in stateIndex 1 and leaves fixedX, fixedY and the velocity at zero, so update does
     * not move it.
     */
    public Effect(int animIndex, int frame) {
        super(animIndex, frame);
        initState();
    }

    /**
     * Velocity stays zero and the fixed-point position starts at posX/posY, so the effect stays
     * put until setTarget is called.
     */
    public Effect(int animIndex, int frame, int posX, int posY) {
        super(animIndex, frame);
        this.posX = posX;
        this.posY = posY;
        this.fixedX = this.posX << 16;
        this.fixedY = this.posY << 16;
    }

    /**
     * posX and posY must be set before setTarget, which derives the fixed-point start from them.
     */
    public Effect(int animIndex, int frame, int posX, int posY, int targetX, int targetY, int speed, int hitDamage, boolean attacking) {
        super(animIndex, frame);
        this.posX = posX;
        this.posY = posY;
        setTarget(targetX, targetY, speed, hitDamage, attacking);
    }

    public Effect(int animIndex, int frame, int posX, int posY, int targetX, int targetY, int speed, int hitDamage, boolean attacking, boolean harmless) {
        super(animIndex, frame);
        this.posX = posX;
        this.posY = posY;
        if (harmless) {
            this.harmless = true;
        }
        setTarget(targetX, targetY, speed, hitDamage, attacking);
    }

    /**
     * Moves along one of the TileMap neighbour directions at a whole number of pixels per tick; it
     * attacks only when animIndex is 0.
     */
    public Effect(int animIndex, int frame, int posX, int posY, int dir, int speed, int hitDamage) {
        // dir indexes TileMap.neighborDx and neighborDy directly, so it must lie within those
        // arrays.
        super(animIndex, frame);
        this.posX = posX;
        this.posY = posY;
        this.fixedX = this.posX << 16;
        this.fixedY = this.posY << 16;
        this.hitDamage = hitDamage;
        // The neighbour x offset goes into dx and the y offset into dy; update adds them to fixedX
        // and fixedY.
        this.dx = ((TileMap.neighborDx[dir] * speed) << 16);
        this.dy = ((TileMap.neighborDy[dir] * speed) << 16);
        this.attacking = (animIndex == 0);
        // Kept so that a hit on a type 8 object can pass it to TileMap.applyTileMove.
        this.direction = dir;
    }

    /**
     * Velocity is zeroed first, so a target equal to the current position leaves the effect
     * standing still.
     */
    void setTarget(int targetX, int targetY, int newSpeed, int hitDamage, boolean attacking) {
        this.speed = newSpeed;
        this.dy = 0;
        this.dx = 0;
        this.fixedX = this.posX << 16;
        this.fixedY = this.posY << 16;
        int diffX;
        int diffY;
        int distance;
        // velocity toward the target, scaled to the speed in fixed point
        if ((distance = GameUtil.approximateMagnitude(diffX = targetX - this.posX, diffY = targetY - this.posY)) != 0) {
            // Example: diffX 30, diffY 40, speed 2, magnitude 50 gives dx = 30*65536*2/50 = 78643,
            // about 1.2 pixels per tick. The int product can overflow once the difference times
            // the speed reaches 32768.
            dx = (diffX << 16) * this.speed / distance;
            dy = (diffY << 16) * this.speed / distance;
        }
        // Target-aimed effects take attacking from the caller, while direction effects derive it
        // from animIndex.
        this.hitDamage = hitDamage;
        this.attacking = attacking;
    }

    void initState() {
        stateIndex = 1;
    }

    /**
     * State 4 only waits for its animation to end; every other state moves the effect and checks
     * the map.
     */
    void update() {
        switch (stateIndex) {
            case 4: {
                if (animEnded) {
                    stateIndex = 31;
                    break;
                }
                break;
            }
            default: {
                this.fixedX += this.dx;
                this.fixedY += this.dy;
                // The right shift floors, so a fixed-point x of -1.5 pixels gives posX -2.
                this.posX = this.fixedX >> 16;
                this.posY = this.fixedY >> 16;
                // While the level is in state 2 the effect keeps moving but never collides.
                if (GameUtil.canvas.currentLevel.stateIndex != 2) {
                    act();
                }
                // Keeps effects inside a window starting 30 pixels left of and above the camera
                // and spanning 300 by 380 pixels; outside it the effect goes to state 31.
                if (this.stateIndex != 31 && !GameUtil.isPointInRect(this.posX, this.posY, GameUtil.canvas.cameraRect.x - 30, GameUtil.canvas.cameraRect.y - 30, 240 + 60, 320 + 60)) {
                    this.stateIndex = 31;
                    break;
                }
                break;
            }
        }
        // Runs after the state switch, so case 4 has already seen animEnded before a looping
        // animation is restarted and the flag cleared.
        checkEnded();
    }

    /**
     * Passes camera-relative coordinates, and applyBoxes also advances the animation, so an
     * effect's animation only progresses when it is rendered.
     */
    void render() {
        try {
            applyBoxes(this.posX - GameUtil.canvas.cameraRect.x, this.posY - GameUtil.canvas.cameraRect.y);
        } catch (Exception ex) {}
    }

    /**
     * State 4 swaps to animation set 50; every state except 31 then restarts from the first frame.
     */
    void setState(int newState) {
        switch (newState) {
            case 4:
                setAnim(50, 0);
                break;
        }
        setStateIndex(newState);
        if (newState != 31) {
            setFrame(0);
        }
    }

    boolean canMoveTo(int deltaX, int deltaY) {
        // The velocity is converted to pixels, so the test covers the tile the effect will be on
        // after the next move. The division truncates toward zero, so positions from -1 to
        // -(width-1) also map to cell 0.
        TileMap.loadCellAt((this.posX + (deltaX >> 16)) / TileMap.TILE_WIDTH, (this.posY + (deltaY >> 16)) / TileMap.TILE_HEIGHT);
        // The tile layer settles the test: a lower layer than the cell kind blocks, an equal layer
        // blocks subtypes 1 and 6 for types other than 0 and 20, and a higher layer always passes.
        if (this.layer == TileMap.cellKind) {
            if (this.type != 0 && this.type != 20 && (TileMap.cellSubtype == 1 || TileMap.cellSubtype == 6)) {
                return false;
            }
        } else if (this.layer < TileMap.cellKind) {
            return false;
        }
        return true;
    }

    void act() {
        if (!canMoveTo(this.dx, this.dy)) {
            setState(4);
            return;
        }
        if (this.attacking) {
            // The scan returns on the first object that stops the effect, so at most one object is
            // hit each tick.
            for (int index = 0; index < GameUtil.canvas.stage.objects.length; index++) {
                if (GameUtil.canvas.stage.objects[index].stateIndex != 31 && GameUtil.canvas.stage.objects[index].visible) {
                    // Types 38 to 49, except 43, are treated as units; every other type falls
                    // through to the switch below.
                    if (GameUtil.canvas.stage.objects[index].type >= 38 && GameUtil.canvas.stage.objects[index].type <= 49 && GameUtil.canvas.stage.objects[index].type != 43) {
                        // A type 44-48 unit's summoned knight is tested before the unit itself, so
                        // anything linked to it absorbs the hit first.
                        if (GameUtil.canvas.stage.objects[index].type >= 44 && GameUtil.canvas.stage.objects[index].type <= 48 && ((GameUnit)GameUtil.canvas.stage.objects[index]).summonedKnight != null && collides(false, ((GameUnit)GameUtil.canvas.stage.objects[index]).summonedKnight)) {
                            // A type 48 summoned knight still stops the effect but takes no
                            // damage.
                            if (((GameUnit)GameUtil.canvas.stage.objects[index]).summonedKnight.type != 48) {
                                ((GameUnit)GameUtil.canvas.stage.objects[index]).summonedKnight.applyDamage(getFacing(), Level.BOLT_DAMAGE);
                            }
                            setState(4);
                            return;
                        } else if (GameUtil.canvas.stage.objects[index].stateIndex < 4 && collides(false, GameUtil.canvas.stage.objects[index])) {
                            // Hits on units count only in level walkPhase 1; in other phases the
                            // effect passes through them.
                            if (GameUtil.canvas.currentLevel.walkPhase == 1) {
                                // Types 44, 45 and 48 are marked as retaliating, and type 44 is
                                // also forced into state 2.
                                switch (GameUtil.canvas.stage.objects[index].type) {
                                    case 44:
                                        if (!((GameUnit)GameUtil.canvas.stage.objects[index]).retaliating) {
                                            ((GameUnit)GameUtil.canvas.stage.objects[index]).retaliating = true;
                                        }
                                        GameUtil.canvas.stage.objects[index].setState(2);
                                        break;
                                    case 45: {
                                        if (!((GameUnit)GameUtil.canvas.stage.objects[index]).retaliating) {
                                            ((GameUnit)GameUtil.canvas.stage.objects[index]).retaliating = true;
                                        }
                                        break;
                                    }
                                    case 48: {
                                        if (!((GameUnit)GameUtil.canvas.stage.objects[index]).retaliating) {
                                            ((GameUnit)GameUtil.canvas.stage.objects[index]).retaliating = true;
                                            break;
                                        }
                                        break;
                                    }
                                }
                                // An effect of type 0 does not damage units of types 44 to 48,
                                // while every other effect damages any unit it reaches. A type 49
                                // unit keeps its current state as returnState and is damaged along
                                // its own direction.
                                if (this.type != 0 || GameUtil.canvas.stage.objects[index].type < 44 || GameUtil.canvas.stage.objects[index].type > 48) {
                                    if (GameUtil.canvas.stage.objects[index].type == 49) {
                                        ((GameUnit)GameUtil.canvas.stage.objects[index]).returnState = GameUtil.canvas.stage.objects[index].stateIndex;
                                        ((GameUnit)GameUtil.canvas.stage.objects[index]).applyDamage(GameUtil.canvas.stage.objects[index].direction, Level.BOLT_DAMAGE);
                                    } else {
                                        ((Enemy)GameUtil.canvas.stage.objects[index]).applyDamage(getFacing(), Level.BOLT_DAMAGE);
                                    }
                                }
                                setState(4);
                                return;
                            }
                        }
                    } else {
                        // Objects of types 8, 11 and 31 use a 16 by 16 point test around their
                        // position; only objects in state 0 react, but any hit stops the effect.
                        switch (GameUtil.canvas.stage.objects[index].type) {
                            case 8: {
                                if (GameUtil.isPointInCentered(this.posX, this.posY, GameUtil.canvas.stage.objects[index].posX, GameUtil.canvas.stage.objects[index].posY, 16, 16)) {
                                    if (GameUtil.canvas.stage.objects[index].stateIndex == 0) {
                                        TileMap.applyTileMove((Unit)GameUtil.canvas.stage.objects[index], this.direction);
                                    }
                                    setState(4);
                                    return;
                                }
                                break;
                            }
                            case 11: {
                                if (GameUtil.isPointInCentered(this.posX, this.posY, GameUtil.canvas.stage.objects[index].posX, GameUtil.canvas.stage.objects[index].posY, 16, 16)) {
                                    if (GameUtil.canvas.stage.objects[index].stateIndex == 0) {
                                        GameUtil.canvas.stage.activateTrigger(GameUtil.canvas.stage.objects[index]);
                                    }
                                    setState(4);
                                    return;
                                }
                                break;
                            }
                            case 31: {
                                if (GameUtil.isPointInCentered(this.posX, this.posY, GameUtil.canvas.stage.objects[index].posX, GameUtil.canvas.stage.objects[index].posY, 16, 16)) {
                                    if (GameUtil.canvas.stage.objects[index].stateIndex == 0) {
                                        GameUtil.canvas.stage.objects[index].setState(31);
                                    }
                                    setState(4);
                                    return;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        } else if (GameUtil.canvas.currentLevel.stateIndex != 15) {
            if (collides(true, GameUtil.canvas.currentLevel)) {
                // && binds tighter than ||: type 46 always matches, type 45 only on animations 8
                // and 9.
                if (this.type == 46 || this.type == 45 && (this.animId == 8 || this.animId == 9)) {
                    setState(4);
                    GameUtil.canvas.currentLevel.takeHit(getFacing(), 0, this.hitDamage);
                    return;
                }
                // A turned effect reverses its velocity, starts attacking and becomes type 0, so
                // it can then hit units and pass type-0 tile checks; for example, dx 78643 becomes
                // -78643.
                if (shouldTurn()) {
                    this.attacking = true;
                    this.dx *= -1;
                    this.dy *= -1;
                    this.type = 0;
                } else if (this.type == 20) {
                    GameUtil.canvas.currentLevel.takeHit(2, 0, this.hitDamage);
                } else {
                    // A harmless effect ends without calling takeHit.
                    if (!this.harmless) {
                        GameUtil.canvas.currentLevel.takeHit(getFacing(), 0, this.hitDamage);
                    }
                    setState(4);
                }

            }
        }
    }

    /**
     * With againstLevel, the level object is tested as three small boxes around its position, and
     * a hit counts only in level walkPhase 1; otherwise the first box sets are compared with overlaps
     * mode 0.
     */
    boolean collides(boolean againstLevel, Actor target) {
        // The effect's box is centred horizontally on posX with its bottom at posY + 8. Example:
        // width 10, height 12 at (50, 40) gives x 45, y 36. It is tested against three
        // 12-pixel-wide rectangles: 8 tall ending at the level's posY, 12 tall ending there, and 8
        // tall starting there.
        if (againstLevel) {
            for (int i = 0; i < this.boxCount0; i++) {
                short bx = this.boxes0[i * 4];
                this.boxY0 = this.posY + this.boxes0[i * 4 + 1];
                this.boxW0 = this.boxes0[i * 4 + 2];
                this.boxH0 = this.boxes0[i * 4 + 3];
                boxX0 = this.mirrored ? (this.posX - (bx + this.boxW0)) : (this.posX + bx);
                if (!GameUtil.rectsOverlap(this.posX - this.boxW0 / 2, this.posY - this.boxH0 + 8, this.boxW0, this.boxH0, GameUtil.canvas.currentLevel.posX - 6, GameUtil.canvas.currentLevel.posY - 8, 12, 8)) {
                    if (!GameUtil.rectsOverlap(this.posX - this.boxW0 / 2, this.posY - this.boxH0 + 8, this.boxW0, this.boxH0, GameUtil.canvas.currentLevel.posX - 6, GameUtil.canvas.currentLevel.posY - 12, 12, 12)) {
                        if (!GameUtil.rectsOverlap(this.posX - this.boxW0 / 2, this.posY - this.boxH0 + 8, this.boxW0, this.boxH0, GameUtil.canvas.currentLevel.posX - 6, GameUtil.canvas.currentLevel.posY, 12, 8)) {
                            continue;
                        }
                    }
                }
                if (GameUtil.canvas.currentLevel.walkPhase == 1) {
                    return true;
                }
            }
        } else if (overlaps(target, 0)) {
            return true;
        }
        return false;
    }

    /**
     * Turning happens only while the level is in state 6, and only for a velocity mostly along the
     * axis that the level's direction value selects: 0 for downward dy, 1 for positive dx, 2 for
     * upward dy and 3 for negative dx. Cases 1 and 3 move posX 12 pixels from the level object
     * even when they return false, but update recomputes posX from fixedX on the next tick.
     */
    boolean shouldTurn() {
        if (this.type == 20) {
            return false;
        }
        if (GameUtil.canvas.currentLevel.stateIndex == 6) {
            switch (GameUtil.canvas.currentLevel.direction) {
                case 0: {
                    if (Math.abs(this.dx) < Math.abs(this.dy) && this.dy > 0) {
                        return true;
                    }
                    break;
                }
                case 1: {
                    this.posX = GameUtil.canvas.currentLevel.posX - 12;
                    if (Math.abs(this.dx) > Math.abs(this.dy) && this.dx > 0) {
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (Math.abs(this.dx) < Math.abs(this.dy) && this.dy < 0) {
                        return true;
                    }
                    break;
                }
                case 3: {
                    this.posX = GameUtil.canvas.currentLevel.posX + 12;
                    if (Math.abs(this.dx) > Math.abs(this.dy) && this.dx < 0) {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    /**
     * The layer is set before the effect is appended, so its first canMoveTo already uses it.
     */
    static void spawn(int animIndex, int frame, int posX, int posY, int targetX, int targetY, int speed, int hitDamage, boolean attacking, int tileLayer) {
        MapObject effect = new Effect(animIndex, frame, posX, posY, targetX, targetY, speed, hitDamage, attacking);
        effect.layer = tileLayer;
        GameUtil.canvas.objects.addElement(effect);
    }

    /**
     * Same as spawn, but passes the harmless flag through to the constructor.
     */
    static void spawnFlagged(int animIndex, int frame, int posX, int posY, int targetX, int targetY, int speed, int hitDamage, boolean attacking, boolean harmless, int tileLayer) {
        MapObject effect = new Effect(animIndex, frame, posX, posY, targetX, targetY, speed, hitDamage, attacking, harmless);
        effect.layer = tileLayer;
        GameUtil.canvas.objects.addElement(effect);
    }

    /**
     * Creates a direction-based effect that moves a whole number of pixels per tick along a
     * neighbour direction.
     */
    static void spawnBasic(int animIndex, int frame, int posX, int posY, int dir, int speed, int hitDamage, int tileLayer) {
        MapObject effect = new Effect(animIndex, frame, posX, posY, dir, speed, hitDamage);
        effect.layer = tileLayer;
        GameUtil.canvas.objects.addElement(effect);
    }
}

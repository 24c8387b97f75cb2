/**
 * Enemy unit whose behaviour is chosen by `type` (44 to 49). Each kind has its own think method
 * and frame table. `stateIndex`, `subState` and `actionPhase` together select the current step.
 */
public class GameUnit extends Enemy {

    /**
     * Action codes stored in `stateIndex`. Numeric states are also used directly: 4 and 0x1F in
     * `update` and `setState`, 0x0F as the start state, 0x11, 0x12 (18) and 17 in the per-kind
     * frame tables, and 0x14 in every think method. State 4 has the same value as `ACT_HURT`, and
     * 0x12 is the same number as the `case 18` branch in `thinkCatapult`.
     */
    final static int ACT_STAND = 0;
    final static int ACT_MOVE = 1;
    final static int ACT_ATTACK = 2;
    final static int ACT_DEFEND = 3;
    final static int ACT_HURT = 4;
    final static int ACT_DIE = 5;
    final static int ACT_CHARGE = 6;
    final static int ACT_RELOAD = 7;
    final static int ACT_CAST = 8;
    final static int ACT_HEAL = 9;
    final static int ACT_SPECIAL = 10;
    final static int ACT_GUARD = 11;
    final static int ACT_RETREAT = 12;
    /**
     * Facing codes 0 to 3 kept in `direction`. The frame formulas in `setState` multiply them, by
     * 4 for the catapult and by 6 for the wizard, so the order up, left, down, right must stay
     * fixed.
     */
    final static int FACING_UP = 0;
    final static int FACING_LEFT = 1;
    final static int FACING_DOWN = 2;
    final static int FACING_RIGHT = 3;
    final static int ANIM_STAND = 4;
    final static int ANIM_HURT = 5;
    /**
     * Sub-step inside `ACT_DEFEND`. It picks both the frame in `setState` and the branch in the
     * think methods, so it has to be assigned before `setState` runs. The six-argument overload
     * does this.
     */
    int subState;
    /**
     * Sub-step inside `ACT_MOVE`. Like `subState`, it is read by `setState` to choose the
     * catapult's and the wizard's move frames, so it must be set before the state change.
     */
    int actionPhase;
    /**
     * The soldier counts re-charges in defend sub-state 0 with it. The wizard uses it as a flag: 1
     * means a knockback was applied in state 0x14 and must be undone when its attack state ends.
     */
    int retryCount;
    /**
     * Read by each think method's flee check and by the soldier's and catapult's frame tables. In
     * this class it is set only when the catapult enters state 0x12, and cleared when a flee ends.
     */
    boolean retaliating;
    /**
     * Set by `update` while `retaliating` holds and the unit stands in the zone below its tower.
     * The soldier starts a flee only when both this and `retaliating` are true.
     */
    boolean counterStrike;
    /**
     * True from the start of a flee (state 0x14) until the kind's wait runs out: 40 ticks for the
     * soldier and archer, 100 for the cavalry, 80 for the catapult and 50 for the wizard.
     */
    boolean fleeing;
    boolean dirty;
    /**
     * For the soldier, the number of `pathOffsets` entries walked so far. The cavalry, archer and
     * wizard reuse it as a 0/1 flag that changes which branch a later sub-state takes.
     */
    int pathStep;
    /**
     * Captured once in `initState`. The soldier's path offsets, its walk home and the tower zone
     * in `update` are all measured from here.
     */
    int homeX;
    int homeY;
    /**
     * Soldier only; other kinds leave it null, so `moveAlongPath` must not run for them.
     */
    int pathOffsets[][]; // patrol path offsets from the home position
    /**
     * Pending effects owned by this unit. `update` calls `checkEnded` on them and `render` draws
     * them each tick. The think methods launch a follow-up effect when one finishes and then drop
     * it.
     */
    Effect[] children;
    /**
     * Found by the soldier's stand step. While it is set and collidable, `update` moves and hides
     * it according to this unit's position.
     */
    PathWalker targetTower;
    /**
     * The tower's starting y, so `update` can put it back when the unit leaves the zone.
     */
    int targetTowerY;
    int lastTarget[] = new int[2]; // player position captured as move target
    /**
     * Each flee start and end resets it to 0. The archer compares it with 200 when a flee ends to
     * choose a left throw over a fresh move cycle.
     */
    int rageTimer;
    int idleTicks; // ticks without a linked unit (archer summons one after 150)
    /**
     * The archer's summoned `Enemy`. This unit updates and draws it each tick, and `thinkArcher`
     * drops the reference once its state reaches 0x1F.
     */
    Enemy summonedKnight;
    /**
     * The wizard's twin. It is only animated and drawn through this unit, and it is dropped when
     * the wizard teleports or starts a flee.
     */
    GameUnit partner;
    /**
     * The king's state at the moment of contact with the player. `ACT_ATTACK` returns to it after
     * its animation and a 5-tick wait.
     */
    int returnState;
    /**
     * In the attack states it is set and tested in the same tick, so only `animEnded` decides. In
     * state 0x14 it stops further `applyDamage` calls. For the king it also turns off contact
     * damage in `update`.
     */
    boolean actionDone;
    int sightRange;
    /**
     * Saved just before the wizard's 2-pixel knockback and written back when its attack state ends
     * with `retryCount` at 1.
     */
    int preKnockbackX; // position before knockback
    int preKnockbackY;

    /**
     * Builds a unit, places it in its map cell and initialises its per-kind stats. The order
     * matters: `initState` copies `posX`/`posY` into `homeX`/`homeY`, so it must run after
     * `placeObjectInCell` has positioned the unit.
     */
    public static GameUnit createBoss(int type, int stateIndex, int direction, int slot,
        int x, int y) {
        // The kind goes in the first constructor argument, with 0 as the second.
        GameUnit g = new GameUnit(type, 0);
        g.direction = direction;
        // This first state only selects an initial frame. `initState` replaces it with 0x0F. For
        // kind 47 this call already reads `GameCanvas.currentLevel` to face the player, so a
        // current level must exist before `createBoss` is called.
        g.setState(stateIndex);
        g.slot = slot;
        // `g.cellX` and `g.cellY` are read on the next line, so the placement has to come first.
        TileMap.placeObjectInCell(g, x, y);

        // `layer` must be set before anything spawns effects, since every `Effect.spawn`
        // call in this class passes it.
        g.layer = TileMap.getCellField(g.cellX, g.cellY, 2);
        g.initState();
        return g;
    }

    /**
     * Passes straight to `Enemy`. Nothing is placed, `initState` is not called, and the per-kind
     * stats stay unset. The wizard builds its partner this way and only uses it for drawing.
     */
    public GameUnit(int state, int mapIndex) {
        super(state, mapIndex);
    }

    /**
     * Sets the per-kind stats, records the home position and enters state 0x0F. `startTimer` takes
     * the starting `timer`, so the wizard's 60% threshold is measured against this value (1200
     * gives 720).
     */
    public void initState() {
        // Any kind outside 44 to 49 skips the stat block and keeps the inherited `speed`, `timer`
        // and `contactDamage`, but still gets a home position and state 0x0F.
        switch (type) {
            case 44: // SOLDIER
                sightRange = 50;
                speed = 4;
                timer = 500;
                contactDamage = 25;
                // Twenty-one offsets: x climbs to 24 at index 10 and falls back to 0, while y
                // climbs steadily to 29. `moveAlongPath(1)` adds the x values going out, and
                // `moveAlongPath(-1)` subtracts them coming back. For example, index 10 places the
                // soldier at home + (24, 14) on the way out and at home + (-24, 14) on the way
                // back.
                pathOffsets = new int[][]{{0, 0}, {4, 1}, {8, 2},
                    {11, 3}, {14, 4}, {16, 5}, {18, 6}, {20, 8},
                    {22, 10}, {23, 12}, {24, 14}, {23, 16}, {22, 18},
                    {20, 20}, {18, 22}, {16, 24}, {14, 26},
                    {11, 26}, {8, 27}, {4, 28}, {0, 29}};
                break;
            case 45: // CAVALRY
                sightRange = 40;
                speed = 3;
                timer = 700;
                contactDamage = 20;
                break;
            case 46: // ARCHER
                sightRange = 40;
                // The archer never calls a movement helper, so its position changes only through
                // placement.
                speed = 0;
                timer = 850;
                contactDamage = 20;
                break;
            case 47: // CATAPULT
                sightRange = 30;
                speed = 2;
                timer = 1000;
                contactDamage = 25;
                break;
            case 48: // WIZARD
                sightRange = 40;
                speed = 4;
                timer = 1200;
                contactDamage = 20;
                break;
            case 49: // KING
                sightRange = 20;
                timer = 1200;
                contactDamage = 15;
                speed = 5;
                break;
            default:
                break;
        }
        // Taken from the current position, so it reflects wherever `placeObjectInCell` put the
        // unit.
        homeX = posX;
        homeY = posY;
        // Down is set before state 0x0F so the wizard's direction-based formulas start from a
        // known value. The catapult ignores it because its branch of `setState` recomputes the
        // direction from the player's position.
        direction = 2;
        // Kept as the reference for the wizard's health-ratio test; `timer` alone changes
        // afterwards.
        startTimer = timer;
        // The start frame per kind is 1 for cavalry, 0 for archer and catapult, and record 37
        // frame 0 for the king. The soldier and wizard have no 0x0F case and use frame 0. No think
        // method has a 0x0F branch.
        setState(0x0F);
    }

    /**
     * Chooses the frame for the new state from `type`, the state and, where the table needs them,
     * `subState`, `actionPhase`, `direction`, `retaliating` and `partner`. It then records the
     * state, handles the terminal states 0x1F and 4, and finally applies the frame. Callers that
     * change the sub-step go through the six-argument overload so the values are in place before
     * this lookup runs.
     */
    public void setState(int newStateIndex) {
        // Any state or sub-step without a matching case falls through with frame 0.
        int frame = 0;
        switch (type) {
            case 44:
                switch (newStateIndex) {
                    // `retaliating` switches the soldier to a second frame set. Each pair below
                    // uses the lower number when retaliating: 1/2, 6/7 and 4/5.
                    case ACT_MOVE:
                        if (retaliating) {
                            frame = 1;
                        } else {
                            frame = 2;
                        }
                        break;
                    case ACT_ATTACK:
                        frame = 0x8;
                        break;
                    case ACT_DEFEND:
                        // The `default` label comes first, but Java still matches cases 1 and 3 by
                        // value, and each arm breaks, so nothing falls through. Sub-states 0, 2
                        // and 4 share the default pair. For example, sub-state 3 without
                        // `retaliating` gives frame 5.
                        switch (subState) {
                            default:
                                if (retaliating) {
                                    frame = 1;
                                    break;
                                } else {
                                    frame = 2;
                                    break;
                                }
                            case 1:
                                if (retaliating) {
                                    frame = 6;
                                    break;
                                } else {
                                    frame = 7;
                                    break;
                                }
                            case 3:
                                if (retaliating) {
                                    frame = 4;
                                    break;
                                } else {
                                    frame = 5;
                                    break;
                                }
                        }
                        break;
                    case 0x14:
                        frame = 3;
                        break;
                    default:
                        frame = 0;
                        break;
                }
                break;
            case 45:
                // This table has no `default`, so states it does not list, and `ACT_DEFEND`
                // sub-states outside 0 to 4, keep frame 0.
                switch (newStateIndex) {
                    case ACT_STAND:
                        frame = 1;
                        break;
                    case ACT_MOVE:
                        frame = 2;
                        break;
                    case ACT_ATTACK:
                        frame = 6;
                        break;
                    case ACT_DEFEND:
                        // Sub-states 0 and 3 share frame 3. Sub-state 1 reuses the stand frame 1.
                        switch (subState) {
                            case 0:
                            case 3:
                                frame = 3;
                                break;
                            case 1:
                                frame = 1;
                                break;
                            case 2:
                                frame = 5;
                                break;
                            case 4:
                                frame = 13;
                                break;
                        }
                        break;
                    case 0x0F:
                        frame = 1;
                        break;
                    case 0x14:
                        frame = 7;
                        break;
                }
                break;
            case 46:
                switch (newStateIndex) {
                    case ACT_STAND:
                        frame = 2;
                        break;
                    case ACT_MOVE:
                        frame = 2;
                        break;
                    case ACT_ATTACK:
                        frame = 7;
                        break;
                    case ACT_DEFEND:
                        // Sub-states 1 and 5 share frame 6. Sub-state 3 uses frame 2, the same
                        // frame as standing and moving.
                        switch (subState) {
                            case 0:
                                frame = 4;
                                break;
                            case 1:
                            case 5:
                                frame = 6;
                                break;
                            case 2:
                                frame = 5;
                                break;
                            case 3:
                                frame = 2;
                                break;
                            case 4:
                                frame = 3;
                                break;
                        }
                        break;
                    case 0x0F:
                        frame = 0;
                        break;
                    case 0x11:
                        frame = 1;
                        break;
                    case 0x14:
                        frame = 8;
                        break;
                }
                break;
            case 47:
                // face the player, vertically when roughly aligned
                direction = posX < GameCanvas.currentLevel.posX ? FACING_RIGHT : FACING_LEFT;
                // For example, with the catapult at x 100 and the player at x 110, the 10-pixel
                // gap is within 16, so a player lower on screen (larger y) gives direction 2 and
                // one above gives 0.
                if (Math.abs(posX - GameCanvas.currentLevel.posX) <= 16) {
                    direction = (posY < GameCanvas.currentLevel.posY) ? 2 : 0;
                }
                // This runs before the state switch, so every catapult state change turns it
                // toward the player.
                setDirection(direction);
                switch (newStateIndex) {
                    case ACT_STAND:
                        frame = 12;
                        break;
                    case ACT_MOVE:
                        switch (actionPhase) {
                            case 1:
                            case 2:
                                if (direction == FACING_RIGHT) {
                                    frame = 7;
                                } else {
                                    // The frames come in blocks of four per direction: up gives
                                    // 3, left gives 7, down gives 11. Facing right reuses the left
                                    // frame 7.
                                    frame = 3 + (4 * direction);
                                }
                                break;
                            default:
                                if (direction == FACING_RIGHT) {
                                    frame = 8;
                                } else {
                                    // Outside phases 1 and 2 the frame is one higher than the
                                    // phase-1/2 frame of the same block. For example, facing down
                                    // gives 4 + 8 = 12, the same number as the stand frame.
                                    frame = 4 + (4 * direction);
                                }
                                break;
                        }
                        break;
                    case ACT_ATTACK:
                        frame = 0x10;
                        break;
                    case ACT_DEFEND:
                        switch (subState) {
                            case 0:
                                if (direction == FACING_RIGHT) {
                                    frame = 9;
                                } else {
                                    frame = 5 + (4 * direction);
                                }
                                break;
                            case 1:
                                // Here the vertical test uses a 32-pixel window instead of 16.
                                // `setDirection` is not called again, so the new value only feeds
                                // the frame formula below.
                                if (Math.abs(posX - GameCanvas.currentLevel.posX) <= 32) {
                                    direction = (posY < GameCanvas.currentLevel.posY) ? 2 : 0;
                                }

                                if (direction == FACING_RIGHT) {
                                    frame = 10;
                                } else {
                                    frame = 6 + (4 * direction);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 0x0F:
                        frame = 0;
                        break;
                    case 0x11:
                        frame = 1;
                        break;
                    case 0x12:
                        frame = 2;
                        // State 0x12 is the only place in this class that sets `retaliating`. Its
                        // `case 18` handler in `thinkCatapult` then moves on to state 0x14 and
                        // starts a flee.
                        retaliating = true;
                        break;
                    case 0x14:
                        frame = 17;
                        break;
                }
                break;
            case 48:
                switch (newStateIndex) {
                    case ACT_STAND:
                        // Wizard frames come in blocks of six per direction. Facing right maps to
                        // (3-2)*6, the same block as facing left, so frame = 6 + k for both. For
                        // example, k = 2 gives 8 for left and right, 2 for up and 14 for down.
                        if (direction == FACING_RIGHT) {
                            frame = (direction - 2) * 6 + 2;
                        } else {
                            frame = direction * 6 + 2;
                        }
                        // The partner gets the same offset computed from its own direction, so the
                        // twin shows the matching pose even when it faces the other way.
                        if (partner != null) {
                            if (partner.direction == FACING_RIGHT) {
                                partner.setFrame((partner.direction - 2) * 6 + 2);
                            } else {
                                partner.setFrame(partner.direction * 6 + 2);
                            }
                        }
                        break;
                    case ACT_MOVE:
                        switch (actionPhase) {
                            // Phase 0 only makes the unit visible. `frame` stays 0, so frame 0 is
                            // applied at the end.
                            case 0:
                                setVisible(1);
                                break;
                            case 1:
                                if (direction == FACING_RIGHT) {
                                    frame = (direction - 2) * 6 + 2;
                                } else {
                                    frame = direction * 6 + 2;
                                }
                                if (partner != null) {
                                    if (partner.direction == FACING_RIGHT) {
                                        partner.setFrame((partner.direction - 2) * 6 + 2);
                                    } else {
                                        partner.setFrame(partner.direction * 6 + 2);
                                    }
                                }

                                break;
                            case 2:
                                if (direction == FACING_RIGHT) {
                                    frame = (direction - 2) * 6 + 1;
                                } else {
                                    frame = direction * 6 + 1;
                                }
                                if (partner != null) {
                                    if (partner.direction == FACING_RIGHT) {
                                        partner.setFrame((partner.direction - 2) * 6 + 1);
                                    } else {
                                        partner.setFrame(partner.direction * 6 + 1);
                                    }
                                }

                                break;
                            case 3:
                                // Phase 3 is the reappearance after a teleport. The frame is
                                // offset 1 of the block, and `mirrored` is set only when facing
                                // right. For example, facing right gives frame 7 drawn mirrored.
                                setVisible(1);
                                if (direction == FACING_RIGHT) {
                                    mirrored = true;
                                    frame = (direction - 2) * 6 + 1;
                                } else {
                                    mirrored = false;
                                    frame = direction * 6 + 1;
                                }
                                break;
                            // Phases 4 and 5 hide the wizard and its partner. Since `frame` stays
                            // 0, frame 0 is applied while invisible.
                            case 4:
                            case 5:
                                setVisible(0);
                                if (partner != null) {
                                    partner.setVisible(0);
                                }
                                break;
                        }
                        break;
                    case ACT_ATTACK:
                        // The attack frame is offset 5 of the block and the 0x14 frame further
                        // down is offset 6. Facing down, for example, gives 17 and 18.
                        if (direction == FACING_RIGHT) {
                            frame = (direction - 2) * 6 + 5;
                        } else {
                            frame = direction * 6 + 5;
                        }
                        break;
                    case ACT_DEFEND:
                        switch (subState) {
                            case 0:
                                if (direction == FACING_RIGHT) {
                                    frame = (direction - 2) * 6 + 3;
                                } else {
                                    frame = direction * 6 + 3;
                                }
                                if (partner != null) {
                                    if (partner.direction == FACING_RIGHT) {
                                        partner.setFrame((partner.direction - 2) * 6 + 3);
                                    } else {
                                        partner.setFrame(partner.direction * 6 + 3);
                                    }
                                }
                                break;
                            case 1:
                                if (direction == FACING_RIGHT) {
                                    frame = (direction - 2) * 6 + 4;
                                } else {
                                    frame = direction * 6 + 4;
                                }
                                break;
                            case 2:
                                if (direction == FACING_RIGHT) {
                                    frame = (direction - 2) * 6 + 2;
                                } else {
                                    frame = direction * 6 + 2;
                                }
                                break;
                        }
                        break;
                    case 0x14:
                        if (direction == FACING_RIGHT) {
                            frame = (direction - 2) * 6 + 6;
                        } else {
                            frame = direction * 6 + 6;
                        }
                        break;
                }
                break;
            case 49:
                switch (newStateIndex) {
                    // Standing always faces the king left, whatever its previous direction was.
                    case ACT_STAND:
                        frame = 2;
                        direction = FACING_LEFT;
                        break;
                    case ACT_MOVE:
                    case ACT_DEFEND:
                        // Left and right share one frame, and `mirrored` flips it for right. Up,
                        // side and down use frames 0, 2 and 4 when moving and 1, 3 and 5 when
                        // attacking.
                        mirrored = direction == FACING_RIGHT;
                        switch (direction) {
                            case 0:
                                frame = 0;
                                break;
                            case 1:
                            case 3:
                                frame = 2;
                                break;
                            case 2:
                                frame = 4;
                                break;
                        }
                        break;
                    case ACT_ATTACK:
                        mirrored = direction == FACING_RIGHT;
                        switch (direction) {
                            case 0:
                                frame = 1;
                                break;
                            case 1:
                            case 3:
                                frame = 3;
                                break;
                            case 2:
                                frame = 5;
                                break;
                        }
                        break;
                    // Switches the king to record 50 and shows frame 1 at once. The shared state-4
                    // handling after `setStateIndex` sets the same record and frame again.
                    case 4:
                        frame = 1;
                        animData = GameUtil.records[50];
                        setFrame(frame);
                        break;
                    case 0x0F:
                        // States 0x0F and 0x11 use record 37, at frames 0 and 4.
                        animData = GameUtil.records[37];
                        frame = 0;
                        break;
                    case 0x11:
                        animData = GameUtil.records[37];
                        frame = 4;
                        break;
                }
                break;
        }

        // The state is recorded before the terminal checks, so `update` sees 4 or 0x1F from the
        // next tick on.
        setStateIndex(newStateIndex);

        // State 0x1F clears this unit's `slot` field in its cell and lets the script runner
        // resume. The early return means the frame chosen above is not applied.
        if (newStateIndex == 0x1F) {
            TileMap.clearCellField(cellX, cellY, slot);
            ScriptRunner.tryResume();
            return;
        } else if (newStateIndex == 4) {
            animData = GameUtil.records[50];
            setFrame(1);
            GameUtil.canvas.objects.removeAllElements();
            return;
        }
        setFrame(frame);
    }

    /**
     * Runs one tick. It calls the kind's think method, applies contact damage to the player,
     * advances the terminal states, moves the soldier's tower, and ends or updates the linked
     * knight, partner and child effects. Units in state 4 or 0x1F skip the think and damage steps
     * but still get the tower and linked-object steps.
     */
    public void update() {
        if (stateIndex != 4 && stateIndex != 0x1F) {
            switch (type) {
                case 44:
                    thinkSoldier();
                    // The soldier alone also calls `moveOrTurn` every tick after thinking. The
                    // catapult calls it only in move phase 2.
                    moveOrTurn();
                    break;
                case 45:
                    thinkCavalry();
                    break;
                case 46:
                    thinkArcher();
                    break;
                case 47:
                    thinkCatapult();
                    break;
                case 48:
                    thinkWizard();
                    break;
                case 49:
                    thinkKing();
                    break;
            }
            // A hitting attack in state 3 drains the player by `contactDamage`. Plain contact
            // drains 20 instead, except on tile kinds 0 and 0x11, in states 0x14 and 2, and while
            // the king's `actionDone` is set.
            if (stateIndex == 3 && isTouchingTargetArea()) {
                // The hit direction is computed from this unit toward the player.
                GameCanvas.currentLevel.takeHit(getRelativeDirection(this, GameCanvas.currentLevel), 0, contactDamage);
            } else if (isTouchingTarget()
                    && TileMap.currentMap != 0
                    && TileMap.currentMap != 0x11
                    && stateIndex != 0x14
                    && stateIndex != 2
                    && !(type == 49 && actionDone)) {
                GameCanvas.currentLevel.takeHit(getRelativeDirection(this, GameCanvas.currentLevel), 0, 20);
            }
        }
        // Once the state-4 animation ends, 0x1F frees the cell slot and resumes the script.
        // `setState` returns early for both states.
        if (stateIndex == 4 && animEnded) {
            setState(0x1F);
        }
        // State 0x11 skips `checkEnded`.
        if (stateIndex != 0x11) {
            checkEnded();
        }

        // lower the tower while this unit stands just below it
        if (targetTower != null && targetTower.collidable) {
            // The zone is open on every side. With home at (100, 50) it covers x 68 to 99 and y 67
            // to 81.
            if (posX > homeX - 33 && posX < homeX && posY > homeY + 16 && posY < homeY + 32) {
                if (retaliating) {
                    counterStrike = true;
                }
                // x stays at the tower's `originX`. y becomes the smaller of its original y and
                // `posY - 30`. For example, with `posY` 75 the candidate is 45: a tower whose
                // original y is 60 moves to 45, while one at 40 stays at 40.
                targetTower.setPosition(targetTower.originX, Math.min(targetTowerY, posY - 30));
                targetTower.setVisible(false);
            } else {
                // Outside the zone the tower is put back at its original y and shown again.
                targetTower.setPosition(targetTower.originX, targetTowerY);
                targetTower.setVisible(true);
            }
        }
        // The knight is updated and ended from here, so it runs only while this unit is updated.
        if (summonedKnight != null) {
            summonedKnight.update();
            summonedKnight.checkEnded();
        }

        // The partner only has `checkEnded` called. It has no think step of its own, and its
        // frames are set by this unit's `setState` and `thinkWizard`.
        if (partner != null) {
            partner.checkEnded();
        }

        // Slots may be null because the archer and catapult free them one by one.
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null) {
                    children[i].checkEnded();
                }
            }
        }
    }

    /**
     * Draws this unit, then its shadow, knight, partner and child effects. The partner is drawn at
     * its own position, offset by the same camera rectangle.
     */
    public void render() {
        try {
            // Any exception from drawing is caught and ignored, so the shadow and linked objects
            // are still drawn.
            applyBoxes(posX - GameUtil.canvas.cameraRect.x, posY - GameUtil.canvas.cameraRect.y);
        } catch (Exception e) {
        }

        // shadow under the wizard
        if (mapIndex == 48 && visible) {
            GameCanvas.currentGraphics.setColor(0x00);
            // A black disc 12 pixels wide, centred at (`posX`, `posY` + 12) in screen coordinates,
            // because `fillArc` takes the top-left corner of the bounding box.
            GameCanvas.currentGraphics.fillArc(posX - 6 - GameUtil.canvas.cameraRect.x, posY + 6 - GameUtil.canvas.cameraRect.y, 12, 12, 0, 360);
        }
        if (summonedKnight != null) {
            summonedKnight.render();
        }

        if (partner != null) {
            try {
                partner.applyBoxes(partner.posX - GameUtil.canvas.cameraRect.x, partner.posY - GameUtil.canvas.cameraRect.y);
            } catch (Exception e) {
            }
        }

        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null) {
                    children[i].render();
                }
            }
        }
    }

    /**
     * The soldier walks an outward arc (move phase 0), then either retraces it (phase 2) or
     * charges at a snapshot of the player (phase 1). A charge ends in defend sub-state 1, which
     * walks straight home (sub-state 2). At home it raises three effects (sub-state 3), waits 60
     * ticks (sub-state 4) and walks the arc again. A flee in state 0x14 interrupts the cycle and
     * ends by walking home.
     */
    void thinkSoldier() {
        switch (stateIndex) {
            case ACT_STAND:
                // The tower is looked up once, as the first object whose type is 0x3F and triggerId is
                // 0x13. Its original y is kept so `update` can restore it.
                if (targetTower == null) {
                    // The scan covers `TileMap.objectCount` entries of the stage list, and the
                    // match is cast to `PathWalker`. If nothing matches, `targetTower` stays null
                    // and the scan repeats the next time this state runs.
                    for (int i = 0; i < TileMap.objectCount; i++) {
                        if (GameUtil.canvas.stage.objects[i].type == 0x3F && GameUtil.canvas.stage.objects[i].triggerId == 0x13) {
                            targetTower = (PathWalker) GameUtil.canvas.stage.objects[i];
                            targetTowerY = targetTower.originY;
                            break;
                        }
                    }
                }
                // The one-argument `setState` leaves `stateTicks` and `actionPhase` alone, so both
                // are zeroed here. The soldier's move frame depends only on `retaliating`, so
                // setting the phase afterwards does not change the frame.
                setState(ACT_MOVE);
                stateTicks = 0;
                actionPhase = 0;
                break;
            case ACT_MOVE:
                switch (actionPhase) {
                    case 0:
                        // One offset is applied per tick, so the outward walk takes 21 ticks and
                        // ends with `pathStep` at 21.
                        moveAlongPath(1);
                        // `pathStep` equals the length only after all 21 steps have been taken.
                        // With a 6-in-10 chance the soldier walks back (phase 2); otherwise it
                        // charges.
                        if (pathStep == pathOffsets.length) {
                            if (GameUtil.randomBelow(10) < 6) {
                                setState(ACT_MOVE, false, 0, true, 2, true);
                            } else {
                                setState(ACT_MOVE, false, 0, true, 1, true);
                                // The player's position is captured once, so the charge heads for
                                // where the player was at this tick, not where they move to.
                                lastTarget[0] = GameCanvas.currentLevel.posX;
                                lastTarget[1] = GameCanvas.currentLevel.posY;
                            }
                        }
                        break;
                    case 1:
                        // A step is taken only while the area check passes and the step would keep
                        // `posY` below 192. For example, `posY` 190 with speed 4 gives 194, so no
                        // step is taken.
                        if (isAheadInArea(this, homeLeft, homeTop, homeCols, homeRows) && posY + speed < 192) {
                            moveTo(lastTarget[0], lastTarget[1], speed);
                        }
                        // Manhattan distance to the captured point. A target 10 pixels across and
                        // 12 down gives 22, which ends the charge. Otherwise the charge gives up
                        // after 20 ticks.
                        if (Math.abs(lastTarget[0] - posX) + Math.abs(lastTarget[1] - posY) <= 22) {
                            setState(ACT_DEFEND, true, 1, false, 0, true);
                        } else if (hasWaited(20)) {
                            setState(ACT_DEFEND, true, 1, false, 0, true);
                        }
                        break;
                    case 2:
                        moveAlongPath(-1);
                        if (pathStep == 0) {
                            // Reaching the first offset again counts as being home, so it goes
                            // straight to sub-state 3 and sets move phase 0 for later.
                            setState(ACT_DEFEND, true, 3, true, 0, true);
                        }
                        break;
                }
                break;
            case ACT_ATTACK:
                // The flag is set and read in the same tick, so only `animEnded` decides. A
                // fleeing soldier goes back to 0x14; otherwise it restarts the outward walk.
                actionDone = true;
                if (animEnded && actionDone) {
                    if (fleeing) {
                        setState(0x14);
                    } else {
                        setState(ACT_MOVE, false, 0, true, 0, true);
                    }
                    actionDone = false;
                }
                break;
            case ACT_DEFEND:
                switch (subState) {
                    case 0:
                        // On the first pass the soldier charges again at a fresh snapshot after 20
                        // ticks and `retryCount` becomes 1. On the next pass it heads home and the
                        // count is reset, so a visit makes at most one extra charge.
                        if (retryCount < 1) {
                            if (hasWaited(20)) {
                                setState(ACT_MOVE, false, 0, true, 1, true);
                                lastTarget[0] = GameCanvas.currentLevel.posX;
                                lastTarget[1] = GameCanvas.currentLevel.posY;
                                retryCount++;
                            }
                        } else if (hasWaited(20)) {
                            setState(ACT_DEFEND, true, 2, false, 0, true);
                            retryCount = 0;
                        }
                        break;
                    case 1:
                        // `hasWaited(4)` returns false on its first three calls after the reset,
                        // so the animation is held on frame 0 for three ticks before it plays.
                        if (!hasWaited(4)) {
                            frameIndex = 0;
                        }

                        if (animEnded) {
                            setState(ACT_DEFEND, true, 2, false, 0, true);
                        }
                        break;
                    case 2:
                        moveTo(homeX, homeY, speed);

                        if (posX == homeX && posY == homeY) {
                            setState(ACT_DEFEND, true, 3, true, 0, true);
                            // `pathStep` is reset at home so the next outward walk starts from
                            // the first offset.
                            pathStep = 0;
                        }
                        break;
                    case 3:
                        if (animEnded) {
                            // The three effects sit 25 pixels left, 25 right and 10 below. The
                            // block at the end of this method launches them when the first one
                            // finishes.
                            children = new Effect[3];
                            children[0] = new Effect(44, 0x09, posX - 25, posY);
                            children[1] = new Effect(44, 0x09, posX + 25, posY);
                            children[2] = new Effect(44, 0x09, posX, posY + 10);

                            setState(ACT_DEFEND, true, 4, false, 0, true);
                        }
                        break;
                    case 4:
                        // A 60-tick pause at home. `pathStep` is reset again so the next walk
                        // starts from index 0.
                        if (hasWaited(60)) {
                            setState(ACT_MOVE, false, 0, true, 0, true);
                            pathStep = 0;
                        }
                        break;
                }
                break;
            case 17:
                if (animEnded) {
                    setState(0x0F);
                }
                break;
            case 0x14:
                // While the player overlaps this unit, `applyDamage` is called on this unit every
                // tick with its facing and `Level.HIT_DAMAGE`, unless `actionDone` is set.
                if (GameCanvas.currentLevel.overlaps(this, 1)) {
                    if (actionDone) {
                        break;
                    }
                    applyDamage(getFacing(), Level.HIT_DAMAGE);
                }
                break;
        }

        // The soldier needs both `retaliating` and `counterStrike`, which `update` sets only
        // inside the tower zone. The state test keeps a flee from replacing states 4 and 0x1F.
        if (retaliating && counterStrike && !fleeing
                && stateIndex != 4 && stateIndex != 0x1F) {
            fleeing = true;
            setState(0x14);
        }

        // The one-argument `setState(0x14)` does not clear `stateTicks`, so these 40 ticks count
        // on from the value the previous state left. All four flags are cleared and the soldier
        // walks home through sub-state 2.
        if (fleeing && hasWaited(40)) {
            actionDone = false;
            fleeing = false;
            retaliating = false;
            counterStrike = false;
            setState(ACT_DEFEND, true, 2, true, 0, true);
        }

        // launch the charged effects off screen
        if (children != null && children[0].animEnded) {
            Effect.spawn(
                    44, 0x0A,
                    children[0].posX,
                    children[0].posY,
                    -30,
                    children[0].posY,
                    8,
                    20,
                    false,
                    layer);
            Effect.spawn(
                    44, 0x0A,
                    children[1].posX,
                    children[1].posY,
                    GameUtil.canvas.cameraRect.x + 240 + 30,
                    children[1].posY,
                    8,
                    20,
                    false,
                    layer);
            Effect.spawn(
                    44, 0x0A,
                    children[2].posX,
                    children[2].posY,
                    children[2].posX,
                    GameUtil.canvas.cameraRect.y + 320 + 30,
                    8,
                    20,
                    false,
                    layer);
            // Clearing the array stops these effects from being launched again and stops
            // `update`/`render` from driving them.
            children = null;
        }
    }

    /**
     * Cavalry cycle: move phase 0 tracks the player's x for 10 ticks, then defend sub-state 0
     * drops two effects and sub-state 1 sends it home (phase 1). At home it waits 5 ticks (phase
     * 2), raises three effects in sub-state 2, waits 25 ticks (phase 3) and tracks again. A
     * 100-tick flee ends in sub-state 4, which attacks once more and then returns to tracking.
     */
    void thinkCavalry() {
        switch (stateIndex) {
            case ACT_STAND:
                setState(ACT_MOVE);
                break;
            case ACT_MOVE:
                switch (actionPhase) {
                    case 0:
                        if (hasWaited(10)) {
                            setState(ACT_DEFEND, true, 0, false, 0, true);
                        } else {
                            // Only x follows the player, by `speed` per tick at most as
                            // `stepToward` allows. y stays put.
                            posX = stepToward(GameCanvas.currentLevel.posX, posX, speed);
                        }
                        break;
                    case 1:
                        moveTo(homeX, homeY, speed);

                        if (posX == homeX && posY == homeY) {
                            setState(ACT_MOVE, false, 0, true, 2, true);
                        }
                        break;
                    case 2:
                        if (hasWaited(5)) {
                            setState(ACT_DEFEND, true, 2, false, 0, true);
                        }
                        break;
                    case 3:
                        if (hasWaited(25)) {
                            setState(ACT_MOVE, false, 0, true, 0, true);
                        }
                        break;
                }
                break;
            case ACT_ATTACK:
                actionDone = true;
                if (animEnded && actionDone) {
                    setState(0x14);
                    actionDone = false;
                }
                break;
            case ACT_DEFEND:
                switch (subState) {
                    case 0:
                        if (frameIndex == 5) {
                            // The left effect starts 14 pixels left and below when the animation
                            // is on frame 5. The right one starts on the other side when it ends.
                            // Both head 40 pixels outward to y 350.
                            Effect.spawn(45, 8,
                                    posX - 14,
                                    posY + 14,
                                    posX - 40,
                                    350,
                                    6,
                                    30,
                                    false,
                                    layer);
                        }
                        if (animEnded) {
                            Effect.spawn(45, 9,
                                    posX + 14,
                                    posY + 14,
                                    posX + 40,
                                    350,
                                    6,
                                    30,
                                    false,
                                    layer);
                            // Sub-state 1 decides on the next tick whether to go home or back to
                            // tracking, using `pathStep`.
                            setState(ACT_DEFEND, true, 1, false, 0, true);
                        }
                        break;
                    case 1:
                        // `pathStep` acts as a flag here: 1, set by sub-state 4, sends the
                        // cavalry back to tracking instead of home.
                        if (pathStep == 1) {
                            setState(ACT_MOVE, false, 0, true, 0, true);
                            pathStep = 0;
                        } else {
                            setState(ACT_MOVE, false, 0, true, 1, true);
                        }
                        break;
                    case 2:
                        if (animEnded) {
                            // Three effects 18 pixels left, 18 right and centred, all 10 pixels
                            // below. They are launched by the block at the end once `children[0]`
                            // finishes.
                            children = new Effect[3];
                            children[0] = new Effect(45, 0x0B,
                                    posX - 18,
                                    posY + 10);
                            children[1] = new Effect(45, 0x0B,
                                    posX + 18,
                                    posY + 10);
                            children[2] = new Effect(45, 0x0B,
                                    posX,
                                    posY + 10);

                            setState(ACT_MOVE, false, 0, true, 3, true);
                        }
                        break;
                    // After a flee, the cavalry waits for the animation and 2 ticks, then marks
                    // `pathStep` so that the following sub-state 1 sends it back to tracking
                    // instead of home.
                    case 4:
                        if (animEnded) {
                            if (hasWaited(2)) {
                                pathStep = 1;
                                setState(ACT_DEFEND, true, 0, false, 0, true);
                            }
                        }
                        break;
                }
                break;
            case 17:
                if (animEnded) {
                    setState(0x0F);
                }
                break;
            case 0x14:
                if (GameCanvas.currentLevel.overlaps(this, 1)) {
                    if (actionDone) {
                        break;
                    }
                    applyDamage(getFacing(), Level.HIT_DAMAGE);
                }
                break;
        }
        // The cavalry flees on `retaliating` alone, with no tower check.
        if (retaliating && !fleeing && stateIndex != 4 && stateIndex != 0x1F) {
            fleeing = true;
            setState(0x14);
            rageTimer = 0;
        }
        // As for the soldier, the one-argument `setState(0x14)` keeps the old `stateTicks`, so the
        // 100 ticks are counted from that value.
        if (fleeing && hasWaited(100)) {
            actionDone = false;
            fleeing = false;
            retaliating = false;
            setState(ACT_DEFEND, true, 4, false, 0, true);
            rageTimer = 0;
        }

        // launch the spawned effects downwards
        if (children != null && children[0].animEnded) {
            Effect.spawn(45, 0x0C,
                    children[0].posX,
                    children[0].posY,
                    children[0].posX - 30,
                    350,
                    8,
                    25,
                    false,
                    layer);
            Effect.spawn(45, 0x0C,
                    children[1].posX,
                    children[1].posY,
                    children[1].posX + 30,
                    350,
                    8,
                    25,
                    false,
                    layer);
            Effect.spawn(45, 0x0C,
                    children[2].posX,
                    children[2].posY,
                    children[2].posX,
                    350,
                    8,
                    25,
                    false,
                    layer);
            children = null;
        }
    }

    /**
     * The archer never moves. Move phase 0 summons a knight when none has existed for 150 ticks;
     * otherwise phase 1 picks a throw by the player's position. Each throw fills a slot of
     * `children`. When the slot's effect ends it is launched downward as the next effect id and
     * the slot is freed. Overlapping the player starts a 40-tick flee. Its end chooses a left
     * throw or a fresh cycle by `rageTimer`.
     */
    void thinkArcher() {
        switch (stateIndex) {
            case ACT_STAND:
                setState(ACT_MOVE);
                // Allocated once with three slots: left (0), centre (1) and right (2). The slot
                // index also sets each launch's x offset.
                if (children == null) {
                    children = new Effect[3];
                }
                break;
            case ACT_MOVE:
                switch (actionPhase) {
                    case 0:
                        // `idleTicks` counts ticks without a `summonedKnight` (updated at the end of
                        // this method).
                        if (idleTicks >= 150 && summonedKnight == null) {
                            setState(ACT_DEFEND, true, 4, false, 0, true);
                        } else {
                            setState(ACT_MOVE, false, 0, true, 1, true);
                        }
                        break;
                    case 1:
                        // pick the throw by the player's column
                        if (GameCanvas.currentLevel.posX <= 80) {
                            setState(ACT_DEFEND, true, 0, false, 0, true);
                        } else if (GameCanvas.currentLevel.posX > 80 && GameCanvas.currentLevel.posX <= 116) {
                            setState(ACT_DEFEND, true, 1, false, 0, true);
                        } else {
                            setState(ACT_DEFEND, true, 2, false, 0, true);
                        }

                        if (GameCanvas.currentLevel.posY < 112) {
                            setState(ACT_DEFEND, true, 5, false, 0, true);
                        }
                        break;
                    case 2:
                        if (hasWaited(40)) {
                            setState(ACT_MOVE, false, 0, true, 0, true);
                        }
                        break;
                }
                break;
            case ACT_ATTACK:
                actionDone = true;
                if (animEnded && actionDone) {
                    setState(0x14);
                    actionDone = false;
                }
                break;
            case ACT_DEFEND:
                switch (subState) {
                    case 0:
                        if (animEnded) {
                            // The effect is created when the animation ends and stays in slot 0
                            // until its own animation finishes.
                            children[0] = new Effect(46, 9,
                                    posX - 40,
                                    posY + 2);
                            // `pathStep` 0 makes a single throw. Otherwise the left and right
                            // throws chain through sub-state 3 into the other throws, without
                            // resetting ticks.
                            if (pathStep == 0) {
                                setState(ACT_MOVE, false, 0, true, 2, true);
                            } else {
                                // The ticks are not reset, so sub-state 3 starts counting from the
                                // value this state left.
                                setState(ACT_DEFEND, true, 3, false, 0, false);
                            }
                        }
                        break;
                    case 1:
                        if (animEnded) {
                            children[1] = new Effect(46, 0x0D,
                                    posX,
                                    posY + 2);
                            if (pathStep == 0) {
                                setState(ACT_MOVE, false, 0, true, 2, true);
                            } else {
                                // After a centre throw with `pathStep` set, the flag is cleared
                                // and the cycle restarts at phase 0.
                                setState(ACT_MOVE, false, 0, true, 0, true);
                                pathStep = 0;
                            }
                        }
                        break;
                    case 2:
                        if (animEnded) {
                            children[2] = new Effect(46, 0x0B,
                                    posX + 40,
                                    posY + 2);
                            if (pathStep == 0) {
                                setState(ACT_MOVE, false, 0, true, 2, true);
                            } else {
                                setState(ACT_DEFEND, true, 3, false, 0, false);
                            }
                        }
                        break;
                    // Both checks advance `stateTicks` in the same tick. Starting from 0 the count
                    // is 2, then 4, then 5, so the third tick picks the right throw (sub-state 2).
                    // From 5 or more, the first call reaches 6 and picks the centre throw.
                    case 3:
                        if (hasWaited(6)) {
                            setState(ACT_DEFEND, true, 1, false, 0, false);
                        } else if (hasWaited(5)) {
                            setState(ACT_DEFEND, true, 2, false, 0, false);
                        }
                        break;
                    case 4:
                        if (animEnded) {
                            // Only one knight is summoned at a time. An existing one just sends
                            // the archer on to a throw.
                            if (summonedKnight == null) {
                                // The summoned unit is created at the tile under this unit's feet
                                // ((posY + 15) / TILE_HEIGHT) and given the same area, converted to tiles.
                                summonedKnight = Enemy.create(38, 0, 0, slot, posX / TileMap.TILE_WIDTH, (posY + 15) / TileMap.TILE_HEIGHT);
                                summonedKnight.setHomeArea(homeLeft / TileMap.TILE_WIDTH, homeTop / TileMap.TILE_HEIGHT, homeCols, homeRows);
                            }

                            setState(ACT_MOVE, false, 0, true, 1, true);
                        }
                        break;
                    case 5:
                        if (animEnded) {
                            // Sub-state 5 fills all three slots at once. Any effect still in a
                            // slot is replaced.
                            children[0] = new Effect(46, 9,
                                    posX - 40,
                                    posY + 2);
                            children[1] = new Effect(46, 0x0D,
                                    posX,
                                    posY + 2);
                            children[2] = new Effect(46, 0x0B,
                                    posX + 40,
                                    posY + 2);
                            setState(ACT_MOVE, false, 0, true, 2, true);
                        }
                        break;
                }
                break;
            case 17:
                if (animEnded) {
                    setState(0x0F);
                    // Unlike the soldier and cavalry, the archer also lets the script runner
                    // resume when state 17 ends.
                    ScriptRunner.tryResume();
                }
                break;
            case 0x14:
                if (GameCanvas.currentLevel.overlaps(this, 1)) {
                    if (actionDone) {
                        break;
                    }
                    applyDamage(getFacing(), Level.HIT_DAMAGE);
                }
                break;
        }

        // The archer flees on overlap with the player rather than on `retaliating`. It clears
        // `stateTicks` itself, because the one-argument `setState` does not.
        if (!fleeing && GameCanvas.currentLevel.overlaps(this, 1) && pathStep == 0
                && stateIndex != 4 && stateIndex != 0x1F) {
            fleeing = true;
            setState(0x14);
            stateTicks = 0;
            rageTimer = 0;
        }

        if (fleeing && hasWaited(40)) {
            actionDone = false;
            fleeing = false;
            // At 200 or more the archer answers with a left throw. Otherwise it starts a new move
            // cycle.
            if (rageTimer >= 200) {
                setState(ACT_DEFEND, true, 0, false, 0, true);
            } else {
                setState(ACT_MOVE, false, 0, true, 0, true);
            }
            rageTimer = 0;
        }

        // A knight that reached 0x1F is released, so `idleTicks` starts counting again and another
        // can be summoned 150 ticks later.
        if (summonedKnight != null && summonedKnight.stateIndex == 0x1F) {
            summonedKnight = null;
        }
        // count ticks without a linked effect
        if (summonedKnight != null) {
            idleTicks = 0;
        } else {
            idleTicks++;
        }

        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null && children[i].animEnded) {
                    // Each finished effect is sent on as the next effect id toward y 350, at x
                    // `posX` - 50, `posX` or `posX` + 50 for slots 0, 1 and 2. Freeing the slot
                    // keeps it from being launched twice.
                    Effect.spawn(46, children[i].animId + 1,
                            children[i].posX,
                            children[i].posY,
                            posX + 50 * (i - 1),
                            350,
                            6,
                            35,
                            false,
                            layer);
                    children[i] = null;
                }
            }
        }
    }

    /**
     * Catapult cycle: move phase 0 waits 5 ticks, then fires (defend sub-state 1) or chases the
     * player (phase 1). Close alignment during a chase triggers sub-state 0, which leads to
     * wandering (phase 2) or a short wait (phase 3) before firing again. Each shot drops a marker
     * effect on the player that drains `contactDamage` while it collides. Entering state 0x12 or
     * finishing an attack while `retaliating` starts an 80-tick flee.
     */
    void thinkCatapult() {
        switch (stateIndex) {
            case ACT_STAND:
                if (animEnded) {
                    setState(ACT_MOVE);
                    // The map cell is restored once the stand animation has ended.
                    TileMap.restoreObjectCell(this);
                }
                break;
            case ACT_MOVE:
                switch (actionPhase) {
                    case 0:
                        if (hasWaited(5)) {
                            // Values 0 to 3 of 0 to 9 give a 40% chance to fire straight away.
                            // Otherwise it chases.
                            if (GameUtil.randomBelow(10) < 4) {
                                setState(ACT_DEFEND, true, 1, false, 0, true);
                            } else {
                                setState(ACT_MOVE, false, 0, true, 1, true);
                            }
                        }
                        break;
                    case 1:
                        moveTo(GameCanvas.currentLevel.posX, GameCanvas.currentLevel.posY, speed);
                        // The frame is set here directly, because the state does not change.
                        // Facing right uses mirrored frame 7, and the others use 3 + 4·direction,
                        // for example 11 facing down.
                        if (direction != getRelativeDirection(this, GameCanvas.currentLevel)) {
                            direction = getRelativeDirection(this, GameCanvas.currentLevel);
                            if (direction == FACING_RIGHT) {
                                setMirrored(1);
                                setFrame(7);
                            } else {
                                setMirrored(0);
                                setFrame(3 + (4 * direction));
                            }
                        }

                        // Both checks can fire in the same tick. The proximity test runs last, so
                        // its sub-state 0 wins over the timed shot.
                        if (hasWaited(30)) {
                            setState(ACT_DEFEND, true, 1, false, 0, true);
                        }
                        // Being close to the player on one axis and within a Manhattan distance of
                        // 32 switches to the attack sub-state when `isAheadInArea` returns false.
                        if (Math.abs(posX - GameCanvas.currentLevel.posX) <= 16 || Math.abs(posY - GameCanvas.currentLevel.posY) <= 16) {
                            // For example, dx 10 and dy 20 pass the axis test (10 ≤ 16) and the
                            // sum test (30 ≤ 32).
                            if (Math.abs(posX - GameCanvas.currentLevel.posX) + Math.abs(posY - GameCanvas.currentLevel.posY) <= 32) {
                                if (!isAheadInArea(GameCanvas.currentLevel, 240, 96, 3, 4)) {
                                    setState(ACT_DEFEND, true, 0, false, 0, true);
                                }
                            }
                        }
                        break;
                    case 2:
                        if (isAheadInArea(this, 224, 80, 5, 6)) {
                            moveOrTurn();
                        } else {
                            // The ticks are not reset, so phase 4's 30 ticks continue from the
                            // count reached while wandering.
                            setState(ACT_MOVE, false, 0, true, 4, false);
                        }
                        break;
                    case 3:
                        if (hasWaited(10)) {
                            setState(ACT_DEFEND, true, 1, false, 0, false);
                        }
                        break;
                    case 4:
                        if (hasWaited(30)) {
                            setState(ACT_MOVE, false, 0, true, 0, true);
                        }
                        break;
                }
                break;
            case ACT_ATTACK:
                actionDone = true;
                if (animEnded && actionDone) {
                    setState(0x14);
                    // A catapult in state 0x12 has `retaliating` set. It starts its flee here or
                    // in the `case 18` branch, whichever ends first.
                    if (!fleeing && retaliating) {
                        fleeing = true;
                        rageTimer = 0;
                    }
                    actionDone = false;
                }
                break;
            case ACT_DEFEND:
                switch (subState) {
                    case 0:
                        // `hasWaited(5)` returns false for the first four calls, so frame 0 is
                        // held for four ticks.
                        if (!hasWaited(5)) {
                            frameIndex = 0;
                        }
                        if (animEnded) {
                            // 40% wander, 60% wait in phase 3. The latter keeps the tick count, so
                            // phase 3's 10 ticks may already be partly used.
                            if (GameUtil.randomBelow(10) < 4) {
                                setState(ACT_MOVE, false, 0, true, 2, true);
                            } else {
                                setState(ACT_MOVE, false, 0, true, 3, false);
                            }
                        }
                        break;
                    case 1:
                        // The loop is turned off while firing and turned back on when `loopAnim` is
                        // lost after 30 ticks.
                        if (animEnded && loopAnim) {
                            setLoop(0);
                            if (children == null) {
                                children = new Effect[1];
                            }
                            // only when the player is inside the area
                            if (GameCanvas.currentLevel.posX > homeLeft
                                    && GameCanvas.currentLevel.posX <= homeLeft + homeCols
                                    * 16
                                    && GameCanvas.currentLevel.posY > homeTop
                                    && GameCanvas.currentLevel.posY <= homeTop
                                    + (homeRows + 3) * 16) {
                                // The array has one slot, so each shot replaces any marker still
                                // there.
                                children[0] = new Effect(47, 0x0F,
                                        GameCanvas.currentLevel.posX, GameCanvas.currentLevel.posY);
                            }
                        }
                        if (!loopAnim && hasWaited(30)) {
                            setLoop(1);
                            setState(ACT_MOVE, false, 0, true, 0, true);
                        }
                        break;
                }
                break;
            case 17:
                if (animEnded) {
                    setState(ACT_STAND);
                }
                break;
            // State 18 is 0x12, the state whose frame setup sets `retaliating`. When its animation
            // ends the catapult flees.
            case 18:
                if (animEnded) {
                    setState(0x14);
                    if (!fleeing && retaliating) {
                        fleeing = true;
                        rageTimer = 0;
                    }
                }
                break;
            case 0x14:
                // Restores looping in case the unit was hit while firing with the loop off.
                if (!loopAnim) {
                    setLoop(1);
                }
                if (GameCanvas.currentLevel.overlaps(this, 1)) {
                    if (actionDone) {
                        break;
                    }
                    applyDamage(getFacing(), Level.HIT_DAMAGE);
                }
                break;
        }

        // The flee ends only while `timer` is above 0. It clears canvas flag 49 and goes to state
        // 17, whose end returns to `ACT_STAND`.
        if (fleeing && hasWaited(80) && timer > 0) {
            actionDone = false;
            fleeing = false;
            retaliating = false;
            GameUtil.canvas.flags[49] = false;
            setState(17, false, 0, true, 0, true);
        }

        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null) {
                    // While a marker effect collides, the player is drained by `contactDamage`
                    // every tick; the slot is freed when the marker's animation ends.
                    if (children[i].collides(true, children[i])) {
                        GameCanvas.currentLevel.takeHit(children[i].getFacing(), 0, contactDamage);
                    }
                    if (children[i].animEnded) {
                        children[i] = null;
                    }
                }
            }
        }
    }

    /**
     * Wizard cycle: `ACT_STAND` places it and its twin on opposite sides at the player's row. Move
     * phase 0 leads to a paired shot (defend sub-state 0), then a 30-tick pause (phase 1). From
     * there it either re-pairs through `ACT_STAND` or vanishes (phase 4) and teleports beside the
     * player (phase 2), reappears (phase 3) and fires a five-shot fan (sub-state 1). It pauses
     * (sub-state 2, phase 5) and re-pairs. Being hit in 0x14 knocks it back 2 pixels, and
     * `retaliating` drops the twin for a 50-tick flee.
     */
    void thinkWizard() {
        switch (stateIndex) {
            case ACT_STAND:
                // This runs on every stand tick, not only when the animation ends.
                TileMap.restoreObjectCell(this);
                if (animEnded) {
                    // The new state is set first. The frames set below then override the stand
                    // frame that `setState` chose.
                    setState(ACT_MOVE, false, 0, true, 0, true);

                    if (partner == null) {
                        // The partner is a bare unit that is never placed or updated on its own;
                        // `update` and `render` only animate and draw it through this unit.
                        partner = new GameUnit(48, 0);
                    }
                    // place the pair on opposite sides of the area
                    partner.mirrored = mirrored = false;
                    if (GameUtil.randomBelow(2) < 1) {
                        // The two positions are one tile inside the left edge (homeLeft + 16) and
                        // one tile inside the right edge (homeLeft + (homeCols − 1)·16). Each side
                        // faces inward toward the other.
                        partner.posX = homeLeft + 16;
                        posX = homeLeft + (homeCols - 1) * 16;
                        partner.mirrored = true;
                        partner.setFrame(7);
                        setFrame(7);
                        direction = FACING_LEFT;
                        partner.direction = FACING_RIGHT;
                    } else {
                        partner.posX = homeLeft + (homeCols - 1) * 16;
                        posX = homeLeft + 16;
                        mirrored = true;
                        partner.setFrame(7);
                        setFrame(7);
                        direction = FACING_RIGHT;
                        partner.direction = FACING_LEFT;
                    }
                    // Both wizards line up on the player's current row.
                    partner.posY = posY = GameCanvas.currentLevel.posY;
                }
                break;
            case ACT_MOVE:
                switch (actionPhase) {
                    case 0:
                        // Move phase 0 is entered only from the stand branch above, which creates
                        // `partner`. Defend sub-state 0, reached from here, reads `partner`
                        // without a null check.
                        if (animEnded) {
                            setState(ACT_DEFEND, true, 0, false, 0, true);
                        }
                        break;
                    case 1:
                        if (hasWaited(30)) {
                            // Far from the player (Manhattan distance over 64), the choice depends
                            // on whether `timer` is at least 60% of `startTimer`, for example 720 of
                            // 1200. The usual outcome is taken with an 8-in-10 chance. When near,
                            // it always goes to state 0.
                            if (Math.abs(posX - GameCanvas.currentLevel.posX) + Math.abs(posY - GameCanvas.currentLevel.posY) > 64) {
                                if (GameUtil.randomBelow(10) < 8) {
                                    if (timer >= startTimer * 6 / 10) {
                                        // `ACT_STAND` re-pairs through the branch above. Phase 4
                                        // waits 30 ticks and then teleports.
                                        setState(ACT_STAND, false, 0, false, 0, true);
                                    } else {
                                        setState(ACT_MOVE, false, 0, true, 4, true);
                                    }
                                } else {
                                    if (timer < startTimer * 6 / 10) {
                                        setState(ACT_STAND, false, 0, false, 0, true);
                                    } else {
                                        setState(ACT_MOVE, false, 0, true, 4, true);
                                    }
                                }
                            } else {
                                setState(ACT_STAND, false, 0, false, 0, true);
                            }
                        }
                        break;
                    case 2:
                        if (animEnded) {
                            // The twin is dropped before teleporting, so the fan that follows is
                            // fired alone.
                            partner = null;
                            // reappear on the side the player faces
                            switch (GameCanvas.currentLevel.direction) {
                                // A player facing up or down brings the wizard to the top row, one
                                // tile in, above the player and facing down. Side facings put it
                                // one tile inside the edge the player faces toward, on the
                                // player's row.
                                case FACING_UP:
                                case FACING_DOWN:
                                    posX = GameCanvas.currentLevel.posX;
                                    posY = homeTop + 16;
                                    direction = FACING_DOWN;
                                    break;
                                case FACING_LEFT:
                                    posX = homeLeft + (homeCols - 1) * 16;
                                    posY = GameCanvas.currentLevel.posY;
                                    direction = FACING_LEFT;
                                    break;
                                case FACING_RIGHT:
                                    posX = homeLeft + 16;
                                    posY = GameCanvas.currentLevel.posY;
                                    direction = FACING_RIGHT;
                                    break;
                            }
                            setState(ACT_MOVE, false, 0, true, 3, true);
                        }
                        break;
                    case 3:
                        if (animEnded) {
                            setState(ACT_DEFEND, true, 1, false, 0, true);
                        }
                        break;
                    case 4:
                        if (hasWaited(30)) {
                            setState(ACT_MOVE, false, 0, true, 2, true);
                        }
                        break;
                    case 5:
                        if (hasWaited(30)) {
                            setState(ACT_STAND, false, 0, false, 0, true);
                        }
                        break;
                }
                break;
            case ACT_ATTACK:
                actionDone = true;
                if (animEnded && actionDone) {
                    // After the animation ends the wizard waits 6 more ticks before returning to
                    // 0x14.
                    if (hasWaited(6)) {
                        setState(0x14);
                        actionDone = false;

                        // undo the knockback
                        if (retryCount == 1) {
                            retryCount = 0;
                            posX = preKnockbackX;
                            posY = preKnockbackY;
                        }
                    }
                }
                break;
            case ACT_DEFEND:
                switch (subState) {
                    case 0:
                        if (animEnded) {
                            // The wizard fires toward the player's row or column and out past one
                            // edge. The partner's shot, made with `spawnFlagged` and an extra
                            // `true`, goes past the opposite edge. For example, facing left, the
                            // wizard's shot ends at x -30 and the partner's at 30 pixels past
                            // `cameraRect.x + 240`, both at the player's y.
                            switch (direction) {
                                case FACING_UP:
                                    Effect.spawn(48, 0x14,
                                            posX,
                                            posY - 40,
                                            GameCanvas.currentLevel.posX,
                                            -30,
                                            6, 20, false, layer);
                                    Effect.spawnFlagged(48, 0x14,
                                            partner.posX,
                                            partner.posY + 10,
                                            GameCanvas.currentLevel.posX,
                                            GameUtil.canvas.cameraRect.y + 320 + 30,
                                            6, 20, false, true, layer);
                                    break;
                                case FACING_LEFT:
                                    Effect.spawn(48, 0x14,
                                            posX - 15,
                                            posY,
                                            -30,
                                            GameCanvas.currentLevel.posY, 6, 20, false, layer);
                                    Effect.spawnFlagged(48, 0x14,
                                            partner.posX + 15,
                                            partner.posY,
                                            GameUtil.canvas.cameraRect.x + 240 + 30,
                                            GameCanvas.currentLevel.posY, 6, 20, false, true, layer);
                                    break;
                                case FACING_DOWN:
                                    Effect.spawn(48, 0x14,
                                            posX,
                                            posY + 10,
                                            GameCanvas.currentLevel.posX,
                                            GameUtil.canvas.cameraRect.y + 320 + 30,
                                            6, 20, false, layer);
                                    Effect.spawnFlagged(48, 0x14,
                                            partner.posX,
                                            partner.posY - 40,
                                            GameCanvas.currentLevel.posX,
                                            -30,
                                            6, 20, false, true, layer);
                                    break;
                                case FACING_RIGHT:
                                    Effect.spawn(48, 0x14,
                                            posX + 15,
                                            posY,
                                            GameUtil.canvas.cameraRect.x + 240 + 30,
                                            GameCanvas.currentLevel.posY, 6, 20, false, layer);
                                    Effect.spawnFlagged(48, 0x14,
                                            partner.posX - 15,
                                            partner.posY,
                                            -30,
                                            GameCanvas.currentLevel.posY, 6, 20, false, true, layer);
                                    break;
                            }
                            setState(ACT_MOVE, false, 0, true, 1, true);
                        }
                        break;
                    case 1:
                        if (animEnded) {
                            // fan of five shots
                            switch (direction) {
                                case FACING_UP:
                                    // The targets are spaced 60 pixels apart, centred on the
                                    // wizard's own x, at y -30. With `posX` 120 they are x 0, 60,
                                    // 120, 180 and 240.
                                    for (int i = 0; i < 5; i++) {
                                        Effect.spawn(48, 0x13,
                                                posX, posY - 40,
                                                posX - 120 + 60 * i, -30,
                                                5, 20, false, layer);
                                    }
                                    break;
                                case FACING_LEFT:
                                    for (int i = 0; i < 5; i++) {
                                        // Side fans are spread in y around the player's row
                                        // instead: `posY` - 120 up to `posY` + 120 in steps of 60.
                                        Effect.spawn(48, 0x13,
                                                posX - 15,
                                                posY,
                                                -30,
                                                GameCanvas.currentLevel.posY - 120 + 60 * i,
                                                5, 20, false, layer);
                                    }
                                    break;
                                case FACING_DOWN:
                                    for (int i = 0; i < 5; i++) {
                                        // The downward fan centres on the player's x, unlike the
                                        // upward one, which centres on the wizard's x.
                                        Effect.spawn(48, 0x13,
                                                posX,
                                                posY + 10,
                                                GameCanvas.currentLevel.posX - 120 + 60 * i,
                                                GameUtil.canvas.cameraRect.y + 320 + 30,
                                                5, 20, false, layer);
                                    }
                                    break;
                                case FACING_RIGHT:
                                    for (int i = 0; i < 5; i++) {
                                        Effect.spawn(48, 0x13,
                                                posX + 15,
                                                posY,
                                                GameUtil.canvas.cameraRect.x + 240 + 30,
                                                GameCanvas.currentLevel.posY - 120 + 60 * i,
                                                5, 20, false, layer);
                                    }
                                    break;
                            }

                            setState(ACT_DEFEND, true, 2, false, 0, true);
                        }
                        break;
                    case 2:
                        // `pathStep` 1 lengthens this pause from 10 to 20 ticks, and it is then
                        // cleared.
                        if ((pathStep == 0 && hasWaited(10)) || (pathStep == 1 && hasWaited(20))) {
                            pathStep = 0;
                            // Phase 5 waits 30 ticks and then returns to `ACT_STAND`, which
                            // re-pairs the wizard.
                            setState(ACT_MOVE, false, 0, true, 5, true);
                        }
                        break;
                }
                break;
            case 17:
                if (animEnded) {
                    setState(0x0F);
                }
                break;
            case 0x14:
                if (GameCanvas.currentLevel.overlaps(this, 1)) {
                    if (actionDone) {
                        break;
                    }
                    applyDamage(getFacing(), Level.HIT_DAMAGE);

                    // remember the position, then knock back
                    preKnockbackX = posX;
                    preKnockbackY = posY;

                    // The 2-pixel push is opposite to the facing, so a wizard facing left at x 100
                    // moves to 102. Setting `retryCount` to 1 makes the next attack end restore
                    // the saved position.
                    switch (direction) {
                        case FACING_UP:
                            posY += 2;
                            break;
                        case FACING_LEFT:
                            posX += 2;
                            break;
                        case FACING_DOWN:
                            posY -= 2;
                            break;
                        case FACING_RIGHT:
                            posX -= 2;
                            break;
                    }
                    retryCount = 1;
                }
                break;
        }

        // The twin is dropped at the start of the flee. After 50 ticks the wizard returns to
        // `ACT_STAND`, which creates a new twin.
        if (retaliating && !fleeing && stateIndex != 4
                && stateIndex != 0x1F) {
            fleeing = true;
            setState(0x14);
            partner = null;
            rageTimer = 0;
        }

        if (fleeing && hasWaited(50)) {
            actionDone = false;
            fleeing = false;
            retaliating = false;
            setState(ACT_STAND, false, 0, false, 0, true);
        }
    }

    /**
     * Update king sprite.
     */
    private void thinkKing() {
        // The king walks to the left edge, then circles the area corner by corner. After 20 ticks
        // on an edge it charges straight across when the player lines up within 16 pixels. Any
        // contact with the player records the state for a later return and suppresses contact
        // damage until the charge target is reached.
        switch (stateIndex) {
            case ACT_STAND:
                // The king keeps its current row and walks to one tile inside the left edge. It
                // then starts circling, facing down with frame 4.
                moveTo(homeLeft + 16, posY, speed);
                if (posX == (homeLeft + 16)) {
                    setState(ACT_MOVE, true);
                    setDirectionAndFrame(2, 4);
                }
                break;
            case ACT_MOVE: // walk the edges of the area
                // Each corner turns it: facing down it ends bottom-left and turns right, then
                // reaches bottom-right and turns up, then top-right and turns left, then top-left
                // and turns down. On screen this is a counter-clockwise loop one tile inside each
                // edge.
                switch (direction) {
                    case FACING_UP:
                        // Facing up, it walks to the top-right corner, and the cross move
                        // targets the left edge at the player's row. Each of the other cases
                        // follows the same pattern for its own corner and the opposite edge.
                        moveTo(homeLeft + 16 * (homeCols - 1), homeTop + 16, speed);
                        if (posX == (homeLeft + 16 * (homeCols - 1)) && posY == (homeTop + 16)) {
                            setDirectionAndFrame(1, 2);
                        } else if (hasWaited(20)) {
                            if (Math.abs(GameCanvas.currentLevel.posY - posY) < 16) {
                                setState(ACT_DEFEND, true);
                                setDirectionAndFrame(1, 2);
                                targetX = homeLeft + 16;
                                targetY = GameCanvas.currentLevel.posY;
                            }
                        }
                        break;
                    case FACING_LEFT:
                        moveTo(homeLeft + 16, homeTop + 16, speed);
                        if (posX == (homeLeft + 16) && posY == (homeTop + 16)) {
                            setDirectionAndFrame(2, 4);
                        } else if (hasWaited(20)) {
                            if (Math.abs(GameCanvas.currentLevel.posX - posX) < 16) {
                                setState(ACT_DEFEND, true);
                                setDirectionAndFrame(2, 4);
                                targetX = GameCanvas.currentLevel.posX;
                                targetY = homeTop + 16 * (homeRows - 1);
                            }
                        }
                        break;
                    case FACING_DOWN:
                        moveTo(homeLeft + 16, homeTop + 16 * (homeRows - 1), speed);
                        if (posX == homeLeft + 16 && posY == homeTop + 16 * (homeRows - 1)) {
                            setDirectionAndFrame(3, 2);
                        } else if (hasWaited(20)) {
                            if (Math.abs(GameCanvas.currentLevel.posY - posY) < 16) {
                                setState(ACT_DEFEND, true);
                                setDirectionAndFrame(3, 2);
                                targetX = homeLeft + 16 * (homeCols - 1);
                                targetY = GameCanvas.currentLevel.posY;
                            }
                        }
                        break;
                    case FACING_RIGHT:
                        moveTo(homeLeft + 16 * (homeCols - 1), homeTop + 16 * (homeRows - 1), speed);
                        if (posX == homeLeft + 16 * (homeCols - 1) && posY == homeTop + 16 * (homeRows - 1)) {
                            // At the bottom-right corner the king turns up with frame 0, so the
                            // next branch walks the right edge toward the top-right corner.
                            setDirectionAndFrame(0, 0);
                        } else if (hasWaited(20)) {
                            if (Math.abs(GameCanvas.currentLevel.posX - posX) < 16) {
                                setState(ACT_DEFEND, true);
                                setDirectionAndFrame(0, 0);
                                targetX = GameCanvas.currentLevel.posX;
                                targetY = homeTop + 16;
                            }
                        }
                        break;
                }
                break;
            case ACT_ATTACK:
                if (animEnded && hasWaited(5)) {
                    // Goes back to the state recorded at contact, for example resuming a charge
                    // that was interrupted.
                    setState(returnState);
                }
                break;
            case ACT_DEFEND: // move to the target position
                // The charge ends only on exact arrival at the target. The king then takes the
                // same turn it would take at a corner and clears `actionDone`, so contact damage
                // applies again.
                if (posX == targetX && posY == targetY) {
                    actionDone = false;
                    setState(ACT_MOVE, true);
                    switch (direction) {
                        case FACING_UP:
                            setDirectionAndFrame(1, 2);
                            break;
                        case FACING_LEFT:
                            setDirectionAndFrame(2, 4);
                            break;
                        case FACING_DOWN:
                            setDirectionAndFrame(3, 2);
                            break;
                        case FACING_RIGHT:
                            setDirectionAndFrame(0, 0);
                            break;
                    }
                } else {
                    moveTo(targetX, targetY, speed);
                }
                break;
            case 17:
                if (animEnded) {
                    // The king is reset to animation 4 of kind 49 and to standing. Its cell is
                    // restored and the script runner may resume.
                    setAnim(49, 4);
                    setState(ACT_STAND);
                    TileMap.restoreObjectCell(this);
                    ScriptRunner.tryResume();
                }
                break;
        }

        // Any contact records the current state for the return above, and sets `actionDone`, which
        // suppresses contact damage in `update` until the king next reaches its charge target.
        if (GameCanvas.currentLevel.overlaps(this, 1)) {
            returnState = stateIndex;
            applyDamage(direction, Level.HIT_DAMAGE);
            actionDone = true;
        }
    }

    /**
     * Going forward, the offset at `pathStep` is applied first and the index is then increased, so
     * `pathStep` counts the offsets used. Going back, the index is decreased first and the x
     * offset is subtracted. After a full walk (21), the first reverse step uses index 20 and puts
     * the soldier at home + (0, 29), and the next at home - 4, home + 28. Step values other than 1
     * and -1 do nothing.
     */
    private void moveAlongPath(int step) {
        switch (step) {
            case -1:
                if (pathStep > 0) {
                    pathStep--;
                    posX = homeX - pathOffsets[pathStep][0];
                    posY = homeY + pathOffsets[pathStep][1];
                }
                break;
            case 1:
                if (pathStep < pathOffsets.length) {
                    posX = homeX + pathOffsets[pathStep][0];
                    posY = homeY + pathOffsets[pathStep][1];
                    pathStep++;
                }
                break;
        }
    }

    /**
     * Raises `stateTicks` by one per call until it reaches `limit`, then stops. It returns true
     * from the call that reaches the limit onward. Every call has this side effect, so two calls
     * in one tick, or calls with different limits in one state, share and advance the same
     * counter. For example, `hasWaited(3)` from 0 returns false, false, true.
     */
    boolean hasWaited(int limit) {
        if (stateTicks < limit) {
            stateTicks++;
        }
        if (stateTicks >= limit) {
            return true;
        }
        return false;
    }

    /**
     * The sub-step and phase are written before the one-argument `setState`, so its frame lookup
     * sees the new values. The tick reset comes afterwards. Callers pass `false` for `resetTicks`
     * when the next step should keep counting from the current `stateTicks`.
     */
    private void setState(int newStateIndex, boolean setSub, int sub,
            boolean setPhase, int phase, boolean resetTicks) {
        if (setPhase) {
            actionPhase = phase;
        }
        if (setSub) {
            subState = sub;
        }
        setState(newStateIndex);
        if (resetTicks) {
            stateTicks = 0;
        }
    }
}

/**
 * Unit drives the map's interactive pieces, and its kind number (type) selects its own branch in
 * initState, setState, update, commit and refresh. create builds a unit, places it in a cell and
 * runs initState, which records the cell's layer and tags TileMap cell fields with the object
 * index so other code can find it. update runs once per frame: it ticks the cooldown, steps the
 * kind's state machine, then commit applies the 8.8 fixed-point velocity to the position and
 * reloads the frame. refresh decodes the packed refState into flag slot, trigger id, palette, step
 * limit and priority, and aligns state with the canvas flags. Shared state lives in TileMap,
 * GameUtil.canvas and ScriptRunner.
 */
public class Unit extends MapObject {
   int homeCol;
   int homeRow;
   /**
    * Pixel position of the home cell, copied from TileMap.cursor in setup; kind 17 compares its
    * exact position against this point to return to rest.
    */
   int homeX;
   int homeY;
   int homeDirection;
   /**
    * Number of cells kind 9 can extend, decoded from bits 16-23 of refState in refresh.
    */
   int maxSteps;
   int setupValue;
   int setupExtra;
   int priority;
   /**
    * Speeds are 8.8 fixed point, so 256 is one pixel per frame; kind 8 adds this each frame it can
    * still move, capped at MAX_SPEED.
    */
   static final int SPEED_STEP = 256;
   /**
    * Frames left to wait, decremented once per update and kept at 0 or above; kinds 15 and 17 only
    * restart moving once it reaches 0.
    */
   int cooldown;
   /**
    * Cells currently extended; render draws one extra copy per step, and refresh sets it to 0 or
    * maxSteps.
    */
   int stepCount;
   static final int FAST_SPEED = 1536;
   static final int MAX_SPEED = 2048;
   /**
    * A pushed kind-8 unit that reaches this speed stops being pushed and continues on its own in
    * state 4.
    */
   static final int STOP_SPEED = 1024;
   static final int BASE_SPEED = 512;
   static final int SLIDE_SPEED = 512;

   /**
    * Order matters: initState reads cellX/cellY and writes the final slot and index into cell
    * fields, so placement and both assignments must come before it.
    */
   public static Unit create(int kind, int state, int direction, int slot, int col, int row, int objectIndex) {
      Unit unit = new Unit(kind, 0);
      unit.direction = direction;
      unit.setState(state);
      unit.slot = slot;
      unit.index = objectIndex;
      TileMap.placeObjectInCell(unit, col, row);
      unit.initState();
      return unit;
   }

   public Unit(int kind, int frame) {
      super(kind, frame);
   }

   /**
    * The pixel position is read from the shared TileMap.cursor, so it must be copied before any
    * other cursorAt call moves the cursor.
    */
   public void setup(int homeCol, int homeRow, int homeDirection, int setupValue, int setupExtra) {
      this.homeCol = homeCol;
      this.homeRow = homeRow;
      TileMap.cursorAt(homeCol, homeRow);
      this.homeX = TileMap.cursor.x;
      this.homeY = TileMap.cursor.y;
      this.homeDirection = homeDirection;
      this.setupValue = setupValue;
      this.setupExtra = setupExtra;
   }

   /**
    * Per-kind setup after placement. Most kinds copy the cell's FIELD_KIND into layer, which
    * canMoveTo and the player-contact checks later compare against.
    */
   public void initState() {
      switch(this.type) {
      case 4:
         // Kind 4 starts in state 10, which render skips, and uses slot 3.
         this.stateIndex = 10;
         this.slot = 3;
         break;
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 30:
      case 31:
      case 32:
      case 35:
      case 54:
         this.layer = TileMap.getCellField(this.cellX, this.cellY, TileMap.FIELD_KIND);
         // The occupied cell's field slot+5 is tagged with the object index. Kind 29 also tags
         // the cells to its left and right and clears all three in setState(31).
         TileMap.setCellField(this.cellX, this.cellY, this.slot + TileMap.FIELD_SLOT_0, this.index);
         break;
      case 14:
         this.layer = TileMap.getCellField(this.cellX, this.cellY, TileMap.FIELD_KIND);
         this.setFrame(this.direction);
         break;
      case 15:
      case 18:
      case 19:
         this.layer = TileMap.getCellField(this.cellX, this.cellY, TileMap.FIELD_KIND);
         // A low nibble of 5, 8 or 6 in the cell's trigger value makes unpackTileKind supply the
         // starting direction; kind 15 then also rests in state 0 for 15 frames.
         int triggerValue = TileMap.getTriggerValue(TileMap.getCellField(this.cellX, this.cellY, TileMap.FIELD_EXTRA));
         if (TileMap.lowNibble(triggerValue) == 5 || TileMap.lowNibble(triggerValue) == 8 || TileMap.lowNibble(triggerValue) == 6) {
            this.direction = TileMap.unpackTileKind(triggerValue);
            if (this.type == 15) {
               this.cooldown = 15;
               this.clearVelocity();
               this.setState(0);
            }
         }

         // Recording the current position as the previous one makes posX == nextX hold on the
         // first update, so a slider starts by looking up its trigger cell.
         this.nextX = this.posX;
         this.nextY = this.posY;
         this.nextCellX = this.cellX;
         this.nextCellY = this.cellY;
         this.speed = SLIDE_SPEED;
         break;
      case 17:
         this.layer = TileMap.getCellField(this.cellX, this.cellY, TileMap.FIELD_KIND);
         this.nextX = this.posX;
         this.nextY = this.posY;
         this.nextCellX = this.cellX;
         this.nextCellY = this.cellY;
         break;
      case 29:
         this.layer = TileMap.getCellField(this.cellX, this.cellY, TileMap.FIELD_KIND);
         TileMap.setCellField(this.cellX, this.cellY, this.slot + TileMap.FIELD_SLOT_0, this.index);
         TileMap.setCellField(this.cellX - 1, this.cellY, this.slot + TileMap.FIELD_SLOT_0, this.index);
         TileMap.setCellField(this.cellX + 1, this.cellY, this.slot + TileMap.FIELD_SLOT_0, this.index);
         break;
      case 37:
         this.layer = TileMap.getCellField(this.cellX, this.cellY, TileMap.FIELD_KIND);
         break;
      case 53:
         // Kind 53 uses slot 2 and starts inactive, so update skips commit until setState(2) turns
         // it on.
         this.slot = 2;
         this.layer = TileMap.getCellField(this.cellX, this.cellY, TileMap.FIELD_KIND);
         this.active = false;
      }

   }

   public void reset(int direction, int state) {
      this.direction = direction;
      this.setState(state);
   }

   /**
    * Works out the frame to show for the new state; for most kinds states 0-3 pick frames 0-3 and
    * any higher state picks frame 0. Some kinds also change canvas flags, the stage or the
    * object's list as side effects.
    */
   public void setState(int newState) {
      int frame = this.animId;
      switch(this.type) {
      case 4:
         frame = 0;
         break;
      case 5:
         if (newState == 1) {
            // Kind 5 sets its flag on entering state 1, but returning to state 0 clears it only
            // when flagSlot is 1, so a slot-0 flag stays set.
            GameUtil.canvas.setFlag(this.flagSlot, this.triggerId, true);
         } else if (newState == 0 && this.flagSlot == 1) {
            GameUtil.canvas.setFlag(this.flagSlot, this.triggerId, false);
         }

         frame = newState > 3 ? 0 : newState;
         break;
      // Kinds 12 and 13 have no break, so after their state-0 move they also run the state-1 move
      // and the frame rule of kinds 6-8.
      case 12:
      case 13:
         if (newState == 0) {
            TileMap.moveObjectTo(this, 1);
         }
      case 6:
      case 7:
      case 8:
         if (newState == 1) {
            TileMap.moveObjectTo(this, 0);
         }

         frame = newState > 3 ? 0 : newState;
         break;
      case 9:
      case 18:
         // Frame 0 for directions 0 and 2, frame 1 for any other direction.
         frame = this.direction != 0 && this.direction != 2 ? 1 : 0;
         break;
      case 14:
         frame = this.homeDirection;
         break;
      case 30:
         switch(newState) {
         case 0:
            frame = 0;
            this.active = true;
            TileMap.moveObjectTo(this, 1);
            break;
         case 1:
            frame = 0;
            this.active = false;
            TileMap.moveObjectTo(this, 2);
            break;
         case 2:
            frame = 1;
         }
         break;
      case 37:
         switch(newState) {
         case 9:
            frame = 3;
            break;
         case 10:
            frame = 4;
            break;
         default:
            // Direction 3 reuses frame 1 drawn mirrored, and returning to state 0 also stops the
            // unit.
            this.mirrored = this.direction == 3;
            frame = this.direction == 3 ? 1 : this.direction;
            if (newState == 0) {
               this.clearVelocity();
            }
         }
         break;
      case 53:
         frame = 0;
         if (newState == 2) {
            this.active = true;
         }
         break;
      case 54:
         if (newState == 1) {
            // Entering state 1 marks a pending reset on the stage for the group named by
            // triggerId.
            GameUtil.canvas.stage.resetPending = true;
            GameUtil.canvas.stage.resetGroup = this.triggerId;
         }

         frame = newState > 3 ? 0 : newState;
         break;
      default:
         frame = newState > 3 ? 0 : newState;
      }

      // The value is applied before the frame. State 31 sets no frame and instead clears the cell
      // fields written in initState; kind 29 also clears its two side cells.
      this.setStateIndex(newState);
      if (newState != 31) {
         this.setFrame(frame);
      } else {
         TileMap.clearCellField(this.cellX, this.cellY, this.slot);
         if (this.type == 29) {
            TileMap.clearCellField(this.cellX - 1, this.cellY, this.slot);
            TileMap.clearCellField(this.cellX + 1, this.cellY, this.slot);
         }
      }

   }

   /**
    * Units in state 31 skip everything. After the kind's branch, active units apply their velocity
    * in commit, and every kind except 53 then checks for an ended animation.
    */
   public void update() {
      boolean touching = false;
      if (this.stateIndex == 31) {
         return;
      }

      if (this.cooldown > 0) {
         this.cooldown = Math.max(0, this.cooldown - 1);
      }

      switch(this.type) {
      case 4:
         // Kind 4 calls hideSelector on each frame once its cooldown is 0, unless it is in the
         // hidden state 10.
         if (this.cooldown != 0 || this.stateIndex == 10) {
            break;
         }

         GameUtil.canvas.hideSelector();
         break;
      case 5:
         switch(this.stateIndex) {
         case 0:
            // Kind 5 goes to state 2 when the player stands on its cell or when the object tagged
            // in FIELD_SLOT_1 is of kind 6, 7 or 8; state 2 becomes state 1 when its animation
            // ends.
            if (this.cellX == GameUtil.canvas.currentLevel.cellX && this.cellY == GameUtil.canvas.currentLevel.cellY) {
               this.setState(2);
            } else if (TileMap.getCellField(this.cellX, this.cellY, TileMap.FIELD_SLOT_1) > 0) {
               switch(TileMap.objectByIndex(TileMap.getCellField(this.cellX, this.cellY, TileMap.FIELD_SLOT_1)).type) {
               case 6:
               case 7:
               case 8:
                  this.setState(2);
               }
            }
            break;
         case 1:
            if (this.cellX == GameUtil.canvas.currentLevel.cellX && this.cellY == GameUtil.canvas.currentLevel.cellY) {
               break;
            }

            // It returns to state 0 once FIELD_SLOT_1 is empty and the player has left, but with
            // flagSlot 0 it stays in state 1 while its flag is still set.
            if (TileMap.getCellField(this.cellX, this.cellY, TileMap.FIELD_SLOT_1) == 0) {
               if (this.flagSlot == 0) {
                  if (!GameUtil.canvas.flags[this.triggerId]) {
                     this.setState(0);
                  }
               } else {
                  this.setState(0);
               }
            }
            break;
         case 2:
            if (this.animEnded) {
               this.setState(1);
            }
         }
         break;
      case 6:
      case 7:
      case 14:
         switch(this.stateIndex) {
         case 2:
            if (this.animEnded) {
               this.setState(1);
               if (this.palette != 0) {
                  GameUtil.canvas.triggerEvent(this.palette);
               }
            }
            break;
         case 5:
            // The unit rests only once the position equals nextX/nextY; until then moveObject
            // keeps stepping it toward that point at speed 512.
            if (this.posX == this.nextX && this.posY == this.nextY) {
               this.clearVelocity();
               // After coming to rest, kind 7 settles in state 7 instead of state 0.
               this.setState(this.type == 7 ? 7 : 0);
               this.checkGoal();
            } else {
               TileMap.moveObject(this, this.nextX, this.nextY, BASE_SPEED);
            }
         }
         break;
      case 8:
         switch(this.stateIndex) {
         case 2:
            if (this.animEnded) {
               this.setState(1);
            }
            break;
         case 4:
            // When the next cell is blocked, the unit snaps to a tile center, stops, and checks
            // whether it rests on a goal cell.
            if (this.canMoveTo(this.dx, this.dy, this.direction)) {
               this.setVelocityByDirection(this.direction);
               this.speed = Math.min(MAX_SPEED, this.speed + SPEED_STEP);
            } else {
               TileMap.setObjectPosition(this, TileMap.roundToTileCenter(this.posX), TileMap.tileCenterOf(this.posY));
               this.clearVelocity();
               this.setState(0);
               this.checkGoal();
            }
            break;
         // State 5 is the pushed move; being blocked here also ends the player's interaction.
         case 5:
            if (this.canMoveTo(this.dx, this.dy, this.direction)) {
               this.setVelocityByDirection(this.direction);
               this.speed = Math.min(MAX_SPEED, this.speed + SPEED_STEP);
            } else {
               TileMap.setObjectPosition(this, TileMap.roundToTileCenter(this.posX), TileMap.roundToTileCenter(this.posY));
               this.clearVelocity();
               GameUtil.canvas.currentLevel.endInteract();
               this.setState(0);
               this.checkGoal();
            }

            // Checked after the move, e.g. from speed 512 two free frames add 256 each to reach
            // 1024, so the unit switches to state 4, the interaction is cancelled and key state is
            // cleared.
            if (this.speed >= STOP_SPEED) {
               GameUtil.canvas.currentLevel.cancelInteract();
               GameUtil.canvas.clearKeyState();
               this.setState(4);
            }
         }
         break;
      case 9:
         switch(this.stateIndex) {
         case 2:
            // Kind 9 extends one cell per frame in state 2 until stepCount reaches maxSteps, then
            // settles in state 1 and calls ScriptRunner.tryResume.
            if (this.stepCount == this.maxSteps) {
               this.setState(1);
               ScriptRunner.tryResume();
            } else {
               ++this.stepCount;
               // Each new cell, stepCount tiles along the direction, has its field slot+5 set to
               // the object index.
               TileMap.setCellValue(this.cellX + TileMap.neighborDx[this.direction] * this.stepCount, this.cellY + TileMap.neighborDy[this.direction] * this.stepCount, this.slot + TileMap.FIELD_SLOT_0, this.index);
            }
         }
         break;
      case 10:
      case 11:
         switch(this.stateIndex) {
         case 0:
            // Kinds 10 and 11 mirror the canvas flag at triggerId: a set flag moves them to state
            // 1 and a clear flag back to state 0.
            if (GameUtil.canvas.flags[this.triggerId]) {
               this.setState(1);
            }
            break;
         case 1:
            if (!GameUtil.canvas.flags[this.triggerId]) {
               this.setState(0);
            }
         }
         break;
      case 12:
      case 13:
         switch(this.stateIndex) {
         case 2:
            if (this.animEnded) {
               this.setState(1);
               ScriptRunner.tryResume();
            }
         }
         break;
      case 15:
         // While the player's position lies in the unit's first box, the player is fixed and is
         // carried along by scrolling the view with the unit's velocity.
         touching = GameUtil.isPointInRect(GameUtil.canvas.currentLevel.posX, GameUtil.canvas.currentLevel.posY, this.boxX0, this.boxY0, this.boxW0, this.boxH0);
         if (touching) {
            GameUtil.canvas.currentLevel.isFixed = touching;
         }

         switch(this.stateIndex) {
         case 0:
            // After the cooldown from a direction change, it starts moving again in state 4.
            if (this.cooldown == 0) {
               this.setState(4);
            }
            break;
         case 4:
            if (this.posX == this.nextX && this.posY == this.nextY) {
               // At each waypoint a trigger with low nibble 5 or 7 turns it and rests it for 15
               // frames; in every case the next waypoint is then set along the current direction.
               int triggerValue = TileMap.getTriggerValue(TileMap.getCellField(this.cellX, this.cellY, TileMap.FIELD_EXTRA));
               if (TileMap.lowNibble(triggerValue) == 5 || TileMap.lowNibble(triggerValue) == 7) {
                  this.direction = TileMap.unpackTileKind(triggerValue);
                  this.cooldown = 15;
                  this.clearVelocity();
                  this.setState(0);
               }

               TileMap.setNextStep(this, this.posX, this.posY, this.direction);
            } else {
               TileMap.moveObject(this, this.nextX, this.nextY, SLIDE_SPEED);
            }

            if (touching) {
               // Velocities are 8.8 fixed point, so >> 8 gives whole pixels and / 16 gives the
               // tile.
               int cellCol = (GameUtil.canvas.currentLevel.posX + (this.dx >> 8)) / TileMap.TILE_WIDTH;
               int cellRow = (GameUtil.canvas.currentLevel.posY + (this.dy >> 8)) / TileMap.TILE_HEIGHT;
               // The cell is the one holding the player's position plus one velocity step, e.g.
               // posX 40 with dx 512 gives 40 + 2 = 42 before dividing by the tile width.
               if (TileMap.getCellField(cellCol, cellRow, TileMap.FIELD_SLOT_1) == 0) {
                  GameUtil.canvas.currentLevel.scrollView(this.dx, this.dy);
               } else {
                  System.out.println("");
               }
            }
         }
         break;
      case 17:
         // Kind 17 ignores the player in level states 10, 15 and 13; otherwise a 32x32 box from 24
         // pixels before to 8 pixels past its position, on the same layer, fixes the player.
         if (GameUtil.canvas.currentLevel.stateIndex != 10 && GameUtil.canvas.currentLevel.stateIndex != 15 && GameUtil.canvas.currentLevel.stateIndex != 13) {
            touching = GameUtil.isPointInRect(GameUtil.canvas.currentLevel.posX, GameUtil.canvas.currentLevel.posY, this.posX - 24, this.posY - 24, 32, 32) && this.layer == GameUtil.canvas.currentLevel.layer;
            if (touching) {
               GameUtil.canvas.currentLevel.isFixed = true;
            }
         }

         switch(this.stateIndex) {
         case 0:
            // It leaves rest only when the cooldown is 0, the stage reports no valid push for it,
            // and it stands exactly at its waypoint.
            if (this.cooldown == 0 && !GameUtil.canvas.stage.isPushValid(this) && this.posX == this.nextX && this.posY == this.nextY) {
               TileMap.setNextStep(this, this.posX, this.posY, this.direction);
               this.setState(4);
            }
            break;
         case 4:
            if (this.posX == this.nextX && this.posY == this.nextY) {
               // Reaching home exactly restores the home direction, clears the cooldown and calls
               // activatePusher on the stage.
               if (this.posX == this.homeX && this.posY == this.homeY) {
                  this.direction = this.homeDirection;
                  this.cooldown = 0;
                  GameUtil.canvas.stage.activatePusher(this, true);
                  this.clearVelocity();
                  this.setState(0);
               } else {
                  int triggerValue = TileMap.getTriggerValue(TileMap.getCellField(this.cellX, this.cellY, TileMap.FIELD_EXTRA));
                  // Away from home, a trigger with low nibble 5 or 7 turns it and rests it for 30
                  // frames; on any other cell it continues along a snapped next step.
                  if (TileMap.lowNibble(triggerValue) != 5 && TileMap.lowNibble(triggerValue) != 7) {
                     TileMap.setNextStepSnapped(this, this.posX, this.posY, this.direction);
                     TileMap.moveObject(this, this.nextX, this.nextY, BASE_SPEED);
                  } else {
                     this.direction = TileMap.unpackTileKind(triggerValue);
                     this.cooldown = 30;
                     this.clearVelocity();
                     this.setState(0);
                  }
               }
            } else {
               TileMap.moveObject(this, this.nextX, this.nextY, BASE_SPEED);
            }
            break;
         case 8:
            // State 8 is a scripted move: on arrival the unit rests in state 7 and calls
            // ScriptRunner.tryResume.
            if (this.posX == this.nextX && this.posY == this.nextY) {
               this.setState(7);
               this.clearVelocity();
               ScriptRunner.tryResume();
            } else {
               TileMap.moveObject(this, this.nextX, this.nextY, BASE_SPEED);
            }
         }

         if (touching) {
            int cellCol = (GameUtil.canvas.currentLevel.posX + (this.dx >> 8)) / TileMap.TILE_WIDTH;
            int cellRow = (GameUtil.canvas.currentLevel.posY + (this.dy >> 8)) / TileMap.TILE_HEIGHT;
            if (TileMap.getCellField(cellCol, cellRow, TileMap.FIELD_SLOT_1) == 0) {
               GameUtil.canvas.currentLevel.scrollView(this.dx, this.dy);
            }
         } else if (GameUtil.canvas.currentLevel.stateIndex == 10 || GameUtil.canvas.currentLevel.stateIndex == 15) {
            // While the level is in stateIndex 10 or 15, a 44x44 box projected one velocity step ahead
            // stops the unit before contact.
            touching = GameUtil.isPointInRect(GameUtil.canvas.currentLevel.posX, GameUtil.canvas.currentLevel.posY, this.posX + (this.dx >> 8) - 30, this.posY + (this.dy >> 8) - 30, 44, 44);
            if (touching) {
               this.clearVelocity();
            }
         }
         break;
      case 18:
         touching = GameUtil.isPointInRect(GameUtil.canvas.currentLevel.posX, GameUtil.canvas.currentLevel.posY, this.boxX0, this.boxY0, this.boxW0, this.boxH0);
         // Kind 18 hits the player only on the same layer and outside level states 15 and 16; a
         // stunned player goes to state 9 with knockback, otherwise takeHit gets four times the
         // unit speed, e.g. 512 << 2 = 2048.
         if (touching && this.layer == GameUtil.canvas.currentLevel.layer && GameUtil.canvas.currentLevel.stateIndex != 15 && GameUtil.canvas.currentLevel.stateIndex != 16) {
            if (GameUtil.canvas.currentLevel.stunned) {
               GameUtil.canvas.currentLevel.setState(9);
               GameUtil.canvas.currentLevel.knockbackDirection = GameUtil.canvas.currentLevel.pickDirection(this.direction, this.posX, this.posY);
               GameUtil.canvas.currentLevel.speed = this.speed << 2;
            } else {
               GameUtil.canvas.currentLevel.takeHit(GameUtil.canvas.currentLevel.pickDirection(this.direction, this.posX, this.posY), this.speed << 2, 40);
            }
         }

         if (this.posX == this.nextX && this.posY == this.nextY) {
            int triggerValue = TileMap.getTriggerValue(TileMap.getCellField(this.cellX, this.cellY, TileMap.FIELD_EXTRA));
            // Kind 18 turns only at triggers with low nibble 6, and kind 19 below only at low
            // nibble 8.
            if (TileMap.lowNibble(triggerValue) == 6) {
               this.direction = TileMap.unpackTileKind(triggerValue);
            }

            TileMap.setNextStep(this, this.posX, this.posY, this.direction);
         } else {
            TileMap.moveObject(this, this.nextX, this.nextY, this.speed);
         }
         break;
      case 19:
         touching = GameUtil.isPointInRect(GameUtil.canvas.currentLevel.posX, GameUtil.canvas.currentLevel.posY, this.boxX0, this.boxY0, this.boxW0, this.boxH0);
         // Unlike kind 18, kind 19 checks no layer or level state and pushes the player along its
         // own direction.
         if (touching) {
            if (GameUtil.canvas.currentLevel.stunned) {
               GameUtil.canvas.currentLevel.setState(9);
               GameUtil.canvas.currentLevel.knockbackDirection = this.direction;
               GameUtil.canvas.currentLevel.speed = this.speed << 2;
            } else {
               GameUtil.canvas.currentLevel.takeHit(this.direction, this.speed << 2, 40);
            }
         }

         if (this.posX == this.nextX && this.posY == this.nextY) {
            int triggerValue = TileMap.getTriggerValue(TileMap.getCellField(this.cellX, this.cellY, TileMap.FIELD_EXTRA));
            if (TileMap.lowNibble(triggerValue) == 8) {
               this.direction = TileMap.unpackTileKind(triggerValue);
            }

            TileMap.setNextStep(this, this.posX, this.posY, this.direction);
         } else {
            TileMap.moveObject(this, this.nextX, this.nextY, SLIDE_SPEED);
         }
         break;
      case 20:
         switch(this.stateIndex) {
         }
         break;
      case 21:
         switch(this.stateIndex) {
         case 0:
            // Kind 21 is pressed when the player stands on its cell; recording the cell in
            // prevX/prevY keeps the state-1 check below from resetting switches while the player
            // stays there.
            if (this.cellX == GameUtil.canvas.currentLevel.cellX && this.cellY == GameUtil.canvas.currentLevel.cellY) {
               GameUtil.canvas.currentLevel.prevX = this.cellX;
               GameUtil.canvas.currentLevel.prevY = this.cellY;
               this.setState(2);
               GameUtil.canvas.stage.switchActive = true;
            }
            break;
         case 1:
            if (this.cellX == GameUtil.canvas.currentLevel.cellX && this.cellY == GameUtil.canvas.currentLevel.cellY) {
               if (GameUtil.canvas.currentLevel.prevX != this.cellX || GameUtil.canvas.currentLevel.prevY != this.cellY) {
                  GameUtil.canvas.currentLevel.prevX = this.cellX;
                  GameUtil.canvas.currentLevel.prevY = this.cellY;
                  GameUtil.canvas.stage.resetSwitches();
               }
            }
            break;
         case 2:
            if (this.animEnded) {
               this.setState(1);
               // When the press animation ends it settles in state 1, and if the stage says
               // canOpenGate for triggerId, unlockAchievement is called with that id.
               if (GameUtil.canvas.stage.canOpenGate(this.triggerId)) {
                  GameUtil.canvas.unlockAchievement(this.triggerId);
               }
            }
         }
         break;
      case 29:
      case 33:
      case 34:
         switch(this.stateIndex) {
         case 1:
            if (this.animEnded) {
               // Kinds 29, 33 and 34 go to state 31 after their state-1 animation, which clears
               // their cell tags and stops further updates and drawing.
               this.setState(31);
               ScriptRunner.tryResume();
            }
         }
         break;
      case 30:
         if (this.stateIndex == 2 && this.animEnded) {
            this.setState(1);
         }
         break;
      case 37:
         switch(this.stateIndex) {
         case 8:
            if (this.posX == this.nextX && this.posY == this.nextY) {
               this.setState(0);
               ScriptRunner.tryResume();
            } else {
               // State 8 is a scripted move at FAST_SPEED that ends in state 0 and calls
               // ScriptRunner.tryResume.
               TileMap.moveObject(this, this.nextX, this.nextY, FAST_SPEED);
            }
         }
         break;
      case 53:
         if (this.stateIndex == 2 && this.animEnded) {
            // This runs on every frame the unit stays in state 2 with its animation ended.
            ScriptRunner.tryResume();
         }
         break;
      case 54:
         switch(this.stateIndex) {
         case 0:
            // Kind 54 works like kind 5 but also reacts to kind 14 and sets no flags.
            if (this.cellX == GameUtil.canvas.currentLevel.cellX && this.cellY == GameUtil.canvas.currentLevel.cellY) {
               this.setState(2);
            } else if (TileMap.getCellField(this.cellX, this.cellY, TileMap.FIELD_SLOT_1) > 0) {
               switch(TileMap.objectByIndex(TileMap.getCellField(this.cellX, this.cellY, TileMap.FIELD_SLOT_1)).type) {
               case 6:
               case 7:
               case 8:
               case 14:
                  this.setState(2);
               }
            }
            break;
         case 1:
            if (this.cellX == GameUtil.canvas.currentLevel.cellX && this.cellY == GameUtil.canvas.currentLevel.cellY) {
               break;
            }

            if (TileMap.getCellField(this.cellX, this.cellY, TileMap.FIELD_SLOT_1) == 0) {
               this.setState(0);
            }
            break;
         case 2:
            if (this.animEnded) {
               this.setState(1);
            }
         }
      }

      if (this.stateIndex != 31 && this.active) {
         this.commit();
         if (this.type != 53) {
            this.checkEnded();
         }
      }

   }

   /**
    * Nothing is drawn in states 10 and 31; world positions become screen positions by subtracting
    * the camera origin.
    */
   public void render() {
      if (this.stateIndex != 10 && this.stateIndex != 31) {
         try {
            this.applyBoxes(this.posX - GameUtil.canvas.cameraRect.x, this.posY - GameUtil.canvas.cameraRect.y);
            if (this.stepCount > 0) {
               // one extra segment per extended step
               for(int i = 1; i <= this.stepCount; ++i) {
                  // Segment i sits i tiles along the direction, e.g. stepCount 2 draws the body
                  // plus copies one and two tile widths away.
                  this.applyBoxes(this.posX + TileMap.neighborDx[this.direction] * i * TileMap.TILE_WIDTH - GameUtil.canvas.cameraRect.x, this.posY + TileMap.neighborDy[this.direction] * i * TileMap.TILE_HEIGHT - GameUtil.canvas.cameraRect.y);
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Moves by the whole-pixel part of dx/dy, clamped to 0..pixelWidth and 0..pixelHeight, e.g.
    * posX 100 with dx 640 gives 100 + (640 >> 8) = 102, dropping the remaining 128.
    */
   void commit() {
      switch(this.type) {
      case 15:
      case 17:
      case 18:
      case 19:
      // These kinds move without touching cell tags; every other kind calls clearObjectCell before
      // setting the position and restoreObjectCell after it.
      case 20:
         TileMap.setObjectPosition(this, Math.max(0, Math.min(TileMap.pixelWidth, this.posX + (this.dx >> 8))), Math.max(0, Math.min(TileMap.pixelHeight, this.posY + (this.dy >> 8))));
         break;
      default:
         TileMap.clearObjectCell(this);
         TileMap.setObjectPosition(this, Math.max(0, Math.min(TileMap.pixelWidth, this.posX + (this.dx >> 8))), Math.max(0, Math.min(TileMap.pixelHeight, this.posY + (this.dy >> 8))));
         TileMap.restoreObjectCell(this);
         // While pushed (stateIndex 5) the view scrolls by the same velocity as the unit.
         if (this.stateIndex == 5) {
            GameUtil.canvas.currentLevel.scrollView(this.dx, this.dy);
         }
      }

      this.reloadFrame();
   }

   // Checks whether the cell one step ahead in the given direction accepts this unit.
   boolean canMoveTo(int moveX, int moveY, int dir) {
      int offsetX = this.stepAlongX(dir);
      int offsetY = this.stepAlongY(dir);
      // The move argument is shifted like a velocity (>> 8), so callers pass 8.8 values. update
      // passes dx as moveX and dy as moveY, matching how commit pairs them.
      int targetX = this.posX + offsetX + (moveX >> 8);
      int targetY = this.posY + offsetY + (moveY >> 8);
      // loadCellAt fills the shared TileMap.cellParams, cellKind and cellSubtype read below, so no
      // other cell may be loaded in between.
      TileMap.loadCellAt(targetX / TileMap.TILE_WIDTH, targetY / TileMap.TILE_HEIGHT);
      // The target is accepted only when cellParams[1] is 0 or equals this unit's index, cellKind
      // equals the unit's stored layer, and cellSubtype is 0 or 5.
      if (TileMap.cellParams[1] == 0 || TileMap.cellParams[1] == this.index) {
         if (TileMap.cellKind != this.layer) {
            return false;
         }

         if (TileMap.cellSubtype != 0 && TileMap.cellSubtype != 5) {
            return false;
         }

         return true;
      }

      return false;
   }

   /**
    * Decodes the refState bit fields, resets stepCount, then brings the state in line with the
    * canvas flags for the kinds that follow them.
    */
   public void refresh() {
      this.flagSlot = this.getFlip();
      this.triggerId = this.getAnimIndex();
      this.palette = this.getPalette();
      this.maxSteps = this.getGroup();
      this.priority = this.getPriority();
      this.stepCount = 0;
      switch(this.type) {
      case 5:
         if (this.stateIndex == 1) {
            GameUtil.canvas.setFlag(this.flagSlot, this.triggerId, true);
         } else if (this.stateIndex == 0 && this.flagSlot == 1) {
            GameUtil.canvas.setFlag(this.flagSlot, this.triggerId, false);
         }
         break;
      case 9:
         if (GameUtil.canvas.flags[this.triggerId]) {
            // With its flag set, kind 9 jumps straight to full extension and tags every cell at
            // once, e.g. maxSteps 3 tags the cells 1, 2 and 3 tiles away.
            this.stepCount = this.maxSteps;

            for(int i = 1; i <= this.maxSteps; ++i) {
               TileMap.setCellValue(this.cellX + TileMap.neighborDx[this.direction] * i, this.cellY + TileMap.neighborDy[this.direction] * i, this.slot + TileMap.FIELD_SLOT_0, this.index);
            }

            this.setState(1);
         } else {
            this.stepCount = 0;

            for(int i = 1; i <= this.maxSteps; ++i) {
               // When the flag is clear, every possible extension cell has field slot+5 reset to
               // 0.
               TileMap.setCellValue(this.cellX + TileMap.neighborDx[this.direction] * i, this.cellY + TileMap.neighborDy[this.direction] * i, this.slot + TileMap.FIELD_SLOT_0, 0);
            }

            this.setState(0);
         }
         break;
      case 10:
      case 11:
         if (GameUtil.canvas.flags[this.triggerId]) {
            this.setState(1);
         } else {
            this.setState(0);
         }
         break;
      case 12:
      case 13:
         if (this.triggerId == 23) {
            System.out.println("");
         }

         // Kinds 12 and 13 follow their flag only when flagSlot is 0.
         if (this.flagSlot == 0) {
            if (GameUtil.canvas.flags[this.triggerId]) {
               this.setState(1);
            } else {
               this.setState(0);
            }
         }
         break;
      case 36:
         // Kind 36 becomes inactive when its non-zero trigger flag is already set, so update no
         // longer commits it.
         if (this.triggerId != 0 && GameUtil.canvas.flags[this.triggerId]) {
            this.active = false;
         }
      }

   }

   // Bit fields of the packed spawn parameter.
   int getFlip() {
      // Bit 0; e.g. refState 0x0305 gives flip 1, animIndex 2 and palette 3.
      return super.refState & 1;
   }

   int getAnimIndex() {
      // Bits 1-7, giving 0 to 127.
      return super.refState >> 1 & 127;
   }

   int getPalette() {
      return super.refState >> 8 & 255;
   }

   int getGroup() {
      return super.refState >> 16 & 255;
   }

   int getPriority() {
      // The top byte; masking after the shift keeps the result in 0 to 255 even when refState is
      // negative.
      return super.refState >> 24 & 255;
   }

   /**
    * Kinds 6-8 resting on a cell whose FIELD_SUBTYPE is 5 and whose FIELD_SLOT_0 is 0 end the
    * player's interaction and move to state 2.
    */
   void checkGoal() {
      int cellValue = TileMap.getCellField(this.cellX, this.cellY, TileMap.FIELD_SUBTYPE);
      switch(this.type) {
      case 6:
      case 7:
      case 8:
         if (cellValue == 5 && TileMap.getCellField(this.cellX, this.cellY, TileMap.FIELD_SLOT_0) == 0) {
            GameUtil.canvas.currentLevel.endInteract();
            this.setState(2);
         }
         break;
      default:
      }
   }
}

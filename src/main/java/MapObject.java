/**
 * Abstract base for map actors that adds movement, combat and grid fields to Actor and leaves
 * update, initState, render and setState to each subclass. Direction codes 0 to 7 go through
 * setVelocityByDirection into dx and dy, which getFacing reads back. The step methods turn a
 * direction into an offset through the TileMap neighbour tables. takeHit drains timer and calls
 * the subclass's setState with 9 or 14.
 */
public abstract class MapObject extends Actor {
  int speed;
  int tickCount;
  int timer;
  boolean stunned;
  int dy;
  int dx;
  int hitCount;
  int rangeLimit;
  int knockbackDirection;
  int offsetX;
  int scoreValue;
  int jumpHeight;
  int maxSpeed;
  int nextState;
  int cellX;
  int cellY;
  int queueIndex;
  int kills;
  int gravity;
  int direction;
  int damage;
  int health;
  // Shared map-object fields, written by TileMap and read by each subclass.
  int layer;
  int slot;
  int index;
  int refState;
  int triggerId;
  int flagSlot;
  int nextX;
  int nextY;
  int nextCellX;
  int nextCellY;
  boolean active = true;
  boolean timerActive;
  int palette;

  public MapObject() {
  }

  public MapObject(int animIndex, int frame) {
    super(animIndex, frame);
  }

  void setPosition(int x, int y) {
    setPos(x, y);
  }

  abstract void update();

  abstract void initState();

  abstract void render();

  abstract void setState(int newState);

  // Step length depends on the actor kind, scaled by the direction table
  public int stepAlongX(int direction) {
    int step;
    // Type 43 gets 20 here but 16 in stepAlongY. For example, a neighborDx of -1 gives -20, while
    // type 0 gives -5.
    switch (type) {
      case 0:
        step = 5;
        break;
      case 43:
        step = 20;
        break;
      default:
        step = 8;
        break;
    }
    return step * TileMap.neighborDx[direction];
  }

  public int stepAlongY(int direction) {
    int step;
    switch (type) {
      case 0:
        step = 5;
        break;
      case 43:
        step = 16;
        break;
      default:
        step = 8;
        break;
    }
    return step * TileMap.neighborDy[direction];
  }

  public void setDirection(int direction) {
    this.direction = direction;
    // Only direction 3 mirrors. Diagonals 6 and 7, which also move toward positive x, leave
    // mirrored false.
    mirrored = direction == 3;
  }

  void setVelocityByDirection(int direction) {
    // Both are zeroed first, so a code outside 0 to 7 leaves the object still. Diagonals halve
    // with integer division: speed 5 gives 2 on each axis, and speed 1 gives 0.
    dy = 0;
    dx = 0;
    switch (direction) {
      case 0:
        dy = -speed;
        break;
      case 1:
        dx = -speed;
        break;
      case 2:
        dy = speed;
        break;
      case 3:
        dx = speed;
        break;
      case 4:
        dy = -speed / 2;
        dx = -speed / 2;
        break;
      case 5:
        dy = speed / 2;
        dx = -speed / 2;
        break;
      case 6:
        dy = speed / 2;
        dx = speed / 2;
        break;
      case 7:
        dy = -speed / 2;
        dx = speed / 2;
        break;
    }
  }
  void clearVelocity() {
    dx = dy = 0;
  }
  void takeHit(int direction, int knockbackSpeed, int amount) {
    // States 8, 9 and 14 ignore hits. Since 9 and 14 are the states set below, a hit during
    // knockback or after the timer has run out does nothing.
    if (this.stateIndex == 9 || this.stateIndex == 14 || this.stateIndex == 8) {
      return;
    }

    if(!stunned) {
      if(this.stateIndex != 30 ) {
        // The timer is clamped at zero, so an amount larger than the remaining timer cannot
        // push it negative.
        this.timer = Math.max(0, this.timer - amount);
        // For example, timer 3 and amount 2 leave 1, which starts knockback. Amount 5 leaves 0, so
        // the object stops and enters state 14.
        if (this.timer > 0) {
          this.knockbackDirection = direction;
          setState(9);
          // Assigned after setState(9), so it overrides any speed that call sets.
          speed = knockbackSpeed;
        } else {
          speed = 0;
          clearVelocity();
          setState(14);
        }
      }
    }
  }

  int getFacing() {
    // The dominant axis decides. Equal nonzero magnitudes, as diagonals produce, fall through to
    // -1. At rest, the object faces 2 when its posY is below the current level's posY, and 0
    // otherwise.
    if (Math.abs(dx) < Math.abs(dy) && dy > 0) {
      return 2;
    }
    if (Math.abs(dx) > Math.abs(dy) && dx > 0) {
      return 3;
    }

    if (Math.abs(dx) < Math.abs(dy) && dy < 0) {
      return 0;
    }
    if (Math.abs(dx) > Math.abs(dy) && dx < 0) {
      return 1;
    }
    if (dx == 0 && dy == 0) {
      return posY > GameUtil.canvas.currentLevel.posY ? 2 : 0;
    }
    return -1;
  }

  /**
   * Returns 0 when neither coordinate matches this unit's cellX or cellY.
   */
  int compareSide(int x, int y) {
    // x is tested first, so a point on the unit's own cell returns 0.
    if (x == cellX) {
      return y > cellY ? 2 : 0;
    } else if (y == cellY) {
      return x > cellX ? 3 : 1;
    }
    return 0;
  }

  int pickDirection(int direction, int x, int y) {
    int n = 0;
    // In setVelocityByDirection's codes, the result points away from (x, y). For example, posY 10
    // and y 50 give 0, a negative dy; equal coordinates give 2 or 3.
    switch (direction) {
      case 0:
      case 2:
        n = (posY < y ? 0 : 2);
        break;
      case 1:
      case 3:
        n = (posX < x ? 1 : 3);
        break;
      // Directions other than 0..3 yield 0.
      default:
        break;
    }
    return n;
  }
}

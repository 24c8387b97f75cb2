/**
 * Integer axis-aligned rectangle stored as an origin plus width and height, with a mode field that
 * no geometry method reads. Mutators change the rectangle in place, while intersection and union
 * return new instances. Edge rules differ: containsPoint excludes the border, whereas
 * intersectsRect and outcode include it.
 */
public class Rect {
  /**
   * Each flag is a single bit, so outcode can OR one horizontal and one vertical flag; a point
   * above and to the left gives 1 | 8 = 9.
   */
  public static final int OUT_TOP = 1;
  public static final int OUT_RIGHT = 2;
  public static final int OUT_BOTTOM = 4;
  public static final int OUT_LEFT = 8;

  int mode;
  int x;
  int y;
  int width;
  int height;

  public Rect() {
    this.x = this.y = this.width = this.height = this.mode = 0;
  }

  /**
   * width, height and mode keep their default 0, so the result is empty.
   */
  public Rect(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public Rect(int x, int y, int w, int h) {
    this.x = x;
    this.y = y;
    this.width = w;
    this.height = h;
  }

  void copyBounds(Rect rect) {
    setBounds(rect.x, rect.y, rect.width, rect.height);
  }

  void setBounds(int x, int y, int w, int h) {
    this.x = x;
    this.y = y;
    this.width = w;
    this.height = h;
  }

  void copyPosition(Rect rect) {
    setPosition(rect.x, rect.y);
  }

  void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  void copySize(Rect rect) {
    setExtent(rect.width, rect.height);
  }

  void setExtent(int w, int h) {
    this.width = w;
    this.height = h;
  }

  void setMode(int mode) {
    this.mode = mode;
  }

  void reset() {
    this.x = this.y = this.width = this.height = this.mode = 0;
  }
  public void setSize(int w, int h) {
    this.width = w;
    this.height = h;
  }

  public boolean containsPoint(int x, int y) {
    int w = this.width;
    int h = this.height;
    int x0 = this.x;
    int y0 = this.y;
    // Bounds are strict: Rect(0,0,10,10) contains (5,5) but not (0,5) or (10,5).
    if ((w <= 0) || (h <= 0)) {
      return false;
    }
    return (x > x0) && (x < x0 + w) && (y > y0) && (y < y0 + h);
  }

  public boolean intersectsRect(int x, int y, int w, int h) {
    int tw = this.width;
    int th = this.height;
    int x0 = this.x;
    int y0 = this.y;
    // Bounds are inclusive, so rectangles that only touch count; (0,0,10,10) meets (10,0,5,5).
    return (x + w >= x0) && (x0 + tw >= x) && (y + h >= y0) && (y0 + th >= y);
  }

  public boolean intersects(Rect r) {
    return intersectsRect(r.x, r.y, r.width, r.height);
  }

  public Rect intersection(Rect r) {
    int left = this.x;
    int top = this.y;
    int otherLeft = r.x;
    int otherTop = r.y;
    int right = left + this.width;
    int bottom = top + this.height;
    int otherRight = otherLeft + r.width;
    int otherBottom = otherTop + r.height;
    if (left < otherLeft) {
      left = otherLeft;
    }
    if (top < otherTop) {
      top = otherTop;
    }
    if (right > otherRight) {
      right = otherRight;
    }
    if (bottom > otherBottom) {
      bottom = otherBottom;
    }
    // Clamped to zero, so disjoint inputs give an empty Rect: (0,0,5,5) with (10,10,5,5) yields
    // origin (10,10) and size 0 by 0.
    int w = right - left;
    if (w < 0) {
      w = 0;
    }
    int h = bottom - top;
    if (h < 0) {
      h = 0;
    }
    return new Rect(left, top, w, h);
  }

  public Rect union(Rect r) {
    int left = Math.min(this.x, r.x);
    int right = Math.max(this.x + this.width, r.x + r.width);
    int top = Math.min(this.y, r.y);
    int bottom = Math.max(this.y + this.height, r.y + r.height);
    // Sizes are not checked, so an empty rectangle still stretches the result to cover its origin.
    return new Rect(left, top, right - left, bottom - top);
  }

  /**
   * A point past the far edge becomes the new edge: Rect(0,0,10,10) expanded to (15,-5) becomes
   * (0,-5,15,15).
   */
  public void expandTo(int x, int y) {
    int minX = Math.min(this.x, x);
    int maxX = Math.max(this.x + this.width, x);
    int minY = Math.min(this.y, y);
    int maxY = Math.max(this.y + this.height, y);
    this.x = minX;
    this.y = minY;
    this.width = maxX - minX;
    this.height = maxY - minY;
  }

  /**
   * Computes the same bounds as union, but stores them in this instance instead of a new one.
   */
  public void unionWith(Rect r) {
    int newX = Math.min(this.x, r.x);
    int newRight = Math.max(this.x + this.width, r.x + r.width);
    int newY = Math.min(this.y, r.y);
    int newBottom = Math.max(this.y + this.height, r.y + r.height);
    this.x = newX;
    this.y = newY;
    this.width = newRight - newX;
    this.height = newBottom - newY;
  }

  public void inflate(int dx, int dy) {
    this.x -= dx;
    this.y -= dy;
    // Keeps the centre fixed. Negative values shrink the rectangle and can make width or height
    // negative, which isEmpty reports as empty.
    this.width += dx * 2;
    this.height += dy * 2;
  }

  /**
   * Moves only the right and bottom edges; x and y stay where they are.
   */
  public void grow(int dx, int dy) {
    this.width += dx;
    this.height += dy;
  }

  public boolean equalsRect(Rect r) {
    // Compares origins only, so rectangles of different sizes at the same x and y count as equal.
    return equalsPosition(r.x, r.y);
  }

  public boolean equalsPosition(int x, int y) {
    return (this.x == x) && (this.y == y);
  }

  public boolean isEmpty() {
    return (this.width <= 0) || (this.height <= 0);
  }

  public int outcode(int x, int y) {
    int code = 0;
    if (x < this.x) {
      code |= OUT_LEFT;
    } else if (x > this.x + this.width) {
      code |= OUT_RIGHT;
    }
    if (y < this.y) {
      code |= OUT_TOP;
    } else if (y > this.y + this.height) {
      code |= OUT_BOTTOM;
    }
    return code;
  }
}

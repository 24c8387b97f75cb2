/*
 * Reads a packed animation resource from a DataInputStream into flat short arrays and draws single
 * frames from them. readFrom must run before the other methods, because it fills the counts and
 * tables that getAnimFrame, getFrameDuration and drawFrame index into, and none of them checks
 * that it has run. An animation maps each step to a frame index and, optionally, a duration.
 * drawFrame expands one frame into its placements and passes each placement's module record to
 * GameUtil.drawRotatedImage.
 */
import java.io.DataInputStream;

/**
 * Animation data read from a stream. modules hold five shorts per image region, framePlacements hold
 * four per placement, and boxes0, boxes1 and boxes2 hold four per box, followed by each
 * animation's frame and duration tables.
 */
public class AnimSet
{
  int moduleCount;

  int frameCount;

  int animCount;

  short[] modules;

  short[][] framePlacements;

  short[][] animFrames;

  byte[][] frameDurations;

  short boxCount0;

  short boxCount1;

  short boxCount2;

  short[][] boxes0;

  short[][] boxes1;

  short[][] boxes2;

  /**
   * Read once from the stream for all animations; when false, frameDurations stays null and
   * getFrameDuration reports 1.
   */
  boolean hasDurations = false;

  boolean prepared = false;

  void readFrom(DataInputStream stream)
    throws Exception
  {
    // Every value is stored as a signed short; drawFrame masks module fields with 0xFFFF, so a
    // stored -1 is used as 65535.
    this.moduleCount = stream.readShort();
    this.modules = new short[this.moduleCount * 5];
    for (int i = 0; i < this.moduleCount; i++)
    {
      this.modules[(i * 5)] = stream.readShort();
      this.modules[(i * 5 + 1)] = stream.readShort();
      this.modules[(i * 5 + 2)] = stream.readShort();
      this.modules[(i * 5 + 3)] = stream.readShort();
      this.modules[(i * 5 + 4)] = stream.readShort();
    }
    this.frameCount = stream.readShort();
    this.framePlacements = new short[this.frameCount][];
    this.boxes0 = new short[this.frameCount][];
    this.boxes1 = new short[this.frameCount][];
    this.boxes2 = new short[this.frameCount][];
    for (int e = 0; e < this.frameCount; e++)
    {
      // Each frame carries its own placement count, and a placement is four shorts, so a count of
      // 3 fills 12 entries.
      short placementCount = stream.readShort();
      this.framePlacements[e] = new short[placementCount * 4];
      for (int i = 0; i < placementCount; i++)
      {
        this.framePlacements[e][(i * 4)] = stream.readShort();
        this.framePlacements[e][(i * 4 + 1)] = stream.readShort();
        this.framePlacements[e][(i * 4 + 2)] = stream.readShort();
        this.framePlacements[e][(i * 4 + 3)] = stream.readShort();
      }
      // boxCount0, boxCount1 and boxCount2 hold only the last frame's counts once reading
      // ends.
      this.boxCount0 = stream.readShort();
      // A frame with no boxes still gets a non-null one-element array, so the row can be indexed
      // without a null check; its length divided by 4 still gives 0.
      this.boxes0[e] = (this.boxCount0 == 0 ? new short[1] : new short[this.boxCount0 * 4]);
      for (int i = 0; i < this.boxCount0; i++) {
        this.boxes0[e][(i * 4)] = stream.readShort();
        this.boxes0[e][(i * 4 + 1)] = stream.readShort();
        this.boxes0[e][(i * 4 + 2)] = stream.readShort();
        this.boxes0[e][(i * 4 + 3)] = stream.readShort();
      }
      this.boxCount1 = stream.readShort();
      this.boxes1[e] = (this.boxCount1 == 0 ? new short[1] : new short[this.boxCount1 * 4]);
      for (int i = 0; i < this.boxCount1; i++) {
        this.boxes1[e][(i * 4)] = stream.readShort();
        this.boxes1[e][(i * 4 + 1)] = stream.readShort();
        this.boxes1[e][(i * 4 + 2)] = stream.readShort();
        this.boxes1[e][(i * 4 + 3)] = stream.readShort();
      }
      this.boxCount2 = stream.readShort();
      this.boxes2[e] = (this.boxCount2 == 0 ? new short[1] : new short[this.boxCount2 * 4]);
      for (int i = 0; i < this.boxCount2; i++) {
        this.boxes2[e][(i * 4)] = stream.readShort();
        this.boxes2[e][(i * 4 + 1)] = stream.readShort();
        this.boxes2[e][(i * 4 + 2)] = stream.readShort();
        this.boxes2[e][(i * 4 + 3)] = stream.readShort();
      }
    }
    this.animCount = stream.readShort();
    this.hasDurations = stream.readBoolean();
    this.animFrames = new short[this.animCount][];
    if (this.hasDurations) {
      this.frameDurations = new byte[this.animCount][];
    }
    // Within each animation, all frame shorts come before its duration bytes.
    for (int e = 0; e < this.animCount; e++)
    {
      short length = stream.readShort();
      this.animFrames[e] = new short[length];
      if (this.hasDurations) {
        this.frameDurations[e] = new byte[length];
      }
      for (int i = 0; i < length; i++) {
        this.animFrames[e][i] = stream.readShort();
      }
      if (this.hasDurations) {
        for (int i = 0; i < length; i++) {
          this.frameDurations[e][i] = stream.readByte();
        }
      }
    }
  }

  public int getAnimFrame(int animIndex, int frameIndex)
  {
    // Out-of-range animation or step indices return -1 rather than throwing; a valid entry is the
    // stored frame index, sign-extended from its short.
    if ((animIndex < 0) || (animIndex >= this.animCount)) {
      return -1;
    }
    if ((frameIndex < 0) || (frameIndex >= this.animFrames[animIndex].length)) {
      return -1;
    }
    return this.animFrames[animIndex][frameIndex];
  }

  public int getFrameDuration(int animIndex, int frameIndex)
  {
    if ((animIndex < 0) || (animIndex >= this.animCount)) {
      return -1;
    }
    // The step range comes from animFrames, whose rows have the same lengths as the duration rows.
    if ((frameIndex < 0) || (frameIndex >= this.animFrames[animIndex].length)) {
      return -1;
    }
    // Without a duration table, every valid frame lasts 1.
    return this.hasDurations ? this.frameDurations[animIndex][frameIndex] : 1;
  }

  int flipLowBit(int value)
  {
    // Since & binds tighter than ^, and ^ tighter than |, this keeps every bit but the lowest and
    // XORs the lowest with 1, so 6 becomes 7 and 7 becomes 6.
    return value & 0xFFFFFFFE | value & 0x1 ^ 0x1;
  }

  /**
   * frame selects a row of framePlacements. Each placement's first short picks a five-short record
   * in modules.
   */
  public void drawFrame(int x, int y, int frame, boolean mirrored)
    throws Exception
  {
    short[] spritePlacements = this.framePlacements[frame];
    for (int i = 0; i < spritePlacements.length; i += 4)
    {
      // Masking reads the module index as unsigned, so a stored -1 selects module 65535, not a
      // negative index.
      int moduleIndex = spritePlacements[i] & 0xFFFF;
      short offsetX = spritePlacements[(i + 1)];
      short offsetY = spritePlacements[(i + 2)];
      short transform = spritePlacements[(i + 3)];

      int imageIndex = this.modules[(moduleIndex * 5)] & 0xFFFF;

      // The frame origin and the placement offsets are passed separately, with the placement's
      // transform and the mirrored flag, so GameUtil.drawRotatedImage combines them.
      GameUtil.drawRotatedImage(x, y, offsetX, offsetY,
          this.modules[(moduleIndex * 5 + 1)] & 0xFFFF,
          this.modules[(moduleIndex * 5 + 2)] & 0xFFFF,
          this.modules[(moduleIndex * 5 + 3)] & 0xFFFF,
          this.modules[(moduleIndex * 5 + 4)] & 0xFFFF,
          transform, imageIndex, mirrored);
    }
  }
}

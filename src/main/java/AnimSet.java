import java.io.DataInputStream;

/**
 * Animation data read from a stream. conditions hold five shorts per sprite set, actions hold four
 * per placement, and prereqs, effects and flags hold four per record, followed by the choice
 * target tables.
 */
public class AnimSet
{
  int conditionCount;

  int eventCount;

  int choiceCount;

  short[] conditions;

  short[][] actions;

  short[][] choiceTargets;

  byte[][] choiceFlagBytes;

  short prereqCount;

  short effectCount;

  short flagCount;

  short[][] prereqs;

  short[][] effects;

  short[][] flags;

  boolean hasFlags = false;

  boolean prepared = false;

  void readFrom(DataInputStream stream)
    throws Exception
  {
    this.conditionCount = stream.readShort();
    this.conditions = new short[this.conditionCount * 5];
    for (int i = 0; i < this.conditionCount; i++)
    {
      this.conditions[(i * 5)] = stream.readShort();
      this.conditions[(i * 5 + 1)] = stream.readShort();
      this.conditions[(i * 5 + 2)] = stream.readShort();
      this.conditions[(i * 5 + 3)] = stream.readShort();
      this.conditions[(i * 5 + 4)] = stream.readShort();
    }
    this.eventCount = stream.readShort();
    this.actions = new short[this.eventCount][];
    this.prereqs = new short[this.eventCount][];
    this.effects = new short[this.eventCount][];
    this.flags = new short[this.eventCount][];
    for (int e = 0; e < this.eventCount; e++)
    {
      short placementCount = stream.readShort();
      this.actions[e] = new short[placementCount * 4];
      for (int i = 0; i < placementCount; i++)
      {
        this.actions[e][(i * 4)] = stream.readShort();
        this.actions[e][(i * 4 + 1)] = stream.readShort();
        this.actions[e][(i * 4 + 2)] = stream.readShort();
        this.actions[e][(i * 4 + 3)] = stream.readShort();
      }
      // prereqCount, effectCount and flagCount hold only the last event's counts once reading
      // ends.
      this.prereqCount = stream.readShort();
      // A zero count still allocates one short, so every row is non-null and non-empty.
      this.prereqs[e] = (this.prereqCount == 0 ? new short[1] : new short[this.prereqCount * 4]);
      for (int i = 0; i < this.prereqCount; i++) {
        this.prereqs[e][(i * 4)] = stream.readShort();
        this.prereqs[e][(i * 4 + 1)] = stream.readShort();
        this.prereqs[e][(i * 4 + 2)] = stream.readShort();
        this.prereqs[e][(i * 4 + 3)] = stream.readShort();
      }
      this.effectCount = stream.readShort();
      this.effects[e] = (this.effectCount == 0 ? new short[1] : new short[this.effectCount * 4]);
      for (int i = 0; i < this.effectCount; i++) {
        this.effects[e][(i * 4)] = stream.readShort();
        this.effects[e][(i * 4 + 1)] = stream.readShort();
        this.effects[e][(i * 4 + 2)] = stream.readShort();
        this.effects[e][(i * 4 + 3)] = stream.readShort();
      }
      this.flagCount = stream.readShort();
      this.flags[e] = (this.flagCount == 0 ? new short[1] : new short[this.flagCount * 4]);
      for (int i = 0; i < this.flagCount; i++) {
        this.flags[e][(i * 4)] = stream.readShort();
        this.flags[e][(i * 4 + 1)] = stream.readShort();
        this.flags[e][(i * 4 + 2)] = stream.readShort();
        this.flags[e][(i * 4 + 3)] = stream.readShort();
      }
    }
    this.choiceCount = stream.readShort();
    this.hasFlags = stream.readBoolean();
    this.choiceTargets = new short[this.choiceCount][];
    if (this.hasFlags) {
      this.choiceFlagBytes = new byte[this.choiceCount][];
    }
    // Within each choice, all target shorts come before its flag bytes.
    for (int e = 0; e < this.choiceCount; e++)
    {
      short targetCount = stream.readShort();
      this.choiceTargets[e] = new short[targetCount];
      if (this.hasFlags) {
        this.choiceFlagBytes[e] = new byte[targetCount];
      }
      for (int i = 0; i < targetCount; i++) {
        this.choiceTargets[e][i] = stream.readShort();
      }
      if (this.hasFlags) {
        for (int i = 0; i < targetCount; i++) {
          this.choiceFlagBytes[e][i] = stream.readByte();
        }
      }
    }
  }

  public int getChoiceTarget(int choiceIndex, int destinationIndex)
  {
    // Out-of-range indices give -1 rather than throwing.
    if ((choiceIndex < 0) || (choiceIndex >= this.choiceCount)) {
      return -1;
    }
    if ((destinationIndex < 0) || (destinationIndex >= this.choiceTargets[choiceIndex].length)) {
      return -1;
    }
    return this.choiceTargets[choiceIndex][destinationIndex];
  }

  public int getChoiceFlag(int choiceIndex, int destinationIndex)
  {
    if ((choiceIndex < 0) || (choiceIndex >= this.choiceCount)) {
      return -1;
    }
    if ((destinationIndex < 0) || (destinationIndex >= this.choiceTargets[choiceIndex].length)) {
      return -1;
    }
    // Without a flag table, every valid target reports 1.
    return this.hasFlags ? this.choiceFlagBytes[choiceIndex][destinationIndex] : 1;
  }

  int flipLowBit(int value)
  {
    // Operator precedence makes this (value & ~1) | ((value & 1) ^ 1), which toggles bit 0. For
    // example, 6 gives 7 and 7 gives 6.
    return value & 0xFFFFFFFE | value & 0x1 ^ 0x1;
  }

  /**
   * frame selects a row of actions. Each placement's first short picks a five-short record
   * in conditions.
   */
  public void applyEffects(int x, int y, int frame, boolean mirrored)
    throws Exception
  {
    short[] spritePlacements = this.actions[frame];
    for (int i = 0; i < spritePlacements.length; i += 4)
    {
      // Masking with 0xFFFF reads shorts as unsigned, so indices up to 65535 work.
      int spriteSetIndex = spritePlacements[i] & 0xFFFF;
      short offsetX = spritePlacements[(i + 1)];
      short offsetY = spritePlacements[(i + 2)];
      short transform = spritePlacements[(i + 3)];

      int imageIndex = this.conditions[(spriteSetIndex * 5)] & 0xFFFF;

      GameUtil.drawRotatedImage(x, y, offsetX, offsetY,
          this.conditions[(spriteSetIndex * 5 + 1)] & 0xFFFF,
          this.conditions[(spriteSetIndex * 5 + 2)] & 0xFFFF,
          this.conditions[(spriteSetIndex * 5 + 3)] & 0xFFFF,
          this.conditions[(spriteSetIndex * 5 + 4)] & 0xFFFF,
          transform, imageIndex, mirrored);
    }
  }
}

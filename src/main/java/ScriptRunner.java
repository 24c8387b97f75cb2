/*
 * Interprets a compiled event script read from a resource. loadScript reads the header into
 * scriptData and loads event 0, and each event is decoded into rows of shorts holding an opcode,
 * an argument count and typed operands, with string operands moved into the shared strings table.
 * startScript points currentScript and currentPc at an event, and runLoop repeatedly calls
 * executeNext, which copies the row's operand values into args, advances the pc and dispatches
 * either to an interpreter opcode (negative) or to a game action on GameUtil.canvas. Calls push
 * script and pc onto callStack, and running off the end of an event pops back to the caller or
 * resets everything.
 */
import java.io.DataInputStream;
import java.util.Vector;

public class ScriptRunner
{
  /**
   * Negative opcodes are handled by the interpreter itself, while non-negative ones are dispatched
   * to game actions in executeNext.
   */
  static final int OP_CHECK_CONDITION = -1;

  static final int OP_CALL = -2;

  static final int OP_RETURN = -3;

  static final int OP_RESET = -4;

  static final int OP_LOAD_SCRIPT = -5;

  static final int OP_UNLOAD_EVENT = -6;

  /**
   * readOperand reads a short for types 10, 11, 12 and 17, a byte for 15 and 16, and a
   * length-prefixed char string for 13 and 14. Only TYPE_VARIABLE changes meaning later, because
   * compareOperands treats its value as an index into scriptData.
   */
  static final int TYPE_VARIABLE = 10;

  static final int TYPE_SHORT_VALUE = 11;

  static final int TYPE_SHORT_VALUE_2 = 12;

  static final int TYPE_STRING = 13;

  static final int TYPE_STRING_2 = 14;

  static final int TYPE_BYTE_VALUE = 15;

  static final int TYPE_BYTE_VALUE_2 = 16;

  static final int TYPE_SHORT_VALUE_3 = 17;

  static final int CMP_EQUAL = 10;

  static final int CMP_NOT_EQUAL = 11;

  static final int CMP_LESS = 12;

  static final int CMP_GREATER = 13;

  static final int CMP_LESS_EQUAL = 14;

  static final int CMP_GREATER_EQUAL = 15;

  public static byte[] scriptData;

  /**
   * A slot holding an empty string counts as free and is refilled by the next string operand read.
   */
  public static Vector strings = new Vector();

  /**
   * Indexed by event, then entry, and an event stays null until loaded. Ordinary entries are
   * opcode, count, then type/value pairs. Condition entries are -1, count, then leftType, left,
   * comparator, rightType and right per comparison, then a jump offset.
   */
  public static short[][][] events;

  /**
   * Holds only the operand values of the entry being executed, so its ten slots bound how many
   * operands an ordinary entry can pass.
   */
  public static short[] args;

  public static short[][] callStack;

  public static int stackDepth;

  public static short currentScript;

  public static short currentPc;

  public static boolean running;

  static String resourcePath;

  /**
   * Holds 0 after reset, 1 after startScript or tryResume, 2 after pause from a non-zero state,
   * and 3 after requestInput.
   */
  static int state;

  static int pendingChar;

  static int currentOp = 0;

  static void loadDefaultScript()
  {
    loadScript("/res/date/script.bin");
  }

  /**
   * Loading event 0 with seekOnly false also rereads the header, replacing scriptData and the
   * events array, so every cached event is discarded.
   */
  static void loadScript(String resourcePath)
  {
    try
    {
      ScriptRunner.resourcePath = resourcePath;
      callStack = new short[8][2];
      stackDepth = 0;
      currentScript = 0;
      currentPc = 0;
      loadEvent(currentScript, false);
      args = new short[10];
    } catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private static void readHeader(DataInputStream stream, boolean seekOnly)
  {
    try
    {
      // The file starts with a short header size, that many variable bytes and a short event
      // count. Seek mode skips headerSize + 2 bytes past the size, so scriptData and events stay
      // as they are.
      short headerSize = stream.readShort();
      if (seekOnly)
      {
        stream.skipBytes(headerSize + 2);
      } else
      {
        scriptData = new byte[headerSize];
        for (int index = 0; index < headerSize; index++)
        {
          scriptData[index] = stream.readByte();
        }
        events = new short[stream.readShort()][][];
      }
    } catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  static void loadEvent(int eventIndex, boolean seekOnly)
  {
    try
    {
      // In seek mode an event that is already loaded is reused. With seekOnly false the event is
      // always reread.
      if (seekOnly && events[eventIndex] != null)
      {
        return;
      }
      DataInputStream stream = new DataInputStream("a".getClass().getResourceAsStream(resourcePath));
      readHeader(stream, seekOnly);
      // After the header comes one short per event. The short for eventIndex is read, and that
      // many bytes are skipped from just after it: with eventIndex 2 and a stored 40, four bytes
      // are skipped, the third short is read, then 40 more bytes are skipped.
      stream.skipBytes(eventIndex * 2);
      stream.skipBytes(stream.readShort());
      short eventCount = stream.readShort();
      events[eventIndex] = new short[eventCount][];
      for (int i = 0; i < eventCount; i++)
      {
        int offset = 0;
        short opcode = stream.readShort();
        // The row length follows from this signed byte: 3 operands need 2 + 3*2 = 8 shorts, while
        // a condition with 2 comparisons needs 2 + 2*5 + 1 = 13.
        short argCount = stream.readByte();
        // condition entries hold five values per comparison plus a trailing jump offset
        int eventLength = 2 + argCount * 2;
        if (opcode == OP_CHECK_CONDITION)
        {
          eventLength = 2 + argCount * 5 + 1;
        }
        events[eventIndex][i] = new short[eventLength];
        events[eventIndex][i][offset++] = opcode;
        events[eventIndex][i][offset++] = argCount;
        for (int j = 0; j < argCount; j++)
        {
          if (opcode == OP_CHECK_CONDITION)
          {
            // readOperand writes two shorts but cannot advance the caller's offset, hence the
            // explicit offset += 2 around the comparator byte.
            readOperand(stream, events[eventIndex][i], offset);
            offset += 2;
            events[eventIndex][i][offset++] = stream.readByte();
            readOperand(stream, events[eventIndex][i], offset);
            offset += 2;
          } else
          {
            readOperand(stream, events[eventIndex][i], offset);
            offset += 2;
          }
        }
        if (opcode == OP_CHECK_CONDITION)
        {
          events[eventIndex][i][offset++] = stream.readShort();
        }
      }
      stream.close();
      stream = null;
    } catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private static void unloadEvent(int eventIndex)
  {
    try
    {
      if (events[eventIndex] == null)
      {
        return;
      }
      for (int i = 0; i < events[eventIndex].length; i++)
      {
        // Negative-opcode entries are skipped, including conditions, whose five-short groups do
        // not follow the type/value layout checked below.
        if (events[eventIndex][i][0] >= 0)
        for (int j = 0; j < events[eventIndex][i][1]; j++)
        {
          if ((events[eventIndex][i][2 + j * 2] == TYPE_STRING) || (events[eventIndex][i][2 + j * 2] == TYPE_STRING_2))
          {
            int stringIndex = events[eventIndex][i][2 + j * 2 + 1];
            // Blanking rather than removing keeps every other string index valid and lets
            // readOperand reuse the slot.
            strings.setElementAt("", stringIndex);
          }
        }
      }
      // A null row makes the next seek-mode loadEvent reread the event from the resource.
      events[eventIndex] = null;
    } catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private static void readOperand(DataInputStream stream, short[] event, int offset)
  {
    try
    {
      byte type = stream.readByte();
      short value = 0;
      // An unrecognised type reads nothing more and is stored with value 0.
      switch (type)
      {
        case TYPE_VARIABLE:
        case TYPE_SHORT_VALUE:
        case TYPE_SHORT_VALUE_2:
        case TYPE_SHORT_VALUE_3:
          value = stream.readShort();
          break;
        case TYPE_STRING:
        case TYPE_STRING_2:
          StringBuffer text = new StringBuffer();
          short length = stream.readShort();
          for (int i = 0; i < length; i++)
          {
            text.append(stream.readChar());
          }
          // reuse a freed slot in the string table if there is one
          for (int i = 0; i < strings.size(); i++)
          {
            // The first empty slot is taken. Returning here skips the append below, which would
            // otherwise add the string a second time.
            if (((String) strings.elementAt(i)).equals(""))
            {
              strings.setElementAt(text.toString(), i);
              value = (short) i;
              text = null;
              event[offset++] = type;
              event[offset++] = value;
              return;
            }
          }
          strings.addElement(text.toString());
          value = (short) (strings.size() - 1);
          text = null;
          break;
        case TYPE_BYTE_VALUE:
        case TYPE_BYTE_VALUE_2:
          value = stream.readByte();
          break;
      }
      event[offset++] = type;
      event[offset++] = value;
    } catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private static void checkCondition()
  {
    // Every comparison must hold to fall through. At the first failure the pc skips the condition
    // plus jumpOffset entries: from pc 4 with offset 3 it moves to 8, skipping entries 5 to 7.
    // With a count of 0 the condition always passes.
    short conditionCount = events[currentScript][currentPc][1];
    for (int i = 0; i < conditionCount; i++)
    {
      if (!compareOperands(events[currentScript][currentPc][2 + i * 5], events[currentScript][currentPc][2 + i * 5 + 1], events[currentScript][currentPc][2 + i * 5 + 2], events[currentScript][currentPc][2 + i * 5 + 3], events[currentScript][currentPc][2 + i * 5 + 4]))
      {
        int offsetIndex = events[currentScript][currentPc].length - 1;
        short jumpOffset = events[currentScript][currentPc][offsetIndex];
        currentPc = (short) (currentPc + (jumpOffset + 1));
        return;
      }
    }
    currentPc = (short) (currentPc + 1);
  }

  private static boolean compareOperands(int leftType, int left, int comparator, int rightType, int right)
  {
    // Variables are signed bytes, so they compare in the range -128 to 127.
    if (leftType == TYPE_VARIABLE)
    {
      left = scriptData[left];
    }
    if (rightType == TYPE_VARIABLE)
    {
      right = scriptData[right];
    }
    switch (comparator)
    {
      case CMP_EQUAL:
        return left == right;
      case CMP_NOT_EQUAL:
        return left != right;
      case CMP_LESS:
        return left < right;
      case CMP_GREATER:
        return left > right;
      case CMP_LESS_EQUAL:
        return left <= right;
      case CMP_GREATER_EQUAL:
        return left >= right;
    }
    // An unknown comparator counts as a failed comparison, so checkCondition takes the jump.
    return false;
  }

  static void runLoop()
  {
    if (!running)
    {
      return;
    }
    do
    {
      try
      {
        // Each step's exceptions are caught, so the loop continues. It ends when an action clears
        // running or the pc passes the current event's end; returning to a caller then happens at
        // the start of the next executeNext. After reset nulls events, the && stops at running
        // before events[currentScript] is read.
        executeNext();
      } catch (Exception e)
      {
        e.printStackTrace();
      }
    } while ((running) && (currentPc < events[currentScript].length));
  }

  static void reset()
  {
    state = 0;
    running = false;
    // Unloading frees every string slot and nulls each event, but scriptData and stackDepth are
    // left as they are.
    int count = events.length;
    for (int i = 0; i < count; i++)
    {
      unloadEvent(i);
    }
  }

  static void pause()
  {
    // Pausing from state 0 leaves it at 0, so tryResume will not restart an idle runner.
    if (state != 0)
    {
      state = 2;
    }
    running = false;
  }

  static void requestInput(int value)
  {
    // Ignored when idle, so neither running nor pendingChar changes.
    if (state == 0)
    {
      return;
    }
    state = 3;
    running = false;
    pendingChar = value;
  }

  static boolean tryResume()
  {
    if ((state == 2) || (state == 3))
    {
      state = 1;
      running = true;
      return true;
    }
    return false;
  }

  static void startScript(int scriptIndex)
  {
    state = 1;
    running = true;
    currentScript = (short) scriptIndex;
    currentPc = 0;
    // Seek mode keeps scriptData and cached events, and stackDepth is not cleared here.
    loadEvent(scriptIndex, true);
  }

  static void executeNext() throws Exception
  {
    // A pc outside the event means the event has finished. Saved frames are popped until one has a
    // valid pc, and the run resets when none remain. A while is needed because a call that was its
    // event's last entry saved a pc equal to the event's length.
    while ((currentPc < 0) || (currentPc >= events[currentScript].length))
    {
      if (stackDepth > 0)
      {
        stackDepth--;
        currentScript = callStack[stackDepth][0];
        currentPc = callStack[stackDepth][1];
        loadEvent(currentScript, true);
      } else
      {
        reset();
        return;
      }
    }
    currentOp = events[currentScript][currentPc][0];
    if (currentOp != OP_CHECK_CONDITION)
    {
      short argCount = events[currentScript][currentPc][1];
      // Values sit at positions 3, 5, 7 and so on, after the opcode, the count and each type tag.
      // Types are dropped, so a string operand arrives as its strings index.
      int argOffset = 3;
      for (int i = 0; i < argCount; i++)
      {
        args[i] = events[currentScript][currentPc][argOffset];
        argOffset += 2;
      }
      // The pc advances before dispatch, so OP_CALL saves the following entry as its return point,
      // and a paused script resumes after the pausing action.
      currentPc = (short) (currentPc + 1);
    }
    switch (currentOp)
    {
      // Condition entries skip the advance above, because checkCondition sets the pc itself.
      case OP_CHECK_CONDITION:
        checkCondition();
        break;
      case OP_CALL:
        callStack[stackDepth][0] = currentScript;
        callStack[stackDepth][1] = currentPc;
        stackDepth++;
        currentScript = args[0];
        currentPc = 0;
        loadEvent(currentScript, true);
        break;
      case OP_RETURN:
        // Unwinds one frame, as the loop at the top does. With no caller, the run ends through
        // reset.
        if (stackDepth > 0)
        {
          stackDepth--;
          currentScript = callStack[stackDepth][0];
          currentPc = callStack[stackDepth][1];
          loadEvent(currentScript, true);
        } else
        {
          reset();
          return;
        }
        break;
      case OP_RESET:
        stackDepth = 0;
        currentPc = 0;
        reset();
        break;
      // Only caches args[0]; execution stays in the current script.
      case OP_LOAD_SCRIPT:
        loadEvent(args[0], true);
        break;
      case OP_UNLOAD_EVENT:
        unloadEvent(args[0]);
        break;
      case 27:
        if (args[0] == 0)
        {
          GameUtil.canvas.currentLevel.timer = 100;
        }
        break;
      case 1:
        // Here and in several cases below, a true result from the game call pauses the script,
        // ending runLoop until tryResume continues at the next entry.
        if (GameUtil.canvas.view.showTextPage(args[0], 1, args[1] == 1))
        {
          pause();
        }
        break;
      case 5:
        GameUtil.canvas.setSelector(args[0], args[1], args[2]);
        break;
      case 17:
        requestInput(args[0]);
        break;
      case 14:
        GameUtil.canvas.focusCell(args[0], args[1]);
        pause();
        break;
      case 2:
        if (args[0] == 0)
        {
          if (GameUtil.canvas.currentLevel.startRoute(args[2], args[3]))
          {
            pause();
          }
        } else if (GameUtil.canvas.stage.startObjectRoute(args[0], args[1], args[2], args[3]))
        {
          pause();
        }
        break;
      case 3:
        if (GameUtil.canvas.stage.updateGates(args[0], args[1] == 1))
        {
          pause();
        }
        break;
      case 4:
        if (GameUtil.canvas.stage.updateSwitches(args[0], args[1] == 1))
        {
          pause();
        }
        break;
      case 20:
        GameUtil.canvas.stage.updateLocks(args[0], args[1], args[2]);
        break;
      case 6:
        // Stores a canvas value in variable args[1] for later TYPE_VARIABLE conditions; the byte
        // cast keeps only the low 8 bits.
        scriptData[args[1]] = (byte) GameUtil.canvas.getCondition(args[0]);
        break;
      case 7:
        GameUtil.canvas.setItemFlag(args[0], args[1]);
        break;
      case 22:
        GameUtil.canvas.stage.setObjectEnabled(args[0], args[1], args[2]);
        break;
      case 8:
        // In cases 8, 9 and 11, args[0] of 0 targets the current level, and any other value
        // targets every stage object of that type, not just the first.
        if (args[0] == 0)
        {
          GameUtil.canvas.currentLevel.changeState(args[1], GameUtil.canvas.currentLevel.stateIndex);
        } else
        {
          for (int i = 0; i < TileMap.objectCount; i++)
          {
            if (GameUtil.canvas.stage.objects[i].type == args[0])
            {
              GameUtil.canvas.stage.objects[i].setDirection(args[1]);
            }
          }
        }
        break;
      case 10:
        // A negative cell x or y argument keeps the current level's value.
        if (args[1] < 0)
        {
          GameUtil.canvas.stage.startLevel(args[0], GameUtil.canvas.currentLevel.cellX, args[2] < 0 ? GameUtil.canvas.currentLevel.cellY : args[2], args[3]);
        } else if (args[2] < 0)
        {
          GameUtil.canvas.stage.startLevel(args[0], args[1], GameUtil.canvas.currentLevel.cellY, args[3]);
        } else
        {
          GameUtil.canvas.stage.startLevel(args[0], args[1], args[2], args[3]);
        }
        GameUtil.canvas.saveIfAllowed(1);
        break;
      case 9:
        if (args[0] == 0)
        {
          GameUtil.canvas.currentLevel.setMode(args[1]);
        } else
        {
          for (int i = 0; i < TileMap.objectCount; i++)
          {
            if (GameUtil.canvas.stage.objects[i].type == args[0])
            {
              // Objects of type 44 to 49 are handled as GameUnit.
              if ((GameUtil.canvas.stage.objects[i].type >= 44) && (GameUtil.canvas.stage.objects[i].type <= 49))
              {
                ((GameUnit) GameUtil.canvas.stage.objects[i]).setState(args[1]);
              } else
              {
                GameUtil.canvas.stage.objects[i].setState(args[1]);
              }
            }
          }
        }
        break;
      case 11:
        if (args[0] == 0)
        {
          TileMap.placeObjectInCell(GameUtil.canvas.currentLevel, args[1], args[2]);
        } else
        {
          for (int i = 0; i < TileMap.objectCount; i++)
          {
            if (GameUtil.canvas.stage.objects[i].type == args[0])
            {
              TileMap.placeObjectInCell(GameUtil.canvas.stage.objects[i], args[1], args[2]);
            }
          }
        }
        break;
      case 15:
        // Only a value of exactly 1 sets the flag, whereas cases 25 and 26 treat any non-zero
        // value as true.
        GameUtil.canvas.flags[args[0]] = (args[1] == 1);
        break;
      case 12:
        GameUtil.canvas.stage.triggerEvent(args[0], args[1]);
        break;
      case 25:
        GameUtil.canvas.saveLocked = (args[0] != 0);
        break;
      case 26:
        GameCanvas.resetPending = (args[0] != 0);
        break;
      case 21:
        GameUtil.canvas.stage.setLockTimeout(args[0], args[1]);
        break;
      case 13:
        GameUtil.canvas.stage.resetLocks(args[0]);
        break;
      case 19:
        GameUtil.canvas.stage.lockTrapDoor(args[0]);
        break;
      case 23:
        if (args[0] == 0)
        {
          GameUtil.canvas.resetSelection();
        } else
        {
          GameUtil.canvas.selectCell(args[1], args[2]);
        }
        break;
      case 16:
        GameUtil.canvas.stage.triggerTimers(args[0]);
        break;
      case 18:
        // Stops runLoop without any game call deciding, unlike the conditional pauses above.
        pause();
        break;
      case 24:
        GameUtil.canvas.scheduleSubState(args[0], args[1]);
    }
  }
}

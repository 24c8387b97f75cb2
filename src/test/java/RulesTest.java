import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules the story rests on: the script interpreter, path finding, overlap and modulo. */
public class RulesTest extends Play {
   /**
    * These are the comparator codes and the argument type tags CONST and VAR. NE and CONST share
    * the value 11 but sit in different fields of an entry.
    */
   static final int EQ = 10, NE = 11, LT = 12, GT = 13, LE = 14, GE = 15, CONST = 11, VAR = 10;

   /** Entry {op, count, type/value per argument}: every argument a constant. */
   static short[] op(int code, int... args) {
      // Example: op(7, 100, 1) gives {7, 2, 11, 100, 11, 1}.
      short[] e = new short[2 + 2 * args.length];
      e[0] = (short) code;
      e[1] = (short) args.length;
      for (int k = 0; k < args.length; k++) {
         e[2 + 2 * k] = CONST;
         e[3 + 2 * k] = (short) args[k];
      }
      return e;
   }

   /** Condition entry: comparisons {leftType, left, comparator, rightType, right}, then the jump. */
   static short[] cond(int jump, int[]... cmp) {
      // Example: cond(1, c(5, EQ, 5)) gives {-1, 1, 11, 5, 10, 11, 5, 1}, which is 3 + 5 shorts.
      // The -1 marks a condition.
      short[] e = new short[3 + 5 * cmp.length];
      e[0] = -1;
      e[1] = (short) cmp.length;
      for (int k = 0; k < cmp.length; k++) {
         for (int j = 0; j < 5; j++) {
            e[2 + 5 * k + j] = (short) cmp[k][j];
         }
      }
      e[e.length - 1] = (short) jump;
      return e;
   }

   static int[] c(int l, int cmp, int r) {
      return new int[] {CONST, l, cmp, CONST, r};
   }

   boolean item(int id) throws Exception {
      return p.getBool("GameUtil.canvas.itemFlags[" + id + "]");
   }

   /**
    * Interpreter: each comparator, a failed comparison jumping past the entries it guards, a call
    * returning by op -3 and one by running off its end, the timed wait of op 17 counted down by the
    * game loop with keys dropped meanwhile (J20), pause (op 18) until tryResume, op 10 keeping the
    * hero's cell, and a return to a caller that the callee unloaded. script.bin
    * holds no condition, call or return, so the script is put in memory in place of script 10,
    * which the guard item fires.
    */
   @Test
   public void scriptInterpreter() throws Exception {
      newGame();
      // Comparator 16 is no comparator and must fail. Two comparisons hold only if both do. The
      // VAR case expects 7, the value scriptData holds at index 1 below.
      int[][][] cases = { // comparison, whether it holds
            {c(5, EQ, 5)}, {c(5, EQ, 6)}, {c(5, NE, 6)}, {c(5, NE, 5)}, {c(4, LT, 5)}, {c(5, LT, 5)},
            {c(6, GT, 5)}, {c(5, GT, 5)}, {c(5, LE, 5)}, {c(6, LE, 5)}, {c(5, GE, 5)}, {c(4, GE, 5)},
            {c(-3, LT, 2)}, {c(5, 16, 5)}, {c(1, EQ, 1), c(1, EQ, 2)}, {{VAR, 1, EQ, CONST, 7}}};
      boolean[] holds = {true, false, true, false, true, false, true, false, true, false, true, false, true, false, false, true};
      List<short[]> main = new ArrayList<short[]>();
      for (int k = 0; k < cases.length; k++) {
         // With jump 1, a failed comparison skips the single flag-setting entry after it.
         main.add(cond(1, cases[k]));
         main.add(op(7, 100 + k, 1)); // item flag 100+k: the comparison held
      }
      main.add(cond(2, c(0, EQ, 1)));
      main.add(op(7, 120, 1));
      main.add(op(7, 121, 1));
      main.add(op(7, 122, 1));
      // Event 140 returns at op -3 before setting 131. Event 141 returns by running off its end.
      main.add(op(-2, 140));
      main.add(op(7, 123, 1));
      main.add(op(-2, 141));
      main.add(op(7, 124, 1));
      main.add(op(17, 30));
      main.add(op(7, 125, 1));
      main.add(op(18));
      main.add(op(7, 126, 1));
      main.add(op(10, 0, -1, -1, 0)); // map 0 again, the hero's cell kept
      main.add(op(-2, 142));
      // The interpreter's own event table is changed in place, so script 10 is replaced in the
      // running game.
      short[][][] events = (short[][][]) p.get("ScriptRunner.events");
      events[10] = main.toArray(new short[0][]);
      events[140] = new short[][] {op(7, 130, 1), op(-3), op(7, 131, 1)};
      events[141] = new short[][] {op(7, 132, 1)};
      events[142] = new short[][] {op(-6, 10), op(-3)}; // unloads its caller, then returns to it
      p.set("ScriptRunner.scriptData", new byte[] {0, 7});

      hold(LEFT, 3000, () -> i("ScriptRunner.state") != 0); // the guard item fires script 10
      // State 3 is the timed wait of op 17, and every entry before it has run by now.
      p.waitFor("ScriptRunner.state", 3, 1000);
      for (int k = 0; k < cases.length; k++) {
         assertEquals("case " + k, holds[k], item(100 + k));
      }
      assertTrue("false condition jumps 2 entries", !item(120) && !item(121) && item(122));
      assertTrue("op -3 returns", item(130) && !item(131) && item(123));
      assertTrue("the end of a called script returns", item(132) && item(124));
      assertEquals(0, i("ScriptRunner.stackDepth"));
      int wait = i("ScriptRunner.pendingChar"), x = hx(), y = hy();
      p.press(LEFT);
      Thread.sleep(300);
      // keyState[0] is sampled while LEFT is still held.
      int keys = ((int[]) p.get("GameUtil.canvas.keyState"))[0];
      p.release(LEFT);
      assertEquals("keys dropped while a script runs", 0, keys);
      assertEquals(x, hx());
      assertTrue("wait counted down", i("ScriptRunner.pendingChar") < wait && i("ScriptRunner.pendingChar") > 0);
      assertFalse("waiting", item(125));
      p.waitFor("ScriptRunner.state", 2, 4000); // op 18
      assertTrue(item(125));
      Thread.sleep(300);
      assertFalse("paused", item(126));
      assertEquals(true, p.call("ScriptRunner", "tryResume"));
      p.waitFor("script ended", 1000, () -> item(126) && i("ScriptRunner.state") == 0);
      assertEquals("op 10 with both cells negative keeps the hero's cell", y, hy());
      assertEquals(x, hx());
      assertEquals("nothing to resume", false, p.call("ScriptRunner", "tryResume"));
      p.call("ScriptRunner", "pause");
      assertEquals("pause keeps an idle interpreter idle", 0, i("ScriptRunner.state"));
   }

   /** TileMap.findPath on map 0: round the beam stop at 22,7 and the receptor above it; none into the stop or to the start. */
   @Test
   public void pathFinding() throws Exception {
      newGame();
      Object stage = p.get("GameUtil.canvas.stage"), hero = p.get("GameCanvas.currentLevel");
      // Each entry packs x in the high byte and y in the low one, start included: 21,7 → 21,8 →
      // 22,8 → 23,8 → 23,7.
      assertArrayEquals(new short[] {0x1507, 0x1508, 0x1608, 0x1708, 0x1707}, (short[]) p.call(stage, "findPath", hero, 21, 7, 23, 7));
      assertNull("into a blocked cell", p.call(stage, "findPath", hero, 21, 7, 22, 7));
      assertNull("onto the plateau's layer", p.call(stage, "findPath", hero, 21, 7, 14, 5));
      assertNull("already there", p.call(stage, "findPath", hero, 21, 7, 21, 7));
   }

   /** GameUtil: inclusive point-in-rect and rect overlap, positive modulo and floor division of negatives. */
   @Test
   public void overlapAndModulo() throws Exception {
      assertEquals(true, p.call("GameUtil", "isPointInRect", 10, 10, 0, 0, 10, 10));
      assertEquals(true, p.call("GameUtil", "isPointInRect", 0, 0, 0, 0, 10, 10));
      assertEquals(false, p.call("GameUtil", "isPointInRect", 11, 5, 0, 0, 10, 10));
      assertEquals(false, p.call("GameUtil", "isPointInRect", 5, -1, 0, 0, 10, 10));
      // A zero-width rect holds no point, not even its own corner.
      assertEquals(false, p.call("GameUtil", "isPointInRect", 0, 0, 0, 0, 0, 10));
      assertEquals("touching edges", true, p.call("GameUtil", "rectsOverlap", 0, 0, 10, 10, 10, 10, 5, 5));
      assertEquals(true, p.call("GameUtil", "rectsOverlap", 0, 0, 10, 10, 2, 2, 3, 3));
      assertEquals(false, p.call("GameUtil", "rectsOverlap", 0, 0, 10, 10, 11, 0, 5, 5));
      assertEquals(false, p.call("GameUtil", "rectsOverlap", 0, 0, 10, 10, 0, -6, 5, 5));
      // Java's % and / give -1 and 0 for -1 and 16, but these round toward negative infinity and
      // give 15 and -1.
      assertEquals(15, p.call("GameUtil", "positiveModulo", -1, 16));
      assertEquals(0, p.call("GameUtil", "positiveModulo", -16, 16));
      assertEquals(3, p.call("GameUtil", "positiveModulo", 35, 16));
      assertEquals(-1, p.call("GameUtil", "floorDivide", -1, 16));
      assertEquals(-1, p.call("GameUtil", "floorDivide", -16, 16));
      assertEquals(2, p.call("GameUtil", "floorDivide", 35, 16));
   }
}

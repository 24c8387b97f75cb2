import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/** The puzzles of map 0: push block, pressure plate, floor switches, reset plate, light beam (jobs J12, J17). */
public class PuzzleTest extends Play {
   /**
    * These are indexes into the stage's object array, read through obj and oi.
    */
   static final int CORNER = 2, RECEPTOR = 3, BLOCK = 6, PLATE = 10, SWITCH = 12;

   boolean flag(int k) throws Exception {
      return p.getBool("GameUtil.canvas.flags[" + k + "]");
   }

   /**
    * J12: each push slides the block one cell, the hero following in mode 8; on the goal cell it sinks into the floor
    * (state 1, slot 0) and is walked over. J17: the reset plate then puts it back.
    */
   @Test
   public void blockPushedOntoGoalThenResetPlate() throws Exception {
      newGame();
      teleport(23, 16, 1);
      // State 5 is the block sliding. The hero's mode is checked at that moment, before the slide
      // ends.
      hold(LEFT, 3000, () -> oi(BLOCK, "stateIndex") == 5);
      assertEquals("the hero waits in mode 8 while the block slides", 8, i("GameCanvas.currentLevel.stateIndex"));
      p.waitFor("slid", 2000, () -> oi(BLOCK, "stateIndex") == 0);
      assertEquals("one cell", 21, oi(BLOCK, "cellX"));
      assertEquals(16, oi(BLOCK, "cellY"));
      assertEquals("the hero follows it", 22, hx());
      // The second push lands the block on goal cell 20, and state 1 marks it sunk.
      hold(LEFT, 6000, () -> oi(BLOCK, "cellX") == 20 && oi(BLOCK, "stateIndex") == 1);
      assertEquals("sunk into the floor layer", 0, oi(BLOCK, "slot"));
      hold(LEFT, 3000, () -> hx() == 19);
      assertEquals("walked over, the block stays", 20, oi(BLOCK, "cellX"));
      assertEquals(1, oi(BLOCK, "stateIndex"));
      // J17: the reset plate puts the block group back on its start cells
      teleport(23, 12, 0);
      // The block is back on its start cell 22,16, standing (state 0) in slot 1 again.
      hold(UP, 3000, () -> oi(BLOCK, "cellX") == 22);
      assertEquals(16, oi(BLOCK, "cellY"));
      assertEquals(0, oi(BLOCK, "stateIndex"));
      assertEquals(1, oi(BLOCK, "slot"));
   }

   /** J17: the pressure plate raises story flag 1, its event pans the camera and opens text 4. */
   @Test
   public void plateRaisesFlagAndFiresItsEvent() throws Exception {
      newGame();
      assertFalse(flag(1));
      teleport(22, 24, 0);
      hold(UP, 3000, () -> flag(1));
      p.waitFor("GameUtil.canvas.subState", 4, 3000);
      assertEquals(4, dialog());
      assertEquals("the plate is down", 1, oi(PLATE, "stateIndex"));
   }

   /** J17: the three floor switches raise flag 2 and its event only when all are down; leaving early resets them; the event fires once. */
   @Test
   public void floorSwitchSetNeedsAllDownAndFiresOnce() throws Exception {
      newGame();
      teleport(27, 24, 3);
      // Walking from 27 to 29 presses the first two switches, and the set is left before the third
      // is pressed.
      hold(RIGHT, 3000, () -> hx() == 29 && oi(SWITCH + 1, "stateIndex") == 1);
      assertEquals(1, oi(SWITCH, "stateIndex"));
      hold(DOWN, 2000, () -> hy() == 25);
      p.waitFor("stepping off resets the set", 2000, () -> oi(SWITCH, "stateIndex") == 0);
      assertEquals(0, oi(SWITCH + 1, "stateIndex"));
      assertFalse(flag(2));
      teleport(27, 24, 3);
      hold(RIGHT, 4000, () -> flag(2));
      assertEquals(5, dialog());
      waitIdle();
      // the flag cleared again: the switches raise it anew, but event 6 has had its turn
      Array.setBoolean(p.get("GameUtil.canvas.flags"), 2, false);
      teleport(27, 24, 3);
      p.waitFor("reset", 2000, () -> oi(SWITCH + 2, "stateIndex") == 0);
      boolean[] script = {false};
      hold(RIGHT, 4000, () -> {
         script[0] |= i("ScriptRunner.state") != 0;
         return flag(2);
      });
      // Watching goes on for 1 s after the flag, since a script could start some ticks after the
      // flag is raised.
      for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(10)) {
         script[0] |= i("ScriptRunner.state") != 0;
      }
      assertFalse("event 6 starts no second script", script[0]);
   }

   /** J17: the corner piece pushed up into the beam lights the receptor, which raises story flag 3 and its event. */
   @Test
   public void beamLightsReceptor() throws Exception {
      newGame();
      teleport(23, 5, 1);
      hold(LEFT, 2000, () -> hx() == 22);
      assertEquals(0, oi(RECEPTOR, "stateIndex"));
      hold(UP, 4000, () -> oi(CORNER, "cellY") == 3);
      p.waitFor("receptor", 3000, () -> flag(3));
      assertEquals(11, dialog());
      assertEquals("receptor lit", 1, oi(RECEPTOR, "stateIndex"));
      assertTrue(p.getBool("GameUtil.canvas.itemFlags[9]"));
   }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/** The hero on map 0: moving, striking, the two item keys, water, items (jobs J10, J11, J13-J16). */
public class HeroTest extends Play {
   /**
    * These indices hold only for map 0's object list, where every test here plays; oi() reads
    * whatever object sits at the index.
    */
   static final int KNIGHT = 5, LEVER = 7, GUARD_ITEM = 8, HEAL = 11; // indices in the map's object list

   /**
    * Reads an int field of GameCanvas.currentLevel, the hero, by name.
    */
   int h(String field) throws Exception {
      return i("GameCanvas.currentLevel." + field);
   }

   /** Gives the hero item slot k (set-up shortcut). */
   void own(int k) throws Exception {
      // Writes into the visited array directly; k must be within the array, or Array.setBoolean
      // throws ArrayIndexOutOfBoundsException.
      Array.setBoolean(p.get("GameCanvas.currentLevel.visited"), k, true);
   }

   /** Effects alive (bolts...). */
   int effects() throws Exception {
      // 0 means no bolt or other effect is alive.
      return (Integer) p.call(p.get("GameUtil.canvas.objects"), "size");
   }

   /** Holds a key for ms whatever happens. */
   void holdFor(int key, long ms) throws Exception {
      // Unlike hold(), no condition ends the press, so a later assertion shows where the hero
      // stopped on his own.
      p.press(key);
      Thread.sleep(ms);
      p.release(key);
      // Gives the game time to take the release before the caller reads positions.
      Thread.sleep(150);
   }

   /**
    * J10: a held direction turns first, then walks; walls block; a pit costs 10 HP and puts the hero back;
    * the ladder climbs onto the plateau (mode 11, layer 2), the ledge drops back down (mode 2, layer 1).
    */
   @Test
   public void moveTurnWallPitLadderLedge() throws Exception {
      newGame();
      int y0 = h("posY");
      p.press(DOWN);
      // Direction 2 shows the turn; the checks below show that this first tick left the mode and
      // posY as they were.
      p.waitFor("GameCanvas.currentLevel.direction", 2, 1000);
      assertEquals("the first tick only turns", 0, h("stateIndex"));
      assertEquals(y0, h("posY"));
      // Only a key held past the turning tick makes him walk.
      p.waitFor("walked a cell", 2000, () -> hy() == 21);
      p.release(DOWN);
      Thread.sleep(150);
      teleport(29, 21, 3);
      // The hold is by time, so column 30 is where the wall stopped him.
      holdFor(RIGHT, 1200);
      assertEquals("walks up to the wall and no further", 30, hx());
      teleport(26, 24, 2);
      // timer is the hero's HP, 100 when full; the fall shows as it dropping.
      hold(DOWN, 4000, () -> h("timer") < 100);
      // He is put back after the fall, so wait for the row before checking HP and position.
      p.waitFor("back on the last safe cell", 2000, () -> hy() == 25);
      assertEquals("a pit costs 10 HP", 90, h("timer"));
      assertEquals("back on the last safe cell", 25, hy());
      assertEquals(26, hx());
      teleport(8, 10, 0);
      // A one-element array, because a lambda can only capture effectively final locals.
      boolean[] climbing = {false};
      hold(UP, 8000, () -> {
         // The hold ends in mode 0 on layer 2, so whether ladder mode 11 was passed must be
         // remembered while it lasts.
         climbing[0] |= h("stateIndex") == 11;
         return h("layer") == 2 && h("stateIndex") == 0;
      });
      assertTrue("climbed in ladder mode", climbing[0]);
      assertEquals("on the plateau's edge row", 6, hy());
      teleport(12, 6, 2);
      // Mode 2 marks the drop off the ledge; landing is waited for separately.
      hold(DOWN, 4000, () -> h("stateIndex") == 2);
      p.waitFor("landed", 4000, () -> h("stateIndex") == 0);
      assertEquals("dropped below the cliff", 10, hy());
      assertEquals(12, hx());
      assertEquals(1, h("layer"));
   }

   /**
    * J11: centre while idle (attack mode off) plays the strike, mode 4, and pulls the lever it faces:
    * on, story flag 4 raised, its line shown once; centre again changes nothing.
    */
   @Test
   public void centreStrikesAndPullsLever() throws Exception {
      newGame();
      teleport(29, 19, 0);
      p.press(FIRE);
      // The key stays down until the strike mode shows, then goes up.
      p.waitFor("GameCanvas.currentLevel.stateIndex", 4, 1000);
      p.release(FIRE);
      assertEquals("the lever is on", 1, oi(LEVER, "stateIndex"));
      assertTrue("its story flag", p.getBool("GameUtil.canvas.flags[4]"));
      assertEquals("its line", 18, dialog());
      waitIdle();
      assertEquals("back to idle in place", 0, h("stateIndex"));
      assertEquals(19, hy());
      // A second strike on the lever that is already on must show no line: refreshCounter stays 0.
      stroke(FIRE);
      Thread.sleep(500);
      assertEquals("no line again", 0, i("GameUtil.refreshCounter"));
      assertEquals(1, oi(LEVER, "stateIndex"));
   }

   /** J11 + J13: a bolt cast from three cells away trips the lever as the centre key does. */
   @Test
   public void boltTripsLever() throws Exception {
      newGame();
      // Slot 1 plus '*' gives attack mode (walkPhase 1), without which centre casts no bolt.
      own(1);
      stroke(STAR);
      p.waitFor("GameCanvas.currentLevel.walkPhase", 1, 1000);
      teleport(29, 21, 0);
      // A bolt needs a full gauge (actionTimer 100) and the hero idle.
      p.waitFor("charged", 5000, () -> h("actionTimer") == 100 && h("stateIndex") == 0);
      stroke(FIRE);
      assertEquals("its line", 18, dialog());
      assertEquals("the lever is on", 1, oi(LEVER, "stateIndex"));
      assertTrue(p.getBool("GameUtil.canvas.flags[4]"));
   }

   /** J13: '*' does nothing without item slot 1; with it, it toggles the attack mode; a full gauge casts a bolt that hurts the knight. */
   @Test
   public void attackModeNeedsItemAndBoltHurtsKnight() throws Exception {
      newGame();
      stroke(STAR);
      // Nothing changed yet: slot 1 is not owned.
      assertEquals("no staff, no attack mode", 0, h("walkPhase"));
      own(1);
      // On, off, on again: '*' toggles, and the test goes on in attack mode.
      stroke(STAR);
      p.waitFor("GameCanvas.currentLevel.walkPhase", 1, 1000);
      stroke(STAR);
      p.waitFor("GameCanvas.currentLevel.walkPhase", 0, 1000);
      stroke(STAR);
      p.waitFor("GameCanvas.currentLevel.walkPhase", 1, 1000);
      // Tries at most 8 bolts and stops at the first one that takes the knight's HP off 50.
      for (int n = 0; n < 8 && oi(KNIGHT, "timer") == 50; n++) {
         // column 9 is outside the knight's home area (columns 2-7), so he neither chases nor touches the hero
         teleport(9, oi(KNIGHT, "cellY"), 1);
         if (n > 0) {
            p.set("GameCanvas.currentLevel.actionTimer", 100); // the gauge refilled (4 s) for a further try
         }
         p.waitFor("charged", 5000, () -> h("actionTimer") == 100 && h("stateIndex") == 0);
         // posX before casting; the bolt's posX must end up below it.
         int fx = h("posX");
         stroke(FIRE);
         p.waitFor("bolt", 2000, () -> effects() > 0);
         // The previous try waited for the objects list to empty, so element 0 is this bolt.
         Object bolt = p.call(p.get("GameUtil.canvas.objects"), "elementAt", 0);
         // Gives the bolt time to move before its position is compared.
         Thread.sleep(100);
         assertTrue("the bolt flies left", ((Number) p.get(bolt, "posX")).intValue() < fx);
         assertTrue("the gauge is spent", h("actionTimer") < 100);
         // Waiting for the bolt to vanish keeps the next try's element 0 a new bolt.
         p.waitFor("bolt over", 2000, () -> effects() == 0);
      }
      assertEquals("one bolt took the knight's 50 HP", 0, oi(KNIGHT, "timer"));
      assertTrue(h("actionTimer") < 100);
      // The gauge is below 100 after the hit, so centre must cast nothing and leave the hero idle.
      stroke(FIRE);
      assertEquals("no bolt before the gauge is full", 0, effects());
      assertEquals(0, h("stateIndex"));
   }

   /** J14: '#' does nothing without item slot 0; with it, '#' guards (mode 6), '#' again leaves, and so does walking. */
   @Test
   public void guardNeedsItemAndLeavesOnKeyOrMove() throws Exception {
      newGame();
      stroke(POUND);
      // Nothing changes to wait for, so a fixed pause comes before the check.
      Thread.sleep(200);
      assertEquals("no shield, no guard", 0, h("stateIndex"));
      own(0);
      stroke(POUND);
      p.waitFor("GameCanvas.currentLevel.stateIndex", 6, 1000);
      stroke(POUND);
      p.waitFor("GameCanvas.currentLevel.stateIndex", 0, 1000);
      stroke(POUND);
      p.waitFor("GameCanvas.currentLevel.stateIndex", 6, 1000);
      // Walking (mode 1) ends guarding without '#'.
      hold(UP, 1000, () -> h("stateIndex") == 1);
   }

   /** J15: water forces swimming (mode 10); centre dives (15) and surfaces; air drains while diving, then HP; only the shore step leads out. */
   @Test
   public void swimDiveAndAir() throws Exception {
      newGame();
      teleport(9, 15, 3);
      hold(RIGHT, 3000, () -> h("stateIndex") == 10);
      assertEquals(10, hx());
      // Held by time: if plain ground let him out, the column would change.
      holdFor(LEFT, 800);
      assertEquals("plain ground is no way out of the water", 10, hx());
      assertEquals(10, h("stateIndex"));
      stroke(FIRE);
      p.waitFor("GameCanvas.currentLevel.stateIndex", 15, 1000);
      // idleTimer is the air while diving; HP stays 100 while air remains.
      p.waitFor("air drains", 2000, () -> h("idleTimer") < 95);
      assertEquals(100, h("timer"));
      // Air set to 1 so that running out, and HP loss, come within the wait.
      p.set("GameCanvas.currentLevel.idleTimer", 1);
      p.waitFor("out of air, HP drains", 2000, () -> h("timer") < 100);
      stroke(FIRE);
      p.waitFor("GameCanvas.currentLevel.stateIndex", 10, 1000);
      // HP is read once on surfacing and again 300 ms later; the two must match.
      int hp = h("timer");
      Thread.sleep(300);
      assertEquals("surfaced: HP stays", hp, h("timer"));
      hold(RIGHT, 5000, () -> h("stateIndex") == 0);
      assertEquals("out on the shore step", 15, hx());
   }

   /** J16: walking into an item takes it (visited[slot], object removed, its text); the heal object refills HP. */
   @Test
   public void itemsAreTakenHealRefills() throws Exception {
      newGame();
      // Walking left from the start reaches the guard item; visited[0] turns true when it is
      // taken.
      hold(LEFT, 3000, () -> p.getBool("GameCanvas.currentLevel.visited[0]"));
      // Mode 31 is read here as the object being gone.
      assertEquals("the guard item is gone", 31, oi(GUARD_ITEM, "stateIndex"));
      assertEquals("its text", 16, dialog());
      // Only the item walked into is taken.
      assertFalse(p.getBool("GameCanvas.currentLevel.visited[1]"));
      waitIdle();
      teleport(26, 21, 2);
      // HP set to 50 so the heal's refill to 100 can be seen.
      p.set("GameCanvas.currentLevel.timer", 50);
      hold(DOWN, 3000, () -> h("timer") == 100);
      assertEquals("the heal is used up", 31, oi(HEAL, "stateIndex"));
   }
}

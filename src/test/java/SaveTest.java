import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** New game, continue, save: the game's records in RMS store "kh" (1 = autosave, 2 = manual save). */
public class SaveTest extends Play {

   /** The number of records of "kh". */
   int records() throws Exception {
      // The store is opened with create set to true, so a store not yet made counts 0 records
      // instead of throwing. Every open is closed.
      Object rs = p.call("javax.microedition.rms.RecordStore", "openRecordStore", "kh", true);
      try {
         return (Integer) p.call(rs, "getNumRecords");
      } finally {
         p.call(rs, "closeRecordStore");
      }
   }

   /** Map, cell x, cell y and facing, the first four ints of record id. */
   int[] record(int id) throws Exception {
      // The store is opened without create, so reading before any save throws.
      Object rs = p.call("javax.microedition.rms.RecordStore", "openRecordStore", "kh", false);
      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) p.call(rs, "getRecord", id)));
         // DataInputStream reads the ints big-endian, four bytes each.
         return new int[] {in.readInt(), in.readInt(), in.readInt(), in.readInt()};
      } finally {
         p.call(rs, "closeRecordStore");
      }
   }

   int facing() throws Exception {
      return i("GameCanvas.currentLevel.direction");
   }

   /** J5: New game shows the intro crawl (sub-state 8); RSK skips it to map 0 at 26,20 facing left, autosaved. */
   @Test
   public void newGameIntroThenAutosave() throws Exception {
      toMenu();
      assertEquals(0, records());
      stroke(LSK);
      p.waitFor("GameUtil.canvas.subState", 8, 5000);
      p.waitFor("intro", 5000, () -> !p.getBool("GameUtil.animating") && i("GameUtil.canvas.state") == 5);
      assertTrue("text 0", p.get("GameUtil.headerText").toString().startsWith("很久以前"));
      // Two ticks later, the crawl must have moved on.
      int at = i("GameUtil.canvas.scrollOffset");
      ticks(2);
      assertTrue("scrolls", i("GameUtil.canvas.scrollOffset") > at);
      stroke(RSK);
      waitIdle();
      assertEquals(0, i("TileMap.currentMap"));
      assertArrayEquals(new int[] {26, 20, 1}, new int[] {hx(), hy(), facing()});
      assertTrue(p.getBool("GameUtil.canvas.flags[23]"));
      assertEquals("the first save adds records 1 and 2", 2, records());
      assertArrayEquals(new int[] {0, 26, 20, 1}, record(1));
      assertArrayEquals(new int[] {0, 26, 20, 1}, record(2));
   }

   /** J6 without a save: the popup picks a row with Up/Down, RSK closes it; confirming starts map 0 without the intro. */
   @Test
   public void continueWithoutSaveStartsMap0() throws Exception {
      toMenu();
      stroke(DOWN);
      stroke(LSK);
      assertTrue("popup", p.getBool("GameUtil.canvas.loadPending"));
      assertEquals(1, i("GameUtil.canvas.loadSlot"));
      stroke(DOWN);
      assertEquals(2, i("GameUtil.canvas.loadSlot"));
      stroke(UP);
      assertEquals(1, i("GameUtil.canvas.loadSlot"));
      stroke(RSK);
      assertFalse("popup closed", p.getBool("GameUtil.canvas.loadPending"));
      assertEquals(4, i("GameUtil.canvas.state"));
      stroke(LSK);
      assertTrue(p.getBool("GameUtil.canvas.loadPending"));
      stroke(LSK);
      boolean[] intro = {false};
      // Sub-state 8 is sampled on every poll, so an intro that shows only briefly is still seen.
      p.waitFor("in play", 8000, () -> {
         intro[0] |= i("GameUtil.canvas.subState") == 8;
         return i("GameUtil.canvas.state") == 5 && !p.getBool("GameUtil.animating");
      });
      assertFalse("no intro", intro[0]);
      assertEquals(0, i("GameUtil.canvas.subState"));
      assertEquals(0, i("TileMap.currentMap"));
      assertArrayEquals(new int[] {26, 20, 1}, new int[] {hx(), hy(), facing()});
      assertArrayEquals(new int[] {0, 26, 20, 1}, record(1));
   }

   /**
    * J22 + J6 + the record's round trip: a manual save (pause row 1) writes record 2 only; after a restart
    * of the phone, Continue with record 2 restores map, cell, facing, item slots, flags, texts seen and
    * the objects of the map left before.
    */
   @Test
   public void saveThenContinueAfterRestart() throws Exception {
      newGame();
      hold(LEFT, 3000, () -> p.getBool("GameCanvas.currentLevel.visited[0]")); // item slot 0 (object 8)
      assertEquals(16, dialog());
      teleport(5, 3, 1); // on the plateau, next to the warp cell
      hold(LEFT, 3000, () -> i("ScriptRunner.state") != 0);
      dialog();
      p.waitFor("TileMap.currentMap", 1, 5000);
      waitIdle();
      teleport(4, 15, 3);
      stroke(LSK);
      p.waitFor("GameUtil.canvas.state", 20, 2000);
      stroke(DOWN);
      p.press(LSK); // the banner shows for 12 frames only
      // The banner timer going positive is the sign that the save ran.
      p.waitFor("banner", 2000, () -> i("GameUtil.canvas.savedBannerTimer") > 0);
      p.release(LSK);
      assertEquals(5, i("GameUtil.canvas.state"));
      assertArrayEquals(new int[] {1, 4, 15, 3}, record(2));
      // Record 1 was written by the warp to map 1 at 7,17 facing 0, and a manual save leaves it
      // untouched.
      assertArrayEquals("the warp's autosave kept", new int[] {1, 7, 17, 0}, record(1));

      // The store outlives the restart, as saveExists shows. p now refers to the new phone, which
      // @After closes.
      p = p.restart();
      p.waitFor("GameUtil.canvas.state", 2, 30000);
      Thread.sleep(300);
      assertTrue(p.getBool("GameUtil.canvas.saveExists"));
      toMenu();
      // Down moves to Continue, LSK opens the popup, Down picks row 2, and LSK loads it.
      stroke(DOWN);
      stroke(LSK);
      stroke(DOWN);
      stroke(LSK);
      waitIdle();
      assertEquals(1, i("TileMap.currentMap"));
      assertArrayEquals(new int[] {4, 15, 3}, new int[] {hx(), hy(), facing()});
      assertTrue(p.getBool("GameCanvas.currentLevel.visited[0]"));
      assertFalse(p.getBool("GameCanvas.currentLevel.visited[1]"));
      assertTrue(p.getBool("GameUtil.canvas.flags[23]"));
      assertEquals("text 16 seen", 1, i("GameUtil.canvas.view.textVisited[10]"));
      // Bits 6 to 10 of the saved word must all be set. For example, 0x7C0 >> 6 & 31 = 31.
      assertEquals("map 0's item taken", 31, i("GameUtil.canvas.stage.savedBits[0][8]") >> 6 & 31);
   }
}

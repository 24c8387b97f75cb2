import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

/** The screens around play: loading, sound prompt, main menu, volume, help, exit, pause menu, pause screen. */
public class MenuTest extends Play {
   /**
    * track() compares against this; any other player state counts as not playing.
    */
   static final int STARTED = 400; // javax.microedition.media.Player.STARTED

   /**
    * Read as a tick stamp: pauseScreenAndInterruption treats it standing still as ticking having
    * stopped.
    */
   long tick() throws Exception {
      return ((Number) p.get("GameUtil.startTime")).longValue();
   }

   int track(int n) throws Exception {
      // The Player belongs to the MIDlet's class loader, so its state is read by reflective call.
      return (Integer) p.call(p.get("GameCanvas.players[" + n + "]"), "getState");
   }

   /** Main menu row k (wipe done), confirmed with the left soft key. */
   void menuItem(int k) throws Exception {
      // Assumes the cursor starts on row 0; the assertion makes sure it reached row k before
      // confirming.
      for (int n = 0; n < k; n++) {
         stroke(DOWN);
      }
      assertEquals(k, i("GameUtil.canvas.view.selectedIndex"));
      stroke(LSK);
   }

   /** J2 + J3: the world is built behind the sound prompt; yes turns sound on at volume 3 with track 0. */
   @Test
   public void promptAfterLoadingThenSoundOn() throws Exception {
      // State 2 is the sound prompt, and everything below is already built behind it.
      assertEquals(2, i("GameUtil.canvas.state"));
      assertNotNull(p.get("GameUtil.canvas.view"));
      assertNotNull(p.get("GameUtil.canvas.stage"));
      assertNotNull(p.get("GameCanvas.currentLevel"));
      assertNotNull(p.get("GameUtil.canvas.selector"));
      assertEquals(3, i("GameCanvas.players.length"));
      assertNotNull("anim sets of a.dat", p.get("GameUtil.records[1]"));
      assertNotNull("images of p.dat", p.get("GameUtil.images[4]"));
      assertEquals("help text of t.dat", "方向键", p.get("GameUtil.secondaryText").toString().substring(0, 3));
      assertEquals("texts of t.dat", 15, i("GameUtil.textCount"));
      assertEquals("secondary texts of t.dat", 116, i("GameUtil.textCount2"));
      assertFalse("empty RMS: no save", p.getBool("GameUtil.canvas.saveExists"));

      // LSK answers yes.
      stroke(LSK);
      p.waitFor("GameUtil.canvas.state", 4, 3000);
      assertTrue(p.getBool("GameUtil.ready"));
      assertEquals(3, i("GameUtil.canvas.volumeLevel"));
      assertEquals(0, i("GameUtil.canvas.currentTrack"));
      assertEquals(STARTED, track(0));
   }

   /** J3 no, then J7 from silence: Up on the volume screen turns sound on at level 1 and starts track 0. */
   @Test
   public void promptNoThenVolumeUpTurnsSoundOn() throws Exception {
      stroke(RSK);
      p.waitFor("GameUtil.canvas.state", 4, 3000);
      assertFalse(p.getBool("GameUtil.ready"));
      // A player exists but is not started.
      assertNotEquals("no music", STARTED, track(0));
      // menuItem needs the wipe finished.
      p.waitFor("wipe", 5000, () -> !p.getBool("GameUtil.animating"));
      menuItem(2);
      p.waitFor("GameUtil.canvas.state", 6, 3000);
      stroke(UP);
      assertTrue(p.getBool("GameUtil.ready"));
      assertEquals(1, i("GameUtil.canvas.volumeLevel"));
      assertEquals(STARTED, track(0));
   }

   /** J4 + J9: Up/Down wrap over the 5 rows, the cursor settles on the row; Exit (row 4) ends the MIDlet. */
   @Test
   public void menuWrapsThenExitEndsMidlet() throws Exception {
      toMenu();
      // Rows are 22 px apart from this top: row 4 is row0 + 88.
      int row0 = i("GameUtil.screenSize[11]") + 28;
      assertEquals(0, i("GameUtil.canvas.view.selectedIndex"));
      stroke(UP);
      assertEquals("Up wraps from the first row to the last", 4, i("GameUtil.canvas.view.selectedIndex"));
      p.waitFor("GameUtil.canvas.view.cursor.posY", row0 + 4 * 22, 3000);
      stroke(DOWN);
      assertEquals("Down wraps from the last row to the first", 0, i("GameUtil.canvas.view.selectedIndex"));
      stroke(DOWN);
      assertEquals(1, i("GameUtil.canvas.view.selectedIndex"));
      p.waitFor("GameUtil.canvas.view.cursor.posY", row0 + 22, 3000);
      stroke(UP);
      stroke(UP);
      assertEquals(4, i("GameUtil.canvas.view.selectedIndex"));
      p.press(LSK); // no stroke: the loop ends
      p.waitFor("run() ended", 3000, () -> p.getBool("GameUtil.visible") && p.get("GMIDlet.instance") == null);
      p.release(LSK);
      // Once the MIDlet has ended, the players array is set to null.
      assertNull("players released", p.get("GameCanvas.players"));
   }

   /** J7: Up stops at 5, Down at 0; leaving at 0 stops the music and turns sound off. */
   @Test
   public void volumeBoundsAndLeavingAtZero() throws Exception {
      toMenu();
      menuItem(2);
      p.waitFor("GameUtil.canvas.state", 6, 3000);
      for (int n = 0; n < 3; n++) {
         stroke(UP);
      }
      assertEquals(5, i("GameUtil.canvas.volumeLevel"));
      // Six Downs from 5 would reach -1, so level 0 shows the floor.
      for (int n = 0; n < 6; n++) {
         stroke(DOWN);
      }
      assertEquals(0, i("GameUtil.canvas.volumeLevel"));
      // Sound stays on at level 0 until the screen is left.
      assertTrue(p.getBool("GameUtil.ready"));
      stroke(RSK);
      p.waitFor("GameUtil.canvas.state", 4, 3000);
      assertFalse(p.getBool("GameUtil.ready"));
      assertNotEquals("music stopped", STARTED, track(0));
   }

   /** Help text made longer (set-up) so that it takes pages; opens it with the centre key. */
   void openLongHelp(String text) throws Exception {
      toMenu();
      ((StringBuffer) p.get("GameUtil.secondaryText")).replace(0, Integer.MAX_VALUE, text);
      // Row 3 is help.
      for (int n = 0; n < 3; n++) {
         stroke(DOWN);
      }
      stroke(FIRE);
      p.waitFor("GameUtil.canvas.state", 8, 3000);
      p.waitFor("page drawn", 3000, () -> p.getBool("MenuScreen.pageOverflow"));
   }

   /** Chars drawn on the current page: paint recounts them from 0 each frame, so the most seen. */
   int drawnOnPage() throws Exception {
      // About 300 ms of samples, 10 ms apart, so at least one frame that drew the whole page is
      // seen.
      int most = 0;
      for (int n = 0; n < 30; n++) {
         most = Math.max(most, i("MenuScreen.textState[0][2]"));
         Thread.sleep(10);
      }
      return most;
   }

   int page() throws Exception {
      return i("MenuScreen.textState[0][7]");
   }

   /** J8: Down turns to the next page, stops at the last, Up goes back; RSK returns to the main menu. */
   @Test
   public void helpPagesAndBack() throws Exception {
      String help = p.get("GameUtil.secondaryText").toString();
      openLongHelp(help + "^" + help + "^" + help + "^" + help);
      // The number of entries in lineBreaks[0] is taken as the page count.
      int pages = i("MenuScreen.lineBreaks[0].length");
      assertTrue("help takes pages: " + pages, pages >= 2);
      assertEquals(0, page());
      // The last Down goes one past the last page; min() checks it stays on pages - 1.
      for (int n = 1; n <= pages; n++) {
         stroke(DOWN);
         assertEquals(Math.min(n, pages - 1), page());
      }
      stroke(UP);
      // From the last page, pages - 1, Up gives pages - 2; at least 2 pages were checked above.
      assertEquals(pages - 2, page());
      stroke(RSK);
      p.waitFor("GameUtil.canvas.state", 4, 3000);
      assertNull("help text slot cleared", p.get("MenuScreen.lineBreaks[0]"));
   }

   /** Rule: a page starts right after the last char drawn on the page before (wrapped lines, no '^'). */
   @Test
   public void helpPageTurnSkipsNothing() throws Exception {
      // Without '^' every break comes from wrapping alone.
      String line = p.get("GameUtil.secondaryText").toString().replace("^", "");
      openLongHelp(String.join("", Collections.nCopies(12, line))); // two pages or more, however narrow the font's glyphs
      int drawn = drawnOnPage();
      // lineBreaks[0][0] is where page 0 ends.
      assertEquals("page 0 as laid out and as drawn", i("MenuScreen.lineBreaks[0][0]"), drawn);
      stroke(DOWN);
      assertEquals(1, page());
      // textState[0][1] is where the page being shown starts.
      assertEquals("page 1 starts after the last char drawn", drawn, i("MenuScreen.textState[0][1]"));
      stroke(UP);
      assertEquals(0, i("MenuScreen.textState[0][1]"));
   }

   /** J21: LSK in play opens the pause menu; rows wrap, the save row is skipped when saving is not allowed, RSK resumes. */
   @Test
   public void pauseMenuRows() throws Exception {
      newGame();
      stroke(LSK);
      p.waitFor("GameUtil.canvas.state", 20, 2000);
      assertTrue("idle hero may save", p.getBool("GameUtil.canvas.saveAllowed"));
      stroke(DOWN);
      assertEquals(1, i("GameUtil.canvas.view.subMenuIndex"));
      stroke(UP);
      stroke(UP);
      assertEquals("wraps to the last row", 4, i("GameUtil.canvas.view.subMenuIndex"));
      stroke(RSK);
      p.waitFor("GameUtil.canvas.state", 5, 2000);

      // Blocks saving without going through a script.
      p.set("GameUtil.canvas.saveLocked", true); // as script op 25 does
      stroke(LSK);
      p.waitFor("GameUtil.canvas.state", 20, 2000);
      // The pause menu opens on row 0.
      assertEquals(0, i("GameUtil.canvas.view.subMenuIndex"));
      stroke(DOWN);
      // Row 1 is the save row, so Down from 0 lands on 2 and Up comes back to 0.
      assertEquals("save row skipped", 2, i("GameUtil.canvas.view.subMenuIndex"));
      stroke(UP);
      assertEquals("save row skipped", 0, i("GameUtil.canvas.view.subMenuIndex"));
      // LSK on row 0 resumes play.
      stroke(LSK);
      p.waitFor("GameUtil.canvas.state", 5, 2000);
      assertEquals("back in play", 0, i("GameUtil.canvas.subState"));
   }

   /** J23: RSK in play pauses, only RSK resumes; the phone's pauseApp/startApp stop ticking and keep the game paused. */
   @Test
   public void pauseScreenAndInterruption() throws Exception {
      newGame();
      assertEquals(STARTED, track(1));
      stroke(RSK);
      p.waitFor("paused", 2000, () -> p.getBool("GameUtil.canvas.isPaused"));
      assertNotEquals("music paused", STARTED, track(1));
      // LSK and Down are ignored while paused; the next two checks show it.
      stroke(LSK);
      stroke(DOWN);
      assertTrue(p.getBool("GameUtil.canvas.isPaused"));
      assertEquals("no pause menu", 5, i("GameUtil.canvas.state"));
      stroke(RSK);
      p.waitFor("resumed", 2000, () -> !p.getBool("GameUtil.canvas.isPaused"));
      assertEquals(STARTED, track(1));

      // call runs pauseApp on this test thread, as the phone would call it.
      p.call(p.midlet(), "pauseApp");
      assertTrue(p.getBool("GameUtil.canvas.isPaused"));
      // Done once startTime stays put for 300 ms.
      p.waitFor("no ticks while hidden", 3000, () -> {
         long t = tick();
         Thread.sleep(300);
         return tick() == t;
      });
      long t = tick();
      p.call(p.midlet(), "startApp");
      p.waitFor("ticking", 2000, () -> tick() > t);
      // startApp brings back ticks but not play: only RSK resumes.
      assertTrue("still paused", p.getBool("GameUtil.canvas.isPaused"));
      stroke(RSK);
      p.waitFor("resumed", 2000, () -> !p.getBool("GameUtil.canvas.isPaused"));
   }
}

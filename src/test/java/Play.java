import org.junit.After;
import org.junit.Before;

/** Base of the game's tests: a started phone and the few moves every play test repeats. */
public abstract class Play {
   static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, FIRE = Phone.FIRE,
         LSK = Phone.SOFT_LEFT, RSK = Phone.SOFT_RIGHT, STAR = Phone.STAR, POUND = Phone.POUND;
   Phone p;

   @Before
   public void startPhone() throws Exception {
      p = Phone.start();
      // State 2 is the sound prompt. On the first start of the game, reaching it may take up to 30
      // s.
      p.waitFor("GameUtil.canvas.state", 2, 30000);
      Thread.sleep(300);
   }

   @After
   public void stopPhone() throws Exception {
      p.close();
   }

   /**
    * One key stroke that the game's loop surely sees, however late its ticks come on a busy machine:
    * held over two ticks, released over two more; the key's handler has run when this returns.
    */
   void stroke(int key) throws Exception {
      p.press(key);
      // The key is released even when the wait fails, so a held key never carries over into the
      // next step or test.
      try {
         ticks(2);
      } finally {
         p.release(key);
      }
      ticks(2);
   }

   void ticks(int n) throws Exception {
      // GameUtil.startTime serves as a tick counter. Starting from 100 with n = 2, the wait ends
      // once it reads 102 or more.
      long end = ((Number) p.get("GameUtil.startTime")).longValue() + n;
      p.waitFor(n + " ticks", 5000, () -> ((Number) p.get("GameUtil.startTime")).longValue() >= end);
   }

   int i(String path) throws Exception {
      return p.getInt(path);
   }

   int hx() throws Exception {
      return i("GameCanvas.currentLevel.cellX");
   }

   int hy() throws Exception {
      return i("GameCanvas.currentLevel.cellY");
   }

   /** Sound prompt answered with yes: the main menu, its wipe finished. */
   void toMenu() throws Exception {
      stroke(LSK);
      p.waitFor("GameUtil.canvas.state", 4, 5000);
      p.waitFor("wipe", 5000, () -> !p.getBool("GameUtil.animating"));
      Thread.sleep(200);
   }

   /** New game, intro skipped: the hero on map 0 at 26,20. */
   void newGame() throws Exception {
      toMenu();
      stroke(LSK);
      p.waitFor("GameUtil.canvas.subState", 8, 5000);
      // Sub-state 8 is the intro crawl. RSK is sent only once state 5 is reached and the wipe has
      // ended.
      p.waitFor("intro", 5000, () -> !p.getBool("GameUtil.animating") && i("GameUtil.canvas.state") == 5);
      Thread.sleep(300);
      stroke(RSK);
      waitIdle();
   }

   /** No script, no dialogue, no wipe, in play. */
   void waitIdle() throws Exception {
      p.waitFor("idle", 10000, () -> i("GameUtil.canvas.subState") == 0 && i("ScriptRunner.state") == 0
            && i("GameUtil.refreshCounter") == 0 && !p.getBool("GameUtil.animating"));
      Thread.sleep(200);
   }

   /** Holds a key until the condition holds. */
   void hold(int key, long ms, Phone.Check until) throws Exception {
      p.press(key);
      try {
         p.waitFor("holding " + key, ms, until);
      } finally {
         p.release(key);
      }
      Thread.sleep(150);
   }

   /** Waits for a dialogue, pages it to its end with the centre key; returns its first text id. */
   int dialog() throws Exception {
      p.waitFor("dialogue", 8000, () -> i("GameUtil.refreshCounter") != 0);
      int first = i("GameUtil.canvas.view.currentTextIndex");
      // At most 20 pages are turned, so a dialogue that never closes fails the wait below instead
      // of looping on.
      for (int n = 0; n < 20 && i("GameUtil.refreshCounter") != 0; n++) {
         Thread.sleep(900);
         stroke(FIRE);
      }
      p.waitFor("dialogue closed", 3000, () -> i("GameUtil.refreshCounter") == 0);
      return first;
   }

   /** Puts the hero on a cell, facing dir, with the camera on him (test set-up only). */
   void teleport(int x, int y, int dir) throws Exception {
      Object h = p.get("GameCanvas.currentLevel");
      p.call("TileMap", "placeObjectInCell", h, x, y);
      p.call(h, "changeState", dir, 0);
      // The hero's pixel position is read after placement, so the camera is clamped around his new
      // cell.
      p.call(p.get("GameUtil.canvas"), "clampViewport", i("GameCanvas.currentLevel.posX"), i("GameCanvas.currentLevel.posY"));
      p.set("GameUtil.canvas.stage.needsRedraw", true);
      Thread.sleep(300);
   }

   Object obj(int k) throws Exception {
      return p.get("GameUtil.canvas.stage.objects[" + k + "]");
   }

   int oi(int k, String field) throws Exception {
      return ((Number) p.get(obj(k), field)).intValue();
   }
}

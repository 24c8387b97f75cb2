import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** The story on maps 0 and 1: enemies and the boss, dialogues, cutscenes and warps, game over, ending, HUD. */
public class StoryTest extends Play {
   static final String HERO = "GameCanvas.currentLevel.";

   /** J18: in attack mode the knight's touch costs 10 HP, knocks back and makes the hero blink; at 0 HP he dies (mode 14). */
   @Test
   public void knightHurtsThenKills() throws Exception {
      newGame();
      ((boolean[]) p.get(HERO + "visited"))[1] = true; // the staff owned
      stroke(STAR); // knights touch only a hero in attack mode
      p.waitFor(HERO + "walkPhase", 1, 2000);
      p.set("GameUtil.canvas.stage.objects[5].timer", 1000); // a knight that outlives the hero's blows
      // With HP at 20, one touch leaves 10 and the second kills.
      p.set(HERO + "timer", 20);
      teleport(oi(5, "cellX"), oi(5, "cellY"), 1); // onto the wandering knight
      p.waitFor("knight's touch", 5000, () -> i(HERO + "timer") < 20);
      assertEquals("contact damage", 10, i(HERO + "timer"));
      // The knockback has ended once the hero is back in mode 0 while still blinking.
      p.waitFor("blinking after the knockback", 1000, () -> p.getBool(HERO + "stunned") && i(HERO + "stateIndex") == 0);
      Thread.sleep(500);
      assertTrue("still blinking", p.getBool(HERO + "stunned"));
      assertEquals("no damage while blinking", 10, i(HERO + "timer"));
      // Once blinking ends, the knight's next touch takes the last 10 HP.
      p.waitFor(HERO + "stateIndex", 14, 10000);
      assertEquals(0, i(HERO + "timer"));
      // Sub-state 1 follows death, as in the pit's game over.
      p.waitFor("GameUtil.canvas.subState", 1, 5000);
   }

   /** J18 + J25: map 1's trigger row wakes the boss (after a pose it is dormant again); beating it fires script 4: text 15, the ending crawl, RSK to the menu. */
   @Test
   public void bossDefeatShowsEnding() throws Exception {
      newGame();
      stroke(RSK); // paused: the map is changed while the loop is still
      p.waitFor("paused", 2000, () -> p.getBool("GameUtil.canvas.isPaused"));
      // Map 1, cell 7,17, facing 0 is the warp's arrival point.
      p.call(p.get("GameUtil.canvas.stage"), "startLevel", 1, 7, 17, 0);
      p.call(obj(0), "setState", 17); // a pose, as script op 9 sets it
      stroke(RSK);
      waitIdle();
      assertEquals(46, oi(0, "type"));
      // State 15 is the dormant boss.
      p.waitFor("dormant once the pose is played", 3000, () -> oi(0, "stateIndex") == 15);
      hold(UP, 4000, () -> i("GameUtil.refreshCounter") != 0);
      assertEquals("boss greeting", 13, dialog());
      waitIdle();
      assertTrue("woken by script 3", oi(0, "stateIndex") != 15);
      // Boss HP is set to 40, and the loop stops once it reaches 0.
      p.set("GameUtil.canvas.stage.objects[0].timer", 40);
      // The loop runs up to 300 passes of 100 ms. Each pass refills the hero's HP to 100 and puts
      // him back on 7,5 facing up if he was knocked away, so only the boss can lose.
      for (int n = 0; n < 300 && oi(0, "timer") > 0; n++) {
         p.set(HERO + "timer", 100);
         if (hx() != 7 || hy() != 5) {
            teleport(7, 5, 0);
         }
         Thread.sleep(100);
      }
      assertEquals("boss beaten by the hero's blows", 0, oi(0, "timer"));
      assertEquals("defeat fires script 4", 15, dialog());
      p.waitFor("GameUtil.canvas.subState", 9, 8000);
      // 0x1F is the removed state.
      assertEquals("boss removed", 0x1F, oi(0, "stateIndex"));
      // The crawl's header is secondary text 1.
      assertEquals(p.call("GameUtil", "getSecondaryText", 1).toString(), p.get("GameUtil.headerText").toString());
      p.waitFor("crawl shown", 5000, () -> !p.getBool("GameUtil.animating"));
      Thread.sleep(500);
      stroke(RSK);
      p.waitFor("GameUtil.canvas.state", 4, 5000);
   }

   /** J19: the sign's trigger cell shows texts 2 and 3 one after the other, the world frozen meanwhile; once per game. */
   @Test
   public void signDialogShownOnce() throws Exception {
      newGame();
      teleport(26, 20, 0);
      hold(UP, 3000, () -> i("GameUtil.refreshCounter") != 0);
      assertEquals(2, i("GameUtil.canvas.view.currentTextIndex"));
      assertEquals("marked as seen", 1, ((Number) p.get("GameUtil.canvas.view.textVisited[2]")).intValue());
      int y = hy();
      p.tap(UP, 500);
      assertEquals("hero frozen under the dialogue", y, hy());
      Thread.sleep(900);
      stroke(FIRE);
      assertEquals("next text of the sequence", 3, i("GameUtil.canvas.view.currentTextIndex"));
      Thread.sleep(900);
      stroke(FIRE);
      p.waitFor("GameUtil.refreshCounter", 0, 2000);
      teleport(26, 20, 0);
      // The hero starts from y 20, and reaching y 17 also ends the hold. Either way, no dialogue
      // may be open.
      hold(UP, 3000, () -> hy() == 17 || i("GameUtil.refreshCounter") != 0);
      assertEquals("not shown twice", 0, i("GameUtil.refreshCounter"));
   }

   /**
    * J20: the plate's script pans the camera to the warp cell (sub-state 4), shows text 4, and the camera comes back;
    * the warp cell's script takes the hero to map 1 and autosaves record 1. (Keys dropped while a script runs: RulesTest.)
    */
   @Test
   public void plateCutsceneAndWarp() throws Exception {
      newGame();
      teleport(22, 24, 0);
      int cx = i("GameUtil.canvas.cameraRect.x"), cy = i("GameUtil.canvas.cameraRect.y");
      hold(UP, 3000, () -> p.getBool("GameUtil.canvas.flags[1]"));
      p.waitFor("GameUtil.canvas.subState", 4, 2000);
      p.waitFor("pan over", 10000, () -> i("GameUtil.canvas.subState") == 0);
      // Cells are 16 px, so a camera at x ≤ 64 and y ≤ 48 has cell 4,3 at or right of and below
      // its corner.
      assertTrue("warp cell 4,3 in view", i("GameUtil.canvas.cameraRect.x") <= 4 * 16 && i("GameUtil.canvas.cameraRect.y") <= 3 * 16);
      assertEquals(4, dialog());
      // The camera must be within one cell of where it was before the pan.
      p.waitFor("camera back on the hero", 10000, () -> Math.abs(i("GameUtil.canvas.cameraRect.x") - cx) < 16
            && Math.abs(i("GameUtil.canvas.cameraRect.y") - cy) < 16);
      teleport(4, 5, 0);
      p.set(HERO + "layer", 2); // on the plateau
      hold(UP, 3000, () -> i("ScriptRunner.state") != 0);
      assertEquals(12, dialog());
      p.waitFor("TileMap.currentMap", 1, 5000);
      assertEquals(7, hx());
      assertEquals(17, hy());
      // The fields come in order as map, cell x, cell y, read big-endian.
      DataInputStream rec = record(1);
      assertEquals("autosave: map", 1, rec.readInt());
      assertEquals("autosave: cell x", 7, rec.readInt());
      assertEquals("autosave: cell y", 17, rec.readInt());
   }

   /** J24: the last HP lost in the pit ends the game: text 115, RSK back to the main menu. */
   @Test
   public void pitFallGameOver() throws Exception {
      newGame();
      // HP is set to 10, so the pit's damage takes the last of it.
      p.set(HERO + "timer", 10);
      teleport(26, 24, 2);
      hold(DOWN, 3000, () -> i("GameUtil.canvas.subState") == 1);
      assertEquals(0, i(HERO + "timer"));
      assertEquals(p.call("GameUtil", "getSecondaryText", 115).toString(), p.get("GameUtil.headerText").toString());
      p.waitFor("wipe", 5000, () -> !p.getBool("GameUtil.animating"));
      stroke(RSK);
      p.waitFor("GameUtil.canvas.state", 4, 5000);
   }

   /** J26: the HP bar is drawn timer% wide; attack mode shows the charge gauge (mode 2) and its icon. */
   @Test
   public void hudFollowsHero() throws Exception {
      newGame();
      // The bar is 60 px at full HP, so HP 50 gives 50% of 60 = 30 px.
      assertEquals("full HP bar", 60, hpBar());
      p.set(HERO + "timer", 50);
      Thread.sleep(300);
      assertEquals("half HP bar", 30, hpBar());
      ((boolean[]) p.get(HERO + "visited"))[1] = true; // the staff owned
      stroke(STAR);
      p.waitFor(HERO + "walkPhase", 1, 2000);
      Thread.sleep(300);
      assertEquals("gauge mode", 2, i("MenuScreen.currentScreen"));
      assertEquals("attack icon", 2, i("GameUtil.canvas.view.sliderPanel.animId"));
      // An actionTimer of 100 is a full charge.
      p.waitFor(HERO + "actionTimer", 100, 8000);
      Thread.sleep(200);
      // Row 15 (5 + 6 + 4) holds the gauge, just under the HP bar drawn on row 8.
      assertEquals("full charge gauge under the HP bar", 60, count(5 + 6 + 4, 0xaaaaff));
   }

   int hpBar() throws Exception {
      return count(8, 0x30d030);
   }

   /** Pixels of a colour on a screen row. */
   int count(int y, int rgb) throws Exception {
      // This reads the emulator's display image through its private fields to count drawn pixels.
      Object ctx = p.get(DeviceFactory.getDevice().getDeviceDisplay(), "context");
      J2SEMutableImage img = (J2SEMutableImage) p.get(((EmulatorContext) ctx).getDisplayComponent(), "displayImage");
      BufferedImage s = (BufferedImage) img.getImage();
      int n = 0;
      for (int x = 0; x < s.getWidth(); x++) {
         n += (s.getRGB(x, y) & 0xffffff) == rgb ? 1 : 0;
      }
      return n;
   }

   /** A record of the game's store "kh". */
   DataInputStream record(int id) throws Exception {
      Object rs = p.call("javax.microedition.rms.RecordStore", "openRecordStore", "kh", false);
      return new DataInputStream(new ByteArrayInputStream((byte[]) p.call(rs, "getRecord", id)));
   }
}

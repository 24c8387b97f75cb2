/*
 * Plays a staged splash sequence on a Nokia full-screen canvas. A background thread repaints about
 * every 83 ms, and each paint call draws the current stage and may advance it. Stages 0 and 1 show
 * images for stageFrames paints each. Stage 2 loads the scene image, stage 3 animates the scene
 * with a progress bar, stage 4 draws a text line, and stage 5 frees resources, stops the thread
 * and constructs GameCanvas. initResources must run first because star placement and all drawing
 * read the screen values it writes into GameUtil.screenSize.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas implements Runnable {
   /**
    * Paints per timed stage; at about 83 ms per frame, 9 paints last roughly 0.75 s.
    */
   private final int stageFrames = 9;
   private int stage;
   /**
    * Indexed by resource number, so loadImage(3) fills slot 3.
    */
   private Image[] images = new Image[4];
   private int imageWidth;
   private int imageHalfHeight;
   private int imageX;
   /**
    * Set in stage 2 to imageWidth - 4, the farthest the light bar slides.
    */
   private int slideLimit;
   private int[] starX = new int[16];
   private int[] starY = new int[16];
   private int scrollOffset = 0;
   private int timer = 0;
   private boolean running = true;
   private int progress = 0;
   /**
    * The progress bar's top edge sits this many pixels above the bottom of the screen.
    */
   private int barOffset = 15;

   public SplashCanvas() {
      this.initResources();
      this.timer = this.stageFrames;
      this.loadImage(0);
      this.stage = 0;
      GameUtil.random = new Random(System.currentTimeMillis());

      for(int i = 0; i < 12; ++i) {
         // The first 12 stars use y below 320 / 3 = 106 on the fixed 240x320 screen.
         this.starX[i] = (short)GameUtil.randomBelow(GameUtil.screenSize[4]);
         this.starY[i] = (short)GameUtil.randomBelow(GameUtil.screenSize[5] / 3);
      }

      // the last stars must land in the lower half; retry until they do
      for(int i = 12; i < 16; ++i) {
         this.starX[i] = (short)GameUtil.randomBelow(GameUtil.screenSize[4]);
         this.starY[i] = (short)GameUtil.randomBelow(GameUtil.screenSize[5] * 2 / 3);
         // The bound is 320 * 2 / 3 = 213, and any y below 160 steps i back so the same slot is
         // drawn again.
         if (this.starY[i] < GameUtil.screenSize[5] / 2) {
            --i;
         }
      }

      // The canvas is shown before the thread starts so the first repaint reaches a visible
      // canvas.
      Display.getDisplay(GMIDlet.instance).setCurrent(this);
      (new Thread(this)).start();
   }

   void loadImage(int id) {
      try {
         // The path is built from the id, for example 3 gives "/res/sp3.png". A load failure is
         // swallowed and leaves the slot as it was.
         this.images[id] = Image.createImage("/res/sp" + id + ".png");
      } catch (Exception e) {
      }

   }

   void releaseImages() {
      for(int i = 0; i < 4; ++i) {
         if (this.images[i] != null) {
            this.images[i] = null;
         }
      }

   }

   private void advanceProgress() {
      // Progress counts from 0 to 33, and the call after it reaches 33 moves to stage 4. Stage 3
      // therefore lasts 34 frames, with at most 33 bar segments, the last ending at 3*32+2+2 = 100
      // inside the 101-wide frame.
      if (this.progress > 32) {
         this.progress = 0;
         ++this.stage;
         this.timer = 0;
      } else {
         ++this.progress;
      }

   }

   private void drawScene(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, GameUtil.screenSize[4], GameUtil.screenSize[5]);

      int i;
      // Each step paints two rows from y = 160 downward. Blue saturates at i = 51, while red and
      // green keep rising with i.
      for(i = 0; i < GameUtil.screenSize[5] / 2; ++i) {
         g.setColor(i, i, Math.min(255, i * 5));
         g.drawLine(0, i * 2 + GameUtil.screenSize[5] / 2, GameUtil.screenSize[4], i * 2 + GameUtil.screenSize[5] / 2);
         g.drawLine(0, i * 2 + GameUtil.screenSize[5] / 2 + 1, GameUtil.screenSize[4], i * 2 + GameUtil.screenSize[5] / 2 + 1);
      }

      // The clip keeps only a half-image-high band at y = 320 / 3, so this draw shows the image's
      // upper half.
      g.setClip(this.imageX, GameUtil.screenSize[5] / 3, this.imageWidth, this.imageHalfHeight);
      g.drawImage(this.images[3], this.imageX, GameUtil.screenSize[5] / 3, 0);

      for(i = 0; i < 3; ++i) {
         g.setColor(255 - i * 20, 255 - i * 20, 140 - i * 30);
         // A three-pixel light bar, fading slightly per pixel, sits scrollOffset pixels right of
         // the image's left edge.
         g.drawLine(this.scrollOffset + i + this.imageX, GameUtil.screenSize[5] / 3, this.scrollOffset + i + this.imageX, GameUtil.screenSize[5] / 3 + this.imageHalfHeight - 5);
         g.drawLine(this.scrollOffset - i + this.imageX, GameUtil.screenSize[5] / 3, this.scrollOffset - i + this.imageX, GameUtil.screenSize[5] / 3 + this.imageHalfHeight - 5);
      }

      // Drawing the image raised by half its height, inside the same clip, fills the band with its
      // lower half over the first draw.
      g.drawImage(this.images[3], this.imageX, GameUtil.screenSize[5] / 3 - this.imageHalfHeight, 0);
      g.setClip(0, 0, GameUtil.screenSize[4], GameUtil.screenSize[5]);
      // The bar moves 7 px per frame up to slideLimit; for example, a 100-wide image stops at 96
      // after 14 frames.
      this.scrollOffset = Math.min(this.scrollOffset + 7, this.slideLimit);
      g.setColor(16777215);

      for(i = 0; i < 16; ++i) {
         this.drawStar(g, this.starX[i], this.starY[i], 1);
      }

      // one random star twinkles each frame
      i = GameUtil.randomBelow(16);
      this.drawStar(g, this.starX[i], this.starY[i], 2);
      g.setColor(14998532);
      g.drawRoundRect((GameUtil.screenSize[4] - 101) / 2, GameUtil.screenSize[5] - this.barOffset, 101, 6, 2, 2);

      for(i = 0; i < this.progress; ++i) {
         g.setColor(250 - i * 7, 150 + i * 3, i * 3);
         // Segment i starts at left + 3i + 2 and is 2 px wide, leaving a 1 px gap.
         g.fillRect((GameUtil.screenSize[4] - 101) / 2 + 3 * i + 2, GameUtil.screenSize[5] - this.barOffset + 2, 2, 3);
      }

      g.setClip(0, 0, GameUtil.screenSize[4], GameUtil.screenSize[5]);
   }

   /**
    * Size 1 plots one pixel. Size 2 draws a 5-pixel cross plus a small box, and any other size
    * draws nothing.
    */
   private void drawStar(Graphics g, int cx, int cy, int size) {
      if (size == 1) {
         g.drawLine(cx, cy, cx, cy);
      } else if (size == 2) {
         g.drawLine(cx - size, cy, cx + size, cy);
         g.drawLine(cx, cy - size, cx, cy + size);
         g.drawRect(cx - 1, cy - 1, size, size);
      }

   }

   protected void paint(Graphics g) {
      switch(this.stage) {
      case 0:
         g.setColor(16777215);
         g.fillRect(0, 0, GameUtil.screenSize[4], GameUtil.screenSize[5]);
         g.drawImage(this.images[0], GameUtil.screenSize[4] / 2, GameUtil.screenSize[5] / 2, 3);
         // The countdown floors at 0; after stageFrames paints, the first image is dropped and the
         // next two are loaded.
         this.timer = Math.max(0, this.timer - 1);
         if (this.timer == 0) {
            this.releaseImages();
            this.loadImage(1);
            this.loadImage(2);
            this.timer = this.stageFrames;
            this.stage = 1;
         }
         break;
      case 1:
         g.setColor(16777215);
         g.fillRect(0, 0, GameUtil.screenSize[4], GameUtil.screenSize[5]);
         g.drawImage(this.images[1], GameUtil.screenSize[8], GameUtil.screenSize[11] - 60, 17);
         g.drawImage(this.images[2], GameUtil.screenSize[8], GameUtil.screenSize[11] + 30, 17);
         this.timer = Math.max(0, this.timer - 1);
         if (this.timer == 0) {
            this.releaseImages();
            this.stage = 2;
         }
         break;
      case 2:
         // Stage 2 draws nothing; it sizes the scene from image 3 and starts stage 3 with empty
         // progress.
         this.loadImage(3);
         this.imageWidth = this.images[3].getWidth();
         this.imageHalfHeight = this.images[3].getHeight() / 2;
         this.imageX = (GameUtil.screenSize[4] - this.imageWidth) / 2;
         this.slideLimit = this.imageWidth - 4;
         this.timer = this.stageFrames;
         ++this.stage;
         this.progress = 0;
         break;
      case 3:
         this.drawScene(g);
         this.advanceProgress();
         break;
      case 4:
         g.setColor(0);
         g.fillRect(0, 0, GameUtil.screenSize[4], GameUtil.screenSize[5]);
         g.setColor(65280);
         g.setFont(GameUtil.font);
         // Anchor 20 is TOP|LEFT, and x sits two character widths left of the screen centre.
         g.drawString("数据载入中", GameUtil.screenSize[8] - GameUtil.screenSize[6] * 2, GameUtil.screenSize[5] - 20, 20);
         ++this.stage;
         break;
      case 5:
         ++this.stage;
         this.releaseImages();
         this.images = null;
         this.starX = null;
         this.starY = null;
         // Clearing running ends the run loop after this frame, before control passes to
         // GameCanvas.
         this.running = false;
         new GameCanvas();
         break;
      default:
         break;
      }

   }

   public void run() {
      while(this.running) {
         Thread.yield();
         long t = System.currentTimeMillis();
         this.repaintNow();

         // wait out the rest of an ~83 ms frame
         long dt;
         // The dt >= 0 test stops the wait at once if the clock goes backwards.
         do {
            Thread.yield();
         } while((dt = System.currentTimeMillis() - t) < 83L && dt >= 0L);
      }

   }

   public void repaintNow() {
      this.repaint();
      // serviceRepaints blocks until paint finishes, so each loop iteration paints exactly one
      // frame.
      this.serviceRepaints();
   }

   protected void initResources() {
      // The constants select a monospace plain font, small for font and large for smallFont.
      GameUtil.font = Font.getFont(32, 0, 8);
      GameUtil.smallFont = Font.getFont(32, 0, 16);
      GameUtil.random = new Random(System.currentTimeMillis());

      int i;
      for(i = 0; i < 14; ++i) {
         GameUtil.screenSize[i] = 0;
      }

      // The screen is fixed at 240x320, and the other entries are derived from it or from the
      // font.
      GameUtil.screenSize[4] = 240;
      GameUtil.screenSize[5] = 320;
      GameUtil.screenSize[6] = GameUtil.font.charWidth(GameUtil.specialChars[0]);
      GameUtil.screenSize[7] = GameUtil.font.getHeight();
      GameUtil.screenSize[8] = GameUtil.screenSize[4] / 2;
      GameUtil.screenSize[9] = GameUtil.screenSize[4] / 3;
      GameUtil.screenSize[10] = GameUtil.screenSize[4] * 2 / 3;
      GameUtil.screenSize[11] = GameUtil.screenSize[5] / 2;
      GameUtil.screenSize[12] = GameUtil.screenSize[5] / 3;
      GameUtil.screenSize[13] = GameUtil.screenSize[5] * 2 / 3;
   }
}

/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves:
 * hands out a DirectGraphics that draws through the MIDP 2.0 Graphics it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
   public static DirectGraphics getDirectGraphics(final Graphics g) {
      return new DirectGraphics() {
         public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
         }

         public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
            // Format is ignored, and any manipulation not a multiple of 360 draws as one
            // counter-clockwise quarter turn; Nokia honours both.
            if (manipulation % 360 == 0) {
               g.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
               return;
            }
            // Turned a quarter: the width x height source is drawn height wide and width tall.
            int[] turned = new int[width * height];
            for (int dy = 0; dy < width; dy++) {
               for (int dx = 0; dx < height; dx++) {
                  turned[dy * height + dx] = pixels[offset + dx * scanlength + (width - 1 - dy)];
               }
            }
            g.drawRGB(turned, 0, height, x, y, height, width, transparency);
         }
      };
   }

   /** Nokia turns counter-clockwise before the horizontal flip; MIDP names its transforms clockwise. */
   static int transform(int manipulation) {
      boolean flip = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
      switch (manipulation & 0x1ff) {
      case 90:
         return flip ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
      case 180:
         return flip ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
      case 270:
         return flip ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
      default:
         return flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
      }
   }
}

/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves:
 * only the members the game calls. DirectUtils implements it on MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
   int FLIP_HORIZONTAL = 0x2000;

   void drawImage(Image img, int x, int y, int anchor, int manipulation);

   void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}

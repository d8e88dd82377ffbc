/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only drawPixels for
 * ARGB4444 short pixels (format 4444, no manipulation), drawn through MIDP 2.0 Graphics.drawRGB
 * within the clip and translation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics
{
   public Graphics graphics;

   public DirectGraphics(Graphics g)
   {
      graphics = g;
   }

   /**
    * Draws width by height pixels read from offset, scanlength apart, within the clip; with
    * transparency false the alpha nibble is ignored and every pixel is opaque.
    */
   public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                          int x, int y, int width, int height, int manipulation, int format)
   {
      // manipulation and format are ignored here, unlike Nokia's DirectGraphics, which flips or
      // rotates by manipulation and reads other formats.
      int left = Math.max(x, graphics.getClipX());
      int top = Math.max(y, graphics.getClipY());
      width = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth()) - left;
      height = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight()) - top;
      if (width <= 0 || height <= 0)
         return;
      offset += (top - y) * scanlength + left - x;
      x = left;
      y = top;
      int[] rgb = new int[width * height];
      for (int row = 0; row < height; row++)
         for (int col = 0; col < width; col++)
         {
            int p = pixels[offset + row * scanlength + col];
            // Each 4-bit channel n becomes the 8-bit n * 17 (0xF to 0xFF).
            int argb = ((p >> 12 & 0xf) * 0x11000000) | ((p >> 8 & 0xf) * 0x110000) |
                       ((p >> 4 & 0xf) * 0x1100) | ((p & 0xf) * 0x11);
            rgb[row * width + col] = transparency ? argb : argb | 0xff000000;
         }
      // MicroEmulator's drawRGB leaves out the translation, so it is added here.
      graphics.drawRGB(rgb, 0, width, x + graphics.getTranslateX(), y + graphics.getTranslateY(),
                       width, height, transparency);
   }
}

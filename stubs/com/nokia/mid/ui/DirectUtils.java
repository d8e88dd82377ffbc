/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only the member that the
 * game calls, handing out a DirectGraphics that draws through MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
   public static DirectGraphics getDirectGraphics(Graphics g)
   {
      return new DirectGraphics(g);
   }
}

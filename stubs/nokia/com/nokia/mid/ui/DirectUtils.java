package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/** Stand-in for the Nokia UI API class of the same name, drawing through MIDP 2 Graphics. */
public final class DirectUtils {

   public static DirectGraphics getDirectGraphics(Graphics g) {
      return new DirectGraphics(g);
   }
}

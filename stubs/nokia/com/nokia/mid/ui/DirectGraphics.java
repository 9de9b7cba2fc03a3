package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API DirectGraphics, drawing through MIDP 2 Graphics. Manipulation is
 * FLIP_HORIZONTAL 0x2000, FLIP_VERTICAL 0x4000 and a counter-clockwise rotation of 0, 90, 180 or
 * 270; the rotation is applied before the flip.
 */
public final class DirectGraphics {

   // MIDP transforms (clockwise rotations) for Nokia rotations 0, 90, 180, 270, unflipped and flipped
   private static final int[][] TRANSFORMS = {
      {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90},
      {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270}
   };

   private Graphics g;

   DirectGraphics(Graphics g) {
      this.g = g;
   }

   public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
      int rotation = manipulation & 0xFFF;
      int mirror = (manipulation & 0x2000) != 0 ? 1 : 0;
      // A vertical flip is a horizontal flip turned by 180 degrees.
      if ((manipulation & 0x4000) != 0) {
         mirror ^= 1;
         rotation += 180;
      }
      g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[mirror][rotation % 360 / 90],
            x, y, anchor);
   }

   /**
    * Draws width x height pixels of format 4444 (16-bit ARGB) with x, y the top left corner. They go
    * through an image because the host's drawRGB does not blend.
    */
   public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
         int width, int height, int manipulation, int format) {
      // The format argument is ignored here and pixels are always read as 4444 ARGB, while Nokia's
      // API also accepts 444, 555 and 565.
      int[] rgb = new int[width * height];
      for (int i = 0; i < rgb.length; i++) {
         int p = pixels[offset + i / width * scanlength + i % width];
         int argb = (p & 0xF000) << 12 | (p & 0xF00) << 8 | (p & 0xF0) << 4 | p & 0xF;
         rgb[i] = argb | argb << 4;
      }
      drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT,
            manipulation);
   }
}

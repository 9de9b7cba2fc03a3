package app.sprite;

import java.util.Random;

/** Random numbers and colours from hue, saturation and value. */
public final class ColorWheel {

   private static final Random random = new Random();

   /** A number from min to max, both included. */
   public static int random(int min, int max) {
      // The + 1 includes max: random(1, 6) gives 1..6.
      return min + random.nextInt(max - min + 1);
   }

   /** Hue 0..360, saturation and value 0..100, to 0xRRGGBB. */
   public static int fromHsv(int hue, int saturation, int value) {
      // hue % 360 makes 360 the same sector as 0.
      int sector = hue % 360 / 60;
      int f = hue % 60;
      int v = value * 255 / 100;
      int p = v * (100 - saturation) / 100;
      // f is 0..59 and saturation up to 100, so 6000 = 60 * 100 keeps q and t within 0..v.
      int q = v * (6000 - saturation * f) / 6000;
      int t = v * (6000 - saturation * (60 - f)) / 6000;
      int r, g, b;
      switch (sector) {
      case 0: r = v; g = t; b = p; break;
      case 1: r = q; g = v; b = p; break;
      case 2: r = p; g = v; b = t; break;
      case 3: r = p; g = q; b = v; break;
      case 4: r = t; g = p; b = v; break;
      default: r = v; g = p; b = q; break;
      }
      return r << 16 | g << 8 | b;
   }
}

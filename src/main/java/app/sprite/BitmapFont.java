package app.sprite;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Text drawn from a font file: byte styles, byte height, short count, count glyphs (char, short x,
 * byte width), then a PNG whose row s (y = s * height) holds style s. Anchors are MIDP's; VCENTER
 * is allowed.
 */
public final class BitmapFont {

   public int height;
   public int spacing = 0;
   private int styles;
   private int style;
   private char[] chars;
   private short[] xs;
   private int[] widths;
   private Image image;

   public static BitmapFont create(byte[] data) {
      BitmapFont font = new BitmapFont();
      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         font.styles = in.readByte();
         font.height = in.readByte();
         int count = in.readShort();
         font.chars = new char[count];
         font.xs = new short[count];
         font.widths = new int[count];
         for (int i = 0; i < count; i++) {
            font.chars[i] = in.readChar();
            font.xs[i] = in.readShort();
            // The mask reads the width as 0..255 rather than a signed byte.
            font.widths[i] = in.readByte() & 0xFF;
         }
         // The PNG follows the header of 1 + 1 + 2 bytes and 2 + 2 + 1 bytes per glyph; 10 glyphs
         // put it at byte 54.
         int offset = 4 + count * 5;
         font.image = Image.createImage(data, offset, data.length - offset);
      } catch (IOException e) {
         e.printStackTrace();
      }
      return font;
   }

   // The digit fonts have the same layout with one style.
   public static BitmapFont createNumbers(byte[] data) {
      return create(data);
   }

   public void setStyle(int s) {
      // A style past the last uses the last row of the image.
      style = Math.min(s, styles - 1);
   }

   private int indexOf(char c) {
      for (int i = 0; i < chars.length; i++) {
         if (chars[i] == c) {
            return i;
         }
      }
      return -1;
   }

   // A character missing from the font is a gap of a third of the height.
   private int advance(char c) {
      int i = indexOf(c);
      return (i == -1 ? height / 3 : widths[i]) + spacing;
   }

   private int measure(char[] text, int start, int end) {
      int w = 0;
      for (int i = start; i < end; i++) {
         w += advance(text[i]);
      }
      // Each advance adds spacing, so the one after the last character is taken off: widths 5 and
      // 6 with spacing 1 give 6 + 7 - 1 = 12. An empty range measures 0.
      return start < end ? w - spacing : 0;
   }

   public void drawText(Graphics g, String text, int x, int y, int anchor) {
      char[] all = text.toCharArray();
      drawText(g, all, x, y, 0, 0, anchor, new short[][] {{0, (short) all.length}});
   }

   public void drawBoxedText(Graphics g, String text, int x, int y, int w, int h, int anchor) {
      char[] all = text.toCharArray();
      drawText(g, all, x, y, w, h, anchor, wrap(all, w));
   }

   /**
    * Splits text into lines no wider than width, at spaces or inside a word too long for a line;
    * '\n' (a '^' of the texts) always ends a line. Each row is {start, end} with end exclusive.
    */
   public short[][] wrap(char[] text, int width) {
      Vector rows = new Vector();
      int start = 0;
      int space = -1;
      // i runs one past the end so the last line is added without a closing '\n'; an empty text
      // gives one empty row.
      for (int i = 0; i <= text.length; i++) {
         if (i == text.length || text[i] == '\n') {
            rows.addElement(new short[] {(short) start, (short) i});
            // The '\n' belongs to neither row.
            start = i + 1;
            space = -1;
            continue;
         }
         if (text[i] == ' ') {
            space = i;
         }
         // i > start keeps at least one character on each row, so a glyph wider than width still
         // moves on.
         if (i > start && measure(text, start, i + 1) > width) {
            if (space > start) {
               rows.addElement(new short[] {(short) start, (short) space});
               // The space at the break is dropped; the next row starts after it.
               start = space + 1;
            } else {
               rows.addElement(new short[] {(short) start, (short) i});
               // Inside a long word the row ends before i and i starts the next row, so no
               // character is lost.
               start = i;
            }
            space = -1;
         }
      }
      short[][] lines = new short[rows.size()][];
      rows.copyInto(lines);
      return lines;
   }

   /** Draws the lines of text as one block placed in the box x, y, w, h by anchor. */
   public void drawText(Graphics g, char[] text, int x, int y, int w, int h, int anchor, short[][] lines) {
      int pitch = height + spacing;
      // No spacing after the last line: 3 lines of height 10 with spacing 2 take 3 * 12 - 2 = 34.
      int blockHeight = lines.length * pitch - spacing;
      if ((anchor & Graphics.VCENTER) != 0) {
         // With w and h of 0, as drawText(String) passes, VCENTER centres the block on y and
         // HCENTER centres each line on x.
         y += (h - blockHeight) / 2;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y += h - blockHeight;
      }
      for (int l = 0; l < lines.length; l++, y += pitch) {
         int start = lines[l][0];
         int end = lines[l][1];
         int lx = x;
         if ((anchor & Graphics.HCENTER) != 0) {
            lx += (w - measure(text, start, end)) / 2;
         } else if ((anchor & Graphics.RIGHT) != 0) {
            lx += w - measure(text, start, end);
         }
         for (int i = start; i < end; i++) {
            int k = indexOf(text[i]);
            // A glyph of width 0 draws nothing but still takes its advance.
            if (k != -1 && widths[k] > 0) {
               // The source row style * height picks the style.
               g.drawRegion(image, xs[k], style * height, widths[k], height, Sprite.TRANS_NONE, lx, y,
                     Graphics.TOP | Graphics.LEFT);
            }
            lx += advance(text[i]);
         }
      }
   }
}

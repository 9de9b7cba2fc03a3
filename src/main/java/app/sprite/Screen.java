package app.sprite;

import javax.microedition.lcdui.Graphics;

/**
 * The modal overlay: a dialog, a progress note or a text entry over the menu background. The static
 * calls run on the game thread and return when answered; meanwhile GameCanvas.paint paints the
 * Screen set in canvas.screen.
 */
public final class Screen {

   private static final int BOX_Y = 44;
   private static final int BOX_H = 232;

   private char[] text;
   private char[] title;
   private BitmapFont font;
   private int style;
   private int hints;
   private short[][] lines;
   private boolean input;
   private int scroll;

   private Screen(char[] text, char[] title, BitmapFont font, int style, int hints, GameCanvas canvas) {
      this.text = text;
      this.title = title;
      this.font = font;
      this.style = style;
      this.hints = hints;
      lines = font.wrap(text, 224);
      GameCanvas.keyMap.clearQueue();
      canvas.screen = this;
   }

   /** Kind 0 is a message, 1 a question; the left key (or fire, 5) answers 1, the right key 2. */
   public static int showDialog(int kind, int style, char[] text, char[] title, BitmapFont font,
         GameCanvas canvas, int hints) {
      Screen screen = new Screen(text, title, font, style, hints, canvas);
      int answer = 0;
      while (answer == 0) {
         char key = screen.nextKey(canvas);
         if (key == '\0' || key == '\u0002' || key == '5') {
            answer = 1;
         } else if (key == '\u0001') {
            answer = 2;
         }
      }
      close(canvas);
      return answer;
   }

   /** Shows the text until runner has finished. */
   public static void showProgress(char[] text, char[] title, BitmapFont font, Thread runner, GameCanvas canvas) {
      Screen screen = new Screen(text, title, font, 1, 0, canvas);
      while (runner.isAlive()) {
         screen.nextKey(canvas);
      }
      close(canvas);
   }

   /**
    * Multi-tap entry of up to max characters. The left key gives the text once it has min
    * characters, the right key gives "", clear deletes the last character.
    */
   public static String showInput(char[] text, char[] title, BitmapFont font, GameCanvas canvas, int min, int max) {
      Screen screen = new Screen(text, title, font, 1, 4, canvas);
      screen.input = true;
      GameCanvas.keyMap.setMultiTap(true, max);
      StringBuffer typed = GameCanvas.keyMap.textBuffer;
      String result = null;
      while (result == null) {
         screen.hints = typed.length() >= min ? 5 : 4;
         char key = screen.nextKey(canvas);
         if (key == '\0' && typed.length() >= min) {
            result = typed.toString();
         } else if (key == '\u0001') {
            result = "";
         } else if (key == '\t' && typed.length() > 0) {
            synchronized (GameCanvas.keyMap) {
               typed.setLength(typed.length() - 1);
            }
         }
      }
      GameCanvas.keyMap.setMultiTap(false, 0);
      close(canvas);
      return result;
   }

   private static void close(GameCanvas canvas) {
      canvas.screen = null;
      GameCanvas.keyMap.clearQueue();
   }

   // Paints, waits 50 ms and returns the next key pressed ('\b' for none); up/down scroll the text.
   private char nextKey(GameCanvas canvas) {
      canvas.repaint();
      canvas.serviceRepaints();
      try {
         Thread.sleep(50L);
      } catch (InterruptedException e) {
      }
      MultiTapInput keys = GameCanvas.keyMap;
      while (keys.hasChars) {
         char key = keys.readChar();
         if (keys.kind == 0) {
            if (key == '\u0005' || key == '2') {
               scroll = Math.max(0, scroll - 1);
            } else if (key == '\u0006' || key == '8') {
               scroll++;
            }
            return key;
         }
      }
      return '\b';
   }

   public void paint(Graphics g) {
      GameCanvas.paintBackground(g);
      g.setClip(0, 0, 240, 320);
      GameCanvas.menuFont.setStyle(1);
      GameCanvas.menuFont.drawBoxedText(g, new String(title), 0, 0, 240, 40, 3);
      GameCanvas.paintHints(g, hints);
      font.setStyle(style);
      int pitch = font.height + font.spacing;
      int height = (lines.length + (input ? 2 : 0)) * pitch;
      int y = BOX_Y + (BOX_H - height) / 2;
      // A text taller than the box starts at its top and scrolls a line at a time.
      if (height > BOX_H) {
         scroll = Math.min(scroll, (height - BOX_H) / pitch + 1);
         y = BOX_Y - scroll * pitch;
      }
      g.setClip(0, BOX_Y, 240, BOX_H);
      font.drawText(g, text, 8, y, 224, height, Graphics.TOP | Graphics.HCENTER, lines);
      if (input) {
         font.drawText(g, GameCanvas.keyMap.textBuffer + "_", 120, y + height - pitch, Graphics.TOP | Graphics.HCENTER);
      }
      g.setClip(0, 0, 240, 320);
   }
}

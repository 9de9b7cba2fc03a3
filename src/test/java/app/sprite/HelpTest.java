/*
 * Walks the help entries from the main menu and checks BitmapFont.wrap on three texts. The JAD
 * line given to Phone.start sets the version that the About dialog must quote as " V.2.7.1".
 */
package app.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class HelpTest {
   @BeforeClass
   public static void mainMenu() throws Exception {
      Phone.start("MIDlet-Version: 2.7.1");
      Phone.toMainMenu();
   }

   static void close() throws Exception {
      // Waits after the key press until canvas.screen is null, the dialog closed.
      Phone.press(-7);
      Phone.waitUntil(() -> Phone.canvas.screen == null, 4000);
   }

   @Test
   public void rulesAndControlsDialogsPowerUpAndCharacterListsAndAboutWithTheJadVersion() throws Exception {
      for (int i = 0; i < 4; i++) {
         Phone.press(-2);
      }
      Phone.press(-5);
      assertEquals(6, GameCanvas.mode);
      Phone.press(-5);
      assertEquals(GameCanvas.texts[34], Phone.dialogText());
      Phone.press(-2); // the rules are taller than the box
      assertEquals(1, Phone.get(Phone.canvas.screen, "scroll"));
      close();
      Phone.press(-2);
      Phone.press(-5);
      assertEquals(GameCanvas.texts[43], Phone.dialogText());
      close();
      Phone.press(-2);
      Phone.press(-5);
      assertEquals(9, GameCanvas.mode);
      Phone.press(-7);
      Phone.press(-2);
      Phone.press(-5);
      assertEquals(10, GameCanvas.mode);
      Phone.press(-7);
      Phone.press(-7);
      assertEquals(0, GameCanvas.mode);
      Phone.press(-2);
      Phone.press(-5);
      assertEquals(GameCanvas.texts[44] + " V.2.7.1" + GameCanvas.texts[45], Phone.dialogText());
      close();
   }

   @Test
   public void wrapBreaksAtLineBreaksAtTheLastSpaceThatFitsAndInsideTooLongWords() {
      BitmapFont font = GameCanvas.menuFont;
      // The '\n' at index 2 ends the first row and belongs to neither row: end is exclusive and
      // the next row starts after it.
      assertEquals("[[0, 2], [3, 5]]", Arrays.deepToString(font.wrap("ab\ncd".toCharArray(), 1000)));
      char[] text = "aa bb cc".toCharArray();
      int width = 1;
      while (font.wrap(text, width).length > 1) {
         width++;
      }
      // width - 1 is just too narrow for one line, so the break falls at the last space, index 5,
      // giving "aa bb" and "cc".
      assertEquals("[[0, 5], [6, 8]]", Arrays.deepToString(font.wrap(text, width - 1)));
      short[][] rows = font.wrap("WWWWWWWW".toCharArray(), 20);
      assertTrue(rows.length > 1);
      int at = 0;
      for (short[] row : rows) {
         // A break inside a word starts the next row at the same index, so rows are nonempty,
         // touching, and together cover all 8 characters.
         assertEquals(at, row[0]);
         assertTrue(row[1] > row[0]);
         at = row[1];
      }
      assertEquals(8, at);
   }
}

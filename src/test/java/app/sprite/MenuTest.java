/*
 * Walks the main menu and its sub-menus by key presses, checking mode, focus, soft-key labels and
 * the settings held on Mid. The phone starts once for the class and all tests share its state, so
 * each test first calls back() to start from the same place.
 */
package app.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.trashracer.Mid;

public class MenuTest {
   @BeforeClass
   public static void mainMenu() throws Exception {
      Phone.start();
      Phone.toMainMenu();
   }

   /**
    * Reads the canvas's private focusedItem by reflection; it is the index of the highlighted row.
    */
   static int focus() throws Exception {
      return (Integer) Phone.get(Phone.canvas, "focusedItem");
   }

   /**
    * Presses the right soft key until mode 0, then up until the first item has focus, so a test
    * starts on row 0 whatever the previous test left.
    */
   static void back() throws Exception {
      while (GameCanvas.mode != 0) {
         Phone.press(-7);
      }
      while (focus() != 0) {
         Phone.press(-1);
      }
   }

   @Test
   public void optionsSetSoundLanguageAndHintsWithSoftKeysAndHistory() throws Exception {
      back();
      assertEquals(0x11, GameCanvas.softKeys); // select, exit
      Phone.press(-2);
      Phone.press(-5);
      assertEquals(2, GameCanvas.mode);
      assertEquals(0x5, GameCanvas.softKeys); // select, back
      Phone.press(-5);
      assertEquals(4, GameCanvas.mode);
      assertTrue(Mid.soundOn);
      Phone.press(-2);
      Phone.press(-5); // sound off
      assertFalse(Mid.soundOn);
      assertEquals(2, GameCanvas.mode);
      Phone.press(-2);
      Phone.press(-5);
      assertEquals(3, GameCanvas.mode);
      Phone.press(-2);
      Phone.press(-5); // FRANCAIS
      assertEquals(1, Mid.region);
      assertEquals("Son", GameCanvas.texts[4]);
      assertEquals(2, GameCanvas.mode);
      assertEquals(1, focus());
      Phone.press(-2);
      Phone.press(-5);
      assertEquals(5, GameCanvas.mode);
      Phone.press(-2);
      Phone.press(-5); // hints off
      assertFalse(Mid.hintsOn);
      assertEquals(-1, Mid.hintFlags[0]);
      Phone.press(-7);
      assertEquals(0, GameCanvas.mode);
      assertEquals(1, focus());
   }

   @Test
   public void listsWrapRepeatWhileHeldAndGoBackThroughTheHistory() throws Exception {
      back();
      // Up from the first row wraps to the last, index 5, and down from there wraps back to 0.
      Phone.press(-1);
      assertEquals(5, focus());
      Phone.press(-2);
      assertEquals(0, focus());
      Phone.hold(-2, 1200); // a step, then one every 480 ms
      assertTrue(focus() >= 2);
      while (focus() != 4) {
         Phone.press(-2);
      }
      Phone.press(-5); // help
      Phone.press(-2);
      Phone.press(-2);
      Phone.press(-5); // power-ups
      assertEquals(9, GameCanvas.mode);
      // Back returns through the history: first the help list with the focus it had (2), then the
      // main menu with Help (4) focused, not the first row.
      Phone.press(-7);
      assertEquals(6, GameCanvas.mode);
      assertEquals(2, focus());
      Phone.press(-7);
      assertEquals(0, GameCanvas.mode);
      assertEquals(4, focus());
   }

   @Test
   public void tapsOnTheBottomCornersActAsTheSoftKeys() throws Exception {
      back();
      Phone.press(-2); // options
      Phone.canvas.pointerPressed(10, 310);
      Phone.canvas.pointerReleased(10, 310);
      Phone.waitUntil(() -> GameCanvas.mode == 2, 4000);
      Phone.canvas.pointerPressed(230, 310);
      Phone.canvas.pointerReleased(230, 310);
      Phone.waitUntil(() -> GameCanvas.mode == 0, 4000);
   }
}

/*
 * Checks the pause menu during a race. Pausing happens by the right soft key, by hideNotify and by
 * a stalled frame clock, and a paused race stands still. The sound item's setting and label flip
 * together. Restart puts the race back at its start with full fuel, and leaving for the main menu
 * saves level and score to "sg" for Continue.
 */
package app.sprite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import z.playw.trashracer.Mid;

public class PauseTest {
   static final Vehicle CAR = Vehicle.getInstance();
   static GameCanvas game;

   /** The pixels of the highlighted row of the pause menu as painted. */
   static int[] focusedRow() {
      Image image = Image.createImage(240, 320);
      game.paint(image.getGraphics());
      int[] pixels = new int[240 * 320];
      image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
      int top = 0;
      // The highlight is the first pixel row whose column 2 has colour 0x006F9F, alpha ignored; 20
      // rows from there are copied.
      while ((pixels[top * 240 + 2] & 0xFFFFFF) != 0x006F9F) {
         top++;
      }
      return Arrays.copyOfRange(pixels, top * 240, (top + 20) * 240);
   }

   static void paused() throws Exception {
      Phone.waitUntil(() -> GameCanvas.phase == 4 && GameCanvas.mode == 8, 4000);
   }

   static void resume() throws Exception {
      Phone.press(-5); // Resume, the first item
      Phone.waitUntil(() -> GameCanvas.phase == 1, 4000);
   }

   @Test
   public void theRightSoftKeyHidingOrAStallPauseResumeSoundRestartAndMainMenuWithTheLevelSaved() throws Exception {
      Phone.start();
      Phone.toMainMenu();
      Phone.toRace(3, 1234);
      game = Phone.canvas;
      Phone.press(-7);
      paused();
      int time = game.countdown;
      int y = CAR.pos[1];
      Thread.sleep(800);
      assertEquals(time, game.countdown); // all stands
      assertEquals(y, CAR.pos[1]);

      Phone.press(-2); // sound: its label follows the setting
      boolean sound = Mid.soundOn;
      int[] before = focusedRow();
      Phone.press(-5);
      assertEquals(!sound, Mid.soundOn);
      int[] toggled = focusedRow();
      assertFalse(Arrays.equals(before, toggled));
      Phone.press(-5);
      assertEquals(sound, Mid.soundOn);
      assertArrayEquals(before, focusedRow());
      // Up from the sound item returns the focus to Resume, the first item, which resume() selects
      // with fire.
      Phone.press(-1);
      resume();
      Phone.steps(3);
      assertTrue(CAR.pos[1] != y);

      game.hideNotify(); // the phone hides the game
      paused();
      resume();
      Phone.waitUntil(() -> { // the game thread stalls for 3 s
         // Keeps setting the last frame time 3 s in the past so the game sees a stall and pauses
         // itself, until the phase is 4.
         GameCanvas.lastFrameTime = System.currentTimeMillis() - 3000;
         Thread.sleep(100);
         return GameCanvas.phase == 4;
      }, 2000);
      paused();

      // Draining fuel first lets the check below show that restart refills it to 1000.
      Vehicle.addFuel(-300);
      Phone.press(-2);
      Phone.press(-2);
      Phone.press(-5); // restart: the race from its start
      Phone.waitUntil(() -> GameCanvas.phase == 0, 3000);
      assertEquals(1000, Vehicle.getFuel());
      // The start x is the startPositions entry at level times 3, shifted left 16 into the car's
      // fixed-point position.
      assertEquals(GameCanvas.startPositions[3 * 3] << 16, CAR.pos[0]);
      assertEquals(1234, game.raceScore);
      Phone.toGo();
      assertEquals(GameCanvas.texts[64 + 2], GameCanvas.messageText);

      Phone.press(-7);
      paused();
      // Emptying "sg" makes the reads below prove that the main-menu item wrote level 3 and score
      // 1234.
      Mid.saveRecord("sg", new java.io.ByteArrayOutputStream()); // nothing saved yet
      Phone.press(-1); // the last item: the main menu
      Phone.press(-5);
      Phone.waitUntil(() -> GameCanvas.gameState == 1 && GameCanvas.mode == 0, 3000);
      DataInputStream saved = Mid.readRecord("sg");
      assertEquals(3, saved.readInt());
      assertEquals(1234, saved.readInt());
      Phone.press(-5); // Play, Continue: the same level
      Phone.waitUntil(() -> GameCanvas.mode == 1, 4000);
      Phone.press(-5);
      Phone.waitUntil(() -> GameCanvas.gameState == 2, 3000);
      assertEquals(3, GameCanvas.level);
   }
}

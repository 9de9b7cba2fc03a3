/*
 * Boots the game with an empty zedid entry and steps by key codes through the intro, the language
 * menu and the sound menu. It then checks that the cover stays for about four seconds. A second
 * test reads a data file fifty times and counts the process's open file descriptors.
 */
package app.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import z.ResourceManager;
import z.playw.trashracer.Mid;

public class StartTest {
   @Test
   public void keySkipsTheRingsThenLanguageThenSoundThenTheCoverGivesWayAfterFourSeconds() throws Exception {
      Phone.start("zedid:");
      Phone.waitUntil(() -> GameCanvas.introStep == 3, 5000); // the rings
      Phone.press(-5);
      Phone.waitUntil(() -> GameCanvas.introStep == 7, 1000); // its last phases take over 2 s
      Phone.waitUntil(() -> GameCanvas.gameState == 1, 5000);
      // Mode 3 is the language menu.
      assertEquals(3, GameCanvas.mode); // no zedid: asks the language
      Phone.press(-2);
      Phone.press(-2);
      // Two presses of -2 move the cursor down two entries; region 2 and "Ton" as text 4 show that
      // German texts were loaded.
      Phone.press(-5); // DEUTSCH
      Phone.waitUntil(() -> GameCanvas.mode == 4, 4000); // then the sound
      assertEquals(2, Mid.region);
      assertEquals("Ton", GameCanvas.texts[4]);
      Phone.press(-2);
      Phone.press(-5); // off
      Phone.waitUntil(() -> GameCanvas.gameState == 5, 4000); // the cover
      assertFalse(Mid.soundOn);
      // The 3 s sleep and the 2.5 s wait bound the cover's time: it still shows after 3 s and has
      // given way to the main menu within 5.5 s.
      Thread.sleep(3000);
      assertEquals(5, GameCanvas.gameState);
      Phone.waitUntil(() -> GameCanvas.gameState == 1 && GameCanvas.mode == 0, 2500);
   }

   @Test
   public void readingADataFileAgainLeavesNoFileOpen() {
      ResourceManager files = ResourceManager.getInstance();
      // On Linux, /proc/self/fd lists one entry per open descriptor. A margin of 10 allows
      // unrelated ones, while 50 leaked reads would exceed it.
      int open = new File("/proc/self/fd").list().length;
      for (int i = 0; i < 50; i++) {
         files.release("langen.dat");
         files.getBytes("langen.dat");
      }
      assertTrue(new File("/proc/self/fd").list().length < open + 10);
   }
}

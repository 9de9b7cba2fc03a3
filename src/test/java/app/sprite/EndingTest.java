/*
 * Wins the last level with the cheat keys, then follows the results and the closing story to the
 * main menu, and checks that the saved record "sg" now starts with two zero ints, as for a new
 * game.
 */
package app.sprite;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

import z.playw.trashracer.Mid;

public class EndingTest {
   @Test
   public void afterTheLastLevelTheClosingStoryThenTheMainMenuAndANewGameIsSaved() throws Exception {
      Phone.start("sflags: 0111"); // no server, cheats on
      Phone.toMainMenu();
      Phone.toRace(14, 5000); // level 15, the last
      for (char key : "7799".toCharArray()) {
         Phone.press(key); // won by the cheat
      }
      Phone.endOfRace(4);
      Phone.press(-7); // no "next" on the last results
      assertEquals(4, GameCanvas.gameState);
      Phone.press(-5);
      Phone.waitUntil(() -> GameCanvas.gameState == 6, 3000);
      GameCanvas game = Phone.canvas;
      assertEquals(1, Phone.get(game, "storyIndex")); // the closing story: texts 88..90
      for (int screen = 1; screen < 3; screen++) {
         Phone.press(-5);
         int next = screen;
         // Each press must move storyPage on by one while gameState stays 6; the third press
         // leaves for the menu.
         Phone.waitUntil(() -> next == (Integer) Phone.get(game, "storyPage"), 3000);
         assertEquals(6, GameCanvas.gameState);
      }
      Phone.press(-5);
      Phone.waitUntil(() -> GameCanvas.gameState == 1 && GameCanvas.mode == 0, 3000);
      DataInputStream saved = Mid.readRecord("sg");
      assertEquals(0, saved.readInt());
      assertEquals(0, saved.readInt());
   }
}

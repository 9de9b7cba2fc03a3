/*
 * Checks that Continue resumes a saved level, and that leaving a race through the pause menu
 * writes level and score to record "sg". It also checks that New Game warns first and keeps the
 * save on no. On yes it clears the save, shows the story and starts level 0 with no score.
 */
package app.sprite;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

import z.playw.trashracer.Mid;

public class NewGameTest {
   /**
    * Packs the two ints of "sg" as level times a million plus score, so level 3 with score 4321
    * reads 3004321 and a zeroed record reads 0.
    */
   static int saved() throws Exception {
      DataInputStream record = Mid.readRecord("sg");
      int level = record.readInt();
      return level * 1000000 + record.readInt();
   }

   static void toMenu() throws Exception {
      Phone.press(-7);
      Phone.waitUntil(() -> GameCanvas.phase == 4, 4000);
      Phone.press(-1); // Main Menu, the last item
      Phone.press(-5);
      Phone.waitUntil(() -> GameCanvas.gameState == 1 && GameCanvas.mode == 0, 5000);
   }

   @Test
   public void continueStartsAtTheSavedLevelAndNewGameWarnsThenTellsTheStoryThenLevelOne() throws Exception {
      Phone.start();
      Phone.toMainMenu();
      Phone.toRace(3, 4321); // Play, Continue
      GameCanvas game = Phone.canvas;
      assertEquals(3, GameCanvas.level);
      assertEquals(4321, game.raceScore);
      toMenu(); // saves the level
      assertEquals(3004321, saved());

      Phone.press(-5); // Play
      Phone.waitUntil(() -> GameCanvas.mode == 1, 4000);
      Phone.press(-2);
      Phone.press(-5); // New Game
      assertEquals(GameCanvas.texts[20], Phone.dialogText());
      Phone.press(-7); // no
      Phone.waitUntil(() -> game.screen == null, 3000);
      assertEquals(1, GameCanvas.mode);
      assertEquals(3004321, saved());
      Phone.press(-5);
      // Only waits for the warning dialog to show again; its text was checked above.
      Phone.dialogText();
      Phone.press(-6); // yes: the story
      Phone.waitUntil(() -> GameCanvas.gameState == 6, 4000);
      assertEquals(0, saved());
      Phone.press(-6); // its next page
      assertEquals(1, Phone.get(game, "storyPage"));
      assertEquals(6, GameCanvas.gameState);
      Phone.press(-7); // skipped
      Phone.waitUntil(() -> GameCanvas.gameState == 2, 5000);
      assertEquals(0, GameCanvas.level);
      assertEquals(0, game.score);
   }
}

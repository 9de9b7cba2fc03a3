/*
 * Drives a race to game over with a score between the second and third local high scores and
 * declines the online submit. It then checks that the table shifts down, that the new row blinks,
 * and that the table reloads from storage.
 */
package app.sprite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import z.playw.trashracer.Mid;

public class HighScoreTest {
   @Test
   public void aNewScoreEntersTheTableOfFiveIsSavedAndBlinksInTheList() throws Exception {
      Phone.start();
      Phone.toMainMenu();
      int[] table = Mid.scores.clone();
      int score = (table[1] + table[2]) / 2; // between the second and the third
      Phone.toRace(1, score);
      Phone.whilePaused(() -> Phone.canvas.countdown = 1);
      Phone.endOfRace(3); // game over
      Phone.press(-7); // to the menu
      assertEquals(GameCanvas.highscoreLines[0], Phone.dialogText()); // submit it online?
      Phone.press(-7); // no
      Phone.waitUntil(() -> Phone.canvas.screen == null, 3000);
      assertEquals(100, GameCanvas.mode); // the local scores
      assertEquals(2, GameCanvas.newScoreRank); // the row that blinks
      int[] expected = {table[0], table[1], score, table[2], table[3]};
      assertArrayEquals(expected, Mid.scores);
      // Nulling the table first makes the next assertion prove the scores came back from storage,
      // not from the field still held in memory.
      Mid.scores = null;
      Mid.loadState();
      assertArrayEquals(expected, Mid.scores);
      Phone.press(-7);
      assertEquals(0, GameCanvas.mode);
   }
}

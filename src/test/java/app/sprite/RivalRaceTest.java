/*
 * Plays a rival race on level index 2 through the Phone harness. The rival picks a trash pile,
 * takes it once its delay has run out, and the player's truck is still empty when the countdown is
 * forced to end, so the race is lost. A retry puts every pile back and empties both loads; the car
 * is then placed beside a pile, collects it, and wins when the time runs out.
 */
package app.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RivalRaceTest {
   static final Vehicle CAR = Vehicle.getInstance();

   @Test
   public void theRivalCollectsByItselfAndWhenTheTimeIsOutFewerTrashLosesAndMoreWins() throws Exception {
      Phone.start();
      Phone.toMainMenu();
      // The 700 given here is the race score at the start: the check after the pickup expects 700
      // + 100 * load.
      Phone.toRace(2, 700); // level 3
      GameCanvas game = Phone.canvas;
      // Level index 2 must run in mode 1, the mode with a rival, or none of the rival fields below
      // would move.
      assertEquals(1, GameCanvas.levelMode[GameCanvas.level]);
      int[] trash = GameCanvas.trashItems;

      // The rival heads for the trash nearest to it and takes it when its way there is done.
      Phone.waitUntil(() -> GameCanvas.rivalTarget != -1, 3000);
      int target = GameCanvas.rivalTarget;
      int amount = trash[target * 3 + 2];
      int x = trash[target * 3] >> 16;
      // Cutting the delay to 1 ends the rival's trip at once, so its pickup falls inside the 4 s
      // wait.
      Phone.whilePaused(() -> GameCanvas.rivalDelay = 1); // the rest of its way
      Phone.waitUntil(() -> GameCanvas.rivalLoad == amount, 4000);
      // A taken pile keeps its slot, with the amount set to -1; the rival's x is compared in whole
      // pixels, the pile's x being 16.16 fixed point.
      assertEquals(-1, trash[target * 3 + 2]);
      assertEquals(x, GameCanvas.rivalPos[0]);
      assertEquals(0, Vehicle.getLoad());

      Phone.whilePaused(() -> game.countdown = 2);
      Phone.waitUntil(() -> GameCanvas.phase == 2, 3000); // lost
      assertEquals(GameCanvas.texts[80], GameCanvas.messageText);
      Phone.endOfRace(3);

      Phone.press(-5); // retry: the trash is back, nobody has any
      Phone.toGo();
      assertEquals(0, GameCanvas.rivalLoad);
      assertEquals(amount, trash[target * 3 + 2]);
      int t = 0;
      while (trash[t * 3 + 2] == -1) {
         t++;
      }
      int mine = t;
      int load = trash[t * 3 + 2];
      Phone.whilePaused(() -> {
         // The car stands still 24 pixels west of the pile, on the same row.
         CAR.pos[0] = trash[mine * 3] - (24 << 16);
         CAR.pos[1] = trash[mine * 3 + 1];
         CAR.speed = 0;
      });
      Phone.waitUntil(() -> Vehicle.getLoad() == load, 5000);
      // Each unit picked up adds 100: a pile of 3 gives 700 + 300 = 1000.
      assertEquals(700 + 100 * load, game.raceScore);
      Phone.whilePaused(() -> game.countdown = 2);
      Phone.waitUntil(() -> GameCanvas.phase == 3, 3000); // won
      // The rival may have collected again since the retry, so the win is checked against its load
      // at this moment.
      assertTrue(Vehicle.getLoad() > GameCanvas.rivalLoad);
      assertEquals(GameCanvas.texts[79], GameCanvas.messageText);
      assertEquals(game.raceScore, game.score);
      Phone.endOfRace(4);
   }
}

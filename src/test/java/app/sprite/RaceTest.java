/*
 * Plays level 0 from the main menu. The countdown runs with the car still, then the car drives by
 * itself, the keys steer, brake, reverse and skid, and the timer runs. Moving the car while
 * paused, beside a trash item and then onto a dump spot, checks pickup up to the goal and the
 * delivery that wins.
 */
package app.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.trashracer.Mid;

public class RaceTest {
   static final Vehicle CAR = Vehicle.getInstance();

   /**
    * Holds the key 250 ms and folds the heading change into -180..179; a turn from 350 to 10 gives
    * (10-350+540)%360-180 = 20.
    */
   static int turnedBy(int key) throws Exception {
      int heading = CAR.getHeading();
      Phone.canvas.keyPressed(key);
      Thread.sleep(250);
      int turned = (CAR.getHeading() - heading + 540) % 360 - 180;
      Phone.canvas.keyReleased(key);
      Thread.sleep(200);
      return turned;
   }

   @Test
   public void countdownThenTheCarDrivesOnByItselfTheKeysSteerBrakeReverseSkidAndDeliveringTheGoalWins() throws Exception {
      Phone.start();
      Phone.toMainMenu();
      Phone.press(-5); // Play: the story, skipped
      Phone.waitUntil(() -> GameCanvas.gameState == 6, 3000);
      Phone.press(-7);
      GameCanvas game = Phone.canvas;
      Phone.waitUntil(() -> GameCanvas.gameState == 2 && GameCanvas.phase == 0 && game.countdown > 60, 5000);
      int count = game.countdown;
      Thread.sleep(300);
      assertTrue(game.countdown < count);
      assertEquals(0, CAR.speed);
      Phone.toGo();
      // Does what the hints option does to the flags, setting each even index to -1.
      Mid.hintsOn = false; // hints off, as the option sets them
      for (int i = 0; i < Mid.hintFlags.length; i += 2) {
         Mid.hintFlags[i] = -1;
      }
      int x = CAR.pos[0];
      int y = CAR.pos[1];
      Thread.sleep(600);
      assertTrue(CAR.speed > 0);
      assertTrue(CAR.pos[0] != x || CAR.pos[1] != y);

      assertTrue(turnedBy('6') > 0);
      assertTrue(turnedBy(-3) < 0);
      Phone.canvas.keyPressed(-5); // held: brakes, then reverses
      Thread.sleep(1300);
      assertEquals(4, CAR.state);
      assertTrue(CAR.speed < 0);
      Phone.canvas.keyReleased(-5);
      Thread.sleep(300);
      assertEquals(1, CAR.state);
      Phone.canvas.keyPressed(-6); // the left soft key brakes as well
      Thread.sleep(200);
      assertEquals(4, CAR.state);
      Phone.canvas.keyReleased(-6);
      Phone.canvas.keyPressed('0'); // skids round
      Thread.sleep(200);
      assertEquals(3, CAR.state);
      assertEquals(30, CAR.steerAmount);
      Phone.canvas.keyReleased('0');
      Thread.sleep(200);
      assertEquals(1, CAR.state);
      assertTrue(game.countdown < GameCanvas.timeLimits[0]); // the timer runs

      // Standing beside trash picks it up; this load reaches the goal.
      int goal = GameCanvas.levelGoals[0];
      int[] trash = GameCanvas.trashItems;
      int t = 0;
      // Each trash entry is three ints, x, y and load; the search skips entries whose load is -1,
      // as a picked-up item is marked.
      while (trash[t * 3 + 2] == -1) {
         t++;
      }
      int item = t;
      int score = game.raceScore;
      Phone.whilePaused(() -> {
         // Places the car 24 units left of the item in 16.16 position, with a load one item short
         // of the goal, so this pickup reaches it exactly.
         CAR.pos[0] = trash[item * 3] - (24 << 16);
         CAR.pos[1] = trash[item * 3 + 1];
         CAR.speed = 0;
         Vehicle.clearLoad();
         Vehicle.addLoad(goal - trash[item * 3 + 2]);
      });
      Phone.waitUntil(() -> GameCanvas.actionState == 1, 3000);
      assertEquals(0, CAR.speed);
      Phone.waitUntil(() -> GameCanvas.messageType != 0, 6000); // "Goal reached"
      assertEquals(goal, Vehicle.getLoad());
      assertEquals(-1, trash[item * 3 + 2]);
      assertTrue(game.raceScore > score);
      Phone.press(-5);

      // Standing on a dump spot empties the load: the goal is delivered and the race is won.
      Phone.whilePaused(() -> {
         // Shift binds looser than plus, so this is (spot + 32) << 16, 32 units past the spot's
         // stored coordinates.
         CAR.pos[0] = GameCanvas.dumpSpots[0] + 32 << 16;
         CAR.pos[1] = GameCanvas.dumpSpots[1] + 32 << 16;
         CAR.speed = 0;
      });
      Phone.waitUntil(() -> GameCanvas.actionState == 2, 3000);
      Phone.waitUntil(() -> GameCanvas.phase == 3, 5000);
      assertEquals(goal, game.delivered);
      assertEquals(0, Vehicle.getLoad());
      assertEquals(game.raceScore, game.score);
   }
}

/*
 * Shares one level-2 race among the tests: start opens it once, and race() retries with fire when
 * an earlier test has ended it (gameState 3), then requires a running race with full fuel. clock
 * reads the countdown together with the game time, so the seconds lost can be set against 640 ms
 * steps of game time.
 */
package app.sprite;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.trashracer.Mid;

public class TimeFuelTest {
   static GameCanvas game;

   @BeforeClass
   public static void start() throws Exception {
      Phone.start();
      Phone.toMainMenu();
      Phone.toRace(1, 0);
      game = Phone.canvas;
   }

   @Before
   public void race() throws Exception {
      if (GameCanvas.gameState == 3) {
         Phone.press(-5); // retry
         Phone.toGo();
      }
      assertEquals(1, GameCanvas.phase);
      assertEquals(1000, Vehicle.getFuel());
   }

   /** The time left and the game time it was read at, read together: time * 100000 + steps of 640 ms. */
   static long clock() {
      long now;
      int time;
      // Reads again until GameCanvas.now is the same before and after the countdown, so both
      // values come from one moment and no tick falls between the reads.
      do {
         now = GameCanvas.now;
         time = game.countdown;
      } while (now != GameCanvas.now);
      // For example, a countdown of 90 read at game time 6400 packs to 90 * 100000 + 10 = 9000010.
      return time * 100000L + now / 640;
   }

   @Test
   public void theTimeTicksEvery640msStandsUnderAMessageAndRunningOutLosesTheRace() throws Exception {
      long start = clock();
      Thread.sleep(2000);
      long end = clock();
      // The 640 ms steps that passed must equal the seconds the countdown lost.
      assertEquals(end % 100000 - start % 100000, start / 100000 - end / 100000);
      // 2000 ms holds about 3 steps of 640 ms, with a tolerance of one.
      assertEquals(3, start / 100000 - end / 100000, 1);

      // Clearing hint flag 10 makes the hint show; the time must stand while its box is up.
      Mid.hintFlags[10] = 0; // a hint waiting
      Phone.waitUntil(() -> GameCanvas.messageType != 0, 3000);
      long shown = clock() / 100000;
      Thread.sleep(1000);
      assertEquals(shown, clock() / 100000);
      Phone.press(-5);

      Phone.whilePaused(() -> game.countdown = 2);
      Phone.waitUntil(() -> GameCanvas.phase == 2, 4000);
      assertEquals(GameCanvas.texts[62], GameCanvas.messageText); // time is up
      Phone.endOfRace(3);
   }

   @Test
   public void runningOutOfFuelLosesTheRace() throws Exception {
      // Taking 1000 from the full tank leaves it empty.
      Phone.whilePaused(() -> Vehicle.addFuel(-1000));
      Phone.waitUntil(() -> GameCanvas.phase == 2, 3000);
      assertEquals(GameCanvas.texts[63], GameCanvas.messageText); // out of fuel
      assertEquals(0, Vehicle.getInstance().state);
      Phone.endOfRace(3);
   }
}

/*
 * Checks the pickup and dump rules on a delivery level with hints off. put pauses the game and
 * places the car at an offset in pixels from a 16.16 point, with a given speed and exactly the
 * given load. noAction polls for 300 ms that no action starts, and trash finds the slot of a pile
 * still lying. All tests share one race, so driving() waits until it runs with no action in
 * progress.
 */
package app.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.trashracer.Mid;

public class TrashRulesTest {
   static final Vehicle CAR = Vehicle.getInstance();
   static GameCanvas game;

   @BeforeClass
   public static void race() throws Exception {
      Phone.start();
      Phone.toMainMenu();
      Phone.toRace(3, 0); // a delivery level
      // With hints off and every even-indexed hint flag set to -1, no message box should stop the
      // actions under test.
      Mid.hintsOn = false;
      for (int i = 0; i < Mid.hintFlags.length; i += 2) {
         Mid.hintFlags[i] = -1;
      }
      game = Phone.canvas;
   }

   @Before
   public void driving() throws Exception {
      Phone.waitUntil(() -> GameCanvas.phase == 1 && GameCanvas.actionState == 0, 3000);
   }

   /** Puts the car (dx, dy) from the point (x, y), at speed, with load on board. */
   static void put(int x, int y, int dx, int dy, int speed, int load) throws Exception {
      Phone.whilePaused(() -> {
         // x and y are already 16.16 fixed point; only the offsets are shifted from pixels.
         CAR.pos[0] = x + (dx << 16);
         CAR.pos[1] = y + (dy << 16);
         CAR.speed = speed;
         // The load is cleared first, so the car carries exactly load afterwards and not its
         // earlier load plus it.
         Vehicle.clearLoad();
         Vehicle.addLoad(load);
      });
   }

   /** Neither a pickup nor a dump starts within 300 ms. */
   static void noAction() throws Exception {
      // Polls every 10 ms and fails at the first nonzero actionState.
      for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; Thread.sleep(10)) {
         assertEquals(0, GameCanvas.actionState);
      }
   }

   static int trash(int skip) {
      int t = 0;
      // The short-circuit decrements skip only at slots still holding trash, so trash(1) gives the
      // second such slot; emptied slots (-1) are passed over.
      while (GameCanvas.trashItems[t * 3 + 2] == -1 || skip-- > 0) {
         t++;
      }
      return t;
   }

   @Test
   public void trashIsPickedUpStandingStillWithinReachWithRoomAndFireCancelsThePickup() throws Exception {
      int[] trash = GameCanvas.trashItems;
      int t = trash(0);
      int amount = trash[t * 3 + 2];
      // Each of these three cases changes one thing from the setup that does lead to a pickup
      // below: speed, a distance of 60 pixels, or a load of 20.
      put(trash[t * 3], trash[t * 3 + 1], -24, 0, Vehicle.maxSpeed, 0); // passing by
      noAction();
      put(trash[t * 3], trash[t * 3 + 1], -24, -60, 0, 0); // too far
      noAction();
      put(trash[t * 3], trash[t * 3 + 1], -24, 0, 0, 20); // full
      noAction();
      assertEquals(amount, trash[t * 3 + 2]);

      put(trash[t * 3], trash[t * 3 + 1], -24, 0, 0, 0);
      Phone.waitUntil(() -> GameCanvas.actionState == 1, 3000);
      // During a pickup the car is held at state 0; fire ends the action and gives back state 1,
      // with the pile and the load untouched.
      assertEquals(0, CAR.state); // stopped
      Phone.press(-5); // fire: given up
      assertEquals(0, GameCanvas.actionState);
      assertEquals(1, CAR.state);
      assertEquals(amount, trash[t * 3 + 2]);
      assertEquals(0, Vehicle.getLoad());

      int u = trash(1);
      int score = game.raceScore;
      // The second pile, with the car 24 pixels left and 8 down and 1 unit already on board.
      put(trash[u * 3], trash[u * 3 + 1], -24, 8, 0, 1);
      Phone.waitUntil(() -> GameCanvas.actionState == 1, 3000);
      // Distance here is the sum of both offsets, 24 + 8 = 32, not the straight line of about 25,
      // giving a duration of 37.
      assertEquals(5 + 24 + 8, GameCanvas.actionDuration); // 5 steps and one per pixel away
      int more = trash[u * 3 + 2];
      Phone.waitUntil(() -> GameCanvas.actionState == 0, 5000);
      assertEquals(1 + more, Vehicle.getLoad());
      // Picking up pays 100 per unit.
      assertEquals(score + 100 * more, game.raceScore);
      assertEquals(-1, trash[u * 3 + 2]);
      assertEquals(1, CAR.state); // drives on
   }

   @Test
   public void aLoadIsDumpedStandingOnADumpSpotPaidPerUnitAndDeliveredTowardsTheGoal() throws Exception {
      int[] spot = GameCanvas.dumpSpots;
      // Puts the car 32 pixels right of and below the spot's stored point (pixels, shifted to
      // 16.16), the same place ResultsTest delivers at.
      put(spot[0] << 16, spot[1] << 16, 32, 32, 0, 0); // nothing to dump
      noAction();

      int score = game.raceScore;
      int delivered = game.delivered;
      // Arriving at top speed with 3 units starts the dump while the car is still moving: it
      // brakes (state 2), and its duration of 5 + 5 per unit (20) does not start counting down
      // until it stands.
      put(spot[0] << 16, spot[1] << 16, 32, 32, Vehicle.maxSpeed, 3);
      Phone.waitUntil(() -> GameCanvas.actionState == 2, 3000);
      assertEquals(2, CAR.state); // brakes
      assertEquals(5 + 5 * 3, GameCanvas.actionDuration);
      assertTrue(CAR.speed > 0);
      assertEquals(GameCanvas.actionDuration, GameCanvas.actionTimer); // counts only standing still
      Phone.waitUntil(() -> GameCanvas.actionState == 0, 4000);
      assertEquals(0, Vehicle.getLoad());
      assertEquals(delivered + 3, game.delivered);
      // Dumping pays 500 per unit: 3 units add 1500.
      assertEquals(score + 500 * 3, game.raceScore);
      // 3 units fall short of this level's goal, so the race is not won (phase 3).
      assertNotEquals(3, GameCanvas.phase); // the goal is further
      assertEquals(1, CAR.state);
   }
}

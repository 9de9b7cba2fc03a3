/*
 * Three ordered checks of gate rules on one level-10 race started once. NAME_ASCENDING runs a_, b_
 * then c_, and each inherits the race the one before left, such as nextGate at 2 after a_.
 */
package app.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GateRulesTest {
   static final Vehicle CAR = Vehicle.getInstance();

   @BeforeClass
   public static void race() throws Exception {
      Phone.start();
      Phone.toMainMenu();
      Phone.toRace(9, 0); // level 10
   }

   /** Drives at gate n and waits until the car is 64 px past its block. */
   static void driveThrough(int n) throws Exception {
      // y is the top edge of the gate's 64 px block; the car drives north with falling y, so it
      // has cleared the block by 64 px once its y is below y - 64.
      int y = GateRaceTest.gate(n)[1] / 64 * 64;
      GateRaceTest.driveAt(n);
      Phone.waitUntil(() -> CAR.pos[1] >> 16 < y - 64, 4000);
   }

   @Test
   public void a_gatesCountOnlyInTheirOrderAndEachOnlyOnce() throws Exception {
      assertEquals(0, GameCanvas.nextGate);
      driveThrough(1);
      assertEquals(0, GameCanvas.nextGate);
      driveThrough(0);
      assertEquals(1, GameCanvas.nextGate);
      driveThrough(0);
      assertEquals(1, GameCanvas.nextGate);
      driveThrough(1);
      assertEquals(2, GameCanvas.nextGate);
   }

   @Test
   public void b_theTruckIsSolidBumpingItCostsFuel() throws Exception {
      Phone.whilePaused(() -> {
         CAR.reset(GameCanvas.rivalPos[0] >> 16, GameCanvas.rivalPos[1] >> 16, GameCanvas.rivalAngle, 0);
         CAR.setState(1);
      });
      Phone.waitUntil(() -> Vehicle.getFuel() < 1000, 3000);
      assertEquals(900, Vehicle.getFuel());
      assertTrue(Vehicle.isShielded());
   }

   @Test
   public void c_theTruckAtTheFinishAfterTheWinChangesNothing() throws Exception {
      int last = GameCanvas.gateCounts[1] - 1;
      // Skipping straight to the last gate lets one drive finish the race.
      Phone.whilePaused(() -> GameCanvas.nextGate = last);
      GateRaceTest.driveAt(last);
      Phone.waitUntil(() -> GameCanvas.phase == 3, 4000);
      int[] finish = GateRaceTest.gate(last);
      // Putting the truck on the finish after the win must leave the win message, texts[79], in
      // place.
      GameCanvas.rivalPos[0] = finish[0] / 64 * 64 + 32 << 16;
      GameCanvas.rivalPos[1] = finish[1] / 64 * 64 + 32 << 16;
      Phone.endOfRace(4);
      assertEquals(GameCanvas.texts[79], GameCanvas.messageText);
   }
}

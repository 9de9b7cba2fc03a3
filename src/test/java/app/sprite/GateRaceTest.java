package app.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GateRaceTest {
   static final Vehicle CAR = Vehicle.getInstance();

   /** The gate record of this level with number n, as the map holds it: world x, y and its byte 6. */
   static int[] gate(int n) {
      // 66 cells, 6 to a row, each 512 px square; cell % 6 and cell / 6 are its column and row.
      for (int cell = 0; cell < 66; cell++) {
         byte[] data = GameCanvas.cellData[GameCanvas.mapCells[cell]];
         // Records are 7 bytes: x and y as big-endian shorts within the cell, a type byte, the
         // gate number and a flags byte.
         for (int r = 0; r < data.length; r += 7) {
            // Low nibble 7 marks a gate; the high nibble must equal the current level.
            if ((data[r + 4] & 0xF) == 7 && (data[r + 4] >> 4 & 0xF) == GameCanvas.level && data[r + 5] == n) {
               // The high byte keeps its sign and the low one is masked: 0x01, 0x2C gives 300.
               return new int[] {cell % 6 * 512 + (data[r] << 8 | data[r + 1] & 0xFF),
                     cell / 6 * 512 + (data[r + 2] << 8 | data[r + 3] & 0xFF), data[r + 6]};
            }
         }
      }
      throw new AssertionError("no gate " + n);
   }

   /** Puts the car 96 px before the middle of gate n's block, driving at it (north, or east across a 0x10 gate). */
   static void driveAt(int n) throws Exception {
      int[] g = gate(n);
      boolean across = (g[2] & 0x10) != 0;
      // Snaps to the middle of the 64 px block: 200 gives 192 + 32 = 224.
      int x = g[0] / 64 * 64 + 32;
      int y = g[1] / 64 * 64 + 32;
      Phone.whilePaused(() -> {
         // Angle 0 drives north, 90 east, at full speed.
         CAR.reset(across ? x - 96 : x, across ? y : y + 96, across ? 90 : 0, Vehicle.maxSpeed);
         CAR.setState(1);
      });
   }

   @Test
   public void theTruckDrivesItsRouteToTheFinishAndLosesItForUsUnlessWePassTheGatesInOrderFirst() throws Exception {
      Phone.start();
      Phone.toMainMenu();
      Phone.toRace(4, 900); // level 5
      GameCanvas game = Phone.canvas;
      assertEquals(2, GameCanvas.levelMode[GameCanvas.level]);
      int[] truck = {GameCanvas.rivalPos[0], GameCanvas.rivalPos[1], GameCanvas.rivalAngle};
      Phone.waitUntil(() -> GameCanvas.rivalAngle != truck[2], 8000); // turned at a junction of its route
      assertTrue(GameCanvas.rivalSpeed > 0);
      assertTrue(GameCanvas.rivalPos[0] != truck[0] || GameCanvas.rivalPos[1] != truck[1]);

      int gates = GameCanvas.gateCounts[0];
      // The last gate is the finish; flags bit 0 marks it.
      int[] finish = gate(gates - 1);
      assertEquals(1, finish[2] & 1);
      Phone.whilePaused(() -> {
         // The shift binds last: the block middle in pixels becomes 16.16.
         GameCanvas.rivalPos[0] = finish[0] / 64 * 64 + 32 << 16;
         GameCanvas.rivalPos[1] = finish[1] / 64 * 64 + 32 << 16;
      });
      Phone.waitUntil(() -> GameCanvas.phase == 2, 3000); // the truck is there first: lost
      assertEquals(GameCanvas.texts[80], GameCanvas.messageText);
      Phone.endOfRace(3);

      Phone.press(-5); // retry
      Phone.toGo();
      assertEquals(0, GameCanvas.nextGate);
      for (int n = 0; n < gates; n++) {
         driveAt(n);
         int passed = n + 1;
         Phone.waitUntil(() -> GameCanvas.nextGate == passed, 4000);
      }
      Phone.waitUntil(() -> GameCanvas.phase == 3, 3000); // won, with the race bonus
      assertEquals(GameCanvas.texts[79], GameCanvas.messageText);
      // 900 is the score given to toRace; passing every gate adds gateBonuses[0].
      assertEquals(900 + GameCanvas.gateBonuses[0], game.score);
      Phone.endOfRace(4);
   }
}

package app.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import z.playw.trashracer.Mid;

/**
 * The single vehicle instance is shared by every test in this class, so each test places it again
 * before checking anything.
 */
public class RaceWorldTest {
   static final Vehicle CAR = Vehicle.getInstance();

   /** Stands the car at x, y heading north (its speed then follows the ground under its front). */
   static void standAt(int x, int y) throws Exception {
      Phone.whilePaused(() -> CAR.reset(x, y, 0, 0));
      CAR.setState(0);
   }

   static boolean minimapShows(GameCanvas game, int rgb) {
      Image image = Image.createImage(240, 320);
      game.paint(image.getGraphics());
      int[] pixels = new int[57 * 57];
      // This reads the 57 x 57 square centred on (200, 40), that is x 172 to 228 and y 12 to 68.
      image.getRGB(pixels, 0, 57, 200 - 28, 40 - 28, 57, 57);
      for (int p : pixels) {
         // The alpha byte is masked off so that only the colour is compared.
         if ((p & 0xFFFFFF) == rgb) {
            return true;
         }
      }
      return false;
   }

   @Test
   public void levelTextGroundsPowerUpsOpponentsMinimapAndCheatsOnlyWithTheFourthFlag() throws Exception {
      Phone.start("sflags: 1111");
      // A 1 as the fourth sflags digit is what turns cheats on.
      assertTrue(Mid.cheatsEnabled);
      Phone.toMainMenu();
      Phone.toRace(1, 0); // level 2: its text was in the box that fire closed
      GameCanvas game = Phone.canvas;
      assertEquals(GameCanvas.texts[64], GameCanvas.messageText);
      assertEquals(0, GameCanvas.messageType);
      int[] cars = GameCanvas.enemies.clone();

      // Slower ground beside the road: lower top speed.
      int x = CAR.pos[0] >> 16;
      // pos is 16.16 fixed point, and the shift gives whole pixels.
      int y = CAR.pos[1] >> 16;
      standAt(x, y);
      Phone.steps(2);
      int road = Vehicle.maxSpeed;
      int verge = x;
      // This walks right until neither probe point reads ground 0. The probes are 15 px left and
      // 12 px right of x, 2 px below y.
      while (CollisionRulesTest.ground(verge - 15, y + 2) == 0 || CollisionRulesTest.ground(verge + 12, y + 2) == 0) {
         verge++;
      }
      // Below 5 rules out wall (5) and water (6) in the surface numbering of tools/Pack.java, so
      // the verge can be driven on.
      assertTrue(CollisionRulesTest.ground(verge + 12, y + 2) < 5);
      standAt(verge, y);
      Phone.steps(2);
      assertTrue(Vehicle.maxSpeed < road);
      standAt(x, y);

      // The five power-ups, each where the car stands.
      int[] items = GameCanvas.powerUps;
      for (int kind = 0; kind < 5; kind++) {
         int k = kind;
         int slot = 0;
         // powerUps holds {x, y, kind} triples, and kind -1 marks a free slot. With no free slot
         // this runs off the array.
         while (items[slot * 3 + 2] != -1) {
            slot++;
         }
         int s = slot;
         Phone.whilePaused(() -> {
            items[s * 3] = CAR.pos[0];
            items[s * 3 + 1] = CAR.pos[1];
            items[s * 3 + 2] = k;
            // Kind 2 is fuel. Taking 500 off first leaves room for the refill, which then reads as
            // 750.
            Vehicle.addFuel(k == 2 ? -500 : 0);
         });
         CAR.setState(0);
         // The slot's kind going back to -1 means the car took the power-up.
         Phone.waitUntil(() -> items[s * 3 + 2] == -1, 3000);
         assertTrue(kind == 2 ? Vehicle.getFuel() == 750 : Vehicle.isPowerupActive(kind));
      }
      Phone.steps(2);
      assertEquals(0, Phone.get(CAR, "turnRate")); // 0: steadier steering
      assertEquals(384, Vehicle.maxSpeed); // 1: full grip
      assertTrue(Vehicle.isShielded()); // 4

      // Opponents drive by themselves and turn at the junctions.
      Phone.waitUntil(() -> {
         for (int i = 0; i < 15; i++) {
            // A turn shows as a change in the low three bits of an opponent's third value against
            // the copy taken at the start. Slots at -1 are skipped.
            if (cars[i * 3 + 2] != -1 && GameCanvas.enemies[i * 3 + 2] != -1
                  && (cars[i * 3 + 2] & 7) != (GameCanvas.enemies[i * 3 + 2] & 7)) {
               return true;
            }
         }
         return false;
      }, 8000);

      assertTrue(minimapShows(game, 0x00FFFF)); // the car
      assertTrue(minimapShows(game, 0xFFCC00)); // trash

      // Cheats: typed digits, only with the fourth sflags digit.
      Mid.cheatsEnabled = false; // as "sflags: 1110" sets it
      for (char key : "77991313122222".toCharArray()) {
         Phone.press(key);
      }
      Phone.steps(3);
      // With cheats off, the typed digits change nothing and the race goes on.
      assertEquals(1, GameCanvas.phase);
      Mid.cheatsEnabled = true;
      for (char key : "13131".toCharArray()) {
         Phone.press(key);
      }
      int time = game.countdown;
      Phone.steps(20);
      assertEquals(time, game.countdown); // the time stands
      for (char key : "7799".toCharArray()) {
         Phone.press(key);
      }
      Phone.waitUntil(() -> GameCanvas.phase == 3, 3000); // won
   }
}

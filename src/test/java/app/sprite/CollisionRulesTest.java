/*
 * Checks the player's car against walls, opponents and its shield in a live level-2 race, plus two
 * table checks: per-frame bounding boxes and a sprite frame number above 127. Each test first
 * resets the car to the level's start. CAR.pos, cameraPos and the enemies array hold 16.16 fixed
 * point, hence the shifts by 16.
 */
package app.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.trashracer.Mid;

public class CollisionRulesTest {
   static final Vehicle CAR = Vehicle.getInstance();

   @BeforeClass
   public static void race() throws Exception {
      Phone.start();
      Phone.toMainMenu();
      Phone.toRace(1, 0); // level 2
   }

   @Before
   public void atTheStart() throws Exception {
      int[] start = GameCanvas.startPositions;
      int at = GameCanvas.level * 3;
      // Three ints per level: x, y and a heading that times 90 gives reset's angle.
      Phone.whilePaused(() -> CAR.reset(start[at], start[at + 1], start[at + 2] * 90, 0));
   }

   /** The ground under a point, as the game reads it (5 and 6 are blocked). */
   static int ground(int x, int y) throws Exception {
      // setAccessible lets the test call tileAt whatever its access.
      Method tile = GameCanvas.class.getDeclaredMethod("tileAt", int.class, int.class, int.class);
      tile.setAccessible(true);
      return (Short) tile.invoke(null, x, y, 2);
   }

   static boolean carDrawn() {
      Image image = Image.createImage(240, 320);
      CAR.drawCar(image.getGraphics());
      int[] pixel = new int[1];
      // Subtraction binds before >>, so the world-minus-camera difference is turned into pixels; a
      // new mutable image is white, so another colour there means the car was painted.
      image.getRGB(pixel, 0, 1, CAR.pos[0] - GameCanvas.cameraPos[0] >> 16, CAR.pos[1] - GameCanvas.cameraPos[1] >> 16, 1, 1);
      return (pixel[0] & 0xFFFFFF) != 0xFFFFFF;
   }

   @Test
   public void aWallBouncesTheCarCostsFuelOnceAShieldBlinksAndLasts() throws Exception {
      int y = CAR.pos[1] >> 16;
      int x = CAR.pos[0] >> 16;
      while (ground(x, y) < 5) {
         x++; // east to the wall
      }
      int wall = x;
      Phone.whilePaused(() -> {
         CAR.reset(wall - 40, y, 90, 0);
         CAR.setState(1);
      });
      // Fuel is 1000 after reset and one hit should take 100 and start the shield; hit keeps the x
      // at that moment, so a smaller x later means a bounce back west.
      Phone.waitUntil(() -> Vehicle.getFuel() < 1000, 3000);
      int hit = CAR.pos[0];
      assertEquals(900, Vehicle.getFuel());
      assertTrue(Vehicle.isShielded());
      Phone.waitUntil(() -> CAR.pos[0] < hit, 3000); // bounced back

      Phone.whilePaused(() -> {
         CAR.pos[0] = wall - 40 << 16;
         CAR.speed = Vehicle.maxSpeed;
      });
      Phone.waitUntil(() -> CAR.speed < 0, 4000);
      assertTrue(Vehicle.isShielded()); // hit again in the shield: free
      assertEquals(900, Vehicle.getFuel());
      CAR.setState(0); // stands, the crash over
      Phone.steps(5);
      boolean[] seen = new boolean[2];
      while (Vehicle.isShielded()) {
         int timer = (Integer) Phone.get(CAR, "shieldTimer");
         boolean drawn = carDrawn();
         // Comparing shieldTimer before and after drawing drops samples where it ticked in
         // between; even values must draw the car, odd ones hide it, and seen records that both
         // parities occurred.
         if (timer == (Integer) Phone.get(CAR, "shieldTimer") && timer > 0) {
            assertEquals(timer % 2 == 0, drawn); // blinks
            seen[timer % 2] = true;
         }
         Thread.sleep(30);
      }
      assertTrue(seen[0] && seen[1]);
      assertTrue(carDrawn());

      CAR.setState(1); // the shield is over: the next hit costs again
      Phone.waitUntil(() -> Vehicle.getFuel() < 900, 3000);
      assertEquals(800, Vehicle.getFuel());
   }

   @Test
   public void anOpponentStopsBehindTheCarAHitCostsFuelAndWithAShieldTheyPassThrough() throws Exception {
      int[] cars = GameCanvas.enemies;
      int[] found = {-1};
      // Three ints per slot (x, y, state) in 15 slots; state -1 marks an empty slot, and the last
      // match wins.
      Phone.waitUntil(() -> {
         for (int i = 0; i < 15; i++) {
            if (cars[i * 3 + 2] != -1 && (cars[i * 3 + 2] & 3) == 0) {
               found[0] = i; // one driving north or south
            }
         }
         return found[0] != -1;
      }, 5000);
      int c = found[0];
      int state = cars[c * 3 + 2];
      // Bits 8-9 of state pick the model and bits 0-2 the frame; half is half that frame's height
      // less 2, used to place the player just clear of it.
      int half = (GameCanvas.carModels[state >> 8 & 3].getFrameHeight(state & 7) >> 1) - 2;
      Phone.whilePaused(() -> { // standing 10 px ahead of it
         int y = cars[c * 3 + 1] >> 16;
         CAR.reset(cars[c * 3] >> 16, (state & 7) == 0 ? y - half - 57 : y + half + 8, 0, 0);
      });
      CAR.setState(0);
      Phone.steps(8);
      int x = cars[c * 3];
      int y = cars[c * 3 + 1];
      // Five more steps with no change in x or y show it stopped, and full fuel shows there was no
      // contact.
      Phone.steps(5);
      assertEquals(x, cars[c * 3]);
      assertEquals(y, cars[c * 3 + 1]);
      assertEquals(1000, Vehicle.getFuel());

      Phone.whilePaused(() -> CAR.reset(cars[c * 3] >> 16, (cars[c * 3 + 1] >> 16) - 20, 0, 0)); // into it
      Phone.waitUntil(() -> Vehicle.getFuel() < 1000, 3000);
      assertEquals(900, Vehicle.getFuel());
      assertTrue(Vehicle.isShielded());

      Phone.whilePaused(() -> {
         CAR.reset(cars[c * 3] >> 16, (cars[c * 3 + 1] >> 16) - 20, 0, 0);
         CAR.setPowerup(4, 0, 0); // a shield
      });
      CAR.setState(0);
      int y2 = cars[c * 3 + 1];
      // The assertions expect reset to restore fuel to 1000; under the shield the opponent's y
      // still changes and no fuel is lost.
      Phone.steps(6);
      assertEquals(1000, Vehicle.getFuel());
      assertTrue(cars[c * 3 + 1] != y2); // it drives through
   }

   @Test
   public void theCarsBoxInEachFrameHoldsAllItsCornerPoints() {
      for (int frame = 0; frame < 12; frame++) {
         int[] box = {100, 100, -100, -100};
         for (int i = 0; i < 16; i++) {
            int v = Mid.carCorners[frame * 16 + i];
            // Corners alternate x and y, 8 points per frame, so i & 1 picks the axis; box ends as
            // min x, min y, max x, max y, the order bounds keeps per frame.
            box[i & 1] = Math.min(box[i & 1], v);
            box[2 + (i & 1)] = Math.max(box[2 + (i & 1)], v);
         }
         for (int i = 0; i < 4; i++) {
            assertEquals(box[i], CAR.bounds[frame * 4 + i]);
         }
      }
   }

   @Test
   public void aPartDrawsAFrameNumberedAbove127() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(0);
      out.writeShort(130); // frames of 1 x 1 px
      for (int i = 0; i < 260; i++) {
         out.writeByte(1);
      }
      out.write(new byte[] {1, 1, 0}); // one palette row of one colour
      out.writeShort(0xFF00); // red
      out.writeInt(130);
      for (int i = 0; i < 130; i++) {
         out.writeInt(i);
      }
      out.write(new byte[130]); // each frame is colour 0
      out.writeShort(1);
      out.writeShort(1); // part 0: frame 129 at 0, 0
      // 129 overflows a signed byte to -127; the red pixel at 5, 5 shows the part still drew frame
      // 129.
      out.write(new byte[] {(byte) 129, 0, 0});
      out.writeShort(0); // no sequences
      Sprite sprite = new Sprite(bytes.toByteArray(), 0, false);
      Image image = Image.createImage(10, 10);
      sprite.paintParts(image.getGraphics(), 0, 5, 5, 0);
      int[] pixel = new int[1];
      image.getRGB(pixel, 0, 1, 5, 5, 1, 1);
      assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
   }
}

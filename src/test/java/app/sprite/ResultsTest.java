package app.sprite;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

import z.playw.trashracer.Mid;

public class ResultsTest {
   static final Vehicle CAR = Vehicle.getInstance();

   /** Stands the car on a dump spot with the level's goal on board: it is dumped and the race won. */
   static void deliverTheGoal() throws Exception {
      Phone.whilePaused(() -> {
         // + binds before <<, so the car stands 32 px into the spot on each axis, in 16.16.
         CAR.pos[0] = GameCanvas.dumpSpots[0] + 32 << 16;
         CAR.pos[1] = GameCanvas.dumpSpots[1] + 32 << 16;
         CAR.speed = 0;
         // The whole goal is loaded at once, so a single dump wins the level.
         Vehicle.addLoad(GameCanvas.levelGoals[GameCanvas.level]);
      });
      Phone.waitUntil(() -> GameCanvas.phase == 3, 5000);
      Phone.endOfRace(4);
   }

   @Test
   public void resultsLeadToTheNextLevelOrTheMenuAndGameOverRetriesTheLevel() throws Exception {
      Phone.start();
      Phone.toMainMenu();
      Phone.toRace(0, 0);
      GameCanvas game = Phone.canvas;
      int goal = GameCanvas.levelGoals[0];
      deliverTheGoal(); // the results: the trash bonus and the score
      assertEquals(goal, game.delivered);
      // Each unit delivered is worth 500.
      assertEquals(500 * goal, game.score);
      Phone.press(-5); // the next level
      Phone.waitUntil(() -> GameCanvas.gameState == 2, 3000);
      assertEquals(1, GameCanvas.level);
      assertEquals(0, game.delivered); // nothing delivered yet on this level
      // raceScore carries the previous level's score into the next one.
      assertEquals(500 * goal, game.raceScore);

      Phone.toGo();
      // A countdown of 1 runs out at the next tick.
      Phone.whilePaused(() -> game.countdown = 1);
      Phone.endOfRace(3); // game over: the time is up
      Phone.press(-5); // retry
      Phone.waitUntil(() -> GameCanvas.gameState == 2, 3000);
      assertEquals(1, GameCanvas.level);
      assertEquals(0, GameCanvas.phase);
      assertEquals(500 * goal, game.raceScore);

      Phone.toGo();
      deliverTheGoal();
      int score = game.score;
      Phone.press(-7); // to the menu, the next level saved
      Phone.waitUntil(() -> GameCanvas.gameState == 1 && GameCanvas.mode == 0, 3000);
      DataInputStream saved = Mid.readRecord("sg");
      // The record holds the level to play next and then the score.
      assertEquals(2, saved.readInt());
      assertEquals(score, saved.readInt());
   }
}

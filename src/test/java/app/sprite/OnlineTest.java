/*
 * Drives registration, score submission and the world ranking through the menus against a local
 * ScoreServer, then reads the server's own answer through Online.view. The phone starts once per
 * class with pg_server set to that server. Before each test the server restarts empty on the same
 * port and the account name is cleared. After each test Online.home() presses back to the main
 * menu, so no test depends on what another left.
 */
package app.sprite;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.trashracer.Mid;

/** Job 11: registration, scores and the world ranking through the stand-in server, by the keys. */
public class OnlineTest {
   /**
    * The device id from game.jad; direct posts use it so their answers concern the phone's own
    * account.
    */
   static final String ID = "0440123456789ABCD"; // game.jad's zedid

   @BeforeClass
   public static void startPhone() throws Exception {
      Online.restart();
      // Online.restart keeps the port found the first time, so this address stays valid across the
      // later restarts.
      Phone.start("pg_server: 127.0.0.1:" + Online.port);
      Phone.toMainMenu();
   }

   @Before
   public void freshServer() throws Exception {
      Online.restart();
      Mid.accountName = "";
   }

   @After
   public void backHome() throws Exception {
      Online.home();
   }

   /**
    * The ranking counts as shown once its mode is set and no dialog is over it; in these tests 101
    * follows a submit and 102 the world ranking.
    */
   static void waitForRanking(int mode) throws Exception {
      Phone.waitUntil(() -> GameCanvas.mode == mode && Phone.canvas.screen == null, 10000);
   }

   @Test
   public void registersWithTheShownKeyCodeAndSubmitsFromTheHighScoreMenu() throws Exception {
      Online.highScores(29); // the world ranking, before anyone has a ranked score
      Online.answer("Register now?", -6);
      Online.shown("Your code is");
      String code = Mid.sessionKey;
      // The test takes the code from Mid.sessionKey rather than from the dialog text, then types
      // it back in.
      Phone.press(-7); // No: type in this code
      Online.shown("Enter your code");
      Online.type(code);
      Phone.press(-6);
      waitForRanking(102);
      assertEquals(code, Mid.accountName);
      assertEquals(0, GameCanvas.rankingEntries.length);
      Phone.canvas.paint(Image.createImage(240, 320).getGraphics()); // title and Back, no rows
      Phone.press(-7);
      Phone.waitUntil(() -> GameCanvas.mode == 7, 5000);
      Online.choose(28);
      waitForRanking(101);
      assertEquals(1, GameCanvas.currentPlace);
      assertEquals(code, GameCanvas.rankingEntries[0].name);
      // A direct request with action 3 reads the server's table: status 0, place 1, and one row
      // ranked 1 with this code and score 0.
      assertEquals("0 place 1 1:" + code + ":0", Online.view(ID, code, 3, 0));
   }

   @Test
   public void aWrongCodeSaysSoAndAsksAgain() throws Exception {
      Online.highScores(28);
      Online.answer("Register now?", -6);
      Online.shown("Your code is");
      String code = Mid.sessionKey;
      Phone.press(-6); // Yes: another code; the server asks for the code
      Online.shown("Enter your code");
      Online.type("ADG");
      Phone.press(-6);
      Online.answer("Wrong code.", -5);
      Online.shown("Enter your code");
      Online.type(code);
      Phone.press(-6);
      waitForRanking(101);
      assertEquals(code, Mid.accountName);
   }

   @Test
   public void theWorldRankingShowsTheTopFiveAndTheOwnPlace() throws Exception {
      // Registers and posts directly: the phone's id scores 10 and seven other ids score 1000 to
      // 1006, so the phone is eighth.
      Mid.accountName = Online.register(ID);
      Online.post(0, ID, Mid.accountName, Online.scores(1, 10));
      for (int i = 0; i < 7; i++) {
         String id = "049000000000000" + i;
         Online.post(0, id, Online.register(id), Online.scores(1, 1000 + i));
      }
      Online.highScores(29);
      waitForRanking(102);
      assertEquals(8, GameCanvas.currentPlace);
      // The top five, 1006 down to 1002, plus the phone's own row, which lies outside them.
      assertEquals(6, GameCanvas.rankingEntries.length);
      assertEquals(1006, GameCanvas.rankingEntries[0].score);
      assertEquals(1002, GameCanvas.rankingEntries[4].score);
      assertEquals(8, GameCanvas.rankingEntries[5].place);
      assertEquals(Mid.accountName, GameCanvas.rankingEntries[5].name);
      assertEquals("044", GameCanvas.rankingEntries[5].country);
   }

   @Test
   public void asksToSubmitAfterAGameOverAndAfterTheLastLevel() throws Exception {
      Mid.accountName = Online.register(ID);
      // Setting level, score and state directly puts the game on its game-over screen without
      // playing a race.
      GameCanvas.level = 2;
      Phone.canvas.score = 1234;
      GameCanvas.gameState = 3; // the game over screen
      Phone.press(-7); // to the menu
      Online.answer("Submit your score", -6);
      waitForRanking(101);
      assertEquals("0 place 1 1:" + Mid.accountName + ":1234", Online.view(ID, Mid.accountName, 3, 0));
      Online.home();

      GameCanvas.level = 14;
      Phone.canvas.score = 5678;
      GameCanvas.gameState = 4; // the results of the last level
      Phone.press(-5); // on to the closing story
      Phone.waitUntil(() -> GameCanvas.gameState == 6, 5000);
      Phone.press(-7); // skips it
      Online.answer("Submit your score", -6);
      waitForRanking(101);
      assertEquals(5678, GameCanvas.rankingEntries[0].score);
      assertEquals("0 place 1 1:" + Mid.accountName + ":5678", Online.view(ID, Mid.accountName, 3, 0));
   }

   @Test
   public void errorAnswersShowTheirMessages() throws Exception {
      // The server was just restarted empty, so it does not know this name and refuses the submit.
      Mid.accountName = "PLAYER7"; // an account the server does not know (any more)
      Online.highScores(28);
      Online.answer("The server refused the request.", -5);
      Phone.waitUntil(() -> Phone.canvas.screen == null && GameCanvas.mode == 7, 5000);

      // status 6 and its error byte (the stand-in gives it to broken requests only)
      AtomicInteger requests = new AtomicInteger();
      // Replaces the handler so every request gets status 6 with error byte 9, which the dialog
      // shows as the "9: " prefix; requests counts what arrives.
      Online.server.removeContext("/pg/miext");
      Online.server.createContext("/pg/miext", exchange -> {
         requests.incrementAndGet();
         exchange.sendResponseHeaders(200, 2);
         exchange.getResponseBody().write(new byte[] {6, 9});
         exchange.close();
      });
      Online.choose(28);
      Online.answer("9: Connection failed. Try again?", -6);
      // Yes retries, so a second request must arrive before the same dialog is answered no.
      Phone.waitUntil(() -> requests.get() == 2, 5000);
      Online.answer("9: Connection failed. Try again?", -7);
      Phone.waitUntil(() -> Phone.canvas.screen == null && GameCanvas.mode == 7, 5000);
   }

   @Test
   public void noConnectionSaysSoAndTriesAgain() throws Exception {
      Online.server.stop(0);
      Online.highScores(28);
      Online.answer("Register now?", -6);
      Online.shown("Connection failed. Try again?");
      assertEquals("Connection failed. Try again?", Online.dialog());
      Online.restart();
      Phone.press(-6);
      Online.shown("Your code is");
   }

   @Test
   public void aCodeTheServerNoLongerHasIsWithdrawn() throws Exception {
      Online.highScores(28);
      Online.answer("Register now?", -6);
      Online.shown("Your code is");
      String code = Mid.sessionKey;
      // Emptying the server between showing the code and typing it leaves the typed code unknown
      // to the server.
      Online.restart(); // the server forgets the pending code
      Phone.press(-7);
      Online.shown("Enter your code");
      Online.type(code);
      Phone.press(-6);
      Online.answer("Your code was withdrawn.", -5);
      Phone.waitUntil(() -> Phone.canvas.screen == null, 5000);
      assertEquals("", Mid.accountName);
   }
}

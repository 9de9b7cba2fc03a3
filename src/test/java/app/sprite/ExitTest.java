/*
 * Starts with a zedid that selects German and switches the language to French. It answers the exit
 * question first with no, which keeps Mid.instance, then with yes, which clears it. It restarts
 * with the same zedid and expects French text, so the chosen language wins over the one the zedid
 * gives.
 */
package app.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import z.playw.trashracer.Mid;

public class ExitTest {
   @Test
   public void exitAsksFirstClosesTheGameAndTheLanguageSurvivesARestart() throws Exception {
      Phone.start("zedid: 0490123456789ABC");
      Phone.skipIntro();
      // no language question: the zedid's country code 049 chose German
      assertEquals(4, GameCanvas.mode);
      assertEquals(2, Mid.region);
      assertEquals("Ton", GameCanvas.texts[4]);
      Phone.toMainMenu();
      Phone.press(-2);
      Phone.press(-5); // options
      Phone.press(-2);
      Phone.press(-5); // language
      Phone.press(-2);
      Phone.press(-5); // FRANCAIS
      Phone.press(-7); // back to the main menu
      assertEquals(0, GameCanvas.mode);

      Phone.press(-7);
      assertEquals(GameCanvas.texts[59], Phone.dialogText());
      Phone.press(-7); // no
      // The dialog is gone once canvas.screen is null again, and the game must still be in the
      // main menu.
      Phone.waitUntil(() -> Phone.canvas.screen == null, 4000);
      assertEquals(0, GameCanvas.mode);
      assertNotNull(Mid.instance);
      Phone.press(-7);
      Phone.waitUntil(() -> Phone.canvas.screen != null, 4000);
      Phone.press(-6); // yes
      Phone.waitUntil(() -> Mid.instance == null, 3000);
      assertNull(Mid.screen);

      Phone.start("zedid: 0490123456789ABC");
      Phone.skipIntro();
      assertEquals(4, GameCanvas.mode);
      assertEquals(1, Mid.region);
      assertEquals("Son", GameCanvas.texts[4]);
   }
}

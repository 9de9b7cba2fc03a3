package app.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoreGamesTest {
   @Test
   public void moreGamesWithoutAConnectionSaysItIsNotAvailable() throws Exception {
      // "pg_server:" with no value removes the server line from the JAD, so More games has nothing
      // to connect to.
      Phone.start("pg_server:", "sflags: 1100");
      Phone.waitUntil(() -> GameCanvas.introStep > 0, 3000); // without the logo splash the intro shows the cover
      Phone.toMainMenu();
      assertEquals(14, Phone.canvas.itemTextIds[3]); // shown: the second sflags digit is on
      // Three steps down reach item 3, the More games item.
      for (int i = 0; i < 3; i++) {
         Phone.press(-2);
      }
      Phone.press(-5);
      assertEquals(GameCanvas.texts[58], Phone.dialogText());
      Phone.press(-5);
      Phone.waitUntil(() -> Phone.canvas.screen == null, 4000);
      assertEquals(0, GameCanvas.mode);
      assertTrue(GameCanvas.gameReady);
   }
}

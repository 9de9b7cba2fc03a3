package app.sprite;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import z.playw.trashracer.Mid;

public class SavedStateTest {
   @Test
   public void scoresAndAccountSurviveARestartThroughTheRecordStore() throws Exception {
      Phone.start();
      Mid.scores[0] = 123456;
      Mid.accountName = "PLAYER1";
      Mid.region = 2;
      Mid.saveState();
      Mid.scores = null;
      Mid.accountName = "";
      Mid.region = -1;
      Mid.loadState();
      assertEquals(123456, Mid.scores[0]);
      assertEquals("PLAYER1", Mid.accountName);
      assertEquals(2, Mid.region);
   }
}

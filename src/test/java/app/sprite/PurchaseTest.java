package app.sprite;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

import z.playw.trashracer.Mid;

/** Job 13: More games / buy asks, hands the purchase request to the platform and closes the game. */
public class PurchaseTest {
   @Test
   public void moreGamesSendsThePurchaseRequestToTheGatewayAndCloses() throws Exception {
      Online.restart();
      Phone.start("pg_server: 127.0.0.1:" + Online.port);
      Vector<String> shown = new Vector<>(); // what MicroEmulator shows for platformRequest
      // MicroEmulator reports a platformRequest as a message, and its text holds the URL.
      Message.addListener((level, title, text, error) -> shown.add(text));
      Phone.toMainMenu();
      Online.choose(14);
      Online.answer("Get more games?", -6);
      // Mid.instance becomes null once the game has closed itself after handing over the request.
      Phone.waitUntil(() -> shown.size() > 0 && Mid.instance == null, 5000);

      String url = shown.get(0).substring(shown.get(0).indexOf("http"));
      // The equality check proves the URL starts with exactly gwUrl followed by "?dat=".
      String dat = url.substring((Mid.gwUrl + "?dat=").length());
      assertEquals(Mid.gwUrl + "?dat=" + dat, url);
      // Two hex digits make one byte: "2C" gives 44.
      byte[] bytes = new byte[dat.length() / 2];
      for (int i = 0; i < bytes.length; i++) {
         bytes[i] = (byte) Integer.parseInt(dat.substring(2 * i, 2 * i + 2), 16);
      }
      // from game.jad's zedid 0440123456789ABCD: country code 44, the bytes of the rest; 128, 1, 1001
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(Mid.decrypt(bytes)));
      assertEquals(44, in.readShort());
      byte[] id = new byte[7];
      in.readFully(id);
      assertEquals("0123456789ABCD", Mid.toHex(id, false));
      assertEquals(128, in.readUnsignedByte());
      assertEquals(1, in.readByte());
      assertEquals(1001, in.readInt());
   }
}

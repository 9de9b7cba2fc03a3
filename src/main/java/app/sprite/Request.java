package app.sprite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.trashracer.Mid;

/**
 * One exchange with the score server, run on its own thread. The POST body is the type byte, the
 * id and the account name (Mid.encodeString form), then the caller's bytes from output. The answer
 * is a status byte and the rest, which input holds. Types: 0 scores, 2 key code, 3 registration.
 */
public final class Request implements Runnable {
   // Play time and three counts gathered since the last report, and the report the next score
   // request sends (kept until the server has taken it)
   private static long[] totals = new long[4];
   private static long[] report = new long[4];
   private int type;
   public ByteArrayOutputStream output;
   public ByteArrayInputStream input;
   // Statuses 0..6 are the server's answers; -1 means no answer came
   public int status = -1;
   public Connection connection;

   public Request(int type, ByteArrayOutputStream body) {
      this.type = type;
      output = body;
   }

   public void run() {
      try {
         HttpConnection http = (HttpConnection) Connector.open(Mid.miextUrl);
         connection = http;
         http.setRequestMethod(HttpConnection.POST);
         http.setRequestProperty("Content-Type", "application/octet-stream");
         DataOutputStream out = http.openDataOutputStream();
         out.writeByte(type);
         out.write(Mid.encodeString(Mid.zedId));
         out.write(Mid.encodeString(Mid.accountName));
         out.write(output.toByteArray());
         out.close();
         // Any answer but 200 leaves status at -1 and input null.
         if (http.getResponseCode() != HttpConnection.HTTP_OK) {
            return;
         }

         InputStream in = http.openInputStream();
         ByteArrayOutputStream answer = new ByteArrayOutputStream();
         byte[] buffer = new byte[256];
         int count;
         // Reads to the end of the stream, whatever the body length.
         while ((count = in.read(buffer)) != -1) {
            answer.write(buffer, 0, count);
         }

         in.close();
         byte[] bytes = answer.toByteArray();
         // An empty body also leaves status at -1 and input null.
         if (bytes.length > 0) {
            // input starts after the status byte.
            input = new ByteArrayInputStream(bytes, 1, bytes.length - 1);
            status = bytes[0];
            // Only a score request answered with status 0 clears the report; otherwise it goes
            // again next time, with later totals added by updateStats.
            if (type == 0 && status == 0) {
               report = new long[4];
            }
         }
      } catch (Exception e) {
         // Any exception, from opening to reading, counts as no answer.
         status = -1;
      }
   }

   public static void setStats(long time, int a, int b, int c) {
      totals[0] += time;
      totals[1] += a;
      totals[2] += b;
      totals[3] += c;
   }

   // Moves what was gathered since the last call into the report
   public static void updateStats() {
      // Adds rather than replaces, so a report the server has not taken keeps growing.
      for (int i = 0; i < 4; ++i) {
         report[i] += totals[i];
         totals[i] = 0L;
      }
   }

   public static void writeStats(DataOutputStream output) throws IOException {
      // Layout: time as a long, then the three counts as ints, 20 bytes in all; each cast keeps
      // the low 32 bits.
      output.writeLong(report[0]);
      output.writeInt((int) report[1]);
      output.writeInt((int) report[2]);
      output.writeInt((int) report[3]);
   }
}

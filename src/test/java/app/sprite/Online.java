package app.sprite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import com.sun.net.httpserver.HttpServer;

import server.ScoreServer;
import z.playw.trashracer.Mid;

/** The stand-in server for the online tests, its wire form, and the menus and dialogs on the way to it. */
final class Online {
   /**
    * Multi-tap letters by key: the index is the digit, and a letter's position is the number of
    * presses, so 'B' is key 2 pressed twice.
    */
   static final String[] KEYS = {"0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO\u00d16", "PQRS7", "TUV8", "WXYZ9"};
   static int port;
   static HttpServer server;

   /** A new, empty stand-in on port (a free one the first time). */
   static void restart() throws IOException {
      if (server != null) {
         server.stop(0);
      }
      if (port == 0) {
         // Port 0 gets a free port from the system. The port is kept across restarts, so the
         // phone's pg_server setting still points at it.
         try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
         }
      }
      server = ScoreServer.start(port);
   }

   /** POSTs one request as app.sprite.Request does and returns the answer. */
   static DataInputStream post(int type, String id, String name, byte[] body) throws IOException {
      HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/pg/miext").openConnection();
      http.setDoOutput(true);
      try (DataOutputStream out = new DataOutputStream(http.getOutputStream())) {
         // Wire form: a type byte, then id and name encoded as Mid encodes strings, then the body.
         out.writeByte(type);
         out.write(Mid.encodeString(id));
         out.write(Mid.encodeString(name));
         out.write(body);
      }
      // The whole answer is read into memory, so available() in view() counts only the bytes that
      // are left.
      return new DataInputStream(new ByteArrayInputStream(http.getInputStream().readAllBytes()));
   }

   /** The body of a scores request (type 0) with the given action. */
   static byte[] scores(int action, int score) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(action);
      out.write(new byte[20]);
      out.writeByte(5);
      out.write(Mid.encodeString("NONE"));
      out.write(Mid.encodeString("1.0.0"));
      out.writeInt(score);
      out.writeInt(1);
      return bytes.toByteArray();
   }

   /** A scores request and its answer as text: status, "place" p, then rank:name:score per row. */
   static String view(String id, String name, int action, int score) throws IOException {
      DataInputStream in = post(0, id, name, scores(action, score));
      StringBuilder text = new StringBuilder().append(in.readByte());
      // An answer that holds only the status byte has no count byte after it.
      int count = in.available() > 0 ? in.readByte() : 0;
      if (count > 0) {
         text.append(" place ").append(in.readInt());
      }
      for (int i = 0; i < count; i++) {
         text.append(' ').append(in.readInt()).append(':').append(Mid.readString(in));
         // Each row holds a rank int, a name, 3 bytes skipped here, the score as a long and one
         // more int that is read and dropped.
         in.skipBytes(3);
         text.append(':').append(in.readLong());
         in.readInt();
      }
      return text.toString();
   }

   /** Registers id with the code the server gives it and returns the account name (the code). */
   static String register(String id) throws IOException {
      // Type 3 asks for a code, and its status byte is dropped. Type 2 sends that code back as the
      // account.
      DataInputStream in = post(3, id, "", new byte[0]);
      in.readByte();
      String code = Mid.readString(in);
      post(2, id, "", code.getBytes());
      return code;
   }

   /** Moves the menu focus to the item of that command (its text number) and selects it. */
   static void choose(int command) throws Exception {
      // Each check that fails steps the focus down once. The 5 s limit covers a full wrap of the
      // list.
      Phone.waitUntil(() -> {
         if (Phone.canvas.itemTextIds[(Integer) Phone.get(Phone.canvas, "focusedItem")] == command) {
            return true;
         }
         Phone.press(-2);
         return false;
      }, 5000);
      Phone.press(-5);
   }

   /** From the main menu: High Scores, then its item of that command (28 submit, 29 world ranking). */
   static void highScores(int command) throws Exception {
      choose(13);
      Phone.waitUntil(() -> GameCanvas.mode == 7, 5000);
      choose(command);
   }

   /** Back to the main menu: dialogs answered with the right key, screens left with it. */
   static void home() throws Exception {
      // Presses the right soft key every 300 ms until the main menu shows with no dialog open, for
      // up to 20 s.
      Phone.waitUntil(() -> {
         if (GameCanvas.gameState == 1 && GameCanvas.mode == 0 && Phone.canvas.screen == null) {
            return true;
         }
         Phone.press(-7);
         Thread.sleep(300);
         return false;
      }, 20000);
   }

   /** The text of the dialog shown, or "" when none is. */
   static String dialog() throws Exception {
      Screen screen = Phone.canvas.screen;
      return screen == null ? "" : new String((char[]) Phone.get(screen, "text"));
   }

   /** Waits until a dialog holding part shows. */
   static void shown(String part) throws Exception {
      Phone.waitUntil(() -> dialog().contains(part), 10000);
   }

   /** Waits for a dialog holding part, then presses key (-6 yes / select, -7 no / cancel). */
   static void answer(String part, int key) throws Exception {
      shown(part);
      Phone.press(key);
   }

   /** Types text by multi-tap (a key pressed again for the next letter on it). */
   static void type(String text) throws Exception {
      int last = -1;
      for (char c : text.toCharArray()) {
         int key = 0;
         // A character that is on no key runs past the end of KEYS and throws.
         while (KEYS[key].indexOf(c) < 0) {
            key++;
         }
         if (key == last) {
            // The same key twice in a row needs a 1100 ms pause so the first letter is taken.
            // Without it, the presses would cycle on through the same key's letters.
            Thread.sleep(1100);
         }
         for (int i = 0; i <= KEYS[key].indexOf(c); i++) {
            // '0' + key is the character code of the digit, which is the key code the phone sends
            // for that number key.
            Phone.press('0' + key);
         }
         last = key;
      }
   }
}

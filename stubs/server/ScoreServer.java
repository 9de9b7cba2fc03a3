/*
 * Stand-in for Game's score and registration server, not the real one: it speaks the wire form of
 * app.sprite.Request and keeps accounts and scores in memory (lost when it stops).
 * Run: java stubs/server/ScoreServer.java [port]   (default 8080, listens on 127.0.0.1 only)
 *
 * POST /pg/miext: byte type, string id (JAD zedid), string account name, then the body of the type.
 * Strings are a length byte and UTF-8. The answer is a status byte and the rest:
 *   3 registration: a new id gets 3 + a new key code; an id whose code is not yet entered gets 0
 *     (the phone asks for the code); a registered id gets 4 + its account name.
 *   2 key code (body: the typed code): the right code gets 0 (the code is the account name from then
 *     on), a wrong one 2, an id without a code 5.
 *   0 scores (body: byte action, long play time, int x3 counts, byte 5, string partner code, string
 *     version, int score, int level): action 1 stores the score (the best one counts), 3 only
 *     views. An unregistered id gets 1, otherwise 0, byte count, and if count != 0: int place (0 =
 *     not ranked), count x {int rank, string name, 3 bytes country code, long score, int level}:
 *     the top six, or the top five and the player's own row when the place is below sixth.
 *   An unreadable body gets 6 + 2.
 * Key codes come from a fixed sequence on each start (the first is printed) so that tests can type them.
 * GET /pg/gw?dat=...: billing stand-in, a page saying that nothing was paid.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class ScoreServer {
   private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

   private static final class Account {
      String id;
      String code;
      String name; // null until the code is entered
      boolean ranked;
      long score;
      long order; // when the best score came in: equal scores rank the earlier one first
      int level;
   }

   private final Map<String, Account> accounts = new HashMap<>();
   private final Random random = new Random(1);
   private long submissions;

   public static void main(String[] args) throws IOException {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
      start(port);
      System.out.println("Score server stand-in on http://127.0.0.1:" + port + "/pg/ (first key code "
            + new ScoreServer().newCode() + ")");
   }

   public static HttpServer start(int port) throws IOException {
      ScoreServer server = new ScoreServer();
      HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      http.createContext("/pg/miext", server::miext);
      http.createContext("/pg/gw", ScoreServer::gateway);
      http.start();
      return http;
   }

   private synchronized void miext(HttpExchange exchange) throws IOException {
      ByteArrayOutputStream answer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(answer);
      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(readAll(exchange.getRequestBody())));
         int type = in.readByte();
         String id = readString(in);
         String name = readString(in);
         Account account = accounts.get(id);
         if (type == 3) {
            register(id, account, out);
         } else if (type == 2) {
            byte[] code = new byte[in.available()];
            in.readFully(code);
            confirm(account, new String(code, StandardCharsets.UTF_8).trim(), out);
         } else if (type == 0 && account != null && name.equalsIgnoreCase(account.name)) {
            scores(account, in, out);
         } else {
            out.writeByte(1);
         }
      } catch (IOException e) {
         answer.reset();
         out.write(new byte[] {6, 2});
      }
      send(exchange, "application/octet-stream", answer.toByteArray());
   }

   private void register(String id, Account account, DataOutputStream out) throws IOException {
      if (account == null) {
         account = new Account();
         account.id = id;
         account.code = newCode();
         accounts.put(id, account);
         out.writeByte(3);
         writeString(out, account.code);
      } else if (account.name == null) {
         out.writeByte(0);
      } else {
         out.writeByte(4);
         writeString(out, account.name);
      }
   }

   private void confirm(Account account, String code, DataOutputStream out) throws IOException {
      if (account == null) {
         out.writeByte(5);
      } else if (!account.code.equalsIgnoreCase(code)) {
         out.writeByte(2);
      } else {
         // the phone takes the code as its account name
         account.name = account.code;
         out.writeByte(0);
      }
   }

   private void scores(Account account, DataInputStream in, DataOutputStream out) throws IOException {
      int action = in.readByte();
      in.skipBytes(8 + 3 * 4 + 1); // play time, counts, byte 5
      readString(in); // partner code
      readString(in); // version
      int score = in.readInt();
      int level = in.readInt();
      if (action == 1 && (!account.ranked || score > account.score)) {
         account.ranked = true;
         account.score = score;
         account.level = level;
         account.order = submissions++;
      }

      List<Account> ranking = new ArrayList<>();
      for (Account a : accounts.values()) {
         if (a.ranked) {
            ranking.add(a);
         }
      }
      ranking.sort((a, b) -> a.score != b.score ? Long.compare(b.score, a.score) : Long.compare(a.order, b.order));
      int place = ranking.indexOf(account) + 1;
      int count = Math.min(ranking.size(), 6);
      out.writeByte(0);
      out.writeByte(count);
      if (count == 0) {
         return;
      }
      out.writeInt(place);
      for (int i = 0; i < count; i++) {
         int rank = i == 5 && place > 6 ? place : i + 1;
         Account a = ranking.get(rank - 1);
         out.writeInt(rank);
         writeString(out, a.name);
         out.write(a.id.substring(0, 3).getBytes(StandardCharsets.ISO_8859_1));
         out.writeLong(a.score);
         out.writeInt(a.level);
      }
   }

   private String newCode() {
      StringBuilder code = new StringBuilder();
      for (int i = 0; i < 5; i++) {
         code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
      }
      return code.toString();
   }

   private static void gateway(HttpExchange exchange) throws IOException {
      send(exchange, "text/html; charset=utf-8", ("<html><body><h1>Not paid</h1>"
            + "<p>This stand-in of the billing gateway takes no payments: nothing was paid.</p>"
            + "</body></html>").getBytes(StandardCharsets.UTF_8));
   }

   private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
   }

   private static byte[] readAll(InputStream in) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[512];
      for (int n; (n = in.read(buffer)) != -1;) {
         bytes.write(buffer, 0, n);
      }
      return bytes.toByteArray();
   }

   private static String readString(DataInputStream in) throws IOException {
      byte[] bytes = new byte[in.readUnsignedByte()];
      in.readFully(bytes);
      return new String(bytes, StandardCharsets.UTF_8);
   }

   private static void writeString(DataOutputStream out, String text) throws IOException {
      byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
      out.writeByte(bytes.length);
      out.write(bytes);
   }
}

package app.sprite;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.microemu.app.Headless;

import z.playw.trashracer.Mid;

/** Starts the MIDlet in MicroEmulator's headless mode and presses keys as the phone sends them. */
final class Phone {
   static GameCanvas canvas;

   // The record store is kept in files (so it outlives a restart of the MIDlet) under a user.home of
   // the tests, emptied when a test class starts: each class starts as a first start.
   static {
      Path home = Paths.get("target", "phone").toAbsolutePath();
      try (Stream<Path> files = Files.walk(home.resolve(".microemulator"))) {
         // Reverse order deletes files before the directories that hold them.
         files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
      } catch (IOException e) {
         // none yet
      }
      // This must be set before MicroEmulator starts, since that is when the record store location
      // is taken from it.
      System.setProperty("user.home", home.toString());
   }

   /** Starts Mid with game.jad, each "name: value" line of extra replacing the JAD's ("name:" drops it). */
   static GameCanvas start(String... extra) throws Exception {
      StringBuilder jad = new StringBuilder();
      for (String line : Files.readAllLines(Paths.get("game.jad"))) {
         boolean replaced = false;
         for (String e : extra) {
            // Matching is by the "name:" prefix, so an extra removes every JAD line with that
            // name. An extra with no value adds nothing back.
            replaced |= line.startsWith(e.substring(0, e.indexOf(':') + 1));
         }
         if (!replaced) {
            jad.append(line).append('\n');
         }
      }
      for (String e : extra) {
         if (!e.endsWith(":")) {
            jad.append(e).append('\n');
         }
      }
      File file = File.createTempFile("game", ".jad");
      file.deleteOnExit();
      try (FileWriter out = new FileWriter(file)) {
         out.write(jad.toString());
      }
      // The system class loader lets the test read the same static fields as the MIDlet. The
      // 240x320 size matches the taps and images used in the tests.
      Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320",
            "--propertiesjad", file.getPath(), "z.playw.trashracer.Mid"});
      // Mid.screen is set once the canvas exists.
      waitUntil(() -> Mid.screen != null, 10000);
      return canvas = Mid.screen;
   }

   interface Check {
      boolean holds() throws Exception;
   }

   static void waitUntil(Check check, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      // Checks can have side effects, such as presses, and those run on every pass, 20 ms apart.
      while (!check.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
         Thread.sleep(20);
      }
   }

   /** Presses and releases a key (MIDP key codes: -1..-4 arrows, -5 fire, -6/-7 soft keys). */
   static void press(int key) throws Exception {
      canvas.keyPressed(key);
      // The 120 ms waits after press and release let the game, which runs in 80 ms steps, see each
      // of them.
      Thread.sleep(120);
      canvas.keyReleased(key);
      Thread.sleep(120);
   }

   /** Holds a key down for millis before letting it go. */
   static void hold(int key, long millis) throws Exception {
      canvas.keyPressed(key);
      Thread.sleep(millis);
      canvas.keyReleased(key);
      Thread.sleep(120);
   }

   /** Skips the intro with fire and waits for the first menu screen (language or sound). */
   static void skipIntro() throws Exception {
      waitUntil(() -> {
         // Fire is pressed only while the intro runs (step below 7), so no extra press lands on
         // the first menu.
         if (GameCanvas.introStep < 7) {
            press(-5);
         }
         return GameCanvas.gameState == 1;
      }, 8000);
   }

   /** From the start with a known language: sound on, a key on the cover, the main menu. */
   static void toMainMenu() throws Exception {
      skipIntro();
      press(-5);
      waitUntil(() -> GameCanvas.gameState == 5, 3000);
      press(-5);
      waitUntil(() -> GameCanvas.gameState == 1 && GameCanvas.mode == 0, 3000);
   }

   /** From the main menu, a saved game at level index (record "sg"): Play, Continue (level 0: the story
    * skipped), then its countdown cut short. */
   static void toRace(int level, int score) throws Exception {
      java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
      java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
      out.writeInt(level);
      out.writeInt(score);
      Mid.saveRecord("sg", bytes);
      press(-5);
      // Level 0 opens the story (gameState 6), which the right soft key skips. Other levels open
      // the Play menu, where fire picks Continue, its first item.
      waitUntil(() -> GameCanvas.gameState == 6 || GameCanvas.mode == 1, 3000);
      press(GameCanvas.gameState == 6 ? -7 : -5);
      toGo();
   }

   /** Waits for the countdown's first message box (level text or welcome), cuts the countdown short
    * while the box holds it and closes the box with fire: the race is on. */
   static void toGo() throws Exception {
      waitUntil(() -> {
         // Lowering the countdown to 61 brings the first box (shown at 60) at once. Setting it to
         // 1 while the box holds it starts the race as soon as the box is closed.
         if (GameCanvas.gameState == 2 && GameCanvas.phase == 0 && canvas.countdown > 61) {
            canvas.countdown = 61; // the first box shows at 60
         }
         return GameCanvas.gameState == 2 && GameCanvas.phase == 0 && GameCanvas.messageType != 0;
      }, 8000);
      canvas.countdown = 1;
      press(-5);
      waitUntil(() -> GameCanvas.phase == 1, 4000);
   }

   /** Lets the 8 s that follow the end of a race pass at once, up to gameState state (3 lost, 4 won). */
   static void endOfRace(int state) throws Exception {
      waitUntil(() -> {
         // A countdown of 2 in phase 2 or 3 ends the wait after the race.
         if (GameCanvas.gameState == 2 && (GameCanvas.phase == 2 || GameCanvas.phase == 3) && canvas.countdown > 2) {
            canvas.countdown = 2;
         }
         return GameCanvas.gameState == state;
      }, 3000);
   }

   /** Waits until the game has run n more of its 80 ms steps. */
   static void steps(int n) throws Exception {
      // now moves 80 per step, so 3 steps end 240 later. The limit allows 200 ms per step plus 2
      // s.
      long end = GameCanvas.now + n * 80L;
      waitUntil(() -> GameCanvas.now >= end, 2000 + n * 200L);
   }

   /** Pauses the race (right soft key), runs change on the frozen race, and resumes it (fire). */
   static void whilePaused(Runnable change) throws Exception {
      press(-7);
      waitUntil(() -> GameCanvas.phase == 4, 4000);
      change.run();
      press(-5);
      waitUntil(() -> GameCanvas.phase != 4, 4000);
   }

   /** The text of the dialog on screen (waits for it). */
   static String dialogText() throws Exception {
      waitUntil(() -> canvas.screen != null, 4000);
      return new String((char[]) get(canvas.screen, "text"));
   }

   /** A private field of target, the state a screen keeps to itself. */
   static Object get(Object target, String name) throws Exception {
      // getDeclaredField looks only in target's own class, not in its superclasses.
      java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(target);
   }
}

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
         files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
      } catch (IOException e) {
         // none yet
      }
      System.setProperty("user.home", home.toString());
   }

   /** Starts Mid with game.jad, each "name: value" line of extra replacing the JAD's ("name:" drops it). */
   static GameCanvas start(String... extra) throws Exception {
      StringBuilder jad = new StringBuilder();
      for (String line : Files.readAllLines(Paths.get("game.jad"))) {
         boolean replaced = false;
         for (String e : extra) {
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
      Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320",
            "--propertiesjad", file.getPath(), "z.playw.trashracer.Mid"});
      waitUntil(() -> Mid.screen != null, 10000);
      return canvas = Mid.screen;
   }

   interface Check {
      boolean holds() throws Exception;
   }

   static void waitUntil(Check check, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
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
         if (GameCanvas.phase2 < 7) {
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

   /** The text of the dialog on screen (waits for it). */
   static String dialogText() throws Exception {
      waitUntil(() -> canvas.screen != null, 2000);
      return new String((char[]) get(canvas.screen, "text"));
   }

   /** A private field of target, the state a screen keeps to itself. */
   static Object get(Object target, String name) throws Exception {
      java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(target);
   }
}

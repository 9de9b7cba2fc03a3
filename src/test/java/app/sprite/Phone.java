package app.sprite;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.microemu.app.Headless;

import z.playw.trashracer.Mid;

/** Starts the MIDlet in MicroEmulator's headless mode and presses keys as the phone sends them. */
final class Phone {
   static GameCanvas canvas;

   /** Starts Mid with game.jad, each "name: value" line of extra replacing the JAD's. */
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
         jad.append(e).append('\n');
      }
      File file = File.createTempFile("game", ".jad");
      file.deleteOnExit();
      try (FileWriter out = new FileWriter(file)) {
         out.write(jad.toString());
      }
      Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", file.getPath(),
            "z.playw.trashracer.Mid"});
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
}

package app.sprite;

import java.io.ByteArrayInputStream;
import java.util.Vector;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import z.ResourceManager;

/**
 * Plays the game's sounds through MMAPI. A sound the device cannot load or play stays silent; the
 * callers check whether sound is on.
 */
public final class AudioManager {

   private static AudioManager instance;
   private Vector names = new Vector();
   private Vector players = new Vector();
   private Player current;

   public static AudioManager getInstance() {
      if (instance == null) {
         instance = new AudioManager();
      }
      return instance;
   }

   /** Makes a player for the resource (.mid or .amr) once and returns its number. */
   public byte loadSound(String name) {
      // A name already loaded returns its earlier number, so each resource gets one player.
      int index = names.indexOf(name);
      if (index != -1) {
         return (byte) index;
      }
      Player player = null;
      try {
         byte[] data = ResourceManager.getInstance().getBytes(name);
         player = Manager.createPlayer(new ByteArrayInputStream(data), name.endsWith(".mid") ? "audio/midi" : "audio/amr");
         player.realize();
         player.prefetch();
      } catch (Exception e) {
         player = null;
      }
      // A failed load still takes a slot, with a null player, so numbers stay in step with names;
      // playing it fails inside the try and stays silent.
      names.addElement(name);
      players.addElement(player);
      return (byte) (names.size() - 1);
   }

   // Starts the sound from its beginning.
   public void play(byte index) {
      current = (Player) players.elementAt(index);
      try {
         // Seeking and starting each have their own try, so a player that cannot seek still
         // starts.
         current.setMediaTime(0L);
      } catch (Exception e) {
      }
      try {
         current.start();
      } catch (Exception e) {
      }
   }

   public void stop() {
      try {
         current.stop();
      } catch (Exception e) {
      }
   }
}

package app.sprite;

/** Frees memory between loading steps. */
public final class MemoryManager {

   public static void collect() {
      // System.gc only asks the VM to collect; it may do nothing.
      System.gc();
   }
}

/*
 * Serves named binary resources packed into numbered pack files /resource.1, /resource.2 and so
 * on. The first getInstance call builds a singleton and reads each pack's entry table into
 * parallel arrays of name, pack number, offset and size. Lookups find an entry by a linear name
 * scan and then either return its cached copy or read its bytes from the pack at its offset.
 * preload fills the cache for chosen names in one pass over the packs, and release drops a cached
 * copy.
 */
package z;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceManager {
   private static ResourceManager instance;
   private int resourceCount = 0;
   /**
    * Number of real entries; an *EOF* name is stored at this slot without counting it, so the next
    * pack's first entry overwrites it.
    */
   private int entryCount;
   public String[] names;
   private short[] resourceIndexes;
   /**
    * char values are unsigned 16-bit, so offsets and sizes range from 0 to 65535.
    */
   private char[] offsets;
   private char[] sizes;
   private byte[][] cache;

   public static ResourceManager getInstance() {
      if (instance == null) {
         instance = new ResourceManager();
         instance.loadIndex();
      }

      return instance;
   }

   // Reads the entry tables of /resource.1, /resource.2, ... until a file is missing
   private void loadIndex() {
      this.entryCount = 0;
      this.names = new String[200];
      this.resourceIndexes = new short[200];
      this.offsets = new char[200];
      this.sizes = new char[200];
      // The tables hold at most 200 entries across all packs, counting the last *EOF* slot.
      this.cache = new byte[200][];
      short resourceIndex = 1;

      // resourceIndex starts at 1 and rises after each pack, so packs must be numbered without
      // gaps; the first missing number ends the scan.
      for(InputStream input = this.getClass().getResourceAsStream("/resource." + 1); input != null; input = this.getClass().getResourceAsStream("/resource." + resourceIndex)) {
         this.resourceCount = resourceIndex;
         DataInputStream stream = new DataInputStream(input);

         while(this.readEntry(resourceIndex, stream)) {
         }

         close(stream);

         ++resourceIndex;
      }

      int i = 0;
      int count = 0;

      // The last pack's *EOF* name is never overwritten, so with 3 entries in total this count is
      // 4.
      while(count < this.names.length && this.names[count] != null) {
         ++count;
      }

      short[] newIndexes = new short[count];
      char[] newOffsets = new char[count];
      char[] newSizes = new char[count];

      for(i = 0; i < newIndexes.length; ++i) {
         newIndexes[i] = this.resourceIndexes[i];
         newOffsets[i] = this.offsets[i];
         newSizes[i] = this.sizes[i];
      }

      this.resourceIndexes = newIndexes;
      this.offsets = newOffsets;
      this.sizes = newSizes;
   }

   // Each entry is a UTF name followed by offset and size; the name "*EOF*" ends the table
   private boolean readEntry(short resourceIndex, DataInputStream stream) {
      try {
         // readChar reads two big-endian bytes.
         this.resourceIndexes[this.entryCount] = resourceIndex;
         this.names[this.entryCount] = stream.readUTF();
         if (this.names[this.entryCount].equals("*EOF*")) {
            return false;
         } else {
            this.offsets[this.entryCount] = stream.readChar();
            this.sizes[this.entryCount] = stream.readChar();
            ++this.entryCount;
            return true;
         }
      } catch (IOException e) {
         e.printStackTrace();
         return false;
      }
   }

   private byte[] readBytes(String name) {
      int index = this.indexOf(name);
      return index == -1 ? null : this.loadEntry(index);
   }

   // Reads all resource files in order and keeps the data of the listed entries in the cache
   public final void preload(String[] wanted) {
      // Index of the first entry of the pack being read; later entries are read back to back, so
      // each pack must store its data contiguously in table order.
      int start = 0;

      int resource;
      resources:
      for(resource = 1; resource <= this.resourceCount; ++resource) {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/resource." + resource));

         try {
            stream.skipBytes(this.offsets[start]);
            int entry = start;

            int read;
            while(true) {
               if (entry >= this.entryCount) {
                  continue resources;
               }

               if (this.names[entry].equals("*EOF*")) {
                  return;
               }

               // The entry is in a later pack. For example, if pack 1 holds entries 0 to 2, entry
               // 3 is reached with resource 1, so start becomes 3 and pack 2 skips to offsets[3].
               if (this.resourceIndexes[entry] > resource) {
                  start = entry;
                  continue resources;
               }

               // Every entry is read, even unwanted ones, because that is how the stream advances
               // to the next entry.
               byte[] data = new byte[this.sizes[entry]];
               read = stream.read(data);

               while(read < this.sizes[entry]) {
                  read += stream.read(data, read, this.sizes[entry] - read);
               }

               if (contains(wanted, this.names[entry])) {
                  this.cache[entry] = data;
               }

               ++entry;
            }
         } catch (IOException e) {
            e.printStackTrace();
            break resources;
         } finally {
            close(stream);
         }
      }

   }

   /**
    * Only the cached copy goes; the entry stays findable and is later read again from its pack.
    */
   public final void release(String name) {
      int index = this.indexOf(name);
      if (index != -1) {
         this.cache[index] = null;
      }

   }

   private static boolean contains(String[] list, String name) {
      for(int i = 0; i < list.length; ++i) {
         if (list[i].equals(name)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Stops at the first null name, and with duplicate names the earliest entry wins.
    */
   private int indexOf(String name) {
      for(int i = 0; i < this.entryCount; ++i) {
         if (this.names[i] == null) {
            return -1;
         }

         if (name.equals(this.names[i])) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Bytes read here are not stored in the cache; only preload fills it.
    */
   private byte[] loadEntry(int index) {
      if (this.cache[index] != null) {
         return this.cache[index];
      } else {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/resource." + this.resourceIndexes[index]));
         byte[] data = new byte[this.sizes[index]];

         try {
            stream.skipBytes(this.offsets[index]);
            int read = stream.read(data);

            while(read < this.sizes[index]) {
               read += stream.read(data, read, this.sizes[index] - read);
            }

            return data;
         } catch (IOException e) {
            e.printStackTrace();
            return null;
         } finally {
            close(stream);
         }
      }
   }

   private static void close(InputStream stream) {
      try {
         stream.close();
      } catch (IOException e) {
      }
   }

   /**
    * An unknown name gives null data, so data.length throws NullPointerException.
    */
   public final Image getImage(String name) {
      byte[] data = this.readBytes(name);
      return Image.createImage(data, 0, data.length);
   }

   public final byte[] getBytes(String name) {
      return this.readBytes(name);
   }
}

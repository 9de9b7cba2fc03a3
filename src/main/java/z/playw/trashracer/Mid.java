package z.playw.trashracer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import app.sprite.AudioManager;
import app.sprite.GameCanvas;

public class Mid extends MIDlet implements Runnable {
   public static Mid instance;
   public static String version;
   public static Display display;
   public static Thread thread;
   public static GameCanvas screen;
   public static byte[] hintFlags = new byte[]{1, 5, 1, 4, 1, 2, 1, 1, 1, 18, 1, 15, 1, 17, 1, 22, 1, 13};
   public static String zedId = "";
   public static String accountName = "";
   public static String sessionKey = "";
   public static String loginToken = "";
   public static long timestamp = 0L;
   public static String partnerCode;
   public static int[] scores = null;
   public static final int[] defaultScores = new int[]{50000, 30000, 20000, 15000, 10000};
   public static int unlockedLevel = 0;
   public static String server;
   public static String miextUrl;
   public static String gwUrl;
   public static boolean serverEnabled = false;
   public static boolean connected = false;
   public static boolean showExtras = false;
   public static boolean logoSplash = true;
   public static boolean cheatsEnabled = true;
   public static boolean soundOn;
   public static boolean hintsOn = true;
   public static short[] languageItems = new short[]{0, 1, 2, 3, 4};
   public static final String[] languageLabels = new String[]{"LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA"};
   public static final String[] languageNames = new String[]{"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL"};
   public static String[] languageCodes = new String[]{"en", "fr", "de", "it", "es"};
   public static int region = -1;
   // Key of the record store cipher (placeholder values)
   public static int[] teaKey = new int[]{0, 0, 0, 0};
   public static final int[] minimapCenter = new int[]{200, 40};
   public static final int[] messageBoxX = new int[]{94, 11};
   public static final int[] messageBoxY = new int[]{266, 120};
   public static final int[] messageBoxWidth = new int[]{146, 218};
   public static final int[] messageBoxHeight = new int[]{54, 100};
   public static final int[] messageAvatarPositions;
   public static final int[] rankingLayout;
   public static final byte[] carCorners = new byte[]{-15, 2, 12, 2, 0, 2, -15, 47, 12, 47, 0, 47, -15, 25, 12, 25, -10, 12, 12, 20, 1, 16, -36, 40, -14, 48, -25, 44, -23, 26, -1, 34, -7, 12, 7, 25, 0, 19, -51, 24, -38, 41, -44, 33, -29, 18, -16, 33, 10, 7, 10, 29, 10, 18, -52, 7, -52, 29, -52, 18, -21, 7, -21, 29, 11, 13, -3, 26, 4, 20, -35, -2, -47, 14, -41, 6, -12, 5, -25, 20, 12, 18, -8, 27, 2, 23, -15, -9, -36, -3, -26, -6, -2, 4, -22, 12, 13, 25, -14, 25, 0, 25, 13, -20, -14, -20, 0, -20, 13, 2, -14, 2, 8, 27, -12, 18, -2, 23, 36, -3, 15, -9, 26, -6, 22, 12, 2, 4, 3, 26, -11, 13, -4, 20, 47, 14, 35, -2, 41, 6, 25, 20, 12, 5, -10, 29, -10, 7, -10, 18, 52, 29, 52, 7, 52, 18, 21, 29, 21, 7, -7, 25, 7, 12, 0, 19, 38, 41, 51, 24, 44, 33, 16, 33, 29, 18, -12, 20, 10, 20, -1, 16, 14, 48, 36, 40, 25, 44, 1, 34, 23, 26};
   public static final byte[] wallPushes = new byte[]{21, 0, 21, 7, 11, 12, -4, 13, -12, 12, -23, 7, -23, -7, -12, -12, -4, -13, 11, -12, 21, -7, 21, 0};
   public static final short[] hudLayout = new short[]{3, 15, 31, 27, 132, 38, 123, 70, 130, 2, 125, 36, 36, 9, 53, 16, 128, 47, 201, 39, 3, 50, 37, 67, 58, 50, 92, 67};
   public static final short[] powerupIconPos = new short[]{18, 59, 45, 59, 17, 29, 72, 59, 99, 59};
   public static final short[] powerupIconPosMode1 = new short[]{125, 59, 135, 59, 17, 29, 145, 59, 155, 59};
   public static final int[] avatarSequences = new int[]{19, 10, 14, 0, 6};
   public static final int[] avatarOffsets = new int[]{0, 14, 10, -14, 0};
   public static final int[] carLaneOffsets = new int[]{12, 14, 14};
   public static final int[] trashIconPos;

   public void startApp() {
      if (instance == null) {
         instance = this;
         display = Display.getDisplay(this);
         thread = new Thread(this);
         thread.start();
      }

      if (screen != null) {
         display.setCurrent(screen);
      }

   }

   public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      AudioManager.getInstance().stop();
      GameCanvas.unloadFontsAndSprites();
      if (screen != null) {
         screen.unloadGameAssets();
         screen.unloadMenuAssets();
      }
      screen = null;
   }

   public final void quit() {
      try {
         this.destroyApp(true);
         this.notifyDestroyed();
      } catch (MIDletStateChangeException e) {
         e.printStackTrace();
      }

      instance = null;
   }

   public void pauseApp() {
      if (screen != null) {
         screen.hideNotify();
      }

   }

   public void run() {
      loadConfig();
      if (screen == null) {
         screen = new GameCanvas();
         display.setCurrent(screen);
      }

      screen.mainLoop();
      this.quit();
   }

   public static void saveState() {
      try {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         DataOutputStream data = new DataOutputStream(output);
         data.write(encodeString(zedId));
         data.write(encodeString(accountName));
         data.write(encodeString(loginToken));
         data.writeLong(timestamp);
         data.writeInt(region);

         for(int i = 0; i < 5; ++i) {
            data.writeInt(scores[i]);
         }

         data.writeInt(unlockedLevel);
         saveRecord("ud", output);
         data.close();
         output.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // Loads the saved state, or resets it to defaults and saves it when none can be read
   public static void loadState() {
      scores = new int[5];

      try {
         DataInputStream input = readRecord("ud");
         zedId = readString(input);
         accountName = readString(input);
         loginToken = readString(input);
         timestamp = input.readLong();
         region = input.readInt();

         for(int i = 0; i < 5; ++i) {
            scores[i] = input.readInt();
         }

         unlockedLevel = input.readInt();
      } catch (Exception e) {
         zedId = "";
         accountName = "";
         loginToken = "";
         timestamp = System.currentTimeMillis();
         region = -1;

         for(int i = 0; i < 5; ++i) {
            scores[i] = defaultScores[i];
         }

         unlockedLevel = 0;
         saveState();
      }

   }

   public static void loadConfig() {
      loadState();
      version = instance.getAppProperty("MIDlet-Version");
      partnerCode = instance.getAppProperty("pw_cu");
      if (partnerCode == null) {
         partnerCode = "NONE";
      }

      zedId = instance.getAppProperty("zedid");
      server = instance.getAppProperty("pg_server");
      instance.getAppProperty("pg2_server");
      instance.getAppProperty("pg2_port");
      String flags = instance.getAppProperty("sflags");
      if (zedId != null && server != null) {
         serverEnabled = true;
         connected = true;
      }

      if (flags != null && flags.length() >= 4) {
         if (serverEnabled) {
            serverEnabled = flags.charAt(0) == '1';
         }

         showExtras = flags.charAt(1) == '1';
         logoSplash = flags.charAt(2) == '1';
         cheatsEnabled = flags.charAt(3) == '1';
      }

      filterMainMenu();
      miextUrl = buildUrl(0);
      gwUrl = buildUrl(1);
      if (region == -1 && detectRegion() != -1) {
         saveState();
      }

   }

   public static void filterMainMenu() {
      int length = GameCanvas.menuItems[0].length;
      if (!showExtras) {
         --length;
      }

      short[] filtered = new short[length];
      int count = 0;

      for(int i = 0; i < GameCanvas.menuItems[0].length; ++i) {
         if (!serverEnabled && GameCanvas.menuItems[0][i] == 13) {
            GameCanvas.menuItems[0][i] = 26;
         }

         if (showExtras || GameCanvas.menuItems[0][i] != 14) {
            filtered[count] = GameCanvas.menuItems[0][i];
            ++count;
         }
      }

      GameCanvas.menuItems[0] = filtered;
   }

   public static String buildUrl(int type) {
      StringBuffer url = new StringBuffer("http://");
      url.append(server);
      url.append("/pg/");
      switch(type) {
      case 0:
         url.append("miext");
         break;
      case 1:
         url.append("gw");
      }

      return url.toString();
   }

   // Picks the language from the country code at the start of the id
   public static int detectRegion() {
      if (zedId == null) {
         return -1;
      } else {
         switch(Integer.parseInt(zedId.substring(0, 3))) {
         case 1:
         case 27:
         case 44:
         case 353:
            region = 0;
            break;
         case 33:
            region = 1;
            break;
         case 34:
            region = 4;
            break;
         case 39:
            region = 3;
            break;
         case 49:
            region = 2;
         }

         return region;
      }
   }

   public static void saveRecord(String name, ByteArrayOutputStream output) {
      writeRecord(name, output.toByteArray());

      try {
         output.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   // Replaces the contents of the record store with the encrypted data
   public static void writeRecord(String name, byte[] data) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(name, true);
         RecordEnumeration records = store.enumerateRecords(null, null, false);
         byte[] encrypted = encrypt(data);
         store.addRecord(encrypted, 0, encrypted.length);

         // The enumeration holds the records from before the add: the old ones go only once the new
         // one is stored.
         while(records.hasNextElement()) {
            store.deleteRecord(records.nextRecordId());
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         closeStore(store);
      }

   }

   private static void closeStore(RecordStore store) {
      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }
   }

   public static DataInputStream readRecord(String name) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(name, false);
         RecordEnumeration records = store.enumerateRecords(null, null, false);
         return new DataInputStream(new ByteArrayInputStream(decrypt(records.nextRecord())));
      } catch (Exception e) {
         return null;
      } finally {
         closeStore(store);
      }
   }

   public static String readStringFrom(ByteArrayInputStream bytes) {
      String result = null;

      try {
         DataInputStream input = new DataInputStream(bytes);
         result = readString(input);
         input.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   // Reads a string stored as a length byte followed by its bytes
   public static String readString(DataInputStream input) {
      try {
         int length = input.readUnsignedByte();
         if (length <= 0) {
            return "";
         } else {
            byte[] bytes = new byte[length];

            for(int i = 0; i < length; ++i) {
               bytes[i] = input.readByte();
            }

            return new String(bytes, "UTF-8");
         }
      } catch (Exception e) {
         return "";
      }
   }

   public static byte[] encodeString(String text) {
      if (text == null) {
         text = "";
      }

      byte[] bytes;
      try {
         bytes = text.getBytes("UTF-8");
      } catch (Exception e) {
         bytes = text.getBytes();
      }

      byte[] encoded = new byte[bytes.length + 1];
      encoded[0] = (byte)bytes.length;

      for(int i = 0; i < bytes.length; ++i) {
         encoded[i + 1] = bytes[i];
      }

      return encoded;
   }

   public static final byte[] encrypt(byte[] data) {
      int blocks = data.length / 8;
      if (data.length % 8 > 0) {
         ++blocks;
      }

      byte[] padded = new byte[blocks * 8];
      byte[] result = new byte[padded.length];
      System.arraycopy(data, 0, padded, 0, data.length);

      for(int i = 0; i < blocks; ++i) {
         System.arraycopy(cipherBlock(padded, i * 8, false), 0, result, i * 8, 8);
      }

      return result;
   }

   // TEA-style cipher on the 8-byte block at offset; decrypts when decrypt is set
   public static final byte[] cipherBlock(byte[] data, int offset, boolean decrypt) {
      int v0 = data[offset++] & 255 | (data[offset++] & 255) << 8 | (data[offset++] & 255) << 16 | data[offset++] << 24;
      int v1 = data[offset++] & 255 | (data[offset++] & 255) << 8 | (data[offset++] & 255) << 16 | data[offset] << 24;
      int rounds = 32;
      if (!decrypt) {
         int sum = 0;
         while(rounds-- > 0) {
            v0 += (v1 << 4 ^ v1 >> 5) + v1 ^ sum + teaKey[sum & 3];
            sum -= 1640531527;
            v1 += (v0 << 4 ^ v0 >> 5) + v0 ^ sum + teaKey[sum >> 11 & 3];
         }
      } else {
         int sum = -957401312;
         while(rounds-- > 0) {
            v1 -= (v0 << 4 ^ v0 >> 5) + v0 ^ sum + teaKey[sum >> 11 & 3];
            sum += 1640531527;
            v0 -= (v1 << 4 ^ v1 >> 5) + v1 ^ sum + teaKey[sum & 3];
         }
      }

      byte[] block = new byte[8];
      block[0] = (byte)v0;
      block[1] = (byte)(v0 >>> 8);
      block[2] = (byte)(v0 >>> 16);
      block[3] = (byte)(v0 >>> 24);
      block[4] = (byte)v1;
      block[5] = (byte)(v1 >>> 8);
      block[6] = (byte)(v1 >>> 16);
      block[7] = (byte)(v1 >>> 24);
      return block;
   }

   public static byte[] decrypt(byte[] data) {
      byte[] result = new byte[data.length];
      int blocks = data.length / 8;

      for(int i = 0; i < blocks; ++i) {
         System.arraycopy(cipherBlock(data, i * 8, true), 0, result, i * 8, 8);
      }

      return result;
   }

   public static final String toHex(byte[] data, boolean spaced) {
      StringBuffer hex = new StringBuffer(data.length * 2);

      for(int i = 0; i < data.length; ++i) {
         int value = data[i] & 255;
         if (value < 16) {
            hex.append('0');
         }

         hex.append(Integer.toHexString(value));
         if (spaced) {
            hex.append(' ');
         }
      }

      return hex.toString().toUpperCase();
   }

   public static char keyToChar(int keyCode) {
      switch(keyCode) {
      case -8:
         return '\t';
      case -7:
         return '\u0001';
      case -6:
         return '\u0000';
      case -5:
         return '\u0002';
      case -4:
         return '\u0004';
      case -3:
         return '\u0003';
      case -2:
         return '\u0006';
      case -1:
         return '\u0005';
      default:
         return '\b';
      }
   }

   static {
      messageAvatarPositions = new int[]{69, 272, 46, messageBoxY[1] + messageBoxHeight[1] + 9};
      rankingLayout = new int[]{50, 0, 56, 0, 56, 17, 200, 17, 56, 0};
      trashIconPos = new int[]{70, 127};
   }
}

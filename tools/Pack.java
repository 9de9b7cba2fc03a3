// Builds the game's resource packs: placeholder art (flat single-colour images and sprite frames),
// fonts drawn from a standard font, minimal sounds, the texts and maps of res/, packed into
// src/main/resources/resource.1, resource.2, ... as z.ResourceManager reads them.
// Run from the repository root: java tools/Pack.java
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public final class Pack {
   static final String[] LANGS = {"en", "fr", "de", "it", "es"};
   /**
    * Insertion order is the order entries are packed into resource.1, resource.2 and on.
    */
   static final Map<String, byte[]> out = new LinkedHashMap<>();

   public static void main(String[] args) throws Exception {
      // Fonts are drawn without a display.
      System.setProperty("java.awt.headless", "true");
      // texts, and every character they use for the fonts
      TreeSet<Character> chars = new TreeSet<>();
      // Printable ASCII is always in the fonts, whatever the texts use.
      for (char c = 32; c < 127; c++) chars.add(c);
      for (char c : "\u00c7\u00d1".toCharArray()) chars.add(c); // Mid.languageNames, the keypad's letters
      for (String kind : new String[] {"lang", "highscores"}) {
         for (String lang : LANGS) {
            byte[] text = Files.readAllBytes(Path.of("res", kind + lang + ".dat"));
            out.put(kind + lang + ".dat", text);
            // Newlines and '^' in the texts are never drawn into a font.
            for (char c : new String(text, "UTF-8").toCharArray()) if (c != '\n' && c != '^') chars.add(c);
         }
      }
      StringBuilder all = new StringBuilder();
      // The TreeSet keeps characters in ascending code order, and the font tables follow that
      // order.
      for (char c : chars) all.append(c);
      // styles: 0 menu items, 1 titles and soft keys, 2 yellow, 3 light
      out.put("bigFont.pifont", font(14, 2, all.toString(), 0xFFFFFFFF, 0xFFFFB030, 0xFFFFFF50, 0xFFA0E0FF));
      // styles: 0 message box text (on a light box), 1 shadow and dialog text, 2 yellow, 3 light
      out.put("smallFont.pifont", font(11, 0, all.toString(), 0xFF3A2010, 0xFFFF9020, 0xFFFFFF60, 0xFFE8F4FF));
      out.put("numbers_white.ajofont", font(12, 1, "0123456789/", 0xFFFFFFFF));
      out.put("numbers_red.ajofont", font(12, 1, "0123456789/", 0xFFFF3030));

      out.put("zed.png", flat(126, 68, 0xFFFF8000));
      out.put("cover.png", flat(240, 320, 0xFF2E5E2E));
      int[] story = {0xFF506070, 0xFF705040, 0xFF406050, 0xFF607050, 0xFF504070, 0xFF706040};
      for (int i = 0; i < 6; i++) out.put((i < 3 ? "s" : "e") + (i % 3 + 1) + ".png", flat(240, 150, story[i]));
      out.put("m_bg.png", flat(240, 320, 0xFF203858));
      out.put("anim_bg.png", flat(240, 320, 0x20FFFFFF));
      out.put("tiles.png", tiles());
      out.put("decor_tiles.png", decorTiles());
      sprites();
      out.put("menu.mid", midi(60, 64, 67, 72));
      out.put("lose.mid", midi(67, 64, 60, 55));
      out.put("missCom.mid", midi(60, 67, 72, 79));
      ByteArrayOutputStream amr = new ByteArrayOutputStream();
      amr.write("#!AMR\n".getBytes("US-ASCII"));
      for (int i = 0; i < 10; i++) amr.write(0x7C); // NO_DATA frames: silence
      out.put("pickUp.amr", amr.toByteArray());
      maps();
      write(new File("src/main/resources"));
   }

   // ===== MAPS: tilecodes.bin, map_0.mdf, map_1.mdf, map_2.mdf from res/maps.txt (described there) =====
   // Tile t has surface (t / 16) % 7 (its colour in tiles()): 0 road, 1 gravel, 2 grass, 3 sand,
   // 4 mud, 5 wall, 6 water. Block k of map_0 is 16 checkered tiles of surface k; no overlay.
   static final String DIRS = "NESW";
   /**
    * These are indexed like DIRS: N is y - 1, E is x + 1.
    */
   static final int[] DX = {0, 1, 0, -1}, DY = {-1, 0, 1, 0};
   // the four blocks of a crossing, q = 0 SE, 1 NE, 2 NW, 3 SW: the road each one leaves by, and
   // the heading that goes on to the next block (also: heading d enters block ON[d])
   static final int[] EXIT = {1, 0, 3, 2}, ON = {0, 3, 2, 1};

   static void maps() throws IOException {
      // 208 tiles are 13 rows of 16, and the surface repeats every 7 rows. For example, tile 120
      // is in row 7, which is surface 0.
      byte[] codes = new byte[208];
      for (int t = 0; t < 208; t++) codes[t] = (byte) (t / 16 % 7);
      out.put("tilecodes.bin", codes);
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(b);
      d.writeShort(7);
      // (t / 4 + t) % 2 equals (row + column) % 2 in the 4 x 4 block, so tiles k*16 and k*16+1
      // alternate as a checkerboard.
      for (int k = 0; k < 7; k++) for (int t = 0; t < 16; t++) d.writeShort(k * 16 + (t / 4 + t) % 2);
      d.writeShort(0);
      out.put("map_0.mdf", b.toByteArray());

      List<String[]> lines = new ArrayList<>();
      String ground = "";
      String[][] starts = new String[15][];
      for (String s : Files.readAllLines(Path.of("res", "maps.txt"))) {
         if (s.isBlank() || s.startsWith("#")) continue;
         String[] l = s.trim().split("\\s+");
         lines.add(l);
         // The ground lines are concatenated into one letter per cell, 6 per row: 66 letters for 6
         // x 11 cells.
         if (l[0].equals("ground")) ground += l[1];
         // Starts are indexed by their number, 0 to 14.
         if (l[0].equals("start")) starts[Integer.parseInt(l[1])] = l;
      }
      // each world block (48 x 88) is road, verge beside a road, or wall
      int[][] blocks = new int[66][64];
      for (int y = 0; y < 88; y++) {
         for (int x = 0; x < 48; x++) {
            // The cell's letter picks the verge: upper case gives water (6) for blocks away from
            // the road, otherwise wall (5).
            char g = ground.charAt(y / 8 * 6 + x / 8);
            int kind = Character.isUpperCase(g) ? 6 : 5;
            // Any road in the 3 x 3 blocks around turns the block into verge: r, g, s and m give
            // gravel, grass, sand and mud (1 to 4).
            for (int v = 0; v < 9; v++) if (road(x + v % 3 - 1, y + v / 3 - 1)) kind = " rgsm".indexOf(Character.toLowerCase(g));
            // Block (13, 20) goes to cell 2 * 6 + 1 = 13, at index 4 * 8 + 5 = 37.
            blocks[y / 8 * 6 + x / 8][y % 8 * 8 + x % 8] = road(x, y) ? 0 : kind;
         }
      }
      // the truck's heading in each crossing block: its routes, else the block's own road
      int[][] heads = new int[66][4];
      for (int[] h : heads) java.util.Arrays.fill(h, -1);
      for (String[] l : lines) {
         if (!l[0].equals("route")) continue;
         String[] s = starts[Integer.parseInt(l[1])];
         // Start coordinates are pixels, and dividing by 512 gives the cell column and row.
         int c = Integer.parseInt(s[2]) / 512, r = Integer.parseInt(s[3]) / 512, dir = DIRS.indexOf(s[4]);
         for (char o : l[2].toCharArray()) {
            int to = DIRS.indexOf(o);
            // Quarters are walked in the order SE, NE, NW, SW from the one the truck enters, until
            // the quarter whose road leaves toward the route's next letter.
            for (int q = ON[dir]; ; q = (q + 1) % 4) {
               int h = EXIT[q] == to ? to : ON[q];
               // Two routes through one quarter must agree on its heading.
               if (heads[r * 6 + c][q] != -1 && heads[r * 6 + c][q] != h) throw new IOException("routes cross at " + c + " " + r);
               heads[r * 6 + c][q] = h;
               if (EXIT[q] == to) break;
            }
            // The route goes on in the cell beyond the exit.
            c += DX[to];
            r += DY[to];
            dir = to;
         }
      }
      // the junctions: a car may leave by the block's own road, where there is one, or go on
      ByteArrayOutputStream[] recs = new ByteArrayOutputStream[66];
      for (int i = 0; i < 66; i++) {
         recs[i] = new ByteArrayOutputStream();
         int c = i % 6, r = i / 6;
         for (int q = 0; q < 4; q++) {
            // A quarter has an arm only if the cell beyond its exit lies inside the 6 x 11 world.
            boolean arm = c + DX[EXIT[q]] >= 0 && c + DX[EXIT[q]] < 6 && r + DY[EXIT[q]] >= 0 && r + DY[EXIT[q]] < 11;
            // A route's heading wins. Otherwise the car leaves by the arm, or goes on round the
            // crossing.
            int h = heads[i][q] != -1 ? heads[i][q] : arm ? EXIT[q] : ON[q];
            // q < 2 puts the point in the east half (x 288) and q 0 or 3 in the south half (y
            // 288). Byte 5 sets 2 bits per allowed heading: SE with an arm gives 1 | 1 << 2 = 5.
            rec(recs, c * 512 + (q < 2 ? 288 : 224), r * 512 + (q % 3 == 0 ? 288 : 224), 6, 1 << ON[q] * 2 | (arm ? 1 << EXIT[q] * 2 : 0), h * 2);
         }
      }
      // the other objects, and the start records of map_2
      boolean[] dumps = new boolean[66];
      ByteArrayOutputStream z = new ByteArrayOutputStream();
      for (String[] l : lines) {
         int[] n = new int[l.length];
         // A field is either a number or a heading letter (its NESW index). The keyword at index 0
         // stays 0.
         for (int k = 1; k < l.length; k++) n[k] = l[k].matches("\\d+") ? Integer.parseInt(l[k]) : DIRS.indexOf(l[k]);
         switch (l[0]) {
            case "traffic":
               for (int i = 0; i < 66; i++) {
                  // A traffic line repeats in every cell at the same local place, but only where
                  // that block is road.
                  int x = i % 6 * 512 + n[1], y = i / 6 * 512 + n[2];
                  if (blocks[i][n[2] / 64 * 8 + n[1] / 64] == 0) rec(recs, x, y, 5, n[4], n[3]);
               }
               break;
            case "power": rec(recs, n[1], n[2], 4, 0, n[3]); break;
            case "dump": rec(recs, n[1], n[2], 1, 0, 0); dumps[n[2] / 512 * 6 + n[1] / 512] = true; break;
            // n[4] - 1 is shifted, so 1 to 4 fill the top two bits of byte 5. The byte cast drops
            // anything larger.
            case "trash": rec(recs, n[2], n[3], n[1] << 4, n[4] - 1 << 6, 0); break;
            case "gate": rec(recs, n[3], n[4], 7 | n[1] << 4, n[2], l.length > 5 ? 1 : 0); break;
            // A start record has x and y as big-endian shorts, then the number << 4, the heading
            // << 5 and a 0, in 7 bytes.
            case "start": z.write(new byte[] {(byte) (n[2] >> 8), (byte) n[2], (byte) (n[3] >> 8), (byte) n[3], (byte) (n[1] << 4), (byte) (n[4] << 5), 0}); break;
         }
      }
      // cells alike share a cell type, except those with a dump spot: its place counts once per cell
      Map<String, Integer> types = new LinkedHashMap<>();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      ByteArrayOutputStream m2 = new ByteArrayOutputStream();
      DataOutputStream d2 = new DataOutputStream(m2);
      d2.writeShort(0);
      for (int i = 0; i < 66; i++) {
         // The record count is stored in one signed byte.
         if (recs[i].size() / 7 > 127) throw new IOException("too many objects in cell " + i);
         ByteArrayOutputStream t = new ByteArrayOutputStream();
         DataOutputStream td = new DataOutputStream(t);
         for (int k : blocks[i]) td.writeShort(k);
         td.writeByte(recs[i].size() / 7);
         recs[i].writeTo(td);
         // ISO-8859-1 maps each byte to one char with nothing lost. The "#i" suffix keeps every
         // dump cell a type of its own.
         String key = new String(t.toByteArray(), "ISO-8859-1") + (dumps[i] ? "#" + i : "");
         if (!types.containsKey(key)) {
            types.put(key, types.size());
            t.writeTo(body);
         }
         // map_2 gives each of the 66 cells its type, in cell order.
         d2.writeShort(types.get(key));
      }
      d2.writeByte(z.size() / 7);
      z.writeTo(d2);
      // These are 2 + 132 zero bytes.
      d2.write(new byte[2 + 66 * 2]); // no overlay rows
      b = new ByteArrayOutputStream();
      d = new DataOutputStream(b);
      d.writeShort(types.size());
      body.writeTo(d);
      d.writeShort(0);
      out.put("map_1.mdf", b.toByteArray());
      out.put("map_2.mdf", m2.toByteArray());
   }

   // roads run through the middle blocks (3 and 4) of every cell and end at the world's edge
   static boolean road(int x, int y) {
      // Column 11 (11 % 8 == 3) is road for y 3 to 84. Rows of blocks 3 and 4 are road for x 3 to
      // 44.
      return x >= 0 && y >= 0 && x < 48 && y < 88 && ((x % 8 == 3 || x % 8 == 4) && y >= 3 && y <= 84 || (y % 8 == 3 || y % 8 == 4) && x >= 3 && x <= 44);
   }

   // an object record at world x y, in cell-local coordinates: x, y, byte 4, byte 5, byte 6
   static void rec(ByteArrayOutputStream[] recs, int x, int y, int b4, int b5, int b6) {
      // The local x and y fit in two bytes each, since x % 512 < 512. b4 to b6 keep only their low
      // 8 bits.
      recs[y / 512 * 6 + x / 512].write(new byte[] {(byte) (x % 512 >> 8), (byte) (x % 512), (byte) (y % 512 >> 8), (byte) (y % 512), (byte) b4, (byte) b5, (byte) b6}, 0, 7);
   }

   // 16 tiles a row, 13 rows (208 tiles): road, gravel, grass, sand, mud, wall, water by row
   static byte[] tiles() throws IOException {
      int[] kinds = {0xFF606060, 0xFF9A8060, 0xFF3C9A3C, 0xFFD8C27A, 0xFF6B4A2A, 0xFF2A2A3A, 0xFF2A5AC0};
      int[] px = new int[256 * 208];
      for (int i = 0; i < px.length; i++) {
         // This turns a pixel into its tile: pixel row 17 at column 40 lies in tile row 1, column
         // 2, which is tile 18.
         int t = i / 256 / 16 * 16 + i % 256 / 16;
         // Odd tiles are a little lighter, so checkered blocks show their pattern.
         px[i] = kinds[t / 16 % 7] + ((t & 1) == 0 ? 0 : 0x0C0C0C);
      }
      return png(256, 208, px);
   }

   // 20 tiles a row, 8 rows, numbered from 1: trees, roofs, road marks, then transparent
   static byte[] decorTiles() throws IOException {
      // Rows 3 to 7 are fully transparent.
      int[] rows = {0xC0205020, 0xE0903020, 0xA0FFFFFF, 0, 0, 0, 0, 0};
      int[] px = new int[320 * 128];
      for (int i = 0; i < px.length; i++) px[i] = rows[i / 320 / 16];
      return png(320, 128, px);
   }

   static void sprites() throws IOException {
      out.put("load.aej", aej(new int[][] {{0xFFFF9900, 0xFFFFEE00}}, new int[][] {{20, 20, 0}, {20, 20, 1}},
            null, new int[][] {{0, 25, 0, 1, 25, 0}}));
      // frames 0..28 characters (drawn above the point), 29..36 message box border, 37/38 ornaments
      int[][] f = new int[39][];
      int[][] parts = new int[23][];
      int[][] seqs = new int[23][];
      for (int i = 0; i < 29; i++) f[i] = new int[] {64, 80, i % 6};
      for (int i = 29; i < 33; i++) f[i] = new int[] {8, 8, 6};
      f[33] = f[34] = new int[] {16, 8, 6};
      f[35] = f[36] = new int[] {8, 16, 6};
      f[37] = f[38] = new int[] {20, 20, 7};
      for (int i = 0; i < 23; i++) {
         // dy -80 is the full frame height, so the character stands above its point.
         parts[i] = new int[] {i, 0, -80};
         seqs[i] = new int[] {i, 50, 0};
      }
      out.put("avatars.aej", aej(new int[][] {{0xFFE0A070, 0xFF70A0E0, 0xFFE07070, 0xFF90D070, 0xFFD0A0E0, 0xFFE0E070,
            0xFF603010, 0xFFC08020}}, f, parts, seqs));
      // power-ups: 0 shadow, 1 sparkle, 2..6 kinds, 10/11 gate lit/unlit, 12 finish, 13 icon back,
      // 14/15 upright gate lit/unlit, 16 upright finish
      f = new int[][] {{20, 6, 0}, {6, 6, 1}, {14, 14, 2}, {14, 14, 3}, {14, 14, 4}, {14, 14, 5}, {14, 14, 6},
            {4, 4, 1}, {4, 4, 1}, {4, 4, 1}, {16, 6, 7}, {16, 6, 5}, {16, 8, 1}, {20, 20, 0}, {6, 16, 7}, {6, 16, 5},
            {8, 16, 1}};
      out.put("power_up_nok.aej", aej(new int[][] {{0x80000000, 0xFFFFFFFF, 0xFF3060FF, 0xFF30C030, 0xFFE03030,
            0xFFFF9020, 0xFF30E0E0, 0xFFFFFF30}}, f, new int[][] {{0, -10, -3}, {1, -12, -28}, {1, 6, -24}},
            new int[][] {{0, 50, 0}, {1, 20, 0, 2, 20, 0}}));
      // truck: 7 headings of 30 degrees; sequences 0..6, skids 7..13 and 14..19 use the same frames
      f = new int[7][];
      for (int d = 0; d < 7; d++) f[d] = turned(24, 40, d * 30);
      parts = new int[20][];
      seqs = new int[20][];
      for (int s = 0; s < 20; s++) {
         // 7 to 13 map to headings 0 to 6, and 14 to 19 to headings 1 to 6.
         int d = s < 7 ? s : s < 14 ? s - 7 : s - 13;
         parts[s] = new int[] {d, -f[d][0] / 2, -f[d][1] / 2};
         seqs[s] = new int[] {s, 10, 0};
      }
      out.put("truck.aej", aej(new int[][] {{0xFFFFD000}, {0xFFFF7000}, {0xFFA040FF}, {0xFF00C0C0}}, f, parts, seqs));
      out.put("explosion.aej", aej(new int[][] {{0xC0606060}}, new int[][] {{32, 32, 0}}, null,
            new int[][] {{0, 50, 0}}));
      f = new int[8][];
      for (int i = 0; i < 8; i++) f[i] = new int[] {i < 4 ? 40 : 80, 40, i};
      out.put("countdown.aej", aej(new int[][] {{0xFFFF3030, 0xFFFF9020, 0xFFFFE020, 0xFF30E030, 0xFF30FF30,
            0xFF20A020, 0xFF30FF30, 0xFF20A020}}, f, null, new int[][] {{0, 10, 0}}));
      out.put("crash.aej", aej(new int[][] {{0xFFFFE020, 0xFFFF9020, 0xC0808080, 0xFFFFFFFF}},
            new int[][] {{10, 10, 0}, {20, 20, 1}, {24, 24, 2}, {16, 16, 3}}, null,
            new int[][] {{0, 30, 0}, {1, 30, 0}, {2, 30, 0}, {3, 30, 0}}));
      String[] cars = {"hummer.aej", "sport.aej", "trabant.aej"};
      int[][] sizes = {{22, 32}, {20, 30}, {18, 28}};
      for (int c = 0; c < 3; c++) {
         // 5 headings of 45 degrees (frame = sequence = heading), 5 colour rows (setFrame 0..4)
         f = new int[5][];
         for (int d = 0; d < 5; d++) f[d] = turned(sizes[c][0], sizes[c][1], d * 45);
         out.put(cars[c], aej(new int[][] {{0xFFD02020}, {0xFF2040D0}, {0xFFE0E0E0}, {0xFF303030}, {0xFF9030B0}},
               f, null, new int[][] {{0, 10, 0}, {1, 10, 0}, {2, 10, 0}, {3, 10, 0}, {4, 10, 0}}));
      }
      out.put("game_over.aej", aej(new int[][] {{0xFFE02020, 0xFF801010}}, new int[][] {{160, 40, 0}, {160, 40, 1}},
            null, new int[][] {{0, 60, 0}, {0, 50, 0, 1, 50, 0}}));
      // trash: 0 pile, 1..4 extra bags above it (sequences 1..4), 5 spare, 6 results icon
      int green = 0xFF30A030, bag = 0xFF1E5A1E;
      out.put("trash_can.ajo", ajo(new int[][] {{16, 16, green}, {8, 8, bag}, {8, 8, bag}, {8, 8, bag}, {8, 8, bag},
            {8, 8, bag}, {24, 24, green}}, new int[][] {{0, -8, -8}, {1, -12, -16}, {2, -6, -16}, {3, 0, -16},
            {4, 6, -16}}, new int[][] {{0, 50, 0}, {1, 50, 0}, {2, 50, 0}, {3, 50, 0}, {4, 50, 0}}));
      // HUD: 0 panel, 1 trash, 2 clock, 3..5 fuel segments, 6 score, 7/8 own and rival trash,
      // 9 minimap, 10 empty fuel segment
      out.put("hud.ajo", ajo(new int[][] {{100, 24, 0xA0000000}, {24, 28, green}, {24, 30, 0xFF4080FF},
            {4, 8, 0xFF20E020}, {4, 8, 0xFFF0E000}, {4, 8, 0xFFF02020}, {14, 14, 0xFFFFD000}, {30, 30, green},
            {30, 30, 0xFFD03030}, {60, 60, 0x80103010}, {4, 8, 0xFF505050}}, new int[0][], new int[0][]));
   }

   // the bounding box of a w x h rectangle turned by deg degrees: {width, height, colour 0}
   static int[] turned(int w, int h, int deg) {
      // StrictMath gives the same sizes on every JVM. For example, 24 x 40 at 30 degrees gives 41
      // x 47.
      double c = Math.abs(StrictMath.cos(Math.toRadians(deg))), s = Math.abs(StrictMath.sin(Math.toRadians(deg)));
      return new int[] {(int) Math.round(w * c + h * s), (int) Math.round(w * s + h * c), 0};
   }

   // Sprite(byte[], int, boolean): frames {w, h, palette index} filled flat; parts of
   // {frame, dx, dy} (null: part i is frame i centred); sequences of {part, duration, 0}
   static byte[] aej(int[][] rows, int[][] frames, int[][] parts, int[][] seqs) throws IOException {
      if (parts == null) {
         parts = new int[frames.length][];
         for (int i = 0; i < frames.length; i++) parts[i] = new int[] {i, -frames[i][0] / 2, -frames[i][1] / 2};
      }
      // bits is the palette index width, at least 1. The byte's other bits hold the run length: 8
      // colours give 3 bits and runs up to 32.
      int bits = 1;
      while (1 << bits < rows[0].length) bits++;
      int run = 1 << 8 - bits;
      ByteArrayOutputStream cells = new ByteArrayOutputStream();
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(b);
      frameSizes(d, frames);
      d.writeByte(rows.length);
      d.writeByte(rows[0].length);
      d.writeByte(8 - bits);
      for (int[] row : rows) {
         // Each channel keeps its top nibble, turning ARGB 8888 into 4444.
         for (int c : row) d.writeShort((c >>> 28) << 12 | (c >> 20 & 15) << 8 | (c >> 12 & 15) << 4 | c >> 4 & 15);
      }
      int[] starts = new int[frames.length];
      for (int i = 0; i < frames.length; i++) {
         starts[i] = cells.size();
         // A byte is (run - 1) << bits | palette index. For example, 64 x 80 with runs of 32 takes
         // 160 bytes.
         for (int n = frames[i][0] * frames[i][1]; n > 0; n -= run) cells.write((Math.min(n, run) - 1) << bits | frames[i][2]);
      }
      d.writeInt(cells.size());
      for (int s : starts) d.writeInt(s);
      cells.writeTo(d);
      groups(d, parts);
      groups(d, seqs);
      return b.toByteArray();
   }

   // the header both sprite formats start with: a zero byte, the frame count and each frame's size
   static void frameSizes(DataOutputStream d, int[][] frames) throws IOException {
      d.writeByte(0);
      d.writeShort(frames.length);
      for (int[] f : frames) {
         d.writeByte(f[0]);
         d.writeByte(f[1]);
      }
   }

   // Sprite(byte[], int): frames {w, h, ARGB} as PNG pieces sharing one header; parts and sequences as in aej
   static byte[] ajo(int[][] frames, int[][] parts, int[][] seqs) throws IOException {
      byte[][] pngs = new byte[frames.length][];
      int max = 0;
      for (int i = 0; i < frames.length; i++) {
         pngs[i] = flat(frames[i][0], frames[i][1], frames[i][2]);
         // 45 is 33 (8 signature bytes and the 25-byte IHDR chunk) plus the 12-byte IEND. What
         // remains is the whole IDAT chunk.
         max = Math.max(max, pngs[i].length - 45);
      }
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(b);
      frameSizes(d, frames);
      d.writeInt(33); // signature and IHDR
      d.write(pngs[0], 0, 33);
      d.writeInt(0);
      d.writeInt(12); // IEND
      d.write(pngs[0], pngs[0].length - 12, 12);
      d.writeInt(max);
      for (byte[] p : pngs) {
         d.writeInt(p.length - 45); // the IDAT chunk
         d.write(p, 33, p.length - 45);
      }
      d.writeByte(0);
      groups(d, parts);
      groups(d, seqs);
      return b.toByteArray();
   }

   // short count, the running end of each group in 3-byte records, then the records
   static void groups(DataOutputStream d, int[][] groups) throws IOException {
      d.writeShort(groups.length);
      int end = 0;
      // Group ends are cumulative counts of 3-value records: groups of 3 and 6 values give 1 and
      // 3.
      for (int[] g : groups) d.writeShort(end += g.length / 3);
      // Each value is written as a single byte, so it must fit in -128 to 255.
      for (int[] g : groups) for (int v : g) d.writeByte(v);
   }

   // byte styles; byte height; short count; count x {char; short x; byte width}; PNG with style s in row s
   static byte[] font(int size, int pad, String chars, int... colours) throws IOException {
      Font font = new Font(Font.SANS_SERIF, Font.BOLD, size);
      FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
      int h = fm.getAscent() + fm.getDescent() + 1; // a row on top for the accents of capitals
      int[] xs = new int[chars.length() + 1];
      // xs holds each glyph's left edge, and each cell is the glyph width plus pad.
      for (int i = 0; i < chars.length(); i++) xs[i + 1] = xs[i] + fm.charWidth(chars.charAt(i)) + pad;
      BufferedImage img = new BufferedImage(xs[chars.length()], h * colours.length, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = img.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      g.setFont(font);
      for (int s = 0; s < colours.length; s++) {
         g.setColor(new Color(colours[s], true));
         // pad / 2 centres the glyph in its cell, and style s is drawn in row s.
         for (int i = 0; i < chars.length(); i++) g.drawString(chars.substring(i, i + 1), xs[i] + pad / 2, s * h + fm.getAscent() + 1);
      }
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(b);
      d.writeByte(colours.length);
      d.writeByte(h);
      d.writeShort(chars.length());
      for (int i = 0; i < chars.length(); i++) {
         d.writeChar(chars.charAt(i));
         d.writeShort(xs[i]);
         d.writeByte(xs[i + 1] - xs[i]);
      }
      d.write(png(img.getWidth(), img.getHeight(), img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth())));
      return b.toByteArray();
   }

   // a Standard MIDI File, format 0: the notes as eighths on a piano
   static byte[] midi(int... notes) throws IOException {
      ByteArrayOutputStream t = new ByteArrayOutputStream();
      t.write(new byte[] {0, (byte) 0xC0, 0});
      // A note on at velocity 100, then the note off 48 ticks later: an eighth at 96 ticks per
      // quarter.
      for (int n : notes) t.write(new byte[] {0, (byte) 0x90, (byte) n, 100, 48, (byte) 0x80, (byte) n, 0});
      t.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(b);
      d.writeBytes("MThd");
      d.writeInt(6);
      // Format 0, one track, 96 ticks per quarter note.
      d.writeShort(0);
      d.writeShort(1);
      d.writeShort(96);
      d.writeBytes("MTrk");
      d.writeInt(t.size());
      t.writeTo(d);
      return b.toByteArray();
   }

   static byte[] flat(int w, int h, int argb) throws IOException {
      int[] px = new int[w * h];
      java.util.Arrays.fill(px, argb);
      return png(w, h, px);
   }

   // an 8-bit RGBA PNG: signature, IHDR, one IDAT, IEND
   static byte[] png(int w, int h, int[] px) throws IOException {
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      for (int y = 0; y < h; y++) {
         // Each row starts with filter type 0 (none).
         raw.write(0);
         for (int x = 0; x < w; x++) {
            int c = px[y * w + x];
            // PNG wants R, G, B, A, while the int is ARGB.
            raw.write(new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c, (byte) (c >>> 24)});
         }
      }
      ByteArrayOutputStream z = new ByteArrayOutputStream();
      DeflaterOutputStream zo = new DeflaterOutputStream(z, new Deflater(9));
      raw.writeTo(zo);
      zo.close();
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(b);
      d.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
      ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
      DataOutputStream i = new DataOutputStream(ihdr);
      i.writeInt(w);
      i.writeInt(h);
      // Bit depth 8, colour type 6 (RGBA), then compression, filter and interlace all 0.
      i.write(new byte[] {8, 6, 0, 0, 0});
      chunk(d, "IHDR", ihdr.toByteArray());
      chunk(d, "IDAT", z.toByteArray());
      chunk(d, "IEND", new byte[0]);
      return b.toByteArray();
   }

   static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
      CRC32 crc = new CRC32();
      // The CRC covers the type and the data, but not the length.
      crc.update(type.getBytes("US-ASCII"));
      crc.update(data);
      d.writeInt(data.length);
      d.writeBytes(type);
      d.write(data);
      d.writeInt((int) crc.getValue());
   }

   // resource.N: the table (writeUTF name, writeChar offset, writeChar size ... "*EOF*"), then the
   // data in table order; each file stays under 64 KiB, the numbering has no gaps
   static void write(File dir) throws IOException {
      dir.mkdirs();
      List<String> names = new ArrayList<>(out.keySet());
      if (names.size() > 200) throw new IOException("more than 200 entries");
      int n = 0;
      for (int i = 0; i < names.size(); ) {
         // table starts at 7, the size of writeUTF("*EOF*"). Each entry adds 2 + name + 2 + 2.
         int j = i, table = 7, data = 0;
         while (j < names.size()) {
            int entry = 6 + names.get(j).getBytes("UTF-8").length;
            // Offsets and sizes are written with writeChar, so the whole file must stay below
            // 65536.
            if (table + entry + data + out.get(names.get(j)).length >= 65536) break;
            table += entry;
            data += out.get(names.get(j++)).length;
         }
         if (j == i) throw new IOException(names.get(i) + " does not fit in 64 KiB");
         ByteArrayOutputStream b = new ByteArrayOutputStream();
         DataOutputStream d = new DataOutputStream(b);
         // Offsets count from the start of the file, with the data right after the table.
         for (int k = i, offset = table; k < j; offset += out.get(names.get(k++)).length) {
            d.writeUTF(names.get(k));
            d.writeChar(offset);
            d.writeChar(out.get(names.get(k)).length);
         }
         d.writeUTF("*EOF*");
         for (int k = i; k < j; k++) d.write(out.get(names.get(k)));
         Files.write(new File(dir, "resource." + ++n).toPath(), b.toByteArray());
         System.out.println("resource." + n + ": " + b.size() + " bytes, " + names.subList(i, j));
         i = j;
      }
      // a stale later file would be read on after the new ones
      for (int k = n + 1; new File(dir, "resource." + k).delete(); k++) {
      }
   }
}

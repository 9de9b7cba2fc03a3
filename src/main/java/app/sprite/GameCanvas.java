package app.sprite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.trashracer.Mid;

public final class GameCanvas extends Canvas {

   public Image smallBuffer = Image.createImage(16, 16);
   public Screen screen = null;
   public static final String[] carFiles
         = new String[]
      {
         "hummer.aej", "sport.aej", "trabant.aej"
      };
   public static byte gameState = 0;
   public static byte mode = 0;
   public static boolean active = false;
   public static byte phase = 0;
   /**
    * Static initialisers run in order, so this copies phase's value of 0.
    */
   public static byte lastPhase = phase;
   private int[] barSizes = new int[2];
   private int[] barOffsets = new int[2];
   public static int accentColor = 0xFF00FF00;
   public static int[][] frameBuffers = new int[2][];
   public static int[] pixelBuffer;
   public static Image background;
   public static int centerX;
   public static int centerY;
   public static int cursorY;
   public static long elapsed;
   public static int phase2 = 0;
   public static int backColor = 0xFF000000;
   public static int textColor = 0xFF95ED03;
   public static int centerOffsetX = 65;
   public static int centerOffsetY = 34;
   public static int bufferSize = 126;
   public static String[] texts;
   public static Image coverImage;
	private static final String[] smokeFiles = new String[]
	{
		"s1.png", "s2.png", "s3.png"
	};
   private static final String[] effectFiles = new String[]
	{
		"e1.png", "e2.png", "e3.png"
	};
   private static Image[] backgroundImages = null;

   private int menuIndex;
   private boolean introDone;
   private Image scrollImage;
   private boolean quitRequested;
   private long nextCheck;
   private int levelIndex;

   /**
    * The string has twelve '^'-separated groups, one per key in the order 0-9, *, #. Each group
    * holds the characters for that key.
    */
   public static MultiTapInput keyMap = new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");

   public static BitmapFont menu;
   public static BitmapFont fontBold;
   public static BitmapFont menuFont;
   public static BitmapFont titleFont;
   public static Image menuBackground;
   public static Image animBackground;
   public static Image borderImage;
   public static Image backgroundImage = null;
   public static Graphics canvasGraphics = null;
   public int scrollX = 0;
   public int scrollY = 0;
   public static boolean refreshNeeded = false;
   public static Image roadImage = null;
   public static Image carImage = null;
   public static Sprite trackSprite = null;
   public static Sprite explosionSprite = null;
   public static Sprite countdownSprite = null;
   public static Sprite crashSprite = null;
   public static Sprite hudSprite = null;
   public static Sprite itemSprites = null;
   public static Sprite[] carModels = null;
   public static Sprite avatarSprite = null;
   public static int animFrame;
   public static String currentLevelName = null;
   public static byte messageType = 0;
   public static byte messageArg;
   public static byte hornSound;
   public static int bonusCount2;
   public static Sprite enemySprite = null;
   public static Sprite endSprite = null;
   public static byte menuMusic;
   public static byte failSound;
   public static byte missMusic;
   public static byte nextState;
   public static Sprite animations = null;
   public long elapsedTime = 0;
   public static int[] cameraPos = new int[2];
   public static int[] cameraTarget = new int[2];
   public static int[] cameraLast = new int[2];
   public static short[] mapCells = null;
   public static short[][] roadLayer = null;
   public static short[][] groundLayerA = null;
   public static byte[] tileAttrs = null;
   public static byte[][] cellData = null;
   public static short[][] bonusTiles = null;
   public static short[][] bonusIndex = null;
   public static short[] bonusRoad = null;
   // loading progress: steps done and steps total
   public static int cursorX = 0;
   public static int cursorY2 = 0;
   public static boolean loading = false;
   public static byte blockKind = 0;

   public static short[][] shapeTables = new short[][]
   {
      {
         11, 12, 13, 14, 15, 16
      }
      ,
      {
         19, 18
      }
      ,
      {
         21, 22, 23
      }
      ,
      Mid.shapeRow
      ,
      {
         24, 25
      }
      ,
      {
         24, 25
      }
      ,
      {
         30, 31, 32, 33
      }
      ,
      {
         28, 29, 26
      }
      ,
      {
         46, 47, 48, 49
      }
   };
   public short[] itemTextIds;
   public byte[] buffer = new byte[100];
   public int selectedIndex = -1;
   public int[] cursorPos = new int[4];
   public static long frameTime;

   /**
    * levelMode, bestScores, goalScores and carDelays each have 15 entries, one per level index
    * 0..14, which matches the 15 * 3 slots of mapInfo.
    */
   public static final int[] levelMode = new int[]
   {
      0, 0, 1, 0, 2, 0, 1, 0, 0, 2, 1, 0, 1, 0, 2
   };
   public static final int[] bestScores = new int[]
   {
      180, 150, 120, 200, 0, 210, 150, 240, 240, 0, 180, 180, 180, 240, 0
   };
   public static final int[] goalScores = new int[]
   {
      5, 5, 100, 10, 0, 12, 100, 14, 16, 0, 100, 10, 100, 20, 0
   };

   /**
    * Each zone takes three ints: x, y and a 3-bit value.
    */
   public static int[] mapInfo = new int[15 * 3];
   public static int level = -1;
   public int score = -1;
   public int rowCount = 0;
   public int distance2 = 0;
   public int cellHeight = 0;
   public int contentWidth = 0;
   public static int score2 = 0;
   public static int score3 = -1;
   public static int level2 = -1;
   public static int[] checkpoints = null;
   public static int checkpoint = -1;
   public static int activeCount = 0;
   public static int[] blockPositions = null;
   public static int bestLap = 0;
   public static int[] fuelLevels = null;
   public static int ammoCount = 0;
   public static int[] enemies = null;
   public static int[] playerPos = null;
   public static int bonus = 0;
   public static int moveCost = 0;
   public static int checkpointIndex = 0;
   public static int carAngle = 0;
   public static int carAngleCopy = 0;
   public static int speed = 0;
   public static int roadOffset = 0;
   public static final int[] laneYs = new int[]
   {
      268, 288, 307
   };
   public static final int[] carDelays = new int[]
   {
      0, 0, 5, 0, 0, 0, 3, 0, 0, 0, 3, 0, 2, 0, 0
   };
   public static final int[] startLanes = new int[]
   {
      0, 0, 0, 0, 0,
      7, 0, 0, 0, 0, 0, 0, 5,
      5, 0, 0, 0, 0, 0,
      0, 3, 0, 0, 0, 5,
      1, 0, 0, 0, 0
   };
   public static int distance = 0;
   public static int laneIndex = 0;
   public static int[] cameraOffsets = null;
   public static final int[] laneCounts = new int[]
   {
      6, 6, 16
   };
   public static final int[] levelScores = new int[]
   {
      3000, 4500, 7500
   };
   public static int bonusCount;
   public static int bonusLeft;
   public static int bonusMax;
   public static int bonusPoints;
   public static int roadSegment;
   public static int bonusTimer;
   public static int animSpeed;
   public boolean menuLoaded = false;
   public boolean gameAssetsLoaded = false;
   public boolean drawFinished = false;

   private int padding = 8;
   private int smallPadding = 2;
   /**
    * This relies on padding and smallPadding being initialised above it: 8 - (2 << 1) = 4.
    */
   private int barWidth = padding - (smallPadding << 1);
   private int arrowSize = 12;
   private int gridX;
   private int gridY;
   private int gridWidth;
   private int gridHeight;
   private int gridDepth;
   private int[] gridCells;
   private int contentHeight;
   private int cursorCol;
   private short[] gridCodes;
   private int moveCount;
   private int laneIndex2 = -1;
   private long lastKeyTime;
   private boolean keyDown;
   private boolean circular;
   private int focusIndex2;
   private int firstVisible;
   private int lastVisible;
   private int lastSlot = -1;

   public static long frameTime2 = 0;
   public static long now = 0;
   public static long lastFrameTime = 0;
   public int bounceCount = 0;
   public int focusIndex = -1;
   public boolean[] commandKeys = new boolean[] {false, false, false, false};
   public char[][] keySequences = new char[][]
   {
      {'1', '3', '1', '3', '1'},
      {'2', '2', '2', '2', '2'},
      {'7', '7', '9', '9'},
      {'3', '1', '7', '9'}
   };
   public static boolean cheatActive = false;
   public static boolean cheatUsed = false;
   public static long animTimer = 0;
   public static long lastTime = 0;
   public static long startTime;
   public static int gearIndex;
   public static int shiftAmount = 10;
   // sin(angle) * 1024 for angles of 0..90 degrees
   public static final long[] sinTable = new long[]
   {
      0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195,
      212, 230, 247, 265, 282, 299, 316, 333, 350, 366, 383, 400, 416,
      432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587, 601, 616,
      630, 644, 658, 671, 685, 698, 711, 724, 736, 748, 760, 772,
      784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895,
      904, 912, 920, 928, 935, 942, 949, 955, 962, 968, 973, 979,
      984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014, 1016, 1018, 1020,
      1021, 1022, 1023, 1023, 1024
   };
   public static String[] highscoreLines;
   public static Animation[] animationList;
   public static int currentPlace;

   static {
      int[] palette = {0xFF000000, 0xFF525152, 0xFF444844, 0xFF444844, 0xFFDFBD9B, 0xFFCC5555, 0xFFCC5555, 0xFF0094FF};
   }

   /**
    * These fields are static and outlive an instance, so each new canvas resets them. level
    * becomes 0 here, although its declaration starts it at -1.
    */
   public GameCanvas() {
      super();
      setFullScreen(true);
      phase2 = 0;
      phase = 0;
      lastPhase = 0;
      gameState = 0;
      mode = 0;
      level = 0;
      score = 0;
   }

   private void setFullScreen(boolean fullScreen) {
      super.setFullScreenMode(fullScreen);
   }

   /**
    * This does nothing unless a loader has set loading. serviceRepaints waits for the paint to
    * finish, so each step is drawn before the loader goes on. cursorX is advanced after each
    * paint, which is why the loaders' explicit assignments set an absolute step.
    */
   private void repaintLoading() {
      if (loading) {
         repaint();
         serviceRepaints();
         cursorX++;
      }
   }

   private void loadSplashImage() {
      loading = true;
      cursorY2 = 2;
      cursorX = 0;
      repaintLoading();

      if (Mid.soundOn)
         background = ResourceLoader.getInstance().getImage("zed.png");
      else
      {
         // loadCoverImage must have run first. Otherwise background is null and getWidth throws.
         background = coverImage;
         bufferSize = background.getWidth();
       }
      cursorY = background.getHeight();
      // The image is centred on a 240 x 320 area. With bufferSize 126, centerX = 120 - 63 = 57.
      // With sound on, bufferSize is not taken from the loaded image, so it keeps whatever value
      // it held before.
      centerX = 120 - (bufferSize >> 1);
      centerY = 160 - (cursorY >> 1);
      repaintLoading();
      loading = false;
   }

   private static void unloadSplashImage() {
      coverImage = null;
      background = null;
      System.gc();
   }

   private void loadFontsAndSprites() {
      loading = true;
      cursorY2 = 5;
      cursorX = 0;
      repaintLoading();
      String[] fontFiles = new String[]
      {
         "bigFont.pifont", "smallFont.pifont",
      };
      ResourceLoader.getInstance().preload(fontFiles);
      repaintLoading();
      // Each resource is fetched before it is released, and it is released right after it has been
      // turned into its object.
      menuFont = BitmapFont.create(ResourceLoader.getInstance().getBytes("bigFont.pifont"));
      menuFont.spacing = -2;
      ResourceLoader.getInstance().release("bigFont.pifont");
      cursorX = 1;
      repaintLoading();
      borderImage = createFilledImage(0x77000000, 240, 39);
      cursorX = 2;
      repaintLoading();
      titleFont = BitmapFont.create(ResourceLoader.getInstance().getBytes("smallFont.pifont"));
      ResourceLoader.getInstance().release("smallFont.pifont");
      cursorX = 3;
      repaintLoading();
      avatarSprite = new Sprite(ResourceLoader.getInstance().getBytes("avatars.aej"), -1, false);
      cursorX = 4;
      repaintLoading();
      itemSprites = new Sprite(ResourceLoader.getInstance().getBytes("power_up_nok.aej"), 1000, false);
      // Setting cursorX to the total makes the last paint show every step done.
      cursorX = cursorY2;
      repaintLoading();

      loading = false;
   }
   public static void unloadFontsAndSprites() {
      menuFont = null;
      titleFont = null;
      borderImage = null;
      itemSprites = null;
      avatarSprite = null;
      System.gc();
   }

   private void loadCoverImage(){
      loading=true;
      cursorY2=1;
      cursorX=0;
      repaintLoading();
      coverImage=ResourceLoader.getInstance().getImage("cover.png");
      cursorX=cursorY2;
      repaintLoading();
      loading=false;
   }
   private static void unloadCoverImage() {
      coverImage = null;
      System.gc();
   }

   private void startLevel(int index) {
      // Keys queued before the level are dropped so they do not act on the new screen.
      keyMap.clearQueue();
      levelIndex = index;
      loadMenuFrames(levelIndex);
      setMode((byte)6);
      nextCheck = frameTime2 + 9000;
      introDone = false;
   }

   private void loadMenuFrames(int type) {
      loading = true;
      cursorY2 = 1;
      cursorX = 0;
      menuIndex = 0;
      repaintLoading();
      switch (type) {
      case 0:
         backgroundImages = new Image[smokeFiles.length];
         
         for (int i = 0; i < backgroundImages.length; i++)
            backgroundImages[i] = ResourceLoader.getInstance().getImage(smokeFiles[i]);
         // The strip takes the width of the second smoke frame, so smokeFiles needs at least two
         // entries. Types other than 0 and 1 leave backgroundImages as it was.
         scrollImage = createFilledImage(0x1155FFFF, backgroundImages[1].getWidth(), 20);
         break;
      case 1:
         backgroundImages = new Image[effectFiles.length];
         
         for (int i = 0; i < backgroundImages.length; i++)
            backgroundImages[i] = ResourceLoader.getInstance().getImage(effectFiles[i]);
         break;
      }
      cursorX = cursorY2;
      repaintLoading();
      loading = false;
   }
   private void unloadMenuFrames() {
      if (backgroundImages != null) {
         for (int i = 0; i < backgroundImages.length; i++)
         {
            backgroundImages[i] = null;
         }
      }
      backgroundImages = null;
      scrollImage = null;
      System.gc();
   }

   private void loadMenuAssets() {
      // menuLoaded makes repeated calls reuse the loaded images. unloadMenuAssets clears the flag,
      // so the next call loads again.
      if (menuLoaded) return;
      loading = true;
      cursorY2 = 7;
      cursorX = 0;
      repaintLoading();
      String[] backgrounds = new String[]
      {
         "m_bg.png", "anim_bg.png", "menu.mid"
      };
      ResourceLoader.getInstance().preload(backgrounds);
      repaintLoading();
      menuBackground = ResourceLoader.getInstance().getImage("m_bg.png");
      ResourceLoader.getInstance().release("m_bg.png");
      repaintLoading();
      animBackground = ResourceLoader.getInstance().getImage("anim_bg.png");
      ResourceLoader.getInstance().release("anim_bg.png");
      repaintLoading();
      menuMusic = AudioManager.getInstance().loadSound("menu.mid");
      ResourceLoader.getInstance().release("menu.mid");
      repaintLoading();
      cursorX = cursorY2;
      repaintLoading();
      menuLoaded = true;
      loading = false;
   }

   public final void unloadMenuAssets() {
      menuBackground = null;
      animBackground = null;
      MemoryManager.collect();
      menuLoaded = false;
   }

   private void loadGameAssets() {
      // The same guard applies to game assets, and unloadGameAssets resets it.
      if (gameAssetsLoaded) return;
      loading = true;
      cursorY2 = 16;
      cursorX = 0;
      repaintLoading();
      failSound = AudioManager.getInstance().loadSound("lose.mid");
      ResourceLoader.getInstance().release("lose.mid");
      repaintLoading();
      missMusic=AudioManager.getInstance().loadSound("missCom.mid");
      ResourceLoader.getInstance().release("missCom.mid");
      repaintLoading();
      nextState = AudioManager.getInstance().loadSound("pickUp.amr");
      ResourceLoader.getInstance().release("pickUp.amr");
      repaintLoading();

      loadMaps();

      cursorX = 1;
      repaintLoading();
      // This is a mutable 256 x 336 image. canvasGraphics draws into it, and unloadGameAssets
      // drops both together.
      backgroundImage = Image.createImage(256,336);
      canvasGraphics = backgroundImage.getGraphics();
      cursorX = 2;
      repaintLoading();
      roadImage = ResourceLoader.getInstance().getImage("tiles.png");
      cursorX = 3;
      repaintLoading();
      carImage = ResourceLoader.getInstance().getImage("decor_tiles.png");
      cursorX = 4;
      repaintLoading();
      trackSprite = new Sprite(ResourceLoader.getInstance().getBytes("truck.aej"), 20000, false);
      cursorX = 5;
      repaintLoading();
      explosionSprite = new Sprite(ResourceLoader.getInstance().getBytes("explosion.aej"), -1, false);
      cursorX = 6;
      repaintLoading();
      enemySprite = new Sprite(ResourceLoader.getInstance().getBytes("trash_can.ajo"), 0);
      cursorX = 7;
      repaintLoading();
      countdownSprite = new Sprite(ResourceLoader.getInstance().getBytes("countdown.aej"), -1, false);
      cursorX = 8;
      repaintLoading();
      crashSprite = new Sprite(ResourceLoader.getInstance().getBytes("crash.aej"), -1, false);
      cursorX = 9;
      repaintLoading();
      hudSprite = new Sprite(ResourceLoader.getInstance().getBytes("hud.ajo"), 0);
      cursorX = 10;
      repaintLoading();
      menu = BitmapFont.createNumbers(ResourceLoader.getInstance().getBytes("numbers_white.ajofont"));
      menu.spacing = -1;
      cursorX=11;
      repaintLoading();
      fontBold = BitmapFont.createNumbers(ResourceLoader.getInstance().getBytes("numbers_red.ajofont"));
      fontBold.spacing = -1;
      cursorX = 12;
      repaintLoading();
      carModels = new Sprite[carFiles.length];
      for(int i = 0; i < carModels.length; i++ ) {
         carModels[i] = new Sprite(ResourceLoader.getInstance().getBytes(carFiles[i]),8000,false);
         cursorX++;
         repaintLoading();
      }
      gameAssetsLoaded = true;
      loading = false;
   }
   private static void loadMaps() {
      
      byte[] tmpBuffer = new byte[7];
      // Room for five blocks of three ints each (x, y, segment). A sixth type-1 record writes past
      // the end, and the exception ends loadMaps at the catch below, so the tables after it are
      // not read.
      blockPositions = new int[15];
      activeCount = 0;
      try {
         ByteArrayInputStream in;
         DataInputStream dis;
         
         in = new ByteArrayInputStream(ResourceLoader.getInstance().getBytes("tilecodes.bin"));
         tileAttrs = new byte[208];
         // This is a single read of up to 208 bytes. A shorter resource leaves the remaining
         // entries zero.
         in.read(tileAttrs);
         in.close();
         MemoryManager.collect();

         in = new ByteArrayInputStream(ResourceLoader.getInstance().getBytes("map_0.mdf"));
         dis = new DataInputStream(in);
         // Row counts come from the file, but row widths are fixed: 16 shorts for ground and bonus
         // rows, 64 for road and bonus-index rows. The file has to match these widths.
         groundLayerA = new short[dis.readShort()][];
         for (int i = 0; i < groundLayerA.length; i++) {
            groundLayerA[i] = new short[16];
         }
         for (int i = 0; i < groundLayerA.length; i++) {
            for (int j = 0; j < groundLayerA[i].length; j++) {
               groundLayerA[i][j] = dis.readShort();
            }
         }
         
         bonusTiles = new short[dis.readShort()][];
         for (int i = 0; i < bonusTiles.length; i++) {
            bonusTiles[i] = new short[16];
         }
         for (int i = 0; i < bonusTiles.length; i++) {
            for (int j = 0; j < bonusTiles[i].length; j++) {
               bonusTiles[i][j] = dis.readShort();
            }
         }
         dis.close();
         in.close();
         MemoryManager.collect();

         in = new ByteArrayInputStream(ResourceLoader.getInstance().getBytes("map_1.mdf"));
         dis = new DataInputStream(in);
         roadLayer = new short[dis.readShort()][];
         for (int i = 0; i < roadLayer.length; i++) {
            roadLayer[i] = new short[64];
         }
         cellData = new byte[roadLayer.length][];
         for (int i = 0; i < roadLayer.length; i++) {
            for (int j = 0; j < roadLayer[i].length; j++) {
               roadLayer[i][j] = dis.readShort();
            }
            // each cell record is 7 bytes; type 1 marks a block whose position is snapped to 64
            byte numCells=dis.readByte();
            // The count is read as a signed byte. Zero gives an empty array, and the read is
            // skipped.
            cellData[i] = new byte[numCells * 7];
            if (numCells > 0) {
               dis.read(cellData[i]);
            }
            for (int j = 0; j < numCells; j++) {
               if ((cellData[i][j * 7 + 4] & 0x0F) == 1) {
                  // Bytes 0-1 and 2-3 of a record hold big-endian 16-bit x and y. (b + 256) % 256
                  // turns the signed low byte into 0..255, while the high byte keeps its sign. For
                  // example, bytes 0x01, 0xF0 give 256 + 240 = 496, which /64*64 snaps down to
                  // 448.
                  blockPositions[activeCount * 3] = ((cellData[i][j * 7] * 256 + (cellData[i][j * 7 + 1] + 256) % 256) / 64) * 64;
                  blockPositions[activeCount * 3 + 1] = ((cellData[i][j * 7 + 2] * 256 + (cellData[i][j * 7 + 3] + 256) % 256) / 64) * 64;
                  blockPositions[activeCount * 3 + 2] = i;
                  activeCount++;
               }
            }
         }
         bonusIndex = new short[dis.readShort()][];
         for (int i = 0; i < bonusIndex.length; i++) {
            bonusIndex[i] = new short[64];
         }
         for (int i = 0; i < bonusIndex.length; i++) {
            for (int j = 0; j < bonusIndex[i].length; j++) {
               bonusIndex[i][j] = dis.readShort();
            }
         }
         dis.close();
         in.close();
         MemoryManager.collect();

         in = new ByteArrayInputStream(ResourceLoader.getInstance().getBytes("map_2.mdf"));
         dis = new DataInputStream(in);
         // Two bytes before each 6 x 11 table are skipped unread. mapCells and bonusRoad each hold
         // one short per grid cell, row by row with 6 cells per row.
         dis.skip(2);
         mapCells = new short[6 * 11];
         for (int i = 0; i < mapCells.length; i++) {
            mapCells[i] = dis.readShort();
         }
         byte numZones = dis.readByte();
         for (int i = 0; i < numZones; i++) {
            dis.read(tmpBuffer);
            int index = (tmpBuffer[4] >> 4) & 0x0F;
            // Each 7-byte zone record fills three ints at slot index * 3, where index is the high
            // nibble of byte 4. The three values are x and y as signed big-endian 16-bit numbers,
            // then the top three bits of byte 5.
            mapInfo[index * 3] = tmpBuffer[0] * 256 + (tmpBuffer[1] + 256) % 256;
            mapInfo[index * 3 + 1] = tmpBuffer[2] * 256 + (tmpBuffer[3] + 256) % 256;
            mapInfo[index * 3 + 2] = (tmpBuffer[5] >> 5) & 0x07;
         }

         // move block positions from their segment into world coordinates (6 segments of 512 per row)
         for (int i = 0; i < mapCells.length; i++) {
            for (int j = 0; j < activeCount; j++) {
               // Blocks are matched through the segment number kept in their third slot, so this
               // loop has to run after mapCells has been read.
               if (mapCells[i] == blockPositions[j * 3 + 2]) {
                  // Segment index i sits at column i % 6 and row i / 6, so i = 8 adds 1024 to x
                  // and 512 to y. A segment number that occurs more than once in mapCells shifts
                  // its blocks once per occurrence.
                  blockPositions[j * 3] += (i % 6) * 512;
                  blockPositions[j * 3 + 1] += (i / 6) * 512;
               }
            }
         }
         
         dis.skip(2);
         bonusRoad = new short[6 * 11];
         for (int i = 0; i < bonusRoad.length; i++) {
            bonusRoad[i] = dis.readShort();
         }
         dis.close();
         in.close();
         MemoryManager.collect();
		}
		catch(Exception e)
		{
			// Any read failure stops loading here. Tables assigned before it keep their new data,
			// and the rest keep their previous values, which are null after unloadMaps.
			e.printStackTrace();
		}
   }

   /**
    * Every game asset reference is dropped and gameAssetsLoaded is cleared, so loadGameAssets runs
    * in full next time. endSprite is left to unloadGameOverSprite.
    */
   public final void unloadGameAssets() {
      unloadMaps();
      canvasGraphics = null;
      backgroundImage = null;
      roadImage = null;
      carImage = null;
      trackSprite = null;
      explosionSprite = null;
      enemySprite = null;
      countdownSprite = null;
      crashSprite = null;
      hudSprite = null;
      menu = null;
      fontBold = null;
      if (carModels != null) {
         for (int i = 0; i < carModels.length; i++) {
            carModels[i] = null;
         }
      }
      carModels = null;
      enemies = null;
      checkpoints = null;
      playerPos = null;
      System.gc();
      gameAssetsLoaded = false;
   }

   private static void unloadMaps() {
      tileAttrs = null;
      groundLayerA = null;
      bonusTiles = null;
      roadLayer = null;
      cellData = null;
      bonusIndex = null;
      mapCells = null;
      bonusRoad = null;
   }

   private static void loadGameOverSprite() {
      endSprite = new Sprite(ResourceLoader.getInstance().getBytes("game_over.aej"), -1, true);
   }
   private static void unloadGameOverSprite() {
      endSprite = null;
      MemoryManager.collect();
   }

   private static void setLanguage(int language) {
      Mid.region = language;
      Mid.saveState();
      // The choice is saved before the texts load. Mid.region has to index Mid.languageCodes, and
      // the file names are "lang" or "highscores", then that code, then ".dat".
      texts = loadTextLines(new StringBuffer().append("lang").append(Mid.languageCodes[Mid.region]).append(".dat").toString());
      highscoreLines = loadTextLines(new StringBuffer().append("highscores").append(Mid.languageCodes[Mid.region]).append(".dat").toString());
   }

   private static String[] loadTextLines(String resourceName) {
      Vector lines = null;
      try {
         byte[] data = ResourceLoader.getInstance().getBytes(resourceName);
         lines = new Vector();
         ByteArrayInputStream input = new ByteArrayInputStream(data);
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         ByteArrayInputStream bais = input;
         int ch;
         // The data is split on '\n' and each line is decoded as UTF-8. Bytes after the last '\n'
         // never form a line, so the file has to end with one.
         while ((ch = bais.read()) != -1) {
            if (ch != '\n')
            {
                  output.write(ch);
            }
            if (ch == '\n')
            {
               lines.addElement(new String(output.toByteArray(),"UTF-8"));
               output.reset();
            }
         }
         
         String[] linesArr = new String[lines.size()];
         for (int n = 0; n < lines.size(); n++) {
            linesArr[n] = (String)lines.elementAt(n);
            // '^' marks a line break inside one text. A trailing '\r' left by CRLF files is
            // removed.
            linesArr[n] = replaceAll(linesArr[n], "^", "\n");
            if (linesArr[n].endsWith("\r"))
               linesArr[n] = linesArr[n].substring(0, linesArr[n].length() - 1);
         }
         return linesArr;
      } catch (Exception e) {

         // Any failure, including a missing resource, gives null rather than an empty array.
         return null;
      }
   }

   private void loadScores(){
      DataInputStream dis= Mid.readRecord("sg");
      try {
         // The "sg" record is two ints, level then score, in the same order saveScores writes
         // them.
         level=dis.readInt();
         score=dis.readInt();
         distance2 = 0;
      } catch (Exception e) {
         // A missing or short record resets both to 0 and writes them back, so the next load finds
         // a valid record.
         level=0;
         score=0;
         distance2 = 0;
         saveScores();
      }
   }
   private void saveScores(){
      try {
         ByteArrayOutputStream bos= new ByteArrayOutputStream();
         DataOutputStream dos=new DataOutputStream(bos);
         dos.writeInt(level);
         dos.writeInt(score);
         Mid.saveRecord("sg", bos);
         dos.close();bos.close();
      } catch (Exception e) {e.printStackTrace();}
   }
   
   public final void showNotify() {
      // When the canvas becomes visible again in state 2, the screen and phase are switched before
      // the repaint. The synchronous repaint then shows the new state at once.
      if (gameState == 2) {
         changeScreen((byte)8, (byte)1);
         setPhase((byte)4, now);
      }
      repaint();
      serviceRepaints();
   }
}

package app.sprite;

import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import z.ResourceManager;

import z.playw.trashracer.Mid;

/**
 * 视图类
 *
 */
public final class GameCanvas extends Canvas {

   public Image tileBuffer = Image.createImage(16, 16);
   public Screen screen = null;
   public static final String[] carFiles
         = new String[]
      {
         "hummer.aej", "sport.aej", "trabant.aej"
      };
   public static byte gameState = 0;
   public static byte mode = 0;
   public static boolean outOfFuel = false;
   public static byte phase = 0;     // 1 while pickups, gates and dumping are allowed
   /**
    * Static initialisers run in order, so this copies phase's value of 0.
    */
   public static byte lastPhase = phase;
   private int[] ringSizes = new int[2];
   private int[] echoRingSizes = new int[2];
   public static int accentColor = 0xFF00FF00;
   public static int[][] flashPixels = new int[2][];
   public static int[] logoPixels;
   public static Image logoImage;
   public static int logoX;
   public static int logoY;
   public static int logoHeight;
   public static long introStartTime;
   public static int introStep = 0;
   public static int backColor = 0xFF000000;
   public static int ringColor = 0xFF95ED03;
   public static int ringOffsetX = 65;
   public static int ringOffsetY = 34;
   public static int logoWidth = 126;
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
   private static Image[] storyImages = null;

   private int storyPage;
   private boolean storyKeyPressed;
   private Image overlayImage;
   private boolean overlayShown;
   private long nextStoryPageTime;
   private int storyIndex;

   /**
    * The string has twelve '^'-separated groups, one per key in the order 0-9, *, #. Each group
    * holds the characters for that key.
    */
   public static MultiTapInput keyMap = new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");

   public static BitmapFont numberFont;
   public static BitmapFont redNumberFont;
   public static BitmapFont menuFont;
   public static BitmapFont titleFont;
   public static Image menuBackground;
   public static Image animBackground;
   public static Image borderImage;
   public static Image mapBuffer = null;
   public static Graphics mapGraphics = null;
   public int bufferRow = 0;
   public static boolean refreshNeeded = false;
   public static Image tileImage = null;
   public static Image decorImage = null;
   public static Sprite truckSprite = null;
   public static Sprite explosionSprite = null;
   public static Sprite countdownSprite = null;
   public static Sprite crashSprite = null;
   public static Sprite hudSprite = null;
   // --- Sprites ---
   public static Sprite itemSprites = null;   // gate sprites
   public static Sprite[] carModels = null;  // opponent car sprites
   public static Sprite avatarSprite = null;   // avatar and message box sprites
   public static int avatarSequence;

   // --- Message box / avatar panel state ---
   public static String messageText = null;   // text shown in the message box
   public static byte messageType = 0;    // index into the Mid message box layouts
   public static byte panelSide;       // side of the panel: 0 = left, 1 = mirrored to the right
   public static byte panelMode;     // panel mode: 0 = hidden, 1 = sliding in, 2 = with message box
   public static int panelStep;     // slide-in step of the avatar panel
   public static Sprite trashCanSprite = null;
   public static Sprite gameOverSprite = null;
   public static byte menuMusic;
   public static byte failSound;
   public static byte winMusic;
   public static byte pickupSound;
   public static Sprite loadingSprite = null;
   public long elapsedTime = 0;
   // --- Level map / collision ---
   //摄像机位置
   public static int[] cameraPos = new int[2];            // camera X, Y (world-space, 16.16 fixed)
   public static int[] cameraTarget = new int[2]; //摄像机目标
   public static int[] cameraLast = new int[2]; //摄像机上次位置
   public static short[] mapCells = null;       // cell data index for each of the 6×11 map cells
   public static short[][] cellBlocks = null;
   public static short[][] blockTiles = null;
   public static byte[] tileAttrs = null;
   public static byte[][] cellData = null;      // 7 bytes per entity in each cell
   public static short[][] overlayTiles = null;
   public static short[][] overlayBlocks = null;
   public static short[] overlayCells = null;
   // loading progress: steps done and steps total
   public static int loadingStep = 0;
   public static int loadingSteps = 0;
   public static boolean loading = false;
   public static byte softKeys = 0;

   public static short[][] menuItems = new short[][]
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
      Mid.languageItems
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
   // menu history: up to 10 entries of 10 bytes (mode, flags, two ints)
   public byte[] history = new byte[100];
   public int historyTop = -1;
   public int[] listBounds = new int[4];
   public static long coverShownTime;

   /**
    * levelMode, timeLimits, levelGoals and carDelays each have 15 entries, one per level index
    * 0..14, which matches the 15 * 3 slots of startPositions.
    */
   public static final int[] levelMode = new int[]   // mode of each level
   {
      0, 0, 1, 0, 2, 0, 1, 0, 0, 2, 1, 0, 1, 0, 2
   };
   public static final int[] timeLimits = new int[]
   {
      180, 150, 120, 200, 0, 210, 150, 240, 240, 0, 180, 180, 180, 240, 0
   };
   public static final int[] levelGoals = new int[]  // trash to deliver in each level
   {
      5, 5, 100, 10, 0, 12, 100, 14, 16, 0, 100, 10, 100, 20, 0
   };

   /**
    * Each zone takes three ints: x, y and a 3-bit value.
    */
   public static int[] startPositions = new int[15 * 3];
   public static int level = -1;
   public int score = -1;
   public int raceScore = 0;
   /**
    * Triples of x, y (16.16 fixed point) and a state; a state of -1 marks a free slot.
    */
   public static int[] trashItems = null;      // x, y (16.16 fixed) and amount (-1 = empty) per item
   public static int carCell = -1;
   public static int powerUpCount = 0;
   /**
    * Triples whose x and y are plain pixels.
    */
   public static int[] dumpSpots = null;       // x, y and one more value per dump spot
   public static int[] powerUps = null;        // x, y (16.16 fixed) and type (-1 = empty) per power-up
   public static int carCount = 0;
   public static int[] enemies = null;         // x, y (16.16 fixed) and model/direction (-1 = empty) per car
   public static int[] rivalPos = null;
   public static int rivalLoad = 0;
   public static int rivalDelay = 0;
   public static int rivalTarget = 0;
   public static int rivalAngle = 0;
   public static int rivalTargetAngle = 0;
   public static int rivalTurn = 0;
   public static int rivalSpeed = 0;
   public static final int[] rivalTopSpeeds = new int[]
   {
      268, 288, 307
   };
   public static final int[] carDelays = new int[]
   {
      0, 0, 5, 0, 0, 0, 3, 0, 0, 0, 3, 0, 2, 0, 0
   };
   public static final int[] rivalStarts = new int[]
   {
      0, 0, 0, 0, 0,
      7, 0, 0, 0, 0, 0, 0, 5,
      5, 0, 0, 0, 0, 0,
      0, 3, 0, 0, 0, 5,
      1, 0, 0, 0, 0
   };
   public static int levelTier = 0;
   public static int nextGate = 0;          // next gate of the lane to pass
   public static int[] gatePositions = null;
   public static final int[] gateCounts = new int[]
   {
      6, 6, 16
   };
   public static final int[] gateBonuses = new int[]
   {
      3000, 4500, 7500
   };
   public static int actionState;       // 0 = driving, 1 = picking up trash, 2 = dumping
   public static int actionTimer;
   public static int actionDuration;
   public static int pickupDistance;
   public static int newScoreRank;
   public static int dumpHueStep;
   public boolean menuLoaded = false;
   public boolean gameAssetsLoaded = false;
   public boolean introPainted = false;

   private int padding = 8;
   private int smallPadding = 2;
   /**
    * This relies on padding and smallPadding being initialised above it: 8 - (2 << 1) = 4.
    */
   private int barWidth = padding - (smallPadding << 1);
   private int arrowSize = 12;
   private int listKind;
   private int listX;
   private int listTop;
   private int listWidth;
   private int listHeight;
   private int[] rowHeights;
   private int contentHeight;
   private int rowGap;
   private short[] arrowLabels;
   private int scrollMode;
   private int scrollDirection = -1;
   private long lastKeyTime;
   private boolean scrollable;
   private boolean highlightFocus;
   private int focusedItem; // 当前选中项在 itemTextIds 中的下标
   private int firstVisible;
   private int lastVisible;
   private int listOffset = -1;

   public static long frameTime2 = 0;
   // 动画计时
   public static long now = 0;    // gameplay frame clock
   public static long lastFrameTime = 0;
   public int cheatPos = 0;
   public int cheatIndex = -1;
   public boolean[] cheatsEntered = new boolean[] {false, false, false, false};
   public char[][] cheatCodes = new char[][]
   {
      {'1', '3', '1', '3', '1'},
      {'2', '2', '2', '2', '2'},
      {'7', '7', '9', '9'},
      {'3', '1', '7', '9'}
   };
   public static long animTimer = 0;
   public static int scoreMultiplier;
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
   public static ScoreEntry[] rankingEntries;
   public static int currentPlace;

   /**
    * These fields are static and outlive an instance, so each new canvas resets them. level
    * becomes 0 here, although its declaration starts it at -1.
    */
   public GameCanvas() {
      super();
      setFullScreen(true);
      introStep = 0;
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
    * finish, so each step is drawn before the loader goes on. loadingStep is advanced after each
    * paint, which is why the loaders' explicit assignments set an absolute step.
    */
   private void repaintLoading() {
      if (loading) {
         repaint();
         serviceRepaints();
         loadingStep++;
      }
   }

   private void loadSplashImage() {
      loading = true;
      loadingSteps = 2;
      loadingStep = 0;
      repaintLoading();

      if (Mid.logoSplash)
         logoImage = ResourceManager.getInstance().getImage("zed.png");
      else
      {
         // Without the logo splash the cover is the intro's image (nothing has loaded it yet).
         coverImage = ResourceManager.getInstance().getImage("cover.png");
         logoImage = coverImage;
         logoWidth = logoImage.getWidth();
       }
      logoHeight = logoImage.getHeight();
      // The image is centred on a 240 x 320 area. With logoWidth 126, logoX = 120 - 63 = 57.
      // With sound on, logoWidth is not taken from the loaded image, so it keeps whatever value
      // it held before.
      logoX = 120 - (logoWidth >> 1);
      logoY = 160 - (logoHeight >> 1);
      repaintLoading();
      loading = false;
   }

   private static void unloadSplashImage() {
      coverImage = null;
      logoImage = null;
      System.gc();
   }

   private void loadFontsAndSprites() {
      loading = true;
      loadingSteps = 5;
      loadingStep = 0;
      repaintLoading();
      String[] fontFiles = new String[]
      {
         "bigFont.pifont", "smallFont.pifont",
      };
      ResourceManager.getInstance().preload(fontFiles);
      repaintLoading();
      // Each resource is fetched before it is released, and it is released right after it has been
      // turned into its object.
      menuFont = BitmapFont.create(ResourceManager.getInstance().getBytes("bigFont.pifont"));
      menuFont.spacing = -2;
      ResourceManager.getInstance().release("bigFont.pifont");
      loadingStep = 1;
      repaintLoading();
      borderImage = createFilledImage(0x77000000, 240, 39);
      loadingStep = 2;
      repaintLoading();
      titleFont = BitmapFont.create(ResourceManager.getInstance().getBytes("smallFont.pifont"));
      ResourceManager.getInstance().release("smallFont.pifont");
      loadingStep = 3;
      repaintLoading();
      avatarSprite = new Sprite(ResourceManager.getInstance().getBytes("avatars.aej"), -1, false);
      loadingStep = 4;
      repaintLoading();
      itemSprites = new Sprite(ResourceManager.getInstance().getBytes("power_up_nok.aej"), 1000, false);
      // Setting loadingStep to the total makes the last paint show every step done.
      loadingStep = loadingSteps;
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
      loadingSteps=1;
      loadingStep=0;
      repaintLoading();
      coverImage=ResourceManager.getInstance().getImage("cover.png");
      loadingStep=loadingSteps;
      repaintLoading();
      loading=false;
   }
   private static void unloadCoverImage() {
      coverImage = null;
      System.gc();
   }

   private void startStory(int index) {
      // Keys queued before the level are dropped so they do not act on the new screen.
      keyMap.clearQueue();
      storyIndex = index;
      loadStoryImages(storyIndex);
      setMode((byte)6);
      nextStoryPageTime = frameTime2 + 9000;
      storyKeyPressed = false;
   }

   private void loadStoryImages(int type) {
      loading = true;
      loadingSteps = 1;
      loadingStep = 0;
      storyPage = 0;
      repaintLoading();
      switch (type) {
      case 0:
         storyImages = new Image[smokeFiles.length];
         
         for (int i = 0; i < storyImages.length; i++)
            storyImages[i] = ResourceManager.getInstance().getImage(smokeFiles[i]);
         // The strip takes the width of the second smoke frame, so smokeFiles needs at least two
         // entries. Types other than 0 and 1 leave storyImages as it was.
         overlayImage = createFilledImage(0x1155FFFF, storyImages[1].getWidth(), 20);
         break;
      case 1:
         storyImages = new Image[effectFiles.length];
         
         for (int i = 0; i < storyImages.length; i++)
            storyImages[i] = ResourceManager.getInstance().getImage(effectFiles[i]);
         break;
      }
      loadingStep = loadingSteps;
      repaintLoading();
      loading = false;
   }
   private void unloadStoryImages() {
      if (storyImages != null) {
         for (int i = 0; i < storyImages.length; i++)
         {
            storyImages[i] = null;
         }
      }
      storyImages = null;
      overlayImage = null;
      System.gc();
   }

   private void loadMenuAssets() {
      // menuLoaded makes repeated calls reuse the loaded images. unloadMenuAssets clears the flag,
      // so the next call loads again.
      if (menuLoaded) return;
      loading = true;
      loadingSteps = 7;
      loadingStep = 0;
      repaintLoading();
      String[] backgrounds = new String[]
      {
         "m_bg.png", "anim_bg.png", "menu.mid"
      };
      ResourceManager.getInstance().preload(backgrounds);
      repaintLoading();
      menuBackground = ResourceManager.getInstance().getImage("m_bg.png");
      ResourceManager.getInstance().release("m_bg.png");
      repaintLoading();
      animBackground = ResourceManager.getInstance().getImage("anim_bg.png");
      ResourceManager.getInstance().release("anim_bg.png");
      repaintLoading();
      menuMusic = AudioManager.getInstance().loadSound("menu.mid");
      ResourceManager.getInstance().release("menu.mid");
      repaintLoading();
      loadingStep = loadingSteps;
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
      loadingSteps = 16;
      loadingStep = 0;
      repaintLoading();
      failSound = AudioManager.getInstance().loadSound("lose.mid");
      ResourceManager.getInstance().release("lose.mid");
      repaintLoading();
      winMusic=AudioManager.getInstance().loadSound("missCom.mid");
      ResourceManager.getInstance().release("missCom.mid");
      repaintLoading();
      pickupSound = AudioManager.getInstance().loadSound("pickUp.amr");
      ResourceManager.getInstance().release("pickUp.amr");
      repaintLoading();

      loadMaps();

      loadingStep = 1;
      repaintLoading();
      // This is a mutable 256 x 336 image. mapGraphics draws into it, and unloadGameAssets
      // drops both together.
      mapBuffer = Image.createImage(256,336);
      mapGraphics = mapBuffer.getGraphics();
      loadingStep = 2;
      repaintLoading();
      tileImage = ResourceManager.getInstance().getImage("tiles.png");
      loadingStep = 3;
      repaintLoading();
      decorImage = ResourceManager.getInstance().getImage("decor_tiles.png");
      loadingStep = 4;
      repaintLoading();
      truckSprite = new Sprite(ResourceManager.getInstance().getBytes("truck.aej"), 20000, false);
      loadingStep = 5;
      repaintLoading();
      explosionSprite = new Sprite(ResourceManager.getInstance().getBytes("explosion.aej"), -1, false);
      loadingStep = 6;
      repaintLoading();
      trashCanSprite = new Sprite(ResourceManager.getInstance().getBytes("trash_can.ajo"), 0);
      loadingStep = 7;
      repaintLoading();
      countdownSprite = new Sprite(ResourceManager.getInstance().getBytes("countdown.aej"), -1, false);
      loadingStep = 8;
      repaintLoading();
      crashSprite = new Sprite(ResourceManager.getInstance().getBytes("crash.aej"), -1, false);
      loadingStep = 9;
      repaintLoading();
      hudSprite = new Sprite(ResourceManager.getInstance().getBytes("hud.ajo"), 0);
      loadingStep = 10;
      repaintLoading();
      numberFont = BitmapFont.createNumbers(ResourceManager.getInstance().getBytes("numbers_white.ajofont"));
      numberFont.spacing = -1;
      loadingStep=11;
      repaintLoading();
      redNumberFont = BitmapFont.createNumbers(ResourceManager.getInstance().getBytes("numbers_red.ajofont"));
      redNumberFont.spacing = -1;
      loadingStep = 12;
      repaintLoading();
      carModels = new Sprite[carFiles.length];
      for(int i = 0; i < carModels.length; i++ ) {
         carModels[i] = new Sprite(ResourceManager.getInstance().getBytes(carFiles[i]),8000,false);
         loadingStep++;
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
      dumpSpots = new int[15];
      dumpCount = 0;
      try {
         ByteArrayInputStream in;
         DataInputStream dis;
         
         in = new ByteArrayInputStream(ResourceManager.getInstance().getBytes("tilecodes.bin"));
         tileAttrs = new byte[208];
         // This is a single read of up to 208 bytes. A shorter resource leaves the remaining
         // entries zero.
         in.read(tileAttrs);
         in.close();
         MemoryManager.collect();

         in = new ByteArrayInputStream(ResourceManager.getInstance().getBytes("map_0.mdf"));
         dis = new DataInputStream(in);
         // Row counts come from the file, but row widths are fixed: 16 shorts for block and overlay
         // tile rows, 64 for cell and overlay block rows. The file has to match these widths.
         blockTiles = new short[dis.readShort()][];
         for (int i = 0; i < blockTiles.length; i++) {
            blockTiles[i] = new short[16];
         }
         for (int i = 0; i < blockTiles.length; i++) {
            for (int j = 0; j < blockTiles[i].length; j++) {
               blockTiles[i][j] = dis.readShort();
            }
         }
         
         overlayTiles = new short[dis.readShort()][];
         for (int i = 0; i < overlayTiles.length; i++) {
            overlayTiles[i] = new short[16];
         }
         for (int i = 0; i < overlayTiles.length; i++) {
            for (int j = 0; j < overlayTiles[i].length; j++) {
               overlayTiles[i][j] = dis.readShort();
            }
         }
         dis.close();
         in.close();
         MemoryManager.collect();

         in = new ByteArrayInputStream(ResourceManager.getInstance().getBytes("map_1.mdf"));
         dis = new DataInputStream(in);
         cellBlocks = new short[dis.readShort()][];
         for (int i = 0; i < cellBlocks.length; i++) {
            cellBlocks[i] = new short[64];
         }
         cellData = new byte[cellBlocks.length][];
         for (int i = 0; i < cellBlocks.length; i++) {
            for (int j = 0; j < cellBlocks[i].length; j++) {
               cellBlocks[i][j] = dis.readShort();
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
                  dumpSpots[dumpCount * 3] = ((cellData[i][j * 7] * 256 + (cellData[i][j * 7 + 1] + 256) % 256) / 64) * 64;
                  dumpSpots[dumpCount * 3 + 1] = ((cellData[i][j * 7 + 2] * 256 + (cellData[i][j * 7 + 3] + 256) % 256) / 64) * 64;
                  dumpSpots[dumpCount * 3 + 2] = i;
                  dumpCount++;
               }
            }
         }
         overlayBlocks = new short[dis.readShort()][];
         for (int i = 0; i < overlayBlocks.length; i++) {
            overlayBlocks[i] = new short[64];
         }
         for (int i = 0; i < overlayBlocks.length; i++) {
            for (int j = 0; j < overlayBlocks[i].length; j++) {
               overlayBlocks[i][j] = dis.readShort();
            }
         }
         dis.close();
         in.close();
         MemoryManager.collect();

         in = new ByteArrayInputStream(ResourceManager.getInstance().getBytes("map_2.mdf"));
         dis = new DataInputStream(in);
         // Two bytes before each 6 x 11 table are skipped unread. mapCells and overlayCells each
         // hold one short per grid cell, row by row with 6 cells per row.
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
            startPositions[index * 3] = tmpBuffer[0] * 256 + (tmpBuffer[1] + 256) % 256;
            startPositions[index * 3 + 1] = tmpBuffer[2] * 256 + (tmpBuffer[3] + 256) % 256;
            startPositions[index * 3 + 2] = (tmpBuffer[5] >> 5) & 0x07;
         }

         // move block positions from their segment into world coordinates (6 segments of 512 per row)
         for (int i = 0; i < mapCells.length; i++) {
            for (int j = 0; j < dumpCount; j++) {
               // Blocks are matched through the segment number kept in their third slot, so this
               // loop has to run after mapCells has been read.
               if (mapCells[i] == dumpSpots[j * 3 + 2]) {
                  // Segment index i sits at column i % 6 and row i / 6, so i = 8 adds 1024 to x
                  // and 512 to y. A segment number that occurs more than once in mapCells shifts
                  // its blocks once per occurrence.
                  dumpSpots[j * 3] += (i % 6) * 512;
                  dumpSpots[j * 3 + 1] += (i / 6) * 512;
               }
            }
         }
         
         dis.skip(2);
         overlayCells = new short[6 * 11];
         for (int i = 0; i < overlayCells.length; i++) {
            overlayCells[i] = dis.readShort();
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
    * in full next time. gameOverSprite is left to unloadGameOverSprite.
    */
   public final void unloadGameAssets() {
      unloadMaps();
      mapGraphics = null;
      mapBuffer = null;
      tileImage = null;
      decorImage = null;
      truckSprite = null;
      explosionSprite = null;
      trashCanSprite = null;
      countdownSprite = null;
      crashSprite = null;
      hudSprite = null;
      numberFont = null;
      redNumberFont = null;
      if (carModels != null) {
         for (int i = 0; i < carModels.length; i++) {
            carModels[i] = null;
         }
      }
      carModels = null;
      enemies = null;
      trashItems = null;
      rivalPos = null;
      System.gc();
      gameAssetsLoaded = false;
   }

   private static void unloadMaps() {
      tileAttrs = null;
      blockTiles = null;
      overlayTiles = null;
      cellBlocks = null;
      cellData = null;
      overlayBlocks = null;
      mapCells = null;
      overlayCells = null;
   }

   private static void loadGameOverSprite() {
      gameOverSprite = new Sprite(ResourceManager.getInstance().getBytes("game_over.aej"), -1, true);
   }
   private static void unloadGameOverSprite() {
      gameOverSprite = null;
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
         byte[] data = ResourceManager.getInstance().getBytes(resourceName);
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
         raceScore = 0;
      } catch (Exception e) {
         // A missing or short record resets both to 0 and writes them back, so the next load finds
         // a valid record.
         level=0;
         score=0;
         raceScore = 0;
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
      // MicroEmulator calls showNotify before the canvas is current, when serviceRepaints fails
      if (isShown()) {
         serviceRepaints();
      }
   }


	public final void hideNotify() {
		keyMap.clearQueue();
		// Hiding the canvas clears typed keys. In state 2 with phase 1 it also changes screen and
		// moves to phase 4.
		if ((gameState == 2) && (phase == 1)) {
			changeScreen((byte) 8, (byte) 1);
			setPhase((byte) 4, now);
		}
	}
	public static boolean gameReady;

	public final void paint(Graphics graphics) {
		paintScreen(graphics);
	}

	private void paintScreen(Graphics graphics) {
		// Order matters: not ready paints black, loading wins over the menu, and the menu wins
		// over gameState. Exceptions are printed so painting goes on.
		try {
			if (!gameReady) {
				graphics.setColor(-16777216);
				graphics.fillRect(0, 0, 240, 320);
				return;
			}
			if (loading) {
				paintLoading(graphics);
				return;
			}
			if (screen != null) {
				screen.paint(graphics);
				return;
			}
			switch (gameState) {
			case 0:
				paintIntro(graphics);
				break;
			case 1:
				paintTitle(graphics);
				break;
			case 2:
				paintRace(graphics);
				break;
			case 4:
				drawResults(graphics);
				break;
			case 3:
				drawGameOver(graphics);
				break;
			case 5:
				drawCover(graphics);
				break;
			case 6:
				paintStory(graphics, storyIndex);
				break;
			}
		} catch (Exception ex) {
			System.out.println("Error painting");
			ex.printStackTrace();
		}
	}

	private void paintIntro(Graphics g) {
		// Stays false while a frame is being drawn and is true only once the intro frame has
		// finished.
		introPainted = false;
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		switch (introStep) {
		case 1:
			g.drawImage(logoImage, logoX, logoY, Graphics.TOP | Graphics.LEFT);
			g.drawRGB(logoPixels, 0, logoWidth, logoX, logoY, logoWidth, logoHeight, true);
			break;
		case 2:
			g.drawImage(logoImage, logoX, logoY, Graphics.TOP | Graphics.LEFT);
			break;
		case 3:
			g.drawImage(logoImage, logoX, logoY, Graphics.TOP | Graphics.LEFT);
			drawRings(g, 0, now, 0);
			// The first flash shows for 150 ms. The second ring starts at 150 ms, and its flash
			// shows for the next 100 ms.
			if (now - introStartTime < 150) {
				g.drawRGB(flashPixels[0], 0, 70, logoX + ringOffsetX - 35, logoY + ringOffsetY - 35, 70, 70,
						true);
			}
			if (now - introStartTime > 150) {
				drawRings(g, 1, now - 150, -10);
				if (now - 150 - introStartTime < 100) {
					g.drawRGB(flashPixels[1], 0, 70, logoX + ringOffsetX - 35, logoY + ringOffsetY - 35, 70, 70,
							true);
				}
			}
			break;
		case 4:
			g.drawImage(logoImage, logoX, logoY, Graphics.TOP | Graphics.LEFT);
			break;
		case 5:
			g.drawImage(logoImage, logoX, logoY, Graphics.TOP | Graphics.LEFT);
			g.drawRGB(logoPixels, 0, logoWidth, logoX, logoY, logoWidth, logoHeight, true);
		}

		introPainted = true;
	}

	private void drawRings(Graphics g, int index, long tempnow, int incr) {
		// The ring darkens as time passes. At 200 ms, 320*200/400 + 10 = 170 is taken off each
		// channel. The second ring passes incr -10, so it is 10 brighter.
		int incr2 = (int) ((320L * (tempnow - introStartTime)) / 400L) + 10 + incr;
		g.setColor(adjustColor(ringColor, -incr2));
		int i;
		int max = 1;
		for (i = 0; i < max; i++) {
			// Since max is 1, this draws one circle 2 px wider than the ring size, centred on the
			// ring point.
			g.drawArc(logoX + ringOffsetX - (ringSizes[index] >> 1) - (max - i), logoY + ringOffsetY
					- (ringSizes[index] >> 1) - (max - i), ringSizes[index] + ((max - i) << 1),
					ringSizes[index] + ((max - i) << 1), 0, 360);
		}
		if (echoRingSizes[index] > 0) {
			incr2 = (int) ((350L * (tempnow - introStartTime - 150)) / 200L) + 50 + incr;
			g.setColor(adjustColor(ringColor, -incr2));
			max = 1;
			for (i = 0; i < max; i++) {
				g.drawArc(logoX + ringOffsetX - (echoRingSizes[index] >> 1) - (max - i), logoY + ringOffsetY
						- (echoRingSizes[index] >> 1) - (max - i), echoRingSizes[index]
						+ ((max - i) << 1), echoRingSizes[index] + ((max - i) << 1), 0,
						360);
			}
		}
	}

	// Shifts each RGB channel by incr, clamped to 0..255; alpha is kept.
	private static int adjustColor(int color, int incr) {
		int blue = (color & 0xFF) + incr;
		int green = ((color & 0xFFFF) >> 8) + incr;
		int red = ((color & 0xFFFFFF) >> 16) + incr;
		int alpha = ((color & 0xFF000000) >> 24);
		if (blue > 255)
			blue = 255;
		if (blue < 0)
			blue = 0;
		if (green > 255)
			green = 255;
		if (green < 0)
			green = 0;
		if (red > 255)
			red = 255;
		if (red < 0)
			red = 0;
		return ((alpha & 0xFF) << 24 | (red & 0xFF) << 16
				| (green & 0xFF) << 8 | blue & 0xFF);
	}

	private void paintTitle(Graphics graphics) {
		paintBackground(graphics);
		graphics.setClip(0, 0, 240, 320);
		menuFont.setStyle(1);
		// Modes 100 to 102 map to texts[27] to texts[29]; any other mode indexes texts directly.
		if (mode == 3) {
			menuFont.drawBoxedText(graphics, Mid.languageLabels[Mid.region], 0, 0, 240, 40,
					Graphics.VCENTER | Graphics.HCENTER);
		} else if (mode == 100) {
			menuFont.drawBoxedText(graphics, texts[27], 0, 0, 240, 40, Graphics.VCENTER | Graphics.HCENTER);
		} else if (mode == 101) {
			menuFont.drawBoxedText(graphics, texts[28], 0, 0, 240, 40, Graphics.VCENTER | Graphics.HCENTER);
		} else if (mode == 102) {
			menuFont.drawBoxedText(graphics, texts[29], 0, 0, 240, 40, Graphics.VCENTER | Graphics.HCENTER);
		} else {
			menuFont.drawBoxedText(graphics, texts[mode], 0, 0, 240, 40, Graphics.VCENTER | Graphics.HCENTER);
		}
		paintList(graphics);
		paintHints(graphics, softKeys);
	}

	public static void paintBackground(Graphics graphics) {
		graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		// The blink layer shows in every other 320 ms period.
		if (now / 320L % 2L == 0L) {
			graphics.drawImage(animBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		graphics.drawImage(borderImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		// The bar is drawn at both screen edges.
		graphics.drawImage(borderImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);

		graphics.setColor(-1);
		graphics.drawLine(0, borderImage.getHeight(), 240, borderImage.getHeight());
		graphics.drawLine(0, 320 - borderImage.getHeight(), 240,
				320 - borderImage.getHeight());
	}

	public static void paintHints(Graphics graphics, int i) {
		menuFont.setStyle(1);
		// Bit 0x1 wins over 0x20 on the left. On the right, 0x2, 0x4, 0x8, 0x10 and 0x40 win in
		// that order.
		if ((i & 0x1) == 1) {
			menuFont.drawText(graphics, texts[50], 2, 300, Graphics.VCENTER | Graphics.LEFT);
		} else if ((i & 0x20) == 32) {
			menuFont.drawText(graphics, texts[24], 2, 300, Graphics.VCENTER | Graphics.LEFT);
		}
		if ((i & 0x2) == 2) {
			menuFont.drawText(graphics, texts[51], 238, 300, Graphics.VCENTER | Graphics.RIGHT);
		} else if ((i & 0x4) == 4) {
			menuFont.drawText(graphics, texts[52], 238, 300, Graphics.VCENTER | Graphics.RIGHT);
		} else if ((i & 0x8) == 8) {
			menuFont.drawText(graphics, texts[53], 238, 300, Graphics.VCENTER | Graphics.RIGHT);
		} else if ((i & 0x10) == 16) {
			menuFont.drawText(graphics, texts[17], 238, 300, Graphics.VCENTER | Graphics.RIGHT);
		} else if ((i & 0x40) == 64) {
			menuFont.drawText(graphics, texts[25], 238, 300, Graphics.VCENTER | Graphics.RIGHT);
		}
	}

	private void paintLoading(Graphics graphics) throws Exception {
		graphics.setColor(-16777216);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(-26368);
		graphics.fillRect(4, 314, 232, 4);
		graphics.setColor(-16777216);
		graphics.fillRect(5, 315, 230, 2);
		graphics.setColor(-26368);
		// The width is multiplied first so integer division keeps precision: 3 of 10 gives 69 px.
		// A loadingSteps of 0 throws, and paintScreen catches it.
		graphics.fillRect(5, 315, 230 * loadingStep / loadingSteps, 2);
		elapsedTime += updateFrameTime();
		loadingSprite.playSequence(graphics, 0, elapsedTime, 120, 160, true);
	}


	private void setUniformRows(int kind, int[] bounds, int count, int height,
			int gap, boolean fitRows, int scrolling, short[] labels) {
		// Every row gets the same height.
		setUniformRowsFull(kind, bounds, count, height, gap, fitRows, scrolling, 0, -1, labels);
	}

	private void setUniformRowsFull(int kind, int[] bounds, int count, int height,
			int gap, boolean fitRows, int scrolling, int focus, int offset, short[] labels) {
		int[] heights = new int[count];
		for (int iterator = 0; iterator < heights.length; iterator++) {
			heights[iterator] = height;
		}
		initList(kind, bounds, heights, gap, fitRows, scrolling, focus, offset, labels);
	}

	private void setRowHeights(int kind, int[] bounds, int[] heights, int gap,
			boolean fitRows, int scrolling, short[] labels) {
		initList(kind, bounds, heights, gap, fitRows, scrolling, 0, -1, labels);
	}

	/**
	 * Lays out a list: listX and listWidth give the clip's x and width, listTop is the top edge
	 * and listHeight the visible height (both shrunk by padding, and by arrow room when labels is
	 * set). listOffset is the y of row 0; empty heights show no rows.
	 */
	private void initList(int kind, int[] bounds, int[] heights, int gap,
			boolean fitRows, int scrolling, int focus, int offset, short[] labels) {
		listKind = kind;
		listX = bounds[0];
		listTop = bounds[1] + padding;
		listWidth = bounds[2];
		listHeight = bounds[3] - (this.padding << 1);

		arrowLabels = labels;
		if (arrowLabels != null) {
			listTop += arrowSize;
			listHeight -= (arrowSize << 1);
		}

		rowHeights = heights;
		rowGap = gap;
		scrollMode = scrolling;

		highlightFocus = true;
		// Free scrolling (mode 1) never highlights a focused row.
		if (scrollMode == 1) {
			highlightFocus = false;
		}
		focusedItem = focus;
		firstVisible = 0;
		listOffset = offset;
		scrollable = true;
		contentHeight = sumRowHeights(rowHeights.length - 1, true);

		boolean equal = true;
		for (int iterator = 1; iterator < heights.length && equal; iterator++) {
			if (heights[0] != heights[iterator]) {
				equal = false;
			}
		}

		// A list that fits is centred and never scrolls. Example: depth 200, content 140 gives
		// listOffset = top + 30.
		if (contentHeight <= listHeight) {
			listOffset = listTop + (listHeight - contentHeight) / 2;
			scrollable = false;
		} else {
			// With equal rows, shrink the visible area to a whole number of rows
			if (fitRows && equal) {
				// Example: depth 190, rows 30 high with gap 4: 5 rows take 170, and a sixth does
				// not fit, so 166 is kept and the top moves down 12.
				int rows = listHeight / (rowHeights[0] + gap);
				int fit = rows * (rowHeights[0] + gap);
				if (fit + rowHeights[0] <= listHeight) {
					fit += rowHeights[0];
				} else {
					fit -= gap;
				}
				listTop += (listHeight - fit) / 2;
				listHeight = fit;
			}
			if (listOffset == -1) {
				listOffset = listTop - sumRowHeights(firstVisible - 1, true);
			}
		}
		computeVisibleRange();
	}

	/**
	 * firstVisible is the first row reaching below the top edge; lastVisible is the row before the
	 * first whose top is at or past the bottom edge.
	 */
	private void computeVisibleRange() {
		firstVisible = -1;
		lastVisible = rowHeights.length - 1;
		int slot = listOffset;
		for (int iterator = 0; iterator < rowHeights.length; iterator++) {
			if (firstVisible == -1 && slot + rowHeights[iterator] > listTop) {
				firstVisible = iterator;
			}
			if (slot >= listTop + listHeight) {
				lastVisible = iterator - 1;
				break;
			}
			slot += rowHeights[iterator] + rowGap;
		}
	}

	/**
	 * Sums rows 0..last plus the gaps between them; f also counts the gap after row last, except
	 * after the final row. Heights 20,20,20 with gap 4 give 44 for (1,false), 48 for (1,true) and
	 * 64 for (2,true); last = -1 gives 0.
	 */
	private int sumRowHeights(int last, boolean f) {
		int total = 0;
		for (int iterator = 0; iterator <= last && iterator < rowHeights.length; iterator++) {
			total += rowHeights[iterator];
			if (iterator < rowHeights.length - 1 && (iterator < last || f)) {
				total += rowGap;
			}
		}
		return total;
	}

	private void processScroll() {
		// -1 means no lane is held. Mode 0 repeats only once 400 ms have passed since the last
		// step; mode 1 repeats on every call.
		if (scrollDirection == -1) {
			return;
		}
		if ((scrollMode == 0 && now - lastKeyTime > 400L)
				|| scrollMode == 1) {
			applyScroll(scrollDirection);
		}
	}

	/**
	 * Lane 0 steps forward and lane 1 back, both wrapping. In mode 0 focus moves and the view
	 * follows it; in mode 1 the view slides 16 px per call. Neither scrolls when scrollable is false,
	 * and list kind 2 never scrolls in mode 1.
	 */
	private void applyScroll(int lane) {
		lastKeyTime = now;
		scrollDirection = lane;
		if (scrollMode == 0) {
			if (scrollDirection == 0) {
				focusedItem = (focusedItem + 1) % rowHeights.length;
				if (!scrollable) {
					return;
				}
				if (focusedItem == 0 || (contentHeight > listHeight && focusedItem >= lastVisible)) {
					lastVisible = focusedItem + 1;
					if (lastVisible > rowHeights.length - 1) {
						lastVisible = rowHeights.length - 1;
					}
				} else if (focusedItem < lastVisible - 1
						|| listOffset + sumRowHeights(lastVisible, false) <= listTop + listHeight) {
					return;
				}
				// Puts the bottom of lastVisible on the bottom edge, then keeps the focused row
				// below the top and row 0 no lower than the top. A wrap to 0 therefore returns to
				// the top.
				listOffset = listTop + listHeight
						- sumRowHeights(lastVisible, false);
				int limit = sumRowHeights(focusedItem - 1, true);
				if (listOffset + limit < listTop) {
					listOffset = listTop - limit;
				}
				if (listOffset > listTop) {
					listOffset = listTop;
				}
			} else if (scrollDirection == 1) {
				focusedItem = (focusedItem + rowHeights.length - 1)
						% rowHeights.length;
				if (!scrollable) {
					return;
				}
				if (focusedItem == rowHeights.length - 1) {
					// After wrapping to the last row, walks back until the rows fill the view; the
					// clamp below then puts the list's end on the bottom edge.
					int slot = listTop + listHeight;
					for (firstVisible = focusedItem; slot > listTop
							&& firstVisible >= 0; firstVisible--) {
						slot -= rowHeights[firstVisible] + rowGap;
					}
				} else if (contentHeight > listHeight
						&& focusedItem <= firstVisible) {
					firstVisible = focusedItem - 1;
					if (firstVisible < 0) {
						firstVisible = 0;
					}
				} else if (focusedItem != firstVisible + 1
						|| listOffset + sumRowHeights(firstVisible - 1, false) >= listTop) {
					return;
				}
				listOffset = listTop - sumRowHeights(firstVisible - 1, true);
				int height = sumRowHeights(focusedItem, false);
				if (listOffset + height > listTop + listHeight) {
					listOffset = listTop + listHeight - height;
				}
				if (listOffset + contentHeight < listTop + listHeight) {
					listOffset = listTop;
				}
			}
		} else if (scrollMode == 1) {
			if (listKind == 2) {
				return;
			}
			if (!scrollable) {
				return;
			}
			if (scrollDirection == 0) {
				listOffset -= 16;
				if (listOffset + contentHeight < listTop + listHeight) {
					listOffset = listTop + listHeight - contentHeight;
				}
			} else if (scrollDirection == 1) {
				listOffset += 16;
				if (listOffset > listTop) {
					listOffset = listTop;
				}
			}
		}
		computeVisibleRange();
	}

	private void paintList(Graphics graphics2) {
		int slot = listOffset;
		for (int iterator = 0; iterator < firstVisible; iterator++) {
			slot += rowHeights[iterator] + rowGap;
		}
		boolean isFocused;
		for (int iterator = Math.max(firstVisible, 0); iterator <= lastVisible; iterator++) {
			// The clip is set again for each row because paintMedalRow narrows it.
			graphics2.setClip(listX, listTop, listWidth, listHeight);
			isFocused = false;
			if (highlightFocus) {
				isFocused = iterator == focusedItem;
			}

			paintRow(graphics2, iterator, slot, isFocused);
			slot += rowHeights[iterator] + rowGap;
		}
		graphics2.setClip(0, 0, 240, 320);

		// Painted arrow for previous elements
		if (firstVisible > 0 || mode == 9) {
			drawTaperedLine(graphics2, listX + (listWidth >> 1), listTop
					- this.padding + this.smallPadding, this.barWidth, true, -1);

			if (arrowLabels != null && firstVisible > 0) {
				menuFont.drawText(graphics2, texts[arrowLabels[firstVisible - 1]], listX
						+ (listWidth >> 1), listTop - this.padding
						- (arrowSize >> 1), Graphics.VCENTER | Graphics.HCENTER);
			}
		}

		// Painted arrow for next elements
		if (lastVisible < rowHeights.length - 1 || mode == 9) {
			drawTaperedLine(graphics2, listX + (listWidth >> 1), listTop
					+ listHeight + this.smallPadding, this.barWidth, false, -1);
			if (arrowLabels != null && lastVisible < arrowLabels.length - 1) {
				menuFont.drawText(graphics2, texts[arrowLabels[lastVisible + 1]], listX
						+ (listWidth >> 1), listTop + listHeight
						+ this.padding + (arrowSize >> 1), Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		graphics2.setColor(-16777216);
	}

	private void paintRow(Graphics graphics, int i, int y, boolean current) {

		switch (listKind) {
		case 0:
			paintTextRow(graphics, i, y, current);
			break;
		case 1:
		case 2:
			paintScoreRow(graphics, i, y);
			break;
		case 3:
		case 4:
			paintMedalRow(graphics, i, y);
		}
	}

	private void paintTextRow(Graphics g, int index, int y, boolean r) {
		if (r) {
			g.setColor(0x6F9F);
			g.fillRect(0, y + 1, 240, menuFont.height + 4);
		}
		menuFont.setStyle(0);
		if (mode == 3) {
			menuFont.drawText(g, Mid.languageNames[itemTextIds[index]],
					10, y, Graphics.TOP | Graphics.LEFT);
		} else if (mode == 8) {

			String label = texts[itemTextIds[index]];
			// Item 47 also shows the sound state.
			if (itemTextIds[index] == 47) {
				label += " ";
				if ((Mid.soundOn)) {
					label += texts[24];
				} else {
					label += texts[25];
				}
			}
			menuFont.drawText(g, label, 120, y, Graphics.TOP | Graphics.HCENTER);
		} else {
			menuFont.drawText(g, texts[itemTextIds[index]], 10, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void paintScoreRow(Graphics g, int index, int y) {

		if (listKind == 2) {
			boolean b = false;
			// The row at newScoreRank switches style every 160 ms.
			if (index == newScoreRank && (now / 80L >> 1) % 2L == 0L) {
				b = true;
			}

			if (b) {
				menuFont.setStyle(1);
			} else {
				menuFont.setStyle(0);
			}
			menuFont.drawText(g, (index + 1) + ". " + Mid.scores[index], 120, y,
					Graphics.TOP | Graphics.HCENTER);
		} else {
			// Past the sixth row, a "..." row stands before the player's own entry
			if (index == 5 && currentPlace > 6) {
				titleFont.setStyle(1);
				titleFont.drawText(g, "...", Mid.rankingLayout[8] + 2,
						y + Mid.rankingLayout[9] + 2, Graphics.TOP | Graphics.LEFT);
				titleFont.setStyle(3);
				titleFont.drawText(g, "...", Mid.rankingLayout[8], y
						+ Mid.rankingLayout[9], Graphics.TOP | Graphics.LEFT);
			} else {
				if (index == 6) {
					index = 5;
				}
				if (rankingEntries[index].place == currentPlace) {
					g.setColor(0x6F9F);
					g.fillRect(0, y, 240, 34);
				}
				titleFont.setStyle(1);
				titleFont.drawText(g,
						rankingEntries[index].place + ".", Mid.rankingLayout[0] + 2,
						y + Mid.rankingLayout[1] + 2, Graphics.TOP | Graphics.RIGHT);
				titleFont.drawText(g, rankingEntries[index].name + "",
						Mid.rankingLayout[2] + 2, y + Mid.rankingLayout[3] + 2,
						Graphics.TOP | Graphics.LEFT);
				titleFont.drawText(g, "(" + rankingEntries[index].country
						+ ")", Mid.rankingLayout[4] + 2, y + Mid.rankingLayout[5]
						+ 2, Graphics.TOP | Graphics.LEFT);
				titleFont.drawText(g, rankingEntries[index].score + "",
						Mid.rankingLayout[6] + 2, y + Mid.rankingLayout[7] + 2,
						Graphics.TOP | Graphics.RIGHT);
				titleFont.setStyle(3);
				titleFont.drawText(g, rankingEntries[index].place + ".",
						Mid.rankingLayout[0], y + Mid.rankingLayout[1], Graphics.TOP | Graphics.RIGHT);
				titleFont.drawText(g, rankingEntries[index].name + "",
						Mid.rankingLayout[2], y + Mid.rankingLayout[3], Graphics.TOP | Graphics.LEFT);
				titleFont.drawText(g, "(" + rankingEntries[index].country
						+ ")", Mid.rankingLayout[4], y + Mid.rankingLayout[5], Graphics.TOP | Graphics.LEFT);
				titleFont.drawText(g, rankingEntries[index].score + "",
						Mid.rankingLayout[6], y + Mid.rankingLayout[7], Graphics.TOP | Graphics.RIGHT);
			}
			g.setColor(-1);
			g.drawLine(0, y, 240, y);
			// With currentPlace above 6, both the dots row and the last row place their bottom line
			// with rowHeights[6]; otherwise the last row uses rowHeights[5].
			if (index == 5 && currentPlace > 6) {
				index = 6;
			}
			g.drawLine(0, y + rowHeights[index], 240, y
					+ rowHeights[index]);
		}
	}

	private void paintMedalRow(Graphics g, int index, int y) {
		titleFont.setStyle(3);
		int initialNumber = 35;
		if (listKind == 4) {
			initialNumber = 39;
		}
		// The box is 105 px wide, starting at x 8, and is cut at the list's bottom edge.
		int dimension = Math.min(105, 140);

		int xpos2 = 60 - (dimension >> 1);

		g.setClip(xpos2, Math.max(listTop, y), dimension, Math.min(
				listTop + listHeight - y, dimension));

		if (listKind == 3) {
			itemSprites.paintAnchored(g, 13, 30, y + (itemSprites.getFrameWidth(13) >> 1), 0, Graphics.VCENTER | Graphics.HCENTER);
			itemSprites.paintAnchored(g, 2 + index, 30, y + (itemSprites.getFrameWidth(13) >> 1), 0, Graphics.VCENTER | Graphics.HCENTER);

			g.setClip(listX, listTop, listWidth, listHeight);
			titleFont.drawBoxedText(g, texts[initialNumber + index], 60, y, 180, (rowHeights[index]), Graphics.TOP | Graphics.LEFT);
			return;
		}

		// Row 0 draws two avatars, at xpos2 + 36 and xpos2 - 21 for a 105 px box.
		if (y + dimension >= listTop) {
			if (index == 0) {
				avatarSprite.playSequence(g, Mid.avatarSequences[4], now, xpos2 + dimension * 35 / 100, y + dimension, true);
				avatarSprite.playSequence(g, Mid.avatarSequences[index], now, xpos2 - 2
						* dimension / 10, y + dimension, true);
			} else {
				avatarSprite.playSequence(g, Mid.avatarSequences[index], now, xpos2 + Mid.avatarOffsets[index], y + dimension, true);
			}
		}

		g.setClip(listX, listTop, listWidth, listHeight);
		titleFont.drawBoxedText(g, texts[initialNumber + index], 120, y, 120, (rowHeights[index]), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws lineWidth rows as a triangle. With width 4, up gives rows 1,3,5,7 px wide, so it
	 * points up; down reverses them.
	 */
	private static void drawTaperedLine(Graphics g, int x, int y, int lineWidth, boolean up,
			  int lineColor) {
		g.setColor(lineColor);
		int a = 0;
		if (!up) {
			a = lineWidth - 1;
		}
		for (int c1 = 0; c1 < lineWidth; c1++) {
			g.drawLine(x - (a - c1), y + c1, x + (a - c1), y + c1);
		}
	}

	// --- Instance gameplay / scoring state ---
	public int delivered = 0;

	// --- Trash, dump spots, power-ups and opponents ---
	public static int trashCount;

	public static int targetTrash;       // trash item being picked up (-1 = none)

	public static int lastTrash;         // last trash item picked up while standing still

	// Drops enemies and fuel that are no longer next to the given map cell, then spawns new ones.
	private void despawnDistantObjects(int cell) {
		int objectCell = 0;
		int x;
		int y;
		for (int index = 0; index < 15 * 3 && enemies != null; index += 3) {
			if (enemies[index + 2] != -1) {
				x = enemies[index] >> 16;
				y = enemies[index + 1] >> 16;
				// The map is 6 cells wide and 11 high, with 512 units per cell. Coordinates are
				// 16.16 fixed point.
				objectCell = x / 512 % 6 + y / 512 % 11 * 6;
				// Anything more than one cell away on either axis is freed.
				if (abs(objectCell % 6 - cell % 6) > 1 || abs(objectCell / 6 - cell / 6) > 1) {
					enemies[index + 2] = -1;
					carCount = Math.max(0, carCount - 1);
				}
			}
		}

		for (int index = 0; index < 15 * 3 && powerUps != null; index += 3) {
			if (powerUps[index + 2] != -1) {
				x = powerUps[index] >> 16;
				y = powerUps[index + 1] >> 16;
				objectCell = x / 512 % 6 + y / 512 % 11 * 6;
				if (abs(objectCell % 6 - cell % 6) > 1 || abs(objectCell / 6 - cell / 6) > 1) {
					powerUps[index + 2] = -1;
					powerUpCount = Math.max(0, powerUpCount - 1);
				}
			}
		}
		// Spawning uses the static active cell, not the cell argument.
		spawnNearbyObjects();
	}

	// Fills free fuel and enemy slots from the spawn points of the cells around the active cell.
	private static void spawnNearbyObjects() {
		final int activeX = carCell % 6;
		final int activeY = carCell / 6;

		int x;
		int y;

		for (int xIter = activeX - 1; xIter <= activeX + 1; xIter++) {
			for (int yIter = activeY - 1; yIter <= activeY + 1; yIter++) {
				// The active cell itself is left out, so only its up to 8 neighbours spawn.
				if (xIter >= 0 && xIter < 6 && yIter >= 0 && yIter < 11 && (xIter != activeX || yIter != activeY)) {
					int mapIndex = yIter * 6 + xIter;
					int cellIndex = mapCells[mapIndex];
					int spawnCount = cellData[cellIndex].length / 7;
					for (int spawnIndex = 0; spawnIndex < spawnCount; spawnIndex++) {

						if ((cellData[cellIndex][spawnIndex * 7 + 4] & 0x0F) == 4) {

							boolean mayAdd = powerUpCount < 15;
							// Cell bytes give a big-endian 16-bit offset, and (b + 256) % 256
							// reads the low byte as unsigned. For example, bytes 1 and -56 give
							// 256 + 200 = 456.
							x = xIter * 512 + cellData[cellIndex][spawnIndex * 7] * 256 + (cellData[cellIndex][spawnIndex * 7 + 1] + 256) % 256;
							y = yIter * 512 + cellData[cellIndex][spawnIndex * 7 + 2] * 256 + (cellData[cellIndex][spawnIndex * 7 + 3] + 256) % 256;
							x <<= 16;
							y <<= 16;

							for (int index = 0; index < 15 * 3 && mayAdd; index += 3) {
								// Fuel is skipped if any slot, free or not, already holds this
								// exact point.
								mayAdd = x != powerUps[index] || y != powerUps[index + 1];
							}
							for (int index = 0; index < 15 * 3 && mayAdd; index += 3) {
								if (powerUps[index + 2] == -1) {
									powerUps[index] = x;
									powerUps[index + 1] = y;
									powerUps[index + 2] = cellData[cellIndex][spawnIndex * 7 + 6];

									powerUpCount = Math.min(15, powerUpCount + 1);
									// The loop ends after the first slot is filled.
									index = 15 * 3;
								}
							}
						} else if (enemies != null && (cellData[cellIndex][spawnIndex * 7 + 4] & 0x0F) == 5) {

							boolean mayAdd = carCount < 15;
							int type = cellData[cellIndex][spawnIndex * 7 + 6] << 1;
							int carId = ColorWheel.random(0, carModels.length - 1);
							x = (xIter * 512 + cellData[cellIndex][spawnIndex * 7] * 256 + (cellData[cellIndex][spawnIndex * 7 + 1] + 256) % 256) / 16;
							// Vertical spawns move to an odd 16-unit column. Horizontal ones move
							// to an even row and then add the model's carLaneOffsets offset.
							if ((type % 4) == 0 && x % 2 == 0) {
								x++;
							}
							x = x * 16 << 16;
							y = (yIter * 512 + cellData[cellIndex][spawnIndex * 7 + 2] * 256 + (cellData[cellIndex][spawnIndex * 7 + 3] + 256) % 256) / 16;
							if ((type % 4) == 2 && (y % 4) % 2 != 0) {
								y--;
							}
							y = y * 16 << 16;
							if ((type % 4) == 2) {
								y += Mid.carLaneOffsets[carId] << 16;
							}

							for (int index = 0; index < 15 * 3 && mayAdd; index += 3) {
								// A spot within 64 units of a live car on both axes is rejected.
								mayAdd = enemies[index + 2] == -1 || abs(x - enemies[index]) >= 64 << 16 || abs(y - enemies[index + 1]) >= 64 << 16;
							}

							for (int index = 0; index < 15 * 3 && mayAdd; index += 3) {
								// The percent chance in byte 5 is rolled again for each free slot
								// until one passes.
								if (enemies[index + 2] == -1 &&
								ColorWheel.random(0, 100) <= cellData[cellIndex][spawnIndex * 7 + 5]) {
									enemies[index] = x;
									enemies[index + 1] = y;

									// State word: bits 0-2 hold the heading, and the shifted spawn
									// byte gives only the even headings 0, 2, 4 and 6. Bits 8-9
									// hold the car model and bits 10-12 a random 0..4. 0xFFFF0000
									// leaves 255 in bits 16-23, which means no junction has been
									// taken yet.
									enemies[index + 2] = type | 0xFFFF0000 | carId << 8 | ColorWheel.random(0, 4) << 10;

									carCount = Math.min(15, carCount + 1);

									index = 15 * 3;
								}
							}
						}
					}
				}
			}
		}
	}

	private void collectLevelItems() {
		int cellIndex;
		int entityCount;

		rivalTarget = 0;
		trashCount = 0;
		targetTrash = -1;
		lastTrash = -1;
		scoreMultiplier = 1;

		if (trashItems == null) {
			trashItems = new int[50 * 3];
		}

		// Unused entries keep -1 as their third value.
		for (cellIndex = 0; cellIndex < 50; cellIndex++) {
			trashItems[cellIndex * 3] = 0;
			trashItems[cellIndex * 3 + 1] = 0;
			trashItems[cellIndex * 3 + 2] = -1;
		}

		cellIndex = 0;

		// Here y walks the 6 columns and x the 11 rows, matching mapCells[row * 6 + column].
		for (int y = 0; y < 6 && trashCount < 50; y++) {
			for (int x = 0; x < 11 && trashCount < 50; x++) {
				cellIndex = mapCells[x * 6 + y];
				entityCount = cellData[cellIndex].length / 7;

				for (int spawnIndex = 0; spawnIndex < entityCount && trashCount < 50; spawnIndex++) {

					// 4 bit - type
					// 4 bit - level
					if ((cellData[cellIndex][spawnIndex * 7 + 4] & 0x0F) == 0) {
						// trash item

						if ((cellData[cellIndex][spawnIndex * 7 + 4] >> 4 & 0x0F) == level) {

							trashItems[trashCount * 3] = y * 512 + cellData[cellIndex][spawnIndex * 7] * 256 + (cellData[cellIndex][spawnIndex * 7 + 1] + 256) % 256;
							trashItems[trashCount * 3 + 1] = x * 512 + cellData[cellIndex][spawnIndex * 7 + 2] * 256 + (cellData[cellIndex][spawnIndex * 7 + 3] + 256) % 256;
							trashItems[trashCount * 3 + 1] <<= 16;
							trashItems[trashCount * 3] <<= 16;

							// Each entry is x, y and a value of 1..4 taken from the top two bits
							// of byte 5. trashCount ends as the number found, at most 50.
							trashItems[trashCount * 3 + 2] = (cellData[cellIndex][spawnIndex * 7 + 5] >> 6 & 0x03) + 1;
							trashCount++;
						}
					}
				}
			}
		}
	}

	private static void buildWaypoints() {
		// For example, level 14 picks gateCounts[2].
		levelTier = (level - 4) / 5;

		nextGate = 0;

		gatePositions = null;
		// Dropping the old array before the collection lets its memory be reclaimed before the new
		// one is made.
		System.gc();
		gatePositions = new int[gateCounts[levelTier] << 1];

		int y;
		int x;
		int z = 0;
		int v = 0;

		for (y = 0; y < 6; y++) {
			for (x = 0; x < 11; x++) {
				int mapIndex = x * 6 + y;

				int cellIndex = mapCells[mapIndex];

				int spawnCount = cellData[cellIndex].length / 7;
				for (int spawnIndex = 0; spawnIndex < spawnCount; spawnIndex++) {

					// 4 bit - type
					// 4 bit - level
					if ((cellData[cellIndex][spawnIndex * 7 + 4] & 0x0F) == 7) {
						if ((cellData[cellIndex][spawnIndex * 7 + 4] >> 4 & 0x0F) == level) {
							// Byte 5 is the waypoint's index. It must be below
							// gateCounts[levelTier], or the store throws.
							gatePositions[cellData[cellIndex][spawnIndex * 7 + 5] << 1] = y * 512 + cellData[cellIndex][spawnIndex * 7] * 256 + (cellData[cellIndex][spawnIndex * 7 + 1] + 256) % 256 << 16;
							gatePositions[(cellData[cellIndex][spawnIndex * 7 + 5] << 1) + 1] = x * 512 + cellData[cellIndex][spawnIndex * 7 + 2] * 256 + (cellData[cellIndex][spawnIndex * 7 + 3] + 256) % 256 << 16;
						}
					}
				}
			}
		}
	}

	private boolean isMoveBlocked(final int enemyIndex) {
		boolean blocked = false;
		int rotation = enemies[enemyIndex * 3 + 2] >> 8 & 0x03;
		int dir = enemies[enemyIndex * 3 + 2] & 0x07;
		// Headings 5..7 use the frame sizes of 3..1, so only frames 0..4 are read.
		if (dir > 4) {
			dir = 8 - dir;
		}

		final int enemyX = enemies[enemyIndex * 3] >> 16;
		final int enemyY = enemies[enemyIndex * 3 + 1] >> 16;

		final int[] corners = new int[] {0, 0, 0, 0, 0, 0, 0, 0};

		for (int index = 0; index < corners.length; index += 2) {

			// Index 0 is right-bottom, 2 is left-bottom, 4 is right-top and 6 is left-top. Half
			// extents are shrunk by 2 units so touching frames do not count.
			corners[index] = enemyX + (1 - ((index >> 1) % 2 << 1)) * ((carModels[rotation].getFrameWidth(dir) >> 1) - 2);
			corners[index + 1] = enemyY + (1 - (index >> 2 << 1)) * ((carModels[rotation].getFrameHeight(dir) >> 1) - 2);
		}

		final int enemyLeft = corners[2];
		final int enemyRight = corners[0];
		final int enemyTop = corners[7];
		final int enemyBottom = corners[1];

		final int size = (Vehicle.getInstance().getSlipHeading() / Vehicle.angleStep + 1) % 24 >> 1;

		final int playerX = Vehicle.getInstance().pos[0] >> 16;
		final int playerY = Vehicle.getInstance().pos[1] >> 16;

		for (int index = 0; index < 4 && !blocked; index++) {

			// The player box comes from bounds, which holds 4 values (left, top, right and bottom
			// offsets) for each heading bucket 0..11.
			blocked = corners[index << 1] >= playerX + Vehicle.getInstance().bounds[size * 4] && corners[index << 1] <= playerX + Vehicle.getInstance().bounds[size * 4 + 2] &&
					corners[(index << 1) + 1] >= playerY + Vehicle.getInstance().bounds[size * 4 + 1] && corners[(index << 1) + 1] <= playerY + Vehicle.getInstance().bounds[size * 4 + 3];

			// An overlap only stops the car while actionState is nonzero, or while the player is
			// not shielded and cheatsEntered[1] is unset. Otherwise it is cleared and the car
			// drives through.
			if (blocked) {
				if (actionState != 0) {
					continue;
				}
				if (!Vehicle.isShielded() && !cheatsEntered[1]) {
					continue;
				}
			}

			blocked = false;
		}

		final int[] otherCorners = new int[] {0, 0, 0, 0, 0, 0, 0, 0};

		for (int otherEnemyIndex = 0; otherEnemyIndex < 15 && !blocked; otherEnemyIndex++) {
			if (enemyIndex != otherEnemyIndex) {
				if (enemies[otherEnemyIndex * 3 + 2] != -1) {
					rotation = enemies[otherEnemyIndex * 3 + 2] >> 8 & 0x03;
					dir = enemies[otherEnemyIndex * 3 + 2] & 0x07;
					if (dir > 4) {
						dir = 8 - dir;
					}

					final int otherEnemyX = enemies[otherEnemyIndex * 3] >> 16;
					final int otherEnemyY = enemies[otherEnemyIndex * 3 + 1] >> 16;

					final int otherEnemyRight = otherEnemyX + (carModels[rotation].getFrameWidth(dir) >> 1) - 2;
					final int otherEnemyLeft = otherEnemyX - (carModels[rotation].getFrameWidth(dir) >> 1) + 2;
					final int otherEnemyBottom = otherEnemyY + (carModels[rotation].getFrameHeight(dir) >> 1) - 2;
					final int otherEnemyTop = otherEnemyY - (carModels[rotation].getFrameHeight(dir) >> 1) + 2;

					otherCorners[0] = otherCorners[4] = otherEnemyLeft;
					otherCorners[2] = otherCorners[6] = otherEnemyRight;
					otherCorners[1] = otherCorners[3] = otherEnemyTop;
					otherCorners[5] = otherCorners[7] = otherEnemyBottom;

					for (int index = 0; index < 4 && !blocked; index++) {
						blocked = corners[index << 1] >= otherEnemyLeft && corners[index << 1] <= otherEnemyRight &&
								corners[(index << 1) + 1] >= otherEnemyTop && corners[(index << 1) + 1] <= otherEnemyBottom;
					}

					// The reverse test catches a smaller car lying wholly inside this one, where
					// none of this car's corners fall inside the other.
					for (int index = 0; index < 4 && !blocked; index++) {
						blocked =
						otherCorners[index << 1] >= enemyLeft && otherCorners[index << 1] <= enemyRight &&
								otherCorners[(index << 1) + 1] >= enemyTop && otherCorners[(index << 1) + 1] <= enemyBottom;
					}
				}
			}
		}

		return blocked;
	}

	private void moveObstacles() {
		final int[] lastXY = new int[] {0, 0};
		int cellLast, cellNow;
		int dirLast, dirNow;
		int rotationLast;
		boolean blocked, shouldFreeze;
		for (int enemyIndex = 0; enemyIndex < 15 && enemies != null; enemyIndex++) {
			if (enemies[enemyIndex * 3 + 2] != -1) {

				lastXY[0] = enemies[enemyIndex * 3];
				lastXY[1] = enemies[enemyIndex * 3 + 1];

				dirNow = enemies[enemyIndex * 3 + 2] & 0x07;
				rotationLast = enemies[enemyIndex * 3 + 2] >> 8 & 0x03;

				cellLast = (enemies[enemyIndex * 3 + 1] >> 16) / 512 % 11 * 6 + (enemies[enemyIndex * 3] >> 16) / 512 % 6;

				switch (dirNow) {
					case 0:
						enemies[enemyIndex * 3 + 1] -= 5 << 16;
						break;
					case 1:
						// The long multiply keeps 5 * cosine(45) << 16 from overflowing int before
						// the shift scales it back.
						enemies[enemyIndex * 3] += 5L * cosine(45) << 16 >> shiftAmount;
						enemies[enemyIndex * 3 + 1] -= 5L * cosine(45) << 16 >> shiftAmount;
						break;
					case 2:
						enemies[enemyIndex * 3] += 5 << 16;
						break;

					case 3:
						enemies[enemyIndex * 3] += 5L * cosine(45) << 16 >> shiftAmount;
						enemies[enemyIndex * 3 + 1] += 5L * cosine(45) << 16 >> shiftAmount;
						break;
					case 4:
						enemies[enemyIndex * 3 + 1] += 5 << 16;
						break;
					case 5:
						enemies[enemyIndex * 3] -= 5L * cosine(45) << 16 >> shiftAmount;
						enemies[enemyIndex * 3 + 1] += 5L * cosine(45) << 16 >> shiftAmount;
						break;
					case 6:
						enemies[enemyIndex * 3] -= 5 << 16;
						break;
					case 7:
						enemies[enemyIndex * 3] -= 5L * cosine(45) << 16 >> shiftAmount;
						enemies[enemyIndex * 3 + 1] -= 5L * cosine(45) << 16 >> shiftAmount;
						break;
				}

				// A blocked car goes back to its old spot and keeps its turn state this frame.
				shouldFreeze = blocked = isMoveBlocked(enemyIndex);

				if (blocked) {
					enemies[enemyIndex * 3] = lastXY[0];
					enemies[enemyIndex * 3 + 1] = lastXY[1];
				}

				cellNow = (enemies[enemyIndex * 3 + 1] >> 16) / 512 % 11 * 6 + (enemies[enemyIndex * 3] >> 16) / 512 % 6;

				int lastSplineIndex = enemies[enemyIndex * 3 + 2] >> 16 & 0xFF;
				if (cellNow != cellLast) {
					// Junction indices are per cell, so entering a new cell clears the memory. -1
					// is stored as 255, the same as the spawn value.
					lastSplineIndex = -1;
				}

				int rotationDir = enemies[enemyIndex * 3 + 2] >> 6 & 0x01;

				int freezeFrames = enemies[enemyIndex * 3 + 2] >> 3 & 0x07;
				dirLast = dirNow;

				if (!shouldFreeze) {

					if (freezeFrames > 0) {
						freezeFrames--;
						// rotationDir 0 steps the heading +1 each frame and 1 steps it -1. The +8
						// keeps the modulo non-negative.
						dirNow = (dirLast + 8 + (1 - (rotationDir << 1))) % 8;

						// On reaching an axis heading, the cross coordinate snaps to the 16-unit
						// grid. Horizontal headings also add the model's carLaneOffsets offset, as
						// spawning does.
						if (dirNow == 2 || dirNow == 6) {
							enemies[enemyIndex * 3 + 1] = enemies[enemyIndex * 3 + 1] >> 16;
							enemies[enemyIndex * 3 + 1] = enemies[enemyIndex * 3 + 1] / 16 * 16;
							enemies[enemyIndex * 3 + 1] += Mid.carLaneOffsets[rotationLast];
							enemies[enemyIndex * 3 + 1] <<= 16;
						} else if (dirNow == 0 || dirNow == 4) {
							enemies[enemyIndex * 3] = enemies[enemyIndex * 3] >> 16;
							enemies[enemyIndex * 3] = enemies[enemyIndex * 3] / 16 * 16;
							enemies[enemyIndex * 3] <<= 16;
						}

					} else {

						final int workX = enemies[enemyIndex * 3] >> 16;
						final int workY = enemies[enemyIndex * 3 + 1] >> 16;
						final int cellIndex = mapCells[workY / 512 % 11 * 6 + workX / 512 % 6];
						final int roomIndex = workY / 64 % 8 * 8 + workX / 64 % 8;
						final int sectorIndex = workY / 16 % 4 * 4 + workX / 16 % 4;
						final int spawnCount = cellData[cellIndex].length / 7;

						boolean junctionFound = false;
						for (int spawnIndex = 0; spawnIndex < spawnCount && !junctionFound; spawnIndex++) {
							// 4 bit - type

							if (spawnIndex != lastSplineIndex) {
								if ((cellData[cellIndex][spawnIndex * 7 + 4] & 0x0F) == 6) {
									int crossX = cellData[cellIndex][spawnIndex * 7] * 256 + (cellData[cellIndex][spawnIndex * 7 + 1] + 256) % 256;
									int crossY = cellData[cellIndex][spawnIndex * 7 + 2] * 256 + (cellData[cellIndex][spawnIndex * 7 + 3] + 256) % 256;
									int crossRoomIndex = crossY / 64 % 8 * 8 + crossX / 64 % 8;
									// Within the 64-unit room, only odd 16-unit columns on even
									// 16-unit rows qualify.
									boolean laneMatch = sectorIndex / 4 % 2 != sectorIndex % 2 && sectorIndex % 2 == 1;
									if (roomIndex == crossRoomIndex && laneMatch) {

										junctionFound = true;
										lastSplineIndex = spawnIndex;

										byte routeMask = cellData[cellIndex][spawnIndex * 7 + 5];
										int newDirection = 0;

										// Byte 5 holds one bit per allowed heading. With no bit
										// set this loop never ends.
										do {
											newDirection = ColorWheel.random(0, 7);
										} while ((routeMask >> newDirection & 0x01) == 0);

										int deltaMin = Math.min(newDirection, dirLast);
										int deltaMax = Math.max(newDirection, dirLast);

										int deltaDirect = deltaMax - deltaMin;
										int deltaIndirect = deltaMin + 8 - deltaMax;

										// The car turns the short way round. For example, going
										// from heading 1 to 7 gives direct 6 and indirect 2, so
										// there are 2 steps with rotationDir 1, stepping 1, 0, 7.
										freezeFrames = Math.min(deltaDirect, deltaIndirect);

										if (deltaMax == newDirection) {
											rotationDir = freezeFrames == deltaMax - deltaMin ? 0 : 1;
										} else {
											rotationDir = freezeFrames == deltaMax - deltaMin ? 1 : 0;
										}
									}
								}
							}
						}
					}
				}

				// This keeps the car model, the random field and the top byte. Heading, turn
				// steps, turn side and last junction are rewritten from the locals below.
				enemies[enemyIndex * 3 + 2] &= 0xFF00FF00;
				enemies[enemyIndex * 3 + 2] |= dirNow & 0x07;
				enemies[enemyIndex * 3 + 2] |= freezeFrames << 3 & 0x38;
				enemies[enemyIndex * 3 + 2] |= rotationDir << 6 & 0x40;
				enemies[enemyIndex * 3 + 2] |= lastSplineIndex << 16 & 0xFF0000;
			}
		}
	}
    public int bufferColumn = 0;
    public int countdown = 0;
    public static int dumpCount;
    public static int dumpHue;

    private void updateTargets() {
        int reached = -1;
        if (levelMode[level] == 1) {
            if (rivalTarget != -1) {
                // Coordinates are 16.16 fixed point. Subtraction binds tighter than >>, so this is
                // the pixel offset from the camera.
                int screenX = trashItems[rivalTarget * 3] - cameraPos[0] >> 16;
                int screenY = trashItems[rivalTarget * 3 + 1] - cameraPos[1] >> 16;
                // Visible means within a 32-pixel margin around the 240x320 screen.
                if (screenX >= -32 && screenX <= 240 + 32 && screenY >= -32 && screenY <= 320 + 32) {
                    rivalPos[0] = trashItems[rivalTarget * 3] >> 16;
                    rivalPos[1] = trashItems[rivalTarget * 3 + 1] >> 16;
                    // The trash item just reached is kept out of the search below.
                    reached = rivalTarget;
                    rivalTarget = -1;
                }
            }
            if (rivalTarget == -1) {
                // This is a squared-distance ceiling; if no live trash item is closer,
                // rivalTarget stays -1.
                int nearest = 41156608;
                for (int i = 0; i < 50; ++i) {
                    if (trashItems[i * 3 + 2] != -1 && i != reached) {
                        int dx = abs((trashItems[i * 3] >> 16) - rivalPos[0]);
                        int dy = abs((trashItems[i * 3 + 1] >> 16) - rivalPos[1]);
                        if (dx * dx + dy * dy < nearest) {
                            nearest = dx * dx + dy * dy;
                            rivalTarget = i;
                            // Manhattan distance in whole 64-pixel tiles, times the level's delay:
                            // offsets 200 and 130 give 3 + 2 = 5 tiles.
                            rivalDelay = (dx / 64 + dy / 64) * carDelays[level];
                        }
                    }
                }
            }
        } else if (levelMode[level] == 2) {
            // Shifts bind after the multiply, so the product is scaled up by 2^11 and then down by
            // shiftAmount.
            rivalPos[1] += rivalSpeed * -cosine(rivalAngle) << 11 >> shiftAmount;
            rivalPos[0] += rivalSpeed * sine(rivalAngle) << 11 >> shiftAmount;
            if (phase == 1) {
                // Accelerates by 32 per update up to the lane's cap, while phases 2 and 3 brake by
                // 16 down to 0.
                rivalSpeed = Math.min(rivalTopSpeeds[levelTier], rivalSpeed + 32);
            } else if (phase == 3 || phase == 2) {
                rivalSpeed = Math.max(0, rivalSpeed - 16);
            }
            // Adding 360 keeps the sum non-negative before the modulo while rivalTurn *
            // Vehicle.angleStep stays above -360. Turning stops only when the angle lands exactly
            // on rivalTargetAngle.
            rivalAngle = (rivalAngle + 360 + rivalTurn * Vehicle.angleStep) % 360;
            if (rivalAngle == rivalTargetAngle) {
                rivalTurn = 0;
            }
            int rivalX = rivalPos[0] >> 16;
            int rivalY = rivalPos[1] >> 16;
            // The map repeats every 6 cells across and 11 cells down, each cell 512 pixels wide.
            short cell = mapCells[(rivalY / 512) % 11 * 6 + (rivalX / 512) % 6];
            // index of the 64-pixel tile inside the 8x8 map cell
            int tile = 8 * ((rivalY / 64) % 8) + (rivalX / 64) % 8;
            boolean turned = false;
            for (int j = 0; j < cellData[cell].length / 7; ++j) {
                // The low nibble of byte 4 is the record type. Type 6 sets a new heading, and turned
                // lets only the first matching one apply per update.
                if ((cellData[cell][j * 7 + 4] & 0xF) == 6 && !turned) {
                    // Records in cellData are 7 bytes. A signed high byte and an unsigned low byte
                    // form x (bytes 0 and 1) and y (bytes 2 and 3). (b + 256) % 256 turns a
                    // negative low byte into 0..255, so bytes 1 and -128 give 384.
                    int markX = cellData[cell][j * 7] * 256 + (cellData[cell][j * 7 + 1] + 256) % 256;
                    // Only the 64-pixel tile within the cell is compared, in the same layout as
                    // tile, so the marker fires whenever the player is on that tile.
                    if (tile == (cellData[cell][j * 7 + 2] * 256 + (cellData[cell][j * 7 + 3] + 256) % 256) / 64 % 8 * 8 + (markX / 64) % 8) {
                        // Byte 6 counts steps of 45 degrees, e.g. 2 gives 90.
                        rivalTargetAngle = cellData[cell][j * 7 + 6] * 90 >> 1;
                        int targetAngle = rivalTargetAngle;
                        int currentAngle = rivalAngle;
                        // Heading 0 counts as 360 when the car is past 180, and a car at 0 counts
                        // as 360 when heading for 270, so both turns take the short way across the
                        // wrap.
                        if (targetAngle == 0 && currentAngle > 180) {
                            targetAngle = 360;
                        } else if (currentAngle == 0 && targetAngle == 270) {
                            currentAngle = 360;
                        }
                        if (currentAngle != targetAngle) {
                            // Only the sign of the difference is kept, so rivalTurn becomes +1 or -1.
                            rivalTurn = (targetAngle - currentAngle) / abs(targetAngle - currentAngle);
                        }
                        turned = true;
                    }
                } else if ((cellData[cell][j * 7 + 4] & 0xF) == 7 && (cellData[cell][j * 7 + 4] >> 4 & 0xF) == level && (cellData[cell][j * 7 + 6] & 0x1) == 0x1 && phase == 1) {
                    int gateX = cellData[cell][j * 7] * 256 + (cellData[cell][j * 7 + 1] + 256) % 256;
                    if (tile == (cellData[cell][j * 7 + 2] * 256 + (cellData[cell][j * 7 + 3] + 256) % 256) / 64 % 8 * 8 + (gateX / 64) % 8) {
                        outOfFuel = false;
                        showMessage(8, (byte) 0, (byte) 0, texts[80]);
                        endRace();
                    }
                }
            }
        }
    }

    private void paintRace(Graphics subject) {
        subject.setClip(0, 0, 240, 320);
        drawMapBuffer(subject);
        drawWorld(subject);
        drawCars(subject);
        // The clip is reset to the full screen before the status layers.
        subject.setClip(0, 0, 240, 320);
        paintStatus(subject);
        Vehicle.getInstance().drawPowerups(subject);
        drawMessagePanel(subject);
        if (phase == 1) {
            drawTaperedLine(subject, 229, 314, 5, false, -1);
        }
        switch (phase) {
            case 0: {
                // The countdown sprite appears only below 50.
                if (countdown < 5 * 10) {
                    int x = 120;
                    // The frame index comes from the tens of countdown, so 39 gives frame 2. Below
                    // 16, frames 4 to 7 cycle, and 12 gives 7.
                    int frame = countdown / 10 - 1;
                    if (countdown < 16) {
                        frame = 4 + (15 - countdown) % 4;
                    }
                    // Each number slides in from the left and out to the right: 39 puts it at x 0
                    // and 38 at 60, while 31 puts it at 180 and 30 at 240.
                    if (countdown % 10 > 7 && countdown > 10) {
                        x = 120 - (countdown % 10 - 7) * 120 / 2;
                    } else if (countdown % 10 < 2 && countdown >= 2 * 10) {
                        x = 120 + (2 - countdown % 10) * 120 / 2;
                    }
                    countdownSprite.paintParts(subject, frame, x, 160, 0);
                }
                drawFade(subject, true, 70, 2);
                break;
            }
            case 2: {
                drawFade(subject, false, 10, 2);
                break;
            }
            case 3: {
                drawFade(subject, false, 10, 2);
                break;
            }
            case 4: {
                subject.setClip(0, 0, 240, 320);
                subject.setColor(0);
                subject.fillRect(0, 0, 240, borderImage.getHeight());
                subject.fillRect(0, 320 - borderImage.getHeight(), 240, borderImage.getHeight());
                // The border is tiled down the left edge in steps of its height.
                for (int k = 0; k < 320; k += borderImage.getHeight()) {
                    subject.drawImage(borderImage, 0, k, Graphics.TOP | Graphics.LEFT);
                }
                menuFont.setStyle(1);
                menuFont.drawBoxedText(subject, texts[mode], 0, 0, 240, 40, Graphics.VCENTER | Graphics.HCENTER);
                paintList(subject);
                paintHints(subject, 1);
                subject.setColor(-8947849);
                subject.drawLine(0, borderImage.getHeight(), 240, borderImage.getHeight());
                subject.drawLine(0, 320 - borderImage.getHeight(), 240, 320 - borderImage.getHeight());
                break;
            }
            default:
                break;
        }
    }

    private void paintStory(Graphics subject, int story) {
        subject.setColor(-16777216);
        subject.fillRect(0, 0, 240, 320);
        int textY = 0;
        int textIndex = 0;
        titleFont.setStyle(3);
        titleFont.drawText(subject, texts[55], 2, 300, Graphics.VCENTER | Graphics.LEFT);
        titleFont.drawText(subject, texts[56], 238, 300, Graphics.VCENTER | Graphics.RIGHT);
        titleFont.setStyle(0);
        if (storyImages != null && storyImages[storyPage] != null) {
            subject.drawImage(storyImages[storyPage], 0, 10, Graphics.TOP | Graphics.LEFT);
            // The text starts below the image only when one is drawn.
            textY = 160;
        }
        // Toggling on every paint makes the overlay blink on alternate frames, only for storyPage
        // 1 with story 0.
        if (story == 0 && storyPage == 1) {
            overlayShown = !overlayShown;
            if (overlayShown) {
                subject.setClip(0, 10, storyImages[storyPage].getWidth(), storyImages[storyPage].getHeight());
                for (int l = 0; l < storyImages[storyPage].getHeight(); l += overlayImage.getHeight()) {
                    subject.drawImage(overlayImage, 0, l + 10, Graphics.TOP | Graphics.LEFT);
                }
                subject.setClip(0, 0, 240, 320);
            }
        }
        switch (story) {
            case 0: {
                textIndex = 85;
                break;
            }
            case 1: {
                textIndex = 88;
                break;
            }
        }
        // The text index is 85 or 88 plus storyPage; any other story gives texts[storyPage].
        textIndex += storyPage;
        short[][] lines = titleFont.wrap(texts[textIndex].toCharArray(), 240);
        titleFont.setStyle(2);
        titleFont.drawText(subject, texts[textIndex].toCharArray(), 0, textY, 240, 320 - textY, Graphics.VCENTER | Graphics.HCENTER, lines);
    }

    /**
     * Zero-pads to the given number of digits: (7, 4) gives "0007". A wider value is not cut, so
     * (123, 2) gives "123".
     */
    private static String formatNumber(int value, int digits) {
        int i = 1;
        for (int k = 1; k < digits; k++) i *= 10;
        String t = "";
        while (i > 1) {
            t = new StringBuffer().append(t).append(value / i).toString();
            value %= i;
            i /= 10;
        }
        t = new StringBuffer().append(t).append(value).toString();
        return t;
    }

    private void paintStatus(Graphics subject) {
        String text = null;
        hudSprite.paintAnchored(subject, 0, Mid.hudLayout[0], Mid.hudLayout[1], 0, Graphics.TOP | Graphics.LEFT);
        // The bar has 13 segments, and any non-zero fuel shows at least one: 500 gives
        // 500*13/1000+1 = 7.
        int segments = (Vehicle.getInstance().getFuel() == 0) ? 0 : Math.min(13, Vehicle.getInstance().getFuel() * 13 / 1000 + 1);
        for (int k = 0; k < segments; k++) {
            int frame = 3;
            // Segments 0 to 4 use frame 3, 5 to 8 use frame 4, and 9 to 12 use frame 5.
            if (k > 8) {
                frame = 5;
            } else if (k > 4) {
                frame = 4;
            }
            hudSprite.paintAnchored(subject, frame, Mid.hudLayout[2] + k * 5, Mid.hudLayout[3], 0, Graphics.TOP | Graphics.LEFT);
        }
        for (int k = segments; k < 13; ++k) {
            hudSprite.paintAnchored(subject, 10, Mid.hudLayout[2] + k * 5, Mid.hudLayout[3], 0, Graphics.TOP | Graphics.LEFT);
        }
        if (levelMode[level] == 0) {
            hudSprite.paintAnchored(subject, 1, Mid.hudLayout[4], Mid.hudLayout[5], 0, Graphics.TOP | Graphics.LEFT);
            // Shows the trash carried against the goal still left, floored at 0.
            text = new StringBuffer().append(formatNumber(Vehicle.getInstance().getLoad(), 2)).append("/").append(formatNumber(Math.max(0, levelGoals[level] - delivered), 2)).toString();
            numberFont.drawText(subject, text, Mid.hudLayout[6], Mid.hudLayout[7], Graphics.TOP | Graphics.LEFT);
        } else if (levelMode[level] == 1) {
            text = formatNumber(Vehicle.getInstance().getLoad(), 2);
            hudSprite.paintAnchored(subject, 7, Mid.hudLayout[20], Mid.hudLayout[21], 0, Graphics.TOP | Graphics.LEFT);
            numberFont.drawText(subject, text, Mid.hudLayout[22], Mid.hudLayout[23], Graphics.TOP | Graphics.LEFT);
            text = formatNumber(rivalLoad, 2);
            hudSprite.paintAnchored(subject, 8, Mid.hudLayout[24], Mid.hudLayout[25], 0, Graphics.TOP | Graphics.LEFT);
            numberFont.drawText(subject, text, Mid.hudLayout[26], Mid.hudLayout[27], Graphics.TOP | Graphics.LEFT);
        }
        if (levelMode[level] != 2) {
            hudSprite.paintAnchored(subject, 6, Mid.hudLayout[12], Mid.hudLayout[13], 0, Graphics.TOP | Graphics.LEFT);
            text = formatNumber(raceScore, 7);
            numberFont.drawText(subject, text, Mid.hudLayout[14], Mid.hudLayout[15], Graphics.TOP | Graphics.LEFT);
            hudSprite.paintAnchored(subject, 2, Mid.hudLayout[8], Mid.hudLayout[9], 0, Graphics.TOP | Graphics.LEFT);
            // Phase 0 shows the level best, and phases 2 and 3 show 0.
            text = formatNumber((phase == 0) ? timeLimits[level] : ((phase == 2 || phase == 3) ? 0 : countdown), 4);
            // The timer is bold at 10 or less and on even values up to 30, so it flashes near the
            // end.
            if (phase == 1 && (countdown <= 10 || (countdown <= 30 && countdown % 2 == 0))) {
                redNumberFont.drawText(subject, text, Mid.hudLayout[10], Mid.hudLayout[11], Graphics.TOP | Graphics.LEFT);
            } else {
                numberFont.drawText(subject, text, Mid.hudLayout[10], Mid.hudLayout[11], Graphics.TOP | Graphics.LEFT);
            }
        }
        paintMinimap(subject);
    }

    private void paintMinimap(Graphics subject) {
        // pulse flips parity every 640 units of now, pulsing the dots between sizes 2 and 4.
        int pulse = (int) (now / 640L);
        hudSprite.paintAnchored(subject, 9, Mid.minimapCenter[0], Mid.minimapCenter[1], 0, Graphics.VCENTER | Graphics.HCENTER);
        subject.setColor(65535);
        subject.fillRect(Mid.minimapCenter[0] - (1 + pulse % 2), Mid.minimapCenter[1] - (1 + pulse % 2), (2 + 2 * (pulse % 2)), (2 + 2 * (pulse % 2)));
        if (levelMode[level] != 2) {
            subject.setColor(-13312);
            if (trashItems != null) {
                for (int k = 0; k < 50; ++k) {
                    if (trashItems[k * 3 + 2] != -1) {
                        // Offsets are scaled 16 pixels to one minimap pixel and clamped to radius
                        // 28.
                        drawDot(subject, (trashItems[k * 3 + 0] - Vehicle.getInstance().pos[0] >> 16) / 16, (trashItems[k * 3 + 1] - Vehicle.getInstance().pos[1] >> 16) / 16, 28, (2 + 2 * (pulse % 2)));
                    }
                }
            }
            if (levelMode[level] == 0 && Vehicle.getInstance().getLoad() > 0) {
                subject.setColor(255 + 255 * 65536);
                for (int l = 0; l < dumpCount; ++l) {
                    // dumpSpots hold plain pixels, so only the vehicle position is shifted
                    // down.
                    drawDot(subject, (dumpSpots[l * 3 + 0] - (Vehicle.getInstance().pos[0] >> 16)) / 16, (dumpSpots[l * 3 + 1] - (Vehicle.getInstance().pos[1] >> 16)) / 16, 28, (3 + 2 * (pulse % 2)));
                }
            }
        } else {
            subject.setColor(-16759553);
            drawDot(subject, (rivalPos[0] - Vehicle.getInstance().pos[0] >> 16) / 16, (rivalPos[1] - Vehicle.getInstance().pos[1] >> 16) / 16, 28, (2 + 2 * (pulse % 2)));
            subject.setColor(-65536);
            // The current waypoint is red, or white when it is the last one.
            if (nextGate == gateCounts[levelTier] - 1) {
                subject.setColor(-1);
            }
            if (nextGate < gateCounts[levelTier]) {
                drawDot(subject, (gatePositions[nextGate << 1] - Vehicle.getInstance().pos[0] >> 16) / 16, (gatePositions[(nextGate << 1) + 1] - Vehicle.getInstance().pos[1] >> 16) / 16, 28, (2 + 2 * (pulse % 2)));
            }
            if (nextGate < gateCounts[levelTier] - 1) {
                subject.setColor(7798784);
                drawDot(subject, (gatePositions[(nextGate << 1) + 2] - Vehicle.getInstance().pos[0] >> 16) / 16, (gatePositions[(nextGate << 1) + 3] - Vehicle.getInstance().pos[1] >> 16) / 16, 28, (2 + 2 * (pulse % 2)));
            }
        }
    }

    private static void drawDot(Graphics g, int dx, int dy, int radius, int size) {
        // clamp points outside the radius onto the minimap edge
        if (dx * dx + dy * dy > radius * radius) {
            // The squared length exceeds radius squared, so length is at least radius and the
            // divisions never divide by zero; (60, 0) becomes (28, 0).
            int length = (int) sqrt(dx * dx + dy * dy);
            dx = dx * radius / length;
            dy = dy * radius / length;
        }
        int px = Mid.minimapCenter[0] + dx;
        int py = Mid.minimapCenter[1] + dy;
        g.fillRect(px - size / 2, py - size / 2, size, size);
    }

    // Integer square root, computed bit by bit.
    private static long sqrt(long nval) {
        long result = 0L;
        // Starting at bit 15 caps the root at 65535, so only inputs below 2^32 get an exact floor
        // root; larger ones stay at 65535.
        long xc = 32768L;
        long ex = 15L;
        do {
            // Because xc is 2^ex, (2*result + xc) << ex equals (result + xc)^2 - result^2, so a
            // bit is kept only while the square still fits. Result is the floor root, e.g. 30
            // gives 5.
            final long n = (2L * result + xc) << (int) ex--;
            if (nval >= n) {
                result += xc;
                nval -= n;
            }
            xc >>= 1;
        } while (xc > 0L);
        return (int) result;
    }

    private void paintTrash(Graphics subject) {
        for (int k = 0; k < 50; ++k) {
            if (trashItems[k * 3 + 2] != -1) {
                int screenX = trashItems[k * 3] - cameraPos[0] >> 16;
                int screenY = trashItems[k * 3 + 1] - cameraPos[1] >> 16;
                if (screenX >= -32 && screenX <= 240 + 32 && screenY >= -32 && screenY <= 320 + 32) {
                    trashCanSprite.playSequence(subject, 0, now, screenX, screenY, 0, true);
                    int dx = abs(trashItems[k * 3] - Vehicle.getInstance().pos[0]) >> 16;
                    int dy = abs(trashItems[k * 3 + 1] - Vehicle.getInstance().pos[1]) >> 16;
                    // Applies within 128 pixels on both axes and only while actionState is 0.
                    if (dx <= 64 * 2 && dy <= 64 * 2 && actionState == 0) {
                        showHint(2);
                    }
                    // Entry 2 gives how many extra sequence layers are drawn on top.
                    for (int m = 0; m < trashItems[k * 3 + 2]; ++m) {
                        trashCanSprite.playSequence(subject, m + 1, now, screenX, screenY, 0, true);
                    }
                }
            }
        }
        if (Vehicle.getInstance().getLoad() > 0 && levelMode[level] == 0) {
            int cameraX = cameraPos[0] >> 16;
            int cameraY = cameraPos[1] >> 16;
            dumpHue += dumpHueStep;
            // Direction reverses only on exactly 0 or 180, so dumpHueStep must divide 180 for the
            // hue to bounce.
            if (dumpHue == 0 || dumpHue == 180) {
                dumpHueStep = -dumpHueStep;
            }
            subject.setColor(ColorWheel.fromHsv(dumpHue, 100, 100));
            for (int spot = 0; spot < dumpCount; ++spot) {
                int ringX = dumpSpots[spot * 3] - cameraX;
                int ringY = dumpSpots[spot * 3 + 1] - cameraY;
                // The inset cycles from 0 to 31, shrinking the circle from 64 down to 2 pixels
                // wide.
                int insetX = (int) (now * 3L / 80L) % 32;
                int insetY = (int) (now * 3L / 80L) % 32;
                // Culls rings lying wholly off screen.
                if (ringX >= -64 && ringX < 240 && ringY >= -64 && ringY < 320) {
                    subject.drawArc(ringX + insetX, ringY + insetY, 64 - (insetX << 1), 64 - (insetY << 1), 0, 360);
                }
            }
        }
    }

    private void paintItems(Graphics subject) {
        for (int k = 0; k < 15; ++k) {
            if (powerUps[k * 3 + 2] != -1) {
                int screenX = powerUps[k * 3] - cameraPos[0] >> 16;
                int screenY = powerUps[k * 3 + 1] - cameraPos[1] >> 16;
                if (screenX >= -32 && screenX <= 240 + 32 && screenY >= -32 && screenY <= 320 + 32) {
                    // Only states 0 to 4 are drawn, with frame 2 + state shown 17 pixels above.
                    if (powerUps[k * 3 + 2] <= 4) {
                        itemSprites.playSequence(subject, 0, now, screenX, screenY, 0, true);
                        itemSprites.paintAnchored(subject, 2 + powerUps[k * 3 + 2], screenX, screenY - 17, 0, Graphics.VCENTER | Graphics.HCENTER);
                        itemSprites.playSequence(subject, 1, now, screenX, screenY, 0, true);
                        int dx = abs(powerUps[k * 3] - Vehicle.getInstance().pos[0]) >> 16;
                        int dy = abs(powerUps[k * 3 + 1] - Vehicle.getInstance().pos[1]) >> 16;
                        if (dx <= 64 * 2 && dy <= 64 * 2 && actionState == 0) {
                            showHint(12);
                        }
                    }
                }
            }
        }
    }

    private void paintObstacles(Graphics subject) {
        for (int k = 0; k < 15; ++k) {
            if (enemies[k * 3 + 2] != -1) {
                int screenX = enemies[k * 3] - cameraPos[0] >> 16;
                int screenY = enemies[k * 3 + 1] - cameraPos[1] >> 16;
                // The cull margin here is 16, half that of the other layers.
                if (screenX >= -16 && screenX <= 240 + 16 && screenY >= -16 && screenY <= 320 + 16) {
                    int mirror = 0;
                    // Packed entry: bits 8-9 pick the car model, bits 10-12 the frame, and bits
                    // 0-2 the direction.
                    int model = enemies[k * 3 + 2] >> 8 & 0x3;
                    int frame = enemies[k * 3 + 2] >> 10 & 0x7;
                    int heading = enemies[k * 3 + 2] & 0x7;
                    int sequence = heading;
                    // directions 4..7 reuse frames 4..1 mirrored
                    if (heading >= 4) {
                        mirror = 8192;
                        sequence = 8 - heading;
                    }
                    carModels[model].setFrame(frame);
                    carModels[model].playSequence(subject, sequence, now, screenX, screenY, mirror, true);
                    int dx = abs(enemies[k * 3] - Vehicle.getInstance().pos[0]) >> 16;
                    int dy = abs(enemies[k * 3 + 1] - Vehicle.getInstance().pos[1]) >> 16;
                    if (dx <= 64 * 2 && dy <= 64 * 2 && actionState == 0) {
                        showHint(10);
                    }
                }
            }
        }
    }
    /**
     * Draws the avatar panel and, in panel mode 2, the framed message box with its text.
     */
    private static void drawMessagePanel(Graphics g) {
        // --- Avatar panel, flipped by the selected side ---
        int avatarX = 0;
        int flipFlag = 0;
        if (panelSide == 1) {
            flipFlag = 8192;   // horizontal flip
        }
        if (panelMode == 1) {
            // The panel slides in from its edge.
            if (panelSide == 0) {
                // On the left the panel stays at or left of x 0. Steps 0 to 5 give 0, and step 10
                // gives -128.
                avatarX = Math.min(0, 128 - 128 * panelStep / 5);
            } else {
                // On the right the panel stays at or right of x 240. Steps 0 to 5 give 240, and
                // step 10 gives 368.
                avatarX = Math.max(240, 240 + 128 * (panelStep - 5) / 5);
            }
        } else if (panelMode == 2 && panelSide == 1) {
            avatarX = 240;
        }
        if (panelMode != 0) {
            avatarSprite.playSequence(g, avatarSequence, now, avatarX, 320, flipFlag, true);
        }

        // --- Message box: fill, 4 corners, tiled border strips, ornament and text ---
        if (panelMode == 2 && messageText != null) {
            g.setColor(0xFFEECCBB);

            int boxX = Mid.messageBoxX[messageType];
            int boxY = Mid.messageBoxY[messageType];
            if (messageType == 0) {
                // Layout 0 sits on the bottom edge of the 320-pixel screen, and on the right side
                // it moves to x 0.
                boxY = 320 - Mid.messageBoxHeight[messageType];
                if (panelSide == 1) boxX = 0;
            }

            g.fillRect(boxX, boxY, Mid.messageBoxWidth[messageType], Mid.messageBoxHeight[messageType]);

            // corners
            avatarSprite.paintAnchored(g, 29, boxX, boxY, 0, Graphics.BOTTOM | Graphics.RIGHT);
            avatarSprite.paintAnchored(g, 30, boxX + Mid.messageBoxWidth[messageType], boxY, 0, Graphics.BOTTOM | Graphics.LEFT);
            avatarSprite.paintAnchored(g, 31, boxX, boxY + Mid.messageBoxHeight[messageType], 0, Graphics.TOP | Graphics.RIGHT);
            avatarSprite.paintAnchored(g, 32, boxX + Mid.messageBoxWidth[messageType], boxY + Mid.messageBoxHeight[messageType], 0, Graphics.TOP | Graphics.LEFT);

            // horizontal border strips (top and bottom), step = frame width
            int stepW = avatarSprite.getFrameWidth(34);
            // Strips stop before the width is exceeded. The anchored piece after the loop covers
            // the remainder without overrunning the corner.
            for (int spX = 0; spX + stepW < Mid.messageBoxWidth[messageType]; spX += stepW) {
                avatarSprite.paintAnchored(g, 33, boxX + spX, boxY, 0, Graphics.BOTTOM | Graphics.LEFT);
                avatarSprite.paintAnchored(g, 34, boxX + spX, boxY + Mid.messageBoxHeight[messageType], 0, Graphics.TOP | Graphics.LEFT);
            }
            avatarSprite.paintAnchored(g, 33, boxX + Mid.messageBoxWidth[messageType], boxY, 0, Graphics.BOTTOM | Graphics.RIGHT);
            avatarSprite.paintAnchored(g, 34, boxX + Mid.messageBoxWidth[messageType], boxY + Mid.messageBoxHeight[messageType], 0, Graphics.TOP | Graphics.RIGHT);

            // vertical border strips (left and right), step = frame height
            int stepH = avatarSprite.getFrameHeight(35);
            for (int spY = 0; spY + stepH < Mid.messageBoxHeight[messageType]; spY += stepH) {
                avatarSprite.paintAnchored(g, 35, boxX, boxY + spY, 0, Graphics.TOP | Graphics.RIGHT);
                avatarSprite.paintAnchored(g, 36, boxX + Mid.messageBoxWidth[messageType], boxY + spY, 0, Graphics.TOP | Graphics.LEFT);
            }
            avatarSprite.paintAnchored(g, 35, boxX, boxY + Mid.messageBoxHeight[messageType], 0, Graphics.BOTTOM | Graphics.RIGHT);
            avatarSprite.paintAnchored(g, 36, boxX + Mid.messageBoxWidth[messageType], boxY + Mid.messageBoxHeight[messageType], 0, Graphics.BOTTOM | Graphics.LEFT);

            // ornament, mirrored on the right side
            if (panelSide == 0) {
                avatarSprite.paintAnchored(g, 37 + messageType, Mid.messageAvatarPositions[messageType << 1], Mid.messageAvatarPositions[(messageType << 1) + 1], 0, Graphics.TOP | Graphics.LEFT);
            } else {
                // Mid.messageAvatarPositions holds an x, y pair per layout. On the right, x is measured
                // from 240 and the piece is flipped and anchored by its right edge.
                avatarSprite.paintAnchored(g, 37 + messageType, 240 - Mid.messageAvatarPositions[messageType << 1], Mid.messageAvatarPositions[(messageType << 1) + 1], 8192, Graphics.TOP | Graphics.RIGHT);
            }

            // text laid out inside the box
            int textX = Mid.messageBoxX[messageType];
            if (panelSide == 1 && messageType == 0) {
                textX = 0;
            }
            titleFont.setStyle(0);
            short[][] cells = titleFont.wrap(messageText.toCharArray(), Mid.messageBoxWidth[messageType]);
            titleFont.drawText(g, messageText.toCharArray(), textX, boxY, Mid.messageBoxWidth[messageType], Mid.messageBoxHeight[messageType], Graphics.VCENTER | Graphics.HCENTER, cells);
        }
    }
    private void drawWorld(Graphics g) {
        // --- Lane gates in the 3×3 map cells around the car's cell ---
        int playerLocY = carCell % 6;
        int playerLocX = carCell / 6;
        // Once every gate of the lane is passed, the last one stays visible.
        int lane = nextGate;
        if (lane == gateCounts[levelTier]) {
            lane = lane - 1;
        }
        for (int col = (playerLocY-1); col <= (playerLocY+1); col++) {
            for (int row = (playerLocX-1); row <= (playerLocX+1); row++) {
                // Neighbours outside the 6×11 grid are skipped.
                if (col >= 0 && col < 6 && row >= 0 && row < 11) {
                    short mapCellIndex = mapCells[row * 6+col];
                    int entityCount = cellData[mapCellIndex].length / 7;
                    for (int i = 0; i < entityCount; i++) {
                        // Type 7 entities are the gates of the current lane.
                        if ((cellData[mapCellIndex][i * 7 + 4] & 0xF) == 7
                                && ((cellData[mapCellIndex][i * 7 + 4] >> 4) & 0xF) == level
                                && cellData[mapCellIndex][i * 7 + 5] == lane) {
                            // A cell is 512 pixels wide. Byte 0 is the high byte, and byte 1 is
                            // the low byte read unsigned by "(b + 256) % 256". For example, bytes
                            // 1 and -128 give 256 + 128 = 384, which is 1024 + 384 = 1408 in
                            // column 2.
                            int posX = col * 512 + cellData[mapCellIndex][i * 7+0] * 256 + (cellData[mapCellIndex][i * 7+1] + 256) % 256;
                            int posY = row * 512 + cellData[mapCellIndex][i * 7+2] * 256 + (cellData[mapCellIndex][i * 7+3] + 256) % 256;
                            // Snap to the 64-pixel grid and convert to screen coordinates
                            posX = ((posX / 64 * 64) << 16) - cameraPos[0] >> 16;
                            posY = ((posY / 64 * 64) << 16) - cameraPos[1] >> 16;
                            // Bit 0x10 of byte 6 makes the gate horizontal, and bit 1 selects
                            // static posts over the animated segments.
                            if ((cellData[mapCellIndex][i * 7+6] & 0x10) != 0) {
                                // Horizontal gate — only draw if on-screen
                                if (posX < -64 || posX > 240 + 64) {
                                    continue;
                                }
                                int segX = posX;
                                int segY = posY;
                                for (int seg = 0; seg < 4; seg++, segY = segY + 16) {
                                    if ((cellData[mapCellIndex][i * 7+6] & 1) == 1) {
                                        itemSprites.paintAnchored(g, 16, segX, segY, 0, Graphics.TOP | Graphics.LEFT);
                                        itemSprites.paintAnchored(g, 16, segX + 64, segY, 0, Graphics.TOP | Graphics.RIGHT);
                                    } else {
                                        // The lit segment is the one equal to now / 80 % 4, so it
                                        // moves one step every 80 clock units.
                                        int frame = seg == now / 80L % 4L ? 0 : 1;
                                        itemSprites.paintAnchored(g, 14 + frame, segX + 32, segY, 270, Graphics.TOP | Graphics.HCENTER);
                                    }
                                }
                            } else {
                                // Vertical gate — only draw if on-screen
                                if (posY < -64 || posY > 320 + 64) {
                                    continue;
                                }
                                int segX = posX;
                                int segY = posY;
                                for (int seg = 0; seg < 4; seg++, segX = segX + 16) {
                                    if ((cellData[mapCellIndex][i * 7+6] & 1) == 1) {
                                        itemSprites.paintAnchored(g, 12, segX, segY, 0, Graphics.TOP | Graphics.LEFT);
                                        itemSprites.paintAnchored(g, 12, segX, segY + 64, 0, Graphics.BOTTOM | Graphics.LEFT);
                                    } else {
                                        int frame = seg == now / 80L % 4L ? 0 : 1;
                                        itemSprites.paintAnchored(g, 10 + frame, segX, segY + 32, 0, Graphics.VCENTER | Graphics.LEFT);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Items, obstacles and enemies are drawn after the gates and so appear over them.
        paintItems(g);

        // Mode 2 skips obstacles and enemies.
        if (levelMode[level] != 2) {
            paintObstacles(g);
            paintTrash(g);
        }
    }

    /**
     * Checks the car's corners against the lane gates and the opponents (or the rival in mode 2).
     * Returns 5 on a collision, else 0.
     */
    private int checkObjectCollisions(int heading) {
        int result = 0;
        int playerX = Vehicle.getInstance().pos[0] >> 16;
        int playerY = Vehicle.getInstance().pos[1] >> 16;
        // The cell column and row wrap into the 6×11 map grid.
        int cellCol = playerX / 512 % 6;
        int cellRow = playerY / 512 % 11;
        // This is the index of the 64-pixel tile inside the 8×8 tiles of a cell, row * 8 + column.
        // For example, x 1410 and y 700 give 2 * 8 + 6 = 22.
        int playerTile = playerY / 64 % 8 * 8 + playerX / 64 % 8;
        short mapCellIndex = mapCells[cellRow * 6 + cellCol];
        int entityCount = cellData[mapCellIndex].length / 7;
        for (int i = 0; i < entityCount; i++) {
            if ((cellData[mapCellIndex][i * 7 + 4] & 0xF) == 7
                    && ((cellData[mapCellIndex][i * 7 + 4] >> 4) & 0xF) == level
                    && cellData[mapCellIndex][i * 7 + 5] == nextGate && phase == 1) {
                int localX = cellData[mapCellIndex][i * 7] * 256 + (cellData[mapCellIndex][i * 7 + 1] + 256) % 256;
                int localY = cellData[mapCellIndex][i * 7 + 2] * 256 + (cellData[mapCellIndex][i * 7 + 3] + 256) % 256;
                int gateTile = localY / 64 % 8 * 8 + localX / 64 % 8;
                boolean crossed = false;
                if ((cellData[mapCellIndex][i * 7 + 6] & 0x10) != 0) {
                    for (int corner = 0; corner < 8 && !crossed; corner++) {
                        // The corner's coordinate is split into 16-pixel stripes numbered 0 to 3
                        // within each 64 pixels. The test "stripe / 2 != stripe % 2" holds only
                        // for stripes 1 and 2, the middle 32 pixels of the gate's tile.
                        int stripe = (playerX + Mid.carCorners[heading * 16 + (corner << 1)]) / 16 % 4;
                        crossed = playerTile == gateTile && stripe / 2 != stripe % 2;
                    }
                } else {
                    for (int corner = 0; corner < 8 && !crossed; corner++) {
                        int stripe = (playerY + Mid.carCorners[heading * 16 + (corner << 1) + 1]) / 16 % 4;
                        crossed = playerTile == gateTile && stripe / 2 != stripe % 2;
                    }
                }
                if (crossed) {
                    // Once nextGate advances, this gate no longer matches the lane test, so one
                    // pass counts only once.
                    nextGate++;
                    // Passing the last gate pays the lane bonus and ends the level. nextGate is
                    // then left equal to gateCounts[levelTier], which is why drawWorld steps back
                    // one.
                    if (nextGate == gateCounts[levelTier]) {
                        Vehicle.getInstance().setHit(3, 0);
                        raceScore += gateBonuses[levelTier];
                        completeLevel();
                    } else {
                        Vehicle.getInstance().setHit(2, 0);
                    }
                }
            }
        }
        if (!Vehicle.isShielded()) {
            if (levelMode[level] != 2) {
                for (int car = 0; car < 15; car++) {
                    if (enemies[car * 3 + 2] != -1) {
                        // Bits 8 and 9 hold the model, and bits 0 to 2 hold the direction.
                        // Directions above 4 reuse frame 8 - direction, so 6 draws frame 2.
                        int model = enemies[car * 3 + 2] >> 8 & 3;
                        int direction = enemies[car * 3 + 2] & 7;
                        int frame = direction;
                        if (direction > 4) {
                            frame = 8 - direction;
                        }
                        int carX = enemies[car * 3] >> 16;
                        int carY = enemies[car * 3 + 1] >> 16;
                        // The box is the frame size inset by 2 pixels on each side. A
                        // 20-pixel-wide frame at x 100 spans 92 to 108.
                        int right = carX + (carModels[model].getFrameWidth(frame) >> 1) - 2;
                        int left = carX - (carModels[model].getFrameWidth(frame) >> 1) + 2;
                        int bottom = carY + (carModels[model].getFrameHeight(frame) >> 1) - 2;
                        int top = carY - (carModels[model].getFrameHeight(frame) >> 1) + 2;
                        // The "result != 5" test stops at the first corner that hits, and once any
                        // car has hit, later cars run no iterations. So at most one hit event
                        // fires per call.
                        for (int corner = 0; corner < 8 && result != 5; corner++) {
                            int index = heading * 16 + (corner << 1);
                            int cornerX = playerX + Mid.carCorners[index];
                            int cornerY = playerY + Mid.carCorners[index + 1];
                            if (cornerX >= left && cornerX <= right && cornerY >= top && cornerY <= bottom && actionState == 0) {
                                result = 5;
                                Vehicle.getInstance().setHit(1, corner);
                            }
                        }
                    }
                }
            } else {
                // This gives 12 frames from 24 angle steps, rounded to the nearer even step. Step
                // 1 gives frame 1, and step 23 wraps to frame 0.
                int frame = (rivalAngle / Vehicle.angleStep + 1) % 24 >> 1;
                int rivalX = rivalPos[0] >> 16;
                int rivalY = rivalPos[1] >> 16;
                // Vehicle.bounds holds 4 offsets per frame, in the order left, top, right, bottom.
                int left = rivalX + Vehicle.getInstance().bounds[frame * 4];
                int right = rivalX + Vehicle.getInstance().bounds[frame * 4 + 2];
                int top = rivalY + Vehicle.getInstance().bounds[frame * 4 + 1];
                int bottom = rivalY + Vehicle.getInstance().bounds[frame * 4 + 3];
                for (int corner = 0; corner < 8 && result == 0; corner++) {
                    int index = heading * 16 + (corner << 1);
                    int cornerX = playerX + Mid.carCorners[index];
                    int cornerY = playerY + Mid.carCorners[index + 1];
                    if (cornerX >= left && cornerX <= right && cornerY >= top && cornerY <= bottom) {
                        result = 5;
                        Vehicle.getInstance().setHit(1, corner);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads the ground under three front (or rear, when reversing) corners of the car
     * and sets the car's handling from the worst surface found.
     */
    private void updateTraction() {
        // This is the same 12-frame heading index as the rival's frame, and it selects 16 carCorners
        // values, which are 8 x/y pairs.
        int frame = (Vehicle.getInstance().getHeading() / Vehicle.angleStep + 1) % 24 >> 1;
        int[] probes = {0, 2, 1};
        if (Vehicle.getInstance().speed < 0) {
            probes[0] = 3;
            probes[1] = 5;
            probes[2] = 4;
        }
        int[] surfaces = new int[3];
        int playerX = Vehicle.getInstance().pos[0] >> 16;
        int playerY = Vehicle.getInstance().pos[1] >> 16;
        int worst = 0;
        int worstCorner = 0;
        for (int p = 0; p < surfaces.length; p++) {
            int index = frame * 16 + (probes[p] << 1);
            surfaces[p] = tileAt(playerX + Mid.carCorners[index], playerY + Mid.carCorners[index + 1], 2);
            // A nonzero value in the low 9 bits of layer 1 blocks the corner like surface 5,
            // unless the ground there is already 5 or worse.
            if (surfaces[p] < 5 && (tileAt(playerX + Mid.carCorners[index], playerY + Mid.carCorners[index + 1], 1) & 0x1ff) != 0) {
                surfaces[p] = 5;
            }
            // Surface 6 is folded into 5 so both take the blocked branch with a corner number.
            if (surfaces[p] == 6) {
                surfaces[p] = 5;
            }
            if (surfaces[p] > worst) {
                worst = surfaces[p];
                worstCorner = probes[p];
            }
        }
        int surface;
        // A blocked middle probe takes precedence, so the event reports that corner rather than a
        // side one.
        if (surfaces[1] == 5) {
            surface = 5;
            Vehicle.getInstance().setHit(1, probes[1]);
        } else if (worst == 5) {
            surface = 5;
            Vehicle.getInstance().setHit(1, worstCorner);
        } else {
            // Below 5, only the middle probe sets the handling, and the side probes are ignored.
            surface = surfaces[1];
        }
        // A gate or car collision (5) overrides the ground value.
        int hit = checkObjectCollisions(frame);
        if (hit > surface) {
            surface = hit;
        }
        // Grip is a percentage of each surface's base value. On surface 0 without upgrade 1, that
        // gives 32 * 75 / 100 = 24.
        int grip = 75;
        if (Vehicle.isPowerupActive(1)) {
            grip = 100;
        }
        int divisor = 1;
        if (Vehicle.isPowerupActive(0)) {
            divisor = 2;
        }
        switch (surface) {
            case 0:
                {
                    Vehicle.setTuning(0, 16);
                    // Integer division means upgrade 0 turns 1 / 2 into 0 and 3 / 2 into 1.
                    Vehicle.setTuning(1, 1 / divisor);
                    Vehicle.setTuning(2, 1 / divisor);
                    Vehicle.setTuning(3, 1);
                    Vehicle.setTuning(4, 32 * grip / 100);
                    return;
                }
            case 1:
                {
                    Vehicle.setTuning(0, 8);
                    Vehicle.setTuning(1, 2 / divisor);
                    Vehicle.setTuning(2, 3 / divisor);
                    Vehicle.setTuning(3, 1);
                    Vehicle.setTuning(4, 24 * grip / 100);
                    return;
                }
            case 2:
                {
                    Vehicle.setTuning(0, 8);
                    Vehicle.setTuning(1, 3 / divisor);
                    Vehicle.setTuning(2, 3 / divisor);
                    Vehicle.setTuning(3, 1);
                    Vehicle.setTuning(4, 12 * grip / 100);
                    return;
                }
            case 3:
                {
                    Vehicle.setTuning(0, 16);
                    Vehicle.setTuning(1, 2 / divisor);
                    Vehicle.setTuning(2, 2 / divisor);
                    Vehicle.setTuning(3, 1);
                    Vehicle.setTuning(4, 20 * grip / 100);
                    return;
                }
            case 4:
                {
                    Vehicle.setTuning(0, 16);
                    Vehicle.setTuning(1, 1 / divisor);
                    Vehicle.setTuning(2, 1 / divisor);
                    Vehicle.setTuning(3, 1);
                    Vehicle.setTuning(4, 12 * grip / 100);
                    return;
                }
            case 5:
            case 6:
                Vehicle.getInstance().bounce();
                // Bumping always bounces and shows hint 10. Fuel and damage are taken only while
                // driving, with cheatsEntered[1] unset and damage allowed.
                if (!cheatsEntered[1] && actionState == 0 && Vehicle.getInstance().isHit()) {
                    Vehicle.addFuel(-100);
                    Vehicle.activateShield();
                }
                showHint(10);
                break;
            default:
                break;
        }
    }

    /**
     * Runs the trash pickup and dumping actions and starts them when the car
     * stands next to trash or on a dump spot.
     */
    private void updateTrashActions() {
        // Mode 2 levels have no trash actions.
        if (levelMode[level] == 2) {
            return;
        }
        if (actionState == 1) {
            // Remembering the item stops the same trash being picked up again while the car still
            // stands beside it. It is cleared once the car moves.
            lastTrash = targetTrash;
            actionTimer--;
            if (actionTimer == 0) {
                playSound(pickupSound, 0);
                actionState = 0;
                Vehicle.getInstance().setState(1);
                // This must run before the slot is emptied below. For example, amount 3 with combo
                // 2 scores 600.
                this.raceScore += 100 * trashItems[targetTrash * 3 + 2] * scoreMultiplier;
                // This is checked before the load is added, so the goal message shows only on the
                // pickup that first reaches the goal.
                boolean belowGoal = this.delivered + Vehicle.getLoad() < levelGoals[level];
                Vehicle.addLoad(trashItems[targetTrash * 3 + 2]);
                trashItems[targetTrash * 3] = 0;
                trashItems[targetTrash * 3 + 1] = 0;
                trashItems[targetTrash * 3 + 2] = -1;
                trashCount = Math.max(0, trashCount - 1);
                showHint(4);
                if (Mid.hintFlags[4] == -1) {
                    showHint(14);
                }
                // The goal counts trash carried as well as trash delivered, before any dumping.
                if (this.delivered + Vehicle.getLoad() >= levelGoals[level]) {
                    if (Mid.hintFlags[8] == 1) {
                        showHint(8);
                        return;
                    }
                    if (belowGoal && levelMode[level] == 0) {
                        showMessage(12, (byte) 1, (byte) 0, texts[78]);
                    }
                }
                return;
            }
        } else if (actionState == 2) {
            // Dumping only counts down while the car stands still.
            if (Vehicle.getInstance().speed == 0) {
                actionTimer--;
            }
            if (actionTimer == 0) {
                actionState = 0;
                Vehicle.getInstance().setState(1);
                // Each load unit pays 500. The score and the delivered count both read the load
                // before clearLoad.
                this.raceScore += 500 * Vehicle.getLoad();
                this.delivered += Vehicle.getLoad();
                Vehicle.clearLoad();
                if (this.delivered >= levelGoals[level]) {
                    completeLevel();
                    return;
                }
            }
        } else {
            targetTrash = -1;
            int dx = 0;
            int dy = 0;
            int playerX = Vehicle.getInstance().pos[0] >> 16;
            int playerY = Vehicle.getInstance().pos[1] >> 16;
            if (phase == 1 && Vehicle.getInstance().state != 5) {
                if (Vehicle.getLoad() < 20 && trashItems != null) {
                    // The loop stops at the first item in reach, so dx and dy keep that item's
                    // offsets for pickupDistance.
                    for (int t = 0; t < 50 && targetTrash == -1; t++) {
                        if (trashItems[t * 3 + 2] != -1) {
                            dx = playerX - (trashItems[t * 3] >> 16);
                            dy = playerY - (trashItems[t * 3 + 1] >> 16);
                            // "speed >> 5 == 0" holds for speeds 0 to 31. The reach box is |dx| ≤
                            // 48 with dy from -48 to 32.
                            if (Vehicle.getInstance().speed >> 5 == 0 && abs(dx) <= 48 && dy <= 32 && dy >= -48) {
                                targetTrash = t;
                            }
                        }
                    }
                }
            }
            if (targetTrash != -1 && targetTrash != lastTrash) {
                actionState = 1;
                pickupDistance = abs(dx) + abs(dy);
            }
            if (Vehicle.getInstance().speed >> 5 > 0) {
                lastTrash = -1;
            }
            boolean atDump = false;
            for (int spot = 0; !atDump && spot < dumpCount; spot++) {
                int offsetX = playerX - dumpSpots[spot * 3];
                int offsetY = playerY - dumpSpots[spot * 3 + 1];
                // A dump spot counts when the car is 4 to 60 pixels right of and below its corner.
                atDump = offsetX >= 4 && offsetX <= 60 && offsetY >= 4 && offsetY <= 60;
            }
            // Dumping exists only in level mode 0 and needs some load.
            if (phase == 1 && levelMode[level] == 0 && Vehicle.getInstance().state != 5 && atDump) {
                if (Vehicle.getLoad() > 0) {
                    actionState = 2;
                }
            }
            if (actionState == 2) {
                Vehicle.getInstance().setState(2);
                Vehicle.getInstance().setSteer(0, 0);
                // The car stops, and dumping takes 5 frames plus 5 per load unit. A load of 4
                // gives 25.
                actionTimer = 5 + Vehicle.getLoad() * 5;
                actionDuration = actionTimer;
                return;
            }
            if (actionState == 1) {
                Vehicle.getInstance().setState(0);
                Vehicle.getInstance().setSteer(0, 0);
                // The pickup time grows by one frame per pixel of Manhattan distance. With upgrade
                // 3 it is cut to 3/4, so 5 + 35 = 40 becomes 30.
                actionTimer = 5 + pickupDistance;
                if (Vehicle.isPowerupActive(3)) {
                    actionTimer = actionTimer * 3 >> 2;
                }
                actionDuration = actionTimer;
                dumpHue = 0;
                dumpHueStep = 4;
            }
        }
    }

    /**
     * Hands the first power-up within reach of the car to the player and removes it.
     */
    private static void checkPowerUps() {
        int found = -1;
        int playerX = Vehicle.getInstance().pos[0] >> 16;
        int playerY = Vehicle.getInstance().pos[1] >> 16;
        if (phase == 1 && Vehicle.getInstance().state != 5) {
            // Up to 15 slots are searched, and the first one in reach wins. The reach box is the
            // same as for trash, with no speed limit.
            for (int p = 0; p < 15 && found == -1; p++) {
                if (powerUps[p * 3 + 2] != -1) {
                    int dx = playerX - (powerUps[p * 3] >> 16);
                    int dy = playerY - (powerUps[p * 3 + 1] >> 16);
                    if (abs(dx) <= 48 && dy <= 32 && dy >= -48) {
                        found = p;
                    }
                }
            }
        }
        if (found != -1) {
            // Only types 0 to 4 are taken. Any other type stays in its slot.
            switch (powerUps[found * 3 + 2]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    // The position is passed in screen pixels, with the camera subtracted in fixed
                    // point before the shift.
                    Vehicle.getInstance().setPowerup(powerUps[found * 3 + 2],
                            Vehicle.getInstance().pos[0] - cameraPos[0] >> 16,
                            Vehicle.getInstance().pos[1] - cameraPos[1] >> 16);
                    powerUps[found * 3] = 0;
                    powerUps[found * 3 + 1] = 0;
                    powerUps[found * 3 + 2] = -1;
                    powerUpCount = Math.max(0, powerUpCount - 1);
                    break;
                default:
                    break;
            }
        }
    }
    public static boolean gameLoaded = false;
    public static int frameDebt;

    /**
     * 更新摄像机全局的 cameraPos 坐标
     *
     * @param snap false则每次最多移动16像素，true则直接设置坐标
     */
    private static void updateCamera(boolean snap) {
        int speedPercent = (Vehicle.getInstance().speed * 100) / 384;
        int dispX =
                (int) (((60 * speedPercent) * sine(Vehicle.getInstance().getHeading())) >> shiftAmount);
        dispX = dispX / 100;
        int dispY =
                (int) (((60 * speedPercent) * -cosine(Vehicle.getInstance().getHeading())) >> shiftAmount);
        dispY = dispY / 100;

        cameraLast[0] = cameraPos[0];
        cameraLast[1] = cameraPos[1];

        /* (int) (120 - dispX) << 16 修正摄像机，确保摄像机和车保持一定距离 */
        cameraTarget[0] = Math.max(0, Vehicle.getInstance().pos[0] - ((120 -
                dispX) << 16));
        cameraTarget[0] =
                Math.min(185597952,
                        cameraTarget[0]); //限定范围

        cameraTarget[1] = Math.max(0, Vehicle.getInstance().pos[1] - ((160 -
                dispY) << 16));
        cameraTarget[1] =
                Math.min(348127232, cameraTarget[1]);

        if (snap) {
            cameraPos[0] = cameraTarget[0];
            cameraPos[1] = cameraTarget[1];
        }else{
            /**
             * 限制摄像机x,y轴每次移动幅度
             * 1048576 / 65536 == 16
             */
            int maxMoveDistance = 65536 << 4;
            int distanceToTarget = 0;
            if (cameraTarget[0] != cameraPos[0]) {
                distanceToTarget = cameraTarget[0] - cameraPos[0];
                /**
                 * middleValue 代表移动距离
                 * middleValue 为负值时表示摄像机需要向x轴负方向移动
                 */ 
                int middleValue = Math.max( -maxMoveDistance, Math.min(maxMoveDistance, distanceToTarget));
                cameraPos[0] = cameraPos[0] + middleValue;
            }

            distanceToTarget = 0;
            if (cameraTarget[1] != cameraPos[1]) {
                distanceToTarget = cameraTarget[1] - cameraPos[1];
                int middleValue = Math.max( -maxMoveDistance, Math.min(maxMoveDistance, distanceToTarget));
                cameraPos[1] = cameraPos[1] + middleValue;
            }
        }

    }

    private static short tileAt(int x, int y, int p) {

        /**
         * 地图分三级索引：512 像素的区块(每行 6 个，共 11 行)、
         * 区块内 64 像素的子块(8 x 8)、子块内 16 像素的 tile(4 x 4)
         */
        int cellCol = (Math.max(0, x)) / 512 % 6;
        int cellRow = (Math.max(0, y)) / 512 % 11;
        int cell = (cellRow * 6) + cellCol;
        int block =
                (((Math.max(0, x)) % (512) / 64) +
                        (((Math.max(0, y)) % (512) / 64) * 8));
        int tile = (((Math.max(0, x)) % (64) / 16) +
                (((Math.max(0, y)) % (64) / 16) * 4));

        // p == 0: 地面层 tile
        if (p == 0) {
            return
                    blockTiles[cellBlocks[mapCells[cell] & 0x1ff][block] & 0x1ff][tile];
        }

        // p == 1: 覆盖层 tile
        if (p == 1) {
            short tileIndex = 0;    //默认空值
            int bonusCell = 0;
            if ((overlayCells[cell] & 0x1ff) != 0) {
                bonusCell = (overlayCells[cell] & 0x1ff) - 1;
                if ((bonusCell >= 0)) {
                    if ((overlayBlocks[bonusCell][block] & 0x1ff) != 0) {
                        int bonusBlock = (overlayBlocks[bonusCell][block] & 0x1ff) - 1;
                        if ((bonusBlock >= 0)) {
                            tileIndex = overlayTiles[bonusBlock][tile];
                        }
                    }
                }
            }
            return tileIndex;
        }

        if (p == 2) {
            // 取当前位置地面 tile 的属性值
            int tileIdx = blockTiles[cellBlocks[mapCells[cell] & 0x1ff][block] &   0x1ff][tile] & 0x1ff;

            return tileAttrs[tileIdx];
        }

        return -1;
    }


    /**
     * 根据摄像机的移动，把新露出的 tile 绘制到 mapGraphics（环形缓冲）；gameLoaded 为 true 时整屏重绘
     */
    private void refreshTiles() {
        int cellX = ((cameraPos[0] >> 16));
        int cellY = ((cameraPos[1] >> 16));

        short rx = (short) (cellX / 16 * 16);
        short ry = (short) (cellY / 16 * 16);
        if (gameLoaded) {
            bufferColumn = 0;
            bufferRow = 0;
            drawTiles(-1, rx, ry, 16, 21);
        } else {
            byte bx = (byte) ((cellX / 16) - ((cameraLast[0] >> 16) / 16));
            byte by = (byte) ((cellY / 16) - ((cameraLast[1] >> 16) / 16));


            if (bx < 0) {
                drawTiles(0, cellX, cellY - (by * 16), -bx, 21);
            } else if (bx > 0) {
                drawTiles(1, cellX + 240, cellY - (by * 16), bx, 21);
            }
            if (by < 0) {
                drawTiles(2, cellX, cellY, 16, -by);
            } else if (by > 0) {
                drawTiles(3, cellX, cellY + 320, 16, by);
            }
        }
        gameLoaded = false;
    }

    /**
     * 把环形缓冲的地图图像分四块拼到屏幕上
     *
     * @param g
     */
    private void drawMapBuffer(Graphics g) {
        int x = cameraPos[0] >> 16;
        int y = cameraPos[1] >> 16;
        byte offsetX = (byte) (x % 16);
        byte offsetY = (byte) (y % 16);
        g.drawImage(mapBuffer, -(bufferColumn * 16) - offsetX, -(bufferRow * 16) - offsetY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(mapBuffer, (16 - bufferColumn) * 16 - offsetX, -(bufferRow * 16) - offsetY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(mapBuffer, -(bufferColumn * 16) - offsetX, (21 - bufferRow) * 16 - offsetY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(mapBuffer, (16 - bufferColumn) * 16 - offsetX, (21 - bufferRow) * 16 - offsetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 将地图数据通过 tileBuffer 画到 mapGraphics 里
     *
     * @param p 绘制方向：-1 整屏，0 左，1 右，2 上，3 下
     * @param rx 绘制的起始坐标x
     * @param ry 绘制的起始坐标y
     * @param count x轴需要绘制的 Tile 个数
     * @param count2 y轴需要绘制的 Tile 个数
     */
    private void drawTiles(int p, int rx, int ry, int count, int count2) {

        if (gameLoaded) {
            mapGraphics.setColor(-1 & 255 << 24);
            mapGraphics.fillRect(0, 0, 241, 320 + 1);
        }

        for (int row = 0; row < count2; row++) {
            int y;
            int slot;
            if (p == 2) {
                y = Math.max(0, ry - (row * 16));
                slot = bufferRow + 20 - row;
            } else {
                y = ((ry + (row * 16)) % (352 * 16));
                slot = bufferRow + row;
            }

            int tileY = ((slot % 21));

            for (int i = 0; i < count; i++) {
                int x;
                if (p == 0) {
                    x = Math.max(0, rx - (i * 16));
                    slot = bufferColumn + 15 - i;
                } else {
                    x = ((rx + (i * 16)) % (192 * 16));
                    slot = bufferColumn + i;
                }

                int tileX = ((slot % 16));

                short fTile = tileAt(x, y, 0);
                short rTile = tileAt(x, y, 1);

                // 高位是 DirectGraphics 的翻转/旋转方式
                int groundTransform = 0;
                if ((fTile & 0xfe00) != 0) {
                    int v = (fTile >> 9) & 0x1ff;
                    switch (v) {
                        case 1 : groundTransform = 8192; break;
                        case 2 : groundTransform = 16384; break;
                        case 3 : groundTransform = 180; break;
                        case 4 : groundTransform = 270; break;
                        case 5 : groundTransform = 8282; break;
                        case 6 : groundTransform = 8462; break;
                        case 7 : groundTransform = 90; break;
                    }
                }

                // 取出 fTile 在图块图中的行列
                int ftx = (fTile & 0x1ff) / 16;
                int fty = (fTile & 0x1ff) % 16;

                // 将坐标点 fx fy 的大图画到 tileBuffer 里
                tileBuffer.getGraphics().drawImage(tileImage, -fty * 16, -ftx * 16, Graphics.TOP | Graphics.LEFT);
                // 将 tileBuffer 中的地图数据 写入 mapGraphics
                DirectUtils.getDirectGraphics(mapGraphics).drawImage(tileBuffer, tileX * 16, tileY * 16, Graphics.TOP | Graphics.LEFT, groundTransform);

                int rftx = (rTile & 0x1ff);
                if ((rftx > 0)) {

                    int decorTransform = 0;
                    if ((rTile & 0xfe00) != 0) {
                        int rv = (rTile >> 9) & 0x1ff;
                        switch (rv) {
                            case 1 : decorTransform = 8192; break;
                            case 2 : decorTransform = 16384; break;
                            case 3 : decorTransform = 180; break;
                            case 4 : decorTransform = 270; break;
                            case 5 : decorTransform = 8282; break;
                            case 6 : decorTransform = 8462; break;
                            case 7 : decorTransform = 90; break;
                        }
                    }

                    int rtx = (rftx - 1) / 20;
                    int rty = (rftx - 1) % 20;

                    tileBuffer.getGraphics().drawImage(decorImage, -rty * 16, -rtx * 16, Graphics.TOP | Graphics.LEFT);
                    DirectUtils.getDirectGraphics(mapGraphics).drawImage(tileBuffer, tileX * 16, tileY * 16, Graphics.TOP | Graphics.LEFT, decorTransform);
                }
            }
        }

        bufferColumn = ((p == 0) ? ((bufferColumn + 16) - count) : (bufferColumn + count)) % 16;
        bufferRow = ((p == 2) ? ((bufferRow + 21) - count2) : (bufferRow + count2)) % 21;
    }

    /**
     * 绘制对手、玩家车辆和进度条
     *
     * @param g
     */
    private static void drawCars(Graphics g) {
        int x = 0;
        int y = 0;

        if (levelMode[level] == 2 && rivalPos[1] < Vehicle.getInstance().pos[1]) {
            x = (rivalPos[0] - cameraPos[0]) >> 16;
            y = (rivalPos[1] - cameraPos[1]) >> 16;
            int sequence = rivalAngle / Vehicle.angleStep >> 1;
            int mirror = 0;
            if ((rivalAngle > 180)) {
                sequence = 12 - (rivalAngle / Vehicle.angleStep >> 1);
                mirror = 8192;
            }


            if (!((x < -(16 + 16)) || (x > 240 + (16 + 16)) || (y < -(16 + 16)) || (y > (320 + 16) + 16))) {
                truckSprite.setFrame(levelTier + 1);
                truckSprite.playSequence(g, sequence, now, x, y, mirror, true);
            }
        }

        if (phase == 2 && outOfFuel) {
            Vehicle.getInstance().drawExplosion(g);
        } else {
            truckSprite.setFrame(0);
            Vehicle.getInstance().drawCar(g);
        }
        
        if (actionState == 1 || (actionState == 2) && (Vehicle.getInstance().speed == 0)) {
            x = (((Vehicle.getInstance().pos[0] - cameraPos[0]) >> 16) - 20);
            y = (((Vehicle.getInstance().pos[1] - cameraPos[1]) >> 16) - 20);
            g.setColor(-1 & 255 << 24);
            g.fillRect(x, y, 20 << 1, 6);
            g.setColor(-16711936);
            g.fillRect(x + 1, y + 1, ((actionTimer) * 38) / actionDuration, 4);
        }

        if (levelMode[level] == 2 && rivalPos[1] >= Vehicle.getInstance().pos[1]) {
            x = (rivalPos[0] - cameraPos[0]) >> 16;
            y = (rivalPos[1] - cameraPos[1]) >> 16;
            int sequence = rivalAngle / Vehicle.angleStep >> 1;
            int mirror = 0;
            if ((rivalAngle > 180)) {
                sequence = 12 - (rivalAngle / Vehicle.angleStep >> 1);
                mirror = 8192;
            }

            if (!((x < -(16 + 16)) || (x > 240 + (16 + 16)) || (y < -(16 + 16)) || (y > (320 + 16) + 16))) {
                truckSprite.setFrame(levelTier + 1);
                truckSprite.playSequence(g, sequence, now, x, y, mirror, true);
            }
        }
    }

    /**
     * 竖条式的黑色转场效果，flag 决定条纹变化的方向
     * @param g
     * @param flag
     * @param pos
     * @param step
     */
    private void drawFade(Graphics g, boolean flag, int pos, int step) {
        int i = 0;
        g.setColor(-1 & 255 << 24);
        for (int j = 0; j < 13; j++) {
            i = flag ? Math.max(0, Math.min(10, 10 * step * Math.max(0, 24 - j - countdown + pos) / 12))
                    : 10 - Math.max(0, Math.min(10, 10 * step * Math.max(0, 24 - j - countdown + pos) / 12));
            g.fillRect((j * 20) + i, 0, (10 - i) << 1, 320);
        }
    }

    /**
     * 打印结束时内容
     * @param g
     */
    private void drawResults(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        menuFont.setStyle(1);
        menuFont.drawText(g, texts[81], 120, 240 / 5, Graphics.TOP | Graphics.HCENTER);

        avatarSprite.playSequence(g, 11, now, 0, 320 - 32, 0, true);
        if (levelMode[level] == 0) {
            titleFont.setStyle(3);
            titleFont.drawText(g, texts[82], 120, 96, Graphics.TOP | Graphics.HCENTER);
            titleFont.setStyle(2);
            trashCanSprite.paint(g, 6, Mid.trashIconPos[0], Mid.trashIconPos[1], 0);
            titleFont.drawText(g, (" X ").concat(String.valueOf(delivered)).concat(" = ").concat(String.valueOf(delivered * 600)), 120, 128, Graphics.TOP | Graphics.HCENTER);
        } else if (levelMode[level] == 1) {
            titleFont.setStyle(3);
            titleFont.drawText(g, texts[82], 120, 96, Graphics.TOP | Graphics.HCENTER);
            titleFont.setStyle(2);
            trashCanSprite.paint(g, 6, Mid.trashIconPos[0], Mid.trashIconPos[1], 0);
            titleFont.drawText(g, (" X ").concat(String.valueOf(Vehicle.getInstance().getLoad())).concat(" = ").concat(String.valueOf(Vehicle.getInstance().getLoad() * 100)), 120, 128, Graphics.TOP | Graphics.HCENTER);
        } else {
            titleFont.setStyle(3);
            titleFont.drawText(g, texts[83], 120, 96, Graphics.TOP | Graphics.HCENTER);
            titleFont.setStyle(2);
            titleFont.drawText(g, String.valueOf(gateBonuses[0 + levelTier]), 120, 128, Graphics.TOP | Graphics.HCENTER);

        }

        titleFont.setStyle(3);
        titleFont.drawText(g, texts[84], 120, 160, Graphics.TOP | Graphics.HCENTER);
        titleFont.setStyle(2);
        titleFont.drawText(g, String.valueOf(score), 120, 192, Graphics.TOP | Graphics.HCENTER);
        menuFont.drawText(g, texts[19], 2, 240 + 60, Graphics.VCENTER | Graphics.LEFT);
        if ((level) < 14) {
            menuFont.drawText(g, texts[54], 238, 240 + 60, Graphics.VCENTER | Graphics.RIGHT);
        }
    }

    /**
     * 通关动画
     *
     * @param g
     */
    private static void drawGameOver(Graphics g) {
        g.setColor(-1 & 255 << 24);
        g.fillRect(0, 0, 240, 320);
        if (now < 3 * 200) {
            gameOverSprite.playSequence(g, 0, now, 240 / 2, 320 / 2, false);
        } else {
            gameOverSprite.playSequence(g, 1, now, 240 / 2, 320 / 2, true);
        }
        menuFont.drawText(g, texts[19], 2, 240 + 60, Graphics.VCENTER | Graphics.LEFT);
        menuFont.drawText(g, texts[54], 238, 240 + 60, Graphics.VCENTER | Graphics.RIGHT);
    }

    /**
     * Intro界面处理
     *
     * @param g
     */
    private static void drawCover(Graphics g) {
        g.drawImage(coverImage, 240 / 2, 320 / 2, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(borderImage, 0, 244, Graphics.VCENTER | Graphics.LEFT);
        if ((now / 320) % 2 == 0) {
            menuFont.setStyle(0);
            menuFont.drawText(g, texts[61], 240 / 2, 240, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    // 当按下 键盘 或 手机物理按键 会触发这个函数
    public final void keyPressed(int keyCode) {
        keyMap.onKeyPress(keyCode);
    }

    // 当抬起 键盘 或 手机物理按键 会触发这个函数
    public final void keyReleased(int keyCode) {
        keyMap.onKeyRelease(keyCode);
    }

    public final void pointerPressed(int x, int y) {
    }

    // 触屏响应
    public final void pointerReleased(int x, int y) {
        if (x <= (240 / 2) && y >= 280) {    //按下的位置是左下角
            keyMap.enqueue((byte) 0, (char) 0);
            keyMap.enqueue((byte) 1, (char) 0);
        } else if (x >= 240 / 2 && y >= 280) {  //按下的位置是右下角
            keyMap.enqueue((byte) 0, (char) 1);
            keyMap.enqueue((byte) 1, (char) 1);
        }
    }

    private void processInput() {
        char ch2;
        if (keyMap == null) {
            return;
        }

        while (keyMap.hasChars) {
            ch2 = keyMap.readChar();
            switch (keyMap.kind) {
                case 0 :
                    handleCheatKey(ch2);
                    dispatchKey(ch2);
                    break;
                case 1 :
                    handleKeyRelease(ch2);
                    break;
                default:
                    continue;
            }

            keyMap.kind = -100;
        }
    }

    private void handleKeyRelease(char keyChar) {
        switch (gameState) {
            case 1 :
                stopScrolling();
                break;
            case 2 :
                handleRaceKeyRelease(keyChar);
                break;
        }
    }

    private void stopScrolling() {
        scrollDirection = -1;
    }

    private static void handleRaceKeyRelease(char keyChar) {
        if (phase == 1 && (actionState == 0)) {
            switch (keyChar) {
                case '0' :
                    Vehicle.getInstance().setSteer(0, 0);
                case '\0' :
                case '\u0002' :
                case '5' :
                    Vehicle.getInstance().setState(1);
                    break;
                case '\u0003' :
                case '\u0004' :
                case '4' :
                case '6' :
                    Vehicle.getInstance().setSteer(0, 0);
                    return;
            }
        }
    }

    private void dispatchKey(char keyChar) {
        switch (gameState) {
            case 0 :
                skipIntro();
                break;
            case 1 :
                scrollDirection = -1;
                handleListKey(keyChar);
                break;
            case 2 :
                handleRaceKey(keyChar);
                break;
            case 3 :
                handleRaceLostKey(keyChar);
                break;
            case 4 :
                handleRaceWonKey(keyChar);
                break;
            case 5 :
                handleCoverKey(keyChar);
                break;
            case 6 :
                handleStoryKey(keyChar);
        }
    }

    private static void skipIntro() {
        introStep = 7;
    }

    private void handleListKey(char keyChar) {
        switch (keyChar) {
            case '\0' :
            case '\u0002' :
            case '5' :
                handleCommand(itemTextIds[focusedItem]);
                break;
            case '\u0001' :
                switch (gameState) {
                    case 1 :
                        if (historyTop >= 0) {
                            popState();
                            return;
                        }
                        handleCommand(17);
                        break;
                    default:
                        break;
                }
                return;
            case '\u0003' :
            case '4' :
                return;
            case '\u0004' :
            case '6' :
                return;
            case '\u0005' :
            case '2' :
                applyScroll(1);
                return;
            case '\u0006' :
            case '8' :
                applyScroll(0);
                return;
            default:
                break;
        }

    }

    private static void setHintFlags(byte value) {
        // 只写入偶数下标
        for (int i = 0; i < Mid.hintFlags.length / 2; i++) {
            Mid.hintFlags[i * 2] = value;
        }
    }
	public static long lastSoundTime;

	public static class ScoreEntry {
		public int place;
		public String country;
		public String name;
		public long score;
	}

	private void handleCommand(int id) {
		if (mode == 3) {
			setLanguage(focusedItem);
			if (historyTop < 0)
				changeScreen((byte) 4, (byte) 1);
			else
				popState();
			return;
		}
		switch (id) {
		case 11:
			loadScores();
			if (level == 0) {
				AudioManager.getInstance().stop();
				Request.setStats(0L, 0, 1, 0);
				score = 0;
				saveScores();
				setHintFlags((byte) 1);
				startStory(0);
			} else {
				changeScreen((byte) 1, (byte) 5);
			}
			return;
		case 12:
			changeScreen((byte) 2, (byte) 5);
			return;
		case 13:
			changeScreen((byte) 7, (byte) 5);
			return;
		case 14:
			if (Mid.connected) {
				try {
					if (Screen.showDialog(1, 1, texts[57].toCharArray(), texts[14].toCharArray(), menuFont,
							this, 96) == 1) {
						openPurchasePage();
						return;
					}
					changeScreen((byte) 0, (byte) 17);
					return;
				} catch (Exception localException1) {
					break;
				}
			}
			Screen.showDialog(0, 1, texts[58].toCharArray(), texts[16].toCharArray(), menuFont, this, 4);
			break;
		case 15:
			changeScreen((byte) 6, (byte) 5);
			return;
		case 16:
			Screen.showDialog(0, 1,
					new StringBuffer().append(String.valueOf(texts[44])).append(" V.").append(Mid.version)
							.append(String.valueOf(texts[45])).toString().toCharArray(),
					texts[16].toCharArray(), titleFont, this, 4);
			return;
		case 17:
			if (Screen.showDialog(1, 1, texts[59].toCharArray(), texts[17].toCharArray(), menuFont, this, 96) == 1) {
				gameReady = false;
				return;
			}
			break;
		case 18:
			if (Screen.showDialog(1, 1, texts[20].toCharArray(), texts[18].toCharArray(), menuFont, this, 96) == 1) {
				AudioManager.getInstance().stop();
				startStory(0);
				Request.setStats(0L, 0, 1, 0);
				level = 0;
				score = 0;
				saveScores();
				setHintFlags((byte) 1);
				return;
			}
			return;
		case 19:
			setHintFlags((byte) -1);
			AudioManager.getInstance().stop();
			startLevel();
			return;
		case 21:
			changeScreen((byte) 4, (byte) 5);
			return;
		case 22:
			changeScreen((byte) 3, (byte) 5);
			return;
		case 23:
			changeScreen((byte) 5, (byte) 5);
			return;
		case 24:
			if (mode == 4) {
				Mid.soundOn = true;
				if (gameState != 2)
					playSound(menuMusic, 0);
				lastSoundTime = System.currentTimeMillis();
				if (historyTop >= 0)
					popState();
				else {
					unloadMenuAssets();
					loadCoverImage();
					setMode((byte) 5);
				}
			} else if (mode == 5) {
				setHintFlags((byte) 1);
				Mid.hintsOn = true;
				popState();
			}
			return;
		case 25:
			if (mode == 4) {
				Mid.soundOn = false;
				AudioManager.getInstance().stop();
				if (historyTop >= 0)
					popState();
				else {
					unloadMenuAssets();
					loadCoverImage();
					setMode((byte) 5);
					coverShownTime = now;
					changeScreen((byte) 0, (byte) 17);
				}
			} else if (mode == 5) {
				setHintFlags((byte) -1);
				Mid.hintsOn = false;
				popState();
			}
			return;
		case 26:
		case 27:
			newScoreRank = 0;
			changeScreen((byte) 100, (byte) 4);
			return;
		case 28:
			score = 0;
			level = 0;
			if (submitAction((byte) 1))
				changeScreen((byte) 101, (byte) 4);
			return;
		case 29:
			score = 0;
			level = 0;
			if (submitAction((byte) 3))
				changeScreen((byte) 102, (byte) 4);
			return;
		case 30:
			Screen.showDialog(0, 1, texts[34].toCharArray(), texts[30].toCharArray(), menuFont, this, 4);
			return;
		case 31:
			Screen.showDialog(0, 1, texts[43].toCharArray(), texts[31].toCharArray(), menuFont, this, 4);
			return;
		case 32:
			changeScreen((byte) 9, (byte) 4);
			return;
		case 33:
			changeScreen((byte) 10, (byte) 4);
			return;
		case 46:
			AudioManager.getInstance().stop();
			setPhase(lastPhase, now);
			return;
		case 47:
			Mid.soundOn = !Mid.soundOn;
			return;
		case 48:
			AudioManager.getInstance().stop();
			initRace();
			return;
		case 49:
			saveScores();
			unloadGameAssets();
			loadMenuAssets();
			gameState = 1;
			changeScreen((byte) 0, (byte) 17);
			return;
		default:
			return;
		}
		changeScreen((byte) 0, (byte) 17);
	}

	private void handleRaceKey(char key) {
		if (phase != 1 && phase != 4 && key != '\u0001' && key != '5' && key != '\u0002')
			return;
		if (phase == 4) {
			handleListKey(key);
			return;
		}
		switch (key) {
		case '\0':
			if (phase == 1 && actionState == 0) {
				Vehicle.getInstance().setState(4);
				return;
			}
			break;
		case '\u0001':
			if (phase == 1) {
				setPhase((byte) 4, now);
				changeScreen((byte) 8, (byte) 1);
				Request.setStats(frameTime2, 0, 0, 0);
				frameTime2 = 0L;
			}
			break;
		case '\u0002':
		case '5':
			if (panelMode != 0) {
				panelMode = 0;
				messageType = 0;
				return;
			}
			if (phase == 1) {
				if (actionState == 0) {
					Vehicle.getInstance().setState(4);
					return;
				}
				if (actionState == 1) {
					actionState = 0;
					Vehicle.getInstance().setState(1);
					return;
				}
			}
			break;
		case '\u0003':
		case '4':
			if (phase == 1 && actionState == 0) {
				Vehicle.getInstance().setSteer(10, -1);
				return;
			}
			break;
		case '\u0004':
		case '6':
			if (phase == 1 && actionState == 0) {
				Vehicle.getInstance().setSteer(10, 1);
				return;
			}
			break;
		case '0':
			if (phase == 1 && actionState == 0) {
				Vehicle.getInstance().setState(3);
				return;
			}
			break;
		default:
			break;
		}
	}

	private void handleRaceLostKey(char key) {
		switch (key) {
		case '\0':
		case '\u0002':
		case '5':
			initRace();
			return;
		case '\u0001': {
			if (level < 15)
				saveScores();
			setMode((byte) 1);
			unloadGameAssets();
			loadMenuAssets();
			changeScreen((byte) 0, (byte) 17);
			if (insertHighScore())
				changeScreen((byte) 100, (byte) 4);
			int answer = 2;
			if (Mid.serverEnabled)
				answer = Screen.showDialog(1, 1, highscoreLines[0].toCharArray(), highscoreLines[4].toCharArray(),
						menuFont, this, 96);
			if (answer == 1 && submitAction((byte) 1))
				changeScreen((byte) 101, (byte) 4);
			level = 0;
			score = 0;
			saveScores();
			break;
		}
		default:
			break;
		}
	}

	private void handleRaceWonKey(char key) {
		switch (key) {
		case '\0':
		case '\u0002':
		case '5':
			level++;
			if (level < 15) {
				if (Mid.unlockedLevel < level) {
					Mid.unlockedLevel++;
					Mid.saveState();
				}
				initRace();
				return;
			}
			unloadGameAssets();
			startStory(1);
			return;
		case '\u0001':
			if (level < 14) {
				level++;
				saveScores();
				setMode((byte) 1);
				unloadGameAssets();
				loadMenuAssets();
				changeScreen((byte) 0, (byte) 17);
			}
			break;
		default:
			break;
		}
	}

	private void handleCoverKey(char key) {
		switch (key) {
		case '\0':
		case '\u0002':
		case '5':
			setMode((byte) 1);
			unloadCoverImage();
			loadMenuAssets();
			changeScreen((byte) 0, (byte) 17);
			break;
		default:
			break;
		}
	}

	private void handleStoryKey(char key) {
		if (key == '\u0002' || key == '5' || key == '\0' || key == '\u0001') {
			if (key == '\u0001')
				storyPage = 3;
			storyKeyPressed = true;
		}
	}

	// matches typed keys against the cheat sequences; a finished sequence is flagged as entered
	private void handleCheatKey(char key) {
		if (!Mid.cheatsEnabled)
			return;
		for (int i = 0; i < cheatCodes.length && cheatIndex == -1; i++) {
			if (!cheatsEntered[i] && key == cheatCodes[i][0]) {
				cheatIndex = i;
				cheatPos = 0;
			}
		}
		if (cheatIndex != -1 && key == cheatCodes[cheatIndex][cheatPos]) {
			cheatPos++;
			if (cheatPos != cheatCodes[cheatIndex].length)
				return;
			cheatsEntered[cheatIndex] = true;
		}
		cheatIndex = -1;
	}

	// finds the rank of the current score and inserts it into the high score table
	private boolean insertHighScore() {
		newScoreRank = 0;
		while (newScoreRank < Mid.scores.length && score <= Mid.scores[newScoreRank])
			newScoreRank++;
		if (newScoreRank < Mid.scores.length) {
			for (int i = Mid.scores.length - 2; i >= newScoreRank; i--)
				Mid.scores[i + 1] = Mid.scores[i];
			Mid.scores[newScoreRank] = score;
			Mid.saveState();
		}
		return newScoreRank < Mid.scores.length;
	}

	public final void mainLoop() {
		keyMap.clearQueue();
		lastFrameTime = System.currentTimeMillis();
		frameDebt = 0;
		loadAnimations();
		elapsedTime = System.currentTimeMillis();
		gameReady = true;
		while (gameReady) {
			refreshNeeded = false;
			// game logic runs in fixed 80 ms steps
			frameDebt = (int) (frameDebt + updateFrameTime());
			while (frameDebt >= 80 && gameReady) {
				refreshNeeded = true;
				updateFrame();
				frameDebt -= 80;
			}
			if (refreshNeeded) {
				repaint();
				serviceRepaints();
			}
			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		keyMap.clearQueue();
	}

	private static void loadAnimations() {
		loadingSprite = new Sprite(ResourceManager.getInstance().getBytes("load.aej"), -1, true);
	}

	// returns the time since the last call, capped at one logic step; long stalls pause the race
	public final long updateFrameTime() {
		long now = System.currentTimeMillis();
		long delta = now - lastFrameTime;
		lastFrameTime = now;
		animTimer += delta;
		if (delta > 2000L) {
			if (gameState == 2 && phase == 1) {
				changeScreen((byte) 8, (byte) 1);
				setPhase((byte) 4, now);
			}
			keyMap.clearQueue();
		}
		if (delta < 80L)
			return delta;
		return 80L;
	}

	public static int abs(int i) {
		if (i > 0)
			return i;
		return -i;
	}

	public static long cosine(int angle) {
		return sine(angle + 90);
	}

	// looks up whole degrees in the first-quadrant table
	public static long sine(int angle) {
		int q = 1;
		int a = (angle + 360) % 360;
		if ((a > 90) && (a <= 180)) {
			a = 180 - a;
			q = 1;
		} else if ((a > 180) && (a <= 270)) {
			a -= 180;
			q = -1;
		} else if ((a > 270) && (a <= 360)) {
			a = 360 - a;
			q = -1;
		}
		return q * sinTable[a];
	}

	private static String replaceAll(String string, String pattern, String replace) {
		int siz = string.length();
		if (siz == 0)
			return string;
		if ((siz = pattern.length()) == 0)
			return string;
		int pos = 0;
		StringBuffer retBuffer = new StringBuffer();
		String str1 = string;
		while ((pos = str1.indexOf(pattern)) != -1) {
			if (pos != 0) {
				String str2 = str1.substring(0, pos - siz + pattern.length());
				retBuffer.append(new StringBuffer().append(str2).append(replace).toString());
			} else {
				retBuffer.append(replace);
			}
			str1 = str1.substring(pos + siz);
		}

		retBuffer.append(str1);
		return retBuffer.toString();
	}

	public static String[] split(String s, char symbol) {
		Vector splittedStrings = new Vector();
		int i = 0;
		int j = 0;
		j = s.indexOf(symbol, i);
		while (j >= 0) {
			String valueStr = null;
			if (!s.substring(i, j).equals(""))
				valueStr = s.substring(i, j);
			splittedStrings.addElement(valueStr);
			i = j + 1;
			j = s.indexOf(symbol, i);
		}
		String valueStr = null;
		if (!s.substring(i, s.length()).equals(""))
			valueStr = s.substring(i, s.length());
		splittedStrings.addElement(valueStr);
		String[] retStrings = new String[splittedStrings.size()];
		for (int ind = 0; ind < retStrings.length; ind++) {
			retStrings[ind] = ((String) splittedStrings.elementAt(ind));
		}
		return retStrings;
	}

	private static Image createFilledImage(int color, int w, int h) {
		int[] rgb = new int[w * h];
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] = color;
		}
		return Image.createRGBImage(rgb, w, h, true);
	}

	private void writeRequestHeader(byte mode, DataOutputStream outputStream) throws IOException {
		outputStream.writeByte(mode);
		Request.updateStats();
		Request.writeStats(outputStream);
		outputStream.writeByte(5);
		outputStream.write(Mid.encodeString(Mid.partnerCode));
		outputStream.write(Mid.encodeString(Mid.version));
		outputStream.writeInt(score);
		outputStream.writeInt(level);
	}

	private boolean loadRecords(ByteArrayInputStream inputStream) throws IOException {
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		byte entryCount = dataInputStream.readByte();
		if (entryCount == 0)
			rankingEntries = new ScoreEntry[0];
		if (entryCount != 0) {
			currentPlace = dataInputStream.readInt();
			rankingEntries = new ScoreEntry[entryCount];
			for (int i = 0; i < rankingEntries.length; i++) {
				rankingEntries[i] = new ScoreEntry();
				rankingEntries[i].place = dataInputStream.readInt();
				rankingEntries[i].name = Mid.readStringFrom(inputStream);
				byte[] country = new byte[3];
				dataInputStream.read(country);
				rankingEntries[i].country = new String(country);
				rankingEntries[i].score = dataInputStream.readLong();
				dataInputStream.readInt();
			}
		}

		return true;
	}

	private int askChoice(String s) {
		return Screen.showDialog(1, 1, s.toCharArray(), texts[13].toCharArray(), menuFont, this, 96);
	}

	private void sendRequest(String message, Thread runner) throws Exception {
		Screen.showProgress(message.toCharArray(), texts[13].toCharArray(), menuFont, runner, this);
	}

	private void showMessage(String s) {
		Screen.showDialog(0, 1, s.toCharArray(), texts[13].toCharArray(), menuFont, this, 1);
	}

	private String extractText(String s, int prefixLen, int valueIdLen) {
		return Screen.showInput(s.toCharArray(), texts[13].toCharArray(), menuFont, this, prefixLen, valueIdLen);
	}

	private static void closeConnection(Request request) {
		if ((request != null) && (request.input != null))
			try {
				request.input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		if ((request != null) && (request.connection != null))
			try {
				request.connection.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		System.gc();
	}

	private boolean verifyRegistration() {
		if (!Mid.accountName.equals(""))
			return true;
		if (askChoice(highscoreLines[2]) == 2) {
			return false;
		}
		boolean exit = false;
		Request request = null;
		try {
			while (!exit) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				request = new Request(3, outputStream);
				Thread connectThread = new Thread(request);

				connectThread.start();
				sendRequest(highscoreLines[8], connectThread);
				if (request.status == 0) {
					closeConnection(request);
					return fetchKeyCode();
				}
				exit = handleResponse(request);
				closeConnection(request);
				if (!Mid.accountName.equals("")) {
					Mid.saveState();
					return true;
				}
			}
		} catch (Exception e) {
			showMessage(new StringBuffer().append("-1: ").append(highscoreLines[7]).toString());
			closeConnection(request);
			return false;
		}
		closeConnection(request);

		return false;
	}

	private boolean fetchKeyCode() {
		Mid.sessionKey = extractText(highscoreLines[5], 3, 14);
		if (!Mid.sessionKey.equals(""))
			return confirmKeyCode();
		return false;
	}

	private boolean confirmKeyCode() {
		boolean success = false;
		Request request = null;
		try {
			while (!success) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				request = new Request(2, outputStream);
				Thread runner = new Thread(request);

				byte[] buffer = Mid.sessionKey.getBytes();
				request.output.write(buffer);
				runner.start();

				sendRequest(highscoreLines[6], runner);
				if (request.status == 0) {
					Mid.accountName = Mid.sessionKey;
					Mid.saveState();
					closeConnection(request);
					return true;
				}

				success = handleResponse(request);
				closeConnection(request);
			}
		} catch (Exception e) {
			showMessage(new StringBuffer().append("-2: ").append(highscoreLines[7]).toString());
			closeConnection(request);
			return false;
		}
		closeConnection(request);

		return false;
	}

	private boolean submitAction(byte action) {
		if (!verifyRegistration()) {
			return false;
		}
		boolean success = false;
		Request request = null;
		try {
			while (!success) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				request = new Request(0, outputStream);
				Thread runner = new Thread(request);
				DataOutputStream dataOutputStream = new DataOutputStream(request.output);
				writeRequestHeader(action, dataOutputStream);

				runner.start();
				sendRequest(highscoreLines[6], runner);

				dataOutputStream.close();
				if (request.status == 0) {
					boolean ok = loadRecords(request.input);
					closeConnection(request);
					return ok;
				}

				success = handleResponse(request);
				closeConnection(request);
			}
		} catch (Exception e) {
			showMessage(new StringBuffer().append("-3: ").append(highscoreLines[7]).toString());
			closeConnection(request);
			return false;
		}
		closeConnection(request);

		return false;
	}

	private boolean handleResponse(Request request) throws Exception {
		switch (request.status) {
		default:
			if (askChoice(new StringBuffer().append(highscoreLines[7]).append(". ")
					.append(highscoreLines[14]).toString()) == 2)
				return true;
			return false;
		case 1:
			showMessage(highscoreLines[9]);
			return true;
		case 2:
			showMessage(highscoreLines[10]);
			if (!fetchKeyCode())
				return true;
			return false;
		case 3:
			Mid.sessionKey = Mid.readStringFrom(request.input).toUpperCase();
			if (askChoice(
					new StringBuffer().append(highscoreLines[11]).append(" ").append(Mid.sessionKey).toString()) == 2) {
				if (!fetchKeyCode())
					return true;
				return false;
			}
			return false;
		case 4:
			Mid.accountName = Mid.readStringFrom(request.input).toUpperCase();
			Mid.saveState();
			showMessage(new StringBuffer().append(highscoreLines[13]).append(" ").append(Mid.accountName)
					.toString());
			return true;
		case 5:
			showMessage(highscoreLines[12]);
			Mid.sessionKey = "";
			return true;
		case 6:
		}
		if (askChoice(new StringBuffer().append(
				String.valueOf((byte) request.input.read())).append(": ").append(highscoreLines[7]).append(". ")
				.append(highscoreLines[14]).toString()) == 2)
			return true;
		return false;
	}

	// builds the encoded purchase request and hands it to the platform browser
	private static void openPurchasePage() throws Exception {
		int partnerCode = Integer.parseInt(Mid.zedId.substring(0, 3));
		byte[] playerCode = hexToBytes(Mid.zedId.substring(3));
		byte smsType = 1;

		int token = 1001;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		DataOutputStream gwData;
		(gwData = new DataOutputStream(outputStream)).writeShort(partnerCode);
		gwData.write(playerCode);
		gwData.write(128);
		gwData.write(smsType);
		gwData.writeInt(token);

		String queryParamValue = Mid.toHex(Mid.encrypt(outputStream.toByteArray()), false);
		((MIDlet) Mid.instance)
				.platformRequest(new StringBuffer().append(Mid.gwUrl).append("?dat=").append(queryParamValue)
						.toString());
		gameReady = false;
	}

	private static byte[] hexToBytes(String hex) {
		byte[] arrayOfByte = new byte[hex.length() / 2];

		for (int i = 0; i < arrayOfByte.length; i++)
			arrayOfByte[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return arrayOfByte;
	}
    public static long previousNow;

	private void updateFrame() {
		previousNow = now;
		// Each call is one fixed 80 ms step, so every timer below counts in 80 ms ticks whatever
		// the real frame rate. Waits such as 1000 or 100 ms are never hit exactly because they are
		// not multiples of 80.
		now += 80L;
		frameTime2 += 80L;
        processInput();
		switch (gameState) {
			case 0:
				updateIntro();
				break;
		case 1:
			updateMenu();
                playSound(menuMusic, 38000);
			break;
		case 2:
			updateRace();
			break;
		case 5:
			checkIdle();
			break;
		case 6:
			if (advanceStory()) {
				switch (storyIndex) {
					case 0:
						unloadStoryImages();
						startLevel();
						break;
					case 1:
                        unloadStoryImages();
                        setMode((byte) 1);
                        loadMenuAssets();
						changeScreen((byte) 0, (byte) 17);
						if (insertHighScore())
							changeScreen((byte) 100, (byte) 4);
						// Defaults to 2 so a score is only submitted when the server is enabled
						// and the dialog returns 1.
						int result = 2;
						if (Mid.serverEnabled) {
                            result = Screen.showDialog(
                                1,
                                1,
                                highscoreLines[0].toCharArray(),
                                highscoreLines[4].toCharArray(),
                                menuFont, this, 96);
						}
						if (result == 1
                                && submitAction((byte) 1))
							changeScreen((byte) 101, (byte) 4);
						level = 0;
						// Leaving after this point starts the next session from level 0 with a
						// zero score.
						score = 0;
						saveScores();
						break;
				}
			}
			break;
		}
	}

	private static void advancePhase(int phaseOffset) {
        introStartTime = now;

        introStep += phaseOffset;
    }

	private void updateIntro() {
		switch (introStep) {
			case 0:
				loadSplashImage();
                allocateScreen();
                allocateFrames();

                ringSizes[0] = 4;
                ringSizes[1] = 4;

                advancePhase(1);
				break;
			
			case 1:
				// Fade in from the background. At 480 ms alpha is 122, so the fill is drawn with
				// alpha 133 and gets lighter each step.
				if (introPainted && now - introStartTime < 1000L) {
					int alpha = (int) (255L * (now - introStartTime) / 1000L);
					if (alpha > 255)
						alpha = 255;
					fillScreen(255 - alpha << 24 | backColor & 0xFFFFFF);
					break;
				}
				if (introPainted && now - introStartTime > 1000L) {
                    advancePhase(1);
				}
				break;
			case 2:
				if (introPainted && now - introStartTime > 100L) {
                    advancePhase(1);
				}
				break;
            case 3:
                // Two bars, the second starting 150 ms later. Each rises from y 4 to 234 over 400
                // ms and widens from 4 to 244 over the 250 ms after its own first 150 ms. At 240
                // ms bar 0 has y 142 and width 90. The phase only advances once the difference
                // reaches 560.
                if (introPainted && now - introStartTime < 550L) {
					if (introPainted && now - introStartTime < 400L) {
                        ringSizes[0] = 4
                            + (int) (230L * (now - introStartTime) / 400L);
						if (now - introStartTime > 150L) {
                            echoRingSizes[0] = 4
                                + (int) (240L * (now - introStartTime - 150L) / 250L);
						} else {
							// Until the bar starts widening, its glow sprite grows instead.
							buildGlow(0, now);
						}
					}
					if (introPainted && now - introStartTime > 150L) {
                        ringSizes[1] = 4
                            + (int) (230L * (now - introStartTime - 150L) / 400L);
						if (now - 150L - introStartTime > 150L) {
                            echoRingSizes[1] = 4
                                + (int) (240L * (now - introStartTime - 150L - 150L) / 250L);
						} else {
							buildGlow(1, now - 150L);
						}
					}
                } else if (introPainted && now - introStartTime > 400L) {

                    advancePhase(1);
				}
				break;
            case 4:
                if (introPainted && now - introStartTime > 1000L) {

                    advancePhase(1);
				}
				break;
            case 5:
                if (introPainted && now - introStartTime < 100L) {
					int alpha2 = (int) (255L * (now - introStartTime) / 100L);
					if (alpha2 > 255) {
						alpha2 = 255;
					}
					fillScreen(alpha2 << 24 | backColor & 0xFFFFFF);
				} else if (introPainted && now - introStartTime > 100L) {

                    advancePhase(1);
				}
				break;
			case 6:
                if (introPainted && now - introStartTime > 1000L) {

                    advancePhase(1);
				}
				break;
            case 7:
                unloadSplashImage();
                loadFontsAndSprites();

                if (Mid.region != -1) {
                    setLanguage(Mid.region);
                    loadMenuAssets();
					changeScreen((byte) 4, (byte) 1);
                } else {
                    Mid.region = 0;
                    setLanguage(Mid.region);
                    loadMenuAssets();
                    changeScreen((byte) 3, (byte) 1);
                }
                gameState = 1;
				break;
		}
	}

	// fills one 70x70 glow sprite with a radial gradient growing over time
	private static void buildGlow(int frameIndex, long time) {
        // Alpha equals the elapsed ms and the radius grows to 35 over 150 ms. At 80 ms the radius
        // is 18, alphaOffset is 120 and the centre pixel alpha is 187.
        int alpha = (int) (150L * (time - introStartTime) / 150L);
        int radius = (int) (35L * (time - introStartTime) / 150L);

        if (alpha > 255) {
            alpha = 255;
        }

        int color = adjustColor(accentColor, alpha);
        int alphaOffset = 200 - alpha;

        for (int row = 0; row < 70; ++row) {
            for (int col = 0; col < 70; ++col) {
                int distSq = (col - 35) * (col - 35) + (row - 35) * (row - 35);
                // With radius 0 no pixel passes this test, so the division below never sees zero.
                // Pixels outside the circle keep their earlier value.
                if (distSq < radius * radius) {
                    int circleAlpha = 255 - 255 * distSq / (radius * radius);
                    int finalAlpha = (circleAlpha + alphaOffset) / 2;

                    if (finalAlpha > 255) {
                        finalAlpha = 255;
                    }

                    flashPixels[frameIndex][row * 70 + col] = finalAlpha << 24
                            | (color & 0xFFFFFF);
                }
            }
        }
	}

	private static void allocateFrames() {
        flashPixels[0] = new int[70 * 70];
        flashPixels[1] = new int[70 * 70];
	}

	private void allocateScreen() {
        // logoHeight and logoWidth must be set before this runs, because fillScreen walks the whole
        // buffer.
        logoPixels = new int[logoHeight * logoWidth];
        fillScreen(backColor);
	}

	private static void fillScreen(int color) {
        for (int i = 0; i < logoWidth; ++i) {
            logoPixels[i] = color;
        }

        // The first row is filled by hand, then copied into every later row. logoPixels must hold
        // logoHeight rows of logoWidth.
        for (int row = 1; row < logoHeight; ++row) {
            System.arraycopy(logoPixels, 0, logoPixels, row * logoWidth,
                    logoWidth);
        }
	}

	private void checkIdle() {
        // setMode stamps coverShownTime on entering state 5, so the menu appears after 51 steps (4080
        // ms).
        if (now - coverShownTime > 4000L) {
            setMode((byte) 1);
            unloadCoverImage();
            loadMenuAssets();
			changeScreen((byte) 0, (byte) 17);
		}
	}

	private void updateMenu() {
        processScroll();
	}

	private static void setMode(byte newMode) {

        // Dropping queued keys stops presses made in the previous state from acting in the new
        // one.
        keyMap.clearQueue();
		gameState = newMode;
        if (newMode == 5) {
			coverShownTime = now;
		}
	}

    private void setPhase(byte newPhase, long time) {
        // Only the phase before the first entry into 4 is kept. Entering 4 again does not
        // overwrite it with 4.
        if (newPhase == 4 && phase != 4) {
			lastPhase = phase;
		}
		phase = newPhase;
	}

	private void changeScreen(byte newMode, byte flags) {
		keyMap.clearQueue();
        scrollDirection = -1;
		if (newMode == 0) {
            historyTop = -1;
		}
        // History is pushed only when flag bit 4 is set and the screen actually changes. Screen 0
        // clears it.
        if (newMode != mode && (flags & 4) == 4) {
			pushState();
		}
		mode = newMode;
		softKeys = flags;
		loadMenuItems();
		if (newMode == 100) {
            setUniformRows(2, listBounds, itemTextIds.length,
                    menuFont.height, menuFont.spacing, false, 1,
                    (short[]) null);
		} else if (newMode == 101 || newMode == 102) {
			int n = rankingEntries.length;
            // A place beyond sixth adds a seventh row. Its sixth row (index 5) is shortened to 18
            // as a gap before it.
            if (n == 6 && currentPlace > 6) {
				++n;
			}
			int[] itemHeight = new int[n];
            for (int j = 0; j
                    < n; ++j) {
                itemHeight[j] = 34;
				if (j == 5 && n == 7) {
					itemHeight[j] = 18;
				}
			}
            setRowHeights(1, listBounds, itemHeight,
                    0, false, 1, (short[]) null);
        } else if (newMode == 9) {
            int[] itemHeight = new int[itemTextIds.length];
            for (short j = 0; j < itemHeight.length; ++j) {
                // Row height is the wrapped line count plus one spare line, times the line pitch.
                itemHeight[j] = (titleFont.wrap(
                        texts[35 + j].toCharArray(),
                        180).length + 1)
                        * (titleFont.height + titleFont.spacing);
            }
            setRowHeights(3, listBounds, itemHeight,
                    menuFont.spacing, false, 1, (short[]) null);
        } else if (newMode == 10) {
			int[] itemHeight = new int[itemTextIds.length];
            for (short j = 0; j < itemHeight.length; ++j) {
                itemHeight[j] = titleFont.wrap(
                        texts[39 + j].toCharArray(),
                        120).length
                        * (titleFont.height + titleFont.spacing);
			}
            setRowHeights(4, listBounds, itemHeight,
                    menuFont.spacing, false, 1, (short[]) null);
		} else {
            setUniformRows(0, listBounds,
                    itemTextIds.length, menuFont.height,
                        8,
                        true, 0, (short[]) null);
		}
	}

	private void popState() {
        // Needs historyTop of 0 or more. Each entry is 10 bytes: mode, flags, focusedItem and
        // listOffset, the ints big-endian.
        int offset = historyTop * 10;
        mode = history[offset];
		++offset;
		softKeys = history[offset];
		++offset;
		focusedItem = readInt(history, offset);
		listOffset = readInt(history, offset + 4);

        --historyTop;
		loadMenuItems();
		if (mode == 100) {
            setUniformRows(2, listBounds, itemTextIds.length,
                    menuFont.height, menuFont.spacing, false, 1,
                    (short[]) null);
        } else if (mode == 101 || mode == 102) {
			int n = rankingEntries.length;
            if (n == 6 && currentPlace > 6) {
				++n;
			}
			int[] itemHeight = new int[n];
            for (int j = 0; j
                    < n; ++j) {
                itemHeight[j] = 34;
				if (j == 5 && n == 7) {
					itemHeight[j] = 18;
				}
			}
            setRowHeights(1, listBounds, itemHeight,
                    0, false, 0, (short[]) null);
        } else {
            setUniformRowsFull(0, listBounds,
                    itemTextIds.length, menuFont.height,
                    8,
                        true, 0, focusedItem,
                    listOffset, (short[]) null);
		}
	}

	private void loadMenuItems() {
		switch (mode) {
            case 3:
                itemTextIds = Mid.languageItems;
                break;
            case 9:
            case 10:
                itemTextIds = new short[4];
                for (short j = 0; j < itemTextIds.length; ++j) {
                    itemTextIds[j] = j;
                }
				break;
            case 100:
            case 101:
            case 102:
                itemTextIds = new short[5];
                for (short j = 0; j < 5; ++j) {
                    itemTextIds[j] = j;
                }
				break;
            default:
                // Any other mode must be a valid index into menuItems.
                itemTextIds = menuItems[mode];
				break;
		}
        listBounds[0] = 0;
        listBounds[1] = 40;
        listBounds[2] = 240;
        listBounds[3] = 240;

	}

	private void pushState() {
        // The history holds 10 entries (indices 0 to 9). Further pushes are dropped silently.
        if (historyTop >= 9) {
			return;
		}


        ++historyTop;
        int offset = historyTop * 10;
        history[offset] = mode;
		++offset;
		history[offset] = softKeys;
		++offset;
		writeInt(history, offset, focusedItem);
		writeInt(history, offset + 4, listOffset);
	}

	
	private static void writeInt(byte[] buffer, int offset, int value) {
		buffer[offset] = (byte) ((value & 0xFF000000) >> 24);
		buffer[offset + 1] = (byte) ((value & 0x00FF0000) >> 16);
		buffer[offset + 2] = (byte) ((value & 0x0000FF00) >> 8);
		buffer[offset + 3] = (byte) (value & 0x000000FF);
	}
	
	private static int readInt(byte[] buffer, int offset) {
		// Masking with 0xff stops sign extension. Bytes 0x01 0x02 0x03 0x04 read back as
		// 0x01020304, matching writeInt.
		int value = (buffer[offset] & 0xff) << 24;
		value |= (buffer[offset + 1] & 0xff) << 16;
		value |= (buffer[offset + 2] & 0xff) << 8;
		value |= buffer[offset + 3] & 0xff;
		return value;
		}

	private static void playSound(byte ind, int pause) {
        // Plays only while Mid.soundOn is set, and at most once per pause ms of wall-clock time.
        // Menu music called every step therefore restarts at most every 38 s.
        if (Mid.soundOn && System.currentTimeMillis() - lastSoundTime > pause) {
			AudioManager.getInstance().stop();
			AudioManager.getInstance().play(ind);
            lastSoundTime = System.currentTimeMillis();
        }
    }

	private void startLevel() {
        unloadMenuAssets();
        unloadGameOverSprite();
        loadGameAssets();

        if (level == 0) {
			score = 0;
		}
		initRace();
	}

	private void initRace() {
        setMode((byte) 2);
		setPhase((byte) 0, now);
		gameLoaded = true;
        // startPositions holds three ints per level: x, y and a heading in quarter turns.
        Vehicle.getInstance().reset(startPositions[level * 3],
                startPositions[level * 3 + 1], startPositions[level * 3 + 2] * 90, 0);
		updateCamera(true);
		refreshTiles();
		actionState = 0;
        // Snapshot of the score at race start. completeLevel restores it.
        raceScore = score;
        if (levelMode[level] != 2) {
			collectLevelItems();
			carCount = 0;
			if (enemies == null) {
				// Arrays are allocated once and reused. Each holds 15 slots of three ints, and -1
				// in the third int marks an empty slot.
				enemies = new int[45];
			}
            for (int j = 0; j < 15; ++j) {
                enemies[j * 3] = 0;
                enemies[j * 3 + 1] = 0;
                enemies[j * 3 + 2] = -1;
			}
			if (rivalPos == null) {
				rivalPos = new int[2];
			}
			rivalLoad = 0;
			delivered = 0;
			rivalDelay = 0;
			rivalTarget = -1;
            // rivalStarts holds two cells per level. Each cell maps to the centre of a 512-unit
            // tile, so cell 2 gives 1280.
            rivalPos[0] = rivalStarts[level << 1] * 512 + 256;
            rivalPos[1] = rivalStarts[(level << 1) + 1] * 512 + 256;
        } else {
			if (rivalPos == null) {
				rivalPos = new int[2];
			}
			rivalPos[0] = Vehicle.getInstance().pos[0];
            rivalPos[1] = Vehicle.getInstance().pos[1];
			rivalAngle = rivalTargetAngle = Vehicle.getInstance().getHeading();
			rivalTurn = 0;
            // Heading 0 or 180 shifts the x entry and 90 or 270 shifts the y entry. This assumes
            // the heading is a non-negative multiple of 90.
            rivalPos[rivalAngle / 90 % 2] += 2097152;
			rivalSpeed = 0;
			buildWaypoints();
		}
		powerUpCount = 0;
		if (powerUps == null) {
			powerUps = new int[45];
		}
        for (int j = 0; j < 15; ++j) {
            powerUps[j * 3] = 0;
            powerUps[j * 3 + 1] = 0;
            powerUps[j * 3 + 2] = -1;
		}
		carCell = -1;
		updateCarPosition();
		countdown = 100;
		panelMode = 0;
		messageType = 0;
		messageText = null;
        Request.setStats(frameTime2, 0, 0, 0);
        frameTime2 = 0L;
	}

	private void updateRace() {
        tickMessage();
		switch (phase) {
            case 0:
                updateMessages();
                // The start countdown runs 100 steps but pauses while a message is shown.
                if (messageType == 0)
                    --countdown;
                if (countdown == 0) {
                    // From here countdown becomes the race limit for this level and is decremented
                    // in 640 ms units.
                    countdown = timeLimits[level];
                    setPhase((byte) 1, now);
                    Vehicle.getInstance().setState(1);
                }
                // The level 1+ intro text comes from texts[64 + level - 1]. Level 0 instead marks
                // code 0 pending so updateMessages shows it.
                if (countdown == 60 &&
                        messageType == 0) {
                    if (level == 0) {
                        Mid.hintFlags[0] = 0;
                    } else {
                        showMessage(level == 1 ? 2 : 15, (byte) 1, (byte) 0,
                                texts[64 + level - 1]);
                    }
                }
                if (countdown 
                        == 59
                        && messageType == 0) {
                    if (level == 0)
                        showHint(6);
                    else if (level == 4)
                        showHint(16);
                }
                break;
            case 1:
                updateMessages();
                if (cheatsEntered[2]) {
                    cheatsEntered[2] = false;
                    completeLevel();
                }
                if (messageType == 0) {
                    updateCountdown();
                    updateCarPosition();
                    Vehicle.getInstance().update();
                    updateTraction();
                    if (Vehicle.getFuel() <= 0) {
                        outOfFuel = true;
                        showMessage(16, (byte) 0, (byte) 1,
                                texts[63]);
                        endRace();
                    }
                    updateTrashActions();
                    checkPowerUps();
                    updateCamera(false);
                    refreshTiles();
                }
                break;
            case 2:
                if (Vehicle.getInstance().steerDir != 0)
                    Vehicle.getInstance().setSteer(0, 0);
                Vehicle.getInstance().setState(outOfFuel ? 0 : 2);
                Vehicle.getInstance().update();
                if (levelMode[level] == 2)
                    updateTargets();
                updateCamera(false);
                refreshTiles();
                // Phases 2 and 3 each run 100 steps (8 s) before leaving the race state.
                --countdown;
                if (countdown == 0) {
                    loadGameOverSprite();
                    Request.setStats(frameTime2, 0, 0, 0);
                    frameTime2 = 0L;
                    setMode((byte) 3);
                    now = 0L;
                }
                break;
            case 3:
                if (Vehicle.getInstance().state != 2) {
                    Vehicle.getInstance().setState(2);
                    Vehicle.getInstance().setSteer(0, 0);
                }
                Vehicle.getInstance().update();
                if (levelMode[level] == 2)
                    updateTargets();
                updateCamera(false);
                refreshTiles();
                --countdown;
                if (countdown == 0) {
                    Request.setStats(frameTime2, 0, 0, 0);
                    frameTime2 = 0L;
                    setMode((byte) 4);
                }
                break;
            case 4:
                // While paused (phase 4), this undoes the 80 ms step so phase timers freeze.
                // frameTime2 still advances.
                now = previousNow;
                break;
		}
	}

	private void completeLevel() {
        playSound(winMusic, 1000);
        score = raceScore; // restore score
        showMessage(20, (byte) 0, (byte) 0,
                texts[79]);
        countdown = 100;
        setPhase((byte) 3, now);
	}

	private void endRace() {
        playSound(failSound, 0);
        setPhase((byte) 2, now);
        now = 0L;
		countdown = 100;
	}

	private boolean advanceStory() {
        // Ticks once every 9000 ms of frameTime2, or at once when storyKeyPressed is set.
        // nextStoryPageTime starts at 0, so the first call ticks immediately. The result is true
        // from the third tick on, about 18 s after the first.
        if (frameTime2 >= nextStoryPageTime || storyKeyPressed) {
            storyKeyPressed = false;
            nextStoryPageTime = frameTime2 + 9000L;
            ++storyPage;
            if (storyPage >= 3) {
				return true;
			}
		}
		return false;
	}

	private void updateMessages() {
        if (!Mid.hintsOn) {
			return;
		}
        for (int i = 0; i < Mid.hintFlags.length / 2; ++i) {
            // Mid.hintFlags holds pairs of (flag, message type). Flag 0 means pending, and setting -1
            // shows each message only once.
            if (Mid.hintFlags[i * 2] == 0) {
                showMessage(Mid.hintFlags[i * 2 + 1], (byte) 1, (byte) 0,
						texts[91 + i]);
                Mid.hintFlags[i * 2] = -1;
			}
		}
	}

	private static void showHint(int ind) {
        // Turns a waiting flag (1) into pending (0) only when no message is active, so it appears
        // on a later step.
        if (panelMode != 0 || !Mid.hintsOn)
			return;
        if (Mid.hintFlags[ind] == 1)
            Mid.hintFlags[ind] = 0;
    }

	private static void showMessage(int type, byte kind, byte arg, String name) {
        avatarSequence = type;
        messageText = name;
        messageType = kind;
		panelMode = 1;
		panelStep = 10;
        panelSide = arg;
	}

	private static void tickMessage() {
        // Message lifecycle: stage 1 for 10 steps, stage 2 for 100, then cleared, 8.8 s in total.
        // The lifecycle is frozen during phase 4.
        if (panelMode == 0 || phase == 4) {
			return;
		}
        --panelStep;
        if (panelStep == 0) {
            if (panelMode == 1) {
                panelMode = 2;
                panelStep = 100;
            } else if (panelMode == 2) {
                panelMode = 0;
                messageType = 0;
            }
        }
    }

	private void updateCountdown() {
        // True once per 640 ms bucket, so every eighth step (for example when now goes from 560 to
        // 640). countdown and rivalDelay therefore count in 640 ms units.
        if (previousNow / 640L != now / 640L) {
            // Level mode 1 always counts down. Other modes pause while cheatsEntered[0] is set.
            if (!cheatsEntered[0] || levelMode[level] == 1) {
				--countdown;
			}
			--rivalDelay;
		}
		if (levelMode[level] == 0) {
            if (countdown <= 0) {
				outOfFuel = false;
				showMessage(2, (byte) 0, (byte) 0,
                        texts[62]);
                endRace();
			}
		} else if (levelMode[level] == 1) {
			if (countdown <= 0) {
				// Running out of time still completes the level when the load is positive and at
				// least rivalLoad.
				if (Vehicle.getLoad() >= rivalLoad) {
					if (Vehicle.getLoad() > 0) {
                        completeLevel();
                        return;
					}
				}
				outOfFuel = false;
				showMessage(8, (byte) 0, (byte) 0, texts[80]);
                endRace();
			} else if (rivalDelay == 0 && rivalTarget != -1) {
				rivalLoad += trashItems[rivalTarget * 3 + 2];
                rivalPos[0] = trashItems[rivalTarget * 3] >> 16;
                rivalPos[1] = trashItems[rivalTarget * 3 + 1] >> 16;
                trashItems[rivalTarget * 3] = 0;
                trashItems[rivalTarget * 3 + 1] = 0;
                trashItems[rivalTarget * 3 + 2] = -1;
				rivalTarget = -1;
			}
		}
	}

	private void updateCarPosition() {
		// Vehicle positions are 16.16 fixed point, so the shift gives whole units.
		int playerX = Vehicle.getInstance().pos[0] >> 16;
		int playerY = Vehicle.getInstance().pos[1] >> 16;
		// map cell of the car on the 6-column, 11-row grid of 512-unit tiles
		int cellIndex = playerY / 512 % 11 * 6 + playerX / 512 % 6;
		// Far objects are pruned only when the car enters a new cell.
		if (cellIndex != carCell) {
			carCell = cellIndex;
			despawnDistantObjects(cellIndex);
		}
		moveObstacles();
		updateTargets();
    }
}

package z;
import javax.microedition.lcdui.Canvas;

import z.playw.trashracer.Mid;

public final class RaceCanvas extends Canvas {
	public Screen screen = null;
	public static final String[] carFiles = { "hummer.aej", "sport.aej", "trabant.aej" };
	public static byte gameState = 0;
    public static byte mode = 0;
	public static boolean active = false;
    public static byte phase = 0;
	public static byte lastPhase = 0;
	private int[] barY = new int[2];
    private int[] barWidth2 = new int[2];
	public static int accentColor = 0xFF00FF00;
    public static int[][] frameBuffers = new int[2][];
    public static int[] pixelBuffer;
    public static int centerX, cursorY;
    public static long elapsed;
    public static int phase2 = 0;
    public static int backColor = 0xFF000000;
    public static int textColor = -6951677;
    public static int centerOffsetX = 65;
    public static int bufferSize = 126;
	public static String[] texts;
	private int menuIndex;
    private boolean introDone;
	private long nextCheck;
	private int levelIndex;
	
    public static MultiTapInput keyMap =
			new MultiTapInput( "0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static BitmapFont fontBold;
    public static BitmapFont menuFont;
    public static BitmapFont titleFont;
    public int listOffset = 0;
    public static boolean gameLoaded = false;
    public static int animFrame;
    public static String currentLevelName = null;
    public static byte messageType = 0;
    public static byte messageArg;
    public static byte hornSound;
    public static int bonusCount2;
    public static byte menuMusic;
    public static byte failSound;
    public static byte missMusic;
    public static int stepCount;
    public static byte blockKind;
    public static short[][] shapeTables;
    public short[] itemTextIds;
    // menu history: up to 10 entries of 10 bytes (mode, flags, two ints)
    public byte[] buffer = new byte[100];
    public int selectedIndex = -1;
    public int[] cursorPos = new int[4];
    public static long frameTime;
	public static final int[] levelMode;
    public static final int[] bestScores;
    public static int[] mapInfo;
    public static int level;
    public int score = -1;
    public int distance2 = 0;
    public int countdown = 0;
    public int selection = 0;
    public static int x;
    public static int y;
    public static int[] checkpoints;
    public static int checkpoint;
    public static int spawnCount;
    public static int activeCount;
    public static int[] fuelLevels;
    public static int ammoCount;
    public static int[] enemies;
    public static int[] playerPos;
    public static int bonus;
    public static int moveCost;
    public static int checkpointIndex;
    public static int carAngle;
    public static int carAngleCopy;
    public static int speed;
    public static int roadOffset;
    public static final int[] startLanes;
    public static int lapTime;
    public static int bestLap;
    public static int bonusCount;
    public static int hudX;
    public static int hudY;
    public static int mapX;
    public static int mapY;
    public static int viewX;
    public static int viewY;
    public boolean drawFinished = false;
    private int laneIndex2 = -1;
    private int focusIndex2;
    private int lastSlot = -1;
    public static long frameTime2;
    public static long now;
    public static long previousNow;
    public int pageIndex = 0;
    public int highlightIndex = -1;
    public boolean[] blockedSides = { false, false, false, false };
    public static long lastRepaint;
    public static int lastKey;
    public static String[] highscoreLines;
    public static ScoreEntry[] animationList;
    public static int currentPlace;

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
			runDemo();
                playSound(menuMusic, 38000);
			break;
		case 2:
			updateRace();
			break;
		case 5:
			checkIdle();
			break;
		case 6:
			if (isStuck()) {
				switch (levelIndex) {
					case 0:
						unloadMenuFrames();
						startLevel();
						break;
					case 1:
                        unloadMenuFrames();
                        setMode((byte) 1);
                        loadMenuAssets();
						changeScreen((byte) 0, (byte) 17);
						if (checkHighScore())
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
        elapsed = now;

        phase2 += phaseOffset;
    }

	private void updateIntro() {
		switch (phase2) {
			case 0:
				loadSplashImage();
                allocateScreen();
                allocateFrames();

                barY[0] = 4;
                barY[1] = 4;

                advancePhase(1);
				break;
			
			case 1:
				// Fade in from the background. At 480 ms alpha is 122, so the fill is drawn with
				// alpha 133 and gets lighter each step.
				if (drawFinished && now - elapsed < 1000L) {
					int alpha = (int) (255L * (now - elapsed) / 1000L);
					if (alpha > 255)
						alpha = 255;
					fillScreen(255 - alpha << 24 | backColor & 0xFFFFFF);
					break;
				}
				if (drawFinished && now - elapsed > 1000L) {
                    advancePhase(1);
				}
				break;
			case 2:
				if (drawFinished && now - elapsed > 100L) {
                    advancePhase(1);
				}
				break;
            case 3:
                // Two bars, the second starting 150 ms later. Each rises from y 4 to 234 over 400
                // ms and widens from 4 to 244 over the 250 ms after its own first 150 ms. At 240
                // ms bar 0 has y 142 and width 90. The phase only advances once the difference
                // reaches 560.
                if (drawFinished && now - elapsed < 550L) {
					if (drawFinished && now - elapsed < 400L) {
                        barY[0] = 4
                            + (int) (230L * (now - elapsed) / 400L);
						if (now - elapsed > 150L) {
                            barWidth2[0] = 4
                                + (int) (240L * (now - elapsed - 150L) / 250L);
						} else {
							// Until the bar starts widening, its glow sprite grows instead.
							buildGlow(0, now);
						}
					}
					if (drawFinished && now - elapsed > 150L) {
                        barY[1] = 4
                            + (int) (230L * (now - elapsed - 150L) / 400L);
						if (now - 150L - elapsed > 150L) {
                            barWidth2[1] = 4
                                + (int) (240L * (now - elapsed - 150L - 150L) / 250L);
						} else {
							buildGlow(1, now - 150L);
						}
					}
                } else if (drawFinished && now - elapsed > 400L) {

                    advancePhase(1);
				}
				break;
            case 4:
                if (drawFinished && now - elapsed > 1000L) {

                    advancePhase(1);
				}
				break;
            case 5:
                if (drawFinished && now - elapsed < 100L) {
					int alpha2 = (int) (255L * (now - elapsed) / 100L);
					if (alpha2 > 255) {
						alpha2 = 255;
					}
					fillScreen(alpha2 << 24 | backColor & 0xFFFFFF);
				} else if (drawFinished && now - elapsed > 100L) {

                    advancePhase(1);
				}
				break;
			case 6:
                if (drawFinished && now - elapsed > 1000L) {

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
        int alpha = (int) (150L * (time - elapsed) / 150L);
        int radius = (int) (35L * (time - elapsed) / 150L);

        if (alpha > 255) {
            alpha = 255;
        }

        int color = shadeColor(accentColor, alpha);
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

                    frameBuffers[frameIndex][row * 70 + col] = finalAlpha << 24
                            | (color & 0xFFFFFF);
                }
            }
        }
	}

	private static void allocateFrames() {
        frameBuffers[0] = new int[70 * 70];
        frameBuffers[1] = new int[70 * 70];
	}

	private void allocateScreen() {
        // cursorY and bufferSize must be set before this runs, because fillScreen walks the whole
        // buffer.
        pixelBuffer = new int[cursorY * bufferSize];
        fillScreen(backColor);
	}

	private static void fillScreen(int color) {
        for (int i = 0; i < bufferSize; ++i) {
            pixelBuffer[i] = color;
        }

        // The first row is filled by hand, then copied into every later row. pixelBuffer must hold
        // cursorY rows of bufferSize.
        for (int row = 1; row < cursorY; ++row) {
            System.arraycopy(pixelBuffer, 0, pixelBuffer, row * bufferSize,
                    bufferSize);
        }
	}

	private void checkIdle() {
        // setMode stamps frameTime on entering state 5, so the menu appears after 51 steps (4080
        // ms).
        if (now - frameTime > 4000L) {
            setMode((byte) 1);
            unloadCoverImage();
            loadMenuAssets();
			changeScreen((byte) 0, (byte) 17);
		}
	}

	private void runDemo() {
        processScroll();
	}

	private static void setMode(byte newMode) {

        // Dropping queued keys stops presses made in the previous state from acting in the new
        // one.
        keyMap.clearQueue();
		gameState = newMode;
        if (newMode == 5) {
			frameTime = now;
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
        laneIndex2 = -1;
		if (newMode == 0) {
            selectedIndex = -1;
		}
        // History is pushed only when flag bit 4 is set and the screen actually changes. Screen 0
        // clears it.
        if (newMode != mode && (flags & 4) == 4) {
			pushState();
		}
		mode = newMode;
		blockKind = flags;
		resetCursor();
		if (newMode == 100) {
            setUniformRows(2, cursorPos, itemTextIds.length,
                    menuFont.spacing, menuFont.spacing, false, 1,
                    (int[]) null);
		} else if (newMode == 101 || newMode == 102) {
			int n = animationList.length;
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
            setRowHeights(1, cursorPos, itemHeight,
                    0, false, 1, (int[]) null);
        } else if (newMode == 9) {
            int[] itemHeight = new int[itemTextIds.length];
            for (short j = 0; j < itemHeight.length; ++j) {
                // Row height is the wrapped line count plus one spare line, times the line pitch.
                itemHeight[j] = (titleFont.wrap(
                        texts[35 + j].toCharArray(),
                        180).length + 1)
                        * (titleFont.height + titleFont.spacing);
            }
            setRowHeights(3, cursorPos, itemHeight,
                    menuFont.spacing, false, 1, (int[]) null);
        } else if (newMode == 10) {
			int[] itemHeight = new int[itemTextIds.length];
            for (short j = 0; j < itemHeight.length; ++j) {
                itemHeight[j] = titleFont.wrap(
                        texts[39 + j].toCharArray(),
                        120).length
                        * (titleFont.height + titleFont.spacing);
			}
            setRowHeights(4, cursorPos, itemHeight,
                    menuFont.spacing, false, 1, (int[]) null);
		} else {
            setUniformRows(0, cursorPos,
                    itemTextIds.length, menuFont.spacing,
                        8,
                        true, 0, (int[]) null);
		}
	}

	private void popState() {
        // Needs selectedIndex of 0 or more. Each entry is 10 bytes: mode, flags, focusIndex2 and
        // lastSlot, the ints big-endian.
        int offset = selectedIndex * 10;
        mode = buffer[offset];
		++offset;
		blockKind = buffer[offset];
		++offset;
		focusIndex2 = readInt(buffer, offset);
		lastSlot = readInt(buffer, offset + 4);

        --selectedIndex;
		resetCursor();
		if (mode == 100) {
            setUniformRows(2, cursorPos, itemTextIds.length,
                    menuFont.spacing, menuFont.spacing, false, 1,
                    (int[]) null);
        } else if (mode == 101 || mode == 102) {
			int n = animationList.length;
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
            setRowHeights(1, cursorPos, itemHeight,
                    0, false, 0, (int[]) null);
        } else {
            setUniformRowsFull(0, cursorPos,
                    itemTextIds.length, menuFont.spacing,
                    8,
                        true, 0, focusIndex2,
                    lastSlot, (int[]) null);
		}
	}

	private void resetCursor() {
		switch (mode) {
            case 3:
                itemTextIds = Mid.levelOrder;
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
                // Any other mode must be a valid index into shapeTables.
                itemTextIds = shapeTables[mode];
				break;
		}
		switch (mode) {
            case 0:
				break;
			default:
				break;
		}

        cursorPos[0] = 0;
        cursorPos[1] = 40;
        cursorPos[2] = 240;
        cursorPos[3] = 240;

	}

	private void pushState() {
        // The history holds 10 entries (indices 0 to 9). Further pushes are dropped silently.
        if (selectedIndex >= 9) {
			return;
		}


        ++selectedIndex;
        int offset = selectedIndex * 10;
        buffer[offset] = mode;
		++offset;
		buffer[offset] = blockKind;
		++offset;
		writeInt2(buffer, offset, focusIndex2);
		writeInt2(buffer, offset + 4, lastSlot);
	}

	
	private static void writeInt2(byte[] buffer, int offset, int value) {
		buffer[offset] = (byte) ((value & 0xFF000000) >> 24);
		buffer[offset + 1] = (byte) ((value & 0x00FF0000) >> 16);
		buffer[offset + 2] = (byte) ((value & 0x0000FF00) >> 8);
		buffer[offset + 3] = (byte) (value & 0x000000FF);
	}
	
	private static int readInt(byte[] buffer, int offset) {
		// Masking with 0xff stops sign extension. Bytes 0x01 0x02 0x03 0x04 read back as
		// 0x01020304, matching writeInt2.
		int value = (buffer[offset] & 0xff) << 24;
		value |= (buffer[offset + 1] & 0xff) << 16;
		value |= (buffer[offset + 2] & 0xff) << 8;
		value |= buffer[offset + 3] & 0xff;
		return value;
		}

	private static void playSound(byte ind, int pause) {
        // Plays only while Mid.paused is set, and at most once per pause ms of wall-clock time.
        // Menu music called every step therefore restarts at most every 38 s.
        if (Mid.paused && System.currentTimeMillis() - lastRepaint > pause) {
			AudioManager.getInstance().stop();
			AudioManager.getInstance().play(ind);
            lastRepaint = System.currentTimeMillis();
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
        // mapInfo holds three ints per level: x, y and a heading in quarter turns.
        Vehicle.getInstance().reset(mapInfo[level * 3],
                mapInfo[level * 3 + 1], mapInfo[level * 3 + 2] * 90, 0);
		updateCamera(true);
		refreshTiles();
		bonusCount = 0;
        // Snapshot of the score at race start. retryRace restores it.
        distance2 = score;
        if (levelMode[level] != 2) {
			collectLevelItems();
			ammoCount = 0;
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
			if (playerPos == null) {
				playerPos = new int[2];
			}
			bonus = 0;
			moveCost = 0;
			checkpointIndex = -1;
            // startLanes holds two cells per level. Each cell maps to the centre of a 512-unit
            // tile, so cell 2 gives 1280.
            playerPos[0] = startLanes[level << 1] * 512 + 256;
            playerPos[1] = startLanes[(level << 1) + 1] * 512 + 256;
        } else {
			if (playerPos == null) {
				playerPos = new int[2];
			}
			playerPos[0] = Vehicle.getInstance().pos[0];
            playerPos[1] = Vehicle.getInstance().pos[1];
			carAngle = carAngleCopy = Vehicle.getInstance().getHeading();
			speed = 0;
            // Heading 0 or 180 shifts the x entry and 90 or 270 shifts the y entry. This assumes
            // the heading is a non-negative multiple of 90.
            playerPos[carAngle / 90 % 2] += 2097152;
			roadOffset = 0;
			buildWaypoints();
		}
		activeCount = 0;
		if (fuelLevels == null) {
			fuelLevels = new int[45];
		}
        for (int j = 0; j < 15; ++j) {
            fuelLevels[j * 3] = 0;
            fuelLevels[j * 3 + 1] = 0;
            fuelLevels[j * 3 + 2] = -1;
		}
		checkpoint = -1;
		updateCarPosition();
		countdown = 100;
		hornSound = 0;
		messageType = 0;
		currentLevelName = null;
        Statistics.record(frameTime2, 0, 0, 0);
        frameTime2 = 0L;
	}

	private void updateRace() {
        tickMessage();
		long time;
		switch (phase) {
            case 0:
                updateMessages();
                // The start countdown runs 100 steps but pauses while a message is shown.
                if (messageType == 0)
                    --countdown;
                if (countdown == 0) {
                    // From here countdown becomes the race limit for this level and is decremented
                    // in 640 ms units.
                    countdown = bestScores[level];
                    setPhase((byte) 1, now);
                    Vehicle.getInstance().setState(1);
                }
                // The level 1+ intro text comes from texts[64 + level - 1]. Level 0 instead marks
                // code 0 pending so updateMessages shows it.
                if (countdown == 60 &&
                        messageType == 0) {
                    if (level == 0) {
                        Mid.codes[0] = 0;
                    } else {
                        showMessage(level == 1 ? 2 : 15, (byte) 1, (byte) 0,
                                texts[64 + level - 1]);
                    }
                }
                if (countdown 
                        == 59
                        && messageType == 0) {
                    if (level == 0)
                        clearFlag(6);
                    else if (level == 4)
                        clearFlag(16);
                }
                break;
            case 1:
                updateMessages();
                if (blockedSides[2]) {
                    blockedSides[2] = false;
                    retryRace();
                }
                if (messageType == 0) {
                    updateCheckpoints();
                    updateCarPosition();
                    Vehicle.getInstance().update();
                    decideMove();
                    Vehicle.getInstance();
                    if (Vehicle.getFuel() <= 0) {
                        active = true;
                        showMessage(16, (byte) 0, (byte) 1,
                                texts[63]);
                        endRace();
                    }
                    updateEventState();
                    collectItems();
                    updateCamera(false);
                    refreshTiles();
                }
                break;
            case 2:
                if (Vehicle.getInstance().steerDir != 0)
                    Vehicle.getInstance().setSteer(0, 0);
                Vehicle.getInstance().setState(active ? 0 : 2);
                Vehicle.getInstance().update();
                if (levelMode[level] == 2)
                    updateLanes();
                updateCamera(false);
                refreshTiles();
                // Phases 2 and 3 each run 100 steps (8 s) before leaving the race state.
                --countdown;
                if (countdown == 0) {
                    loadGameOverSprite();
                    Statistics.record(frameTime2, 0, 0, 0);
                    frameTime2 = 0L;
                    setMode((byte) 3);
                    time = 0L;
                    now = time;
                }
                break;
            case 3:
                if (Vehicle.getInstance().state != 2) {
                    Vehicle.getInstance().setState(2);
                    Vehicle.getInstance().setSteer(0, 0);
                }
                Vehicle.getInstance().update();
                if (levelMode[level] == 2)
                    updateLanes();
                updateCamera(false);
                refreshTiles();
                --countdown;
                if (countdown == 0) {
                    Statistics.record(frameTime2, 0, 0, 0);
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

	private void retryRace() {
        playSound(missMusic, 1000);
        score = distance2; // restore score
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

	private boolean isStuck() {
        // Ticks once every 9000 ms of frameTime2, or at once when introDone is set. nextCheck
        // starts at 0, so the first call ticks immediately. The result is true from the third tick
        // on, about 18 s after the first.
        if (frameTime2 >= nextCheck || introDone) {
            introDone = false;
            nextCheck = frameTime2 + 9000L;
            ++menuIndex;
            if (menuIndex >= 3) {
				return true;
			}
		}
		return false;
	}

	private void updateMessages() {
        if (!Mid.fullscreen) {
			return;
		}
        for (int i = 0; i < Mid.codes.length / 2; ++i) {
            // codes holds pairs of (flag, message type). Flag 0 means pending, and setting -1
            // shows each message only once.
            if (Mid.codes[i * 2] == 0) {
                showMessage(Mid.codes[i * 2 + 1], (byte) 1, (byte) 0,
						texts[91 + i]);
                Mid.codes[i * 2] = -1;
			}
		}
	}

	private static void clearFlag(int ind) {
        // Turns a waiting flag (1) into pending (0) only when no message is active, so it appears
        // on a later step.
        if (hornSound != 0 || !Mid.fullscreen)
			return;
        if (Mid.codes[ind] == 1)
            Mid.codes[ind] = 0;
    }

	private static void showMessage(int type, byte kind, byte arg, String name) {
        animFrame = type;
        currentLevelName = name;
        messageType = kind;
		hornSound = 1;
		bonusCount2 = 10;
        messageArg = arg;
	}

	private static void tickMessage() {
        // Message lifecycle: stage 1 for 10 steps, stage 2 for 100, then cleared, 8.8 s in total.
        // The lifecycle is frozen during phase 4.
        if (hornSound == 0 || phase == 4) {
			return;
		}
        --bonusCount2;
        if (bonusCount2 == 0) {
            if (hornSound == 1) {
                hornSound = 2;
                bonusCount2 = 100;
            } else if (hornSound == 2) {
                hornSound = 0;
                messageType = 0;
            }
        }
    }

	private void updateCheckpoints() {
        // True once per 640 ms bucket, so every eighth step (for example when now goes from 560 to
        // 640). countdown and moveCost therefore count in 640 ms units.
        if (previousNow / 640L != now / 640L) {
            // Level mode 1 always counts down. Other modes pause while blockedSides[0] is set.
            if (!blockedSides[0] || levelMode[level] == 1) {
				--countdown;
			}
			--moveCost;
		}
		if (levelMode[level] == 0) {
            if (countdown <= 0) {
				active = false;
				showMessage(2, (byte) 0, (byte) 0,
                        texts[62]);
                endRace();
			}
		} else if (levelMode[level] == 1) {
			if (countdown <= 0) {
				Vehicle.getInstance();
				// Running out of time is forgiven with a retry only when coins are positive and at
				// least bonus.
				if (Vehicle.getCoins() >= bonus) {
					Vehicle.getInstance();
					if (Vehicle.getCoins() > 0) {
                        retryRace();
                        return;
					}
				}
				active = false;
				showMessage(8, (byte) 0, (byte) 0, texts[80]);
                endRace();
			} else if (moveCost == 0 && checkpointIndex != -1) {
				bonus += checkpoints[checkpointIndex * 3 + 2];
                playerPos[0] = checkpoints[checkpointIndex * 3] >> 16;
                playerPos[1] = checkpoints[checkpointIndex * 3 + 1] >> 16;
                checkpoints[checkpointIndex * 3] = 0;
                checkpoints[checkpointIndex * 3 + 1] = 0;
                checkpoints[checkpointIndex * 3 + 2] = -1;
				checkpointIndex = -1;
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
		if (cellIndex != checkpoint) {
			checkpoint = cellIndex;
			pruneFarObjects(cellIndex);
		}
		moveObstacles();
		updateLanes();
    }
		}

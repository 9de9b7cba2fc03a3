package app.sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.trashracer.Mid;

public final class GameCanvas extends Canvas {

	public static int logoWidth = 126;
	public static String[] e;
	public static byte mode = 0;
	private int levelIndex;
	public static byte blockKind;
	public static boolean stateFlag = false;
	public static Image logoImage;
	public static Image backgroundImage;
	public static Image blinkImage;
	public static Image barImage;
	public static long introStartTime;
	private int[] ringSizes = new int[2];
	private int[] echoRingSizes = new int[2];

	public static int[][] flashPixels = new int[2][];
	public static int[] logoPixels;

	public boolean introPainted = false;

	public static int levelNumber;

	public final void hideNotify() {
		textInput.reset();
		// Hiding the canvas clears typed keys. In state 2 with phase 1 it also changes screen and
		// moves to phase 4.
		if ((gameState == 2) && (phase == 1)) {
			changeScreen((byte) 8, (byte) 1);
			setPhase((byte) 4, now);
		}
	}

	public static byte gameState = 0;
	public Screen menu = null;
	public static byte phase = 0;
	public static KeypadInput textInput = new KeypadInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
	public static BitmapFont smallFont;
	public static BitmapFont largeFont;
	public static BitmapFont menuFont;
	public static BitmapFont titleFont;
	public static AnimatedSprite itemSprites = null;
	public static AnimatedSprite avatarSprite = null;
	public static AnimatedSprite animations;
	public long elapsedTime = 0L;
	public static int cursorX;
	public static int cursorY2;
	public static boolean loading;
	public static long now;
	public static boolean gameReady;
	public static ScoreEntry[] animationList;
	public static int playerRank;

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
			if (menu != null) {
				menu.paint(graphics);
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
				paintScreen2(graphics);
				break;
			case 4:
				drawResults(graphics);
				break;
			case 3:
				drawEnding(graphics);
				break;
			case 5:
				drawIntro(graphics);
				break;
			case 6:
				paintMessage(graphics, levelIndex);
				break;
			}
		} catch (Exception ex) {
			System.out.println("Error painting");
			ex.printStackTrace();
		}
	}

	public static int introStep = 0;
	public static int logoX;
	public static int logoY;
	public static int logoHeight;
	public static int ringColor = -6951677;
	public static int ringOffsetX = 65;
	public static int ringOffsetY = 34;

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
	private static int adjustColor(int integer, int incr) {
		int mag2 = (integer & 0xFF) + incr;
		int min3 = ((integer & 0xFFFF) >> 8) + incr;
		int max2 = ((integer & 0xFFFFFF) >> 16) + incr;
		int min21 = ((integer & 0xFF000000) >> 24);
		if (mag2 > 255)
			mag2 = 255;
		if (mag2 < 0)
			mag2 = 0;
		if (min3 > 255)
			min3 = 255;
		if (min3 < 0)
			min3 = 0;
		if (max2 > 255)
			max2 = 255;
		if (max2 < 0)
			max2 = 0;
		return ((min21 & 0xFF) << 24 | (max2 & 0xFF) << 16
				| (min3 & 0xFF) << 8 | mag2 & 0xFF);
	}

	private void paintTitle(Graphics graphics) {
		paintBackground(graphics);
		graphics.setClip(0, 0, 240, 320);
		menuFont.setStyle(1);
		// Modes 100 to 102 map to e[27] to e[29]; any other mode indexes e directly.
		if (mode == 3) {
			menuFont.drawBoxedText(graphics, Mid.languageLabels[Mid.region], 0, 0, 240, 40,
					3);
		} else if (mode == 100) {
			menuFont.drawBoxedText(graphics, e[27], 0, 0, 240, 40, 3);
		} else if (mode == 101) {
			menuFont.drawBoxedText(graphics, e[28], 0, 0, 240, 40, 3);
		} else if (mode == 102) {
			menuFont.drawBoxedText(graphics, e[29], 0, 0, 240, 40, 3);
		} else {
			menuFont.drawBoxedText(graphics, e[mode], 0, 0, 240, 40, 3);
		}
		paintList(graphics);
		paintHints(graphics, blockKind);
	}

	public static void paintBackground(Graphics graphics) {
		graphics.drawImage(backgroundImage, 0, 0, 20);
		// The blink layer shows in every other 320 ms period.
		if (now / 320L % 2L == 0L) {
			graphics.drawImage(blinkImage, 0, 0, 20);
		}
		graphics.drawImage(barImage, 0, 0, 20);
		// Anchor 20 is TOP|LEFT and anchor 36 is BOTTOM|LEFT, so the bar is drawn at both screen
		// edges.
		graphics.drawImage(barImage, 0, 320, 36);

		graphics.setColor(-1);
		graphics.drawLine(0, barImage.getHeight(), 240, barImage.getHeight());
		graphics.drawLine(0, 320 - barImage.getHeight(), 240,
				320 - barImage.getHeight());
	}

	public static void paintHints(Graphics graphics, int i) {
		menuFont.setStyle(1);
		// Bit 0x1 wins over 0x20 on the left. On the right, 0x2, 0x4, 0x8, 0x10 and 0x40 win in
		// that order.
		if ((i & 0x1) == 1) {
			menuFont.drawText(graphics, e[50], 2, 300, 6);
		} else if ((i & 0x20) == 32) {
			menuFont.drawText(graphics, e[24], 2, 300, 6);
		}
		if ((i & 0x2) == 2) {
			menuFont.drawText(graphics, e[51], 238, 300, 10);
		} else if ((i & 0x4) == 4) {
			menuFont.drawText(graphics, e[52], 238, 300, 10);
		} else if ((i & 0x8) == 8) {
			menuFont.drawText(graphics, e[53], 238, 300, 10);
		} else if ((i & 0x10) == 16) {
			menuFont.drawText(graphics, e[17], 238, 300, 10);
		} else if ((i & 0x40) == 64) {
			menuFont.drawText(graphics, e[25], 238, 300, 10);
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
		// A cursorY2 of 0 throws, and paintScreen catches it.
		graphics.fillRect(5, 315, 230 * cursorX / cursorY2, 2);
		elapsedTime += updateElapsed();
		animations.playSequence(graphics, 0, elapsedTime, 120, 160, true);
	}

	public static int menuValue;
	public int editIndex = -1;
	public int bonusTimer = 0;
	private int padding = 8;
	private int smallPadding = 2;
	private int barWidth = padding - (smallPadding << 1);
	private int arrowSize = 12;
	private int gridY;
	private int gridX;
	private int gridWidth;
	private int gridHeight;
	public short[] itemTextIds;
	public int selectedIndex = -1;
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

	private void setUniformRows(int x, int[] claves, int max2, int min3,
			int g, boolean h, int i, short[] k) {
		// Every row gets height min3. A max2 of 0 makes initList fail on array2[0].
		setUniformRowsFull(x, claves, max2, min3, g, h, i, 0, -1, k);
	}

	private void setUniformRowsFull(int x, int[] claves, int max2, int min3,
			int a_2, boolean h, int i, int pos, int j, short[] k) {
		int[] array = new int[max2];
		for (int iterator = 0; iterator < array.length; iterator++) {
			array[iterator] = min3;
		}
		initList(x, claves, array, a_2, h, i, pos, j, k);
	}

	private void setRowHeights(int x, int[] claves, int[] array, int g,
			boolean h, int i, short[] k) {
		initList(x, claves, array, g, h, i, 0, -1, k);
	}

	/**
	 * Lays out a list: gridY and gridHeight give the clip's x and width, gridWidth is the top edge
	 * and gridDepth the visible height (both shrunk by padding, and by arrow room when aux is
	 * set). lastSlot is the y of row 0; array2 must hold at least one row.
	 */
	private void initList(int xx, int[] claves, int[] array2, int g,
			boolean h, int i, int pos, int j, short[] aux) {
		gridX = xx;
		gridY = claves[0];
		gridWidth = claves[1] + padding;
		gridHeight = claves[2];
		gridDepth = claves[3] - (this.padding << 1);

		gridCodes = aux;
		if (gridCodes != null) {
			gridWidth += arrowSize;
			gridDepth -= (arrowSize << 1);
		}

		gridCells = array2;
		cursorCol = g;
		moveCount = i;

		circular = true;
		// Free scrolling (mode 1) never highlights a focused row.
		if (moveCount == 1) {
			circular = false;
		}
		focusIndex2 = pos;
		firstVisible = 0;
		lastSlot = j;
		keyDown = true;
		contentHeight = sumRowHeights(gridCells.length - 1, true);

		boolean equal = true;
		int previous = array2[0];
		for (int iterator = 1; iterator < array2.length && equal; iterator++) {
			if (previous != array2[iterator]) {
				equal = false;
			}
		}

		// A list that fits is centred and never scrolls. Example: depth 200, content 140 gives
		// lastSlot = top + 30.
		if (contentHeight <= gridDepth) {
			lastSlot = gridWidth + (gridDepth - contentHeight) / 2;
			keyDown = false;
		} else {
			// With equal rows, shrink the visible area to a whole number of rows
			if (h && equal) {
				// Example: depth 190, rows 30 high with gap 4: 5 rows take 170, and a sixth does
				// not fit, so 166 is kept and the top moves down 12.
				int rows = gridDepth / (gridCells[0] + g);
				int fit = rows * (gridCells[0] + g);
				if (fit + gridCells[0] <= gridDepth) {
					fit += gridCells[0];
				} else {
					fit -= g;
				}
				gridWidth += (gridDepth - fit) / 2;
				gridDepth = fit;
			}
			if (lastSlot == -1) {
				lastSlot = gridWidth - sumRowHeights(firstVisible - 1, true);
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
		lastVisible = gridCells.length - 1;
		int slot = lastSlot;
		for (int iterator = 0; iterator < gridCells.length; iterator++) {
			if (firstVisible == -1 && slot + gridCells[iterator] > gridWidth) {
				firstVisible = iterator;
			}
			if (slot >= gridWidth + gridDepth) {
				lastVisible = iterator - 1;
				break;
			}
			slot += gridCells[iterator] + cursorCol;
		}
	}

	/**
	 * Sums rows 0..last plus the gaps between them; f also counts the gap after row last, except
	 * after the final row. Heights 20,20,20 with gap 4 give 44 for (1,false), 48 for (1,true) and
	 * 64 for (2,true); last = -1 gives 0.
	 */
	private int sumRowHeights(int last, boolean f) {
		int total = 0;
		for (int iterator = 0; iterator <= last && iterator < gridCells.length; iterator++) {
			total += gridCells[iterator];
			if (iterator < gridCells.length - 1 && (iterator < last || f)) {
				total += cursorCol;
			}
		}
		return total;
	}

	private void processScroll() {
		// -1 means no lane is held. Mode 0 repeats only once 400 ms have passed since the last
		// step; mode 1 repeats on every call.
		if (laneIndex2 == -1) {
			return;
		}
		if ((moveCount == 0 && now - lastKeyTime > 400L)
				|| moveCount == 1) {
			applyScroll(laneIndex2);
		}
	}

	/**
	 * Lane 0 steps forward and lane 1 back, both wrapping. In mode 0 focus moves and the view
	 * follows it; in mode 1 the view slides 16 px per call. Neither scrolls when keyDown is false,
	 * and list kind 2 never scrolls in mode 1.
	 */
	private void applyScroll(int lane) {
		lastKeyTime = now;
		laneIndex2 = lane;
		if (moveCount == 0) {
			if (laneIndex2 == 0) {
				focusIndex2 = (focusIndex2 + 1) % gridCells.length;
				if (!keyDown) {
					return;
				}
				if (focusIndex2 == 0 || (contentHeight > gridDepth && focusIndex2 >= lastVisible)) {
					lastVisible = focusIndex2 + 1;
					if (lastVisible > gridCells.length - 1) {
						lastVisible = gridCells.length - 1;
					}
				} else if (focusIndex2 < lastVisible - 1
						|| lastSlot + sumRowHeights(lastVisible, false) <= gridWidth + gridDepth) {
					return;
				}
				// Puts the bottom of lastVisible on the bottom edge, then keeps the focused row
				// below the top and row 0 no lower than the top. A wrap to 0 therefore returns to
				// the top.
				lastSlot = gridWidth + gridDepth
						- sumRowHeights(lastVisible, false);
				int limit = sumRowHeights(focusIndex2 - 1, true);
				if (lastSlot + limit < gridWidth) {
					lastSlot = gridWidth - limit;
				}
				if (lastSlot > gridWidth) {
					lastSlot = gridWidth;
				}
			} else if (laneIndex2 == 1) {
				focusIndex2 = (focusIndex2 + gridCells.length - 1)
						% gridCells.length;
				if (!keyDown) {
					return;
				}
				if (focusIndex2 == gridCells.length - 1) {
					// After wrapping to the last row, walks back until the rows fill the view; the
					// clamp below then puts the list's end on the bottom edge.
					int slot = gridWidth + gridDepth;
					for (firstVisible = focusIndex2; slot > gridWidth
							&& firstVisible >= 0; firstVisible--) {
						slot -= gridCells[firstVisible] + cursorCol;
					}
				} else if (contentHeight > gridDepth
						&& focusIndex2 <= firstVisible) {
					firstVisible = focusIndex2 - 1;
					if (firstVisible < 0) {
						firstVisible = 0;
					}
				} else if (focusIndex2 != firstVisible + 1
						|| lastSlot + sumRowHeights(firstVisible - 1, false) >= gridWidth) {
					return;
				}
				lastSlot = gridWidth - sumRowHeights(firstVisible - 1, true);
				int height = sumRowHeights(focusIndex2, false);
				if (lastSlot + height > gridWidth + gridDepth) {
					lastSlot = gridWidth + gridDepth - height;
				}
				if (lastSlot + contentHeight < gridWidth + gridDepth) {
					lastSlot = gridWidth;
				}
			}
		} else if (moveCount == 1) {
			if (gridX == 2) {
				return;
			}
			if (!keyDown) {
				return;
			}
			if (laneIndex2 == 0) {
				lastSlot -= 16;
				if (lastSlot + contentHeight < gridWidth + gridDepth) {
					lastSlot = gridWidth + gridDepth - contentHeight;
				}
			} else if (laneIndex2 == 1) {
				lastSlot += 16;
				if (lastSlot > gridWidth) {
					lastSlot = gridWidth;
				}
			}
		}
		computeVisibleRange();
	}

	private void paintList(Graphics graphics2) {
		int slot = lastSlot;
		for (int iterator = 0; iterator < firstVisible; iterator++) {
			slot += gridCells[iterator] + cursorCol;
		}
		boolean isFocused;
		for (int iterator = firstVisible; iterator <= lastVisible; iterator++) {
			// The clip is set again for each row because paintMedalRow narrows it.
			graphics2.setClip(gridY, gridWidth, gridHeight, gridDepth);
			isFocused = false;
			if (circular) {
				isFocused = iterator == focusIndex2;
			}

			paintRow(graphics2, iterator, slot, isFocused);
			slot += gridCells[iterator] + cursorCol;
		}
		graphics2.setClip(0, 0, 240, 320);

		// Painted arrow for previous elements
		if (firstVisible > 0 || mode == 9) {
			drawTaperedLine(graphics2, gridY + (gridHeight >> 1), gridWidth
					- this.padding + this.smallPadding, this.barWidth, true, -1);

			if (gridCodes != null && firstVisible > 0) {
				menuFont.drawText(graphics2, e[gridCodes[firstVisible - 1]], gridY
						+ (gridHeight >> 1), gridWidth - this.padding
						- (arrowSize >> 1), 3);
			}
		}

		// Painted arrow for next elements
		if (lastVisible < gridCells.length - 1 || mode == 9) {
			drawTaperedLine(graphics2, gridY + (gridHeight >> 1), gridWidth
					+ gridDepth + this.smallPadding, this.barWidth, false, -1);
			if (gridCodes != null && lastVisible < gridCodes.length - 1) {
				menuFont.drawText(graphics2, e[gridCodes[lastVisible + 1]], gridY
						+ (gridHeight >> 1), gridWidth + gridDepth
						+ this.padding + (arrowSize >> 1), 3);
			}
		}
		graphics2.setColor(-16777216);
	}

	private void paintRow(Graphics graphics, int i, int y, boolean current) {

		switch (gridX) {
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
					10, y, 20);
		} else if (mode == 8) {

			String label = e[itemTextIds[index]];
			// Item 47 also shows the sound state.
			if (itemTextIds[index] == 47) {
				label += " ";
				if ((Mid.soundOn)) {
					label += e[24];
				} else {
					label += e[25];
				}
			}
			menuFont.drawText(g, label, 120, y, 17);
		} else {
			menuFont.drawText(g, e[itemTextIds[index]], 10, y, 20);
		}
	}

	private void paintScoreRow(Graphics g, int index, int y) {

		if (gridX == 2) {
			boolean b = false;
			// The row at bonusTimer switches style every 160 ms.
			if (index == bonusTimer && (now / 80L >> 1) % 2L == 0L) {
				b = true;
			}

			if (b) {
				menuFont.setStyle(1);
			} else {
				menuFont.setStyle(0);
			}
			menuFont.drawText(g, (index + 1) + ". " + Mid.scores[index], 120, y,
					17);
		} else {
			// Past the sixth row, a "..." row stands before the player's own entry
			if (index == 5 && playerRank > 6) {
				titleFont.setStyle(1);
				titleFont.drawText(g, "...", Mid.hudBounds[8] + 2,
						y + Mid.hudBounds[9] + 2, 20);
				titleFont.setStyle(3);
				titleFont.drawText(g, "...", Mid.hudBounds[8], y
						+ Mid.hudBounds[9], 20);
			} else {
				if (index == 6) {
					index = 5;
				}
				if (animationList[index].rank == playerRank) {
					g.setColor(0x6F9F);
					g.fillRect(0, y, 240, 34);
				}
				titleFont.setStyle(1);
				titleFont.drawText(g,
						animationList[index].rank + ".", Mid.hudBounds[0] + 2,
						y + Mid.hudBounds[1] + 2, 24);
				titleFont.drawText(g, animationList[index].name + "",
						Mid.hudBounds[2] + 2, y + Mid.hudBounds[3] + 2,
						20);
				titleFont.drawText(g, "(" + animationList[index].detail
						+ ")", Mid.hudBounds[4] + 2, y + Mid.hudBounds[5]
						+ 2, 20);
				titleFont.drawText(g, animationList[index].score + "",
						Mid.hudBounds[6] + 2, y + Mid.hudBounds[7] + 2,
						24);
				titleFont.setStyle(3);
				titleFont.drawText(g, animationList[index].rank + ".",
						Mid.hudBounds[0], y + Mid.hudBounds[1], 24);
				titleFont.drawText(g, animationList[index].name + "",
						Mid.hudBounds[2], y + Mid.hudBounds[3], 20);
				titleFont.drawText(g, "(" + animationList[index].detail
						+ ")", Mid.hudBounds[4], y + Mid.hudBounds[5], 20);
				titleFont.drawText(g, animationList[index].score + "",
						Mid.hudBounds[6], y + Mid.hudBounds[7], 24);
			}
			g.setColor(-1);
			g.drawLine(0, y, 240, y);
			// With playerRank above 6, both the dots row and the last row place their bottom line
			// with gridCells[6]; otherwise the last row uses gridCells[5].
			if (index == 5 && playerRank > 6) {
				index = 6;
			}
			g.drawLine(0, y + gridCells[index], 240, y
					+ gridCells[index]);
		}
	}

	private void paintMedalRow(Graphics g, int index, int y) {
		titleFont.setStyle(3);
		int initialNumber = 35;
		if (gridX == 4) {
			initialNumber = 39;
		}
		// The box is 105 px wide, starting at x 8, and is cut at the list's bottom edge.
		int dimension = Math.min(105, 140);

		int xpos2 = 60 - (dimension >> 1);

		g.setClip(xpos2, Math.max(gridWidth, y), dimension, Math.min(
				gridWidth + gridDepth - y, dimension));

		if (gridX == 3) {
			itemSprites.paintAnchored(g, 13, 30, y + (itemSprites.getWidth2(13) >> 1), 0, 3);
			itemSprites.paintAnchored(g, 2 + index, 30, y + (itemSprites.getWidth2(13) >> 1), 0, 3);

			g.setClip(gridY, gridWidth, gridHeight, gridDepth);
			titleFont.drawBoxedText(g, e[initialNumber + index], 60, y, 180, (gridCells[index]), 20);
			return;
		}

		// Row 0 draws two avatars, at xpos2 + 36 and xpos2 - 21 for a 105 px box.
		if (y + dimension >= gridWidth) {
			if (index == 0) {
				avatarSprite.playSequence(g, Mid.shapeX[4], now, xpos2 + dimension * 35 / 100, y + dimension, true);
				avatarSprite.playSequence(g, Mid.shapeX[index], now, xpos2 - 2
						* dimension / 10, y + dimension, true);
			} else {
				avatarSprite.playSequence(g, Mid.shapeX[index], now, xpos2 + Mid.shapeY[index], y + dimension, true);
			}
		}

		g.setClip(gridY, gridWidth, gridHeight, gridDepth);
		titleFont.drawBoxedText(g, e[initialNumber + index], 120, y, 120, (gridCells[index]), 20);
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

}

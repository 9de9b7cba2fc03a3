package app.sprite;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.trashracer.Mid;

public final class GameCanvas extends Canvas {
    public static byte gameState = 0;
    public static byte mode = 0;
    public static boolean active = false;
    public static byte phase = 0;
    public static int highlightColor = -16711936;
    public static int[][] frameBuffers = new int[2][];
    public static int accentColor = -6951677;
    public static int hudOffset = 65;
    public static int bufferSize = 126;
    public static String[] texts;
    private static Image[] backgroundImages = null;
    private int menuIndex;
    private Image scrollImage;
    private boolean quitRequested;
    public static BitmapFont textFont;
    public static BitmapFont fontBold;
    public static BitmapFont menuFont;
    public static BitmapFont titleFont;
    public static Image borderImage;
    public int cursor = 0;
    public static Sprite countdownSprite = null;
    public static Sprite hudSprite = null;
    public static Sprite itemSprites = null;
    public static Sprite[] carModels = null;
    public static int cursorX;
    public static int cursorY;
    public static Sprite enemySprite = null;
    public static int[] cameraPos;
    public static short[] mapCells;
    public static byte[][] cellData;
    public static int mapX;
    public static int mapY;
    public static final int[] levelMode;
    public static final int[] bestScores;
    public static final int[] goalScores;
    public static int level;
    public int score2 = -1;
    public int distance2 = 0;
    public int countdown = 0;
    public int coins = 0;
    /**
     * Triples of x, y (16.16 fixed point) and a state; a state of -1 marks a free slot.
     */
    public static int[] checkpoints;
    public static int blockCount;
    /**
     * Triples whose x and y are plain pixels.
     */
    public static int[] blockPositions;
    public static int[] fuelLevels;
    public static int[] enemies;
    public static int[] playerPos;
    public static int bonus;
    public static int moveCost;
    public static int checkpointIndex;
    public static int carAngle;
    public static int carAngleCopy;
    public static int speed;
    public static int roadOffset;
    public static final int[] laneYs;
    public static final int[] carDelays;
    public static int distance;
    public static int laneIndex;
    public static int[] cameraOffsets;
    public static final int[] laneCounts;
    public static int bonusCount;
    public static int ringAngle;
    public static int animSpeed;
    public static long now;
    public static int shiftAmount;

    private void updateTargets() {
        int n1 = -1;
        if (levelMode[level] == 1) {
            if (checkpointIndex != -1) {
                // Coordinates are 16.16 fixed point. Subtraction binds tighter than >>, so this is
                // the pixel offset from the camera.
                int n2 = checkpoints[checkpointIndex * 3] - cameraPos[0] >> 16;
                int n3 = checkpoints[checkpointIndex * 3 + 1] - cameraPos[1] >> 16;
                int n4 = 0 + 32;
                int n5 = 240 + 32;
                int n6 = 0 + 32;
                int n7 = 320 + 32;
                // Visible means within a 32-pixel margin around the 240x320 screen.
                if (n2 >= -n4 && n2 <= n5 && n3 >= -n6 && n3 <= n7) {
                    playerPos[0] = checkpoints[checkpointIndex * 3] >> 16;
                    playerPos[1] = checkpoints[checkpointIndex * 3 + 1] >> 16;
                    // n1 keeps the checkpoint just reached out of the search below.
                    n1 = checkpointIndex;
                    checkpointIndex = -1;
                }
            }
            if (checkpointIndex == -1) {
                // This is a squared-distance ceiling; if no live checkpoint is closer,
                // checkpointIndex stays -1.
                int n8 = 41156608;
                for (int i = 0; i < 50; ++i) {
                    if (checkpoints[i * 3 + 2] != -1 && i != n1) {
                        int n9 = abs((checkpoints[i * 3] >> 16) - playerPos[0]);
                        int n10 = abs((checkpoints[i * 3 + 1] >> 16) - playerPos[1]);
                        if (n9 * n9 + n10 * n10 < n8) {
                            n8 = n9 * n9 + n10 * n10;
                            checkpointIndex = i;
                            // Manhattan distance in whole 64-pixel tiles, times the level's delay:
                            // offsets 200 and 130 give 3 + 2 = 5 tiles.
                            moveCost = (n9 / 64 + n10 / 64) * carDelays[level];
                        }
                    }
                }
            }
        } else if (levelMode[level] == 2) {
            // Shifts bind after the multiply, so the product is scaled up by 2^11 and then down by
            // shiftAmount.
            playerPos[1] += roadOffset * -cosine(carAngle) << 11 >> shiftAmount;
            playerPos[0] += roadOffset * sine(carAngle) << 11 >> shiftAmount;
            if (phase == 1) {
                // Accelerates by 32 per update up to the lane's cap, while phases 2 and 3 brake by
                // 16 down to 0.
                roadOffset = Math.min(laneYs[distance], roadOffset + 32);
            } else if (phase == 3 || phase == 2) {
                roadOffset = Math.max(0, roadOffset - 16);
            }
            // Adding 360 keeps the sum non-negative before the modulo while speed *
            // Vehicle.roadCurve stays above -360. Turning stops only when the angle lands exactly
            // on carAngleCopy.
            carAngle = (carAngle + 360 + speed * Vehicle.roadCurve) % 360;
            if (carAngle == carAngleCopy) {
                speed = 0;
            }
            int n11 = playerPos[0] >> 16;
            int n12 = playerPos[1] >> 16;
            // The map repeats every 6 cells across and 11 cells down, each cell 512 pixels wide.
            short s5 = mapCells[(n12 / 512) % 11 * 6 + (n11 / 512) % 6];
            // index of the 64-pixel tile inside the 8x8 map cell
            int n13 = 8 * ((n12 / 64) % 8) + (n11 / 64) % 8;
            boolean b4 = false;
            for (int j = 0; j < cellData[s5].length / 7; ++j) {
                // The low nibble of byte 4 is the record type. Type 6 sets a new heading, and b4
                // lets only the first matching one apply per update.
                if ((cellData[s5][j * 7 + 4] & 0xF) == 6 && !b4) {
                    // Records in cellData are 7 bytes. A signed high byte and an unsigned low byte
                    // form x (bytes 0 and 1) and y (bytes 2 and 3). (b + 256) % 256 turns a
                    // negative low byte into 0..255, so bytes 1 and -128 give 384.
                    int n14 = cellData[s5][j * 7] * 256 + (cellData[s5][j * 7 + 1] + 256) % 256;
                    // Only the 64-pixel tile within the cell is compared, in the same layout as
                    // n13, so the marker fires whenever the player is on that tile.
                    if (n13 == (cellData[s5][j * 7 + 2] * 256 + (cellData[s5][j * 7 + 3] + 256) % 256) / 64 % 8 * 8 + (n14 / 64) % 8) {
                        // Byte 6 counts steps of 45 degrees, e.g. 2 gives 90.
                        carAngleCopy = cellData[s5][j * 7 + 6] * 90 >> 1;
                        int n15 = carAngleCopy;
                        int n16 = carAngle;
                        // Heading 0 counts as 360 when the car is past 180, and a car at 0 counts
                        // as 360 when heading for 270, so both turns take the short way across the
                        // wrap.
                        if (n15 == 0 && n16 > 180) {
                            n15 = 360;
                        } else if (n16 == 0 && n15 == 270) {
                            n16 = 360;
                        }
                        if (n16 != n15) {
                            // Only the sign of the difference is kept, so speed becomes +1 or -1.
                            speed = (n15 - n16) / abs(n15 - n16);
                        }
                        b4 = true;
                    }
                } else if ((cellData[s5][j * 7 + 4] & 0xF) == 7 && (cellData[s5][j * 7 + 4] >> 4 & 0xF) == level && (cellData[s5][j * 7 + 6] & 0x1) == 0x1 && phase == 1) {
                    int n17 = cellData[s5][j * 7] * 256 + (cellData[s5][j * 7 + 1] + 256) % 256;
                    if (n13 == (cellData[s5][j * 7 + 2] * 256 + (cellData[s5][j * 7 + 3] + 256) % 256) / 64 % 8 * 8 + (n17 / 64) % 8) {
                        active = false;
                        showMessage(8, (byte) 0, (byte) 0, texts[80]);
                        endRace();
                    }
                }
            }
        }
    }

    private void paintScreen2(Graphics subject) {
        subject.setClip(0, 0, 240, 320);
        drawBackground(subject);
        drawWorld(subject);
        drawCars(subject);
        // The clip is reset to the full screen before the status layers.
        subject.setClip(0, 0, 240, 320);
        paintStatus(subject);
        Vehicle.getInstance().drawPowerups(subject);
        drawHud(subject);
        if (phase == 1) {
            drawTaperedLine(subject, 229, 314, 5, false, -1);
        }
        switch (phase) {
            case 0: {
                // The countdown sprite appears only below 50.
                if (countdown < 5 * 10) {
                    int n = 120;
                    // The frame index comes from the tens of countdown, so 39 gives frame 2. Below
                    // 16, frames 4 to 7 cycle, and 12 gives 7.
                    int n2 = countdown / 10 - 1;
                    if (countdown < 16) {
                        n2 = 4 + (15 - countdown) % 4;
                    }
                    // Each number slides in from the left and out to the right: 39 puts it at x 0
                    // and 38 at 60, while 31 puts it at 180 and 30 at 240.
                    if (countdown % 10 > 7 && countdown > 10) {
                        n = 120 - (countdown % 10 - 7) * 120 / 2;
                    } else if (countdown % 10 < 2 && countdown >= 2 * 10) {
                        n = 120 + (2 - countdown % 10) * 120 / 2;
                    }
                    countdownSprite.paintParts(subject, n2, n, 160, 0);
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
                // The border is tiled down the left edge in steps of its height; anchor 20 is
                // TOP|LEFT.
                for (int k = 0; k < 320; k += borderImage.getHeight()) {
                    subject.drawImage(borderImage, 0, k, 20);
                }
                menuFont.setStyle(1);
                menuFont.drawInBox(subject, texts[mode], 0, 0, 240, 40, 3);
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

    private void paintMessage(Graphics subject, int n) {
        subject.setColor(-16777216);
        subject.fillRect(0, 0, 240, 320);
        int n2 = 0;
        int n3 = 0;
        titleFont.setStyle(3);
        titleFont.drawString(subject, texts[55], 2, 300, 6);
        titleFont.drawString(subject, texts[56], 238, 300, 10);
        titleFont.setStyle(0);
        if (backgroundImages != null && backgroundImages[menuIndex] != null) {
            subject.drawImage(backgroundImages[menuIndex], 0, 10, 20);
            // The text starts below the image only when one is drawn.
            n2 = 160;
        }
        // Toggling on every paint makes the overlay blink on alternate frames, only for menuIndex
        // 1 with n 0.
        if (n == 0 && menuIndex == 1) {
            quitRequested = !quitRequested;
            if (quitRequested) {
                subject.setClip(0, 10, backgroundImages[menuIndex].getWidth(), backgroundImages[menuIndex].getHeight());
                for (int l = 0; l < backgroundImages[menuIndex].getHeight(); l += scrollImage.getHeight()) {
                    subject.drawImage(scrollImage, 0, l + 10, 20);
                }
                subject.setClip(0, 0, 240, 320);
            }
        }
        switch (n) {
            case 0: {
                n3 = 85;
                break;
            }
            case 1: {
                n3 = 88;
                break;
            }
        }
        // The text index is 85 or 88 plus menuIndex; any other n gives texts[menuIndex].
        n3 += menuIndex;
        short[][] array = titleFont.wrapText(texts[n3].toCharArray(), 240);
        titleFont.setStyle(2);
        titleFont.drawWrapped(subject, texts[n3].toCharArray(), 0, n2, 240, 320 - n2, 3, array);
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
        hudSprite.paintAnchored(subject, 0, Mid.segmentX[0], Mid.segmentX[1], 0, 20);
        // The bar has 13 segments, and any non-zero fuel shows at least one: 500 gives
        // 500*13/1000+1 = 7.
        int n = (Vehicle.getInstance().getFuel() == 0) ? 0 : Math.min(13, Vehicle.getInstance().getFuel() * 13 / 1000 + 1);
        for (int k = 0; k < n; k++) {
            int n2 = 3;
            // Segments 0 to 4 use frame 3, 5 to 8 use frame 4, and 9 to 12 use frame 5.
            if (k > 8) {
                n2 = 5;
            } else if (k > 4) {
                n2 = 4;
            }
            hudSprite.paintAnchored(subject, n2, Mid.segmentX[2] + k * 5, Mid.segmentX[3], 0, 20);
        }
        for (int k = n; k < 13; ++k) {
            hudSprite.paintAnchored(subject, 10, Mid.segmentX[2] + k * 5, Mid.segmentX[3], 0, 20);
        }
        if (levelMode[level] == 0) {
            hudSprite.paintAnchored(subject, 1, Mid.segmentX[4], Mid.segmentX[5], 0, 20);
            // Shows the coins collected against the goal still left, floored at 0.
            text = new StringBuffer().append(formatNumber(Vehicle.getInstance().getCoins(), 2)).append("/").append(formatNumber(Math.max(0, goalScores[level] - coins), 2)).toString();
            textFont.drawString(subject, text, Mid.segmentX[6], Mid.segmentX[7], 20);
        } else if (levelMode[level] == 1) {
            text = formatNumber(Vehicle.getInstance().getCoins(), 2);
            hudSprite.paintAnchored(subject, 7, Mid.segmentX[20], Mid.segmentX[21], 0, 20);
            textFont.drawString(subject, text, Mid.segmentX[22], Mid.segmentX[23], 20);
            text = formatNumber(bonus, 2);
            hudSprite.paintAnchored(subject, 8, Mid.segmentX[24], Mid.segmentX[25], 0, 20);
            textFont.drawString(subject, text, Mid.segmentX[26], Mid.segmentX[27], 20);
        }
        if (levelMode[level] != 2) {
            hudSprite.paintAnchored(subject, 6, Mid.segmentX[12], Mid.segmentX[13], 0, 20);
            text = formatNumber(distance2, 7);
            textFont.drawString(subject, text, Mid.segmentX[14], Mid.segmentX[15], 20);
            hudSprite.paintAnchored(subject, 2, Mid.segmentX[8], Mid.segmentX[9], 0, 20);
            // Phase 0 shows the level best, and phases 2 and 3 show 0.
            text = formatNumber((phase == 0) ? bestScores[level] : ((phase == 2 || phase == 3) ? 0 : countdown), 4);
            // The timer is bold at 10 or less and on even values up to 30, so it flashes near the
            // end.
            if (phase == 1 && (countdown <= 10 || (countdown <= 30 && countdown % 2 == 0))) {
                fontBold.drawString(subject, text, Mid.segmentX[10], Mid.segmentX[11], 20);
            } else {
                textFont.drawString(subject, text, Mid.segmentX[10], Mid.segmentX[11], 20);
            }
        }
        paintMinimap(subject);
    }

    private void paintMinimap(Graphics subject) {
        // n flips parity every 640 units of now, pulsing the dots between sizes 2 and 4.
        int n = (int) (now / 640L);
        hudSprite.paintAnchored(subject, 9, Mid.buttonSize[0], Mid.buttonSize[1], 0, 3);
        subject.setColor(65535);
        subject.fillRect(Mid.buttonSize[0] - 1 * (1 + n % 2), Mid.buttonSize[1] - 1 * (1 + n % 2), 1 * (2 + 2 * (n % 2)), 1 * (2 + 2 * (n % 2)));
        if (levelMode[level] != 2) {
            subject.setColor(-13312);
            if (checkpoints != null) {
                for (int k = 0; k < 50; ++k) {
                    if (checkpoints[k * 3 + 2] != -1) {
                        // Offsets are scaled 16 pixels to one minimap pixel and clamped to radius
                        // 28.
                        drawDot(subject, (checkpoints[k * 3 + 0] - Vehicle.getInstance().pos[0] >> 16) / 16, (checkpoints[k * 3 + 1] - Vehicle.getInstance().pos[1] >> 16) / 16, 28, 1 * (2 + 2 * (n % 2)));
                    }
                }
            }
            if (levelMode[level] == 0 && Vehicle.getInstance().getCoins() > 0) {
                subject.setColor(255 + 255 * 65536);
                for (int l = 0; l < blockCount; ++l) {
                    // blockPositions hold plain pixels, so only the vehicle position is shifted
                    // down.
                    drawDot(subject, (blockPositions[l * 3 + 0] - (Vehicle.getInstance().pos[0] >> 16)) / 16, (blockPositions[l * 3 + 1] - (Vehicle.getInstance().pos[1] >> 16)) / 16, 28, 1 * (3 + 2 * (n % 2)));
                }
            }
        } else {
            subject.setColor(-16759553);
            drawDot(subject, (playerPos[0] - Vehicle.getInstance().pos[0] >> 16) / 16, (playerPos[1] - Vehicle.getInstance().pos[1] >> 16) / 16, 28, 1 * (2 + 2 * (n % 2)));
            subject.setColor(-65536);
            // The current waypoint is red, or white when it is the last one.
            if (laneIndex == laneCounts[distance] - 1) {
                subject.setColor(-1);
            }
            if (laneIndex < laneCounts[distance]) {
                drawDot(subject, (cameraOffsets[laneIndex << 1] - Vehicle.getInstance().pos[0] >> 16) / 16, (cameraOffsets[(laneIndex << 1) + 1] - Vehicle.getInstance().pos[1] >> 16) / 16, 28, 1 * (2 + 2 * (n % 2)));
            }
            if (laneIndex < laneCounts[distance] - 1) {
                subject.setColor(7798784);
                drawDot(subject, (cameraOffsets[(laneIndex << 1) + 2] - Vehicle.getInstance().pos[0] >> 16) / 16, (cameraOffsets[(laneIndex << 1) + 3] - Vehicle.getInstance().pos[1] >> 16) / 16, 28, 1 * (2 + 2 * (n % 2)));
            }
        }
    }

    private static void drawDot(Graphics g, int dx, int dy, int radius, int size) {
        int n5;
        // clamp points outside the radius onto the minimap edge
        if ((n5 = dx * dx + dy * dy) > radius * radius) {
            // The squared length exceeds radius squared, so n6 is at least radius and the
            // divisions never divide by zero; (60, 0) becomes (28, 0).
            int n6 = (int) sqrt(dx * dx + dy * dy);
            dx = dx * radius / n6;
            dy = dy * radius / n6;
        }
        int px = Mid.buttonSize[0] + dx;
        int py = Mid.buttonSize[1] + dy;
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

    private void paintEnemies(Graphics subject) {
        for (int k = 0; k < 50; ++k) {
            if (checkpoints[k * 3 + 2] != -1) {
                int n2 = checkpoints[k * 3] - cameraPos[0] >> 16;
                int n3 = checkpoints[k * 3 + 1] - cameraPos[1] >> 16;
                int n4 = 0 + 32;
                int n5 = 240 + 32;
                int n6 = 0 + 32;
                int n7 = 320 + 32;
                if (n2 >= -n4 && n2 <= n5 && n3 >= -n6 && n3 <= n7) {
                    n2 += 0;
                    n3 += 0;
                    enemySprite.playSequenceAt(subject, 0, now, n2, n3, 0, true);
                    int l = abs(checkpoints[k * 3] - Vehicle.getInstance().pos[0]) >> 16;
                    int n8 = abs(checkpoints[k * 3 + 1] - Vehicle.getInstance().pos[1]) >> 16;
                    // Applies within 128 pixels on both axes and only while bonusCount is 0.
                    if (l <= 64 * 2 && n8 <= 64 * 2 && bonusCount == 0) {
                        clearFlag(2);
                    }
                    // Entry 2 gives how many extra sequence layers are drawn on top.
                    for (int m = 0; m < checkpoints[k * 3 + 2]; ++m) {
                        enemySprite.playSequenceAt(subject, m + 1, now, n2, n3, 0, true);
                    }
                }
            }
        }
        if (Vehicle.getInstance().getCoins() > 0 && levelMode[level] == 0) {
            int n9 = cameraPos[0] >> 16;
            int n10 = cameraPos[1] >> 16;
            ringAngle += animSpeed;
            // Direction reverses only on exactly 0 or 180, so animSpeed must divide 180 for the
            // hue to bounce.
            if (ringAngle == 0 || ringAngle == 180) {
                animSpeed = -animSpeed;
            }
            subject.setColor(ColorWheel.fromHsv(ringAngle, 100, 100));
            for (int n11 = 0; n11 < blockCount; ++n11) {
                int n12 = blockPositions[n11 * 3] - n9 + 0;
                int n13 = blockPositions[n11 * 3 + 1] - n10 + 0;
                // The inset cycles from 0 to 31, shrinking the circle from 64 down to 2 pixels
                // wide.
                int n14 = (int) (now * 3L / 80L) % 32;
                int n15 = (int) (now * 3L / 80L) % 32;
                // Culls rings lying wholly off screen.
                if (n12 >= -64 && n12 < 240 && n13 >= -64 && n13 < 320) {
                    subject.drawArc(n12 + n14, n13 + n15, 64 - (n14 << 1), 64 - (n15 << 1), 0, 360);
                }
            }
        }
    }

    private void paintItems(Graphics subject) {
        for (int k = 0; k < 15; ++k) {
            if (fuelLevels[k * 3 + 2] != -1) {
                int n2 = fuelLevels[k * 3] - cameraPos[0] >> 16;
                int n3 = fuelLevels[k * 3 + 1] - cameraPos[1] >> 16;
                int n4 = 0 + 32;
                int n5 = 240 + 32;
                int n6 = 0 + 32;
                int n7 = 320 + 32;
                if (n2 >= -n4 && n2 <= n5 && n3 >= -n6 && n3 <= n7) {
                    n2 += 0;
                    n3 += 0;
                    // Only states 0 to 4 are drawn, with frame 2 + state shown 17 pixels above.
                    if (fuelLevels[k * 3 + 2] <= 4) {
                        itemSprites.playSequenceAt(subject, 0, now, n2, n3, 0, true);
                        itemSprites.paintAnchored(subject, 2 + fuelLevels[k * 3 + 2], n2, n3 - 17, 0, 3);
                        itemSprites.playSequenceAt(subject, 1, now, n2, n3, 0, true);
                        int l = abs(fuelLevels[k * 3] - Vehicle.getInstance().pos[0]) >> 16;
                        int n8 = abs(fuelLevels[k * 3 + 1] - Vehicle.getInstance().pos[1]) >> 16;
                        if (l <= 64 * 2 && n8 <= 64 * 2 && bonusCount == 0) {
                            clearFlag(12);
                        }
                    }
                }
            }
        }
    }

    private void paintObstacles(Graphics subject) {
        for (int k = 0; k < 15; ++k) {
            if (enemies[k * 3 + 2] != -1) {
                int n2 = enemies[k * 3] - cameraPos[0] >> 16;
                int n3 = enemies[k * 3 + 1] - cameraPos[1] >> 16;
                // The cull margin here is 16, half that of the other layers.
                int n4 = 0 + 16;
                int n5 = 240 + 16;
                int n6 = 0 + 16;
                int n7 = 320 + 16;
                if (n2 >= -n4 && n2 <= n5 && n3 >= -n6 && n3 <= n7) {
                    int n8 = 0;
                    // Packed entry: bits 8-9 pick the car model, bits 10-12 the frame, and bits
                    // 0-2 the direction.
                    int n9 = enemies[k * 3 + 2] >> 8 & 0x3;
                    int n10 = enemies[k * 3 + 2] >> 10 & 0x7;
                    int n11 = enemies[k * 3 + 2] & 0x7;
                    int n12 = n11;
                    // directions 4..7 reuse frames 4..1 mirrored
                    if (n11 >= 4) {
                        n8 = 8192;
                        n12 = 8 - n11;
                    }
                    carModels[n9].setFrame(n10);
                    carModels[n9].playSequenceAt(subject, n12, now, n2 + 0, n3 + 0, n8, true);
                    int l = abs(enemies[k * 3] - Vehicle.getInstance().pos[0]) >> 16;
                    int n13 = abs(enemies[k * 3 + 1] - Vehicle.getInstance().pos[1]) >> 16;
                    if (l <= 64 * 2 && n13 <= 64 * 2 && bonusCount == 0) {
                        clearFlag(10);
                    }
                }
            }
        }
    }
}

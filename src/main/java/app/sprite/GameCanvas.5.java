package app.sprite;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.trashracer.Mid;

public final class GameCanvas extends Canvas {
    public Screen screen = null;
    public static byte phase = 0;
    public static byte raceActive = 0;     // 1 while pickups, gates and dumping are allowed
    public static int titleColor = 0xff00ff00;
    public static Image background;
    public static int highlightColor = -6951677;
    public static int bufferSize = 126;
    public static String[] texts;
    public static BitmapFont titleFont;
    public int cursor = 0;
    // --- Sprites ---
    public static Sprite itemSprites = null;   // gate sprites
    public static Sprite[] carModels = null;  // opponent car sprites
    public static Sprite avatarSprite = null;   // avatar and message box sprites
    public static int animFrame;

    // --- Message box / avatar panel state ---
    public static String currentLevelName = null;   // text shown in the message box
    public static byte messageType = 0;    // index into the Mid message box layouts
    public static byte messageArg;       // side of the panel: 0 = left, 1 = mirrored to the right
    public static byte hornSound;     // panel mode: 0 = hidden, 1 = sliding in, 2 = with message box
    public static int bonusCount2;     // slide-in step of the avatar panel
    public static byte nextState;

    // --- Level map / collision ---
    public static int[] cameraPos;            // camera X, Y (world-space, 16.16 fixed)
    public static short[] mapCells;       // cell data index for each of the 6×11 map cells
    public static byte[][] cellData;      // 7 bytes per entity in each cell
    public static final int[] levelMode;   // mode of each level
    public static final int[] levelGoals;  // trash to deliver in each level
    public static int level;
    public int selection = -1;
    // --- Instance gameplay / scoring state ---
    public int score = 0;
    public int delivered = 0;
    // --- Trash, dump spots, power-ups and opponents ---
    public static int trashCount;
    public static int targetTrash;       // trash item being picked up (-1 = none)
    public static int lastTrash;         // last trash item picked up while standing still
    public static int[] trashItems;      // x, y (16.16 fixed) and amount (-1 = empty) per item
    public static int checkpoint;
    public static int dumpCount;
    public static int[] dumpSpots;       // x, y and one more value per dump spot
    public static int powerUpCount;
    public static int[] powerUps;        // x, y (16.16 fixed) and type (-1 = empty) per power-up
    public static int[] enemies;         // x, y (16.16 fixed) and model/direction (-1 = empty) per car
    public static int[] bossPos;
    public static int bossAngle;
    public static int distance;
    public static int laneIndex;          // next gate of the lane to pass
    public static final int[] laneCounts;
    public static final int[] laneBonuses;
    public static int actionState;       // 0 = driving, 1 = picking up trash, 2 = dumping
    public static int actionTimer;
    public static int actionDuration;
    public static int pickupDistance;
    public static int pickupFrame;
    public static int pickupStep;
    public static int comboMultiplier;
    public static long now;    // gameplay frame clock

    public int bounceCount = 0;

    public boolean[] blockedSides = {false, false, false, false};
    /**
     * Draws the avatar panel and, in panel mode 2, the framed message box with its text.
     */
    private static void drawHud(Graphics g) {
        // --- Avatar panel, flipped by the selected side ---
        int avatarX = 0;
        int flipFlag = 0;
        if (messageArg == 1) {
            flipFlag = 8192;   // horizontal flip
        }
        if (hornSound == 1) {
            // The panel slides in from its edge.
            if (messageArg == 0) {
                // On the left the panel stays at or left of x 0. Steps 0 to 5 give 0, and step 10
                // gives -128.
                avatarX = Math.min(0, 128 - 128 * bonusCount2 / 5);
            } else {
                // On the right the panel stays at or right of x 240. Steps 0 to 5 give 240, and
                // step 10 gives 368.
                avatarX = Math.max(240, 240 + 128 * (bonusCount2 - 5) / 5);
            }
        } else if (hornSound == 2 && messageArg == 1) {
            avatarX = 240;
        }
        if (hornSound != 0) {
            avatarSprite.playSequenceAt(g, animFrame, now, avatarX, 320, flipFlag, true);
        }

        // --- Message box: fill, 4 corners, tiled border strips, ornament and text ---
        if (hornSound == 2 && currentLevelName != null) {
            g.setColor(0xFFEECCBB);

            int boxX = Mid.labelSize[messageType];
            int boxY = Mid.boardSize[messageType];
            if (messageType == 0) {
                // Layout 0 sits on the bottom edge of the 320-pixel screen, and on the right side
                // it moves to x 0.
                boxY = 320 - Mid.startPos[messageType];
                if (messageArg == 1) boxX = 0;
            }

            g.fillRect(boxX, boxY, Mid.spawnPos[messageType], Mid.startPos[messageType]);

            // corners
            avatarSprite.paintAnchored(g, 29, boxX, boxY, 0, 40);
            avatarSprite.paintAnchored(g, 30, boxX + Mid.spawnPos[messageType], boxY, 0, 36);
            avatarSprite.paintAnchored(g, 31, boxX, boxY + Mid.startPos[messageType], 0, 24);
            avatarSprite.paintAnchored(g, 32, boxX + Mid.spawnPos[messageType], boxY + Mid.startPos[messageType], 0, 20);

            // horizontal border strips (top and bottom), step = frame width
            int stepW = avatarSprite.getWidth2(34);
            // Strips stop before the width is exceeded. The anchored piece after the loop covers
            // the remainder without overrunning the corner.
            for (int spX = 0; spX + stepW < Mid.spawnPos[messageType]; spX += stepW) {
                avatarSprite.paintAnchored(g, 33, boxX + spX, boxY, 0, 36);
                avatarSprite.paintAnchored(g, 34, boxX + spX, boxY + Mid.startPos[messageType], 0, 20);
            }
            avatarSprite.paintAnchored(g, 33, boxX + Mid.spawnPos[messageType], boxY, 0, 40);
            avatarSprite.paintAnchored(g, 34, boxX + Mid.spawnPos[messageType], boxY + Mid.startPos[messageType], 0, 24);

            // vertical border strips (left and right), step = frame height
            int stepH = avatarSprite.getHeight2(35);
            for (int spY = 0; spY + stepH < Mid.startPos[messageType]; spY += stepH) {
                avatarSprite.paintAnchored(g, 35, boxX, boxY + spY, 0, 24);
                avatarSprite.paintAnchored(g, 36, boxX + Mid.spawnPos[messageType], boxY + spY, 0, 20);
            }
            avatarSprite.paintAnchored(g, 35, boxX, boxY + Mid.startPos[messageType], 0, 40);
            avatarSprite.paintAnchored(g, 36, boxX + Mid.spawnPos[messageType], boxY + Mid.startPos[messageType], 0, 36);

            // ornament, mirrored on the right side
            if (messageArg == 0) {
                avatarSprite.paintAnchored(g, 37 + messageType, Mid.layoutRects[messageType << 1], Mid.layoutRects[(messageType << 1) + 1], 0, 20);
            } else {
                // layoutRects holds an x, y pair per layout. On the right, x is measured from 240
                // and the piece is flipped and anchored by its right edge.
                avatarSprite.paintAnchored(g, 37 + messageType, 240 - Mid.layoutRects[messageType << 1], Mid.layoutRects[(messageType << 1) + 1], 8192, 24);
            }

            // text laid out inside the box
            int textX = Mid.labelSize[messageType];
            if (messageArg == 1 && messageType == 0) {
                textX = 0;
            }
            titleFont.setStyle(0);
            short[][] cells = titleFont.layoutText(currentLevelName.toCharArray(), Mid.spawnPos[messageType]);
            titleFont.drawText(g, currentLevelName.toCharArray(), textX, boxY, Mid.spawnPos[messageType], Mid.startPos[messageType], 3, cells);
        }
    }
    private void drawWorld(Graphics g) {
        // --- Lane gates in the 3×3 map cells around the checkpoint cell ---
        int playerLocY = checkpoint % 6;
        int playerLocX = checkpoint / 6;
        // Once every gate of the lane is passed, the last one stays visible.
        int lane = laneIndex;
        if (lane == laneCounts[distance]) {
            lane = lane - 1;
        }
        for (int col = (playerLocY-1); col <= (playerLocY+1); col++) {
            for (int row = (playerLocX-1); row <= (playerLocX+1); row++) {
                // Neighbours outside the 6×11 grid are skipped.
                if (col >= 0 && col < 6 && row >= 0 && row < 11) {
                    short mapCellIndex = mapCells[row * 6+col];
                    int entityCount = cellData[mapCellIndex].length / 7;
                    for (int i = 0; i < entityCount; i++) {
                        // Type 3 entities are not drawn here; type 7 are the gates of the current lane.
                        if ((cellData[mapCellIndex][i * 7 + 4] & 0xF) == 3) {
                            if ((cellData[mapCellIndex][i * 7 + 5] & 0x80) != 0) {}
                        } else if ((cellData[mapCellIndex][i * 7 + 4] & 0xF) == 7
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
                                        itemSprites.paintAnchored(g, 16, segX, segY, 0, 20);
                                        itemSprites.paintAnchored(g, 16, segX + 64, segY, 0, 24);
                                    } else {
                                        // The lit segment is the one equal to now / 80 % 4, so it
                                        // moves one step every 80 clock units.
                                        int frame = seg == now / 80L % 4L ? 0 : 1;
                                        itemSprites.paintAnchored(g, 14 + frame, segX + 32, segY, 270, 17);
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
                                        itemSprites.paintAnchored(g, 12, segX, segY, 0, 20);
                                        itemSprites.paintAnchored(g, 12, segX, segY + 64, 0, 36);
                                    } else {
                                        int frame = seg == now / 80L % 4L ? 0 : 1;
                                        itemSprites.paintAnchored(g, 10 + frame, segX, segY + 32, 0, 6);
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
            paintEnemies(g);
        }
    }

    /**
     * Checks the car's corners against the lane gates and the opponents (or the boss in mode 2).
     * Returns 5 on a collision, else 0.
     */
    private int checkObjectCollisions(int heading) {
        int result = 0;
        int playerX = Player.getInstance().pos[0] >> 16;
        int playerY = Player.getInstance().pos[1] >> 16;
        // The cell column and row wrap into the 6×11 map grid.
        int cellCol = playerX / 512 % 6;
        int cellRow = playerY / 512 % 11;
        // This is the index of the 64-pixel tile inside the 8×8 tiles of a cell, row * 8 + column.
        // For example, x 1410 and y 700 give 2 * 8 + 6 = 22.
        int playerTile = playerY / 64 % 8 * 8 + playerX / 64 % 8;
        short mapCellIndex = mapCells[cellRow * 6 + cellCol];
        int entityCount = cellData[mapCellIndex].length / 7;
        for (int i = 0; i < entityCount; i++) {
            if ((cellData[mapCellIndex][i * 7 + 4] & 0xF) != 3 && (cellData[mapCellIndex][i * 7 + 4] & 0xF) == 7
                    && ((cellData[mapCellIndex][i * 7 + 4] >> 4) & 0xF) == level
                    && cellData[mapCellIndex][i * 7 + 5] == laneIndex && raceActive == 1) {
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
                    // Once laneIndex advances, this gate no longer matches the lane test, so one
                    // pass counts only once.
                    laneIndex++;
                    // Passing the last gate pays the lane bonus and ends the level. laneIndex is
                    // then left equal to laneCounts[distance], which is why drawWorld steps back
                    // one.
                    if (laneIndex == laneCounts[distance]) {
                        Player.getInstance().triggerEvent(3, 0);
                        score += laneBonuses[distance];
                        completeLevel();
                    } else {
                        Player.getInstance().triggerEvent(2, 0);
                    }
                }
            }
        }
        Player.getInstance();
        if (!Player.isShielded()) {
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
                        int right = carX + (carModels[model].getWidth2(frame) >> 1) - 2;
                        int left = carX - (carModels[model].getWidth2(frame) >> 1) + 2;
                        int bottom = carY + (carModels[model].getHeight2(frame) >> 1) - 2;
                        int top = carY - (carModels[model].getHeight2(frame) >> 1) + 2;
                        // The "result != 5" test stops at the first corner that hits, and once any
                        // car has hit, later cars run no iterations. So at most one hit event
                        // fires per call.
                        for (int corner = 0; corner < 8 && result != 5; corner++) {
                            int index = heading * 16 + (corner << 1);
                            int cornerX = playerX + Mid.carCorners[index];
                            int cornerY = playerY + Mid.carCorners[index + 1];
                            if (cornerX >= left && cornerX <= right && cornerY >= top && cornerY <= bottom && actionState == 0) {
                                result = 5;
                                Player.getInstance().triggerEvent(1, corner);
                            }
                        }
                    }
                }
            } else {
                // This gives 12 frames from 24 angle steps, rounded to the nearer even step. Step
                // 1 gives frame 1, and step 23 wraps to frame 0.
                int frame = (bossAngle / Player.angleStep + 1) % 24 >> 1;
                int bossX = bossPos[0] >> 16;
                int bossY = bossPos[1] >> 16;
                // hitBoxes holds 4 offsets per frame, in the order left, top, right, bottom.
                int left = bossX + Player.getInstance().hitBoxes[frame * 4];
                int right = bossX + Player.getInstance().hitBoxes[frame * 4 + 2];
                int top = bossY + Player.getInstance().hitBoxes[frame * 4 + 1];
                int bottom = bossY + Player.getInstance().hitBoxes[frame * 4 + 3];
                for (int corner = 0; corner < 8 && result == 0; corner++) {
                    int index = heading * 16 + (corner << 1);
                    int cornerX = playerX + Mid.carCorners[index];
                    int cornerY = playerY + Mid.carCorners[index + 1];
                    if (cornerX >= left && cornerX <= right && cornerY >= top && cornerY <= bottom) {
                        result = 5;
                        Player.getInstance().triggerEvent(1, corner);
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
        // This is the same 12-frame heading index as the boss frame, and it selects 16 carCorners
        // values, which are 8 x/y pairs.
        int frame = (Player.getInstance().getHeading() / Player.angleStep + 1) % 24 >> 1;
        int[] probes = {0, 2, 1};
        if (Player.getInstance().speed < 0) {
            probes[0] = 3;
            probes[1] = 5;
            probes[2] = 4;
        }
        int[] surfaces = new int[3];
        int playerX = Player.getInstance().pos[0] >> 16;
        int playerY = Player.getInstance().pos[1] >> 16;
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
            Player.getInstance().triggerEvent(1, probes[1]);
        } else if (worst == 5) {
            surface = 5;
            Player.getInstance().triggerEvent(1, worstCorner);
        } else {
            // Below 5, only the middle probe sets the handling, and the side probes are ignored.
            surface = surfaces[1];
        }
        int hit;
        // A gate or car collision (5) overrides the ground value.
        if ((hit = checkObjectCollisions(frame)) > surface) {
            surface = hit;
        }
        // Grip is a percentage of each surface's base value. On surface 0 without upgrade 1, that
        // gives 32 * 75 / 100 = 24.
        int grip = 75;
        Player.getInstance();
        if (Player.hasUpgrade(1)) {
            grip = 100;
        }
        int divisor = 1;
        Player.getInstance();
        if (Player.hasUpgrade(0)) {
            divisor = 2;
        }
        switch (surface) {
            case 0:
                {
                    Player.getInstance();
                    Player.setHandling(0, 16);
                    Player.getInstance();
                    // Integer division means upgrade 0 turns 1 / 2 into 0 and 3 / 2 into 1.
                    Player.setHandling(1, 1 / divisor);
                    Player.getInstance();
                    Player.setHandling(2, 1 / divisor);
                    Player.getInstance();
                    Player.setHandling(3, 1);
                    Player.getInstance();
                    Player.setHandling(4, 32 * grip / 100);
                    return;
                }
            case 1:
                {
                    Player.getInstance();
                    Player.setHandling(0, 8);
                    Player.getInstance();
                    Player.setHandling(1, 2 / divisor);
                    Player.getInstance();
                    Player.setHandling(2, 3 / divisor);
                    Player.getInstance();
                    Player.setHandling(3, 1);
                    Player.getInstance();
                    Player.setHandling(4, 24 * grip / 100);
                    return;
                }
            case 2:
                {
                    Player.getInstance();
                    Player.setHandling(0, 8);
                    Player.getInstance();
                    Player.setHandling(1, 3 / divisor);
                    Player.getInstance();
                    Player.setHandling(2, 3 / divisor);
                    Player.getInstance();
                    Player.setHandling(3, 1);
                    Player.getInstance();
                    Player.setHandling(4, 12 * grip / 100);
                    return;
                }
            case 3:
                {
                    Player.getInstance();
                    Player.setHandling(0, 16);
                    Player.getInstance();
                    Player.setHandling(1, 2 / divisor);
                    Player.getInstance();
                    Player.setHandling(2, 2 / divisor);
                    Player.getInstance();
                    Player.setHandling(3, 1);
                    Player.getInstance();
                    Player.setHandling(4, 20 * grip / 100);
                    return;
                }
            case 4:
                {
                    Player.getInstance();
                    Player.setHandling(0, 16);
                    Player.getInstance();
                    Player.setHandling(1, 1 / divisor);
                    Player.getInstance();
                    Player.setHandling(2, 1 / divisor);
                    Player.getInstance();
                    Player.setHandling(3, 1);
                    Player.getInstance();
                    Player.setHandling(4, 12 * grip / 100);
                    return;
                }
            case 5:
            case 6:
                Player.getInstance().bounce();
                // Bumping always bounces and shows hint 10. Money and damage are taken only while
                // driving, with blockedSides[1] unset and damage allowed.
                if (!blockedSides[1] && actionState == 0 && Player.getInstance().canTakeDamage()) {
                    Player.getInstance();
                    Player.addMoney(-100);
                    Player.getInstance();
                    Player.takeDamage();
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
                enterState(nextState, 0);
                actionState = 0;
                Player.getInstance().setAnimation(1);
                // This must run before the slot is emptied below. For example, amount 3 with combo
                // 2 scores 600.
                this.score += 100 * trashItems[targetTrash * 3 + 2] * comboMultiplier;
                int delivered = this.delivered;
                Player.getInstance();
                // This is checked before the load is added, so the goal message shows only on the
                // pickup that first reaches the goal.
                boolean belowGoal = delivered + Player.getLoad() < levelGoals[level];
                Player.getInstance();
                Player.addLoad(trashItems[targetTrash * 3 + 2]);
                trashItems[targetTrash * 3] = 0;
                trashItems[targetTrash * 3 + 1] = 0;
                trashItems[targetTrash * 3 + 2] = -1;
                trashCount = Math.max(0, trashCount - 1);
                showHint(4);
                if (Mid.hintFlags[4] == -1) {
                    showHint(14);
                }
                int deliveredNow = this.delivered;
                Player.getInstance();
                // The goal counts trash carried as well as trash delivered, before any dumping.
                if (deliveredNow + Player.getLoad() >= levelGoals[level]) {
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
            if (Player.getInstance().speed == 0) {
                actionTimer--;
            }
            if (actionTimer == 0) {
                actionState = 0;
                Player.getInstance().setAnimation(1);
                int score = this.score;
                Player.getInstance();
                // Each load unit pays 500. The score and the delivered count both read the load
                // before clearLoad.
                this.score = score + 500 * Player.getLoad();
                int delivered = this.delivered;
                Player.getInstance();
                this.delivered = delivered + Player.getLoad();
                Player.getInstance();
                Player.clearLoad();
                if (this.delivered >= levelGoals[level]) {
                    completeLevel();
                    return;
                }
            }
        } else {
            targetTrash = -1;
            int dx = 0;
            int dy = 0;
            int playerX = Player.getInstance().pos[0] >> 16;
            int playerY = Player.getInstance().pos[1] >> 16;
            if (raceActive == 1 && Player.getInstance().state != 5) {
                Player.getInstance();
                if (Player.getLoad() < 20 && trashItems != null) {
                    // The loop stops at the first item in reach, so dx and dy keep that item's
                    // offsets for pickupDistance.
                    for (int t = 0; t < 50 && targetTrash == -1; t++) {
                        if (trashItems[t * 3 + 2] != -1) {
                            dx = playerX - (trashItems[t * 3] >> 16);
                            dy = playerY - (trashItems[t * 3 + 1] >> 16);
                            // "speed >> 5 == 0" holds for speeds 0 to 31. The reach box is |dx| ≤
                            // 48 with dy from -48 to 32.
                            if (Player.getInstance().speed >> 5 == 0 && abs(dx) <= 48 && dy <= 32 && dy >= -48) {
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
            if (Player.getInstance().speed >> 5 > 0) {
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
            if (raceActive == 1 && levelMode[level] == 0 && Player.getInstance().state != 5 && atDump) {
                Player.getInstance();
                if (Player.getLoad() > 0) {
                    actionState = 2;
                }
            }
            if (actionState == 2) {
                Player.getInstance().setAnimation(2);
                Player.getInstance().setVelocity(0, 0);
                Player.getInstance();
                // The car stops, and dumping takes 5 frames plus 5 per load unit. A load of 4
                // gives 25.
                actionTimer = 5 + Player.getLoad() * 5;
                actionDuration = actionTimer;
                return;
            }
            if (actionState == 1) {
                Player.getInstance().setAnimation(0);
                Player.getInstance().setVelocity(0, 0);
                // The pickup time grows by one frame per pixel of Manhattan distance. With upgrade
                // 3 it is cut to 3/4, so 5 + 35 = 40 becomes 30.
                actionTimer = 5 + pickupDistance * 1;
                Player.getInstance();
                if (Player.hasUpgrade(3)) {
                    actionTimer = actionTimer * 3 >> 2;
                }
                actionDuration = actionTimer;
                pickupFrame = 0;
                pickupStep = 4;
            }
        }
    }

    /**
     * Hands the first power-up within reach of the car to the player and removes it.
     */
    private static void checkPowerUps() {
        int found = -1;
        int playerX = Player.getInstance().pos[0] >> 16;
        int playerY = Player.getInstance().pos[1] >> 16;
        if (raceActive == 1 && Player.getInstance().state != 5) {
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
                    Player.getInstance().collectPowerUp(powerUps[found * 3 + 2],
                            Player.getInstance().pos[0] - cameraPos[0] >> 16,
                            Player.getInstance().pos[1] - cameraPos[1] >> 16);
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
}

package app.sprite;

import javax.microedition.lcdui.Canvas;

import z.playw.trashracer.Mid;

public final class GameCanvas extends Canvas {

	public boolean[] blockedSides = new boolean[] {false, false, false, false};

	public int coins = 0;
	public int selection = -1;
	public int checkpointIndex = 0;

	public static int comboCount;

	public static int currentPickup;

	public static int lastPickup;

	public static int[] checkpoints;

	public static int active;

	public static int activeCount;
	public static int[] enemies;
	public static int[] fuelLevels;

	public static int ammoCount;

	public static int[] laneCounts;
	public static int[] cameraOffsets;
	public static int distance;
	public static int laneIndex;

	public static int bonusCount;
	public static int bonusLeft;
	public static int bonusMax;
	public static int bonusPoints;

	public static int gearIndex;

	public static byte mode = 0;
	public static int accentColor = 0xFF00FF00;

	public static Sprite[] carModels = null;
	public static final String[] carFiles = new String[] {"hummer.aej", "sport.aej", "trabant.aej"};

	public static int[][] frameBuffers = new int[2][];
	public static int centerOffsetX = 65;

	public static short[] mapCells;
	public static byte[][] cellData;
	public static int level;

	public static int shiftAmount;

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
					ammoCount = Math.max(0, ammoCount - 1);
				}
			}
		}

		for (int index = 0; index < 15 * 3 && fuelLevels != null; index += 3) {
			if (fuelLevels[index + 2] != -1) {
				x = fuelLevels[index] >> 16;
				y = fuelLevels[index + 1] >> 16;
				objectCell = x / 512 % 6 + y / 512 % 11 * 6;
				if (abs(objectCell % 6 - cell % 6) > 1 || abs(objectCell / 6 - cell / 6) > 1) {
					fuelLevels[index + 2] = -1;
					activeCount = Math.max(0, activeCount - 1);
				}
			}
		}
		// Spawning uses the static active cell, not the cell argument.
		spawnNearbyObjects();
	}

	// Fills free fuel and enemy slots from the spawn points of the cells around the active cell.
	private static void spawnNearbyObjects() {
		final int activeX = active % 6;
		final int activeY = active / 6;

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

							boolean mayAdd = activeCount < 15;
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
								mayAdd = x != fuelLevels[index] || y != fuelLevels[index + 1];
							}
							for (int index = 0; index < 15 * 3 && mayAdd; index += 3) {
								if (fuelLevels[index + 2] == -1) {
									fuelLevels[index] = x;
									fuelLevels[index + 1] = y;
									fuelLevels[index + 2] = cellData[cellIndex][spawnIndex * 7 + 6];

									activeCount = Math.min(15, activeCount + 1);
									// The loop ends after the first slot is filled.
									index = 15 * 3;
								}
							}
						} else if (enemies != null && (cellData[cellIndex][spawnIndex * 7 + 4] & 0x0F) == 5) {

							boolean mayAdd = ammoCount < 15;
							int type = cellData[cellIndex][spawnIndex * 7 + 6] << 1;
							int carId = ColorWheel.random(0, carModels.length - 1);
							x = (xIter * 512 + cellData[cellIndex][spawnIndex * 7] * 256 + (cellData[cellIndex][spawnIndex * 7 + 1] + 256) % 256) / 16;
							// Vertical spawns move to an odd 16-unit column. Horizontal ones move
							// to an even row and then add the model's mapSizes offset.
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
								y += Mid.mapSizes[carId] << 16;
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

									ammoCount = Math.min(15, ammoCount + 1);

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
		int checkpointCount;

		checkpointIndex = 0;
		comboCount = 0;
		currentPickup = -1;
		lastPickup = -1;
		gearIndex = 1;

		if (checkpoints == null) {
			checkpoints = new int[50 * 3];
		}

		// Unused entries keep -1 as their third value.
		for (cellIndex = 0; cellIndex < 50; cellIndex++) {
			checkpoints[cellIndex * 3] = 0;
			checkpoints[cellIndex * 3 + 1] = 0;
			checkpoints[cellIndex * 3 + 2] = -1;
		}

		cellIndex = 0;

		// Here y walks the 6 columns and x the 11 rows, matching mapCells[row * 6 + column].
		for (int y = 0; y < 6 && comboCount < 50; y++) {
			for (int x = 0; x < 11 && comboCount < 50; x++) {
				cellIndex = mapCells[x * 6 + y];
				checkpointCount = cellData[cellIndex].length / 7;

				for (int spawnIndex = 0; spawnIndex < checkpointCount && comboCount < 50; spawnIndex++) {

					// 4 bit - type
					// 4 bit - level
					if ((cellData[cellIndex][spawnIndex * 7 + 4] & 0x0F) == 0) {
						// checkpoint

						if ((cellData[cellIndex][spawnIndex * 7 + 4] >> 4 & 0x0F) == level) {

							checkpoints[comboCount * 3] = y * 512 + cellData[cellIndex][spawnIndex * 7] * 256 + (cellData[cellIndex][spawnIndex * 7 + 1] + 256) % 256;
							checkpoints[comboCount * 3 + 1] = x * 512 + cellData[cellIndex][spawnIndex * 7 + 2] * 256 + (cellData[cellIndex][spawnIndex * 7 + 3] + 256) % 256;
							checkpoints[comboCount * 3 + 1] <<= 16;
							checkpoints[comboCount * 3] <<= 16;

							// Each entry is x, y and a value of 1..4 taken from the top two bits
							// of byte 5. comboCount ends as the number found, at most 50.
							checkpoints[comboCount * 3 + 2] = (cellData[cellIndex][spawnIndex * 7 + 5] >> 6 & 0x03) + 1;
							comboCount++;
						}
					}
				}
			}
		}
	}

	private static void buildWaypoints() {
		// For example, level 14 picks laneCounts[2].
		distance = (level - 4) / 5;

		laneIndex = 0;

		cameraOffsets = null;
		// Dropping the old array before the collection lets its memory be reclaimed before the new
		// one is made.
		System.gc();
		cameraOffsets = new int[laneCounts[distance] << 1];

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
							// laneCounts[distance], or the store throws.
							cameraOffsets[cellData[cellIndex][spawnIndex * 7 + 5] << 1] = y * 512 + cellData[cellIndex][spawnIndex * 7] * 256 + (cellData[cellIndex][spawnIndex * 7 + 1] + 256) % 256 << 16;
							cameraOffsets[(cellData[cellIndex][spawnIndex * 7 + 5] << 1) + 1] = x * 512 + cellData[cellIndex][spawnIndex * 7 + 2] * 256 + (cellData[cellIndex][spawnIndex * 7 + 3] + 256) % 256 << 16;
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

		final int size = (Vehicle.getInstance().getSlipHeading() / Vehicle.snapRange + 1) % 24 >> 1;

		final int playerX = Vehicle.getInstance().pos[0] >> 16;
		final int playerY = Vehicle.getInstance().pos[1] >> 16;

		for (int index = 0; index < 4 && !blocked; index++) {

			// The player box comes from bounds, which holds 4 values (left, top, right and bottom
			// offsets) for each heading bucket 0..11.
			blocked = corners[index << 1] >= playerX + Vehicle.getInstance().bounds[size * 4] && corners[index << 1] <= playerX + Vehicle.getInstance().bounds[size * 4 + 2] &&
					corners[(index << 1) + 1] >= playerY + Vehicle.getInstance().bounds[size * 4 + 1] && corners[(index << 1) + 1] <= playerY + Vehicle.getInstance().bounds[size * 4 + 3];

			// An overlap only stops the car while bonusCount is nonzero, or while the player is
			// not shielded and blockedSides[1] is unset. Otherwise it is cleared and the car
			// drives through.
			if (blocked) {
				if (bonusCount != 0) {
					continue;
				}
				Vehicle.getInstance();
				if (!Vehicle.isShielded() && !blockedSides[1]) {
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
						// grid. Horizontal headings also add the model's mapSizes offset, as
						// spawning does.
						if (dirNow == 2 || dirNow == 6) {
							enemies[enemyIndex * 3 + 1] = enemies[enemyIndex * 3 + 1] >> 16;
							enemies[enemyIndex * 3 + 1] = enemies[enemyIndex * 3 + 1] / 16 * 16;
							enemies[enemyIndex * 3 + 1] += Mid.mapSizes[rotationLast];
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
}

/*
 * Simulates and draws the player's vehicle as one shared instance, alongside static fuel, load,
 * shield and power-up icon state. Position is kept in 16.16 fixed point and heading in whole
 * degrees, while a numeric state selects how update changes heading and speed; state 5 is a spin
 * that setState will not leave and only updateSlide ends. Each update runs power-ups, heading,
 * movement, speed and slide in that order, saving the previous position and heading so that
 * bounce, called on a collision, can restore them. reset puts every per-race value, the static
 * ones included, back to its start.
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;

import z.playw.trashracer.Mid;

public final class Vehicle
{

    private static Vehicle instance;
    /**
     * x and y in 16.16 fixed point: reset shifts whole pixels left by 16 and drawing shifts back
     * right by 16.
     */
    public int[] pos;
    private int[] prevPos;
    // Per frame: min x, min y, max x, max y of its track points
    public int[] bounds;
    private int hitCorner;
    private int hitEffect;
    private long hitTime;
    public static int maxSpeed;
    private int heading;
    /**
     * Heading before this frame's turn, saved by updateHeading; bounce compares its 30-degree
     * sector with the current heading's.
     */
    private int targetHeading;
    public int speed;
    /**
     * 0 stopped, 1 speeding up, 2 braking, 3 fixed speed with forced turning, 4 reversing with
     * mirrored steering, 5 spinning; see updateSpeed and updateHeading.
     */
    public int state;
    private int driftTimer;
    private int driftDir;
    /**
     * Also the width in degrees of one sprite frame. frameMap needs exactly 360 / angleStep
     * entries (24 for 15), or frameMap[h / angleStep] goes out of range.
     */
    public static byte angleStep = 15;
    public static byte[] frameMap =
    {
        0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 
        5, 6, 6, 5, 5, 4, 4, 3, 3, 2, 
        2, 1, 1, 0
    };
    public int steerDir;
    public int steerAmount;
    private int lateralOffset;
    private int slipAngle;
    private boolean sliding;
    /**
     * Grows by skidRate while sliding; during state 5 it holds the spin's remaining length and
     * falls by 2 each frame.
     */
    private static int skidMeter;
    /**
     * Travel direction frozen when state 5 begins; move uses it while the heading spins.
     */
    private static int finishHeading;
    private static int accelRate;
    private static int lateralRate;
    private static int turnRate;
    private static int skidRate;
    private static int speedParam;
    private boolean drawn;
    private static int load;
    private static int fuel = 1000;
    private static int shieldTimer = 0;
    // Per slot: x, y, flags (0x1000000 = moving to its target, 0x10000 = blinking, low byte = blink timer)
    public static int powerSlots[] = new int[15];

    public static Vehicle getInstance()
    {
        if(instance == null)
            instance = new Vehicle();
        return instance;
    }

    private Vehicle()
    {
        pos = new int[2];
        prevPos = new int[2];
        // Four ints per frame for the 12 frames of corner points.
        bounds = new int[48];
        // Mid.carCorners holds 16 ints per frame (i << 4): 8 points of x, y (j << 1), for 12 frames.
        for(int i = 0; i < 12; i++)
        {
            for(int j = 0; j < 8; j++)
            {
                if(j == 0)
                {
                    // Starting at 100 and -100 lets any point coordinate within -100..100 replace
                    // both limits.
                    bounds[0 + i * 4] = bounds[1 + i * 4] = 100;
                    bounds[2 + i * 4] = bounds[3 + i * 4] = -100;
                }
                if(bounds[0 + i * 4] > Mid.carCorners[0 + (i << 4) + (j << 1)])
                    bounds[0 + i * 4] = Mid.carCorners[0 + (i << 4) + (j << 1)];
                if(bounds[2 + i * 4] < Mid.carCorners[0 + (i << 4) + (j << 1)])
                    bounds[2 + i * 4] = Mid.carCorners[0 + (i << 4) + (j << 1)];
                if(bounds[1 + i * 4] > Mid.carCorners[1 + (i << 4) + (j << 1)])
                    bounds[1 + i * 4] = Mid.carCorners[1 + (i << 4) + (j << 1)];
                if(bounds[3 + i * 4] < Mid.carCorners[1 + (i << 4) + (j << 1)])
                    bounds[3 + i * 4] = Mid.carCorners[1 + (i << 4) + (j << 1)];
            }

        }

    }

    public final void reset(int px, int py, int hdg, int spd)
    {
        pos[0] = prevPos[0] = px << 16;
        pos[1] = prevPos[1] = py << 16;
        hitCorner = -1;
        heading = hdg;
        targetHeading = hdg;
        speed = spd;
        driftTimer = 0;
        state = 0;
        lateralOffset = 0;
        slipAngle = 0;
        sliding = false;
        skidMeter = 0;
        resetFuel();
        shieldTimer = 0;
        clearLoad();
        powerSlots = new int[15];
        drawn = false;
        // Default tuning: accelRate 16, lateral, turn and skid rates 1, and speedParam 32, which
        // gives maxSpeed 384.
        setTuning(0, 16);
        setTuning(1, 1);
        setTuning(2, 1);
        setTuning(3, 1);
        setTuning(4, 32);
    }

    public final void setState(int st)
    {
        // State 5 is never left through here; updateSlide ends it by assigning state directly.
        if(state == 5)
            return;
        state = st;
        if(state == 5)
        {
            finishHeading = (heading + 360) % 360;
            // Reaching 20 by sliding gives a meter of 60, a 30-frame spin at 2 per frame; a spin
            // started from outside with a lower meter gets 40, or 20 frames.
            skidMeter = skidMeter >= 20 ? 60 : 40;
            lateralOffset = 0;
            // The spin turns by 30 * steerDir per frame, so a zero direction becomes 1 to keep it
            // turning.
            if(steerDir == 0)
                steerDir = 1;
        }
    }

    private void clampSpeed(int spd)
    {
        speed = Math.max(-maxSpeed, Math.min(spd, maxSpeed));
    }

    public final void setSteer(int amt, int dir)
    {
        if(state == 5)
        {
            return;
        } else
        {
            steerDir = dir;
            steerAmount = amt;
            return;
        }
    }

    public final void update()
    {
        // Order matters: updateHeading saves targetHeading and move saves prevPos before changing
        // them, and bounce relies on both.
        updatePowerups();
        updateHeading();
        move();
        updateSpeed();
        updateSlide();
        if(shieldTimer > 0)
            shieldTimer--;
    }

    public static void setTuning(int idx, int val)
    {
        switch(idx)
        {
        case 0:
            accelRate = val;
            break;

        case 1:
            lateralRate = val;
            break;

        case 2:
            turnRate = val;
            break;

        case 3:
            skidRate = val;
            break;

        case 4:
            speedParam = val;
            // maxSpeed scales 384 by speedParam / 32: 32 gives 384, 16 gives 192.
            maxSpeed = (384 * speedParam) / 32;
            break;

        default:
            break;
        }
    }

    public final void bounce()
    {
        pos[0] = prevPos[0];
        pos[1] = prevPos[1];
        slipAngle = 0;
        lateralOffset = 0;
        // (h + 15) % 360 / 30 numbers 30-degree sectors centred on multiples of 30, so 40 and 44
        // fall in sector 1 and 46 in sector 2; the same sector, or no steering, is handled as a
        // head-on hit.
        if((targetHeading + 15) % 360 / 30 == (heading + 15) % 360 / 30 || steerDir == 0)
        {
            steerAmount = 0;
            heading = targetHeading;
            steerDir = 0;
            // A bounce reverses speed unless hitCorner marks a hit on the side the car is moving
            // away from.
            if(speed < 0)
            {
                if(hitCorner != 0 && hitCorner != 2 && hitCorner != 1)
                    clampSpeed(-speed);
            } else
            if(hitCorner != 3 && hitCorner != 5 && hitCorner != 4)
            {
                // Forward hits at speed 128 or more rebound at half speed, 384 becoming -192;
                // slower ones reverse fully, 100 becoming -100.
                if(speed >> 7 > 0)
                    clampSpeed(-speed >> 1);
                else
                    clampSpeed(-speed);
            }
        } else
        {
            // The sector of the pre-turn heading picks the wallPushes x, y pair used to push the car
            // off the wall.
            int half = (targetHeading + 15) % 360 / 30;
            // steerDir 1 while moving forward, or -1 while reversing, adds the wallPushes pair;
            // the other pairings subtract it.
            if(steerDir == 1 && speed > 0 || steerDir == -1 && speed < 0)
            {
                pos[0] += Mid.wallPushes[half << 1] << 16;
                pos[1] += Mid.wallPushes[(half << 1) + 1] << 16;
            } else
            {
                pos[0] -= Mid.wallPushes[half << 1] << 16;
                pos[1] -= Mid.wallPushes[(half << 1) + 1] << 16;
            }
            // hitCorner is cleared here, so the drift checks below only fire after the head-on
            // branch.
            hitCorner = -1;
        }
        // Corners 3, 6, 0 and corners 4, 7, 1 start a four-frame sideways drift in move, the two
        // groups on opposite sides, each flipping with the sign of speed.
        if(hitCorner == 3 || hitCorner == 6 || hitCorner == 0)
        {
            driftTimer = 4;
            driftDir = speed > 0 ? -1 : 1;
        }
        if(hitCorner == 4 || hitCorner == 7 || hitCorner == 1)
        {
            driftTimer = 4;
            driftDir = speed > 0 ? 1 : -1;
        }
    }

    private void updateHeading()
    {
        // Saved first so bounce can return to the heading held before this frame's turn.
        targetHeading = heading;
        if(state == 5)
        {
            // A spin turns 30 degrees per frame and skips snapHeading.
            heading = (heading + 360 + 30 * steerDir) % 360;
            return;
        }
        if(state == 1 || state == 3 || state == 2)
        {
            if(steerDir == 0)
            {
                // With no steering the remaining slip angle keeps turning the heading while
                // updateLateral decays it.
                heading = (heading + 360 + slipAngle) % 360;
            } else
            {
                heading = (heading + 360 + steerAmount * steerDir) % 360;
            }
        } else
        if(state == 4)
        {
            // Reversing subtracts the steer, so the same steerDir turns the other way.
            heading = (heading + 360 - steerAmount * steerDir) % 360;
        }
        snapHeading();
    }

    // Pulls the heading towards the nearest right angle when it is close to one
    private void snapHeading()
    {
        if(slipAngle != 0)
            return;
        if(steerDir == 0)
        {
            if(heading != 90 && heading > 90 - angleStep && heading < 90 + angleStep)
            {
                // Each branch adds sign(d) * min(5, |d|) for d the distance to the target angle:
                // from 83, d = 7 gives +5 to 88, then d = 2 gives +2 to 90.
                heading += (Math.min(5, GameCanvas.abs(90 - heading)) * GameCanvas.abs(90 - heading)) / (90 - heading);
            } else
            if(heading != 180 && heading > 180 - angleStep && heading < 180 + angleStep)
            {
                heading += (Math.min(5, GameCanvas.abs(180 - heading)) * GameCanvas.abs(180 - heading)) / (180 - heading);
            } else
            if(heading != 270 && heading > 270 - angleStep && heading < 270 + angleStep)
            {
                heading += (Math.min(5, GameCanvas.abs(270 - heading)) * GameCanvas.abs(270 - heading)) / (270 - heading);
            } else
            {
                if(heading != 0 && heading > 360 - angleStep)
                {
                    heading += (Math.min(5, GameCanvas.abs(360 - heading)) * GameCanvas.abs(360 - heading)) / (360 - heading);
                    // From 357, d = 3 gives 360, stored as 0 to keep heading below 360.
                    if(heading == 360)
                        heading = 0;
                    return;
                }
                if(heading != 0 && heading < 0 + angleStep)
                    heading += (Math.min(5, GameCanvas.abs(0 - heading)) * GameCanvas.abs(0 - heading)) / (0 - heading);
            }
        }
    }

    private void move()
    {
        prevPos[0] = pos[0];
        prevPos[1] = pos[1];
        int h = heading;
        // While spinning, the car travels along finishHeading whichever way its sprite faces.
        if(state == 5)
            h = finishHeading;
        // speed times the sine, scaled by << 11 and >> GameCanvas.shiftAmount into 16.16 units; y
        // uses the negated cosine.
        pos[0] += (speed * GameCanvas.sine(h)) << 11 >> GameCanvas.shiftAmount;
        pos[1] += (speed * -GameCanvas.cosine(h)) << 11 >> GameCanvas.shiftAmount;
        if(driftTimer > 0)
        {
            driftTimer--;
            // A drift adds a sideways step at half maxSpeed along h turned by 90 degrees times
            // driftDir.
            pos[0] += ((maxSpeed >> 1) * GameCanvas.sine(h + 90 * driftDir)) << 11 >> GameCanvas.shiftAmount;
            pos[1] += ((maxSpeed >> 1) * -GameCanvas.cosine(h + 90 * driftDir)) << 11 >> GameCanvas.shiftAmount;
        }
        int offsetAngle = 0;
        // The lateral push is perpendicular to h on the side given by steerDir, or by slipAngle
        // when not steering, and swaps sides when reversing; at speed 0 it adds nothing.
        if(steerDir == -1 || slipAngle < 0)
        {
            if(speed > 0)
                offsetAngle = (h + 90) % 360;
            else
            if(speed < 0)
                offsetAngle = (h + 270) % 360;
        } else
        if(steerDir == 1 || slipAngle > 0)
        {
            if(speed > 0)
                offsetAngle = (h + 270) % 360;
            else
            if(speed < 0)
                offsetAngle = (h + 90) % 360;
        } else
        {
            return;
        }
        // The extra >> 6 scales by lateralOffset / 64, so at the cap of 64 the sideways step is as
        // large as the forward one.
        pos[1] += (speed * lateralOffset * -GameCanvas.cosine(offsetAngle)) << 11 >> (GameCanvas.shiftAmount + 6);
        pos[0] += (speed * lateralOffset * GameCanvas.sine(offsetAngle)) << 11 >> (GameCanvas.shiftAmount + 6);
    }

    private void updateSpeed()
    {
        switch(state)
        {
        case 5:
            // Halving each frame takes 384 to 0 after nine spin frames.
            speed = speed >> 1;
            break;

        case 0:
            speed = 0;
            break;

        case 3:
            speed = 192;
            if(steerDir == 0)
                steerDir = 1;
            // Forces a 30-degree turn per frame, in direction 1 if none was held.
            setSteer(30, steerDir);
            break;

        case 4:
            speed = Math.max(-96, speed - (accelRate << 1));
            break;

        case 1:
            // With the default accelRate 16 and maxSpeed 384, full speed takes 24 frames from
            // rest; braking and reversing change twice as fast.
            speed = Math.min(maxSpeed, speed + accelRate);
            break;

        case 2:
            speed = Math.max(0, speed - (accelRate << 1));
            break;
        }
    }

    private void updateSlide()
    {
        if(state == 5)
        {
            skidMeter -= 2;
            sliding = false;
            updateLateral();
            if(skidMeter <= 0)
            {
                // state is assigned directly because setState ignores calls in state 5, and it
                // must change before setSteer, which state 5 also blocks.
                state = 1;
                setSteer(0, 0);
            }
        } else
        {
            // Sliding needs full speed or state 3, plus a slip beyond 22 degrees either way or a
            // lateral offset over 32.
            sliding = (speed == maxSpeed || state == 3) && (slipAngle > 22 || slipAngle < -22 || lateralOffset > 32);
            if(sliding)
            {
                // With skidRate 1, twenty sliding frames in a row start the spin; any frame
                // without sliding resets the meter to 0.
                skidMeter += skidRate;
                if(skidMeter >= 20)
                {
                    setState(5);
                    return;
                }
                updateLateral();
            } else
            {
                skidMeter = 0;
                updateLateral();
            }
        }
    }

    private void updateLateral()
    {
        if(state == 5 || steerDir == 0)
        {
            // Without steering, and during a spin, the offset decays by 2 and the slip by 5 toward
            // 0 each frame.
            if(lateralOffset > 0)
                lateralOffset = Math.max(0, lateralOffset - 2);
            if(slipAngle > 0)
                slipAngle = Math.max(0, slipAngle - 5);
            else
            if(slipAngle < 0)
                slipAngle = Math.min(0, slipAngle + 5);
            return;
        } else
        {
            // Steering builds slip by turnRate up to 45 degrees either way and the offset by
            // lateralRate up to 64; the offset never goes negative, as move takes its side from
            // steerDir or slipAngle.
            slipAngle = Math.min(45, Math.max(-45, slipAngle + steerDir * turnRate));
            lateralOffset = Math.min(64, lateralOffset + lateralRate);
            return;
        }
    }

    public final void drawCar(Graphics g)
    {
        // frameMap is symmetric, so both halves of the circle share frames 0..6 and the half above
        // 180 is drawn mirrored; h = 100 gives index 6, frame 3.
        int h = (heading + 360 + slipAngle) % 360;
        byte car = frameMap[h / angleStep];
        // While sliding with steering, frames 1, 2, 4 and 5 move to a slide frame at +7 or +13,
        // chosen by steerDir and the quadrant of h.
        if(steerDir != 0 && sliding)
            switch(car)
            {
            case 1:
            case 2:
                if(steerDir == -1 && h <= 90 || steerDir == 1 && h >= 270)
                    car += 13;
                else
                    car += 7;
                break;

            case 4:
            case 5:
                if(steerDir == -1 && h <= 180 && h >= 90 || steerDir == 1 && h >= 180 && h <= 270)
                    car += 13;
                else
                    car += 7;
                break;
            }
        boolean flipX = false;
        if(h > 180)
            flipX = true;
        if(steerDir != 0 && sliding)
        {
            // Frames 0 and 6 have one slide variant each, mirrored by steerDir rather than by h;
            // frame 3 picks 16 or 10 by steerDir and the half h lies in, with its own flip rule.
            if(car == 0 || car == 6)
            {
                car += 7;
                flipX = steerDir == -1;
            }
            if(car == 3)
            {
                if(steerDir == -1 && h >= 0 + angleStep && h <= 180 - angleStep || steerDir == 1 && h >= 180 + angleStep && h <= 360 - angleStep)
                    car = 16;
                else
                    car = 10;
                flipX = steerDir == -1 && car == 10 || steerDir == 1 && car == 16;
            }
        }
        int drawx = (pos[0] - GameCanvas.cameraPos[0]) >> 16;
        int drawy = (pos[1] - GameCanvas.cameraPos[1]) >> 16;
        // While shielded, the car is drawn only on even shieldTimer values, so it flickers;
        // messageType 1 keeps it steady.
        if(shieldTimer <= 0 || shieldTimer % 2 == 0 || GameCanvas.messageType == 1)
            GameCanvas.truckSprite.playSequence(g, car, GameCanvas.now, drawx, drawy, flipX ? 8192 : 0, true);
        if(hitCorner != -1)
        {
            int off = 0;
            // Picks the track point of the 30-degree frame nearest h, with hitCorner as the point
            // index. For example, h = 100 gives ((6 + 1) % 24 >> 1) = 3, so off = 48 + 2 *
            // hitCorner.
            off = (((h / angleStep + 1) % 24 >> 1) * 16 + (hitCorner << 1));
            // Effect 1 also plays crash sequence 0 at the hit point, and every hit plays hitEffect
            // at the car's centre, both timed from hitTime.
            if(hitEffect == 1 && !GameCanvas.crashSprite.isSequenceEnded(0, (int)(GameCanvas.now - hitTime)))
                GameCanvas.crashSprite.playSequence(g, 0, GameCanvas.now - hitTime, drawx + Mid.carCorners[off], drawy + Mid.carCorners[off + 1], 0, true);
            // Once the hitEffect sequence has ended, hitCorner returns to -1, which also ends
            // isHit.
            if(!GameCanvas.crashSprite.isSequenceEnded(hitEffect, (int)(GameCanvas.now - hitTime)))
                GameCanvas.crashSprite.playSequence(g, hitEffect, GameCanvas.now - hitTime, drawx, drawy, 0, true);
            else
                hitCorner = -1;
        }
    }

    public final void drawExplosion(Graphics g)
    {
        // drawn, cleared by reset, limits the car to the first call; later calls draw only the
        // explosion.
        if(!drawn)
        {
            drawCar(g);
            drawn = true;
        }
        int drawx = (pos[0] - GameCanvas.cameraPos[0]) >> 16;
        int drawy = (pos[1] - GameCanvas.cameraPos[1]) >> 16;
        GameCanvas.explosionSprite.playSequence(g, 0, GameCanvas.now, drawx, drawy, 0, false);
    }

    public final int getHeading()
    {
        // During a spin this gives the travel direction, not the turning sprite heading.
        if(state != 5)
            return heading;
        else
            return finishHeading;
    }

    public final int getSlipHeading()
    {
        // Heading as drawn: heading plus slip normally, the raw spinning heading in state 5.
        if(state != 5)
            return (heading + 360 + slipAngle) % 360;
        else
            return heading;
    }

    public static int getLoad()
    {
        return load;
    }

    public static void addLoad(int amount)
    {
        // The load stays within 0..20.
        load = Math.min(20, Math.max(0, load + amount));
    }

    public static void clearLoad()
    {
        load = 0;
    }

    public static int getFuel()
    {
        return fuel;
    }

    public static void addFuel(int amount)
    {
        // While shielded, fuel cannot drop; gains still apply, clamped to 0..1000, so 900 + 250
        // gives 1000.
        if(shieldTimer != 0 && amount < 0)
            return;
        fuel = Math.min(1000, Math.max(0, fuel + amount));
    }

    private static void resetFuel()
    {
        fuel = 1000;
    }

    public static void activateShield()
    {
        // Starts a 30-frame shield only when none is running; setPowerup with index 4 sets 200
        // regardless.
        if(shieldTimer == 0)
            shieldTimer = 30;
    }

    public static boolean isShielded()
    {
        return shieldTimer != 0;
    }

    public final void setPowerup(int powerupIndex, int powerupX, int powerupY)
    {
        powerSlots[powerupIndex * 3] = powerupX;
        powerSlots[powerupIndex * 3 + 1] = powerupY;
        // The moving flag is ORed in, so blink bits already set stay; updatePowerups then moves
        // the icon from (powerupX, powerupY) toward its HUD slot.
        powerSlots[powerupIndex * 3 + 2] |= 0x1000000;
        if(powerupIndex == 2)
            addFuel(250);
        else
        if(powerupIndex == 4)
            shieldTimer = 200;
    }

    public static boolean isPowerupActive(int index)
    {
        if(index < 0 || index >= 5)
            return false;
        // True while the slot's icon is moving or blinking.
        return (powerSlots[index * 3 + 2] & 0x1010000) != 0;
    }

    private static void updatePowerups()
    {
        for(int i = 0; i < 5; i++)
        {
            short targetX = Mid.powerupIconPos[i << 1];
            short targetY = Mid.powerupIconPos[(i << 1) + 1];
            // Level mode 1 uses the alternate HUD slot positions.
            if(GameCanvas.levelMode[GameCanvas.level] == 1)
            {
                targetX = Mid.powerupIconPosMode1[i << 1];
                targetY = Mid.powerupIconPosMode1[(i << 1) + 1];
            }
            if((powerSlots[i * 3 + 2] & 0x1000000) == 0x1000000)
            {
                // Moves at most 15 pixels per axis each frame, so a target 40 pixels away is
                // reached in steps of 15, 15 and 10.
                powerSlots[i * 3] += Math.min(15, Math.max(-15, targetX - powerSlots[i * 3]));
                powerSlots[i * 3 + 1] += Math.min(15, Math.max(-15, targetY - powerSlots[i * 3 + 1]));
                if(powerSlots[i * 3] == targetX && powerSlots[i * 3 + 1] == targetY)
                {
                    // On arrival, slot 2 is cleared outright; the others drop the moving flag and
                    // start blinking for 200 (0xc8) frames.
                    if(i != 2)
                        powerSlots[i * 3 + 2] = (powerSlots[i * 3 + 2] & 0xfeffff00) | 0x10000 | 0xc8;
                    else
                        powerSlots[i * 3 + 2] = 0;
                }
            }
            if((powerSlots[i * 3 + 2] & 0x10000) == 65536)
            {
                // Counts the blink time down each frame and clears the blink flag when it reaches
                // 0.
                int timeLeft = powerSlots[i * 3 + 2] & 0xff;
                timeLeft--;
                if(timeLeft == 0)
                    powerSlots[i * 3 + 2] &= 0xfffeffff;
                else
                    powerSlots[i * 3 + 2] = (powerSlots[i * 3 + 2]  & 0xffffff00) | timeLeft;
            }
        }
    }

    public static void drawPowerups(Graphics g)
    {
        for(int i = 0; i < 5; i++)
        {
            if((powerSlots[i * 3 + 2] & 0x1000000) == 0x1000000)
            {
                // Sprite 13 is painted first, behind icon 2 + i.
                GameCanvas.itemSprites.paintAnchored(g, 13, powerSlots[i * 3], powerSlots[i * 3 + 1], 0, Graphics.VCENTER | Graphics.HCENTER);
                GameCanvas.itemSprites.paintAnchored(g, 2 + i, powerSlots[i * 3], powerSlots[i * 3 + 1], 0, Graphics.VCENTER | Graphics.HCENTER);
            }
            short targetX = Mid.powerupIconPos[i << 1];
            short targetY = Mid.powerupIconPos[(i << 1) + 1];
            if(GameCanvas.levelMode[GameCanvas.level] == 1)
            {
                targetX = Mid.powerupIconPosMode1[i << 1];
                targetY = Mid.powerupIconPosMode1[(i << 1) + 1];
            }
            if((powerSlots[i * 3 + 2] & 0x10000) == 65536)
            {
                int timeLeft = powerSlots[i * 3 + 2] & 0xff;
                // A blinking icon shows steadily until its timer falls below 25, then only on even
                // counts, so it flashes before it vanishes.
                if(timeLeft >= 25 || timeLeft % 2 == 0)
                {
                    GameCanvas.itemSprites.paintAnchored(g, 13, targetX, targetY, 0, Graphics.VCENTER | Graphics.HCENTER);
                    GameCanvas.itemSprites.paintAnchored(g, 2 + i, targetX, targetY, 0, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }

    }

    /**
     * hitCorner is the hit point index (0..7) into Mid.carCorners. -1 means no hit animation.
     */
    public final void setHit(int itemID, int state)
    {
        // A non-negative value starts drawCar's crash animation, timed from GameCanvas.now.
        hitCorner = state;
        hitEffect = itemID;
        hitTime = GameCanvas.now;
    }

    public final boolean isHit()
    {
        return hitCorner != -1;
    }

}

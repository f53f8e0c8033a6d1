/*
 * Simulates one rolling body on a tiled height map where one tile spans 1024 units and 1024 also
 * stands for 1.0 in the fixed-point products shifted by 10. tick first runs updateState, a small
 * state machine for respawn, stun, crash, rise, sink and finish, and then, unless that call says
 * to skip, calls stepSubdivided, which calls integrate. integrate runs the integrator with fill as
 * the derivative and hands each candidate state to applyMove, which asks resolveGround for floor
 * height, normal, landing and wall or edge codes and either accepts the move or bounces the
 * velocity. The motion array (position in 0 to 2, velocity in 3 to 5), groundNormal and the
 * airborne, justLanded and airStartZ flags are shared and rewritten by all of these steps, so
 * their call order matters. The hit methods react to hazards by changing state, forces, timers and
 * sounds, and render masks the current sprite frame against a half-resolution depth map before
 * drawing it.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Marble extends Actor implements Derivative {
    /**
     * Scratch for the ground's reaction force in fill, rebuilt on every grounded call.
     */
    private int[] normalForce = new int[3];
    /**
     * The two corner ids (from 4 to 7) that border the quadrant under the body, with compareCells
     * results for those corners in cornerZ_; both are filled by resolveGround and passed to
     * chooseBest.
     */
    private int[] cornerId_ = new int[2];
    private int[] cornerZ_ = new int[2];
    /**
     * Candidate state written by integrator.step and checked by applyMove before it is copied into
     * motion.
     */
    private int[] nextState = new int[6];
    private int[] previousNormal = new int[3];
    private int[] newNormal = new int[3];
    /**
     * Written by chooseBest: index 0 is the ground height used for landing and snapping, and index
     * 1 selects a whole-quadrant wall (2), a corner index (0 or 1) or neither (3).
     */
    private int[] groundHit = new int[2];
    /**
     * Copy of motion taken at the start of integrate so that a rejected step can put the body back
     * exactly where it was.
     */
    private int[] savedState = new int[6];
    /**
     * Zero is free rolling; updateState handles 1 (wait for respawn), 2 (stunned), 3 (crashed), 4
     * (rising), 5 (sinking) and 6 (finished).
     */
    public int state;
    /**
     * Time at which state 1 may respawn; compared with time in updateState.
     */
    public int respawnAt;
    public int sinkStart;
    public int crashStart;
    public int stunStart;
    public int riseStart;
    public boolean enabled;
    public boolean grounded;
    public boolean collisionsEnabled;
    public Trap checkpoint;
    public int radius;
    /**
     * Latest time passed to tick or integrate; the state timers (stunStart, crashStart and the
     * rest) are compared against it.
     */
    public int time;
    public boolean frozen;
    /**
     * Steering input; fill reads x and y, and integrate zeroes them once steerTimer has gone
     * negative.
     */
    public int[] steer;
    public int steerTimer;
    /**
     * Extra acceleration added by fill in both air and ground mode until pushTimer drops below
     * zero.
     */
    public int[] push;
    public int pushTimer;
    public boolean selected;
    public boolean gameOver;
    public boolean falling;
    public boolean alternate;
    public boolean airborne;
    /**
     * Set by resolveGround on touchdown and cleared by tick after it has compared the fall height.
     */
    public boolean justLanded;
    /**
     * Height at which the current airborne phase began; tick and integrate measure falls from it.
     */
    public int airStartZ;
    public int grip;
    public int friction;
    /**
     * Ground normal in fixed point with length 1024; it starts straight up, and some steps divide
     * by its z component.
     */
    public int[] groundNormal;
    /**
     * Integrates all six components of motion, using this object's fill as the derivative.
     */
    public Integrator integrator = new SimpleIntegrator(6);
    /**
     * Allocated only in spawn, so spawn must run before tick, fill or any hit method.
     */
    public int[] motion;
    /**
     * Cleared by integrate once an airborne fall exceeds 7168 units below airStartZ, and reset by
     * spawn.
     */
    public boolean noBigFall;
    public int score;
    public int timeLeft;
    public int finishTime;
    public boolean finished;
    public boolean settled;
    public int counter;
    public int speed;
    public int cellX;
    public int cellY;
    /**
     * Set on the other body by collideWith and cleared at the end of every tick; while set,
     * resolveGround rejects an upward floor snap of more than 500.
     */
    public boolean displaced;
    /**
     * Accumulated |vx|+|vy| times dt for the rolling animation; a frame advances for each 1024000
     * gathered.
     */
    private int animDistance;
    private int animDirection;
    // Frame sequences per animation set; rows 3 to 10 are the eight movement directions.
    public static final int[][] ANIMATIONS = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {10, 11, 12, 13}, {14, 15, 16, 17, 18, 19},
            {5, 3, 4}, {3, 5, 4}, {1, 7, 4}, {7, 1, 4}, {8, 0, 4}, {0, 8, 4}, {2, 6, 4}, {6, 2, 4}};
    /**
     * Grows by dt each tick; the hit methods set it to 10000 so that the first updateAnimation
     * call advances the frame at once.
     */
    public int animTimer;
    public int animSet;
    public int frame;
    /**
     * Pixel data per sprite frame, indexed by currentFrame; pixelBuffer must be at least as large
     * as the biggest frame, because render copies into it.
     */
    public int[][] frames;
    public int[] pixelBuffer;
    public int currentFrame;
    public short[] frameWidths;
    public short[] frameHeights;
    /**
     * Per-pixel depth bytes at half the screen resolution; zero means nothing covers that spot.
     */
    public LevelGraphics depthMap;
    public byte[] depthData;

    /**
     * Allocates the vectors but not motion. Collision checks stay off until collisionsEnabled is
     * set.
     */
    public Marble(GameState gameState) {
        super(gameState);
        groundNormal = new int[]{0, 0, 1024};
        steer = new int[3];
        push = new int[3];
        scratch = new int[3];
        enabled = true;
        collisionsEnabled = false;
    }

    /**
     * Resets flags and timers and places the body at the centre of the given cell with zero
     * velocity and z of 0. For example, cell (3, 5) gives x = 3*1024+512 = 3584 and y = 5632.
     */
    public void spawn(int[] cell) {
        state = 0;
        kind = 3;
        alternate = true;
        frozen = false;
        airborne = false;
        justLanded = false;
        motion = new int[6];
        currentFrame = 4;
        noBigFall = true;
        pushTimer = 0;
        speed = 0;
        settled = false;
        animDistance = 0;
        animDirection = 3;
        motion[3] = 0;
        motion[4] = 0;
        motion[5] = 0;
        cellX = cell[0];
        cellY = cell[1];
        motion[0] = (cellX << 10) + 512;
        motion[1] = (cellY << 10) + 512;
        // When the cell is empty, groundNormal, grip and friction keep their previous values.
        Cell tile = this.world.map.cells[cellX][cellY];
        int quadrant = Cell.quadrantOf(512, 512);
        if (tile != null) {
            tile.getTriangle(quadrant, groundNormal);
            grip = tile.grip;
            friction = tile.friction;
        }
    }

    public abstract void loseLife(int cause);

    /**
     * Replaces any previous push instead of adding to it; integrate clears it once pushTimer drops
     * below zero.
     */
    public void setForce(int[] force, int duration) {
        push[0] = force[0];
        push[1] = force[1];
        push[2] = force[2];
        pushTimer = duration;
    }

    public void setForce(int forceX, int forceY, int forceZ, int duration) {
        push[0] = forceX;
        push[1] = forceY;
        push[2] = forceZ;
        pushTimer = duration;
    }

    /**
     * Derivative for the integrator: out[0..2] gets the velocity and out[3..5] the acceleration.
     * In the air only airGravity acts; on the ground it combines gravity, the normal reaction,
     * steering, friction and push.
     */
    public void fill(int[] current, int dt, int[] out) {
        int velocity = 0;
        try {
            // If FixedMath.sqrt throws, velocity stays 0, which takes the branches with no motion
            // and no friction.
            velocity = FixedMath.sqrt(current[3] * current[3] + current[4] * current[4] + current[5] * current[5] >> 10);
        } catch (RuntimeException ex) {}
        if (airborne) {
            out[0] = current[3];
            out[1] = current[4];
            out[2] = current[5];
            out[3] = 0;
            out[4] = 0;
            out[5] = -world.airGravity;
        } else {
            // A grounded body whose speed rounds to 0 gets no position change from this
            // derivative.
            if (velocity > 0) {
                out[0] = current[3];
                out[1] = current[4];
                out[2] = current[5];
            } else {
                out[0] = 0;
                out[1] = 0;
                out[2] = 0;
            }
            out[3] = 0;
            out[4] = 0;
            out[5] = 0;
            // Reaction force is gravity projected onto the normal. On flat ground, with n = (0, 0,
            // 1024), pressure equals gravity, normalForce z equals gravity, and out[5] = -gravity
            // + gravity = 0.
            int pressure = world.gravity * groundNormal[2] >> 10;
            normalForce[0] = pressure * groundNormal[0] >> 10;
            normalForce[1] = pressure * groundNormal[1] >> 10;
            normalForce[2] = pressure * groundNormal[2] >> 10;
            // Steering is weakened by the tilt on each axis: |nx| = 512 gives slopeX = 512, which
            // halves steer[0].
            int slopeX = 1024 - (groundNormal[0] > 0 ? groundNormal[0] : -groundNormal[0]);
            int slopeY = 1024 - (groundNormal[1] > 0 ? groundNormal[1] : -groundNormal[1]);
            out[3] += (slopeX * steer[0] >> 10) * grip >> 10;
            out[4] += (slopeY * steer[1] >> 10) * grip >> 10;
            out[3] += normalForce[0];
            out[4] += normalForce[1];
            out[5] += -world.gravity + normalForce[2];
            if (velocity > 0) {
                // stopping is the deceleration that would cancel the current velocity over dt;
                // rolling has about friction's size and points along the velocity.
                int[] stopping = new int[3];
                stopping[0] = (current[3] << 10) / dt;
                stopping[1] = (current[4] << 10) / dt;
                stopping[2] = (current[5] << 10) / dt;
                int[] rolling = new int[3];
                rolling[0] = current[3] * friction / velocity;
                rolling[1] = current[4] * friction / velocity;
                rolling[2] = current[5] * friction / velocity;
                // Friction never exceeds what would stop the body within one step.
                if (Math.abs(rolling[0]) <= Math.abs(stopping[0]) && Math.abs(rolling[1]) <= Math.abs(stopping[1])
                        && Math.abs(rolling[2]) <= Math.abs(stopping[2])) {
                    out[3] -= rolling[0];
                    out[4] -= rolling[1];
                    out[5] -= rolling[2];
                } else {
                    out[3] -= stopping[0];
                    out[4] -= stopping[1];
                    out[5] -= stopping[2];
                }
            }
        }
        // Push is added after friction and is never limited by it.
        out[3] += push[0];
        out[4] += push[1];
        out[5] += push[2];
    }

    public void getPosition(int[] out) {
        out[0] = motion[0];
        out[1] = motion[1];
        out[2] = motion[2];
    }

    /**
     * Sets z so the body rests on the triangle under the local offset (0 to 1023 on each axis) and
     * takes the tile's grip and friction. The lift is radius*1024/nz: radius 100 gives 100 on flat
     * ground and 200 where nz is 512.
     */
    public void snapToTile(int localX, int localY) {
        Cell tile = world.map.cells[cellX][cellY];
        if (tile != null) {
            tile.getTriangle(Cell.quadrantOf(localX, localY), groundNormal);
        }
        int lift = (radius << 10) / groundNormal[2];
        if (tile != null) {
            motion[2] = lift + tile.interpolate(localX, localY);
            grip = tile.grip;
            friction = tile.friction;
        }
    }

    // Returns 1 when airborne, 2 on the ground, 1024 to reject the move, otherwise a wall or edge code.
    public final int resolveGround(int dt, int[] next, int[] normalOut, boolean forceLand) {
        normalOut[0] = 0;
        normalOut[1] = 0;
        normalOut[2] = 1024;
        int tileX = next[0] >> 10;
        int tileY = next[1] >> 10;
        // Tiles on the outer ring of the 256-by-256 grid, and any beyond it, count as open air.
        if (tileX >= 1 && tileX <= 254 && tileY >= 1 && tileY <= 254) {
            int localX = next[0] - (tileX << 10);
            int localY = next[1] - (tileY << 10);
            int quadrant;
            // Quadrant 0 is x<512, y<512; 1 is x>=512, y<512; 2 is both >=512; 3 is x<512, y>=512.
            // For example, local (700, 100) is quadrant 1.
            if (localX < 512) {
                if (localY < 512) {
                    quadrant = 0;
                } else {
                    quadrant = 3;
                }
            } else if (localY < 512) {
                quadrant = 1;
            } else {
                quadrant = 2;
            }
            switch (quadrant) {
                case 0:
                    cornerId_[0] = 4;
                    cornerId_[1] = 7;
                    cornerZ_[0] = this.map.compareCells(tileX, tileY, 4);
                    cornerZ_[1] = this.map.compareCells(tileX, tileY, 7);
                    break;
                case 1:
                    cornerId_[0] = 4;
                    cornerId_[1] = 5;
                    cornerZ_[0] = this.map.compareCells(tileX, tileY, 4);
                    cornerZ_[1] = this.map.compareCells(tileX, tileY, 5);
                    break;
                case 2:
                    cornerId_[0] = 5;
                    cornerId_[1] = 6;
                    cornerZ_[0] = this.map.compareCells(tileX, tileY, 5);
                    cornerZ_[1] = this.map.compareCells(tileX, tileY, 6);
                    break;
                case 3:
                    cornerId_[0] = 6;
                    cornerId_[1] = 7;
                    cornerZ_[0] = this.map.compareCells(tileX, tileY, 6);
                    cornerZ_[1] = this.map.compareCells(tileX, tileY, 7);
                    break;
                default:
                    break;
            }
            Cell tile = this.map.cells[tileX][tileY];
            int spareX = 0;
            int spareY = 0;
            int floorZ;
            if (tile != null) {
                short tileHeight = tile.interpolate(localX, localY);
                tile.getTriangle(Cell.quadrantOf(localX, localY), normalOut);
                // The floor for the centre is the surface height plus the radius lift, the same
                // rule snapToTile uses. An empty tile gives -31744 as a floor far below.
                floorZ = (radius << 10) / normalOut[2] + tileHeight;
            } else {
                floorZ = -31744;
            }
            // chooseBest may replace normalOut and writes the ground height and hit code into
            // groundHit.
            this.map.chooseBest(radius, floorZ, tileX, tileY, localX, localY, cornerId_, cornerZ_, quadrant, normalOut, groundHit);
            int oldZ = next[2];
            // Used on the last retry from integrate: the body is put straight onto the ground with
            // vertical velocity removed.
            if (forceLand) {
                next[5] = 0;
                airborne = false;
                justLanded = true;
                next[2] = groundHit[0];
                airStartZ = next[2];
            }
            // Keeps x+y between minDiagonal and maxDiagonal by moving y. For example, minDiagonal
            // 3000 with x=1000 and y=1500 sets y=2000. Below speed 600 the clamp alone is reported
            // as a normal move; otherwise a wall code makes applyMove bounce.
            if (next[1] < this.map.minDiagonal - next[0]) {
                next[1] = this.map.minDiagonal - next[0];
                if (speed < 600) {
                    if (airborne) {
                        return 1;
                    }
                    return 2;
                }
                return 64;
            }
            if (next[1] > this.map.maxDiagonal - next[0]) {
                next[1] = this.map.maxDiagonal - next[0];
                if (speed < 600) {
                    if (airborne) {
                        return 1;
                    }
                    return 2;
                }
                return 256;
            }
            // Ground farther below than 7000*dt>>10 starts a fall, for example more than 273 below
            // when dt is 40, and airStartZ keeps the height at which it began.
            if (groundHit[0] + (7000 * dt >> 10) < oldZ) {
                if (!airborne) {
                    airborne = true;
                    airStartZ = oldZ;
                }
                return 1;
            }
            // Any airborne body that reaches this point is treated as landing; tick later checks
            // how far it fell.
            if (airborne) {
                next[5] = 0;
                airborne = false;
                justLanded = true;
                if (this == world.playerSprite && Main.recordManager.vibrateIndex == 1) {
                    Main.display.vibrate(120);
                }
            }
            // A centre below the floor is lifted onto it, unless the body was just displaced by a
            // collision and the lift exceeds 500. In that case 1024 tells applyMove to reject the
            // move without bouncing.
            if (oldZ < floorZ) {
                if (displaced && floorZ - oldZ > 500) {
                    return 1024;
                }
                next[2] = floorZ;
            }
            // Ground less than radius/5 above the centre counts as contact.
            if (groundHit[0] - oldZ < radius / 5) {
                next[2] = groundHit[0];
                grounded = true;
                return 2;
            }
            grounded = false;
            if (!airborne) {
                next[2] = groundHit[0];
            }
            // Hit code 2 means the quadrant's own wall, and each quadrant has its own code.
            if (groundHit[1] == 2) {
                switch (quadrant) {
                    case 0:
                        return 64;
                    case 1:
                        return 128;
                    case 2:
                        return 256;
                    case 3:
                        return 512;
                    default:
                        return 64;
                }
            }
            // Otherwise a corner blocks only when its compareCells result was 2; the corner id
            // chooses the code.
            if (groundHit[1] != 3 && cornerZ_[groundHit[1]] == 2) {
                switch (cornerId_[groundHit[1]]) {
                    case 4:
                        return 4;
                    case 5:
                        return 8;
                    case 6:
                        return 16;
                    case 7:
                        return 32;
                    default:
                        return 4;
                }
            }
            return 2;
        }
        // Positions outside the playable tile range make the body airborne from its current
        // height.
        if (!airborne) {
            airborne = true;
            airStartZ = motion[2];
        }
        return 1;
    }

    /**
     * With a second marble present, the other marble's collide receives this one. After that,
     * every non-null entry up to spriteCount gets its collide called with this.
     */
    public void checkCollisions() {
        if (world.secondSprite != null) {
            if (this == world.playerSprite) {
                world.secondSprite.collide(this);
            } else {
                world.playerSprite.collide(this);
            }
        }
        for (int index = 0; index < world.spriteCount; index++) {
            if (world.sprites[index] != null) {
                world.sprites[index].collide(this);
            }
        }
    }

    // Returns true while the physics step should be skipped.
    public boolean updateState() {
        // States 3, 4 and 5 freeze physics until their timer runs out, while states 2 and 6 keep
        // simulating.
        switch (state) {
            case 1:
                {
                    // Waits until time reaches respawnAt before it places the body.
                    if (respawnAt > time) {
                        return true;
                    }
                    int startVelocityX;
                    int startVelocityY;
                    // For trapType 3 the first spawn point is used in mode 1, or with one marble
                    // when steer x is 0 or less; otherwise the second is used.
                    if (checkpoint.trapType == 3) {
                        if (world.secondSprite == null && steer[0] <= 0 || world.mode == 1) {
                            cellX = checkpoint.spawn[0];
                            cellY = checkpoint.spawn[1];
                            startVelocityX = checkpoint.spawn[2];
                            startVelocityY = checkpoint.spawn[3];
                        } else {
                            cellX = checkpoint.altSpawn[0];
                            cellY = checkpoint.altSpawn[1];
                            startVelocityX = checkpoint.altSpawn[2];
                            startVelocityY = checkpoint.altSpawn[3];
                        }
                    } else {
                        cellX = checkpoint.spawn[0];
                        cellY = checkpoint.spawn[1];
                        startVelocityX = checkpoint.spawn[2];
                        startVelocityY = checkpoint.spawn[3];
                    }
                    // The respawn sits at the cell centre with z taken from the tile surface
                    // there, and it keeps the checkpoint's stored start velocity.
                    motion[0] = (cellX << 10) + 512;
                    motion[1] = (cellY << 10) + 512;
                    Cell tile = map.cells[cellX][cellY];
                    motion[2] = tile.interpolate(512, 512);
                    motion[3] = startVelocityX;
                    motion[4] = startVelocityY;
                    motion[5] = 0;
                    steer[0] = 0;
                    steer[1] = 0;
                    state = 0;
                    kind = 3;
                    checkpoint = null;
                    return false;
                }
            case 2:
                // A stun ends 4000 after stunStart; physics runs during the stun.
                if (time > stunStart + 4000) {
                    state = 0;
                }
                return false;
            case 3:
                // A crash holds still for 1400 and then starts sinking with kind 4.
                if (time > crashStart + 1400) {
                    state = 5;
                    sinkStart = time;
                    kind = 4;
                }
                return true;
            case 4:
                if (time > riseStart + 1650) {
                    state = 0;
                    frame = 0;
                    return false;
                }
                return true;
            case 5:
                // After 2000 of sinking, loseLife runs, and it plays sound 11 for the player
                // marble. This branch returns true whether or not the game is over.
                if (time > sinkStart + 2000) {
                    loseLife(1);
                    if (gameOver) {
                        return true;
                    }
                    falling = false;
                    if (this == world.playerSprite) {
                        if (alternate) {
                            Main.playSound(11);
                            alternate = false;
                        } else {
                            Main.playSound(11);
                            alternate = true;
                        }
                    }
                }
                return true;
            // Finished bodies lose all steering and push. settled becomes true once the signed sum
            // of the three velocity components is within 350 of zero, or when the body is in the
            // air.
            case 6:
                steer[0] = 0;
                steer[1] = 0;
                steer[2] = 0;
                steerTimer = 0;
                push[0] = 0;
                push[1] = 0;
                push[2] = 0;
                pushTimer = 0;
                if (Math.abs(motion[3] + motion[4] + motion[5]) < 350 || airborne) {
                    settled = true;
                }
                return false;
            default:
                return false;
        }
    }

    public void collide(Marble other) {}

    public void hit(Bomb bomb) {}

    public void reachGoal(int points) {}

    public void hit(Trap trap) {}

    public void hit(AreaTrigger trigger) {}

    /**
     * Does nothing while GameState.enabled is false. Kind 0 crashes the body and kind 2 grants 3 s
     * and 3000 points before skill scaling; other kinds have no effect.
     */
    public void hit(WalkingUnit worker, int kind) {
        if (!GameState.enabled) {
            return;
        }
        if (kind == 0) {
            state = 3;
            crashStart = time;
            frame = 0;
            animTimer = 10000;
            animSet = 1;
            if (this == world.playerSprite && !Main.isSoundPlaying(14)) {
                Main.playSound(14);
            }
        } else if (kind == 2) {
            addTime(3, false);
            addScore(3000);
            if (this == world.playerSprite && !Main.isSoundPlaying(23)) {
                Main.playSound(23);
            }
        }
    }

    public void hit(BirdOfPrey hazard) {
        if (!GameState.enabled) {
            return;
        }
        state = 3;
        crashStart = time;
        frame = 0;
        animTimer = 10000;
        animSet = 1;
        if (this == world.playerSprite && !Main.isSoundPlaying(12)) {
            Main.playSound(12);
        }
    }

    /**
     * Kind 0 crashes the body only once the blob's frameIndex is 5 or more. Kind 1 stuns it unless
     * the blob is in state 6. Kind 2 is the same bonus as a walking unit gives. Kind 3 stuns the
     * body and reverses and halves its horizontal speed, for example vx 800 becomes -400, but it
     * cannot stun again within 1000 of an earlier stun.
     */
    public void hit(Wanderer blob, int kind) {
        if (!GameState.enabled) {
            return;
        }
        if (kind == 0) {
            if (blob.frameIndex < 5) {
                return;
            }
            state = 3;
            crashStart = time;
            frame = 0;
            animTimer = 10000;
            animSet = 1;
            if (this == world.playerSprite && !Main.isSoundPlaying(19)) {
                Main.playSound(19);
            }
        } else if (kind == 1 && blob.state != 6) {
            state = 2;
            stunStart = time;
            frame = 0;
            animTimer = 10000;
            animSet = 2;
            if (this == world.playerSprite && !Main.isSoundPlaying(8)) {
                Main.playSound(8);
            }
        } else if (kind == 2) {
            addTime(3, false);
            addScore(3000);
            if (this == world.playerSprite && !Main.isSoundPlaying(23)) {
                Main.playSound(23);
            }
        } else if (kind == 3 && (state != 2 || time - stunStart > 1000)) {
            state = 2;
            stunStart = time;
            frame = 0;
            animTimer = 10000;
            animSet = 2;
            motion[3] = -motion[3] / 2;
            motion[4] = -motion[4] / 2;
            if (this == world.playerSprite && !Main.isSoundPlaying(8)) {
                Main.playSound(8);
            }
        }
    }

    /**
     * Swaps the two velocities, which is an exchange between equal masses, and then separates the
     * bodies.
     */
    public void collideWith(Marble other, int distance) {
        // Bodies in kind 4 and crashed bodies are not collided.
        if (kind != 4 && other.kind != 4 && state != 3 && other.state != 3) {
            int velocityX = motion[3];
            int velocityY = motion[4];
            int velocityZ = motion[5];
            motion[3] = other.motion[3];
            motion[4] = other.motion[4];
            motion[5] = other.motion[5];
            other.motion[3] = velocityX;
            other.motion[4] = velocityY;
            other.motion[5] = velocityZ;
            // Moves the other body to exactly 1024 units away along the line between the centres.
            // A gap of (512, 0, 0) with distance 512 puts it 1024 further along x.
            if (distance > 100) {
                int deltaX = other.motion[0] - motion[0];
                int deltaY = other.motion[1] - motion[1];
                int deltaZ = other.motion[2] - motion[2];
                other.motion[0] = motion[0] + (deltaX << 10) / distance;
                other.motion[1] = motion[1] + (deltaY << 10) / distance;
                other.motion[2] = motion[2] + (deltaZ << 10) / distance;
                other.displaced = true;
            } else if (world.secondSprite == null) {
                other.motion[0] = motion[0];
                other.motion[1] = motion[1];
                other.motion[2] = motion[2] - 1024 - 1;
                other.displaced = true;
            } else {
                state = 3;
                crashStart = time;
                frame = 0;
                animTimer = 10000;
                animSet = 1;
            }
            if (!Main.isSoundPlaying(13)) {
                Main.playSound(13);
            }
            return;
        }
    }

    /**
     * Lifts the body 1024 above the launcher and offsets it 1024 on x and y, then zeroes its
     * velocity and marks it airborne from that height. With steerTimer negative, integrate clears
     * steering on every step until steerTimer is set again, and the launcher impulse pushes for
     * 2000.
     */
    public void hit(Launcher launcher) {
        motion[0] = launcher.position[0] + 1024;
        motion[1] = launcher.position[1] + 1024;
        motion[2] = launcher.position[2] + 1024;
        motion[3] = 0;
        motion[4] = 0;
        motion[5] = 0;
        airborne = true;
        airStartZ = motion[2];
        steerTimer = -23;
        setForce(launcher.impulse, 2000);
        if (this == world.playerSprite && !Main.isSoundPlaying(18)) {
            Main.playSound(18);
        }
    }

    /**
     * Sides 0 and 1 put the body just outside the barrier's low or high y edge, and sides 2 and 3
     * put it on the x edges. Each side then adds a short push away from the barrier.
     */
    public void hit(Wave barrier, int side) {
        switch (side) {
            case 0:
                motion[1] = barrier.position[1] - radius;
                setForce(5000, -10000, 0, 100);
                break;
            case 1:
                motion[1] = barrier.position[1] + barrier.bounds[3] + radius;
                setForce(5000, 10000, 0, 100);
                break;
            case 2:
                motion[0] = barrier.position[0] + barrier.bounds[2];
                setForce(10000, 5000, 0, 100);
                break;
            case 3:
                motion[0] = barrier.position[0];
                setForce(-10000, 0, 0, 100);
                break;
            default:
                break;
        }
    }

    public void hit(Hammer bumper) {
        if (!GameState.enabled) {
            return;
        }
        setForce(bumper.force, 100);
        if (this == world.playerSprite && !Main.isSoundPlaying(21)) {
            Main.playSound(21);
        }
    }

    /**
     * The height is raised before airStartZ is recorded, so the fall height is measured from the
     * lifted point.
     */
    public void hit(SpikeTrap spring) {
        airborne = true;
        motion[2] += 1024;
        airStartZ = motion[2];
        setForce(spring.force, 500);
        if (this == world.playerSprite && !Main.isSoundPlaying(10)) {
            Main.playSound(10);
        }
    }

    public void hit(Hoover conveyor) {
        if (!GameState.enabled) {
            return;
        }
        setForce(conveyor.force, 100);
        if (this == world.playerSprite && !Main.isSoundPlaying(20)) {
            Main.playSound(20);
        }
    }

    /**
     * Pushes along x and re-seats the body on its current tile. The mask keeps the offset inside
     * the tile (0 to 1023).
     */
    public void hit(MovingPlatform booster) {
        setForce(5000, 0, 0, 100);
        snapToTile(motion[0] & 0x3ff, motion[1] & 0x3ff);
    }

    /**
     * Runs only once: later calls return while state is 6. The finish time is recorded here.
     */
    public void finish() {
        if (state == 6) {
            return;
        }
        state = 6;
        kind = 4;
        finished = true;
        finishTime = time;
        if (this == world.playerSprite && !Main.isSoundPlaying(3)) {
            Main.playSound(3);
        }
    }

    /**
     * Ignored once time has run out. Skill 0 halves the points and skill 2 doubles them, so 3000
     * becomes 1500 or 6000. The score never goes below zero, and the player sees the scaled
     * amount.
     */
    public void addScore(int points) {
        if (timeLeft <= 0) {
            return;
        }
        if (Main.recordManager.skillLevel == 0) {
            points >>= 1;
        } else if (Main.recordManager.skillLevel == 2) {
            points <<= 1;
        }
        score += points;
        if (score < 0) {
            score = 0;
        }
        if (points != 0 && this == world.playerSprite) {
            world.host.showMessage(new StringBuffer().append("").append(points).toString());
        }
    }

    /**
     * Adds whole seconds in thousandths, so 3 adds 3000 to timeLeft. The message appears only when
     * show is true and this is the player marble.
     */
    public void addTime(int seconds, boolean show) {
        timeLeft += seconds * 1000;
        if (show && this == world.playerSprite) {
            world.host.showMessage(new StringBuffer().append("+").append(seconds).append(" s").toString());
        }
    }

    /**
     * Chooses currentFrame from the state or from the direction of motion.
     */
    public void updateAnimation(int dt, int[][] frameTable) {
        switch (state) {
            case 2:
                // The stun set loops, advancing every 200.
                if (animTimer > 200) {
                    animTimer = 0;
                    if (++frame >= ANIMATIONS[animSet].length) {
                        frame = 0;
                    }
                }
                currentFrame = ANIMATIONS[animSet][frame];
                break;
            case 3:
                // The crash set plays once and then holds its last frame.
                if (animTimer > 350) {
                    animTimer = 0;
                    if (++frame >= ANIMATIONS[animSet].length) {
                        frame--;
                    }
                }
                currentFrame = ANIMATIONS[animSet][frame];
                break;
            case 4:
                // The rise advances every 150, with frame capped below frameHeights[0].
                if (animTimer > 150) {
                    animTimer = 0;
                    if (++frame >= frameHeights[0]) {
                        frame--;
                    }
                }
                currentFrame = ANIMATIONS[animSet][frame];
                break;
            default:
                {
                    int direction;
                    // Rows 3 to 10 of ANIMATIONS are picked from the signs of vx and vy. When both
                    // are 0 the method returns and keeps the last frame.
                    if (Math.abs(motion[3]) > 0 && Math.abs(motion[4]) <= 0) {
                        if (motion[3] > 0) {
                            direction = 3;
                        } else {
                            direction = 4;
                        }
                    } else if (Math.abs(motion[4]) > 0 && Math.abs(motion[3]) <= 0) {
                        if (motion[4] > 0) {
                            direction = 5;
                        } else {
                            direction = 6;
                        }
                    } else {
                        if (Math.abs(motion[3]) <= 0 || Math.abs(motion[4]) <= 0) {
                            return;
                        }
                        if (motion[3] > 0) {
                            if (motion[4] > 0) {
                                direction = 9;
                            } else {
                                direction = 7;
                            }
                        } else if (motion[4] > 0) {
                            direction = 8;
                        } else {
                            direction = 10;
                        }
                    }
                    // A change of direction restarts the cycle. Otherwise each 1024000 of
                    // accumulated |vx|+|vy|*dt advances one frame, so a sum of 2048 at dt 50 adds
                    // 102400 per tick and takes ten ticks per frame, and the frame wraps over
                    // three.
                    if (animDirection != direction) {
                        frame = 0;
                        animDistance = 0;
                    } else {
                        animDistance += (Math.abs(motion[3]) + Math.abs(motion[4])) * dt;
                        int steps = animDistance / 1024000;
                        frame += steps;
                        animDistance -= steps * 1024000;
                        while (frame >= 3) {
                            frame -= 3;
                        }
                    }
                    currentFrame = ANIMATIONS[direction][frame];
                    animDirection = direction;
                    break;
                }
        }
    }

    /**
     * Always returns true. A step that fails even at the smallest subdivision costs a life.
     */
    public boolean tick(int dt, int now) {
        time = now;
        animTimer += dt;
        if (!updateState()) {
            if (!stepSubdivided(dt, now)) {
                loseLife(1);
                return true;
            }
            // Resets time because the subdivided steps set it to earlier moments.
            time = now;
            if (collisionsEnabled) {
                checkCollisions();
            }
        }
        displaced = false;
        // Landing on a tile with orientation bit 8 cannot crash. A fall there larger than
        // fatalFall is checked only against stunFall.
        if (justLanded) {
            Cell tile = world.map.cells[cellX][cellY];
            int canCrash = 1;
            if (tile != null && (tile.orientation & 8) != 0) {
                canCrash = 0;
            }
            if (airStartZ - motion[2] > world.fatalFall && canCrash != 0) {
                state = 3;
                crashStart = time;
                frame = 0;
                animTimer = 10000;
                animSet = 1;
            } else if (airStartZ - motion[2] > world.stunFall) {
                state = 2;
                stunStart = time;
                frame = 0;
                animTimer = 10000;
                animSet = 2;
            }
            justLanded = false;
        }
        return true;
    }

    // Retries a failed step as two half steps, recursively.
    public boolean stepSubdivided(int dt, int now) {
        if (dt <= 0) {
            return true;
        }
        if (integrate(dt, now)) {
            return true;
        }
        if (dt <= 1) {
            return false;
        }
        if (stepSubdivided(dt >> 1, now - (dt >> 1))) {
            stepSubdivided(dt >> 1, now);
            return true;
        }
        return false;
    }

    /**
     * Runs one step and returns false if the whole step must be retried with a smaller dt. motion
     * is restored from savedState only on the two height checks below; the timers and bounces
     * applied during the attempts stay in effect.
     */
    public boolean integrate(int dt, int now) {
        savedState[0] = motion[0];
        savedState[1] = motion[1];
        savedState[2] = motion[2];
        savedState[3] = motion[3];
        savedState[4] = motion[4];
        savedState[5] = motion[5];
        time = now;
        nextState[0] = 0;
        nextState[1] = 0;
        nextState[2] = 0;
        nextState[3] = 0;
        nextState[4] = 0;
        nextState[5] = 0;
        // A timer that has gone negative clears its input at the start of the next step; until
        // then it counts down by dt.
        if (steerTimer >= 0) {
            steerTimer -= dt;
        } else {
            steer[0] = 0;
            steer[1] = 0;
        }
        if (pushTimer >= 0) {
            pushTimer -= dt;
        } else {
            push[0] = 0;
            push[1] = 0;
            push[2] = 0;
        }
        previousNormal[0] = groundNormal[0];
        previousNormal[1] = groundNormal[1];
        previousNormal[2] = groundNormal[2];
        int startZ = motion[2];
        int startVelocityX = motion[3];
        int startVelocityY = motion[4];
        int startVelocityZ = motion[5];
        int spare = 0;
        int attempts = 0;
        boolean moved;
        // Up to three attempts. Each failed applyMove may already have bounced motion's velocity,
        // so the next integration follows a new path.
        do {
            integrator.step(motion, nextState, 0, dt, this);
            moved = applyMove(nextState, dt, now, false);
            attempts++;
            // On the third failure the starting velocity is cut to 768/1024. It keeps its
            // direction if the last candidate rose less than 512, and is reversed if it rose more.
            // The body is then forced onto the ground, and failure here makes the step fail.
            if (!moved && attempts == 3) {
                if (nextState[2] - startZ < 512) {
                    motion[3] = 768 * startVelocityX >> 10;
                    motion[4] = 768 * startVelocityY >> 10;
                    motion[5] = 768 * startVelocityZ >> 10;
                } else {
                    motion[3] = -(768 * startVelocityX) >> 10;
                    motion[4] = -(768 * startVelocityY) >> 10;
                    motion[5] = -(768 * startVelocityZ) >> 10;
                }
                integrator.step(motion, nextState, 0, dt, this);
                if (!applyMove(nextState, dt, now, true)) {
                    return false;
                }
                break;
            }
        } while (!moved && attempts < 3);
        // A move that needed a retry loses speed: 650/1024 keeps about 63 percent of each
        // component.
        if (moved && attempts > 1) {
            motion[3] = 650 * motion[3] >> 10;
            motion[4] = 650 * motion[4] >> 10;
            motion[5] = 650 * motion[5] >> 10;
        }
        speed = FixedMath.sqrt(motion[3] * motion[3] + motion[4] * motion[4] + motion[5] * motion[5] >> 10);
        // When the ground normal changed during an unsupported ground move, vz is chosen so that
        // the velocity is perpendicular to the normal. The velocity is then rescaled to the speed
        // it had before.
        if (!grounded && !airborne && speed > 0 && groundNormal[2] != 0 && (previousNormal[0] != groundNormal[0]
                || previousNormal[1] != groundNormal[1] || previousNormal[2] != groundNormal[2])) {
            // Keep the velocity along the new surface and restore its magnitude.
            motion[5] = -(motion[3] * groundNormal[0] + motion[4] * groundNormal[1]) / groundNormal[2];
            int lengthSquared = motion[3] * motion[3] + motion[4] * motion[4] + motion[5] * motion[5] >> 10;
            if (lengthSquared != 0) {
                int ratio = speed * speed / lengthSquared;
                int scale = 0;
                if (ratio < 2796160) {
                    scale = FixedMath.sqrt(speed * speed / lengthSquared);
                }
                if (scale != 0) {
                    motion[3] = motion[3] * scale >> 10;
                    motion[4] = motion[4] * scale >> 10;
                    motion[5] = motion[5] * scale >> 10;
                }
            }
        }
        // Nearly flat ground (nz of 1022 or more) removes vertical velocity.
        if (!airborne && groundNormal[2] >= 1022) {
            motion[5] = 0;
        }
        // Speed is capped at 15000 in the air and 8000 on the ground, keeping direction. For
        // example, ground speed 10000 with vx 6000 becomes vx 4800.
        if (airborne) {
            if (speed > 15000) {
                motion[3] = 15000 * motion[3] / speed;
                motion[4] = 15000 * motion[4] / speed;
                motion[5] = 15000 * motion[5] / speed;
                speed = 15000;
            }
        } else if (speed > 8000) {
            motion[3] = 8000 * motion[3] / speed;
            motion[4] = 8000 * motion[4] / speed;
            motion[5] = 8000 * motion[5] / speed;
            speed = 8000;
        }
        // A slow body on flat ground with no steering is stopped completely.
        if (groundNormal[2] >= 1022 && steer[0] == 0 && steer[1] == 0 && speed < 100) {
            motion[3] = 0;
            motion[4] = 0;
            motion[5] = 0;
        }
        if (motion[0] < 0) {
            motion[0] = 0;
        } else if (motion[0] > 261120) {
            motion[0] = 262144;
        }
        if (motion[1] < 0) {
            motion[1] = 0;
        } else if (motion[1] > 261120) {
            motion[1] = 262144;
        }
        // A step longer than 10 that climbs more than 750 is undone, so stepSubdivided retries it
        // in halves.
        if (dt > 10 && motion[2] - startZ > 750) {
            motion[0] = savedState[0];
            motion[1] = savedState[1];
            motion[2] = savedState[2];
            motion[3] = savedState[3];
            motion[4] = savedState[4];
            motion[5] = savedState[5];
            return false;
        }
        // Falling below -30000 undoes the step and costs a life, but counts as handled.
        if (motion[2] < -30000) {
            motion[0] = savedState[0];
            motion[1] = savedState[1];
            motion[2] = savedState[2];
            motion[3] = savedState[3];
            motion[4] = savedState[4];
            motion[5] = savedState[5];
            loseLife(1);
            return true;
        }
        // Copies the accepted position to the actor and updates the current cell, which tick uses
        // for the landing tile.
        position[0] = motion[0];
        position[1] = motion[1];
        position[2] = motion[2];
        cellX = position[0] >> 10;
        cellY = position[1] >> 10;
        if (!(this instanceof PatrolEnemy)) {
            // A fall of 30720 or more sends an ordinary marble into sinking. sinkStart is
            // backdated by 2000, so the next updateState that sees a later time calls loseLife at
            // once.
            if (airborne && position[2] < airStartZ - 30720) {
                state = 5;
                sinkStart = time - 2000;
                kind = 4;
            } else if (airborne && position[2] < airStartZ - 7168) {
                noBigFall = false;
            }
        } else if (airborne && position[2] < airStartZ - 7168) {
            loseLife(1);
        }
        return true;
    }

    /**
     * Returns true when next has been accepted into motion. On false, velocity may have been
     * bounced while position stays the same.
     */
    public boolean applyMove(int[] next, int dt, int now, boolean forceLand) {
        // resolveGround changes these flags even when the move is then refused, so they are saved
        // to be restored on a wall hit.
        int savedAirStartZ = this.airStartZ;
        boolean savedJustLanded = this.justLanded;
        boolean savedAirborne = this.airborne;
        int result = resolveGround(dt, next, newNormal, forceLand);
        int tileX = next[0] >> 10;
        int tileY = next[1] >> 10;
        int localX = next[0] - (tileX << 10);
        int localY = next[1] - (tileY << 10);
        if (result == 2) {
            if (steer[0] == 0 && steer[1] == 0) {
                int deltaX = newNormal[0] - groundNormal[0];
                int deltaY = newNormal[1] - groundNormal[1];
                int deltaZ = newNormal[2] - groundNormal[2];
                // Without steering, a large change of normal (squared difference over 200 in fixed
                // point) at speed below 2048 scales the velocity by speed/4096. For example, speed
                // 1024 keeps a quarter of it.
                if (deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ >> 10 > 200 && speed < 2048) {
                    next[3] = next[3] * speed >> 12;
                    next[4] = next[4] * speed >> 12;
                    next[5] = next[5] * speed >> 12;
                }
                groundNormal[0] = newNormal[0];
                groundNormal[1] = newNormal[1];
                groundNormal[2] = newNormal[2];
                // Below speed 600 only the velocity is taken and the position stays where it was;
                // above it the position is taken too and grip and friction come from the new tile.
                if (speed < 600) {
                    motion[3] = next[3];
                    motion[4] = next[4];
                    motion[5] = next[5];
                } else {
                    motion[0] = next[0];
                    motion[1] = next[1];
                    motion[2] = next[2];
                    motion[3] = next[3];
                    motion[4] = next[4];
                    motion[5] = next[5];
                    Cell tile = map.cells[tileX][tileY];
                    if (tile != null) {
                        grip = tile.grip;
                        friction = tile.friction;
                    }
                }
            } else {
                motion[0] = next[0];
                motion[1] = next[1];
                motion[2] = next[2];
                motion[3] = next[3];
                motion[4] = next[4];
                motion[5] = next[5];
                groundNormal[0] = newNormal[0];
                groundNormal[1] = newNormal[1];
                groundNormal[2] = newNormal[2];
            }
        } else {
            if (result != 1) {
                // Code 1024 refuses the move without any bounce.
                if (result == 1024) {
                    return false;
                }
                this.airStartZ = savedAirStartZ;
                this.airborne = savedAirborne;
                this.justLanded = savedJustLanded;
                if (!this.airborne && !this.justLanded && speed > 1000 && this == this.world.playerSprite && Main.recordManager.vibrateIndex == 1) {
                    Main.display.vibrate(120);
                }
                // Bounce off the wall or edge that was hit.
                switch (result) {
                    // Corner codes reverse one axis only when it points into the wall. For
                    // example, code 8 turns vx 300 into -300 and leaves a negative vx alone.
                    case 4:
                        if (motion[4] < 0) {
                            motion[4] = -motion[4];
                        }
                        break;
                    case 8:
                        if (motion[3] > 0) {
                            motion[3] = -motion[3];
                        }
                        break;
                    case 16:
                        if (motion[4] > 0) {
                            motion[4] = -motion[4];
                        }
                        break;
                    case 32:
                        if (motion[3] < 0) {
                            motion[3] = -motion[3];
                        }
                        break;
                    case 64:
                    // These codes reflect across one diagonal: (vx, vy) = (100, -50) becomes (50,
                    // -100).
                    case 256:
                        {
                            int velocityX = motion[3];
                            motion[3] = -motion[4];
                            motion[4] = -velocityX;
                            break;
                        }
                    case 128:
                    // These codes reflect across the other diagonal by swapping vx and vy.
                    case 512:
                        {
                            int velocityX = motion[3];
                            motion[3] = motion[4];
                            motion[4] = velocityX;
                            break;
                        }
                    default:
                        break;
                }
                return false;
            }
            // Result 1 means free flight, and the candidate is accepted as it is.
            motion[0] = next[0];
            motion[1] = next[1];
            motion[2] = next[2];
            motion[3] = next[3];
            motion[4] = next[4];
            motion[5] = next[5];
            groundNormal[0] = newNormal[0];
            groundNormal[1] = newNormal[1];
            groundNormal[2] = newNormal[2];
        }
        return true;
    }

    public int getFrameWidth() {
        return frameWidths[currentFrame];
    }

    /**
     * Takes the screen position from scratch[0..1] and the depth from scratch[2]. depthLimit maps
     * that depth onto the 0 to 255 range of depthData, plus a margin of 2.
     */
    public void render(Graphics graphics, int cameraX, int cameraY) {
        int depthLimit = (scratch[2] - depthMap.minDepth) * 255 / depthMap.depthRange + 2;
        int pixel = 0;
        int rowToggle = 0;
        int columnToggle = 0;
        int[] framePixels = frames[currentFrame];
        short width = frameWidths[currentFrame];
        short height = frameHeights[currentFrame];
        int mapY = scratch[1] - depthMap.originY >> 1;
        int mapX = scratch[0] - depthMap.originX >> 1;
        // While rising, the depth lookup shifts down as the frame counter grows.
        if (state == 4) {
            mapY += 10 - frame >> 1;
        }
        // Hide pixels that lie behind the depth map; it has half the screen resolution.
        for (int row = 0; row < height; row++) {
            int x = mapX;
            int rowStart = mapY * depthMap.width;
            int column = 0;
            while (column < width) {
                // Pixels behind a nonzero depth value greater than the limit are set to 0, which
                // drawRGB with alpha processing draws as fully transparent.
                pixelBuffer[pixel] = framePixels[pixel];
                if (mapY >= 0 && mapY < depthMap.height && x >= 0 && x < depthMap.width && depthData[rowStart + x] != 0
                        && (depthData[rowStart + x] & 0xff) > depthLimit) {
                    pixelBuffer[pixel] = 0;
                }
                // Each depth cell covers two sprite columns and two sprite rows.
                if (columnToggle != 0) {
                    columnToggle = 0;
                    x++;
                } else {
                    columnToggle = 1;
                }
                column++;
                pixel++;
            }
            if (rowToggle != 0) {
                rowToggle = 0;
                mapY++;
            } else {
                rowToggle = 1;
            }
        }
        int drawX = scratch[0] - cameraX;
        int drawY = scratch[1] - cameraY;
        int offset = 0;
        int drawHeight = height;
        int drawWidth = width;
        // Clips at the top and left by starting later in pixelBuffer. For example, drawY -3 with
        // width 16 skips 48 pixels and three rows.
        if (drawY < 0) {
            offset = -(drawY * width);
            drawHeight = height + drawY;
            drawY = 0;
        }
        if (drawX < 0) {
            offset -= drawX;
            drawWidth = width + drawX;
            drawX = 0;
        }
        // While rising, only the top frame+1 rows are drawn, moved down so that they end at the
        // sprite's base. With height 20 and frame 4, five rows are drawn starting 15 rows lower.
        if (state == 4) {
            drawY += height - frame - 1;
            drawHeight -= height - frame - 1;
        }
        if (drawHeight > 0 && drawWidth > 0) {
            graphics.drawRGB(pixelBuffer, offset, width, drawX, drawY, drawWidth, drawHeight, true);
        }
    }
}

/*
 * The player's marble: it counts timeLeft down each tick, plays fall sounds, and saves a respawn
 * tile while resting on flagged cells. loseLife(1) returns it to that tile. The hit overloads and
 * reachGoal change its state, score and animation when it meets a Trap, an AreaTrigger, a Bomb or
 * a goal.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerSprite extends Marble {
	public int tileX;
	public int tileY;
	public boolean fallSoundPlayed;

	public PlayerSprite(GameState parentState, int spriteType) {
		super(parentState);
		// Type 1 draws from the tinted frame set; any other type uses the plain ARGB frames.
		if (spriteType == 1) {
			frames = parentState.spriteBank.tintedPixels;
		} else {
			frames = parentState.spriteBank.argbPixels;
		}
		frameWidths = parentState.spriteBank.widths;
		frameHeights = parentState.spriteBank.heights;
		radius = 500;
		pixelBuffer = new int[165];
		collisionsEnabled = true;
	}
	
	/**
	 * tileX/tileY store the respawn tile that loseLife(1) returns to.
	 */
	public void spawn(int[] pos) {
		super.spawn(pos);
		// reachGoal refuses while timeLeft is negative, so -1 blocks finishing after a placement.
		timeLeft = -1;
		finishTime = -1;
		finished = false;
		fallSoundPlayed = false;
		tileX = pos[0];
		tileY = pos[1];
		Cell cell = world.map.cells[tileX][tileY];
		// Example: radius 500 and groundNormal[2] 1024 give baseZ 500 above the surface sampled at the
		// cell centre (512, 512).
		int baseZ = (radius << 10) / groundNormal[2];
		// With no cell under the spawn point, motion[2] keeps the height set by Marble.spawn.
		if (cell != null) {
			this.motion[2] = baseZ + cell.interpolate(512, 512);
		}
		depthMap = world.graphics;
	}

	public void loseLife(int reason) {
		switch (reason) {
			case 1: {
				// Returns to the centre of the saved tile, clears motion[3..5] and the steering
				// and push timers, and starts state 4 timed from riseStart.
				cellX = tileX;
				cellY = tileY;
				snapToTile(512, 512);
				world.host.resetInput();
				motion[0] = (cellX << 10) + 512;
				motion[1] = (cellY << 10) + 512;
				motion[3] = 0;
				motion[4] = 0;
				motion[5] = 0;
				steerTimer = -1;
				pushTimer = -1;
				airborne = false;
				state = 4;
				riseStart = time;
				frame = 0;
				animTimer = 100000;
				animSet = 0;
				kind = 3;
				noBigFall = true;
				break;
			}
		}
	}

	public boolean tick(int dt, int partialDt) {
		super.tick(dt, partialDt);
		updateAnimation(dt, frames);
		if (!finished) {
			// timeLeft counts down only while not finished.
			timeLeft -= dt;
		}
		Cell cell = world.map.cells[cellX][cellY];
		// Fires once per spawn, because only spawn resets fallSoundPlayed. After a drop of more
		// than 1024 below airStartZ, sound 9 plays, or sound 10 if 9 is already playing.
		if (this == world.playerSprite && airborne && !fallSoundPlayed) {
			if (airStartZ - position[2] > 1024 && !Main.isSoundPlaying(9)) {
				Main.playSound(9);
				fallSoundPlayed = true;
			} else if (airStartZ - position[2] > 1024 && !Main.isSoundPlaying(10)) {
				Main.playSound(10);
				fallSoundPlayed = true;
			}
		}
		// The respawn tile updates only on a grounded cell in state 0 or 2.
		if (airborne || cell == null) {
		} else if (state != 0 && state != 2) {
		} else {
			// On a flag-4 cell, with motion[0] + motion[1] between map.minDiagonal and
			// map.maxDiagonal and less than 1024 above the surface, the current cell becomes the
			// respawn tile.
			if ((cell.orientation & 4) == 4 && motion[1] >= this.map.minDiagonal - motion[0] && motion[1] <= this.map.maxDiagonal - motion[0]) {
				short surfaceHeight = cell.interpolate(motion[0] & 0x3ff, motion[1] & 0x3ff);
				if (motion[2] < (surfaceHeight + 1024)) {
					tileX = cellX;
					tileY = cellY;
				}
			}
		}
		return true;
	}
	
	public void move(int dx, int dy, int dt) {
		steerTimer = dt;
		// Above speed 2400, input against the current motion (a negative dot product) is tripled.
		// Example: dx 10 with motion[3] -5 gives steer[0] 30.
		if (speed > 2400) {
			if (dx * motion[3] + dy * motion[4] < 0) {
				steer[0] = dx * 3;
				steer[1] = dy * 3;
			} else {
				steer[0] = dx;
				steer[1] = dy;
			}
		} else {
			steer[0] = dx;
			steer[1] = dy;
		}
		// State 2 halves the steering.
		if (state == 2) {
			steer[0] = steer[0] >> 1;
			steer[1] = steer[1] >> 1;
		}
	}

	public void collide(Marble lvl) {
		int maxRange = 1200;
		int dx = Math.abs(lvl.motion[0] - motion[0]);
		int dy = Math.abs(lvl.motion[1] - motion[1]);
		int dz = Math.abs(lvl.motion[2] - motion[2]);
		// A box test of 1200 per axis skips the square root for distant marbles.
		if (dx > maxRange || dy > maxRange || dz > maxRange) {
			return;
		}
		int distSq = FixedMath.sqrt((dx * dx >> 10) + (dy * dy >> 10) + (dz * dz >> 10));
		// Despite its name, distSq holds the root; below 1000 the other marble resolves the
		// contact.
		if (distSq < 1000) {
			lvl.collideWith(this, distSq);
		}
	}

	public void reachGoal(int points) {
		if (airborne || justLanded || timeLeft < 0 || finished) {
			return;
		}
		state = 6;
		addScore(points);
		finished = true;
		finishTime = time;
		if (this == world.playerSprite) {
			// The finish is already recorded here; returning only keeps sound 3 from restarting.
			if (Main.isSoundPlaying(3)) {
				return;
			}
			Main.playSound(3);
		}
	}
	
	public void hit(Trap t) {
		// Already caught: return so respawnAt is not pushed back.
		if (state == 1) {
			return;
		}
		airborne = false;
		state = 1;
		// Respawn time and the checkpoint come from the Trap that caught the marble.
		respawnAt = time + Trap.RESPAWN_DELAY;
		kind = 4;
		checkpoint = t;
		addScore(t.points);
		if (this == world.playerSprite && !Main.isSoundPlaying(24)) {
			Main.playSound(24);
		}
	}

	public void hit(AreaTrigger wpn) {
		// Hits score only on the step that lands.
		if (justLanded) {
			addScore(wpn.points);
			if (this == world.playerSprite && !Main.isSoundPlaying(22)) {
				Main.playSound(22);
			}
		}
	}

	public void hit(Bomb bomb) {
		// State 3 plays crash animation set 1 from frame 0, timed from crashStart.
		state = 3;
		crashStart = time;
		frame = 0;
		animTimer = 10000;
		animSet = 1;
		if (this == world.playerSprite) {
			Main.playSound(15);
		}
	}
}

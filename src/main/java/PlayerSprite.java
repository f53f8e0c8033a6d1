import javax.microedition.lcdui.Graphics;

public final class PlayerSprite extends Player2 {
	public int tileX;
	public int tileY;

	public PlayerSprite(GameState parentState, int spriteType) {
		super(parentState);
		if (spriteType == 1) {
			animation = parentState.effects.altAnimation;
		} else {
			animation = parentState.effects.baseAnimation;
		}
		effectAnimation = parentState.effects.effectAnimation;
		extraAnimation = parentState.effects.extraAnimation;
		height = 500;
		history = new int[165];
		controllable = true;
	}
	
	/**
	 * tileX/tileY store the respawn tile that handleEvent(1) returns to.
	 */
	public void placeAt(int[] pos) {
		super.placeAt(pos);
		// startDash refuses while dashTimer is negative, so -1 blocks dashing after a placement.
		dashTimer = -1;
		dashStartTime = -1;
		dashing = false;
		fallSoundPlayed = false;
		tileX = pos[0];
		tileY = pos[1];
		WarpCell cell = world.map.cells[tileX][tileY];
		// Example: height 500 and scale[2] 1024 give baseZ 500 above the surface sampled at the
		// cell centre (512, 512).
		int baseZ = (height << 10) / scale[2];
		if (cell != null) {
			this.pos[2] = baseZ + cell.interpolate(512, 512);
		}
		particles = world.particles;
	}

	public void handleEvent(int reason) {
		switch (reason) {
			case 1: {
				cellX = tileX;
				cellY = tileY;
				setSize(512, 512);
				world.host.resetView();
				// Respawn at the centre of the saved tile; 512 is half of a 1024-unit cell.
				pos[0] = (cellX << 10) + 512;
				pos[1] = (cellY << 10) + 512;
				pos[3] = 0;
				pos[4] = 0;
				pos[5] = 0;
				moveTimer = -1;
				actionId = -1;
				falling = false;
				state = 4;
				respawnTime = currentTime;
				effectTime = 0;
				effectDuration = 100000;
				effectType = 0;
				pose = 3;
				respawned = true;
				break;
			}
		}
	}

	public boolean update(int dt, int partialDt) {
		super.update(dt, partialDt);
		animate(dt, animation);
		if (!dashing) {
			// The dash timer counts down only while not dashing.
			dashTimer -= dt;
		}
		WarpCell cell = world.map.cells[cellX][cellY];
		if (this == world.playerSprite && falling && !fallSoundPlayed) {
			// A drop of more than one cell plays sound 9, or sound 10 if 9 is still playing, once
			// per fall.
			if (peakHeight - groundPos[2] > 1024 && !Main.isSoundPlaying(9)) {
				Main.playSound(9);
				fallSoundPlayed = true;
			} else if (peakHeight - groundPos[2] > 1024 && !Main.isSoundPlaying(10)) {
				Main.playSound(10);
				fallSoundPlayed = true;
			}
		}
		if (falling || cell == null) {
		} else if (state != 0 && state != 2) {
		} else {
			// On a flag-4 cell, with pos[0] + pos[1] between map.maxX and map.minX and less than
			// 1024 above the surface, the current cell becomes the respawn tile.
			if ((cell.flags & 4) == 4 && pos[1] >= this.map.maxX - pos[0] && pos[1] <= this.map.minX - pos[0]) {
				short surfaceHeight = cell.interpolate(pos[0] & 0x400, pos[1] & 0x400);
				if (pos[2] < (surfaceHeight + 1024)) {
					tileX = cellX;
					tileY = cellY;
				}
			}
		}
		return true;
	}
	
	public void move(int dx, int dy, int dt) {
		moveTimer = dt;
		if (speed > 2400) {
			// Above speed 2400, input against the current motion is tripled so the turn takes hold
			// sooner.
			if (dx * pos[3] + dy * pos[4] < 0) {
				heading[0] = dx * 3;
				heading[1] = dy * 3;
			} else {
				heading[0] = dx;
				heading[1] = dy;
			}
		} else {
			heading[0] = dx;
			heading[1] = dy;
		}
		if (state == 2) {
			// State 2 halves movement.
			heading[0] = heading[0] >> 1;
			heading[1] = heading[1] >> 1;
		}
	}

	public void collide(Player2 lvl) {
		int maxRange = 1200;
		int dx = Math.abs(lvl.pos[0] - pos[0]);
		int dy = Math.abs(lvl.pos[1] - pos[1]);
		int dz = Math.abs(lvl.pos[2] - pos[2]);
		// Cheap box test before the square root.
		if (dx > maxRange || dy > maxRange || dz > maxRange) {
			return;
		}
		int distSq = FixedMath.sqrt((dx * dx >> 10) + (dy * dy >> 10) + (dz * dz >> 10));
		if (distSq < 1000) {
			lvl.touch(this, distSq);
		}
	}

	public void startDash(int energy) {
		if (falling || stuck || dashTimer < 0 || dashing) {
			return;
		}
		state = 6;
		applyForce(energy);
		dashing = true;
		dashStartTime = currentTime;
		if (this == world.playerSprite) {
			if (Main.isSoundPlaying(3)) {
				return;
			}
			Main.playSound(3);
		}
	}
	
	public void paint(Graphics g, int x, int y) {
	
	}

	public void onCaught(Trap t) {
		// Already caught: return so caughtUntil is not pushed back.
		if (state == 1) {
			return;
		}
		falling = false;
		state = 1;
		caughtUntil = currentTime + Trap.visibleRange;
		pose = 4;
		caughtBy = t;
		applyForce(t.tier);
		if (this == world.playerSprite && !Main.isSoundPlaying(24)) {
			Main.playSound(24);
		}
	}

	public void onHit(AreaTrigger wpn) {
		// Hits apply force only while stuck.
		if (stuck) {
			applyForce(wpn.triggerId);
			if (this == world.playerSprite && !Main.isSoundPlaying(22)) {
				Main.playSound(22);
			}
		}
	}

	public void onStun(Bonus bnsrc) {
		state = 3;
		stunTime = currentTime;
		effectTime = 0;
		effectDuration = 10000;
		effectType = 1;
		if (this == world.playerSprite) {
			Main.playSound(15);
		}
	}
}

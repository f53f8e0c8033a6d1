/*
 * A non-player marble that moves toward a looping list of waypoints, or toward a marble it has
 * chosen to chase. Kind 1 builds a hazard: a marble within 500 on x and y earns 3000 points and 3
 * time, and the hazard then finishes. Each tick runs the base movement, lets every Trap in the
 * world test it, and calls chooseDirection while it keeps moving. A missing cell, a nonzero state
 * or stopped motion ends it through loseLife, which pays the player if the player touched it last.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Declaration for enemy sprite
public class PatrolEnemy extends Marble{
	/**
	 * Waypoints are in cells. They are shifted left by 10 to match motion, which uses 1024 units per
	 * cell.
	 */
	private int[][] waypoints;
	private int waypointIndex;
	private Marble target;
	private Marble lastContact;
	private Image[] frames;
	private boolean chasing;
	private boolean isHazard;
	public int patrolSpeed;
	public int chaseSpeed;
	public int sightRange;
	public int reachRadius;
	
	
	public PatrolEnemy(GameState p, int[][] waypts, int speed, int chase, int inRange, int reach, byte kind, Image[] frames) {
		super(p);
		super.spawn(waypts[0]);
		this.frames = frames;
		waypointIndex = 0;
		target = null;
		lastContact = null;
		chasing = false;
		finished = false;
		patrolSpeed = speed;
		chaseSpeed = chase;
		sightRange = inRange;
		reachRadius = reach;
		waypoints = waypts;
		isHazard = kind == 1;
		radius = isHazard ? 250 : 500;
		snapToTile(512, 512);
		collisionsEnabled = false;
	}
	
	public boolean tick(int dt, int partialDt) {
		int i = 0;
		if (finished) {
			// A finished hazard stays alive while state counts up to 5000, then returns false.
			if (isHazard && state < 5000) {
				state += dt;
				return true;
			}
			return false;
		}
		if (world.map.cells[cellX][cellY] == null) {
			loseLife(1);
			return false;
		}
		boolean waasMoving = super.tick(dt, partialDt);
		for (int n = 0; n < world.spriteCount; n++) {
			Actor spr = world.sprites[n];
			if (spr != null && spr instanceof Trap) {
				((Trap) spr).collide(this);
			}
		}
		if (state != 0) {
			loseLife(1);
			return false;
		}
		if (waasMoving) {
			chooseDirection();
			return waasMoving;
		}
		loseLife(1);
		return false;
	}

	private void chooseDirection() {
		int dx;
		int dy;
		int spd;
		if (chasing && !isHazard) {
			dx = target.motion[0] - motion[0];
			dy = target.motion[1] - motion[1];
			spd = chaseSpeed;
		} else {
			// Waypoints are in cells, so shifting by 10 turns them into motion units before taking
			// the difference.
			dx = (waypoints[waypointIndex][0] << 10) - motion[0];
			dy = (waypoints[waypointIndex][1] << 10) - motion[1];
			spd = patrolSpeed;
		}
		steerTimer = 10000;
		// Squares are scaled down by 1024; steering is skipped when the sum overflows to a
		// negative value or reaches the limit.
		int d = (dx * dx >> 10) + (dy * dy >> 10);
		if (d < 0 || d >= 2796160) {
			return;
		}
		int dist = FixedMath.sqrt(d);
		// Within 1000 of a waypoint, it advances to the next one and wraps to the first after the
		// last.
		if (!chasing && dist < 1000) {
			waypointIndex++;
			if (waypointIndex >= waypoints.length) {
				waypointIndex = 0;
			}
		} else if (dist != 0) {
			// Steering keeps the dx:dy ratio and scales the vector by spd.
			steer[0] = dx * spd / dist;
			steer[1] = dy * spd / dist;
		}
	}

	public void collide(Marble spr) {
		if (spr == this || finished) {
			return;
		}
		int sx = Math.abs(spr.motion[0] - motion[0]);
		int sy = Math.abs(spr.motion[1] - motion[1]);
		int sz = Math.abs(spr.motion[2] - motion[2]);
		int range;
		if (isHazard) {
			range = 500;
			if (sx < range && sy < range) {
				spr.addScore(3000);
				spr.addTime(3, false);
				if (spr == world.playerSprite) {
					Main.playSound(23);
				}
				kind = 2;
				state = 0;
				lastContact = spr;
				finished = true;
			}
			return;
		}
		range = sightRange;
		// Non-hazards react only when a marble is within sightRange on all three axes.
		if (sx < range && sy < range && sz < range) {
			chasing = false;
			int spot = (sx * sx >> 10) + (sy * sy >> 10) + (sz * sz >> 10);
			if (spot < 0 || spot >= 2796160) {
				return;
			}
			int dist = FixedMath.sqrt(spot);
			// Contact below 1000 passes the push to the other marble's collideWith.
			if (dist < 1000) {
				spr.collideWith(this, dist);
				lastContact = spr;
			}
			int tx = Math.abs((waypoints[waypointIndex][0] << 10) - motion[0]);
			int ty = Math.abs((waypoints[waypointIndex][1] << 10) - motion[1]);
			// Chasing starts only while this enemy is within reachRadius of its current waypoint
			// on x and y; otherwise it keeps patrolling.
			if (tx < reachRadius && ty < reachRadius) {
				chasing = true;
				target = spr;
				lastContact = spr;
			} else {
				chasing = false;
			}
		}
	}

	public void hit(Trap obj) {
		stunFor(2000);
	}

	public void loseLife(int size) {
		switch (size) {
			case 1: {
				stunFor(1000);
				return;
			}
		}
	}

	private void stunFor(int dt) {
		// Score and sound go to the player only if the player was the last contact; the enemy
		// finishes either way.
		if (!finished && lastContact == world.playerSprite) {
			if (lastContact == world.playerSprite) {
				Main.playSound(22);
			}
			lastContact.addScore(dt);
		}
		finished = true;
	}
	
	public void render(Graphics g, int x, int y) {
		// Hazards switch from frames[1] to frames[2] once finished; other enemies always use
		// frames[0].
		g.drawImage(isHazard ? (finished ? frames[2] : frames[1]) : frames[0], x + 0, y - 1, Graphics.VCENTER | Graphics.HCENTER);
	}
	
	
}

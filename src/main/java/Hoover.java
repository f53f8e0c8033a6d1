/*
 * An area hazard that cycles on and off. tick raises progress while kind is 0 and lowers it
 * otherwise, setting kind to 2 at threshold and back to 0 at zero. collide hits any marble
 * strictly inside its rectangle while kind is not 0. render picks one of two frames by whether the
 * force has an x part.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hoover extends Actor {
	private static int spawnCount = 0;
	private int MaxX;
	private int MaxY;
	private int threshold;
	private int progress;
	public int[] force;
	public Image[] frames;

	public Hoover(GameState state, int[][] spawn, Image[] frames) {
		super(state);
		position[0] = spawn[0][0] << 10;
		position[1] = spawn[0][1] << 10;
		position[2] = 10;
		MaxX = position[0] + spawn[0][2] * 1024;
		MaxY = position[1] + spawn[0][3] * 1024;
		progress = 0;
		spawnCount += 50;
		// Vary the cycle length between successive instances
		threshold = 500 + (spawnCount < 150 ? -spawnCount : spawnCount > 150 ? spawnCount - 150 : 0);
		force = new int[3];
		force[0] = spawn[1][0];
		force[1] = spawn[1][1];
		force[2] = 0;
		this.frames = frames;
		kind = 0;
	}

	public boolean tick(int delta, int extra) {
		if (kind == 0) {
			progress += delta;
		} else {
			progress -= delta;
		}
		if (progress >= threshold) {
			kind = 2;
		}
		if (progress <= 0) {
			kind = 0;
		}
		return true;
	}

	public void render(Graphics graphics, int x, int y) {
		if (force[0] != 0) {
			graphics.drawImage(frames[0], x + 9, y - 61, 3);
		} else {
			graphics.drawImage(frames[1], x + 29, y - 60, 3);
		}
	}

	public void collide(Marble other) {
		if (kind != 0
				&& other.position[0] > position[0] && other.position[0] < MaxX
				&& other.position[1] > position[1] && other.position[1] < MaxY) {
			other.hit(this);
		}
	}
}

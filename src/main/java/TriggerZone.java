/*
 * An invisible rectangle in cell coordinates that calls reachGoal with its points on a marble
 * whose cell lies inside it, but only while enabled.
 */
import javax.microedition.lcdui.Graphics;

public class TriggerZone extends Actor {
	public int[] bounds;
	public int points;
	public boolean enabled;
	
	public TriggerZone(GameState gs, int[] bnd, int points, byte active) {
		super(gs);
		enabled = true;
		bounds = new int[4];
		// bounds holds x, y, width and height in cells.
		for (int i = 0; i < 4; i++) {
			bounds[i] = bnd[i];
		}
		this.points = points;
		if (active == 0) {
			enabled = false;
		} else {
			enabled = true;
		}
	}
	
	public boolean tick(int ms, int delta) {
		return true;
	}
	
	public void render(Graphics g, int x, int y) {
	}
	
	public void collide(Marble lvl) {
		int minX = bounds[0];
		int maxX = minX + bounds[2];
		int minY = bounds[1];
		int maxY = minY + bounds[3];
		int tileX = lvl.cellX;
		int tileY = lvl.cellY;
		// The ranges are half-open: x 2 with width 3 covers cells 2 to 4.
		if (enabled && minX <= tileX && tileX < maxX && minY <= tileY && tileY < maxY) {
			lvl.reachGoal(points);
		}
	}
}

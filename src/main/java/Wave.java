/*
 * Moves a hazard strip along x through a row of tiles and wraps it back to its start tile once it
 * passes limitX. bounds holds the tile x and y, then the width and height converted to 1024-unit
 * fixed point. collide tests the player against four zones around the strip and reports which one
 * with a hit code.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Wave extends Actor {

	public int[] bounds;
	public Image image;
	public Wave(GameState parent, int[] bounds, int desc, int startOffset, int dir, Image[] img) {

		super(parent);

		direction = 1;
		limitX = 0;

		this.bounds = new int[4];
		image = null;

		for (int i = 0; i < 4; ++ i)
			this.bounds[i] = bounds[i];

		this.bounds[2] <<= 10;
		this.bounds[3] <<= 10;

		position[0] = (this.bounds[0] + startOffset) << 10;
		position[1] = (this.bounds[1]) << 10;
		position[2] = world.map.cells[this.bounds[0]][this.bounds[1]].interpolate(512, 512);

		if (desc < 0)
			direction = -1;

		// direction is the sign of desc times dir, so for non-zero desc tick moves delta units per
		// call toward the side where limitX lies.
		direction *= dir;
		// A negative dir turns the travel, and the limit with it, to the other side. For example,
		// bounds[0] = 4 and desc = 3 give 7 << 10 = 7168, or 1 << 10 with a negative dir.
		limitX = (this.bounds[0] + (dir < 0 ? -desc : desc)) << 10;

		image = (img == null || img[0] == null ? null : img[0]);

		if (image != null)
			kind = 2;
	}

	public boolean tick(int delta, int rot) {

		// On reaching limitX the wave jumps back to the start of tile bounds[0], not to the
		// startOffset position.
		position[0] += (delta * direction);

		if (position[0] >= limitX && direction > 0)
			position[0] = bounds[0] << 10;

		else if (position[0] <= limitX && direction < 0)
			position[0] = bounds[0] << 10;

		return true;
	}

	public void render(Graphics g, int x, int y) {

		g.drawImage(image, (x + 1), (y + 10), 0x24);
	}

	public void collide(Marble player) {

		// Zones are checked in order. Code 0 is a strip player.radius deep just above the top
		// edge, and code 1 is a strip just below the bottom edge. Inside the box, code 2 is the
		// right half and code 3 the left half. All tests are strict, so a player exactly on an
		// edge or on the midline gets no hit; a width of 2048 splits the halves at position[0] +
		// 1024.
		if (player.position[0] > position[0] && player.position[0] < position[0] + bounds[2] && player.position[1] > position[1] - player.radius && player.position[1] < position[1])
			player.hit(this, 0);
			
		else if (player.position[0] > position[0] && player.position[0] < position[0] + bounds[2] && player.position[1] > position[1] + bounds[3] && player.position[1] < position[1] + bounds[3] + player.radius)
			player.hit(this, 1);
			
		else if (player.position[0] > position[0] + (bounds[2] / 2) && player.position[0] < position[0] + bounds[2] && player.position[1] > position[1] && player.position[1] < position[1] + bounds[3])
			player.hit(this, 2);
			
		else if (player.position[0] > position[0] && player.position[0] < position[0] + (bounds[2] / 2) && player.position[1] > position[1] && player.position[1] < position[1] + bounds[3])
			player.hit(this, 3);
	}

	private int direction;
	private int limitX;
}

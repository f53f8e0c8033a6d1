import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Trap extends Actor {

	public Trap(GameState parent, int trapType, int[] catch1, int[] catch2, int[] spawnCell, int[] altSpawnCell, int points) {

		super(parent);

		this.points = points;

		this.trapType = trapType;

		// secondCatchArea exists only for type 2 and altSpawn only for type 3. The copy loop
		// and contains() read them under the same type checks.
		switch (trapType) {
		case 1:
			catchArea = new int[4];
			secondCatchArea = null;
			spawn = new int[4];
			altSpawn = null;
			break;

		case 2:
			catchArea = new int[4];
			secondCatchArea = new int[4];
			spawn = new int[4];
			altSpawn = null;
			break;

		case 3:
			catchArea = new int[4];
			secondCatchArea = null;
			spawn = new int[4];
			altSpawn = new int[4];
			break;
		}

		for (int i = 0; i < 4; ++ i) {

			catchArea[i] = catch1[i];

			if (trapType == 2)
				secondCatchArea[i] = catch2[i];

			spawn[i] = spawnCell[i];

			if (trapType == 3)
				altSpawn[i] = altSpawnCell[i];
		}
	}

	public Trap(GameState parent, int trapType, int[] catch1, int[] catch2, int[] spawnCell, int[] altSpawnCell, int passes, int[] location, Image[] img, int points) {

		this(parent, trapType, catch1, catch2, spawnCell, altSpawnCell, points);

		// counter is set for both players here, because render draws its markers from their counter.
		world.playerSprite.counter = passes;
		
		if (world.secondSprite != null)
			world.secondSprite.counter = passes;

		position[0] = location[0] << 10;
		position[1] = location[1] << 10;
		position[2] = world.map.cells[location[0]][location[1]].interpolate(512, 512);

		images = img;
		
		if (images != null)
			kind = 1;
	}

	public boolean tick(int deltaTime, int rot) {

		return true;
	}

	/**
	 * Each point of counter lost below 3 adds one more marker. For example, counter 1 draws two
	 * images for the first player.
	 */
	public void render(Graphics g, int x, int y) {

		if (world.playerSprite.counter <= 2)
			g.drawImage(images[0], x - 5, y - 7, 0x24);

		if (world.playerSprite.counter <= 1)
			g.drawImage(images[0], x - 3, y - 11, 0x24);

		if (world.playerSprite.counter <= 0)
			g.drawImage(images[0], x + 0, y - 15, 0x24);
		
		if (world.secondSprite != null) {
			
			if (world.secondSprite.counter <= 2)
				g.drawImage(images[1], x + 3, y - 20, 0x24);
			
			if (world.secondSprite.counter <= 1)
				g.drawImage(images[1], x + 5, y - 23, 0x24);
			
			if (world.secondSprite.counter <= 0)
				g.drawImage(images[1], x + 8, y - 25, 0x24);
		}
	}

	/**
	 * Compares tile coordinates against half-open ranges from left up to left + width.
	 */
	public boolean contains(Marble player) {

		int left = catchArea[0];
		int right = left + catchArea[2];
		int top = catchArea[1];
		int bottom = top + catchArea[3];
		int x = player.cellX;
		int y = player.cellY;

		if (left <= x && x < right && top <= y && y < bottom)
			return true;

		else if (trapType == 2) {

			left = secondCatchArea[0];
			right = left + secondCatchArea[2];
			top = secondCatchArea[1];
			bottom = top + secondCatchArea[3];

			return left <= x && x < right && top <= y && y < bottom;
		}

		else {

			return false;
		}
	}

	public void collide(Marble player) {

		if (contains(player)) {

			// counter drops before the check, so finish() runs only when it reaches exactly 0 while
			// the goal is missing or disabled. Every other hit calls hit.
			player.counter--;

			if ((world.goal == null || !world.goal.enabled) && player.counter == 0)
				player.finish();

			else
				player.hit(this);
		}
	}

	public static int RESPAWN_DELAY = 700;

	public int points;
	public int trapType;
	public int[] catchArea;
	public int[] secondCatchArea;
	public int[] spawn;
	public int[] altSpawn;
	public Image[] images;
}

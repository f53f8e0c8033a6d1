import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Trap extends Actor {

	public Trap(GameState parent, int trapType, int[] bounds1, int[] bounds2, int[] bounds3, int[] bounds4, int variant) {

		super(parent);

		this.tier = variant;

		kind3 = trapType;

		// boundsPlatform exists only for type 2 and boundsSwitch only for type 3. The copy loop
		// and contains() read them under the same type checks.
		switch (trapType) {
		case 1:
			boundsWall = new int[4];
			boundsPlatform = null;
			boundsAngled = new int[4];
			boundsSwitch = null;
			break;

		case 2:
			boundsWall = new int[4];
			boundsPlatform = new int[4];
			boundsAngled = new int[4];
			boundsSwitch = null;
			break;

		case 3:
			boundsWall = new int[4];
			boundsPlatform = null;
			boundsAngled = new int[4];
			boundsSwitch = new int[4];
			break;
		}

		for (int i = 0; i < 4; ++ i) {

			boundsWall[i] = bounds1[i];

			if (trapType == 2)
				boundsPlatform[i] = bounds2[i];

			boundsAngled[i] = bounds3[i];

			if (trapType == 3)
				boundsSwitch[i] = bounds4[i];
		}
	}

	public Trap(GameState parent, int trapType, int[] bounds1, int[] bounds2, int[] bounds3, int[] bounds4, int textureHealth, int[] location, Image[] img, int variant) {

		this(parent, trapType, bounds1, bounds2, bounds3, bounds4, variant);

		// counter is set for both players here, because render draws its markers from their counter.
		world.playerSprite.counter = textureHealth;
		
		if (world.secondSprite != null)
			world.secondSprite.counter = textureHealth;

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

		int left = boundsWall[0];
		int right = left + boundsWall[2];
		int top = boundsWall[1];
		int bottom = top + boundsWall[3];
		int x = player.cellX;
		int y = player.cellY;

		if (left <= x && x < right && top <= y && y < bottom)
			return true;

		else if (kind3 == 2) {

			left = boundsPlatform[0];
			right = left + boundsPlatform[2];
			top = boundsPlatform[1];
			bottom = top + boundsPlatform[3];

			return left <= x && x < right && top <= y && y < bottom;
		}

		else {

			return false;
		}
	}

	public void collide(Marble player) {

		if (contains(player)) {

			// counter drops before the check, so finish() runs only when it reaches exactly 0 while
			// currentScreen is missing or disabled. Every other hit calls hit.
			player.counter--;

			if ((world.currentScreen == null || !world.currentScreen.enabled) && player.counter == 0)
				player.finish();

			else
				player.hit(this);
		}
	}

	public static int VISIBLE_RANGE = 700;

	public int tier;
	public int kind3;
	public int[] boundsWall;
	public int[] boundsPlatform;
	public int[] boundsAngled;
	public int[] boundsSwitch;
	public Image[] images;
}

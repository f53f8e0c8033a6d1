/*
 * Moves a map creature inside a rectangle of tiles, using 1024 units per tile with +512 at a tile
 * centre. tick runs a state machine. In state 0 it picks, every 750 ms, a step in one of four
 * directions, an in-place animation or a leap toward the player. It then advances frames every 150
 * ms and returns to state 0 when the sequence ends. Type 1 creatures are special: they move in
 * half tiles, use the last four animation rows and can be stunned, and once stunned tick returns
 * false after 5000 ms. collide compares the player against the creature's state and height to
 * choose a hit code.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Wanderer extends Actor {

	public int fall_step_x;
	public int fall_step_y;
	public int tileX;
	public int tileY;
	public int moveStepX;
	public int moveStepY;
	public int baseHeight;
	public int minX;
	public int minY;
	public int maxX;
	public int maxY;
	public int speed;
	public int attackRangeX;
	public int attackRangeY;
	public int state;
	public int frameIndex;
	public Wanderer(GameState world, int[] bounds, byte velType, Image[] images, byte type, boolean aggressive) {

		super(world);

		kind = 3;
		scratch = new int[3];

		frames = images;

		tileX = bounds[0];
		tileY = bounds[1];

		minX = bounds[0] << 10;
		minY = bounds[1] << 10;

		maxX = minX + (bounds[2] << 10);
		maxY = minY + (bounds[3] << 10);

		// The chase step per tick is 100 units for each tile of the area's size: a 3-tile-wide
		// area steps 300 units along x.
		fall_step_x = (((maxX - minX) >> 10) * 100);
		fall_step_y = (((maxY - minY) >> 10) * 100);

		position[0] = minX + 512;
		position[1] = minY + 512;
		position[2] = world.map.cells[bounds[0]][bounds[1]].interpolate(512, 512);

		baseHeight = position[2];

		speed = velType;
		stunned = false;

		frameIndex = 0;

		facing = 0;

		animTimer = state = 0;

		prevAction = 0;

		attackRangeY = 1012;
		attackRangeX = 1012;

		switch (type) {
		case 0:

			special = false;
			fall_delay = 0;
			sequenceOffset = 0;
			break;

		case 1:

			special = true;
			// Type 1 shows frames[27] when standing, and sequenceOffset 6 selects the last four
			// rows of ANIM_SEQUENCES.
			fall_delay = 27;
			sequenceOffset = 6;
			break;
		}

		canAim = aggressive;
	}

	public boolean tick(int delta, int rot) {

		animTimer += delta;

		if (special && stunned) {

			if (animTimer < 5000) {

				return true;
			}

			else {

				return false;
			}
		}

		int var = 0;

		if (state == 0) {

			if (animTimer > 750) {

				// Special or aiming creatures draw 0..4, which never exceeds the threshold below,
				// so they never repeat a move and var keeps its value. The others draw a full int:
				// when it is above the threshold they repeat the previous move, otherwise they use
				// its low four bits, 0..15.
				var = ((!special && !canAim) ? world.random.nextInt() : world.random.nextInt(5));
				boolean allowReverse, allowRandom;

				allowRandom = var > 715827882;
				allowReverse = prevAction != -1;

				// usually repeat the previous move, otherwise pick a new one
				if (allowReverse && allowRandom) {

					var = prevAction;
				}

				else {

					var = var & 0xf;
				}

				// Moves take effect at different times. Left, special up and non-special down
				// change position right here. Right, special down and non-special up are applied
				// when the animation finishes, in the switch further down.
				if (var == 4 && ((position[0] + 1024 < maxX) || (special && position[0] + 512 < maxX))) {

					// move right
					state = 4;
					facing = 0;
					prevAction = state;
					animTimer = 0;
				}

				else if (var == 3 && ((position[0] - 1024 > minX) || (special && position[0] - 512 > minX))) {

					// move left
					state = 3;
					facing = 1;
					prevAction = state;
					position[0] -= (special ? 512 : 1024);
					animTimer = 0;
				}

				else if (var == 1 && ((position[1] + 1024 < maxY) || (special && position[1] + 512 < maxY))) {

					// move down
					state = 1;
					facing = 3;
					prevAction = state;
					animTimer = 0;

					if (!special)
						position[1] += 1024;
				}

				else if (var == 2 && ((position[1] - 1024 > minY) || (special && position[1] - 512 > minY))) {

					// move up
					state = 2;
					facing = 2;
					prevAction = state;
					animTimer = 0;

					if (special)
						position[1] -= 512;
				}

				else if (var == 5 && !special) {

					// animate in place
					state = 5;
					facing = 4;
					prevAction = -1;
					animTimer = 0;
				}

				else if (!special && (var >= 6 && var <= 10) && ((world.playerSprite.state == 2) || (world.playerSprite.state == 0)) && (world.playerSprite.position[0] > minX && world.playerSprite.position[0] < maxX) && (world.playerSprite.position[1] > minY && world.playerSprite.position[1] < maxY)) {

					// chase the player
					state = 6;
					facing = 5;
					prevAction = -1;
					kind = 1;
					animTimer = 0;
				}

				else {

					// stand
					state = 0;
					prevAction = -1;
				}

				// Choosing 0 waits another 750 ms. Any other choice that falls through to standing
				// leaves animTimer above 750, so the next tick picks again.
				if (var == 0)
					animTimer = 0;
			}
		}

		if (state == 6) {

			// move towards the player

			if (world.playerSprite.position[0] > position[0] && world.playerSprite.position[0] < maxX) {

				// move right
				position[0] += ((world.playerSprite.position[0] - position[0]) > 512 ? fall_step_x : (world.playerSprite.position[0] - position[0]));

				if (position[0] > maxX)
					position[0] = maxX - 512;
			}

			else if (position[0] > world.playerSprite.position[0] && world.playerSprite.position[0] > minX) {

				// move left
				position[0] -= ((position[0] - world.playerSprite.position[0]) > 512 ? fall_step_x : (position[0] - world.playerSprite.position[0]));

				if (position[0] < minX)
					position[0] = minX + 512;
			}

			if (world.playerSprite.position[1] > position[1] && world.playerSprite.position[1] < maxY) {

				// move down
				position[1] += ((world.playerSprite.position[1] - position[1]) > 512 ? fall_step_y : (world.playerSprite.position[1] - position[1]));

				if (position[1] > maxY)
					position[1] = maxY - 512;
			}

			else if (position[1] > world.playerSprite.position[1] && world.playerSprite.position[1] > minY) {

				// move up
				position[1] -= ((position[1] - world.playerSprite.position[1]) > 512 ? fall_step_y : (position[1] - world.playerSprite.position[1]));

				if (position[1] < minY)
					position[1] = minY + 512;
			}

			// Height rises during the first five frames and falls afterwards. It climbs 512 per
			// tick up to base+2560, then 256 per tick, then 128 per tick until base+4096, and
			// drops by the matching steps. From baseHeight it takes five ticks to reach base+2560.
			if (frameIndex < 5 && position[2] < (baseHeight + 4096)) {

				if (position[2] < (baseHeight + 2560))
					position[2] += 512;

				else if (position[2] < (baseHeight + 3596))
					position[2] += 256;

				else if (position[2] < (baseHeight + 4096))
					position[2] += 128;
			}

			else if (position[2] > baseHeight) {

				if (position[2] <= (baseHeight + 2560))
					position[2] -= 512;

				else if (position[2] <= (baseHeight + 3596))
					position[2] -= 256;

				else if (position[2] <= (baseHeight + 4096))
					position[2] -= 128;
			}

			else {

				position[2] = baseHeight;
			}
		}

		// Frames advance every 150 ms of accumulated time in any non-zero state. When the index
		// passes the end of the sequence, the deferred move is applied and the state returns to 0.
		if (state != 0 && animTimer > 150) {

			animTimer = 0;

			frameIndex++;

			if (frameIndex >= ANIM_SEQUENCES[facing + sequenceOffset].length) {

				frameIndex = 0;

				switch (state) {
				case 1:
					position[1] += (special ? 512 : 0);
					break;

				case 2:
					position[1] -= (special ? 0 : 1024);
					break;

				case 4:
					position[0] += (special ? 512 : 1024);
					break;
				}

				// After a chase the creature snaps to base height at the centre of the tile in
				// tileX and tileY, which the previous tick set from its position.
				if (state == 6) {

					position[0] = (tileX << 10) + 512;
					position[1] = (tileY << 10) + 512;
					position[2] = baseHeight;
					}

				kind = 3;

				state = 0;
			}
		}

		// tileX and tileY track the current tile on every tick; collide and the chase reset read
		// them.
		tileX = (position[0] >> 10);
		tileY = (position[1] >> 10);

		return true;
	}

	public void render(Graphics g, int x, int y) {

		// frames[38] is the stunned image. Standing draws frames[fall_delay]; any other state
		// draws the current frame of its sequence.
		if (special && stunned)
			g.drawImage(frames[38], (x + 4), (y + 1), 0x21);

		else if (special)
			g.drawImage((state == 0 ? frames[0 + fall_delay] : frames[ANIM_SEQUENCES[facing + sequenceOffset][frameIndex]]), (x + 4), (y + 1), 0x21);

		else
			g.drawImage((state == 0 ? frames[0 + fall_delay] : frames[ANIM_SEQUENCES[facing + sequenceOffset][frameIndex]]), (x + 0), (y + 9), 0x21);
	}

	public void collide(Marble player) {

		// A chase hit needs the same tile and a height within 1024 units of base. A non-special
		// creature at base height with the player within 1012 units on both axes gives code 3,
		// which also covers the 512-unit box below, so code 1 only occurs away from base height. A
		// special creature touching that box is stunned once and gives code 2.
		if (player.cellX == tileX && player.cellY == tileY && position[2] <= (baseHeight + 1024) && state == 6)
			player.hit(this, 0);

		else if (!special && position[2] == baseHeight && (player.position[0] >= (position[0] - attackRangeX) && player.position[0] <= (position[0] + attackRangeX)) && (player.position[1] >= (position[1] - attackRangeY) && player.position[1] <= (position[1] + attackRangeY)))
			player.hit(this, 3);

		else if ((player.position[0] < position[0] + 512 && player.position[0] > position[0] - 512) && (player.position[1] < position[1] + 512 && player.position[1] > position[1] - 512) && !stunned) {
			
			if (special) {

				stunned = true;
				animTimer = 0;
				kind = 2;

				player.hit(this, 2);
			}

			else {

				player.hit(this, 1);
			}
		}
	}

	private int prevAction;
	private Image[] frames;
	private int facing;
	private int animTimer;
	private int fall_delay;
	private int sequenceOffset;
	private boolean special;
	private boolean stunned;
	private boolean canAim;

	/**
	 * Each row is chosen by facing plus sequenceOffset, and each value in a row is an index into
	 * frames.
	 */
	private static final int[][] ANIM_SEQUENCES = new int[][] {

		// right walk
		{ 1, 2, 3, 4, 5, 6, 7 }, 
		// left walk
		{ 7, 6, 5, 4, 3, 2, 1 }, 
		// up walk
		{ 8, 9, 10, 11, 12, 13, 14 }, 
		// down walk
		{ 14, 13, 12, 11, 10, 9, 8 }, 
		// in-place animation (state 5)
		{ 0, 1, 2, 22, 23, 24, 23, 22, 25, 26, 25, 22, 2, 1, 0 }, 
		// chase animation (state 6)
		{ 0, 15, 16, 17, 18, 18, 18, 18, 18, 19, 20, 21, 0 }, 

		// right walk (special)
		{ 28, 29, 30, 31, 32 }, 
		// left walk (special)
		{ 32, 31, 30, 29, 28 },
		// up walk (special)
		{ 37, 36, 35, 34, 33 },
		// down walk (special)
		{ 33, 34, 35, 36, 37 }
	};
}

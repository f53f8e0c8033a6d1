/*
 * Runs one race on screen. update advances time, steers each racer from its key bits and projects
 * positions through the level matrix into map pixels. It then moves a smoothed camera and builds a
 * depth-sorted draw list, and render draws the tiled backdrop, level image, sprites, floating
 * messages, scrolling banner and digit HUD from that state. Key events set keyFlags bits and feed
 * a cheat matcher. init must run before update or render, since it fetches the sprites and images
 * from the stage. A start countdown holds the race until it drops below zero.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
	/**
	 * Per slot: start time in elapsed units (-1 marks a free slot), then the map x and y where the
	 * text appears; messages holds the matching text.
	 */
	private int[][] messageData;
	private String[] messages;
	/**
	 * Running total of every delta passed to update; drives message age, banner scroll and
	 * backdrop drift.
	 */
	private int elapsed;
	/**
	 * Delta of the latest update, also used as the weight of the newest camera sample.
	 */
	private int frameDelta;
	public boolean needsInit;
	private MarbleGameCanvas canvas;
	private GameState stage;
	private MapGrid map;
	private LevelGraphics background;
	private PlayerSprite player;
	private PlayerSprite opponent;
	private Font messageFont;
	/**
	 * Set once the out-of-time sound has started in a two-racer round, so it is not restarted each
	 * frame.
	 */
	private boolean warned;
	private Image tileImage;
	private int tileWidth;
	private int tileHeight;
	private Image[] digits;
	/**
	 * init sets 4 and update counts it down; -1 means the race is running and the digit is hidden.
	 */
	private int countdown;
	/**
	 * Starting at -1 makes the first countdown step happen on the first update, since -11 is
	 * already below 10.
	 */
	private int countdownY;
	/**
	 * Homogeneous world position for toScreen; the fourth value 1024 is one in 10-bit fixed point.
	 */
	private int[] worldPos = { 1024, 1024, 1024, 1024 };
	private int offsetX;
	private int offsetY;
	/**
	 * Same array as player.scratch, so projecting the player here also sets the depth key the draw
	 * list sorts by.
	 */
	private int[] screenPos;
	private int[] tmpPos = new int[4];
	private int[] tmpScreen = new int[3];
	/**
	 * Rebuilt each update with capacity 40; slot 0 always holds the player, drawCount says how
	 * many slots are live.
	 */
	private Actor[] drawList;
	private int drawCount;
	public int keyFlags;
	public boolean paused = false;
	/**
	 * Ring of ten camera samples for smoothPosition; sampleIndex -1 means no sample yet.
	 */
	public int[][] speedSamples;
	public int sampleIndex;
	/**
	 * Output of smoothPosition, then reused for the gap between the raw and smoothed camera
	 * offset.
	 */
	public int[] correction;
	public int[] correctionInput;
	// Key sequences that trigger cheats when typed during play
	public static final int[] cheatCodeA = { Canvas.KEY_STAR, Canvas.KEY_NUM9, Canvas.KEY_NUM8, Canvas.KEY_NUM7,
			Canvas.KEY_NUM3, Canvas.KEY_POUND };
	public static final int[] cheatCodeB = { Canvas.KEY_STAR, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM7,
			Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM4, Canvas.KEY_POUND };
	public static final int[] cheatCodeC = { Canvas.KEY_STAR, Canvas.KEY_NUM2, Canvas.KEY_NUM5, Canvas.KEY_NUM2,
			Canvas.KEY_NUM7, Canvas.KEY_NUM5, Canvas.KEY_POUND };
	/**
	 * Keys matched so far; one counter is shared by all three sequences.
	 */
	public int cheatIndex;
	public boolean altKeyMap;
	/**
	 * Scrolling banner text, null when none shows; bannerX is its right edge and bannerStart the
	 * elapsed time it began.
	 */
	public String bannerText;
	public int bannerX;
	public long bannerStart;

	/**
	 * Wires the shared stage, map and level graphics; sprites and images are fetched later by
	 * init.
	 */
	public GameScreen(MarbleGameCanvas canvas) {
		this.canvas = canvas;
		stage = new GameState(this);
		stage.canvas = this.canvas;
		map = stage.map;
		background = stage.graphics;
		needsInit = true;
		correction = new int[3];
		correctionInput = new int[3];
		initSpeedSamples();
		drawList = new Actor[40];
		messageData = new int[5][];
		messages = new String[5];
		for (int row = 0; row < 5; row++) {
			messageData[row] = new int[3];
		}

		messageFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	/**
	 * Resets per-race state and picks up the racers and images the stage holds now, so the stage
	 * must already have them.
	 */
	public void init() {
		clearKeys();
		clearMessageSlots();
		bannerText = null;
		bannerX = -1;
		bannerStart = 0L;
		player = stage.playerSprite;
		opponent = stage.secondSprite;
		tileImage = background.backdropTile;
		digits = background.digits;
		tileWidth = tileImage.getWidth();
		tileHeight = tileImage.getHeight();
		worldPos[0] = 121856;
		worldPos[1] = 7168;
		worldPos[2] = 3072;
		worldPos[3] = 1024;
		tmpPos[3] = 1024;
		// Aliasing player.scratch means the player's projection is written straight into the actor
		// used by the draw list.
		screenPos = player.scratch;
		offsetX = 0;
		offsetY = 0;
		cheatIndex = 0;
		elapsed = 0;
		countdown = 4;
		countdownY = -1;
		warned = false;
		// A fresh sample ring makes the first camera update snap to the player instead of easing
		// in from an old position.
		resetSampleIndex();
		needsInit = false;
	}

	public GameState getStage() {
		return stage;
	}

	private void initSpeedSamples() {
		speedSamples = new int[10][];
		for (int i = 0; i < 10; i++) {
			speedSamples[i] = new int[3];
		}
		resetSampleIndex();
	}

	private void resetSampleIndex() {
		sampleIndex = -1;
	}

	public void resetInput() {
		resetSampleIndex();
		clearKeys();
	}

	// Weighted average over the last ten samples, kept in 10-bit fixed point
	public void smoothPosition(int[] target, int[] out) {
		// The first call after a reset fills every slot with the current sample, so the average
		// starts there rather than at zero.
		if (sampleIndex == -1) {
			for (int i = 0; i < 10; i++) {
				speedSamples[i][0] = target[0] << 10;
				speedSamples[i][1] = target[1] << 10;
				speedSamples[i][2] = target[2];
			}
			sampleIndex = 0;
		}
		speedSamples[sampleIndex][0] = target[0] << 10;
		speedSamples[sampleIndex][1] = target[1] << 10;
		speedSamples[sampleIndex][2] = target[2];
		out[0] = 0;
		out[1] = 0;
		int total = 0;
		for (int s = 0; s < 10; s++) {
			out[0] += speedSamples[s][0];
			out[1] += speedSamples[s][1];
			total += speedSamples[s][2];
		}
		// Guards the division when every weight is zero, such as after a run of zero deltas.
		if (total <= 0)
			total = 1;
		// Dividing before the right shift keeps the extra 10 bits through the division.
		out[0] /= total;
		out[1] /= total;
		out[0] >>= 10;
		out[1] >>= 10;
		// Advances the ring so the oldest sample is overwritten next.
		sampleIndex = (sampleIndex + 1) % 10;
	}

	/**
	 * Centres the view on screenPos, then replaces the offset with the smoothed average, so the
	 * camera trails the player; correction ends holding how far the raw centre was from that
	 * average.
	 */
	public void updateCamera(int[] target) {
		int halfWidth = DeviceConfig.screenWidth >> 1;
		int halfHeight = DeviceConfig.screenHeight >> 1;
		offsetX = screenPos[0] - halfWidth;
		offsetY = screenPos[1] - halfHeight;
		// The sample is refreshed only while noBigFall is set. Otherwise the last sample is fed
		// in again and the average drifts toward it.
		if (player.noBigFall) {
			correctionInput[2] = frameDelta;
			// The offset is premultiplied by the frame delta so longer frames count more in the
			// average.
			correctionInput[0] = offsetX * correctionInput[2];
			correctionInput[1] = offsetY * correctionInput[2];
		}
		smoothPosition(correctionInput, correction);
		correction[0] = offsetX - correction[0];
		correction[1] = offsetY - correction[1];
		offsetX -= correction[0];
		offsetY -= correction[1];
	}

	/**
	 * Draw order sets the layering: backdrop tiles, level image, kind 2 sprites, the depth-sorted
	 * draw list, kind 1 sprites, then messages, banner and HUD.
	 */
	public void render(Graphics graphics) {
		int halfWidth = DeviceConfig.screenWidth >> 1;
		int halfHeight = DeviceConfig.screenHeight >> 1;
		// Shift binds after subtraction, so this is (offsetX - elapsed) >> 7: the backdrop scrolls
		// at 1/128 of the camera and drifts with time, while y follows two thirds of the camera.
		int bgX = -(offsetX - elapsed >> 7);
		int bgY = -offsetY * 2 / 3 % tileHeight;
		// The remainder keeps the sign of the left side, so a positive one moves back a tile to
		// start at or left of 0; bgX 5 with width 32 gives -27.
		int startX = bgX % tileWidth;
		if (startX > 0)
			startX -= tileWidth;
		if (bgY > 0)
			bgY -= tileHeight;
		for (int row = bgY; row < DeviceConfig.screenHeight; row += tileHeight) {
			for (int col = startX; col < DeviceConfig.screenWidth; col += tileWidth) {
				// Anchor 20 is top-left.
				graphics.drawImage(tileImage, col, row, 20);
			}
		}
		graphics.drawImage(background.background, background.originX - offsetX, background.originY - offsetY, 20);
		for (int s = 0; s < stage.spriteCount; s++) {
			if (stage.sprites[s] == null || stage.sprites[s].kind != 2)
				continue;
			stage.sprites[s].getPosition(tmpPos);
			toScreen(tmpPos, tmpScreen);
			int sx = tmpScreen[0] - offsetX;
			int sy = tmpScreen[1] - offsetY;
			// Sprites are drawn while within half a screen outside the view.
			if (-halfWidth < sx && sx < DeviceConfig.screenWidth + halfWidth && -halfHeight < sy
					&& sy < DeviceConfig.screenHeight + halfHeight) {
				stage.sprites[s].render(graphics, sx, sy);
			}
		}
		for (int i = 0; i < drawCount; i++) {
			// The player stays in the list for ordering but is drawn only while its kind is 3;
			// racers receive the camera offset and place themselves.
			if (drawList[i] == player) {
				if (player.kind == 3) {
					player.render(graphics, offsetX, offsetY);
				}
			} else if (drawList[i] == opponent) {
				opponent.render(graphics, offsetX, offsetY);
			} else {
				// Uses the scratch position collectSprites computed in update, so the picture
				// reflects the last update.
				int sx = drawList[i].scratch[0] - offsetX;
				int sy = drawList[i].scratch[1] - offsetY;
				if (-halfWidth < sx && sx < DeviceConfig.screenWidth + halfWidth + 30 && -halfHeight < sy
						&& sy < DeviceConfig.screenHeight + halfHeight + 30) {
					drawList[i].render(graphics, sx, sy);
				}
			}
		}
		for (int s = 0; s < stage.spriteCount; s++) {
			if (stage.sprites[s] == null || stage.sprites[s].kind != 1)
				continue;
			stage.sprites[s].getPosition(tmpPos);
			toScreen(tmpPos, tmpScreen);
			int sx = tmpScreen[0] - offsetX;
			int sy = tmpScreen[1] - offsetY;
			if (-halfWidth < sx && sx < DeviceConfig.screenWidth + halfWidth + 30 && -halfHeight < sy
					&& sy < DeviceConfig.screenHeight + halfHeight + 30) {
				stage.sprites[s].render(graphics, sx, sy);
			}
		}
		// timeLeft is read as milliseconds, so 125000 shows 2:05. Negative values show 0:00.
		int timeSeconds = player.timeLeft / 1000;
		if (timeSeconds < 0) {
			timeSeconds = 0;
		}
		int minutes = timeSeconds / 60;
		int secs = timeSeconds % 60;
		// The minutes width lets their right edge meet the separator at rightX.
		int minutesWidth = measureNumber(minutes, 1);
		int rightX = DeviceConfig.screenWidth - 30;
		int topY = 2;
		drawMessages(graphics, elapsed, offsetX, offsetY);
		drawBanner(graphics);
		drawNumber(graphics, rightX - minutesWidth, topY, minutes, 1);
		graphics.drawImage(digits[10], rightX, topY, 20);
		// Seconds use at least two digits, so they are zero padded; the score uses five. Image 10 is
		// the separator.
		drawNumber(graphics, rightX + digits[10].getWidth(), topY, secs, 2);
		drawNumber(graphics, 3, topY, player.score, 5);
		if (countdown != -1) {
			// The countdown value indexes the digit images directly; anchor 33 centres the image
			// horizontally on its bottom edge.
			graphics.drawImage(digits[countdown], 4 + (DeviceConfig.screenWidth >> 1), countdownY, 33);
		}
	}

	// Projects a homogeneous world position through the level matrix into map pixels
	public void toScreen(int[] world, int[] out) {
		for (int col = 0; col < 3; col++) {
			out[col] = 0;
			for (int k = 0; k < 4; k++) {
				out[col] += world[k] * background.matrix[k][col] >> 10;
			}
		}
		out[0] >>= 10;
		out[1] >>= 10;
		// Moves the origin to the level centre and negates y, since screen y grows downward.
		out[0] += background.levelWidth >> 1;
		out[1] = (background.levelHeight >> 1) - out[1];
	}

	/**
	 * At the current index A is checked first, then B, then C, so a key advances if any sequence
	 * has it there. Any other key restarts at zero without counting itself as a first key.
	 */
	public void onKeyPressed(int key) {
		setKeyState(key, true);
		if (cheatIndex < cheatCodeA.length && key == cheatCodeA[cheatIndex]) {
			cheatIndex++;
			if (cheatIndex == cheatCodeA.length) {
				player.reachGoal(10000);
				cheatIndex = 0;
			}
		} else if (cheatIndex < cheatCodeB.length && key == cheatCodeB[cheatIndex]) {
			cheatIndex++;
			if (cheatIndex == cheatCodeB.length) {
				GameState.enabled = false;
				showBanner(StringTable.strings[131], elapsed);
				cheatIndex = 0;
			}
		} else if (cheatIndex < cheatCodeC.length && key == cheatCodeC[cheatIndex]) {
			cheatIndex++;
			if (cheatIndex == cheatCodeC.length) {
				Main.recordManager.levelsUnlocked = Main.lastIndex0;
				Main.recordManager.advancedUnlocked = Main.lastIndex1;
				showBanner(StringTable.strings[132], elapsed);
				cheatIndex = 0;
			}
		} else {
			cheatIndex = 0;
		}
	}

	public void onKeyReleased(int key) {
		setKeyState(key, false);
	}

	/**
	 * Bits 1/4 form one axis, 2/8 the other, and 16 is the fire key. Setting a direction clears
	 * its opposite so both are never held together. -2, -3, -5, -9 and -17 are the complements of
	 * 1, 2, 4, 8 and 16.
	 */
	private void setKeyState(int key, boolean pressed) {
		// altKeyMap rotates the directions: up sets 8 instead of 1, down 2 instead of 4, left 4
		// instead of 8, right 1 instead of 2. The opposite bit is cleared on release as well as on
		// press.
		if (altKeyMap) {
			if (key == DeviceConfig.keyUp || key == Canvas.KEY_NUM2) {
				if (pressed) {
					keyFlags |= 8;
				} else {
					keyFlags &= -9;
				}
				keyFlags &= -3;
			} else if (key == DeviceConfig.keyDown || key == Canvas.KEY_NUM8) {
				if (pressed) {
					keyFlags |= 2;
				} else {
					keyFlags &= -3;
				}
				keyFlags &= -9;
			} else if (key == DeviceConfig.keyLeft || key == Canvas.KEY_NUM4) {
				if (pressed) {
					keyFlags |= 4;
				} else {
					keyFlags &= -5;
				}
				keyFlags &= -2;
			} else if (key == DeviceConfig.keyRight || key == Canvas.KEY_NUM6) {
				if (pressed) {
					keyFlags |= 1;
				} else {
					keyFlags &= -2;
				}
				keyFlags &= -5;
			} else if (key == DeviceConfig.keyFire || key == Canvas.KEY_NUM5) {
				if (pressed) {
					keyFlags |= 16;
				} else {
					keyFlags &= -17;
				}
			}
		} else if (key == DeviceConfig.keyUp || key == Canvas.KEY_NUM2) {
			if (pressed) {
				keyFlags |= 1;
			} else {
				keyFlags &= -2;
			}
			keyFlags &= -5;
		} else if (key == DeviceConfig.keyDown || key == Canvas.KEY_NUM8) {
			if (pressed) {
				keyFlags |= 4;
			} else {
				keyFlags &= -5;
			}
			keyFlags &= -2;
		} else if (key == DeviceConfig.keyLeft || key == Canvas.KEY_NUM4) {
			if (pressed) {
				keyFlags |= 8;
			} else {
				keyFlags &= -9;
			}
			keyFlags &= -3;
		} else if (key == DeviceConfig.keyRight || key == Canvas.KEY_NUM6) {
			if (pressed) {
				keyFlags |= 2;
			} else {
				keyFlags &= -3;
			}
			keyFlags &= -9;
		} else if (key == DeviceConfig.keyFire || key == Canvas.KEY_NUM5) {
			if (pressed) {
				keyFlags |= 16;
			} else {
				keyFlags &= -17;
			}
		} else if (key == Canvas.KEY_NUM1) {
			if (pressed) {
				keyFlags |= 1;
				keyFlags |= 8;
			} else {
				keyFlags &= -2;
				keyFlags &= -9;
			}
			keyFlags &= -5;
			keyFlags &= -3;
		} else if (key == Canvas.KEY_NUM3) {
			if (pressed) {
				keyFlags |= 1;
				keyFlags |= 2;
			} else {
				keyFlags &= -2;
				keyFlags &= -3;
			}
			keyFlags &= -5;
			keyFlags &= -9;
		} else if (key == Canvas.KEY_NUM7) {
			if (pressed) {
				keyFlags |= 4;
				keyFlags |= 8;
			} else {
				keyFlags &= -5;
				keyFlags &= -9;
			}
			keyFlags &= -2;
			keyFlags &= -3;
		} else if (key == Canvas.KEY_NUM9) {
			if (pressed) {
				keyFlags |= 4;
				keyFlags |= 2;
			} else {
				keyFlags &= -5;
				keyFlags &= -3;
			}
			keyFlags &= -2;
			keyFlags &= -9;
		}
	}

	/**
	 * Racers are steered and the stage advanced before the player is projected, the camera follows
	 * and the draw list is rebuilt, so drawing uses the new positions. During the countdown only
	 * projection, camera, messages and banner move.
	 */
	public void update(int delta, int playerKeys, int opponentKeys) {
		frameDelta = delta;
		elapsed += frameDelta;
		if (countdown == -1) {
			if (player.timeLeft >= 0 && !player.finished) {
				steerPlayer(player, playerKeys, frameDelta);
			}
			if (opponent != null && opponent.timeLeft >= 0 && !opponent.finished) {
				steerPlayer(opponent, opponentKeys, frameDelta);
			}
			stage.update(frameDelta, elapsed);
		}
		player.getPosition(worldPos);
		worldPos[2] -= 491;
		toScreen(worldPos, screenPos);
		screenPos[0] -= player.getFrameWidth() >> 1;
		screenPos[1] -= 8;
		// Slot 0 is reserved for the player; collectSprites fills from slot 1.
		drawList[0] = player;
		updateCamera(screenPos);
		collectSprites();
		expireMessages(elapsed);
		updateBanner((long) elapsed);

		if (countdown != -1) {
			// With a screen 128 high in single play, the digit starts at 64 and reaches 4 after
			// six updates, which steps the count and resets the height.
			countdownY -= 10;
			if (countdownY < 10) {
				countdown--;
				if (countdown > 0) {
					Main.playSound(1);
				} else if (countdown == 0) {
					Main.playSound(2);
					// Shown once the count hits zero; the label depends on difficulty and
					// timedRun, with the level shown counted from 1.
					String s = "";
					if (canvas.difficulty == 0) {
						s = (canvas.timedRun ? StringTable.strings[133] : StringTable.strings[136]) + " "
								+ (canvas.levelNumber + 1);
					} else if (canvas.difficulty == 1) {
						s = (canvas.timedRun ? StringTable.strings[134] : StringTable.strings[137]) + " "
								+ (canvas.levelNumber + 1);
					} else if (canvas.difficulty == 2) {
						s = (canvas.timedRun ? StringTable.strings[135] : StringTable.strings[138]) + " "
								+ (canvas.levelNumber + 1);
					}
					showBanner(s.toUpperCase(), elapsed);
				}
				// Single play restarts the digit at mid-screen; other roles use a fixed 88.
				if (canvas.networkRole == 0) {
					countdownY = DeviceConfig.screenHeight >> 1;
				} else {
					countdownY = 88;
				}
			}
			// The early return keeps the end-of-round checks from running before the race starts.
			return;
		}

		if (opponent == null) {
			// Solo play: finishing after landing, or with timeLeft at or below 0, passes 1. timeLeft
			// reaching 0 before finishing passes 5 and plays sound 4.
			if (player.finished && player.settled || player.finished && player.timeLeft <= 0) {
				canvas.startCountdown(1, player.timeLeft, player.score);
			} else if (player.timeLeft <= 0) {
				if (!Main.isSoundPlaying(4))
					Main.playSound(4);
				canvas.startCountdown(5, player.timeLeft, player.score);
			}
		} else {
			if (!player.finished && player.timeLeft <= 0 && !warned) {
				if (!Main.isSoundPlaying(4))
					Main.playSound(4);
				warned = true;
			}
			// The round ends only once both racers are finished and settled or out of time.
			if ((player.finished && player.settled || player.timeLeft <= 0)
					&& (opponent.finished && opponent.settled || opponent.timeLeft <= 0)) {
				canvas.finishRound(player.finishTime, opponent.finishTime, player.timeLeft, opponent.timeLeft, player.score,
						opponent.score);
			}
		}
	}

	/**
	 * After the player, adds the opponent and the kind 3 sprites that lie within 30 pixels of the
	 * view. Each gets its projection in its own scratch array, which render reuses.
	 */
	private void collectSprites() {
		drawCount = 1;
		if (opponent != null) {
			opponent.getPosition(tmpPos);
			tmpPos[2] -= 491;
			toScreen(tmpPos, opponent.scratch);
			opponent.scratch[0] -= opponent.getFrameWidth() >> 1;
			opponent.scratch[1] -= 8;
			int dx = opponent.scratch[0] - offsetX;
			int dy = opponent.scratch[1] - offsetY;
			if (-30 <= dx && dx < DeviceConfig.screenWidth + 30 && -30 <= dy
					&& dy < DeviceConfig.screenHeight + 30) {
				drawList[drawCount] = opponent;
				drawCount++;
			}
		}
		for (int s = 0; s < stage.spriteCount; s++) {
			if (stage.sprites[s] == null || stage.sprites[s].kind != 3)
				continue;
			stage.sprites[s].getPosition(tmpPos);
			toScreen(tmpPos, stage.sprites[s].scratch);
			int dx = stage.sprites[s].scratch[0] - offsetX;
			int dy = stage.sprites[s].scratch[1] - offsetY;
			if (-30 <= dx && dx < DeviceConfig.screenWidth + 30 && -30 <= dy
					&& dy < DeviceConfig.screenHeight + 30) {
				drawList[drawCount] = stage.sprites[s];
				drawCount++;
			}
		}
		// Bubble sort by depth so nearer actors are drawn last
		for (int pass = 0; pass < drawCount; pass++) {
			// sorted stays 1 when a pass makes no swap, ending the sort early; the order is by
			// scratch[2], ascending.
			int sorted = 1;
			for (int j = 0; j < drawCount - 1; j++) {
				if (drawList[j].scratch[2] > drawList[j + 1].scratch[2]) {
					Actor tmp = drawList[j];
					drawList[j] = drawList[j + 1];
					drawList[j + 1] = tmp;
					sorted = 0;
				}
			}
			if (sorted != 0)
				break;
		}
	}

	/**
	 * Bits 2 and 8 give the x sign and 1 and 4 the y sign. Diagonals use 5656, about 8000 divided
	 * by the square root of two, so the push is as long as a straight move.
	 */
	public void steerPlayer(PlayerSprite player, int keys, int speed) {
		if ((keys & 2) != 0) {
			if ((keys & 1) != 0) {
				player.move(5656, 5656, speed);
			} else if ((keys & 4) != 0) {
				player.move(5656, -5656, speed);
			} else {
				player.move(8000, 0, speed);
			}
		} else if ((keys & 8) != 0) {
			if ((keys & 1) != 0) {
				player.move(-5656, 5656, speed);
			} else if ((keys & 4) != 0) {
				player.move(-5656, -5656, speed);
			} else {
				player.move(-8000, 0, speed);
			}
		} else if ((keys & 1) != 0) {
			player.move(0, 8000, speed);
		} else if ((keys & 4) != 0) {
			player.move(0, -8000, speed);
		}
	}

	public void clearKeys() {
		keyFlags = 0;
	}

	public void clearMessageSlots() {
		for (int slot = 0; slot < 5; slot++) {
			messageData[slot][0] = -1;
		}
	}

	public void pause() {
		clearKeys();
	}

	public void resume() {
		clearKeys();
	}

	/**
	 * Repeated multiplication; exp 0 gives 1. The digit routines call it only with base 10.
	 */
	private int power(int value, int exp) {
		int result = 1;
		for (; exp > 0; exp--) {
			result *= value;
		}
		return result;
	}

	/**
	 * The message appears at the player's projected position and starts rising from there.
	 */
	public void showMessage(String text) {
		addMessage(text, screenPos[0], screenPos[1], elapsed);
	}

	/**
	 * A free slot is used first; when all five are busy, the one with the smallest start time, the
	 * oldest, is overwritten.
	 */
	private void addMessage(String text, int posX, int posY, int startTime) {
		int slot = -1;
		for (int i = 0; i < 5; i++) {
			if (messageData[i][0] == -1) {
				slot = i;
				break;
			}
		}
		if (slot == -1) {
			int oldest = 100000000;
			for (int i = 0; i < 5; i++) {
				if (messageData[i][0] < oldest) {
					oldest = messageData[i][0];
					slot = i;
				}
			}
		}
		if (slot >= 0) {
			messageData[slot][0] = startTime;
			messageData[slot][1] = posX;
			messageData[slot][2] = posY;
			messages[slot] = text;
		}
	}

	/**
	 * Frees slots more than 2000 units old.
	 */
	private void expireMessages(int now) {
		for (int slot = 0; slot < 5; slot++) {
			if (messageData[slot][0] != -1 && now - messageData[slot][0] > 2000) {
				messageData[slot][0] = -1;
			}
		}
	}

	private void drawMessages(Graphics graphics, int now, int camX, int camY) {
		graphics.setFont(messageFont);
		for (int slot = 0; slot < 5; slot++) {
			if (messageData[slot][0] == -1)
				continue;
			int age = now - messageData[slot][0];
			// Text rises 60 pixels per 1000 units of age; at age 500 it is 30 pixels above its
			// start.
			int rise = messageData[slot][2] - (age * 60 / 1000);
			int sx = messageData[slot][1] - camX;
			int sy = rise - camY;
			graphics.setColor(0);
			// A black copy one pixel down-right gives a shadow under the white text.
			graphics.drawString(messages[slot], sx + 1, sy + 1, 33);
			graphics.setColor(16777215);
			graphics.drawString(messages[slot], sx, sy, 33);
		}
	}

	/**
	 * A new banner is ignored while one is still scrolling.
	 */
	public void showBanner(String text, long start) {
		if (bannerText == null || bannerX < 0) {
			bannerText = text.toUpperCase();
			// The right edge starts beyond the screen by the text width plus 2, so the text enters
			// from off screen.
			bannerX = DeviceConfig.screenWidth + messageFont.stringWidth(bannerText) + 2;
			bannerStart = start;
		}
	}

	/**
	 * Moves left 100 pixels per 1000 units; with a screen 128 wide and text 60 wide it starts at
	 * 190 and clears just after 1900 units.
	 */
	public void updateBanner(long now) {
		if (bannerText != null) {
			bannerX = DeviceConfig.screenWidth + messageFont.stringWidth(bannerText) + 2
					- (int) ((now - bannerStart) * 100L / 1000L);
			if (bannerX < 0) {
				bannerText = null;
			}
		}
	}

	private void drawBanner(Graphics graphics) {
		if (bannerText == null || bannerX < 0)
			return;
		graphics.setFont(messageFont);
		graphics.setColor(0);
		// Anchor 40 places bannerX on the text's right edge and the bottom at mid-screen.
		graphics.drawString(bannerText, bannerX + 1, (DeviceConfig.screenHeight >> 1) + 1, 40);
		graphics.setColor(16777215);
		graphics.drawString(bannerText, bannerX, DeviceConfig.screenHeight >> 1, 40);
	}

	/**
	 * digitCount is a minimum width: shorter values are zero padded and longer ones grow it. Value
	 * 7 with width 2 starts at place 10 and draws 0 then 7. Returns the width drawn.
	 */
	private int drawNumber(Graphics graphics, int startX, int y, int value, int digitCount) {
		int originX = startX;
		if (--digitCount < 0) {
			digitCount = 0;
		}
		for (; power(10, digitCount + 1) <= value && digitCount < 10; digitCount++) {
		}
		for (int place = power(10, digitCount); place >= 1; place /= 10) {
			int digit = value / place;
			// Digits outside 0 to 9 are not drawn.
			if (digit >= 0 && digit < 10) {
				graphics.drawImage(digits[digit], startX, y, 20);
				startX += digits[digit].getWidth();
			}
			value %= place;
		}
		return startX - originX;
	}

	/**
	 * Same digit walk as drawNumber but only sums widths, so the two must stay in step for the
	 * right alignment in render.
	 */
	private int measureNumber(int value, int digitCount) {
		int width = 0;
		if (--digitCount < 0) {
			digitCount = 0;
		}
		for (; power(10, digitCount + 1) <= value && digitCount < 10; digitCount++) {
		}
		for (int place = power(10, digitCount); place >= 1; place /= 10) {
			int digit = value / place;
			if (digit >= 0 && digit < 10) {
				width += digits[digit].getWidth();
			}
			value %= place;
		}
		return width;
	}

	public void updateStage() {
		stage.reset();
	}
}

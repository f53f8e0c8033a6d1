/*
 * Draws one ranked name and score row and, while focused, lets the player retype the name by
 * multi-tap on the number keys. onKey sends digit and star presses to pressKey, which stores a key
 * index and a letter index per character in slots. refreshText then turns the slots back into
 * typedText and the label. update commits the pending letter once 1500 ms pass without a press,
 * and onTick clears the slots and reloads them from typedText. The layout values and the uppercase
 * flag are static, so every row shares them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NameInputRow extends Widget {
	public static int selectedColor = 0xF00000;
	public static int textInset = 5;
	public static int thumbOffset = 20;
	public static int rightMargin = 5;
	public static int countOffset = 70;
	public static int baselineOffset = 2;
	
	public int slotX;
	public String typedText;
	public int index;
	public PlayerRecord item;
	public String countText;

	public Font boldFont;
	public Font plainFont;
	/**
	 * Every constructor resets this to true and the pound key flips it; when it is false, onKey
	 * adds 11 so keys use the second half of keyLetters.
	 */
	public static boolean uppercase;

	/**
	 * Holds 22 letter groups: indices 0-9 for keys 0-9, 10 for star, and 11-21 for the same keys
	 * when uppercase is off.
	 */
	public String[] keyLetters;
	public int slotCount;
	public int cursor;
	/**
	 * Each slot is a [key index, letter index] pair, and -1 marks it empty. slotCount counts the
	 * used slots, and cursor is the slot that a repeated press edits.
	 */
	public int[][] slots;
	/**
	 * Time after which update commits the current letter; -1 means no letter is pending.
	 */
	public long commitTime;
	public Image backBuffer;
	
	public NameInputRow(PlayerRecord r, int id, int x, int i, boolean editing) {
		super(true);
		
		// Device 6 rewrites the shared static layout for all rows and later draws the score live
		// instead of building backBuffer.
		if(DeviceConfig.deviceId==6){
			selectedColor = 0xff0000;
			baselineOffset = -1;
			textInset = 5;
			thumbOffset = 25;
			rightMargin = 5;
			countOffset = 100;
		}
		
		item = r;
		label = "" + (i + 1) + ". " + item.name;
		this.typedText = item.name;
		hint = label;
		slotX = x;
		index = i;
		this.id = id;
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		focused = editing;
		pressed = editing;
		uppercase = true;
		if (pressed) {
		}
		commitTime = -1L;
		slotCount = 0;
		cursor = 0;
		slots = new int[GameConfig.nameLength][];
		for (int slot = 0; slot < GameConfig.nameLength; slot++) {
			slots[slot] = new int[2];
		}
		keyLetters = new String[22];
		keyLetters[0] = StringTable.strings[89];
		keyLetters[1] = StringTable.strings[90];
		keyLetters[2] = StringTable.strings[91];
		keyLetters[3] = StringTable.strings[92];
		keyLetters[4] = StringTable.strings[93];
		keyLetters[5] = StringTable.strings[94];
		keyLetters[6] = StringTable.strings[95];
		keyLetters[7] = StringTable.strings[96];
		keyLetters[8] = StringTable.strings[97];
		keyLetters[9] = StringTable.strings[98];
		keyLetters[10] = StringTable.strings[143];
		keyLetters[11] = StringTable.strings[144];
		keyLetters[12] = StringTable.strings[145];
		keyLetters[13] = StringTable.strings[146];
		keyLetters[14] = StringTable.strings[147];
		keyLetters[15] = StringTable.strings[148];
		keyLetters[16] = StringTable.strings[149];
		keyLetters[17] = StringTable.strings[150];
		keyLetters[18] = StringTable.strings[151];
		keyLetters[19] = StringTable.strings[152];
		keyLetters[20] = StringTable.strings[153];
		keyLetters[21] = StringTable.strings[154];
		countText = "" + item.score;
		
		if(DeviceConfig.deviceId != 6){
			// Pre-renders the unselected score side: the fill color shows through rowImage, the
			// score is drawn on top, and the image goes to Main.removeColor with that same fill
			// color.
			this.backBuffer = Image.createImage(Widget.rowImage.getWidth(), Widget.rowImage.getHeight());
			Graphics g = this.backBuffer.getGraphics();
			g.setColor(selectedColor);
			g.fillRect(0, 0, Widget.rowImage.getWidth(), Widget.rowImage.getHeight());
			g.drawImage(Widget.rowImage, 0, 0, Graphics.TOP|Graphics.LEFT);
			g.setFont(plainFont);
			g.setColor(0xffffff);
			// Render right-anchors this image at slideX + countOffset, so x = width -
			// countOffset - rightMargin puts the text at slideX - rightMargin, the same spot
			// as the live-drawn count.
			g.drawString(countText, (this.backBuffer.getWidth() - NameInputRow.countOffset ) - NameInputRow.rightMargin, NameInputRow.baselineOffset, Graphics.TOP|Graphics.RIGHT);
			this.backBuffer = Main.removeColor(this.backBuffer, selectedColor);
		}
	}
	
	public void render(Graphics g, int y) {
		// The label side moves left as slideX grows, while the score side, anchored at slideX,
		// moves right.
		int x = DeviceConfig.screenWidth - slideX;
		Font f;
		// A nonzero y selects the bold font, the cursor underline and the live-drawn score; zero
		// uses the plain font and, off device 6, the cached backBuffer.
		if(y != 0){
			f = boldFont;
		} else {
			f = plainFont;
		}
		g.setFont(f);
		g.setColor(0xffffff);
		g.drawImage(Widget.rowImage, (x - NameInputRow.thumbOffset), top, Graphics.TOP|Graphics.LEFT);
		g.drawString(label, x + NameInputRow.textInset, top + NameInputRow.baselineOffset, Graphics.TOP|Graphics.LEFT);
		if (focused && y != 0) {
			int ty = top + Widget.rowImage.getHeight() - 2;
			// The 3 skips a rank prefix such as "1. ", so with cursor 2 the width of "1. AB" puts
			// the underline, one "M" wide, under the third typed character.
			int off = f.substringWidth(label, 0, cursor + 3);
			int tx = x + NameInputRow.textInset + off + 1;
			g.drawLine(tx, ty, tx + f.stringWidth("M"), ty);
		}
		
		if(y != 0){
			g.drawImage(Widget.rowImage, (slideX + NameInputRow.countOffset), top, Graphics.TOP|Graphics.RIGHT);
			g.drawString(countText, slideX - NameInputRow.rightMargin, top + NameInputRow.baselineOffset, Graphics.TOP|Graphics.RIGHT);
		} else {
			if(DeviceConfig.deviceId != 6){
				g.drawImage(this.backBuffer, (slideX + NameInputRow.countOffset), top, Graphics.TOP|Graphics.RIGHT);
			} else{
				g.drawImage(Widget.rowImage, (slideX + NameInputRow.countOffset), top, Graphics.TOP|Graphics.RIGHT);
				g.drawString(countText, slideX - NameInputRow.rightMargin, top + NameInputRow.baselineOffset, Graphics.TOP|Graphics.RIGHT);
			}
		}
	}
	
	public int getHeight() {
		return Widget.rowImage.getHeight();
	}
	
	public void pressKey(long time, int keycode) {
		commitTime = -1L;
		// KEY_NUM0 gives index 0; onKey has already turned star into 58 (index 10) and added 11
		// when uppercase is off.
		int k = keycode - Canvas.KEY_NUM0;
		// A different key starts a new character. Example from an empty row: pressing 2 sets
		// slotCount to 1 with cursor 0; pressing 2 again only cycles the letter; pressing 3 moves
		// cursor to 1 and slotCount to 2. Once the row is full, a new key overwrites the cursor
		// slot.
		if (slots[cursor][0] != k) {
			if (slotCount < GameConfig.nameLength) {
				if (slotCount > cursor) {
					cursor++;
				}
				slotCount++;
			}
			slots[cursor][0] = k;
			slots[cursor][1] = -1;
		}
		// Every press restarts the 1500 ms commit window.
		commitTime = time + 1500L;
		// The first press on a new slot moves the letter index from -1 to 0. An empty group leaves
		// it at -1, and refreshText stops there.
		if (keyLetters[slots[cursor][0]].length() > 0) {
			slots[cursor][1] = (slots[cursor][1] + 1) % keyLetters[slots[cursor][0]].length();
		}
	}

	public void backspace() {
		commitTime = -1L;
		// The cursor steps back only when it sits on the empty slot after a commit. Example: after
		// committing "AB", slotCount 2 and cursor 2 become 1 and 1.
		if (cursor > 0 && cursor >= slotCount) {
			cursor--;
		}
		if (slotCount > 0) {
			slotCount--;
			slots[slotCount][0] = -1;
			slots[slotCount][1] = -1;
		}
	}

	public void refreshText() {
		if (focused) {
			typedText = "";
			for (int i = 0; i < slotCount; i++) {
				// Stops at the first empty slot, so later slots add nothing to the text.
				if (slots[i][1] == -1 || slots[i][0] == -1) {
					break;
				}
				typedText = typedText.concat(String.valueOf(keyLetters[slots[i][0]].charAt(slots[i][1])));
			}
			label = "" + (index + 1) + ". " + typedText;
		}
	}

	public void onTick(long time) {
		commitTime = -1L;
		slotCount = 0;
		cursor = 0;
		for (int i = 0; i < GameConfig.nameLength; i++) {
			slots[i][0] = -1;
			slots[i][1] = -1;
		}

		if (focused) {
			// typedText must be no longer than GameConfig.nameLength, the slot count. Only
			// upper-case keys 0-9 are searched, and an unmatched character stops the mapping while
			// slotCount still takes the full length.
			for (int x = 0; x < typedText.length(); x++) {
				char c = typedText.charAt(x);
				boolean found = false;
				for (int k = 0; !found && k < 10; k++) {
					for (int l = 0; !found && l < keyLetters[k].length(); l++) {
						if (keyLetters[k].charAt(l) == c) {
							found = true;
							slots[x][0] = k;
							slots[x][1] = l;
						}
					}
				}
				if (!found) {
					break;
				}
			}
			// slotCount takes the full text length even when the search stopped early, and cursor
			// sits after the last character unless the name is already full.
			slotCount = typedText.length();
			cursor = slotCount;
			if (cursor >= GameConfig.nameLength) {
				cursor = GameConfig.nameLength - 1;
			}
			label = "" + (index + 1) + ". " + typedText;
		}
	}
	public void advanceCursor() {
		// When the row is full the cursor stays on the last slot, so later keys overwrite it.
		if (slotCount < GameConfig.nameLength) {
			cursor++;
			// Clearing the new slot makes the next press start a new character, even with the same
			// key.
			slots[cursor][0] = -1;
			slots[cursor][1] = -1;
		}
	}
	
	public void onKey(int keycode, long time) {
		// Keys are ignored unless the row is focused.
		if (!focused) {
		} else if ((Canvas.KEY_NUM0 <= keycode && keycode <= Canvas.KEY_NUM9) || Canvas.KEY_STAR == keycode ) {
			if (Canvas.KEY_STAR == keycode) {
				keycode = 58;
			}
			if (!uppercase) {
				keycode += 11;
			}
			pressKey(time, keycode);
			refreshText();
		} else if (keycode == DeviceConfig.keyLeft || keycode == DeviceConfig.keySoftRight) {
			backspace();
			refreshText();
		} else if ( Canvas.KEY_POUND == keycode ) {
			if (uppercase) {
				uppercase = false;
			} else {
				uppercase = true;
			}
		}
	}
	
	public void update(long time) {
		// Commits only when a letter is pending and its window has passed.
		if (focused && commitTime != -1L && time > commitTime) {
			advanceCursor();
			commitTime = -1L;
		}
	}
	
	public String getText() {
		return typedText;
	}
}

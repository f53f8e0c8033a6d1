/*
 * Runs the game as a MIDlet: on first start it loads the shared widget images, creates the game
 * canvas as the only screen and builds a 1024-entry curve lookup, and on later starts it only
 * re-notifies the current screen. Screens are switched by index or label through showScreen, which
 * calls leave on the outgoing screen and enter on the incoming one. Static state is shared with
 * the rest of the game: the display, one player per sound with at most one tracked as playing, the
 * saved settings and three five-entry high-score tables kept in record stores. Text wrapping,
 * shadowed centred drawing, truncation and colour-keying helpers serve the screens.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements PlayerListener
{
    /**
     * No bounds check, so i must be a valid index into screens.
     */
    public BaseScreen getScreen(int i)
    {
        return (BaseScreen)screens.elementAt(i);
    }

    /**
     * Linear search; returns the first screen whose label equals s, or -1 when none matches.
     */
    public int indexOfScreen(String s)
    {
        for(int i = 0; i < screens.size(); i++)
            if(((BaseScreen)screens.elementAt(i)).getLabel().equals(s))
                return i;

        return -1;
    }

    /**
     * Returns false both for an unknown label and when that screen is already shown in mode i.
     */
    public synchronized boolean showScreenByName(String s, int i)
    {
        int j = indexOfScreen(s);
        if(j != -1)
            return showScreen(j, i);
        else
            return false;
    }

    /**
     * Returns false without calling leave or enter when the same screen is requested in the same
     * mode. Otherwise it returns true, and i must be a valid screen index.
     */
    public synchronized boolean showScreen(int i, int j)
    {
        if(i == currentIndex && j == currentMode)
            return false;
        BaseScreen next = (BaseScreen)screens.elementAt(i);
        BaseScreen previous = null;
        if(currentIndex != -1)
        {
            previous = (BaseScreen)screens.elementAt(currentIndex);
            // The outgoing screen is told before currentIndex changes. enter then sees the new
            // index but still the old currentMode. The first screen gets a null previous.
            previous.leave(next, j);
        }
        currentIndex = i;
        next.enter(j, previous);
        currentMode = j;
        return true;
    }

    public void onInit()
    {
    }

    // Maps 0..1023 onto a curve symmetric around 512, averaging two neighbouring table entries
    private int curveAt(int i)
    {
        // Example: i = 512 gives j = 1, k = 0, l = 1, so (0 + 32) / 2 + 512 = 528. i = 1023 gives
        // k = l = 256, clamped to 255, so 511 + 512 = 1023.
        if(i >= 512)
        {
            int j = i - 511;
            int k = j / 2;
            int l = (j + 1) / 2;
            if(k < 0)
                k = 0;
            if(l < 0)
                l = 0;
            if(k >= _curveTable.length)
                k = _curveTable.length - 1;
            if(l >= _curveTable.length)
                l = _curveTable.length - 1;
            return (_curveTable[k] + _curveTable[l]) / 2 + 512;
        }
        // Lower half mirrors the upper. Example: i = 511 gives k = l = 0, so 511 - 0 = 511. i = 0
        // gives j = 511, k = 255, l = 256 clamped to 255, so 511 - 511 = 0.
        int j = 511 - i;
        int k = j / 2;
        int l = (j + 1) / 2;
        if(k < 0)
            k = 0;
        if(l < 0)
            l = 0;
        if(k >= _curveTable.length)
            k = _curveTable.length - 1;
        if(l >= _curveTable.length)
            l = _curveTable.length - 1;
        return 511 - (_curveTable[k] + _curveTable[l]) / 2;
    }

    /**
     * Fills curveLookup once at start, so callers index an array rather than averaging table
     * entries on each use.
     */
    private void buildCurveTable()
    {
        curveLookup = new int[1024];
        for(int i = 0; i < 1024; i++)
            curveLookup[i] = curveAt(i);
    }

    /**
     * Any exception during start is swallowed, so a failure leaves the MIDlet running without an
     * error shown.
     */
    public void startApp() throws MIDletStateChangeException
    {
        try
        {
            // initialized is static and only set after every step succeeds, so an exception part
            // way through repeats the whole setup on the next start.
            if(!initialized)
            {
                m3gSupported = System.getProperty("microedition.m3g.version") != null;
                onInit();
                DeviceConfig.initLocale();
                // Widget images are loaded before the canvas is created. loadImage returns null
                // for a chunk that cannot be read.
                Widget.buttonFaceImage = loadImage(17);
                Widget.greyedButtonImage = loadImage(10);
                Widget.selectedButtonImage = loadImage(8);
                Widget.panelImage = loadImage(13);
                Widget.rowImage = loadImage(16);
                MarbleGameCanvas canvas = new MarbleGameCanvas();
                screens.addElement(canvas);
                DeviceConfig.initScreen(canvas);
                // Only for device 6 is the name length changed to 8.
                if(DeviceConfig.deviceId == 6)
                    GameConfig.nameLength = 8;
                buildCurveTable();
                initialized = true;
                // display is assigned before the first screen is shown, so code run from enter
                // sees it set.
                display = Display.getDisplay(this);
                showScreenByName("S", 33);
            } else
            {
                // Resume path: the current screen is assumed to be the game canvas.
                MarbleGameCanvas canvas = (MarbleGameCanvas)getScreen(currentIndex);
                canvas.showNotify();
            }
        }
        catch(Exception e)
        {
        }
    }

    public void pauseApp()
    {
        MarbleGameCanvas canvas = (MarbleGameCanvas)getScreen(currentIndex);
        canvas.hideNotify();
    }

    public void destroyApp(boolean flag) throws MIDletStateChangeException
    {
        // Progress is saved only when the canvas is in screen state 13 or 14. Other states exit
        // without saving.
        if(MarbleGameCanvas.instance.screenState == 13 || MarbleGameCanvas.instance.screenState == 14)
        {
            MarbleGameCanvas.instance.saveProgress();
        }
        display.setCurrent(null);
        notifyDestroyed();
    }

    /**
     * Wraps destroyApp so that callers need not handle its checked exception.
     */
    public void quit()
    {
        try
        {
            destroyApp(true);
        }
        catch(Exception e) { }
    }

    public Main()
    {
        screens = new Vector();
        // -1 marks that no screen has been shown yet, so the first showScreen call has no previous
        // screen.
        currentIndex = -1;
        currentMode = -1;
        initialized = false;
        // initSounds registers this instance as the listener of every player, so the MIDlet must
        // be constructed before sounds are set up.
        instance = this;
    }

    /**
     * Decodes the resource chunk numbered i. Any read or decode error yields null instead of an
     * exception.
     */
    public static Image loadImage(int i)
    {
        Image image = null;
        try
        {
            byte[] data = ResourceLoader.readChunk(i);
            image = Image.createImage(data, 0, data.length);
        }
        catch(Exception e) { }
        return image;
    }

    /**
     * Creates the player array afresh, so every slot starts null. Entry i of the sound pack
     * becomes MIDI player i. A slot that fails to build stays null, and playSound and stopSound
     * then skip it.
     */
    public static void initSounds()
    {
        players = new Player[25];
        for(int i = 0; i < 25; i++)
        {
            try
            {
                if(players[i] == null)
                {
                    players[i] = Manager.createPlayer(ResourceLoader.openEntry("sounds.pcf", i), "audio/midi");
                    players[i].addPlayerListener(instance);
                    players[i].realize();
                    // A loop count of 1 makes each sound play once per start.
                    players[i].setLoopCount(1);
                }
            }
            catch(Exception e) { }
        }

    }

    /**
     * True only when i is the sound last started by playSound and its player has moved past time
     * zero.
     */
    public static boolean isSoundPlaying(int i)
    {
        if(playingSound == i)
            return players[i].getMediaTime() != 0L;
        else
            return false;
    }

    public static void ignoreSoundEvent(int i, int j)
    {
    }

    /**
     * Only one sound is tracked at a time: any sound still tracked is stopped before the new one
     * is prefetched and started. Exceptions are ignored, so playingSound keeps its old value when
     * start fails.
     */
    public static void playSound(int i)
    {
        try
        {
            if(players[i] == null)
                return;
            // With sound switched off (soundIndex 0) and fastPath set, nothing plays and
            // playingSound is cleared.
            if(recordManager.soundIndex == 0 && MarbleGameCanvas.fastPath)
            {
                playingSound = -1;
                return;
            }
            if(playingSound != -1)
                stopSound(playingSound);
            players[i].prefetch();
            players[i].start();
            playingSound = i;
        }
        catch(Exception e) { }
    }

    /**
     * Stops the player but leaves playingSound unchanged. playSound overwrites it on the next
     * start.
     */
    public static void stopSound(int i)
    {
        try
        {
            if(players[i] == null)
                return;
            players[i].stop();
        }
        catch(Exception e) { }
    }

    public void playerUpdate(Player player, String event, Object eventData)
    {
        if(event == "deviceAvailable")
            if(playingSound == 0)
                playSound(playingSound);
    }

    /**
     * The score tables are created before any store is read, because loadScores and resetScores
     * fill them by level.
     */
    public static void initRecords()
    {
        recordManager = new SaveData();
		initScoreTables() ; 
        loadRecord("MarbleMadnessInfo");
		loadScores("MarbleMadnessScoreGold") ;
		loadScores("MarbleMadnessScorePlatinum") ;
		loadScores("MarbleMadnessScoreChase") ;

    }

    /**
     * Reads the settings store s into recordManager. A store that cannot be opened, or that does
     * not hold exactly 12 records, is deleted and rewritten from recordManager's current values
     * before it is read. Returns false on any failure.
     */
    public static boolean loadRecord(String s)
    {
        try
        {
            if(recordManager == null)
                recordManager = new SaveData();
            RecordStore store;
            try
            {
                store = RecordStore.openRecordStore(s, false);
            } 
            catch(Exception e)
            {
                resetRecordStore(s);
                store = RecordStore.openRecordStore(s, false);
                if(store == null)
                    return false;
            }
            if(store.getNumRecords() != 12)
            {
                store.closeRecordStore();
                resetRecordStore(s);
                try
                {
                    store = RecordStore.openRecordStore(s, false);
                }
                catch(Exception e)
                {
                    store = null;
                    return false;
                }
            }
            if(recordManager.load(store))
            {
                store.closeRecordStore();
                return true;
            } else
            {
                store.closeRecordStore();
                return false;
            }
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Errors from deleting a missing store and from rewriting it are both ignored. After this call
     * the store holds whatever recordManager currently contains.
     */
    public static void resetRecordStore(String s)
    {
        if(recordManager == null)
            recordManager = new SaveData();
        try
        {
            RecordStore.deleteRecordStore(s);
        }
        catch(Exception e) { }
        try
        {
            RecordStore store = RecordStore.openRecordStore(s, true);
            recordManager.save(store);
            store.closeRecordStore();
        }
        catch(Exception e) { }
    }

    /**
     * Each table starts empty with capacity 5, growing by 5.
     */
    private static void initScoreTables()
    {
		highScores = new Vector[3] ; 
		highScores[0] = new Vector(5,5) ; 
		highScores[1] = new Vector(5,5) ; 
		highScores[2] = new Vector(5,5) ; 
    }
    /**
     * Scans the first five entries of the level's table and inserts the new record before the
     * first one with a strictly lower score, returning that rank. A tie goes below the existing
     * entry. Entries are shifted down, not removed, so the table grows by one. Returns -1 when no
     * entry of the top five is beaten.
     */
    public static int insertScore(int level, String name, int score)
    {
		for(int i=0;i<5;i++ )
		{
			 if (((PlayerRecord)highScores[level].elementAt(i)).score < score)
			 {
				highScores[level].insertElementAt(new PlayerRecord(name, score), i) ; 
				return i ; 
			 }
		}
		return -1 ; 
    }


    /**
     * Mirrors loadRecord for a score store: an unopenable store, or one without exactly 10
     * records, is rebuilt with resetScores and then reopened. Five PlayerRecords are then read by
     * index into the level's table. Returns false on any failure.
     */
    public static boolean loadScores(String s)
    {
        try
        {
			if (highScores == null)
				initScoreTables() ;
            RecordStore store;
            try
            {
                store = RecordStore.openRecordStore(s, false);
            } 
            catch(Exception e)
            {
                resetScores(s);
                store = RecordStore.openRecordStore(s, false);
                if(store == null)
                    return false;
            }
            if(store.getNumRecords() != 10)
            {
                store.closeRecordStore();
                resetScores(s);
                try
                {
                    store = RecordStore.openRecordStore(s, false);
                }
                catch(Exception e)
                {
                    store = null;
                    return false;
                }
            }
			int level = ( s == "MarbleMadnessScoreGold" ? 0 : ( s == "MarbleMadnessScorePlatinum" ? 1 : 2 ) ) ; 
			// The table is refilled from the store, so the defaults that resetScores put in memory
			// are not kept twice.
			highScores[level].removeAllElements() ; 
            for(int i=0;i<5;i++)
			{
				PlayerRecord record = new PlayerRecord() ; 
				// On a failed read the table is left holding only the entries read so far.
				if (!record.loadRecord(store, i))
				{
					store.closeRecordStore();
					return false ; 
				}

				highScores[level].addElement(record) ; 
			}
			store.closeRecordStore();
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }
    /**
     * Deletes the score store s and writes the level's first five in-memory entries back into a
     * new one. When the table is empty, five defaults from 5000 down to 1000 are added first.
     */
    public static void resetScores(String s)
    {
        if(highScores == null)
           initScoreTables() ; 
		int level = ( s == "MarbleMadnessScoreGold" ? 0 : ( s == "MarbleMadnessScorePlatinum" ? 1 : 2 ) ) ; 
        try
        {
            RecordStore.deleteRecordStore(s);
        }
        catch(Exception e) { }
		// Defaults go into the in-memory table when it holds no entries yet: on a first start, or
		// when a store with the wrong record count is rebuilt.
		if (highScores[level].isEmpty())
		{
			highScores[level].addElement(new PlayerRecord("PLAYER1", 5000)) ; 
			highScores[level].addElement(new PlayerRecord("PLAYER2", 4000)) ; 
			highScores[level].addElement(new PlayerRecord("PLAYER3", 3000)) ; 
			highScores[level].addElement(new PlayerRecord("PLAYER4", 2000)) ; 
			highScores[level].addElement(new PlayerRecord("PLAYER5", 1000)) ; 
		}
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(s, true);
			for (int i=0;i<5;i++)
			{
				// Writing stops at the first entry that fails to save, which leaves a store with
				// fewer records. The next loadScores then rebuilds it again.
				if(!((PlayerRecord) highScores[level].elementAt(i)).saveRecord(store))
				{
					store.closeRecordStore();
					return ; 
				}
            }
            	store.closeRecordStore();
        }
        catch(Exception e)
        {
            // store is still null if opening failed. The resulting exception is swallowed by the
            // inner catch.
            try
            {
                store.closeRecordStore();
            }
            catch(Exception e2) { }
        }
	}




    /**
     * Breaks text into lines that fit maxWidth, replacing the contents of lines. '\n' always ends
     * a line. When a character would overflow, the line is cut at its last space and the remainder
     * carries over. Example: with room for 10 characters, "hello big world" gives "hello big" and
     * "world".
     */
    public static void wrapText(String text, javax.microedition.lcdui.Font font, int maxWidth, Vector lines)
    {
        lines.setSize(0);
        String line = "";
        try
        {
            for(int i = 0; i < text.length(); i++)
            {
                char ch = text.charAt(i);
                if(ch == '\n')
                {
                    lines.addElement(line);
                    line = "";
                } else
                {
                    if(font.stringWidth((new StringBuffer()).append(line).append(ch).toString()) > maxWidth)
                    {
                        // A space that overflows ends the line and is dropped, so the next line
                        // does not begin with it.
                        if(ch == ' ')
                        {
                            lines.addElement(line);
                            line = "";
                            continue;
                        }
                        int lastSpace = line.lastIndexOf(32);
                        // With no usable space to break at (lastSpace 0 or -1), the whole line is
                        // emitted and the character starts a new one, so a long word is split
                        // mid-word.
                        if(lastSpace <= 0)
                        {
                            lines.addElement(line);
                            line = (new StringBuffer()).append("").append(ch).toString();
                            continue;
                        }
                        String head = line.substring(0, lastSpace);
                        lines.addElement(head);
                        line = line.substring(lastSpace + 1);
                    }
                    line = (new StringBuffer()).append(line).append(ch).toString();
                }
            }

            // A trailing newline leaves an empty line that is not added.
            if(line.length() > 0)
                lines.addElement(line);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws lines centred horizontally in a box of the given width, each in white over a black
     * copy offset by one pixel. Lines stop once the next would pass the bottom of height, so
     * overflow is cut off, not clipped mid-line.
     */
    public static void drawLines(javax.microedition.lcdui.Graphics g, Vector lines, int x, int y, javax.microedition.lcdui.Font font, int width, int height)
    {
        int top = y;
        g.setFont(font);
        int lineHeight = font.getHeight();
        int i = 0;
        for(; i < lines.size() && y + lineHeight <= top + height; i++)
        {
            String line = (String)lines.elementAt(i);
            g.setColor(0);
            // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so x names the centre of each line.
            g.drawString(line, x + width / 2 + 1, y + 1, 17);
            g.setColor(0xffffff);
            g.drawString(line, x + width / 2, y, 17);
            y += lineHeight;
        }

    }

    /**
     * Returns a new image in which every pixel whose RGB equals color becomes fully transparent.
     * Alpha is ignored in the comparison, and the source image is not changed.
     */
    public static Image removeColor(Image image, int color)
    {
        int count = image.getWidth() * image.getHeight();
        int pixels[] = new int[count];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for(int i = 0; i < count; i++)
            if((pixels[i] & 0xffffff) == color)
                pixels[i] = 0;

        image = Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
        return image;
    }

    /**
     * Returns the string unchanged when it is narrower than i. Otherwise it drops characters from
     * the end and appends "..." until the result fits, giving just "..." when no prefix fits.
     * Example: "ABCDEFG" too wide by two characters may become "ABCD...".
     */
    public static String truncateText(String string, javax.microedition.lcdui.Font font, int i)
    {
        if(string == null)
            return null;
        String result = string;
        int j = font.stringWidth(string);
        if(j < i)
            return string;
        int k = string.length();
        while(k > 0 && j > i) 
        {
            k--;
            result = (new StringBuffer()).append(string.substring(0, k)).append("...").toString();
            j = font.stringWidth(result);
        }
        return result;
    }

    /**
     * Every screen shown by showScreen. The game canvas is added first, at index 0.
     */
    public Vector screens;

    /**
     * Index into screens of the screen now shown, or -1 before the first one.
     */
    public int currentIndex;

    public int currentMode;

    public static Main instance;

    public static Display display;

    public static boolean initialized;

    public static final int lastIndex0;

    public static final int lastIndex1;

    public static final int lastIndex2;

    public static boolean m3gSupported;

    public static SaveData recordManager;

    /**
     * Three score tables indexed 0, 1 and 2 for the Gold, Platinum and Chase stores.
     */
    public static Vector highScores[];

    /**
     * Index of the sound last started by playSound, or -1 when none is tracked.
     */
    public static int playingSound = -1;

    public static int pendingSound = -1;

    public static Player[] players;

    /**
     * 256 entries, read in pairs by curveAt. Index 255 holds 511, so both halves of the curve end
     * at the range limits.
     */
    private static final short[] _curveTable = {
        0, 32, 45, 55, 64, 72, 78, 85, 91, 96, 
        101, 106, 111, 115, 120, 124, 128, 132, 136, 139, 
        143, 147, 150, 153, 157, 160, 163, 166, 169, 172, 
        175, 178, 181, 184, 187, 189, 192, 195, 197, 200, 
        202, 205, 207, 210, 212, 215, 217, 219, 222, 224, 
        226, 229, 231, 233, 235, 237, 239, 242, 244, 246, 
        248, 250, 252, 254, 256, 258, 260, 262, 264, 266, 
        268, 270, 272, 273, 275, 277, 279, 281, 283, 284, 
        286, 288, 290, 292, 293, 295, 297, 298, 300, 302, 
        304, 305, 307, 309, 310, 312, 314, 315, 317, 318, 
        320, 322, 323, 325, 326, 328, 329, 331, 333, 334, 
        336, 337, 339, 340, 342, 343, 345, 346, 348, 349, 
        351, 352, 353, 355, 356, 358, 359, 361, 362, 363, 
        365, 366, 368, 369, 370, 372, 373, 375, 376, 377, 
        379, 380, 381, 383, 384, 385, 387, 388, 389, 391, 
        392, 393, 395, 396, 397, 398, 400, 401, 402, 404, 
        405, 406, 407, 409, 410, 411, 412, 414, 415, 416, 
        417, 418, 420, 421, 422, 423, 425, 426, 427, 428, 
        429, 431, 432, 433, 434, 435, 436, 438, 439, 440, 
        441, 442, 443, 445, 446, 447, 448, 449, 450, 451, 
        453, 454, 455, 456, 457, 458, 459, 460, 462, 463, 
        464, 465, 466, 467, 468, 469, 470, 471, 472, 474, 
        475, 476, 477, 478, 479, 480, 481, 482, 483, 484, 
        485, 486, 487, 488, 490, 491, 492, 493, 494, 495, 
        496, 497, 498, 499, 500, 501, 502, 503, 504, 505, 
        506, 507, 508, 509, 510, 511
    };

    /**
     * Filled with curveAt(0..1023) by buildCurveTable during the first start.
     */
    public static int[] curveLookup;

    static 
    {
        // Runs when the class loads, so MarbleGameCanvas.levelSteps must already hold its three
        // arrays. Each constant is the last valid index of one of them.
        lastIndex0 = MarbleGameCanvas.levelSteps[0].length - 1;
        lastIndex1 = MarbleGameCanvas.levelSteps[1].length - 1;
        lastIndex2 = MarbleGameCanvas.levelSteps[2].length - 1;
    }
}

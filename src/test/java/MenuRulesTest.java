import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the menu jobs: the settings store, the score tables, the strips, the text helpers
 * and a join without a radio. The MIDlet is started only for its record stores and fonts; the stores
 * here have their own names.
 */
public class MenuRulesTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
    }

    static int records(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        int n = store.getNumRecords();
        store.closeRecordStore();
        return n;
    }

    static SaveData settings(int value) {
        SaveData data = new SaveData();
        data.resultCode = value;
        data.playerName = "ANNA" + value;
        data.hasSaved = true;
        data.savedDifficulty = value + 1;
        data.savedLevel = value + 2;
        data.savedScore = value + 3;
        data.storedBonus = value + 4;
        data.soundIndex = value + 5;
        data.vibrateIndex = value + 6;
        data.levelsUnlocked = value + 7;
        data.advancedUnlocked = value + 8;
        data.skillLevel = value + 9;
        return data;
    }

    static String fields(SaveData d) {
        return d.resultCode + d.playerName + d.hasSaved + d.savedDifficulty + "," + d.savedLevel + "," + d.savedScore + ","
                + d.storedBonus + "," + d.soundIndex + "," + d.vibrateIndex + "," + d.levelsUnlocked + ","
                + d.advancedUnlocked + "," + d.skillLevel;
    }

    /** Every stored setting reads back into its own field. */
    @Test
    public void settingsStoreRoundTrip() throws Exception {
        Main.recordManager = settings(10);
        Main.resetRecordStore("settingsTrip");
        Main.recordManager = new SaveData();
        assertTrue(Main.loadRecord("settingsTrip"));
        assertEquals(fields(settings(10)), fields(Main.recordManager));
    }

    /** A store with another record count than twelve, or none, is rebuilt from the values in memory. */
    @Test
    public void settingsStoreRebuiltWhenRecordCountIsWrong() throws Exception {
        RecordStore store = RecordStore.openRecordStore("settingsShort", true);
        for (int i = 0; i < 3; i++)
            store.addRecord("77".getBytes(), 0, 2);
        store.closeRecordStore();
        Main.recordManager = settings(20);
        assertTrue(Main.loadRecord("settingsShort"));
        assertEquals(fields(settings(20)), fields(Main.recordManager));
        assertEquals(12, records("settingsShort"));

        assertTrue(Main.loadRecord("settingsMissing"));
        assertEquals(12, records("settingsMissing"));
    }

    /** A missing score store is written with the default rows; a kept one loads back as written. */
    @Test
    public void scoreTableLoadAndReset() throws Exception {
        Main.highScores = null;
        // Names other than the game's three stores land in table 2.
        assertTrue(Main.loadScores("scoresTest"));
        assertEquals(10, records("scoresTest"));
        assertEquals(5, Main.highScores[2].size());
        for (int i = 0; i < 5; i++) {
            PlayerRecord row = (PlayerRecord) Main.highScores[2].elementAt(i);
            assertEquals("PLAYER" + (i + 1), row.name);
            assertEquals(5000 - 1000 * i, row.score);
        }
        Main.insertScore(2, "NEW", 4500);
        Main.resetScores("scoresTest");

        // The next start reads the store back.
        Main.highScores = null;
        assertTrue(Main.loadScores("scoresTest"));
        assertEquals(5, Main.highScores[2].size());
        int[] scores = {5000, 4500, 4000, 3000, 2000};
        for (int i = 0; i < 5; i++)
            assertEquals(scores[i], ((PlayerRecord) Main.highScores[2].elementAt(i)).score);
        assertEquals("NEW", ((PlayerRecord) Main.highScores[2].elementAt(1)).name);

        // A store with another record count than ten is rebuilt with the default rows.
        RecordStore store = RecordStore.openRecordStore("scoresShort", true);
        store.addRecord("X".getBytes(), 0, 1);
        store.closeRecordStore();
        Main.highScores = null;
        assertTrue(Main.loadScores("scoresShort"));
        assertEquals(10, records("scoresShort"));
        assertEquals(5, Main.highScores[2].size());
        assertEquals("PLAYER1", ((PlayerRecord) Main.highScores[2].elementAt(0)).name);
    }

    /** A score goes in above the first lower one, so a tie ranks below the older entry; a too low score stays out. */
    @Test
    public void insertScoreOrdering() throws Exception {
        Main.highScores = null;
        Main.resetScores("insertTest");
        Vector table = Main.highScores[2];
        assertEquals(3, Main.insertScore(2, "TIE", 3000));
        assertEquals("PLAYER3", ((PlayerRecord) table.elementAt(2)).name);
        assertEquals("TIE", ((PlayerRecord) table.elementAt(3)).name);
        assertEquals(0, Main.insertScore(2, "TOP", 6000));
        assertEquals(-1, Main.insertScore(2, "LOW", 500));
        assertEquals(7, table.size());
    }

    /** Up and Down on a strip with no item to select, or no item at all, change nothing. */
    @Test(timeout = 10000)
    public void upAndDownWithNothingToSelectChangeNothing() throws Exception {
        MenuStrip strip = new MenuStrip(null, 0, 176, null, 0, 0, 0, false);
        strip.show(0, null);
        strip.update(2000);
        assertEquals(0, strip.slideState);
        strip.handleKey(DeviceConfig.keyDown, 2000, null);
        strip.addItem(new Widget(true));
        strip.handleKey(DeviceConfig.keyUp, 2000, null);
        assertEquals(-1, strip.selectedIndex);
    }

    /** Join on a phone whose Bluetooth can't start (no radio in this JVM): the search ends unconnected. */
    @Test
    public void joinWithoutARadioEndsUnconnected() {
        BluetoothClient client = new BluetoothClient(new NetworkSession(null, null), "2D26618601FB47C28D9F10B8EC891363", 48);
        client.run();
        assertFalse(client.connected);
    }

    @Test
    public void wrapTextBreaksAtSpacesNewlinesAndLongWords() throws Exception {
        Font font = Font.getFont(0, 0, 8);
        Vector lines = new Vector();
        lines.addElement("old");
        Main.wrapText("aaa bbb ccc\n\naaa bbbb", font, font.stringWidth("aaa bbb"), lines);
        assertEquals("[aaa bbb, ccc, , aaa, bbbb]", lines.toString());
        Main.wrapText("aaaaaaaaaa", font, font.stringWidth("aaaa"), lines);
        assertEquals("[aaaa, aaaa, aa]", lines.toString());
    }

    @Test
    public void truncateTextCutsWithDotsToFit() throws Exception {
        Font font = Font.getFont(0, 0, 8);
        String text = "HIGH SCORES";
        assertSame(text, Main.truncateText(text, font, font.stringWidth(text) + 1));
        String cut = Main.truncateText(text, font, font.stringWidth("HIGH S..."));
        assertEquals("HIGH S...", cut);
        assertEquals("...", Main.truncateText(text, font, 1));
        assertNull(Main.truncateText(null, font, 10));
    }
}

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The menu jobs, each driven with keys from the main menu through the real canvas. One MIDlet
 * serves the whole class, so every job ends back on the main menu, and the exit job (which ends
 * the MIDlet) runs last by name.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    static MarbleGameCanvas canvas;

    @BeforeClass
    public static void boot() throws Exception {
        canvas = Phone.startToMenu();
    }

    /** Picks the main-menu entry n steps below Play (Resume is greyed and skipped). */
    static void choose(int steps, int state, String menu) throws Exception {
        Phone.waitForState(2);
        Phone.waitForMenu(canvas.mainMenu);
        for (int i = 0; i < steps; i++)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        shown(state, menu);
    }

    /** Waits for the state and its menu, then paints the screen: a missing image or text throws. */
    static void shown(int state, String menu) throws Exception {
        Phone.waitForState(state);
        Phone.waitForMenu((MenuStrip) MarbleGameCanvas.class.getField(menu).get(canvas));
        canvas.paintScreen(Image.createImage(176, 220).getGraphics());
    }

    static void next(int state, String menu) throws Exception {
        Phone.press(Phone.FIRE);
        shown(state, menu);
    }

    @Test
    public void aboutShowsTheCreditsThenTwoPagesAndReturns() throws Exception {
        choose(3, 4, "creditsMenu");
        assertTrue(canvas.creditsText.size() > 5);
        next(30, "rankingMenu");
        next(31, "hintMenu");
        next(2, "mainMenu");
    }

    @Test
    public void helpShowsThreePagesAndReturns() throws Exception {
        choose(2, 3, "optionsMenu");
        next(11, "instructionsMenu");
        next(12, "scoresMenu");
        next(2, "mainMenu");
    }

    @Test
    public void highScoresShowTheThreeTablesOfFiveRows() throws Exception {
        choose(1, 8, "scoreMenu");
        for (int table = 0; table < 3; table++) {
            if (table > 0)
                next(8 + table, "scoreMenu");
            Vector rows = new Vector();
            for (int i = 0; i < canvas.scoreMenu.items.size(); i++)
                if (canvas.scoreMenu.items.elementAt(i) instanceof NameInputRow)
                    rows.addElement(((NameInputRow) canvas.scoreMenu.items.elementAt(i)).item);
            assertEquals(5, rows.size());
            for (int i = 0; i < 5; i++) {
                // A first start shows the default rows.
                assertSame(Main.highScores[table].elementAt(i), rows.elementAt(i));
                assertEquals(5000 - 1000 * i, ((PlayerRecord) rows.elementAt(i)).score);
            }
        }
        next(2, "mainMenu");
    }

    @Test
    public void settingsSwitchMusicAndVibrationAndKeepThem() throws Exception {
        // No audio device here: the menu-music player opens without a sequencer, but it still
        // keeps the started/stopped state that Main's calls give it.
        Player music = Main.players[0];
        assertEquals(Player.STARTED, music.getState());
        // The emulated device records the vibrations asked of it.
        StringBuffer vibrations = new StringBuffer();
        Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                (proxy, m, args) -> {
                    if (m.getName().equals("vibrate"))
                        vibrations.append(args[0]).append(' ');
                    return m.invoke(device, args);
                }));
        try {
            choose(4, 21, "settingsMenu");
            Phone.press(Phone.FIRE);
            Phone.waitUntil(() -> Main.recordManager.soundIndex == 0 && music.getState() == Player.PREFETCHED, 2000);
            Phone.press(Phone.FIRE);
            Phone.waitUntil(() -> Main.recordManager.soundIndex == 1 && music.getState() == Player.STARTED, 2000);
            Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
            Phone.waitUntil(() -> Main.recordManager.vibrateIndex == 0, 2000);
            assertEquals("", vibrations.toString());
            Phone.press(Phone.FIRE);
            Phone.waitUntil(() -> vibrations.toString().equals("120 "), 2000);
            Phone.press(Phone.FIRE);
            Phone.waitUntil(() -> canvas.vibrateChoice.getSelectedIndex() == 1, 2000);
        } finally {
            DeviceFactory.setDevice(device);
        }
        assertEquals(1, canvas.soundChoice.getSelectedIndex());
        // What a restart reads back from the settings store: both switched off.
        Main.initRecords();
        assertEquals(0, Main.recordManager.soundIndex);
        assertEquals(0, Main.recordManager.vibrateIndex);
        Phone.press(Phone.SOFT_RIGHT);
        shown(2, "mainMenu");
    }

    @Test
    public void zExitNoReturnsAndYesEndsTheMidlet() throws Exception {
        choose(5, 6, "modeMenu");
        Phone.press(Phone.DOWN, Phone.FIRE);
        shown(2, "mainMenu");
        Phone.press(Phone.UP, Phone.FIRE);
        shown(6, "modeMenu");
        Main midlet = Main.instance;
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
    }
}

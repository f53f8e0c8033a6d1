import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless mode (in-memory record stores) and
 * drives it with key codes the way the emulator delivers them. One MIDlet per JVM: surefire forks a
 * new JVM for each test class.
 */
public final class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static MarbleGameCanvas start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "Main"});
        waitUntil(new Condition() {
            public boolean met() {
                return MarbleGameCanvas.instance != null && MarbleGameCanvas.instance.screenState == 1;
            }
        }, 20000);
        return MarbleGameCanvas.instance;
    }

    /** From the title screen to the main menu. */
    public static MarbleGameCanvas startToMenu() throws Exception {
        MarbleGameCanvas canvas = start();
        press(FIRE);
        waitForState(2);
        waitForMenu(canvas.mainMenu);
        return canvas;
    }

    public static void press(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(60);
        display.keyReleased(keyCode);
        Thread.sleep(60);
    }

    public static void press(int... keyCodes) throws InterruptedException {
        for (int keyCode : keyCodes)
            press(keyCode);
    }

    /** Waits for a screen state, then lets its menu finish sliding in. */
    public static void waitForState(final int state) throws InterruptedException {
        waitUntil(new Condition() {
            public boolean met() {
                return MarbleGameCanvas.instance.screenState == state && MarbleGameCanvas.instance.pendingCommand == null;
            }
        }, 15000);
    }

    public static void waitForMenu(final MenuStrip menu) throws InterruptedException {
        waitUntil(new Condition() {
            public boolean met() {
                return menu != null && menu.slideState == 0;
            }
        }, 5000);
    }

    public interface Condition {
        boolean met();
    }

    public static void waitUntil(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; screen state " + MarbleGameCanvas.instance.screenState);
            Thread.sleep(20);
        }
    }
}

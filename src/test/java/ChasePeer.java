import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Chase-test helper. The static side starts BlueCove's emulated radio in the test JVM (on a free
 * port, with radio.properties) and launches the second phone: this class's main, a headless MIDlet
 * in its own JVM that obeys one command a line on stdin and answers one line starting with "@".
 * Commands: "keys c..." presses, "down c" / "up c" hold and let go, "state n [ms]" waits for a
 * screen and its menu, "chase 0|1" goes from the main menu to Host or Join, "get name" reads a value.
 * The peer ends when its stdin closes, when the test JVM exits, or on close.
 */
public final class ChasePeer {

    /** The menu each state shows, waited for after the state (index = state). */
    static final String[] MENUS = {null, null, "mainMenu", null, null, null, null, "gameMenu", null, null, null,
        null, null, null, "levelEndMenu", "lostMenu", "hintsMenu", "retryMenu", "confirmMenu", "winMenu", null,
        null, "levelsMenu", "statsMenu", "hudMenu", "endMenu", null, null, null, null, null, null, "modeMenu"};

    public static void main(String[] args) throws Exception {
        MarbleGameCanvas canvas = Phone.start();
        PrintStream out = System.out;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            String[] w = line.split(" ");
            String reply = "ok";
            try {
                DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
                if (w[0].equals("keys"))
                    for (int i = 1; i < w.length; i++)
                        Phone.press(Integer.parseInt(w[i]));
                else if (w[0].equals("down"))
                    display.keyPressed(Integer.parseInt(w[1]));
                else if (w[0].equals("up"))
                    display.keyReleased(Integer.parseInt(w[1]));
                else if (w[0].equals("state"))
                    await(canvas, Integer.parseInt(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 15000);
                else if (w[0].equals("chase"))
                    chase(canvas, Integer.parseInt(w[1]));
                else if (w[0].equals("get"))
                    reply = value(canvas, w[1]);
            } catch (Throwable t) {
                reply = "failed: " + t;
            }
            out.println("@" + reply);
        }
        System.exit(0);
    }

    /** Waits for a screen state, then for its menu to finish sliding in. */
    static void await(final MarbleGameCanvas canvas, final int state, long ms) throws Exception {
        Phone.waitUntil(new Phone.Condition() {
            public boolean met() {
                return canvas.screenState == state && canvas.pendingCommand == null;
            }
        }, ms);
        if (state < MENUS.length && MENUS[state] != null)
            Phone.waitForMenu((MenuStrip) MarbleGameCanvas.class.getField(MENUS[state]).get(canvas));
    }

    /** Main menu > Play > Chase > Host (0) or Join (1). */
    static void chase(MarbleGameCanvas canvas, int join) throws Exception {
        await(canvas, 2, 15000);
        Phone.press(Phone.FIRE);
        await(canvas, 7, 15000);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        await(canvas, 15, 15000);
        if (join == 1)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
    }

    /** level (index), steps, time (own clock), me / other (marble x,y,z), wins, losses. */
    static String value(MarbleGameCanvas canvas, String name) throws Exception {
        if (name.equals("level"))
            return "" + canvas.levelIndex;
        if (name.equals("steps"))
            return "" + canvas.stepCount;
        if (name.equals("time"))
            return "" + canvas.level.playerSprite.timeLeft;
        if (name.equals("me") || name.equals("other")) {
            int[] p = new int[3];
            (name.equals("me") ? canvas.level.playerSprite : canvas.level.secondSprite).getPosition(p);
            return p[0] + "," + p[1] + "," + p[2];
        }
        Field f = MarbleGameCanvas.class.getDeclaredField(name.equals("wins") ? "passCount" : "failCount");
        f.setAccessible(true);
        return "" + f.get(canvas);
    }

    /**
     * Starts the radio in this JVM and points this JVM's Bluetooth stack at it. The port is one the
     * system hands out as free (ephemeral, so never a fixed radio port such as 8090); if it is taken
     * again before the radio binds it, the radio fails to start instead of joining another radio.
     */
    static int radio() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        System.setProperty("bluecove.emulator.properties", new File("radio.properties").getAbsolutePath());
        com.intel.bluetooth.emu.EmuServer.main(new String[] {"--port", "" + port});
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", "" + port);
        return port;
    }

    private Process process;
    private PrintStream commands;
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();

    /** Starts the second phone on the radio; it reads its first command once it shows the title screen. */
    static ChasePeer launch(int port) throws Exception {
        ChasePeer peer = new ChasePeer();
        File log = File.createTempFile("chase-peer", ".log");
        log.deleteOnExit();
        peer.process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
            "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
            "-Dbluecove.emu.rmiRegistryPort=" + port, "-cp", System.getProperty("java.class.path"), "ChasePeer")
            .redirectError(log).start();
        final Process process = peer.process;
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                process.destroyForcibly();
            }
        });
        peer.commands = new PrintStream(peer.process.getOutputStream(), true);
        final BufferedReader lines = new BufferedReader(new InputStreamReader(peer.process.getInputStream()));
        final BlockingQueue<String> replies = peer.replies;
        Thread reader = new Thread() {
            public void run() {
                try {
                    for (String line; (line = lines.readLine()) != null;)
                        if (line.startsWith("@"))
                            replies.add(line.substring(1));
                } catch (Exception e) {
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        return peer;
    }

    /** Sends one command and returns its answer; a failed or missing answer fails the test. */
    String ask(String command) throws Exception {
        commands.println(command);
        String reply = replies.poll(60, TimeUnit.SECONDS);
        if (reply == null || reply.startsWith("failed"))
            throw new AssertionError("peer: " + command + " -> " + reply);
        return reply;
    }

    String get(String name) throws Exception {
        return ask("get " + name);
    }

    /** Ends the second phone's JVM, as closing its window does. */
    void close() throws Exception {
        process.destroyForcibly();
        process.waitFor();
    }
}

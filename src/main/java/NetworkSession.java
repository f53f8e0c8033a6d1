/**
 * Chase-mode session over one BluetoothServer (host, role 1) or BluetoothClient (join, role 2).
 * Both sides run the same level in step: each play tick sends this side's elapsed time and key
 * flags and waits for the peer's.
 *
 * A message is a code in byte 0 followed by big-endian ints at fixed offsets. receive always
 * returns receiveMtu bytes, so shorter messages arrive padded with zeros.
 *   11 pair:   1 elapsed ms, 5 key flags
 *   20 start:  1 level number, 5 timed run (1/0), 9 skill, 13 flag (1/0, not read), 17 seed (long)
 *   21 ready:  the sender finished loading
 *   22 sync:   the sender left the game or the start menu
 *   25 done:   the sender opened the level-end menu
 *   26 resume: the sender went back to play
 */
public class NetworkSession implements ConnectionListener {
    // 32 hex digits: the client reads it as a 128-bit UUID and the server puts it in its URL.
    private static final String SERVICE = "2D26618601FB47C28D9F10B8EC891363";
    // The channels use it as both MTUs. 48 is the smallest L2CAP MTU.
    private static final int MTU = 48;

    public int role; // 1 server, 2 client. LevelLoader takes it as the game mode
    public int skill; // Skill level sent by the server, used on both sides
    public int peerScore; // Opponent's score, written by the canvas at the end of a round
    public int peerTime; // Opponent's time in ms, written by the canvas at the end of a round
    public int peerElapsed; // Elapsed ms from the peer's last pair
    public int peerKeys; // Key flags from the peer's last pair

    private MarbleGameCanvas canvas;
    private GameState game;
    private BluetoothChannel channel = null;
    private boolean active = false; // Events are passed to the canvas only while true

    public NetworkSession(MarbleGameCanvas canvas, GameState game) {
        this.canvas = canvas;
        this.game = game;
    }

    public void startServer() {
        start(1);
    }

    public void startClient() {
        start(2);
    }

    private void start(int role) {
        this.role = role;
        active = true;
        try {
            if (role == 1) {
                channel = new BluetoothServer(this, SERVICE, MTU);
            } else {
                channel = new BluetoothClient(this, SERVICE, MTU);
            }
            channel.restart();
        } catch (Throwable t) {
            // Without JSR-82 this is an Error, which the canvas loop would not catch. The waiting
            // screen stays until Cancel.
            channel = null;
        }
    }

    /**
     * active is cleared before stop, so the events caused by our own stop are dropped.
     */
    public void reset() {
        active = false;
        if (channel != null) {
            channel.stop();
            channel = null;
        }
        peerScore = 0;
        peerTime = 0;
        canvas.startPending = false;
        canvas.peerReady = false;
        canvas.pendingLevel = -1;
    }

    public void onConnectionEvent(int event) {
        if (!active) {
            return;
        }
        switch (event) {
        case 0:
            // The server picks the game type and level, the client waits for the start.
            canvas.postCommand("S", role == 1 ? 25 : 19);
            break;
        case 1:
        case 3:
        case 4:
            canvas.postCommand("S", 18);
            break;
        }
    }

    public boolean isServerMode() {
        return role == 1;
    }

    /**
     * True when a message is waiting. It never blocks.
     */
    public boolean hasMessage() {
        BluetoothChannel c = channel;
        return c != null && c.connected && c.hasData();
    }

    public boolean isClosed() {
        BluetoothChannel c = channel;
        return c == null || !c.connected;
    }

    /**
     * Reads one message, applies it and returns its code. It blocks unless hasMessage was true.
     */
    public int readMessage() {
        BluetoothChannel c = channel;
        byte[] data = (c == null) ? null : c.receive();
        if (data == null) {
            return -1;
        }
        int code = data[0];
        switch (code) {
        case 11:
            peerElapsed = getInt(data, 1);
            peerKeys = getInt(data, 5);
            break;
        case 20:
            // State 19 on the client runs startLevel with these.
            canvas.pendingLevel = getInt(data, 1);
            canvas.timedRun = getInt(data, 5) == 1;
            skill = getInt(data, 9);
            // Both sides load and play with the same random sequence.
            game.random.setSeed(((long) getInt(data, 17) << 32) | (getInt(data, 21) & 0xFFFFFFFFL));
            canvas.startPending = true;
            break;
        case 21:
            canvas.peerReady = true;
            break;
        case 22:
            // A sync during play or the level-end menu means the peer left. Elsewhere it follows
            // a start and is dropped.
            if (canvas.screenState == 13 || canvas.screenState == 14) {
                canvas.postCommand("S", 18);
            }
            break;
        }
        return code;
    }

    public void sendPair(int elapsed, int keys) {
        byte[] data = new byte[9];
        data[0] = 11;
        putInt(data, 1, elapsed);
        putInt(data, 5, keys);
        send(data);
    }

    public void sendStart(int number, boolean timed, int skill, boolean flag) {
        long seed = System.currentTimeMillis();
        this.skill = skill;
        game.random.setSeed(seed);
        byte[] data = new byte[25];
        data[0] = 20;
        putInt(data, 1, number);
        putInt(data, 5, timed ? 1 : 0);
        putInt(data, 9, skill);
        putInt(data, 13, flag ? 1 : 0);
        putInt(data, 17, (int) (seed >>> 32));
        putInt(data, 21, (int) seed);
        send(data);
    }

    public void sendReady() {
        send(new byte[] { 21 });
    }

    public void sendSync() {
        send(new byte[] { 22 });
    }

    public void sendDone() {
        send(new byte[] { 25 });
    }

    public void sendResume() {
        send(new byte[] { 26 });
    }

    private void send(byte[] data) {
        BluetoothChannel c = channel;
        if (c != null) {
            c.send(data);
        }
    }

    private static void putInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    private static int getInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }
}

import java.io.IOException;

import javax.bluetooth.L2CAPConnection;

/**
 * Connection setup runs in run on the thread started by restart. host receives the numbered events.
 */
public abstract class BluetoothChannel implements Runnable {
    public int state; // State of the connection
    public boolean connected; // Flag indicating an open connection
    public L2CAPConnection connection;  // The L2CAP connection
    public int receiveMtu; // Maximum unit of data to receive
    public int transmitMtu; // Maximum unit of data to send
    public ConnectionListener host = null; // Host object notified of connection events
    public int receiveCount; // Number of messages received
    public int sendCount; // Number of messages sent

    /**
     * Static, so each new channel overwrites these for all instances.
     */
    public static String serviceName;
    public static int mtu;

    public final static int UNKNOWN = 0;
    public final static int READY = 1;
    public final static int LISTENING = 2;
    public final static int WAITING = 3;
    public final static int CONNECTED = 4;

    public BluetoothChannel(ConnectionListener host, String serviceName, int mtu) {
        if (host != null) {
            this.host = host;
            this.connected = false;
            this.connection = null;
            this.receiveMtu = 0;
            this.transmitMtu = 0;
            BluetoothChannel.serviceName = serviceName;
            BluetoothChannel.mtu = mtu;
            this.receiveCount = 0;
            this.sendCount = 0;
        }
        else {
            // A host is required.
            throw new IllegalArgumentException();
        }
    }

    // Stops the channel and runs it again on a new thread.
    public void restart() {
        // Stops first so the previous notifier and connection are closed before a new thread opens
        // them again.
        stop();
        (new Thread(this)).start();
    }

    public abstract void run();

    public abstract void stop();

    public abstract boolean isReady();

    public void send(byte[] data) {
        try {
            // Skips silently unless connected. Any failure stops the channel.
            if (data != null && connected && connection != null) {
                connection.send(data);
                sendCount++;
            }
        } catch (Exception ex) {
            stop();
        }
    }

    public boolean hasData() {
        if (connection == null) {
            return false;
        }

        try {
            return connection.ready();
        } catch (IOException ex) {
            stop();
        }
        return false;
    }

    public byte[] receive() {
        if (connection == null) {
            return null;
        }

        try {
            // The buffer always has receiveMtu bytes. The count returned by receive is dropped, so
            // a shorter message leaves trailing zeros.
            byte[] data = new byte[receiveMtu];
            connection.receive(data);
            receiveCount++;
            return data;
        } catch (Exception ex) {
            stop();
        }
        return null;
    }

    public void setState(int state) {
        // connected mirrors state == CONNECTED and changes only on a transition.
        if (state != this.state) {
            this.state = state;
            if (state == CONNECTED) {
                connected = true;
            } else {
                connected = false;
            }
        }
    }
}

/*
 * Runs the server side of one L2CAP link: run, on the thread started by restart, makes the device
 * discoverable, opens a notifier, blocks until one client connects, then closes the notifier and
 * keeps the connection. Each stage checks the state left by the one before and reports failures to
 * the host as numbered events. stop closes both the notifier and the connection and returns the
 * state to UNKNOWN.
 */
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

public final class BluetoothServer extends BluetoothChannel {
    private L2CAPConnectionNotifier notifier = null; // server-side notifier that accepts incoming L2CAP connections

    public BluetoothServer(ConnectionListener host, String serviceName, int mtu) {
        super(host, serviceName, mtu);
        state = UNKNOWN;
        notifier = null;
        connection = null;
    }

    public void stop() {
        closeNotifier();
        closeConnection();
    }

    private void closeNotifier() {
        if (notifier != null) {
            try {
                notifier.close();
                notifier = null;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Event 1 is sent and the connection closed only if the state was CONNECTED; otherwise this
     * just resets the state to UNKNOWN.
     */
    private synchronized void closeConnection() {
        if (state == CONNECTED) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException ioe) {
                }
            }
            host.onConnectionEvent(1);
        }
        setState(UNKNOWN);
    }

    private synchronized void openServer() {
        // Opening is allowed only from UNKNOWN; any other state reports event 5.
        if (state != UNKNOWN) {
            host.onConnectionEvent(5);
            return;
        }

        // With a notifier already open nothing happens here, so the state stays as it was.
        if (notifier == null) {
            setState(READY);

            // Make the service available
            try {
                LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            } catch (BluetoothStateException bse) {
                setState(UNKNOWN);
                // A discoverability failure reports event 3 before any notifier exists.
                host.onConnectionEvent(3);
                return;
            }

            try {
                // mtu is passed as both the receive and the transmit MTU in the URL.
                notifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:"
                        + serviceName + ";ReceiveMTU=" + mtu
                        + ";TransmitMTU=" + mtu);
                setState(LISTENING);
            } catch (IOException ex) {
                setState(UNKNOWN);
                notifier = null;
                host.onConnectionEvent(3);
                return;
            } catch (SecurityException se) {
                setState(UNKNOWN);
                notifier = null;
                host.onConnectionEvent(3);
                return;
            }
        }
    }

    private synchronized void acceptClient() {
        // A failed open leaves the state at UNKNOWN, so this check then reports event 5.
        if (state != LISTENING) {
            host.onConnectionEvent(5);
            return;
        }

        try {
            connection = null;
            setState(WAITING);
            // acceptAndOpen blocks until a client connects.
            connection = this.notifier.acceptAndOpen();
            if (connection != null) {
                // receive sizes its buffer from receiveMtu, so this must be set before data is
                // read.
                receiveMtu = connection.getReceiveMTU();
                transmitMtu = connection.getTransmitMTU();
                setState(CONNECTED);
                host.onConnectionEvent(0);
            } else {
                setState(UNKNOWN);
                host.onConnectionEvent(4);
            }
        } catch (IOException ioe) {
            setState(UNKNOWN);
            host.onConnectionEvent(4);
        }
    }

    public void run() {
        if (state != UNKNOWN) {
            host.onConnectionEvent(5);
            return;
        }
        openServer();
        acceptClient();
        // The notifier is closed whatever the accept outcome, so each run serves at most one
        // client.
        closeNotifier();
    }

    public boolean isReady() {
        return true;
    }
}

/**
 * Receives the numbered connection events of a BluetoothChannel. They arrive on the channel
 * thread or on the thread that called stop, send, hasData or receive.
 */
public interface ConnectionListener {
    /**
     * 0 connected, 1 an open connection closed (also after our own stop), 3 the server could not
     * start, 4 accepting a client failed, 5 the channel was busy.
     */
    public void onConnectionEvent(int event);
}

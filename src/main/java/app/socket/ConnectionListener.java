/*
 * Callbacks SocketConnection makes on connect attempts, results, decoded frames, errors and
 * disconnects.
 */
package app.socket;

public interface ConnectionListener {
    void onConnecting();

    void onConnectResult(boolean result);

    void onFrame(final int[] data);

    void onError();

    void onDisconnecting();

    void onDisconnected();
}

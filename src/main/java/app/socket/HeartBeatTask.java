/*
 * Sends the one-byte heartbeat every 4000 ms for as long as the connection is flagged connected
 * and its socket is alive. The loop polls the clock without sleeping. A failed write calls
 * disconnect(false), which posts the error message, and ends the loop.
 */
package app.socket;

public class HeartBeatTask implements Runnable {

    public final SocketConnection connection;

    public HeartBeatTask(SocketConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        while (connection.connected && connection.isSocketAlive()) {
            try {
                if (System.currentTimeMillis() - start >= 4000) {
                    connection.outputStream.write(ProtocolTables.heartbeat, 0, ProtocolTables.heartbeat.length);
                    connection.outputStream.flush();
                    start = System.currentTimeMillis();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                connection.disconnect(false);
                break;
            }
        }
        System.out.println("heartBeatThread Exit!");
    }
}

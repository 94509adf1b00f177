/*
 * Writes one byte array to the connection's output stream and flushes it, run on the pool by send;
 * errors are printed, never reported to the connection.
 */
package app.socket;

public class ByteWriter implements Runnable {
    public final SocketConnection connection;
    public final byte[] data;

    public ByteWriter(SocketConnection connection, byte[] data) {
        this.connection = connection;
        this.data = data;
    }

    public void run() {
        try {
            connection.outputStream.write(data, 0, data.length);
            connection.outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

package app.socket;

import com.renvonia.matrix64.activity.MainActivity;

/**
 * Turns one 16388-byte frame into 4096 ints, 64 per line, each multiplied by MainActivity.settingValue.
 */
public class FrameDecodeTask implements Runnable {

    public final SocketConnection connection;
    public final byte[] frame;

    public FrameDecodeTask(SocketConnection connection, byte[] frame) {
        this.connection = connection;
        this.frame = frame;
    }

    @Override
    public void run() {
        ConnectionListener callback = connection.callback;
        ReadoutState state = connection.state;
        // With length 16388, end is 16386. address runs 2, 258 … 16130, which is 64 lines.
        int end = frame.length - 2;
        int[] pixels = new int[4096];
        int line = 0;
        // 每行256字节，按大端序拆成64个int
        for (int address = 2; address < end; address += 256) {
            byte[] lineBytes = new byte[256];
            System.arraycopy(frame, address, lineBytes, 0, 256);
            int[] values = new int[64];
            for (int k = 0; k < 64; k++) {
                int offset = k * 4;
                // Big-endian: bytes 00 00 01 02 give 258.
                int high = (lineBytes[offset] & 0xff) << 24 | (lineBytes[offset + 1] & 0xff) << 16 | (lineBytes[offset + 2] & 0xff) << 8;
                values[k] = lineBytes[offset + 3] & 0xff | high;
                values[k] *= MainActivity.settingValue;
            }
            System.arraycopy(values, 0, pixels, line * 64, 64);
            line++;
        }
        // Counted before onFrame, so a listener sees the count including this frame. Frames are
        // decoded side by side on the pool, so the count is taken under the state's lock.
        synchronized (state) {
            state.readCount++;
        }
        callback.onFrame(pixels);
    }
}

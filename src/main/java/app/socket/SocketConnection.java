/*
 * Manages one TCP connection to host on port 3192 and turns its byte stream into frames. connect
 * opens the socket on the pool and posts the outcome to handler, whose success case starts
 * FrameReader and HeartBeatTask. FrameReader collects 16388-byte frames that start with the header
 * and hands each to FrameDecodeTask, which calls onFrame. While reconnecting is set a failed
 * attempt retries; disconnect(true) clears it, and disconnect(false) reports through handler
 * instead.
 */
package app.socket;

import android.os.Binder;
import android.os.Handler;
import android.os.Message;

import app.thread.PriorityRunnable;
import app.thread.ThreadPoolManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketConnection extends Binder {

    public final String tag = SocketConnection.class.getSimpleName();
    public Socket socket;
    public ConnectionListener callback;
    public OutputStream outputStream;
    public InputStream inputStream;
    /**
     * Set by the first success and cleared only by a normal disconnect; while set, each failure
     * message starts another connect.
     */
    public volatile boolean reconnecting;//表明是否要重连
    /**
     * Shared with every FrameDecodeTask, which locks it to count frames.
     */
    public ReadoutState state = new ReadoutState();
    public volatile boolean connected = false;
    /**
     * Set while a connect() has not yet posted its result.
     */
    public volatile boolean connecting = false;
    public String host = "";
    /**
     * Handler(Callback) binds to the creating thread's Looper, so this object must be built on a
     * thread that has one, and every case below runs there. Messages that arrive with no callback
     * are ignored.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (callback == null)
                return false;
            switch (message.what) {
                case 1:  //连接成功
                    reconnecting = true;
                    connected = true;
                    // The reader and heartbeat start only here, after the pool thread has set the
                    // streams.
                    startFrameReader(SocketConnection.this);
                    startHeartBeat(SocketConnection.this);
                    callback.onConnectResult(true);
                    break;
                case 2:  //连接失败
                    callback.onConnectResult(false);
                    if (reconnecting) {
                        connect();
                    }
                    break;
                case 3:  //连接已断开
                    callback.onError();
                    break;
            }
            return false;
        }
    });

    private static void startFrameReader(SocketConnection connection) {
        ThreadPoolManager.getInstance().executor.execute(new PriorityRunnable(0, new FrameReader(connection)));
    }

    private static void startHeartBeat(SocketConnection connection) {
        System.out.println("heartBeatThread task create!");
        PriorityRunnable heartBeatRunnable = new PriorityRunnable(Thread.MIN_PRIORITY, new HeartBeatTask(connection));
        ThreadPoolManager.getInstance().executor.execute(heartBeatRunnable);
    }

    /**
     * Each completed frame gets its own task, so several frames may decode at once and onFrame may
     * be called from pool threads in any order.
     */
    public static void decodeFrame(SocketConnection connection, byte[] frame) {
        ThreadPoolManager.getInstance().executor.execute(new PriorityRunnable(Thread.MIN_PRIORITY, new FrameDecodeTask(connection, frame)));
    }

    public SocketConnection() {
    }

    public void connect() {
        // Without a listener there is nowhere to report, so nothing starts.
        if (callback == null) {
            return;
        }
        connecting = true;
        callback.onConnecting();
        PriorityRunnable priorityRunnable = new PriorityRunnable(Thread.MIN_PRIORITY, new Runnable() {
            @Override
            public void run() {
                try {
                    socket = new Socket();
                    InetSocketAddress remoteAddr = new InetSocketAddress(host, 3192);
                    // Six seconds to connect, and reads then time out after six seconds too.
                    socket.connect(remoteAddr, 6000);
                    Thread.sleep(500);
                    if (socket.isConnected()) {
                        socket.setSoTimeout(6000);
                        outputStream = socket.getOutputStream();
                        inputStream = socket.getInputStream();
                    }
                    connecting = false;
                    Message message = handler.obtainMessage();
                    message.what = 1;
                    message.sendToTarget();
                } catch (Exception e) {
                    // Spins for five seconds before posting failure, so automatic retries through
                    // message 2 come at least five seconds apart.
                    long start = System.currentTimeMillis();
                    while (true) {
                        long end = System.currentTimeMillis();
                        if (end - start >= 5000) {
                            break;
                        }
                    }
                    // connecting is cleared before the message is posted on both paths, so
                    // isConnecting is false by the time the handler reacts.
                    connecting = false;
                    Message message = handler.obtainMessage();
                    message.what = 2;
                    message.sendToTarget();
                    e.printStackTrace();
                }
            }
        });
        ThreadPoolManager.getInstance().executor.execute(priorityRunnable);
    }

    public void send(final byte[] data) {
        try {
            // Data sent while the socket is down is dropped without any report.
            if (!isSocketAlive()) {
                return;
            }
            PriorityRunnable priorityRunnable = new PriorityRunnable(0, new ByteWriter(this, data));
            ThreadPoolManager.getInstance().executor.execute(priorityRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isSocketAlive() {
        // Read once, as disconnect may clear the field from another thread meanwhile.
        Socket socket = this.socket;
        return socket != null && !socket.isClosed() && socket.isConnected() && !socket.isInputShutdown();
    }

    /**
     * Reads raw bytes from the socket and assembles frames of 16388 bytes, each beginning with the
     * two header bytes. It polls available() in a loop and stops when the socket dies, the
     * callback is cleared or a read throws.
     */
    public static class FrameReader implements Runnable {
        public SocketConnection connection;

        public FrameReader(SocketConnection connection) {
            this.connection = connection;
        }

        public void run() {
            try {
                boolean headerFound = false;
                // 一帧
                byte[] frame = null;
                int fillNum = 0;
                while (connection.isSocketAlive()) {
                    if (connection.callback == null) {
                        break;
                    }

                    int oneshotsize = connection.socket.getInputStream().available();
                    // Reads whenever bytes are waiting, and while a header is sought, once both
                    // its bytes are. The chunk is trimmed so a frame fills to exactly 16388. For
                    // example, fillNum 16000 with 1000 waiting reads 388.
                    if (oneshotsize > (headerFound ? 0 : 1)) {
                        // 避免多装一点
                        if (fillNum + oneshotsize >= 16388) {
                            oneshotsize = 16388 - fillNum;
                        }
                        byte[] buf = new byte[oneshotsize];
                        int len = connection.socket.getInputStream().read(buf);
                        // 搜索头帧
                        if (!headerFound && buf[0] == ProtocolTables.header[0] && buf[1] == ProtocolTables.header[1]) {
                            // A new array for each frame, so the decode task owns the finished one
                            // while reading continues.
                            frame = new byte[16388];
                            // 就是头帧
                            headerFound = true;
                            System.arraycopy(buf, 0, frame, fillNum, len);
                            fillNum += len;
                        } else if (headerFound) {
                            try {
                                // 已经有帧了
                                System.arraycopy(buf, 0, frame, fillNum, len);
                                fillNum += len;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Checked after either branch, so a frame that came in one read is
                        // handed off too.
                        if (fillNum >= 16388) {
                            decodeFrame(connection, frame);
                            headerFound = false;
                            fillNum = 0;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                connection = null;
            }
        }
    }

    /**
     * A normal exit stops reconnecting and calls onDisconnecting and onDisconnected directly;
     * otherwise message 3 makes the handler call onError on its thread. Either way the streams,
     * socket and frame count are reset.
     */
    public void disconnect(boolean isNormalExit) {
        if (isNormalExit) {
            reconnecting = false;
            if (callback != null) callback.onDisconnecting();
        }
        connected = false;
        try {
            // Streams are closed only for a socket that reached connected; the fields are cleared
            // in finally even if a close throws.
            if (socket != null && socket.isConnected()) {
                outputStream.close();
                inputStream.close();
                socket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            outputStream = null;
            inputStream = null;
            socket = null;
            state.readCount = 0;
            if (isNormalExit) {
                if (callback != null) callback.onDisconnected();
            } else {
                Message message = handler.obtainMessage();
                message.what = 3;
                message.sendToTarget();
            }
        }
    }
}

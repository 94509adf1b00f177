/*
 * Receives text frames from a Bluetooth socket and turns them into pixel, matrix and battery
 * updates. BluetoothConnectTask fills socket, streams and reader and then sets connected. A thread
 * running run polls the reader while running is true and passes each parsed frame to callback.
 * DeviceFoundReceiver appends to the two found lists and clears connected when the link drops, and
 * disconnect clears it before closing the streams. The flags are volatile because these parts run
 * on different threads.
 */
package app.bluetooth.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;

import app.ui.PixelEventHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class BluetoothClient implements Runnable {
    
    public static BluetoothClient instance = null;
    
    public interface DeviceFoundListener {
    }
    
    public interface ConnectionListener {
        void onDisconnected();

        void onMatrixReceived(float[] list);

        void onPixelReceived(int r, int c, float val);
    }
    
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    
    public DeviceFoundListener receiver;
    
    public Context context;
    
    public BroadcastReceiver stateReceiver;
    
    public BluetoothSocket socket;
    
    public InputStream inputStream;
    
    public ConnectionListener callback;
    
    public ArrayList<String> foundNames = new ArrayList<>();
    
    public ArrayList<String> foundAddresses = new ArrayList<>();
    
    public BufferedReader reader;
    
    /**
     * Must be set true before run starts, or the loop exits at once; setting it false ends the
     * loop after the current pass.
     */
    public volatile boolean running;
    
    public String line;
    
    public OutputStream outputStream;
    
    public volatile boolean connected = false;
    
    @Override
    public void run() {
        
        while (running) {
            
            try {
                // With no connection or no ready input, the loop spins straight back to the
                // running check rather than blocking.
                if (!connected) {
                    continue;
                }
                
                if (!reader.ready()) {
                    continue;
                }
                
                line = reader.readLine();
                
                if (line.equals("")) {
                    continue;
                }
                
                // A line counts only when it ends with END; anything else is dropped, not buffered
                // for the next read.
                if (!line.endsWith("END")) {
                    continue;
                }
                
                String[] commands = line.split(" ");
                line = "";
                
                // An H frame is the tag, a time value, twelve samples and the final END token. The
                // time becomes the row and the sample position, 0 to 11, becomes the column.
                if (commands.length == 15 && commands[0].equals("H")) {
                    int time = Integer.parseInt(commands[1]);
                    
                    for (int i = 2; i < 14; i++) {
                        int number = Integer.parseInt(commands[i]);
                        
                        // 18-bit two's complement value scaled to the range -10..10
                        int pixel = number & 0x1ffff;
                        
                        float value;
                        // Bit 17 set means negative: 0x20000 gives pixel 0, x 131072 and -10,
                        // while 0x3FFFF gives pixel 131071, x 1 and about -0.000076. Without that
                        // bit, 65536 gives 5.0.
                        if ((number & 0x20000) == 0x20000) {
                            int x = 131072 - pixel;
                            value = x * 10.0f / 131072.0f * -1;
                        } else {
                            value = pixel * 10.0f / 131072.0f;
                        }
                        
                        callback.onPixelReceived(time, i - 2, value);
                    }
                    
                } else if (commands.length == 3 && commands[0].equals("B")) {
                    ((PixelEventHandler) callback).activity.batteryView.setPower(Integer.parseInt(commands[1]));
                } else if (commands.length == 17 && commands[0].equals("C")) {
                    
                    // A C frame carries fifteen floats between the tag and the END token, copied
                    // in order into the matrix.
                    float[] matrix = new float[15];
                    
                    for (int i = 1; i < 16; i++) {
                        matrix[i - 1] = Float.parseFloat(commands[i]);
                    }
                    callback.onMatrixReceived(matrix);
                }
            } catch (Exception exception) {
                // A parse error or failed read costs only that line; the loop keeps polling.
                exception.printStackTrace();
            }
        }
    }
    
    public void disconnect() {
        try {
            if (socket == null) {
                return;
            }
            
            // Cleared first so the read loop stops touching the reader before it is closed.
            connected = false;
            // A failed connect leaves the streams unset; its socket is closed all the same.
            if (inputStream != null) {
                inputStream.close();
                reader.close();
                outputStream.close();
            }
            socket.close();
            
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }
    
    /**
     * Works only after a connect has set outputStream; write errors are printed, not reported to
     * the caller.
     */
    public void write(byte[] data) {
        try {
            outputStream.write(data);
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }
}

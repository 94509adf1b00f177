/*
 * Opens an RFCOMM connection to one device and wires its streams into the shared client. The
 * streams and reader are stored before connected is set true, so the client's read loop never sees
 * a null reader. On failure the callback is told of the disconnect and the client closes what was
 * opened.
 */
package app.bluetooth.client;

import android.bluetooth.BluetoothDevice;

import app.ui.PixelEventHandler;

import com.renvonia.matrix64.version2.release.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

public final class BluetoothConnectTask implements Runnable {
    
    public final BluetoothClient client;
    
    public final BluetoothDevice device;
    
    @Override
    public final void run() {
        try {
            // Serial Port Profile UUID
            client.socket = device.createRfcommSocketToServiceRecord(
                    UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            // Blocks until the link is up, or throws an IOException that sends control to the
            // catch.
            client.socket.connect();
            client.inputStream = client.socket.getInputStream();
            client.reader = new BufferedReader(new InputStreamReader(client.inputStream));
            client.outputStream = client.socket.getOutputStream();
            PixelEventHandler handler = (PixelEventHandler) client.callback;
            // Requires callback to be a PixelEventHandler; the icon changes and an opening message
            // is written before connected lets reads begin.
            handler.activity.bluetoothIcon.setImageResource(R.drawable.icon_bluetooth_united);
            handler.activity.bluetoothManager.write(new byte[]{-1, 2, 13, 10});
            client.connected = true;
        } catch (IOException exception) {
            client.callback.onDisconnected();
            client.connected = false;
            // The socket that could not connect is closed, so a retry does not leave it open.
            client.disconnect();
        }
    }
    
    public BluetoothConnectTask(BluetoothClient client, BluetoothDevice device) {
        this.client = client;
        this.device = device;
    }
}

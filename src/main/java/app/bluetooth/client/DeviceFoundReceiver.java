/*
 * Handles Bluetooth broadcasts for a client. Each discovered device whose address passes the
 * prefix check is recorded once and shown in the device dialog. A dropped ACL link marks the
 * client disconnected and tells its callback.
 */
package app.bluetooth.client;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ui.bluetooth.DeviceListenerImpl;

public class DeviceFoundReceiver extends BroadcastReceiver {
    
    public final BluetoothClient client;
    
    public DeviceFoundReceiver(BluetoothClient client) {
        super();
        this.client = client;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case BluetoothDevice.ACTION_FOUND:
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                
                // String.valueOf turns a missing name or address into the text null instead of
                // failing.
                String name = String.valueOf(device.getName());
                String address = String.valueOf(device.getAddress());
                
                // Addresses already listed are skipped, so repeated discovery broadcasts add one
                // entry per device.
                if (client.foundAddresses.contains(address)) {
                    break;
                }

                // Only addresses starting with 20 or 98 are kept; the rest are neither recorded
                // nor shown.
                if (address.startsWith("20") || address.startsWith("98")) {
                    client.foundNames.add(name);
                    client.foundAddresses.add(address);
                    System.out.println(name);
                    
                    // Bonded devices go to the paired list.
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                        ((DeviceListenerImpl) client.receiver).addDevice(name, address, false);
                    } else {
                        ((DeviceListenerImpl) client.receiver).addDevice(name, address, true);
                    }
                }
                
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                // The flag is cleared before the callback runs, so it already reads false inside
                // onDisconnected.
                client.connected = false;
                client.callback.onDisconnected();
                break;
            default:
                break;
        }
    }
}

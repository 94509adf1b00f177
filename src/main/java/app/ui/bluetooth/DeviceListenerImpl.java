/*
 * Adds a tappable row to the dialog for each device found during discovery, placing it in the
 * paired list when bonded and in the unpaired list otherwise.
 */
package app.ui.bluetooth;

import app.bluetooth.client.BluetoothClient;

import com.renvonia.matrix64.dialog.BluetoothDeviceDialog;

public final class DeviceListenerImpl implements BluetoothClient.DeviceFoundListener {
    
    public final BluetoothDeviceDialog dialog;
    
    public final void addDevice(String name, String address, boolean bonded) {
        // Each call creates a new row; duplicates are filtered by DeviceFoundReceiver before this
        // point, not here.
        DeviceItemView deviceItemView = new DeviceItemView(dialog,
                dialog.getApplicationContext(), name, address);
        if (bonded) {
            dialog.pairedList.addView(deviceItemView);
        } else {
            dialog.unpairedList.addView(deviceItemView);
        }
    }
    
    public DeviceListenerImpl(BluetoothDeviceDialog dialog) {
        this.dialog = dialog;
    }
}

package app.ui.bluetooth;

import android.content.Context;

import app.view.BluetoothDeviceView;

import com.renvonia.matrix64.dialog.BluetoothDeviceDialog;

public class DeviceItemView extends BluetoothDeviceView {
    
    public final BluetoothDeviceDialog dialog;
    
    /**
     * Keeps the dialog and passes the context and both strings straight to BluetoothDeviceView.
     */
    public DeviceItemView(BluetoothDeviceDialog bluetoothDeviceDialog, Context context, String str,
            String str2) {
        super(context, str, str2);
        this.dialog = bluetoothDeviceDialog;
    }
}

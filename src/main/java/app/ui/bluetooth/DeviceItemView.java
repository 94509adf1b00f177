package app.ui.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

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
        // A tap hands the device's address back to the screen that opened the dialog.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.setResult(Activity.RESULT_OK, new Intent().putExtra("address", address));
                dialog.finish();
            }
        });
    }
}

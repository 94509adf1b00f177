/*
 * Builds a device row in the Bluetooth device dialog from a name and an address, and makes a tap
 * on it close the dialog with that address as its result.
 */
package app.ui.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.view.BluetoothDeviceView;

import com.renvonia.matrix64.dialog.BluetoothDeviceDialog;

public class DeviceItemView extends BluetoothDeviceView {
    
    public final BluetoothDeviceDialog dialog;
    
    public DeviceItemView(BluetoothDeviceDialog dialog, Context context, String name,
            String address) {
        super(context, name, address);
        this.dialog = dialog;
        // A tap hands the device's address back to the screen that opened the dialog.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is RESULT_OK with the address under the extra key address; finish
                // then closes the dialog.
                dialog.setResult(Activity.RESULT_OK, new Intent().putExtra("address", address));
                dialog.finish();
            }
        });
    }
}

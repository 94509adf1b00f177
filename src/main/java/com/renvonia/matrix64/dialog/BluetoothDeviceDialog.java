/*
 * Lists Bluetooth devices in an activity shown as a dialog, starting discovery through the shared
 * BluetoothClient. onCreate sizes the window, attaches a DeviceListenerImpl built on this dialog
 * as the client's receiver, makes sure the adapter is on, empties the client's found name and
 * address lists, and starts discovery. The cancel button stops any running discovery and closes
 * the dialog. onDestroy detaches the receiver so the client no longer holds this activity.
 */
package com.renvonia.matrix64.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.bluetooth.client.BluetoothClient;
import app.ui.bluetooth.DeviceListenerImpl;

import com.renvonia.matrix64.version2.release.R;

public class BluetoothDeviceDialog extends Activity {
    public LinearLayout pairedList;
    public LinearLayout unpairedList;

    public BluetoothClient bluetoothManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.dialog_bluetooth_device);
        // The client is a shared instance created on first use, so its adapter and found lists
        // outlive each opening of this dialog.
        if (BluetoothClient.instance == null) {
            BluetoothClient.instance = new BluetoothClient();
        }
        bluetoothManager = BluetoothClient.instance;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The window takes 85% of each screen dimension. For example, 1080 by 1920 pixels gives
        // 918 by 1632.
        lp.height = (int) (dm.heightPixels * 0.85);
        lp.width = (int) (dm.widthPixels * 0.85);
        getWindow().setAttributes(lp);
        // The result stays CANCELED, because nothing in this class sets another one.
        setResult(RESULT_CANCELED);
        setFinishOnTouchOutside(false);
        pairedList = findViewById(R.id.linear_paired);
        unpairedList = findViewById(R.id.linear_unpaired);
        bluetoothManager.receiver = new DeviceListenerImpl(this);
        if (!bluetoothManager.adapter.isEnabled()) {
            // Wait until the adapter is switched on, unless it refuses; discovery then finds
            // nothing.
            boolean switching = bluetoothManager.adapter.enable();
            while (switching && !bluetoothManager.adapter.isEnabled()) {
            }
        }
        bluetoothManager.foundNames.clear();
        bluetoothManager.foundAddresses.clear();
        bluetoothManager.adapter.startDiscovery();
    }

    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                if (bluetoothManager.adapter.isDiscovering()) {
                    bluetoothManager.adapter.cancelDiscovery();
                }
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bluetoothManager.receiver = null;
    }
}

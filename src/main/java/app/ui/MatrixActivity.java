/*
 * Main matrix screen. It wires up the 12 by 12 MatrixView, the menu, the battery and Bluetooth
 * icons and a loading dialog the user cannot cancel, and it keeps one process-wide
 * BluetoothClient. Button presses go through onClick. Connecting and the two-pass init calibration
 * run through child dialogs whose results come back in onActivityResult. Incoming data goes to
 * PixelEventHandler, which reads the mode and isRecording fields kept here. Pressing back twice
 * within two seconds stops the client, clears the singleton and finishes the screen.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.bluetooth.client.BluetoothClient;
import app.bluetooth.client.BluetoothConnectTask;
import app.bluetooth.client.DeviceFoundReceiver;
import app.shell.CsvLogger;
import app.signal.SignalFilter;


import com.renvonia.matrix64.activity.AboutActivity;
import com.renvonia.matrix64.activity.MainActivity;
import com.renvonia.matrix64.dialog.BluetoothDeviceDialog;
import com.renvonia.matrix64.dialog.InitConfirmDialog;
import com.renvonia.matrix64.dialog.SaveNameDialog;
import com.renvonia.matrix64.dialog.SettingDialog;
import com.renvonia.matrix64.version2.release.R;
import com.renvonia.matrix64.view.BatteryView;
import com.renvonia.matrix64.view.MatrixView;
import com.zyao89.view.zloading.ZLoadingDialog;
import com.zyao89.view.zloading.Z_TYPE;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Fields are public and are read and written directly by the listener and task classes in this
 * package.
 */
public class MatrixActivity extends AppCompatActivity {

    public int mode = 0;           // 0: normal, 1: first init pass, 2: second init pass
    /**
     * Toggled by the start/stop button. In mode 0, live pixels are stored and exported only while
     * this is true. After the second init pass, an extra command is sent only while it is false.
     */
    public boolean isRecording = false;

    public MatrixView matrixView;
    public TextView selectedText;
    public LinearLayout menuLayout;
    public BatteryView batteryView;
    public ImageView bluetoothIcon, startStopIcon;

    /**
     * Shared overlay for connecting, disconnecting and calibration. Because it cannot be
     * cancelled, each flow must dismiss it itself, as PixelEventHandler and the reset tasks do.
     */
    public ZLoadingDialog loadingDialog;

    /*
        Bluetooth client
     */
    public Context appContext;
    /**
     * Set to BluetoothClient.instance in onCreate, so every re-created screen talks to the same
     * client.
     */
    public BluetoothClient bluetoothManager;

    /*
        Matrix data
     */
    public float[][] coefficients = new float[5][3];
    /**
     * One label per range mode 0 to 4. ShowValueTask indexes it with SettingDialog.rangeMode.
     */
    public String[] unitLabels = new String[]{"", "", "", "", ""};
    /**
     * Replaced on every onCreate. It gathers calibration samples in modes 1 and 2 until addSample
     * reports a full set.
     */
    public SignalFilter dataCollector;

    /**
     * Time of the back press that last showed the exit toast. It starts at 0, so the first press
     * only shows the toast.
     */
    public long lastBackPressTime;

    /**
     * Dispatches on view id. Settings, start/stop and init need a live connection; without one
     * they only show a toast.
     */
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_setting:
                if (bluetoothManager.connected) {
                    startActivity(new Intent(this, SettingDialog.class));
                } else {
                    Toast.makeText(appContext, R.string.bluetooth_is_not_connect, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_rotation:
                // Called with 0 here, and with 1 and 2 by the horizontal and vertical mirror
                // buttons.
                matrixView.applyTransform(0);
                break;
            case R.id.btn_save:
                startActivity(new Intent(getApplicationContext(), SaveNameDialog.class));
                break;
            case R.id.btn_menu:
                // Switches only between GONE and VISIBLE, and leaves an INVISIBLE menu unchanged.
                if (menuLayout.getVisibility() == View.GONE) {
                    menuLayout.setVisibility(View.VISIBLE);
                } else if (menuLayout.getVisibility() == View.VISIBLE) {
                    menuLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.btn_mirroring_horizontal:
                matrixView.applyTransform(1);
                break;
            case R.id.btn_mirroring_vertical:
                matrixView.applyTransform(2);
                break;
            case R.id.btn_startStop:
                if (bluetoothManager.connected) {
                    if (isRecording) {
                        // Start and stop send the same empty payload, so only isRecording tells
                        // the two states apart on this side.
                        bluetoothManager.write(new byte[0]);
                        isRecording = false;
                    } else {
                        bluetoothManager.write(new byte[0]);
                        isRecording = true;
                        // Starting also raises MainActivity's shared csvPending flag.
                        MainActivity.csvPending = true;
                    }
                    startStopIcon.setImageResource(isRecording ? R.drawable.btn_pause : R.drawable.btn_start);
                } else {
                    Toast.makeText(appContext, R.string.bluetooth_is_not_connect, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_init:
                if (bluetoothManager.connected) {
                    // Request code 1: an OK result starts the first calibration pass in
                    // onActivityResult.
                    InitConfirmDialog.contentVisible = true;
                    startActivityForResult(new Intent(this, InitConfirmDialog.class), 1);
                } else {
                    Toast.makeText(appContext, R.string.bluetooth_is_not_connect, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_about:
                startActivity(new Intent(this, AboutActivity.class));
                overridePendingTransition(R.anim.activity_anim_left_in, R.anim.activity_anim_right_out);
                break;
            case R.id.btn_bluetooth:
                if (!bluetoothManager.connected) {
                    // Request code 0: the chosen device's address comes back as the "address"
                    // extra in onActivityResult.
                    startActivityForResult(new Intent(getApplicationContext(), BluetoothDeviceDialog.class), 0);
                } else {
                    loadingDialog.setHintText(this.getString(R.string.disconnect));
                    loadingDialog.show();
                    // The dialog shown just before stays up until PixelEventHandler.onDisconnected
                    // dismisses it.
                    bluetoothManager.disconnect();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        appContext = getApplicationContext();
        // The light status bar flag only exists from API 23 (M) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        batteryView = findViewById(R.id.view_battery);
        matrixView = findViewById(R.id.matrixView);
        // 12 matches the fixed 12 by 12 loops in the export, save and calibration code.
        matrixView.gridSize = 12;
        // Pixel taps are reported to MatrixValueListener.
        matrixView.setPixelSelectionListener(new MatrixValueListener(this));

        menuLayout = findViewById(R.id.layout_menu);
        selectedText = findViewById(R.id.text_selected);
        bluetoothIcon = findViewById(R.id.btn_bluetooth);
        startStopIcon = findViewById(R.id.btn_startStop);

        loadingDialog = new ZLoadingDialog(this);
        loadingDialog.setLoadingBuilder(Z_TYPE.DOUBLE_CIRCLE);
        // The theme string is parsed with Color.parseColor, which throws IllegalArgumentException
        // if it is not a valid color string.
        loadingDialog.setLoadingColor(Color.parseColor(this.getString(R.string.theme_black)));
        loadingDialog.setHintTextColor(Color.parseColor(this.getString(R.string.theme_black)));
        loadingDialog.setHintTextSize(13.67f);
        loadingDialog.setCancelable(false);

        // A long press on save opens the saved-file list, and a short press opens the name dialog.
        findViewById(R.id.btn_save).setOnLongClickListener(new SaveLongClickListener(MatrixActivity.this));
        // Created once per process and reused by any later screen.
        if (BluetoothClient.instance == null) {
            BluetoothClient.instance = new BluetoothClient();
        }
        BluetoothClient client = BluetoothClient.instance;
        bluetoothManager = client;
        client.context = getApplicationContext();
        // Each screen registers its own receiver on the application context for disconnect,
        // discovery and device-found broadcasts.
        DeviceFoundReceiver receiver = new DeviceFoundReceiver(client);
        client.stateReceiver = receiver;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        client.context.registerReceiver(receiver, filter);
        // The read loop outlives a re-created screen, so each client gets one.
        if (!client.running) {
            client.running = true;
            new Thread(client).start();
        }
        // Reset on each creation so that client events reach the newest screen.
        bluetoothManager.callback = new PixelEventHandler(MatrixActivity.this);
        dataCollector = new SignalFilter();
        CsvLogger.openCsvFile();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            String address = result.getStringExtra("address");
            loadingDialog.setHintText(getString(R.string.buletooth_connecting));
            loadingDialog.show();
            BluetoothClient client = bluetoothManager;
            // Discovery is cancelled first, because an active scan slows down Bluetooth
            // connections.
            if (client.adapter.isDiscovering()) {
                client.adapter.cancelDiscovery();
            }
            BluetoothDevice remoteDevice = client.adapter.getRemoteDevice(address);
            // Connecting blocks, so it runs on a thread of its own.
            new Thread(new BluetoothConnectTask(client, remoteDevice)).start();
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            bluetoothManager.write(new byte[0]);
            // Mode 1 makes PixelEventHandler average samples into maxValues.
            mode = 1;
            // This is already the UI thread, so runOnUiThread runs the task immediately.
            runOnUiThread(new ShowConnectLoadingTask(MatrixActivity.this));
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // Mode 2 averages samples into minValues, and no command is sent here.
            mode = 2;
            runOnUiThread(new ShowBluetoothLoadingTask(MatrixActivity.this));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The double-back exit has already let the client go. Otherwise only this screen's
        // receiver goes; a re-created screen registers its own.
        if (BluetoothClient.instance != null) {
            bluetoothManager.context.unregisterReceiver(bluetoothManager.stateReceiver);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean shouldExit = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long currentTime = System.currentTimeMillis();
            // Presses at 0 ms and 1500 ms exit. Presses at 0 ms and 2500 ms only show the toast
            // again and restart the two-second window.
            if (currentTime - this.lastBackPressTime > 2000L) {
                this.lastBackPressTime = System.currentTimeMillis();
                Toast.makeText(this.appContext, "Press again to exit!", Toast.LENGTH_LONG).show();
            } else {
                shouldExit = true;
            }

            if (shouldExit) {
                BluetoothClient client = bluetoothManager;
                // Order: clear running so the read loop can stop, disconnect, then null the
                // singleton. With the singleton null, onDestroy skips its unregister and the
                // receiver is not unregistered twice.
                client.running = false;
                client.disconnect();
                BluetoothClient.instance = null;
                Context context = client.context;
                if (context != null) {
                    context.unregisterReceiver(client.stateReceiver);
                }
                finish();
                return true;
            }
        }
        // Other keys, and a first back press, return false without calling the superclass.
        return false;
    }
}

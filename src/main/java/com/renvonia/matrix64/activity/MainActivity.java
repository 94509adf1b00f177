/*
 * Main screen of a client for a device that streams 64×64 frames through a bound client service,
 * shows them in a matrix view, and drives calibration, recording, screenshots, device settings and
 * the connection. The service calls connectionListener, and onFrame routes each sample by
 * scanMode: plain display, averaging into the view's max or min matrix, or per-pixel extreme
 * tracking. Calibration runs in a fixed order: btn_init opens InitConfirmDialog with request 1,
 * and that result starts the stream and the max pass. When the max pass ends, a confirmation is
 * shown, and a later result with request 2 starts the min pass. onClick dispatches button taps,
 * and stopCapture is the shared way to send the status marker, clear running and reset the
 * start/stop icon.
 */
package com.renvonia.matrix64.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.CountdownTask;
import app.ui.DenoiseToggleListener;
import app.ui.DeviceSelectListener;
import app.ui.DismissDialogListener;
import app.ui.DismissDialogListener2;
import app.ui.GrayScaleDumpTask;
import app.ui.HideLoadingTask;
import app.ui.IpAddressConfirmListener;
import app.matrix.core.ui.IpScanTask;
import app.ui.MatrixDumpTask;
import app.ui.MatrixScaleListener;
import app.ui.OpenSaveListListener;
import app.ui.ShowInitConfirmTask;
import app.ui.ShowMainLoadingTask;
import app.ui.ShowStartLoadingTask;
import app.ui.VideoRecordStartListener;
import app.ui.adapter.DeviceListAdapter;
import app.net.wlan.WlanInfo;
import app.signal.SignalFilter;
import app.socket.ConnectionListener;
import app.socket.PacketMarkers;
import app.shell.CsvLogger;
import app.shell.ErrorStreamReader;
import app.matrix.core.shell.OutputReader;
import app.shell.ProcessKiller;
import app.shell.ProcessWaiter;
import app.shell.ShellCommand;
import app.thread.ThreadPoolManager;

import com.renvonia.matrix64.base.BaseActivity;
import com.renvonia.matrix64.dialog.InitConfirmDialog;
import com.renvonia.matrix64.dialog.SaveNameDialog;
import com.renvonia.matrix64.dialog.SettingDialog;
import com.renvonia.matrix64.net.ClientService;
import com.renvonia.matrix64.version2.release.R;
import com.renvonia.matrix64.view.MatrixView;
import com.zyao89.view.zloading.ZLoadingDialog;
import com.zyao89.view.zloading.Z_TYPE;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;

@SuppressWarnings({"Convert2Lambda", "Anonymous2MethodRef"})
public class MainActivity extends BaseActivity {

    // Tag for the connection and frame log lines written by the listener and onClick.
    public final String logTag = getClass().getSimpleName();

    // value taken from byte 18 of the settings command
    public static int settingValue = 200;
    // Chooses how onFrame treats each sample: 0 displays it, 1 and 2 average it into the view's
    // max or min matrix, 3 tracks extremes, and any other value ignores it. onActivityResult sets
    // 1 or 2, and onFrame sets it back to 0 once an average is ready.
    public int scanMode = 0;
    // True once dataMarker has been sent to start the stream; stopCapture clears it. In mode 0
    // samples reach the view only while this is set.
    public boolean running = false;
    // Set by a tap on the connection button and cleared by a timer 1000 ms later; taps while it is
    // set are ignored.
    public boolean clickLocked = false;
    // Per-pixel extremes filled in mode 3, in raw row/column order, separate from the view's own
    // max and min matrices. Both arrays start at zero in onCreate, so a max is only recorded above
    // 0 and a min only below 0.
    public float[][] maxValues;
    public float[][] minValues;
    // Collects calibration samples in modes 1 and 2; addSample returns true once an average is
    // ready to be read with average().
    public SignalFilter dataCollector;
    // Time of the last back press that showed the exit toast, compared against a 2000 ms window in
    // onKeyDown.
    public long lastBackPressTime;
    // set while temp.csv holds recorded data that waits for a name
    public static boolean csvPending;
    //是否正在录制视频
    public static boolean externalRecording;
    // whether each new frame is written to temp.csv
    public boolean recording = false;
    // unit label and the factor that converts raw values into it
    public String unit = "A";
    // toUnit multiplies raw values by this factor, e.g. a raw 3000 becomes 3e-12 in the unit
    // above.
    public double unitScale = 1e-15;

    // Its icon shows pause while running is set and start after stopCapture.
    public ImageView startStopButton;

    // One non-cancelable dialog shared by the connecting and disconnecting callbacks, which set
    // its hint text; the connect-result and disconnected callbacks dismiss it.
    public ZLoadingDialog progressDialog;
    // Set to 20 whenever the menu is opened or a rotate or mirror button is pressed.
    public int menuTimer;
    public MatrixView matrixView;
    public Context appContext;
    public LinearLayout menuLayout;
    public TextView selectedText;
    public ImageView wifiIcon;
    // Devices delivered by messageHandler, shown through wifiAdapter in the IP input dialog; the
    // list is cleared each time that dialog opens.
    public ArrayList<WlanInfo> wifiList   = new ArrayList<>();
    public DeviceListAdapter   wifiAdapter;
    public ImageView           saveButton, selectButton;

    // Callbacks from the client service; onCreate registers this object on the application before
    // the service is bound.
    public ConnectionListener connectionListener = new ConnectionListener() {

        // 断开连接
        @Override
        public void onDisconnected() {
            Log.e(logTag, "连接已关闭");
            // Closes the dialog opened by onDisconnecting and shows the disconnected icon.
            progressDialog.dismiss();
            wifiIcon.setImageResource(R.drawable.icon_wifi_off);
        }

        // 断开中
        @Override
        public void onDisconnecting() {
            Log.e(logTag, "断开连接...");
            progressDialog.setHintText(getString(R.string.disconnect));
            progressDialog.show();
        }

        @Override
        public void onConnectResult(boolean isSuccess) {
            // Stays as the failure text unless isSuccess is true.
            String toastStr = "Connected failed";
            if(isSuccess) {
                Log.e(logTag, "连接成功");
                wifiIcon.setImageResource(R.drawable.icon_wifi_on);
                toastStr = "Connected success";
            } else {
                Log.e(logTag, "连接失败");
                // Clearing the address after a user's own failed connect makes the next tap on the
                // connection button show the IP input dialog; automatic retries keep it.
                if (!app.clientService.reconnecting) app.clientService.host = "";
            }
            Toast.makeText(appContext, toastStr, Toast.LENGTH_LONG).show();
            // Dismissed on both outcomes, closing the dialog opened by onConnecting.
            progressDialog.dismiss();
        }

        // s must hold at least 4096 values in row-major order: index i goes to row i / 64 and
        // column i % 64, e.g. i = 130 gives row 2, column 2. scanMode is read again for each
        // sample, so a mode change partway through a frame applies to the rest of that frame.
        @Override
        public void onFrame(int[] s) {
            int r, c;
            float v;
            for (int i = 0; i < 64*64; i++) {
                v = s[i];
                r = i / 64; c = i % 64;
                switch (scanMode) {
                    case 0: // display
                        if (running) {
                            // While recording, a GrayScaleDumpTask thread is started for each
                            // sample whose setPixelValue call returns true.
                            if (matrixView.setPixelValue(r, c, v)) {
                                if(recording) {
                                    // 当前帧为新数据
                                    new Thread(new GrayScaleDumpTask(MainActivity.this)).start();
                                }
                            }
                        }
                        break;
                    case 1: // averaged samples go into the max matrix
                        // Samples build up until addSample returns true. The averaged grid is then
                        // written into maxValues through mapCoordinates, so it lands in the view's
                        // mapped layout rather than raw row/column order.
                        if (dataCollector.addSample(r, c, v)) {
                            float[][] avg = dataCollector.average();
                            for (int j = 0; j < 64; j++) {
                                for (int k = 0; k < 64; k++) {
                                    int[] pos = matrixView.mapCoordinates(j, k);
                                    matrixView.maxValues[pos[0]][pos[1]] = avg[j][k];
                                }
                            }
                            // Back to display mode at once, so the remaining samples of this frame
                            // go through case 0.
                            scanMode = 0;
                            // btn_init sets this flag to true before the first dialog; it is false
                            // for the confirmation shown after the max pass.
                            InitConfirmDialog.contentVisible = false;
                            runOnUiThread(new ShowInitConfirmTask(MainActivity.this));
                        }
                        break;
                    case 2: // averaged samples go into the min matrix
                        // Same averaging as the max pass, but the result goes into the view's min
                        // matrix, again through mapCoordinates.
                        if (dataCollector.addSample(r, c, v)) {
                            float[][] avg = dataCollector.average();
                            for (int j = 0; j < 64; j++) {
                                for (int k = 0; k < 64; k++) {
                                    int[] pos = matrixView.mapCoordinates(j, k);
                                    matrixView.minValues[pos[0]][pos[1]] = avg[j][k];
                                }
                            }
                            scanMode = 0;
                            // The view is marked for redraw with the new min matrix, the matrices
                            // are dumped on a new thread, and the loading dialog is hidden on the
                            // UI thread.
                            matrixView.needsRedraw = true;
                            new Thread(new MatrixDumpTask(MainActivity.this)).start();
                            runOnUiThread(new HideLoadingTask(MainActivity.this));
                            // If the stream was marked stopped during calibration, stopCapture
                            // sends the status marker and resets the start button.
                            if (!running) {
                                stopCapture();
                            }
                        }
                        break;
                    case 3: // track per-pixel extremes
                        // Each sample is compared against both extremes on its own, so one value
                        // can update both arrays.
                        if (v > maxValues[r][c]) {
                            maxValues[r][c] = v;
                        }
                        if (v < minValues[r][c]) {
                            minValues[r][c] = v;
                        }
                        break;
                    default: break;
                }
            }
        }


        // A new connect is started only when none is in progress, so repeated errors do not start
        // overlapping attempts.
        @Override
        public void onError() {
            Log.e(logTag, "连接丢失，重新连接...");
            if(!app.clientService.isConnecting()) {
                app.clientService.connect();
            }
        }

        @Override
        public void onConnecting() {
            Log.e(logTag, "开始连接...");
            progressDialog.setHintText(getString(R.string.buletooth_connecting));
            progressDialog.show();
        }
    };

    // Handles only messages with what == 4, whose bundle carries a serializable WlanInfo under
    // "wifi"; each one is appended to wifiList and the adapter is told. Returning false lets the
    // Handler's own handleMessage run as well.
    public Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            int what = msg.what;

            if(what == 4) {
                WlanInfo item = (WlanInfo) bundle.getSerializable("wifi");
                wifiList.add(item);
                wifiAdapter.notifyDataSetChanged();
            }
            return false;
        }
    });

    // Converts a raw sample with the activity's unitScale, e.g. 5000 × 1e-15 = 5e-12.
    public static double toUnit(MainActivity activity, float value) {
        return value * activity.unitScale;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        appContext = getApplicationContext();
        // The listener is set before any binding, so callbacks from a newly bound service reach
        // this activity.
        app.connectionListener = connectionListener;
        // The service is bound only when the application is not already bound to it; otherwise
        // only a log line is written.
        if(!app.bound) {
            // 启动服务
            Intent startServiceIntent = new Intent(app, ClientService.class);
            app.bindService(startServiceIntent, app.serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Log.e("com.example.matrix_64", "TCP服务已绑定");
        }

        // (SDK>=23) 状态栏图标与文字变为深色
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        if(getSupportActionBar() != null) getSupportActionBar().hide();

        matrixView = findViewById(R.id.matrixView);
        matrixView.setPixelSelectionListener(new MatrixScaleListener(this));
        menuLayout = findViewById(R.id.layout_menu);
        selectedText = findViewById(R.id.text_selected);

        wifiIcon = findViewById(R.id.btn_bluetooth);
        startStopButton = findViewById(R.id.btn_startStop);

        // 初始进度
        progressDialog = new ZLoadingDialog(this);
        progressDialog.setLoadingBuilder(Z_TYPE.DOUBLE_CIRCLE);
        progressDialog.setLoadingColor(Color.parseColor(getString(R.string.theme_black)));
        progressDialog.setHintTextColor(Color.parseColor(getString(R.string.theme_black)));
        progressDialog.setHintTextSize(13.67f);
        // The user cannot dismiss the dialog; only the listener callbacks close it.
        progressDialog.setCancelable(false);

        saveButton = findViewById(R.id.btn_save);
        saveButton.setOnLongClickListener(new OpenSaveListListener(this));
        selectButton = findViewById(R.id.btn_select);
        startStopButton.setOnLongClickListener(new DenoiseToggleListener(this));
        wifiAdapter = new DeviceListAdapter(appContext, wifiList);

        dataCollector = new SignalFilter();
        // The CSV file is opened once per activity creation, before any frame can be recorded.
        CsvLogger.openCsvFile();

        // Fresh zero-filled arrays for mode 3.
        maxValues = new float[64][64];
        minValues = new float[64][64];
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Runnable task = null;
        byte[] info;
        // Any result other than RESULT_OK, including a cancel, leaves all state unchanged.
        if(resultCode != RESULT_OK) return;
        switch(requestCode) {
            // Starts the stream and the max averaging pass together, shows the pause icon, and
            // queues the main loading dialog.
            case 1: // back event from InitConfirmDialog
                app.clientService.send(PacketMarkers.dataMarker);
                scanMode = 1;
                running = true;
                startStopButton.setImageResource(R.drawable.btn_pause);
                task = new ShowMainLoadingTask(this);
                break;
            // Sends no start marker; the min pass takes frames from the stream already running.
            case 2:
                scanMode = 2;
                task = new ShowStartLoadingTask(this);
                break;
            case 3: // SystemSetting request
                // The settings dialog returns its command bytes under "cmd", and the array must
                // hold at least 19 bytes. Masking with 0xff turns byte 18 into 0 to 255, e.g. a
                // byte of -56 becomes 200.
                info = data.getByteArrayExtra("cmd");
                if(info == null) break;

                settingValue = info[18] & 0xff;

                // The status marker from stopCapture is sent before the settings command.
                stopCapture();
                app.clientService.send(info);
        }
        // The task is queued on the UI thread after the switch; request 3 leaves it null.
        if (task != null) {
            runOnUiThread(task);
        }
    }

    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        int viewId = v.getId();
        Intent intent = null;

        switch (viewId) {
            case R.id.btn_startStop:
                // Start/stop needs a live connection; without one a toast is shown and nothing
                // else happens.
                if(!app.clientService.connected) {
                    Toast.makeText(appContext, R.string.bluetooth_is_not_connect, Toast.LENGTH_SHORT).show();
                    return;
                }
                if(running) {
                    stopCapture();
                } else {
                    // Starting sends dataMarker, sets running and switches the icon to pause;
                    // stopping goes through stopCapture.
                    app.clientService.send(PacketMarkers.dataMarker);
                    running = true;
                    startStopButton.setImageResource(R.drawable.btn_pause);
                }
                break;
            case R.id.btn_save:
                // Recording is stopped in this order: encoder, then EGL surface, then muxer. If any
                // call throws, the encoder reference is still cleared, but the muxer reference is
                // left as it was.
                if(recording || externalRecording) {
                    recording = false;
                    matrixView.glEnabled = false;
                    try {
                        matrixView.encoder.stop();
                        matrixView.encoder.release();
                        matrixView.encoder = null;
                        matrixView.eglCore.release();
                        matrixView.muxer.stop();
                        matrixView.muxer.release();
                        matrixView.muxer = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        matrixView.encoder = null;
                    }
                    // With recording stopped, the record icon is restored and SaveNameDialog
                    // opens.
                    saveButton.setImageResource(R.drawable.btn_record);
                    intent = new Intent(getApplicationContext(), SaveNameDialog.class);
                } else {
                    // Nothing is recording: a choice dialog for video and data recording opens,
                    // sized to 85% of the screen width, e.g. 1080 px gives 918 px.
                    View view = LayoutInflater.from(this).inflate(R.layout.dialog_record_select, null);
                    CheckBox checkBoxVideo = view.findViewById(R.id.checkbox_video);
                    CheckBox checkBoxData = view.findViewById(R.id.checkbox_data);
                    ImageView cancelBtn = view.findViewById(R.id.btn_cancel);
                    ImageView confirmBtn = view.findViewById(R.id.btn_ok);
                    AlertDialog dialog = new AlertDialog.Builder(this).setView(view).show();
                    cancelBtn.setOnClickListener(new DismissDialogListener(dialog));
                    confirmBtn.setOnClickListener(new VideoRecordStartListener(this, checkBoxData, checkBoxVideo, dialog));
                    Window window = dialog.getWindow();
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                    //获取屏幕宽高
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    layoutParams.width = (int) (dm.widthPixels * 0.85);
                    layoutParams.gravity = Gravity.CENTER;
                    window.setAttributes(layoutParams);
                }
                break;
            case R.id.btn_screenshot:
                // The view's bitmap is drawn over a #F4F4F4 background on a square bitmap of the
                // view's edge length. It is then saved as a quality-100 JPEG named
                // Screenshot_yyyyMMdd_HHmmss.jpg.
                Bitmap src = matrixView.getBitmapScreenshot(); //get bitmap
                Bitmap newBitmap = Bitmap.createBitmap(matrixView.getEdgeLength(),
                        matrixView.getEdgeLength(), Bitmap.Config.ARGB_8888);
                Canvas cv = new Canvas(newBitmap);
                cv.drawColor(Color.parseColor("#F4F4F4"));
                cv.drawBitmap(src, 0, 0, null);

                if (newBitmap != null) {
                    String savePath = CsvLogger.getLogDir();

                    @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");//设置日期格式
                    // The log directory string is joined directly with the file name, so it must
                    // end with a path separator.
                    File file = new File(savePath + "Screenshot_" + sdf.format(new Date(System.currentTimeMillis())) + ".jpg");

                    FileOutputStream fos;
                    try {
                        fos = new FileOutputStream(file);
                        newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                        Toast.makeText(this, "Screenshot completed", Toast.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Screenshot failed", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.btn_init:   // start calibration
                if(!app.clientService.connected) {
                    Toast.makeText(appContext, R.string.bluetooth_is_not_connect, Toast.LENGTH_SHORT).show();
                    break;
                }
                // Sets the dialog flag to true, then opens InitConfirmDialog; its OK result
                // arrives as request 1.
                InitConfirmDialog.contentVisible = true;
                startActivityForResult(new Intent(this, InitConfirmDialog.class), 1);
                break;
            case R.id.btn_select:
                // No selection means both coordinates are -1. In that case cell (0,0) is selected
                // and its value shown; otherwise the selection is cleared. Either way the view is
                // redrawn.
                if(matrixView.selectedRow == -1 && matrixView.selectedCol == -1) {
                    matrixView.selectedRow = 0;
                    matrixView.selectedCol = 0;
                    matrixView.listener.showValue(matrixView.values[0][0]);
                } else {
                    matrixView.selectedRow = -1;
                    matrixView.selectedCol = -1;
                    matrixView.listener.clearSelection();
                }
                matrixView.needsRedraw = true;
                break;
            case R.id.btn_bluetooth:
                // Debounce: taps within the 1000 ms lock do nothing.
                if (clickLocked) break;
                clickLocked = true;

                // Three paths: connected means stop capture and disconnect; no known host opens
                // the IP dialog and starts the network scan; a known host reconnects directly.
                if (app.clientService.connected) {
                    stopCapture();
                    // 关闭连接
                    app.clientService.disconnect(true);
                } else if(TextUtils.isEmpty(app.clientService.host)) {
                    View view = LayoutInflater.from(this).inflate(R.layout.item_input_ip, null);
                    EditText ipInput = view.findViewById(R.id.sip);
                    AlertDialog dialog = new AlertDialog.Builder(this).setView(view).show();
                    ImageView cancelBtn = view.findViewById(R.id.btn_cancel);
                    ImageView confirmBtn = view.findViewById(R.id.ok_btn);
                    cancelBtn.setOnClickListener(new DismissDialogListener2(this, dialog));
                    confirmBtn.setOnClickListener(new IpAddressConfirmListener(this, ipInput, dialog));
                    Window window = dialog.getWindow();
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                    //获取屏幕宽高
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    layoutParams.width = (int) (dm.widthPixels * 0.85);
                    layoutParams.gravity = Gravity.CENTER;
                    window.setAttributes(layoutParams);

                    ListView listView = view.findViewById(R.id.ip_lv);
                    listView.setAdapter(wifiAdapter);
                    listView.setOnItemClickListener(new DeviceSelectListener(this, ipInput));

                    // Entries from an earlier scan are cleared before the new scan fills the list.
                    if(wifiList.size() > 0) {
                        wifiList.clear();
                        wifiAdapter.notifyDataSetChanged();
                    }

                    // Takes the first non-loopback IPv4 address over all interfaces; the labeled
                    // break leaves both loops. With no such address, or on SocketException, it
                    // stays 0.0.0.0.
                    String localIp = "0.0.0.0";
                    // 本机Ip地址
                    try {
                        search:
                        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                            NetworkInterface intf = en.nextElement();
                            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                                InetAddress inetAddress = enumIpAddr.nextElement();
                                if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                                    localIp = inetAddress.getHostAddress();
                                    break search;
                                }
                            }
                        }
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }

                    Log.e(logTag, "LocalIp: " + localIp);

                    Runtime run = Runtime.getRuntime();
                    ExecutorService executor = Executors.newCachedThreadPool();
                    String[] data = localIp.split("\\.");
                    if(data.length == 4) {
                        // 读取邻居IP表
                        ShellCommand cmd = new ShellCommand(false);
                        String output = null;
                        Log.i("auto", "run command:ip neigh,maxtime:2000");
                        // If the shell cannot be started, the labeled break skips all stream setup
                        // in this block.
                        launch:
                        {
                            try {
                                cmd.process = Runtime.getRuntime().exec("sh");
                            } catch (Exception e) {
                                break launch;
                            }
                            // Set before the worker threads start; the polling loop below waits
                            // for it to be cleared.
                            cmd.running = true;
                            cmd.stdout = new BufferedReader(new InputStreamReader(cmd.process.getInputStream()));
                            cmd.stderr = new BufferedReader(new InputStreamReader(cmd.process.getErrorStream()));
                            cmd.stdin = new DataOutputStream(cmd.process.getOutputStream());
                            try {
                                cmd.stdin.write("ip neigh".getBytes());
                                cmd.stdin.writeBytes("\n");
                                cmd.stdin.flush();
                                // Sending exit after the command lets the shell end once ip neigh
                                // has finished.
                                cmd.stdin.writeBytes("exit\n");
                                cmd.stdin.flush();
                                cmd.stdin.close();
                                new Thread(new ProcessKiller(cmd, 2000)).start();
                                Thread outputThread = new Thread(new OutputReader(cmd));
                                outputThread.start();
                                Thread errorThread = new Thread(new ErrorStreamReader(cmd));
                                errorThread.start();
                                Thread waiterThread = new Thread(new ProcessWaiter(cmd, outputThread, errorThread));
                                waiterThread.start();
                                // The waiter thread is joined only in debug mode; otherwise the
                                // polling loop does the waiting.
                                if (cmd.debug) {
                                    Log.i("auto", "run is go to end");
                                    waiterThread.join();
                                    Log.i("auto", "run is end");
                                }
                            } catch (Exception e) {
                                Log.i("auto", "run command process exception:" + e.toString());
                            }
                        }
                        // 等待命令结束并读取输出
                        while (cmd.running) {
                            try {
                                Thread.sleep(200L);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Lock lock = cmd.lock.readLock();
                            lock.lock();
                            try {
                                Log.i("auto", "getResult");
                                output = new String(cmd.output);
                            } finally {
                                lock.unlock();
                            }
                        }
                        // read once more after the end, so the output is whole and never null
                        output = new String(cmd.output);
                        // One neighbour-table line per entry; every scan task receives the whole
                        // set of lines.
                        String[] arrIps = output.split("\n");

                        if(arrIps.length > 0) {
                            // ipScan
                            for(int i = 0; i <= 255; i++) {
                                String ip = String.format("%s.%s.%s.", data[0], data[1], data[2]);
                                IpScanTask task = new IpScanTask(this, run, ip, String.valueOf(i), data[3], arrIps);
                                executor.execute(task);
                            }
                        }
                    }
                } else {
                    app.clientService.connect();
                }

                // 定义一个定时器，实现锁定1秒后再点击
                Timer unlockTimer = new Timer();
                TimerTask unlockTask = new TimerTask() {
                    @Override
                    public void run() {
                        clickLocked = false;
                        unlockTimer.cancel();
                    }
                };
                // The lock is released on the timer's thread 1000 ms after the tap, and the
                // thread then ends.
                unlockTimer.schedule(unlockTask, 1000);
                break;
            case R.id.btn_setting:
                if (!app.clientService.connected) {
                    Toast.makeText(appContext, R.string.bluetooth_is_not_connect, Toast.LENGTH_SHORT).show();
                    break;
                }
                // Settings need a connection; the dialog's result arrives as request 3.
                startActivityForResult(new Intent(this, SettingDialog.class), 3);
                break;
            case R.id.btn_menu:
                // Opening the menu sets menuTimer to 20 and starts a CountdownTask thread; a tap
                // on the open menu hides it.
                if (menuLayout.getVisibility() == View.GONE) {
                    menuLayout.setVisibility(View.VISIBLE);
                    menuTimer = 20;
                    new Thread(new CountdownTask(this)).start();
                } else if (menuLayout.getVisibility() == View.VISIBLE) {
                    menuLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.btn_about:
                intent = new Intent(this, AboutActivity.class);
                break;
            case R.id.btn_rotation:
                // Codes 0, 1 and 2 passed to applyTransform select rotation, horizontal mirror and
                // vertical mirror.
                menuTimer = 20;
                matrixView.applyTransform(0);
                break;
            case R.id.btn_mirroring_horizontal:
                menuTimer = 20;
                matrixView.applyTransform(1);
                break;
            case R.id.btn_mirroring_vertical:
                menuTimer = 20;
                matrixView.applyTransform(2);
                break;
            default: break;
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopCapture();
        closeAllActivities();
        ThreadPoolManager.getInstance().executor.shutdown();
        ThreadPoolManager.instance = null;
        System.out.println("**********LocalThreadPools Exit**********");
        System.exit(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Two back presses within 2000 ms close the activity. With presses at 0 ms and 1500 ms the
        // second one exits; with presses at 0 ms and 2500 ms the second one only shows the toast
        // again.
        if(keyCode== KeyEvent.KEYCODE_BACK) {
            boolean exit = false;
            if((System.currentTimeMillis()-lastBackPressTime)>2000) {
                lastBackPressTime = System.currentTimeMillis();
                Toast.makeText(appContext, "Press again to exit!", Toast.LENGTH_LONG).show();
            } else {
                exit = true;
            }

            if(exit) {
                finish();
                return true;
            }
        }
        return false;
    }

    // Shared stop step used by onClick, onActivityResult, onFrame and onDestroy: it sends the
    // status marker, clears running and restores the start icon.
    public final void stopCapture() {
        app.clientService.send(PacketMarkers.statusMarker);
        running = false;
        startStopButton.setImageResource(R.drawable.btn_start);
    }
}

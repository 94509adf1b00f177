/*
 * Receives BluetoothClient events for MatrixActivity. Each raw value is first converted into an
 * offset reading using the per-range coefficients that onMatrixReceived fills in. The result is
 * then routed by the activity's mode: in mode 0, live pixels are stored and exported while
 * recording; modes 1 and 2 average full sets of samples into the view's maxValues and minValues.
 * UI steps are posted with runOnUiThread, and file writes run on new threads.
 */
package app.ui;

import app.bluetooth.client.BluetoothClient;

import com.renvonia.matrix64.dialog.InitConfirmDialog;
import com.renvonia.matrix64.dialog.SettingDialog;
import com.renvonia.matrix64.version2.release.R;

public class PixelEventHandler implements BluetoothClient.ConnectionListener {
    public final MatrixActivity activity;

    public PixelEventHandler(MatrixActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDisconnected() {
        // On disconnect, the battery shows 0, the icon returns to its connect image and any
        // loading dialog closes.
        activity.batteryView.setPower(0);
        activity.bluetoothIcon.setImageResource(R.drawable.icon_bluetooth_connect);
        activity.loadingDialog.dismiss();
    }

    @Override
    public void onMatrixReceived(float[] list) {
        // Each received coefficient list is followed by an empty write.
        activity.bluetoothManager.write(new byte[0]);
        for (int i = 0; i < list.length; ++i) {
            // Maps the flat list into rows of three, so index 7 lands in row 2, column 1. More
            // than 15 values overflow the 5 by 3 array and throw.
            activity.coefficients[i / 3][i % 3] = list[i];
        }
        activity.loadingDialog.dismiss();
    }

    @Override
    public void onPixelReceived(int r, int c, float val) {
        int range = SettingDialog.rangeMode;
        // Quadratic fit: column 0 is the squared term, 1 the linear term and 2 the constant, plus
        // a 20000 offset that later code strips with its >10000 check. For example, coefficients
        // 0, 2 and 100 with val 50 give 0 + 100 + 100 + 20000 = 20200.
        float voltage = (float) (activity.coefficients[range][1] * val + activity.coefficients[range][0] * val * val + activity.coefficients[range][2] + 20000.0);

        switch (activity.mode) {
            case 0:
                // Values reach the view only while recording. When setPixelValue returns true, a
                // background CSV export of the grid starts.
                if (activity.isRecording && activity.matrixView.setPixelValue(r, c, voltage)) {
                    new Thread(new ExportGridTask(activity)).start();
                }
                break;
            case 1:
                // Samples build up until addSample returns true. The averaged grid is then written
                // into view positions through mapCoordinates.
                if (activity.dataCollector.addSample(r, c, voltage)) {
                    float[][] avg = activity.dataCollector.average();
                    for (int i = 0; i < 12; i++) {
                        for (int j = 0; j < 12; j++) {
                            int[] pos = activity.matrixView.mapCoordinates(i, j);
                            activity.matrixView.maxValues[pos[0]][pos[1]] = avg[i][j];
                        }
                    }
                    // Mode drops back to 0 before the next dialog appears, so later samples stop
                    // feeding maxValues.
                    activity.mode = 0;
                    InitConfirmDialog.contentVisible = false;
                    // Dismisses the loading dialog and opens the confirm dialog again with request
                    // code 2.
                    activity.runOnUiThread(new ResetAndInitTask(this));
                }
                break;
            case 2:
                if (activity.dataCollector.addSample(r, c, voltage)) {
                    float[][] avg = activity.dataCollector.average();
                    for (int i = 0; i < 12; i++) {
                        for (int j = 0; j < 12; j++) {
                            int[] pos = activity.matrixView.mapCoordinates(i, j);
                            activity.matrixView.minValues[pos[0]][pos[1]] = avg[i][j];
                        }
                    }
                    activity.mode = 0;
                    // Marks the view for redraw, saves both grids on a new thread and closes the
                    // loading dialog on the UI thread.
                    activity.matrixView.needsRedraw = true;
                    new Thread(new SaveGridTask(activity)).start();
                    activity.runOnUiThread(new ResetMatrixTask(this));
                    // An extra empty command is sent only when not recording.
                    if (!activity.isRecording) {
                        activity.bluetoothManager.write(new byte[0]);
                    }
                }
                break;
        }
    }
}

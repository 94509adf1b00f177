/*
 * UI-thread job that shows the matrix activity's loading dialog with a fixed hint. It is posted
 * when the second calibration pass starts.
 */
package app.ui;

public final class ShowBluetoothLoadingTask implements Runnable {
    public final MatrixActivity activity;

    public ShowBluetoothLoadingTask(MatrixActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.loadingDialog.setHintText("Loading...");
        activity.loadingDialog.show();
    }
}

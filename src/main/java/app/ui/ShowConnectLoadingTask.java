/*
 * UI-thread job that shows the matrix activity's loading dialog with a fixed hint.
 * onActivityResult posts it when the first calibration pass starts.
 */
package app.ui;

public final class ShowConnectLoadingTask implements Runnable {
    public final MatrixActivity activity;

    public ShowConnectLoadingTask(MatrixActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.loadingDialog.setHintText("Loading...");
        activity.loadingDialog.show();
    }
}

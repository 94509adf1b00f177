/*
 * UI-thread step after the second calibration pass that closes the matrix activity's loading
 * dialog.
 */
package app.ui;

public final class ResetMatrixTask implements Runnable {
    public final PixelEventHandler owner;

    public ResetMatrixTask(PixelEventHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.activity.loadingDialog.dismiss();
    }
}

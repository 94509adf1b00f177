/*
 * UI-thread step after the first calibration pass. It closes the loading dialog and reopens the
 * confirm dialog with request code 2, which MatrixActivity turns into the second pass.
 */
package app.ui;

import android.content.Intent;

import com.renvonia.matrix64.dialog.InitConfirmDialog;

public final class ResetAndInitTask implements Runnable {
    public final PixelEventHandler owner;

    public ResetAndInitTask(PixelEventHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.activity.loadingDialog.dismiss();
        owner.activity.startActivityForResult(new Intent(owner.activity, InitConfirmDialog.class), 2);
    }
}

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
        PixelEventHandler activity = owner;
        activity.activity.loadingDialog.dismiss();
        activity.activity.startActivityForResult(new Intent(activity.activity, InitConfirmDialog.class), 2);
    }
}

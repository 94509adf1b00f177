/*
 * UI-thread job that dismisses the main activity's progress dialog and opens the init confirmation
 * dialog with request code 2. The result comes back to that activity under code 2.
 */
package app.ui;

import android.content.Intent;

import com.renvonia.matrix64.activity.MainActivity;
import com.renvonia.matrix64.dialog.InitConfirmDialog;

public final class ShowInitConfirmTask implements Runnable {
    public final MainActivity activity;

    public ShowInitConfirmTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.progressDialog.dismiss();
        activity.startActivityForResult(new Intent(activity, InitConfirmDialog.class), 2);
    }
}

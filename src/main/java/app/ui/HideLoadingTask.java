/*
 * UI-thread job that dismisses the main activity's progress dialog.
 */
package app.ui;

import com.renvonia.matrix64.activity.MainActivity;

public final class HideLoadingTask implements Runnable {
    public final MainActivity activity;

    public HideLoadingTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.progressDialog.dismiss();
    }
}

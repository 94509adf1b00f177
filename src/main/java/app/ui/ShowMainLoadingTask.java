/*
 * UI-thread job that puts a fixed hint on the main activity's progress dialog and shows it.
 * HideLoadingTask or ShowInitConfirmTask can close it.
 */
package app.ui;

import com.renvonia.matrix64.activity.MainActivity;

public final class ShowMainLoadingTask implements Runnable {
    public final MainActivity activity;

    public ShowMainLoadingTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.progressDialog.setHintText("Loading...");
        activity.progressDialog.show();
    }
}

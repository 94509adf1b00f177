/*
 * Runnable that sets the main activity's menu layout to GONE, so it also frees the space.
 * CountdownTask posts it when the timer ends.
 */
package app.ui;

import android.view.View;

import com.renvonia.matrix64.activity.MainActivity;

public final class HideSensorIconTask implements Runnable {
    public final MainActivity activity;

    public HideSensorIconTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.menuLayout.setVisibility(View.GONE);
    }
}

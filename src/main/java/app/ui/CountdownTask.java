/*
 * Background countdown that lowers the activity's menuTimer by one every 100 ms until it reaches
 * zero, then posts HideSensorIconTask to hide the menu.
 */
package app.ui;

import com.renvonia.matrix64.activity.MainActivity;

public final class CountdownTask implements Runnable {
    public final MainActivity activity;

    public CountdownTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // menuTimer is read again on each pass, so raising it during the wait extends the wait. A
        // value of 5 takes about 500 ms.
        while (activity.menuTimer > 0) {
            activity.menuTimer--;
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        activity.runOnUiThread(new HideSensorIconTask(activity));
    }
}

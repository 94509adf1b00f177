/*
 * Flips the matrix view's applyMargin flag on each long press and shows a short toast naming the
 * new state, on or off.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import com.renvonia.matrix64.activity.MainActivity;

public class DenoiseToggleListener implements View.OnLongClickListener {
    public final MainActivity activity;

    public DenoiseToggleListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View view) {
        activity.matrixView.applyMargin = !activity.matrixView.applyMargin;
        Toast.makeText(activity, (activity.matrixView.applyMargin ?
                "Denoising: on" : "Denoising: off"), Toast.LENGTH_SHORT)
                .show();
        // Returning true consumes the long press, so no ordinary click is fired after it.
        return true;
    }
}

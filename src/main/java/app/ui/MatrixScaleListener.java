/*
 * Receives pixel selection events from the matrix view and hands clearing or showing the selected
 * value to tasks run on the UI thread.
 */
package app.ui;

import android.annotation.SuppressLint;

import com.renvonia.matrix64.activity.MainActivity;
import com.renvonia.matrix64.view.MatrixView;

import java.text.DecimalFormat;

public class MatrixScaleListener implements MatrixView.PixelSelectionListener {
    public final MainActivity activity;

    public MatrixScaleListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void clearSelection() {
        activity.runOnUiThread(new ClearSelectedTextTask(this));
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void showValue(float value) {
        // Up to four fraction digits in scientific notation; a new formatter is made on each call
        // and handed to the task.
        DecimalFormat dcmFmt = new DecimalFormat("#.####E0");
        activity.runOnUiThread(new SelectedValueTask(this, value, dcmFmt));
    }
}

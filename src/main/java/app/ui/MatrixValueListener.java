/*
 * Handles the same selection callbacks for MatrixActivity, posting its own clear and show tasks to
 * the UI thread.
 */
package app.ui;

import com.renvonia.matrix64.view.MatrixView;

import java.text.DecimalFormat;

public class MatrixValueListener implements MatrixView.PixelSelectionListener {
    public final MatrixActivity activity;

    public MatrixValueListener(MatrixActivity activity) {
        this.activity = activity;
    }

    @Override
    public void clearSelection() {
        activity.runOnUiThread(new ClearTextTask(this));
    }

    @Override
    public void showValue(float value) {
        // Fixed three decimals, e.g. 2.5 becomes 2.500.
        DecimalFormat dcmFmt = new DecimalFormat("#0.000");
        activity.runOnUiThread(new ShowValueTask(this, dcmFmt, value));
    }
}

/*
 * UI-thread job that writes a selected pixel's reading into the matrix activity's selected-value
 * text. The text is the resource label, then the value without its offset in the caller's format,
 * then the unit label for the current range mode.
 */
package app.ui;

import android.widget.TextView;

import com.renvonia.matrix64.dialog.SettingDialog;
import com.renvonia.matrix64.version2.release.R;

import java.text.DecimalFormat;

public final class ShowValueTask implements Runnable {
    public final MatrixValueListener owner;
    public final DecimalFormat formatter;
    public final float value;

    public ShowValueTask(MatrixValueListener owner, DecimalFormat formatter, float value) {
        this.owner = owner;
        this.formatter = formatter;
        this.value = value;
    }

    @Override
    public final void run() {
        TextView textView = owner.activity.selectedText;
        StringBuilder sb = new StringBuilder();
        sb.append(owner.activity.getResources().getString(R.string.selected_value));
        double temp = value;
        // Uses the same offset rule as the export tasks but does not scale: 20750 shows as 750,
        // and 10000 or less shows as 0.
        if (temp > 10000.0) {
            temp = temp - 20000.0;
        } else {
            temp = 0.0;
        }
        sb.append(formatter.format(temp));
        sb.append(" ");
        // unitLabels has five entries, one for each range mode from 0 to 4.
        sb.append(owner.activity.unitLabels[SettingDialog.rangeMode]);
        textView.setText(sb.toString());
    }
}

/*
 * UI-thread job that shows a chosen pixel's value. It converts the value with MainActivity.toUnit,
 * writes the label, the number and the activity's unit into the selected-value text, makes the
 * text visible and sets the select button to its "off" image. ClearSelectedTextTask undoes all
 * three.
 */
package app.ui;

import android.view.View;

import com.renvonia.matrix64.activity.MainActivity;
import com.renvonia.matrix64.version2.release.R;

import java.text.DecimalFormat;

public final class SelectedValueTask implements Runnable {
    public final MatrixScaleListener owner;
    public final float value;
    public final DecimalFormat formatter;

    public SelectedValueTask(MatrixScaleListener owner, float value, DecimalFormat formatter) {
        this.owner = owner;
        this.value = value;
        this.formatter = formatter;
    }

    @Override
    public final void run() {
        double scaled = MainActivity.toUnit(owner.activity, value);
        // The caller supplies the formatter, so the caller also decides the decimal places.
        owner.activity.selectedText.setText(owner.activity.getResources().getString(R.string.selected_value) + formatter.format(scaled) + " " + owner.activity.unit);
        owner.activity.selectedText.setVisibility(View.VISIBLE);
        owner.activity.selectButton.setImageResource(R.drawable.btn_pixeloff);
    }
}

/*
 * Listens to a SettingDialog text field and, after each edit, asks the dialog to recompute its fps
 * value, but only in one range mode.
 */
package app.matrix.core.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.renvonia.matrix64.dialog.SettingDialog;

/**
 * Refreshes the fps text from the custom range field while the custom range is chosen.
 */
public class RangeTextWatcher implements TextWatcher {
    public final SettingDialog dialog;

    public RangeTextWatcher(SettingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only rangeIndex 4 reads the typed range; with any other choice, edits to the field
        // change nothing.
        if (dialog.rangeIndex == 4) {
            dialog.updateFpsFromCustomRange();
        }
    }
}

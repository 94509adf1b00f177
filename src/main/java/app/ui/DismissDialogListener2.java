/*
 * Closes the given dialog on click; the activity argument is accepted but not stored.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import com.renvonia.matrix64.activity.MainActivity;

public class DismissDialogListener2 implements View.OnClickListener {
    public final AlertDialog dialog;

    public DismissDialogListener2(MainActivity activity, AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}

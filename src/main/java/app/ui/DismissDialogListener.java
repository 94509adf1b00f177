package app.ui;

import android.app.AlertDialog;
import android.view.View;

import com.renvonia.matrix64.activity.MainActivity;

public final class DismissDialogListener implements View.OnClickListener {
    public final AlertDialog dialog;

    public DismissDialogListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        AlertDialog dialog = this.dialog;
        boolean pinned = MainActivity.pinned;
        dialog.dismiss();
    }
}

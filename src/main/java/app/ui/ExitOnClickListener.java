/*
 * Dialog button handler that cancels the starting activity's permission dialog and then finishes
 * that activity, without opening any settings screen.
 */
package app.ui;

import android.content.DialogInterface;

import com.renvonia.matrix64.activity.StartingActivity;

public class ExitOnClickListener implements DialogInterface.OnClickListener {
    public final StartingActivity activity;

    public ExitOnClickListener(StartingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        activity.permissionDialog.cancel();
        activity.finish();
    }
}

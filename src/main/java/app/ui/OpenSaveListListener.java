/*
 * On long press, launches SaveFileListDialog with its static firstItemNew flag cleared and
 * consumes the press.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.renvonia.matrix64.activity.MainActivity;
import com.renvonia.matrix64.dialog.SaveFileListDialog;

public class OpenSaveListListener implements View.OnLongClickListener {
    public final MainActivity activity;

    public OpenSaveListListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View view) {
        // The static flag is set before the launch, so it already holds false when the dialog
        // activity is created.
        SaveFileListDialog.firstItemNew = false;
        activity.startActivity(new Intent(activity,
                SaveFileListDialog.class));
        return true;
    }
}

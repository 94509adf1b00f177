/*
 * Long-press handler on the save button. It clears SaveFileListDialog.firstItemNew and opens that
 * list. Returning true consumes the long press, so no ordinary click follows.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.renvonia.matrix64.dialog.SaveFileListDialog;

public class SaveLongClickListener implements View.OnLongClickListener {
    public final MatrixActivity activity;

    public SaveLongClickListener(MatrixActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        SaveFileListDialog.firstItemNew = false;
        activity.startActivity(new Intent(activity, SaveFileListDialog.class));
        return true;
    }
}

/*
 * Builds one row of a saved-file list: a check box labelled with the file name, coloured red for
 * new files, with the name kept for lookup.
 */
package app.matrix.core.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.LinearLayout;

/**
 * One saved file in the list: a check box labelled with the file name, red when the file is new.
 */
public class FileItemView extends LinearLayout {
    public final CheckBox checkBox;
    /**
     * Kept apart from the label, so callers can read the name without going through the check box
     * text.
     */
    public final String fileName;

    public FileItemView(Context context, String fileName, boolean isNew) {
        super(context);
        this.fileName = fileName;
        checkBox = new CheckBox(context);
        checkBox.setText(fileName);
        checkBox.setTextColor(isNew ? Color.RED : Color.parseColor("#252525"));
        addView(checkBox);
    }

    public String getFileName() {
        return fileName;
    }
}

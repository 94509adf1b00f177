/*
 * Holds a save-file list dialog and one file path as a FileCallback; its constructor only stores
 * the two.
 */
package app.ui.bluetooth;

import app.shell.FileCallback;

import com.renvonia.matrix64.dialog.SaveFileListDialog;

public class SaveFileEntry implements FileCallback {
    
    public final SaveFileListDialog dialog;
    
    public final String path;
    
    public SaveFileEntry(SaveFileListDialog dialog, String path) {
        this.dialog = dialog;
        this.path = path;
    }
}

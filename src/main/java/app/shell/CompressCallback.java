/*
 * Reports compression progress through the shared progress dialog in FileDeleteUtils. When
 * compression ends it closes that dialog, then shows a failure toast or opens the system share
 * sheet for the result. It relies on host being a SaveFileEntry, whose dialog activity and path it
 * reads, so any other FileCallback fails the cast.
 */
package app.shell;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import app.ui.bluetooth.SaveFileEntry;

import common.compress.CompressListener;
import common.file.FileDeleteUtils;
import gdut.bsx.share2.Share2;

import com.renvonia.matrix64.version2.release.R;

import java.io.File;

public class CompressCallback implements CompressListener {

    public final FileCallback host;
    public final Context context;

    public CompressCallback(Context context, FileCallback host) {
        this.context = context;
        this.host = host;
    }

    @Override
    public void onProgress(int progress) {
        FileDeleteUtils.showProgress(context, progress);
    }

    @Override
    public void onStart() {
        FileDeleteUtils.showProgress(context, -1);
    }

    @Override
    public void onComplete(boolean success) {
        // The dialog is a static field shared through FileDeleteUtils, so it is dismissed and
        // cleared before either outcome is reported.
        if (FileDeleteUtils.progressDialog != null && FileDeleteUtils.progressDialog.isShowing()) {
            FileDeleteUtils.progressDialog.dismiss();
            FileDeleteUtils.progressDialog = null;
        }

        if (!success) {
            Toast.makeText(((SaveFileEntry) host).dialog.getApplicationContext(), "File compression failed", Toast.LENGTH_LONG).show();
        } else {
            SaveFileEntry entry = (SaveFileEntry) host;
            Activity activity = entry.dialog;
            // Shares the file at entry.path with any MIME type, using a URI built by
            // FileDeleteUtils.
            new Share2.Builder(activity)
                    .setContentType("*/*")
                    .setTitle(activity.getString(R.string.share_to))
                    .setShareFileUri(FileDeleteUtils.getFileUri(entry.dialog, "*/*", new File(entry.path)))
                    .build()
                    .shareBySystem();
        }
    }
}

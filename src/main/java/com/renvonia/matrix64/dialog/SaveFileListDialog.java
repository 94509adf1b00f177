/*
 * Lists the saved recordings in the app's storage folder with check boxes and lets the user share
 * or delete the checked ones. loadFiles puts one FileItemView per matching file into both
 * filesLayout and fileItems. The share button hands one file to the system share sheet or zips
 * several in the background. The delete button stores the checked names in filesToDelete and asks
 * DeleteFileConfirmDialog, and onActivityResult performs the deletion and reloads the list. The
 * static firstItemNew marks the top item as new and is cleared after a delete round in which every
 * deletion succeeds.
 */
package com.renvonia.matrix64.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.ui.bluetooth.SaveFileEntry;
import app.shell.CompressCallback;
import app.shell.FileTimeComparator;
import app.matrix.core.view.FileItemView;

import common.compress.CompressProgressHandler;
import common.compress.CompressProgressTask;
import common.file.FileDeleteUtils;

import gdut.bsx.share2.Share2;

import com.renvonia.matrix64.version2.release.R;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.progress.ProgressMonitor;
import net.lingala.zip4j.util.Zip4jConstants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;

public class SaveFileListDialog extends Activity {
    /**
     * Ends with a slash, so the file names from FileItemView are appended directly to form full
     * paths.
     */
    public final String storageDir = Environment.getExternalStorageDirectory().getPath() + "/LinkZill/MatrixReadout64/";
    public static boolean firstItemNew = false;
    public List<FileItemView> fileItems;
    public List<String> filesToDelete;
    public LinearLayout filesLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.dialog_save_file_list);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = (int) (dm.heightPixels * 0.8);
        lp.width = (int) (dm.widthPixels * 0.85);
        getWindow().setAttributes(lp);
        setResult(RESULT_CANCELED);
        setFinishOnTouchOutside(false);
        filesLayout = findViewById(R.id.files_list);
        loadFiles();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_share:
                List<String> filesToShare = new ArrayList<>();
                for (int i = 0; i < fileItems.size(); ++i) {
                    // Full paths are collected here, whereas the delete button below keeps bare
                    // names and adds storageDir only when deleting.
                    if (fileItems.get(i).checkBox.isChecked()) filesToShare.add(storageDir + fileItems.get(i).getFileName());
                }
                if (filesToShare.size() == 0) {
                    Toast.makeText(SaveFileListDialog.this, R.string.unchecked_file, Toast.LENGTH_SHORT).show();
                } else if (filesToShare.size() == 1) {
                    // With exactly one file, no archive is made and the file is shared as it is
                    // under the wildcard type.
                    String type = "*/*";
                    new Share2.Builder(this)
                            .setContentType(type)
                            .setTitle(getString(R.string.share_to))
                            .setShareFileUri(FileDeleteUtils.getFileUri(getApplicationContext(), type, new File(filesToShare.get(0))))
                            .build()
                            .shareBySystem();
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    // The archive is named after the current time in yyyyMMdd_HHmmss form and
                    // placed in storageDir next to the files it packs. loadFiles shows only names
                    // containing .csv, .mp4 or .jpg, so the archive does not appear in the list.
                    String zipFilename = storageDir + sdf.format(new Date(System.currentTimeMillis())) + ".zip";
                    SaveFileEntry saveFileEntry = new SaveFileEntry(SaveFileListDialog.this, zipFilename);
                    if (zipFilename != null && filesToShare.size() > 0) {
                        ArrayList<File> files = new ArrayList<>();
                        for (String fName : filesToShare) {
                            File file = new File(fName);
                            files.add(file);
                        }
                        CompressCallback callback = new CompressCallback(SaveFileListDialog.this, saveFileEntry);
                        // prepareFile must succeed for the archive path before zipping. Otherwise,
                        // as with any exception while setting up, the callback is told the
                        // compression failed.
                        if (files.size() != 0 && FileDeleteUtils.prepareFile(zipFilename)) {
                            try {
                                ZipParameters parameters = new ZipParameters();
                                parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
                                parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
                                ZipFile zipFile = new ZipFile(zipFilename);
                                // With run-in-thread set, addFiles returns at once and the zip4j
                                // work continues in the background, so progress is followed
                                // through the monitor.
                                zipFile.setRunInThread(true);
                                zipFile.addFiles(files, parameters);
                                CompressProgressHandler.handler.obtainMessage(100, callback).sendToTarget();
                                ProgressMonitor monitor = zipFile.getProgressMonitor();
                                // Poll the background zip progress
                                Timer timer = new Timer();
                                // The first check runs at once and then every 300 ms, and the task
                                // receives the timer together with the monitor and the callback.
                                timer.schedule(new CompressProgressTask(monitor, callback, timer), 0L, 300L);
                            } catch (Exception e) {
                                callback.onComplete(false);
                            }
                        } else {
                            callback.onComplete(false);
                        }
                    }
                }
                break;
            case R.id.btn_delete:
                // Kept in a field because the names are needed again when the confirmation returns
                // in onActivityResult.
                filesToDelete = new ArrayList<>();
                for (int i = 0; i < fileItems.size(); ++i) {
                    if (fileItems.get(i).checkBox.isChecked()) filesToDelete.add(fileItems.get(i).getFileName());
                }
                if (filesToDelete.size() == 0) {
                    Toast.makeText(SaveFileListDialog.this, R.string.unchecked_file, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(SaveFileListDialog.this, DeleteFileConfirmDialog.class);
                    startActivityForResult(intent, 0);
                }
                break;
            case R.id.btn_cancel:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean internalErr = false;
        // Deletes only after a confirmed answer. Each file is tried even after an earlier failure,
        // and any failure sets internalErr.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            for (int i = 0; i < filesToDelete.size(); ++i) {
                if (!FileDeleteUtils.deleteFile(storageDir + filesToDelete.get(i))) {
                    internalErr = true;
                }
            }
        }
        // After a failure the list is left as it was. Otherwise, including when the user declined,
        // firstItemNew is cleared and the views are rebuilt from disk, which is why the old views
        // are removed first.
        if (internalErr) Toast.makeText(SaveFileListDialog.this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
        else {
            firstItemNew = false;
            filesLayout.removeAllViews();
            loadFiles();
        }
    }

    public final void loadFiles() {
        fileItems = new ArrayList<>();
        List<File> listFiles = FileDeleteUtils.listFiles(storageDir, new ArrayList<>());
        if (listFiles != null && listFiles.size() > 0) {
            // Sorting happens before filtering, so index i counts every file in the folder, not
            // only the ones listed.
            Collections.sort(listFiles, new FileTimeComparator());
        }
        for (int i = 0; i < listFiles.size(); ++i) {
            String fName = listFiles.get(i).getName();
            // Matches with contains, so the extension may appear anywhere in the name. temp.csv
            // and temp.mp4 are left out because SaveNameDialog keeps unsaved recordings under
            // those names.
            if ((fName.contains(".csv") || fName.contains(".mp4") || fName.contains(".jpg")) && !fName.equals("temp.csv") && !fName.equals("temp.mp4")) {
                // Only position 0 of the sorted list can be marked new. For example, if temp.csv
                // sorts first, it is skipped and no item gets the mark.
                boolean isNew = i == 0 && firstItemNew;
                FileItemView fileItemView = new FileItemView(SaveFileListDialog.this, fName, isNew);
                fileItems.add(fileItemView);
                filesLayout.addView(fileItemView);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Disable back key
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}

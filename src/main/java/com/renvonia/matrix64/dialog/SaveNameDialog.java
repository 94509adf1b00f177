/*
 * Asks for a name under which the pending recordings are saved, then opens SaveFileListDialog. The
 * ok button shows a loading spinner and uses a timestamp name when the field is empty. For each of
 * the static flags MainActivity.csvPending and MainActivity.externalRecording, it moves the
 * matching temp file to the chosen name and clears the flag after a successful move. A failed move
 * stops there with a toast and leaves the dialog open, while cancel drops the pending state
 * without renaming anything.
 */
package com.renvonia.matrix64.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import app.shell.CsvLogger;
import common.file.FileDeleteUtils;
import com.zyao89.view.zloading.ZLoadingDialog;
import com.zyao89.view.zloading.Z_TYPE;

import com.renvonia.matrix64.activity.MainActivity;
import com.renvonia.matrix64.version2.release.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SaveNameDialog extends Activity {

    public EditText nameInput;
    /**
     * Built in onCreate with cancelable set to false, so each return path of the ok button
     * dismisses it itself.
     */
    public ZLoadingDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.dialog_save_name);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = dm.heightPixels;
        lp.width = (int) (dm.widthPixels * 0.85);
        getWindow().setAttributes(lp);
        setResult(RESULT_CANCELED);
        setFinishOnTouchOutside(false);
        nameInput = findViewById(R.id.edit_name);
        loadingDialog = new ZLoadingDialog(SaveNameDialog.this);
        loadingDialog.setLoadingBuilder(Z_TYPE.DOUBLE_CIRCLE)
                .setLoadingColor(Color.parseColor(getString(R.string.theme_black)))
                .setHintTextColor(Color.parseColor(getString(R.string.theme_black)))
                .setHintTextSize(13.67F)
                .setCancelable(false)
                .setHintText("Saving...");
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ok:
                loadingDialog.show();
                String fileName = nameInput.getText().toString();
                if (fileName.equals("")) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    // An empty field is replaced by the current time in yyyyMMdd_HHmmss form,
                    // which then serves as the base for both the .csv and the .mp4 names.
                    fileName = sdf.format(new Date(System.currentTimeMillis()));
                }
                String dir = Environment.getExternalStorageDirectory().getPath() + "/LinkZill/MatrixReadout64/";
                if (MainActivity.csvPending) {
                    String tempFile = dir + "temp.csv";
                    String realFile = dir + fileName + ".csv";
                    boolean moved = false;
                    try {
                        // The writer is flushed and closed before the move so that temp.csv holds
                        // every row and is not open while renamed. The failure path returns
                        // without reopening it.
                        CsvLogger.csvStream.flush();
                        CsvLogger.csvStream.close();
                        // A name containing a slash is refused before moveFile is tried, since it
                        // would point into a subfolder. For example, a/b leaves moved false.
                        moved = !fileName.contains("/") && FileDeleteUtils.moveFile(tempFile, realFile, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A name that is taken or can't be used keeps temp.csv and this dialog, so
                    // another name can be given.
                    if (!moved) {
                        loadingDialog.dismiss();
                        Toast.makeText(this, "Error: Can't save under this name", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A fresh temp.csv is started for further rows. Clearing csvPending means that
                    // a retry after a failed video move does not try to move the csv again.
                    CsvLogger.openCsvFile();
                    MainActivity.csvPending = false;
                }
                if (MainActivity.externalRecording) {
                    String tempFile = CsvLogger.getLogDir() + "temp.mp4";
                    // Video paths come from CsvLogger.getLogDir() rather than from the literal
                    // folder used for the csv above.
                    String realFile = CsvLogger.getLogDir() + fileName + ".mp4";
                    boolean moved = false;
                    try {
                        moved = !fileName.contains("/") && FileDeleteUtils.moveFile(tempFile, realFile, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // As for the data: temp.mp4 waits for another name.
                    if (!moved) {
                        loadingDialog.dismiss();
                        Toast.makeText(this, "Error: Can't save under this name", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    MainActivity.externalRecording = false;
                    loadingDialog.dismiss();
                    startActivity(new Intent(SaveNameDialog.this, SaveFileListDialog.class));
                    finish();
                } else {
                    loadingDialog.dismiss();
                    startActivity(new Intent(SaveNameDialog.this, SaveFileListDialog.class));
                    finish();
                }
                break;
            case R.id.btn_cancel:
                // Cancel clears both flags without renaming anything. A cancelled data recording
                // starts temp.csv afresh (openCsvFile closes the old writer), so its rows don't reach
                // the next saved file.
                if (MainActivity.csvPending) {
                    CsvLogger.openCsvFile();
                }
                MainActivity.csvPending = false;
                MainActivity.externalRecording = false;
                finish();
                break;
            default:
                break;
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

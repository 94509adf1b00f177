/*
 * A yes/no dialog, full height and 85% of the screen width, that confirms a deletion and reports
 * the answer through its activity result. The result starts as RESULT_CANCELED, and only the yes
 * button changes it to RESULT_OK before closing. Outside touches and the back key are ignored, so
 * one of the two buttons must be pressed.
 */
package com.renvonia.matrix64.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.renvonia.matrix64.version2.release.R;

public class DeleteFileConfirmDialog extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.dialog_delete_file_confirm);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = dm.heightPixels;
        lp.width = (int) (dm.widthPixels * 0.85);
        getWindow().setAttributes(lp);
        setResult(RESULT_CANCELED);
        setFinishOnTouchOutside(false);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_yes:
                // Falls through into the no case, so both buttons share finish(); they differ only
                // in the result set beforehand.
                Intent data = new Intent();
                setResult(RESULT_OK, data);
            case R.id.btn_no:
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

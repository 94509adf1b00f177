/*
 * Shows a full-screen confirmation whose text and buttons depend on the static contentVisible
 * flag, read when the dialog is created. When the flag is true, the on text shows with a cancel
 * button and a divider. When it is false, the off text shows and both are hidden. The caller gets
 * RESULT_OK only through the ok button, while cancel leaves RESULT_CANCELED.
 */
package com.renvonia.matrix64.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvonia.matrix64.version2.release.R;

public class InitConfirmDialog extends Activity {
    /**
     * Read only in onCreate, so changing it affects the next opening and not a dialog already on
     * screen.
     */
    public static boolean contentVisible = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.dialog_init_confirm);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = dm.heightPixels;
        lp.width = dm.widthPixels;
        getWindow().setAttributes(lp);
        setResult(RESULT_CANCELED);
        setFinishOnTouchOutside(false);
        ImageView bg = findViewById(R.id.img_bg);
        TextView content = findViewById(R.id.text_content);
        View vLine = findViewById(R.id.view);
        TextView btnCancel = findViewById(R.id.btn_cancel);
        bg.setImageResource(R.drawable.icon_init_comfirm_bg);
        int vis;
        if (contentVisible) {
            content.setText(R.string.init_confirm_content_on);
            vis = View.VISIBLE;
        } else {
            content.setText(R.string.init_confirm_content_off);
            vis = View.GONE;
        }
        vLine.setVisibility(vis);
        // With the cancel button gone, the back key swallowed and outside touches ignored, btn_ok
        // is the one way out that this code offers.
        btnCancel.setVisibility(vis);
    }

    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ok:
                Intent data = new Intent();
                setResult(RESULT_OK, data);
            case R.id.btn_cancel:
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

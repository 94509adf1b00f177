// Stand-in for the loading dialog library, which no registry serves: a plain framework dialog that
// shows the hint text in the hint colour and size. The animation type and its colour are kept only.
package com.zyao89.view.zloading;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

public class ZLoadingDialog {
    public final Context context;
    public Z_TYPE type;
    public int loadingColor;
    public int hintTextColor;
    public float hintTextSize;
    public boolean cancelable = true;
    public String hintText;
    public Dialog dialog;
    public TextView hintView;

    public ZLoadingDialog(Context context) {
        this.context = context;
    }

    public ZLoadingDialog setLoadingBuilder(Z_TYPE type) {
        this.type = type;
        return this;
    }

    public ZLoadingDialog setLoadingColor(int color) {
        this.loadingColor = color;
        return this;
    }

    public ZLoadingDialog setHintTextColor(int color) {
        this.hintTextColor = color;
        return this;
    }

    public ZLoadingDialog setHintTextSize(float size) {
        this.hintTextSize = size;
        return this;
    }

    public ZLoadingDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public ZLoadingDialog setHintText(String text) {
        this.hintText = text;
        return this;
    }

    public Dialog show() {
        if (dialog == null) {
            hintView = new TextView(context);
            dialog = new Dialog(context);
            dialog.setContentView(hintView);
        }
        hintView.setText(hintText);
        hintView.setTextColor(hintTextColor);
        hintView.setTextSize(hintTextSize);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}

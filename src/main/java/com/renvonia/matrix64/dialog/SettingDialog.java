/*
 * Runs a settings screen where the user enters two bias voltages, an on voltage and an off
 * voltage, and picks one of five range options, with an estimated frame rate shown for the chosen
 * range. onCreate loads the last values from the "setting" preferences into static fields and the
 * edit boxes. Radio clicks routed to onClick update rangeIndex and the estimate. On confirm,
 * onClick checks the inputs, packs them into a 21-byte command and saves them back to preferences.
 * It then returns the command to the calling activity as the "cmd" extra with RESULT_OK, and the
 * static fields keep the confirmed values after the activity closes.
 */
package com.renvonia.matrix64.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import common.file.FileDeleteUtils;
import app.socket.PacketMarkers;
import app.matrix.core.ui.RangeTextWatcher;

import com.renvonia.matrix64.version2.release.R;

import java.text.DecimalFormat;

public class SettingDialog extends Activity {

    /**
     * Range option now selected, 0 to 4, where 4 means the value typed in editCustomRange; it is
     * copied into rangeMode only on confirm.
     */
    public byte rangeIndex ;

    public boolean isInit;

    /**
     * Last loaded or confirmed values; being static, they outlive this activity and are shared by
     * every instance.
     */
    public static float voltageBias1, voltageBias2, voltageOn, voltageOff;

    public static int rangeMode;

    /**
     * Custom range from preferences or the last confirm; 0 means none, and then the custom box is
     * left empty.
     */
    public int customRangeCurrent;

    public EditText editBias1, editBias2, editOn, editOff;

    public TextView fpsText;

    public RadioGroup rangeGroup;

    public EditText editCustomRange;

    public Context context;

    public SettingDialog() {
        isInit = false;
    }

    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        Toast toast;
        switch (v.getId()) {
            case R.id.btn_confirm: {
                String s1 = editBias1.getText().toString();
                String s2 = editBias2.getText().toString();
                String s3 = editOn.getText().toString();
                String s4 = editOff.getText().toString();

                // Any empty box stops the confirm, and the toast is shown after the outer switch.
                if (s1.equals("") || s2.equals("") || s3.equals("") || s4.equals("")) {
                    toast = Toast.makeText(context, R.string.voltage_null, Toast.LENGTH_SHORT);
                    // This break leaves the outer switch, skipping the packet and the save; the
                    // other error breaks in this case do the same.
                    break;
                }

                float vb1, vb2, von, voff;
                try {
                    vb1 = Float.parseFloat(s1);
                    vb2 = Float.parseFloat(s2);
                    von = Float.parseFloat(s3);
                    voff = Float.parseFloat(s4);
                } catch (NumberFormatException e) {
                    // A sign or a point alone holds no number yet, so it counts as empty.
                    toast = Toast.makeText(context, R.string.voltage_null, Toast.LENGTH_SHORT);
                    break;
                }

                byte rangeCode = 0;
                int customRange = 0;

                // Each voltage must lie within -15 to 15 inclusive, so 15.5 is rejected and -15
                // accepted.
                if (vb1 < -15 || vb1 > 15 || vb2 < -15 || vb2 > 15
                        || von < -15 || von > 15 || voff < -15 || voff > 15) {
                    toast = Toast.makeText(context, "Error: Over range", Toast.LENGTH_SHORT);
                    break;
                }


                // Picks the byte sent at offset 18; an index outside 0 to 4 leaves it 0.
                switch (rangeIndex) {
                    case 0:
                        rangeCode = -56;
                        break;
                    case 1:
                        rangeCode = 100;
                        break;
                    case 2:
                        rangeCode = 10;
                        break;
                    case 3:
                        rangeCode = 1;
                        break;
                    case 4: {
                        //自定义
                        String r = editCustomRange.getText().toString();
                        // Unlike the voltage errors, the custom range errors show their toast and
                        // return at once.
                        if (r.equals("")) {
                            toast = Toast.makeText(context, "Error: Range null", Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }
                        customRange = Integer.parseInt(r);
                        if (customRange < 1 || customRange > 200) {
                            toast = Toast.makeText(context, "Error: Over range", Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }

                        // The cast keeps the low eight bits, so values above 127 go negative: 200
                        // becomes -56, the same byte option 0 sends.
                        rangeCode = (byte) customRange;
                        break;
                    }
                }

                byte[] vbias1 = FileDeleteUtils.floatToBytes(vb1);
                byte[] vbias2 = FileDeleteUtils.floatToBytes(vb2);
                byte[] von2 = FileDeleteUtils.floatToBytes(von);
                byte[] voff2 = FileDeleteUtils.floatToBytes(voff);

                // Layout: marker in bytes 0-1, vBias1 in 2-5, vBias2 in 6-9, vOn in 10-13, vOff in
                // 14-17, range byte at 18, line end in 19-20; the offsets need each float to
                // convert to exactly 4 bytes.
                byte[] cmd = new byte[21];
                System.arraycopy(PacketMarkers.ackMarker, 0, cmd, 0, 2);
                System.arraycopy(vbias1, 0, cmd, 2, vbias1.length);
                System.arraycopy(vbias2, 0, cmd, 6, vbias2.length);
                System.arraycopy(von2, 0, cmd, 10, von2.length);
                System.arraycopy(voff2, 0, cmd, 14, voff2.length);
                cmd[18] = rangeCode;
                System.arraycopy(PacketMarkers.crlf, 0, cmd, 19, 2);

                // The statics change only after every check has passed, so a rejected confirm
                // keeps the previous values.
                voltageBias1 = vb1;
                voltageBias2 = vb2;
                voltageOn = von;
                voltageOff = voff;
                rangeMode = rangeIndex;
                customRangeCurrent = customRange;

                // store settings
                SharedPreferences.Editor editor = getSharedPreferences("setting", MODE_PRIVATE).edit();

                editor.putFloat("vBias1", voltageBias1);
                editor.putFloat("vBias2", voltageBias2);
                editor.putFloat("vOn", voltageOn);
                editor.putFloat("vOff", voltageOff);
                editor.putInt("range", rangeMode);

                // The custom value is saved only in custom mode, so choosing a preset leaves the
                // last saved custom value in preferences for the next load.
                if (rangeIndex == 4)
                    editor.putInt("rangeCustomCurrent", customRangeCurrent);

                // apply writes in the background, so finish below does not wait for storage.
                editor.apply();

                Intent i = new Intent();
                i.putExtra("cmd", cmd);
                // This replaces the RESULT_CANCELED set in onCreate.
                setResult(RESULT_OK, i);
                finish();
                toast = null;
                break;
            }

            case R.id.btn_cancel: {
                finish();
                toast = null;
                break;
            }

            // Each preset shows the estimate for its fixed range; option 4 reads the range from
            // the custom box instead.
            case R.id.radio_range0:
                updateFps(200);
                rangeIndex = 0;
                toast = null;
                break;
            case R.id.radio_range1:
                updateFps(100);
                rangeIndex = 1;
                toast = null;
                break;
            case R.id.radio_range2:
                updateFps(10);
                rangeIndex = 2;
                toast = null;
                break;
            case R.id.radio_range3:
                updateFps(1);
                rangeIndex = 3;
                toast = null;
                break;
            case R.id.radio_range4:
                updateFpsFromCustomRange();
                rangeIndex = 4;
                toast = null;
                break;

            default:
                toast = null;
                break;
        }
        // Only the error paths leave toast set.
        if (toast != null)
            toast.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.dialog_setting);
        // Seeds the selection from the static value; the preference load below sets it again.
        rangeIndex = (byte) rangeMode;
        context = getApplicationContext();

        // isInit is false from the constructor, so this load runs for every new instance and
        // overwrites the statics with the saved values.
        if (!isInit) {
            isInit = true;

            // get settings
            SharedPreferences pref = getSharedPreferences("setting", MODE_PRIVATE);

            // With nothing saved, every voltage is 0, range option 0 is chosen and there is no
            // custom value.
            voltageBias1 = pref.getFloat("vBias1", 0);
            voltageBias2 = pref.getFloat("vBias2", 0);
            voltageOn = pref.getFloat("vOn", 0);
            voltageOff = pref.getFloat("vOff", 0);
            rangeMode = pref.getInt("range", 0);
            rangeIndex = (byte) rangeMode;
            customRangeCurrent = pref.getInt("rangeCustomCurrent", 0);
        }

        // Stretches the window to the full display size.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams param = getWindow().getAttributes();
        param.height = dm.heightPixels;
        param.width = dm.widthPixels;
        getWindow().setAttributes(param);
        // Back or cancel therefore returns RESULT_CANCELED with no cmd extra.
        setResult(Activity.RESULT_CANCELED);
        setFinishOnTouchOutside(false);

        editCustomRange = findViewById(R.id.edit_range_custom);

        editBias1 = findViewById(R.id.edit_vbias1);
        editBias2 = findViewById(R.id.edit_vbias2);
        editOn = findViewById(R.id.edit_von);
        editOff = findViewById(R.id.edit_voff);

        editBias1.setText(String.valueOf(voltageBias1));
        editBias2.setText(String.valueOf(voltageBias2));
        editOn.setText(String.valueOf(voltageOn));
        editOff.setText(String.valueOf(voltageOff));

        // 0 means none saved, so the box stays empty instead of showing 0.
        if (customRangeCurrent != 0)
            editCustomRange.setText(String.valueOf(customRangeCurrent));

        // The watchers are added after the setText calls above; added earlier, those
        // multi-character changes would count as pastes and clear the boxes.
        limitDecimals(editBias1, 3);
        limitDecimals(editBias2, 3);
        limitDecimals(editOn, 3);
        limitDecimals(editOff, 3);

        fpsText = findViewById(R.id.text_fps);
        rangeGroup = findViewById(R.id.radio_group_range);

        // Shows the estimate and checks the button for the restored option; any other value leaves
        // no button checked.
        switch (rangeMode) {
            case 0:
                updateFps(200);
                rangeGroup.check(R.id.radio_range0);
                break;
            case 1:
                updateFps(100);
                rangeGroup.check(R.id.radio_range1);
                break;
            case 2:
                updateFps(10);
                rangeGroup.check(R.id.radio_range2);
                break;
            case 3:
                updateFps(1);
                rangeGroup.check(R.id.radio_range3);
                break;
            case 4:
                updateFpsFromCustomRange();
                rangeGroup.check(R.id.radio_range4);
                break;
        }

        editCustomRange.addTextChangedListener(new RangeTextWatcher(this));
    }

    @SuppressLint("SetTextI18n")
    public final void updateFps(int range) {
        // Ranges outside 1 to 200 show a placeholder instead of a rate.
        if (range < 1 || range > 200) {
            fpsText.setText("( -- fps )");
            return;
        }

        double fps;
        double[] t = {12.5, 50, 100, 150};

        double delay = 0;

        // first candidate delay of at least 0.7 ms
        for (double t1 : t) {
            delay = 0.001 * (t1 * 0.9574142156862745 / range);

            if (delay >= 0.0007)
                break;
        }

        // For range 200 this is 1 / ((0.000718 + 0.000718) * 64), about 10.88 fps; range 1 stops
        // at 12.5 with a delay of about 0.01197, giving about 1.23 fps.
        fps = 1 / ((delay + 0.0007180499999999999) * 64);
        Log.i("fps", String.valueOf(fps));
        // "#.00" always prints two decimal places.
        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        fpsText.setText(String.format("( %s fps )", decimalFormat.format(fps)));
    }

    public final void updateFpsFromCustomRange() {
        String r = String.valueOf(editCustomRange.getText());
        // An empty box becomes 0, which updateFps shows as the placeholder.
        int range = r.equals("") ? 0 : Integer.parseInt(r);
        updateFps(range);
    }

    /**
     * Adds a watcher that keeps at most the given number of digits after the point and turns a
     * leading point, or a leading zero followed by a digit, into a "0." form.
     */
    public final void limitDecimals(final EditText editText, final int decimals) {
        editText.addTextChangedListener(new TextWatcher() {

            // lastStr holds the text seen when a first character was typed; ignoreFlag marks the
            // next multi-character change as this watcher's own setText.
            String lastStr = "";
            boolean ignoreFlag = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A count of 1 means a single character was typed.
                if (1 == count) {
                    if (start == 0) {
                        lastStr = s.toString();
                        // A lone point typed into an empty box becomes "0.".
                        if (".".equals(lastStr)) {
                            s = "0.";
                            lastStr = "0";
                            ignoreFlag = true;
                            editText.setText(s);
                            editText.setSelection(s.length());
                        }
                    } else if (1 == start) {
                        char c = s.charAt(1);
                        // Typing 0 and then 5 gives "05", which becomes "0.5".
                        if ("0".equals(lastStr) && '.' != c) {
                            s = lastStr + "." + c;
                            ignoreFlag = true;
                            editText.setText(s);
                            editText.setSelection(s.length());
                        }
                    }
                    if (s.toString().contains(".")) {
                        // With 3 decimals, "1.2345" has 5 characters from the point, more than 4,
                        // so it is cut to "1.234".
                        if ((s.length() - s.toString().indexOf(".")) > (decimals + 1)) {
                            s = s.toString().subSequence(0, (s.toString().indexOf(".") + decimals + 1));
                            ignoreFlag = true;
                            editText.setText(s);
                            editText.setSelection(s.length());
                        }
                    }
                } else if (count > 1) {
                    // A multi-character change is either this watcher's own setText, let through
                    // once by ignoreFlag, or a paste or replacement, which empties the box.
                    if (ignoreFlag)
                        ignoreFlag = false;
                    else
                        editText.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}

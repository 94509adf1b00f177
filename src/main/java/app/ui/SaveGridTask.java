/*
 * Background job that turns the view's calibrated maxValues and minValues into two 12 by 12 text
 * tables and passes both to CsvLogger.writeCalibration. PixelEventHandler starts it after the
 * second calibration pass.
 */
package app.ui;

import app.shell.CsvLogger;

import com.renvonia.matrix64.dialog.SettingDialog;

import java.text.DecimalFormat;

public class SaveGridTask implements Runnable {

    public final MatrixActivity activity;

    public SaveGridTask(MatrixActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        DecimalFormat df = new DecimalFormat("");
        int i, j;
        String[][] maxVal = new String[12][12];
        String[][] minVal = new String[12][12];
        for (i = 0; i < 12; i++) {
            for (j = 0; j < 12; j++) {
                double raw = activity.matrixView.maxValues[i][j];
                // Strips the +20000 offset added in PixelEventHandler. Raw values of 10000 or less
                // are written as 0.
                float value = (float) ((raw > 10000.0) ? raw - 20000.0 : 0.0);
                // Scales by the range mode read at save time. A raw 30000 gives 10000, which
                // becomes 0.01 in modes 0 and 1 and 0.00001 otherwise.
                if(SettingDialog.rangeMode <= 1) {
                    value = value / 1000000.0f;
                } else {
                    value = value / 1000000000.0f;
                }
                maxVal[i][j] = df.format(value);
                // The minimum grid gets the same conversion, so both tables use the same units.
                raw = activity.matrixView.minValues[i][j];
                value = (float) ((raw > 10000.0) ? raw - 20000.0 : 0.0);
                if(SettingDialog.rangeMode <= 1) {
                    value = value / 1000000.0f;
                }else {
                    value = value / 1000000000.0f;
                }
                minVal[i][j] = df.format(value);
            }
        }
        CsvLogger.writeCalibration(maxVal, minVal);
    }

}

/*
 * Background job that turns the 12 by 12 live grid into formatted text. It passes that text and
 * the view's grayscale snapshot to CsvLogger.writeReadout.
 */
package app.ui;

import app.shell.CsvLogger;

import com.renvonia.matrix64.dialog.SettingDialog;

import java.text.DecimalFormat;

public class ExportGridTask implements Runnable {
    public final MatrixActivity activity;

    public ExportGridTask(MatrixActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        DecimalFormat df = new DecimalFormat("");
        int i, j;
        String[][] pixelValueInit = new String[12][12];
        for (i = 0; i < 12; i++) {
            for (j = 0; j < 12; j++) {
                double raw = activity.matrixView.values[i][j];
                // Removes the +20000 offset: 20500 becomes 500, and any value of 10000 or less
                // becomes 0.
                float temp = (float) ((raw > 10000.0) ? raw - 20000.0 : 0.0);
                // Range modes 0 and 1 divide by one million, and higher modes divide by one
                // billion, so 500 becomes 0.0005 or 5e-7.
                temp = (SettingDialog.rangeMode <= 1) ? temp / 1000000.0f : temp / 1000000000.0f;
                pixelValueInit[i][j] = df.format(temp);
            }
        }
        CsvLogger.writeReadout(pixelValueInit, activity.matrixView.getPixelGrayScaleSave());
    }
}

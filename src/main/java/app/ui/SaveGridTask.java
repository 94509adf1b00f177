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
                double temp = activity.matrixView.maxValues[i][j];
                float temp1 = (float) ((temp > 10000.0) ? temp - 20000.0 : 0.0);
                if(SettingDialog.rangeMode <= 1) {
                    temp1 = temp1 / 1000000.0f;
                } else {
                    temp1 = temp1 / 1000000000.0f;
                }
                maxVal[i][j] = df.format(temp1);
                temp = activity.matrixView.minValues[i][j];
                temp1 = (float) ((temp > 10000.0) ? temp - 20000.0 : 0.0);
                if(SettingDialog.rangeMode <= 1) {
                    temp1 = temp1 / 1000000.0f;
                }else {
                    temp1 = temp1 / 1000000000.0f;
                }
                minVal[i][j] = df.format(temp1);
            }
        }
        CsvLogger.writeCalibration(maxVal, minVal);
    }

}

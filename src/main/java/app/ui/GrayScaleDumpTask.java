/*
 * Formats the matrix view's 64 by 64 displayed values, each multiplied by unitScale, as
 * scientific-notation strings and passes them with the view's gray-scale save data to
 * CsvLogger.writeReadout.
 */
package app.ui;

import com.renvonia.matrix64.activity.MainActivity;

import java.text.DecimalFormat;

import app.shell.CsvLogger;

public class GrayScaleDumpTask implements Runnable {
    public final MainActivity activity;

    public GrayScaleDumpTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Scientific notation with up to six fraction digits, e.g. 1234.5 becomes 1.2345E3.
        DecimalFormat dcmFmt = new DecimalFormat("#.######E0");
        String[][] readout = new String[64][64];

        for (int r = 0; r < 64; r++) {
            // Values are scaled by unitScale as they are, with no truncation.
            for (int c = 0; c < 64; c++)
                readout[r][c] = dcmFmt.format(activity.matrixView.displayValues[r][c] * activity.unitScale);
        }

        // save data
        CsvLogger.writeReadout(readout, activity.matrixView.getPixelGrayScaleSave());
    }
}

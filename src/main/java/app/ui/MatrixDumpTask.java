/*
 * Builds calibration strings from the matrix view's per-pixel maximum and minimum values over a
 * fixed 64 by 64 grid, scales each by unitScale, and passes both grids to
 * CsvLogger.writeCalibration.
 */
package app.ui;

import com.renvonia.matrix64.activity.MainActivity;

import java.text.DecimalFormat;

import app.shell.CsvLogger;

public class MatrixDumpTask implements Runnable {
    public final MainActivity activity;

    public MatrixDumpTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        DecimalFormat dcmFmt = new DecimalFormat("#.######E0");
        // Both grids are filled in one pass and saved together, so row r, column c in each refers
        // to the same pixel.
        String[][] readoutMax = new String[64][64];
        String[][] readoutMin = new String[64][64];

        for (int r = 0; r < 64; r++) {
            for (int c = 0; c < 64; c++) {
                // The casts apply before the multiplication, so any fraction is dropped before
                // scaling: 12.9 becomes 12 times unitScale.
                readoutMax[r][c] =
                        dcmFmt.format((float) (int) activity.matrixView.maxValues[r][c] * activity.unitScale);
                readoutMin[r][c] =
                        dcmFmt.format((float) (int) activity.matrixView.minValues[r][c] * activity.unitScale);
            }
        }

        // save data
        CsvLogger.writeCalibration(readoutMax, readoutMin);
    }
}

/*
 * Writes readouts and calibration tables as CSV text into one temp.csv in a fixed directory on
 * external storage, through a single static stream. openCsvFile must run first to create the
 * directory and open the stream. Each later write builds its whole block in memory and writes it
 * in one call. Any failure, including a null stream, is caught and printed, so nothing is written
 * for that call.
 */
package app.shell;

import android.os.Environment;

import common.file.FileDeleteUtils;
import common.text.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CsvLogger {
    public static FileOutputStream csvStream;

    /**
     * 设置路径，不存在就新建，存在就清空
     */
    public static void openCsvFile() {
        // getLogDir returns this same directory, so the two strings must stay equal.
        String filePath = Environment.getExternalStorageDirectory().getPath() + "/LinkZill/MatrixReadout64/";
        String tempFilePath = StringUtils.joinPath(filePath, "temp.csv");

        File dir = new File(filePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File ft = new File(tempFilePath);
        if (ft.exists()) {
            FileDeleteUtils.deleteFile(tempFilePath);
        }

        try {
            // An earlier stream is closed first. false truncates, so each call starts temp.csv
            // empty.
            if (csvStream != null) csvStream.close();
            csvStream = new FileOutputStream(tempFilePath, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getLogDir() {
        return Environment.getExternalStorageDirectory().getPath() + "/LinkZill/MatrixReadout64/";
    }

    /**
     * 写入一次Readout数据：当前时间，之后每行n个字符串数据和n个整数数据（n为数组的大小）
     */
    public static void writeReadout(String[][] scores, int[][] raws) {
        try {
            StringBuilder sb = new StringBuilder();
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
            // Timestamp to the millisecond, on its own line ahead of the rows.
            sb.append(df.format(new Date(System.currentTimeMillis())));
            sb.append("\n");

            // Each row is a leading comma, every score followed by a comma, one more comma, then
            // every raw value followed by a comma. For scores {"a","b"} and raws {1,2} the row is
            // ",a,b,,1,2,". raws needs at least as many rows as scores, or the index error drops
            // the whole block.
            for (int y = 0; y < scores.length; y++) {
                sb.append(",");
                for (int x = 0; x < scores[y].length; x++) {
                    sb.append(scores[y][x]);
                    sb.append(",");
                }
                sb.append(",");
                for (int x = 0; x < raws[y].length; x++) {
                    sb.append(raws[y][x]);
                    sb.append(",");
                }
                sb.append("\n");
            }
            // getBytes uses the platform default charset.
            csvStream.write(sb.toString().getBytes());
            sb.delete(0, sb.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 写入一次校准数据，写n x n的全开数据，n x n的全关数据（n为数组的大小）
     */
    public static void writeCalibration(String[][] fullOpen, String[][] fullClose) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Full-ON state calibration data\n");
            // Unlike readout rows, these values have no trailing comma: {"a","b"} becomes ",a,b".
            for (int y = 0; y < fullOpen.length; y++) {
                sb.append(",");
                for (int x = 0; x < fullOpen[y].length; x++) {
                    sb.append(fullOpen[y][x]);
                    if (x != fullOpen[y].length - 1) {
                        sb.append(",");
                    }
                }
                sb.append("\n");
            }
            sb.append("Full-OFF state calibration data\n");
            for (int y = 0; y < fullClose.length; y++) {
                sb.append(",");
                for (int x = 0; x < fullClose[y].length; x++) {
                    sb.append(fullClose[y][x]);
                    if (x != fullClose[y].length - 1) {
                        sb.append(",");
                    }
                }
                sb.append("\n");
            }
            csvStream.write(sb.toString().getBytes());
            sb.delete(0, sb.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

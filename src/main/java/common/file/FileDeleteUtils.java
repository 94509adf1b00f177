/*
 * Static helpers for the app's files: delete, move and prepare a path, list a folder, build a Uri,
 * turn a float into bytes, and show a progress dialog for zipping. The dialog is held in a static
 * field, so every showProgress call updates the same dialog until that field is cleared.
 */
package common.file;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

public class FileDeleteUtils {
    /**
     * The zip progress dialog; showProgress creates it, CompressCallback dismisses and clears it.
     */
    public static ProgressDialog progressDialog;

    /**
     * isFile is checked first, so a folder or a missing path returns false without any delete
     * attempt.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.isFile() && file.delete();
    }

    /**
     * A file:// Uri, which targetSdkVersion 23 lets other apps open.
     */
    public static Uri getFileUri(Context context, String type, File file) {
        return Uri.fromFile(file);
    }

    /**
     * Puts src at dest. An existing dest is replaced only when overwrite is set.
     */
    public static boolean moveFile(String src, String dest, boolean overwrite) {
        File target = new File(dest);
        if (target.exists() && !overwrite) {
            return false;
        }
        // Deleting first lets renameTo succeed onto an existing name; when dest is absent the
        // delete does nothing, and the result is whatever renameTo returns.
        target.delete();
        return new File(src).renameTo(target);
    }

    /**
     * Makes the file's folder and removes an old file of that name, so that a new one can be
     * written there.
     */
    public static boolean prepareFile(String path) {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        if (file.exists()) {
            file.delete();
        }
        // True only when the folder now exists and nothing is left at path, so a failed mkdirs or
        // delete shows up as false.
        return dir != null && dir.isDirectory() && !file.exists();
    }

    /**
     * Adds the files of dir to list and returns it; a missing folder adds nothing.
     */
    public static List<File> listFiles(String dir, List<File> list) {
        // listFiles returns null when dir is missing or is not a folder; subfolders are skipped,
        // not searched.
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) list.add(file);
            }
        }
        return list;
    }

    /**
     * Shows the zip progress in percent; -1 opens the dialog before any progress is known.
     */
    public static void showProgress(Context context, int percent) {
        // Built only once; later calls, even from another context, only move the bar.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("Compressing...");
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.show();
        }
        if (percent >= 0) {
            progressDialog.setProgress(percent);
        }
    }

    /**
     * The four bytes of the float, big-endian like the device's frames.
     */
    public static byte[] floatToBytes(float value) {
        // ByteBuffer is big-endian by default, so 1.0f gives 0x3F, 0x80, 0x00, 0x00.
        return ByteBuffer.allocate(4).putFloat(value).array();
    }
}

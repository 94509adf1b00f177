/*
 * Start button handler of the main activity's recording-options dialog. If neither box is ticked,
 * it only shows a toast. Data recording sets the activity's recording flag and
 * MainActivity.csvPending. Video recording clears any old temp.mp4, configures an H.264 encoder
 * whose input surface goes to the view's EglCore, and opens an MPEG-4 muxer. After either choice
 * the dialog closes and the save button shows its recording image.
 */
package app.ui;

import android.app.AlertDialog;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import app.shell.CsvLogger;
import common.file.FileDeleteUtils;
import common.text.StringUtils;

import com.renvonia.matrix64.activity.MainActivity;
import com.renvonia.matrix64.version2.release.R;
import com.renvonia.matrix64.view.MatrixView;

import java.io.File;
import java.io.IOException;

public final class VideoRecordStartListener implements View.OnClickListener {
    public final MainActivity activity;
    public final CheckBox dataCheckBox;
    public final CheckBox videoCheckBox;
    public final AlertDialog dialog;

    public VideoRecordStartListener(MainActivity activity, CheckBox dataCheckBox, CheckBox videoCheckBox, AlertDialog dialog) {
        this.activity = activity;
        this.dataCheckBox = dataCheckBox;
        this.videoCheckBox = videoCheckBox;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // With both boxes unchecked the dialog stays open, so the user can still choose.
        if (!dataCheckBox.isChecked() && !videoCheckBox.isChecked()) {
            Toast.makeText(activity, "Select at least one type", Toast.LENGTH_LONG).show();
        } else {
            // Data and video are separate choices, and both can be on at once.
            if (dataCheckBox.isChecked()) {
                activity.recording = true;
                MainActivity.csvPending = true;
            }
            if (videoCheckBox.isChecked()) {
                MainActivity.externalRecording = true;
                MatrixView matrixView = activity.matrixView;
                // Folder under the external storage root; mkdirs creates any missing parent
                // folders.
                String path = Environment.getExternalStorageDirectory().getPath() + "/LinkZill/MatrixReadout64/";
                String exportPath = StringUtils.joinPath(path, "temp.mp4");
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // Any leftover temp.mp4 in this folder is deleted before a new recording.
                File destFile = new File(exportPath);
                if (destFile.exists()) {
                    FileDeleteUtils.deleteFile(exportPath);
                }
                try {
                    // Frames are square, gridLength pixels on each side.
                    matrixView.encoderFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, matrixView.gridLength, matrixView.gridLength);
                    // Bit rate grows with pixel count at 7.5 bits per pixel. For example,
                    // gridLength 480 gives 7.5 × 230400 = 1728000.
                    matrixView.encoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, (int)(7.5 * matrixView.gridLength * matrixView.gridLength));
                    // 15 frames per second, and the key-frame interval is given in seconds.
                    matrixView.encoderFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
                    // COLOR_FormatSurface means input comes from a Surface rather than byte
                    // buffers, which the input surface below needs.
                    matrixView.encoderFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    matrixView.encoderFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
                    matrixView.encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    matrixView.encoder.configure(matrixView.encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    // EncoderCallback is an inner class, so it is created on this matrixView
                    // instance and handles that view's encoder events.
                    matrixView.encoder.setCallback(matrixView.new EncoderCallback());
                    // MediaCodec allows createInputSurface only after configure and before start,
                    // which is why these calls come in this order.
                    matrixView.surface = matrixView.encoder.createInputSurface();
                    matrixView.eglCore = new MatrixView.EglCore(matrixView.surface);
                    matrixView.encoder.start();
                    // startTimeNanos and trackIndex are both reset to -1 for each new recording,
                    // so no value from an earlier run carries over.
                    matrixView.startTimeNanos = -1L;
                    // Set only once the encoder has started.
                    matrixView.glEnabled = true;
                    // The muxer path comes from CsvLogger.getLogDir() plus the same file name. The
                    // muxer is created here but not started.
                    String muxerPath = CsvLogger.getLogDir() + "temp.mp4";
                    matrixView.muxer = new MediaMuxer(muxerPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    matrixView.trackIndex = -1;
                } catch (IOException e) {
                    e.printStackTrace();
                    // Nothing is recorded without an encoder and a muxer.
                    MainActivity.externalRecording = false;
                    matrixView.glEnabled = false;
                }
            }
            // Reached after both checkbox branches, including when video setup was caught above.
            dialog.dismiss();
            activity.saveButton.setImageResource(R.drawable.btn_recording);
        }

    }
}

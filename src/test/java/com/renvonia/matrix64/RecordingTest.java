/*
 * Covers data and video recording, saving under a name, and the saved-files list on the main
 * screen under Robolectric, feeding frames straight into the connection callback. Two shadows
 * replace parts of the media framework. The codec one hands out an input surface and records which
 * encoder asked for it; the EGL one turns every buffer swap into one input buffer of the current
 * size on that encoder, whose pass-through config copies it to the output. So temp.mp4 grows by
 * that many bytes per swap and temp.csv by 65 lines per readout, and the helpers count both to
 * know when work on other threads has finished. Several statics persist between tests and are
 * reset before each one.
 */
package com.renvonia.matrix64;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.widget.CheckBox;

import app.shell.CsvLogger;
import com.renvonia.matrix64.activity.MainActivity;
import com.renvonia.matrix64.dialog.DeleteFileConfirmDialog;
import com.renvonia.matrix64.dialog.SaveFileListDialog;
import com.renvonia.matrix64.dialog.SaveNameDialog;
import com.renvonia.matrix64.version2.release.R;
import common.file.FileDeleteUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RecordingTest.HostCodec.class, RecordingTest.HostEgl.class})
public class RecordingTest {

    /** The platform's part ShadowMediaCodec leaves out: an encoder input surface, and async mode
     *  when the callback comes after configure (as MediaCodec allows in the configured state). */
    @Implements(MediaCodec.class)
    public static class HostCodec extends ShadowMediaCodec {
        /**
         * Set by createInputSurface and read by the swap shadow, which has no other link to the
         * codec.
         */
        static MediaCodec encoder;
        @RealObject MediaCodec real;

        @Implementation protected Surface createInputSurface() {
            // Remembers the real codec so each swap knows which encoder to feed.
            encoder = real;
            // Returns a new surface over a SurfaceTexture; encoder input comes from
            // eglSwapBuffers, not from its pixels.
            return new Surface(new SurfaceTexture(0));
        }

        @Implementation protected void native_setCallback(MediaCodec.Callback cb) {
            super.native_setCallback(cb);
            // Sets ShadowMediaCodec's private isAsync flag by reflection: true whenever a callback
            // is given, false when it is cleared.
            ReflectionHelpers.setField(ShadowMediaCodec.class, this, "isAsync", cb != null);
        }
    }

    /** Each swap on the input surface hands the encoder one frame of size bytes, as the surface would. */
    @Implements(EGL14.class)
    public static class HostEgl extends ShadowEGL14 {
        /**
         * Written by whichever thread swaps and read by the test's polling, hence volatile.
         */
        static volatile int swaps;
        static volatile int size;

        @Implementation protected static boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) {
            // Both are read now, so a later change to size applies only to later swaps; the work
            // is posted to the main looper rather than done on the swapping thread.
            int n = ++swaps, bytes = size;
            MediaCodec c = HostCodec.encoder;
            new Handler(Looper.getMainLooper()).post(() -> {
                // Writes the swap count into input buffer 0 and queues bytes of it, with the count
                // as presentation time; a size of 0 queues an empty buffer.
                c.getInputBuffer(0).putInt(n);
                c.queueInputBuffer(0, 0, bytes, n, 0);
            });
            return true;
        }
    }

    MainActivity main;
    final File dir = new File(CsvLogger.getLogDir());

    @Before
    public void start() {
        // These statics survive from earlier tests in the same process.
        MainActivity.csvPending = MainActivity.externalRecording = SaveFileListDialog.firstItemNew = false;
        FileDeleteUtils.progressDialog = null;
        HostEgl.swaps = 0;
        // Four bytes, the int written per swap, so each swap adds 4 bytes to the output.
        HostEgl.size = 4;
        // The encoder copies each input buffer to output unchanged, at a 64 by 64 size.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        main = AppHarness.startMain().get();
        AppHarness.await(() -> !main.matrixView.needsRedraw, 3000);  // the first draw, before any recording
    }

    // Opens the record dialog from the save button, sets both checkboxes and confirms, then runs
    // posted main-thread work; returns the dialog so a test can check whether it stayed open.
    AlertDialog record(boolean data, boolean video) {
        main.findViewById(R.id.btn_save).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) d.findViewById(R.id.checkbox_data)).setChecked(data);
        ((CheckBox) d.findViewById(R.id.checkbox_video)).setChecked(video);
        d.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    /** One frame with value 100*i at pixel i; waits for its redraw and readout (from the second on). */
    void frame(int n) throws Exception {
        // Pixel i gets 100 * i, so row r, column c holds 6400 * r + 100 * c.
        int[] f = new int[4096];
        for (int i = 0; i < f.length; i++) f[i] = 100 * i;
        ((MyApplication) main.getApplication()).clientService.callback.onFrame(f);
        File csv = new File(dir, "temp.csv");
        // Each readout adds 65 lines, a time stamp and 64 rows, and the first frame adds none, so
        // frame n waits for 65 * n lines; without recording only the redraw is awaited.
        AppHarness.await(() -> !main.matrixView.needsRedraw && (!main.recording || lines(csv) == 65 * n), 3000);
    }

    // -1 for a missing or unreadable file, which never equals an awaited count.
    static int lines(File f) {
        try {
            return f.exists() ? Files.readAllLines(f.toPath()).size() : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the next started activity, checks its class and builds it from that intent.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
    }

    static List<String> names(SaveFileListDialog list) {
        List<String> names = new ArrayList<>();
        list.fileItems.forEach(v -> names.add(v.getFileName()));
        return names;
    }

    // The content is the file name itself, and age sets how many milliseconds before now it was
    // last modified, which decides the list order.
    File file(String name, long age) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), name.getBytes());
        f.setLastModified(System.currentTimeMillis() - age);
        return f;
    }

    @Test
    public void dataRecordingAppendsOneReadoutPerNewFrame() throws Exception {
        // With neither type chosen, a toast shows and the dialog stays open.
        AlertDialog d = record(false, false);
        assertEquals("Select at least one type", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        d.findViewById(R.id.btn_cancel).performClick();
        assertFalse(d.isShowing());

        d = record(true, false);
        assertFalse(d.isShowing());
        assertTrue(main.recording);
        assertEquals(R.drawable.btn_recording, shadowOf(main.saveButton.getDrawable()).getCreatedFromResId());
        // Set directly, with no device, so the frames below count as a running readout.
        main.running = true;
        for (int n = 0; n < 3; n++) frame(n);  // the first frame only fills the grid
        List<String> csv = Files.readAllLines(new File(dir, "temp.csv").toPath());
        // Three frames give two readouts of 65 lines each.
        assertEquals(130, csv.size());
        assertTrue(csv.get(65).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3}"));
        String[] row = csv.get(129).split(",");  // row 63: "", 64 values, "", 64 grey levels
        assertEquals(130, row.length);
        // Row 63 starts at index 4032, value 403200, written as 4.032E-10 at 1E-15 per unit, and
        // ends at 409500.
        assertEquals("4.032E-10", row[1]);
        assertEquals("4.095E-10", row[64]);
        // These match 403200 and 409500 out of 1000000 scaled to 255 and truncated: 102.8 gives
        // 102, 104.4 gives 104.
        assertEquals("102", row[66]);
        assertEquals("104", row[129]);
    }

    @Test
    public void videoAndDataRecordingAreSavedUnderTheGivenName() throws Exception {
        record(true, true);
        // Video turns on GL drawing and a video/avc encoder as wide as the grid.
        assertTrue(main.matrixView.glEnabled);
        assertEquals("video/avc", main.matrixView.encoderFormat.getString("mime"));
        assertEquals(main.matrixView.gridLength, main.matrixView.encoderFormat.getInteger("width"));
        assertEquals(R.drawable.btn_recording, shadowOf(main.saveButton.getDrawable()).getCreatedFromResId());
        main.running = true;
        File mp4 = new File(dir, "temp.mp4");
        for (int n = 0; n < 3; n++) {
            frame(n);
            // Each swap adds 4 bytes, so equality shows every swapped frame reached temp.mp4
            // before the next frame is fed.
            AppHarness.await(() -> mp4.length() == 4 * HostEgl.swaps, 3000);
        }
        assertEquals(2, HostEgl.swaps);  // each redraw went into temp.mp4

        // Pressing save again stops recording and releases encoder, muxer and EGL surface before
        // the name dialog opens.
        main.findViewById(R.id.btn_save).performClick();
        assertNull(main.matrixView.encoder);
        assertNull(main.matrixView.muxer);  // set only once encoder, EGL side and muxer all stopped
        assertNull(main.matrixView.eglCore.surface);
        assertFalse(main.recording);
        assertEquals(R.drawable.btn_record, shadowOf(main.saveButton.getDrawable()).getCreatedFromResId());

        SaveNameDialog name = next(main, SaveNameDialog.class);
        name.nameInput.setText("run1");
        name.findViewById(R.id.btn_ok).performClick();
        assertTrue(name.isFinishing());
        // Saving renames both temp files: 130 data lines, and two 4-byte frames make 8 bytes;
        // temp.csv stays but is emptied.
        assertEquals(130, lines(new File(dir, "run1.csv")));
        assertEquals(8, new File(dir, "run1.mp4").length());
        assertFalse(mp4.exists());
        assertEquals(0, new File(dir, "temp.csv").length());
        // After saving, the name dialog opens the saved-files list.
        List<String> listed = names(next(name, SaveFileListDialog.class));
        assertTrue(listed.containsAll(Arrays.asList("run1.csv", "run1.mp4")));
    }

    @Test
    public void anEmptyEncoderOutputDoesNotHoldUpTheNextFrames() throws Exception {
        record(false, true);
        main.running = true;
        frame(0);
        // The second frame's swap queues an empty buffer; with swaps on the second and third
        // frames, as above, the file ends at 0 + 4 bytes only if the third frame still gets
        // through.
        HostEgl.size = 0;
        frame(1);
        HostEgl.size = 4;
        frame(2);
        AppHarness.await(() -> new File(dir, "temp.mp4").length() == 4, 3000);
    }

    @Test
    public void aTakenNameKeepsTheRecordingUntilAFreeOneIsGiven() throws Exception {
        record(true, true);
        main.running = true;
        for (int n = 0; n < 2; n++) frame(n);
        // a.csv and b.mp4 already exist, so "a" clashes with the data file and "b" with the video.
        file("a.csv", 0);
        file("b.mp4", 0);
        main.findViewById(R.id.btn_save).performClick();
        SaveNameDialog name = next(main, SaveNameDialog.class);
        for (String taken : new String[]{"a", "b"}) {
            name.nameInput.setText(taken);
            name.findViewById(R.id.btn_ok).performClick();
            // A refused name keeps the dialog open and the recording unsaved.
            assertFalse(name.isFinishing());
            assertEquals("Error: Can't save under this name", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(65, lines(new File(dir, "b.csv")));  // the data went under b, its video did not
        name.nameInput.setText("c");
        name.findViewById(R.id.btn_ok).performClick();
        assertTrue(name.isFinishing());
        assertTrue(new File(dir, "c.mp4").exists());
    }

    @Test
    public void cancelRenamesNothingAndAnEmptyNameUsesTheTime() throws Exception {
        record(true, true);
        // Saves right away, before any frame.
        main.findViewById(R.id.btn_save).performClick();
        SaveNameDialog name = next(main, SaveNameDialog.class);
        name.nameInput.setText("kept");
        // Cancel closes the dialog without opening the list and leaves temp.mp4 in place.
        name.findViewById(R.id.btn_cancel).performClick();
        assertTrue(name.isFinishing());
        assertNull(shadowOf(name).getNextStartedActivity());
        assertTrue(new File(dir, "temp.mp4").exists());
        assertFalse(new File(dir, "kept.csv").exists() || new File(dir, "kept.mp4").exists());

        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // After a cancel the save button opens a new record dialog, not the name dialog.
        record(true, false);  // the save button offers a new recording again
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.btn_save).performClick();
        name = next(main, SaveNameDialog.class);
        // An empty name saves under an eight-digit date and a six-digit time.
        name.findViewById(R.id.btn_ok).performClick();
        String[] saved = dir.list((d, n) -> n.matches("\\d{8}_\\d{6}\\.csv"));
        assertEquals(1, saved.length);
    }

    @Test
    public void aCancelledSavesRowsStayOutOfTheNextSavedFile() throws Exception {
        record(true, false);
        main.running = true;
        for (int n = 0; n < 2; n++) frame(n);
        main.findViewById(R.id.btn_save).performClick();
        // The cancelled save leaves one readout, 65 lines, in temp.csv.
        next(main, SaveNameDialog.class).findViewById(R.id.btn_cancel).performClick();
        record(true, false);
        // One readout after the new recording; n = 1 waits for 65 lines, so temp.csv must have
        // restarted from empty.
        frame(1);
        main.findViewById(R.id.btn_save).performClick();
        SaveNameDialog name = next(main, SaveNameDialog.class);
        name.nameInput.setText("new");
        name.findViewById(R.id.btn_ok).performClick();
        // Only the new readout is saved, not the cancelled one's as well.
        assertEquals(65, lines(new File(dir, "new.csv")));
    }

    @Test
    public void longPressListsSavedFilesNewestFirstAndSharesOne() throws Exception {
        file("a.csv", 30000);
        file("b.mp4", 10000);
        file("c.jpg", 20000);
        file("temp.mp4", 0);
        file("d.txt", 0);
        // Long-pressing save opens the list; true means the press was handled.
        assertTrue(main.saveButton.performLongClick());
        SaveFileListDialog list = next(main, SaveFileListDialog.class);
        // temp.mp4 and d.txt are left out, and the rest are ordered newest first: 10 s, 20 s and
        // 30 s old.
        assertEquals(Arrays.asList("b.mp4", "c.jpg", "a.csv"), names(list));

        // Share and delete with nothing checked show a toast and start nothing.
        for (int id : new int[] {R.id.btn_share, R.id.btn_delete}) {
            ShadowToast.reset();
            list.findViewById(id).performClick();
            assertEquals(main.getString(R.string.unchecked_file), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(list).getNextStartedActivity());
        }

        // Item 1 is c.jpg.
        list.fileItems.get(1).checkBox.setChecked(true);
        list.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // A single file is shared on its own, through a chooser wrapping ACTION_SEND with its file
        // URI.
        assertEquals(Uri.fromFile(new File(dir, "c.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void severalFilesAreSharedAsOneZipAfterAProgressDialog() throws Exception {
        // By age the list is b.mp4, a.csv, c.jpg, so items 0 and 1 are b.mp4 and a.csv.
        file("a.csv", 2000);
        file("b.mp4", 1000);
        file("c.jpg", 3000);
        main.saveButton.performLongClick();
        SaveFileListDialog list = next(main, SaveFileListDialog.class);
        list.fileItems.get(0).checkBox.setChecked(true);
        list.fileItems.get(1).checkBox.setChecked(true);
        list.findViewById(R.id.btn_share).performClick();
        Intent[] chooser = new Intent[1];
        // The zip is built off the main thread, so the chooser start is polled; the array lets the
        // lambda keep the intent it found.
        AppHarness.await(() -> (chooser[0] = shadowOf(list).getNextStartedActivity()) != null, 5000);

        // A progress dialog was shown while zipping, is dismissed afterwards, and the shared
        // static reference is cleared.
        Dialog progress = ShadowDialog.getShownDialogs().stream().filter(ProgressDialog.class::isInstance).findFirst().get();
        assertFalse(progress.isShowing());
        assertNull(FileDeleteUtils.progressDialog);
        Uri uri = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        File zip = new File(uri.getPath());
        assertEquals(dir, zip.getParentFile());
        // The zip goes in the log folder under a date-time name.
        assertTrue(zip.getName().matches("\\d{8}_\\d{6}\\.zip"));
        try (ZipFile z = new ZipFile(zip)) {
            List<String> entries = new ArrayList<>();
            z.stream().forEach(e -> entries.add(e.getName()));
            entries.sort(null);
            assertEquals(Arrays.asList("a.csv", "b.mp4"), entries);
            // Each entry holds its source file's bytes, here the name written by file().
            assertEquals("b.mp4", new String(z.getInputStream(z.getEntry("b.mp4")).readAllBytes()));
        }
    }

    @Test
    public void deleteAsksFirstAndSaysWhenADeleteFails() throws Exception {
        // By age the list is b.csv then a.csv, so item 1 is a.csv.
        File a = file("a.csv", 2000);
        File b = file("b.csv", 1000);
        main.saveButton.performLongClick();
        SaveFileListDialog list = next(main, SaveFileListDialog.class);
        for (int yes : new int[] {R.id.btn_no, R.id.btn_yes}) {
            list.fileItems.get(1).checkBox.setChecked(true);
            list.findViewById(R.id.btn_delete).performClick();
            // Peeked, not taken, so next() can still take the same start; the intent is needed to
            // route the result back.
            Intent asked = shadowOf(list).peekNextStartedActivity();
            DeleteFileConfirmDialog confirm = next(list, DeleteFileConfirmDialog.class);
            // First No, which keeps a.csv, then Yes, which deletes it.
            confirm.findViewById(yes).performClick();
            assertTrue(confirm.isFinishing());
            shadowOf(list).receiveResult(asked, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        }
        assertFalse(a.exists());
        assertEquals(Arrays.asList("b.csv"), names(list));

        list.fileItems.get(0).checkBox.setChecked(true);
        list.findViewById(R.id.btn_delete).performClick();
        Intent asked = shadowOf(list).getNextStartedActivity();
        // The file is removed before the result arrives, so the delete fails.
        assertTrue(b.delete());  // gone before the confirmation: the delete fails
        shadowOf(list).receiveResult(asked, Activity.RESULT_OK, new Intent());
        assertEquals(main.getString(R.string.delete_failed), ShadowToast.getTextOfLatestToast());
        // A failed delete leaves the entry listed.
        assertEquals(Arrays.asList("b.csv"), names(list));
    }
}

/*
 * Drives the main screen, its dialogs and the start screen under Robolectric with native graphics,
 * feeding decoded 64 by 64 frames straight into the connection's callback and checking what the
 * matrix view computes, shows and writes. Tests that need a link first open a local server socket
 * and let the client service connect to it. A reader thread collects every byte the client sends
 * into a shared buffer guarded by its own lock, so a test can wait for a marker or command to
 * appear. Helpers build frames from an index function, tap cells and pass dialog results back by
 * hand, because Robolectric only records activity starts.
 */
package com.renvonia.matrix64;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvonia.matrix64.activity.MainActivity;
import com.renvonia.matrix64.activity.StartingActivity;
import com.renvonia.matrix64.dialog.InitConfirmDialog;
import com.renvonia.matrix64.dialog.SaveFileListDialog;
import com.renvonia.matrix64.dialog.SettingDialog;
import com.renvonia.matrix64.version2.release.R;
import com.renvonia.matrix64.view.MatrixView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.shell.CsvLogger;
import app.socket.PacketMarkers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.function.IntUnaryOperator;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadoutTest {
    /**
     * Set by main() and used by every helper; tearDown skips the view teardown when a test never
     * got this far.
     */
    MainActivity main;
    /**
     * Only tests that use linked() open it; it stays null otherwise, and tearDown uses that to
     * skip disconnecting.
     */
    ServerSocket device;
    /**
     * Every byte the device socket receives, appended by its reader thread and read by
     * got(byte[]); both lock on this object.
     */
    final ByteArrayOutputStream got = new ByteArrayOutputStream();

    @After
    public void tearDown() throws Exception {
        // Disconnects the client before closing the server socket, so the next test can bind the
        // same port again.
        if (device != null) {
            main.app.clientService.disconnect(true);
            device.close();
        }
        // Ends the surface as the surface test does, passing null for the holder, so drawing
        // started for this test stops with it.
        if (main != null) main.matrixView.surfaceDestroyed(null);
    }

    void main() {
        // The static survives between tests in one process and the settings test changes it to 20,
        // so it is reset before each start.
        MainActivity.settingValue = 200;
        main = AppHarness.startMain().get();
        // A screenshot bitmap exists only after the view has drawn, so nothing acts before the
        // first draw.
        AppHarness.await(() -> main.matrixView.screenshot != null, 10000);
    }

    /** Main screen linked to a fake device on 127.0.0.1:3192 that keeps what it receives. */
    void linked() throws Exception {
        main();
        // Created unbound because reuse-address must be set before bind to take effect, which lets
        // a test rebind the port soon after the last one closed it.
        device = new ServerSocket();
        device.setReuseAddress(true);
        device.bind(new InetSocketAddress("127.0.0.1", 3192));
        // Accepts one connection and copies all it reads into got until the stream ends;
        // exceptions are dropped because closing the server in tearDown ends the thread that way.
        new Thread(() -> {
            try (Socket s = device.accept(); InputStream in = s.getInputStream()) {
                byte[] b = new byte[256];
                for (int n; (n = in.read(b)) > 0; ) synchronized (got) { got.write(b, 0, n); }
            } catch (Exception ignored) { }
        }).start();
        main.app.clientService.host = "127.0.0.1";
        main.app.clientService.connect();
        // A failed connect shows up as a timeout here, since the flag is polled.
        AppHarness.await(() -> main.app.clientService.connected, 10000);
    }

    /**
     * Plain substring search over a snapshot of the received bytes; an empty sequence always
     * matches, and a match may span two reads because the buffer joins them.
     */
    boolean got(byte[] seq) {
        byte[] all;
        synchronized (got) { all = got.toByteArray(); }
        outer:
        for (int i = 0; i + seq.length <= all.length; i++) {
            // On the first mismatching byte, moves on to the next start offset.
            for (int j = 0; j < seq.length; j++) if (all[i + j] != seq[j]) continue outer;
            return true;
        }
        return false;
    }

    void click(int id) { main.findViewById(id).performClick(); }

    /** One decoded frame as FrameDecodeTask hands it to the connection's listener. */
    void frame(IntUnaryOperator f) {
        // Index i is 64 * row + column, so the 4096 entries fill the grid row by row.
        int[] s = new int[4096];
        for (int i = 0; i < 4096; i++) s[i] = f.applyAsInt(i);
        main.app.clientService.callback.onFrame(s);
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    @Test
    public void initAndSettingNeedALink() {
        // Without a link both buttons must refuse with the same toast and start no dialog.
        main();
        for (int id : new int[]{R.id.btn_init, R.id.btn_setting}) {
            ShadowToast.reset();
            click(id);
            assertEquals(main.getString(R.string.bluetooth_is_not_connect), toast());
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    /**
     * Takes the dialog start the main screen just requested, builds the dialog from that intent,
     * checks its text and whether Cancel shows, and confirms it. It then hands the result back by
     * hand, since Robolectric never delivers it, and expects the progress dialog to show while
     * calibration frames are collected.
     */
    void initDialog(int code, int text, int cancel) {
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(code, next.requestCode);
        InitConfirmDialog d = Robolectric.buildActivity(InitConfirmDialog.class, next.intent).setup().get();
        assertEquals(main.getString(text), ((TextView) d.findViewById(R.id.text_content)).getText().toString());
        assertEquals(cancel, d.findViewById(R.id.btn_cancel).getVisibility());
        d.findViewById(R.id.btn_ok).performClick();
        assertTrue(d.isFinishing());
        shadowOf(main).receiveResult(next.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        assertTrue(main.progressDialog.dialog.isShowing());
    }

    @Test
    public void calibrationAveragesFullOnThenFullOffAndLogsThem() throws Exception {
        linked();
        // Sorted, these are 0, 100, 200, 300, 9000; dropping the lowest and highest leaves 100,
        // 200 and 300.
        int[] off = {300, 0, 100, 200, 9000}; // the middle three of five average to +200
        click(R.id.btn_init);
        initDialog(1, R.string.init_confirm_content_on, View.VISIBLE);
        // Calibration frames are fed only once the device has been asked for data.
        AppHarness.await(() -> got(PacketMarkers.dataMarker), 10000);
        for (int o : off) frame(i -> 2000 + i + o);
        // Cell (3, 2) is index 194, so each frame holds 2000 + 194 + offset there and the trimmed
        // average is 2394.
        assertEquals(2200 + 64 * 3 + 2, main.matrixView.maxValues[3][2], 0);
        // The second dialog, with request code 2, has no Cancel; its frames then average 194 + 200
        // = 394 at (3, 2).
        initDialog(2, R.string.init_confirm_content_off, View.GONE);
        for (int o : off) frame(i -> i + o);
        assertEquals(200 + 64 * 3 + 2, main.matrixView.minValues[3][2], 0);
        assertFalse(main.progressDialog.dialog.isShowing());
        File csv = new File(CsvLogger.getLogDir(), "temp.csv");
        // Two blocks of 65 lines, a heading and 64 rows each, give 130 lines; polled because the
        // log may lag behind the frames.
        AppHarness.await(() -> csv.length() > 0 && text(csv).split("\n").length == 130, 10000);
        // Cell (0, 0) averages 2200 in Full-ON and is written as 2.2E-12, so one unit is logged as
        // 1E-15; cell (0, 1) holds 2201.
        assertTrue(text(csv).startsWith("Full-ON state calibration data\n,2.2E-12,2.201E-12,"));
        assertTrue(text(csv).contains("Full-OFF state calibration data\n,2E-13,2.01E-13,"));
        frame(i -> 1200 + i); // half way between min and max
        // At (3, 2) the value is 1394, halfway between 394 and 2394, and 0.5 of 255 truncates to
        // 127.
        assertEquals(127, main.matrixView.grayLevels[3][2]);
    }

    static String text(File f) {
        // A read failure yields an empty string, which the polling caller treats as not ready yet.
        try { return new String(Files.readAllBytes(f.toPath())); } catch (Exception e) { return ""; }
    }

    static void type(EditText e, String s) {
        e.setText("");
        // The field passes through each prefix of s, as it would while typing.
        for (char c : s.toCharArray()) e.append(String.valueOf(c));
    }

    /**
     * Toasts are reset first, so a null return means confirming raised none.
     */
    static String confirm(SettingDialog d) {
        ShadowToast.reset();
        d.findViewById(R.id.btn_confirm).performClick();
        return toast();
    }

    @Test
    public void settingsCheckTheFieldsBuildTheCommandAndMainSendsIt() throws Exception {
        linked();
        // Starts the readout so the test can check that applying settings stops it again.
        click(R.id.btn_startStop);
        click(R.id.btn_setting);
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3, next.requestCode);
        SettingDialog d = Robolectric.buildActivity(SettingDialog.class, next.intent).setup().get();
        // The dialog opens on the stored values, and the fps text follows the selected range.
        assertEquals("0.0", d.editOff.getText().toString());
        assertEquals("( 10.88 fps )", d.fpsText.getText().toString());
        // An empty field and a lone minus sign both count as no voltage.
        for (String empty : new String[]{"", "-"}) {
            type(d.editBias1, empty);
            assertEquals(main.getString(R.string.voltage_null), confirm(d));
        }
        type(d.editBias1, "16");
        assertEquals("Error: Over range", confirm(d));
        type(d.editBias1, "-1.5");
        d.findViewById(R.id.radio_range2).performClick();
        assertEquals("( 8.16 fps )", d.fpsText.getText().toString());
        d.findViewById(R.id.radio_range4).performClick();
        // With the custom range chosen but its field empty, no rate is shown and confirming fails.
        assertEquals("( -- fps )", d.fpsText.getText().toString());
        assertEquals("Error: Range null", confirm(d));
        // 0 and 201 both fall outside the accepted custom range.
        for (String r : new String[]{"0", "201"}) {
            d.editCustomRange.setText(r);
            assertEquals("Error: Over range", confirm(d));
        }
        d.editCustomRange.setText("20");
        assertEquals("( 5.02 fps )", d.fpsText.getText().toString());
        assertNull(confirm(d));
        assertTrue(d.isFinishing());
        Intent data = shadowOf(d).getResultIntent();
        byte[] cmd = data.getByteArrayExtra("cmd");
        // Layout of the 21-byte command as checked: a short at 0, the bias as a float at 2, the
        // offset as a float at 14, the custom range as one byte at 18 and a closing short at 19,
        // all read big-endian, which is ByteBuffer's default.
        ByteBuffer b = ByteBuffer.wrap(cmd);
        assertEquals(21, cmd.length);
        assertEquals((short) 0xff00, b.getShort(0));
        assertEquals(-1.5f, b.getFloat(2), 0);
        assertEquals(0f, b.getFloat(14), 0);
        assertEquals(20, cmd[18]);
        assertEquals(0x0d0a, b.getShort(19));

        // A fresh dialog with no intent shows the confirmed values, so they were stored outside
        // the first dialog.
        SettingDialog again = Robolectric.buildActivity(SettingDialog.class).setup().get();
        assertEquals("-1.5", again.editBias1.getText().toString());
        assertEquals("20", again.editCustomRange.getText().toString());
        assertEquals(R.id.radio_range4, again.rangeGroup.getCheckedRadioButtonId());
        assertEquals("( 5.02 fps )", again.fpsText.getText().toString());

        // Delivering the result stores the new range and stops the readout; the device must then
        // receive both a status marker and the exact command bytes.
        shadowOf(main).receiveResult(next.intent, Activity.RESULT_OK, data);
        assertEquals(20, MainActivity.settingValue);
        assertFalse(main.running);
        AppHarness.await(() -> got(PacketMarkers.statusMarker) && got(cmd), 10000);
    }

    /**
     * Sends a lone ACTION_UP at (x, y); the tests below show the view picks a cell from it alone.
     */
    void tap(float x, float y) {
        main.matrixView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * A null value means nothing is selected: empty, invisible text and the pixel-on icon;
     * otherwise the text is the selected_value string, the value and " A".
     */
    void selected(String value, int icon) {
        TextView t = main.selectedText;
        assertEquals(value == null ? "" : main.getString(R.string.selected_value) + value + " A", t.getText().toString());
        assertEquals(value == null ? View.INVISIBLE : View.VISIBLE, t.getVisibility());
        assertEquals(icon, shadowOf(((ImageView) main.selectButton).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tappedCellShowsItsValueUntilTappedAgain() throws Exception {
        linked();
        click(R.id.btn_startStop);
        frame(i -> i + 1);
        // x 25 and y 35 at 10 pixels per cell give column 2 and row 3, index 194, which holds 195
        // and shows as 1.95E-13.
        tap(25, 35); // stride 10: row 3, column 2
        selected("1.95E-13", R.drawable.btn_pixeloff);
        // The selection stays put and follows new frames: 2 * 194 + 2 = 390 shows as 3.9E-13.
        frame(i -> 2 * i + 2);
        selected("3.9E-13", R.drawable.btn_pixeloff);
        tap(25, 35);
        selected(null, R.drawable.btn_pixelon);
        // The select button picks cell (0, 0), whose value 2 shows as 2E-15.
        click(R.id.btn_select);
        selected("2E-15", R.drawable.btn_pixeloff);
        click(R.id.btn_select);
        selected(null, R.drawable.btn_pixelon);
    }

    @Test
    public void menuHidesAfterItsCountdownAndTransformsKeepLaterFramesInPlace() throws Exception {
        linked();
        click(R.id.btn_startStop);
        IntUnaryOperator f = i -> i; // value = 64 * row + column
        frame(f);
        click(R.id.btn_menu);
        assertEquals(View.VISIBLE, main.menuLayout.getVisibility());
        int[] ids = {R.id.btn_mirroring_horizontal, R.id.btn_rotation, R.id.btn_mirroring_vertical};
        // The transforms add up: a horizontal mirror brings 63 to the top left, a rotation then
        // brings 4095, and a vertical mirror 4032.
        int[] corner = {63, 4095, 4032};
        long last = 0;
        for (int k = 0; k < 3; k++) {
            click(ids[k]);
            // The hide countdown is measured from the last menu click.
            last = System.currentTimeMillis();
            float[][] turned = copy(main.matrixView.values), gray = copy(main.matrixView.gray);
            assertEquals(corner[k], turned[0][0], 0);
            // A frame after a transform must land in the same transformed places, for values and
            // grey levels alike.
            frame(f);
            assertArrayEquals(turned, main.matrixView.values);
            assertArrayEquals(gray, main.matrixView.gray);
        }
        AppHarness.await(() -> main.menuLayout.getVisibility() == View.GONE, 10000);
        // The menu stayed at least 1.9 s after the last click, so each click restarts its
        // countdown.
        assertTrue(System.currentTimeMillis() - last >= 1900);
    }

    /**
     * Deep copy: clone alone would share the rows, which later frames may overwrite.
     */
    static float[][] copy(float[][] a) {
        float[][] c = a.clone();
        for (int r = 0; r < c.length; r++) c[r] = c[r].clone();
        return c;
    }

    @Test
    public void longPressOnStartTogglesDenoise() throws Exception {
        linked();
        click(R.id.btn_startStop);
        View start = main.findViewById(R.id.btn_startStop);
        assertTrue(start.performLongClick());
        assertEquals("Denoising: on", toast());
        frame(i -> 450000); // of 0..1000000: 0.5 of 90 %, 0.45 of all
        // The same 450000 reads as half scale with denoise on.
        assertEquals(127, main.matrixView.grayLevels[5][5]);
        start.performLongClick();
        assertEquals("Denoising: off", toast());
        frame(i -> 450000);
        // With denoise off it is 0.45 of 255, 114.75, truncated to 114.
        assertEquals(114, main.matrixView.grayLevels[5][5]);
    }

    @Test
    public void screenshotWritesAJpegIntoTheFilesFolder() throws Exception {
        // No link is needed here; the view draws without one.
        main();
        click(R.id.btn_select); // the red marker on cell (0, 0) stays out of the picture
        // needsRedraw false means the marker change is drawn before the shot.
        AppHarness.await(() -> !main.matrixView.needsRedraw, 3000);
        click(R.id.btn_screenshot);
        assertEquals("Screenshot completed", toast());
        File dir = new File(CsvLogger.getLogDir());
        // Names carry an eight-digit date and a six-digit time.
        File[] shots = dir.listFiles((d, n) -> n.matches("Screenshot_\\d{8}_\\d{6}\\.jpg"));
        assertEquals(1, shots.length);
        byte[] jpeg = Files.readAllBytes(shots[0].toPath());
        Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(641, shot.getWidth());
        assertTrue(Color.green(shot.getPixel(5, 5)) > 200);
        // The saved-files list shows the new shot as its first entry.
        SaveFileListDialog list = Robolectric.buildActivity(SaveFileListDialog.class).setup().get();
        assertEquals(shots[0].getName(), list.fileItems.get(0).getFileName());

        // Without the folder the next shot cannot be written and a failure toast shows.
        for (File f : dir.listFiles()) f.delete();
        assertTrue(dir.delete());
        click(R.id.btn_screenshot);
        assertEquals("Screenshot failed", toast());
    }

    @Test
    public void aDestroyedSurfaceEndsItsRenderThreadAndANewOneDrawsAgain() {
        main();
        MatrixView view = main.matrixView;
        // Taken first, because by the time surfaceDestroyed returns this thread must have ended.
        Thread drawing = view.renderThread;
        view.surfaceDestroyed(view.holder);
        assertFalse(drawing.isAlive());
        // Cleared so the wait below sees a draw from the new render thread.
        view.screenshot = null;
        view.surfaceCreated(view.holder);
        view.surfaceChanged(view.holder, 0, 641, 641);
        AppHarness.await(() -> view.screenshot != null, 3000);
    }

    @Test
    public void backTwiceWithinTwoSecondsFinishes() {
        main();
        // The same ACTION_DOWN is dispatched twice, well within two seconds.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        assertEquals("Press again to exit!", toast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());
    }

    /** Nothing granted; the user then allows location and refuses storage. */
    StartingActivity refused() {
        StartingActivity s = Robolectric.buildActivity(StartingActivity.class).setup().get();
        // The permission request may come after setup, so it is polled.
        AppHarness.await(() -> shadowOf(s).getLastRequestedPermission() != null, 10000);
        String[] asked = shadowOf(s).getLastRequestedPermission().requestedPermissions;
        // 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED, matched by position to the requested
        // permissions.
        s.onRequestPermissionsResult(1, asked, new int[]{0, 0, -1, -1});
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // Only the refused group is named in the message.
        assertEquals("Storage" + s.getString(R.string.permission_unauthorised), shadowOf(d).getMessage().toString());
        return s;
    }

    @Test
    public void refusedPermissionDialogOpensAppSettingsOrFinishes() {
        StartingActivity s = refused();
        // The positive button opens this app's details page in system settings and finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(s.isFinishing());
        Intent settings = shadowOf(s).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.renvonia.matrix64.version2.release", settings.getDataString());

        StartingActivity other = refused();
        // The negative button only finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isFinishing());
        // the last start is still the permission request: no settings page, no main screen
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(other).getNextStartedActivity().getAction());
    }
}

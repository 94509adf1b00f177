/*
 * Robolectric tests that drive MatrixActivity, MainActivity and the Bluetooth dialogs end to end
 * through a shadowed adapter and socket. The helpers chain together: start builds the screen and
 * gives it a bitmap surface, pick taps btn_bluetooth and answers the device request, device waits
 * for the link and returns the socket's input feeder, and send writes text lines into that feeder
 * as the device would. Static fields of BluetoothClient, SettingDialog and MainActivity persist
 * across tests, so reset clears them first and stopClients stops every recorded client afterwards.
 * NATIVE graphics mode draws into real bitmaps, so pixels can be checked.
 */
package com.renvonia.matrix64;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.*;
import android.content.Intent;
import android.graphics.*;
import android.os.Looper;
import android.view.*;

import app.bluetooth.client.BluetoothClient;
import app.bluetooth.client.DeviceFoundReceiver;
import app.shell.CsvLogger;
import app.text.anim.AnimatedTextDrawable;
import app.ui.MatrixActivity;
import app.view.BluetoothDeviceView;

import com.renvonia.matrix64.activity.*;
import com.renvonia.matrix64.dialog.*;
import com.renvonia.matrix64.version2.release.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BluetoothScreenTest {
    /**
     * The device that pick and device connect to; found also reports it as an unpaired device.
     */
    static final String DEV = "98:D3:31:00:00:01";
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Every BluetoothClient a test created, so that stopClients can end all their read loops, even
     * when a test fails midway.
     */
    final List<BluetoothClient> clients = new ArrayList<>();

    @Before
    public void reset() {
        // These statics outlive a single test in the same JVM; clearing them keeps a client, a
        // range mode or a pending csv from reaching the next test.
        BluetoothClient.instance = null;
        SettingDialog.rangeMode = 0;
        MainActivity.csvPending = false;
        // Starting with the adapter off makes the device dialog switch it on, which the first test
        // checks.
        shadowOf(adapter).setEnabled(false);
    }

    @After
    public void stopClients() {
        // Clearing running asks each client's read loop to stop, so its thread does not keep
        // reading during later tests.
        for (BluetoothClient c : clients) c.running = false;
    }

    /**
     * Creates, starts and resumes MatrixActivity, records its client for cleanup, and gives it a
     * surface before the posted work runs.
     */
    MatrixActivity start() {
        MatrixActivity a = Robolectric.buildActivity(MatrixActivity.class).setup().get();
        clients.add(a.bluetoothManager);
        AppHarness.giveSurface(a.matrixView, 641);
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity a, int id) {
        // performClick returns true only when a click listener ran, so a button with no handler
        // fails here; idle then runs whatever the click posted.
        assertTrue(a.findViewById(id).performClick());
        idle();
    }

    static int icon(MatrixActivity a) {
        // The resource id the drawable was built from, compared with R.drawable ids to read the
        // link state.
        return shadowOf(a.bluetoothIcon.getDrawable()).getCreatedFromResId();
    }

    /** btn_bluetooth asks for a device; the result names the address. */
    static void pick(MatrixActivity a, int result, String address) {
        click(a, R.id.btn_bluetooth);
        IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        // Request code 0 is how the screen asks for a device.
        assertEquals(0, asked.requestCode);
        // Delivered as if the device dialog had finished with this result and address.
        shadowOf(a).receiveResult(asked.intent, result, new Intent().putExtra("address", address));
        idle();
    }

    static OutputStream device(MatrixActivity a) {
        pick(a, Activity.RESULT_OK, DEV);
        // The link is made asynchronously, so await keeps the looper turning until connected is
        // set.
        AppHarness.await(() -> a.bluetoothManager.connected, 3000);
        // Bytes written to this feeder come out of the socket's input stream, so the test plays
        // the device's side of the link.
        return shadowOf(a.bluetoothManager.socket).getInputStreamFeeder();
    }

    static void send(OutputStream out, String lines) throws IOException {
        out.write(lines.getBytes());
        // Flushed so the bytes reach the socket's reader before the test waits on their effect.
        out.flush();
    }

    /**
     * One H line for a row, with twelve copies of raw; for example, h(3, 5) is "H 3 5 5 5 5 5 5 5
     * 5 5 5 5 5 END" followed by a newline.
     */
    static String h(int row, int raw) {
        StringBuilder sb = new StringBuilder("H " + row);
        for (int i = 0; i < 12; i++) sb.append(' ').append(raw);
        return sb.append(" END\n").toString();
    }

    void found(String address, String name, boolean bonded) {
        BluetoothDevice d = adapter.getRemoteDevice(address);
        shadowOf(d).setName(name);
        shadowOf(d).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        // Broadcast the way discovery reports a device; idle lets the registered receiver handle
        // it before the next call.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        idle();
    }

    @Test
    public void deviceDialogListsFilteredDevicesAndTheTappedOneIsConnected() throws Exception {
        MatrixActivity a = start();
        click(a, R.id.btn_bluetooth);
        IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        // While disconnected, btn_bluetooth opens BluetoothDeviceDialog for a result.
        assertEquals(BluetoothDeviceDialog.class.getName(), asked.intent.getComponent().getClassName());
        BluetoothDeviceDialog dialog = Robolectric.buildActivity(BluetoothDeviceDialog.class, asked.intent).setup().get();
        // Creating the dialog switched the adapter on and started discovery.
        assertTrue(adapter.isEnabled());
        assertTrue(adapter.isDiscovering());
        // The bonded device is listed as paired, the unpaired device found twice gets only one
        // row, and the third address gets no row, so each list ends with exactly one row.
        found("20:15:00:00:00:07", "Paired", true);
        found(DEV, "Glove", false);
        found(DEV, "Glove", false);
        found("AA:00:00:00:00:02", "Other", false);
        assertEquals(1, dialog.pairedList.getChildCount());
        assertEquals(1, dialog.unpairedList.getChildCount());
        assertEquals("20:15:00:00:00:07", ((BluetoothDeviceView) dialog.pairedList.getChildAt(0)).address);

        // Clicking a row finishes the dialog with RESULT_OK.
        dialog.unpairedList.getChildAt(0).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        // The dialog was built on its own, so the test hands its result intent to the screen.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        idle();
        // Starting a connection stops discovery and shows the connecting hint.
        assertFalse(adapter.isDiscovering());
        assertEquals("Connecting...", a.loadingDialog.hintText);
        AppHarness.await(() -> a.bluetoothManager.connected, 3000);
        assertEquals(R.drawable.icon_bluetooth_united, icon(a));
        // The first bytes the screen writes after connecting, read back from the socket's output
        // sink, must be exactly these four.
        byte[] sent = new byte[4];
        assertEquals(4, shadowOf(a.bluetoothManager.socket).getOutputStreamSink().read(sent));
        assertArrayEquals(new byte[]{-1, 2, 13, 10}, sent);
    }

    @Test
    public void cancelledDialogAndFailedConnectLeaveTheScreenDisconnected() throws Exception {
        MatrixActivity a = start();
        click(a, R.id.btn_bluetooth);
        IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        BluetoothDeviceDialog dialog = Robolectric.buildActivity(BluetoothDeviceDialog.class, asked.intent).setup().get();
        // Cancel stops discovery and finishes the dialog with RESULT_CANCELED.
        click(dialog, R.id.btn_cancel);
        assertFalse(adapter.isDiscovering());
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick starts no connection, so the loading dialog is never built.
        assertNull(a.loadingDialog.dialog);

        // The link cannot be made: the device's socket refuses to connect
        BluetoothSocket socket = adapter.getRemoteDevice(DEV).createRfcommSocketToServiceRecord(UUID.randomUUID());
        socket.close();
        shadowOf(socket).setConnectException(new IOException("refused"));
        // Set to 80 first, so that waiting for 0 proves the failed connect reset the battery.
        a.batteryView.setPower(80);
        pick(a, Activity.RESULT_OK, DEV);
        AppHarness.await(() -> a.batteryView.getPower() == 0, 3000);
        assertFalse(a.bluetoothManager.connected);
        assertEquals(R.drawable.icon_bluetooth_connect, icon(a));
        assertFalse(a.loadingDialog.dialog.isShowing());
        // the exit closes what the failed attempt left
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        // The second back press finishes the screen.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertTrue(a.isFinishing());
    }

    /** An adapter that refuses to switch on, and stops a caller that keeps asking. */
    @Implements(BluetoothAdapter.class)
    public static class RefusingAdapter extends ShadowBluetoothAdapter {
        /**
         * Counts isEnabled calls; past 100 it throws, so code that polls forever fails the test
         * instead of hanging it.
         */
        int asked;

        @Implementation protected boolean enable() {
            return false;
        }

        @Implementation protected boolean isEnabled() {
            if (++asked > 100) throw new IllegalStateException("waits for an adapter that stays off");
            return false;
        }
    }

    @Test
    @Config(shadows = RefusingAdapter.class)
    public void aRefusedSwitchOnLeavesTheDeviceDialogOpenAndEmpty() {
        // With switching on refused, the dialog must neither finish nor list any device, and must
        // not ask isEnabled more than 100 times.
        BluetoothDeviceDialog d = Robolectric.buildActivity(BluetoothDeviceDialog.class).setup().get();
        assertFalse(d.isFinishing());
        assertEquals(0, d.pairedList.getChildCount() + d.unpairedList.getChildCount());
    }

    @Test
    public void aRecreatedScreenKeepsOneReceiverOneReadLoopAndTheLink() throws Exception {
        ActivityController<MatrixActivity> screen = Robolectric.buildActivity(MatrixActivity.class).setup();
        clients.add(screen.get().bluetoothManager);
        OutputStream dev = device(screen.get());
        // The checks below require that recreation leaves one DeviceFoundReceiver, one read loop,
        // and a link that still feeds the new screen.
        screen.recreate();
        MatrixActivity a = screen.get();
        // Counts the registered receivers of that type in the shadow application.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.broadcastReceiver instanceof DeviceFoundReceiver).count());
        // Gives a loop that recreation stopped time to exit before the threads are counted.
        Thread.sleep(100);
        // Counts the threads with any BluetoothClient frame on their stack, that is, the read
        // loops.
        assertEquals(1, Thread.getAllStackTraces().values().stream().filter(s -> Arrays.stream(s)
                .anyMatch(f -> f.getClassName().equals(BluetoothClient.class.getName()))).count());
        // A battery line that reaches the new screen shows that the link and its loop survived.
        send(dev, "B 57 END\n");
        AppHarness.await(() -> a.batteryView.getPower() == 57, 3000);
    }

    @Test
    public void linesBecomeValuesAndBatteryUntilTheLinkDrops() throws Exception {
        MatrixActivity a = start();
        OutputStream dev = device(a);
        // Selects coefficient row 1 for the values that follow.
        SettingDialog.rangeMode = 1;
        // range 0: v*1, range 1: 2*v^2 + 100*v + 0.5
        send(dev, "C 0 1 0 2 100 0.5 0 0 0 0 0 0 0 0 0 END\n");
        AppHarness.await(() -> a.coefficients[1][0] == 2f, 3000);
        // The C line carries three coefficients per range, so the second group of three fills row
        // 1.
        assertArrayEquals(new float[]{2f, 100f, 0.5f}, a.coefficients[1], 0f);

        // a tap selects cell (3, 0)
        a.matrixView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 186, 0));
        idle();
        // Sent before recording starts. Waiting for the later B line means the H line before it
        // has already been read when the cell is checked and found still 0.
        send(dev, h(3, 65536));
        send(dev, "B 57 END\n");
        AppHarness.await(() -> a.batteryView.getPower() == 57, 3000);
        assertEquals(0f, a.matrixView.values[3][0], 0f);
        // With the colour set to red, pixel (8, 10) of the redrawn battery view must be red.
        a.batteryView.setColor(Color.RED);
        Bitmap battery = Bitmap.createBitmap(a.batteryView.getWidth(), a.batteryView.getHeight(), Bitmap.Config.ARGB_8888);
        a.batteryView.draw(new Canvas(battery));
        assertEquals(Color.RED, battery.getPixel(8, 10));

        // Recording starts on a connected screen and swaps the icon to pause.
        click(a, R.id.btn_startStop);
        assertTrue(a.isRecording);
        assertEquals(R.drawable.btn_pause, shadowOf(a.startStopIcon.getDrawable()).getCreatedFromResId());
        // 65536 is +5.0, 131072 (bit 17) is -10.0
        send(dev, h(3, 65536).replace(" 65536 END", " 131072 END"));
        AppHarness.await(() -> a.matrixView.values[3][11] != 0f, 3000);
        assertEquals(20550.5f, a.matrixView.values[3][0], 0.01f);
        assertEquals(19200.5f, a.matrixView.values[3][11], 0.01f);
        // The readout follows cell (3, 0), which the earlier tap selected.
        assertEquals(a.getString(R.string.selected_value) + "550.500 ", a.selectedText.getText().toString());
        assertEquals(View.VISIBLE, a.selectedText.getVisibility());
        click(a, R.id.btn_startStop);
        assertFalse(a.isRecording);
        assertEquals(R.drawable.btn_start, shadowOf(a.startStopIcon.getDrawable()).getCreatedFromResId());

        // btn_bluetooth while connected disconnects; the host then reports the ACL link gone
        click(a, R.id.btn_bluetooth);
        // The flag drops at once, while the icon and battery wait for the ACL broadcast.
        assertFalse(a.bluetoothManager.connected);
        assertEquals("Disconnecting...", a.loadingDialog.hintText);
        // Disconnecting does not ask for a device.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        // The ACL broadcast resets the battery to 0, sets the connect icon, and hides the loading
        // dialog.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        idle();
        assertEquals(0, a.batteryView.getPower());
        assertEquals(R.drawable.icon_bluetooth_connect, icon(a));
        assertFalse(a.loadingDialog.dialog.isShowing());
    }

    @Test
    public void startedLinesAreDrawnAndTheirReadoutIsSavedUnderTheTypedName() throws Exception {
        MatrixActivity a = start();
        // The bitmap that giveSurface put behind the view, read below for drawn pixels.
        Bitmap shown = ((AppHarness.BitmapHolder) a.matrixView.holder).bitmap;
        OutputStream dev = device(a);
        click(a, R.id.btn_startStop);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 24; i++) sb.append(h(i % 12, 65536));  // the first frame only fills the grid
        send(dev, sb.toString());
        // Recording writes its readout to temp.csv in the log folder.
        File csv = new File(CsvLogger.getLogDir() + "temp.csv");
        // cell (11, 11) of the 12x12 grid, drawn dark
        AppHarness.await(() -> csv.length() > 0 && shown.getPixel(620, 620) != Color.WHITE, 5000);
        // Save opens SaveNameDialog, and confirming the typed name saves the readout as glove.csv.
        click(a, R.id.btn_save);
        SaveNameDialog name = Robolectric.buildActivity(SaveNameDialog.class, shadowOf(a).getNextStartedActivity()).setup().get();
        name.nameInput.setText("glove");
        click(name, R.id.btn_ok);
        List<String> rows = Files.readAllLines(new File(CsvLogger.getLogDir(), "glove.csv").toPath());
        assertEquals(13, rows.size());
        assertEquals(26, rows.get(12).split(",").length);  // "", 12 values, "", 12 grey levels
    }

    /** One calibration pass: five 64x64 frames' worth of samples, 12 per H line. */
    static void pass(OutputStream dev, int raw) throws IOException {
        StringBuilder sb = new StringBuilder();
        // 1707 lines of 12 samples give 20484 samples, the fewest that reach 5 x 64 x 64 = 20480;
        // 1706 lines give only 20472.
        for (int i = 0; i < 1707; i++) sb.append(h(i % 12, raw));
        send(dev, sb.toString());
    }

    static void confirm(MatrixActivity a, int code, boolean cancelShown) {
        // Takes the screen's pending request, checks its code, runs InitConfirmDialog, checks
        // whether cancel is offered, then taps OK.
        IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(code, asked.requestCode);
        InitConfirmDialog d = Robolectric.buildActivity(InitConfirmDialog.class, asked.intent).setup().get();
        assertEquals(cancelShown, d.findViewById(R.id.btn_cancel).getVisibility() == View.VISIBLE);
        click(d, R.id.btn_ok);
        // The result is passed back by hand, because the dialog runs on its own.
        shadowOf(a).receiveResult(asked.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        idle();
    }

    @Test
    public void twoStepCalibrationFillsMaxThenMinAndWritesTheCsv() throws Exception {
        MatrixActivity a = start();
        OutputStream dev = device(a);
        // Sets range 0's coefficients to 0, 1000, 0 before calibrating.
        send(dev, "C 0 1000 0 0 0 0 0 0 0 0 0 0 0 0 0 END\n");
        AppHarness.await(() -> a.coefficients[0][1] == 1000f, 3000);
        click(a, R.id.btn_init);
        // Code 1 asks to confirm the first step, which may be cancelled; confirming enters mode 1
        // and shows the loading dialog.
        confirm(a, 1, true);
        assertEquals(1, a.mode);
        assertTrue(a.loadingDialog.dialog.isShowing());
        pass(dev, 65536);
        // The first pass ends in mode 0, with the second confirmation already requested.
        AppHarness.await(() -> a.mode == 0 && shadowOf(a).peekNextStartedActivityForResult() != null, 10000);
        assertEquals(25000f, a.matrixView.maxValues[11][11], 0.1f);
        // Code 2, the second step, offers no cancel.
        confirm(a, 2, false);
        assertEquals(2, a.mode);
        pass(dev, 13107);
        File csv = new File(CsvLogger.getLogDir() + "temp.csv");
        // Ends once the csv has content and calibration has left mode 2.
        AppHarness.await(() -> csv.length() > 0 && a.mode == 0, 10000);
        assertEquals(21000f, a.matrixView.minValues[0][0], 0.5f);
        // A length above 0 only means writing has begun; the pause lets the remaining rows land
        // before the file is read.
        Thread.sleep(200);
        List<String> rows = Files.readAllLines(csv.toPath());
        // The file holds a Full-ON title and its rows, then a Full-OFF title at row 13, each data
        // row being a first field followed by 12 values.
        assertEquals("Full-ON state calibration data", rows.get(0));
        assertEquals(0.005, Double.parseDouble(rows.get(1).split(",")[1]), 1e-6);
        assertEquals("Full-OFF state calibration data", rows.get(13));
        assertEquals(0.001, Double.parseDouble(rows.get(14).split(",")[1]), 1e-6);
        assertEquals(12, rows.get(14).split(",").length - 1);
        assertFalse(a.loadingDialog.dialog.isShowing());
    }

    @Test
    public void buttonsActAsTheCodeSaysAndBackTwiceFinishes() throws Exception {
        MatrixActivity a = start();
        // Settings, start/stop and calibration all refuse with the same toast, and open nothing,
        // while disconnected.
        for (int id : new int[]{R.id.btn_setting, R.id.btn_startStop, R.id.btn_init}) {
            ShadowToast.reset();
            click(a, id);
            assertEquals("Device is not connected", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(a).getNextStartedActivity());
        }
        // Saving works without a link.
        click(a, R.id.btn_save);
        assertEquals(SaveNameDialog.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // A long press opens the file list and clears firstItemNew.
        SaveFileListDialog.firstItemNew = true;
        assertTrue(a.findViewById(R.id.btn_save).performLongClick());
        assertEquals(SaveFileListDialog.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(SaveFileListDialog.firstItemNew);
        click(a, R.id.btn_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(R.anim.activity_anim_left_in, shadowOf(a).getPendingTransitionEnterAnimationResourceId());

        click(a, R.id.btn_menu);
        assertEquals(View.VISIBLE, a.menuLayout.getVisibility());
        // A value at (0, 0) traces the transforms: rotation moves it to (0, 11), horizontal
        // mirroring brings it back to (0, 0), and vertical mirroring sends it to (11, 0).
        a.matrixView.values[0][0] = 7f;
        click(a, R.id.btn_rotation);
        assertEquals(7f, a.matrixView.values[0][11], 0f);
        click(a, R.id.btn_mirroring_horizontal);
        assertEquals(7f, a.matrixView.values[0][0], 0f);
        click(a, R.id.btn_mirroring_vertical);
        assertEquals(7f, a.matrixView.values[11][0], 0f);
        click(a, R.id.btn_menu);
        assertEquals(View.GONE, a.menuLayout.getVisibility());

        // Once connected, settings open.
        device(a);
        click(a, R.id.btn_setting);
        assertEquals(SettingDialog.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Kept because exiting clears BluetoothClient.instance.
        BluetoothClient client = a.bluetoothManager;
        // The first back press only warns; the second exits, which stops the client, drops the
        // link, clears the instance and unregisters stateReceiver.
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals("Press again to exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertTrue(a.isFinishing());
        assertFalse(client.running);
        assertFalse(client.connected);
        assertNull(BluetoothClient.instance);
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver == client.stateReceiver));
        // its read loop ends
        AppHarness.await(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getClassName().equals(BluetoothClient.class.getName())), 3000);
    }

    @Test
    public void aboutOpensFromTheMainScreen() {
        // MainActivity comes up through the harness, with ClientService bound and its surface
        // made.
        MainActivity main = AppHarness.startMain().get();
        click(main, R.id.btn_about);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        // Creating AboutActivity adds it to MyApplication's activities.
        assertTrue(((MyApplication) app).activities.contains(about));
    }

    @Test
    public void animatedTextRevealsOneMoreCharacterEachRepeatOverAFaintCopy() {
        AnimatedTextDrawable d = new AnimatedTextDrawable();
        d.init(app);
        d.setBounds(0, 0, 400, 200);
        // Robolectric plays an INFINITE animator for one repeat only: start it again for each
        for (int k = 1; k <= 8; k++) {
            d.start();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
            // visibleCount grows by one on each repeat and returns to 0 on the seventh, so k = 7
            // gives 0 and k = 8 gives 1.
            assertEquals(k % 7, d.visibleCount);
        }
        // The animator still asked for endless repeats, even though the test restarts it.
        assertEquals(ValueAnimator.INFINITE, shadowOf(d.animator).getActualRepeatCount());

        List<float[]> drawn = new ArrayList<>();
        // Records each drawText call as its end index, x, y and paint alpha.
        Canvas canvas = new Canvas() {
            @Override
            public void drawText(String text, int start, int end, float x, float y, Paint paint) {
                drawn.add(new float[]{end, x, y, paint.getAlpha()});
            }
        };
        d.setAlpha(200);
        d.draw(canvas);
        // Centred in the 400-wide bounds, so x is half the text width left of 200; y is 100, half
        // the height.
        float x = 200 - d.paint.measureText("Demo88") / 2;
        // First the whole six-character text is drawn at alpha 100, then the one visible character
        // at the 200 set above.
        assertArrayEquals(new float[]{6, x, 100, 100}, drawn.get(0), 0.01f);
        assertArrayEquals(new float[]{1, x, 100, 200}, drawn.get(1), 0.01f);
        // A colour filter set on the drawable must reach its paint as the very same object.
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(new float[20]);
        d.setColorFilter(filter);
        assertSame(filter, d.paint.getColorFilter());
        d.stop();
    }
}

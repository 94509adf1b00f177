/*
 * Drives the app's Wi-Fi link end to end against a local TCP peer. Device binds port 3192 on a
 * loopback address, records every byte the app sends and writes bytes back to the newest
 * connection. Each test starts MainActivity through AppHarness, points the bound service's host at
 * the Device and presses the connection button. It then asserts on toasts, icons, dialog state and
 * the MatrixView's values. frame() and shows() work as a pair: a frame built from a base int must
 * show up in the view as each int times the 200 set in setUp. tearDown disconnects the service and
 * closes the Device so the next test can bind the port again.
 */
package com.renvonia.matrix64;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvonia.matrix64.activity.DebugActivity;
import com.renvonia.matrix64.activity.MainActivity;
import com.renvonia.matrix64.version2.release.R;
import com.renvonia.matrix64.view.MatrixView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.matrix.core.ui.IpScanTask;
import app.net.wlan.WlanInfo;
import app.shell.ShellCommand;
import app.socket.PacketMarkers;
import app.socket.SocketConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class WifiLinkTest {

    /** The device: listens on host:3192, records what the app sends, writes what it is told. */
    static final class Device implements AutoCloseable {
        /**
         * Bound in the constructor with address reuse on, so a test can bind the same host and
         * port again right after an earlier Device closed.
         */
        final ServerSocket server = new ServerSocket();
        /**
         * A copy-on-write list because the accept thread appends while the test thread reads
         * size() and get(); the newest socket is always last.
         */
        final List<Socket> peers = new CopyOnWriteArrayList<>();
        /**
         * Bytes from every connection land here in arrival order; ByteArrayOutputStream's methods
         * are synchronized, so the recorder threads and heard() can share it.
         */
        final ByteArrayOutputStream got = new ByteArrayOutputStream();
        /**
         * Counts connections whose input has ended, whether by end of stream or by an exception.
         */
        final AtomicInteger ended = new AtomicInteger();

        /**
         * Returns once bound, so the app can connect straight away; the accept loop runs on its
         * own thread and each peer gets a recorder thread.
         */
        Device(String host) throws IOException {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(host, 3192));
            new Thread(() -> {
                try {
                    // The loop has no exit of its own; close() makes accept throw, which ends the
                    // thread.
                    while (true) {
                        Socket s = server.accept();
                        peers.add(s);
                        new Thread(() -> record(s)).start();
                    }
                } catch (IOException e) {
                    // closed
                }
            }).start();
        }

        void record(Socket s) {
            try {
                InputStream in = s.getInputStream();
                // Reads one byte at a time until read returns -1, so each byte is recorded as soon
                // as it arrives.
                for (int b; (b = in.read()) >= 0; ) {
                    got.write(b);
                }
            } catch (IOException e) {
                // reset or closed
            }
            // Reached both after a clean end and after a reset, so tests can wait on ended for the
            // app's side to close.
            ended.incrementAndGet();
        }

        /**
         * ISO-8859-1 maps each byte 0-255 to exactly one char, so this substring test is a
         * byte-sequence search; for example new byte[]{0} matches any zero byte from any
         * connection.
         */
        boolean heard(byte[] bytes) {
            return got.toString(ISO_8859_1).contains(new String(bytes, ISO_8859_1));
        }

        /**
         * to is exclusive, so write(b, 0, 1) sends one byte; the newest connection always gets it,
         * and with no connection get(-1) throws.
         */
        void write(byte[] bytes, int from, int to) throws IOException {
            OutputStream out = peers.get(peers.size() - 1).getOutputStream();
            out.write(bytes, from, to - from);
            out.flush();
        }

        @Override
        public void close() throws IOException {
            // Closing the server ends the accept thread; closing each peer ends its recorder.
            server.close();
            for (Socket s : peers) {
                s.close();
            }
        }
    }

    MyApplication app;
    Device device;

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // The app scales each received int by this static value; shows() expects the factor of
        // 200.
        MainActivity.settingValue = 200;
    }

    @After
    public void tearDown() throws IOException {
        // The connection's threads can outlive the test, so its listener and reconnect flag are
        // cleared before it is closed.
        SocketConnection c = app.clientService;
        if (c != null) {
            c.callback = null;
            c.reconnecting = false;
            c.disconnect(true);
        }
        // Some tests never create a Device.
        if (device != null) {
            device.close();
        }
    }

    /** A frame: header 0x12 0x34, 4096 big-endian ints base, base+1, ..., 2 trailing bytes. */
    static byte[] frame(int base) {
        // 16388 bytes: 2 header bytes, 4096 ints of 4 bytes each, and 2 trailing bytes left zero
        // by allocate; frame(1) begins 12 34 00 00 00 01 00 00 00 02.
        ByteBuffer b = ByteBuffer.allocate(16388).put((byte) 0x12).put((byte) 0x34);
        for (int i = 0; i < 4096; i++) {
            b.putInt(base + i);
        }
        return b.array();
    }

    /**
     * Value i sits at row i/64, column i%64; for base 7, i = 65 must be values[1][1] == 72 * 200f
     * = 14400f. The largest value checked, (9 + 4095) * 200 = 820800, is below 2^24, so the float
     * equality is exact.
     */
    static boolean shows(MatrixView view, int base) {
        for (int i = 0; i < 4096; i++) {
            if (view.values[i / 64][i % 64] != (base + i) * 200f) {
                return false;
            }
        }
        return true;
    }

    /**
     * The resource id the shown drawable was loaded from, read from its Robolectric shadow, so it
     * can be compared with R.drawable ids.
     */
    static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
    }

    /** Main screen connected to the device through the stored address and the connection button. */
    MainActivity connected() throws IOException {
        device = new Device("127.0.0.1");
        MainActivity main = AppHarness.startMain().get();
        app.clientService.host = "127.0.0.1";
        click(main, R.id.btn_bluetooth);
        // Exactly one peer means the app connected once.
        AppHarness.await(() -> app.clientService.connected && device.peers.size() == 1, 5000);
        return main;
    }

    @Test
    public void ipDialogScansSubnetAndConnectsToTheChosenAddress() throws Exception {
        device = new Device("127.0.0.1");
        MainActivity main = AppHarness.startMain().get();
        // The empty host is why the button below opens the address dialog rather than connecting.
        assertEquals("", app.clientService.host);
        click(main, R.id.btn_bluetooth);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = dialog.findViewById(R.id.sip);
        ListView list = dialog.findViewById(R.id.ip_lv);
        ListAdapter rows = list.getAdapter();
        // the namespace's subnet 10.9.0.0/24: the other end of the veth pair answers the ping
        AppHarness.await(() -> rows.getCount() > 0, 10000);
        // The first listed host must be one of the veth pair's two addresses.
        assertTrue(((WlanInfo) rows.getItem(0)).ip.matches("10\\.9\\.0\\.[12]"));

        // a live host with a line in the neighbour table is listed as ip, mac -- state
        new IpScanTask(main, Runtime.getRuntime(), "127.0.0.", "1", "9",
                new String[]{"127.0.0.1 dev lo lladdr 00:11:22:33:44:55 REACHABLE"}).run();
        // The scan adds rows asynchronously, so the test waits for the new row to be last before
        // taking its index.
        AppHarness.await(() -> ((WlanInfo) rows.getItem(rows.getCount() - 1)).ip.equals("127.0.0.1"), 3000);
        int at = rows.getCount() - 1;
        View row = rows.getView(at, null, list);
        assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.ip_tv)).getText().toString());
        assertEquals("00:11:22:33:44:55 -- REACHABLE", ((TextView) row.findViewById(R.id.mac_tv)).getText().toString());

        View ok = dialog.findViewById(R.id.ok_btn);
        // With the field still empty, OK keeps the dialog open and shows no toast.
        ok.performClick();
        assertTrue(dialog.isShowing());
        assertNull(ShadowToast.getLatestToast());
        // 256 lies outside 0-255 in the last octet, so the address is refused and the host stays
        // empty.
        field.setText("10.9.0.256");
        ok.performClick();
        assertTrue(dialog.isShowing());
        assertEquals("IP address format error", ShadowToast.getTextOfLatestToast());
        assertEquals("", app.clientService.host);

        // Clicking the row copies its address into the field; OK then dismisses the dialog and
        // connects.
        list.performItemClick(row, at, at);
        assertEquals("127.0.0.1", field.getText().toString());
        ok.performClick();
        assertFalse(dialog.isShowing());
        AppHarness.await(() -> app.clientService.connected, 5000);
        assertEquals(R.drawable.icon_wifi_on, icon(main.wifiIcon));
        assertEquals("Connected success", ShadowToast.getTextOfLatestToast());
        assertFalse(main.progressDialog.dialog.isShowing());
        assertEquals(1, device.peers.size());
    }

    /** The shell with its debug switch on: the command has ended before its output is first checked. */
    @Implements(ShellCommand.class)
    public static class EndedShell {
        /**
         * The ShellCommand under construction, filled in by Robolectric.
         */
        @RealObject ShellCommand real;

        @Implementation
        protected void __constructor__(boolean debug) {
            // Runs the real constructor with true whatever the caller passed, so every
            // ShellCommand made in this test has its debug switch on.
            Shadow.invokeConstructor(ShellCommand.class, real, ClassParameter.from(boolean.class, true));
        }
    }

    /**
     * instrumentedPackages lets Robolectric apply EndedShell to a class outside the Android
     * framework.
     */
    @Test
    @Config(instrumentedPackages = "app.shell", shadows = EndedShell.class)
    public void aShellThatEndsBeforeItsFirstCheckStillGivesTheScanItsNeighbourTable() throws Exception {
        for (String[] n : new String[][]{{"10.9.0.2", "scan0"}, {"10.9.0.1", "scan1"}}) {
            assertEquals(0, Runtime.getRuntime().exec(new String[]{"ip", "neigh", "replace", n[0],
                    "lladdr", "02:00:00:00:00:0" + n[0].charAt(7), "dev", n[1], "nud", "permanent"}).waitFor());
        }
        MainActivity main = AppHarness.startMain().get();
        click(main, R.id.btn_bluetooth);
        ListAdapter rows = ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ip_lv)).getAdapter();
        AppHarness.await(() -> rows.getCount() > 0, 10000);
        WlanInfo found = (WlanInfo) rows.getItem(0);
        // Whichever address came first, its MAC follows the rule above.
        assertEquals("02:00:00:00:00:0" + found.ip.charAt(7), found.mac);
        // The neighbour state shows in the rssi field.
        assertEquals("PERMANENT", found.rssi);
        // The test ends only after the button's click lock is released.
        AppHarness.await(() -> !main.clickLocked, 3000);
    }

    @Test
    public void withoutDeviceCaptureIsRefusedAndAFailedConnectClearsTheAddress() {
        MainActivity main = AppHarness.startMain().get();
        // Capture with no connection is refused with a toast, and running stays false.
        click(main, R.id.btn_startStop);
        assertEquals(main.getString(R.string.bluetooth_is_not_connect), ShadowToast.getTextOfLatestToast());
        assertFalse(main.running);

        app.clientService.host = "127.0.0.1";
        click(main, R.id.btn_bluetooth);
        assertTrue(main.progressDialog.dialog.isShowing());
        // a failed connect holds its report for 5 s
        AppHarness.await(() -> "Connected failed".equals(ShadowToast.getTextOfLatestToast()), 9000);
        // A failed connect started from the button clears the stored host; the automatic
        // reconnects in a later test keep it.
        assertEquals("", app.clientService.host);
        assertFalse(app.clientService.connected);
        assertFalse(main.progressDialog.dialog.isShowing());
        assertEquals(R.drawable.icon_wifi_off, icon(main.wifiIcon));
    }

    @Test
    public void captureSendsMarkersAndFramesReachTheView() throws Exception {
        MainActivity main = connected();
        MatrixView view = main.matrixView;
        click(main, R.id.btn_startStop);
        // The app sends the data marker when capture starts, and the device's record is searched
        // for it.
        AppHarness.await(() -> device.heard(PacketMarkers.dataMarker), 3000);
        assertTrue(main.running);
        assertEquals(R.drawable.btn_pause, icon(main.startStopButton));

        byte[] first = frame(1);
        device.write(first, 0, first.length);
        AppHarness.await(() -> shows(view, 1), 3000);

        // bytes before a header are dropped; a frame written in pieces arrives whole
        device.write(new byte[100], 0, 100);
        // The pauses make it likely that the junk bytes and each piece reach the app as separate
        // reads.
        Thread.sleep(300);
        byte[] second = frame(7);
        // The 16388 bytes go out as 6000, 6000 and 4388, with 150 ms between them.
        for (int from = 0; from < second.length; from += 6000) {
            device.write(second, from, Math.min(from + 6000, second.length));
            Thread.sleep(150);
        }
        AppHarness.await(() -> shows(view, 7), 3000);
        // values and displayValues must be the same array object.
        assertSame(view.values, view.displayValues);
        // a header byte that comes alone waits for the next one
        byte[] third = frame(9);
        // Sends only the 0x12 byte; the other 16387 follow 300 ms later.
        device.write(third, 0, 1);
        Thread.sleep(300);
        device.write(third, 1, third.length);
        AppHarness.await(() -> shows(view, 9), 3000);

        click(main, R.id.btn_startStop);
        // Stopping capture sends the status marker.
        AppHarness.await(() -> device.heard(PacketMarkers.statusMarker), 3000);
        assertFalse(main.running);
        assertEquals(R.drawable.btn_start, icon(main.startStopButton));
    }

    @Test
    public void heartbeatLossReconnectsOnce() throws Exception {
        MainActivity main = connected();
        SocketConnection c = app.clientService;
        // the heartbeat: one 0x00 byte every 4 s
        AppHarness.await(() -> device.heard(new byte[]{0}), 8000);
        Socket peer = device.peers.get(0);
        // A zero linger time makes close() reset the connection, so the app's next heartbeat write
        // fails instead of being buffered.
        peer.setSoLinger(true, 0);
        peer.close();
        // the next heartbeat write fails: onError starts a reconnect
        AppHarness.await(c::isConnecting, 10000);
        // a second error while that attempt is under way starts none
        main.connectionListener.onError();
        AppHarness.await(() -> c.connected && device.peers.size() == 2, 5000);
        // The pause gives a second reconnect, had one started, time to connect before the count is
        // read; 2 peers means exactly one reconnect.
        Thread.sleep(1000);
        AppHarness.await(() -> true, 0);
        assertEquals(2, device.peers.size());
        assertEquals(R.drawable.icon_wifi_on, icon(main.wifiIcon));
    }

    @Test
    public void framesWrittenTogetherAreEachRead() throws Exception {
        MainActivity main = connected();
        click(main, R.id.btn_startStop);
        ByteArrayOutputStream two = new ByteArrayOutputStream();
        two.write(frame(1));
        two.write(frame(2));
        // Both frames, 32776 bytes in all, go out in a single write.
        device.write(two.toByteArray(), 0, two.size());
        // both are decoded and handed to the screen
        AppHarness.await(() -> app.clientService.state.readCount == 2, 3000);
    }

    @Test
    public void automaticReconnectsKeepTheAddressUntilTheDeviceIsBack() throws Exception {
        device = new Device("127.0.0.2");
        MainActivity main = AppHarness.startMain().get();
        SocketConnection c = app.clientService;
        c.host = "127.0.0.2";
        click(main, R.id.btn_bluetooth);
        AppHarness.await(() -> c.connected && device.peers.size() == 1, 5000);
        // the device goes away: the next heartbeat fails and the first reconnect is refused
        device.peers.get(0).setSoLinger(true, 0);
        device.close();
        AppHarness.await(() -> "Connected failed".equals(ShadowToast.getTextOfLatestToast()), 15000);
        // Unlike a failed connect started from the button, the automatic reconnect keeps the host.
        assertEquals("127.0.0.2", c.host);
        // Rebinding the same host and port relies on the reuse-address setting; the app keeps
        // retrying until it connects here.
        device = new Device("127.0.0.2");
        AppHarness.await(() -> c.connected && device.peers.size() == 1, 10000);
        assertEquals(R.drawable.icon_wifi_on, icon(main.wifiIcon));
    }

    @Test
    public void buttonWhileConnectedStopsCaptureAndDisconnects() throws Exception {
        MainActivity main = connected();
        click(main, R.id.btn_startStop);
        // Also waits for the click lock to clear, so the next click comes after this one's lock is
        // released.
        AppHarness.await(() -> device.heard(PacketMarkers.dataMarker) && !main.clickLocked, 3000);

        // One click while connected stops capture, sends the status marker and closes the
        // connection, so the device sees its stream end.
        click(main, R.id.btn_bluetooth);
        assertEquals(main.getString(R.string.disconnect), main.progressDialog.hintText);
        assertFalse(main.progressDialog.dialog.isShowing());
        assertEquals(R.drawable.icon_wifi_off, icon(main.wifiIcon));
        assertFalse(app.clientService.connected);
        assertFalse(main.running);
        AppHarness.await(() -> device.ended.get() == 1, 3000);
        assertTrue(device.heard(PacketMarkers.statusMarker));
    }

    @Test
    public void debugScreenConnectsAndDisconnectsTheBoundService() throws Exception {
        device = new Device("127.0.0.1");
        MainActivity main = AppHarness.startMain().get();
        // Built while MainActivity is alive, so both screens share the app's one client service.
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        app.clientService.host = "127.0.0.1";
        debug.connectButton.performClick();
        AppHarness.await(() -> app.clientService.connected && device.peers.size() == 1, 5000);
        // The main screen's icon follows a connect made from the debug screen.
        assertEquals(R.drawable.icon_wifi_on, icon(main.wifiIcon));
        debug.disconnectButton.performClick();
        assertFalse(app.clientService.connected);
        AppHarness.await(() -> device.ended.get() == 1, 3000);
        assertEquals(R.drawable.icon_wifi_off, icon(main.wifiIcon));
    }

    @Test
    public void debugScreenStartedAloneBindsTheServiceAndConnects() throws Exception {
        device = new Device("127.0.0.1");
        // Only the debug screen is started here, so it has to bind the service itself.
        AppHarness.bindableService();
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        AppHarness.await(() -> app.clientService != null, 3000);
        // The bound service reports to the debug screen's listener.
        assertSame(debug.listener, app.clientService.callback);
        app.clientService.host = "127.0.0.1";
        debug.connectButton.performClick();
        AppHarness.await(() -> app.clientService.connected && device.peers.size() == 1, 5000);
    }
}

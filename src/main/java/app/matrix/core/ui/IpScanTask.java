/*
 * Probes one address of a subnet sweep. It skips the device's own host, pings the address built
 * from prefix and host, and only after a reply looks that address up in the neighbour lines it was
 * given. It then posts a WlanInfo to the activity's handler. Tasks share only the runtime and the
 * activity's handler.
 */
package app.matrix.core.ui;

import android.os.Bundle;
import android.os.Message;

import com.renvonia.matrix64.activity.MainActivity;

import app.net.wlan.WlanInfo;

/**
 * Pings prefix + host once. A host that answers is posted to the activity's messageHandler as
 * message 4, a WlanInfo under "wifi" built from its line of the neighbour table. The device's own
 * address is left out.
 */
public class IpScanTask implements Runnable {
    public final MainActivity activity;
    public final Runtime runtime;
    public final String prefix;
    public final String host;
    public final String ownHost;
    public final String[] neighbours;

    public IpScanTask(MainActivity activity, Runtime runtime, String prefix, String host, String ownHost, String[] neighbours) {
        this.activity = activity;
        this.runtime = runtime;
        this.prefix = prefix;
        this.host = host;
        this.ownHost = ownHost;
        this.neighbours = neighbours;
    }

    @Override
    public void run() {
        // Compared as strings before the address is built, so ownHost must be written in the same
        // form as host.
        if (host.equals(ownHost)) {
            return;
        }
        String ip = prefix + host;
        try {
            // Sends one echo request and waits up to one second; waitFor blocks this thread until
            // ping exits, and any non-zero exit, such as no reply, drops the host.
            Process ping = runtime.exec(new String[]{"ping", "-c", "1", "-W", "1", ip});
            if (ping.waitFor() != 0) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        String line = null;
        for (String neighbour : neighbours) {
            // The trailing space stops host 1 from matching the line for host 10. There is no
            // break, so the last matching line wins, and line stays null when no line matches.
            if (neighbour.startsWith(ip + " ")) {
                line = neighbour;
            }
        }
        WlanInfo info = new WlanInfo(line);
        info.ip = ip;
        Bundle bundle = new Bundle();
        bundle.putSerializable("wifi", info);
        // obtainMessage takes a pooled Message already aimed at messageHandler, so sendToTarget
        // posts it to that handler's thread.
        Message message = activity.messageHandler.obtainMessage(4);
        message.setData(bundle);
        message.sendToTarget();
    }
}

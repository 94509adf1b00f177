/*
 * Parses a text line into MAC and RSSI strings, with fixed fallback values when the source is
 * empty or lacks the lladdr marker; ip is set only in the empty case.
 */
package app.net.wlan;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;

public class WlanInfo implements Serializable {
    
    public final String tag = WlanInfo.class.getSimpleName();
    
    public String ip;
    public String mac;
    public String rssi;
    
    public WlanInfo(String source) {
        if (TextUtils.isEmpty(source)) {
            this.ip = "0.0.0.0";
            this.mac = "null";
            this.rssi = "-327";
            return;
        }
        
        Log.e(tag, "wlan_info - " + source);
        
        if (source.contains("lladdr")) {
            // Takes the text after the first lladdr, so "x lladdr A B" gives mac A and rssi B;
            // fewer than two tokens there makes tmp[1] throw.
            String[] tmp = source.split("lladdr")[1].trim().split(" ");
            mac = tmp[0];
            rssi = tmp[1];
        } else {
            mac = "null";
            rssi = "-327";
        }
    }
}

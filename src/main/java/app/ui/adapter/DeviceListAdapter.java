/*
 * Backs a list of WLAN devices, one row per entry, showing each device's IP and its MAC with
 * signal value. Rows map one-to-one, by index, onto the public items list.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvonia.matrix64.version2.release.R;

import java.util.ArrayList;

import app.net.wlan.WlanInfo;

public class DeviceListAdapter extends BaseAdapter {
    public ArrayList<WlanInfo> items;
    public Context context;

    public DeviceListAdapter(Context context, ArrayList<WlanInfo> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids shift whenever items are inserted or removed.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View result = view;

        // A recycled row view is reused as is and only a null view inflates the layout, so both
        // text views are overwritten on every call.
        if (result == null)
        {
            LayoutInflater infl = LayoutInflater.from(context);
            result = infl.inflate(R.layout.item_wifidevice_list, null);
        }

        WlanInfo wlan = items.get(position);

        TextView ipTv = result.findViewById(R.id.ip_tv);
        TextView macTv = result.findViewById(R.id.mac_tv);
        ipTv.setText(wlan.ip);
        // The second text reads the MAC, then " -- ", then the rssi value in its string form.
        macTv.setText(String.format("%s -- %s", wlan.mac, wlan.rssi));

        return result;
    }
}

/*
 * Builds one row of a Bluetooth device list: a vertical layout with the name in a dark text colour
 * above the address in grey.
 */
package app.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One found Bluetooth device: its name over its address.
 */
public class BluetoothDeviceView extends LinearLayout {
    /**
     * Both values stay on the row, so a click handler or a test can read the device back; the
     * tests read address.
     */
    public final String name;
    public final String address;

    public BluetoothDeviceView(Context context, String name, String address) {
        super(context);
        this.name = name;
        this.address = address;
        setOrientation(VERTICAL);
        setPadding(16, 16, 16, 16);
        TextView nameView = new TextView(context);
        nameView.setText(name);
        nameView.setTextColor(Color.parseColor("#252525"));
        TextView addressView = new TextView(context);
        addressView.setText(address);
        addressView.setTextColor(Color.GRAY);
        addView(nameView);
        addView(addressView);
    }
}

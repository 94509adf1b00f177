/*
 * Copies the IP of the tapped device row into the IP text field, so a user can pick a listed
 * device instead of typing its address.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.renvonia.matrix64.activity.MainActivity;

import app.net.wlan.WlanInfo;

public class DeviceSelectListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final EditText ipInput;

    public DeviceSelectListener(MainActivity activity, EditText editText)
    {
        this.activity = activity;
        this.ipInput = editText;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the activity's wifiAdapter list directly, so that list must stay in the
        // same order as the rows shown.
        WlanInfo info = this.activity.wifiAdapter.items.get(position);
        this.ipInput.setText(info.ip);
    }
}

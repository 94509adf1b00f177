/*
 * Checks the typed IP address and, if it is valid, closes the dialog and connects the shared
 * socket client to it. An empty field returns silently; a malformed one shows a toast and leaves
 * the dialog open.
 */
package app.ui;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.renvonia.matrix64.activity.MainActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.socket.SocketConnection;

public class IpAddressConfirmListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText ipInput;
    public final AlertDialog dialog;

    public IpAddressConfirmListener(MainActivity activity, EditText editText, AlertDialog dialog) {
        this.activity = activity;
        this.ipInput = editText;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // get input ip address
        String ipAddress = this.ipInput.getText().toString();
        Log.e(this.activity.logTag, "select ip address: " + ipAddress);
        if (TextUtils.isEmpty(ipAddress))
            return;

        //check the input ip address
        String ip = "^((\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5]|[*])\\.){3}" +
                "(\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5]|[*])$";

        Pattern p = Pattern.compile(ip);
        Matcher m = p.matcher(ipAddress);

        if (!m.matches()) {
            Toast.makeText(this.activity.appContext, "IP address format error",
                    Toast.LENGTH_LONG).show();
            return;
        }

        this.dialog.dismiss();

        // connect to the server
        SocketConnection conn = this.activity.app.clientService;
        // host is set before connect() so the connection uses the newly entered address.
        conn.host = ipAddress;
        conn.connect();
    }
}

/*
 * Dialog button handler that cancels the permission dialog, finishes the starting activity and
 * opens the system app-details settings page.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.renvonia.matrix64.activity.StartingActivity;

public class OpenAppSettingsListener implements DialogInterface.OnClickListener {
    public final StartingActivity activity;

    public OpenAppSettingsListener(StartingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.permissionDialog.cancel();
        activity.finish();
        // The "package:" URI with this app's package name tells the settings screen which app's
        // details to show.
        Uri packageUri = Uri.parse(String.format("package:%s", activity.getPackageName()));
        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        activity.startActivity(settingsIntent);
    }
}

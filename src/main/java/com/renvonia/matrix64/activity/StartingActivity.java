/*
 * Shows a splash screen, then after a one-second delay checks four runtime permissions and either
 * moves on to MainActivity or asks for them. The Timer task fills deniedPermissions and requests
 * the whole permission set when any is missing. onRequestPermissionsResult refills the same list
 * with what the user refused, then opens a dialog that leads to settings or exit, or moves on when
 * nothing was refused. startMainActivity is the one route to the main screen, and it finishes this
 * activity so that back does not return to it.
 */
package com.renvonia.matrix64.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ui.ExitOnClickListener;
import app.ui.OpenAppSettingsListener;

import com.renvonia.matrix64.base.BaseActivity;
import com.renvonia.matrix64.version2.release.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StartingActivity extends BaseActivity {

    public static final int defaultCode = 0;
    public final String[] permissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Runs parallel to permissions: entry i names the group of permissions[i], so both location
     * entries map to Location and both storage entries map to Storage.
     */
    public final String[] permissionLabels = {"Location", "Location", "Storage", "Storage"};
    public List<String> deniedPermissions = new ArrayList<>();
    public AlertDialog permissionDialog;
    public Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starting);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.hide();
        }
        // The check runs after 1000 ms on the Timer's own thread, not on the main thread.
        // onDestroy cancels it and ends that thread.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Before Marshmallow, permissions are granted at install time, so there is nothing
                // to ask and the app goes straight on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    deniedPermissions.clear();
                    for (String permission : permissions) {
                        if (ContextCompat.checkSelfPermission(StartingActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                            deniedPermissions.add(permission);
                        }
                    }
                    if (deniedPermissions.size() > 0) {
                        // All four permissions are requested, not only the missing ones, and the
                        // answer comes back in onRequestPermissionsResult with request code 1.
                        ActivityCompat.requestPermissions(StartingActivity.this, permissions, 1);
                    } else {
                        startMainActivity();
                    }
                } else {
                    startMainActivity();
                }
            }
        }, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
        if (app.activities.contains(self)) {
            app.activities.remove(self);
            self.finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (1 == requestCode) {
            boolean denied = false;
            // The list now holds only the refused permissions, so the dialog label below, taken
            // from entry 0, names one the user refused rather than one found missing before.
            deniedPermissions.clear();
            for (int i = 0; i < grantResults.length; ++i) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    deniedPermissions.add(permissions[i]);
                    denied = true;
                }
            }
            if (denied) {
                // The dialog is built once and then reused, so its message keeps the label of the
                // first refusal even when a later refusal concerns a different group.
                if (permissionDialog == null) {
                    String deniedPermissionLabel = "";
                    // Finds the label of the first refused permission. For example, refusing only
                    // WRITE_EXTERNAL_STORAGE matches index 2, which gives the message Storage
                    // followed by the permission_unauthorised text.
                    for (int i = 0; i < this.permissions.length; ++i) {
                        if (this.permissions[i].equals(deniedPermissions.get(0))) {
                            deniedPermissionLabel = permissionLabels[i];
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(StartingActivity.this);
                    builder.setMessage(deniedPermissionLabel + getString(R.string.permission_unauthorised));
                    // Confirm is handed to OpenAppSettingsListener and Cancel to
                    // ExitOnClickListener, and neither button calls startMainActivity from here.
                    builder.setPositiveButton(R.string.confirm, new OpenAppSettingsListener(StartingActivity.this));
                    builder.setNegativeButton(R.string.cancel, new ExitOnClickListener(StartingActivity.this));
                    permissionDialog = builder.create();
                }
                permissionDialog.show();
            } else {
                startMainActivity();
            }
        }
    }

    public final void startMainActivity() {
        startActivity(new Intent(StartingActivity.this, MainActivity.class));
        finish();
    }
}

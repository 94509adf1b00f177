/*
 * Base for activities that register themselves in a list kept on MyApplication. onCreate creates
 * the list on first use and adds each activity once. closeAllActivities finishes every tracked
 * activity, discards the list and releases the application's service binding. Subclasses use app
 * and self, as StartingActivity's onDestroy does to remove itself from the list.
 */
package com.renvonia.matrix64.base;

import androidx.appcompat.app.AppCompatActivity;

import android.app.Activity;
import android.os.Bundle;

import com.renvonia.matrix64.MyApplication;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity {
    public MyApplication app;
    public BaseActivity self;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (app == null) {
            app = (MyApplication) getApplication();
        }
        this.self = this;
        if (app.activities == null) {
            app.activities = new ArrayList<>();
        }
        if (!app.activities.contains(this)) {
            app.activities.add(this);
        }
    }

    /**
     * Finishes every tracked activity and drops the list. Unbinds only while bound is set,
     * because unbinding a connection that is not bound throws.
     */
    public void closeAllActivities() {
        for (Activity activity : app.activities) {
            activity.finish();
        }
        app.activities.clear();
        // Setting the list to null means the next BaseActivity.onCreate starts a fresh one.
        app.activities = null;
        app.clientService = null;
        if (app.bound) {
            app.unbindService(app.serviceConnection);
            app.bound = false;
        }
    }
}

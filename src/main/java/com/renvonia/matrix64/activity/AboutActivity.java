/*
 * An activity that only inflates R.layout.activity_about after BaseActivity's onCreate; everything
 * it shows comes from that layout.
 */
package com.renvonia.matrix64.activity;

import android.os.Bundle;

import com.renvonia.matrix64.base.BaseActivity;
import com.renvonia.matrix64.version2.release.R;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}

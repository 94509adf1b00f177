/*
 * Debug screen whose connect and disconnect buttons drive the application's shared socket service,
 * with a listener that logs each connection event. onCreate stores the listener on the application
 * and binds the service when nothing has bound it yet. The buttons only work once that binding has
 * completed, because they go through clientService.
 */
package com.renvonia.matrix64.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import app.socket.ConnectionListener;

import com.renvonia.matrix64.base.BaseActivity;
import com.renvonia.matrix64.net.ClientService;
import com.renvonia.matrix64.version2.release.R;

public class DebugActivity extends BaseActivity implements View.OnClickListener{


	/**
	 * The simple class name serves as the log tag for every listener message.
	 */
	public final String tag = this.getClass().getSimpleName();

	public Button connectButton;
	public Button disconnectButton;

	public ConnectionListener listener = new ConnectionListener() {
		@Override
		public void onDisconnected() {
			Log.e(tag, "连接已关闭");
		}

		@Override
		public void onDisconnecting() {
			Log.e(tag, "断开连接...");
		}

		@Override
		public void onConnectResult(boolean success) {
			Log.e(tag, success ? "连接成功" : "连接失败");
		}

		@Override
		public void onFrame(int[] frame) {
			// Only the frame length is logged, and the frame contents are not read here.
			Log.w(tag, "Frame Len: " + frame.length);
		}

		@Override
		public void onError() {
			Log.e(tag, "连接丢失，重新连接...");
			// Reconnects only when the socket is no longer alive, so an error reported while the
			// socket is still alive is just logged.
			if (!app.clientService.isSocketAlive()) {
				app.clientService.connect();
			}
		}

		@Override
		public void onConnecting() {
			Log.e(tag, "开始连接...");
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug);

		// This reaches the service only if onServiceConnected runs afterwards and the service has
		// no listener yet, so the service is bound here when no screen has bound it.
		app.connectionListener = listener;
		if (!app.bound) {
			app.bindService(new Intent(app, ClientService.class), app.serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// The buttons are looked up after setContentView, which supplies the layout holding these
		// ids.
		connectButton = findViewById(R.id.connect_btn);
		disconnectButton = findViewById(R.id.disconn_btn);

		connectButton.setOnClickListener(this);
		disconnectButton.setOnClickListener(this);


	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.connect_btn:
				// clientService is assigned in onServiceConnected, after the binding in onCreate.
				app.clientService.connect();
				break;
			case R.id.disconn_btn:
				app.clientService.disconnect(true);
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.closeAllActivities();
	}
}

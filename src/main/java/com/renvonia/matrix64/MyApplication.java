/*
 * Keeps application-wide connection state: the ServiceConnection stores the bound SocketConnection
 * and the bound flag, and hands the service whatever listener a screen left in connectionListener.
 * onCreate also obtains the thread pool manager instance at startup.
 */
package com.renvonia.matrix64;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import app.resources.BaseApplication;
import app.socket.ConnectionListener;
import app.socket.SocketConnection;
import app.thread.ThreadPoolManager;

import java.util.List;
import java.util.Objects;

public class MyApplication extends BaseApplication {

	public SocketConnection clientService;

	public List<Activity> activities;

	public boolean bound = false;
	public ConnectionListener connectionListener;


	//ServiceConnection
	public ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast throws ClassCastException if the bound service returns a binder of another
			// type.
			clientService = (SocketConnection) service;
			bound = true;
			// hand over the listener only if the service has none yet
			if (connectionListener != null && clientService.callback == null) {
				Log.w(clientService.tag, "registerListener ok");
				clientService.callback = connectionListener;
			}
			Log.w("com.example.matrix_64","-ClientService---onServiceConnected()----");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};



	@Override
	public void onCreate() {
		super.onCreate();

		// Startup fails with NullPointerException if getInstance returns null.
		Objects.requireNonNull(ThreadPoolManager.getInstance());
		System.out.println("**********LocalThreadPools Init**********");
	}

}

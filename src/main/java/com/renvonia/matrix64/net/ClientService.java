/*
 * Android service that owns one SocketConnection and hands it out as its binder, so bound clients
 * reach the connection through onBind. Its lifecycle callbacks write to the error log, and on
 * destruction it clears the connection's callback and then calls disconnect(true).
 */
package com.renvonia.matrix64.net;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.socket.SocketConnection;
import common.text.StringUtils;

public class ClientService extends Service {

    public final String tag = getClass().getSimpleName();

    public SocketConnection binder = new SocketConnection();

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(tag, "-ClientService---onDestroy()----");
        binder.callback = null;
        binder.disconnect(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(tag, "-ClientService---onBind()----");
        // Every bind gets this same instance, created together with the service.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(tag, "-ClientService---onCreate()----");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Logs the "data" extra of each start request. A sticky restart brings no intent.
        Log.e(tag, StringUtils.newBuilder("-ClientService---onStartCommand()---intent=").append(intent == null ? null : intent.getStringExtra("data"))
                .append("---flags=").append(flags).append("-----startId=").append(startId).toString());
        return super.onStartCommand(intent, flags, startId);
    }
}

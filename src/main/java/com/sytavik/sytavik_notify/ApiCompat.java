/*
 * Thin static wrappers that keep calls to platform methods added in API 24, 26 and 33 behind
 * @RequiresApi, so callers must check Build.VERSION.SDK_INT before calling them. Each wrapper
 * passes its arguments through unchanged and returns the platform result.
 */
package com.sytavik.sytavik_notify;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.RequiresApi;

public final class ApiCompat {

    @RequiresApi(Build.VERSION_CODES.O)
    public static NotificationChannel createNotificationChannel(String channelId, CharSequence channelName, int importance) {
        return (new NotificationChannel(channelId, channelName, importance));
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static ComponentName startForegroundService(MainActivity thisclass, Intent startServic) {
        return (thisclass.startForegroundService(startServic));
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public static Intent registerReceiver(ServiceFramework thisclass, BroadcastReceiver varBroadcastReceiver, IntentFilter intentFilter, int flags) {
        return (thisclass.registerReceiver(varBroadcastReceiver, intentFilter, flags));
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void stopForeground(ServiceFramework thisclass, int flags) {
        thisclass.stopForeground(flags);
    }
}

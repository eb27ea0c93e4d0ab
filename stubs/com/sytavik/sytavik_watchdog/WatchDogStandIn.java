package com.sytavik.sytavik_watchdog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.sytavik.sytavik_notify.watchDog.WatchDog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the watchdog app's service, another program that can't be had here. Under
 * Robolectric it keeps and prints the register and unregister messages it gets, and the package
 * names registered now.
 */
public class WatchDogStandIn {

    public static final ComponentName COMPONENT = new ComponentName(WatchDog.PACKAGE_WatchDog, WatchDog.SERVICE_WatchDog);

    public final List<Message> received = new ArrayList<>();
    public final Set<String> registered = new LinkedHashSet<>();

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        received.add(Message.obtain(msg));
        String packageName = ((Bundle) msg.obj).getString("Package_Name");
        if (msg.what == WatchDog.WHAT_anmelden) registered.add(packageName);
        if (msg.what == WatchDog.WHAT_abmelden) registered.remove(packageName);
        System.out.println("watchdog stand-in got " + msg.what + " from " + packageName + ", registered: " + registered);
        return true;
    }));

    /** Binds to the watchdog app's service reach this stand-in. */
    public void register(Application app) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(COMPONENT), COMPONENT, messenger.getBinder());
    }
}

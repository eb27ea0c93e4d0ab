package com.sytavik.sytavik_notify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.sytavik.sytavik.HostAppStandIn;
import com.sytavik.sytavik_watchdog.WatchDogStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** The phone's part for the tests: its battery, the host and watchdog apps' stand-ins, and the service's start. */
final class TestPhone {

    final Application app = RuntimeEnvironment.getApplication();
    final HostAppStandIn host;
    final WatchDogStandIn watchDog = new WatchDogStandIn();
    ServiceController<ServiceFramework> service;

    /** @param parameter the device parameters the host app stand-in hands out, or null */
    TestPhone(String... parameter) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, true));
        host = new HostAppStandIn(parameter, 4, "notify", intent -> service.get().onBind(intent));
        host.register(app);
        watchDog.register(app);
    }

    void exemptFromBatteryOptimisation() {
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /** Starts ServiceFramework as MainActivity asks for it, and runs what is due. */
    ServiceFramework startService() {
        Intent intent = new Intent(app, ServiceFramework.class).setAction(Externe_APPs_Konstanten.ACTION.STARTFOREGROUND_ACTION);
        service = Robolectric.buildService(ServiceFramework.class, intent).create().startCommand(0, 1);
        idle(0);
        return service.get();
    }

    void command(String action) {
        service.withIntent(new Intent(app, ServiceFramework.class).setAction(action)).startCommand(0, 2);
        idle(0);
    }

    /** Destroys the service unless it is destroyed already. */
    void destroyService() {
        if (service != null && ServiceFramework.isRunning) service.destroy();
        idle(0);
    }

    List<Message> received(int what) {
        return host.received.stream().filter(m -> m.what == what).collect(Collectors.toList());
    }

    static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}

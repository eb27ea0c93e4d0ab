package com.sytavik.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import com.sytavik.sytavik.HostAppStandIn;
import com.sytavik.sytavik_notify.MainActivity;
import com.sytavik.sytavik_notify.NotificationListenerService;
import com.sytavik.sytavik_notify.R;
import com.sytavik.sytavik_notify.ServiceFramework;
import com.sytavik.sytavik_watchdog.WatchDogStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

/**
 * The start command (README): runs the app under Robolectric the way a phone would, with the host
 * app's and the watchdog app's stand-ins. It does the phone's and the host app's part and no
 * more. Not a test: surefire runs it only when named, with
 * -Dtest=StartApp -Dparameter="package|title|text|value" -Dnotifications=file (package|title|text a line).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private ServiceController<ServiceFramework> service;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] parameter = System.getProperty("parameter", "|||").split("\\|", -1);
        List<String> notifications = Files.readAllLines(Paths.get(System.getProperty("notifications", "example/notifications.txt")));

        // The phone's battery, as the sticky intent that a phone always has
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, true));
        HostAppStandIn host = new HostAppStandIn(parameter, 1, "notify", intent -> service.get().onBind(intent));
        host.register(app);
        new WatchDogStandIn().register(app);

        // The launcher starts the app; the user grants what it asks for and enables its listener
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListenerService.class).flattenToString());

        // Android starts the service that MainActivity asked for; the host app binds back
        service = Robolectric.buildService(ServiceFramework.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        host.bindBack(app);
        idle(Duration.ZERO);
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && MainActivity.class.getName().equals(started.getComponent().getClassName()))
                Robolectric.buildActivity(MainActivity.class, started).setup();
        }

        // The phone posts the notifications once the device's first 10 s have passed
        idle(Duration.ofSeconds(11));
        NotificationListenerService listener = Robolectric.buildService(NotificationListenerService.class).create().get();
        int id = 1;
        for (String line : notifications) {
            if (line.isBlank()) continue;
            String[] field = line.split("\\|", -1);
            Notification notification = new Notification.Builder(app, "start")
                    .setContentTitle(field[1]).setContentText(field[2]).setTicker(field[2]).build();
            System.out.println("phone posts " + line);
            listener.onNotificationPosted(new StatusBarNotification(field[0], field[0], id++, null, Process.myUid(), 0,
                    notification, Process.myUserHandle(), null, System.currentTimeMillis()));
            idle(Duration.ZERO);
        }

        System.out.println("host app stand-in received " + host.received.size() + " messages");
        System.out.println("start screen: " + text(activity, R.id.textViewStartScreen) + " | "
                + text(activity, R.id.textViewStartNurSytavik) + " | " + text(activity, R.id.textViewVersion));
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static CharSequence text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}

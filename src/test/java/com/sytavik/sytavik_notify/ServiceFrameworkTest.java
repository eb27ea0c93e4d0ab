/*
 * Tests ServiceFramework's life cycle and its message exchange with the host app: the foreground
 * start and stop commands, the parameter request and object lists on connect, repeated requests
 * and a self-stop when no parameters come, the start screen intents after a bind back or a failed
 * bind, the repeated 119 messages and the stop once they go unanswered, and the host's log level
 * and stop messages. What the service sends is read from phone.host.received by its what code.
 */
package com.sytavik.sytavik_notify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.sytavik.sytavik.HostAppStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

@RunWith(RobolectricTestRunner.class)
public class ServiceFrameworkTest {

    /**
     * The host hands these parameters out on request, so the service gets its parameters and stops
     * asking.
     */
    private final TestPhone phone = new TestPhone("heizung", "wohnzimmer", "", "7");

    @After
    public void destroy() {
        phone.destroyService();
    }

    private Notification notification209() {
        return shadowOf(phone.app.getSystemService(NotificationManager.class)).getNotification(209);
    }

    @Test
    public void serviceCommands() {
        ServiceFramework service = phone.startService();
        assertTrue(ServiceFramework.isRunning);
        // 209 is also the id whose copy action CopyLoggerFilesTest checks.
        assertEquals(209, shadowOf(service).getLastForegroundNotificationId());
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("sytaVik_notify V1.0", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(phone.app.getString(R.string.notification_text_copy_Logger_Files), foreground.actions[0].title.toString());

        phone.command(Externe_APPs_Konstanten.ACTION.STOPFOREGROUND_ACTION);
        // Leaving the foreground does not stop the service; only StopService does.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(shadowOf(service).isStoppedBySelf());

        phone.command("StopService");
        assertTrue(shadowOf(service).isStoppedBySelf());

        // destroyService checks ServiceFramework.isRunning, so the later call from destroy does
        // nothing once this one has run.
        phone.destroyService();
        assertFalse(ServiceFramework.isRunning);
        assertTrue(shadowOf(phone.app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertEquals(1, shadowOf(phone.app).getUnboundServiceConnections().size());
    }

    @Test
    public void onConnectItAsksForParametersAndSendsTheDevicesObjects() {
        phone.startService();

        Message ask = phone.received(102).get(0);
        assertEquals("com.sytavik.sytavik_notify.ServiceFramework", ((Bundle) ask.obj).getString("Service_Name"));
        Message names = phone.received(107).get(0);
        assertEquals(4, names.arg1);
        Bundle objects = (Bundle) names.obj;
        assertArrayEquals(new String[]{
                phone.app.getString(R.string.Object_notify_Bedingung_erfuellt), phone.app.getString(R.string.Object_notify_Value_DPT5),
                phone.app.getString(R.string.Object_notify_Value_DPT9), phone.app.getString(R.string.Object_notify_Value_DPT16)},
                objects.getStringArray("Objekt_NAME "));
        assertArrayEquals(new int[]{1, 5, 9, 16}, objects.getIntArray("Objekt_Type"));
        // Names, types and flags describe the same four objects in the same order, with types 1,
        // 5, 9 and 16 as the KNX DPTs named in the object name resources.
        assertArrayEquals(new int[]{11, 11, 11, 11}, objects.getIntArray("Objekt_Flag"));
        Message info = phone.received(103).get(0);
        assertEquals("OK", ((Bundle) info.obj).getString("Info"));
        // The object lists must reach the host before the Info message.
        assertTrue(phone.host.received.indexOf(names) < phone.host.received.indexOf(info));

        TestPhone.idle(20);
        // Once answered, no further 102 request follows, even 20 s later.
        assertEquals(1, phone.received(102).size());
    }

    @Test
    public void withoutParametersItAsksEvery2sAndStopsAt18s() {
        // The cast passes null as the whole parameter array rather than an array holding one null,
        // so the host hands out no parameters.
        TestPhone silent = new TestPhone((String[]) null);
        ServiceFramework service = silent.startService();
        try {
            TestPhone.idle(16);
            // By 16 s five requests have gone out and the service still runs; at 18 s it stops
            // itself and shows the TOAST_APP_Start toast.
            assertEquals(5, silent.received(102).size());
            assertFalse(shadowOf(service).isStoppedBySelf());
            TestPhone.idle(2);
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertEquals(phone.app.getString(R.string.TOAST_APP_Start), ShadowToast.getTextOfLatestToast());
        } finally {
            silent.destroyService();
        }
    }

    @Test
    public void theHostAppsBindClosesTheStartScreenAndStartsTheHeartbeat() {
        ServiceFramework service = phone.startService();
        phone.host.bindBack(phone.app);
        // The host's bind back makes the service start MainActivity with Framework=beenden, which
        // closes the start screen.
        TestPhone.idle(0);

        Intent activity = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), activity.getComponent().getClassName());
        assertEquals("beenden", activity.getStringExtra("Framework"));

        TestPhone.idle(20);
        assertEquals(4, phone.received(119).get(0).arg1);
        TestPhone.idle(60);
        assertTrue(phone.received(119).size() >= 5);
        assertFalse(shadowOf(service).isStoppedBySelf());

        phone.host.answerHeartbeat = false;
        TestPhone.idle(10);
        int heartbeats = phone.received(119).size();
        // With answers stopped, the service stops itself 32 s after answerHeartbeat was cleared
        // and sends no further 119 in the last 22 s.
        TestPhone.idle(21);
        assertFalse(shadowOf(service).isStoppedBySelf());
        TestPhone.idle(1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(heartbeats, phone.received(119).size());
    }

    @Test
    public void theHostAppsMessagesStopTheServiceAndSetTheLogLevel() throws Exception {
        ServiceFramework service = phone.startService();
        phone.host.bindBack(phone.app);
        Bundle level = new Bundle();
        level.putString("Logger_Level", "WARN");
        // 126 with Logger_Level changes the root level without stopping the service, while 105
        // below stops it.
        phone.host.send(126, level);
        TestPhone.idle(0);
        Logger root = (Logger) org.slf4j.LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        assertEquals(Level.WARN, root.getLevel());
        assertFalse(shadowOf(service).isStoppedBySelf());

        phone.host.send(105, null);
        TestPhone.idle(0);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aFailedBindTellsTheStartScreenTheHostAppIsMissing() {
        // With the host component unbindable the bind fails, so the service starts MainActivity
        // with Framework=kein_sytavik and never sends the host anything.
        shadowOf(phone.app).declareComponentUnbindable(HostAppStandIn.COMPONENT);
        phone.startService();

        Intent activity = shadowOf(phone.app).getNextStartedActivity();
        assertEquals("kein_sytavik", activity.getStringExtra("Framework"));
        TestPhone.idle(30);
        assertTrue(phone.host.received.isEmpty());
    }
}

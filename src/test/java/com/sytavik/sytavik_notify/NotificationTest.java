/*
 * Feeds notifications to NotificationListenerService and checks the object values ServiceFramework
 * then sends to the host app as what 101 messages. In these tests the first three device
 * parameters are found in package name, title and text regardless of case, and the fourth is sent
 * as object 0. Object 3 gets the text, object 2 the number in angle brackets and object 1 that
 * number scaled.
 */
package com.sytavik.sytavik_notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private TestPhone phone;

    @After
    public void destroy() {
        phone.destroyService();
    }

    /** Starts the service with these device parameters and lets the device's first 10 s pass. */
    private void device(String... parameter) {
        phone = new TestPhone(parameter);
        phone.startService();
        // The service sends nothing in its first 10 s, so each test waits them out before posting.
        TestPhone.idle(10);
    }

    /** Posts a notification as the phone does, and returns "object=value" of every 101 it caused. */
    private List<String> post(String packageName, CharSequence title, String text) {
        // Only messages added by this post are returned, so earlier ones are counted and skipped.
        int before = phone.received(101).size();
        Notification notification = new Notification.Builder(phone.app, "test").setContentTitle(title).setTicker(title).setContentText(text).build();
        Robolectric.buildService(NotificationListenerService.class).create().get().onNotificationPosted(
                new StatusBarNotification(packageName, packageName, 1, null, Process.myUid(), 0, notification, Process.myUserHandle(), null, 0));
        TestPhone.idle(0);
        List<Message> values = phone.received(101);
        // Every 101 carries arg1 4, the number TestPhone passes to HostAppStandIn, and arg2 gives
        // the object number printed before the equals sign.
        values.forEach(m -> assertEquals(4, m.arg1));
        return values.subList(before, values.size()).stream()
                .map(m -> m.arg2 + "=" + ((Bundle) m.obj).getString("Objekt_Wert_to_sytaVik")).collect(Collectors.toList());
    }

    @Test
    public void aMatchingNotificationSendsItsValuesToTheHostApp() {
        device("heizung", "WOHNZIMMER", "temp", "7");

        // The expected object 1 values equal the number times 255 over 100, rounded: 21.5 gives 55
        // here, and 20 gives 51 further down.
        assertEquals(List.of("0=7", "3=Temp <21,5> C", "2=21.5", "1=55"), post("com.example.Heizung", "Heizung Wohnzimmer", "Temp <21,5> C"));
    }

    @Test
    public void whatDoesNotMatchSendsNothing() {
        device("heizung", "wohnzimmer", "temp", "7");

        // Each post breaks one condition in turn: the package, then the title, then the text.
        assertTrue(post("com.example.mail", "Heizung Wohnzimmer", "Temp <21,5> C").isEmpty());
        assertTrue(post("com.example.heizung", "Wartung", "Temp <21,5> C").isEmpty());
        assertTrue(post("com.example.heizung", "Heizung Wohnzimmer", "Filter <21,5>").isEmpty());
    }

    @Test
    public void styledTitlesAndTickersAreReadAsText() {
        device("heizung", "wohnzimmer", "temp", "7");

        // A bold span changes nothing, because the title is matched by its characters alone.
        assertEquals(List.of("0=7", "3=Temp <21,5> C", "2=21.5", "1=55"), post("com.example.heizung", bold("Heizung Wohnzimmer"), "Temp <21,5> C"));
        assertTrue(post("com.example.heizung", bold("Wartung"), "Temp <21,5> C").isEmpty());
    }

    private static CharSequence bold(String text) {
        SpannableString styled = new SpannableString(text);
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), 0);
        return styled;
    }

    @Test
    public void nothingIsSentInTheDevicesFirst10s() {
        phone = new TestPhone("", "", "", "");
        phone.startService();
        TestPhone.idle(9);

        assertTrue(post("com.example.heizung", "Heizung", "Temp <20>").isEmpty());
        TestPhone.idle(1);
        // With all parameters empty any notification matches, and object 0 gets 1.
        assertEquals(List.of("0=1", "3=Temp <20>", "2=20", "1=51"), post("com.example.heizung", "Heizung", "Temp <20>"));
    }

    @Test
    public void numbersAreReadOnlyWithinTheFirst14CharactersAndScaledWithin0To255() {
        device("", "", "", "");

        // 120 scaled this way would give 306, above 255, so no object 1 value is sent.
        assertEquals(List.of("0=1", "3=Ventil <120>", "2=120"), post("a", "b", "Ventil <120>"));
        // Object 3 keeps only the first 14 characters, "Temperatur <21", and with the closing
        // bracket cut off no number is read.
        assertEquals(List.of("0=1", "3=Temperatur <21"), post("a", "b", "Temperatur <21,5>"));
        // Letters between the brackets give no number, so only objects 0 and 3 are sent.
        assertEquals(List.of("0=1", "3=Wert <abc>"), post("a", "b", "Wert <abc>"));
    }
}

/*
 * Drives MainActivity through its launch paths with Robolectric: the launcher start with its
 * permission request, notification access dialog and 33 s close timer, the battery optimisation
 * dialog, and the Framework, Finish and profile extras. Each test builds the activity from an
 * intent, grants what it asked for where a service start is in question, and checks texts,
 * dialogs, started services or activities and whether the activity is finishing.
 */
package com.sytavik.sytavik_notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final TestPhone phone = new TestPhone();

    private MainActivity launch(Intent intent) {
        // setup runs the activity through create, start and resume, so everything the activity
        // does on launch has happened when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent.setClass(phone.app, MainActivity.class)).setup().get();
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Delivers the grant of what the activity asked for. */
    private static void grant(MainActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A new int array holds only zeros, which is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted under the request's own code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String string(int id) {
        return phone.app.getString(id);
    }

    @Test
    public void startScreenAsksForPermissionsStartsTheServiceAndClosesAfter33s() {
        // Without the exemption the battery optimisation dialog comes up instead, as a later test
        // shows.
        phone.exemptFromBatteryOptimisation();
        MainActivity activity = launch(launcher());

        assertEquals(string(R.string.Meldung_auf_Startbildschirm_warten_auf_sytavik), text(activity, R.id.textViewStartScreen));
        assertEquals("V1.0", text(activity, R.id.textViewVersion));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(201, request.requestCode);
        assertEquals("android.permission.POST_NOTIFICATIONS", request.requestedPermissions[0]);
        // The service is started only once the permission result arrives.
        assertNull(shadowOf(phone.app).getNextStartedService());

        grant(activity);
        Intent started = shadowOf(phone.app).getNextStartedService();
        assertEquals(ServiceFramework.class.getName(), started.getComponent().getClassName());
        assertEquals(Externe_APPs_Konstanten.ACTION.STARTFOREGROUND_ACTION, started.getAction());
        // The notification listener is not enabled here, so its access dialog opens, and it is the
        // only dialog shown.
        assertEquals(string(R.string.notification_listener_service), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // After 32 s the activity is still open, and one more second reaches the 33 s at which it
        // finishes.
        TestPhone.idle(32);
        assertFalse(activity.isFinishing());
        TestPhone.idle(1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEnabledListenerGetsNoAccessDialog() {
        phone.exemptFromBatteryOptimisation();
        // Listing the listener's flattened component in this secure setting counts as enabled
        // access, so no dialog opens.
        Settings.Secure.putString(phone.app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(phone.app, NotificationListenerService.class).flattenToString());
        grant(launch(launcher()));

        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertNotNull(shadowOf(phone.app).getNextStartedService());
    }

    @Test
    public void anAppNotExemptFromBatteryOptimisationGetsTheBatteryDialog() {
        MainActivity activity = launch(launcher());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.Meldung_Dialog_BatterieoptiemierungTitle), shadowOf(dialog).getTitle().toString());
        // idle(0) runs what the click left on the main looper before the started activity is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestPhone.idle(0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.getAction());
        // The data URI names this app's package, and the activity finishes once it has handed off
        // to the settings screen.
        assertEquals("package:com.sytavik.sytavik_notify", settings.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutTheHostAppItSaysSoAndStartsNoService() {
        phone.exemptFromBatteryOptimisation();
        // Framework=kein_sytavik is the extra ServiceFramework sends when its bind to the host app
        // fails, as ServiceFrameworkTest shows.
        MainActivity activity = launch(new Intent().putExtra("Framework", "kein_sytavik"));
        grant(activity);

        assertEquals(string(R.string.Meldung_auf_Startbildschirm_sytavik_nicht_vorhanden), text(activity, R.id.textViewStartScreen));
        assertEquals(string(R.string.Meldung_auf_Startbildschirm_Service_sytaVik), text(activity, R.id.textViewStartNurSytavik));
        // No service is started even though the permission was granted.
        assertNull(shadowOf(phone.app).getNextStartedService());
    }

    @Test
    public void beendenClosesTheEarlierLaunchAndItself() {
        phone.exemptFromBatteryOptimisation();
        MainActivity earlier = launch(launcher());
        // Framework=beenden is the extra ServiceFramework sends once the host app binds back; it
        // finishes the earlier launch as well as this one.
        MainActivity later = launch(new Intent().putExtra("Framework", "beenden"));

        assertTrue(earlier.isFinishing());
        assertTrue(later.isFinishing());
    }

    @Test
    public void aBatteryDialogClosedByBackOrByTheTimerLetsBeendenCloseTheEarlierLaunchAgain() {
        MainActivity earlier = launch(launcher());
        // cancel closes the battery dialog the way back does, and the earlier launch must still be
        // closed by the later beenden.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        TestPhone.idle(0);
        launch(new Intent().putExtra("Framework", "beenden"));
        assertTrue(earlier.isFinishing());

        MainActivity timedOut = launch(launcher());
        // 33 s run the close timer out while the battery dialog of this launch is still shown.
        TestPhone.idle(33);
        assertTrue(timedOut.isFinishing());
        // With the exemption the next launch shows no battery dialog, and beenden still closes it.
        phone.exemptFromBatteryOptimisation();
        earlier = launch(launcher());
        launch(new Intent().putExtra("Framework", "beenden"));
        assertTrue(earlier.isFinishing());
    }

    @Test
    public void finishStopsTheServiceAndEndsTheTask() {
        phone.exemptFromBatteryOptimisation();
        // The looper is not run on: the System.exit posted for 500 ms later must not run here.
        MainActivity activity = launch(new Intent().putExtra("Finish", "WatchDog"));

        Intent stop = shadowOf(phone.app).getNextStartedService();
        assertEquals(ServiceFramework.class.getName(), stop.getComponent().getClassName());
        // Finish=WatchDog sends StopService, the action that makes ServiceFramework stop itself in
        // ServiceFrameworkTest.
        assertEquals("StopService", stop.getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aStartByTheOwnUserShowsTheServiceIsNotRunningAndStartsNone() {
        phone.exemptFromBatteryOptimisation();
        // A profile extra carrying the running user's own handle leads to the not-running text,
        // and no service is started.
        MainActivity activity = launch(new Intent().putExtra("profile", Process.myUserHandle()));
        grant(activity);

        assertEquals(string(R.string.Meldung_auf_Startbildschirm_Service_laeuft_nicht), text(activity, R.id.textViewStartScreen));
        assertEquals(string(R.string.Meldung_auf_Startbildschirm_Service_sytaVik), text(activity, R.id.textViewStartNurSytavik));
        assertNull(shadowOf(phone.app).getNextStartedService());
    }
}

/*
 * Start screen activity that shows whether ServiceFramework is running, requests permissions,
 * starts ServiceFramework as a foreground service and closes itself again. onCreate reads the
 * launching intent's extras ("profile", "Finish", "Start" and the Framework key) to choose between
 * three outcomes: stopping the service and exiting the process, closing at once, or posting a
 * 33-second self-close timer. The permission result callback checks notification listener access
 * and starts the service unless an earlier branch cleared serviceStarten. handlerTimer, closeTask
 * and isDialog are static, so a later instance can cancel or run the timer of an earlier one and
 * can avoid closing while the battery-optimization dialog is showing.
 */
package com.sytavik.sytavik_notify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class MainActivity extends AppCompatActivity {

    /**
     * Framework extra value under which onCreate shows the not-present text and clears
     * serviceStarten.
     */
    static final String Start_durch_kein_sytaVik_vorhanden = "kein_sytavik";
    /**
     * Framework extra value under which onCreate closes the activity at once and returns.
     */
    static final String Start_durch_activity_beenden_weil_mit_sytaVik_verbunden = "beenden";
    public static final String BundleServiceFramework = "Framework";

    /**
     * Static so that a later instance can cancel or run the close timer posted by an earlier one;
     * both fields are replaced each time onCreate posts a new timer.
     */
    private static Handler handlerTimer;
    private static Runnable closeTask;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public final int MY_PERMISSIONS_REQUEST = 201;
    private boolean isPermissionsOK = false;
    /**
     * Cleared for a user start while the service is stopped, or when the Framework extra equals
     * Start_durch_kein_sytaVik_vorhanden; it then keeps onRequestPermissionsResult from starting
     * the service.
     */
    private boolean serviceStarten = true;
    /**
     * True while the battery-optimization dialog is open. While it is set, the immediate-close
     * branch calls only finish() and does not run the pending close task.
     */
    private static boolean isDialog;


    @Override
    protected void onDestroy() {
        super.onDestroy();

        MainApplication.Logger.info("onDestroy");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainApplication.Logger.info("onCreate isRun:{}", ServiceFramework.isRunning);
        setContentView(R.layout.activity_main);
        setFullScreen(this);

        TextView txtStarlaufText = findViewById(R.id.textViewStartScreen);
        // Permissions are requested only when the service is not running yet. Otherwise no
        // permission callback follows, so nothing starts the service from there.
        if (ServiceFramework.isRunning) {
            if (txtStarlaufText != null)
                txtStarlaufText.setText(R.string.Meldung_auf_Startbildschirm_Service_laeuft);
        } else {
            if (txtStarlaufText != null)
                txtStarlaufText.setText(R.string.Meldung_auf_Startbildschirm_warten_auf_sytavik);
            askPermissions();
        }

        TextView txtNurSytavik = findViewById(R.id.textViewStartNurSytavik);

        getInfo(this);

        Intent intent = getIntent();

        if (intent != null) {
            if (intent.hasExtra("profile")) {
                UserHandle userHandle = null;
                // API 33+ uses the typed getter; older versions use the untyped helper below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    userHandle = intent.getParcelableExtra("profile", UserHandle.class);
                else
                    userHandle = getUserHandle(intent);

                // Only a handle equal to this process's own user counts. A missing extra or
                // another user's handle leaves both texts and serviceStarten unchanged.
                if (userHandle != null && userHandle.equals(android.os.Process.myUserHandle())) {
                    MainApplication.Logger.error("von User gestartet");

                    if (ServiceFramework.isRunning) {
                        if (txtStarlaufText != null)
                            txtStarlaufText.setText(R.string.Meldung_auf_Startbildschirm_Service_laeuft);
                    } else {
                        if (txtStarlaufText != null)
                            txtStarlaufText.setText(R.string.Meldung_auf_Startbildschirm_Service_laeuft_nicht);
                        serviceStarten = false;
                    }
                    if (!ServiceFramework.isRunning)
                        txtNurSytavik.setText(R.string.Meldung_auf_Startbildschirm_Service_sytaVik);
                }
            }

            // Any non-null Finish value triggers a shutdown, and the value itself is only logged.
            // The service receives STOP_Service, the task is removed, and System.exit runs 500 ms
            // later on the main looper. Execution then continues below, where the static fields
            // are replaced by the 33-second timer, but the exit runnable stays posted.
            String action = intent.getStringExtra("Finish");
            if (action != null) {
                MainApplication.Logger.warn("WatchDog APP soll beendet werden von:{}", action);
                Intent goServiceFramework = new Intent(this, ServiceFramework.class);
                goServiceFramework.setAction(Externe_APPs_Konstanten.ACTION.STOP_Service);
                startService(goServiceFramework);
                finishAndRemoveTask();

                handlerTimer = new Handler(Looper.getMainLooper());        // timer auf Watchdog starten
                closeTask = () -> {
                    System.exit(0);
                };
                handlerTimer.postDelayed(closeTask, 500);
            } else {
                action = intent.getStringExtra("Start");
                // A Start value of WatchDog only logs. It skips the Framework extra check and
                // falls through to the timer below.
                if (action != null && action.equals("WatchDog")) {
                    MainApplication.Logger.warn("WatchDog APP soll gestartet werden");
                } else {
                    // hier wird abgefangen das ueber das sytaVik framework gestartet wurde
                    action = intent.getStringExtra(BundleServiceFramework);
                    if (action != null) {
                        // hier wird nur gestartet wenn keine sytaVik APP vorhanden ist
                        if (action.equals(Start_durch_kein_sytaVik_vorhanden)) {
                            MainApplication.Logger.info("Activity sytaVik nicht vorhanden");
                            if (txtStarlaufText != null)
                                txtStarlaufText.setText(this.getString(R.string.Meldung_auf_Startbildschirm_sytavik_nicht_vorhanden));
                            txtNurSytavik.setText(R.string.Meldung_auf_Startbildschirm_Service_sytaVik);
                            serviceStarten = false;
                        } else {
                            // This branch returns before the timer and the battery check. A close
                            // task still pending from an earlier instance is cancelled and, unless
                            // the dialog is open, run now. Depending on which runnable was posted
                            // last, that either closes the earlier instance's task or exits the
                            // process.
                            if (action.equals(Start_durch_activity_beenden_weil_mit_sytaVik_verbunden)) { // hier ist sytavik mit dem framework verbunden
                                MainApplication.Logger.info("Activity beenden");

                                if ((closeTask != null) && (handlerTimer != null)) {
                                    handlerTimer.removeCallbacks(closeTask);
                                    if (!isDialog)
                                        closeTask.run();
                                    closeTask = null;
                                }

                                // With the dialog open, only this activity is finished. Otherwise
                                // finishAffinity and finishAndRemoveTask close every activity of
                                // the task and remove it from recents.
                                if (!isDialog) {
                                    finishAffinity();
                                    finishAndRemoveTask();
                                } else finish();
                                return;
                            }
                        }
                    }
                }
            }

            // Reached on every intent path except the immediate-close return, the Finish path
            // included. After 33000 ms the task clears isDialog and closes the task, unless a
            // later immediate-close start cancels it first.
            MainApplication.Logger.info("Activity nach zeit beenden");
            handlerTimer = new Handler(Looper.getMainLooper());
            closeTask = () -> {                  // timer damit die activity sich selbst beendet
                isDialog = false;
                finishAffinity();
                finishAndRemoveTask();
            };
            handlerTimer.postDelayed(closeTask, 33000);

            // isPermissionsOK is set only in onRequestPermissionsResult, which also starts the
            // service itself.
            if (serviceStarten) {
                if (isPermissionsOK)
                    starteService();
            }
        }

        // prüfen ob unter batterienptiemierung eingestellt ist, das sich APP nicht beenden darf
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The dialog appears only when the app is not exempt from battery optimization and the
        // device reports a battery. isDialog stays true until the dialog is dismissed, OK is
        // tapped or the close timer fires.
        if (!powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
            if (hasDeviceBattery()) {
                isDialog = true;
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.Meldung_Dialog_BatterieoptiemierungTitle))
                        .setMessage(getString(R.string.Meldung_Dialog_BatterieoptiemierungText))
                        .setOnDismissListener(dialog1 -> isDialog = false)
                        .setPositiveButton("Ok", (dialog1, id) -> {
                            // OK opens the system request to exempt this package, which is
                            // identified by a package: URI, and then closes the whole task.
                            Intent settingsIntent = new Intent();
                            settingsIntent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                            settingsIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            startActivity(settingsIntent);
                            // Invoked when the Button is clicked

                            isDialog = false;
                            finishAffinity();
                            finishAndRemoveTask();
                        }).show();

                TextView textView = dialog.findViewById(android.R.id.message);
                // The icon edge is twice the message's default text size in pixels, measured
                // before the size is changed. The cast binds first: a 42.7 px size gives 42 * 2 =
                // 84, so an 84x84 icon. setTextSize(15) then sets the message to 15 sp.
                int iconSize = (int) textView.getTextSize() * 2;
                textView.setTextSize(15);
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notication_big);
                // Scaling is done without filtering, and the resulting drawable becomes the
                // dialog's title icon.
                dialog.setIcon(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, false)));
            }
        }
    }

    /**
     * Looks up this package's own PackageInfo with no flags, using the typed flags object on API
     * 33+. It writes "V" plus versionName into textViewVersion when the layout has that view, and
     * logs it. It returns null when NameNotFoundException is thrown, so callers can receive null.
     */
    static PackageInfo getInfo(MainActivity mainActivity) {
        PackageInfo pInfo = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PackageManager.PackageInfoFlags packageInfoFlags = PackageManager.PackageInfoFlags.of(0);
                pInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), packageInfoFlags);
            } else
                pInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);

            TextView txtVersion = mainActivity.findViewById(R.id.textViewVersion);
            if (txtVersion != null) txtVersion.setText("V" + pInfo.versionName);

            MainApplication.Logger.info("Vorlauf Start {} V{}", mainActivity.getResources().getString(R.string.app_name), pInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            MainApplication.Logger.error("onCreatePermissions -------------    ", e);
        }
        return pInfo;
    }

    public static void setFullScreen(Activity activity) {       // Funktion das die Batterieanzeige nicht zu sehen ist
        Window window = activity.getWindow();
        // Content is drawn behind the system bars. The bars are hidden and reappear only
        // temporarily when the user swipes.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, window.getDecorView());
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        // An AppCompatActivity uses the support action bar and a plain Activity uses the framework
        // one; either can be null.
        if (activity instanceof AppCompatActivity) {
            ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
            if (ab != null) {
                ab.hide();
            }
        } else {
            android.app.ActionBar ab = activity.getActionBar();
            if (ab != null) {
                ab.hide();
            }
        }
        // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Untyped getter for versions below API 33, where the typed overload does not exist.
     */
    private UserHandle getUserHandle(Intent intent) {
        return intent.getParcelableExtra("profile");
    }


    /**
     * Returns at once while the service runs, so repeated permission callbacks start it only once.
     * The intent is limited to this package and carries versionName as VERSION plus the
     * STARTFOREGROUND_ACTION action. API 26+ needs startForegroundService through ApiCompat.
     * Exceptions while building or starting are logged, not thrown.
     */
    private void starteService() {
        if (ServiceFramework.isRunning) return;

        PackageInfo pInfo = MainActivity.getInfo(this);

        try {
            Intent goServiceFramework = new Intent(this, ServiceFramework.class);
            goServiceFramework.setPackage(getPackageName());
            goServiceFramework.putExtra("VERSION", pInfo.versionName);
            goServiceFramework.setAction(Externe_APPs_Konstanten.ACTION.STARTFOREGROUND_ACTION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ApiCompat.startForegroundService(this, goServiceFramework);
            else
                startService(goServiceFramework);
        } catch (Exception e) {
            MainApplication.Logger.error("starteService Error e:", e);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,
                permissions,
                grantResults);

        // Only this request code is handled. Each result that is neither granted nor for an empty
        // permission name is logged; askPermissions sends a single empty name on API 30–32.
        // Denials do not stop the start, because isPermissionsOK is set regardless.
        if (MY_PERMISSIONS_REQUEST == requestCode) {
            if (grantResults.length == 0)
            {
                MainApplication.Logger.warn("Permission nOK");
            } else {
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED || permissions[i].isEmpty()) {
                    } else {
                        MainApplication.Logger.warn("Permission: {}  ist nicht garantiert", permissions[i]);
                    }
                }
            }

            // Without notification listener access, a dialog is shown, and both of its buttons
            // finish this activity.
            if (!isNotificationServiceEnabled())
                buildNotificationServiceAlertDialog().show();

            isPermissionsOK = true;
            if (serviceStarten)
                starteService();

        }
    }

    private boolean hasDeviceBattery() {
        // A null receiver returns the current sticky battery broadcast without registering
        // anything. EXTRA_PRESENT defaults to true when absent, so only an explicit false means
        // the device has no battery.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return batteryIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
    }


    /**
     * The secure setting is a colon-separated list of flattened component names. Access counts as
     * granted when any entry's package equals this package, whatever its class. For example,
     * "other.pkg/.Listener:com.sytavik.sytavik_notify/.NotificationListenerService" matches on the
     * second entry. A null or empty setting gives false, and entries that cannot be parsed are
     * skipped.
     */
    private boolean isNotificationServiceEnabled() {

        String pkgName = getPackageName();
        final String flat = Settings.Secure.getString(getContentResolver(),
                "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Yes opens the notification listener settings in a new task with this package as an extra.
     * Both Yes and No finish this activity.
     */
    private AlertDialog buildNotificationServiceAlertDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.notification_listener_service);
        alertDialogBuilder.setMessage(R.string.notification_listener_service_explanation);
        alertDialogBuilder.setPositiveButton(R.string.yes,
                (dialog, id) ->
                {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(intent);
            finish();
        });
        alertDialogBuilder.setNegativeButton(R.string.no,
                (dialog, id) ->
            // If you choose to not enable the notification listener
            // the app. will not work as expected
            finish());
        return (alertDialogBuilder.create());
    }

    protected void askPermissions() {

        String[] permissions;

        // API 33+ asks for POST_NOTIFICATIONS, API 30–32 passes one empty name, and older versions
        // ask for external storage read and write. The answer always arrives in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{android.Manifest.permission.POST_NOTIFICATIONS};
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permissions = new String[]{""};
        } else {
            permissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }

        requestPermissions(permissions, MY_PERMISSIONS_REQUEST);
    }
}

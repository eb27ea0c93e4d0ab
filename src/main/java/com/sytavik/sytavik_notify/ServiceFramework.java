/*
 * Runs as an Android service that links this app to the sytaVik app over Messenger IPC. onCreate
 * binds to sytaVik's service class with a bundle naming this app and service. Once connected,
 * RemoteServiceConnection stores sytaVik's Messenger and asks for parameters, and IncomingHandler
 * on the main looper handles every reply, timer and heartbeat. A parameter reply that carries a
 * bundle adds a Device_notify whose object names, types and flags are sent back, and later value
 * messages and notification broadcasts are passed to the devices list. A heartbeat loop started
 * from onBind stops the service when sytaVik stops answering, and onDestroy releases the receiver,
 * notifications, watchdog registration, binding and pending messages.
 */
package com.sytavik.sytavik_notify;

import static com.sytavik.sytavik_notify.MainApplication.Logger;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.sytavik.sytavik_notify.Externe_APPs_Konstanten.ACTION;
import com.sytavik.sytavik_notify.Externe_APPs_Konstanten.NOTIFICATION_ID;
import com.sytavik.sytavik_notify.Externe_APPs_Konstanten.WHAT_Extern;
import com.sytavik.sytavik_notify.watchDog.WatchDog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//um der Service ist zu laufen muessen die Extras uebergeben werden = SetBundelInfo die beinhalten den Servicenamen und den Packetnamen

public class ServiceFramework extends Service {

    private static final String TAG = "Service_Framework : ";
    /**
     * Created in onCreate, bound by the delayed
     * WHAT__EXTERN________nach_Timer_an_Watchdog_anmelden message, and released with abmelden in
     * onDestroy.
     */
    WatchDog watchDog;
    /**
     * Fully qualified class name of this service, sent to sytaVik as "Service_Name".
     */
    private final String NameService = getClass().getName();
    /**
     * The same RemoteServiceConnection instance is passed to bindService and to both unbindService
     * calls, because unbindService only matches the instance that was bound.
     */
    private ServiceConnection connection;
    /**
     * Set only when bindService returned true and cleared by
     * wahrscheinlich_vom_Anwender_gestartet, so onDestroy unbinds only a binding that is still
     * held.
     */
    private boolean isBound_sytaVik = false;
    /**
     * Static and volatile so code outside this instance and on other threads can read it; true
     * from onCreate until onDestroy.
     */
    public static volatile boolean isRunning = false;

    // ============================
    // Parameter fuer Service
    // ============================
    private final List<List<String>> parameters = new ArrayList<>();
    /**
     * deviceids and devicenames get one entry for each parameter reply that has a bundle, but
     * parameters only gets one when the bundle holds a string array, so the three lists can differ
     * in length.
     */
    private final List<Integer> deviceids = new ArrayList<>();
    private final List<String> devicenames = new ArrayList<>();
    //Hier kommen die durch die Parameter unterstuetzten Geraete rein als Typ IDevice
    private final List<IDevice> devices = new ArrayList<>();

    /**
     * Shown in the notification title; stays "unbekannt" when the package lookup in onCreate
     * fails.
     */
    private String version = "unbekannt";
    /**
     * Built only in showNotification, that is after STARTFOREGROUND_ACTION;
     * setColorTextFromNotification later changes its colour and action titles in place and posts
     * it again.
     */
    private NotificationCompat.Builder builder;

    private BroadcastReceiverNotification broadcastReceiverNotification;
    /**
     * Counts parameter re-requests. Values 0 to 3 each send a new request, so requests go out at
     * 10, 12, 14 and 16 s, and the check at 18 s (count 4 > 3) stops the service.
     */
    private int countVersuche = 0;
    /**
     * Bound to the main looper, so messages from sytaVik and all self-posted timers run one at a
     * time on the main thread, alongside the lifecycle callbacks.
     */
    private Handler handler;
    private Messenger messenger;                //eingehende Nachrichten von sytaVik
    /**
     * Set in onServiceConnected and cleared on disconnect or a dead or null binding;
     * send_to_sytaVik checks it before every send.
     */
    private Messenger messenger_sytaVik;      //Messenger von sytaVik, an den gesendet wird

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(TAG + "onCreate -----");
        isRunning = true;
        // If the lookup fails, getPackageInfo returns null and reading versionName throws inside
        // this try, so the error is logged and version keeps its default.
        try {
            PackageInfo pInfo = getPackageInfo();
            version = pInfo.versionName;
            MainApplication.Logger.info("{} V{}    Android SDK: {} ({})", getResources().getString(R.string.app_name), pInfo.versionName
                    , Build.VERSION.SDK_INT, Build.VERSION.RELEASE);
        } catch (Exception e) {
            MainApplication.Logger.error("cannot find PackageInfo");
        }
        handler = new Handler(Looper.getMainLooper(), new IncomingHandler());
        messenger = new Messenger(handler);     // Erstelle einen Messenger für unseren inkommenden Nachrichten
        connection = new RemoteServiceConnection();
        // === Create the Notification Channel
        createNotificationChannel();
        watchDog = new WatchDog(this.getApplicationContext());
        // The receiver forwards each Constants.NOTIFICATION_LISTENER broadcast to all devices; on
        // API 33+ it is registered with RECEIVER_NOT_EXPORTED, so other apps cannot deliver to it.
        broadcastReceiverNotification = new BroadcastReceiverNotification();     // Instantiate BroadcastReceiver subclass
        IntentFilter intentFilter = new IntentFilter();         // Create an IntentFilter for the broadcast Intent
        intentFilter.addAction(Constants.NOTIFICATION_LISTENER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiverNotification, intentFilter, Context.RECEIVER_NOT_EXPORTED);          // Register the receiver
        } else {
            registerReceiver_kleine_Tiramisu(intentFilter);          // Register the receiver
        }
        // The timers below are only armed when binding to sytaVik was accepted. 1000 re-requests
        // parameters after 10 s and 1023 binds the watchdog after 25 s.
        if (!bind_to_Service()) {
            // bindService failed or threw, so MainActivity is opened with the reason, and no
            // parameter or watchdog timers are armed.
            intentToActivty(MainActivity.Start_durch_kein_sytaVik_vorhanden);
            Logger.error(TAG + "sytaVik nicht vorhanden");
        } else {
            handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte, 10000);
            handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_Timer_an_Watchdog_anmelden, 25000);
        }
    }

    /**
     * The two-argument registerReceiver used before API 33, where the export flag does not exist.
     */
    private void registerReceiver_kleine_Tiramisu(IntentFilter intentFilter) {
        registerReceiver(broadcastReceiverNotification, intentFilter);
    }

    // Setzt die Farbe der Notification und den Text des Logger-Schalters
    private void setColorTextFromNotification(String text, int color) {
        builder.setColor(color);
        for (NotificationCompat.Action action : builder.mActions) {
            if (action.title.toString().equals(getString(R.string.notification_text_copy_Logger_Files)) || action.title.toString().equals(getString(R.string.notification_text_copy_Logger_Files_OK))) {
                action.title = text;
            }
        }
        // Issue the notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(NOTIFICATION_ID.NOTIFICATION_Channel_ID_integer, builder.build());
        }
    }

    /**
     * The boolean stopForeground, used below API 24, removes the notification together with the
     * foreground state.
     */
    private void stopForeground_KleinerSDK24() {
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_STICKY;
        String action = intent.getAction();
        if (action != null) {
            // Only this action is compared without case; the others need an exact match.
            if (action.equalsIgnoreCase(ACTION.STARTFOREGROUND_ACTION)) {
                Logger.info("start service");
                showNotification();
                // builder was just rebuilt by showNotification; the same ID is later used by
                // setColorTextFromNotification to replace this notification.
                startForeground(NOTIFICATION_ID.NOTIFICATION_Channel_ID_integer, builder.build());
            } else if (action.equals(ACTION.STOPFOREGROUND_ACTION)) {
                Logger.info("stop service.");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    stopForeground_KleinerSDK24();
                } else {
                    // STOP_FOREGROUND_DETACH leaves the notification shown but no longer tied to
                    // the service; onDestroy later clears it with cancelAll.
                    stopForeground(STOP_FOREGROUND_DETACH);
                }
            } else if (action.equals(ACTION.ACTION_COPY_LOGGER_FILES)) {
                // The title switches to the "OK" text and the push colour at once; the timer
                // message two seconds later restores the normal title and colour.
                setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files_OK), ContextCompat.getColor(this, R.color.colorFileTansferPush));
                //   == Logger-Dateien kopieren
                final String logPath = System.getProperty(getString(R.string.key_LogHome));
                final File logFile = new File(logPath);
                Files_sytaVik_PlugIn files_sytaVik_plugIn = new Files_sytaVik_PlugIn(getApplicationContext());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    files_sytaVik_plugIn.copyLoggerFiles(logFile.listFiles());
                }
                handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Notification, 2000);
            } else if (ACTION.STOP_Service.equals(intent.getAction())) {
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        return START_REDELIVER_INTENT;
    }

    /**
     * Returns null when the package is not found. API 33+ uses the PackageInfoFlags overload.
     */
    private PackageInfo getPackageInfo() {
        PackageInfo pInfo = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.PackageInfoFlags.of(0));
            } else {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            MainApplication.Logger.error("cannot get package name. e{}", e.getMessage());
        }
        return pInfo;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info(TAG + "onBind");
        // A bind means sytaVik has connected. MainActivity is told with "beenden".
        intentToActivty(MainActivity.Start_durch_activity_beenden_weil_mit_sytaVik_verbunden);
        handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Watchdog, 20000);      //nach 20 Sekunden Verbindung zu sytaVik pruefen
        return messenger.getBinder();
    }

    //Oeffnet die MainActivity und uebergibt den Grund
    private void intentToActivty(String reason) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra(MainActivity.BundleServiceFramework, reason);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Logger.warn(TAG + "PendingIntent.CanceledException {}", e.toString());
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        Logger.info(TAG + "onDestroy -----");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            stopForeground_KleinerSDK24();
        } else {
            stopForeground(STOP_FOREGROUND_DETACH);
        }

        if (broadcastReceiverNotification != null) {
            Logger.info(TAG + "BroadcastReceiver unregistieren");
            unregisterReceiver(broadcastReceiverNotification);
        }

        //    ====   Alle offenen Notification loeschen ==
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        // cancelAll removes every notification of this app, including the one left shown by
        // STOP_FOREGROUND_DETACH.
        notificationManagerCompat.cancelAll();

        //   ===   Anmeldung bei watchDog eventel annulieren ==
        if (watchDog != null) {
            Logger.info(TAG + "watchDog abmelden");
            watchDog.abmelden();
        }

        //    =====  beende Connection zu sytaVik
        try {
            // isBound_sytaVik is true from a successful bind until
            // wahrscheinlich_vom_Anwender_gestartet clears it and unbinds on its own, so this
            // check avoids a second unbind.
            if ((connection != null) && isBound_sytaVik) {
                Logger.info(TAG + "unbind service sytaVik");
                unbindService(connection);
            }
        } catch (Exception e) {
            Logger.error(TAG + "cannot unbind service, e:{}", String.valueOf(e));
        }

        //    ===    handler beenden
        if (handler != null) {
            try {
                Logger.info(TAG + "handler beenden");
                // Dropping all pending messages keeps the parameter re-request, heartbeat and
                // notification reset timers from running after the service is gone.
                handler.removeCallbacksAndMessages(null);
                handler = null;
            } catch (Exception e) {
                Logger.error(TAG + "error at finish, e:{}", e.getMessage());
            }
        }
        this.messenger = null;
        Logger.info(TAG + "onDestroy beendet");
    }

    /**
     * Only asks the system to stop the service; the cleanup itself happens in onDestroy. Called
     * for the end command from sytaVik, after too many re-requests, and on heartbeat timeout.
     */
    public void beende_Service() {
        Logger.info(TAG + "finish service");
        stopSelf();
    }

    //============================================
    //  Hier muessen wir uns anmelden bei sytaVik
    //===   Wir muessen einige Information an sytaVik uebergeben
    //===   Der Name unserer APP
    //===   Packetname
    //===   Der Servicename in Java
    //
    //===== sytaVik stellt jetzt Verbindung zum Service her und liest die Parameter
    //============================================
    public boolean bind_to_Service() {    //bind_Service
        Intent intent = new Intent();
        // Binds explicitly to sytaVik's service class. The extras tell sytaVik which app and
        // service to connect back to.
        intent.setClassName("com.sytavik.sytavik", "com.sytavik.sytavik.Service_externe_Apps");
        intent.putExtras(setBundelInfo());
        // connection is set in onCreate before this call, so the check only fails if the method is
        // called earlier.
        if (connection == null) {
            Logger.error(TAG + " m_Connection == null");
            return false;
        }

        try {
            // Any failure, thrown or a false result, returns false. onCreate then opens
            // MainActivity with "kein_sytavik".
            final boolean ok = bindService(intent, connection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT);
            if (ok) {
                isBound_sytaVik = true;
                Logger.info(TAG + " verbinde mit sytaVik");
                return true;
            }
            else {
                Logger.error(TAG + " konnte nicht an sytaVik gebunden werden (bindService=false)");
                return false;
            }
        } catch (SecurityException e) {
            Logger.error(TAG + " SecurityException beim Binden: {}",String.valueOf(e));
            return false;
        } catch (IllegalArgumentException e) {
            Logger.error(TAG + " IllegalArgumentException (Klassenname/Visibility?): {}",String.valueOf(e));
            return false;
        } catch (Exception e) {
            Logger.error(TAG + " Fehler beim Binden: {}",String.valueOf(e));
            return false;
        }
    }

    /**
     * Carries app name, package name and service class name. The same content goes into the bind
     * intent and into every parameter request.
     */
    private Bundle setBundelInfo() {
        Bundle bundel = new Bundle();
        bundel.putString(Externe_APPs_Konstanten.BUNDEL_APP_Name, getResources().getString(R.string.app_name));
        bundel.putString(Externe_APPs_Konstanten.BUNDEL_Package_Name, getPackageName());
        bundel.putString(Externe_APPs_Konstanten.BUNDEL_Service_Name, NameService);
        return bundel;
    }

    /**
     * IMPORTANCE_LOW keeps the channel's notifications silent and without pop-up.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The channel id "sytaVik" must match the id passed to NotificationCompat.Builder in
            // showNotification.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_ID.NOTIFICATION_Channel_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    // ===   Nur eine Goodie
    private void showNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(ACTION.MAIN_ACTION);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.setPackage(getPackageName());
        // A tap on the notification opens the start screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
        builder = new NotificationCompat.Builder(this, NOTIFICATION_ID.NOTIFICATION_Channel_ID)
                .setContentTitle(getString(R.string.app_name) + " V" + version)
                .setSilent(true)
                .setSmallIcon(R.drawable.ic_logo_sytavik_schwarz_weiss)
                .setColor(ContextCompat.getColor(this, R.color.colorknXpressoGruen))
                .setContentIntent(pendingIntent);
        try {
            // The resource is scaled to a fixed 128 by 128 pixels without filtering.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notication_big);
            int width = 128;
            int height = 128;
            Bitmap b2 = Bitmap.createScaledBitmap(bitmap, width, height, false);
            builder.setLargeIcon(b2);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intentCopyLoggerFiles = new Intent(this, ServiceFramework.class);
                intentCopyLoggerFiles.setAction(ACTION.ACTION_COPY_LOGGER_FILES);
                intentCopyLoggerFiles.setPackage(getPackageName());
                PendingIntent pendingIntentloggerFileService = PendingIntent.getService(this, 0, intentCopyLoggerFiles, PendingIntent.FLAG_MUTABLE);
                // This title must equal the string that setColorTextFromNotification searches for,
                // or the action's text and colour will not be swapped.
                NotificationCompat.Action action = new NotificationCompat.Action(null, getString(R.string.notification_text_copy_Logger_Files), pendingIntentloggerFileService);
                builder.addAction(action);
            }
        } catch (Exception e) {
            Logger.error(TAG + "bei setLageIcon beim Notification bilder  e:{}", String.valueOf(e));
        }
    }

    /**
     * Called on connect and from the re-request timer; the reply is handled under
     * WHAT__sytaVik_____nach_EXTERN_set_Parameter.
     */
    private void sendGetParameter() {
        //messenger_sytaVik ist ja auf der Gegenseite
        Bundle b = setBundelInfo();
        // What 102 asks sytaVik for the parameters. The reply arrives as what 100.
        Message msg = Message.obtain(null, WHAT_Extern.WHAT__sytaVik_____von__EXTERN_get_Parameter, b); //Objekte mit Parameter
        send_to_sytaVik(msg);
    }

    /**
     * Runs when sytaVik's binding died or was null: it shows a toast telling the user how the app
     * is started, and clears isBound_sytaVik so onDestroy does not unbind again.
     */
    private void wahrscheinlich_vom_Anwender_gestartet() {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.TOAST_APP_Start), Toast.LENGTH_LONG).show();
        if (connection != null) {
            // Unbinding is delayed by 1 s. messenger_sytaVik is cleared at once, so sends fail
            // and are logged in the meantime.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    unbindService(connection);
                } catch (Exception ignored) {
                }
            }, 1000);
        }
        isBound_sytaVik = false;
        this.messenger_sytaVik = null;
    }


    /**
     * Appends to the three lists and only logs; the IDevice is created by the caller. Example: a
     * bundle with parameters ["a","b","c","d"] and ID 5 logs all four values and ID 5, a two-entry
     * array logs only the ID, and a missing array is logged as an error.
     */
    void set_Parameters(Message msg) {
        int id = -1;
        String[] parameter = null;
        if (msg.obj != null) {
            Bundle bundle = (Bundle) msg.obj;
            parameter = bundle.getStringArray(Externe_APPs_Konstanten.BUNDEL_Parameter);
            if (parameter != null) {
                parameters.add(Arrays.asList(parameter));
            }
            // getInt returns 0 when the key is absent, so id stays -1 only when msg.obj is null.
            id = bundle.getInt(Externe_APPs_Konstanten.BUNDEL_Element_ID);          //Zahl die einem Objekt zugeordnet wird
            deviceids.add(id);
            String geratename = bundle.getString(Externe_APPs_Konstanten.BUNDEL_APP_Name_ggf_Geraet);
            devicenames.add(geratename);
        }
        if (parameter != null) {
            if (id != -1) {
                if (parameter.length >= 4) {
                    Logger.info(TAG + "Message WHAT__sytaVik_____nach_EXTERN_set_Objekte_Parameter received  {}   {}   {}   {}    ,ID:{}", parameter[0], parameter[1], parameter[2], parameter[3], id);
                } else {
                    Logger.info(TAG + "Message WHAT__sytaVik_____nach_EXTERN_set_Objekte_Parameter received  ,ID:{}", id);
                }
            }
        } else {
            Logger.error(TAG + "Message WHAT__sytaVik_____nach_EXTERN_set_Objekte_Parameter received without ID:{}", id);
        }
    }


    /**
     * arg1 carries the device ID and arg2 is 0. Names, types and flags are parallel arrays, one
     * entry per object. A null name array sends nothing.
     */
    void send_to_sytaVik_set_Objectname(int ID, String[] Objectname, int[] Type, int[] Direction) {
        if (Objectname != null) {
            try {
                Bundle bundel = new Bundle();
                bundel.putStringArray(Externe_APPs_Konstanten.BUNDEL_Objekt_NAME, Objectname);
                bundel.putIntArray(Externe_APPs_Konstanten.BUNDEL_Objekt_Type, Type);
                bundel.putIntArray(Externe_APPs_Konstanten.BUNDEL_Objekt_Flag, Direction);
                Message msg = Message.obtain(null, WHAT_Extern.WHAT__sytaVik_____von__EXTERN_set_Objektname, ID, 0, bundel);                           //Objektnamen  an sytaVik
                send_to_sytaVik(msg);
            } catch (Exception e) {
                Logger.error(TAG + "Fehler be end_to_sytaVik_get_Parameter e:{}", String.valueOf(e));
            }
        }
    }


    /**
     * Sent right after the object names; arg1 carries the device ID.
     */
    void send_to_sytaVik_info(int ID, String Info) {
        Bundle bundle = new Bundle();
        bundle.putString(Externe_APPs_Konstanten.BUNDEL_Objekt_Info, Info);
        Message msg = Message.obtain(null, WHAT_Extern.WHAT__sytaVik_____von__EXTERN_set_Info, ID, 0, bundle);                           //Info an sytaVik
        send_to_sytaVik(msg);
    }

    /**
     * The Integer ID is unboxed into arg1, so a null ID would throw here.
     */
    void send_to_sytaVik(int what, Integer ID) {
        Message msg = Message.obtain(null, what, ID, 0);
        send_to_sytaVik( msg );
    }

    /**
     * A message sent while messenger_sytaVik is null is logged and dropped, not queued.
     */
    void send_to_sytaVik(Message msg) {
        try {
            // replyTo lets sytaVik answer to this service's own messenger.
            msg.replyTo = messenger;
            if (messenger_sytaVik != null) {
                messenger_sytaVik.send(msg);
            } else {
                Logger.error(TAG + "could not send to sytaVik, what:{} messenger_sytaVik == null", msg.what);
            }
        } catch (RemoteException e) {
            Logger.error(TAG + "exception sending to sytaVik, what:{}  e:{}", msg.what, e.toString());
        }
    }


    /**
     * Forwards each matching broadcast to every device in turn; with no devices it does nothing.
     * It runs on the main thread, like IncomingHandler, so both use devices in turn.
     */
    public class BroadcastReceiverNotification extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (IDevice geraet : devices) {
                geraet.setNotification(intent);
            }
        }
    }
    /*
    #################################################################################################################################################################
    #################################################################################################################################################################
    ##########       Messenger      ab hier
    #################################################################################################################################################################
    #################################################################################################################################################################
    */

    // Definiere eine Klasse zum Handling eines eingehenden Nachrichten,
    // Definiere einen Handler und Ueberschreibe die handleMessage()-Methode
    private class IncomingHandler implements Handler.Callback {
        /**
         * Handles messages from sytaVik and the service's own timers in one switch. Any exception
         * is logged with its what code, and true is returned for every message, so one bad message
         * does not stop the handler.
         */
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            try {
                switch (msg.what) {
                    // The end-of-parameters marker needs no action.
                    case WHAT_Extern.WHAT__sytaVik_____von__EXTERN_set_parameter_end:
                        break;
                    case WHAT_Extern.WHAT__sytaVik_____nach_EXTERN_APP_beenden:
                        beende_Service();
                        break;
                    case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte:          //Parameter erneut anfordern
                        // The post-increment compares the old value, so four re-requests are sent
                        // before the fifth run stops the service; a parameter reply removes this
                        // timer and ends the loop.
                        if (countVersuche++ > 3) {
                            Logger.error(TAG + "service can only be started by sytaVik.");
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.TOAST_APP_Start), Toast.LENGTH_LONG).show();
                            beende_Service();
                        } else {
                            Logger.info(TAG + "load again Parameter.");
                            sendGetParameter();
                            handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte, 2000);
                        }
                        break;
                    // Arrives only when 22 s pass after a heartbeat send without a new send
                    // removing it.
                    case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt:          //keine Antwort von sytaVik
                        Logger.error(TAG + "sytaVik does not respond, finish service.");
                        beende_Service();
                        break;
                    case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Watchdog:
                        // The heartbeat uses the first device's ID. With no devices nothing is
                        // sent and nothing is re-armed, so the loop ends.
                        if (!devices.isEmpty()) {
                            //zyklische Message an sytaVik starten
                            Integer ID = devices.get(0).getDeviceId();
                            send_to_sytaVik(WHAT_Extern.WHAT__sytaVik_____von__EXTERN_Watchdog, ID);
                            handler.removeMessages(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt);
                            // Example: a send at 20 s sets the timeout to 42 s. An answer at 21 s
                            // schedules the next send at 31 s, which moves the timeout to 53 s;
                            // without an answer the service stops at 42 s.
                            handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt, 22000);
                        }
                        break;
                    case WHAT_Extern.WHAT__sytaVik_____nach_EXTERN_set_Parameter:           //Parameter von sytaVik erhalten
                        Logger.info("got parameter.");
                        // The first reply ends the re-request loop started in onCreate.
                        handler.removeMessages(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte);
                        set_Parameters(msg);
                        // Takes the newest parameter list and newest ID, which assumes
                        // set_Parameters has just added one of each.
                        List<String> parameter = parameters.get(parameters.size() - 1);
                        if (!devicenames.isEmpty()) {
                            int id = deviceids.get(deviceids.size() - 1);
                            // The device gets sytaVik's messenger as it is at this moment; a later
                            // reconnect does not update it.
                            devices.add(new Device_notify(parameter, id, messenger_sytaVik, getApplicationContext()));
                        }
                        if (!devices.isEmpty()) {
                            IDevice geraet = devices.get(devices.size() - 1);
                            // Object names are held as string resource IDs and turned into text
                            // here before being sent.
                            int[] names = geraet.getObjectNames();
                            String[] strings = new String[names.length];
                            for (int i = 0; i < names.length; i++) {
                                strings[i] = getResources().getString(names[i]);
                            }
                            send_to_sytaVik_set_Objectname(geraet.getDeviceId(), strings, geraet.getObjectTypes(), geraet.getObjectFlags());
                            send_to_sytaVik_info(geraet.getDeviceId(), "OK");
                        }
                        break;
                    case WHAT_Extern.WHAT__sytaVik_____nach_EXTERN_set_Objektwerte:          //vorhandenen Geraeten werden hier die Objekte gesetzt
                        try {
                            // Values are indexed by object position. Only positions marked true in
                            // update are passed, and only the first device whose ID matches gets
                            // them. Example: wert ["", "12", null] with update [true,false,true]
                            // calls setObject(0,"0") and setObject(2,"0").
                            Bundle bundel = (Bundle) msg.obj;
                            String[] wert = bundel.getStringArray(Externe_APPs_Konstanten.BUNDEL_Objekt_Wert_nach_Extern_von_sytaVik);
                            boolean[] update = bundel.getBooleanArray(Externe_APPs_Konstanten.BUNDEL_Objekt_update_nach_Extern_von_sytaVik);
                            if ((wert != null) && (update != null)) {
                                int ID = bundel.getInt(Externe_APPs_Konstanten.BUNDEL_Element_ID);
                                // Null or empty entries become "0" before the devices get them.
                                for (int i = 0; i < wert.length; i++) {
                                    if (wert[i] != null) {
                                        if (wert[i].isEmpty()) {
                                            wert[i] = "0";
                                        }
                                    } else {
                                        wert[i] = "0";
                                    }
                                }
                                for (IDevice geraet : devices) {
                                    if (geraet.getDeviceId() == ID) {
                                        for (int i = 0; i < update.length; i++) {
                                            if (update[i]) {
                                                geraet.setObject(i, wert[i]);
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.error(TAG + "WHAT__sytaVik_____nach_EXTERN_set_Objektwerte, e:{}", String.valueOf(e));
                        }
                        break;
                    case WHAT_Extern.WHAT__sytaVik_____nach_EXTERN_Watchdog:          //Antwort von sytaVik, naechste zyklische Message planen
                        // sytaVik answered the heartbeat. The next 1002 in 10 s re-arms the 1001
                        // timeout, which is 22 s after the last send.
                        handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Watchdog, 10000);
                        break;
                    case WHAT_Extern.WHAT__EXTERN________nach_Timer_an_Watchdog_anmelden:
                        // Runs once, 25 s after onCreate, and only if binding to sytaVik was
                        // accepted.
                        watchDog.bind_to_WatchDog();
                        break;
                    case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Notification:
                        // Restores the normal copy title and green colour two seconds after a
                        // logger copy.
                        setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files), ContextCompat.getColor(getApplicationContext(), R.color.colorknXpressoGruen));
                        break;
                    case WHAT_Extern.WHAT__sytaVik_____von__EXTERN_set_Logger_Level:
                        Bundle bundel = (Bundle) msg.obj;
                        String level = bundel.getString(Externe_APPs_Konstanten.BUNDEL_Logger_Level);
                        Logger.error(TAG + "Logger Level to Level: {}", level);
                        // The level string from sytaVik is passed to
                        // MainApplication.setLoggerLevel unchanged.
                        MainApplication.setLoggerLevel(level);
                        break;
                    case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Notification_empfangen:
                        // Same forwarding as BroadcastReceiverNotification, but the Intent arrives
                        // as msg.obj of a handler message.
                        for (IDevice geraet : devices) {
                            geraet.setNotification((Intent) msg.obj);
                        }
                        break;
                    default:
                        Logger.error(TAG + "unknown message, what:{}", msg.what);
                        break;
                }
            } catch (Exception e) {
                Logger.error(TAG + "fatal error, what:{}, e:{}", msg.what, e.toString());
            }

            return true;
        }
    }

    /**
     * Callbacks for the binding made in bind_to_Service; they run on the main thread, so they use
     * the same fields as IncomingHandler in turn.
     */
    private class RemoteServiceConnection implements ServiceConnection {
        /**
         * The parameter request goes out right after connecting; if no reply comes, the 10 s timer
         * from onCreate starts re-requesting.
         */
        public void onServiceConnected(ComponentName className, IBinder service) {

            messenger_sytaVik = new Messenger(service);
            Logger.info(TAG + "connected to sytaVik");
            sendGetParameter();
        }

        /**
         * The binding itself stays registered, so the system can call onServiceConnected again if
         * sytaVik's service comes back.
         */
        public void onServiceDisconnected(ComponentName className) {
            // Instance of Messenger is released here.
            messenger_sytaVik = null;
            Logger.info("Disconnected to sytaVik");
        }

        public void onBindingDied(ComponentName name) {
            Logger.error("BindingDied to sytaVik");
            // A dead or null binding is handled as a start without sytaVik: a toast, a delayed
            // unbind, and the messenger cleared.
            wahrscheinlich_vom_Anwender_gestartet();
        }

        /**
         * Called when sytaVik's onBind returned null, so there is no binder to build a Messenger
         * from.
         */
        public void onNullBinding(ComponentName name) {
            Logger.error("onNullBinding xyyx");
            wahrscheinlich_vom_Anwender_gestartet();
        }
    }
}

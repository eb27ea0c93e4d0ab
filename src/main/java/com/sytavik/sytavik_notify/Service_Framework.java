/*
 * Runs an Android service that binds to sytaVik's Service_externe_Apps through Messengers,
 * receives per-device parameters and object values, and hands them to IDevice objects. onCreate
 * binds and arms timers on one Handler. Once connected, the service asks for parameters, and each
 * parameter reply builds a Device_notify, reports its object names, types and flags back, and
 * keeps a watchdog cycle going. The watchdog pings sytaVik with the first device's ID every 10
 * seconds after each reply and ends the service when no new ping rearms the 22-second timeout.
 * Notification intents from the receiver or the handler go to every device, and a foreground
 * notification offers a logger-file copy action. finishService tears everything down after a stop
 * request, a disconnect, a terminate request, a watchdog timeout or too many unanswered parameter
 * requests.
 */
package com.sytavik.sytavik_notify;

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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.sytavik.sytavik_notify.Externe_APPs_Konstanten.ACTION;
import com.sytavik.sytavik_notify.Externe_APPs_Konstanten.NOTIFICATION_ID;
import com.sytavik.sytavik_notify.Externe_APPs_Konstanten.WHAT_Extern;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bridges this plug-in to sytaVik's Service_externe_Apps over Messengers. The handler callbacks
 * and the broadcast receiver both run on the main thread, so the device lists are only read and
 * changed there.
 */
public class Service_Framework extends Service {

    /**
     * Holds the runtime class name, which the retried parameter request sends so sytaVik can
     * address this service.
     */
    private final String NameService = this.getClass().getName();
    private static final String TAG_Class = "Service_Framework : ";
    /**
     * set_Parameters appends to these three lists, and the handler builds the newest device from
     * the last entry of parameters and deviceids.
     */
    private List<List<String>> parameters = new ArrayList<List<String>>();
    private List<Integer> deviceids = new ArrayList<Integer>();
    private List<String> devicenames = new ArrayList<String>();
    /**
     * Each successful parameter reply adds one device. Object values go to the device whose ID
     * matches, notifications go to all devices, and the watchdog uses only the first.
     */
    private List<IDevice> devices = new ArrayList<IDevice>();
    /**
     * onStartCommand overwrites this on every start command, and it appears in the notification
     * title only when showNotification builds the notification.
     */
    private String version = "unbekannt";
    private BroadcastReceiverNotification BroadcastReceiverNotification;
    /**
     * Stays null until showNotification runs, and both startForeground and
     * setColorTextFromNotification build from it.
     */
    private NotificationCompat.Builder builder;

    /**
     * Hold a reference to our service, coming from sytaVik
     */
    private Messenger messenger_sytaVik;
    /**
     * Number of attempts to request the parameters from sytaVik
     */
    private int countVersuche = 0;
    /**
     * Handler(Callback) binds to the looper of the thread that creates the service, which is the
     * main thread. Every timer and every reply from sytaVik passes through this one callback.
     */
    private Handler handler = new Handler(new Service_Framework.IncomingHandler());
    /**
     * onBind returns this Messenger's binder, and every outgoing message carries it as replyTo.
     */
    private Messenger messenger = new Messenger(handler);
    private ServiceConnection connection_sytaVik = new RemoteServiceConnection();

    @Override
    public void onCreate() {
        super.onCreate();
        MainApplication.Logger.info(TAG_Class + "onCreate");
        // On API 26 and later the channel must exist before the first notification is posted, so
        // it is created before any start command can post one.
        createNotificationChannel();
        // On failure the service ends right away. The retry and polling timers and the receiver are
        // only set up after a successful bind.
        if (!bind_to_Service_sytaVik()) {//binding of service was not successfull  sytaVik is not available
            finishService();//  finish service
            return;
        } else {
            handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte, 20000);// request parameters again
            handler.sendEmptyMessageDelayed(111, 2000);// cancel pending parameter requests
            handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Watchdog, 10000);// request object updates
        }
        // Only reached after a successful bind. On the early exit the field stays null, and
        // finishService checks for that.
        BroadcastReceiverNotification = new BroadcastReceiverNotification();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.NOTIFICATION_LISTENER);  //*To register to listen to incoming notifications

        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, so only this app's
        // NOTIFICATION_LISTENER broadcasts reach the devices.
        ContextCompat.registerReceiver(this, BroadcastReceiverNotification, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    /**
     * Reposts the foreground notification with a new accent color and renames the copy action. It
     * matches either label, so the change works in both directions: the copy action sets the OK
     * label and push color, and one second later Timer_Notification restores the original label
     * and green. The builder from showNotification must already exist.
     */
    private void setColorTextFromNotification(String text, int color) {
        builder.setColor(color);
        // The mActions list holds the actions added through addAction. Below API 26 no action is
        // added, so only the color changes.
        for (NotificationCompat.Action action : builder.mActions) {
            if (action.title.toString().equals(getString(R.string.notification_text_copy_Logger_Files))
                    || action.title.toString().equals(getString(R.string.notification_text_copy_Logger_Files_OK))
            ) {
                action.title = text;
            }
        }
        // Uses the same ID as startForeground, so the foreground notification is replaced instead
        // of a second one being posted.
        NotificationManagerCompat.from(getApplicationContext()).notify(NOTIFICATION_ID.NOTIFICATION_Channel_ID_integer, builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        // The system restarts a START_STICKY service with a null intent, so there is no action or
        // version to read.
        if (intent == null) {//the service was restarted by the system
            return START_STICKY;
        }
        action = intent.getAction();

        // The version is read on every start command, including stop and copy, and missing extras
        // give "unknown".
        Bundle extras = intent.getExtras();
        if (extras == null) {
            version = "unknown";
        } else {
            version = extras.getString("VERSION", "unknown");
        }
        if (action != null) {
            // showNotification must run first because startForeground needs builder.build().
            if (action.equalsIgnoreCase(ACTION.STARTFOREGROUND_ACTION)) {
                MainApplication.Logger.info(TAG_Class + "start service");
                showNotification();
                startForeground(NOTIFICATION_ID.NOTIFICATION_Channel_ID_integer, builder.build());
            } else if (action.equals(ACTION.STOPFOREGROUND_ACTION)) {
                MainApplication.Logger.info(TAG_Class + "stop service.");
                // This removes the notification, and finishService cancels the same ID again.
                stopForeground(true);//removes the notification as well
                finishService();
            } else if (action.equals(ACTION.ACTION_COPY_LOGGER_FILES)) {
                // The label and color are switched before copying, and the delayed message below
                // switches them back after one second.
                setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files_OK), ContextCompat.getColor(this, R.color.colorFileTansferPush));
                // The log directory path comes from a system property whose name is a string
                // resource, and its entries are passed to the copier.
                String LogDirectories = System.getProperty(getString(R.string.key_LogHome));
                File  fileLogDirectories = new File(LogDirectories);
                Files_sytaVik_PlugIn files_sytaVik_plugIn = new Files_sytaVik_PlugIn(getApplicationContext());
                files_sytaVik_plugIn.copyLoggerFiles( fileLogDirectories.listFiles());
                handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Notification, 1000);// reset color and text of the notification
            }
        }

        // Asks the system to recreate the service after it is killed. That restart arrives with
        // the null intent handled above.
        return START_STICKY;//Sticky, restart  Service-Intent value.

    }


    /**
     * Returns the binder of our messenger
     */
    @Override
    public IBinder onBind(Intent intent) {
        MainApplication.Logger.info(TAG_Class+"onBind");
        // Any client bound here gets the messenger's binder, so its messages land in
        // IncomingHandler.
        return messenger.getBinder();
    }

    /**
     * Unbind our connection and finished the service
     */
    public void finishService() {

        MainApplication.Logger.info(TAG_Class + "finish service");

        // The receiver is registered only after a successful bind, so on the early exit from
        // onCreate this field is still null.
        if (BroadcastReceiverNotification != null) {
            unregisterReceiver(BroadcastReceiverNotification);
        }
        // remove the notification
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID.NOTIFICATION_Channel_ID_integer);

        // When the bind in onCreate failed, unbindService throws IllegalArgumentException for the
        // unbound connection, and the catch logs it.
        try {
            if (connection_sytaVik != null) {
                MainApplication.Logger.info(TAG_Class + "unbind service sytaVik");
                unbindService(connection_sytaVik);
            }

        } catch (Exception e) {
            MainApplication.Logger.error(TAG_Class + "cannot unbind service, e:" + e.toString());
        }

        if (handler != null) {
            try {
                // A null token removes every pending message, so no retry, watchdog or timeout
                // timer fires after teardown.
                handler.removeCallbacksAndMessages(null);
                handler = null;
            } catch (Exception e) {
                MainApplication.Logger.error(TAG_Class + "error at finish, e:" + e.getMessage());
            }
        }

        // After this both handler and messenger are null, so later sends carry no replyTo.
        stopSelf();
        messenger = null;
    }

    /**
     * Bind the service to sytaVik so that we communicate
     */
    public boolean bind_to_Service_sytaVik() {
        try {
            // Bind the service
            Intent iBindService = new Intent();
            iBindService.putExtra("extern", getString(R.string.app_name));
            iBindService.setClassName("com.sytavik.sytavik", "com.sytavik.sytavik.Service_externe_Apps");   // explicit intent
            if (connection_sytaVik == null) {
                MainApplication.Logger.error(TAG_Class + "connection_sytaVik == null");
                return false;
            } else  if (bindService(iBindService, connection_sytaVik, 0)) {
                MainApplication.Logger.info(TAG_Class + "binding to sytaVik succeeded.");
                return true;
            } else {
                MainApplication.Logger.error(TAG_Class + "could not bind to sytaVik.");
                return false;
            }
        } catch (Exception e) {
            MainApplication.Logger.error(TAG_Class + "could not bind, e:" + e.toString());
            return false;
        }
    }

    private void createNotificationChannel() {
        // Channels exist only on API 26 and later. Creating an existing ID again updates its name
        // and description and leaves its importance as the user set it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            // Low importance shows the notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_ID.NOTIFICATION_Channel_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Only builds the notification into builder. The caller posts it through startForeground.
     */
    private void showNotification() {
        Intent intentMain = new Intent(this, MainActivity.class);
        intentMain.setAction(ACTION.MAIN_ACTION);
        // Opens MainActivity in a new task and clears any existing task of that activity.
        intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intentMain.setPackage(getPackageName());
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
        PendingIntent pendingIntentMain = PendingIntent.getActivity(this, 0, intentMain, PendingIntent.FLAG_IMMUTABLE);
        builder = new NotificationCompat.Builder(this, NOTIFICATION_ID.NOTIFICATION_Channel_ID)
                .setContentTitle(getString(R.string.app_name) + " V" + version)
                .setSilent(true)
                .setSmallIcon(R.drawable.ic_logo_sytavik_schwarz_weiss)
                .setColor(ContextCompat.getColor(this, R.color.colorknXpressoGruen))
                .setContentIntent(pendingIntentMain);
        // Failures while decoding the icon or adding the action are logged, and the builder
        // remains usable without them.
        try {
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notication_big);
            // Scales to 128 by 128 pixels without filtering.
            builder.setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intentCopyFiles = new Intent(this, Service_Framework.class);
                intentCopyFiles.setAction(ACTION.ACTION_COPY_LOGGER_FILES);
                intentCopyFiles.setPackage(getPackageName());
                // Tapping the action delivers ACTION_COPY_LOGGER_FILES back to onStartCommand of
                // this service.
                PendingIntent pendingIntentCopyFiles = PendingIntent.getService(this, 0, intentCopyFiles, PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Action action = new NotificationCompat.Action(null, getString(R.string.notification_text_copy_Logger_Files), pendingIntentCopyFiles);
                builder.addAction(action);
            }
        } catch (Exception e) {
            MainApplication.Logger.error(TAG_Class + "bei setLageIcon beim Notification bilder  e:" + e.toString());
        }
    }

    /**
     * Initialize object with parameters from sytaVik
     * Hier werden paramater empfangen
     */
    void set_Parameters(Message msg) {
        String[] parameter = null;
        Bundle BundleemfangsParameter;
        int id_geraet = -1;
        String Geraetname = "";

        if (msg.obj != null) {
            // A non-Bundle obj throws ClassCastException, and the handler's outer catch logs it.
            BundleemfangsParameter = (Bundle) msg.obj;
            parameter = BundleemfangsParameter.getStringArray(Externe_APPs_Konstanten.BUNDEL_Parameter);
            if (parameter != null) {
                parameters.add(Arrays.asList(parameter));
            }
            id_geraet = BundleemfangsParameter.getInt(Externe_APPs_Konstanten.BUNDEL_Element_ID);
            deviceids.add(id_geraet);
            Geraetname = BundleemfangsParameter.getString(Externe_APPs_Konstanten.BUNDEL_APP_Name_ggf_Geraet);
            devicenames.add(Geraetname);
        }
        if (parameter != null) {//local notify
            if (id_geraet != -1) {
                // Logs the first four entries only when there are at least four, so shorter arrays
                // cannot index past their end.
                if (parameter.length >= 4) {
                    MainApplication.Logger.info(TAG_Class + "Message WHAT__sytaVik_____nach_EXTERN_set_Objekte_Parameter received " + " " + parameter[0] + "   " + parameter[1] + "   " + parameter[2] + "   " + parameter[3] + "    ,ID:" + id_geraet);
                } else {
                    MainApplication.Logger.info(TAG_Class + "Message WHAT__sytaVik_____nach_EXTERN_set_Objekte_Parameter received  ,ID:" + id_geraet);
                }
            }
        } else {
            // This is logged whenever the parameter array is missing, even when an ID was read.
            MainApplication.Logger.error(TAG_Class + "Message WHAT__sytaVik_____nach_EXTERN_set_Objekte_Parameter received without ID:" + id_geraet);
        }

    }


    /**
     * Sends nothing when the names are null. The ID goes in arg1 and the three arrays go in the
     * Bundle, where a null types or flags array is stored as null.
     */
    void send_to_sytaVik_set_Objectname(int id, String[] Objectnames, int[] ObjectTypes, int[] ObjectFlags) {
        if (Objectnames != null) {
            try {
                Bundle bundle = new Bundle();
                // The key contains a trailing space. sytaVik must read exactly this key.
                bundle.putStringArray(Externe_APPs_Konstanten.BUNDEL_Objekt_NAME, Objectnames);
                bundle.putIntArray(Externe_APPs_Konstanten.BUNDEL_Objekt_Type, ObjectTypes);
                bundle.putIntArray(Externe_APPs_Konstanten.BUNDEL_Objekt_Flag, ObjectFlags);
                send_to_sytaVik(Message.obtain(null, WHAT_Extern.WHAT__sytaVik_____von__EXTERN_set_Objektname, id, 0, bundle));
            } catch (Exception e) {
                MainApplication.Logger.error(TAG_Class + "Fehler be end_to_sytaVik_get_Parameter e:" + e.toString());
            }
        }
    }

    /**
     * Sends the text under BUNDEL_Objekt_Info with the device ID in arg1. The handler uses it to
     * report "OK" after a device is set up.
     */
    void send_to_sytaVik_info(int id,String info) {

        Bundle bundle = new Bundle();
        bundle.putString(Externe_APPs_Konstanten.BUNDEL_Objekt_Info, info);
        send_to_sytaVik(Message.obtain(null, WHAT_Extern.WHAT__sytaVik_____von__EXTERN_set_Info, id, 0, bundle));
    }


    /**
     * Sends the URL and name under literal keys with message code 121 and the device ID in arg1.
     */
    void send_to_sytaVik_URL_from_WebView(int id, String URL, String Name_WebView) {
        Bundle bundle = new Bundle();
        bundle.putString("URL_WebView", URL);
        bundle.putString("Name_WebView",Name_WebView);
        send_to_sytaVik(Message.obtain(null, 121, id, 0, bundle));
    }


    /**
     * id is unboxed here, so a null Integer throws NullPointerException.
     */
    void send_to_sytaVik(int what, Integer id) {
        send_to_sytaVik(Message.obtain(null, what, id.intValue(), 0));
    }

    /**
     * Send data to the sytaVik service
     */
    void send_to_sytaVik(Message msg) {
        try {
            // Every outgoing message gets replyTo, so sytaVik's answers reach IncomingHandler.
            // After finishService, messenger is null and replies have no target.
            msg.replyTo = messenger; //  wir setzen in der Message messenger, daamit, die  eventuelle rueck meldung hier eingehen.
            // While not connected, messages are only logged and dropped, and nothing queues them.
            if (messenger_sytaVik != null) {
                messenger_sytaVik.send(msg);
            } else {
                MainApplication.Logger.error(TAG_Class + "could not send to sytaVik, what:" + msg.what + " messenger_sytaVik == null");
            }

        } catch (RemoteException e) {
            // the service has terminated
            MainApplication.Logger.error(TAG_Class + "exception sending to sytaVik, what:" + msg.what + "  e:" + e.toString());
        }
    }

    /**
     * This is referring to the service which is running in sytaVik
     */
    private class RemoteServiceConnection implements ServiceConnection {

        /**
         * Wraps sytaVik's binder and sends the first parameter request with only the app name.
         * Retries from the timer also send the package and service names.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is the messenger in sytaVik
            messenger_sytaVik = new Messenger(service);
            MainApplication.Logger.info(TAG_Class + "connected to sytaVik");
            Bundle bundle = new Bundle();
            bundle.putString(Externe_APPs_Konstanten.BUNDEL_APP_Name, getApplicationContext().getResources().getString(R.string.app_name));
            send_to_sytaVik(Message.obtain(null, WHAT_Extern.WHAT__sytaVik_____von__EXTERN_get_Parameter, bundle));// hole parameter
        }

        /**
         * Clearing the messenger makes later sends log instead of throwing. The service then tears
         * itself down instead of waiting for a reconnect.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            messenger_sytaVik = null;
            finishService();
        }
    }


    /**
     * Handles sytaVik's messages and this service's own timers. The outer catch keeps any single
     * message from breaking the handler, and returning true stops Handler from running its own
     * handleMessage.
     */
    private class IncomingHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            String[] mObjektwerte_von_sytaVik = null;
            Bundle mBundleValues;
            int geraete_id = -1;
            try {
                switch (msg.what) {
                    case WHAT_Extern.WHAT__sytaVik_____nach_EXTERN_set_Parameter:// parameters from sytaVik
                        MainApplication.Logger.info("got parameter.");
                        // An answer arrived, so the pending parameter retry is cancelled.
                        handler.removeMessages(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte);
                        set_Parameters(msg);
                        // Throws IndexOutOfBoundsException if no parameter array has ever arrived,
                        // and the outer catch logs it.
                        List<String> parameter = parameters.get(parameters.size() - 1);
                        if (!devicenames.isEmpty()) {
                            int id = deviceids.get(deviceids.size() - 1);
                            // Gets the messenger as it is at this moment. The device uses the most
                            // recent ID recorded by set_Parameters.
                            devices.add(new Device_notify(parameter, id, messenger_sytaVik, getApplicationContext()));
                        }
                        // Also true when no new device was built but earlier ones exist, in which
                        // case the last existing device is announced again.
                        if(!devices.isEmpty()) {
                            IDevice device = devices.get(devices.size() - 1);
                            // Returns string resource IDs. They are resolved here into names for
                            // sytaVik. An unknown ID throws Resources.NotFoundException, and the
                            // outer catch logs it.
                            int[] Object_ID__device = device.getObjectNames();
                            String[] ObjectNames = new String[Object_ID__device.length];

                            for (int i = 0; i < Object_ID__device.length; i++) {
                                // Builds one name per resource ID in the same order, so a device
                                // with 3 IDs produces 3 names at indexes 0 to 2.
                                ObjectNames[i] = getResources().getString(Object_ID__device[i]);
                            }

                            send_to_sytaVik_set_Objectname(device.getDeviceId(), ObjectNames, device.getObjectTypes(), device.getObjectFlags());
                            // Sent after the object names, so sytaVik receives the names before
                            // the "OK".
                            send_to_sytaVik_info(device.getDeviceId(),"OK");
                            handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Watchdog, 10000);// request object updates after 10 seconds
                        }
                        break;

                    case WHAT_Extern.WHAT__sytaVik_____nach_EXTERN_set_Objektwerte:// object values from sytaVik
                        try {
                            mBundleValues = (Bundle) msg.obj;
                            // Both arrays must be present. A missing array ends the case without
                            // changing any device.
                            mObjektwerte_von_sytaVik = mBundleValues.getStringArray(Externe_APPs_Konstanten.BUNDEL_Objekt_Wert_nach_Extern_von_sytaVik);
                            boolean[] Objekt_Uptate_Flag = mBundleValues.getBooleanArray(Externe_APPs_Konstanten.BUNDEL_Objekt_update_nach_Extern_von_sytaVik);

                            if(mObjektwerte_von_sytaVik == null || Objekt_Uptate_Flag == null) {
                                break;
                            } // incomplete values -> ignore

                            geraete_id = mBundleValues.getInt(Externe_APPs_Konstanten.BUNDEL_Element_ID);
                            // Null or empty values become "0", so devices never get null or "".
                            // For example, {null, "", "21.5"} becomes {"0", "0", "21.5"}.
                            for (int i =0;i< mObjektwerte_von_sytaVik.length;i++) {
                                if (mObjektwerte_von_sytaVik[i] == null ) {
                                    mObjektwerte_von_sytaVik[i] = "0";
                                } else
                                    if (mObjektwerte_von_sytaVik[i].isEmpty()) {
                                    mObjektwerte_von_sytaVik[i] = "0";
                                }
                            }
                            // Only the first device with a matching ID is updated. Values for an
                            // unknown ID are dropped without a log.
                            for (IDevice device : devices) {
                                if (device.getDeviceId() == geraete_id) {
                                    // Passes only the flagged indexes, each with its position. If
                                    // the flags array is longer than the values array,
                                    // ArrayIndexOutOfBoundsException is logged by the inner catch
                                    // after the earlier indexes have been applied.
                                    for (int i = 0; i < Objekt_Uptate_Flag.length; i++) {
                                        if (Objekt_Uptate_Flag[i]) {

                                            device.setObject(i, mObjektwerte_von_sytaVik[i]);

                                        }
                                    }
                                    break;
                                }
                            }

                        } catch (Exception ex) {
                            MainApplication.Logger.error(TAG_Class + "WHAT__sytaVik_____nach_EXTERN_set_Objektwerte, e:" + ex.toString());
                        }


                        break;

                    case WHAT_Extern.WHAT__sytaVik_____nach_EXTERN_APP_beenden:// sytaVik asks to terminate
                        finishService();  // finish service

                        break;
                    case 111:
                        handler.removeMessages(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte);
                        break;
                    // The reply schedules the next ping 10 seconds later, and the 22-second
                    // timeout from the previous ping stays armed until that ping rearms it.
                    // Example: a ping at 0 s arms the timeout for 22 s. A reply at 1 s schedules
                    // the ping at 11 s, which moves the timeout to 33 s. With no reply, the
                    // timeout fires at 22 s.
                    case WHAT_Extern.WHAT__sytaVik_____nach_EXTERN_Watchdog:
                        handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Watchdog, 10000);
                        break;
                    // This end-of-parameters message is accepted without action, so it does not
                    // hit the unknown-message log.
                    case WHAT_Extern.WHAT__sytaVik_____von__EXTERN_set_parameter_end:
                        break;
                    case WHAT_Extern.WHAT__sytaVik_____von__EXTERN_set_Logger_Level:// new logger level
                        MainApplication.Logger.error(TAG_Class + "Logger Level to Level: " +  ((Bundle) msg.obj).getString(Externe_APPs_Konstanten.BUNDEL_Logger_Level));
                        // msg.obj must be a Bundle. A null obj throws, and the outer catch logs
                        // it.
                        MainApplication.setLoggerLevel( ((Bundle) msg.obj).getString(Externe_APPs_Konstanten.BUNDEL_Logger_Level));
                        break;
                    case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Watchdog:// request update of all objects
                        // With no devices, no ping is sent and nothing is rescheduled. Polling
                        // resumes when a parameter reply schedules this timer again.
                        if(!devices.isEmpty()) {
                            IDevice device = devices.get(0);
                            Integer id = device.getDeviceId();
                            send_to_sytaVik(WHAT_Extern.WHAT__sytaVik_____von__EXTERN_Watchdog, id);
                            // Removing the timeout before rearming it keeps exactly one timeout
                            // pending.
                            handler.removeMessages(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt);
                            handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt, 22000);
                        }
                        break;
                    case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt:// sytaVik did not respond in time
                        MainApplication.Logger.error(TAG_Class + "sytaVik does not respond, finish service.");
                        finishService();
                        break;
                    case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte:// request parameters again
                        // The post-increment lets counts 0 to 3 resend, so there are four retries
                        // 2 seconds apart. The check at count 4 shows the toast and finishes.
                        if (countVersuche++ > 3) {
                            MainApplication.Logger.error(TAG_Class + "service can only be started by sytaVik.");
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.TOAST_APP_Start), Toast.LENGTH_LONG).show();
                            finishService();// finishservice call
                            break;
                        }
                        MainApplication.Logger.info(TAG_Class + "load again Parameter.");

                        Bundle bundle = new Bundle();
                        bundle.putString(Externe_APPs_Konstanten.BUNDEL_APP_Name, getApplicationContext().getResources().getString(R.string.app_name));
                        // Unlike the first request in onServiceConnected, the retry also names the
                        // package and service class.
                        bundle.putString(Externe_APPs_Konstanten.BUNDEL_Package_Name, getPackageName());
                        bundle.putString(Externe_APPs_Konstanten.BUNDEL_Service_Name, NameService);
                        send_to_sytaVik(Message.obtain(null, WHAT_Extern.WHAT__sytaVik_____von__EXTERN_get_Parameter, bundle));// hole parameter

                        handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte, 2000);
                        break;
                    case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Notification_empfangen:// pass notification to all devices
                        for (IDevice device : devices) {
                            // The handler's own path for notification intents, parallel to the
                            // broadcast receiver. msg.obj must be an Intent.
                            device.setNotification((Intent) msg.obj);
                        }
                        break;
                    case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Notification:// reset color and text of the notification
                        // Runs one second after a copy request to restore the original action
                        // label and green color.
                        setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files), ContextCompat.getColor(getApplicationContext(), R.color.colorknXpressoGruen));
                        break;
                    default:
                        MainApplication.Logger.error(TAG_Class + "unknown message, what:" + msg.what);
                }
            } catch (Exception ex) {
                MainApplication.Logger.error(TAG_Class + "fatal error, what:" + msg.what + ", e:" + ex.toString());
            }

            // Every message counts as handled, including unknown ones and those whose handling
            // threw.
            return  true;
        }
    }



    /**
     * Forwards each matching NOTIFICATION_LISTENER broadcast to all devices, as the
     * Notification_empfangen handler case does.
     */
    public class BroadcastReceiverNotification extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (IDevice device : devices) {
                device.setNotification(intent);
            }
        }
    }
}

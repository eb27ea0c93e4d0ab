package com.sytavik.sytavik_notify;

import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Forwards every posted notification as a broadcast limited to this app. Removals are not
 * forwarded.
 */
public class NotificationListenerService extends android.service.notification.NotificationListenerService {

    private final static String TAG_Class = "NotificationListenerService : ";

    /**
     * Untyped read of EXTRA_MESSAGES for SDK 24–32. Returns null below 24.
     */
    private Parcelable[] getParcelable(Bundle mBundle) {
        Parcelable[] expandedLines = null;
        if (Build.VERSION.SDK_INT >= 24)
            expandedLines = mBundle.getParcelableArray(Notification.EXTRA_MESSAGES);

        return expandedLines;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // implement the logic what to do with the notification info
        final String packageName = sbn.getPackageName();
        final int id = sbn.getId();
        final String tickerText = Objects.toString(sbn.getNotification().tickerText, null);
        String title = "";
        String text = "";
        final Bundle extras = sbn.getNotification().extras;
        List<String> stringList = new ArrayList<>();

        if (extras != null) {
            if (extras.containsKey(Notification.EXTRA_TITLE))
                title = Objects.toString(extras.getCharSequence(Notification.EXTRA_TITLE), null);

            // A missing or null text leaves text empty. requireNonNull turns null into an
            // exception that is swallowed here.
            try {
                if (extras.containsKey(Notification.EXTRA_TEXT))
                    text = Objects.requireNonNull(extras.getCharSequence(Notification.EXTRA_TEXT)).toString();
            } catch (Exception e) {
            }

            if (Build.VERSION.SDK_INT >= 24) {
                Parcelable[] mendges = null;
                if (Build.VERSION.SDK_INT >= 33)
                    mendges = extras.getSerializable(Notification.EXTRA_MESSAGES, Parcelable[].class);
                else
                    mendges = getParcelable(extras);

                if (mendges != null) {
                    for (Parcelable mMendge : mendges) {
                        // Each message is a Bundle. One without "text" adds null to the list.
                        Bundle msgBundle = (Bundle) mMendge;
                        stringList.add(Objects.toString(msgBundle.getCharSequence("text"), null));
                    }
                }
            }
        }

        // The list is copied to a String[] because the Intent extra takes an array.
        String arraytext[] = new String[stringList.size()];
        for (int i = 0; i < stringList.size(); i++)
            arraytext[i] = stringList.get(i);
        try {
        Intent intent = new Intent("com.sytavik.sytavik_notify.notificationlistener");
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        // These extra keys are the contract with the receiving side; keep them in step.
        intent.putExtra("Code_Notification_ID", id);
        intent.putExtra("Code_PackageName", packageName);
        intent.putExtra("Code_title", title);
        intent.putExtra("Code_tickerText", tickerText);
        intent.putExtra("Code_Text", text);
        intent.putExtra("Code_arrayText", arraytext);

        MainApplication.Logger.info(TAG_Class + "pack: {}   id: {}", packageName, id);
        sendBroadcast(intent);
        }
        catch (Exception e)
        {
            MainApplication.Logger.error(TAG_Class + " Fehler bei versenden von einem Broadcast  e:{}",e.getMessage());
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Only reads the active list and logs a trace line per entry. Nothing is sent.
        StatusBarNotification[] statusBarNotification = getActiveNotifications();

        if (statusBarNotification == null) return;
        if (statusBarNotification.length <= 0) return;

        for (int i = 0; i < statusBarNotification.length; i++) {
            MainApplication.Logger.trace("NotificationListenerService :  remove not implemetiert");
        }
    }
}

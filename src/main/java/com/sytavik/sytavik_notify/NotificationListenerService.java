/*
 * Receives every posted status-bar notification through the platform listener callbacks. It
 * forwards the posting package, id, title, ticker text, main text and per-message texts as a
 * broadcast with the Constants.NOTIFICATION_LISTENER action, delivered only within this package.
 * Missing fields stay empty or null instead of causing a failure. Removal callbacks only inspect
 * the currently active notifications and log.
 */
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

public class NotificationListenerService extends android.service.notification.NotificationListenerService {

    private final static String TAG_Class = "NotificationListenerService : ";

    /**
     * Pre-33 path for reading the messages array; it returns null below API 24.
     */
    private Parcelable[] getParcelable(Bundle mBundle) {
        Parcelable[] messages = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            messages = mBundle.getParcelableArray(Notification.EXTRA_MESSAGES);

        return messages;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // implement the logic what to do with the notification info
        final String packageName = sbn.getPackageName();
        final int id = sbn.getId();
        // tickerText and title become null, not "", when the notification has none. text stays ""
        // when absent, and any exception while reading it is swallowed.
        final String tickerText = Objects.toString(sbn.getNotification().tickerText, null);
        String title = "";
        String text = "";
        final Bundle extras = sbn.getNotification().extras;
        List<String> stringList = new ArrayList<>();

        if (extras != null) {
            if (extras.containsKey(Notification.EXTRA_TITLE))
                title = Objects.toString(extras.getCharSequence(Notification.EXTRA_TITLE), null);

            try {
                if (extras.containsKey(Notification.EXTRA_TEXT))
                    text = Objects.requireNonNull(extras.getCharSequence(Notification.EXTRA_TEXT)).toString();
            } catch (Exception e) {
            }

            // Messaging-style notifications keep one Bundle per message under EXTRA_MESSAGES. Each
            // bundle's "text" is collected in order, with a missing text stored as a null entry,
            // so three messages give a three-element arrayText.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Parcelable[] messages = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    messages = extras.getSerializable(Notification.EXTRA_MESSAGES, Parcelable[].class);
                else
                    messages = getParcelable(extras);

                if (messages != null) {
                    for (Parcelable message : messages) {
                        Bundle msgBundle = (Bundle) message;
                        stringList.add(Objects.toString(msgBundle.getCharSequence("text"), null));
                    }
                }
            }
        }

        // Copies the list into a String[] so it can travel as a string-array extra. The array is
        // empty for notifications without messages.
        String arraytext[] = new String[stringList.size()];
        for (int i = 0; i < stringList.size(); i++)
            arraytext[i] = stringList.get(i);
        try {
        Intent intent = new Intent(Constants.NOTIFICATION_LISTENER);
        // setPackage limits delivery to receivers in this app. A failure while sending is logged
        // with its message only.
        intent.setPackage(getPackageName());
        intent.putExtra(Constants.NOTIFICATION_CODE_NotifikationID, id);
        intent.putExtra(Constants.NOTIFICATION_CODE_PackageName, packageName);
        intent.putExtra(Constants.NOTIFICATION_CODE_title, title);
        intent.putExtra(Constants.NOTIFICATION_CODE_tickerText, tickerText);
        intent.putExtra(Constants.NOTIFICATION_CODE_Text, text);
        intent.putExtra(Constants.NOTIFICATION_CODE_arrayText, arraytext);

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
        // Only queries the active notifications. It returns when there are none and otherwise
        // writes one trace line per active notification, for example four lines for four.
        StatusBarNotification[] statusBarNotification = getActiveNotifications();

        if (statusBarNotification == null) return;
        if (statusBarNotification.length <= 0) return;

        for (int i = 0; i < statusBarNotification.length; i++) {
            MainApplication.Logger.trace("NotificationListenerService :  remove not implemetiert");
        }
    }
}

package com.sytavik.sytavik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * Stand-in for the host app's service (com.sytavik.sytavik/.Service_externe_Apps), another program
 * that can't be had here. Under Robolectric it answers the plug-in's Messenger messages: 102 with
 * 100 and the device parameters it was given, 119 with 120. It binds back to the plug-in's service
 * named in the bind's extras, and keeps and prints every message it gets.
 */
public class HostAppStandIn {

    public static final ComponentName COMPONENT =
            new ComponentName("com.sytavik.sytavik", "com.sytavik.sytavik.Service_externe_Apps");

    /** Every message received, as copies. */
    public final List<Message> received = new ArrayList<>();
    /** Whether 119 gets its 120. */
    public boolean answerHeartbeat = true;

    private final String[] parameter;
    private final int elementId;
    private final String geraet;
    private final Function<Intent, IBinder> android;
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handle));
    private Messenger plugIn;

    /**
     * @param parameter the device's four parameters; null leaves 102 unanswered
     * @param android   what Android does with a bind to the plug-in's service: the intent goes to
     *                  the running service's onBind, whose binder comes back
     */
    public HostAppStandIn(String[] parameter, int elementId, String geraet, Function<Intent, IBinder> android) {
        this.parameter = parameter;
        this.elementId = elementId;
        this.geraet = geraet;
        this.android = android;
    }

    /** Binds to the host app's service reach this stand-in. */
    public void register(Application app) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(COMPONENT), COMPONENT, messenger.getBinder());
    }

    /** As the host app does on a bind: binds back to the service that the bind's extras name. */
    public void bindBack(Application app) {
        for (Intent bind : shadowOf(app).getAllStartedServices()) {
            if (COMPONENT.equals(bind.getComponent())) {
                Intent back = new Intent().setClassName(bind.getStringExtra("Package_Name"), bind.getStringExtra("Service_Name"));
                plugIn = new Messenger(android.apply(back));
                return;
            }
        }
    }

    /** Sends a message to the plug-in's service over the bind-back. */
    public void send(int what, Bundle data) throws RemoteException {
        Message msg = Message.obtain(null, what, data);
        msg.replyTo = messenger;
        plugIn.send(msg);
    }

    private boolean handle(Message msg) {
        received.add(Message.obtain(msg));
        System.out.println("host app stand-in got " + describe(msg));
        Message answer = null;
        if (msg.what == 102 && parameter != null) {
            Bundle bundle = new Bundle();
            bundle.putStringArray("Parameter", parameter);
            bundle.putInt("Element_ID", elementId);
            bundle.putString("Geraet", geraet);
            answer = Message.obtain(null, 100, bundle);
        } else if (msg.what == 119 && answerHeartbeat) {
            answer = Message.obtain(null, 120);
        }
        if (answer != null) {
            try {
                msg.replyTo.send(answer);
            } catch (RemoteException e) {
                System.out.println("host app stand-in cannot answer " + msg.what + ": " + e);
            }
        }
        return true;
    }

    private static String describe(Message msg) {
        Bundle b = msg.obj instanceof Bundle ? (Bundle) msg.obj : new Bundle();
        switch (msg.what) {
            case 107:
                return "107 device " + msg.arg1 + " names " + Arrays.toString(b.getStringArray("Objekt_NAME "))
                        + " types " + Arrays.toString(b.getIntArray("Objekt_Type")) + " flags " + Arrays.toString(b.getIntArray("Objekt_Flag"));
            case 103:
                return "103 device " + msg.arg1 + " info " + b.getString("Info");
            case 101:
                return "101 device " + msg.arg1 + " object " + msg.arg2 + " value " + b.getString("Objekt_Wert_to_sytaVik");
            default:
                return msg.what + " arg1 " + msg.arg1 + " " + b;
        }
    }
}

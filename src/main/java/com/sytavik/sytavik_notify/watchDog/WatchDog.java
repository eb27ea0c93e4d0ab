package com.sytavik.sytavik_notify.watchDog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sytavik.sytavik_notify.Externe_APPs_Konstanten;
import com.sytavik.sytavik_notify.MainApplication;
import com.sytavik.sytavik_notify.R;

/**
 * Meldet diese APP bei der WatchDog-APP an und wieder ab. Die WatchDog-APP startet die APP mit
 * dem Extra "Start"="WatchDog" neu und beendet sie mit "Finish" (siehe MainActivity).
 */
public class WatchDog {

	/** Klassen-Name für Logger-Ausgabe. */
	private static final String TAG_Class = "WatchDog : ";

	/** Paket und Service der WatchDog-APP. */
	public static final String PACKAGE_WatchDog = "com.sytavik.sytavik_watchdog";
	public static final String SERVICE_WatchDog = "com.sytavik.sytavik_watchdog.Service_WatchDog";

	/** Message-Codes an die WatchDog-APP. */
	public static final int WHAT_anmelden = 1;
	public static final int WHAT_abmelden = 2;

	private final Context context;
	private final ServiceConnection connection = new WatchDogConnection();
	/** Antworten der WatchDog-APP werden nur geloggt. */
	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
		MainApplication.Logger.info(TAG_Class + "Meldung vom WatchDog, what:{}", msg.what);
		return true;
	}));
	private Messenger messenger_WatchDog;
	private boolean gebunden = false;

	public WatchDog(final Context context) {
		this.context = context;
	}

	/** Bindet an den Service der WatchDog-APP; nach dem Verbinden wird diese APP angemeldet. */
	public void bind_to_WatchDog() {
		final Intent intent = new Intent();
		intent.setClassName(PACKAGE_WatchDog, SERVICE_WatchDog);
		try {
			gebunden = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			MainApplication.Logger.error(TAG_Class + "Fehler beim Binden, e:{}", String.valueOf(e));
			gebunden = false;
		}
		if (!gebunden) {
			MainApplication.Logger.error(TAG_Class + "WatchDog nicht vorhanden");
		}
	}

	/** Meldet diese APP beim WatchDog ab und löst die Bindung; ohne Bindung geschieht nichts. */
	public void abmelden() {
		if (!gebunden) return;
		send_to_WatchDog(WHAT_abmelden);
		context.unbindService(connection);
		gebunden = false;
		messenger_WatchDog = null;
	}

	private void send_to_WatchDog(final int what) {
		if (messenger_WatchDog == null) return;
		final Bundle bundle = new Bundle();
		bundle.putString(Externe_APPs_Konstanten.BUNDEL_Package_Name, context.getPackageName());
		bundle.putString(Externe_APPs_Konstanten.BUNDEL_APP_Name, context.getString(R.string.app_name));
		final Message msg = Message.obtain(null, what, bundle);
		msg.replyTo = messenger;
		try {
			messenger_WatchDog.send(msg);
		} catch (RemoteException e) {
			MainApplication.Logger.error(TAG_Class + "kann nicht an WatchDog senden, what:{} e:{}", what, String.valueOf(e));
		}
	}

	private class WatchDogConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			MainApplication.Logger.info(TAG_Class + "mit WatchDog verbunden");
			messenger_WatchDog = new Messenger(service);
			send_to_WatchDog(WHAT_anmelden);
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			MainApplication.Logger.info(TAG_Class + "WatchDog getrennt");
			messenger_WatchDog = null;
		}
	}
}

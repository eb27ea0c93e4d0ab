package com.sytavik.sytavik_notify;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

/**
 * Basisklasse für externe Geräte: bündelt die geräteübergreifenden Aufgaben
 * wie das Senden von Objektwerten an sytaVik.
 */

class DeviceMain {

	/** Klassen-Name für Logger-Ausgabe. */
	private final String TAG_Class = "DeviceMain: ";

	/** Eindeutige ID dieses Gerätes für sytaVik. */
	private final int ID;

	/** Messenger für die Kommunikation mit sytaVik. */
	private final Messenger messenger;

	/** Context für Oberflächenkommunikation. */
	private final Context context;

	/**
	 * Konstruktor von Externe Geräte - für die Basisklasse definieren.
	 * 
	 * @param deviceID
	 *            ID des Gerätes für sytaVik
	 * @param messenger
	 *            messenger für die Kommunikation mit sytaVik
	 * @param context
	 *            Context für Oberflächenkommunikation mit dem Externen Framework
	 */
	DeviceMain(final Integer deviceID, final Messenger messenger, final Context context) {
		MainApplication.Logger.info(this.TAG_Class + " Konstruktor id:" + deviceID);
		// ID übernehmen
		this.ID = deviceID;

		// Objekte übernehmen
		this.messenger = messenger;

		// Objekte übernehmen
		this.context = context;
	}

	/**
	 * gibt die ID des Gerätes zurück.
	 * 
	 * @return id
	 */
	int getID() {
		return this.ID;
	}

	/**
	 * Sende des Objekt Werte vom External APP Device nach sytaVik.
	 * 
	 * @param objektID
	 *            = ObjektID im Framework - nicht die Objekt ID der Geräte/APP
	 * @param objektWert
	 *            = konvertierter Wert als String für das ObjektID bzw. GroupAddress
	 */
	void sendValue_sytaVik(final int objektID, final String objektWert) {
		Bundle bundle;
		Message msg;

		// arg1 carries this device's ID, arg2 the object ID, and the bundle holds the value as a
		// string.
		bundle = new Bundle();
		bundle.putString(Externe_APPs_Konstanten.BUNDEL_Objekt_Wert_von_Extern_nach_sytaVik, objektWert);
		// Message.obtain reuses a pooled message. No target handler is set because delivery goes
		// through the messenger.
		msg = Message.obtain(null, Externe_APPs_Konstanten.WHAT_Extern.WHAT__sytaVik_____von__EXTERN_send_Objekt, this.getID(), objektID, bundle);
		this.send_to_sytaVik(msg);
	}

	// ###############################
	// allgemeine private Methoden
	// ###############################
	/**
	 * Nachricht an sytaVik senden.
	 * 
	 * @param message
	 *            Nachricht, welche an sytaVik gesendet werden soll.
	 */
	private void send_to_sytaVik(final Message message) {
		try {
			// The reply address is set on every message just before sending, so callers need not
			// set it.
			message.replyTo = this.messenger;
			this.messenger.send(message);
		} catch (RemoteException e) {
			// A failed send is only logged and shown as a toast. The caller gets no signal and the
			// value is not retried.
			MainApplication.Logger.error(this.TAG_Class + "could not send to sytaVik, what:" + message.what + ", e:" + e);
			Toast.makeText(this.context, "error" + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

}

package com.sytavik.sytavik_notify;

import android.content.Intent;

/**
 * 
 * Allgemeine Geräte-Schnittstelle: so sehen die Services (ServiceFramework) ihre Geräte.
 *    
 */

public interface IDevice {

	/** ID des Gerätes für sytaVik. */
	int getDeviceId();

	/** String-Ressourcen-IDs der Objekt-Namen für die sytaVik-Oberfläche. */
	int[] getObjectNames();

	/** Objekt-Typen (KNX DPT) für sytaVik. */
	int[] getObjectTypes();

	/** Objekt-Flags für sytaVik. */
	int[] getObjectFlags();

	/** Eine empfangene Notification (Broadcast des NotificationListenerService) auswerten. */
	void setNotification(Intent intent);

	/** Einen Objektwert von sytaVik setzen. */
	void setObject(int objectNr, String value);

}

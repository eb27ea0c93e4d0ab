package com.sytavik.sytavik_notify;

/**
 * Typische Werte und Konstanten für die sytaVik - Addition.
 */
class Constants {

	/* Bundeln der Notification für sytaVik */
	static final String NOTIFICATION_CODE_PackageName  = "Code_PackageName";
	/**
	 * Device_notify.setNotification reads the intent extras under these keys, so the sender of
	 * that intent must use the same strings.
	 */
	static final String NOTIFICATION_CODE_NotifikationID  = "Code_Notification_ID";
	static final String NOTIFICATION_CODE_title  = "Code_title";
	static final String NOTIFICATION_CODE_tickerText  = "Code_tickerText";
	static final String NOTIFICATION_CODE_Text  = "Code_Text";
	static final String NOTIFICATION_CODE_arrayText  = "Code_arrayText";

	/* Listener für die Notifications */
	static final String NOTIFICATION_LISTENER = "com.sytavik.sytavik_notify.notificationlistener";

	/* Index der einzelnen Parameter eines Gerätes. */
	static final int INDEX_PARAM_WOHER = 0;
 	/**
 	 * These are positions in the device parameter list; Device_notify checks the list size before
 	 * reading each one.
 	 */
 	static final int INDEX_PARAM_TITEL = 1;
	static final int INDEX_PARAM_TEXT = 2;
	static final int INDEX_PARAM_SENDENDER_WERT_DPT1 = 3;

 }

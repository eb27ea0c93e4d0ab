package com.sytavik.sytavik_notify;

/**
 * Message codes must stay distinct, because a Message is identified by its what field. The bundle
 * keys must match on both sides of the messenger.
 */
public class Externe_APPs_Konstanten {

	/** Konstanten für die generelle Kommunikation. */
	private static final int KOMMUNIKATIONS_FLAG_Kommunikation = 1;

	private static final int KOMMUNIKATIONS_FLAG_Lesen = 2;

	/** The flags are single bits, so they can be combined. */
	private static final int KOMMUNIKATIONS_FLAG_Uebertragen = 8;

	// Kommunikation + Lesen + Übertragen
	static final int KOMMUNIKATIONS_help_lesen = KOMMUNIKATIONS_FLAG_Kommunikation | KOMMUNIKATIONS_FLAG_Lesen | KOMMUNIKATIONS_FLAG_Uebertragen;

	// Typ Nummer gemäß KNX DPT
	static final int OBJEKT_TYPE_DPT1 = 1;

	/**
	 * These equal the KNX main datapoint types: 1 is a boolean, 5 an unsigned 8-bit value, 9 a
	 * 2-byte float and 16 a 14-character string. This is why Device_notify scales to 0..255 and
	 * cuts text at 14 characters.
	 */
	static final int OBJEKT_TYPE_DPT5 = 5;

	static final int OBJEKT_TYPE_DPT9 = 9;

	static final int OBJEKT_TYPE_DPT16 = 16;

	/** Bundeln für den Service. */
	// Bundeln Service-Name
	static final String BUNDEL_Service_Name = "Service_Name";

	// BundelnPackage Name
	public static final String BUNDEL_Package_Name = "Package_Name";

	// Bundeln für APP-Name
	public static final String BUNDEL_APP_Name = "APP_Name";

	static final String BUNDEL_APP_Name_ggf_Geraet = "Geraet";

	// Bundeln für Info-
	static final String BUNDEL_Objekt_Info = "Info";

	// Bundeln Parameter-
	static final String BUNDEL_Parameter = "Parameter";

	// Bundeln für das Loggersystem
	static final String BUNDEL_Logger_Level = "Logger_Level";

	// Bundeln für 1er Objekt
	static final String BUNDEL_Objekt_NAME = "Objekt_NAME ";

	static final String BUNDEL_Objekt_Type = "Objekt_Type";

	static final String BUNDEL_Objekt_Flag = "Objekt_Flag";

	// Objekt-ID-Nummer zur Bestimmung, welches Objekt betrachtet werden soll
	static final String BUNDEL_Element_ID = "Element_ID";

	// Objekt Wert von Extern nach sytaVik
	static final String BUNDEL_Objekt_Wert_von_Extern_nach_sytaVik = "Objekt_Wert_to_sytaVik";

	// Objekt-Aktualisierung von sytaVik nach Extern
	static final String BUNDEL_Objekt_update_nach_Extern_von_sytaVik = "Objekt_update_from_sytaVik";

	// Objekt Wert von sytaVik nach Extern
	static final String BUNDEL_Objekt_Wert_nach_Extern_von_sytaVik = "Objekt_Wert_from_sytaVik";

	/** Action vom ExternenService für den Dienst. */
	public interface ACTION {
		String MAIN_ACTION = "com.sytavik.sytavik_framework.action.main";

		String STARTFOREGROUND_ACTION = "com.sytavik.sytavik_framework.action.startforeground";

		String STOPFOREGROUND_ACTION = "com.sytavik.sytavik_framework.action.stopforeground";

		// Zum kopieren für das Loggersystem
		String ACTION_COPY_LOGGER_FILES = "com.sytavik.sytavik_framework.action.copyLoggerFiles";

		// Zum beenden des Dienstes
		String STOP_Service = "StopService";


	}
	
	/** Allgemeine Notification ID für sytaVik. */
	public interface NOTIFICATION_ID {
		/**
		 * The channel ID string and the integer notification ID are separate values. Keeping both
		 * constant lets the same channel and notification be reused instead of duplicated.
		 */
		public final static String NOTIFICATION_Channel_ID = "sytaVik";
		public final static int NOTIFICATION_Channel_ID_integer = 209;

	}

	/** Message-Codes zwischen sytaVik und externen Services. */
	static class WHAT_Extern {

		/** Sende Objektwert von Extern nach sytaVik. */
		static final int WHAT__sytaVik_____von__EXTERN_send_Objekt = 101;

		/** Setzen der emfangenen Parameter - generelle Kommunikations Parser. */
		static final int WHAT__sytaVik_____nach_EXTERN_set_Parameter = 100;

		/** Setzen der Objektwerte von sytaVik nach EXTERN. */
		static final int WHAT__sytaVik_____nach_EXTERN_set_Objektwerte = 108;

		/** Setzen des Parameter-Endes: beim senden des letzten Parameterst. */
		static final int WHAT__sytaVik_____von__EXTERN_set_parameter_end = 122;

		/** Setzen der Logger-level. */
		static final int WHAT__sytaVik_____von__EXTERN_set_Logger_Level = 126;

		/** Setzen der Objekt-Namen. */
		static final int WHAT__sytaVik_____von__EXTERN_set_Objektname = 107;

		/** Abfrage der Parameter. */
		static final int WHAT__sytaVik_____von__EXTERN_get_Parameter = 102;

		/** Setzen der Info. */
		static final int WHAT__sytaVik_____von__EXTERN_set_Info = 103;

		/** Meldung von APP-Beenden von sytaVik nach EXTERN. */
		static final int WHAT__sytaVik_____nach_EXTERN_APP_beenden = 105;

		/** Timer-Meldung für den Watchdog. */
		static final int WHAT__EXTERN________nach_EXTERN_Timer_Watchdog = 1002;

		/** Watchdog - gesamt: verwendet um die Gesamtprozesszeit zu überwachen. */
		static final int WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt = 1001;

		/** Timer-Meldung: prüfen, ob die APP gestartet ist. */
		static final int WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte = 1000;

		/** Setzen der Watchdog Aktive Meldung. */
		static final int WHAT__sytaVik_____nach_EXTERN_Watchdog = 120;

		/** Watchdog-Meldung an sytaVik. */
		static final int WHAT__sytaVik_____von__EXTERN_Watchdog = 119;

		/** Timer-Notification. */
		static final int WHAT__EXTERN________nach_EXTERN_Timer_Notification = 1005;

		/** Notification empfangen. */
		static final int WHAT__EXTERN________nach_EXTERN_Notification_empfangen = 1003;

		/** Anmeldung Timer bei Watchdog**/
		public static final int WHAT__EXTERN________nach_Timer_an_Watchdog_anmelden = 1023;
	}
}

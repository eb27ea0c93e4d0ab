package com.sytavik.sytavik_notify;

import android.content.Context;
import android.content.Intent;
import android.os.Messenger;

import java.util.List;

/**
 * Konkretes Externes Gerät notify: wertet empfangene Notifications aus und sendet Werte an sytaVik.
 */
public class Device_notify extends DeviceMain implements IDevice {

    /**
     * Klassen Name für das Loggingsystem.
     */
    private static final String TAG_Class = "Device_notify : ";

    /**
     * Objekt Parameter für Geräte.
     */
    private final List<String> parameter;

    /**
     * Startzeitpunkt; Notifications werden erst 10 Sekunden danach ausgewertet.
     */
    private final long startTime;

    /**
     * Geräte-/Objekt-Namen für sytaVik - Oberfläche.
     */
    private final int[] ObjectNames = new int[]{R.string.Object_notify_Bedingung_erfuellt, R.string.Object_notify_Value_DPT5, R.string.Object_notify_Value_DPT9,
            R.string.Object_notify_Value_DPT16};

    /**
     * Objekte Typen für sytaVik - Oberfläche.
     */
    private final int[] ObjectTypes = new int[]{Externe_APPs_Konstanten.OBJEKT_TYPE_DPT1, Externe_APPs_Konstanten.OBJEKT_TYPE_DPT5, Externe_APPs_Konstanten.OBJEKT_TYPE_DPT9,
            Externe_APPs_Konstanten.OBJEKT_TYPE_DPT16};

    /**
     * Objekte Flag für sytaVik - Oberfläche.
     */
    private final int[] ObjectFlags = new int[]{Externe_APPs_Konstanten.KOMMUNIKATIONS_help_lesen, Externe_APPs_Konstanten.KOMMUNIKATIONS_help_lesen,
            Externe_APPs_Konstanten.KOMMUNIKATIONS_help_lesen, Externe_APPs_Konstanten.KOMMUNIKATIONS_help_lesen};

    /**
     * Index für den Zugriff auf ganz bestimmte Objekte - ob dataPoints des Device.
     */
    /** Erkennung Bedingung wurde erfüllt - wahr/falsch. */
    private static final int INDEX_OBJECT_BEDINGUNG_ERFUELLT = 0;

    /** die Zahl zwischen < und > umgerechnet auf einen Wert von 0 - 255. */
    private static final int INDEX_OBJECT_Value_DPT5 = 1;
    /** den erkannten Wert weiterschicken. */
    private static final int INDEX_OBJECT_Value_DPT9 = 2;
    /** den erkannten Text als String an sytaVik. */
    private static final int INDEX_OBJECT_Value_DPT16 = 3;


    /**
     * Konstruktor des Gerätes notify.
     *
     * @param parameter   A list contains device setup parameters
     * @param deviceID    eindeutige ID für dieses Gerät zu definieren
     * @param messenger   messenger für die Kommunikation mit sytaVik
     * @param context     Context für Oberflächenkommunikation mit dem Externen Framework
     */
    Device_notify(final List<String> parameter, final Integer deviceID, final Messenger messenger, final Context context) {

        // Basisklasse übernehmen/initialisiseren
        super(deviceID, messenger, context);

        // Objekt Parameters übernehmen
        this.parameter = parameter;

        // setNotification ignores notifications that arrive within 10 000 ms of this moment.
        startTime = System.currentTimeMillis();
    }

    // #####################################################################################################
    // #
    // # Implementierung von IDevice
     // #
    // #####################################################################################################
    /* (non-Javadoc)
     * @see com.sytavik.sytavik_notify.IDevice#getDeviceId()
     */
    @Override
    public int getDeviceId() {
        return this.getID();
    }

    /* (non-Javadoc)
     * @see com.sytavik.sytavik_notify.IDevice#getObjectNames()
     */
    @Override
    public int[] getObjectNames() {
        // The name, type and flag arrays are parallel: entry i of each describes object i,
        // matching the INDEX_OBJECT_* constants. The internal arrays are returned, so changing
        // them changes this device.
        return this.ObjectNames;
    }

    /* (non-Javadoc)
     * @see com.sytavik.sytavik_notify.IDevice#getObjectTypes()
     */
    @Override
    public int[] getObjectTypes() {
        return this.ObjectTypes;
    }

    /* (non-Javadoc)
     * @see com.sytavik.sytavik_notify.IDevice#getObjectFlags()
     */
    @Override
    public int[] getObjectFlags() {
        return this.ObjectFlags;
    }

    /* (non-Javadoc)
     * @see com.sytavik.sytavik_notify.IDevice#setNotification(android.content.Intent)
     */
    @Override
    public void setNotification(final Intent intent) {

        // nur wenn die Zeit größer als die definierte Zeit ist weitermachen, es ist für das
        // Starten der APP phase.
        if (System.currentTimeMillis() >= startTime + 10000L) {

            // Bundles empfangen
            final StringBuilder stringBuilder = new StringBuilder();
            // For a matching notification, values go out in this order: object 0 gets the trigger
            // value, object 3 the text, then objects 2 and 1 the bracketed number.
            int notifikationsID;
            String packageName;
            String ticker;
            String title;
            String text;
            String[] texte;

            // Dann Werte/Extra's in Variablen übernehmen
            notifikationsID = intent.getIntExtra(Constants.NOTIFICATION_CODE_NotifikationID, -1);
            // A missing string extra comes back as null and a missing ID as -1. The checks below
            // treat null as no restriction.
            packageName = intent.getStringExtra(Constants.NOTIFICATION_CODE_PackageName);
            title = intent.getStringExtra(Constants.NOTIFICATION_CODE_title);
            ticker = intent.getStringExtra(Constants.NOTIFICATION_CODE_tickerText);
            text = intent.getStringExtra(Constants.NOTIFICATION_CODE_Text);
            texte = intent.getStringArrayExtra(Constants.NOTIFICATION_CODE_arrayText);

            // Array Text in String übertragen
            if (null != texte) {
                // Check auf nicht null
                for (final String txt : texte) {
                    // Every element, the last one included, is followed by ", ", and a null
                    // element is logged as "null".
                    stringBuilder.append(txt);
                    stringBuilder.append(", ");
                }
            }

            // Trace der Meldung schreiben

            MainApplication.Logger.info(TAG_Class + "Pack: : {}, notifikationsID: {}, title: {}, ticker: {}, text: {}, texte: {}", packageName, notifikationsID, title,
                    ticker, text, stringBuilder);

            /** Bedingungsprüfung der einzelnen Bedingungen. ob die Notification von der gesuchten Absahe ist */
            boolean b_Notification_Ausloeser;
            // Each condition starts true and stays true when its parameter is missing or empty, or
            // when the notification field is null. Otherwise it needs a case-insensitive substring
            // match, so parameter "Mail" matches title "New mail".
            boolean b_Bedingung_Package_name = true;
            boolean b_Bedingung_Titel = true;
            // When all three conditions hold, object 0 gets parameter 3, or "1" if that parameter
            // is missing or empty.
            boolean b_Bedingung_Text = true;

            // Prüfung der Notification von welchem package und Titel es kommt
            // Package selber auf gleichen Wert prüfen
            if (!parameter.isEmpty() && packageName != null && parameter.get(Constants.INDEX_PARAM_WOHER) != null
                    && !parameter.get(Constants.INDEX_PARAM_WOHER).isEmpty()
                    && !packageName.toLowerCase().contains(parameter.get(Constants.INDEX_PARAM_WOHER).toLowerCase())) {
                // Package hat nicht dieselbe Meldung
                b_Bedingung_Package_name = false;
            }

            // Title selber auf gleichen Wert prüfen
            if (parameter.size() > 1 && title != null && parameter.get(Constants.INDEX_PARAM_TITEL) != null && !parameter.get(Constants.INDEX_PARAM_TITEL).isEmpty()
                    && !title.toLowerCase().contains(parameter.get(Constants.INDEX_PARAM_TITEL).toLowerCase())) {
                // Titel hat nicht dieselbe Meldung
                b_Bedingung_Titel = false;
            }

            // Text selber auf gleichen Wert prüfen
            if (parameter.size() > 2 && text != null && parameter.get(Constants.INDEX_PARAM_TEXT) != null && !parameter.get(Constants.INDEX_PARAM_TEXT).isEmpty()
                    && !text.toLowerCase().contains(parameter.get(Constants.INDEX_PARAM_TEXT).toLowerCase())) {
                // Text hat nicht dieselbe Meldung
                b_Bedingung_Text = false;
            }

            // Wenn jetzt noch diese Bedingungen wahr sind, dann kann die Meldung weitergegeben werden.
            b_Notification_Ausloeser = b_Bedingung_Package_name && b_Bedingung_Titel && b_Bedingung_Text;

            // Auslösefall erkannt
            if (b_Notification_Ausloeser) {
                // Bedingung  ist erfüllt

                MainApplication.Logger.info(TAG_Class + "Auslösebedingung erfüllt");

                // Prüfung ob ein Sendewert gegeben ist, ansonsten wird es auf 1 gelegt.
                final String Wert = parameter.size() > 3 && parameter.get(Constants.INDEX_PARAM_SENDENDER_WERT_DPT1) != null
                        && !parameter.get(Constants.INDEX_PARAM_SENDENDER_WERT_DPT1).isEmpty() ? parameter.get(Constants.INDEX_PARAM_SENDENDER_WERT_DPT1) : "1";

                // Wert an Objekt 0 senden und weiternschicken, bei bedingung_erfüllt
                sendObjectValue(Device_notify.INDEX_OBJECT_BEDINGUNG_ERFUELLT, Wert);

                // Werte innerhalb des Textes bekommen und weiterverarbeiten
                if (null != text) {
                    // Mindestens muss ein String vorliegen ansonsten kann die Meldung nicht verarbeitet werden.

                    final int start = text.indexOf('<');
                    // Both brackets are searched in the full text before it is cut to 14
                    // characters, and the check below drops a pair whose '>' falls beyond the cut.
                    // Only the first '<' and the first '>' count, so "a>b<7>" yields no value.
                    final int end = text.indexOf('>');

                    // Zulange Texte verhindern, da Maximale Stringlänge ist 14 begrenzt
                    if (text.length() > 14) {
                        // suche nur in den ersten 14 Zeichen
                        text = text.substring(0, 14);
                    }

                    // gekürzten Text als DPT16 senden
                    sendObjectValue(Device_notify.INDEX_OBJECT_Value_DPT16, text);

                    // innerhalb der Klammern liegt Wert, denn diesen dann auch auswerten und weiterschicken
                    if (start != -1 && end != -1 && start < end && end < text.length()) {
                        // innerhalb der Klammern liegt Wert, denn diesen dann auch auswerten
                        String value = text.substring(start + 1, end);

                        // For example, "Temp <21,5>" gives value "21,5", while "<>" sends no
                        // number.
                        if (!value.isEmpty()) {
                            /** den Wert auf zwei Arten weiterschicken, Zahlentyp dpt5 und Fließkommatyp dpt9 */
                            try {
                                // A decimal comma becomes a point, so "21,5" parses as 21.5, and
                                // object 2 gets this rewritten string rather than the parsed
                                // float. Text that does not parse throws, and then neither number
                                // is sent.
                                value = value.replaceAll(",", ".");
                                final float wert_Zahl_DPT9 = Float.parseFloat(value);

                                // dpt9
                                sendObjectValue(Device_notify.INDEX_OBJECT_Value_DPT9, value);

                                // Zahlen DPT sind zwischen 0 und 255, also den Zahlenwert konvertieren in 100%-Wert
                                final int wert_Zahl_DPT5 = Math.round(2.55f * wert_Zahl_DPT9);

                                // The number is read as a percent, so 20 gives 51 and 100 gives
                                // 255. Results outside 0..255, such as from -1 or 120, are dropped
                                // silently, although object 2 has already been sent.
                                if (wert_Zahl_DPT5 >= 0 && wert_Zahl_DPT5 <= 255) {
                                    sendObjectValue(Device_notify.INDEX_OBJECT_Value_DPT5, Integer.toString(wert_Zahl_DPT5));
                                }
                            } catch (final Exception e) {
                                // Any exception here is only logged; objects 0 and 3 have already
                                // been sent.
                                MainApplication.Logger.error(TAG_Class + "Fehler in Umkonvertrierung vom Wert Wert = {}   e:{}", value, e.getMessage());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * no values to set
     */
    @Override
    public void setObject(int objectNr, String value) {

    }

     // ###############################
     // # allgemeine private Methoden ++++++++++++++++++++++++++++++++++++++++++++++++++
     // ###############################
    /**
     * Sende Objekt-Werte/Zustände vom External APP Device nach sytaVik.
     *
     * @param objektNummerAusGattung : ID des Objekt, dessen Wert gesendet werden soll.
     * @param sendeWert              : Wert, welcher in einem String verpackt ist für das vorgegebene Objekt.
     */
    private void sendObjectValue(final int objektNummerAusGattung, final String sendeWert) {

        // Sende an das sytaVik den Wert
        this.sendValue_sytaVik(objektNummerAusGattung, sendeWert);
        // This is logged after the send call even when the send failed, because that failure is
        // handled inside DeviceMain.
        MainApplication.Logger.info(TAG_Class + "sendex  an Obbjekt   id :{}   den Wert:{}", objektNummerAusGattung, sendeWert);
    }

}

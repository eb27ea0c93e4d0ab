package com.sytavik.sytavik_notify;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Ab SDK 29 liegen die Logger-Dateien im app-eigenen Ordner. Hier werden sie in den gemeinsamen
 * Ordner Downloads/_sytaVik/Logger kopiert, wo der Anwender sie erreicht.
 */
class Files_sytaVik_PlugIn {

    /** Klassen-Name für Logger-Ausgabe. */
    private static final String TAG_Class = "Files_sytaVik_PlugIn : ";

    private final Context context;

    Files_sytaVik_PlugIn(final Context context) {
        this.context = context;
    }

    /**
     * Kopiert jede Datei über den ContentResolver nach MediaStore.Downloads. Eine Datei, die nicht
     * kopiert werden kann, wird geloggt; die übrigen werden weiter kopiert.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    void copyLoggerFiles(final File[] files) {
        if (files == null) return;
        final ContentResolver resolver = context.getContentResolver();
        for (final File file : files) {
            try {
                final ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, file.getName());
                values.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/_sytaVik/Logger");
                final Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                }
                MainApplication.Logger.info(TAG_Class + "kopiert: {} nach {}", file.getName(), uri);
            } catch (Exception e) {
                MainApplication.Logger.error(TAG_Class + "kann {} nicht kopieren, e:{}", file.getName(), String.valueOf(e));
            }
        }
    }
}

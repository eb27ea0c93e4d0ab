/*
 * Sets up logging once at process start. The log directory and file name are published as system
 * properties, under keys read from string resources, before the first LoggerFactory call. Then the
 * shared Logger and the root logger are obtained, and the root level is set to INFO.
 */
package com.sytavik.sytavik_notify;

import android.app.Application;
import android.os.Build;
import android.os.Environment;

import androidx.annotation.NonNull;

import ch.qos.logback.classic.Level;

import java.io.File;

import org.slf4j.LoggerFactory;

public class MainApplication extends Application {

    private static ch.qos.logback.classic.Logger rootLogger;
    public static org.slf4j.Logger Logger;

    @Override
    public void onCreate() {
        super.onCreate();

        System.setProperty(getString(R.string.key_LogHome), getPfadLogger());
        System.setProperty(getString(R.string.key_Filneme_Log), getString(R.string.app_name)+ "_log");
        Logger = org.slf4j.LoggerFactory.getLogger("");
        rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        setLoggerLevel("INFO");

    }

    static void setLoggerLevel(String text)
    {
        // Does nothing before onCreate has run. An unrecognized level name falls back to DEBUG in
        // Level.toLevel.
        if (rootLogger == null) return;
        rootLogger.setLevel(Level.toLevel(text));
    }

    @NonNull
    private String getPfadLogger() {
        String sPath;

        // Below API 30 the logs go to a folder in public external storage; from API 30 on they go
        // to the app-specific external files directory. Both paths end with a separator.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            sPath = Environment.getExternalStoragePublicDirectory("_sytaVik/Logger/") + File.separator;
        } else {
            sPath = getExternalFilesDir("") + File.separator;
        }
        return sPath;
    }
}

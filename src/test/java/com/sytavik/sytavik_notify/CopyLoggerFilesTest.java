/*
 * Checks the copy action of the service's notification 209: two log files are inserted into
 * MediaStore downloads with their names and contents, and the action's title and colour change for
 * 2 s. Output streams are registered on the shadow content resolver before the service starts, so
 * each insert has a stream to write into, and the copies are matched to files by display name.
 */
package com.sytavik.sytavik_notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CopyLoggerFilesTest {

    private final TestPhone phone = new TestPhone("", "", "", "");

    @After
    public void destroy() {
        phone.destroyService();
    }

    @Test
    public void theCopyActionCopiesEveryLogFileToDownloadsAndSwitchesTheActionFor2s() throws Exception {
        // The folder comes from the system property named by the string resource key_LogHome, and
        // mkdirs lets the test run when that folder does not exist yet.
        File folder = new File(System.getProperty(phone.app.getString(R.string.key_LogHome)));
        folder.mkdirs();
        Files.writeString(new File(folder, "a_log.log").toPath(), "erste");
        Files.writeString(new File(folder, "b_log.log").toPath(), "zweite");
        // listFiles gives no fixed order, so the later checks match copies by DISPLAY_NAME and
        // never by position in this array.
        File[] files = folder.listFiles();
        ShadowContentResolver resolver = shadowOf(phone.app.getContentResolver());
        List<ByteArrayOutputStream> streams = new ArrayList<>();
        // Ids run from 1 to the file count, and stream i is later read as the copy of insert i, so
        // the test relies on the resolver handing out ids 1, 2, ... in insert order.
        for (int i = 1; i <= files.length; i++) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            streams.add(stream);
            resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, String.valueOf(i)), stream);
        }
        shadowOf(phone.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        phone.startService();

        // command idles the main looper once, so the OK state of notification 209 is checked
        // before the 2 s reset has run.
        phone.command(Externe_APPs_Konstanten.ACTION.ACTION_COPY_LOGGER_FILES);
        Notification copied = shadowOf(phone.app.getSystemService(NotificationManager.class)).getNotification(209);
        assertEquals(phone.app.getString(R.string.notification_text_copy_Logger_Files_OK), copied.actions[0].title.toString());
        assertEquals(phone.app.getColor(R.color.colorFileTansferPush), copied.color);

        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        assertEquals(files.length, inserts.size());
        Map<String, String> copies = new HashMap<>();
        for (int i = 0; i < files.length; i++) {
            ContentValues values = inserts.get(i).getContentValues();
            assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, inserts.get(i).getUri());
            // Environment.DIRECTORY_DOWNLOADS is Download, so this is the path
            // Files_sytaVik_PlugIn builds.
            assertEquals("Download/_sytaVik/Logger", values.getAsString(MediaStore.Downloads.RELATIVE_PATH));
            copies.put(values.getAsString(MediaStore.Downloads.DISPLAY_NAME), streams.get(i).toString(StandardCharsets.UTF_8));
        }
        for (File file : files) assertTrue(copies.containsKey(file.getName()));
        assertEquals("erste", copies.get("a_log.log"));
        assertEquals("zweite", copies.get("b_log.log"));

        // After 2 s the delayed reset has run, and the action shows its normal title and colour
        // again.
        TestPhone.idle(2);
        Notification back = shadowOf(phone.app.getSystemService(NotificationManager.class)).getNotification(209);
        assertEquals(phone.app.getString(R.string.notification_text_copy_Logger_Files), back.actions[0].title.toString());
        assertEquals(phone.app.getColor(R.color.colorknXpressoGruen), back.color);
    }
}

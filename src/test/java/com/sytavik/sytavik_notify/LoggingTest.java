/*
 * Checks that logging after a fresh logback configuration lands in sytaVik_notify_log.log in the
 * app's external files folder, and that MainApplication.setLoggerLevel sets the root logger's
 * level so lower entries stop reaching the file.
 */
package com.sytavik.sytavik_notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.nio.file.Files;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @Test
    public void theLogGoesToTheFileInTheLogFolderAndItsLevelCanBeSet() throws Exception {
        // Logback configures itself once a process; the tests share one, so configure it anew as
        // a new process would after MainApplication.onCreate.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        context.reset();
        new ContextInitializer(context).autoConfig();

        MainApplication.Logger.info("Test Logger-Datei");
        File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(""), "sytaVik_notify_log.log");
        // The entry must be in the file as soon as info returns, since nothing waits between the
        // call and the read.
        assertTrue(Files.readString(log.toPath()).contains("Test Logger-Datei"));

        Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        MainApplication.setLoggerLevel("ERROR");
        assertEquals(Level.ERROR, root.getLevel());
        MainApplication.Logger.warn("nicht in der Datei");
        // WARN lies below ERROR, so with the root at ERROR this entry is dropped.
        assertFalse(Files.readString(log.toPath()).contains("nicht in der Datei"));
        // Logback is shared by the tests of the process, so the level goes back to INFO for the
        // tests that follow.
        MainApplication.setLoggerLevel("INFO");
        assertEquals(Level.INFO, root.getLevel());
    }
}

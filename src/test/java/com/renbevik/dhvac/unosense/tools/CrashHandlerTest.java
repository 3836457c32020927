/*
 * Checks that the crash handler writes an uncaught exception to a log file on external storage and
 * then passes the same throwable to the handler that was the default before init.
 */
package com.renbevik.dhvac.unosense.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void anUncaughtExceptionIsWrittenToTheCrashLogThenHandedOn() throws Exception {
        // External storage is reported as mounted so the handler has a place to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before init, so this collector is the handler that init finds already in place
        // and later hands on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());

        IllegalStateException crash = new IllegalStateException("boom");
        // Called directly on the handler now set as default, so nothing is really thrown.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        // the folder on external storage, as the handler resolved it when its class was loaded
        java.lang.reflect.Field logDir = CrashHandler.class.getDeclaredField("LOG_DIR");
        logDir.setAccessible(true);
        String dir = (String) logDir.get(null);
        assertTrue(dir.endsWith("/UNO-CrashLog/"));
        File[] logs = new File(dir).listFiles();
        // The log folder holds exactly one file, named as six digits, a dash, six digits, then
        // -CRASH.txt.
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("\\d{6}-\\d{6}-CRASH\\.txt"));
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log.contains("APP version: 1.8.1"));
        assertTrue(log.contains("java.lang.IllegalStateException: boom"));
        // The very same throwable object reaches the earlier handler.
        assertSame(crash, handedOn.get(0));
    }
}

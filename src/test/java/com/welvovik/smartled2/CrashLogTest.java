/*
 * Checks that application start-up installs the crash handler only when external storage is
 * mounted. With storage mounted, a thread's uncaught exception must leave exactly one file in the
 * app folder that holds the message and this test's class name, and it must still reach the
 * handler that was set before.
 */
package com.welvovik.smartled2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.welvovik.smartled2.comm.MyApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class CrashLogTest extends AppTest {
    private final List<Throwable> handedOn = new ArrayList<>();
    /**
     * Set as the default handler before start-up, so the test can see which exceptions are handed
     * on to it.
     */
    private final Thread.UncaughtExceptionHandler before = (t, e) -> handedOn.add(e);

    @Test
    public void anUncaughtExceptionIsWrittenToTheAppFolderAndHandedOn() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Thread.setDefaultUncaughtExceptionHandler(before);
        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
        File folder = new File(MyApplication.getAppFilePath());
        assertTrue(folder.isDirectory());

        Thread thread = new Thread(() -> {
            throw new IllegalStateException("lamp lost");
        });
        thread.start();
        // join waits for the thread, whose exception has by then gone through the handler chain.
        thread.join();

        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        String log = new String(Files.readAllBytes(files[0].toPath()));
        assertTrue(log, log.contains("IllegalStateException: lamp lost") && log.contains("CrashLogTest"));
        assertEquals("lamp lost", handedOn.get(0).getMessage());
    }

    @Test
    public void withoutMountedStorageNoHandlerIsRegistered() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        Thread.setDefaultUncaughtExceptionHandler(before);
        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
        // With read-only storage the earlier handler must remain the default.
        assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
    }
}

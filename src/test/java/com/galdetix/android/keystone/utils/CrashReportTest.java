/*
 * Checks that loading the plug-in installs a default uncaught-exception handler. The handler
 * writes one timestamped report to the crash folder and then passes the exception on to the
 * handler set before it, and a later onCreate keeps that same handler.
 */
package com.galdetix.android.keystone.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /**
     * Read when JUnit creates the test instance, before the test sets its own handler, so restore
     * can put back the JVM's handler.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void anUncaughtExceptionIsSavedInCrashLogsAndGoesOnToThePreviousHandler() throws Exception {
        List<Throwable> previous = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previous.add(e));
        Host host = new Host().load();
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        // A second onCreate must leave the installed handler object in place.
        host.lifecycle.onCreate(host.activity, () -> host.activity.mapView);
        assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());

        RuntimeException crash = new RuntimeException("hub link crashed");
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        // The handler runs on the dying thread, so join also waits for the report and the hand-off
        // to finish.
        thread.join();

        assertEquals(1, previous.size());
        assertSame(crash, previous.get(0));
        File[] reports = new File(Environment.getExternalStorageDirectory(), "atak/tools/HUBControl/Crash Logs").listFiles();
        assertEquals(1, reports.length);
        // The name is the date and time to the second, followed by _crash.txt; the message
        // argument shows the actual name if the check fails.
        assertTrue(reports[0].getName(), reports[0].getName().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d_crash\\.txt"));
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report.startsWith("java.lang.RuntimeException: hub link crashed"));
    }
}

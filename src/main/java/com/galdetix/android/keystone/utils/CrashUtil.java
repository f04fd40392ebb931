/*
 * Writes the stack trace of a throwable to a text file named after the current local time, in the
 * crash directory that HUBUtils resolves and creates on demand.
 */
package com.galdetix.android.keystone.utils;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashUtil {

    private static final String TAG = "CrashUtil";

    // All methods and constants are static so we private the constructor
    private CrashUtil(){ }

    /**
     * Uses the device's default locale and second-level precision, so two reports in the same
     * second get the same file name.
     */
    private static String getCrashLogTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date now = new Date();
        return dateFormat.format(now);
    }

    /**
     * Prints the full trace, including any causes, into an in-memory buffer and returns it as one
     * string.
     */
    private static String getStackTrace(Throwable e) {
        // get the stack trace
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
        return stacktrace;
    }

    public static void saveCrashReport(Throwable e) {
        // create file name
        String fileName = getCrashLogTime() + "_crash.txt";

        // save file
        writeToFile(HUBUtils.getCrashDir(), fileName, getStackTrace(e));
    }

    /**
     * FileWriter without append overwrites any existing file of that name; any Exception while
     * writing is caught and printed, so saving a report does not throw back into the
     * uncaught-exception handler.
     */
    private static void writeToFile(File directory, String fileName, String text) {
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(directory + File.separator + fileName));
            bw.write(text);
            bw.flush();
            bw.close();
            Log.d(TAG, "crash report saved in : " + directory);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

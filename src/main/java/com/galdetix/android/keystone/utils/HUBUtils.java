/*
 * Locates the plugin's folder under external storage and its Crash Logs subfolder, creating them
 * when missing, and caches each as a static File. Static initialisation resolves both when the
 * class loads. Later getters rebuild a path only if its cached directory is null or no longer
 * exists on disk.
 */
package com.galdetix.android.keystone.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class HUBUtils {
    private static final String TAG = "HUBUtils";

    private static File crashDir = getCrashDir();
    private static File hubDir   = getHUBDir();

    public static void ensureDirectoryStructure() {
        getHUBDir();
        getCrashDir();
    }

    public static File getCrashDir() {
        // mkdirs also creates missing parents, so creating Crash Logs here makes the HUB directory
        // as well.
        if (crashDir == null || !crashDir.exists()) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();

            StringBuilder sb = new StringBuilder();
            sb.append(path).append(File.separator);
            sb.append("atak").append(File.separator);
            sb.append("tools").append(File.separator);
            sb.append("HUBControl").append(File.separator);
            sb.append("Crash Logs");

            crashDir = new File(sb.toString());

            Log.d(TAG, "creating directory");
            crashDir.mkdirs();
        }

        return crashDir;
    }

    public static File getHUBDir() {
        if (hubDir == null || !hubDir.exists()) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();

            StringBuilder sb = new StringBuilder();
            sb.append(path).append(File.separator);
            sb.append("atak").append(File.separator);
            sb.append("tools").append(File.separator);
            sb.append("HUBControl");

            hubDir = new File(sb.toString());

            Log.d(TAG, "creating directory");
            hubDir.mkdirs();
        }

        return hubDir;
    }

    /**
     * Clearing both caches forces the paths to be rebuilt from the current external storage root,
     * even if the old directories still exist.
     */
    public static void recreateDirectoryStructure() {
        crashDir = null;
        hubDir   = null;

        getHUBDir();
        getCrashDir();
    }
}

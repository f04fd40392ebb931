package com.galdetix.android.keystone.plugin;

import android.content.Context;

/**
 * Records where the plug-in's native libraries lie. Only the first init counts; later calls keep
 * the recorded directory.
 */
public class PluginNativeLoader {

    private static String nativeLibraryDir;

    public static synchronized void init(final Context context) {
        if (nativeLibraryDir == null) {
            nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
        }
    }
}

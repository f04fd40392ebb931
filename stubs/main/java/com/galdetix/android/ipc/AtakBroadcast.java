/*
 * Receivers stay in registration order, and each delivery copies them on the main thread, so
 * registering or unregistering during a pass does not change that pass.
 */
package com.galdetix.android.ipc;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the map host's in-process broadcasts: a(Intent) hands the intent, on the main
 * thread, to each registered receiver whose filter has its action.
 */
public class AtakBroadcast {

    private static AtakBroadcast instance;

    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized AtakBroadcast a() {
        if (instance == null) {
            instance = new AtakBroadcast();
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, DocumentedIntentFilter filter) {
        receivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    public void a(final Intent intent) {
        mainHandler.post(() -> {
            Map<BroadcastReceiver, IntentFilter> current;
            synchronized (AtakBroadcast.this) {
                current = new LinkedHashMap<>(receivers);
            }
            for (Map.Entry<BroadcastReceiver, IntentFilter> entry : current.entrySet()) {
                if (intent.getAction() != null && entry.getValue().hasAction(intent.getAction())) {
                    entry.getKey().onReceive(null, intent);
                }
            }
        });
    }

    public static class DocumentedIntentFilter extends IntentFilter {
    }
}

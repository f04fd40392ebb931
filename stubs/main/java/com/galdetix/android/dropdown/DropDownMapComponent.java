package com.galdetix.android.dropdown;

import android.content.Context;
import android.content.Intent;

import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.maps.MapView;
import com.galdetix.android.maps.ac;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map host's drop-down map component: it registers a plug-in's drop-down
 * receivers with the host's broadcasts and drops them again when the component is destroyed.
 */
public abstract class DropDownMapComponent extends ac {

    private final List<DropDownReceiver> receivers = new ArrayList<>();

    @Override
    public void onCreate(Context context, Intent intent, MapView view) {
    }

    public void a(DropDownReceiver receiver, AtakBroadcast.DocumentedIntentFilter filter) {
        receivers.add(receiver);
        AtakBroadcast.a().registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroyImpl(Context context, MapView view) {
        for (DropDownReceiver receiver : receivers) {
            AtakBroadcast.a().unregisterReceiver(receiver);
            receiver.dispose();
        }
        receivers.clear();
    }
}

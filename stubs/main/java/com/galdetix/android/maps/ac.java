package com.galdetix.android.maps;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * Stand-in for the map host's map component: the host forwards its activity's lifecycle to each
 * component a plug-in adds.
 */
public abstract class ac {

    public abstract void onCreate(Context context, Intent intent, MapView view);

    public void onStart(Context context, MapView view) {
    }

    public void onResume(Context context, MapView view) {
    }

    public void onPause(Context context, MapView view) {
    }

    public void onStop(Context context, MapView view) {
    }

    public void onDestroy(Context context, MapView view) {
        onDestroyImpl(context, view);
    }

    protected void onDestroyImpl(Context context, MapView view) {
    }

    public void onConfigurationChanged(Configuration config) {
    }
}

/*
 * Wraps map components of type ac behind the host's plugin lifecycle: the constructor stores the
 * plugin context and runs PluginNativeLoader.init, and onCreate adds one
 * KeystoneControlMapComponent and creates it against the host MapView. Every later callback
 * (configuration change, start, resume, pause, stop, destroy) is forwarded in list order to each
 * surviving entry, with the stored context and map view. If onCreate rejects the view, the list
 * stays empty and every forwarding loop does nothing.
 */
package com.galdetix.android.keystone.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.galdetix.android.keystone.KeystoneControlMapComponent;
import com.galdetix.android.maps.MapView;
import com.galdetix.android.maps.ac;
import com.galdetix.coremap.log.Log;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import transapps.maps.plugin.lifecycle.Lifecycle;

/**
 * System lifecycle methods.
 */

public class KeystoneControlLifecycle implements Lifecycle {

    private static final String TAG = "KeystoneControlLifecycle";

    /**
     * Holds only components whose onCreate finished without throwing; the onCreate loop removes
     * any entry that fails.
     */
    private final Collection<ac> overlays;
    private final Context pluginContext;
    private MapView mapView;

    /**
     * The ATAK Lifecycle controls the map components that
     * run inside of ATAK and forwards each lifecycle event to them.
     */
    public KeystoneControlLifecycle(final Context context) {
        pluginContext = context;
        overlays = new LinkedList<>();
        mapView = null;

        // Runs at construction, before onCreate and before any component is created.
        PluginNativeLoader.init(context);
    }

    @Override
    public void onConfigurationChanged(final Configuration config) {
        for (ac lf : overlays) {
            lf.onConfigurationChanged(config);
        }
    }

    @Override
    public void onCreate(final Activity activity, final transapps.mapi.MapView view) {
        // A null view or one that is not a MapView only logs a warning, so mapView stays null and
        // no component is added.
        if (view == null || !(view.getView() instanceof MapView)) {
            Log.w(TAG, "This plugin is only compatible with ATAK MapView");
        } else {
            mapView = (MapView) view.getView();

            //// Create and start the plugin map component
            overlays.add(new KeystoneControlMapComponent());

            //// Iterating over all overlays
            Iterator<ac> iter = overlays.iterator();
            // An explicit Iterator is used so a failing entry can be dropped with iter.remove()
            // while looping; removing through the collection inside a for-each would throw
            // ConcurrentModificationException.
            while (iter.hasNext()) {
                ac lf = iter.next();
                try {
                    lf.onCreate(pluginContext, activity.getIntent(), mapView);
                } catch (Exception e) {
                    Log.w(TAG,
                            "Unhandled exception trying to create overlays MapComponent",
                            e);
                    // The dropped component gets none of the later lifecycle callbacks, including
                    // onDestroy.
                    iter.remove();
                }
            }
        }
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onDestroy() {
        for (ac lf : overlays) {
            // The list is not cleared here, so the same entries stay in place after destroy.
            lf.onDestroy(pluginContext, mapView);
        }
    }

    @Override
    public void onPause() {
        for (ac lf : overlays) {
            lf.onPause(pluginContext, mapView);
        }
    }

    @Override
    public void onResume() {
        for (ac lf : overlays) {
            lf.onResume(pluginContext, mapView);
        }
    }

    @Override
    public void onStart() {
        for (ac lf : overlays) {
            lf.onStart(pluginContext, mapView);
        }
    }

    @Override
    public void onStop() {
        for (ac lf : overlays) {
            lf.onStop(pluginContext, mapView);
        }
    }
}

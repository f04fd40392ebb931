package transapps.maps.plugin.lifecycle;

import android.app.Activity;
import android.content.res.Configuration;

import transapps.mapi.MapView;

/**
 * Stand-in for the map host's plug-in lifecycle: the host calls these on the plug-in's lifecycle
 * object as its own activity goes through them.
 */
public interface Lifecycle {
    void onCreate(Activity activity, MapView mapView);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onFinish();

    void onConfigurationChanged(Configuration config);
}

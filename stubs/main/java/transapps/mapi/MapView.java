package transapps.mapi;

import android.view.View;

/**
 * Stand-in for the map host's plug-in facing map handle: it hands out the host's map view.
 */
public interface MapView {
    View getView();
}

package com.galdetix.android.maps;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the map host's map view: a plain view in the host's activity, where drop-downs
 * are shown. Its context is that activity.
 */
public class MapView extends FrameLayout {

    public MapView(Context context) {
        super(context);
    }
}

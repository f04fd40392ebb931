package com.galdetix.android.keystone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * What a user sees of the pane's views.
 */
public final class Views {

    private Views() {
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static int image(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    public static int tint(Activity activity, int id) {
        return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter()).getColor();
    }
}

/*
 * Static helpers, shared by the UI tests, that read what a user sees in the pane's views and
 * answer its dialogs.
 */
package com.galdetix.android.keystone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Host;

/**
 * What a user sees of the pane's views.
 */
public final class Views {

    private Views() {
    }

    /**
     * Checks the question of the open dialog and taps one of its buttons.
     */
    public static void answer(String question, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(question, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Idling lets any work the button's handler posted run before the caller checks the
        // result.
        Host.idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static int image(Activity activity, int id) {
        // Returns the resource id the image's drawable was created from, so tests can compare it
        // with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    public static int tint(Activity activity, int id) {
        return tint((ImageView) activity.findViewById(id));
    }

    public static int tint(ImageView view) {
        // The view must carry a PorterDuffColorFilter; the returned ARGB int compares directly
        // with Color constants.
        return ((PorterDuffColorFilter) view.getColorFilter()).getColor();
    }
}

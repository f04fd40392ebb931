/*
 * Opens the plugin's preference screen in the host activity and drives the throttle dialog and the
 * about entry. Each preference is clicked by calling its click listener directly, and the latest
 * dialog is read afterwards. Saved values are checked in the default shared preferences.
 */
package com.galdetix.android.keystone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.galdetix.android.keystone.plugin.R;
import com.galdetix.app.preferences.ao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Host host = new Host().load();
    private KeystoneControlPreferenceFragment settings;
    private SharedPreferences preferences;

    @Before
    public void openSettings() {
        host.activity.showPreferences("HUBPreferences");
        // The fragment is taken from the host's preference registry, under the key the plugin
        // registered when loaded.
        settings = (KeystoneControlPreferenceFragment) ao.get("HUBPreferences").fragment;
        preferences = PreferenceManager.getDefaultSharedPreferences(host.activity);
    }

    private AlertDialog click(String key) {
        Preference preference = settings.findPreference(key);
        // Calls the listener directly instead of clicking a list row, then idles so the dialog
        // exists before it is fetched.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        Host.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Types amount into the open throttle dialog and confirms; gives the toast it showed, if any.
     */
    private String confirm(AlertDialog dialog, String amount) {
        ((EditText) dialog.findViewById(R.id.throttleAmount)).setText(amount);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theThrottleDialogSavesANewAmountAndShowsItInTheSummary() {
        AlertDialog dialog = click("throttleSerial");
        // With nothing saved yet, the dialog starts at 11.
        assertEquals("11", ((EditText) dialog.findViewById(R.id.throttleAmount)).getText().toString());

        confirm(dialog, "25");
        assertFalse(dialog.isShowing());
        // The amount is stored as a string under throttle_amount, and the summary ends with it.
        assertEquals("25", preferences.getString("throttle_amount", null));
        assertTrue(settings.findPreference("throttleSerial").getSummary().toString().endsWith("Amount: 25"));
    }

    @Test
    public void anEmptyOrOutOfRangeAmountKeepsTheDialogOpenAndSavesNothing() {
        AlertDialog dialog = click("throttleSerial");

        // Each rejected amount shows a toast and leaves the dialog open, so confirm can be called
        // again on the same dialog.
        assertEquals("Enter a throttle amount", confirm(dialog, ""));
        assertEquals("Enter a number of milliseconds between 1 - 1000", confirm(dialog, "0"));
        // Toasts are reset before a repeated message, so it must be shown anew rather than read
        // from the previous attempt.
        ShadowToast.reset();
        assertEquals("Enter a number of milliseconds between 1 - 1000", confirm(dialog, "1001"));
        ShadowToast.reset();
        // 99999999999 lies beyond int range yet gets the same range message.
        assertEquals("Enter a number of milliseconds between 1 - 1000", confirm(dialog, "99999999999"));
        assertTrue(dialog.isShowing());
        assertFalse(preferences.contains("throttle_amount"));
    }

    @Test
    public void theBoundsOneAndAThousandAreTaken() {
        // Both bounds are inclusive, so 1 and 1000 are saved.
        confirm(click("throttleSerial"), "1");
        assertEquals("1", preferences.getString("throttle_amount", null));
        confirm(click("throttleSerial"), "1000");
        assertEquals("1000", preferences.getString("throttle_amount", null));
    }

    @Test
    public void aboutShowsTheAboutDialog() {
        AlertDialog dialog = click("about");

        assertEquals("About", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("allows users to configure their HUB"));
    }
}

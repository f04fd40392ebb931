/*
 * Builds two non-cancelable plugin dialogs: an about box with the launcher icon, and an editor for
 * the throttle_amount shared preference. The throttle dialog loads the saved value into a text
 * field and checks the entry when Confirm is pressed. A valid entry is committed as a string, and
 * then the supplied callback is notified. Messages about bad input are shown as toasts posted
 * through the map view, and the dialog closes only on Cancel or on a valid value.
 */
package com.galdetix.android.keystone.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galdetix.android.keystone.interfaces.IOnPreferenceChangedCallback;
import com.galdetix.android.keystone.plugin.R;
import com.galdetix.android.maps.MapView;

public class HUBDialogUtils {

    private static final String TAG = "HUBDialogUtils";

    /**
     * The icon is decoded from plugin_res using the plugin's R id, and setCancelable(false) leaves
     * Close as the only way to dismiss the box.
     */
    public static void showAboutDialog(Context context, Resources plugin_res) {
        AlertDialog ad = new AlertDialog.Builder(context).create();

        BitmapDrawable drawable =
                new BitmapDrawable(BitmapFactory.decodeResource(
                        plugin_res,
                        R.drawable.ic_launcher_80_80));

        StringBuilder sb = new StringBuilder();
        sb.append("This ATAK Plugin was developed and is maintained by Acme Devices");
        sb.append("\n\n");
        sb.append("The Keystone 6 HUB Control Plugin allows users to configure their HUB.");

        ad.setTitle("About");
        ad.setMessage(sb.toString());
        ad.setIcon(drawable);
        ad.setCancelable(false);

        ad.setButton(AlertDialog.BUTTON_POSITIVE, "Close",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        ad.show();
    }

    /**
     * context inflates the content view while pluginContext builds the dialog; sp and callback are
     * used only after a valid Confirm.
     */
    public static void showThrottleAmountDialog(final Context context, Context pluginContext, final MapView mapView,
                                                final Resources plugin_res, final SharedPreferences sp,
                                                final IOnPreferenceChangedCallback callback) {
        final AlertDialog alertDialog = new AlertDialog.Builder(pluginContext).create();

        LayoutInflater li = LayoutInflater.from(context);
        View dialog_change_throttle_amount_view = li.inflate(R.layout.change_throttle_amount_dialog, null);
        final EditText throttleAmountET = dialog_change_throttle_amount_view.findViewById(R.id.throttleAmount);

        // Falls back to "11" when nothing has been stored yet, so the field is never shown empty
        // on first use.
        String throttleAmount = sp.getString("throttle_amount", "11");

        if (throttleAmount != null) {
            throttleAmountET.setText(throttleAmount);
        }

        BitmapDrawable drawable =
                new BitmapDrawable(BitmapFactory.decodeResource(
                        plugin_res,
                        R.drawable.ic_launcher_80_80));
        alertDialog.setTitle("Throttle Amount");
        alertDialog.setView(dialog_change_throttle_amount_view);
        alertDialog.setIcon(drawable);
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        // replaced in onShow so the dialog stays open on invalid input
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        // Dialog buttons exist only after show(), so the positive button's listener is swapped
        // here; a plain View.OnClickListener does not auto-dismiss, which keeps the dialog open on
        // bad input.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button confirmButton = ((AlertDialog)dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
                confirmButton.setText("Confirm");
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Empty text gets its own message instead of the range message.
                        if(throttleAmountET.getText().toString().length() <= 0) {
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mapView.getContext(), "Enter a throttle amount", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        else {
                            // Accepts 1 to 1000 inclusive. For example, "1000" is saved, while "0"
                            // or "1001", or a number too large for an int, shows a toast and keeps
                            // the dialog open.
                            int amount = 0;
                            // Non-numeric text such as "abc" also leaves amount at 0, so it falls
                            // through to the range toast.
                            try {
                                amount = Integer.parseInt(throttleAmountET.getText().toString());
                            } catch (NumberFormatException ignored) {
                            }
                            if( (amount >= 1 ) &&
                                (amount <= 1000 ) ){

                                alertDialog.dismiss();

                                // The raw field text is saved, not the parsed int, so an entry of
                                // "007" passes as 7 but is stored as "007".
                                String throttle_amount = throttleAmountET.getText().toString();

                                // save throttle amount to shared prefs
                                sp.edit().putString("throttle_amount", throttle_amount).commit();

                                // commit() writes synchronously, so the new value is already
                                // stored when the callback runs.
                                callback.onPreferenceChanged();
                            }
                            else {
                                mapView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mapView.getContext(), "Enter a number of milliseconds between 1 - 1000", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });

        // Showing the dialog triggers the OnShowListener above, which wires up the validating
        // Confirm handler.
        alertDialog.show();
    }
}

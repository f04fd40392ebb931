/*
 * Sets up the component when onCreate runs: it applies a theme, creates the drop-down receiver and
 * passes it, with a filter for its show and close actions, to a(...), then prepares directories,
 * installs a crash handler, initializes the HubManager singleton and builds the preference
 * fragment given to ao.b. These steps run in that order, and onDestroyImpl only logs before
 * delegating to the superclass.
 */
package com.galdetix.android.keystone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galdetix.android.dropdown.DropDownMapComponent;
import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.keystone.managers.HubManager;
import com.galdetix.android.keystone.plugin.R;
import com.galdetix.android.keystone.ui.KeystoneControlPreferenceFragment;
import com.galdetix.android.keystone.utils.CrashReporterExceptionHandler;
import com.galdetix.android.keystone.utils.HUBUtils;
import com.galdetix.android.maps.MapView;
import com.galdetix.app.preferences.ao;
import com.galdetix.coremap.log.Log;

public class KeystoneControlMapComponent extends DropDownMapComponent {

    private static final String TAG = "KeystoneControlMapComponent";

    private KeystoneControlDropDownReceiver ddr;
    private Context pluginContext;
    private SharedPreferences sharedPreferences;

    private KeystoneControlPreferenceFragment preferenceFragment;

    private void setupCrashReporting(){
        // Attach crash dumper
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Installing only when the current default is not already a CrashReporterExceptionHandler
        // keeps repeated onCreate calls from stacking new instances.
        if (!(defaultHandler instanceof CrashReporterExceptionHandler))
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporterExceptionHandler());
    }

    @Override
    public void onCreate(final Context context, Intent intent,
            final MapView view) {

        // The theme is set on the context before super.onCreate and before the receiver and
        // fragments are built from it, so views they inflate use that theme.
        context.setTheme(R.style.ATAKPluginTheme);
        super.onCreate(context, intent, view);
        pluginContext = context;
        // Taken from the map view's context, the same source the drop-down receiver uses.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());

        ddr = new KeystoneControlDropDownReceiver(
                view, context);

        Log.d(TAG, "registering the plugin filter");
        AtakBroadcast.DocumentedIntentFilter ddFilter = new AtakBroadcast.DocumentedIntentFilter();
        ddFilter.addAction(KeystoneControlDropDownReceiver.SHOW_PLUGIN);
        ddFilter.addAction(KeystoneControlDropDownReceiver.CLOSE_PLUGIN);
        a(ddr, ddFilter);

        HUBUtils.ensureDirectoryStructure();
        setupCrashReporting();

        HubManager.getInstance().init(pluginContext, view, sharedPreferences);

        preferenceFragment = new KeystoneControlPreferenceFragment(context);
        preferenceFragment.initialize(view, sharedPreferences);

        // ASSOCIATION_STRING here matches the key the receiver sets before showing its drop-down.
        ao.b(new ao.a("Control Keystone Preferences",
                "Modify The App Settings", KeystoneControlPreferenceFragment.ASSOCIATION_STRING,
                context.getResources().getDrawable(
                        R.drawable.ic_launcher_80_80), preferenceFragment) {
        });
    }

    @Override
    protected void onDestroyImpl(Context context, MapView view) {
        Log.d(TAG, "On Destroy Happens Here");
        super.onDestroyImpl(context, view);
    }

}

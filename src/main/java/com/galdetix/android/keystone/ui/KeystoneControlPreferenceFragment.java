/*
 * Builds the plugin's preference page in code: onCreate creates a new screen with a "General
 * Plugin Settings" category holding a serial throttle entry, an "Other Settings" category, and an
 * About entry. The throttle entry's summary shows the stored "throttle_amount" value, defaulting
 * to "11". A click opens a dialog through HUBDialogUtils and passes a callback that reads the
 * value again and refreshes the summary. Calls must come in a fixed order: the Context constructor
 * must run before the no-argument one so the static context is set, and initialize must run before
 * onCreate, because onCreate uses sharedPreferences at once.
 */
package com.galdetix.android.keystone.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import atak.core.ny;

import com.galdetix.android.keystone.interfaces.IOnPreferenceChangedCallback;
import com.galdetix.android.keystone.plugin.R;
import com.galdetix.android.keystone.utils.HUBDialogUtils;
import com.galdetix.android.maps.MapView;

/**
 * Preference page for the HUB control plugin
 */
public class KeystoneControlPreferenceFragment extends ny
{

    public static final String ASSOCIATION_STRING = "HUBPreferences";
    private static final String TAG = "HUBPreferenceFragment";
    /**
     * Static, so it is shared by every instance; the Context constructor sets it and later
     * no-argument construction and onCreate read it.
     */
    private static Context staticPluginContext;

    private MapView mapView;
    private SharedPreferences sharedPreferences;

    private Preference
            aboutPreference,
            throttleVariablePreference;

    /**
     * Android re-creates fragments through a public no-argument constructor; this one only works
     * after the Context constructor has run at least once, otherwise the superclass gets a null
     * context.
     */
    public KeystoneControlPreferenceFragment()
    {
        super(staticPluginContext, R.xml.preferences);
    }

    /**
     * Suppresses the lint check that flags fragment constructors taking arguments.
     */
    @SuppressLint("ValidFragment")
    public KeystoneControlPreferenceFragment(Context context)
    {
        super(context, R.xml.preferences);
        // Assigned after super(), so this first call passes its argument directly and only later
        // instances depend on the static copy.
        staticPluginContext = context;
    }

    /***************************************************************************************************************************************************************************************************************
     * OVERRIDES
     **************************************************************************************************************************************************************************************************************/

    @Override
    public String a()
    {
        return a("Tool Preferences", "HUB Control Preferences");
    }

    /**
     * Must be called before the fragment's onCreate; with sharedPreferences still null, the
     * listener registration in onCreate throws a NullPointerException.
     */
    public void initialize(MapView mapView, SharedPreferences sharedPreferences)
    {
        this.mapView = mapView;
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sharedPreferences.registerOnSharedPreferenceChangeListener(prefChangeListener);

        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(staticPluginContext);
        // The screen created here becomes the fragment's screen, and entries appear in the order
        // they are added below.
        setPreferenceScreen(screen);

        PreferenceCategory generalSettings = new PreferenceCategory(staticPluginContext);
        generalSettings.setTitle("General Plugin Settings");
        screen.addPreference(generalSettings);

        /////////////////////////////////////////////////////////////////////
        // Throttle Variable Configuration

        String throttleVariable = sharedPreferences.getString("throttle_amount", "11");

        // The summary reads the "throttle_amount" preference, not this entry's own key
        // "throttleSerial"; the entry only opens the dialog and stores no value of its own.
        throttleVariablePreference = new Preference(staticPluginContext);
        throttleVariablePreference.setTitle("Serial Thread Throttle");
        throttleVariablePreference.setKey("throttleSerial");
        // With nothing stored yet, the summary ends with "Amount: 11".
        throttleVariablePreference.setSummary("Set The Number Of Milliseconds To Throttle The Serial Loop.\n\nAmount: " + throttleVariable);
        throttleVariablePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                /////////////////////////////////////////////////////////////////
                //// Open the dialog to set the serial throttle amount.
                IOnPreferenceChangedCallback preferenceChangedCallback = new IOnPreferenceChangedCallback() {
                    @Override
                    public void onPreferenceChanged() {
                        //// Ensure Every Time It Changed We Update The Summary To Inform The User
                        String inputText = sharedPreferences.getString("throttle_amount", "11");

                        // getString returns the "11" default when the key is absent, so this
                        // update always writes a summary in that case.
                        if (null != inputText)
                            throttleVariablePreference.setSummary("Set The Number Of Milliseconds To Throttle The Serial Loop.\n\nAmount: " + inputText);
                    }
                };

                // The dialog is expected to call preferenceChangedCallback after it changes the
                // value; this click handler does not refresh the summary itself.
                HUBDialogUtils.showThrottleAmountDialog(g, getActivity(), mapView, getResources(), sharedPreferences, preferenceChangedCallback);

                // Returning true reports the click as handled.
                return true;
            }
        });
        screen.addPreference(throttleVariablePreference);

        PreferenceCategory otherSettings = new PreferenceCategory(g);
        otherSettings.setTitle("Other Settings");
        screen.addPreference(otherSettings);

        /////////////////////////////////////////////////////////////////////
        // About
        aboutPreference = new Preference(staticPluginContext);
        aboutPreference.setTitle("About Keystone HUB Control Plugin");
        aboutPreference.setKey("about");
        aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Shows the About dialog; no preference value is read or changed here.
                HUBDialogUtils.showAboutDialog(getActivity(), getResources());
                return true;
            }
        });
        screen.addPreference(aboutPreference);
    }

    /******************************************************************************************************************************************************************************************************
     * PRIVATES
     *****************************************************************************************************************************************************************************************************/

    private final SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener
            = new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
        }
    };
}

/*
 * Shows a ParentFragment in a drop-down when it receives the SHOW_PLUGIN action and closes it on
 * CLOSE_PLUGIN. The fragment is created and initialized once, in the constructor, and that same
 * instance is passed on every later SHOW_PLUGIN, so it is ready before any intent arrives.
 */
package com.galdetix.android.keystone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;

import com.galdetix.android.dropdown.DropDownReceiver;
import com.galdetix.android.dropdown.a;
import com.galdetix.android.keystone.ui.KeystoneControlPreferenceFragment;
import com.galdetix.android.keystone.ui.ParentFragment;
import com.galdetix.android.maps.MapView;
import com.galdetix.coremap.log.Log;

public class KeystoneControlDropDownReceiver extends DropDownReceiver implements
        a.b {

    public static final String TAG = "KeystoneControlDDR";
    public static final String SHOW_PLUGIN = "com.galdetix.android.keystone.SHOW_PLUGIN";
    public static final String CLOSE_PLUGIN = "com.galdetix.android.keystone.CLOSE_PLUGIN";
    private final Context pluginContext;
    private ParentFragment parentFragment;
    private Handler handler = new Handler();
    private SharedPreferences sharedPreferences;

    /**************************** CONSTRUCTOR *****************************/

    public KeystoneControlDropDownReceiver(final MapView mapView,
            final Context context) {
        super(mapView);
        this.pluginContext = context;
        // Preferences come from the map view's context, while the inflater and resources come from
        // the plugin context; the map component reads preferences the same way, so both see one
        // default preferences store.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                mapView.getContext());

        LayoutInflater inflater = (LayoutInflater) pluginContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        parentFragment = new ParentFragment();
        parentFragment.initialize(pluginContext, mapView, inflater,
                pluginContext.getResources(), sharedPreferences);
        Log.d(TAG, "constructor finished");
    }

    /**************************** PUBLIC METHODS *****************************/

    public void disposeImpl() {
    }

    /**************************** INHERITED METHODS *****************************/

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Intents with no action, and any action other than the two constants, are ignored.
        if (action == null)
            return;

        if (action.equals(SHOW_PLUGIN)) {
            Log.d(TAG, "showing acme plugin drop down");

            // The association key is set before showing, using the same ASSOCIATION_STRING the map
            // component passes along with its preference fragment.
            setAssociationKey(KeystoneControlPreferenceFragment.ASSOCIATION_STRING);
            showDropDown(parentFragment,
                    0.5, 1.0,
                    1.0, 0.5, false, false, this);
            setRetain(true);

        } else if (action.equals(CLOSE_PLUGIN)) {
            closeDropDown();
        }
    }

    protected boolean onBackButtonPressed() {
        // Returns true whatever handleBackPressed does, so every back press that reaches this
        // method is reported as handled.
        parentFragment.handleBackPressed();
        return true;
    }

    @Override
    public void a(double v, double v1) {

    }

    @Override
    public void a(boolean v) {

    }

    @Override
    public void c() {

    }

    @Override
    public void d() {
        // closing / hiding this drop down
        Log.d(TAG, "DropDownClosing");
    }

}

/*
 * Hosts the plugin's main view: onCreateView clears the container, inflates parent_fragment_view
 * with the inflater given to initialize, wires the close button, and places a new StatusFragment
 * into statusFragmentContainer through the child fragment manager. initialize must be called
 * first, because view creation and the status fragment use its context, map view, inflater,
 * resources and preferences. The close button and handleBackPressed both open the same
 * confirmation dialog, and "Yes" sends a CLOSE_PLUGIN intent instead of removing this fragment
 * directly. onDestroy passes teardown on to the status fragment through customOnDestroy, and the
 * other lifecycle overrides only log.
 */
package com.galdetix.android.keystone.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.keystone.KeystoneControlDropDownReceiver;
import com.galdetix.android.keystone.plugin.R;
import com.galdetix.android.maps.MapView;

public class ParentFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "ParentFragment";

    /**
     * Set by initialize and null until then; onCreateView inflates with it rather than the
     * inflater the framework passes in.
     */
    private LayoutInflater pluginInflater = null;
    /**
     * Replaced with a new instance each time the view is created; stays null if no view was ever
     * created.
     */
    private StatusFragment statusFragment = null;

    private View view;
    private Context pluginContext;
    private MapView mapView;
    private Resources resources;
    private LinearLayout titleContainer;
    private SharedPreferences sharedPreferences;

    private void close() {
        // Closing happens only by sending an intent with the CLOSE_PLUGIN action; this method does
        // not change the fragment or its views.
        Intent closePlugin = new Intent(KeystoneControlDropDownReceiver.CLOSE_PLUGIN);
        AtakBroadcast.a().a(closePlugin);
    }

    private void showCloseDialog() {
        AlertDialog alertDialog;
        // The dialog is built on the map view's context, not on pluginContext.
        alertDialog = new AlertDialog.Builder(mapView.getContext()).create();

        Bitmap icon = BitmapFactory.decodeResource(resources,
                R.drawable.ic_launcher_80_80);
        BitmapDrawable bd = new BitmapDrawable(icon);

        alertDialog.setTitle("Close");
        alertDialog.setMessage("Are you sure you want to close the plugin?");
        alertDialog.setIcon(bd);
        // The dialog is not cancelable, so the back key or a touch outside does not dismiss it;
        // the user must pick "No" or "Yes".
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // AlertDialog dismisses itself after a button click, so only the close
                        // broadcast is needed here.
                        close();
                    }
                });

        alertDialog.show();
    }

    private void showStatusFragment() {
        statusFragment = new StatusFragment();
        // The dependencies are handed over before the transaction, so the status fragment already
        // has them when the child fragment manager creates its view.
        statusFragment.initialize(pluginContext,
                mapView,
                pluginInflater,
                resources,
                sharedPreferences);

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.statusFragmentContainer, statusFragment);
        // commit() runs the transaction later, but statusFragment is already assigned, so
        // onDestroy can reach it either way.
        fragmentTransaction.commit();
    }

    /**
     * Back presses routed here ask for confirmation instead of closing right away.
     */
    public void handleBackPressed() {
        showCloseDialog();
    }

    public void initialize(Context pluginContext,
                           MapView mapView,
                           LayoutInflater pluginInflater,
                           Resources resources,
                           SharedPreferences sharedPreferences) {

        this.pluginContext = pluginContext;
        this.resources = resources;
        this.mapView = mapView;
        this.pluginInflater = pluginInflater;
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public void onClick(View view) {
        // Only the close button registers this listener; clicks with any other id fall through and
        // do nothing.
        switch (view.getId()) {
            case R.id.close: {
                showCloseDialog();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "creating view");
        // Clears whatever the container already holds; the layout is inflated with a null root, so
        // it is attached only when it is returned.
        container.removeAllViews();

        // Throws a NullPointerException if initialize was not called first.
        view = pluginInflater.inflate(R.layout.parent_fragment_view, null);

        titleContainer = view.findViewById(R.id.titleContainer);

        Button close = view.findViewById(R.id.close);
        close.setOnClickListener(this);

        // Runs on every view creation, replacing the previous child fragment in the container.
        showStatusFragment();

        Log.d(TAG, "View Created");

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy");

        // The check covers a fragment that is destroyed before its view was ever created.
        if (statusFragment != null) {
            statusFragment.customOnDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onpause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onresume");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onstart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onstop");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}

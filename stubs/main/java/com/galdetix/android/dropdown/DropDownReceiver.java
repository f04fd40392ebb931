package com.galdetix.android.dropdown;

import android.content.BroadcastReceiver;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galdetix.android.maps.MapView;

/**
 * Stand-in for the map host's drop-down receiver: showDropDown puts the fragment into a pane over
 * the map view in the host's activity, closeDropDown takes it out again, and the host hands a
 * back press to the drop-down that is open.
 */
public abstract class DropDownReceiver extends BroadcastReceiver {

    private static DropDownReceiver open;

    private final MapView mapView;
    private FrameLayout pane;
    private Fragment fragment;
    private a.b stateListener;
    private String associationKey;
    private boolean retain;

    protected DropDownReceiver(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Called by the host on a back press; true when an open drop-down took it.
     */
    public static boolean backButtonPressed() {
        return open != null && open.onBackButtonPressed();
    }

    protected boolean onBackButtonPressed() {
        return false;
    }

    protected abstract void disposeImpl();

    public void dispose() {
        closeDropDown();
        disposeImpl();
    }

    public void setAssociationKey(String key) {
        associationKey = key;
    }

    public void setRetain(boolean retain) {
        this.retain = retain;
    }

    public void showDropDown(Fragment fragment, double landscapeWidth, double landscapeHeight,
            double portraitWidth, double portraitHeight, boolean ignoreBackButton,
            boolean switchable, a.b stateListener) {
        if (fragment.isAdded()) {
            return;
        }
        if (pane == null) {
            pane = new FrameLayout(mapView.getContext());
            pane.setId(View.generateViewId());
            mapView.addView(pane, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        this.fragment = fragment;
        this.stateListener = stateListener;
        ((FragmentActivity) mapView.getContext()).getSupportFragmentManager().beginTransaction()
                .add(pane.getId(), fragment).commitNow();
        open = this;
        stateListener.a(true);
    }

    public void closeDropDown() {
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        ((FragmentActivity) mapView.getContext()).getSupportFragmentManager().beginTransaction()
                .remove(fragment).commitNow();
        if (open == this) {
            open = null;
        }
        stateListener.d();
    }
}

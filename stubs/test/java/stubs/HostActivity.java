package stubs;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.galdetix.android.dropdown.DropDownReceiver;
import com.galdetix.android.maps.MapView;
import com.galdetix.app.preferences.ao;

/**
 * Stand-in for the map host's activity: the map view fills it, drop-downs open over the map, a
 * back press goes to the open drop-down first, and showPreferences opens a plug-in's registered
 * preference entry as the host's settings do.
 */
public class HostActivity extends FragmentActivity {

    public MapView mapView;
    private FrameLayout settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        mapView = new MapView(this);
        root.addView(mapView);
        settings = new FrameLayout(this);
        settings.setId(View.generateViewId());
        root.addView(settings);
        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        if (!DropDownReceiver.backButtonPressed()) {
            super.onBackPressed();
        }
    }

    public void showPreferences(String key) {
        settings.setBackgroundColor(Color.BLACK);
        getFragmentManager().beginTransaction().add(settings.getId(), ao.get(key).fragment).commitNow();
    }
}

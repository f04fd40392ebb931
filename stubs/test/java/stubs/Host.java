package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.keystone.Com.NGHApiService;
import com.galdetix.android.keystone.KeystoneControlDropDownReceiver;
import com.galdetix.android.keystone.plugin.KeystoneControlLifecycle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for the map host's part under Robolectric: it starts the host activity, loads the
 * plug-in through its lifecycle as the host does, makes the plug-in's bindService reach a created
 * NGHApiService (Robolectric never creates services itself) and broadcasts the host's intents.
 */
public class Host {

    public final Application application = RuntimeEnvironment.getApplication();
    public final ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class);
    public final HostActivity activity = controller.setup().get();
    public final KeystoneControlLifecycle lifecycle = new KeystoneControlLifecycle(application);
    public NGHApiService service;

    /**
     * Loads the plug-in: its lifecycle's onCreate with the host's activity and map view.
     */
    public Host load() {
        lifecycle.onCreate(activity, () -> activity.mapView);
        lifecycle.onStart();
        lifecycle.onResume();
        return this;
    }

    /**
     * Creates the service and hands its binder to every bindService of it, as Android would.
     */
    public NGHApiService createService() {
        service = Robolectric.buildService(NGHApiService.class).create().get();
        Intent intent = new Intent(application, NGHApiService.class);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application, NGHApiService.class), service.onBind(intent));
        return service;
    }

    public void broadcast(String action) {
        AtakBroadcast.a().a(new Intent(action));
        idle();
    }

    public void showPane() {
        broadcast(KeystoneControlDropDownReceiver.SHOW_PLUGIN);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.galdetix.android.dropdown.DropDownReceiver;
import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.keystone.Com.Logger;
import com.galdetix.android.keystone.Com.NGHApiService;
import com.galdetix.android.keystone.KeystoneControlDropDownReceiver;
import com.galdetix.android.keystone.managers.HubManager;
import com.galdetix.android.keystone.plugin.KeystoneControlLifecycle;
import com.galdetix.android.keystone.utils.HUBUtils;
import com.galdetix.app.preferences.ao;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the map host's part under Robolectric: it starts the host activity, loads the
 * plug-in through its lifecycle as the host does, makes the plug-in's bindService reach a created
 * NGHApiService (Robolectric never creates services itself) and broadcasts the host's intents.
 * Each Host is a new host process: the singletons of the earlier one are gone.
 */
public class Host {

    public final Application application = RuntimeEnvironment.getApplication();
    public final ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class);
    public final HostActivity activity = controller.setup().get();
    public final KeystoneControlLifecycle lifecycle = new KeystoneControlLifecycle(application);
    public NGHApiService service;
    public IBinder binder;

    public Host() {
        resetSingletons();
    }

    private static void resetSingletons() {
        ReflectionHelpers.setStaticField(AtakBroadcast.class, "instance", null);
        ReflectionHelpers.setStaticField(DropDownReceiver.class, "open", null);
        ReflectionHelpers.setStaticField(HubManager.class, "instance", null);
        ReflectionHelpers.setStaticField(Logger.class, "m_instance", null);
        ReflectionHelpers.setStaticField(HUBUtils.class, "crashDir", null);
        ReflectionHelpers.setStaticField(HUBUtils.class, "hubDir", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(ao.class, "entries").clear();
    }

    /**
     * Loads the plug-in: its lifecycle's onCreate with the host's activity and map view, then the
     * host's start and resume.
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
        binder = service.onBind(intent);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application, NGHApiService.class), binder);
        return service;
    }

    /**
     * Creates the service and plugs in the hub with the state in stateFile; returns once the
     * service's serial link to it is up.
     */
    public HubModel attachHub(String stateFile) throws IOException {
        if (service == null) {
            createService();
        }
        HubModel hub = HubModel.attach(HubModel.load(Paths.get(stateFile)));
        if (!idleUntil(service::isHubConnected, 10000)) {
            throw new IllegalStateException("the service did not connect to the hub");
        }
        return hub;
    }

    public void broadcast(String action) {
        AtakBroadcast.a().a(new Intent(action));
        idle();
    }

    public void showPane() {
        broadcast(KeystoneControlDropDownReceiver.SHOW_PLUGIN);
    }

    /**
     * Ends the host process's work: the service stops, its binding drops, the hub is unplugged.
     */
    public void close() {
        if (service != null) {
            service.destroy();
            HubManager.getInstance().onServiceDisconnected(null);
        }
        HubModel.detach();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper as a device would, in real time, until condition holds; false when it
     * did not within timeoutMillis.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idleFor(10);
        }
        return true;
    }

    public static void idleFor(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

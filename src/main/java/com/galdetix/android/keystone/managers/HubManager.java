/*
 * Holds one shared connection to a bound AIDL service for the hub, polls its status about once a
 * second and passes the parsed values to registered IUSBStateCallback listeners.
 * onServiceConnected stores the remote interface and starts a PollingThread;
 * onServiceDisconnected, also called by endService, clears it and interrupts that thread. The
 * poller reads a JSON status, turns each section into strings, booleans and a computed power per
 * PAN port, and calls each listener; a failed or "not connected" read resets the listeners
 * instead. The other public methods send commands through the same interface, and the PAN switches
 * first ask the user to confirm in a dialog.
 */
package com.galdetix.android.keystone.managers;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.format.DateUtils;

import com.galdetix.android.keystone.Com.IRemoteServiceCallback;
import com.galdetix.android.keystone.Com.NGHApiAIDLInterface;
import com.galdetix.android.keystone.interfaces.IUSBStateCallback;
import com.galdetix.android.maps.MapView;
import com.galdetix.coremap.log.Log;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class HubManager implements ServiceConnection {
    private static final String TAG = "HubManager";

    private static HubManager instance;

    /**
     * Created lazily on the first call and returned by every later one.
     */
    public static HubManager getInstance()
    {
        if (instance == null) {
            instance = new HubManager();
        }
        return instance;
    }

    /**
     * Null while unbound; every command and poll checks it first and sends nothing when it is
     * null.
     */
    NGHApiAIDLInterface remoteService;
    private Context pluginContext;
    private MapView mapView;
    /**
     * Replaced on each connect and cleared on disconnect.
     */
    private PollingThread m_pollingThread;
    // Listeners register on the main thread while the polling thread walks the list.
    private CopyOnWriteArrayList<IUSBStateCallback> usbListeners = new CopyOnWriteArrayList<>();
    private static final boolean DEBUG = true;

    /**
     * primary is passed through unchanged; the returned boolean is only logged, and the service's
     * later reply arrives on the callback, which logs the payload decoded as UTF-8.
     */
    public void batterySelection(int primary){
        if(remoteService != null) {
            try {
                boolean result = remoteService.setPrimarySourceAIDL(primary,
                        new IRemoteServiceCallback.Stub() {
                        @Override
                        public void valueChanged(boolean success, byte[] bytes) throws RemoteException {
                            Log.e("AIDL2", "setPrimarySourceAIDL result : " + success + " response: " + new String(bytes, StandardCharsets.UTF_8));
                        }
                });
                Log.w(TAG, "Result AIDL setPrimarySourceAIDL : "  + result);
            }
            catch (RemoteException e) {
                Log.e(TAG, "Error AIDL setPrimarySourceAIDL : " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Sums the 5V rail and battery rail products, for example 5.0 × 0.4 + 12.0 × 0.5 = 2.0 + 6.0 =
     * 8.0.
     */
    private float calculatePanPower(float voltage5v, float current5v, float battVoltage, float battCurrent)
    {
        return voltage5v * current5v + battVoltage * battCurrent;
    }

    /**
     * Unbinds only while connected, since remoteService is null after a disconnect. Unbinding
     * does not call onServiceDisconnected, so this does: the poller stops until the next bind.
     */
    public void endService()
    {
        if(remoteService != null) {
            pluginContext.unbindService(this);
            onServiceDisconnected(null);
        }
    }

    /**
     * Must run before panVBatt or panVBus, which build their dialogs from mapView's context.
     */
    public void init(Context pluginContext, MapView mapView, SharedPreferences preferences) {
        this.pluginContext = pluginContext;
        this.mapView = mapView;
        Log.d(TAG, "Init running");
    }

    public void onDestroy()
    {
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The polling thread reads this field on each pass, so it is set before the thread starts.
        remoteService = NGHApiAIDLInterface.Stub.asInterface(iBinder);
        m_pollingThread = new PollingThread();
        m_pollingThread.start();
        if(DEBUG) {
            Log.i(TAG, "onServiceConnected:");
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Cleared first, so a poll that reaches its check after this line finds no service and
        // resets the listeners instead of using the old binder.
        remoteService = null;
        if(m_pollingThread != null)
        {
            // The interrupt is what stops the poller: it ends at its next Thread.sleep.
            m_pollingThread.interrupt();
            m_pollingThread = null;
        }
        if(DEBUG) {
            Log.i(TAG, "onServiceDisconnected:");
        }
    }

    /**
     * Builds and shows a dialog, so it runs on the UI thread; the dialog is not cancelable, so
     * only Yes or No closes it.
     */
    public void panVBatt(int port_num, boolean state, EnableButtonClickAction successAction)
    {
        // PROMPT USER FOR INPUT
        AlertDialog.Builder builder = new AlertDialog.Builder(mapView.getContext());
        builder.setTitle("Are you sure?");
        builder.setMessage("This will set VBATT on PAN "+ Integer.toString(port_num) +" to "+ ((state) ? "ON" : "OFF"));
        builder.setCancelable(false);

        builder.setPositiveButton(
                "Yes",
                (dialog, which) -> {
                    boolean result = false;
                    if(remoteService != null) {
                        try {
                            // state becomes 1 for on and 0 for off; successAction runs only when
                            // the service returns true, so with no bound service result stays
                            // false and nothing is called.
                            result = remoteService.setPanVBattAIDL(port_num, state ? 1 : 0, new IRemoteServiceCallback.Stub() {

                                @Override
                                public void valueChanged(boolean success, byte[] bytes) throws RemoteException {
                                    Log.e("AIDL2", "setPanVBattAIDL result : " + success + " response: " + new String(bytes, StandardCharsets.UTF_8));
                                }
                            });
                            Log.w(TAG, "Result AIDL setPanVBattAIDL : "  + result);
                        }
                        catch (RemoteException e) {
                            Log.e(TAG, "Error AIDL setPanVBattAIDL : " + e);
                            e.printStackTrace();
                        }
                    }
                    if (result) {
                        successAction.callBackCall();
                    }
                    dialog.dismiss();
                });

        builder.setNegativeButton(
                "No",
                (dialog, which) -> dialog.dismiss());

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same flow as panVBatt, but switches the 5V bus through setPanVBusAIDL.
     */
    public void panVBus(int port_num, boolean state, EnableButtonClickAction successAction)
    {
        // PROMPT USER FOR INPUT
        AlertDialog.Builder builder = new AlertDialog.Builder(mapView.getContext());
        builder.setTitle("Are you sure?");
        builder.setMessage("This will set 5V on PAN "+ Integer.toString(port_num) +" to "+ ((state) ? "ON" : "OFF"));
        builder.setCancelable(false);

        builder.setPositiveButton(
                "Yes",
                (dialog, which) -> {
                    boolean result = false;
                    if(remoteService != null) {
                        try {
                            result = remoteService.setPanVBusAIDL(port_num, state ? 1 : 0, new IRemoteServiceCallback.Stub() {

                                @Override
                                public void valueChanged(boolean success, byte[] bytes) throws RemoteException {
                                    Log.e("AIDL2", "setPanVBusAIDL result : " + success + " response: " + new String(bytes, StandardCharsets.UTF_8));
                                }
                            });
                            Log.w(TAG, "Result AIDL setPanVBusAIDL : "  + result);
                        }
                        catch (RemoteException e) {
                            Log.e(TAG, "Error AIDL setPanVBusAIDL : " + e);
                            e.printStackTrace();
                        }
                    }
                    if (result) {
                        successAction.callBackCall();
                    }
                    dialog.dismiss();
                });

        builder.setNegativeButton(
                "No",
                (dialog, which) -> dialog.dismiss());

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * CopyOnWriteArrayList keeps duplicates, so a listener added twice is called twice per update,
     * and unregisterUSBCallback removes one occurrence per call.
     */
    public void registerUSBCallback(IUSBStateCallback listener)
    {
        Log.d(TAG, "Listener Added");
        usbListeners.add(listener);
    }

    /**
     * Marks listeners disconnected and hides the detailed status; the poller calls this after
     * every failed read, so listeners get it about once a second while the hub is unreachable.
     */
    public void reset()
    {
        Log.d(TAG, "Resetting");
        for (IUSBStateCallback callback : usbListeners) {
            if (callback != null) {
                callback.onEUDConnectionUpdated(false);
                callback.onShowDetailedStatus(false);
            }
        }
    }

    public void unregisterUSBCallback(IUSBStateCallback listener)
    {
        Log.d(TAG, "Listener Removed");
        usbListeners.remove(listener);
    }

    public interface EnableButtonClickAction {
        void callBackCall();
    }

    /**
     * Every listener call is made from this thread, not the main thread, so listeners that touch
     * views need to post that work to the main thread.
     */
    private class PollingThread extends Thread {
        /**
         * Pause between polls in milliseconds; each cycle takes this long plus the time of the
         * read itself.
         */
        int pollingWaitTimeMs = 1000;
        boolean restartFlag = false;
        /**
         * Lets onEUDConnectionUpdated(true) fire once per run of successful reads instead of every
         * second.
         */
        boolean connectionInitialised = false;

        @Override
        public void run() {

            String usb_message = "";

            while (true) {

                boolean success = false;

                if (remoteService != null) {
                    try {
                        usb_message = remoteService.getHubStatusAIDL();
                        if(DEBUG)
                        {
                            Log.i(TAG, "Result AIDL service : " + usb_message);
                        }
                        // Any reply other than the exact text "not connected" counts as a success
                        // and goes to the JSON parser.
                        success = !Objects.equals(usb_message, "not connected") ;
                    } catch (RemoteException e) {
                        Log.e(TAG, "Error AIDL service : " + e);
                        e.printStackTrace();
                    }
                }

                if (success) {

                    if(!connectionInitialised) {
                        for (IUSBStateCallback callback : usbListeners) {
                            if (callback != null) {
                                callback.onEUDConnectionUpdated(true);
                            }
                        }
                        connectionInitialised = true;
                    }

                    try {

                        JSONObject jsonRead = new JSONObject(usb_message);
                        // The EUD section is not used, but getJSONObject throws when it is
                        // missing, so a reply without it skips the whole update.
                        jsonRead.getJSONObject("EUD");
                        JSONObject battData = jsonRead.getJSONObject("BATT");
                        JSONObject radData = jsonRead.getJSONObject("RAD");

                        JSONObject pan1Data = jsonRead.getJSONObject("PAN1");
                        JSONObject pan2Data = jsonRead.getJSONObject("PAN2");
                        JSONObject pan3Data = jsonRead.getJSONObject("PAN3");

                        float pan1Power = calculatePanPower((float)pan1Data.getDouble("5V VOLTAGE"),(float)pan1Data.getDouble("5V CURRENT"),(float)pan1Data.getDouble("BATT VOLTAGE"),(float)pan1Data.getDouble("BATT CURRENT"));

                        float pan2Power = calculatePanPower((float)pan2Data.getDouble("5V VOLTAGE"),(float)pan2Data.getDouble("5V CURRENT"),(float)pan2Data.getDouble("BATT VOLTAGE"),(float)pan2Data.getDouble("BATT CURRENT"));

                        float pan3Power = calculatePanPower((float)pan3Data.getDouble("5V VOLTAGE"),(float)pan3Data.getDouble("5V CURRENT"),(float)pan3Data.getDouble("BATT VOLTAGE"),(float)pan3Data.getDouble("BATT CURRENT"));

                        // Keys are read inside the listener loop, so a missing key throws on the
                        // first listener and the catch below skips every listener for this cycle.
                        for (IUSBStateCallback callback : usbListeners) {
                            if (callback != null) {
                                // NGH & GENERAL
                                callback.onFwVersionUpdated(jsonRead.getString("FIRMWARE VERSION"));
                                callback.onSwVersionUpdated(jsonRead.getString("SOFTWARE VERSION"));
                                callback.onTemperatureUpdated(Integer.toString(jsonRead.getInt("HUB TEMPERATURE")));
                                // formatElapsedTime takes seconds: for example 3725 becomes
                                // 1:02:05 and 125 becomes 02:05.
                                callback.onUpTimeUpdated(DateUtils.formatElapsedTime(jsonRead.getInt("SYSTEM UPTIME")));

                                // BATTERY DATA
                                callback.onHUB1PowerDetails(radData.getBoolean("BATT PRIMARY"),radData.getString("BATT TYPE"),Integer.toString(radData.getInt("SOC")),Integer.toString(radData.getInt("REMAINING TIME")),Double.toString(radData.getDouble("BATT VOLTAGE")),Integer.toString(radData.getInt("ERROR CODE")));
                                // RAD feeds HUB1 and BATT feeds HUB2; SOC, remaining time and
                                // error code are read as ints, voltage as a double, and all are
                                // turned into strings.
                                callback.onHUB2PowerDetails(battData.getBoolean("BATT PRIMARY"),battData.getString("BATT TYPE"),Integer.toString(battData.getInt("SOC")),Integer.toString(battData.getInt("REMAINING TIME")),Double.toString(battData.getDouble("BATT VOLTAGE")),Integer.toString(battData.getInt("ERROR CODE")));

                                // PAN 1 DATA
                                callback.onPAN1ConnectionUpdated(pan1Data.getBoolean("5V ENABLED"), pan1Data.getBoolean("BATT ENABLED"), pan1Data.getBoolean("DATA CONNECTED"), pan1Power,Integer.toString(pan1Data.getInt("ERROR CODE")));

                                // PAN 2 DATA
                                callback.onPAN2ConnectionUpdated(pan2Data.getBoolean("5V ENABLED"), pan2Data.getBoolean("BATT ENABLED"), pan2Data.getBoolean("DATA CONNECTED"), pan2Power,Integer.toString(pan2Data.getInt("ERROR CODE")));

                                // PAN 3 DATA
                                callback.onPAN3ConnectionUpdated(pan3Data.getBoolean("5V ENABLED"), pan3Data.getBoolean("BATT ENABLED"), pan3Data.getBoolean("DATA CONNECTED"), pan3Power,Integer.toString(pan3Data.getInt("ERROR CODE")));

                                callback.onHubErrorUpdate(Integer.toString(jsonRead.getInt("ERROR CODE")));
                            }
                        }
                    } catch (Exception e) {
                        // A parse or key error is only printed and polling goes on;
                        // connectionInitialised stays true, so listeners are not reset.
                        e.printStackTrace();
                    }
                } else {

                    if(DEBUG) {
                        Log.i(TAG, "Not processing data");
                    }
                    reset();
                    // Cleared so the next successful read announces the connection again.
                    connectionInitialised = false; // force reinitialisation
                }

                try {
                    Thread.sleep(pollingWaitTimeMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // interrupted on service disconnect: stop polling
                    return;
                }
            }

        }
        public void restart() { restartFlag = true; }
    }
}

/*
 * Runs an Android service that talks to a hub over an FTDI USB link and keeps the latest hub state
 * in mHub. FTDIManager reports USB events, which are passed on to the OnDeviceListener.
 * NGHCommunicationManager sends FCFrame commands and calls a result callback for each one. Those
 * callbacks store reply data in mHub and fire onStatusUpdate, or pass raw reply bytes to an
 * OnWriteResultListener. onCreate must run before onBind, because onBind calls startWorking, which
 * starts the polling thread that sends status requests while the hub is connected. LocalBinder
 * exposes the write methods and the hub state to AIDL clients, and a battery-alert write briefly
 * pauses full-status polling.
 */
package com.galdetix.android.keystone.Com;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.media.ResourceBusyException;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;

import atakplugin.NGHControlPlugin.e0;

import com.galdetix.android.keystone.Utils;

import java.nio.charset.StandardCharsets;
import java.util.List;

@SuppressWarnings("unused")
public class NGHApiService extends Service {
    /**
     * Gates only the Log.i calls; Logger calls run whatever its value.
     */
    private static final boolean DEBUG = true;
    private static final String TAG = "NGHApiService";
    public static String CHANNEL_ID = "NGH_NOTIFICATION_CHANNEL_ID";
    private static int FOREGROUND_ID = 1337;
    public static String ACTION_STOP_SERVICE = "com.galdetix.android.keystone.plugin.NGH_ACTION_STOP_SERVICE";
    /**
     * Holds the time of the most recent full-status request, which getFullStatus and its callback
     * use to time the pause window. It starts 100000 below the load-time reading, so the first
     * pause check should fall far outside the 5_000 window, assuming getElapsedTime measures time
     * since a stamp.
     */
    private static long LAST_FULL_STATUS_COMMAND = Utils.getDatetime() - 100000;
    /**
     * Set by setBattAlertLevel before its write. It is cleared by that write's callback, or by the
     * next full-status request that goes out. While it is set, status requests and replies within
     * 5_000 of LAST_FULL_STATUS_COMMAND are dropped, so a polled status cannot replace the data
     * from the pending write in mHub.
     */
    public static boolean PAUSE_FULL_STATUS_COMMAND = false;
    /**
     * Stamped with Utils.getDatetime() just before each configuration write is queued, even when
     * queuing then fails.
     */
    public static long LAST_CONFIG_CHANGE_TIME = Utils.getDatetime();
    /**
     * Both rates are milliseconds of wait between polls, because run hands them to
     * SystemClock.sleep in 100 slices.
     */
    private static final int POLLING_SLOW = 2000;
    private static final int POLLING_FAST= 1000;
    FTDIManager mFTDIManager;
    NGHCommunicationManager mNGHCommunicationManager;
    public NGHDevice mHub;

    /**
     * Volatile so the polling thread sees the flag set by destroy() and leaves its loop.
     */
    private volatile boolean destroyed;
    /**
     * Built in onCreate with no Looper, so it posts to the thread that ran onCreate;
     * updateEventReceived sends list updates through it.
     */
    Handler handler;
    /**
     * Latest device list from FTDIManager; replaced on each updateDevicesList call and stays null
     * until the first one.
     */
    List<UsbDevice> usbList;
    /**
     * Receives USB and status events; onBind replaces it with a listener whose methods do nothing.
     */
    OnDeviceListener listener;

    /**
     * Wait between polls in ms. The setStatusPolling* methods write it, and the polling thread
     * reads it on every sleep slice.
     */
    private int pollingWaitTimeMs = POLLING_FAST;
    /**
     * Returned from onBind; its methods call straight into this service instance.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Turns Logger file output on or off; always returns true.
     */
    public boolean setLoggerState(boolean enabled) {
        Logger.getInstance().setWriteToFileEnabled(enabled);
        return true;
    }

    /**
     * Background loop built in onCreate and started by startWorking. Until the service is
     * destroyed, each round sends status requests if the hub is connected, then waits about
     * pollingWaitTimeMs.
     */
    private class PollingThread extends Thread {
        /**
         * Counts consecutive failed polls; only a successful poll resets it to 0.
         */
        int retries = 0;
        /**
         * Stays true until a poll succeeds, which forces initHubStatus on every round before then.
         */
        boolean firstPoll = true;
        /**
         * Set by restart() to cut the current wait short; cleared after each wait.
         */
        boolean restartFlag = false;
        /**
         * Taken when the thread object is built in onCreate, so it holds the CPU time of that
         * creating thread, not of this one; it is only logged.
         */
        long threadTime = SystemClock.currentThreadTimeMillis();
        /**
         * A true result means the requests were queued, not that replies arrived.
         */
        boolean pollResult;

        /**
         * Ends the current wait within one sleep slice, so the next poll starts almost at once.
         */
        public void restart() {
            restartFlag = true;
        }

        public void run() {
            // Drops requests and responses left from before the thread began, so the first poll
            // starts with empty queues.
            mNGHCommunicationManager.resetRequestsQueue();
            mNGHCommunicationManager.resetResponsesQueue();

            // While the hub is not connected no request is sent, and the loop only waits, checking
            // again at the polling rate.
            while (!destroyed) {
                if (mFTDIManager.isConnected()) {
                    Log.i(TAG, "name:" + threadTime);
                    // Static information and full status are fetched together until a poll
                    // succeeds. They are fetched together again whenever mHub has no software
                    // version, such as after onDisconnect installs a new NGHDevice.
                    if (firstPoll || mHub.softwareVersion == null)
                        pollResult = initHubStatus();
                    else
                        pollResult = getFullStatus();

                    // getFullStatus also returns true when it skips a request during the pause, so
                    // a paused round counts as a success here.
                    if (pollResult) {
                        firstPoll = false;
                        retries = 0;
                    }
                    else {
                        retries++;
                    }

                    // retries is not reset here. From the fourth consecutive failure on, every
                    // failed poll clears the pending status and static-information requests and
                    // all queued responses, until some poll succeeds.
                    if (retries > 3) {
                        mNGHCommunicationManager.resetRequestsQueue(FCFrame.FRAME_TYPE_READ_FULL_STATUS);
                        mNGHCommunicationManager.resetRequestsQueue(FCFrame.FRAME_TYPE_READ_STATIC_INFORMATION);
                        mNGHCommunicationManager.resetResponsesQueue();
                    }
                }

                // The wait is split into 100 slices so restart() can end it early. With integer
                // division, 1000 gives 10 ms slices (about 1000 ms in all), 2000 gives 20 ms
                // slices, and 1550 gives 15 ms slices, only 1500 ms in all.
                int sleepSteps = 100;
                int sleepCount = 0;
                while (!restartFlag && sleepCount < sleepSteps) {
                    sleepCount++;
                    SystemClock.sleep(pollingWaitTimeMs / sleepSteps);
                }
                // If restart() lands while a poll is running rather than during a wait, the flag
                // is still set when the wait begins, so that wait is skipped entirely.
                restartFlag = false;
            }
        }
    }

    /**
     * Created in onCreate; only startWorking starts it.
     */
    private PollingThread mPollingThread;

    public NGHApiService(Context context) {
    }

    public NGHApiService() {
    }

    /**
     * Replaces usbList with whatever FTDIManager returns now.
     */
    private void updateDevicesList() {
        usbList = mFTDIManager.getDevicesList();
    }

    /**
     * Compares list references, not contents. The listener is told through handler only when
     * FTDIManager returns a different list object than the one held before the refresh.
     */
    private void updateEventReceived() {
        List<UsbDevice> actualList = usbList;
        updateDevicesList();
        if (usbList != actualList) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // usbList is read when the posted runnable runs, so the listener gets
                    // whichever list is current at that moment.
                    listener.onUpdate(usbList);
                }
            });
        }
    }

    //--------------------------------------------------------------
    // API METHODS
    //--------------------------------------------------------------

    public void destroy() {
        // A second call does nothing, because the destroyed flag is checked first. Setting the
        // flag before interrupting lets the polling loop stop at its next check. super.onDestroy
        // runs here because onDestroy delegates to this method.
        Log.i(TAG, "destroy:");
        if (!destroyed) {
            destroyed = true;
            mFTDIManager.destroy();
            mPollingThread.interrupt();
            super.onDestroy();
        }
    }

    @Override
    public void onDestroy() {
        // Sends the platform callback through destroy, so both paths share the one-time guard.
        destroy();
    }

    public List<UsbDevice> getDevices() {
        // Null if onCreate failed before updateDevicesList ran.
        return usbList;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Starts FTDI handling and polling on each bind, then installs a listener with empty
        // methods, replacing any earlier one. A caller that wants events must call
        // setDeviceListener after binding.
        Log.i(TAG, "onBind:");
        startWorking();
        setDeviceListener(new OnDeviceListener() {
            @Override
            public void onConnect(UsbDevice usbDevice) {

            }

            @Override
            public void onDisconnect() {
            }

            @Override
            public void onAttach(UsbDevice usbDevice) {

            }

            @Override
            public void onDettach(UsbDevice usbDevice) {

            }

            @Override
            public void onCancel(UsbDevice usbDevice) {

            }

            @Override
            public void onUpdate(List<UsbDevice> usbDevices) {

            }

            @Override
            public void onStatusUpdate() {

            }
        });
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind rather than onBind when clients bind again
        // after all have unbound.
        super.onUnbind(intent);
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate:");
        try {
            // Cleared first so the polling loop can run once started.
            destroyed = false;
            // These callbacks pass USB events on to listener. On connect and disconnect they also
            // clear both command queues, so no queued frame carries over to the new link state.
            mFTDIManager = new FTDIManager(getApplication().getApplicationContext(), new FTDIManager.OnDeviceListener() {

                @Override
                public void onConnect(UsbDevice usbDevice) {
                    if (listener != null) listener.onConnect(usbDevice);
                    mNGHCommunicationManager.resetRequestsQueue();
                    mNGHCommunicationManager.resetResponsesQueue();
                    if (mNGHCommunicationManager != null) mNGHCommunicationManager.resetResponsesQueue();
                }

                @Override
                public void onDisconnect() {
                    // A fresh NGHDevice drops the old hub data; if its softwareVersion is null,
                    // the polling loop runs initHubStatus again.
                    mHub = new NGHDevice();
                    mNGHCommunicationManager.resetRequestsQueue();
                    mNGHCommunicationManager.resetResponsesQueue();
                    listener.onDisconnect();
                }

                @Override
                public void onUpdate() {
                    // The listener gets onUpdate directly here, and also through handler when
                    // updateEventReceived saw a new list object.
                    updateEventReceived();
                    if (listener != null) listener.onUpdate(usbList);
                }

                @Override
                public void onAttach(UsbDevice usbDevice) {
                    // Events without a device, or that arrive before the first device list is
                    // loaded, are ignored.
                    if (usbDevice != null && usbList != null) {
                        updateEventReceived();
                        if (listener != null) listener.onAttach(usbDevice);
                    }
                }

                @Override
                public void onDettach(UsbDevice usbDevice) {
                    if (usbDevice != null && usbList != null) {
                        updateEventReceived();
                        if (listener != null) listener.onDettach(usbDevice);
                    }
                }

                @Override
                public void onCancel(UsbDevice usbDevice) {
                    if (usbDevice != null && usbList != null) {
                        updateEventReceived();
                        if (listener != null) listener.onCancel(usbDevice);
                    }
                }

            });
            // Needs mFTDIManager, so it is built after it. The FTDIManager callbacks above use
            // this field, which is assigned only here.
            mNGHCommunicationManager = new NGHCommunicationManager(getApplication().getApplicationContext(), mFTDIManager);
            handler = new Handler();
            mHub = new NGHDevice();
            // Constructed but not started; startWorking starts it.
            mPollingThread = new PollingThread();
            updateDevicesList();

        } catch (e0.c e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads FTDIManager's live connection state; every AIDL method checks this first.
     */
    public boolean isHubConnected() {
        return mFTDIManager.isConnected();
    }

    public void setDeviceListener(OnDeviceListener listener) {
        this.listener = listener;
    }

    /**
     * Queues a static-information request. True means it was queued; false means the manager threw
     * ResourceBusyException. The reply arrives later in the callback, which stores it in mHub and
     * fires onStatusUpdate only when success is true and a response exists.
     */
    public boolean getStaticInformation() {
        FCFrame staticInformation = new FCFrame(FCFrame.FRAME_TYPE_READ_STATIC_INFORMATION);
        NGHCommunicationManager.OnCommandResultListener callback = new NGHCommunicationManager.OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                if (DEBUG) Log.i(TAG, "ID:" + command.hashCode());
                if (DEBUG) Log.i(TAG, "success:" + success);
                if (DEBUG) Log.i(TAG, "command:" + command.getKeys());
                if (response != null) if (DEBUG) Log.i(TAG, "response:" + response.getKeys());
                if (success && response != null) {
                    mHub.setStaticInformation(response.getData());
                    listener.onStatusUpdate();
                }
            }
        };

        try {
            mNGHCommunicationManager.sendCommandWithResponse(staticInformation, callback);
            return true;
        } catch (ResourceBusyException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Example: a full status goes out at t=0 and setBattAlertLevel sets the pause at t=800. A poll
     * at t=1800 has an elapsed time of 1800, which is at most 5_000, so it returns true without
     * sending. A poll at t=5800 is past the window, so it clears the pause and sends.
     */
    public boolean getFullStatus() {
        // skip the request while a configuration change is pending
        if (PAUSE_FULL_STATUS_COMMAND && Utils.getElapsedTime(LAST_FULL_STATUS_COMMAND) <= 5_000) {
            return true;
        }

        FCFrame getSystemStatus = new FCFrame(FCFrame.FRAME_TYPE_READ_FULL_STATUS);
        NGHCommunicationManager.OnCommandResultListener callback = new NGHCommunicationManager.OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                // The pause test below reads the shared fields when the reply arrives. So a reply
                // to a request sent just before the pause was set is also dropped while it is
                // within 5_000 of that request.
                Logger.getInstance().logDebug("NGHAPIService", "getFullStatus(): Response received = " + ((response == null) ? "null" : response.toString()));
                // discard responses arriving while a configuration change is pending
                if (PAUSE_FULL_STATUS_COMMAND && Utils.getElapsedTime(LAST_FULL_STATUS_COMMAND) <= 5_000) {
                    Logger.getInstance().logDebug("NGHAPIService", "getFullStatus(PAUSE): Response discarded");
                    return;
                }

                if (DEBUG) Log.i(TAG, "ID:" + command.hashCode());
                if (DEBUG) Log.i(TAG, "success:" + success);
                if (DEBUG) Log.i(TAG, "command:" + command.getKeys());
                if (response != null) if (DEBUG) Log.i(TAG, "response:" + response.getKeys());
                if (success && response != null) {
                    Logger.getInstance().logDebug(TAG, "Refresh: getFullStatus()");

                    mHub.setStatus(response.getData());
                    listener.onStatusUpdate();
                }
            }
        };

        try {
            // Sending clears the pause even if a battery write is still pending, and restarts the
            // window from now; the stamp is set even if the send then throws.
            PAUSE_FULL_STATUS_COMMAND = false;
            LAST_FULL_STATUS_COMMAND = Utils.getDatetime();
            mNGHCommunicationManager.sendCommandWithResponse(getSystemStatus, callback);
        } catch (ResourceBusyException e) {
            Logger.getInstance().logError("NGHAPIService", "getFullStatus(): Resource is busy");
            e.printStackTrace();
            // PollingThread counts false as a failed poll toward its retry limit.
            return false;
        }

        Logger.getInstance().logDebug("NGHAPIService", "getFullStatus(): Command sent");
        return true;
    }

    /**
     * Both requests are always sent, because both calls happen before the & is evaluated. The
     * result is true only when both were queued.
     */
    public boolean initHubStatus() {
        // Send command to get Static information once
        boolean staticInfoResult = getStaticInformation();
        boolean fullStatusResult = getFullStatus();
        return staticInfoResult & fullStatusResult;
    }

    /**
     * Gives the same text getHubStatusAIDL returns while connected.
     */
    public String getSerializedHub() {
        return mHub.serialize();
    }

    /**
     * Queues a reset frame and leaves mHub unchanged. If the manager is busy, the exception is
     * only printed, so the listener is never called.
     */
    public void resetHub(@Nullable final OnWriteResultListener listener) {
        FCFrame reset = new FCFrame(FCFrame.FRAME_TYPE_WRITE_RESET);
        NGHCommunicationManager.OnCommandResultListener callback = new NGHCommunicationManager.OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                if (DEBUG) Log.i(TAG, "ID:" + command.hashCode());
                if (DEBUG) Log.i(TAG, "success:" + success);
                if (DEBUG) Log.i(TAG, "command:" + command.getKeys());
                if (response != null) if (DEBUG) Log.i(TAG, "response:" + response.getKeys());

                // Using an empty array keeps the listener's byte argument non-null when no reply
                // arrived.
                byte[] responseBytes = new byte[0];
                if (response != null) responseBytes = response.getRawData();
                if (listener != null) listener.onResult(success, responseBytes);
            }
        };

        try {
            mNGHCommunicationManager.sendCommandWithResponse(reset, callback);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as resetHub, with alertID carried in the frame.
     */
    public void clearAlert(int alertID, @Nullable final OnWriteResultListener listener) {
        FCFrame ack = new FCFrame(FCFrame.FRAME_TYPE_WRITE_ALERT_CLEAR, alertID);
        NGHCommunicationManager.OnCommandResultListener callback = new NGHCommunicationManager.OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                if (DEBUG) Log.i(TAG, "ID:" + command.hashCode());
                if (DEBUG) Log.i(TAG, "success:" + success);
                if (DEBUG) Log.i(TAG, "command:" + command.getKeys());
                if (response != null) if (DEBUG) Log.i(TAG, "response:" + response.getKeys());

                byte[] responseBytes = new byte[0];
                if (response != null) responseBytes = response.getRawData();
                if (listener != null) listener.onResult(success, responseBytes);
            }
        };

        try {
            mNGHCommunicationManager.sendCommandWithResponse(ack, callback);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as clearAlert, but with the repeat frame type.
     */
    public void repeatAlert(int alertID, @Nullable final OnWriteResultListener listener) {
        FCFrame ack = new FCFrame(FCFrame.FRAME_TYPE_WRITE_ALERT_REPEAT, alertID);
        NGHCommunicationManager.OnCommandResultListener callback = new NGHCommunicationManager.OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                if (DEBUG) Log.i(TAG, "ID:" + command.hashCode());
                if (DEBUG) Log.i(TAG, "success:" + success);
                if (DEBUG) Log.i(TAG, "command:" + command.getKeys());
                if (response != null) if (DEBUG) Log.i(TAG, "response:" + response.getKeys());

                byte[] responseBytes = new byte[0];
                if (response != null) responseBytes = response.getRawData();
                if (listener != null) listener.onResult(success, responseBytes);
            }
        };

        try {
            mNGHCommunicationManager.sendCommandWithResponse(ack, callback);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as resetHub with the BIT-run frame; only the listener hears the outcome.
     */
    public void launchAutoTest(@Nullable final OnWriteResultListener listener) {
        FCFrame runBIT = new FCFrame(FCFrame.FRAME_TYPE_WRITE_BIT_RUN);
        NGHCommunicationManager.OnCommandResultListener callback = new NGHCommunicationManager.OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                if (DEBUG) Log.i(TAG, "ID:" + command.hashCode());
                if (DEBUG) Log.i(TAG, "success:" + success);
                if (DEBUG) Log.i(TAG, "command:" + command.getKeys());
                if (response != null) if (DEBUG) Log.i(TAG, "response:" + response.getKeys());

                byte[] responseBytes = new byte[0];
                if (response != null) responseBytes = response.getRawData();
                if (listener != null) listener.onResult(success, responseBytes);
            }
        };

        try {
            mNGHCommunicationManager.sendCommandWithResponse(runBIT, callback);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stamps LAST_CONFIG_CHANGE_TIME before queuing; the stamp stays even when the manager throws.
     */
    public void setDefaultSource(@Nullable final OnWriteResultListener listener) {
        FCFrame setDefaultSource = new FCFrame(FCFrame.FRAME_TYPE_WRITE_SET_DEFAULT_SRC);
        NGHCommunicationManager.OnCommandResultListener callback = new NGHCommunicationManager.OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                if (DEBUG) Log.i(TAG, "ID:" + command.hashCode());
                if (DEBUG) Log.i(TAG, "success:" + success);
                if (DEBUG) Log.i(TAG, "command:" + command.getKeys());
                if (response != null) if (DEBUG) Log.i(TAG, "response:" + response.getKeys());

                byte[] responseBytes = new byte[0];
                if (response != null) responseBytes = response.getRawData();
                if (listener != null) listener.onResult(success, responseBytes);
            }
        };

        try {
            LAST_CONFIG_CHANGE_TIME = Utils.getDatetime();
            mNGHCommunicationManager.sendCommandWithResponse(setDefaultSource, callback);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }

    /**
     * sourceID goes into the frame unchecked.
     */
    public void setPrimarySource(int sourceID, @Nullable final OnWriteResultListener listener) {
        FCFrame primarySource = new FCFrame(FCFrame.FRAME_TYPE_WRITE_SRC_PRIMARY, sourceID);
        if (DEBUG) Log.i(TAG, "setPrimarySource:" + sourceID);
        NGHCommunicationManager.OnCommandResultListener callback = new NGHCommunicationManager.OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                if (DEBUG) Log.i(TAG, "ID:" + command.hashCode());
                if (DEBUG) Log.i(TAG, "success:" + success);
                if (DEBUG) Log.i(TAG, "command:" + command.getKeys());
                if (response != null) if (DEBUG) Log.i(TAG, "response:" + response.getKeys());

                byte[] responseBytes = new byte[0];
                if (response != null) responseBytes = response.getRawData();
                if (listener != null) listener.onResult(success, responseBytes);
            }
        };

        try {
            LAST_CONFIG_CHANGE_TIME = Utils.getDatetime();
            mNGHCommunicationManager.sendCommandWithResponse(primarySource, callback);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }

    /**
     * On a successful reply, this overload stores the reply data in mHub and fires onStatusUpdate.
     * The overload with an OnWriteResultListener only passes on raw bytes.
     */
    public void setEUDPowerVBatt(EudPowerControl eudConfig) {
        FCFrame eudPowerVBatt = new FCFrame(FCFrame.FRAME_TYPE_WRITE_EUD_POWER_VBATT, eudConfig.value);
        NGHCommunicationManager.OnCommandResultListener callback = new NGHCommunicationManager.OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                if (DEBUG) Log.i(TAG, "ID:" + command.hashCode());
                if (DEBUG) Log.i(TAG, "success:" + success);
                if (DEBUG) Log.i(TAG, "command:" + command.getKeys());
                if (response != null) if (DEBUG) Log.i(TAG, "response:" + response.getKeys());

                if (success && response != null) {
                    if (DEBUG) Log.i(TAG, "setEUDPowerVBatt(): success:" + success);
                    mHub.setEudConfigVBatt(response.getData());
                    listener.onStatusUpdate();
                }
            }
        };

        try {
            LAST_CONFIG_CHANGE_TIME = Utils.getDatetime();
            mNGHCommunicationManager.sendCommandWithResponse(eudPowerVBatt, callback);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the values 0 and 1; NONE carries -1.
     */
    public enum EudPowerControl {
        NONE(-1), DISABLED(0), ENABLED(1);
        public int value;

        EudPowerControl(int value) {
            this.value = value;
        }

        /**
         * Any value other than 0 or 1 gives NONE. For example, getObject(2) returns NONE, and its
         * value -1 then goes into the write frame.
         */
        public static EudPowerControl getObject(int type) {
            switch (type) {
                case 0:
                    return DISABLED;
                case 1:
                    return ENABLED;
            }

            return NONE;
        }
    }

    /**
     * Passes success and raw bytes to listener and leaves mHub unchanged; LocalBinder calls this
     * overload.
     */
    public void setEUDPowerVBatt(EudPowerControl eudConfig, @Nullable final OnWriteResultListener listener) {
        FCFrame eudPowerVBatt = new FCFrame(FCFrame.FRAME_TYPE_WRITE_EUD_POWER_VBATT, eudConfig.value);
        NGHCommunicationManager.OnCommandResultListener callback = new NGHCommunicationManager.OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                if (DEBUG) Log.i(TAG, "ID:" + command.hashCode());
                if (DEBUG) Log.i(TAG, "success:" + success);
                if (DEBUG) Log.i(TAG, "command:" + command.getKeys());
                if (response != null) if (DEBUG) Log.i(TAG, "response:" + response.getKeys());

                byte[] responseBytes = new byte[0];
                if (response != null) responseBytes = response.getRawData();
                if (listener != null) listener.onResult(success, responseBytes);
            }
        };

        try {
            LAST_CONFIG_CHANGE_TIME = Utils.getDatetime();
            mNGHCommunicationManager.sendCommandWithResponse(eudPowerVBatt, callback);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }

    /**
     * VBus counterpart of the listener-less VBatt write; a successful reply updates mHub and fires
     * onStatusUpdate.
     */
    public void setEUDPowerVBus(EudPowerControl eudConfig) {
        FCFrame eudPowerVBus = new FCFrame(FCFrame.FRAME_TYPE_WRITE_EUD_POWER_VBUS, eudConfig.value);
        NGHCommunicationManager.OnCommandResultListener callback = new NGHCommunicationManager.OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                if (DEBUG) Log.i(TAG, "ID:" + command.hashCode());
                if (DEBUG) Log.i(TAG, "success:" + success);
                if (DEBUG) Log.i(TAG, "command:" + command.getKeys());
                if (response != null) if (DEBUG) Log.i(TAG, "response:" + response.getKeys());

                if (success && response != null) {
                    if (DEBUG) Log.i(TAG, "setEUDPowerVBus(): success:" + success);
                    mHub.setEudConfigVBus(response.getData());
                    listener.onStatusUpdate();
                }
            }
        };

        try {
            LAST_CONFIG_CHANGE_TIME = Utils.getDatetime();
            mNGHCommunicationManager.sendCommandWithResponse(eudPowerVBus, callback);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }

    /**
     * VBus counterpart of the overload above; mHub is left unchanged.
     */
    public void setEUDPowerVBus(EudPowerControl eudConfig, @Nullable final OnWriteResultListener listener) {
        FCFrame eudPowerVBus = new FCFrame(FCFrame.FRAME_TYPE_WRITE_EUD_POWER_VBUS, eudConfig.value);
        NGHCommunicationManager.OnCommandResultListener callback = new NGHCommunicationManager.OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                if (DEBUG) Log.i(TAG, "ID:" + command.hashCode());
                if (DEBUG) Log.i(TAG, "success:" + success);
                if (DEBUG) Log.i(TAG, "command:" + command.getKeys());
                if (response != null) if (DEBUG) Log.i(TAG, "response:" + response.getKeys());

                byte[] responseBytes = new byte[0];
                if (response != null) responseBytes = response.getRawData();
                if (listener != null) listener.onResult(success, responseBytes);
            }
        };
        try {
            LAST_CONFIG_CHANGE_TIME = Utils.getDatetime();
            mNGHCommunicationManager.sendCommandWithResponse(eudPowerVBus, callback);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same 0, 1 and -1 mapping as EudPowerControl, used for pan port settings.
     */
    public enum PanPortConfigControl {
        NONE(-1), DISABLED(0), ENABLED(1);
        public int value;

        PanPortConfigControl(int value) {
            this.value = value;
        }

        /**
         * Out-of-range values, such as -5, give NONE.
         */
        public static PanPortConfigControl getObject(int type) {
            switch (type) {
                case 0:
                    return DISABLED;
                case 1:
                    return ENABLED;
            }

            return NONE;
        }
    }

    /**
     * Sends panPort and panConfig.value in a VBatt pan-config frame; a successful reply updates
     * mHub and fires onStatusUpdate.
     */
    public void setPanPortConfigVBatt(int panPort, PanPortConfigControl panConfig) {
        Logger.getInstance().logDebug(TAG, "Refresh: setPanPortConfigVBatt() send");
        Logger.getInstance().logDebug("NGHAPIService", "setPanPortConfigVBatt(): Pan = " + panPort + ", panConfig = " + panConfig.value);
        FCFrame panConfigVBatt = new FCFrame(FCFrame.FRAME_TYPE_WRITE_PAN_CONFIG_VBATT, panPort, panConfig.value);
        if (DEBUG) Log.i(TAG, "setPanPortConfig:" + panConfig.name());
        NGHCommunicationManager.OnCommandResultListener callback = new NGHCommunicationManager.OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                Logger.getInstance().logDebug(TAG, "setPanPortConfigVBatt(): Response received = "
                        + ((response == null) ? "null" : response.toString()));
                if (DEBUG) Log.i(TAG, "ID:" + command.hashCode());
                if (DEBUG) Log.i(TAG, "success:" + success);
                if (DEBUG) Log.i(TAG, "command:" + command.getKeys());
                if (response != null) if (DEBUG) Log.i(TAG, "response:" + response.getKeys());

                if (success && response != null) {
                    Logger.getInstance().logDebug(TAG, "Refresh: setPanPortConfigVBatt() receive");
                    if (DEBUG) Log.i(TAG, "setPanPortConfigVBatt(): success:" + success);
                    mHub.setPanPortConfigVBatt(response.getData());
                    listener.onStatusUpdate();
                }
            }
        };

        try {
            LAST_CONFIG_CHANGE_TIME = Utils.getDatetime();
            mNGHCommunicationManager.sendCommandWithResponse(panConfigVBatt, callback);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the EUD overloads with a listener, this one both updates mHub and reports raw bytes.
     * mHub is updated before writeListener is called.
     */
    public void setPanPortConfigVBatt(int panPort, PanPortConfigControl panConfig, @Nullable final OnWriteResultListener writeListener) {
        Logger.getInstance().logDebug(TAG, "setPanPortConfigVBatt(): Pan = " + panPort + ", panConfig = " + panConfig.value);
        FCFrame panConfigVBatt = new FCFrame(FCFrame.FRAME_TYPE_WRITE_PAN_CONFIG_VBATT, panPort, panConfig.value);
        if (DEBUG) Log.i(TAG, "setPanPortConfig:" + panConfig.name());
        NGHCommunicationManager.OnCommandResultListener callback = new NGHCommunicationManager.OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                if (DEBUG) Log.i(TAG, "ID:" + command.hashCode());
                if (DEBUG) Log.i(TAG, "success:" + success);
                if (DEBUG) Log.i(TAG, "command:" + command.getKeys());
                if (response != null) if (DEBUG) Log.i(TAG, "response:" + response.getKeys());

                if (success && response != null) {
                    if (DEBUG) Log.i(TAG, "setPanPortConfigVBatt(): success:" + success);
                    mHub.setPanPortConfigVBatt(response.getData());
                    listener.onStatusUpdate();
                }

                byte[] responseBytes = new byte[0];
                if (response != null) responseBytes = response.getRawData();
                if (writeListener != null) writeListener.onResult(success, responseBytes);
            }
        };
        try {
            LAST_CONFIG_CHANGE_TIME = Utils.getDatetime();
            mNGHCommunicationManager.sendCommandWithResponse(panConfigVBatt, callback);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the DATA_VBUS pan frame type; a successful reply updates mHub through
     * setPanPortConfigVBus.
     */
    public void setPanPortConfigVBus(int panPort, PanPortConfigControl panConfig) {
        Logger.getInstance().logDebug(TAG, "Refresh: setPanPortConfigVBus() send");
        Logger.getInstance().logDebug("NGHAPIService", "setPanPortConfig(): Pan = " + panPort + ", panConfig = " + panConfig.value);
        FCFrame panConfigVBus = new FCFrame(FCFrame.FRAME_TYPE_WRITE_PAN_CONFIG_DATA_VBUS, panPort, panConfig.value);
        if (DEBUG) Log.i(TAG, "setPanPortConfig:" + panConfig.name());
        NGHCommunicationManager.OnCommandResultListener callback = new NGHCommunicationManager.OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                Logger.getInstance().logDebug(TAG, "setPanPortConfigVBus(): Response received = "
                        + ((response == null) ? "null" : response.toString()));
                if (DEBUG) Log.i(TAG, "ID:" + command.hashCode());
                if (DEBUG) Log.i(TAG, "success:" + success);
                if (DEBUG) Log.i(TAG, "command:" + command.getKeys());
                if (response != null) if (DEBUG) Log.i(TAG, "response:" + response.getKeys());

                if (success && response != null) {
                    Logger.getInstance().logDebug(TAG, "Refresh: setPanPortConfigVBus() receive");
                    if (DEBUG) Log.i(TAG, "setPanPortConfigVBus(): success:" + success);
                    mHub.setPanPortConfigVBus(response.getData());
                    listener.onStatusUpdate();
                }
            }
        };
        try {
            LAST_CONFIG_CHANGE_TIME = Utils.getDatetime();
            mNGHCommunicationManager.sendCommandWithResponse(panConfigVBus, callback);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }

    /**
     * VBus counterpart of the VBatt overload with a listener; mHub is updated before writeListener
     * runs.
     */
    public void setPanPortConfigVBus(int panPort, PanPortConfigControl panConfig, @Nullable final OnWriteResultListener writeListener) {
        Logger.getInstance().logDebug(TAG, "setPanPortConfigVBus(): Pan = " + panPort + ", panConfig = " + panConfig.value);
        FCFrame panConfigVBus = new FCFrame(FCFrame.FRAME_TYPE_WRITE_PAN_CONFIG_DATA_VBUS, panPort, panConfig.value);
        if (DEBUG) Log.i(TAG, "setPanPortConfig:" + panConfig.name());
        NGHCommunicationManager.OnCommandResultListener callback = new NGHCommunicationManager.OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                if (DEBUG) Log.i(TAG, "ID:" + command.hashCode());
                if (DEBUG) Log.i(TAG, "success:" + success);
                if (DEBUG) Log.i(TAG, "command:" + command.getKeys());
                if (response != null) if (DEBUG) Log.i(TAG, "response:" + response.getKeys());

                if (success && response != null) {
                    if (DEBUG) Log.i(TAG, "setPanPortConfigVBus(): success:" + success);
                    mHub.setPanPortConfigVBus(response.getData());
                    listener.onStatusUpdate();
                }

                byte[] responseBytes = new byte[0];
                if (response != null) responseBytes = response.getRawData();
                if (writeListener != null) writeListener.onResult(success, responseBytes);
            }
        };
        try {
            LAST_CONFIG_CHANGE_TIME = Utils.getDatetime();
            mNGHCommunicationManager.sendCommandWithResponse(panConfigVBus, callback);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the pause before queuing, so polling holds off until the reply clears it or 5_000
     * passes since the last full-status request. If the manager throws, the callback never runs,
     * and the pause lasts until getFullStatus clears it.
     */
    public void setBattAlertLevel(int percentage, int hours, int minutes, @Nullable final OnWriteResultListener writeListener) {
        FCFrame battAlertLevel = new FCFrame(FCFrame.FRAME_TYPE_WRITE_BATT_ALERT_LEVEL, percentage, hours, minutes);
        NGHCommunicationManager.OnCommandResultListener callback = new NGHCommunicationManager.OnCommandResultListener() {
            @Override
            public void onResult(boolean success, FCFrame command, FCFrame response) {
                if (DEBUG) Log.i(TAG, "ID:" + command.hashCode());
                if (DEBUG) Log.i(TAG, "success:" + success);
                if (DEBUG) Log.i(TAG, "command:" + command.getKeys());
                if (response != null) if (DEBUG) Log.i(TAG, "response:" + response.getKeys());

                if (success && response != null) {
                    mHub.setBattAlertLevel(response.getData());
                    listener.onStatusUpdate();
                }

                byte[] responseBytes = new byte[0];
                if (response != null) responseBytes = response.getRawData();
                if (writeListener != null) writeListener.onResult(success, responseBytes);
                // Cleared after both listeners run, whether or not the write succeeded.
                PAUSE_FULL_STATUS_COMMAND = false;
            }
        };
        try {
            PAUSE_FULL_STATUS_COMMAND = true;
            LAST_CONFIG_CHANGE_TIME = Utils.getDatetime();
            mNGHCommunicationManager.sendCommandWithResponse(battAlertLevel, callback);
        } catch (ResourceBusyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs onCreate to have run first. It starts FTDIManager and drops stale responses. It then
     * starts the polling thread only if the thread is not alive, and forces an immediate poll at
     * the fast rate.
     */
    public void startWorking() {
        mFTDIManager.start();
        mNGHCommunicationManager.resetResponsesQueue();
        if (!mPollingThread.isAlive())
            mPollingThread.start();
        setStatusPollingFastRate();
    }

    /**
     * The restart makes the change apply at once; at 1000 ms the loop polls about once a second.
     */
    public void setStatusPollingFastRate() {
        pollingWaitTimeMs = POLLING_FAST;
        mPollingThread.restart();
    }

    /**
     * There is no restart, so the 2000 ms wait begins only after the current wait ends.
     */
    public void setStatusPollingSlowRate() {
        pollingWaitTimeMs = POLLING_SLOW;
    }

    /**
     * Rejects values below 1500: 1200 throws, and 1500 is accepted. It takes effect at the next
     * wait. The 1000 ms fast rate can be set only through setStatusPollingFastRate.
     */
    public void setStatusPollingRate(int pollingWaitTimeMs) throws Exception {
        if (pollingWaitTimeMs < 1500)
            throw new Exception("Rate too low. Should be higner that 1500");
        this.pollingWaitTimeMs = pollingWaitTimeMs;
    }

    /**
     * The null check covers calls made before onCreate assigned the manager, or after onCreate
     * failed.
     */
    public void setAlertListener(NGHCommunicationManager.OnAlertListener onAlertListener) {
        if (mNGHCommunicationManager != null)
            mNGHCommunicationManager.setAlertListener(onAlertListener);
    }

    /**
     * Write methods in this class never pass null here: a missing reply becomes an empty array.
     */
    public interface OnWriteResultListener {
        void onResult(boolean success, byte[] response);
    }

    /**
     * Receives the USB events passed on from FTDIManager, plus onStatusUpdate after a reply
     * changes mHub.
     */
    public interface OnDeviceListener {
        void onConnect(UsbDevice usbDevice);

        void onDisconnect();

        void onAttach(UsbDevice usbDevice);

        void onDettach(UsbDevice usbDevice);

        void onCancel(UsbDevice usbDevice);

        void onUpdate(List<UsbDevice> usbDevices);

        void onStatusUpdate();
    }

    /**
     * Each write method returns false at once when the hub is not connected. Otherwise it hands
     * the write to the service and returns true, and the outcome comes later through
     * callback.valueChanged. True does not prove the write was queued, since busy errors are only
     * printed.
     */
    public class LocalBinder extends NGHApiAIDLInterface.Stub {
        private static final boolean DEBUG = true;
        private static final String TAG = "AIDLStubImpl";

        @Override
        public boolean setPanVBattAIDL(int pan, int config, final IRemoteServiceCallback callback) throws RemoteException {
            if (DEBUG) Log.i(TAG, "setPanVBattAIDL: " + pan + " -> " + config);
            if (!isHubConnected()) return false;

            // Unknown config values become NONE and are still sent, carrying -1.
            PanPortConfigControl configControl = PanPortConfigControl.getObject(config);
            setPanPortConfigVBatt(pan, configControl, new OnWriteResultListener() {
                @Override
                public void onResult(boolean success, byte[] response) {
                    if (DEBUG) Log.i("AIDL", "onResult setPanVBattAIDL: " + success);
                    try {
                        // A RemoteException from the client is logged and not rethrown, so it does
                        // not escape the command callback.
                        callback.valueChanged(success, response);
                    } catch (RemoteException e) {
                        Log.e("AIDL", "Error setPanVBattAIDL: " + e);
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }

        @Override
        public boolean setPanVBusAIDL(int pan, int config, final IRemoteServiceCallback callback) throws RemoteException {
            if (DEBUG) Log.i(TAG, "setPanVBusAIDL: " + pan + " -> " + config);
            if (!isHubConnected()) return false;

            PanPortConfigControl configControl = PanPortConfigControl.getObject(config);
            setPanPortConfigVBus(pan, configControl, new OnWriteResultListener() {
                @Override
                public void onResult(boolean success, byte[] response) {
                    if (DEBUG) Log.i("AIDL", "onResult setPanVBusAIDL: " + success);
                    try {
                        callback.valueChanged(success, response);
                    } catch (RemoteException e) {
                        Log.e("AIDL", "Error setPanVBusAIDL: " + e);
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }

        @Override
        public boolean setEUDPowerVBattAIDL(int config, final IRemoteServiceCallback callback) throws RemoteException {
            if (DEBUG) Log.i(TAG, "setEUDPowerVBattAIDL: " + config);
            if (!isHubConnected()) return false;

            EudPowerControl configControl = EudPowerControl.getObject(config);
            setEUDPowerVBatt(configControl, new OnWriteResultListener() {
                @Override
                public void onResult(boolean success, byte[] response) {
                    // The reply bytes are decoded as UTF-8 only for this log line.
                    if (DEBUG) Log.i("AIDL", "onResult setEUDPowerVBattAIDL: " + success + " response: "+ new String(response, StandardCharsets.UTF_8));
                    try {
                        callback.valueChanged(success, response);
                    } catch (RemoteException e) {
                        Log.e("AIDL", "Error setEUDPowerVBattAIDL: " + e);
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }

        @Override
        public boolean setEUDPowerVBusAIDL(int config, final IRemoteServiceCallback callback) throws RemoteException {
            if (DEBUG) Log.i(TAG, "setEUDPowerVBusAIDL: " + config);
            if (!isHubConnected()) return false;

            EudPowerControl configControl = EudPowerControl.getObject(config);
            setEUDPowerVBus(configControl, new OnWriteResultListener() {
                @Override
                public void onResult(boolean success, byte[] response) {
                    if (DEBUG) Log.i("AIDL", "onResult setEUDPowerVBusAIDL: " + success);
                    try {
                        callback.valueChanged(success, response);
                    } catch (RemoteException e) {
                        Log.e("AIDL", "Error setEUDPowerVBusAIDL: " + e);
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }

        @Override
        public boolean resetHubAIDL(final IRemoteServiceCallback callback) throws RemoteException {
            if (DEBUG) Log.i(TAG, "resetHubAIDL: ");
            if (!isHubConnected()) return false;

            resetHub(new OnWriteResultListener() {
                @Override
                public void onResult(boolean success, byte[] response) {
                    if (DEBUG) Log.i("AIDL", "onResult resetHubAIDL: " + success);
                    try {
                        callback.valueChanged(success, response);
                    } catch (RemoteException e) {
                        Log.e("AIDL", "Error resetHubAIDL: " + e);
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }

        @Override
        public boolean setPrimarySourceAIDL(int config, final IRemoteServiceCallback callback) throws RemoteException {
            if (DEBUG) Log.i(TAG, "setPrimarySourceAIDL: " + config);
            if (!isHubConnected()) return false;

            setPrimarySource(config, new OnWriteResultListener() {
                @Override
                public void onResult(boolean success, byte[] response) {
                    if (DEBUG) Log.i("AIDL", "onResult setPrimarySourceAIDL: " + success);
                    try {
                        callback.valueChanged(success, response);
                    } catch (RemoteException e) {
                        Log.e("AIDL", "Error setPrimarySourceAIDL: " + e);
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }

        @Override
        public String getHubStatusAIDL() throws RemoteException {
            if (DEBUG) Log.i(TAG, "getHubStatusAIDL: ");
            // Returns the fixed text "not connected" instead of serialized data, so clients must
            // check for it.
            if (!isHubConnected()) return "not connected";

            return mHub.serialize();
        }

        @Override
        public boolean setBattAlertLevelAIDL(int percentage, int hours, int minutes, final IRemoteServiceCallback callback) throws RemoteException {
            if (DEBUG) Log.i(TAG, "setBattAlertLevelAIDL: " + percentage + " -> " + hours + " - " + minutes);
            if (!isHubConnected()) return false;

            setBattAlertLevel(percentage, hours, minutes, new OnWriteResultListener() {
                @Override
                public void onResult(boolean success, byte[] response) {
                    if (DEBUG) Log.i("AIDL", "onResult setBattAlertLevelAIDL: " + success);
                    try {
                        callback.valueChanged(success, response);
                    } catch (RemoteException e) {
                        Log.e("AIDL", "Error setBattAlertLevelAIDL: " + e);
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }

        /**
         * Gives in-process clients the service instance itself.
         */
        public NGHApiService getService() {
            return NGHApiService.this;
        }
    }
}

/*
 * Watches USB attach, detach and permission broadcasts for one vendor and product pair, and polls
 * the UsbManager device list every 100 ms on a background thread. Both paths lead into the process
 * methods, which drop events once destroyed and post listener calls to the handler created with
 * the monitor, so the listener runs on that thread. A newly attached matching device is reported,
 * then either announced ready at once or sent through a system permission request whose answer
 * comes back through the same receiver. Call register to start the receiver and poller, unregister
 * to stop them, and destroy to end the monitor for good.
 */
package com.galdetix.android.keystone.Com;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

class USBMonitor {
  private static final String TAG = "USBMonitor";
  private static final boolean DEBUG = true;
  private final String ACTION_USB_PERMISSION =
      "com.galdetix.android.keystone.plugin.USB_PERMISSION";
  /**
   * Held weakly so the monitor does not keep the context alive; register and unregister do nothing
   * once it has been collected.
   */
  private final WeakReference<Context> mWeakContext;
  private final UsbManager mUsbManager;
  private final OnDeviceListener mOnDeviceListener;
  /**
   * Created on the constructing thread, so that thread needs a Looper, and every listener callback
   * is delivered there.
   */
  private final Handler handler;
  private DeviceCheckThread mDeviceCheckThread;
  /**
   * Read by the receiver, the poller and every process method, which all return early once it is
   * set.
   */
  private volatile boolean destroyed;
  private volatile boolean m_running;
  /**
   * Attach and detach broadcasts are forwarded only when both IDs match; the poller's permission
   * check tests only the vendor ID.
   */
  public static final int VENDOR_ID = 13781;
  public static final int PRODUCT_ID = 4097;

  /**
   * create USBMonitor
   */
  public USBMonitor(final Context context,
      final OnDeviceListener listener) {
    if (DEBUG) {
      Log.v(TAG, "USBMonitor:Constructor");
    }
    // A null listener is rejected here, so the later null checks on it always pass.
    if (listener == null)
      throw new IllegalArgumentException(
          "OnDeviceConnectListener should not be null.");
    mWeakContext = new WeakReference<>(context);
    mUsbManager =
        (UsbManager) context.getSystemService(Context.USB_SERVICE);
    mOnDeviceListener = listener;
    mAsyncHandler = new Handler();
    handler = new Handler();
    mDeviceCheckThread = new DeviceCheckThread();
    destroyed = false;
    if (DEBUG) {
      Log.v(TAG, "USBMonitor:mUsbManager=" + mUsbManager);
    }
  }

  /**
   * Copies the values of the current device map into an array; an empty map gives an empty array.
   */
  private UsbDevice[] getDevicesFromMonitor() {
    Collection<UsbDevice> devices =
        mUsbManager.getDeviceList().values();
    return devices.toArray(new UsbDevice[devices.size()]);
  }

  /**
   * onAttach is posted before processConnect posts readyToConnect, and both go through the same
   * handler queue, so the listener always sees the attach first.
   */
  private final void processAttach(final UsbDevice device) {
    if (destroyed) return;
    if (DEBUG) {
      Log.v(TAG, "processAttach:");
    }
    if (mOnDeviceListener != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          mOnDeviceListener.onAttach(device);
        }
      });
      // With permission already held no request is made; readyToConnect is posted right after
      // onAttach.
      if (mUsbManager.hasPermission(device)) {
        processConnect(device); // call onConnect if app already has permission
      } else {
        // UsbManager fills in the device and the answer, so the intent is mutable (required from
        // Android 12) and names this app's package (a mutable implicit one is refused from 14).
        PendingIntent permissionIntent =
            PendingIntent.getBroadcast(mWeakContext.get(), 0,
                new Intent(
                    ACTION_USB_PERMISSION).setPackage(mWeakContext.get().getPackageName()),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        try {
          mUsbManager.requestPermission(device, permissionIntent);
        } catch (final Exception e) {
          Log.w(TAG, e);
          // A failed request is reported as a refusal so the listener still gets an answer for
          // this device.
          processCancel(device);
        }
      }
    }
  }

  private final void processCancel(final UsbDevice device) {
    if (destroyed) return;
    if (DEBUG) {
      Log.v(TAG, "processCancel:");
    }
    if (mOnDeviceListener != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          mOnDeviceListener.onCancel(device);
        }
      });
    }
  }

  private final void processConnect(final UsbDevice device) {
    if (destroyed) return;
    if (DEBUG) {
      Log.v(TAG, "processConnect:");
    }
    if (mOnDeviceListener != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          mOnDeviceListener.readyToConnect(device);
        }
      });
    }
  }

  private final void processDettach(final UsbDevice device) {
    if (destroyed) return;
    if (DEBUG) {
      Log.v(TAG, "processDettach:");
    }

    if (mOnDeviceListener != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          mOnDeviceListener.onDettach(device);
        }
      });
    }
  }

  private final void processUpdate() {
    if (destroyed) return;
    if (DEBUG) {
      Log.v(TAG, "processUpdate:");
    }
    if (mOnDeviceListener != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          mOnDeviceListener.onUpdate();
        }
      });
    }
  }

  /**
   * Replaced with a fresh list on each poll rather than changed in place, so the poller can keep
   * the previous list for comparison.
   */
  private List<UsbDevice> mDevices;
  private final BroadcastReceiver mUsbReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context,
            final Intent intent) {
          if (destroyed)
            return;
          final String action = intent.getAction();
          // A granted permission with a device in the extra leads to readyToConnect. Any refusal
          // leads to onCancel. This branch does not check vendor or product: only this app's
          // permission request reaches the unexported receiver.
          if (ACTION_USB_PERMISSION.equals(action)) {
            synchronized (mUsbReceiver) {
              final UsbDevice device =
                  intent.getParcelableExtra(
                      UsbManager.EXTRA_DEVICE);
              if (intent.getBooleanExtra(
                  UsbManager.EXTRA_PERMISSION_GRANTED,
                  false)) {
                if (device != null) {
                  processConnect(device);
                }
              } else {
                // device may be null here, and onCancel then receives null.
                processCancel(device);
              }
            }
          } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED
              .equals(action)) {
            final UsbDevice device = intent
                .getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Other devices are ignored, and so is an intent without the device extra.
            if (device != null && device.getVendorId() == VENDOR_ID
                && device
                .getProductId() == PRODUCT_ID) {
              processAttach(device);
            }
          } else if (UsbManager.ACTION_USB_DEVICE_DETACHED
              .equals(action)) {
            final UsbDevice device = intent
                .getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null && device.getVendorId() == VENDOR_ID
                && device
                .getProductId() == PRODUCT_ID) {
              processDettach(device);
            }
          }
        }
      };

  private Handler mAsyncHandler;
  private volatile boolean m_permissionOnGoing;
  private volatile boolean registered;

  /**
   * Always builds a new LinkedList, so every call changes the reference in mDevices even when the
   * attached devices are the same.
   */
  private void updateDevicesList() {
    List<UsbDevice> newDevicelist = Arrays
        .asList(getDevicesFromMonitor());
    mDevices = new LinkedList<>(newDevicelist);
  }

  /**
   * release all related resources
   */
  public void destroy() {
    Log.i(TAG, "destroy:");
    // Runs before the flag check, so the poller is interrupted and the receiver removed on every
    // call; quitting the looper of mAsyncHandler happens only on the first.
    unregister();
    if (!destroyed) {
      destroyed = true;
      try {
        mAsyncHandler.getLooper().quit();
      } catch (Exception e) {
        Log.e(TAG, "destroy:", e);
      }
    }

  }

  /**
   * Returns the list current at call time; the poller swaps in a new list every 100 ms and does
   * not update the one already returned.
   */
  public List<UsbDevice> getDevicesList() {
    return mDevices;
  }

  /**
   * get UsbManager
   */
  public UsbManager getUSBManager() {
    return mUsbManager;
  }

  /**
   * return whether the USB receiver is registered
   *
   * @return true: not destroyed and the receiver is registered
   */
  public synchronized boolean isRegistered() {
    return !destroyed && registered;
  }

  public synchronized void register()
      throws IllegalStateException {
    // A destroyed monitor cannot be registered again.
    if (destroyed)
      throw new IllegalStateException("already destroyed");
    Log.i(TAG, "register:");

    final Context context = mWeakContext.get();
    if (context != null) {
      // mDevices is filled and then emptied, so the first poll treats every attached device as new
      // and posts onUpdate if any is present.
      updateDevicesList();
      mDevices.clear();

      final IntentFilter filter = new IntentFilter(
          UsbManager.ACTION_USB_DEVICE_DETACHED);
      filter.addAction(
          UsbManager.ACTION_USB_DEVICE_ATTACHED);
      filter.addAction(ACTION_USB_PERMISSION);
      // The receiver asks for the highest ordered-broadcast priority so it runs ahead of
      // lower-priority receivers. It is not exported: the permission answer comes from this
      // app's own PendingIntent, and attach and detach are system broadcasts.
      filter.setPriority(1000);
      // The form of registerReceiver that takes an export flag exists from Android 13; older
      // versions use the two-argument form.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        context.registerReceiver(mUsbReceiver, filter);
      }
      registered = true;
      // Only one poller runs: a previous one is interrupted, and a new Thread is made because a
      // Thread cannot be started twice.
      if (mDeviceCheckThread.isAlive()) {
        mDeviceCheckThread.interrupt();
      }
      mDeviceCheckThread = new DeviceCheckThread();
      mDeviceCheckThread.start();
    }
  }

  /**
   * Makes the poller check permission again, so the next grant it sees for a vendor device posts
   * one more onUpdate.
   */
  public void resetPermissionLookup() {
    m_permissionOnGoing = true;
  }

  public synchronized void unregister()
      throws IllegalStateException {
    Log.i(TAG, "unregister:");
    final Context context = mWeakContext.get();
    if (context != null) {
      try {
        // Interrupting first stops the poller even if unregisterReceiver then throws, as it does
        // for a receiver that is not registered; that exception is logged and registered keeps its
        // value.
        mDeviceCheckThread.interrupt();
        context.unregisterReceiver(mUsbReceiver);
        registered = false;
      } catch (final Exception e) {
        Log.w(TAG, e);
      }
    }
  }

  /**
   * Every method is called on the handler thread; onCancel can receive null when a refusal arrives
   * without a device.
   */
  public interface OnDeviceListener {
    public void onAttach(UsbDevice device);

    public void onDettach(UsbDevice device);

    public void onUpdate();

    public void onCancel(UsbDevice device);

    public void readyToConnect(UsbDevice device);
  }

  private class DeviceCheckThread extends Thread {
    @Override
    public void run() {
      boolean updated;
      // m_permissionOnGoing starts true, so each new poller rechecks permission for vendor
      // devices.
      m_running = true;
      m_permissionOnGoing = true;
      // SystemClock.sleep defers an interrupt instead of clearing it, so the loop sees
      // isInterrupted and ends within about one 100 ms pause.
      while (m_running && !isInterrupted()) {
        updated = false;
        List<UsbDevice> oldDevices = mDevices;
        updateDevicesList();

        // The references differ on every pass because updateDevicesList always makes a new list.
        if (oldDevices != mDevices && mDevices != null
            && oldDevices != null) {

          for (UsbDevice device : mDevices) {
            // contains uses UsbDevice equality, so a device present in both lists does not count
            // as a change.
            if (!oldDevices.contains(device))
              updated = true;
            // Keep checking permission until it is granted for a device of this vendor
            if (device.getVendorId() == USBMonitor.VENDOR_ID
                && m_permissionOnGoing) {
              // Example: a vendor device without permission keeps the flag true and is rechecked
              // every pass; once hasPermission returns true the flag drops, updated is set, and no
              // vendor checks run again until resetPermissionLookup or a new poller.
              m_permissionOnGoing = !mUsbManager.hasPermission(device);
              if (!m_permissionOnGoing)
                updated = true;
            }
          }

          // Detects removals, the reverse of the loop above.
          for (UsbDevice device : oldDevices) {
            if (!mDevices.contains(device))
              updated = true;
          }

          if (updated)
            processUpdate();
        }

        SystemClock.sleep(100);
      }
    }
  }
}

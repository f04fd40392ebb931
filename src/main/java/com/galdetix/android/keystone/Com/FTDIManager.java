/*
 * Runs one USB link to the device whose vendor and product ids match USBMonitor.VENDOR_ID and
 * PRODUCT_ID. USBMonitor callbacks drive connect and disconnect. connect opens the port it gets
 * from getCustomProber, asks for USB permission when needed, and starts a ReadThread and a
 * WriteThread that share the port and the volatile m_running flag. Callers queue frames with
 * insertFrameToSend, which WriteThread sends in order. ReadThread cuts the incoming bytes into
 * packets from an STX byte to an ETX byte and hands each one, as an FCFrame, to
 * receiveCmdListener. start registers the monitor, and after destroy any later connect throws.
 */
package com.galdetix.android.keystone.Com;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import atakplugin.NGHControlPlugin.S;
import atakplugin.NGHControlPlugin.U;
import atakplugin.NGHControlPlugin.X;
import atakplugin.NGHControlPlugin.Y;
import atakplugin.NGHControlPlugin.Z;
import atakplugin.NGHControlPlugin.b0;
import atakplugin.NGHControlPlugin.e0;

import com.galdetix.android.keystone.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

class FTDIManager
{
    private static final String TAG = "FTDIManager";
    private static final boolean DEBUG = true;
    /**
     * Timeout passed to each port write in WriteThread.sendFrame.
     */
    private static final int WRITE_WAIT_MILLIS = 100 ;
    /**
     * Timeout passed to each port read in ReadThread; destroy also pauses this long before it
     * closes the port.
     */
    private static final int READ_WAIT_MILLIS = 100 ;
    /**
     * Size of the buffer ReadThread builds a frame in, so a frame holds at most 2048 bytes,
     * counting its STX and ETX.
     */
    public static final int MAX_READ_BUFFER_SIZE = 2048 ;
    public static final int MAX_FRAME_SIZE = 1024 ;
    public static final int MAX_READ_SIZE = 8192; // Max FTDI read size
    public static final int MAX_READ_TIMEOUT = 1000; // When frame timeout (millis)

    /**
     * FIFO of serialized frames: insertFrameToSend appends and WriteThread removes from the head,
     * and both lock the list itself. Each connect replaces it with a new empty list, so frames
     * left over from an earlier link are dropped.
     */
    private List<byte[]> m_sendBuffer;
    private ReadThread m_readThread;
    private WriteThread m_writeThread;

    /**
     * Action of the broadcast PendingIntent that connect passes to requestPermission.
     */
    private final String ACTION_USB_PERMISSION = "com.galdetix.android.keystone.plugin.USB_PERMISSION_FTDI";

    private enum UsbPermission {Unknown, Requested, Granted, Denied}

    private b0 usbIoManager ;
    private Y usbSerialPort ;
    /**
     * Only connect changes this field, from Unknown to Requested, so each FTDIManager asks for
     * permission at most once.
     */
    private UsbPermission usbPermission = UsbPermission.Unknown ;
    /**
     * Set once by destroy; after that connect throws and isConnected returns false.
     */
    private volatile boolean destroyed ;
    /**
     * True from a successful connect until disconnect or destroy. It is volatile because
     * insertFrameToSend reads it without the object lock.
     */
    private volatile boolean isDeviceconnected ;
    /**
     * Loop flag for both worker threads. Each thread sets it true when its run begins, and
     * clearing it in disconnect, destroy or at ReadThread's error limit ends both loops.
     */
    private volatile boolean m_running;
    /**
     * connect sets this false, and ReadThread sets it true when it leaves its loop.
     */
    private boolean m_stopped;

    /**
     * The Context is held weakly so this object does not keep it alive; connect and disconnect
     * return at once after it has been cleared.
     */
    private WeakReference<Context> mWeakContext;
    USBMonitor mUSBMonitor;

    OnDeviceListener listener;
    OnCmdReadListener receiveCmdListener;

    /**
     * Wraps the USBMonitor callbacks: attach and cancel pass straight on to aListener, while
     * detach and update first disconnect or connect here. Any exception while building the monitor
     * is printed and swallowed, leaving mUSBMonitor null; registerUSB and unregisterUSB check for
     * that.
     */
    public FTDIManager(Context context, OnDeviceListener aListener) throws e0.c
    {
        Log.v(TAG, "USBMonitor:Constructor");
        try
        {
            mWeakContext = new WeakReference<Context>(context);
            destroyed = false;
            isDeviceconnected = false;
            listener = aListener;

            mUSBMonitor = new USBMonitor(context, new USBMonitor.OnDeviceListener()
            {
                @Override
                public void onAttach(UsbDevice device)
                {
                    listener.onAttach(device);
                }

                @Override
                public void onDettach(UsbDevice device)
                {
                    // The link is torn down first, so aListener sees onDettach only after the port
                    // is closed.
                    disconnect(device);
                    listener.onDettach(device);
                }

                @Override
                public void onUpdate()
                {
                    // isCom records whether the matching device is anywhere in the list. connect
                    // is tried for every device and filters by id itself, so devices with other
                    // ids make it return at once.
                    boolean isCom = false;
                    for (UsbDevice device : mUSBMonitor.getDevicesList())
                    {
                        if ((((device.getVendorId() == USBMonitor.VENDOR_ID) && (device.getProductId() == USBMonitor.PRODUCT_ID))|| isCom))
                        {
                            isCom = true; // stays set once the COM device has been seen in the list
                        }

                        try
                        {
                            // connect catches errors from port setup itself; what reaches this
                            // catch is mainly the IllegalStateException thrown after destroy.
                            connect(device);
                        }
                        catch (Exception ex)
                        {
                            Log.e(TAG, "USBMonitor:Error connecting to device : " + ex);
                        }


                    }
                    if (!isCom)
                    {
                        // disconnect() runs here whether or not a link was open, so aListener gets
                        // onDisconnect on every update whose list lacks the device.
                        disconnect(); // COM device no longer in the list
                    }

                    listener.onUpdate();
                }

                @Override
                public void onCancel(UsbDevice device)
                {
                    listener.onCancel(device);
                }

                @Override
                public void readyToConnect(UsbDevice device)
                {
                    // Same entry point as in onUpdate, for a single device.
                    connect(device);
                }
            });
            Log.v(TAG, "USBMonitor:mUsbManager=");

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void start()
    {
        registerUSB();
    }

    /**
     * Builds a new U that pairs the USBMonitor vendor and product ids with S.class, and wraps it
     * in a Z. connect calls d on the result to get the driver for a device, and a null driver ends
     * that connect.
     */
    static Z getCustomProber()
    {
        U customTable = new U();
        customTable.b(USBMonitor.VENDOR_ID, USBMonitor.PRODUCT_ID, S.class);
        return new Z(customTable);
    }

    /**
     * Synchronized with disconnect and isConnected, so opening and tearing down a link never
     * interleave. It does nothing for devices with other ids, when a link is already open, or when
     * the Context is gone. Failures after those checks are logged, not thrown.
     */
    public synchronized void connect(UsbDevice device) throws IllegalStateException
    {
        if (destroyed)
        {
            throw new IllegalStateException("already destroyed");
        }
        Log.i(TAG, "register:");

        Context context = mWeakContext.get();
        if (context == null)
        {
            return;
        }
        else
        {
            if (device.getVendorId() == USBMonitor.VENDOR_ID && device.getProductId() == USBMonitor.PRODUCT_ID)
            {
                if (!isDeviceconnected)
                {
                    try
                    {
                        X driver = getCustomProber().d(device);

                        if (driver == null)
                        {
                            Log.e(TAG, "connection failed: no driver for device");
                            return;
                        }
                        usbSerialPort = driver.getPorts().get(0); // Most devices have just one port (port 0)
                        UsbDeviceConnection usbConnection = getUSBManager().openDevice(driver.getDevice());
                        // Permission is requested only when the open failed, no request has been
                        // made yet and the device lacks permission. connect then returns without a
                        // link and has to be called again once permission exists.
                        if ((usbConnection == null) && (usbPermission == UsbPermission.Unknown) && (!getUSBManager().hasPermission(driver.getDevice())))
                        {
                            usbPermission = UsbPermission.Requested ;
                            int flags = 0 ;
                            // FLAG_IMMUTABLE exists from API 23 (M); older releases get flags 0.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            {
                                flags = PendingIntent.FLAG_IMMUTABLE;
                            }
                            PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(mWeakContext.get(), 0, new Intent(ACTION_USB_PERMISSION),flags);
                            getUSBManager().requestPermission(driver.getDevice(), usbPermissionIntent);
                            return;
                        }
                        // Reached when the open failed after the one permission request, or while
                        // permission is held. The log tells the two cases apart by checking
                        // hasPermission again.
                        if (usbConnection == null)
                        {
                            if (!getUSBManager().hasPermission(driver.getDevice())) Log.e(TAG, "connection failed: permission denied");
                            else Log.e(TAG, "connection failed: open failed");
                            return;
                        }
                        if (usbConnection!= null)
                        {
                            usbSerialPort.open(usbConnection);
                            usbSerialPort.setParameters(115200, 8, 1, 0);
                            Log.e(TAG, "connected");

                            // m_sendBuffer must exist before WriteThread starts, because the
                            // thread locks on it at once. m_running is cleared here, and each
                            // thread sets it true when its run begins.
                            m_running = false;
                            m_stopped = false;
                            m_sendBuffer = new LinkedList<>();
                            m_readThread = new ReadThread();
                            m_writeThread = new WriteThread();

                            m_readThread.start();
                            m_writeThread.start();

                            // Set only after both threads have started, so insertFrameToSend
                            // rejects frames until the queue and threads are in place.
                            isDeviceconnected = true;
                            listener.onConnect(device);
                        }
                        else
                        {
                            Log.e(TAG, "connect: device null");
                        }
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, "Error connecting to device " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Unregisters from USB events on every call, but the rest runs only on the first call. Unlike
     * disconnect, it does not call listener.onDisconnect or resetPermissionLookup.
     */
    public void destroy()
    {
        Log.i(TAG, "destroy:");

        unregisterUSB();

        if (!destroyed)
        {
            destroyed = true;
            isDeviceconnected = false;
            // Both thread loops end on this flag. The pause below, equal to the timeout each read
            // uses, comes between clearing the flag and closing the port.
            m_running = false;
            try
            {
                Thread.sleep(READ_WAIT_MILLIS) ;
            }
            catch (InterruptedException ie)
            {
                ie.printStackTrace();
            }
            if (usbIoManager != null)
            {
                usbIoManager.h(null) ;
                usbIoManager.p() ;
            }
            usbIoManager = null ;
            try
            {
                if (usbSerialPort != null) usbSerialPort.close();
            }
            catch (IOException ignored)
            {
            }

            usbSerialPort = null ;

            if (m_readThread != null)
            {
                m_readThread.interrupt();
            }
            if (m_writeThread != null)
            {
                m_writeThread.interrupt();
            }
        }
    }

    /**
     * Closes the port, stops both threads and notifies the listener whether or not a link was
     * open; it does nothing if the Context is gone. Exceptions are logged as warnings, not thrown,
     * so a failure partway through skips the later steps, including onDisconnect.
     */
    public synchronized void disconnect() throws IllegalStateException
    {
        Log.i(TAG, "disconnect:");
        Context context = mWeakContext.get();
        if (context == null)
        {
            return;
        }
        try
        {
            // Clearing these flags first makes isConnected false and tells both thread loops to
            // stop before the port is closed.
            isDeviceconnected = false;
            m_running = false;
            if (usbIoManager != null)
            {
                usbIoManager.h(null) ;
                usbIoManager.p() ;
            }
            usbIoManager = null ;

            // Close the COM port here
            try
            {
                if (usbSerialPort != null) usbSerialPort.close() ;
            }
            catch (IOException ignored)
            {
            }
            // Once this is null, ReadThread skips reading and WriteThread's local copy finds no
            // port for later frames.
            usbSerialPort = null ;

            if (m_readThread != null)
            {
                m_readThread.interrupt();
            }

            if (m_writeThread != null)
            {
                m_writeThread.interrupt();
            }

            mUSBMonitor.resetPermissionLookup();

            listener.onDisconnect();
        }
        catch (Exception e)
        {
            if (DEBUG) Log.w(TAG, e);
        }
    }

    /**
     * Tears down only for a device with the expected ids while a link is open, so detaching any
     * other USB device leaves the link alone.
     */
    public synchronized void disconnect(UsbDevice device) throws IllegalStateException {
        Log.i(TAG, "disconnect:");
        if (device.getVendorId() == USBMonitor.VENDOR_ID && device.getProductId() == USBMonitor.PRODUCT_ID) {

            if (isDeviceconnected)
            {
                disconnect();
            }
        }
    }

    public List<UsbDevice> getDevicesList()
    {
        return mUSBMonitor.getDevicesList();
    }

    public UsbManager getUSBManager()
    {
        return mUSBMonitor.getUSBManager();
    }
    /**
     * Throws IllegalStateException unless connected. m_sendBuffer is first created in connect,
     * before isDeviceconnected is set. A frame that fails to serialize is logged and dropped.
     */
    public void insertFrameToSend(FCFrame fcFrame)

    {
        if (!isDeviceconnected)
            throw new IllegalStateException("hub not connected");
        synchronized (m_sendBuffer)
        {
            try
            {
                m_sendBuffer.add(fcFrame.serializeFrame());
            }
            catch (UnsupportedEncodingException e)
            {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * True only between a successful connect and the next disconnect or destroy.
     */
    public synchronized boolean isConnected()
    {
        return !destroyed && isDeviceconnected;
    }

    /**
     * Replaces any earlier listener. ReadThread calls it on its own thread for each complete
     * frame, so one must be set before frames arrive.
     */
    public void registerCmdReceiveListener(OnCmdReadListener onCmdReadListener)
    {
        receiveCmdListener = onCmdReadListener;
    }

    public interface OnCmdReadListener
    {
        void onCommandReceived(FCFrame cmd);
    }

    public interface OnDeviceListener
    {
        void onAttach(UsbDevice device) ;
        void onDettach(UsbDevice device);
        void onConnect(UsbDevice device);
        void onDisconnect() ;
        void onCancel(UsbDevice device);
        void onUpdate();
    }
    /**
     * Starts the monitor's events; does nothing if the monitor failed to build in the constructor.
     */
    public void registerUSB()
    {
        if (mUSBMonitor != null)
        {
            mUSBMonitor.register();
        }
    }

    public void unregisterUSB()
    {
        if (mUSBMonitor != null)
        {
            mUSBMonitor.unregister();
        }
    }

    /**
     * Polls m_sendBuffer every 2 ms and sends at most one frame per pass. It holds the list lock
     * only while taking the head, so insertFrameToSend is not blocked during a write.
     */
    private class WriteThread extends Thread
    {
        @Override
        public void run()
        {
            m_running = true;
            while (m_running)
            {
                byte[] sendArray = null ;
                synchronized(m_sendBuffer)
                {
                    if (m_sendBuffer.size() > 0)
                    {
                        sendArray = m_sendBuffer.remove(0);
                    }
                }
                if (sendArray != null)
                {
                    sendFrame(sendArray);
                }
                SystemClock.sleep(2) ;
            }
        }

        /**
         * writeValue stays -1 unless write returns without throwing. Any exception from the port
         * is swallowed and shows up only as the "Could not send frame" log.
         */
        private void sendFrame(byte[] sentArray)
        {
            int writeValue = -1;
            // Locks the port so a write never overlaps a read in ReadThread, which holds the same
            // lock. disconnect may clear usbSerialPort meanwhile: with no port the frame is not sent.
            Y port = usbSerialPort;
            if (port != null) synchronized(port)
            {
                try
                {
                    port.write(sentArray, WRITE_WAIT_MILLIS);
                    writeValue = 0;
                }
                catch (Exception e)
                {
                }
            }
            if (writeValue < 0)
            {
                Log.e(TAG, "Could not send frame");
            }
            else
            {
                // Logs the raw frame bytes decoded as UTF-8.
                String  frameString = "Frame sent "+ new String(sentArray, StandardCharsets.UTF_8);
                Log.i(TAG,frameString);

                postOutgoingFrameEvent(sentArray);
            }
        }

        private void postOutgoingFrameEvent(byte[] sentArray){
        }
    }

    /**
     * someBytes receives each read and is zeroed before it. frame collects bytes from an STX to an
     * ETX across reads, so one frame may span several reads.
     */
    private class ReadThread extends Thread
    {
        byte[] someBytes = new byte [MAX_READ_SIZE];
        int [] numBytesRead = new int [] {0};

        @Override
        public void run()
        {
            m_running = true;
            byte[] frame = new byte[MAX_READ_BUFFER_SIZE];
            for (int i = 0; i < MAX_FRAME_SIZE; i++) frame[i] = 0x00 ;
            Log.i(TAG, "Read Thread started");
            // Counts down on each exception caught in the loop. The 11th exception takes it from 0
            // to -1, which stops this thread and, through m_running, WriteThread too.
            int readThreadErrors = 10 ;
            // Starts true, so the first pass with an open port purges once before reading.
            boolean didPurge = true ;
            int frameLen = 0 ;
            boolean frameStarted = false ;
            long startTime = 0 ;
            long elapsedTime = 0 ;
            while (m_running)
            {
                try
                {
                    if ((usbSerialPort != null) && (usbSerialPort.isOpen()))
                    {
                        if (didPurge) {usbSerialPort.purgeHwBuffers(true, true) ; didPurge = false ;}
                        numBytesRead[0] = 0 ;
                        for (int i = 0; i < someBytes.length; i++) someBytes[i] = 0x00 ;
                        synchronized(usbSerialPort)
                        {
                            try {
                                numBytesRead[0] = usbSerialPort.read(someBytes, READ_WAIT_MILLIS);
                            }
                            catch (IOException ioe)
                            {
                                // disconnect clears m_running and the port, so the loop ends after
                                // this pass.
                                Log.i(TAG, "connection lost: " + ioe.getMessage());
                                // TODO : try to reconnect here later
                                disconnect();
                            }
                        }
                    }
                    // Trace for STX a b ETX: bytes before an STX are dropped while frameLen is 0.
                    // STX starts the frame at frameLen 1, and a and b bring it to 3. Because
                    // frameLen > 2, the ETX then closes a 4-byte packet. An ETX seen at frameLen 1
                    // or 2 is stored as data, as is any STX after the first.
                    if (numBytesRead[0] > 0)
                    {
                        // Process the data that has been read
                        for (int i = 0; i < numBytesRead[0]; i++)
                        {
                            // elapsedTime counts from the STX and is updated only as bytes are
                            // processed.
                            if (startTime > 0)
                            {
                                elapsedTime = System.currentTimeMillis() - startTime;
                            }
                            if ((frameLen == 0) && (someBytes[i] == FCFrame.FC_FRAME_STX))
                            {
                                frameStarted = true ;
                                frame[frameLen++] = someBytes[i];
                                startTime = System.currentTimeMillis();
                            }
                            else if ((frameLen > 2) && (someBytes[i] == FCFrame.FC_FRAME_ETX))
                            {
                                // End of frame
                                byte [] framePkt ;
                                frame[frameLen++] = someBytes[i] ;
                                // Post for processing
                                framePkt = new byte[frameLen] ;
                                for (int ndx = 0; ndx < frameLen; ndx++) framePkt[ndx] = frame[ndx]; // Memory has to be allocated for next frame
                                Log.i(TAG, "Elapsed time : " +  elapsedTime) ;
                                // postIncomingFrameEvent runs the listener on this thread, so a
                                // slow listener delays the next read.
                                postIncomingFrameEvent(framePkt);
                                // After this reset only an STX can start the next packet.
                                for (int ndx = 0; ndx < MAX_FRAME_SIZE; ndx++) frame[ndx] = 0x00 ;
                                frameLen = 0 ;
                                frameStarted = false ;
                                startTime = 0 ;
                                elapsedTime = 0 ;
                            }
                            else
                            {
                                // A frame is dropped once its end byte would no longer fit in
                                // MAX_READ_BUFFER_SIZE bytes, or 1000 ms after its start byte.
                                // elapsedTime changes only when bytes arrive, so a stalled frame
                                // is discarded on its next byte, not by a timer.
                                if ( ((frameLen >= MAX_READ_BUFFER_SIZE - 1) || (elapsedTime > MAX_READ_TIMEOUT)) && (someBytes[i] != FCFrame.FC_FRAME_ETX))
                                {
                                    // Example: at frameLen 2047, any byte other than ETX lands
                                    // here. The byte that triggers the reset is dropped as well,
                                    // even if it is an STX, so the next frame needs a fresh STX.
                                    Log.i(TAG,"Got bad end of frame with frameLen 0 last byte " + Utils.byteToHex(someBytes[i]) + " totalBytesInBuffer " + frameLen + " elapsedTime " + elapsedTime + " frame " + Utils.byteArrayToHex(frame));

                                    // Reset
                                    usbSerialPort.purgeHwBuffers(true, true) ;
                                    for (int ndx = 0; ndx < MAX_FRAME_SIZE; ndx++) frame[ndx] = 0x00 ;
                                    frameLen = 0 ;
                                    frameStarted = false ;
                                    startTime = 0 ;
                                    elapsedTime = 0 ;
                                }
                                else
                                {
                                    // With frameStarted false, bytes outside a frame are ignored.
                                    if (frameStarted)
                                    {
                                        // Got frame instructions
                                        frame[frameLen++] = someBytes[i];
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // A negative count purges the port; a count of zero leads to a 2 ms sleep
                        // before the next read.
                        if (numBytesRead[0] < 0)
                        {
                            Log.e(TAG, "Read Thread error") ;
                            usbSerialPort.purgeHwBuffers(true, true) ;
                        }
                        else
                        {
                            SystemClock.sleep(2) ;
                        }
                    }
                }
                catch (Exception e)
                {
                    readThreadErrors -- ;
                    Log.i(TAG, "Read Thread exception");
                    e.printStackTrace() ;
                    if (readThreadErrors < 0)
                    {
                        Log.i(TAG, "Stopping Read Thread") ;
                        m_running = false ;
                    }
                }
            }
            Log.i(TAG, "Read Thread stopped");
            m_stopped = true;
        }

        /**
         * Wraps the copied packet in an FCFrame. With no listener registered the call throws, and
         * the run loop's catch counts that against readThreadErrors.
         */
        private void postIncomingFrameEvent(byte[] framePkt){
            FCFrame frame = new FCFrame(framePkt);
            receiveCmdListener.onCommandReceived(frame);
        }
    }
}

/*
 * A port counts as open exactly while connection is non-null: open sets it only after claiming an
 * interface, close clears it, and every other method checks it first, so a closed port can be
 * opened again.
 */
package atakplugin.NGHControlPlugin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for the USB serial library's port: open claims the device's interface with a bulk OUT
 * and a bulk IN endpoint, write and read move the bytes over them with bulkTransfer, and
 * setParameters sends the line coding (CDC SET_LINE_CODING).
 */
public class Y {

    private static final int SET_LINE_CODING = 0x20;
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int CONTROL_TIMEOUT_MILLIS = 500;

    private final UsbDevice device;
    private final int portNumber;
    private UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;

    public Y(UsbDevice device, int portNumber) {
        this.device = device;
        this.portNumber = portNumber;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) {
            throw new IOException("already open");
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint endpoint = candidate.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
            if (in != null && out != null) {
                if (!connection.claimInterface(candidate, true)) {
                    throw new IOException("could not claim interface " + candidate.getId());
                }
                this.dataInterface = candidate;
                this.readEndpoint = in;
                this.writeEndpoint = out;
                this.connection = connection;
                return;
            }
        }
        throw new IOException("no bulk data interface on " + device.getDeviceName());
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        checkOpen();
        // Any stopBits other than 2, including the library's 1.5 constant, gives code 0 here,
        // whereas the USB serial library sends code 1 for 1.5 and throws on unknown values.
        byte stopBitsCode = (byte) (stopBits == 2 ? 2 : 0);
        byte[] lineCoding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                stopBitsCode, (byte) parity, (byte) dataBits};
        int result = connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0,
                dataInterface.getId(), lineCoding, lineCoding.length, CONTROL_TIMEOUT_MILLIS);
        if (result < 0) {
            throw new IOException("setting the line coding failed");
        }
    }

    /**
     * Reads what arrives within the timeout into dest; 0 when nothing did.
     */
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        checkOpen();
        int count = connection.bulkTransfer(readEndpoint, dest, dest.length, timeoutMillis);
        return Math.max(count, 0);
    }

    public void write(byte[] src, int timeoutMillis) throws IOException {
        checkOpen();
        int offset = 0;
        while (offset < src.length) {
            int length = Math.min(src.length - offset, writeEndpoint.getMaxPacketSize());
            byte[] chunk = Arrays.copyOfRange(src, offset, offset + length);
            int written = connection.bulkTransfer(writeEndpoint, chunk, length, timeoutMillis);
            if (written <= 0) {
                throw new IOException("write failed after " + offset + " of " + src.length + " bytes");
            }
            offset += written;
        }
    }

    /**
     * A CDC serial link has no device buffers to purge; bytes already sent by the hub stay
     * readable, as they are on the real line.
     */
    public void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException {
        checkOpen();
    }

    public void close() throws IOException {
        checkOpen();
        connection.releaseInterface(dataInterface);
        connection.close();
        connection = null;
    }

    public boolean isOpen() {
        return connection != null;
    }

    private void checkOpen() throws IOException {
        if (connection == null) {
            throw new IOException("port " + portNumber + " is not open");
        }
    }
}

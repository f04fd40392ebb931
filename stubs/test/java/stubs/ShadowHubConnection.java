package stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;

/**
 * Robolectric-side stand-in for the USB line to the hub: bytes written to a bulk OUT endpoint go
 * to the attached HubModel, and a bulk IN transfer returns the hub's pending answer bytes within
 * its timeout (-1 when none came, as on a device). Without an attached hub both fail with -1.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowHubConnection extends ShadowUsbDeviceConnection {

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        HubModel hub = HubModel.attached();
        if (hub == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            hub.receive(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
        return hub.send(buffer, offset, length, timeout);
    }
}

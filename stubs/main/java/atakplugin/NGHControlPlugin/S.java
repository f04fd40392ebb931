package atakplugin.NGHControlPlugin;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the USB serial library's driver of the hub: a USB serial device with one port.
 */
public class S implements X {

    private final UsbDevice device;
    private final Y port;

    public S(UsbDevice device) {
        this.device = device;
        this.port = new Y(device, 0);
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<Y> getPorts() {
        return Collections.singletonList(port);
    }
}

package atakplugin.NGHControlPlugin;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * Stand-in for the USB serial library's driver: one USB device and its serial ports.
 */
public interface X {
    UsbDevice getDevice();

    List<Y> getPorts();
}

package atakplugin.NGHControlPlugin;

import android.hardware.usb.UsbDevice;

/**
 * Stand-in for the USB serial library's prober: d(device) makes the driver that its table names
 * for the device, or gives null.
 */
public class Z {

    private final U table;

    public Z(U table) {
        this.table = table;
    }

    public X d(UsbDevice device) {
        Class<? extends X> driverClass = table.driverFor(device.getVendorId(), device.getProductId());
        if (driverClass == null) {
            return null;
        }
        try {
            return driverClass.getConstructor(UsbDevice.class).newInstance(device);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create driver " + driverClass.getName(), e);
        }
    }
}

package atakplugin.NGHControlPlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the USB serial library's probe table: which driver serves a vendor and product.
 */
public class U {

    private final Map<Integer, Class<? extends X>> drivers = new HashMap<>();

    public U b(int vendorId, int productId, Class<? extends X> driverClass) {
        drivers.put(vendorId << 16 | productId, driverClass);
        return this;
    }

    Class<? extends X> driverFor(int vendorId, int productId) {
        return drivers.get(vendorId << 16 | productId);
    }
}

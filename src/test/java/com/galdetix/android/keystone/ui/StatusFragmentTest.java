/*
 * Feeds battery-row data straight into the status fragment and reads back what the pane shows. The
 * hub manager's periodic resets are stopped first, so only the test's values appear on screen.
 */
package com.galdetix.android.keystone.ui;

import static com.galdetix.android.keystone.Views.image;
import static com.galdetix.android.keystone.Views.text;
import static com.galdetix.android.keystone.Views.tint;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;

import com.galdetix.android.keystone.managers.HubManager;
import com.galdetix.android.keystone.plugin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class StatusFragmentTest {

    private final Host host = new Host().load();
    private StatusFragment status;

    @Before
    public void showPaneWithoutService() {
        host.showPane();
        // No service: stop the hub manager's polling, which would reset the rows every second,
        // and let its last reset run.
        HubManager.getInstance().onServiceDisconnected(null);
        Host.idleFor(300);
        status = (StatusFragment) host.activity.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentById(R.id.statusFragmentContainer);
    }

    /**
     * Returns one line per row: the drawable's resource name, voltage, capacity, time left and
     * tint as lowercase hex, joined by spaces. For example, "battery_full 12.6V 80% 2:05 ff888888"
     * is an idle smart battery at 80%.
     */
    private String row(boolean active, String type, String charge, String minutes, String voltage, String error) {
        status.onHUB2PowerDetails(active, type, charge, minutes, voltage, error);
        Host.idle();
        return host.activity.getResources().getResourceEntryName(image(host.activity, R.id.batt2_image))
                + " " + text(host.activity, R.id.batt2Voltage) + " " + text(host.activity, R.id.batt2Capacity)
                + " " + text(host.activity, R.id.batt2TimeRemaining) + " " + Integer.toHexString(tint(host.activity, R.id.batt2_image));
    }

    @Test
    public void aBatteryRowFollowsTypeChargeAndTimeLeft() {
        String green = Integer.toHexString(Color.GREEN);
        String gray = Integer.toHexString(Color.GRAY);

        // Charge picks the icon: 67 and 80 give battery_full, 34 and 50 give battery_2_3, and 33
        // gives battery_1_3. Minutes show as h:mm, so 45 becomes 0:45.
        assertEquals("battery_full 12.6V 80% 2:05 " + gray, row(false, "SMART", "80", "125", "12.6", "0"));
        assertEquals("battery_2_3 12.0V 50% 0:45 " + green, row(true, "SMART", "50", "45", "12.0", "0"));
        assertEquals("battery_2_3 12.0V 34% 0:45 " + green, row(true, "SMART", "34", "45", "12.0", "0"));
        assertEquals("battery_1_3 12.0V 33% 0:45 " + green, row(true, "SMART", "33", "45", "12.0", "0"));
        assertEquals("battery_full 12.0V 67% 0:45 " + green, row(true, "SMART", "67", "45", "12.0", "0"));
        // Empty values show "-" with battery_unknown, and an inactive battery leaves time left
        // blank rather than "-".
        assertEquals("battery_unknown - - - " + green, row(true, "SMART", "", "", "", "0"));
        assertEquals("battery_unknown - -  " + gray, row(false, "SMART", "", "", "", "0"));
        // A negative charge still shows as a percentage, with the full icon.
        assertEquals("battery_full 11.1V -5%  " + gray, row(false, "SMART", "-5", "", "11.1", "0"));
        // DC uses battery_dumb and shows only the voltage. NONE and OTHER both use battery_none,
        // but only OTHER shows its voltage.
        assertEquals("battery_dumb 16.8V   " + green, row(true, "DC", "0", "0", "16.8", "0"));
        assertEquals("battery_none    " + gray, row(false, "NONE", "0", "0", "0.0", "0"));
        assertEquals("battery_none 9.0V   " + gray, row(false, "OTHER", "0", "0", "9.0", "0"));
    }

    @Test
    public void anErrorTintsTheBatteryRedEvenWhenActive() {
        // With error 4 the tint is red even though the battery is active; rows with error 0 are
        // green or gray.
        row(true, "SMART", "80", "125", "12.6", "4");

        assertEquals(Color.RED, tint(host.activity, R.id.batt2_image));
    }

    @Test
    public void theDetailPanelStaysHiddenWhileNoHubIsConnected() {
        // Setup left the service disconnected, so tapping the icon keeps the pan rows shown and
        // the detail panel hidden.
        host.activity.findViewById(R.id.eud_connection_status).performClick();
        Host.idle();

        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.usbContainer).getVisibility());
        assertEquals(View.GONE, host.activity.findViewById(R.id.detailedStatusContainer).getVisibility());
    }
}

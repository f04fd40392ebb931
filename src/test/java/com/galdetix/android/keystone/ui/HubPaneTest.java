/*
 * Runs the full pane against the stub hub and checks what the user sees and what each tap changes
 * on the hub. Before every test, the stub hub is attached and the pane is shown. The test then
 * waits for the live power reading to appear and for one more round of updates. Taps go through
 * views and confirmations through Views.answer, and each change is checked both on screen and in
 * the stub's entries read with hub.get.
 */
package com.galdetix.android.keystone.ui;

import static com.galdetix.android.keystone.Views.answer;
import static com.galdetix.android.keystone.Views.image;
import static com.galdetix.android.keystone.Views.text;
import static com.galdetix.android.keystone.Views.tint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;

import com.galdetix.android.keystone.plugin.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.HubModel;

@RunWith(RobolectricTestRunner.class)
public class HubPaneTest {

    private final Host host = new Host().load();
    private HubModel hub;

    @Before
    public void showPaneWithHub() throws Exception {
        hub = host.attachHub("stubs/hub-state.txt");
        host.showPane();
        // Waits up to 15 s for pan 1's reading from the stub's state to reach the screen, then
        // 1200 ms more so a further round of updates can land.
        assertTrue(Host.idleUntil(() -> text(host.activity, R.id.panPowerLevel1).equals("8.30W"), 15000));
        Host.idleFor(1200);
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void thePaneShowsTheHubState() {
        assertEquals(R.drawable.ic_baseline_phone_connected_24, image(host.activity, R.id.eud_connection_status));
        assertEquals(Color.GREEN, tint(host.activity, R.id.eud_connection_status));
        assertEquals("Hub Firmware: 1.4.2", text(host.activity, R.id.hubFWVersion));
        assertEquals("Hub Software: 2.1.0", text(host.activity, R.id.hubSWVersion));
        assertEquals("Hub Temperature: 35°C", text(host.activity, R.id.hubTemperature));
        assertEquals("Hub Uptime: 1:02:05", text(host.activity, R.id.hubUpTime));

        // Battery 1 is the radio battery: DC, primary.
        assertEquals(R.drawable.battery_dumb, image(host.activity, R.id.batt1_image));
        assertEquals(Color.GREEN, tint(host.activity, R.id.batt1_image));
        assertEquals("16.8V", text(host.activity, R.id.batt1Voltage));
        // A DC battery shows no capacity, so the field is empty rather than "-".
        assertEquals("", text(host.activity, R.id.batt1Capacity));
        // Battery 2 is the smart battery, not primary.
        assertEquals(R.drawable.battery_full, image(host.activity, R.id.batt2_image));
        assertEquals(Color.GRAY, tint(host.activity, R.id.batt2_image));
        assertEquals("12.6V", text(host.activity, R.id.batt2Voltage));
        assertEquals("80%", text(host.activity, R.id.batt2Capacity));
        // Time left is built from minutes, so 125 minutes shows as 2:05.
        assertEquals("2:05", text(host.activity, R.id.batt2TimeRemaining));

        assertEquals(R.drawable.usb_enabled, image(host.activity, R.id.usbIcon1));
        // Green marks power that is on. Pan 2's VBATT button is red while off, and pan 3's number
        // turns red with USB disabled.
        assertEquals(Color.GREEN, tint(host.activity, R.id.vbPowerButton1));
        assertEquals(Color.GREEN, tint(host.activity, R.id.usbPowerButton1));
        assertEquals(Color.WHITE, tint(host.activity, R.id.usbNumber1));
        assertEquals(Color.RED, tint(host.activity, R.id.vbPowerButton2));
        assertEquals("1.00W", text(host.activity, R.id.panPowerLevel2));
        assertEquals(R.drawable.usb_disabled, image(host.activity, R.id.usbIcon3));
        assertEquals(Color.RED, tint(host.activity, R.id.usbNumber3));
    }

    @Test
    public void tappingTheConnectionIconSwapsThePanRowsForTheDetailPanel() {
        View ports = host.activity.findViewById(R.id.usbContainer);
        View details = host.activity.findViewById(R.id.detailedStatusContainer);

        // Only visibility changes; a second tap brings the pan rows back.
        host.activity.findViewById(R.id.eud_connection_status).performClick();
        Host.idle();
        assertEquals(View.GONE, ports.getVisibility());
        assertEquals(View.VISIBLE, details.getVisibility());

        host.activity.findViewById(R.id.eud_connection_status).performClick();
        Host.idle();
        assertEquals(View.VISIBLE, ports.getVisibility());
        assertEquals(View.GONE, details.getVisibility());
    }

    @Test
    public void aReopenedPaneShowsTheLiveStatusAgain() {
        // Closing with Yes and reopening must show live readings again within 5 s, not the blank
        // disconnected values.
        tapAndAnswer(R.id.close, "Are you sure you want to close the plugin?", DialogInterface.BUTTON_POSITIVE);
        host.showPane();

        assertTrue(Host.idleUntil(() -> text(host.activity, R.id.panPowerLevel1).equals("8.30W"), 5000));
    }

    @Test
    public void anUnpluggedHubBringsBackTheDisconnectedPane() {
        HubModel.detach();

        assertTrue(Host.idleUntil(() -> image(host.activity, R.id.eud_connection_status)
                == R.drawable.ic_baseline_phone_disconnected_24, 10000));
        // The icon changes first; 300 ms more lets the rest of the reset reach the rows.
        Host.idleFor(300);
        assertEquals(Color.RED, tint(host.activity, R.id.eud_connection_status));
        assertEquals("-", text(host.activity, R.id.batt2Voltage));
        assertEquals(R.drawable.battery_none, image(host.activity, R.id.batt2_image));
        assertEquals("0.00W", text(host.activity, R.id.panPowerLevel1));
        // Without a hub, the port buttons turn dark gray and the power reads 0.00W.
        assertEquals(Color.DKGRAY, tint(host.activity, R.id.vbPowerButton1));
    }

    /**
     * Taps a button, checks the confirmation the hub manager asks for and answers it.
     */
    private void tapAndAnswer(int button, String question, int answer) {
        host.activity.findViewById(button).performClick();
        answer(question, answer);
    }

    @Test
    public void tappingABatteryMakesItThePrimarySource() {
        // A battery tap goes to the hub without a dialog. The stub's BATT entry gets 1 in its
        // second field, and RADIO_BATT gets 0 in its third.
        host.activity.findViewById(R.id.batt2_image).performClick();
        assertTrue(Host.idleUntil(() -> tint(host.activity, R.id.batt2_image) == Color.GREEN, 5000));
        assertEquals("1", hub.get("BATT")[1]);
        assertEquals("0", hub.get("RADIO_BATT")[2]);
        // The old primary turns gray only after a later update, hence the wait before checking it.
        Host.idleFor(1200);
        assertEquals(Color.GRAY, tint(host.activity, R.id.batt1_image));

        host.activity.findViewById(R.id.batt1_image).performClick();
        assertTrue(Host.idleUntil(() -> tint(host.activity, R.id.batt1_image) == Color.GREEN, 5000));
        assertEquals("1", hub.get("RADIO_BATT")[2]);
    }

    @Test
    public void theVbButtonSwitchesThePortsBatteryPowerOnceConfirmed() {
        View button = host.activity.findViewById(R.id.vbPowerButton2);

        tapAndAnswer(R.id.vbPowerButton2, "This will set VBATT on PAN 2 to ON", DialogInterface.BUTTON_POSITIVE);
        // The button stays disabled while the switch is pending and comes back once the hub
        // reports the new state, seen in the first field of the stub's P2 entry.
        assertFalse(button.isEnabled());
        assertTrue(Host.idleUntil(button::isEnabled, 5000));
        assertEquals("1", hub.get("P2")[0]);
        assertTrue(button.isSelected());
        assertEquals(Color.GREEN, tint(host.activity, R.id.vbPowerButton2));

        // Pan 1 already has VBATT on, so the question offers OFF. Answering No must leave the stub
        // and the green tint unchanged after an update.
        tapAndAnswer(R.id.vbPowerButton1, "This will set VBATT on PAN 1 to OFF", DialogInterface.BUTTON_NEGATIVE);
        Host.idleFor(1200);
        assertEquals("1", hub.get("P1")[0]);
        assertEquals(Color.GREEN, tint(host.activity, R.id.vbPowerButton1));
    }

    @Test
    public void the5vButtonSwitchesThePortsUsbPowerOnceConfirmed() {
        View button = host.activity.findViewById(R.id.usbPowerButton3);

        tapAndAnswer(R.id.usbPowerButton3, "This will set 5V on PAN 3 to ON", DialogInterface.BUTTON_POSITIVE);
        assertFalse(button.isEnabled());
        assertTrue(Host.idleUntil(button::isEnabled, 5000));
        // The 5 V setting is the second field of a pan entry in the stub, and VBATT is the first.
        assertEquals("1", hub.get("P3")[1]);
        assertEquals(Color.GREEN, tint(host.activity, R.id.usbPowerButton3));
    }
}

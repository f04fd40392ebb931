/*
 * Robolectric tests of the hub's USB link and status polling, driven by a Host that creates the
 * service and by hub attachments built from a state file. They check three things: the connection
 * follows plug-in, unplug and the system detach broadcast; an oversized frame does not stop later
 * traffic; and a hub attached without permission is still opened. They also check that the JSON
 * status returned through the binder follows the polled values.
 */
package com.galdetix.android.keystone.Com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.RemoteException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubs.Host;
import stubs.HubModel;

@RunWith(RobolectricTestRunner.class)
public class HubLinkTest {

    private final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    /**
     * The call goes through asInterface on the host's binder, the same path a client of the
     * service takes.
     */
    private String status() throws RemoteException {
        return NGHApiAIDLInterface.Stub.asInterface(host.binder).getHubStatusAIDL();
    }

    @Test
    public void theServiceOpensTheSerialLinkWhenTheHubIsPluggedInAndDropsItWhenUnplugged() throws Exception {
        host.createService();
        Host.idleFor(300);
        assertFalse(host.service.isHubConnected());

        host.attachHub("stubs/hub-state.txt");
        assertTrue(host.service.isHubConnected());
        assertEquals(0x35D5, host.service.getDevices().get(0).getVendorId());

        HubModel.detach();
        // Losing the link after unplugging is seen only later, so the test polls for up to 5000 ms
        // instead of asserting at once.
        assertTrue(Host.idleUntil(() -> !host.service.isHubConnected(), 5000));
    }

    @Test
    public void theSystemsDetachBroadcastDropsTheLink() throws Exception {
        host.attachHub("stubs/hub-state.txt");
        UsbDevice hub = host.service.getDevices().get(0);

        host.application.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, hub));
        Host.idle();
        assertFalse(host.service.isHubConnected());
    }

    @Test
    public void aFrameTooLongForTheReadBufferIsDroppedAndTheLinkGoesOn() throws Exception {
        Path state = Files.createTempFile("hub-state", ".txt");
        // Appends a SERIAL_NUMBER value of 3000 characters to the normal state, making one frame
        // too long. P3 being filled afterwards shows that polling went on past it.
        Files.write(state, (new String(Files.readAllBytes(Paths.get("stubs/hub-state.txt")), StandardCharsets.UTF_8)
                + "\nSERIAL_NUMBER=" + "x".repeat(3000) + "\n").getBytes(StandardCharsets.UTF_8));
        host.attachHub(state.toString());

        assertTrue(Host.idleUntil(() -> host.service.mHub.getP3() != null, 8000));
    }

    @Test
    public void aHubWithoutPermissionIsAskedForItAndOpenedOnceAllowed() throws Exception {
        host.createService();
        // The false argument attaches the hub without permission, so the later hasPermission check
        // shows that the permission was asked for and granted.
        HubModel.attach(HubModel.load(Paths.get("stubs/hub-state.txt")), false);

        assertTrue(Host.idleUntil(host.service::isHubConnected, 5000));
        UsbDevice hub = host.service.getDevices().get(0);
        assertTrue(((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)).hasPermission(hub));
    }

    @Test
    public void pollingFillsTheHubStatusThatTheServiceReports() throws Exception {
        host.createService();
        // Before any hub is attached, the report is the literal text "not connected" rather than
        // JSON.
        assertEquals("not connected", status());

        host.attachHub("stubs/hub-state.txt");
        assertTrue(Host.idleUntil(() -> host.service.mHub.getP3() != null, 5000));
        JSONObject json = new JSONObject(status());
        assertEquals("1.4.2", json.getString("FIRMWARE VERSION"));
        // These numbers come from stubs/hub-state.txt and reach the report through the service's
        // status polling.
        assertEquals(3725, json.getInt("SYSTEM UPTIME"));
        assertEquals(12.6, json.getJSONObject("BATT").getDouble("BATT VOLTAGE"), 1e-6);
        assertEquals(3, json.getJSONObject("PAN3").getInt("ERROR CODE"));

        // Status keeps being polled: a change at the hub shows up in the next report.
        host.service.setPanPortConfigVBatt(2, NGHApiService.PanPortConfigControl.ENABLED);
        // The report changes only after a later poll, so the test waits for the hub model's PAN2
        // flag before reading the status again.
        assertTrue(Host.idleUntil(() -> host.service.mHub.getP2().isvBattEnabled(), 5000));
        assertTrue(new JSONObject(status()).getJSONObject("PAN2").getBoolean("BATT ENABLED"));
    }
}

/*
 * Tests one port's power control on its own, apart from the pane: a UsbControl is built on bare
 * views for pan 1, marked connected with VBATT off, and driven by clicks, dialog answers and hub
 * reports passed to updateVbState. The hub manager's service is either swapped for one that
 * accepts every switch or bound to a real service that has no hub.
 */
package com.galdetix.android.keystone.ui;

import static com.galdetix.android.keystone.Views.answer;
import static com.galdetix.android.keystone.Views.tint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.android.keystone.Com.IRemoteServiceCallback;
import com.galdetix.android.keystone.Com.NGHApiAIDLInterface;
import com.galdetix.android.keystone.managers.HubManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class UsbControlTest {

    private final Host host = new Host().load();
    private final ImageButton vb = new ImageButton(host.activity);
    private final ImageButton usb = new ImageButton(host.activity);
    private UsbControl control;

    @Before
    public void connectedPort() {
        vb.setId(1);
        usb.setId(2);
        // The control is built for pan 1, which the dialog questions name.
        control = new UsbControl(1, new ImageView(host.activity), new ImageView(host.activity),
                new TextView(host.activity), new TextView(host.activity), vb, usb, new TextView(host.activity));
        control.setHubConnected(true);
        control.updateVbState(false);
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * A service that takes every switch, so the port waits for the hub's report.
     */
    private void serviceAccepts() {
        // Replaces the hub manager singleton's private service field; the Default implementation
        // answers every other call with default values. This setPanVBattAIDL never calls back, so
        // only updateVbState moves the button.
        ReflectionHelpers.setField(HubManager.getInstance(), "remoteService", new NGHApiAIDLInterface.Default() {
            @Override
            public boolean setPanVBattAIDL(int pan, int config, IRemoteServiceCallback callback) {
                return true;
            }
        });
    }

    @Test
    public void aPendingSwitchIgnoresStaleReportsUntilTheHubReportsTheNewState() {
        serviceAccepts();

        vb.performClick();
        answer("This will set VBATT on PAN 1 to ON", DialogInterface.BUTTON_POSITIVE);
        assertFalse(vb.isEnabled());
        // A report of the old state counts as stale: the button stays disabled and unselected
        // until a report matches the requested state.
        control.updateVbState(false);
        assertFalse(vb.isEnabled());
        assertFalse(vb.isSelected());
        control.updateVbState(true);
        assertTrue(vb.isEnabled());
        assertTrue(vb.isSelected());
        assertEquals(Color.GREEN, tint(vb));

        vb.performClick();
        answer("This will set VBATT on PAN 1 to OFF", DialogInterface.BUTTON_POSITIVE);
        // Switching off works the same way: the ON report is ignored until OFF arrives, and then
        // the tint turns red.
        control.updateVbState(true);
        assertFalse(vb.isEnabled());
        assertTrue(vb.isSelected());
        control.updateVbState(false);
        assertTrue(vb.isEnabled());
        assertEquals(Color.RED, tint(vb));
    }

    @Test
    public void withoutAHubTheSwitchIsRefusedAndTheButtonStaysAsItWas() throws Exception {
        host.createService();
        // The hub manager is bound to the real service, which has no hub, so setPanVBattAIDL
        // returns false; this is checked directly first.
        HubManager.getInstance().onServiceConnected(null, host.binder);
        assertFalse(NGHApiAIDLInterface.Stub.asInterface(host.binder).setPanVBattAIDL(1, 1, null));

        vb.performClick();
        answer("This will set VBATT on PAN 1 to ON", DialogInterface.BUTTON_POSITIVE);
        // After the refusal the button is enabled again at once and keeps its off look.
        assertTrue(vb.isEnabled());
        assertFalse(vb.isSelected());
        assertEquals(Color.RED, tint(vb));
    }

    @Test
    public void aDisconnectedPortAsksNothing() {
        control.setHubConnected(false);

        vb.performClick();
        usb.performClick();
        // Neither button opens a dialog while disconnected, and the VBATT button shows dark gray.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Color.DKGRAY, tint(vb));
    }
}

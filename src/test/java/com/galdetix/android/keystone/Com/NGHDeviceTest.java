/*
 * Unit tests of NGHDevice built from FCFrame record maps. They check four things: short or
 * malformed records leave the defaults in place; a later status updates the existing device
 * objects; alert-level and port answers apply only when complete and aimed at a known source or
 * port; and the battery error codes separate a low-battery warning from other errors.
 */
package com.galdetix.android.keystone.Com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NGHDeviceTest {

    private static final String BATT = "BATT\u001f1\u001f0\u001f2\u001f12.6\u001f1.2\u001f5.0\u001f125\u001f80\u001f1\u001f20\u001f1\u001f0\n";
    /**
     * Two empty fields sit in the middle of this record. The update test relies on them to show
     * that empty fields keep earlier values.
     */
    private static final String RADIO = "RADIO_BATT\u001f1\u001f1\u001f1\u001f0\u001f1\u001f16.8\u001f0.8\u001f5.0\u001f0.3\u001f\u001f\u001f1\u001f15\u001f1\u001f0\n";
    private static final String P1 = "P1\u001f1\u001f1\u001f12.6\u001f0.5\u001f5.0\u001f0.4\u001f1\u001f0\n";

    /**
     * The map is built from bare record text with no frame markers and returned as key to field
     * list.
     */
    private static HashMap<String, List<String>> records(String records) {
        return new FCFrame(records.getBytes(StandardCharsets.UTF_8)).getData();
    }

    private static NGHDevice hubWithStatus() {
        NGHDevice hub = new NGHDevice();
        // HUB has three fields here, so a later HUB record with one field shows which readings are
        // reset and which are kept.
        hub.setStatus(records("HUB\u001f35\u001f3725\u001f4\n" + BATT + RADIO + P1));
        return hub;
    }

    @Test
    public void shortOrBadRecordsLeaveTheirReadingsAtTheDefaults() {
        NGHDevice hub = new NGHDevice();
        hub.setStatus(records("P2\u001f1\u001f1\u001f12.6\n"
                + "BATT\u001f1\u001f1\u001fX\u001f12.6\u001f1.2\u001f5.0\u001f125\u001f80\u001f1\u001f20\u001f1\u001f0\n"
                + "EUD\u001f1\u001f0\u001f12.1\n"));

        // P2 has only three fields, so its readings stay at the defaults: not enabled and index 0,
        // while the name is still set to PAN2.
        assertFalse(hub.getP2().isvBattEnabled());
        assertEquals(0, hub.getP2().getIndex());
        assertEquals("PAN2", hub.getP2().getName());
        // A bad battery type stops the parse: fields before it are kept, the ones after are not.
        assertTrue(hub.getBatt().isvBattPrimary());
        assertNull(hub.getBatt().getvBattType());
        assertEquals(0f, hub.getBatt().getvBattVoltage(), 0f);
        // The EUD record may be short.
        assertTrue(hub.getEud().isvBattEnabled());
        assertEquals(12.1f, hub.getEud().getvBattVoltage(), 1e-6f);
        assertEquals(0f, hub.getEud().getV5vCurrent(), 0f);
    }

    @Test
    public void aLaterStatusUpdatesTheSameDevicesAndClearsTheHubCounters() {
        NGHDevice hub = hubWithStatus();
        NGHDevice.PANDevice p1 = hub.getP1();

        // This status holds only a one-field HUB and a P1 whose first field changes from 1 to 0.
        // The same P1 object must take that change.
        hub.setStatus(records("HUB\u001f40\n" + P1.replace("P1\u001f1", "P1\u001f0")));

        assertEquals(p1, hub.getP1());
        assertFalse(p1.isvBattEnabled());
        assertEquals(40, hub.getHubTemperature());
        // With HUB cut down to its temperature, uptime goes back to 0, but the error code keeps
        // the 4 from the first status.
        assertEquals(0, hub.getSystemUptime());
        assertEquals(4, hub.getErrorCode());
        // Empty smart-only fields keep the earlier numbers.
        assertEquals(0, hub.getRadioBatt().getSocSmartOnly());
        assertEquals(NGHDevice.VBattType.DC, hub.getRadioBatt().getvBattType());
    }

    @Test
    public void theAlertLevelAnswerGoesToTheSourceItNamesAndNeedsAllThreeValues() {
        NGHDevice hub = hubWithStatus();

        // SRC_ALERT 2 aims at BATT, which takes 30. The radio battery keeps the 15 it got from its
        // own record.
        hub.setBattAlertLevel(records("CONFIG_ALERT\u001f0\nSRC_ALERT\u001f2\nVOLTAGE\u001f30\nSOC\u001f30\n"));
        assertEquals(30, hub.getBatt().getAlertLevel());
        assertEquals(15, hub.getRadioBatt().getAlertLevel());

        hub.setBattAlertLevel(records("CONFIG_ALERT\u001f0\nSRC_ALERT\u001f1\nVOLTAGE\u001f25\nSOC\u001f25\n"));
        assertEquals(25, hub.getRadioBatt().getAlertLevel());

        // Without SOC the answer is incomplete, so the radio battery keeps 25.
        hub.setBattAlertLevel(records("CONFIG_ALERT\u001f0\nSRC_ALERT\u001f1\nVOLTAGE\u001f10\n"));
        assertEquals(25, hub.getRadioBatt().getAlertLevel());
    }

    @Test
    public void aPortAnswerChangesOnlyAKnownPortWithACompleteAnswer() {
        NGHDevice hub = hubWithStatus();

        // Turning off port 1's VBUS leaves its VBATT flag on, so the two answers change separate
        // flags.
        hub.setPanPortConfigVBus(records("PAN_CON_DATA_VBUS\u001f1\nCONFIG\u001f0\n"));
        assertFalse(hub.getP1().isV5vEnabled());
        assertTrue(hub.getP1().isvBattEnabled());

        // With no CONFIG record the answer is incomplete and P1 stays enabled.
        hub.setPanPortConfigVBatt(records("PAN_CON_VBATT\u001f1\n"));
        assertTrue(hub.getP1().isvBattEnabled());
        // Port 2 has not been reported, so there is nothing to change.
        hub.setPanPortConfigVBatt(records("PAN_CON_VBATT\u001f2\nCONFIG\u001f1\n"));
        assertNull(hub.getP2());
    }

    @Test
    public void batteryErrorCodesTellALowBatteryWarningFromOtherErrors() {
        NGHDevice hub = hubWithStatus();
        NGHDevice.BATTDevice batt = hub.getBatt();

        // An error code of 4 counts as the low-battery warning alone. 6 contains that warning plus
        // a further error, which fits a test on the value 4 within the code, since 6 is 4 plus 2.
        hub.setStatus(records(BATT.replace("\u001f1\u001f0\n", "\u001f1\u001f4\n")));
        assertTrue(batt.checkLowBatteryWarning());
        assertFalse(batt.checkErrorCodeIsNotOnlyLowBatteryWarning());

        hub.setStatus(records(BATT.replace("\u001f1\u001f0\n", "\u001f1\u001f6\n")));
        assertTrue(batt.checkLowBatteryWarning());
        assertTrue(batt.checkErrorCodeIsNotOnlyLowBatteryWarning());
    }
}

package com.galdetix.android.keystone.Com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FCFrameTest {

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void parsingDropsTheFrameMarkersAndSplitsRecordsAndFields() {
        FCFrame frame = new FCFrame(bytes("\u0002HUB\u001f35\u001f3725\u001f0\nP1\u001f1\u001f0\n\u0003"));

        assertEquals(Arrays.asList("HUB", "P1"), frame.getKeys());
        assertEquals(Arrays.asList("35", "3725", "0"), frame.getData().get("HUB"));
        assertEquals(Arrays.asList("1", "0"), frame.getData().get("P1"));
    }

    @Test
    public void emptyFieldsInsideARecordKeepTheirPlace() {
        List<String> fields = new FCFrame(bytes("\u0002RADIO_BATT\u001f1\u001f\u001f\u001f2\n\u0003")).getData().get("RADIO_BATT");

        assertEquals(Arrays.asList("1", "", "", "2"), fields);
    }

    @Test
    public void aRecordWithoutFieldsAndValuesWithColonsOrCommasKeepTheirKeys() {
        FCFrame frame = new FCFrame(bytes("\u0002SERIAL_NUMBER\nDEVICE_BUILD_ID\u001fB:4,2\nFC_API\u001f3\n\u0003"));

        assertEquals(Arrays.asList("SERIAL_NUMBER", "DEVICE_BUILD_ID", "FC_API"), frame.getKeys());
        assertEquals(Collections.emptyList(), frame.getData().get("SERIAL_NUMBER"));
        assertEquals(Arrays.asList("B:4,2"), frame.getData().get("DEVICE_BUILD_ID"));
        assertEquals(Arrays.asList("3"), frame.getData().get("FC_API"));
    }

    @Test
    public void aCommandSerializesToWhatTheHubReadsAndParsesBack() throws Exception {
        byte[] wire = new FCFrame("BATT_ALERT_LEVEL", 20, 1, 30).serializeFrame();

        assertArrayEquals(bytes("BATT_ALERT_LEVEL\u001f20\u001f1\u001f30\n"), wire);
        assertArrayEquals(bytes("RESET\n"), new FCFrame("RESET").serializeFrame());
        FCFrame parsed = new FCFrame(wire);
        assertEquals(Arrays.asList("BATT_ALERT_LEVEL"), parsed.getKeys());
        assertEquals(Arrays.asList("20", "1", "30"), parsed.getParameters().get(0));
        assertEquals(wire.length, parsed.getLength());
    }
}

package com.galdetix.android.keystone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.galdetix.android.keystone.plugin.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import stubs.Host;
import stubs.HubModel;

@RunWith(RobolectricTestRunner.class)
public class LiveStatusTest {

    private final Host host = new Host().load();

    @After
    public void close() {
        host.close();
    }

    private String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    @Test
    public void thePaneShowsTheHubState() throws Exception {
        host.createService();
        HubModel.attach(HubModel.load(Paths.get("stubs/hub-state.txt")));
        host.showPane();

        assertTrue(Host.idleUntil(() -> text(R.id.hubFWVersion).equals("Hub Firmware: 1.4.2"), 15000));
        assertEquals("12.6V", text(R.id.batt2Voltage));
    }
}

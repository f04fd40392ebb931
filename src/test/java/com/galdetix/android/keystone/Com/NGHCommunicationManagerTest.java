/*
 * Exercises the request queue against a simulated hub attached before each test. Four behaviours
 * are covered: duplicate keys are refused, a timeout does not shift later answers, ALERT frames
 * bypass the queue, and a request fails without the hub. recorder stores each result as success,
 * command, response in a bounded queue, and the tests poll that queue with timeouts to wait for
 * the dispatch thread.
 */
package com.galdetix.android.keystone.Com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.ResourceBusyException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.Host;
import stubs.HubModel;

@RunWith(RobolectricTestRunner.class)
public class NGHCommunicationManagerTest {

    private final Host host = new Host();
    /**
     * add throws when the ten slots are full. That RuntimeException would be caught and logged in
     * the manager's dispatch loop rather than fail a test.
     */
    private final BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(10);
    private final NGHCommunicationManager.OnCommandResultListener recorder =
            (success, command, response) -> results.add(new Object[] {success, command, response});
    private HubModel hub;
    private NGHCommunicationManager manager;

    @Before
    public void connect() throws Exception {
        hub = host.attachHub("stubs/hub-state.txt");
        manager = host.service.mNGHCommunicationManager;
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void aSecondRequestWithTheSameKeyIsRefusedWhileTheFirstWaits() throws Exception {
        // The hub does not answer PAN_POWER, so that request stays in flight until its timeout.
        manager.sendCommandWithResponse(new FCFrame("PAN_POWER", 1), recorder);
        // PAN_POWER blocks the dispatch thread until its timeout, so RUN_BIT stays queued. The two
        // refusals below therefore hit both duplicate checks: one key in flight or queued, the
        // other still queued.
        manager.sendCommandWithResponse(new FCFrame("RUN_BIT"), recorder);
        try {
            manager.sendCommandWithResponse(new FCFrame("PAN_POWER", 2), recorder);
            fail("a second PAN_POWER request was queued");
        } catch (ResourceBusyException expected) {
        }
        try {
            manager.sendCommandWithResponse(new FCFrame("RUN_BIT"), recorder);
            fail("a second RUN_BIT request was queued");
        } catch (ResourceBusyException expected) {
        }
    }

    @Test
    public void aRequestWithoutAnswerTimesOutAndTheNextOneStillGetsItsOwnAnswer() throws Exception {
        FCFrame unanswered = new FCFrame("PAN_POWER", 1);
        manager.sendCommandWithResponse(unanswered, recorder);
        manager.sendCommandWithResponse(new FCFrame("SET_DEFAULT_SRC"), recorder);

        // The wait is RESPONSE_TIMEOUT_MS plus 2000, so 5000 ms, because the first result arrives
        // only after the 3000 ms poll runs out.
        Object[] first = results.poll(NGHCommunicationManager.RESPONSE_TIMEOUT_MS + 2000, TimeUnit.MILLISECONDS);
        assertFalse((Boolean) first[0]);
        assertEquals(unanswered, first[1]);
        assertNull(first[2]);
        // Answers are matched by order alone, so a shift caused by the timeout would show up here
        // as a wrong key.
        Object[] second = results.poll(2000, TimeUnit.MILLISECONDS);
        assertTrue((Boolean) second[0]);
        assertEquals("SET_DEFAULT_SRC", ((FCFrame) second[2]).getKeys().get(0));
    }

    @Test
    public void anAlertGoesToTheAlertListenerAndDoesNotAnswerARequest() throws Exception {
        BlockingQueue<FCFrame> alerts = new ArrayBlockingQueue<>(10);
        host.service.setAlertListener(alerts::add);
        // The alert is raised before the request. If it went into the response queue, RUN_BIT
        // would take the ALERT frame as its answer and the key check below would fail.
        hub.alert(7);
        manager.sendCommandWithResponse(new FCFrame("RUN_BIT"), recorder);

        FCFrame alert = alerts.poll(2000, TimeUnit.MILLISECONDS);
        assertEquals("ALERT", alert.getKeys().get(0));
        assertEquals("7", alert.getParameters().get(0).get(0));
        Object[] result = results.poll(2000, TimeUnit.MILLISECONDS);
        assertEquals("RUN_BIT", ((FCFrame) result[2]).getKeys().get(0));
    }

    @Test
    public void withoutTheHubARequestFailsAtOnce() throws Exception {
        HubModel.detach();
        assertTrue(Host.idleUntil(() -> !host.service.isHubConnected(), 5000));

        manager.sendCommandWithResponse(new FCFrame("RESET"), recorder);
        // The 1000 ms wait is shorter than RESPONSE_TIMEOUT_MS, so a result that came only through
        // the timeout would leave poll returning null.
        Object[] result = results.poll(1000, TimeUnit.MILLISECONDS);
        assertFalse((Boolean) result[0]);
        assertNull(result[2]);
    }
}

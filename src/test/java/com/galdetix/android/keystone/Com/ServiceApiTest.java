/*
 * Drives the hub service through both of its entry points against a stub hub loaded from
 * stubs/hub-state.txt: a binder interface used the way another app would use it, and direct calls
 * on the service object. Each test builds the service through a fresh Host and waits until the
 * service's hub model holds the stub's state. It then sends commands and checks the success flag
 * and reply text passed back, plus the changed state in the service's model and in the stub hub.
 * Replies from the AIDL callback and from the in-process listener go into one shared queue, which
 * answer() reads in order.
 */
package com.galdetix.android.keystone.Com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.Host;
import stubs.HubModel;

@RunWith(RobolectricTestRunner.class)
public class ServiceApiTest {

    private final Host host = new Host();
    /**
     * Each reply is stored as the success flag, a space, and the response bytes decoded as UTF-8;
     * add throws IllegalStateException if all 20 slots are full.
     */
    private final BlockingQueue<String> answers = new ArrayBlockingQueue<>(20);
    private final IRemoteServiceCallback callback = new IRemoteServiceCallback.Stub() {
        @Override
        public void valueChanged(boolean success, byte[] response) {
            answers.add(success + " " + new String(response, StandardCharsets.UTF_8));
        }
    };
    /**
     * Formats replies exactly as the AIDL callback does, so remote and in-process calls are
     * checked against the same expected strings.
     */
    private final NGHApiService.OnWriteResultListener listener =
            (success, response) -> answers.add(success + " " + new String(response, StandardCharsets.UTF_8));

    /**
     * Runs after every test, failed ones included, so the Host is always closed.
     */
    @After
    public void close() {
        host.close();
    }

    /**
     * The service's interface as another app sees it: every call goes through a Parcel.
     */
    private NGHApiAIDLInterface remote() {
        IBinder local = host.binder;
        // Stub.asInterface returns the local object only when queryLocalInterface finds one. A
        // bare Binder has no attached interface, so asInterface builds the proxy: every call is
        // marshalled into a Parcel and forwarded through transact to the service's binder.
        return NGHApiAIDLInterface.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        });
    }

    private String answer() throws InterruptedException {
        // Returns null after 5 seconds, so a missing reply fails the following assertEquals
        // instead of hanging the test.
        return answers.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void withoutAHubEveryRemoteCommandIsRefused() throws Exception {
        // Only the service is created and no stub hub is attached, so every command must be
        // refused.
        host.createService();
        NGHApiAIDLInterface api = remote();

        assertFalse(api.setPanVBattAIDL(1, 1, callback));
        assertFalse(api.setPanVBusAIDL(1, 1, callback));
        assertFalse(api.setEUDPowerVBattAIDL(1, callback));
        assertFalse(api.setEUDPowerVBusAIDL(1, callback));
        assertFalse(api.resetHubAIDL(callback));
        assertFalse(api.setPrimarySourceAIDL(2, callback));
        assertFalse(api.setBattAlertLevelAIDL(30, 1, 0, callback));
        assertEquals("not connected", api.getHubStatusAIDL());
    }

    @Test
    public void remoteCommandsReachTheHubAndItsAnswersReachTheCaller() throws Exception {
        HubModel hub = host.attachHub("stubs/hub-state.txt");
        NGHApiService service = host.service;
        // Waits up to 5 s for the model to hold port P2, that is, for the stub's state to have
        // been read, before sending commands.
        assertTrue(Host.idleUntil(() -> service.mHub.getP2() != null, 5000));
        NGHApiAIDLInterface api = remote();

        assertTrue(api.setPanVBattAIDL(2, 1, callback));
        // The reply lists the fields the hub answered with, each followed by its value and a
        // newline: setPanVBattAIDL(2, 1) comes back as PAN_CON_VBATT 2 and CONFIG 1.
        assertEquals("true PAN_CON_VBATT\u001f2\nCONFIG\u001f1\n", answer());
        assertTrue(service.mHub.getP2().isvBattEnabled());

        assertTrue(api.setPanVBusAIDL(1, 0, callback));
        assertEquals("true PAN_CON_DATA_VBUS\u001f1\nCONFIG\u001f0\n", answer());
        assertFalse(service.mHub.getP1().isV5vEnabled());

        assertTrue(api.setEUDPowerVBattAIDL(0, callback));
        assertEquals("true EUD_VBATT\u001f0\n", answer());
        assertTrue(api.setEUDPowerVBusAIDL(0, callback));
        assertEquals("true EUD_VBUS\u001f0\n", answer());
        // Both EUD settings reach the stub hub: the first two values of its EUD entry are now 0.
        assertEquals("0", hub.get("EUD")[0]);
        assertEquals("0", hub.get("EUD")[1]);

        assertTrue(api.setPrimarySourceAIDL(2, callback));
        assertEquals("true SRC_PRIMARY\u001f0\n", answer());
        assertEquals("1", hub.get("BATT")[1]);

        assertTrue(api.setBattAlertLevelAIDL(30, 1, 0, callback));
        // The second argument 1 goes out as SRC_ALERT 2, and the level 30 appears as both VOLTAGE
        // and SOC; the level then shows on the model's getBatt battery.
        assertEquals("true CONFIG_ALERT\u001f0\nSRC_ALERT\u001f2\nVOLTAGE\u001f30\nSOC\u001f30\n", answer());
        assertEquals(30, service.mHub.getBatt().getAlertLevel());

        assertTrue(api.resetHubAIDL(callback));
        assertEquals("true RESET\u001f0\n", answer());
        // Once a hub is connected, the status carries the stub's serial number instead of "not
        // connected".
        assertTrue(api.getHubStatusAIDL().contains("\"SERIAL NUMBER\" : \"KS6-000123\""));

        // A config outside -1..1 goes out as NONE (-1) instead of failing in the service.
        assertTrue(api.setEUDPowerVBusAIDL(5, callback));
        assertEquals("true EUD_VBUS\u001f-1\n", answer());
    }

    @Test
    public void whenAndroidDestroysTheServiceItLetsGoOfTheHubAndStopsPolling() throws Exception {
        host.attachHub("stubs/hub-state.txt");
        // The private polling thread is read by reflection before onDestroy, so the same Thread
        // object can be joined afterwards.
        Thread polling = ReflectionHelpers.getField(host.service, "mPollingThread");

        host.service.onDestroy();
        assertFalse(host.service.isHubConnected());
        // join returns after at most 3 s either way; only isAlive being false shows that the
        // thread really ended.
        polling.join(3000);
        assertFalse(polling.isAlive());
    }

    @Test
    public void fullStatusPollingPausesWhileTheAlertLevelChanges() throws Exception {
        host.attachHub("stubs/hub-state.txt");
        NGHApiService service = host.service;
        assertTrue(Host.idleUntil(() -> service.mHub.getBatt() != null, 5000));
        // An unanswered command holds the queue, so the alert level waits behind it.
        service.mNGHCommunicationManager.sendCommandWithResponse(new FCFrame("PAN_POWER", 1), (s, c, r) -> { });

        // The flag is already true when this call returns, while the command still waits behind
        // the held one. Here source 0 goes out as SRC_ALERT 1, and level 25 as both VOLTAGE and
        // SOC.
        service.setBattAlertLevel(25, 0, 30, listener);
        assertTrue(NGHApiService.PAUSE_FULL_STATUS_COMMAND);
        // The wait is 10 s, twice answer()'s, because the alert command is sent only after the
        // unanswered one.
        assertEquals("true CONFIG_ALERT\u001f0\nSRC_ALERT\u001f1\nVOLTAGE\u001f25\nSOC\u001f25\n", answers.poll(10, TimeUnit.SECONDS));
        // The pause ends right after the caller is told.
        assertTrue(Host.idleUntil(() -> !NGHApiService.PAUSE_FULL_STATUS_COMMAND, 1000));
        // With source 0 the level lands on the radio battery, not on getBatt as it did for source
        // 1 in the remote test.
        assertEquals(25, service.mHub.getRadioBatt().getAlertLevel());
    }

    @Test
    public void inProcessCallsReachTheHub() throws Exception {
        HubModel hub = host.attachHub("stubs/hub-state.txt");
        // host.binder is the service's LocalBinder, and getService must return the same instance
        // the Host created.
        NGHApiService service = ((NGHApiService.LocalBinder) host.binder).getService();
        assertSame(host.service, service);
        assertTrue(Host.idleUntil(() -> service.mHub.getP3() != null, 5000));
        BlockingQueue<FCFrame> alerts = new ArrayBlockingQueue<>(5);
        // Alert frames go into a 5-slot queue. Both repeatAlert(4) and the stub's own alert(9)
        // must arrive there with the number as the first value of the first parameter.
        service.setAlertListener(alerts::add);

        service.launchAutoTest(listener);
        assertEquals("true RUN_BIT\u001f0\n", answer());
        service.clearAlert(3, listener);
        assertEquals("true ALERT_CLEAR\u001f0\n", answer());
        service.repeatAlert(4, listener);
        assertEquals("true ALERT_REPEAT\u001f0\n", answer());
        assertEquals("4", alerts.poll(5, TimeUnit.SECONDS).getParameters().get(0).get(0));
        service.setDefaultSource(listener);
        assertEquals("true SET_DEFAULT_SRC\u001f0\n", answer());

        // These setters take no listener, so the test waits for the model and the stub hub to
        // change instead of reading a reply.
        service.setEUDPowerVBatt(NGHApiService.EudPowerControl.DISABLED);
        assertTrue(Host.idleUntil(() -> !service.mHub.getEud().isvBattEnabled(), 5000));
        service.setPanPortConfigVBus(3, NGHApiService.PanPortConfigControl.ENABLED);
        assertTrue(Host.idleUntil(() -> service.mHub.getP3().isV5vEnabled(), 5000));
        assertEquals("1", hub.get("P3")[1]);

        hub.alert(9);
        assertEquals("9", alerts.poll(5, TimeUnit.SECONDS).getParameters().get(0).get(0));
        assertTrue(service.getSerializedHub().contains("\"FC API\" : 3"));
        assertEquals(0x1001, service.getDevices().get(0).getProductId());

        service.destroy();
        assertFalse(service.isHubConnected());
    }

    @Test
    public void theStaticInformationReportAndThePollingRate() throws Exception {
        host.attachHub("stubs/hub-state.txt");
        NGHApiService service = host.service;
        assertTrue(Host.idleUntil(() -> service.mHub.getEud() != null && service.mHub.getSoftwareVersion() != null, 5000));

        String report = service.mHub.getStaticInformation(RuntimeEnvironment.getApplication(), service);
        // Passing report as the message prints the whole report when the prefix check fails.
        assertTrue(report, report.startsWith("APP VERSION : 2.0.0 (153023c2) - [4.7.0]\nSOFTWARE VERSION : 2.1.0\n"
                + "FIRMWARE VERSION : 1.4.2\nSOFTWARE REVISION DATE : 14-11-2023\nFIRMWARE REVISION DATE : 22-07-2023\n"
                + "SRC COUNT : 2\nPAN COUNT : 3\nSERIAL NUMBER : KS6-000123\nDEVICE BUILD ID : B42\nFC API : 3\n"));

        try {
            service.setStatusPollingRate(1000);
            // fail throws AssertionError, which is not an Exception. The empty catch therefore
            // absorbs only the service's rejection, and the test still fails if 1000 ms is taken.
            fail("a polling rate under 1500 ms was taken");
        } catch (Exception expected) {
        }
        // 2000 ms must be accepted without an exception; no other check follows.
        service.setStatusPollingRate(2000);
    }

    @Test
    public void theLoggerWritesToItsFileOnlyWhileEnabled() throws Exception {
        // The log is read from NGH/NGH_DebugLog.txt under the public Documents directory, which is
        // created before the service starts.
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        documents.mkdirs();
        host.createService();

        assertTrue(host.service.setLoggerState(true));
        Logger.getInstance().logInfo("ServiceApiTest", "first line");
        host.service.setLoggerState(false);
        Logger.getInstance().logInfo("ServiceApiTest", "second line");

        String log = new String(Files.readAllBytes(new File(documents, "NGH/NGH_DebugLog.txt").toPath()), StandardCharsets.UTF_8);
        // An entry is the level in brackets, two spaces, the tag in angle brackets, the message,
        // and a CRLF line end.
        assertTrue(log, log.contains("[INFO]  <ServiceApiTest> first line\r\n"));
        assertFalse(log.contains("second line"));
    }
}

/*
 * Serves a modelled hub to Robolectric tests: load parses KEY=value lines into a key-ordered map
 * of field arrays (blank, # and lines without '=' are skipped), and attach registers a device with
 * one bulk IN and one bulk OUT endpoint, then stores the model in a static slot that detach
 * clears. Bytes that the connection shadow writes collect in receive until 0x0a, with 0x02 and
 * 0x03 dropped; each record then goes to handle. handle edits state through set, which silently
 * skips unknown keys or short rows, and queues framed replies in output. send, under the same
 * monitor, waits for those bytes and returns -1 on timeout or interrupt, so a test must attach a
 * hub before any transfer.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric-side stand-in for the hub itself: a USB device 0x35D5:0x1001 on Robolectric's
 * UsbManager and a model that keeps the hub's state, loaded from a text file of KEY=field,field
 * lines (see stubs/hub-state.txt). Each command record (fields split by 0x1f, ended by 0x0a) is
 * answered from that state in a 0x02...0x03 frame; switching commands change the state, so the
 * next FULL_STATUS shows them. alert(id) sends an ALERT frame on the hub's own.
 */
public class HubModel {

    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte DLM = 0x1f;
    private static final byte RCD_DLM = 0x0a;
    private static final String[] FULL_STATUS = {"HUB", "EUD", "BATT", "RADIO_BATT", "P1", "P2", "P3"};
    private static final String[] STATIC_INFORMATION = {"SOFTWARE_VERSION", "FIRMWARE_VERSION",
            "SOFTWARE_REVISION_DATE", "FIRMWARE_REVISION_DATE", "SRC_COUNT", "PAN_COUNT",
            "SERIAL_NUMBER", "DEVICE_BUILD_ID", "FC_API"};

    private static volatile HubModel attached;
    private static UsbDevice device;

    private final Map<String, String[]> state = new LinkedHashMap<>();
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    public static HubModel load(Path stateFile) throws IOException {
        HubModel hub = new HubModel();
        for (String line : Files.readAllLines(stateFile, StandardCharsets.UTF_8)) {
            line = line.trim();
            int equals = line.indexOf('=');
            if (line.isEmpty() || line.startsWith("#") || equals < 0) {
                continue;
            }
            String[] fields = line.substring(equals + 1).split(",", -1);
            for (int i = 0; i < fields.length; i++) {
                fields[i] = fields[i].trim();
            }
            hub.state.put(line.substring(0, equals).trim(), fields);
        }
        return hub;
    }

    public static HubModel attach(HubModel hub) {
        return attach(hub, true);
    }

    /**
     * Plugs the hub in: its device shows in UsbManager's list, with or without the app's
     * permission to open it.
     */
    public static HubModel attach(HubModel hub, boolean permitted) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "hub", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {data});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x35D5, 0x1001, UsbConstants.USB_CLASS_COMM,
                0, 0, "hub maker", "power hub", "1.0", new UsbConfiguration[] {configuration}, "1",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        attached = hub;
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted);
        return hub;
    }

    /**
     * Unplugs the attached hub: its device leaves UsbManager's list and its line goes dead.
     */
    public static void detach() {
        if (device != null) {
            shadowOf(usbManager()).removeUsbDevice(device);
        }
        attached = null;
    }

    static HubModel attached() {
        return attached;
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    public synchronized String[] get(String key) {
        String[] fields = state.get(key);
        return fields == null ? null : fields.clone();
    }

    public synchronized void alert(int id) {
        answer(new String[] {"ALERT", String.valueOf(id)});
    }

    /**
     * Bytes that the plug-in wrote; every complete record is handled at once.
     */
    synchronized void receive(byte[] bytes) {
        for (byte b : bytes) {
            if (b == RCD_DLM) {
                handle(new String(command.toByteArray(), StandardCharsets.UTF_8).split("\u001f", -1));
                command.reset();
            } else if (b != STX && b != ETX) {
                command.write(b);
            }
        }
    }

    /**
     * Hands out pending answer bytes, waiting up to timeout ms for some; -1 when none came.
     */
    synchronized int send(byte[] buffer, int offset, int length, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (output.size() == 0) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return -1;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        byte[] pending = output.toByteArray();
        int count = Math.min(length, pending.length);
        System.arraycopy(pending, 0, buffer, offset, count);
        output.reset();
        output.write(pending, count, pending.length - count);
        return count;
    }

    private void handle(String[] record) {
        String key = record[0];
        try {
            switch (key) {
                case "FULL_STATUS":
                    answer(records(FULL_STATUS));
                    break;
                case "STATIC_INFORMATION":
                    answer(records(STATIC_INFORMATION));
                    break;
                case "PAN_CONFIG_VBATT":
                case "PAN_CONFIG_DATA_VBUS": {
                    String port = String.valueOf(Integer.parseInt(record[1]));
                    String config = String.valueOf(Integer.parseInt(record[2]));
                    boolean battery = key.equals("PAN_CONFIG_VBATT");
                    set("P" + port, battery ? 0 : 1, config);
                    answer(new String[] {battery ? "PAN_CON_VBATT" : "PAN_CON_DATA_VBUS", port},
                            new String[] {"CONFIG", config});
                    break;
                }
                case "EUD_POWER_VBATT":
                case "EUD_POWER_VBUS": {
                    String config = String.valueOf(Integer.parseInt(record[1]));
                    boolean battery = key.equals("EUD_POWER_VBATT");
                    set("EUD", battery ? 0 : 1, config);
                    answer(new String[] {battery ? "EUD_VBATT" : "EUD_VBUS", config});
                    break;
                }
                case "SRC_PRIMARY": {
                    int source = Integer.parseInt(record[1]);
                    set("RADIO_BATT", 2, source == 1 ? "1" : "0");
                    set("BATT", 1, source == 2 ? "1" : "0");
                    answer(new String[] {key, "0"});
                    break;
                }
                case "BATT_ALERT_LEVEL": {
                    String percentage = String.valueOf(Integer.parseInt(record[1]));
                    boolean radioPrimary = "1".equals(field("RADIO_BATT", 2));
                    set(radioPrimary ? "RADIO_BATT" : "BATT", radioPrimary ? 12 : 9, percentage);
                    answer(new String[] {"CONFIG_ALERT", "0"}, new String[] {"SRC_ALERT", radioPrimary ? "1" : "2"},
                            new String[] {"VOLTAGE", percentage}, new String[] {"SOC", percentage});
                    break;
                }
                case "ALERT_REPEAT":
                    answer(new String[] {key, "0"});
                    answer(new String[] {"ALERT", String.valueOf(Integer.parseInt(record[1]))});
                    break;
                case "RESET":
                case "RUN_BIT":
                case "ALERT_CLEAR":
                case "SET_DEFAULT_SRC":
                    answer(new String[] {key, "0"});
                    break;
                default:
                    // The hub does not answer a command it does not know.
                    break;
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // A command with missing or bad numbers gets no answer either.
        }
    }

    private String field(String key, int index) {
        String[] fields = state.get(key);
        return fields != null && index < fields.length ? fields[index] : null;
    }

    private void set(String key, int index, String value) {
        String[] fields = state.get(key);
        if (fields != null && index < fields.length) {
            fields[index] = value;
        }
    }

    private String[][] records(String[] keys) {
        List<String[]> records = new ArrayList<>();
        for (String key : keys) {
            if (state.containsKey(key)) {
                String[] record = new String[state.get(key).length + 1];
                record[0] = key;
                System.arraycopy(state.get(key), 0, record, 1, record.length - 1);
                records.add(record);
            }
        }
        return records.toArray(new String[0][]);
    }

    private void answer(String[]... records) {
        output.write(STX);
        for (String[] record : records) {
            byte[] text = String.join("\u001f", Arrays.asList(record)).getBytes(StandardCharsets.UTF_8);
            output.write(text, 0, text.length);
            output.write(RCD_DLM);
        }
        output.write(ETX);
        notifyAll();
    }
}

/*
 * Parses and builds frames of records, where each record is a key followed by fields, fields are
 * separated by 0x1f and records by 0x0a. The byte-array constructor strips STX and ETX bytes,
 * decodes the rest as UTF-8 and fills two parallel lists, with parameters at index i holding the
 * fields of keys at index i. The other constructors build a one-key frame, and serializeFrame
 * writes the lists back to bytes without STX or ETX, which getLength uses to measure the frame.
 */
package com.galdetix.android.keystone.Com;

import com.galdetix.android.keystone.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class FCFrame {

    public static final byte FC_FRAME_STX = 0x02;
    public static final byte FC_FRAME_ETX = 0x03;
    public static final byte FC_FRAME_DLM = 0x1f;
    public static final byte FC_FRAME_RCD_DLM = 0x0a;

    public static final String FRAME_TYPE_READ_FULL_STATUS = "FULL_STATUS";
    public static final String FRAME_TYPE_READ_STATIC_INFORMATION = "STATIC_INFORMATION";
    public static final String FRAME_TYPE_NOTIFY_ALERT = "ALERT";

    public static final String FRAME_TYPE_WRITE_BIT_RUN = "RUN_BIT";
    public static final String FRAME_TYPE_WRITE_PAN_POWER = "PAN_POWER";
    public static final String FRAME_TYPE_WRITE_ALERT_CLEAR = "ALERT_CLEAR";
    public static final String FRAME_TYPE_WRITE_ALERT_REPEAT = "ALERT_REPEAT";
    public static final String FRAME_TYPE_WRITE_BATT_ALERT_LEVEL = "BATT_ALERT_LEVEL";
    public static final String FRAME_TYPE_WRITE_RESET = "RESET";
    public static final String FRAME_TYPE_WRITE_SRC_PRIMARY = "SRC_PRIMARY";
    public static final String FRAME_TYPE_WRITE_SET_DEFAULT_SRC = "SET_DEFAULT_SRC";
    // remote clients
    public static final String FRAME_TYPE_WRITE_EUD_POWER_VBATT = "EUD_POWER_VBATT";
    public static final String FRAME_TYPE_WRITE_EUD_POWER_VBUS = "EUD_POWER_VBUS";
    //PAN configuration clients
    public static final String FRAME_TYPE_WRITE_PAN_CONFIG_DATA_VBUS = "PAN_CONFIG_DATA_VBUS";
    public static final String FRAME_TYPE_WRITE_PAN_CONFIG_VBATT = "PAN_CONFIG_VBATT";

    /**
     * Parsed frames use ArrayList and built frames use LinkedList; a frame built with no fields
     * has an empty parameters list next to its one key.
     */
    private List<String> keys;
    private List<List<String>> parameters;

    private byte[] rawData;

    public FCFrame(byte[] aRawData){
        // Cleaning must come before parseFrame, which reads rawData: for 02 'A' 1F '1' 03, rawData
        // becomes 'A' 1F '1'.
        rawData = cleanData(aRawData);
        parseFrame();
    }

    private byte[] cleanData(byte[] data) {
        byte[] cleaner = Arrays.copyOf(data, data.length);
        ArrayList<Byte> garbage= new ArrayList<>();
        garbage.add(FC_FRAME_STX);
        garbage.add(FC_FRAME_ETX);
        // STX and ETX are removed wherever they occur, not only at the ends, so such a byte inside
        // a value is dropped too.
        cleaner = Utils.removeBytes(cleaner, garbage);

        return cleaner;
    }

    public static List<String> getCommandsList(){
        // A fresh list on each call, holding fourteen of the fifteen frame type names;
        // FRAME_TYPE_NOTIFY_ALERT is not in it.
        List<String> commands = new LinkedList<>();
        commands.add(FCFrame.FRAME_TYPE_READ_FULL_STATUS);
        commands.add(FCFrame.FRAME_TYPE_READ_STATIC_INFORMATION);
        commands.add(FCFrame.FRAME_TYPE_WRITE_BIT_RUN);
        commands.add(FCFrame.FRAME_TYPE_WRITE_PAN_POWER);
        commands.add(FCFrame.FRAME_TYPE_WRITE_ALERT_CLEAR);
        commands.add(FCFrame.FRAME_TYPE_WRITE_ALERT_REPEAT);
        commands.add(FCFrame.FRAME_TYPE_WRITE_BATT_ALERT_LEVEL);
        commands.add(FCFrame.FRAME_TYPE_WRITE_RESET);
        commands.add(FCFrame.FRAME_TYPE_WRITE_SRC_PRIMARY);
        commands.add(FCFrame.FRAME_TYPE_WRITE_SET_DEFAULT_SRC);
        commands.add(FCFrame.FRAME_TYPE_WRITE_EUD_POWER_VBATT);
        commands.add(FCFrame.FRAME_TYPE_WRITE_EUD_POWER_VBUS);
        commands.add(FCFrame.FRAME_TYPE_WRITE_PAN_CONFIG_DATA_VBUS);
        commands.add(FCFrame.FRAME_TYPE_WRITE_PAN_CONFIG_VBATT);
        return commands;
    }

    /**
     * Splits on the delimiter bytes themselves, so ':' and ',' inside a value stay in it. Example:
     * "A\x1f1\x1f2\x0aB" gives keys [A, B] and parameters [[1, 2], []].
     */
    private void parseFrame() {
        String dataString = new String(rawData, StandardCharsets.UTF_8);
        // String.split drops trailing empty strings, so the closing 0x0a after a last record adds
        // no extra record; neither delimiter is a regex metacharacter, so both split literally.
        String[] recordsList = dataString.split(String.valueOf((char) FC_FRAME_RCD_DLM));
        keys = new ArrayList<String>();
        parameters = new ArrayList<List<String>>();

        for (int i = 0; i < recordsList.length; i++) {
            // Trailing empty fields vanish the same way: "A\x1f1\x1f" yields fields [1], not [1,
            // ""], and an empty record splits to [""], which the key check drops.
            List<String> items = Arrays.asList(recordsList[i].split(String.valueOf((char) FC_FRAME_DLM)));
            // A record with an empty key is skipped, fields and all, and a record without fields
            // adds an empty list, so parameters lines up with keys by index.
            if(items.get(0).length() > 0){
                keys.add(items.get(0));
                // subList is a view over the fixed-size list from Arrays.asList, so adding to or
                // removing from a parsed record's fields throws UnsupportedOperationException.
                List<String> oneRecordParameters = items.subList(1,items.size());
                parameters.add(oneRecordParameters);
            }
        }
    }

    public HashMap<String,List<String>> getData() {
        HashMap<String, List<String>> data= new HashMap<String,List<String>> ();
        for(String k : keys){
            // indexOf finds the first match, so a repeated key gets the first record's fields.
            data.put(k, parameters.get(keys.indexOf(k)));
        }
        return data;
    }

    /**
     * Returns the internal list itself, so changing it changes what serializeFrame writes.
     */
    public List<String> getKeys(){
        return keys;
    }

    /**
     * Can differ from rawData's length: raw 02 'A' 1F '1' 03 gives a 3-byte rawData but a 4-byte
     * frame, since serialization adds a closing 0x0a.
     */
    public int getLength() {
        try {
            byte[] res = this.serializeFrame();
            return res.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public List<List<String>> getParameters() {
        return parameters;
    }

    public byte[] getRawData(){
        return rawData;
    }

    /**
     * FCFrame("PAN_POWER", 1, 0) gives PAN_POWER 1F '1' 1F '0' 0A, and FCFrame("RESET") gives
     * RESET 0A.
     */
    public byte[] serializeFrame() throws UnsupportedEncodingException {
        byte[] frame = new byte[0];

        // Keys can outnumber parameter lists, as in a frame built with no fields, hence the index
        // check before reading fields.
        for(int i=0;i<keys.size();i++){
            try {
                // Append Key value
                frame = Utils.appendByteArray(frame, keys.get(i).getBytes("UTF-8"));
                // For each parameter
                if (i < parameters.size()) {
                    for (int j=0; j<parameters.get(i).size(); j++) {
                        // Append delimiter
                        frame = Utils.appendByte(frame, FC_FRAME_DLM);
                        // Then append parameter value
                        frame = Utils.appendByteArray(frame, parameters.get(i).get(j).getBytes("UTF-8"));
                    }
                }
                // Append record delimiter
                frame = Utils.appendByte(frame, FC_FRAME_RCD_DLM);
            } catch (IOException e) {
                // A failed append leaves bytes already added for that record in place and the loop
                // goes on to the next key.
                e.printStackTrace();
            }
        }
        return frame;
    }

    @Override
    public String toString(){
        // A readable form, not the wire format: every field, the last included, is followed by " ,
        // ", so FCFrame("PAN_POWER", 1, 0) reads "PAN_POWER : 1 , 0 , " plus a newline, and a key
        // without a parameter list gets no colon.
        String res = "";
        for(int i=0;i<keys.size();i++){
            res += keys.get(i);
            if (i < parameters.size()) {
                res += " : ";
                for (int j=0; j<parameters.get(i).size(); j++) {
                    res += parameters.get(i).get(j);
                    res += " , ";
                }
            }
            // Append record delimiter
            res += "\n";
        }
        return res;
    }

    // Multiple parameters 1 command
    public FCFrame(String key, List<String> params) {
        // An empty params list is not stored, leaving parameters shorter than keys; a non-empty
        // one is kept as the same object, so later changes to it show in the frame.
        keys = new LinkedList<String>();
        keys.add(key);
        parameters = new LinkedList<>();
        if(params.size() >0)
        parameters.add(params);
    }

    // No parameters
    public FCFrame(String key) {
        keys = new LinkedList<String>();
        keys.add(key);
        parameters = new LinkedList<>();
    }

    // Single parameter 1 command
    public FCFrame(String key, int param1) {
        List<String> params = new LinkedList<>();
        params.add(String.valueOf(param1));
        keys = new LinkedList<String>();
        keys.add(key);
        parameters = new LinkedList<>();
        parameters.add(params);
    }

    // 2 parameters 1 command
    public FCFrame(String key, int param1, int param2) {
        List<String> params = new LinkedList<>();
        params.add(String.valueOf(param1));
        params.add(String.valueOf(param2));
        keys = new LinkedList<String>();
        keys.add(key);
        parameters = new LinkedList<>();
        parameters.add(params);
    }

    // 3 parameters 1 command
    public FCFrame(String key, int param1, int param2, int param3) {
        List<String> params = new LinkedList<>();
        params.add(String.valueOf(param1));
        params.add(String.valueOf(param2));
        params.add(String.valueOf(param3));
        keys = new LinkedList<String>();
        keys.add(key);
        parameters = new LinkedList<>();
        parameters.add(params);
    }

}

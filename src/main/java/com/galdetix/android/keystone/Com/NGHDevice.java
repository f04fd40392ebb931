/*
 * Keeps the state of a hub and its attached power devices, filled from maps that send each key to
 * a list of string parameters. setStaticInformation stores identity and version fields. setStatus
 * updates hub temperature, uptime and error code, and creates or updates the nested EUD, BATT,
 * RADIO_BATT and P1–P3 objects for each key present. The config setters only change flags on
 * sub-devices that setStatus has already created, so setStatus must run first. serialize builds a
 * JSON-style string by concatenation, and getStaticInformation builds a readable multi-line
 * summary.
 */
package com.galdetix.android.keystone.Com;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class NGHDevice
{

    public BATTDevice getBatt()
    {
        return batt;
    }

    public RadioBATTDevice getRadioBatt()
    {
        return radioBatt;
    }

    public EUDDevice getEud()
    {
        return eud;
    }

    public PANDevice getP1()
    {
        return p1;
    }

    public PANDevice getP2()
    {
        return p2;
    }

    public PANDevice getP3()
    {
        return p3;
    }

    public String getSoftwareVersion()
    {
        return softwareVersion;
    }

    public String getFirmwareVersion()
    {
        return firmwareVersion;
    }

    public long getSoftwareRevisionDate()
    {
        return softwareRevisionDate;
    }

    public long getFirmwareRevisionDate()
    {
        return firmwareRevisionDate;
    }

    public int getSrcCount()
    {
        return srcCount;
    }

    public int getPanCount()
    {
        return panCount;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public String getDeviceBuildId()
    {
        return deviceBuildId;
    }

    public int getFcApi()
    {
        return fcApi;
    }

    public int getHubTemperature()
    {
        return hubTemperature;
    }

    public int getSystemUptime()
    {
        return systemUptime;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    /**
     * Inner (non-static) class, so it can only be created through an NGHDevice instance, as
     * setStatus does for the "EUD" key.
     */
    public class EUDDevice
    {
        /**
         * Fixed default label, not taken from the parameters. Only setName changes it.
         */
        String name = "EUD";
        boolean vBattEnabled;
        float vBattVoltage;
        float vBattCurrent;
        boolean v5vEnabled;
        float v5vVoltage;
        float v5vCurrent;
        int errorCode;

        /**
         * Parameters are positional: 0 is the VBATT enable flag, 1 the 5V enable flag, 2–5 are the
         * VBATT voltage, VBATT current, 5V voltage and 5V current, and 6 is the error code. Each
         * field is read only if the list is long enough, so a 3-element list sets the two flags
         * and the VBATT voltage and leaves the rest at their defaults.
         */
        public EUDDevice(List<String> parameters)
        {
            try
            {
                if (parameters.size() > 0)
                {
                    // A flag is true only for the exact string "1". Any other text, such as "true"
                    // or " 1", gives false.
                    vBattEnabled = parameters.get(0).equals("1");
                }
                if (parameters.size() > 1)
                {
                    v5vEnabled = parameters.get(1).equals("1");
                }
                if (parameters.size() > 2)
                {
                    vBattVoltage = Float.parseFloat(parameters.get(2));
                }
                if (parameters.size() > 3)
                {
                    vBattCurrent = Float.parseFloat(parameters.get(3));
                }
                if (parameters.size() > 4)
                {
                    v5vVoltage = Float.parseFloat(parameters.get(4));
                }
                if (parameters.size() > 5)
                {
                    v5vCurrent = Float.parseFloat(parameters.get(5));
                }

                if (parameters.size() > 6)
                {
                    errorCode = Integer.parseInt(parameters.get(6));
                }
            }
            catch (Exception e)
            {
                // A parse failure stops the chain at that index. Fields read before it keep their
                // new values and later fields keep their defaults, and the exception is only
                // printed, never rethrown.
                e.printStackTrace();
            }
        }

        /**
         * Builds JSON by string concatenation. Booleans and floats go in unquoted, for example
         * "BATT VOLTAGE" : 12.5. The name field is not written.
         */
        public String serialize()
        {
            String json = "{";
            json += "\"BATT ENABLED\" : " + vBattEnabled;
            json += ",\"5V ENABLED\" : " + v5vEnabled;
            json += ",\"BATT VOLTAGE\" : " + vBattVoltage;
            json += ",\"BATT CURRENT\" : " + vBattCurrent;
            json += ",\"5V VOLTAGE\" : " + v5vVoltage;
            json += ",\"5V CURRENT\" : " + v5vCurrent;
            json += ",\"ERROR CODE\" : " + errorCode;
            json += "}";
            return json;
        }

        /**
         * Same positional rules as the constructor, but on an existing object. Indexes beyond the
         * list size keep their previous values instead of being reset. For example, a 2-element
         * update changes only the two enable flags.
         */
        public void updateEudDevice(List<String> parameters)
        {
            try
            {
                if (parameters.size() > 0)
                {
                    vBattEnabled = parameters.get(0).equals("1");
                }
                if (parameters.size() > 1)
                {
                    v5vEnabled = parameters.get(1).equals("1");
                }
                if (parameters.size() > 2)
                {
                    vBattVoltage = Float.parseFloat(parameters.get(2));
                }
                if (parameters.size() > 3)
                {
                    vBattCurrent = Float.parseFloat(parameters.get(3));
                }
                if (parameters.size() > 4)
                {
                    v5vVoltage = Float.parseFloat(parameters.get(4));
                }
                if (parameters.size() > 5)
                {
                    v5vCurrent = Float.parseFloat(parameters.get(5));
                }

                if (parameters.size() > 6)
                {
                    errorCode = Integer.parseInt(parameters.get(6));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        public boolean isvBattEnabled()
        {
            return vBattEnabled;
        }

        public float getvBattVoltage()
        {
            return vBattVoltage;
        }

        public float getvBattCurrent()
        {
            return vBattCurrent;
        }

        public boolean isV5vEnabled()
        {
            return v5vEnabled;
        }

        public float getV5vVoltage()
        {
            return v5vVoltage;
        }

        public float getV5vCurrent()
        {
            return v5vCurrent;
        }

        public int getErrorCode()
        {
            return errorCode;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }
    }

    /**
     * A PAN port snapshot. setStatus creates it for keys P1, P2 and P3 with index 1, 2 or 3.
     */
    public class PANDevice
    {
        boolean vBattEnabled;
        boolean v5vEnabled;
        float vBattVoltage;
        float vBattCurrent;
        float v5vVoltage;
        float v5vCurrent;
        boolean dataConnected;
        int errorCode;
        String name;
        int index;

        /**
         * Needs at least 8 parameters: enable flags for VBATT and 5V, four float readings, a
         * data-connected flag and an integer error code. Extra elements are ignored.
         */
        public PANDevice(List<String> parameters, int index, String name)
        {
            try
            {
                // A null name gives a label built from the index, so index 2 yields "PAN2".
                if (name != null)
                {
                    this.name = name;
                }
                else
                {
                    this.name = "PAN" + index;
                }
                // The index and all readings are stored only for a full list. With fewer than 8
                // elements every reading stays at its default and only an error is logged.
                if (parameters.size() >= 8)
                {
                    this.index = index;
                    vBattEnabled = parameters.get(0).equals("1");
                    v5vEnabled = parameters.get(1).equals("1");
                    vBattVoltage = Float.parseFloat(parameters.get(2));
                    vBattCurrent = Float.parseFloat(parameters.get(3));
                    v5vVoltage = Float.parseFloat(parameters.get(4));
                    v5vCurrent = Float.parseFloat(parameters.get(5));
                    dataConnected = parameters.get(6).equals("1");
                    errorCode = Integer.parseInt(parameters.get(7));
                }
                else
                {
                    Logger.getInstance().logError("PANDevice.PANDevice()", "Bad parameters length");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Same concatenation scheme as the other serializers, with the port index first. The name
         * field is not written.
         */
        public String serialize()
        {
            String json = "{";
            json += "\"INDEX\" : " + index;
            json += ",\"BATT ENABLED\" : " + vBattEnabled;
            json += ",\"5V ENABLED\" : " + v5vEnabled;
            json += ",\"BATT VOLTAGE\" : " + vBattVoltage;
            json += ",\"BATT CURRENT\" : " + vBattCurrent;
            json += ",\"5V VOLTAGE\" : " + v5vVoltage;
            json += ",\"5V CURRENT\" : " + v5vCurrent;
            json += ",\"DATA CONNECTED\" : " + dataConnected;
            json += ",\"ERROR CODE\" : " + errorCode;
            json += "}";
            return json;
        }

        /**
         * Unlike the constructor, the index is stored before the length check, so it is updated
         * even when the readings are rejected as too short.
         */
        public void updatePANDevice(List<String> parameters, int index)
        {
            try
            {
                this.index = index;

                if (parameters.size() >= 8)
                {

                    vBattEnabled = parameters.get(0).equals("1");
                    v5vEnabled = parameters.get(1).equals("1");
                    vBattVoltage = Float.parseFloat(parameters.get(2));
                    vBattCurrent = Float.parseFloat(parameters.get(3));
                    v5vVoltage = Float.parseFloat(parameters.get(4));
                    v5vCurrent = Float.parseFloat(parameters.get(5));
                    dataConnected = parameters.get(6).equals("1");
                    // If parsing fails at an earlier element, the exception skips this and later
                    // assignments, and the object keeps a mix of new and old values.
                    errorCode = Integer.parseInt(parameters.get(7));
                }
                else
                {
                    Logger.getInstance().logError("PANDevice.updatePANDevice()", "Bad parameters length");
                }


            }
            catch (Exception e)
            {
                e.printStackTrace();

            }

        }

        public boolean isvBattEnabled()
        {
            return vBattEnabled;
        }

        public boolean isV5vEnabled()
        {
            return v5vEnabled;
        }

        public float getvBattVoltage()
        {
            return vBattVoltage;
        }

        public float getvBattCurrent()
        {
            return vBattCurrent;
        }

        public float getV5vVoltage()
        {
            return v5vVoltage;
        }

        public float getV5vCurrent()
        {
            return v5vCurrent;
        }

        public boolean isDataConnected()
        {
            return dataConnected;
        }

        public int getErrorCode()
        {
            return errorCode;
        }

        public int getIndex()
        {
            return index;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }
    }

    /**
     * Battery kind carried as an integer in the BATT and RADIO_BATT parameter lists.
     */
    public enum VBattType
    {
        NONE(0),
        DC(1),
        SMART(2);

        /**
         * Public and mutable, and it holds the wire integer for each constant: NONE 0, DC 1, SMART
         * 2.
         */
        public int value;
        VBattType(int value)
        {
            this.value = value;
        }

        /**
         * Maps the wire integer back to a constant, for example 2 gives SMART.
         */
        public static VBattType getObject(int value)
        {
            switch(value)
            {
                case(0):
                {
                    return NONE;
                }
                case(1):
                {
                    return DC;
                }
                case(2):
                {
                    return SMART;
                }
            }
            // Any value outside 0–2, such as 5 or -1, falls through to NONE instead of failing.
            return NONE;
        }
    }
    /**
     * Battery source snapshot filled from the "BATT" key by setStatus.
     */
    public class BATTDevice
    {
        String name = "BATT";
        boolean vBattValid;
        boolean vBattPrimary;
        VBattType vBattType;
        float vBattVoltage;
        float vBattCurrent;
        float v5vVoltage;
        int remainingMinutesSmartOnly;
        int socSmartOnly;
        boolean alertTypeisSoc;
        int alertLevel;
        boolean dataConnected;
        int errorCode;

        /**
         * Needs at least 12 positional parameters. A shorter list only logs an error, and then
         * vBattType stays null, so serialize prints "null" for the type.
         */
        public BATTDevice(List<String> parameters)
        {
            try
            {
                if (parameters.size() >= 12)
                {
                    vBattValid = parameters.get(0).equals("1");
                    vBattPrimary = parameters.get(1).equals("1");
                    // Parsed as an integer first, so non-numeric text throws and is caught below.
                    // Numbers outside 0–2 become NONE.
                    vBattType = VBattType.getObject(Integer.parseInt(parameters.get(2)));
                    vBattVoltage = Float.parseFloat(parameters.get(3));
                    vBattCurrent = Float.parseFloat(parameters.get(4));
                    v5vVoltage = Float.parseFloat(parameters.get(5));
                    // Remaining minutes and SOC may arrive as empty strings; an empty field is
                    // skipped rather than parsed. The constructor then keeps 0, while an update
                    // keeps the last value.
                    if (parameters.get(6).length() > 0)
                    {
                        remainingMinutesSmartOnly = Integer.parseInt(parameters.get(6));
                    }
                    if (parameters.get(7).length() > 0)
                    {
                        socSmartOnly = Integer.parseInt(parameters.get(7));
                    }
                    alertTypeisSoc = parameters.get(8).equals("1");
                    alertLevel = Integer.parseInt(parameters.get(9));
                    dataConnected = parameters.get(10).equals("1");
                    errorCode = Integer.parseInt(parameters.get(11));
                }
                else
                {
                    Logger.getInstance().logError("BATTDevice.BATTDevice()", "Bad parameters length");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * The type is written through the enum's name in quotes, for example "BATT TYPE" : "DC".
         * All other values are written unquoted.
         */
        public String serialize()
        {
            String json = "{";
            json += "\"BATT VALID\" : " + vBattValid;
            json += ",\"BATT PRIMARY\" : " + vBattPrimary;
            json += ",\"BATT TYPE\" : \"" + vBattType + "\"";
            json += ",\"BATT VOLTAGE\" : " + vBattVoltage;
            json += ",\"BATT CURRENT\" : " + vBattCurrent;
            json += ",\"5V VOLTAGE\" : " + v5vVoltage;
            json += ",\"REMAINING TIME\" : " + remainingMinutesSmartOnly;
            json += ",\"SOC\" : " + socSmartOnly;
            json += ",\"ALERT IS SOC\" : " + alertTypeisSoc;
            json += ",\"ALERT LEVEL\" : " + alertLevel;
            json += ",\"DATA CONNECTED\" : " + dataConnected;
            json += ",\"ERROR CODE\" : " + errorCode;
            json += "}";
            return json;
        }

        /**
         * Same 12-field layout as the constructor, applied to the existing object.
         */
        public void updateBattDevice(List<String> parameters)
        {
            try
            {
                if (parameters.size() >= 12)
                {
                    vBattValid = parameters.get(0).equals("1");
                    vBattPrimary = parameters.get(1).equals("1");
                    vBattType = VBattType.getObject(Integer.parseInt(parameters.get(2)));
                    vBattVoltage = Float.parseFloat(parameters.get(3));
                    vBattCurrent = Float.parseFloat(parameters.get(4));
                    v5vVoltage = Float.parseFloat(parameters.get(5));
                    if (parameters.get(6).length() > 0)
                    {
                        remainingMinutesSmartOnly = Integer.parseInt(parameters.get(6));
                    }
                    if (parameters.get(7).length() > 0)
                    {
                        socSmartOnly = Integer.parseInt(parameters.get(7));
                    }
                    alertTypeisSoc = parameters.get(8).equals("1");


                    // The new level is parsed into a local first so it can be compared with the
                    // stored one. Going from 10 to 15 logs a debug line ending in "=>15", and an
                    // unchanged level logs nothing.
                    int val = Integer.parseInt(parameters.get(9));
                    if(val != alertLevel)
                    {
                        Logger.getInstance().logDebug("", "NGHDevice.updateBattDevice(): alert level changed =>" + val);
                    }

                    alertLevel = val;
                    dataConnected = parameters.get(10).equals("1");
                    errorCode = Integer.parseInt(parameters.get(11));
                }
                else
                {
                    Logger.getInstance().logError("BATTDevice.updateBattDevice()", "Bad parameters length");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        public boolean isvBattValid()
        {
            return vBattValid;
        }

        public boolean isvBattPrimary()
        {
            return vBattPrimary;
        }

        public VBattType getvBattType()
        {
            return vBattType;
        }

        public float getvBattVoltage()
        {
            return vBattVoltage;
        }

        public float getvBattCurrent()
        {
            return vBattCurrent;
        }

        public float getV5vVoltage()
        {
            return v5vVoltage;
        }

        public int getRemainingMinutesSmartOnly()
        {
            return remainingMinutesSmartOnly;
        }

        public int getSocSmartOnly()
        {
            return socSmartOnly;
        }

        public boolean isAlertTypeisSoc()
        {
            return alertTypeisSoc;
        }

        public int getAlertLevel()
        {
            return alertLevel;
        }

        public boolean isDataConnected()
        {
            return dataConnected;
        }

        public int getErrorCode()
        {
            return errorCode;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        /**
         * Tests the bit with value 4 in errorCode. For example, 6 (binary 110) gives true and 3
         * (binary 011) gives false.
         */
        public boolean checkLowBatteryWarning()
        {
           return  (errorCode & 4) != 0;
        }

        /**
         * Subtracts 4 from a nonzero code and reports whether anything is left. Traced: 0 gives
         * false, 4 gives 0 and so false, 6 gives 2 and so true, and 1 gives -3 and so true.
         */
        public boolean checkErrorCodeIsNotOnlyLowBatteryWarning()
        {
            int tmp = errorCode;
            if(tmp != 0)
            {
                tmp -= 4;
                if(tmp != 0)
                {
                   return true;
                }
            }
            return false;
        }
    }

    /**
     * Combined radio and battery source snapshot filled from the "RADIO_BATT" key, with valid and
     * primary flags and readings for both VBATT and 5V.
     */
    public class RadioBATTDevice
    {
        String name = "RADIO/BATT";
        boolean vBattValid;
        boolean v5vValid;
        boolean vBattPrimary;
        boolean v5vPrimary;
        VBattType vBattType;
        float vBattVoltage;
        float vBattCurrent;
        float v5vVoltage;
        float v5vCurrent;
        int remainingMinutesSmartOnly;
        int socSmartOnly;
        boolean alertTypeisSoc;
        int alertLevel;
        boolean dataConnected;
        int errorCode;

        /**
         * Needs at least 15 positional parameters. Indexes 9 and 10 may be empty like the BATT
         * fields, and the type at index 4 is decoded through VBattType.getObject.
         */
        public RadioBATTDevice(List<String> parameters)
        {
            try
            {
                if (parameters.size() >= 15)
                {
                    vBattValid = parameters.get(0).equals("1");
                    v5vValid = parameters.get(1).equals("1");
                    vBattPrimary = parameters.get(2).equals("1");
                    v5vPrimary = parameters.get(3).equals("1");
                    vBattType = VBattType.getObject(Integer.parseInt(parameters.get(4)));
                    vBattVoltage = Float.parseFloat(parameters.get(5));
                    vBattCurrent = Float.parseFloat(parameters.get(6));
                    v5vVoltage = Float.parseFloat(parameters.get(7));
                    v5vCurrent = Float.parseFloat(parameters.get(8));
                    if (parameters.get(9).length() > 0)
                    {
                        remainingMinutesSmartOnly = Integer.parseInt(parameters.get(9));
                    }
                    if (parameters.get(10).length() > 0)
                    {
                        socSmartOnly = Integer.parseInt(parameters.get(10));
                    }
                    alertTypeisSoc = parameters.get(11).equals("1");


                    // In the constructor alertLevel still has its default of 0, so any nonzero
                    // incoming level is logged as a change.
                    int val = Integer.parseInt(parameters.get(12));
                    if(val != alertLevel)
                    {
                        Logger.getInstance().logDebug("", "NGHDevice.RadioBATTDevice(): alert level changed =>" + val);
                    }

                    alertLevel = val;
                    dataConnected = parameters.get(13).equals("1");
                    errorCode = Integer.parseInt(parameters.get(14));
                }
                else
                {
                    Logger.getInstance().logError("RadioBATTDevice.RadioBATTDevice()", "Bad parameters length");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        public String serialize()
        {
            String json = "{";
            json += "\"BATT VALID\" : " + vBattValid;
            json += ",\"5V VALID\" : " + v5vValid;
            json += ",\"BATT PRIMARY\" : " + vBattPrimary;
            json += ",\"5V PRIMARY\" : " + v5vPrimary;
            json += ",\"BATT TYPE\" : \"" + vBattType + "\"";
            json += ",\"BATT VOLTAGE\" : " + vBattVoltage;
            json += ",\"BATT CURRENT\" : " + vBattCurrent;
            json += ",\"5V VOLTAGE\" : " + v5vVoltage;
            json += ",\"5V CURRENT\" : " + v5vCurrent;
            json += ",\"REMAINING TIME\" : " + remainingMinutesSmartOnly;
            json += ",\"SOC\" : " + socSmartOnly;
            json += ",\"ALERT IS SOC\" : " + alertTypeisSoc;
            json += ",\"ALERT LEVEL\" : " + alertLevel;
            json += ",\"DATA CONNECTED\" : " + dataConnected;
            json += ",\"ERROR CODE\" : " + errorCode;
            json += "}";
            return json;
        }

        /**
         * Same 15-field layout as the constructor. Unlike the BATT update, an alert level change
         * here is stored without any debug log.
         */
        public void updateRadioBattDevice(List<String> parameters)
        {
            try
            {
                if (parameters.size() >= 15)
                {
                    vBattValid = parameters.get(0).equals("1");
                    v5vValid = parameters.get(1).equals("1");
                    vBattPrimary = parameters.get(2).equals("1");
                    v5vPrimary = parameters.get(3).equals("1");
                    vBattType = VBattType.getObject(Integer.parseInt(parameters.get(4)));
                    vBattVoltage = Float.parseFloat(parameters.get(5));
                    vBattCurrent = Float.parseFloat(parameters.get(6));
                    v5vVoltage = Float.parseFloat(parameters.get(7));
                    v5vCurrent = Float.parseFloat(parameters.get(8));
                    if (parameters.get(9).length() > 0)
                    {
                        remainingMinutesSmartOnly = Integer.parseInt(parameters.get(9));
                    }
                    if (parameters.get(10).length() > 0)
                    {
                        socSmartOnly = Integer.parseInt(parameters.get(10));
                    }
                    alertTypeisSoc = parameters.get(11).equals("1");
                    alertLevel = Integer.parseInt(parameters.get(12));
                    dataConnected = parameters.get(13).equals("1");
                    errorCode = Integer.parseInt(parameters.get(14));
                }
                else
                {
                    Logger.getInstance().logError("RadioBATTDevice.updateRadioBattDevice()", "Bad parameters length");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        public boolean isvBattValid()
        {
            return vBattValid;
        }

        public boolean isV5vValid()
        {
            return v5vValid;
        }

        public boolean isvBattPrimary()
        {
            return vBattPrimary;
        }

        public boolean isV5vPrimary()
        {
            return v5vPrimary;
        }

        public VBattType getvBattType()
        {
            return vBattType;
        }

        public float getvBattVoltage()
        {
            return vBattVoltage;
        }

        public float getvBattCurrent()
        {
            return vBattCurrent;
        }

        public float getV5vVoltage()
        {
            return v5vVoltage;
        }

        public float getV5vCurrent()
        {
            return v5vCurrent;
        }

        public int getRemainingMinutesSmartOnly()
        {
            return remainingMinutesSmartOnly;
        }

        public int getSocSmartOnly()
        {
            return socSmartOnly;
        }

        public boolean isAlertTypeisSoc()
        {
            return alertTypeisSoc;
        }

        public int getAlertLevel()
        {
            return alertLevel;
        }

        public boolean isDataConnected()
        {
            return dataConnected;
        }

        public int getErrorCode()
        {
            return errorCode;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        /**
         * Same bit-4 test as BATTDevice.checkLowBatteryWarning, applied to this device's error
         * code.
         */
        public boolean checkLowBatteryWarning()
        {
            return  (errorCode & 4) != 0;
        }

        /**
         * Same subtraction logic as in BATTDevice: a code of 4 gives false and a code of 12 gives
         * 8 and so true.
         */
        public boolean checkErrorCodeIsNotOnlyLowBatteryWarning()
        {
            int tmp = errorCode;
            if(tmp != 0)
            {
                tmp -= 4;
                if(tmp != 0)
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Hub-wide status values, written only by setStatus from the "HUB" key. Temperature and uptime
     * are zeroed at the start of each setStatus, but errorCode is not.
     */
    int hubTemperature;
    int systemUptime;
    int errorCode;

    /**
     * Identity fields written by setStatus's sibling setStaticInformation. The two dates are
     * stored as raw numbers, which getDate treats as seconds.
     */
    String softwareVersion;
    String firmwareVersion;
    long softwareRevisionDate;
    long firmwareRevisionDate;
    int srcCount;
    int panCount;
    String serialNumber;
    String deviceBuildId;
    int fcApi;
    /**
     * Sub-device objects stay null until setStatus first sees their key. After that they are
     * updated in place, so references held elsewhere keep seeing the new values.
     */
    public BATTDevice batt;
    public RadioBATTDevice radioBatt;
    public EUDDevice eud;
    public PANDevice p1;
    public PANDevice p2;
    public PANDevice p3;


    /**
     * Only temperature and uptime are cleared, so a status map without "HUB" reports both as 0
     * while errorCode keeps its last value.
     */
    private void resetStatus()
    {
        hubTemperature = 0;
        systemUptime = 0;
    }

    /**
     * Multiplies by 1000 because the stored timestamp is in seconds and Calendar expects
     * milliseconds. Output uses the device's default time zone, so 86400 formats as "02-01-1970"
     * in UTC.
     */
    private String getDate(long timeStamp)
    {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(timeStamp * 1000L);
        String date = DateFormat.format("dd-MM-yyyy", cal).toString();
        return date;
    }

    /**
     * Always starts with the app version line when the package lookup succeeds. The hub lines are
     * added only when the service and its hub with an EUD are present, and they read this object's
     * fields, not the service's.
     */
    public String getStaticInformation(Context ctx, NGHApiService service)
    {
        String val = "";

        try
        {
            // Looks up this app's own package, so the lookup normally succeeds. If
            // NameNotFoundException is thrown, the version line is simply omitted.
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            String version = pInfo.versionName;
            val += "APP VERSION : " + version + "\n";
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        //get NGH info if available
        if (service != null)
        {
            // Both checks short-circuit, so getEud is called only when mHub is non-null.
            if (service.mHub != null && service.mHub.getEud() != null)
            {
                val += "SOFTWARE VERSION : " + this.softwareVersion;
                val += "\nFIRMWARE VERSION : " + this.firmwareVersion;
                val += "\nSOFTWARE REVISION DATE : " + getDate(this.softwareRevisionDate);
                val += "\nFIRMWARE REVISION DATE : " + getDate(this.firmwareRevisionDate);
                val += "\nSRC COUNT : " + this.srcCount;
                val += "\nPAN COUNT : " + this.panCount;
                val += "\nSERIAL NUMBER : " + this.serialNumber;
                val += "\nDEVICE BUILD ID : " + this.deviceBuildId;
                val += "\nFC API : " + this.fcApi;
                // The degree sign is written as a Unicode escape so it survives any source
                // encoding, and uptime is labelled in seconds.
                val += "\nHUB TEMPERATURE : " + this.hubTemperature + " \u00B0C";
                val += "\nSYSTEM UPTIME : " + this.systemUptime + " s";
                val += "\nERROR CODE : " + this.errorCode;
            }
        }

        return val;
    }

    /**
     * Reads only the first element of each key's list. Unknown keys are ignored, an empty list
     * throws IndexOutOfBoundsException, and number parse errors reach the caller because nothing
     * is caught here.
     */
    public void setStaticInformation(HashMap<String, List<String>> baseModelData)
    {
        // Iterates over a copy of the key set, so the loop does not depend on the map's live key
        // view.
        List<String> keys = new ArrayList<>(baseModelData.keySet());
        for (String key : keys)
        {
            List<String> parameters = baseModelData.get(key);
            String param = parameters.get(0);
            switch (key)
            {
                case ("SOFTWARE_VERSION"):
                {
                    this.softwareVersion = param;
                    break;
                }
                case ("FIRMWARE_VERSION"):
                {
                    this.firmwareVersion = param;
                    break;
                }
                case ("SOFTWARE_REVISION_DATE"):
                {
                    // Parsed as long because the value is a seconds timestamp that getDate later
                    // multiplies by 1000.
                    this.softwareRevisionDate = Long.parseLong(param);
                    break;
                }
                case ("FIRMWARE_REVISION_DATE"):
                {
                    this.firmwareRevisionDate = Long.parseLong(param);
                    break;
                }
                case ("SRC_COUNT"):
                {
                    this.srcCount = Integer.parseInt(param);
                    break;
                }
                case ("PAN_COUNT"):
                {
                    this.panCount = Integer.parseInt(param);
                    break;
                }
                case ("SERIAL_NUMBER"):
                {
                    this.serialNumber = param;
                    break;
                }
                case ("DEVICE_BUILD_ID"):
                {
                    this.deviceBuildId = param;
                    break;
                }
                case ("FC_API"):
                {
                    this.fcApi = Integer.parseInt(param);
                    break;
                }
            }
        }
    }

    /**
     * Requires an "EUD_VBATT" entry with at least one element and an existing eud object. Without
     * a prior setStatus that created eud, the assignment below throws NullPointerException.
     */
    public void setEudConfigVBatt(HashMap<String, List<String>> baseModelData)
    {
        NGHApiService.EudPowerControl val = NGHApiService.EudPowerControl.getObject(Integer.parseInt(baseModelData.get("EUD_VBATT").get(0)));
        // Only DISABLED and ENABLED change the flag. Any other constant leaves vBattEnabled as it
        // was.
        switch(val)
        {
            case DISABLED:
            {
                this.eud.vBattEnabled = false;
                break;
            }
            case ENABLED:
            {
                this.eud.vBattEnabled = true;
                break;
            }
        }
    }

    /**
     * Mirrors setEudConfigVBatt for the 5V bus: it reads "EUD_VBUS" and sets the EUD 5V enable
     * flag, with the same need for eud to exist already.
     */
    public void setEudConfigVBus(HashMap<String, List<String>> baseModelData)
    {
        NGHApiService.EudPowerControl val = NGHApiService.EudPowerControl.getObject(Integer.parseInt(baseModelData.get("EUD_VBUS").get(0)));
        switch(val)
        {
            case DISABLED:
            {
                this.eud.v5vEnabled = false;
                break;
            }
            case ENABLED:
            {
                this.eud.v5vEnabled = true;
                break;
            }
        }
    }

    /**
     * Expects the port number under "PAN_CON_VBATT" and the setting under "CONFIG", each as the
     * first list element. Other keys are ignored.
     */
    public void setPanPortConfigVBatt(HashMap<String, List<String>> baseModelData)
    {
//        < BASE_MODEL_NAME = "PAN_CON_VBATT" > [ < PARAMETER > , " CONFIG > ] < / BASE_MODEL_NAME >

        int config = -1;
        // Both start at -1 as a marker meaning "not received", which works because valid port
        // numbers and config codes are non-negative.
        int index = -1;

        List<String> keys = new ArrayList<>(baseModelData.keySet());
        for (String key : keys)
        {
            List<String> parameters = baseModelData.get(key);
            String param = parameters.get(0);
            switch (key)
            {
                case ("PAN_CON_VBATT"):
                {
                    index = Integer.parseInt(param);
                    break;
                }
                case ("CONFIG"):
                {
                    config = Integer.parseInt(param);
                    break;
                }
            }
        }

        // A missing key leaves its marker at -1, and a negative value sent explicitly is treated
        // the same way: the call silently does nothing.
        if(index < 0 || config < 0)
        {
            //something important is missing
            return;
        }

        PANDevice pan = null;
        // Only ports 1–3 map to a device. Index 0 or 4 leaves pan null.
        switch(index)
        {
            case(1):
            {
                pan = this.p1;
                break;
            }
            case(2):
            {
                pan = this.p2;
                break;
            }
            case(3):
            {
                pan = this.p3;
                break;
            }
        }

        // This also covers ports that setStatus has not created yet, so a config message that
        // arrives before the first status for that port is dropped.
        if(pan == null)
        {
            //can't call on a non existing PAN device
            return;
        }

        // As with the EUD setters, only DISABLED and ENABLED change the flag on the chosen port.
        NGHApiService.PanPortConfigControl val = NGHApiService.PanPortConfigControl.getObject(config);
        switch(val)
        {
            case DISABLED:
            {
                pan.vBattEnabled = false;
                break;
            }
            case ENABLED:
            {
                pan.vBattEnabled = true;
                break;
            }
        }
    }

    /**
     * Same flow as setPanPortConfigVBatt, but the port number comes from "PAN_CON_DATA_VBUS" and
     * the target is the port's 5V enable flag.
     */
    public void setPanPortConfigVBus(HashMap<String, List<String>> baseModelData)
    {
//        < BASE_MODEL_NAME = "PAN_CON_DATA_VBUS" > [ < PARAMETER > , " CONFIG" ] </ BASE_MODEL_NAME >

        int config = -1;
        int index = -1;

        List<String> keys = new ArrayList<>(baseModelData.keySet());
        for (String key : keys)
        {
            List<String> parameters = baseModelData.get(key);
            String param = parameters.get(0);
            switch (key)
            {
                case ("PAN_CON_DATA_VBUS"):
                {
                    index = Integer.parseInt(param);
                    break;
                }
                case ("CONFIG"):
                {
                    config = Integer.parseInt(param);
                    break;
                }
            }
        }

        // Missing port or config marker means no change.
        if(index < 0 || config < 0)
        {
            //something important is missing
            return;
        }

        PANDevice pan = null;
        switch(index)
        {
            case(1):
            {
                pan = this.p1;
                break;
            }
            case(2):
            {
                pan = this.p2;
                break;
            }
            case(3):
            {
                pan = this.p3;
                break;
            }
        }

        // An unknown port number or a port not yet created by setStatus ends the call here.
        if(pan == null)
        {
            //can't call on a non existing PAN device
            return;
        }

        NGHApiService.PanPortConfigControl val = NGHApiService.PanPortConfigControl.getObject(config);
        switch(val)
        {
            case DISABLED:
            {
                pan.v5vEnabled = false;
                break;
            }
            case ENABLED:
            {
                pan.v5vEnabled = true;
                break;
            }
        }
    }

    /**
     * Processes one status map. Keys can come in any order because each key touches separate
     * state. Keys not listed below are ignored.
     */
    public void setStatus(HashMap<String, List<String>> baseModelData)
    {

        // Clears temperature and uptime first, so values from an earlier call do not survive when
        // this map lacks "HUB".
        resetStatus();

        List<String> keys = new ArrayList<>(baseModelData.keySet());
        for (String key : keys)
        {
            List<String> parameters = baseModelData.get(key);
            switch (key)
            {
                case ("HUB"):
                {
                    // HUB is positional: temperature, uptime, then error code. A 1-element list
                    // updates only the temperature.
                    if (parameters.size() > 0)
                    {
                        this.hubTemperature = Integer.parseInt(parameters.get(0));
                    }
                    if (parameters.size() > 1)
                    {
                        this.systemUptime = Integer.parseInt(parameters.get(1));
                    }
                    if (parameters.size() > 2)
                    {
                        this.errorCode = Integer.parseInt(parameters.get(2));
                    }
                    break;
                }
                // The first time a key appears the sub-device is constructed, and later calls
                // update the same object. Every other device key follows this create-or-update
                // pattern.
                case ("EUD"):
                {
                    if (eud != null)
                    {
                        eud.updateEudDevice(parameters);
                    }
                    else
                    {
                        eud = new EUDDevice(parameters);
                    }
                    break;
                }
                case ("BATT"):
                {
                    if (batt != null)
                    {
                        batt.updateBattDevice(parameters);
                    }
                    else
                    {
                        batt = new BATTDevice(parameters);
                    }
                    break;
                }
                case ("RADIO_BATT"):
                {
                    if (radioBatt != null)
                    {
                        radioBatt.updateRadioBattDevice(parameters);
                    }
                    else
                    {
                        radioBatt = new RadioBATTDevice(parameters);
                    }
                    break;
                }
                case ("P1"):
                {
                    if (p1 != null)
                    {
                        // The fixed index passed here ties key P1 to port 1, the same mapping the
                        // PAN config setters use to find the port.
                        p1.updatePANDevice(parameters, 1);
                    }
                    else
                    {
                        p1 = new PANDevice(parameters, 1,null);
                    }
                    break;
                }
                case ("P2"):
                {
                    if (p2 != null)
                    {
                        p2.updatePANDevice(parameters, 2);
                    }
                    else
                    {
                        p2 = new PANDevice(parameters, 2,null);
                    }
                    break;
                }
                case ("P3"):
                {
                    if (p3 != null)
                    {
                        p3.updatePANDevice(parameters, 3);
                    }
                    else
                    {
                        p3 = new PANDevice(parameters, 3,null);
                    }
                    break;
                }
            }
        }
        // Logs the full JSON snapshot after every status update, and that includes building the
        // whole string each time.
        Logger.getInstance().logDebug("NGHDevice", "NGHDevice.FullStatus(): " + serialize());
    }

    /**
     * Top-level JSON with a seconds timestamp taken at call time, followed by only the sub-devices
     * that exist, so a hub that has never reported P3 has no "PAN3" entry.
     */
    public String serialize()
    {
        String json = "{";
        // Integer division turns milliseconds into whole seconds, so 1700000000999 ms becomes
        // 1700000000.
        json += "\"TIMESTAMP\" : " + System.currentTimeMillis() / 1000;
        // The string fields are wrapped in quotes without escaping. A field that was never set is
        // written as the quoted text "null", not as JSON null.
        json += ",\"SOFTWARE VERSION\" : \"" + this.softwareVersion +"\"";
        json += ",\"FIRMWARE VERSION\" : \"" + this.firmwareVersion +"\"";
        json += ",\"SOFTWARE REVISION DATE\" : " + this.softwareRevisionDate;
        json += ",\"FIRMWARE REVISION DATE\" : " + this.firmwareRevisionDate;
        json += ",\"SRC COUNT\" : " + this.srcCount;
        json += ",\"PAN COUNT\" : " + this.panCount;
        json += ",\"SERIAL NUMBER\" : \"" + this.serialNumber +"\"";
        json += ",\"DEVICE BUILD ID\" : \"" + this.deviceBuildId +"\"";
        json += ",\"FC API\" : " + this.fcApi;
        json += ",\"HUB TEMPERATURE\" : " + this.hubTemperature;
        json += ",\"SYSTEM UPTIME\" : " + this.systemUptime;
        json += ",\"ERROR CODE\" : " + this.errorCode;

        if (eud != null)
        {
            json += ",\"EUD\":" + this.eud.serialize();
        }

        if(batt != null)
        {
            json += ",\"BATT\":" + this.batt.serialize();
        }

        if(radioBatt != null)
        {
            // The radio battery is written under the shorter key "RAD", unlike the name used in
            // setStatus.
            json += ",\"RAD\":" + this.radioBatt.serialize();
        }

        if(p1 != null)
        {
            json += ",\"PAN1\":" + this.p1.serialize();
        }

        if(p2 != null)
        {
            json += ",\"PAN2\":" + this.p2.serialize();
        }

        if(p3 != null)
        {
            json += ",\"PAN3\":" + this.p3.serialize();
        }

        json += "}";
        return json;
    }

    /**
     * Expects "SRC_ALERT", "VOLTAGE" and "SOC" keys, each read from its list's first element. The
     * voltage value becomes the new alert level on one of the two battery sources.
     */
    public void setBattAlertLevel(HashMap<String, List<String>> baseModelData)
    {
//        < BASE_MODEL_NAME = "CONFIG_ALERT" > [ < PARAMETER > , " SRC_ALERT", " VOLTAGE", " SOC" ] < / BASE_MODEL_NAME >

        int srcAlert = -1;
        // All three start at -1 to mark them as not received.
        int voltage = -1;
        int soc = -1;

        List<String> keys = new ArrayList<>(baseModelData.keySet());
        for (String key : keys)
        {
            List<String> parameters = baseModelData.get(key);
            String param = parameters.get(0);
            switch (key)
            {
                case ("SRC_ALERT"):
                {
                    srcAlert = Integer.parseInt(param);
                    break;
                }
                case ("VOLTAGE"):
                {
                    voltage = Integer.parseInt(param);
                    break;
                }
                case ("SOC"):
                {
                    soc = Integer.parseInt(param);
                    break;
                }
            }
        }

        // All three values must be present and non-negative before anything changes. If any is
        // missing, the call does nothing.
        if(srcAlert < 0 || voltage < 0 || soc < 0)
        {
            //something important is missing
            return;
        }

        // Source value 2 sets the level on batt, and any other non-negative value, such as 0 or 1,
        // sets it on radioBatt. The chosen object must already exist from setStatus.
        if(srcAlert == 2)
        {
            this.batt.alertLevel = voltage;
        }
        else
        {
            this.radioBatt.alertLevel = voltage;
        }
    }
}

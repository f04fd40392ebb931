/*
 * Shows the live state of a hub reached through HubManager: a connection icon, two battery rows,
 * three USB port rows and a detailed panel with hub versions, uptime and temperature. The host
 * calls initialize first to hand over the plugin context, inflater, map view and preferences.
 * onCreateView then inflates the layout, builds one UsbControl per port, registers this fragment
 * as HubManager's callback and calls HubManager.init. Each HubManager callback posts its work to
 * the map view, where the widgets change and the connection flags read by the click handlers are
 * set. onStart binds NGHApiService with HubManager as the connection, and onStop calls endService.
 */
package com.galdetix.android.keystone.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galdetix.android.keystone.Com.NGHApiService;
import com.galdetix.android.keystone.interfaces.IUSBStateCallback;
import com.galdetix.android.keystone.managers.HubManager;
import com.galdetix.android.keystone.plugin.BuildConfig;
import com.galdetix.android.keystone.plugin.R;
import com.galdetix.android.maps.MapView;

public class StatusFragment extends Fragment implements View.OnClickListener, IUSBStateCallback {
    private static final String TAG = "StatusFragment";
    /**
     * Set by initialize and used for binding the service and for HubManager.init, so initialize
     * has to run before onStart.
     */
    private Context pluginContext = null;
    private LayoutInflater pluginInflater = null;
    private Resources resources = null;
    private MapView mapView = null;
    private View view;
    private LinearLayout usbDetails;
    private LinearLayout detailedView;
    private RelativeLayout mainContainer;
    private ImageView eudConnectionStatusIcon;
    private ImageView battery1StatusIcon;
    private ImageView battery2StatusIcon;
    private TextView battery1VoltageStatus;
    private TextView battery1CapacitanceStatus;
    private TextView battery1TimeRemainingStatus;
    private TextView battery2VoltageStatus;
    private TextView battery2CapacitanceStatus;
    private TextView battery2TimeRemainingStatus;
    private TextView hubFwVersion;
    private TextView hubSwVersion;
    private TextView hubTemperature;
    private TextView hubUpTime;
    private TextView pluginVersion;
    private UsbControl usb1Control;
    private UsbControl usb2Control;
    private UsbControl usb3Control;
    private SharedPreferences sharedPreferences;

    /**
     * True only while the last connection report was positive; lets a tap on the connection icon
     * toggle the detailed panel.
     */
    private boolean allowDetailedStatus = false;
    /**
     * Records which panel is visible; it is written inside the runnable posted by
     * onShowDetailedStatus, so it changes together with the views.
     */
    private boolean showingDetailedStatus = false;
    /**
     * Gates battery selection taps; it is set alongside allowDetailedStatus in
     * onEUDConnectionUpdated.
     */
    private boolean connected_to_hub = false;
    /**
     * The error string is checked first: any value other than "0" gives red even for the active
     * battery. With no error, the active battery is green and the idle one gray.
     */
    private int batteryColor(Boolean active, String error_val){
        if(!error_val.equals("0")){
            return Color.RED;
        }
        if(active){
            return Color.GREEN;
        } else {
            return Color.GRAY;
        }
    }
    /**
     * Picks the battery drawable from the type string. For SMART packs the charge sets the
     * drawable: above 66 is full, 34 to 66 is two thirds, 33 or less is one third. For example,
     * "50" fails 50 > 66 and passes 50 > 33, so it shows two thirds. An empty charge shows
     * unknown, a charge with non-digits falls back to full, and an unknown type shows none.
     */
    private int batteryImageSelect(String type_enum_val, String smart_soc_val){
        if(type_enum_val.equals("NONE")){
            return R.drawable.battery_none;
        } else if (type_enum_val.equals("DC")){
            return R.drawable.battery_dumb;
        } else if (type_enum_val.equals("SMART")) {
            int val;
            if(smart_soc_val.equals("")){
                return R.drawable.battery_unknown;
            }
            if (TextUtils.isDigitsOnly(smart_soc_val)) {
                val = Integer.parseInt(smart_soc_val);
            } else {
                return R.drawable.battery_full;
            }
            if(val > 66){
                return R.drawable.battery_full;
            }
            if(val > 33){
                return R.drawable.battery_2_3;
            }
            return R.drawable.battery_1_3;
        }
        return R.drawable.battery_none;
    }
    /**
     * Only SMART batteries show a charge, so other types get an empty string and the field goes
     * blank; a SMART battery with no reading shows "-".
     */
    private String batterySoc(String smart_soc_val, String type_enum_val){
        String capacity_string = "";
        if(type_enum_val.equals("SMART")){
            if(smart_soc_val.equals("")){
                capacity_string = "-";
            } else {
                capacity_string = smart_soc_val+"%";
            }
        }
        return capacity_string;
    }
    /**
     * Turns a count of minutes into h:mm for SMART batteries. For example, "135" gives 135/60 = 2
     * and 135 % 60 = 15, which shows as "2:15". An empty reading shows "-" only for the active
     * battery and stays blank for the idle one; other types are always blank.
     */
    private String batteryTimeRemaining(Boolean active, String smart_time_val, String type_enum_val){
        String time_string = "";
        if(type_enum_val.equals("SMART")){
            if(smart_time_val.equals("")){
                if(active){
                    time_string = "-";
                }
            } else {
                int val = Integer.parseInt(smart_time_val);
                int hrs = val/60;
                int mins = val % 60;
                // %02d pads the minutes, so 5 minutes shows ":05" rather than ":5".
                time_string = hrs+":"+String.format("%02d", mins);
            }

        }
        return time_string;
    }
    /**
     * Shows nothing when the type is NONE. Any other type, DC included, shows the reading with a V
     * suffix, or "-" when the reading is empty.
     */
    private String batteryVoltage(String voltage_val, String type_enum_val){
        if(type_enum_val.equals("NONE")){
            return "";
        }
        String mains_voltage_string = "";
        if(voltage_val.equals("")){
            mains_voltage_string = "-";
        } else {
            mains_voltage_string = voltage_val+"V";
        }
        return mains_voltage_string;
    }
    /**
     * Flips between the USB panel and the detailed panel, but only while connected; the current
     * panel is read from showingDetailedStatus.
     */
    private void detailedStatusShow(){
        if (allowDetailedStatus) {
            if (showingDetailedStatus) {
                onShowDetailedStatus(false);

            } else {
                onShowDetailedStatus(true);
            }
        }
    }

    /**
     * Asks the hub to select battery 1; taps are ignored until a connection has been reported.
     */
    private void hubPower1Press(){
        if(connected_to_hub) {
            HubManager.getInstance().batterySelection(1);
        }
    }

    /**
     * Same as hubPower1Press, for battery 2.
     */
    private void hubPower2Press(){
        if(connected_to_hub){
            HubManager.getInstance().batterySelection(2);
        }
    }
    /**
     * None of the lifecycle methods here call this; it resets the shared HubManager singleton.
     */
    public void customOnDestroy(){
        HubManager.getInstance().reset();
    }
    /**
     * onCreateView inflates with the inflater stored here, not with the one it is passed. onStart
     * binds through the stored context, so both need this call first.
     */
    public void initialize(Context context, MapView view, LayoutInflater li,
                           Resources res, SharedPreferences sharedPreferences){
        this.pluginContext = context;
        this.resources = res;
        this.mapView = view;
        this.pluginInflater = li;
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public void onClick(View v) {
        // Routes taps from the two battery icons and the connection icon; the USB port buttons
        // have their own UsbControl listeners.
        int id = v.getId();
        if(id== R.id.batt1_image){
            hubPower1Press();
        }else if(id== R.id.batt2_image){
            hubPower2Press();
        }else if(id== R.id.eud_connection_status){
            detailedStatusShow();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view_in, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view_in, savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "creating views");
        // Empties the host container before the fragment's returned view is added to it.
        container.removeAllViews();
        // Uses the inflater from initialize with a null parent, so the view is returned
        // unattached.
        view = pluginInflater.inflate(
                R.layout.status_fragment_view, null);

        detailedView = view.findViewById(R.id.detailedStatusContainer);
        mainContainer = view.findViewById(R.id.mainContainer);
        usbDetails = view.findViewById(R.id.usbContainer);
        eudConnectionStatusIcon = view.findViewById(R.id.eud_connection_status);
        battery1StatusIcon = view.findViewById(R.id.batt1_image);
        battery2StatusIcon = view.findViewById(R.id.batt2_image);
        battery1VoltageStatus = view.findViewById(R.id.batt1Voltage);
        battery1CapacitanceStatus = view.findViewById(R.id.batt1Capacity);
        battery1TimeRemainingStatus = view.findViewById(R.id.batt1TimeRemaining);
        battery2VoltageStatus = view.findViewById(R.id.batt2Voltage);
        battery2CapacitanceStatus = view.findViewById(R.id.batt2Capacity);
        battery2TimeRemainingStatus = view.findViewById(R.id.batt2TimeRemaining);
        hubUpTime = view.findViewById(R.id.hubUpTime);
        hubTemperature = view.findViewById(R.id.hubTemperature);
        hubFwVersion = view.findViewById(R.id.hubFWVersion);
        hubSwVersion = view.findViewById(R.id.hubSWVersion);
        pluginVersion = view.findViewById(R.id.pluginVersionNumber);
        // The first argument is the port number that UsbControl passes to HubManager. The views
        // follow the constructor's order: number icon, logo, VB label, USB label, VB button, USB
        // button, power text.
        usb1Control = new UsbControl(1,
                view.findViewById(R.id.usbNumber1),
                view.findViewById(R.id.usbIcon1),
                view.findViewById(R.id.vbLabel1),
                view.findViewById(R.id.usbLabel1),
                view.findViewById(R.id.vbPowerButton1),
                view.findViewById(R.id.usbPowerButton1),
                view.findViewById(R.id.panPowerLevel1));
        usb2Control = new UsbControl(2,
                view.findViewById(R.id.usbNumber2),
                view.findViewById(R.id.usbIcon2),
                view.findViewById(R.id.vbLabel2),
                view.findViewById(R.id.usbLabel2),
                view.findViewById(R.id.vbPowerButton2),
                view.findViewById(R.id.usbPowerButton2),
                view.findViewById(R.id.panPowerLevel2));
        usb3Control = new UsbControl(3,
                view.findViewById(R.id.usbNumber3),
                view.findViewById(R.id.usbIcon3),
                view.findViewById(R.id.vbLabel3),
                view.findViewById(R.id.usbLabel3),
                view.findViewById(R.id.vbPowerButton3),
                view.findViewById(R.id.usbPowerButton3),
                view.findViewById(R.id.panPowerLevel3));
        // All three route to this fragment's onClick.
        battery1StatusIcon.setOnClickListener(this);
        battery2StatusIcon.setOnClickListener(this);
        eudConnectionStatusIcon.setOnClickListener(this);

        pluginVersion.setText("Plugin Version: " + BuildConfig.VERSION_NAME);

        // The callback is registered before init, so any state that init reports straight away can
        // reach this fragment.
        HubManager.getInstance().registerUSBCallback(this);
        HubManager.getInstance().init(pluginContext, mapView, sharedPreferences);
        Log.d(TAG,"View Created");
        return view;
    }
    @Override
    public void onShowDetailedStatus(final boolean showDetailed) {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                if (showDetailed) {
                    usbDetails.setVisibility(View.GONE);
                    detailedView.setVisibility(View.VISIBLE);
                    showingDetailedStatus = true;
                } else {
                    usbDetails.setVisibility(View.VISIBLE);
                    detailedView.setVisibility(View.GONE);
                    showingDetailedStatus = false;
                }
            }
        });
    }

    /**
     * This and the three detail callbacks after it each add a fixed label to the value and post
     * the text update to the map view.
     */
    @Override
    public void onSwVersionUpdated(String currentSwVersion) {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                hubSwVersion.setText("Hub Software: "+currentSwVersion);
            }
        });
    }

    @Override
    public void onFwVersionUpdated(String currentFwVersion) {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                hubFwVersion.setText("Hub Firmware: "+currentFwVersion);
            }
        });
    }

    @Override
    public void onUpTimeUpdated(String currentUpTime) {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                hubUpTime.setText("Hub Uptime: "+currentUpTime);
            }
        });
    }

    @Override
    public void onTemperatureUpdated(String currentTemperature) {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                // The value arrives without a unit, so Celsius is added here.
                hubTemperature.setText("Hub Temperature: "+currentTemperature+"°C");
            }
        });
    }

    @Override
    public void onHubErrorUpdate(final String hubErrorNumber) {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                if(isAdded()){
                    if(hubErrorNumber.equals("0")){
                        eudConnectionStatusIcon.setColorFilter(Color.GREEN);
                    } else {
                        eudConnectionStatusIcon.setColorFilter(Color.RED);
                    }
                }
            }
        });
    }

    @Override
    public void onEUDConnectionUpdated(final boolean isConnected) {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                    if(isConnected){
                        eudConnectionStatusIcon.setImageResource(R.drawable.ic_baseline_phone_connected_24);
                        eudConnectionStatusIcon.setColorFilter(Color.GREEN);
                        allowDetailedStatus = true;
                        connected_to_hub = true;
                    } else {
                        eudConnectionStatusIcon.setImageResource(R.drawable.ic_baseline_phone_disconnected_24);
                        eudConnectionStatusIcon.setColorFilter(Color.RED);
                        allowDetailedStatus = false;
                        connected_to_hub = false;
                    }
                    // Both branches clear the battery rows; fresh values then come through
                    // onHUB1PowerDetails and onHUB2PowerDetails.
                    battery1StatusIcon.setColorFilter(Color.DKGRAY);
                    battery1VoltageStatus.setText(R.string.uninitialised_battery_param);
                    battery1CapacitanceStatus.setText(R.string.uninitialised_battery_param);
                    battery1TimeRemainingStatus.setText(R.string.uninitialised_battery_param);
                    battery1StatusIcon.setImageResource(R.drawable.battery_none);
                    battery2StatusIcon.setColorFilter(Color.DKGRAY);
                    battery2VoltageStatus.setText(R.string.uninitialised_battery_param);
                    battery2CapacitanceStatus.setText(R.string.uninitialised_battery_param);
                    battery2TimeRemainingStatus.setText(R.string.uninitialised_battery_param);
                    battery2StatusIcon.setImageResource(R.drawable.battery_none);
                    // Each UsbControl stores the flag to gate its own button taps, greys its
                    // buttons and resets its power text.
                    usb1Control.setHubConnected(isConnected);
                    usb2Control.setHubConnected(isConnected);
                    usb3Control.setHubConnected(isConnected);
            }
        });
    }

    @Override
    public void onPAN1ConnectionUpdated(final Boolean isUsbEnabled, final Boolean isVbEnabled, final Boolean isPanConnected, final float outputPower, final String pan_error_code) {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                if(isAdded()){
                    usb1Control.setUsbConnectionLogo(isPanConnected);
                    usb1Control.updateVbState(isVbEnabled);
                    usb1Control.updateUsbState(isUsbEnabled);
                    usb1Control.setPowerValue(outputPower);
                    usb1Control.setErrorIndication(pan_error_code);
                }
            }
        });
    }

    @Override
    public void onPAN2ConnectionUpdated(final Boolean isUsbEnabled, final Boolean isVbEnabled, final Boolean isPanConnected, final float outputPower, final String pan_error_code) {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                if(isAdded()){
                    usb2Control.setUsbConnectionLogo(isPanConnected);
                    usb2Control.updateVbState(isVbEnabled);
                    usb2Control.updateUsbState(isUsbEnabled);
                    usb2Control.setPowerValue(outputPower);
                    usb2Control.setErrorIndication(pan_error_code);
                }
            }
        });
    }

    @Override
    public void onPAN3ConnectionUpdated(final Boolean isUsbEnabled, final Boolean isVbEnabled, final Boolean isPanConnected, final float outputPower, final String pan_error_code) {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                if(isAdded()){
                    usb3Control.setUsbConnectionLogo(isPanConnected);
                    usb3Control.updateVbState(isVbEnabled);
                    usb3Control.updateUsbState(isUsbEnabled);
                    usb3Control.setPowerValue(outputPower);
                    usb3Control.setErrorIndication(pan_error_code);
                }
            }
        });
    }

    @Override
    public void onHUB1PowerDetails(final Boolean active_val, final String type_enum_val, final String smart_soc_val, final String smart_time_val, final String voltage_val, final String error_val) {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                if(isAdded()){
                    battery1StatusIcon.setColorFilter(batteryColor(active_val, error_val));
                    battery1VoltageStatus.setText(batteryVoltage(voltage_val, type_enum_val));
                    battery1CapacitanceStatus.setText(batterySoc(smart_soc_val, type_enum_val));
                    battery1TimeRemainingStatus.setText(batteryTimeRemaining(active_val, smart_time_val, type_enum_val));
                    battery1StatusIcon.setImageResource(batteryImageSelect(type_enum_val, smart_soc_val));
                }
            }
        });
    }

    @Override
    public void onHUB2PowerDetails(final Boolean active_val, final String type_enum_val, final String smart_soc_val, final String smart_time_val, final String voltage_val, final String error_val) {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                if(isAdded()){
                    battery2StatusIcon.setColorFilter(batteryColor(active_val, error_val));
                    battery2VoltageStatus.setText(batteryVoltage(voltage_val, type_enum_val));
                    battery2CapacitanceStatus.setText(batterySoc(smart_soc_val, type_enum_val));
                    battery2TimeRemainingStatus.setText(batteryTimeRemaining(active_val, smart_time_val, type_enum_val));
                    battery2StatusIcon.setImageResource(batteryImageSelect(type_enum_val, smart_soc_val));
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG,"onpause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onresume");
    }

    @Override
    public void onStart() {
        super.onStart();
        //bindService
        pluginContext.bindService(new Intent(pluginContext, NGHApiService.class),
                HubManager.getInstance(), Context.BIND_AUTO_CREATE);
        Log.d(TAG,"onstart");
    }

    @Override
    public void onStop() {
        super.onStop();
        HubManager.getInstance().endService();
        Log.d(TAG,"onstop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"onDestroy");
        HubManager.getInstance().unregisterUSBCallback(this);
    }
}

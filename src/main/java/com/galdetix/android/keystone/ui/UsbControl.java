/*
 * Ties one USB port row of the status screen to HubManager: taps on its VB and USB buttons ask the
 * hub to switch that port, and hub reports redraw the row. Taps work only after
 * setHubConnected(true). When HubManager runs the tap's callback, the button is marked as flipping
 * on or off and disabled. Later reports that contradict the pending flip are ignored until one
 * matches; that one clears the flag, sets the selected state and color, and re-enables the button.
 */
package com.galdetix.android.keystone.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.galdetix.android.keystone.managers.HubManager;
import com.galdetix.android.keystone.plugin.R;

public class UsbControl implements View.OnClickListener {
    private final ImageView usbIdRef;
    private final ImageView usbLogoRef;
    private final TextView powerViewRef;
    private final TextView vbTextRef;
    private final TextView usbTextRef;
    private final ImageButton usbButtonRef;
    private final ImageButton vbButtonRef;
    /**
     * Pending-flip flags: set when HubManager runs the toggle callback, and cleared by the first
     * state report that matches the requested direction.
     */
    private boolean vbFlippingOn;
    private boolean vbFlippingOff;
    private boolean usbFlippingOn;
    private boolean usbFlippingOff;
    private final int portIndex;
    /**
     * False until setHubConnected is called, so taps are ignored until then.
     */
    private boolean hubConnected;
    /**
     * Registers itself as the click listener on both buttons, so one onClick serves the VB and the
     * USB button.
     */
    public UsbControl(int portIndex, ImageView usbIdRef, ImageView usbLogoRef, TextView vbTextRef, TextView usbTextRef, ImageButton vbButtonRef, ImageButton usbButtonRef, TextView powerViewRef) {
        this.portIndex = portIndex;
        this.usbIdRef = usbIdRef;
        this.usbLogoRef = usbLogoRef;
        this.vbTextRef = vbTextRef;
        this.usbTextRef = usbTextRef;
        this.vbFlippingOn = false;
        this.vbFlippingOff = false;
        this.vbButtonRef = vbButtonRef;
        this.vbButtonRef.setOnClickListener(this);
        this.usbFlippingOn = false;
        this.usbFlippingOff = false;
        this.usbButtonRef = usbButtonRef;
        this.usbButtonRef.setOnClickListener(this);
        this.powerViewRef = powerViewRef;
        this.hubConnected = false;
    }
    /**
     * Labels turn white or dark gray with the flag, but both buttons always go dark gray and the
     * power text resets to zero. Button colors return only with the next updateVbState or
     * updateUsbState call.
     */
    public void setHubConnected(boolean hubConnected) {
        @ColorInt
        int display_color = hubConnected ? Color.WHITE : Color.DKGRAY;
        powerViewRef.setTextColor(display_color);
        usbIdRef.setColorFilter(display_color);
        usbLogoRef.setColorFilter(display_color);
        vbTextRef.setTextColor(display_color);
        usbTextRef.setTextColor(display_color);
        vbButtonRef.setColorFilter(Color.DKGRAY);
        usbButtonRef.setColorFilter(Color.DKGRAY);
        powerViewRef.setText(R.string.zero_power);
        this.hubConnected = hubConnected;
    }
    /**
     * The button's current selected state tells which way the flip goes. The button stays disabled
     * until a state report matches that direction.
     */
    private void usbAction() {
        if (usbButtonRef.isSelected()) {
            usbFlippingOff = true;
        } else {
            usbFlippingOn = true;
        }
        usbButtonRef.setEnabled(false);
    }
    private void usbButtonPress() {
        final UsbControl usbControl = this;
        // Requests the opposite of the button's selected state through panVBus for this port.
        // usbAction runs only when HubManager invokes the callback.
        HubManager.getInstance().panVBus(portIndex, !usbButtonRef.isSelected(), new HubManager.EnableButtonClickAction() {
            @Override
            public void callBackCall() {
                usbControl.usbAction();
            }
        });
    }
    private void vbAction() {
        if (vbButtonRef.isSelected()) {
            vbFlippingOff = true;
        } else {
            vbFlippingOn = true;
        }
        vbButtonRef.setEnabled(false);
    }
    private void vbButtonPress() {
        final UsbControl usbControl = this;
        // Same pattern as usbButtonPress, using panVBatt for the VB button.
        HubManager.getInstance().panVBatt(portIndex, !vbButtonRef.isSelected(), new HubManager.EnableButtonClickAction() {
            @Override
            public void callBackCall() {
                usbControl.vbAction();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Taps before a connection report are dropped. The view id is matched against the two
        // buttons' ids.
        if(hubConnected) {
            int vb_button_id = vbButtonRef.getId();
            int usb_button_id = usbButtonRef.getId();
            int id = v.getId();
            if (id == vb_button_id) {
                vbButtonPress();
            } else if (id == usb_button_id) {
                usbButtonPress();
            }
        }
    }
    public void setErrorIndication(String error_code) {
        // Only "0" keeps the port number icon white; any other code turns it red.
        if(error_code.equals("0")){
            usbIdRef.setColorFilter(Color.WHITE);
        } else {
            usbIdRef.setColorFilter(Color.RED);
        }
    }
    public void setUsbConnectionLogo(boolean isConnected) {
        if(isConnected) {
            usbLogoRef.setImageResource(R.drawable.usb_enabled);
        } else {
            usbLogoRef.setImageResource(R.drawable.usb_disabled);
        }
    }
    public void setPowerValue(float outputPower) {
        // Formats to two decimals in the device's default locale, so 1.5f shows "1.50W".
        @SuppressLint("DefaultLocale") String power_text = String.format("%.2f",outputPower) + "W";
        powerViewRef.setText(power_text);
    }
    /**
     * A true report is ignored while a switch-off is pending, and a false one while a switch-on is
     * pending; in both cases the button stays disabled. Otherwise the state is applied and the
     * button re-enabled. For example, tapping a selected button sets usbFlippingOff. A stale true
     * report then returns early, and the first false report clears the flag and shows red.
     */
    public void updateUsbState(boolean state) {
        if(state){
            if(usbFlippingOff){
                return;
            }
            if(usbFlippingOn){
                usbFlippingOn = false;
            }
            usbButtonRef.setSelected(true);
            usbButtonRef.setColorFilter(Color.GREEN);
        } else {
            if(usbFlippingOff){
                usbFlippingOff = false;
            }
            if(usbFlippingOn){
                return;
            }
            usbButtonRef.setSelected(false);
            usbButtonRef.setColorFilter(Color.RED);
        }
        usbButtonRef.setEnabled(true);
    }
    /**
     * Same rule as updateUsbState, applied to the VB button and its flags.
     */
    public void updateVbState(boolean state) {
        if(state){
            if(vbFlippingOff){
                return;
            }
            if(vbFlippingOn){
                vbFlippingOn = false;
            }
            vbButtonRef.setSelected(true);
            vbButtonRef.setColorFilter(Color.GREEN);
        } else {
            if(vbFlippingOff){
                vbFlippingOff = false;
            }
            if(vbFlippingOn){
                return;
            }
            vbButtonRef.setSelected(false);
            vbButtonRef.setColorFilter(Color.RED);
        }
        vbButtonRef.setEnabled(true);
    }
}

/*
 * Receives hub status: a connection flag, a detailed-status flag, version, temperature, uptime and
 * error text, details for two battery sources, and for each of three PAN ports its 5V and battery
 * switch states, data link, computed power and error code.
 */
package com.galdetix.android.keystone.interfaces;

public interface IUSBStateCallback {
    void onEUDConnectionUpdated(boolean state);
    void onShowDetailedStatus(boolean state);

    void onFwVersionUpdated(String v);
    void onSwVersionUpdated(String v);
    void onTemperatureUpdated(String v);
    void onUpTimeUpdated(String v);
    void onHubErrorUpdate(String v);

    void onHUB1PowerDetails(Boolean primary, String type, String remainingCapacity, String remainingTime, String voltage, String error);
    void onHUB2PowerDetails(Boolean primary,String type, String remainingCapacity, String remainingTime, String voltage, String error);

    /**
     * panelPower is the sum of the port's 5V and battery voltage times current products.
     */
    void onPAN1ConnectionUpdated(Boolean panPower,Boolean btPower, Boolean state, float panelPower,String errors);
    void onPAN2ConnectionUpdated(Boolean panPower,Boolean btPower, Boolean state, float panelPower,String errors);
    void onPAN3ConnectionUpdated(Boolean panPower,Boolean btPower, Boolean state, float panelPower,String errors);

}

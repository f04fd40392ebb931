/*
 * Declares one no-argument callback, onPreferenceChanged, for implementers.
 */
package com.galdetix.android.keystone.interfaces;

public interface IOnPreferenceChangedCallback {
    void onPreferenceChanged();
}

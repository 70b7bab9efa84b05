// Stand-in for the Samsung BLE SDK for Galaxy Note II (not served by any registry):
// the LE client profile. The phone has an adapter but no device in range, so no device ever
// connects and the profile stays disconnected.
package com.samsung.bluetoothle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;

public class BluetoothLEClientProfile {

    public BluetoothLEClientProfile(Context context) {
    }

    public void onLEDeviceConnected(BluetoothDevice device) {
    }

    public void onLEDeviceDisconnected(BluetoothDevice device) {
    }

    public void onDiscoverCharacteristics(BluetoothDevice device) {
    }

    public void registerLEProfile(ArrayList<BluetoothLEClientService> services) {
    }

    public void unregisterLEProfile() {
    }

    public void finish() {
    }

    /** 2 would be connected; nothing connects here. */
    public int getLEProfileState() {
        return BluetoothProfile.STATE_DISCONNECTED;
    }

    public void setRemoteDevice(BluetoothDevice device) {
    }

    public void disconnectLEDevice(BluetoothDevice device) {
    }

    public void discoverCharacteristics(BluetoothDevice device) {
    }
}

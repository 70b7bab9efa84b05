// Stand-in for the Samsung BLE SDK for Galaxy Note II (not served by any registry):
// one GATT service the app works with. No device is ever connected, so no characteristic is
// known and writes fail.
package com.samsung.bluetoothle;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

public class BluetoothLEClientService {

    /** Result of a write that could not be made (no connected device). */
    private static final int NOT_CONNECTED = -1;

    public BluetoothLEClientService(String uuid) {
    }

    public void onDiscoverCharacteristics(BluetoothLEClientChar gattChar) {
    }

    public void onWriteClientConfigDesc(BluetoothLEClientChar gattChar, String curValue) {
    }

    public void onWatcherValueChanged(BluetoothLEClientChar gattChar) {
    }

    public void onWriteCharValue(BluetoothLEClientChar gattChar, String curValue) {
    }

    public BluetoothLEClientChar getCharbyUUID(BluetoothDevice device, String charUuid) {
        return null;
    }

    public ArrayList<BluetoothLEClientChar> getAllChars(BluetoothDevice device) {
        return new ArrayList<BluetoothLEClientChar>();
    }

    public void discoverCharacteristics(BluetoothDevice device) {
    }

    public int writeCharValue(BluetoothLEClientChar gattChar, int writeType) {
        return NOT_CONNECTED;
    }

    public int writeClientConfigDesc(BluetoothLEClientChar gattChar) {
        return NOT_CONNECTED;
    }

    public void registerWatcher() {
    }

    public void unregisterWatcher() {
    }
}

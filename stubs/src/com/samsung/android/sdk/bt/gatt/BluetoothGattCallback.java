// Stand-in for the Samsung BLE SDK for Galaxy S4 (not served by any registry):
// events from the GATT proxy to the app; the app overrides the ones it needs.
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothDevice;

public abstract class BluetoothGattCallback {

    public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
    }

    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
    }

    public void onServicesDiscovered(BluetoothDevice device, int status) {
    }

    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
    }

    public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
    }

    public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
    }
}

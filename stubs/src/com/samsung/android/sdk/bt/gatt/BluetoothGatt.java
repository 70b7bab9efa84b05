// Stand-in for the Samsung BLE SDK for Galaxy S4 (not served by any registry):
// the GATT profile proxy. This phone has a working adapter but no BLE device in range: scans
// find nothing, a connection attempt never completes, nothing is connected.
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothGatt implements BluetoothProfile {

    /** The app's callback, between registerApp and unregisterApp. */
    private BluetoothGattCallback callback;

    BluetoothGatt() {
    }

    public void registerApp(BluetoothGattCallback callback) {
        this.callback = callback;
    }

    public void unregisterApp() {
        callback = null;
    }

    public void startScan() {
        // Nothing in range, so onScanResult never comes.
    }

    public void stopScan() {
    }

    public void connect(BluetoothDevice device, boolean autoConnect) {
        // The device is not in range, so the attempt never completes.
    }

    public void cancelConnection(BluetoothDevice device) {
    }

    public void discoverServices(BluetoothDevice device) {
        // Not connected: nothing to discover.
    }

    public BluetoothGattService getService(BluetoothDevice device, UUID uuid) {
        // Not connected: no services known.
        return null;
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
            boolean enable) {
    }

    public void writeDescriptor(BluetoothGattDescriptor descriptor) {
    }

    /** False: no device is connected to write to. */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return false;
    }

    @Override
    public List<BluetoothDevice> getConnectedDevices() {
        return new ArrayList<BluetoothDevice>();
    }

    @Override
    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        return new ArrayList<BluetoothDevice>();
    }

    @Override
    public int getConnectionState(BluetoothDevice device) {
        return STATE_DISCONNECTED;
    }

    // Hidden members of BluetoothProfile in the platform jar; nothing here uses them.
    public void onServiceConnected(IBinder service) {
    }

    public void onServiceDisconnected() {
    }

    public BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }
}

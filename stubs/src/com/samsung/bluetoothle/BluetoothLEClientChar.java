// Stand-in for the Samsung BLE SDK for Galaxy Note II (not served by any registry):
// a remote characteristic.
package com.samsung.bluetoothle;

public class BluetoothLEClientChar {

    private final String uuid;
    private byte[] value;
    private byte[] clientConfigDesc;

    public BluetoothLEClientChar(String uuid) {
        this.uuid = uuid;
    }

    public String getCharUUID() {
        return uuid;
    }

    public byte[] getCharVaule() {
        return value;
    }

    public void setCharValue(byte[] value) {
        this.value = value;
    }

    /** Value for the client configuration descriptor, sent by writeClientConfigDesc. */
    public void setClientConfigDesc(byte[] value) {
        clientConfigDesc = value;
    }
}

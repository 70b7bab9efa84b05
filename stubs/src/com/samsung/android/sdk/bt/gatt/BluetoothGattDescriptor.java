// Stand-in for the Samsung BLE SDK for Galaxy S4 (not served by any registry):
// a characteristic's descriptor.
package com.samsung.android.sdk.bt.gatt;

import java.util.UUID;

public class BluetoothGattDescriptor {

    /** Client configuration value that turns notifications on (BLE spec: 0x0001, little-endian). */
    public static final byte[] ENABLE_NOTIFICATION_VALUE = {0x01, 0x00};

    private final UUID uuid;
    private byte[] value;

    public BluetoothGattDescriptor(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }
}

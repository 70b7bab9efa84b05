// Stand-in for the Samsung BLE SDK for Galaxy S4 (not served by any registry):
// a remote characteristic.
package com.samsung.android.sdk.bt.gatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothGattCharacteristic {

    private final UUID uuid;
    private final List<BluetoothGattDescriptor> descriptors =
            new ArrayList<BluetoothGattDescriptor>();
    private byte[] value;
    /** The device this characteristic lives on; null for a notified copy. */
    final DamaiBand band;

    BluetoothGattCharacteristic(UUID uuid, DamaiBand band, BluetoothGattDescriptor descriptor) {
        this.uuid = uuid;
        this.band = band;
        if (descriptor != null) {
            descriptors.add(descriptor);
        }
    }

    public UUID getUuid() {
        return uuid;
    }

    public BluetoothGattDescriptor getDescriptor(UUID uuid) {
        for (BluetoothGattDescriptor descriptor : descriptors) {
            if (descriptor.getUuid().equals(uuid)) {
                return descriptor;
            }
        }
        return null;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }
}

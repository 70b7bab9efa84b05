// Stand-in for the Samsung BLE SDK for Galaxy S4 (not served by any registry):
// a remote GATT service.
package com.samsung.android.sdk.bt.gatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothGattService {

    final UUID uuid;
    private final List<BluetoothGattCharacteristic> characteristics =
            new ArrayList<BluetoothGattCharacteristic>();

    BluetoothGattService(UUID uuid, BluetoothGattCharacteristic characteristic) {
        this.uuid = uuid;
        characteristics.add(characteristic);
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if (characteristic.getUuid().equals(uuid)) {
                return characteristic;
            }
        }
        return null;
    }
}

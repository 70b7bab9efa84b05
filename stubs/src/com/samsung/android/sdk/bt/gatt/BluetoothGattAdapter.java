// Stand-in for the Samsung BLE SDK for Galaxy S4 (not served by any registry):
// hands out the GATT profile proxy.
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BluetoothGattAdapter {

    /** Profile id of GATT. */
    private static final int GATT = 7;

    /** The proxy reaches the listener later, on the main thread, as a bound service would. */
    public static boolean getProfileProxy(Context context,
            final BluetoothProfile.ServiceListener listener, int profile) {
        if (profile != GATT) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onServiceConnected(GATT, new BluetoothGatt());
            }
        });
        return true;
    }

    public static void closeProfileProxy(int profile, BluetoothProfile proxy) {
        ((BluetoothGatt) proxy).unregisterApp();
    }
}

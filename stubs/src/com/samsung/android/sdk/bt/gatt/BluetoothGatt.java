// Stand-in for the Samsung BLE SDK for Galaxy S4 (not served by any registry):
// the GATT profile proxy. The phone has a working adapter; the only devices in range are the
// wristband stand-ins in DamaiBand.inRange. A scan reports each one not connected elsewhere, a
// connection reaches only a band in range, and the band gets each frame the app writes. Every
// event reaches the app's callback on the proxy's own thread, as the stack's binder thread would
// bring it, in the order it happened; what the band sends arrives a connection interval later.
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothGatt implements BluetoothProfile {

    /** GATT_SUCCESS. */
    private static final int SUCCESS = 0;
    /** The link's connection interval: the band's frames and link loss reach the phone this much later. */
    private static final long INTERVAL_MS = 20;

    /** The app's callback, between registerApp and unregisterApp. */
    private BluetoothGattCallback callback;
    private boolean scanning;
    private final Handler events;

    BluetoothGatt() {
        HandlerThread thread = new HandlerThread("samsung-gatt");
        thread.start();
        events = new Handler(thread.getLooper());
    }

    public void registerApp(BluetoothGattCallback callback) {
        this.callback = callback;
    }

    public void unregisterApp() {
        callback = null;
    }

    public void startScan() {
        scanning = true;
        for (final DamaiBand band : DamaiBand.inRange) {
            if (band.link == null) {
                post(new Event() {
                    void run(BluetoothGattCallback callback) {
                        if (scanning) {
                            callback.onScanResult(band.device(), band.rssi, band.advertisement());
                        }
                    }
                });
            }
        }
    }

    public void stopScan() {
        scanning = false;
    }

    /** Reaches a band in range that nobody else is connected to; otherwise nothing ever comes. */
    public void connect(final BluetoothDevice device, boolean autoConnect) {
        DamaiBand band = DamaiBand.at(device.getAddress());
        if (band == null || !band.connect(this)) {
            return;
        }
        post(new Event() {
            void run(BluetoothGattCallback callback) {
                callback.onConnectionStateChange(device, SUCCESS, STATE_CONNECTED);
            }
        });
    }

    public void cancelConnection(BluetoothDevice device) {
        DamaiBand band = DamaiBand.at(device.getAddress());
        if (band != null && band.link == this) {
            band.disconnect();
        }
    }

    public void discoverServices(final BluetoothDevice device) {
        post(new Event() {
            void run(BluetoothGattCallback callback) {
                callback.onServicesDiscovered(device, SUCCESS);
            }
        });
    }

    /** The band's service while it is connected here; null otherwise. */
    public BluetoothGattService getService(BluetoothDevice device, UUID uuid) {
        DamaiBand band = DamaiBand.at(device.getAddress());
        if (band == null || band.link != this || !band.service.uuid.equals(uuid)) {
            return null;
        }
        return band.service;
    }

    /**
     * This does nothing: the band's notifications reach the callback whether or not it was called,
     * whereas the stack delivers them only for characteristics enabled this way.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
            boolean enable) {
    }

    public void writeDescriptor(final BluetoothGattDescriptor descriptor) {
        post(new Event() {
            void run(BluetoothGattCallback callback) {
                callback.onDescriptorWrite(descriptor, SUCCESS);
            }
        });
    }

    /** The band takes the frame, then the write is confirmed; false when it is not connected here. */
    public boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        final DamaiBand band = characteristic.band;
        if (band == null || band.link != this) {
            return false;
        }
        final byte[] frame = characteristic.getValue().clone();
        post(new Event() {
            void run(BluetoothGattCallback callback) {
                band.received(frame);
                callback.onCharacteristicWrite(characteristic, SUCCESS);
            }
        });
        return true;
    }

    /** A notification from the band: the app reads it from a copy of the characteristic. */
    void notified(final DamaiBand band, byte[] frame) {
        final BluetoothGattCharacteristic value =
                new BluetoothGattCharacteristic(DamaiBand.CHANNEL, null, null);
        value.setValue(frame);
        postFromBand(new Event() {
            void run(BluetoothGattCallback callback) {
                callback.onCharacteristicChanged(value);
            }
        });
    }

    /** The link to the band is gone, whichever side ended it. */
    void disconnected(final DamaiBand band) {
        postFromBand(new Event() {
            void run(BluetoothGattCallback callback) {
                callback.onConnectionStateChange(band.device(), SUCCESS, STATE_DISCONNECTED);
            }
        });
    }

    private abstract class Event implements Runnable {
        abstract void run(BluetoothGattCallback callback);

        @Override
        public void run() {
            BluetoothGattCallback current = callback;
            if (current != null) {
                run(current);
            }
        }
    }

    private void post(Event event) {
        events.post(event);
    }

    private void postFromBand(final Event event) {
        events.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(INTERVAL_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                event.run();
            }
        });
    }

    @Override
    public List<BluetoothDevice> getConnectedDevices() {
        List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        for (DamaiBand band : DamaiBand.inRange) {
            if (band.link == this) {
                devices.add(band.device());
            }
        }
        return devices;
    }

    /**
     * This always returns an empty list, even while a band is connected here. The BluetoothProfile
     * contract instead lists the devices in any of the given states.
     */
    @Override
    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        return new ArrayList<BluetoothDevice>();
    }

    @Override
    public int getConnectionState(BluetoothDevice device) {
        DamaiBand band = DamaiBand.at(device.getAddress());
        return band != null && band.link == this ? STATE_CONNECTED : STATE_DISCONNECTED;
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

/*
 * Wraps the platform BLE GATT client in a bound service and reports every event to one Handler as
 * a Message with a numeric code. The flow runs from scanning to connecting to enabling
 * notifications to exchanging data. startScan posts 2 with each found device. connect opens a GATT
 * link. A successful connect starts service discovery, which turns on notifications for the custom
 * characteristic and writes its config descriptor. That write's success posts 3. Writes complete
 * with 8, notifications arrive as 7 and disconnects post 4. The gatt and isConn fields are shared
 * between the public methods and the callback, and setHandler must run before any scan or connect.
 */
package com.ixtanix.ble.google;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.ixtanix.util.Log;

import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * API level 18 is the first level with the BluetoothGatt and LE scan calls used below.
 */
@TargetApi(18)
public class GoogleBleService extends Service {
	private BluetoothAdapter adapter;
	private BluetoothManager manager;
	/**
	 * The single active connection, or null when none is open; close() is the only place that
	 * releases and clears it.
	 */
	private BluetoothGatt gatt;
	/**
	 * Every callback uses this handler without a null check, so it must be set before a scan or
	 * connection begins.
	 */
	private Handler bleHandler;

	private static final UUID UUID128_SERVICE= UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID128_CHAR   = UUID.fromString("00002af0-0000-1000-8000-00805f9b34fb");
	/**
	 * 0x2902 is the standard Client Characteristic Configuration descriptor, written to switch
	 * notifications on.
	 */
	private static final UUID UUID128_CFG   = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * One callback instance serves every connection this service opens.
	 */
	private BluetoothGattCallback gattCallback = new GGBluetoothGattCallback();

    final IBinder binder = new BleBinder();
    
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }
    
    @Override
    public void onCreate() {
        manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();        
    }
    
	public void setHandler(GoogleBleConnector.BleHandler handler) {
		bleHandler = handler;
	}

	/**
	 * The callback does no filtering or de-duplication: each scan result becomes its own message.
	 */
	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			Bundle bundle = new Bundle();
			bundle.putParcelable(GoogleBleConnector.KEY_DEVICE, device);

			// device found during scan
			Message msg = Message.obtain(bleHandler, 2);
			msg.setData(bundle);

			bleHandler.sendMessage(msg);
		}

	};

	public void startScan() {
		// The same scanCallback instance is passed to stopLeScan, which is what lets cancelScan
		// stop this scan.
		adapter.startLeScan(scanCallback);
	}
	public void cancelScan() {
		adapter.stopLeScan(scanCallback);
	}

	/**
	 * Becomes true on the first successful connected event and false on disconnect; it stops
	 * discovery from starting twice and decides whether disconnect() closes at once.
	 */
	boolean isConn = false;
	public void connect(BluetoothDevice device) {
		// bond device check
		Set<BluetoothDevice> sets = adapter.getBondedDevices();
		Iterator<BluetoothDevice> ite = sets.iterator();
		BluetoothDevice dev;

		while (ite.hasNext()) {
			dev = (BluetoothDevice) ite.next();
			if (device != null && device.getAddress().equals(dev.getAddress())) {
				Log.error("Connect contains Bonded Device");
			}
		}

		// close proc
		if (gatt != null) {
			close();
			isConn = false;
		}

		// connect GATT
		gatt = device.connectGatt(this, false, gattCallback);
	}


	/**
	 * Writes data to the custom characteristic of the connected device.
	 */
	public boolean send(BluetoothDevice device, byte[] data) {
		// Returns true only when the service and characteristic are present and the stack accepts
		// the write request; delivery is confirmed later by message 8.
		if (gatt == null)
			return false;

		BluetoothGattService gattService;
		boolean result = false;
		
		gattService = gatt.getService(UUID128_SERVICE);
		if (gattService != null) {
			final BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(UUID128_CHAR);
			if (gattChar != null) {
				gattChar.setValue(data);
				result = gatt.writeCharacteristic( gattChar);
			}
		}

		return result;
	}

	/**
	 * Request a disconnect from GATT server.
	 */
	public void disconnect(BluetoothDevice device) {

		if (gatt != null) {
			gatt.disconnect();
		}

		// If the link never reached the connected state, the handle is released right away;
		// otherwise close() runs when the STATE_DISCONNECTED callback arrives.
		if (!isConn){
			close();
		}

	}

	/**
	 * After using GATT connection, make sure to call close() method to
	 * release resources.
	 */
	public void close() {
		// close() is reached both from public methods and from the GATT callback, so the lock
		// keeps the null check and the release together; the 50 ms pause leaves a short gap before
		// a following connect.
		synchronized (this) {
			if (gatt != null) {
				gatt.close();
				gatt = null;
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public class GGBluetoothGattCallback extends BluetoothGattCallback {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

			switch (newState) {
			case BluetoothGatt.STATE_CONNECTED:
				// Only the first successful connected event starts discovery; repeats and failed
				// connects are ignored.
				if ( status == BluetoothGatt.GATT_SUCCESS && isConn == false) {
					isConn = true;
					Log.info("STATE_CONNECTED on " + gatt.getDevice().getName());
					gatt.discoverServices();
				}
				break;
			// Other states, such as connecting, fall through the switch without any action.
			case BluetoothGatt.STATE_DISCONNECTED:

				close();
				isConn = false;
				// The gatt parameter shadows the field, so the device name can still be read after
				// close() has nulled the field.
				Log.info("STATE_DISCONNECTED on " + gatt.getDevice().getName());
				// disconnected
				Message msg = Message.obtain(bleHandler, 4);
				bleHandler.sendMessage(msg);

			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {

			// Notifications need both the local enable and the descriptor write; if the service,
			// characteristic or descriptor is missing, this returns quietly and ready message 3 is
			// never sent.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Success

				BluetoothGattService gattService = gatt.getService(UUID128_SERVICE);
				if (gattService == null)
					return;
				BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(UUID128_CHAR);
				if (gattChar == null)
					return;
				gatt.setCharacteristicNotification(gattChar, true);
				BluetoothGattDescriptor clientConfig = gattChar.getDescriptor(UUID128_CFG);
				if (clientConfig == null)
					return;
				clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor( clientConfig);

			}

		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Only the client config descriptor is written in this class, so any successful
			// descriptor write signals that the link is ready.
			if (status == BluetoothGatt.GATT_SUCCESS) {

				// notifications enabled: connection is ready
				Message msg = Message.obtain(bleHandler, 3);
				bleHandler.sendMessage(msg);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

			// A failed write sends no message, so the caller sees no completion.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// data sent
				Message msg = Message.obtain(bleHandler, 8);
				bleHandler.sendMessage(msg);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

			Bundle bundle;
			bundle = new Bundle();
			// The notified bytes are passed on under KEY_DATA without any device or UUID.
			bundle.putByteArray(GoogleBleConnector.KEY_DATA, characteristic.getValue());

			// data received
			Message msg = Message.obtain(bleHandler, 7);
			msg.setData(bundle);

			bleHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Hands in-process binders this service instance, so clients can call its methods directly.
	 */
	class BleBinder extends Binder{  
	     public GoogleBleService getService(){  
	         return GoogleBleService.this;  
	     }  
	 } 
}

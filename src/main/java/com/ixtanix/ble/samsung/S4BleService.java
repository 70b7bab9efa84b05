/*
 * Runs a bound Android service around a GATT profile proxy from the com.samsung GATT SDK to scan
 * for a peripheral, connect to it and exchange bytes with it, passing most callbacks on as
 * numbered Messages to a Handler the client supplies. onCreate asks for the proxy, and only once
 * gattListener receives it and registers gattCallback do startScan, connect, send and the others
 * act, because each checks gatt for null first. Clients bind, get the instance through
 * BleBinder.getService and call setHandler before scanning or connecting. After a connection, the
 * callback discovers services and enables notifications on one fixed characteristic, whose
 * incoming values arrive as message 7.
 */
package com.ixtanix.ble.samsung;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.ixtanix.util.Log;
import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattAdapter;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;

import java.util.UUID;

public class S4BleService extends Service {

	/**
	 * The same service, characteristic and configuration descriptor are looked up when enabling
	 * notifications and in send; a device lacking any of them is disconnected after discovery.
	 */
	private static final UUID UUID128_SERVICE = UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID128_CHAR = UUID.fromString("00002af0-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID128_CFG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothAdapter adapter = null;
	private BluetoothGatt gatt = null;		

	private Handler bleHandler;
	
	/**
	 * An inner class, so it reads the outer gatt and bleHandler fields; only onScanResult
	 * null-checks bleHandler, so setHandler must run before connect.
	 */
	public class S4BluetoothGattCallback extends com.samsung.android.sdk.bt.gatt.BluetoothGattCallback {

		@Override
		public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (bleHandler != null){
				Bundle data = new Bundle();
				data.putParcelable(S4BleConnector.KEY_DEVICE, device);
								
				// Every scan report is forwarded as message 2 with the device under
				// S4BleConnector.KEY_DEVICE; no de-duplication happens here.
				Message msg = Message.obtain(bleHandler, 2);
				msg.setData(data);
				bleHandler.sendMessage(msg);
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
			// newState 2 is the state logged as connected; send cannot find the characteristic
			// until this discovery completes.
			if (newState == 2 && gatt != null) {
				Log.info("STATE_CONNECTED on " + device.getName());
				//获取服务
				gatt.discoverServices(device);
			}

			if (newState == 0 && gatt != null) {
				Log.info("STATE_DISCONNECTED on " + device.getName());				
				// Message 4 carries no device, so the client cannot tell from it which link
				// dropped.
				Message msg = Message.obtain(bleHandler, 4);
				bleHandler.sendMessage(msg);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothDevice device, int status) {				
			//打开特征通知
			BluetoothGattService service = gatt.getService(device, UUID128_SERVICE);
			BluetoothGattCharacteristic chara = service == null ? null : service.getCharacteristic(UUID128_CHAR);
			BluetoothGattDescriptor cfg = chara == null ? null : chara.getDescriptor(UUID128_CFG);
			if (cfg == null) {
				// The device does not offer the expected profile; dropping the link reports message 4.
				gatt.cancelConnection(device);
				return;
			}
			// Both steps are needed: the local setting routes changes to onCharacteristicChanged,
			// and the descriptor write asks the peripheral to send them.
			gatt.setCharacteristicNotification(chara, true);
			
			cfg.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(cfg);
		}
		
		@Override
		public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {			
			// status is ignored, so a failed descriptor write also reports message 3.
			Message msg = Message.obtain(bleHandler, 3);
			bleHandler.sendMessage(msg);
		}
		
		@Override
		public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {	
			// status is ignored here too; message 8 follows any write completion, failed or not.
			Message msg = Message.obtain(bleHandler, 8);
			bleHandler.sendMessage(msg);
		}

		@Override
		public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
			Log.info(characteristic.getUuid().toString());
		}

		@Override
		public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
			Log.info(descriptor.getUuid().toString());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
			// 返回数据
			Bundle data = new Bundle();
			// The raw bytes go under KEY_DATA with no length or format check.
			data.putByteArray(S4BleConnector.KEY_DATA, characteristic.getValue());

			Message msg = Message.obtain(bleHandler, 7);
			msg.setData(data);
			bleHandler.sendMessage(msg);
		}
	}

	private BluetoothGattCallback gattCallback = new S4BluetoothGattCallback();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onDestroy() {
		// The proxy is closed only if both the adapter and the proxy were obtained, and scanning
		// is stopped before that.
		if (adapter != null && gatt != null) {
			if (adapter.isDiscovering()) {
				cancelScan();
			}
			
			//解绑profile
			BluetoothGattAdapter.closeProfileProxy(7, gatt);
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {		
		// Without a default adapter the proxy is never requested, so gatt stays null and every
		// public operation does nothing.
		if (adapter == null){
			adapter = BluetoothAdapter.getDefaultAdapter();
			
			if (adapter == null)
				return;
		}
				
		// 绑定GATT profile监听器
		BluetoothGattAdapter.getProfileProxy(this, gattListener, 7);
	}

	private BluetoothProfile.ServiceListener gattListener = new BluetoothProfile.ServiceListener() {

		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			Log.info();
			if (profile == 7) {
				// Storing the proxy and registering the callback here is what enables the public
				// operations.
				gatt = (BluetoothGatt) proxy;
				gatt.registerApp(gattCallback);
			}
		}

		@Override
		public void onServiceDisconnected(int profile) {
			Log.info();
			// Clearing gatt makes later calls do nothing; the client learns of it through message
			// 6.
			if (profile == 7 && gatt != null) {				
				gatt.unregisterApp();	
				gatt = null;
				Message msg = Message.obtain(bleHandler, 6);
				bleHandler.sendMessage(msg);
			}
		}
	};
	
	public void setHandler(Handler handler){
		bleHandler = handler;
	}

	public void startScan() {
		if (gatt != null){
			gatt.startScan();
		}
	}

	public void cancelScan() {
		if (gatt != null){			
			gatt.stopScan();
		}
	}

	public void connect(BluetoothDevice device) {
		if (gatt != null){
			gatt.connect(device, false /* auto connect */);
		}
	}

	public void disconnect(BluetoothDevice device) {
		if (gatt != null){			
			gatt.cancelConnection(device);
		}
	}

	/**
	 * Returns false if the proxy, service or characteristic is missing; otherwise it returns what
	 * writeCharacteristic returns, and completion arrives later as message 8.
	 */
	public boolean send(BluetoothDevice device, byte[] value) {
		boolean result = false;
		if (gatt != null){
			BluetoothGattService service = gatt.getService(device, UUID128_SERVICE);
			if (service != null){
				BluetoothGattCharacteristic chara = service.getCharacteristic(UUID128_CHAR);
				if (chara != null){
					chara.setValue(value);
					result = gatt.writeCharacteristic(chara);
				}
			}
		}
		
		return result;
	}

	class BleBinder extends Binder {
		/**
		 * Gives clients in the same process direct access to this service instance.
		 */
		public S4BleService getService() {
			return S4BleService.this;
		}
	}

	final IBinder binder = new BleBinder();
	
}

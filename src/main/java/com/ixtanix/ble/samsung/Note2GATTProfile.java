/*
 * Profile subclass that relays device connect (3), disconnect (4) and characteristic discovery (6)
 * to the owning service's bleHandler, each carrying the device under KEY_DEVICE. In every case the
 * message is posted first and then the base implementation runs.
 */
package com.ixtanix.ble.samsung;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.samsung.bluetoothle.BluetoothLEClientProfile;

class Note2GATTProfile extends BluetoothLEClientProfile {

	/**
	 * The owner's handler field is read at each event, so events are posted to whatever handler
	 * setHandler installed most recently.
	 */
	private Note2BleService owner;// for Note2

	public Note2GATTProfile(Context context, Note2BleService owner) {
		super(context);
		this.owner = owner;
	}

	// ------------------------------------------------------------------------
	// Overriding BluetoothLEClientProfile methods
	// ------------------------------------------------------------------------
	/**
	 * Called when Device is connected.
	 */
	@Override
	public void onLEDeviceConnected(BluetoothDevice bluetoothDevice) {
		Message msg = Message.obtain(owner.bleHandler, 3);
		Bundle bundle = new Bundle();
		bundle.putParcelable(Note2BleConnector.KEY_DEVICE, bluetoothDevice);
		msg.setData(bundle);
		owner.bleHandler.sendMessage(msg);
		super.onLEDeviceConnected(bluetoothDevice);
	}

	@Override
	public void onLEDeviceDisconnected(BluetoothDevice device) {
		Message msg = Message.obtain(owner.bleHandler, 4);
		Bundle bundle = new Bundle();
		bundle.putParcelable(Note2BleConnector.KEY_DEVICE, device);
		msg.setData(bundle);
		owner.bleHandler.sendMessage(msg);
		super.onLEDeviceDisconnected(device);
	}

	@Override
	public void onDiscoverCharacteristics(BluetoothDevice deviceRemote) {

		Message msg = Message.obtain(owner.bleHandler, 6);
		Bundle bundle = new Bundle();
		bundle.putParcelable(Note2BleConnector.KEY_DEVICE, deviceRemote);
		msg.setData(bundle);
		owner.bleHandler.sendMessage(msg);
		super.onDiscoverCharacteristics(deviceRemote);
	}

}

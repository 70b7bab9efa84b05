/*
 * Service subclass that forwards characteristic notifications and write completions to the owning
 * service's handler. A notification becomes message 7 carrying the owner's current device, the
 * characteristic UUID and its bytes. A completed write becomes message 8 with no data.
 */
package com.ixtanix.ble.samsung;

import android.os.Bundle;
import android.os.Message;

import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientService;

class Note2GATTService extends BluetoothLEClientService {

	private Note2BleService owner;

	public Note2GATTService(Note2BleService ctl, String serviceUUID128) {
		super(serviceUUID128);
		this.owner = ctl;
	}

	// ------------------------------------------------------------------------
	// Overriding BluetoothLEClientService methods
	// ------------------------------------------------------------------------
	/**
	 * Called when (Write) the Client Config Descriptor is completed
	 */
	@Override
	public void onWriteClientConfigDesc(BluetoothLEClientChar gattChar,
			String curValue) {
		gattChar.getCharUUID();
		// A finished client config write is passed to the base discovery callback rather than to
		// onWriteClientConfigDesc.
		super.onDiscoverCharacteristics(gattChar);
	}

	@Override
	public void onDiscoverCharacteristics(BluetoothLEClientChar gattChar) {

		super.onDiscoverCharacteristics(gattChar);
	}

	@Override
	public void onWatcherValueChanged(final BluetoothLEClientChar gattChar) {

		String UUID = gattChar.getCharUUID();
		byte[] data = gattChar.getCharVaule();

		// A null UUID is replaced so the bundle always holds a string under KEY_UUID.
		if (UUID == null)
			UUID = "";
		Message msg = Message.obtain(owner.bleHandler, 7);
		Bundle bundle = new Bundle();
		// This is the service's current device rather than the notifying one, and it is null once
		// disconnect has cleared it.
		bundle.putParcelable(Note2BleConnector.KEY_DEVICE, owner.device);
		bundle.putString(Note2BleConnector.KEY_UUID, UUID);
		bundle.putByteArray(Note2BleConnector.KEY_DATA, data);

		msg.setData(bundle);
		owner.bleHandler.sendMessage(msg);
		super.onWatcherValueChanged(gattChar);
	}

	@Override
	public void onWriteCharValue(final BluetoothLEClientChar gattChar,
			String curValue) {

		Message msg = Message.obtain(owner.bleHandler, 8);
		owner.bleHandler.sendMessage(msg);
		super.onWriteCharValue(gattChar, curValue);
	}
}

/*
 * Bound service that drives BLE through the com.samsung.bluetoothle profile and service classes.
 * onCreate registers a single Note2GATTService for the custom service UUID with a
 * Note2GATTProfile. Those two subclasses post connection, discovery, data and write events to
 * bleHandler. Connecting goes through bonding: the old bond is removed, the remote device is set
 * and a new bond is created. The device and watcherRegistered fields hold the state of the current
 * link.
 */
package com.ixtanix.ble.samsung;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.ixtanix.util.Log;
import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientService;

import java.util.ArrayList;

public class Note2BleService extends Service {
	/**
	 * The UUIDs are kept as strings because the vendor service and lookup calls take String UUIDs.
	 */
	public static final String UUID128_SERVICE = "000018f0-0000-1000-8000-00805f9b34fb";
	public static final String UUID128_CHAR = "00002af0-0000-1000-8000-00805f9b34fb";

	Note2GATTService gattService;
	Note2GATTProfile gattProfile;
	Handler bleHandler;
	final IBinder binder=new BleBinder();
	private BluetoothAdapter adapter = null;
	/**
	 * The device whose bond creation last succeeded; Note2GATTService reads it to tag received
	 * data.
	 */
	BluetoothDevice device = null;
	/**
	 * Keeps registerWatcher and unregisterWatcher paired, so neither runs twice in a row.
	 */
	boolean watcherRegistered = false;

	public void onCreate() {
		// If the adapter is null, then Bluetooth is not supported
		if (adapter == null) {
			adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null) {
				// Without an adapter, gattProfile and gattService stay null.
				return;
			}
		}
		Context context = getApplicationContext();
		gattProfile = new Note2GATTProfile(context, this);
		gattService = new Note2GATTService(this, UUID128_SERVICE);

		ArrayList<BluetoothLEClientService> arrGatts = new ArrayList<BluetoothLEClientService>();
		arrGatts.add(gattService);
		gattProfile.registerLEProfile(arrGatts);
	}

	@Override
	public void onDestroy() {
		// A null profile means onCreate returned early, so there is nothing to unregister.
		if (gattProfile == null) {
			super.onDestroy();
			return;
		}

		// profile state 2: connected
		if (getProfileState() == 2
				&& device != null) {
			disconnect(device);
		}

		gattProfile.unregisterLEProfile();
		gattProfile.finish();
		super.onDestroy();
	}

	public int getProfileState() {
		return gattProfile.getLEProfileState();
	}

	/**
	 * Returns createBond's result; the actual connection is reported later as message 3 by
	 * Note2GATTProfile.
	 */
	public boolean connect(BluetoothDevice dev) {

		adapter.getBondedDevices();
		boolean result = false;

		Note2BleConnector.removeBond(dev);
		gattProfile.setRemoteDevice(dev);
		if (!Note2BleConnector.createBond(dev)) {
			result= false;
		} else {
			device = dev;
			result= true;
		}

		return result;
	}
	public boolean isBondOff(BluetoothDevice  dev) {
		if (  dev.getBondState() == BluetoothDevice.BOND_NONE ) {
			return true;
		}
		return false;
	}

	public void disconnect(BluetoothDevice dev) {

		// This is a reference comparison, so a different BluetoothDevice object for the same
		// address leaves device set.
		if (dev == device)
			device = null;

		// profile state 2: connected
		if (getProfileState() == 2
				&& dev != null) {
			// The watcher is dropped before disconnecting, and the bond is removed afterwards, so
			// the next connect starts unbonded.
			unregisterWatcher();
			gattProfile.disconnectLEDevice(dev);
			Note2BleConnector.removeBond(dev);

			// no callback func
			try {
				// The fixed 300 ms wait blocks the calling thread.
				Thread.sleep(300);
			} catch (Exception e) {
				Log.info(e.getMessage());
			}
		}

	}

	public boolean send(BluetoothDevice dev, byte[] data) {

		// Returns true once the characteristic is found, whatever writeCharValue returns;
		// completion is reported as message 8.
		BluetoothLEClientChar gattChar = getCharByUUID(dev, UUID128_CHAR);
		if (gattChar == null) {
			return false;
		}
		gattChar.setCharValue(data);
		writeCharValue(gattChar);
		return true;
	}

	public BluetoothLEClientChar getCharByUUID(BluetoothDevice dev, String uuid) {
		return gattService.getCharbyUUID(dev, uuid);
	}

	public ArrayList<BluetoothLEClientChar> getAllChars(BluetoothDevice dev) {
		ArrayList<BluetoothLEClientChar> arrChars = gattService.getAllChars(dev);
		return arrChars;
	}

	public int writeCharValue(BluetoothLEClientChar gattChar) {
		int result;
		result = gattService.writeCharValue(gattChar,
				1);

		return result;
	}

	public int writeClientConfigDesc(BluetoothLEClientChar gattChar) {
		return gattService.writeClientConfigDesc(gattChar);
	}

	public void discoverProfileChars(BluetoothDevice dev) {
		gattProfile.discoverCharacteristics(dev);
	}

	public void discoverServiceChars(BluetoothDevice dev) {
		gattService.discoverCharacteristics(dev);

	}

	public void registerWatcher() {
		// gattProfile and gattService are set together in onCreate, so checking the profile also
		// covers the service.
		if (gattProfile != null && watcherRegistered != true) {
			gattService.registerWatcher();
			watcherRegistered = true;
		}
	}

	public void unregisterWatcher() {
		if (gattProfile != null && watcherRegistered == true) {
			gattService.unregisterWatcher();
			watcherRegistered = false;
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void setHandler(Handler handler) {
		this.bleHandler = handler;
	}

	class BleBinder extends Binder{  
	     public Note2BleService getService(){
	         return Note2BleService.this;
	     }  
	 } 
	
}

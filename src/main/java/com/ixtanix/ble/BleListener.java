/*
 * Callbacks that BleConnector forwards to one registered listener for init, scan, connection and
 * received-data events.
 */
package com.ixtanix.ble;

/**
 * BLE监听器
 */
public interface BleListener {
	public void initFinished();

	public void scanFinished();

	public void foundDevice(BleDevice device);

	public void onDeviceConnected(boolean success);

	public void onDeviceDisconnected();

	public void recv(byte[] recvBytes);
	
	public void btClosed(); 
}

/*
 * Found-device record holding only its name, which BleConnector uppercases on dispatch.
 */
package com.ixtanix.ble;

/**
 * 发现设备
 */
public class BleDevice {

	public BleDevice(String name) {
		super();
		this.name = name;
	}

	public String name;

}

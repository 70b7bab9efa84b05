/*
 * Holds the data for one scan result entry: a BleDevice together with a user name, two device
 * bitmaps and a pedometer id. Each value is read and written through a plain getter and setter
 * pair with no checks.
 */
package com.valdatec.app.ui.support;

import android.graphics.Bitmap;

import com.ixtanix.ble.BleDevice;

public class ScanResult {
	public BleDevice getDev() {
		return mDev;
	}
	public void setDev(BleDevice dev) {
		this.mDev = dev;
	}
	public String getUserName() {
		return mUserName;
	}
	public void setUserName(String strUserName) {
		this.mUserName = strUserName;
	}
	public Bitmap getDeviceImage() {
		return mDeviceImage;
	}
	public void setDeviceImage(Bitmap bmpDeviceImage) {
		this.mDeviceImage = bmpDeviceImage;
	}
	public Bitmap getDeviceImage2X() {
		return mDeviceImage2X;
	}
	public void setDeviceImage2X(Bitmap bmpDeviceImage2X) {
		this.mDeviceImage2X = bmpDeviceImage2X;
	}
	public int getPedometerId() {
		return mPedometerId;
	}
	public void setPedometerId(int iPedometerId) {
		this.mPedometerId = iPedometerId;
	}
	private BleDevice mDev;
	private String mUserName;
	private Bitmap mDeviceImage;
	private Bitmap mDeviceImage2X;
	/**
	 * Stays 0 until setPedometerId is called.
	 */
	private int mPedometerId;
}

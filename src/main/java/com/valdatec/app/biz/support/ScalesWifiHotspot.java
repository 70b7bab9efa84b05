package com.valdatec.app.biz.support;

/**
 * Describes one Wi-Fi hotspot. Signal strength and channel are plain ints with no range check and
 * stay 0 until set. mEncrpyt, mAuth and mNetworkType are free strings with no fixed set of values.
 */
public class ScalesWifiHotspot {
	/*
	 * 热点ssid
	 */
	private String mSsid;
	/*
	 * 热点mac
	 */
	private String mMac;
	/*
	 * 信号强度
	 */
	private int mRssi;
	private int mChannel;
	private String mEncrpyt;
	private String mAuth;
	private String mNetworkType;
	/**
	 * @return the mSsid
	 */
	public String getSsid() {
		return mSsid;
	}
	/**
	 * @param strSsid the mSsid to set
	 */
	public void setSsid(String strSsid) {
		this.mSsid = strSsid;
	}
	/**
	 * @return the mMac
	 */
	public String getMac() {
		return mMac;
	}
	/**
	 * @param strMac the mMac to set
	 */
	public void setMac(String strMac) {
		this.mMac = strMac;
	}
	/**
	 * @return the mRssi
	 */
	public int getRssi() {
		return mRssi;
	}
	/**
	 * @param iRssi the mRssi to set
	 */
	public void setRssi(int iRssi) {
		this.mRssi = iRssi;
	}
	/**
	 * @return the mChannel
	 */
	public int getChannel() {
		return mChannel;
	}
	/**
	 * @param iChannel the mChannel to set
	 */
	public void setChannel(int iChannel) {
		this.mChannel = iChannel;
	}
	/**
	 * @return the mEncrpyt
	 */
	public String getEncrpyt() {
		return mEncrpyt;
	}
	/**
	 * @param strEncrpyt the mEncrpyt to set
	 */
	public void setEncrpyt(String strEncrpyt) {
		this.mEncrpyt = strEncrpyt;
	}
	/**
	 * @return the mAuth
	 */
	public String getAuth() {
		return mAuth;
	}
	/**
	 * @param strAuth the mAuth to set
	 */
	public void setAuth(String strAuth) {
		this.mAuth = strAuth;
	}
	/**
	 * @return the mNetworkType
	 */
	public String getNetworkType() {
		return mNetworkType;
	}
	/**
	 * @param strNetworkType the mNetworkType to set
	 */
	public void setNetworkType(String strNetworkType) {
		this.mNetworkType = strNetworkType;
	}
	
}

package com.valdatec.app.biz.support;

/**
 * Holds the network name and password for the scale. Both are stored as given and stay null until
 * set.
 */
public class ScalesNetConfig {
	private String mSsid;
	private String mPassword;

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
	 * @return the mPassword
	 */
	public String getPassword() {
		return mPassword;
	}

	/**
	 * @param strPassword the mPassword to set
	 */
	public void setPassword(String strPassword) {
		this.mPassword = strPassword;
	}

}

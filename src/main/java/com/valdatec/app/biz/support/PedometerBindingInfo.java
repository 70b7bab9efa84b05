package com.valdatec.app.biz.support;

/**
 * Holds one binding between a user and a pedometer. Setters store values as given, with no checks.
 * The binding time is kept as a string, so its format is whatever the caller supplies. Unset
 * fields are null or 0.
 */
public class PedometerBindingInfo {
    /*
     * 用户的ID
     */
    private String mUserId;
    /*
     * 用户名
     */
    private String mUserName;
    /*
     * 计步器的ID
     */
    private int mPedometerId;
    /*
     * 计步器的绑定时间
     */
    private String mBindingTime;

    /**
	 * @return the mUserId
	 */
    public String getUserId() {
        return mUserId;
    }

	/**
	 * @param strUserId the mUserId to set
	 */
    public void setUserId(String strUserId) {
        this.mUserId = strUserId;
    }

	/**
	 * @return the mUserName
	 */
    public String getUserName() {
        return mUserName;
    }

	/**
	 * @param strUserName the mUserName to set
	 */
    public void setUserName(String strUserName) {
        this.mUserName = strUserName;
    }

	/**
	 * @return the mPedometerId
	 */
    public int getPedometerId() {
        return mPedometerId;
    }

	/**
	 * @param iPedometerId the mPedometerId to set
	 */
    public void setPedometerId(int iPedometerId) {
        this.mPedometerId = iPedometerId;
    }

	/**
	 * @return the mBindingTime
	 */
    public String getBindingTime() {
        return mBindingTime;
    }

	/**
	 * @param strBindingTime the mBindingTime to set
	 */
    public void setBindingTime(String strBindingTime) {
        this.mBindingTime = strBindingTime;
    }

}

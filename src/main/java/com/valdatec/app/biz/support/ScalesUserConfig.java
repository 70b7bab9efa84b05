package com.valdatec.app.biz.support;

/**
 * Pairs a user ID with a weight. The weight is a whole int with no unit or range check.
 */
public class ScalesUserConfig {
	/*
	 * 用户ID
	 */
	private String mUserId;
	/*
	 * 体重
	 */
	private int mWeight;
	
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
	 * @return the mWeight
	 */
	public int getWeight() {
		return mWeight;
	}
	
	/**
	 * @param iWeight the mWeight to set
	 */
	public void setWeight(int iWeight) {
		this.mWeight = iWeight;
	}
	
}

package com.valdatec.app.biz.support;

import android.graphics.Bitmap;

/**
 * Holds the content of one share: title, intro, image link, page link, type and an in-memory
 * Bitmap. The Bitmap reference itself is stored, not a copy, so recycling it elsewhere also
 * affects this object. Every field stays null until set.
 */
public class ShareInfo {
	private String mTitle;
	
	private String mIntro;
	
	private String mImageUrl;
	
	private String mPageUrl;
	
	private String mType;
	
	private Bitmap mImage;

	/**
	 * @return the mTitle
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * @param strTitle the mTitle to set
	 */
	public void setTitle(String strTitle) {
		this.mTitle = strTitle;
	}

	/**
	 * @return the mIntro
	 */
	public String getIntro() {
		return mIntro;
	}

	/**
	 * @param strIntro the mIntro to set
	 */
	public void setIntro(String strIntro) {
		this.mIntro = strIntro;
	}

	/**
	 * @return the mImageUrl
	 */
	public String getImageUrl() {
		return mImageUrl;
	}

	/**
	 * @param strImageUrl the mImageUrl to set
	 */
	public void setImageUrl(String strImageUrl) {
		this.mImageUrl = strImageUrl;
	}

	/**
	 * @return the mPageUrl
	 */
	public String getPageUrl() {
		return mPageUrl;
	}

	/**
	 * @param strPageUrl the mPageUrl to set
	 */
	public void setPageUrl(String strPageUrl) {
		this.mPageUrl = strPageUrl;
	}

	/**
	 * @return the mType
	 */
	public String getType() {
		return mType;
	}

	/**
	 * @param strType the mType to set
	 */
	public void setType(String strType) {
		this.mType = strType;
	}

	/**
	 * @return the mImage
	 */
	public Bitmap getImage() {
		return mImage;
	}

	/**
	 * @param bmpImage the mImage to set
	 */
	public void setImage(Bitmap bmpImage) {
		this.mImage = bmpImage;
	}
	
}

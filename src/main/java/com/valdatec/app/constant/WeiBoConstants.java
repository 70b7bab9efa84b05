/*
 * Holds the Weibo app key and the OAuth authorization redirect address.
 */
package com.valdatec.app.constant;

public class WeiBoConstants {

	public static final String APP_KEY      = "YOUR_WEIBO_APP_KEY"; // weibo app key

	/**
	 * 微博授权回调地址
	 */
	public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
}

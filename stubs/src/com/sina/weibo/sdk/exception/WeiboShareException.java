// Stand-in for the Sina Weibo share SDK (not served by any registry):
// thrown when the share environment check fails.
package com.sina.weibo.sdk.exception;

public class WeiboShareException extends Exception {
}

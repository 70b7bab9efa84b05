// Stand-in for the Sina Weibo share SDK (not served by any registry):
// the API object the app shares through.
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.exception.WeiboShareException;

public interface IWeiboShareAPI {

    /** True when a Weibo app able to share is installed. */
    boolean checkEnvironment(boolean showDownloadDialog) throws WeiboShareException;

    void registerApp();

    boolean isWeiboAppSupportAPI();

    int getWeiboAppSupportAPI();

    void sendRequest(SendMultiMessageToWeiboRequest request);
}

// Stand-in for the Sina Weibo share SDK (not served by any registry):
// a phone with a Weibo app installed; requests the app sends are kept in sentRequests.
package com.sina.weibo.sdk.api.share;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class WeiboShareSDK {

    /** API level of the installed Weibo app: high enough for text+image posts. */
    private static final int SUPPORT_API = 10351;

    /** App key last registered with registerApp. */
    public static String registeredAppKey;
    /** Requests sent to Weibo, oldest first. */
    public static final List<SendMultiMessageToWeiboRequest> sentRequests =
            new ArrayList<SendMultiMessageToWeiboRequest>();

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new WeiboApi(appKey);
    }

    private static class WeiboApi implements IWeiboShareAPI {

        private final String appKey;

        WeiboApi(String appKey) {
            this.appKey = appKey;
        }

        @Override
        public boolean checkEnvironment(boolean showDownloadDialog) {
            // Always true, and showDownloadDialog is ignored; the Weibo SDK checks the installed
            // app and can throw WeiboShareException.
            return true;
        }

        @Override
        public void registerApp() {
            registeredAppKey = appKey;
        }

        @Override
        public boolean isWeiboAppSupportAPI() {
            return true;
        }

        @Override
        public int getWeiboAppSupportAPI() {
            return SUPPORT_API;
        }

        @Override
        public void sendRequest(SendMultiMessageToWeiboRequest request) {
            // Only recorded here; the Weibo SDK hands the request to the Weibo app.
            sentRequests.add(request);
        }
    }
}

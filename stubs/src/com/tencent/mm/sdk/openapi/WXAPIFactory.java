// Stand-in for the WeChat open SDK (not served by any registry):
// a phone with WeChat installed; requests the app sends are kept in sentReqs, and what WeChat
// would send to the app is put into an Intent with buildIntent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {

    private static final String EXTRA_MESSAGE = "wx_message";
    /** API level of the installed WeChat: high enough for timeline sharing. */
    private static final int SUPPORT_API = 0x21020001;

    /** App id last passed to registerApp. */
    public static String registeredAppId;
    /** Requests sent to WeChat, oldest first. */
    public static final List<BaseReq> sentReqs = new ArrayList<BaseReq>();

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        // appId and checkSignature are ignored; registeredAppId is set only by registerApp.
        return new WXApi();
    }

    /** An intent as WeChat would start the app's entry activity with, carrying a request. */
    public static Intent buildIntent(BaseReq req) {
        return new Intent().putExtra(EXTRA_MESSAGE, req);
    }

    /** The same, carrying a response to an earlier request. */
    public static Intent buildIntent(BaseResp resp) {
        return new Intent().putExtra(EXTRA_MESSAGE, resp);
    }

    private static class WXApi implements IWXAPI {

        @Override
        public void registerApp(String appId) {
            registeredAppId = appId;
        }

        @Override
        public boolean isWXAppInstalled() {
            // Always true; the WeChat SDK checks whether the app is installed.
            return true;
        }

        @Override
        public int getWXAppSupportAPI() {
            return SUPPORT_API;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            // Only recorded, and always true; the WeChat SDK launches WeChat instead.
            sentReqs.add(req);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Serializable message = intent.getSerializableExtra(EXTRA_MESSAGE);
            if (message instanceof BaseReq) {
                handler.onReq((BaseReq) message);
                return true;
            }
            if (message instanceof BaseResp) {
                handler.onResp((BaseResp) message);
                return true;
            }
            return false;
        }
    }
}

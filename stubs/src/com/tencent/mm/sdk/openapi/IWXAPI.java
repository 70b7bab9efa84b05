// Stand-in for the WeChat open SDK (not served by any registry):
// the API object the app talks to WeChat through.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    void registerApp(String appId);

    boolean isWXAppInstalled();

    int getWXAppSupportAPI();

    boolean sendReq(BaseReq req);

    /** Passes a request or response carried by the intent to the handler; false if none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}

// Stand-in for the WeChat open SDK (not served by any registry):
// WeChat asks the app to show a message (e.g. an invite tapped in a chat).
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class ShowMessageFromWX {

    public static class Req extends BaseReq {
        public WXMediaMessage message;

        @Override
        public int getType() {
            return 4;
        }
    }
}

// Stand-in for the WeChat open SDK (not served by any registry):
// app data media object (the invite info travels in extInfo).
package com.tencent.mm.sdk.modelmsg;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {

    public String extInfo;
}

// Stand-in for the WeChat open SDK (not served by any registry):
// the message carried by a share or shown from WeChat.
package com.tencent.mm.sdk.modelmsg;

import java.io.Serializable;

public class WXMediaMessage implements Serializable {

    /** What the message carries: a web page, an image or app data. */
    public interface IMediaObject extends Serializable {
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}

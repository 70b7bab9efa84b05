// Stand-in for the Sina Weibo share SDK (not served by any registry):
// a Weibo post made of text and an image.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

    public TextObject textObject;
    public ImageObject imageObject;
}

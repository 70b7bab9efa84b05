// Stand-in for the Sina Weibo share SDK (not served by any registry): text part of a Weibo post.
package com.sina.weibo.sdk.api;

public class TextObject {

    public String text;
}

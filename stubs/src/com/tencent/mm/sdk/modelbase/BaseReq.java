// Stand-in for the WeChat open SDK (not served by any registry): request base class.
package com.tencent.mm.sdk.modelbase;

import java.io.Serializable;

public abstract class BaseReq implements Serializable {

    public String transaction;

    /** Kind of request, read by the app's event handler. */
    public abstract int getType();
}

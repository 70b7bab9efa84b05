// Stand-in for the WeChat open SDK (not served by any registry): response base class.
package com.tencent.mm.sdk.modelbase;

import java.io.Serializable;

public abstract class BaseResp implements Serializable {

    public interface ErrCode {
        /**
         * Only ERR_OK here; the WeChat SDK also defines negative error codes.
         */
        int ERR_OK = 0;
    }

    public int errCode;
}

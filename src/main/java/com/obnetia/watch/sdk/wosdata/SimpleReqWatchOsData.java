/*
 * A request with no parameters: it inherits the null getParam, so its data is only the one type
 * byte.
 */
package com.obnetia.watch.sdk.wosdata;

/**
 * 简单请求,例如请求查询电量,此类请求包里面只有一个字节的请求类型
 */
public class SimpleReqWatchOsData extends ReqWatchOsData {
    /**
     * @param type 请求的类型
     */
    public SimpleReqWatchOsData(WOS_DATA_TYPE type) {
        super(type);
    }

}

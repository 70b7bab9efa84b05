/*
 * Base for requests the phone sends to the watch: getData writes the request type as one byte and
 * then appends whatever getParam returns, so subclasses only supply the parameter bytes.
 * WOS_DATA_TYPE maps each request kind to its code, which WosDataBuilder also uses to recognise
 * replies.
 */
package com.obnetia.watch.sdk.wosdata;

import android.util.Log;

/**
 * 手机向手环请求数据
 * 分 无参数请求 有参数请求
 *
 */

public abstract class ReqWatchOsData {

    private WOS_DATA_TYPE type;

    /**
     * @param type 请求的类型
     */
    protected ReqWatchOsData(WOS_DATA_TYPE type) {
        this.type = type;
    }

    public WOS_DATA_TYPE getType() {
        return type;
    }

    /**
     * 返回当前命令特有的参数数据,由子类重写
     *
     * @return byte[]
     */
    protected byte[] getParam() {
        // Null means the request has no parameters, and getData then sends only the type byte.
        return null;
    }

    /**
     * 返回请求数据:类型字节加上参数
     *
     * @return byte[]
     */
    public byte[] getData() {
        BytesWriteHelper wHelper = new BytesWriteHelper();
        wHelper.write((byte) type.type);
        byte[] params = getParam();
        if (params != null) {
            Log.i(getClass().getSimpleName(), "getData: params=" + params);
            wHelper.write(params);
        }
        return wHelper.toBytes();
    }

    /**
     * 手环请求系统数据类型
     */
    public enum WOS_DATA_TYPE {
        DT_POWER(1),//查询电量,
        DT_LOCAL_BLE(2),//本机蓝牙
        DT_WATCH_DID(3),//手表id
        DT_USER_BIND(4),//用户是否绑定手表
        DT_ALTITUDE(20),//高度
        DT_AIR_PRESSURE(21),//气压
        DT_TEMPERATURE(22),//温度
        DT_SPORT(50);

        /**
         * Sent as a single byte, so codes need to fit in 0..255.
         */
        public final int type;

        WOS_DATA_TYPE(int type) {
            this.type = type;
        }
    }
}

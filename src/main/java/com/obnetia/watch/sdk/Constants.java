/*
 * Shared keys for the broadcast protocol between a host app, the phone client app and the watch:
 * intent action names, intent extra keys, the private cache file name, registration result codes
 * and enums for connection state and send acknowledgements. ObnetiaKitHandle puts and reads every
 * extra under these strings, so both sides must use exactly the same values. The registration
 * codes are negative so that none of them equals 0, which handleUuid reads as a missing status and
 * ignores.
 */
package com.obnetia.watch.sdk;

public final class Constants {
    /**
     * Name of the file in app-private storage that holds the serialized linkId-to-registration
     * map.
     */
    public static final String NAME_OBNETIA_CACHE = "name_obnetia_cache";
    //注册App的UUID成功
    public final static int REGISTE_UUID_SUCCESS = -1;
    //注册APP的UUID时,无网络
    public final static int REGISTE_UUID_NET_INVALID = -2;
    //注册APP的UUID时,失败
    public final static int REGISTE_UUID_FAILED = -3;
    //连接状态枚举值
    public enum CONN_STATE {
        //未安装手机客户端APP
        CS_NO_INSTALL(1),
        //手机客户端APP未启动
        CS_NO_STARTED(2),
        //手机客户端APP未绑定手表
        CS_NO_PAIRED(3),
        //手机蓝牙未开启
        CS_BLE_UNENABLE(4),
        //已断开连接
        CS_DISCONNECTED(5),
        //正在连接
        CS_CONNECTING(6),
        //已连接
        CS_CONNECTED(7);
        /**
         * getObnetiaConnState resolves a state with valueOf, so the provider must report the
         * constant's name, e.g. CS_CONNECTED, not the number 7.
         */
        public final int state;

        private CONN_STATE(int state) {
            this.state = state;
        }
    }

    //发送数据后收到的ACK的自定义错误代码枚举
    public enum CODE_SEND_ACK {
        //数据正常发送
        ACK_SEND_SUCCESS(1),
        //APP和手表间数据连接不可用
        ACK_EC_INVALID_CONNETION(2),
        //APP向手表发送数据失败
        ACK_EC_SEND(3),
        //APP发送数据超时
        ACK_EC_TIMEOUT(4),
        //APP状态错误
        ACK_EC_STATUS(5);
        /**
         * handleACK maps the ack_ec string extra with valueOf, so the watch side must send the
         * constant's name; this number is not what gets matched.
         */
        public final int error_code;

        private CODE_SEND_ACK(int error_code) {
            this.error_code = error_code;
        }
    }

    /**
     * APP向手表发送数据广播;APP---->手表
     */
    public static final String INTENT_APP_SEND = "com.obnetia.action.app.SEND";

    /**
     * 手表向Android设备发送ACK广播,{@link #INTENT_APP_SEND}APP返回处理结果;手表---->APP
     */
    public static final String INTENT_APP_RECEIVE_ACK = "com.obnetia.action.app.RECEIVE_ACK";

    /**
     * APP注册UUID的广播;APP---->系统
     */
    public static final String INTENT_APP_REGISTE_UUID = "com.obnetia.action.app.INTENT_APP_REGISTE_UUID";

    /**
     * 系统返回APP的UUID注册结果,{@link #INTENT_APP_REGISTE_UUID}APP注册uuid;系统---->APP
     */
    public static final String INTENT_APP_RECEIVE_UUID = "com.obnetia.action.app.INTENT_APP_RECEIVE_UUID";

    /**
     * 手表返回数据,手表----->APP
     */
    public static final String INTENT_APP_RECEIVE_DATA = "com.obnetia.action.app.RECEIVE_DATA";

    /**
     * 蓝牙连接状态变化广播
     */
    public static final String INTENT_APP_RECEIVE_BLE_CONN_STATE = "com.obnetia.action.app.RECEIVE_BLE_CONN_STATE";

    //包名
    public static final String PACKETNAME_FORM = "packetname_form";
    //ble链路ID
    public static final String UUID_LINKID = "uuid_linkid";
    //手表跟手机App应用匹配KEY
    public static final String UUID_WATCHID = "uuid_watchid";
    //传递给手表的APPID
    public static final String APP_ID_WATCH = "appid_watch";
    /**
     * Boolean extra of the connection-state broadcast; handleBleStateChange reads a missing value
     * as false, meaning disconnected.
     */
    public static final String BLE_CONN_STATE = "ble_conn_state";
    //App注册结果的状态码
    public static final String APP_REGISTE_UUID_STATUS = "registe_debug_info";
    //ACK错误码
    public static final String ACK_ERROR_CODE = "ack_ec";
    //收发的数据,byte[]格式
    public static final String MSG_DATA = "msg_data";
    public static final String OS_DATA_SPORT_DAY_NUMS = "os_data_sport_day_nums";
    public static final String OS_DATA_SPORT_BEGIN_DATE = "os_data_sprot_begin_date";
    /**
     * Int extra on an ACK that handleACK only writes to the log, with 0 when absent.
     */
    public static final String DEBUG_STATUS_CODE = "debug_status_code";
}

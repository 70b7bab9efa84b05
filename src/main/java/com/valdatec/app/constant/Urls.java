/*
 * Collects the endpoint addresses the app uses: DataServer builds every HTTP endpoint by appending
 * a path to one of two host strings, and ScalesServer holds the socket address of the scale
 * server. The DataServer fields are constant expressions, so the compiler copies their full text
 * into every class that reads them. Editing a host or path here therefore only reaches callers
 * once those callers are recompiled. ScalesServer differs: its values come from system properties,
 * read once when that nested class is first initialized. Nothing here opens a connection or checks
 * that a path exists on the server.
 */
package com.valdatec.app.constant;

public class Urls {

    public static final class DataServer {

        /**
         * Prefix for every DataServer address except the avatar download. Because HOST is a
         * constant variable, each HOST + path below is folded into one literal at compile time.
         * The two parts are joined with no separator, so LOGIN_URL is HOST immediately followed by
         * /v2/user/login.do, and every path must keep its leading slash.
         */
        private static final String HOST = "http://api.service.example";

        /**
         * The register and reset groups use the same three file names (getVeriCode, checkVeriCode,
         * setPassword). They differ only in the directory, /v2/user/register versus
         * /v2/user/password, so a mix-up between the two groups still produces a well-formed
         * address.
         */
        public static final String REGISTER_SEND_VERIFY_CODE_URL      = HOST
                + "/v2/user/register/getVeriCode.do"; // 注册发送验证码地址
        public static final String REGISTER_CHECK_VERIFY_CODE_URL     = HOST
                + "/v2/user/register/checkVeriCode.do"; // 注册验证验证码地址
        public static final String REGISTER_SET_PASSWORD_URL          = HOST
                + "/v2/user/register/setPassword.do"; // 注册设置密码地址

        public static final String RESET_SEND_VERIFY_CODE_URL         = HOST
                + "/v2/user/password/getVeriCode.do"; // 重置发送验证码地址
        public static final String RESET_CHECK_VERIFY_CODE_URL        = HOST
                + "/v2/user/password/checkVeriCode.do"; // 重置验证验证码地址
        public static final String RESET_SET_PASSWORD_URL             = HOST
                + "/v2/user/password/setPassword.do"; // 重置设置密码地址


        public static final String LOGIN_URL                          = HOST
                + "/v2/user/login.do"; // 登录
        public static final String VALIDATE_PASSWORD_URL              = HOST
                + "/v2/user/checkPassword.do"; // 校验用户输入密码是否正确
        public static final String MODIFY_PASSWORD_URL                = HOST
                + "/v2/user/updatePassword.do"; // 修改密码

        public static final String GET_APP_NEW_VERSION_URL            = HOST
                + "/v2/upgrade/app/latestInfo.do"; // 检测是否有新版本

        public static final String QUERY_SPORT_DATA_URL               = HOST
                + "/v2/pedometer/data/dateTypes.do"; // 获取运动数据
        /**
         * The phone and watch uploads sit in the same pedometer data directory and differ only in
         * the last path segment. Nothing here chooses between them; the caller picks the constant.
         */
        public static final String UPLOAD_PEDOMETER_SPORT_DATA_URL    = HOST
                + "/v2/pedometer/data/upload.do"; // 上传运动数据
        public static final String UPLOAD_PEDOMETER_SPORT_DATA_URL_WATCH    = HOST
                + "/v2/pedometer/data/watchupload.do"; // 上传运动数据 手表

        public static final String UPDATE_DAY_GOAL_URL                = HOST
                + "/v2/pedometer/goal/set.do"; // 更新运动目标

        public static final String QUERY_SPORT_DATA_STATISTICS_URL    = HOST
                + "/v2/pedometer/data/detail.do"; // 查询运动数据明细
        
        public static final String QUERY_DAY_ACTIVE_TIME_URL          = HOST
                + "/v2/pedometer/data/activityTimes.do"; // 查询当日活动时间

        public static final String QUERY_FRIEND_DAY_STEPS_URL         = HOST
                + "/v2/pedometer/data/friendDaySteps.do"; // 好友当日步数
        public static final String QUERY_FRIEND_RANKING_URL           = HOST
                + "/v2/pedometer/data/7dayStepRanking.do"; // 获得步数排行榜

        public static final String SEARCH_USER_URL                    = HOST
                + "/v2/user/search.do"; // 寻找用户
        public static final String ADD_FRIEND_URL                     = HOST
                + "/v2/friend/add.do"; // 添加好友
        public static final String AGREE_FRIEND_URL                   = HOST
                + "/v2/friend/agree.do"; // 同意好友申请
        public static final String REFUSE_FRIEND_URL                  = HOST
                + "/v2/friend/refuse.do"; // 拒绝好友申请
        public static final String DELETE_FRIEND_URL                  = HOST
                + "/v2/friend/delete.do"; // 删除好友
        public static final String QUERY_RECENT_FRIEND_RELATIONS      = HOST
                + "/v2/friend/getLastFriends.do"; // 最近好友申请    
        public static final String UPDATE_FRIEND_READ_FLAG            = HOST
        + "/v2/friend/updateFriendsReadFlag.do"; // 好友申请相关已读标志更新

        /**
         * 获取Token 
         */
        public static final String GET_TOKEN_URL                      = HOST
        + "/v2/token/getToken.do"; 
        
        
        public static final String QUERY_PERSONAL_INFO_URL            = HOST
                + "/v2/user/getInfo.do"; // 获取个人信息
        public static final String UPDATE_PERSONAL_INFO_URL           = HOST
                + "/v2/user/setInfo.do"; // 更新个人信息
        public static final String CREATE_FAMILY_MEMEBER_ACCOUNT_URL  = HOST
                + "/v2/user/createRelativeAccount.do"; // 创建家庭成员账号
        public static final String QUERY_USER_DEVICE_RELATION_URL = HOST
                + "/v2/user/getUserDev.do";                         //用户与设备的绑定关系 

        public static final String BIND_PEDOMETER_URL                 = HOST
                + "/v2/pedometer/bind.do"; // 绑定计步器
        public static final String QUERY_PEDOMETER_BINDING_INFO_URL   = HOST
                + "/v2/pedometer/getBinding.do"; // 获取计步器绑定信息
        /**
         * Device bind and unbind live under /v2/push rather than /v2/pedometer, unlike the
         * pedometer binding calls around them.
         */
        public static final String UNBIND_DEVICE_URL                  = HOST
                + "/v2/push/unbind.do"; // 解绑设备
        public static final String QUERY_PEDOMETER_CONFIG_URL         = HOST
                + "/v2/pedometer/getConfig.do"; // 获得计步器配置
        public static final String UPDATE_PEDOMETER_CONFIG_URL        = HOST
                + "/v2/pedometer/updateConfig.do"; // 更新计步器配置
        public static final String QUERY_USER_BINDING_PEDOMETER_INFO_URL = HOST
                + "/v2/pedometer/getInfo.do"; // 获取用户绑定的计步器信息
        public static final String BIND_DEVICE_URL                    = HOST
                + "/v2/push/bind.do"; // 绑定设备
        public static final String QUERY_ISSUED_CFG_URL               = HOST
                + "/v2/pedometer/getIssuedConfig.do"; // 下发配置
        public static final String CONFIRM_CONFIG_ISSUED_URL          = HOST
                + "/v2/pedometer/confirmIssuedSuccess.do"; // 确认配置已成功下发
        public static final String QUERY_ALARM_CLOCK_INFO_URL         = HOST
                + "/v2/pedometer/clock/get.do"; // 获得闹钟信息
        public static final String DELETE_ALARM_CLOCK_URL             = HOST
                + "/v2/pedometer/clock/delete.do"; // 删除闹钟
        public static final String UPDATE_ALARM_CLOCK_URL             = HOST
                + "/v2/pedometer/clock/update.do"; // 更新闹钟

        /**
         * The four help-center endpoints use the /cc/customer path on HOST instead of the /v2
         * prefix shared by the rest.
         */
        public static final String HELP_CENTER_GET_MSG_URL            = HOST
                + "/cc/customer/getMsg.do"; // 智能客服系统获取消息

        public static final String HELP_CENTER_SEND_TEXT_MSG_URL      = HOST
                + "/cc/customer/sendText.do"; // 智能客服系统发送消息

        public static final String HELP_CENTER_SEND_PICTURE_MSG_URL   = HOST
                + "/cc/customer/sendPic.do"; // 智能客服系统发送图片

        public static final String HELP_CENTER_SET_MSG_READED_URL     = HOST
                + "/cc/customer/updateMsgState.do"; // 把消息设置成已读消息

        public static final String BIND_WATCH_URL                     = HOST
                + "/v2/pedometer/bindwatch.do"; // 手表绑定

        
        public static final String WX_INVITE_FRIEND_URL               = HOST
                + "/v2/friend/agreeInvite.do"; // 微信邀请好友
        
        public static final String SHARE_URL                          = HOST
                + "/v2/share/info.do"; // 分享应用的配置接口
        public static final String FEEDBACK_URL                       = HOST
                + "/v2/feedback/add.do";                       // 反馈

        /**
         * Second host, used only by DOWNLOAD_AVATAR_URL. Avatar uploads still go to HOST, so the
         * two avatar addresses can point at different servers.
         */
        private static final String AVATAR_HOST                       = "http://avatar.service.example";
        public static final String UPLOAD_AVATAR_URL                   = HOST
                + "/v2/user/uploadAvatar.do";                           // 上传头像
        public static final String DOWNLOAD_AVATAR_URL                 = AVATAR_HOST
                                                                              + "/getAvatar.do"; // 下载头像

    }

    public static final class ScalesServer {

        /**
         * System.getProperty runs once, in the static initializer of ScalesServer, so setting
         * scales.address after this class is first touched has no effect. Without the property,
         * the fixed default is used. Unlike the DataServer fields, this is not a compile-time
         * constant and is not copied into callers.
         */
        public static final String IP = System.getProperty("scales.address", "192.168.26.254");// 体重秤服务器地址
        /**
         * Integer.getInteger returns the default port both when scales.port is unset and when its
         * value cannot be decoded as an integer, so a malformed setting falls back quietly instead
         * of failing.
         */
        public static final int    PORT = Integer.getInteger("scales.port", 3333);

    }
}

/*
 * Holds two groups of plain constants: short string keys that name handlers, such as the main,
 * calorie, weight, history and rank ones, and int codes that name what a message asks for, such as
 * page switches, sync progress, binding and sharing. The int codes run from 0 to 45 with no value
 * repeated and 13 left unused, so a receiver can tell every code apart by value alone.
 */
package com.valdatec.app.constant;

/**
 * @className HandlerMsg
 */
public class HandlerMsg {
    /**
     * The keys are short lowercase tags and need not match the constant name; HANDLER_HISTORY is
     * "his", not "history".
     */
    public static final String HANDLER_MAIN    = "main";
    public static final String HANDLER_CALORIE = "calorie";
    public static final String HANDLER_WEIGHT  = "weight";
    public static final String HANDLER_HISTORY = "his";
    public static final String HANDLER_ME      = "me";
    public static final String HANDLER_RANK    = "rank";
    public static final String HANDLER_PERSON  = "person";
    public static final String HANDLER_TODAY   = "today";
    public static final String HANDLER_SETTING = "setting";
    public static final String HANDLER_ADD_FRIEND = "addFriend";

    /**
     * RANK_SYNC (7) and SYNC_OVER (8) are separate from RANK_SYNC_OVER (19), so a completed
     * ranking sync can arrive under either end code.
     */
    public static final int RANK_SYNC = 7;
    public static final int SYNC_OVER = 8;

    public static final int MSG_SYNC_UPDATE_UI = 14;

    public static final int TODAY_SYNC = 3;// 当页面是今日页面时,从页面数据库无法取得最新（有改变）数据的第一次时
    public static final int HIS_TO_DAY = 4;
    public static final int SET_TO_SETPERSON = 5;
    public static final int SET_TO_DEVICE = 6;
    public static final int TODAY_TO_OTHER = 9;
    public static final int OTHER_TO_TODAY = 10;
    public static final int TODAY_TO_RANK = 11;
    public static final int TODAY_TO_BAND = 12;

    /**
     * These two hold the lowest values, 0 and 1; MAIN_TO_WIGHT is spelled as it stands and must be
     * referenced by that name.
     */
    public static final int MAIN_TO_CALORIE = 0;
	public static final int MAIN_TO_WIGHT = 1;

    public static final int RANK_TO_PERSON = 2;

    public static final int SHARE_RANKING = 15;// 排行分享
    public static final int SHARE_PERSONAL = 16;// 个人信息分享
    public static final int SHARE_HISTORY = 17;

    public static final int PERSONAL_TO_SETHEAD = 18;

    public static final int RANK_SYNC_OVER = 19;// 排行同步数据完成

    public static final int SETTING_TO_ABOUT = 20;// 从setting页面进入about页面
    public static final int SETTING_HIS_INDEX = 21;

    public static final int SET_TO_BAND = 22;
    public static final int TODAY_IS_BANDING = 23;
    public static final int RANK_IS_BANDING = 24;
    public static final int DAY_TO_CALORI_ANALYSE = 25;// 当日页面切换至卡路里分析
    public static final int SETTING_TO_ALARM = 26;// 设置页面进入闹铃界面
    public static final int SHARE_DAY = 27;// 当日页面分享微信
    public static final int DAY_TO_SLEEP_ANALYSE = 28;// 当日页面切换至睡眠分析
    public static final int ADD_FAMILY_MEMBER = 29;// 添加家庭成员
    public static final int ADD_FRIEND_MEMBER = 30;// 添加好友
    public static final int PERSONAL_TO_BAND = 31;// 我的个人页面可以绑定手环
    public static final int MAKE_RANK_TO_NEWFRIEND = 32;// 当排行榜页面定义了新的朋友时，刷新排行榜
    public static final int RANK_TO_NEWFRIEND = 33;// 排行榜为空时，添加新朋友页面

    /**
     * The day sharing targets take 34 to 36 and the rank ones 37 to 39 in the same order: WeChat
     * friend, WeChat moments, then camera.
     */
    public static final int SHARE_DAY_WX = 34;// 当天页面分享给微信好友
    public static final int SHARE_DAY_PYQ = 35;// 当天页面分享给微信朋友圈
    public static final int SHARE_DAY_CAMERA = 36;// 当天页面分享

    public static final int SHARE_RANK_WX = 37;// 排行页面分享给微信好友
    public static final int SHARE_RANK_PYQ = 38;// 排行页面分享给微信朋友圈
    public static final int SHARE_RANK_CAMERA = 39;// 排行页面分享

    public static final int TODAY_TO_NO_SUPPORT = 40;
    public static final int PERSONAL_TO_SETHEIGHT = 41;// 修改身高
    public static final int TMALL_BUY_DEVICE = 42;// 天猫购买设备
    public static final int EXIT_LOGIN_APP = 43;

    /**
     * A new code must take an unused value such as 13 or 46, because every other value from 0 to
     * 45 is already taken.
     */
    public static final int SET_TODAY_GOAL = 44;

    public static final int WEEK_REPORT_MSG = 45;// 周报显示三角箭头

}

/*
 * Defines message module codes: string and int forms of the message type, sender levels 0 to 4,
 * read and send states, a fetch batch size of 13, and a fallback last query time.
 */
package com.valdatec.app.constant;

/**
 * @className MessageConstant
 * @desc 消息模块相关常量
 */
public class MessageConstant {

	/** 【消息】消息类型：普通文本消息 */
	public static final String COMMON_TEXT_MESSAGE_TYPE = "0";

	/** 【消息】消息类型：关键字查询消息 */
	public static final String KEYWORD_TEXT_MESSAGE_TYPE = "1";

	/** 【消息】默认消息最后一次查询时间（查询消息时间为空时默认） */
	public static final String DEFAULT_MSG_LAST_TIME = "0000-00-00 00:00:00";

	/** 【消息】获取消息每次条数 */
	public static final int GET_DB_MSG_COUNT = 13;

	/** 【消息】【发送级别】【0：用户发送，1：自动发送，2：蜜蜜发送，3：组发送，4：推送消息】 */
	public static final int MSG_PROTYPE = 0;
	/**
	 * MSG_PROTYPE and MSG_USER_SENDER both hold 0, so they cannot be told apart by value.
	 */
	public static final int MSG_USER_SENDER = 0;
	public static final int MSG_AUTO_SENDER = 1;
	public static final int MSG_MM_SENDER = 2;
	public static final int MSG_GROUP_SENDER = 3;
	public static final int MSG_PUSH_SENDER = 4;

	/** 【消息】【阅读状态】【0：未阅读，1：已阅读】 */
	public static final int MSG_READ = 1;
	/**
	 * Unread is 0 and read is 1, so a zero or default int reads as unread.
	 */
	public static final int MSG_UNREAD = 0;

	/** 【消息】【发送状态 0：发送失败，1：发送成功，2：正在发送】 */
	public static final int MSG_SEND_FAIL = 0;
	/**
	 * Success is 1 and in progress is 2, so a zero or default int reads as a failed send.
	 */
	public static final int MSG_SEND_SUCCESS = 1;
	public static final int MSG_SEND_ING = 2;

	/** 【消息】【消息类型 0：普通消息 1：关键词消息 2：图片消息 3：URL消息】 */
	public static final int MSG_TYPE_TEXT = 0;
	/**
	 * The int types 0 and 1 match the string types "0" and "1" above for text and keyword
	 * messages, while images (2) and URLs (3) have only int forms.
	 */
	public static final int MSG_TYPE_KEYWORD = 1;
	public static final int MSG_TYPE_IMG = 2;
	public static final int MSG_TYPE_URL = 3;

}

/*
 * Groups UI constants into nested holder classes: the Intent key for the previous page's ID, the
 * int IDs of pages from 0x01 to 0x09, and font sizes for input fields.
 */
package com.valdatec.app.constant;

/**
 * 用户界面显示相关常量
 */
public class UIConsts {

	/**
	 * Intent传递参数时的key
	 */
	public static final class IntentMsg {
		/** 最后一次页面，上一页面的ID */
		public static final String LAST_PAGE_ID = "lastPageId";
	}

	/**
	 * 每个页面的ID（相当于页面的名称）
	 */
	public static final class PageId {
		/** 入口界面 */
		public static final int ENTRY = 0x01;

		/** 引导页界面 */
		public static final int THEME = 0x02;

		/** 主界面 */
		public static final int MAIN = 0x03;

		/** 修改密码界面 */
		public static final int MODIFY_PASSWORD = 0x04;

		/** 注册或更新资料完善界面 */
		public static final int SET_PERSONAL = 0x05;

		/** 完善注册资料界面 */
		public static final int REGISTER_SUPPLY = 0x06;
		

		/** 个人资料界面 */
		public static final int PERSONINFO = 0x07;

		/** 添加好友界面 */
		public static final int ADD_FRIEND_MAIN = 0x08;

		/** 添加家庭成员界面 */
		public static final int ADD_FAMILY_MEMBER = 0x09;
	}

	/**
	 * Text the user has typed uses size 24 against a default of 18, so entered text is a third
	 * larger than the default.
	 */
	public static final class InputField {
		/** 输入框中的用户输入时字体大小 */
		public static final float ENTERED_FONT_SIZE = 24f;

		/** 默认的输入框字体大小 */
		public static final float DEFAULT_FONT_SIZE = 18f;
	}

}

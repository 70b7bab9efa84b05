/*
 * Integer result codes kept as named constants: zero means success, negative values cover
 * parameter, token and server failures, and most positive values are grouped by hundreds for
 * account, phone, verification code, user, password, image, friend and pedometer outcomes.
 */
package com.valdatec.app.constant;

public final class BizCodes {

	/**
	 * The private constructor blocks instances, so the class only serves its constants.
	 */
	private BizCodes() {}

	public static final int SUCCESS = 0;

	public static final int LACK_PARAMETER = -1001;

	public static final int PARAMETER_ERROR = -1002;

	/**
	 * INVALID_TOKEN sits at -1, outside the -1000 range the other negative codes use.
	 */
	public static final int INVALID_TOKEN = -1;

	public static final int SERVER_FAIL = -1000;
	
	public static final int RECOVER_TOKEN = 717;
	
	public static final int ACCOUNT_NOT_REGISTER = 1001;
	
	public static final int PHONE_REGISTER_YET = 1100;
	
	public static final int PHONE_NOT_REGISTER = 1101;
	
	public static final int SEND_VERIFY_CODE_FAILURE = 1300;
	
	public static final int VERIFY_CODE_ERROR = 1301;
	
	public static final int RANDOM_CODE_ERROR = 1302;
	
	public static final int USER_NOT_EXIST = 1401;
	
	public static final int PASSWORD_ERROR = 1500;

	public static final int IMAGE_EXTENSION_NOT_SUPPORT = 1600;

	/*
	 * 添加好友的请求不存在
	 */
	public static final int ADD_FRIEND_REQUEST_NOT_EXIST = 1701;
	/**
	 * @Fields MULTI_ADD_FRIEND : 添加一个关联时，如果已经相关的关联请求存在就返回该错误码
	 */
	public static final int MULTI_ADD_FRIEND = 1700;

	/**
	 * Friend codes 1700 to 1705 are declared out of numeric order, so check the whole block before
	 * adding a value.
	 */
	public static final int NOT_BE_FRIEND = 1703;

	public static final int BE_FRIEND_YET = 1702;

	public static final int CANNOT_ADD_SELF_AS_FRIEND = 1704;

	public static final int BE_REFUSED_FRIEND = 1705;

	// 无法分析计步器数据
	public static final int PEDOMETER_DATA_CANNOT_ANALYSIS = 2100;

	/**
	 * @Fields PEDOMETER_NOT_EXIST : 计步器不存在
	 */
	public static final int PEDOMETER_NOT_EXIST = 2000;

	/**
	 * @Fields NOT_BIND_PEDOMETER : 该计步器没有绑定过
	 */
	public static final int NOT_BIND_PEDOMETER = 2001;

	/**
	 * @Fields PEDOMETER_BIND_YET : 该计步器被别人绑定了
	 */
	public static final int PEDOMETER_BIND_YET = 2002;
}

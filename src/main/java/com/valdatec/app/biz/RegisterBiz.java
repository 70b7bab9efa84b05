/*
 * Registers a new account against the server in three steps, each a form POST whose JSON reply
 * carries a business "code" that is returned to the caller. sendVerifyCodeDS asks for a code for a
 * phone. checkVerifyCodeDS checks that code and, on success, keeps the server's "data" string in
 * preferences under "register_random". setPasswordDS then sends that stored value with the
 * password, so it depends on checkVerifyCodeDS having succeeded first. On success it records the
 * new user id and phone in preferences and saves the profile through the two DAOs. Any nonzero
 * code goes through the inherited filterBizCodes together with the reply's "msg".
 */
package com.valdatec.app.biz;

import android.content.Context;

import com.valdatec.app.dao.PersonalInfoDao;
import com.valdatec.app.dao.UserBaseInfoDao;
import com.valdatec.app.db.model.PersonalInfoModel;
import com.valdatec.app.db.model.UserBaseInfoModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.SecurityUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.TimeUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegisterBiz extends BaseBiz {

	/**
	 * Form field names sent in the POST bodies; "random" carries the value kept by
	 * checkVerifyCodeDS.
	 */
	private static final String REQUEST_PHONE = "phone";
	private static final String REQUEST_VERIFY_CODE = "code";
	private static final String REQUEST_RANDOM_CODE = "random";
	private static final String REQUEST_PASSWORD = "password";

	/**
	 * Keys read from the setPassword reply; "token" sits directly in "data", the rest inside its
	 * "userInfo" object.
	 */
	private static final String RESPONSE_TOKEN = "token";
	private static final String RESPONSE_USER_INFO = "userInfo";
	private static final String RESPONSE_UID = "uid";
	private static final String RESPONSE_UNAME = "uname";
	private static final String RESPONSE_AVATAR = "avatar";
	private static final String RESPONSE_SEX = "sex";
	private static final String RESPONSE_HEIGHT = "height";
	private static final String RESPONSE_WEIGHT = "weight";
	private static final String RESPONSE_BIRTHDAY = "birthday";
	private static final String RESPONSE_UPLOAD_LOG = "uploadLog";
	private static final String RESPONSE_REGISTER_TIME = "registTime";
	private static final String RESPONSE_SPORT_START_TIME = "sportStartDate";

	/**
	 * Both stay null after construction when no last-login user id is stored, and are always
	 * reassigned by a successful setPasswordDS before they are used there.
	 */
	private UserBaseInfoDao mUserBaseInfoDao;
	private PersonalInfoDao mPersonalInfoDao;

	public RegisterBiz(Context context) throws ReLoginException {
		super(context);
		String strLastLoginUserId = AppPreferencesUtils
				.getLastLoginUserId(mContext);
		// The DAOs are only built when a user id is already stored. On a first registration they
		// are left null until setPasswordDS stores the new id.
		if (!StringUtils.isNull(strLastLoginUserId)) {
			mPersonalInfoDao = new PersonalInfoDao(mContext);
			mUserBaseInfoDao = new UserBaseInfoDao(mContext);
		}
	}

	/**
	 * Returns 0 when the server accepts the request, otherwise whatever filterBizCodes makes of
	 * the server's code and message. An empty phone is rejected before any network call.
	 */
	public int sendVerifyCodeDS(String strPhone) throws NetworkException,
			NetworkTimeoutException, ServerNotResponseException,
			BusinessException, ReLoginException {
		if (StringUtils.isNull(strPhone)) {
			throw new BusinessException("本地错误，参数strPhone不能为空");
		}

		List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_PHONE, strPhone));

		String strResponse = HttpUtils.postFormForString(mContext,
				"https://api.fitnessapp.example/v2/user/register/getVeriCode.do", listNameValuePairs);
		// A null body is turned into a BusinessException so the JSON parsing below never sees
		// null.
		if (null == strResponse) {
			throw new BusinessException("服务器错误，服务器无返回结果");
		}

		JsonParser jsonParser = new JsonParser();
		JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
		JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();

		// A missing or JSON-null "code" is treated as a protocol mismatch rather than as success
		// or failure.
		if (!jsonObjResponse.has("code")
				|| jsonObjResponse.get("code").isJsonNull()) {
			throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
		}
		int iBizCode = jsonObjResponse.get("code").getAsInt();
		// Only a nonzero code reads "msg"; a 0 reply is returned as is.
		if (iBizCode != 0) {
			String strMsg = jsonObjResponse.get("msg")
					.getAsString();

			iBizCode = filterBizCodes(iBizCode, strMsg);
		}

		return iBizCode;
	}

	/**
	 * Sends phone and code; the returned value follows the same rules as sendVerifyCodeDS.
	 */
	public int checkVerifyCodeDS(
			String strPhone,
			String strVerifyCode) throws NetworkException,
			NetworkTimeoutException, ServerNotResponseException,
			BusinessException, ReLoginException {
		if (StringUtils.isNull(strPhone)) {
			throw new BusinessException("本地错误，参数strPhone不能为空");
		}
		if (StringUtils.isNull(strVerifyCode)) {
			throw new BusinessException("本地错误，参数strVerifyCode不能为空");
		}

		List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_PHONE, strPhone));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_VERIFY_CODE,
				strVerifyCode));

		String strResponse = HttpUtils.postFormForString(mContext,
				"https://api.fitnessapp.example/v2/user/register/checkVeriCode.do", listNameValuePairs);
		if (null == strResponse) {
			throw new BusinessException("服务器错误，服务器无返回结果");
		}

		JsonParser jsonParser = new JsonParser();
		JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
		JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();

		if (!jsonObjResponse.has("code")
				|| jsonObjResponse.get("code").isJsonNull()) {
			throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
		}
		int iBizCode = jsonObjResponse.get("code").getAsInt();
		// On success a non-null "data" string overwrites any earlier "register_random". If "data"
		// is absent, the old value stays and will be sent by setPasswordDS.
		if (iBizCode == 0) {
			if (jsonObjResponse.has("data")
					&& !jsonObjResponse.get("data").isJsonNull()) {
				String strRandom = jsonObjResponse.get("data")
						.getAsString();
				AppPreferencesUtils.putString(mContext,
						"register_random", strRandom);
			}
		} else {
			String strMsg = jsonObjResponse.get("msg")
					.getAsString();

			iBizCode = filterBizCodes(iBizCode, strMsg);
		}

		return iBizCode;
	}

	/**
	 * Sends the password with the stored random value and, on a successful reply that has "data",
	 * builds and saves PersonalInfoModel and UserBaseInfoModel from it. A code of 0 with no "data"
	 * returns 0 without saving anything.
	 */
	public int setPasswordDS(
			String strPhone,
			String strPassword) throws NetworkException,
			NetworkTimeoutException, ServerNotResponseException,
			BusinessException, ReLoginException {
		if (StringUtils.isNull(strPhone)) {
			throw new BusinessException("本地错误，参数strPhone不能为空");
		}
		if (StringUtils.isNull(strPassword)) {
			throw new BusinessException("本地错误，参数strPassword不能为空");
		}
		String strEcrypt = SecurityUtils.encrypt(strPassword);
		// If encryption yields nothing that StringUtils.isNull accepts, the plain password is sent
		// and later saved instead.
		strEcrypt = StringUtils.isNull(strEcrypt) ? strPassword : strEcrypt;

		List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_PHONE, strPhone));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_PASSWORD,
				strEcrypt));

		// Read from what checkVerifyCodeDS stored; no check is made here that it exists.
		String strRandom = AppPreferencesUtils.getString(mContext,
				"register_random");
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_RANDOM_CODE,
				strRandom));

		String strResponse = HttpUtils.postFormForString(mContext,
				"https://api.fitnessapp.example/v2/user/register/setPassword.do", listNameValuePairs);
		if (null == strResponse) {
			throw new BusinessException("服务器错误，服务器无返回结果");
		}


		JsonParser jsonParser = new JsonParser();
		JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
		JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();

		if (!jsonObjResponse.has("code")
				|| jsonObjResponse.get("code").isJsonNull()) {
			throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
		}
		int iBizCode = jsonObjResponse.get("code").getAsInt();
		if (iBizCode == 0) {
			if (jsonObjResponse.has("data")
					&& !jsonObjResponse.get("data").isJsonNull()) {
				JsonObject jsonObjData = jsonObjResponse.get(
						"data").getAsJsonObject();

				PersonalInfoModel personalInfoModel = new PersonalInfoModel();
				UserBaseInfoModel userBaseInfoModel = new UserBaseInfoModel();

				// "token", "userInfo", "uid" and "registTime" are required. Each missing one
				// throws even though the server reported code 0.
				if (!jsonObjData.has(RESPONSE_TOKEN)
						|| jsonObjData.get(RESPONSE_TOKEN).isJsonNull()) {
					throw new BusinessException("服务器与客户端的网络协议不兼容，“用户注册：设置密码”接口响应的"
							+ RESPONSE_TOKEN + "不能为空");
				}
				String strToken = jsonObjData.get(RESPONSE_TOKEN).getAsString();
				personalInfoModel.setToken(strToken);

				if (!jsonObjData.has(RESPONSE_USER_INFO)
						|| jsonObjData.get(RESPONSE_USER_INFO).isJsonNull()) {
					throw new BusinessException("服务器与客户端的网络协议不兼容，“用户注册：设置密码”接口响应的"
							+ RESPONSE_USER_INFO + "不能为空");
				}
				JsonObject jsonObjUserInfo = jsonObjData.get(
						RESPONSE_USER_INFO).getAsJsonObject();

				if (!jsonObjUserInfo.has(RESPONSE_UID)
						|| jsonObjUserInfo.get(RESPONSE_UID).isJsonNull()) {
					throw new BusinessException("服务器与客户端的网络协议不兼容，“用户注册：设置密码”接口响应的"
							+ RESPONSE_UID + "不能为空");
				}
				String strUserId = jsonObjUserInfo.get(RESPONSE_UID)
						.getAsString();
				userBaseInfoModel.setUserId(strUserId);
				// The id and phone are written before the later checks. A reply missing
				// "registTime" therefore still leaves them stored, but no models are saved. They
				// must be written before the DAOs are rebuilt below.
				AppPreferencesUtils.setLastLoginUserId(mContext, strUserId);
				AppPreferencesUtils.putString(mContext,
						"last_login_user_account", strPhone);

				if (jsonObjUserInfo.has(RESPONSE_UNAME)
						&& !jsonObjUserInfo.get(RESPONSE_UNAME).isJsonNull()) {
					String strUserName = jsonObjUserInfo.get(RESPONSE_UNAME)
							.getAsString();
					userBaseInfoModel.setUserName(strUserName);
				}

				if (jsonObjUserInfo.has(RESPONSE_AVATAR)
						&& !jsonObjUserInfo.get(RESPONSE_AVATAR).isJsonNull()) {
					String strUserAvatar = jsonObjUserInfo.get(RESPONSE_AVATAR)
							.getAsString();
					userBaseInfoModel.setAvatar(strUserAvatar);
				}


				if (jsonObjUserInfo.has(RESPONSE_SEX)
						&& !jsonObjUserInfo.get(RESPONSE_SEX).isJsonNull()) {
					// Sex, height and weight are read as JSON ints and are only set when present
					// and non-null.
					int iSex = jsonObjUserInfo.get(RESPONSE_SEX).getAsInt();
					personalInfoModel.setSex(iSex);
				}

				if (jsonObjUserInfo.has(RESPONSE_HEIGHT)
						&& !jsonObjUserInfo.get(RESPONSE_HEIGHT).isJsonNull()) {
					int iHeight = jsonObjUserInfo.get(RESPONSE_HEIGHT)
							.getAsInt();
					personalInfoModel.setHeight(iHeight);
				}

				if (jsonObjUserInfo.has(RESPONSE_WEIGHT)
						&& !jsonObjUserInfo.get(RESPONSE_WEIGHT).isJsonNull()) {
					int iWeight = jsonObjUserInfo.get(RESPONSE_WEIGHT)
							.getAsInt();
					personalInfoModel.setWeight(iWeight);
				}

				if (jsonObjUserInfo.has(RESPONSE_BIRTHDAY)
						&& !jsonObjUserInfo.get(RESPONSE_BIRTHDAY).isJsonNull()) {
					String strBirthday = jsonObjUserInfo.get(RESPONSE_BIRTHDAY)
							.getAsString();
					// Only the first four characters are kept as an int. For example, "1990-05-12"
					// gives 1990. A shorter string or non-digit prefix throws an unchecked
					// exception out of this method.
					personalInfoModel.setBirthday(Integer.parseInt(strBirthday
							.substring(0, 4)));
				}

				personalInfoModel.setPhone(strPhone);

				// The saved password is exactly the value sent to the server, encrypted or the
				// plain fallback.
				personalInfoModel.setPassword(strEcrypt);

				if (!jsonObjUserInfo.has(RESPONSE_REGISTER_TIME)
						|| jsonObjUserInfo.get(RESPONSE_REGISTER_TIME)
								.isJsonNull()) {
					throw new BusinessException("服务器与客户端的网络协议不兼容，“用户注册：设置密码”接口响应的"
							+ RESPONSE_REGISTER_TIME + "不能为空");
				}
				String strRegisterTime = jsonObjUserInfo.get(
						RESPONSE_REGISTER_TIME).getAsString();
				personalInfoModel.setRegisterTime(strRegisterTime);
				
				// Optional, unlike "registTime"; when absent the model's update time is not set.
				if (jsonObjUserInfo.has("updateTime")
						&& !jsonObjUserInfo.get("updateTime")
								.isJsonNull()) {
					String strUpdateTime = jsonObjUserInfo.get(
							"updateTime").getAsString();
					personalInfoModel.setUpdateTime(strUpdateTime);
				}

				if (jsonObjUserInfo.has(RESPONSE_UPLOAD_LOG)
						&& !jsonObjUserInfo.get(RESPONSE_UPLOAD_LOG)
								.isJsonNull()) {
					boolean bUploadLog = jsonObjUserInfo.get(
							RESPONSE_UPLOAD_LOG).getAsBoolean();
					// Only true sets 1; false or absence leaves the model's value untouched.
					if (bUploadLog) {
						personalInfoModel.setUploadLog(1);
					}
				}

				if (jsonObjUserInfo.has(RESPONSE_SPORT_START_TIME)
						&& !jsonObjUserInfo.get(RESPONSE_SPORT_START_TIME)
								.isJsonNull()) {
					String mSportStartTime = jsonObjUserInfo.get(
							RESPONSE_SPORT_START_TIME).getAsString();
					String strSportStartTime;
					try {
						// Converts the "yyyy-MM-dd" value to the "yyyy-MM-dd kk:mm:ss" pattern. On
						// a ParseException the trace is printed, the field stays unset, and
						// registration continues.
						strSportStartTime = TimeUtils.format(
								mSportStartTime, "yyyy-MM-dd",
								"yyyy-MM-dd kk:mm:ss");
						personalInfoModel
								.setSportStartTime(strSportStartTime);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}

				// Made again, so that they open the database of the user id stored above.
				mPersonalInfoDao = new PersonalInfoDao(mContext);
				mUserBaseInfoDao = new UserBaseInfoDao(mContext);

				// Saved only after every required field has been read, so a protocol exception
				// above leaves the database untouched.
				mPersonalInfoDao.save(personalInfoModel);
				mUserBaseInfoDao.save(userBaseInfoModel);
			}
		} else {
			// Same failure path as the other two methods; the filtered code is what the caller
			// receives.
			String strMsg = jsonObjResponse.get("msg")
					.getAsString();

			iBizCode = filterBizCodes(iBizCode, strMsg);
		}

		return iBizCode;
	}
}

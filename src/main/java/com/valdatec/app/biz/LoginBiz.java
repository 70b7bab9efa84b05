/*
 * Signs a user in against a remote HTTP API, stores the returned profile locally, and binds or
 * unbinds a device for push. loginDS posts the account, encrypted password, time zone, device id
 * and a fixed type as a form, then reads the JSON "code". When the code is 0, it copies fields
 * from data.userInfo into a personal-info model and a base-info model, writes the user id and
 * account to preferences, rebuilds both DAOs and saves the two models. bindDeviceDS and
 * unbindDeviceDS post the session token with a device id. Every non-zero code passes through
 * filterBizCodes before it is returned.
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

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginBiz extends BaseBiz {

	/**
	 * Form field names sent to the server. REQUEST_DEVICE_ID and REQUEST_TYPE are shared by the
	 * login, bind and unbind requests.
	 */
	private static final String REQUEST_ACCOUNT = "account";
	private static final String REQUEST_PASSWORD = "password";
	private static final String REQUEST_TIME_ZONE = "timeZone";
	private static final String REQUEST_DEVICE_ID = "device";
	private static final String REQUEST_TYPE = "type";

	/**
	 * Keys read from the login response. Only token, uid and registTime are required; a missing
	 * optional key leaves the model field at its default.
	 */
	private static final String RESPONSE_USER_INFO = "userInfo";
	private static final String RESPONSE_UID = "uid";
	private static final String RESPONSE_TOKEN = "token";

	private static final String RESPONSE_REGISTER_TIME = "registTime";
	private static final String RESPONSE_UNAME = "uname";
	private static final String RESPONSE_AVATAR = "avatar";
	private static final String RESPONSE_SEX = "sex";
	private static final String RESPONSE_HEIGHT = "height";
	private static final String RESPONSE_WEIGHT = "weight";
	private static final String RESPONSE_BIRTHDAY = "birthday";
	private static final String RESPONSE_UPLOAD_LOG = "uploadLog";
	private static final String RESPONSE_SPORT_START_DATE = "sportStartDate";

	/**
	 * Stays null when no user has logged in before, because the constructor returns early; loginDS
	 * rebuilds it either way before saving.
	 */
	private PersonalInfoDao mPersonalInfoDao;
	
	private UserBaseInfoDao mUserBaseInfoDao;

	/**
	 * Rebuilds nothing when no last-login user id is stored, so only loginDS may rely on the DAOs
	 * being set.
	 */
	public LoginBiz(Context context) throws ReLoginException {
		super(context);
		
		// 判断是否存在上一个登陆的用户，若为空，则返回
		String lastLoginUserId = AppPreferencesUtils.getLastLoginUserId(mContext);
		if(StringUtils.isNull(lastLoginUserId)){
			return;
		}
		
		mPersonalInfoDao = new PersonalInfoDao(mContext);
		
		mUserBaseInfoDao = new UserBaseInfoDao(mContext);
	}

	/**
	 * Returns the business code: 0 for success, otherwise the value filterBizCodes maps the server
	 * code to. Blank account or password fails before any network call.
	 */
	public int loginDS(String strAccount, String strPassword,
			String strDeviceId) throws NetworkException,
			NetworkTimeoutException, ServerNotResponseException,
			BusinessException, ReLoginException {
		if (StringUtils.isNull(strAccount)) {
			throw new BusinessException("本地错误，参数strAccount不能为空");
		}
		if (StringUtils.isNull(strPassword)) {
			throw new BusinessException("本地错误，参数strPassword不能为空");
		}

		//加密
		String strEcrypt = SecurityUtils.encrypt(strPassword);
		if(StringUtils.isNull(strEcrypt)){
			strEcrypt = strPassword;
		}
		
		//时区
		int iTimeZone = TimeUtils.getTimeZone();
		
		// Every value is sent as a string, so the integer time zone is converted with
		// String.valueOf.
		List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_ACCOUNT, strAccount));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_PASSWORD, strEcrypt));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_TIME_ZONE, String.valueOf(iTimeZone)));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_DEVICE_ID, strDeviceId));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_TYPE, "2"));
		
		String strResponse = HttpUtils.postFormForString(mContext,
				"https://api.example/v2/user/login.do", listNameValuePairs);
		// A null response is turned into a BusinessException here, so the JSON parsing below never
		// sees null.
		if (strResponse == null) {
			throw new BusinessException("服务器错误，服务器无返回结果");
		}

		JsonParser jsonParser = new JsonParser();
		JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
		JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();

		// A response with no code, or with a null code, is treated as a protocol mismatch and not
		// as a failed login.
		if (!jsonObjResponse.has("code")
				|| jsonObjResponse.get("code").isJsonNull()) {
			throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
		}
		int iBizCode = jsonObjResponse.get("code").getAsInt();
		if (iBizCode == 0) {
			// Success without a data object returns 0 at once: nothing is saved and preferences
			// are left unchanged.
			if (!jsonObjResponse.has("data")
					|| jsonObjResponse.get("data").isJsonNull()) {
				return iBizCode;
			}
			JsonObject jsonObjData = jsonObjResponse.get("data")
					.getAsJsonObject();

			PersonalInfoModel personalInfoModel = new PersonalInfoModel();
			
			UserBaseInfoModel userBaseInfoModel = new UserBaseInfoModel();

			// The token is checked before userInfo is parsed, so a missing token aborts the login
			// before anything is written to preferences.
			if (!jsonObjData.has(RESPONSE_TOKEN)
					|| jsonObjData.get(RESPONSE_TOKEN).isJsonNull()) {
				throw new BusinessException("服务器与客户端的网络协议不兼容，“用户登录”接口响应的token不能为空");
			}
			String strToken = jsonObjData.get(RESPONSE_TOKEN).getAsString();
			personalInfoModel.setToken(strToken);

			// 解析“用户基本信息”部分
			if (jsonObjData.has(RESPONSE_USER_INFO)
					&& !jsonObjData.get(RESPONSE_USER_INFO).isJsonNull()) {
				JsonObject jsonObjUserInfo = jsonObjData
						.get(RESPONSE_USER_INFO).getAsJsonObject();
				// The uid is required only when userInfo is present. If userInfo is absent, no new
				// user id is stored and the DAOs are rebuilt from whatever id was stored earlier.
				if (!jsonObjUserInfo.has(RESPONSE_UID)
						|| jsonObjUserInfo.get(RESPONSE_UID).isJsonNull()) {
					throw new BusinessException("服务器与客户端的网络协议不兼容，“用户登录”接口响应的uid不能为空");
				}
				String strUserId = jsonObjUserInfo.get(RESPONSE_UID)
						.getAsString();
				userBaseInfoModel.setUserId(strUserId);

				//将用户id保存为上一次登录的用户id
				AppPreferencesUtils.setLastLoginUserId(mContext, strUserId);
				
				//把账号存起来
				AppPreferencesUtils.putString(mContext, "last_login_user_account", strAccount);
				
				// Each optional field is copied only when its key exists and is not JSON null, so
				// an explicit null is treated like a missing key.
				if (jsonObjUserInfo.has(RESPONSE_UNAME)
						&& !jsonObjUserInfo.get(RESPONSE_UNAME).isJsonNull()) {
					String strUserName = jsonObjUserInfo.get(RESPONSE_UNAME)
							.getAsString();
					userBaseInfoModel.setUserName(strUserName);
				}

				if (jsonObjUserInfo.has(RESPONSE_AVATAR)
						&& !jsonObjUserInfo.get(RESPONSE_AVATAR).isJsonNull()) {
					String strUserAvatar = jsonObjUserInfo
							.get(RESPONSE_AVATAR).getAsString();
					userBaseInfoModel.setAvatar(strUserAvatar);
				}

				// Sex, height and weight are read with getAsInt, so a non-numeric value throws
				// from Gson instead of being skipped.
				if (jsonObjUserInfo.has(RESPONSE_SEX)
						&& !jsonObjUserInfo.get(RESPONSE_SEX).isJsonNull()) {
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
					String strBirthday = jsonObjUserInfo
							.get(RESPONSE_BIRTHDAY).getAsString();
					// Only the first four characters are parsed, so a yyyy-prefixed birthday keeps
					// just its year as an int. A value shorter than four characters or with
					// non-digits there throws.
					personalInfoModel.setBirthday(Integer.parseInt(strBirthday
							.substring(0, 4)));
				}

				// The phone is set to the login account, and the password to the value that was
				// actually sent.
				personalInfoModel.setPhone(strAccount);
				personalInfoModel.setPassword(strEcrypt);

				// At this point the user id and account are already in preferences, so a missing
				// registTime aborts after those writes but before either model is saved.
				if (!jsonObjUserInfo.has(RESPONSE_REGISTER_TIME)
						|| jsonObjUserInfo.get(RESPONSE_REGISTER_TIME)
								.isJsonNull()) {
					throw new BusinessException(
							"服务器与客户端的网络协议不兼容，“用户登录”接口响应的registTime不能为空");
				}
				String strRegisterTime = jsonObjUserInfo.get(
						RESPONSE_REGISTER_TIME).getAsString();
				personalInfoModel.setRegisterTime(strRegisterTime);
				
				// The same updateTime string is written to both models, so the two saved records
				// carry matching update stamps.
				if (jsonObjUserInfo.has("updateTime")
						&& !jsonObjUserInfo.get("updateTime").isJsonNull()) {
					String strUpdateTime = jsonObjUserInfo.get("updateTime").getAsString();
					personalInfoModel.setUpdateTime(strUpdateTime);
					userBaseInfoModel.setUpdateTime(strUpdateTime);
				}

				// Only true sets the flag to 1. A false value leaves the model's default
				// unchanged.
				if (jsonObjUserInfo.has(RESPONSE_UPLOAD_LOG)
						&& !jsonObjUserInfo.get(RESPONSE_UPLOAD_LOG).isJsonNull()) {
					boolean bUploadLog = jsonObjUserInfo.get(RESPONSE_UPLOAD_LOG).getAsBoolean();
					if (bUploadLog) {
						personalInfoModel.setUploadLog(1);
					}
				}

				if (jsonObjUserInfo.has(RESPONSE_SPORT_START_DATE)
						&& !jsonObjUserInfo.get(RESPONSE_SPORT_START_DATE).isJsonNull()) {
					String strSportStartDate = jsonObjUserInfo.get(RESPONSE_SPORT_START_DATE).getAsString();
					
					// If reformatting from a date to a date-time string fails, the stack trace is
					// printed and an empty string is stored in its place.
					String strSportStartTime = "";
					try {
						strSportStartTime = TimeUtils.format(strSportStartDate, "yyyy-MM-dd", "yyyy-MM-dd kk:mm:ss");
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					personalInfoModel.setSportStartTime(strSportStartTime);
				}
			}

			// Made again, so that they open the database of the user id stored above.
			mPersonalInfoDao = new PersonalInfoDao(mContext);
			// The personal-info model is saved before the base-info model. If the first save
			// throws, the second record is not written.
			mUserBaseInfoDao = new UserBaseInfoDao(mContext);

			// 保存“个人信息”部分
			mPersonalInfoDao.save(personalInfoModel);
			
			// 保存“用户基本信息”部分
			mUserBaseInfoDao.save(userBaseInfoModel);
		} else {
			// On a non-zero code, "msg" is read with get(...).getAsString() and passed to
			// filterBizCodes along with the code. The mapped result replaces the server's code.
			String strMsg = jsonObjResponse.get("msg").getAsString();
			
			iBizCode = filterBizCodes(iBizCode, strMsg);
		}

		return iBizCode;
	}

	/**
	 * Sends the current token with the device id and returns 0 on success. A non-zero code is
	 * returned after filterBizCodes maps it.
	 */
	public int bindDeviceDS(String strDeviceId) throws ReLoginException,
			NetworkException, NetworkTimeoutException,
			ServerNotResponseException, BusinessException {
		if (StringUtils.isNull(strDeviceId)) {
			throw new BusinessException("本地错误，参数strDeviceId不能为空");
		}

		// The token comes from getToken rather than from a parameter, so this call depends on
		// whatever session state the base class keeps.
		String strToken = getToken();

		List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();

		listNameValuePairs.add(new BasicNameValuePair("token", strToken));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_DEVICE_ID,
				strDeviceId));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_TYPE, "2"));

		String strResponse = HttpUtils.postFormForString(mContext,
				"http://api.example/v2/push/bind.do", listNameValuePairs);
		if (strResponse == null) {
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
		// No data payload is read on success; only the code matters to callers.
		if (iBizCode != 0) {
			String strMsg = jsonObjResponse.get("msg").getAsString();
			
			iBizCode = filterBizCodes(iBizCode, strMsg);
		}
		
		return iBizCode;
	}

	/**
	 * Mirrors bindDeviceDS line for line, differing only in the endpoint path, so changes to the
	 * request shape should be made in both.
	 */
	public int unbindDeviceDS(String strDeviceId) throws ReLoginException,
			NetworkException, NetworkTimeoutException,
			ServerNotResponseException, BusinessException {
		if (StringUtils.isNull(strDeviceId)) {
			throw new BusinessException("本地错误，参数strDeviceId不能为空");
		}

		// Like binding, it sends the current token, so the device is unbound for the session that
		// getToken reports.
		String strToken = getToken();

		List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();

		listNameValuePairs.add(new BasicNameValuePair("token", strToken));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_DEVICE_ID,
				strDeviceId));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_TYPE, "2"));

		String strResponse = HttpUtils.postFormForString(mContext,
				"http://api.example/v2/push/unbind.do", listNameValuePairs);
		if (strResponse == null) {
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
		if (iBizCode != 0) {
			String strMsg = jsonObjResponse.get("msg").getAsString();
			
			iBizCode = filterBizCodes(iBizCode, strMsg);
		}

		return iBizCode;
	}
}

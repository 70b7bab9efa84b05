/*
 * Syncs the logged-in user's profile and password with remote endpoints and mirrors the results
 * into local storage. Each network method builds a form parameter list, posts it through
 * HttpUtils, parses the reply with Gson and requires a non-null "code" node. On code 0 it applies
 * its side effects. On any other code it reads "msg" and returns whatever filterBizCodes makes of
 * the pair. The two DAO fields are shared and created lazily. Preferences carry the last-login
 * user id and two random codes between calls: validatePasswordDS must succeed before
 * updatePasswordDS, and checkVerifyCodeDS before setPasswordDS.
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

/**
 * 业务类：PersonalInfoBiz（个人资料）
 */
public class PersonalInfoBiz extends BaseBiz {

	/**
	 * “获取个人资料”接口
	 * 
	 * REQUEST_*代表请求参数名称， RESPONSE_*代表接口返回JSON数据的节点名称
	 */
	// 请求参数
	private static final String REQUEST_PHONE = "phone";
	/**
	 * Form field names sent to the set-info endpoint; REQUEST_PHONE, declared above, is used
	 * instead by the verify-code and reset-password requests.
	 */
	private static final String REQUEST_UNAME = "uname";
	private static final String REQUEST_SEX = "sex";
	private static final String REQUEST_WEIGHT = "weight";
	private static final String REQUEST_HEIGHT = "height";
	private static final String REQUEST_BIRTHDAY = "birthday";

	// 响应节点
	private static final String RESPONSE_UID = "uid";
	/**
	 * Keys read from the "data" object of the get-info reply; the update-time key is written
	 * inline as a literal where it is read.
	 */
	private static final String RESPONSE_UNAME = "uname";
	private static final String RESPONSE_AVATAR = "avatar";
	private static final String RESPONSE_SEX = "sex";
	private static final String RESPONSE_WEIGHT = "weight";
	private static final String RESPONSE_HEIGHT = "height";
	private static final String RESPONSE_BIRTHDAY = "birthday";
	private static final String RESPONSE_REGISTER_TIME = "registTime";
	private static final String RESPONSE_UPLOAD_LOG = "uploadLog";
	private static final String RESPONSE_SPORT_START_DATE = "sportStartDate";

	/**
	 * “校验原密码”接口
	 * 
	 * REQUEST_*代表请求参数名称， RESPONSE_*代表接口返回JSON数据的节点名称
	 */
	// 请求：原密码
	private static final String REQUEST_PASSWORD = "password";

	/**
	 * “修改密码”接口
	 * 
	 * REQUEST_*代表请求参数名称， RESPONSE_*代表接口返回JSON数据的节点名称
	 */
	// 请求：随机码
	private static final String REQUEST_RANDOM_CODE = "random";

	/**
	 * “校验手机验证码”接口
	 * 
	 * REQUEST_*代表请求参数名称， RESPONSE_*代表接口返回JSON数据的节点名称
	 */
	// 请求：验证码
	private static final String REQUEST_VERIFY_CODE = "code";

	/**
	 * 工具类对象
	 */
	// 数据访问组件对象
	private PersonalInfoDao mPersonalInfoDao;
	/**
	 * Both DAOs stay null when no user id was stored at construction; each method that needs them
	 * builds them on first use.
	 */
	private UserBaseInfoDao mUserBaseInfoDao;

	/**
	 * 构造方法
	 * @param context
	 * @throws ReLoginException
	 */
	public PersonalInfoBiz(Context context) throws ReLoginException {
		// mContext is the inherited field that every later call here relies on.
		super(context);
		
		// 判断是否存在用户
		if (!StringUtils.isNull(AppPreferencesUtils
				.getLastLoginUserId(mContext))) {

			// 初始化DAO
			mPersonalInfoDao = new PersonalInfoDao(mContext);
			// DAOs are built only when a last-login user id exists, so a Biz created before login
			// leaves them for the lazy checks in each method.
			mUserBaseInfoDao = new UserBaseInfoDao(mContext);
		}
	}

	/**
	 * “获取个人资料”接口
	 * 
	 * 下载个人资料，存在数据库中
	 * 
	 * @return 业务状态码
	 * @throws ReLoginException
	 * @throws NetworkException
	 * @throws NetworkTimeoutException
	 * @throws ServerNotResponseException
	 * @throws BusinessException
	 */
	public int queryDS() throws ReLoginException,
			NetworkException, NetworkTimeoutException, ServerNotResponseException,
			BusinessException {
		
		// 当数据访问组件对象为空时，重新实例化它
		if (mPersonalInfoDao == null) mPersonalInfoDao = new PersonalInfoDao(
                mContext);
		// Both DAOs are needed here because the reply fills one row in each table.
		if (mUserBaseInfoDao == null) mUserBaseInfoDao = new UserBaseInfoDao(
                mContext);

		// 通过偏好设置获取已登录用户的token值
		String strToken = getToken();
		 
		// 查看数据库的个人资料更新时间
		String strUpdateTime = mPersonalInfoDao.getUpdateTime();

		// 创建HTTP请求参数列表
		List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();

		// 设置请求参数
		listNameValuePairs.add(new BasicNameValuePair("token", strToken));
		// The locally stored update time goes out with the token, so the request reflects what
		// this device already holds.
		listNameValuePairs.add(new BasicNameValuePair("updateTime",strUpdateTime));

		// 发送HTTP请求
		String strResponse = HttpUtils.postFormForString(mContext,
				"http://ias1.service.example/v2/user/getInfo.do", listNameValuePairs);
		// A null reply is turned into a BusinessException. Gson parse errors, or a reply that is
		// not a JSON object, are not caught and escape as runtime exceptions.
		if (strResponse == null)
			throw new BusinessException("服务器错误，服务器无返回结果");

		// 创建一般解析器
		JsonParser jsonParser = new JsonParser();

		// 解析JSON字符串为JsonElement对象
		JsonObject jsonObjResponse = jsonParser.parse(strResponse)
				.getAsJsonObject();

		// 判断业务状态码
		if (!jsonObjResponse.has("code")
				|| jsonObjResponse.get("code").isJsonNull()) {
			// Checked before anything is read or written, so a reply without a usable code changes
			// no local data.
			throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
		}

		// 获取业务状态码
		int iBizCode = jsonObjResponse.get("code").getAsInt();
		// With code 0 but no "data" node, nothing is saved and 0 is still returned.
		if (iBizCode == 0) {
			// 判断是否包含data节点，获取data节点的值
			if (jsonObjResponse.has("data")
					&& !jsonObjResponse.get("data").isJsonNull()) {
				JsonObject jsonObjData = jsonObjResponse.get("data")
						.getAsJsonObject();

				// 初始化个人资料信息对象
				PersonalInfoModel personalInfoModel = mPersonalInfoDao.get();
				// The stored row is reused so that fields missing from the reply keep their
				// current values; a new model is created only when no row exists yet.
				if (personalInfoModel == null) {
					personalInfoModel = new PersonalInfoModel();
				}

				// 初始化基本资料信息对象
				UserBaseInfoModel userBaseInfoModel = mUserBaseInfoDao.get(AppPreferencesUtils.getLastLoginUserId(mContext));
				if (userBaseInfoModel == null) {
					userBaseInfoModel = new UserBaseInfoModel();
				}

				// 获取用户ID、昵称、头像、性别、身高、体重、生日、注册时间、最后更新时间、日志提交状态
				String strUserId;
				String strUserName;
				String strUserAvatar;
				int iSex;
				int iHeight;
				int iWeight;
				String strBirthday;
				int iBirthdayYear;
				String strRegisterTime;
				
				//获取uid
				if (jsonObjData.has(RESPONSE_UID)
						&& !jsonObjData.get(RESPONSE_UID).isJsonNull()) {
					// uid is mandatory. Every throw in this block happens before the two saves at
					// the end, so a rejected reply leaves both tables as they were.
					strUserId = jsonObjData.get(RESPONSE_UID).getAsString();
					userBaseInfoModel.setUserId(strUserId);
				}else{
					// throw exception
					throw new BusinessException("服务器与客户端的网络协议不兼容，“获取个人资料”接口响应的uid不能为空");
				}
				
				// Optional fields: when one is absent or JSON null, the model keeps its previous
				// value instead of being cleared.
				if (jsonObjData.has(RESPONSE_UNAME) && !jsonObjData.get(RESPONSE_UNAME).isJsonNull()) {
					strUserName = jsonObjData.get(RESPONSE_UNAME).getAsString();
					userBaseInfoModel.setUserName(strUserName);
				}
				
				if (jsonObjData.has(RESPONSE_AVATAR) && !jsonObjData.get(RESPONSE_AVATAR).isJsonNull()) {
					strUserAvatar = jsonObjData.get(RESPONSE_AVATAR).getAsString();
					userBaseInfoModel.setAvatar(strUserAvatar);
				}
				
				if (jsonObjData.has(RESPONSE_SEX) && !jsonObjData.get(RESPONSE_SEX).isJsonNull()) {
					iSex = jsonObjData.get(RESPONSE_SEX).getAsInt();
					personalInfoModel.setSex(iSex);
				}
				if (jsonObjData.has(RESPONSE_HEIGHT)&& !jsonObjData.get(RESPONSE_HEIGHT).isJsonNull()) {
					iHeight = jsonObjData.get(RESPONSE_HEIGHT).getAsInt();
					personalInfoModel.setHeight(iHeight);
				}
				if (jsonObjData.has(RESPONSE_WEIGHT)&& !jsonObjData.get(RESPONSE_WEIGHT).isJsonNull()) {
					iWeight = jsonObjData.get(RESPONSE_WEIGHT).getAsInt();
					personalInfoModel.setWeight(iWeight);
				}

				if (jsonObjData.has(RESPONSE_BIRTHDAY)
						&& !jsonObjData.get(RESPONSE_BIRTHDAY).isJsonNull()) {
					strBirthday = jsonObjData.get(RESPONSE_BIRTHDAY)
							.getAsString();
					// Only the year is kept. The first four characters are parsed, e.g.
					// "1990-05-12" gives 1990. A shorter string or non-digits there raise a
					// runtime exception that leaves this method.
					iBirthdayYear = Integer.parseInt(strBirthday.substring(0, 4));
					personalInfoModel.setBirthday(iBirthdayYear);
				}

				if (jsonObjData.has(RESPONSE_REGISTER_TIME)
						&& !jsonObjData.get(RESPONSE_REGISTER_TIME).isJsonNull()) {
					strRegisterTime = jsonObjData
							.get(RESPONSE_REGISTER_TIME).getAsString();
					// registTime is mandatory, like uid.
					personalInfoModel.setRegisterTime(strRegisterTime);
				} else {
					// throw exception
					throw new BusinessException(
							"服务器与客户端的网络协议不兼容，“获取个人资料”接口响应的registTime不能为空");
				}

				if (jsonObjData.has("updateTime")
						&& !jsonObjData.get("updateTime")
								.isJsonNull()) {
					// The server's update time replaces the value read from the DAO earlier and is
					// stored in both models, so the next call sends it back.
					strUpdateTime = jsonObjData
							.get("updateTime").getAsString();
					personalInfoModel.setUpdateTime(strUpdateTime);
					
					// 提交时间戳到基本资料对象
					userBaseInfoModel.setUpdateTime(strUpdateTime);
				}

				if (jsonObjData.has(RESPONSE_UPLOAD_LOG)
						&& !jsonObjData.get(RESPONSE_UPLOAD_LOG)
								.isJsonNull()) {
					// Only true sets the flag to 1; false leaves the model's existing value
					// untouched.
					if (jsonObjData
							.get(RESPONSE_UPLOAD_LOG)
							.getAsBoolean()) {
						personalInfoModel.setUploadLog(1);
					}
				}
				
				String strSportStartDate;
				// Starts empty. If reformatting fails, the stack trace is printed and the empty
				// string is stored, so a malformed date clears the start time instead of aborting
				// the sync.
				String strSportStartTime = "";
				if (jsonObjData.has(RESPONSE_SPORT_START_DATE) && !jsonObjData.get(RESPONSE_SPORT_START_DATE).isJsonNull()) {
					strSportStartDate = jsonObjData.get(RESPONSE_SPORT_START_DATE).getAsString();
					try {
						// Converts a date-only value into the date-time pattern kept in the model.
						strSportStartTime = TimeUtils.format(strSportStartDate, "yyyy-MM-dd","yyyy-MM-dd kk:mm:ss");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					// throw exception
					throw new BusinessException(
							"服务器与客户端的网络协议不兼容，“获取个人资料”接口响应的sportStartDate不能为空");
				}
				// Runs on both branches above, but the else branch throws first, so it is reached
				// only when sportStartDate was present.
				personalInfoModel.setSportStartTime(strSportStartTime);
				
				// save
				mUserBaseInfoDao.save(userBaseInfoModel);
				mPersonalInfoDao.save(personalInfoModel);
			}
		} else {
			// 获取提示
			String strMsg = jsonObjResponse.get("msg").getAsString();

			// 过滤业务状态码
			iBizCode = filterBizCodes(iBizCode, strMsg);
		}

		// Either 0 or the value filterBizCodes returned for a failure code.
		return iBizCode;
	}
	

	/**
	 * “设置个人资料”接口
	 * 
	 * 更新个人资料，同时更新本地数据库中对应的“个人资料”
	 * 
	 * 注意：此接口默认更新与上一次登录用户相同的资料
	 * 如果昵称、性别、体重、身高、生日都为空，抛出BusinessException
	 * 如果某个字段为空时，不添加到提交数据
	 * 
	 * @param strUserName 昵称
	 * @param strSex 性别
	 * @param strWeight 体重
	 * @param strHeight 身高
	 * @param strBirthdayYear 出生年份
	 * @return 业务状态码
	 * @throws BusinessException
	 * @throws ReLoginException
	 * @throws NetworkException 
	 * @throws NetworkTimeoutException 
	 * @throws ServerNotResponseException 
	 */
	public int updateDS(final String strUserName,final String strSex, final String strWeight,
			final String strHeight, final String strBirthdayYear)
			throws ReLoginException, NetworkException,
			NetworkTimeoutException, ServerNotResponseException, BusinessException {
		
		// 检查参数合法性，合法的情况是：昵称、性别、体重、身高、生日不能同时为空
		if (StringUtils.isNull(strUserName) && StringUtils.isNull(strSex)
				&& StringUtils.isNull(strWeight)
				&& StringUtils.isNull(strHeight) && StringUtils.isNull(strBirthdayYear)) {
			
			// throw exception
			throw new BusinessException("本地错误，参数strUserName、strSex、strWeight、strHeight和strBirthdayYear不能同时为空");
		}
		
		// 当数据访问组件对象为空时，重新实例化它
		if (mPersonalInfoDao == null) mPersonalInfoDao = new PersonalInfoDao(
				mContext);
		// The lazy set-up happens after the argument check, so an all-empty call touches nothing.
		if (mUserBaseInfoDao == null) mUserBaseInfoDao = new UserBaseInfoDao(
                mContext);
		
		// 通过偏好设置获取已登录用户的帐户和token值
		String strToken = getToken();
		// The user id from preferences selects the base-info row to update.
		String strUserId = AppPreferencesUtils.getLastLoginUserId(mContext);

		// 获取个人资料信息对象和基本资料信息对象，准备（更新）数据
		PersonalInfoModel personalInfoModel = mPersonalInfoDao.get();
		// Both rows must already exist: the setters below are called on these objects without a
		// null check.
		UserBaseInfoModel userBaseInfoModel = mUserBaseInfoDao.get(strUserId);
		
		// 创建HTTP请求参数列表
		List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();

		// 设置请求参数
		listNameValuePairs.add(new BasicNameValuePair("token", strToken));
		// Each non-empty argument is added to the request and also applied to the in-memory model.
		// The models reach the database only if the server answers 0.
		if (!StringUtils.isNull(strUserName)) {
			listNameValuePairs.add(new BasicNameValuePair(REQUEST_UNAME, strUserName));
			userBaseInfoModel.setUserName(strUserName);
		}
		if (!StringUtils.isNull(strSex)) {
			listNameValuePairs.add(new BasicNameValuePair(REQUEST_SEX, strSex));
			// Sex, weight, height and year are parsed as ints. Non-numeric input throws
			// NumberFormatException before any request is sent.
			personalInfoModel.setSex(Integer.parseInt(strSex));
		}
		if (!StringUtils.isNull(strWeight)) {
			listNameValuePairs.add(new BasicNameValuePair(REQUEST_WEIGHT, strWeight));
			personalInfoModel.setWeight(Integer.parseInt(strWeight));
		}
		if (!StringUtils.isNull(strHeight)) {
			listNameValuePairs.add(new BasicNameValuePair(REQUEST_HEIGHT, strHeight));
			personalInfoModel.setHeight(Integer.parseInt(strHeight));
		}
		if (!StringUtils.isNull(strBirthdayYear)) {
			// The year is sent as a full date, e.g. "1990" becomes "1990-01-01", while the local
			// model stores the int 1990.
			listNameValuePairs.add(new BasicNameValuePair(REQUEST_BIRTHDAY,strBirthdayYear + "-01-01"));
			personalInfoModel.setBirthday(Integer.parseInt(strBirthdayYear));
		}

		// 发送HTTP请求
		String strResponse = HttpUtils.postFormForString(mContext, "http://ias1.service.example/v2/user/setInfo.do",
						listNameValuePairs);
		// Same null-reply handling as queryDS; nothing local has been saved at this point.
		if (strResponse == null)
			throw new BusinessException("服务器错误，服务器无返回结果");

		// 创建一般解析器
		JsonParser jsonParser = new JsonParser();

		// 解析JSON字符串为JsonElement对象
		JsonElement jsonEmtResponse = jsonParser.parse(strResponse);

		// 解析JSON字符串为JsonObject对象
		JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();

		// 判断业务状态码
		if (!jsonObjResponse.has("code")
				|| jsonObjResponse.get("code").isJsonNull()) {
			throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
		}

		// 获取业务状态码
		int iBizCode = jsonObjResponse.get("code").getAsInt();
		if (iBizCode == 0) {
			// save
			if (!StringUtils.isNull(strUserName)){
				// 头像可能同时在保存（ImageBiz.uploadAvatarDS）：应答后重读整行，只改名称
				synchronized (UserBaseInfoDao.class) {
					// The lock only orders this block against other code that also synchronizes on
					// UserBaseInfoDao.class. The name set earlier on the older copy is applied
					// again to the freshly read row.
					userBaseInfoModel = mUserBaseInfoDao.get(strUserId);
					userBaseInfoModel.setUserName(strUserName);
					mUserBaseInfoDao.save(userBaseInfoModel);
				}
			}
			// 有性别、体重、身高或生日时（注册时与名称一起提交），保存个人资料
			if (!StringUtils.isNull(strSex) || !StringUtils.isNull(strWeight)
					|| !StringUtils.isNull(strHeight) || !StringUtils.isNull(strBirthdayYear)){
				// 修改默认身高体重标志为false
				AppPreferencesUtils.putInt(mContext, "use_default_height_weight", 0);
				// This save runs only when at least one of sex, weight, height or year was given.
				// The preference set just before holds 0, so isUseDefaultHeightWeight returns
				// false from then on.
				mPersonalInfoDao.save(personalInfoModel);
			}
			
		} else {
			// 获取提示
			String strMsg = jsonObjResponse.get("msg").getAsString();
			// 过滤业务状态码
			iBizCode = filterBizCodes(iBizCode, strMsg);
		}

		// Returns 0 on success; otherwise the filtered code, and no local change was saved.
		return iBizCode;
	}

	/**
	 * “校验原密码”接口
	 * 
	 * @param strPassword
	 *            原密码
	 * @return 业务状态码
	 * @throws BusinessException
	 * @throws ReLoginException 
	 * @throws ServerNotResponseException 
	 * @throws NetworkTimeoutException 
	 * @throws NetworkException 
	 */
	public int validatePasswordDS(String strPassword) throws NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException, ReLoginException {
		
		// 检查参数合法性，合法的情况是：原密码不能为空
		if (StringUtils.isNull(strPassword)) {
			// Rejected before the token is read or any request is made.
			throw new BusinessException("本地错误，参数strPassword不能为空");
		}

		// 通过偏好设置获取已登录用户的token值
		String strToken = getToken();

		// 加密密码
		String strEcrypt = SecurityUtils.encrypt(strPassword);
		// When encryption yields an empty result, the unencrypted password is sent instead.
		if (StringUtils.isNull(strEcrypt)) {
			strEcrypt = strPassword;
		}

		// 创建HTTP请求参数列表
		List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();

		// 设置请求参数
		listNameValuePairs.add(new BasicNameValuePair("token", strToken));
		// The token identifies the logged-in user whose current password is being checked.
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_PASSWORD,
				strEcrypt));

		// 发送HTTP请求
		String strResponse = HttpUtils.postFormForString(mContext,
				"https://ias1.service.example/v2/user/checkPassword.do", listNameValuePairs);
		// Same null-reply handling as the other endpoints.
		if (strResponse == null)
			throw new BusinessException("服务器错误，服务器无返回结果");

		// 创建一般解析器
		JsonParser jsonParser = new JsonParser();

		// 解析JSON字符串为JsonElement对象
		JsonElement jsonEmtResponse = jsonParser.parse(strResponse);

		// 解析JSON字符串为JsonObject对象
		JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();

		// 判断业务状态码
		if (!jsonObjResponse.has("code")
				|| jsonObjResponse.get("code").isJsonNull()) {
			throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
		}

		// 获取业务状态码
		int iBizCode = jsonObjResponse.get("code").getAsInt();
		// On success the "data" string is saved under "modify_password_random", which
		// updatePasswordDS sends later. If "data" is absent, any previously stored value stays in
		// place.
		if (iBizCode == 0) {

			// 判断是否包含data节点，获取data节点的值
			if (jsonObjResponse.has("data")
					&& !jsonObjResponse.get("data").isJsonNull()) {

				// 获取密码修改随机码
				String strRandom = jsonObjResponse.get("data")
						.getAsString();

				// 将密码修改随机码保存在偏好设置中
				AppPreferencesUtils.putString(mContext, "modify_password_random", strRandom);
			}
		} else {
			// 获取提示
			String strMsg = jsonObjResponse.get("msg").getAsString();

			// 过滤业务状态码
			iBizCode = filterBizCodes(iBizCode, strMsg);
		}

		// A nonzero result means no new random was stored.
		return iBizCode;
	}

	/**
	 * “修改密码”接口
	 * 
	 * @param strPassword 新密码
	 * @return 业务状态码
	 * @throws ReLoginException 
	 * @throws BusinessException 
	 * @throws NetworkException 
	 * @throws NetworkTimeoutException 
	 * @throws ServerNotResponseException 
	 */
	public int updatePasswordDS(String strPassword) throws ReLoginException, BusinessException, NetworkException, NetworkTimeoutException, ServerNotResponseException {

		// 检查参数合法性，合法的情况是：新密码不能为空
		if (StringUtils.isNull(strPassword)) {
			// Checked before any DAO is built or any request made.
			throw new BusinessException("本地错误，参数strPassword不能为空");
		}

		// 当数据访问组件对象为空时，重新实例化它
		if (mPersonalInfoDao == null) {
			// Only mPersonalInfoDao is used in this method; the base-info DAO is set up but not
			// used.
			mPersonalInfoDao = new PersonalInfoDao(mContext);
		}
		if (mUserBaseInfoDao == null) mUserBaseInfoDao = new UserBaseInfoDao(
				mContext);

		// 通过偏好设置获取已登录用户的token值
		String strToken = getToken();

		// 加密密码
		String strEcrypt = SecurityUtils.encrypt(strPassword);
		// Same empty-result fallback as validatePasswordDS, so the value sent and the value stored
		// on success are identical.
		if (StringUtils.isNull(strEcrypt)) {
			strEcrypt = strPassword;
		}

		// 从偏好设置中获取修改密码的随机码
		String strRandom = AppPreferencesUtils.getString(mContext,
				"modify_password_random");
		
		// 创建HTTP请求参数列表
		List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();

		// 设置请求参数
		listNameValuePairs.add(new BasicNameValuePair("token", strToken));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_PASSWORD,strEcrypt));
		// The random saved by the last successful validatePasswordDS; if none was ever stored,
		// whatever the preferences helper returns for a missing key is sent.
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_RANDOM_CODE,strRandom));

		// 发送HTTP请求
		String strResponse = HttpUtils.postFormForString(mContext,
				"https://ias1.service.example/v2/user/updatePassword.do", listNameValuePairs);
		// Same null-reply handling as the other endpoints.
		if (strResponse == null)
			throw new BusinessException("服务器错误，服务器无返回结果");

		// 创建一般解析器
		JsonParser jsonParser = new JsonParser();

		// 解析JSON字符串为JsonElement对象
		JsonElement jsonEmtResponse = jsonParser.parse(strResponse);

		// 解析JSON字符串为JsonObject对象
		JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();

		// 判断业务状态码
		if (!jsonObjResponse.has("code")
				|| jsonObjResponse.get("code").isJsonNull()) {
			throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
		}

		// 获取业务状态码
		int iBizCode = jsonObjResponse.get("code").getAsInt();
		// On success the local password is set to exactly the string that was sent, encrypted or
		// the fallback.
		if (iBizCode == 0) {
			// 更新本地数据库中的密码
			mPersonalInfoDao.updatePassword(strEcrypt);
		} else {
			// 获取提示
			String strMsg = jsonObjResponse.get("msg").getAsString();

			// 过滤业务状态码
			iBizCode = filterBizCodes(iBizCode, strMsg);
		}

		return iBizCode;
	}

	/**
	 * “发送手机验证码”接口
	 * 
	 * @param strPhone 手机号码
	 * @return 业务状态码
	 * @throws NetworkTimeoutException
	 * @throws ServerNotResponseException
	 * @throws NetworkException
	 * @throws BusinessException
	 * @throws ReLoginException
	 */
	public int sendVerifyCodeDS(String strPhone) throws NetworkException,
			NetworkTimeoutException, ServerNotResponseException,
			BusinessException, ReLoginException {
		
		// 检查参数合法性，合法的情况是：手机号码不能为空
		if(StringUtils.isNull(strPhone)){
			// No token is sent, so this can be called before anyone is logged in.
			throw new BusinessException("本地错误，参数strPhone不能为空");
		}
		
		// 创建HTTP请求参数列表
		List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();

		// 设置请求参数
		listNameValuePairs
				.add(new BasicNameValuePair(REQUEST_PHONE, strPhone));

		// 发送HTTP请求
		String strResponse = HttpUtils.postFormForString(mContext,
				"https://ias1.service.example/v2/user/password/getVeriCode.do", listNameValuePairs);
		// Same null-reply handling as the other endpoints.
		if (strResponse == null)
			throw new BusinessException("服务器错误，服务器无返回结果");

		// 创建一般解析器
		JsonParser jsonParser = new JsonParser();

		// 解析JSON字符串为JsonElement对象
		JsonElement jsonEmtResponse = jsonParser.parse(strResponse);

		// 解析JSON字符串为JsonObject对象
		JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();

		// 判断业务状态码
		if (!jsonObjResponse.has("code")
				|| jsonObjResponse.get("code").isJsonNull()) {
			throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
		}

		// 获取业务状态码
		int iBizCode = jsonObjResponse.get("code").getAsInt();
		// Success has no local side effects; only failures go through filterBizCodes.
		if (iBizCode != 0) {

			// 获取提示
			String strMsg = jsonObjResponse.get("msg").getAsString();

			// 过滤业务状态码
			iBizCode = filterBizCodes(iBizCode, strMsg);
		}

		// 0 means the server accepted the phone number.
		return iBizCode;
	}

	/**
	 * “校验手机验证码”接口
	 * 
	 * @param strPhone 手机号码
	 * @param strVerifyCode 手机验证码
	 * @return 业务状态码
	 * @throws NetworkTimeoutException
	 * @throws ServerNotResponseException
	 * @throws NetworkException
	 * @throws BusinessException
	 * @throws ReLoginException
	 */
	public int checkVerifyCodeDS(String strPhone, String strVerifyCode)
			throws NetworkException, NetworkTimeoutException,
			ServerNotResponseException, BusinessException, ReLoginException {

		// 检查参数合法性，合法的情况是：手机号码、验证码不能为空
		if (StringUtils.isNull(strPhone)) {
			// Both arguments are checked before any request is sent.
			throw new BusinessException("本地错误，参数strPhone不能为空");
		}
		if (StringUtils.isNull(strVerifyCode)) {
			throw new BusinessException("本地错误，参数strVerifyCode不能为空");
		}
		
		// 创建HTTP请求参数列表
		List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
		
		// 设置请求参数
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_PHONE, strPhone));
		// Sent without a token, like sendVerifyCodeDS.
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_VERIFY_CODE, strVerifyCode));
		
		// 发送HTTP请求
		String strResponse = HttpUtils.postFormForString(mContext, 
				"https://ias1.service.example/v2/user/password/checkVeriCode.do", 
				listNameValuePairs);
		// Same null-reply handling as the other endpoints.
		if (strResponse == null) {
			throw new BusinessException("服务器错误，服务器无返回结果");
		}
		
		// 创建一般解析器
		JsonParser jsonParser = new JsonParser();
		
		// 解析JSON字符串为JsonElement对象
		JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
		
		// 解析JSON字符串为JsonObject对象
		JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();
		
		// 判断业务状态码
		if(!jsonObjResponse.has("code") || jsonObjResponse.get("code").isJsonNull()){
			throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
		}
		
		// 获取业务状态码
		int iBizCode = jsonObjResponse.get("code").getAsInt();
		// On success the "data" string is saved under "reset_password_random", which setPasswordDS
		// sends. A reply without "data" leaves the older value in place.
		if (iBizCode == 0) {

			// 判断是否包含data节点，获取data节点的值
			if (jsonObjResponse.has("data")
					&& !jsonObjResponse.get("data").isJsonNull()) {

				// 获取密码重置随机码
				String strRandom = jsonObjResponse.get("data").getAsString();

				// 将密码重置随机码保存在偏好设置中
				AppPreferencesUtils.putString(mContext, "reset_password_random", strRandom);
			}
		} else {
			// 获取提示
			String strMsg = jsonObjResponse.get("msg").getAsString();
			
			// 过滤业务状态码
			iBizCode = filterBizCodes(iBizCode, strMsg);
		}
		
		// 0 means the code was accepted.
		return iBizCode;
	}

	/**
	 * “重置密码”接口
	 * 
	 * @param strPhone 手机号码
	 * @param strPassword 新密码（加密后上传服务器）
	 * @return 业务状态码
	 * @throws ServerNotResponseException 
	 * @throws NetworkTimeoutException 
	 * @throws NetworkException 
	 * @throws BusinessException 
	 * @throws ReLoginException 
	 */
	public int setPasswordDS(String strPhone, String strPassword) throws NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException, ReLoginException {
		
		// 检查参数合法性，合法的情况是：手机号码、密码都不能为空
		if (StringUtils.isNull(strPhone)) {
			// Both arguments are checked before encryption or any request.
			throw new BusinessException("本地错误，参数strPhone不能为空");
		}
		if (StringUtils.isNull(strPassword)) {
			throw new BusinessException("本地错误，参数strPassword不能为空");
		}

		// 加密密码
		String strEcrypt = SecurityUtils.encrypt(strPassword);
		if (StringUtils.isNull(strEcrypt)) {
			// Same empty-result fallback as the other password methods.
			strEcrypt = strPassword;
		}
		
		// 创建HTTP请求参数列表
		List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
		
		// 设置请求参数
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_PHONE, strPhone));
		// Sent without a token; the random stored by checkVerifyCodeDS accompanies the phone and
		// password.
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_PASSWORD, strEcrypt));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_RANDOM_CODE, 
				AppPreferencesUtils.getString(mContext, "reset_password_random")));

		// 发送HTTP请求
		String strResponse = HttpUtils.postFormForString(mContext, 
				"https://ias1.service.example/v2/user/password/setPassword.do", 
				listNameValuePairs);
		// Same null-reply handling as the other endpoints.
		if (strResponse == null) {
			throw new BusinessException("服务器错误，服务器无返回结果");
		}

		// 创建一般解析器
		JsonParser jsonParser = new JsonParser();
		
		// 解析JSON字符串为JsonElement对象
		JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
		
		// 解析JSON字符串为JsonObject对象
		JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();
		
		// 判断业务状态码
		if(!jsonObjResponse.has("code") || jsonObjResponse.get("code").isJsonNull()){
			throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
		}
		
		// 获取业务状态码
		int iBizCode = jsonObjResponse.get("code").getAsInt();
		// Success changes nothing locally: unlike updatePasswordDS, no stored password is updated
		// here.
		if (iBizCode != 0) {
			
			// 获取提示
			String strMsg = jsonObjResponse.get("msg").getAsString();
			
			// 过滤业务状态码
			iBizCode = filterBizCodes(iBizCode, strMsg);
		}

		// Returns 0 or the filtered failure code.
		return iBizCode;
	}
	
	/*------------------------------------------------------------------------------------------*/

	/**
	 * “获取当前的注册时间”。
	 * 
	 * 从内部数据库获取当前登录用户的注册时间
	 * 
	 * @return 注册时间
	 * @throws ReLoginException
	 */
	public String queryRegisterTimeDB() throws ReLoginException {
		
		// 当数据访问组件对象为空时，重新实例化它
		if(mPersonalInfoDao == null) mPersonalInfoDao = new PersonalInfoDao(mContext);
		
		// Reads only the local table; no network call is made.
		return mPersonalInfoDao.getRegisterTime();
	}

	/**
	 * “获取当前的个人资料”。
	 * 
	 * 从内部数据库获取当前登录用户的个人资料
	 * 
	 * @return 个人资料信息模型
	 * @throws ReLoginException
	 */
	public PersonalInfoModel queryDB() throws ReLoginException {
		
		// 当数据访问组件对象为空时，重新实例化它
		if(mPersonalInfoDao == null) mPersonalInfoDao = new PersonalInfoDao(mContext);
		
		// May return whatever the DAO yields when no profile row exists; callers of
		// isUseDefaultHeightWeight must pass a non-null model.
		return mPersonalInfoDao.get();
	}

	/**
	 * “修改当前的密码”。
	 * 
	 * 将当前登录用户重新设置的密码保存到本地数据库
	 *
	 * @param strPassword 新密码
	 * @return 操作成功后返回true；否则返回false
	 * @throws ReLoginException
	 */
	public boolean updatePasswordDB(String strPassword) throws ReLoginException {
		
		// 当数据访问组件对象为空时，重新实例化它
		if(mPersonalInfoDao == null) mPersonalInfoDao = new PersonalInfoDao(mContext);
		
		// Stores the string exactly as given, without the encryption applied in updatePasswordDS.
		int iRows = mPersonalInfoDao.updatePassword(strPassword);
		
		// True when at least one row changed; false for zero rows, e.g. when no profile row
		// exists.
		return iRows > 0 ? true : false;
	}

	/*------------------------------------------------------------------------------------------*/

	/**
	 * “判断是否使用默认的身高和体重”。
	 * 
	 * 从个人资料模型中获取性别、身高、体重
	 * 判断是否用户设置的默认的身高和体重
	 * 
	 * @param model 个人资料信息模型
	 * @return 如果使用默认的身高和体重，则返回true；否则返回false
	 */
	public boolean isUseDefaultHeightWeight(PersonalInfoModel model) {
		boolean isDefault = false;
		// Only when the preference equals -99999 can the result be true. After a successful
		// updateDS writes 0, this always returns false.
		if(AppPreferencesUtils.getInt(mContext, "use_default_height_weight") == -99999){
			// Sex 1 matches only height 170 with weight 700, e.g. 170 and 650 give false. Sex 0
			// matches only 165 with 500. Any other sex value gives false.
			if (model.getSex() == 1) {
				if(model.getHeight() == 170
						&& model.getWeight() == 700){
					isDefault = true;
				}
				}else if(model.getSex() == 0){
					if(model.getHeight() == 165
							&& model.getWeight() == 500){
						isDefault = true;
					}
			}
		}
		
		// Stays false unless the preference check and one exact sex-height-weight match both
		// succeed.
		return isDefault;
	}
}

/*
 * Keeps a user's step, distance, floor, calorie, activity, sleep and goal records in step across a
 * pedometer or watch, a remote server and the local DAO tables. The server queries first settle an
 * earliest-record time. handleTimeParams uses it to clamp the requested range and collect the
 * oldest local update times, the private queryDS posts them, and parseQueryDS writes each returned
 * section back through the half-hour and day DAOs. Upload methods send raw device bytes as a
 * multipart form and can copy returned configuration strings into caller-owned byte holders. Sync
 * and cache methods store device readings directly, and several preference keys carry shared
 * timestamps and flags between these paths.
 */
package com.valdatec.app.biz;

import android.content.Context;

import com.ixtanix.peripheral.protocol.Ido2ProtocolData;
import com.valdatec.app.dao.DaySportDataDao;
import com.valdatec.app.dao.FriendRankingDao;
import com.valdatec.app.dao.HalfHourSportDataDao;
import com.valdatec.app.dao.PersonalInfoDao;
import com.valdatec.app.dao.UpdateTimeDao;
import com.valdatec.app.dao.UserSportDataStatisticsDao;
import com.valdatec.app.db.model.DaySportDataModel;
import com.valdatec.app.db.model.FriendRankingModel;
import com.valdatec.app.db.model.HalfHourSportDataModel;
import com.valdatec.app.db.model.UpdateTimeModel;
import com.valdatec.app.db.model.UserSportDataStatisticsModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.pedometerdata.PedometerData;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.TimeUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

/**
 * 运动数据业务
 * 
 */
public class SportDataBiz extends BaseBiz {

	/** 半小时时间跨度类型 */
	public static final int TYPE_HALF_HOUR = 1;

	/** 天时间跨度类型 */
	public static final int TYPE_DAY = 2;

	/** 计步器在各种日期时段的运动数据接口-响应-半小时时间跨度类型 */
	private static final String RESPONSE_HALFHOUR_TYPE = "1";

	/** 计步器在各种日期时段的运动数据接口-响应-天时间跨度类型 */
	private static final String RESPONSE_DAY_TYPE = "2";

	/** 请求-fid */
	private static final String REQUEST_FRIEND_ID = "fid";

	/** 请求-did */
	private static final String REQUEST_PEDOMETER_ID = "did";

	/** 请求-watchid */
	private static final String REQUEST_PEDOMETER_ID_WATCH = "watchid";

	/** 请求-power */
	private static final String REQUEST_PEDOMETER_POWER = "power";

	/** 请求-version */
	private static final String REQUEST_PEDOMETER_FIRMWARE_VERSION = "version";

	/** 请求-时区 */
	private static final String REQUEST_TIME_ZONE = "timeZone";

	/** 请求-sportData */
	private static final String REQUEST_SPORT_DATA = "sportData";

	/** 请求-getIssuedConfig */
	private static final String REQUEST_ISSUED_CONFIG_TYPE = "getIssuedConfig";

	/** 请求-issuedDate */
	private static final String REQUEST_ISSUED_DATE = "issuedDate";

	/** 上传计步器数据接口-请求-下发配置类型-默认值 */
	private static final int ISSUED_TYPE_DEFAULT = 0;

	/** 上传计步器数据接口-请求-下发配置类型-需要时下发 */
	private static final int ISSUED_TYPE_IF_NEED = 3;

	/** 上传计步器数据接口-请求-下发配置类型-强制下发 */
	private static final int ISSUED_TYPE_FORCE = 4;

	/** 上传计步器数据接口-响应-计步器配置数据-config */
	private static final String RESPONSE_PEDOMETER_ISSUED_CONFIG = "config";

	/** 上传计步器数据接口-响应-计步器配置数据-lattice */
	private static final String RESPONSE_USER_NAME_LATTICE = "lattice";

	/** 上传计步器数据接口-响应-计步器配置数据-闹钟及运动目标 */
	private static final String RESPONSE_PEDOMETER_GOAL_CLOCK = "clockAndGoal";

	/** 请求-起始时间 */
	private static final String REQUEST_FROM = "from";

	/** 计步器在各种日期时段的运动数据接口-请求-起始时间 */
	private static final String REQUEST_FROMS = "froms";

	/** 请求-终止时间 */
	private static final String REQUEST_TO = "to";

	/** 计步器在各种日期时段的运动数据接口-请求-终止时间 */
	private static final String REQUEST_TOS = "tos";

	/** 计步器在各种日期时段的运动数据接口-请求-类别 */
	private static final String REQUEST_TYPES = "types";

	/** 计步器在各种日期时段的运动数据接口-请求-最后更新时间 */
	private static final String REQUEST_UPDATE_TIMES = "updateTimes";

	/** 请求-日期 */
	private static final String REQUEST_DATE = "date";

	/** 计步器在各种日期时段的运动数据接口-请求-是否需要附加目标数据 */
	private static final String REQUEST_NEED_GOAL = "needGoal";

	/** 计步器在各种日期时段的运动数据接口-请求-步数目标更新时间 */
	private static final String REQUEST_STEPS_GOAL_UPDATE_TIME = "goalStepsUpdateTime";

	/** 计步器在各种日期时段的运动数据接口-请求-睡眠目标更新时间 */
	private static final String REQUEST_SLEEP_GOAL_UPDATE_TIME = "goalSleepUpdateTime";

	/** 计步器在各种日期时段的运动数据接口-请求-睡眠数据更新时间 */
	private static final String REQUEST_SLEEP_UPDATE_TIME = "sleepUpdateTime";

	/** 计步器在各种日期时段的运动数据接口-响应-最后更新时间 */
	private static final String RESPONSE_LAST_UPDATE_TIME = "lastUpdateTime";

	/** 计步器在各种日期时段的运动数据接口-响应-数据列表 */
	private static final String RESPONSE_LIST = "list";

	/** 计步器在各种日期时段的运动数据接口-响应-起始时间 */
	private static final String RESPONSE_START = "start";

	/** 计步器在各种日期时段的运动数据接口-响应-运动数据 */
	private static final String RESPONSE_SPORT = "sport";

	/** 计步器在各种日期时段的运动数据接口-响应-步数目标 */
	private static final String RESPONSE_STEPS_GOAL = "goalSteps";


	/** 计步器在各种日期时段的运动数据接口-响应-步数 */
	private static final String RESPONSE_STEPS = "steps";

	/** 计步器在各种日期时段的运动数据接口-响应-睡眠目标 */
	private static final String RESPONSE_SLEEP_GOAL = "goalSleep";

	/** 计步器在各种日期时段的运动数据接口-响应-日期 */
	private static final String RESPONSE_DATE = "date";

	/** 计步器在各种日期时段的运动数据接口-响应-睡眠时间 */
	private static final String RESPONSE_SLEEP_TIME = "sleep_time";

	/** 计步器在各种日期时段的运动数据接口-响应-睡眠质量 */
	private static final String RESPONSE_SLEEP_QUALITY = "sleep_quality";

	/** 计步器在各种日期时段的运动数据接口-响应-睡眠 */
	private static final String RESPONSE_SLEEP = "sleep";

	/** 计步器在各种日期时段的运动数据接口-响应-总运动时间 */
	private static final String RESPONSE_TOTAL_ACTIVE_TIME = "sumActiv";

	/** 计步器在各种日期时段的运动数据接口-响应-最久运动时间段 */
	private static final String RESPONSE_MAX_ACTIVE_TIME = "lestActiv";

	/** 请求活动时间接口-响应--最后更新时间 */
	private static final String RESPONSE_ACTIVE_TIME_LAST_UPDATETIME = "lastUpdateTime";

	/**
	 * Java runs these initializers after super(context) returns, so they see whatever BaseBiz left
	 * in mContext when the DAOs are built.
	 */
	private PersonalInfoDao mPersonalInfoDao = new PersonalInfoDao(mContext);

	/**
	 * Half-hour rows are read by queryHalfHourDB and written by parseQueryDS and syncHalfHourData.
	 */
	private HalfHourSportDataDao mHalfHourDao = new HalfHourSportDataDao(mContext);

	/**
	 * Day rows are touched by nearly every path: server day data, goals, sleep, active times,
	 * device sync and the nearest-goal lookup.
	 */
	private DaySportDataDao mDayDao = new DaySportDataDao(mContext);

	/**
	 * Read only by queryFriendDayDS, which compares the stored ranking step total with a freshly
	 * summed one.
	 */
	private FriendRankingDao mFriendRankingDao = new FriendRankingDao(mContext);

	/**
	 * Its per-user sport start time is the first choice for the earliest-record bound used by
	 * every range query.
	 */
	private UserSportDataStatisticsDao mUserSportDataStatisticsDao = new UserSportDataStatisticsDao(mContext);

	/**
	 * Per-user timestamps: activity-time update time from queryDayActiveTimeDS and pedometer
	 * upload time from syncDayData.
	 */
	private UpdateTimeDao mUpdateTimeDao = new UpdateTimeDao(mContext);

	/**
	 * The declared ReLoginException can only come from the BaseBiz constructor, because the body
	 * does nothing else.
	 */
	public SportDataBiz(Context context) throws ReLoginException {
		super(context);
	}

	/**
	 * 从服务器请求指定日期时段内的半小时时间跨度数据并保存到本地
	 * 
	 * @param strUserId 用户ID
	 * @param strFrom yyyy-MM-dd HH:mm:ss 模式的起始时间
	 * @param strTo yyyy-MM-dd HH:mm:ss 模式的终止时间
	 * @return 0：成功，非0：失败。
	 * @throws BusinessException
	 * @throws ReLoginException
	 * @throws NetworkException
	 * @throws NetworkTimeoutException
	 * @throws ServerNotResponseException
	 */
	public int queryHalfHourDS(String strUserId, String strFrom, String strTo) throws BusinessException, ReLoginException, NetworkException,
			NetworkTimeoutException, ServerNotResponseException {
		// All three strings are required, and each check throws before any database or network
		// work starts.
		if (StringUtils.isNull(strUserId)) {
			throw new BusinessException("本地错误，参数strUserId不能为空", null);
		}
		if (StringUtils.isNull(strFrom)) {
			throw new BusinessException("本地错误，参数strFrom不能为空", null);
		}
		if (StringUtils.isNull(strTo)) {
			throw new BusinessException("本地错误，参数strTo不能为空", null);
		}

		// Re-login, network, timeout and no-response exceptions from queryDS reach the caller as
		// they are. Any other exception raised inside this block reaches it as a BusinessException
		// carrying the time-conversion message.
		try {
			// The earliest-record time is resolved in this order: the statistics row, then the
			// last-login user's personal-info sport start time (trimmed and converted to the user
			// zone), then that user's registration time. Any other user gets the current date.
			UserSportDataStatisticsModel userSportDataStatisticsModel = mUserSportDataStatisticsDao.get(strUserId);
			String strEarliestRecordTime;
			if (userSportDataStatisticsModel != null) {
				strEarliestRecordTime = userSportDataStatisticsModel.getSportStartTime();
			} else {
				// 最后一次登录软件的用户：取个人信息中的运动起始时间，没有则取注册日期
				if (strUserId.equals(AppPreferencesUtils.getLastLoginUserId(mContext))) {

					if (mPersonalInfoDao.getSportStartTime() != null) {
						strEarliestRecordTime = TimeUtils.getUserZoneDateTimeString(mPersonalInfoDao.getSportStartTime().trim());

					} else {
						// The registration time is parsed with the HH pattern, passed through
						// TimeUtils.remainMillis (the same normalisation handleTimeParams applies
						// before comparing) and re-formatted with the kk pattern that
						// handleTimeParams parses back.
						long lMills = TimeUtils.parseMillis(mPersonalInfoDao.getRegisterTime(), "yyyy-MM-dd HH:mm:ss");
						strEarliestRecordTime = TimeUtils.format(TimeUtils.remainMillis(lMills), "yyyy-MM-dd kk:mm:ss");
					}
				} else {
					// 其他用户以当前日期作为最早记录时间
					strEarliestRecordTime = TimeUtils.getCurUserZoneDateString();
				}
			}
			// A result of 0 means either that handleTimeParams found the whole range before the
			// earliest record, so no request was sent, or that the server replied with code 0. Any
			// other value comes from filterBizCodes.
			return queryDS(strUserId, TYPE_HALF_HOUR, strEarliestRecordTime, strFrom, strTo);
		} catch (ReLoginException | NetworkException | NetworkTimeoutException | ServerNotResponseException e) {
			throw e;
		} catch (Exception e) {
			throw new BusinessException("本地错误，时间转换异常", e);
		}

	}

	/**
	 * 从服务器请求指定日期时段内的天时间跨度数据并保存到本地
	 * 
	 * @param strUserId 用户ID
	 * @param strFrom yyyy-MM-dd HH:mm:ss 模式的起始时间
	 * @param strTo yyyy-MM-dd HH:mm:ss 模式的终止时间
	 * @return 0：成功，非0：失败。
	 * @throws BusinessException
	 * @throws ReLoginException
	 * @throws NetworkException
	 * @throws NetworkTimeoutException
	 * @throws ServerNotResponseException
	 */
	public int queryDayDS(String strUserId, String strFrom, String strTo) throws BusinessException, ReLoginException, NetworkException,
			NetworkTimeoutException, ServerNotResponseException {
		if (StringUtils.isNull(strUserId)) {
			throw new BusinessException("本地错误，参数strUserId不能为空", null);
		}
		if (StringUtils.isNull(strFrom)) {
			throw new BusinessException("本地错误，参数strFrom不能为空", null);
		}
		if (StringUtils.isNull(strTo)) {
			throw new BusinessException("本地错误，参数strTo不能为空", null);
		}
		// As in queryHalfHourDS, the server call's re-login and network exceptions pass through;
		// any other exception from the lookup or the server call is rethrown as a BusinessException.
		try {
			// The lookup is the same as in queryHalfHourDS. The only difference is TYPE_DAY, which
			// makes handleTimeParams skip the time-zone shift and also collect the steps-goal,
			// sleep-goal and sleep update times.
			UserSportDataStatisticsModel userSportDataStatisticsModel = mUserSportDataStatisticsDao.get(strUserId);
			String strEarliestRecordTime;
			if (userSportDataStatisticsModel != null) {
				strEarliestRecordTime = userSportDataStatisticsModel.getSportStartTime();
			} else {
				// 最后一次登录软件的用户：取个人信息中的运动起始时间，没有则取注册日期
				if (strUserId.equals(AppPreferencesUtils.getLastLoginUserId(mContext))) {

					if (mPersonalInfoDao.getSportStartTime() != null) {
						strEarliestRecordTime = TimeUtils.getUserZoneDateTimeString(mPersonalInfoDao.getSportStartTime().trim());

					} else {
						long lMills = TimeUtils.parseMillis(mPersonalInfoDao.getRegisterTime(), "yyyy-MM-dd HH:mm:ss");
						strEarliestRecordTime = TimeUtils.format(TimeUtils.remainMillis(lMills), "yyyy-MM-dd kk:mm:ss");
					}

				} else {

					// 其他用户以当前日期作为最早记录时间
					strEarliestRecordTime = TimeUtils.getCurUserZoneDateString();
				}
			}
			// The day-type request also carries needGoal and the three extra update times, so its
			// response can include goal and sleep sections.
			return queryDS(strUserId, TYPE_DAY, strEarliestRecordTime, strFrom, strTo);
		} catch (ReLoginException | NetworkException | NetworkTimeoutException | ServerNotResponseException e) {
			throw e;
		} catch (Exception e) {
			throw new BusinessException("本地错误，时间转换异常", e);
		}
	}

	/**
	 * 查询指定日期当天的活动时间
	 * 
	 * @param strUserId 用户ID
	 * @param strUserZoneDateTime 用户所在时区的日期时间
	 * @return 0：成功，非0：失败。
	 * @throws BusinessException
	 * @throws ReLoginException
	 * @throws NetworkException
	 * @throws NetworkTimeoutException
	 * @throws ServerNotResponseException
	 */
	public int queryDayActiveTimeDS(String strUserId, String strUserZoneDateTime) throws BusinessException, ReLoginException, NetworkException,
			NetworkTimeoutException, ServerNotResponseException {
		if (StringUtils.isNull(strUserId)) {
			throw new BusinessException("本地错误，参数strUserId不能为空", null);
		}

		if (StringUtils.isNull(strUserZoneDateTime)) {
			throw new BusinessException("本地错误，参数strUserZoneDateTime不能为空", null);
		}

		try {
			// The user-zone date time is converted to UTC only for the request. The local day row
			// is still looked up with the original user-zone string at mDayDao.get below.
			String strUtcDateTime = TimeUtils.getUtcDateTimeString(strUserZoneDateTime);

			// getToken runs outside any catch for its own exceptions, so re-login and network
			// exceptions reach the caller unchanged. Only ParseException is converted here.
			String strToken = getToken();
			List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
			listNameValuePairs.add(new BasicNameValuePair("token", strToken));
			listNameValuePairs.add(new BasicNameValuePair("fid", strUserId));
			listNameValuePairs.add(new BasicNameValuePair("date", strUtcDateTime));
			String strResponse = HttpUtils.postFormForString(mContext, "https://api.pedometer.example/v2/pedometer/data/activityTimes.do",
					listNameValuePairs);
			// A null string from HttpUtils means there was no body to parse, and it is reported as
			// a server error rather than a network failure.
			if (strResponse == null) {
				throw new BusinessException("服务器错误，服务器无返回结果");
			}
			JsonParser jsonParser = new JsonParser();
			JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
			final JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();
			// Every server reply must carry a non-null numeric code. Code 0 is success, and
			// anything else is passed to filterBizCodes together with the msg field.
			if (!jsonObjResponse.has("code") || jsonObjResponse.get("code").isJsonNull()) {
				throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
			}
			int iBizCode = jsonObjResponse.get("code").getAsInt();
			if (iBizCode == 0) {
				// On success, data must be a JSON object. Gson's get returns null for an absent
				// key, so a success reply without data fails here with a runtime exception that is
				// not converted into BusinessException.
				JsonObject jsonObjData = jsonObjResponse.get("data").getAsJsonObject();
				DaySportDataModel daySportDataModel = mDayDao.get(strUserId, strUserZoneDateTime);
				UpdateTimeModel updateTimeModel = mUpdateTimeDao.get(strUserId);
				// Active times only update a day row that already exists locally. If the day has
				// no row yet, sumActiv and lestActiv are dropped, but the update time below is
				// still saved.
				if (daySportDataModel != null) {
					if (jsonObjData.has(RESPONSE_TOTAL_ACTIVE_TIME) && !jsonObjData.get(RESPONSE_TOTAL_ACTIVE_TIME).isJsonNull()) {
						int iTotalActiveTime = jsonObjData.get(RESPONSE_TOTAL_ACTIVE_TIME).getAsInt();
						daySportDataModel.setTotalActiveTime(iTotalActiveTime);
						// The total is also mirrored into the total_active_Time preference, so
						// readers can get it without the day table.
						AppPreferencesUtils.putInt(mContext, "total_active_Time", iTotalActiveTime);
					}
					if (jsonObjData.has(RESPONSE_MAX_ACTIVE_TIME) && !jsonObjData.get(RESPONSE_MAX_ACTIVE_TIME).isJsonNull()) {
						int iMaxActiveTime = jsonObjData.get(RESPONSE_MAX_ACTIVE_TIME).getAsInt();
						daySportDataModel.setMaxActiveTime(iMaxActiveTime);
					}
					mDayDao.saveDS(daySportDataModel);
				}
				// A missing update-time row is created here, so the server's lastUpdateTime is
				// always persisted for this user.
				if (updateTimeModel == null) {
					updateTimeModel = new UpdateTimeModel();
					updateTimeModel.setUserId(strUserId);
				}
				// The literal key used here has the same value as
				// RESPONSE_ACTIVE_TIME_LAST_UPDATETIME.
				if (jsonObjData.has("lastUpdateTime") && !jsonObjData.get("lastUpdateTime").isJsonNull()) {
					String iLastUpdateTime = jsonObjData.get("lastUpdateTime").getAsString();
					updateTimeModel.setActivityTimeUpdateTime(iLastUpdateTime);
				}
				mUpdateTimeDao.save(updateTimeModel);
			} else {
				// Non-zero codes require a msg field, and the value returned by filterBizCodes
				// becomes this method's result.
				String strMsg = jsonObjResponse.get("msg").getAsString();
				iBizCode = filterBizCodes(iBizCode, strMsg);
			}
			return iBizCode;
		} catch (ParseException e) {
			throw new BusinessException("本地错误，时间转换异常", e);
		}
	}

	// 查询好友指定日期时段内的天时间跨度数据，以key-value的形式填入mapModels
	public int queryFriendDayDS(String strFriendId, String strFrom, String strTo, Map<String, DaySportDataModel> mapModels)
			throws ReLoginException, BusinessException, NetworkException, NetworkTimeoutException, ServerNotResponseException {
		if (StringUtils.isNull(strFriendId)) {
			throw new BusinessException("本地错误，参数strFriendId不能为空", null);
		}
		if (StringUtils.isNull(strFrom)) {
			throw new BusinessException("本地错误，参数strFrom不能为空", null);
		}
		if (StringUtils.isNull(strTo)) {
			throw new BusinessException("本地错误，参数strTo不能为空", null);
		}
		if (mapModels == null) {
			throw new BusinessException("本地错误，参数mapModels不能为空", null);
		}
		try {
			// Both ends use the HH pattern. A malformed string raises ParseException, which is
			// rethrown as the time-conversion BusinessException.
			long lFrom = TimeUtils.parseMillis(strFrom, "yyyy-MM-dd HH:mm:ss");
			long lTo = TimeUtils.parseMillis(strTo, "yyyy-MM-dd HH:mm:ss");
			// lNativeFrom is the day cursor. lFrom stays fixed, so the first isLater check only
			// guards against an empty or inverted range.
			long lNativeFrom = lFrom;

			// 构建key-value的数据形式，key是日期时间，value初始值为null
			while (TimeUtils.isLater(lTo, lFrom) && TimeUtils.isLater(lTo, lNativeFrom)) {
				// This key pattern must match the one used for server dates below. Otherwise
				// server entries would land under new keys and the pre-filled null entries would
				// never be replaced.
				String strDateTime = TimeUtils.format(lNativeFrom, "yyyy-MM-dd kk:mm:ss");
				mapModels.put(strDateTime, null);
				lNativeFrom = TimeUtils.modDay(lNativeFrom, 1);
			}

			String strToken = getToken();
			List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
			listNameValuePairs.add(new BasicNameValuePair("token", strToken));
			listNameValuePairs.add(new BasicNameValuePair(REQUEST_FRIEND_ID, strFriendId));
			listNameValuePairs.add(new BasicNameValuePair(REQUEST_FROM, strFrom));
			listNameValuePairs.add(new BasicNameValuePair(REQUEST_TO, strTo));
			String strResponse = HttpUtils.postFormForString(mContext, "https://api.pedometer.example/v2/pedometer/data/friendDaySteps.do",
					listNameValuePairs);
			if (strResponse == null) {
				throw new BusinessException("服务器错误，服务器无返回结果");
			}
			JsonParser jsonParser = new JsonParser();
			JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
			final JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();
			if (!jsonObjResponse.has("code") || jsonObjResponse.get("code").isJsonNull()) {
				throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
			}
			int iBizCode = jsonObjResponse.get("code").getAsInt();
			if (iBizCode == 0) {
				// On success, data must be a JSON array of per-day objects, each with optional
				// date and steps fields.
				JsonArray jsonArrDatas = jsonObjResponse.get("data").getAsJsonArray();
				Iterator<JsonElement> iterator = jsonArrDatas.iterator();
				int iTotalSteps = 0;
				while (iterator.hasNext()) {
					JsonElement jsonEmtData = iterator.next();
					JsonObject jsonObjData = jsonEmtData.getAsJsonObject();

					DaySportDataModel daySportDataModel = new DaySportDataModel();

					// The server date (yyyy-MM-dd) is re-formatted to the same kk-pattern key as
					// the pre-filled entries, so the put below overwrites the matching null entry.
					// An entry without date is stored under the model's unset start time.
					if (jsonObjData.has("date") && !jsonObjData.get("date").isJsonNull()) {
						String strDate = jsonObjData.get("date").getAsString();
						String strDateTime = TimeUtils.format(strDate, "yyyy-MM-dd", "yyyy-MM-dd kk:mm:ss");
						daySportDataModel.setStartTime(strDateTime);
					}

					if (jsonObjData.has("steps") && !jsonObjData.get("steps").isJsonNull()) {
						int iSteps = jsonObjData.get("steps").getAsInt();
						daySportDataModel.setSteps(iSteps);
					}

					// Missing steps add the model's default value. The total covers only the days
					// the server returned, whether or not they fall in the requested range.
					iTotalSteps += daySportDataModel.getSteps();
					mapModels.put(daySportDataModel.getStartTime(), daySportDataModel);
				}
				// If the stored ranking total differs from the freshly summed one, the force-sync
				// preference is raised, for example stored 12000 against summed 11800. This method
				// only ever sets the flag to true and never clears it.
				FriendRankingModel friendRankingModel = mFriendRankingDao.get(strFriendId);
				if (friendRankingModel != null && friendRankingModel.getSteps() != iTotalSteps) {
					AppPreferencesUtils.putBoolean(mContext, "firend_ranking_force_sync", true);
				}
			} else {
				String strMsg = jsonObjResponse.get("msg").getAsString();
				iBizCode = filterBizCodes(iBizCode, strMsg);
			}
			return iBizCode;
		} catch (ParseException e) {
			throw new BusinessException("本地错误，时间转换异常", e);
		}
	}

	/**
	 * 仅查询指定日期时段内的半小时时间跨度数据，不进行服务器请求，没有数据直接返回
	 * 
	 * @param strUserId
	 * @param strFrom
	 * @param strTo
	 * @param mapModels
	 * @return
	 * @throws BusinessException
	 */
	public Map<String, HalfHourSportDataModel> queryHalfHourDB(String strUserId, String strFrom, String strTo,
			Map<String, HalfHourSportDataModel> mapModels) throws BusinessException {
		if (StringUtils.isNull(strUserId)) {
			throw new BusinessException("本地错误，参数strUserId不能为空", null);
		}

		if (StringUtils.isNull(strFrom)) {
			throw new BusinessException("本地错误，参数strFrom不能为空", null);
		}

		if (StringUtils.isNull(strTo)) {
			throw new BusinessException("本地错误，参数strTo不能为空", null);
		}

		if (mapModels == null) {
			throw new BusinessException("本地错误，参数mapModels不能为空", null);
		}

		try {
			// 开始：根据统计数据提前处理参数请求
			UserSportDataStatisticsModel userSportDataStatisticsModel = mUserSportDataStatisticsDao.get(strUserId);
			String strEarliestRecordTime;
			if (userSportDataStatisticsModel != null) {
				strEarliestRecordTime = userSportDataStatisticsModel.getSportStartTime();
			} else {
				// 最后一次登录软件的用户：取个人信息中的运动起始时间
				if (strUserId.equals(AppPreferencesUtils.getLastLoginUserId(mContext))) {

					strEarliestRecordTime = TimeUtils.getUserZoneDateTimeString(mPersonalInfoDao.getSportStartTime());
				} else {

					// 其他用户以当前日期作为最早记录时间
					strEarliestRecordTime = TimeUtils.getCurUserZoneDateString();
				}
			}
			// Only the first two entries of the result are read here. For TYPE_HALF_HOUR they hold
			// the clamped range, already shifted back by the default zone's raw offset, which is
			// the form the half-hour table is queried with.
			String[] arrTimeParams = handleTimeParams(strUserId, TYPE_HALF_HOUR, strEarliestRecordTime, strFrom, strTo);
			// This returns null, not the caller's map, when the earliest record lies after the
			// range, so callers must handle a null result here. queryDayDB returns the map
			// instead.
			if (arrTimeParams == null) {
				return null;
			}

			String strNativeFrom = arrTimeParams[0];
			String strNativeTo = arrTimeParams[1];

			// The DAO fills the caller's mapModels for the shifted range, and its result is
			// returned directly.
			return mHalfHourDao.query(strUserId, strNativeFrom, strNativeTo, mapModels);
		} catch (ParseException e) {
			throw new BusinessException("本地错误，时间转换异常", e);
		}
	}

	/**
	 * 获取天时间跨度数据
	 * 仅从本地查询指定日期的天时间跨度数据
	 * 
	 * @param strUserId 用户ID
	 * @param strUserZoneDateTime
	 * @return
	 * @throws BusinessException
	 */
	public DaySportDataModel getDayDB(String strUserId, String strUserZoneDateTime) throws BusinessException {
		if (StringUtils.isNull(strUserId)) {
			throw new BusinessException("本地错误，参数strUserId不能为空", null);
		}
		if (StringUtils.isNull(strUserZoneDateTime)) {
			throw new BusinessException("本地错误，参数strUserZoneDateTime不能为空", null);
		}
		// Day rows are keyed by the user-zone date-time string, the same key queryDayActiveTimeDS
		// uses when updating active times.
		return mDayDao.get(strUserId, strUserZoneDateTime);
	}

	// 查询指定日期时段内的天时间跨度数据，不进行服务器请求，没有数据直接返回
	public Map<String, DaySportDataModel> queryDayDB(String strUserId, String strFrom, String strTo, Map<String, DaySportDataModel> mapModels)
			throws BusinessException {
		if (StringUtils.isNull(strUserId)) {
			throw new BusinessException("本地错误，参数strUserId不能为空", null);
		}

		if (StringUtils.isNull(strFrom)) {
			throw new BusinessException("本地错误，参数strFrom不能为空", null);
		}

		if (StringUtils.isNull(strTo)) {
			throw new BusinessException("本地错误，参数strTo不能为空", null);
		}

		if (mapModels == null) {
			throw new BusinessException("本地错误，参数mapModels不能为空", null);
		}

		try {
			// 开始：根据统计数据提前处理参数请求
			UserSportDataStatisticsModel userSportDataStatisticsModel = mUserSportDataStatisticsDao.get(strUserId);
			String strEarliestRecordTime;
			if (userSportDataStatisticsModel != null) {
				strEarliestRecordTime = userSportDataStatisticsModel.getSportStartTime();
			} else {
				// 最后一次登录软件的用户：取个人信息中的运动起始时间
				if (strUserId.equals(AppPreferencesUtils.getLastLoginUserId(mContext))) {

					strEarliestRecordTime = TimeUtils.getUserZoneDateTimeString(mPersonalInfoDao.getSportStartTime());
				} else {

					// 其他用户以当前日期作为最早记录时间
					strEarliestRecordTime = TimeUtils.getCurUserZoneDateString();
				}
			}
			// TYPE_DAY leaves the range unshifted, so day keys are matched in the user's own zone.
			String[] arrTimeParams = handleTimeParams(strUserId, TYPE_DAY, strEarliestRecordTime, strFrom, strTo);
			if (arrTimeParams == null) {
				// When the earliest record is later than the range, the caller's map comes back
				// untouched, with no DAO query.
				return mapModels;
			}

			String strNativeFrom = arrTimeParams[0];
			String strNativeTo = arrTimeParams[1];

			return mDayDao.query(strUserId, strNativeFrom, strNativeTo, mapModels);
		} catch (ParseException e) {
			throw new BusinessException("本地错误，时间转换异常", e);
		}

	}

	/**
	 * 
	 * 上传计步器
	 * 
	 * @param strUserId
	 * @param iPedometerId
	 * @param iPower
	 * @param iFirmwareVersion
	 * @param bSportDatas
	 * @return
	 * @throws ReLoginException
	 * @throws NetworkException
	 * @throws NetworkTimeoutException
	 * @throws BusinessException
	 * @throws ServerNotResponseException
	 */
	public int uploadPedometerWithoutIssuedConfigDS(String strUserId, int iPedometerId, int iPower, int iFirmwareVersion, byte[] bSportDatas)
			throws ReLoginException, NetworkException, NetworkTimeoutException, BusinessException, ServerNotResponseException {
		// strUserId is not validated. When it is null or empty, the fid part is simply left out of
		// the upload form.
		if (iPedometerId <= 0) {
			throw new BusinessException("本地错误参数iPedometerId必须为正整数，iPedometerId：" + iPedometerId, null);
		}

		if (iPower < 0) {
			throw new BusinessException("本地错误参数iPower必须为非负数，iPower：" + iPower, null);
		}

		if (iFirmwareVersion <= 0) {
			throw new BusinessException("本地错误参数iFirmwareVersion必须为正整数，iFirmwareVersion：" + iFirmwareVersion, null);
		}

		if (bSportDatas == null) {
			throw new BusinessException("本地错误参数bSportDatas不能为空", null);
		}

		// With the default issued type the three holder arguments are never dereferenced, because
		// uploadPedometerDS reads the response fields only for the FORCE and IF_NEED types.
		return uploadPedometerDS(strUserId, iPedometerId, iPower, iFirmwareVersion, bSportDatas, ISSUED_TYPE_DEFAULT, null, null, null);
	}

	/**
	 * 上传计步器
	 * 
	 * @param strUserId
	 * @param iPedometerId
	 * @param iPower
	 * @param iFirmwareVersion
	 * @param bSportDatas
	 * @param dataCfgBytes
	 * @param dataCluesBytes
	 * @param dataGoalBytes
	 * @return
	 * @throws ReLoginException
	 * @throws NetworkException
	 * @throws NetworkTimeoutException
	 * @throws BusinessException
	 * @throws ServerNotResponseException
	 */
	public int uploadPedometerWithNeedIssuedConfigDS(String strUserId, int iPedometerId, int iPower, byte iFirmwareVersion, byte[] bSportDatas,
			Ido2ProtocolData.DataCfgBytes dataCfgBytes, Ido2ProtocolData.DataCluesBytes dataCluesBytes,
			Ido2ProtocolData.DataGoalBytes dataGoalBytes) throws ReLoginException, NetworkException, NetworkTimeoutException,
			BusinessException, ServerNotResponseException {
		if (iPedometerId <= 0) {
			throw new BusinessException("本地错误参数iPedometerId必须为正整数，iPedometerId：" + iPedometerId, null);
		}

		if (iPower < 0) {
			throw new BusinessException("本地错误参数iPower必须为非负数，iPower：" + iPower, null);
		}

		// The byte is masked with 0xFF, so firmware bytes above 127 still pass: byte -56 becomes
		// 200. Only 0 is rejected. The error message casts the raw signed byte, so it would show
		// the signed value.
		if ((iFirmwareVersion & 0xFF) <= 0) {
			throw new BusinessException("本地错误参数iFirmwareVersion必须为正整数，iFirmwareVersion：" + (int) iFirmwareVersion, null);
		}

		if (bSportDatas == null) {
			throw new BusinessException("本地错误参数bSportDatas不能为空", null);
		}

		if (dataCfgBytes == null) {
			throw new BusinessException("本地错误参数dataCfgBytes不能为空", null);
		}

		if (dataCluesBytes == null) {
			throw new BusinessException("本地错误参数dataCluesBytes不能为空", null);
		}

		// ISSUED_TYPE_FORCE is passed, so any config, lattice or clockAndGoal string in the reply
		// is written into the holders. dataGoalBytes is not checked and must be non-null whenever
		// the reply may contain clockAndGoal.
		return uploadPedometerDS(strUserId, iPedometerId, iPower, (iFirmwareVersion & 0xFF), bSportDatas, ISSUED_TYPE_FORCE, dataCfgBytes, dataCluesBytes,
				dataGoalBytes);
	}

	/**
	 * 
	 * 上传手表数据
	 * 
	 * @param strUserId
	 * @param watchId
	 * @param iFirmwareVersion
	 * @param bSportDatas
	 * @param dataGoalBytes
	 * @return
	 * @throws ReLoginException
	 * @throws NetworkException
	 * @throws NetworkTimeoutException
	 * @throws BusinessException
	 * @throws ServerNotResponseException
	 */
	public int uploadPedometerWithNeedIssuedConfigDS(String strUserId, String watchId, byte iFirmwareVersion, byte[] bSportDatas,
			Ido2ProtocolData.DataGoalBytes dataGoalBytes) throws ReLoginException, NetworkException, NetworkTimeoutException,
			BusinessException, ServerNotResponseException {

		// The watch overload checks only the firmware byte and the data array. watchId and
		// strUserId go into the form unchecked.
		if ((iFirmwareVersion & 0xFF) <= 0) {
			throw new BusinessException("本地错误参数iFirmwareVersion必须为正整数，iFirmwareVersion：" + (int) iFirmwareVersion, null);
		}

		if (bSportDatas == null) {
			throw new BusinessException("本地错误参数bSportDatas不能为空", null);
		}

		// The masked firmware value is sent as an unsigned decimal string, as in the pedometer
		// overload.
		return uploadPedometerDS(strUserId, watchId, (iFirmwareVersion & 0xFF), bSportDatas, dataGoalBytes);
	}

	/**
	 * 上传计步器
	 * 
	 * @param strUserId
	 * @param iPedometerId
	 * @param iPower
	 * @param iFirmwareVersion
	 * @param bSportDatas
	 * @param dataCfgBytes
	 * @param dataCluesBytes
	 * @param dataGoalBytes
	 * @return
	 * @throws ReLoginException
	 * @throws NetworkException
	 * @throws NetworkTimeoutException
	 * @throws BusinessException
	 * @throws ServerNotResponseException
	 */
	public int uploadPedometerWithForceIssuedConfigDS(String strUserId, int iPedometerId, int iPower, int iFirmwareVersion, byte[] bSportDatas,
			Ido2ProtocolData.DataCfgBytes dataCfgBytes, Ido2ProtocolData.DataCluesBytes dataCluesBytes,
			Ido2ProtocolData.DataGoalBytes dataGoalBytes) throws ReLoginException, NetworkException, NetworkTimeoutException,
			BusinessException, ServerNotResponseException {
		// Same checks as the byte overload, except the firmware version is already an int and is
		// not masked, so any value at or below 0 is rejected.
		if (iPedometerId <= 0) {
			throw new BusinessException("本地错误参数iPedometerId必须为正整数，iPedometerId：" + iPedometerId, null);
		}

		if (iPower < 0) {
			throw new BusinessException("本地错误参数iPower必须为非负数，iPower：" + iPower, null);
		}

		if (iFirmwareVersion <= 0) {
			throw new BusinessException("本地错误参数iFirmwareVersion必须为正整数，iFirmwareVersion：" + iFirmwareVersion, null);
		}

		if (bSportDatas == null) {
			throw new BusinessException("本地错误参数bSportDatas不能为空", null);
		}

		if (dataCfgBytes == null) {
			throw new BusinessException("本地错误参数dataCfgBytes不能为空", null);
		}

		if (dataCluesBytes == null) {
			throw new BusinessException("本地错误参数dataCluesBytes不能为空", null);
		}

		// dataGoalBytes is not checked here either. It is written only when the reply carries
		// clockAndGoal.
		return uploadPedometerDS(strUserId, iPedometerId, iPower, iFirmwareVersion, bSportDatas, ISSUED_TYPE_FORCE, dataCfgBytes, dataCluesBytes,
				dataGoalBytes);
	}

	/**
	 * 从半小时时间跨度数据中提取一天的24小时时间跨度数据
	 * 
	 * @param mapModels
	 * @param strDateTime yyyy-MM-dd HH:mm:ss 模式的日期时间
	 * @return
	 * @throws ParseException
	 * @throws BusinessException
	 */
	public List<Integer> extractHalfHour(Map<String, HalfHourSportDataModel> mapModels, String strDateTime) throws ParseException, BusinessException {
		if (mapModels == null) {
			throw new BusinessException("本地错误参数mapModels不能为空", null);
		}

		if (StringUtils.isNull(strDateTime)) {
			throw new BusinessException("本地错误参数strDateTime不能为空", null);
		}

		// getRawOffset is the default zone's standard offset and does not include daylight saving.
		// The day window is shifted back by that amount to match the half-hour keys, which
		// handleTimeParams shifts the same way. At UTC+8 (28,800,000 ms), local 00:00 maps to the
		// key 16:00 of the previous day.
		long lRawOffset = TimeZone.getDefault().getRawOffset();
		long lFrom = TimeUtils.parseMillis(strDateTime, "yyyy-MM-dd HH:mm:ss");
		long lTo = TimeUtils.modDay(lFrom, 1);
		lFrom = TimeUtils.modMillis(lFrom, -lRawOffset);
		lTo = TimeUtils.modMillis(lTo, -lRawOffset);
		long lNativeFrom = lFrom;
		// iTime counts down the two half-hour slots that make up each hourly value, and iValue
		// accumulates their steps until the pair is complete.
		int iTime = 2;
		int iValue = 0;
		List<Integer> listCalories = new ArrayList<Integer>();

		while (TimeUtils.isLater(lTo, lFrom) && TimeUtils.isLater(lTo, lNativeFrom)) {
			String strKey = TimeUtils.format(lNativeFrom, "yyyy-MM-dd kk:mm:ss");
			// Any slot key absent from the map makes the whole result null. A key that is present
			// but maps to null counts as zero steps.
			if (!mapModels.containsKey(strKey)) {
				listCalories = null;
				break;
			}
			HalfHourSportDataModel model = mapModels.get(strKey);
			if (model != null) {
				iValue += model.getSteps();
			}

			iTime--;

			// Every second slot closes one hour. A 24-hour window has 48 slots and so produces 24
			// hourly step totals.
			if (iTime == 0) {
				listCalories.add(iValue);
				iValue = 0;
				iTime = 2;
			}

			lNativeFrom = TimeUtils.modMinute(lNativeFrom, 30);
		}
		// Only a complete 24-entry day is returned. A window whose slot count is not 48 gives a
		// different size and yields null.
		if (listCalories != null && listCalories.size() != 24) {
			listCalories = null;
		}
		return listCalories;
	}

	public void cacheSyncInfo(Ido2ProtocolData.DataSyncInfo syncInfo) {
		try {
			// The cache is overwritten outright when the day_sport_data_cache_sync flag is false.
			// cacheSyncData always resets that flag to false, so it is true only if something else
			// set it.
			boolean bIsSync = AppPreferencesUtils.getBoolean(mContext, "day_sport_data_cache_sync");
			if (bIsSync) {
				String strCacheUpdateTime = AppPreferencesUtils.getString(mContext, "day_sport_data_cache_update_time");
				if (StringUtils.isNull(strCacheUpdateTime)) {
					cacheSyncData(syncInfo);
				} else {
					// Both times go through remainMillis and are compared for equality to decide
					// whether the cache is from the same period as now.
					long lCacheUpdateTime = TimeUtils.remainMillis(TimeUtils.getUserZoneMillis(strCacheUpdateTime, "yyyy-MM-dd HH:mm:ss"));
					long lCurTime = TimeUtils.remainMillis(System.currentTimeMillis());
					if (lCacheUpdateTime == lCurTime) {
						int iExistSteps = AppPreferencesUtils.getInt(mContext, "day_sport_data_cache_steps");
						int iCacheSteps = syncInfo.upload.data.steps;
						// Within the same period, the cache only grows: with 5000 cached steps, a
						// reading of 4800 is ignored and a reading of 5200 replaces all cached
						// fields.
						if (iCacheSteps > iExistSteps) {
							cacheSyncData(syncInfo);
						}
					} else {
						cacheSyncData(syncInfo);
					}
				}
			} else {
				cacheSyncData(syncInfo);
			}
			// Both timestamps are refreshed with the current UTC time even when the cached values
			// were kept.
			AppPreferencesUtils.putString(mContext, "day_sport_data_cache_update_time", TimeUtils.getCurUtcDateTimeString());
			AppPreferencesUtils.putString(mContext, "sport_data_last_update_time", TimeUtils.getCurUtcDateTimeString());
		} catch (ParseException e) {
			// A ParseException at the comparison jumps here, so neither timestamp above is written
			// and the cache is left unchanged.
			LogUtils.e(mContext, "时间转换异常", e);
		}
	}

	/**
	 * 缓存同步的数据
	 * 
	 * @param syncInfo
	 */
	private void cacheSyncData(Ido2ProtocolData.DataSyncInfo syncInfo) {
		// These keys are the day cache that cacheSyncInfo compares against. Distance is stored at
		// ten times the device value, for example 123 is stored as 1230.
		AppPreferencesUtils.putInt(mContext, "day_sport_data_cache_steps", syncInfo.upload.data.steps);
		AppPreferencesUtils.putInt(mContext, "day_sport_data_cache_distance", syncInfo.upload.data.distance * 10);
		AppPreferencesUtils.putInt(mContext, "day_sport_data_cache_floor", syncInfo.upload.data.floors);
		AppPreferencesUtils.putInt(mContext, "day_sport_data_cache_calorie", syncInfo.upload.data.calories);
		AppPreferencesUtils.putInt(mContext, "day_sport_data_cache_activity", syncInfo.upload.data.activity);
		// Clearing the flag means the next cacheSyncInfo call overwrites the cache again without
		// comparing steps.
		AppPreferencesUtils.putBoolean(mContext, "day_sport_data_cache_sync", false);
	}

	/**
	 * 
	 * 上传计步器
	 * 
	 * @param strUserId
	 * @param iPedometerId
	 * @param iPower
	 * @param iFirmwareVersion
	 * @param bSportDatas
	 * @param iIssuedConfigType
	 * @param dataCfgBytes
	 * @param dataCluesBytes
	 * @param dataGoalBytes
	 * @return
	 * @throws ReLoginException
	 * @throws NetworkException
	 * @throws NetworkTimeoutException
	 * @throws BusinessException
	 * @throws ServerNotResponseException
	 */
	private int uploadPedometerDS(String strUserId, int iPedometerId, int iPower, int iFirmwareVersion, byte[] bSportDatas, int iIssuedConfigType,
			Ido2ProtocolData.DataCfgBytes dataCfgBytes, Ido2ProtocolData.DataCluesBytes dataCluesBytes,
			Ido2ProtocolData.DataGoalBytes dataGoalBytes) throws ReLoginException, NetworkException, NetworkTimeoutException,
			BusinessException, ServerNotResponseException {
		// The token and the issued date are taken before the try block, so getToken's exceptions
		// pass straight to the caller. The date is the current date in the user's zone.
		String strToken = getToken();
		String strDate = TimeUtils.getCurUserZoneDateString();
		try {
			List<FormBodyPart> listFormBodyParts = new ArrayList<FormBodyPart>();
			// Only the token part names UTF-8 explicitly. Every StringBody constructor can throw
			// UnsupportedEncodingException, which is caught below.
			listFormBodyParts.add(new FormBodyPart("token", new StringBody(strToken, Charset.forName("UTF-8"))));
			if (!StringUtils.isNull(strUserId)) {
				listFormBodyParts.add(new FormBodyPart(REQUEST_FRIEND_ID, new StringBody(strUserId)));
			}
			listFormBodyParts.add(new FormBodyPart(REQUEST_PEDOMETER_ID, new StringBody(String.valueOf(iPedometerId))));
			listFormBodyParts.add(new FormBodyPart(REQUEST_PEDOMETER_POWER, new StringBody(String.valueOf(iPower))));
			listFormBodyParts.add(new FormBodyPart(REQUEST_PEDOMETER_FIRMWARE_VERSION, new StringBody(String.valueOf(iFirmwareVersion))));
			listFormBodyParts.add(new FormBodyPart(REQUEST_TIME_ZONE, new StringBody(String.valueOf(TimeUtils.getTimeZone()))));
			// The hex dump goes to standard output. An empty array prints "null", because
			// bytesToHexString returns null for it.
			System.out.println("==up==" + bytesToHexString(bSportDatas));
			// The raw device bytes are sent as a binary part with an empty file name, next to the
			// textual parts.
			listFormBodyParts.add(new FormBodyPart(REQUEST_SPORT_DATA, new ByteArrayBody(bSportDatas, "")));
			// This tells the server which issued-configuration type is wanted: 0 default, 3 if
			// needed, 4 forced.
			listFormBodyParts.add(new FormBodyPart(REQUEST_ISSUED_CONFIG_TYPE, new StringBody(String.valueOf(iIssuedConfigType))));
			listFormBodyParts.add(new FormBodyPart(REQUEST_ISSUED_DATE, new StringBody(strDate)));
			String strResponse = HttpUtils.postMultiForString(mContext, "https://api.pedometer.example/v2/pedometer/data/upload.do",
					listFormBodyParts);
			if (strResponse == null) {
				throw new BusinessException("服务器错误，服务器无返回结果");
			}
			JsonParser jsonParser = new JsonParser();
			JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
			final JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();
			if (!jsonObjResponse.has("code") || jsonObjResponse.get("code").isJsonNull()) {
				throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
			}
			int iBizCode = jsonObjResponse.get("code").getAsInt();
			if (iBizCode == 0) {
				// A success reply without data still returns 0 and leaves the holders untouched.
				if (jsonObjResponse.has("data") && !jsonObjResponse.get("data").isJsonNull()) {
					JsonObject jsonObjData = jsonObjResponse.get("data").getAsJsonObject();
					// Only for the FORCE and IF_NEED types are the holders filled. Each of config,
					// lattice and clockAndGoal is optional, is converted by
					// Ido2ProtocolData.str2Bytes, and is written into the caller's object in
					// place, so the caller reads the result from its own holders after return.
					if (ISSUED_TYPE_FORCE == iIssuedConfigType || ISSUED_TYPE_IF_NEED == iIssuedConfigType) {
						if (jsonObjData.has(RESPONSE_PEDOMETER_ISSUED_CONFIG) && !jsonObjData.get(RESPONSE_PEDOMETER_ISSUED_CONFIG).isJsonNull()) {
							String strConfig = jsonObjData.get(RESPONSE_PEDOMETER_ISSUED_CONFIG).getAsString();
							dataCfgBytes.setBytes(Ido2ProtocolData.str2Bytes(strConfig));
						}

						if (jsonObjData.has(RESPONSE_USER_NAME_LATTICE) && !jsonObjData.get(RESPONSE_USER_NAME_LATTICE).isJsonNull()) {
							String strDataCluesBytes = jsonObjData.get(RESPONSE_USER_NAME_LATTICE).getAsString();
							dataCluesBytes.setBytes(Ido2ProtocolData.str2Bytes(strDataCluesBytes));
						}

						if (jsonObjData.has(RESPONSE_PEDOMETER_GOAL_CLOCK) && !jsonObjData.get(RESPONSE_PEDOMETER_GOAL_CLOCK).isJsonNull()) {
							String strDataGoalBytes = jsonObjData.get(RESPONSE_PEDOMETER_GOAL_CLOCK).getAsString();
							dataGoalBytes.setBytes(Ido2ProtocolData.str2Bytes(strDataGoalBytes));
						}
					}
				}
			} else {
				String strMsg = jsonObjResponse.get("msg").getAsString();
				iBizCode = filterBizCodes(iBizCode, strMsg);
			}
			return iBizCode;
		} catch (UnsupportedEncodingException e) {
			throw new BusinessException("本地错误，请求参数中有未支持编码的字符", e);
		}
	}

	/**
	 * 上传手表数据
	 * 
	 * @param strUserId
	 * @param iPedometerId
	 * @param iFirmwareVersion
	 * @param bSportDatas
	 * @param dataGoalBytes
	 * @return
	 * @throws ReLoginException
	 * @throws NetworkException
	 * @throws NetworkTimeoutException
	 * @throws BusinessException
	 * @throws ServerNotResponseException
	 */
	private int uploadPedometerDS(String strUserId, String iPedometerId, int iFirmwareVersion, byte[] bSportDatas,
			Ido2ProtocolData.DataGoalBytes dataGoalBytes) throws ReLoginException, NetworkException, NetworkTimeoutException,
			BusinessException, ServerNotResponseException {
		// Same flow as the pedometer upload, but the form uses watchid instead of did, carries no
		// power or getIssuedConfig parts, and goes to a different endpoint. dataGoalBytes is never
		// written.
		String strToken = getToken();
		String strDate = TimeUtils.getCurUserZoneDateString();
		try {
			List<FormBodyPart> listFormBodyParts = new ArrayList<FormBodyPart>();
			listFormBodyParts.add(new FormBodyPart("token", new StringBody(strToken, Charset.forName("UTF-8"))));
			if (!StringUtils.isNull(strUserId)) {
				listFormBodyParts.add(new FormBodyPart(REQUEST_FRIEND_ID, new StringBody(strUserId)));
			}
			listFormBodyParts.add(new FormBodyPart(REQUEST_PEDOMETER_ID_WATCH, new StringBody(String.valueOf(iPedometerId))));

			listFormBodyParts.add(new FormBodyPart(REQUEST_PEDOMETER_FIRMWARE_VERSION, new StringBody(String.valueOf(iFirmwareVersion))));
			listFormBodyParts.add(new FormBodyPart(REQUEST_TIME_ZONE, new StringBody(String.valueOf(TimeUtils.getTimeZone()))));

			System.out.println("==up==" + bytesToHexString(bSportDatas));

			listFormBodyParts.add(new FormBodyPart(REQUEST_SPORT_DATA, new ByteArrayBody(bSportDatas, "")));
			listFormBodyParts.add(new FormBodyPart(REQUEST_ISSUED_DATE, new StringBody(strDate)));
			String strResponse = HttpUtils.postMultiForString(mContext, "https://api.pedometer.example/v2/pedometer/data/watchupload.do",
					listFormBodyParts);
			if (strResponse == null) {
				throw new BusinessException("服务器错误，服务器无返回结果");
			}
			JsonParser jsonParser = new JsonParser();
			JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
			final JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();

			if (!jsonObjResponse.has("code") || jsonObjResponse.get("code").isJsonNull()) {
				throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
			}
			int iBizCode = jsonObjResponse.get("code").getAsInt();

			if (iBizCode == 0) {
				LogUtils.i(mContext, "==同步手表数据到服务器成功==");
				if (jsonObjResponse.has("data") && !jsonObjResponse.get("data").isJsonNull()) {
					// 响应数据须为JSON对象，结果未使用
					jsonObjResponse.get("data").getAsJsonObject();
				}
			} else {
				String strMsg = jsonObjResponse.get("msg").getAsString();
				iBizCode = filterBizCodes(iBizCode, strMsg);
			}
			return iBizCode;
		} catch (UnsupportedEncodingException e) {
			throw new BusinessException("本地错误，请求参数中有未支持编码的字符", e);
		}
	}

	/**
	 * 将字节数组转换为十六进制字符串
	 * 
	 * @param src
	 * @return
	 */
	public static String bytesToHexString(byte[] src) {
		// Returns null for a null or empty array. Otherwise each byte is masked to 0–255, written
		// as two lowercase hex digits and followed by a space, trailing space included: {0x0A,
		// 0xFF} gives "0a ff ".
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv + " ");
		}
		return stringBuilder.toString();
	}

	/**
	 * Returns null when the earliest record is after the range. Otherwise it returns six strings:
	 * shifted from, shifted to, data update time, steps-goal update time, sleep-goal update time
	 * and sleep update time. The last three stay null for TYPE_HALF_HOUR.
	 */
	private String[] handleTimeParams(String strUserId, int iType, String strEarliestRecordTime, String strFrom, String strTo) throws BusinessException {
		try {
			// All three times are normalised by remainMillis before any comparison, so the clamp
			// below works on the normalised values, not on the raw strings.
			long lEarliestRecordTime = TimeUtils.remainMillis(TimeUtils.parseMillis(strEarliestRecordTime, "yyyy-MM-dd HH:mm:ss"));
			long lFrom = TimeUtils.remainMillis(TimeUtils.parseMillis(strFrom, "yyyy-MM-dd HH:mm:ss"));
			long lTo = TimeUtils.remainMillis(TimeUtils.parseMillis(strTo, "yyyy-MM-dd HH:mm:ss"));

			// This BusinessException is outside the ParseException catch, so the caller sees its
			// own message.
			if (lFrom > lTo) {
				throw new BusinessException("本地错误参数strFrom不能比strTo大", null);
			} else {
				// The start is moved up only when the earliest record lies strictly inside the
				// range. With from on day 1, to on day 10 and the earliest record on day 4, the
				// request starts on day 4. An earliest record at or before from changes nothing.
				if (lFrom < lEarliestRecordTime && lEarliestRecordTime < lTo) {
					// 最早记录时间等于lTo的边界情况不作处理
					lFrom = lEarliestRecordTime;
				} else {
					// A null result tells every caller to skip both the server request and the
					// local query.
					if (lEarliestRecordTime > lTo) {
						return null;
					}
				}
			}

			// Only half-hour ranges are shifted back by the default zone's raw offset, the same
			// shift extractHalfHour applies to its keys. Day ranges stay in the user's zone.
			if (iType == TYPE_HALF_HOUR) {
				long lRawOffset = TimeZone.getDefault().getRawOffset();
				lFrom = TimeUtils.modMillis(lFrom, -lRawOffset);
				lTo = TimeUtils.modMillis(lTo, -lRawOffset);
			}

			// These strings serve as both the server's froms/tos and the bounds for the DAO
			// update-time lookups and stamps.
			String strNativeFrom = TimeUtils.format(lFrom, "yyyy-MM-dd kk:mm:ss");
			String strNativeTo = TimeUtils.format(lTo, "yyyy-MM-dd kk:mm:ss");

			String strUpdateTime = null;
			String strStepsGoalUpdateTime = null;
			String strSleepGoalUpdateTime = null;
			String strSleepUpdateTime = null;

			// 开始：优化参数调整
			if (iType == TYPE_HALF_HOUR) {
				// The oldest stored update time inside the range is sent. When the range has no
				// rows, the earliest-record time is used instead.
				strUpdateTime = mHalfHourDao.getEarliestUpdateTime(strUserId, strNativeFrom, strNativeTo);
				if (StringUtils.isNull(strUpdateTime)) {
					strUpdateTime = strEarliestRecordTime;
				}
			} else if (iType == TYPE_DAY) {
				strUpdateTime = mDayDao.getEarliestUpdateTime(strUserId, strNativeFrom, strNativeTo);
				if (StringUtils.isNull(strUpdateTime)) {
					strUpdateTime = strEarliestRecordTime;
				}

				// Goal update times are looked up per user, not per range, unlike the data and
				// sleep update times.
				strStepsGoalUpdateTime = mDayDao.getEarliestStepsGoalUpdateTime(strUserId);
				if (StringUtils.isNull(strStepsGoalUpdateTime)) {
					strStepsGoalUpdateTime = strEarliestRecordTime;
				}

				strSleepGoalUpdateTime = mDayDao.getEarliestSleepGoalUpdateTime(strUserId);
				if (StringUtils.isNull(strSleepGoalUpdateTime)) {
					strSleepGoalUpdateTime = strEarliestRecordTime;
				}

				strSleepUpdateTime = mDayDao.getEarliestSleepUpdateTime(strUserId, strNativeFrom, strNativeTo);
				if (StringUtils.isNull(strSleepUpdateTime)) {
					strSleepUpdateTime = strEarliestRecordTime;
				}
			}
			// 结束：优化参数调整

			return new String[] { strNativeFrom, strNativeTo, strUpdateTime, strStepsGoalUpdateTime, strSleepGoalUpdateTime, strSleepUpdateTime };
		} catch (ParseException e) {
			throw new BusinessException("本地错误，时间转换异常", e);
		}

	}

	private int queryDS(String strUserId, int iType, String strEarliestRecordTime, String strFrom, String strTo) throws BusinessException,
			ReLoginException, NetworkException, NetworkTimeoutException, ServerNotResponseException {
		// 最早记录时间晚于查询时段时，无需请求服务器
		String[] arrTimeParams = handleTimeParams(strUserId, iType, strEarliestRecordTime, strFrom, strTo);
		// A 0 result here means success without any server contact.
		if (arrTimeParams == null) {
			return 0;
		}

		String strNativeFrom = arrTimeParams[0];
		String strNativeTo = arrTimeParams[1];
		String strUpdateTime = arrTimeParams[2];
		String strStepsGoalUpdateTime = arrTimeParams[3];
		String strSleepGoalUpdateTime = arrTimeParams[4];
		String strSleepUpdateTime = arrTimeParams[5];

		// 获取数据
		String strToken = getToken();
		// The null or raw response string is handed over unparsed. parseQueryDS reports a null as
		// a server error.
		String strResponse = queryDS(strToken, strUserId, iType, strUpdateTime, strNativeFrom, strNativeTo, strStepsGoalUpdateTime,
				strSleepGoalUpdateTime, strSleepUpdateTime);

		// parseQueryDS receives the same shifted range that was sent, so its update-time stamps
		// cover exactly the requested rows.
		return parseQueryDS(strUserId, strResponse, strNativeFrom, strNativeTo);
	}

	private int parseQueryDS(String strUserId, String strResponse, String strFrom, String strTo) throws BusinessException, NetworkException,
			NetworkTimeoutException, ServerNotResponseException, ReLoginException {
		try {
			// Only ParseException is converted to BusinessException. Gson and DAO runtime errors
			// propagate unchanged.
			if (strResponse == null) {
				throw new BusinessException("服务器错误，服务器无返回结果");
			}
			JsonParser jsonParser = new JsonParser();
			JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
			final JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();
			if (!jsonObjResponse.has("code") || jsonObjResponse.get("code").isJsonNull()) {
				throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
			}
			int iBizCode = jsonObjResponse.get("code").getAsInt();
			if (iBizCode == 0) {
				if (jsonObjResponse.has("data") && !jsonObjResponse.get("data").isJsonNull()) {
					JsonObject jsonObjData = jsonObjResponse.get("data").getAsJsonObject();

					if (jsonObjData.has(RESPONSE_LAST_UPDATE_TIME) && !jsonObjData.get(RESPONSE_LAST_UPDATE_TIME).isJsonNull()) {
						String strLastUpdateTime = jsonObjData.get(RESPONSE_LAST_UPDATE_TIME).getAsString();

						// 判断是否被覆盖
						String strExistLastUpdateTime = AppPreferencesUtils.getString(mContext, "sport_data_last_update_time");

						// The server's value is always kept under the _in_web key, whatever the
						// local comparison decides.
						AppPreferencesUtils.putString(mContext, "sport_data_last_update_time_in_web", strLastUpdateTime);
						// && binds tighter than ||, so the local value is replaced when it is
						// empty or when the server time is strictly later. For example, a local
						// 10:00:00 is replaced by a server 11:00:00 but kept against 09:00:00.
						// Either string failing to parse ends the whole method with a
						// BusinessException.
						if (StringUtils.isNull(strExistLastUpdateTime) || !StringUtils.isNull(strExistLastUpdateTime)
								&& TimeUtils.isLater(TimeUtils.parseMillis(strLastUpdateTime, "yyyy-MM-dd HH:mm:ss"),
										TimeUtils.parseMillis(strExistLastUpdateTime, "yyyy-MM-dd HH:mm:ss"))) {
							AppPreferencesUtils.putString(mContext, "sport_data_last_update_time", strLastUpdateTime);
						}
					}
					// The half-hour section, key "1", is applied only when both updateTime and
					// list are present. Each entry must pass genHalfHourSportDataModel's checks,
					// or the whole parse stops with a BusinessException.
					if (jsonObjData.has(RESPONSE_HALFHOUR_TYPE) && !jsonObjData.get(RESPONSE_HALFHOUR_TYPE).isJsonNull()) {
						JsonObject jsonObjHalfHourType = jsonObjData.get(RESPONSE_HALFHOUR_TYPE).getAsJsonObject();
						if (jsonObjHalfHourType.has("updateTime")
								&& !jsonObjHalfHourType.get("updateTime").isJsonNull()) {
							String strUpdateTime = jsonObjHalfHourType.get("updateTime").getAsString();
							if (jsonObjHalfHourType.has(RESPONSE_LIST) && !jsonObjHalfHourType.get(RESPONSE_LIST).isJsonNull()) {
								JsonArray jsonArrHalfHours = jsonObjHalfHourType.get(RESPONSE_LIST).getAsJsonArray();
								Iterator<JsonElement> iterator = jsonArrHalfHours.iterator();
								List<HalfHourSportDataModel> listHalfHourSportDataModels = new ArrayList<HalfHourSportDataModel>();
								while (iterator.hasNext()) {
									JsonElement jsonEmtHalfHour = iterator.next();
									JsonObject jsonObjHalfHour = jsonEmtHalfHour.getAsJsonObject();
									HalfHourSportDataModel halfHourSportDataModel = genHalfHourSportDataModel(strUserId, jsonObjHalfHour, strUpdateTime);
									listHalfHourSportDataModels.add(halfHourSportDataModel);
								}
								// Saving the entries comes before stamping the whole queried range
								// with the section's updateTime, so rows in the range that the
								// server did not return receive the new stamp as well.
								mHalfHourDao.save(listHalfHourSportDataModels);
								mHalfHourDao.updateUpdateTime(strUserId, strFrom, strTo, strUpdateTime);
							}
						}
					}
					// The day section, key "2", follows the same save-then-stamp order as the
					// half-hour section.
					if (jsonObjData.has(RESPONSE_DAY_TYPE) && !jsonObjData.get(RESPONSE_DAY_TYPE).isJsonNull()) {
						JsonObject jsonObjDayType = jsonObjData.get(RESPONSE_DAY_TYPE).getAsJsonObject();
						if (jsonObjDayType.has("updateTime") && !jsonObjDayType.get("updateTime").isJsonNull()) {
							String strUpdateTime = jsonObjDayType.get("updateTime").getAsString();
							if (jsonObjDayType.has(RESPONSE_LIST) && !jsonObjDayType.get(RESPONSE_LIST).isJsonNull()) {
								JsonArray jsonArrDays = jsonObjDayType.get(RESPONSE_LIST).getAsJsonArray();
								Iterator<JsonElement> iterator = jsonArrDays.iterator();
								List<DaySportDataModel> listDaySportDataModels = new ArrayList<DaySportDataModel>();
								while (iterator.hasNext()) {
									JsonElement jsonEmtDay = iterator.next();
									JsonObject jsonObjDay = jsonEmtDay.getAsJsonObject();
									DaySportDataModel daySportDataModel = genDaySportDataModel(strUserId, jsonObjDay, strUpdateTime);
									listDaySportDataModels.add(daySportDataModel);
								}
								mDayDao.save(listDaySportDataModels);
								mDayDao.updateUpdateTime(strUserId, strFrom, strTo, strUpdateTime);
							}
						}
					}
					// Steps-goal entries are built on top of the existing day rows, so only goal
					// fields change. They are saved before the goal is spread across the following
					// days.
					if (jsonObjData.has(RESPONSE_STEPS_GOAL) && !jsonObjData.get(RESPONSE_STEPS_GOAL).isJsonNull()) {
						JsonObject jsonObjStepsGoalInfo = jsonObjData.get(RESPONSE_STEPS_GOAL).getAsJsonObject();
						if (jsonObjStepsGoalInfo.has("updateTime") && !jsonObjStepsGoalInfo.get("updateTime").isJsonNull()) {
							String strUpdateTime = jsonObjStepsGoalInfo.get("updateTime").getAsString();
							if (jsonObjStepsGoalInfo.has(RESPONSE_LIST) && !jsonObjStepsGoalInfo.get(RESPONSE_LIST).isJsonNull()) {
								JsonArray jsonArrStepsGoals = jsonObjStepsGoalInfo.get(RESPONSE_LIST).getAsJsonArray();
								Iterator<JsonElement> iterator = jsonArrStepsGoals.iterator();
								List<DaySportDataModel> listDaySportDataModels = new ArrayList<DaySportDataModel>();
								while (iterator.hasNext()) {
									JsonElement jsonEmtDay = iterator.next();
									JsonObject jsonObjStepsGoal = jsonEmtDay.getAsJsonObject();
									DaySportDataModel daySportDataModel = genDaySportDataModelForStepsGoal(strUserId, jsonObjStepsGoal, strUpdateTime);
									listDaySportDataModels.add(daySportDataModel);
								}
								mDayDao.save(listDaySportDataModels);

								// The spread assumes the server lists goals in ascending start
								// order. For example, goals of 8000 from day 1 and 10000 from day
								// 5 apply 8000 between day 1 and day 5, and 10000 from day 5
								// onward.
								for (int i = 0; i < listDaySportDataModels.size(); i++) {
									String strStepGoalFrom = listDaySportDataModels.get(i).getStartTime();
									int stepGoals = listDaySportDataModels.get(i).getStepsGoal();
									if (i < listDaySportDataModels.size() - 1) {
										// 不是最后一条目标记录，更新到下一条目标的起始时间为止
										String strStepGoalTo = listDaySportDataModels.get((i + 1)).getStartTime();
										mDayDao.updateSleepGoalData(strUserId, strStepGoalFrom, strStepGoalTo, stepGoals);
									} else {
										// 最后一条目标记录，更新其后的所有记录
										mDayDao.updateSleepGoalData(strUserId, strStepGoalFrom, stepGoals);
									}
								}
								// The steps-goal update time is stamped over the queried range
								// after all spreading is done.
								mDayDao.updateStepsGoalUpdateTime(strUserId, strFrom, strTo, strUpdateTime);
							}
						}
					}
					// Sleep goals are saved per listed day only and are not spread across later
					// days.
					if (jsonObjData.has(RESPONSE_SLEEP_GOAL) && !jsonObjData.get(RESPONSE_SLEEP_GOAL).isJsonNull()) {
						JsonObject jsonObjSleepGoalInfo = jsonObjData.get(RESPONSE_SLEEP_GOAL).getAsJsonObject();
						if (jsonObjSleepGoalInfo.has("updateTime") && !jsonObjSleepGoalInfo.get("updateTime").isJsonNull()) {
							String strUpdateTime = jsonObjSleepGoalInfo.get("updateTime").getAsString();
							if (jsonObjSleepGoalInfo.has(RESPONSE_LIST) && !jsonObjSleepGoalInfo.get(RESPONSE_LIST).isJsonNull()) {
								JsonArray jsonArrSleepGoals = jsonObjSleepGoalInfo.get(RESPONSE_LIST).getAsJsonArray();
								Iterator<JsonElement> iterator = jsonArrSleepGoals.iterator();
								List<DaySportDataModel> listDaySportDataModels = new ArrayList<DaySportDataModel>();
								while (iterator.hasNext()) {
									JsonElement jsonEmtDay = iterator.next();
									JsonObject jsonObjSleepGoal = jsonEmtDay.getAsJsonObject();
									DaySportDataModel daySportDataModel = genDaySportDataModelForSleepGoal(strUserId, jsonObjSleepGoal, strUpdateTime);
									listDaySportDataModels.add(daySportDataModel);
								}
								mDayDao.save(listDaySportDataModels);
								mDayDao.updateSleepGoalUpdateTime(strUserId, strFrom, strTo, strUpdateTime);
							}
						}
					}
					// Each sleep entry updates the existing day row's sleep time and quality, then
					// the sleep update time is stamped over the range.
					if (jsonObjData.has(RESPONSE_SLEEP) && !jsonObjData.get(RESPONSE_SLEEP).isJsonNull()) {
						JsonObject jsonObjSleepInfo = jsonObjData.get(RESPONSE_SLEEP).getAsJsonObject();
						if (jsonObjSleepInfo.has("updateTime") && !jsonObjSleepInfo.get("updateTime").isJsonNull()) {
							String strUpdateTime = jsonObjSleepInfo.get("updateTime").getAsString();
							if (jsonObjSleepInfo.has(RESPONSE_LIST) && !jsonObjSleepInfo.get(RESPONSE_LIST).isJsonNull()) {
								JsonArray jsonArrSleeps = jsonObjSleepInfo.get(RESPONSE_LIST).getAsJsonArray();
								Iterator<JsonElement> iterator = jsonArrSleeps.iterator();
								List<DaySportDataModel> listDaySportDataModels = new ArrayList<DaySportDataModel>();
								while (iterator.hasNext()) {
									JsonElement jsonEmtDay = iterator.next();
									JsonObject jsonObjSleep = jsonEmtDay.getAsJsonObject();
									DaySportDataModel daySportDataModel = genDaySportDataModelForSleep(strUserId, jsonObjSleep, strUpdateTime);
									listDaySportDataModels.add(daySportDataModel);
								}
								mDayDao.save(listDaySportDataModels);
								mDayDao.updateSleepUpdateTime(strUserId, strFrom, strTo, strUpdateTime);
							}
						}
					}
				}
			} else {
				// As in the other server calls, a non-zero code requires msg, and filterBizCodes
				// decides the returned value.
				String strMsg = jsonObjResponse.get("msg").getAsString();
				iBizCode = filterBizCodes(iBizCode, strMsg);
			}
			return iBizCode;
		} catch (ParseException e) {
			throw new BusinessException("本地错误，时间转换异常", e);
		}
	}

	/**
	 * The sport array is positional: 0 steps, 1 distance, 2 floor, 3 calorie, 4 activity. Extra
	 * elements are ignored and fewer than 5 throws. start is stored exactly as received, without
	 * re-formatting.
	 */
	private HalfHourSportDataModel genHalfHourSportDataModel(String strUserId, JsonObject jsonObjHalfHour, String strUpdateTime) throws BusinessException {
		HalfHourSportDataModel halfHourSportDataModel = new HalfHourSportDataModel();
		halfHourSportDataModel.setUserId(strUserId);
		if (!jsonObjHalfHour.has(RESPONSE_START) || jsonObjHalfHour.get(RESPONSE_START).isJsonNull()) {
			throw new BusinessException("服务器与客户端的网络协议不兼容，“请求计步器在各种日期时段内的运动数据”接口响应的start不能为空");
		}
		String strStartTime = jsonObjHalfHour.get(RESPONSE_START).getAsString();
		halfHourSportDataModel.setStartTime(strStartTime);
		if (!jsonObjHalfHour.has(RESPONSE_SPORT) || jsonObjHalfHour.get(RESPONSE_SPORT).isJsonNull()) {
			throw new BusinessException("服务器与客户端的网络协议不兼容，“请求计步器在各种日期时段内的运动数据”接口响应的sport数组不能为空");
		}
		JsonArray jsonArrSports = jsonObjHalfHour.get(RESPONSE_SPORT).getAsJsonArray();
		if (jsonArrSports.size() < 5) {
			throw new BusinessException("服务器与客户端的网络协议不兼容，“请求计步器在各种日期时段内的运动数据”接口响应的sport数组长度小于5");
		}
		halfHourSportDataModel.setSteps(jsonArrSports.get(0).getAsInt());
		halfHourSportDataModel.setDistance(jsonArrSports.get(1).getAsInt());
		halfHourSportDataModel.setFloor(jsonArrSports.get(2).getAsInt());
		halfHourSportDataModel.setCalorie(jsonArrSports.get(3).getAsInt());
		halfHourSportDataModel.setActivity(jsonArrSports.get(4).getAsInt());
		halfHourSportDataModel.setUpdateTime(strUpdateTime);
		return halfHourSportDataModel;
	}

	/**
	 * Uses the same positional sport layout as the half-hour builder. A new model is created, so
	 * only the fields set here are filled.
	 */
	private DaySportDataModel genDaySportDataModel(String strUserId, JsonObject jsonObjDay, String strUpdateTime) throws BusinessException {
		DaySportDataModel daySportDataModel = new DaySportDataModel();
		daySportDataModel.setUserId(strUserId);
		if (!jsonObjDay.has(RESPONSE_START) || jsonObjDay.get(RESPONSE_START).isJsonNull()) {
			throw new BusinessException("服务器与客户端的网络协议不兼容，“请求计步器在各种日期时段内的运动数据”接口响应的start不能为空");
		}
		String strStartTime = jsonObjDay.get(RESPONSE_START).getAsString();
		daySportDataModel.setStartTime(strStartTime);
		if (!jsonObjDay.has(RESPONSE_SPORT) || jsonObjDay.get(RESPONSE_SPORT).isJsonNull()) {
			throw new BusinessException("服务器与客户端的网络协议不兼容，“请求计步器在各种日期时段内的运动数据”接口响应的sport数组不能为空");
		}
		JsonArray jsonArrSports = jsonObjDay.get(RESPONSE_SPORT).getAsJsonArray();
		if (jsonArrSports.size() < 5) {
			throw new BusinessException("服务器与客户端的网络协议不兼容，“请求计步器在各种日期时段内的运动数据”接口响应的sport数组长度小于5");
		}
		daySportDataModel.setSteps(jsonArrSports.get(0).getAsInt());
		daySportDataModel.setDistance(jsonArrSports.get(1).getAsInt());
		daySportDataModel.setFloor(jsonArrSports.get(2).getAsInt());
		daySportDataModel.setCalorie(jsonArrSports.get(3).getAsInt());
		daySportDataModel.setActivity(jsonArrSports.get(4).getAsInt());
		daySportDataModel.setUpdateTime(strUpdateTime);
		return daySportDataModel;
	}

	/**
	 * start arrives as yyyy-MM-dd and is re-formatted to the day key pattern before the existing
	 * row is loaded. A bad date raises ParseException, which becomes BusinessException in
	 * parseQueryDS.
	 */
	private DaySportDataModel genDaySportDataModelForStepsGoal(String strUserId, JsonObject jsonObjStepsGoal, String strStepsGoalUpdateTime)
			throws BusinessException, ParseException {

		if (!jsonObjStepsGoal.has(RESPONSE_START) || jsonObjStepsGoal.get(RESPONSE_START).isJsonNull()) {
			throw new BusinessException("服务器与客户端的网络协议不兼容，“请求计步器在各种日期时段内的运动数据”接口响应的步数目标起始时间不能为空");
		}
		String strStartTime = TimeUtils.format(jsonObjStepsGoal.get(RESPONSE_START).getAsString(), "yyyy-MM-dd", "yyyy-MM-dd kk:mm:ss");

		DaySportDataModel daySportDataModel = mDayDao.get(strUserId, strStartTime);

		// A missing day row is created with just the user and start time, so the goal can be
		// stored for a day that has no activity data yet.
		if (daySportDataModel == null) {
			daySportDataModel = new DaySportDataModel();
			daySportDataModel.setUserId(strUserId);
			daySportDataModel.setStartTime(strStartTime);
		}

		if (!jsonObjStepsGoal.has(RESPONSE_STEPS) || jsonObjStepsGoal.get(RESPONSE_STEPS).isJsonNull()) {
			throw new BusinessException("服务器与客户端的网络协议不兼容，“请求计步器在各种日期时段内的运动数据”接口响应的睡眠目标不能为空");
		}
		int iStepsGoal = jsonObjStepsGoal.get(RESPONSE_STEPS).getAsInt();
		daySportDataModel.setStepsGoal(iStepsGoal);
		daySportDataModel.setStepsGoalUpdateTime(strStepsGoalUpdateTime);
		return daySportDataModel;
	}

	/**
	 * Same load-or-create pattern as the steps-goal builder, keyed by the re-formatted start date.
	 */
	private DaySportDataModel genDaySportDataModelForSleepGoal(String strUserId, JsonObject jsonObjSleepGoal, String strSleepGoalUpdateTime)
			throws BusinessException, ParseException {

		if (!jsonObjSleepGoal.has(RESPONSE_START) || jsonObjSleepGoal.get(RESPONSE_START).isJsonNull()) {
			throw new BusinessException("服务器与客户端的网络协议不兼容，“请求计步器在各种日期时段内的运动数据”接口响应的睡眠目标起始时间不能为空");
		}
		String strStartTime = TimeUtils.format(jsonObjSleepGoal.get(RESPONSE_START).getAsString(), "yyyy-MM-dd", "yyyy-MM-dd kk:mm:ss");

		DaySportDataModel daySportDataModel = mDayDao.get(strUserId, strStartTime);

		if (daySportDataModel == null) {
			daySportDataModel = new DaySportDataModel();
			daySportDataModel.setUserId(strUserId);
			daySportDataModel.setStartTime(strStartTime);
		}

		if (!jsonObjSleepGoal.has(RESPONSE_SLEEP) || jsonObjSleepGoal.get(RESPONSE_SLEEP).isJsonNull()) {
			throw new BusinessException("服务器与客户端的网络协议不兼容，“请求计步器在各种日期时段内的运动数据”接口响应的睡眠目标不能为空");
		}
		int iSleepGoal = jsonObjSleepGoal.get(RESPONSE_SLEEP).getAsInt();
		// The server's sleep goal is stored multiplied by ten, so 8 is saved as 80.
		daySportDataModel.setSleepGoal(iSleepGoal * 10);
		daySportDataModel.setSleepGoalUpdateTime(strSleepGoalUpdateTime);
		return daySportDataModel;
	}

	/**
	 * Sleep entries are keyed by date rather than start, and both sleep_time and sleep_quality are
	 * required.
	 */
	private DaySportDataModel genDaySportDataModelForSleep(String strUserId, JsonObject jsonObjSleep, String strSleepUpdateTime) throws BusinessException,
			ParseException {

		if (!jsonObjSleep.has(RESPONSE_DATE) || jsonObjSleep.get(RESPONSE_DATE).isJsonNull()) {
			throw new BusinessException("服务器与客户端的网络协议不兼容，“请求计步器在各种日期时段内的运动数据”接口响应的睡眠目标起始时间不能为空");
		}
		String strStartTime = TimeUtils.format(jsonObjSleep.get(RESPONSE_DATE).getAsString(), "yyyy-MM-dd", "yyyy-MM-dd kk:mm:ss");

		DaySportDataModel daySportDataModel = mDayDao.get(strUserId, strStartTime);

		if (daySportDataModel == null) {
			daySportDataModel = new DaySportDataModel();
			daySportDataModel.setUserId(strUserId);
			daySportDataModel.setStartTime(strStartTime);
		}

		if (!jsonObjSleep.has(RESPONSE_SLEEP_TIME) || jsonObjSleep.get(RESPONSE_SLEEP_TIME).isJsonNull()) {
			throw new BusinessException("服务器与客户端的网络协议不兼容，“请求计步器在各种日期时段内的运动数据”接口响应的睡眠时间不能为空");
		}
		int iSleepTime = jsonObjSleep.get(RESPONSE_SLEEP_TIME).getAsInt();
		daySportDataModel.setSleepTime(iSleepTime);

		if (!jsonObjSleep.has(RESPONSE_SLEEP_QUALITY) || jsonObjSleep.get(RESPONSE_SLEEP_QUALITY).isJsonNull()) {
			throw new BusinessException("服务器与客户端的网络协议不兼容，“请求计步器在各种日期时段内的运动数据”接口响应的睡眠质量不能为空");
		}
		int iSleepQuality = jsonObjSleep.get(RESPONSE_SLEEP_QUALITY).getAsInt();
		daySportDataModel.setSleepQuality(iSleepQuality);
		daySportDataModel.setSleepUpdateTime(strSleepUpdateTime);
		return daySportDataModel;
	}

	/**
	 * 向服务器请求指定类型的运动数据
	 * 
	 * @param strToken
	 * @param strUserId
	 * @param iType
	 * @param strUpdateTime
	 * @param strFrom yyyy-MM-dd HH:mm:ss，非跨度的起始时间
	 * @param strTo yyyy-MM-dd HH:mm:ss，非跨度的终止时间
	 * @return
	 * @throws NetworkException
	 * @throws NetworkTimeoutException
	 * @throws ServerNotResponseException
	 * @throws BusinessException
	 */
	private String queryDS(String strToken, String strUserId, int iType, String strUpdateTime, String strFrom, String strTo,
			String strStepsGoalUpdateTime, String strSleepGoalUpdateTime, String strSleepUpdateTime) throws NetworkException, NetworkTimeoutException,
			ServerNotResponseException, BusinessException {
		// The base parameters are identical for both types. strFrom and strTo are the already
		// shifted, clamped range strings from handleTimeParams.
		List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
		listNameValuePairs.add(new BasicNameValuePair("token", strToken));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_FRIEND_ID, strUserId));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_TYPES, String.valueOf(iType)));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_UPDATE_TIMES, strUpdateTime));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_FROMS, strFrom));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_TOS, strTo));

		// 天时间跨度数据附加请求目标、睡眠和睡眠质量
		if (TYPE_DAY == iType) {
			// needGoal is always 1 for day requests. Half-hour requests send neither it nor the
			// three goal and sleep update times.
			listNameValuePairs.add(new BasicNameValuePair(REQUEST_NEED_GOAL, String.valueOf(1)));

			listNameValuePairs.add(new BasicNameValuePair(REQUEST_STEPS_GOAL_UPDATE_TIME, strStepsGoalUpdateTime));
			listNameValuePairs.add(new BasicNameValuePair(REQUEST_SLEEP_GOAL_UPDATE_TIME, strSleepGoalUpdateTime));
			listNameValuePairs.add(new BasicNameValuePair(REQUEST_SLEEP_UPDATE_TIME, strSleepUpdateTime));
		}
		String strResponse = HttpUtils.postFormForString(mContext, "https://api.pedometer.example/v2/pedometer/data/dateTypes.do",
				listNameValuePairs);
		return strResponse;
	}

	/**
	 * 更新计步器天数据
	 * 
	 * @param dayDataList
	 * @param realData
	 */
	public void syncDayData(List<PedometerData> dayDataList, PedometerData realData) {
		// Rows are written for the last-login user, not for a passed-in user id.
		List<DaySportDataModel> listModels = new ArrayList<DaySportDataModel>();
		String userId = AppPreferencesUtils.getLastLoginUserId(mContext);
		int mRawOffset = TimeZone.getDefault().getRawOffset();
		long time = System.currentTimeMillis();
		// The update time is the current time shifted back by the default zone's raw offset, the
		// same shift handleTimeParams applies to half-hour ranges.
		String updateTime = TimeUtils.format(TimeUtils.modMillis(time, -mRawOffset), "yyyy-MM-dd kk:mm:ss");
		// dayDataList must be non-null. Each entry's start time is formatted from its Date without
		// any zone shift.
		for (int i = 0; i < dayDataList.size(); i++) {
			PedometerData dayData = dayDataList.get(i);
			DaySportDataModel mdaySportDataModle = new DaySportDataModel();
			mdaySportDataModle.setUserId(userId);
			mdaySportDataModle.setStartTime(TimeUtils.format(dayData.getStart().getTime(), "yyyy-MM-dd kk:mm:ss"));
			mdaySportDataModle.setSteps(dayData.getStep());
			mdaySportDataModle.setDistance(dayData.getDistance());
			mdaySportDataModle.setFloor(dayData.getFloor());
			mdaySportDataModle.setCalorie(dayData.getCalorie());
			mdaySportDataModle.setActivity(dayData.getActivity());
			mdaySportDataModle.setTotalActiveTime(dayData.getTotalActivetime());
			mdaySportDataModle.setMaxActiveTime(dayData.getMaxActiveTime());
			mdaySportDataModle.setUpdateTime(updateTime);
			listModels.add(mdaySportDataModle);
		}
		// The list is saved in one batch before realData. If realData shares a start time with a
		// list entry, it is written last.
		mDayDao.save(listModels);

		// realData is optional and is saved as a single row with the same update time.
		if (realData != null) {
			DaySportDataModel mrealSportDataModle = new DaySportDataModel();
			mrealSportDataModle.setUserId(userId);
			mrealSportDataModle.setStartTime(TimeUtils.format(realData.getStart().getTime(), "yyyy-MM-dd kk:mm:ss"));
			mrealSportDataModle.setSteps(realData.getStep());
			mrealSportDataModle.setDistance(realData.getDistance());
			mrealSportDataModle.setFloor(realData.getFloor());
			mrealSportDataModle.setCalorie(realData.getCalorie());
			mrealSportDataModle.setActivity(realData.getActivity());
			mrealSportDataModle.setTotalActiveTime(realData.getTotalActivetime());
			mrealSportDataModle.setMaxActiveTime(realData.getMaxActiveTime());
			mrealSportDataModle.setUpdateTime(updateTime);
			mDayDao.save(mrealSportDataModle);
		}

		// 保存计步器数据上传时间，没有记录则新建
		UpdateTimeModel model = mUpdateTimeDao.get(userId);
		if (model == null) {
			model = new UpdateTimeModel();
			model.setUserId(userId);
		}
		// The row keeps the shifted update time, while the preference below receives the current
		// UTC time string.
		model.setPedUploadTime(updateTime);
		AppPreferencesUtils.putString(mContext, "sport_data_last_update_time", TimeUtils.getCurUtcDateTimeString());
		mUpdateTimeDao.save(model);

	}

	/**
	 * 更新半小时数据
	 * 
	 * @param halfHourDataList
	 */
	public void syncHalfHourData(List<PedometerData> halfHourDataList) {
		// Unlike syncDayData, this writes no update-time row and no preference, and it does not
		// set active-time fields.
		List<HalfHourSportDataModel> listModels = new ArrayList<HalfHourSportDataModel>();
		String userId = AppPreferencesUtils.getLastLoginUserId(mContext);
		int mRawOffset = TimeZone.getDefault().getRawOffset();
		long time = System.currentTimeMillis();
		String updateTime = TimeUtils.format(TimeUtils.modMillis(time, -mRawOffset), "yyyy-MM-dd kk:mm:ss");
		for (int i = 0; i < halfHourDataList.size(); i++) {
			PedometerData halfHourData = halfHourDataList.get(i);
			HalfHourSportDataModel mHalfHourSportDataModel = new HalfHourSportDataModel();
			mHalfHourSportDataModel.setUserId(userId);
			mHalfHourSportDataModel.setStartTime(TimeUtils.format(halfHourData.getStart().getTime(), "yyyy-MM-dd kk:mm:ss"));
			mHalfHourSportDataModel.setSteps(halfHourData.getStep());
			mHalfHourSportDataModel.setDistance(halfHourData.getDistance());
			mHalfHourSportDataModel.setFloor(halfHourData.getFloor());
			mHalfHourSportDataModel.setCalorie(halfHourData.getCalorie());
			mHalfHourSportDataModel.setActivity(halfHourData.getActivity());
			mHalfHourSportDataModel.setUpdateTime(updateTime);
			listModels.add(mHalfHourSportDataModel);
		}
		// All half-hour rows share one update time and are saved in a single batch.
		mHalfHourDao.save(listModels);
	}

	/**
	 * No argument checks are made here. Both strings go straight to the day DAO, and its result is
	 * returned as is.
	 */
	public int queryNearStepGoalData(String strUserId, String strTime) {
		return mDayDao.getNearDayStepGoalData(strUserId, strTime);
	}
}

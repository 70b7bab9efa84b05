/*
 * Keeps a user's alarm list in step between a remote HTTP API and a local table reached through
 * AlarmClockDao. Each remote call posts a form carrying the token from getToken, parses the JSON
 * reply and reads its integer code; a non-zero code goes with msg to filterBizCodes, whose result
 * is returned. queryDS replaces the local rows with the server list. updateDS sends the list as
 * four parallel comma-joined fields, or calls deleteDS when the list is empty. queryDB and
 * updateDB touch only the local store.
 */
package com.valdatec.app.biz;

import android.content.Context;

import com.valdatec.app.dao.AlarmClockDao;
import com.valdatec.app.db.model.AlarmClockModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.StringUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AlarmClockBiz extends BaseBiz {

	/**
	 * Position i in each of the four comma lists belongs to the same alarm.
	 */
	private static final String REQUEST_STATUSES = "statuses";
	private static final String REQUEST_START_TIMES = "starts";
	private static final String REQUEST_RANGES = "ranges";
	private static final String REQUEST_WEEKS = "weeks";
	
	/**
	 * These are the per-record JSON keys read in queryDS; the start time is read as a string, the
	 * other three as ints.
	 */
	private static final String RESPONSE_STATUS = "status";
	private static final String RESPONSE_STATE_TIME = "start";
	private static final String RESPONSE_RANGE = "range";
	private static final String RESPONSE_WEEK = "week";
	
	private AlarmClockDao mDao;

	public AlarmClockBiz(Context context) throws ReLoginException {
		super(context);
		// Built from mContext after super runs, which may throw ReLoginException before any DAO
		// exists.
		mDao = new AlarmClockDao(mContext);
	}

	/**
	 * 从服务器获取闹钟集合
	 * 
	 * @param userId 用户ID
	 * @throws ReLoginException 抛出需要重新登陆异常
	 * @throws NetworkException 抛出网络问题异常
	 * @throws NetworkTimeoutException 抛出网络超时异常
	 * @throws BusinessException 抛出业务异常
	 * @return 从服务器获取闹钟集合状态码
	 */
	public int queryDS(String userId) throws ReLoginException, NetworkException, NetworkTimeoutException, ServerNotResponseException,
			BusinessException {
		// Checked with StringUtils.isNull before the token lookup or any network call.
		if (StringUtils.isNull(userId)) {
			throw new BusinessException("\u672c\u5730\u9519\u8bef\uff0c\u53c2\u6570userId\u4e0d\u80fd\u4e3a\u7a7a");
		}
		
		//获取token
		String strToken = getToken();
		
		List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
		listNameValuePairs.add(new BasicNameValuePair("token", strToken));
		
		//发送请求
		String strResponse = HttpUtils.postFormForString(mContext, "https://api.example/v2/pedometer/clock/get.do", listNameValuePairs);
		//检查服务器响应情况
		if (strResponse == null) {
			// A null body from HttpUtils is reported as a BusinessException, not a network
			// exception.
			throw new BusinessException("\u670d\u52a1\u5668\u9519\u8bef\uff0c\u670d\u52a1\u5668\u65e0\u8fd4\u56de\u7ed3\u679c");
		}
		
		//解析服务器响应数据
		JsonParser jsonParser = new JsonParser();
		// If the body is not a JSON object, Gson throws its own unchecked exceptions here, and
		// they are not turned into BusinessException.
		JsonObject jsonObjResponse = jsonParser.parse(strResponse).getAsJsonObject();
		
		int iBizCode;
		// A missing or JSON-null code ends the call; a present code must be numeric for getAsInt.
		if (jsonObjResponse.has("code") && (!jsonObjResponse.get("code").isJsonNull())) {
			iBizCode = jsonObjResponse.get("code").getAsInt();
		} else {
			throw new BusinessException("\u670d\u52a1\u5668\u4e0e\u5ba2\u6237\u7aef\u7684\u7f51\u7edc\u534f\u8bae\u4e0d\u517c\u5bb9\uff0c\u672a\u6536\u5230\u4e1a\u52a1\u72b6\u6001\u7801");
		}
		
		if (iBizCode == 0) {
			// Code 0 with data absent or null leaves the local store untouched; an empty array
			// still calls cover with an empty list.
			if (jsonObjResponse.has("data") && (!jsonObjResponse.get("data").isJsonNull())) {
				JsonArray jsonArrayData = jsonObjResponse.get("data").getAsJsonArray();
				
				List<AlarmClockModel> listAlarmClockModels = new ArrayList<AlarmClockModel>();
				AlarmClockModel alarmClockModel;
				for (JsonElement jsonEmtRecord : jsonArrayData) {
					JsonObject jsonObjRecord = jsonEmtRecord.getAsJsonObject();
					// Every record gets the caller's userId; absent or null fields stay unset on
					// the model.
					alarmClockModel = new AlarmClockModel();
					alarmClockModel.setUserId(userId);
					if (jsonObjRecord.has(RESPONSE_STATUS)
							&& (!jsonObjRecord.get(RESPONSE_STATUS).isJsonNull())) {
						int iStatus = jsonObjRecord.get(RESPONSE_STATUS).getAsInt();
						alarmClockModel.setAlarmStatus(iStatus);
					}
					if (jsonObjRecord.has(RESPONSE_STATE_TIME)
							&& (!jsonObjRecord.get(RESPONSE_STATE_TIME).isJsonNull())) {
						String iStartTime = jsonObjRecord.get(RESPONSE_STATE_TIME).getAsString();
						alarmClockModel.setAlarmStartTime(iStartTime);
					}
					if (jsonObjRecord.has(RESPONSE_RANGE)
							&& (!jsonObjRecord.get(RESPONSE_RANGE).isJsonNull())) {
						int iRange = jsonObjRecord.get(RESPONSE_RANGE).getAsInt();
						alarmClockModel.setAwakeRange(iRange);
					}
					if (jsonObjRecord.has(RESPONSE_WEEK)
							&& (!jsonObjRecord.get(RESPONSE_WEEK).isJsonNull())) {
						int iWeek = jsonObjRecord.get(RESPONSE_WEEK).getAsInt();
						alarmClockModel.setAwakeWeeks(iWeek);
					}
					
					listAlarmClockModels.add(alarmClockModel);
				}
				
				// This runs only after all records have parsed, so a malformed record throws
				// before any local change.
				mDao.cover(listAlarmClockModels);
			}
		} else {
			//根据服务器返回的特定业务代码进行处理，弹出提示或者其他业务逻辑操作
			String strMsg = jsonObjResponse.get("msg").getAsString();
			// On failure the returned code is whatever filterBizCodes makes of the server code and
			// msg.
			iBizCode = filterBizCodes(iBizCode, strMsg);
		}
		
		return iBizCode;
	}
	
	/**
	 * 修改服务器的闹钟数组
	 * 
	 * @param models 闹钟集合
	 * @throws ReLoginException 抛出需要重新登陆异常
	 * @throws NetworkException 抛出网络问题异常
	 * @throws NetworkTimeoutException 抛出网络超时异常
	 * @throws BusinessException 抛出业务异常
	 * @return 更改服务器闹钟集合信息
	 */
	public int updateDS(List<AlarmClockModel> models) throws ReLoginException, NetworkException, NetworkTimeoutException,
			ServerNotResponseException, BusinessException {
		// 动态生成同步字段
		if (models == null) {
			throw new BusinessException("\u672c\u5730\u9519\u8bef \u53c2\u6570models\u4e0d\u80fd\u4e3a\u7a7a");
		}

		int iBizCode;
		// Without this branch, the trailing-comma trims below would call substring(0, -1) on empty
		// buffers and throw.
		if (models.size() == 0) {
			iBizCode = deleteDS();
		} else {
			int status;
			String startTime;
			int range;
			int week;
			StringBuffer statuses = new StringBuffer();
			StringBuffer startTimes = new StringBuffer();
			StringBuffer ranges = new StringBuffer();
			StringBuffer weeks = new StringBuffer();
			// Values are appended in list order with a comma after each; a null start time is
			// appended as the text null.
			for (AlarmClockModel model : models) {
				status = model.getAlarmStatus();
				startTime = model.getAlarmStartTime();
				range = model.getAwakeRange();
				week = model.getAwakeWeeks();
				
				statuses.append(status);
				statuses.append(",");
				startTimes.append(startTime);
				startTimes.append(",");
				ranges.append(range);
				ranges.append(",");
				weeks.append(week);
				weeks.append(",");
			}
			
			// Each trim drops only the final comma; for example, two alarms with statuses 1 and 0
			// build "1,0," and send "1,0".
			iBizCode = updateDS(statuses.toString().substring(0, statuses.toString().length() - 1),
					startTimes.toString().substring(0, startTimes.toString().length() - 1),
					ranges.toString().substring(0, ranges.toString().length() - 1),
					weeks.toString().substring(0, weeks.toString().length() - 1));
		}

		return iBizCode;
	}

	//设置闹钟集合到服务器 （指定修改集合）
	public int updateDS(String statuses, String startTimes,
			String ranges, String weeks) throws ReLoginException,
			NetworkException, NetworkTimeoutException,
			ServerNotResponseException, BusinessException {
		// 列表数据不合法性
		if (StringUtils.isNull(statuses)) {
			// All four fields are checked before the token is fetched; nothing checks that the
			// lists hold the same number of entries.
			throw new BusinessException(
					"\u672c\u5730\u9519\u8bef\uff0c\u53c2\u6570status\u4e0d\u80fd\u4e3a\u7a7a");
		}
		if (StringUtils.isNull(startTimes)) {
			throw new BusinessException(
					"\u672c\u5730\u9519\u8bef\uff0c\u53c2\u6570startTime\u4e0d\u80fd\u4e3a\u7a7a");
		}
		if (StringUtils.isNull(ranges)) {
			throw new BusinessException(
					"\u672c\u5730\u9519\u8bef\uff0c\u53c2\u6570range\u4e0d\u80fd\u4e3a\u7a7a");
		}
		if (StringUtils.isNull(weeks)) {
			throw new BusinessException(
					"\u672c\u5730\u9519\u8bef\uff0c\u53c2\u6570week\u4e0d\u80fd\u4e3a\u7a7a");
		}
		// 获取TOKEN
		String strToken = getToken();
		
		List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
		listNameValuePairs.add(new BasicNameValuePair("token", strToken));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_STATUSES, statuses));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_START_TIMES, startTimes));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_RANGES, ranges));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_WEEKS, weeks));
		
		//发送请求
		String strResponse = HttpUtils.postFormForString(
						mContext, "https://api.example/v2/pedometer/clock/update.do",
						listNameValuePairs);
		if (strResponse == null) {
			throw new BusinessException("\u670d\u52a1\u5668\u9519\u8bef\uff0c\u670d\u52a1\u5668\u65e0\u8fd4\u56de\u7ed3\u679c");
		}
		
		//解析服务器响应数据
		JsonParser jsonParser = new JsonParser();
		JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
		JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();
		
		int iBizCode;
		if (jsonObjResponse.has("code")
				&& (!jsonObjResponse.get("code").isJsonNull())) {
			iBizCode = jsonObjResponse.get("code").getAsInt();
		} else {
			throw new BusinessException("\u670d\u52a1\u5668\u4e0e\u5ba2\u6237\u7aef\u7684\u7f51\u7edc\u534f\u8bae\u4e0d\u517c\u5bb9\uff0c\u672a\u6536\u5230\u4e1a\u52a1\u72b6\u6001\u7801");
		}
		
		// Success carries nothing used here; only a non-zero code goes through filterBizCodes.
		if (iBizCode != 0) {
			// 根据服务器返回的特定业务代码进行处理，弹出提示或者其他业务逻辑操作
			String strMsg = jsonObjResponse.get("msg").getAsString();
			iBizCode = filterBizCodes(iBizCode, strMsg);
		}

		return iBizCode;

	}
	
	/**
	 * 删除所有闹钟集合
	 * 
	 * @throws ReLoginException 抛出需要重新登陆异常
	 * @throws NetworkException 抛出网络问题异常
	 * @throws NetworkTimeoutException 抛出网络超时异常
	 * @throws BusinessException 抛出业务异常
	 * @return 删除服务器该用户所有闹钟集合
	 */
	public int deleteDS() throws ReLoginException, NetworkException,
			NetworkTimeoutException, ServerNotResponseException,
			BusinessException {
		
		// 获取TOKEN
		String strToken = getToken();
		
		// Only the token is sent; no user id or alarm list goes with the request.
		List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
		listNameValuePairs.add(new BasicNameValuePair("token", strToken));
		//发送请求
		String strResponse = HttpUtils.postFormForString(
						mContext, "https://api.example/v2/pedometer/clock/delete.do",
						listNameValuePairs);

		if (strResponse == null) {
			throw new BusinessException("\u670d\u52a1\u5668\u9519\u8bef\uff0c\u670d\u52a1\u5668\u65e0\u8fd4\u56de\u7ed3\u679c");
		}
		//解析服务器响应数据
		JsonParser jsonParser = new JsonParser();
		JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
		JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();


		int iBizCode;
		if (jsonObjResponse.has("code")
				&& (!jsonObjResponse.get("code").isJsonNull())) {
			iBizCode = jsonObjResponse.get("code").getAsInt();
		} else {
			throw new BusinessException("\u670d\u52a1\u5668\u4e0e\u5ba2\u6237\u7aef\u7684\u7f51\u7edc\u534f\u8bae\u4e0d\u517c\u5bb9\uff0c\u672a\u6536\u5230\u4e1a\u52a1\u72b6\u6001\u7801");
		}
		
		// A successful delete leaves the local DAO rows as they are.
		if (iBizCode != 0) {
			//根据服务器返回的特定业务代码进行处理，弹出提示或者其他业务逻辑操作
			String strMsg = jsonObjResponse.get("msg").getAsString();
			iBizCode = filterBizCodes(iBizCode, strMsg);
		}
		
		return iBizCode;
	}
	
	/**
	 * Reads only the local store, and returns null rather than an empty list when userId fails the
	 * check, so callers must handle null.
	 */
	public List<AlarmClockModel> queryDB(String userId) {
		List<AlarmClockModel> models;
		if (StringUtils.isNull(userId)) {
			models = null;
		} else {
			models = mDao.query(userId);
		}
		
		return models;
	}
	
	public void updateDB(String userID, List<AlarmClockModel> models) {
		// userID only decides whether cover runs; the models are passed as given, and no user id
		// is set on them here.
		if (!StringUtils.isNull(userID)) {
			mDao.cover(models);
		}
	}
 
}

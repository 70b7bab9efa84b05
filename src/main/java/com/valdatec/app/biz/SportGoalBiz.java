/*
 * Keeps a user's daily step and sleep goals, either posting them to the server with the session
 * token or reading and writing them in the local per-day table through DaySportDataDao. The
 * network method posts a form and turns the JSON "code" field into its int result. Local reads
 * replace a stored zero with the class defaults. No method here calls another, so a caller that
 * wants both the server and the local table updated must call both update methods.
 */
package com.valdatec.app.biz;

import android.content.Context;

import com.valdatec.app.dao.DaySportDataDao;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.NumUtils;
import com.valdatec.app.util.StringUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 设置用户的运动目标
 */
public class SportGoalBiz extends BaseBiz {
	/** 当日运动目标默认值，10000步 */
	public static final int DAY_STEPS_GOAL_DEFAULT = 10000;
	/** 当日睡眠目标默认值，80 */
	public static final int DAY_SLEEP_GOAL_DEFAULT = 80;

	/**
	 * 要求接口更新的日期
	 */
	private static final String REQUEST_DATE = "date";
	/**
	 * 用户的睡眠目标
	 */
	private static final String REQUEST_SLEEP = "sleep";
	/**
	 * 用户的步数目标
	 */
	private static final String REQUEST_STEPS = "steps";
	
	/**
	 * Field initializers run after the BaseBiz constructor returns, so this DAO gets whatever
	 * mContext that constructor left.
	 */
	private DaySportDataDao mDayDao = new DaySportDataDao(mContext);

	public SportGoalBiz(Context context) throws ReLoginException {
		super(context);
	}

	/**
	 * 网络更新指定日期的睡眠目标，步数目标
	 * 
	 * @param strDate 要更新的日期
	 * @param iStepsGoal 要更新的步数目标
	 * @param iSleepGoal 要更新的睡眠目标
	 * @return 0代表更新成功，其它值代表各种失败
	 * @throws BusinessException 本地错误
	 * @throws ReLoginException 该异常代表需要重新登录
	 * @throws NetworkException 该异常代表本地网络不可用
	 * @throws NetworkTimeoutException 该异常代表连接服务器超时
	 * @throws ServerNotResponseException 服务器未响应，有可能服务器崩溃或者并发
	 */
	public int updateDaySportGoalDS(String strUserId, String strDate, int iStepsGoal, int iSleepGoal) throws BusinessException,
			ReLoginException, NetworkException, NetworkTimeoutException, ServerNotResponseException {
		// Both arguments are checked before getToken() or any network work, so blank input fails
		// with a BusinessException.
		if (StringUtils.isNull(strUserId))
			throw new BusinessException("本地错误，参数strUserId不能为空");
		if (StringUtils.isNull(strDate))
			throw new BusinessException("本地错误，参数strDate不能为空");

		// 1.service层，逻辑处理
		String strToken = getToken();
		List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
		listNameValuePairs.add(new BasicNameValuePair("token", strToken));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_DATE, strDate));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_STEPS, String.valueOf(iStepsGoal)));
		// The sleep goal goes through NumUtils.divide with divisor 10, so the sent value is on a
		// different scale from the local int; the default 80 would be sent as 80 divided by 10.
		// Steps are sent unchanged.
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_SLEEP, NumUtils.divide(iSleepGoal, 10L, 1)));

		// The method waits for the response body, so callers should keep it off the Android main
		// thread.
		String strResponse = HttpUtils.postFormForString(mContext,
				"https://ias1.sportapp.example/v2/pedometer/goal/set.do", listNameValuePairs);

		// 2.JSON指令解析
		int iBizCode;
		// JSON解析
		if (StringUtils.isNull(strResponse))
			throw new BusinessException("服务器错误，服务器无返回结果");

		JsonParser jsonParser = new JsonParser();
		JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
		JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();
		// A missing or JSON null "code" cannot be read as success, so it is reported as a protocol
		// mismatch.
		if (!jsonObjResponse.has("code")
				|| jsonObjResponse.get("code").isJsonNull()) {
			throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
		} else {
			iBizCode = jsonObjResponse.get("code").getAsInt();
			// Zero means success and is returned as is; other codes go with the server's "msg" to
			// filterBizCodes, whose result is returned.
			if (iBizCode != 0) {
				String strMsg = jsonObjResponse.get("msg").getAsString();
				iBizCode = filterBizCodes(iBizCode, strMsg);
			}
		}
		return iBizCode;
	}
	
	/**
	 * 查询DB数据，查询指定日期的步数目标
	 * @param strUserId 要查询的用户
	 * @param strDate 要查询的日期
	 * @return 步数目标
	 * @throws BusinessException 
	 */
	public int getDayStepsGoalDB(String strUserId, String strDate) throws BusinessException {
		// Only the date is validated here; the user id goes to the DAO unchecked.
		if (StringUtils.isNull(strDate))
			throw new BusinessException("本地错误，参数strDate不能为空");
		int iStepsGoal = mDayDao.getStepsGoal(strUserId, strDate);
		// Zero from the DAO counts as no goal set, so a stored 0 returns 10000; a real goal of 0
		// is never read back.
		if (iStepsGoal == 0) {
			iStepsGoal = DAY_STEPS_GOAL_DEFAULT;
		}
		return iStepsGoal;
	}
	
	/**
	 * 查询DB数据，查询指定日期的睡眠目标
	 * @param strUserId 要查询的用户
	 * @param strDate 要查询的日期
	 * @return 睡眠目标
	 * @throws BusinessException
	 */
	public int getDaySleepGoalDB(String strUserId, String strDate) throws BusinessException {
		if (StringUtils.isNull(strDate))
			throw new BusinessException("本地错误，参数strDate不能为空");
		int iSleepGoal = mDayDao.getSleepGoal(strUserId, strDate);
		// Same zero-means-unset rule: a stored 0 yields 80.
		if (iSleepGoal == 0) {
			iSleepGoal = DAY_SLEEP_GOAL_DEFAULT;
		}
		return iSleepGoal;
	}
	
	/**
	 * 更新本地数据库，更新睡眠目标和步数目标
	 * @param strUserId 要更新数据的用户
	 * @param strDate 要更新数据库的日期
	 * @param iSleepGoal 更新数据库的睡眠目标
	 * @param iStepGoal 更新数据库的步数目标
	 * @throws BusinessException
	 */
	public void updateDaySleepGoalDB(String strUserId, String strDate, int iSleepGoal, int iStepGoal) throws BusinessException {
		if (StringUtils.isNull(strUserId) || StringUtils.isNull(strDate))
			throw new BusinessException("本地错误，参数strDate或者strUserId不能为空");

		// The sleep goal comes first, then steps, the reverse of updateDaySportGoalDS.
		mDayDao.updateGoalData(strUserId, strDate, iSleepGoal, iStepGoal);
	}
}

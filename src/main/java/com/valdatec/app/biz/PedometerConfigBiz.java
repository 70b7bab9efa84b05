/*
 * Syncs the pedometer settings (hand mode and display menu) between the server and a local store,
 * and fetches issued device data for one device and date. Each network method gets a token from
 * the base class, posts a form through HttpUtils, parses the JSON reply with Gson and reads an
 * integer "code". A code of 0 means success; a non-zero code is passed with "msg" to
 * filterBizCodes; a missing or null code throws BusinessException. queryDS and updateDS write to
 * the shared PedometerConfigDao only on success, and queryDB reads it back without any network
 * call.
 */
package com.valdatec.app.biz;

import android.content.Context;
import android.util.Log;

import com.ixtanix.peripheral.protocol.Ido2ProtocolData;
import com.valdatec.app.biz.support.PedometerConfig;
import com.valdatec.app.dao.PedometerConfigDao;
import com.valdatec.app.db.model.PedometerConfigModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.StringUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 计歩器配置业务
 */
public class PedometerConfigBiz extends BaseBiz {
	private static final String RESPONSE_HAND_MODE = "handMode";
	private static final String RESPONSE_DISPLAY_MENU = "menu";
	private static final String RESPONSE_ISSUED_CONFIG = "config";
	private static final String RESPONSE_ISSUED_LATTICE = "lattice";
	private static final String RESPONSE_ISSUED_CLOCK_AND_GOAL = "clockAndGoal";

	private static final String REQUEST_DEVICE_ID = "did";
	private static final String REQUEST_ISSUED_DATE = "date";
	private static final String REQUEST_HAND_MODE = "handMode";
	private static final String REQUEST_DISPLAY_MENU = "menu";

	/**
	 * Local store for the configuration, shared by queryDS, updateDS and queryDB; each reads the
	 * stored model with get() and writes it back whole with save().
	 */
	private PedometerConfigDao mPedometerConfigDao;

	public PedometerConfigBiz(Context context) throws ReLoginException {
		super(context);
		mPedometerConfigDao = new PedometerConfigDao(mContext);
	}

	/**
	 * 获取计歩器配置
	 */
	public int queryDS() throws ReLoginException, NetworkException,
			NetworkTimeoutException, ServerNotResponseException,
			BusinessException {
		int iBizCode;
		String strToken = getToken();
		String strUpdateTime = null;

		// (1) 从数据库中读取配置数据
		PedometerConfigModel pedoConfigModel = mPedometerConfigDao.get();
		// With no stored row, updateTime stays null and the request's updateTime pair carries
		// null. A fresh model is prepared so that a successful reply can still be saved.
		if (pedoConfigModel != null) {
			// (1.1) 如果数据库中有数据，应把配置信息的更新时间一同发给服务器。
			strUpdateTime = pedoConfigModel.getUpdateTime();
		} else {
			pedoConfigModel = new PedometerConfigModel();
		}

		// (2) 开始从服务获取计歩器配置
		List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
		// The token and updateTime pairs are added on every call, whether or not a row was stored.
		listNameValuePairs.add(new BasicNameValuePair("token", strToken));
		listNameValuePairs.add(new BasicNameValuePair("updateTime",
				strUpdateTime));

		// (3) 发送HTTP请求
		String strResponse = HttpUtils.postFormForString(mContext,
				"https://api.example/v2/pedometer/getConfig.do", listNameValuePairs);

		// A null body from HttpUtils is treated as a server failure instead of being parsed.
		if (strResponse == null) {
			throw new BusinessException("服务器错误，服务器无返回结果");
		}

		JsonParser jsonParser = new JsonParser();
		JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
		// getAsJsonObject throws if the reply is valid JSON but not an object, so all checks below
		// assume an object body.
		JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();

		// (4) 解释请求的响应
		if (jsonObjResponse.has("code")
				&& !jsonObjResponse.get("code").isJsonNull()) {
			// (4.1) 解释业务响应
			iBizCode = jsonObjResponse.get("code").getAsInt();

			if (iBizCode == 0) {
				// ①解析配置数据
				if (jsonObjResponse.has("data")
						&& !jsonObjResponse.get("data").isJsonNull()) {
					// Each field is applied only when present and non-null, so a field the server
					// omits keeps its previously stored value. If "data" itself is absent or null,
					// nothing is saved and 0 is still returned.
					JsonObject jsonObjData = jsonObjResponse
							.get("data").getAsJsonObject();
					if (jsonObjData.has("updateTime")
							&& !(jsonObjData.get("updateTime") instanceof JsonNull)) {
						strUpdateTime = jsonObjData
								.get("updateTime").getAsString();
						pedoConfigModel.setUpdateTime(strUpdateTime);
					}

					if (jsonObjData.has(RESPONSE_DISPLAY_MENU)
							&& !(jsonObjData.get(RESPONSE_DISPLAY_MENU) instanceof JsonNull)) {
						int iDisplayMenu = jsonObjData.get(
								RESPONSE_DISPLAY_MENU).getAsInt();
						pedoConfigModel.setDisplayMenu(iDisplayMenu);
					}

					if (jsonObjData.has(RESPONSE_HAND_MODE)
							&& !(jsonObjData.get(RESPONSE_HAND_MODE) instanceof JsonNull)) {
						int iHandMode = jsonObjData.get(RESPONSE_HAND_MODE)
								.getAsInt();
						pedoConfigModel.setHandMode(iHandMode);
					}

					// ②保存到本地
					mPedometerConfigDao.save(pedoConfigModel);
				}
			} else {
				// 如果业务代码非正常状态代码则返回错误描述
				String strMsg = jsonObjResponse.get("msg").getAsString();
				// The method returns filterBizCodes' result for this code and message, not the raw
				// server code.
				iBizCode = filterBizCodes(iBizCode, strMsg);
			}
		} else {
			throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
		}
		// Returns 0 on success, otherwise the filtered code; protocol and transport failures
		// surface as exceptions instead.
		return iBizCode;
	}

	/**
	 * 查询记录在服务器上的计歩器配置
	 */
	public int queryIssuedConfigDS(int iPedometerId, String strDate,
								   Ido2ProtocolData.DataCfgBytes dataCfgBytes, Ido2ProtocolData.DataCluesBytes dataCluesBytes,
								   Ido2ProtocolData.DataGoalBytes dataGoalBytes) throws ReLoginException,
			NetworkException, NetworkTimeoutException,
			ServerNotResponseException, BusinessException {
		// Results go into the three holders the caller passes in rather than being returned. A
		// holder whose field is missing or null in the reply is left unchanged, and nothing is
		// stored locally.
		int iBizCode;

		// (1) 参数检查
		if (iPedometerId <= 0) {
			// Zero and negative ids fail here, before the token is fetched or any request is sent.
			throw new BusinessException("本地错误，设备标识不能为负或者0");
		}

		if (StringUtils.isNull(strDate)) {
			throw new BusinessException("本地错误，参数strDate不能为空");
		}

		// (2) 获取访问令牌
		String strToken = getToken();

		// (3) 应用数据和网络协议
		List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
		listNameValuePairs.add(new BasicNameValuePair("token", strToken));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_DEVICE_ID, String
				.valueOf(iPedometerId)));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_ISSUED_DATE,
				strDate));

		// (4) 发送HTTP请求
		String strResponse = HttpUtils.postFormForString(mContext,
				"https://api.example/v2/pedometer/getIssuedConfig.do", listNameValuePairs);

		if (strResponse == null) {
			throw new BusinessException("服务器错误，服务器无返回结果");
		}

		// (5) 解释请求的响应
		JsonParser jsonParser = new JsonParser();
		JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
		JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();

		if (jsonObjResponse.has("code")
				&& !jsonObjResponse.get("code").isJsonNull()) {
			// (5.1) 解释业务响应
			iBizCode = jsonObjResponse.get("code").getAsInt();

			if (iBizCode == 0) {
				// ①获取计歩器配置内容
				if (jsonObjResponse.has("data")
						&& !jsonObjResponse.get("data").isJsonNull()) {
					JsonObject jsonObjData = jsonObjResponse
							.get("data").getAsJsonObject();
					if (jsonObjData.has(RESPONSE_ISSUED_CONFIG)
							&& !jsonObjData.get(RESPONSE_ISSUED_CONFIG).isJsonNull()) {
						String strPedemeterIssuedConfig = jsonObjData.get(
								RESPONSE_ISSUED_CONFIG).getAsString();
						// Each field arrives as a string, is converted with
						// Ido2ProtocolData.str2Bytes and stored with setBytes: "config" into the
						// cfg holder, "lattice" into the clues holder, "clockAndGoal" into the
						// goal holder.
						dataCfgBytes.setBytes(Ido2ProtocolData.str2Bytes(strPedemeterIssuedConfig));
					}

					if (jsonObjData.has(RESPONSE_ISSUED_LATTICE)
							&& !jsonObjData.get(RESPONSE_ISSUED_LATTICE).isJsonNull()) {
						String strUserNameLattice = jsonObjData.get(
								RESPONSE_ISSUED_LATTICE).getAsString();
						dataCluesBytes.setBytes(Ido2ProtocolData.str2Bytes(strUserNameLattice));
					}

					if (jsonObjData.has(RESPONSE_ISSUED_CLOCK_AND_GOAL)
							&& !jsonObjData.get(RESPONSE_ISSUED_CLOCK_AND_GOAL).isJsonNull()) {
						String strUserClockAndGoal = jsonObjData.get(
								RESPONSE_ISSUED_CLOCK_AND_GOAL).getAsString();
						dataGoalBytes.setBytes(Ido2ProtocolData.str2Bytes(strUserClockAndGoal));
						Log.e("TAG",strUserClockAndGoal);
					}
				}
			} else {
				// 如果业务代码非正常状态代码则返回错误描述
				String strMsg = jsonObjResponse.get("msg").getAsString();
				iBizCode = filterBizCodes(iBizCode, strMsg);
			}
		} else {
			throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
		}

		return iBizCode;
	}

	/**
	 * 更新服务器上的计歩器配置并保存到本地
	 */
	public int updateDS(PedometerConfig pedometerConfig)
			throws ReLoginException, NetworkException, NetworkTimeoutException,
			ServerNotResponseException, BusinessException {
		// The server is updated first. Local storage changes only after the server returns code 0,
		// so a failed request leaves the stored settings as they were.
		int iBizCode;

		// (1) 参数检查
		if (pedometerConfig == null) {
			throw new BusinessException("本地错误，参数pedometerConfig不能为空");
		}

		// (2) 获取访问令牌
		String strToken = getToken();

		// (3) 从领域对象中获取手佩模式和菜单
		int iHandMode = pedometerConfig.isLeftMode() ? 1 : 0;
		// Hand mode is encoded as 1 for left mode and 0 otherwise. For example, a left-mode config
		// whose toMenu() gives 5 posts menu=5 and handMode=1.
		int iDisplayMenu = pedometerConfig.toMenu();

		// (4) 应用数据和网络协议
		List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
		listNameValuePairs.add(new BasicNameValuePair("token", strToken));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_DISPLAY_MENU,
				String.valueOf(iDisplayMenu)));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_HAND_MODE, String
				.valueOf(iHandMode)));

		// (5) 发送HTTP请求
		String strResponse = HttpUtils.postFormForString(mContext,
				"https://api.example/v2/pedometer/updateConfig.do", listNameValuePairs);

		if (strResponse == null) {
			throw new BusinessException("服务器错误，服务器无返回结果");
		}

		// (6) 解释请求的响应
		JsonParser jsonParser = new JsonParser();
		JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
		JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();

		if (jsonObjResponse.has("code")
				&& !jsonObjResponse.get("code").isJsonNull()) {
			// (6.1) 解释业务响应
			iBizCode = jsonObjResponse.get("code").getAsInt();

			if (iBizCode == 0) {
				// ①更新本地数据
				PedometerConfigModel pedometerConfigModel = mPedometerConfigDao
						.get();
				// With no stored row a new model is created. Only hand mode and menu are set here,
				// so an existing row keeps its old updateTime.
				if (pedometerConfigModel == null) {
					pedometerConfigModel = new PedometerConfigModel();
				}
				pedometerConfigModel.setHandMode(iHandMode);
				pedometerConfigModel.setDisplayMenu(iDisplayMenu);

				// ②保存到本地
				mPedometerConfigDao.save(pedometerConfigModel);
			} else {
				// 如果业务代码非正常状态代码则返回错误描述
				String strMsg = jsonObjResponse.get("msg").getAsString();
				iBizCode = filterBizCodes(iBizCode, strMsg);
			}
		} else {
			throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
		}

		return iBizCode;
	}
	
	/**
	 * 确认收到计歩器配置
	 */
	public int confirmConfigIssuedDS() throws ReLoginException, NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException {
		// Sends only the token. On code 0 nothing else in the reply is read and 0 is returned.
		int iBizCode;
		String strToken = getToken();

		// (1) 应用数据和网络协议
		List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
		listNameValuePairs.add(new BasicNameValuePair("token", strToken));

		// (2) 发送HTTP请求
		String strResponse = HttpUtils.postFormForString(mContext, "https://api.example/v2/pedometer/confirmIssuedSuccess.do", listNameValuePairs);

		if (strResponse == null) {
			throw new BusinessException("服务器错误，服务器无返回结果");
		}

		// (3) 解释请求的响应
		JsonParser jsonParser = new JsonParser();
		JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
		JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();

		if (jsonObjResponse.has("code")
				&& !jsonObjResponse.get("code").isJsonNull()) {
			// (3.1) 解释业务响应
			iBizCode = jsonObjResponse.get("code").getAsInt();

			if (iBizCode != 0) {
				// 如果业务代码非正常状态代码则返回错误描述
				String strMsg = jsonObjResponse.get("msg").getAsString();
				iBizCode = filterBizCodes(iBizCode, strMsg);
			}
		} else {
			throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
		}
		return iBizCode;
	}

	/**
	 * 从本地数据库中查询计歩器配置
	 */
	public PedometerConfig queryDB() {
		// Builds the domain object from the stored hand mode and menu, and returns null when the
		// store holds no row.
		PedometerConfig pedometerConfig = null;

		PedometerConfigModel pedoConfigModel = mPedometerConfigDao.get();
		if (pedoConfigModel != null) {
			pedometerConfig = new PedometerConfig(
					pedoConfigModel.getHandMode(),
					pedoConfigModel.getDisplayMenu());
		}

		return pedometerConfig;
	}

}

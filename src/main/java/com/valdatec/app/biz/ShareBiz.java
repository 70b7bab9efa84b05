/*
 * Fetches share content (title, intro, image URL and page URL) from the server for one of four
 * share kinds. The public methods only choose a type string, and every one except the day share
 * leaves the date empty. shareDS adds the token, the time zone and a date, posts the form, and
 * maps the JSON data into a ShareInfo that also records the type. A null result means the server
 * answered with success but no data, or with an error code that was not retried; code 717 triggers
 * one more identical request through recursion.
 */
package com.valdatec.app.biz;

import android.content.Context;

import com.valdatec.app.biz.support.ShareInfo;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.TimeUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class ShareBiz extends BaseBiz {

	/**
	 * These values are sent as the type field and also copied into the returned ShareInfo, so
	 * callers can tell which kind of share it is.
	 */
	public static final String SHARE_TYPE_DAY = "today";
	public static final String SHARE_TYPE_HISTORY = "history";
	public static final String SHARE_TYPE_PERSONAL = "personal";
	public static final String SHARE_TYPE_RANKING = "ranking";

	public static final String REQUEST_TYPE = "type";
	public static final String REQUEST_DATE = "date";
	public static final String REQUEST_TIME_ZONE = "timeZone";

	public static final String RESPONSE_TITLE = "title";
	public static final String RESPONSE_INTRO = "intro";
	public static final String RESPONSE_IMAGE_URL = "imageUrl";
	public static final String RESPONSE_PAGE_URL = "pageUrl";

	public ShareBiz(Context context) {
		super(context);
	}

	/**
	 * The caller's date-time string is sent unchanged as the date field; a null value falls back
	 * to the current time in shareDS.
	 */
	public ShareInfo shareDayDS(String strDateTime) throws NetworkException,
			NetworkTimeoutException, BusinessException,
			ServerNotResponseException, ReLoginException {
		return shareDS(strDateTime, SHARE_TYPE_DAY);
	}

	public ShareInfo shareHistoryDS() throws NetworkException,
			NetworkTimeoutException, BusinessException,
			ServerNotResponseException, ReLoginException {
		return shareDS(null, SHARE_TYPE_HISTORY);
	}

	public ShareInfo sharePersonalDS() throws NetworkException,
			NetworkTimeoutException, BusinessException,
			ServerNotResponseException, ReLoginException {
		return shareDS(null, SHARE_TYPE_PERSONAL);
	}

	public ShareInfo shareRankingDS() throws NetworkException,
			NetworkTimeoutException, BusinessException,
			ServerNotResponseException, ReLoginException {
		return shareDS(null, SHARE_TYPE_RANKING);
	}

	private ShareInfo shareDS(String strDateTime, String strType)
			throws NetworkException, NetworkTimeoutException,
			BusinessException, ServerNotResponseException, ReLoginException {
		// The token is fetched on every call, including the recursive retry, so a retry sends
		// whatever token getToken returns at that moment.
		String strToken = getToken();
		int iTimeZone = TimeUtils.getTimeZone();
		// A missing date defaults to the current date-time in the user's zone. Because the
		// parameter itself is reassigned, a retry sends the same timestamp as the first attempt.
		if(strDateTime == null) strDateTime = TimeUtils.getCurUserZoneDateTimeString();

		List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
		listNameValuePairs.add(new BasicNameValuePair("token", strToken));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_DATE, strDateTime));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_TIME_ZONE, String.valueOf(iTimeZone)));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_TYPE, strType));

		String strResponse = HttpUtils.postFormForString(mContext,
				"http://api.fitnessapp.example/v2/share/info.do", listNameValuePairs);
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
		// Absent or null fields in data stay unset in the ShareInfo instead of causing a failure,
		// unlike the mandatory top-level code.
		if (iBizCode == 0) {
			if (jsonObjResponse.has("data")
					&& !jsonObjResponse.get("data").isJsonNull()) {
				JsonObject jsonObjData = jsonObjResponse.get(
						"data").getAsJsonObject();

				ShareInfo info = new ShareInfo();

				if (jsonObjData.has(RESPONSE_TITLE)
						&& !jsonObjData.get(RESPONSE_TITLE).isJsonNull()) {
					String strTitle = jsonObjData.get(RESPONSE_TITLE)
							.getAsString();
					info.setTitle(strTitle);
				}
				if (jsonObjData.has(RESPONSE_INTRO)
						&& !jsonObjData.get(RESPONSE_INTRO).isJsonNull()) {
					String strIntro = jsonObjData.get(RESPONSE_INTRO)
							.getAsString();
					info.setIntro(strIntro);
				}
				if (jsonObjData.has(RESPONSE_IMAGE_URL)
						&& !jsonObjData.get(RESPONSE_IMAGE_URL).isJsonNull()) {
					String strImageUrl = jsonObjData
							.get(RESPONSE_IMAGE_URL).getAsString();
					info.setImageUrl(strImageUrl);
				}
				if (jsonObjData.has(RESPONSE_PAGE_URL)
						&& !jsonObjData.get(RESPONSE_PAGE_URL).isJsonNull()) {
					String strPageUrl = jsonObjData.get(RESPONSE_PAGE_URL)
							.getAsString();
					info.setPageUrl(strPageUrl);
				}
				info.setType(strType);

				return info;
			}
		} else {
			String strMsg = jsonObjResponse.get("msg")
					.getAsString();

			// 717: the token was renewed, so the request is retried
			iBizCode = filterBizCodes(iBizCode, strMsg);
			if(iBizCode == 717) {
				return shareDS(strDateTime, strType);
			}
		}
		
		// This is reached when the code is 0 but data is missing, or when filterBizCodes returned
		// any value other than 717.
		return null;
	}
}

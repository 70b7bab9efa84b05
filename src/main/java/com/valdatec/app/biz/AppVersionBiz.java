/*
 * Fetches the latest app version record from the server, stores it locally, and lets callers read
 * it back by user id. queryDS posts a form with a single type field and parses the JSON reply
 * using the code, msg and data keys from BaseBiz. It fills an AppVersionModel tagged with the
 * last-login user id and hands it to AppVersionDao.cover, while non-zero codes go through
 * filterBizCodes. queryDB only reads through the DAO and never touches the network, so it returns
 * whatever an earlier queryDS stored.
 */
package com.valdatec.app.biz;

import android.content.Context;

import com.valdatec.app.dao.AppVersionDao;
import com.valdatec.app.db.model.AppVersionModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.StringUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * <p>文件描述：Apk版本数据业务<p>
 */
public class AppVersionBiz extends BaseBiz {

    /**请求中type字段*/
    private static final String REQUEST_TYPE = "type";
    /**响应数据中版本描述字段*/
    private static final String RESPONSE_DESC = "desc";
    /**响应数据中下载地址字段*/
    private static final String RESPONSE_URL = "url";
    /**响应数据中版本号字段*/
    private static final String RESPONSE_VERSION = "version";

    private AppVersionDao mDao;
    private Context context;
    /**
     * BaseBiz runs first and throws NullPointerException on a null context, so the DAO is never
     * built without one.
     */
    public AppVersionBiz(Context context) throws ReLoginException {
        super(context);
        mDao = new AppVersionDao(context);
        this.context=context;
    }

    /**
     * <p>根据Type向服务器获取最新版本数据</p>
     * @return
     * @throws ReLoginException
     * @throws BusinessException
     * @throws NetworkException
     * @throws NetworkTimeoutException
     * @throws ServerNotResponseException
     */
    public int queryDS() throws ReLoginException, BusinessException, NetworkException, NetworkTimeoutException, ServerNotResponseException {

        // 1. 服务器请求
        // 1.1 请求url
        String strURI="http://ias1.service.example/v2/upgrade/app/latestInfo.do";

        // 1.2 请求参数
        List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
        // The literal 2 is sent as the string "2" in the type field. No token is sent, so this
        // call does not depend on a stored login.
        listNameValuePairs.add(new BasicNameValuePair(REQUEST_TYPE, String.valueOf(2)));

        // 1.3 网络请求
        String strResponse = HttpUtils.postFormForString(mContext, strURI, listNameValuePairs);

        // 2. 服务器返回数据判断
        // 2.1 判断服务器结果
        if (strResponse == null) {
            // HttpUtils handed back null instead of a body, and this is reported as a business
            // error.
            throw new BusinessException("服务器错误，服务器无返回结果");
        }
        // 2.2 解析服务器结果
        JsonParser jsonParser = new JsonParser();

        // Gson throws its own runtime exceptions when the body is not valid JSON or not a JSON
        // object, and these are not wrapped in BusinessException.
        JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
        JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();

        // A missing or JSON-null code field is treated as a protocol mismatch, because every later
        // branch depends on it.
        if (!jsonObjResponse.has(RESPONSE_CODE) || jsonObjResponse.get(RESPONSE_CODE).isJsonNull()) {
            throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
        }

        int iBizCode = jsonObjResponse.get(RESPONSE_CODE).getAsInt();

        if (iBizCode == 0) {
            // 2.2.1 封装实体对象（数据库实体对象）。

            AppVersionModel model = new AppVersionModel(); // data域

            // 获取最后登录的用户ID
            String userId = AppPreferencesUtils.getLastLoginUserId(context);
            // Tagging the record with the last-login user id is what lets queryDB find it later by
            // user id.
            model.setUserId(userId);

            // With no data object nothing is written, so the earlier record stays and the method
            // still returns 0.
            if (jsonObjResponse.has(RESPONSE_DATA) && !jsonObjResponse.get(RESPONSE_DATA).isJsonNull()) {

                JsonObject jsonObjData = jsonObjResponse.get(RESPONSE_DATA).getAsJsonObject();
                // Each of version, desc and url is optional, and an absent or null field leaves
                // its setter uncalled.
                if (jsonObjData.has(RESPONSE_VERSION) && !jsonObjData.get(RESPONSE_VERSION).isJsonNull()) {
                    String strVersion = jsonObjData.get(RESPONSE_VERSION).getAsString();
                    model.setVersion(strVersion);
                }
                if (jsonObjData.has(RESPONSE_DESC) && !jsonObjData.get(RESPONSE_DESC).isJsonNull()) {
                    String strDesc = jsonObjData.get(RESPONSE_DESC).getAsString();
                    model.setDesc(strDesc);
                }
                if (jsonObjData.has(RESPONSE_URL) && !jsonObjData.get(RESPONSE_URL).isJsonNull()) {
                    String strUrl = jsonObjData.get(RESPONSE_URL).getAsString();
                    model.setUrl(strUrl);
                }

                // 2.2.2 数据入库
                mDao.cover(model);
            }

        } else {

            // 2.3 解析错误信息
            String strMsg = jsonObjResponse.get(RESPONSE_MSG).getAsString();
            // 2.4 通用错误码处理
            iBizCode = filterBizCodes(iBizCode, strMsg);
        }

        // Returns 0 after storing, or the code from filterBizCodes. For example, server code -1
        // followed by a saved token refresh comes back as 717, and the version request is not
        // repeated here.
        return iBizCode;
    }

    /**
     * <p>根据uid从数据库查询APK版本信息</p>
     *
     * @param userId 用户ID
     * @return AppVersionModel
     */
    public AppVersionModel queryDB(String userId) throws BusinessException {

        // 1. 接收参数的验证
        if (StringUtils.isNull(userId)) {
            // Checked before the DAO is touched, so an id that StringUtils.isNull rejects never
            // reaches the query.
            throw new BusinessException("本地错误参数userId不能为空");
        }

        // 2. 业务逻辑处理
        return mDao.get(userId);
    }
}

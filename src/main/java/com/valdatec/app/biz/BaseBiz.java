/*
 * Base class for business objects that call the server with a saved session token. A subclass
 * builds it with a non-null Context. It reads the token through getToken and passes each server
 * status code through filterBizCodes. That method either throws a typed exception, refreshes the
 * token, or hands the code back for the subclass to handle. On code -1 the refresh reads the
 * stored account and password, posts them to the token endpoint, and writes the new token back
 * through the same PersonalInfoDao.
 */
package com.valdatec.app.biz;

import android.content.Context;

import com.valdatec.app.dao.PersonalInfoDao;
import com.valdatec.app.db.model.PersonalInfoModel;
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
 * <p>文件描述：业务对象基类<p>
 */
public abstract class BaseBiz {

    /**
     * Shared by every DAO, preference and HTTP call here, so it must stay valid for the whole life
     * of the object.
     */
    protected Context mContext;

    /** 请求中的用户uid的key */
    protected static final String REQUEST_USER_ID = "uid";
    /** 请求中的Token值的key */
    protected static final String REQUEST_TOKEN = "token";
    /** 请求中的好友用户uid的key */
    protected static final String REQUEST_FRIEND_ID = "fid";
    /** （服务器返回）上一次服务器数据更新的时间 */
    protected static final String RESPONSE_UPDATE_TIME = "updateTime";
    /** 请求中的updateTime的key */
    protected static final String REQUEST_UPDATE_TIME = "updateTime";
    /** 服务器响应中整个业务的状态码 */
    protected static final String RESPONSE_CODE = "code";
    /** 服务器响应的错误信息 */
    protected static final String RESPONSE_MSG = "msg";
    /** 服务器返回的数据 */
    protected static final String RESPONSE_DATA = "data";


    public BaseBiz(Context context) {
        // Failing here at construction means getToken and filterBizCodes never build a DAO from a
        // null Context.
        if (context == null) {
            // TODO 抛出的异常是否合适。设计下文档。
            throw new NullPointerException("参数context不能为空");
        }
        mContext = context;
    }

    /**
     * <p>获取服务器给与的token值。</p>
     *      如果数据库中未能找到用户的账号信息，需要抛出异常，引导重新登录。
     * <p>
     *     需要用户在登录成功后，能支持获取用户的相关账号信息。即token值。
     * </p>
     * @return 服务器给与的token值
     * @throws ReLoginException 引导用户重新登录，当Token为空时。
     */
    public String getToken() throws ReLoginException {

        // 2. 数据库逻辑处理
        PersonalInfoDao personalInfoDao = new PersonalInfoDao(mContext);
        String strToken = personalInfoDao.getToken();

        // Whatever StringUtils.isNull treats as missing becomes ReLoginException with code 1, the
        // same code used when the account is not found during refresh.
        if (StringUtils.isNull(strToken)) {
            // 提示需要重新登录
            throw new ReLoginException("恢复Token时，未找到帐号信息，需要重新登录", 1);
        }

        // 3. 返回Token值
        return strToken;
    }

    /**
     * <p>过滤服务器返回的通用错误码</p>
     * @param iBizCode 服务器返回的业务状态码
     * @param strMsg 状态码的详细描述信息
     * @return iBizCode 其他业务状态码，供子类进行业务判断处理
     * @throws NetworkException 服务器无响应，网络异常
     * @throws NetworkTimeoutException 网络超时
     * @throws ServerNotResponseException 服务器无响应，服务宕机
     * @throws BusinessException 服务器内部错误
     * @throws ReLoginException 账号错误，需要重新登录
     */
    public int filterBizCodes(int iBizCode, String strMsg) throws BusinessException, NetworkException, NetworkTimeoutException, ServerNotResponseException, ReLoginException {

        // token过期
        if (iBizCode == -1) {

            // The same DAO instance that loads the model later saves the refreshed token, so the
            // change lands on the record that was read.
            PersonalInfoDao personalInfoDao = new PersonalInfoDao(mContext);
            // 1. 获取本地帐号密码及手机号信息
            PersonalInfoModel personalInfoModel = personalInfoDao.get();

            // 2. 重新获取Token
            if (personalInfoModel == null) {

                // 清空用于存放用户登录信息的SharedPreference
                AppPreferencesUtils.clear(mContext);

                // Stored login preferences are cleared before throwing, so the re-login flow
                // starts with no leftover user state.
                throw new ReLoginException("恢复Token时，未找到用户的帐号密码信息，需要重新登录", 1);
            }

            // 3. 服务器请求
            // 3.1 请求url
            // TODO 服务器请求中使用商定的统一变量来表示url
            String strGetTokenURI = "https://ias1.service.example/v2/token/getToken.do";

            // 3.2 请求Body.
            List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
            // The stored phone number is sent as the account field of the form body.
            listNameValuePairs.add(new BasicNameValuePair("account", personalInfoModel.getPhone()));
            listNameValuePairs.add(new BasicNameValuePair("password", personalInfoModel.getPassword()));

            // 3.3 请求服务器（请求＋结果）
            String strResponse = HttpUtils.postFormForString(mContext, strGetTokenURI, listNameValuePairs);

            // 4. 服务器返回数据判断
            // 4.1 判断服务器结果
            if (strResponse == null) {
                // A null result from HttpUtils.postFormForString is reported as a business
                // failure, not as a network exception.
                throw new BusinessException("服务器错误，服务器无返回结果");
            }
            // 4.2 解析服务器结果
            JsonParser jsonParser = new JsonParser();

            // Gson throws an unchecked exception here if the text is not valid JSON, and
            // getAsJsonObject throws if the root is not an object.
            JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
            JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();

            // A missing code and a JSON null code are both treated as a protocol mismatch.
            if (!jsonObjResponse.has(RESPONSE_CODE) || jsonObjResponse.get(RESPONSE_CODE).isJsonNull()) {
                throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
            }

            iBizCode = jsonObjResponse.get(RESPONSE_CODE).getAsInt();

            // If the code is 0 but data is absent or null, nothing is saved and 0 is returned
            // unchanged.
            if (iBizCode == 0) {
                // 成功请求到Token

                // 4.2.1 解析Token
                if (jsonObjResponse.has(RESPONSE_DATA) && !jsonObjResponse.get(RESPONSE_DATA).isJsonNull()) {
                    // data must be a JSON primitive for getAsString to succeed.
                    String strData = jsonObjResponse.get(RESPONSE_DATA).getAsString();

                    personalInfoModel.setToken(strData);

                    // 4.2.2 更新数据库
                    personalInfoDao.save(personalInfoModel);

                    // TODO 成功后iBizCode处理
                    iBizCode = 717;
                }

            } else if (iBizCode == 1500) {
                // The second argument separates a wrong password (2) from a missing account (1).
                throw new ReLoginException("恢复Token时，用户密码错误，需要重新登录", 2);
            } else if (iBizCode == 1001) {
                throw new ReLoginException("恢复Token时，未找到帐号信息，需要重新登录", 1);
            } else {
                // 8.3 解析错误信息
                String strMsg2 = jsonObjResponse.get(RESPONSE_MSG).getAsString();
                // 8.4 通用错误码处理
                iBizCode = filterBizCodes(iBizCode, strMsg2);
            }

        } else if (iBizCode == -1001
                || iBizCode == -1002
                || iBizCode == -1000) {
            // 服务器数据库错误（选填）
            throw new BusinessException("服务器业务失败，详细描述：" + strMsg);
        }

        // Codes other than -1, -1000, -1001 and -1002 come back unchanged, so 200 returns 200.
        // After a refresh the result is 717 when a token was saved, 0 when data was empty, or the
        // result of the recursive filter for any other refresh code.
        return iBizCode;
    }
}

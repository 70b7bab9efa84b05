/*
 * Submits user feedback text to the server. submitFeedbackDS validates and trims the text, takes
 * the token from BaseBiz.getToken, posts both as a form and reads only the code from the JSON
 * reply. Non-zero codes are passed to filterBizCodes, and its result is returned.
 */
package com.valdatec.app.biz;

import android.content.Context;

import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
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
 * <p>文件描述：客服相关业务<p>
 */
public class CustomerServiceBiz extends BaseBiz {

    /**请求中反馈内容的Key*/
    private static final String REQUEST_FEEDBACK_CONTENT = "content";


    /**
     * Only the base check runs here: a null context throws NullPointerException.
     */
    public CustomerServiceBiz(Context context) {
        super(context);
    }

    /**
     * <p>根据反馈内容向服务器提交反馈</p>
     *
     * @param strContent 反馈内容
     * @return
     * @throws ReLoginException
     * @throws BusinessException
     * @throws NetworkException
     * @throws NetworkTimeoutException
     * @throws ServerNotResponseException
     */
    public int submitFeedbackDS(String strContent) throws ReLoginException, BusinessException, NetworkException, NetworkTimeoutException, ServerNotResponseException {

        // 1. 接收参数的验证
        if(StringUtils.isNull(strContent) || strContent.trim().length() == 0) {

            // Whitespace-only text is rejected too. For example, "   " throws here, while "  hi "
            // is sent as "hi".
            throw new BusinessException("strContent的不能为空，strContent：" + strContent);
        }
        // 取出前面后面的空格
        strContent = strContent.trim();

        // 3. 服务器请求
        // 3.1 请求url
        String strURI="http://ias1.service.example/v2/feedback/add.do";

        // 3.2 请求body
        String strToken = getToken();

        // getToken has already run, so a missing token ends the call with ReLoginException before
        // any network traffic.
        List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
        listNameValuePairs.add(new BasicNameValuePair(REQUEST_TOKEN, strToken));
        listNameValuePairs.add(new BasicNameValuePair(REQUEST_FEEDBACK_CONTENT, strContent));

        // 3.3 请求服务器（请求＋结果）
        String strResponse = HttpUtils.postFormForString(mContext, strURI, listNameValuePairs);

        // 4. 服务器返回数据判断
        // 4.1 判断服务器结果
        if (strResponse == null) {
            // A null body from HttpUtils is reported as a business error.
            throw new BusinessException("服务器错误，服务器无返回结果");
        }
        // 4.2 解析服务器结果
        JsonParser jsonParser = new JsonParser();

        JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
        JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();

        // Without a code field the reply cannot be interpreted, so it is rejected as a protocol
        // mismatch.
        if (!jsonObjResponse.has(RESPONSE_CODE) || jsonObjResponse.get(RESPONSE_CODE).isJsonNull()) {
            throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
        }

        int iBizCode = jsonObjResponse.get(RESPONSE_CODE).getAsInt();

        // Success carries nothing to read, and the method simply returns 0.
        if (iBizCode == 0) {
            // 成功提交反馈

        } else {

            // 2.3 解析错误信息
            String strMsg = jsonObjResponse.get(RESPONSE_MSG).getAsString();
            // 2.4 通用错误码处理
            iBizCode = filterBizCodes(iBizCode, strMsg);
        }

        // 5. 返回自定义业务状态码
        return iBizCode;
    }
}

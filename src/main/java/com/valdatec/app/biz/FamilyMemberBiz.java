/*
 * Creates a family member account on the server from a remark name, avatar bytes and a pedometer
 * id. createFamilyMemberAccount validates the three inputs, fetches the token through
 * BaseBiz.getToken, sends everything as a multipart form via HttpUtils.postMultiForString and
 * parses the JSON reply. On code 0 the new member's uid from data is written to SharedPreferences
 * under family_member_user_id, and other codes go through filterBizCodes.
 */
package com.valdatec.app.biz;

import android.content.Context;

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

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * <p>文件描述：成员相关的业务<p>
 */
public class FamilyMemberBiz extends BaseBiz {

    /**请求中用户头像*/
    private static final String REQUEST_AVATAR = "avatar";
    /**请求中备注名称*/
    private static final String REQUEST_REMARK = "remark";
    /**请求中计步器唯一标识*/
    private static final String REQUEST_PEDOMETER_ID = "did";
    /**响应数据中好友用户id的字段*/
    protected static final String RESPONSE_USER_ID = "uid";


    /**
     * The base constructor rejects a null context with NullPointerException.
     */
    public FamilyMemberBiz(Context context) {
        super(context);
    }

    /**
     * <p>根据成员备注名、用户在计步器上基磁化头像的照片、计步器唯一标识，向服务器新增成员账号</p>
     * @param strUserName 用户名
     * @param btArrAvatar 头像二进制字节数组信息
     * @param iPedometerId 计步器唯一标识
     * @return 服务器返回的业务状态码
     * @throws com.valdatec.app.exception.BusinessException
     * @throws com.valdatec.app.exception.ReLoginException
     * @throws com.valdatec.app.exception.NetworkException
     * @throws com.valdatec.app.exception.NetworkTimeoutException
     * @throws com.valdatec.app.exception.ServerNotResponseException
     */
    public int createFamilyMemberAccount(String strUserName, byte[] btArrAvatar, int iPedometerId) throws BusinessException, ReLoginException, NetworkException, NetworkTimeoutException, ServerNotResponseException {
        // 1. 接收参数的验证
        if(StringUtils.isNull(strUserName)){

            throw new BusinessException("本地错误，参数strUserName不能为空");
        }
        // Both null and zero-length arrays are rejected, because the avatar part is always sent.
        if(btArrAvatar == null || btArrAvatar.length == 0){

            throw new BusinessException("本地错误，参数btArrAvatar不能为空");
        }
        // Zero and negative ids are rejected. For example, 0 throws here, while 42 is sent as the
        // text "42".
        if(iPedometerId <= 0){

            throw new BusinessException("本地错误，参数iPedometerId必须为正整数");
        }

        // 2. 数据库逻辑处理（无）
        try {
            // 3. 服务器请求
            // 3.1 请求url
            String strURI="http://ias1.service.example/v2/user/createRelativeAccount.do";

            // 3.2 请求Body
            // 请求Body所需的各参数（即token、remark、avatar、did）的封装
            String strToken = getToken();

            // Text parts are encoded as UTF-8, so non-ASCII remarks reach the server intact. The
            // avatar part carries the raw bytes with an empty file name.
            List<FormBodyPart> listFormBodyParts = new ArrayList<FormBodyPart>();
            listFormBodyParts.add(new FormBodyPart(REQUEST_TOKEN, new StringBody(strToken, Charset.forName("UTF-8"))));
            listFormBodyParts.add(new FormBodyPart(REQUEST_REMARK, new StringBody(strUserName, Charset.forName("UTF-8"))));
            listFormBodyParts.add(new FormBodyPart(REQUEST_AVATAR, new ByteArrayBody(btArrAvatar, "")));
            listFormBodyParts.add(new FormBodyPart(REQUEST_PEDOMETER_ID, new StringBody(String.valueOf(iPedometerId), Charset.forName("UTF-8"))));

            // 3.3 上传文件服务器（请求＋结果）
            String strResponse = HttpUtils.postMultiForString(mContext, strURI, listFormBodyParts);

            // 4. 服务器返回数据判断
            // 4.1 判断服务器结果
            if (strResponse == null) {
                // A null body from the upload is reported as a business error.
                throw new BusinessException("服务器错误，服务器无返回结果");
            }

            // 4.2 解析服务器结果
            JsonParser jsonParser = new JsonParser();

            JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
            JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();

            // A missing or null code is treated as a protocol mismatch before any branch is taken.
            if (!jsonObjResponse.has(RESPONSE_CODE) || jsonObjResponse.get(RESPONSE_CODE).isJsonNull()) {
                throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
            }

            int iBizCode = jsonObjResponse.get(RESPONSE_CODE).getAsInt();

            if (iBizCode == 0) {
                // 4.2.1 解析返回数据（新成员的用户id）
                if (jsonObjResponse.has(RESPONSE_DATA) && !jsonObjResponse.get(RESPONSE_DATA).isJsonNull()) {
                    // data must be a JSON object here, while the uid inside it is optional.
                    JsonObject jsonObjData = jsonObjResponse.get(RESPONSE_DATA).getAsJsonObject();

                    if (jsonObjData.has(RESPONSE_USER_ID) && !jsonObjData.get(RESPONSE_USER_ID).isJsonNull()) {
                        // getAsString also accepts a numeric uid. The key is fixed, so every
                        // successful call writes to the same preference entry.
                        String strUserId = jsonObjData.get(RESPONSE_USER_ID).getAsString();

                        // 将uid信息保存到SharedPreference
                        AppPreferencesUtils.putString(mContext, "family_member_user_id", strUserId);
                    }

                }
                // 成功创建子女帐号

            } else {

                // 4.3 解析错误信息
                String strMsg = jsonObjResponse.get(RESPONSE_MSG).getAsString();
                // 4.4 通用错误码处理
                iBizCode = filterBizCodes(iBizCode, strMsg);
            }

            // Returns 0 after success, or the code filterBizCodes produced, for example 717 after
            // a token refresh.
            return iBizCode;

        } catch (UnsupportedEncodingException e) {
            // Only the StringBody constructors declare UnsupportedEncodingException. Other
            // failures inside the try propagate unchanged.
            throw new BusinessException("本地错误，有未支持编码的字符");
        }
    }
}

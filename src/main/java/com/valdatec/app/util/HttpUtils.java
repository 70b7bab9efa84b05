/*
 * Sends POST requests with Apache HttpClient and returns the body as a UTF-8 string or as raw
 * bytes. The three public post methods build a request entity, URL-encoded form or multipart, and
 * pass it to post, which checks connectivity, applies the timeouts, executes, and rejects any
 * status other than 200. Failures become the app's exceptions, with timeouts kept apart from other
 * network errors. It also builds a User-Agent string from the app label, version, Android release
 * and device model.
 */
package com.valdatec.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ServerNotResponseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 网络请求工具（POST表单/多段表单）.
 */
public final class HttpUtils {

    /** 连接超时（毫秒） */
    private static final int CONNECT_TIMEOUT = 15000;
    /** 读取超时（毫秒） */
    private static final int SO_TIMEOUT = 30000;
    /**
     * Used for form encoding, for decoding response bodies and for URL-encoding the User-Agent
     * parts.
     */
    private static final String CHARSET = "UTF-8";

    private HttpUtils() {

    }

    /**
     * 以表单POST请求，返回UTF-8字符串
     */
    public static String postFormForString(Context context, String strUrl, List<NameValuePair> listNameValuePairs)
            throws NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException {
        try {
            HttpEntity entity = post(context, strUrl, formEntity(listNameValuePairs));
            // A response without an entity gives null rather than an empty string; reading the
            // body can still fail after a 200 status, and the catch turns that into
            // NetworkException.
            return entity == null ? null : EntityUtils.toString(entity, CHARSET);
        } catch (IOException e) {
            throw new NetworkException("网络异常，读取服务器结果失败", e);
        }
    }

    /**
     * 以多段表单（multipart/form-data）POST请求，返回UTF-8字符串
     */
    public static String postMultiForString(Context context, String strUrl, List<FormBodyPart> listFormBodyParts)
            throws NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException {
        // Every part is added before the request is sent; unlike the form variants, a null list is
        // not accepted here and throws NullPointerException in the loop.
        MultipartEntity multipartEntity = new MultipartEntity();
        for (FormBodyPart formBodyPart : listFormBodyParts) {
            multipartEntity.addPart(formBodyPart);
        }
        try {
            HttpEntity entity = post(context, strUrl, multipartEntity);
            return entity == null ? null : EntityUtils.toString(entity, CHARSET);
        } catch (IOException e) {
            throw new NetworkException("网络异常，读取服务器结果失败", e);
        }
    }

    /**
     * 以表单POST请求，返回字节数组（如图片）
     */
    public static byte[] postFormForBytes(Context context, String strUrl, List<NameValuePair> listNameValuePairs)
            throws NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException {
        try {
            HttpEntity entity = post(context, strUrl, formEntity(listNameValuePairs));
            return entity == null ? null : EntityUtils.toByteArray(entity);
        } catch (IOException e) {
            throw new NetworkException("网络异常，读取服务器结果失败", e);
        }
    }

    /** 参数为null时不带请求体 */
    private static HttpEntity formEntity(List<NameValuePair> listNameValuePairs) throws BusinessException {
        // A null list yields a null entity, and post then sends the request with no body.
        if (listNameValuePairs == null) {
            return null;
        }
        try {
            return new UrlEncodedFormEntity(listNameValuePairs, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new BusinessException("本地错误，有未支持编码的字符", e);
        }
    }

    private static HttpEntity post(Context context, String strUrl, HttpEntity requestEntity)
            throws NetworkException, NetworkTimeoutException, ServerNotResponseException {
        // Checked before any client is built, so an offline device fails at once with
        // NetworkException instead of waiting out the 15 s connect timeout.
        if (!isNetworkAvailable(context)) {
            throw new NetworkException("网络异常，当前网络不可用");
        }

        // A new client per request, so no connections or cookies carry over between calls.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpParams httpParams = httpClient.getParams();
        // The connect timeout bounds opening the connection; the socket timeout bounds each wait
        // for data, not the whole transfer.
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);

        HttpPost httpPost = new HttpPost(strUrl);
        if (requestEntity != null) {
            httpPost.setEntity(requestEntity);
        }

        HttpResponse httpResponse;
        try {
            // Both timeout exceptions are IOExceptions, so they are caught first to keep them
            // apart; the last catch takes every other IO failure.
            httpResponse = httpClient.execute(httpPost);
        } catch (ConnectTimeoutException e) {
            throw new NetworkTimeoutException("网络超时，连接服务器超时", e);
        } catch (SocketTimeoutException e) {
            throw new NetworkTimeoutException("网络超时，读取服务器结果超时", e);
        } catch (IOException e) {
            throw new NetworkException("网络异常，请求服务器失败", e);
        }

        int iStatusCode = httpResponse.getStatusLine().getStatusCode();
        // Any status other than 200, such as 201 or 500, becomes ServerNotResponseException with
        // the code in its message, and the body is never read.
        if (iStatusCode != HttpStatus.SC_OK) {
            throw new ServerNotResponseException("服务器无响应，HTTP状态码：" + iStatusCode);
        }
        return httpResponse.getEntity();
    }

    /**
     * 当前是否有可用的网络连接
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active; a network that exists but is
        // still connecting also counts as unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * 生成User-Agent：应用名/版本名 (Android 系统版本; 机型)，应用名与机型以UTF-8编码
     */
    public static String genUserAgent(Context context) throws UnsupportedEncodingException {
        // URLEncoder turns spaces into + and non-ASCII into %XX bytes, so a label "My App" with
        // version 1.2 gives "My+App/1.2 (Android <release>; <model>)".
        String strAppName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        return URLEncoder.encode(strAppName, CHARSET) + "/" + SystemInfoUtils.getAppVersionName(context)
                + " (Android " + Build.VERSION.RELEASE + "; " + URLEncoder.encode(Build.MODEL, CHARSET) + ")";
    }
}

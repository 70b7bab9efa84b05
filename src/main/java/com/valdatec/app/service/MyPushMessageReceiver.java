/*
 * Handles push SDK callbacks. A successful bind records the bind state, stores the push userId and
 * asks the server to bind the device on a background looper thread. Clicking a notification opens
 * the main activity by its action and shows the description as a toast. Message payloads are
 * parsed as JSON, unbind results are logged, and tag callbacks do nothing.
 */
package com.valdatec.app.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.valdatec.app.biz.LoginBiz;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.PushUtils;
import com.valdatec.app.util.StringUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *<Description> 推送接受者，在现网进行的帐号绑定
 *
 */
public class MyPushMessageReceiver extends FrontiaPushMessageReceiver {

    /** TAG to Log */
    public static final String TAG = MyPushMessageReceiver.class
            .getSimpleName();
    /**
     * Set on each onBind and used by BindDeviceTask for error logging, so it holds the context of
     * the latest bind.
     */
    private Context mContext;
    /**
     * Created on the first successful bind and then reused. It stays null if the constructor
     * throws ReLoginException, which makes BindDeviceTask return at once.
     */
    private LoginBiz mLogBiz;

    /*
     * (非 Javadoc) <p>Title: onBind</p> <p>Description:
     * 调用PushManager.startWork后，sdk将对push server发起绑定请求，调用结果由该方法返回。</p>
     * 
     * @param context 上下文
     * 
     * @param errorCode 错误码。0表示绑定成功
     * 
     * @param appid 应用id。errorCode非0时为null
     * 
     * @param userId 应用user id。errorCode非0时为null
     * 
     * @param channelId 应用channel id。errorCode非0时为null
     * 
     * @param requestId 向服务端发起的请求id
     * 
     * @see com.baidu.frontia.api.FrontiaPushMessageReceiver#onBind
     * (android.content.Context, int, java.lang.String, java.lang.String,
     * java.lang.String, java.lang.String)
     */
    @Override
    public void onBind(Context context, int errorCode, String appid,
            String userId, String channelId, String requestId) {
        mContext = context;
        // A non-zero error code is ignored entirely: no bind flag, no stored id and no server
        // call.
        if (0 == errorCode) {
            // 初始化登录业务
            if (null == mLogBiz) {
                try {
                    mLogBiz = new LoginBiz(context);
                } catch (ReLoginException e) {
                    LogUtils.e(mContext, e.getMessage(), e);
                    e.printStackTrace();
                }
            }
            // 记录当前帐号绑定已经成功
            PushUtils.setBind(context, true);
            // The bind flag is already set even when userId is null or empty; only the server bind
            // needs the id.
            if (!StringUtils.isNull(userId)) {
                // 保存userId
                AppPreferencesUtils.putString(context,
                        "userId", userId);
                // Runs the server bind on its own looper thread, keeping the network call off the
                // receiver's thread. A new thread is started for every successful bind with an id.
                HandlerThread bindDeviceThread = new HandlerThread(
                        "BindDevice");
                bindDeviceThread.start();
                Handler mBindDeivceHandler = new Handler(
                        bindDeviceThread.getLooper());
                BindDeviceTask mBindDeviceTask = new BindDeviceTask(
                        userId);
                mBindDeivceHandler.post(mBindDeviceTask);

            }
        }
    }

    /*
     * (非 Javadoc) <p>Title: onMessage</p> <p>Description:
     * 可在此处对push消息做必要的处理</p>
     * 
     * @param context 上下文
     * 
     * @param message 消息体
     * 
     * @param customContentString 自定义内容（json串）
     * 
     * @see
     * com.baidu.frontia.api.FrontiaPushMessageReceiver#onMessage(android.
     * content.Context, java.lang.String, java.lang.String)
     */
    @Override
    public void onMessage(Context context, String message,
            String customContentString) {
        // Null and empty payloads are skipped, and malformed JSON is only printed.
        if (customContentString != null && !TextUtils.isEmpty(customContentString)) {
            try {
                JSONObject customJson = new JSONObject(customContentString);
                if (!customJson.isNull("mykey")) {
                    customJson.getString("mykey");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * (非 Javadoc) <p>Title: onNotificationClicked</p> <p>Description:
     * 响应通知点击操作，可设置跳转页面</p>
     * 
     * @param context 上下文
     * 
     * @param title 标题
     * 
     * @param description 描述
     * 
     * @param customContentString 自定义内容（json串）
     * 
     * @see
     * com.baidu.frontia.api.FrontiaPushMessageReceiver#onNotificationClicked
     * (android.content.Context, java.lang.String, java.lang.String,
     * java.lang.String)
     */
    @Override
    public void onNotificationClicked(Context context, String title,
            String description, String customContentString) {
        // Starts the activity by its action string. FLAG_ACTIVITY_NEW_TASK is required because the
        // callback context is not an Activity.
        Intent mIntent = new Intent("com.valdatec.app.MainActivity");
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mIntent);
        Toast.makeText(context, description, Toast.LENGTH_LONG).show();
    }

    /**
     * Tag results are not handled.
     */
    @Override
    public void onSetTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags,
            String requestId) {
    }

    @Override
    public void onDelTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags,
            String requestId) {
    }

    @Override
    public void onListTags(Context context, int errorCode,
            List<String> tags, String requestId) {
    }

    @Override
    public void onUnbind(Context context, int errorCode,
            String requestId) {
        // Logs the error code and request id whatever the result.
        String responseString = "onUnbind errorCode=" + errorCode
                + " requestId = " + requestId;
        Log.e(TAG, responseString);

    }

    /**
     * Keeps the userId from its own bind callback, so a later bind cannot change which id this
     * task sends.
     */
    class BindDeviceTask implements Runnable {

        private String mUserId;

        public BindDeviceTask(final String userId) {
            this.mUserId = userId;
        }

        @Override
        public void run() {
            try {
                int iBizCode;
                // Without a biz object, no bind is attempted.
                if (null == mLogBiz) {
                    return;
                }
                // Repeats the server bind while it returns 717. Exceptions are logged through
                // LogUtils with the latest bind context.
                do {
                    iBizCode = mLogBiz.bindDeviceDS(mUserId);
                } while (iBizCode == 717);
            } catch (ReLoginException e) {
                LogUtils.e(mContext, e.getMessage(), e);
            } catch (NetworkException e) {
                LogUtils.e(mContext, e.getMessage(), e);
            } catch (NetworkTimeoutException e) {
                LogUtils.e(mContext, e.getMessage(), e);
            } catch (ServerNotResponseException e) {
                LogUtils.e(mContext, e.getMessage(), e);
            } catch (BusinessException e) {
                LogUtils.e(mContext, e.getMessage(), e);
            }
            Log.e(TAG, "后台服务器绑定成功");
        }

    }

}

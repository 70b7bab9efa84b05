// Stand-in for the Baidu push SDK (not served by any registry):
// base of the app's push receiver; PushManager calls its callbacks directly.
package com.baidu.frontia.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public abstract class FrontiaPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Results are delivered by PushManager calling the methods below, not by broadcast.
    }

    public abstract void onBind(Context context, int errorCode, String appid,
            String userId, String channelId, String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    public abstract void onSetTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId);

    public abstract void onDelTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId);

    public abstract void onListTags(Context context, int errorCode,
            List<String> tags, String requestId);

    public abstract void onMessage(Context context, String message,
            String customContentString);

    public abstract void onNotificationClicked(Context context, String title,
            String description, String customContentString);
}

// Stand-in for the Baidu push SDK (not served by any registry):
// startWork binds this install at once: ids are made on first use and kept in the app's
// preferences, and the app's push receiver (declared for ACTION_RECEIVE) gets onBind on the
// main thread, as the push service would answer.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class PushManager {

    private static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

    /** Notification builders set by the app, by builder id. */
    public static final Map<Integer, CustomPushNotificationBuilder> notificationBuilders =
            new HashMap<Integer, CustomPushNotificationBuilder>();

    private static final Random random = new Random();

    /**
     * The login type and API key are ignored and nothing goes over the network: the ids are random
     * numbers made here and kept in the app's preferences, whereas the Baidu SDK gets them from
     * its push service.
     */
    public static void startWork(final Context context, int loginType, String apiKey) {
        SharedPreferences prefs = context.getSharedPreferences("baidu_push", Context.MODE_PRIVATE);
        if (!prefs.contains("user_id")) {
            prefs.edit().putString("app_id", newId()).putString("user_id", newId())
                    .putString("channel_id", newId()).commit();
        }
        final String appid = prefs.getString("app_id", null);
        final String userId = prefs.getString("user_id", null);
        final String channelId = prefs.getString("channel_id", null);
        final String requestId = newId();

        Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            final String receiverClass = info.activityInfo.name;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    newReceiver(receiverClass).onBind(context, 0, appid, userId, channelId,
                            requestId);
                }
            });
        }
    }

    public static void setNotificationBuilder(Context context, int id,
            CustomPushNotificationBuilder builder) {
        notificationBuilders.put(id, builder);
    }

    private static String newId() {
        return Long.toString(random.nextLong() & Long.MAX_VALUE);
    }

    private static FrontiaPushMessageReceiver newReceiver(String className) {
        try {
            return (FrontiaPushMessageReceiver) Class.forName(className)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}

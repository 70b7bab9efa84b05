/*
 * Stores whether push binding is done as a boolean preference through AppPreferencesUtils, and
 * reads string meta-data entries declared under the manifest's application element.
 */
package com.valdatec.app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 推送相关工具.
 */
public final class PushUtils {

    /** 推送是否已绑定的key */
    private static final String KEY_BIND_FLAG = "push_bind_flag";

    private PushUtils() {

    }

    public static void setBind(Context context, boolean isBind) {
        AppPreferencesUtils.putBoolean(context, KEY_BIND_FLAG, isBind);
    }

    public static boolean hasBind(Context context) {
        return AppPreferencesUtils.getBoolean(context, KEY_BIND_FLAG);
    }

    /**
     * 读取AndroidManifest中application的meta-data值，未找到时返回null
     */
    public static String getMetaValue(Context context, String strMetaKey) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData == null) {
                return null;
            }
            // getString gives null for a missing key, and also for a value the manifest stores as
            // a number or boolean, since those are kept under other types.
            return applicationInfo.metaData.getString(strMetaKey);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

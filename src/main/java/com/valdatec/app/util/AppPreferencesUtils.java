/*
 * Static helpers over one private SharedPreferences file. Every getter and setter reopens the file
 * through getPreferences, and every write commits at once, so a value can be read back right after
 * the call returns. The last-login uid is stored like any other string key.
 */
package com.valdatec.app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的SharedPreferences读写工具.
 */
public final class AppPreferencesUtils {

    /** 偏好文件名 */
    private static final String PREFERENCES_NAME = "app_preferences";
    /** 最后登录用户uid的key */
    private static final String KEY_LAST_LOGIN_USER_ID = "last_login_user_id";
    /** 未设置时getInt的返回值 */
    private static final int DEFAULT_INT = -99999;

    /**
     * No instances; all access is static.
     */
    private AppPreferencesUtils() {

    }

    private static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE keeps the file to this app.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** 最后登录的用户uid，未登录时返回null */
    public static String getLastLoginUserId(Context context) {
        return getString(context, KEY_LAST_LOGIN_USER_ID);
    }

    public static void setLastLoginUserId(Context context, String userId) {
        putString(context, KEY_LAST_LOGIN_USER_ID, userId);
    }

    public static String getString(Context context, String key) {
        // Returns null when the key was never written.
        return getPreferences(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes synchronously, and its boolean result is discarded.
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static int getInt(Context context, String key) {
        // Missing keys read as -99999, so a stored -99999 cannot be told apart from an unset key.
        return getPreferences(context).getInt(key, DEFAULT_INT);
    }

    public static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key) {
        // Missing keys read as false.
        return getPreferences(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static void removeKey(Context context, String key) {
        // Removes only this key; the others stay.
        getPreferences(context).edit().remove(key).commit();
    }

    /** 清空全部偏好（包括最后登录的用户uid） */
    public static void clear(Context context) {
        getPreferences(context).edit().clear().commit();
    }
}

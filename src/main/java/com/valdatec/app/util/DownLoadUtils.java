/*
 * Hands an apk download to UpdateAppService by starting it with an intent that carries the app's
 * name, shown as the notification title, and the download URL, and reads the installed version
 * name through SystemInfoUtils.
 */
package com.valdatec.app.util;

import android.content.Context;
import android.content.Intent;

import com.valdatec.app.R;
import com.valdatec.app.service.UpdateAppService;

/**
 * 应用更新下载工具.
 */
public final class DownLoadUtils {

    private DownLoadUtils() {

    }

    /**
     * 启动UpdateAppService下载并安装新版apk
     */
    public static void downLoadApk(Context context, String strUrl) {
        Intent intent = new Intent(context, UpdateAppService.class);
        // 通知栏标题
        intent.putExtra("app_version", context.getString(R.string.app_name));
        intent.putExtra("app_download_url", strUrl);
        context.startService(intent);
    }

    /** 当前应用的版本名 */
    public static String getAppVersionName(Context context) {
        return SystemInfoUtils.getAppVersionName(context);
    }
}

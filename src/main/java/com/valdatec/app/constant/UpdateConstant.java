package com.valdatec.app.constant;

import android.os.Environment;

/**
 * @className UpdateConstant
 * @desc 文件更新常量
 */
public class UpdateConstant {
    /**
     * 存的升级包文件路径
     */
    public static final String file_path = Environment.getExternalStorageDirectory() + "/DAMAI.apk";
    /**
     * service传给给主程序更新状态的intent.action
     */
    public static final String mfilter_action = "com.valdatec.download.state";
    /**
     * 获取升级包地址的网址
     */
    public static final String APK_PATH = "http://www.update-host.example/updata.plist";
}

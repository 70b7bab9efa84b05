/*
 * Holds fixed folder paths under one app directory on external storage, built once when Dir is
 * first loaded.
 */
package com.valdatec.app.constant;

import android.os.Environment;

import java.io.File;

/**
 * 应用配置.
 */
public class Configs {

    /** 外部存储上的应用目录 */
    public static class Dir {
        /**
         * Resolved at class load, so a later change of the external storage path is not picked up;
         * all four public paths start with this prefix.
         */
        private static final String APP_DIR = Environment.getExternalStorageDirectory()
                + File.separator + "Valdatec";

        /** 头像 */
        public static final String AVATAR_DIR = APP_DIR + File.separator + "avatar";
        /** 图片消息原图 */
        public static final String IMG_MSG_DIR = APP_DIR + File.separator + "msg" + File.separator + "img";
        /** 图片消息缩略图 */
        public static final String THUMB_MSG_DIR = APP_DIR + File.separator + "msg" + File.separator + "thumb";
        /** 日志 */
        public static final String LOG_DIR = APP_DIR + File.separator + "log";
    }
}

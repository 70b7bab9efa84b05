/*
 * Produces a Base64 string of the MD5 digest of a UTF-8 string, using one MessageDigest created
 * once in the static initializer. Failures are reported through LogUtils with a null context, so
 * they reach logcat only.
 */
package com.valdatec.app.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 传输加密安全和混淆处理.
 * 
 */
public final class SecurityUtils {

    private SecurityUtils() {

    }

    private static MessageDigest sDigest;
    static {

        try {
            sDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {

            LogUtils.e(null, "获取MD5信息摘要失败", e);
        }
    }

    /**
     * 对字符串做MD5摘要并进行Base64编码（去掉末尾换行符）.
     * 
     * @param strSource 加密字符串
     * @return
     */
    public static String encrypt(String strSource) {
        String strEncrypt = null;

        // If MD5 was unavailable when the class loaded, every call returns null.
        if (sDigest == null) {

            LogUtils.e(null, "MD5信息摘要初始化失败", null);

            return null;
        }

        if (StringUtils.isNull(strSource)) {
            LogUtils.e(null, "参数strSource不能为空", null);
            return null;
        }

        try {

            strEncrypt =
                new String(Base64.encode(
                    sDigest.digest(strSource.getBytes("UTF-8")),
                    android.util.Base64.DEFAULT), "UTF-8");

            // Base64.DEFAULT ends the output with a newline. The 16-byte digest encodes to 24
            // characters plus that newline, so dropping the last character leaves 24.
            strEncrypt =
                strEncrypt.substring(0, strEncrypt.length() - 1);

        } catch (UnsupportedEncodingException e) {

            LogUtils.e(null, "加密模块暂不支持此字符集合", e);
        }
        return strEncrypt;
    }
}

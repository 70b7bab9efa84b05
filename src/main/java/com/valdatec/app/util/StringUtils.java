/*
 * String checks and formatting: empty tests, digit patterns, a display width that counts non-ASCII
 * characters double, truncation by that width, and a battery message.
 */
package com.valdatec.app.util;

/**
 * 字符串工具类.
 */
public class StringUtils {

    /** null 或空串 */
    public static boolean isNull(String str) {
        return str == null || str.length() == 0;
    }

    /** 长度：ASCII 字符计 1，其他（中文等）计 2 */
    public static int getStringLength(String str) {
        int iLength = 0;
        // str must not be null. Each UTF-16 char is counted, so "ab中" gives 1+1+2 = 4, and a
        // character outside the BMP, being two chars, counts 4.
        for (int i = 0; i < str.length(); i++) {
            iLength += str.charAt(i) < 128 ? 1 : 2;
        }
        return iLength;
    }

    /** 11 位数字 */
    public static boolean isPhoneNum(String str) {
        // matches needs the whole string to fit, so 10 or 12 digits, a leading + or spaces all
        // fail.
        return str.matches("\\d{11}");
    }

    /** 全为数字 */
    public static boolean isNum(String str) {
        return str.matches("\\d+");
    }

    /** 长度（按 getStringLength 计）超过 iMaxLength 时截断并加“...” */
    public static String subWithDots(String str, int iMaxLength) {
        if (isNull(str) || getStringLength(str) <= iMaxLength) {
            return str;
        }
        StringBuilder sb = new StringBuilder();
        int iLength = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            iLength += c < 128 ? 1 : 2;
            // Stops before the char that would pass the limit: "ab中文" with limit 4 keeps "ab中"
            // (width 4) and returns "ab中...", the dots going beyond iMaxLength.
            if (iLength > iMaxLength) {
                break;
            }
            sb.append(c);
        }
        return sb.append("...").toString();
    }

    /** 电量提示 */
    public static String powerMsgAlert(int iPower, int iDays) {
        if (iDays == 0) {
            return "剩余电量" + iPower + "%，请及时充电";
        }
        return "剩余电量" + iPower + "%，预计还可使用" + iDays + "天";
    }
}

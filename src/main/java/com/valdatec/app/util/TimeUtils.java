/*
 * Converts between epoch milliseconds and date-time strings and does day, week and month
 * arithmetic, in the device's default zone unless UTC is named. Every format or parse goes through
 * getFormat, which builds a new SimpleDateFormat with Locale.US and an explicit zone, so no
 * formatter is shared between calls. Day comparisons use getDayStart and daysBetween, which
 * compare local midnights, and the Chinese today, yesterday and weekday labels are built on them.
 */
package com.valdatec.app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 时间工具类.
 * long 型毫秒一律按手机默认时区（用户时区）读写；名称带 Utc 的字符串按 UTC 读写。
 */
public class TimeUtils {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE = "yyyy-MM-dd";
    /**
     * A fixed 24 h, while days around a daylight-saving change last 23 or 25 h; daysBetween
     * absorbs that by rounding.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1, since SUNDAY is 1 and SATURDAY 7.
     */
    private static final String[] WEEK_DAYS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    /** kk 在午夜写成 24，再按 HH 解析会跳到次日，所以 kk 一律按 HH 处理 */
    private static SimpleDateFormat getFormat(String strPattern, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(strPattern.replace("kk", "HH"), Locale.US);
        format.setTimeZone(timeZone);
        return format;
    }

    private static Date parse(String strDate, String strPattern, TimeZone timeZone) throws ParseException {
        // SimpleDateFormat.parse would throw NullPointerException on null; this turns it into a
        // ParseException at offset 0, so callers handle one exception type.
        if (strDate == null) {
            throw new ParseException("时间字符串为空", 0);
        }
        return getFormat(strPattern, timeZone).parse(strDate);
    }

    private static Calendar getDayStart(long lMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lMillis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /** from 所在日到 to 所在日相差的天数 */
    private static int daysBetween(long lFrom, long lTo) {
        // Difference of the two local midnights over 24 h, rounded: a span over a 23 h day is
        // 0.958, which rounds to 1. From 23:59 to 00:01 the next day gives 1, though only 2
        // minutes apart; negative when to's day is earlier.
        return Math.round((float) (remainMillis(lTo) - remainMillis(lFrom)) / DAY_MILLIS);
    }

    public static String getCurUtcDateTimeString() {
        return getFormat(DATE_TIME, TimeZone.getTimeZone("UTC")).format(new Date());
    }

    public static String getCurUtcDateString() {
        return getFormat(DATE, TimeZone.getTimeZone("UTC")).format(new Date());
    }

    /** 按默认时区读出即为当前UTC时间的毫秒数，与 parseMillis 解析的UTC字符串可直接比较 */
    public static long getCurUtcMillis() {
        long lNow = System.currentTimeMillis();
        // Subtracts the local offset at this instant: in UTC+8 the value lies 8 h before the real
        // instant, so formatting it in the default zone shows the current UTC wall time.
        return lNow - TimeZone.getDefault().getOffset(lNow);
    }

    public static String getCurUserZoneDateString() {
        return format(System.currentTimeMillis(), DATE);
    }

    public static String getCurUserZoneDateTimeString() {
        return format(System.currentTimeMillis(), DATE_TIME);
    }

    /** 今天 00:00:00（用户时区） */
    public static String getCurUserZoneDateTimeStringRemainMills() {
        return format(remainMillis(System.currentTimeMillis()), DATE_TIME);
    }

    /** 今天是几号 */
    public static String getCurUserZoneDay() {
        return format(System.currentTimeMillis(), "d");
    }

    /** 用户时区相对UTC的小时数 */
    public static int getTimeZone() {
        // getRawOffset leaves out daylight saving, and integer division truncates: UTC+5:30 gives
        // 5.
        return TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000);
    }

    public static long modDay(long lMillis, int iDays) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lMillis);
        // Calendar.add keeps the local clock time across daylight-saving changes, so a day there
        // spans 23 or 25 h, and month ends roll over into the next month.
        cal.add(Calendar.DAY_OF_MONTH, iDays);
        return cal.getTimeInMillis();
    }

    public static long modMillis(long lMillis, long lOffset) {
        return lMillis + lOffset;
    }

    public static long modMinute(long lMillis, int iMinutes) {
        return lMillis + iMinutes * 60 * 1000L;
    }

    /** 所在日的 00:00:00 */
    public static long remainMillis(long lMillis) {
        return getDayStart(lMillis).getTimeInMillis();
    }

    public static boolean isLater(long lFirst, long lSecond) {
        return lFirst > lSecond;
    }

    public static boolean isLater(String strFirst, String strSecond, String strPattern) throws ParseException {
        return parseMillis(strFirst, strPattern) > parseMillis(strSecond, strPattern);
    }

    public static String format(long lMillis, String strPattern) {
        return getFormat(strPattern, TimeZone.getDefault()).format(new Date(lMillis));
    }

    public static String format(String strDate, String strSrcPattern, String strDstPattern) throws ParseException {
        return format(parseMillis(strDate, strSrcPattern), strDstPattern);
    }

    public static long parseMillis(String strDate, String strPattern) throws ParseException {
        // Strings without a zone are read as local time; SimpleDateFormat is lenient by default,
        // so an out-of-range day rolls into the next month, and text after the pattern's end is
        // ignored.
        return parse(strDate, strPattern, TimeZone.getDefault()).getTime();
    }

    /** UTC时间字符串转为毫秒 */
    public static long getUserZoneMillis(String strUtcDate, String strPattern) throws ParseException {
        // The result is an ordinary instant; the user's zone only comes in when format prints it.
        return parse(strUtcDate, strPattern, TimeZone.getTimeZone("UTC")).getTime();
    }

    /** UTC时间转为用户时区时间，格式 yyyy-MM-dd HH:mm:ss */
    public static String getUserZoneDateTimeString(String strUtcDateTime) throws ParseException {
        return getUserZoneString(strUtcDateTime, DATE_TIME, DATE_TIME);
    }

    /** 用户时区时间转为UTC时间，格式 yyyy-MM-dd HH:mm:ss */
    public static String getUtcDateTimeString(String strUserZoneDateTime) throws ParseException {
        Date date = parse(strUserZoneDateTime, DATE_TIME, TimeZone.getDefault());
        return getFormat(DATE_TIME, TimeZone.getTimeZone("UTC")).format(date);
    }

    public static String getUserZoneString(String strUtcDate, String strSrcPattern, String strDstPattern)
            throws ParseException {
        // Parses as UTC and formats in the default zone: UTC 23:30 becomes 07:30 of the next day
        // in UTC+8.
        return format(getUserZoneMillis(strUtcDate, strSrcPattern), strDstPattern);
    }

    /** 所在月第一天 00:00:00 */
    public static String getFirstDayInMonth(long lMillis) {
        Calendar cal = getDayStart(lMillis);
        // Set after the time is zeroed, so the result is midnight of day 1 in the default zone.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return format(cal.getTimeInMillis(), DATE_TIME);
    }

    public static String getFirstDayInMonth(String strDateTime) throws ParseException {
        return getFirstDayInMonth(parseMillis(strDateTime, DATE_TIME));
    }

    /** 上个月第一天 00:00:00 */
    public static String getFirstDayLastMonth(String strDateTime) throws ParseException {
        Calendar cal = getDayStart(parseMillis(strDateTime, DATE_TIME));
        // The day is set to 1 before the month is subtracted, so no day like 31 has to fit a
        // shorter month; add rolls January back to December of the year before.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, -1);
        return format(cal.getTimeInMillis(), DATE_TIME);
    }

    /** 所在周（周一开始）第一天 00:00:00 */
    public static String getFirstDayInWeek(long lMillis) {
        Calendar cal = getDayStart(lMillis);
        // Maps DAY_OF_WEEK to days since Monday: Monday (2) gives (2+5)%7 = 0, Saturday (7) gives
        // 5, Sunday (1) gives 6.
        int iDaysFromMonday = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        cal.add(Calendar.DAY_OF_MONTH, -iDaysFromMonday);
        return format(cal.getTimeInMillis(), DATE_TIME);
    }

    public static String getFirstDayInWeek(String strDateTime) throws ParseException {
        return getFirstDayInWeek(parseMillis(strDateTime, DATE_TIME));
    }

    public static String getFirstDayLastWeek(long lMillis) {
        // Moves a week back, then finds that week's Monday; getFirstDayInWeek zeroes the clock
        // time that modDay kept.
        return getFirstDayInWeek(modDay(lMillis, -7));
    }

    public static String getFirstDayNextWeek(long lMillis) {
        return getFirstDayInWeek(modDay(lMillis, 7));
    }

    /** to 减 from 的分钟数 */
    public static long calMinutes(long lFrom, long lTo) {
        return (lTo - lFrom) / (60 * 1000L);
    }

    /** to 减 from 的分钟数，格式 yyyy-MM-dd HH:mm:ss */
    public static long calMinutes(String strFrom, String strTo) {
        try {
            return calMinutes(parseMillis(strFrom, DATE_TIME), parseMillis(strTo, DATE_TIME));
        } catch (ParseException e) {
            // The ParseException comes back unchecked, so a bad string surfaces as
            // IllegalArgumentException, while calDays declares ParseException instead.
            throw new IllegalArgumentException(e);
        }
    }

    /** to 所在日减 from 所在日的天数，格式 yyyy-MM-dd HH:mm:ss */
    public static int calDays(String strFrom, String strTo) throws ParseException {
        return daysBetween(parseMillis(strFrom, DATE_TIME), parseMillis(strTo, DATE_TIME));
    }

    /** UTC时间是否在用户时区的今天 */
    public static boolean isToday(String strUtcDateTime) throws ParseException {
        return daysBetween(getUserZoneMillis(strUtcDateTime, DATE_TIME), System.currentTimeMillis()) == 0;
    }

    /** 今天、昨天，其余为周几 */
    public static String getComparedDateStringCN(String strDate, String strPattern) throws ParseException {
        long lMillis = parseMillis(strDate, strPattern);
        // 0 means today and 1 yesterday; any other count, including future dates (negative) and
        // dates two or more days back, shows only the weekday name.
        int iDays = daysBetween(lMillis, System.currentTimeMillis());
        if (iDays == 0) {
            return "今天";
        } else if (iDays == 1) {
            return "昨天";
        }
        return getDayOfWeek(lMillis);
    }

    /** 历史柱状图的日期：周日显示“周日”，其余显示几号 */
    public static String getDateStringForDayCN(String strDate, String strPattern) throws ParseException {
        long lMillis = parseMillis(strDate, strPattern);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lMillis);
        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            return WEEK_DAYS[0];
        }
        return String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
    }

    /** 周一 .. 周日，日期以 yyyy-MM-dd 开头 */
    public static String getDayOfWeekStringCN(String strDate) {
        try {
            return getDayOfWeek(parseMillis(strDate, DATE));
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String getDayOfWeek(long lMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lMillis);
        return WEEK_DAYS[cal.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /** 数据更新时间，例：“计步器数据更新于今天 09:30”；子类型5为手表 */
    public static String getRelativeDateTimeStringCN(int iDeviceSubType, long lMillis) {
        // Anything other than today or yesterday, including a future time, takes the month-and-day
        // form.
        int iDays = daysBetween(lMillis, System.currentTimeMillis());
        String strDay;
        if (iDays == 0) {
            strDay = "今天";
        } else if (iDays == 1) {
            strDay = "昨天";
        } else {
            strDay = format(lMillis, "M月d日");
        }
        String strDevice = iDeviceSubType == 5 ? "手表" : "计步器";
        return strDevice + "数据更新于" + strDay + " " + format(lMillis, "HH:mm");
    }
}

/*
 * Builds a sport-data request whose parameters name a start day and how many days to fetch. Both
 * constructors keep only the calendar date at local midnight. getParam encodes it as a two-byte
 * little-endian year, a one-byte month, a one-byte day and a one-byte day count: five bytes after
 * the type byte that the parent adds.
 */
package com.obnetia.watch.sdk.wosdata;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 手环运动数据请求
 *
 */

public class ReqSportWatchOsData extends ReqWatchOsData {

    private Date beginDate;
    private int dayNums;

    /**
     * 运动数据请求构造器
     *
     * @param beginDate 开始时间 yyyy-MM-dd
     * @param dayNums   天数
     * @throws IllegalArgumentException 参数错误
     *                                  不需要指定小时分钟秒
     */
    public ReqSportWatchOsData(String beginDate, int dayNums) throws IllegalArgumentException, ParseException {
        super(WOS_DATA_TYPE.DT_SPORT);
        this.dayNums = dayNums;
        SimpleDateFormat s1 = new SimpleDateFormat("yyyy-MM-dd");
        // parse throws ParseException when the text does not start with the yyyy-MM-dd pattern.
        this.beginDate = s1.parse(beginDate);

    }

    public ReqSportWatchOsData(Date beginDate, int dayNums) throws IllegalArgumentException, ParseException {
        super(WOS_DATA_TYPE.DT_SPORT);
        this.dayNums = dayNums;
        SimpleDateFormat s1 = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = s1.format(beginDate);
        // Formatting and then reparsing drops hours, minutes and seconds, leaving midnight of the
        // same day.
        this.beginDate = s1.parse(dateStr);//beginDate只需要年月日，需要置0
        Log.i(getClass().getSimpleName(), "beginDate=" + beginDate + " dayNums=" + dayNums);

    }

    /**
     * 子类返回参数
     */
    @Override
    protected byte[] getParam() {

        BytesWriteHelper wHelper = new BytesWriteHelper();
        Calendar c = Calendar.getInstance();
        c.setTime(beginDate);
        wHelper.write((short) c.get(Calendar.YEAR));
        // Calendar months start at 0, so March (value 2) is sent as 3.
        wHelper.write((byte) (c.get(Calendar.MONTH) + 1));
        wHelper.write((byte) c.get(Calendar.DAY_OF_MONTH));
        wHelper.write((byte) dayNums);
        return wHelper.toBytes();
    }
}

/*
 * Parses a reply from the watch. The constructor reads the header in order: a one-byte length, a
 * link id string of that many bytes, a status byte and, only when the status is 0, a type byte
 * matched against WOS_DATA_TYPE. The read cursor is kept between calls, so buildSportData must run
 * after construction to continue from the body.
 */
package com.obnetia.watch.sdk.wosdata;

import android.util.Log;

import java.util.ArrayList;

/**
 * 解析手环返回的数据
 *
 */

public class WosDataBuilder {

    private BytesReadHelper readHelper;

    private String phone_linkId;
    /**
     * 状态码,为 0 时才继续读取返回的类型
     */
    private int status = 0;
    //返回的类型
    private ReqWatchOsData.WOS_DATA_TYPE wos_data_type = null;

    ArrayList<SportData> sportDataList = null;


    public WosDataBuilder(byte[] data) {
        readHelper = new BytesReadHelper(data);
        //先读phone_linkId:1个字节长度加字符串
        int length = readHelper.readByte() & 0xff;
        phone_linkId = readHelper.readString(length);

        // Read as a signed byte, so a status of 0x80 or above becomes negative.
        status = readHelper.readByte();
        if (status == 0) {
            wos_data_type = getInitWosDataType();
        }

    }


    /**
     * @return 返回状态码
     */
    public int getStatus() {
        return status;
    }

    public ReqWatchOsData.WOS_DATA_TYPE getWosDataType() {
        return wos_data_type;
    }

    /**
     * 根据 命令返回的类型 找到是返回的什么命令
     */
    private ReqWatchOsData.WOS_DATA_TYPE getInitWosDataType() {
        // A code that matches no constant leaves the returned type null.
        int type = readHelper.readByte();
        ReqWatchOsData.WOS_DATA_TYPE[] types = ReqWatchOsData.WOS_DATA_TYPE.values();
        ReqWatchOsData.WOS_DATA_TYPE type1 = null;
        for (ReqWatchOsData.WOS_DATA_TYPE t : types) {
            if (t.type == type) {
                type1 = t;
                break;
            }
        }
        return type1;
    }


    /**
     * 构建运动数据实体类
     */
    public ArrayList<SportData> buildSportData() {

        ArrayList<SportData> sportDataList = new ArrayList<>();
        // Read as a signed short: a length above 32767 comes out negative and falls to the error
        // branch.
        int dataSize = readHelper.readShort();
        if (dataSize > 0) {
            // Integer division drops a partial record: 44 gives 2 records, and 50 also gives 2 and
            // leaves 6 bytes unread. Each record holds year 2, month 1, day 1, step 4, floor 2,
            // distance 4, calorie 4 and activity 4 bytes.
            int nums = dataSize / 22;//每条数据22的字节
            for (int i = 0; i < nums; i++) {
                SportData sportData = new SportData();
                sportData.setYear(readHelper.readShort());
                sportData.setMonth(readHelper.readByte());
                sportData.setDay(readHelper.readByte());
                sportData.setStep(readHelper.readInt());
                sportData.setFloor(readHelper.readShort());
                sportData.setDistance(readHelper.readInt() * 10);
                sportData.setCalorie(readHelper.readInt());
                sportData.setActivity(readHelper.readInt());
                sportDataList.add(sportData);
            }
        } else {
            Log.e(getClass().getSimpleName(), "数据位长度错误 dataSize=" + dataSize);

        }
        return sportDataList;
    }


    /**
     * 获取手环端回复,指令的设备
     */
    public String getPhone_linkId() {
        return phone_linkId;
    }


}

/*
 * Holds the PedometerInfo table row of update time, firmware version, bootloader version and power
 * level as a bean. toContentValues turns a bean into values for an insert or update, and the
 * static parse rebuilds a bean from the cursor's current row by matching column names.
 * CREATE_TABLE is the schema these names must agree with.
 */
package com.valdatec.app.db.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.valdatec.app.util.LogUtils;

/**
 * 存储数据 步数计各种固化参数保存在数据库数据bean类
 */
public class PedometerInfoModel extends AbstractModel<PedometerInfoModel> {

    /**
     * Column constants must equal the literal names in CREATE_TABLE, since both conversion methods
     * look columns up only through them.
     */
    public static final String TABLE_NAME = "PedometerInfo";
    public static final String UPDATE_TIME = "update_time";
    public static final String FIRMWARE_VERSION = "firmware_version";
    public static final String BOOTLOADER_VERSION = "bootloader_version";
    public static final String POWER = "power";
    /**
     * bootloader_version is in this array, so a query projected with it lets parse read
     * mBootloaderVersion back. _id is left out.
     */
    public static final String[] COLUMNS = { UPDATE_TIME, POWER, FIRMWARE_VERSION, BOOTLOADER_VERSION };

    /**
     * create table sql
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "update_time TEXT, "
            + "firmware_version INTEGER NOT NULL, "

            + "bootloader_version INTEGER NOT NULL, " + "power INTEGER NOT NULL DEFAULT 0" + ");";

    /** 更新数据时间 */
    private String mUpdateTime;

    /** 固件版本 */
    private int mFirmwareVersion;

    /** BOOT版本 */
    private int mBootloaderVersion;

    /** 电源电量 */
    private int mPower;

    public String getUpdateTime() {
        return mUpdateTime;
    }

    public void setUpdateTime(String updateTime) {
        mUpdateTime = updateTime;
    }

    public int getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        mFirmwareVersion = firmwareVersion;
    }

    public int getBootloaderVersion() {
        return mBootloaderVersion;
    }

    public void setBootloaderVersion(int bootloaderVersion) {
        mBootloaderVersion = bootloaderVersion;
    }

    public int getPower() {
        return mPower;
    }

    public void setPower(int power) {
        mPower = power;
    }

    /**
     * firmware_version and bootloader_version are NOT NULL with no default, yet an insert built
     * from this bean never leaves them empty, because int fields are always put; an unset version
     * is simply stored as 0. update_time is the only column that can be written as NULL here.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(UPDATE_TIME, mUpdateTime);
        values.put(FIRMWARE_VERSION, mFirmwareVersion);
        values.put(BOOTLOADER_VERSION, mBootloaderVersion);
        values.put(POWER, mPower);

        return values;
    }

    /**
     * Reads the row the cursor currently points at and returns null after logging when the cursor
     * is null. Fields whose column is absent from the projection stay at their defaults: a cursor
     * projected on {power} gives power set, both versions 0 and mUpdateTime null.
     */
    public static PedometerInfoModel parse(Cursor cursor) {

        if (cursor == null) {
            LogUtils.e(null, "参数cursor不能为空", null);
            return null;
        }
        PedometerInfoModel model = new PedometerInfoModel();
        int index;
        index = cursor.getColumnIndex(UPDATE_TIME);
        if (index != -1) {
            model.setUpdateTime(cursor.getString(index));
        }
        index = cursor.getColumnIndex(FIRMWARE_VERSION);
        if (index != -1) {
            model.setFirmwareVersion(cursor.getInt(index));
        }
        index = cursor.getColumnIndex(BOOTLOADER_VERSION);
        if (index != -1) {
            model.setBootloaderVersion(cursor.getInt(index));
        }
        index = cursor.getColumnIndex(POWER);
        if (index != -1) {
            model.setPower(cursor.getInt(index));
        }
        return model;
    }
}

/*
 * Maps one row of the AlarmClockInfo SQLite table to a serializable alarm object and back.
 * CREATE_TABLE defines the schema. toContentValues turns the five persisted fields into a
 * ContentValues for insert or update, and parse rebuilds an instance from whatever subset of those
 * columns the cursor's current row carries. The edit-state and position fields live only in memory
 * and in serialization: neither the schema, toContentValues nor parse touches them.
 */
package com.valdatec.app.db.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.valdatec.app.util.LogUtils;

import java.io.Serializable;

public class AlarmClockModel extends AbstractModel<AlarmClockModel> implements Serializable {
    /**
     * A fixed serialization id keeps previously serialized alarms readable as long as the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = 7624138770140245675L;

    // 闹钟的状态
    public static final int ALARM_CREATE_STATE = 0;// 添加状态，不处理
    public static final int ALARM_UPDATE_STATE = 1;// 修改状态，编辑更新

    public static final String TABLE_NAME = "AlarmClockInfo";

    public static final String USER_ID = "user_id";
    public static final String STATUS = "status";
    public static final String START = "start";
    public static final String RANGE = "range";
    public static final String WEEKS = "weeks";

    /**
     * These key names are outside COLUMNS and the table schema, so they never reach the database
     * through this class.
     */
    public static final String ALARM_EDIT = "edit_alarm";
    public static final String ALARM_POSITION = "position";

    /**
     * Every persisted column except the generated _id, in the order toContentValues writes them;
     * passing this as a projection lets parse fill every field.
     */
    public static final String[] COLUMNS = {
            USER_ID, STATUS, START, RANGE, WEEKS
    };

    /**
     * IF NOT EXISTS makes repeated execution harmless. user_id and start are NOT NULL with no
     * default, so an insert whose ContentValues holds null for either fails.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + USER_ID + " TEXT NOT NULL, "
            + STATUS + " INTEGER NOT NULL DEFAULT 0, "
            + START + "  TEXT NOT NULL, "
            + RANGE + "  INTEGER NOT NULL DEFAULT 0, "
            + WEEKS + "  INTEGER NOT NULL DEFAULT 0"
            + ");";

    private String mUserId;

    private int mAlarmStatus;

    private String mAlarmStartTime;

    private int mAwakeRange;

    private int mAwakeWeeks;

    // 点击编辑闹钟的状态参数，默认是ALARM_CREATE_STATE状态
    public int mAlarmEdit;
    /**
     * In-memory only, like mAlarmEdit: toContentValues never writes it and parse never sets it, so
     * it is lost on a database round trip.
     */
    public int mAlarmPositon;

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String mUserId) {
        this.mUserId = mUserId;
    }

    public int getAlarmStatus() {
        return mAlarmStatus;
    }

    public void setAlarmStatus(int mAlarmStatus) {
        this.mAlarmStatus = mAlarmStatus;
    }

    public String getAlarmStartTime() {
        return mAlarmStartTime;
    }

    public void setAlarmStartTime(String mAlarmStartTime) {
        this.mAlarmStartTime = mAlarmStartTime;
    }

    public int getAwakeRange() {
        return mAwakeRange;
    }

    public void setAwakeRange(int mAwakeRange) {
        this.mAwakeRange = mAwakeRange;
    }

    public int getAwakeWeeks() {
        return mAwakeWeeks;
    }

    public void setAwakeWeeks(int mAwakeWeeks) {
        this.mAwakeWeeks = mAwakeWeeks;
    }

    public int getAlarmEdit() {
        return mAlarmEdit;
    }

    public void setAlarmEdit(int mAlarmEdit) {
        this.mAlarmEdit = mAlarmEdit;
    }

    public int getAlarmPosition() {
        return mAlarmPositon;
    }

    public void setAlarmPosition(int mAlarmPositon) {
        this.mAlarmPositon = mAlarmPositon;
    }

    /**
     * _id is left out so SQLite assigns it on insert; the user id and start time must be set first
     * because their columns reject NULL.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(USER_ID, mUserId);
        values.put(STATUS, mAlarmStatus);
        values.put(START, mAlarmStartTime);
        values.put(RANGE, mAwakeRange);
        values.put(WEEKS, mAwakeWeeks);
        return values;
    }

    /**
     * Reads only the cursor's current row and never moves it, so the caller positions the cursor
     * first. A null cursor is logged and yields null. A column missing from the projection gives
     * index -1 and leaves its field at the default: for example, a query projecting only user_id
     * and status gives a model with start time null and range and weeks 0.
     */
    public static AlarmClockModel parse(Cursor cursor) {
        AlarmClockModel model = null;
        if (cursor == null) {
            LogUtils.e(null, "参数cursor不能为空", null);
        } else {
            model = new AlarmClockModel();

            int index = cursor.getColumnIndex(USER_ID);
            if (index != -1) {
                model.setUserId(cursor.getString(index));
            }

            index = cursor.getColumnIndex(STATUS);
            if (index != -1) {
                model.setAlarmStatus(cursor.getInt(index));
            }

            index = cursor.getColumnIndex(START);
            if (index != -1) {
                model.setAlarmStartTime(cursor.getString(index));
            }

            index = cursor.getColumnIndex(RANGE);
            if (index != -1) {
                model.setAwakeRange(cursor.getInt(index));
            }

            index = cursor.getColumnIndex(WEEKS);
            if (index != -1) {
                model.setAwakeWeeks(cursor.getInt(index));
            }
        }

        return model;
    }

}

/*
 * Holds the PedometerConfig table row of update time, hand mode and display menu value as a bean.
 * toContentValues flattens a bean for an insert or update, parse rebuilds one from the cursor's
 * current row by column name, and COLUMNS is the matching projection without _id.
 */
package com.valdatec.app.db.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.valdatec.app.util.LogUtils;

/**
 * 存储数据 对应步数计配置设定在数据库保存的数据bean
 */
public class PedometerConfigModel extends AbstractModel<PedometerConfigModel> {

    public static final String TABLE_NAME = "PedometerConfig";
    public static final String UPDATE_TIME = "update_time";
    public static final String HAND_MODE = "hand_mode";
    public static final String DISPLAY_MENU = "display_menu";
    public static final String[] COLUMNS = { UPDATE_TIME, HAND_MODE, DISPLAY_MENU };

    /**
     * create table sql
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "update_time TEXT, "
            + "hand_mode INTEGER NOT NULL DEFAULT 0, "
            + "display_menu INTEGER NOT NULL DEFAULT 783" + ");";

    /** 更新数据时间 */
    private String mUpdateTime;

    /** 手的模式 */
    private int mHandMode;

    /** 显示菜单 */
    private int mDisplayMenu;

    public String getUpdateTime() {
        return mUpdateTime;
    }

    public void setUpdateTime(String updateTime) {
        mUpdateTime = updateTime;
    }

    public int getHandMode() {
        return mHandMode;
    }

    public void setHandMode(int handMode) {
        mHandMode = handMode;
    }

    public int getDisplayMenu() {
        return mDisplayMenu;
    }

    public void setDisplayMenu(int displayMenu) {
        mDisplayMenu = displayMenu;
    }

    /**
     * All three columns are always written, so the hand_mode 0 and display_menu 783 table defaults
     * only apply to inserts that leave those columns out. A bean never given setDisplayMenu stores
     * 0 here, not 783.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(UPDATE_TIME, mUpdateTime);
        values.put(HAND_MODE, mHandMode);
        values.put(DISPLAY_MENU, mDisplayMenu);
        return values;
    }

    /**
     * Reads the cursor's current row; the caller positions it. A null cursor is logged and yields
     * null. A column missing from the projection leaves its field at null or 0: a cursor projected
     * on {hand_mode} gives mUpdateTime null and mDisplayMenu 0, not the column default.
     */
    public static PedometerConfigModel parse(Cursor cursor) {

        if (cursor == null) {
            LogUtils.e(null, "参数cursor不能为空", null);
            return null;
        }
        PedometerConfigModel model = new PedometerConfigModel();
        int index;
        index = cursor.getColumnIndex(UPDATE_TIME);
        if (index != -1) {
            model.setUpdateTime(cursor.getString(index));
        }
        index = cursor.getColumnIndex(HAND_MODE);
        if (index != -1) {
            model.setHandMode(cursor.getInt(index));
        }
        index = cursor.getColumnIndex(DISPLAY_MENU);
        if (index != -1) {
            model.setDisplayMenu(cursor.getInt(index));
        }
        return model;
    }
}

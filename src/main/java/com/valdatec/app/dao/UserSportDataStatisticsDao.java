/*
 * Keeps one statistics row per user in UserSportDataStatistics. get reads the first row for a user
 * id, and save updates that row when get finds one and inserts otherwise. The list form of save
 * runs the single saves inside one transaction, so they are committed together or rolled back
 * together.
 */
package com.valdatec.app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdatec.app.db.DatabaseHelper;
import com.valdatec.app.db.model.UserSportDataStatisticsModel;
import com.valdatec.app.exception.ReLoginException;

import java.util.List;

/** 用户运动数据统计Dao对象 */
public class UserSportDataStatisticsDao {

    private SQLiteDatabase mDb;

    public UserSportDataStatisticsDao(Context context) throws ReLoginException {
        this.mDb = DatabaseHelper.getDatabase(context);
    }

    /** 获取指定用户的统计数据 */
    public UserSportDataStatisticsModel get(String strUserId) {
        String strSelection = "user_id = ?";
        String[] strSelectionArgs = new String[] { strUserId };
        Cursor cursor = mDb.query("UserSportDataStatistics", UserSportDataStatisticsModel.COLUMNS,
            strSelection, strSelectionArgs, null, null, null);

        UserSportDataStatisticsModel model = null;
        if (cursor.moveToFirst()) {
            model = UserSportDataStatisticsModel.parse(cursor);
        }
        cursor.close();

        return model;
    }

    /** 保存用户运动统计数据 */
    public boolean save(UserSportDataStatisticsModel model) {
        // user_id is not unique in the table, so this lookup is what keeps a second row from being
        // inserted for the same user.
        UserSportDataStatisticsModel existModel = get(model.getUserId());

        long lRowId = -1;
        if (existModel == null) {
            lRowId = mDb.insert("UserSportDataStatistics", null, model.toContentValues());
        } else {
            String strWhereClause = "user_id = ?";
            String[] strWhereArgs = new String[] { existModel.getUserId() };
            lRowId = mDb.update("UserSportDataStatistics", model.toContentValues(), strWhereClause,
                strWhereArgs);
        }

        boolean bIsSuccess = false;
        if (lRowId != -1) {
            bIsSuccess = true;
        }

        return bIsSuccess;
    }

    /** 批量保存用户运动统计数据 */
    public boolean save(List<UserSportDataStatisticsModel> listModels) {
        boolean bIsSuccess = true;

        try {
            // Each single save, including its get, runs inside this one transaction.
            mDb.beginTransaction();

            for (UserSportDataStatisticsModel model : listModels) {
                // Stops at the first false result, so later models are not written.
                bIsSuccess = save(model);
                if (!bIsSuccess) {
                    break;
                }
            }

            // Without this mark, endTransaction rolls back every row written in the loop. An empty
            // list leaves bIsSuccess true and commits nothing, and an exception from a save skips
            // this mark, so the finally block rolls back and the exception propagates.
            if (bIsSuccess) {
                mDb.setTransactionSuccessful();
            }
        } finally {
            mDb.endTransaction();
        }

        return bIsSuccess;
    }

}

/*
 * Stores and reads alarm-clock rows in the AlarmClockInfo SQLite table, through the database
 * handle obtained once in the constructor. The list save and cover wrap several single inserts in
 * one transaction, so any failed insert undoes the whole batch. cover and truncate drop and
 * rebuild the table, which empties it for every user, not only one.
 */
package com.valdatec.app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdatec.app.db.DatabaseHelper;
import com.valdatec.app.db.model.AlarmClockModel;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class AlarmClockDao {
    private Context          mContext;
    private SQLiteDatabase   mDb;

    /**
     * Throws ReLoginException whenever DatabaseHelper.getDatabase does, so an instance always
     * holds a database handle.
     */
    public AlarmClockDao(Context context) throws ReLoginException {
        mContext = context;
        mDb = DatabaseHelper.getDatabase(mContext);
    }

    /**
     * 查询用户的所有闹钟
     * 
     * @param userId
     * @return 闹钟列表
     */
    public List<AlarmClockModel> query(String userId) {
        // select * from AlarmClockInfo where user_id = ?
        String sreSelection = "user_id = ? ";
        String[] strSelectionArgs = { userId };
        // Passing null columns and no ordering returns every column of the matching rows in
        // SQLite's own order. A user with no alarms yields an empty list, never null.
        Cursor cursor = mDb.query("AlarmClockInfo", null, sreSelection, strSelectionArgs, null, null, null);
        List<AlarmClockModel> listModels = new ArrayList<AlarmClockModel>();
        while (cursor.moveToNext()) {
            AlarmClockModel model = AlarmClockModel.parse(cursor);
            listModels.add(model);
        }
        cursor.close();
        return listModels;
    }

    /**
     * 保存
     * 
     * @param model
     * @return true:保存成功；false:保存失败
     */
    public boolean save(AlarmClockModel model) {
        boolean bIsSuccess = false;
        // insert returns the new row id, or -1 when the row could not be written, for example when
        // a NOT NULL column such as start is missing from the values.
        long lRowId = mDb.insert("AlarmClockInfo", null, model.toContentValues());
        if (lRowId != -1) {
            bIsSuccess = true;
        }
        return bIsSuccess;
    }

    /**
     * 保存
     * 
     * @param listModels
     * @return true:保存成功；false:保存失败
     */
    public boolean save(List<AlarmClockModel> listModels) {
        boolean bIsSuccess = true; // item操作结果
        try {
            // Each save(model) call joins this transaction. With three models where the second
            // insert fails, the loop stops and setTransactionSuccessful is skipped, so the first
            // insert is rolled back too and the method returns false. An empty list leaves
            // bIsSuccess true.
            mDb.beginTransaction();
            for (AlarmClockModel model : listModels) {
                bIsSuccess = save(model);
                if (!bIsSuccess) { // 某个item失败就不必再保存后面的内容了
                    break;
                }
            }
            if (bIsSuccess) { // 所有item都保存成功才执行
                mDb.setTransactionSuccessful();
            }
        } finally {
            mDb.endTransaction();
        }
        return bIsSuccess;
    }

    /**
     * 删除表并创建数据，再保存
     * 
     * @param listModels
     * @return true:保存成功；false:保存失败
     */
    public boolean cover(List<AlarmClockModel> listModels) {
        boolean bIsSuccess = false; // 整个事务操作的结果，最终是否成功提交事务
        try {
            mDb.beginTransaction();
            // --------------------------------------
            // 删除表
            // --------------------------------------
            LogUtils.i(mContext, "删除【闹钟信息表】");
            // The drop happens inside the transaction, so a later failed insert rolls back the
            // drop as well and the previous alarms return. This CREATE text is repeated in
            // truncate, and the two must change together to keep one schema.
            mDb.execSQL("DROP TABLE IF EXISTS 'AlarmClockInfo'");
            // --------------------------------------
            // 创建表
            // --------------------------------------
            LogUtils.i(mContext, "创建【闹钟信息表】");
            mDb.execSQL("CREATE TABLE IF NOT EXISTS AlarmClockInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT NOT NULL, status INTEGER NOT NULL DEFAULT 0, start  TEXT NOT NULL, range  INTEGER NOT NULL DEFAULT 0, weeks  INTEGER NOT NULL DEFAULT 0);");

            // --------------------------------------
            // 保存所有item
            // --------------------------------------
            if (listModels.size() > 0) {
                for (AlarmClockModel model : listModels) {
                    bIsSuccess = save(model);
                    if (!bIsSuccess) { // 某个item失败就不必再保存后面的内容了
                        break;
                    }
                }
            } else {
                // An empty list still counts as success, so cover with no models commits an empty
                // table.
                bIsSuccess = true;
            }

            if (bIsSuccess) { // 保存成功才执行
                mDb.setTransactionSuccessful();
            }
        } finally {
            mDb.endTransaction();
        }
        return bIsSuccess;
    }

    public void truncate() {
        try {
            mDb.beginTransaction();
            // --------------------------------------
            // 删除表
            // --------------------------------------
            LogUtils.i(mContext, "删除【闹钟信息表】");
            mDb.execSQL("DROP TABLE IF EXISTS 'AlarmClockInfo'");
            // --------------------------------------
            // 创建表
            // --------------------------------------
            LogUtils.i(mContext, "创建【闹钟信息表】");
            mDb.execSQL("CREATE TABLE IF NOT EXISTS AlarmClockInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT NOT NULL, status INTEGER NOT NULL DEFAULT 0, start  TEXT NOT NULL, range  INTEGER NOT NULL DEFAULT 0, weeks  INTEGER NOT NULL DEFAULT 0);");

            // No inserts follow, so the rebuild commits unless execSQL throws. In that case
            // endTransaction in finally rolls back and the exception propagates.
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

}

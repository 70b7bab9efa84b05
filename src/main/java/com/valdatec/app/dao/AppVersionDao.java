/*
 * Keeps app-version rows keyed by user_id in the AppVersionInfo table. save acts as an upsert: it
 * looks the user up through get, inserts when nothing is found and otherwise updates the rows with
 * that user_id. cover rebuilds the whole table in a transaction before saving, so it also removes
 * rows belonging to other users.
 */
package com.valdatec.app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdatec.app.db.DatabaseHelper;
import com.valdatec.app.db.model.AppVersionModel;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.util.LogUtils;

public class AppVersionDao {
    private Context        mContext;
    private SQLiteDatabase mDb;

    public AppVersionDao(Context context) throws ReLoginException {
        mContext = context;
        mDb = DatabaseHelper.getDatabase(mContext);
    }

    /**
     * 保存
     * 
     * @param model
     * @return true:保存成功；false:保存失败
     */
    public boolean save(AppVersionModel model) {
        AppVersionModel queryModel = get(model.getUserId());
        long lRowId;
        if (queryModel == null) {
            lRowId = mDb.insert("AppVersionInfo", null, model.toContentValues());
        } else {
            // On this branch lRowId holds update's affected-row count rather than a row id, for
            // example 1 when one existing row changed.
            lRowId = mDb.update("AppVersionInfo", model.toContentValues(), "user_id = ?", new String[] { model.getUserId() });
        }
        boolean bIsSuccess = false;
        if (lRowId != -1) {
            bIsSuccess = true;
        }
        return bIsSuccess;
    }

    /**
     * 查询某条
     * 
     * @param userId
     * @return 版本信息，不存在时为null
     */
    public AppVersionModel get(String userId) {
        AppVersionModel model = null;
        // select * from AppVersionInfo where user_id = ?
        String sreSelection = "user_id = ?";
        String[] strSelectionArgs = {userId};
        Cursor cursor = mDb.query("AppVersionInfo", null, sreSelection, strSelectionArgs, null, null, null);
        // Only the first matching row is parsed. Further rows with the same user_id are ignored,
        // and no match leaves model null.
        if (cursor.moveToFirst()) { // 游标移动到第一
            model = AppVersionModel.parse(cursor);
        }
        cursor.close();
        return model;
    }

    /**
     * 删除表并创建数据，再保存
     * 
     * @param model
     * @return true:保存成功；false:保存失败
     */
    public boolean cover(AppVersionModel model) {
        boolean bIsSuccess;
        try {
            mDb.beginTransaction();
            // --------------------------------------
            // 删除表
            // --------------------------------------
            LogUtils.i(mContext, "删除【APP版本信息表】");
            mDb.execSQL("DROP TABLE IF EXISTS 'AppVersionInfo'");
            // --------------------------------------
            // 创建表
            // --------------------------------------
            LogUtils.i(mContext, "创建【APP版本信息表】");
            mDb.execSQL("CREATE TABLE if not exists AppVersionInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT NOT NULL, app_version TEXT, app_desc TEXT, app_download_url TEXT, app_read_flag INTEGER NOT NULL DEFAULT 0);");

            // --------------------------------------
            // 保存
            // --------------------------------------
            bIsSuccess = save(model);

            if (bIsSuccess) { // 保存成功才执行
                mDb.setTransactionSuccessful();
            }
        } finally {
            mDb.endTransaction();
        }
        return bIsSuccess;
    }

}

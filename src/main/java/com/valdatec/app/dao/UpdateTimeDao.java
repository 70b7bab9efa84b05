/*
 * Keeps per-user update timestamps in the NewUpdateTime table. get and save work on the row whose
 * user_id matches: save inserts when get finds none and otherwise updates that row. The
 * single-column getters run raw selects with no user_id filter and return the value from the first
 * row SQLite yields, or null when the table is empty.
 */
package com.valdatec.app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdatec.app.db.DatabaseHelper;
import com.valdatec.app.db.model.UpdateTimeModel;
import com.valdatec.app.exception.ReLoginException;

public class UpdateTimeDao {

  private SQLiteDatabase mDb;

  public UpdateTimeDao(Context context) throws ReLoginException {
    super();
    mDb = DatabaseHelper.getDatabase(context);
  }

  /**
   * Returns the first row for the user, or null when none exists; save relies on that null to
   * decide to insert.
   */
  public UpdateTimeModel get(String strUserId) {
    String strSelection = "user_id = ?";
    String[] strSelectionArgs = {strUserId};
    Cursor cursor = mDb.query("NewUpdateTime", UpdateTimeModel.COLUMNS, strSelection, strSelectionArgs, null,
          null, null);
    UpdateTimeModel model = null;
    if (cursor.moveToFirst()) {
        model = UpdateTimeModel.parse(cursor);
    }
    cursor.close();
    return model;
  }

  /**
   * The where argument comes from the stored row, which get matched on this same user id. Only
   * that user's row is rewritten, with all toContentValues columns.
   */
  public boolean save(UpdateTimeModel model) {
    UpdateTimeModel existModel = get(model.getUserId());
    long lRowId;
    if (existModel == null) {
        lRowId = mDb.insert("NewUpdateTime", null, model.toContentValues());
    } else {
        String strWhereClause = "user_id = ?";
        String[] strWhereArgs = {existModel.getUserId()};
        lRowId = mDb.update("NewUpdateTime", model.toContentValues(), strWhereClause, strWhereArgs);
    }
    boolean bIsSuccess = false;
    if (lRowId != -1) {
        bIsSuccess = true;
    }
    return bIsSuccess;
  }

  //获得细节详情的最后一次更新时间
  public String getDetailLastUpdateTime() {
    // There is no user filter, so when rows exist for several users the value comes from whichever
    // row the query returns first.
    String strSql = "select detail_update_time from NewUpdateTime";
    Cursor cursor = mDb.rawQuery(strSql, null);
    String strLastUpdateTime = null;
    if(cursor.moveToFirst()){
      int iColumnIndex = cursor.getColumnIndex("detail_update_time");
      strLastUpdateTime = cursor.getString(iColumnIndex);
    }
    cursor.close();
    return strLastUpdateTime;
  }

  // 获得七日排行的最后一次更新时间
  public String getSevenRankingLastUpdateTime() {
    // Reads sevendayranking_updatetime in the same way, from the first row the query returns.
    String strSql = "select sevendayranking_updatetime from NewUpdateTime";
    Cursor cursor = mDb.rawQuery(strSql, null);
    String strLastUpdateTime = null;
    if(cursor.moveToFirst()){
      int iColumnIndex = cursor.getColumnIndex("sevendayranking_updatetime");
      strLastUpdateTime = cursor.getString(iColumnIndex);
    }
    cursor.close();
    return strLastUpdateTime;
  }

  // 获得七日排行中服务器时间
  public String getSevenRankingUTCTime() {
      // Reads sevendayranking_curtime from the first row, or returns null when the table is empty.
      String strSql = "select sevendayranking_curtime from NewUpdateTime";
      Cursor cursor = mDb.rawQuery(strSql, null);
      String strUtcTime = null;
      if (cursor.moveToFirst()) {
          int iColumnIndex = cursor.getColumnIndex("sevendayranking_curtime");
          strUtcTime = cursor.getString(iColumnIndex);
      }
      cursor.close();
      return strUtcTime;
  }

  //获得活动时间的最后一次更新时间
  public String getActiveTimeLastUpdateTime() {
    // Reads activetime_updatetime from the first row the query returns, with no user_id filter.
    String strSql = "select activetime_updatetime from NewUpdateTime";
    Cursor cursor = mDb.rawQuery(strSql, null);
    String strLastUpdateTime = null;
    if(cursor.moveToFirst()){
      int iColumnIndex = cursor.getColumnIndex("activetime_updatetime");
      strLastUpdateTime = cursor.getString(iColumnIndex);
    }
    cursor.close();
    return strLastUpdateTime;
  }
}

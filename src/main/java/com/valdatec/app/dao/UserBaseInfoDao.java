/*
 * Caches user base info in UserBaseInfo, keyed by user_id. Single lookups and saves go through
 * get. A batch lookup builds one IN query over all requested ids and returns a map by user id. A
 * batch save runs the single save for each model inside one transaction. The single save inserts
 * new users and updates existing ones, keeping the stored update time when the incoming one is
 * missing.
 */
package com.valdatec.app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdatec.app.db.DatabaseHelper;
import com.valdatec.app.db.model.UserBaseInfoModel;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserBaseInfoDao {
  private SQLiteDatabase mDb;

  public UserBaseInfoDao(Context context) throws ReLoginException {
    super();
    mDb = DatabaseHelper.getDatabase(context);
  }

  public UserBaseInfoModel get(String strUserId) {
    String strSelection = "user_id = ?";
    String[] strSelectionArgs = {strUserId};
    Cursor cursor = mDb.query("UserBaseInfo", UserBaseInfoModel.COLUMNS, strSelection, strSelectionArgs,
        null, null, null);
    UserBaseInfoModel model = null;
    if (cursor.moveToFirst()) {
      model = UserBaseInfoModel.parse(cursor);
    }
    cursor.close();
    return model;
  }

  /**
   * An empty list returns an empty map without querying. Example: three ids build "user_id in (?,
   * ?, ?)". Ids with no stored row are absent from the map, and repeated ids collapse to one entry
   * because the map is keyed by user id.
   */
  public Map<String, UserBaseInfoModel> query(List<String> listUsersIds) {
    Map<String, UserBaseInfoModel> mapModels = new HashMap<String, UserBaseInfoModel>();
    if (listUsersIds.size() > 0) {
      String strSelection = "user_id in (";
      int iSize = listUsersIds.size();
      // user ids are bound as arguments, one placeholder each
      String[] strSelectionArgs = new String[iSize];
      for (int i = 0; i < iSize; i++) {
        String strUserId = listUsersIds.get(i);
        strSelectionArgs[i] = String.valueOf(strUserId);
        strSelection += "?";
        if (i != iSize - 1) {
          strSelection += ",";
          strSelection += " ";
        }
      }
      strSelection += ")";
      Cursor cursor = mDb
          .query("UserBaseInfo", UserBaseInfoModel.COLUMNS, strSelection, strSelectionArgs, null, null, null);
      while (cursor.moveToNext()) {
        UserBaseInfoModel model = UserBaseInfoModel.parse(cursor);
        mapModels.put(model.getUserId(), model);
      }
      cursor.close();
    }
    return mapModels;
  }

  /**
   * The first failed save stops the loop and leaves the transaction unmarked, so endTransaction
   * rolls back the whole batch. An empty list commits nothing and returns true.
   */
  public boolean save(List<UserBaseInfoModel> listModels) {
    boolean bIsSuccess = true;
    try {
      mDb.beginTransaction();
      for (UserBaseInfoModel model : listModels) {
        bIsSuccess = save(model);
        if (!bIsSuccess) {
          break;
        }
      }
      if (bIsSuccess) {
        mDb.setTransactionSuccessful();
      }
    } finally {
      mDb.endTransaction();
    }
    return bIsSuccess;
  }

  public boolean save(UserBaseInfoModel model) {
    long lRowId;
    String strUserId = model.getUserId();
    UserBaseInfoModel existModel = get(strUserId);
    if (existModel == null) {
      lRowId = mDb.insert("UserBaseInfo", null, model.toContentValues());
    } else {
      // When StringUtils.isNull holds for the incoming update time, the stored value is copied
      // onto the model so the update does not replace it; this also changes the caller's model.
      if (StringUtils.isNull(model.getUpdateTime())) {
        model.setUpdateTime(existModel.getUpdateTime());
      }
      String strWhereClause = "user_id = ?";
      String[] strWhereArgs = {strUserId};
      lRowId = mDb.update("UserBaseInfo", model.toContentValues(), strWhereClause, strWhereArgs);
    }
    boolean bIsSuccess = false;
    if (lRowId != -1) {
      bIsSuccess = true;
    }
    return bIsSuccess;
  }

}

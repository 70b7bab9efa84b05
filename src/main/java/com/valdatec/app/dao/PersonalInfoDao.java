/*
 * Reads and writes the profile held in the PersonalInfo table, treated as one row. get parses the
 * whole first row. Each single-column getter runs a raw select and returns that column from the
 * first row, or null when the table is empty. save chooses between insert and a whole-table update
 * depending on whether get finds a row, and updatePassword changes only the password column inside
 * its own transaction.
 */
package com.valdatec.app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdatec.app.db.DatabaseHelper;
import com.valdatec.app.db.model.PersonalInfoModel;
import com.valdatec.app.exception.ReLoginException;

public class PersonalInfoDao {

  private SQLiteDatabase mDb;

  public PersonalInfoDao(Context context) throws ReLoginException {
    super();
    mDb = DatabaseHelper.getDatabase(context);
  }

  /**
   * Returns null when the table has no rows, which is the signal save uses to insert instead of
   * update.
   */
  public PersonalInfoModel get() {
    Cursor cursor = mDb.query("PersonalInfo",
        PersonalInfoModel.COLUMNS, null, null, null,
        null, null);
    PersonalInfoModel model = null;
    if (cursor.moveToFirst()) {
      model = PersonalInfoModel.parse(cursor);
    }
    cursor.close();
    return model;
  }

  /**
   * Reads register_time from the first row only. The sport start time, update time and token
   * getters below follow the same pattern, each returning null on an empty table.
   */
  public String getRegisterTime() {
    String strSql = "select register_time from PersonalInfo";
    Cursor cursor = mDb.rawQuery(strSql, null);
    String strRegisterTime = null;
    if(cursor.moveToFirst()){
      int iColumnIndex = cursor.getColumnIndex("register_time");
      strRegisterTime = cursor.getString(iColumnIndex);
    }
    cursor.close();
    return strRegisterTime;
  }

  public String getSportStartTime() {
    String strSql = "select sportstarttime from PersonalInfo";
    Cursor cursor = mDb.rawQuery(strSql, null);
    String strSportStartTime = null;
    if(cursor.moveToFirst()){
      int iColumnIndex = cursor.getColumnIndex("sportstarttime");
      strSportStartTime = cursor.getString(iColumnIndex);
    }
    cursor.close();
    return strSportStartTime;
  }

  public String getUpdateTime() {
    String strSql = "select update_time from PersonalInfo";
    Cursor cursor = mDb.rawQuery(strSql, null);
    String strUpdateTime = null;
    if(cursor.moveToFirst()) {
      int iColumnIndex = cursor.getColumnIndex("update_time");
      strUpdateTime = cursor.getString(iColumnIndex);
    }
    cursor.close();
    return strUpdateTime;
  }

  public String getToken() {
    String strSql = "select token from PersonalInfo";
    Cursor cursor = mDb.rawQuery(strSql, null);
    String strToken = null;
    if(cursor.moveToFirst()) {
      int iColumnIndex = cursor.getColumnIndex("token");
      strToken = cursor.getString(iColumnIndex);
    }
    cursor.close();
    return strToken;
  }

  /**
   * An existing row is overwritten with every value from toContentValues. There is no where
   * clause, so every row in the table changes.
   */
  public boolean save(PersonalInfoModel model) {
    PersonalInfoModel existModel = get();
    long lRowId;
    if (existModel == null) {
      lRowId = mDb.insert("PersonalInfo", null, model.toContentValues());
    } else {
      lRowId = mDb.update("PersonalInfo", model.toContentValues(), null, null);
    }
    boolean bIsSuccess = false;
    if (lRowId != -1) {
      bIsSuccess = true;
    }
    return bIsSuccess;
  }

    /**
     * Sets password on every row and returns the number of rows changed, which is 0 when the table
     * is empty. The transaction is marked successful when that count is not -1, and endTransaction
     * in finally then commits it or rolls it back.
     */
    public int updatePassword(String strPassword){
        int iRows = 0;
        try {
            mDb.beginTransaction();
            ContentValues contentValues = new ContentValues();
            contentValues.put("password", strPassword);
            iRows = mDb.update("PersonalInfo", contentValues,null,null);
            if(iRows != -1) {
                mDb.setTransactionSuccessful();
            }
        } finally {
            mDb.endTransaction();
        }
        return iRows;
    }

}

package com.valdatec.app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdatec.app.db.DatabaseHelper;
import com.valdatec.app.exception.ReLoginException;

public class SystemDao {

  private SQLiteDatabase mDb;

  public SystemDao(Context context) throws ReLoginException {
    super();
    mDb = DatabaseHelper.getDatabase(context);
  }

  public int getDatabaseVersion() {
    int iVersion = 0;
    String strSql = "PRAGMA main.user_version";
    Cursor cursor = mDb.rawQuery(strSql, null);
    if (cursor.moveToFirst()) {
      iVersion = cursor.getInt(0);
    }
    cursor.close();
    return iVersion;
  }

}

/*
 * Keeps pedometer info as a single row in PedometerInfo. get parses the first row, or returns null
 * when the table is empty, and save uses that result to pick between an insert and an
 * unconditional update.
 */
package com.valdatec.app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdatec.app.db.DatabaseHelper;
import com.valdatec.app.db.model.PedometerInfoModel;
import com.valdatec.app.exception.ReLoginException;

public class PedometerInfoDao {

  private SQLiteDatabase mDb;

  public PedometerInfoDao(Context context) throws ReLoginException {
    mDb = DatabaseHelper.getDatabase(context);
  }

  public PedometerInfoModel get() {
    Cursor cursor = mDb.query("PedometerInfo",
        PedometerInfoModel.COLUMNS, null, null, null,
        null, null);
    PedometerInfoModel model = null;
    if (cursor.moveToFirst()) {
      model = PedometerInfoModel.parse(cursor);
    }
    cursor.close();
    return model;
  }

  /**
   * When a row is present, the update has no where clause and overwrites every row. An insert
   * failure comes back as -1 and yields false.
   */
  public boolean save(PedometerInfoModel model) {
    PedometerInfoModel existModel = get();
    long lRowId;
    if (existModel == null) {
      lRowId = mDb.insert("PedometerInfo", null,
          model.toContentValues());
    } else {
      lRowId = mDb.update("PedometerInfo",
          model.toContentValues(), null, null);
    }
    boolean bIsSuccess = false;
    if (lRowId != -1) {
      bIsSuccess = true;
    }
    return bIsSuccess;
  }

}

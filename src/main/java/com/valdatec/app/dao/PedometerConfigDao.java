/*
 * Keeps pedometer settings as a single row in the PedometerConfig table. get parses the first row
 * with the model's COLUMNS, or returns null when the table is empty. save inserts when get finds
 * nothing and otherwise updates the table with the model's values.
 */
package com.valdatec.app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdatec.app.db.DatabaseHelper;
import com.valdatec.app.db.model.PedometerConfigModel;
import com.valdatec.app.exception.ReLoginException;

public class PedometerConfigDao {

  private SQLiteDatabase mDb;

  public PedometerConfigDao(Context context) throws ReLoginException {
    mDb = DatabaseHelper.getDatabase(context);
  }

  public PedometerConfigModel get() {
    Cursor cursor = mDb.query("PedometerConfig",
        PedometerConfigModel.COLUMNS, null, null, null,
        null, null);
    PedometerConfigModel model = null;
    if (cursor.moveToFirst()) {
      model = PedometerConfigModel.parse(cursor);
    }
    cursor.close();
    return model;
  }

  /**
   * When a row exists, the update has no where clause, so it rewrites every row in the table. A
   * failed insert, reported as -1, gives false.
   */
  public boolean save(PedometerConfigModel model) {
    PedometerConfigModel existModel = get();
    long lRowId;
    if (existModel == null) {
      lRowId = mDb.insert("PedometerConfig", null,
          model.toContentValues());
    } else {
      lRowId = mDb.update("PedometerConfig",
          model.toContentValues(), null, null);
    }
    boolean bIsSuccess = false;
    if (lRowId != -1) {
      bIsSuccess = true;
    }
    return bIsSuccess;
  }

}

/*
 * Reads, writes and deletes rows of the UserDeviceRelation table for one user id, filtered by
 * device_type and device_sub_type. queryRelation and deleteRelation build the same WHERE clause,
 * in which a type or subtype of 0 drops that column from the filter, and the public methods pass
 * fixed numbers into them. The connection is taken from DatabaseHelper once, at construction, so
 * each instance keeps working on the per-user database that was current at that moment.
 */
package com.valdatec.app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdatec.app.db.DatabaseHelper;
import com.valdatec.app.db.model.UserDeviceRelationModel;
import com.valdatec.app.exception.ReLoginException;

import java.util.ArrayList;
import java.util.List;

/** 用户设备关系操作 */
public class UserDeviceRelationDao {

    /**
     * Connection handed out by DatabaseHelper.getDatabase; this class never closes it.
     */
    private SQLiteDatabase mDb;

    /**
     * Throws ReLoginException when DatabaseHelper finds no stored login user id.
     */
    public UserDeviceRelationDao(Context context) throws ReLoginException {
        mDb = DatabaseHelper.getDatabase(context);
    }

    /** 获取用户的计步器 */
    public UserDeviceRelationModel getUserPedometerRelation(String strUserId) {
        // Type 1 with subtype 0 matches every type-1 row of the user, whatever its subtype; the
        // query has no ORDER BY, so with several matches the row returned is whichever one SQLite
        // yields first.
        List<UserDeviceRelationModel> listModels = queryRelation(strUserId, 1, 0);

        return listModels.size() == 0 ? null : listModels.get(0);
    }

    /** 获取用户的体重秤 */
    public List<UserDeviceRelationModel> queryUserScalesRelation(String strUserId) {
        // Both numbers filter here, so only rows with device_type 2 and device_sub_type 5 match;
        // an empty list, not null, comes back when none do.
        List<UserDeviceRelationModel> listModels = queryRelation(strUserId, 2, 5);

        return listModels;
    }

    /** 保存用户计步器 */
    public boolean saveUserPedometerRelation(UserDeviceRelationModel model) {
        // Insert or update by lookup: if the user already has a type-1 row, every type-1 row of
        // that user is updated, otherwise a new row is inserted. The lookup uses the model's user
        // id, so existModel.getUserId() below is that same value.
        UserDeviceRelationModel existModel = getUserPedometerRelation(model.getUserId());
        long lRowId = -1;
        if (existModel == null) {
            // insert returns the new row id, or -1 when it fails.
            lRowId = mDb.insert("UserDeviceRelation", null, model.toContentValues());
        } else {
            String strWhereClause = "user_id = ? AND device_type = ?";
            String[] strWhereArgs = new String[] { existModel.getUserId(), String.valueOf(1) };
            lRowId = mDb.update("UserDeviceRelation", model.toContentValues(), strWhereClause, strWhereArgs);
        }

        boolean bIsSuccess = false;
        if (lRowId != -1) {
            bIsSuccess = true;
        }

        return bIsSuccess;
    }

    /** 获取用户的所有设备 */
    public List<UserDeviceRelationModel> queryAllRelation(String strUserId) {
        // Both zeros leave only the user_id filter, so every relation row of the user is returned.
        List<UserDeviceRelationModel> listModels = queryRelation(strUserId, 0, 0);

        return listModels;
    }

    /** 删除用户计步器 */
    public void deleteUserPedometerRelation(String strUserId) {
        deleteRelation(strUserId, 1, 0);
    }

    /**
     * Same clause rules as queryRelation; a user id with no matching rows deletes nothing and
     * raises nothing.
     */
    private void deleteRelation(String strUserId, int iDeviceType, int iDeviceSubType) {
        String strWhere = null;
        String[] strWhereArgs = null;

        if (iDeviceType == 0) {
            if (iDeviceSubType == 0) {
                strWhere = "user_id = ?";
                strWhereArgs = new String[] { strUserId };
            } else {
                strWhere = "user_id = ? AND device_sub_type = ?";
                strWhereArgs = new String[] { strUserId, String.valueOf(iDeviceSubType) };
            }
        } else {
            if (iDeviceSubType == 0) {
                strWhere = "user_id = ? AND device_type = ?";
                strWhereArgs = new String[] { strUserId, String.valueOf(iDeviceType) };
            } else {
                strWhere = "user_id = ? AND device_type = ? AND device_sub_type = ?";
                strWhereArgs = new String[] { strUserId, String.valueOf(iDeviceType), String.valueOf(iDeviceSubType) };
            }
        }

        mDb.delete("UserDeviceRelation", strWhere, strWhereArgs);
    }

    /**
     * Example: (id, 2, 5) gives "user_id = ? AND device_type = ? AND device_sub_type = ?" with
     * args {id, "2", "5"}; (id, 1, 0) gives "user_id = ? AND device_type = ?" with {id, "1"}.
     * Values are passed as bound arguments, not spliced into the SQL text.
     */
    private List<UserDeviceRelationModel> queryRelation(String strUserId, int iDeviceType, int iDeviceSubType) {
        String strSelection = null;
        String[] strSelectionArgs = null;

        if (iDeviceType == 0) {
            if (iDeviceSubType == 0) {
                strSelection = "user_id = ?";
                strSelectionArgs = new String[] { strUserId };
            } else {
                strSelection = "user_id = ? AND device_sub_type = ?";
                strSelectionArgs = new String[] { strUserId, String.valueOf(iDeviceSubType) };
            }
        } else {
            if (iDeviceSubType == 0) {
                strSelection = "user_id = ? AND device_type = ?";
                strSelectionArgs = new String[] { strUserId, String.valueOf(iDeviceType) };
            } else {
                strSelection = "user_id = ? AND device_type = ? AND device_sub_type = ?";
                strSelectionArgs = new String[] { strUserId, String.valueOf(iDeviceType), String.valueOf(iDeviceSubType) };
            }
        }

        Cursor cursor = mDb.query("UserDeviceRelation",
            UserDeviceRelationModel.COLUMNS, strSelection, strSelectionArgs, null, null, null);

        List<UserDeviceRelationModel> listModels = new ArrayList<UserDeviceRelationModel>();
        UserDeviceRelationModel model = null;
        // The cursor starts before the first row, so an empty result skips the loop and yields an
        // empty list.
        while (cursor.moveToNext()) {
            model = UserDeviceRelationModel.parse(cursor);
            listModels.add(model);
        }
        // Closed only after every row has been parsed into the list.
        cursor.close();

        return listModels;
    }

}

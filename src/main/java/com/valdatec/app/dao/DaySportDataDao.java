/*
 * Reads and writes per-day activity rows in the DaySportData table, each keyed by a user id and a
 * start_time string in the pattern "yyyy-MM-dd kk:mm:ss". The lookup methods read single rows or
 * the earliest timestamp column, while query builds a map of every day in a range, fills in
 * missing goals from later days and may overlay today's values from cached preferences. save and
 * saveDS merge an incoming model into an existing row group by group, and each group of fields is
 * guarded by its own update timestamp; save(List) wraps many saves in one transaction. The range
 * updaters write one timestamp or goal column across many rows, and every method shares the single
 * database handle taken in the constructor.
 */
package com.valdatec.app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdatec.app.db.DatabaseHelper;
import com.valdatec.app.db.model.DaySportDataModel;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.TimeUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DaySportDataDao {

    /**
     * Used for reading preferences and for logging; it is not used for database access after
     * construction.
     */
    private Context mContext;

    /**
     * Taken once from DatabaseHelper; every query, update and transaction in this class runs on
     * this handle.
     */
    private SQLiteDatabase mDb;

    /**
     * Any ReLoginException from DatabaseHelper.getDatabase propagates, so an instance never exists
     * without a database handle.
     */
    public DaySportDataDao(Context context) throws ReLoginException {
        this.mContext = context;
        this.mDb = DatabaseHelper.getDatabase(context);
    }

    /**
     * Exact string match on user id and start_time, so the caller must pass start_time in the
     * stored pattern. Returns null when no row matches; if several rows match, only the first is
     * parsed.
     */
    public DaySportDataModel get(String strUserId, String strStartTime) {
        String strSelection = "user_id = ? AND start_time = ?";
        String[] strSelectionArgs = {strUserId, strStartTime};
        Cursor cursor = this.mDb.query("DaySportData", DaySportDataModel.COLUMNS, strSelection,
                strSelectionArgs, null, null, null);

        DaySportDataModel model = null;

        if (cursor.moveToFirst()) {
            model = DaySportDataModel.parse(cursor);
        }

        cursor.close();

        return model;
    }

    /**
     * Converts a "yyyy-MM-dd" day into the stored start_time pattern before the lookup. A missing
     * row yields the default 10000, and a ParseException yields 0 because the initial value is
     * returned.
     */
    public int getStepsGoal(String strUserId, String strStartTime) {
        int inStepsGoal = 0;
        try {
            strStartTime = TimeUtils.format(strStartTime, "yyyy-MM-dd", "yyyy-MM-dd kk:mm:ss");
            DaySportDataModel dsd = get(strUserId, strStartTime);
            if (dsd == null) {
                // The placeholder model also gets a sleep goal, but only its steps goal is read
                // here.
                dsd = new DaySportDataModel();
                dsd.setStepsGoal(10000);
                dsd.setSleepGoal(80);
            }
            inStepsGoal = dsd.getStepsGoal();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return inStepsGoal;
    }

    /**
     * Mirrors getStepsGoal: a missing row yields the default 80, and an unparsable day yields 0.
     */
    public int getSleepGoal(String strUserId, String strStartTime) {
        int intSleepGoal = 0;
        try {
            strStartTime = TimeUtils.format(strStartTime, "yyyy-MM-dd", "yyyy-MM-dd kk:mm:ss");
            DaySportDataModel dsd = get(strUserId, strStartTime);
            if (dsd == null) {
                dsd = new DaySportDataModel();
                dsd.setStepsGoal(10000);
                dsd.setSleepGoal(80);
            }
            intSleepGoal = dsd.getSleepGoal();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return intSleepGoal;
    }

    /**
     * Considers rows whose start_time lies in the half-open range [strFrom, strTo). The bounds are
     * compared as strings, so they must use the stored pattern. Returns null when no row is in
     * range; because SQLite sorts NULL first in ascending order, a row with a null update_time
     * also yields null.
     */
    public String getEarliestUpdateTime(String strUserId, String strFrom, String strTo) {
        String strSql = "select update_time from DaySportData" +
                " where user_id = ? AND " +
                "start_time >= ? AND " +
                "start_time < ?" + " order by " +
                "update_time asc limit 1";
        String[] strSelectionArgs = {strUserId, strFrom, strTo};
        Cursor cursor = this.mDb.rawQuery(strSql, strSelectionArgs);

        String strEarliestUpdateTime = null;

        if (cursor.moveToFirst()) {
            strEarliestUpdateTime = cursor.getString(cursor.getColumnIndex("update_time"));
        }

        cursor.close();

        return strEarliestUpdateTime;
    }

    /**
     * Looks across all of the user's rows, with no day range. Returns null if the user has no rows
     * or any row lacks this timestamp.
     */
    public String getEarliestStepsGoalUpdateTime(String strUserId) {
        String strSql = "select steps_goal_update_time from DaySportData" +
                " where user_id = ? " + " order by steps_goal_update_time asc limit 1";
        String[] strSelectionArgs = {strUserId};
        Cursor cursor = this.mDb.rawQuery(strSql, strSelectionArgs);

        String strEarliestUpdateTime = null;

        if (cursor.moveToFirst()) {
            strEarliestUpdateTime = cursor.getString(cursor.getColumnIndex("steps_goal_update_time"));
        }

        cursor.close();

        return strEarliestUpdateTime;
    }

    public String getEarliestSleepGoalUpdateTime(String strUserId) {
        String strSql = "select sleep_goal_update_time from DaySportData" +
                " where user_id = ?" + " order by sleep_goal_update_time asc limit 1";
        String[] strSelectionArgs = {strUserId};
        Cursor cursor = this.mDb.rawQuery(strSql, strSelectionArgs);

        String strEarliestUpdateTime = null;

        if (cursor.moveToFirst()) {
            strEarliestUpdateTime = cursor.getString(cursor.getColumnIndex("sleep_goal_update_time"));
        }

        cursor.close();

        return strEarliestUpdateTime;
    }

    /**
     * Same half-open range and NULL-first behaviour as getEarliestUpdateTime, applied to the sleep
     * timestamp.
     */
    public String getEarliestSleepUpdateTime(String strUserId, String strFrom, String strTo) {
        String strSql = "select sleep_update_time from DaySportData" +
                " where user_id = ? AND " +
                "start_time >= ? AND " +
                "start_time < ?" + " order by " +
                "sleep_update_time asc limit 1";
        String[] strSelectionArgs = {strUserId, strFrom, strTo};
        Cursor cursor = this.mDb.rawQuery(strSql, strSelectionArgs);

        String strEarliestUpdateTime = null;

        if (cursor.moveToFirst()) {
            strEarliestUpdateTime = cursor.getString(cursor.getColumnIndex("sleep_update_time"));
        }

        cursor.close();

        return strEarliestUpdateTime;
    }

    /**
     * Mutates and returns mapModels. Every day from strFrom up to strTo gets a key, mapped to its
     * stored row or to null, and then goals are back-filled. Throws ParseException when either
     * bound does not match "yyyy-MM-dd HH:mm:ss".
     */
    public Map<String, DaySportDataModel> query(String strUserId, String strFrom, String strTo, Map<String, DaySportDataModel> mapModels) throws ParseException {
        long lFrom = TimeUtils.parseMillis(strFrom, "yyyy-MM-dd HH:mm:ss");
        long lTo = TimeUtils.parseMillis(strTo, "yyyy-MM-dd HH:mm:ss");

        // A separate map lets database rows overwrite the null placeholders before anything
        // reaches the caller's map.
        Map<String, DaySportDataModel> queryMapModels = new HashMap<>();

        // Steps one day at a time while ld is before lTo. The extra check on lFrom makes an empty
        // or reversed range produce no keys. Keys use the same pattern as stored start_time so
        // that rows found below replace their placeholders.
        for (long ld = lFrom; TimeUtils.isLater(lTo, lFrom) && TimeUtils.isLater(lTo, ld); ld = TimeUtils.modDay(ld, 1)) {
            String strd = TimeUtils.format(ld, "yyyy-MM-dd kk:mm:ss");
            queryMapModels.put(strd, null);
        }

        String strSelection = "user_id = ? AND " +
                "start_time >= ? AND " +
                "start_time < ?";
        String[] strSelectionArgs = {strUserId, strFrom, strTo};
        Cursor cursor = this.mDb.query("DaySportData", DaySportDataModel.COLUMNS, strSelection,
                strSelectionArgs, null, null, null);

        while (cursor.moveToNext()) {
            DaySportDataModel model = DaySportDataModel.parse(cursor);
            queryMapModels.put(model.getStartTime(), model);
        }

        cursor.close();

        // Overwrites the caller's entries for these days, including with null for days that have
        // no row, and keeps the caller's other keys.
        mapModels.putAll(queryMapModels);

        // Today's key is built from the current time through remainMillis and the same pattern.
        // The cache overlay below only applies if this string equals a key exactly.
        long lMillis = TimeUtils.remainMillis(System.currentTimeMillis());
        String strCurDateTime = TimeUtils.format(lMillis, "yyyy-MM-dd kk:mm:ss");

        List<String> listDateTimes = new ArrayList<>();
        listDateTimes.addAll(mapModels.keySet());
        // The pattern is fixed-width and starts with the year, so sorting the strings gives
        // chronological order.
        Collections.sort(listDateTimes);

        // Fill missing goals from the next later day that has one
        int intStepsGoal = 10000;
        int intSleepGoal = 80;
        // Walks from the newest key to the oldest and carries the last non-zero goal backwards.
        // For example, days with steps goals 0, 8000, 0 (oldest first) become 8000, 8000, 10000:
        // the newest takes the default and the oldest takes the 8000 carried from the middle day.
        // Null entries are skipped and leave the carried values unchanged.
        for (int i = listDateTimes.size() - 1; i >= 0; i--) {
            String strd = listDateTimes.get(i);

            DaySportDataModel model = mapModels.get(strd);
            if (model == null) {
                continue;
            }

            int inStepsGoal = model.getStepsGoal();
            int inSleepGoal = model.getSleepGoal();

            if (inStepsGoal == 0) {
                model.setStepsGoal(intStepsGoal);
            } else {
                intStepsGoal = inStepsGoal;
            }
            if (inSleepGoal == 0) {
                model.setSleepGoal(intSleepGoal);
            } else {
                intSleepGoal = inSleepGoal;
            }
        }

        // The cached preference values are applied only for the last logged-in user, and only when
        // today is among the returned days.
        if (strUserId.equals(AppPreferencesUtils.getLastLoginUserId(this.mContext))) {
            if (mapModels.containsKey(strCurDateTime)) {
                DaySportDataModel model = mapModels.get(strCurDateTime);
                String strCacheUpdateTime = AppPreferencesUtils.getString(this.mContext, "day_sport_data_cache_update_time");
                // Without a cache timestamp there is nothing to overlay, so the map is returned as
                // is.
                if (StringUtils.isNull(strCacheUpdateTime)) {
                    return mapModels;
                }

                // The cache timestamp and the current time both pass through remainMillis. Equal
                // results mean the cache is current; any difference clears every cache key, so
                // stale values are never overlaid on a later call.
                long lCacheUpdateTime = TimeUtils.getUserZoneMillis(strCacheUpdateTime, "yyyy-MM-dd HH:mm:ss");
                lCacheUpdateTime = TimeUtils.remainMillis(lCacheUpdateTime);
                long lCurTime = TimeUtils.remainMillis(System.currentTimeMillis());

                if (lCacheUpdateTime == lCurTime) {
                    // Today may hold a null placeholder. The new model gets only the start time
                    // and the cached counts, with no user id.
                    if (model == null) {
                        model = new DaySportDataModel();
                    }

                    // The cache wins only if its step count is greater than the stored one, and
                    // then all five activity fields are copied together so they stay consistent
                    // with each other.
                    if (AppPreferencesUtils.getInt(this.mContext, "day_sport_data_cache_steps") > model.getSteps()) {
                        model.setStartTime(strCurDateTime);
                        model.setSteps(AppPreferencesUtils.getInt(this.mContext, "day_sport_data_cache_steps"));
                        model.setDistance(AppPreferencesUtils.getInt(this.mContext, "day_sport_data_cache_distance"));
                        model.setFloor(AppPreferencesUtils.getInt(this.mContext, "day_sport_data_cache_floor"));
                        model.setCalorie(AppPreferencesUtils.getInt(this.mContext, "day_sport_data_cache_calorie"));
                        model.setActivity(AppPreferencesUtils.getInt(this.mContext, "day_sport_data_cache_activity"));
                    }

                    // Stores the model back, which replaces a null placeholder for today.
                    mapModels.put(strCurDateTime, model);
                } else {
                    AppPreferencesUtils.removeKey(this.mContext, "day_sport_data_cache_sync");
                    AppPreferencesUtils.removeKey(this.mContext, "day_sport_data_cache_update_time");
                    AppPreferencesUtils.removeKey(this.mContext, "day_sport_data_cache_steps");
                    AppPreferencesUtils.removeKey(this.mContext, "day_sport_data_cache_distance");
                    AppPreferencesUtils.removeKey(this.mContext, "day_sport_data_cache_floor");
                    AppPreferencesUtils.removeKey(this.mContext, "day_sport_data_cache_calorie");
                    AppPreferencesUtils.removeKey(this.mContext, "day_sport_data_cache_activity");
                }
            }
        }

        return mapModels;
    }

    /**
     * Inserts when no row exists for the user and start time; otherwise merges field groups into
     * the stored row. Returns false if the insert fails or a ParseException occurs before any
     * update. An update returns a row count rather than -1, so every update path returns true.
     */
    public boolean save(DaySportDataModel model) {
        DaySportDataModel oldModel = get(model.getUserId(), model.getStartTime());
        long lRowId = -1;
        if (oldModel == null) {
            lRowId = this.mDb.insert("DaySportData", null, model.toContentValues());
        } else {
            String strUpdateTime = model.getUpdateTime();
            String strOldUpdateTime = oldModel.getUpdateTime();
            String strStepsGoalUpdateTime = model.getStepsGoalUpdateTime();
            String strOldStepsGoalUpdateTime = oldModel.getStepsGoalUpdateTime();
            String strSleepGoalUpdateTime = model.getSleepGoalUpdateTime();
            String strOldSleepGoalUpdateTime = oldModel.getSleepGoalUpdateTime();
            String strSleepUpdateTime = model.getSleepUpdateTime();
            String strOldSleepUpdateTime = oldModel.getSleepUpdateTime();
            try {
                String strWhere = "user_id = ? AND " +
                        "start_time = ?";
                String[] strWhereArgs = new String[]{model.getUserId(), model.getStartTime()};
                // Activity fields change only when the incoming update_time is present and newer
                // (or the stored one is missing) and the step count does not drop. For example,
                // stored 5000 steps and incoming 4000 with a newer time leaves the row unchanged.
                if (!StringUtils.isNull(strUpdateTime) && (StringUtils.isNull(strOldUpdateTime) ||
                        TimeUtils.isLater(strUpdateTime, strOldUpdateTime, "yyyy-MM-dd HH:mm:ss")) && oldModel.getSteps() <= model.getSteps()) {
                    oldModel.setSteps(model.getSteps());
                    oldModel.setDistance(model.getDistance());
                    oldModel.setFloor(model.getFloor());
                    oldModel.setCalorie(model.getCalorie());
                    oldModel.setActivity(model.getActivity());
                    oldModel.setUpdateTime(model.getUpdateTime());

                    // The incoming total active time is added to the "total_active_Time"
                    // preference value rather than replacing the stored total. A stored -99999 is
                    // treated as 0.
                    int inActiveTime = AppPreferencesUtils.getInt(mContext, "total_active_Time");
                    if (inActiveTime == -99999) inActiveTime = 0;
                    int intTotalTime = model.getTotalActiveTime() + inActiveTime;
                    oldModel.setTotalActiveTime(intTotalTime);

                    // The maximum active time only ever grows through this path.
                    if (oldModel.getMaxActiveTime() < model.getMaxActiveTime()) {
                        oldModel.setMaxActiveTime(model.getMaxActiveTime());
                    }
                    lRowId = this.mDb.update("DaySportData", oldModel.toContentValues(), strWhere, strWhereArgs);
                }

                // Applies the steps goal and its timestamp only when the incoming stamp is present
                // and newer than the stored one, or the stored one is missing.
                if (!StringUtils.isNull(strStepsGoalUpdateTime) && (StringUtils.isNull(strOldStepsGoalUpdateTime) ||
                        TimeUtils.isLater(strStepsGoalUpdateTime, strOldStepsGoalUpdateTime, "yyyy-MM-dd HH:mm:ss"))) {
                    oldModel.setStepsGoal(model.getStepsGoal());
                    oldModel.setStepsGoalUpdateTime(strStepsGoalUpdateTime);
                    lRowId = this.mDb.update("DaySportData", oldModel.toContentValues(), strWhere, strWhereArgs);
                }

                // The sleep goal is changed only in memory here; the unconditional update that
                // follows persists it.
                if (!StringUtils.isNull(strSleepGoalUpdateTime) && (StringUtils.isNull(strOldSleepGoalUpdateTime) ||
                        TimeUtils.isLater(strSleepGoalUpdateTime, strOldSleepGoalUpdateTime, "yyyy-MM-dd HH:mm:ss"))) {
                    oldModel.setSleepGoal(model.getSleepGoal());
                    oldModel.setSleepGoalUpdateTime(strSleepGoalUpdateTime);
                }

                // Writes the row whether or not any group changed, so it always runs in the merge
                // path.
                lRowId = this.mDb.update("DaySportData", oldModel.toContentValues(), strWhere, strWhereArgs);

                // The sleep time, sleep quality and sleep timestamp move together under the same
                // newer-timestamp rule.
                if (!StringUtils.isNull(strSleepUpdateTime) && (StringUtils.isNull(strOldSleepUpdateTime) ||
                        TimeUtils.isLater(strSleepUpdateTime, strOldSleepUpdateTime, "yyyy-MM-dd HH:mm:ss"))) {
                    oldModel.setSleepTime(model.getSleepTime());
                    oldModel.setSleepQuality(model.getSleepQuality());

                    oldModel.setSleepUpdateTime(strSleepUpdateTime);
                    lRowId = this.mDb.update("DaySportData", oldModel.toContentValues(), strWhere, strWhereArgs);
                }

                lRowId = this.mDb.update("DaySportData", oldModel.toContentValues(), strWhere, strWhereArgs);
            } catch (ParseException e) {
                LogUtils.e(this.mContext, "时间转换异常", e);
            }
        }

        return (lRowId != -1);
    }

    /**
     * Same merge rules as save, except that each goal group writes itself and the active times are
     * replaced outright rather than summed or compared.
     */
    public boolean saveDS(DaySportDataModel model) {
        DaySportDataModel oldModel = get(model.getUserId(), model.getStartTime());
        long lRowId = -1;
        if (oldModel == null) {
            lRowId = this.mDb.insert("DaySportData", null, model.toContentValues());
        } else {
            String strUpdateTime = model.getUpdateTime();
            String strOldUpdateTime = oldModel.getUpdateTime();
            String strStepsGoalUpdateTime = model.getStepsGoalUpdateTime();
            String strOldStepsGoalUpdateTime = oldModel.getStepsGoalUpdateTime();
            String strSleepGoalUpdateTime = model.getSleepGoalUpdateTime();
            String strOldSleepGoalUpdateTime = oldModel.getSleepGoalUpdateTime();
            String strSleepUpdateTime = model.getSleepUpdateTime();
            String strOldSleepUpdateTime = oldModel.getSleepUpdateTime();
            try {
                String strWhere = "user_id = ? AND " +
                        "start_time = ?";
                String[] strWhereArgs = new String[]{model.getUserId(), model.getStartTime()};
                if (!StringUtils.isNull(strUpdateTime) && (StringUtils.isNull(strOldUpdateTime) ||
                        TimeUtils.isLater(strUpdateTime, strOldUpdateTime, "yyyy-MM-dd HH:mm:ss")) && oldModel.getSteps() <= model.getSteps()) {
                    oldModel.setSteps(model.getSteps());
                    oldModel.setDistance(model.getDistance());
                    oldModel.setFloor(model.getFloor());
                    oldModel.setCalorie(model.getCalorie());
                    oldModel.setActivity(model.getActivity());
                    oldModel.setUpdateTime(model.getUpdateTime());
                    lRowId = this.mDb.update("DaySportData", oldModel.toContentValues(), strWhere, strWhereArgs);
                }

                if (!StringUtils.isNull(strStepsGoalUpdateTime) && (StringUtils.isNull(strOldStepsGoalUpdateTime) ||
                        TimeUtils.isLater(strStepsGoalUpdateTime, strOldStepsGoalUpdateTime, "yyyy-MM-dd HH:mm:ss"))) {
                    oldModel.setStepsGoal(model.getStepsGoal());
                    oldModel.setStepsGoalUpdateTime(strStepsGoalUpdateTime);
                    lRowId = this.mDb.update("DaySportData", oldModel.toContentValues(), strWhere, strWhereArgs);
                }

                if (!StringUtils.isNull(strSleepGoalUpdateTime) && (StringUtils.isNull(strOldSleepGoalUpdateTime) ||
                        TimeUtils.isLater(strSleepGoalUpdateTime, strOldSleepGoalUpdateTime, "yyyy-MM-dd HH:mm:ss"))) {
                    oldModel.setSleepGoal(model.getSleepGoal());
                    oldModel.setSleepGoalUpdateTime(strSleepGoalUpdateTime);
                    lRowId = this.mDb.update("DaySportData", oldModel.toContentValues(), strWhere, strWhereArgs);
                }

                if (!StringUtils.isNull(strSleepUpdateTime) && (StringUtils.isNull(strOldSleepUpdateTime) ||
                        TimeUtils.isLater(strSleepUpdateTime, strOldSleepUpdateTime, "yyyy-MM-dd HH:mm:ss"))) {
                    oldModel.setSleepTime(model.getSleepTime());
                    oldModel.setSleepQuality(model.getSleepQuality());

                    oldModel.setSleepUpdateTime(strSleepUpdateTime);
                    lRowId = this.mDb.update("DaySportData", oldModel.toContentValues(), strWhere, strWhereArgs);
                }
                // These two values are copied even when every timestamp check above rejected the
                // incoming data.
                oldModel.setMaxActiveTime(model.getMaxActiveTime());
                oldModel.setTotalActiveTime(model.getTotalActiveTime());
                lRowId = this.mDb.update("DaySportData", oldModel.toContentValues(), strWhere, strWhereArgs);
            } catch (ParseException e) {
                LogUtils.e(this.mContext, "时间转换异常", e);
            }
        }

        return (lRowId != -1);
    }

    /**
     * Runs all saves in one transaction and stops at the first failure. The transaction is marked
     * successful only if every save succeeded, so endTransaction otherwise rolls all of them back.
     * An empty list returns true.
     */
    public boolean save(List<DaySportDataModel> listModels) {
        boolean blnIsSuccess = true;
        try {
            this.mDb.beginTransaction();
            for (DaySportDataModel model : listModels) {
                blnIsSuccess = save(model);
                if (!blnIsSuccess) {
                    break;
                }
            }

            if (blnIsSuccess) {
                this.mDb.setTransactionSuccessful();
            }
        } finally {
            this.mDb.endTransaction();
        }
        return blnIsSuccess;
    }

    /**
     * Stamps update_time on every row of the user in [strFrom, strTo). Because the save merge
     * compares timestamps, this decides which later incoming data will be accepted.
     */
    public void updateUpdateTime(String strUserId, String strFrom, String strTo, String strUpdateTime) {
        String strWhereClause = "user_id = ? AND " +
                "start_time >= ? AND " +
                "start_time < ?";
        String[] strWhereArgs = {strUserId, strFrom, strTo};
        ContentValues values = new ContentValues();
        values.put("update_time", strUpdateTime);

        try {
            this.mDb.beginTransaction();

            this.mDb.update("DaySportData", values, strWhereClause, strWhereArgs);

            this.mDb.setTransactionSuccessful();
        } finally {
            this.mDb.endTransaction();
        }
    }

    /**
     * Same half-open range stamping as updateUpdateTime, for steps_goal_update_time.
     */
    public void updateStepsGoalUpdateTime(String strUserId, String strFrom, String strTo, String strStepsGoalUpdateTime) {
        String strWhereClause = "user_id = ? AND " +
                "start_time >= ? AND " +
                "start_time < ?";
        String[] strWhereArgs = {strUserId, strFrom, strTo};
        ContentValues values = new ContentValues();
        values.put("steps_goal_update_time", strStepsGoalUpdateTime);

        try {
            this.mDb.beginTransaction();

            this.mDb.update("DaySportData", values, strWhereClause, strWhereArgs);

            this.mDb.setTransactionSuccessful();
        } finally {
            this.mDb.endTransaction();
        }
    }

    /**
     * Same range stamping for sleep_goal_update_time.
     */
    public void updateSleepGoalUpdateTime(String strUserId, String strFrom, String strTo, String strSleepGoalUpdateTime) {
        String strWhereClause = "user_id = ? AND " +
                "start_time >= ? AND " +
                "start_time < ?";
        String[] strWhereArgs = {strUserId, strFrom, strTo};
        ContentValues values = new ContentValues();
        values.put("sleep_goal_update_time", strSleepGoalUpdateTime);

        try {
            this.mDb.beginTransaction();

            this.mDb.update("DaySportData", values, strWhereClause, strWhereArgs);

            this.mDb.setTransactionSuccessful();
        } finally {
            this.mDb.endTransaction();
        }
    }

    /**
     * Writes the steps_goal column to intStepGoal for the user's rows in [strFrom, strTo) and
     * leaves the sleep columns untouched.
     */
    public void updateSleepGoalData(String strUserId, String strFrom, String strTo, int intStepGoal) {
        String strWhereClause = "user_id = ? AND " +
                "start_time >= ? AND " +
                "start_time < ? ";
        String[] strWhereArgs = {strUserId, strFrom, strTo};
        ContentValues values = new ContentValues();
        values.put("steps_goal", intStepGoal);

        try {
            this.mDb.beginTransaction();

            this.mDb.update("DaySportData", values, strWhereClause, strWhereArgs);

            this.mDb.setTransactionSuccessful();
        } finally {
            this.mDb.endTransaction();
        }
    }

    /**
     * An open-ended variant: every row from strFrom onward gets the new steps_goal.
     */
    public void updateSleepGoalData(String strUserId, String strFrom, int intStepGoal) {
        String strWhereClause = "user_id = ? AND " +
                "start_time >= ? ";
        String[] strWhereArgs = {strUserId, strFrom};
        ContentValues values = new ContentValues();
        values.put("steps_goal", intStepGoal);

        try {
            this.mDb.beginTransaction();

            this.mDb.update("DaySportData", values, strWhereClause, strWhereArgs);

            this.mDb.setTransactionSuccessful();
        } finally {
            this.mDb.endTransaction();
        }
    }

    /**
     * Same range stamping for sleep_update_time.
     */
    public void updateSleepUpdateTime(String strUserId, String strFrom, String strTo, String strSleepUpdateTime) {
        String strWhereClause = "user_id = ? AND " +
                "start_time >= ? AND " +
                "start_time < ?";
        String[] strWhereArgs = {strUserId, strFrom, strTo};
        ContentValues values = new ContentValues();
        values.put("sleep_update_time", strSleepUpdateTime);

        try {
            this.mDb.beginTransaction();

            this.mDb.update("DaySportData", values, strWhereClause, strWhereArgs);

            this.mDb.setTransactionSuccessful();
        } finally {
            this.mDb.endTransaction();
        }
    }

    /**
     * Loads or creates the row for a "yyyy-MM-dd" day, sets both goals with fresh timestamps and
     * passes the result to save. A new row is inserted as built; an existing row is then merged,
     * where the fresh stamps let the goal groups pass the newer-timestamp check. On a
     * ParseException nothing is saved.
     */
    public void updateGoalData(String strUserId, String strDate, int intSleepGoal, int intStepGoal) {
        try {
            String strStartTime = TimeUtils.format(strDate, "yyyy-MM-dd", "yyyy-MM-dd kk:mm:ss");
            DaySportDataModel dsd = get(strUserId, strStartTime);
            if (dsd == null) {
                dsd = new DaySportDataModel();
                dsd.setUserId(strUserId);
                dsd.setStartTime(strStartTime);
            }
            // Both goal stamps come from the current user-zone time, so they are normally later
            // than any stored stamp, which is what save requires before it applies the new goals.
            dsd.setStepsGoalUpdateTime(TimeUtils.getCurUserZoneDateTimeString());
            dsd.setSleepGoalUpdateTime(TimeUtils.getCurUserZoneDateTimeString());
            dsd.setStepsGoal(intStepGoal);
            dsd.setSleepGoal(intSleepGoal);
            save(dsd);
        } catch (ParseException e) {
            e.printStackTrace();
        }


    }

    /**
     * Finds the latest row at or before strTime with a positive steps goal and returns that goal,
     * or 10000 when no such row exists. All columns are selected so that DaySportDataModel.parse
     * can read the row.
     */
    public int getNearDayStepGoalData(String strUserId, String strTime) {
        int intGoal = 10000;
        String strWhereClause = "user_id = ? AND " +
                "start_time <= ? AND " +
                "steps_goal > 0 ";
        String[] strWhereArgs = {strUserId, strTime};
        String orderBy = "start_time DESC ";
        Cursor cursor = this.mDb.query("DaySportData", null, strWhereClause, strWhereArgs,
                null, null, orderBy, "1");

        if (cursor.moveToFirst()) {
            DaySportDataModel dsd = DaySportDataModel.parse(cursor);
            intGoal = dsd.getStepsGoal();
        }
        cursor.close();
        return intGoal;
    }

}

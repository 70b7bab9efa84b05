/*
 * Maps one row of the DaySportData SQLite table to an object and back. A row is a per-user,
 * per-start-time record of steps, distance, floors, calories, activity, active times, step and
 * sleep goals and sleep figures. CREATE_TABLE builds the schema, toContentValues packs every
 * persisted field for insert or update, and parse rebuilds an instance from the columns present in
 * a cursor's current row. The step goal and the sleep goal each carry their own TEXT update-time
 * column beside the value, and sleep time and quality share one.
 */
package com.valdatec.app.db.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.valdatec.app.util.LogUtils;

public class DaySportDataModel extends AbstractModel<DaySportDataModel> {

    public static final String TABLE_NAME = "DaySportData";

    /**
     * Stored as TEXT, as are all the time columns here; this class never parses or compares them,
     * so their format is whatever the caller writes.
     */
    public static final String UPDATE_TIME = "update_time";
    public static final String USER_ID = "user_id";
    public static final String START_TIME = "start_time";
    public static final String STEPS = "steps";
    public static final String DISTANCE = "distance";
    public static final String FLOOR = "floor";
    public static final String CALORIE = "calorie";
    public static final String ACTIVITY = "activity";
    public static final String TOTAL_ACTIVE_TIME = "total_active_time";
    public static final String MAX_ACTIVE_TIME = "max_active_time";

    //步数目标
    public static final String STEPS_GOAL_UPDATE_TIME = "steps_goal_update_time";
    public static final String STEPS_GOAL = "steps_goal";
    //睡眠目标
    public static final String SLEEP_GOAL_UPDATE_TIME = "sleep_goal_update_time";
    public static final String SLEEP_GOAL = "sleep_goal";
    //睡眠时间
    public static final String SLEEP_UPDATE_TIME = "sleep_update_time";
    public static final String SLEEP_TIME = "sleep_time";
    //睡眠质量
    public static final String SLEEP_QUALITY = "sleep_quality";

    /**
     * The 17 persisted columns, all but _id, in the order toContentValues writes them; passing
     * this as a projection lets parse fill every field.
     */
    public static final String[] COLUMNS = {
            UPDATE_TIME, USER_ID, START_TIME, STEPS, DISTANCE, FLOOR,
            CALORIE, ACTIVITY, TOTAL_ACTIVE_TIME, MAX_ACTIVE_TIME,
            STEPS_GOAL_UPDATE_TIME, STEPS_GOAL,
            SLEEP_GOAL_UPDATE_TIME, SLEEP_GOAL,
            SLEEP_UPDATE_TIME, SLEEP_TIME, SLEEP_QUALITY
    };

    /**
     * IF NOT EXISTS lets this run on every open without error. user_id and start_time are NOT NULL
     * with no default, so both must be set before insert, while the update-time TEXT columns
     * accept NULL. Every INTEGER column is NOT NULL with default 0, a default that applies only
     * when a write leaves the column out, which toContentValues never does.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + UPDATE_TIME + " TEXT, "
            + USER_ID + " TEXT NOT NULL, "
            + START_TIME + " TEXT NOT NULL, "
            + STEPS + " INTEGER NOT NULL DEFAULT 0, "
            + DISTANCE + " INTEGER NOT NULL DEFAULT 0, "
            + FLOOR + " INTEGER NOT NULL DEFAULT 0, "
            + CALORIE + " INTEGER NOT NULL DEFAULT 0, "
            + ACTIVITY + " INTEGER NOT NULL DEFAULT 0, "
            + TOTAL_ACTIVE_TIME + " INTEGER NOT NULL DEFAULT 0, "
            + MAX_ACTIVE_TIME + " INTEGER NOT NULL DEFAULT 0, "
            + STEPS_GOAL_UPDATE_TIME + " TEXT, "
            + STEPS_GOAL + " INTEGER NOT NULL DEFAULT 0, "
            + SLEEP_GOAL_UPDATE_TIME + " TEXT, "
            + SLEEP_GOAL + " INTEGER NOT NULL DEFAULT 0, "
            + SLEEP_UPDATE_TIME + " TEXT, "
            + SLEEP_TIME + " INTEGER NOT NULL DEFAULT 0, "
            + SLEEP_QUALITY + " INTEGER NOT NULL DEFAULT 0"
            + ");";

    /**
     * Nullable in the table, unlike mUserId and mStartTime, which must be non-null on insert.
     */
    private String mUpdateTime;

    private String mUserId;

    private String mStartTime;

    private int mSteps;

    private int mDistance;

    private int mFloor;

    private int mCalorie;

    private int mActivity;

    private int mTotalActiveTime;

    private int maxActiveTime;

    /**
     * Goal values are stored apart from their update times (mStepsGoalUpdateTime,
     * mSleepGoalUpdateTime), so setting a goal leaves its time field unchanged and callers must
     * set both.
     */
    private int mStepsGoal;

    private int mSleepGoal;

    private String mStepsGoalUpdateTime;

    private String mSleepGoalUpdateTime;

    /**
     * Sleep time and sleep quality share the single update time mSleepUpdateTime; quality has no
     * time column of its own.
     */
    private int mSleepTime;

    private int mSleepQuality;

    private String mSleepUpdateTime;

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String strUserId) {
        this.mUserId = strUserId;
    }

    public String getUpdateTime() {
        return mUpdateTime;
    }

    public void setUpdateTime(String strUpdateTime) {
        this.mUpdateTime = strUpdateTime;
    }

    public String getStartTime() {
        return mStartTime;
    }

    public void setStartTime(String strStartTime) {
        this.mStartTime = strStartTime;
    }

    public int getSteps() {
        return mSteps;
    }

    public void setSteps(int iSteps) {
        this.mSteps = iSteps;
    }

    public int getDistance() {
        return mDistance;
    }

    public void setDistance(int iDistance) {
        this.mDistance = iDistance;
    }

    public int getFloor() {
        return mFloor;
    }

    public void setFloor(int iFloor) {
        this.mFloor = iFloor;
    }

    public int getCalorie() {
        return mCalorie;
    }

    public void setCalorie(int iCalorie) {
        this.mCalorie = iCalorie;
    }

    public int getActivity() {
        return mActivity;
    }

    public void setActivity(int iActivity) {
        this.mActivity = iActivity;
    }


    public int getTotalActiveTime() {
        return mTotalActiveTime;
    }

    public void setTotalActiveTime(int iTotalActiveTime) {
        this.mTotalActiveTime = iTotalActiveTime;
    }

    public int getMaxActiveTime() {
        return maxActiveTime;
    }

    public void setMaxActiveTime(int iMaxActiveTime) {
        this.maxActiveTime = iMaxActiveTime;
    }

    public int getStepsGoal() {
        return mStepsGoal;
    }

    public void setStepsGoal(int iStepsGoal) {
        this.mStepsGoal = iStepsGoal;
    }

    public int getSleepGoal() {
        return mSleepGoal;
    }

    public void setSleepGoal(int iSleepGoal) {
        this.mSleepGoal = iSleepGoal;
    }

    public String getStepsGoalUpdateTime() {
        return mStepsGoalUpdateTime;
    }

    public void setStepsGoalUpdateTime(String strStepsGoalUpdateTime) {
        this.mStepsGoalUpdateTime = strStepsGoalUpdateTime;
    }

    public String getSleepGoalUpdateTime() {
        return mSleepGoalUpdateTime;
    }

    public void setSleepGoalUpdateTime(String strSleepGoalUpdateTime) {
        this.mSleepGoalUpdateTime = strSleepGoalUpdateTime;
    }

    public int getSleepTime() {
        return mSleepTime;
    }

    public void setSleepTime(int iSleepTime) {
        this.mSleepTime = iSleepTime;
    }

    public int getSleepQuality() {
        return mSleepQuality;
    }

    public void setSleepQuality(int iSleepQuality) {
        this.mSleepQuality = iSleepQuality;
    }

    public String getSleepUpdateTime() {
        return mSleepUpdateTime;
    }

    public void setSleepUpdateTime(String strSleepUpdateTime) {
        this.mSleepUpdateTime = strSleepUpdateTime;
    }

    /**
     * Always writes all 17 columns, so an update from this object overwrites every stored value,
     * including goals and sleep data left at 0 or null in the instance. To change only some
     * fields, start from a parse of the full row. _id is left out so inserts get a generated key.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(UPDATE_TIME, mUpdateTime);
        values.put(USER_ID, mUserId);
        values.put(START_TIME, mStartTime);
        values.put(STEPS, mSteps);
        values.put(DISTANCE, mDistance);
        values.put(FLOOR, mFloor);
        values.put(CALORIE, mCalorie);
        values.put(ACTIVITY, mActivity);
        values.put(TOTAL_ACTIVE_TIME, mTotalActiveTime);
        values.put(MAX_ACTIVE_TIME, maxActiveTime);

        // Each goal and sleep value is written beside its update-time column; when adding columns,
        // keep each key paired with its matching field here and in parse.
        values.put(STEPS_GOAL_UPDATE_TIME, mStepsGoalUpdateTime);
        values.put(STEPS_GOAL, mStepsGoal);

        values.put(SLEEP_GOAL_UPDATE_TIME, mSleepGoalUpdateTime);
        values.put(SLEEP_GOAL, mSleepGoal);

        values.put(SLEEP_UPDATE_TIME, mSleepUpdateTime);
        values.put(SLEEP_TIME, mSleepTime);
        values.put(SLEEP_QUALITY, mSleepQuality);
        return values;
    }

    /**
     * Returns null, after logging, only for a null cursor. Otherwise it returns a new instance
     * filled from the current row, which the caller must already have moved to, for example with
     * moveToFirst; the cursor is neither moved nor closed here.
     */
    public static DaySportDataModel parse(Cursor cursor) {
        DaySportDataModel sportDataInfo = null;
        if (cursor == null) {
            LogUtils.e(null, "参数cursor不能为空", null);
        } else {
            sportDataInfo = new DaySportDataModel();
            // Each lookup is by name and skipped on -1, so partial projections work. A cursor
            // projecting only user_id, start_time and steps, with row values u1, a time string and
            // 5000, gives a model with those three set, the other integers 0 and the remaining
            // time strings null.
            int index = cursor.getColumnIndex(UPDATE_TIME);
            if (index != -1) {
                sportDataInfo.setUpdateTime(cursor.getString(index));
            }

            index = cursor.getColumnIndex(USER_ID);
            if (index != -1) {
                sportDataInfo.setUserId(cursor.getString(index));
            }

            index = cursor.getColumnIndex(START_TIME);
            if (index != -1) {
                sportDataInfo.setStartTime(cursor.getString(index));
            }

            index = cursor.getColumnIndex(STEPS);
            if (index != -1) {
                sportDataInfo.setSteps(cursor.getInt(index));
            }

            index = cursor.getColumnIndex(DISTANCE);
            if (index != -1) {
                sportDataInfo.setDistance(cursor.getInt(index));
            }

            index = cursor.getColumnIndex(FLOOR);
            if (index != -1) {
                sportDataInfo.setFloor(cursor.getInt(index));
            }

            index = cursor.getColumnIndex(CALORIE);
            if (index != -1) {
                sportDataInfo.setCalorie(cursor.getInt(index));
            }

            index = cursor.getColumnIndex(ACTIVITY);
            if (index != -1) {
                sportDataInfo.setActivity(cursor.getInt(index));
            }

            index = cursor.getColumnIndex(TOTAL_ACTIVE_TIME);
            if (index != -1) {
                sportDataInfo.setTotalActiveTime(cursor.getInt(index));
            }

            index = cursor.getColumnIndex(MAX_ACTIVE_TIME);
            if (index != -1) {
                sportDataInfo.setMaxActiveTime(cursor.getInt(index));
            }

            // TEXT columns are read with getString and INTEGER columns with getInt, matching the
            // types declared in CREATE_TABLE.
            index = cursor.getColumnIndex(STEPS_GOAL_UPDATE_TIME);
            if (index != -1) {
                sportDataInfo.setStepsGoalUpdateTime(cursor.getString(index));
            }

            index = cursor.getColumnIndex(STEPS_GOAL);
            if (index != -1) {
                sportDataInfo.setStepsGoal(cursor.getInt(index));
            }

            index = cursor.getColumnIndex(SLEEP_GOAL_UPDATE_TIME);
            if (index != -1) {
                sportDataInfo.setSleepGoalUpdateTime(cursor.getString(index));
            }

            index = cursor.getColumnIndex(SLEEP_GOAL);
            if (index != -1) {
                sportDataInfo.setSleepGoal(cursor.getInt(index));
            }

            index = cursor.getColumnIndex(SLEEP_UPDATE_TIME);
            if (index != -1) {
                sportDataInfo.setSleepUpdateTime(cursor.getString(index));
            }

            index = cursor.getColumnIndex(SLEEP_TIME);
            if (index != -1) {
                sportDataInfo.setSleepTime(cursor.getInt(index));
            }

            index = cursor.getColumnIndex(SLEEP_QUALITY);
            if (index != -1) {
                sportDataInfo.setSleepQuality(cursor.getInt(index));
            }

        }
        return sportDataInfo;
    }

}

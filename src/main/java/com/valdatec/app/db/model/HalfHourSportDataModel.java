/*
 * Maps one row of the HalfHourSportData table, a user's step, distance, floor, calorie and
 * activity counts for a given start time, to a Java object and back. toContentValues produces the
 * column-keyed map for writing, and parse rebuilds an instance from a query Cursor. Both use the
 * same column-name constants as CREATE_TABLE and COLUMNS.
 */
package com.valdatec.app.db.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.valdatec.app.util.LogUtils;

public class HalfHourSportDataModel extends AbstractModel<HalfHourSportDataModel> {

	public static final String TABLE_NAME = "HalfHourSportData";

	public static final String UPDATE_TIME = "update_time";
	public static final String USER_ID = "user_id";
	public static final String START_TIME = "start_time";
	public static final String STEPS = "steps";
	public static final String DISTANCE = "distance";
	public static final String FLOOR = "floor";
	public static final String CALORIE = "calorie";
	public static final String ACTIVITY = "activity";

	/**
	 * All count columns are INTEGER NOT NULL with a default of 0. user_id and start_time are NOT
	 * NULL TEXT with no default, so any insert must supply both, while update_time is the only
	 * column besides these that accepts null.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" //
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "//
			+ UPDATE_TIME + " TEXT, "//
			+ USER_ID + " TEXT NOT NULL, "//
			+ START_TIME + " TEXT NOT NULL, "//
			+ STEPS + " INTEGER NOT NULL DEFAULT 0, "//
			+ DISTANCE + " INTEGER NOT NULL DEFAULT 0, "//
			+ FLOOR + " INTEGER NOT NULL DEFAULT 0, "//
			+ CALORIE + " INTEGER NOT NULL DEFAULT 0, "//
			+ ACTIVITY + " INTEGER NOT NULL DEFAULT 0" + ");";

	/**
	 * A projection without _id, which parse handles because it looks each column up by name.
	 */
	public static final String[] COLUMNS = {// 数据库表字段列表
			UPDATE_TIME, USER_ID, START_TIME, STEPS, DISTANCE, FLOOR, CALORIE, ACTIVITY };

	private String mUpdateTime;// 更新时间
	private String mStartTime;// 开始时间
	private int mSteps;// 步数
	private int mDistance;// 距离
	private int mFloor;// 楼层
	private int mCalorie;// 热量
	private int mActivity;// 活动度
	private String mUserId;// 用户id

	public String getUpdateTime() {
		return mUpdateTime;
	}

	public void setUpdateTime(String strUpdateTime) {
		mUpdateTime = strUpdateTime;
	}

	public String getStartTime() {
		return mStartTime;
	}

	public void setStartTime(String strStartTime) {
		mStartTime = strStartTime;
	}

	public int getSteps() {
		return mSteps;
	}

	public void setSteps(int iSteps) {
		mSteps = iSteps;
	}

	public int getDistance() {
		return mDistance;
	}

	public void setDistance(int iDistance) {
		mDistance = iDistance;
	}

	public int getFloor() {
		return mFloor;
	}

	public void setFloor(int iFloor) {
		mFloor = iFloor;
	}

	public int getCalorie() {
		return mCalorie;
	}

	public void setCalorie(int iCalorie) {
		mCalorie = iCalorie;
	}

	public int getActivity() {
		return mActivity;
	}

	public void setActivity(int iActivity) {
		mActivity = iActivity;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String strUserId) {
		mUserId = strUserId;
	}

	/**
	 * Writes all eight columns, so values left unset are stored as Java defaults. For the counts
	 * that is 0, which matches the table default, but for mUserId or mStartTime it is null, which
	 * the NOT NULL columns reject.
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
		return values;
	}

	/**
	 * Each column is found by name with getColumnIndex, so the projection's column order does not
	 * matter. A column absent from it yields -1 and the field keeps 0 or null. The cursor is read
	 * at its current position and is not advanced.
	 */
	public static HalfHourSportDataModel parse(Cursor cursor) {
		if (cursor == null) {
			LogUtils.e(null, "参数cursor不能为空", null);
			return null;
		}

		HalfHourSportDataModel model = new HalfHourSportDataModel();
		int index = cursor.getColumnIndex(UPDATE_TIME);
		if (index != -1) {
			model.setUpdateTime(cursor.getString(index));
		}
		index = cursor.getColumnIndex(USER_ID);
		if (index != -1) {
			model.setUserId(cursor.getString(index));
		}
		index = cursor.getColumnIndex(START_TIME);
		if (index != -1) {
			model.setStartTime(cursor.getString(index));
		}
		index = cursor.getColumnIndex(STEPS);
		if (index != -1) {
			model.setSteps(cursor.getInt(index));
		}
		index = cursor.getColumnIndex(DISTANCE);
		if (index != -1) {
			model.setDistance(cursor.getInt(index));
		}
		index = cursor.getColumnIndex(FLOOR);
		if (index != -1) {
			model.setFloor(cursor.getInt(index));
		}
		index = cursor.getColumnIndex(CALORIE);
		if (index != -1) {
			model.setCalorie(cursor.getInt(index));
		}
		index = cursor.getColumnIndex(ACTIVITY);
		if (index != -1) {
			model.setActivity(cursor.getInt(index));
		}
		return model;
	}

}

/*
 * Holds one row of the NewUpdateTime table and converts it in both directions between the database
 * and Java. The row is a per-user record of several sync and upload timestamps, all kept as text.
 * CREATE_TABLE defines the table, and COLUMNS names the six data columns a query can project.
 * toContentValues turns the fields into a ContentValues for an insert or update, and parse
 * rebuilds an object from the current row of a Cursor. Only the user ID column is NOT NULL, and
 * the autoincrement _id column is left to SQLite and never read into the object.
 */
package com.valdatec.app.db.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.valdatec.app.util.LogUtils;

/**
 * 同步时间相关表实体类
 */
public class UpdateTimeModel extends AbstractModel<UpdateTimeModel> {
	// 表名
	public static final String TABLE_NAME = "NewUpdateTime";
	// 字段
	// 用户ID
	public static final String USER_ID = "user_id";
	// 用户7日榜更新时间
	public static final String SEVEN_DAY_RANKING_UPDATE_TIME = "sevendayranking_updatetime";
	// 用户的7日榜最新记录的更新时间
	public static final String SEVEN_DAY_RANKING_CUR_UTC_TIME = "sevendayranking_curtime";
	// 活动参数更新时间
	public static final String ACTIVE_TIME_UPDATE_TIME = "activetime_updatetime";
	// 详细数据表、睡眠详情、统计数据表统一更新时间
	public static final String DETAIL_UPDATE_TIME = "detail_update_time";
	// 计步上传时间
	public static final String PED_LAST_UPDATE_TIME = "ped_last_upload_time";

	// Columns
	public static final String COLUMNS[] = {USER_ID, SEVEN_DAY_RANKING_UPDATE_TIME,
			SEVEN_DAY_RANKING_CUR_UTC_TIME, ACTIVE_TIME_UPDATE_TIME, DETAIL_UPDATE_TIME,PED_LAST_UPDATE_TIME};

	// SQL create语句
	public static final String CREATE_TABLE =
		"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
		"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
		USER_ID  + " TEXT NOT NULL, " +
		SEVEN_DAY_RANKING_UPDATE_TIME + " TEXT, " +
		SEVEN_DAY_RANKING_CUR_UTC_TIME + " TEXT, " +
		ACTIVE_TIME_UPDATE_TIME + " TEXT, " +
		DETAIL_UPDATE_TIME + " TEXT, " +
		PED_LAST_UPDATE_TIME + " TEXT " +
		"); ";
		
	// 成员变量
	// 用户ID
	private String mUserId;
	// 用户7日榜更新时间
	private String mSevenRankingUpdateTime;
	// 用户的7日榜最新记录的更新时间
	private String mSevenRankingCurUTCTime;
	// 活动参数更新时间
	private String mActivityTimeUpdateTime;
	// 详细数据表、睡眠详情、统计数据表统一更新时间
	private String mDetailUpdateTime;
	// 计步上传时间
	private String mPedUploadTime;

	/**
	 * 获得用户ID
	 */
	public String getUserId() {
		// Null until it is set or until parse finds a user_id column, and an insert made while it
		// is still null is rejected by the NOT NULL constraint on that column.
		return mUserId;
	}

	/**
	 * 设定用户ID
	 */
	public void setUserId(String mUserId) {
		this.mUserId = mUserId;
	}

	/**
	 * 获得用户7日榜更新时间
	 */
	public String getSevenRankingUpdateTime() {
		return mSevenRankingUpdateTime;
	}

	/**
	 * 设定用户7日榜更新时间
	 */
	public void setSevenRankingUpdateTime(String mSevenRankingUpdateTime) {
		this.mSevenRankingUpdateTime = mSevenRankingUpdateTime;
	}

	/**
	 * 获得当前获取的七日榜最新的一个序号对应日期更新时间
	 */
	public String getSevenRankingCurUTCTime() {
		return mSevenRankingCurUTCTime;
	}

	/**
	 * 设定当前获取的七日榜最新的一个序号对应日期更新时间
	 */
	public void setSevenRankingCurUTCTime(String mSevenRankingUTCTime) {
		this.mSevenRankingCurUTCTime = mSevenRankingUTCTime;
	}

	/**
	 * 获得活动参数更新时间
	 */
	public String getActivityTimeUpdateTime() {
		return mActivityTimeUpdateTime;
	}

	/**
	 * 设定活动参数更新时间
	 */
	public void setActivityTimeUpdateTime(String mActivityTimeUpdateTime) {
		this.mActivityTimeUpdateTime = mActivityTimeUpdateTime;
	}

	/**
	 * 获得详细数据表、睡眠详情、统计数据表统一更新时间
	 */
	public String getDetailUpdateTime() {
		return mDetailUpdateTime;
	}

	/**
	 * 设定详细数据表、睡眠详情、统计数据表统一更新时间
	 */
	public void setDetailUpdateTime(String mDetailUpdateTime) {
		this.mDetailUpdateTime = mDetailUpdateTime;
	}

	/**
	 * 获得计步上传时间
	 */
	public String getPedUploadTime() {
		return mPedUploadTime;
	}

	/**
	 * 计步上传时间
	 */
	public void setPedUploadTime(String mPedUploadTime) {
		this.mPedUploadTime = mPedUploadTime;
	}

	/**
	 * Overrides the AbstractModel hook, and the map keys are the same column constants used in
	 * CREATE_TABLE and COLUMNS, so the three stay in step.
	 */
	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		// Every field is put, null ones included, so an update built from this map sets each time
		// column the object never received to NULL instead of leaving the stored value alone.
		values.put(USER_ID, mUserId);
		values.put(SEVEN_DAY_RANKING_UPDATE_TIME, mSevenRankingUpdateTime);
		values.put(SEVEN_DAY_RANKING_CUR_UTC_TIME, mSevenRankingCurUTCTime);
		values.put(ACTIVE_TIME_UPDATE_TIME, mActivityTimeUpdateTime);
		values.put(DETAIL_UPDATE_TIME, mDetailUpdateTime);
		values.put(PED_LAST_UPDATE_TIME, mPedUploadTime);
		return values;
	}

	/**
	 * Reads only the row the cursor is on now and never moves or closes it, so the caller must
	 * position the cursor first and still owns it afterwards.
	 */
	public static UpdateTimeModel parse(Cursor cursor) {
		// A null cursor gives null rather than an empty model, so callers must check the result
		// before use.
		if (cursor == null) {
			LogUtils.e(null, "参数cursor不能为空", null);
			return null;
		}
		UpdateTimeModel model = new UpdateTimeModel();
		int index = -1;

		// getColumnIndex gives -1 when the query did not select that column, and the field then
		// keeps its default null; for example, a projection of only user_id and detail_update_time
		// yields a model whose other four times are null.
		index = cursor.getColumnIndex(USER_ID);
		if (index != -1) {
			model.setUserId(cursor.getString(index));
		}
		index = cursor.getColumnIndex(SEVEN_DAY_RANKING_UPDATE_TIME);
		if (index != -1) {
			model.setSevenRankingUpdateTime(cursor.getString(index));
		}
		index = cursor.getColumnIndex(SEVEN_DAY_RANKING_CUR_UTC_TIME);
		if (index != -1) {
			model.setSevenRankingCurUTCTime(cursor.getString(index));
		}
		index = cursor.getColumnIndex(ACTIVE_TIME_UPDATE_TIME);
		if (index != -1) {
			model.setActivityTimeUpdateTime(cursor.getString(index));
		}
		index = cursor.getColumnIndex(DETAIL_UPDATE_TIME);
		if (index != -1) {
			model.setDetailUpdateTime(cursor.getString(index));
		}
		index = cursor.getColumnIndex(PED_LAST_UPDATE_TIME);
		if (index != -1) {
			model.setPedUploadTime(cursor.getString(index));
		}

		return model;
	}

}

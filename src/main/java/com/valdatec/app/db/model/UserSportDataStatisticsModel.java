/*
 * Maps one row of the UserSportDataStatistics table, a user's activity summary, to and from the
 * database. The row holds when activity began, how many days it has run, average daily steps,
 * area, friend count, mutual friend IDs, and the best day and best week for both steps and floors
 * with their dates. CREATE_TABLE defines eighteen data columns beside _id, and COLUMNS lists the
 * same eighteen for projections. toContentValues writes every field for an insert or update, and
 * parse fills a new object from the current Cursor row. Dates are kept as text and counts as
 * integers, and each integer column is NOT NULL DEFAULT 0.
 */
package com.valdatec.app.db.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.valdatec.app.util.LogUtils;

/**
 * 个人统计数据表实体类
 */
public class UserSportDataStatisticsModel extends AbstractModel<UserSportDataStatisticsModel> {
	
	// 表名
	public static final String TABLE_NAME = "UserSportDataStatistics";
	
	// 字段
	// 插入数据时间
	public static final String UPDATE_TIME = "update_time";
	// 用户ID
	public static final String USER_ID = "user_id";
	// 运动开始时间
	public static final String SPORT_START_TIME = "sport_start_time";
	// 持续天数
	public static final String LAST_DAYS = "last_days";
	// 日均步数
	public static final String AVG_DAY_STEPS = "avg_day_steps"; 
	// 地区
	public static final String AREA = "area";
	// 好友总数
	public static final String FRIENDS_NUM = "friends_num";
	// 共同好友
	public static final String MUTUAL_FRIENDS_IDS = "mutual_friends_ids";	
	// 最大日步数值对应日期
	public static final String MAX_DAY_STEPS_DATE = "max_day_steps_date";
	// 最大日步数值
	public static final String MAX_DAY_STEPS_VALUE = "max_day_steps_value";
	// 最大周步数周开始日期
	public static final String MAX_WEEK_STEPS_START = "max_week_steps_start";	
	// 最大周步数周结束日期
	public static final String MAX_WEEK_STEPS_OVER = "max_week_steps_over";	
	// 最大周步数步数值
	public static final String MAX_WEEK_STEPS_VALUE = "max_week_steps_value";
	// 最大日楼层值对应日期
	public static final String MAX_DAY_FLOOR_DATE = "max_day_floor_date";
	// 最大日楼层值
	public static final String MAX_DAY_FLOOR_VALUE = "max_day_floor_value";
	// 最大周楼层值周开始日期
	public static final String MAX_WEEK_FLOOR_START = "max_week_floor_start";
	// 最大周楼层值周结束日期
	public static final String MAX_WEEK_FLOOR_OVER = "max_week_floor_over";
	// 最大周楼层值楼层值
	public static final String MAX_WEEK_FLOOR_VALUE = "max_week_floor_value";

	// Columns
	public static final String COLUMNS[] = {UPDATE_TIME, USER_ID, SPORT_START_TIME, LAST_DAYS, AVG_DAY_STEPS, AREA,
			FRIENDS_NUM, MUTUAL_FRIENDS_IDS, MAX_DAY_STEPS_DATE, MAX_DAY_STEPS_VALUE, MAX_WEEK_STEPS_START, 
			MAX_WEEK_STEPS_OVER, MAX_WEEK_STEPS_VALUE, MAX_DAY_FLOOR_DATE, MAX_DAY_FLOOR_VALUE, 
			MAX_WEEK_FLOOR_START, MAX_WEEK_FLOOR_OVER, MAX_WEEK_FLOOR_VALUE};
	
	// SQL create语句
	public static final String CREATE_TABLE =
		"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
		"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
		UPDATE_TIME  + " TEXT, " +
		USER_ID  + " TEXT NOT NULL, " +
		SPORT_START_TIME + " TEXT NOT NULL, " +
		LAST_DAYS + " INTEGER NOT NULL DEFAULT 0, " +
		AVG_DAY_STEPS + " INTEGER NOT NULL DEFAULT 0, " +
		AREA + " TEXT, " + 
		FRIENDS_NUM + " INTEGER NOT NULL DEFAULT 0, " + 
		MUTUAL_FRIENDS_IDS + " TEXT, " +
		MAX_DAY_STEPS_DATE + " TEXT, " +
		MAX_DAY_STEPS_VALUE + " INTEGER NOT NULL DEFAULT 0, " + 
		MAX_WEEK_STEPS_START + " TEXT, " +
		MAX_WEEK_STEPS_OVER + " TEXT, " + 
		MAX_WEEK_STEPS_VALUE + " INTEGER NOT NULL DEFAULT 0, " +
		MAX_DAY_FLOOR_DATE + " TEXT, " +
		MAX_DAY_FLOOR_VALUE + " INTEGER NOT NULL DEFAULT 0, " + 
		MAX_WEEK_FLOOR_START + " TEXT, " +
		MAX_WEEK_FLOOR_OVER + " TEXT, " + 
		MAX_WEEK_FLOOR_VALUE + " INTEGER NOT NULL DEFAULT 0" + 
		"); ";
		
	
	// 成员变量
	// 本地数据更新时间
	private String mUpdateTime; 
	// 用户id
	private String mUserId; 
	// 运动开始时间
	private String mSportStartTime; 
	// 持续天数
	private int mLastDays;
	// 日均步数
	private int mAvgDaySteps;
	// 地区
	private String mArea; 
	// 好友总数
	private int mFriendsNum;
	// 共同好友
	private String mMutualFriendsIds;
	// 最大日步数值对应日期
	private String mMaxDayStepsDate;
	// 最大日步数值
	private int mMaxDayStepsValues;
	// 最大周步数周开始日期
	private String mMaxWeekStepsStart;
	// 最大周步数周结束日期
	private String mMaxWeekStepsOver;
	// 最大周步数步数值
	private int mMaxWeekStepsValues;
	// 最大日楼层值对应日期
	private String mMaxDayFloorDate; 
	// 最大日楼层值
	private int mMaxDayFloorValues;
	// 最大周楼层值周开始日期
	private String mMaxWeekFloorStart;
	// 最大周楼层值周结束日期
	private String mMaxWeekFloorOver;
	// 最大周楼层值楼层值
	private int mMaxWeekFloorValues;

	/**
	 * 取得本地数据更新时间
	 */
	public String getUpdateTime() {
		// update_time is a plain text column filled in by callers, and nothing in this class sets
		// or refreshes it.
		return mUpdateTime;
	}

	/**
	 * 设置本地数据更新时间
	 */
	public void setUpdateTime(String strUpdateTime) {
		this.mUpdateTime = strUpdateTime;
	}
	
	/**
	 * 取得用户id
	 */
	public String getUserId() {
		// user_id is NOT NULL in the table, so it must be set before toContentValues is used for
		// an insert.
		return mUserId;
	}

	/**
	 * 设置用户id
	 */
	public void setUserId(String strUserId) {
		this.mUserId = strUserId;
	}

	/**
	 * 取得持续天数
	 */
	public int getLastDays() {
		// Holds last_days, which reads as 0 both when never set and when the query left that
		// column out.
		return mLastDays;
	}

	/**
	 * 设置持续天数
	 */
	public void setLastDays(int iLastDays) {
		this.mLastDays = iLastDays;
	}

	/**
	 * 取得日均步数
	 */
	public int getAvgDaySteps() {
		return mAvgDaySteps;
	}

	/**
	 * 日均步数
	 */
	public void setAvgDaySteps(int iAvgDaySteps) {
		this.mAvgDaySteps = iAvgDaySteps;
	}

	/**
	 * 取得最大日步数值对应日期
	 */
	public String getMaxDayStepsDate() {
		return mMaxDayStepsDate;
	}

	/**
	 * 最大日步数值对应日期
	 */
	public void setMaxDayStepsDate(String strMaxDayStepsDate) {
		this.mMaxDayStepsDate = strMaxDayStepsDate;
	}
	
	/**
	 * 取得最大日步数值
	 */
	public int getMaxDayStepsValues() {
		// Holds max_day_steps_value, while its date lives separately in mMaxDayStepsDate, and
		// nothing here checks that the two are set together.
		return mMaxDayStepsValues;
	}

	/**
	 * 最大日步数值
	 */
	public void setMaxDayStepsValues(int iMaxDayStepsValues) {
		this.mMaxDayStepsValues = iMaxDayStepsValues;
	}
	
	/**
	 * 取得最大周步数周开始日期
	 */
	public String getMaxWeekStepsStart() {
		return mMaxWeekStepsStart;
	}

	/**
	 * 最大周步数周开始日期
	 */
	public void setMaxWeekStepsStart(String strMaxWeekStepsStart) {
		this.mMaxWeekStepsStart = strMaxWeekStepsStart;
	}
	
	/**
	 * 取得最大周步数周结束日期
	 */
	public String getMaxWeekStepsOver() {
		return mMaxWeekStepsOver;
	}

	/**
	 * 最大周步数周结束日期
	 */
	public void setMaxWeekStepsOver(String strMaxWeekStepsOver) {
		this.mMaxWeekStepsOver = strMaxWeekStepsOver;
	}
	
	/**
	 * 取得最大周步数步数值
	 */
	public int getMaxWeekStepsValues() {
		// The best step week is described by three fields, its start date, its end date and this
		// step total, each stored in its own column and read back independently.
		return mMaxWeekStepsValues;
	}

	/**
	 * 最大周步数步数值
	 */
	public void setMaxWeekStepsValues(int iMaxWeekStepsValues) {
		this.mMaxWeekStepsValues = iMaxWeekStepsValues;
	}
	
	/**
	 * 取得最大日楼层值对应日期
	 */
	public String getMaxDayFloorDate() {
		return mMaxDayFloorDate;
	}

	/**
	 * 最大日楼层值对应日期
	 */
	public void setMaxDayFloorDate(String strMaxDayFloorDate) {
		this.mMaxDayFloorDate = strMaxDayFloorDate;
	}
	
	/**
	 * 取得最大日楼层值
	 */
	public int getMaxDayFloorValues() {
		return mMaxDayFloorValues;
	}

	/**
	 * 最大日楼层值
	 */
	public void setMaxDayFloorValues(int iMaxDayFloorValues) {
		this.mMaxDayFloorValues = iMaxDayFloorValues;
	}
	
	/**
	 * 取得最大周楼层值周开始日期
	 */
	public String getMaxWeekFloorStart() {
		return mMaxWeekFloorStart;
	}

	/**
	 * 最大周楼层值周开始日期
	 */
	public void setMaxWeekFloorStart(String strMaxWeekFloorStart) {
		this.mMaxWeekFloorStart = strMaxWeekFloorStart;
	}
	
	/**
	 * 取得最大周楼层值周结束日期
	 */
	public String getMaxWeekFloorOver() {
		return mMaxWeekFloorOver;
	}

	/**
	 * 最大周楼层值周结束日期
	 */
	public void setMaxWeekFloorOver(String strMaxWeekFloorOver) {
		this.mMaxWeekFloorOver = strMaxWeekFloorOver;
	}
	
	/**
	 * 取得最大周楼层值楼层值
	 */
	public int getMaxWeekFloorValues() {
		// Pairs with mMaxWeekFloorStart and mMaxWeekFloorOver in the same way as the step week,
		// with one column per part.
		return mMaxWeekFloorValues;
	}

	/**
	 * 最大周楼层值楼层值
	 */
	public void setMaxWeekFloorValues(int iMaxWeekFloorValues) {
		this.mMaxWeekFloorValues = iMaxWeekFloorValues;
	}


	/**
	 * 取得好友总数
	 */
	public int getFriendsNum() {
		return mFriendsNum;
	}

	/**
	 * 好友总数
	 */
	public void setFriendsNum(int iFriendsNum) {
		this.mFriendsNum = iFriendsNum;
	}
	
	/**
	 * 取得地区
	 */
	public String getArea() {
		return mArea;
	}

	/**
	 * 地区
	 */
	public void setArea(String strArea) {
		this.mArea = strArea;
	}
	
	/**
	 * 取得共同好友
	 */
	public String getMutualFriendsIds() {
		// Stored as a single text value in mutual_friends_ids, and this class saves and returns it
		// exactly as given, without splitting it into IDs.
		return mMutualFriendsIds;
	}

	/**
	 * 共同好友
	 */
	public void setMutualFriendsIds(String strMutualFriendsIds) {
		this.mMutualFriendsIds = strMutualFriendsIds;
	}
	
	/**
	 * 取得运动开始时间
	 */
	public String getSportStartTime() {
		// Unlike the other date columns, sport_start_time is NOT NULL in the table, so an insert
		// needs this field set.
		return mSportStartTime;
	}

	/**
	 * 运动开始时间
	 */
	public void setSportStartTime(String strSportStartTime) {
		this.mSportStartTime = strSportStartTime;
	}


	/**
	 * Puts the fields in a different order from COLUMNS, which has no effect on the resulting SQL
	 * because ContentValues is keyed by column name.
	 */
	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put(UPDATE_TIME, mUpdateTime);
		values.put(USER_ID, mUserId);
		// A null start time here makes an insert fail on the NOT NULL constraint, because put
		// keeps the null entry rather than dropping the column.
		values.put(SPORT_START_TIME, mSportStartTime);
		// Integer fields always go in, so an update from a partly filled object writes 0 over
		// every count it never set; the column DEFAULT 0 applies only when a column is absent from
		// the values.
		values.put(LAST_DAYS, mLastDays);
		values.put(AREA, mArea);
		values.put(FRIENDS_NUM, mFriendsNum);
		values.put(MUTUAL_FRIENDS_IDS, mMutualFriendsIds);
		values.put(AVG_DAY_STEPS, mAvgDaySteps);
		values.put(MAX_DAY_STEPS_DATE, mMaxDayStepsDate);
		values.put(MAX_DAY_STEPS_VALUE, mMaxDayStepsValues);
		values.put(MAX_WEEK_STEPS_START, mMaxWeekStepsStart);
		values.put(MAX_WEEK_STEPS_OVER, mMaxWeekStepsOver);
		values.put(MAX_WEEK_STEPS_VALUE, mMaxWeekStepsValues);
		values.put(MAX_DAY_FLOOR_DATE, mMaxDayFloorDate);
		values.put(MAX_DAY_FLOOR_VALUE, mMaxDayFloorValues);
		values.put(MAX_WEEK_FLOOR_START, mMaxWeekFloorStart);
		values.put(MAX_WEEK_FLOOR_OVER, mMaxWeekFloorOver);
		values.put(MAX_WEEK_FLOOR_VALUE, mMaxWeekFloorValues);
		return values;
	}

	/**
	 * Reads the row the cursor currently points at without moving or closing it, and a null cursor
	 * yields null.
	 */
	public static UserSportDataStatisticsModel parse(Cursor cursor) {
		if (cursor == null) {
			LogUtils.e(null, "参数cursor不能为空", null);
			return null;
		}
		UserSportDataStatisticsModel model = new UserSportDataStatisticsModel();
		int index = -1;

		index = cursor.getColumnIndex(UPDATE_TIME);
		if (index != -1) {
			model.setUpdateTime(cursor.getString(index));
		}
		index = cursor.getColumnIndex(USER_ID);
		if (index != -1) {
			model.setUserId(cursor.getString(index));
		}
		index = cursor.getColumnIndex(SPORT_START_TIME);
		if (index != -1) {
			model.setSportStartTime(cursor.getString(index));
		}
		// Integer columns are read with getInt, and a column left out of the query keeps the field
		// at its Java default of 0, which cannot be told apart from a stored 0.
		index = cursor.getColumnIndex(LAST_DAYS);
		if (index != -1) {
			model.setLastDays(cursor.getInt(index));
		}
		index = cursor.getColumnIndex(AREA);
		if (index != -1) {
			model.setArea(cursor.getString(index));
		}
		index = cursor.getColumnIndex(FRIENDS_NUM);
		if (index != -1) {
			model.setFriendsNum(cursor.getInt(index));
		}
		// Each lookup is independent, so the order of these blocks does not matter. Every column
		// added to CREATE_TABLE needs its own block here and entries in toContentValues and
		// COLUMNS, or its value is never written or read back.
		index = cursor.getColumnIndex(MUTUAL_FRIENDS_IDS);  
		if (index != -1) {
			model.setMutualFriendsIds(cursor.getString(index));
		}
		index = cursor.getColumnIndex(AVG_DAY_STEPS);  
		if (index != -1) {
			model.setAvgDaySteps(cursor.getInt(index));
		}
		index = cursor.getColumnIndex(MAX_DAY_STEPS_DATE);  
		if (index != -1) {
			model.setMaxDayStepsDate(cursor.getString(index));
		}
		index = cursor.getColumnIndex(MAX_DAY_STEPS_VALUE);  
		if (index != -1) {
			model.setMaxDayStepsValues(cursor.getInt(index));
		}
		index = cursor.getColumnIndex(MAX_WEEK_STEPS_START);  
		if (index != -1) {
			model.setMaxWeekStepsStart(cursor.getString(index));
		}
		index = cursor.getColumnIndex(MAX_WEEK_STEPS_OVER);  
		if (index != -1) {
			model.setMaxWeekStepsOver(cursor.getString(index));
		}
		index = cursor.getColumnIndex(MAX_WEEK_STEPS_VALUE);  
		if (index != -1) {
			model.setMaxWeekStepsValues(cursor.getInt(index));
		}
		index = cursor.getColumnIndex(MAX_DAY_FLOOR_DATE);  
		if (index != -1) {
			model.setMaxDayFloorDate(cursor.getString(index));
		}
		index = cursor.getColumnIndex(MAX_DAY_FLOOR_VALUE);  
		if (index != -1) {
			model.setMaxDayFloorValues(cursor.getInt(index));
		}
		index = cursor.getColumnIndex(MAX_WEEK_FLOOR_START);  
		if (index != -1) {
			model.setMaxWeekFloorStart(cursor.getString(index));
		}
		index = cursor.getColumnIndex(MAX_WEEK_FLOOR_OVER);  
		if (index != -1) {
			model.setMaxWeekFloorOver(cursor.getString(index));
		}
		index = cursor.getColumnIndex(MAX_WEEK_FLOOR_VALUE);  
		if (index != -1) {
			model.setMaxWeekFloorValues(cursor.getInt(index));
		}

		// A model is returned even when none of the columns were found, holding null strings and
		// zero counts, so an empty projection is not treated as an error.
		return model;
	}

}

/*
 * Maps one row of the UserBaseInfo table, holding a user's ID, nickname, avatar and local update
 * time, to and from the database. toContentValues feeds inserts and updates with all four columns.
 * parse fills a new object from whichever of those columns the current Cursor row holds.
 */
package com.valdatec.app.db.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.valdatec.app.util.LogUtils;

/**
 * 用户基本信息表实体类
 */
public class UserBaseInfoModel extends AbstractModel<UserBaseInfoModel> {
	// 表名
	public static final String TABLE_NAME = "UserBaseInfo";
	// 字段定义
	// 本地更新时间
	public static final String UPDATE_TIME = "update_time";
	// 用户ID
	public static final String USER_ID = "user_id";
	// 用户昵称
	public static final String USER_NAME = "user_name";
	// 用户头像
	public static final String AVATAR = "avatar";
	// Columns
	public static final String[] COLUMNS = { UPDATE_TIME ,USER_ID, USER_NAME, AVATAR };
	// SQL create语句
	public static final String CREATE_TABLE =
	"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			UPDATE_TIME  + " TEXT, " +
			USER_ID  + " TEXT NOT NULL, " +
			USER_NAME + " TEXT, " +
			AVATAR + " TEXT" +
			");";
	// 成员变量
	// 本地更新时间
	private String mUpdateTime;
	// 用户ID
	private String  mUserId;
	// 用户昵称
	private String  mUserName;
	// 头像
	private String mAvatar;
	

	/**
	 * 取得本地更新时间
	 */
	public String getUpdateTime() {
		return mUpdateTime;
	}
	
	/**
	 * 设置本地更新时间
	 */
	public void setUpdateTime(String strUpdateTime){
		this.mUpdateTime = strUpdateTime;
	}
	
	/**
	 * 取得用户id
	 */
	public String getUserId() {
		return mUserId;
	}
	
	/**
	 * 设置用户id
	 */
	public void setUserId(String strUserId){
		this.mUserId = strUserId;
	}
	
	/**
	 * 取得用户名
	 */
	public String getUserName() {
		return mUserName;
	}
	
	/**
	 * 设置用户名
	 */
	public void setUserName(String strUserName){
		this.mUserName = strUserName;
	}
	
	/**
	 * 取得用户头像
	 */
	public String getAvatar() {
		return mAvatar;
	}
	
	/**
	 * 设置用户头像
	 */
	public void setAvatar(String strAvatar){
		this.mAvatar = strAvatar;
	}


	/**
	 * Puts all four fields, nulls included, so updating from an object with an unset name or
	 * avatar writes NULL over the stored value.
	 */
	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put(UPDATE_TIME, mUpdateTime);
		values.put(USER_ID, mUserId);
		values.put(USER_NAME, mUserName);
		values.put(AVATAR, mAvatar);
		return values;
	}

	/**
	 * A null cursor yields null. The cursor is neither moved nor closed, and any column missing
	 * from the projection leaves its field null.
	 */
	public static UserBaseInfoModel parse(Cursor cursor) {
		if (cursor == null) {
			LogUtils.e(null, "参数cursor不能为空", null);
			return null;
		}
		UserBaseInfoModel model = new UserBaseInfoModel();
		int index = -1;

		index = cursor.getColumnIndex(UPDATE_TIME);
		if (index != -1) {
			model.setUpdateTime(cursor.getString(index));
		}
		// user_id is NOT NULL in the table, yet a query that leaves this column out still produces
		// a model, one whose ID is null.
		index = cursor.getColumnIndex(USER_ID);
		if (index != -1) {
			model.setUserId(cursor.getString(index));
		}
		index = cursor.getColumnIndex(USER_NAME);
		if (index != -1) {
			model.setUserName(cursor.getString(index));
		}
		index = cursor.getColumnIndex(AVATAR);
		if (index != -1) {
			model.setAvatar(cursor.getString(index));
		}
		

		return model;
	}
	
}

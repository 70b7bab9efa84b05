/*
 * Maps one friend-relationship row of the FriendRelation SQLite table to a Java object and back.
 * CREATE_TABLE and COLUMNS are built from the same column-name constants. toContentValues turns
 * the fields into a column-keyed map for writing, and parse fills a new instance from the current
 * row of a query Cursor. The STATUS_ constants are the values kept in friend_status, and
 * isBeFriend and isBeAdded test the stored status against them.
 */
package com.valdatec.app.db.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.valdatec.app.util.LogUtils;

public class FriendRelationModel extends AbstractModel<FriendRelationModel> {

	public static final int STATUS_NOT_BE_FRIEND = 0;// 没有任何关系
	public static final int STATUS_ADD = 1;// 自己加别人
	public static final int STATUS_BE_ADDED = 2;// 别人加自己
	public static final int STATUS_REFUSE = 3;// 自己拒绝
	public static final int STATUS_BE_REFUSED = 4;// 别人拒绝
	public static final int STATUS_AGREE = 5;// 自己同意
	public static final int STATUS_BE_AGREED = 6;// 别人同意
	public static final int STATUS_DELETE = 7;// 自己删除对方
	public static final int STATUS_BE_DELETED = 8;// 自己被别人删除

	public static final int TYPE_READ = 1;
	public static final int TYPE_NOT_READ = 0;

	public static final int TYPE_SHOW = 1;
	public static final int TYPE_NOT_SHOW = 0;

	public static final String TABLE_NAME = "FriendRelation";

	public static final String UPDATE_TIME = "update_time";
	public static final String USER_ID = "user_id";
	public static final String FRIEND_STATUS = "friend_status";
	public static final String NET_READ = "net_read";
	public static final String LOCAL_READ = "local_read";
	public static final String SHOW = "show";

	/**
	 * The SQL defaults are copied in from the constants when this string is built, so both read
	 * flags start as TYPE_NOT_READ (0) and show starts as TYPE_SHOW (1). Because of IF NOT EXISTS,
	 * running this where the table already exists does nothing, so a column added here never
	 * reaches an existing table.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" //
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "//
			+ UPDATE_TIME + " TEXT, "//
			+ USER_ID + " TEXT NOT NULL, "//
			+ FRIEND_STATUS + " INTEGER NOT NULL, "//
			+ NET_READ + " INTEGER NOT NULL DEFAULT " + TYPE_NOT_READ + ", "//
			+ LOCAL_READ + " INTEGER NOT NULL DEFAULT " + TYPE_NOT_READ + ", "//
			+ SHOW + " INTEGER NOT NULL DEFAULT " + TYPE_SHOW //
			+ "); ";

	/**
	 * Leaves out _id, so a query using this projection returns no row id.
	 */
	public static final String[] COLUMNS = {// 数据库表字段列表
			UPDATE_TIME, USER_ID, FRIEND_STATUS, NET_READ, LOCAL_READ, SHOW };

	private String mUpdateTime;// 更新时间
	private String mUserId;// 用户id
	private int mFriendStatus;// 关系状态
	private int mNetRead;// 是否已读
	private int mLocalRead;// 是否已读
	private int mShow;// 是否显示

	public String getUpdateTime() {
		return mUpdateTime;
	}

	public void setUpdateTime(String strUpdateTime) {
		mUpdateTime = strUpdateTime;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String strUserId) {
		mUserId = strUserId;
	}

	public int getFriendStatus() {
		return mFriendStatus;
	}

	public void setFriendStatus(int iFriendStatus) {
		mFriendStatus = iFriendStatus;
	}

	public int getNetRead() {
		return mNetRead;
	}

	public void setNetRead(int iRead) {
		mNetRead = iRead;
	}

	public int getLocalRead() {
		return mLocalRead;
	}

	public void setLocalRead(int iRead) {
		mLocalRead = iRead;
	}

	public int getShow() {
		return mShow;
	}

	public void setShow(int show) {
		this.mShow = show;
	}

	/**
	 * Every field is put, so the table defaults never apply to a row written from this map. A
	 * fresh model has mShow 0 and stores TYPE_NOT_SHOW unless setShow(TYPE_SHOW) is called first,
	 * and mUserId must be set because user_id is NOT NULL.
	 */
	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put(UPDATE_TIME, mUpdateTime);
		values.put(USER_ID, mUserId);
		values.put(FRIEND_STATUS, mFriendStatus);
		values.put(NET_READ, mNetRead);
		values.put(LOCAL_READ, mLocalRead);
		values.put(SHOW, mShow);
		return values;
	}

	/**
	 * Either side having agreed counts as friends: status 5 or 6 gives true, while status 2 gives
	 * false here and true from isBeAdded.
	 */
	public boolean isBeFriend() {
		return ((mFriendStatus == STATUS_AGREE) || (mFriendStatus == STATUS_BE_AGREED));
	}

	public boolean isBeAdded() {
		return (mFriendStatus == STATUS_BE_ADDED);
	}

	/**
	 * Reads only the row the cursor already points at and never moves it, so the caller positions
	 * it first. A column missing from the projection gives index -1 and leaves that field at its
	 * Java default (null or 0), not at the table default.
	 */
	public static FriendRelationModel parse(Cursor cursor) {
		if (cursor == null) {
			LogUtils.e(null, "参数cursor不能为空", null);
			return null;
		}

		FriendRelationModel model = new FriendRelationModel();
		int index = cursor.getColumnIndex(UPDATE_TIME);
		if (index != -1) {
			model.setUpdateTime(cursor.getString(index));
		}
		index = cursor.getColumnIndex(USER_ID);
		if (index != -1) {
			model.setUserId(cursor.getString(index));
		}
		index = cursor.getColumnIndex(FRIEND_STATUS);
		if (index != -1) {
			model.setFriendStatus(cursor.getInt(index));
		}
		index = cursor.getColumnIndex(NET_READ);
		if (index != -1) {
			model.setNetRead(cursor.getInt(index));
		}
		index = cursor.getColumnIndex(LOCAL_READ);
		if (index != -1) {
			model.setLocalRead(cursor.getInt(index));
		}
		index = cursor.getColumnIndex(SHOW);
		if (index != -1) {
			model.setShow(cursor.getInt(index));
		}
		return model;
	}

}

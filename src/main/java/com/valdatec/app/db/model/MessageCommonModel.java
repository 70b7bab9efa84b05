/*
 * Maps one row of the client_server_msg table to a Java object and back. A row is a message record
 * with a protocol type, id, send time, link, sender, row count and three flag columns.
 * toContentValues and updateContentValues build column-keyed maps from the fields for writing, and
 * parse rebuilds an instance from a query Cursor, also picking up the _id key into mOrderId.
 * CREATE_TABLE and COLUMNS share the same name constants. Three of those constants are private, so
 * code outside the class reaches those columns only through COLUMNS or the maps.
 */
package com.valdatec.app.db.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.valdatec.app.util.LogUtils;

public class MessageCommonModel extends AbstractModel<MessageCommonModel> {

	public static final String TABLE_NAME = "client_server_msg";

	public static final String USER_ID = "user_id";// 用户ID
	public static final String MSG_PROTYPE = "msg_protype";// 消息的协议类别
	public static final String MSG_ID = "msg_id";// 消息的ID
	public static final String MSG_TIME = "msg_time";// 消息发送的时间
	private static final String MSG_LINK = "msg_whole_link";// 消息链接
	public static final String MSG_SENDER = "msg_sender";// 消息发送者
	private static final String MSG_ROWS = "msg_rows";// 消息行数
	private static final String MSG_SEND_FLAG = "msg_send_flag";// 消息发送标志
	public static final String MSG_NET_READ_FLAG = "msg_net_read_flag";// 消息网络已读标志
	public static final String MSG_LOCAL_READ_FLAG = "msg_local_read_flag";// 消息本地已读标志

	/**
	 * Every integer column defaults to 0. user_id, msg_id and msg_time are NOT NULL TEXT without a
	 * default, so inserts must supply them, and msg_whole_link is the only column that accepts
	 * null.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" //
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "//
			+ USER_ID + " TEXT NOT NULL, "//
			+ MSG_PROTYPE + " INTEGER NOT NULL DEFAULT 0, "//
			+ MSG_ID + " TEXT NOT NULL, "//
			+ MSG_TIME + " TEXT NOT NULL, "//
			+ MSG_LINK + " TEXT, "//
			+ MSG_SENDER + " INTEGER NOT NULL DEFAULT 0, "//
			+ MSG_ROWS + " INTEGER NOT NULL DEFAULT 0, "//
			+ MSG_SEND_FLAG + " INTEGER NOT NULL DEFAULT 0, "//
			+ MSG_NET_READ_FLAG + " INTEGER NOT NULL DEFAULT 0, "//
			+ MSG_LOCAL_READ_FLAG + " INTEGER NOT NULL DEFAULT 0" + "); ";

	/**
	 * Omits _id, so parse over a cursor queried with this projection leaves mOrderId at 0.
	 */
	public static final String[] COLUMNS = { // 数据库表字段列表
			USER_ID, MSG_PROTYPE, MSG_ID, MSG_TIME, MSG_LINK, MSG_SENDER, MSG_ROWS, MSG_SEND_FLAG, MSG_NET_READ_FLAG,
			MSG_LOCAL_READ_FLAG, };

	/**
	 * Holds the row's _id as read by parse. It is never put into either ContentValues map, so it
	 * does not travel back to the table.
	 */
	private int mOrderId;// 序号
	private String mUserId;// 用户ID
	private int mMsgProType;// 消息的协议类别
	private String mMsgID;// 消息的ID
	private String mMsgTime;// 消息发送的时间
	private String mMsgWholeLink;// 消息链接
	private int mMsgSender;// 消息发送者
	private int mMsgRows;// 消息行数
	private int mMsgSendFlag;// 消息发送标志
	private int mMsgNetReadFlag;// 消息网络已读标志
	private int mMsgLocalReadFlag;// 消息本地已读标志

	public int getOrderId() {
		return mOrderId;
	}

	public void setOrderId(int mOrderId) {
		this.mOrderId = mOrderId;
	}

	public String getUserId() {
		return this.mUserId;
	}

	public void setUserId(String mUserId) {
		this.mUserId = mUserId;
	}

	public int getMsgProType() {
		return this.mMsgProType;
	}

	public void setMsgProType(int mMsgProType) {
		this.mMsgProType = mMsgProType;
	}

	public String getMsgID() {
		return this.mMsgID;
	}

	public void setMsgID(String mMsgID) {
		this.mMsgID = mMsgID;
	}

	public String getMsgTime() {
		return this.mMsgTime;
	}

	public void setMsgTime(String mMsgTime) {
		this.mMsgTime = mMsgTime;
	}

	public String getMsgWholeLink() {
		return this.mMsgWholeLink;
	}

	public void setMsgWholeLink(String mMsgWholeLink) {
		this.mMsgWholeLink = mMsgWholeLink;
	}

	public int getMsgSender() {
		return this.mMsgSender;
	}

	public void setMsgSender(int mMsgSender) {
		this.mMsgSender = mMsgSender;
	}

	public int getMsgRows() {
		return this.mMsgRows;
	}

	public void setMsgRows(int mMsgRows) {
		this.mMsgRows = mMsgRows;
	}

	public int getMsgSendFlag() {
		return this.mMsgSendFlag;
	}

	public void setMsgSendFlag(int mMsgSendFlag) {
		this.mMsgSendFlag = mMsgSendFlag;
	}

	public int getMsgNetReadFlag() {
		return this.mMsgNetReadFlag;
	}

	public void setMsgNetReadFlag(int mMsgNetReadFlag) {
		this.mMsgNetReadFlag = mMsgNetReadFlag;
	}

	public int getMsgLocalReadFlag() {
		return this.mMsgLocalReadFlag;
	}

	public void setMsgLocalReadFlag(int mMsgLocalReadFlag) {
		this.mMsgLocalReadFlag = mMsgLocalReadFlag;
	}

	/**
	 * Builds the same ten entries as toContentValues. Because every column is included, a row
	 * updated with this map has all of them replaced, and any flag the caller did not set is
	 * written as 0.
	 */
	public ContentValues updateContentValues() {
		ContentValues values = new ContentValues();

		values.put(USER_ID, mUserId);
		values.put(MSG_PROTYPE, mMsgProType);
		values.put(MSG_ID, mMsgID);
		values.put(MSG_TIME, mMsgTime);
		values.put(MSG_LINK, mMsgWholeLink);
		values.put(MSG_SENDER, mMsgSender);
		values.put(MSG_ROWS, mMsgRows);
		values.put(MSG_SEND_FLAG, mMsgSendFlag);
		values.put(MSG_NET_READ_FLAG, mMsgNetReadFlag);
		values.put(MSG_LOCAL_READ_FLAG, mMsgLocalReadFlag);

		return values;
	}

	/**
	 * Carries no _id, so a row inserted from this map gets its key from the AUTOINCREMENT primary
	 * key.
	 */
	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();

		values.put(USER_ID, mUserId);
		values.put(MSG_PROTYPE, mMsgProType);
		values.put(MSG_ID, mMsgID);
		values.put(MSG_TIME, mMsgTime);
		values.put(MSG_LINK, mMsgWholeLink);
		values.put(MSG_SENDER, mMsgSender);
		values.put(MSG_ROWS, mMsgRows);
		values.put(MSG_SEND_FLAG, mMsgSendFlag);
		values.put(MSG_NET_READ_FLAG, mMsgNetReadFlag);
		values.put(MSG_LOCAL_READ_FLAG, mMsgLocalReadFlag);

		return values;
	}

	/**
	 * Reads the row at the cursor's current position without moving it. Columns are found by name.
	 * A projection that includes _id, such as a null projection returning all columns, fills
	 * mOrderId. A missing column gives index -1 and leaves the field at 0 or null.
	 */
	public static MessageCommonModel parse(Cursor cursor) {
		if (cursor == null) {
			LogUtils.e(null, "参数cursor不能为空", null);
			return null;
		}

		MessageCommonModel model = new MessageCommonModel();

		int index = cursor.getColumnIndex("_id");
		if (index != -1) {
			model.setOrderId(cursor.getInt(index));
		}

		index = cursor.getColumnIndex(USER_ID);
		if (index != -1) {
			model.setUserId(cursor.getString(index));
		}

		index = cursor.getColumnIndex(MSG_PROTYPE);
		if (index != -1) {
			model.setMsgProType(cursor.getInt(index));
		}

		index = cursor.getColumnIndex(MSG_ID);
		if (index != -1) {
			model.setMsgID(cursor.getString(index));
		}

		index = cursor.getColumnIndex(MSG_TIME);
		if (index != -1) {
			model.setMsgTime(cursor.getString(index));
		}

		index = cursor.getColumnIndex(MSG_LINK);
		if (index != -1) {
			model.setMsgWholeLink(cursor.getString(index));
		}

		index = cursor.getColumnIndex(MSG_SENDER);
		if (index != -1) {
			model.setMsgSender(cursor.getInt(index));
		}

		index = cursor.getColumnIndex(MSG_ROWS);
		if (index != -1) {
			model.setMsgRows(cursor.getInt(index));
		}

		index = cursor.getColumnIndex(MSG_SEND_FLAG);
		if (index != -1) {
			model.setMsgSendFlag(cursor.getInt(index));
		}

		index = cursor.getColumnIndex(MSG_NET_READ_FLAG);
		if (index != -1) {
			model.setMsgNetReadFlag(cursor.getInt(index));
		}

		index = cursor.getColumnIndex(MSG_LOCAL_READ_FLAG);
		if (index != -1) {
			model.setMsgLocalReadFlag(cursor.getInt(index));
		}

		return model;
	}

}

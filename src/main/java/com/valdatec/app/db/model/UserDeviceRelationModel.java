/*
 * Maps one row of the UserDeviceRelation table to and from the database, linking a user ID to a
 * device given by type, sub-type and ID number. The integer constants give the values stored in
 * device_type and device_sub_type. toContentValues writes every field for an insert or update, and
 * parse reads back whichever of those columns the current Cursor row has.
 */
package com.valdatec.app.db.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.valdatec.app.util.LogUtils;

	/**
	 * The three integer columns are NOT NULL DEFAULT 0, and the int fields also start at 0. A
	 * model whose device was never set therefore stores type 0, which matches none of the type
	 * constants below.
	 */
	public class UserDeviceRelationModel extends AbstractModel<UserDeviceRelationModel> {

	// 表名
	public static final String TABLE_NAME = "UserDeviceRelation";
	// 字段定义
	// 本地更新时间
	public static final String UPDATE_TIME = "update_time";
	// 用户ID
	public static final String USER_ID = "user_id";
	// 设备类型
	public static final String DEVICE_TYPE = "device_type";
	// 设备子类型
	public static final String DEVICE_SUB_TYPE = "device_sub_type";
	// 设备ID
	public static final String DEVICE_ID = "device_id";
	
	// Columns
	public static final String[] COLUMNS = { UPDATE_TIME ,USER_ID, DEVICE_TYPE,DEVICE_SUB_TYPE, DEVICE_ID };
	// SQL create语句
	public static final String CREATE_TABLE =
	"CREATE TABLE if not exists " + TABLE_NAME + " (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			UPDATE_TIME  + " TEXT, " +
			USER_ID  + " TEXT NOT NULL, " +
			DEVICE_TYPE + " INTEGER NOT NULL DEFAULT 0, " +
			DEVICE_SUB_TYPE + " INTEGER NOT NULL DEFAULT 0, " +
			DEVICE_ID + " INTEGER NOT NULL DEFAULT 0"  +
			");";
	// 成员变量
	// 本地更新时间
	private String mUpdateTime;
	// 用户ID
	private String  mUserId ;
	// 设备类型,可取DEVICE_TYPE中的任一值
	private int mDeviceType;
	// 设备子类型, 可取DEVICE_SUB_TYPE中的任一
	private int mDeviceSubType;
	// 设备ID
	private int mDeviceId;
	
	//设备类别
	public final static int PEDOMETER_TYPE = 0x01; //计步器
	/**
	 * Values for device_type: PEDOMETER_TYPE is 1 and SCALES_TYPE is 2.
	 */
	public final static int SCALES_TYPE = 0x02; //体脂秤
	
	//子类别
	public final static int PEDOMETER_SUB_TYPE_WIFI = 0x01; //计步器wifi版本
	/**
	 * Each pedometer sub-type is the previous one plus one, giving WIFI 1, V2 2, 2A 3, WRISTBAND 4
	 * and WATCH 5, so inserting a new entry in the middle of the chain shifts every value after it
	 * and changes what already stored rows mean.
	 */
	public final static int PEDOMETER_SUB_TYPE_V2 = PEDOMETER_SUB_TYPE_WIFI + 1; //计步器（V2）版本
	public final static int PEDOMETER_SUB_TYPE_2A = PEDOMETER_SUB_TYPE_V2 + 1; //计步器
	public final static int PEDOMETER_SUB_TYPE_WRISTBAND = PEDOMETER_SUB_TYPE_2A + 1;//通用手环
	public final static int PEDOMETER_SUB_TYPE_WATCH = PEDOMETER_SUB_TYPE_WRISTBAND + 1;//运动手表
	/**
	 * Evaluates to 5, the same number as PEDOMETER_SUB_TYPE_WATCH, so a device_sub_type value
	 * tells devices apart only when read together with device_type.
	 */
	public final static int SCALES_SUB_TYPE_WIFI = 0x05; // 体脂秤wifi版本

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
	 * 取得设备类型
	 */
	public int getDeviceType() {
		return mDeviceType;
	}
	
	/**
	 * 设置设备类型
	 */
	public void setDeviceType(int iDeviceType){
		this.mDeviceType = iDeviceType;
	}
	
	/**
	 * 取得设备编号
	 */
	public int getDeviceId() {
		return mDeviceId;
	}
	
	/**
	 * 设置设备编号
	 */
	public void setDeviceId(int iDeviceId){
		this.mDeviceId = iDeviceId;
	}
	
	
	/**
	 * 取得设备子类型
	 */
	public int getDeviceSubType() {
		return mDeviceSubType;
	}
	
	/**
	 * 设置设备子类型
	 */
	public void setDeviceSubType(int iDeviceSubType){
		this.mDeviceSubType = iDeviceSubType;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put(UPDATE_TIME, mUpdateTime);
		values.put(USER_ID, mUserId);
		// The int fields always go in, so an update from this map writes 0 for any device value
		// never set; the column DEFAULT 0 applies only when a column is left out of the values
		// entirely.
		values.put(DEVICE_TYPE, mDeviceType);
		values.put(DEVICE_SUB_TYPE, mDeviceSubType);
		values.put(DEVICE_ID, mDeviceId);
		return values;
	}

	/**
	 * Reads the row the cursor currently points at without moving or closing it, and a null cursor
	 * gives null.
	 */
	public static UserDeviceRelationModel parse(Cursor cursor) {
		if (cursor == null) {
			LogUtils.e(null, "参数cursor不能为空", null);
			return null;
		}
		UserDeviceRelationModel model = new UserDeviceRelationModel();
		int index = -1;

		index = cursor.getColumnIndex(UPDATE_TIME);
		if (index != -1) {
			model.setUpdateTime(cursor.getString(index));
		}
		index = cursor.getColumnIndex(USER_ID);
		if (index != -1) {
			model.setUserId(cursor.getString(index));
		}
		// On SQLite cursors getInt returns 0 for a NULL value, so a NULL and a real 0 would read
		// the same here; the NOT NULL DEFAULT 0 columns keep NULL out of this table.
		index = cursor.getColumnIndex(DEVICE_TYPE);
		if (index != -1) {
			model.setDeviceType(cursor.getInt(index));
		}
		index = cursor.getColumnIndex(DEVICE_SUB_TYPE);
		if (index != -1) {
			model.setDeviceSubType(cursor.getInt(index));
		}
		index = cursor.getColumnIndex(DEVICE_ID);
		if (index != -1) {
			model.setDeviceId(cursor.getInt(index));
		}

		return model;
	}
	
	
}

/*
 * Keeps one row per friend in the FriendRelation table, with two separate unread flags, net_read
 * and local_read, plus a show flag. save is an upsert keyed on user_id: get decides between insert
 * and update, and the list save runs many of these in one transaction. The counting methods and
 * the list methods select unread rows on different conditions. The reset methods change flags in
 * bulk, and resetAsHide also clears both unread flags. The write methods open their own
 * transactions, which nest inside any transaction the caller already holds.
 */
package com.valdatec.app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdatec.app.db.DatabaseHelper;
import com.valdatec.app.db.model.FriendRelationModel;
import com.valdatec.app.exception.ReLoginException;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友关系表操作类
 */
public class FriendRelationDao {
	/**
	 * Single database handle shared by every method; no other state is kept.
	 */
	private SQLiteDatabase mDb;

	public FriendRelationDao(Context context) throws ReLoginException {
		mDb = DatabaseHelper.getDatabase(context);
	}

	/**
	 * 查询指定用户的好友关系
	 * 
	 * @param strUserId
	 * @return
	 */
	public FriendRelationModel get(String strUserId) {
		String strSelection = "user_id = ?";
		String[] strSelectionArgs = {
			strUserId
		};
		// No ordering is given, so with duplicate user_id rows SQLite decides which one comes
		// back; returns null when none match.
		Cursor cursor = mDb.query("FriendRelation",
				FriendRelationModel.COLUMNS, strSelection, strSelectionArgs,
				null, null, null);

		FriendRelationModel model = null;
		if (cursor.moveToFirst()) {
			model = FriendRelationModel.parse(cursor);
		}
		cursor.close();
		return model;
	}

	/**
	 * 查询当前数据库好友关系更新时间
	 * 
	 * @return 数据库保存的好友关系更新时间
	 */
	public String getLatestUpdateTime() {
		// Newest update_time by descending sort; returns null when the table is empty.
		String strSelection = "SELECT "
				+ "update_time" + " FROM "
				+ "FriendRelation" + " ORDER BY "
				+ "update_time"
				+ " DESC LIMIT 1";

		String strLatestUpdateTime = null;
		Cursor cursor = mDb.rawQuery(strSelection, null);
		if (cursor.moveToFirst()) {
			strLatestUpdateTime = cursor.getString(0);
		}
		cursor.close();
		return strLatestUpdateTime;
	}

	/**
	 * 保存好友关系数据
	 * 
	 * @param model
	 * @return
	 */
	public boolean save(FriendRelationModel model) {
		long lRowId = -1;
		String strUserId = model.getUserId();

		// A user_id with no row is inserted; an existing row is rewritten through update with the
		// model's toContentValues.
		if (get(strUserId) == null) {
			lRowId = mDb.insert("FriendRelation", null,
					model.toContentValues());
		} else {
			// update returns a count of changed rows, so lRowId here is a count rather than a row
			// id, and only -1 is treated as failure.
			lRowId = update(model);
		}

		boolean bIsSuccess = false;
		if (lRowId != -1) {
			bIsSuccess = true;
		}
		return bIsSuccess;
	}

	/**
	 * 保存多条
	 * 
	 * @param listModels
	 * @return
	 */
	public boolean save(List<FriendRelationModel> listModels) {
		boolean bIsSuccess = true;
		try {
			// Each update called from save opens a transaction nested in this one. Under Android's
			// rules, an inner transaction that ends without being marked successful rolls back the
			// whole outer one. The first false result stops the loop, and nothing is committed.
			mDb.beginTransaction();
			for (FriendRelationModel model : listModels) {
				bIsSuccess = save(model);
				if (!bIsSuccess) {
					break;
				}
			}
			if (bIsSuccess) {
				mDb.setTransactionSuccessful();
			}
		} finally {
			mDb.endTransaction();
		}
		return bIsSuccess;
	}

	/**
	 * 更新好友关系数据
	 * 
	 * @param model
	 * @return
	 */
	public int update(FriendRelationModel model) {
		int iRowId;
		try {
			// When called from save inside the list save, this joins the caller's transaction
			// instead of committing on its own.
			mDb.beginTransaction();
			String strUserId = model.getUserId();
			String strWhereClause = "user_id = ?";
			String[] strWhereArgs = {
				strUserId
			};
			iRowId = mDb.update("FriendRelation",
					model.toContentValues(), strWhereClause, strWhereArgs);
			if (iRowId != -1) {
				mDb.setTransactionSuccessful();
			}
		} finally {
			mDb.endTransaction();
		}
		return iRowId;
	}

	/**
	 * 查询好友关系
	 * 
	 * @param listFriendStatus
	 * @return
	 */
	public List<FriendRelationModel> query(List<Integer> listFriendStatus) {
		List<FriendRelationModel> listModels = new ArrayList<FriendRelationModel>();

		// An empty status list returns an empty list without querying.
		if (listFriendStatus.size() > 0) {
			String strSelection = "show"
					+ " = "
					+ 1
					+ " AND "
					+ "friend_status"
					+ " in (";

			// Builds the IN list from the integers, separated by ", ": statuses [2, 5] give "show
			// = 1 AND friend_status in (2, 5)". Since they are ints, only numeric literals enter
			// the SQL text.
			int iSize = listFriendStatus.size();
			int iFriendStatus;
			for (int i = 0; i < iSize; i++) {
				iFriendStatus = listFriendStatus.get(i);
				strSelection = strSelection + iFriendStatus;
				if (!(i == (iSize - 1))) {
					strSelection = strSelection + ",";
					strSelection = strSelection + " ";
				}
			}
			strSelection = strSelection + ")";

			// Newest update_time first.
			Cursor cursor = mDb.query("FriendRelation",
					FriendRelationModel.COLUMNS, strSelection, null, null,
					null, "update_time"
							+ " DESC");

			while (cursor.moveToNext()) {
				FriendRelationModel model = FriendRelationModel.parse(cursor);
				listModels.add(model);
			}
			cursor.close();

		}
		return listModels;
	}

	/**
	 * 查询外网未读列表数
	 * 
	 * @return
	 */
	public int queryNetNoReadNum() {
		// Counts rows with show 1 that are unread on the network flag and have friend_status 2, 6
		// or 5; queryLocalNoReadNum is the same with local_read.
		String strSelection = "SELECT COUNT("
				+ "user_id"
				+ ") FROM "
				+ "FriendRelation"
				+ " WHERE "
				+ "net_read"
				+ " = ? AND "
				+ "show"
				+ " = ? AND "
				+ "friend_status"
				+ " in (2, 6, 5)";

		String[] strSelectionArgs = {
				String.valueOf(0),
				String.valueOf(1) };

		int iRows = 0;
		Cursor cursor = mDb.rawQuery(strSelection, strSelectionArgs);
		if (cursor.moveToFirst()) {
			iRows = cursor.getInt(0);
		}
		cursor.close();

		return iRows;
	}

	/**
	 * 查询本地未读列表数
	 * 
	 * @return
	 */
	public int queryLocalNoReadNum() {
		String strSelection = "SELECT COUNT("
				+ "user_id"
				+ ") FROM "
				+ "FriendRelation"
				+ " WHERE "
				+ "local_read"
				+ " = ? AND "
				+ "show"
				+ " = ? AND "
				+ "friend_status"
				+ " in (2, 6, 5)";

		String[] strSelectionArgs = {
				String.valueOf(0),
				String.valueOf(1) };

		int iRows = 0;
		Cursor cursor = mDb.rawQuery(strSelection, strSelectionArgs);
		if (cursor.moveToFirst()) {
			iRows = cursor.getInt(0);
		}
		cursor.close();

		return iRows;
	}

	/**
	 * 查询外网未读列表List
	 * 
	 * @return
	 */
	public List<FriendRelationModel> queryNetNoReadList() {
		// 创建用户对象的集合
		ArrayList<FriendRelationModel> modelList = new ArrayList<FriendRelationModel>();
		// 查询列，不写查询全部字段
		// 声明查询的条件
		String selection = "net_read = ? ";
		// 如果使用了占位符，?的值，需要放在字符串数组中
		String[] selectionArgs = {
			String.valueOf(0)
		};

		// Unlike queryNetNoReadNum, this filters only on net_read, so hidden rows and other
		// statuses are included and the list length can differ from the count. The null column
		// list reads every column.
		Cursor cursor = mDb.query("FriendRelation", null,
				selection, selectionArgs, null, null, null);

		// 如果cursor中有记录，则倒序读取
		if (cursor.getCount() > 0) {
			// 将游标指向最后
			cursor.moveToLast();
			// 循环将数据读取到集合中
			while (!cursor.isFirst()) {
				// 通过FriendRelationModel静态方法构建对象，将数据库中的字段对应的数据赋值到对应的参数中
				FriendRelationModel model = FriendRelationModel.parse(cursor);
				modelList.add(model);
				cursor.moveToPrevious();
			}

			// The loop stops on the first row without reading it, so that row is parsed here. With
			// rows A, B and C, the list comes out C, B, A, the reverse of the cursor's unordered
			// sequence.
			FriendRelationModel model = FriendRelationModel.parse(cursor);
			modelList.add(model);
		}
		cursor.close();
		return modelList;
	}

	/**
	 * 查询本地未读列表List
	 * 
	 * @return
	 */
	public List<FriendRelationModel> queryLocalNoReadList() {
		// 创建用户对象的集合
		ArrayList<FriendRelationModel> modelList = new ArrayList<FriendRelationModel>();
		// 查询列，不写查询全部字段
		// 声明查询的条件
		String selection = "local_read = ? ";
		// 如果使用了占位符，?的值，需要放在字符串数组中
		String[] selectionArgs = {
			String.valueOf(0), };

		// Same reverse read as queryNetNoReadList, but filtered only on local_read.
		Cursor cursor = mDb.query("FriendRelation", null,
				selection, selectionArgs, null, null, null);

		// 如果cursor中有记录，则倒序读取
		if (cursor.getCount() > 0) {
			// 将游标指向最后
			cursor.moveToLast();
			// 循环将数据读取到集合中
			while (!cursor.isFirst()) {
				// 通过FriendRelationModel静态方法构建对象，将数据库中的字段对应的数据赋值到对应的参数中
				FriendRelationModel model = FriendRelationModel.parse(cursor);
				modelList.add(model);
				cursor.moveToPrevious();
			}

			FriendRelationModel model = FriendRelationModel.parse(cursor);
			modelList.add(model);
		}
		cursor.close();
		return modelList;
	}

	/**
	 * 重置外网为已读
	 * 
	 * @return
	 */
	public int resetNetAsRead() {
		int iRows;
		try {
			// Marks every row unread on the network flag as read, whatever its show or
			// friend_status, and returns how many rows changed.
			mDb.beginTransaction();
			String strWhereClause = "net_read = ?";
			String[] strWhereArgs = {
				String.valueOf(0)
			};
			ContentValues contentValues = new ContentValues();
			contentValues.put("net_read",
					Integer.valueOf(1));
			iRows = mDb.update("FriendRelation",
					contentValues, strWhereClause, strWhereArgs);
			if (iRows != -1) {
				mDb.setTransactionSuccessful();
			}
		} finally {
			mDb.endTransaction();
		}
		return iRows;
	}

	/**
	 * 重置本地未读为已读
	 * 
	 * @return
	 */
	public int resetLocalAsRead() {
		int iRows;
		try {
			// Same as resetNetAsRead but for local_read; net_read is left as it is.
			mDb.beginTransaction();
			String strWhereClause = "local_read = ?";
			String[] strWhereArgs = {
				String.valueOf(0)
			};
			ContentValues contentValues = new ContentValues();
			contentValues
					.put("local_read",
							Integer.valueOf(1));
			iRows = mDb.update("FriendRelation",
					contentValues, strWhereClause, strWhereArgs);
			if (iRows != -1) {
				mDb.setTransactionSuccessful();
			}
		} finally {
			mDb.endTransaction();
		}
		return iRows;
	}

	/**
	 * 重置全部show为不显示
	 * 
	 * @return
	 */
	public int resetAsHide() {
		int iRows;
		try {
			mDb.beginTransaction();
			// Hides every visible row and marks both flags read on it, so those rows also drop out
			// of the unread lists, which do not check show. Rows already hidden keep their flags.
			String strWhereClause = "show = ?";
			String[] strWhereArgs = {
				String.valueOf(1)
			};
			ContentValues contentValues = new ContentValues();
			contentValues.put("show",
					Integer.valueOf(0));
			contentValues.put("net_read",
					Integer.valueOf(1));
			contentValues.put("local_read",
					Integer.valueOf(1));
			iRows = mDb.update("FriendRelation",
					contentValues, strWhereClause, strWhereArgs);
			if (iRows != -1) {
				mDb.setTransactionSuccessful();
			}
		} finally {
			mDb.endTransaction();
		}
		return iRows;
	}
}

/*
 * Reads and writes the FriendRanking table of the app's SQLite database through one handle taken
 * at construction. Lookups go through get, which queryFriend also uses; paging goes through query
 * and a user's position through queryRankingIndex. Inserts go through the single-row save, which
 * the list save and cover run inside one transaction so that a failed insert undoes the whole
 * batch. cover and truncate both drop and recreate the table inside a transaction with the same
 * column list, so the two schema strings must be kept identical.
 */
package com.valdatec.app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdatec.app.db.DatabaseHelper;
import com.valdatec.app.db.model.FriendRankingModel;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友排名 数据操作对象
 */
public class FriendRankingDao {
	/**
	 * Kept only to pass to LogUtils in cover and truncate.
	 */
	private Context mContext;

	private SQLiteDatabase mDb;

	/**
	 * Declares ReLoginException, so callers must handle it before any query can run.
	 */
	public FriendRankingDao(Context context) throws ReLoginException {
		mContext = context;
		mDb = DatabaseHelper.getDatabase(mContext);
	}

	/**
	 * 查询指定用户的好友排名数据
	 * 
	 * @param strUserId
	 *            用户ID
	 * @return 若找到数据，则返回第一条记录，否则返回null
	 */
	public FriendRankingModel get(String strUserId) {
		String strSelection = "user_id = ?";
		String[] strSelectionArgs = { strUserId };
		// Sorted by ranking ascending, so if several rows share the user_id, the one with the
		// lowest ranking is returned; returns null when none match.
		Cursor cursor = mDb.query("FriendRanking",
				FriendRankingModel.COLUMNS, strSelection, strSelectionArgs,
				null, null, "ranking ASC");

		// 查找数据，只获取第一条记录
		FriendRankingModel model = null;
		if (cursor.moveToFirst()) {
			model = FriendRankingModel.parse(cursor);
		}
		cursor.close();

		return model;
	}

	/**
	 * 分页查询指定用户的好友排名数据
	 * 
	 * @param iPageIndex
	 *            页索引，从1开始
	 * @param iPageRows
	 *            页行数
	 * @return 返回数据列表
	 */
	public List<FriendRankingModel> query(int iPageIndex, int iPageRows) {
		// ORDER BY ranking ASC LIMIT offset, row_count
		Cursor cursor = mDb.query("FriendRanking",
				FriendRankingModel.COLUMNS, null, null, null, null,
				"ranking ASC", (iPageIndex - 1) * iPageRows + ", " + iPageRows); // 排名升序查询，为了offset的功能
		// The limit passed above is "offset, count": page 3 with 20 rows gives "40, 20", which is
		// rows 41 to 60 in ranking order.
		List<FriendRankingModel> listRankingModels = new ArrayList<FriendRankingModel>();
		FriendRankingModel model;
		while (cursor.moveToNext()) {
			model = FriendRankingModel.parse(cursor);
			listRankingModels.add(model);
		}
		cursor.close();
		return listRankingModels;
	}

	/**
	 * 查询步数多于指定用户的好友个数
	 * 
	 * @param strUserId
	 *            用户ID
	 * @return 返回排名索引，从0开始
	 */
	public int queryRankingIndex(String strUserId) {
		// Counts rows whose steps exceed this user's steps, which gives a position starting at 0:
		// with others at 900 and 700 and the user at 800, the count is 1. If the user has no row,
		// the subquery yields NULL, no comparison is true, and 0 is returned, the same as for the
		// leader.
		String strSql = "select count(1) from FriendRanking where steps > (select steps from FriendRanking where user_id = ? )";
		String[] strSelectionArgs = {
			strUserId
		};
		Cursor cursor = mDb.rawQuery(
				strSql, strSelectionArgs);
		int iRankingIndex = 0;
		if (cursor.moveToFirst()) {
			iRankingIndex = cursor.getInt(0);
		}
		cursor.close();
		return iRankingIndex;
	}

	/**
	 * 保存单个数据
	 * 
	 * @param model
	 *            FriendRankingModel
	 * @return 是否保存成功
	 */
	public boolean save(FriendRankingModel model) {
		boolean bIsSuccess = false;
		// insert returns -1 on failure, which becomes false.
		long lRowId = mDb.insert("FriendRanking", null,
				model.toContentValues());
		if (lRowId != -1) {
			bIsSuccess = true;
		}
		return bIsSuccess;
	}

	/**
	 * 循环保存数组
	 * 
	 * @param listModels
	 * @return
	 */
	public boolean save(List<FriendRankingModel> listModels) {
		boolean bIsSuccess = true;
		try {
			// Each save in the loop runs inside this transaction. The first failed insert stops
			// the loop, the transaction ends unmarked, and every insert made so far is rolled
			// back. An empty list commits nothing and returns true.
			mDb.beginTransaction();
			for (FriendRankingModel model : listModels) {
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
	 * 修改某一排名之后的排名（iRanking+1, iRanking+2,...,iRanking+N）
	 * 
	 * ranking-1
	 * 
	 * @param iRanking
	 *            排名
	 */
	public void advanceRanking(int iRanking) {
		try {
			mDb.beginTransaction();
			// Shifts every rank above iRanking down by one: with iRanking 5, ranks 6, 7 and 8
			// become 5, 6 and 7, and rank 5 itself is untouched.
			String strSql = "UPDATE FriendRanking SET ranking = ranking - 1  WHERE ranking > ?";
			String[] strArgs = { String.valueOf(iRanking) };
			mDb.execSQL(strSql, strArgs);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * 删除好友排名
	 * 
	 * @param strUserId
	 * @return
	 */
	public int delete(String strUserId) {
		int iRowId;
		try {
			mDb.beginTransaction();
			String strWhereClause = "user_id = ?";
			String[] strWhereArgs = { strUserId };
			// delete returns the number of rows removed, which is 0 when the user has none.
			iRowId = mDb.delete("FriendRanking",
					strWhereClause, strWhereArgs);
			if (iRowId != -1) {
				mDb.setTransactionSuccessful();
			}
		} finally {
			mDb.endTransaction();
		}
		return iRowId;
	}

	/**
	 * 重建表后批量保存好友排名
	 * 
	 * @param listModels
	 * @return
	 */
	public boolean cover(List<FriendRankingModel> listModels) {
		boolean bIsSuccess = false;
		try {
			mDb.beginTransaction();

			LogUtils.i(mContext, "删除【好友排名表】");
			// Because the drop happens inside the transaction, the old table and its rows come
			// back if the transaction is not marked successful.
			mDb.execSQL("DROP TABLE IF EXISTS 'FriendRanking'");

			LogUtils.i(mContext, "创建【好友排名表】");
			mDb.execSQL("CREATE TABLE IF NOT EXISTS FriendRanking (_id "
					+ "INTEGER PRIMARY KEY AUTOINCREMENT, user_id "
					+ "TEXT NOT NULL, relation "
					+ "INTEGER NOT NULL DEFAULT 0, ranking "
					+ "INTEGER NOT NULL, steps "
					+ "INTEGER NOT NULL DEFAULT 0, "
					+ "today_steps "
					+ "INTEGER NOT NULL DEFAULT 0"
					+ ");");


			for (FriendRankingModel model : listModels) {
				bIsSuccess = save(model);
				if (!bIsSuccess) {
					break;
				}
			}
			// bIsSuccess starts false, so an empty list leaves the transaction unmarked: the drop
			// and create are rolled back, the old rows remain, and false is returned.
			if (bIsSuccess) {
				mDb.setTransactionSuccessful();
			}
		} finally {
			mDb.endTransaction();
		}
		return bIsSuccess;
	}
	
	/**
	 * 截断表
	 */
	public void truncate() {
		try {
			mDb.beginTransaction();

			LogUtils.i(mContext, "删除【好友排名表】");
			// Same drop and recreate as cover, with no rows saved afterwards. Dropping the table
			// also discards its AUTOINCREMENT sequence, so new _id values start over.
			mDb.execSQL("DROP TABLE IF EXISTS 'FriendRanking'");

			LogUtils.i(mContext, "创建【好友排名表】");
			mDb.execSQL("CREATE TABLE IF NOT EXISTS FriendRanking (_id "
					+ "INTEGER PRIMARY KEY AUTOINCREMENT, user_id "
					+ "TEXT NOT NULL, relation "
					+ "INTEGER NOT NULL DEFAULT 0, ranking "
					+ "INTEGER NOT NULL, steps "
					+ "INTEGER NOT NULL DEFAULT 0, "
					+ "today_steps "
					+ "INTEGER NOT NULL DEFAULT 0" + ");");
			
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	public boolean queryFriend(String userId) {
		// True when get finds at least one row for the user.
		FriendRankingModel model = get(userId);
		return model != null;
	}
}

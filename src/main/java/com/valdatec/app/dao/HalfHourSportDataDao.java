/*
 * Caches half-hour activity records per user in the HalfHourSportData table, keyed by user_id and
 * start_time. save compares update times, so an incoming record replaces a stored one only when it
 * is newer. The list save runs a batch in one transaction that rolls back when any record is
 * rejected. query fills a caller's map with one entry per half-hour slot in a range, with null
 * where nothing is cached. getEarliestUpdateTime and updateUpdateTime read and stamp update times
 * over the same half-open range.
 */
package com.valdatec.app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdatec.app.db.DatabaseHelper;
import com.valdatec.app.db.model.HalfHourSportDataModel;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.TimeUtils;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 半小时运动数据操作对象
 */
public class HalfHourSportDataDao {
	/**
	 * Used only to log a ParseException in save.
	 */
	private Context mContext;

	private SQLiteDatabase mDb;

	public HalfHourSportDataDao(Context context) throws ReLoginException {
		mContext = context;
		mDb = DatabaseHelper.getDatabase(context);
	}

	/**
	 * 查询半小时运动数据
	 * 
	 * @param strUserId
	 * @param strStartTime
	 * @return
	 */
	public HalfHourSportDataModel get(String strUserId, String strStartTime) {
		// Exact string match on start_time, so the caller must pass it in the stored format;
		// returns null when no row matches.
		String strSelection = "user_id = ? AND start_time = ?";
		String[] strSelectionArgs = {
			strUserId, strStartTime
		};
		Cursor cursor = mDb.query("HalfHourSportData",
				HalfHourSportDataModel.COLUMNS, strSelection, strSelectionArgs,
				null, null, null);

		HalfHourSportDataModel model = null;
		if (cursor.moveToFirst()) {
			model = HalfHourSportDataModel.parse(cursor);
		}
		cursor.close();
		return model;
	}

	/**
	 * 查询某段时间有缓存数据的最早更新时间
	 * 
	 * @param strUserId
	 * @param strFrom
	 * @param strTo
	 * @return
	 */
	public String getEarliestUpdateTime(String strUserId, String strFrom,
			String strTo) {
		// Oldest update_time among this user's rows with start_time from strFrom inclusive up to
		// strTo exclusive; returns null when there are none.
		String strSql = "select "
				+ "update_time"
				+ " from "
				+ "HalfHourSportData"
				+ " where "
				+ "user_id"
				+ " = ? AND "
				+ "start_time"
				+ " >= ? AND "
				+ "start_time"
				+ " < ? order by "
				+ "update_time"
				+ " asc limit 1";
		String[] strSelectionArgs = {
				strUserId, strFrom, strTo
		};
		Cursor cursor = mDb.rawQuery(strSql, strSelectionArgs);
		String strEarliestUpdateTime = null;
		if (cursor.moveToFirst()) {
			strEarliestUpdateTime = cursor.getString(cursor
					.getColumnIndex("update_time"));
		}
		cursor.close();
		return strEarliestUpdateTime;
	}

	/**
	 * 查询某段时间内半小时运动数据，缓存中没有数据的半小时，以null值补齐
	 * 
	 * @param strUserId
	 * @param strFrom
	 * @param strTo
	 * @param mapModels
	 *            待补齐的半小时运动数据列表，key: 半小时开始时间
	 * @return
	 * @throws ParseException
	 */
	public Map<String, HalfHourSportDataModel> query(String strUserId,
			String strFrom, String strTo,
			Map<String, HalfHourSportDataModel> mapModels)
			throws ParseException {

		// Both bounds must parse in "yyyy-MM-dd HH:mm:ss"; otherwise a ParseException is thrown
		// and the caller's map is left unchanged.
		long lFrom = TimeUtils.parseMillis(strFrom, "yyyy-MM-dd HH:mm:ss");
		long lTo = TimeUtils.parseMillis(strTo, "yyyy-MM-dd HH:mm:ss");

		Map<String, HalfHourSportDataModel> queryMapModels = new HashMap<String, HalfHourSportDataModel>();

		// 先初始化把有效的key赋予null，查询数据后从新赋值
		for (long lNativeFrom = lFrom; TimeUtils.isLater(lTo, lFrom)
				&& TimeUtils.isLater(lTo, lNativeFrom); lNativeFrom = TimeUtils
				.modMinute(lNativeFrom, 30)) {
			queryMapModels.put(TimeUtils.format(lNativeFrom, "yyyy-MM-dd kk:mm:ss"),
					null);
		}

		// 查询时间段内已缓存的数据
		String strSelection = "user_id = ? "
				+ "AND start_time >= ? AND start_time < ?";
		String[] strSelectionArgs = {
				strUserId, strFrom, strTo
		};
		// Same range as the placeholders, compared as strings in SQL.
		Cursor cursor = mDb.query("HalfHourSportData",
				HalfHourSportDataModel.COLUMNS, strSelection, strSelectionArgs,
				null, null, null);
		while (cursor.moveToNext()) {
			HalfHourSportDataModel model = HalfHourSportDataModel.parse(cursor);
			// A cached row replaces its placeholder only when its start_time string equals the
			// formatted key; otherwise both entries are kept.
			queryMapModels.put(model.getStartTime(), model);
		}

		cursor.close();

		// Writes into the caller's map and returns that same map. Keys already present are
		// overwritten, including with null for slots that have no cached data.
		mapModels.putAll(queryMapModels);

		return mapModels;
	}

	/**
	 * 保存半小时运动数据
	 * 
	 * @return
	 */
	public boolean save(HalfHourSportDataModel model) {
		HalfHourSportDataModel existModel = get(model.getUserId(),
				model.getStartTime());

		long lRowId = -1;
		// 当前数据库中不存在，执行保存操作
		if (existModel == null) {
			lRowId = mDb.insert("HalfHourSportData",
					null, model.toContentValues());
		} else {
			String strUpdateTime = model.getUpdateTime();
			String strExistUpdateTime = existModel.getUpdateTime();

			try {
				// An existing row is updated only when the incoming update time is present and the
				// stored one is absent or earlier. An equal or older time leaves lRowId at -1, so
				// save returns false.
				if (!StringUtils.isNull(strUpdateTime)) {
					if (StringUtils.isNull(strExistUpdateTime)
							|| TimeUtils.isLater(strUpdateTime,
									strExistUpdateTime, "yyyy-MM-dd HH:mm:ss")) {
						// 执行更新操作
						existModel.setSteps(model.getSteps());
						// Only the six measured fields and the update time are copied; other
						// stored columns keep their values.
						existModel.setDistance(model.getDistance());
						existModel.setFloor(model.getFloor());
						existModel.setCalorie(model.getCalorie());
						existModel.setActivity(model.getActivity());
						existModel.setUpdateTime(model.getUpdateTime());

						String strWhere = "user_id = ? AND start_time = ?";
						String[] strWhereArgs = {
								model.getUserId(), model.getStartTime()
						};
						lRowId = mDb.update(
								"HalfHourSportData",
								existModel.toContentValues(), strWhere,
								strWhereArgs);
					}

				}
			} catch (ParseException e) {
				// A parse failure is logged and, with lRowId still -1, reported as false.
				LogUtils.e(mContext, "时间转换异常", e);
			}

		}

		boolean bIsSuccess = false;
		if (lRowId != -1) {
			bIsSuccess = true;
		}

		return bIsSuccess;
	}

	/**
	 * 保存
	 * 
	 * @param listModels
	 * @return
	 */
	public boolean save(List<HalfHourSportDataModel> listModels) {
		boolean bIsSuccess = true;
		try {
			// Because a stale record makes save return false, one outdated entry stops the loop
			// and rolls back every insert and update in the batch.
			mDb.beginTransaction();
			for (HalfHourSportDataModel model : listModels) {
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
	 * 更新半小时运动数据的更新时间
	 * 
	 * @param strUserId
	 * @param strFrom
	 * @param strTo
	 * @param strUpdateTime
	 */
	public void updateUpdateTime(String strUserId, String strFrom,
			String strTo, String strUpdateTime) {
		// Stamps strUpdateTime on all of the user's rows in the half-open range, whatever their
		// current update time.
		String strWhereClause = "user_id = ? AND " + "start_time >= ? AND "
				+ "start_time < ?";
		String[] strWhereArgs = {
				strUserId, strFrom, strTo
		};

		ContentValues values = new ContentValues();
		values.put("update_time",
				strUpdateTime);
		try {
			mDb.beginTransaction();
			mDb.update("HalfHourSportData", values,
					strWhereClause, strWhereArgs);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}
}

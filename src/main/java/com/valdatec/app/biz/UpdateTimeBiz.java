/*
 * Reads a user's stored update-time record from the local database through UpdateTimeDao.
 */
package com.valdatec.app.biz;

import android.content.Context;

import com.valdatec.app.dao.UpdateTimeDao;
import com.valdatec.app.db.model.UpdateTimeModel;
import com.valdatec.app.exception.ReLoginException;

/**
 * 更新时间查询类
 */
public class UpdateTimeBiz extends BaseBiz {
	private UpdateTimeDao mUpdateTimeDao = new UpdateTimeDao(mContext);

	public UpdateTimeBiz(Context context) throws ReLoginException {
		super(context);
	}

	/**
	 * Returns the DAO's model unchanged, including whatever get yields for an unknown user.
	 */
	public UpdateTimeModel queryDB(String strUserId) {
		UpdateTimeModel model = mUpdateTimeDao.get(strUserId);
		return model;
	}
}

/*
 * Reads users' basic-info records from the local database through UserBaseInfoDao, one user at a
 * time or as a batch.
 */
package com.valdatec.app.biz;

import android.content.Context;

import com.valdatec.app.dao.UserBaseInfoDao;
import com.valdatec.app.db.model.UserBaseInfoModel;
import com.valdatec.app.exception.ReLoginException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 用户基本信息
 */
public class UserBaseInfoBiz extends BaseBiz {
	private UserBaseInfoDao mUserBaseInfoDao = new UserBaseInfoDao(mContext);

	public UserBaseInfoBiz(Context context) throws ReLoginException {
		super(context);
	}

	public UserBaseInfoModel queryDB(String strUserId) {
		return mUserBaseInfoDao.get(strUserId);
	}

	/**
	 * Returns null for a null array or when the query throws, since the exception is only printed;
	 * otherwise the map's values, in the map's order, not the array's.
	 */
	public List<UserBaseInfoModel> queryDB(String[] strArrUsersId) {
		List<UserBaseInfoModel> listUserBaseInfoModels = null;
		try { 
			if (strArrUsersId != null) {
				List<String> listUsersId = Arrays.asList(strArrUsersId);
				Map<String, UserBaseInfoModel> mapModels = mUserBaseInfoDao.query(listUsersId);
				listUserBaseInfoModels = new ArrayList<UserBaseInfoModel>(mapModels.values());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listUserBaseInfoModels;
	}
}

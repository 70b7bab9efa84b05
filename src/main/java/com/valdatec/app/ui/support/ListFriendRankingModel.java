/*
 * Serializable wrapper that holds a list of FriendRankingModel entries as one object. The getter
 * and setter store and return the caller's list itself. Serializing succeeds only if
 * FriendRankingModel is serializable too.
 */
package com.valdatec.app.ui.support;

import com.valdatec.app.db.model.FriendRankingModel;

import java.io.Serializable;
import java.util.List;

/**
 *次周朋友排名实体
 */
public class ListFriendRankingModel implements Serializable{
	private static final long serialVersionUID = 9219938334442042142L;
	private List<FriendRankingModel> mListFriendRankingModels;

	public List<FriendRankingModel> getmListFriendRankingModels() {
		return mListFriendRankingModels;
	}

	public void setmListFriendRankingModels(
			List<FriendRankingModel> mListFriendRankingModels) {
		this.mListFriendRankingModels = mListFriendRankingModels;
	}
	
}

package com.valdatec.app.biz.support;

public class SearchedUserInfo {
	private String mUserId;
	
	private String mUserName;
	
	private String mAvatar;
	
	private int mFriendStatus;

	/**
	 * 是否是可加的用户
	 * @return
	 */
	public boolean isCanAdd() {
		// Statuses 0, 2, 3, 7 and 8 allow adding. Any other value, including values outside 0 to
		// 8, does not.
		boolean bIsCanAdd = false;
		if (mFriendStatus == 0 || mFriendStatus == 2 || mFriendStatus == 7 || mFriendStatus == 8
				|| mFriendStatus == 3) {
			bIsCanAdd = true;
		}

		return bIsCanAdd;
	}

	/**
	 * @return the mUserId
	 */
	public String getUserId() {
		return mUserId;
	}

	/*
	 * 是否是好友
	 */
	public boolean isBeFriend() {
		boolean bIsBeFriend = false;
		// Only statuses 5 and 6 count as friends.
		if (mFriendStatus == 5 || mFriendStatus == 6) {
			bIsBeFriend = true;
		}

		return bIsBeFriend;
	}

	/**
	 * 标记为已发送添加请求
	 */
	public void setAdd() {
		// After this, isAdd is true and isCanAdd and isBeFriend are false.
		mFriendStatus = 1;
	}

	public boolean isAdd() {
		boolean bIsAdd = false;
		// Statuses 1 and 4 count as added. The three checks never overlap, and together they cover
		// 0 to 8; any other status matches none of them.
		if (mFriendStatus == 1 || mFriendStatus == 4) {
			bIsAdd = true;
		}

		return bIsAdd;
	}

	/**
	 * @param strUserId the mUserId to set
	 */
	public void setUserId(String strUserId) {
		this.mUserId = strUserId;
	}

	/**
	 * @return the mUserName
	 */
	public String getUserName() {
		return mUserName;
	}

	/**
	 * @param strUserName the mUserName to set
	 */
	public void setUserName(String strUserName) {
		this.mUserName = strUserName;
	}

	/**
	 * @return the mAvatar
	 */
	public String getAvatar() {
		return mAvatar;
	}

	/**
	 * @param strAvatar the mAvatar to set
	 */
	public void setAvatar(String strAvatar) {
		this.mAvatar = strAvatar;
	}

	/**
	 * @return the mFriendStatus
	 */
	public int getFriendStatus() {
		return mFriendStatus;
	}

	/**
	 * @param iFriendStatus the mFriendStatus to set
	 */
	public void setFriendStatus(int iFriendStatus) {
		this.mFriendStatus = iFriendStatus;
	}
	
}

/*
 * Tracks the outcome of nine separate loading steps as int state codes, and can be carried in a
 * Parcel, for example inside a Bundle or Intent. Each field starts at STATE_DEFAULT, and a setter
 * records one of the result codes defined at the bottom. isAllFinish reports true once none of the
 * nine is still at the default. writeToParcel and the Parcel constructor must handle the fields in
 * the same order, because the Parcel holds bare ints with no names.
 */
package com.valdatec.app.ui.support;

import android.os.Parcel;
import android.os.Parcelable;

public class ThemeTaskState implements Parcelable {
	/**
	 * Android uses this creator to rebuild instances from a Parcel and to allocate typed arrays of
	 * them.
	 */
	public static final Parcelable.Creator<ThemeTaskState> CREATOR = new Creator<ThemeTaskState>() {

		public ThemeTaskState[] newArray(int size) {
			return new ThemeTaskState[size];
		}

		public ThemeTaskState createFromParcel(Parcel source) {
			return new ThemeTaskState(source);
		}
	};

	/**
	 * Creates a fresh instance with all nine states at STATE_DEFAULT, taken from the field
	 * initializers.
	 */
	public ThemeTaskState() {
		super();
	}
	
	/**
	 * Reads the nine ints in exactly the order writeToParcel writes them; adding, removing or
	 * reordering a field in one method but not the other shifts every later value into the wrong
	 * field.
	 */
	public ThemeTaskState(Parcel source) {
		mLoadingUserDeviceRelationState = source.readInt();
		mLoadingDaySportDataState = source.readInt();
		mLoadingHalfHourSportDataState = source.readInt();
		mLoadingPersonalInfoState = source.readInt();
		mLoadingFriendRankingState = source.readInt();
		mLoadingPedometerConfigState = source.readInt();
		mLoadingFriendRelationState = source.readInt();
		mLoadingUserSportDataStatisticsState = source.readInt();
		mLoadingAppVersionState = source.readInt();
	}
	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Ignores flags and writes all nine ints, in the order the Parcel constructor reads them back.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mLoadingUserDeviceRelationState);
		dest.writeInt(mLoadingDaySportDataState);
		dest.writeInt(mLoadingHalfHourSportDataState);
		dest.writeInt(mLoadingPersonalInfoState);
		dest.writeInt(mLoadingFriendRankingState);
		dest.writeInt(mLoadingPedometerConfigState);
		dest.writeInt(mLoadingFriendRelationState);
		dest.writeInt(mLoadingUserSportDataStatisticsState);
		dest.writeInt(mLoadingAppVersionState);
	}

	/**
	 * Any code other than STATE_DEFAULT counts as finished, failures included: with all nine
	 * fields set to STATE_TIMEOUT this returns true, while a single field still at -1 makes it
	 * false.
	 */
	public boolean isAllFinish() {
		return this.mLoadingUserDeviceRelationState != ThemeTaskState.STATE_DEFAULT &&
			   this.mLoadingDaySportDataState != ThemeTaskState.STATE_DEFAULT &&
			   this.mLoadingHalfHourSportDataState != ThemeTaskState.STATE_DEFAULT &&
			   this.mLoadingPersonalInfoState != ThemeTaskState.STATE_DEFAULT &&
			   this.mLoadingFriendRankingState != ThemeTaskState.STATE_DEFAULT &&
			   this.mLoadingPedometerConfigState != ThemeTaskState.STATE_DEFAULT &&
			   this.mLoadingFriendRelationState != ThemeTaskState.STATE_DEFAULT &&
			   this.mLoadingAppVersionState != ThemeTaskState.STATE_DEFAULT &&
			   this.mLoadingUserSportDataStatisticsState != ThemeTaskState.STATE_DEFAULT;
	}
	
	public int getLoadingUserDeviceRelationState() {
		return mLoadingUserDeviceRelationState;
	}
	public void setLoadingUserDeviceRelationState(int iLoadingUserDeviceRelationState) {
		this.mLoadingUserDeviceRelationState = iLoadingUserDeviceRelationState;
	}
	public int getLoadingDaySportDataState() {
		return mLoadingDaySportDataState;
	}
	public void setLoadingDaySportDataState(int iLoadingDaySportDataState) {
		this.mLoadingDaySportDataState = iLoadingDaySportDataState;
	}
	public int getLoadingHalfHourSportDataState() {
		return mLoadingHalfHourSportDataState;
	}
	public void setLoadingHalfHourSportDataState(int iLoadingHalfHourSportDataState) {
		this.mLoadingHalfHourSportDataState = iLoadingHalfHourSportDataState;
	}
	public int getLoadingPersonalInfoState() {
		return mLoadingPersonalInfoState;
	}
	public void setLoadingPersonalInfoState(int iLoadingPersonalInfoState) {
		this.mLoadingPersonalInfoState = iLoadingPersonalInfoState;
	}
	public int getLoadingFriendRankingState() {
		return mLoadingFriendRankingState;
	}
	public void setLoadingFriendRankingState(int iLoadingFriendRankingState) {
		this.mLoadingFriendRankingState = iLoadingFriendRankingState;
	}
	public int getLoadingPedometerConfigState() {
		return mLoadingPedometerConfigState;
	}
	public void setLoadingPedometerConfigState(int iLoadingPedometerConfigState) {
		this.mLoadingPedometerConfigState = iLoadingPedometerConfigState;
	}
	public int getLoadingFriendRelationState() {
		return mLoadingFriendRelationState;
	}
	public void setLoadingFriendRelationState(int iLoadingFriendRelationState) {
		this.mLoadingFriendRelationState = iLoadingFriendRelationState;
	}
	public int getLoadingUserSportDataStatisticsState() {
		return mLoadingUserSportDataStatisticsState;
	}
	public void setLoadingUserSportDataStatisticsState(int iLoadingUserSportDataStatisticsState) {
		this.mLoadingUserSportDataStatisticsState = iLoadingUserSportDataStatisticsState;
	}
	public int getLoadingAppVersionState() {
		return this.mLoadingAppVersionState;
	}
	public void setLoadingAppVersionState(int iLoadingAppVersionState) {
		this.mLoadingAppVersionState = iLoadingAppVersionState;
	}

	/**
	 * Every state starts as STATE_DEFAULT, meaning no result has been recorded yet.
	 */
	private int mLoadingUserDeviceRelationState = ThemeTaskState.STATE_DEFAULT;
	private int mLoadingDaySportDataState = ThemeTaskState.STATE_DEFAULT;
	private int mLoadingHalfHourSportDataState = ThemeTaskState.STATE_DEFAULT;
	private int mLoadingPersonalInfoState = ThemeTaskState.STATE_DEFAULT;
	private int mLoadingFriendRankingState = ThemeTaskState.STATE_DEFAULT;
	private int mLoadingPedometerConfigState = ThemeTaskState.STATE_DEFAULT;
	private int mLoadingFriendRelationState = ThemeTaskState.STATE_DEFAULT;
	private int mLoadingUserSportDataStatisticsState = ThemeTaskState.STATE_DEFAULT;
	private int mLoadingAppVersionState = ThemeTaskState.STATE_DEFAULT;
	
	/**
	 * The value -1 keeps the unset marker apart from the result codes 0 through 5; setters accept
	 * any int, so a value outside this set is stored unchanged and also counts as finished.
	 */
	public static final int STATE_DEFAULT  = -1;
	public static final int STATE_SUCCESS = 0;
	public static final int STATE_TIMEOUT = 1;
	public static final int STATE_SERVER_NOT_RESPONSE = 2;
	public static final int STATE_SERVER_ERROR = 3;
	public static final int STATE_RELOGIN_ACCOUNT_NOT_FOUND = 4;
	public static final int STATE_RELOGIN_PASSWORD_ERROR = 5;
}

/*
 * Carries a map from string keys to DaySportDataModel records across a Parcel. writeToParcel
 * writes the entry count, then for each entry the key and either the model's seven fields or a
 * marker string in place of a null value. The private Parcel constructor reads in the same order
 * and puts null back where it meets the marker. The Parcel holds no field names, so the reader and
 * the writer must change together.
 */
package com.valdatec.app.ui.support;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdatec.app.db.model.DaySportDataModel;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 每日运动数据集合的Parcel类
 */
public class AllDaySportsData implements Parcelable {
	/**
	 * Written in the update-time slot for an entry whose value is null; the reader compares that
	 * slot against it.
	 */
	private static final String NULL_VALUE = "ObneTia";
	
	public static final Creator<AllDaySportsData> CREATOR = new Creator<AllDaySportsData>() {
		@Override
		public AllDaySportsData[] newArray(int size) {
			return new AllDaySportsData[size];
		}
		
		@Override
		public AllDaySportsData createFromParcel(Parcel source) {
			return new AllDaySportsData(source);
		}
	};
	
	private Map<String, DaySportDataModel> mMapDaySportData = new HashMap<String, DaySportDataModel>();
	
	/**
	 * Reads the count first, then for each entry the second string decides whether seven more
	 * fields follow or the value is null. For example, entries "a" to a model and "b" to null read
	 * back as 2, "a", update time, start time, steps, distance, floor, calorie, activity, "b",
	 * marker.
	 */
	private AllDaySportsData(Parcel source) {
		int iSize = source.readInt();
		for (int i = 0; i < iSize; i++) {
			String strKey = source.readString();
			String strUpdateTime = source.readString();
			if (!NULL_VALUE.equals(strUpdateTime)) {
				DaySportDataModel daySportDataModel = new DaySportDataModel();
				daySportDataModel.setUpdateTime(strUpdateTime);
				daySportDataModel.setStartTime(source.readString());
				daySportDataModel.setSteps(source.readInt());
				daySportDataModel.setDistance(source.readInt());
				daySportDataModel.setFloor(source.readInt());
				daySportDataModel.setCalorie(source.readInt());
				daySportDataModel.setActivity(source.readInt());
				mMapDaySportData.put(strKey, daySportDataModel);
			}
			else {
				mMapDaySportData.put(strKey, null);
			}
		}
	}
	
	/**
	 * Keeps the given map itself, so later changes the caller makes to it show through here.
	 */
	public AllDaySportsData(Map<String, DaySportDataModel> mapDaySportData) {
		this.mMapDaySportData = mapDaySportData;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		int iSize = mMapDaySportData.size();
		dest.writeInt(iSize);
		// With no entries only the count 0 is written, and the reader's loop then runs no
		// iterations.
		if (iSize > 0) {
			Set<Entry<String,DaySportDataModel>> set = mMapDaySportData.entrySet();
			for (Entry<String,DaySportDataModel> entry : set) {
				dest.writeString(entry.getKey());
				DaySportDataModel daySportDataModel = entry.getValue();
				if (daySportDataModel != null) {
					dest.writeString(daySportDataModel.getUpdateTime());
					dest.writeString(daySportDataModel.getStartTime());
					dest.writeInt(daySportDataModel.getSteps());
					dest.writeInt(daySportDataModel.getDistance());
					dest.writeInt(daySportDataModel.getFloor());
					dest.writeInt(daySportDataModel.getCalorie());
					dest.writeInt(daySportDataModel.getActivity());
				}
				else {
					// 空值以标记字符串代替
					dest.writeString(NULL_VALUE);
				}
			}
		}
	}
	
	public Map<String, DaySportDataModel> getMapDaySportData() {
		return mMapDaySportData;
	}
	
	public void setMapDaySportData(Map<String, DaySportDataModel> mapDaySportData) {
		this.mMapDaySportData = mapDaySportData;
	}

}

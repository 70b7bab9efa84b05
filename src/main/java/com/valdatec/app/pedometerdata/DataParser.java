/*
 * Decodes a concatenated pedometer byte stream into PedometerData records and derives summaries
 * from them. parserData reads each record's type byte, takes the record length from
 * PedometerDataType, slices the record and passes it to the matching decoder, whose readInt,
 * readShort and readDate calls pick fixed byte offsets by selector constant. Timestamps are then
 * realigned per kind, and records are filed into per-kind lists, with at most one realtime record.
 * After the stream is consumed, the five-minute records are sorted, used to fill active-time
 * totals on day and realtime records, and finally drained into half-hour buckets, so that step
 * must run last.
 */
package com.valdatec.app.pedometerdata;

import android.util.Log;

import com.valdatec.app.util.ByteUtils;
import com.valdatec.app.util.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DataParser {

	/**
	 * Sorted by start after parsing, then emptied by genHalfHourDataWithMinute5, so it is empty
	 * once parserData returns. The lists here accumulate across repeated parserData calls.
	 */
	private List<PedometerData> minute5DataList = new ArrayList<PedometerData>();
	private List<PedometerData> halfHourDataList = new ArrayList<PedometerData>();
	private List<PedometerData> dayDataList = new ArrayList<PedometerData>();
	private List<PedometerData> stopwatchDataList = new ArrayList<PedometerData>();
	/**
	 * Holds at most one record per parser instance: a second REALTIME record, even in a later
	 * parserData call, raises an exception.
	 */
	private PedometerData realtimeData;

	/**
	 * These are selector keys for readInt, readShort and readDate, not byte offsets;
	 * MINUTE5_PARSER_TIME, for instance, reads bytes 1 to 4 of the record. Values used as labels
	 * within one read method's switch must stay distinct.
	 */
	public static final int MINUTE5_PARSER_TIME = 7;
	public static final int DAY_REALLYTIME_PARSER_TIME = 1;
	public static final int STOPWATCH_PARSER_TIME = 17;
	public static final int MINUTE5_PARSER_SPORT_DATA_1 = 8;
	public static final int MINUTE5_PARSER_SPORT_DATA_2 = 9;
	public static final int DAY_REALLYTIME_PARSER_STEP = 2;
	public static final int STOPWATCH_PARSER_STEP = 18;
	public static final int STOPWATCH_PARSER_DURATION = 16;
	public static final int DAY_REALLYTIME_PARSER_DISTANCE = 3;
	public static final int DAY_REALLYTIME_PARSER_CALORIE = 4;
	public static final int DAY_REALLYTIME_PARSER_FLOOR = 5;
	public static final int DAY_REALLYTIME_PARSER_ACTIVITY = 6;
	public static final int STOPWATCH_PARSER_DISTANCE = 19;
	public static final int STOPWATCH_PARSER_CALORIE = 20;
	public static final int STOPWATCH_PARSER_FLOOR = 21;
	public static final int STOPWATCH_PARSER_ACTIVITY = 22;

	public boolean hasMinute5Data(){
		return minute5DataList.size()>0?true:false;
	}
	
	public boolean hasDayData(){
		return dayDataList.size()>0?true:false;
	}
	
	public boolean hasStopwatchData(){
		return stopwatchDataList.size()>0?true:false;
	}
	
	public boolean hasRealtimeData(){
		return realtimeData!=null;
	}

	public boolean hasHalfHourData(){
		return halfHourDataList.size()>0?true:false;
	}

	public List<PedometerData> getMinute5DataList() {
		return minute5DataList;
	}

	public List<PedometerData> getHalfHourDataList() {
		return halfHourDataList;
	}

	public List<PedometerData> getDayDataList() {
		return dayDataList;
	}

	public List<PedometerData> getStopwatchDataList() {
		return stopwatchDataList;
	}

	public PedometerData getRealtimeData() {
		return realtimeData;
	}

	public Date getStartTimeOfMinute5(){
		return getMinDate(minute5DataList);
	}
	
	public Date getEndTimeOfMinute5(){
		return getMaxDate(minute5DataList);
	}
	
	public Date getStartDateOfDay(){
		return getMinDate(dayDataList);
	}
	
	
	public Date getEndDateOfDay(){
		return getMaxDate(dayDataList);
	}

	public Date getStartDateOfStopwatch(){
		return getMinDate(stopwatchDataList);
	}
	
	public Date getEndDateOfStopwatch(){
		return getMaxDate(stopwatchDataList);
	}
	
	/**
	 * Returns the earliest start, or null for an empty list; the first record always replaces the
	 * Long.MAX_VALUE sentinel. getMaxDate mirrors this and also compares start times, not over
	 * times.
	 */
	public Date getMinDate(List<PedometerData> list){
		Date minDate;
		if(list.size()==0)
			minDate = null;
		else{
			minDate = new Date(Long.MAX_VALUE);
			for(PedometerData pedometerData:list){
				Date sportDate = pedometerData.getStart();
				if(sportDate.before(minDate))
					minDate = sportDate;
			}
		}
		return minDate;
	}
	
	public Date getMaxDate(List<PedometerData> list){
		Date maxDate;
		if(list.size()==0)
			maxDate=null;
		else{
			maxDate = new Date(Long.MIN_VALUE);
			for(PedometerData pedometerData:list){
				Date sportDate = pedometerData.getStart();
				if(sportDate.after(maxDate))
					maxDate = sportDate;
			}
		}
		return maxDate;
	}
	
	/**
	 * A byte that is not a known type id throws, so the stream must hold back-to-back complete
	 * records with no padding. Each branch advances i by the record length from the type, which
	 * counts the type byte itself: a MINUTE5 record at i=0 spans bytes 0 to 10, and the next type
	 * byte is read at i=11.
	 */
	public void parserData(byte[] allData) throws Exception {
		// 数组索引 i 表示类型的起始位置
		int i = 0;
		while (i < allData.length) {
			// 读取数据类型
			byte dataType = allData[i];
			PedometerDataType pedometerDataType = PedometerDataType.fromId(dataType);
			PedometerData data = new PedometerData();
			
			if (pedometerDataType == null)
				throw new Exception("类型数据读取错误！ 无此类型数据");
			int size = pedometerDataType.getByteSize();

			switch (pedometerDataType) {
			case MINUTE5:
				Log.i(this.getClass().getSimpleName(), "--MINUTE5--");
				byte[] minute5SportData = new byte[size];
				minute5SportData = ByteUtils.subByte(allData, i, size + i - 1);
				parserMinute5Data(data, minute5SportData);
				processMinute5Data(data);
				addData(minute5DataList, data);
				i += size;
				break;
			case REALTIME:
				Log.i(this.getClass().getSimpleName(), "--REALTIME--");
				byte[] realTimeSportData = new byte[size];
				realTimeSportData = ByteUtils.subByte(allData, i, size + i - 1);
				// realtimeData persists across calls, so this rejects a second realtime record
				// from this stream or from any earlier one.
				if(realtimeData!=null)
					throw new Exception("此数据包已经包含实时数据");
				parserDayAndReallyTimeData(data, realTimeSportData);
				processRealTimeData(data);
				realtimeData = data;
				i += size;
				break;
			case STOPWATCH:
				Log.i(this.getClass().getSimpleName(), "--STOPWATCH--");
				byte[] stopwatchSportData = new byte[size];
				stopwatchSportData = ByteUtils.subByte(allData, i, size + i - 1);
				parserStopWatchData(data, stopwatchSportData);
				addData(stopwatchDataList, data);
				i += size;
				break;
			case DAY:
				Log.i(this.getClass().getSimpleName(), "--DAY--");
				byte[] daySportData = new byte[size];
				daySportData = ByteUtils.subByte(allData, i, size + i - 1);
				parserDayAndReallyTimeData(data, daySportData);
				processDayData(data);
				addData(dayDataList, data);
				i += size;
				break;
			}
		}
		// Sorting must come before the two active-time passes, which walk the list by index
		// assuming ascending start times.
		Collections.sort(minute5DataList, new Comparator<PedometerData>() {
			@Override
			public int compare(PedometerData lhs, PedometerData rhs) {
				return lhs.getStart().compareTo(rhs.getStart());
			}
		});
		getDayDataTotalAndMaxActiveTime();
	    getRealTimeDataTotalAndMaxActiveTime();
		// Must stay last: it removes every five-minute record from minute5DataList while grouping
		// them.
		genHalfHourDataWithMinute5(halfHourDataList);
	}

	/**
	 * DAY and REALTIME records share this 17-byte layout: time at bytes 1-4, steps at 5-8, then
	 * two-byte distance, calorie, floor and activity at 9, 11, 13 and 15. Distance is stored as
	 * ten times the raw value, so a raw 123 becomes 1230, while stopwatch distance is stored
	 * unscaled.
	 */
	public void parserDayAndReallyTimeData(PedometerData data, byte[] mByte) {
		// 获取时间
		data.setStart(readDate(mByte, DAY_REALLYTIME_PARSER_TIME));
		// 获取步数
		data.setStep(readInt(mByte, DAY_REALLYTIME_PARSER_STEP));
		// 获取距离
		// 距离除以10
		data.setDistance(readShort(mByte, DAY_REALLYTIME_PARSER_DISTANCE) * 10);
		// 获取消耗热量
		data.setCalorie(readShort(mByte, DAY_REALLYTIME_PARSER_CALORIE));
		// 获取爬升高度
		data.setFloor(readShort(mByte, DAY_REALLYTIME_PARSER_FLOOR));
		// 获取活跃度
		data.setActivity(readShort(mByte, DAY_REALLYTIME_PARSER_ACTIVITY));
	}
	
	/**
	 * Unpacks two bit-packed fields from bytes 5-8 and 9-10. The first holds steps in bits 0-11
	 * (at most 4095), distance in bits 12-22 and calories in bits 23-31; the second holds floors
	 * in bits 0-5 and activity in bits 6-15. For example, a first field of 100 | 50<<12 | 3<<23
	 * yields 100 steps, distance 50 and calories 3.
	 */
	public void parserMinute5Data(PedometerData data, byte[] mByte) {
		// 获取时间
		data.setStart(readDate(mByte, MINUTE5_PARSER_TIME));
		// 获取步数，距离，热量
		int sportdata_1 = readInt(mByte, MINUTE5_PARSER_SPORT_DATA_1);
		// 获取步数
		data.setStep(sportdata_1 & 0xFFF);
		// 获取距离
		data.setDistance((sportdata_1 >>> 12) & 0x7FF);
		// 获取消耗热量
		data.setCalorie((sportdata_1 >>> 23) & 0x1FF);
		// 获取爬升高度和活跃度
		int sportdata_2 = readShort(mByte, MINUTE5_PARSER_SPORT_DATA_2);
		// 获取爬升高度
		data.setFloor(sportdata_2 & 0x3F);
		// 获取活跃度
		data.setActivity((sportdata_2 >>> 6) & 0x3FF);
	}
	
	/**
	 * Stopwatch records carry a four-byte duration at bytes 1-4 ahead of the time at 5-8, which
	 * pushes every later field four bytes further than in day records.
	 */
	public void parserStopWatchData(PedometerData data, byte[] mByte){
		data.setDuration(readInt(mByte, STOPWATCH_PARSER_DURATION));
		// 获取时间
		data.setStart(readDate(mByte, STOPWATCH_PARSER_TIME));
		// 获取步数
		data.setStep(readInt(mByte, STOPWATCH_PARSER_STEP));
		// 获取距离
		data.setDistance(readShort(mByte, STOPWATCH_PARSER_DISTANCE));
		// 获取消耗热量
		data.setCalorie(readShort(mByte, STOPWATCH_PARSER_CALORIE));
		// 获取爬升高度
		data.setFloor(readShort(mByte, STOPWATCH_PARSER_FLOOR));
		// 获取活跃度
		data.setActivity(readShort(mByte, STOPWATCH_PARSER_ACTIVITY));
	}
	
	/**
	 * Decodes a packed 32-bit timestamp: year offset from 2012 in bits 0-5, month in 6-9
	 * (converted to Calendar's zero-based month), day in 10-14, hour in 15-19, minute in 20-25 and
	 * second in 26-31. For example, 5 | 3<<6 | 14<<10 = 14533 gives 14 March 2017 at 00:00:00.
	 * Fields are set in the default time zone, and milliseconds are cleared so equal device times
	 * compare equal.
	 */
	public Date readDate(byte[] mByte, int type) {
		int time = 0;
		switch (type) {
		case MINUTE5_PARSER_TIME:
			time = readInt(mByte, MINUTE5_PARSER_TIME);
			break;
		case DAY_REALLYTIME_PARSER_TIME:
			time = readInt(mByte, DAY_REALLYTIME_PARSER_TIME);
			break;
		case STOPWATCH_PARSER_TIME:
			time = readInt(mByte, STOPWATCH_PARSER_TIME);
			break;
		}
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, (time&0x3f) + 2012);
		cal.set(Calendar.MONTH, (time >>> 6 & 0xf) - 1);
		cal.set(Calendar.DAY_OF_MONTH, (time >>> 10 & 0x1f));
		cal.set(Calendar.HOUR_OF_DAY, (time >>> 15 & 0x1f));
		cal.set(Calendar.MINUTE, (time >>> 20 & 0x3f));
		cal.set(Calendar.SECOND, (time >>> 26 & 0x3f));
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Copies four bytes starting at the offset tied to the selector and returns ByteUtils.revarse
	 * of them; only the seven listed selectors copy anything.
	 */
	public int readInt(byte[] mByte, int type) {
		// 存储读取的4个字节
		byte[] tmpByte = null;
		switch (type) {
		case MINUTE5_PARSER_TIME:
			tmpByte = new byte[4];
			for (int i = 0; i < tmpByte.length; i++)
				tmpByte[i] = mByte[i + 1];
			break;
		case DAY_REALLYTIME_PARSER_TIME:
			tmpByte = new byte[4];
			for (int i = 0; i < tmpByte.length; i++)
				tmpByte[i] = mByte[i + 1];
			break;
		case STOPWATCH_PARSER_TIME:
			tmpByte = new byte[4];
			for (int i = 0; i < tmpByte.length; i++)
				tmpByte[i] = mByte[i + 5];
			break;
		case MINUTE5_PARSER_SPORT_DATA_1:
			// 获取步数，距离，热量
			tmpByte = new byte[4];
			for (int i = 0; i < tmpByte.length; i++)
				tmpByte[i] = mByte[i + 5];
			break;
		case DAY_REALLYTIME_PARSER_STEP:
			// 获取步数
			tmpByte = new byte[4];
			for (int i = 0; i < tmpByte.length; i++)
				tmpByte[i] = mByte[i + 5];
			break;
		case STOPWATCH_PARSER_STEP:
			// 获取步数
			tmpByte = new byte[4];
			for (int i = 0; i < tmpByte.length; i++)
				tmpByte[i] = mByte[i + 9];
			break;
		case STOPWATCH_PARSER_DURATION:
			tmpByte = new byte[4];
			for (int i = 0; i < tmpByte.length; i++)
				tmpByte[i] = mByte[i + 1];
			break;
		}
		return ByteUtils.revarse(tmpByte);
	}
	
	/**
	 * Uses the same scheme for two-byte fields; an unlisted selector leaves the array as two zero
	 * bytes.
	 */
	public int readShort(byte[] mByte, int type) {
		byte[] tmpByte = new byte[2];
		switch (type) {
		case MINUTE5_PARSER_SPORT_DATA_2:
			// 获取爬升高度和活跃度
			for (int i = 0; i < tmpByte.length; i++)
				tmpByte[i] = mByte[i + 9];
			break;
		case DAY_REALLYTIME_PARSER_DISTANCE:
			for (int i = 0; i < tmpByte.length; i++)
				tmpByte[i] = mByte[i + 9];
			break;
		case DAY_REALLYTIME_PARSER_CALORIE:
			for (int i = 0; i < tmpByte.length; i++)
				tmpByte[i] = mByte[i + 11];
			break;
		case DAY_REALLYTIME_PARSER_FLOOR:
			for (int i = 0; i < tmpByte.length; i++)
				tmpByte[i] = mByte[i + 13];
			break;
		case DAY_REALLYTIME_PARSER_ACTIVITY:
			for (int i = 0; i < tmpByte.length; i++)
				tmpByte[i] = mByte[i + 15];
			break;
		case STOPWATCH_PARSER_DISTANCE:
			for (int i = 0; i < tmpByte.length; i++)
				tmpByte[i] = mByte[i + 13];
			break;
		case STOPWATCH_PARSER_CALORIE:
			for (int i = 0; i < tmpByte.length; i++)
				tmpByte[i] = mByte[i + 15];
			break;
		case STOPWATCH_PARSER_FLOOR:
			for (int i = 0; i < tmpByte.length; i++)
				tmpByte[i] = mByte[i + 17];
			break;
		case STOPWATCH_PARSER_ACTIVITY:
			for (int i = 0; i < tmpByte.length; i++)
				tmpByte[i] = mByte[i + 19];
			break;
		}
		return ByteUtils.revarse(tmpByte);
	}

	/**
	 * 加入数据，同一时间且步数更多的数据插在原数据之前，否则追加到末尾
	 * @param dataList
	 * @param data
	 */
	public void addData(List<PedometerData> dataList, PedometerData data){
		// A new record is inserted before the first existing one with the same start and fewer
		// steps; otherwise it goes at the end. With [10:00/50 steps], a 10:00/80 record gives [80,
		// 50], while a 10:00/30 record is appended; duplicates are kept, not replaced.
		for(int i=0; i<dataList.size(); i++){
			PedometerData targetData = dataList.get(i);
			if(targetData.getStart().compareTo(data.getStart())==0 && data.getStep()>targetData.getStep()){
				dataList.add(i, data);
				return;
			}
		}
		dataList.add(data);
	}
	
	/**
	 * Moves the start back to the beginning of the previous five-minute slot, treating the device
	 * time as that slot's end. For example, 10:17:42 becomes 10:17:00, diff is 2, and subtracting
	 * 7 minutes gives 10:10; an aligned 10:15 also gives 10:10.
	 */
	public void processMinute5Data(PedometerData data) {
		Calendar c = Calendar.getInstance();
		c.setTime(data.getStart());
		c.set(Calendar.SECOND, 00);
		c.set(Calendar.MILLISECOND, 00);
		int minute = c.get(Calendar.MINUTE);
		int diff = minute % 5;
		c.add(Calendar.MINUTE, -(5 + diff));
		data.setStart(c.getTime());
	}
	
	/**
	 * Adds the zone's raw offset (daylight saving is ignored), truncates to midnight and steps
	 * back one day, so a day record covers the day before its timestamp. At a raw offset of +8h,
	 * 15 March 00:05 becomes 08:05, giving start 14 March 00:00 and over 15 March 00:00.
	 */
	public static void processDayData(PedometerData data) {
		Calendar c = Calendar.getInstance();
		c.setTime(data.getStart());
		TimeZone timezone = TimeZone.getDefault();
		int mRawOffset = timezone.getRawOffset();
		c.add(Calendar.MILLISECOND, mRawOffset);
		c.set(Calendar.HOUR_OF_DAY, 00);
		c.set(Calendar.MINUTE, 00);
		c.set(Calendar.SECOND, 00);
		c.set(Calendar.MILLISECOND, 00);
		c.add(Calendar.DATE, -1);
		data.setStart(c.getTime());
		c.add(Calendar.DATE, +1);
		data.setOver(c.getTime());
	}
	
	/**
	 * Applies the same shift and truncation as processDayData but without stepping back, so the
	 * window is the whole day containing the shifted timestamp.
	 */
	public static void processRealTimeData(PedometerData data) {
		Calendar c = Calendar.getInstance();
		c.setTime(data.getStart());
		TimeZone timezone = TimeZone.getDefault();
		int mRawOffset = timezone.getRawOffset();
		c.add(Calendar.MILLISECOND, mRawOffset);
		c.set(Calendar.HOUR_OF_DAY, 00);
		c.set(Calendar.MINUTE, 00);
		c.set(Calendar.SECOND, 00);
		c.set(Calendar.MILLISECOND, 00);
		data.setStart(c.getTime());
		c.add(Calendar.DATE, +1);
		data.setOver(c.getTime());
	}
	
	public void processStopWatchData(PedometerData data) {
		
	}
	
	/**
	 * When parserData calls this, the parameter is the halfHourDataList field. Records are
	 * consumed from the head of the sorted list, and a bucket's window is set from the first
	 * record it receives. Each later record either joins that bucket or closes it, so every bucket
	 * holds at least one record and half-hours with no records produce no bucket.
	 */
	public void genHalfHourDataWithMinute5(List<PedometerData> halfHourDataList){
		if(hasMinute5Data()){
			Collections.sort(minute5DataList, new Comparator<PedometerData>() {
				@Override
				public int compare(PedometerData lhs, PedometerData rhs) {
					return lhs.getStart().compareTo(rhs.getStart());
				}
			});
			PedometerData halfHourData = new PedometerData();
			// Each pass either removes a record or starts a fresh bucket whose window is built
			// from the current head, so the loop ends once the list is empty.
			while(minute5DataList.size()>0){
				if(halfHourData.getStart()==null){
					Date min5StartTime = getStartTimeOfMinute5();
					int min = min5StartTime.getMinutes();
					modifyHalfHourDataTime(halfHourData, min5StartTime, min);
				}
				PedometerData min5Data = minute5DataList.get(0);
				// Both ends are inclusive, so a record starting exactly at the closing boundary,
				// for example 10:30, joins the earlier bucket.
				if(min5Data.getStart().compareTo(halfHourData.getStart())>=0
						&&min5Data.getStart().compareTo(halfHourData.getOver())<=0){
					halfHourData.setStep(halfHourData.getStep()+min5Data.getStep());
					halfHourData.setDistance(halfHourData.getDistance()+min5Data.getDistance());
					halfHourData.setFloor(halfHourData.getFloor()+min5Data.getFloor());
					halfHourData.setCalorie(halfHourData.getCalorie()+min5Data.getCalorie());
					halfHourData.setActivity(halfHourData.getActivity()+min5Data.getActivity());
					minute5DataList.remove(0);
					// The final bucket is added only here, because the else branch never runs once
					// the list is empty.
					if(minute5DataList.size()==0)
						halfHourDataList.add(halfHourData);
				}else{
					halfHourDataList.add(halfHourData);
					halfHourData = new PedometerData();
				}
			}
		}
	}
	
	/**
	 * For each day record, counts the five-minute records with steps inside its window; total
	 * active minutes are count*5, and maximum active minutes are the longest run of consecutive
	 * such records times 5. Only a zero-step record breaks a run; a missing slot does not. For
	 * example, steps [0, 120, 80, 0, 60] give a total of 15 and a maximum of 10.
	 */
	public void getDayDataTotalAndMaxActiveTime(){
		if(hasDayData() && minute5DataList.size()!=0){
			// index is shared by all days and only moves forward, so each day resumes where the
			// previous day in list order stopped.
			int index = 0;
			TimeZone timeZone = TimeZone.getDefault();
			int mRawOffset = timeZone.getRawOffset();
			for (int i = 0; i < dayDataList.size(); i++) {
				PedometerData day = dayDataList.get(i);
				int count = 0;
				int durCount =   0;
				int tempCount = 0;
				Date StartDate = day.getStart();
				Date EndDate = day.getOver();
				boolean flag = true;
				while(flag){
					PedometerData min5Data = minute5DataList.get(index);
					// The record start is passed through TimeUtils.modMillis with the same raw
					// offset that processDayData added when it built the day window.
					Date timeZoneStartTime = new Date(TimeUtils.modMillis(min5Data.getStart().getTime(), mRawOffset));
					if(timeZoneStartTime.compareTo(StartDate)>=0&&timeZoneStartTime.compareTo(EndDate)<=0){
						if (min5Data.getStep() > 0) {
							count ++;
							tempCount ++;
						} else{
							if (tempCount > durCount)
								durCount = tempCount;
							tempCount = 0;
						}
						// At the last record the totals are written here, because no further
						// record remains to reach the closing branch.
						if (index < minute5DataList.size()-1) {
							index ++;
						} else {
							flag = false;
						    if (tempCount > durCount)
								durCount = tempCount;
						    tempCount = 0;
							day.setTotalActivetime(count * 5);
							day.setMaxActiveTime(durCount*5);
						}
					}else if(timeZoneStartTime.compareTo(StartDate)<0 && index < minute5DataList.size()-1){
						// Records before this day's window are skipped.
						index ++;
					}else{
						// This branch is reached for the first record past the window, or when the
						// last record still lies before it. index is not advanced, so that record
						// is examined again for the next day. Any open run is folded into durCount
						// before the totals are stored.
						flag = false;
					    if (tempCount > durCount)
							durCount = tempCount;
					    tempCount = 0;
						day.setTotalActivetime(count * 5);
						day.setMaxActiveTime(durCount*5);
					}
				}
			}
		}
	}
	
	/**
	 * Counts the same way as for days, but over the single realtime window and walking backward
	 * from the newest five-minute record. The walk stops at the first record outside the window,
	 * so if the newest record lies after the window, both totals are set to zero.
	 */
	public void getRealTimeDataTotalAndMaxActiveTime(){
		if(hasRealtimeData()){
			if(!(minute5DataList.size()==0)){
				Date startDate = realtimeData.getStart();
				Date endDate = realtimeData.getOver();
				int count = 0;
				int durCount =   0;
				int tempCount = 0;
				int index = minute5DataList.size()-1;
				TimeZone timeZone = TimeZone.getDefault();
				int mRawOffset = timeZone.getRawOffset();
				boolean flag = true;
				while(flag){
					PedometerData min5Data = minute5DataList.get(index);
					Date timeZoneStartTime = new Date(TimeUtils.modMillis(min5Data.getStart().getTime(), mRawOffset));
					if(timeZoneStartTime.compareTo(startDate)>=0&&timeZoneStartTime.compareTo(endDate)<=0){
						if (min5Data.getStep() > 0) {
							count ++;
							tempCount ++;
						} else{
							if (tempCount > durCount)
								durCount = tempCount;
							tempCount = 0;
						}
						if (index > 0) {
							index --;
						} else {
							flag = false;
						    if (tempCount > durCount)
								durCount = tempCount;
						    tempCount = 0;
						    realtimeData.setTotalActivetime(count * 5);
						    realtimeData.setMaxActiveTime(durCount*5);
						}
					}else{
						flag = false;
					    if (tempCount > durCount)
							durCount = tempCount;
					    tempCount = 0;
						realtimeData.setTotalActivetime(count * 5);
						realtimeData.setMaxActiveTime(durCount*5);
					}
				}
			}
		}
	}
	
	/**
	 * Picks the half-hour containing date from its minute: below 30 the offsets passed to
	 * TimeUtils.modMinute are -min and 30-min, and at 30 or more they are 30-min and 59-min. For
	 * minute 17 that is -17 and +13; for minute 42 it is -12 and +17. The seconds of date are
	 * kept.
	 */
	public void modifyHalfHourDataTime(PedometerData halfHourData, Date date, int min){
		if(min<30){
			long startMill = TimeUtils.modMinute(date.getTime(), -min);
			Date startDate = new Date(startMill);
			halfHourData.setStart(startDate);
			long endMill = TimeUtils.modMinute(date.getTime(), 30-min);
			Date endDate = new Date(endMill);
			halfHourData.setOver(endDate);
		}else{
			long startMill = TimeUtils.modMinute(date.getTime(), 30-min);
			Date startDate = new Date(startMill);
			halfHourData.setStart(startDate);
			long endMill = TimeUtils.modMinute(date.getTime(), 59-min);
			Date endDate = new Date(endMill);
			halfHourData.setOver(endDate);
		}
	}
}

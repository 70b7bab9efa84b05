/*
 * Plain data holder for one pedometer record: a start and end time plus integer totals. Each
 * getter and setter stores or returns the value as given, with no checks or conversions.
 */
package com.valdatec.app.pedometerdata;

import java.util.Date;

/**
 * 计步器上传的一条运动数据（5分钟、半小时、天、实时或秒表）
 */
public class PedometerData {

	/** 开始时间 */
	private Date start;
	/** 结束时间 */
	private Date over;
	/** 步数 */
	private int step;
	/** 距离 */
	private int distance;
	/** 消耗热量 */
	private int calorie;
	/** 爬升高度 */
	private int floor;
	/** 活跃度 */
	private int activity;
	/** 秒表时长 */
	private int duration;
	/** 总活跃时间（分钟） */
	private int totalActivetime;
	/** 最长连续活跃时间（分钟） */
	private int maxActiveTime;

	/**
	 * The Date is stored by reference, so if a caller later changes the Date it passed in, this
	 * record changes too.
	 */
	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getOver() {
		return over;
	}

	public void setOver(Date over) {
		this.over = over;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getCalorie() {
		return calorie;
	}

	public void setCalorie(int calorie) {
		this.calorie = calorie;
	}

	public int getFloor() {
		return floor;
	}

	public void setFloor(int floor) {
		this.floor = floor;
	}

	public int getActivity() {
		return activity;
	}

	public void setActivity(int activity) {
		this.activity = activity;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * Both active-time values are in minutes, as the field comments state; they are stored as
	 * given and are not derived from start and over.
	 */
	public int getTotalActivetime() {
		return totalActivetime;
	}

	public void setTotalActivetime(int totalActivetime) {
		this.totalActivetime = totalActivetime;
	}

	public int getMaxActiveTime() {
		return maxActiveTime;
	}

	public void setMaxActiveTime(int maxActiveTime) {
		this.maxActiveTime = maxActiveTime;
	}
}

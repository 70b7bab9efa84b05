/*
 * Holds one day of sport figures decoded from a watch reply, with plain getters and setters and a
 * readable toString for logging. WosDataBuilder fills each field from a 22-byte record: month and
 * day come from signed single bytes, floor from a signed short and the others from 32-bit ints.
 */
package com.obnetia.watch.sdk.wosdata;

/**
 * 运动数据
 *
 */

public class SportData {

    private int year;
    private int month;
    private int day;

    private int step;
    private int floor;
    /**
     * WosDataBuilder stores the received value multiplied by ten.
     */
    private int distance;
    private int calorie;
    private int activity;

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getStep() {
        return step;
    }

    public int getFloor() {
        return floor;
    }

    public int getDistance() {
        return distance;
    }

    public int getCalorie() {
        return calorie;
    }

    public int getActivity() {
        return activity;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setCalorie(int calorie) {
        this.calorie = calorie;
    }

    public void setActivity(int activity) {
        this.activity = activity;
    }

    @Override
    public String toString() {
        // Fields are joined without zero padding, so month 3 and day 5 print as 3-5.
        String beginTime = year + "-" + month + "-" + day + " step=" + step + " floor="
                + floor + " distance=" + distance + " calorie=" + calorie + " activity="
                + activity;
        return beginTime;
    }
}

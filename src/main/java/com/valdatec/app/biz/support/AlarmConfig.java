/*
 * Mutable holder for one alarm's settings: a start time kept as text and three integer settings,
 * each read and written through a getter and setter pair that stores the value as given, with no
 * checks or conversion.
 */
package com.valdatec.app.biz.support;

public class AlarmConfig {
    /*
     * 闹钟启动时间
     */
    private String dateTime;
    /*
     * 闹钟循环周期
     */
    private int cycle;
    /*
     * 苏醒时间长度
     */
    private int awakeRange;
    /*
     * 闹钟状态
     */
    private int status;

    public String getDateTime() {
        // Null until setDateTime is called, while the int fields start at 0.
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public int getCycle() {
        return cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    public int getAwakeRange() {
        return awakeRange;
    }

    public void setAwakeRange(int awakeRange) {
        this.awakeRange = awakeRange;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}

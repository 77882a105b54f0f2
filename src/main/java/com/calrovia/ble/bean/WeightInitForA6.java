/*
 * Holds optional connection parameters and clock settings, and pairs each value with a boolean
 * flag that records whether a value was supplied. Each value setter raises its flag, so a consumer
 * can check the is... methods and act only on what was set. All flags start false. The
 * setSetting... methods change a flag without touching the stored value, so a caller can clear a
 * pending UTC, time zone or timestamp.
 */
package com.calrovia.ble.bean;

public class WeightInitForA6 {

    /**
     * These three flags start false and only the matching setter raises them; nothing in this
     * class clears them again.
     */
    private boolean isSupervisoryTimeOut = false;
    private boolean isSlaveLatency = false;
    private boolean isMtu = false;
    private int mtu;
    private int slaveLatency;
    private int supervisoryTimeOut;

    /**
     * Unlike the link flags above, these three can also be cleared or set directly through
     * setSettingUtc, setSettingTimeZone and setSettingTimeStamp.
     */
    private boolean isSettingUtc = false;
    private boolean isSettingTimeZone = false;
    private boolean isSettingTimeStamp = false;
    private int utc;
    private int timeZone;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int min;
    private int second;

    public int getMtu() {
        return mtu;
    }
    public void setMtu(int mtu) {
        isMtu = true;
        this.mtu = mtu;
    }

    public int getSlaveLatency() {
        return slaveLatency;
    }
    public void setSlaveLatency(int slaveLatency) {
        isSlaveLatency = true;
        this.slaveLatency = slaveLatency;
    }

    public int getSupervisoryTimeOut() {
        return supervisoryTimeOut;
    }
    public void setSupervisoryTimeOut(int supervisoryTimeOut) {
        isSupervisoryTimeOut = true;
        this.supervisoryTimeOut = supervisoryTimeOut;
    }

    public boolean isSupervisoryTimeOut() {
        return isSupervisoryTimeOut;
    }
    public boolean isSlaveLatency() {
        return isSlaveLatency;
    }
    public boolean isMtu() {return isMtu;}

    public void setSettingUtc(boolean settingUtc){
        this.isSettingUtc = settingUtc;
    }
    public void setSettingTimeZone(boolean settingTimeZone){
        this.isSettingTimeZone = settingTimeZone;
    }
    public void setSettingTimeStamp(boolean settingTimeStamp){
        this.isSettingTimeStamp = settingTimeStamp;
    }

    public void setUtc(int v){
        utc = v;
        isSettingUtc = true;
    }
    public void setTimeZone(int v){
        timeZone = v;
        isSettingTimeZone = true;
    }
    /**
     * Stores all six parts in one call and marks them set together; no ranges are checked, so a
     * month of 13 is kept as given.
     */
    public void setTimeStamp(int y, int month, int day, int h, int min, int s){
        year = y;
        this.month = month;
        this.day = day;
        hour = h;
        this.min = min;
        second = s;
        isSettingTimeStamp = true;
    }
    public boolean isSettingUtc() {
        return isSettingUtc;
    }
    public boolean isSettingTimeZone() {
        return isSettingTimeZone;
    }
    public boolean isSettingTimeStamp() {
        return isSettingTimeStamp;
    }
    public int getUtc(){
        return this.utc;
    }
    public int getTimeZone(){
        return this.timeZone;
    }
    public int getYear() {
        return year;
    }
    public int getMonth() {
        return month;
    }
    public int getDay() {
        return day;
    }
    public int getHour() {
        return hour;
    }
    public int getMin() {
        return min;
    }
    public int getSecond() {
        return second;
    }
}

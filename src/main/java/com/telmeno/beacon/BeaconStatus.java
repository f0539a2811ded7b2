/*
 * Holds a beacon's health state, status date and battery counters as plain values. BeaconDevice
 * reads the health and the date to decide on battery replacement, and copies the date between
 * devices. The date formats are static, so every caller shares the same instances.
 */
package com.telmeno.beacon;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BeaconStatus {
    /**
     * CRITICAL, DEAD and UNKNOWN can make BeaconDevice.needsBatteryReplacement return true; the
     * other states always yield false there.
     */
    public enum HealthState {HEALTHY, UNKNOWN, WARNING, CRITICAL, DEAD}

    public static final DateFormat MONTH_DATE_FORMAT = new SimpleDateFormat("yyyy MMM dd", Locale.ENGLISH);
    public static final DateFormat SLASH_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
    public static final DateFormat SPACED_DATE_FORMAT = new SimpleDateFormat("yyyy / MM / dd", Locale.ENGLISH);

    private HealthState beacon;
    /**
     * Compared by calendar month and year in BeaconDevice; null turns the replacement check off.
     */
    private Date date;
    private int cycleCount;
    private boolean active;
    private int batteryLevel;

    public BeaconStatus() {
    }

    public Date getDate() {
        return date;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getCycleCount() {
        return cycleCount;
    }

    public HealthState getBeacon() {
        return beacon;
    }

    public boolean isActive() {
        return active;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setCycleCount(int cycleCount) {
        this.cycleCount = cycleCount;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setSpare(int gridSpareCount) {

    }

    public void setBeacon(HealthState beacon) {
        this.beacon = beacon;
    }
}

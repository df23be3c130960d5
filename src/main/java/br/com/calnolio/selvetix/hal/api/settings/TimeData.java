/*
 * Stores hour, minute and second exactly as given, with no range check; Settings.getSelfExamTime
 * returns one. For example, new TimeData(3, 0, 0) reads back as 3, 0, 0.
 */
package br.com.calnolio.selvetix.hal.api.settings;

/**
 * A time of day.
 */
public class TimeData {
    private final int mHour;
    private final int mMinute;
    private final int mSecond;

    public TimeData(int hour, int minute, int second) {
        mHour = hour;
        mMinute = minute;
        mSecond = second;
    }

    public int getHour() {
        return mHour;
    }

    public int getMinute() {
        return mMinute;
    }

    public int getSecond() {
        return mSecond;
    }
}

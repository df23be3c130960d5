/*
 * One entry of the list that Network.getAppDataUsageList returns, with all four values fixed at
 * construction. Mobile and Wi-Fi bytes are kept apart, so an app's total is their sum, for example
 * 1500 + 500 = 2000 bytes.
 */
package br.com.calnolio.selvetix.hal.api.network;

/**
 * Bytes one app moved since a start time, over mobile data and Wi-Fi.
 */
public class AppDataUsage {
    private final String mPackageName;
    private final long mMobileBytes;
    private final long mWifiBytes;
    private final long mStartTime;

    public AppDataUsage(String packageName, long mobileBytes, long wifiBytes, long startTime) {
        mPackageName = packageName;
        mMobileBytes = mobileBytes;
        mWifiBytes = wifiBytes;
        mStartTime = startTime;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public long getMobileBytes() {
        return mMobileBytes;
    }

    public long getWifiBytes() {
        return mWifiBytes;
    }

    public long getStartTime() {
        return mStartTime;
    }
}

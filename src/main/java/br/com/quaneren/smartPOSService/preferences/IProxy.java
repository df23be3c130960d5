/*
 * Holds a proxy host string and a port and flattens them into a Parcel so the preferences service
 * can return them across a binder.
 */
package br.com.quaneren.smartPOSService.preferences;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Proxy address handed out by {@link IPreferencesService#getProxy()}.
 */
public class IProxy implements Parcelable {
    public String ip;
    public int port;

    public IProxy(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields go ip first, then port; CREATOR reads them in that same order, so the two methods
        // must change together.
        dest.writeString(ip);
        dest.writeInt(port);
    }

    public static final Creator<IProxy> CREATOR = new Creator<IProxy>() {
        @Override
        public IProxy createFromParcel(Parcel in) {
            String ip = in.readString();
            return new IProxy(ip, in.readInt());
        }

        @Override
        public IProxy[] newArray(int size) {
            return new IProxy[size];
        }
    };
}

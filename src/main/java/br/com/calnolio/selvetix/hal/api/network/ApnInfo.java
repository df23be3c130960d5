/*
 * Holds one APN entry for Network.configureApn: access point name, carrier name, user and
 * password. All four strings are set once in the constructor and have only getters.
 */
package br.com.calnolio.selvetix.hal.api.network;

public class ApnInfo {
    private final String mApn;
    private final String mCarrierName;
    private final String mUser;
    private final String mPassword;

    public ApnInfo(String apn, String carrierName, String user, String password) {
        mApn = apn;
        mCarrierName = carrierName;
        mUser = user;
        mPassword = password;
    }

    public String getApn() {
        return mApn;
    }

    public String getCarrierName() {
        return mCarrierName;
    }

    public String getUser() {
        return mUser;
    }

    public String getPassword() {
        return mPassword;
    }
}

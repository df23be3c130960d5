// Stand-in for the Sunmi TMS APN entry.
package com.sunmi.tmsmaster.aidl.networkmanager;

public class APNConfigInfo {
    private String apn, name, user, password;

    public void setApn(String apn) { this.apn = apn; }
    public void setName(String name) { this.name = name; }
    public void setUser(String user) { this.user = user; }
    public void setPassword(String password) { this.password = password; }
    public String getApn() { return apn; }
    public String getName() { return name; }
}

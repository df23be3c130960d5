package br.com.calnolio.selvetix.hal.sunmi;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "br.com.calnolio.selvetix.hal.sunmi";
    @Deprecated
    public static final String APPLICATION_ID = "br.com.calnolio.selvetix.hal.sunmi";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.31";
    public static final String TAG = "HAL v1.31";
}

// Stand-in for the Sunmi pay SDK's kernel (the terminal's pay service): it connects at once and
// hands out the option objects of this one terminal, which keep their state in memory.
package sunmi.paylib;

import android.content.Context;

import com.sunmi.pay.hardware.aidlv2.emv.EMVOptV2;
import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2;
import com.sunmi.pay.hardware.aidlv2.system.BasicOptV2;
import com.sunmi.tmsmaster.aidl.certificatemanager.ICertificateManager;
import com.sunmi.tmsmaster.aidl.devicemanager.IDeviceInfo;
import com.sunmi.tmsmaster.aidl.devicemanager.IDeviceManager;
import com.sunmi.tmsmaster.aidl.networkmanager.INetworkManager;
import com.sunmi.tmsmaster.aidl.softwaremanager.ISoftwareManager;
import com.sunmi.tmsmaster.aidl.systemmanager.IServicePreference;
import com.sunmi.tmsmaster.aidl.systemmanager.ISystemManager;

public class SunmiPayKernel {
    private static final SunmiPayKernel INSTANCE = new SunmiPayKernel();

    public interface ConnectCallback {
        void onConnectPaySDK();

        void onDisconnectPaySDK();
    }

    public ReadCardOptV2 mReadCardOptV2;
    public EMVOptV2 mEMVOptV2;
    public BasicOptV2 mBasicOptV2;
    public SunmiCustomApi mSunmiCustomApi;
    public INetworkManager mINetworkManager;
    public IServicePreference mIServicePreference;
    public ISystemManager mISystemManager;
    public ISoftwareManager mISoftwareManager;
    public ICertificateManager mICertificateManager;
    public IDeviceManager mIDeviceManager;
    public IDeviceInfo mIDeviceInfo;
    private ConnectCallback mCallback;

    public static SunmiPayKernel getInstance() {
        return INSTANCE;
    }

    public synchronized void initPaySDK(Context context, ConnectCallback callback) {
        if (mBasicOptV2 == null) {
            mReadCardOptV2 = new ReadCardOptV2();
            mEMVOptV2 = new EMVOptV2();
            mBasicOptV2 = new BasicOptV2();
            mSunmiCustomApi = new SunmiCustomApi();
            mINetworkManager = new INetworkManager();
            mIServicePreference = new IServicePreference();
            mISystemManager = new ISystemManager();
            mISoftwareManager = new ISoftwareManager();
            mICertificateManager = new ICertificateManager();
            mIDeviceManager = new IDeviceManager();
            mIDeviceInfo = new IDeviceInfo();
        }
        mCallback = callback;
        // The Sunmi kernel reports the connection only once its pay service is bound; this stub
        // reports it at once, before initPaySDK returns.
        callback.onConnectPaySDK();
    }

    public synchronized void destroyPaySDK() {
        if (mCallback != null)
            mCallback.onDisconnectPaySDK();
        mCallback = null;
    }
}

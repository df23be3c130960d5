/*
 * Implements the Network operations on a Sunmi terminal by delegating to the Sunmi pay kernel's
 * network manager and basic-options service, and reads per-app traffic through Android's
 * NetworkStatsManager. One instance is kept per process and holds the Android Context given when
 * it is first created. Each service-backed method first sets that context on SunmiKernel again and
 * reconnects the pay service if it is not connected. Data-usage reporting runs in layers: the
 * installed packages give a uid-to-package map, two summary queries total received plus sent bytes
 * per package, and getAppDataUsageList merges both results into one list.
 */
package br.com.calnolio.selvetix.hal.sunmi.network;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import br.com.talrezo.sunmi.ppcomp.SunmiKernel;
import br.com.calnolio.selvetix.hal.api.network.ApnInfo;
import br.com.calnolio.selvetix.hal.api.network.AppDataUsage;
import br.com.calnolio.selvetix.hal.api.network.AppNetworkStats;
import br.com.calnolio.selvetix.hal.api.network.Network;

import com.sunmi.pay.hardware.aidlv2.system.BasicOptV2;
import com.sunmi.tmsmaster.aidl.networkmanager.APNConfigInfo;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sunmi.paylib.SunmiPayKernel;

public class SunMiNetwork extends Network {

    /**
     * Holds the single instance; volatile so the double-checked creation in getInstance publishes
     * a fully built object to other threads.
     */
    private static volatile SunMiNetwork INSTANCE = null;
    private static final Logger logger = LoggerFactory.getLogger(SunMiNetwork.class);
    /**
     * Taken from the config map at construction and reused for service binding, package listing
     * and the stats service; it is never replaced afterwards.
     */
    private Context mContext;

    private SunMiNetwork(Map<String, ?> config) {
        super(config);
        // The config must carry an Android Context under KEY_CONTEXT; a value of another type
        // fails this cast with ClassCastException.
        mContext = (Context) config.get("KEY_CONTEXT");
        SunmiKernel.getInstance().setContext(mContext);
        if (!SunmiKernel.getInstance().isSMPConnected()){
            // Binds the pay service at construction when needed, passing false here, whereas the
            // per-call reconnects in the other methods pass true.
            SunmiKernel.getInstance().connectPayService(false);
        }
    }

    /**
     * Only the first call's config is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static SunMiNetwork getInstance(Map<String, ?> config) {
        if (INSTANCE == null) {
            synchronized (SunMiNetwork.class) {
                if (INSTANCE == null) {
                    INSTANCE = new SunMiNetwork(config);
                }
            }
        }

        return INSTANCE;
    }

    @Override
    public boolean configureApn(ApnInfo apnInfo) {
        String DBG_TAG = "HAL v1.31";

        // A null or empty APN name is rejected before any service call, so nothing is changed on
        // the device.
        if ((apnInfo.getApn()==null) || (apnInfo.getApn().equals(""))){
            Log.d(DBG_TAG, "configureApn()=[false]");
            logger.debug("configureApn=[false]");
            return false;
        }

        SunmiKernel.getInstance().setContext(mContext);
        if (!SunmiKernel.getInstance().isSMPConnected()){
            SunmiKernel.getInstance().connectPayService(true);
        }

        APNConfigInfo apnConfigInfo = new APNConfigInfo();
        apnConfigInfo.setApn(apnInfo.getApn());
        apnConfigInfo.setName(apnInfo.getCarrierName());
        apnConfigInfo.setUser(apnInfo.getUser());
        apnConfigInfo.setPassword(apnInfo.getPassword());

        Boolean APNRes = false;

        try {
            // checkAPN gets the carrier name and APN joined by a comma, e.g. carrier "Acme" and
            // APN "data" give "Acme,data"; a null carrier name becomes the text "null" through
            // string concatenation.
            String strAPN_netType = apnInfo.getCarrierName();
            strAPN_netType += ",";
            strAPN_netType += apnInfo.getApn();

            Boolean checkRet = SunmiPayKernel.getInstance().mINetworkManager.checkAPN(strAPN_netType);
            Log.d(DBG_TAG, "configureApn-checkAPN("+strAPN_netType+")=["+checkRet.toString()+"]");
            logger.debug("configureApn-checkAPN({})=[{}]", strAPN_netType, checkRet.toString());

            // An existing entry is updated and a missing one is added; both results are only
            // logged, so a failed add or update does not by itself make the method return false.
            if (checkRet) {
                Boolean updateRet = SunmiPayKernel.getInstance().mINetworkManager.updateAPN(apnConfigInfo);
                Log.d(DBG_TAG, "configureApn-updateAPN()=["+updateRet.toString()+"]");
                logger.debug("configureApn-updateAPN()=[{}]", updateRet.toString());
            }
            else {
                Boolean addRet = SunmiPayKernel.getInstance().mINetworkManager.addAPN(apnConfigInfo);
                Log.d(DBG_TAG, "configureApn-addAPN()=["+addRet.toString()+"]");
                logger.debug("configureApn-addAPN()=[{}]", addRet.toString());
            }

            // The method's result is whatever setAPN reports, so success reflects only the final
            // selection call.
            APNRes = SunmiPayKernel.getInstance().mINetworkManager.setAPN(0);
            Log.d(DBG_TAG, "configureApn-setAPN()=["+APNRes.toString()+"]");
            logger.debug("configureApn-setAPN()=[{}]", APNRes.toString());
        }
        catch (RemoteException e) {
            // A RemoteException from the check, the add or update, or the select step ends the
            // sequence and reports false.
            APNRes = false;
        }

        return APNRes;
    }

    @Override
    public boolean enableMobileNetwork(boolean enable) {
        SunmiKernel.getInstance().setContext(mContext);
        if (!SunmiKernel.getInstance().isSMPConnected()){
            SunmiKernel.getInstance().connectPayService(true);
        }

        // True means only that the call did not throw RemoteException; nothing the manager reports
        // back is examined.
        try{
            SunmiPayKernel.getInstance().mINetworkManager.enableMobileNetwork(0, enable);
        }
        catch (RemoteException e) {
            return false;
        }

        return true;
    }

    @Override
    public boolean configureGlobalProxy(InetSocketAddress proxy) {
        SunmiKernel.getInstance().setContext(mContext);
        if (!SunmiKernel.getInstance().isSMPConnected()){
            SunmiKernel.getInstance().connectPayService(true);
        }

        // Without a BasicOptV2 handle from the pay kernel the proxy cannot be set, so the method
        // returns false.
        BasicOptV2 mBasicOptV2 = SunmiPayKernel.getInstance().mBasicOptV2;
        if (mBasicOptV2 != null) {
            try {
                int retValue;
                logger.debug("setSelfExamTime");
                // The proxy is passed as host:port text built with getHostString, which does no
                // reverse DNS lookup, e.g. host "gw" and port 3128 give "gw:3128". Any non-zero
                // return code counts as failure.
                retValue = mBasicOptV2.setGlobalProxy(proxy.getHostString()+":"+proxy.getPort());
                if (0 != retValue) {
                    return false;
                }

            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        }
        else {
            return false;
        }

        return true;
    }

    @Override
    protected List<AppNetworkStats> getAppsNetworkStats() {
        return null;
    }

    /**
     * Maps each installed package's uid to its package name. Packages that share a uid overwrite
     * each other, so only the last one listed keeps that uid.
     */
    private Map<Integer, String> getAppInfos(){
        List<PackageInfo> totalPackages = mContext.getPackageManager().getInstalledPackages(0);
        Map<Integer, String> map=new HashMap<>();

        for (PackageInfo aPackage : totalPackages) {
            map.put(aPackage.applicationInfo.uid,aPackage.packageName);
        }
        return map;
    }

    /**
     * Totals received plus sent bytes per package for one transport type between startTime and
     * endTime (epoch milliseconds), using a device-wide summary with a null subscriber id. Buckets
     * whose uid is not in the map are skipped, and any exception yields an empty map rather than a
     * partial one.
     */
    private Map<String, Long> getInternalTrafficOfEachApp(int transportType,
                                                          long startTime,
                                                          long endTime,
                                                          Map<Integer, String> map) {

        NetworkStatsManager manager = (NetworkStatsManager) mContext.getSystemService(Context.NETWORK_STATS_SERVICE);
        // try-with-resources closes the NetworkStats cursor on every path, including the normal
        // return and the exception path.
        try (NetworkStats networkStats =manager.querySummary(transportType,
                null,
                startTime,
                endTime)) {
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            Map<String, Long> packageNamesList = new HashMap<>();
            String packageName;
            while (networkStats.hasNextBucket()) {
                networkStats.getNextBucket(bucket);
                packageName = map.get(bucket.getUid());
                if (TextUtils.isEmpty(packageName)) {
                    continue;
                }

                // A package can appear in several buckets, so its bytes are summed, e.g. buckets
                // of 100+20 and 30+0 bytes give 150.
                if (packageNamesList.containsKey(packageName)) {
                    packageNamesList.put(packageName, packageNamesList.get(packageName) + bucket.getRxBytes() + bucket.getTxBytes());
                } else {
                    packageNamesList.put(packageName, bucket.getRxBytes() + bucket.getTxBytes());
                }
            }

            return packageNamesList;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("HAL v1.31", "getInternalTrafficOfEachApp(exception)");
            return Collections.emptyMap();
        }
    }

    /**
     * Only types 0 and 1 are queried; any other value returns the immutable empty map without
     * touching the package manager.
     */
    private Map<String, Long> getTrafficOfEachApp_HAL(int networkType, long startTime, long endTime) {
        Map<String, Long> ret = Collections.emptyMap();

        if ((networkType == 0) || (networkType == 1)) {
            Map<Integer, String> map = getAppInfos();
            ret = getInternalTrafficOfEachApp(networkType, startTime, endTime, map);
        }

        return ret;
    }

    /**
     * Gera uma lista com o uso de dados de cada APP
     *
     * @return List<AppDataUsage>
     */
    @Override
    public List<AppDataUsage> getAppDataUsageList() {
        String DBG_TAG = "HAL v1.31";
        Log.d(DBG_TAG, "getAppDataUsageList(...)");

        List<AppDataUsage> dataUsageList = new ArrayList<AppDataUsage>();

        // First pass: type 0 traffic from epoch 0 to now, with one entry per package built as
        // (lowercased name, 0, total, total).
        Map<String, Long> listWifi = getTrafficOfEachApp_HAL(0, 0, System.currentTimeMillis());
        for (Map.Entry<String, Long> entry : listWifi.entrySet()) {
            String key = entry.getKey();
            key = key.toLowerCase(Locale.ROOT);
            long value = Long.parseLong(entry.getValue().toString());

            dataUsageList.add(new AppDataUsage(key, 0, value, value));
        }

        // size fixes the count of first-pass entries, so the search below only looks at those and
        // never at entries appended during the second pass.
        final int size = dataUsageList.size();
        int index = 0;
        long mobileVal;
        long networkVal;
        String networkKey;
        AppDataUsage appDataUsage;
        Map<String, Long> listMobile = getTrafficOfEachApp_HAL(1, 0, System.currentTimeMillis());
        for (Map.Entry<String, Long> entry : listMobile.entrySet()) {
            String key = entry.getKey();
            key = key.toLowerCase(Locale.ROOT);
            long value = Long.parseLong(entry.getValue().toString());

            index = 0;
            mobileVal = 0;
            networkVal = value;
            // Linear search by lowercased package name. On a match, index stays at that entry and
            // the loop breaks; otherwise index ends equal to size.
            for (; index < size; index++) {
                appDataUsage = dataUsageList.get(index);
                networkKey = appDataUsage.getPackageName();
                Log.d(DBG_TAG, "KEY=["+appDataUsage.getPackageName()+"]");
                if (networkKey.equals(key)) {
                    mobileVal = appDataUsage.getMobileBytes();
                    // On a match, networkVal is this pass's bytes plus the matched entry's
                    // getMobileBytes(); with no match it stays at this pass's bytes and mobileVal
                    // stays 0.
                    networkVal = value + mobileVal;
                    break;
                }
            }

            appDataUsage = new AppDataUsage(key, value, mobileVal, networkVal);
            // A matched entry is replaced in place and an unmatched package is appended, e.g. a
            // second-pass "com.b" of 40 bytes with no first-pass entry is appended as (com.b, 40,
            // 0, 40).
            if (index < size) {
                dataUsageList.set(index, appDataUsage);
            }
            else {
                dataUsageList.add(appDataUsage);
            }
        }

        Log.d(DBG_TAG, "getAppDataUsageList()=[" + dataUsageList.size() + "]");
        return dataUsageList;
    }
}

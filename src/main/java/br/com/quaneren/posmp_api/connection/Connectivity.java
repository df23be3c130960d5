/*
 * Keeps a cached snapshot of Wi-Fi and mobile network state and manages an HTTP proxy for the
 * whole process. enable() registers for SIM state broadcasts, for a network request covering Wi-Fi
 * and cellular internet, and for a preferences service. Each event runs updateNetworkState, which
 * refreshes the cached NetworkInfo, WifiInfo and Wi-Fi configuration fields that the getters read.
 * Before enable() those fields are null, so every connection check reports false. When
 * automaticProxy is set, each update recomputes whether to use a proxy and writes or clears the
 * JVM's http and https proxy system properties. disable() undoes the registrations and must only
 * follow enable().
 */
package br.com.quaneren.posmp_api.connection;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.RemoteException;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import br.com.quaneren.posmp_api.Formats;
import br.com.quaneren.posmp_api.PackageResolver;
import br.com.quaneren.posmp_api.smartposservice.SmartPOSService;
import br.com.quaneren.smartPOSService.preferences.IPreferencesService;
import br.com.quaneren.smartPOSService.preferences.IProxy;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Date;
import java.util.List;

/**
 * The {@code Connectivity} class contains methods for obtaining status information
 * regarding the network devices such as Wi-Fi and mobile (cellular) and
 * their associated connections and networks.
 */
public class Connectivity {

    /**
     * The {@code OnConnectivityChanged} listener is triggered when any
     * network connection changes.
     *
     */
    public interface OnConnectivityChanged {
        void onChange();
    }

    private static final String TAG = "Connectivity";

    /**
     * Called at the end of each state refresh, from whichever thread delivered the event, while
     * the lock on this object is held.
     */
    private OnConnectivityChanged listener;

    private final ConnectivityManager connectivityManager;
    private final WifiManager wifiManager;
    private final TelephonyManager telephonyManager;

    private final Context context;

    private NetworkInfo wifiNetworkInfo;
    private NetworkInfo mobileNetworkInfo;
    private WifiInfo connectionInfo;
    private WifiConfiguration currentWifiConfig;
    private Date lastMobileConnectionTime;

    /**
     * Every network event only triggers a full refresh; the Network and capabilities passed in are
     * not inspected.
     */
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);

            updateNetworkState();
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);

            updateNetworkState();
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);

            updateNetworkState();
        }
    };

    /**
     * Registered by enable() for SIM state changes only, so SIM insertion or removal refreshes the
     * state.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            updateNetworkState();
        }
    };

    //Estado dos serviços de proxy
    private boolean connectedMobile = false;
    /**
     * Set, and also cleared to null, by preferencesListener. It may be null before the service
     * connects.
     */
    private IPreferencesService preferencesService;
    private boolean automaticProxy = false;
    private Proxy proxy = null;

    /**
     * Stores whatever service instance arrives and re-evaluates the proxy when one is available.
     * This runs even when automaticProxy is off.
     */
    private SmartPOSService.OnPreferencesStatusListener preferencesListener = new SmartPOSService.OnPreferencesStatusListener() {
        @Override
        public void OnPreferencesStatusChanged(IPreferencesService preferencesService) {
            Connectivity.this.preferencesService = preferencesService;
            if (preferencesService != null)
                checkProxy();
        }
    };

    /**
     * Constructor.
     * 
     * @param applicationContext A context; its application context is used.
     */
    public Connectivity(Context applicationContext) {
        // A non-Application context is swapped for its application context, so this long-lived
        // object does not hold a shorter-lived context.
        if (!(applicationContext instanceof Application)) {
            applicationContext = applicationContext.getApplicationContext();
        }
        this.context = applicationContext;
        this.connectivityManager = (ConnectivityManager) applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        this.telephonyManager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        this.wifiManager = ((WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE));
    }

    private boolean hasFineLocationPermission() {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void updateNetworkState() {
        synchronized (this) {
            // Every field written below is replaced together under the lock, so concurrent
            // callbacks apply their updates one at a time.
            wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
                connectionInfo = wifiManager.getConnectionInfo();

                if (hasFineLocationPermission()) {
                    // Configured networks are read only with fine location permission. The last
                    // configuration whose status is CURRENT becomes the active one.
                    List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

                    for (WifiConfiguration configuredNetwork: configuredNetworks) {
                        if (configuredNetwork.status == WifiConfiguration.Status.CURRENT) {
                            currentWifiConfig = configuredNetwork;
                        }
                    }
                }
            } else {
                connectionInfo = null;
                currentWifiConfig = null;
            }

            // connectedMobile still holds the previous state here, so the time is stamped only on
            // a change from disconnected to connected mobile.
            if (!connectedMobile && isConnectedMobile())
                lastMobileConnectionTime = new Date();

            connectedMobile = isConnectedMobile();

            if (automaticProxy)
                checkProxy();

            if (null != listener) {
                listener.onChange();
            }
        }
    }

    /**
     * Computes whether a proxy is wanted and applies it. true installs getPrivateProxy(); false
     * clears the proxy properties.
     */
    public void checkProxy()
    {
        setProxy(shouldUseProxy());
    }

    /**
     * Stops the {OnConnectivityChanged} events being triggered.
     */
    public void disable() {
        // Assumes enable() registered the receiver. unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered.
        context.unregisterReceiver(networkReceiver);
        connectivityManager.unregisterNetworkCallback(networkCallback);
        SmartPOSService.unregisterPreferencesService(context, preferencesListener);
    }

    /**
     * Triggers the {OnConnectivityChanged} event on any network connection changes.
     */
    public void enable() {
        IntentFilter filter = new IntentFilter();
        // Only SIM state changes come through the broadcast; network changes arrive through
        // networkCallback.
        filter.addAction("android.intent.action.SIM_STATE_CHANGED");

        context.registerReceiver(networkReceiver, filter);

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);

        // The request asks for an internet-capable network over either Wi-Fi or cellular. The
        // callback fires as matching networks appear, change or are lost.
        connectivityManager.requestNetwork(builder.build(), networkCallback);

        SmartPOSService.registerPreferencesService(context, preferencesListener);

        // A refresh right away fills the cached fields before any event arrives.
        updateNetworkState();
    }

    /**
     * Reads the preferred APN name from the telephony provider. It returns "" when the cursor is
     * null or empty, or when access is denied with a SecurityException.
     */
    public String getApnInfo() {
        String apnInfo = "";
        try {
            String[] projection = new String[]{"apn"};
            Uri uri = Uri.parse("content://telephony/carriers/preferapn");

            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    apnInfo = cursor.getString(cursor.getColumnIndex("apn"));
                }
                cursor.close();
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
        return apnInfo;
    }

    /**
     * Obtains the type of network connection.
     * 
     * @return A description of the active connections (Wi-Fi, mobile or both),
     * or a message saying there is no internet access.
     */
    public String getConnectionTypeName() {
        // Reads only the cached NetworkInfo, so the result reflects the last refresh. The returned
        // text is user-facing and is used as is.
        if (isConnectedWifi() && isConnectedMobile()) {
            return "Wifi (" + wifiNetworkInfo.getExtraInfo() + ") + Rede móvel";
        } else if (isConnectedWifi()) {
            return "Wifi (" + wifiNetworkInfo.getExtraInfo() + ")";
        } else if (isConnectedMobile()) {
            return "Rede móvel (" + mobileNetworkInfo.getExtraInfo() + ")";
        } else {
            return "Sem acesso à internet";
        }
    }

    public Date getLastMobileConnection() {
        return lastMobileConnectionTime;
    }

    /**
     * Obtains the type of mobile network connection (if the current 
     * connection is mobile).
     * 
     * @return The type of the network connection, which can be {@code 2G}, 
     * {@code 3G}, {@code 4G}, or {@code ?}. <code>?</code> is returned if 
     * the connection is mobile-based but not one of the previous.
     * 
     * <p>Returns <code>null</code> if the connection is not mobile-based.
     */
    public String getMobileNetworkType() {
        // Only LTE maps to 4G. Any subtype not listed, including newer radio types, yields "?".
        if (isConnectedMobile()) {
            switch (mobileNetworkInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_LTE: // 4G
                {
                    return "4G";
                }
                case TelephonyManager.NETWORK_TYPE_UMTS: // 3G
                case TelephonyManager.NETWORK_TYPE_HSPA: // 3G
                case TelephonyManager.NETWORK_TYPE_HSPAP: // 3G
                case TelephonyManager.NETWORK_TYPE_HSDPA: // 3G
                case TelephonyManager.NETWORK_TYPE_HSUPA: // 3G
                case TelephonyManager.NETWORK_TYPE_EVDO_A: // 3G
                case TelephonyManager.NETWORK_TYPE_EVDO_0: // 3G
                case TelephonyManager.NETWORK_TYPE_EVDO_B: // 3G
                case TelephonyManager.NETWORK_TYPE_EHRPD: // 3G
                {
                    return "3G";
                }
                case TelephonyManager.NETWORK_TYPE_GPRS: // 2G
                case TelephonyManager.NETWORK_TYPE_EDGE: // 2G
                case TelephonyManager.NETWORK_TYPE_CDMA: // 2G
                case TelephonyManager.NETWORK_TYPE_1xRTT: // 2G
                case TelephonyManager.NETWORK_TYPE_IDEN: // 2G
                {
                    return "2G";
                }
                default: {
                    return "?";
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Obtains the Proxy information for private networks.
     * 
     * @return A Proxy object.
     */
    public Proxy getPrivateProxy() {
        // There are three routes. A private network gets a fixed HTTP proxy. A proxy-enabled setup
        // gets the service's proxy when the service is connected, or the last proxy stored by
        // setProxy when it is not or when the call fails. Any other setup gets null.
        if (PackageResolver.isPrivateNetwork(context)) {
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress("192.168.102.1", 41040));
        } else if (PackageResolver.isProxyEnabled(context)) {
            try {
                if (preferencesService != null && preferencesService.isConnected()) {
                    IProxy serviceProxy = preferencesService.getProxy();
                    return serviceProxy != null ?
                            new Proxy(Proxy.Type.HTTP, new InetSocketAddress(serviceProxy.ip, serviceProxy.port)
                            ) : null;
                }
                return this.proxy;
            } catch (RemoteException ignored) {
                return this.proxy;
            }
        }

        return null;
    }

    /**
     * Obtains the Wi-Fi's SSID.
     * 
     * <p>Returns an empty string if the Wi-Fi is not connected.
     */
    public String getWifiSSID() {
        // Reads the WifiInfo cached by the last refresh, which is null whenever Wi-Fi was not
        // connected.
        String wifiSSID = "";
        if (connectionInfo != null) {
            wifiSSID = connectionInfo.getSSID();
        }
        return wifiSSID;
    }

    /**
     * Checks whether there is an Internet connection (Wi-Fi or mobile).
     * 
     * @return <code>true</code> if connected, <code>false</code> otherwise.
     */
    public boolean isConnected() {
        return isConnectedWifi() || isConnectedMobile();
    }

    /**
     * Checks whether there is a mobile data connection.
     * 
     * @return <code>true</code> if connected, <code>false</code> otherwise.
     */
    public boolean isConnectedMobile() {
        return (mobileNetworkInfo != null) && mobileNetworkInfo.isConnected();
    }

    /**
     * Checks whether there is an wi-fi connection.
     * 
     * @return <code>true</code> if connected, <code>false</code> otherwise.
     */
    public boolean isConnectedWifi() {
        return (wifiNetworkInfo != null) && wifiNetworkInfo.isConnected();
    }

    /**
     * Checks whether the cellular connection is available and ready for
     * use.
     * 
     * @return <code>true</code> if cellular connection is ready.
     */
    public boolean isMobileDataAvailable() {
        // Reports only that the SIM is ready. It does not check whether a data connection exists.
        return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * True only after setProxy stored a proxy with a socket address.
     */
    public boolean isUsingProxy() {
        return this.proxy != null;
    }

    /**
     * When true, every state refresh calls checkProxy.
     */
    public void setAutomaticProxy(boolean automatic)
    {
        this.automaticProxy = automatic;
    }

    /**
     * Sets a function or lambda to be called everytime the network connection
     * changes.
     * 
     * @param listener The callback to be called.
     */
    public void setListener(OnConnectivityChanged listener) {
        this.listener = listener;
    }

    public void setProxy(boolean enabled)
    {
        // getPrivateProxy may return null even when enabled is true, in which case the proxy
        // properties are cleared.
        setProxy(enabled? getPrivateProxy() : null);
    }

    //Métodos para proxy
    public boolean shouldUseProxy() {
        boolean toProxy = false;
        if (this.isConnectedMobile()) {
            if (PackageResolver.isPrivateNetwork(this.context)) {
                toProxy = this.matchesProxyApn(new String[]{"banrisul", "bcvero.com.br"});
            } else if (PackageResolver.isProxyEnabled(this.context)) {
                try {
                    if (this.preferencesService != null && this.preferencesService.isConnected()) {
                        toProxy = this.preferencesService.getProxy() != null;
                    }
                } catch (RemoteException ignored)
                {
                    toProxy = this.proxy != null;
                }
            }
        }

        return toProxy;
    }

    /**
     * Obtains the wi-fi's IP Address.
     */
    public String getWifiIpAddress() {
        String myIP = "";
        
        if (null != connectionInfo) {
            // The int holds the address with its lowest byte first. Example: 0x0164A8C0 gives
            // 192.168.100.1.
            int ipAddress = connectionInfo.getIpAddress();

            myIP = String.format(Formats.LOCALE, "%d.%d.%d.%d",
                    (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
        }
        return myIP;
    }

    public String getWifiSecurityType() {
        String securityType = "";
        
        if (null != currentWifiConfig) {
            // CCMP is tested first, so a configuration that allows both CCMP and TKIP is reported
            // as WPA2. With no configuration cached the result is "".
            if (currentWifiConfig.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.CCMP)) {
                securityType = "WPA2";
            } else if (currentWifiConfig.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.TKIP)) {
                securityType = "WPA";
            } else if (currentWifiConfig.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40)
                        || currentWifiConfig.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP104)) {
                securityType = "WEP";
            } else {
                securityType = "NONE";
            }
        }
        
        return securityType;
    }

    public void setProxy(Proxy proxy)
    {
        // These are process-wide system properties, so every connection that consults them uses
        // this proxy. Only proxies with a socket address are installed; anything else, including
        // null, clears all four properties to empty strings.
        if (proxy != null && proxy.address() instanceof InetSocketAddress) {
            InetSocketAddress proxyAddress = (InetSocketAddress) proxy.address();

            System.setProperty("https.proxyHost", proxyAddress.getAddress().getHostAddress());
            System.setProperty("https.proxyPort", String.valueOf(proxyAddress.getPort()));
            System.setProperty("http.proxyHost", proxyAddress.getAddress().getHostAddress());
            System.setProperty("http.proxyPort", String.valueOf(proxyAddress.getPort()));

            this.proxy = proxy;
        }
        else
        {
            System.setProperty("https.proxyHost", "");
            System.setProperty("https.proxyPort", "");
            System.setProperty("http.proxyHost", "");
            System.setProperty("http.proxyPort", "");
            this.proxy = null;
        }
    }

    private boolean hasPhoneStatePermission() {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public String getSimOperator() {
        // Returns "" unless the SIM is ready and READ_PHONE_STATE has been granted.
        return isMobileDataAvailable() && hasPhoneStatePermission() ? telephonyManager.getNetworkOperatorName() : "";
    }

    /**
     * Obtains the SIM serial, falling back to the ICCID of the first active
     * subscription when the serial is not available.
     */
    @SuppressLint("MissingPermission")
    public String getSimSerial() {
        String mobileSimSerial = "";
        if (isMobileDataAvailable() && hasPhoneStatePermission()) {
            try {
                String tempSerial = telephonyManager.getSimSerialNumber();
                if (tempSerial != null) mobileSimSerial = tempSerial;
            } catch (SecurityException ex) {
                mobileSimSerial = "";
            }

            // The fallback takes the ICCID of the first active subscription. An empty list makes
            // get(0) throw, which the catch turns into the empty result.
            if (mobileSimSerial.isEmpty()) {
                try {
                    SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
                    if (subscriptionManager != null) {
                        List<SubscriptionInfo> subscriptionInfos = subscriptionManager.getActiveSubscriptionInfoList();
                        if (subscriptionInfos != null) {
                            String tempSerial = subscriptionInfos.get(0).getIccId();
                            if (tempSerial != null) mobileSimSerial = tempSerial;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return mobileSimSerial;
    }

    /**
     * Uses a case-sensitive substring match of the current APN against each name. It is false when
     * not on mobile or when the APN lookup gave "".
     */
    private boolean matchesProxyApn(String[] apnNames)
    {
        if (this.isConnectedMobile()) {
            String apn = this.getApnInfo();

            for (String apnName : apnNames) {
                if (apn.contains(apnName)) {
                    return true;
                }
            }
        }
        return false;
    }
}

package br.com.calnolio.selvetix.hal.api.network;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

/**
 * Mobile network of the device: APN, mobile data, global proxy and the data each app used.
 */
public abstract class Network {
    public Network(Map<String, ?> configuration) {
    }

    public abstract boolean configureApn(ApnInfo apnInfo);

    public abstract boolean enableMobileNetwork(boolean enable);

    public abstract boolean configureGlobalProxy(InetSocketAddress address);

    protected abstract List<AppNetworkStats> getAppsNetworkStats();

    public abstract List<AppDataUsage> getAppDataUsageList();
}

package br.com.quaneren.posmp_api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.List;

/**
 * Finds the terminal's apps the API talks to: the smart-POS service app and the store app, by the
 * actions their services answer. The network flags are read from the service app's meta-data.
 */
public class PackageResolver {

    private static final String[] SERVICE_ACTIONS = {
            "br.com.quaneren.smartPOSService.action.PRINTER_SERVICE",
            "br.com.quaneren.smartPOSService.action.PREFERENCES_SERVICE",
            "br.com.quaneren.smartPOSService.action.MIFARE_SERVICE"};
    private static final String STORE_ACTION = "br.com.marketPlace.Services.ActivationService.action.ACTIVATE";
    private static final String META_PRIVATE_NETWORK = "br.com.quaneren.smartPOSService.PRIVATE_NETWORK";
    private static final String META_PROXY_ENABLED = "br.com.quaneren.smartPOSService.PROXY_ENABLED";

    /**
     * Package of the app that serves the smart-POS actions, or null when none is installed.
     */
    public static String getServicePackage(Context context) {
        for (String action : SERVICE_ACTIONS) {
            String packageName = resolveService(context, action);
            if (packageName != null)
                return packageName;
        }
        return null;
    }

    /**
     * Package of the store app that serves activation, or null when none is installed.
     */
    public static String getStorePackageName(Context context) {
        return resolveService(context, STORE_ACTION);
    }

    public static boolean isPrivateNetwork(Context context) {
        return serviceFlag(context, META_PRIVATE_NETWORK);
    }

    public static boolean isProxyEnabled(Context context) {
        return serviceFlag(context, META_PROXY_ENABLED);
    }

    private static String resolveService(Context context, String action) {
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(new Intent(action), 0);
        if (services == null || services.isEmpty())
            return null;
        return services.get(0).serviceInfo.packageName;
    }

    private static boolean serviceFlag(Context context, String name) {
        String packageName = getServicePackage(context);
        if (packageName == null)
            return false;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData != null && metaData.getBoolean(name, false);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

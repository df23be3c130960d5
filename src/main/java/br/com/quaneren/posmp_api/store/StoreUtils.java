/*
 * Talks to the store app whose package PackageResolver finds: it starts the store's activation
 * service, broadcasts this app's status to the store's status receiver, and queries the store's
 * content provider for installed apps. Each call first resolves the store package and does nothing
 * when it is null, so listeners are then never called. Activation results come back through a
 * dynamically registered ActivationStatusReceiver; status results come back through
 * StoreBroadcastReceiver, whose listener is set through a static method before the broadcast goes
 * out.
 */
package br.com.quaneren.posmp_api.store;

import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import br.com.quaneren.posmp_api.PackageResolver;

public class StoreUtils {
    /**
     * Status values for sendInfo; the one-argument overload sends STATUS_ATV.
     */
    public static final String
            STATUS_ATV = "ATV",
            STATUS_DEM = "DEM",
            STATUS_INT = "INT";
    /**
     * Extra keys read by the store's activation service; each value put into the activate intent
     * uses one of these keys.
     */
    public static final String
            EXTRA_CNPJ = "br.com.marketPlace.Services.ActivationService.extra.CNPJ",
            EXTRA_ENVIRONMENT = "br.com.marketPlace.Services.ActivationService.extra.ENVIRONMENT",
            EXTRA_LOGIC_NUMBER = "br.com.marketPlace.Services.ActivationService.extra.LOGIC_NUMBER",
            EXTRA_SERIAL_NUMBER = "br.com.marketPlace.Services.ActivationService.extra.SERIAL_NUMBER",
            EXTRA_COMPANY_NAME = "br.com.marketPlace.Services.ActivationService.extra.RAZAOSOCIAL",
            EXTRA_CITY = "br.com.marketPlace.Services.ActivationService.extra.CITY",
            EXTRA_DEVELOPMENT = "br.com.marketPlace.Services.ActivationService.extra.DEVELOPMENT",
            EXTRA_IGNORE_ERRORS = "br.com.marketPlace.Services.ActivationService.extra.IGNORE_ERRORS";
    private static final String
            LOG_TAG = "StoreUtils",

    // IMPLICIT INTENT ACTIONS
    ACTION_ACTIVATE = "br.com.marketPlace.Services.ActivationService.action.ACTIVATE",
            ACTION_UPDATE_STATUS = "br.com.marketPlace.Receivers.AppStatusReceiver.action.UPDATE_STATUS";
    // INTENT EXTRAS AND EXTRA NAMES
    private static final String
            EXTRA_PACKAGE_NAME = "br.com.marketPlace.Receivers.AppStatusReceiver.extra.PACKAGE_NAME",
            EXTRA_STATUS = "br.com.marketPlace.Receivers.AppStatusReceiver.extra.STATUS",
            EXTRA_LOGCAT = "br.com.marketPlace.Receivers.AppStatusReceiver.extra.LOGCAT",
            EXTRA_RESULT_RECEIVER = "br.com.marketPlace.Receivers.AppStatusReceiver.extra.RESULT_RECEIVER";

    /**
     * Starts activation without a listener, so no receiver is registered.
     */
    public static void activate(Context context, String cnpj, String environment, String logicNumber, String serialNumber, String companyName, String city, boolean development) {
        activate(context, cnpj, environment, logicNumber, serialNumber, companyName, city, development, null);
    }

    public static void sendInfo(Context context) {
        sendInfo(context, STATUS_ATV);
    }

    /**
     * Sends an explicit intent to the store's activation service, always with EXTRA_IGNORE_ERRORS
     * set to true. When a listener is given, a receiver is registered before the service starts,
     * so no status broadcast can arrive unheard.
     */
    public static void activate(final Context context, String cnpj, String environment, String logicNumber, String serialNumber, String companyName, String city, boolean development, final ActivationStatusReceiver.OnActivationStatusReceivedListener listener) {
        String packageName = PackageResolver.getStorePackageName(context);
        if (packageName != null) {
            // Constrói o Intent para iniciar o serviço de ativação da loja.
            final Intent intent = new Intent(ACTION_ACTIVATE);
            intent.setComponent(new ComponentName(packageName, "br.com.marketPlace.Services.ActivationService"));
            intent.putExtra(EXTRA_CNPJ, cnpj);
            intent.putExtra(EXTRA_ENVIRONMENT, environment);
            intent.putExtra(EXTRA_LOGIC_NUMBER, logicNumber);
            intent.putExtra(EXTRA_SERIAL_NUMBER, serialNumber);
            intent.putExtra(EXTRA_COMPANY_NAME, companyName);
            intent.putExtra(EXTRA_CITY, city);
            intent.putExtra(EXTRA_DEVELOPMENT, development);
            intent.putExtra(EXTRA_IGNORE_ERRORS, true);

            ActivationStatusReceiver registeredReceiver = null;
            if (listener != null) {
                final ActivationStatusReceiver receiver = new ActivationStatusReceiver();
                // Wraps the caller's listener so the receiver unregisters itself after an
                // interrupted or completed status; a started status leaves it registered for the
                // later result.
                receiver.setListener(new ActivationStatusReceiver.OnActivationStatusReceivedListener() {
                    @Override
                    public void onActivationInterruptedReceived(String reason) {
                        listener.onActivationInterruptedReceived(reason);
                        context.unregisterReceiver(receiver);
                    }

                    @Override
                    public void onActivationStatusCompletedReceived() {
                        listener.onActivationStatusCompletedReceived();
                        context.unregisterReceiver(receiver);
                    }

                    @Override
                    public void onActivationStatusStartedReceived() {
                        listener.onActivationStatusStartedReceived();
                    }
                });
                context.registerReceiver(receiver, ActivationStatusReceiver.getActivationIntentFilter());
                registeredReceiver = receiver;
            }

            // If startService throws, no status will follow, so the receiver registered above is
            // removed here rather than left registered.
            try {
                // Inicia o serviço.
                context.startService(intent);
                Log.d(LOG_TAG, "ativarVeroStore: solicitação enviada.");
            } catch (Exception ex) {
                Log.d(LOG_TAG, "ativarVeroStore: Loja provavelmente não instalada.");
                if (registeredReceiver != null) {
                    context.unregisterReceiver(registeredReceiver);
                }
            }
        }
    }

    public static void sendInfo(final Context context, String status) {
        sendInfo(context, status, null);
    }

    /**
     * Sends status without logcat; a null listener is still allowed.
     */
    public static void sendInfo(Context context, String status, StoreBroadcastReceiver.OnAppStatusReceivedListener listener) {
        sendInfo(context, status, listener, false);
    }

    /**
     * Broadcasts an explicit intent to the store's status receiver with this app's package name,
     * the status and a component name built from this app's package for the reply. With
     * includeLogcat, getCrashLog runs logcat, clears the log and may put null into the extra.
     */
    public static void sendInfo(final Context context, String status, final StoreBroadcastReceiver.OnAppStatusReceivedListener listener, boolean includeLogcat) {
        String packageName = PackageResolver.getStorePackageName(context);
        if (packageName != null) {
            // Constrói o Intent para enviar as informações do app para a loja
            final Intent intent = new Intent(ACTION_UPDATE_STATUS);
            intent.setComponent(new ComponentName(packageName, "br.com.marketPlace.Receivers.AppStatusReceiver"));
            intent.putExtra(EXTRA_PACKAGE_NAME, context.getPackageName());
            intent.putExtra(EXTRA_STATUS, status);
            intent.putExtra(EXTRA_LOGCAT, includeLogcat ? LogcatUtils.getCrashLog() : null);
            intent.putExtra(EXTRA_RESULT_RECEIVER, StoreBroadcastReceiver.getComponentName(context.getPackageName()));

            // The wrapper is installed even when listener is null and forwards only when one was
            // given, so callbacks arriving with a null listener are dropped.
            StoreBroadcastReceiver.setAppStatusReceivedListener(new StoreBroadcastReceiver.OnAppStatusReceivedListener() {
                @Override
                public void onAppStatusUpdateComplete(String packageName, String status, String completeDateTime, String logcat) {
                    if (listener != null) {
                        listener.onAppStatusUpdateComplete(packageName, status, completeDateTime, logcat);
                    }
                }

                @Override
                public void onAppStatusUpdateError(String message) {
                    if (listener != null) {
                        listener.onAppStatusUpdateError(message);
                    }
                }
            });
            // Envia o broadcast
            context.sendBroadcast(intent);
        }
    }

    /**
     * Returns a cursor over the packageName column of store apps that are not hidden and have an
     * installed APK code above zero, sorted by name. Any exception, including a null client when
     * the provider is missing, yields null. The caller must close the returned cursor.
     */
    public static Cursor queryInstalledApps(Context context) {
        Cursor cursor = null;
        ContentProviderClient cp = null;
        try {
            Uri uri = Uri.parse("content://br.com.marketPlace.Data.MarketPlaceProvider/marketplace_app");
            cp = context.getContentResolver().acquireContentProviderClient(uri);
            cursor = cp.query(uri, new String[]{"packageName"}, "hidden <> 1 AND installedApkCode > 0", null, "name ASC");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Releases the provider client on both success and failure paths before the cursor is
            // returned.
            if (cp != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    cp.release();
                } else {
                    cp.release();
                }
            }
        }
        return cursor;
    }
}

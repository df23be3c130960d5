package br.com.quaneren.smartPOSService;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import br.com.quaneren.posmp_api.printer.PrinterController;
import br.com.quaneren.posmp_api.printer.PrinterListener;
import br.com.quaneren.posmp_api.printer.RemotePrinterService;
import br.com.quaneren.smartPOSService.mifare.IMifareService;
import br.com.quaneren.smartPOSService.mifare.IOnMifareDetected;
import br.com.quaneren.smartPOSService.preferences.IPreferencesService;
import br.com.quaneren.smartPOSService.preferences.IProxy;
import br.com.quaneren.smartPOSService.printer.IOnPrintFinished;
import br.com.quaneren.smartPOSService.printer.IPrinterService;

/**
 * Stand-in for the terminal's apps the smart-POS API (br.com.quaneren) talks to: the smart-POS
 * service app (printer, preferences and mifare services), the X990 device service BoundPrinter binds
 * to, and the store app (answered by {@link #answerStore}) and the payment app (answered by {@link #pay}). Each printer keeps what it is
 * given in {@link #printed} (a Bitmap or a String) and reports success.
 * {@link #install(Application)} does the host's part: it installs the apps in Robolectric's package
 * manager and hands the services to bindService.
 */
public class SmartPosHost {
    public static final String SERVICE_PACKAGE = "br.com.quaneren.smartPOSService";
    public static final String STORE_PACKAGE = "br.com.marketPlace";

    /** Printouts of every printer here, in order: a Bitmap or a String. */
    public static final List<Object> printed = new ArrayList<>();
    /** Meta-data of the service app: the network flags PackageResolver reads. */
    static final Bundle metaData = new Bundle();
    /** Proxy the preferences service hands out; null when none. */
    public static IProxy proxy = null;
    /** Card (its ATR) in the mifare service's field; null when none. */
    public static byte[] mifareCard = null;

    private static final String STORE_ACTIVATE = "br.com.marketPlace.Services.ActivationService.action.ACTIVATE";
    private static Bundle activation;
    private static int storeReports;
    private static int payments;

    public static void install(Application application) {
        printed.clear();
        metaData.clear();
        proxy = null;
        mifareCard = null;
        activation = null;
        storeReports = shadowOf(application).getBroadcastIntents().size();

        ShadowPackageManager pm = shadowOf(application.getPackageManager());
        installApp(pm, SERVICE_PACKAGE);
        installApp(pm, STORE_PACKAGE);
        addService(application, pm, "br.com.quaneren.smartPOSService.action.PRINTER_SERVICE",
                new ComponentName(SERVICE_PACKAGE, "br.com.quaneren.smartPOSService.printer.PrinterService"), new PrinterService());
        addService(application, pm, "br.com.quaneren.smartPOSService.action.PREFERENCES_SERVICE",
                new ComponentName(SERVICE_PACKAGE, "br.com.quaneren.smartPOSService.preferences.PreferencesService"), new PreferencesService());
        addService(application, pm, "br.com.quaneren.smartPOSService.action.MIFARE_SERVICE",
                new ComponentName(SERVICE_PACKAGE, "br.com.quaneren.smartPOSService.mifare.MifareService"), new MifareService());
        addService(application, pm, STORE_ACTIVATE,
                new ComponentName(STORE_PACKAGE, "br.com.marketPlace.Services.ActivationService"), null);

        Intent deviceService = new Intent("com.vfi.smartpos.device_service").setPackage("com.vfi.smartpos.deviceservice");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(deviceService,
                new ComponentName("com.vfi.smartpos.deviceservice", "com.vfi.smartpos.deviceservice.DeviceService"), new DeviceService());
    }

    /**
     * Plays the store app: answers each activation request started since the last call (started,
     * then complete, keeping the merchant's data) and each app status report with that data.
     * Returns how many activation requests it answered.
     */
    public static int answerStore(Application application) throws Exception {
        int answered = 0;
        Intent request;
        while ((request = shadowOf(application).getNextStartedService()) != null) {
            if (!STORE_ACTIVATE.equals(request.getAction()))
                continue;
            activation = request.getExtras();
            answered++;
            application.sendBroadcast(new Intent("br.com.marketPlace.Services.ActivationService.action.ACTIVATION_STARTED"));
            application.sendBroadcast(new Intent("br.com.marketPlace.Services.ActivationService.action.ACTIVATION_COMPLETE"));
        }
        List<Intent> broadcasts = shadowOf(application).getBroadcastIntents();
        for (; storeReports < broadcasts.size(); storeReports++) {
            Intent report = broadcasts.get(storeReports);
            if (!"br.com.marketPlace.Receivers.AppStatusReceiver.action.UPDATE_STATUS".equals(report.getAction()))
                continue;
            Intent answer = new Intent("br.com.marketPlace.Receivers.AppStatusReceiver.action.UPDATE_STATUS_COMPLETE");
            String extra = "br.com.marketPlace.Receivers.AppStatusReceiver.extra.";
            if (activation == null) {
                answer.putExtra(extra + "ERROR", "not activated");
            } else {
                String activationExtra = "br.com.marketPlace.Services.ActivationService.extra.";
                answer.putExtra(extra + "MERCHANT_NAME", activation.getString(activationExtra + "RAZAOSOCIAL"));
                answer.putExtra(extra + "MERCHANT_DOCUMENT_NUMBER", activation.getString(activationExtra + "CNPJ"));
                answer.putExtra(extra + "SERIAL_NUMBER", activation.getString(activationExtra + "SERIAL_NUMBER"));
                answer.putExtra(extra + "LOGIC_NUMBER", activation.getString(activationExtra + "LOGIC_NUMBER"));
            }
            ComponentName receiver = report.getParcelableExtra(extra + "RESULT_RECEIVER");
            ((BroadcastReceiver) Class.forName(receiver.getClassName()).getDeclaredConstructor().newInstance())
                    .onReceive(application, answer.setComponent(receiver));
        }
        return answered;
    }

    /**
     * Plays the payment app: answers the activity's pending "br.com.quaneren.PAGAR" request as paid,
     * for the amount asked, or refuses it (no data) when the amount is zero or less.
     */
    public static void pay(Activity activity) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        int valor = request.getIntExtra("VALOR", 0);
        if (valor <= 0) {
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
            return;
        }
        payments++;
        Intent answer = new Intent()
                .putExtra("VALOR", String.valueOf(valor))
                .putExtra("NSU", String.format("%06d", payments))
                .putExtra("AUTORIZACAO", String.format("A%05d", payments))
                .putExtra("COMPROVANTE", String.format("PAGAMENTO\nVALOR: %d,%02d\nNSU: %06d", valor / 100, valor % 100, payments));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }

    /** Sets the service app's network flags (private network, proxy enabled). */
    public static void setNetwork(boolean privateNetwork, boolean proxyEnabled) {
        metaData.putBoolean("br.com.quaneren.smartPOSService.PRIVATE_NETWORK", privateNetwork);
        metaData.putBoolean("br.com.quaneren.smartPOSService.PROXY_ENABLED", proxyEnabled);
    }

    private static void installApp(ShadowPackageManager pm, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        if (SERVICE_PACKAGE.equals(packageName))
            info.applicationInfo.metaData = metaData;
        pm.installPackage(info);
    }

    private static void addService(Application application, ShadowPackageManager pm, String action, ComponentName name,
                                   android.os.IBinder binder) {
        pm.addServiceIfNotPresent(name);
        try {
            pm.addIntentFilterForService(name, new IntentFilter(action));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // bound as ServiceBinderHelper asks: the action with the explicit class
        if (binder != null)
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action).setClassName(name.getPackageName(), name.getClassName()), name, binder);
    }

    static class PrinterService extends IPrinterService.Stub {
        @Override
        public void printText(String text, IOnPrintFinished callback) throws RemoteException {
            printed.add(text);
            if (callback != null)
                callback.onSuccess();
        }

        @Override
        public void printImage(Bitmap bitmap, IOnPrintFinished callback) throws RemoteException {
            if (bitmap == null) {
                if (callback != null)
                    callback.onFailed(1, "no image");
                return;
            }
            printed.add(bitmap);
            if (callback != null)
                callback.onSuccess();
        }
    }

    static class PreferencesService extends IPreferencesService.Stub {
        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public IProxy getProxy() {
            return proxy;
        }
    }

    /** Detects the card in {@link #mifareCard}; an APDU is answered with its own bytes and status 90 00. */
    static class MifareService extends IMifareService.Stub {
        @Override
        public boolean detectCard(IOnMifareDetected callback, int timeout) throws RemoteException {
            if (mifareCard == null) {
                callback.onFail("timeout");
                return false;
            }
            callback.onDetect(mifareCard);
            return true;
        }

        @Override
        public boolean isConnected() {
            return mifareCard != null;
        }

        @Override
        public byte[] transceiveAPDU(byte[] send) {
            if (mifareCard == null)
                return null;
            byte[] answer = Arrays.copyOf(send, send.length + 2);
            answer[send.length] = (byte) 0x90;
            return answer;
        }
    }

    /** The X990 device service: prints the JPEG it is sent, then reports the end to the listener. */
    static class DeviceService extends RemotePrinterService.Stub {
        private final PrinterController controller = new PrinterController.Stub() {
            private byte[] data;

            @Override
            public void setMode(int mode) {
            }

            @Override
            public void sendData(Bundle format, byte[] data) {
                this.data = data;
            }

            @Override
            public void setListener(PrinterListener listener) throws RemoteException {
                if (data == null) {
                    listener.onError(0);
                    return;
                }
                printed.add(BitmapFactory.decodeByteArray(data, 0, data.length));
                data = null;
                listener.onFinish();
            }
        };

        @Override
        public PrinterController getPrinterController() {
            return controller;
        }
    }
}

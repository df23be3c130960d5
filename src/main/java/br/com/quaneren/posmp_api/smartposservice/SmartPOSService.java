package br.com.quaneren.posmp_api.smartposservice;

import android.content.Context;
import android.os.IBinder;

import br.com.quaneren.smartPOSService.mifare.IMifareService;
import br.com.quaneren.smartPOSService.preferences.IPreferencesService;
import br.com.quaneren.smartPOSService.printer.IPrinterService;

import java.util.HashMap;

/**
 * SmartPOSService Proxy Class
 */
public class SmartPOSService {
    private static final String TAG = "SmartPOSService";

    /**
     * One helper per service. The helpers are static, so binding state is shared by the whole
     * process.
     */
    private static ServiceBinderHelper mifareHelper = new ServiceBinderHelper("br.com.quaneren.smartPOSService.action.MIFARE_SERVICE",
            "br.com.quaneren.smartPOSService.mifare.MifareService");

    private static ServiceBinderHelper preferencesHelper = new ServiceBinderHelper("br.com.quaneren.smartPOSService.action.PREFERENCES_SERVICE",
            "br.com.quaneren.smartPOSService.preferences.PreferencesService");

    private static ServiceBinderHelper printerHelper = new ServiceBinderHelper("br.com.quaneren.smartPOSService.action.PRINTER_SERVICE",
            "br.com.quaneren.smartPOSService.printer.PrinterService");

    // Binder Callbacks
    private static final HashMap<Object, ServiceBinderHelper.BinderCallback> listenerCallbacks = new HashMap<>();
    private static final HashMap<Object, ServiceBinderHelper.BinderCallback> preferencesCallbacks = new HashMap<>();
    private static final HashMap<Object, ServiceBinderHelper.BinderCallback> printerCallbacks = new HashMap<>();

    /**
     * Mifare Service Status Callback Interface
     */
    public interface OnMifareStatusListener {
        void OnMifareStatusChanged(IMifareService mifareService);
    }

    /**
     * Starts MifareService Biding and registers the callback
     * @param context context used to bind the service
     * @param listener onMifareStatusChanged Callback
     */
    public static void registerMifareService(final Context context,
                                             final OnMifareStatusListener listener) {
        // A listener already in the map is ignored, so registering twice yields one callback. Each
        // service keeps its own map, so an object that implements several listener interfaces
        // can be registered for each of those services.
        if (listenerCallbacks.containsKey(listener)) {
            return;
        }

        // Turns the raw binder into the typed interface. The binder is null after a disconnection,
        // and asInterface then passes null on to the listener.
        ServiceBinderHelper.BinderCallback callback = new ServiceBinderHelper.BinderCallback() {
            @Override
            public void onBinderAvailable(final IBinder binder) {
                listener.OnMifareStatusChanged(IMifareService.Stub.asInterface(binder));
            }
        };

        // The entry is stored before register, so an unregister call from inside an immediate
        // callback finds it.
        listenerCallbacks.put(listener, callback);
        mifareHelper.register(context, callback);
    }

    /**
     * Unregisters the callback of MifareService; the binding stops when no callback is left
     * @param context context used to unbind the service
     * @param listener onMifareStatusChanged Callback
     */
    public static void unregisterMifareService(final Context context,
                                               final OnMifareStatusListener listener) {
        if (!listenerCallbacks.containsKey(listener)) {
            return;
        }

        // remove returns the stored wrapper, so the helper drops the same object it was given on
        // registration.
        mifareHelper.unregister(context, listenerCallbacks.remove(listener));
    }

    /**
     * Preferences Service Status Callback Interface
     */
    public interface OnPreferencesStatusListener {
        void OnPreferencesStatusChanged(IPreferencesService preferencesService);
    }

    /**
     * Starts PreferencesService Biding and registers the callback
     * @param context context used to bind the service
     * @param listener onPreferencesStatusChanged Callback
     */
    public static void registerPreferencesService(final Context context,
                                                  final OnPreferencesStatusListener listener) {
        // Same rule as registerMifareService: a listener already present for this
        // service is ignored.
        if (preferencesCallbacks.containsKey(listener)) {
            return;
        }

        ServiceBinderHelper.BinderCallback callback = new ServiceBinderHelper.BinderCallback() {
            @Override
            public void onBinderAvailable(final IBinder binder) {
                listener.OnPreferencesStatusChanged(IPreferencesService.Stub.asInterface(binder));
            }
        };

        // Stored before register, as in registerMifareService.
        preferencesCallbacks.put(listener, callback);
        preferencesHelper.register(context, callback);
    }

    /**
     * Unregisters the callback of PreferencesService; the binding stops when no callback is left
     * @param context context used to unbind the service
     * @param listener onPreferencesStatusChanged Callback
     */
    public static void unregisterPreferencesService(final Context context,
                                                    final OnPreferencesStatusListener listener) {
        if (!preferencesCallbacks.containsKey(listener)) {
            return;
        }

        // Hands back the wrapper created in registerPreferencesService.
        preferencesHelper.unregister(context, preferencesCallbacks.remove(listener));
    }

    /**
     * Printer Service Status Callback Interface
     */
    public interface OnPrinterStatusListener {
        void OnPrinterStatusChanged(IPrinterService printerService);
    }

    /**
     * Starts PrinterService Biding and registers the callback.
     * @param context context used to bind the service
     * @param listener onPrinterStatusChanged Callback
     */
    public static void registerPrinterService(final Context context,
                                              final OnPrinterStatusListener listener) {
        // Same rule as registerMifareService: a listener already present for this
        // service is ignored.
        if (printerCallbacks.containsKey(listener)) {
            return;
        }

        ServiceBinderHelper.BinderCallback callback = new ServiceBinderHelper.BinderCallback() {
            @Override
            public void onBinderAvailable(final IBinder binder) {
                listener.OnPrinterStatusChanged(IPrinterService.Stub.asInterface(binder));
            }
        };

        // Stored before register, as in registerMifareService.
        printerCallbacks.put(listener, callback);
        printerHelper.register(context, callback);
    }

    /**
     * Unregisters the callback of PrinterService; the binding stops when no callback is left
     * @param context context used to unbind the service
     * @param listener onPrinterStatusChanged listener
     */
    public static void unregisterPrinterService(final Context context,
                                                final OnPrinterStatusListener listener) {
        if (!printerCallbacks.containsKey(listener)) {
            return;
        }

        // Hands back the wrapper created in registerPrinterService.
        printerHelper.unregister(context, printerCallbacks.remove(listener));
    }
}

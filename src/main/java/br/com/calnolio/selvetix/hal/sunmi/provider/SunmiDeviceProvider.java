/*
 * Supplies the Sunmi-side implementations of the hardware abstraction. Each getter writes a debug
 * log line and returns the object produced by that component's getInstance, passing the caller's
 * configuration map straight through. The only choice made here is which Mifare implementation to
 * use, and it depends on the device model string read once when the class loads.
 */
package br.com.calnolio.selvetix.hal.sunmi.provider;

import android.os.Build;
import android.util.Log;

import br.com.calnolio.selvetix.hal.api.bc.Pinpad;
import br.com.calnolio.selvetix.hal.api.bc.PinpadCallbacks;
import br.com.calnolio.selvetix.hal.api.mifare.Mifare;
import br.com.calnolio.selvetix.hal.api.provider.DeviceProvider;
import br.com.calnolio.selvetix.hal.sunmi.installer.SunMiInstaller;
import br.com.calnolio.selvetix.hal.sunmi.mifare.StoneMifare;
import br.com.calnolio.selvetix.hal.sunmi.mifare.SunMiMifare;
import br.com.calnolio.selvetix.hal.sunmi.network.SunMiNetwork;
import br.com.calnolio.selvetix.hal.sunmi.pinpad.SunMiPinpad;
import br.com.calnolio.selvetix.hal.sunmi.printer.StonePrinter;
import br.com.calnolio.selvetix.hal.sunmi.settings.SunMiSettings;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sunmi-specific implementation of a device provider.
 */
public class SunmiDeviceProvider extends DeviceProvider {
    private final static Logger logger = LoggerFactory.getLogger(SunmiDeviceProvider.class);
    /**
     * Evaluated once at class load: true only when Build.MODEL is non-null and starts with "E", so
     * a null model or any other prefix gives false.
     */
    private static boolean mExternalPinpad = Build.MODEL != null && Build.MODEL.startsWith("E");

    @Override
    public SunMiInstaller getInstaller(Map<String, ?> configuration) {
        Log.d("HAL v1.31", "getInstaller");
        logger.debug("getInstaller");
        return SunMiInstaller.getInstance(configuration);
    }
    @Override
    public Mifare getMifare(Map<String, ?> configuration) {
        Log.d("HAL v1.31", "getMifare");
        // True selects SunMiMifare and false selects StoneMifare; every other getter returns one
        // fixed class whatever the model.
        if(mExternalPinpad)
            return SunMiMifare.getInstance(configuration);
        else
            return StoneMifare.getInstance(configuration);
    }

    @Override
    public SunMiNetwork getNetwork(Map<String, ?> configuration) {
        Log.d("HAL v1.31", "getNetwork");
        return SunMiNetwork.getInstance(configuration);
    }

    @Override
    public Pinpad getPinpad(Map<String, ?> configuration, Map<String, Object> options, PinpadCallbacks callbacks) {
        Log.d("HAL v1.31", "getPinpad");
        // The options map and callbacks are forwarded unchanged together with the configuration.
        return SunMiPinpad.getInstance(configuration, options, callbacks);
    }

    @Override
    public StonePrinter getPrinter(Map<String, ?> configuration) {
        Log.d("HAL v1.31", "getPrinter");
        // The printer is StonePrinter on every model, unlike the Mifare choice above.
        return StonePrinter.getInstance(configuration);
    }

    @Override
    public SunMiSettings getSettings(Map<String, ?> configuration) {
        Log.d("HAL v1.31", "getSettings");
        logger.debug("getSettings");
        return SunMiSettings.getInstance(configuration);
    }

}

/*
 * Factory base for one device family: each getter returns the part it names, built from a
 * configuration map. getPinpad is the only getter that also takes an options map and the
 * PinpadCallbacks, which match the settings and callbacks arguments of the Pinpad constructor. The
 * constructor does nothing, so any shared state belongs to a subclass.
 */
package br.com.calnolio.selvetix.hal.api.provider;

import br.com.calnolio.selvetix.hal.api.bc.Pinpad;
import br.com.calnolio.selvetix.hal.api.bc.PinpadCallbacks;
import br.com.calnolio.selvetix.hal.api.installer.Installer;
import br.com.calnolio.selvetix.hal.api.mifare.Mifare;
import br.com.calnolio.selvetix.hal.api.network.Network;
import br.com.calnolio.selvetix.hal.api.printer.Printer;
import br.com.calnolio.selvetix.hal.api.settings.Settings;

import java.util.Map;

/**
 * Hands out the parts of one device family. The configuration map carries at least
 * "KEY_CONTEXT" (the Context).
 */
public abstract class DeviceProvider {
    public DeviceProvider() {
    }

    public abstract Installer getInstaller(Map<String, ?> configuration);
    public abstract Mifare getMifare(Map<String, ?> configuration);
    public abstract Network getNetwork(Map<String, ?> configuration);
    public abstract Pinpad getPinpad(Map<String, ?> configuration, Map<String, Object> options, PinpadCallbacks callbacks);
    public abstract Printer getPrinter(Map<String, ?> configuration);
    public abstract Settings getSettings(Map<String, ?> configuration);
}

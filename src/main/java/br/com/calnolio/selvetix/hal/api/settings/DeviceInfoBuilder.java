/*
 * Base class that a subclass fills in to answer each identity and hardware query;
 * Settings.getDeviceInfoBuilder returns it. Strings carry names and versions, ReaderPosition
 * places the Icc, Mag and Nfc readers, and KeyboardType and CpuInfo describe input and the
 * processor.
 */
package br.com.calnolio.selvetix.hal.api.settings;

/**
 * The identity and hardware of the device.
 */
public abstract class DeviceInfoBuilder {
    public DeviceInfoBuilder() {
    }

    public abstract String getKernelVersion();
    public abstract String getManufacturerName();
    public abstract String getModelName();
    public abstract String getOsBuildNumber();
    public abstract String getSerialNumber();
    public abstract boolean isSelveTix();
    public abstract String getCustomResourceVersion();
    public abstract ReaderPosition getIccReaderPosition();
    public abstract ReaderPosition getMagReaderPosition();
    public abstract ReaderPosition getNfcReaderPosition();
    public abstract KeyboardType getKeyboardType();
    public abstract String getSoSupportedExtension();
    public abstract CpuInfo getCpuInfo();
}

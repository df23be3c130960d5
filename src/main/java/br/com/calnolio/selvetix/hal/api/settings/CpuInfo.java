/*
 * CPU temperature and usage as doubles, returned by DeviceInfoBuilder.getCpuInfo.
 */
package br.com.calnolio.selvetix.hal.api.settings;

public interface CpuInfo {
    double getCpuTemperature();

    double getCpuUsage();
}

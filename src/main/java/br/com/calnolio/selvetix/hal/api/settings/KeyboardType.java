/*
 * Keyboard kinds for DeviceInfoBuilder; NONE is the only constant.
 */
package br.com.calnolio.selvetix.hal.api.settings;

public enum KeyboardType {
    NONE
}

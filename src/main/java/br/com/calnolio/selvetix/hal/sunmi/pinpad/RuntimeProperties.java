/*
 * Holds the LAYOUT_INFO string key, grouped inside a nested PinLayout class.
 */
package br.com.calnolio.selvetix.hal.sunmi.pinpad;

public class RuntimeProperties {
    public static class PinLayout {
        public static final String LAYOUT_INFO = "LAYOUT_INFO";
    }
}

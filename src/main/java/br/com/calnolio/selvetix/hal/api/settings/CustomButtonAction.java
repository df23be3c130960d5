/*
 * Preset actions for Settings.setCustomButton; the other overload of that method takes a package
 * name instead.
 */
package br.com.calnolio.selvetix.hal.api.settings;

public enum CustomButtonAction {
    EMPTY, PRESS_TO_TALK, VOLUME_LOWER, VOLUME_RAISE
}

/*
 * Horizontal placement of a PrinterCustomizedText on the printed line.
 */
package br.com.calnolio.selvetix.hal.api.printer.customize;

public enum Alignment {
    LEFT, CENTER, RIGHT
}

/*
 * Size choices for a PrinterCustomizedText, from HUGE_10_COLUMNS down to SMALL_48_COLUMNS.
 */
package br.com.calnolio.selvetix.hal.api.printer.customize;

public enum CustomizedTextSize {
    HUGE_10_COLUMNS, BIG_16_COLUMNS, MEDIUM_32_COLUMNS, SMALL_48_COLUMNS
}

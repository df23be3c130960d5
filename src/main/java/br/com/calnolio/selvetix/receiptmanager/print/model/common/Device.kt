package br.com.calnolio.selvetix.receiptmanager.print.model.common

/**
 * The terminal a receipt was made on: its serial number and software version.
 */
data class Device(
    val serial: String,
    val version: String
)

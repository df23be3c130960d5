/*
 * Gives the terminal library's beep, NFC authentication and simple NFC parameters PlugPag names,
 * and defines the LED request.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request

import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.parameters.Beep
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.parameters.NFCAuth
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.parameters.NFCAuthDirectly
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.parameters.NFCSimpleData

/** The terminal library's parameters under PlugPag's names (see TerminalLibTypes.kt). */
typealias PlugPagBeepData = Beep
typealias PlugPagNFCAuth = NFCAuth
typealias PlugPagNFCAuthDirectly = NFCAuthDirectly
typealias PlugPagSimpleNFCData = NFCSimpleData

/**
 * The TerminalLib.setLed extension passes only led to the library.
 */
data class PlugPagLedData(val led: Byte)

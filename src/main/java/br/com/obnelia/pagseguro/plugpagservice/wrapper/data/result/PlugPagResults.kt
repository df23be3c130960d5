/*
 * Renames the terminal library's NFC command-exchange and card-info results for PlugPag callers.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.data.result

import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.results.NFCCardInfosResult
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.results.NFCCmdExchangeResult

/** The terminal library's results under PlugPag's names (see TerminalLibTypes.kt). */
typealias PlugPagCmdExchangeResult = NFCCmdExchangeResult
typealias PlugPagNFCInfosResult = NFCCardInfosResult
/**
 * Same type as PlugPagNFCInfosResult, so the two are interchangeable.
 */
typealias PlugPagNFCInfosResultDirectly = NFCCardInfosResult

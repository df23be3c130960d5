/*
 * Lets PlugPag code hand its own request types to the terminal library. Typealiases rename the
 * library's types. Internal extensions on TerminalLib unpack a PlugPag request into the argument
 * its member method takes, and for printing they rebuild the answer as a PlugPagPrintResult.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper

import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.TerminalLib
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.parameters.NFCData
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.parameters.NFCDetectRemoveCardData
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.results.NFCResult
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.results.UserDataResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request.PlugPagLedData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request.PlugPagNFCAuth
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request.PlugPagNFCAuthDirectly
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request.PlugPagSimpleNFCData

/**
 * The printer, NFC, LED, beep, reboot and user-profile calls of PlugPag go to the terminal
 * library's services, so their data are the terminal library's types under PlugPag's names.
 */
typealias PlugPagUserDataResult = UserDataResult
typealias PlugPagNearFieldCardData = NFCData
typealias PlugPagNFCResult = NFCResult
typealias PlugPagNFCDetectRemoveCard = NFCDetectRemoveCardData

/**
 * Resolves to the member setLed taking the byte, not to this extension, because the argument is
 * the byte field rather than a PlugPagLedData.
 */
internal fun TerminalLib.setLed(ledData: PlugPagLedData): Int = setLed(ledData.led)

/**
 * toByte keeps only the low eight bits of an Int slot, so 300 becomes 44.
 */
internal fun TerminalLib.readNFCCardDirectly(cardData: PlugPagSimpleNFCData) = readNFCCardDirectly(cardData.startSlot.toByte())

internal fun TerminalLib.justAuthNfcDirectly(authData: PlugPagNFCAuthDirectly): Int = authNFCCardDirectly(authData)

/**
 * Shares its name with the member that takes NFCAuthDirectly but forwards to authNFCCard with the
 * timeout; the differing parameter types keep the two from clashing.
 */
internal fun TerminalLib.authNFCCardDirectly(authData: PlugPagNFCAuth, timeout: Int): Int = authNFCCard(authData, timeout)

internal fun TerminalLib.getNFCInfos(cardType: Int) = getNFCCardInfo(cardType)

internal fun TerminalLib.printFromFile(printerData: PlugPagPrinterData): PlugPagPrintResult =
    doPrint(printerData.filePath).let {
        // The library result's steps value becomes errorState.
        PlugPagPrintResult(result = it.result, message = it.message, errorCode = it.errorCode, errorState = it.steps)
    }

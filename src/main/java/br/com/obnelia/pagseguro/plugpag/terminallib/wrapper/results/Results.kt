/*
 * Values that the connection classes build from reply bundles. NFCResult, NFCCardInfosResult and
 * NFCCmdExchangeResult are plain classes compared by identity, while UserDataResult and
 * PrinterResult are data classes compared by value.
 */
package br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.results

/** Results of the terminal library's calls, read from the services' answers. */
class NFCResult(val result: Int, val startSlot: Int, val endSlot: Int, val slots: List<ByteArray>)

class NFCCardInfosResult(val result: Int, val cardType: Int, val serialNumber: ByteArray?)

class NFCCmdExchangeResult(val result: Int, val data: ByteArray?)

data class UserDataResult(val companyName: String?, val document: String?, val city: String?, val email: String?)

data class PrinterResult(val result: Int, val message: String?, val errorCode: String?, val steps: Int)

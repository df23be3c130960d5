/*
 * Declares the callbacks an app implements for activation, payment, abort and receipt print
 * action.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners

import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagEventData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagInitializationResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrintResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagTransactionResult

interface PlugPagActivationListener {
    fun onActivationProgress(data: PlugPagEventData)
    fun onSuccess(result: PlugPagInitializationResult)
    fun onError(result: PlugPagInitializationResult)
}

/**
 * One listener receives the transaction outcome, the progress events and the receipt print
 * outcome.
 */
interface PlugPagPaymentListener {
    fun onSuccess(result: PlugPagTransactionResult)
    fun onError(result: PlugPagTransactionResult)
    fun onPaymentProgress(data: PlugPagEventData)
    fun onPrinterSuccess(result: PlugPagPrintResult)
    fun onPrinterError(result: PlugPagPrintResult)
}

interface PlugPagAbortListener {
    fun onAbortRequested(isPaymentAborted: Boolean)
    fun onError(errorMessage: String)
}

/** Called when the service asks which print action to take for the receipt. */
fun interface PlugPagPrintActionListener {
    /**
     * PlugPagPrintActionReceiver calls this with 0 when there is no intent or it lacks
     * PP_PRINT_ACTION, and with a null phone number when that extra is absent.
     */
    fun onPrintAction(action: Int, phoneNumber: String?)
}

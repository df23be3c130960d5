/*
 * Builds a VoidPaymentServiceConnection typed to PlugPagTransactionResult from the request
 * message, giving it an event listener and a printer listener, so genericSynchronousResultService
 * can bind it and then return the transaction result or rethrow its exception.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.connection

import android.os.Message

import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagEventListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrinterListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagTransactionResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.SynchronousServiceConnection
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.VoidPaymentServiceConnection

/**
 * Keeps both listeners so every connection built from this instance gets the same pair.
 */
internal class PlugPagServiceCommandvoidPayment1(
    private val listener: PlugPagEventListener?,
    private val printerListener: PlugPagPrinterListener?
) : (Message) -> SynchronousServiceConnection<PlugPagTransactionResult> {
    /**
     * Either listener may be null; both are passed through unchanged, event listener first.
     */
    override fun invoke(message: Message): SynchronousServiceConnection<PlugPagTransactionResult> {
        return VoidPaymentServiceConnection.newInstance(message, listener, printerListener)
    }
}

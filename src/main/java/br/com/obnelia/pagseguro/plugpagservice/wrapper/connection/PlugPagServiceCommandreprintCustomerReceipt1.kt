/*
 * Builds a PrinterServiceConnection typed to PlugPagPrintResult from the request message, handing
 * it both an event listener and a printer listener so genericSynchronousResultService can bind it
 * and return the print result.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.connection

import android.os.Message

import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagEventListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrintResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrinterListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.PrinterServiceConnection
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.SynchronousServiceConnection

/**
 * Keeps both listeners so each connection built from this instance gets the same pair.
 */
internal class PlugPagServiceCommandreprintCustomerReceipt1(
    private val listener: PlugPagEventListener?,
    private val printerListener: PlugPagPrinterListener?
) : (Message) -> SynchronousServiceConnection<PlugPagPrintResult> {
    /**
     * Either listener may be null; both are passed through unchanged and in this order.
     */
    override fun invoke(message: Message): SynchronousServiceConnection<PlugPagPrintResult> {
        return PrinterServiceConnection.newInstance(message, listener, printerListener)
    }
}

/*
 * Builds a PlugPagTransactionResult connection for each Message it is invoked with. It does this
 * by forwarding the message and the event and printer listeners held since construction to
 * PaymentServiceConnection.newInstance.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.connection

import android.os.Message

import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagEventListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrinterListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagTransactionResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.PaymentServiceConnection
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.SynchronousServiceConnection

/**
 * Factory para PaymentServiceConnection
 */
internal class GetPreAutoDataConnectionFactory(private val listener: PlugPagEventListener?,
                                               private val printerListener: PlugPagPrinterListener?) : (Message) -> SynchronousServiceConnection<PlugPagTransactionResult> {

    /**
     * The body is identical to the other two-listener PaymentServiceConnection factories. No step
     * runs on the connection before it is returned, and null listeners are passed through as
     * given.
     */
    override fun invoke(msg: Message): SynchronousServiceConnection<PlugPagTransactionResult> {
        return PaymentServiceConnection.newInstance(msg, listener, printerListener)
    }
}

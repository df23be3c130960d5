/*
 * Produces transaction connections from a Message. The message and the event and printer listeners
 * supplied at construction go to PaymentServiceConnection.newInstance, and its result comes back
 * typed as a connection for a PlugPagTransactionResult.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.connection

import android.os.Message

import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagEventListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrinterListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagTransactionResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.PaymentServiceConnection
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.SynchronousServiceConnection

/**
 * Factory for PaymentServiceConnection.
 */
internal class DoPreAutoCancelConnectionFactory(private val listener: PlugPagEventListener?,
                                                private val printerListener: PlugPagPrinterListener?) : (Message) -> SynchronousServiceConnection<PlugPagTransactionResult> {

    /**
     * The body matches the other PaymentServiceConnection factories that take two listeners. Only
     * the class type distinguishes this one, and no callback runs on the connection.
     */
    override fun invoke(msg: Message): SynchronousServiceConnection<PlugPagTransactionResult> {
        return PaymentServiceConnection.newInstance(msg, listener, printerListener)
    }
}

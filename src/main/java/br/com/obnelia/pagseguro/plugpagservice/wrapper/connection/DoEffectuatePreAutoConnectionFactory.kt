/*
 * Builds a transaction connection for a Message. invoke passes the message plus the event and
 * printer listeners captured at construction to PaymentServiceConnection.newInstance. It returns
 * that result typed as a connection yielding a PlugPagTransactionResult.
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
internal class DoEffectuatePreAutoConnectionFactory(private val listener: PlugPagEventListener?,
                                                    private val printerListener: PlugPagPrinterListener?) : (Message) -> SynchronousServiceConnection<PlugPagTransactionResult> {

    /**
     * Nothing runs on the connection before it is returned, unlike in DoPaymentConnectionFactory.
     * Both listeners are nullable and are forwarded as they are.
     */
    override fun invoke(msg: Message): SynchronousServiceConnection<PlugPagTransactionResult> {
        return PaymentServiceConnection.newInstance(msg, listener, printerListener)
    }
}

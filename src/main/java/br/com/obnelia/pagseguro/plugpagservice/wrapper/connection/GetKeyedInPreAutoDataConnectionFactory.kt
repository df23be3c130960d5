/*
 * Adapts a Message into a connection that produces a PlugPagTransactionResult. The message and the
 * two listeners fixed at construction are handed to PaymentServiceConnection.newInstance, and its
 * return value is passed back.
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
internal class GetKeyedInPreAutoDataConnectionFactory(private val listener: PlugPagEventListener?,
                                                      private val printerListener: PlugPagPrinterListener?) : (Message) -> SynchronousServiceConnection<PlugPagTransactionResult> {

    /**
     * The nullable listeners go through unchanged, so each connection from this instance reports
     * to the same listener objects. The class is callable as a (Message) -> connection function.
     */
    override fun invoke(msg: Message): SynchronousServiceConnection<PlugPagTransactionResult> {
        return PaymentServiceConnection.newInstance(msg, listener, printerListener)
    }
}

/*
 * Maps a Message to a connection yielding a PlugPagTransactionResult. It forwards the message and
 * both nullable listeners held since construction to PaymentServiceConnection.newInstance and
 * returns whatever that gives.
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
internal class DoPreAutoCreateConnectionFactory(private val listener: PlugPagEventListener?,
                                                private val printerListener: PlugPagPrinterListener?) : (Message) -> SynchronousServiceConnection<PlugPagTransactionResult> {

    /**
     * Every connection built by one instance shares the same event and printer listener objects.
     * Those listeners are nullable and are passed on without checks.
     */
    override fun invoke(msg: Message): SynchronousServiceConnection<PlugPagTransactionResult> {
        return PaymentServiceConnection.newInstance(msg, listener, printerListener)
    }
}

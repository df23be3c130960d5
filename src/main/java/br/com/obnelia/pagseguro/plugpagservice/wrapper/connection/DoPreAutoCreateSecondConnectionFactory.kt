/*
 * Turns a Message into a PlugPagTransactionResult connection by calling
 * PaymentServiceConnection.newInstance. The call receives the message and the event and printer
 * listeners that were captured when this factory was constructed.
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
internal class DoPreAutoCreateSecondConnectionFactory(private val listener: PlugPagEventListener?,
                                                      private val printerListener: PlugPagPrinterListener?) : (Message) -> SynchronousServiceConnection<PlugPagTransactionResult> {

    /**
     * The connection is returned straight from newInstance with no further step. In that respect
     * this class differs from DoPaymentConnectionFactory, which runs a callback first.
     */
    override fun invoke(msg: Message): SynchronousServiceConnection<PlugPagTransactionResult> {
        return PaymentServiceConnection.newInstance(msg, listener, printerListener)
    }
}

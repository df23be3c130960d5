/*
 * Creates a payment connection from a Message and passes it to a caller-supplied callback before
 * returning it. The order in invoke is fixed: build with both captured listeners, run
 * runPaymentConnection, then return the same object.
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
internal class DoPaymentConnectionFactory(
    private val listener: PlugPagEventListener?,
    private val printerListener: PlugPagPrinterListener?,
    private val runPaymentConnection: (conn: PaymentServiceConnection) -> Unit)
    : (Message) -> SynchronousServiceConnection<PlugPagTransactionResult> {

    override fun invoke(msg: Message): SynchronousServiceConnection<PlugPagTransactionResult> {
        val conn = PaymentServiceConnection.newInstance(msg, listener, printerListener)
        // The callback runs synchronously on the thread calling invoke, before the caller receives
        // conn. If the callback throws, invoke throws and the connection is not returned.
        runPaymentConnection(conn)
        return conn
    }
}

/*
 * Maps a Message to a connection whose result is a PlugPagPreAutoQueryResult, not a transaction
 * result. It passes the message and both listeners captured at construction to
 * PlugPagPreAutoQueryServiceConnection.newInstance.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.connection

import android.os.Message

import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagEventListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPreAutoQueryResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrinterListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.PlugPagPreAutoQueryServiceConnection
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.SynchronousServiceConnection

/**
 * Factory for PlugPagPreAutoQueryServiceConnection.
 */
internal class GetPreAutoListConnectionFactory(private val listener: PlugPagEventListener?,
                                               private val printerListener: PlugPagPrinterListener?) : (Message) -> SynchronousServiceConnection<PlugPagPreAutoQueryResult> {

    /**
     * The connection type differs from the PaymentServiceConnection-based factories, but the call
     * shape is the same: message, event listener and printer listener, both listeners nullable and
     * forwarded unchanged.
     */
    override fun invoke(msg: Message): SynchronousServiceConnection<PlugPagPreAutoQueryResult> {
        return PlugPagPreAutoQueryServiceConnection.newInstance(msg, listener, printerListener)
    }
}

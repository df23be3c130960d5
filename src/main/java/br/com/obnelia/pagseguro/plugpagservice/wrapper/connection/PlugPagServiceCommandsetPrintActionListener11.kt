/*
 * Turns the request message into a SetPrintActionListenerServiceConnection typed to
 * PlugPagPrintActionResult, so genericSynchronousResultService can bind it and return that result
 * or rethrow its exception.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.connection

import android.os.Message

import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagEventListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrintActionResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.SetPrintActionListenerServiceConnection
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.SynchronousServiceConnection

/**
 * A class rather than an object because it captures the event listener for the connection it
 * builds.
 */
internal class PlugPagServiceCommandsetPrintActionListener11(
    private val listener: PlugPagEventListener?
) : (Message) -> SynchronousServiceConnection<PlugPagPrintActionResult> {
    /**
     * The listener may be null and is passed through as is.
     */
    override fun invoke(message: Message): SynchronousServiceConnection<PlugPagPrintActionResult> {
        return SetPrintActionListenerServiceConnection.newInstance(message, listener)
    }
}

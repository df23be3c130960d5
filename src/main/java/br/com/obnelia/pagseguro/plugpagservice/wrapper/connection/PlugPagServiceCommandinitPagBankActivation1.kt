/*
 * Turns the request message into a PagBankActivationServiceConnection typed to
 * PlugPagPagBankActivationResult, so genericSynchronousResultService can bind it and then return
 * its result or rethrow its exception.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.connection

import android.os.Message

import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagEventListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPagBankActivationResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.PagBankActivationServiceConnection
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.SynchronousServiceConnection

/**
 * A class rather than an object because it captures the event listener for the connection it
 * builds.
 */
internal class PlugPagServiceCommandinitPagBankActivation1(
    private val listener: PlugPagEventListener?
) : (Message) -> SynchronousServiceConnection<PlugPagPagBankActivationResult> {
    /**
     * The listener may be null and is passed through as is.
     */
    override fun invoke(message: Message): SynchronousServiceConnection<PlugPagPagBankActivationResult> {
        return PagBankActivationServiceConnection.newInstance(message, listener)
    }
}

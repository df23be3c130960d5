/*
 * Adapts an incoming Message into a connection whose result is a PlugPagAbortResult. It does this
 * by handing the message, together with the listener fixed at construction, to
 * AbortServiceConnection.newInstance.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.connection

import android.os.Message

import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagAbortResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagEventListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.AbortServiceConnection
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.SynchronousServiceConnection

/**
 * Implementing the function type lets an instance be called directly as factory(msg). The nullable
 * listener is forwarded unchanged to every connection this instance builds.
 */
internal class AbortConnectionFactory(private val listener: PlugPagEventListener?) : (Message) -> SynchronousServiceConnection<PlugPagAbortResult> {

    override fun invoke(msg: Message): SynchronousServiceConnection<PlugPagAbortResult> {
        return AbortServiceConnection.newInstance(msg, listener)
    }
}

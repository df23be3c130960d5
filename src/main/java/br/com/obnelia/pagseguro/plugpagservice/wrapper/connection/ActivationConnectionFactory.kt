/*
 * Turns a Message into a connection that yields a PlugPagInitializationResult. The message and the
 * listener captured at construction go to ActivationServiceConnection.newInstance.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.connection

import android.os.Message

import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagEventListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagInitializationResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.ActivationServiceConnection
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.SynchronousServiceConnection

/**
 * Because the class is a (Message) -> connection function, callers invoke it like a lambda. Each
 * call from one instance passes the same listener object, which may be null.
 */
internal class ActivationConnectionFactory(private val listener: PlugPagEventListener?) : (Message) -> SynchronousServiceConnection<PlugPagInitializationResult> {

    override fun invoke(msg: Message): SynchronousServiceConnection<PlugPagInitializationResult> {
        return ActivationServiceConnection.newInstance(msg, listener)
    }
}

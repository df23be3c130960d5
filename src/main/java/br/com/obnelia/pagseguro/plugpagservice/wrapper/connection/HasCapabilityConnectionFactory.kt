/*
 * Acts as a stateless singleton that turns a Message into a connection with a Boolean result.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.connection

import android.os.Message

import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.SimpleServiceConnection
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.SynchronousServiceConnection

/**
 * Factory for SimpleServiceConnection.
 */
internal object HasCapabilityConnectionFactory : (Message) -> SynchronousServiceConnection<Boolean> {

    /**
     * Only the message reaches SimpleServiceConnection.newInstance, and no listener is involved.
     * Callers can use the object directly as a function.
     */
    override fun invoke(msg: Message): SynchronousServiceConnection<Boolean> {
        return SimpleServiceConnection.newInstance(msg)
    }
}

/*
 * Acts as a stateless singleton mapping a Message to a connection whose result is a Boolean.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.connection

import android.os.Message

import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.PermissionServiceConnection
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.SynchronousServiceConnection

internal object PermissionConnectionFactory : (Message) -> SynchronousServiceConnection<Boolean> {

    /**
     * PermissionServiceConnection.newInstance receives only the message. The object itself is the
     * function, so callers can write PermissionConnectionFactory(msg).
     */
    override fun invoke(msg: Message): SynchronousServiceConnection<Boolean> {
        return PermissionServiceConnection.newInstance(msg)
    }
}

/*
 * Wraps the request message in an InvalidateAuthenticationServiceConnection whose result type is
 * Unit.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.connection

import android.os.Message

import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.InvalidateAuthenticationServiceConnection
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.SynchronousServiceConnection

/**
 * Through genericSynchronousResultService, a caller learns only whether the connection held an
 * exception, which is logged and rethrown.
 */
internal object PlugPagServiceCommandinvalidateAuthentication1 :
    (Message) -> SynchronousServiceConnection<Unit> {
    override fun invoke(message: Message): SynchronousServiceConnection<Unit> {
        return InvalidateAuthenticationServiceConnection.newInstance(message)
    }
}

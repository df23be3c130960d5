/*
 * Acts as a stateless singleton that turns a Message into a connection yielding a
 * PlugPagTransactionResult.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.connection

import android.os.Message

import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagTransactionResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.QueryTransactionServiceConnection
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.SynchronousServiceConnection

internal object LastApprovedTransactionConnectionFactory : (Message) -> SynchronousServiceConnection<PlugPagTransactionResult> {

    /**
     * QueryTransactionServiceConnection.newInstance is called with only the message and no
     * listeners. This distinguishes it from the PaymentServiceConnection factories, which share
     * its result type.
     */
    override fun invoke(msg: Message): SynchronousServiceConnection<PlugPagTransactionResult> {
        return QueryTransactionServiceConnection.newInstance(msg)
    }
}

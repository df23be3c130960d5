/*
 * Acts as a stateless singleton that maps a Message to a connection producing a
 * PlugPagCardInfoResult.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.connection

import android.os.Message

import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagCardInfoResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.CardDataServiceConnection
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.SynchronousServiceConnection

/**
 * Factory para CardDataServiceConnection
 */
internal object CardDataConnectionFactory : (Message) -> SynchronousServiceConnection<PlugPagCardInfoResult> {

    /**
     * No listener is involved: only the message reaches CardDataServiceConnection.newInstance.
     * Since the object itself is the function, callers can write CardDataConnectionFactory(msg).
     */
    override fun invoke(msg: Message): SynchronousServiceConnection<PlugPagCardInfoResult> {
        return CardDataServiceConnection.newInstance(msg)
    }
}

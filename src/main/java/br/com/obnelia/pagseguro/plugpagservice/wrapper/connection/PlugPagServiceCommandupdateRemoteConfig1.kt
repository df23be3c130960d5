/*
 * Wraps the request message in a SimpleServiceConnection whose result is typed Int, unlike the
 * Boolean ones.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.connection

import android.os.Message

import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.SimpleServiceConnection
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.SynchronousServiceConnection

internal object PlugPagServiceCommandupdateRemoteConfig1 :
    (Message) -> SynchronousServiceConnection<Int> {
    /**
     * Stateless; the same factory shape as the Boolean adapters, differing only in the result
     * type.
     */
    override fun invoke(message: Message): SynchronousServiceConnection<Int> {
        return SimpleServiceConnection.newInstance(message)
    }
}

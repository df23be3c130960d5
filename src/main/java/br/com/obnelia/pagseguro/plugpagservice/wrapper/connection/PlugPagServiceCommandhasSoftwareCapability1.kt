/*
 * Wraps the request message in a SimpleServiceConnection typed to Boolean, matching the
 * createServiceConnection parameter of the base class's generic service calls.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.connection

import android.os.Message

import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.SimpleServiceConnection
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.SynchronousServiceConnection

internal object PlugPagServiceCommandhasSoftwareCapability1 :
    (Message) -> SynchronousServiceConnection<Boolean> {
    /**
     * Holds no state, so one shared instance can serve every call.
     */
    override fun invoke(message: Message): SynchronousServiceConnection<Boolean> {
        return SimpleServiceConnection.newInstance(message)
    }
}

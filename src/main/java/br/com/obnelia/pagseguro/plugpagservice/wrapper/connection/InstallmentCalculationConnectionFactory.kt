/*
 * Acts as a stateless singleton mapping a Message to a connection whose result is an
 * Array<String>.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.connection

import android.os.Message

import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.InstallmentCalculationServiceConnection
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.SynchronousServiceConnection

/**
 * Factory for InstallmentCalculationServiceConnection.
 */
internal object InstallmentCalculationConnectionFactory : (Message) -> SynchronousServiceConnection<Array<String>> {

    /**
     * Only the message is forwarded to InstallmentCalculationServiceConnection.newInstance. No
     * listeners are captured, so every call depends solely on msg.
     */
    override fun invoke(msg: Message): SynchronousServiceConnection<Array<String>> {
        return InstallmentCalculationServiceConnection.newInstance(msg)
    }
}

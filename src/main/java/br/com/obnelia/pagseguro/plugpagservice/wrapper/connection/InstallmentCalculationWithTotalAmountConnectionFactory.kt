/*
 * Acts as a stateless singleton that turns a Message into a connection producing a
 * List<PlugPagInstallment>. Only the message is handed to
 * InstallmentCalculationWithTotalAmountServiceConnection.newInstance.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.connection

import android.os.Message

import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagInstallment
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.InstallmentCalculationWithTotalAmountServiceConnection
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.SynchronousServiceConnection

/**
 * Factory for InstallmentCalculationWithTotalAmountServiceConnection.
 */
internal object InstallmentCalculationWithTotalAmountConnectionFactory : (Message) -> SynchronousServiceConnection<List<PlugPagInstallment>> {

    /**
     * Only the result type separates this from InstallmentCalculationConnectionFactory: a typed
     * installment list here, an Array<String> there.
     */
    override fun invoke(msg: Message): SynchronousServiceConnection<List<PlugPagInstallment>> {
        return InstallmentCalculationWithTotalAmountServiceConnection.newInstance(msg)
    }
}

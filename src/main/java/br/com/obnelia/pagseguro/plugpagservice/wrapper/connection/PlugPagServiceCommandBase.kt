package br.com.obnelia.pagseguro.plugpagservice.wrapper.connection

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Message

import br.com.obnelia.pagseguro.plugpagservice.wrapper.Logger
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagAppIdentification
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagCommand
import br.com.obnelia.pagseguro.plugpagservice.wrapper.exception.PlugPagException
import br.com.obnelia.pagseguro.plugpagservice.wrapper.extensions.createIntent
import br.com.obnelia.pagseguro.plugpagservice.wrapper.extensions.put
import br.com.obnelia.pagseguro.plugpagservice.wrapper.metric.WrapperMetric
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.SynchronousServiceConnection

open class PlugPagServiceCommandBase(
        val context: Context,
        val metricListener: ((WrapperMetric) -> Unit)?,
        val appIdentification: PlugPagAppIdentification
) {

    /**
     * An explicit component makes the intent target that package and class only. The app
     * identification is attached to every intent built here.
     */
    fun createServiceIntent(
            packageName: String = "br.com.obnelia.pagseguro.plugpagservice",
            className: String = "br.com.obnelia.pagseguro.plugpagservice.payment.PlugPagService"
    ): Intent = ComponentName(packageName, className)
            .createIntent()
            .put(appIdentification)

    /**
     * <pre>Realiza o bind com o serviço, gera a mensagem e chama a regra de negócio requisitada.</pre>
     *
     * @param isAsync Determina se vai usar uma Thread separada ou não, padrão é false
     * @param plugPagCommand Comando do PlugPag
     * @param intent O Intent resultante do PlugPagWrapper
     */
    fun <R> genericSynchronousService(
            isAsync: Boolean = false,
            plugPagCommand: PlugPagCommand,
            intent: Intent,
            createServiceConnection: (Message) -> SynchronousServiceConnection<R>
    ): SynchronousServiceConnection<R> = createPlugPagServiceConnection(plugPagCommand, isAsync)
            .let {
                // The message is built from the intent first, so the connection is created around
                // that exact message.
                createServiceConnection(it.createMessage(intent))
                        .apply {
                            // Binding comes after the connection is built because the bind call
                            // takes it as an argument. The same connection object is returned.
                            it.bindSynchronousService(intent, this)
                        }
            }

    /**
     * @param isAsync Determina se vai usar uma Thread separada ou não, padrão é false
     * @param plugPagCommand Comando do PlugPag
     * @param intent O Intent resultante do PlugPagWrapper
     */
    @Throws(PlugPagException::class)
    fun <R> genericSynchronousResultService(
            isAsync: Boolean = false,
            plugPagCommand: PlugPagCommand,
            intent: Intent,
            createServiceConnection: (Message) -> SynchronousServiceConnection<R>
    ): R = with(
            genericSynchronousService(isAsync, plugPagCommand, intent, createServiceConnection)
    ) {
        // A stored exception wins: it is logged and rethrown, and result is never returned in that
        // case.
        exception?.let {
            Logger.log("exception: $it")
            throw it
        }
        // apply returns result unchanged, so logging never alters the returned value.
        result.apply {
            Logger.log("result: $this")
        }
    }

    /**
     * Each call creates a new connection, so no connection state is shared between commands.
     */
    fun createPlugPagServiceConnection(plugPagCommand: PlugPagCommand, isAsync: Boolean) =
            PlugPagServiceConnection(
                    context,
                    metricListener,
                    plugPagCommand,
                    isAsync
            )

}

/*
 * Runs one blocking call to the payment service. createMessage wraps the request intent with the
 * command's code. bindSynchronousService binds, blocks until the given connection holds a result
 * or an exception, unbinds and reports the elapsed time, after which the caller reads the outcome
 * from the connection.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.connection

import android.content.Context
import android.content.Intent
import android.os.Message
import android.os.SystemClock
import br.com.obnelia.pagseguro.plugpagservice.wrapper.Logger
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPag
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagCommand
import br.com.obnelia.pagseguro.plugpagservice.wrapper.exception.PlugPagException
import br.com.obnelia.pagseguro.plugpagservice.wrapper.extensions.buildMessage
import br.com.obnelia.pagseguro.plugpagservice.wrapper.metric.WrapperMetric
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.SynchronousServiceConnection

/**
 * One call to the payment service: builds the message of [plugPagCommand], binds, waits for the
 * answer, unbinds and reports the call to the metric listener.
 */
class PlugPagServiceConnection(
    private val context: Context,
    private val metricListener: ((WrapperMetric) -> Unit)?,
    private val plugPagCommand: PlugPagCommand,
    private val isAsync: Boolean
) {

    fun createMessage(intent: Intent): Message = buildMessage(intent, plugPagCommand.value())

    fun <R> bindSynchronousService(intent: Intent, connection: SynchronousServiceConnection<R>) {
        val start = SystemClock.elapsedRealtime()
        Logger.log("[$plugPagCommand] binding ${intent.component}")
        // Android delivers onServiceConnected on the main thread, so this method must run on
        // another thread or the wait below never ends.
        val bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        // A failed bind never calls back, so the exception set here is what opens the connection's
        // latch.
        if (!bound) {
            connection.setException(PlugPagException(
                message = "Serviço não encontrado: ${intent.component}",
                errorCode = PlugPag.COMMUNICATION_ERROR.toString()
            ))
        }
        connection.await()
        // Only a successful bind is unbound.
        if (bound) {
            context.unbindService(connection)
        }
        // Reported for failures too; the time covers the bind, the wait and the unbind.
        metricListener?.invoke(WrapperMetric(plugPagCommand, isAsync, SystemClock.elapsedRealtime() - start))
    }
}

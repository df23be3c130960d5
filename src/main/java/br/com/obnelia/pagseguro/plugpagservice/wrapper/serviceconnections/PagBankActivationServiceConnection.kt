/*
 * Turns the reply Message of a PagBank activation request into a PlugPagPagBankActivationResult
 * and passes it to the base class's setResult. Unlike the print and payment connections, it checks
 * no action, so any Intent reply sets a result. newInstance is only a factory over the
 * constructor.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections

import android.content.Intent
import android.os.Message
import br.com.obnelia.pagseguro.plugpagservice.wrapper.Logger
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagEventListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPagBankActivationResult

/**
 * Given a message, transforms it to [PlugPagPagBankActivationResult]
 */
open class PagBankActivationServiceConnection(
    message: Message,
    listener: PlugPagEventListener?
) : SynchronousServiceConnection<PlugPagPagBankActivationResult>(message, listener) {
    /**
     * Fallback result when PP_RESULT is absent from the extras; if the Intent has no extras at
     * all, all three result fields are null instead.
     */
    private val UNKONW_ERROR_CODE = -9999

    override fun handleMessage(message: Message?) {
        // The message and its obj must be a non-null Intent, or this cast throws.
        val mResult = message?.obj as Intent
        Logger.log("[${this.javaClass.simpleName}] Decrementing latch")
        val extras = mResult.extras
        setResult(PlugPagPagBankActivationResult(
            extras?.getInt("PP_RESULT", UNKONW_ERROR_CODE),
            extras?.getString("PP_ERROR_CODE", ""),
            extras?.getString("PP_ERROR_MESSAGE", "")
        ))
    }

    companion object {
        fun newInstance(message: Message, listener: PlugPagEventListener?) : PagBankActivationServiceConnection {
            return PagBankActivationServiceConnection(message, listener)
        }
    }
}

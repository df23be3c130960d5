/*
 * Handles the reply to a request that sets the print action listener. From the post-operation
 * reply it keeps only PP_RESULT, wrapped in a PlugPagPrintActionResult, and passes it to
 * setResult. No printer listener is taken, so only the event listener reaches the base class.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections

import android.content.Intent
import android.os.Bundle
import android.os.Message
import br.com.obnelia.pagseguro.plugpagservice.wrapper.Logger
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagEventListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrintActionResult

/**
 * Given a message, transforms it to [PlugPagPrintActionResult]
 */
open class SetPrintActionListenerServiceConnection(
    message: Message,
    listener: PlugPagEventListener?
) : SynchronousServiceConnection<PlugPagPrintActionResult>(message, listener) {
    override fun handleMessage(message: Message?) {
        // obj must be a non-null Intent, or this cast throws.
        val mResult = message?.obj as Intent
        if (mResult.action == "br.com.obnelia.pagseguro.PLUG_PAG_POST_OPERATION_ACTION") {
            Logger.log("[${this.javaClass.simpleName}] Decrementing latch")
            // Missing extras become an empty Bundle, so the result reads as 0 then, just as when
            // PP_RESULT is absent.
            val extras = mResult.extras ?: Bundle()
            setResult(PlugPagPrintActionResult(result = extras.getInt("PP_RESULT")))
        }
    }

    companion object {
        fun newInstance(message: Message, listener: PlugPagEventListener?): SetPrintActionListenerServiceConnection {
            return SetPrintActionListenerServiceConnection(message, listener)
        }
    }
}

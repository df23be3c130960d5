/*
 * Builds a PlugPagPrintResult from the post-operation reply of a print request and hands it to
 * setResult; other actions set nothing. Both listeners are passed on unchanged to the base class.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections

import android.content.Intent
import android.os.Bundle
import android.os.Message
import br.com.obnelia.pagseguro.plugpagservice.wrapper.Logger
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagEventListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrintResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrinterListener

/**
 * Given a message, transforms it to [PlugPagPrintResult]
 */
open class PrinterServiceConnection(
    message: Message,
    listener: PlugPagEventListener?,
    printerListener: PlugPagPrinterListener?
) : SynchronousServiceConnection<PlugPagPrintResult>(message, listener, printerListener) {
    override fun handleMessage(message: Message?) {
        // The message must hold a non-null Intent in obj, or this cast throws, unlike the safe
        // cast in PaymentServiceConnection.
        val mResult = message?.obj as Intent
        if (mResult.action == "br.com.obnelia.pagseguro.PLUG_PAG_POST_OPERATION_ACTION") {
            Logger.log("[${this.javaClass.simpleName}] Decrementing latch")

            // Missing extras are replaced by an empty Bundle, so every read below gets its
            // default: result and errorState 0, message and errorCode "".
            val extras = mResult.extras ?: Bundle()

            // errorState is read from PP_STEP, not from an error key.
            setResult(
                PlugPagPrintResult(
                    result = extras.getInt("PP_RESULT"),
                    message = extras.getString("PP_MESSAGE", ""),
                    errorCode = extras.getString("PP_ERROR_CODE", ""),
                    errorState = extras.getInt("PP_STEP")
                )
            )
        }
    }

    companion object {
        fun newInstance(
            message: Message,
            listener: PlugPagEventListener?,
            printerListener: PlugPagPrinterListener?
        ) : PrinterServiceConnection {
            return PrinterServiceConnection(message, listener, printerListener)
        }
    }
}

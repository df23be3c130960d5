/*
 * Converts the reply to a pre-authorization query into a PlugPagPreAutoQueryResult, or into a
 * PlugPagException when the service reports an error code. Only Intents with the post-operation
 * action are handled. A null message, a non-Intent obj or another action sets neither a result nor
 * an exception. The success path reads the nested transaction list and the PRE_AUTO_MULTI_EC_*
 * summary keys.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections

import android.content.Intent
import android.os.Bundle
import android.os.Message
import br.com.obnelia.pagseguro.plugpagservice.wrapper.Logger
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagEventListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPreAutoQueryResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrinterListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagTransactionResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.exception.PlugPagException
import br.com.obnelia.pagseguro.plugpagservice.wrapper.extensions.toPlugPagTransactionResult

/**
 * Given a message, transforms it to [PlugPagPreAutoQueryResult]
 * When the result carries an error code, a [PlugPagException] is set instead
 */

open class PlugPagPreAutoQueryServiceConnection(
    message: Message,
    listener: PlugPagEventListener? = null,
    printerListener: PlugPagPrinterListener? = null
) : SynchronousServiceConnection<PlugPagPreAutoQueryResult>(message, listener, printerListener) {

    override fun handleMessage(message: Message?) {
        val mResult = message?.obj as? Intent
        if (mResult?.action == "br.com.obnelia.pagseguro.PLUG_PAG_POST_OPERATION_ACTION") {
            Logger.log("[${this.javaClass.simpleName}] Decrementing latch")

            val extras = mResult.extras

            // The key's presence alone selects the error path, even if its value is null or empty;
            // message and code then default to "". If extras is null, the comparison is false and
            // the success path runs with null fields and an empty list.
            if (extras?.containsKey("PP_ERROR_CODE") == true) {
                setException(
                    PlugPagException(
                        message = extras.getString("PP_MESSAGE") ?: "",
                        errorCode = extras.getString("PP_ERROR_CODE") ?: ""
                    )
                )
                // Returning here keeps a result from being set after the exception.
                return
            }

            // Each transaction arrives as a Bundle in a parcelable list and is converted by
            // toPlugPagTransactionResult, so two Bundles give a list of two results. A missing
            // list becomes an empty one.
            val plugPagTransactionsList: List<PlugPagTransactionResult> =
                extras?.getParcelableArrayList<Bundle>("PRE_AUTO_MULTI_EC_TRANSACTIONS")?.map {
                    it.toPlugPagTransactionResult()
                }.orEmpty()

            setResult(
                PlugPagPreAutoQueryResult(
                    result = extras?.getInt("PRE_AUTO_MULTI_EC_RESULT"),
                    message = extras?.getString("PRE_AUTO_MULTI_EC_MESSAGE"),
                    errorCode = extras?.getString("PRE_AUTO_MULTI_EC_ERROR_CODE"),
                    transactionsList = plugPagTransactionsList
                )
            )
        }
    }

    companion object {
        fun newInstance(
            message: Message,
            listener: PlugPagEventListener? = null,
            printerListener: PlugPagPrinterListener? = null
        ) : PlugPagPreAutoQueryServiceConnection {
            return PlugPagPreAutoQueryServiceConnection(message, listener, printerListener)
        }
    }
}

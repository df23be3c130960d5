/*
 * Maps the service's post-operation reply Intent onto a PlugPagTransactionResult, one Bundle key
 * per field, and passes it to setResult. Replies whose obj is not an Intent, or whose action
 * differs, are ignored and set no result. Both listeners are only forwarded to the base class.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections

import android.content.Intent
import android.os.Message
import br.com.obnelia.pagseguro.plugpagservice.wrapper.Logger
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagEventListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrinterListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagTransactionResult

/**
 * Given a message, transforms it to [PlugPagTransactionResult]
 */
open class PaymentServiceConnection(
    message: Message,
    listener: PlugPagEventListener? = null,
    printerListener: PlugPagPrinterListener? = null
    ) : SynchronousServiceConnection<PlugPagTransactionResult>(message, listener, printerListener) {
    override fun handleMessage(message: Message?) {
        // Safe cast: a null message or a non-Intent obj gives null, so the action check below
        // fails instead of throwing.
        val mResult = message?.obj as? Intent
        // Only the post-operation action carries the transaction extras; any other action is
        // dropped here without setting a result.
        if (mResult?.action == "br.com.obnelia.pagseguro.PLUG_PAG_POST_OPERATION_ACTION") {
            Logger.log("[${this.javaClass.simpleName}] Decrementing latch")
            // If extras is null, every String field below becomes null, result, userReg and
            // paymentType become 0 through their ?: 0, and installmentType and installmentAmount
            // stay null.
            val extras = mResult.extras
            // With extras present, a missing key gives null for String fields, 0 for getInt fields
            // such as PP_RESULT and PP_ORIGINAL_AMOUNT, and the zero char for PP_INSTALLMENTS.
            // paymentType is the one number read as text: "3" becomes 3, and a missing or null
            // value falls back to "0" and so to 0. Non-numeric text makes toInt throw
            // NumberFormatException.
            setResult(
                PlugPagTransactionResult(
                    message = extras?.getString("PP_MESSAGE"),
                    errorCode = extras?.getString("PP_ERROR_CODE"),
                    transactionCode = extras?.getString("PP_TRANSACTION_CODE"),
                    transactionId = extras?.getString("PP_TRANSACTION_ID"),
                    date = extras?.getString("PP_DATE"),
                    time = extras?.getString("PP_TIME"),
                    hostNsu = extras?.getString("PP_HOST_NSU"),
                    cardBrand = extras?.getString("PP_CARD_BRAND"),
                    bin = extras?.getString("PP_CARD_BIN"),
                    holder = extras?.getString("PP_CARD_HOLDER"),
                    userReference = extras?.getString("PP_USER_REFERENCE"),
                    terminalSerialNumber = extras?.getString("PP_TERMINAL_SN"),
                    amount = extras?.getString("PP_AMOUNT"),
                    availableBalance = extras?.getString("PP_ACCOUNT_BALANCE"),
                    cardApplication = extras?.getString("PP_CARD_APPLICATION"),
                    label = extras?.getString("PP_LABEL"),
                    holderName = extras?.getString("PP_CARD_HOLDER_NAME"),
                    extendedHolderName = extras?.getString("PP_CARD_HOLDER_NAME_EXT"),
                    result = extras?.getInt("PP_RESULT") ?: 0,
                    readerModel = extras?.getString("PP_READER_MODEL"),
                    nsu = extras?.getString("PP_NSU"),
                    autoCode = extras?.getString("PP_AUTO_CODE"),
                    installmentType = extras?.getChar("PP_INSTALLMENTS"),
                    installmentAmount = extras?.getInt("PP_ORIGINAL_AMOUNT"),
                    buyer = extras?.getString("PP_BUYER_NAME"),
                    paymentType = extras?.getString("PP_PAYMENT_TYPE", "0")?.toInt() ?: 0,
                    typeTransaction = extras?.getString("PP_TYPE_TRANSACTION"),
                    appIdentification = extras?.getString("PP_APP_IDENTIFICATION"),
                    cardHash = extras?.getString("PP_CARD_HASH"),
                    preAutoDueDate = extras?.getString("PRE_AUTO_DUE_DATE"),
                    preAutoOriginalAmount = extras?.getString("PP_PRE_AUTO_ORIGINAL_AMOUNT"),
                    userReg = extras?.getInt("PP_USER_REGISTERED") ?: 0,
                    accumulatedValue = extras?.getString("PP_ACCUMULATED_VALUE"),
                    dynamicMsgListData = extras?.getString("PP_DYNAMIC_MSG_LIST_DATA"),
                    partialPayAuthorizedAmount = extras?.getString("PP_PARTIAL_PAY_AUTHORIZED_AMOUNT"),
                    partialPayRemainingAmount = extras?.getString("PP_PARTIAL_PAY_REMAINING_AMOUNT")
                )
            )
        }
    }

    companion object {
        /**
         * Same as calling the constructor, with the same null defaults for both listeners.
         */
        fun newInstance(
            message: Message,
            listener: PlugPagEventListener? = null,
            printerListener: PlugPagPrinterListener? = null
        ) : PaymentServiceConnection {
            return PaymentServiceConnection(message, listener, printerListener)
        }
    }
}

/*
 * Gives each operation a SynchronousServiceConnection subclass whose handleMessage turns the
 * post-operation answer into a typed result. postOperationExtras filters the messages: any message
 * that is not a post-operation intent yields null and is ignored, so only the final answer calls
 * setResult and releases the caller's wait. Each class has a newInstance factory that only calls
 * its constructor. Missing keys fall back to the Bundle defaults, 0 for Int and null for String,
 * and some classes replace these with empty values.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections

import android.content.Intent
import android.os.Bundle
import android.os.Message
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPag
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagAbortResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagCardInfoResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagEventListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagInitializationResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagInstallment
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrinterListener

/**
 * The connections of the remaining operations: each reads the post-operation extras into its
 * result.
 */
private fun Message?.postOperationExtras(): Bundle? = (this?.obj as? Intent)
    ?.takeIf { it.action == PlugPag.ACTION_POST_OPERATION }
    ?.let { it.extras ?: Bundle() }

/** PP_RESULT as it came: Boolean or Int. */
class SimpleServiceConnection<T>(message: Message) : SynchronousServiceConnection<T>(message) {
    /**
     * The cast to T is unchecked under erasure, so a PP_RESULT of another type passes here and
     * fails only where the caller uses it. An absent key gives null.
     */
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun handleMessage(message: Message?) {
        message.postOperationExtras()?.let { setResult(it.get("PP_RESULT") as T) }
    }

    companion object {
        fun <T> newInstance(message: Message) = SimpleServiceConnection<T>(message)
    }
}

/**
 * Passing the listener to the base class lets update events reach it while the abort is waiting; a
 * missing PP_RESULT gives 0.
 */
class AbortServiceConnection(message: Message, listener: PlugPagEventListener?) :
    SynchronousServiceConnection<PlugPagAbortResult>(message, listener) {
    override fun handleMessage(message: Message?) {
        message.postOperationExtras()?.let { setResult(PlugPagAbortResult(it.getInt("PP_RESULT"))) }
    }

    companion object {
        fun newInstance(message: Message, listener: PlugPagEventListener?) = AbortServiceConnection(message, listener)
    }
}

class ActivationServiceConnection(message: Message, listener: PlugPagEventListener?) :
    SynchronousServiceConnection<PlugPagInitializationResult>(message, listener) {
    override fun handleMessage(message: Message?) {
        message.postOperationExtras()?.let {
            // An answer with no extras still gets a result: postOperationExtras supplies an empty
            // Bundle, which gives PlugPagInitializationResult(0, "", "").
            setResult(PlugPagInitializationResult(
                it.getInt("PP_RESULT"),
                it.getString("PP_ERROR_CODE") ?: "",
                it.getString("PP_ERROR_MESSAGE") ?: ""
            ))
        }
    }

    companion object {
        fun newInstance(message: Message, listener: PlugPagEventListener?) = ActivationServiceConnection(message, listener)
    }
}

class CardDataServiceConnection(message: Message) : SynchronousServiceConnection<PlugPagCardInfoResult>(message) {
    override fun handleMessage(message: Message?) {
        message.postOperationExtras()?.let {
            // bin and holder come from PP_CARD_BIN and PP_CARD_HOLDER, and are null when absent.
            setResult(PlugPagCardInfoResult(
                it.getInt("PP_RESULT"),
                it.getString("PP_MESSAGE"),
                it.getString("PP_ERROR_CODE"),
                it.getString("PP_CARD_BIN"),
                it.getString("PP_CARD_HOLDER")
            ))
        }
    }

    companion object {
        fun newInstance(message: Message) = CardDataServiceConnection(message)
    }
}

class InstallmentCalculationServiceConnection(message: Message) : SynchronousServiceConnection<Array<String>>(message) {
    override fun handleMessage(message: Message?) {
        // A missing array becomes an empty one, so the result is never null.
        message.postOperationExtras()?.let { setResult(it.getStringArray("PP_INSTALLMENT_VALUES") ?: arrayOf()) }
    }

    companion object {
        fun newInstance(message: Message) = InstallmentCalculationServiceConnection(message)
    }
}

class InstallmentCalculationWithTotalAmountServiceConnection(message: Message) :
    SynchronousServiceConnection<List<PlugPagInstallment>>(message) {
    @Suppress("DEPRECATION")
    override fun handleMessage(message: Message?) {
        // Each Bundle in the list becomes one installment, so two bundles with quantities 1 and 2
        // give a list of two; a missing list gives an empty one.
        message.postOperationExtras()?.let { extras ->
            setResult(extras.getParcelableArrayList<Bundle>("PP_INSTALLMENT_LIST").orEmpty().map {
                PlugPagInstallment(it.getInt("PP_INSTALLMENT_QUANTITY"), it.getInt("PP_INSTALLMENT_AMOUNT"), it.getInt("PP_INSTALLMENT_TOTAL"))
            })
        }
    }

    companion object {
        fun newInstance(message: Message) = InstallmentCalculationWithTotalAmountServiceConnection(message)
    }
}

class InvalidateAuthenticationServiceConnection(message: Message) : SynchronousServiceConnection<Unit>(message) {
    override fun handleMessage(message: Message?) {
        // Only the arrival of a post-operation answer matters here; no extras are read.
        message.postOperationExtras()?.let { setResult(Unit) }
    }

    companion object {
        fun newInstance(message: Message) = InvalidateAuthenticationServiceConnection(message)
    }
}

/**
 * Adds nothing to PaymentServiceConnection and passes it no listeners.
 */
class QueryTransactionServiceConnection(message: Message) : PaymentServiceConnection(message) {
    companion object {
        fun newInstance(message: Message) = QueryTransactionServiceConnection(message)
    }
}

/**
 * Passes both the event and the printer listener to PaymentServiceConnection.
 */
class VoidPaymentServiceConnection(message: Message, listener: PlugPagEventListener?, printerListener: PlugPagPrinterListener?) :
    PaymentServiceConnection(message, listener, printerListener) {
    companion object {
        fun newInstance(message: Message, listener: PlugPagEventListener?, printerListener: PlugPagPrinterListener?) =
            VoidPaymentServiceConnection(message, listener, printerListener)
    }
}

package br.com.obnelia.pagseguro.host

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagCommand
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Stands in for the payment-service app of the terminal (its payment service and its permission
 * service): a plain service that answers the wrapper's messages from their input. Activation takes
 * any non-empty code; a payment is approved for the amount, type, installments and reference asked,
 * with a transaction code and id made here, and its receipt is printed when asked; a void returns
 * the transaction it was given; abort is acknowledged. Transactions, voids and receipts are kept
 * where a test can see them.
 */
class PlugPagServiceStandIn : Service() {

    val transactions = mutableListOf<Bundle>()
    val voided = mutableListOf<String>()
    val receipts = mutableListOf<String>()
    var aborts = 0
    var activationCode: String? = null

    private val thread = HandlerThread("PlugPagServiceStandIn").apply { start() }
    private val messenger = Messenger(object : Handler(thread.looper) {
        override fun handleMessage(msg: Message) {
            answer(msg)
        }
    })

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    override fun onDestroy() {
        thread.quitSafely()
    }

    private fun answer(msg: Message) {
        val request = msg.obj as? Intent ?: return
        val extras = request.extras ?: Bundle()
        val replyTo = msg.replyTo ?: return
        fun reply(action: String, values: Bundle) = replyTo.send(Message.obtain().apply { obj = Intent(action).putExtras(values) })
        fun event(code: Int, text: String) = reply(ACTION_UPDATE, Bundle().apply {
            putInt("PP_EVENT_CODE", code)
            putString("PP_CUSTOM_MESSAGE", text)
        })
        val out = Bundle()
        when (msg.what) {
            PlugPagCommand.OPERATION_CHECK_PERMISSION.value() -> {
                reply(ACTION_PERMISSIONS, Bundle().apply { putBoolean("PP_RESULT", true) })
                return
            }
            PlugPagCommand.OPERATION_ACTIVATE.value() -> {
                event(0, "ATIVANDO TERMINAL")
                val code = extras.getString("PP_ACTIVATION_CODE")
                if (code.isNullOrEmpty()) {
                    out.putInt("PP_RESULT", -1)
                    out.putString("PP_ERROR_CODE", "A0001")
                    out.putString("PP_ERROR_MESSAGE", "Código de ativação inválido")
                } else {
                    activationCode = code
                    out.putInt("PP_RESULT", 0)
                }
            }
            PlugPagCommand.OPERATION_PAYMENT.value() -> {
                val amount = extras.getInt("PP_PAYMENT_AMOUNT")
                val now = Date()
                out.putInt("PP_RESULT", 0)
                out.putString("PP_MESSAGE", "Transação aprovada")
                out.putString("PP_TRANSACTION_CODE", String.format(Locale.US, "%08d", transactions.size + 1))
                out.putString("PP_TRANSACTION_ID", UUID.randomUUID().toString())
                out.putString("PP_AMOUNT", amount.toString())
                out.putInt("PP_ORIGINAL_AMOUNT", amount)
                out.putString("PP_PAYMENT_TYPE", extras.getInt("PP_PAYMENT_TYPE").toString())
                out.putChar("PP_INSTALLMENTS", '0' + extras.getInt("PP_PAYMENT_INSTALLMENTS"))
                out.putString("PP_USER_REFERENCE", extras.getString("PP_USER_REFERENCE"))
                out.putString("PP_DATE", SimpleDateFormat("dd/MM/yyyy", Locale.US).format(now))
                out.putString("PP_TIME", SimpleDateFormat("HH:mm:ss", Locale.US).format(now))
                event(18, "Transação aprovada")
                transactions.add(Bundle(out))
                printWhenAsked(extras, out, "PAGAMENTO")
            }
            PlugPagCommand.OPERATION_REFUND.value() -> {
                val code = extras.getString("PP_TRANSACTION_CODE")
                val id = extras.getString("PP_TRANSACTION_ID")
                out.putInt("PP_RESULT", 0)
                out.putString("PP_MESSAGE", "Estorno realizado")
                out.putString("PP_TRANSACTION_CODE", code)
                out.putString("PP_TRANSACTION_ID", id)
                transactions.firstOrNull { it.getString("PP_TRANSACTION_CODE") == code && it.getString("PP_TRANSACTION_ID") == id }
                    ?.let { out.putString("PP_AMOUNT", it.getString("PP_AMOUNT")) }
                voided.add("$code/$id")
                event(18, "Estorno realizado")
                printWhenAsked(extras, out, "ESTORNO")
            }
            PlugPagCommand.OPERATION_ABORT.value() -> {
                aborts += 1
                out.putInt("PP_RESULT", 0)
            }
            else -> {
                out.putInt("PP_RESULT", -1049)
                out.putString("PP_ERROR_CODE", "-1049")
                out.putString("PP_MESSAGE", "Operação não disponível")
            }
        }
        reply(ACTION_POST_OPERATION, out)
    }

    private fun printWhenAsked(request: Bundle, out: Bundle, title: String) {
        if (request.getBoolean("PP_PRINT_RECEIPT")) {
            receipts.add("$title\nTRANSAÇÃO ${out.getString("PP_TRANSACTION_CODE")}\nVALOR ${out.getString("PP_AMOUNT")}")
            out.putInt("PP_PRINT_RESULT", 0)
        }
    }

    companion object {
        const val PACKAGE = "br.com.obnelia.pagseguro.plugpagservice"
        const val PAYMENT_SERVICE = "$PACKAGE.payment.PlugPagService"
        const val PERMISSION_SERVICE = "$PACKAGE.common.PermissionService"
        private const val ACTION_UPDATE = "br.com.obnelia.pagseguro.PLUG_PAG_UPDATE_ACTION"
        private const val ACTION_POST_OPERATION = "br.com.obnelia.pagseguro.PLUG_PAG_POST_OPERATION_ACTION"
        private const val ACTION_PERMISSIONS = "br.com.obnelia.pagseguro.PERMISSIONS"
    }
}

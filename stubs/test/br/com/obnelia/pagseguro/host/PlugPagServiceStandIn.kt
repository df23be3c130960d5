/*
 * Messages from the wrapper are handled one at a time on a HandlerThread. answer takes the request
 * Intent from each message, reads and updates the lists, maps and counters kept on the service,
 * and replies through the message's replyTo Messenger, for most operations with a final
 * post-operation Intent, sometimes after progress events. Unlike the PagBank service, no card is
 * read, no paper is printed and no network is used.
 */
package br.com.obnelia.pagseguro.host

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPag
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagCommand
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagEffectuatePreAutoData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPreAutoData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPreAutoKeyingData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPreAutoQueryData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagReceiptSMSData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagStyleData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Stands in for the payment-service app of the terminal (its payment service and its permission
 * service): a plain service that answers the wrapper's messages from their input and from what it
 * keeps. Activation takes any non-empty code, deactivation the code in force, and the
 * authentication, remote configuration and PagBank activation answer from it; a payment of more
 * than zero is approved for the amount, type, installments and reference asked, with a transaction
 * code and id made here, and its receipt is printed when asked; a void, a receipt SMS and the
 * reprints take a transaction it approved; installments split the amount asked (each share cut to
 * the cent, the total the whole amount); a pre-authorization is created, found, listed, cancelled
 * or captured (then it is a transaction); the card in the reader is `card`; the capabilities are those in `capabilities` and
 * `softwareCapabilities`; abort is acknowledged. While the app has a print-action listener, a payment
 * that would print asks the app (broadcast [ACTION_PRINT_ACTION] with [PRINT_ACTION_PRINT]) and waits
 * for its doPrintAction: [PRINT_ACTION_PRINT] prints the customer copy, [PRINT_ACTION_SMS] sends the
 * receipt SMS to the number given, [PRINT_ACTION_NONE] nothing. Transactions, voids, receipts, SMS,
 * pre-authorizations and the style are kept where a test can see them.
 */
class PlugPagServiceStandIn : Service() {

    val transactions = mutableListOf<Bundle>()
    val voided = mutableListOf<String>()
    val receipts = mutableListOf<String>()
    val sms = mutableListOf<String>()
    val preAutos = linkedMapOf<String, Bundle>()
    val capabilities = mutableSetOf<Int>()
    val softwareCapabilities = mutableSetOf<Pair<Int, Int>>()
    var card = "4111111111111111"
    var style: PlugPagStyleData? = null
    var aborts = 0
    var activationCode: String? = null
    private var printActionListener = false
    private var awaitingPrintAction: Pair<Bundle, Messenger>? = null
    private var sequence = 0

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

    @Suppress("DEPRECATION")
    private fun answer(msg: Message) {
        val request = msg.obj as? Intent ?: return
        val extras = request.extras ?: Bundle()
        if (msg.what == PlugPagCommand.OPERATION_SET_PRINT_LISTENER.value() && msg.replyTo == null) {
            // doPrintAction: the app's answer for the payment that waits, sent without a reply address
            val (paid, payer) = awaitingPrintAction ?: return
            awaitingPrintAction = null
            val phone = extras.getString("PP_PHONE_NUMBER")
            when (extras.getInt("PP_PRINT_ACTION")) {
                PRINT_ACTION_PRINT -> printWhenAsked(true, paid, "VIA CLIENTE")
                PRINT_ACTION_SMS -> if (!phone.isNullOrBlank()) sms.add("$phone ${paid.getString("PP_TRANSACTION_CODE")}")
            }
            send(payer, ACTION_POST_OPERATION, paid)
            return
        }
        val replyTo = msg.replyTo ?: return
        fun reply(action: String, values: Bundle) = send(replyTo, action, values)
        fun event(code: Int, text: String) = reply(ACTION_UPDATE, Bundle().apply {
            putInt("PP_EVENT_CODE", code)
            putString("PP_CUSTOM_MESSAGE", text)
        })
        val out = Bundle()
        fun refuse(code: Int, text: String) {
            out.putInt("PP_RESULT", code)
            out.putString("PP_ERROR_CODE", code.toString())
            out.putString("PP_MESSAGE", text)
            out.putString("PP_ERROR_MESSAGE", text)
        }
        when (msg.what) {
            PlugPagCommand.OPERATION_CHECK_PERMISSION.value() -> {
                // Unlike the PagBank service, which checks that the calling app may use it, this
                // stub grants every caller.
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
                    // Unlike PagBank, which validates the code with its servers, any non-empty
                    // code activates here, and a deactivation must repeat that same code.
                    activationCode = code
                    out.putInt("PP_RESULT", 0)
                }
            }
            PlugPagCommand.OPERATION_DEACTIVATE.value() ->
                if (activationCode != null && extras.getString("PP_ACTIVATION_CODE") == activationCode) {
                    activationCode = null
                    out.putInt("PP_RESULT", 0)
                } else {
                    refuse(PlugPag.AUTHENTICATION_FAILED, "Código de ativação inválido")
                }
            PlugPagCommand.OPERATION_CHECK_AUTHENTICATION.value() -> out.putBoolean("PP_RESULT", activationCode != null)
            PlugPagCommand.OPERATION_INVALIDATE_AUTHENTICATION.value() -> {
                activationCode = null
                out.putInt("PP_RESULT", 0)
            }
            PlugPagCommand.OPERATION_INIT_PAGBANK_ACTIVATION.value(), PlugPagCommand.OPERATION_UPDATE_REMOTE_CONFIGURATION.value() ->
                if (activationCode != null) out.putInt("PP_RESULT", 0) else refuse(PlugPag.POS_NOT_READY, "Terminal não ativado")
            PlugPagCommand.OPERATION_SERVICE_BUSY.value() -> out.putBoolean("PP_RESULT", !thread.looper.queue.isIdle)
            PlugPagCommand.OPERATION_PAYMENT.value() -> {
                val amount = extras.getInt("PP_PAYMENT_AMOUNT")
                // No card is read and nothing is authorized remotely: unlike a real payment, any
                // amount above zero is approved here.
                if (amount <= 0) {
                    refuse(PlugPag.INVALID_AMOUNT, "Valor inválido")
                } else {
                    approve(out, amount, extras.getInt("PP_PAYMENT_TYPE"), extras.getInt("PP_PAYMENT_INSTALLMENTS"), extras.getString("PP_USER_REFERENCE"))
                    out.putString("PP_MESSAGE", "Transação aprovada")
                    event(18, "Transação aprovada")
                    transactions.add(Bundle(out))
                    val printReceipt = extras.getBoolean("PP_PRINT_RECEIPT")
                    if (printActionListener && printReceipt) {
                        awaitingPrintAction = out to replyTo
                        sendBroadcast(Intent(ACTION_PRINT_ACTION).setPackage(packageName).putExtra("PP_PRINT_ACTION", PRINT_ACTION_PRINT))
                        return
                    }
                    printWhenAsked(printReceipt, out, "PAGAMENTO")
                }
            }
            PlugPagCommand.OPERATION_REFUND.value() -> {
                val paid = find(transactions, extras.getString("PP_TRANSACTION_CODE"), extras.getString("PP_TRANSACTION_ID"))
                if (paid == null) {
                    refuse(PlugPag.NO_TRANSACTION_DATA, "Transação não encontrada")
                } else {
                    out.putInt("PP_RESULT", 0)
                    out.putString("PP_MESSAGE", "Estorno realizado")
                    for (key in listOf("PP_TRANSACTION_CODE", "PP_TRANSACTION_ID", "PP_AMOUNT")) out.putString(key, paid.getString(key))
                    // Unlike PagBank, which refuses to void a transaction twice, the voided
                    // transaction stays in transactions here, so the same code and id can be
                    // voided again.
                    voided.add("${paid.getString("PP_TRANSACTION_CODE")}/${paid.getString("PP_TRANSACTION_ID")}")
                    event(18, "Estorno realizado")
                    printWhenAsked(extras.getBoolean("PP_PRINT_RECEIPT"), out, "ESTORNO")
                }
            }
            PlugPagCommand.OPERATION_QUERY_LAST_APPROVED_TRANSACTION.value() ->
                transactions.lastOrNull()?.let { out.putAll(it) } ?: refuse(PlugPag.NO_TRANSACTION_DATA, "Nenhuma transação aprovada")
            PlugPagCommand.OPERATION_REPRINT_CUSTOMER_RECEIPT.value(), PlugPagCommand.OPERATION_REPRINT_ESTABLISHMENT_RECEIPT.value() -> {
                val last = transactions.lastOrNull()
                if (last == null) {
                    refuse(PlugPag.NO_TRANSACTION_DATA, "Nenhuma transação para reimprimir")
                } else {
                    print(if (msg.what == PlugPagCommand.OPERATION_REPRINT_CUSTOMER_RECEIPT.value()) "VIA CLIENTE" else "VIA ESTABELECIMENTO", last)
                    out.putInt("PP_RESULT", 0)
                }
            }
            PlugPagCommand.OPERATION_SEND_SMS.value() -> {
                val data = extras.getSerializable("PP_SMS_DATA") as PlugPagReceiptSMSData
                val sent = data.phoneNumber.isNotBlank() && find(transactions, data.transactionCode, data.transactionId) != null
                // Nothing is sent, unlike the PagBank service: the SMS is only recorded as the
                // phone number and the transaction code.
                if (sent) sms.add("${data.phoneNumber} ${data.transactionCode}")
                out.putBoolean("PP_RESULT", sent)
            }
            PlugPagCommand.OPERATION_CALCULATE_INSTALLMENTS.value() -> out.putStringArray("PP_INSTALLMENT_VALUES", installments(extras).map {
                String.format(Locale("pt", "BR"), "%d x R$ %.2f", it.getInt("PP_INSTALLMENT_QUANTITY"), it.getInt("PP_INSTALLMENT_AMOUNT") / 100.0)
            }.toTypedArray())
            PlugPagCommand.OPERATION_CALCULATE_INSTALLMENTS_WITH_TOTAL_AMOUNT.value() ->
                out.putParcelableArrayList("PP_INSTALLMENT_LIST", ArrayList(installments(extras)))
            PlugPagCommand.OPERATION_GET_CARD_DATA.value() -> {
                out.putInt("PP_RESULT", 0)
                out.putString("PP_CARD_BIN", card.take(6))
                out.putString("PP_CARD_HOLDER", card.takeLast(4))
            }
            PlugPagCommand.OPERATION_HAS_CAPABILITY.value() -> out.putBoolean("PP_RESULT", extras.getInt("PP_CAPABILITY") in capabilities)
            PlugPagCommand.OPERATION_HAS_SOFTWARE_CAPABILITY.value() ->
                out.putBoolean("PP_RESULT", extras.getInt("PP_CAPABILITY") to extras.getInt("PP_CAPABILITY_MODE") in softwareCapabilities)
            PlugPagCommand.OPERATION_SET_STYLE_DATA.value() -> {
                style = extras.getSerializable("PP_STYLE_DATA") as PlugPagStyleData?
                out.putBoolean("PP_RESULT", style != null)
            }
            PlugPagCommand.OPERATION_PRE_AUTO_CREATE.value() -> {
                val keyed = extras.getSerializable("PP_PRE_AUTO_KEYING_DATA") as PlugPagPreAutoKeyingData?
                val data = extras.getSerializable("PP_PRE_AUTO_DATA") as PlugPagPreAutoData?
                    ?: keyed!!.run { PlugPagPreAutoData(amount, installmentType, installments, userReference, printReceipt) }
                if (data.amount <= 0) {
                    refuse(PlugPag.INVALID_AMOUNT, "Valor inválido")
                } else {
                    approve(out, data.amount, if (keyed == null) PlugPag.TYPE_PREAUTO_CARD else PlugPag.TYPE_PREAUTO_KEYED,
                        data.installments, data.userReference)
                    out.putString("PP_MESSAGE", "Pré-autorização aprovada")
                    out.putString("PP_PRE_AUTO_ORIGINAL_AMOUNT", data.amount.toString())
                    out.putString("PRE_AUTO_DUE_DATE", SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Date(System.currentTimeMillis() + 30 * DAY)))
                    val pan = keyed?.pan ?: card
                    out.putString("PP_CARD_BIN", pan.take(6))
                    out.putString("PP_CARD_HOLDER", pan.takeLast(4))
                    preAutos[out.getString("PP_TRANSACTION_CODE")!!] = Bundle(out)
                    printWhenAsked(data.printReceipt, out, "PRÉ-AUTORIZAÇÃO")
                }
            }
            PlugPagCommand.OPERATION_PRE_AUTO_GET_DATA.value(), PlugPagCommand.OPERATION_KEYEDIN_PRE_AUTO_GET_DATA.value() -> {
                val query = extras.getSerializable("PP_PRE_AUTO_QUERY_DATA") as PlugPagPreAutoQueryData?
                val type = if (msg.what == PlugPagCommand.OPERATION_PRE_AUTO_GET_DATA.value()) PlugPag.TYPE_PREAUTO_CARD else PlugPag.TYPE_PREAUTO_KEYED
                val asked = listOf("PP_PRE_AUTO_ORIGINAL_AMOUNT" to query?.amount?.toString(), "PP_DATE" to query?.transactionDate,
                    "PP_TRANSACTION_CODE" to query?.transactionCode)
                preAutos.values.lastOrNull { preAuto ->
                    preAuto.getString("PP_PAYMENT_TYPE") == type.toString() && asked.all { it.second == null || it.second == preAuto.getString(it.first) }
                }?.let { out.putAll(it) } ?: refuse(PlugPag.NO_TRANSACTION_DATA, "Pré-autorização não encontrada")
            }
            PlugPagCommand.OPERATION_PRE_AUTO_GET_LIST.value() -> {
                out.putInt("PRE_AUTO_MULTI_EC_RESULT", 0)
                out.putString("PRE_AUTO_MULTI_EC_MESSAGE", "${preAutos.size} pré-autorizações")
                out.putParcelableArrayList("PRE_AUTO_MULTI_EC_TRANSACTIONS", ArrayList(preAutos.values.map { Bundle(it) }))
            }
            PlugPagCommand.OPERATION_PRE_AUTO_CANCEL.value() -> {
                val preAuto = find(preAutos.values, extras.getString("PP_TRANSACTION_CODE"), extras.getString("PP_TRANSACTION_ID"))
                if (preAuto == null) {
                    refuse(PlugPag.NO_TRANSACTION_DATA, "Pré-autorização não encontrada")
                } else {
                    preAutos.remove(preAuto.getString("PP_TRANSACTION_CODE"))
                    out.putAll(preAuto)
                    out.putString("PP_MESSAGE", "Pré-autorização cancelada")
                }
            }
            PlugPagCommand.OPERATION_EFFECTUATE_PRE_AUTO.value() -> {
                val data = extras.getSerializable("PP_PRE_AUTO_EFFECTUATE_DATA") as PlugPagEffectuatePreAutoData
                val preAuto = find(preAutos.values, data.transactionCode, data.transactionId)
                if (preAuto == null || data.amount !in 1..preAuto.getInt("PP_ORIGINAL_AMOUNT")) {
                    refuse(PlugPag.INVALID_AMOUNT, "Pré-autorização não encontrada ou valor inválido")
                } else {
                    preAutos.remove(data.transactionCode)
                    approve(out, data.amount, preAuto.getString("PP_PAYMENT_TYPE")!!.toInt(), preAuto.getChar("PP_INSTALLMENTS") - '0', data.userReference)
                    out.putString("PP_MESSAGE", "Pré-autorização efetivada")
                    out.putString("PP_PRE_AUTO_ORIGINAL_AMOUNT", preAuto.getString("PP_PRE_AUTO_ORIGINAL_AMOUNT"))
                    transactions.add(Bundle(out))
                    printWhenAsked(data.printReceipt, out, "EFETIVAÇÃO")
                }
            }
            PlugPagCommand.OPERATION_SET_PRINT_LISTENER.value() -> {
                printActionListener = extras.getInt("PP_PRINT_ACTION") == 1
                out.putInt("PP_RESULT", 0)
            }
            PlugPagCommand.OPERATION_ABORT.value() -> {
                // A real abort stops the operation in progress; here each operation finishes
                // inside answer, so an abort only increments this count.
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

    /** An approved transaction of the amount, type, installments and reference asked, with a code and id made here. */
    private fun approve(out: Bundle, amount: Int, type: Int, installments: Int, reference: String?) {
        val now = Date()
        sequence += 1
        out.putInt("PP_RESULT", 0)
        out.putString("PP_TRANSACTION_CODE", String.format(Locale.US, "%08d", sequence))
        out.putString("PP_TRANSACTION_ID", UUID.randomUUID().toString())
        out.putString("PP_AMOUNT", amount.toString())
        out.putInt("PP_ORIGINAL_AMOUNT", amount)
        out.putString("PP_PAYMENT_TYPE", type.toString())
        out.putChar("PP_INSTALLMENTS", '0' + installments)
        out.putString("PP_USER_REFERENCE", reference)
        out.putString("PP_DATE", SimpleDateFormat("dd/MM/yyyy", Locale.US).format(now))
        out.putString("PP_TIME", SimpleDateFormat("HH:mm:ss", Locale.US).format(now))
    }

    private fun send(to: Messenger, action: String, values: Bundle) = to.send(Message.obtain().apply { obj = Intent(action).putExtras(values) })

    private fun find(kept: Collection<Bundle>, code: String?, id: String?) =
        kept.firstOrNull { it.getString("PP_TRANSACTION_CODE") == code && it.getString("PP_TRANSACTION_ID") == id }

    /** The amount asked (cents) in 2 to 12 installments, or in one when paid in cash; none for an amount of zero or less. */
    private fun installments(request: Bundle): List<Bundle> {
        val amount = request.getString("PP_PAYMENT_AMOUNT")?.toIntOrNull() ?: 0
        val counts = if (request.getInt("PP_PAYMENT_INSTALLMENT_TYPE") == PlugPag.INSTALLMENT_TYPE_A_VISTA) 1..1 else 2..12
        return if (amount <= 0) listOf() else counts.map {
            Bundle().apply {
                putInt("PP_INSTALLMENT_QUANTITY", it)
                putInt("PP_INSTALLMENT_AMOUNT", amount / it)
                putInt("PP_INSTALLMENT_TOTAL", amount)
            }
        }
    }

    private fun print(title: String, transaction: Bundle) {
        // Unlike the PagBank service, nothing goes to the terminal's printer: each receipt is only
        // recorded as text in receipts.
        receipts.add("$title\nTRANSAÇÃO ${transaction.getString("PP_TRANSACTION_CODE")}\nVALOR ${transaction.getString("PP_AMOUNT")}")
    }

    private fun printWhenAsked(asked: Boolean, out: Bundle, title: String) {
        if (asked) {
            print(title, out)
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
        const val ACTION_PRINT_ACTION = "br.com.obnelia.pagseguro.PLUG_PAG_PRINT_ACTION"
        const val PRINT_ACTION_NONE = 0
        const val PRINT_ACTION_PRINT = 1
        const val PRINT_ACTION_SMS = 2
        private const val DAY = 24 * 60 * 60 * 1000L
    }
}

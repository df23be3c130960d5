/*
 * Runs one card payment, or the reversal of an earlier one, through the Cielo order SDK for an
 * account, then hands control back to PaymentActivity. onCreate reads a PaymentController, an
 * optional PaymentMade and a Conta from the intent extras, fills the screen and calls
 * startPayment, which binds OrderManager; initiatePaymentProcess runs only from the bind callback.
 * That method either calls refundPayment, which builds a CancellationRequest from the stored JSON
 * of the earlier payment, or creates, places and checks out a draft order. Successful payments and
 * successful cancellations go through onTransactionSuccess, while user cancels and SDK errors go
 * through cancelPaymentEvent. All of these share orderManager, which must be bound before any
 * order call and is unbound again on the way out and in onDestroy.
 */
package br.com.telsalix.sgbr3.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.application.PaymentController
import br.com.telsalix.sgbr3.model.Conta
import br.com.telsalix.sgbr3.model.PaymentMade
import br.com.telsalix.sgbr3.utils.Mask
import br.com.telsalix.sgbr3.utils.PaymentUtils

import cielo.orders.domain.CancellationRequest
import cielo.orders.domain.CheckoutRequest
import cielo.orders.domain.Credentials
import cielo.orders.domain.Order
import cielo.sdk.order.OrderManager
import cielo.sdk.order.ServiceBindListener
import cielo.sdk.order.cancellation.CancellationListener
import cielo.sdk.order.payment.PaymentCode
import cielo.sdk.order.payment.PaymentError
import cielo.sdk.order.payment.PaymentListener

import com.google.gson.Gson

import org.json.JSONObject

import stone.application.enums.TypeOfTransactionEnum

class PaymentCieloActivity : BaseActivity() {
    /**
     * Payment to reverse, loaded only when paymentController.refund is true; refundPayment parses
     * its JS_DATA expecting the same keys that onTransactionSuccess serializes.
     */
    private var paymentRefund: PaymentMade? = null
    private var paymentController: PaymentController? = null
    private var transactionAmount: Int = 0
    private val paymentState = 0
    private var paymentSuccess = false
    private lateinit var txtValue: TextView
    private lateinit var txtPayDesc: TextView
    private lateinit var textLinearPaymentDetails: TextView
    private var lastPaymentStatus = false
    /**
     * Derived from the "paymentType" extra, where any value other than "CREDIT", including a
     * missing one, gives DEBIT; the PaymentCode actually sent is chosen from cdOperation instead.
     */
    private var transactionType: TypeOfTransactionEnum? = null
    private lateinit var paymentStatusText: TextView
    /**
     * Assigned only in startPayment, so onDestroy checks isInitialized before unbinding.
     */
    private lateinit var orderManager: OrderManager
    private lateinit var paymentUtils: PaymentUtils
    var conta: Conta? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState) // Chamar sempre primeiro
        setContentView(R.layout.activity_payment_cielo)
        this.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        this.supportActionBar?.hide()
        paymentUtils = PaymentUtils()
        // Configura a Action Bar para ocultar
        this.supportActionBar?.hide()
        // Configura a tela para não mostrar a barra de status
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Opcional: Ocultar a barra de status / navegação
        this.window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        textLinearPaymentDetails = findViewById(R.id.text_cancel_payment_st)

        // The screen requires extras carrying a "payment" PaymentController: with no extras this
        // !! throws, and without that key the !! on paymentController just below throws.
        if (intent.extras!!.getSerializable("payment") != null) {
            paymentController = intent.extras!!.getSerializable("payment") as PaymentController
        }

        if (paymentController!!.refund) {
            if (intent.extras!!.getSerializable("payment_refund") != null) {
                paymentRefund = intent.extras!!.getSerializable("payment_refund") as PaymentMade
            }
        }
        if (intent.extras!!.getSerializable("account") != null) {
            conta = intent.extras!!.getSerializable("account") as Conta
        }

        txtValue = findViewById(R.id.text_valor_estorno)
        txtPayDesc = findViewById(R.id.text_modo_cartao)

        txtPayDesc.text = paymentController!!.paymentDesc

        // In refund mode the value and description are hidden, because the amount reversed comes
        // from the stored payment JSON rather than paymentValue.
        if (paymentController!!.refund) {
            txtValue.visibility = View.GONE
            txtPayDesc.visibility = View.GONE
        } else {
            txtValue.text = Mask.currency(paymentController!!.paymentValue)
            txtValue.visibility = View.VISIBLE
            txtPayDesc.visibility = View.VISIBLE
        }

        paymentStatusText = findViewById(R.id.text_status_cartao)
        paymentStatusText.text = "INICIANDO TRANSAÇÃO..."

        if (intent.extras != null) {
            val transactionMethod = intent.getStringExtra("paymentType")
            transactionType = if (transactionMethod == "CREDIT") {
                TypeOfTransactionEnum.CREDIT
            } else {
                TypeOfTransactionEnum.DEBIT
            }
        }
        startPayment(this)

        // Tapping this text does not cancel an order in progress; cancelPaymentEvent only unbinds
        // and returns to PaymentActivity.
        textLinearPaymentDetails.setOnClickListener {
            cancelPaymentEvent()
        }

    }

    /**
     * Payment starts only from onServiceBound. A bind error shows a message and closes the screen.
     */
    private fun startPayment(activity: PaymentCieloActivity) {
        initializeUIComponents()
        val credentials = Credentials(
            "YOUR_CLIENT_ID",
            "YOUR_ACCESS_TOKEN"
        )
        // OrderManager is built from these credentials and this activity as context; every later
        // order, checkout and cancel call goes through this one instance.
        orderManager = OrderManager(credentials, this)
        orderManager.bind(this, object : ServiceBindListener {
            override fun onServiceBound() {
                Log.d("PaymentCieloActivity", "OrderManager is bound and ready")
                initiatePaymentProcess()
            }

            override fun onServiceBoundError(throwable: Throwable) {
                Log.e("PaymentCieloActivity", "Error binding OrderManager", throwable)
                // UI changes are posted with runOnUiThread so they run on the main thread
                // whichever thread delivers the bind error.
                runOnUiThread {
                    paymentStatusText.text = "Erro ao iniciar transação"
                    Toast.makeText(
                        this@PaymentCieloActivity,
                        "Erro ao iniciar transação, tente novamente!",
                        Toast.LENGTH_SHORT
                    ).show()
                    // A bind failure is the one exit that reports RESULT_CANCELED and finishes
                    // without starting PaymentActivity.
                    setResult(RESULT_CANCELED)
                    finish()
                }
            }

            override fun onServiceUnbound() {
                Log.d("PaymentCieloActivity", "OrderManager is unbound")
            }
        })
    }

    private fun initializeUIComponents() {
        paymentStatusText = findViewById(R.id.text_status_cartao)
    }

    private fun initiatePaymentProcess() {

        if (paymentController!!.refund) {
            Log.d("CancelCielo", "initiatePaymentProcess")
            refundPayment() // Inicia o processo de cancelamento de pagamento
        } else {
            Log.d("Cielo OrderRef", "OrderRef-" + System.currentTimeMillis())
            // The millisecond timestamp makes the reference differ between orders created at
            // different milliseconds.
            val orderRef = "OrderRef-" + System.currentTimeMillis()
            val order = orderManager.createDraftOrder(orderRef)
            val productSKU = "GENERIC" + System.currentTimeMillis()
            val productName = "PAGAMENTO CONTA " + conta?.NR_CONTA + " " + System.currentTimeMillis()
            // Converts the value to cents, for example 19.99 becomes 1999; rounding instead of
            // truncating matters because the floating product can fall just below the whole
            // number.
            val amount = Math.round(paymentController!!.paymentValue*100)

            // Adiciona item à ordem, ou manipula caso seja nulo
            if (order != null) {
                // The whole bill is a single item of quantity 1 priced at the full amount, so the
                // order total equals the checkout amount computed later.
                order.addItem(productSKU, productName, amount.toLong(), 1, "UN")
            } else {
                // Lidar com o caso de a ordem ser nula (por exemplo, mostrar uma mensagem de erro)
                Log.d("Cielo Null","Null")
            }
            Log.d("Cielo product name", productName)
            if (order != null) {
                Log.d("Cielo Order Items", order.items.toString())
            }

            // Realiza a ordem
            if (order != null) {
                // The order is placed before checkoutOrder below, which refers to it by order.id.
                orderManager.placeOrder(order)
            }

            val paymentListener = object : PaymentListener {
                override fun onStart() {
                    Log.d("PaymentCieloActivity", "Iniciando o pagamento")
                    runOnUiThread {
                        paymentStatusText.text = "Iniciando o pagamento..."
                    }
                }

                override fun onPayment(order: Order) {
                    Log.d("PaymentCieloActivity", "Pagamento realizado com sucesso.")
                    paymentStatusText.text = "Pagamento realizado com sucesso!"
                    Toast.makeText(
                        this@PaymentCieloActivity,
                        "Pagamento concluído.",
                        Toast.LENGTH_LONG
                    ).show()
                    // On a normal payment, onTransactionSuccess serializes the order, sends it,
                    // marks it paid and opens PaymentActivity.
                    if (!paymentController!!.refund) { // só envia para o dream se nao for estorno
                        onTransactionSuccess(order)
                    } else {
                        paymentUtils.removePayment(paymentController!!.idDm006, paymentRefund!!.ID_DM008)
                    }
                    // Closes the screen after either branch.
                    finish()
                }

                // User cancel and SDK error both end in cancelPaymentEvent, which unbinds the
                // service and starts PaymentActivity with RESULT_OK.
                override fun onCancel() {
                    Toast.makeText(
                        this@PaymentCieloActivity,
                        "Pagamento cancelado, tente novamente!",
                        Toast.LENGTH_SHORT
                    ).show()
                    runOnUiThread {
                        paymentStatusText.text = "Pagamento cancelado."
                    }
                    cancelPaymentEvent()
                }

                override fun onError(paymentError: PaymentError) {
                    Log.e("PaymentCieloActivity", "Erro no pagamento")
                    Toast.makeText(
                        this@PaymentCieloActivity,
                        paymentError.toString(),
                        Toast.LENGTH_SHORT
                    ).show()
                    runOnUiThread {
                        paymentStatusText.text = "Erro no pagamento"
                    }
                    cancelPaymentEvent()
                }
            }

            if (order != null) {
                // Configura os detalhes do pagamento
                val payment: PaymentCode? = if (intent.extras != null) {
                    transactionType = if (intent.getStringExtra("paymentType") == "CREDIT") {
                        TypeOfTransactionEnum.CREDIT
                    } else {
                        TypeOfTransactionEnum.DEBIT
                    }
                    // cdOperation picks the payment method: 1 is credit, 2 debit and 5 PIX. Any
                    // other code yields null, so no CheckoutRequest is built, checkoutOrder is
                    // never called and the screen keeps its last status text.
                    when (paymentController!!.cdOperation) {
                        1 -> PaymentCode.CREDITO_AVISTA
                        2 -> PaymentCode.DEBITO_AVISTA
                        5 -> PaymentCode.PIX
                        else -> null
                    }
                } else {
                    null
                }
                // Same cent conversion as the item price, so the checkout amount matches the order
                // total.
                val paymentAmount = Math.round(paymentController!!.paymentValue*100)
                // Constrói a solicitação de checkout
                val request = payment?.let {
                    CheckoutRequest.Builder()
                        .orderId(order.id)
                        .amount(paymentAmount)  // Valor total da ordem
                        .paymentCode(it)
                        .build()
                }

                // Realiza o checkout da ordem
                if (request != null) {
                    orderManager.checkoutOrder(request, paymentListener)
                }
            }
        }


    }

    private fun onTransactionSuccess(order: Order) {
        lastPaymentStatus = true
        if (!paymentController!!.refund) {

            // Each payment keeps the id, amount, authCode and cieloCode that refundPayment later
            // needs to build a CancellationRequest.
            val payments = order.payments // Obtém a lista de pagamentos da ordem

            // Prepara a estrutura de pagamentos para serialização
            val paymentList = payments.map { payment ->
                hashMapOf(
                    "paymentId" to payment.id,
                    "paymentAmount" to payment.amount,
                    "authCode" to payment.authCode,
                    "cieloCode" to payment.cieloCode
                )
            }

            // Prepara a estrutura da ordem para serialização
            val transactionData = hashMapOf(
                "orderId" to order.id,
                "orderNumber" to order.number,
                "payments" to paymentList
            )

            // Converte o mapa para JSON
            val gson = Gson()
            // Produces JSON shaped like
            // {"orderId":…,"orderNumber":…,"payments":[{"paymentId":…,"paymentAmount":…,"authCode":…,"cieloCode":…}]};
            // refundPayment reads only payments[0].
            val jsonString = gson.toJson(transactionData)

            paymentUtils.sendPaymentData(
                order.id,
                order.id,
                paymentController!!,
                jsonString
            )

            // Atualiza a ordem localmente
            order.markAsPaid()
            // updateOrder must run before the unbind on the next line, because order calls need a
            // bound OrderManager.
            orderManager.updateOrder(order)

            orderManager.unbind()

            // Cria o Intent para retornar o resultado
            val intent = Intent(selfContext, PaymentActivity::class.java)
            // Adiciona dados extras ao Intent
            intent.putExtra("conta", conta)
            intent.putExtra("payment", paymentController)
            // Define o resultado da operação
            setResult(RESULT_OK, intent)
            // The result set above reaches this activity's caller when finish runs, and a new
            // PaymentActivity is also started with request code 1.
            startActivityForResult(intent, 1)
            finish()
        } else {
            // Reached from the cancellation onSuccess callback. paymentRefund is non-null there,
            // because refundPayment only issues the cancel inside paymentRefund?.let.
            paymentUtils.removePayment(
                paymentController!!.idDm006,
                paymentRefund!!.ID_DM008
            )
            orderManager.unbind()
            finish()
        }
    }

    private fun refundPayment() {
        // Recupera informações de pagamento (orderId, authCode, cieloCode) do pagamento a estornar
        paymentRefund?.let { payment ->
            val transactionObjectString = payment.JS_DATA
            Log.d("transactionObjectString",transactionObjectString)
            // If JS_DATA is not valid JSON, the constructor throws JSONException, which nothing
            // here catches.
            val jsonObject = JSONObject(transactionObjectString)

            // An empty object shows a message and issues no cancel, so the screen stays open with
            // the service still bound.
            if (jsonObject.length() > 0) {
                val cancelledOrderId = jsonObject.getString("orderId")

                // Obter o primeiro objeto em "payments" dentro de jsonObject
                val cancelledPayments = jsonObject.getJSONArray("payments")
                // Only the first payment is reversed, for its stored cent amount, for example a
                // paymentAmount of 1999 becomes value(1999).
                val cancelledOrderAmount = cancelledPayments.getJSONObject(0).getInt("paymentAmount")
                val cancelledAuthCode =
                    cancelledPayments.getJSONObject(0).get("authCode")
                val cancelledCieloCode =
                    cancelledPayments.getJSONObject(0).get("cieloCode")

                // Solicitação de cancelamento
                val cancellationRequest = CancellationRequest.Builder()
                    .orderId(cancelledOrderId)
                    .authCode(cancelledAuthCode.toString())
                    .cieloCode(cancelledCieloCode.toString())
                    .value(cancelledOrderAmount)
                    .build()
                orderManager.cancelOrder(
                    cancellationRequest,
                    object : CancellationListener {
                        // onTransactionSuccess sees refund as true here, so it takes the
                        // removePayment branch instead of sending new payment data.
                        override fun onSuccess(order: Order) {
                            Log.d("PaymentCieloActivity", "Pagamento cancelado com sucesso.")
                            Toast.makeText(
                                this@PaymentCieloActivity,
                                "Pagamento cancelado com sucesso.",
                                Toast.LENGTH_SHORT
                            ).show()
                            // Atualize sua UI ou tome a ação necessária após o cancelamento
                            onTransactionSuccess(order)
                        }

                        override fun onCancel() {
                            // O usuário cancelou o processo de cancelamento do pagamento
                            Log.d("PaymentCieloActivity", "Cancelamento cancelado pelo usuário.")
                            Toast.makeText(
                                this@PaymentCieloActivity,
                                "Cancelamento cancelado pelo usuário.",
                                Toast.LENGTH_SHORT
                            ).show()
                            // A declined or failed cancellation returns to PaymentActivity without
                            // removing the stored payment.
                            cancelPaymentEvent()
                        }

                        override fun onError(paymentError: PaymentError) {
                            // Ocorreu um erro ao tentar cancelar o pagamento
                            Log.e("PaymentCieloActivity", "Erro ao cancelar pagamento")
                            Toast.makeText(
                                this@PaymentCieloActivity,
                                "Erro ao cancelar pagamento " + paymentError.description,
                                Toast.LENGTH_SHORT
                            ).show()
                            cancelPaymentEvent()
                        }

                    }
                )
            } else {
                // Não há pagamento para estornar
                Log.e("PaymentCieloActivity", "Nenhum pagamento encontrado para estorno.")
                Toast.makeText(
                    this,
                    "Nenhum pagamento encontrado para estorno.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } ?: run {
            // Informações de pagamento não disponíveis para o estorno
            Toast.makeText(
                this,
                "Informações de estorno não disponíveis.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Sends the account and controller back with RESULT_OK and starts PaymentActivity for a
     * result. It does not call finish, so this activity remains until it is closed elsewhere.
     */
    private fun cancelPaymentEvent(): Boolean {
        val intent = Intent(selfContext, PaymentActivity::class.java)
        intent.putExtra("conta", conta)
        intent.putExtra("payment", paymentController)
        orderManager.unbind()
        setResult(RESULT_OK, intent)
        startActivityForResult(intent, 1)
        return true
    }

    override fun onDestroy() {
        // Unbind may already have run in onTransactionSuccess or cancelPaymentEvent. A repeated
        // unbind throws IllegalArgumentException, which is caught so destruction still completes.
        if (::orderManager.isInitialized) {
            try {
                orderManager.unbind()
            } catch (e: IllegalArgumentException) {
                Log.d("PaymentCieloActivity", "OrderManager already unbound")
            }
        }
        super.onDestroy()
    }

}

/*
 * Runs one card or PIX payment, or one refund, through the Stone SDK and shows its progress on a
 * full-screen view. onCreate reads the PaymentController, the optional PaymentMade and the Conta
 * from the intent extras. It then calls startPayment, which either cancels a cached transaction as
 * a refund or builds a TransactionObject and hands it to a PosTransactionProvider. SDK callbacks
 * turn status changes into on-screen text, and on approval onTransactionSuccess records the
 * payment, prints receipts and returns to PaymentActivity. Cancelling from the button, the QR
 * dialog, up navigation or an SDK error goes through cancelPaymentEvent, which asks the SDK to
 * cancel and reopens PaymentActivity.
 */
package br.com.telsalix.sgbr3.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.application.PaymentController
import br.com.telsalix.sgbr3.model.Conta
import br.com.telsalix.sgbr3.model.PaymentMade
import br.com.telsalix.sgbr3.utils.Mask
import br.com.telsalix.sgbr3.utils.PaymentUtils
import br.com.calnolio.selvetix.providers.PosPrintReceiptProvider
import br.com.calnolio.selvetix.providers.PosTransactionProvider
import com.google.gson.Gson
import java.io.Serializable
import java.util.UUID
import stone.application.StoneStart
import stone.application.enums.Action
import stone.application.enums.InstalmentTransactionEnum
import stone.application.enums.ReceiptType
import stone.application.enums.TransactionStatusEnum
import stone.application.enums.TypeOfTransactionEnum
import stone.application.interfaces.StoneActionCallback
import stone.application.interfaces.StoneCallbackInterface
import stone.database.transaction.TransactionObject
import stone.providers.CancellationProvider
import stone.utils.Stone
import stone.utils.keys.StoneKeyType

/**
 * Every flow depends on extras set by the caller: the intent must carry extras and "payment" must
 * hold a PaymentController, otherwise the !! reads in onCreate throw before any transaction
 * starts.
 */
class PaymentStoneActivity() : BaseActivity()  {
    private var paymentController: PaymentController? = null
    /**
     * Filled only when the controller is a refund; onTransactionSuccess reads it for the refunded
     * amount and for the ids of the payment to remove.
     */
    private var paymentRefund: PaymentMade? = null
    /**
     * Passed back under "conta" whenever this screen reopens PaymentActivity; if it is null,
     * cancelPaymentEvent does not navigate.
     */
    var conta: Conta? = null
    /**
     * Set from the "paymentType" extra in onCreate, while startPayment picks the SDK transaction
     * type from cdOperation.
     */
    private var transactionType: TypeOfTransactionEnum? = null
    /**
     * The transaction built by startPayment; cancelPaymentEvent falls back to it when called
     * without an argument, and it stays null on the refund path.
     */
    private var transactionObject: TransactionObject? = null
    private var paymentSuccess: Boolean = false
    private lateinit var txtValue: TextView
    private lateinit var paymentStatusText: TextView
    private lateinit var txtPayDesc: TextView
    private lateinit var textLinearPaymentDetails: TextView
    private lateinit var paymentUtils: PaymentUtils
    private var lastPaymentStatus = false
    /**
     * Holds the last PosTransactionProvider that was started, so the cancel button and the QR
     * dialog can abort it.
     */
    private lateinit var provider: PosTransactionProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_stone)

        val initParams = mapOf(
            StoneKeyType.QRCODE_AUTHORIZATION to "YOUR_QRCODE_AUTHORIZATION",
            StoneKeyType.QRCODE_PROVIDERID to "YOUR_QRCODE_PROVIDER_ID"
        )

        // The SDK is initialised here, with the QR code keys from initParams, before startPayment
        // runs and before the providers call Stone.getUserModel(0).
        StoneStart.init(this.applicationContext, initParams)

        StoneStart.getSDKInitialized()

        // The card status callback looks up this same text_status_cartao view again, so both
        // references update one label.
        paymentStatusText = findViewById(R.id.text_status_cartao)

        paymentStatusText.text = "INICIANDO TRANSAÇÃO..."

        Stone.setAppName("com.example.automacao")

        paymentUtils = PaymentUtils()

        supportActionBar?.hide()

        // The full-screen flag together with the immersive, hidden-navigation UI flags hides the
        // system bars while this screen is shown.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        textLinearPaymentDetails = findViewById(R.id.text_cancel_payment_st)

        // The !! turns missing extras into an immediate NullPointerException; the log prints the
        // deserialized "payment" extra.
        Log.d("REFUND ", intent.extras!!.getSerializable("payment").toString())

        if(intent.extras!!.getSerializable("payment") != null) {
            paymentController =
                intent.extras!!.getSerializable("payment") as PaymentController?
        }

        // Refund data is read only for refunds, so for a normal payment paymentRefund stays null.
        if (paymentController!!.refund) {
            if(intent.extras!!.getSerializable("payment_refund") != null) {
                paymentRefund = intent.extras!!.getSerializable("payment_refund") as PaymentMade?
            }
        }

        if(intent.extras!!.getSerializable("account") != null) {
            conta = intent.extras!!.getSerializable("account") as Conta?
        }

        txtValue = findViewById(R.id.text_valor_estorno)
        txtPayDesc = findViewById(R.id.text_modo_cartao)
        txtPayDesc.text = paymentController!!.paymentDesc

        // A refund hides both the value and the description, because its amount comes from the
        // cached transaction rather than from the controller.
        if(paymentController!!.refund) {
            txtValue.visibility = View.GONE
            txtPayDesc.visibility = View.GONE
        } else {
            txtValue.text = Mask.currency(paymentController!!.paymentValue)
            txtValue.visibility = View.VISIBLE
            txtPayDesc.visibility = View.VISIBLE
        }

        if (intent.extras != null) {
            val transaction: TypeOfTransactionEnum

            // Only the exact string "CREDIT" selects credit; a missing extra or any other value,
            // such as "credit", gives DEBIT.
            if (intent.getStringExtra("paymentType") == "CREDIT") {
                transaction = TypeOfTransactionEnum.CREDIT
            } else {
                transaction = TypeOfTransactionEnum.DEBIT
            }

            this.transactionType = transaction
        }



        // Inicia a transação de pagamento
        startPayment(this)



        // Configura o listener do botão de cancelamento
        textLinearPaymentDetails.setOnClickListener {
            if (::provider.isInitialized) provider.abortPayment()
            // The stored transaction is cancelled even when no provider was ever started, and the
            // screen then returns to PaymentActivity.
            cancelPaymentEvent(transactionObject)
        }
    }

    override fun onResume() {
        super.onResume()
        paymentSuccess = false
    }

    private fun startPayment(context: Context) {
        // A refund never builds a new TransactionObject, so transactionObject and provider stay
        // unset for the rest of this activity.
        if (paymentController!!.refund) {
            refundPayment()
        } else {

            // The amount goes to the SDK in cents as a string, so 12.50 becomes "1250", rounded to
            // the nearest cent.
            val amountValue: Int? = Math.round(paymentController!!.paymentValue*100)

            val transactionObject = TransactionObject()

            // Each attempt gets a fresh UUID as its initiator key, and onTransactionSuccess later
            // forwards this key to sendPaymentData.
            transactionObject.initiatorTransactionKey = generateUniqueTransactionKey()
            transactionObject.shortName =  "Exemplo"
            // amountValue is never null here, so toString yields digits only; for example, 0.01
            // becomes "1".
            transactionObject.amount = amountValue.toString()
            transactionObject.isCapture = true

            // cdOperation 2 maps to DEBIT, 1 to CREDIT and 5 to PIX; any other value leaves
            // typeOfTransaction unassigned here and still goes to startCardTransaction.
            if (paymentController!!.cdOperation == 2) {
                transactionObject.typeOfTransaction = TypeOfTransactionEnum.DEBIT
            } else if (paymentController!!.cdOperation == 1){
                transactionObject.typeOfTransaction = TypeOfTransactionEnum.CREDIT
            } else if (paymentController!!.cdOperation == 5){
                transactionObject.typeOfTransaction = TypeOfTransactionEnum.PIX
            }

            // Instalments are fixed at one, and no field of the controller is consulted for them.
            transactionObject.instalmentTransaction = InstalmentTransactionEnum.ONE_INSTALMENT

            this.transactionObject = transactionObject

            // Only code 5 takes the PIX path with its QR code; every other code uses the card
            // reader flow.
            if (paymentController!!.cdOperation == 5){
                startPixTransaction(transactionObject)
            } else {
                startCardTransaction(transactionObject)
            }
        }
    }

    /**
     * Builds and runs a PIX provider for the given object; the QR dialog opens from the status
     * callback, and approval is read from the transaction status, as for cards.
     */
    private fun startPixTransaction(transactionObject: TransactionObject) {
        paymentStatusText.text = "INICIANDO TRANSAÇÃO PIX..."

        val provider = PosTransactionProvider(
            this,
            transactionObject,
            Stone.getUserModel(0)
        )

        // With the SDK's default UI on, this title and message appear in its waiting dialog while
        // the QR code is generated.
        provider.useDefaultUI(true)
        provider.setDialogTitle("AGUARDE")
        provider.setDialogMessage("GERANDO QR CODE PIX...")

        // provider is lateinit and is only assigned here and in startCardTransaction. The refund
        // path never assigns it, so the cancel button checks it before calling abortPayment.
        this.provider = provider  // Atribuir o provider à variável de instância

        provider.setConnectionCallback(
            object : StoneActionCallback() {
                // onSuccess only means the provider finished: approval is read from
                // transactionObject.transactionStatus, so a finished but unapproved PIX shows only
                // the authorizer message.
                override fun onSuccess() {
                    runOnUiThread {
                        if (transactionObject.transactionStatus == TransactionStatusEnum.APPROVED) {
                            paymentStatusText.text = "TRANSAÇÃO APROVADA"
                            handleApprovedTransaction(transactionObject)
                        } else {
                            paymentStatusText.text = "TRANSAÇÃO NEGADA\n" + provider.messageFromAuthorize
                        }
                    }
                }

                // The error list is logged on the callback thread before the switch to the UI
                // thread; cancelPaymentEvent then reopens PaymentActivity before the error text is
                // set.
                override fun onError() {
                    Log.e("PaymentActivity", "ERRO NA TRANSAÇÃO PIX: ${provider.listOfErrors}")
                    runOnUiThread {
                        cancelPaymentEvent()
                        paymentStatusText.text = "ERRO AO REALIZAR TRANSAÇÃO PIX: ${provider.listOfErrors}"
                    }
                }

                override fun onStatusChanged(action: Action?) {
                    // Only the waiting-for-scan action is handled, and the QR bitmap is read from
                    // transactionObject only once that action arrives.
                    if (action == Action.TRANSACTION_WAITING_QRCODE_SCAN) {
                        runOnUiThread {
                            paymentStatusText.text = "AGUARDE..."
                            val qrCodeBitmap: Bitmap = transactionObject.qrCode
                            showQRCode(qrCodeBitmap)
                        }
                    }
                }
            }
        )

        // execute starts the transaction, and results arrive only through the callback registered
        // above.
        provider.execute()
    }


    /**
     * The dialog's only button aborts the provider set in startPixTransaction, which is assigned
     * before execute and so before this can be shown, and then cancels the stored transaction.
     */
    private fun showQRCode(qrCodeBitmap: Bitmap) {
        val imageView = ImageView(this)
        imageView.setImageBitmap(qrCodeBitmap)

        AlertDialog.Builder(this)
            .setTitle("PAGAMENTO PIX")
            .setMessage("ESCANEIE O QR CODE PARA REALIZAR O PAGAMENTO")
            .setView(imageView)
            .setPositiveButton("CANCELAR") { _, _ ->
                provider.abortPayment()
                cancelPaymentEvent(transactionObject)
            }
            .create()
            .show()
    }

    /**
     * Returns a random UUID in its standard text form of 36 characters: five hex groups of
     * 8-4-4-4-12 joined by hyphens.
     */
    private fun generateUniqueTransactionKey(): String {
        val uniqueKey = UUID.randomUUID().toString()
        Log.e("PaymentActivity", "Gerando chave de transação única: $uniqueKey")
        return uniqueKey
    }

    /**
     * Unlike the PIX path, each listed status gets its own message, and only APPROVED moves on to
     * saving and printing.
     */
    private fun startCardTransaction(transactionObject: TransactionObject) {
        val provider = PosTransactionProvider(
            this,
            transactionObject,
            Stone.getUserModel(0)
        )

        provider.useDefaultUI(true) // Utiliza a interface padrão para interação
        provider.setDialogTitle("AGUARDE")
        provider.setDialogMessage("ENVIANDO TRANSAÇÃO...")

        this.provider = provider // Atribuir o provider à variável de instância para que possa ser acessado em outros métodos

        provider.transactionStatus

        provider.setConnectionCallback(object : StoneActionCallback() {
            override fun onSuccess() {
                runOnUiThread {
                    // Statuses other than APPROVED only change the text, so the activity stays
                    // open and the user can cancel or go back.
                    when (transactionObject.transactionStatus) {
                        TransactionStatusEnum.APPROVED -> {
                            paymentStatusText.text = "TRANSAÇÃO APROVADA"
                            handleApprovedTransaction(transactionObject)
                        }
                        TransactionStatusEnum.DECLINED -> {
                            paymentStatusText.text = "TRANSAÇÃO NEGADA\n" + provider.messageFromAuthorize
                        }
                        TransactionStatusEnum.DECLINED_BY_CARD -> {
                            paymentStatusText.text = "TRANSAÇÃO NEGADA PELA OPERADORA DE CARTÃO\n" + provider.messageFromAuthorize
                        }
                        TransactionStatusEnum.CANCELLED -> {
                            paymentStatusText.text = "TRANSAÇÃO CANCELADA"
                        }
                        TransactionStatusEnum.TECHNICAL_ERROR -> {
                            paymentStatusText.text = "ERRO TÉCNICO\n" + provider.messageFromAuthorize
                        }
                        TransactionStatusEnum.REJECTED -> {
                            paymentStatusText.text = "TRANSAÇÃO REJEITADA\n" + provider.messageFromAuthorize
                        }
                        TransactionStatusEnum.WITH_ERROR -> {
                            paymentStatusText.text = "TRANSAÇÃO COM ERRO, TENTE NOVAMENTE"
                        }
                        TransactionStatusEnum.UNKNOWN -> {
                            paymentStatusText.text = "ERRO TÉCNICO OU TRANSAÇÃO REJEITADA"
                        }
                        TransactionStatusEnum.PENDING -> {
                            paymentStatusText.text = "TRANSAÇÃO PENDENTE"
                        }
                        TransactionStatusEnum.PENDING_REVERSAL -> {
                            paymentStatusText.text = "TRANSAÇÃO PENDENTE OU SERÁ REVERTIDA"
                        }
                        TransactionStatusEnum.REVERSED -> {
                            paymentStatusText.text = "TRANSAÇÃO REVERTIDA"
                        }
                        else -> {
                            paymentStatusText.text = "ERRO DESCONHECIDO, TENTE NOVAMENTE"
                        }
                    }
                }
            }

            // On a failed send, the message is shown and cancelPaymentEvent runs, which cancels
            // the stored transaction and reopens PaymentActivity.
            override fun onError() {
                runOnUiThread {
                    paymentStatusText.text = "NÃO FOI POSSÍVEL ENVIAR A TRANSAÇÃO"
                    cancelPaymentEvent()
                }
            }

            // Any action not listed shows PROCESSANDO, so actions without their own message still
            // update the screen.
            override fun onStatusChanged(action: Action) {
                runOnUiThread {
                    val statusText = findViewById<TextView>(R.id.text_status_cartao)

                    when (action) {
                        Action.TRANSACTION_WAITING_CARD -> statusText.text = "INSIRA, APROXIME \nOU PASSE O CARTÃO"
                        Action.TRANSACTION_CARD_REMOVED -> statusText.text = "CARTÃO REMOVIDO"
                        Action.TRANSACTION_REMOVE_CARD -> statusText.text = "REMOVA O CARTÃO"
                        Action.TRANSACTION_SENDING -> statusText.text = "ENVIANDO TRANSAÇÃO"
                        Action.TRANSACTION_WAITING_PASSWORD -> statusText.text = "DIGITE A SENHA"
                        else -> statusText.text = "PROCESSANDO"
                    }
                }
            }
        })

        provider.execute() // Execute a transação
    }


    /**
     * Printing runs through its own provider; its result only replaces the status text and has no
     * effect on navigation.
     */
    private fun printReceipt(transactionObject: TransactionObject, receiptType: ReceiptType) {
        val provider = PosPrintReceiptProvider(this, transactionObject, receiptType)

        provider.setConnectionCallback(object : StoneCallbackInterface {
            override fun onSuccess() {
                paymentStatusText.text = "TRANSAÇÃO REALIZADA COM SUCESSO"
            }

            override fun onError() {
                Log.e("PaymentStoneActivity", "Error printing receipt: ${provider.listOfErrors}")
                paymentStatusText.text = "ERRO AO IMPRIMIR COMPROVANTE: ${provider.listOfErrors}"
            }
        })

        provider.execute()
    }

    /**
     * Shared by the card, PIX and refund success paths.
     */
    private fun handleApprovedTransaction(transactionObject: TransactionObject) {
        // Lógica comum a ser executada quando a transação é aprovada
        onTransactionSuccess(transactionObject)
    }

    /**
     * Called on the UI thread from every success path; the controller's refund flag, not the
     * transaction, decides which branch runs.
     */
    private fun onTransactionSuccess(transactionObject: TransactionObject) {
        lastPaymentStatus = true

        // For a sale, the data is sent first, then the merchant copy is printed and the
        // customer-copy dialog is shown, and PaymentActivity opens only after the user answers.
        if (!paymentController!!.refund) {
            // Envia os dados do pagamento
            val initiatorTransactionKey = transactionObject.initiatorTransactionKey.toString()
            val recipientTransactionIdentification = transactionObject.recipientTransactionIdentification.toString()

            paymentUtils.sendPaymentData(
                initiatorTransactionKey,
                recipientTransactionIdentification,
                paymentController!!,
                transactionObject,
                this
            )

            // Imprime o recibo
            printReceipt(transactionObject, ReceiptType.MERCHANT)

            // Pergunta se deseja imprimir a via do cliente
            askToPrintCustomerReceipt(transactionObject) {
                // Volta para a tela de pagamento
                val it = Intent(selfContext, PaymentActivity::class.java)
                // These extras mirror the ones cancelPaymentEvent sends, so PaymentActivity gets
                // the same conta and controller on either route.
                it.putExtra("conta", conta as Serializable?)
                it.putExtra("payment", paymentController as Serializable?)
                setResult(RESULT_OK, it)
                startActivityForResult(it, 1)
            }
        } else {
            // Remove o pagamento caso seja um estorno
            if (MainController.global_application.global_terminal_parameters?.IN_TIPO_OPERACAO == "E") {
                paymentUtils.removePaymentLocal(
                    transactionObject.acquirerTransactionKey.toString(),
                    transactionObject.authorizationCode.toString()
                )
                // The refunded amount is owed again, as saving the payment had taken it off.
                MainController.global_application.global_vl_conta += paymentRefund!!.VL_RECEBIDO
            } else {
                paymentUtils.removePayment(
                    paymentController!!.idDm006,
                    paymentRefund!!.ID_DM008
                )
            }
            // A refund ends by closing this screen instead of opening PaymentActivity.
            finish()
        }
    }





    /**
     * Both answers call onDecisionMade, and SIM starts the client print first, so navigation
     * happens whether or not a customer copy is printed.
     */
    private fun askToPrintCustomerReceipt(transactionObject: TransactionObject, onDecisionMade: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle("IMPRIMIR RECIBO")
            .setMessage("DESEJA IMPRIMIR A VIA DO CLIENTE?")
            .setPositiveButton("SIM") { _, _ ->
                printReceipt(transactionObject, ReceiptType.CLIENT)
                onDecisionMade()
            }
            .setNegativeButton("NÃO") { _, _ ->
                // Não imprime a via do cliente
                onDecisionMade()
            }
            .show()


    }

    // Navegação para cima cancela o pagamento
    public override fun onSupportNavigateUp(): Boolean {
        // cancelPaymentEvent always returns true, so up navigation is always reported as handled.
        return cancelPaymentEvent()
    }

    // Função para cancelar o pagamento
    private fun cancelPaymentEvent(transactionObjectToCancel: TransactionObject? = null): Boolean {
        try {
            // An explicit argument wins; the button and the QR dialog pass the field, and the
            // error callbacks pass nothing and so reach the same field.
            val t = transactionObjectToCancel ?: transactionObject

            if (t != null) {
                // The cancellation runs through the SDK and reports back by callback; those
                // callbacks only log, and the code below does not wait for them.
                val cancellationProvider = CancellationProvider(this, t)
                cancellationProvider.setConnectionCallback(object : StoneCallbackInterface {
                    override fun onSuccess() {
                        Log.i("PAYMENT", "Transação cancelada com sucesso.")
                    }

                    override fun onError() {
                        Log.e("PAYMENT", "Erro ao cancelar a transação.")
                    }
                })
                cancellationProvider.execute() // Certifique-se de chamar o execute()
            } else {
                Log.e("PAYMENT", "Não é possível cancelar a transação: objeto de transação é nulo")
            }
        } catch (e: Exception) {
            // Any exception from building or starting the cancellation is logged and swallowed, so
            // the return to PaymentActivity below still runs.
            Log.e("PAYMENT BACK", e.toString())
        }

        // Volta para a tela de pagamento
        if (conta != null && paymentController != null) {
            val it = Intent(selfContext, PaymentActivity::class.java)
            it.putExtra("conta", conta!! as Serializable)
            it.putExtra("payment", paymentController!! as Serializable)
            setResult(RESULT_OK, it)
            startActivityForResult(it, 1)
        } else {
            Log.e("PAYMENT", "conta ou paymentController é nulo")
            paymentStatusText.text = "ERRO: INFORMAÇÕES DE CONTA OU PAGAMENTO NÃO ESTÃO DISPONÍVEIS"
        }

        return true
    }

    // Função para efetuar o estorno do pagamento
    private fun refundPayment() {
        // The transaction to refund is not built here but read as JSON from private preferences
        // under "TransactionObject"; if nothing is stored, only a message is shown.
        val preferences = getSharedPreferences("PaymentDataCache", Context.MODE_PRIVATE)
        val transactionJson = preferences.getString("TransactionObject", null)

        if (transactionJson != null) {
            val transactionObjectForRefund = createTransactionObjectFromJsonString(transactionJson)

            if (transactionObjectForRefund != null) {  // Verificar se a desserialização foi bem-sucedida
                val cancellationProvider = CancellationProvider(this, transactionObjectForRefund)
                cancellationProvider.setConnectionCallback(object : StoneCallbackInterface {
                    override fun onSuccess() {
                        // Remover o pagamento após o estorno ser confirmado
                        if (MainController.global_application.global_terminal_parameters?.IN_TIPO_OPERACAO == "E") {
                            paymentUtils.removePaymentLocal(
                                transactionObjectForRefund.initiatorTransactionKey.toString(),
                                transactionObjectForRefund.recipientTransactionIdentification.toString()
                            )
                        }

                        paymentStatusText.text = "ESTORNO REALIZADO COM SUCESSO"

                        // Conclui o estorno
                        handleApprovedTransaction(transactionObjectForRefund)
                    }

                    // A failed refund leaves the activity open with the error list on screen, and
                    // no payment data is changed.
                    override fun onError() {
                        val errorList = cancellationProvider.listOfErrors
                        Log.e("PaymentStoneActivity", "Erro ao efetuar estorno: $errorList")
                        paymentStatusText.text = "ERRO AO EFETUAR ESTORNO: $errorList"
                    }
                })
                cancellationProvider.execute()
            } else {
                paymentStatusText.text = "ERRO AO PROCESSAR ESTORNO"
            }
        } else {
            paymentStatusText.text = "INFORMAÇÕES DE ESTORNO NÃO ESTÃO DISPONÍVEIS"
        }
    }


    /**
     * Any parse exception is logged and mapped to null, which refundPayment reports as ERRO AO
     * PROCESSAR ESTORNO.
     */
    private fun createTransactionObjectFromJsonString(jsonString: String): TransactionObject? {
        return try {
            val gson = Gson()
            gson.fromJson(jsonString, TransactionObject::class.java)
        } catch (e: Exception) {
            Log.e("createTransactionObjectFromJsonString", "Erro ao deserializar JSON", e)
            null
        }
    }
}
